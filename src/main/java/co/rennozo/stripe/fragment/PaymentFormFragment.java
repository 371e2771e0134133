/*
 * Collects the card number, CVC and expiry month and year, and passes itself to the hosting
 * PaymentActivity when the review button is pressed. The button starts disabled. A watcher on the
 * card number field enables it only while that field holds more than ten characters. Expiry values
 * are parsed from the spinners' selected text each time the getters are called.
 */
package co.rennozo.stripe.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import co.rennozo.R;
import co.rennozo.stripe.PaymentForm;
import co.rennozo.stripe.activity.PaymentActivity;

public class PaymentFormFragment extends Fragment implements PaymentForm {
    private EditText cardNumber;
    private EditText cvc;
    private Spinner monthSpinner;
    private Spinner yearSpinner;
    private Button saveButton;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.stripe_payment_form_fragment, container, false);

        saveButton = (Button) view.findViewById(R.id.review_btn);
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                saveForm(view);
            }
        });

        // Stays disabled until the card-number watcher sees enough input; the CVC and spinners do
        // not affect it.
        saveButton.setEnabled(false);
        cardNumber = (EditText) view.findViewById(R.id.number);
        cardNumber.addTextChangedListener(new GenericTextWatcher(cardNumber));

        cvc = (EditText) view.findViewById(R.id.cvc);
        monthSpinner = (Spinner) view.findViewById(R.id.expMonth);
        yearSpinner = (Spinner) view.findViewById(R.id.expYear);

        return view;
    }

    /**
     * No checks run here beyond the button's length gate.
     */
    private void saveForm(final View view) {
        // Save form contents in PaymentActivity.
        ((PaymentActivity)getActivity()).saveCreditCard(this);
    }

    public String getCardNumber() {
        return cardNumber.getText().toString();
    }

    public String getCvc() {
        return cvc.getText().toString();
    }

    /**
     * Parses the selected item's text as an integer; text that is not a whole number yields 0
     * instead of throwing.
     */
    private static Integer getInteger(final Spinner spinner) {
        Integer selectedValue;
        try {
            selectedValue = Integer.parseInt(spinner.getSelectedItem().toString());
        }
        catch (final NumberFormatException e) {
            selectedValue = 0;
        }
        return selectedValue;
    }

    public Integer getExpMonth() {
        return getInteger(monthSpinner);
    }

    public Integer getExpYear() {
        return getInteger(yearSpinner);
    }

    private class GenericTextWatcher implements TextWatcher {
        private final EditText view;

        private GenericTextWatcher(final EditText view) {
            this.view = view;
        }

        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
        }

        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            // Runs on every edit: eleven or more characters enable the button and ten or fewer
            // disable it again, e.g. deleting back to "4242424242" turns it off. The length counts
            // spaces and any other characters, not just digits.
            if (s.length() > 10) {
                saveButton.setEnabled(true);

            } else {
                saveButton.setEnabled(false);
            }
        }

        public void afterTextChanged(final Editable s) {
        }
    }
}
