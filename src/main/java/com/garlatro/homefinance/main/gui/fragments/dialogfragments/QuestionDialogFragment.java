/*
 * A yes/cancel confirmation dialog whose title and message are string resource ids passed to
 * newInstance. Yes sends RESULT_OK to the target fragment with EXTRA_CLOSE_CURRENCIES set to true.
 * Cancel only dismisses and sends nothing.
 */
package com.garlatro.homefinance.main.gui.fragments.dialogfragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.garlatro.homefinance.R;
import com.garlatro.homefinance.main.gui.fragments.common.abstracts.MyDialog;

public class QuestionDialogFragment extends MyDialog
{
    private static final String EXTRA_MESSAGE = "com.garlatro.homefinance.message";
    private static final String EXTRA_TITLE = "com.garlatro.homefinance.title";

    /**
     * This key is public so the receiving fragment can read it; its value is true whenever a
     * result is sent.
     */
    public static final String EXTRA_CLOSE_CURRENCIES = "com.garlatro.homefinance.close_currencies";


    @SuppressWarnings("SameParameterValue")
    public static QuestionDialogFragment newInstance(int titleId, int msgId)
    {
        Bundle args = new Bundle();
        args.putInt(EXTRA_TITLE, titleId);
        args.putInt(EXTRA_MESSAGE, msgId);
        QuestionDialogFragment fragment = new QuestionDialogFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Bundle args = getArguments();

        // getInt returns 0 if the key is absent, so both ids must be given through newInstance.
        int titleId = args.getInt(EXTRA_TITLE);
        int msgId = args.getInt(EXTRA_MESSAGE);
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(titleId);
        builder.setMessage(msgId);
        // Only the positive button produces a result; dismissing in any other way leaves the
        // target uninformed.
        builder.setPositiveButton(R.string.yes, (dialog, which) -> sendResult());
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss());

        return builder.create();
    }

    private void sendResult()
    {
        // Without a target fragment the answer is dropped silently.
        if (getTargetFragment() == null)
        {
            return;
        }
        Intent i = new Intent();
        i.putExtra(EXTRA_CLOSE_CURRENCIES, true);

        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, i);
    }
}
