/*
 * Shows a splash screen while a background thread takes a backup, updates data and writes default
 * preferences. When loading finishes, MainActivity is started from whichever splash instance is
 * current, and that instance is finished. Two static fields under the class lock ensure only one
 * loader runs, even if the activity is recreated in the meantime. SMS parsing and the premium
 * check are started alongside on the main thread.
 */
package com.garlatro.homefinance.main.gui.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

import com.garlatro.homefinance.R;
import com.garlatro.homefinance.main.AppContext;
import com.garlatro.homefinance.main.AppManager;
import com.garlatro.homefinance.main.utils.CommonUtils;
import com.garlatro.homefinance.main.utils.permissions.Premium;
import com.garlatro.homefinance.main.utils.sms.ParsingSMS;

public class SplashActivity extends AppCompatActivity
{
    // The splash instance currently shown, and whether a loader thread is already running.
    private static SplashActivity current;
    /**
     * Both static fields are read and written only while holding the SplashActivity.class lock.
     */
    private static boolean loading;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Parses SMS unless disabled
        if(!ParsingSMS.getStatusDisable()) {
            ParsingSMS.execute(AppContext.get());
        }

        synchronized (SplashActivity.class)
        {
            // A recreated splash, for example after rotation, only replaces current. The running
            // loader then hands off to the newest instance instead of a second load being started.
            current = this;
            if (!loading)
            {
                loading = true;
                Thread t = new Thread()
                {
                    public void run()
                    {
                        boolean loaded = false;
                        try
                        {
                            loadData();
                            loaded = true;
                        }
                        finally
                        {
                            // If loadData throws, loaded stays false. loading is still reset so a
                            // later onCreate can start a new load, but no screen is opened and the
                            // exception ends the thread.
                            synchronized (SplashActivity.class)
                            {
                                loading = false;
                                SplashActivity activity = current;
                                current = null;
                                if (loaded)
                                {
                                    Intent intent = new Intent(activity, MainActivity.class);
                                    activity.startActivity(intent);
                                    activity.finish();
                                }
                            }
                        }
                    }
                };
                t.start();
            }
        }

        if(!AppManager.isTest())
        {
            new Premium(this).check();
        }
    }

    private void loadData()
    {
        // The backup call comes first, so it runs before updateData and the default preferences
        // are applied.
        CommonUtils.backup(true);

        CommonUtils.updateData();
        createPreferenceIfNotExist();
    }

    private void createPreferenceIfNotExist()
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Each default is written only when its key is absent, so values already stored survive
        // every launch. The two font sizes live in the separate private "pref" file, not in the
        // default preferences.
        if (!sharedPreferences.getAll().containsKey(MainActivity.getShowCurrencies()))
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(MainActivity.getShowCurrencies(), true);
            editor.apply();
        }
        if (!sharedPreferences.getAll().containsKey(MainActivity.getBackupInDrive()))
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(MainActivity.getBackupInDrive(), false);
            editor.apply();
        }
        SharedPreferences sharedPreferences2 = getSharedPreferences("pref", MODE_PRIVATE);
        if(!sharedPreferences2.getAll().containsKey("pref_key_category_font_size"))
        {
            SharedPreferences.Editor editor = sharedPreferences2.edit();
            editor.putInt("pref_key_category_font_size", 16);
            editor.apply();
        }
        if(!sharedPreferences2.getAll().containsKey("pref_key_income_expense_font_size"))
        {
            SharedPreferences.Editor editor = sharedPreferences2.edit();
            editor.putInt("pref_key_income_expense_font_size", 12);
            editor.apply();
        }
    }
}
