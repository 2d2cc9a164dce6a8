/*
 * Stores application settings as name and value text rows in a Constants table and reads them back
 * by name. Reads share one pattern: query the value column with the name bound as a parameter,
 * move to the first row, and return a fallback when there is none; writes insert a row through
 * ContentValues. Some readers convert the text: the main currency id is resolved via DbCurrency,
 * booleans compare against true.
 */
package com.garlatro.homefinance.main.database.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garlatro.homefinance.main.AppManager;
import com.garlatro.homefinance.main.database.AbstractDbItem;
import com.garlatro.homefinance.main.objects.references.Currency;

import java.util.Date;

public class DbConstants extends AbstractDbItem {

    private static final String TABLE_CONSTANTS = "Constants";

    public static Currency getMainCurrency () {
        SQLiteDatabase db = AppManager.getDbHelper ().getReadableDatabase ();
        // The name is bound as a ? argument; only the fixed table name is concatenated into the
        // SQL.
        Cursor cr = db.rawQuery ("select value from " + TABLE_CONSTANTS + " where name = ?",
                new String [] {MAIN_CURRENCY});
        cr.moveToFirst ();
        // After moveToFirst on an empty result the cursor is past the end, so this returns null
        // when no setting exists; the cursor is closed on both paths.
        if (cr.isBeforeFirst () || cr.isAfterLast ()) {
            cr.close ();
            return null;
        }
        String id = cr.getString (cr.getColumnIndex (COLUMN_VALUE));
        cr.close ();
        // A stored null value also yields null; otherwise the id is resolved to a Currency using
        // the current date.
        return id == null ? null : DbCurrency.getItemById (id, new Date());
    }

    public static void setMainCurrency (Currency currency) {
        ContentValues values = new ContentValues ();
        values.put (COLUMN_NAME, MAIN_CURRENCY);
        values.put (COLUMN_VALUE, currency.getId ());
        AppManager.getDbHelper ().getWritableDatabase ().insert (TABLE_CONSTANTS, null, values);
    }

    public static String getValue (String valueName) {
        SQLiteDatabase db = AppManager.getDbHelper ().getReadableDatabase ();
        Cursor cr = db.rawQuery ("select value from " + TABLE_CONSTANTS + " where name = ?",
                new String [] {valueName});
        cr.moveToFirst ();
        if (cr.isBeforeFirst () || cr.isAfterLast ()) {
            cr.close ();
            return null;
        }
        String result = cr.getString (cr.getColumnIndex (COLUMN_VALUE));
        cr.close ();
        return result;
    }

    public static boolean getBooleanValue (String valueName) {
        String value = getValue (valueName);
        // Missing rows and any text other than exactly true, such as True or 1, give false.
        return value != null && value.equals ("true");
    }


    public static String getVersion () {
        SQLiteDatabase db = AppManager.getDbHelper ().getReadableDatabase ();
        Cursor cr = db.rawQuery ("select value from " + TABLE_CONSTANTS + " where name = ?",
                new String [] {VERSION});
        cr.moveToFirst ();
        if (cr.isBeforeFirst () || cr.isAfterLast ()) {
            cr.close ();
            // Unlike getValue, a missing version row reads as the string 0 rather than null.
            return "0";
        }
        String version = cr.getString (cr.getColumnIndex (COLUMN_VALUE));
        cr.close ();
        return version;
    }

    public static void setValue (String name, String value) {
        ContentValues values = new ContentValues ();
        values.put (COLUMN_NAME, name);
        values.put (COLUMN_VALUE, value);
        // Stores the value as text under name; getBooleanValue later treats only the exact string
        // true as true.
        AppManager.getDbHelper ().getWritableDatabase ().insert (TABLE_CONSTANTS, null, values);
    }

    public static void deleteValue (String name) {
        // Removes every row whose name matches, so afterwards getValue returns null and getVersion
        // returns 0 for that name.
        AppManager.getDbHelper ().getWritableDatabase ().delete (TABLE_CONSTANTS, "name = ?", new String [] {name});
    }
}
