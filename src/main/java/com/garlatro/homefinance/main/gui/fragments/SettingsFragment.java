/*
 * Builds either the full settings screen or only the backup settings, depending on an argument.
 * Listeners keep the password and PIN options mutually exclusive, clear the stored password
 * whenever either is toggled, and open a NewPasswordFragment to set a new one. When that dialog
 * returns, onActivityResult turns both protections off if no password was saved. Backup in Drive
 * is enabled only for silver or gold subscriptions, and the summary for days to keep backups
 * follows its value. The host activity must be an AppCompatActivity that implements CallBacks.
 */
package com.garlatro.homefinance.main.gui.fragments;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.garlatro.homefinance.R;
import com.garlatro.homefinance.main.AppContext;
import com.garlatro.homefinance.main.AppManager;
import com.garlatro.homefinance.main.gui.fragments.dialogfragments.NewPasswordFragment;
import com.garlatro.homefinance.main.interfaces.CallBacks;
import com.garlatro.homefinance.main.utils.ImageUtils;

import java.util.Calendar;

public class SettingsFragment extends PreferenceFragment
{
    /**
     * Class name plus creation time in milliseconds, so each instance gets its own back-stack tag.
     */
    private final String mBackStack = SettingsFragment.class.getSimpleName() + Calendar.getInstance().getTimeInMillis();

    private AppCompatActivity mActivity;
    private CallBacks mCallBacks;
    private CheckBoxPreference mPasswordProtectionCBP;
    private CheckBoxPreference mPinPasswordProtectionCBP;
    private EditTextPreference mDaysSaveBackupETP;

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Either cast throws ClassCastException if the host activity is not of the required type.
        mActivity = (AppCompatActivity) activity;
        mCallBacks = (CallBacks) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The retained instance keeps its fields, including the preference references, across
        // configuration changes.
        setRetainInstance(true);

        Bundle extras = getArguments();
        // Only the presence of the key matters, not its value. In backup-only mode the password
        // preferences are not looked up and their fields stay unset.
        final boolean onlyBackup = extras != null && extras.containsKey("com.garlatro.homefinance.only_backups_settings");
        if(onlyBackup)
        {
            addPreferencesFromResource(R.xml.preferences_settings);
        }

        else
        {
            addPreferencesFromResource(R.xml.preferences);
            mPasswordProtectionCBP = (CheckBoxPreference) findPreference("pref_key_password_protection");
            mPinPasswordProtectionCBP = (CheckBoxPreference) findPreference("pref_key_pin_protection");
            CheckBoxPreference currencyViewCBP = (CheckBoxPreference) findPreference("pref_key_view_currency_on_main_screen");
            CheckBoxPreference visibleMainCBP = (CheckBoxPreference) findPreference("pref_key_view_main_screen");

            // Both visibility options notify the host through CallBacks, so the main screen can
            // update as soon as they are clicked.
            currencyViewCBP.setOnPreferenceClickListener(preference ->
            {
                mCallBacks.updateVisibleCurrencyMainScreen();
                return true;
            });

            visibleMainCBP.setOnPreferenceClickListener(preference ->
            {
                mCallBacks.updateHomeScreenDisplay();
                return true;
            });

            // Each option starts disabled when the other is checked, so at most one of them can be
            // switched on from this screen.
            final boolean checked = mPinPasswordProtectionCBP.isChecked();
            mPinPasswordProtectionCBP.setEnabled(!mPasswordProtectionCBP.isChecked());
            mPasswordProtectionCBP.setEnabled(!checked);

            mPasswordProtectionCBP.setOnPreferenceClickListener(preference ->
            {
                mPinPasswordProtectionCBP.setEnabled(!mPasswordProtectionCBP.isChecked());

                // Removes password previously stored
                Context context = getActivity();
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // Toggling either way clears the stored password. When the box ends up checked,
                // the dialog is shown with this fragment as its target, so its result arrives in
                // onActivityResult.
                editor.putString("pref_key_password", "");
                editor.apply();

                if(mPasswordProtectionCBP.isChecked())
                {
                    FragmentManager fm = getFragmentManager();
                    NewPasswordFragment fragment = NewPasswordFragment.newInstance();
                    fragment.setTargetFragment(SettingsFragment.this, AppContext.REQUEST_CODE_PASSWORD);
                    fragment.show(fm, "com.garlatro.homefinance.password");
                }

                return false;
            });

            mPinPasswordProtectionCBP.setOnPreferenceClickListener(preference ->
            {
                // Mirrors the password listener, with the roles of the two options swapped.
                mPasswordProtectionCBP.setEnabled(!mPinPasswordProtectionCBP.isChecked());

                // Removes password previously stored
                Context context = getActivity();
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("pref_key_password", "");
                editor.apply();

                if(mPinPasswordProtectionCBP.isChecked())
                {
                    FragmentManager fm = getFragmentManager();
                    NewPasswordFragment fragment = NewPasswordFragment.newInstance();
                    fragment.setTargetFragment(SettingsFragment.this, AppContext.REQUEST_CODE_PASSWORD);
                    fragment.show(fm, "com.garlatro.homefinance.password");
                }

                return false;
            });
        }

