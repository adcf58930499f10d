// Stand-in for the Play Billing client (a billing service, not rebuilt here): only the members this project calls.
// It answers unpaid: a purchase flow ends cancelled by the user and nothing is owned, unless a test hands it
// a signing key with payWith. Products come from products.json beside this file.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;

public class BillingClient {
    public static class BillingResponseCode {
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    private static final List<String> FEATURES = Arrays.asList("subscriptions", "subscriptionsUpdate");

    /** The store's side: the key it signs purchases with (none: unpaid) and what it holds, by token. */
    private static PrivateKey signingKey;
    private static final Map<String, Purchase> owned = new LinkedHashMap<>();

    /** For tests only: from now on purchase flows are paid and signed with this key; nothing is owned yet. */
    public static void payWith(PrivateKey key) {
        signingKey = key;
        owned.clear();
    }

    private final Context context;
    private final PurchasesUpdatedListener listener;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Does nothing, and build() never checks that it was called, while the library's build()
         * throws when pending purchases are not enabled.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    /**
     * Answers OK at once, inside this call, and never calls onBillingServiceDisconnected; the
     * library binds to the Play Store service and reports setup later.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, "Billing service connected"));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener detailsListener) {
        List<SkuDetails> found = new ArrayList<>();
        for (SkuDetails details : catalogue()) {
            if (details.getType().equals(params.type) && params.skus.contains(details.getSku())) {
                found.add(details);
            }
        }
        detailsListener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), found);
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener purchasesListener) {
        List<Purchase> found = new ArrayList<>();
        for (Purchase purchase : owned.values()) {
            if (skuType.equals(typeOf(purchase.getSkus().get(0)))) {
                found.add(purchase);
            }
        }
        purchasesListener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), found);
    }

    /** The flow's answer goes to the PurchasesUpdatedListener; the returned result says whether it started. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // The answer reaches the listener before this method returns, whereas the library answers
        // only after the user leaves the Play purchase screen, which is never shown here.
        if (signingKey == null) {
            listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "User canceled the purchase"), null);
            return result(BillingResponseCode.OK, "");
        }
        if (params.oldSkuPurchaseToken != null && owned.remove(params.oldSkuPurchaseToken) == null) {
            return result(BillingResponseCode.ITEM_NOT_OWNED, "The replaced subscription is not owned");
        }
        try {
            String token = UUID.randomUUID().toString();
            JSONObject json = new JSONObject()
                    .put("orderId", "GPA." + token.substring(0, 18))
                    .put("packageName", activity.getPackageName())
                    .put("productId", params.skuDetails.getSku())
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 1)
                    .put("purchaseToken", token)
                    .put("acknowledged", false);
            if (params.obfuscatedAccountId != null) {
                json.put("obfuscatedAccountId", params.obfuscatedAccountId);
            }
            String data = json.toString();
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(signingKey);
            signer.update(data.getBytes(StandardCharsets.UTF_8));
            Purchase purchase = new Purchase(data, Base64.encodeToString(signer.sign(), Base64.NO_WRAP));
            owned.put(token, purchase);
            listener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), Arrays.asList(purchase));
            return result(BillingResponseCode.OK, "");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        boolean held = owned.remove(params.purchaseToken) != null;
        consumeListener.onConsumeResponse(held ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned"), params.purchaseToken);
    }

    /**
     * Only checks that the token is held; the stored purchase keeps "acknowledged": false, whereas
     * the library's later queries report an acknowledged purchase as acknowledged.
     */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener ackListener) {
        boolean held = owned.containsKey(params.purchaseToken);
        ackListener.onAcknowledgePurchaseResponse(held ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned"));
    }

    /**
     * A fixed list decides, while the library asks the installed Play Store.
     */
    public BillingResult isFeatureSupported(String feature) {
        return FEATURES.contains(feature) ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.FEATURE_NOT_SUPPORTED, feature + " is not supported");
    }

    private static String typeOf(String sku) {
        for (SkuDetails details : catalogue()) {
            if (details.getSku().equals(sku)) {
                return details.getType();
            }
        }
        return null;
    }

    private static List<SkuDetails> catalogue() {
        List<SkuDetails> products = new ArrayList<>();
        try (InputStream in = BillingClient.class.getResourceAsStream("products.json")) {
            JSONArray list = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            for (int i = 0; i < list.length(); i++) {
                products.add(new SkuDetails(list.getJSONObject(i).toString()));
            }
        } catch (Exception e) {
            throw new IllegalStateException("products.json cannot be read", e);
        }
        return products;
    }
}
