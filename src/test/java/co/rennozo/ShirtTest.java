/*
 * Walks a shirt order through its screens under Robolectric. addressScreen() opens the store for a
 * server user, clicks the shirt row, picks size and quantity, and checks the total.
 * paymentScreen() fills in and submits the address, and payWithCard() enters a card and asks for
 * review. Each screen is built from the intent the previous click started, so the helpers only
 * work in this order. Stripe.acceptCardsForTest decides the card's fate. The tests then check the
 * saved card and address, the thank-you or error dialog, and the return to the store.
 */
package co.rennozo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.util.Pair;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import co.rennozo.activities.CatStoreActivity;
import co.rennozo.databases.addresstable.AddressDataSource;
import co.rennozo.databases.creditcardtable.CreditCardDataSource;
import co.rennozo.models.ShirtPurchase;
import co.rennozo.stripe.activity.AddressActivity;
import co.rennozo.stripe.activity.PaymentActivity;
import co.rennozo.stripe.activity.ShirtDetailsActivity;

import com.stripe.android.Stripe;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ShirtTest extends AppTestBase {

    private AddressActivity addressScreen() throws Exception {
        serverUser("SHIRTY", 5);
        CatStoreActivity store = Robolectric.buildActivity(CatStoreActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Row 6 is the shirt. getView inflates a fresh row here, so its button can be clicked
        // without the list being laid out.
        store.getListView().getAdapter().getView(6, null, store.getListView())
                .findViewById(R.id.get_more_button).performClick();
        ShirtDetailsActivity details = Robolectric.buildActivity(ShirtDetailsActivity.class, nextStartedActivity()).setup().get();

        ((Spinner) details.findViewById(R.id.shirt_size)).setSelection(2);
        ((Spinner) details.findViewById(R.id.shirt_quantity)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        // Quantity position 1 means 2 shirts, as the purchase check confirms later, so the total
        // is 2 × 19.99 = 39.98.
        assertEquals("Total: $39.98", ((TextView) details.findViewById(R.id.shirt_total)).getText().toString());
        details.findViewById(R.id.shirt_next).performClick();
        return Robolectric.buildActivity(AddressActivity.class, nextStartedActivity()).setup().get();
    }

    private static void type(android.app.Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static void fillAddress(AddressActivity address, String email) {
        type(address, R.id.address_name, "Quinn Doe");
        type(address, R.id.address_email, email);
        type(address, R.id.address_line1, "1 Main St");
        type(address, R.id.address_city, "Springfield");
        type(address, R.id.address_state, "IL");
        type(address, R.id.address_zip, "62701");
        address.findViewById(R.id.next_btn).performClick();
    }

    private PaymentActivity paymentScreen() throws Exception {
        fillAddress(addressScreen(), "quinn@mail.example");
        return Robolectric.buildActivity(PaymentActivity.class, nextStartedActivity()).setup().get();
    }

    private static void payWithCard(PaymentActivity payment) {
        type(payment, R.id.number, "4242424242424242");
        type(payment, R.id.cvc, "123");
        ((Spinner) payment.findViewById(R.id.expMonth)).setSelection(4);
        ((Spinner) payment.findViewById(R.id.expYear)).setSelection(3);
        // This idle runs only what the review click posted. The accepted case still waits with
        // idleUntil for its dialog, while the declined case reads its error right after this call.
        payment.findViewById(R.id.review_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Pair<String, String>> keptCards() {
        CreditCardDataSource cards = new CreditCardDataSource(app);
        cards.open();
        // Each pair holds a customer id first and the card's last four digits second, as the
        // accepting test checks.
        return cards.getAllCards();
    }

    @Test
    public void acceptedCardBuysTheShirtAndKeepsAddressAndCard() throws Exception {
        PaymentActivity payment = paymentScreen();
        ShirtPurchase purchase = payment.getIntent().getParcelableExtra("shirt_purchase");
        assertEquals("L", purchase.getShirtSize());
        assertEquals(2, purchase.getQuantity());
        // The declining test skips this switch, and there the card is refused.
        Stripe.acceptCardsForTest(true);

        payWithCard(payment);

        idleUntil(() -> "Thank you!".equals(latestDialogTitle()));
        assertEquals("4242", keptCards().get(0).second);
        assertTrue(keptCards().get(0).first.startsWith("cus_"));
        AddressDataSource addresses = new AddressDataSource(app);
        addresses.open();
        assertEquals("Quinn Doe", addresses.getAllAddresses().get(0).getName());
        // The saved address keeps the same id that the purchase carries, which ties the stored
        // address to this order.
        assertEquals(purchase.getAddressId(), addresses.getAllAddresses().get(0).getAddressId());

        // Confirming the thank-you dialog starts the store again.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent back = nextStartedActivity();
        assertEquals(CatStoreActivity.class.getName(), back.getComponent().getClassName());
    }

    @Test
    public void rejectedAddressShowsTheInvalidAddressDialog() throws Exception {
        fillAddress(addressScreen(), "not an email");

        assertEquals("Invalid address", latestDialogTitle());
        // Null means the bad email kept the flow on the address screen, and no payment screen was
        // started.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void unpaidCardShowsTheErrorAndChargesNothing() throws Exception {
        PaymentActivity payment = paymentScreen();

        payWithCard(payment);

        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Card problem", shadowOf(error).getTitle().toString());
        assertEquals("Your card was declined.", shadowOf(error).getMessage().toString());
        // An empty card table shows that a declined card is not saved.
        assertTrue(keptCards().isEmpty());
    }
}
