/*
 * Drives the settings screen under Robolectric. open() builds SettingsActivity and keeps the
 * PreferenceFragment placed in android.R.id.content. tap() clicks a preference through its row in
 * the fragment's list and returns the activity that click started, so open() must run first. The
 * tests check each link, the store and feedback intents, the version summary, the notification
 * toggle, and the toast shown when no app can take the feedback email.
 */
package co.rennozo;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.widget.ListView;

import co.rennozo.activities.CatStoreActivity;
import co.rennozo.activities.SettingsActivity;
import co.rennozo.utils.Pref;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTestBase {

    private PreferenceFragment settings;

    private void open() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Idling the main looper lets the fragment transaction posted during setup commit, so
        // findFragmentById can find the fragment.
        shadowOf(Looper.getMainLooper()).idle();
        settings = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Taps the setting, as listed in the screen. */
    private Intent tap(String key) {
        ListView list = settings.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Compares by identity: the adapter's items are the Preference objects themselves, so
            // only the row holding the keyed preference is clicked. A key absent from the list
            // clicks nothing.
            if (settings.findPreference(key) == list.getAdapter().getItem(i)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Returns null when the click started no activity, as with the notification toggle.
        // Reading the intent also consumes it, so each tap sees only what its own click started.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void eachSettingDoesItsJob() {
        Pref.setUID("abcd");
        Pref.setPropertyRegId("wxyz");
        open();

        assertEquals("http://www.website.example", tap("website").getDataString());
        assertEquals("https://www.facebook.com/ExamplePage", tap("fb").getDataString());
        assertEquals("https://twitter.com/ExampleAccount", tap("twit").getDataString());
        Intent store = tap("purchase_fix");
        assertEquals(CatStoreActivity.class.getName(), store.getComponent().getClassName());
        assertEquals("Settings fix", store.getStringExtra("purchase_click_source"));

        Intent email = tap("feedback");
        assertEquals("mailto:contact@mail.example", email.getDataString());
        assertEquals("Cat Facts Feedback", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("A69ab33Fcd5DCA12wxPqyzjA"));

        assertEquals("3.5.0", settings.findPreference("version").getSummary().toString());

        assertTrue(Pref.getNotifReceive());
        tap("NOTIF_RECEIVE");
        assertFalse(Pref.getNotifReceive());
        assertTrue(analyticsLogged("click_notif_target_replies"));
    }

    @Test
    public void feedbackWithoutAnEmailAppSaysSo() {
        // With checkActivities on, an intent that no activity resolves is not started, which sends
        // the feedback tap into its no-email-client branch.
        shadowOf(app).checkActivities(true);
        open();

        tap("feedback");

        assertEquals("There are no email clients installed - please email the feedback manually.", latestToast());
    }
}
