/*
 * Receives every outcome of BillingDataSource, each carrying the billing library's BillingResult.
 */
package com.android.zhuansan.billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.List;

/**
 * Answers of BillingDataSource. BillingManager implements it and forwards each answer to Unity.
 */
public interface BillingListener {
    void onBillingSetupResponse(BillingResult billingResult);

    void onQueryDetailsResponse(List<SkuDetails> result);

    void onQueryPurchasedFinished(BillingResult billingResult, List<Purchase> results);

    /**
     * purchase is null when the failure is not tied to one purchase, such as a cancelled flow or a
     * missing SKU.
     */
    void onPurchaseFailResponse(BillingResult error, Purchase purchase);

    void onProductPurchasedResponse(BillingResult billingResult, Purchase purchase);

    void onConsumeFinished(BillingResult billingResult, Purchase purchase);
}
