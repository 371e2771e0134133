/*
 * Hosts one tab of contact cards. onCreateView builds the swipe list, an adapter over the shared
 * data list and the facts-left label, and initContacts refills that list from the subclass
 * whenever an update broadcast arrives. The add-contact action tries the upsell first, then an
 * optional permission step, then the system phone picker. onActivityResult turns the picked row
 * into a name and a digits-only number and hands them to addContact, reporting any failure with a
 * FailReason and a toast. Subclasses supply storage, counts and menu choices through the abstract
 * methods. They must also register updateContactsReceiver, because onPause always unregisters it.
 */
package co.rennozo.maintabs;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.rennozo.R;
import co.rennozo.customviews.UpsellDialog;
import co.rennozo.enums.FactType;
import co.rennozo.models.Contact;
import co.rennozo.models.ContactCardItem;
import co.rennozo.swipelistview.SwipeListView;
import co.rennozo.utils.Analytics;
import co.rennozo.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * A tab of contact cards: the swipeable list, the facts-left counter and the add-contact flow.
 * The subclasses say where the contacts live and how they are saved.
 */
public abstract class BaseContactsFragment extends Fragment {

    /**
     * Request code that lets onActivityResult tell the picker's result from others, which it
     * passes on to the superclass.
     */
    private static final int PICK_CONTACT = 1;

    protected SwipeListView swipeListView;
    /**
     * The adapter holds this same list, so it is final and initContacts clears and refills it in
     * place rather than replacing it.
     */
    protected final List<ContactCardItem> data = new ArrayList<>();
    protected BaseContactCardAdapter adapter;
    protected TextView factsLeftTv;
    /**
     * The platform's short animation duration, read once in onCreateView and passed on to the
     * swipe list.
     */
    protected int animationTime;
    /**
     * Set while a just-added card has not been saved yet; the list is not refilled under it.
     */
    protected boolean newCard;

    /**
     * Registered by the subclasses in onResume for their own update broadcasts.
     */
    protected final BroadcastReceiver updateContactsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // While a new card is pending, any card still marked new cancels the refresh, so
            // clear() in initContacts cannot wipe the unsaved card. Once no card is new, the flag
            // is dropped and refreshes resume.
            if (newCard) {
                for (ContactCardItem item : data) {
                    if (item.isNew()) {
                        return;
                    }
                }
                newCard = false;
            }
            initContacts();
        }
    };

    /**
     * Why picking a contact failed, as reported to analytics.
     */
    public enum FailReason implements Analytics.AnalyticsEnum {
        PICK_CANCELLED,
        NO_CONTACT_FOUND,
        NO_PHONE_NUMBER;

        @Override
        public String getAnalyticsName() {
            // Reports the constant in lower case, so NO_PHONE_NUMBER is reported as
            // no_phone_number.
            return name().toLowerCase();
        }
    }

    public abstract Contact getContactById(int id);

    public abstract int getHowManyLeftTotal();

    protected abstract void refreshList();

    public abstract void addContact(String name, String number);

    public abstract Class<?> getConversationClassOnClick();

    public abstract void setEmptyListView(TextView emptyView);

    public abstract List<ContactCardItem> getCardItems();

    public abstract String getStartingFactsLeft();

    public abstract boolean shouldShowUpsellOnClick();

    public abstract void hideContact(int id);

    public abstract void updateContact(int id, int newFrequency, int newMsgsTotal, int newState, FactType factType, boolean firstSave);

    public abstract boolean shouldShowRefresh();

    /**
     * Returns true when a permission request was started instead of the picker.
     */
    protected boolean showPermissionRequestIfNecessary() {
        // By default there is no permission step, so onAddContactClick goes straight to the
        // picker; an override returns true when it has started a request instead.
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.contacts_fragment, container, false);
        animationTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        swipeListView = (SwipeListView) view.findViewById(R.id.contact_list);
        swipeListView.setAnimationTime(animationTime);
        // The adapter receives the same data list that initContacts later refills.
        adapter = new BaseContactCardAdapter(getActivity(), this, data);
        swipeListView.setAdapter(adapter);
        // Handed to the subclass, which decides how the empty state is shown.
        setEmptyListView((TextView) view.findViewById(R.id.empty_list));

        factsLeftTv = (TextView) view.findViewById(R.id.facts_left);
        // The first text comes from the subclass, before any contacts are loaded.
        factsLeftTv.setText(getStartingFactsLeft());
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // This runs on every pause, so the receiver must already have been registered by the
        // subclass's onResume.
        getActivity().unregisterReceiver(updateContactsReceiver);
    }

    protected void initContacts() {
        // Clearing and then adding keeps the list object the adapter holds; notifyDataSetChanged
        // must follow, or the list view keeps drawing stale rows.
        data.clear();
        data.addAll(getCardItems());
        adapter.notifyDataSetChanged();
    }

    /**
     * The add-contact menu action: the upsell when no facts are left, else the contact picker.
     */
    public void onAddContactClick() {
        // The upsell takes precedence over the picker. If a permission request is started instead,
        // nothing else happens here.
        if (shouldShowUpsellOnClick()) {
            UpsellDialog.show(getActivity(), Analytics.Event.event_upsell_add_contact);
        } else if (!showPermissionRequestIfNecessary()) {
            showContactPicker();
        }
    }

    protected void showContactPicker() {
        Analytics.event(Analytics.Event.event_show_contact_picker);
        // Picking from the phone data table returns one number row, whose URI onActivityResult
        // then queries.
        Intent pick = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        startActivityForResult(pick, PICK_CONTACT);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        if (requestCode != PICK_CONTACT) {
            super.onActivityResult(requestCode, resultCode, result);
            return;
        }
        // A cancelled pick, or a result without a data URI, is reported as PICK_CANCELLED.
        if (resultCode != Activity.RESULT_OK || result == null || result.getData() == null) {
            contactPickFailed(FailReason.PICK_CANCELLED);
            return;
        }
        // Only the display name and the number are requested, so they are read back below by index
        // 0 and 1.
        Cursor cursor = getActivity().getContentResolver().query(result.getData(),
                new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
        // A missing or empty cursor means no row was found; the cursor is still closed when it
        // exists.
        if (cursor == null || !cursor.moveToFirst()) {
            if (cursor != null) {
                cursor.close();
            }
            contactPickFailed(FailReason.NO_CONTACT_FOUND);
            return;
        }
        String name = cursor.getString(0);
        String number = cursor.getString(1);
        cursor.close();

        // Kept as its digits only: replies are matched by the sender containing this number.
        String digits = number == null ? "" : number.replaceAll("\\D", "");
        // For example, "+1 (555) 010-2000" becomes "15550102000". A null number, or one with no
        // digits at all, fails as NO_PHONE_NUMBER.
        if (digits.isEmpty()) {
            contactPickFailed(FailReason.NO_PHONE_NUMBER);
            return;
        }
        // A contact without a display name is named by its digits.
        addContact(name == null ? digits : name, digits);
    }

    private void contactPickFailed(FailReason reason) {
        Analytics.contactFailEvent(reason);
        Utils.toast(getActivity(), getString(R.string.contact_pick_failed));
    }

    /**
     * Keeps the edited card open.
     */
    public void settingsChangeEvent(int position) {
        // openAnimate closes every other row first, so the edited card ends up as the only open
        // one.
        swipeListView.openAnimate(position);
    }

    protected void revertToPreviousSettings(int idx) {
        // The card restores its own earlier settings, and the adapter is then told so the row
        // redraws them.
        data.get(idx).revertSettings();
        adapter.notifyDataSetChanged();
    }
}
