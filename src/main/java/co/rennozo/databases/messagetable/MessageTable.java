/*
 * Names the Message table and its columns, with IDX constants giving each column's position in
 * allColumns, so a query projecting allColumns can be read by these positions. The is-contact flag
 * lives in a column named send_receive, and created_on holds seconds since the epoch as written by
 * MessageDataSource.
 */
package co.rennozo.databases.messagetable;

public final class MessageTable {

    public static final String NAME = "Message";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_CONTACT_ID = "contact_id";
    public static final String COLUMN_IS_UNREAD = "is_unread";
    public static final String COLUMN_IS_CONTACT = "send_receive";
    public static final String COLUMN_MESSAGE = "msg";
    public static final String COLUMN_CREATED_ON = "created_on";

    public static final int IDX_ID = 0;
    public static final int IDX_CONTACT_ID = 1;
    public static final int IDX_IS_UNREAD = 2;
    public static final int IDX_IS_CONTACT = 3;
    public static final int IDX_MESSAGE = 4;
    public static final int IDX_CREATED_ON = 5;

    public static final String[] allColumns = {COLUMN_ID, COLUMN_CONTACT_ID,
            COLUMN_IS_UNREAD, COLUMN_IS_CONTACT, COLUMN_MESSAGE, COLUMN_CREATED_ON};

    private MessageTable() {
    }


}
