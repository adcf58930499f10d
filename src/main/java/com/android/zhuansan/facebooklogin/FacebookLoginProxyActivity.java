/*
 * Full-screen activity that hosts one Facebook login action. onCreate reads the "type" extra and
 * calls the matching FacebookLoginManager method, passing itself so the login screen can return
 * its result here. onActivityResult forwards that result to the manager. A receiver registered in
 * onCreate and removed in onDestroy finishes the activity when ACTION_FINISH arrives.
 */
package com.android.zhuansan.facebooklogin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

public class FacebookLoginProxyActivity extends AppCompatActivity {
    /**
     * Registered before the action runs, so a finish broadcast sent during onCreate is not missed.
     */
    private BroadcastReceiver broadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, which fixes the window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_facebook_login_main);

        // Close this activity once the login flow broadcasts that it is finished.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.e("AndroidNative Facebook", "Finish SignInProxyActivity broadcast was received");
                // Skips a second finish when another ACTION_FINISH arrives while the activity is
                // already closing.
                if (!isFinishing())
                    finish();
            }
        };
        registerReceiver(broadcastReceiver, new IntentFilter(Constant.ACTION_FINISH));

        // Run the requested action
        int type = getIntent().getIntExtra("type", 1);
        Log.d("AndroidNative Facebook", "onCreate type =" + type);
        if(type == Constant.LOGIN_INIT_CODE){
            FacebookLoginManager.GetInstance().initialization();
        }else if(type == Constant.LOGIN_CODE){
            FacebookLoginManager.GetInstance().login(this);
        }else if(type == Constant.LOGOUT_CODE){
            FacebookLoginManager.GetInstance().logout();
        }
    }

    @Override
    protected void onStop() {
        Log.e("AndroidNative Facebook", "FacebookLoginProxyActivity OnStop");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.e("AndroidNative Facebook", "FacebookLoginProxyActivity::onDestroy");
        super.onDestroy();
        // Pairs with the registration in onCreate, so the receiver does not outlive the activity.
        unregisterReceiver(broadcastReceiver);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e("AndroidNative Facebook", "FacebookLoginProxyActivity::onActivityResult(" + requestCode + ", " + resultCode + ", " + data);
        // Passes the login screen's result to the manager's CallbackManager.
        FacebookLoginManager.GetInstance().handleActivityResult(requestCode, resultCode, data, this);
        super.onActivityResult(requestCode, resultCode, data);
    }
}
