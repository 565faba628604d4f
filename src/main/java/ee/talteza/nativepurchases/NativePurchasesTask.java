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
    public final AtomicBoolean flag;
    /**
     * Raw AtomicReference type, so no element type is checked at compile time.
     */
    public final AtomicReference reference;
    public final PluginCall call;
    public final JSONArray array;

    public NativePurchasesTask(NativePurchasesPlugin plugin, AtomicInteger counter, AtomicBoolean flag, AtomicReference reference, PluginCall call, JSONArray array) {
        this.plugin = plugin;
        this.counter = counter;
        this.flag = flag;
        this.reference = reference;
        this.call = call;
        this.array = array;
    }

    @Override
    public final void run() {
        NativePurchasesPlugin.finishPart(this.plugin, this.counter, this.flag, this.reference, this.call, this.array);
    }
}
