package com.tornerex.liveforeground;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the notification's button taps. STOP stops the service here; every action is also
 * forwarded to the plugin's listener as a JS "action" event.
 */
public class LiveForegroundReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Broadcasts without an action are ignored.
        if (action == null) return;

        // Stop the foreground service natively, so a Stop tap works even without a JS listener.
        if (LiveForegroundService.ACTION_STOP.equals(action)) {
            context.stopService(new Intent(context, LiveForegroundService.class));
        }

        // The volatile field is read once, so a clear in onTaskRemoved can't null it between the
        // check and the call.
        LiveForegroundService.Listener l = LiveForegroundService.listener;
        if (l != null) {
            String which;
            if (LiveForegroundService.ACTION_RESUME.equals(action)) which = "resume";
            else if (LiveForegroundService.ACTION_PAUSE.equals(action)) which = "pause";
            else which = "stop";
            l.onAction(which);
        }
    }
}
