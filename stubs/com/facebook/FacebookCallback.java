// Stand-in for the Facebook Login SDK (a sign-in service, not rebuilt here): only the members this project calls.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
