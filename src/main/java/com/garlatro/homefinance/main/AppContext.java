/*
 * Application subclass that on startup stores itself in a static field for app-wide access,
 * creates one Billing instance whose public key is built from string resources, initializes
 * Firebase and then calls AppManager.get(). It also supplies the WorkManager configuration. It
 * holds the key strings and request codes that other classes share: extra and dialog keys,
 * preference keys and numeric request codes. Any code that reads the static instance or the
 * billing object depends on onCreate having run first.
 */
package com.garlatro.homefinance.main;

import android.util.Log;

import androidx.multidex.MultiDexApplication;
import androidx.work.Configuration;

import com.google.firebase.FirebaseApp;
import com.garlatro.homefinance.R;

import javax.annotation.Nonnull;

import org.solovyev.android.checkout.Billing;

public class AppContext extends MultiDexApplication implements Configuration.Provider {

    /**
     * Key strings share the package prefix, and their values must stay distinct, because two
     * constants with one value would name the same entry in any bundle or intent they are put
     * into.
     */
    public static final String ACCOUNT_ID = "com.garlatro.homefinance.account_id";
    public static final String ACCOUNT_TO_ID = "com.garlatro.homefinance.account_to_id";
    public static final String AMOUNT = "com.garlatro.homefinance.amount";
    public static final String BEGIN_PERIOD = "com.garlatro.homefinance.begin_period";
    public static final String CATEGORY_ID = "com.garlatro.homefinance.category_id";
    public static final String DIALOG_DATE = "com.garlatro.homefinance.date";
    public static final String ONLY_BACKUP_SETTINGS = "com.garlatro.homefinance.only_backups_settings";
    public static final String DIALOG_TRANSACTION_TYPE = "com.garlatro.homefinance.transactionType";
    public static final String DIALOG_TYPE_OF_PERIOD = "com.garlatro.homefinance.choose_type_of_period";
    public static final String END_PERIOD = "com.garlatro.homefinance.end_period";
    public static final String EXTRA_TEXT = "com.garlatro.homefinance.text";
    public static final String IS_QUICK_TRANSACTION = "com.garlatro.homefinance.is_quick_transaction";
    public static final String TRANSACTION_TYPE_ID = "com.garlatro.homefinance.transaction_type_id";
    public static final String TYPE_OF_PERIOD = "com.garlatro.homefinance.type_of_period";
    public static final String DIALOG_MAIN_CURRENCY = "com.garlatro.homefinance.main_currency";
    public static final String DIALOG_CLOSE_CURRENCIES = "com.garlatro.homefinance.close_currencies";
    public static final String DIALOG_CHANGE_RATE = "com.garlatro.homefinance.change_rate";
    public static final String DIALOG_CALC = "com.garlatro.homefinance.calc";
    public static final String DIALOG_BANK = "com.garlatro.homefinance.bank";
    public static final String DIALOG_SMS = "com.garlatro.homefinance.sms";
    public static final String DIALOG_FONT_SIZE = "com.garlatro.homefinance.change_font_size";
    public static final String DIALOG_SUCCESS_KEY = "com.garlatro.homefinance.success_key";
    public static final String DIALOG_PASSWORD = "com.garlatro.homefinance.password";
    public static final String REPEAT_REQUEST_PASSWORD = "com.garlatro.homefinance.repeat_request_password";
    public static final String SELECTED_ACCOUNT_ITEM = "com.garlatro.homefinance.selected_account_item";
    public static final String SELECTED_CATEGORY_ITEM = "com.garlatro.homefinance.selected_category_item";
    public static final String SHOW_ALL = "com.garlatro.homefinance.show_all";
    public static final String SHOW_DELETED = "com.garlatro.homefinance.show_deleted";
    public static final String SHOW_GROUPS = "com.garlatro.homefinance.show_groups";
    public static final String SHOW_PERCENTAGE = "com.garlatro.homefinance.show_percentage";
    public static final String SHOW_SHORT_NAME = "com.garlatro.homefinance.show_short_name";
	/**
	 * Unlike the keys above, this value carries a longer package path, so code that reads it must
	 * use the constant rather than rebuild the string from the common prefix.
	 */
	public static final String SHOW_OTHER = "com.garlatro.homefinance.main.gui.fragments.graph.show_other";
    /**
     * Preference keys carry no package prefix. Changing one of these values means a setting stored
     * under the old key is no longer found, and it reads back as its default.
     */
    public static final String PREF = "pref";
    public static final String PREF_COUNT_TRANSACTIONS = "pref_count_transactions";
    public static final String PREF_CATEGORIES_HIDE_GROUPS = "pref_categories_hide_groups";
    public static final String PREF_BUDGET_SHOW_ONLY_PLANS = "pref_budget_show_only_plans";
    public static final String PREF_ACCOUNTS_HIDE_GROUPS = "pref_accounts_hide_groups";
    public static final String PREF_BALANCE_SIZE = "pref_key_balance_font_size";
    public static final String PREF_BY_CATEGORY_FONT_SIZE = "pref_key_category_font_size";
    public static final String PREF_INCOME_EXPENSE_FONT_SIZE = "pref_key_income_expense_font_size";
    public static final String PREF_PASSWORD_PROTECTION = "pref_key_password_protection";
    public static final String PREF_PIN_PROTECTION = "pref_key_pin_protection";
    public static final String PREF_PASSWORD = "pref_key_password";
    public static final String PREF_DISABLE_HIDDEN_BUTTONS = "pref_key_disable_hidden_buttons";
    public static final String PREF_DISABLE_VIBRATE = "pref_key_disable_vibrate";
    public static final String PREF_EMAIL = "pref_key_email";
    public static final String PREF_FB = "pref_fb";
    /**
     * Plain keys without the package prefix, kept next to the preference keys they resemble.
     */
    public static final String HOME_FINANCE_FOLDER_ID = "home_finance_folder_id";
    public static final String BACKUP_FOLDER_ID = "backup_folder_id";
    /**
     * Request codes cover 0 through 24, and each value is used once. Because 11 and 12 are
     * declared out of order, a new code should take 25 so it doesn't collide with an existing one.
     */
    public static final int REQUEST_CODE_PASSWORD = 11;
    public static final int REQUEST_TRANSACTION_TYPE = 0;
    public static final int REQUEST_MAIN_CURRENCY = 1;
    public static final int REQUEST_CLOSE_CURRENCIES = 2;
    public static final int REQUEST_CHANGE_RATE = 3;
    public static final int REQUEST_TYPE_OF_PERIOD = 4;
    public static final int REQUEST_START_DATE = 5;
    public static final int REQUEST_END_DATE = 6;
    public static final int REQUEST_CALC_AMOUNT = 7;
    public static final int REQUEST_CALC_AMOUNT_TO = 8;
    public static final int REQUEST_LOAN_DATE = 9;
    public static final int REQUEST_FONT_SIZE = 10;
    public static final int REQUEST_CALC_COUNT = 13;
    public static final int REQUEST_CATEGORY = 14;
    public static final int REQUEST_CURRENCY = 15;
    public static final int REQUEST_PASSWORD = 16;
    public static final int REQUEST_BEGIN_DATE = 17;
    public static final int REQUEST_YEAR_DATE = 18;
    public static final int REQUEST_TIME_DATE = 19;
    public static final int REQUEST_DATE = 20;
    public static final int REQUEST_TIME = 21;
    public static final int REQUEST_BANK = 22;
    public static final int REQUEST_SMS = 23;
    public static final int REQUEST_SUCCESS_KEY = 24;
    public static final int REQUEST_SETTINGS_DEBT = 12;

