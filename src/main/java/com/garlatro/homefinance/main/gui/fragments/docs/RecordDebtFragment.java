/*
 * Edits a single debt record: its date, its account, its amount and its description. The debt and
 * the record type are fixed when the fragment is created. onCreate loads the record or builds a
 * new one from the debt id, type and optional amount in the arguments. Date and amount come back
 * from dialogs through onActivityResult. The account comes from the arguments, read again in
 * onResume. Each change updates mRecordDebt and refreshes its view. Saving needs a nonzero amount
 * and an account, and both saving and deleting pop the back stack to the fragment that opened this
 * one.
 */
package com.garlatro.homefinance.main.gui.fragments.docs;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.garlatro.homefinance.R;
import com.garlatro.homefinance.main.AppContext;
import com.garlatro.homefinance.main.AppManager;
import com.garlatro.homefinance.main.enums.RecordDebtType;
import com.garlatro.homefinance.main.gui.fragments.common.abstracts.MyFragment;
import com.garlatro.homefinance.main.gui.fragments.common.abstracts.MyFragmentItem;
import com.garlatro.homefinance.main.gui.fragments.dialogfragments.CalcFragment;
import com.garlatro.homefinance.main.gui.fragments.dialogfragments.DataPickerFragment;
import com.garlatro.homefinance.main.gui.fragments.list.AccountsListFragment;
import com.garlatro.homefinance.main.objects.docs.RecordDebt;
import com.garlatro.homefinance.main.objects.references.Currency;
import com.garlatro.homefinance.main.utils.CommonUtils;
import com.garlatro.homefinance.main.utils.MyCalendar;

import java.text.DateFormat;
import java.util.Calendar;

