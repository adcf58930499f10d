// Stand-in for the Facebook Login SDK (a sign-in service, not rebuilt here): only the members this project calls.
package com.facebook;

import android.content.Intent;

import java.util.HashMap;

/** Hands an activity result to the callback registered for its request code. */
public class CallbackManager {
    public interface Callback {
        void onActivityResult(int resultCode, Intent data);
    }

    private final HashMap<Integer, Callback> callbacks = new HashMap<Integer, Callback>();

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    public void registerCallback(int requestCode, Callback callback) {
        callbacks.put(requestCode, callback);
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Callback callback = callbacks.get(requestCode);
        if (callback == null) {
            return false;
        }
        callback.onActivityResult(resultCode, data);
        return true;
    }
}
