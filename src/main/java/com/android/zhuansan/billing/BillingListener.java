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

    void onQueryPurchasedFinished(BillingResult error, List<Purchase> results);

    void onPurchaseFailResponse(BillingResult error, Purchase Result);

    void onProductPurchasedResponse(BillingResult error, Purchase Result);

    void onConsumeFinished(BillingResult error, Purchase Result);
}
