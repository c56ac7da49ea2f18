/*
 * Keeps one Socket.IO connection for the chat and sends text, photos, videos, typing and
 * background-state events to the server. Each payload is a JSON object with bundleId, deviceId and
 * userName (plus sid for chat messages), and a "hash" field that buildSignedUrl computes over the
 * fields already put. setServerUrl and setUserInfo should run before connect. connect creates the
 * socket and registers only the connect listener, and setListeners must come after it because it
 * uses the socket directly. Most sends check the public connected flag, which disconnect clears.
 * Attachments over 4096 bytes go through sendBinaryInChunks, which emits one chunk per server
 * acknowledgement.
 */
package com.alvolor.helpchatter;

import callbacks.SelectionCallback;
import app.util.Utilities2;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One shared instance is created lazily by getInstance, so socket, user fields and listeners are
 * shared by every caller.
 */
public class SocketIoHelper
{
    private static SocketIoHelper instance;

    /**
     * Epoch milliseconds of the last typing event sent by sendTypingThrottled; 0 means none yet.
     * Being static, the throttle is shared across the whole process.
     */
    private static long lastTypingTime;
    private Socket socket;
    public boolean connected = false;
    private String bundleId;
    private String deviceId;
    private String userName;

    /**
     * Empty means connect falls back to the built-in default server URL.
     */
    private String serverUrlValue = "";

    /**
     * Listeners are kept so that disconnect can pass the same instances to socket.off.
     */
    private Emitter.Listener connectListener;
    private Emitter.Listener messageListener;
    private Emitter.Listener reconnectListener;
    private Emitter.Listener typingListener;
    private Emitter.Listener disconnectListener;

    /**
     * Emits one chunk of attachmentData per call and calls itself again from the ack while the
     * reply carries receiveNext true. When the reply lacks it, the reply args go to callback. obj
     * is reused across rounds: progressState, hash and the chunk are added each time, and the
     * chunk and hash are removed before the next round. If readNextChunk returns null, or the
     * socket is gone, the upload stops and callback is never called.
     */
    private void sendBinaryInChunks(final JSONObject obj, final String binaryKey, final ChatAttachment attachmentData, final SelectionCallback progressCallback, final Ack callback)
    {
        try
        {
            // A null socket or a false connected flag ends the upload quietly, with no log and no
            // callback.
            if(socket != null && connected)
            {
                byte[] readBytes = attachmentData.readNextChunk();

                // end reached?
                if(readBytes == null)
                {
                    // readNextChunk returns null once the data is used up; in that case nothing is
                    // emitted and callback is not invoked.
                    return;
                }

                // progressState is overwritten on each round, so the server sees the state for the
                // chunk being sent now.
                obj.put("progressState", attachmentData.uploadState);
                // The hash is taken before the binary chunk is put, so it covers the metadata and
                // progressState but not the bytes.
                obj.put("hash", Utilities2.getInstance().buildSignedUrl(obj));

                obj.put(binaryKey, readBytes);

                if(progressCallback != null)
                {
                    // For example, progress 0.375 formats as "37.5%", using the default locale's
                    // decimal separator. The flag is true only when uploadState is 3.
                    progressCallback.onSelect(String.format(Locale.getDefault(), "%.1f%%", attachmentData.progress * 100), attachmentData.uploadState == 3);
                }

                // The Ack drives the loop: the next chunk is sent only after the server replies to
                // this one.
                socket.emit("message", new Object[]{obj}, new Ack()
                {
                    @Override
                    public void call(final Object... args)
                    {
                        // wait for confirmation
                        if(socket == null || !connected)
                            return;

                        // The server reply is read as the first ack argument.
                        final JSONObject reply = (JSONObject) args[0];

                        try
                        {
                            // server said to send more? upload next chunk!
                            if(reply.has("receiveNext") && reply.getBoolean("receiveNext"))
                            {
                                // continue the upload on the UI thread
                                if(HelpchatterActivity.getActivity() != null)
                                    HelpchatterActivity.getActivity().runOnUiThread(() ->
                                    {
                                        // remove last binary chunk from JSON request
                                        obj.remove(binaryKey);
                                        // The hash has to go too, or the next buildSignedUrl call
                                        // would include the old signature in what it signs.
                                        obj.remove("hash");

                                        // The next round runs on the UI thread. If there is no
                                        // activity, this branch does nothing and the upload stalls
                                        // without calling callback.
                                        sendBinaryInChunks(obj, binaryKey, attachmentData, progressCallback, callback);
                                    });
                            }
                            else // we are done!
                            {
                                // The final server reply is passed on unchanged to the caller's
                                // Ack.
                                callback.call(args);
                            }
                        }
                        catch(JSONException ex)
                        {
                            // A malformed reply is only printed, so neither another chunk nor
                            // callback follows.
                            ex.printStackTrace();
                        }
                    }
                });
            }
        }
        catch(Exception ex)
        {
            // Any exception while reading the chunk or building the request is logged, and the
            // upload ends there.
            Helpchatter.getInstance().logError("SocketIoHelper.sendBinaryDataByProgress: emit error=" + ex);
        }
    }

