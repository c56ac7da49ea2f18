/*
 * Exercises UMPManager's static calls with a set-up activity placed in
 * UnityPlayer.currentActivity, reading results from the log lines written under UnityPlayer.TAG.
 * The first test follows consent with no network, with a network, through showing and accepting
 * the form, showing the privacy-options form, and after a reset. The second writes IABTCF keys
 * into the default shared preferences and checks the consent age derived from them and the strings
 * read back.
 */
package com.alvolor.pianodreams.ump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.android.ump.ConsentInformation.ConsentStatus;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UMPManagerTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Each test points the static current activity at a freshly set-up activity before calling
        // UMPManager.
        UnityPlayer.currentActivity = activity;
    }

    /**
     * Returns the newest message logged under the tag, or null when none has been logged.
     */
    private static String lastMessage() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(UnityPlayer.TAG);
        return logs.isEmpty() ? null : logs.get(logs.size() - 1).msg;
    }

    /**
     * Idles the looper so the dialog is shown, presses its positive button, and idles again so the
     * callbacks can write their log lines.
     */
    private static void answerForm() {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(form.isShowing());
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void consentIsRequestedShownRevokedAndReset() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, requestConsent logs OnConsentFailed(2).
        shadowOf(cm).setActiveNetworkInfo(null);
        UMPManager.requestConsent();
        assertEquals("UMPManager.OnConsentFailed(2)", lastMessage());

        shadowOf(cm).setActiveNetworkInfo(network);
        UMPManager.requestConsent();
        // Once the network is back: loaded, status REQUIRED, ads not allowed yet, privacy options
        // required.
        assertEquals("UMPManager.OnConsentLoaded(true)", lastMessage());
        assertEquals(ConsentStatus.REQUIRED, UMPManager.getConsentStatus());
        assertFalse(UMPManager.canRequestAds());
        assertTrue(UMPManager.isPrivacyOptionsRequired());

        UMPManager.showConsent();
        answerForm();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(UnityPlayer.TAG);
        // Accepting logs Shown and then Received, and afterwards both status calls return OBTAINED
        // and ads are allowed.
        assertEquals("UMPManager.OnConsentShown(true)", logs.get(logs.size() - 2).msg);
        assertEquals("UMPManager.OnConsentReceived(true)", lastMessage());
        assertEquals(ConsentStatus.OBTAINED, UMPManager.getConsentStatus());
        assertEquals(ConsentStatus.OBTAINED, UMPManager.getCachedConsentStatus());
        assertTrue(UMPManager.canRequestAds());

        AlertDialog consentForm = ShadowAlertDialog.getLatestAlertDialog();
        UMPManager.showConsentRevocation();
        answerForm();
        // Revocation shows a new dialog, not the earlier consent form.
        assertNotSame(consentForm, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("UMPManager.OnConsentReceived(true)", lastMessage());

        // After reset the status is UNKNOWN, and showConsentRevocation neither opens a dialog nor
        // writes a log line.
        UMPManager.resetConsent();
        assertEquals(ConsentStatus.UNKNOWN, UMPManager.getConsentStatus());
        assertFalse(UMPManager.isPrivacyOptionsRequired());
        AlertDialog privacyForm = ShadowAlertDialog.getLatestAlertDialog();
        int messages = ShadowLog.getLogsForTag(UnityPlayer.TAG).size();
        UMPManager.showConsentRevocation();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(privacyForm, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(messages, ShadowLog.getLogsForTag(UnityPlayer.TAG).size());
    }

    @Test
    public void readsTheConsentAgeAndStringsThatTheSdkStored() {
        // With nothing stored, the age is -1 and the consent string is empty.
        assertEquals(-1, UMPManager.getConsentAge());
        assertEquals("", UMPManager.fetchConsent());

        // Characters 1-6 "P3tAUA" encode 2024-01-01T00:00Z in tenths of a second.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("IABTCF_TCString", "CP3tAUAP3tAUAAAAAENAAAAAAAAAAAAAAAAA")
                .putString("IABTCF_PurposeConsents", "1101")
                .putString("IABTCF_AddtlConsent", "2~89~dv.").commit();
        // The expected age is the whole number of days from the encoded time to now: the
        // millisecond difference divided by 86,400,000, rounded down.
        long expected = (System.currentTimeMillis() - 1704067200000L) / 86400000L;
        assertEquals(expected, UMPManager.getConsentAge());
        assertEquals("1101", UMPManager.fetchConsent());
        assertEquals("2~89~dv.", UMPManager.fetchAdditionalConsent());

        // Base64url digits: "P-tAUA" is 2024-05-15T22:14:11.2Z.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("IABTCF_TCString", "CP-tAUAP-tAUAAAAAENAAAAAAAAAAAAAAAAA").commit();
        // The same rule with the time encoded in the second string.
        assertEquals((System.currentTimeMillis() - 1715811251200L) / 86400000L, UMPManager.getConsentAge());
    }
}
