/*
 * Checks, over the real bridge, that a posted message reaches a plugin and its answer comes back,
 * and that Haptics maps verbs to effects.
 */
package ca.callenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Jobs 1 and 2: the start brings up the bridge with both plugins, and Haptics answers through it.
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    @Test
    public void firstMessageReachesAPluginAndItsResultComesBack() throws Exception {
        // A fresh Host, so this first post carries callbackId 1 and the answer must echo it.
        JSONObject answer = new JSONObject(AppHost.handle(new Host(),
                new JSONObject("{\"pluginId\":\"Widget\",\"methodName\":\"consumePendingEvents\",\"options\":{}}")));
        assertEquals("1", answer.getString("callbackId"));
        assertEquals("Widget", answer.getString("pluginId"));
        assertEquals(true, answer.getBoolean("success"));
    }

    @Test
    public void hapticsResolvesTheEffectOrNone() throws Exception {
        Host host = new Host();
        // The plugin's resolved value sits under data in the bridge's answer.
        JSONObject confirm = new JSONObject(host.post("Haptics", "perform", new JSONObject().put("verb", "confirm")))
                .getJSONObject("data");
        assertEquals("CONFIRM", confirm.getString("effect"));
        assertEquals(true, confirm.getBoolean("dispatched"));
        assertEquals("SEGMENT_FREQUENT_TICK", new JSONObject(host.post("Haptics", "perform",
                new JSONObject().put("verb", "step-frequent"))).getJSONObject("data").getString("effect"));
        // A missing verb and an unknown one both resolve rather than fail, with effect none and
        // nothing dispatched.
        for (JSONObject options : new JSONObject[] {new JSONObject(), new JSONObject().put("verb", "wobble")}) {
            JSONObject none = new JSONObject(host.post("Haptics", "perform", options)).getJSONObject("data");
            assertEquals("none", none.getString("effect"));
            assertFalse(none.getBoolean("dispatched"));
        }
    }
}
