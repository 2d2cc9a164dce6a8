/*
 * RecyclerView adapter backed by one Cursor. changeCursor swaps it in, refreshes the whole list
 * and closes the replaced cursor, but not when the same cursor is passed again.
 */
package com.garlatro.homefinance.main.adapters;

import android.database.Cursor;

import androidx.recyclerview.widget.RecyclerView;

public abstract class CursorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	protected Cursor mDataCursor;

	@Override
	public int getItemCount() {
		return mDataCursor == null ? 0 : mDataCursor.getCount();
	}

	public void changeCursor(Cursor cursor) {
		final Cursor old = swapCursor(cursor);
		if (old != null) old.close();
	}

	private Cursor swapCursor(Cursor newCursor) {
		if (newCursor == mDataCursor) {
			return null;
		}
		Cursor oldCursor = mDataCursor;
		mDataCursor = newCursor;
		notifyDataSetChanged();
		return oldCursor;
	}

	public Cursor getItem(int position) {
		// Returns the one shared cursor moved to the row, so its values must be read before the
		// next getItem call moves it.
		if(!mDataCursor.isClosed()) mDataCursor.moveToPosition(position);
		return mDataCursor;
	}
}
