/*
 * Loads and shows interstitial and rewarded AdMob ads for a native game, all through static state
 * shared by every instance. onCreate captures the host activity, gathers consent and, once ads may
 * be requested, initializes the Mobile Ads SDK a single time; the native side enables each format
 * by passing its ad unit id. A format loads only while the SDK is initialized, the format is
 * started, no ad is cached and no load is in flight. These conditions are rechecked when
 * initialization completes, on each start call, and after a shown ad is dismissed or fails to
 * show, which keeps one ad cached. Earned rewards are reported back through a native method.
 */
package com.jalrorel.game;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.ump.FormError;
import com.jalrorel.sdk.android.AbstractActivityEventListener;
import com.ideaworks3d.marmalade.LoaderActivity;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class s4eAdmobAds extends AbstractActivityEventListener {
    /**
     * Host activity, copied in onCreate. Every load, show and toast uses it, so onCreate must run
     * before any other method here.
     */
    public static Activity ONA = null;

    /**
     * Ad unit ids stay empty until the start methods store the ids passed in from the native side.
     */
    private static String AD_UNIT_ID_INTER = "";
    private static String AD_UNIT_ID_RV = "";

    /**
     * Set by the first initializeMobileAdsSdk call, so the initialize that carries the loading
     * listener runs at most once even though both the consent callback and onCreate call it.
     */
    private static final AtomicBoolean isMobileAdsInitializeCalled = new AtomicBoolean(false);

    private static final String TAG = s4eAdmobAds.class.getSimpleName();
    private static boolean needLog = false;

    // use consent form
    private static GoogleMobileAdsConsentManager googleMobileAdsConsentManager;

    /**
     * Set when initialization completes. Together with the two started flags, it gates every load.
     * A started flag is true only after its start method received an id longer than five
     * characters.
     */
    private static boolean sdkInited = false;
    private static boolean interStarted = false;
    private static boolean rvStarted = false;


    /////////////////////////////////////////////////       INTERSTITIAL
    private static InterstitialAd mInterstitialAd = null;
    /**
     * True from the moment a load request is sent until either load callback runs, which prevents
     * a second request while one is in flight.
     */
    private static boolean isInterLoading = false;		// mutex

    private static InterstitialAdLoadCallback interstitialLoadCallback = new InterstitialAdLoadCallback() {
        @Override
        public void onAdLoaded(InterstitialAd interstitialAd) {

            isInterLoading = false;

            mInterstitialAd = interstitialAd;
            Log.i(TAG, "!!! onAdLoaded inter");

            if (needLog) {
                showErr("onAdLoaded inter"); // DEBUG
            }
            // Attaching the full-screen callback here means that when a shown interstitial is
            // dismissed or fails, the cache is cleared and the next ad is requested.
            mInterstitialAd.setFullScreenContentCallback(interstitialFullScreenCallback);
        }

        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {
            Log.i(TAG, "!!! inter onAdFailedToLoad " + loadAdError.getMessage());

            isInterLoading = false;
            // No retry happens here; the next load comes from a later start call, a show attempt
            // or initialization completing.
            mInterstitialAd = null;

            if (needLog) {
                String error =
                        String.format(
                                Locale.US,
                                "!!! domain: %s, code: %d, message: %s",
                                loadAdError.getDomain(),
                                loadAdError.getCode(),
                                loadAdError.getMessage());

                showErr("onAdFailedToLoad() with error: " + error);  // DEBUG
                Log.i(TAG, "!!! onAdFailedToLoad() with error: " + error);
            }
        }
    };

    static FullScreenContentCallback interstitialFullScreenCallback = new FullScreenContentCallback() {
        @Override
        public void onAdClicked() {

            if (needLog) {
                // Called when a click is recorded for an ad.
                Log.d(TAG, "!!! Ad was clicked.");
            }
        }

        @Override
        public void onAdDismissedFullScreenContent() {

            mInterstitialAd = null;

            if (needLog) {
                // Called when ad is dismissed.
                // Set the ad reference to null so you don't show the ad a second time.
                Log.i(TAG, "!!! The ad was dismissed.");
            }
            // Reloads at once so another interstitial is cached for the next show.
            // loadInterstitialAd skips the load if the format is no longer started.
            loadInterstitialAd();
        }

        @Override
        public void onAdFailedToShowFullScreenContent(AdError adError) {

            // An ad that failed to show is dropped like a dismissed one, and a fresh load is
            // queued.
            mInterstitialAd = null;

            if (needLog) {
                // Called when ad fails to show.
                Log.i(TAG, "!!! The ad failed to show.");
            }

            loadInterstitialAd();
        }

        @Override
        public void onAdShowedFullScreenContent() {

            if (needLog) {
                // Called when ad is shown.
                Log.i(TAG, "!!! The ad was shown.");
            }
        }

        @Override
        public void onAdImpression() {

            if (needLog) {
                // Called when an impression is recorded for an ad.
                Log.d(TAG, "!!! Ad recorded an impression.");
            }
        }
    };


    /////////////////////////////////////////////////    REWARDED VIDEO

    private static RewardedAd mRewardedAd = null;
    /**
     * Same role as isInterLoading, for rewarded ads.
     */
    private static boolean isRWLoading = false; // mutex

    private static RewardedAdLoadCallback rewardedLoadCallback = new RewardedAdLoadCallback() {

        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {
            Log.i(TAG, "!!! rv onAdFailedToLoad" + loadAdError.getMessage());

            if (needLog) {
                showErr("onAdFailedToLoad");
            }
            // Clearing the flag lets a later loadRewardedAd retry; nothing retries from here.
            mRewardedAd = null;
            isRWLoading = false;
        }


        @Override
        public void onAdLoaded(RewardedAd rewardedAd) {
            mRewardedAd = rewardedAd;
            // The callback is attached before the loading flag clears, so when this ad is
            // dismissed or fails to show, loadRewardedAd fetches the next one.
            mRewardedAd.setFullScreenContentCallback(rewardedFullScreenCallback);

            Log.i(TAG, "!!! onAdLoaded RV");
            if (needLog) {
                showErr("onAdLoaded RV");
            }
            isRWLoading = false;
        }
    };

    static FullScreenContentCallback rewardedFullScreenCallback = new FullScreenContentCallback() {
        @Override
        public void onAdClicked() {
            if (needLog) {
                Log.i(TAG, "!!! Ad was clicked.");
            }
        }

        @Override
        public void onAdImpression() {
            if (needLog) {
                Log.i(TAG, "!!! Ad recorded an impression.");
            }
        }

        @Override
        public void onAdShowedFullScreenContent() {
            if (needLog) {
                Log.i(TAG, "!!! Ad showed fullscreen content.");
                showErr("onAdShowedFullScreenContent");
            }
        }

        @Override
        public void onAdFailedToShowFullScreenContent(AdError adError) {
            if (needLog) {
                Log.i(TAG, "!!! onAdFailedToShowFullScreenContent");
                showErr("onAdFailedToShowFullScreenContent");
            }
            //Called when ad fails to show.
            mRewardedAd = null;

            // Drops the ad that could not be shown and requests a replacement.
            loadRewardedAd();
        }

        @Override
        public void onAdDismissedFullScreenContent() {
            // Called when ad is dismissed.

            mRewardedAd = null;
            // reloads
            if (needLog) {
                Log.i(TAG, "!!! onAdDismissedFullScreenContent");
                showErr("onAdDismissedFullScreenContent");
            }
            // Dismissal only triggers the reload. The reward itself is reported from the listener
            // passed to show, not from here.
            loadRewardedAd();
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {

        ONA = LoaderActivity.m_Activity;

        if (needLog)
            Log.i(TAG, "!!! ADMOB onCreate ");

        Log.v(TAG, "!!! Google Mobile Ads SDK Version: " + MobileAds.getVersion());

        // The consent manager is a shared instance built from the application context. Its
        // canRequestAds decides every initialize and reload path below.
        googleMobileAdsConsentManager =
                GoogleMobileAdsConsentManager.getInstance(ONA.getApplicationContext());

        // This first initialize runs only when consent already allows ads; the guarded initialize
        // below still runs its own listener, which sets sdkInited.
        if (googleMobileAdsConsentManager.canRequestAds()) {
            MobileAds.initialize(ONA, new OnInitializationCompleteListener() {

                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                }
            });
        }

        // gatherConsent reports through this callback. When consent now allows ads, the callback
        // starts the guarded initialize, which does nothing if the call at the end of onCreate
        // already ran it.
        googleMobileAdsConsentManager.gatherConsent(
                ONA,
                (FormError consentError) -> {
                        if (consentError != null) {
                            // consent gathering failed.
                            Log.w(TAG, String.format("!!! %s: %s", consentError.getErrorCode(), consentError.getMessage()));
                        }

                        if (googleMobileAdsConsentManager.canRequestAds()) {
                            initializeMobileAdsSdk();
                        }
                });

        // Covers consent that already allows ads, so loading can begin without waiting for the
        // consent callback.
        if (googleMobileAdsConsentManager.canRequestAds()) {
            initializeMobileAdsSdk();
        }
    }

    private static void initializeMobileAdsSdk() {
        Log.v(TAG, "!!! initializeMobileAdsSdk()");

        // getAndSet returns the previous value: the first caller sees false and continues, and
        // each later caller sees true and returns.
        if (isMobileAdsInitializeCalled.getAndSet(true)) {
            return;
        }
        // Initialize the Mobile Ads SDK.
        MobileAds.initialize(ONA, new OnInitializationCompleteListener() {
            @Override public void onInitializationComplete(InitializationStatus initializationStatus) {

                if (needLog) {
                    Log.v(TAG, "!!! onInitializationComplete()");
                    Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();

                    for (String adapterClass : statusMap.keySet()) {
                        AdapterStatus status = statusMap.get(adapterClass);
                        Log.d(TAG, String.format("!!! Adapter name: %s, Description: %s, Latency: %d", adapterClass, status.getDescription(), status.getLatency()));
                    }
                }
                // A start method called before initialization finished only records its id, so
                // those formats are loaded here. Formats started after this point load from their
                // own start call.
                sdkInited = true;
                if (interStarted) {
                    loadInterstitialAd();
                }
                if (rvStarted) {
                    loadRewardedAd();
                }
            }
        });
    }

    // start caching inter
    private static void loadInterstitialAd() {
        // All four conditions must hold. For example, a start call before initialization only
        // records the id, and a call while an ad is cached or loading does nothing.
        if (sdkInited && interStarted && (mInterstitialAd == null) && !isInterLoading) {
            try {
                isInterLoading = true;  // mutex

                AdRequest adRequest = new AdRequest.Builder().build();
                // The result arrives later in interstitialLoadCallback, which clears
                // isInterLoading.
                InterstitialAd.load(
                        ONA,
                        AD_UNIT_ID_INTER,
                        adRequest,
                        interstitialLoadCallback);
            } catch (IllegalArgumentException ex) {
                if (needLog)
                    Log.i(TAG, "!!! admob " + ex.getMessage());
            }
        }
    }

    // start caching RV
    public static void loadRewardedAd() {
        if (sdkInited && rvStarted && (mRewardedAd == null) && !isRWLoading) {
            try {
                // check
                if (mRewardedAd == null) {
                    isRWLoading = true;
                    AdRequest adRequest = new AdRequest.Builder().build();
                    RewardedAd.load(
                            ONA,
                            AD_UNIT_ID_RV,
                            adRequest,
                            rewardedLoadCallback);
                }
            } catch (IllegalArgumentException ex) {
                if (needLog)
                    Log.i(TAG, "!!! admob " + ex.getMessage());
            }
        }
    }

    /**
     * Implemented in native code. It is called with widget id 0 once the user earns the reward.
     */
    public static native void RewardedVideoEndedSuccessCallback(int widgetId);


    // =====================================================   PUBLIC FUNC
    public static void showErr(String text) {
        // need to start toast from ui thread
        ONA.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(ONA, text, Toast.LENGTH_SHORT).show();
            }
        });
        // Only a hint to the scheduler; the toast itself still appears later on the UI thread.
        Thread.yield();
    }

    // RV allow  start request
    public void s4eAdmobAdsRVstart(String id) {
        AD_UNIT_ID_RV = id;
        // Ids of five characters or fewer disable the format. For example, a three-character id
        // leaves rvStarted false, while an eight-character id sets it.
        rvStarted = (AD_UNIT_ID_RV.length() > 5);

        if (needLog) {
            Log.i(TAG, "!!! AD_UNIT_ID_RV = <" + AD_UNIT_ID_RV + ">");
            Log.i(TAG, "!!! rvStarted = <" + rvStarted + ">");
        }

        // If the SDK is not ready yet, the load waits for the initialization listener, which
        // checks rvStarted.
        if (sdkInited && rvStarted) {
            loadRewardedAd();
        }
    }

    // INTER allow start request
    public void s4eAdmobAdsInterstart(String id) {
        AD_UNIT_ID_INTER = id;
        // Uses the same threshold as the rewarded id: only ids longer than five characters enable
        // interstitials.
        interStarted = (AD_UNIT_ID_INTER.length() > 5);

        if (needLog) {
            Log.i(TAG, "!!! AD_UNIT_ID_INTER = <" + AD_UNIT_ID_INTER + ">");
            Log.i(TAG, "!!! interStarted = <" + interStarted + ">");
        }

        if (sdkInited && interStarted) {
            loadInterstitialAd();
        }
    }

    // prepared? inter
    public boolean s4eAdmobAdsIsInter() {
        // True only while a loaded interstitial is cached. It turns false once that ad is
        // dismissed or fails to show.
        return (mInterstitialAd != null);
    }

    // prepared? rv
    public boolean s4eAdmobAdsIsVideo() {
        return (mRewardedAd != null);
    }

    // show inter
    public void s4eAdmobAdsInterShow() {
        if (!interStarted) {
            return;
        }
        if (mInterstitialAd != null) {
            // The full-screen callback attached at load time clears the cache and requests a new
            // ad after this show ends.
            mInterstitialAd.show(ONA);
        } else {
            if (needLog)
                showErr("Ad did not load");

            // With nothing cached, a new load is requested only when consent allows ads.
            // loadInterstitialAd still skips it if the SDK is not ready or a load is already in
            // flight.
            if (googleMobileAdsConsentManager.canRequestAds()) {
                loadInterstitialAd();
            }
        }
    }

    // show RV
    public void s4eAdmobAdsRVshow() {
        // A missing rewarded ad is not reloaded here. Reloads come from the start call,
        // initialization and the full-screen callbacks.
        if (mRewardedAd == null) {
            if (needLog)
                Log.i(TAG, "!!! The rewarded ad wasn't ready yet.");

            return;
        }

        if (mRewardedAd != null) {
            if (needLog)
                Log.i(TAG, "!!! Starting RW Ad... ");

            mRewardedAd.show(ONA, new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(RewardItem rewardItem) {
                    // Handle the reward.
                    if (needLog) {
                        Log.i(TAG, "!!! The user earned the rewardt");
                        int rewardAmount = rewardItem.getAmount();
                        String rewardType = rewardItem.getType();
                        Log.i(TAG, "!!! rewardAmount = <" + rewardAmount + ">");
                        Log.i(TAG, "!!! rewardType = <" + rewardType + ">");
                    }
                    // Reports the reward to native code. This runs only when the SDK signals an
                    // earned reward, not when the ad is merely closed.
                    RewardedVideoEndedSuccessCallback(0);
                }
            });
        }
    }
}
