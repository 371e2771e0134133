/*
 * Covers the paid tab, whose contacts live on the fake server and are mirrored in ContactsArray.
 * Tests seed users and contacts through server actions such as add_num and update_contact, then
 * open the tabs. They act on cards by clicking the add, state, rate, type and delete buttons.
 * Results are checked in three places: on the card's texts, in ContactsArray, and on the server
 * through get_nums. The helpers wait for the nth row and read server contacts by index. The tab
 * title shows the facts left, so it moves as facts are given to or taken back from contacts.
 */
package co.rennozo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import co.rennozo.activities.CatStoreActivity;
import co.rennozo.maintabs.ContactTabActivity;
import co.rennozo.models.ContactsArray;
import co.rennozo.utils.Constants;

import com.fasterxml.jackson.databind.JsonNode;

import net.simonvt.numberpicker.NumberPicker;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PaidContactsTest extends AppTestBase {

    private static View card(ContactTabActivity tabs, int position) {
        ListView list = tabs.findViewById(R.id.contact_list);
        // Waits until more rows are laid out than the position asked for, so getChildAt never
        // reads past the end.
        idleUntil(() -> list.getChildCount() > position);
        return list.getChildAt(position);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static JsonNode serverContact(String uid, int index) throws Exception {
        return call("action", "get_nums", "uid", uid).get("contacts").get(index);
    }

    @Test
    public void pickedContactIsAddedOnTheServerAndItsCardOpens() throws Exception {
        serverUser("ADDER", 10);
        ContactTabActivity tabs = startToTabs();

        shadowOf(tabs).clickMenuItem(R.id.action_add_contact);
        pickContact(tabs, "Cy", "+1 (555) 123-0003");

        idleUntil(() -> ContactsArray.getAll().size() == 1);
        // The picked number "+1 (555) 123-0003" reaches the server as digits only, keeping the
        // leading 1: "15551230003".
        assertEquals("15551230003", serverContact("ADDER", 0).get("number").asText());
        View row = card(tabs, 0);
        assertEquals("Cy", text(row, R.id.contact_name));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, row.findViewById(R.id.back).getVisibility());
    }

    @Test
    public void duplicatesAreRefusedAndNoFactsLeftLeadsToTheStore() throws Exception {
        serverUser("OTHER", 10);
        call("action", "add_num", "uid", "OTHER", "number", "5551230004", "name", "Di");
        int othersId = serverContact("OTHER", 0).get("_id").asInt();
        // Marks the other user's contact active, which makes its number taken for everyone else.
        call("action", "update_contact", "uid", "OTHER", "_id", String.valueOf(othersId),
                "msgs_total", "3", "interval", "60", "active", "1", "fact_type", "0");
        serverUser("DUPER", 10);
        call("action", "add_num", "uid", "DUPER", "number", "5551230005", "name", "Ed");
        ContactTabActivity tabs = startToTabs();

        shadowOf(tabs).clickMenuItem(R.id.action_add_contact);
        // "555-123-0005" matches DUPER's own stored 5551230005. The toast is checked with no
        // idling, so it is shown as soon as the pick result is handled.
        pickContact(tabs, "Ed", "555-123-0005");
        assertEquals(Constants.ErrorCode.codeStrings[2], latestToast());

        shadowOf(tabs).clickMenuItem(R.id.action_add_contact);
        pickContact(tabs, "Di", "5551230004");
        // Di's number is active under OTHER; this refusal arrives after idling, and no contact is
        // added.
        idleUntil(() -> Constants.ErrorCode.codeStrings[1].equals(latestToast()));
        assertEquals(1, ContactsArray.getAll().size());

        call("action", "update_contact", "uid", "DUPER", "_id", String.valueOf(ContactsArray.getAll().get(0).getID()),
                "msgs_total", "10", "interval", "60", "active", "0", "fact_type", "0");
        ContactsArray.getAll().get(0).setMsgsTotal(10);
        // With no facts left, the add action shows the out-of-facts dialog instead of starting a
        // pick. Its positive button opens the store.
        shadowOf(tabs).clickMenuItem(R.id.action_add_contact);
        assertEquals("Out of facts", latestDialogTitle());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(CatStoreActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cardIsEditedStartedAndStopped() throws Exception {
        serverUser("EDITOR", 20);
        call("action", "add_num", "uid", "EDITOR", "number", "5551230006", "name", "Fe");
        ContactTabActivity tabs = startToTabs();
        View row = card(tabs, 0);

        // The user has 20 facts, so the maximum is min(25, 20) = 20.
        NumberPicker amount = chooseAmount(row, 7);
        // limits: at least 5, at most 25 or the facts left
        assertEquals(5, amount.getMinValue());
        assertEquals(20, amount.getMaxValue());
        row = card(tabs, 0);
        assertEquals(getString(R.string.save), text(row, R.id.state_btn));

        row.findViewById(R.id.state_btn).performClick();
        idleUntil(() -> ContactsArray.getAll().get(0).getIsActive());
        JsonNode started = serverContact("EDITOR", 0);
        assertEquals(7, started.get("msgs_total").asInt());
        // One fact is counted as sent right when the contact starts.
        assertEquals(1, started.get("msgs_sent").asInt());
        // The title counts facts left: 20 minus the 7 given to the contact, 13.
        assertEquals("Anonymous (13)", tabs.getActionBar().getTabAt(0).getText().toString());

        row = card(tabs, 0);
        assertEquals(getString(R.string.stop_sending), text(row, R.id.state_btn));
        row.findViewById(R.id.state_btn).performClick();
        idleUntil(() -> !ContactsArray.getAll().get(0).getIsActive());
        JsonNode stopped = serverContact("EDITOR", 0);
        assertEquals(0, stopped.get("active").asInt());
        // After stopping, the contact's total drops from 7 to the 1 already sent.
        assertEquals(1, stopped.get("msgs_total").asInt());
    }

    /** Starts to the tabs with one stopped contact sent facts every given number of minutes. */
    private ContactTabActivity stoppedContactEvery(String interval, String uid, String number, String name) throws Exception {
        // The contact starts stopped with a total of 0, so only the interval given here differs
        // between the tests that use it.
        serverUser(uid, 20);
        call("action", "add_num", "uid", uid, "number", number, "name", name);
        call("action", "update_contact", "uid", uid, "_id", String.valueOf(serverContact(uid, 0).get("_id").asInt()),
                "msgs_total", "0", "interval", interval, "active", "0", "fact_type", "0");
        return startToTabs();
    }

    private static AlertDialog rateDialog(ContactTabActivity tabs) {
        // Opens the frequency dialog from the first card and returns it as the latest alert
        // dialog.
        card(tabs, 0).findViewById(R.id.rate_button).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void frequencyHasAFifteenMinuteFloorAndOneTypeLeadsToTheTypeUpsell() throws Exception {
        ContactTabActivity tabs = stoppedContactEvery("90", "RATER", "5551230009", "Ike");

        AlertDialog dialog = rateDialog(tabs);
        // 90 minutes is no preset, so the quantity and unit pickers show
        View pickers = shadowOf(dialog).getView();
        ((NumberPicker) pickers.findViewById(R.id.rate_quantity)).setValue(5);
        ((NumberPicker) pickers.findViewById(R.id.rate_qualifier)).setValue(0);
        // 5 of unit 0 is raised to the 15-minute floor. The toast and the card's "15 minutes" show
        // the value that was kept.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertEquals(app.getString(R.string.minimum_X_minutes, 15), latestToast());
        assertEquals("15 minutes", text(card(tabs, 0), R.id.rate));

        // The type button leads to the upsell dialog, whose positive button opens the store.
        card(tabs, 0).findViewById(R.id.type_button).performClick();
        assertEquals("More fact types", latestDialogTitle());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(CatStoreActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void frequencyOfWholeHoursPastADayIsShownAndKept() throws Exception {
        ContactTabActivity tabs = stoppedContactEvery("1500", "HOURS", "5551230013", "Jan");
        // 1500 minutes is 25 whole hours, so the card shows hours rather than minutes.
        assertEquals("25 hours", text(card(tabs, 0), R.id.rate));

        AlertDialog dialog = rateDialog(tabs);
        View pickers = shadowOf(dialog).getView();
        assertEquals(25, ((NumberPicker) pickers.findViewById(R.id.rate_quantity)).getValue());
        // The unit picker stands at 1 for hours, and confirming keeps 25 hours unchanged. The
        // state button still offers to start, because only the interval was confirmed.
        assertEquals(1, ((NumberPicker) pickers.findViewById(R.id.rate_qualifier)).getValue());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertEquals("25 hours", text(card(tabs, 0), R.id.rate));
        assertEquals(getString(R.string.start_sending), text(card(tabs, 0), R.id.state_btn));
    }

    @Test
    public void updateRefusedByTheServerRevertsTheCard() throws Exception {
        serverUser("LATE", 20);
        call("action", "add_num", "uid", "LATE", "number", "5551230007", "name", "Gus");
        serverUser("FIRST", 20);
        // FIRST adds the same number after LATE and activates it with 5 facts, so LATE's copy of
        // that number cannot be started.
        call("action", "add_num", "uid", "FIRST", "number", "5551230007", "name", "Gus");
        call("action", "update_contact", "uid", "FIRST", "_id", String.valueOf(serverContact("FIRST", 0).get("_id").asInt()),
                "msgs_total", "5", "interval", "60", "active", "1", "fact_type", "0");
        // serverUser runs for LATE last, before the tabs open, and the card then shown is LATE's
        // Gus.
        serverUser("LATE", 20);
        ContactTabActivity tabs = startToTabs();
        View row = card(tabs, 0);

        chooseAmount(row, 9);
        card(tabs, 0).findViewById(R.id.state_btn).performClick();

        // The server's refusal gives this toast. The card's sent text then ends in "/0", so the
        // chosen 9 was dropped, and the server copy stays inactive.
        idleUntil(() -> Constants.ErrorCode.codeStrings[4].equals(latestToast()));
        assertTrue(text(card(tabs, 0), R.id.sent).endsWith("/0"));
        assertEquals(0, serverContact("LATE", 0).get("active").asInt());
    }

    @Test
    public void hiddenContactMovesToTheHiddenList() throws Exception {
        serverUser("HIDER", 10);
        call("action", "add_num", "uid", "HIDER", "number", "5551230008", "name", "Hal");
        ContactTabActivity tabs = startToTabs();

        // On a paid card, delete hides the contact rather than removing it. It moves to the hidden
        // list both locally and on the server.
        card(tabs, 0).findViewById(R.id.delete_btn).performClick();

        idleUntil(() -> ContactsArray.getAll().isEmpty());
        assertEquals(1, ContactsArray._hiddenContacts.size());
        assertEquals(1, call("action", "get_nums", "uid", "HIDER").get("hidden_contacts").size());
        // Hiding gives no facts back and takes none: the title still shows all 10.
        assertEquals("Anonymous (10)", tabs.getActionBar().getTabAt(0).getText().toString());
    }

    private String getString(int id) {
        return app.getString(id);
    }
}