    /**
     * Assigned in onCreate and never cleared, so get() returns null only until the platform has
     * called onCreate for this process.
     */
    private static AppContext mContext;
    /**
     * Holds null until onCreate creates the single Billing instance for the process.
     */
    private Billing mBilling;

    public static AppContext get() {
        return mContext;
    }

    /**
     * Returns the instance made in onCreate, so every caller shares one Billing object rather than
     * creating its own.
     */
    @Nonnull
    public Billing getBilling() {
        return mBilling;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first because FirebaseApp.initializeApp below is passed this field and would
        // get null if the order were swapped.
        mContext = this;
        // Billing receives the application context and a default configuration in which the public
        // key is the only override.
        mBilling = new Billing(this, new Billing.DefaultConfiguration() {

            @Override
            public String getPublicKey() {
                // The key is the six string resources str1 to str6 joined in that order with
                // nothing between them, so reordering, dropping or editing any one of them changes
                // the key Billing receives.
                return AppContext.this.getString(R.string.str1) + AppContext.this.getString(R.string.str2)
                        + AppContext.this.getString(R.string.str3) + AppContext.this.getString(R.string.str4)
                        + AppContext.this.getString(R.string.str5) + AppContext.this.getString(R.string.str6);
            }
        });
        FirebaseApp.initializeApp(mContext);
        // Called last, after the static instance, the billing object and Firebase are all in
        // place. Its return value is discarded.
        AppManager.get();
    }

    /**
     * WorkManager asks the Application for this configuration when it initializes on demand. The
     * INFO minimum suppresses WorkManager's VERBOSE and DEBUG log output.
     */
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().setMinimumLoggingLevel(Log.INFO).build();
    }
}
