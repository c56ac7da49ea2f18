/*
 * Robolectric tests of the support chat screen, run against the local support server that
 * ChatTestBase starts for each test. The server is seeded with addMessage before the activity is
 * built, so the first fetch returns those rows. Each check reads the screen as one line per
 * visible text view and polls with waitFor, which runs the main looper until the expected text
 * appears or 20 s pass. The tests cover the welcome message, history, sending, typing and replies,
 * resending after going offline, rating rows and paging in older history.
 */
package com.alvolor.helpchatter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.util.Utilities2;

import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job 2: the support chat screen against the support-server replacement. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest extends ChatTestBase {
    /**
     * Milliseconds in a day, used to back-date messages so that they get a date header instead of
     * "Today".
     */
    static final long DAY = 24L * 3600 * 1000;

    /**
     * The visible texts of every list row, top to bottom, one per line.
     */
    static String shown(HelpchatterActivity chat) {
        return texts(chat.findViewById(R.id.recycler_view_message_list));
    }

    /**
     * Puts the text into the input box, then taps the send area, which reads it from there.
     */
    static void send(HelpchatterActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.edittext_chatbox)).setText(text);
        chat.findViewById(R.id.layout_chatbox_send).performClick();
    }

    @Test
    public void emptyChatShowsTheWelcomeMessage() throws Exception {
        HelpchatterActivity chat = Robolectric.buildActivity(HelpchatterActivity.class).setup().get();
        // With no history, the screen builds a welcome row from the appInfo supportName,
        // companyName and supportMessage.
        waitFor("welcome message", () -> shown(chat).contains("Acme Support | Acme\nHello! How can we help?"));
        // Sorted, because the requests finish in no fixed order; an exact list also fails if any
        // extra call is made on startup.
        assertEquals(List.of("deviceApp/getAppInfo", "deviceChat/getNewMessages", "socketInfo", "user/updateUser"),
                server.paths().stream().sorted().collect(Collectors.toList()));
    }

    @Test
    public void showsHistorySendsATextAndShowsTheAgentsReply() throws Exception {
        // Three days back, so this row's header comes from formatDate while the newer row gets
        // "Today | ".
        long old = System.currentTimeMillis() - 3 * DAY;
        server.addMessage(DEVICE, 1, "Bob", "Welcome to support", 1).put("timestamp", old);
        server.addMessage(DEVICE, 2, "Ann", "The piano is silent", 0);
        HelpchatterActivity chat = Robolectric.buildActivity(HelpchatterActivity.class).setup().get();
        waitFor("history", () -> shown(chat).contains("The piano is silent") && server.paths().contains("socketInfo"));
        String rows = shown(chat);
        // Agent rows are headed by the sender name and the company name from appInfo.
        assertTrue(rows, rows.startsWith(Utilities2.getInstance().formatDate(old) + "\nBob | Acme\nWelcome to support\n"));
        assertTrue(rows, rows.contains("Today | "));

        send(chat, "Any news?");
        // The up-left arrow marks a row the server has not acknowledged yet; waiting for it to go
        // away proves the send was acked.
        waitFor("sent and acked", () -> shown(chat).contains("Any news?") && !shown(chat).contains("\u2196"));
        assertEquals("Any news?", server.last("message").get("message"));

        TextView typing = chat.findViewById(R.id.textView_typing);
        server.agentTyping(DEVICE, BUNDLE, "Bob");
        waitFor("typing", () -> typing.getVisibility() == View.VISIBLE);
        assertTrue(typing.getText().toString().startsWith("Bob | Acme is typing"));
        server.agentReply(DEVICE, BUNDLE, "Bob", "One moment");
        server.agentReply(DEVICE, BUNDLE, "Bob", "Please update to 1.5");
        Thread.sleep(1000); // both arrive, and each asks to hide the typing text, before the screen runs either
        // Index 4 is the last reply: two history rows, the sent text, then two replies. The typing
        // text must also be hidden by then.
        waitFor("reply", () -> shown(chat).endsWith("Bob | Acme\nPlease update to 1.5\n" + Utilities2.getInstance().formatTime(
                server.messages(DEVICE).get(4).optLong("timestamp")) + "\n") && typing.getVisibility() == View.GONE);
    }

    @Test
    public void keepsMessagesOverARestartAndResendsOnceTheServerIsBack() throws Exception {
        server.addMessage(DEVICE, 1, "Bob", "Hi Ann", 1);
        ActivityController<HelpchatterActivity> first = Robolectric.buildActivity(HelpchatterActivity.class).setup();
        waitFor("first run", () -> shown(first.get()).contains("Hi Ann"));
        // The first screen is fully destroyed, so anything the second screen shows must come from
        // what was stored locally.
        first.pause().stop().destroy();

        // With the server down, the second screen starts offline but still shows the stored
        // history.
        server.stop();
        HelpchatterActivity chat = Robolectric.buildActivity(HelpchatterActivity.class).setup().get();
        View offline = chat.findViewById(R.id.textView_no_internet);
        waitFor("no-internet text", () -> offline.getVisibility() == View.VISIBLE);
        assertTrue(shown(chat).contains("Hi Ann"));
        send(chat, "Are you there?");
        // The new row stays pending, marked by the arrow, while there is no connection.
        waitFor("pending row", () -> shown(chat).contains("Are you there?\n\u2196"));

        server.start();
        // Once the server is back, the offline text hides and the pending row is sent and acked
        // without any user action.
        waitFor("resent", () -> offline.getVisibility() == View.GONE && !shown(chat).contains("\u2196"));
        assertEquals("Are you there?", server.messages(DEVICE).get(1).optString("message"));
        // Exactly two messages: the pending text was sent only once after reconnecting.
        assertEquals(2, server.messages(DEVICE).size());
    }

    @Test
    public void ratingRowsSendTheStarsAndOpenTheStore() throws Exception {
        // askRating makes the store-rating row, and chatSurvey makes the help survey row.
        server.addMessage(DEVICE, 1, "Bob", "(rating)", 1).put("askRating", 1);
        // The survey row's timestamp is kept, because the rating request must name it.
        long surveyTime = server.addMessage(DEVICE, 2, "Bob", "(survey)", 1).put("chatSurvey", 8).getLong("timestamp");
        HelpchatterActivity chat = Robolectric.buildActivity(HelpchatterActivity.class).setup().get();
        waitFor("rating rows", () -> shown(chat).contains("Enjoying Piano Game? Please rate it in the store.\nRate us\n")
                && shown(chat).contains("How was our help with Piano Game?"));
        View list = chat.findViewById(R.id.recycler_view_message_list);

        list.findViewById(R.id.button_star4).performClick();
        waitFor("star rating", () -> server.last("deviceChat/ratingConversation") != null && shown(chat).contains("Thank you for your rating!"));
        // The fourth star is sent as chatSurvey "4", and messageTime identifies which survey row
        // was rated.
        assertEquals("4", server.last("deviceChat/ratingConversation").get("chatSurvey"));
        assertEquals(String.valueOf(surveyTime), server.last("deviceChat/ratingConversation").get("messageTime"));

        list.findViewById(R.id.button_review).performClick();
        // The review button opens the appStoreLink given in appInfo.
        assertEquals("market://details?id=" + BUNDLE, shadowOf(chat).getNextStartedActivity().getDataString());
        waitFor("rating event", () -> server.last("deviceEvent/addEvent") != null);
        assertEquals("_default_rating", server.last("deviceEvent/addEvent").get("eventName"));
    }

    @Test
    public void pullToRefreshPagesInOlderMessagesFromTheServer() throws Exception {
        server.addMessage(DEVICE, 2, "Bob", "Newest", 1);
        HelpchatterActivity chat = Robolectric.buildActivity(HelpchatterActivity.class).setup().get();
        waitFor("newest", () -> shown(chat).contains("Newest"));
        // Added only after the first load, so it can appear only through a later request for older
        // messages.
        long older = System.currentTimeMillis() - 2 * DAY;
        server.addMessage(DEVICE, 1, "Bob", "Older one", 1).put("timestamp", older);

        SwipeRefreshLayout refresh = chat.findViewById(R.id.swipe_container);
        // The swipe gesture is skipped by reading the layout's private listener field and calling
        // onRefresh directly.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        // The older page is inserted above the newest row, with its own date header.
        waitFor("older page", () -> shown(chat).startsWith(Utilities2.getInstance().formatDate(older) + "\nBob | Acme\nOlder one\n"));
        assertTrue(server.paths().contains("deviceChat/getOldMessages"));
    }
}
