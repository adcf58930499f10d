/*
 * Schedules game notifications with AlarmManager, keeps each one in the "Notification" shared
 * preferences, and builds and posts the notification when its alarm broadcast arrives. The public
 * Register builds a BleachNotification from a delay. The private Register packs its fields into
 * the extras of a broadcast PendingIntent, and onReceive reads those extras back. Saved entries
 * are keyed by the id string: the bare id holds 1 when active and -1 when disabled, and the fields
 * sit under the id plus a suffix. After BOOT_COMPLETED, LoadAllNotification reads the entries back
 * and re-arms them without saving them again.
 */
package com.android.zhuansan.common.notification;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Posts game notifications when an alarm fires, and re-arms saved alarms after boot. Scheduling
 * goes through UnityPlayer.currentActivity, so Register and Unregister do nothing while no
 * activity is current; the boot restore uses the receiver's context.
 */
public class AlarmReceiver extends BroadcastReceiver {
    /**
     * Set only by Init, from the current Unity activity; it stays null if Init ran while no
     * activity was current.
     */
    private static Class activityClass;

    /**
     * 24*60*60*1000 = 86,400,000 ms, which fits in an int; it is also the step GetNextRepeatTime
     * uses to move a past start time forward.
     */
    static final int RepeatInterval = 24 * 60 * 60 * 1000; //repeat every 24 hours
    /**
     * Only ids 0 to 9 are restored after boot; other ids are still scheduled and saved, but they
     * are not re-armed after a reboot.
     */
    static final int NotificationCount = 10; //max notification count

