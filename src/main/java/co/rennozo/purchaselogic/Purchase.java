/*
 * Holds the sku of a purchase and exposes it read-only.
 */
package co.rennozo.purchaselogic;

/**
 * An in-app purchase, known by its sku.
 */
public class Purchase {
    private String mSku;

    public String getSku() { return mSku; }
}
