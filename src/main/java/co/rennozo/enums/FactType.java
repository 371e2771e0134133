/*
 * Lists the kinds of facts a contact can be sent, each with an int code and a display name
 * returned by toString. fromSku maps a purchase SKU to a type and falls back to CAT for any SKU it
 * does not match.
 */
package co.rennozo.enums;

import co.rennozo.purchaselogic.Purchase;
import co.rennozo.utils.Constants;

public enum FactType {
    CAT(0, "Cat"),
    DOG(1, "Dog"),
    SLOTH(2, "Sloth"),
    XMAS(3, "Xmas");

    private final int code;
    private final String name;

    FactType(int code, String name) {
        this.code = code;
        this.name = name;
    }

    public int toInt() {
        return this.code;
    }

    @Override
    public String toString() {
        return this.name;
    }

    /**
     * Looks up by declaration position, which equals each code, so codes must stay 0 to 3 in
     * order; any other code throws ArrayIndexOutOfBoundsException.
     */
    public static FactType fromInt(int code) {
        return values()[code];
    }

    public static FactType fromSku(String sku) {
        switch (sku) {
            case Constants.PurchaseTier.SKU_DOG:
                return DOG;
            case Constants.PurchaseTier.SKU_SLOTH:
                return SLOTH;
            case Constants.PurchaseTier.SKU_XMAS:
                return XMAS;
            default:
                return CAT;
        }
    }

    /**
     * True only for the dog, sloth or xmas SKUs; any other SKU, including those fromSku turns into
     * CAT, gives false.
     */
    public static boolean isFactType(Purchase p) {
        return isFactType(p.getSku());
    }

    private static boolean isFactType(String sku) {
        return sku.equals(Constants.PurchaseTier.SKU_DOG)
                || sku.equals(Constants.PurchaseTier.SKU_SLOTH)
                || sku.equals(Constants.PurchaseTier.SKU_XMAS);
    }
}
