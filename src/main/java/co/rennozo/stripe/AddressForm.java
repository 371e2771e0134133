/*
 * Read access to the fields of a filled-in address form, which AddressActivity.saveAddress copies
 * into the order.
 */
package co.rennozo.stripe;

/**
 * A shipping address form as entered by the user.
 */
public interface AddressForm {
    String getName();

    String getEmail();

    String getAddressLine1();

    String getAddressLine2();

    String getCity();

    String getState();

    String getZip();

    String getCountry();
}
