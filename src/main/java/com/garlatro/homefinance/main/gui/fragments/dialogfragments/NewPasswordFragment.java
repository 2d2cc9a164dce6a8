/*
 * A dialog in which the user sets a new password or PIN by typing it twice. The boolean preference
 * pref_key_pin_protection decides which pair of fields is shown and wired to text watchers. Those
 * watchers copy the text into mPassword and mRepeatPassword. The OK button rejects an empty entry
 * or a pair that differs, each with a toast, and the dialog stays open. Otherwise it stores the
 * result of CommonUtils.hashPassword under pref_key_password and marks the result as OK before
 * dismissing. onDestroy then reports mResultCode to the target fragment, which must be set before
 * the dialog is shown.
 */
package com.garlatro.homefinance.main.gui.fragments.dialogfragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.garlatro.homefinance.R;
import com.garlatro.homefinance.main.gui.fragments.common.abstracts.MyDialog;
import com.garlatro.homefinance.main.utils.CommonUtils;

public class NewPasswordFragment extends MyDialog
{
    private String mPassword;
    private String mRepeatPassword;
    /**
     * It also decides, once per onCreateDialog, which pair of fields is shown and listened to.
     */
    private boolean mIsPIN;//используется в сообщениях об ошибках
    /**
     * This stays RESULT_CANCELED unless the OK branch succeeds, so closing the dialog any other
     * way reports a cancel.
     */
    private int mResultCode = Activity.RESULT_CANCELED;

    @SuppressWarnings("SameParameterValue")
    public static NewPasswordFragment newInstance()
    {
        return new NewPasswordFragment();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Watchers fire only when text changes, so a field the user never touches keeps this empty
        // value.
        mPassword = "";
        mRepeatPassword = "";
        View v = mActivity.getLayoutInflater()
                .inflate(R.layout.new_password, null);
        EditText editPassword = v.findViewById(R.id.password_editText);
        EditText editRepeatPassword = v.findViewById(R.id.repeatPassword_editText);
        EditText editPIN = v.findViewById(R.id.pin_editText);
        EditText editRepeatPIN = v.findViewById(R.id.repeatPin_editText);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The default of false means password mode when the preference has never been set.
        mIsPIN = sharedPreferences.getBoolean("pref_key_pin_protection", false);
        if (mIsPIN)
        {
            editPassword.setVisibility(View.GONE);
            editRepeatPassword.setVisibility(View.GONE);
            editPIN.setVisibility(View.VISIBLE);
            editRepeatPIN.setVisibility(View.VISIBLE);
            // Only the visible pair gets watchers, so the hidden fields can never change the
            // stored strings.
            setPasswordListener(editPIN);
            setRepeatPasswordListener(editRepeatPIN);
        }
        else
        {
            setPasswordListener(editPassword);
            setRepeatPasswordListener(editRepeatPassword);
            editPassword.setVisibility(View.VISIBLE);
            editRepeatPassword.setVisibility(View.VISIBLE);
            editPIN.setVisibility(View.GONE);
            editRepeatPIN.setVisibility(View.GONE);
        }
        TextView okButton = v.findViewById(R.id.ok_Button);
        okButton.setOnClickListener(v1 ->
        {
            // Only the first field is tested for emptiness; an empty first field with a filled
            // repeat still gets the empty-entry message.
            if (mPassword.isEmpty())
            {
                String s;
                if (mIsPIN)
                {
                    s = mActivity.getString(R.string.isEmptyPIN);
                }
                else
                {
                    s = mActivity.getString(R.string.isEmptyPassword);
                }
                Toast.makeText(mActivity, s, Toast.LENGTH_SHORT)
                        .show();
            }
            else if (!mPassword.equals(mRepeatPassword))
            {
                String s;
                if (mIsPIN)
                {
                    s = mActivity.getString(R.string.badPIN);
                }
                else
                {
                    s = mActivity.getString(R.string.badPassword);
                }
                Toast.makeText(mActivity, s, Toast.LENGTH_SHORT)
                        .show();
            }
            else
            {
                SharedPreferences sharedPreferences1 = PreferenceManager.getDefaultSharedPreferences(getActivity());
                SharedPreferences.Editor editor = sharedPreferences1.edit();
                // The value of CommonUtils.hashPassword is saved, not the raw field text; apply
                // updates the in-memory preferences at once and writes to disk in the background.
                editor.putString("pref_key_password", CommonUtils.hashPassword(mPassword));
                editor.apply();
                // This must be set before dismiss so that onDestroy reports success.
                mResultCode = Activity.RESULT_OK;
                dismiss();
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setView(v);
        return builder.create();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // A turn of the screen recreates the dialog, which reports when it is closed.
        if (mActivity.isChangingConfigurations()) return;
        Intent i = new Intent();
        // The intent carries no extras, so the outcome is given by the result code alone.
        getTargetFragment().onActivityResult(getTargetRequestCode(), mResultCode, i);
    }

    private void setPasswordListener(EditText edit)
    {
        edit.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {
            }

            @Override
            public void afterTextChanged(Editable editable)
            {
                // Each edit replaces the whole stored string with the field's current text.
                mPassword = editable.toString();
            }
        });
    }

    private void setRepeatPasswordListener(EditText edit)
    {
        edit.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {
            }

            @Override
            public void afterTextChanged(Editable editable)
            {
                // This mirrors setPasswordListener but feeds the confirmation string.
                mRepeatPassword = editable.toString();
            }
        });
    }
}
