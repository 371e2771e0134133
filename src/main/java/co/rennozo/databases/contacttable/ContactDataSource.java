package co.rennozo.databases.contacttable;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import co.rennozo.databases.FreeContactsOpenHelper;
import co.rennozo.databases.messagetable.MessageDataSource;
import co.rennozo.enums.FactType;
import co.rennozo.models.Contact;
import co.rennozo.models.ContactCardItem;
import co.rennozo.utils.CFLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Contact table getter/setter.
 */
public class ContactDataSource {

  /**
   * Kept so getAllContacts can open a MessageDataSource.
   */
  private final Context context;
  private final FreeContactsOpenHelper dbHelper;

  private SQLiteDatabase database;

  /**
   * Initializes database table.
   *
   * @param context calling context
   */
  public ContactDataSource(Context context) {
    this.context = context;
    this.dbHelper = new FreeContactsOpenHelper(context);
  }

  /**
   * Opens new connection to database table.
   */
  public void open() {
    this.database = this.dbHelper.getWritableDatabase();
  }

  /**
   * Close connection to database table.
   */
  public void close() {
    this.dbHelper.close();
  }

  /**
   * Adds contact to database table.
   *
   * @param name contact name
   * @param num  contact phone number
   * @return contact added
   */
  public Contact createContact(String name, String num) {
    // Only this check keeps numbers unique, because the schema does not enforce it. A duplicate
    // number returns null and inserts nothing.
    Contact existing = this.getContactByNumber(num);
    if (existing != null) {
      return null;
    }

    ContentValues vals = new ContentValues();
    vals.put(ContactTable.COLUMN_NUMBER, num);
    vals.put(ContactTable.COLUMN_NAME, name);
    // A new contact starts inactive and visible, with fact type 0, interval 15 and 0 of 10
    // messages sent.
    vals.put(ContactTable.COLUMN_INTERVAL, 15);
    vals.put(ContactTable.COLUMN_MSGS_SENT, 0);
    vals.put(ContactTable.COLUMN_MSGS_TOTAL, 10);
    vals.put(ContactTable.COLUMN_ACTIVE, 0);
    vals.put(ContactTable.COLUMN_HIDDEN, 0);
    vals.put(ContactTable.COLUMN_FACT_TYPE, 0);
    // Whole seconds since the epoch: 90,500 ms is stored as 90.
    long utcTime = System.currentTimeMillis() / 1000;
    vals.put(ContactTable.COLUMN_CREATED_ON, utcTime);
    long insertId = this.database.insert( ContactTable.NAME, null, vals );
    // Reading the row back gives the caller the new _id along with the stored values.
    return this.getContact( insertId );
  } // createContact()

  /**
   * Sets contact to hidden in database table.
   *
   * @param id of contact to hide
   */
  public void hideContact(int id) {
    ContentValues vals = new ContentValues();
    vals.put(ContactTable.COLUMN_HIDDEN, 1);
    String[] whereArgs = new String[] { String.valueOf(id)};
    String where = ContactTable.COLUMN_ID + " = ?";
    this.database.update(ContactTable.NAME, vals, where, whereArgs);
  }

  /**
   * Unhides specified contact in database table.
   *
   * @param id of contact to show
   */
  public void showContact(int id) {
    ContentValues vals = new ContentValues();
    vals.put(ContactTable.COLUMN_HIDDEN, 0);
    String[] whereArgs = new String[] { String.valueOf(id)};
    String where = ContactTable.COLUMN_ID + " = ?";
    this.database.update(ContactTable.NAME, vals, where, whereArgs);
  }

