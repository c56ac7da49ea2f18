/*
 * Holds one chat message and converts it between fields set in code, a JSONObject, and the JSON
 * string written by toJsonString and read back by fromJsonString. The JSON constructor accepts the
 * time under "timestamp" or "createdAt" and the source as an ordinal or a name, while toJsonString
 * always writes "createdAt" and the name. Image and video presence come from imageUrl, videoUrl
 * and the first URL found in the text. resolveImage rewrites imageUrl in place on a background
 * thread before calling its completion. A timestamp of zero marks a message still pending, which
 * changes its time label and the placeholder checks.
 */
package com.alvolor.helpchatter;

import android.graphics.Bitmap;
import android.webkit.URLUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.ImageUtilities;
import app.util.Utilities2;
import app.util.YouTubeUrlHelper;
import callbacks.Completion;
import ui.TextHolder;

public class Message2
{
    /**
     * The declaration order is part of the format: the ordinal form of the JSON constructor maps 0
     * to Client and 1 to Server, so reordering changes how stored messages decode.
     */
    public enum MessageSource { Client, Server }

    private long sessionId;
    private String text;
    private TextHolder sender;
    private long timestamp;
    private MessageSource source;
    /**
     * Empty strings rather than null let hasImage, hasVideo and getVideoUrlOrLink call isEmpty on
     * messages built by the no-argument constructor.
     */
    private String imageUrl = "";
    private String videoUrl = "";
    /**
     * The "hcMsg" slot the message was loaded from; -1 means none.
     */
    private int storedSlot = -1;
    /**
     * Zero means no rating request: hasRating tests for non-zero, and toJsonString then leaves out
     * "askRating".
     */
    private int rating = 0;
    /**
     * Bit field: 0x10 is the bit markSurveyShown sets and isSurveyShown tests, and the remaining
     * bits are returned by getChatSurveyFlags.
     */
    private int chatSurvey = 0;
    /**
     * Only shown by getTimeLabel, and only while timestamp is zero.
     */
    private String progressLabel = "0%";
    private ChatAttachment attachment;
    private boolean isPlaceholder;

    public Message2()
    {
    }

    public Message2(long sessionId,
             String text,
             TextHolder sender,
             long timestamp,
             MessageSource source,
             ChatAttachment attachment,
             int askRating,
             int chatSurvey)
    {
        this.sessionId = sessionId;
        this.text = text;
        this.sender = sender;
        this.timestamp = timestamp;
        this.source = source;
        // imageUrl starts as the attachment's data URL, and hasImage and toJsonString treat it as
        // an image.
        this.imageUrl = (attachment != null) ? attachment.getDataUrl() : "";
        this.attachment = attachment;
        this.rating = askRating;
        this.chatSurvey = chatSurvey;
    }

    /**
     * A JSONException is logged, not thrown, so the fields read before the failing key keep their
     * values and the rest stay at defaults. If neither time key exists, timestamp stays 0 and the
     * message counts as pending.
     */
    public Message2(JSONObject obj, boolean isFromApi7)
    {
        try {
            this.sessionId = obj.getLong("sid");
            this.text = obj.getString("message");
            this.sender = new TextHolder(obj.getString("sender"));
            if (obj.has("timestamp")) {
                this.timestamp = obj.getLong("timestamp");
            } else if (obj.has("createdAt")) {
                this.timestamp = obj.getLong("createdAt");
            }
            // With the ordinal form, 1 gives Server. With the name form, "Client" gives Client. An
            // unknown name makes valueOf throw IllegalArgumentException, and an out-of-range
            // ordinal throws ArrayIndexOutOfBoundsException; neither is a JSONException, so only
            // fromJsonString's broader catch handles them.
            this.source = isFromApi7
                ? MessageSource.values()[obj.getInt("source")]
                : MessageSource.valueOf(obj.getString("source"));
            this.imageUrl = obj.optString("image", "");
            this.videoUrl = obj.optString("video", "");
            this.rating = obj.optInt("askRating", 0);
            this.chatSurvey = obj.optInt("chatSurvey", 0);
        } catch (JSONException e) {
            Helpchatter.getInstance().logError("Create Message failed. obj=" + obj + ",error=" + e);
        }
    }

    /**
     * Only the timestamp and the placeholder flag are set, so text, sender and source stay null.
     */
    public static Message2 placeholder(long timestamp)
    {
        Message2 messageInstance = new Message2();
        messageInstance.timestamp = timestamp;
        messageInstance.isPlaceholder = true;
        return messageInstance;
    }

