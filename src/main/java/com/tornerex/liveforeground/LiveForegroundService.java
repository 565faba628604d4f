/*
 * Runs a foreground service that holds a partial CPU wake lock and posts an ongoing notification
 * with pause/resume and stop buttons. Each start or update intent goes through onStartCommand,
 * which merges its extras into the instance's rendering fields via readExtras, rebuilds the
 * notification and re-posts it with startForeground under one fixed id. Button taps are broadcast
 * to LiveForegroundReceiver, which reaches the plugin through the static listener. The static
 * running flag, changed here through setRunning, tells outside callers whether the service is
 * active; stopForegroundService and onDestroy both clear it and release the wake lock.
 */
package com.tornerex.liveforeground;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

/**
 * Foreground service with a partial wake lock and an ongoing notification that offers
 * pause/resume and stop buttons.
 */
public class LiveForegroundService extends Service {

    /**
     * Listener for notification button taps. Implemented by the plugin to forward the
     * commands to JS ("pause"/"resume"/"stop"). Stop is also handled natively in
     * {@link LiveForegroundReceiver}.
     *
     * `running` follows the service lifecycle (set in onStartCommand / stopForegroundService / onDestroy).
     */
    public interface Listener {
        void onAction(String action);
    }

    /**
     * Static so the receiver, which holds no reference to the service, can reach it; the plugin
     * sets it in load() and onTaskRemoved clears it.
     */
    static volatile Listener listener = null;

    /**
     * Volatile so a write made during the service lifecycle is visible on other threads, such as
     * the plugin's update(), which sends nothing while this is false.
     */
    public static volatile boolean running = false;

    /** Invoked when `running` flips. */
    public static volatile Runnable runningChanged = null;

    /**
     * runningChanged fires only on a real transition, so stopForegroundService followed by
     * onDestroy notifies once, not twice; a throwing callback cannot interrupt start or stop.
     */
    private static void setRunning(boolean value) {
        if (running == value) return;
        running = value;
        // Copied to a local so a concurrent reset to null between the check and run() cannot
        // throw.
        Runnable cb = runningChanged;
        if (cb != null) try { cb.run(); } catch (Exception ignored) {}
    }

    private static final String CHANNEL_ID = "live-transcription";
    /**
     * Fixed id, so every startForeground re-post replaces the same notification instead of adding
     * another.
     */
    private static final int NOTIF_ID = 4598;

    public static final String ACTION_START  = "com.tornerex.liveforeground.START";
    public static final String ACTION_UPDATE = "com.tornerex.liveforeground.UPDATE";
    public static final String ACTION_STOP   = "com.tornerex.liveforeground.STOP";
    public static final String ACTION_PAUSE  = "com.tornerex.liveforeground.PAUSE";
    public static final String ACTION_RESUME = "com.tornerex.liveforeground.RESUME";

    private PowerManager.WakeLock wakeLock;

    // State for notification rendering. The app supplies the labels when starting.
    private String title = "";
    private String text = "";
    private String pauseLabel = "Pause";
    private String resumeLabel = "Resume";
    private String stopLabel = "Stop";
    private String channelName = "live-transcription";
    private boolean paused = false;

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated as a start; readExtras then returns at once and the fields keep
        // their current values.
        String action = intent == null ? ACTION_START : intent.getAction();
        if (ACTION_STOP.equals(action)) {
            stopForegroundService();
            return START_NOT_STICKY;
        }

