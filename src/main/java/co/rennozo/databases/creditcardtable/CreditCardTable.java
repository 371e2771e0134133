/*
 * Holds the CreditCard table's name, its column names and each column's position; the IDX values
 * must stay in step with the allColumns order.
 */
package co.rennozo.databases.creditcardtable;

public final class CreditCardTable {

    public static final String NAME = "CreditCard";

    public static final String COLUMN_TOKEN = "token";
    public static final String COLUMN_LAST4 = "last4";
    public static final String COLUMN_CREATED_ON = "created_on";

    public static final int IDX_TOKEN = 0;
    public static final int IDX_LAST4 = 1;
    public static final int IDX_CREATED_ON = 2;

    public static final String[] allColumns = {COLUMN_TOKEN, COLUMN_LAST4,
            COLUMN_CREATED_ON};

    private CreditCardTable() {
    }


}
