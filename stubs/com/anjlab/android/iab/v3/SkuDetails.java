/*
 * Stand-in for a Google Play billing price listing, which can't be had here; the billing stand-in
 * gives none.
 */
package com.anjlab.android.iab.v3;

public class SkuDetails {
    /**
     * Two settable fields, unlike the library's final fields read from the store's answer.
     */
    public String productId;
    public Double priceValue;
}
