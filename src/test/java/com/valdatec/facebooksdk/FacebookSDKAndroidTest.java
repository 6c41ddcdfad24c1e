/*
 * Tests the Facebook plug-in's Init and LogEvent against the Facebook SDK, reading the results
 * from the log. The tests run in name order. The first calls the plug-in before the SDK is
 * initialised and expects only errors. The second shows that Init activates app events for the
 * activity's application. The third checks that LogEvent logs a USD amount and flushes at once.
 * The SDK logs from its own threads, so the later tests wait for log lines instead of checking
 * once.
 */
package com.valdatec.facebooksdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * FacebookSdk stays initialised once a test has initialised it, so the test of calls made before
 * that runs first.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FacebookSDKAndroidTest {

    /** As Unity's Facebook plug-in does before the game's scripts run. */
    private static void initialiseSdk(Application application) {
        FacebookSdk.setApplicationId("1234567890");
        FacebookSdk.setClientToken("test-client-token");
        FacebookSdk.setIsDebugEnabled(true);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        // Must come after the id and token are set, which it reads while initialising.
        FacebookSdk.sdkInitialize(application);
    }

    /** Waits up to 5 s for a log line holding every part, as the SDK logs from its own threads. */
    private static boolean logged(String... parts) throws InterruptedException {
        // A do-while, so the log is scanned at least once even if the deadline has passed, then
        // again every 50 ms.
        long deadline = System.currentTimeMillis() + 5_000;
        do {
            for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
                boolean all = true;
                for (String part : parts)
                    all &= item.msg.contains(part);
                if (all)
                    return true;
            }
            Thread.sleep(50);
        } while (System.currentTimeMillis() < deadline);
        return false;
    }

    @Test
    public void test1_callsBeforeTheSdkIsInitialisedLogAnErrorAndNoEvent() throws Exception {
        // A plain Activity, so UnityPlayer.currentActivity is not set by it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        FacebookSDKAndroid.Init(activity.getApplicationContext(), activity);
        FacebookSDKAndroid.LogEvent("level_complete", 2.5f);

        // Both messages must be logged: one error alone does not pass.
        assertTrue(ShadowLog.getLogsForTag("FacebookSDKAndroid").stream().anyMatch(item -> item.msg.equals("Facebook not initialized")));
        assertTrue(ShadowLog.getLogsForTag("FacebookSDKAndroid").stream().anyMatch(item -> item.msg.equals("Facebook not initialized2")));
        // No app event may be created while the SDK is uninitialised.
        assertFalse(ShadowLog.getLogs().stream().anyMatch(item -> item.msg.contains("Created app event")));
    }

    @Test
    public void test2_initActivatesAppEventsForTheActivitysApplication() throws Exception {
        // Without this, sdkInitialize itself would activate app events.
        FacebookSdk.setAutoLogAppEventsEnabled(false);
        initialiseSdk(RuntimeEnvironment.getApplication());
        // Only created, so Init runs before the activity starts and resumes; the resume below is
        // what the SDK's tracker should see.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();

        FacebookSDKAndroid.Init(controller.get().getApplicationContext(), controller.get());
        controller.start().resume();

        // The SDK's lifecycle tracker, registered on the Application, saw the activity resume.
        assertTrue(logged("onActivityResumed"));
    }

    @Test
    public void test3_logEventLogsTheAmountInUsdAndFlushes() throws Exception {
        initialiseSdk(RuntimeEnvironment.getApplication());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FacebookSDKAndroid.Init(activity.getApplicationContext(), activity);

        FacebookSDKAndroid.LogEvent("level_complete", 2.5f);

        // The float 2.5 becomes the event's value to sum, in USD.
        assertTrue(logged("Created app event", "\"_eventName\":\"level_complete\"", "\"fb_currency\":\"USD\"", "\"_valueToSum\":2.5"));
        // A flush with reason EXPLICIT shows the event is sent at once rather than waiting for the
        // SDK's own flush.
        assertTrue(logged("events due to EXPLICIT"));
    }
}
