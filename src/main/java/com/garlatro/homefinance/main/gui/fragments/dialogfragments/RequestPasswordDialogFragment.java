/*
 * A prompt that checks an entered password or PIN against the value stored under
 * pref_key_password. onCreate loads the stored value. onCreateView chooses the plain password
 * field, or in PIN mode the PIN field with an on-screen digit keypad. Every text change calls
 * checkPassword(false), so a matching entry is accepted as soon as it is complete, with no button
 * press. The insert button runs the same check but shows a toast on mismatch. On a match the soft
 * keyboard is hidden and RESULT_OK is sent to the target fragment.
 */
package com.garlatro.homefinance.main.gui.fragments.dialogfragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.garlatro.homefinance.R;
import com.garlatro.homefinance.main.AppManager;
import com.garlatro.homefinance.main.gui.fragments.common.abstracts.MyDialog;
import com.garlatro.homefinance.main.utils.CommonUtils;

public class RequestPasswordDialogFragment extends MyDialog implements View.OnClickListener
{
    /**
     * This holds the stored preference value, not what the user types.
     */
    private String mPassword;
    private EditText mPasswordETxt;
    private View mBtn0;
    private View mBtn1;
    private View mBtn2;
    private View mBtn3;
    private View mBtn4;
    private View mBtn5;
    private View mBtn6;
    private View mBtn7;
    private View mBtn8;
    private View mBtn9;
    private View mInsertBtn;
    private View mBtnCE;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // An empty string is used when nothing is stored.
        mPassword = sharedPreferences.getString("pref_key_password", "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.request_password_dialog, container, false);
        EditText passwordET = v.findViewById(R.id.password_ETxt);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean isPin = sharedPreferences.getBoolean("pref_key_pin_protection", false);
        // The keypad and its click handlers exist only in PIN mode; in password mode the button
        // fields stay null and onClick is never wired.
        if (isPin)
        {
            EditText pinET = v.findViewById(R.id.pin_ETxt);
            mPasswordETxt = pinET;
            mPasswordETxt.setVisibility(View.VISIBLE);
            passwordET.setVisibility(View.GONE);
            initKeyboard(v);
        }
        else
        {
            // In password mode the layout's own visibility decides how the password field and
            // keypad appear.
            mPasswordETxt = passwordET;
        }
        mPasswordETxt.addTextChangedListener(new TextWatcher()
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
                // This check is silent, so partial or wrong input shows no message.
                checkPassword(false);
            }
        });
        return v;
    }

    private void initKeyboard(View v)
    {
        v.findViewById(R.id.tableLayout).setVisibility(View.VISIBLE);
        mBtn0 = v.findViewById(R.id.btn0);
        mBtn1 = v.findViewById(R.id.btn1);
        mBtn2 = v.findViewById(R.id.btn2);
        mBtn3 = v.findViewById(R.id.btn3);
        mBtn4 = v.findViewById(R.id.btn4);
        mBtn5 = v.findViewById(R.id.btn5);
        mBtn6 = v.findViewById(R.id.btn6);
        mBtn7 = v.findViewById(R.id.btn7);
        mBtn8 = v.findViewById(R.id.btn8);
        mBtn9 = v.findViewById(R.id.btn9);
        mInsertBtn = v.findViewById(R.id.insert_btn);
        mBtnCE = v.findViewById(R.id.btnCE);
        setOnClickListeners();
    }

    private void setOnClickListeners()
    {
        mBtn0.setOnClickListener(this);
        mBtn1.setOnClickListener(this);
        mBtn2.setOnClickListener(this);
        mBtn3.setOnClickListener(this);
        mBtn4.setOnClickListener(this);
        mBtn5.setOnClickListener(this);
        mBtn6.setOnClickListener(this);
        mBtn7.setOnClickListener(this);
        mBtn8.setOnClickListener(this);
        mBtn9.setOnClickListener(this);
        mInsertBtn.setOnClickListener(this);
        mBtnCE.setOnClickListener(this);
    }

    private void checkPassword(boolean showMessage)
    {
        String password = mPasswordETxt.getText().toString();
        // The typed text is matched against the stored value through CommonUtils.isPassword.
        if (CommonUtils.isPassword(password, mPassword))
        {
            // getCurrentFocus can be null, so the keyboard is hidden only when some view has
            // focus.
            if (mActivity.getCurrentFocus() != null)
            {
                InputMethodManager inputManager = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(mActivity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
            // The dialog is not dismissed here; a further matching text change would send the
            // result again.
            sentResultOk();
        }
        else if (showMessage)
        {
            Toast.makeText(mActivity, R.string.incorrectPassword  , Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View view)
    {
        // The vibration happens for every key, including CE and insert.
        AppManager.vibrate();
        String password = mPasswordETxt.getText().toString();
        switch (view.getId())
        {
            case R.id.btn0:
                password += "0";
                break;
            case R.id.btn1:
                password += "1";
                break;
            case R.id.btn2:
                password += "2";
                break;
            case R.id.btn3:
                password += "3";
                break;
            case R.id.btn4:
                password += "4";
                break;
            case R.id.btn5:
                password += "5";
                break;
            case R.id.btn6:
                password += "6";
                break;
            case R.id.btn7:
                password += "7";
                break;
            case R.id.btn8:
                password += "8";
                break;
            case R.id.btn9:
                password += "9";
                break;
            case R.id.btnCE:
                // For example, "123" becomes "12". A single digit clears the field directly. An
                // empty field returns without calling setText, so the watcher does not fire.
                if (password.length() == 1)
                {
                    mPasswordETxt.setText("");
                    return;
                }
                else if (password.length() > 1)
                {
                    password = password.substring(0, password.length() - 1);
                }
                else
                {
                    return;
                }
                break;
            case R.id.insert_btn:
                // Insert only checks the password, with a message on mismatch, and leaves the text
                // unchanged.
                checkPassword(true);
                return;
        }
        // setText triggers the watcher and so checkPassword(false). If the stored PIN is 1234,
        // pressing 1, 2, 3 and 4 is accepted on the fourth press.
        mPasswordETxt.setText(password);
    }

    //пароль верный - сообщаем об этом целевому фрагменту
        private void sentResultOk()
        {
            Intent intent = new Intent();
            // The intent is empty; the target relies on the result code. A target fragment must be
            // set, since it is dereferenced without a check.
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
        }
}
