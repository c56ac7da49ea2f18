// Stand-in for Google's consent SDK (not served by Maven Central): the consent form is a plain
// dialog on the given activity; either answer records the consent status as obtained.
package com.google.android.ump;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class UserMessagingPlatform {
    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }

    private static ConsentInformation consentInformation;

    public static synchronized ConsentInformation getConsentInformation(Context context) {
        if (consentInformation == null) consentInformation = new ConsentInformation(context);
        return consentInformation;
    }

    /** Shows the form when consent is required; otherwise reports at once that nothing was needed. */
    public static void loadAndShowConsentFormIfRequired(Activity activity, OnConsentFormDismissedListener listener) {
        ConsentInformation info = getConsentInformation(activity);
        if (info.getConsentStatus() != ConsentInformation.ConsentStatus.REQUIRED) {
            listener.onConsentFormDismissed(null);
            return;
        }
        showForm(activity, info, listener);
    }

    public static void showPrivacyOptionsForm(Activity activity, OnConsentFormDismissedListener listener) {
        ConsentInformation info = getConsentInformation(activity);
        if (info.getPrivacyOptionsRequirementStatus()
                != ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED) {
            listener.onConsentFormDismissed(new FormError(FormError.ErrorCode.INVALID_OPERATION,
                    "Privacy options are not required."));
            return;
        }
        showForm(activity, info, listener);
    }

    private static void showForm(Activity activity, ConsentInformation info, OnConsentFormDismissedListener listener) {
        DialogInterface.OnClickListener answered = (dialog, which) -> {
            info.setConsentStatus(ConsentInformation.ConsentStatus.OBTAINED);
            listener.onConsentFormDismissed(null);
        };
        new AlertDialog.Builder(activity)
                .setTitle("Your privacy")
                .setMessage("This app and its ad partners may use data from this device to personalise ads.")
                .setPositiveButton("Consent", answered)
                .setNegativeButton("Do not consent", answered)
                .setCancelable(false)
                .show();
    }
}
