/*
 * Shows the message thread with one contact, identified by the int extra "contactId" (default -1).
 * When ContactsArray is empty, it first fetches contacts behind a loader, and an ID that still
 * matches no contact ends the activity with a toast. Otherwise initConversation copies the thread
 * into messageList, which the adapter displays, records the newest timestamp and marks the
 * messages read on the server. refreshMessageList runs after the mark-read reply, on the refresh
 * menu item and on each MESSAGE_THREAD_BROADCAST received while resumed. It replaces the list only
 * when the newest timestamp has changed.
 */
package co.rennozo.activities;

import android.app.ActionBar;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NavUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import co.rennozo.RennoZoWelcomeActivity;
import co.rennozo.R;
import co.rennozo.customviews.CatLoader;
import co.rennozo.models.Contact;
import co.rennozo.models.ContactsArray;
import co.rennozo.models.ConvoMessage;
import co.rennozo.requests.ContactsRequest;
import co.rennozo.requests.GetMessageThreadRequest;
import co.rennozo.requests.MarkMessagesAsReadRequest;
import co.rennozo.requests.closures.IServerSuccess;
import co.rennozo.responses.GenericServerResponse;
import co.rennozo.utils.CFLogger;
import co.rennozo.utils.Utils;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ShareEvent;

import java.util.Date;
import java.util.List;
import java.util.Vector;

/**
 * An activity that shows a single catlady conversation
 */
public class ContactConversation extends ListActivity  {