public class RecordDebtFragment extends MyFragmentItem implements View.OnClickListener
{
    private static final String DIALOG_DATE = "date";
    public static final String EXTRA_RECORD_DEBT_ID = "com.garlatro.homefinance.record_debt_id";
    public static final String EXTRA_DEBT_ID = "com.garlatro.homefinance.debt_id";
    public static final String EXTRA_TYPE_ID = "com.garlatro.homefinance.record_type_id";
    public static final String EXTRA_AMOUNT = "com.garlatro.homefinance.amount";
    /**
     * The record being edited. Because setRetainInstance is on, edits survive a configuration
     * change until they are saved.
     */
    private RecordDebt mRecordDebt;
    private TextView mDebtTextView, mDateTextView, mAccountTextView, mAmountTextView;
    private final String mBackStack = RecordDebtFragment.class.getSimpleName() + Calendar.getInstance().getTimeInMillis();
    private final DateFormat dateFormat = DateFormat.getDateInstance();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        setRetainInstance(true);
        Bundle args = getArguments();
        if (args.getString(EXTRA_RECORD_DEBT_ID) != null)
        {
            String id = args.getString(EXTRA_RECORD_DEBT_ID);
            // An existing record keeps its current account as the previous account before any
            // edits are made here.
            mRecordDebt = AppManager.get().getRecordDebt(id);
            mRecordDebt.setPrevAccount(mRecordDebt.getAccount());
        }
        else
        {
            mRecordDebt = new RecordDebt(true);
            // The type id defaults to the id of INCREASE when the arguments hold none. The debt is
            // looked up by EXTRA_DEBT_ID, and later code requires it to be found, since it calls
            // methods on the debt.
            mRecordDebt.setRecordDebtType(RecordDebtType.getType(args.getInt(EXTRA_TYPE_ID, RecordDebtType.INCREASE.getId())));
            mRecordDebt.setDebt(AppManager.get().getDebt(args.getString(EXTRA_DEBT_ID)));
            mRecordDebt.setPeriod(Calendar.getInstance());
            // The amount is set only when the key is present, so a new record otherwise keeps the
            // amount RecordDebt starts with.
            if (args.containsKey(EXTRA_AMOUNT)) mRecordDebt.setAmount(args.getDouble(EXTRA_AMOUNT, 0));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.record_debt, parent, false);
        if (!AppManager.get().isMainScreenInMasterFragment(mActivity))
        {
            ActionBar actionBar = mActivity.getSupportActionBar();
            if (actionBar != null)
            {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeAsUpIndicator(R.mipmap.ic_cross);
                // The title names the record type, such as an increase, rather than the screen.
                actionBar.setTitle(mRecordDebt.getRecordDebtType().getName(mActivity));
            }
        }
        mDebtTextView = v.findViewById(R.id.debt_textView);
        mDateTextView = v.findViewById(R.id.date_textView);
        mAccountTextView = v.findViewById(R.id.account_textView);
        mAmountTextView = v.findViewById(R.id.amount_textView);
        TextView mTypeOfDebtTextView = v.findViewById(R.id.typeOfDebt_textView);
        ImageView mSaveImageView = v.findViewById(R.id.save_imageView);
        ImageView mDeleteImageView = v.findViewById(R.id.delete_imageView);
        mTypeOfDebtTextView.setText(mRecordDebt.getDebt().getDebtType().getName(mActivity));
        EditText mDescriptionEditText = v.findViewById(R.id.description_editText);
        // The stored description is written before the text watcher is added, so filling the field
        // does not trigger setDescription.
        if (mRecordDebt.getDescription() != null)
        {
            mDescriptionEditText.setText(mRecordDebt.getDescription());
        }
        setOnClickListeners(mSaveImageView, mDeleteImageView);
        setOnChangedListener(mDescriptionEditText);
        updateDate();
        updateAccountView();
        updateAmount();
        updateDebt();
        return v;
    }

    private void setOnChangedListener(EditText descriptionEditText)
    {
        descriptionEditText.addTextChangedListener(new TextWatcher()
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
            public void afterTextChanged(Editable charSequence)
            {
                // The description is copied into the record after every edit, so saveItem needs no
                // separate read of the field.
                mRecordDebt.setDescription(charSequence.toString());
            }
        });
    }

    private void updateDebt()
    {
        mDebtTextView.setText(mRecordDebt.getDebt().getAgent().getName());
    }

    private void setOnClickListeners(ImageView saveImageView, ImageView deleteImageView)
    {
        mAccountTextView.setOnClickListener(this);
        mDebtTextView.setOnClickListener(this);
        mDateTextView.setOnClickListener(this);
        mAmountTextView.setOnClickListener(this);
        saveImageView.setOnClickListener(this);
        deleteImageView.setOnClickListener(this);
    }

    @Override
    public String getBackStack()
    {
        return mBackStack;
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.date_textView:
            {
                FragmentManager fm = getFragmentManager();
                DataPickerFragment dialog = DataPickerFragment.newInstance(mRecordDebt.getPeriod().getTime());
                // The request code 9 must match the first case in onActivityResult, which handles
                // the picked date.
                dialog.setTargetFragment(this, 9);
                dialog.show(fm, DIALOG_DATE);
            }
            break;
            case R.id.save_imageView:
                saveItem();
                break;
            case R.id.delete_imageView:
                deleteItem();
                break;
            case R.id.account_textView:
                Bundle args = new Bundle();
                // The account list is asked for accounts only, with deleted ones hidden; its
                // choice is read from this fragment's arguments in onResume.
                args.putBoolean("com.garlatro.homefinance.main.gui.fragments.is_account", true);
                args.putBoolean("com.garlatro.homefinance.show_deleted", false);
                mCallBacks.onSelectItem(this, new AccountsListFragment(), args);
                break;
            case R.id.amount_textView:
                FragmentManager fm = getFragmentManager();
                CalcFragment dialog = new CalcFragment();
                Bundle args1 = new Bundle();
                // The calculator starts from the current amount and returns the result under the
                // same key, read in onActivityResult.
                args1.putDouble("com.garlatro.homefinance.main.gui.fragments.calc.amount", mRecordDebt.getAmount());
                dialog.setArguments(args1);
                dialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
                dialog.setTargetFragment(this, AppContext.REQUEST_CALC_AMOUNT);
                dialog.show(fm, "com.garlatro.homefinance.calc");
                break;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The account is refreshed on every resume, including after returning from the account
        // list.
        updateAccount();
    }

    private void deleteItem()
    {
        // An unsaved record has nothing to remove, so the screen just closes.
        if (!mRecordDebt.isNew())
            mRecordDebt.delete();
        if (AppManager.get().isTablet())
            mCallBacks.onItemUpdated();
        Fragment targetFragment = getTargetFragment();
        // The target must be a DebtFragment, or this cast throws. Its back stack name is the entry
        // to pop back to.
        String backStack = ((DebtFragment) targetFragment).getBackStack();
        FragmentManager fm = getFragmentManager();
        fm.popBackStack(backStack, 0);
    }

    @Override
    public void saveItem()
    {
        // Both checks run before returning, so a missing amount and a missing account can turn red
        // together.
        boolean canSave = true;
        if (mRecordDebt.getAmount() == 0)
        {
            mAmountTextView.setHintTextColor(Color.RED);
            canSave = false;
        }
        if (mRecordDebt.getAccount() == null)
        {
            mAccountTextView.setHintTextColor(Color.RED);
            canSave = false;
        }
        if (!canSave) return;
        mRecordDebt.save(true);
        Toast.makeText(mActivity, mActivity.getString(R.string.saved), Toast.LENGTH_SHORT).show();
        if (AppManager.get().isTablet())
            mCallBacks.onItemUpdated();
        // Saving only needs the target to be a MyFragment, which is a looser cast than the one
        // deleteItem uses.
        MyFragment targetFragment = (MyFragment) getTargetFragment();
        FragmentManager fm = getFragmentManager();
        fm.popBackStack(targetFragment.getBackStack(), 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled and any other non-OK results leave the record unchanged.
        if (resultCode == Activity.RESULT_CANCELED) return;
        if (resultCode != Activity.RESULT_OK) return;
        switch (requestCode)
        {
            case 9:
                Calendar calendar = Calendar.getInstance();
                // This call only shapes the fallback time used when the date extra is missing,
                // because setTimeInMillis then replaces the time. The picked time is stored as the
                // dialog returned it.
                MyCalendar.getBeginDay(calendar);
                calendar.setTimeInMillis(data.getLongExtra("com.garlatro.homefinance.date", calendar.getTimeInMillis()));
                mRecordDebt.setPeriod(calendar);
                updateDate();
                break;
            case AppContext.REQUEST_CALC_AMOUNT:
                // A missing extra sets the amount to 0, which saveItem then refuses.
                mRecordDebt.setAmount(data.getDoubleExtra("com.garlatro.homefinance.main.gui.fragments.calc.amount", 0));
                updateAmount();
                break;
        }
    }

    private void updateAmount()
    {
        // The currency follows the account, so an amount of 1500 with no account yet is formatted
        // with a null currency. updateAccount therefore refreshes the amount as well.
        Currency currency = mRecordDebt.getAccount() != null ? mRecordDebt.getAccount().getCurrency() : null;
        if (mRecordDebt.getAmount() != 0)
            mAmountTextView.setText(CommonUtils.getAmountWithCurrency(mRecordDebt.getAmount(), currency));
        else
            mAmountTextView.setText("");
    }

    private void updateDate()
    {
        mDateTextView.setText(dateFormat.format(mRecordDebt.getPeriod().getTime()));
    }

    private void updateAccount()
    {
        Bundle args = getArguments();
        // An account id found in the arguments replaces the record's account each time this runs.
        // Without one, the current account is kept.
        String accountId = args.getString("com.garlatro.homefinance.main.gui.fragments.account");
        if (accountId != null)
        {
            mRecordDebt.setAccount(AppManager.get().getAccount(accountId));
            updateAccountView();
            updateAmount();
        }
    }

    private void updateAccountView()
    {
        if (mRecordDebt.getAccount() != null)
            mAccountTextView.setText(mRecordDebt.getAccount().getName());
        else
            mAccountTextView.setText("");
    }
}
