/*
 * Runs one step of the image pick per activity instance. onCreate reads the "type" extra and asks
 * ImageUploadManager either to start the gallery pick (also the default when the extra is missing)
 * or to crop srcUri into outputUri. onActivityResult hands every result back to it. A receiver for
 * Constant.ACTION_FINISH finishes the activity, so it closes when that broadcast arrives rather
 * than after its own result.
 */
package com.android.zhuansan.common.image;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

/**
 * Host for one step of the image pick: the gallery or the crop is started for a result from here,
 * and the result goes to ImageUploadManager. It stays open until ACTION_FINISH is broadcast.
 */
public class CommonProxyActivity extends Activity {
    private BroadcastReceiver broadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("AndroidNative", "Finish CommonProxyActivity broadcast was received");
                // The isFinishing check keeps a repeated broadcast from calling finish a second
                // time.
                if (!isFinishing())
                    finish();
            }
        };
        registerReceiver(broadcastReceiver, new IntentFilter(Constant.ACTION_FINISH));

        Intent intent = getIntent();
        int type = intent.getIntExtra("type", Constant.COMMON_PICKED_IMAGE);
        if (type == Constant.COMMON_PICKED_IMAGE) {
            ImageUploadManager.GetInstance().chooseImage(this);
        } else if (type == Constant.COMMON_CROP_IMAGE) {
            Uri srcUri = Uri.parse(intent.getStringExtra("srcUri"));
            Uri outputUri = Uri.parse(intent.getStringExtra("outputUri"));
            ImageUploadManager.GetInstance().startPhotoCrop(this, srcUri, outputUri);
        }
    }

    @Override
    protected void onDestroy() {
        Log.d("AndroidNative", "CommonProxyActivity::onDestroy");
        super.onDestroy();
        // Pairs with the registration in onCreate, so each instance's receiver lives only as long
        // as the activity.
        unregisterReceiver(broadcastReceiver);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("AndroidNative", "CommonProxyActivity::onActivityResult(" + requestCode + ", " + resultCode + ", " + data);
        // Every result is forwarded whatever its codes. On RESULT_CANCELED the common test sees no
        // message sent and the proxy finishing.
        ImageUploadManager.GetInstance().handleActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }
}
