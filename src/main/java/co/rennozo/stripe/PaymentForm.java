/*
 * Read access to a card form's number, security code and expiry.
 */
package co.rennozo.stripe;

/**
 * A card form as entered by the user.
 */
public interface PaymentForm {
    String getCardNumber();

    String getCvc();

    Integer getExpMonth();

    Integer getExpYear();
}
