/*
 * Connects Unity scripts to a billing data source and reports its billing events back to Unity as
 * '|'-delimited strings. The static AN_ methods are the entry points, and they forward to one
 * lazily created shared instance. connect must run before any purchase, consume, subscribe or
 * feature query, because only connect sets the data source those calls use. The instance passes
 * itself to the data source as listener, and each callback below serializes its result and sends
 * it through UnitySendMessage to the ZST_PurchaseManager object, using one target method per kind
 * of event.
 */
package com.android.zhuansan.billing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.List;

public class BillingManager implements BillingListener {
    private static final String TAG = "BillingManager";

    /**
     * Created on the first GetInstance call and never reset in this class, so every static entry
     * point and listener callback works on this one object.
     */
    private static BillingManager _instance;

    /**
     * Null until connect runs, so purchase, consume, subscribe and isFeatureSupported need connect
     * to have been called first.
     */
    private BillingDataSource mBillingDataSource;

    private HashMap<String, Purchase> mPurchases = new HashMap<String, Purchase>();

    public static BillingManager GetInstance() {
        if (_instance == null) {
            _instance = new BillingManager();
        }
        return _instance;
    }

    public static void AN_Connect(String inapps, String subs, String autoconsumes, String publickey) {
        // Each SKU list arrives as one comma-separated string, so "a,b,c" becomes three entries.
        // String.split drops trailing empty pieces, and an empty string still yields a one-element
        // array holding "".
        String[] inAppArray = inapps.split(",");
        String[] subsArray = subs.split(",");
        String[] autoConsumeArray = autoconsumes.split(",");
        GetInstance().connect(inAppArray, subsArray, autoConsumeArray, publickey);
    }

    public static void AN_Purchase(String SKU, String developerPayload) {
        GetInstance().purchase(SKU, developerPayload);
    }

    public static void AN_Consume(String SKU) {
        GetInstance().consume(SKU);
    }

    public static void AN_Subscribe(String SKU, String developerPayload, String oldSku) {
        GetInstance().subscribe(SKU, developerPayload, oldSku);
    }

    public static boolean AN_IsFeatureSupported(String feature) {
       return GetInstance().isFeatureSupported(feature);
    }


    public void connect(String[] inAppSKUs, String[] subsSKUs, String[] autoConsumeSKUs, String key) {
        // Hands the current Unity activity and this object, as listener, to
        // BillingDataSource.getInstance, and stores whatever source comes back.
        mBillingDataSource = BillingDataSource.getInstance(UnityPlayer.currentActivity, inAppSKUs, subsSKUs, autoConsumeSKUs, key, this);
    }

    public void purchase(String SKU, String developerPayload) {
        mBillingDataSource.launchBillingFlow(UnityPlayer.currentActivity, SKU, developerPayload);
    }

    public void consume(String SKU) {
        mBillingDataSource.consume(SKU);
    }

    public void subscribe(String SKU, String developerPayload, String oldSku) {
        // oldSku selects the four-argument launchBillingFlow overload, while purchase uses the
        // three-argument one.
        mBillingDataSource.launchBillingFlow(UnityPlayer.currentActivity, SKU, developerPayload, oldSku);
    }

    public boolean isFeatureSupported(String feature) {
        return mBillingDataSource.isFeatureSupported(feature);
    }

