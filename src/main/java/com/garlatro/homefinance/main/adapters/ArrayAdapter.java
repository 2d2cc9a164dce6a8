/*
 * RecyclerView adapter over a List that change() hands in and that the other methods then edit in
 * place, sending the matching item-level notification after each edit. Until change() supplies a
 * non-null, modifiable list, every method except getItemCount() and getItemId() throws.
 */
package com.garlatro.homefinance.main.adapters;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class ArrayAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

	private List<T> mObjects = null;

	protected ArrayAdapter() {
	}

	public void change(List<T> objects) {
		mObjects = objects;
		notifyDataSetChanged();
	}

	public void add(final T object) {
		mObjects.add(object);
		notifyItemInserted(getItemCount() - 1);
	}

	public void clear() {
		int old = getItemCount();
		mObjects.clear();
		notifyItemRangeRemoved(0, old);
	}

	@Override
	public int getItemCount() {
		if(mObjects == null) return 0;
		else return mObjects.size();
	}

	@Override
	public long getItemId(int position) {
		// Ids equal positions, so an item's id shifts whenever something is inserted or removed
		// before it.
		return position;
	}

	public T getItem(final int position) {
		return mObjects.get(position);
	}

	private int getPosition(final T object) {
		return mObjects.indexOf(object);
	}

	public void insert(final T object, final int index) {
		mObjects.add(index, object);
		notifyItemInserted(index);
	}

	public void remove(final T object) {
		// The index is taken before removal, while the object can still be found in the list.
		final int position = getPosition(object);
		mObjects.remove(object);
		notifyItemRemoved(position);
	}

	public void sort(Comparator<? super T> comparator) {
		Collections.sort(mObjects, comparator);
		notifyItemRangeChanged(0, getItemCount());
	}
}
