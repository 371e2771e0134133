/*
 * Holds the Address table's name, its column names and the cursor positions of those columns, so
 * the open helper and AddressDataSource share one definition.
 */
package co.rennozo.databases.addresstable;

public final class AddressTable {

  public static final String NAME = "Address";

  public static final String COLUMN_ID = "_id";
  public static final String COLUMN_NAME = "name";
  public static final String COLUMN_EMAIL = "email";
  public static final String COLUMN_LINE1 = "line1";
  public static final String COLUMN_LINE2 = "line2";
  public static final String COLUMN_CITY = "city";
  public static final String COLUMN_STATE = "state";
  public static final String COLUMN_ZIP = "zip";
  public static final String COLUMN_COUNTRY = "country";
  public static final String COLUMN_CREATED_ON = "created_on";

  /**
   * Each index is a position in allColumns, not in the table itself. Reordering allColumns or
   * inserting a column in the middle must shift these to match, or cursorToAddress reads the wrong
   * fields.
   */
  public static final int IDX_ID = 0;
  public static final int IDX_NAME = 1;
  public static final int IDX_EMAIL = 2;
  public static final int IDX_LINE1 = 3;
  public static final int IDX_LINE2 = 4;
  public static final int IDX_CITY = 5;
  public static final int IDX_STATE = 6;
  public static final int IDX_ZIP = 7;
  public static final int IDX_COUNTRY = 8;
  public static final int IDX_CREATED_ON = 9;

  public static final String[] allColumns = new String[] {
      COLUMN_ID, COLUMN_NAME, COLUMN_EMAIL, COLUMN_LINE1,
      COLUMN_LINE2, COLUMN_CITY, COLUMN_STATE,
      COLUMN_ZIP, COLUMN_COUNTRY, COLUMN_CREATED_ON
  };

  private AddressTable() {
  }

} // AddressTable
