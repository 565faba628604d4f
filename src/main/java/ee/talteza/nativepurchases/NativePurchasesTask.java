/*
 * Wraps one call to NativePurchasesPlugin.finishPart so it can be handed to anything that takes a
 * Runnable. The fields are final, and the atomic counter, flag and message holders are passed by
 * reference, so changes finishPart makes to them are seen by every other holder of the same
 * instances.
 */
package ee.talteza.nativepurchases;

import com.getcapacitor.PluginCall;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;

/**
 * Runnable holding six values that run() passes unchanged, in constructor order, to
 * NativePurchasesPlugin.finishPart.
 */
public final class NativePurchasesTask implements Runnable {
    public final NativePurchasesPlugin plugin;
    public final AtomicInteger counter;
    public final AtomicBoolean failed;
    public final AtomicReference<String> errorMessage;
    public final PluginCall call;
    public final JSONArray purchases;

    public NativePurchasesTask(NativePurchasesPlugin plugin, AtomicInteger counter, AtomicBoolean failed, AtomicReference<String> errorMessage, PluginCall call, JSONArray purchases) {
        this.plugin = plugin;
        this.counter = counter;
        this.failed = failed;
        this.errorMessage = errorMessage;
        this.call = call;
        this.purchases = purchases;
    }

    @Override
    public final void run() {
        // The task adds no logic of its own; any counting or ordering rule lives in finishPart.
        NativePurchasesPlugin.finishPart(this.plugin, this.counter, this.failed, this.errorMessage, this.call, this.purchases);
    }
}
