package com.tornerex.liveforeground;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/**
 * Keeps the audio capture service alive while the screen is off / backgrounded.
 *
 *  • start({title, text, pauseLabel, resumeLabel, stopLabel, paused, channelName}) → foreground service + wakelock + notification
 *  • update({title, text, paused})                       → update notification content / pause-play label
 *  • stop()                                              → stop service, release wakelock
 *  • events: action({ action: "pause"|"resume"|"stop" }) — fired when the user taps a
 *    notification button
 */
@CapacitorPlugin(
    name = "LiveForeground",
    permissions = {
        @Permission(strings = { Manifest.permission.POST_NOTIFICATIONS }, alias = "notifications"),
    }
)
public class LiveForegroundPlugin extends Plugin {

    // Pending values captured so the permission callback can re-run start() after the user grants.
    private String pendingTitle, pendingText, pendingPause, pendingResume, pendingStop, pendingChannel;

    // Reads all labels with defaults. On Android 13+ without notification permission it stores
    // them in the pending fields and asks first; otherwise it starts at once. It resolves with {
    // notifications: boolean }.
    @PluginMethod
    public void start(PluginCall call) {
        String title   = call.getString("title", "Live transcription");
        String text    = call.getString("text", "");
        String pause   = call.getString("pauseLabel", "Pause");
        String resume  = call.getString("resumeLabel", "Resume");
        String stop    = call.getString("stopLabel", "Stop");
        String channel = call.getString("channelName", "Live transcription");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !granted()) {
            pendingTitle = title; pendingText = text; pendingPause = pause; pendingResume = resume;
            pendingStop = stop; pendingChannel = channel;
            // The call goes to the permission flow and is not resolved here; startAfterPermission
            // gets this same call and resolves it through startService.
            requestPermissionForAlias("notifications", call, "startAfterPermission");
            return;
        }

        startService(call, title, text, pause, resume, stop, channel);
    }

    @PermissionCallback
    private void startAfterPermission(PluginCall call) {
        // The foreground service is started whether or not POST_NOTIFICATIONS was granted.
        startService(call, pendingTitle, pendingText, pendingPause, pendingResume, pendingStop, pendingChannel);
    }

    // Below Android 13, POST_NOTIFICATIONS is not a runtime permission, so it counts as granted.
    private boolean granted() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true;
        return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.POST_NOTIFICATIONS)
            == PackageManager.PERMISSION_GRANTED;
    }

    // Null values get the same defaults as start(), and title/text become "". paused is read from
    // the call here, so the run after the permission prompt still sees it.
    private void startService(
        PluginCall call,
        String title, String text, String pause, String resume, String stop, String channel
    ) {
        Intent intent = new Intent(getContext(), LiveForegroundService.class);
        intent.setAction(LiveForegroundService.ACTION_START);
        intent.putExtra("title",        title == null ? "" : title);
        intent.putExtra("text",         text  == null ? "" : text);
        intent.putExtra("pauseLabel",   pause  == null ? "Pause"  : pause);
        intent.putExtra("resumeLabel",  resume == null ? "Resume" : resume);
        intent.putExtra("stopLabel",    stop   == null ? "Stop"   : stop);
        intent.putExtra("channelName",  channel == null ? "Live transcription" : channel);
        // Boolean.TRUE.equals turns a null Boolean into false.
        intent.putExtra("paused",       Boolean.TRUE.equals(call.getBoolean("paused", false)));

        // On API 26+ this uses startForegroundService, so the service must call startForeground
        // soon after; onStartCommand does.
        ContextCompat.startForegroundService(getContext(), intent);

        JSObject out = new JSObject();
        // Checked after starting, so JS learns whether POST_NOTIFICATIONS is held.
        out.put("notifications", granted());
        call.resolve(out);
    }

    // Only title/text present in the call replace the service's values, because readExtras skips
    // missing extras. paused is always sent. Omitting it sends false, so the button shows
    // pauseLabel again. Once the service has stopped, an update leaves it stopped.
    @PluginMethod
    public void update(PluginCall call) {
        if (!LiveForegroundService.running) { call.resolve(); return; }
        Intent intent = new Intent(getContext(), LiveForegroundService.class);
        intent.setAction(LiveForegroundService.ACTION_UPDATE);

        String t = call.getString("title");
        if (t != null) intent.putExtra("title", t);
        String x = call.getString("text");
        if (x != null) intent.putExtra("text", x);
        intent.putExtra("paused", Boolean.TRUE.equals(call.getBoolean("paused", false)));

        // A plain startService can throw while the app is in the background on API 26+. Both
        // failures are swallowed.
        try {
            getContext().startService(intent);
        } catch (Exception e) {
            // Fall back to startForegroundService if the plain start is rejected.
            try { ContextCompat.startForegroundService(getContext(), intent); } catch (Exception ignore) {}
        }
        // Resolves even if neither start succeeded.
        call.resolve();
    }

    // Uses stopService rather than ACTION_STOP. onDestroy then clears running and releases the
    // wake lock.
    @PluginMethod
    public void stop(PluginCall call) {
        Intent intent = new Intent(getContext(), LiveForegroundService.class);
        getContext().stopService(intent);
        call.resolve();
    }

    // Connects the service's notification-button callback to the plugin's JS "action" event.
    @Override
    public void load() {
        // Static hook, so the last loaded plugin instance receives taps. Exceptions are dropped so
        // they don't reach the broadcast receiver.
        LiveForegroundService.listener = action -> {
            try { notifyListeners("action", new JSObject().put("action", action)); } catch (Exception ignored) {}
        };
    }

}
