/*
 * Runs the app end to end as a single Robolectric case that prints results instead of asserting
 * them. It reads the edge, sound and icon choices from system properties and taps MainActivity's
 * controls to match. It hands the start intent MainActivity recorded to ServiceHost. It then plays
 * the surface callbacks at the display's size and draws one frame. It prints the overlay's type
 * and flags, the frame's placement, the notification and the sound state. Last it switches off,
 * tears everything down and prints what remains.
 */
package com.melvelio.goatonscreen.animation;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The README's start: runs the app in its host here, Robolectric, as a user would, from
 * MainActivity. Choices come as -Dedge=0..3 -Dsound=true|false -Dicon=true|false. It plays only the
 * host's part (overlay grant, media decoder, starting and stopping the service, the overlay's
 * surface) and prints what a person would see, read from the app's own objects.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /**
     * Indexed by the same 0..3 direction as MainActivity.EDGE_IDS.
     */
    private static final String[] EDGE_NAMES = {"left", "right", "bottom", "top"};

    @Test
    public void run() {
        // Integer.getInteger gives 0 when the property is missing or not a number; a value outside
        // 0..3 throws at the array lookups below.
        int edge = Integer.getInteger("edge", 0);
        // Boolean.parseBoolean reads anything other than "true", ignoring case, as false.
        boolean sound = Boolean.parseBoolean(System.getProperty("sound", "true"));
        boolean icon = Boolean.parseBoolean(System.getProperty("icon", "true"));
        Application app = RuntimeEnvironment.getApplication();
        // With the grant given, fishOn starts the service instead of opening the grant screen.
        ShadowSettings.setCanDrawOverlays(true);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(MainActivity.EDGE_IDS[edge]).performClick();
        // performClick flips a check box, and the saved values may already match, so tapTo clicks
        // only when they differ.
        tapTo((CheckBox) activity.findViewById(R.id.check_sound), sound);
        tapTo((CheckBox) activity.findViewById(R.id.check_icon), icon);
        activity.findViewById(R.id.toggle_fish).performClick();
        System.out.println("Fish switched on, edge " + EDGE_NAMES[edge] + ", water sound " + sound + ", icon " + icon);

        // The intent MainActivity asked the system to start, carrying the chosen edge.
        ServiceController<CatService> controller = ServiceHost.start(shadowOf(app).getNextStartedService());
        CatService service = controller.get();
        View overlay = ServiceHost.overlays().get(0);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlay.getLayoutParams();
        System.out.println("Overlay window: type " + (params.type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                ? "APPLICATION_OVERLAY" : params.type)
                + ((params.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0 ? ", not touchable" : "")
                + ((params.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != 0 ? ", not focusable" : ""));

        // The screen's part: the overlay's surface comes and takes the screen's size.
        FieldSurfaceView view = service.fieldSurfaceView;
        int width = app.getResources().getDisplayMetrics().widthPixels;
        int height = app.getResources().getDisplayMetrics().heightPixels;
        view.layout(0, 0, width, height);
        // The fake holder keeps the callbacks the view registered; calling created and then
        // changed on each plays the screen's part.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 0, width, height);
        }
        // The draw runs on this thread at full display size, so the printed bounds are in screen
        // pixels.
        view.draw(new Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)));
        RectF bounds = new RectF(0, 0, view.bitmap.getWidth(), view.bitmap.getHeight());
        view.matrix.mapRect(bounds);
        System.out.println("Screen " + width + "x" + height + ": fish frame fish_" + view.frameIndex
                + " drawn at " + bounds.toShortString());

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // getNotification returns null when the icon is off and nothing was posted.
        Notification notification = shadowOf(notifications).getNotification(CatService.NOTIFICATION_ID);
        System.out.println(notification == null ? "Notification: none"
                : "Notification: \"" + notification.extras.getString(Notification.EXTRA_TITLE)
                + "\" / \"" + notification.extras.getString(Notification.EXTRA_TEXT) + "\"");
        System.out.println("Water sound: " + (service.player.isPlaying() ? "playing, looping " + service.player.isLooping()
                : "silent") + "; fish splash at frames 20 and 200: " + (view.soundPool != null ? "on" : "off"));

        // The tap only records the stop request; ServiceHost.stop runs the destroy, and
        // surfaceDestroyed then ends the draw thread.
        activity.findViewById(R.id.toggle_fish).performClick();
        ServiceHost.stop(controller);
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceDestroyed(holder);
        }
        System.out.println("Fish switched off: overlays " + ServiceHost.overlays().size()
                + ", water sound " + (service.player.isPlaying() ? "playing" : "stopped")
                + ", notifications " + shadowOf(notifications).size());
    }

    private static void tapTo(CheckBox check, boolean wanted) {
        if (check.isChecked() != wanted) {
            check.performClick();
        }
    }
}