  /**
   * Updates specified contact info.
   *
   * @param id        contact to update
   * @param interval  time interval
   * @param msgsTotal max number of messages for contact
   * @param factType  category of facts for contact
   * @param active    whether contact is active
   */
  public void updateContact(int id, int interval, int msgsTotal,
                            FactType factType, int active ) {
    // msgs_sent is left as it is, so lowering msgsTotal below it leaves sent above total, and
    // incrementMsgsSent then stops counting.
    ContentValues vals = new ContentValues();
    vals.put(ContactTable.COLUMN_INTERVAL, interval);
    vals.put(ContactTable.COLUMN_MSGS_TOTAL, msgsTotal);
    vals.put(ContactTable.COLUMN_ACTIVE, active);
    vals.put(ContactTable.COLUMN_FACT_TYPE, factType.toInt());
    this.database.update(ContactTable.NAME, vals,
        ContactTable.COLUMN_ID + " = " + id, null);
  }

  /**
   * Changes selected contact's msgs_sent variable in database.
   *
   * @param id contact ID in database
   * @return contact that was incremented in database
   */
  public Contact incrementMsgsSent(int id) {
    // Null when no row has this id. Otherwise the count rises by one and is capped at msgs_total.
    // With a total of 10, 9 becomes 10 and 10 stays 10, and the row is written either way.
    Contact msgdContact = this.getContact(id);
    if (msgdContact == null) {
      return null;
    }
    if (msgdContact.getMsgsSent() < msgdContact.getMsgsTotal()) {
      msgdContact.setMsgsSent(msgdContact.getMsgsSent() + 1);
    }
    ContentValues vals = new ContentValues();
    vals.put(ContactTable.COLUMN_MSGS_SENT, msgdContact.getMsgsSent());
    this.database.update(ContactTable.NAME, vals,
        ContactTable.COLUMN_ID + " = " + id, null);
    return msgdContact;
  } // incrementMsgsSent()

  /**
   * Changes selected contact active variable to inactive.
   *
   * @param id contact ID in database
   */
  public void deactivate(int id) {
    ContentValues vals = new ContentValues();
    vals.put(ContactTable.COLUMN_ACTIVE, 0);
    this.database.update(ContactTable.NAME, vals,
        ContactTable.COLUMN_ID + " = " + id, null);
  }

  /**
   * Retrieves contact from database with provided number.
   *
   * @param num phone number
   * @return contact found
   */
  private Contact getContactByNumber(String num) {
    // The number goes in as a selection argument. If several rows share it, the first one returned
    // is used.
    String condition = ContactTable.COLUMN_NUMBER + " = ?";
    Cursor cursor = this.database.query(ContactTable.NAME,
        ContactTable.allColumns, condition, new String[] { num },
        null, null, null);
    if (cursor.getCount() < 1) {
      cursor.close();
      return null;
    }
    cursor.moveToFirst();
    Contact existing = cursorToContact(cursor);
    cursor.close();
    return existing;
  }

  /**
   * Retrieves contact from database with provided row ID.
   *
   * @param id row ID of contact in database
   * @return contact found
   */
  private Contact getContact(long id) {
    // The long overload lets createContact pass the row id from insert without narrowing it.
    String condition = ContactTable.COLUMN_ID + " = " + id;
    Cursor cursor = this.database.query(ContactTable.NAME,
        ContactTable.allColumns, condition, null, null, null, null);

    if (cursor.getCount() < 1) {
      cursor.close();
      return null;
    }

    cursor.moveToFirst();
    Contact existing = cursorToContact(cursor);
    cursor.close();
    return existing;
  }

  /**
   * Retrieves contact from database with provided row ID.
   *
   * @param id row ID of contact in database
   * @return contact found
   */
  public Contact getContact(int id) {
    String condition = ContactTable.COLUMN_ID + " = " + id;
    Cursor cursor = this.database.query(ContactTable.NAME,
        ContactTable.allColumns, condition, null, null, null, null);

    if (cursor.getCount() < 1) {
      cursor.close();
      return null;
    }

    cursor.moveToFirst();
    Contact existing = cursorToContact(cursor);
    cursor.close();
    return existing;
  }

