/*
 * Dialog that lists currencies and returns the id of the one tapped to the target fragment.
 * onCreate reads every row of the currency cursor into listItems once and closes the cursor.
 * onActivityCreated wraps that same list in an ArrayAdapter that shows each row as "name (short
 * name)". A tap dismisses the dialog and then sends the chosen currency's id.
 */
package com.garlatro.homefinance.main.gui.fragments.dialogfragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garlatro.homefinance.R;
import com.garlatro.homefinance.main.AppContext;
import com.garlatro.homefinance.main.AppManager;
import com.garlatro.homefinance.main.database.AbstractDbItem;
import com.garlatro.homefinance.main.gui.fragments.common.abstracts.MyDialog;
import com.garlatro.homefinance.main.objects.references.Currency;

import java.util.ArrayList;

public class CurrencyDialogFragment extends MyDialog implements
		AdapterView.OnItemClickListener {

    public static final String EXTRA_CURRENCY_ID = "com.garlatro.homefinance.currency_id";

	/**
	 * Filled once in onCreate; the adapter wraps this same list, so a list position indexes it
	 * directly.
	 */
	private ArrayList<Currency> listItems;
	private ListView mMyList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.listItems = new ArrayList<Currency>();

        AbstractDbItem.CurrencyCursor cursor = AppManager.get().getCurrencies(true, false);

        // On an empty cursor moveToFirst leaves it after the last row, so the check inside the
        // loop breaks before any read.
        cursor.moveToFirst();

        do {
            if (cursor.isAfterLast()) break;

            Currency item = cursor.getCurrency();
            this.listItems.add(item);
        } while (cursor.moveToNext());

        // The cursor is closed here; the Currency objects stay in the list after it closes.
        cursor.close();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.currency_dialog_fragment, null,
				false);

		// The heading is replaced only when the dialog was opened with REQUEST_CURRENCY.
		if (this.getTargetRequestCode() == AppContext.REQUEST_CURRENCY) {
			TextView title = (TextView) v.findViewById(R.id.title_textView);
			title.setText(R.string.empty_currency);
		}

		this.mMyList = (ListView) v.findViewById(R.id.list);

		// Removes the dialog's title bar; requestFeature must run before the dialog's content is
		// set.
		this.getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		CurrencyAdapter mAdapter = new CurrencyAdapter(this.listItems);
		this.mMyList.setAdapter(mAdapter);

		this.mMyList.setOnItemClickListener(this);
	}

	// Catch the listview item click
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Dismissed first; sendResult still reaches the target afterwards.
		this.dismiss();
		// The position maps straight into listItems because the adapter uses the same list and
		// adds no header rows.
		this.sendResult(this.listItems.get(position));
	}

	private void sendResult(Currency currency) {
		if (this.getTargetFragment() == null)
			return;

		Intent i = new Intent();

		i.putExtra(EXTRA_CURRENCY_ID, currency.getId());
		this.getTargetFragment().onActivityResult(this.getTargetRequestCode(),
				Activity.RESULT_OK, i);

	}

	/**
	 * Uses the platform one-line row layout, with its text1 view set to the currency label.
	 */
	private class CurrencyAdapter extends ArrayAdapter<Currency> {

		/**
		 * Constructor of the class
		 *
		 * @param items
		 *            ArrayList containing the items
		 */
		CurrencyAdapter(ArrayList<Currency> items) {
			super(CurrencyDialogFragment.this.mActivity, android.R.layout.simple_list_item_1,
					items);
		}

		/**
		 * Method of the which gets the view from XML
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// If we weren't given a view, inflate one
			if (convertView == null) {
				// Inflates a new row only when there is no view to reuse; otherwise the recycled
				// row is filled again.
				convertView = CurrencyDialogFragment.this.mActivity.getLayoutInflater().inflate(
						android.R.layout.simple_list_item_1, null);
			}

			// Creating an object from our items class
			Currency i = getItem(position);

			// Setting the textview with the name of the item
			TextView tt = (TextView) convertView.findViewById(android.R.id.text1);
			// Example: a currency named "Euro" with short name "EUR" shows as "Euro (EUR)".
			tt.setText(i.getName() + " (" + i.getShortName() + ")");

			return convertView;
		}
	}

}
