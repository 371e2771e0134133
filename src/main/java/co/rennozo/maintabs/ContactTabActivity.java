/*
 * Shows two action-bar tabs, each backed by one of two fragments created along with the activity,
 * and routes the options menu to whichever fragment is shown. Selecting a tab logs its analytics
 * event, swaps its fragment into the content area and rebuilds the menu, so the refresh item
 * follows that fragment's shouldShowRefresh. At start it can also show a server error dialog, or a
 * pushed message carried in the launching intent. updateTabCount puts the facts-left count on the
 * paid tab's title.
 */
package co.rennozo.maintabs;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import co.rennozo.R;
import co.rennozo.activities.CatStoreActivity;
import co.rennozo.activities.SettingsActivity;
import co.rennozo.customviews.CatDialog;
import co.rennozo.requests.ContactsRequest;
import co.rennozo.utils.Analytics;
import co.rennozo.utils.Constants;

/**
 * The contact tabs: the anonymous (paid) contacts first, then the free ones sent from this phone.
 */
public class ContactTabActivity extends Activity {

    /**
     * Indexed by tab position, like tabEvents; both arrays must follow the tab order set in
     * onCreate.
     */
    private final BaseContactsFragment[] fragments = {new ContactsFragment(), new FreeContactsFragment()};
    private final Analytics.Event[] tabEvents = {Analytics.Event.click_tab_paid, Analytics.Event.click_tab_free};
    /**
     * Null until the first tab is selected; the menu callbacks read it.
     */
    private BaseContactsFragment shownFragment;
    /**
     * Kept so that updateTabCount can retitle the paid tab later.
     */
    private ActionBar.Tab paidTab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        paidTab = actionBar.newTab().setText(R.string.tab_paid);
        // The first tab added to an action bar becomes selected, which runs onTabSelected and sets
        // shownFragment.
        actionBar.addTab(paidTab.setTabListener(new TabListener(0)));
        actionBar.addTab(actionBar.newTab().setText(R.string.tab_free).setTabListener(new TabListener(1)));

        Intent intent = getIntent();
        if (intent.getBooleanExtra(Constants.IntentKey.showError, false)) {
            ContactsRequest.showErrorDialog(this);
        }
        // A pushed message is shown as a single-action dialog, with its title and body taken from
        // the extras.
        if (intent.getBooleanExtra("message_push", false)) {
            CatDialog.showSingleAction(this, intent.getStringExtra("message_title"),
                    intent.getStringExtra("message_body"), true);
        }
    }

    /**
     * Shows the facts left on the paid tab's title.
     */
    public void updateTabCount(int factsLeft) {
        // Replaces the plain tab_paid text set in onCreate with the counted format.
        paidTab.setText(getString(R.string.tab_paid_count, factsLeft));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.contact_tabs, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Refresh shows only once a fragment is shown and that fragment asks for it; a tab change
        // reruns this through invalidateOptionsMenu.
        menu.findItem(R.id.action_refresh).setVisible(shownFragment != null && shownFragment.shouldShowRefresh());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.action_add_contact) {
            Analytics.event(Analytics.Event.click_add_user);
            shownFragment.onAddContactClick();
        } else if (id == R.id.action_refresh) {
            Analytics.event(Analytics.Event.click_refresh);
            // refreshList is protected but callable here because both classes are in the same
            // package.
            shownFragment.refreshList();
        } else if (id == R.id.action_more_facts) {
            Analytics.event(Analytics.Event.click_overflow_more_facts);
            Intent store = new Intent(this, CatStoreActivity.class);
            // Tells the store which entry point opened it.
            store.putExtra(Constants.IntentKey.purchaseClickSource, "Overflow Menu");
            startActivity(store);
        } else if (id == R.id.action_settings) {
            Analytics.event(Analytics.Event.click_settings);
            startActivity(new Intent(this, SettingsActivity.class));
        } else {
            // Unknown items go to the platform, and only those can return false.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private class TabListener implements ActionBar.TabListener {
        /**
         * This tab's position in fragments and tabEvents.
         */
        private final int index;

        TabListener(int index) {
            this.index = index;
        }

        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
            Analytics.event(tabEvents[index]);
            shownFragment = fragments[index];
            // The action bar runs the transaction after this callback returns, so no commit is
            // made here.
            ft.replace(android.R.id.content, shownFragment);
            // Reruns onPrepareOptionsMenu so the menu matches the new fragment.
            invalidateOptionsMenu();
        }

        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
        }

        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        }
    }
}
