package com.alvolor.helpchatter;

import android.content.Context;

import com.alvolor.helpchatter.Message2.MessageSource;
import callbacks.Completion;
import com.alvolor.helpchatter.prefs.FaqPreferences;
import ui.TextHolder;
import app.util.Utilities2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton holding the chat rows. messages is what the list shows, mixed with date header
 * placeholders; historyMessages, sentMessages and unsentMessages only ever hold real messages.
 */
public class MessageManager
{
    /**
     * Lazily created in getInstance without locking, so first access is expected from one thread.
     */
    private static MessageManager instance;

    public List<Message2> messages = new ArrayList<>(); // visible message rows

    // the other lists keep data that is not shown directly
    public List<Message2> historyMessages = new ArrayList<>(); // older messages, used when loading more data
    private List<Message2> sentMessages = new ArrayList<>(); // all confirmed sent messages
    private List<Message2> unsentMessages = new ArrayList<>(); // any non-confirmed messages (send retry)

    private long lastTimestamp;
    private String supportMessage = "";
    private String supportName = ""; // "Customer Support" from bundle strings

    public static MessageManager getInstance()
    {
        if(instance == null)
        {
            instance = new MessageManager();
        }

        return instance;
    }

    /**
     * Removes only the first unsent entry with this session id; any later duplicates stay queued.
     */
    private void removeUnsent(long sessionId)
    {
        // remove from unsent list (if it's there)
        for(int i=0; i < unsentMessages.size(); i++)
        {
            if(sessionId == unsentMessages.get(i).getSessionId())
            {
                unsentMessages.remove(i);
                break;
            }
        }
    }

    public int getHistoryCount()
    {
        return historyMessages.size();
    }

    /**
     * getStoredSlot is the stored slot number ("hcMsg" + slot), set in loadMessages; -1
     * means no slot. The message is written back into that slot with -1, so it is not rewritten a
     * second time.
     */
    public void removeSavedMessage(Message2 msg)
    {
        // clear the stored slot index and re-save the message in its old slot
        int slot = msg.getStoredSlot();
        if(slot != -1)
        {
            msg.setStoredSlot(-1);
            String json = msg.toJsonString();
            FaqPreferences.setString("hcMsg" + slot, json);
            FaqPreferences.save(); // save!
        }
    }

    public long getLastTimestamp()
    {
        return lastTimestamp;
    }

    /**
     * Call right after appending or updating msg. The header goes in just before msg, and only
     * when the list was empty or msg falls on a different day than lastTimestamp. Callers update
     * lastTimestamp afterwards, so the comparison is always against the previous message.
     */
    private void insertDateHeader(Message2 msg)
    {
        int count = messages.size();
        int index = messages.indexOf(msg);

        long timestamp = msg.getTimestamp();
        long curTimeMs = System.currentTimeMillis();
        // A pending message's own timestamp is not final yet, so its header date follows the
        // clock.
        if(msg.isPending())
            timestamp = curTimeMs; // just sent/unsent, use current time

        // count is taken before any change here, but msg is already in the list, so count == 0
        // cannot happen when callers follow the append-first rule.
        if(index != -1 && (count == 0 || !Utilities2.getInstance().isSameDay(timestamp, lastTimestamp)))
        {
            messages.add(index, Message2.placeholder(timestamp));
        }
    }

    // ------ local data save/load ------

    public Message2 createClientMessage(long sessionId, String text, ChatAttachment attachmentData)
    {
        // A new client message starts at timestamp 0 and is queued in both messages and
        // unsentMessages until confirmSentMessage or updateSentMessage removes it from the unsent
        // list.
        Message2 msg = new Message2(sessionId, text, new TextHolder(Helpchatter.getInstance().getUsername()),
                                    0, MessageSource.Client, attachmentData, 0, 0);
        // Runs before the append so the read receipt is checked against the previous last row, not
        // the new one.
        sendReadReceipt();
        messages.add(msg);
        unsentMessages.add(msg);
        return msg;
    }

    /**
     * Sends the survey rating only once per message: markSurveyShown makes isLastUnread false for
     * the next call.
     */
    public void sendReadReceipt()
    {
        // does the last message have a survey that was not shown yet?
        if(isLastUnread())
        {
            Message2 last = messages.get(messages.size() - 1);
            last.markSurveyShown();

            // send data to server that we opened/received a message
            ServerApiHelper.getInstance().ratingConversation(last.getChatSurvey(), last.getTimestamp(), null);
        }
    }

