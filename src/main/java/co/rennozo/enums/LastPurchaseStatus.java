/*
 * Encodes the latest purchase's state as an int; fromInt relies on each code equalling its
 * declaration position.
 */
package co.rennozo.enums;

public enum LastPurchaseStatus {
    NO_PURCHASE(0),
    CHARGED(1),
    SAVED(2),
    CONSUMED(3);

    private final int code;

    LastPurchaseStatus(int code) {
        this.code = code;
    }

    public int toInt() {
        return this.code;
    }

    public static LastPurchaseStatus fromInt(int code) {
        return values()[code];
    }
}
