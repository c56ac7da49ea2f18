/*
 * Singleton of app-wide helpers for linking text, formatting dates, building and signing URLs,
 * fetching the push token, keyboard, dialogs, touch feedback, storage, memory, locale and runtime
 * capability checks. init must run first: it stores the context that getString, tint, the storage,
 * locale and clipboard helpers and the dialogs use, builds the time format behind formatDate and
 * formatTime, and probes whether an async HTTP library's classes load. linkify builds on
 * extractUrls, formatDate on isSameDay, and checkMemoryAndConfirm on getAvailableMemory.
 * Touch-start coordinates live in fields of the one instance.
 */
package app.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.usage.StorageStatsManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.text.Html;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.format.Formatter;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.widget.ImageButton;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.messaging.FirebaseMessaging;
import com.alvolor.helpchatter.Helpchatter;
import com.alvolor.helpchatter.R;

import callbacks.Completion;

import hash.Md5Util;

import ui.FaqDialog;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utilities2 {
    private static Utilities2 instance;

    private Context context;
    /**
     * Null until init. "h:mm a" in Locale.US gives text such as "3:05 PM", with English AM/PM on
     * any device.
     */
    private SimpleDateFormat timeFormat;
    /**
     * Cache for getUnityActivity.
     */
    private Activity unityActivity;
    /**
     * Written on ACTION_DOWN by bindClickListener and read on ACTION_UP; every view it binds
     * shares these fields.
     */
    private float touchStartX;
    private float touchStartY;
    /**
     * False unless init loads both probed classes.
     */
    private boolean asyncHttpAvailable;


    public static Utilities2 getInstance(){
        if (instance == null){
            instance = new Utilities2();
        }
        return  instance;
    }

    // Video links are shown as "Link", all other URLs show their own text
    public Spanned linkify(String text){
        // Each distinct URL from extractUrls is wrapped in an anchor before newlines become <br />
        // tags, and the result is parsed by Html.fromHtml.
        List<String> links =  extractUrls(text);
        // A link is replaced only where no URL character follows, so never inside a longer URL.
        String end = "(?![\\w\\d:#@%/;$()~_?\\+-=\\\\\\.&])";
        for (String link : links) {
            boolean isVideoLink = YouTubeUrlHelper.getInstance().isYouTubeUrl(link) || YouTubeUrlHelper.getInstance().isVideoFile(link);
            // Pattern.quote makes characters such as . and ? in the URL match literally, and
            // Matcher.quoteReplacement keeps a $ or \ in it from being read as a group reference.
            if (isVideoLink) text = text.replaceAll(Pattern.quote(link) + end, Matcher.quoteReplacement("<a href=\"" + link + "\">Link</a>"));
            else text = text.replaceAll(Pattern.quote(link) + end, Matcher.quoteReplacement("<a href=\"" + link + "\">" + link + "</a>"));
        }
        // This runs after the anchors are inserted, because HTML parsing folds raw newlines into
        // spaces.
        String html = text.replaceAll("\n", "<br />");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT);
        } else {
            return Html.fromHtml(html);
        }
    }

    public String getString(int resourceId){
        return context.getResources().getString(resourceId);
    }

    /**
     * Calendar.getInstance uses the default time zone. A time on today's or yesterday's date reads
     * as that resource string, " | " and the h:mm a time; any other day shows the full weekday,
     * full month name, two-digit day and four-digit year. Needs init for timeFormat and context.
     */
    public String formatDate(long messageTime) {
        Calendar calendar = Calendar.getInstance();
        Date date = new Date(messageTime);
        calendar.setTime(date);
        Calendar now = Calendar.getInstance();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);

        // Days are compared as in isSameDay; "Yesterday" is the calendar day before today.
        if (isSameDay(now.getTimeInMillis(), messageTime)) {
            return getString(R.string.hc_today_text) + " | " + this.timeFormat.format(date);
        }else if (isSameDay(yesterday.getTimeInMillis(), messageTime)) {
            return getString(R.string.hc_yesterday_text) + " | " + this.timeFormat.format(date);
        }else{
            return DateFormat.format("EEEE MMMM dd, yyyy", calendar).toString();
        }
    }

    public String appendQuery(HashMap<String,String> params, String url){
        // The "?" check means only the first pair skips the "&"; keys and values are URL-encoded,
        // and HashMap order is unspecified.
        String query = (params.size() > 0) ? "?" : "";
        // Example: {"q": "a b"} on "/search" gives "/search?q=a%20b"; an empty map returns url
        // unchanged.
        for(String key : params.keySet()){
            String value = params.get(key);
            if (!query.equals("?")) query += "&";
            query += (Uri.encode(key) + "=" + Uri.encode(value));
        }
        return url + query;
    }

    /**
     * Copies each top-level field, read with getString, into a map and signs it with
     * Md5Util.signParams and the app key; the result is whatever signParams returns. A
     * JSONException stops the copy, and the fields copied up to then are still signed.
     */
    public String buildSignedUrl(JSONObject data){
        HashMap<String, String> params = new HashMap<String, String>();
        String value = "", key = "";
        JSONArray keys = data.names();
        try {

            // names() returns null for an empty object, which then signs no fields.
            for (int index = 0; keys != null && index < keys.length(); index++)  {
                key = keys.getString(index);
                value  = data.getString(key);
                params.put(key, value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return Md5Util.signParams(params, Helpchatter.getAppKey());
    }

    /**
     * Does nothing unless Google Play services report SUCCESS. The token arrives asynchronously
     * and is stored through Helpchatter.setFirebaseToken; a failed task is only logged, and the
     * caller gets no signal either way.
     */
    public void fetchFirebaseToken(){
        int availability = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        if (availability == ConnectionResult.SUCCESS){
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                if (!task.isSuccessful()) {
                    Helpchatter.getInstance().debugLog("getFirebaseToken: Fetching FCM registration token failed. error=" + task.getException());
                    return;
                }
                Helpchatter.setFirebaseToken(task.getResult());
            });
        }
    }

    /**
     * The window token comes from the focused view, so with no focus nothing is hidden.
     */
    public void hideKeyboard(Activity activity)
    {
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view != null && inputManager != null) inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public void alertMsg(Context context, int titleResId, int messageResId){
        FaqDialog alert = new FaqDialog(context);
        alert.setTitle(titleResId);
        alert.setMessageRes(messageResId);
        alert.setPositiveButtonRes(R.string.hc_button_ok, (dialog, which) -> {
            alert.dismiss();
        });
        alert.show();
    }

    /**
     * checkSize is compared with the heap headroom from getAvailableMemory. For example,
     * 24,000,000 against 20,000,000 available shows a dialog whose OK runs onConfirm and whose
     * Cancel runs onCancel, either of which may be null there. Within the headroom, onConfirm runs
     * at once on the calling thread.
     */
    public void checkMemoryAndConfirm(Context context, long checkSize, Completion onConfirm, Completion onCancel){
        long availableMemory = getAvailableMemory();
        if (checkSize > availableMemory){
            Helpchatter.getInstance().debugLog("checkSize=" + checkSize + ",availableMemory=" + availableMemory);
            FaqDialog alert = new FaqDialog(context);
            alert.setTitle(R.string.hc_popup_title);
            alert.setMessageRes(R.string.hc_available_memory_alert_message);
            alert.setPositiveButtonRes(R.string.hc_button_ok, (dialog, which) -> {
                if (onConfirm != null) onConfirm.run();
            });
            alert.setNegativeButtonRes(R.string.hc_button_cancel, (dialog, which) -> {
                if (onCancel != null) onCancel.run();
            });
            alert.show();
        }else{
            onConfirm.run();
        }
    }

    public void init(Context context, String serviceUrl){
        this.context = context;
        timeFormat = new SimpleDateFormat("h:mm a", Locale.US);
        try {
            // Class.forName throws when the async HTTP client library is absent, which leaves
            // asyncHttpAvailable false; only the log records why.
            Class.forName("cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory");
            Class.forName("cz.msebera.android.httpclient.client.HttpRequestRetryHandler");
            asyncHttpAvailable = true;
        } catch (Exception e) {
            Helpchatter.getInstance().debugLog("Not support AsyncHttpClient: " + e);
        }
    }

    /**
     * Tints a separate button while the given view is touched. Returning false lets the view's own
     * touch and click handling still run. This replaces any touch listener already set on that
     * view.
     */
    public void bindViewPressColors(View view, ImageButton button, int releaseColor, int pressColor){
        view.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)  tint(button, releaseColor);
            } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) tint(button, pressColor);
            }
            return false;
        });
    }

    /**
     * Example: down at (100, 100) and up at (108, 95) stays within 10 px on both axes and runs
     * onClick; up at (115, 100) does not. performClick runs on every ACTION_UP either way.
     */
    public void bindClickListener(View view, Completion onClick){
        view.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    touchStartX = event.getX(); touchStartY = event.getY();
                } break;
                case MotionEvent.ACTION_UP: {
                    // Only a touch that barely moved counts as a click
                    if ((Math.abs(event.getX() - touchStartX) <= 10.0F) && (Math.abs(event.getY() - touchStartY) <= 10.0F)){
                        onClick.run();
                    }
                    v.performClick();
                } break;
            }
            return false;
        });
    }

    /**
     * colorId is a color resource resolved through the stored context; MULTIPLY darkens the icon
     * by that color, so white areas take the color exactly.
     */
    public void tint(ImageButton button, int colorId){
        button.setColorFilter(ContextCompat.getColor(context, colorId), PorterDuff.Mode.MULTIPLY);
    }

    /**
     * Same press and release tinting as bindViewPressColors, but the touch is on the button
     * itself.
     */
    public void bindPressColors(ImageButton button, int releaseColor, int pressColor){
        button.setOnTouchListener((v, event) -> {
             if(event.getAction() == MotionEvent.ACTION_UP) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    tint(button, releaseColor);
                }
            }else if(event.getAction() == MotionEvent.ACTION_DOWN) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    tint(button, pressColor);
                }
            }
            return false;
        });
    }

    /**
     * Both times use the default time zone; comparing YEAR as well keeps day 40 of two different
     * years apart.
     */
    public boolean isSameDay(long timeFirst, long timeSecond){
        Calendar dateFirst = Calendar.getInstance();
        dateFirst.setTime(new Date(timeFirst));
        Calendar dateSecond = Calendar.getInstance();
        dateSecond.setTime(new Date(timeSecond));
        // The same day means the same year and the same day of the year.
        return (dateFirst.get(Calendar.YEAR) == dateSecond.get(Calendar.YEAR)
                && dateFirst.get(Calendar.DAY_OF_YEAR) == dateSecond.get(Calendar.DAY_OF_YEAR));
    }

    public boolean notificationsEnabled(Context context){
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    public boolean isViewIntent(Intent intent){
        return Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null;
    }

    /**
     * Returns {available, total} as formatted sizes; an entry stays "" when a service is missing
     * or anything throws. From API 26 the total comes from StorageStatsManager for the primary
     * volume, where a null UUID string maps to the default internal volume; below that, both
     * values come from the data directory.
     */
    public String[] getStorageInfo(boolean querySize){
        String[] result = {"", ""};
        try {
            long sizeAvailable = 0;
            long sizeTotal = 0;
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                StorageStatsManager storageStatsManager =  (StorageStatsManager) context.getSystemService(Context.STORAGE_STATS_SERVICE);
                StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
                if (storageManager != null && storageStatsManager != null){
                    sizeAvailable = Environment.getDataDirectory().getFreeSpace();
                    result[0] = Formatter.formatFileSize(context, sizeAvailable);
                    String uuidStr = storageManager.getPrimaryStorageVolume().getUuid();
                    UUID uuid = uuidStr == null ? StorageManager.UUID_DEFAULT : UUID.fromString(uuidStr);
                    sizeTotal = storageStatsManager.getTotalBytes(uuid);
                    result[1] = Formatter.formatFileSize(context, sizeTotal);
                }
            }
            else{
                sizeAvailable = Environment.getDataDirectory().getFreeSpace();
                sizeTotal = Environment.getDataDirectory().getTotalSpace();
                result[0] = Formatter.formatFileSize(context, sizeAvailable);
                result[1] = Formatter.formatFileSize(context, sizeTotal);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Heap headroom: the maximum heap minus what is in use now, which is allocated minus free. For
     * example, max 512 MB, total 100 MB and free 20 MB give 432 MB.
     */
    public long getAvailableMemory(){
        Runtime runtime = Runtime.getRuntime();
        final long used = (runtime.totalMemory() - runtime.freeMemory());
        return runtime.maxMemory() - used;
    }

    public String formatTime(long time){
        Date date = new Date(time);
        return timeFormat.format(date);
    }

    /**
     * Matches a listed scheme in any case, then one or more "//" or single-backslash separators,
     * then a run of URL characters. Duplicates are skipped by an exact, case-sensitive contains,
     * so the list keeps first-seen order and holds each string once.
     */
    public List<String> extractUrls(String input) {
        List<String> result = new ArrayList<String>();

        String regex = "((https?|ftp|gopher|telnet|file):((//)|(\\\\))+[\\w\\d:#@%/;$()~_?\\+-=\\\\\\.&]*)";

        Pattern patt = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        Matcher matcher = patt.matcher(input);
        while (matcher.find()){
            String urlStr = input.substring(matcher.start(0), matcher.end(0));
            if(result.contains(urlStr)){
                continue;
            }
            result.add(urlStr);
        }

        return result;
    }

    public void showKeyboard(Activity activity){
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Requests a forced show through toggleSoftInput; nothing happens if the service is
        // unavailable.
        if(inputManager != null) inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
    }

    /**
     * Matches only a foreground process whose name equals packageName exactly, so a secondary
     * process such as "pkg:remote" does not count. A null process list gives false.
     */
    public boolean isAppInForeground(Context context, String packageName) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
        if (appProcesses == null) return false;
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    public String getCountry(){
        // Uses the first configured locale from API 24 and the legacy locale field before that.
        // The country name is in English, such as "Germany" for de_DE, and is empty when the
        // locale has no country.
        Locale currentLocale = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? context.getResources().getConfiguration().getLocales().get(0) : context.getResources().getConfiguration().locale;
        return currentLocale.getDisplayCountry(Locale.US);
    }

    public void copyToClipboard(String text){
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Copied Text", text);
        clipboard.setPrimaryClip(clip);
    }

    public String getLanguage(){
        // Same locale choice as getCountry; returns the language code, such as "en".
        Locale currentLocale = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? context.getResources().getConfiguration().getLocales().get(0) : context.getResources().getConfiguration().locale;
        return currentLocale.getLanguage();
    }

    public Activity getUnityActivity(){
        // The lookup runs reflectively so there is no compile-time dependency on Unity; a failure
        // is logged and retried on the next call because the field stays null, and a destroyed
        // activity is looked up again.
        if (unityActivity == null || unityActivity.isDestroyed()){
            try {
                Class<?> clazz = Class.forName("com.unity3d.player.UnityPlayer");
                Field currentActivityField = clazz.getDeclaredField("currentActivity");
                // currentActivity is static, so the object passed to get is ignored.
                unityActivity = (Activity)currentActivityField.get(clazz);
            } catch (Exception e) {
                Helpchatter.getInstance().logError("Utilities.getUnityActivity: error=" + e);
            }
        }
        return unityActivity;
    }

    public boolean isAsyncHttpSupported() {
        return asyncHttpAvailable;
    }

    public boolean isEs6Supported() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) return false;

        try {
            String ua = WebSettings.getDefaultUserAgent(context);
            Helpchatter.getInstance().debugLog("Default User Agent: " + ua);
            for (String part : ua.split(" ")) {
                if (part.startsWith("Chrome/")) {
                    int major = Integer.parseInt(part.split("/")[1].split("\\.")[0]);
                    return major >= 61;
                }
            }
        } catch (Exception e) {
            Helpchatter.getInstance().logError("Utilities.isSupportES6: Error! " + e);
        }

        return false;
    }

    /**
     * OK builds an ACTION_SEND plain-text intent with a fixed recipient, a subject, and a body
     * listing app name, package, device id, version name, model and SDK level; Cancel only closes
     * the dialog. A missing package entry, or no app to handle the intent, is caught and printed.
     */
    public void showSystemErrorDialog(){
        FaqDialog alert = new FaqDialog(context);
        alert.setTitle(R.string.hc_system_error_title);
        alert.setMessageRes(R.string.hc_system_error_message);
        alert.setPositiveButtonRes(R.string.hc_button_ok, (dialog, which) -> {
            try {
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("text/plain");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{ "support@helpdesk.example" });
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.hc_system_error_email_subject));

                String udid = Helpchatter.getUDID();
                String model = Build.MODEL;
                String osVersion = "" + Build.VERSION.SDK_INT;

                String packageName = "null";
                String appName = "null";
                String appVersionName = "null";

                // Throws NameNotFoundException if the package can't be found, which the catch
                // below handles.
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                if (info != null) {
                    appName = info.applicationInfo.loadLabel(context.getPackageManager()).toString();
                    packageName = info.packageName;
                    appVersionName = info.versionName;
                }

                // The Technical line joins the version name, a fixed literal, the model and the
                // SDK level with slashes.
                String body = "App Name: "+appName+"("+packageName+")"
                        + "\nUDID: "+udid
                        + "\nTechnical: "+appVersionName+"/20.0.3.3/"+model+"/"+osVersion
                        + "\n\n(" + getString(R.string.hc_system_error_email_description) + ")";
                emailIntent.putExtra(Intent.EXTRA_TEXT, body);
                // The stored context is the application context, which needs a new task.
                emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(emailIntent);
            } catch (PackageManager.NameNotFoundException | ActivityNotFoundException e) {
                e.printStackTrace();
            }
        });
        alert.setNegativeButtonRes(R.string.hc_button_cancel, null);
        alert.show();
    }
}
