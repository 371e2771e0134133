package co.rennozo.activities;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import co.rennozo.R;
import co.rennozo.databases.contacttable.ContactDataSource;
import co.rennozo.databases.messagetable.MessageDataSource;
import co.rennozo.models.Contact;
import co.rennozo.models.ConvoMessage;
import co.rennozo.utils.CFLogger;
import co.rennozo.utils.Constants;
import co.rennozo.utils.Utils;

import java.util.Date;
import java.util.List;
import java.util.Vector;

/**
 * Shows the stored messages for the contact named by the "contactId" extra. While resumed, it
 * reloads them whenever a "FREE_CONTACTS_UPDATED" broadcast arrives.
 */
public class FreeContactConversation extends ListActivity {
    private MessageListAdapter adapter;
    private LayoutInflater mInflater;
    private MessageDataSource messageDataSource;
    private ContactDataSource contactDataSource;
    /**
     * This is the adapter's backing list. It is cleared and refilled in place, never replaced, so
     * the adapter keeps reading this same object.
     */
    private final Vector<ConvoMessage> messageList = new Vector<ConvoMessage>();
    private Contact _contact;
    /**
     * Newest timestamp on screen, set by initConversation and refreshMessageList.
     */
    private String _newestTimestampOnScreen;
    /**
     * True only between registration in onResume and onPause. onPause checks it because
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered.
     */
    private boolean receiverRegistered;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver is registered without a handler, so this runs on the main thread and
            // changes the list and adapter there.
            refreshMessageList();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //set the view
        setContentView(R.layout.contact_conversation);

