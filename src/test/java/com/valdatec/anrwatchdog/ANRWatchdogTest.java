/*
 * Tests the ANR watchdog, reading its reports back from ShadowLog: GameAnalytics progression
 * events, a Firebase Analytics event with its bundle, and a non-fatal ANRException recorded to
 * Crashlytics. It covers a live thread whose ping goes unanswered, an ANR found in the last
 * launch's exit info and reported from saved preferences, Update calls that save state, ForceANR
 * queuing its loop, and event names picked by which ad is running. The state is static, so each
 * test sets the fields or preferences that it reads.
 */
package com.valdatec.anrwatchdog;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Watchdog threads of earlier tests never end and keep reporting under their own names, and the
 * state is static: each test uses a name of its own and sets the state that it reads.
 */
@RunWith(RobolectricTestRunner.class)
public class ANRWatchdogTest {

    private Application context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    private SharedPreferences prefs() {
        // PREF_FILE is the watchdog's own constant, so the keys below are read from the file it
        // writes.
        return context.getSharedPreferences(ANRWatchdog.PREF_FILE, Context.MODE_PRIVATE);
    }

    /** The GameAnalytics events whose names start with the given one. */
    private static List<String> events(String name) {
        // Each GameAnalytics log line is "<status> <progression>", so matching "Complete <name>_"
        // and removing "Complete " leaves the progression, e.g. "Complete live_R_AdMob" gives
        // "live_R_AdMob".
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GameAnalytics")) {
            if (item.msg.startsWith("Complete " + name + "_"))
                events.add(item.msg.substring("Complete ".length()));
        }
        return events;
    }

    /** The Firebase Analytics event of the given name, with its bundle, or "" when none came. */
    private static String firebaseEvent(String name) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            // Returns the first whole line, name plus the Bundle's string form, which is why
            // callers test for "key=value" parts.
            if (item.msg.startsWith(name + " "))
                return item.msg;
        }
        return "";
    }

    private static boolean recorded(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseCrashlytics")) {
            // Only an ANRException with exactly this message counts, e.g. "live_Exception" for the
            // thread named "live".
            if (item.throwable instanceof ANRException && message.equals(item.throwable.getMessage()))
                return true;
        }
        return false;
    }

    @Test
    public void unansweredMainLooperGetsOneReportCarryingTheState() throws Exception {
        ANRWatchdog.StartANRWatchdogThread(context, "live");
        ANRWatchdog.UpdateInterstitialStatus(false, "", "");
        ANRWatchdog.UpdateRewardedStatus(true, "AdMob", "rw1");
        ANRWatchdog.UpdateBannerStatus(false, "", "");

        // A main thread that answers every ping gets no report.
        long answered_until = System.currentTimeMillis() + 6_500;
        // Idling every 50 ms for 6.5 s runs each ping the watchdog posts, so none goes unanswered.
        while (System.currentTimeMillis() < answered_until) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(events("live").isEmpty());

        // Left unanswered, the next ping is reported within 5 s of being posted; the non-fatal
        // exception recorded to Crashlytics comes last.
        long deadline = System.currentTimeMillis() + 12_000;
        while (!recorded("live_Exception") && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        // With only a rewarded ad running, the events are the ANR, then R, then R with the
        // network, then with network and creative.
        assertEquals(Arrays.asList("live_ANR", "live_R", "live_R_AdMob", "live_R_AdMob_rw1"), events("live"));
        // The creative parameter joins network and creative with an underscore: AdMob and rw1 give
        // AdMob_rw1.
        assertTrue(firebaseEvent("live").contains("rewarded_ad_creative=AdMob_rw1"));
        assertTrue(recorded("live_Exception"));
    }

    @Test
    public void anrOfTheLastLaunchIsReportedOnceFromTheSavedState() {
        // This process's own state differs from the state that the earlier one saved.
        ANRWatchdog._interstitial_ad_running = false;
        ANRWatchdog._interstitial_ad_network = "";
        ANRWatchdog._interstitial_creative = "";
        ANRWatchdog._rewarded_ad_running = false;
        ANRWatchdog._banner_ad_running = false;
        ANRWatchdog._level_number = 1;
        prefs().edit().putBoolean("INTERSTITIAL_AD_RUNNING", true)
                .putString("INTERSTITIAL_AD_NETWORK", "Mintegral")
                .putString("INTERSTITIAL_AD_CREATIVE", "cr1")
                .putInt("LEVEL_NUMBER", 4)
                .commit();
        // An exit record with REASON_ANR, timestamp 1000, marks the last launch as ended by an
        // ANR.
        shadowOf(context.getSystemService(ActivityManager.class)).addApplicationExitInfo(
                ApplicationExitInfoBuilder.newBuilder().setReason(ApplicationExitInfo.REASON_ANR).setTimestamp(1_000).build());

        // The constructor alone, with no thread started, is expected to report the past ANR under
        // the "H_" prefix.
        new ANRWatchdog(context, "hist");

        assertEquals(Arrays.asList("H_hist_ANR", "H_hist_I", "H_hist_I_Mintegral", "H_hist_I_Mintegral_cr1"), events("H_hist"));
        String bundle = firebaseEvent("H_hist");
        assertTrue(bundle, bundle.contains("interstitial_ad_running=true"));
        assertTrue(bundle, bundle.contains("mintegral_interstitial_ad_creative2=cr1"));
        assertTrue(bundle, bundle.contains("level_number=4"));
        // No step was saved, so the step is expected to be reported as 0.
        assertTrue(bundle, bundle.contains("game_initialization_step_interstitial=0"));

        // The same exit record again must add no events, so a past ANR is reported only once.
        new ANRWatchdog(context, "hist");

        assertEquals(4, events("H_hist").size());
    }

    @Test
    public void updateCallsSaveTheState() {
        // The watchdog is constructed so that the Update calls have a context to save through.
        new ANRWatchdog(context, "state");

        ANRWatchdog.UpdateInterstitialStatus(true, "Mintegral", "cr1");
        // The network and creative are saved even when the ad is not running.
        ANRWatchdog.UpdateRewardedStatus(false, "AdMob", "rw1");
        ANRWatchdog.UpdateBannerStatus(true, "Unity", "bn1");
        ANRWatchdog.UpdateGameInitializationStep(3);
        // The two arguments are saved as LEVEL_NUMBER (4) and REAL_LEVEL_NUMBER (11).
        ANRWatchdog.UpdateLevelNumber(4, 11);

        SharedPreferences prefs = prefs();
        assertTrue(prefs.getBoolean("INTERSTITIAL_AD_RUNNING", false));
        assertEquals("Mintegral", prefs.getString("INTERSTITIAL_AD_NETWORK", null));
        assertEquals("cr1", prefs.getString("INTERSTITIAL_AD_CREATIVE", null));
        assertFalse(prefs.getBoolean("REWARDED_AD_RUNNING", true));
        assertEquals("AdMob", prefs.getString("REWARDED_AD_NETWORK", null));
        assertEquals("rw1", prefs.getString("REWARDED_AD_CREATIVE", null));
        assertTrue(prefs.getBoolean("BANNER_AD_RUNNING", false));
        assertEquals("Unity", prefs.getString("BANNER_AD_NETWORK", null));
        assertEquals("bn1", prefs.getString("BANNER_AD_CREATIVE", null));
        assertEquals(3, prefs.getInt("GAME_INITIALIZATION_STEP", 0));
        assertEquals(4, prefs.getInt("LEVEL_NUMBER", 0));
        assertEquals(11, prefs.getInt("REAL_LEVEL_NUMBER", 0));
    }

    @Test
    public void forceAnrQueuesItsLoopOnTheMainLooper() {
        new ANRWatchdog(context, "force");

        ANRWatchdog.ForceANR();

        // Only looked for: run on this thread, the loop would never return.
        Handler handler = ReflectionHelpers.getStaticField(ANRWatchdog.class, "_handler");
        // hasCallbacks matches by identity, so it must be the very runnable object that the
        // watchdog posted.
        boolean queued = handler.hasCallbacks(ReflectionHelpers.getStaticField(ANRWatchdog.class, "_force_anr_runnable"));
        assertTrue(queued);
    }

    /** Reports the current state without the 5 s pause that ends a report. */
    private static void report(ANRWatchdog watchdog, String name) {
        // With the interrupt flag already set, a sleep or wait in the report's pause ends at once.
        Thread.currentThread().interrupt();
        watchdog.ReportError(name, false);
        // Clears the flag if the report left it set, so it cannot cut short a later sleep or leak
        // into JUnit.
        Thread.interrupted();
    }

    @Test
    public void eventNamesFollowTheRunningAd() {
        ANRWatchdog watchdog = new ANRWatchdog(context, "unused");
        ANRWatchdog._interstitial_ad_running = true;
        ANRWatchdog._interstitial_ad_network = "inet";
        ANRWatchdog._interstitial_creative = "icr";
        ANRWatchdog._rewarded_ad_running = true;
        ANRWatchdog._rewarded_ad_network = "rnet";
        ANRWatchdog._rewarded_creative = "rcr";
        ANRWatchdog._banner_ad_running = true;
        ANRWatchdog._banner_ad_network = "bnet";
        ANRWatchdog._banner_creative = "bcr";
        ANRWatchdog._level_number = 1;
        ANRWatchdog._real_level_number = 7;
        ANRWatchdog._game_initialization_step = 2;

        // All three ads are running, so the interstitial wins; each later report turns off the ad
        // that won before it.
        report(watchdog, "interstitial");
        ANRWatchdog._interstitial_ad_running = false;
        report(watchdog, "rewarded");
        ANRWatchdog._rewarded_ad_running = false;
        report(watchdog, "banner");
        ANRWatchdog._banner_ad_running = false;
        report(watchdog, "noad");

        assertEquals(Arrays.asList("interstitial_ANR", "interstitial_I", "interstitial_I_inet", "interstitial_I_inet_icr"), events("interstitial"));
        assertEquals(Arrays.asList("rewarded_ANR", "rewarded_R", "rewarded_R_rnet", "rewarded_R_rnet_rcr"), events("rewarded"));
        assertEquals(Arrays.asList("banner_ANR", "banner_B", "banner_B_bnet", "banner_B_bnet_bcr"), events("banner"));
        // With no ad running, N is followed by the level (1), the real level (7) and the step (2),
        // each as its own event.
        assertEquals(Arrays.asList("noad_ANR", "noad_N", "noad_N_LVL_1", "noad_N_RLVL_7", "noad_N_STEP_2"), events("noad"));
        // Level 1 also gives an event outside the name prefix, carrying the step:
        // ANR_N_LVL1_STEP_2.
        assertTrue(events("ANR_N_LVL1_STEP").contains("ANR_N_LVL1_STEP_2"));
        assertTrue(firebaseEvent("noad").contains("game_initialization_step_firstlevel=2"));
    }
}