        String key = "pref_key_backup_in_drive";
        CheckBoxPreference backupInDriveCPB = (CheckBoxPreference) findPreference(key);
        // This key and the days key are looked up in both modes, so both preference resources must
        // define them.
        if(!AppManager.get().getSubscriptios().isSilverOrGold())
        {
            backupInDriveCPB.setEnabled(false);
        }

        key = "pref_key_days_save_backup";
        mDaysSaveBackupETP = (EditTextPreference) findPreference(key);
        String daysBackup = mDaysSaveBackupETP.getText();
        // An unset or empty value is shown as "0"; a stored "7" gives the title followed by "7)".
        if(daysBackup == null || daysBackup.isEmpty()) {daysBackup = "0";}
        mDaysSaveBackupETP.setSummary(getActivity().getString(R.string.days_save_backup) + daysBackup + ")");

        mDaysSaveBackupETP.setOnPreferenceChangeListener((preference, newValue) ->
        {
            String title = getActivity().getString(R.string.days_save_backup);
            // Runs before the new value is saved, and returning true accepts it. That is why the
            // summary is built from newValue rather than from the stored text.
            String value = (String) newValue;
            if(value.isEmpty())
            {
                mDaysSaveBackupETP.setSummary(title + "0)");
            }
            else {
                mDaysSaveBackupETP.setSummary(title + value + ")");
            }
            return true;
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        final Context context = getActivity();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String pwd = sharedPreferences.getString("pref_key_password", "");

        // Reset status if no password is defined
        if(pwd.isEmpty())
        {
            // Runs for any request code. If no password was saved, both protections are switched
            // off in storage and on screen, and both are enabled again, undoing the checked state
            // left by the click.
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("pref_key_password_protection", false);
            editor.putBoolean("pref_key_pin_protection", false);
            editor.apply();
            mPasswordProtectionCBP.setChecked(false);
            mPinPasswordProtectionCBP.setChecked(false);
            mPasswordProtectionCBP.setEnabled(true);
            mPinPasswordProtectionCBP.setEnabled(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        ActionBar mActionBar = mActivity.getSupportActionBar();

        // The back arrow is shown only on non-tablet devices, while the title is set whenever an
        // action bar exists.
        if (!AppManager.get().isTablet() && mActionBar != null)
        {
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setHomeAsUpIndicator(R.mipmap.ic_back);
        }

        if (mActionBar != null)
        {
            mActionBar.setTitle(R.string.settings);
        }

        if(view != null)
        {
            // The background colour is applied only when the superclass actually returned a view.
            view.setBackgroundColor(ImageUtils.getColor(R.color.colorLightGreen));
        }

        return view;
    }

    public String getBackStack()
    {
        return mBackStack;
    }
}
