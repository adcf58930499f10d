// Stand-in for Google Sign-In (a sign-in service, not rebuilt here): only the members this project calls.
package com.google.android.gms.auth.api.identity;

public class GetSignInIntentRequest {
}