    @Override
    public void onReceive(Context context, Intent intent) {
        // When Init turned handling off, both the boot restore and posting are skipped, but alarms
        // already set stay scheduled.
        if (!m_enableOnReceive) {
            return;
        }

        String action = intent.getAction();
        Log.d("Unity", "Bleach: onReceive......................" + action);

        // At boot the constructor moves each repeating entry's stored trigger time forward past
        // now, while a one-shot entry keeps its stored time.
        if (action != null && action.equals("android.intent.action.BOOT_COMPLETED")) {
            ArrayList<BleachNotification> notifications = LoadAllNotification(context);
            for (BleachNotification notification : notifications) {
                // save is false because these entries were just read from preferences.
                Register(context, notification, false);
            }

        } else {
            // repeat defaults to true when the extra is missing, so only an intent carrying
            // repeat=false marks its saved entry -1, and the next boot then skips that one-shot
            // alarm.
            boolean repeat = intent.getBooleanExtra("repeat", true);
            if (!repeat) {
                int id = intent.getIntExtra("id", -1);
                if (id != -1) {
                    DisableNotification(context, id);
                }
            }

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            ApplicationInfo applicationInfo = null;
            try {
                applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
                Log.d("Unity", "Bleach: onReceive failed, reason: get applicationInfo failed.");
            }

            // A channel is required from API 26 on; calling this again with the same id does not
            // create a second channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel("GameNotification", "Game Notification", NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(channel);
            }

            Notification.Builder builder = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    ? new Notification.Builder(context, "GameNotification")
                    : new Notification.Builder(context);
            builder.setSmallIcon(applicationInfo.icon);
            builder.setTicker(intent.getStringExtra("name"));
            builder.setContentTitle(intent.getStringExtra("title"));
            builder.setContentText(intent.getStringExtra("content"));
            builder.setWhen(System.currentTimeMillis());
            builder.setDefaults(Notification.DEFAULT_ALL);
            builder.setAutoCancel(true);
            builder.setShowWhen(true);

            // A tap opens activityClass, which Init captured, or the app's launcher activity when
            // Init has not run in this process. Request code 0 gives every notification the same
            // content PendingIntent.
            Intent activityIntent = activityClass != null ? new Intent(context, activityClass)
                    : context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            builder.setContentIntent(PendingIntent.getActivity(context, 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT));

            Notification notification = builder.build();
            // The id extra doubles as the notification id, so a later alarm with the same id
            // replaces the shown notification, and Unregister can cancel it by id.
            notificationManager.notify(intent.getIntExtra("id", 0), notification);
            Log.d("Unity", "Bleach: notify succeed!");
            Log.d("Unity", intent.getStringExtra("name"));
            Log.d("Unity", intent.getStringExtra("title"));
            Log.d("Unity", intent.getStringExtra("content"));
        }
    }

    /**
     * Called from Unity; passing false makes onReceive ignore every broadcast in this process.
     * When no activity is current, an earlier activityClass is kept.
     */
    public static void Init(boolean enableOnReceive) {
        m_enableOnReceive = enableOnReceive;
        Activity activity = UnityPlayer.currentActivity;
        if (activity != null) {
            activityClass = activity.getClass();
        }
    }

    /**
     * The trigger time is now plus delaySeconds, for example 3600 at 10:00 gives 11:00. For a
     * repeating entry, a negative delay such as -3600 is moved forward one day, to 23 hours from
     * now.
     */
    public static void Register(int id, String name, String title, String content, int delaySeconds, boolean repeat) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.SECOND, delaySeconds);
        long triggerTime = calendar.getTimeInMillis();

        BleachNotification notification = new BleachNotification(id, name, title, content, triggerTime, repeat);
        Register(UnityPlayer.currentActivity, notification, true);
    }

    /**
     * Arms the alarm for one entry and, when save is true, records it for the boot restore.
     */
    private static void Register(Context context, BleachNotification notification, boolean save) {
        if (context != null) {
            Intent intent = new Intent(context, AlarmReceiver.class);
            intent.putExtra("name", notification.Name);
            intent.putExtra("title", notification.Title);
            intent.putExtra("content", notification.Content);
            intent.putExtra("id", notification.Id);
            intent.putExtra("repeat", notification.Repeat);

            // The request code is the notification id, so registering an id again replaces that
            // id's earlier alarm, and FLAG_UPDATE_CURRENT refreshes its extras; different ids run
            // side by side.
            PendingIntent sender = PendingIntent.getBroadcast(context, notification.Id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            // A repeating alarm recurs every RepeatInterval after TriggerMillis, while a one-shot
            // fires once; from API 19 on, both are inexact and may be delivered late.
            if (notification.Repeat) {
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, notification.TriggerMillis, RepeatInterval, sender);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, notification.TriggerMillis, sender);
            }

            if (save) {
                SaveNotification(notification);
            }

            Log.d("Unity", "Bleach: Start Alarm...,id: " + notification.Id + "  name: " + notification.Name + "  title: " + notification.Title + "  content: " + notification.Content + "  triggerMillis: " + notification.TriggerMillis + "  currentTime:" + System.currentTimeMillis() + "  repeat: " + notification.Repeat);
        }
    }

    /**
     * Extras take no part in PendingIntent matching, so the bare intent with the same component
     * and request code finds the PendingIntent that Register built. It cancels the alarm, removes
     * any shown notification with that id, and marks the saved entry -1.
     */
    public static void Unregister(int id) {
        Activity activity = UnityPlayer.currentActivity;
        if (activity != null) {
            PendingIntent sender = PendingIntent.getBroadcast(activity, id, new Intent(activity, AlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(sender);
            NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(id);
            DisableNotification(activity, id);
            Log.d("Unity", "Bleach: Cancel, id: " + id);
        }
    }

    /**
     * Only the enable key changes to -1; the field keys stay, and LoadAllNotification skips the
     * id. It takes any context, so onReceive can call it, and commit writes synchronously.
     */
    private static void DisableNotification(Context context, int id) {
        SharedPreferences.Editor editor = context.getSharedPreferences("Notification", Context.MODE_APPEND).edit();
        editor.putInt(String.valueOf(id), -1);
        editor.commit();
    }

    /**
     * For id 3 it writes "3" = 1 plus "3name", "3title", "3content", "3triggerTime" and "3repeat",
     * so saving the same id again overwrites them. Nothing is saved while no activity is current.
     */
    private static void SaveNotification(BleachNotification notification) {
        Activity activity = UnityPlayer.currentActivity;
        if (activity != null) {
            SharedPreferences.Editor editor = activity.getSharedPreferences("Notification", Context.MODE_APPEND).edit();
            String idString = String.valueOf(notification.Id);
            editor.putInt(idString, 1);
            editor.putString(idString + "name", notification.Name);
            editor.putString(idString + "title", notification.Title);
            editor.putString(idString + "content", notification.Content);
            editor.putLong(idString + "triggerTime", notification.TriggerMillis);
            editor.putBoolean(idString + "repeat", notification.Repeat);
            editor.commit();
        }
    }

    /**
     * Checks ids 0 to NotificationCount-1 in order.
     */
    private static ArrayList<BleachNotification> LoadAllNotification(Context context) {
        ArrayList<BleachNotification> notifications = new ArrayList<BleachNotification>();
        if (context != null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("Notification", Context.MODE_APPEND);
            for (int i = 0; i < NotificationCount; i++) {
                String idString = String.valueOf(i);
                // The -1 default treats ids that were never saved the same as disabled ones.
                int enable = sharedPreferences.getInt(idString, -1);
                if (enable != -1) {
                    // Missing fields fall back to "", 0 and false. For repeating entries the
                    // constructor advances the time: 09:00 saved two days ago becomes 09:00
                    // tomorrow when it is now 10:00.
                    BleachNotification notification = new BleachNotification(i,
                            sharedPreferences.getString(idString + "name", ""),
                            sharedPreferences.getString(idString + "title", ""),
                            sharedPreferences.getString(idString + "content", ""),
                            sharedPreferences.getLong(idString + "triggerTime", 0),
                            sharedPreferences.getBoolean(idString + "repeat", false));
                    notifications.add(notification);
                }
            }
        }

        return notifications;
    }

    /**
     * Static and initialized to true, so each new process, including one started by an alarm or by
     * boot, handles broadcasts until Init turns handling off.
     */
    private static boolean m_enableOnReceive = true;

    /**
     * Holds one scheduled notification. For a repeating entry, the constructor makes sure
     * TriggerMillis is not earlier than the moment of construction.
     */
    static class BleachNotification {

        public BleachNotification(int id, String name, String title, String content, long triggerTime, boolean repeat) {
            Id = id;
            Name = name;
            Title = title;
            Content = content;

            if (repeat) {
                triggerTime = GetNextRepeatTime(triggerTime);
            }

            TriggerMillis = triggerTime;
            Repeat = repeat;
        }

        /**
         * Adds whole RepeatInterval steps until the time is no longer before now, and returns a
         * future start time unchanged. The loop runs once per elapsed day, so a stored 0 takes
         * about as many passes as days since 1970.
         */
        private long GetNextRepeatTime(long startTime) {
            long currentTime = System.currentTimeMillis();

            while (startTime < currentTime) {
                startTime += RepeatInterval;
            }

            return startTime;
        }

        public int Id;
        public String Name;
        public String Title;
        public String Content;
        public long TriggerMillis;
        public boolean Repeat;
    }
}