    private LayoutInflater mInflater;
    private Contact _contact;
    /**
     * Timestamp of the last message shown. refreshMessageList compares against it, and it is the
     * cutoff sent in the mark-read request.
     */
    private String _newestTimestampOnScreen;
    /**
     * Backing list handed to the adapter. ArrayAdapter keeps this same list, so clearing and
     * refilling it, then calling notifyDataSetChanged, updates the screen.
     */
    private final Vector<ConvoMessage> messageList = new Vector<ConvoMessage>();
    private MessageListAdapter adapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_conversation);
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        final Intent intent = getIntent();
        final int contactId = intent.getIntExtra("contactId", -1);

        if (ContactsArray.getAll().isEmpty()) {
            CatLoader.showWithText(this, getResources().getString(R.string.fetching_contacts));
            new ContactsRequest(new IServerSuccess() {
                @Override
                public void invoke(GenericServerResponse response) {
                    CatLoader.dismiss();
                    // The callback runs whether or not the fetch found the contact;
                    // setContactAndInitIfPossible does that check.
                    setContactAndInitIfPossible(contactId);
                }
            }).doRequest();
        } else {
            setContactAndInitIfPossible(contactId);
        }
    }

    private void setContactAndInitIfPossible(int contactId){
        _contact = ContactsArray.getById(contactId);

        if (_contact == null) {
            CFLogger.e("Couldn't find contact in contact conversation",
                    new Exception("No contact"));
            Utils.toast("Something strange occurred...Please try again...");
            finish();
        } else {
            initConversation();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Register a BroadcastReceiver to listen for the message thread pull
        IntentFilter filter = new IntentFilter();
        filter.addAction(RennoZoWelcomeActivity.MESSAGE_THREAD_BROADCAST);

        // Paired with unregisterReceiver in onPause, so broadcasts are handled only while this
        // screen is in front.
        registerReceiver(receiver, filter);

        CFLogger.screenResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregister the receiver
        unregisterReceiver(receiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.contact_conversation, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        final int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                // This ID represents the Home or Up button. In the case of this
                // activity, the Up button is shown. Use NavUtils to allow users
                // to navigate up one level in the application structure.
                NavUtils.navigateUpFromSameTask(this);
                return true;

            case R.id.action_refresh:
                getConvoFromServer();
                return true;

            case R.id.action_share:
                CFLogger.event("Shared", "Limited Mode");
                Answers.getInstance().logShare(new ShareEvent()
                        .putContentName("Conversation")
                        .putContentType("Limited Mode"));

                // The screenshot is taken 100 ms later on the main thread, after this menu
                // callback has returned.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        Utils.shareScreenShot(ContactConversation.this);
                    }
                }, 100);
                return true;
        }

        // Every item, including ones not listed above, is reported as handled.
        return true;
    }

    private void initConversation() {

        List<ConvoMessage> messagesOnLoad = _contact.getMsgThread();
        messageList.addAll(messagesOnLoad);

        // An empty thread sends no mark-read request and leaves the timestamp null. The first
        // refresh that finds any message will therefore differ from it and redraw.
        if (!messagesOnLoad.isEmpty()) {
            _newestTimestampOnScreen = messagesOnLoad.get(messagesOnLoad.size()-1).getTimeStamp();

            MarkMessagesSuccess markMessagesSuccess = new MarkMessagesSuccess();

            new MarkMessagesAsReadRequest(markMessagesSuccess, _contact.getID(),
                    _newestTimestampOnScreen).doRequest();

        }

        adapter = new MessageListAdapter(this,
                R.layout.convo_bubble_right, R.id.body_text, messageList);

        setListAdapter(adapter);
        getListView().setTextFilterEnabled(true);
        scrollListViewToBottom();
    }

    private class MarkMessagesSuccess implements IServerSuccess {
        public void invoke(GenericServerResponse response) {
            // Refreshing here re-reads the thread from ContactsArray once the read marking has
            // been answered.
            refreshMessageList();
        }
    }

    /**
     * The loader shown here is dismissed only in GetMessageThreadSuccess.
     */
    private void getConvoFromServer() {
        showLoadingDialog();
        GetMessageThreadSuccess messageThreadSuccess = new GetMessageThreadSuccess();
        new GetMessageThreadRequest(messageThreadSuccess, _contact.getID()).doRequest();
    }

    private class GetMessageThreadSuccess implements IServerSuccess {
        public void invoke(GenericServerResponse response) {
            refreshMessageList();
            CatLoader.dismiss();
        }
    }

    private void showLoadingDialog() {
        CatLoader.showWithText(this, null);
    }

    private void refreshMessageList() {

        // Re-reads the contact from ContactsArray by ID instead of using the object held since
        // load. A null _contact, such as when a broadcast arrives before contacts are loaded, or a
        // contact no longer present, only logs and returns.
        Contact updatedContact = _contact == null ? null : ContactsArray.getById(_contact.getID());

        if (updatedContact == null) {
            CFLogger.w("Null contact in refresh message list");
            return;
        }

        List<ConvoMessage> messagesOnRefresh = updatedContact.getMsgThread();

        if (!messagesOnRefresh.isEmpty()) {
            String newestTimeStamp = messagesOnRefresh.get(messagesOnRefresh.size()-1).getTimeStamp();

            // Suppose the screen shows a thread ending at timestamp T1. If the refreshed thread
            // ends at T2, the whole list is replaced, scrolled down and "Received" is toasted. A
            // thread still ending at T1 changes nothing, even if earlier messages differ.
            if (!newestTimeStamp.equals(_newestTimestampOnScreen)) {
                _newestTimestampOnScreen = newestTimeStamp;

                messageList.clear();
                messageList.addAll(messagesOnRefresh);
                adapter.notifyDataSetChanged();
                scrollListViewToBottom();
                Utils.toast(this, "Received");
            }
        }
    }

    private void scrollListViewToBottom() {
        final ListView listView = getListView();
        listView.post(new Runnable() {
            public void run() {
                // Posting defers the selection until the list view runs the queued runnable, after
                // the adapter change has been applied.
                listView.setSelection(adapter.getCount() - 1);
            }
        });
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Check if a new message has come in with the message timestamp
            refreshMessageList();
        }
    };

    private class MessageListAdapter extends ArrayAdapter<ConvoMessage> {
        MessageListAdapter(Context context, int rsrc, int resource, List<ConvoMessage > items) {
            super(context, rsrc, resource, items);
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ConvoMessage item = getItem(position);

            View row = convertView;
            MessageViewHolder holder;
            TextView message;
            TextView timestamp;

            // A fresh row is inflated for every position and convertView is ignored. Contact
            // messages use the left bubble layout and the user's own use the right one, and a
            // recycled view could be of the other kind.
            mInflater = (LayoutInflater)getSystemService(Context.
                    LAYOUT_INFLATER_SERVICE);

            if (item.getIsContact()) {
                row = mInflater.inflate(R.layout.convo_bubble_left, null);
            } else {
                row = mInflater.inflate(R.layout.convo_bubble_right, null);
            }

            // The holder is new each time as well, so its caching only saves repeated lookups
            // within this one call.
            holder = new MessageViewHolder(row);
            row.setTag(holder);

            message = holder.getMessage();
            timestamp = holder.getTimestamp();

            message.setText(item.getMsg());

            // Set the text of the timestamp to a readable date format
            Date date = Utils.dateFromString(item.getTimeStamp());
            // The stored timestamp string is parsed to a Date and formatted back by Utils for
            // display.
            timestamp.setText(Utils.dateToString(date));

            return row;
        }

        private class MessageViewHolder {
            private TextView message;
            private TextView timestamp;
            private final View mRow;

            MessageViewHolder(View row) {
                mRow = row;
            }

            TextView getMessage() {
                if (message == null) {
                    message = (TextView)mRow.findViewById(R.id.body_text);
                }

                return message;
            }

            TextView getTimestamp() {
                if (timestamp == null) {
                    timestamp = (TextView)mRow.findViewById(R.id.timestamp);
                }

                return timestamp;
            }
        }
    }
}
