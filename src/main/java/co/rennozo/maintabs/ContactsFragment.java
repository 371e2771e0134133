/*
 * Runs the paid contacts tab, whose contacts live in the shared ContactsArray store and are
 * changed through server requests. Each request gets a success callback from an inner class, and
 * that callback updates the store, the card list `data`, the adapter and the facts-left display.
 * The loader is shown before the fetch, update and hide requests and dismissed in their callbacks.
 * onResume either fetches from the server, when the store is empty but the preferences record
 * contacts, or builds the list from the store. It then registers for CONTACTS_UPDATED, the action
 * ContactSuccess broadcasts after a fetch.
 */
package co.rennozo.maintabs;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.widget.TextView;

import co.rennozo.R;
import co.rennozo.activities.ContactConversation;
import co.rennozo.customviews.CatLoader;
import co.rennozo.enums.FactType;
import co.rennozo.models.Contact;
import co.rennozo.models.ContactCardItem;
import co.rennozo.models.ContactsArray;
import co.rennozo.requests.AddContactRequest;
import co.rennozo.requests.ContactsRequest;
import co.rennozo.requests.HideContactRequest;
import co.rennozo.requests.UpdateContactRequest;
import co.rennozo.requests.closures.IServerSuccess;
import co.rennozo.responses.GenericServerResponse;
import co.rennozo.utils.Analytics;
import co.rennozo.utils.CFLogger;
import co.rennozo.utils.Constants;
import co.rennozo.utils.Pref;
import co.rennozo.utils.Utils;

import java.util.List;

public class ContactsFragment extends BaseContactsFragment {

    @Override
    public Contact getContactById(int id) {
        // Reads from the in-memory ContactsArray store and makes no server call.
        return ContactsArray.getById(id);
    }

    @Override
    public int getHowManyLeftTotal() {
        return ContactsArray.howManyLeftTotal();
    }

    @Override
    protected void refreshList() {
        // The loader stays up until ContactSuccess.invoke dismisses it when the fetch response
        // arrives.
        CatLoader.showWithText(getActivity(), getResources().getString(R.string.fetching_contacts));
        IServerSuccess success = new ContactSuccess();
        new ContactsRequest(success).doRequest();
    }

    @Override
    public void addContact(String name, String number) {
        // to prevent double send, check if we have it added.
        if (ContactsArray.getIndexByNumber(number) == -1) {
            // cool, add it
            CFLogger.event("Added Contact", "Anon");
            // The card is not inserted here; AddContactSuccess adds it once the server answers.
            AddContactRequest r = new AddContactRequest(new AddContactSuccess(), number, name);
            r.doRequest();
        } else {
            // tried to resend the request. lol.
            CFLogger.event("Contact Already Added", "Anon");
            // The message comes from the codeStrings table, indexed by the ALREADY_ADDED code.
            Utils.toast(getActivity(), Constants.ErrorCode.codeStrings[Constants.ErrorCode.ALREADY_ADDED]);
        }
    }

    @Override
    public Class<?> getConversationClassOnClick() {
        // The click is logged each time the base asks which conversation class to open.
        Analytics.event(Analytics.Event.click_conversation_paid);
        return ContactConversation.class;
    }

    @Override
    public void setEmptyListView(TextView emptyView) {
        swipeListView.setEmptyView(emptyView);
    }

    @Override
    public List<ContactCardItem> getCardItems() {
        return ContactsArray.getCardItems();
    }

    @Override
    public String getStartingFactsLeft() {
        // The total is shown as plain text, so 12 facts left becomes "12".
        return String.valueOf(ContactsArray.howManyLeftTotal());
    }

    @Override
    public boolean shouldShowUpsellOnClick() {
        // The upsell shows if any of three things holds: no facts are left (a total of 0 or less),
        // the SMS flag says sending stopped, or the servers-down flag is set.
        return ContactsArray.howManyLeftTotal() < 1 ||
                !Pref.getSMSStillWorking() ||
                Pref.getServersDown();
    }

    @Override
    public void hideContact(final int id) {
        Analytics.event(Analytics.Event.click_delete_paid_contact);
        // The loader is dismissed by HideContactSuccess only after the swipe-close animation has
        // had time to finish.
        CatLoader.showWithText(getActivity(), "Deleting contact...");
        HideContactRequest req = new HideContactRequest(new HideContactSuccess(), id);
        req.doRequest();
    }

