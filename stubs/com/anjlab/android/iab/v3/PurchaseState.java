/*
 * Stand-in for the Google Play billing purchase state, which can't be had here.
 */
package com.anjlab.android.iab.v3;

public enum PurchaseState {
    /**
     * Only one state, unlike the library's enum, which also has cancelled and refunded states.
     */
    PurchasedSuccessfully
}
