/*
 * Stores card records (a token plus the last four digits) in the CreditCard table and reads them
 * back as token/last4 pairs. open() must run before any other method, because it sets the database
 * field that every query and insert uses; close() closes the helper. An insert is skipped when a
 * row with the same last4 already exists, and reads return cards newest first by their creation
 * time in seconds.
 */
package co.rennozo.databases.creditcardtable;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import co.rennozo.databases.FreeContactsOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class CreditCardDataSource {

    private final FreeContactsOpenHelper dbHelper;
    /**
     * Null until open() runs; every query and insert goes through this handle.
     */
    private SQLiteDatabase database;
    private final Context context;

    public CreditCardDataSource(Context context) {
        this.context = context;
        dbHelper = new FreeContactsOpenHelper(context);
    }

    public void open() {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * Adds a row only if no row has this last4, so a second card with the same last four digits
     * never replaces the first token. The creation time is stored in whole seconds, e.g. 12345678
     * ms becomes 12345.
     */
    public void createCreditCard(String token, String last4) {
        if (!exists(last4)) {
            ContentValues values = new ContentValues();
            values.put(CreditCardTable.COLUMN_TOKEN, token);
            values.put(CreditCardTable.COLUMN_LAST4, last4);
            values.put(CreditCardTable.COLUMN_CREATED_ON,
                    System.currentTimeMillis() / 1000L);
            database.insert(CreditCardTable.NAME, null, values);
        }
    }

    /**
     * Counts rows whose last4 equals the argument, passed as a bound ? parameter; one or more rows
     * means it exists. The cursor is closed before returning.
     */
    private boolean exists(String last4) {
        final Cursor cursor = database.query(
                CreditCardTable.NAME, CreditCardTable.allColumns,
                CreditCardTable.COLUMN_LAST4 + " = ?", new String[]{last4}, null, null, null);

        final int count = cursor.getCount();
        cursor.close();
        return count >= 1;
    }

    /**
     * Returns every row as a (token, last4) pair ordered by created_on descending; an empty table
     * gives an empty list, since the cursor is already after the last row.
     */
    public List<Pair<String, String>> getAllCards() {
        final List<Pair<String, String>> cards = new ArrayList<Pair<String, String>>();
        final Cursor cursor = database.query(CreditCardTable.NAME,
                CreditCardTable.allColumns, null, null, null, null,
                CreditCardTable.COLUMN_CREATED_ON + " DESC", null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            final Pair<String, String> card = cursorToCard(cursor);
            cards.add(card);
            cursor.moveToNext();
        }
        cursor.close();
        return cards;
    }

    /**
     * Reads columns by fixed position, which matches because the query projects allColumns in that
     * order.
     */
    private static Pair<String, String> cursorToCard(Cursor cursor) {
        final String token = cursor.getString(CreditCardTable.IDX_TOKEN);
        final String last4 = cursor.getString(CreditCardTable.IDX_LAST4);
        return new Pair<String, String>(token, last4);
    }

}
