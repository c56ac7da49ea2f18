/*
 * Bridges Google's User Messaging Platform consent flow to Unity. Unity-side code calls these
 * static methods, and results come back as UnitySendMessage calls to a Unity object named
 * "UMPManager", using OnConsentLoaded, OnConsentShown, OnConsentReceived and OnConsentFailed.
 * requestConsent refreshes the consent info. showConsent and showConsentRevocation post the form
 * display to the main thread. Queries for status, ad permission and privacy options all read the
 * one shared ConsentInformation. Other getters read IAB TCF values and an SDK preferences file
 * through UnityPlayer.currentActivity, so that activity must exist when they run.
 */
package com.alvolor.pianodreams.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.unity3d.player.UnityPlayer;

public class UMPManager {
    /**
     * Shared by every method through currentConsentInformation, and null until that method first
     * runs.
     */
    private static ConsentInformation consentInformation;

    /**
     * Fetches the instance lazily with the activity that is current at the first call. Later calls
     * return that same cached object, even if UnityPlayer.currentActivity has changed since.
     */
    public static ConsentInformation currentConsentInformation() {
        if (consentInformation == null) {
            consentInformation = UserMessagingPlatform.getConsentInformation(UnityPlayer.currentActivity);
        }
        return consentInformation;
    }

    public static int getConsentStatus() {
        Log.d("UMP", "UMP getConsentStatus.");
        return currentConsentInformation().getConsentStatus();
    }

    public static void requestConsent() {
        Log.d("UMP", "UMP Starting request.");
        // The request marks the user as not under the age of consent.
        ConsentRequestParameters params = new ConsentRequestParameters.Builder()
            .setTagForUnderAgeOfConsent(false)
            .build();
        Log.d("UMP", UnityPlayer.currentActivity + "");
        // Both callbacks report to Unity. Success logs the new status and sends OnConsentLoaded.
        // Failure logs the code and message, then sends OnConsentFailed with the error code as a
        // decimal string.
        currentConsentInformation().requestConsentInfoUpdate(
                UnityPlayer.currentActivity,
                params,
                () -> {
                    printStatus("after request");
                    consentLoaded();
                },
                (FormError formError) -> {
                    Log.w(
                        "UMP",
                        String.format(
                            "%s: %s",
                            "UMP Error: " + formError.getErrorCode(),
                            formError.getMessage()
                        )
                    );
                    consentFailed(formError.getErrorCode() + "");
                });
    }

