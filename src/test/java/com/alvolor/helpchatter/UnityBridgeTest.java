/*
 * Calls the static tagEvent and tagPurchased methods of HelpchatterPlugin, then finds each request
 * the fake server received by its eventName. The checks cover the request path, the bundle and
 * device IDs, "{}" as metaData for an event with no parameters, parameters copied into metaData,
 * and purchase fields sent as an event named _purchased.
 */
package com.alvolor.helpchatter;

import static org.junit.Assert.assertEquals;

import com.alvolor.unityplugins.helpchatter.HelpchatterPlugin;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1: after Helpchatter's init (in ChatTestBase), the Unity plug-in's calls reach the server. */
@RunWith(RobolectricTestRunner.class)
public class UnityBridgeTest extends ChatTestBase {

    Map<String, String> event(String name) {
        // Scans while holding the lock on server.received and returns the first request with that
        // eventName, or null if none has arrived yet.
        synchronized (server.received) {
            for (Map<String, String> r : server.received) if (name.equals(r.get("eventName"))) return r;
        }
        return null;
    }

    @Test
    public void eventsAndPurchasesArriveWithTheirMetadata() throws Exception {
        Map<String, String> level = new HashMap<>();
        level.put("level", "3");
        Map<String, String> price = new HashMap<>();
        price.put("price", "0.99");
        HelpchatterPlugin.tagEvent("opened");
        HelpchatterPlugin.tagEvent("level_done", level);
        // The four strings should arrive in metaData as itemName, itemId, type and receiptId, with
        // the price map merged in beside them.
        HelpchatterPlugin.tagPurchased("100 coins", "coins_100", "consumable", "receipt-9", price);
        waitFor("three events", () -> event("opened") != null && event("level_done") != null && event("_purchased") != null);

        assertEquals("deviceEvent/addEvent", event("level_done").get("path"));
        assertEquals(BUNDLE + " " + DEVICE, event("level_done").get("bundleId") + " " + event("level_done").get("deviceId"));
        assertEquals("{}", event("opened").get("metaData"));
        assertEquals("3", new JSONObject(event("level_done").get("metaData")).getString("level"));
        JSONObject purchase = new JSONObject(event("_purchased").get("metaData"));
        assertEquals("100 coins|coins_100|consumable|receipt-9|0.99", purchase.getString("itemName") + "|" + purchase.getString("itemId")
                + "|" + purchase.getString("type") + "|" + purchase.getString("receiptId") + "|" + purchase.getString("price"));
    }
}
