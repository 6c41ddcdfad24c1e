/*
 * After a device reboot, re-arms the alarms recorded by SendNotification, since AlarmManager
 * alarms do not survive a reboot. It first checks that a Unity activity class loads under either
 * name getUnityClass tries, then reads the stored count and reschedules each entry through the
 * shared AndroidNotifications instance.
 */
package com.valdatec.androidnotifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public class AndroidNotificationsBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            return;
        }


        try
        {
            Class.forName("com.unity3d.player.UnityPlayerActivity");
        }
        catch (ClassNotFoundException e1)
        {
            Log.w("AndroidNotificationsBootReceiver", "Class not found");
            try
            {
                String name = String.format("%s.UnityPlayerActivity", context.getPackageName());
                Class.forName(name);
            }
            catch (ClassNotFoundException e2)
            {
                Log.w("AndroidNotificationsBootReceiver", "Class not found2");
                return;
            }
        }

        final SharedPreferences shared_prefs = context.getSharedPreferences("STFNotifications", Context.MODE_PRIVATE);
        int notification_counter = shared_prefs.getInt("STF_Notifications", 0);

        Log.v("AndroidNotificationsBootReceiver", "Notifications "+notification_counter);

        AndroidNotifications android_notifications = AndroidNotifications.GetAndroidNotificationObject(context);

        // Entries are numbered from 1 to the count, matching SendNotification's keys; each delay
        // restarts from now, and missing values fall back to an empty title and 3600 seconds.
        for(int i=1; i<=notification_counter; i++)
        {
            String title = shared_prefs.getString("STF_Notifications_text"+i, "");
            long delay = shared_prefs.getLong("STF_Notifications_seconds"+i, 60*60); //DEFAULT to 1 hour
            Log.v("AndroidNotificationsBootReceiver", "Notification "+title+" "+delay);

            android_notifications.ScheduleNotification(title, delay);
        }

    }
}
