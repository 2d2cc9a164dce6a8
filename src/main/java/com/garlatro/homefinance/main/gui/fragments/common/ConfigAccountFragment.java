/*
 * Lets the user choose which account an app widget shows and stores that choice. onCreate reads
 * the widget id, loads any account already stored for it from the "widget_pref" preferences and
 * presets a canceled result. Tapping the account field opens the accounts list in this fragment's
 * place. On resume, if an account is available, checkPassword either shows the password dialog,
 * whose OK result reaches onActivityResult, or calls save directly. save writes the account id,
 * redraws the widget and finishes the activity with RESULT_OK.
 */
package com.garlatro.homefinance.main.gui.fragments.common;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.garlatro.homefinance.R;
import com.garlatro.homefinance.main.AppContext;
import com.garlatro.homefinance.main.AppManager;
import com.garlatro.homefinance.main.gui.fragments.common.abstracts.MyFragment;
import com.garlatro.homefinance.main.gui.fragments.dialogfragments.RequestPasswordDialogFragment;
import com.garlatro.homefinance.main.gui.fragments.list.AccountsListFragment;
import com.garlatro.homefinance.main.objects.references.Account;
import com.garlatro.homefinance.main.utils.widgets.AccountWidget;

import java.util.Calendar;

public class ConfigAccountFragment extends MyFragment implements OnClickListener {

    /**
     * Prefix of the preference key holding a widget's account id; widget 7 uses
     * "widget_account_7".
     */
    public static final String WIDGET_ACCOUNT = "widget_account_";
    /**
     * Back-stack tag made unique per instance by appending the creation time in milliseconds.
     */
    private final String mBackStack = "ConfigAccountFragment" + Calendar.getInstance().getTimeInMillis();
    private int widgetID = AppWidgetManager.INVALID_APPWIDGET_ID;
    private Intent resultValue;
    private SharedPreferences sp;

    private Account mAccount;

    private TextView mAccountTextView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getArguments();
        if (extras != null) {
            widgetID = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // Without a valid widget id there is nothing to configure, so the host activity is closed,
        // though the rest of onCreate still runs.
        if (widgetID == AppWidgetManager.INVALID_APPWIDGET_ID) {
            mActivity.finish();
        }

        mAccount = null;

        sp = mActivity.getSharedPreferences("widget_pref", Context.MODE_PRIVATE);
        // The key is per widget, so each placed widget keeps its own account.
        String accountId = sp.getString(WIDGET_ACCOUNT + widgetID, "");
        mAccount = AppManager.get().getAccount(accountId);

        // Presets a canceled result carrying the widget id, so leaving before save tells the
        // widget host that configuration did not finish.
        resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
        mActivity.setResult(Activity.RESULT_CANCELED, resultValue);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.config, null);

        sp = mActivity.getSharedPreferences("widget_pref", Context.MODE_PRIVATE);

        mAccountTextView = (TextView) v.findViewById(R.id.account_textView);

        setOnClickListeners();
        updateAccountView(mAccount, mAccountTextView);

        return v;
    }

    private void setOnClickListeners() {
        mAccountTextView.setOnClickListener(ConfigAccountFragment.this);
    }

    @Override
    public void onClick(View v) {
        Bundle extras = new Bundle();
        AccountsListFragment fragment;

        switch (v.getId()) {
            // Opens the accounts list in account mode without deleted entries, in place of this
            // fragment.
            case R.id.account_textView:
                extras.putBoolean("com.garlatro.homefinance.main.gui.fragments.is_account", true);
                extras.putBoolean("com.garlatro.homefinance.show_deleted", false);
                fragment = new AccountsListFragment();
                replaceFragment(this, fragment, fragment.getBackStack(), extras);
                break;
        }
    }


    /**
     * Asks for the password or PIN when either protection preference is on, and otherwise saves at
     * once. The dialog targets this fragment with REQUEST_PASSWORD so that its result can come
     * back through onActivityResult.
     */
    private void checkPassword() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);

        boolean weUsingPassword = prefs.getBoolean("pref_key_password_protection", false) || prefs.getBoolean("pref_key_pin_protection", false);

        if (weUsingPassword) {
            FragmentManager fm = getFragmentManager();
            RequestPasswordDialogFragment dialog = new RequestPasswordDialogFragment();
            dialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
            dialog.setTargetFragment(this, AppContext.REQUEST_PASSWORD);
            dialog.show(fm, "com.garlatro.homefinance.calc");
        } else {
            save();
        }

    }


    /**
     * Needs mAccount to be set. Stores its id under this widget's key, redraws the widget and
     * closes with RESULT_OK, replacing the canceled result from onCreate. apply writes the
     * preference asynchronously.
     */
    private void save() {
        SharedPreferences.Editor prefs = sp.edit();

        prefs.putString(WIDGET_ACCOUNT + widgetID, mAccount.getId());
        prefs.apply();

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mActivity);
        AccountWidget.updateWidget(mActivity, appWidgetManager,
                widgetID);

        mActivity.setResult(AppCompatActivity.RESULT_OK, resultValue);
        mActivity.finish();
    }


    /**
     * Swaps the fragment into the master container and records it on the back stack under tag, so
     * Back returns here and onResume runs again. rootFragment becomes its target with request code
     * 0.
     */
    private void replaceFragment(Fragment rootFragment, Fragment fragment, String tag, Bundle extras) {
        FragmentManager fragmentManager = mActivity.getFragmentManager();

        if (extras != null) {
            fragment.setArguments(extras);
        }

        fragment.setTargetFragment(rootFragment, 0);

        fragmentManager.beginTransaction().addToBackStack(tag).replace(R.id.masterFragmentContainer, fragment).commit();
    }


    @Override
    public void onResume() {
        super.onResume();

        updateViews();
    }


    private void updateViews() {
        updateAccount();
    }


    /**
     * An account id in this fragment's arguments overrides the account loaded in onCreate. Because
     * mAccount may already hold the stored account, any resume with an account, including the
     * first, leads to checkPassword.
     */
    private void updateAccount() {
        Bundle extras = getArguments();
        String id = extras != null ? extras.getString("com.garlatro.homefinance.main.gui.fragments.account") : null;

        if (id != null) {
            mAccount = AppManager.get().getAccount(id);
        }

        if (mAccount != null) {
            checkPassword();
        }

        updateAccountView(mAccount, mAccountTextView);
    }

    /**
     * Shows the account name, or empty text when no account is chosen.
     */
    private void updateAccountView(Account account, TextView accountTextView) {
        if (account != null) {
            accountTextView.setText(account.getName());
        } else {
            accountTextView.setText("");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Ignores canceled results, so a dismissed password dialog leaves the widget unsaved.
        if (resultCode != AppCompatActivity.RESULT_OK) {
            return;
        }

        // 16: result of the password request dialog
        switch (requestCode) {
            case AppContext.REQUEST_PASSWORD:
                save();
                break;
        }
    }

    @Override
    public String getBackStack() {
        return mBackStack;
    }
}
