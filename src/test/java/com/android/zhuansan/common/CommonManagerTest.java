/*
 * Exercises CommonManager through GameHost: the image pick and crop via two proxy activities,
 * cutout probes per manufacturer, device info and network naming, and local notifications
 * scheduled with AlarmManager. Alarms never fire under Robolectric, so the tests broadcast the
 * intent saved in a scheduled PendingIntent and idle the main looper to run the receiver. The
 * notification tests also read the "Notification" preferences, where an entry's int becomes -1
 * once a one-shot has fired or the entry is unregistered, and "<id>triggerTime" holds its saved
 * trigger.
 */
package com.android.zhuansan.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.android.zhuansan.common.features.DeviceInfoLoader;
import com.android.zhuansan.common.notification.AlarmReceiver;
import com.rallalia.lazarus.GameHost;
import com.rallalia.lazarus.MediaStoreProvider;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CommonManagerTest {
    /**
     * One day in milliseconds, 86,400,000.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private Activity game;
    private AlarmManager alarms;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        game = GameHost.start();
        alarms = (AlarmManager) game.getSystemService(Context.ALARM_SERVICE);
        notifications = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void chosenImageIsCroppedIntoClipPhotoAndItsPathSent() throws Exception {
        // The insert below and the crop output both go through this provider.
        MediaStoreProvider.install();
        Uri photo = game.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        CommonManager.AN_ChooseImage();
        Activity pick = GameHost.startProxy();
        Intent gallery = shadowOf(pick).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        shadowOf(pick).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(photo));

        Activity crop = GameHost.startProxy();
        Intent cropRequest = shadowOf(crop).getNextStartedActivityForResult().intent;
        // The crop is asked for on the picked URI at a 3:4 aspect ratio.
        assertEquals(photo, cropRequest.getData());
        assertEquals(3, cropRequest.getIntExtra("aspectX", 0));
        assertEquals(4, cropRequest.getIntExtra("aspectY", 0));
        try (OutputStream out = game.getContentResolver().openOutputStream(cropRequest.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            // 30×40 matches 3:4; the height of 40 is checked again on the copied file.
            Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(crop).receiveResult(cropRequest, Activity.RESULT_OK, new Intent());

        // The cropped image ends up as ClipPhoto/photo0.jpg under the app's external files folder,
        // and its path is sent with code 1.
        File clip = new File(game.getExternalFilesDir(null), "ClipPhoto/photo0.jpg");
        assertEquals(List.of("AndroidPictureChoose.OnImagePickedCallback: 1|" + clip.getPath()), GameHost.messages());
        assertEquals(40, BitmapFactory.decodeFile(clip.getPath()).getHeight());
        // Both proxies finish once the answer has been sent.
        assertTrue(pick.isFinishing() && crop.isFinishing());
    }

    @Test
    public void cancelledPickSendsNothingAndClosesTheProxy() throws Exception {
        CommonManager.AN_ChooseImage();
        Activity pick = GameHost.startProxy();
        shadowOf(pick).receiveResult(shadowOf(pick).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(List.of(), GameHost.messages());
        assertTrue(pick.isFinishing());
        // The only activity started after the proxy was the gallery; the null that follows shows
        // no crop was asked for.
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(game.getApplication()).getNextStartedActivity().getAction());
        assertNull(shadowOf(game.getApplication()).getNextStartedActivity());
    }

    @Test
    public void cutoutIsZeroWithoutNotchAndFromTheManufacturerProbes() {
        // With no notch probe matching, the cutout is {0, 0}.
        assertArrayEquals(new int[]{0, 0}, CommonManager.AN_GetCutout());

        ShadowBuild.setManufacturer("OPPO");
        // For the first manufacturer the probe is a system feature flag, and the cutout is a fixed
        // 80 px.
        shadowOf(game.getPackageManager()).setSystemFeature("com.oppo.feature.screen.heteromorphism", true);
        assertArrayEquals(new int[]{80, 0}, CommonManager.AN_GetCutout());

        ShadowBuild.setManufacturer("Xiaomi");
        // For the second the probe is a system property, and the cutout equals the status bar
        // height.
        ShadowSystemProperties.override("ro.miui.notch", "1");
        int statusBar = game.getResources().getDimensionPixelSize(game.getResources().getIdentifier("status_bar_height", "dimen", "android"));
        // Asserted positive so the next check cannot pass with a cutout of 0.
        assertTrue(statusBar > 0);
        assertArrayEquals(new int[]{statusBar, 0}, CommonManager.AN_GetCutout());
    }

    private void network(int type, int subType) {
        // Makes a connected NetworkInfo of the given type and subtype the active network.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subType, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
    }

    @Test
    public void deviceInfoSendsElevenFieldsInOrder() throws Exception {
        Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "5f2a9c0e81d34b17");
        network(ConnectivityManager.TYPE_WIFI, 0);
        CommonManager.AN_GetDeviceInfo();
        List<String> messages = GameHost.messages();
        // Polls up to 100 times, 50 ms apart, because the answer is not ready when the call
        // returns.
        for (int i = 0; i < 100 && messages.isEmpty(); i++) {
            Thread.sleep(50);
            messages = GameHost.messages();
        }
        // Eleven fields, each followed by a pipe; the fifth and ninth are empty, and the fixed id
        // comes back as the fourth.
        assertEquals(List.of("ZST_CommonManager.OnGetDeviceFinished: " + Build.VERSION.RELEASE + "|" + Build.MODEL + "|" + Build.BRAND
                + "|5f2a9c0e81d34b17||WIFI|USA|eng||1.0.6|11|"), messages);
    }

    @Test
    public void networkNameFollowsTheMobileSubtype() {
        DeviceInfoLoader loader = DeviceInfoLoader.GetInstance();
        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        // LTE gives "4G", while older subtypes carry their constant in brackets: EDGE is 2, giving
        // "2G(2)", and HSPA is 10, giving "3G(10)". With no active network the name is "NO
        // NETWORK".
        assertEquals("4G", loader.GetNetStatusName());
        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE);
        assertEquals("2G(2)", loader.GetNetStatusName());
        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_HSPA);
        assertEquals("3G(10)", loader.GetNetStatusName());
        shadowOf((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals("NO NETWORK", loader.GetNetStatusName());
    }

    @Test
    public void registeredNotificationIsPostedWhenItsAlarmFires() {
        CommonManager.NotificationInit(true);
        long now = System.currentTimeMillis();
        CommonManager.NotificationRegister(3, "Energy", "Energy is full", "Come back and play", 60, false);
        ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // A delay of 60 s means a trigger at now plus 60,000 ms, within a 1 s tolerance.
        assertEquals(now + 60000, alarm.getTriggerAtMs(), 1000);
        Intent fired = shadowOf(alarm.operation).getSavedIntent();

        game.sendBroadcast(fired);
        GameHost.idle();
        Notification shown = shadowOf(notifications).getNotification(3);
        assertEquals("Come back and play", shown.extras.getString(Notification.EXTRA_TEXT));
        // The small icon is the app's icon, and tapping the notification opens the game's activity
        // class.
        assertEquals(game.getApplicationInfo().icon, shown.getSmallIcon().getResId());
        assertEquals(game.getClass().getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        // Once a one-shot entry has fired, its preference value is -1.
        assertEquals(-1, game.getSharedPreferences("Notification", 0).getInt("3", 0));

        notifications.cancelAll();
        // With notifications disabled, the same broadcast posts nothing; they are enabled again at
        // the end of the test.
        CommonManager.NotificationInit(false);
        game.sendBroadcast(fired);
        GameHost.idle();
        assertEquals(0, shadowOf(notifications).size());
        CommonManager.NotificationInit(true);
    }

    @Test
    public void unregisterCancelsAlarmAndNotificationAndDisablesTheEntry() {
        CommonManager.NotificationInit(true);
        CommonManager.NotificationRegister(4, "Gift", "Daily gift", "Your gift is waiting", 60, true);
        game.sendBroadcast(shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent());
        GameHost.idle();
        assertEquals(1, shadowOf(notifications).size());

        CommonManager.NotificationUnregister(4);
        // Unregistering a repeating entry removes its alarm and its posted notification and marks
        // the entry -1.
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
        assertEquals(0, shadowOf(notifications).size());
        assertEquals(-1, game.getSharedPreferences("Notification", 0).getInt("4", 0));
    }

    private static ScheduledAlarm daily(List<ScheduledAlarm> scheduled) {
        // Picks whichever of the first two alarms has a nonzero interval, which is the repeating
        // one.
        return scheduled.get(0).getIntervalMs() > 0 ? scheduled.get(0) : scheduled.get(1);
    }

    @Test
    public void bootSetsEnabledAlarmsAgainWithRepeatingOnesMovedPastNowByWholeDays() {
        // Entry 5 repeats daily from 3600 s, 6 is a one-shot, and 7 is registered only to be
        // disabled.
        CommonManager.NotificationRegister(5, "Gift", "Daily gift", "Your gift is waiting", 3600, true);
        CommonManager.NotificationRegister(6, "Energy", "Energy is full", "Come back", 60, false);
        CommonManager.NotificationRegister(7, "Event", "Event starts", "Join now", 60, false);
        CommonManager.NotificationUnregister(7);
        // The daily alarm's trigger is read before every alarm is cancelled to stand in for the
        // reboot.
        long saved = daily(shadowOf(alarms).getScheduledAlarms()).getTriggerAtMs();
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            alarms.cancel(alarm.operation);
        }
        // Three days pass while the phone is off: the saved trigger now lies three days back.
        game.getSharedPreferences("Notification", 0).edit().putLong("5triggerTime", saved - 3 * DAY).commit();
        // After the reboot the process is new: no activity is current and Init has not run.
        UnityPlayer.currentActivity = null;
        // Clearing this along with currentActivity means the receiver cannot take the game's class
        // from either of them.
        ReflectionHelpers.setStaticField(AlarmReceiver.class, "activityClass", null);

        game.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        GameHost.idle();
        List<ScheduledAlarm> restored = shadowOf(alarms).getScheduledAlarms();
        // Only the enabled entries 5 and 6 get alarms back; 7 stays off.
        assertEquals(2, restored.size());
        ScheduledAlarm daily = daily(restored);
        assertEquals(DAY, daily.getIntervalMs());
        assertTrue(daily.getTriggerAtMs() > System.currentTimeMillis());
        // The stored trigger T − 3 days is moved forward by whole days until it lies after now. T
        // was now plus 3600 s, so adding 3 days gives exactly T.
        assertEquals(saved, daily.getTriggerAtMs());

        game.sendBroadcast(shadowOf(daily.operation).getSavedIntent());
        GameHost.idle();
        Notification shown = shadowOf(notifications).getNotification(5);
        // Even after the reboot, the notification still opens the game's activity class.
        assertEquals(game.getClass().getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
