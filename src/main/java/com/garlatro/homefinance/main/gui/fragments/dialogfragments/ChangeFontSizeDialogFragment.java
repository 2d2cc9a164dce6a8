/*
 * Dialog for entering an integer font size. It starts from the value in its arguments, and a
 * TextWatcher keeps mValue in step with the text field as the user types. Insert sends mValue to
 * the target fragment under EXTRA_VALUE; Cancel sends nothing.
 */
package com.garlatro.homefinance.main.gui.fragments.dialogfragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.garlatro.homefinance.R;
import com.garlatro.homefinance.main.gui.fragments.common.abstracts.MyDialog;

public class ChangeFontSizeDialogFragment extends MyDialog {

    public static final String EXTRA_VALUE = "com.garlatro.homefinance.main.gui.fragments.dialogfragments.value";

	/**
	 * Last accepted number from the field; this is the value sendResult reports.
	 */
	private int mValue;

	public static ChangeFontSizeDialogFragment newInstance(int value) {
		Bundle args = new Bundle();

		args.putInt(EXTRA_VALUE, value);

		ChangeFontSizeDialogFragment cdf = new ChangeFontSizeDialogFragment();
		cdf.setArguments(args);

		return cdf;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Reset from the arguments each time the dialog is built.
		this.mValue = getArguments().getInt(EXTRA_VALUE);

		View v = mActivity.getLayoutInflater().inflate(
				R.layout.change_font_size, null);

		EditText et = (EditText) v.findViewById(R.id.value_editText);
		et.setText(String.valueOf(this.mValue));

		// The watcher is added after setText, so the initial text does not pass through it.
		this.setListener(et);

		// Only the positive button sends a result; both buttons close the dialog.
		return new AlertDialog.Builder(this.mActivity).setView(v)
				.setTitle(R.string.enterFontSize)
				.setPositiveButton(R.string.insert, (dialog, which) -> this.sendResult())
				.setNegativeButton(R.string.cancel, (dialog, which)
                        -> dialog.dismiss()).create();

	}

	private void sendResult() {
		// With no target the value is silently discarded.
		if (getTargetFragment() == null)
			return;

		Intent i = new Intent();

		i.putExtra(EXTRA_VALUE, this.mValue);

		getTargetFragment().onActivityResult(getTargetRequestCode(),
				Activity.RESULT_OK, i);
	}

	private void setListener(EditText et) {
		et.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Text that is not a valid int, such as a number above Integer.MAX_VALUE, keeps
				// the last valid value.
				if (s.toString().isEmpty())
					ChangeFontSizeDialogFragment.this.mValue = 10; // default when the field is empty
				else
					try {
						// parseInt also accepts a sign, so "-3" or "0" are stored as typed.
						ChangeFontSizeDialogFragment.this.mValue = Integer
								.parseInt(s.toString());
					} catch (NumberFormatException e) {
					}
			}
		});
	}

}