    public static SocketIoHelper getInstance()
    {
        if (instance == null)
        {
            instance = new SocketIoHelper();
        }

        return instance;
    }

    public void sendTypingThrottled()
    {
        // Example: a call at t=1000 sends, a call at t=2500 is skipped (1500 ≤ 2000), and a call
        // at t=3001 sends (2001 > 2000).
        if(lastTypingTime == 0 || System.currentTimeMillis() - lastTypingTime > 2000)
        {
            lastTypingTime = System.currentTimeMillis();
            sendTyping();
        }
    }

    /**
     * A JSON failure while building obj is only logged, and sending goes on with whatever fields
     * were set. A missing socket or a false connected flag is logged, and nothing is sent.
     */
    public void sendImage(long sessionId, final ChatAttachment attachmentData, final SelectionCallback progressCallback, final Ack ackListener)
    {
        JSONObject obj = new JSONObject();
        try
        {
            obj.put("sid", sessionId);
            obj.put("bundleId", bundleId);
            obj.put("deviceId", deviceId);
            obj.put("userName", userName);
            obj.put("message", "(photo)"); // just a photo label
            obj.put("imageType", attachmentData.extension);
        }
        catch(JSONException ex)
        {
            Helpchatter.getInstance().logError("SocketIoHelper.sendImage: error=" + ex);
        }

        if(socket == null)
            Helpchatter.getInstance().logError("SocketIoHelper.sendImage: socket=null");
        else if(!connected)
            Helpchatter.getInstance().logError("SocketIoHelper.sendImage: isConnected=false");
        else
        {
            // Attachments of up to 4096 bytes, one chunk, go in one emit with a single
            // readNextChunk; larger ones go through the chunked path with the key "binaryImage".
            if(attachmentData.size <= 4_096) // small enough to send at once
            {
                // Single-shot path: one readNextChunk is expected to return the whole attachment.
                try
                {
                    // verify data by security token
                    obj.put("hash", Utilities2.getInstance().buildSignedUrl(obj));

                    // additional fields
                    obj.put("binaryImage", attachmentData.readNextChunk());

                    // On this path progressCallback is never invoked; only ackListener hears back.
                    socket.emit("message", obj, ackListener);
                }
                catch(Exception ex)
                {
                    Helpchatter.getInstance().logError("SocketIoHelper.sendImage: emit error=" + ex.getMessage());
                }
            }
            else // image is big, upload progressively
            {
                // Each upload passes its own key, so an image and a video can upload at once.
                sendBinaryInChunks(obj, "binaryImage", attachmentData, progressCallback, ackListener);
            }
        }
    }

    /**
     * Unlike sendImage, a missing socket or a false connected flag is skipped silently, with no
     * log.
     */
    public void sendText(long sessionId, String text, Ack ack)
    {
        JSONObject obj = new JSONObject();

        try
        {
            obj.put("sid", sessionId);
            obj.put("bundleId", bundleId);
            obj.put("deviceId", deviceId);
            obj.put("userName", userName);
            obj.put("message", text);

            // verify data by security token
            obj.put("hash", Utilities2.getInstance().buildSignedUrl(obj));
        }
        catch(JSONException ex)
        {
            Helpchatter.getInstance().logError("SocketIoHelper.sendMessage: error=" + ex);
        }

        try
        {
            if(socket != null && connected)
            {
                socket.emit("message", obj, ack);
            }
        }
        catch(Exception ex)
        {
            Helpchatter.getInstance().logError("SocketIoHelper.sendMessage: emit error=" + ex);
        }
    }

