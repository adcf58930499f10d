// Stand-in for Google Sign-In (a sign-in service, not rebuilt here): only the members this project calls.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    /** The sign-in screen's intent, carrying what is asked for; see GoogleSignIn for its answer. */
    public Intent getSignInIntent() {
        GoogleSignIn.pending = options;
        return new Intent(GoogleSignIn.SIGN_IN_ACTION)
                .putExtra("serverClientId", options.serverClientId)
                .putStringArrayListExtra("scopes", options.scopes);
    }

    public Task<Void> signOut() {
        GoogleSignIn.lastAccount = null;
        return Tasks.forResult(null);
    }
}
