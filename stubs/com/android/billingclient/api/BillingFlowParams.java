// Stand-in for the Play Billing client (a billing service, not rebuilt here): only the members this project calls.
package com.android.billingclient.api;

public class BillingFlowParams {
    SkuDetails skuDetails;
    String obfuscatedAccountId;
    String oldSkuPurchaseToken;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setSkuDetails(SkuDetails skuDetails) {
            params.skuDetails = skuDetails;
            return this;
        }

        public Builder setObfuscatedAccountId(String obfuscatedAccountId) {
            params.obfuscatedAccountId = obfuscatedAccountId;
            return this;
        }

        /**
         * Keeps only the old purchase token; the library's update params also carry a proration
         * mode, which this stub cannot set.
         */
        public Builder setSubscriptionUpdateParams(SubscriptionUpdateParams updateParams) {
            params.oldSkuPurchaseToken = updateParams.oldSkuPurchaseToken;
            return this;
        }

        public BillingFlowParams build() {
            return params;
        }
    }

    public static class SubscriptionUpdateParams {
        String oldSkuPurchaseToken;

        public static Builder newBuilder() {
            return new Builder();
        }

        public static class Builder {
            private final SubscriptionUpdateParams params = new SubscriptionUpdateParams();

            public Builder setOldSkuPurchaseToken(String purchaseToken) {
                params.oldSkuPurchaseToken = purchaseToken;
                return this;
            }

            public SubscriptionUpdateParams build() {
                return params;
            }
        }
    }
}
