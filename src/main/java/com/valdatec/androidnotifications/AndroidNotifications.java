/*
 * Schedules delayed local notifications through AlarmManager and posts them when the alarm
 * broadcast comes back to this same receiver class. RegisterChannel must run first: it sets up the
 * shared preferences and editor that SendNotification uses, wipes stored entries and creates the
 * notification channel. SendNotification records each title and delay in preferences so the boot
 * receiver can replay them, then calls ScheduleNotification, which builds the notification, wraps
 * it in a broadcast intent and arms an alarm. The instance field _notification_id supplies request
 * codes and notification IDs, and CancelAllNotifications walks those codes to cancel pending
 * alarms.
 */
package com.valdatec.androidnotifications;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.BadParcelableException;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

public class AndroidNotifications extends BroadcastReceiver {

    public Context _context = null;
    /**
     * Running counter consumed by ScheduleNotification for request codes and notification IDs;
     * CancelAllNotifications scans codes from 1 up to its value.
     */
    int _notification_id = 0;
    /**
     * Set only by RegisterChannel, and SendNotification needs both this and the editor, so
     * RegisterChannel must be called before it.
     */
    SharedPreferences _shared_prefs;
    SharedPreferences.Editor _shared_prefs_editor;


    /**
     * Lazily created shared instance returned by GetAndroidNotificationObject.
     */
    protected static AndroidNotifications _android_notifications;

    /**
     * Used when the system instantiates this class as a receiver; _context stays null, so
     * onReceive works only with the context passed to it.
     */
    public AndroidNotifications() { }
    public AndroidNotifications(Context context) {
        _context = context;
    }

