// Stand-in for Google Sign-In (a sign-in service, not rebuilt here): only the members this project calls.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

import com.google.android.gms.common.api.Scope;

import java.util.Set;

/**
 * Holds what getSignedInAccountFromIntent fills in; idToken and email stay null unless those
 * options asked for them.
 */
public class GoogleSignInAccount {
    private final String id;
    private final String idToken;
    private final String email;
    private final Uri photoUrl;
    private final Set<Scope> requestedScopes;

    GoogleSignInAccount(String id, String idToken, String email, Uri photoUrl, Set<Scope> requestedScopes) {
        this.id = id;
        this.idToken = idToken;
        this.email = email;
        this.photoUrl = photoUrl;
        this.requestedScopes = requestedScopes;
    }

    public String getId() {
        return id;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getEmail() {
        return email;
    }

    public Uri getPhotoUrl() {
        return photoUrl;
    }

    public Set<Scope> getRequestedScopes() {
        return requestedScopes;
    }
}
