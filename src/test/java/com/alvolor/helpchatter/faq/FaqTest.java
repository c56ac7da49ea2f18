/*
 * Opens FaqMainActivity the way the game does, with two FAQs added to the fake server, and follows
 * each intent the app starts by building the activity from it. The first test covers the list, the
 * case-insensitive search, opening an article and the chat, and the two failure texts: one for a
 * refused call and one for a stopped server. The second covers the article page's web view and the
 * helpful vote, which is stored in FaqPreferences under hcFaqState plus the FAQ id, sent to
 * deviceFaq/addHelpfulVote and shown again when the article is reopened.
 */
package com.alvolor.helpchatter.faq;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alvolor.helpchatter.ChatTestBase;
import com.alvolor.helpchatter.Helpchatter;
import com.alvolor.helpchatter.HelpchatterActivity;
import com.alvolor.helpchatter.R;
import com.alvolor.helpchatter.ServerApiHelper;
import com.alvolor.helpchatter.prefs.FaqPreferences;

import network.HttpRequestManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FaqTest extends ChatTestBase {
    /**
     * Each title ends in a newline to match the list's joined row text; addFaq gets the trimmed
     * titles.
     */
    private static final String RESTORE = "How do I restore purchases?\n", SOUND = "Why is there no SOUND?\n";

    /**
     * Takes the next started intent off Robolectric's queue, so each call sees a different start.
     */
    private String started() {
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    /** Opens the FAQ list as the game does and waits for the server's two FAQs. */
    private FaqMainActivity openList() throws Exception {
        server.addFaq(7, RESTORE.trim(), "Tap Restore in the shop.");
        server.addFaq(8, SOUND.trim(), "Check the volume.");
        // openFaq starts FaqMainActivity from the application, and that intent is what gets built
        // here.
        Helpchatter.openFaq();
        FaqMainActivity faq = Robolectric.buildActivity(FaqMainActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        RecyclerView list = faq.findViewById(R.id.recycler_faq_list);
        waitFor("the FAQ titles", () -> texts(list).equals(RESTORE + SOUND));
        return faq;
    }

    @Test
    public void listSearchesOpensArticlesAndTheChatAndTellsWhenOffline() throws Exception {
        FaqMainActivity faq = openList();
        RecyclerView list = faq.findViewById(R.id.recycler_faq_list);
        assertEquals(View.GONE, faq.findViewById(R.id.progressBar_loading).getVisibility());
        // The conversation row opens the chat directly.
        faq.findViewById(R.id.layout_conversation).performClick();
        assertEquals(HelpchatterActivity.class.getName(), started());

        faq.findViewById(R.id.layout_search_faq).performClick();
        EditText search = faq.findViewById(R.id.edittext_search);
        assertEquals(View.VISIBLE, search.getVisibility());
        // "no Sound" matches only the title containing "no SOUND", so matching ignores case.
        search.setText("no Sound");
        waitFor("the matching FAQ only", () -> texts(list).equals(SOUND));
        list.getChildAt(0).performClick();
        Intent article = shadowOf(app).getNextStartedActivity();
        assertEquals(FaqContentActivity.class.getName(), article.getComponent().getClassName());
        // The filtered list's only row is sent as faqIndex 1, its place in the full list rather
        // than its row 0 in the filtered one.
        assertEquals(1, article.getIntExtra("faqIndex", -1));
        faq.findViewById(R.id.button_clear_search).performClick();
        waitFor("all FAQs again", () -> texts(list).equals(RESTORE + SOUND));

        // With a wrong secret the call is refused, and the list shows the failure text with the
        // spinner hidden.
        ReflectionHelpers.setField(ServerApiHelper.getInstance(), "secretKey", "wrong"); // the server refuses the call
        FaqMainActivity refused = Robolectric.buildActivity(FaqMainActivity.class).setup().get();
        waitFor("the failure text", () -> texts(refused.findViewById(R.id.textView_no_internet)).equals("The FAQs could not be loaded.\n"));
        assertEquals(View.GONE, refused.findViewById(R.id.progressBar_loading).getVisibility());

        // With the server stopped, no connection can be made at all.
        server.stop();
        HttpRequestManager.setRetriesAndTimeout(0, 1); // fail at once instead of after two 10 s pauses
        FaqMainActivity offline = Robolectric.buildActivity(FaqMainActivity.class).setup().get();
        // Offline, the no-internet view becomes visible and the list stays empty.
        waitFor("the no-internet text", () -> offline.findViewById(R.id.textView_no_internet).getVisibility() == View.VISIBLE);
        assertEquals("", texts(offline.findViewById(R.id.recycler_faq_list)));
    }

    /**
     * Taps the given row and builds the article activity from the intent that the tap started.
     */
    private FaqContentActivity article(FaqMainActivity faq, int row) {
        ((RecyclerView) faq.findViewById(R.id.recycler_faq_list)).getChildAt(row).performClick();
        return Robolectric.buildActivity(FaqContentActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    @Test
    public void articleShowsItsPageAndKeepsTheHelpfulVote() throws Exception {
        FaqMainActivity faq = openList();
        FaqContentActivity sound = article(faq, 1);
        WebView web = sound.findViewById(R.id.faq_content_web_view);
        // The web view loads FAQ 8's page from the API's host, with /api swapped for /faq/8.
        assertEquals(server.httpUrl().replace("/api", "/faq/8"), shadowOf(web).getLastLoadedUrl());

        sound.findViewById(R.id.button_helpful_yes).performClick();
        // Yes stores 1 locally and sends state 1 for FAQ 8.
        assertEquals(1, FaqPreferences.getInt("hcFaqState8"));
        waitFor("the yes vote", () -> server.last("deviceFaq/addHelpfulVote") != null);
        assertEquals("8/1", server.last("deviceFaq/addHelpfulVote").get("appFaqId") + "/" + server.last("deviceFaq/addHelpfulVote").get("state"));
        assertVoted(sound, "Thank you for your feedback!\n");
        // A freshly opened copy of the article still shows the thanks, so the vote is read back
        // from preferences.
        assertVoted(article(faq, 1), "Thank you for your feedback!\n");

        FaqContentActivity restore = article(faq, 0);
        restore.findViewById(R.id.button_helpful_no).performClick();
        // No stores -1 locally but is sent to the server as state 0.
        assertEquals(-1, FaqPreferences.getInt("hcFaqState7"));
        waitFor("the no vote", () -> "7".equals(server.last("deviceFaq/addHelpfulVote").get("appFaqId")));
        assertEquals("0", server.last("deviceFaq/addHelpfulVote").get("state"));
        assertVoted(restore, "Sorry this did not help.\nContact us\n");
        FaqContentActivity reopened = article(faq, 0);
        assertVoted(reopened, "Sorry this did not help.\nContact us\n");
        // After a "no", the yes button stays visible as "Contact us" and opens the chat without
        // voting, which is why only two votes are recorded.
        reopened.findViewById(R.id.button_helpful_yes).performClick();
        assertEquals(HelpchatterActivity.class.getName(), started());
        assertEquals(2, server.paths().stream().filter("deviceFaq/addHelpfulVote"::equals).count());
    }

    /** The helpful bar's shown texts, with "no" hidden. */
    private static void assertVoted(FaqContentActivity page, String bar) {
        // The bar text is read from the text view's parent, so it includes the yes button's label
        // whenever that button is visible.
        assertEquals(View.GONE, page.findViewById(R.id.button_helpful_no).getVisibility());
        TextView text = page.findViewById(R.id.textView_helpful);
        Button yes = page.findViewById(R.id.button_helpful_yes);
        assertEquals(bar, texts((View) text.getParent()));
        assertEquals(bar.contains("Contact") ? View.VISIBLE : View.GONE, yes.getVisibility());
    }
}
