/*
 * Keeps one shared User Messaging Platform consent state so ad code can gather consent, check
 * whether ads may be requested, and reopen the privacy options form. Callers get the instance with
 * getInstance and then call gatherConsent from an activity. canRequestAds and
 * isPrivacyOptionsRequired read the same ConsentInformation, so their answers follow the latest
 * completed update.
 */
package com.prinotra.android.BestieCam.libapi;

import android.app.Activity;
import android.content.Context;

import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

public class GoogleMobileAdsConsentManager {
    private final ConsentInformation consentInformation;
    private static GoogleMobileAdsConsentManager instance = null;
    public boolean canRequestAds() { return consentInformation.canRequestAds(); }

    /**
     * Refreshes consent information, then loads and shows the consent form only when the SDK
     * reports one is needed. The listener receives the form's result, or the update's error if the
     * request itself fails.
     */
    public void gatherConsent(Activity activity, final ConsentFormListener listener) {
        // The request carries the EEA debug geography, so the consent check is built as if the
        // device were in the EEA.
        ConsentDebugSettings debugSettings = new ConsentDebugSettings.Builder(activity)
                .setDebugGeography(ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA)
                .build();
        ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                .setConsentDebugSettings(debugSettings)
                .build();
        consentInformation.requestConsentInfoUpdate(activity, params,
                () -> UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity, formError ->
                        listener.onFormDismissed(formError)
                ),
                formError -> listener.onFormDismissed(formError)
        );
    }

    /**
     * Only REQUIRED counts; any other status, including the one before an update has completed,
     * yields false.
     */
    public boolean isPrivacyOptionsRequired() {
        return consentInformation.getPrivacyOptionsRequirementStatus() == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
    }

    public void showPrivacyOptionsForm(Activity activity, ConsentForm.OnConsentFormDismissedListener onConsentFormDismissedListener) {
        UserMessagingPlatform.showPrivacyOptionsForm(activity, onConsentFormDismissedListener);
    }

    public interface ConsentFormListener {
        void onFormDismissed(FormError formError);
    }

    private GoogleMobileAdsConsentManager(Context context) {
        consentInformation = UserMessagingPlatform.getConsentInformation(context);
    }

    /**
     * The first call's context builds the ConsentInformation; later calls return that same
     * instance and ignore their context.
     */
    public static GoogleMobileAdsConsentManager getInstance(Context context) {
        if (instance == null)
            instance = new GoogleMobileAdsConsentManager(context);
        return instance;
    }
}
