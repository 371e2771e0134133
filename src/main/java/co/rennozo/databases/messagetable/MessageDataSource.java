/*
 * Writes and reads conversation messages in the Message table and maps rows to ConvoMessage
 * objects. open() must run first, because it sets the database field that every method uses;
 * close() closes the helper. A new message is inserted as unread with a timestamp in seconds, then
 * read back by its new row id, so the caller gets the stored values. Messages for one contact are
 * listed oldest first, and markAllAsRead clears the unread flag on all of that contact's rows.
 */
package co.rennozo.databases.messagetable;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import co.rennozo.databases.FreeContactsOpenHelper;
import co.rennozo.models.ConvoMessage;

import java.util.ArrayList;
import java.util.List;

public class MessageDataSource {

    private final FreeContactsOpenHelper dbHelper;
    private SQLiteDatabase database;

    public MessageDataSource(Context context) {
        dbHelper = new FreeContactsOpenHelper(context);
    }

    public void open() {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * isContact is stored as 1 or 0. insert returns the new row id as a long, cast here to int; on
     * failure it returns -1, no row has that id, and the method returns null.
     */
    public ConvoMessage createMessage(int contactId, String msg, boolean isContact) {
        final ContentValues values = new ContentValues();
        values.put(MessageTable.COLUMN_CONTACT_ID, contactId);
        values.put(MessageTable.COLUMN_MESSAGE, msg);
        values.put(MessageTable.COLUMN_IS_UNREAD, 1);
        values.put(MessageTable.COLUMN_IS_CONTACT, isContact ? 1 : 0);
        values.put(MessageTable.COLUMN_CREATED_ON, System.currentTimeMillis() / 1000L);
        final int insertId = (int) database.insert(MessageTable.NAME, null, values);
        return getMessage(insertId);
    }

    /**
     * Sets is_unread to 0 on every message of the contact, already read or not; the id is written
     * into the where clause as a number.
     */
    public void markAllAsRead(int contactId) {
        final ContentValues values = new ContentValues();
        values.put(MessageTable.COLUMN_IS_UNREAD, 0);
        database.update(MessageTable.NAME, values, MessageTable.COLUMN_CONTACT_ID + " = " + contactId, null);
    }

    /**
     * Returns null when no row has this _id; otherwise maps the first row.
     */
    private ConvoMessage getMessage(int msgId) {
        final Cursor cursor = database.query(
                MessageTable.NAME, MessageTable.allColumns,
                MessageTable.COLUMN_ID + " = " + msgId, null, null, null, null);

        final int count = cursor.getCount();
        if (count < 1) {
            cursor.close();
            return null;
        }
        cursor.moveToFirst();
        final ConvoMessage msg = cursorToMessage(cursor);
        cursor.close();
        return msg;
    }

    /**
     * Ordered by created_on ascending, so the oldest message comes first in the list; an empty
     * result gives an empty list.
     */
    public List<ConvoMessage> getAllMessagesForContact(int contactId) {
        final List<ConvoMessage> msgs = new ArrayList<ConvoMessage>();
        final Cursor cursor = database.query(MessageTable.NAME,
                MessageTable.allColumns, MessageTable.COLUMN_CONTACT_ID + "=" + contactId, null, null, null,
                MessageTable.COLUMN_CREATED_ON + " ASC");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            final ConvoMessage message = cursorToMessage(cursor);
            msgs.add(message);
            cursor.moveToNext();
        }
        cursor.close();
        return msgs;
    }

    /**
     * Uses the IDX positions, which are correct only because allColumns is the projection.
     * created_on is read as a string, so the timestamp reaches ConvoMessage as the text of the
     * seconds value.
     */
    private static ConvoMessage cursorToMessage(Cursor cursor) {
        final ConvoMessage message = new ConvoMessage();
        message.setID(cursor.getInt(MessageTable.IDX_ID));
        message.setContactId(cursor.getInt(MessageTable.IDX_CONTACT_ID));
        message.setIsUnread(cursor.getInt(MessageTable.IDX_IS_UNREAD));
        message.setIsContact(cursor.getInt(MessageTable.IDX_IS_CONTACT));
        message.setMsg(cursor.getString(MessageTable.IDX_MESSAGE));
        message.setTimeStamp(cursor.getString(MessageTable.IDX_CREATED_ON));
        return message;
    }
}
