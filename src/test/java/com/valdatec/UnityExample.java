/*
 * Runs one scripted session through the three plug-ins on a single Robolectric activity and prints
 * what each leaves behind instead of asserting on it. The Facebook SDK is configured before the
 * plug-in's Init. Two notifications are then scheduled and fired by advancing the main looper's
 * clock, and a boot broadcast sets alarms again from what was stored. Last, the ANR watchdog is
 * started, given game and ad state, and made to hang so that its report shows up in the console.
 */
package com.valdatec;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.unity3d.player.UnityPlayerActivity;
import com.valdatec.androidnotifications.AndroidNotifications;
import com.valdatec.anrwatchdog.ANRWatchdog;
import com.valdatec.facebooksdk.FacebookSDKAndroid;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

/**
 * Does Unity's part, which nothing serves here: starts the game's activity and calls the three
 * plug-ins as the game's scripts do, with Robolectric standing for Android. Run it with
 * mvn -q test -Dtest=UnityExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

    @Test
    public void playTheGame() throws Exception {
        // Sends every android.util.Log line to the console, including those written under the
        // GameAnalytics, FirebaseAnalytics and FirebaseCrashlytics tags, so the run's output can
        // be read there.
        ShadowLog.stream = System.out;
        // setup() takes the activity through create, start and resume, so
        // UnityPlayerActivity.onCreate has set UnityPlayer.currentActivity before any plug-in is
        // called.
        Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();

        // Unity's Facebook plug-in initialises the SDK before the game's scripts run.
        FacebookSdk.setApplicationId("1234567890");
        FacebookSdk.setClientToken("example-client-token");
        FacebookSdk.setIsDebugEnabled(true);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        // Must follow the id and token; FacebookSDKAndroidTest shows that Init and LogEvent only
        // log "Facebook not initialized" errors when the SDK has not been initialised.
        FacebookSdk.sdkInitialize(activity.getApplicationContext());
        FacebookSDKAndroid.Init(activity.getApplicationContext(), activity);
        FacebookSDKAndroid.LogEvent("level_complete", 2.5f);

        // Without auto-schedule, Robolectric records alarms but never fires them, so advancing the
        // clock would post nothing.
        ShadowAlarmManager.setAutoSchedule(true);
        AndroidNotifications notifications = AndroidNotifications.GetAndroidNotificationObject(activity);
        notifications.RegisterChannel();
        // Seconds from now on the elapsed-realtime clock: 60 s here and 120 s below.
        notifications.SendNotification("The fish are hungry!", 60);
        notifications.SendNotification("Come back and save the fish", 120);
        printAlarms(activity);
        // 121 s passes both triggers (60 s and 120 s), so both notifications are posted before
        // they are printed.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(121));
        printNotifications(activity);

        activity.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Delivers the broadcast, so the boot receiver has set its alarms before they are printed.
        shadowOf(getMainLooper()).idle();
        printAlarms(activity);

        // "anr" starts every event name this watchdog reports, such as anr_ANR.
        ANRWatchdog.StartANRWatchdogThread(activity, "anr");
        ANRWatchdog.UpdateGameInitializationStep(5);
        ANRWatchdog.UpdateLevelNumber(3, 12);
        ANRWatchdog.UpdateInterstitialStatus(true, "Mintegral", "creative7");
        // Nothing idles the main looper after this, so the watchdog's ping is never answered.
        ANRWatchdog.ForceANR();
        // Keeps the process alive while the watchdog thread finds its ping unanswered and logs the
        // report; the run ends when the sleep does.
        Thread.sleep(7_000);
    }

    private static void printAlarms(Activity activity) {
        AlarmManager alarm_manager = activity.getSystemService(AlarmManager.class);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarm_manager).getScheduledAlarms()) {
            System.out.println("Alarm at " + alarm.getTriggerAtMs() + " ms: " + alarm.operation);
        }
    }

    private static void printNotifications(Activity activity) {
        NotificationManager notification_manager = activity.getSystemService(NotificationManager.class);
        for (Notification notification : shadowOf(notification_manager).getAllNotifications()) {
            // The notification's text sits in a custom RemoteViews, so it is read by applying that
            // view into a throwaway parent and looking up the "stf_text2" id by name at runtime.
            TextView text = notification.contentView.apply(activity, new FrameLayout(activity))
                    .findViewById(activity.getResources().getIdentifier("stf_text2", "id", activity.getPackageName()));
            System.out.println("Posted notification: " + text.getText());
        }
    }
}
