/*
 * Runs the free contacts tab, whose contacts are stored in a local database through
 * ContactDataSource instead of on a server. Messages are scheduled with Utils alarms and sent from
 * the device by SmsService. The data source is created in onCreateView, opened in onResume and
 * closed in onPause. On newer API levels, adding a contact first checks the SMS permissions
 * through Dexter, and the contact picker opens only when both are granted. Cards in `data` are
 * matched to contacts by id through a linear search.
 */
package co.rennozo.maintabs;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.rennozo.R;
import co.rennozo.activities.FreeContactConversation;
import co.rennozo.databases.contacttable.ContactDataSource;
import co.rennozo.enums.FactType;
import co.rennozo.models.Contact;
import co.rennozo.models.ContactCardItem;
import co.rennozo.sms.SmsService;
import co.rennozo.utils.Analytics;
import co.rennozo.utils.CFLogger;
import co.rennozo.utils.Constants;
import co.rennozo.utils.Utils;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.BaseMultiplePermissionsListener;
import com.karumi.dexter.listener.multi.CompositeMultiplePermissionsListener;
import com.karumi.dexter.listener.multi.DialogOnAnyDeniedMultiplePermissionsListener;

import java.util.List;

public class FreeContactsFragment extends BaseContactsFragment {

    /**
     * Created in onCreateView, opened in onResume and closed in onPause. addContact reopens it
     * itself.
     */
    private ContactDataSource contactDataSource;
    /**
     * Holds the activity's root content view, taken in onCreate. It stays null if there is no
     * activity yet.
     */
    private ViewGroup mRootView;
    private CompositeMultiplePermissionsListener mCompositePermissionListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Activity activity = getActivity();
        if (activity != null) {
            mRootView = (ViewGroup) activity.findViewById(android.R.id.content);
        }

