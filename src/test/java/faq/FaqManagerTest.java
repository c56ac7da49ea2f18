/*
 * Checks FaqManager's title search. With three entries added from JSON, a query returns, in
 * insertion order, the entries whose title contains it regardless of letter case, and an empty
 * query returns all of them.
 */
package faq;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class FaqManagerTest {
    private static List<Integer> ids(List<FaqItem> items) {
        List<Integer> ids = new ArrayList<>();
        for (FaqItem item : items) ids.add(item.getId());
        return ids;
    }

    @Test
    public void searchMatchesTitlesWhateverTheCase() throws Exception {
        FaqManager faqs = FaqManager.getInstance();
        // The manager is a shared singleton, so its list is cleared first to keep entries left by
        // other tests out.
        faqs.items.clear();
        faqs.addFromJson(new JSONObject().put("id", 1).put("title", "Restore PURCHASES").put("url", "u1"));
        faqs.addFromJson(new JSONObject().put("id", 2).put("title", "No sound in purchases screen").put("url", "u2"));
        faqs.addFromJson(new JSONObject().put("id", 3).put("title", "Ads").put("url", "u3"));
        faqs.query = "purchases";
        assertEquals(List.of(1, 2), ids(faqs.search()));
        // 'Sound In' spans two words of 'No sound in purchases screen', so matching is a
        // case-insensitive substring test rather than a per-word match.
        faqs.query = "Sound In";
        assertEquals(List.of(2), ids(faqs.search()));
        faqs.query = "refund";
        assertEquals(List.of(), ids(faqs.search()));
        faqs.query = "";
        assertEquals(List.of(1, 2, 3), ids(faqs.search()));
    }
}