    public static void loadShowConsentFormIfRequired() {
        // The status is read before the form is loaded. OnConsentShown is sent only when it is
        // REQUIRED, and this message reaches Unity before any form result.
        int status = currentConsentInformation().getConsentStatus();
        if (status == ConsentInformation.ConsentStatus.REQUIRED) consentShown();

        // The SDK shows the form only when one is required. Its callback gets null on success and
        // sends OnConsentReceived. A FormError is instead reported through OnConsentFailed, and
        // the early return skips the status log.
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                UnityPlayer.currentActivity,
                (FormError formError) -> {
                    if (formError != null) {
                        Log.w(
                            "UMP",
                            String.format(
                                "%s: %s",
                                "UMP Error: " + formError.getErrorCode(),
                                formError.getMessage()
                            )
                        );
                        consentFailed(formError.getErrorCode() + "");
                        return;
                    }
                    printStatus("after load");
                    consentGathered();
                }
        );
    }

    /**
     * Posts the form work to the main looper with no delay, so callers on another thread, such as
     * Unity's, do not touch the UI directly.
     */
    public static void showConsent() {
        UMPManager.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UMPManager.loadShowConsentFormIfRequired();
            }
        }, 0L);
    }

    /**
     * Answers from whatever consent info the shared ConsentInformation last holds.
     */
    public static boolean canRequestAds() {
        return currentConsentInformation().canRequestAds();
    }

    public static void consentLoaded() {
        Log.d("UMP", "UMP Consent Loaded.");
        UnityPlayer.UnitySendMessage("UMPManager", "OnConsentLoaded", "true");
    }

    public static void consentShown() {
        Log.d("UMP", "UMP Consent Shown.");
        UnityPlayer.UnitySendMessage("UMPManager", "OnConsentShown", "true");
    }

    public static void consentGathered() {
        Log.d("UMP", "UMP Consent Gathered.");
        UnityPlayer.UnitySendMessage("UMPManager", "OnConsentReceived", "true");
    }

    public static void consentFailed(String error) {
        Log.d("UMP", "UMP Consent Failed.");
        UnityPlayer.UnitySendMessage("UMPManager", "OnConsentFailed", error);
    }

    /**
     * Only writes a log line. A status outside the four listed cases logs nothing, since there is
     * no default branch.
     */
    private static void printStatus(String arg) {
        switch (currentConsentInformation().getConsentStatus()) {
            case ConsentInformation.ConsentStatus.OBTAINED:
                Log.d("UMP", "UMP status : obtained, " + arg);
                break;
            case ConsentInformation.ConsentStatus.REQUIRED:
                Log.d("UMP", "UMP status : required, " + arg);
                break;
            case ConsentInformation.ConsentStatus.NOT_REQUIRED:
                Log.d("UMP", "UMP status : not required, " + arg);
                break;
            case ConsentInformation.ConsentStatus.UNKNOWN:
                Log.d("UMP", "UMP status : unknown, " + arg);
        }
    }

    /**
     * Reads the int stored under consent_status in that private preferences file, returning 0 when
     * the key is absent. It needs a non-null current activity.
     */
    public static int getCachedConsentStatus() {
        Activity activity = UnityPlayer.currentActivity;
        SharedPreferences sharedPref = activity.getSharedPreferences(
                "__GOOGLE_FUNDING_CHOICE_SDK_INTERNAL__",
                Context.MODE_PRIVATE
        );
        return sharedPref.getInt("consent_status", 0);
    }

    /**
     * Returns whole days since the stored TC string was created, or -1 when no IABTCF_TCString is
     * present.
     */
    public static long getConsentAge() {
        String iabcString =
                PreferenceManager.getDefaultSharedPreferences(UnityPlayer.currentActivity)
                        .getString("IABTCF_TCString", null);
        if (iabcString == null) {
            Log.d("UMP", "UMP Consent Days -1");
            return -1;
        } else {
            // Characters 1 through 6 (end index 7 is exclusive) are the TC string's creation time
            // in tenths of a second, in base64url. The loop maps each character to its alphabet
            // index, 'A' as 0 up to '_' as 63, and shifts the running total left by 6 bits each
            // step.
            String encodedTimeAtConsentInTenthOfSeconds = iabcString.substring(1, 7);
            long timeAtConsentInTenthOfSeconds = 0;
            // Each character adds 6 bits, so "BAAAAA" gives 64^5 = 1073741824 tenths.
            for (int i = 0; i < encodedTimeAtConsentInTenthOfSeconds.length(); i++)
                timeAtConsentInTenthOfSeconds =
                        64 * timeAtConsentInTenthOfSeconds +
                        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".indexOf(encodedTimeAtConsentInTenthOfSeconds.charAt(i));

            // Tenths times 100 gives epoch milliseconds. The elapsed milliseconds divided by
            // 86,400,000 per day truncate to whole days, so 129,600,000 ms, which is 1.5 days,
            // yields 1.
            long consentAge =
                    (System.currentTimeMillis() - timeAtConsentInTenthOfSeconds * 100) / (1000 * 60 * 60 * 24);
            Log.d("UMP", "UMP Consent Days :" + consentAge);
            return consentAge;
        }
    }

    /**
     * Returns the IABTCF_PurposeConsents value as stored, or an empty string when it is absent.
     * fetchAdditionalConsent below does the same for IABTCF_AddtlConsent.
     */
    public static String fetchConsent() {
        String iabcString =
                PreferenceManager.getDefaultSharedPreferences(UnityPlayer.currentActivity)
                        .getString("IABTCF_PurposeConsents", "");
        Log.d("UMP", "UMP Check Consent :" + iabcString);
        return iabcString;
    }

    public static String fetchAdditionalConsent() {
        String iabcString =
                PreferenceManager.getDefaultSharedPreferences(UnityPlayer.currentActivity)
                        .getString("IABTCF_AddtlConsent", "");
        Log.d("UMP", "UMP Check Additional Consent :" + iabcString);
        return iabcString;
    }

    /**
     * Clears the SDK's stored consent state through the shared instance.
     */
    public static void resetConsent() {
        currentConsentInformation().reset();
        Log.d("UMP", "UMP Reset Consent.");
    }

    /**
     * When the SDK does not report privacy options as REQUIRED, it returns without sending any
     * Unity message. Otherwise it posts the privacy form to the main looper.
     */
    public static void showConsentRevocation() {
        if (isPrivacyOptionsRequired() == false) {
            Log.d("UMP", "UMP Privacy Option not required.");
            return;
        }

        Log.d("UMP", "UMP start showing consent revocation.");
        UMPManager.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        UMPManager.showPrivacyOptionsFormRequest();
                    }
                }, 0L
        );
    }

    public static boolean isPrivacyOptionsRequired() {
        return currentConsentInformation().getPrivacyOptionsRequirementStatus() ==
            ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
    }

    /**
     * On success it sends OnConsentShown and then OnConsentReceived, in that order. On a FormError
     * it sends only OnConsentFailed, carrying the error code.
     */
    private static void showPrivacyOptionsFormRequest() {
        UserMessagingPlatform.showPrivacyOptionsForm(
                UnityPlayer.currentActivity,
                formError -> {
                    if (formError != null) {
                        Log.d("UMP", "formError ");
                        consentFailed(formError.getErrorCode() + "");
                    } else {
                        printStatus("after privacy form");
                        consentShown();
                        consentGathered();
                    }
                }
        );
    }

    /**
     * Builds a new main-looper Handler on every call. A positive delay uses postDelayed, while
     * zero or a negative value posts at once. Both callers shown pass 0.
     */
    public static void runOnUiThread(final Runnable runnable, long millis) {
        Handler handler = new Handler(Looper.getMainLooper());

        if (millis > 0) {
            handler.postDelayed(runnable, millis);
        } else {
            handler.post(runnable);
        }
    }
}
