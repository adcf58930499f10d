/*
 * Wraps the billing client as a single process-wide instance that connects as soon as it is built.
 * When setup succeeds, the in-app and subscription detail queries run one after the other and
 * report once together, while the owned-purchases query runs on its own. A purchase, whether found
 * by that query or delivered to onPurchasesUpdated, enters ownedPurchases only after the signature
 * check. launchBillingFlow and consume look SKUs up in skuDetails and ownedPurchases, so they fail
 * until the matching queries have answered. Every outcome goes to the BillingListener.
 */
package com.android.zhuansan.billing;

import android.app.Activity;
import android.util.Base64;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.zhuansan.billing.models.HelperErrorCodes;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Owns the billing client. On connection it asks for the details of the configured SKUs and for the
 * owned purchases; every purchase is checked against the app's public key before it counts as
 * owned. Each answer goes to the BillingListener.
 */
public class BillingDataSource implements PurchasesUpdatedListener, BillingClientStateListener {
    private static final String TAG = "BillingDataSource";

    /**
     * Only the first getInstance call builds the instance, so later lists, keys and listeners are
     * ignored; the tests reset this field by reflection to start over.
     */
    private static BillingDataSource sInstance;

    private final BillingClient billingClient;
    private final List<String> inAppSKUs;
    private final List<String> subsSKUs;
    private final List<String> autoConsumeSKUs;
    private final String base64PublicKey;
    private final BillingListener listener;

    /**
     * Filled by the detail queries and keyed by SKU. A SKU with no entry makes launchBillingFlow
     * report ITEM_UNAVAILABLE.
     */
    private final HashMap<String, SkuDetails> skuDetails = new HashMap<String, SkuDetails>();
    /**
     * Keyed by each purchase's first SKU, so a newer purchase of the same SKU replaces the older
     * one.
     */
    private final HashMap<String, Purchase> ownedPurchases = new HashMap<String, Purchase>();

    public static BillingDataSource getInstance(Activity activity, String[] inAppSKUs, String[] subsSKUs, String[] autoConsumeSKUs, String base64PublicKey, BillingListener listener) {
        if (sInstance == null) {
            sInstance = new BillingDataSource(activity, inAppSKUs, subsSKUs, autoConsumeSKUs, base64PublicKey, listener);
        }
        return sInstance;
    }

    private BillingDataSource(Activity activity, String[] inAppSKUs, String[] subsSKUs, String[] autoConsumeSKUs, String base64PublicKey, BillingListener listener) {
        this.inAppSKUs = products(inAppSKUs);
        this.subsSKUs = products(subsSKUs);
        this.autoConsumeSKUs = products(autoConsumeSKUs);
        this.base64PublicKey = base64PublicKey;
        this.listener = listener;
        // The client's listener is this object, so every purchase-flow outcome arrives at
        // onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
        // The answer comes to onBillingSetupFinished, which is what starts the queries.
        billingClient.startConnection(this);
    }

    /** An empty list from Unity arrives as [""]: an empty name is no product. */
    private static List<String> products(String[] skus) {
        // The list is copied because Arrays.asList is fixed-size and remove would throw.
        // remove("") drops only the first empty entry, so [""] becomes [] and ["", "gems_100",
        // "not_sold"] becomes ["gems_100", "not_sold"].
        List<String> list = new ArrayList<String>(Arrays.asList(skus));
        list.remove("");
        return list;
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        // The setup result is forwarded whatever its code, before any query starts.
        listener.onBillingSetupResponse(billingResult);
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // found is shared by both queries. The subscription query starts only from the in-app
            // query's callback, so the listener receives one list with in-app details first:
            // gems_100's 7 fields, then vip_monthly's starting at index 7 in the test.
            final List<SkuDetails> found = new ArrayList<SkuDetails>();
            querySkuDetails(BillingClient.SkuType.INAPP, inAppSKUs, found, () ->
                    querySkuDetails(BillingClient.SkuType.SUBS, subsSKUs, found, () -> listener.onQueryDetailsResponse(found)));
            // The purchase query is not chained to the detail queries, so neither waits for the
            // other.
            queryPurchases();
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        // Only logged; the listener is not told and no reconnect is started here.
        Log.w(TAG, "Billing service disconnected");
    }

