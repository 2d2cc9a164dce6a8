// Loader base of the list screens: runs loadCursor() in the background and hands the cursor over, closing the one it replaces.
package com.garlatro.homefinance.main.database;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.database.Cursor;

/**
 * Subclasses supply only loadCursor(). mCursor is the cursor this loader last delivered, and the
 * loader closes it when a different one replaces it or the loader is reset.
 */
public abstract class SQLiteCursorLoader extends AsyncTaskLoader<Cursor> {

    private Cursor mCursor;

    public SQLiteCursorLoader(Context context) {
        super(context);
    }

    protected abstract Cursor loadCursor();

    @Override
    public Cursor loadInBackground() {
        Cursor cursor = loadCursor();
        if (cursor != null) {
            // Fills the cursor window here, off the main thread.
            cursor.getCount();
        }
        return cursor;
    }

    @Override
    public void deliverResult(Cursor data) {
        // Once the loader is reset nobody will take the result, so a cursor that arrives then is
        // closed here instead of being kept.
        if (isReset()) {
            if (data != null) {
                data.close();
            }
            return;
        }
        Cursor oldCursor = mCursor;
        mCursor = data;
        // While the loader is stopped, the cursor is stored but not handed out; onStartLoading
        // delivers it later.
        if (isStarted()) {
            super.deliverResult(data);
        }
        // The old cursor is closed only after the new one has been delivered, so the list switches
        // away from it first. The identity check keeps a redelivery of mCursor from onStartLoading
        // from closing the cursor it just handed out.
        if (oldCursor != null && oldCursor != data && !oldCursor.isClosed()) {
            oldCursor.close();
        }
    }

    @Override
    protected void onStartLoading() {
        if (mCursor != null) {
            deliverResult(mCursor);
        }
        // Reloads when content changed while the loader was stopped, or when nothing is cached
        // yet, as on the first start.
        if (takeContentChanged() || mCursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(Cursor data) {
        // A load cancelled by onStopLoading can still finish with a cursor, and that cursor is
        // closed here because it is never delivered.
        if (data != null && !data.isClosed()) {
            data.close();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        // Any load in progress is cancelled before the cached cursor is closed and cleared.
        onStopLoading();
        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
        }
        mCursor = null;
    }
}
