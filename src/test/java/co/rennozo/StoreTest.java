/*
 * Drives CatStoreActivity against the test server. openStore() builds the store and drains the
 * main looper, row() inflates one row from the list adapter, and buy() clicks that row's get-more
 * button. BillingProcessor.setPurchasesGoThroughForTest decides whether billing succeeds.
 * serverTotal() asks the server for a user's total so each test can compare server and app after a
 * purchase. The tests cover a cancelled buy, fact packs, fact types, a purchase resent on the next
 * start, and the server-down and no-network dialogs.
 */
package co.rennozo;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import co.rennozo.activities.CatStoreActivity;
import co.rennozo.enums.FactType;
import co.rennozo.maintabs.ContactTabActivity;
import co.rennozo.models.ContactsArray;

import com.anjlab.android.iab.v3.BillingProcessor;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StoreTest extends AppTestBase {

    /**
     * Adapter positions of the rows these tests use, out of the 7 the store lists.
     */
    private static final int TIER1 = 0;
    private static final int DOG = 4;
    private static final int SHIRT = 6;

    private CatStoreActivity openStore() {
        CatStoreActivity store = Robolectric.buildActivity(CatStoreActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return store;
    }

    private static View row(CatStoreActivity store, int position) {
        ListView list = store.getListView();
        // A null convertView makes the adapter inflate a new row, so its button works without the
        // list being laid out.
        return list.getAdapter().getView(position, null, list);
    }

    private static void buy(CatStoreActivity store, int position) {
        row(store, position).findViewById(R.id.get_more_button).performClick();
    }

    private static int serverTotal(String uid) throws Exception {
        return call("action", "get_nums", "uid", uid).get("total_msgs").asInt();
    }

    @Test
    public void unpaidBuyChangesNothing() throws Exception {
        serverUser("WINDOW", 10);
        CatStoreActivity store = openStore();

        assertEquals(7, store.getListView().getAdapter().getCount());
        assertEquals("25 Facts", ((TextView) row(store, TIER1).findViewById(R.id.item_name)).getText().toString());
        assertEquals("...", ((TextView) row(store, TIER1).findViewById(R.id.item_price)).getText().toString());
        assertEquals("$19.99", ((TextView) row(store, SHIRT).findViewById(R.id.item_price)).getText().toString());

        // Billing was not switched to succeed, so this buy ends cancelled and the server total
        // stays at 10.
        buy(store, TIER1);

        assertEquals("Purchase cancelled :(", latestToast());
        assertEquals(10, serverTotal("WINDOW"));
    }

    @Test
    public void paidFactPackRaisesTheTotalThroughTheServer() throws Exception {
        serverUser("BUYER", 10);
        CatStoreActivity store = openStore();
        BillingProcessor.setPurchasesGoThroughForTest(true);

        buy(store, TIER1);

        // 10 plus the 25 facts of the first tier gives 35. Waiting on the app's count first gives
        // the server call time to finish before the server is queried.
        idleUntil(() -> ContactsArray.getUserTotalMsgs() == 35);
        assertEquals(35, serverTotal("BUYER"));
        assertEquals("Congratulations on your purchase!", latestToast());
    }

    @Test
    public void paidFactTypeAddsTheType() throws Exception {
        serverUser("TYPER", 10);
        CatStoreActivity store = openStore();
        BillingProcessor.setPurchasesGoThroughForTest(true);

        buy(store, DOG);

        idleUntil(() -> ContactsArray.getFactTypes().contains(FactType.DOG));
        // The server lists the bought type as 1, and the cat type the user already had stays in
        // the app's list.
        assertEquals(1, call("action", "get_nums", "uid", "TYPER").get("fact_types").get(0).asInt());
        assertTrue(ContactsArray.getFactTypes().contains(FactType.CAT));
    }

    @Test
    public void purchaseTheServerDidNotConfirmIsSentAgainAtStart() throws Exception {
        co.rennozo.utils.Pref.setUID("RETRY");
        CatStoreActivity store = openStore();
        BillingProcessor.setPurchasesGoThroughForTest(true);
        buy(store, TIER1);
        // No server user exists yet for this uid, so the purchase cannot be confirmed and the
        // issue dialog appears.
        idleUntil(() -> "Purchase Issue".equals(latestDialogTitle()));

        serverUser("RETRY", 5);
        Robolectric.buildActivity(RennoZoWelcomeActivity.class).setup();

        assertEquals(ContactTabActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        // The user created with 5 facts receives the resent 25 at start, giving 30 on the server
        // and in the app.
        assertEquals(30, serverTotal("RETRY"));
        assertEquals(30, ContactsArray.getUserTotalMsgs());
    }

    @Test
    public void serverDownAndNoNetworkShowTheirDialogs() throws Exception {
        serverUser("DOWN", 10);
        server.setUp(false);
        openStore();
        idleUntil(() -> "Cat Servers Are Down :(".equals(latestDialogTitle()));

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the second store opening reports no connection at once, without
        // waiting.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        openStore();
        assertEquals("No internets", latestDialogTitle());
    }
}