    /**
     * Moves up to howMany messages from the end of historyMessages (the newest of the older ones)
     * to the top of the visible list, one per step. The next step starts only after the image of
     * the current one resolves, so rows are prepended in newest-to-oldest order. completion runs
     * once, also when history runs out early.
     */
    public void loadOlderMessages(int howMany, Completion completion)
    {
        int count = historyMessages.size();
        if(count == 0)
        {
            completion.onComplete();
            return;
        }

        // take the last message of the history list
        Message2 msg = historyMessages.get(count - 1);
        historyMessages.remove(msg);

        prependMessage(msg);

        final int remaining = howMany - 1;
        msg.resolveImage(() ->
        {
            if(remaining > 0)
            {
                loadOlderMessages(remaining, completion);
            }
            else
            {
                completion.onComplete();
            }
        });
    }

    /**
     * Does nothing until a support message is set; the name falls back to the bundled string
     * resource when empty.
     */
    public void initEmptyChat(final Context context)
    {
        if(supportMessage.isEmpty())
            return;

        if(supportName.isEmpty())
        {
            supportName = context.getResources().getString(
                    R.string.hc_message_list_customer_support_name);
        }

        Message2 supportMsg = Message2.create(supportMessage, supportName, MessageSource.Server);
        messages.add(supportMsg);
        insertDateHeader(supportMsg);
        sentMessages.add(supportMsg);
        lastTimestamp = supportMsg.getTimestamp();
    }

    /**
     * The message moves to the end of the list, because the server timestamp makes it the newest
     * row, and only then gets its date header.
     */
    public void confirmSentMessage(Message2 msg, long timestamp)
    {
        msg.setTimestamp(timestamp);

        // remove from unsent list (if it's there)
        unsentMessages.remove(msg);

        // make this message newer, remove and add it back
        messages.remove(msg);
        messages.add(msg);

        insertDateHeader(msg);

        // message which we can keep in long-term memory of all messages
        sentMessages.add(msg);
        lastTimestamp = msg.getTimestamp();
    }

    /**
     * Unlike confirmSentMessage, the message keeps its current position in messages; only its
     * timestamp, video URL and unsent state change.
     */
    public void updateSentMessage(Message2 msg, long timestamp, String videoUrl)
    {
        msg.setTimestamp(timestamp);

        // An empty videoUrl keeps the existing URL; a null one would throw here.
        if(!videoUrl.isEmpty())
            msg.setVideoUrl(videoUrl);

        // clear any local attachment data
        msg.clearAttachment();

        // remove from unsent list (if it's there)
        unsentMessages.remove(msg);

        insertDateHeader(msg);

        // message which we can keep in long-term memory of all messages
        sentMessages.add(msg);
        lastTimestamp = msg.getTimestamp();
    }

    public void setSupportMessage(String message)
    {
        supportMessage = message;
    }

    public void setSupportInfo(String message, String name)
    {
        supportMessage = message;
        supportName = name;
    }

    // ------ downloaded/inserted messages ------

    public void insertMessage(JSONObject obj, Completion completion)
    {
        try
        {
            final Message2 msg = new Message2(obj, true);
            prependMessage(msg);
            msg.resolveImage(completion);
        }
        catch(Exception ex)
        {
            Helpchatter.getInstance().logError("MessageManager.insertMessage: error=" + ex);
            completion.onComplete(); // just ignore
        }
    }

    /**
     * Always adds a header above the message, then removes the old top header if it shows the same
     * day. Example: rows [header Mon, msg Mon] plus an older Mon message give [header Mon, new,
     * header Mon, msg Mon]; the third row is removed.
     */
    public void prependMessage(Message2 msg)
    {
        long timestamp = msg.getTimestamp();

        // insert date header before this old message
        messages.add(0, Message2.placeholder(timestamp));

        // then insert message, it's under header (because of same date)
        messages.add(1, msg);

        // now check the next row, see if its header can be removed
        Message2 prev = messages.size() > 2 ? messages.get(2) : null;
        if(prev != null && prev.isPlaceholderMessage())
        {
            boolean isSameDay = Utilities2.getInstance().isSameDay(timestamp,prev.getTimestamp());

            if(isSameDay) // same day as the new header, remove the old one
            {
                messages.remove(2);
            }
        }
    }

