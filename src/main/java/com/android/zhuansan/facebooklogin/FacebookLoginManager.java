/*
 * Bridges Unity to Facebook login. Each AN_ method starts FacebookLoginProxyActivity with a type
 * code, and the proxy then calls initialization, login or logout on the singleton. initialization
 * must run before a login goes through the Facebook screen, because it creates the CallbackManager
 * that handleActivityResult feeds and registers the callback that handles the result. Login
 * results reach the Unity object ZST_FacebookLoginManager through OnLoginFinished, and each path
 * broadcasts ACTION_FINISH so the proxy closes.
 */
package com.android.zhuansan.facebooklogin;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;

public class FacebookLoginManager {
    public static final String TAG = "FacebookLoginManager";

    /**
     * Created on the first GetInstance call and kept for the process lifetime, so the
     * CallbackManager survives across proxy launches.
     */
    private static FacebookLoginManager _instance = null;

    public static FacebookLoginManager GetInstance()
    {
        if(_instance == null)
            _instance = new FacebookLoginManager();
        return _instance;
    }

    /**
     * This only launches the proxy, and the setup runs in the proxy's onCreate;
     * UnityPlayer.currentActivity must be non-null.
     */
    public static void AN_Init()
    {
        Intent myIntent = new Intent(UnityPlayer.currentActivity, FacebookLoginProxyActivity.class);
        myIntent.putExtra("type", Constant.LOGIN_INIT_CODE);
        UnityPlayer.currentActivity.startActivity(myIntent);
    }

    public static void AN_Login()
    {
        Intent myIntent = new Intent(UnityPlayer.currentActivity, FacebookLoginProxyActivity.class);
        myIntent.putExtra("type", Constant.LOGIN_CODE);
        UnityPlayer.currentActivity.startActivity(myIntent);
    }

    public static void AN_Logout()
    {
        Intent myIntent = new Intent(UnityPlayer.currentActivity, FacebookLoginProxyActivity.class);
        myIntent.putExtra("type", Constant.LOGOUT_CODE);
        UnityPlayer.currentActivity.startActivity(myIntent);
    }

    /**
     * Stays null until initialization runs.
     */
    CallbackManager callbackManager = null;
    public void initialization(){
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        FacebookLoginManager.this.loginSuccess(loginResult.getAccessToken().getUserId(), loginResult.getAccessToken().getToken());
                    }

                    @Override
                    public void onCancel() {
                        UnityPlayer.currentActivity.sendBroadcast(new Intent(Constant.ACTION_FINISH));
                        // Result strings: success "0|Login Success|<userId>|<token>", cancel
                        // "1|Cancel Login", error "2|Login Error". Each also closes the proxy
                        // activity.
                        UnityPlayer.UnitySendMessage("ZST_FacebookLoginManager", "OnLoginFinished", "1|Cancel Login");
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        UnityPlayer.currentActivity.sendBroadcast(new Intent(Constant.ACTION_FINISH));
                        UnityPlayer.UnitySendMessage("ZST_FacebookLoginManager", "OnLoginFinished", "2|Login Error");
                    }
                });
        // Initialization needs no user input, so the proxy is closed right away.
        UnityPlayer.currentActivity.sendBroadcast(new Intent(Constant.ACTION_FINISH));
    }

    public void login(Activity activity){
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // A stored, unexpired token is reported as success without showing any Facebook screen.
        // Otherwise the login screen opens from the proxy, and the result returns through
        // onActivityResult to the registered callback.
        boolean isLoggedIn = accessToken != null && !accessToken.isExpired();

        if(isLoggedIn){
            loginSuccess(accessToken.getUserId(), accessToken.getToken());
        }else{
            LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile"));
        }
    }

    /**
     * Sends no result to Unity; it clears the session and closes the proxy.
     */
    public void logout(){
        LoginManager.getInstance().logOut();
        UnityPlayer.currentActivity.sendBroadcast(new Intent(Constant.ACTION_FINISH));
    }

    /**
     * Both the cached-token path and onSuccess report through here.
     */
    private void loginSuccess(String userId, String accessToken){
        UnityPlayer.UnitySendMessage("ZST_FacebookLoginManager", "OnLoginFinished", "0|Login Success|"+userId+"|" + accessToken);
        UnityPlayer.currentActivity.sendBroadcast(new Intent(Constant.ACTION_FINISH));
    }

    /**
     * Requires initialization to have run, since it calls callbackManager, which onSuccess,
     * onCancel or onError then hear from.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data, Activity activity) {
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
