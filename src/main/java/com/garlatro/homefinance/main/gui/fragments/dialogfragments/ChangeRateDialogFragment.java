/*
 * Dialog for editing one rate value that belongs to a fixed date. newInstance stores the title,
 * value and date in the arguments, and onCreateDialog reads them back and shows the date as
 * read-only text. A TextWatcher keeps mValue matched to the field. Insert returns the edited value
 * together with the unchanged date, so the target knows which dated rate was changed.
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
import android.widget.TextView;

import com.garlatro.homefinance.R;
import com.garlatro.homefinance.main.gui.fragments.common.abstracts.MyDialog;

import java.text.DateFormat;

public class ChangeRateDialogFragment extends MyDialog {

    public static final String EXTRA_VALUE = "com.garlatro.homefinance.main.gui.fragments.dialogfragments.value";
    public static final String EXTRA_DATE = "com.garlatro.homefinance.main.gui.fragments.dialogfragments.date";

    /**
     * Kept private because only newInstance sets it, and always to R.string.editRate.
     */
    private static final String EXTRA_TITLE = "com.garlatro.homefinance.main.gui.fragments.dialogfragments.title";

    /**
     * Rate as last parsed from the field; becomes 0 whenever the text does not parse.
     */
    private double mValue;
    /**
     * Epoch milliseconds of the rate's date; shown, never edited, and sent back unchanged.
     */
    private long mDate;

    public static ChangeRateDialogFragment newInstance(double value, long date) {
        Bundle args = new Bundle();

        args.putInt(ChangeRateDialogFragment.EXTRA_TITLE, R.string.editRate);
        args.putDouble(ChangeRateDialogFragment.EXTRA_VALUE, value);
        args.putLong(ChangeRateDialogFragment.EXTRA_DATE, date);

        ChangeRateDialogFragment cdf = new ChangeRateDialogFragment();
        cdf.setArguments(args);

        return cdf;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = this.getArguments();

        // Date-only format in the default style and locale.
        DateFormat df = DateFormat.getDateInstance();


        int title = args.getInt(ChangeRateDialogFragment.EXTRA_TITLE);

        this.mValue = args.getDouble(ChangeRateDialogFragment.EXTRA_VALUE);
        this.mDate = args.getLong(ChangeRateDialogFragment.EXTRA_DATE);

        View v = this.mActivity.getLayoutInflater().inflate(
                R.layout.change_rate, null);

        TextView dateTV = v.findViewById(R.id.date_textView);
        // DateFormat.format treats the long as epoch milliseconds.
        dateTV.setText(df.format(this.mDate));

        EditText et = v.findViewById(R.id.value_editText);
        // String.valueOf(double) gives text like "1.5" or "2.0", or exponent form such as "1.0E7"
        // for large values, and parseDouble reads all of these back.
        et.setText(String.valueOf(this.mValue));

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
                // An empty field gives a rate of 0. Text like a lone "." or "-" is not a number
                // yet and also gives 0.
                if (s.toString().isEmpty())
                    ChangeRateDialogFragment.this.mValue = 0;
                else
                    try {
                        // parseDouble trims surrounding spaces and also accepts "NaN" and
                        // "Infinity"; a comma decimal such as "1,5" throws and gives 0.
                        ChangeRateDialogFragment.this.mValue = Double.parseDouble(s
                                .toString());
                    } catch (NumberFormatException e) {
                        ChangeRateDialogFragment.this.mValue = 0;
                    }
            }
        });

        return new AlertDialog.Builder(this.mActivity).setView(v)
                .setTitle(title)
                .setPositiveButton(R.string.insert, (dialog, which) -> this.sendResult())
                .setNegativeButton(R.string.cancel, (dialog, which)
                        -> dialog.dismiss()).create();

    }

    private void sendResult() {
        if (this.getTargetFragment() == null)
            return;

        Intent i = new Intent();

        i.putExtra(ChangeRateDialogFragment.EXTRA_VALUE, this.mValue);
        // The date goes back as received, so the target can match the value to its rate.
        i.putExtra(ChangeRateDialogFragment.EXTRA_DATE, this.mDate);

        this.getTargetFragment().onActivityResult(this.getTargetRequestCode(),
                Activity.RESULT_OK, i);
    }

}
