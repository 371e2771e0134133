/*
 * Stand-in for Google Play in-app billing, which can't be had here. It answers unpaid: a purchase
 * is cancelled (error 1) and nothing is owned. Only a test's own call to
 * setPurchasesGoThroughForTest makes purchases go through; the bought sku is then owned until it
 * is consumed. No price listing is given.
 */
package com.anjlab.android.iab.v3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BillingProcessor {

    private static boolean purchasesGoThrough;
    private static final List<String> owned = new ArrayList<>();

    private final IBillingHandler handler;

    public interface IBillingHandler {
        void onProductPurchased(String productId, TransactionDetails details);

        void onPurchaseHistoryRestored();

        void onBillingError(int errorCode, Throwable error);

        void onBillingInitialized();
    }

    /** For tests only: whether a purchase is paid. */
    public static synchronized void setPurchasesGoThroughForTest(boolean goThrough) {
        purchasesGoThrough = goThrough;
        owned.clear();
    }

    public BillingProcessor(Context context, String licenseKey, IBillingHandler handler) {
        this.handler = handler;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                BillingProcessor.this.handler.onBillingInitialized();
            }
        });
    }

    public static boolean isIabServiceAvailable(Context context) {
        return true;
    }

    /**
     * Reports the outcome at once on the caller's thread, unlike the library, which opens Google
     * Play's purchase screen and reports back through handleActivityResult.
     */
    public boolean purchase(Activity activity, String productId) {
        synchronized (BillingProcessor.class) {
            if (!purchasesGoThrough) {
                handler.onBillingError(1, null);
                return false;
            }
            owned.add(productId);
        }
        handler.onProductPurchased(productId, getPurchaseTransactionDetails(productId));
        return true;
    }

    public List<String> listOwnedProducts() {
        synchronized (BillingProcessor.class) {
            return new ArrayList<>(owned);
        }
    }

    public boolean loadOwnedPurchasesFromGoogle() {
        return true;
    }

    public TransactionDetails getPurchaseTransactionDetails(String productId) {
        if (!listOwnedProducts().contains(productId)) {
            return null;
        }
        // Each call makes a new random order id, unlike the library, which returns the stored
        // purchase with its fixed order id.
        return new TransactionDetails(UUID.randomUUID().toString(), PurchaseState.PurchasedSuccessfully);
    }

    public boolean consumePurchase(String productId) {
        synchronized (BillingProcessor.class) {
            return owned.remove(productId);
        }
    }

    public List<SkuDetails> getPurchaseListingDetails(ArrayList<String> productIds) {
        return null;
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void release() {
    }
}
