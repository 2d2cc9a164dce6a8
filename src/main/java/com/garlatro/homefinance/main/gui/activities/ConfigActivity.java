/*
 * Hosts a single fragment container and picks its first content from the launching intent. A
 * notification intent either deletes a transaction and closes at once, or opens that transaction
 * in a quick TransactionFragment. An intent carrying a transaction type opens a new quick
 * transaction of that type, and any other intent opens ConfigAccountFragment. Later navigation
 * comes back through the CallBacks methods, which swap fragments through CommonUtils, and many of
 * the other callbacks do nothing here. Pressing back while a root fragment is shown ends the
 * activity.
 */
package com.garlatro.homefinance.main.gui.activities;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import com.garlatro.homefinance.R;
import com.garlatro.homefinance.main.AppManager;
import com.garlatro.homefinance.main.gui.fragments.common.ConfigAccountFragment;
import com.garlatro.homefinance.main.gui.fragments.common.abstracts.MyFragment;
import com.garlatro.homefinance.main.gui.fragments.common.abstracts.MyListFragment;
import com.garlatro.homefinance.main.gui.fragments.docs.TransactionFragment;
import com.garlatro.homefinance.main.gui.fragments.list.CurrenciesListFragment;
import com.garlatro.homefinance.main.interfaces.CallBacks;
import com.garlatro.homefinance.main.objects.references.Account;
import com.garlatro.homefinance.main.utils.CommonUtils;
import com.garlatro.homefinance.main.utils.ImageUtils;
import com.garlatro.homefinance.main.utils.permissions.Premium;

public class ConfigActivity extends AppCompatActivity implements CallBacks
{
    public static final String NOTIFICATION = "notification";
    public static final String ACTION = "action";
    public static final String TRANSACTION_ID = "transaction_id";
    public static final String WIDGET_PREF = "widget_pref";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The stored count is read and incremented only in this local variable. The premium check
        // runs when the result is at least 50 and a multiple of 5: a stored 54 gives 55 and
        // triggers it, while a stored 55 gives 56 and does not.
        long countTransactions = sharedPreferences.getLong("pref_count_transactions", 0);
        countTransactions += 1;
        if(countTransactions >= 50 && (countTransactions % 5) == 0) {
            new Premium(this).check();
        }

        setContentView(R.layout.config_activity_fragment);

        DrawerLayout mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout); // Get reference to DrawerLayout view
        if (mDrawerLayout != null)
        {
            mDrawerLayout.setStatusBarBackgroundColor(ImageUtils.getColor(R.color.colorPrimaryDark));
        }

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // A notification intent must also carry ACTION, because its value is compared directly.
        // Values other than "cancel" and "open" leave the container empty.
        if(intent.hasExtra(NOTIFICATION))
        {
            if(intent.getStringExtra(ACTION).equals("cancel"))
            {
                String transactionId = intent.getStringExtra(TRANSACTION_ID);
                // The transaction is deleted and the activity finishes straight away, so a cancel
                // action never shows a screen.
                AppManager.get().getTransaction(transactionId).delete();

                finish();
            }

            else if(intent.getStringExtra(ACTION).equals("open"))
            {
                String transactionId = intent.getStringExtra(TRANSACTION_ID);

                FragmentManager fm = getFragmentManager();
                TransactionFragment fragment = new TransactionFragment();
                // extras is not null here because the intent carried at least the NOTIFICATION
                // extra. The transaction id and quick flag are added to that same bundle, which is
                // then handed to the fragment.
                extras.putString("com.garlatro.homefinance.transaction_id", transactionId);
                extras.putBoolean("com.garlatro.homefinance.is_quick_transaction", true);
                fragment.setArguments(extras);
                String backstack = fragment.getBackStack();

                // On recreation the fragment manager restores the fragment it already holds, so
                // adding only on a fresh start keeps a single copy in the container and on the
                // back stack; the same guard is used in the other two branches.
                if (savedInstanceState == null)
                {
                    fm.beginTransaction().addToBackStack(backstack).add(R.id.masterFragmentContainer, fragment).commit();
                }
            }
        }

        else if(extras != null && extras.containsKey("com.garlatro.homefinance.transaction_type_id"))
        {
            // Quick transaction of the requested type
            CommonUtils.backup(false);

            FragmentManager fm = getFragmentManager();

            TransactionFragment fragment = new TransactionFragment();

            // No existing transaction id is passed, and the requested type id is copied from the
            // transaction_type_id key to the transaction_type key.
            extras.putString("com.garlatro.homefinance.transaction_id", null);
            extras.putBoolean("com.garlatro.homefinance.is_quick_transaction", true);
            extras.putInt("com.garlatro.homefinance.transaction_type", extras.getInt("com.garlatro.homefinance.transaction_type_id"));
            fragment.setArguments(extras);
            String backstack = fragment.getBackStack();

            if (savedInstanceState == null)
            {
                fm.beginTransaction().addToBackStack(backstack).add(R.id.masterFragmentContainer, fragment).commit();
            }
        }

        else
        {
            FragmentManager fm = getFragmentManager();

            ConfigAccountFragment fragment = new ConfigAccountFragment();
            // extras may be null here when the intent had no extras at all; it is passed on
            // unchanged.
            fragment.setArguments(extras);

            String backstack = fragment.getBackStack();

            if (savedInstanceState == null)
            {
                fm.beginTransaction().addToBackStack(backstack).add(R.id.masterFragmentContainer, fragment).commit();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back on one of the root fragments closes the activity
        if ((keyCode == KeyEvent.KEYCODE_BACK))
        {
            FragmentManager fm = getFragmentManager();
            Fragment fragment = fm.findFragmentById(R.id.masterFragmentContainer);

            // Only the two root fragment types end the activity. super.onKeyDown still runs
            // afterwards for every key, back included.
            if(fragment instanceof ConfigAccountFragment || fragment instanceof TransactionFragment)
            {
                finish();
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onCurrencySelected(CurrenciesListFragment currenciesListFragment, Bundle extras) {

    }

    @Override
    public void onItemSelected(Fragment oldFragment, MyFragment newFragment, Bundle extras)
    {
        // Both selection callbacks lead to the same replacement, tagged with the new fragment's
        // own back-stack name.
        replaceFragment(oldFragment, newFragment, newFragment.getBackStack(), extras);
    }

    @Override
    public void onSelectItem(Fragment oldFragment, MyFragment newFragment, Bundle extras)
    {
        replaceFragment(oldFragment, newFragment, newFragment.getBackStack(), extras);
    }

    private void replaceFragment(Fragment oldFragment, Fragment newFragment, String tagFragment, Bundle extras)
    {
        final boolean setTransition = true;
        // Always asks CommonUtils for a transition, passing along the old fragment and the extras
        // for the new one.
        CommonUtils.replaceFragment(this, oldFragment, newFragment, tagFragment, extras, setTransition);
    }

    @Override
    public void onUpdateItem()
    {
    }

    @Override
    public void onItemUpdated()
    {
        // Delegates the refresh to CommonUtils with this activity as context.
        CommonUtils.updateUI(this);
    }

    @Override
    public void onUpdateTransactionAccount(String currency, Account account)
    {
        // Do nothing
    }

    @Override
    public void updateHomeScreenDisplay()
    {
    }

    @Override
    public void updateVisibleCurrencyMainScreen()
    {
    }

    @Override
    public void updateMainScreen()
    {

    }

    @Override
    public void openTransactionFragment(MyListFragment fragment, Bundle extras)
    {
        // Does nothing
    }

    @Override
    public void openTemplateFragment(MyListFragment fragment, Bundle extras)
    {
        // Does nothing
    }
}
