/*
 * Tests s4eAdmobAds after a SuperVideosActivity has been set up. Setup gathers consent and starts
 * Mobile Ads. The tests then check that interstitials and rewarded videos load, show once, clear,
 * and load again. Loading and showing are posted to the main looper, so tests either idle it or
 * run a single task. Running one task shows the state after a dismissal but before the next load.
 * Game.calls records what reaches the game.
 */
package com.jalrorel.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.ump.UserMessagingPlatform;
import com.ideaworks3d.marmalade.LoaderActivity;

import gameside.Game;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

import source.android.SuperVideosActivity;

/** The ads' state is static and lives on from test to test, as it does in the game. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private static final String INTER_ID = "ca-app-pub-0000/inter";
    private static final String VIDEO_ID = "ca-app-pub-0000/video";

    private Activity activity;
    private s4eAdmobAds ads;

    @Before
    public void createAfterTheActivity() {
        activity = Robolectric.buildActivity(SuperVideosActivity.class).setup().get();
        ads = new s4eAdmobAds();
    }

    @Test
    public void startGathersConsentAndInitializes() {
        // Setting up the activity makes it both LoaderActivity.m_Activity and s4eAdmobAds.ONA.
        assertSame(activity, LoaderActivity.m_Activity);
        assertSame(activity, s4eAdmobAds.ONA);
        idle();
        // Consent gathering finishes on the main looper, so the check follows an idle.
        assertTrue(GoogleMobileAdsConsentManager.getInstance(activity).canRequestAds());
        ads.s4eAdmobAdsInterstart(INTER_ID);
        idle();
        assertTrue(ads.s4eAdmobAdsIsInter());
    }

    /** Shadowing Mobile Ads gives this test a sandbox of its own, where no consent is known yet. */
    @Test
    @Config(shadows = ConsentAtInitialize.class)
    public void mobileAdsIsInitializedOnlyOnceConsentAllowsAds() {
        idle();
        // The shadow must have seen exactly one initialize call, made when consent already allowed
        // ads.
        assertEquals(List.of(true), ConsentAtInitialize.canRequestAds);
    }

    @Implements(MobileAds.class)
    public static class ConsentAtInitialize {
        static final List<Boolean> canRequestAds = new ArrayList<>();

        @Implementation
        protected static void initialize(Context context, OnInitializationCompleteListener listener) {
            // The shadow replaces the real start of Mobile Ads and records, for each initialize
            // call, whether ads could be requested at that moment.
            canRequestAds.add(UserMessagingPlatform.getConsentInformation(context).canRequestAds());
        }
    }

    @Test
    public void interstitialIsShownThenTheNextOneLoads() {
        ads.s4eAdmobAdsInterstart(INTER_ID);
        idle();
        assertTrue(ads.s4eAdmobAdsIsInter());
        ads.s4eAdmobAdsInterShow();
        // One task covers the show and the dismissal but not the reload that follows it. The
        // cleared state is checked here, and the idle then loads the next ad.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertFalse("dismissed ad cleared", ads.s4eAdmobAdsIsInter());
        idle();
        assertTrue(ads.s4eAdmobAdsIsInter());
    }

    @Test
    public void rewardReachesTheGameThenTheNextVideoLoads() {
        ads.s4eAdmobAdsRVstart(VIDEO_ID);
        idle();
        assertTrue(ads.s4eAdmobAdsIsVideo());
        Game.calls.clear();
        ads.s4eAdmobAdsRVshow();
        shadowOf(Looper.getMainLooper()).runOneTask();
        // The reward reaches the game as a single call with argument 0, made before the next video
        // loads.
        assertEquals(List.of("RewardedVideoEndedSuccessCallback(0)"), Game.calls);
        assertFalse("dismissed video cleared", ads.s4eAdmobAdsIsVideo());
        idle();
        assertTrue(ads.s4eAdmobAdsIsVideo());
    }

    @Test
    public void idOfFiveCharactersKeepsTheAdTypeOff() {
        ads.s4eAdmobAdsInterstart(INTER_ID);
        ads.s4eAdmobAdsRVstart(VIDEO_ID);
        idle();
        // After a five-character id, showing an interstitial posts nothing to the looper.
        ads.s4eAdmobAdsInterstart("abcde");
        ads.s4eAdmobAdsInterShow();
        assertTrue("nothing shown", shadowOf(Looper.getMainLooper()).isIdle());

        // the loaded video still shows once, and no other one loads after it
        ads.s4eAdmobAdsRVstart("abcde");
        ads.s4eAdmobAdsRVshow();
        idle();
        // After this show the video is cleared, and no new one loads with the five-character id. A
        // second show therefore sends nothing to the game.
        assertFalse(ads.s4eAdmobAdsIsVideo());
        Game.calls.clear();
        ads.s4eAdmobAdsRVshow();
        idle();
        assertEquals(List.of(), Game.calls);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
