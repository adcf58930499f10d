/*
 * Shared values: the broadcast action that closes the proxy activity, and the request types
 * carried in its "type" extra.
 */
package com.android.zhuansan.signin;

public class Constant {
    public static final String ACTION_FINISH = "com.android.zhuansan.billing.ACTION_FINISH";

    public static final int SIGN_IN_INIT_CODE = 1;
    public static final int SIGN_IN_CODE = 2;
    public static final int SIGN_OUT_CODE = 3;
}
