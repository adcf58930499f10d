/*
 * Static entry points that Unity calls for image picking, screen cutout sizes, device info and
 * local notifications, each forwarding to a helper class. Device info is reported through
 * OnGetDeviceInfoFinished on the shared GetInstance object, which passes the text to the
 * ZST_CommonManager Unity object.
 */
package com.android.zhuansan.common;

import android.content.Intent;

import com.android.zhuansan.common.cutout.CutoutManager;
import com.android.zhuansan.common.features.DeviceInfoLoader;
import com.android.zhuansan.common.image.CommonProxyActivity;
import com.android.zhuansan.common.notification.AlarmReceiver;
import com.unity3d.player.UnityPlayer;

public class CommonManager {
    public static final String TAG = "CommonManager";
    private static CommonManager _instance;

    public static CommonManager GetInstance(){
        if (_instance == null){
            _instance = new CommonManager();
        }
        return  _instance;
    }

    public static void AN_ChooseImage(){
        // Starts CommonProxyActivity from the current Unity activity with extra "type" set to 1
        // and returns at once, so no result comes back through this call.
        Intent intent = new Intent(UnityPlayer.currentActivity, CommonProxyActivity.class);
        intent.putExtra("type", 1);
        UnityPlayer.currentActivity.startActivity(intent);
    }

    public static int[] AN_GetCutout()
    {
        // Slot 0 holds the top inset and slot 1 the bottom inset, or zero, as CutoutManager fills
        // them.
        return CutoutManager.GetInstance().GetScreenCutout();
    }

    public static void AN_GetDeviceInfo()
    {
        DeviceInfoLoader.GetInstance().GetDeviceInfo();
    }

    public void OnGetDeviceInfoFinished(String deviceInfo)
    {
        UnityPlayer.UnitySendMessage("ZST_CommonManager", "OnGetDeviceFinished", deviceInfo);
    }

    //Notification

    public static void NotificationInit(boolean receive)
    {
        AlarmReceiver.Init(receive);
    }

    public static void NotificationRegister(int id, String title, String content, String subTitle, int timeInterval, boolean repeat)
    {
        AlarmReceiver.Register(id, title, content, subTitle, timeInterval, repeat);
    }

    public static void NotificationUnregister(int id)
    {
        AlarmReceiver.Unregister(id);
    }

}
