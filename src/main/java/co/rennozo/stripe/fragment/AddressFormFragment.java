/*
 * Collects a shipping address, checks it on the client and hands it to the hosting
 * AddressActivity. Views are looked up once in onCreateView, and the getters read their current
 * text; the same getters feed isInputValid through the AddressForm interface. Pressing next
 * validates the form: failing fields turn red and a dialog is shown, otherwise the fragment itself
 * is passed to saveAddress. Typing into a watched field restores its normal color and flags a
 * change on the activity, so the host must be an AddressActivity.
 */
package co.rennozo.stripe.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import co.rennozo.R;
import co.rennozo.customviews.CatDialog;
import co.rennozo.stripe.AddressForm;
import co.rennozo.stripe.activity.AddressActivity;

public class AddressFormFragment extends Fragment implements AddressForm {
    private Button nextBtn;
    private Spinner countrySpinner;
    private EditText addressName;
    private EditText addressEmail;
    private EditText addressLine1;
    private EditText addressLine2;
    private EditText addressCity;
    private EditText addressState;
    private EditText addressZip;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.stripe_address_form_fragment, container, false);

        nextBtn = (Button) view.findViewById(R.id.next_btn);

        nextBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                saveForm(view);
            }
        });

        addressName = (EditText) view.findViewById(R.id.address_name);
        addressEmail = (EditText) view.findViewById(R.id.address_email);
        addressLine1 = (EditText) view.findViewById(R.id.address_line1);
        addressLine2 = (EditText) view.findViewById(R.id.address_line2);
        addressCity = (EditText) view.findViewById(R.id.address_city);
        addressState = (EditText) view.findViewById(R.id.address_state);
        addressZip = (EditText) view.findViewById(R.id.address_zip);

        countrySpinner = (Spinner) view.findViewById(R.id.address_country);
        // Set country spinner to US by default.
        // See string-array country_array for more info.
        countrySpinner.setSelection(1);

        addressName.addTextChangedListener(new GenericTextWatcher(addressName));
        addressEmail.addTextChangedListener(new GenericTextWatcher(addressEmail));
        addressLine1.addTextChangedListener(new GenericTextWatcher(addressLine1));
        addressCity.addTextChangedListener(new GenericTextWatcher(addressCity));
        addressState.addTextChangedListener(new GenericTextWatcher(addressState));
        addressZip.addTextChangedListener(new GenericTextWatcher(addressZip));

        return view;
    }

    /**
     * Only a fully valid form reaches the activity; otherwise a dialog is shown and the red fields
     * stay marked.
     */
    private void saveForm(final View view) {
        if (isInputValid(this)) {
            // Save form contents in AddressActivity.
            ((AddressActivity)getActivity()).saveAddress(this);

        } else {
            CatDialog.showSingleAction(
                    getActivity(),
                    getString(R.string.invalid_address_title),
                    getString(R.string.invalid_address_msg),
                    true
            );
        }
    }

    /**
     * Checks every rule rather than stopping at the first failure, so all bad fields are colored
     * in one pass; the result is false if any rule fails.
     */
    private boolean isInputValid(final AddressForm addressForm) {
        boolean isValid = true;

        // Resets text colors first so fields corrected since the last attempt do not stay red from
        // it.
        normalizeAllFieldFormatting();

        // This is /very/ primitive form checking on the client side.
        if (addressForm.getName().length() <= 2) {
            invalidateField(addressName);
            isValid = false;
        }
        if (!isValidEmail(addressForm.getEmail())) {
            invalidateField(addressEmail);
            isValid = false;
        }
        if (addressForm.getAddressLine1().length() <= 2) {
            invalidateField(addressLine1);
            isValid = false;
        }
        if (addressForm.getCity().length() <= 2) {
            invalidateField(addressCity);
            isValid = false;
        }
        // State needs only two characters, so a code such as "NY" passes.
        if (addressForm.getState().length() <= 1) {
            invalidateField(addressState);
            isValid = false;
        }
        // Accepts either five digits with an optional four-digit extension, e.g. "12345",
        // "12345-6789" or "123456789", or an uppercase letter-digit-letter, optional single space,
        // digit-letter-digit code drawn from the listed letters, e.g. "K1A 0B1"; lowercase letters
        // fail.
        if (!(addressForm.getZip().matches("^\\d{5}([\\-]?\\d{4})?$")) &&
                !(addressForm.getZip().matches("^([ABCEGHJKLMNPRSTVXY]\\d[ABCEGHJKLMNPRSTVWXYZ])\\ {0,1}(\\d[ABCEGHJKLMNPRSTVWXYZ]\\d)$"))) {
            invalidateField(addressZip);
            isValid = false;
        }
        // A country that maps to the literal "Country" fails validation without any field being
        // highlighted, since the spinner is never colored.
        if (addressForm.getCountry().equals("Country")) {
            isValid = false;
        }

        return isValid;
    }

    /**
     * Empty or null input is rejected before the platform email pattern is applied.
     */
    private static boolean isValidEmail(final String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Colors both text and hint red, so an empty field also shows the error.
     */
    private void invalidateField(final EditText field) {
        field.setTextColor(getResources().getColor(R.color.red));
        field.setHintTextColor(getResources().getColor(R.color.red));
    }

    private void normalizeAllFieldFormatting() {
        addressName.setTextColor(getResources().getColor(R.color.editText));
        addressLine1.setTextColor(getResources().getColor(R.color.editText));
        addressEmail.setTextColor(getResources().getColor(R.color.editText));
        addressCity.setTextColor(getResources().getColor(R.color.editText));
        addressState.setTextColor(getResources().getColor(R.color.editText));
        addressZip.setTextColor(getResources().getColor(R.color.editText));
    }

    public String getName() {
        return addressName.getText().toString();
    }

    public String getEmail() {
        return addressEmail.getText().toString();
    }

    public String getAddressLine1() {
        return addressLine1.getText().toString();
    }

    public String getAddressLine2() {
        return addressLine2.getText().toString();
    }

    public String getCity() {
        return addressCity.getText().toString();
    }

    public String getState() {
        return addressState.getText().toString();
    }

    public String getZip() {
        return addressZip.getText().toString();
    }

    /**
     * Maps the selected spinner text back to a code by comparing it with country_array: element 1
     * gives "US", element 2 gives "CA", and any other selection returns element 0 unchanged.
     */
    public String getCountry() {
        String returnCountry;
        final String userCountry = countrySpinner.getSelectedItem().toString();
        final String[] country = getResources().getStringArray(R.array.country_array);

        if (userCountry.equals(country[1])) {
            returnCountry = "US";
        } else if (userCountry.equals(country[2])) {
            returnCountry = "CA";
        } else {
            returnCountry = country[0];
        }

        return returnCountry;
    }

    private class GenericTextWatcher implements TextWatcher {
        private final EditText view;

        private GenericTextWatcher(final EditText view) {
            this.view = view;
        }

        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
        }

        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
        }

        /**
         * Clears a red mark on the field being edited and tells the activity the form was changed;
         * the cast fails if the host is another activity.
         */
        public void afterTextChanged(final Editable s) {
            view.setTextColor(getResources().getColor(R.color.editText));

            ((AddressActivity)getActivity()).setChangeMade(true);
        }
    }
}
