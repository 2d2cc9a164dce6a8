/*
 * Gives subclasses static access to the application's DbHelper and its readable or writable
 * SQLiteDatabase, each fetched from AppManager again on every call.
 */
package com.garlatro.homefinance.main.database;

import android.database.sqlite.SQLiteDatabase;

import com.garlatro.homefinance.main.AppManager;

public abstract class DbAbstract {
    protected static SQLiteDatabase getWritableDatabase () {
        return AppManager.getDbHelper ().getWritableDatabase ();
    }

    protected static SQLiteDatabase getReadableDatabase () {
        return AppManager.getDbHelper ().getReadableDatabase ();
    }

    protected static DbHelper getHelper () {
        return AppManager.getDbHelper ();
    }
}
