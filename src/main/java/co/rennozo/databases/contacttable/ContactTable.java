/*
 * Holds the Contact table's name, column names and cursor positions, used by the open helper's
 * create and upgrade statements and by the contact data source's queries.
 */
package co.rennozo.databases.contacttable;

/**
 * Contact table name, column names and column indices.
 */
public final class ContactTable {

  public static final String NAME = "Contact";

  public static final String COLUMN_ID = "_id";
  public static final String COLUMN_NUMBER = "number";
  public static final String COLUMN_NAME = "name";
  public static final String COLUMN_INTERVAL = "interval";
  public static final String COLUMN_MSGS_SENT = "msgs_sent";
  public static final String COLUMN_MSGS_TOTAL = "msgs_total";
  public static final String COLUMN_ACTIVE = "active";
  public static final String COLUMN_HIDDEN = "hidden";
  public static final String COLUMN_FACT_TYPE = "fact_type";
  public static final String COLUMN_CREATED_ON = "created_on";

  /**
   * Valid only for cursors queried with allColumns as the projection, because each value is a
   * position in that array; for example, fact_type is the ninth entry, hence 8. Moving a name in
   * allColumns requires updating its index.
   */
  public static final int IDX_ID = 0;
  public static final int IDX_NUMBER = 1;
  public static final int IDX_NAME = 2;
  public static final int IDX_INTERVAL = 3;
  public static final int IDX_MSGS_SENT = 4;
  public static final int IDX_MSGS_TOTAL = 5;
  public static final int IDX_ACTIVE = 6;
  public static final int IDX_HIDDEN = 7;
  public static final int IDX_FACT_TYPE = 8;
  public static final int IDX_CREATED_ON = 9;

  public static final String[] allColumns = new String[] {
      COLUMN_ID, COLUMN_NUMBER, COLUMN_NAME, COLUMN_INTERVAL,
      COLUMN_MSGS_SENT, COLUMN_MSGS_TOTAL, COLUMN_ACTIVE,
      COLUMN_HIDDEN, COLUMN_FACT_TYPE, COLUMN_CREATED_ON
  };

  private ContactTable() {}

}
