package com.alvolor.helpchatter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;

import com.alvolor.helpchatter.faq.FaqContentActivity;
import com.alvolor.helpchatter.faq.FaqMainActivity;
import com.alvolor.helpchatter.prefs.FaqPreferences;
import com.alvolor.pianodreams.idgetter.AndroidIDGetter;
import com.google.firebase.messaging.RemoteMessage;

import app.util.ImageUtilities;
import app.util.Utilities2;
import app.util.YouTubeUrlHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The help-chat library's facade and start. A Unity script calls init once with the app's bundle
 * id, its app key and the user's name; then the static members open the chat and FAQ screens and
 * hand events, pushes, the push token and the Unity activity's pause/resume on to the library's
 * parts. The app info that the server sends (getAppInfo) is kept, also across launches.
 */
public class Helpchatter {
    private static final String TAG = "Helpchatter";
    private static Helpchatter instance;

    private Context context;
    private boolean initialized;
    /**
     * Empty rather than null until init sets them.
     */
    private String bundleId = "";
    private String appKey = "";
    private String username = "";
    private String firebaseToken = "";
    private JSONObject appInfo = new JSONObject();
    private ShakeDetector shakeDetector;
    private Intent resumedIntent; // the Unity activity's intent while it is in front

    public static Helpchatter getInstance() {
        if (instance == null) {
            instance = new Helpchatter();
        }
        return instance;
    }

    /**
     * Sets up the library's parts and keeps the three values, so that a chat opened from a push in
     * a new process can start again (initFromBundle).
     */
    public static void init(Context context, String bundleId, String appKey, String username) {
        Helpchatter h = getInstance();
        // The application context, so this long-lived instance holds no activity.
        h.context = context.getApplicationContext();
        h.bundleId = bundleId;
        h.appKey = appKey;
        h.username = username;

        Utilities2.getInstance().init(h.context, "");
        ImageUtilities.getInstance().init(h.context);
        YouTubeUrlHelper.getInstance().init(h.context);
        FaqPreferences.setString("hcBundleId", bundleId);
        FaqPreferences.setString("hcAppKey", appKey);
        FaqPreferences.setString("hcUsername", username);
        // Saved before the helpers start, so initFromBundle in a new process can reuse them.
        FaqPreferences.save();
        // Reset, then reloaded from the last saved reply; with none saved it stays empty and the
        // getters use their defaults.
        h.appInfo = new JSONObject();
        h.setAppInfo(FaqPreferences.getString("hcAppInfo"));
        ServerApiHelper.getInstance().init(h.context, bundleId, appKey, username);
        SocketIoHelper.getInstance().setUserInfo(bundleId, username);
        // Set before the onResume call below, which does nothing while it is false.
        h.initialized = true;
        Utilities2.getInstance().fetchFirebaseToken();
        // A Unity script calls init after the activity's first onResume, so the shake watch starts here.
        if (h.resumedIntent != null) {
            onResume(h.resumedIntent);
        }
    }

    public static Context getContext() {
        return getInstance().context;
    }

    public static String getAppKey() {
        return getInstance().appKey;
    }

    public static String getUDID() {
        return AndroidIDGetter.getAndroidID(getContext());
    }

    public static void openConversation() {
        start(new Intent(getContext(), HelpchatterActivity.class));
    }

    public static void openFaq() {
        start(new Intent(getContext(), FaqMainActivity.class));
    }

    public static void openFaqContent(int index) {
        start(new Intent(getContext(), FaqContentActivity.class).putExtra("faqIndex", index));
    }

    private static void start(Intent intent) {
        // The application context starts these screens, and a start from outside an activity needs
        // a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
    }

