package faq;

import org.json.JSONObject;

/**
 * One FAQ as the server lists it: its id, its title (what its row shows) and the URL of its page.
 */
public class FaqItem {
    private final int id;
    private final String title;
    private final String url;

    /**
     * Missing fields read as 0 for the id and "" for the title and URL.
     */
    public FaqItem(JSONObject json) {
        id = json.optInt("id");
        title = json.optString("title");
        url = json.optString("url");
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }
}