    /**
     * Builds "code|debugMessage" and, only when the code is OK, appends nine purchase fields for
     * eleven in all. A non-OK result such as code 7 with message m gives just "7|m", and purchase
     * is never read.
     */
    public String responseToString(BillingResult billingResult, Purchase purchase) {
        StringBuilder builder = new StringBuilder();
        builder.append(billingResult.getResponseCode());
        builder.append("|");
        builder.append(billingResult.getDebugMessage());
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            builder.append("|");
            // Only the first SKU of the purchase is sent.
            builder.append(purchase.getSkus().get(0));
            builder.append("|");
            builder.append(purchase.getPackageName());
            builder.append("|");
            // A null or empty account identifier becomes an empty field, so the field count stays
            // fixed, as in "...|pkg||order|...".
            if (purchase.getAccountIdentifiers().getObfuscatedAccountId() != null && !purchase.getAccountIdentifiers().getObfuscatedAccountId().isEmpty()) {
                builder.append(purchase.getAccountIdentifiers().getObfuscatedAccountId());
            } else {
                builder.append("");
            }
            builder.append("|");
            builder.append(purchase.getOrderId());
            builder.append("|");
            builder.append(purchase.getPurchaseState());
            builder.append("|");
            builder.append(purchase.getPurchaseToken());
            builder.append("|");
            builder.append(purchase.getSignature());
            builder.append("|");
            builder.append(purchase.getPurchaseTime());
            builder.append("|");
            // The raw JSON is the last field and is appended as is, so a reader splitting on '|'
            // has to rejoin everything after the tenth separator.
            builder.append(purchase.getOriginalJson());
        }
        return builder.toString();
    }

    @Override
    public void onBillingSetupResponse(BillingResult billingResult) {
        UnityPlayer.UnitySendMessage("ZST_PurchaseManager", "OnBillingSetupFinishedCallback", (billingResult.getResponseCode() + "|" + billingResult.getDebugMessage()));
    }

    /**
     * Every product adds seven fields, and records are joined by the same '|' as fields, so the
     * receiver must cut the text into groups of seven. Two products give fourteen fields, and an
     * empty list sends "".
     */
    @Override
    public void onQueryDetailsResponse(List<SkuDetails> result) {
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        for (SkuDetails product : result) {
            if (!first) {
                builder.append("|");
            }
            builder.append(product.getSku());
            builder.append("|");
            builder.append(product.getPrice());
            builder.append("|");
            builder.append(product.getTitle());
            builder.append("|");
            builder.append(product.getDescription());
            builder.append("|");
            builder.append(product.getPriceAmountMicros());
            builder.append("|");
            builder.append(product.getPriceCurrencyCode());
            builder.append("|");
            builder.append(product.getOriginalJson());
            first = false;
        }
        UnityPlayer.UnitySendMessage("ZST_PurchaseManager", "OnProductDetailsReceive", builder.toString());
    }

    /**
     * The failure, success and consume callbacks all format through responseToString, so their
     * strings differ only in the target method.
     */
    @Override
    public void onPurchaseFailResponse(BillingResult error, Purchase purchase) {
        UnityPlayer.UnitySendMessage("ZST_PurchaseManager", "OnPurchaseFailCallback", responseToString(error, purchase));
    }

    @Override
    public void onProductPurchasedResponse(BillingResult billingResult, Purchase purchase) {
        UnityPlayer.UnitySendMessage("ZST_PurchaseManager", "OnProductPurchasedCallback", responseToString(billingResult, purchase));
    }

    @Override
    public void onConsumeFinished(BillingResult billingResult, Purchase purchase) {
        UnityPlayer.UnitySendMessage("ZST_PurchaseManager", "OnConsumeFinishedCallBack", responseToString(billingResult, purchase));
    }

    /**
     * Each purchase adds nine fields in the order of responseToString's OK branch, without code
     * and message. The SKU field is the whole list as List.toString renders it, for example "[a,
     * b]", not just its first entry.
     */
    @Override
    public void onQueryPurchasedFinished(BillingResult billingResult, List<Purchase> results) {
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        for (Purchase purchase : results) {
            if (!first) {
                builder.append("|");
            }
            builder.append(purchase.getSkus());
            builder.append("|");
            builder.append(purchase.getPackageName());
            builder.append("|");
            if (purchase.getAccountIdentifiers().getObfuscatedAccountId() != null && !purchase.getAccountIdentifiers().getObfuscatedAccountId().isEmpty()) {
                builder.append(purchase.getAccountIdentifiers().getObfuscatedAccountId());
            } else {
                builder.append("");
            }
            builder.append("|");
            builder.append(purchase.getOrderId());
            builder.append("|");
            builder.append(purchase.getPurchaseState());
            builder.append("|");
            builder.append(purchase.getPurchaseToken());
            builder.append("|");
            builder.append(purchase.getSignature());
            builder.append("|");
            builder.append(purchase.getPurchaseTime());
            builder.append("|");
            builder.append(purchase.getOriginalJson());
            first = false;
        }
        UnityPlayer.UnitySendMessage("ZST_PurchaseManager", "OnPurchasesReceive", builder.toString());
    }
}
