// Stand-in for the Play Billing client (a billing service, not rebuilt here): only the members this project calls.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
