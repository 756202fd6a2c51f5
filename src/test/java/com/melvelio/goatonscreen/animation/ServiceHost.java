package com.melvelio.goatonscreen.animation;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import java.util.List;
import java.util.stream.Collectors;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the host's part for CatService under Robolectric: the device's media decoder knows
 * R.raw.water, and the system creates the service, delivers its start commands and destroys it,
 * each time running the service's handler thread to the end of its queue.
 */
final class ServiceHost {
    private ServiceHost() {
    }

    static ServiceController<CatService> create() {
        Context app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                + app.getPackageName() + "/" + R.raw.water), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ServiceController<CatService> controller = Robolectric.buildService(CatService.class).create();
        shadowOf(looper(controller)).pause();
        return controller;
    }

    /** Delivers onStartCommand with the intent as given, null included. */
    static void start(ServiceController<CatService> controller, Intent intent) {
        controller.get().onStartCommand(intent, 0, 1);
        shadowOf(looper(controller)).idle();
    }

    static ServiceController<CatService> start(Intent intent) {
        ServiceController<CatService> controller = create();
        start(controller, intent);
        return controller;
    }

    static void stop(ServiceController<CatService> controller) {
        controller.destroy();
        shadowOf(looper(controller)).idle();
    }

    /** The fish overlays in the WindowManager, leaving out activities' windows. */
    static List<View> overlays() {
        ShadowWindowManagerImpl windowManager = Shadow.extract(
                RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE));
        return windowManager.getViews().stream()
                .filter(view -> view.findViewById(R.id.view_Scan) != null).collect(Collectors.toList());
    }

    static Looper looper(ServiceController<CatService> controller) {
        return ReflectionHelpers.getField(controller.get(), "looper");
    }
}