        initPermissionListeners();
    }

    private void initPermissionListeners() {
        // This listener shows the explanatory dialog when any of the requested permissions is
        // denied.
        DialogOnAnyDeniedMultiplePermissionsListener dialogMultiplePermissionsListener =
                DialogOnAnyDeniedMultiplePermissionsListener.Builder.withContext(getActivity())
                        .withTitle("SMS Permission")
                        .withMessage("SMS access is needed to send/receive texts from this device.\n" +
                                "Try adding a contact again or go into Phone Settings -> Apps to re-enable it.")
                        .withButtonText(android.R.string.ok)
                        .withIcon(R.drawable.dialog_icon)
                        .build();

        BaseMultiplePermissionsListener basePermissionListener = new BaseMultiplePermissionsListener() {
            @Override
            public void onPermissionsChecked(MultiplePermissionsReport report) {
                // The picker opens only when both SMS permissions are granted.
                if (report.areAllPermissionsGranted()) {
                    showContactPicker();
                }
            }

            @Override
            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions,
                    PermissionToken token) {
                // The request continues straight away, without showing a custom rationale first.
                token.continuePermissionRequest();
            }
        };
        // The composite passes each report to both listeners, so a denial shows the dialog and a
        // full grant opens the picker.
        mCompositePermissionListener = new CompositeMultiplePermissionsListener(
                dialogMultiplePermissionsListener, basePermissionListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The data source is created before the base view setup runs and is opened later, in
        // onResume.
        contactDataSource = new ContactDataSource(getActivity());
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The source must be opened before initContacts, which reads the card items from it.
        contactDataSource.open();
        initContacts();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Constants.Broadcast.FREE_CONTACTS_UPDATED);
        getActivity().registerReceiver(updateContactsReceiver, intentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        contactDataSource.close();
    }

    @Override
    protected boolean showPermissionRequestIfNecessary() {
        // don't show it for <= 21
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            return false;
        }
        Analytics.event(Analytics.Event.event_sms_permission);
        Dexter.withActivity(getActivity())
                .withPermissions(
                        "android.permission.SEND_SMS",
                        "android.permission.RECEIVE_SMS")
                .withListener(mCompositePermissionListener)
                .check();
        return true;
    }

    @Override
    public Contact getContactById(int id) {
        return contactDataSource.getContact(id);
    }

    @Override
    public void addContact(String name, String number) {
        // The source is reopened here so that adding works even if it was closed.
        contactDataSource.open();
        Contact c = contactDataSource.createContact(name, number);
        // A null result from createContact is treated as an already-added contact.
        if (c != null) {

            Analytics.event(Analytics.Event.event_free_contact_added);
            CFLogger.event("Added Contact", "Free");

            Utils.toast(getActivity(), "Contact Added Successfully");
            newCard = true;
            data.add(0, c.toCardItem(true));
            adapter.notifyDataSetChanged();
            swipeListView.smoothScrollToPositionFromTop(0, 0, 100);
            // The 900 ms delay lets the 100 ms scroll to the top finish before row 0 swipes open.
            swipeListView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    swipeListView.openAnimate(0);
                }
            }, 900L);
        } else {
            CFLogger.event("Contact Already Added", "Free");

            Utils.toast(getActivity(), Constants.ErrorCode.codeStrings[Constants.ErrorCode.ALREADY_ADDED]);
        }
    }

    @Override
    public Class<?> getConversationClassOnClick() {
        return FreeContactConversation.class;
    }

    @Override
    public void setEmptyListView(TextView emptyView) {
        emptyView.setText("Targets added here will receive automated Cat Facts from your phone number.");
        swipeListView.setEmptyView(emptyView);
    }

    @Override
    public List<ContactCardItem> getCardItems() {
        return contactDataSource.getCardItems();
    }

    @Override
    public int getHowManyLeftTotal() {
        // Returns a fixed value rather than a count from the data source.
        return 100;
    }

    @Override
    public String getStartingFactsLeft() {
        // The infinity sign is shown in place of a starting count.
        return "\u221e";
    }

    @Override
    public boolean shouldShowUpsellOnClick() {
        return false;
    }

    @Override
    public void hideContact(final int id) {
        Analytics.event(Analytics.Event.click_delete_free_contact);
        // Rows close first, and the delete runs animationTime + 50 ms later so the removal does
        // not cut off the close animation.
        swipeListView.closeOpenedItems();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Utils.toast(getActivity(), "Contact Hidden Successfully");
                // The alarm is cancelled before the card and the database row are removed.
                Utils.stopAlarm(getActivity(), id);
                data.remove(getIdx(id));
                contactDataSource.deleteContact(id);
                adapter.notifyDataSetChanged();

                Analytics.event(Analytics.Event.event_free_contact_deleted);

            }
        }, animationTime + 50);
    }

    @Override
    public void updateContact(final int id, final int newFrequency, final int newMsgsTotal, int newState, final FactType factType, boolean firstSave) {
        // save the new settings
        contactDataSource.updateContact(id,
                newFrequency,
                newMsgsTotal,
                factType,
                newState);

        // The card is rebuilt by reading the contact back from the database right after the
        // update.
        final ContactCardItem item = contactDataSource.getContact(id).toCardItem(false);
        int idx = getIdx(id);
        data.set(idx, item);
        adapter.notifyDataSetChanged();

        // State 1 schedules an alarm at newFrequency; any other state cancels the alarm.
        if (newState == 1) {
            Utils.startAlarm(getActivity(), id, newFrequency);

            // send a welcome "now sending <facts>" message
            if (firstSave) {
                CFLogger.i("About to send intro SMS");
                String rawWelcomeSms = getResources().getString(R.string.first_welcome_sms);
                String formattedWelcomeSms;
                // Each fact type fills the same four slots: a display name, a capitalised word,
                // the lowercase interval and an emoticon. Any type not listed falls back to the
                // cat values.
                switch (factType) {
                    case DOG:
                        formattedWelcomeSms = String.format(rawWelcomeSms,
                                "Dog Facts",
                                "DOGS",
                                Utils.intervalToString(newFrequency).toLowerCase(),
                                ":O)");
                        break;
                    case SLOTH:
                        formattedWelcomeSms = String.format(rawWelcomeSms,
                                "Sloth Facts",
                                "SLOTHS",
                                Utils.intervalToString(newFrequency).toLowerCase(),
                                "(,,)(o(..)o)(,,)");
                        break;
                    case XMAS:
                        formattedWelcomeSms = String.format(rawWelcomeSms,
                                "Xmas Facts",
                                "XMAS",
                                Utils.intervalToString(newFrequency).toLowerCase(),
                                "*<]:{)");
                        break;
                    default:
                        formattedWelcomeSms = String.format(rawWelcomeSms,
                                "Cat Facts",
                                "CATS",
                                Utils.intervalToString(newFrequency).toLowerCase(),
                                "=^.^=");
                        break;
                }
                // SmsService receives the contact id and the formatted text as extras.
                Intent sendIntroSms = new Intent(getActivity(), SmsService.class);
                sendIntroSms.putExtra("contact_id", id);
                sendIntroSms.putExtra(Constants.Broadcast.SmsMessageKey, formattedWelcomeSms);
                getActivity().startService(sendIntroSms);
            }
        } else {
            Utils.stopAlarm(getActivity(), id);
        }
        Utils.toast(getActivity(), "Contact Updated Successfully");
        // The row position is looked up again by id before it is closed.
        swipeListView.closeAnimate(getIdx(id));

        CFLogger.event("Update Interval", String.valueOf(newFrequency));
        CFLogger.event("Update Msgs To Send", String.valueOf(newMsgsTotal));
        CFLogger.event("Update FactType Free", factType.toString());
    }

    private int getIdx(int id) {
        // A linear scan of `data` by contact id that returns -1 when no card matches.
        for (int i = 0; i < data.size(); i++) {
            ContactCardItem c = data.get(i);
            if (c.getContactId() == id) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean shouldShowRefresh() {
        // This tab offers no refresh, and refreshList does nothing.
        return false;
    }

    @Override
    public void refreshList() {
    }
}