    /**
     * A message with an image is sent as a photo even if it also has a video. If no attachment is
     * stored, one is built with ChatAttachment.fromMessage. Otherwise a ready video attachment
     * goes to sendVideo, and anything else is sent as plain text.
     */
    public void sendChatMessage(final Message2 messageItem, final SelectionCallback progressCallback, final Ack ack)
    {
        // get user ID to know where to send this message
        final long sessionId = messageItem.getSessionId();

        // photo?
        if(messageItem.hasImage())
        {
            ChatAttachment attachment = messageItem.getAttachment();

            // have a photo attachment to upload, do it!
            if(attachment != null)
            {
                sendImage(sessionId, attachment, progressCallback, ack);
            }
            else // no attachment yet, build one from the message
            {
                sendImage(sessionId, ChatAttachment.fromMessage(messageItem), progressCallback, ack);
            }
        }
        else
        {
            if(messageItem.hasVideoAttachment()) // video attachment is ready
            {
                ChatAttachment attachment = messageItem.getAttachment();
                sendVideo(sessionId, attachment, progressCallback, ack);
            }
            else
                sendText(sessionId, messageItem.getText(), ack);
        }
    }

    /**
     * The listener is stored for disconnect to remove. The socket retries up to 30 times, waiting
     * between 10 and 15 seconds, and uses only the websocket transport.
     */
    public void connect(Emitter.Listener connectListener)
    {
        this.connectListener = connectListener;

        try
        {
            IO.Options opts = new IO.Options();
            opts.reconnection = true;
            opts.reconnectionAttempts = 30;
            opts.reconnectionDelay = 10_000; // 10 seconds
            opts.reconnectionDelayMax = 15_000; // 15 seconds
            opts.transports = new String[]{"websocket"};

            // An empty serverUrlValue, meaning setServerUrl was not called or was given "",
            // selects the default endpoint.
            String url = serverUrlValue.isEmpty() ? "https://support-chat.example" : serverUrlValue;
            socket = IO.socket(url, opts);

            // listen for connect
            socket.on(Socket.EVENT_CONNECT, connectListener);

            // connect!
            socket.connect();
        }
        catch(Exception ex)
        {
            Helpchatter.getInstance().logError("SocketIoHelper.connect: error=" + ex);
        }
    }

    /**
     * Needs a socket from connect first. If socket is null, the first on call throws, and the
     * exception is caught and logged, so no listener is registered.
     */
    public void setListeners(Emitter.Listener messageListener, Emitter.Listener typingListener, Emitter.Listener disconnectListener, Emitter.Listener reconnectListener)
    {
        this.messageListener = messageListener;
        this.typingListener = typingListener;
        this.disconnectListener = disconnectListener;
        this.reconnectListener = reconnectListener;

        try
        {
            // listen for server message
            socket.on("message", messageListener);

            // listen for typing events
            socket.on("typing", typingListener);

            // events while connected
            socket.on(Socket.EVENT_DISCONNECT, disconnectListener);

            // listen for reconnect
            socket.on("reconnect", reconnectListener);
        }
        catch(Exception ex)
        {
            Helpchatter.getInstance().logError("SocketIoHelper.setListener: error=" + ex);
        }
    }

    /**
     * Only read in connect, so a change takes effect on the next connect.
     */
    public void setServerUrl(String url)
    {
        serverUrlValue = url;
    }

    /**
     * deviceId comes from Helpchatter.getUDID and goes into every payload built here.
     */
    public void setUserInfo(String bundleId, String userName)
    {
        this.bundleId = bundleId;
        this.userName = userName;
        this.deviceId = Helpchatter.getUDID();
    }

    /**
     * Emitted without an ack, so the caller gets no confirmation.
     */
    public void sendBackgroundState(boolean isBackground)
    {
        JSONObject obj = new JSONObject();

        try
        {
            obj.put("bundleId", bundleId);
            obj.put("deviceId", deviceId);
            obj.put("userName", userName);
            obj.put("isBackground", isBackground);

            // verify data by security token
            obj.put("hash", Utilities2.getInstance().buildSignedUrl(obj));
        }
        catch(JSONException ex)
        {
            Helpchatter.getInstance().logError("SocketIoHelper.sendBackgroundState: error=" + ex);
        }

        try
        {
            if(socket != null && connected)
            {
                socket.emit("deviceBackgroundState", obj);
            }
        }
        catch(Exception ex)
        {
            Helpchatter.getInstance().logError("SocketIoHelper.sendBackgroundState: emit error=" + ex);
        }
    }

