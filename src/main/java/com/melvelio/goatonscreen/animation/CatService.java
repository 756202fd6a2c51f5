/*
 * Runs a full-screen overlay window that holds a FieldSurfaceView, together with a looping
 * background sound and an optional notification. onCreate reads SaveValue settings, sets up the
 * shared handler thread, starts the player if sound is enabled and shows or cancels the
 * notification. onStartCommand reads the edge extra and posts message 1 or 0 to ServiceHandler. On
 * its background looper, ServiceHandler calls initilization to inflate and add the overlay, or
 * removeAll to take it down. onDestroy queues that teardown message before it releases the player
 * and cancels the notification.
 */
package com.melvelio.goatonscreen.animation;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.v4.app.NotificationCompat;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.RelativeLayout;

public class CatService extends Service{
    /**
     * One ID serves startForeground, notify and cancel, so removeNotification clears whichever
     * path posted the notification.
     */
    public static final int NOTIFICATION_ID = 1001;
    public static final String NOTIFICATION_CHANNEL_ID = "10001" ;
    Handler checking = new Handler();
    FieldSurfaceView fieldSurfaceView;
    Notification notification = null;
    SaveValue saveValue;
    
    MediaPlayer player;
    /**
     * Static, so it outlives a service instance; null means no overlay is attached, and only
     * initilization sets it while only removeAll clears it.
     */
    private static RelativeLayout relativeLayout;
    private int unusedValue = 1;
    /**
     * mode, edge and mouseSize are copied into the view only when initilization inflates a new
     * overlay; mouseSize 0 becomes scale 1.0 in setMouseSize.
     */
    private int mode = 2;
    private int edge = 0;
    private int mouseSize = 0;
    /**
     * When true, onStartCommand queues a teardown instead of a start and returns START_NOT_STICKY.
     */
    private boolean stopService = false;

    private ServiceHandler serviceHandler;
    /**
     * Static like relativeLayout: one handler thread serves every instance, so the teardown that
     * onDestroy queues runs before the start of a service instance created after it.
     */
    private static Looper looper;

    /**
     * The null check makes a repeated start message a no-op while an overlay is already attached,
     * so no second window is added.
     */
    private synchronized void initilization() {
        if (relativeLayout == null) {
            WindowManager.LayoutParams layoutParams;
            // From O on, app overlays must use TYPE_APPLICATION_OVERLAY; older releases get
            // TYPE_TOAST. Not-touchable and not-focusable pass touches and keys to the apps below,
            // and TRANSLUCENT lets cleared pixels show the screen.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSLUCENT);

            } else {
                layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.TYPE_TOAST,
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSLUCENT);
            }

            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            // The parent is null because the window manager becomes the layout's parent in
            // addView.
            relativeLayout = (RelativeLayout) inflater.inflate(R.layout.activity_goat, null);

            fieldSurfaceView = relativeLayout.findViewById(R.id.view_Scan);
            // The first argument is the view's speed, and only speed 1 delays the first frame (see
            // surfaceCreated), so 3 starts at once.
            fieldSurfaceView.setMode(3, mode);
            fieldSurfaceView.setMouseEdge(edge);
            fieldSurfaceView.setMouseSize(mouseSize);
            // With sound on, setSound builds the SoundPool and setSoundOnOff lets draw play it;
            // with sound off, neither happens.
            fieldSurfaceView.setSound(saveValue.getPlaySound());
            fieldSurfaceView.setSoundOnOff(saveValue.getPlaySound());