    /**
     * A message already shown with the same sid and timestamp is not added again; only
     * lastTimestamp moves. The unsent copy is dropped in both cases, so a confirmed echo of the
     * user's own message clears its retry entry.
     */
    public void onDownloadMessage(JSONObject obj, Completion completion)
    {
        try
        {
            long sessionId = obj.getLong("sid");
            // A missing timestamp reads as 0, which is then compared and stored as is.
            long timestamp = obj.optLong("timestamp", 0);

            boolean foundMessage = containsMessage(sessionId, timestamp);
            removeUnsent(sessionId);

            // no message yet with that timestamp? add it!
            if(!foundMessage)
            {
                // add it to end of array
                Message2 msg = new Message2(obj, true);
                sendReadReceipt();
                messages.add(msg);

                insertDateHeader(msg);

                // message which we can keep in long-term memory of all messages
                sentMessages.add(msg);
                lastTimestamp = msg.getTimestamp();

                msg.resolveImage(completion);
            }
            else // we already got it, just update its timestamp
            {
                lastTimestamp = timestamp;
                completion.onComplete();
            }
        }
        catch(JSONException ex)
        {
            Helpchatter.getInstance().logError("MessageManager.onDownloadMessage: error=" + ex);
            completion.onComplete();
        }
    }

    /**
     * Walks from the end and stops early once an entry has both a greater session id and a greater
     * timestamp, relying on the list being roughly ascending in both. Placeholder rows carry no
     * session data and are skipped.
     */
    private boolean containsMessage(long sessionId, long timestamp)
    {
        // search items starting from the last one, so a newer message ends the search early
        for(int i=messages.size() - 1; i >= 0; i--)
        {
            Message2 msg2 = messages.get(i);

            // when it's date label, we don't have these data
            if(!msg2.isPlaceholderMessage())
            {
                long sessionId2 = msg2.getSessionId();
                long timestamp2 = msg2.getTimestamp();

                // both id and time are already newer, older entries won't match
                if(sessionId < sessionId2 && timestamp < timestamp2)
                {
                    return false;
                }
                else if(sessionId == sessionId2 && timestamp == timestamp2)
                {
                    return true;
                }
            }
        }

        // no matches, don't have such message
        return false;
    }

    public boolean isLastUnread()
    {
        int count = messages.size();
        if(count > 0)
        {
            Message2 msg = messages.get(messages.size() - 1);
            return msg.hasChatSurvey() && !msg.isSurveyShown();
        }

        return false;
    }

    public Message2 getFirstUnsent()
    {
        if(unsentMessages.size() > 0)
        {
            return unsentMessages.get(0);
        }

        return null;
    }

    public void addMessage(JSONObject obj, Completion completion)
    {
        // adding a message, server is sending us something and we want to show it
        try
        {
            Message2 msg = new Message2(obj, true);

            sendReadReceipt();
            messages.add(msg);

            insertDateHeader(msg);

            // message which we can keep in long-term memory of all messages
            sentMessages.add(msg);
            lastTimestamp = msg.getTimestamp();

            msg.resolveImage(completion);
        }
        catch(Exception ex)
        {
            Helpchatter.getInstance().logError("MessageManager.addMessage: error=" + ex);
            completion.onComplete(); // just ignore
        }
    }

    /**
     * Compares by reference, so only the exact object at the end counts.
     */
    public boolean isLastMessage(Message2 msg)
    {
        int count = messages.size();
        if(count > 0 && msg == messages.get(messages.size() - 1))
        {
            return true;
        }

        return false;
    }

    public int getMessageCount()
    {
        return messages.size();
    }