    @Override
    public void updateContact(int id, int newFrequency, int newMsgsTotal, int newState, FactType factType, boolean firstSave) {
        // firstSave takes priority over newState, so a first save with state 1 is logged only as a
        // first save. States other than 0 and 1 log nothing, but the request is still sent.
        if (firstSave) {
            Analytics.event(Analytics.Event.click_paid_contact_first_save);
        } else if (newState == 1) {
            Analytics.event(Analytics.Event.click_paid_contact_update);
        } else if (newState == 0) {
            Analytics.event(Analytics.Event.click_paid_contact_stop_sending);
        }

        CatLoader.show(getActivity());
        UpdateContactRequest req = new UpdateContactRequest(new UpdateContactSuccess(), id, newFrequency, newMsgsTotal, newState, factType);
        req.doRequest();
        // These events are logged right after the request is dispatched, without waiting for its
        // result.
        CFLogger.event("Update Interval", String.valueOf(newFrequency));
        CFLogger.event("Update Msgs To Send", String.valueOf(newMsgsTotal));
        CFLogger.event("Update Type", factType.toString());
    }

    @Override
    public void onResume() {
        super.onResume();
        // An empty store while the preference count is above zero means the in-memory data is
        // missing, so the list is refetched. Otherwise the cards and the facts-left count are
        // built from the store at once.
        if (ContactsArray.getAll().isEmpty() && Pref.getNumContacts() > 0) {
            refreshList();
        } else {
            initContacts();
            setOptionFactsLeft(ContactsArray.howManyLeftTotal());
        }
        IntentFilter f = new IntentFilter();
        f.addAction(ContactsArray.CONTACTS_UPDATED);
        getActivity().registerReceiver(updateContactsReceiver, f);
    }

    /**
     * Pushes one count to two places: the facts-left TextView, if it has been inflated, and the
     * tab badge on the host activity.
     */
    private void setOptionFactsLeft(int factsLeft) {
        if (factsLeftTv != null) {
            String rem = String.valueOf(factsLeft);
            factsLeftTv.setText(rem);
        }
        // The activity may be gone or may not be a ContactTabActivity.
        try {
            // A missing activity makes the call throw NullPointerException, and a different host
            // makes the cast throw ClassCastException. Both are only logged.
            ContactTabActivity activity = (ContactTabActivity) getActivity();
            activity.updateTabCount(factsLeft);
        } catch (NullPointerException | ClassCastException e) {
            CFLogger.e("Facts left exception", e);
        }
    }

    @Override
    public boolean shouldShowRefresh() {
        return true;
    }

    private class ContactSuccess implements IServerSuccess {
        @Override
        public void invoke(GenericServerResponse res) {
            CatLoader.dismiss();
            ContactsRequest.ContactsGenericResponse response = (ContactsRequest.ContactsGenericResponse) res;
            // The total is stored before facts-left is recomputed, so the displayed count reflects
            // the new total.
            ContactsArray.setUserTotalMsgs(response.totalMsgs);
            setOptionFactsLeft(ContactsArray.howManyLeftTotal());

            // The broadcast reaches updateContactsReceiver, which rebuilds the list. It is skipped
            // when the fragment has no activity.
            Intent i = new Intent();
            i.setAction(ContactsArray.CONTACTS_UPDATED);
            Activity ctx = ContactsFragment.this.getActivity();
            if (ctx != null) {
                ctx.sendBroadcast(i);
            }
            // The error dialog is shown after the broadcast and only while attached, so a failed
            // fetch still triggers the list refresh.
            if (response.isError() && ctx != null) {
                ContactsRequest.showErrorDialog(ctx);
            }
        }
    }