            WindowManager mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            // Adding the view creates its surface, whose surfaceCreated callback starts the
            // drawing thread.
            mWindowManager.addView(relativeLayout, layoutParams);
        }
    }

    private void removeNotification() {
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().
                        getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service cannot be bound and only runs through start commands.
        return null;
    }

    /**
     * Runs on the shared background looper, so start and teardown requests run one at a time in
     * the order they were posted: what == 1 means start, any other value means teardown.
     */
    private final class ServiceHandler extends Handler {
        final CatService catService;

        public ServiceHandler(CatService catService, Looper looper) {
            super(looper);
            this.catService = catService;
        }

        @Override
        public void handleMessage(Message msg) {
            MouseLog.log("Service: handleMessage() msg=" + msg
                    + " (" + (msg.what == 1 ? "start job" : "stop service"));

            if (msg.what == 1) {
                catService.initilization();
            }
            else {
                catService.removeAll();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must exist before the settings reads below and before initilization runs from a start
        // message.
        saveValue = new SaveValue(getApplicationContext());

        // Background thread whose looper serves ServiceHandler, started by the first instance.
        if (looper == null) {
            HandlerThread thread = new HandlerThread("ServiceStartArguments",
                    Process.THREAD_PRIORITY_DEFAULT);
            thread.start();

            // getLooper blocks until the new thread has prepared its looper, so the handler built
            // next is never given null.
            looper = thread.getLooper();
        }
        serviceHandler = new ServiceHandler(this, looper);

        // create returns a prepared player, so start can be called directly; the player is
        // released only in onDestroy.
        player = MediaPlayer.create(this, R.raw.water);
        player.setLooping(true); // Set looping
        player.setVolume(100, 100);
        if (saveValue.getPlaySound())
        {
            player.start();
        }
        updateNotification();
    }

    // Shows or removes the notification according to the saved setting
    private void updateNotification() {
        // On O and later the notification is shown through startForeground; earlier releases post
        // a plain ongoing notification.
        if (saveValue.getShowIcon()){
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                start_in_foreground();
            } else {
                showNotification();
            }
        }
        else removeNotification();
    }


    @Override
    public void onDestroy() {
        MouseLog.log("Service: onDestroy()");
        // Teardown is queued rather than run here, so it runs after any start message that is
        // still pending on the shared looper.
        serviceHandler.sendEmptyMessage(0);

        player.stop();
        player.release();
        removeNotification();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is null when the system restarts a sticky service, and then edge keeps its
        // current value; a missing key gives 0.
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                edge = extras.getInt("bundle.cat_edge", 0);
            }
        }

        MouseLog.log("Service: onStartCommand() mStopService=" + stopService);

        if (stopService) {
            boolean res = serviceHandler.sendEmptyMessage(0);
            MouseLog.log("Service: onStartCommand() send stop message result=" + res);

            // NOT_STICKY stops the system from recreating the service; START_STICKY below asks for
            // a restart, with a null intent, if the process is killed.
            return START_NOT_STICKY;
        }
        else {
            boolean res = serviceHandler.sendEmptyMessage(1);
            MouseLog.log("Service: onStartCommand() send start message result=" + res);

            return START_STICKY;
        }
    }

    /**
     * Stops the draw thread before detaching the layout, so the thread stops drawing on a surface
     * that is being removed. If removeView throws, the reference is still cleared, so the next
     * start inflates a fresh layout.
     */
    public synchronized void removeAll() {
        if (relativeLayout != null) {
            fieldSurfaceView = relativeLayout
                    .findViewById(R.id.view_Scan);
            if (fieldSurfaceView != null) {
                fieldSurfaceView.stopDrawingThread();
            }

            relativeLayout.removeAllViews();
            try {
                WindowManager mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
                mWindowManager.removeView(relativeLayout);
            } catch (Exception e) {
                relativeLayout = null;
            }

            relativeLayout = null;
        }
        // Runs even when no overlay exists, and it also removes the foreground notification.
        stopForeground(true);
    }

    /**
     * Builds the notification on NOTIFICATION_CHANNEL_ID; the channel is created before
     * startForeground posts to it, because on O and later a notification needs an existing
     * channel.
     */
    public void start_in_foreground()
    {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        // Building a notification
        Notification notification =
                new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                        .setSmallIcon(R.drawable.icon)
                        .setContentTitle("Fish On Screen")
                        .setTicker("Fish On Your Screen")
                        .setContentText("Touch to Open App")
                        .setContentIntent(pendingIntent)
                        .build();

        createNotificationChannel();

        startForeground(NOTIFICATION_ID, notification);
    }

    private void createNotificationChannel() {
        // Notification channels are only available in OREO and higher.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // Creating a channel whose ID already exists only updates its name and description, so
            // calling this on every start is harmless.
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Recorder Service", importance);
            channel.setDescription("Snake");
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }
    }
    /**
     * Pre-O path: an ongoing notification posted under NOTIFICATION_ID.
     */
    private void showNotification() {
        // setOngoing keeps the notification from being swiped away; FLAG_UPDATE_CURRENT reuses any
        // matching pending intent and updates its extras.
        Intent intent = new Intent(this, MainActivity.class);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this).setSmallIcon(R.drawable.icon)
                        .setContentTitle(getResources().getString(R.string.app_name))
                        .setContentText("Touch to open App").setAutoCancel(true)
                        .setOngoing(true)
                        .setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        Notification notification = mBuilder.build();

        NotificationManager mNotifyMgr =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotifyMgr.notify(NOTIFICATION_ID, notification);
    }
}
