package com.android.zhuansan.billing.models;

/**
 * Error codes raised by the billing helper itself.
 */
public class HelperErrorCodes {

    /** Verification Failed*/
    public static final int BILLING_HELPER_VERIFICATION_FAILED = -1003;

}