    /**
     * The source is always parsed by name, which matches what toJsonString writes.
     */
    public static Message2 fromJsonString(String jsonString)
    {
        try {
            JSONObject jsonValue = new JSONObject(jsonString);
            Message2 message = new Message2(jsonValue, false);
            // source is the last required key read, so without it the message is half-built.
            return message.source != null ? message : null;
        } catch (Exception e) {
            Helpchatter.getInstance().logError("Message.fromJsonString: jsonString=" + jsonString + ",error=" + e);
            return null;
        }
    }

    /**
     * The session id and timestamp share the same clock reading, and a non-zero timestamp means
     * the new message is not pending.
     */
    public static Message2 create(String text, String senderName, MessageSource source)
    {
        long now = System.currentTimeMillis();

        Message2 messageInstance = new Message2();
        messageInstance.sessionId = now;
        messageInstance.text = text;
        messageInstance.sender = new TextHolder(senderName);
        messageInstance.timestamp = now;
        messageInstance.source = source;
        messageInstance.imageUrl = "";
        messageInstance.videoUrl = "";
        messageInstance.rating = 0;
        messageInstance.chatSurvey = 0;
        return messageInstance;
    }

    /**
     * imageUrl keeps the data URL copied from the attachment at construction, so hasImage stays
     * true after this call.
     */
    public void clearAttachment()
    {
        attachment = null;
    }

    public void setRating(int rating)
    {
        this.rating = rating;
    }

    /**
     * The completion runs on the caller's thread when imageUrl is not a valid URL. Otherwise it
     * runs on a new thread after the request finishes or fails with an IOException, so callers
     * must not assume they are on the UI thread.
     */
    public void resolveImage(Completion completion)
    {
        if (URLUtil.isValidUrl(imageUrl)) {
            new Thread() {
                @Override
                public void run() {
                    URL url;
                    try {
                        url = new URL(imageUrl);
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                        completion.onComplete();
                        return;
                    }

                    try {
                        HttpURLConnection conn= (HttpURLConnection) url.openConnection();
                        // Reads time out after 20 seconds and connects after 30 seconds.
                        conn.setReadTimeout(1000*20);
                        conn.setConnectTimeout(1000*30);
                        conn.setRequestMethod("GET");
                        conn.setDoInput(true);
                        conn.connect();

                        // For a .txt link, imageUrl is replaced with the linked text.
                        if (imageUrl.startsWith("http") && imageUrl.endsWith(".txt")) {
                            Scanner body = new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A");
                            imageUrl = body.hasNext() ? body.next() : "";
                        } else if (conn.getContentLength() > 0) {
                            // imageUrl was direct link to image
                            Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
                            String prefix = "data:image/png;base64,";
                            // For example, "a.jpg" gives JPEG with a jpeg prefix, while "a.gif"
                            // keeps the PNG compress format but takes a gif prefix. Any other
                            // suffix is PNG throughout.
                            if (imageUrl.endsWith(".jpg") || imageUrl.endsWith(".jpeg")) {
                                format = Bitmap.CompressFormat.JPEG;
                                prefix = "data:image/jpeg;base64,";
                            } else if (imageUrl.endsWith(".gif")) {
                                prefix = "data:image/gif;base64,";
                            }
                            imageUrl = ImageUtilities.getInstance().httpUrlToBase64(conn, format, prefix);
                        }
                        conn.disconnect();
                        completion.onComplete();
                    } catch (IOException e) {
                        e.printStackTrace();
                        completion.onComplete();
                    }
                }

            }.start();
        } else {
            completion.onComplete();
        }
    }

    /**
     * The OR keeps the lower flags. From then on, setChatSurvey ignores updates.
     */
    public void markSurveyShown()
    {
        chatSurvey |= 0x10;
    }

    /**
     * The whole value is replaced, shown bit included, but only while the survey has not been
     * shown.
     */
    public void setChatSurvey(int chatSurvey)
    {
        if (!isSurveyShown()) {
            this.chatSurvey = chatSurvey;
        }
    }

    public void setTimestamp(long timestamp)
    {
        this.timestamp = timestamp;
    }

    public void setProgressLabel(String progressLabel)
    {
        this.progressLabel = progressLabel;
    }

    /**
     * A pending message (timestamp 0) shows a fixed marker character and then progressLabel, so a
     * fresh message reads as that marker plus "0%".
     */
    public String getTimeLabel()
    {
        if (timestamp == 0) {
            return "\u2196" + " " + progressLabel;
        } else {
            return Utilities2.getInstance().formatTime(timestamp);
        }
    }

