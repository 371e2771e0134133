/*
 * Stand-in for the Google Play billing transaction details, which can't be had here.
 */
package com.anjlab.android.iab.v3;

public class TransactionDetails {

    public final PurchaseInfo purchaseInfo;

    /**
     * Keeps only an order id and a state, unlike the library, which also gives the product id,
     * token and time.
     */
    TransactionDetails(String orderId, PurchaseState state) {
        purchaseInfo = new PurchaseInfo(new PurchaseData(orderId, state));
    }

    public static class PurchaseInfo {
        public final PurchaseData purchaseData;

        PurchaseInfo(PurchaseData purchaseData) {
            this.purchaseData = purchaseData;
        }
    }

    public static class PurchaseData {
        public final String orderId;
        public final PurchaseState purchaseState;

        PurchaseData(String orderId, PurchaseState purchaseState) {
            this.orderId = orderId;
            this.purchaseState = purchaseState;
        }
    }
}