    /**
     * Watches for shakes while the Unity activity is in front; a shake offers to send a screenshot
     * to support. The intent is the Unity activity's; its pushes are handled by
     * unityHandleNotification.
     */
    public static void onResume(Intent intent) {
        Helpchatter h = getInstance();
        // Kept even before init, so init can start the shake watch later.
        h.resumedIntent = intent;
        Activity activity = Utilities2.getInstance().getUnityActivity();
        if (!h.initialized || activity == null) {
            return;
        }
        if (h.shakeDetector == null) {
            h.shakeDetector = new ShakeDetector(() -> ShakePopupFragment.show(activity));
        }
        h.shakeDetector.start((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
    }

    public static void onPause() {
        // Cleared so an init while paused does not start the shake watch.
        getInstance().resumedIntent = null;
        if (getInstance().shakeDetector != null) {
            getInstance().shakeDetector.stop();
        }
    }

    /**
     * Keeps the push token and, once initialised, links the device and sends the token with the
     * device's metadata.
     */
    public static void setFirebaseToken(String token) {
        Helpchatter h = getInstance();
        // A null token is kept as empty.
        h.firebaseToken = token == null ? "" : token;
        // Before init the token is only kept, not sent.
        if (h.initialized) {
            ServerApiHelper.getInstance().linkDevice();
            ServerApiHelper.getInstance().logMetaData(false, null);
        }
    }

    /**
     * A push whose data holds "hc" is shown as a notification that opens the chat.
     */
    public static void handleFirebaseMessage(Context context, RemoteMessage remoteMessage) {
        Bundle data = new Bundle();
        for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
            data.putString(entry.getKey(), entry.getValue());
        }
        NotificationHelper.showNotification(context, data, HelpchatterActivity.class, -1, -1);
    }

    /**
     * The Unity activity started or renewed by a tapped help-chat notification opens the chat.
     */
    public static void unityHandleNotification(Context context, Intent intent) {
        // Only intents carrying hcClick open the chat, which gets that bundle as its own hcClick.
        if (intent != null && intent.hasExtra("hcClick")) {
            Intent chat = new Intent(context, HelpchatterActivity.class);
            chat.putExtra("hcClick", intent.getBundleExtra("hcClick"));
            chat.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(chat);
        }
    }

    public static void tagEvent(String event) {
        tagEvent(event, null);
    }

    public static void tagEvent(String event, Map<String, String> metadata) {
        // Events tagged before init are dropped, not queued.
        if (getInstance().initialized) {
            ServerApiHelper.getInstance().tagEvent(event, metadata);
        }
    }

    /**
     * Tagged as the event "_purchased", with the purchase's four values added to the metadata.
     */
    public static void tagPurchased(String itemName, String itemId, String type, String receiptId, Map<String, String> metadata) {
        // A copy, so the caller's map is unchanged and null is allowed; the four purchase keys
        // overwrite the caller's values under the same names.
        Map<String, String> data = metadata == null ? new HashMap<>() : new HashMap<>(metadata);
        data.put("itemName", itemName);
        data.put("itemId", itemId);
        data.put("type", type);
        data.put("receiptId", receiptId);
        tagEvent("_purchased", data);
    }

    public boolean isInit() {
        return initialized;
    }

    /**
     * Starts the library for a chat opened from a push when this process has not been initialised:
     * with the push's bundleId, appKey and userName where it holds them, else with the last init's.
     */
    public void initFromBundle(Context context, Bundle bundle) {
        // Does nothing once initialised, so a push never replaces a running init.
        if (initialized) {
            return;
        }
        this.context = context.getApplicationContext();
        // Each key falls back on its own: a push with only appKey uses the saved bundleId and
        // userName.
        Bundle data = bundle == null ? new Bundle() : bundle;
        init(context, data.getString("bundleId", FaqPreferences.getString("hcBundleId")),
                data.getString("appKey", FaqPreferences.getString("hcAppKey")),
                data.getString("userName", FaqPreferences.getString("hcUsername")));
    }

    public void debugLog(String message) {
        Log.d(TAG, message);
    }

    public void logError(String message) {
        Log.e(TAG, message);
    }

    public String getBundleId() {
        return bundleId;
    }

    public String getUsername() {
        return username;
    }

    public String getCompanyName() {
        return appInfo.optString("companyName", "");
    }

    public String getAppName() {
        // Without an appName the app's label is used, read through the context that init sets.
        return appInfo.optString("appName", context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());
    }

    public String getAppStoreLink() {
        return appInfo.optString("appStoreLink", "");
    }

    public boolean canSendingImage() {
        // Allowed unless the app info holds false; the same holds for videos.
        return appInfo.optBoolean("sendImage", true);
    }

    public boolean canSendingVideo() {
        return appInfo.optBoolean("sendVideo", true);
    }

    public String getFirebaseToken() {
        return firebaseToken;
    }

    /**
     * The getAppInfo reply: the company and app names, the store link, whether photos and videos
     * may be sent, and the support welcome message and name that an empty chat shows.
     */
    public void setAppInfo(String data) {
        // Null or empty input keeps the current info and its saved copy.
        if (data == null || data.isEmpty()) {
            return;
        }
        try {
            // Unparsable data leaves the previous info and its saved copy unchanged.
            appInfo = new JSONObject(data);
        } catch (JSONException e) {
            logError("Helpchatter.setAppInfo: data=" + data + ",error=" + e);
            return;
        }
        // Missing keys give empty strings, since optString defaults to "".
        MessageManager.getInstance().setSupportInfo(appInfo.optString("supportMessage"), appInfo.optString("supportName"));
        // Saved only after it parses, so init always reloads a valid reply.
        FaqPreferences.setString("hcAppInfo", data);
        FaqPreferences.save();
    }
}