    public void setStoredSlot(int storedSlot)
    {
        this.storedSlot = storedSlot;
    }

    public void setVideoUrl(String videoUrl)
    {
        this.videoUrl = videoUrl;
    }

    public int getRating()
    {
        return rating;
    }

    public int getChatSurvey()
    {
        return chatSurvey;
    }

    /**
     * Clears only the shown bit, so 0x13 becomes 0x03.
     */
    public int getChatSurveyFlags() { return chatSurvey & ~0x10; }

    public long getTimestamp()
    {
        return timestamp;
    }

    public String getImageUrl()
    {
        return imageUrl;
    }

    public String getText()
    {
        return text;
    }

    public long getSessionId()
    {
        return sessionId;
    }

    public int getStoredSlot()
    {
        return storedSlot;
    }

    public TextHolder getSender()
    {
        return sender;
    }

    public Message2.MessageSource getSource()
    {
        return source;
    }

    ChatAttachment getAttachment()
    {
        return attachment;
    }

    /**
     * An explicit videoUrl wins. Otherwise the first URL in the text is returned whatever its
     * kind, or "" when there is none.
     */
    public String getVideoUrlOrLink()
    {
        if (!videoUrl.isEmpty()) {
            return videoUrl;
        }

        List<String> urls = Utilities2.getInstance().extractUrls(text);
        if (urls.size() > 0) {
            return urls.get(0);
        }

        return "";
    }

    public boolean hasImage()
    {
        return !imageUrl.isEmpty();
    }

    /**
     * An explicit videoUrl always counts. A link in the text counts only if it is a YouTube URL or
     * a video file, and only the first link is checked.
     */
    public boolean hasVideo()
    {
        if (videoUrl.isEmpty()) {
            List<String> urls = Utilities2.getInstance().extractUrls(text);
            if (urls.size() > 0) {
                String url = urls.get(0);
                if (YouTubeUrlHelper.getInstance().isYouTubeUrl(url)) {
                    return true;
                }
                if (YouTubeUrlHelper.getInstance().isVideoFile(url)) {
                    return true;
                }
                return false;
            }
            return false;
        } else {
            return true;
        }
    }

    public boolean hasRating()
    {
        return rating != 0;
    }

    public boolean hasChatSurvey()
    {
        return chatSurvey != 0;
    }

    public boolean isSurveyShown()
    {
        return (chatSurvey & 0x10) == 0x10;
    }


    public boolean isPlaceholderMessage()
    {
        return isPlaceholder;
    }

    boolean hasVideoAttachment()
    {
        return attachment != null && attachment.isVideo;
    }

    /**
     * This is the same zero-timestamp test that getTimeLabel uses.
     */
    public boolean isPending()
    {
        return timestamp == 0;
    }

    /**
     * This matches a client message still pending whose text is the literal "(video)", with a
     * video attachment and no video URL yet.
     */
    public boolean isVideoPlaceholder()
    {
        return
            source == MessageSource.Client
            && timestamp == 0
            && text.equals("(video)")
            && videoUrl.isEmpty()
            && hasVideoAttachment();
    }

    /**
     * Only YouTube links count here, unlike hasVideo, which also accepts video files.
     */
    public boolean isVideo()
    {
        String videoUrlOrLink = getVideoUrlOrLink();
        return YouTubeUrlHelper.getInstance().isYouTubeUrl(videoUrlOrLink);
    }

    /**
     * The keys and the name form of source match what fromJsonString parses. The optional keys are
     * written only when their has* check is true.
     */
    public String toJsonString()
    {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("sid", sessionId);
            jsonObject.put("message", text);
            jsonObject.put("sender", sender.getText());
            jsonObject.put("createdAt", timestamp);
            jsonObject.put("source", source.name());

            if (hasImage()) {
                jsonObject.put("image", imageUrl);
            }
            if (hasVideo()) {
                jsonObject.put("video", videoUrl);
            }
            if (hasRating()) {
                jsonObject.put("askRating", rating);
            }
            if (hasChatSurvey()) {
                jsonObject.put("chatSurvey", chatSurvey);
            }
        } catch (JSONException e) {
            // On a JSONException the keys already put are still returned.
            Helpchatter.getInstance().logError("Message.toJsonString: error=" + e);
        }

        return jsonObject.toString();
    }
}
