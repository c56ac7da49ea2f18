/*
 * Recognizes YouTube links in text, extracts the video id, and turns it into either an autoplay
 * embed URL or, through the oEmbed endpoint, a thumbnail URL; it also checks file names for common
 * video extensions. One lazily created instance is shared. extractVideoId feeds both getEmbedUrl
 * and fetchThumbnailUrl, and an empty id means no video was found.
 */
package app.util;

import android.content.Context;

import callbacks.ResultCallback;

import com.alvolor.helpchatter.ServerApiHelper;

import org.json.JSONObject;

public class YouTubeUrlHelper {

    private static YouTubeUrlHelper instance;

    public static YouTubeUrlHelper getInstance() {
        if (instance == null) {
            instance = new YouTubeUrlHelper();
        }

        return instance;
    }

    public void init(Context context){
        return;
    }

    public boolean isYouTubeUrl(String content) {
        return content.contains("youtube.com/watch?")
                || content.contains("youtube.com/embed/")
                || content.contains("youtu.be/")
                || content.contains("youtube-nocookie.com/embed/")
                ;
    }

    public String getEmbedUrl(String content) {
        final String videoId = extractVideoId(content);
        // An empty id means no known pattern matched, so the input is returned unchanged.
        if (!videoId.isEmpty()) {
            return "http://www.youtube.com/embed/" + videoId + "?autoplay=1&vq=auto";
        }
        return content;
    }

    public void fetchThumbnailUrl(String content, ResultCallback callback) {
        final String videoId = extractVideoId(content);

        if (videoId.isEmpty()) {
            callback.onResult(false,"");
        } else {
            final String oembedUrl = "https://www.youtube.com/oembed?url=www.youtube.com/watch?v=" + videoId + "&format=json";
            // On success the callback gets true and the thumbnail_url field, or an empty string if
            // that field is absent. A failed request or unparsable JSON falls through to report
            // false with an empty string.
            ServerApiHelper.getInstance().httpGet(oembedUrl,null,(success,response) -> {
                if (success) {
                    try{
                        JSONObject data = new JSONObject(response);
                        String thumbnailUrl = data.optString("thumbnail_url","");
                        callback.onResult(true,thumbnailUrl);
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                callback.onResult(false,"");
            });
        }
    }

    public String extractVideoId(String content) {
        int startIndex = -1;

        // Patterns are tried in order: watch links with a v parameter, then embed paths (which
        // also cover youtube-nocookie), then short links. For example,
        // "youtube.com/watch?v=abc&t=5" starts just after "v=".
        if (content.contains("watch?") && content.contains("v=")) {
            startIndex = content.indexOf("v=") + 2;
        } else if (content.contains("/embed/")) {
            startIndex = content.indexOf("/embed/") + 7;
        } else if (content.contains("youtu.be/")) {
            startIndex = content.indexOf("youtu.be/") + 9;
        }

        if (startIndex != -1) {
            try {
                // The id ends at the first '&' after the start, else at the first '#', else at the
                // end of the string, so the example above yields "abc".
                int endIndex = content.indexOf("&", startIndex);
                if (endIndex == -1) {
                    endIndex = content.indexOf("#", startIndex);
                    if (endIndex == -1) {
                        endIndex = content.length();
                    }
                }
                return content.substring(startIndex, endIndex);
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
        }
        return "";
    }

    public boolean isVideoFile(String filePath) {
        // The extension is the text after the last dot, compared in lowercase, so "clip.MP4" gives
        // "mp4" and returns true. A name with no dot returns false.
        String[] fileDetails = filePath.split("\\.");
        if (fileDetails.length <= 1) return false;
        String extension = fileDetails[fileDetails.length-1].toLowerCase();

        switch (extension) {
            case "mp4":
            case "3gp":
            case "ogg":
            case "webm":
            case "mkv":
                return true;
        }

        return false;
    }

}
