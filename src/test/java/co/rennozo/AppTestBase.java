/*
 * Base for app tests run under Robolectric. Before each test it starts an ApiServer and publishes
 * its URL, then resets the app's static contact lists, the analytics log, the billing and card
 * test switches and the SMS subscription. After the test it stops the server. The helpers drive
 * the app as a user would: idleUntil pumps the main looper until a condition holds, startToTabs
 * follows the welcome screen to the tabs, and pickContact answers the phone picker through a small
 * content provider. Others call the server directly, read toasts and dialog titles, choose amounts
 * in a card's dialog and check logged analytics events.
 */
package co.rennozo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.TextView;

import co.rennozo.maintabs.ContactTabActivity;
import co.rennozo.models.ContactsArray;
import co.rennozo.push.Requester;
import co.rennozo.utils.Pref;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.stripe.android.Stripe;

import net.simonvt.numberpicker.NumberPicker;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import webapi.ApiServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against the web API replacement, started for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected ApiServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new ApiServer(0);
        server.start();
        // Set after start, so url() is known, and before any activity runs in the test.
        System.setProperty("rennozo.api.url", server.url());
        // the app keeps its contacts in static fields, which outlive one test
        ContactsArray.setAll(new ArrayList<>());
        ContactsArray.setAllHidden(new ArrayList<>());
        ContactsArray.setAllFactTypes(new ArrayList<>());
        // Otherwise, events logged by earlier tests could satisfy analyticsLogged.
        FirebaseAnalytics.getInstance(app).events.clear();
        // Both test switches start off, so a test that needs them turns them on itself.
        BillingProcessor.setPurchasesGoThroughForTest(false);
        Stripe.acceptCardsForTest(false);
        // a phone that texts from its SIM, subscription 1 (Robolectric has no SMS service to name it)
        Field subscription = SmsManager.class.getDeclaredField("mSubId");
        subscription.setAccessible(true);
        subscription.setInt(SmsManager.getDefault(), 1);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper, as the phone would, until the condition holds. */
    protected static void idleUntil(BooleanSupplier condition) {
        // A wall-clock limit of 15 seconds; each pass idles the looper, checks the condition, then
        // sleeps 10 ms.
        long deadline = System.currentTimeMillis() + 15_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                // fail throws, so a timeout ends the loop here.
                fail("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected Intent nextStartedActivity() {
        Intent[] next = new Intent[1];
        // The one-element array lets the lambda pass the intent out, since a captured local must
        // be effectively final.
        idleUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    /** A call to the web API through the app's own request path, answered as JSON. */
    protected static JsonNode call(String... keyValues) throws Exception {
        Map<String, String> params = new HashMap<>();
        // Arguments alternate key and value, so call("action", "create_user") sends
        // action=create_user; an odd count throws at the last key.
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1]);
        }
        return new ObjectMapper().readTree(Requester.doExecute(params));
    }

    /** A user known to the server, stored as this phone's user. */
    protected static void serverUser(String uid, int totalMsgs) throws Exception {
        // Created as an unpaid user with the given message total.
        call("action", "create_user", "uid", uid, "msgs_total", String.valueOf(totalMsgs), "is_paid", "0");
        Pref.setUID(uid);
    }

    /** Starts the app as a returning user and follows it to the contact tabs. */
    protected ContactTabActivity startToTabs() {
        // setup runs the welcome screen through resume, and the intent it starts is then used to
        // build the tab activity.
        Robolectric.buildActivity(RennoZoWelcomeActivity.class).setup();
        Intent tabs = nextStartedActivity();
        return Robolectric.buildActivity(ContactTabActivity.class, tabs).setup().get();
    }

    protected static String latestToast() {
        // Idles first so that a toast posted to the main looper is counted.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    /** The title of the latest CatDialog shown; loaders shown since are passed over. */
    protected static String latestDialogTitle() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Walks the dialogs newest first; a dialog without an alertTitle view is skipped.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof AlertDialog) {
                View view = shadowOf((AlertDialog) shown.get(i)).getView();
                TextView title = view == null ? null : view.findViewById(R.id.alertTitle);
                if (title != null) {
                    return title.getText().toString();
                }
            }
        }
        return null;
    }

    /** Picks an amount on a card's amount dialog and confirms it. */
    protected static NumberPicker chooseAmount(View card, int amount) {
        card.findViewById(R.id.sent_button).performClick();
        // The tap opens the amount dialog, which is then the latest alert dialog.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        NumberPicker picker = shadowOf(dialog).getView().findViewById(R.id.amount_picker);
        picker.setValue(amount);
        // The picker is returned so the test can check its value or range after confirming.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return picker;
    }

    protected static boolean analyticsLogged(String event) {
        // Compares the event name only; the parameter bundle is ignored.
        for (android.util.Pair<String, android.os.Bundle> logged
                : FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication()).events) {
            if (logged.first.equals(event)) {
                return true;
            }
        }
        return false;
    }

    /** Answers the phone-number picker with one contact, as the phone's contacts app would. */
    protected void pickContact(Activity activity, String name, String number) {
        // Registered under the contacts authority, so the query on the returned URI reaches this
        // provider.
        Robolectric.setupContentProvider(PickedContact.class, "com.android.contacts");
        // Static fields, because Robolectric creates the provider instance itself.
        PickedContact.name = name;
        PickedContact.number = number;
        // The result carries a data URI under that authority, which the fragment then queries for
        // the name and number.
        shadowOf(activity).receiveResult(pickerRequest(activity), Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.contacts/data/1")));
    }

    /**
     * The picker request as the activity recorded it. Once DexterActivity has run, Robolectric
     * names it on the implicit intent, which the recorded request does not have.
     */
    protected static Intent pickerRequest(Activity activity) {
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        // With the component cleared, the intent matches the recorded request, so receiveResult
        // can find it.
        pick.setComponent(null);
        return pick;
    }

    public static class PickedContact extends ContentProvider {
        static String name;
        static String number;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Columns follow the caller's projection, so the name goes first and the number
            // second, the order onActivityResult reads them in.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{name, number});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // The other provider methods do nothing; only query is used.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
