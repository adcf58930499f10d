/*
 * Plays the game's side of the four plug-ins under Robolectric and prints each answer sent to
 * Unity. GameHost.start must run first, because it makes the launcher activity current and marks
 * where in the log the answers begin. MediaStoreProvider.install must come before the image step.
 * Each step calls AN_ methods, starts the proxy activity a call asked for with
 * GameHost.startProxy, and answers any outside screen with receiveResult the way a user would. It
 * then calls print, which drains the UnitySendMessage lines logged since the previous print.
 */
package com.rallalia.lazarus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;

import com.android.zhuansan.billing.BillingManager;
import com.android.zhuansan.common.CommonManager;
import com.android.zhuansan.facebooklogin.FacebookLoginManager;
import com.android.zhuansan.signin.GoogleSignInManager;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.OutputStream;
import java.util.Arrays;

/**
 * The start: plays the game's side and calls the AN_ methods of the four plug-ins, printing every
 * UnitySendMessage. Outside screens (gallery, crop, Facebook and Google sign-in) are answered as a
 * user would. Run it with: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        Activity game = GameHost.start();
        // A fixed ANDROID_ID, so the device-info answer carries a known id.
        Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "5f2a9c0e81d34b17");
        // The image step inserts a photo into the media store and writes the crop output through
        // it, so the provider must exist by then.
        MediaStoreProvider.install();

        step("Billing: AN_Connect, AN_Purchase, AN_Subscribe, AN_Consume (the store answers unpaid)");
        // The argument order is the same as in the billing test: in-app list, subscription list,
        // auto-consume list, then the key.
        BillingManager.AN_Connect("gems_100,starter_pack", "vip_monthly", "gems_100", "");
        BillingManager.AN_Purchase("gems_100", "player-42");
        BillingManager.AN_Subscribe("vip_monthly", "player-42", "");
        BillingManager.AN_Consume("starter_pack");
        print();
        // AN_IsFeatureSupported returns its boolean at once, so it is printed directly and never
        // reaches print.
        System.out.println("AN_IsFeatureSupported(subscriptions) = " + BillingManager.AN_IsFeatureSupported("subscriptions"));
        System.out.println("AN_IsFeatureSupported(inAppMessaging) = " + BillingManager.AN_IsFeatureSupported("inAppMessaging"));

        step("Common: AN_GetCutout, AN_GetDeviceInfo");
        // AN_GetCutout also answers synchronously with an int array; on a device with no notch it
        // is {0, 0}.
        System.out.println("AN_GetCutout = " + Arrays.toString(CommonManager.AN_GetCutout()));
        CommonManager.AN_GetDeviceInfo();
        // The device-info answer is not ready when the call returns. The loop polls up to 100
        // times, 50 ms apart (about 5 s), until print finds a message.
        for (int i = 0; i < 100 && !print(); i++) {
            Thread.sleep(50);
        }

        step("Common: notifications 1 (in 60 s) and 2 (daily), the first alarm fires, a reboot, 2 is cancelled");
        // With NotificationInit(false) a fired alarm posts nothing (see CommonManagerTest), so it
        // is enabled before anything fires.
        CommonManager.NotificationInit(true);
        CommonManager.NotificationRegister(1, "Energy", "Energy is full", "Come back and play", 60, false);
        CommonManager.NotificationRegister(2, "Gift", "Daily gift", "Your gift is waiting", 3600, true);
        AlarmManager alarms = (AlarmManager) game.getSystemService(Context.ALARM_SERVICE);
        // Robolectric never fires alarms, so the intent saved in the next scheduled alarm's
        // PendingIntent is broadcast by hand.
        game.sendBroadcast(shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent());
        // Runs the broadcast receiver, which is only queued on the main looper until idled.
        GameHost.idle();
        NotificationManager notifications = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
        System.out.println("posted: " + notifications.getActiveNotifications().length + ", alarms left: " + shadowOf(alarms).getScheduledAlarms().size());
        // Cancelling every alarm stands in for the reboot clearing them, so the count after
        // BOOT_COMPLETED shows only what was set again.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            alarms.cancel(alarm.operation);
        }
        UnityPlayer.currentActivity = null; // after a reboot the game is not running
        game.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        GameHost.idle();
        System.out.println("after a reboot, alarms set again: " + shadowOf(alarms).getScheduledAlarms().size());
        // The game is made current again before calling into the plug-in, since NativeUtility
        // reads the game's activity from this field.
        UnityPlayer.currentActivity = game;
        CommonManager.NotificationUnregister(2);
        System.out.println("after unregister, alarms left: " + shadowOf(alarms).getScheduledAlarms().size());

        step("Common: AN_ChooseImage, a photo is picked and cropped");
        // The insert only yields a content URI for the photo; nothing is written to it, and the
        // only file written is the crop output.
        Uri photo = game.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        CommonManager.AN_ChooseImage();
        // AN_ChooseImage asks for a CommonProxyActivity. Its onCreate starts the gallery pick for
        // a result, which is answered on the next line.
        Activity pick = GameHost.startProxy();
        shadowOf(pick).receiveResult(shadowOf(pick).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(photo));
        // The pick's result makes the plug-in ask for a second proxy, this time for the crop.
        Activity crop = GameHost.startProxy();
        Intent cropRequest = shadowOf(crop).getNextStartedActivityForResult().intent;
        // No crop app runs, so a 300×400 JPEG is written to the EXTRA_OUTPUT URI here, where a
        // crop app would write it.
        try (OutputStream out = game.getContentResolver().openOutputStream(cropRequest.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result intent is empty because the cropped image already sits at the output the
        // plug-in chose.
        shadowOf(crop).receiveResult(cropRequest, Activity.RESULT_OK, new Intent());
        print();

        step("Facebook: AN_Init, AN_Login (the user logs in), AN_Login again, AN_Logout");
        FacebookLoginManager.AN_Init();
        // Each sign-in call is followed by startProxy, which starts the proxy activity that call
        // asked for.
        GameHost.startProxy();
        FacebookLoginManager.AN_Login();
        Activity login = GameHost.startProxy();
        // The expiry lies one hour (3,600,000 ms) ahead.
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("user_id", "10224").putExtra("access_token", "EAAB-token")
                        .putExtra("expires", System.currentTimeMillis() + 3600000));
        FacebookLoginManager.AN_Login();
        GameHost.startProxy();
        FacebookLoginManager.AN_Logout();
        GameHost.startProxy();
        print();

        step("Google: AN_SignIn before AN_Init, AN_Init, AN_SignIn (the user signs in), AN_SignOut");
        // Calling sign-in before AN_Init shows what the game gets back in that case.
        GoogleSignInManager.AN_SignIn();
        GameHost.startProxy();
        GoogleSignInManager.AN_Init("1234-game.apps.googleusercontent.com");
        GameHost.startProxy();
        GoogleSignInManager.AN_SignIn();
        Activity signIn = GameHost.startProxy();
        shadowOf(signIn).receiveResult(shadowOf(signIn).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("id", "1098").putExtra("idToken", "eyJ-token").putExtra("email", "player@example.com")
                        .putExtra("photoUrl", "https://example.com/p.png"));
        GoogleSignInManager.AN_SignOut();
        GameHost.startProxy();
        print();
    }

    private static void step(String title) {
        System.out.println();
        System.out.println("== " + title);
    }

    /** Prints the answers sent to Unity since the last call; false when there were none. */
    private static boolean print() {
        boolean any = false;
        for (String message : GameHost.messages()) {
            System.out.println("UnitySendMessage " + message);
            any = true;
        }
        return any;
    }
}
