// Stand-in for Google Sign-In (a sign-in service, not rebuilt here): only the members this project calls.
// The sign-in screen answers with the extras "id", "email", "idToken" and "photoUrl" for the account that
// signed in, or with "statusCode" and "statusMessage" when it failed.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Turns the sign-in screen's answer into a finished task, reading the options stored by
 * getSignInIntent.
 */
public class GoogleSignIn {
    public static final String SIGN_IN_ACTION = "com.google.android.gms.auth.api.signin.SIGN_IN";
    private static final int SIGN_IN_CANCELLED = 12501;

    static GoogleSignInOptions pending;
    static GoogleSignInAccount lastAccount;

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    /**
     * Ignores context and returns only the in-memory account, unlike Google Sign-In, which reads
     * the one saved on the device.
     */
    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastAccount;
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || pending == null) {
            return Tasks.forException(new ApiException(new Status(SIGN_IN_CANCELLED, "Sign in cancelled")));
        }
        if (!data.hasExtra("id")) {
            Status status = new Status(data.getIntExtra("statusCode", SIGN_IN_CANCELLED), data.getStringExtra("statusMessage"));
            return Tasks.forException(new ApiException(status));
        }
        Set<Scope> scopes = new LinkedHashSet<Scope>();
        for (String scope : pending.scopes) {
            scopes.add(new Scope(scope));
        }
        String photoUrl = data.getStringExtra("photoUrl");
        lastAccount = new GoogleSignInAccount(data.getStringExtra("id"),
                pending.serverClientId == null ? null : data.getStringExtra("idToken"),
                pending.scopes.contains("email") ? data.getStringExtra("email") : null,
                photoUrl == null ? null : Uri.parse(photoUrl), scopes);
        return Tasks.forResult(lastAccount);
    }
}
