package com.android.zhuansan.common.utils;

import android.app.Activity;
import android.content.Context;

import com.unity3d.player.UnityPlayer;

/**
 * Access to the game's activity for the common plug-in.
 */
public class NativeUtility {

    public static Activity GetLauncherActivity() {
        return UnityPlayer.currentActivity;
    }

    public static Context GetApplicationContex() {
        return UnityPlayer.currentActivity.getApplicationContext();
    }
}
