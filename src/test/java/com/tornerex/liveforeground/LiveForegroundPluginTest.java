/*
 * Checks LiveForegroundPlugin and LiveForegroundService together through the example's host. Each
 * test attaches a fresh plugin to Robolectric's application and sends calls through helpers that
 * deliver the queued service starts at once. It then inspects the host's notification and
 * ServiceController, the latest wake lock and the service's static running flag. The action events
 * from notification buttons are collected in arrival order.
 */
package com.tornerex.liveforeground;

import static com.tornerex.liveforeground.LiveForegroundExample.buttons;
import static com.tornerex.liveforeground.LiveForegroundExample.text;
import static com.tornerex.liveforeground.LiveForegroundExample.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.pm.ServiceInfo;

import com.getcapacitor.PluginCall;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class LiveForegroundPluginTest {

    /**
     * JUnit builds a new instance for each test, so host, plugin and events start empty.
     */
    private final LiveForegroundExample host = new LiveForegroundExample();
    private final LiveForegroundPlugin plugin = new LiveForegroundPlugin();
    private final List<String> events = new ArrayList<>();

    @Before
    public void load() {
        // The service's state is static, so it outlives the previous test's service.
        LiveForegroundService.running = false;
        // Cleared too, so a listener set by an earlier test can't see this test's changes.
        LiveForegroundService.runningChanged = null;
        // attach also runs the plugin's load, with the Robolectric application as its Context.
        plugin.attach(host.app);
        plugin.addListener("action", data -> events.add(data.optString("action")));
    }

    /**
     * Returns the call so that tests can read what start resolved; host.service and
     * host.notification already reflect the start.
     */
    private PluginCall start(String options) throws Exception {
        PluginCall call = new PluginCall(options);
        plugin.start(call);
        host.deliver();
        return call;
    }

    private void update(String options) throws Exception {
        plugin.update(new PluginCall(options));
        host.deliver();
    }

    /**
     * Reads the most recent wake lock; every test calls it only after a start.
     */
    private static boolean wakeLockHeld() {
        return ShadowPowerManager.getLatestWakeLock().isHeld();
    }

    @Test
    public void startWithoutNotificationPermissionAsksThenRunsInForeground() throws Exception {
        // Robolectric grants no permission until a test does, so start asks through the alias and
        // resolves with notifications false.
        PluginCall call = start("{title: 'Notes', text: 'Listening'}");

        assertEquals(false, call.getResult().get("notifications"));
        Notification n = host.notification;
        assertEquals("live-transcription", n.getChannelId());
        assertEquals("Notes", title(n));
        assertEquals("Listening", text(n));
        // With no labels given, start falls back to Pause and Stop.
        assertEquals(List.of("Pause", "Stop"), buttons(n));
        // The mask tests only the ongoing bit, which keeps the user from swiping the notification
        // away.
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // The microphone type keeps audio capture allowed while the app is in the background.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE, host.service.get().getForegroundServiceType());
        assertTrue(wakeLockHeld());
        assertTrue(LiveForegroundService.running);
    }

    @Test
    public void startWithNotificationPermissionAndAnEmptyLabel() throws Exception {
        shadowOf(host.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // An empty stopLabel leaves the Stop button out rather than showing a blank one, while
        // pauseLabel renames Pause.
        PluginCall call = start("{pauseLabel: 'Hold', stopLabel: ''}");

        assertEquals(true, call.getResult().get("notifications"));
        assertEquals(List.of("Hold"), buttons(host.notification));
    }

    @Test
    public void updateKeepsStartLabelsAndFlipsPauseResume() throws Exception {
        // The labels are given only here; the updates below give none, yet the buttons keep them.
        start("{title: 'Notes', pauseLabel: 'Hold', resumeLabel: 'Carry on', stopLabel: 'End'}");

        update("{title: 'Meeting', text: 'On hold', paused: true}");
        assertEquals("Meeting", title(host.notification));
        assertEquals("On hold", text(host.notification));
        assertEquals(List.of("Carry on", "End"), buttons(host.notification));

        // No paused means false, and what update leaves out stays.
        update("{}");
        assertEquals("Meeting", title(host.notification));
        assertEquals(List.of("Hold", "End"), buttons(host.notification));
    }

    @Test
    public void stopEndsTheServiceAndReleasesTheWakeLock() throws Exception {
        start("{}");
        // stop gets a call of its own so its outcome can be checked, and deliver then destroys the
        // service from the queued stop.
        PluginCall call = new PluginCall("{}");
        plugin.stop(call);
        host.deliver();

        assertNotNull(call.getResult());
        // A late update leaves the stopped service stopped.
        update("{text: 'late'}");
        // deliver creates a service only for a queued start, so null here shows that the late
        // update started nothing.
        assertNull(host.service);
        assertFalse(wakeLockHeld());
        assertFalse(LiveForegroundService.running);
    }

    @Test
    public void notificationButtonsBecomeActionEvents() throws Exception {
        start("{}");
        // The listener gets lowercase action names, not the button labels.
        host.tap("Pause");
        // paused true is what puts Resume on the notification, so this update must come before
        // Resume can be tapped.
        update("{paused: true}");
        host.tap("Resume");
        host.tap("Stop");

        assertEquals(List.of("pause", "resume", "stop"), events);
        // Stop ends the service as well as sending its event.
        assertNull(host.service);
        assertFalse(LiveForegroundService.running);
    }

    @Test
    public void runningChangedFiresOnceForEachRealChange() throws Exception {
        // An array, so the lambda can change the count.
        int[] changes = {0};
        LiveForegroundService.runningChanged = () -> changes[0]++;

        start("{}");
        update("{text: 'still running'}");
        // start changes running once; update on a running service changes nothing, so the count
        // stays 1.
        assertEquals(1, changes[0]);

        // stopForegroundService then onDestroy both clear running: one change.
        host.service.get().stopForegroundService();
        host.service.destroy();
        // Two, not three: the second clear found running already false.
        assertEquals(2, changes[0]);
        assertFalse(LiveForegroundService.running);
    }

    @Test
    public void taskRemovalStopsTheServiceAndLaterTapsReachNoListener() throws Exception {
        start("{}");
        host.service.get().onTaskRemoved(null);

        // host.service is still set because deliver has not run since the start; the service
        // stopped itself.
        assertTrue(shadowOf(host.service.get()).isStoppedBySelf());
        assertFalse(LiveForegroundService.running);
        assertFalse(wakeLockHeld());

        // With no listener, Stop still stops the service natively.
        host.tap("Pause");
        host.tap("Stop");
        assertEquals(List.of(), events);
        // The stop that Stop queued reaches deliver, which destroys the service.
        assertNull(host.service);
    }
}
