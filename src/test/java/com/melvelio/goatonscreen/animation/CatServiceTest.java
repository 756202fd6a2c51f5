/*
 * Starts CatService through ServiceHost under Robolectric and checks what each saved sound and
 * icon choice produces. With sound on, a looping media player plays and the view's sound pool
 * plays at frame 20. With the icon on, the service runs in the foreground with notification 1001
 * on channel "10001". Both end when the service stops. Further cases cover a new start whose
 * predecessor's teardown is still queued, and starts with a null intent or one without extras.
 */
package com.melvelio.goatonscreen.animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CatServiceTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * The choices are saved before ServiceHost creates and starts the service, so the new instance
     * starts with them.
     */
    private ServiceController<CatService> startWith(boolean sound, boolean icon) {
        SaveValue saveValue = new SaveValue(app);
        saveValue.setPlaySound(sound);
        saveValue.setShowIcon(icon);
        return ServiceHost.start(new Intent(app, CatService.class));
    }

    @Test
    public void soundOnLoopsPlayerAndPlaysPoolAtFrame20UntilStop() {
        ServiceController<CatService> controller = startWith(true, false);
        CatService service = controller.get();
        assertTrue(service.player.isPlaying());
        assertTrue(service.player.isLooping());
        FieldSurfaceView view = service.fieldSurfaceView;
        assertNotNull(view.soundPool);
        // drawAt pins the view's clock, so the draw lands exactly on frame 20, where the water
        // clip is expected.
        FieldSurfaceViewTest.drawAt(view, 20);
        assertTrue(shadowOf(view.soundPool).wasResourcePlayed(R.raw.water));

        ServiceHost.stop(controller);
        // END is the player's state after it has been released, so stopping must release it as
        // well as pause it.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(service.player).getState());
    }

    @Test
    public void iconOnRunsInForegroundWithNotificationOpeningMainActivityUntilStop() {
        ServiceController<CatService> controller = startWith(false, true);
        assertEquals(1001, shadowOf(controller.get()).getLastForegroundNotificationId());
        Notification notification = shadowOf(notifications).getNotification(1001);
        assertEquals("10001", notification.getChannelId());
        assertNotNull(notifications.getNotificationChannel("10001"));
        assertEquals("Fish On Screen", notification.extras.getString(Notification.EXTRA_TITLE));
        // getSavedIntent reads the intent wrapped in the PendingIntent that a tap on the
        // notification would send.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());

        ServiceHost.stop(controller);
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void soundAndIconOffPlayNothingAndShowNoNotification() {
        ServiceController<CatService> controller = startWith(false, false);
        CatService service = controller.get();
        assertFalse(service.player.isPlaying());
        assertNull(service.fieldSurfaceView.soundPool);
        assertNull(shadowOf(service).getLastForegroundNotification());
        assertEquals(0, shadowOf(notifications).size());
        ServiceHost.stop(controller);
    }

    /** A start soon after a stop: the old instance's teardown has not run when the new one starts. */
    @Test
    public void quickRestartKeepsOverlayAndLeavesOneHandlerThread() {
        ServiceController<CatService> old = ServiceHost.start(new Intent(app, CatService.class));
        // ServiceHost pauses each service's looper, so destroy() without idling leaves the old
        // teardown queued on that looper.
        old.destroy();
        ServiceController<CatService> next = ServiceHost.create();
        ServiceHost.start(next, new Intent(app, CatService.class));
        // The old teardown runs only now, after the new start, and must remove neither the new
        // overlay nor the new handler thread.
        shadowOf(ServiceHost.looper(old)).idle();
        assertEquals(1, ServiceHost.overlays().size());
        assertEquals(1, Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().equals("ServiceStartArguments")).count());
        ServiceHost.stop(next);
    }

    /** The system restarts a sticky service with a null intent; a plain intent has no extras. */
    @Test
    public void startWithNullIntentOrNoExtrasAddsOverlayOnEdge0() {
        // Null comes first, as the system sends on a sticky restart, then an intent carrying no
        // "bundle.cat_edge" extra.
        for (Intent intent : new Intent[] {null, new Intent(app, CatService.class)}) {
            ServiceController<CatService> controller = ServiceHost.start(intent);
            assertEquals(1, ServiceHost.overlays().size());
            // mouseEdge is private, so it is read by reflection; 0 is the edge a start without an
            // edge must fall back to.
            assertEquals(0, (int) ReflectionHelpers.getField(controller.get().fieldSurfaceView, "mouseEdge"));
            ServiceHost.stop(controller);
            // Each pass must remove its overlay, or the next pass's count of one would fail.
            assertEquals(0, ServiceHost.overlays().size());
        }
    }
}
