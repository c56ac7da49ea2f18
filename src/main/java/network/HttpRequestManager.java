package network;

import android.os.Looper;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Sends the help-chat's HTTP requests on android-async-http and reports each one, with the
 * caller's userData, to a StringCallback. A request made on a thread with a Looper reports on that
 * thread; one made elsewhere reports on a thread of the request pool.
 */
public class HttpRequestManager {

    public interface StringCallback {
        void onHttpRequestComplete(boolean cancelled, int statusCode, String response, Object userData, Throwable error);
    }

    /**
     * Created by ensureInitialized. applyTimeout and setRetriesAndTimeout use it directly, so call
     * ensureInitialized before them.
     */
    private static AsyncHttpClient client;

    public static synchronized void ensureInitialized() {
        if (client == null) {
            client = new AsyncHttpClient();
        }
    }

    /**
     * Connect and response timeout, in seconds.
     */
    public static void applyTimeout(int seconds) {
        // Seconds become the client's milliseconds, e.g. 30 gives 30000.
        client.setTimeout(seconds * 1000);
    }

    /**
     * How often a failed connection is tried again, and the pause in seconds between tries.
     */
    public static void setRetriesAndTimeout(int retries, int seconds) {
        client.setMaxRetriesAndTimeout(retries, seconds * 1000);
    }

    /**
     * A GET with the params in the query, or a POST with them as a form when post is true.
     */
    public static void sendRequest(String url, boolean post, Map<String, String> params, final Object userData, final StringCallback callback) {
        ensureInitialized();
        // Null params sends the request with no query or form.
        RequestParams requestParams = params == null ? null : new RequestParams(params);
        // With no Looper on this thread the handler runs synchronously, reporting on the pool
        // thread instead of posting to a Looper that does not exist.
        AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler(Looper.myLooper() == null) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                callback.onHttpRequestComplete(false, statusCode, text(body), userData, null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
                // A non-2xx reply can arrive without a Throwable. One is made so that error is
                // never null on failure, e.g. "HTTP 404: " followed by the body.
                if (error == null) error = new IOException("HTTP " + statusCode + ": " + text(body));
                callback.onHttpRequestComplete(false, statusCode, text(body), userData, error);
            }

            @Override
            public void onCancel() {
                // A cancel has no reply, so the status is 0 and the response is null.
                callback.onHttpRequestComplete(true, 0, null, userData, new IOException("Request cancelled"));
            }
        };
        if (post) {
            client.post(url, requestParams, handler);
        } else {
            client.get(url, requestParams, handler);
        }
    }

    private static String text(byte[] body) {
        // Bodies are decoded as UTF-8 whatever charset the reply declares. A missing body stays
        // null.
        return body == null ? null : new String(body, StandardCharsets.UTF_8);
    }
}
