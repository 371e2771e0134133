/*
 * Last step of the shirt order. It lists cards kept from earlier orders by their last four digits
 * and takes either one of those or a new card from the form. A new card is first turned into a
 * token by the Stripe library behind a progress dialog. Either path then sets the order's card id
 * and calls processPurchase with the last four digits. processPurchase sends the order to the
 * server behind a loader; on success it keeps the returned card, updates the user's message total
 * if the server sends one, and thanks the user before going back to the store.
 */
package co.rennozo.stripe.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import co.rennozo.R;
import co.rennozo.activities.CatStoreActivity;
import co.rennozo.customviews.CatDialog;
import co.rennozo.customviews.CatLoader;
import co.rennozo.databases.creditcardtable.CreditCardDataSource;
import co.rennozo.models.ContactsArray;
import co.rennozo.models.ShirtPurchase;
import co.rennozo.requests.ProcessShirtPurchaseRequest;
import co.rennozo.requests.closures.IServerSuccess;
import co.rennozo.responses.GenericServerResponse;
import co.rennozo.stripe.PaymentForm;
import co.rennozo.stripe.dialog.ErrorDialogFragment;
import co.rennozo.stripe.dialog.ProgressDialogFragment;
import co.rennozo.utils.Analytics;
import co.rennozo.utils.Constants;

import com.stripe.android.Stripe;

import java.util.ArrayList;
import java.util.List;

/**
 * Pays for the shirt with a new card, which the payment service turns into a token, or with a card
 * kept from an earlier order.
 */
public class PaymentActivity extends FragmentActivity {

    private ShirtPurchase purchase;
    private CreditCardDataSource creditCardDataSource;
    private DialogFragment progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stripe_payment);
        purchase = getIntent().getParcelableExtra(Constants.IntentKey.shirtPurchase);

        creditCardDataSource = new CreditCardDataSource(this);
        creditCardDataSource.open();
        // Each pair is an id, used as the order's card id, and the last four digits, which are
        // shown and sent with the purchase.
        final List<Pair<String, String>> cards = creditCardDataSource.getAllCards();
        List<String> cardNames = new ArrayList<>();
        for (Pair<String, String> card : cards) {
            // For example, a card ending in 4242 is listed as the card_ending text filled with
            // 4242.
            cardNames.add(getString(R.string.card_ending, card.second));
        }
        ListView savedCards = (ListView) findViewById(R.id.saved_cards);
        savedCards.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, cardNames));
        savedCards.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position indexes cards directly, because cardNames was built from it in
                // the same order.
                purchase.setCardId(cards.get(position).first);
                processPurchase(cards.get(position).second);
            }
        });
    }

    @Override
    protected void onDestroy() {
        creditCardDataSource.close();
        super.onDestroy();
    }

    public void saveCreditCard(PaymentForm form) {
        Stripe.Card card = new Stripe.Card(form.getCardNumber(), form.getExpMonth(), form.getExpYear(), form.getCvc());
        // Kept in a field so both token callbacks can dismiss it.
        progressDialog = ProgressDialogFragment.newInstance(R.string.progress_message);
        progressDialog.show(getSupportFragmentManager(), "progress");

        new Stripe().createToken(card, new Stripe.TokenCallback() {
            @Override
            public void onSuccess(Stripe.Token token) {
                progressDialog.dismiss();
                // The new token becomes this order's card id.
                purchase.setCardId(token.getId());
                processPurchase(token.getLast4());
            }

            @Override
            public void onError(Exception error) {
                progressDialog.dismiss();
                // Any token failure is shown with its localized message, and the order is not
                // sent.
                ErrorDialogFragment.newInstance(R.string.validation_errors, error.getLocalizedMessage())
                        .show(getSupportFragmentManager(), "error");
            }
        });
    }

    private void processPurchase(String last4) {
        CatLoader.show(this);
        new ProcessShirtPurchaseRequest(new IServerSuccess() {
            @Override
            public void invoke(GenericServerResponse res) {
                CatLoader.dismiss();
                ProcessShirtPurchaseRequest.ProcessPurchaseResponse response =
                        (ProcessShirtPurchaseRequest.ProcessPurchaseResponse) res;
                if (response.isError()) {
                    Analytics.event(Analytics.Event.error_shirt_purchase);
                    // The server's error code picks a message from its error map; an unknown code
                    // falls back to the generic purchase error text.
                    String message = response.errors.get(response.stripeErrorCode);
                    CatDialog.showSingleAction(PaymentActivity.this, "Purchase problem",
                            message != null ? message : getString(R.string.purchase_error), true);
                    return;
                }
                Analytics.event(Analytics.Event.event_shirt_purchase_success);
                // The customer id is kept in preference to the one-time token when the server
                // returns one. That stored value is what a later order sends as its card id.
                creditCardDataSource.createCreditCard(
                        response.customerId != null ? response.customerId : response.token, response.last4);
                // Zero means the server sent no new total, so the stored total is left alone.
                if (response.newAmount != 0) {
                    ContactsArray.setUserTotalMsgs(response.newAmount);
                }
                CatDialog.showSingleAction(PaymentActivity.this, getString(R.string.shirt_thanks_title),
                        getString(R.string.shirt_thanks_msg), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent store = new Intent(PaymentActivity.this, CatStoreActivity.class);
                                // CLEAR_TOP goes back to an existing store screen and drops the
                                // shirt screens above it; finish closes this one.
                                store.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(store);
                                finish();
                            }
                        }, true);
            }
        }, purchase, last4).doRequest();
    }
}
