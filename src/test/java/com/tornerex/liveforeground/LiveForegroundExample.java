/*
 * Drives LiveForegroundPlugin through a scripted session under Robolectric, printing each call's
 * outcome and the service's state, then runs one NativePurchasesTask twice on a single call.
 * deliver turns the service starts and stops that the plugin's Context queued in Robolectric into
 * calls on one ServiceController, and keeps the last foreground notification, which tap and the
 * print helpers read. LiveForegroundPluginTest reuses deliver, tap and the notification readers,
 * so service and notification are the state those tests inspect.
 */
package com.tornerex.liveforeground;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import com.getcapacitor.PluginCall;

import ee.talteza.nativepurchases.NativePurchasesPlugin;
import ee.talteza.nativepurchases.NativePurchasesTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * The start: loads LiveForegroundPlugin as the host would, plays Capacitor's part through stubs/
 * and Android's through Robolectric, and prints what each step gives. Run it with
 * `mvn -q test -Dtest=LiveForegroundExample`; the tests use its Android part too.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveForegroundExample {

    /**
     * The application Robolectric built for the current test: the plugin attaches to it, and
     * deliver reads the queues on its shadow.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null while no service runs: deliver sets it on the first start and clears it after a stop,
     * and tests check it for null to see that the service ended.
     */
    ServiceController<LiveForegroundService> service;
    /**
     * Not cleared when the service is destroyed, so after a stop tap still presses the buttons of
     * the last notification shown.
     */
    Notification notification;

    /**
     * Android's part: hands each intent sent to startService to the service, creating it first,
     * and destroys the service once stopService was called.
     */
    void deliver() {
        Intent started;
        // Drains every queued start, so several startService calls from one plugin method each
        // reach onStartCommand, in order.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            // Only the first start builds and creates the service, so onCreate runs once while it
            // lives, as on Android for a service already running.
            if (service == null) service = Robolectric.buildService(LiveForegroundService.class).create();
            // Flags 0 and start id 1 for every intent.
            service.withIntent(started).startCommand(0, 1);
            // Read after each intent, so it reflects the last startForeground the service made.
            notification = shadowOf(service.get()).getLastForegroundNotification();
        }
        // Checked only once the starts are drained, and one queued stop is taken per call; if no
        // service exists the stop is still taken off the queue, because the left side runs first,
        // and then ignored.
        if (shadowOf(app).getNextStoppedService() != null && service != null) {
            service.destroy();
            // Cleared so that the next start builds a new service and runs onCreate again.
            service = null;
        }
    }

    /** Taps the button with this label through the notification's own PendingIntent. */
    void tap(String label) throws PendingIntent.CanceledException {
        // Sends every action whose title matches, so an unknown label sends nothing.
        for (Notification.Action action : notification.actions) {
            if (label.equals(action.title.toString())) action.actionIntent.send();
        }
        // The PendingIntent's work is posted to the main looper, so idling it lets the tap take
        // effect before deliver passes on any start or stop it caused.
        shadowOf(Looper.getMainLooper()).idle();
        deliver();
    }

    /**
     * Labels in button order, and an empty list when there are no actions, so tests can compare
     * with List.of.
     */
    static List<String> buttons(Notification n) {
        List<String> labels = new ArrayList<>();
        if (n.actions != null) for (Notification.Action action : n.actions) labels.add(action.title.toString());
        return labels;
    }

    /**
     * String.valueOf turns a missing title into the text "null" instead of throwing.
     */
    static String title(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    static String text(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /**
     * Runs one plugin method on a fresh call built from the options and delivers what it queued
     * before printing, so the printed state is the one after the method's starts and stops.
     */
    private void step(String name, Consumer<PluginCall> method, String options) throws Exception {
        PluginCall call = new PluginCall(options);
        method.accept(call);
        deliver();
        System.out.println(name + "(" + options + ") -> " + settled(call));
        printState();
    }

    private void printState() {
        // The most recent wake lock Robolectric saw created, or null when none was.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        // The notification is read only while a service exists; after a stop, "service stopped" is
        // printed instead.
        System.out.println("  " + (service == null ? "service stopped"
                : "notification on " + notification.getChannelId() + ": '" + title(notification) + "' / '"
                    + text(notification) + "', buttons " + buttons(notification))
            + "; wake lock held: " + (lock != null && lock.isHeld()) + "; running: " + LiveForegroundService.running);
    }

    /**
     * An error wins over a result, so a call that was both resolved and rejected prints as
     * rejected.
     */
    private static String settled(PluginCall call) {
        if (call.getErrorMessage() != null) return "rejected: " + call.getErrorMessage();
        return call.getResult() == null ? "open" : "resolved " + call.getResult();
    }

    @Test
    public void run() throws Exception {
        LiveForegroundPlugin plugin = new LiveForegroundPlugin();
        plugin.attach(app);
        // Registered before any step, so the taps below print their action events.
        plugin.addListener("action", data -> System.out.println("  event action " + data));
        // runningChanged is static on the service, which is why LiveForegroundPluginTest resets it
        // before each test.
        LiveForegroundService.runningChanged = () -> System.out.println("  runningChanged: " + LiveForegroundService.running);

        System.out.println("POST_NOTIFICATIONS is not granted, so start asks through its alias first.");
        step("start", plugin::start, "{title: 'Team meeting', text: 'Listening', pauseLabel: 'Hold',"
            + " resumeLabel: 'Carry on', stopLabel: 'End', channelName: 'Transcription'}");
        step("update", plugin::update, "{text: 'On hold', paused: true}");
        // Carry on is on the notification only because the update above set paused.
        for (String label : new String[] {"Carry on", "End"}) {
            System.out.println("tap " + label);
            tap(label);
            printState();
        }
        step("stop", plugin::stop, "{}");

        System.out.println("NativePurchasesTask: one call, two parts");
        PluginCall call = new PluginCall("{}");
        // Two parts share one counter, so the first run leaves the call open and the second
        // settles it.
        AtomicInteger counter = new AtomicInteger(2);
        JSONArray purchases = new JSONArray();
        NativePurchasesTask task = new NativePurchasesTask(new NativePurchasesPlugin(), counter,
            new AtomicBoolean(false), new AtomicReference<>(), call, purchases);
        // One task object runs twice, once for each part; each product is put before its run, so
        // the result shows the array as it was when the last part ended, with both products.
        for (String product : new String[] {"monthly", "yearly"}) {
            purchases.put(product);
            task.run();
            System.out.println("  part with " + product + " done -> " + settled(call));
        }
    }
}
