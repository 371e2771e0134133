/*
 * Defines the SQLite schema for the app's single database file and creates or migrates it. Each
 * data source builds its own helper from a Context and asks it for a writable database. The
 * platform calls onCreate when the file does not exist yet, which runs the four create statements.
 * It calls onUpgrade when the stored version is below DATABASE_VERSION, which replays only the
 * missing schema steps, in order.
 */
package co.rennozo.databases;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import co.rennozo.databases.addresstable.AddressTable;
import co.rennozo.databases.contacttable.ContactTable;
import co.rennozo.utils.CFLogger;

public class FreeContactsOpenHelper extends SQLiteOpenHelper {

  private static final String DATABASE_NAME = "free_xcat_facts.db";
  /**
   * Existing files with a lower stored version are passed to onUpgrade, so each step added there
   * must produce what onCreate builds for new installs.
   */
  private static final int DATABASE_VERSION = 3;

  /**
   * Column order matches ContactTable.allColumns. fact_type has the same DEFAULT 0 as the column
   * onUpgrade adds, so fresh and upgraded Contact tables read the same.
   */
  private static final String DATABASE_CREATE_Contact = "create table "
      + ContactTable.NAME + "(" +
      ContactTable.COLUMN_ID + " integer primary key autoincrement, " +
      ContactTable.COLUMN_NUMBER + " text not null, " +
      ContactTable.COLUMN_NAME + " text not null, " +
      ContactTable.COLUMN_INTERVAL + " integer not null, " +
      ContactTable.COLUMN_MSGS_SENT + " integer not null, " +
      ContactTable.COLUMN_MSGS_TOTAL + " integer not null, " +
      ContactTable.COLUMN_ACTIVE + " integer not null, " +
      ContactTable.COLUMN_HIDDEN + " integer not null, " +
      ContactTable.COLUMN_FACT_TYPE + " integer not null DEFAULT 0, " +
      ContactTable.COLUMN_CREATED_ON + " integer not null" +
      ");";

  private static final String DATABASE_CREATE_Message = "create table "
      + "Message" + "(" +
      "_id" + " integer primary key autoincrement, " +
      "contact_id" + " integer not null, " +
      "is_unread" + " integer not null, " +
      "send_receive" + " integer not null, " +
      "msg" + " text not null, " +
      "created_on" + " integer not null" +
      ");";

  /**
   * line2 is the only nullable text column, since a second address line may be absent; a null in
   * any other text column makes the insert fail.
   */
  private static final String DATABASE_CREATE_Address = "create table "
      + AddressTable.NAME + "(" +
      AddressTable.COLUMN_ID + " integer primary key autoincrement, " +
      AddressTable.COLUMN_NAME + " text not null, " +
      AddressTable.COLUMN_EMAIL + " text not null, " +
      AddressTable.COLUMN_LINE1 + " text not null, " +
      AddressTable.COLUMN_LINE2 + " text, " +
      AddressTable.COLUMN_CITY + " text not null, " +
      AddressTable.COLUMN_STATE + " text not null, " +
      AddressTable.COLUMN_ZIP + " text not null, " +
      AddressTable.COLUMN_COUNTRY + " text not null, " +
      AddressTable.COLUMN_CREATED_ON + " integer not null" +
      ");";

  private static final String DATABASE_CREATE_CreditCard = "create table "
      + "CreditCard" + "(" +
      "token" + " text primary key, " +
      "last4" + " text not null, " +
      "created_on" + " integer not null" +
      ");";

  public FreeContactsOpenHelper(Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }

  @Override
  public void onCreate(SQLiteDatabase database) {
    database.execSQL(DATABASE_CREATE_Contact);
    database.execSQL(DATABASE_CREATE_Message);
    database.execSQL(DATABASE_CREATE_Address);
    database.execSQL(DATABASE_CREATE_CreditCard);
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    CFLogger.i(FreeContactsOpenHelper.class.getName()
        + ": Upgrading database from version " + oldVersion + " to "
            + newVersion + ", which will destroy all old data");

    // Cases fall through on purpose. From version 1, the Address and CreditCard tables are created
    // and then fact_type is added; from version 2, only the column is added. An old version with
    // no matching case changes nothing.
    switch (oldVersion) {
      case 1:
        db.execSQL(DATABASE_CREATE_Address);
        db.execSQL(DATABASE_CREATE_CreditCard);
      // Versions 1 and 2 were updated by adding a column of fact_type
      case 2:
        db.execSQL("ALTER TABLE " + ContactTable.NAME
            + " ADD COLUMN " + ContactTable.COLUMN_FACT_TYPE +
            " integer not null DEFAULT 0");
    }
  }

} // FreeContactsOpenHelper
