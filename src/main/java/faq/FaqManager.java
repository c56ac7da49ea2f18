package faq;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The FAQs loaded from the server, shared by the FAQ list and the FAQ page, and the search text
 * (kept in lower case by the search field).
 */
public class FaqManager {
    private static FaqManager instance;

    public final List<FaqItem> items = new ArrayList<>();
    public String query = "";

    public static FaqManager getInstance() {
        if (instance == null) {
            instance = new FaqManager();
        }
        return instance;
    }

    /**
     * Nothing is checked for duplicates, so an FAQ listed twice gives two rows.
     */
    public void addFromJson(JSONObject json) {
        items.add(new FaqItem(json));
    }

    /**
     * The items whose title contains the query, whatever the case.
     */
    public List<FaqItem> search() {
        List<FaqItem> found = new ArrayList<>();
        for (FaqItem item : items) {
            // Both sides are lower-cased with Locale.ROOT, so "FAQ" matches "faq" on any device
            // language. An empty query matches every item.
            if (item.getTitle().toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT))) {
                found.add(item);
            }
        }
        return found;
    }
}
