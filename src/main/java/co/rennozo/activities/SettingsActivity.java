/*
 * Hosts the app's preference screen. The activity swaps a fragment into its content area, and the
 * fragment loads the preference XML and attaches listeners to keyed entries. Each listener logs an
 * analytics event, and most then start an outside activity: a web page, a social page, the store
 * screen or an email draft. The fragment keeps no state of its own. It reaches the hosting
 * activity through getActivity, which returns null once detached, so the restore-purchase and
 * feedback paths check for that before use.
 */
package co.rennozo.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

import co.rennozo.R;
import co.rennozo.reviewprompt.AndroidIntent;
import co.rennozo.utils.Analytics;
import co.rennozo.utils.CFLogger;
import co.rennozo.utils.Constants;
import co.rennozo.utils.Utils;

public class SettingsActivity extends PreferenceActivity {

    /**
     * Replaces android.R.id.content with the fragment, so the preference list fills the whole
     * window and no layout is set for the activity itself.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Display the fragment as the main content.
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new MyPreferenceFragment())
                .commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports the screen each time it comes back to the foreground, not only when it is first
        // created.
        CFLogger.screenResume(this);
    }

    public static class MyPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The preferences must be inflated before any findPreference call below, since each
            // lookup searches the hierarchy built here.
            addPreferencesFromResource(R.xml.preferences);


            CheckBoxPreference boxPreference = (CheckBoxPreference) findPreference("NOTIF_RECEIVE");
            // The listener sees the proposed value before it is stored, and returning true lets
            // the checkbox keep it. A Boolean picks the on or off event; for example, ticking the
            // box passes true and logs the on event. Any other value type logs the plain event.
            boxPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    if (o instanceof Boolean) {
                        boolean enabled = (Boolean) o;
                        if (enabled) {
                            Analytics.event(Analytics.Event.click_notif_target_replies_on);
                        } else {
                            Analytics.event(Analytics.Event.click_notif_target_replies_off);
                        }
                    } else {
                        Analytics.event(Analytics.Event.click_notif_target_replies);
                    }
                    return true;
                }
            });

            //website click
            findPreference("website").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Analytics.event(Analytics.Event.click_go_to_website);
                    CFLogger.click("website");
                    // Opens the site in whichever app the system resolves for ACTION_VIEW on this
                    // URI.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.website.example"));
                    startActivity(browserIntent);
                    return true;
                }
            });

            //facebook click
            findPreference("fb").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Analytics.event(Analytics.Event.click_go_to_facebook);
                    //try to open native fb app
                    Intent intent;
                    try {
                        CFLogger.click("fb through app");
                        // getPackageInfo throws when the named package is not installed, which
                        // jumps to the catch and opens the web page instead. The catch takes any
                        // Exception, so a failure to start the app-scheme intent also falls back.
                        // The through-app click is logged before this check, so a fallback logs
                        // both labels.
                        getActivity().getPackageManager().getPackageInfo("com.facebook.katana", 0);
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/000000000000000"));
                        startActivity(intent);
                    } catch (Exception e) {
                        //not found
                        CFLogger.click("fb through web");
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/ExamplePage"));
                        startActivity(intent);
                    }
                    return true;
                }
            });

            //twitter click
            findPreference("twit").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Analytics.event(Analytics.Event.click_go_to_twitter);
                    CFLogger.click("twitter through web");
                    // Goes straight to the web address, with no check for an installed app.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/ExampleAccount"));
                    startActivity(intent);
                    return true;
                }
            });

            //purchase fix
            findPreference("purchase_fix").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Analytics.event(Analytics.Event.click_restore_purchase);
                    // Reads the host activity at click time. If the fragment has been detached
                    // this is null, and the click is dropped while still being reported as
                    // handled.
                    Activity activity = MyPreferenceFragment.this.getActivity();
                    if (activity == null) return true;

                    Intent i = new Intent(activity, CatStoreActivity.class);
                    // Tags the store intent with this entry point's label under the click-source
                    // key; the upsell dialogs put their own labels under the same key.
                    i.putExtra(Constants.IntentKey.purchaseClickSource, "Settings fix");
                    activity.startActivity(i);
                    return true;
                }
            });

            //feedback
            Preference feedback = findPreference("feedback");
            feedback.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Analytics.event(Analytics.Event.click_send_feedback);
                    //create the email intent
                    final String uidHeading = "Feedback Reference Number:\n";
                    // The body is the heading, then the two encoded values joined directly with no
                    // separator, then a prompt line for the user's own text.
                    String body = uidHeading
                            + Utils.getEncodedUid()
                            + Utils.getEncodedRegId()
                            + "\n\nYour Feedback:\n";

                    Intent emailIntent = AndroidIntent.getEmailIntent("contact@mail.example", "Cat Facts Feedback", body);

                    //start the activity
                    try {
                        // startActivity throws ActivityNotFoundException when no installed app can
                        // handle the email intent. The click is logged only after it returns, so
                        // it records only drafts that actually opened.
                        startActivity(emailIntent);
                        CFLogger.click("send feedback");
                    } catch (ActivityNotFoundException ex) {
                        // The toast needs a context, so it is skipped when the fragment is no
                        // longer attached; the warning is logged either way.
                        if (SettingsActivity.MyPreferenceFragment.this.getActivity() != null) {
                            Utils.toast(SettingsActivity.MyPreferenceFragment.this.getActivity(),
                                    "There are no email clients installed - please email the feedback manually.");
                        }
                        CFLogger.w("No Email Client Installed");
                    }
                    return true;
                }
            });

            //set version text
            findPreference("version").setSummary("3.5.0");
        }
    }
}
