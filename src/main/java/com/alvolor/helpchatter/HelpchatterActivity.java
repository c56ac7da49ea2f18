/*
 * Runs a support chat screen. On create it loads stored messages through MessageManager and
 * repeats a metadata request every 5 seconds until it succeeds; then it connects a socket. The
 * connect listener fetches app info, downloads messages newer than the last stored one, resends
 * unsent messages, sends any pending shake screenshot and pages in held-back local history. Socket
 * listeners add incoming messages, animate a typing line and show the offline state. The adapter
 * displays MessageManager's shared message list, so every change there is followed by a
 * notifyDataSetChanged posted with runOnUiThread.
 */
package com.alvolor.helpchatter;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import callbacks.Completion;
import ui.BitmapCache;
import app.util.Utilities2;

import io.socket.emitter.Emitter;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HelpchatterActivity extends Activity {

    /**
     * Set in onCreate and cleared in onDestroy; the delayed retry in retryConnection checks it so
     * the loop stops once the screen is gone, and the pickers and toasts use it as their context.
     */
    private static Activity activeActivity;

    private ProgressBar loadingProgressBar;
    private TextView noInternetText;
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private MessageListAdapter adapter;
    private LinearLayout chatboxLayout;
    private FrameLayout photoLayout;
    private FrameLayout videoLayout;
    private EditText inputField;
    private ImageButton sendButton;
    private TextView typingText;
    /**
     * A non-null timer means the typing line is active; typingTicks counts 200 ms ticks since the
     * last typing event and typingDotPhase cycles 0, 1, 2 to pick how many dots to append.
     */
    private Timer typingTimer;
    private int typingTicks;
    private int typingDotPhase;

    /**
     * Mirrors MessageManager.isLastUnread(); while true the chat input box is hidden.
     */
    private boolean chatEnded;
    /**
     * Only ever set to true, by the connect listener; retryConnection schedules no further retry
     * once it is set.
     */
    private boolean socketConnected;
    /**
     * 1 for image, 2 for video; stored before the permission check so onRequestPermissionsResult
     * can reopen the same picker after a grant.
     */
    private int mediaPickType;
    /**
     * Stops a second chooser from being launched until onActivityResult reports back for request
     * code 1 or 2.
     */
    private boolean pickerOpen;
    /**
     * True from the moment a picked file is handed to sendMessage until the server acknowledges
     * it; while set, both pickers refuse with a toast.
     */
    private boolean sendingFile;
    /**
     * Toggled on each denial so alternate denials show different toasts.
     */
    private boolean permissionDeniedOnce;

    /**
     * Delayed handlers still waiting to run; each removes itself when it fires, and onDestroy
     * cancels whatever is left so no callback touches a destroyed activity.
     */
    private List<Handler> pendingHandlers = new ArrayList<>();

    /**
     * Marks the connection both here and on the helper, sends socket info, then starts the app
     * info request that leads to downloading new messages.
     */
    private final Emitter.Listener socketConnectListener = args -> {
        Helpchatter.getInstance().debugLog("socket connect success");
        socketConnected = true;
        SocketIoHelper.getInstance().connected = true;
        SocketIoHelper.getInstance().sendSocketInfo();
        fetchAppInfo();
    };

    /**
     * An arriving message ends any typing display, so the indicator is hidden right after the
     * message is added.
     */
    private final Emitter.Listener socketMessageListener = args -> {
        Helpchatter.getInstance().debugLog("socket onMessage: " + args[0]);
        receiveMessage((JSONObject) args[0]);
        hideTypingIndicator();
    };

    /**
     * Acts only when the payload has accountName and its bundleId and deviceId match this app and
     * device. The first matching event starts the dot animation; later events while the timer
     * exists only reset typingTicks to 0, so the line stays up about 10 seconds past the latest
     * event.
     */
    private final Emitter.Listener typingListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                JSONObject data = (JSONObject) args[0];
                boolean validPayload = data.has("accountName");
                String packageName = Helpchatter.getInstance().getBundleId();
                boolean validPackage = data.has("bundleId") && data.getString("bundleId").equals(packageName);
                String deviceId = Helpchatter.getUDID();
                boolean validDevice = data.has("deviceId") && data.getString("deviceId").equals(deviceId);
                if (validPayload && validPackage && validDevice) {
                    if (typingTimer == null) {
                        // The resource string is a format pattern; the agent name and company name
                        // are wrapped in bold tags and later rendered through Html.fromHtml.
                        String typingFormat = getResources().getString(R.string.hc_message_list_typing_text);
                        String name = data.getString("accountName") + " | " + Helpchatter.getInstance().getCompanyName();
                        final String typingMessage = String.format(typingFormat, "<b>" + name + "</b>");
                        showTypingText(typingMessage);

                        // Ticks start after 200 ms and repeat every 200 ms on the Timer's own
                        // thread; showTypingText moves the text change onto the UI thread.
                        typingTimer = new Timer();
                        typingDotPhase = 0;
                        // Animates trailing dots; stops after 50 ticks without a new typing event
                        typingTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                // Each dot count is padded with non-breaking spaces to three
                                // characters so the line keeps its width. With phase 0, 1, 2 the
                                // text ends in ".", "..", "..." and then wraps back to ".", as the
                                // modulo 3 step below sets the next phase.
                                String message = typingMessage;
                                if (typingDotPhase == 0) {
                                    message += ".&nbsp;&nbsp;";
                                } else if (typingDotPhase == 1) {
                                    message += "..&nbsp;";
                                }
                                if (typingDotPhase == 2) {
                                    message += "...";
                                }
                                showTypingText(message);
                                typingTicks++;
                                typingDotPhase = (typingDotPhase + 1) % 3;
                                // At 200 ms per tick, 50 ticks with no reset is about 10 seconds
                                // of silence.
                                if (typingTicks >= 50) {
                                    hideTypingIndicator();
                                }
                            }
                        }, 200, 200);
                    } else {
                        typingTicks = 0;
                    }
                }
            } catch (JSONException e) {
                Helpchatter.getInstance().logError("HelpchatterActivity.onTyping error=" + e);
            }
        }
    };

    /**
     * Shows the spinner again, then showOffline replaces it with the no-internet text only if the
     * metadata check also fails.
     */
    private final Emitter.Listener socketDisconnectListener = args -> {
        Helpchatter.getInstance().debugLog("socket onDisconnect: " + args[0]);
        SocketIoHelper.getInstance().connected = false;
        runOnUiThread(() -> {
            if (loadingProgressBar != null) {
                loadingProgressBar.setVisibility(View.VISIBLE);
            }
        });
        showOffline();
    };

    /**
     * Only restores the helper's flag; it neither refetches app info nor downloads messages.
     */
    private final Emitter.Listener socketReconnectListener = args -> {
        Helpchatter.getInstance().debugLog("socket onReconnect: " + args[0]);
        SocketIoHelper.getInstance().connected = true;
    };

    /**
     * On success with non-empty data it stores the app info and then downloads new messages; on
     * failure nothing happens and the spinner stays visible.
     */
    private void fetchAppInfo() {
        ServerApiHelper.getInstance().getAppInfo((isSuccess, data) -> {
            Helpchatter.getInstance().debugLog("getAppInfo: isSuccess=" + isSuccess + ",data=" + data);
            if (isSuccess && data != null && !data.isEmpty()) {
                Helpchatter.getInstance().setAppInfo(data);
                downloadNewMessages();
            }
        });
    }

    /**
     * Connects with the connect listener first, then registers the message, typing, disconnect and
     * reconnect listeners on the helper.
     */
    protected void connectSocket() {
        SocketIoHelper.getInstance().connect(socketConnectListener);
        SocketIoHelper.getInstance().setListeners(
                socketMessageListener,
                typingListener,
                socketDisconnectListener,
                socketReconnectListener);
    }

    /**
     * A successful metadata request connects the socket. On failure, and while no socket
     * connection has been made, it waits 5000 ms and, if the activity is still active and the
     * helper is not connected, shows the no-internet text and calls itself again, giving a retry
     * every 5 seconds.
     */
    private void retryConnection() {
        ServerApiHelper.getInstance().logMetaData(true, (isSuccess, data) -> {
            if (isSuccess) {
                connectSocket();
            } else if (!socketConnected) {
                Handler handler = new Handler();
                handler.postDelayed(() ->
                        runOnUiThread(() -> {
                            // Dropped from the list before running so pendingHandlers only holds
                            // callbacks that are still waiting.
                            pendingHandlers.remove(handler);
                            if (activeActivity != null && !ServerApiHelper.getInstance().isConnected()) {
                                if (loadingProgressBar != null) {
                                    loadingProgressBar.setVisibility(View.GONE);
                                    noInternetText.setVisibility(View.VISIBLE);
                                    retryConnection();
                                }
                            }
                        }), 5000);
                pendingHandlers.add(handler);
            }
        });
    }

    /**
     * Asks for messages strictly after the newest stored one: with a last timestamp of 1000 the
     * request starts at 1001, so that message is not fetched twice. The reply is processed one
     * message at a time; afterwards an empty chat is set up if there are neither messages nor
     * history, the list is redrawn, the loading views are hidden and unsent messages are resent.
     */
    private void downloadNewMessages() {
        MessageManager manager = MessageManager.getInstance();
        long fromTimestamp = manager.getLastTimestamp() + 1;
        ServerApiHelper.getInstance().getNewMessages(fromTimestamp, (isSuccess, data) -> {
            try {
                Helpchatter.getInstance().debugLog("downloadNewMessages: isSuccess=" + isSuccess + ",data=" + data);
                if (!isSuccess || data == null) {
                    return;
                }
                // A JSON parse failure skips everything below, so the spinner stays up and no
                // resend takes place.
                downloadMessagesFrom(new JSONArray(data), 0, () -> {
                    if (manager.getMessageCount() == 0 && manager.getHistoryCount() == 0) {
                        manager.initEmptyChat(this);
                    }
                    runOnUiThread(() -> {
                        adapter.notifyDataSetChanged();
                        scrollToBottom();
                        if (loadingProgressBar != null) {
                            loadingProgressBar.setVisibility(View.GONE);
                            noInternetText.setVisibility(View.GONE);
                        }
                        resendFailedMessages();
                    });
                });
            } catch (JSONException e) {
                Helpchatter.getInstance().logError("HelpchatterActivity.downloadNewMessages: error=" + e);
            }
        });
    }

    /**
     * Processes the array in order, starting the next element only when MessageManager calls back
     * for the current one. For three elements it handles indices 0, 1 and 2, then calls the
     * completion at index 3. A JSON error calls the completion early, and the remaining elements
     * are skipped.
     */
    private void downloadMessagesFrom(JSONArray array, int index, Completion completion) {
        try {
            if (index < array.length()) {
                JSONObject json = array.getJSONObject(index);
                MessageManager.getInstance().onDownloadMessage(json, () -> downloadMessagesFrom(array, index + 1, completion));
            } else {
                completion.complete();
            }
        } catch (JSONException e) {
            Helpchatter.getInstance().logError("HelpchatterActivity.onDownloadMessage: error=" + e);
            completion.complete();
        }
    }

    /**
     * Server paging runs only when messages exist and no local history is held back; otherwise the
     * spinner is stopped at once. The timestamp of the first message in the list is the anchor for
     * the request.
     */
    private void downloadOldMessages() {
        MessageManager manager = MessageManager.getInstance();
        if (manager.getMessageCount() == 0 || manager.getHistoryCount() > 0) {
            swipeRefresh.setRefreshing(false);
            return;
        }
        Message2 message = manager.messages.get(0);
        long fromTimestamp = message.getTimestamp();
        ServerApiHelper.getInstance().getOldMessages(fromTimestamp, (isSuccess, data) -> {
            try {
                Helpchatter.getInstance().debugLog("downloadOldMessages: isSuccess=" + isSuccess + ",data=" + data);
                if (!isSuccess || data == null || data.isEmpty()) {
                    runOnUiThread(() ->
                            swipeRefresh.setRefreshing(false));
                    return;
                }
                JSONArray dataArray = new JSONArray(data);
                // The array is walked from its last element down to index 0, so with three
                // elements index 2 is inserted first and index 0 last.
                insertMessages(dataArray, dataArray.length() - 1, () ->
                        runOnUiThread(() -> {
                            adapter.notifyDataSetChanged();
                            scrollToTop();
                            swipeRefresh.setRefreshing(false);
                        }));
            } catch (JSONException e) {
                Helpchatter.getInstance().logError("HelpchatterActivity.downloadOldMessages: error=" + e);
                runOnUiThread(() ->
                        swipeRefresh.setRefreshing(false));
            }
        });
    }

    /**
     * Counts down from index to 0, chaining each insert on MessageManager's callback; a negative
     * index or a JSON error calls the completion.
     */
    private void insertMessages(JSONArray array, int index, Completion completion) {
        try {
            if (index >= 0) {
                JSONObject json = array.getJSONObject(index);
                MessageManager.getInstance().insertMessage(json, () -> insertMessages(array, index - 1, completion));
            } else {
                completion.complete();
            }
        } catch (JSONException e) {
            Helpchatter.getInstance().logError("HelpchatterActivity.onInsertMessage: error=" + e);
            completion.complete();
        }
    }

    /**
     * The chat state is updated before the redraw so the input box hides or shows along with the
     * new message.
     */
    private void receiveMessage(JSONObject json) {
        MessageManager manager = MessageManager.getInstance();
        manager.addMessage(json, () ->
                runOnUiThread(() -> {
                    updateChatState();
                    adapter.notifyDataSetChanged();
                    scrollToBottom();
                }));
    }

    /**
     * Sends the first unsent message and, once the server's acknowledgement confirms it, calls
     * itself for the next one, so unsent messages go out strictly one at a time. When none are
     * left it redraws, scrolls and moves on to the shake screenshot. An acknowledgement without a
     * timestamp ends the chain, and the screenshot is not sent on that pass.
     */
    private void resendFailedMessages() {
        MessageManager manager = MessageManager.getInstance();
        Message2 message = manager.getFirstUnsent();
        if (message != null) {
            Helpchatter.getInstance().debugLog("resendFailedMessage");
            SocketIoHelper.getInstance().sendChatMessage(message,
                    (label, isSuccess) -> {
                        message.setProgressLabel(label);
                        adapter.refreshItem(message, isSuccess);
                    },
                    args -> {
                        if (handleResendResult(message, (JSONObject) args[0])) {
                            resendFailedMessages();
                        }
                    });
        } else {
            runOnUiThread(() -> {
                adapter.notifyDataSetChanged();
                scrollToBottom();
            });
            sendShakeMessage();
        }
    }

    /**
     * Returns true only when the acknowledgement carries a long timestamp, which is recorded as
     * the message's server time.
     */
    private boolean handleResendResult(Message2 message, JSONObject json) {
        MessageManager manager = MessageManager.getInstance();
        try {
            long timestamp = json.getLong("timestamp");
            manager.confirmSentMessage(message, timestamp);
            return true;
        } catch (JSONException e) {
            Helpchatter.getInstance().logError("HelpchatterActivity.onResendMessage: error=" + e);
        }
        return false;
    }

    /**
     * Scrolls only when the refreshed message is the last one, and then after a 100 ms delay so
     * the redraw can lay out first.
     */
    public void refreshMessage(Message2 message) {
        runOnUiThread(() -> {
            updateChatState();
            adapter.notifyDataSetChanged();
            if (MessageManager.getInstance().isLastMessage(message)) {
                scrollAfterDelay();
            }
        });
    }

    /**
     * Compares the new isLastUnread value with the old one. Entering the ended state hides the
     * typing line; leaving it redraws and scrolls to the bottom, since the input box comes back.
     */
    private void updateChatState() {
        boolean previousState = chatEnded;
        chatEnded = MessageManager.getInstance().isLastUnread();
        chatboxLayout.setVisibility(chatEnded ? View.GONE : View.VISIBLE);
        if (!previousState && chatEnded && typingTimer != null) {
            hideTypingIndicator();
        }
        if (previousState && !chatEnded) {
            runOnUiThread(() -> {
                adapter.notifyDataSetChanged();
                scrollToBottom();
            });
        }
    }

    /**
     * Targets the last index, count minus one.
     */
    private void scrollToBottom() {
        recyclerView.scrollToPosition(MessageManager.getInstance().getMessageCount() - 1);
    }

    /**
     * The handler is tracked so onDestroy can cancel the scroll if the screen closes within the
     * 100 ms.
     */
    private void scrollAfterDelay() {
        Handler handler = new Handler();
        handler.postDelayed(() -> {
            pendingHandlers.remove(handler);
            scrollToBottom();
        }, 100);
        pendingHandlers.add(handler);
    }

    private void scrollToTop() {
        recyclerView.scrollToPosition(0);
    }

    public static Activity getActivity() {
        return activeActivity;
    }

    /**
     * The timer is checked both before posting and again on the UI thread, so a tick that fires
     * while a hide is queued does not show the line again after the hide runs.
     */
    private void showTypingText(String text) {
        if (typingTimer == null) {
            return;
        }
        runOnUiThread(() -> {
            if (typingTimer != null) {
                typingText.setVisibility(View.VISIBLE);
                typingText.setText(Html.fromHtml(text));
            }
        });
    }

    /**
     * Reset and cancel run on the UI thread, which is also where the tick checks of showTypingText
     * run. A hide queued before an earlier one ran finds the timer already gone and does nothing.
     */
    private void hideTypingIndicator() {
        if (typingTimer == null) {
            return;
        }
        runOnUiThread(() -> {
            if (typingTimer == null) {
                return;
            }
            typingText.setVisibility(View.GONE);
            typingTicks = 0;
            typingDotPhase = 0;
            // Cancelling stops further ticks, and clearing the field lets the next typing event
            // start a fresh animation.
            typingTimer.cancel();
            typingTimer = null;
        });
    }

    /**
     * The no-internet text is shown only when the metadata request fails and the helper also
     * reports no connection.
     */
    private void showOffline() {
        ServerApiHelper.getInstance().logMetaData(false, (isSuccess, data) -> {
            if (!isSuccess && !ServerApiHelper.getInstance().isConnected()) {
                runOnUiThread(() -> {
                    loadingProgressBar.setVisibility(View.GONE);
                    noInternetText.setVisibility(View.VISIBLE);
                });
            }
        });
    }

    /**
     * Pages in up to 10 held-back history messages; with 23 held back it loads 10 and leaves 13.
     * When the held-back count reaches 0, swipe refresh is enabled so later paging comes from the
     * server. To keep the reader's place it scrolls to position loadCount + 1, which is 11 for a
     * page of 10, provided an item was visible and that position exists.
     */
    private void showPendingMessages() {
        MessageManager manager = MessageManager.getInstance();
        int historyCount = manager.getHistoryCount();
        if (historyCount == 0) {
            return;
        }
        int oldFirst = layoutManager.findFirstVisibleItemPosition();
        int pageSize = 10;
        int loadCount = Math.min(historyCount, pageSize);
        manager.loadOlderMessages(loadCount, () ->
                runOnUiThread(() -> {
                    adapter.notifyDataSetChanged();
                    if (manager.getHistoryCount() == 0) {
                        swipeRefresh.setEnabled(true);
                    }
                    if (oldFirst != -1 && loadCount + 1 < layoutManager.getItemCount()) {
                        layoutManager.scrollToPositionWithOffset(loadCount + 1, 0);
                    }
                }));
    }

    /**
     * The scroll listener never reports reaching the top when the content fits without scrolling,
     * so this pages in history directly in that case.
     */
    private void showPendingWhenIdle() {
        if (!recyclerView.canScrollVertically(-1) && !recyclerView.canScrollVertically(1)) {
            showPendingMessages();
        }
    }

    /**
     * The stored screenshot is turned into an attachment and recycled before sending, so it is
     * sent only once; held-back history is shown after the send is acknowledged, or at once when
     * there is no screenshot.
     */
    private void sendShakeMessage() {
        if (ShakePopupFragment.screenshot != null) {
            Helpchatter.getInstance().debugLog("sendShakePopupMessage");
            ChatAttachment attachment = ChatAttachment.fromBitmap(ShakePopupFragment.screenshot);
            ShakePopupFragment.recycleScreenshot();
            sendMessage("(photo)", attachment, this::showPendingWhenIdle);
        } else {
            showPendingWhenIdle();
        }
    }

    /**
     * The message is created with the current time and drawn at once, before any acknowledgement.
     * The progress callback updates its label and row; the acknowledgement records the server
     * result, runs the completion and then releases the attachment.
     */
    private void sendMessage(String text, ChatAttachment attachment, Completion completion) {
        Message2 message = MessageManager.getInstance().createClientMessage(System.currentTimeMillis(), text, attachment);
        SocketIoHelper.getInstance().sendChatMessage(message,
                (label, isSuccess) -> {
                    message.setProgressLabel(label);
                    adapter.refreshItem(message, isSuccess);
                },
                args -> {
                    handleSendResult(message, (JSONObject) args[0]);
                    if (completion != null) {
                        completion.complete();
                    }
                    if (attachment != null) {
                        attachment.release();
                    }
                });
        runOnUiThread(() -> {
            adapter.notifyDataSetChanged();
            scrollToBottom();
        });
    }

    /**
     * The video field is optional and defaults to an empty string; the list is redrawn even when
     * the acknowledgement cannot be parsed.
     */
    private void handleSendResult(Message2 message, JSONObject json) {
        MessageManager manager = MessageManager.getInstance();
        try {
            long timestamp = json.getLong("timestamp");
            String video = "";
            if (json.has("video")) {
                video = json.getString("video");
            }
            manager.updateSentMessage(message, timestamp, video);
        } catch (JSONException e) {
            Helpchatter.getInstance().logError("HelpchatterActivity.onEndSendMessage: error=" + e);
        }
        runOnUiThread(() -> {
            adapter.notifyDataSetChanged();
            scrollToBottom();
        });
    }

    /**
     * A tap on the list hides the keyboard and drops focus from the input; when scrolling settles
     * at the very top, the next page of held-back history is loaded.
     */
    private void setupRecyclerView() {
        Utilities2.getInstance().bindClickListener(recyclerView, () -> {
            Utilities2.getInstance().hideKeyboard(HelpchatterActivity.this);
            inputField.clearFocus();
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView v, int state) {
                if (state == RecyclerView.SCROLL_STATE_IDLE && !v.canScrollVertically(-1)) {
                    showPendingMessages();
                }
            }
        });
    }

    /**
     * Every text change sends a throttled typing event, and after each change the text is cut to
     * length and the send button is tinted to show whether there is anything to send.
     */
    private void setupInputField() {
        inputField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                SocketIoHelper.getInstance().sendTypingThrottled();
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // Trim the input until its SQL-escaped form fits in 365 characters
                    Editable trimmed = Editable.Factory.getInstance().newEditable(s);
                    // sqlEscapeString wraps the text in single quotes and doubles each inner
                    // single quote, so 363 plain characters escape to 365 and fit, while a 364th
                    // character is removed. Each apostrophe counts as two.
                    int length = DatabaseUtils.sqlEscapeString(trimmed.toString()).length();
                    int limit = trimmed.length();
                    while (length > 365) {
                        trimmed = trimmed.delete(limit - 1, limit);
                        limit = trimmed.length();
                        length = DatabaseUtils.sqlEscapeString(trimmed.toString()).length();
                    }
                    // Trimming happens on a copy so the loop does not trigger this watcher on
                    // every step; the single delete here triggers it once more, and that pass
                    // finds the text already fits and deletes an empty range.
                    s.delete(limit, s.length());
                    // Whitespace-only text counts as empty and leaves the button in its normal
                    // tint.
                    if (s.length() > 0 && s.toString().trim().length() > 0) {
                        Utilities2.getInstance().tint(sendButton, R.color.colorSendButtonHighlight);
                    } else {
                        Utilities2.getInstance().tint(sendButton, R.color.colorSendButton);
                    }
                } catch (Exception e) {
                    Helpchatter.getInstance().logError("HelpchatterActivity.afterTextChanged: error=" + e);
                }
            }
        });

        inputField.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                scrollToBottom();
            }
        });
    }

    /**
     * A click always clears the field but sends only text that is not blank. The touch listener
     * returns false so the click still fires; it only changes the button colour while pressed, and
     * only when there is text.
     */
    private void setupSendButton() {
        FrameLayout sendLayout = findViewById(R.id.layout_chatbox_send);
        sendLayout.setOnClickListener(v -> {
            String text = inputField.getText().toString();
            inputField.getText().clear();
            if (!text.isEmpty() && text.trim().length() > 0) {
                sendMessage(text, null, null);
            }
        });
        sendLayout.setOnTouchListener((v, event) -> {
            String text = inputField.getText().toString();
            if (text.isEmpty() || text.trim().length() == 0) {
                return false;
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    sendButton.setColorFilter(getResources().getColor(R.color.colorSendButtonHighlight));
                }
            } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    sendButton.setColorFilter(getResources().getColor(R.color.colorOfflineStar));
                }
            }
            return false;
        });
    }

    /**
     * Swipe refresh starts enabled only when no local history is held back; until then, scrolling
     * to the top pages in local history instead.
     */
    private void setupRefresh() {
        swipeRefresh.setOnRefreshListener(this::downloadOldMessages);
        swipeRefresh.setEnabled(MessageManager.getInstance().getHistoryCount() == 0);
    }

    /**
     * The photo button is shown only if image sending is allowed; a click without read permission
     * asks for it, and the grant handler reopens the image picker.
     */
    private void setupPhotoButton() {
        boolean canSendImage = Helpchatter.getInstance().canSendingImage();
        photoLayout.setVisibility(canSendImage ? View.VISIBLE : View.GONE);
        if (canSendImage) {
            ImageButton photoButton = findViewById(R.id.button_chatbox_photo);
            photoButton.setOnClickListener(v -> {
                Context context = Helpchatter.getContext();
                StoragePermissions.PermissionType permissionType = StoragePermissions.PermissionType.READ;
                mediaPickType = 1;
                if (StoragePermissions.hasPermission(context, permissionType)) {
                    String storageState = Environment.getExternalStorageState();
                    if (Environment.MEDIA_MOUNTED.equals(storageState)) {
                        pickImage();
                    } else {
                        StoragePermissions.showStorageUnavailableDialog();
                    }
                } else {
                    StoragePermissions.requestPermission(HelpchatterActivity.this, permissionType);
                }
            });
            Utilities2.getInstance().bindPressColors(
                    photoButton, R.color.colorCameraIcon, R.color.colorSendButtonHighlight);
        }
    }

    /**
     * Refuses while a file is sending and does nothing while a chooser is open. The chooser is
     * launched only if some activity handles ACTION_GET_CONTENT for images; otherwise nothing
     * happens and pickerOpen stays false. Request code 1 routes the result to the image branch of
     * onActivityResult.
     */
    private void pickImage() {
        if (sendingFile) {
            Toast.makeText(activeActivity, R.string.hc_message_list_only_can_send_one_file, Toast.LENGTH_SHORT).show();
            return;
        }
        if (pickerOpen) {
            return;
        }
        PackageManager packageManager = activeActivity.getPackageManager();
        Intent checkIntent = new Intent(Intent.ACTION_GET_CONTENT);
        checkIntent.setType("image/*");
        List<ResolveInfo> result = packageManager.queryIntentActivities(checkIntent, PackageManager.MATCH_DEFAULT_ONLY);
        if (result.size() > 0) {
            String text = getResources().getString(R.string.hc_photo_size_alert_title);
            Intent chooser = Intent.createChooser(checkIntent, text);
            pickerOpen = true;
            startActivityForResult(chooser, 1);
        }
    }

    /**
     * Same flow as the photo button but with mediaPickType 2, and the button swaps its drawable
     * while pressed.
     */
    private void setupVideoButton() {
        boolean canSendVideo = Helpchatter.getInstance().canSendingVideo();
        videoLayout.setVisibility(canSendVideo ? View.VISIBLE : View.GONE);
        if (canSendVideo) {
            ImageButton videoButton = findViewById(R.id.button_chatbox_video);
            videoButton.setOnClickListener(v -> {
                Context context = Helpchatter.getContext();
                StoragePermissions.PermissionType permissionType = StoragePermissions.PermissionType.READ;
                mediaPickType = 2;
                if (StoragePermissions.hasPermission(context, permissionType)) {
                    String storageState = Environment.getExternalStorageState();
                    if (Environment.MEDIA_MOUNTED.equals(storageState)) {
                        pickVideo();
                    } else {
                        StoragePermissions.showStorageUnavailableDialog();
                    }
                } else {
                    StoragePermissions.requestPermission(HelpchatterActivity.this, permissionType);
                }
            });
            videoButton.setOnTouchListener((v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        videoButton.setImageResource(R.drawable.btn_video);
                    }
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        videoButton.setImageResource(R.drawable.btn_video_press);
                    }
                }
                return false;
            });
        }
    }

    /**
     * Same guards as pickImage, for videos, with request code 2.
     */
    private void pickVideo() {
        if (sendingFile) {
            Toast.makeText(activeActivity, R.string.hc_message_list_only_can_send_one_file, Toast.LENGTH_SHORT).show();
            return;
        }
        if (pickerOpen) {
            return;
        }
        PackageManager packageManager = activeActivity.getPackageManager();
        Intent checkIntent = new Intent(Intent.ACTION_GET_CONTENT);
        checkIntent.setType("video/*");
        List<ResolveInfo> result = packageManager.queryIntentActivities(checkIntent, PackageManager.MATCH_DEFAULT_ONLY);
        if (result.size() > 0) {
            String text = getResources().getString(R.string.hc_video_size_alert_title);
            Intent chooser = Intent.createChooser(checkIntent, text);
            pickerOpen = true;
            startActivityForResult(chooser, 2);
        }
    }

    /**
     * For codes 1 and 2 the chooser flag is cleared. An OK result with a URI is checked for
     * metadata and size, the memory check confirms with the encoded size, and then the image
     * source or video stream is opened and sent, with sendingFile held until the acknowledgement.
     * Other request codes return without touching any flags.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ContentResolver contentResolver = getContentResolver();
        if (requestCode == 1) {
            pickerOpen = false;
            if (resultCode == RESULT_OK) {
                Uri uri = data.getData();
                if (uri == null) {
                    return;
                }
                ChatAttachment attachment = ChatAttachment.forImage();
                if (!attachment.readMetadata(uri, contentResolver)) {
                    return;
                }
                if (!attachment.validateSize(this)) {
                    return;
                }
                Utilities2.getInstance().checkMemoryAndConfirm(this, attachment.encodedSize,
                        () -> {
                            if (attachment.openSource(uri, contentResolver)) {
                                sendingFile = true;
                                sendMessage("(photo)", attachment, () -> sendingFile = false);
                            }
                        },
                        null);
                // Returning here leaves sendingFile as set by the confirm step, so a send in
                // progress keeps blocking the pickers.
                return;
            }
        } else if (requestCode == 2) {
            pickerOpen = false;
            if (resultCode == RESULT_OK) {
                Uri uri = data.getData();
                if (uri == null) {
                    return;
                }
                ChatAttachment attachment = ChatAttachment.forVideo();
                if (!attachment.readMetadata(uri, contentResolver)) {
                    return;
                }
                if (!attachment.validateSize(this)) {
                    return;
                }
                Utilities2.getInstance().checkMemoryAndConfirm(this, attachment.encodedSize,
                        () -> {
                            if (attachment.openStream(uri, contentResolver)) {
                                sendingFile = true;
                                sendMessage("(video)", attachment, () -> sendingFile = false);
                            }
                        },
                        null);
                return;
            }
        } else {
            return;
        }
        // Reached only for a cancelled or failed pick.
        sendingFile = false;
    }

    /**
     * A grant for request code 111 reopens the picker chosen by mediaPickType. Denials alternate
     * between two toasts: the first shows the notification message, the second the settings hint,
     * the third the notification message again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 111) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (mediaPickType == 1) {
                    pickImage();
                } else if (mediaPickType == 2) {
                    pickVideo();
                }
            } else {
                int messageId;
                if (!permissionDeniedOnce) {
                    messageId = R.string.hc_permission_notification_message;
                } else {
                    messageId = R.string.hc_permission_hint_permission_setting;
                }
                Toast.makeText(activeActivity, messageId, Toast.LENGTH_SHORT).show();
                permissionDeniedOnce = !permissionDeniedOnce;
            }
        }
    }

    /**
     * Messages are saved before leaving so the stored timestamp is current for the next download.
     */
    private void setupBackButton() {
        FrameLayout layout = findViewById(R.id.layout_chat_back);
        layout.setOnClickListener(v -> {
            MessageManager.getInstance().saveMessages();
            onBackPressed();
        });
        ImageButton backButton = findViewById(R.id.button_chat_back);
        Utilities2.getInstance().bindViewPressColors(
                layout, backButton, R.color.colorWhiteBodyText, R.color.colorYellow);
    }

    /**
     * Disconnects the socket, clears the bitmap cache, stops the typing timer and cancels every
     * pending delayed callback. Clearing activeActivity also stops any retry that is already
     * running. The picker and sending flags are reset.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        SocketIoHelper.getInstance().disconnect();
        BitmapCache.getInstance().clear();
        if (typingTimer != null) {
            typingTimer.cancel();
            typingTimer = null;
        }
        if (loadingProgressBar != null) {
            loadingProgressBar.setVisibility(View.GONE);
            noInternetText.setVisibility(View.GONE);
        }
        for (Handler handler : pendingHandlers) {
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
        }
        pendingHandlers.clear();
        activeActivity = null;
        pickerOpen = false;
        sendingFile = false;
    }

    /**
     * Saves messages and tells the server the app has gone to the background.
     */
    @Override
    public void onPause() {
        super.onPause();
        MessageManager.getInstance().saveMessages();
        SocketIoHelper.getInstance().sendBackgroundState(true);
    }

    /**
     * Rechecks the chat state, since it may have changed while paused, and reports the foreground
     * state.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateChatState();
        SocketIoHelper.getInstance().sendBackgroundState(false);
    }

    /**
     * Opening from a notification extra initializes the library from that bundle; without it the
     * screen closes unless the library is already initialized. The views are bound before
     * setupRecyclerView and the other setup calls that use them. Messages are loaded before
     * setupRefresh because the swipe enablement depends on the history count, and retryConnection
     * then starts the connect chain.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activeActivity = this;
        if (getIntent().hasExtra("hcClick")) {
            Bundle bundle = getIntent().getBundleExtra("hcClick");
            Helpchatter.getInstance().initFromBundle(this, bundle);
            ServerApiHelper.getInstance().openPush();
        } else if (!Helpchatter.getInstance().isInit()) {
            finish();
            return;
        }

        setContentView(R.layout.activity_message_list);

        if (getActionBar() != null) {
            getActionBar().hide();
        }

        loadingProgressBar = findViewById(R.id.progressBar_loading);
        loadingProgressBar.setVisibility(View.VISIBLE);

        noInternetText = findViewById(R.id.textView_no_internet);

        BitmapCache.getInstance().init();

        swipeRefresh = findViewById(R.id.swipe_container);
        recyclerView = findViewById(R.id.recycler_view_message_list);
        List<Message2> messages = MessageManager.getInstance().messages;
        adapter = new MessageListAdapter(this, this, messages);
        recyclerView.setAdapter(adapter);
        layoutManager = new LinearLayoutManager(this);
        // Stacking from the end anchors a short list to the bottom, next to the input box.
        layoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(layoutManager);

        chatboxLayout = findViewById(R.id.layout_chatbox);
        photoLayout = findViewById(R.id.layout_chatbox_photo);
        videoLayout = findViewById(R.id.layout_chatbox_video);
        inputField = findViewById(R.id.edittext_chatbox);
        sendButton = findViewById(R.id.button_chatbox_send);
        typingText = findViewById(R.id.textView_typing);

        setupRecyclerView();
        setupInputField();
        setupSendButton();
        setupPhotoButton();
        setupVideoButton();
        setupBackButton();

        MessageManager.getInstance().loadMessages();
        setupRefresh();
        retryConnection();
    }

}
