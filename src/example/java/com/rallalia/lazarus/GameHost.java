package com.rallalia.lazarus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Unity's part on Robolectric, for the example and the tests: it starts the game's launcher
 * activity, starts the proxy activity that an AN_ call asks for (Robolectric records startActivity
 * but starts nothing) and reads the UnitySendMessage answers from the log.
 */
public class GameHost {
    private static int read;

    public static Activity start() throws Exception {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // The game's activity is the app's launcher, as in Unity's manifest.
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(game.getPackageManager()).addIntentFilterForActivity(game.getComponentName(), launcher);
        UnityPlayer.currentActivity = game;
        read = ShadowLog.getLogsForTag(UnityPlayer.TAG).size();
        return game;
    }

    /** Starts the next proxy activity that was asked for; outside screens are left to the caller. */
    public static Activity startProxy() throws ClassNotFoundException {
        idle();
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (intent.getComponent() == null);
        Class<? extends Activity> proxy = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(proxy, intent).setup().get();
    }

    /** The answers sent to Unity since the last call, each as "Object.Method: text". */
    public static List<String> messages() {
        idle();
        List<String> messages = new ArrayList<String>();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(UnityPlayer.TAG);
        for (ShadowLog.LogItem item : logs.subList(read, logs.size())) {
            messages.add(item.msg);
        }
        read = logs.size();
        return messages;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
