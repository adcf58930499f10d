// Stand-in for the Unity player, the host program that loads these plug-ins: it is not rebuilt here.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static final String TAG = "UnitySendMessage";

    /** The game's activity; Unity sets it when the game starts. */
    public static Activity currentActivity;

    /** Unity hands the message to the named object's method; here it is written to the log. */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(TAG, gameObject + "." + method + ": " + message);
    }
}
