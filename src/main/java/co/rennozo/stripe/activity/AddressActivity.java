/*
 * Second step of the shirt order. It takes the order from the launching intent, opens the address
 * table and fills the address list fragment with the address of every earlier order. Choosing an
 * earlier address copies its buyer and address fields, including the server id, into the order. A
 * new address is built into a platform Address and sent to the server behind a loader; once an id
 * comes back, it is stored locally. Either way the updated order then goes on to PaymentActivity.
 */
package co.rennozo.stripe.activity;

import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import co.rennozo.R;
import co.rennozo.customviews.CatDialog;
import co.rennozo.customviews.CatLoader;
import co.rennozo.databases.addresstable.AddressDataSource;
import co.rennozo.models.ShirtPurchase;
import co.rennozo.requests.CreateAddressRequest;
import co.rennozo.requests.closures.IServerSuccess;
import co.rennozo.responses.GenericServerResponse;
import co.rennozo.stripe.AddressForm;
import co.rennozo.stripe.AddressList;
import co.rennozo.utils.Constants;

import java.util.Locale;

/**
 * Where the shirt goes: one of the addresses used before, or a new one that the server registers
 * and that is then kept on this phone.
 */
public class AddressActivity extends FragmentActivity {

    private ShirtPurchase purchase;
    private AddressDataSource addressDataSource;
    private boolean changeMade;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stripe_address);
        purchase = getIntent().getParcelableExtra(Constants.IntentKey.shirtPurchase);

        addressDataSource = new AddressDataSource(this);
        // Opened before the list is read and kept open, because saveAddress writes to it after the
        // server replies; onDestroy closes it.
        addressDataSource.open();
        // Found by id once setContentView has run.
        AddressList addressList = (AddressList) getSupportFragmentManager().findFragmentById(R.id.address_list);
        for (ShirtPurchase previous : addressDataSource.getAllAddresses()) {
            addressList.addToList(previous);
        }
    }

    @Override
    protected void onDestroy() {
        addressDataSource.close();
        super.onDestroy();
    }

    public void setChangeMade(boolean changeMade) {
        this.changeMade = changeMade;
    }

    public void saveAddress(AddressForm form) {
        purchase.setName(form.getName());
        purchase.setEmail(form.getEmail());
        // An Address needs a locale, so the device default is used; index 0 and 1 hold the two
        // address lines.
        Address address = new Address(Locale.getDefault());
        address.setAddressLine(0, form.getAddressLine1());
        address.setAddressLine(1, form.getAddressLine2());
        address.setLocality(form.getCity());
        address.setAdminArea(form.getState());
        address.setPostalCode(form.getZip());
        address.setCountryName(form.getCountry());
        purchase.setAddress(address);

        // The loader stays up until the server answers, and every outcome dismisses it first.
        CatLoader.show(this);
        new CreateAddressRequest(new IServerSuccess() {
            @Override
            public void invoke(GenericServerResponse response) {
                CatLoader.dismiss();
                int addressId = ((CreateAddressRequest.CreateAddressResponse) response).addressId;
                // An error response or an id of -1 keeps the user on this screen with a dialog,
                // and nothing is saved locally.
                if (response.isError() || addressId == -1) {
                    CatDialog.showSingleAction(AddressActivity.this, "Address not saved",
                            "We couldn't save that address. Please check it and try again.", true);
                    return;
                }
                purchase.setAddressId(addressId);
                // Stored under the server's id so a later order can offer it as an earlier
                // address.
                addressDataSource.createAddress(addressId, purchase);
                goToPayment();
            }
        }, purchase).doRequest();
    }

    public void usePreviousAddress(ShirtPurchase previous) {
        purchase.setName(previous.getName());
        purchase.setEmail(previous.getEmail());
        purchase.setAddress(previous.getAddress());
        // The earlier address id is reused, so no new address request is made.
        purchase.setAddressId(previous.getAddressId());
        goToPayment();
    }

    private void goToPayment() {
        Intent payment = new Intent(this, PaymentActivity.class);
        payment.putExtra(Constants.IntentKey.shirtPurchase, purchase);
        startActivity(payment);
    }
}
