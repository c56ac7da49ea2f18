/*
 * Lazily created singleton that sends signed GET requests to the support API. init must run before
 * any request: it sets the base URL (the custom one when setCustomServerUrl was called earlier),
 * device id, language and transport timeouts. Each endpoint method fills a parameter map, adds
 * "hash" from Md5Util.signParams over the other parameters and the secret key, and hands it to
 * sendRequest. sendRequest uses HttpRequestManager when async HTTP is supported and a Volley queue
 * otherwise. Both routes end in handleRequestSuccess or handleRequestFailure, which update the
 * connected flag and call the optional ResponseCallback.
 */
package com.alvolor.helpchatter;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import app.util.Utilities2;
import hash.Md5Util;
import network.HttpRequestManager;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerApiHelper implements HttpRequestManager.StringCallback{

    public interface ResponseCallback {
        /**
         * success is true with the response body as the second argument, or false with the error
         * text.
         */
        void onResult(boolean success, String error);
    }

    private Context context;
    /**
     * Set true by any success and false only by a failure whose text matches knownNetworkErrors;
     * other failures leave it unchanged.
     */
    private boolean connected;
    private String baseUrl;
    private String bundleId;
    private String deviceId;
    private String secretKey;
    private String username;
    private String vipStatus;
    private String languageCode;
    /**
     * Substrings searched for in failure text to tell connectivity problems from other errors.
     */
    private List<String> knownNetworkErrors = new ArrayList<>();
    private String customServerUrl = "";
    /**
     * URL with query string of the most recent request, used in debug and error logs; each
     * sendRequest overwrites it.
     */
    private String reproUrl = "";
    /**
     * The Volley path's one queue, made at its first request; its dispatcher threads serve every
     * later request.
     */
    private RequestQueue requestQueue;

    private static ServerApiHelper instance = null;

    public static ServerApiHelper getInstance() {
        if (instance == null) {
            instance = new ServerApiHelper();
        }
        return instance;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setVipStatus(String vipStatus) {
        this.vipStatus = vipStatus;
    }

    public void setCustomServerUrl(String customServerUrl) {
        this.customServerUrl = customServerUrl;
    }

    public void setUsername(String username){
        this.username = username;
    }

    /**
     * customServerUrl is read only here, so it must be set before init for the override to apply.
     */
    public void init(Context context, String bundleId, String secretKey, String username) {
        this.baseUrl = "https://www.support-api.example/api";
        if (!this.customServerUrl.isEmpty()) {
            baseUrl = this.customServerUrl;
        }

        this.context = context;
        this.bundleId = bundleId;
        this.deviceId = Helpchatter.getUDID();
        this.secretKey = secretKey;
        this.username = username;
        this.vipStatus = "Non-VIP";
        this.languageCode = Utilities2.getInstance().getLanguage();

        // The async manager is configured only when it is the route sendRequest will take.
        if (Utilities2.getInstance().isAsyncHttpSupported()) {
            HttpRequestManager.ensureInitialized();
            HttpRequestManager.applyTimeout(10);
            HttpRequestManager.setRetriesAndTimeout(2, 10);
        }

        // Volley failure text comes from Throwable.toString, which begins with the exception class
        // name, so class names such as "com.android.volley.TimeoutError" match as well as
        // messages.
        knownNetworkErrors.add("Unable to resolve host");
        knownNetworkErrors.add("Failed to connect to www.support-api.example");
        knownNetworkErrors.add("Connection timed out");
        knownNetworkErrors.add("Software caused connection abort");
        knownNetworkErrors.add("Connection closed by peer");
        knownNetworkErrors.add("Connection reset by peer");
        knownNetworkErrors.add("Connection refused");
        knownNetworkErrors.add("Network is unreachable");
        knownNetworkErrors.add("Cannot retry due to connection time");
        knownNetworkErrors.add("No route to host");
        knownNetworkErrors.add("com.android.volley.TimeoutError");
        knownNetworkErrors.add("SocketTimeoutException");
        knownNetworkErrors.add("UnknownHostException");
        knownNetworkErrors.add("NoConnectionError");
        knownNetworkErrors.add("ConnectTimeoutException");
        knownNetworkErrors.add("SSLHandshakeException");
        knownNetworkErrors.add("reason phrase: Certificate Error");
        knownNetworkErrors.add("java.net.SocketException: Connection reset");
    }

    public void addHelpfulVote(int appFaqId, boolean state, ResponseCallback callback){
        HashMap<String, String> params = new HashMap<>();
        params.put("bundleId", bundleId);
        params.put("appFaqId", String.valueOf(appFaqId));
        params.put("state", state ? "1" : "0");

        // The signature is computed before "hash" is added, so it covers only the other
        // parameters; every endpoint method follows this order.
        String hash = Md5Util.signParams(params, secretKey);
        params.put("hash", hash);

        sendRequest(params, "deviceFaq/addHelpfulVote", callback);
    }

    public void checkFaqData(ResponseCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("bundleId", bundleId);
        params.put("languageCode", languageCode);

        String hash = Md5Util.signParams(params, secretKey);
        params.put("hash", hash);

        sendRequest(params, "deviceFaq/checkFaqData", callback);
    }

    public void getAppInfo(ResponseCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("bundleId", bundleId);

        String hash = Md5Util.signParams(params, secretKey);
        params.put("hash", hash);

        sendRequest(params, "deviceApp/getAppInfo", callback);
    }

    public void getFaqInfo(ResponseCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("bundleId", bundleId);
        params.put("deviceId", deviceId);
        params.put("languageCode", languageCode);

        String hash = Md5Util.signParams(params, secretKey);
        params.put("hash", hash);

        sendRequest(params, "deviceFaq/getFaqDeviceInfo", callback);
    }

    public void getNewMessages(long lastTimestamp, ResponseCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("bundleId", bundleId);
        params.put("deviceId", deviceId);
        params.put("startTimestamp", String.valueOf(lastTimestamp));

        String hash = Md5Util.signParams(params, secretKey);
        params.put("hash", hash);

        sendRequest(params, "deviceChat/getNewMessages", callback);
    }

    public void getOldMessages(long firstTimestamp, ResponseCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("bundleId", bundleId);
        params.put("deviceId", deviceId);
        params.put("timestamp", String.valueOf(firstTimestamp));

        String hash = Md5Util.signParams(params, secretKey);
        params.put("hash", hash);

        sendRequest(params, "deviceChat/getOldMessages", callback);
    }

    /**
     * Sends to an arbitrary URL. On the Volley route the result goes straight to the callback,
     * skipping the connected flag and failure logging, and the error text is getMessage rather
     * than toString. The callback must be non-null there.
     */
    public void httpGet(String url, HashMap<String, String> params, final ResponseCallback callback){
        if (Utilities2.getInstance().isAsyncHttpSupported()) {
            HttpRequestManager.sendRequest(url, false, params, callback, this);
        } else {
            StringRequest request = new StringRequest(Request.Method.GET, url,
                    response -> callback.onResult(true, response),
                    error -> callback.onResult(false, error.getMessage()));

            if (requestQueue == null) {
                requestQueue = Volley.newRequestQueue(context);
            }
            requestQueue.add(request);
        }
    }

    /**
     * Fire-and-forget: no callback. isPushEnabled reports the device's current notification
     * setting.
     */
    public void linkDevice() {
        HashMap<String, String> params = new HashMap<>();
        params.put("bundleId", bundleId);
        params.put("deviceId", deviceId);
        boolean isEnabled = Utilities2.getInstance().notificationsEnabled(context);
        params.put("isPushEnabled", isEnabled ? "1" : "0");

        String hash = Md5Util.signParams(params, secretKey);
        params.put("hash", hash);

        sendRequest(params, "devicePush/linkDevice", null);
    }

    /**
     * Collects device, app, user and storage details into one JSON string and sends it through
     * updateUser. A failed package lookup leaves appVersion empty. A JSONException stops the
     * remaining fields from being added, but the partial object is still sent.
     */
    public void logMetaData(boolean updateSpaceInfo, ResponseCallback callback){

        String deviceModel = Build.MODEL;
        String operatingSystem = Build.VERSION.RELEASE + "_" + Build.VERSION.SDK_INT;
        String appVersion = "";

        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            appVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        JSONObject jo = new JSONObject();
        try {
            jo.put("deviceModel", deviceModel);
            jo.put("os", operatingSystem);
            jo.put("appVersion", appVersion);
            jo.put("hv", "20.0.3.3");
            jo.put("name", username);
            jo.put("vip", vipStatus);
            jo.put("country", Utilities2.getInstance().getCountry());
            jo.put("languageCode", languageCode);

            // Index 0 is sent as free space and index 1 as total space; updateSpaceInfo is passed
            // through to the storage lookup.
            String[] storageInfo = Utilities2.getInstance().getStorageInfo(updateSpaceInfo);
            jo.put("freeSpace", storageInfo[0]);
            jo.put("totalSpace", storageInfo[1]);
            jo.put("debug", "0");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String firebaseId = Helpchatter.getInstance().getFirebaseToken();
        // The token field is added only when it is non-empty.
        if(!firebaseId.equals("")) {
            try {
                jo.put("firebaseId", firebaseId);
            } catch (Exception e){
                e.printStackTrace();
            }
        }

        updateUser(jo.toString(), callback);
    }

    public void openPush(){
        HashMap<String, String> params = new HashMap<>();
        params.put("bundleId", bundleId);
        params.put("deviceId", deviceId);

        String hash = Md5Util.signParams(params, secretKey);
        params.put("hash", hash);

        sendRequest(params, "devicePush/openPush", null);
    }

    public void ratingConversation(int chatSurvey, long messageTime, ResponseCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("bundleId", bundleId);
        params.put("deviceId", deviceId);
        params.put("messageTime", String.valueOf(messageTime));
        params.put("chatSurvey", String.valueOf(chatSurvey));

        String hash = Md5Util.signParams(params, secretKey);
        params.put("hash", hash);

        sendRequest(params, "deviceChat/ratingConversation", callback);
    }

    /**
     * metadata must parse as a JSON object, or the event is dropped after printing the exception;
     * nothing is sent and no callback exists to report it.
     */
    public void tagEvent(String eventName, String metadata) {
        HashMap<String, String> params = new HashMap<>();
        params.put("bundleId", bundleId);
        params.put("deviceId", deviceId);
        params.put("eventName", eventName);

        try {
            // Only valid JSON metadata is sent
            new JSONObject(metadata);
            params.put("metaData", metadata);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        String hash = Md5Util.signParams(params, secretKey);
        params.put("hash", hash);

        sendRequest(params, "deviceEvent/addEvent", null);
    }

    /**
     * A null map sends "{}" as metaData; entries are copied key by key into a JSON object.
     */
    public void tagEvent(String eventName, Map<String, String> metadata) {
        HashMap<String, String> params = new HashMap<>();
        params.put("bundleId", bundleId);
        params.put("deviceId", deviceId);
        params.put("eventName", eventName);

        try {
            JSONObject jo = new JSONObject();
            if(metadata != null) {
                for (Map.Entry<String, String> entry : metadata.entrySet()) {
                    jo.put(entry.getKey(), entry.getValue());
                }
            }
            params.put("metaData", jo.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        String hash = Md5Util.signParams(params, secretKey);
        params.put("hash", hash);
        sendRequest(params, "deviceEvent/addEvent", null);
    }

    public void updateUser(final String metaData, final ResponseCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("bundleId", bundleId);
        params.put("deviceId", deviceId);
        params.put("metaData", metaData);

        String hash = Md5Util.signParams(params, secretKey);
        params.put("hash", hash);

        sendRequest(params, "user/updateUser", callback);
    }

    /**
     * reproUrl carries the parameters in its query and is what Volley requests. The async route
     * gets the bare URL and the map separately, with the callback as user data and this object as
     * the completion listener.
     */
    private void sendRequest(final HashMap<String, String> params, String pathSuffix, final ResponseCallback callback) {
        final String fullUrl = baseUrl + "/" + pathSuffix;
        reproUrl = Utilities2.getInstance().appendQuery(params, fullUrl);
        Helpchatter.getInstance().debugLog("reproUrl = " + reproUrl);

        if (Utilities2.getInstance().isAsyncHttpSupported()) {
            HttpRequestManager.sendRequest(baseUrl + "/" + pathSuffix, false, params, callback, this);
        } else {
            StringRequest request = new StringRequest(Request.Method.GET, reproUrl,
                    response -> handleRequestSuccess(callback, response),
                    error -> handleRequestFailure(callback, error.toString()));

            if (requestQueue == null) {
                requestQueue = Volley.newRequestQueue(context);
            }
            requestQueue.add(request);
        }
    }

    private void handleRequestSuccess(ResponseCallback callback, String response) {
        connected = true;
        if (callback != null) {
            callback.onResult(true, response);
        }
    }

    /**
     * The first matching known error marks the helper disconnected and stops the search; only
     * unmatched errors are logged a second time with reproUrl.
     */
    private void handleRequestFailure(ResponseCallback callback, String error) {
        Helpchatter.getInstance().logError("Request failed: error=" + error);

        boolean isKnown = false;
        for (int i = 0; i < knownNetworkErrors.size(); i++) {
            if (error.contains(knownNetworkErrors.get(i))) {
                connected = false;
                isKnown = true;
                break;
            }
        }

        if (!isKnown) {
            Helpchatter.getInstance().logError("ServerApiHelper.handleRequestFailure: reproUrl=" + reproUrl + ",error=" + error);
        }

        if (callback != null) {
            callback.onResult(false, error);
        }
    }

    @Override
    public void onHttpRequestComplete(boolean cancelled, int statusCode, String response, Object userData, Throwable error) {
        ResponseCallback callback = (ResponseCallback) userData;

        if (statusCode == HttpURLConnection.HTTP_OK) {
            handleRequestSuccess(callback, response);
        } else {
            handleRequestFailure(callback, error.toString());
        }
    }
}
