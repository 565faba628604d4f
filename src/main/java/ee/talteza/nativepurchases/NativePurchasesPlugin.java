/*
 * Lets parts that end on different threads agree, through shared atomics and without a lock, on
 * which one settles the Capacitor call.
 */
package ee.talteza.nativepurchases;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;

/**
 * Gathers the results of work split into parts that run side by side. It calls no billing
 * service.
 */
@CapacitorPlugin(name = "NativePurchases")
public class NativePurchasesPlugin extends Plugin {

    /**
     * The finishing step of one part. counter holds how many parts are still running; the part
     * that brings it to zero settles the call, rejected with errorMessage when failed tells that a
     * part failed, else resolved with {purchases}. Earlier parts leave the call open.
     */
    public static void finishPart(NativePurchasesPlugin plugin, AtomicInteger counter, AtomicBoolean failed, AtomicReference<String> errorMessage, PluginCall call, JSONArray purchases) {
        // decrementAndGet is atomic, so exactly one part sees zero even when parts end together: a
        // counter started at 2 gives 1 on the first part, which returns, and 0 on the second,
        // which settles. A counter started at 0 gives -1 and returns without settling.
        if (counter.decrementAndGet() != 0) return;
        // The flag is read only once the count reaches zero, so the outcome depends on its value
        // then, whatever order the parts set it in.
        if (failed.get()) {
            call.reject(errorMessage.get());
        } else {
            // The shared array goes in whole, so whatever the parts put into it before the last
            // one finished is in the result.
            call.resolve(new JSObject().put("purchases", purchases));
        }
    }
}