        // ACTION_UPDATE takes this same path: it merges its extras, then rebuilds and re-posts the
        // notification. For example, an update with paused=true turns the first button into
        // resumeLabel firing ACTION_RESUME.
        readExtras(intent);
        setRunning(true);
        // Returns early when the lock is already held, so repeated starts and updates do not
        // create extra locks.
        acquireWakeLock();
        Notification n = buildNotification();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            } else {
                startForeground(NOTIF_ID, n);
            }
        } catch (SecurityException se) {
            // If the typed call throws SecurityException, the untyped call is tried with a
            // notification that has no buttons.
            startForeground(NOTIF_ID, buildPlainNotification());
        }
        return START_NOT_STICKY;
    }

    private void readExtras(Intent intent) {
        if (intent == null) return;
        String t = intent.getStringExtra("title");
        if (t != null) title = t;
        String x = intent.getStringExtra("text");
        if (x != null) text = x;
        String pl = intent.getStringExtra("pauseLabel");
        if (pl != null) pauseLabel = pl;
        String rl = intent.getStringExtra("resumeLabel");
        if (rl != null) resumeLabel = rl;
        String sl = intent.getStringExtra("stopLabel");
        if (sl != null) stopLabel = sl;
        String cn = intent.getStringExtra("channelName");
        if (cn != null) channelName = cn;
        // When the extra is missing, the current paused state is kept.
        paused = intent.getBooleanExtra("paused", paused);
    }

    private Notification buildPlainNotification() {
        return baseBuilder().build();
    }

    /** Shared notification skeleton: channel, small icon, title/body text, tap-to-open. */
    private NotificationCompat.Builder baseBuilder() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created only when absent, so a channelName passed on a later start does
        // not rename an existing channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm.getNotificationChannel(CHANNEL_ID) == null) {
            NotificationChannel ch = new NotificationChannel(CHANNEL_ID, channelName,
                NotificationManager.IMPORTANCE_LOW);
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
        }

        // Tap notification body → bring the app to front
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launchIntent != null) {
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        // With no launch activity the content intent is null, and tapping the notification body
        // does nothing.
        PendingIntent contentPending = launchIntent == null ? null :
            PendingIntent.getActivity(this, 0, launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        return new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(getApplicationInfo().icon)
            .setContentTitle(title)
            .setContentText(text)
            .setOngoing(true)
            // Alert at most once and stay silent on the re-posts done by every update.
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setContentIntent(contentPending);
    }

    private Notification buildNotification() {
        // The two button PendingIntents use request codes 1 and 2 and different actions, so they
        // stay distinct; FLAG_UPDATE_CURRENT reuses each one across re-posts.
        NotificationCompat.Builder b = baseBuilder();

        // Pause/Resume button: broadcast to LiveForegroundReceiver.
        PendingIntent pauseResume = PendingIntent.getBroadcast(this, 1,
            new Intent(this, LiveForegroundReceiver.class)
                .setAction(paused ? ACTION_RESUME : ACTION_PAUSE),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String pauseResumeText = paused ? resumeLabel : pauseLabel;
        // An empty label drops the button entirely, so a stopLabel of "" hides Stop.
        if (pauseResumeText != null && !pauseResumeText.isEmpty()) {
            b.addAction(0, pauseResumeText, pauseResume);
        }

        // Stop button.
        PendingIntent stopPi = PendingIntent.getBroadcast(this, 2,
            new Intent(this, LiveForegroundReceiver.class).setAction(ACTION_STOP),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (stopLabel != null && !stopLabel.isEmpty()) {
            b.addAction(0, stopLabel, stopPi);
        }

        return b.build();
    }

    private synchronized void acquireWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) return;
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // PARTIAL_WAKE_LOCK keeps CPU awake; the screen still goes off.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "tornerex:live-transcription");
        // Not reference-counted, so the single release() in releaseWakeLock frees it.
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire();
    }

    private synchronized void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        // Nulling the field makes the next acquireWakeLock create a fresh lock.
        wakeLock = null;
    }

    public void stopForegroundService() {
        // running is cleared first, so update() calls arriving during shutdown are ignored.
        setRunning(false);
        releaseWakeLock();
        // Passing true also removes the notification.
        stopForeground(true);
        stopSelf();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // App swipe → kill service. Clear the listener first so no further action reaches JS.
        listener = null;
        stopForegroundService();
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Repeats the cleanup for stops through stopService (the plugin's stop() and the
        // receiver's STOP), which skip stopForegroundService; both calls tolerate running twice.
        setRunning(false);
        releaseWakeLock();
        super.onDestroy();
    }
}
