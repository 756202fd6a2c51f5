/*
 * Drives MainActivity under Robolectric: opens it with setup(), taps controls with performClick,
 * and reads the service starts, stops and activity launches recorded by the shadow application. It
 * also reads SaveValue back from a fresh instance. ShadowSettings sets the overlay grant in each
 * case. Cases that need a running service hand the recorded start intent to ServiceHost and
 * inspect the overlay window it adds.
 */
package com.melvelio.goatonscreen.animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.ToggleButton;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private MainActivity open() {
        // setup() takes the activity through create, start and resume, as a user opening it would.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Switches the fish on and returns the start that MainActivity asked the system for. */
    private Intent switchOn(MainActivity activity) {
        activity.findViewById(R.id.toggle_fish).performClick();
        // Returns null when the tap started nothing, which the no-grant case relies on.
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void opensShowingSavedSettingsAndStartsNothing() {
        SaveValue saved = new SaveValue(app);
        // Saved before opening, so onCreate shows them; the fish saved as on must still start no
        // service on open.
        saved.setKeyDirection(3);
        saved.setPlaySound(false);
        saved.setShowIcon(false);
        saved.setONoff(true);

        MainActivity activity = open();
        assertEquals(R.id.edge_top, ((RadioGroup) activity.findViewById(R.id.radio_edge)).getCheckedRadioButtonId());
        assertFalse(((CheckBox) activity.findViewById(R.id.check_sound)).isChecked());
        assertFalse(((CheckBox) activity.findViewById(R.id.check_icon)).isChecked());
        assertTrue(((ToggleButton) activity.findViewById(R.id.toggle_fish)).isChecked());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void choicesAreSavedAndEdgeReachesCatService() {
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity activity = open();
        activity.findViewById(R.id.edge_bottom).performClick();
        // Sound and icon default to on, so one click each turns them off, hence the false values
        // read back below.
        activity.findViewById(R.id.check_sound).performClick();
        activity.findViewById(R.id.check_icon).performClick();

        Intent start = switchOn(activity);
        assertEquals(CatService.class.getName(), start.getComponent().getClassName());
        // -1 as the default tells a missing extra apart from edge 0.
        assertEquals(2, start.getIntExtra("bundle.cat_edge", -1));
        SaveValue saved = new SaveValue(app);
        assertEquals(2, saved.getDirection());
        assertFalse(saved.getPlaySound());
        assertFalse(saved.getShowIcon());
        assertTrue(saved.getOnOff());
        assertTrue(saved.isServiceRunning());
    }

    @Test
    public void switchingOnWithoutOverlayPermissionAsksForItAndStartsNothing() {
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity activity = open();
        assertNull(switchOn(activity));
        // The toggle was unchecked inside fishOn, which fired fishOff through the listener and
        // saved the fish as off.
        assertFalse(((ToggleButton) activity.findViewById(R.id.toggle_fish)).isChecked());
        assertFalse(new SaveValue(app).getOnOff());
        Intent asked = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.getAction());
        assertEquals("package:" + app.getPackageName(), asked.getDataString());
    }

    @Test
    public void switchingOnAddsOneOverlayThatLetsTouchesThrough() {
        ShadowSettings.setCanDrawOverlays(true);
        Intent start = switchOn(open());
        ServiceController<CatService> controller = ServiceHost.start(start);
        // The same start command delivered twice must still leave exactly one overlay window.
        ServiceHost.start(controller, start);
        assertEquals(1, ServiceHost.overlays().size());

        WindowManager.LayoutParams params =
                (WindowManager.LayoutParams) ServiceHost.overlays().get(0).getLayoutParams();
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, params.type);
        // FLAG_NOT_TOUCHABLE lets touches pass through the overlay to the apps beneath it.
        assertTrue((params.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
        assertTrue((params.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != 0);
        ServiceHost.stop(controller);
    }

    @Test
    public void switchingOffStopsDrawingRemovesOverlayAndALaterStartAddsItAgain() throws InterruptedException {
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity activity = open();
        ServiceController<CatService> controller = ServiceHost.start(switchOn(activity));
        FieldSurfaceView view = controller.get().fieldSurfaceView;
        // Without a real surface, surfaceCreated is called by hand to start the draw thread.
        view.surfaceCreated(view.getHolder());
        Thread drawThread = ReflectionHelpers.getField(view, "drawThread");

        // The second tap switches the fish off; MainActivity only asks for the stop, and
        // ServiceHost.stop then plays the system's destroy.
        activity.findViewById(R.id.toggle_fish).performClick();
        assertEquals(CatService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(new SaveValue(app).getOnOff());
        ServiceHost.stop(controller);
        drawThread.join(10000);
        assertFalse(drawThread.isAlive());
        assertEquals(0, ServiceHost.overlays().size());

        // Switching on again after a full stop must add the overlay once more.
        controller = ServiceHost.start(switchOn(activity));
        assertEquals(1, ServiceHost.overlays().size());
        ServiceHost.stop(controller);
    }
}
