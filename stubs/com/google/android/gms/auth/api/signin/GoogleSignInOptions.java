// Stand-in for Google Sign-In (a sign-in service, not rebuilt here): only the members this project calls.
package com.google.android.gms.auth.api.signin;

import java.util.ArrayList;
import java.util.Arrays;

/** What a sign-in asks for: an id token for a server client id, and the scopes. */
public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(null, new ArrayList<String>(Arrays.asList("profile")));

    final String serverClientId;
    final ArrayList<String> scopes;

    private GoogleSignInOptions(String serverClientId, ArrayList<String> scopes) {
        this.serverClientId = serverClientId;
        this.scopes = scopes;
    }

    public static final class Builder {
        private String serverClientId;
        private final ArrayList<String> scopes;

        public Builder(GoogleSignInOptions options) {
            serverClientId = options.serverClientId;
            scopes = new ArrayList<String>(options.scopes);
        }

        public Builder requestIdToken(String serverClientId) {
            this.serverClientId = serverClientId;
            return this;
        }

        public Builder requestEmail() {
            scopes.add("email");
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(serverClientId, scopes);
        }
    }
}
