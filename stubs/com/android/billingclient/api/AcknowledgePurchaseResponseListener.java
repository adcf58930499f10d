// Stand-in for the Play Billing client (a billing service, not rebuilt here): only the members this project calls.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
