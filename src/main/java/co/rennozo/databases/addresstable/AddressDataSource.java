/*
 * Stores and reads shipping details for shirt purchases in the Address table, turning each row
 * into a ShirtPurchase that carries an android.location.Address. open must be called before any
 * other method, because the database field stays null until then. createAddress checks for an
 * existing row, inserts, then reads the row back through getAddress. Both readers build their
 * results with cursorToAddress.
 */
package co.rennozo.databases.addresstable;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;

import co.rennozo.databases.FreeContactsOpenHelper;
import co.rennozo.models.ShirtPurchase;
import co.rennozo.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AddressDataSource {

  private final Context context;
  private final FreeContactsOpenHelper dbHelper;

  private SQLiteDatabase database;

  public AddressDataSource( Context context ) {
    this.context = context;
    this.dbHelper = new FreeContactsOpenHelper( context );
  }

  public void open() {
    this.database = this.dbHelper.getWritableDatabase();
  }

  public void close() {
    this.dbHelper.close();
  }

  /**
   * Returns null without writing when a row with id token already exists. The token becomes the
   * row's _id instead of an autoincrement value, so the readback after insert looks up that same
   * id.
   */
  public ShirtPurchase createAddress( int token, ShirtPurchase pur ) {
    ShirtPurchase existing = this.getAddress( token );
    if( existing != null ) {
      return null;
    }

    ContentValues vals = new ContentValues();
    Address addr = pur.getAddress();
    vals.put( AddressTable.COLUMN_ID, token );
    vals.put( AddressTable.COLUMN_NAME, pur.getName() );
    vals.put( AddressTable.COLUMN_EMAIL, pur.getEmail() );
    vals.put( AddressTable.COLUMN_LINE1, addr.getAddressLine( 0 ) );
    vals.put( AddressTable.COLUMN_LINE2, addr.getAddressLine( 1 ) );
    vals.put( AddressTable.COLUMN_CITY, addr.getLocality() );
    vals.put( AddressTable.COLUMN_STATE, addr.getAdminArea() );
    vals.put( AddressTable.COLUMN_ZIP, addr.getPostalCode() );
    vals.put( AddressTable.COLUMN_COUNTRY, addr.getCountryName() );
    // Stored as whole seconds since the epoch; getAllAddresses sorts by it, so two rows made in
    // the same second tie.
    long utcTime = System.currentTimeMillis() / 1000;
    vals.put( AddressTable.COLUMN_CREATED_ON, utcTime );
    long insertId = this.database.insert( AddressTable.NAME, null, vals );
    return this.getAddress( Utils.safeLongToInt( insertId ) );
  }

  private ShirtPurchase getAddress( int id ) {
    String condition = AddressTable.COLUMN_ID + " = " + id;
    Cursor cursor = this.database.query( AddressTable.NAME,
        AddressTable.allColumns, condition, null, null, null, null );

    if( cursor.getCount() < 1 ) {
      cursor.close();
      return null;
    }

    cursor.moveToFirst();
    ShirtPurchase addr = cursorToAddress( cursor );
    cursor.close();
    return addr;
  }

  public List<ShirtPurchase> getAllAddresses() {
    List<ShirtPurchase> list = new ArrayList <> ();

    // Newest rows come first, and the last argument limits the result to 2. On an empty table,
    // moveToFirst leaves the cursor after the last row, the loop is skipped and an empty list
    // comes back.
    Cursor cursor = this.database.query( AddressTable.NAME,
        AddressTable.allColumns, null, null, null, null,
        AddressTable.COLUMN_CREATED_ON + " DESC", "2" );

    cursor.moveToFirst();
    while( !cursor.isAfterLast() ) {
      ShirtPurchase addr = cursorToAddress( cursor );
      list.add( addr );
      cursor.moveToNext();
    }

    cursor.close();
    return list;
  }

  /**
   * Reads by the fixed IDX positions, which rely on the query projection being
   * AddressTable.allColumns; created_on is not copied into the result.
   */
  private static ShirtPurchase cursorToAddress( Cursor cursor ) {
    ShirtPurchase pur = new ShirtPurchase();

    pur.setAddressId( cursor.getInt( AddressTable.IDX_ID ) );
    pur.setName( cursor.getString( AddressTable.IDX_NAME ) );
    pur.setEmail( cursor.getString( AddressTable.IDX_EMAIL ) );

    Address addr = new Address( Locale.getDefault() );
    addr.setAddressLine( 0,
        cursor.getString( AddressTable.IDX_LINE1 ) );
    addr.setAddressLine( 1,
        cursor.getString( AddressTable.IDX_LINE2 ) );
    addr.setLocality( cursor.getString( AddressTable.IDX_CITY ) );
    addr.setAdminArea( cursor.getString( AddressTable.IDX_STATE ) );
    addr.setPostalCode( cursor.getString( AddressTable.IDX_ZIP ) );
    addr.setCountryName( cursor.getString( AddressTable.IDX_COUNTRY ) );

    pur.setAddress( addr );
    return pur;
  }

}
