/*
 * Full-screen activity that hosts each sign-in request. It gives the sign-in library an Activity
 * and receives results from startActivityForResult. onCreate registers a receiver for
 * ACTION_FINISH, reads the "type" extra and hands the work to the shared manager. The activity
 * closes itself when the manager broadcasts ACTION_FINISH. The receiver is unregistered in
 * onDestroy.
 */
package com.android.zhuansan.signin;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

public class SignInProxyActivity extends Activity {
    private BroadcastReceiver broadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hide the title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Make the activity take the full screen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_zhuansan_signin);

        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                Log.d("AndroidNative", "Finish SignInProxyActivity broadcast was received");

                // The finishing check keeps a late or repeated broadcast from calling finish
                // again.
                if(!(SignInProxyActivity.this.isFinishing()))
                {
                    SignInProxyActivity.this.finish();
                }
            }
        };

        // Registered before the work is dispatched, because initialization and signOut send the
        // finish broadcast from within that call.
        registerReceiver(broadcastReceiver, new IntentFilter(Constant.ACTION_FINISH));

        Intent intent = getIntent();

        // A launch with no "type" extra is treated as initialization, and the client ID is then
        // null.
        int type = intent.getIntExtra("type", Constant.SIGN_IN_INIT_CODE);
        if (type == Constant.SIGN_IN_INIT_CODE) {
            String clientId = intent.getStringExtra("clientId");
            GoogleSignInManager.GetInstance().initialization(this, clientId);
        }
        else if (type == Constant.SIGN_IN_CODE) {
            GoogleSignInManager.GetInstance().signIn(this);
        }
        else if (type == Constant.SIGN_OUT_CODE) {
            GoogleSignInManager.GetInstance().signOut(this);
        }
    }

    @Override
    protected void onStop()
    {
        Log.d("AndroidNative", "OnStop");
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        Log.d("AndroidNative", "SignInProxyActivity::onDestroy");
        super.onDestroy();
        // Pairs with the registration in onCreate, so each activity instance removes only its own
        // receiver.
        unregisterReceiver(broadcastReceiver);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.d("AndroidNative", "SignInProxyActivity::onActivityResult(" +  requestCode +", " + resultCode + ", " + intent);

        // The manager sends the finish broadcast itself, so this activity closes after every
        // result.
        GoogleSignInManager.GetInstance().handleActivityResult(requestCode, resultCode, intent, this);
        super.onActivityResult(requestCode, resultCode, intent);
    }
}
