/*
 * Tests the notification plug-in through Robolectric's AlarmManager and NotificationManager and
 * the "STFNotifications" preferences, in which it keeps a count and numbered text and seconds
 * entries. RegisterChannel creates the channel and clears the entries. SendNotification stores
 * entry n and sets an alarm whose PendingIntent carries a fully built Notification. When the alarm
 * fires, that notification is posted. After a boot, the alarms are set again from the stored
 * entries. Each test checks one step of this path, by seeding or reading the preferences directly.
 */
package com.valdatec.androidnotifications;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.unity3d.player.UnityPlayerActivity;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class AndroidNotificationsTest {

    /**
     * Set again by setUp for every test, because Robolectric gives each test a new Application.
     */
    private Application context;
    private AlarmManager alarm_manager;
    private NotificationManager notification_manager;
    private AndroidNotifications notifications;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        alarm_manager = context.getSystemService(AlarmManager.class);
        notification_manager = context.getSystemService(NotificationManager.class);
        // The shared instance would otherwise keep an earlier test's context.
        AndroidNotifications._android_notifications = null;
        // The shared field was cleared above, so this builds a new instance bound to this test's
        // context.
        notifications = AndroidNotifications.GetAndroidNotificationObject(context);
    }

    private SharedPreferences prefs() {
        // The same file name and mode that the plug-in's entries are expected in, so tests can
        // seed and read them directly.
        return context.getSharedPreferences("STFNotifications", Application.MODE_PRIVATE);
    }

    private int resourceId(String name, String type) {
        // Resolves a resource id by name at runtime; getIdentifier returns 0 when no such resource
        // exists.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    private String shownText(Notification notification) {
        // Throws rather than returning null when the notification has no contentView or the text
        // view is missing.
        return ((TextView) notification.contentView.apply(context, new FrameLayout(context))
                .findViewById(resourceId("stf_text2", "id"))).getText().toString();
    }

    @Test
    public void registerChannelCreatesItWithTheSplashAndWipesEntries() {
        // A count of 3 and a leftover text entry, so the test can see RegisterChannel reset the
        // count to 0 and remove the old key.
        prefs().edit().putInt("STF_Notifications", 3).putString("STF_Notifications_text1", "old").commit();

        notifications.RegisterChannel();

        assertEquals("android.resource://" + context.getPackageName() + "/" + resourceId("water_splash", "raw"),
                notification_manager.getNotificationChannel("STF_NOTIFICATION_CHANNEL_ID").getSound().toString());
        // The default of -1 tells an explicit 0 apart from a missing key.
        assertEquals(0, prefs().getInt("STF_Notifications", -1));
        assertFalse(prefs().contains("STF_Notifications_text1"));
    }

    @Test
    public void sendNotificationStoresTheEntryAndSetsAnAlarmCarryingIt() {
        notifications.RegisterChannel();
        // Robolectric's clock does not move by itself, so the trigger must be exactly now plus 90
        // s, i.e. now + 90_000 ms.
        long now = SystemClock.elapsedRealtime();

        notifications.SendNotification("Feed the fish", 90);

        // The first entry gets suffix 1: count 1, keys STF_Notifications_text1 and
        // STF_Notifications_seconds1.
        assertEquals(1, prefs().getInt("STF_Notifications", 0));
        assertEquals("Feed the fish", prefs().getString("STF_Notifications_text1", null));
        assertEquals(90, prefs().getLong("STF_Notifications_seconds1", 0));
        List<ScheduledAlarm> alarms = shadowOf(alarm_manager).getScheduledAlarms();
        assertEquals(1, alarms.size());
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarms.get(0).getType());
        assertEquals(now + 90_000, alarms.get(0).getTriggerAtMs());
        // getSavedIntent recovers the Intent wrapped in the alarm's PendingIntent; its
        // "notification" extra is the Notification that will be posted.
        Intent broadcast = shadowOf(alarms.get(0).operation).getSavedIntent();
        Notification notification = broadcast.getParcelableExtra("notification");
        assertEquals("Feed the fish", shownText(notification));
        // Tapping the notification must open the game's UnityPlayerActivity.
        assertEquals(UnityPlayerActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void firedAlarmPostsTheNotification() {
        ShadowAlarmManager.setAutoSchedule(true);
        notifications.RegisterChannel();
        notifications.SendNotification("Feed the fish", 60);

        // 61 s passes the 60 s trigger, so the alarm fires and its broadcast runs on the main
        // looper.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(61));

        // The posted notification is looked up under id 2 on the channel the plug-in registered.
        Notification posted = shadowOf(notification_manager).getNotification(2);
        assertEquals("Feed the fish", shownText(posted));
        assertEquals("STF_NOTIFICATION_CHANNEL_ID", posted.getChannelId());
    }

    @Test
    public void broadcastWithoutTheMarkerPostsNothing() {
        // Carries the id and notification extras but not the marker that the plug-in's own intents
        // have, so the receiver must drop it.
        Intent unmarked = new Intent(context, AndroidNotifications.class);
        unmarked.putExtra("notification_id", 2);
        unmarked.putExtra("notification", new Notification());

        context.sendBroadcast(unmarked);
        // Delivers the broadcast on the main looper before the assertion.
        shadowOf(getMainLooper()).idle();

        assertEquals(0, shadowOf(notification_manager).size());
    }

    @Test
    public void cancelAllNotificationsCancelsEveryScheduledAlarm() {
        ShadowAlarmManager.setAutoSchedule(true);
        notifications.RegisterChannel();
        notifications.SendNotification("first", 60);
        notifications.SendNotification("second", 120);

        notifications.CancelAllNotifications();

        // Both alarms must be gone from AlarmManager, not just the stored entries.
        assertTrue(shadowOf(alarm_manager).getScheduledAlarms().isEmpty());
        // Advancing past both triggers (60 s and 120 s) shows that no cancelled alarm still fires.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(121));
        assertEquals(0, shadowOf(notification_manager).size());
    }

    @Test
    public void bootCompletedSchedulesEveryStoredEntryAgain() {
        // What SendNotification stored before the reboot.
        prefs().edit().putInt("STF_Notifications", 2)
                .putString("STF_Notifications_text1", "first").putLong("STF_Notifications_seconds1", 60)
                .putString("STF_Notifications_text2", "second").putLong("STF_Notifications_seconds2", 120)
                .commit();
        long now = SystemClock.elapsedRealtime();

        // Only the stored entries are available here, so each alarm must be rebuilt from its text
        // and seconds.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(getMainLooper()).idle();

        List<ScheduledAlarm> alarms = shadowOf(alarm_manager).getScheduledAlarms();
        assertEquals(2, alarms.size());
        // Alarms follow entry order 1 then 2, each set relative to the boot time: now + 60_000 and
        // now + 120_000.
        assertEquals(now + 60_000, alarms.get(0).getTriggerAtMs());
        assertEquals(now + 120_000, alarms.get(1).getTriggerAtMs());
        Notification second = shadowOf(alarms.get(1).operation).getSavedIntent().getParcelableExtra("notification");
        assertEquals("second", shownText(second));
    }

    @Test
    public void bootReceiverIgnoresOtherActions() {
        prefs().edit().putInt("STF_Notifications", 1).putString("STF_Notifications_text1", "first").commit();

        // Targets the receiver class directly, so the filter cannot stop it and the test checks
        // the receiver's own action check.
        context.sendBroadcast(new Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED).setClass(context, AndroidNotificationsBootReceiver.class));
        shadowOf(getMainLooper()).idle();

        assertTrue(shadowOf(alarm_manager).getScheduledAlarms().isEmpty());
    }
}