        //init data sources
        contactDataSource = new ContactDataSource(this);
        messageDataSource = new MessageDataSource(this);
    }

    @Override
    protected void onResume() {
        // Data sources are opened on every resume and closed on every pause, so the contact and
        // messages are read again each time the screen returns.
        super.onResume();

        //open data sources
        messageDataSource.open();
        contactDataSource.open();

        //get contact from the ID passed in the intent
        int contactId = getIntent().getIntExtra("contactId", -1);
        _contact = contactDataSource.getContact(contactId);
        // Returning here skips initConversation and receiver registration, so no broadcast can
        // call refreshMessageList without a contact; the refresh menu item can, so it checks.
        if(_contact == null) {
            Utils.toast("Contact not found. Please try again later.");
            return;
        }

        //init message list
        initConversation();

        //Register Broadcast Receiver to listen for status events
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constants.Broadcast.FREE_CONTACTS_UPDATED);
        registerReceiver(receiver, filter);
        receiverRegistered = true;

        CFLogger.screenResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        //close broadcast receiver, if it was registered
        if (receiverRegistered) {
            // Unregister before closing the data sources, so no broadcast reads from a closed
            // source.
            unregisterReceiver(receiver);
            receiverRegistered = false;
        }

        //close data sources
        messageDataSource.close();
        contactDataSource.close();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.contact_conversation, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_refresh:
                refreshMessageList();
                break;
            case R.id.action_share:
                CFLogger.event("Shared", "Limited Mode");
                //we must delay the screenshot to allow the menu to go away
                (new Handler()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Utils.shareScreenShot(FreeContactConversation.this);
                    }
                }, 100);
                break;
        }

        return true;
    }

    /**
     * Simple method to set up the list. Loads all messages for the chosen contact
     * into an array list and sets the adapter to read from that array list.
     */
    private void initConversation() {
        //fetch messages from DB
        List<ConvoMessage> messages = messageDataSource.getAllMessagesForContact(_contact.getID());

        //populate message list
        messageList.clear();
        messageList.addAll(messages);

        //if we have any messages, flag as read
        if(!messages.isEmpty()) {
            // Messages are marked read only when there are any.
            messageDataSource.markAllAsRead(_contact.getID());
            _newestTimestampOnScreen = messages.get(messages.size()-1).getTimeStamp();
        }

        //set up list view
        adapter = new MessageListAdapter(this, R.layout.convo_bubble_right, R.id.body_text, messageList);
        setListAdapter(adapter);
        getListView().setTextFilterEnabled(true);

        //scroll list view to bottom
        scrollListViewToBottom();
    }

    /**
     * Refreshes the list of messages while the conversation screen is "in focus"
     */
    private void refreshMessageList() {
        if (_contact == null) {
            return;
        }

        //fetch messages
        List<ConvoMessage> messages = messageDataSource.getAllMessagesForContact(_contact.getID());

        //check if there are messages
        boolean hasMessages = !messages.isEmpty();
        if(!hasMessages) {
            return;
        }

        //check if timestamp of current newest message is different than the last
        //loaded biggest timestamp
        String lastTimestamp = messages.get(messages.size()-1).getTimeStamp();
        if(lastTimestamp.equals(_newestTimestampOnScreen)) {
            //if same, nothing to do for us
            return;
        }

        //save the newest timestamp
        _newestTimestampOnScreen = lastTimestamp;

        //empty out the message list
        messageList.clear();

        //add every new message
        messageList.addAll(messages);
        messageDataSource.markAllAsRead(_contact.getID());

        //notify adapter that the list has changed
        adapter.notifyDataSetChanged();

        //scroll down to the new bottom
        scrollListViewToBottom();

        // The toast appears only when the list was actually reloaded.
        Utils.toast(FreeContactConversation.this, "Received");
    }

    /**
     * Custom array adapter which inflates left/right chat bubbles based on
     * each message's isContact attribute.
     */
    private class MessageListAdapter extends ArrayAdapter<ConvoMessage> {

        MessageListAdapter(Context context, int resource, int textViewResourceId, List<ConvoMessage> objects) {
            super(context, resource, textViewResourceId, objects);
        }

        @Override
        public boolean isEnabled(int position) {
            //disable being able to click on the list view items
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ConvoMessage message = getItem(position);
            View rowView;
            // getView fetches the inflater again on every call.
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Messages from the contact go on the left and the user's own messages on the right.
            if(message.getIsContact()) {
                //render a left message
                rowView = mInflater.inflate(R.layout.convo_bubble_left, null);
            } else {
                //render a right message
                rowView = mInflater.inflate(R.layout.convo_bubble_right, null);
            }

            //create view holder
            MessageViewHolder holder = new MessageViewHolder(rowView);
            rowView.setTag(holder);

            TextView msg = holder.getMessage();
            TextView timestamp = holder.getTimestamp();
            msg.setText(message.getMsg());
            // The timestamp is a string of epoch seconds, and Date expects milliseconds. For
            // example, "1400000000" becomes 1400000000000. A non-numeric string makes Long.valueOf
            // throw NumberFormatException.
            Long timeStampLong = Long.valueOf(message.getTimeStamp());
            timestamp.setText(Utils.dateToString(new Date(timeStampLong * 1000)));

            return rowView;
        }

        /**
         * ViewHolder for message records to remove the overload of findViewById
         * for every list row onCreate in the custom list adapters.
         */
        private class MessageViewHolder {
            private final View mRow;
            private TextView message;
            private TextView timestamp;

            MessageViewHolder(View row) {
                mRow = row;
            }

            TextView getMessage() {
                if (message == null) {
                    message = (TextView) mRow.findViewById(R.id.body_text);
                }
                return message;
            }

            TextView getTimestamp() {
                if (timestamp == null) {
                    timestamp = (TextView) mRow.findViewById(R.id.timestamp);
                }
                return timestamp;
            }
        }
    }

    /**
     * Utility method to scroll to the bottom of the list view
     */
    private void scrollListViewToBottom() {
        // Posting this waits until the list has laid out the new data. With no messages, the
        // position is -1.
        getListView().post(new Runnable() {
            @Override
            public void run() {
                // Select the last row so it will scroll into view...
                getListView().setSelection(adapter.getCount() - 1);
            }
        });
    }
}
