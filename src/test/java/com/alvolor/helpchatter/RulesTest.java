/*
 * Checks the ordering rules of the MessageManager singleton by feeding it downloads, local sends
 * and inserts, and then reading the list through rows(). In that string H marks a date header, p
 * plus a session id marks a pending client message, and m plus a session id marks a received one.
 * Before each test, setUp reinitialises Helpchatter, reloads the messages and fixes day1 and day2
 * on consecutive calendar days. Other tests round-trip Message2 through JSON, check how survey
 * values are packed, and check that Md5Util and Utilities2 sign the same fields to the same
 * digest.
 */
package com.alvolor.helpchatter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.text.format.DateFormat;

import app.util.Utilities2;
import hash.Md5Util;

import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the chat rests on: MessageManager's rows, Message2's JSON, the request hash. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Tests read and edit the manager's messages list directly, so row order here is what the chat
     * list would show.
     */
    MessageManager manager = MessageManager.getInstance();
    long day1, day2;

    @Before
    public void setUp() {
        Helpchatter.init(RuntimeEnvironment.getApplication(), "b", "k", "Ann");
        manager.loadMessages();
        Calendar c = Calendar.getInstance();
        c.set(2024, Calendar.MARCH, 10, 9, 0);
        day1 = c.getTimeInMillis();
        // day2 is 86,400,000 ms after day1 at 9:00, so it falls on the next calendar day and needs
        // its own header.
        day2 = day1 + 24L * 3600 * 1000;
    }

    /**
     * A minimal server message: its text is "m" plus the sid, and it has a fixed sender and source
     * 1.
     */
    static JSONObject json(long sid, long timestamp) throws Exception {
        return new JSONObject().put("sid", sid).put("message", "m" + sid).put("sender", "Bob").put("timestamp", timestamp).put("source", 1);
    }

    void download(long sid, long timestamp) throws Exception {
        manager.onDownloadMessage(json(sid, timestamp), () -> { });
    }

    String rows() {
        StringBuilder out = new StringBuilder();
        // Placeholders are tested first, so a header row prints as H whatever its pending state.
        for (Message2 m : manager.messages) out.append(m.isPlaceholderMessage() ? "H " : m.isPending() ? "p" + m.getSessionId() + " " : "m" + m.getSessionId() + " ");
        return out.toString().trim();
    }

    @Test
    public void dateHeadersAndDuplicates() throws Exception {
        // The expected "p2 H m1 m2 H m3" shows that downloading sid 2 twice leaves one m2 row,
        // that the client row stays ahead of the first header, and that day2 opens a second
        // header.
        Message2 mine = manager.createClientMessage(2, "m2", null);
        download(1, day1);
        download(2, day1 + 60_000);
        download(2, day1 + 60_000);
        download(3, day2);
        assertNull(manager.getFirstUnsent());
        assertEquals("p2 H m1 m2 H m3", rows());
        manager.messages.remove(mine);
        // Sid 0, one minute before day1, joins day1's existing header instead of adding another.
        manager.insertMessage(json(0, day1 - 60_000), () -> { });
        assertEquals("H m0 m1 m2 H m3", rows());
        Calendar lastMonth = Calendar.getInstance();
        lastMonth.setTimeInMillis(day1);
        lastMonth.add(Calendar.MONTH, -1);
        // A message one month earlier gets a header of its own at the very front.
        manager.insertMessage(json(9, lastMonth.getTimeInMillis()), () -> { });
        assertEquals("H m9 H m0 m1 m2 H m3", rows());

        Utilities2 u = Utilities2.getInstance();
        Calendar day = Calendar.getInstance();
        // Today and yesterday get word prefixes, while a date a month back is the bare "EEEE MMMM
        // dd, yyyy" form with nothing appended.
        assertTrue(u.formatDate(day.getTimeInMillis()).startsWith("Today | "));
        day.add(Calendar.DAY_OF_YEAR, -1);
        assertTrue(u.formatDate(day.getTimeInMillis()).startsWith("Yesterday | "));
        day.add(Calendar.DAY_OF_YEAR, 1);
        day.add(Calendar.MONTH, -1);
        assertEquals(DateFormat.format("EEEE MMMM dd, yyyy", day).toString(), u.formatDate(day.getTimeInMillis()));
    }

    @Test
    public void aRestartKeepsTenRowsAndPagesInTheRest() throws Exception {
        // Twelve downloads one minute apart plus one unsent message; after save and load only the
        // last ten rows remain, m4 to m12 and p99, with no header among them, and p99 at index 9
        // is what getFirstUnsent returns.
        for (int i = 1; i <= 12; i++) download(i, day1 + i * 60_000);
        manager.createClientMessage(99, "unsent", null);
        manager.saveMessages();
        manager.loadMessages();
        assertEquals("m4 m5 m6 m7 m8 m9 m10 m11 m12 p99", rows());
        assertSame(manager.messages.get(9), manager.getFirstUnsent());
        // Paging in two older messages puts m2 and m3 in front of m4 behind a new header, and the
        // history count becomes 1.
        manager.loadOlderMessages(2, () -> { });
        assertEquals("H m2 m3 m4", rows().substring(0, 10));
        assertEquals(1, manager.getHistoryCount());
    }

    @Test
    public void messageJsonRoundTripAndSurveyBits() throws Exception {
        JSONObject fromServer = json(5, day1).put("message", "See https://youtu.be/abc").put("askRating", 1).put("chatSurvey", 3);
        // The true flag builds from server JSON; after serialising and parsing, source reads as
        // "Server", askRating as rating 1 and chatSurvey as 3.
        Message2 back = Message2.fromJsonString(new Message2(fromServer, true).toJsonString());
        assertEquals("5 See https://youtu.be/abc Bob " + day1 + " Server 1 3", back.getSessionId() + " " + back.getText() + " "
                + back.getSender().getText() + " " + back.getTimestamp() + " " + back.getSource() + " " + back.getRating() + " " + back.getChatSurvey());
        // A youtu.be link in the text marks the message as video and not as image.
        assertTrue(back.hasVideo() && back.isVideo() && !back.hasImage());
        back.markSurveyShown();
        back.setChatSurvey(5);
        // After markSurveyShown and setChatSurvey(5) the stored value is 0x13, that is 16 + 3,
        // while getChatSurveyFlags reports 3.
        assertEquals(0x13, back.getChatSurvey());
        assertEquals(3, back.getChatSurveyFlags());
    }

    @Test
    public void requestHashIsTheMd5OfTheSortedFieldsAndTheKey() throws Exception {
        HashMap<String, String> params = new HashMap<>();
        params.put("sid", "7");
        params.put("deviceId", "d1");
        params.put("bundleId", "b");
        // The same three fields go in once as a string map with key "k" and once as a JSON object
        // holding sid as the long 7. Both must give the same digest, so the socket signing has to
        // use the key from setUp's init and render 7L as "7".
        assertEquals("7ae75f7a8dadd91685d8d80d1522d87f", Md5Util.signParams(params, "k"));
        JSONObject socketPayload = new JSONObject().put("bundleId", "b").put("sid", 7L).put("deviceId", "d1");
        assertEquals("7ae75f7a8dadd91685d8d80d1522d87f", Utilities2.getInstance().buildSignedUrl(socketPayload));
    }
}
