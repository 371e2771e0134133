/*
 * Receives earlier orders one by one so their addresses can be listed.
 */
package co.rennozo.stripe;

import co.rennozo.models.ShirtPurchase;

/**
 * A list of the addresses used before.
 */
public interface AddressList {
    void addToList(ShirtPurchase purchase);
}