  /**
   * Deletes a contact from database table.
   *
   * @param contact contact to delete
   */
  public void deleteContact(Contact contact) {
    // Only the Contact row is removed here. Messages with this contact_id are left alone.
    long id = contact.getID();
    CFLogger.d("Contact deleted with id: ", String.valueOf(id));
    this.database.delete(ContactTable.NAME,
        ContactTable.COLUMN_ID + " = " + id, null);
  }

  /**
   * Deletes a contact from database table using ID.
   *
   * @param id of contact in database table
   */
  public void deleteContact(int id) {
    CFLogger.d("Contact deleted with id: ", String.valueOf(id));
    this.database.delete(ContactTable.NAME,
        ContactTable.COLUMN_ID + " = " + id, null);
  }

  /**
   * Retrieves list of contacts with active statuses.
   *
   * @return list of active contacts
   */
  public List<Contact> getAllActiveContacts() {
    List<Contact> contacts = new ArrayList<>();
    // active is stored as 0 or 1, and only rows holding exactly 1 match. Hidden contacts are
    // included when active.
    String condition = ContactTable.COLUMN_ACTIVE + "=1";
    Cursor cursor = this.database.query(ContactTable.NAME,
        ContactTable.allColumns, condition,
        null, null, null, null);

    cursor.moveToFirst();
    while (!cursor.isAfterLast()) {
      Contact contact = cursorToContact(cursor);
      contacts.add(contact);
      cursor.moveToNext();
    }
    cursor.close();
    return contacts;
  }

  /**
   * Retrieves list of all contacts and their message threads.
   *
   * @return list of contacts in database table
   */
  private List<Contact> getAllContacts() {
    List<Contact> contacts = new ArrayList<>();
    // With no ORDER BY, rows come back in whatever order SQLite gives.
    Cursor cursor = this.database.query(ContactTable.NAME,
        ContactTable.allColumns, null, null, null, null, null);

    cursor.moveToFirst();
    // One message source is opened for the whole loop and closed after it, so every per-contact
    // thread lookup shares it.
    MessageDataSource msgTable = new MessageDataSource(this.context);
    msgTable.open();
    while (!cursor.isAfterLast()) {
      Contact contact = cursorToContact(cursor);
      contact.setMsgThread(
          msgTable.getAllMessagesForContact(contact.getID()));
      contacts.add(contact);
      cursor.moveToNext();
    }
    msgTable.close();
    cursor.close();
    return contacts;
  }

  /**
   * Creates list of ContactCardItems, newest contact first.
   *
   * @return list of ContactCardItem from database Contacts
   */
  public List<ContactCardItem> getCardItems() {
    List<Contact> dbContactList = this.getAllContacts();
    if( dbContactList == null ) {
      return new ArrayList<> ();
    }
    Collections.reverse( dbContactList );
    List<ContactCardItem> cardItems = new ArrayList<> ();
    for( Contact dbContact : dbContactList ) {
      cardItems.add( dbContact.toCardItem( false ) );
    }
    return cardItems;
  }

  /**
   * Converts cursor result from database into a contact object.
   *
   * @param cursor database query result
   * @return contact found
   */
  private static Contact cursorToContact(Cursor cursor) {
    Contact contact = new Contact();
    contact.setID(cursor.getInt(ContactTable.IDX_ID));
    contact.setNumber(cursor.getString(ContactTable.IDX_NUMBER));
    contact.setName(cursor.getString(ContactTable.IDX_NAME));
    contact.setInterval(cursor.getInt(ContactTable.IDX_INTERVAL));
    contact.setMsgsSent(cursor.getInt(ContactTable.IDX_MSGS_SENT));
    contact.setMsgsTotal(cursor.getInt(ContactTable.IDX_MSGS_TOTAL));
    contact.setIsActive(cursor.getInt(ContactTable.IDX_ACTIVE));
    contact.setFactType(cursor.getInt(ContactTable.IDX_FACT_TYPE));
    return contact;
  } // cursorToContact()

}
