/*
 * Signs a user in or out with Google through a single shared manager, reporting results back to
 * the Unity side. The static AN_ methods each start SignInProxyActivity with a "type" extra, and
 * that activity calls back into the manager with itself as the Activity. Initialization builds the
 * sign-in client and keeps it in the singleton, so AN_Init must run before AN_SignIn or AN_SignOut
 * can use it. Sign-in results reach the Unity object "ZST_GoogleSignInManager" through
 * "OnSignInFinished" as a pipe-separated string. Each path ends by broadcasting ACTION_FINISH,
 * which closes the proxy activity.
 */
package com.android.zhuansan.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.auth.api.identity.GetSignInIntentRequest;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.unity3d.player.UnityPlayer;

public class GoogleSignInManager {
    public static final String TAG = "GoogleSignInManager";
    /**
     * Passed to startActivityForResult in signIn and matched in handleActivityResult to pick out
     * the sign-in result.
     */
    private static final int REQUEST_CODE_GOOGLE_SIGN_IN = 1;
    /**
     * Created on the first GetInstance call and kept for the rest of the process, so the client
     * outlives each short-lived proxy activity.
     */
    private static GoogleSignInManager _instance = null;

    /**
     * Null until initialization runs; signIn reports an error while it is null, and signOut does
     * nothing with it.
     */
    private GoogleSignInClient mGoogleSignInClient;
    private GetSignInIntentRequest mRequest;

    public static GoogleSignInManager GetInstance() {
        if (null == _instance) {
            _instance = new GoogleSignInManager();
        }
        return _instance;
    }

    /**
     * Only passes the client ID to the proxy activity; the client itself is built later, in
     * initialization.
     */
    public static void AN_Init(String clientId) {
        Context context = UnityPlayer.currentActivity;
        Intent intent = new Intent(context, SignInProxyActivity.class);
        intent.putExtra("type", Constant.SIGN_IN_INIT_CODE);
        intent.putExtra("clientId", clientId);
        context.startActivity(intent);
    }

    public static void AN_SignIn() {
        Context context = UnityPlayer.currentActivity;
        Intent intent = new Intent(context, SignInProxyActivity.class);
        intent.putExtra("type", Constant.SIGN_IN_CODE);
        context.startActivity(intent);
    }

    public static void AN_SignOut() {
        Context context = UnityPlayer.currentActivity;
        Intent intent = new Intent(context, SignInProxyActivity.class);
        intent.putExtra("type", Constant.SIGN_OUT_CODE);
        context.startActivity(intent);
    }

    public void initialization(Activity act, String clientId) {
        // Asking for an ID token for clientId and for the e-mail scope is what fills the token and
        // e-mail fields in the success message.
        GoogleSignInOptions googleSignInOptions = new GoogleSignInOptions
                .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(clientId)
                .requestEmail()
                .build();

        mGoogleSignInClient = GoogleSignIn.getClient(act, googleSignInOptions);

        // Initialization needs no UI, so the proxy activity is closed as soon as the client
        // exists.
        Context context = UnityPlayer.currentActivity;
        context.sendBroadcast(new Intent(Constant.ACTION_FINISH));
    }

    public void signIn(Activity act) {
        Log.v(TAG, "Google Sign-in Start");

        // A null client means AN_Init never ran, so Unity gets "<API_NOT_CONNECTED
        // code>|Initialization method not executed", and the proxy closes.
        if (mGoogleSignInClient == null) {
            StringBuilder builder = new StringBuilder();
            builder.append(CommonStatusCodes.API_NOT_CONNECTED);
            builder.append("|");
            builder.append("Initialization method not executed");
            UnityPlayer.UnitySendMessage("ZST_GoogleSignInManager", "OnSignInFinished", builder.toString());

            Context context = UnityPlayer.currentActivity;
            context.sendBroadcast(new Intent(Constant.ACTION_FINISH));
        } else {
            GoogleSignIn.getLastSignedInAccount(act);
            Intent signInIntent = mGoogleSignInClient.getSignInIntent();
            // The proxy activity stays open here. Its onActivityResult receives the result and
            // forwards it to handleActivityResult, which closes it.
            act.startActivityForResult(signInIntent, REQUEST_CODE_GOOGLE_SIGN_IN);
        }
    }

    public void signOut(Activity act) {
        // Without initialization there is no client to sign out from
        if (mGoogleSignInClient != null) {
            mGoogleSignInClient.signOut().addOnCompleteListener(act, new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    Log.v(TAG, "谷歌登出成功");
                }
            });
        }

        // Sent right away rather than after the sign-out task completes.
        Context context = UnityPlayer.currentActivity;
        context.sendBroadcast(new Intent(Constant.ACTION_FINISH));
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent intent, final Activity proxyActivity) {
        Context context = UnityPlayer.currentActivity;
        // Sent before the result is parsed, so the proxy closes for every request code and
        // outcome.
        context.sendBroadcast(new Intent(Constant.ACTION_FINISH));

        Log.v(TAG, "Google Sign-in handleActivityResult resultCode =" + resultCode);
        switch (requestCode) {
            case REQUEST_CODE_GOOGLE_SIGN_IN:
                try {
                    // getResult throws ApiException when sign-in fails or is cancelled, which
                    // sends control to the catch block.
                    GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(intent)
                            .getResult(ApiException.class);

                    // Success message is "0|SIGN IN SUCCESS|id|idToken|email|photoUrl|scopes". Any
                    // null field is written as "null", and the scopes appear in the set's own
                    // string form.
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append(CommonStatusCodes.SUCCESS);
                    stringBuilder.append("|");
                    stringBuilder.append("SIGN IN SUCCESS");
                    stringBuilder.append("|" + account.getId());
                    stringBuilder.append("|" + account.getIdToken());
                    stringBuilder.append("|" + account.getEmail());
                    stringBuilder.append("|" + account.getPhotoUrl());
                    stringBuilder.append("|" + account.getRequestedScopes());

                    // The callback carries the ID token and e-mail, so it is not logged
                    Log.v(TAG, "Google Sign handleActivityResult callback =0|SIGN IN SUCCESS");

                    UnityPlayer.UnitySendMessage("ZST_GoogleSignInManager", "OnSignInFinished", stringBuilder.toString());
                } catch (ApiException ex) {
                    // Failure message is "statusCode|statusMessage". A null status message becomes
                    // "null".
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append(ex.getStatusCode());
                    stringBuilder.append("|");
                    stringBuilder.append(ex.getStatus().getStatusMessage());

                    Log.v(TAG, "Google Sign handleActivityResult callback =" + stringBuilder.toString());

                    UnityPlayer.UnitySendMessage("ZST_GoogleSignInManager", "OnSignInFinished", stringBuilder.toString());
                }
                break;
        }
    }
}