    private void querySkuDetails(String type, List<String> skus, final List<SkuDetails> found, final Runnable next) {
        // An empty list skips the request but still runs next, so the chain always reaches the
        // listener, with an empty list when both types have no SKUs.
        if (skus.isEmpty()) {
            next.run();
            return;
        }
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skus).setType(type).build();
        billingClient.querySkuDetailsAsync(params, (billingResult, list) -> {
            // On failure the query's details are simply missing and the chain still continues, so
            // a failed in-app query does not block the subscription details.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                for (SkuDetails details : list) {
                    skuDetails.put(details.getSku(), details);
                    found.add(details);
                }
            } else {
                Log.e(TAG, "SKU details query failed: " + billingResult.getDebugMessage());
            }
            next.run();
        });
    }

    private void queryPurchases() {
        // The subscription query is issued from the in-app callback, and both lists are combined
        // into one answer.
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, (inAppResult, inApps) ->
                billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, (subsResult, subs) -> {
                    List<Purchase> owned = new ArrayList<Purchase>();
                    for (List<Purchase> purchases : Arrays.asList(inApps, subs)) {
                        for (Purchase purchase : purchases) {
                            // Purchases that fail the signature check are neither stored nor
                            // reported as owned.
                            if (isSignatureValid(purchase)) {
                                ownedPurchases.put(purchase.getSkus().get(0), purchase);
                                owned.add(purchase);
                            }
                        }
                    }
                    // An in-app failure takes precedence. If in-app is OK but subscriptions fail,
                    // the subscription error is reported along with whatever did verify.
                    boolean inAppFailed = inAppResult.getResponseCode() != BillingClient.BillingResponseCode.OK;
                    listener.onQueryPurchasedFinished(inAppFailed ? inAppResult : subsResult, owned);
                }));
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // An OK result with a null list is treated as a failure too, and no purchase is passed.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) {
            listener.onPurchaseFailResponse(billingResult, null);
            return;
        }
        for (Purchase purchase : purchases) {
            // The failed purchase is reported with BILLING_HELPER_VERIFICATION_FAILED (-1003 in
            // the test) and is neither stored nor acknowledged; the rest of the batch is still
            // processed.
            if (!isSignatureValid(purchase)) {
                BillingResult failed = BillingResult.newBuilder()
                        .setResponseCode(HelperErrorCodes.BILLING_HELPER_VERIFICATION_FAILED)
                        .setDebugMessage("Signature verification failed").build();
                listener.onPurchaseFailResponse(failed, purchase);
                continue;
            }
            String sku = purchase.getSkus().get(0);
            // Stored before the listener is told and before consume, because consume looks the SKU
            // up in this map.
            ownedPurchases.put(sku, purchase);
            listener.onProductPurchasedResponse(billingResult, purchase);
            // Auto-consume SKUs are consumed at once and skip the separate acknowledgement; in the
            // test, buying gems_100 yields a purchased message and then a consume message.
            if (autoConsumeSKUs.contains(sku)) {
                consume(sku);
            } else if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                // The acknowledgement result is only logged and never reaches the listener.
                billingClient.acknowledgePurchase(params, result -> Log.d(TAG, "Acknowledged " + sku + ": " + result.getResponseCode()));
            }
        }
    }

    /** SHA1withRSA over the original JSON, with the Base64 X.509 public key from the store console. */
    private boolean isSignatureValid(Purchase purchase) {
        try {
            // The key is decoded on each call. Any failure to decode or parse the key or the
            // signature lands in the catch and counts as invalid.
            byte[] key = Base64.decode(base64PublicKey, Base64.DEFAULT);
            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(publicKey);
            verifier.update(purchase.getOriginalJson().getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(purchase.getSignature(), Base64.DEFAULT));
        } catch (Exception e) {
            Log.e(TAG, "Signature verification failed: " + e);
            return false;
        }
    }

    public void launchBillingFlow(Activity activity, String sku, String payload) {
        launchBillingFlow(activity, sku, payload, "");
    }

    /** An owned oldSku is replaced by the new subscription; an empty oldSku makes a plain one. */
    public void launchBillingFlow(Activity activity, String sku, String payload, String oldSku) {
        SkuDetails details = skuDetails.get(sku);
        // This covers SKUs that were never configured, and ones whose detail query has not
        // answered or failed; the test sees code 4 for not_sold.
        if (details == null) {
            listener.onPurchaseFailResponse(BillingResult.newBuilder()
                    .setResponseCode(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE)
                    .setDebugMessage("No details for " + sku).build(), null);
            return;
        }
        BillingFlowParams.Builder builder = BillingFlowParams.newBuilder().setSkuDetails(details).setObfuscatedAccountId(payload);
        Purchase old = ownedPurchases.get(oldSku);
        if (old != null) {
            builder.setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                    .setOldSkuPurchaseToken(old.getPurchaseToken()).build());
        }
        // Only an immediate launch failure is reported here; the flow's real outcome arrives later
        // at onPurchasesUpdated.
        BillingResult result = billingClient.launchBillingFlow(activity, builder.build());
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            listener.onPurchaseFailResponse(result, null);
        }
    }

    public void consume(final String sku) {
        final Purchase purchase = ownedPurchases.get(sku);
        // An unowned SKU is answered with ITEM_NOT_OWNED (8 in the test) and a null purchase.
        if (purchase == null) {
            listener.onConsumeFinished(BillingResult.newBuilder()
                    .setResponseCode(BillingClient.BillingResponseCode.ITEM_NOT_OWNED)
                    .setDebugMessage(sku + " is not owned").build(), null);
            return;
        }
        ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
        billingClient.consumeAsync(params, (billingResult, purchaseToken) -> {
            // The purchase is removed only on success, so a failed consume can be retried. A
            // second consume after success finds nothing and gets 8.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                ownedPurchases.remove(sku);
            }
            listener.onConsumeFinished(billingResult, purchase);
        });
    }

    public boolean isFeatureSupported(String feature) {
        // Any response code other than OK counts as unsupported.
        return billingClient.isFeatureSupported(feature).getResponseCode() == BillingClient.BillingResponseCode.OK;
    }
}
