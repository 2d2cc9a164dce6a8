/*
 * Lock screen that asks for the app password before showing the main content. The stored password
 * is read from default shared preferences. When PIN protection is on, a numeric field and an
 * on-screen keypad replace the text field. Every text change runs checkPassword without a toast,
 * so a match unlocks without pressing enter; the keypad's enter button runs the same check with a
 * toast on mismatch. On a match the navigation drawer is initialized, and then either the back
 * stack is popped for a repeat request or the main screen is installed.
 */
package com.garlatro.homefinance.main.gui.fragments.settings;

import android.app.FragmentManager;
import android.content.Context;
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

import androidx.appcompat.app.ActionBar;

import com.google.android.gms.plus.PlusOneButton;
import com.garlatro.homefinance.R;
import com.garlatro.homefinance.main.AppManager;
import com.garlatro.homefinance.main.gui.activities.MainActivity;
import com.garlatro.homefinance.main.gui.fragments.MainScreenFragment;
import com.garlatro.homefinance.main.gui.fragments.common.abstracts.MyFragment;
import com.garlatro.homefinance.main.gui.fragments.reports.ReportByCategoriesFragment;
import com.garlatro.homefinance.main.utils.CommonUtils;

public class RequestPasswordFragment extends MyFragment
         implements View.OnClickListener{

	/**
	 * Stored password, read once in onCreate and compared against the field on every check.
	 */
	private String mPassword;
    private PlusOneButton mPlusOneButton;
    private EditText mPasswordETxt;
    /**
     * Set true when the arguments contain the repeat-request key at all; the value stored under
     * that key is never read.
     */
    private boolean mRepeatRequest;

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
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (getArguments() != null){
            if (getArguments().containsKey("com.garlatro.homefinance.repeat_request_password")){
                mRepeatRequest = true;
            }
        }
		mPassword = prefs.getString("pref_key_password", "");
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.request_password, null);
		String nameApp = getResources().getString(R.string.app_name);
		ActionBar actionBar = mActivity.getSupportActionBar();
		if (actionBar != null){

            actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setTitle(nameApp);
		}
        mPlusOneButton = (PlusOneButton) rootView.findViewById(R.id.plus_one_button);
        View viewShare = rootView.findViewById(R.id.share_imageView);

        // On tablets the detail pane stays hidden until checkPassword succeeds.
        if (AppManager.get().isTablet()){
            ((MainActivity) getActivity()).setVisibilityDetailFragment(View.GONE);
        }


        mPasswordETxt = (EditText) rootView.findViewById(R.id.password_ETxt);
        SharedPreferences prefs
                = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // PIN mode changes which EditText mPasswordETxt points to. The text watcher below attaches
        // to whichever field was chosen, and only PIN mode wires up the keypad.
        if (prefs.getBoolean("pref_key_pin_protection", false)){
            mPasswordETxt = (EditText) rootView.findViewById(R.id.pin_ETxt);
            rootView.findViewById(R.id.password_ETxt).setVisibility(View.GONE);
            mPasswordETxt.setVisibility(View.VISIBLE);
            initKeyboard(rootView);
        }

        mPasswordETxt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // A silent check runs on each edit, including edits the keypad makes through
                // setText in onClick.
                checkPassword(false);
            }
        });

        viewShare.setOnClickListener(view -> {
            CommonUtils.share(mActivity);
        });


        return rootView;
	}

    private void initKeyboard(View root) {
        root.findViewById(R.id.tableLayout).setVisibility(View.VISIBLE);

        mBtn0 = root.findViewById(R.id.btn0);
        mBtn1 = root.findViewById(R.id.btn1);
        mBtn2 = root.findViewById(R.id.btn2);
        mBtn3 = root.findViewById(R.id.btn3);
        mBtn4 = root.findViewById(R.id.btn4);
        mBtn5 = root.findViewById(R.id.btn5);
        mBtn6 = root.findViewById(R.id.btn6);
        mBtn7 = root.findViewById(R.id.btn7);
        mBtn8 = root.findViewById(R.id.btn8);
        mBtn9 = root.findViewById(R.id.btn9);
        mInsertBtn = root.findViewById(R.id.insert_btn);
        mBtnCE = root.findViewById(R.id.btnCE);

        setOnClickListeners();
    }

    private void setOnClickListeners() {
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

    /**
     * toast is true only for the enter key, so checks triggered by typing never show the
     * incorrect-password toast.
     */
    private void checkPassword(boolean toast){
        if (CommonUtils.isPassword(mPasswordETxt.getText().toString(), mPassword)){
			// The soft keyboard is hidden only when some view has focus, because the window token
			// comes from that view.
			if (mActivity.getCurrentFocus() != null){
				((InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(mActivity.getCurrentFocus().getWindowToken(),
                                InputMethodManager.HIDE_NOT_ALWAYS);
			}
            ((MainActivity) mActivity).initNavDrawer();
            FragmentManager fragmentManager = getActivity().getFragmentManager();
            if (AppManager.get().isTablet()){
                ((MainActivity) getActivity()).setVisibilityDetailFragment(View.VISIBLE);
            }
            // A repeat request pops back to the screen that asked for the password. Otherwise the
            // master container is replaced with the main screen, and on tablets a category report
            // is added to the detail container. None of these transactions is added to the back
            // stack.
            if (mRepeatRequest){
                fragmentManager.popBackStack();
            }else {
                fragmentManager.beginTransaction()
                        .replace(R.id.masterFragmentContainer, new MainScreenFragment())
                        .commit();
                if (AppManager.get().isTablet()){
                    fragmentManager.beginTransaction()
                            .add(R.id.detailFragmentContainer, new ReportByCategoriesFragment())
                            .commit();
                }
            }
		}else if(toast){
			Toast.makeText(mActivity,
					R.string.incorrectPassword, Toast.LENGTH_SHORT)
					.show();
		}
    }

    @Override
    public void onResume() {
        super.onResume();
        mPlusOneButton.initialize("https://market.android.com/details?id=com.garlatro.homefinance", 0);
    }

    @Override
    public void onClick(View v) {
        // Every key press vibrates first, including enter and CE.
        AppManager.vibrate();
        // Digits append to the current field text. The setText at the end then fires the watcher,
        // which runs a silent check.
        String pass = mPasswordETxt.getText().toString();
        switch (v.getId()){
            case R.id.btn0:
                pass = pass + "0";
                break;

            case R.id.btn1:
                pass = pass + "1";
                break;

            case R.id.btn2:
                pass = pass + "2";
                break;

            case R.id.btn3:
                pass = pass + "3";
                break;

            case R.id.btn4:
                pass = pass + "4";
                break;

            case R.id.btn5:
                pass = pass + "5";
                break;

            case R.id.btn6:
                pass = pass + "6";
                break;

            case R.id.btn7:
                pass = pass + "7";
                break;

            case R.id.btn8:
                pass = pass + "8";
                break;

            case R.id.btn9:
                pass = pass + "9";
                break;

            case R.id.insert_btn:
                checkPassword(true);
                // Enter returns early, so the field text is not rewritten.
                return;

            case R.id.btnCE:

                // CE removes the last character. A single character clears the field, a longer
                // entry loses its last character (123 becomes 12), and an empty field is left
                // unchanged.
                if (pass.length() == 1){
                    mPasswordETxt.setText("");
                    return;
                }

                if (pass.length() > 1) {
                    pass = pass.substring(0, pass.length()-1);
                }else {
                    return;
                }
                break;
        }
        mPasswordETxt.setText(pass);
    }

    @Override
    public String getBackStack() {
        // This screen supplies no back-stack tag.
        return null;
    }
}
