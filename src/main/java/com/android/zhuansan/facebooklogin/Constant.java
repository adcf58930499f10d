/*
 * Type codes for the proxy activity's "type" extra, and the broadcast action that closes it.
 */
package com.android.zhuansan.facebooklogin;

public class Constant {
    public static final int LOGIN_INIT_CODE = 1;
    public static final int LOGIN_CODE = 2;
    public static final int LOGOUT_CODE = 3;

    public static final String ACTION_FINISH = "com.android.zhuansan.facebooklogin.ACTION_FINISH";
}