    public void RegisterChannel() {
        // Clearing the editor and resetting the count to 0 removes every title and delay stored by
        // earlier SendNotification calls.
        _shared_prefs = _context.getSharedPreferences("STFNotifications", Context.MODE_PRIVATE);
        _shared_prefs_editor = _shared_prefs.edit().clear();
        _shared_prefs_editor.putInt("STF_Notifications", 0);
        _shared_prefs_editor.apply();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // ScheduleNotification passes the same ID string to its builders, which ties its
            // notifications to this channel's sound and importance.
            NotificationChannel channel = new NotificationChannel("STF_NOTIFICATION_CHANNEL_ID", "Save The Fish", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("SaveTheFish");
            int audioResourceId = findResourceIdInContextByName("water_splash");
            channel.setSound(Uri.parse("android.resource://" + _context.getPackageName() + "/" + audioResourceId), new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
            NotificationManager notificationManager = _context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Returns the first nonzero ID found among drawable, layout and raw resources, in that order,
     * or 0 for a null name, null resources or no match.
     */
    int findResourceIdInContextByName(String resource_name) {

        if(resource_name == null)
            return 0;

        try {
            Resources resources = _context.getResources();
            if (resources == null)
                return 0;

            int resource_id = resources.getIdentifier(resource_name, "drawable", _context.getPackageName());
            if (resource_id == 0)
                resource_id = resources.getIdentifier(resource_name, "layout", _context.getPackageName());


            if (resource_id == 0)
                resource_id = resources.getIdentifier(resource_name, "raw", _context.getPackageName());

            return resource_id;

        } catch (Resources.NotFoundException nfe) { /*  Shouldn't happen  */ }

        return 0;
    }

    public void SendNotification(String title, long delay_seconds) {

        // Number of stored entries; e.g. after two earlier calls it is 2, so this entry is stored
        // under suffix 3 and the count becomes 3.
        int notification_counter = _shared_prefs.getInt("STF_Notifications", 0);

        notification_counter++;


        _shared_prefs_editor.putString("STF_Notifications_text"+notification_counter, title);
        _shared_prefs_editor.putLong("STF_Notifications_seconds"+notification_counter, delay_seconds);
        _shared_prefs_editor.putInt("STF_Notifications", notification_counter);

        // apply writes asynchronously, so scheduling below does not wait for the write to reach
        // storage.
        _shared_prefs_editor.apply();

        ScheduleNotification(title, delay_seconds);

    }

    public void ScheduleNotification(String title, long delay_seconds) {

        final String STF_NOTIFICATION_CHANNEL_ID = "STF_NOTIFICATION_CHANNEL_ID";

        // Four increments per call: starting from 0, the content intent gets request code 1, the
        // notification ID is 2, the alarm broadcast uses request code 3, and the counter ends at
        // 4, so the next call uses 5, 6 and 7.
        _notification_id++;

        int notification_icon = findResourceIdInContextByName("notificationicon");
        int custom_notification_layout = findResourceIdInContextByName("custom_layout");
        int custom_notification_layout_big = findResourceIdInContextByName("custom_big_layout");
        int text_id = findResourceIdInContextByName("id/stf_text2");
        int audio_resource_id = findResourceIdInContextByName("water_splash");

        // If any required resource is missing the call returns without posting anything or arming
        // an alarm.
        if(notification_icon == 0 ||
                custom_notification_layout == 0 ||
                custom_notification_layout_big == 0 ||
                text_id == 0 ||
                audio_resource_id == 0
        )
            return;


        RemoteViews remote_view = new RemoteViews(_context.getPackageName(), custom_notification_layout);
        remote_view.setTextViewText(text_id, title);



        NotificationCompat.Builder builder;
        Uri audio_path_uri = Uri.parse("android.resource://" + _context.getPackageName() + "/" + audio_resource_id);

        // Below Android P the notification shows plain text without the custom layout or explicit
        // sound; from P on it uses the custom view, the water_splash sound and auto-cancel.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {

            builder = new NotificationCompat.Builder(_context, STF_NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(notification_icon)
                    .setContentText(title)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT);
        }
        else {
            builder = new NotificationCompat.Builder(_context, STF_NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(notification_icon)
                    .setCustomContentView(remote_view)
                    .setSound(audio_path_uri, AudioManager.STREAM_ALARM)
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT);
        }

        Intent notification_intent = new Intent(_context, getUnityClass(_context));
        // Tapping the notification opens the activity class returned by getUnityClass.
        PendingIntent content_intent = PendingIntent.getActivity(_context, _notification_id, notification_intent, PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(content_intent);

        _notification_id++;

        Notification notification = builder.build();
        Intent broadcast_intent = new Intent(_context, AndroidNotifications.class);
        broadcast_intent.putExtra("notification_id", _notification_id);
        // The built Notification travels as a parcelable extra, and the marker extra added next
        // lets onReceive skip other broadcasts.
        broadcast_intent.putExtra("notification", notification);
        broadcast_intent.putExtra("STFAndroidNotifications", true);

        _notification_id++;
        PendingIntent pending_intent = PendingIntent.getBroadcast(_context, _notification_id, broadcast_intent, PendingIntent.FLAG_IMMUTABLE);

        _notification_id++;
        // Time is measured since boot, e.g. a 90 second delay gives now plus 90000 ms; the WAKEUP
        // type fires even while the device sleeps.
        long future = SystemClock.elapsedRealtime() + delay_seconds * 1000;
        AlarmManager alarm_manager = (AlarmManager) _context.getSystemService(Context.ALARM_SERVICE);
        alarm_manager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, future, pending_intent);
    }

    public static AndroidNotifications GetAndroidNotificationObject(Context context) {
        // Once created, the instance keeps its first context and later contexts are ignored.
        if(_android_notifications != null)
            return _android_notifications;

        _android_notifications = new AndroidNotifications(context);
        return _android_notifications;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
       try {

           // Only broadcasts built by ScheduleNotification carry this marker.
           if(!intent.hasExtra("STFAndroidNotifications"))
               return;

           int id = intent.getIntExtra("notification_id", 0);
           Notification notification = intent.getParcelableExtra("notification");
           NotificationManager notification_manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

           // Posting under an ID already shown replaces that notification; 0 is used only when the
           // extra is absent.
           notification_manager.notify(id, notification);

       }
       catch (BadParcelableException e) {
           // A notification that cannot be unparceled is logged and dropped.
           Log.w("AndroidNotifications", e.toString());
       }

    }

    /**
     * Cancels every alarm this object scheduled: each request code it has used up to the current
     * _notification_id is looked up with this intent and FLAG_IMMUTABLE, as ScheduleNotification
     * made them, and the broadcasts found are cancelled. Stored entries in shared preferences are
     * left unchanged.
     */
    public void CancelAllNotifications() {
        Intent notificationIntent = new Intent(_context, AndroidNotifications.class);
        AlarmManager alarmManager = (AlarmManager) _context.getSystemService(Context.ALARM_SERVICE);
        for (int request_code = 1; request_code <= _notification_id; request_code++) {
            // Pending intents match by Intent.filterEquals, which ignores extras, so this bare
            // intent finds those built with extras; FLAG_NO_CREATE returns null rather than
            // creating one for codes never used.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(_context, request_code, notificationIntent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
            if (pendingIntent != null)
                alarmManager.cancel(pendingIntent);
        }

        // Increase Notification ID
        _notification_id++;
    }

    /**
     * Tries the fixed Unity activity name, then one under the app's package name, and returns null
     * if neither class loads.
     */
    protected static Class<?> getUnityClass(Context context)
    {
        Class<?> cls = null;
        String name;

        try
        {
            name = "com.unity3d.player.UnityPlayerActivity";
            cls = Class.forName(name);
        }
        catch (ClassNotFoundException e1)
        {
            Log.w("AndroidNotificationsBootReceiver", "Class not found");
            try
            {
                name = String.format("%s.UnityPlayerActivity", context.getPackageName());
                cls = Class.forName(name);
            }
            catch (ClassNotFoundException e2)
            {
                Log.w("AndroidNotificationsBootReceiver", "Class not found2");
            }
        }

        return cls;
    }

}