    public class UpdateContactSuccess implements IServerSuccess {
        @Override
        public void invoke(GenericServerResponse res) {
            CatLoader.dismiss();
            UpdateContactRequest.UpdateContactResponse response = (UpdateContactRequest.UpdateContactResponse) res;

            // The same index is used for the store and for `data`, so both lists must keep the
            // same order.
            final int idx = ContactsArray.getIndexById(response.contactId);
            if (!res.isError() && idx != -1) {
                setOptionFactsLeft(ContactsArray.howManyLeftTotal());
                ContactCardItem item = ContactsArray.getByIdx(idx).toCardItem(false);
                // The card at that position is replaced with one rebuilt from the updated store
                // entry, and false is passed as the card flag.
                data.set(idx, item);
                adapter.notifyDataSetChanged();

                Analytics.event(Analytics.Event.event_paid_contact_update_success);
                Utils.toast(getActivity(), "Contact Updated Successfully");
            } else {
                // idx == -1 means the contact is no longer in the list.
                if (idx == -1) {
                    Contact c = new Contact();
                    c.setID(response.contactId);
                    // A throwaway Contact carrying only the id is used for the contains check on
                    // the hidden list. The result is only logged.
                    CFLogger.w("-1 Contact on update", "hidden?:" + ContactsArray._hiddenContacts.contains(c));
                } else {
                    // The server rejected the change, so the card is returned to the settings it
                    // had before.
                    revertToPreviousSettings(idx);
                }
                // When displayError is set, the server's own error code picks the message;
                // otherwise the generic message is shown.
                if (response.displayError) {
                    Utils.toast(getActivity(), Constants.ErrorCode.codeStrings[res.getErrorCode().intValue()]);
                } else {
                    Utils.toast(getActivity(), Constants.ErrorCode.codeStrings[Constants.ErrorCode.GENERIC]);
                }
            }
            // The swiped row is closed on both the success and the failure path.
            swipeListView.closeAnimate(idx);
        }
    }

    public class HideContactSuccess implements IServerSuccess {
        @Override
        public void invoke(GenericServerResponse res) {
            HideContactRequest.HideContactResponse response = (HideContactRequest.HideContactResponse) res;
            if (!response.isError()) {
                Analytics.event(Analytics.Event.event_paid_contact_deleted);

                Utils.toast(getActivity(), "Contact Hidden Successfully");
                // The card and the store entry are removed at the same index to keep the two lists
                // aligned. The store entry then moves to the hidden list.
                int idx = ContactsArray.getIndexById(response.contactId);
                if (idx != -1) {
                    data.remove(idx);
                    Contact deletedContact = ContactsArray.remove(idx);
                    ContactsArray.addToHidden(deletedContact);
                    adapter.notifyDataSetChanged();
                }
                // only reached if the contact was actually hidden.
                Pref.setNumContacts(Pref.getNumContacts() - 1);
                setOptionFactsLeft(ContactsArray.howManyLeftTotal());
            } else {
                // ack, couldn't hide contact, let user know.
                Utils.toast(getActivity(), "Couldn't delete contact :( Please try again later.");
                CFLogger.w("couldn't hide contact");
            }
            // The loader is dismissed animationTime + 50 ms after the rows start closing, so it
            // covers the close animation.
            swipeListView.closeOpenedItems();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    CatLoader.dismiss();
                }
            }, animationTime + 50);
        }
    }

    public class AddContactSuccess implements IServerSuccess {
        @Override
        public void invoke(GenericServerResponse res) {
            AddContactRequest.AddContactResponse response = (AddContactRequest.AddContactResponse) res;
            if (!response.isError()) {
                Analytics.event(Analytics.Event.event_paid_contact_added);

                Utils.toast(getActivity(), "Contact Added Successfully");

                // The card is built from the store entry for the returned id, not from
                // response.contact itself.
                final int added_id = response.contact.getID();
                Contact newContact = ContactsArray.getById(added_id);

                // The new card goes to the top. Its flag is false when the server reports the
                // contact was previously hidden.
                data.add(0, newContact.toCardItem(!response.wasHidden));
                adapter.notifyDataSetChanged();


                swipeListView.smoothScrollToPositionFromTop(0, 0, 100);


                // The 900 ms delay lets the 100 ms scroll to the top finish before row 0 swipes
                // open.
                swipeListView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        swipeListView.openAnimate(0);
                    }
                }, 900L);
                // keep track of num contacts in pref manager.
                Pref.setNumContacts(Pref.getNumContacts() + 1);
            } else {
                // Uses the same error-message choice as UpdateContactSuccess: the server code when
                // displayError is set, otherwise the generic one.
                if (response.displayError) {
                    Utils.toast(getActivity(), Constants.ErrorCode.codeStrings[response.getErrorCode().intValue()]);
                } else {
                    Utils.toast(getActivity(), Constants.ErrorCode.codeStrings[Constants.ErrorCode.GENERIC]);
                }
            }
        }
    }
}
