package com.jalrorel.game;

import android.app.Activity;
import android.content.Context;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

/**
 * Gathers the user's consent through the User Messaging Platform before ads are requested.
 */
public final class GoogleMobileAdsConsentManager {
    private static GoogleMobileAdsConsentManager instance;
    private final ConsentInformation consentInformation;

    /** Told when gathering ends; the error is null when all went well. */
    public interface OnConsentGatheringCompleteListener {
        void consentGatheringComplete(FormError error);
    }

    private GoogleMobileAdsConsentManager(Context context) {
        this.consentInformation = UserMessagingPlatform.getConsentInformation(context);
    }

    /**
     * The first context passed is the only one used; later calls return the same instance.
     */
    public static GoogleMobileAdsConsentManager getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleMobileAdsConsentManager(context);
        }
        return instance;
    }

    /**
     * Reflects the consent last stored, so it can already be true in a later session before
     * gatherConsent finishes.
     */
    public boolean canRequestAds() {
        return consentInformation.canRequestAds();
    }

    /** Updates the consent information, then shows the consent form when one is required. */
    public void gatherConsent(
            final Activity activity, final OnConsentGatheringCompleteListener listener) {
        // Default parameters, with no test device or debug geography set.
        ConsentRequestParameters params = new ConsentRequestParameters.Builder().build();

        // The listener is called once, either with the update's error or after the form step. That
        // step's error is null when no form was needed or the form closed normally.
        consentInformation.requestConsentInfoUpdate(
                activity,
                params,
                () -> UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                        activity, listener::consentGatheringComplete),
                listener::consentGatheringComplete);
    }
}