    /**
     * connected is cleared first, so any pending chunk ack in sendBinaryInChunks returns early.
     * The disconnect listener is removed only after socket.disconnect, so it can still fire for
     * this disconnect.
     */
    public void disconnect()
    {
        connected = false;

        if(socket != null)
        {
            // remove listeners and disconnect socket
            socket.off(Socket.EVENT_CONNECT, connectListener);
            socket.off("message", messageListener);
            socket.off("typing", typingListener);
            socket.off("reconnect", reconnectListener);

            // disconnect
            socket.disconnect();

            // remove the disconnect listener after disconnecting
            socket.off(Socket.EVENT_DISCONNECT, disconnectListener);

            // With socket null, later sends either skip or log socket=null until connect runs
            // again.
            socket = null;
        }
    }

    /**
     * Same flow as sendImage, but with the "(video)" label, the videoType field and the
     * binaryVideo key.
     */
    public void sendVideo(long sessionId, final ChatAttachment attachmentData, final SelectionCallback progressCallback, final Ack ackListener)
    {
        JSONObject obj = new JSONObject();
        try
        {
            obj.put("sid", sessionId);
            obj.put("bundleId", bundleId);
            obj.put("deviceId", deviceId);
            obj.put("userName", userName);
            obj.put("message", "(video)"); // just a video label
            obj.put("videoType", attachmentData.extension);
        }
        catch(JSONException ex)
        {
            Helpchatter.getInstance().logError("SocketIoHelper.sendVideo: error=" + ex);
        }

        if(socket == null)
            Helpchatter.getInstance().logError("SocketIoHelper.sendVideo: socket=null");
        else if(!connected)
            Helpchatter.getInstance().logError("SocketIoHelper.sendVideo: isConnected=false");
        else
        {
            // The same 4096-byte threshold as for images decides between a single emit and the
            // chunked upload.
            if(attachmentData.size <= 4_096) // small enough to send at once
            {
                try
                {
                    // verify data by security token
                    obj.put("hash", Utilities2.getInstance().buildSignedUrl(obj));

                    // additional fields
                    obj.put("binaryVideo", attachmentData.readNextChunk());

                    socket.emit("message", obj, ackListener);
                }
                catch(Exception ex)
                {
                    Helpchatter.getInstance().logError("SocketIoHelper.sendVideo: emit error=" + ex);
                }
            }
            else // video is big, upload progressively
            {
                sendBinaryInChunks(obj, "binaryVideo", attachmentData, progressCallback, ackListener);
            }
        }
    }

    public void setUserName(String userName)
    {
        this.userName = userName;
    }

    /**
     * Unlike the other senders, this emits whenever a socket exists, even if connected is false.
     * Emit errors are logged only while connected.
     */
    public void sendSocketInfo()
    {
        JSONObject obj = new JSONObject();

        try
        {
            obj.put("bundleId", bundleId);
            obj.put("deviceId", deviceId);
            obj.put("userName", userName);

            // verify data by security token
            obj.put("hash", Utilities2.getInstance().buildSignedUrl(obj));
        }
        catch(JSONException ex)
        {
            Helpchatter.getInstance().logError("SocketIoHelper.sendSocketInfo: error=" + ex);
        }

        try
        {
            if(socket != null) // "connected" is not checked here
            {
                socket.emit("socketInfo", obj);
            }
        }
        catch(Exception ex)
        {
            if(connected)
            {
                Helpchatter.getInstance().logError("SocketIoHelper.sendSocketInfo: emit error=" + ex);
            }
        }
    }

    /**
     * Sends on every call; sendTypingThrottled limits it to one event per two seconds.
     */
    public void sendTyping()
    {
        JSONObject obj = new JSONObject();

        try
        {
            obj.put("bundleId", bundleId);
            obj.put("deviceId", deviceId);
            obj.put("userName", userName);

            // verify data by security token
            obj.put("hash", Utilities2.getInstance().buildSignedUrl(obj));
        }
        catch(JSONException ex)
        {
            Helpchatter.getInstance().logError("SocketIoHelper.sendTyping: error=" + ex);
        }

        try
        {
            if(socket != null && connected)
            {
                socket.emit("typing", obj);
            }
        }
        catch(Exception ex)
        {
            Helpchatter.getInstance().logError("SocketIoHelper.sendTyping: emit error=" + ex);
        }
    }
}