    /**
     * Rebuilds all four lists from preferences. Version 0 kept everything in "hcMsg" slots and
     * only its pending entries are restored. Version 1 keeps sent and unsent messages under
     * separate keys. Empty slots are logged and skipped.
     */
    public void loadMessages()
    {
        String jsonString;
        messages.clear();
        historyMessages.clear();
        sentMessages.clear();
        unsentMessages.clear();
        lastTimestamp = 0;

        // load version to see which format was saved
        int recordVer = FaqPreferences.getInt("hcMsgVer");
        if(recordVer == 0) // load old file
        {
            int msgCount = FaqPreferences.getInt("hcMsgCount");
            for(int i=0; i < msgCount; i++)
            {
                jsonString = FaqPreferences.getString("hcMsg" + i);
                if(jsonString == null || jsonString.isEmpty())
                {
                    String extraInfo = "oldMsgCount=" + msgCount + ",i=" + i + ",jsonString=" + jsonString + ",recordVer=" + recordVer;
                    Helpchatter.getInstance().logError("MessageManager.loadMessages PREFERENCES_SAVE: " + extraInfo);
                    continue;
                }

                Message2 msg = Message2.fromJsonString(jsonString);
                if(msg != null)
                {
                    // Stores the slot index so removeSavedMessage can write back to the same key.
                    msg.setStoredSlot(i); // remember which position this item is
                    if(msg.isPending())
                    {
                        messages.add(msg);
                        unsentMessages.add(msg);
                    }
                }
            }
        }
        else if(recordVer == 1)
        {
            // load sent
            int msgCount = FaqPreferences.getInt("hcMsgCount");
            for(int i=0; i < msgCount; i++)
            {
                jsonString = FaqPreferences.getString("hcMsg" + i);
                if(jsonString == null || jsonString.isEmpty())
                {
                    String extraInfo = "oldMsgCount=" + msgCount + ",jsonString=" + jsonString + ",recordVer=" + recordVer;
                    Helpchatter.getInstance().logError("MessageManager.loadMessages PREFERENCES_SAVE: " + extraInfo);
                    continue;
                }

                Message2 msg = Message2.fromJsonString(jsonString);
                if(msg != null)
                {
                    // message to be shown!
                    msg.setStoredSlot(i);
                    messages.add(msg);
                    insertDateHeader(msg);
                    sentMessages.add(msg);
                    lastTimestamp = msg.getTimestamp();
                }
            }

            // load unsent separately
            int unsentCount = FaqPreferences.getInt("hcMsgUnsentCount");
            for(int i=0; i < unsentCount; i++)
            {
                jsonString = FaqPreferences.getString("hcMsgUnsent" + i);
                if(jsonString == null || jsonString.isEmpty())
                {
                    String extraInfo = "oldMsgCount=" + unsentCount + ",jsonString=" + jsonString;
                    Helpchatter.getInstance().logError("MessageManager.loadMessages PREFERENCES_UNSENT: " + extraInfo);
                    continue;
                }

                Message2 msg = Message2.fromJsonString(jsonString);
                if(msg != null)
                {
                    messages.add(msg);
                    unsentMessages.add(msg);
                }
            }
        }

        // Trims from the top until at most 10 rows are left, counting header rows too. A pending
        // message at the top stops the trim, so more than 10 rows may stay.
        int maxItemsVisible = 10;

        // keep last 10 messages, rest of them move into history
        while(messages.size() > maxItemsVisible)
        {
            Message2 msg = messages.get(0);

            // stop at pending messages, they stay visible
            if(msg.isPending())
                break;

            // normal messages are moved to the history list
            if(!msg.isPlaceholderMessage())
            {
                historyMessages.add(msg);
            }

            // header or normal message, should be deleted from visible list
            messages.remove(0);
        }
    }

    /**
     * The read receipt goes out first so the survey-shown flag is persisted by the save that
     * follows.
     */
    public void saveMessages()
    {
        // marks the last message as read before saving
        sendReadReceipt();

        saveSentMessages();
        saveUnsentMessages();
    }

    /**
     * Writes the format version before the data. Only the newest 100 sent messages are kept: with
     * 130 the offset is 30 and slots 0..99 get messages 30..129. With none sent, the count and
     * slots are left as they were.
     */
    public void saveSentMessages()
    {
        String jsonString;
        FaqPreferences.setInt("hcMsgVer", 1);
        FaqPreferences.save();

        int msgCount = sentMessages.size();
        if(msgCount > 0)
        {
            // save 100 items to disk
            int offset = 0;
            int maxSaved = 100;

            // can save more than 100? get latest 100
            if(msgCount > maxSaved)
            {
                offset = msgCount - maxSaved;
                msgCount = maxSaved;
            }

            FaqPreferences.setInt("hcMsgCount", msgCount);

            Message2 msg;

            // save each item to its own small area
            for(int i=0; i < msgCount; i++)
            {
                msg = sentMessages.get(offset + i);
                jsonString = msg.toJsonString();
                FaqPreferences.setString("hcMsg" + i, jsonString);
            }

            FaqPreferences.save(); // save!
        }
    }

    /**
     * Video placeholders are dropped from both lists before saving, so they never survive a
     * restart. The skip in the second loop then finds none, and the index stays equal to i.
     */
    private void saveUnsentMessages()
    {
        for(int i = unsentMessages.size() - 1; i >= 0; i--)
        {
            Message2 m = unsentMessages.get(i);
            if(m.isVideoPlaceholder())
            {
                unsentMessages.remove(i);
                messages.remove(m);
            }
        }

        int index = 0;
        for(int i = 0; i < unsentMessages.size(); i++)
        {
            Message2 unsentMessage = unsentMessages.get(i);
            // don't save video placeholder messages
            if(unsentMessage.isVideoPlaceholder())
            {
                continue;
            }

            String jsonString = unsentMessage.toJsonString();
            FaqPreferences.setString("hcMsgUnsent" + index, jsonString);
            ++index;
        }

        // The count is written even when zero, which clears earlier unsent entries on the next
        // load.
        FaqPreferences.setInt("hcMsgUnsentCount", index);
        FaqPreferences.save();
    }
}
