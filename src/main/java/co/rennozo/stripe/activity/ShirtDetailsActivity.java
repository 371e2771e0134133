/*
 * First step of the shirt order. It shows the unit price and recomputes the total whenever the
 * quantity changes, both in the device locale's currency format. On Next it starts a new order
 * with the chosen size and quantity and sends it to AddressActivity.
 */
package co.rennozo.stripe.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import co.rennozo.R;
import co.rennozo.models.ShirtPurchase;
import co.rennozo.utils.Constants;

import java.text.NumberFormat;

/**
 * The shirt with its price: a size and a quantity are chosen and their total shown, then the
 * address comes next.
 */
public class ShirtDetailsActivity extends Activity {

    private Spinner sizeSpinner;
    private Spinner quantitySpinner;
    private TextView totalText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stripe_shirt_details);

        ((TextView) findViewById(R.id.shirt_price)).setText(
                NumberFormat.getCurrencyInstance().format(Constants.SHIRT_PRICE));
        sizeSpinner = (Spinner) findViewById(R.id.shirt_size);
        quantitySpinner = (Spinner) findViewById(R.id.shirt_quantity);
        totalText = (TextView) findViewById(R.id.shirt_total);

        quantitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Size does not change the price, so only the quantity spinner updates the total.
                showTotal();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Shows the total for the initial selection before any change is made.
        showTotal();

        findViewById(R.id.shirt_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShirtPurchase purchase = new ShirtPurchase();
                purchase.setShirtSize(sizeSpinner.getSelectedItem().toString());
                purchase.setQuantity(getQuantity());
                Intent address = new Intent(ShirtDetailsActivity.this, AddressActivity.class);
                address.putExtra(Constants.IntentKey.shirtPurchase, purchase);
                startActivity(address);
            }
        });
    }

    private int getQuantity() {
        // The spinner's entries are numbers stored as text, so "3" parses to 3.
        return Integer.parseInt(quantitySpinner.getSelectedItem().toString());
    }

    private void showTotal() {
        // For example, a quantity of 3 multiplies SHIRT_PRICE by three before formatting.
        String total = NumberFormat.getCurrencyInstance().format(Constants.SHIRT_PRICE * getQuantity());
        totalText.setText(getString(R.string.shirt_total, total));
    }
}
