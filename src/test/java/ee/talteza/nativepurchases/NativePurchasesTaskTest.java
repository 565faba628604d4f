/*
 * Tests NativePurchasesTask on a plain JVM against the PluginCall stub. They check that a shared
 * counter keeps the call open until its last part, and that a set failure flag rejects with the
 * held message.
 */
package ee.talteza.nativepurchases;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.getcapacitor.PluginCall;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.junit.Test;

public class NativePurchasesTaskTest {

    @Test
    public void onlyTheLastPartResolvesWithWhatThePartsGathered() throws Exception {
        PluginCall call = new PluginCall("{}");
        JSONArray purchases = new JSONArray().put("monthly");
        // One task run twice stands for two parts that share a counter of 2.
        NativePurchasesTask task = new NativePurchasesTask(new NativePurchasesPlugin(), new AtomicInteger(2),
            new AtomicBoolean(false), new AtomicReference<>("unused"), call, purchases);

        task.run();
        assertNull(call.getResult());

        // Added between the two runs and still in the result, because the array is read when the
        // last part settles.
        purchases.put("yearly");
        task.run();
        assertEquals("[\"monthly\",\"yearly\"]", call.getResult().get("purchases").toString());
        assertNull(call.getErrorMessage());
    }

    @Test
    public void aFailedPartRejectsWithTheHeldMessage() throws Exception {
        PluginCall call = new PluginCall("{}");
        // A counter of 1 makes this single run the last part.
        new NativePurchasesTask(new NativePurchasesPlugin(), new AtomicInteger(1), new AtomicBoolean(true),
            new AtomicReference<>("Store unavailable"), call, new JSONArray()).run();

        assertEquals("Store unavailable", call.getErrorMessage());
        assertNull(call.getResult());
    }
}
