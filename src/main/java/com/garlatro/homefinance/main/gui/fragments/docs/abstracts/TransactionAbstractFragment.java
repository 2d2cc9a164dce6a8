/*
 * Drives an editor screen for a transaction or a template. A subclass supplies the
 * TransactionAbstract through setTransaction and a layout id through the protected onCreateView,
 * which binds the widgets and shows type, accounts, category, amounts and currencies. Picks come
 * back two ways: list screens leave ids in this fragment's arguments, which onResume reads each
 * time, while the type dialog and the calculator answer through onActivityResult by request code.
 * Handlers change the shared mTransaction and then refresh the views derived from it, recounting
 * converted amounts when currency, account or amount change. Saving checks the required fields,
 * stores the object, then pops the back stack.
 */
package com.garlatro.homefinance.main.gui.fragments.docs.abstracts;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.garlatro.homefinance.R;
import com.garlatro.homefinance.main.AppContext;
import com.garlatro.homefinance.main.AppManager;
import com.garlatro.homefinance.main.enums.TransactionType;
import com.garlatro.homefinance.main.gui.RelativeLayoutButton;
import com.garlatro.homefinance.main.gui.fragments.common.abstracts.MyFragmentItem;
import com.garlatro.homefinance.main.gui.fragments.dialogfragments.CalcFragment;
import com.garlatro.homefinance.main.gui.fragments.dialogfragments.TransactionTypesFragment;
import com.garlatro.homefinance.main.gui.fragments.list.AccountsListFragment;
import com.garlatro.homefinance.main.gui.fragments.list.CategoriesListFragment;
import com.garlatro.homefinance.main.gui.fragments.list.CurrenciesListFragment;
import com.garlatro.homefinance.main.objects.docs.Template;
import com.garlatro.homefinance.main.objects.docs.Transaction;
import com.garlatro.homefinance.main.objects.docs.abstracts.TransactionAbstract;
import com.garlatro.homefinance.main.objects.references.Account;
import com.garlatro.homefinance.main.objects.references.Category;
import com.garlatro.homefinance.main.utils.CommonUtils;
import com.garlatro.homefinance.main.utils.CurrencyUtils;
import com.garlatro.homefinance.main.utils.FormatDecimal;
import com.garlatro.homefinance.main.utils.ImageUtils;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import static com.garlatro.homefinance.main.enums.TransactionType.EXPENSE;
import static com.garlatro.homefinance.main.enums.TransactionType.MONEY_TRANSFER;

/**
 * Acts as its own View.OnClickListener, so one onClick switch on the view id serves every widget
 * wired in setOnClickListeners plus the arrows image.
 */
public class TransactionAbstractFragment extends MyFragmentItem implements View.OnClickListener {

    public static final String DIALOG_DATE = "date";

    public static final String DIALOG_TIME = "time";
    public static final String EXTRA_TRANSACTION_ID = "com.garlatro.homefinance.transaction_id";
    public static final String EXTRA_COPY = "com.garlatro.homefinance.copy";
    public static final String EXTRA_TRANSACTION_TYPE = "com.garlatro.homefinance.transaction_type";

    /**
     * Default-locale date and time formatters, protected so subclasses share them.
     */
    protected final DateFormat dateFormat = DateFormat.getDateInstance();
    protected final DateFormat timeFormat = DateFormat.getTimeInstance();
    /**
     * The millisecond clock at construction is appended, so editors created at different moments
     * get distinct back stack names; getBackStack returns this value.
     */
    private final String mBackStack = "TransactionFragment" + Calendar.getInstance().getTimeInMillis();
    /**
     * When true: account labels drop the balance, pickers get the is_quick_transaction flag,
     * entering an amount can open the category list, and save or delete finish the activity.
     */
    protected boolean mIsQuickTransaction;
    /**
     * When set, updateCategory does not apply a category's default account, and
     * transactionTypeSelected re-applies this account after copying fields from the last
     * transaction.
     */
    protected Account mAccount = null;
    private RelativeLayoutButton mTransactionTypeBtn;
    private RelativeLayoutButton mAccountBtn;
    private RelativeLayoutButton mCategoryBtn;
    private RelativeLayoutButton mAccountToBtn;
    private TextView mCurrencyTxt;
    private TextView mAmountToTxt;
    private TextView mCurrencyToTxt;
    private View mAmountToLayout;
    private EditText mDescriptionEdTxt;
    private EditText mAmountEdTxt;
    private ImageView mArrowsImage;
    /**
     * Captured when the type dialog opens, so transactionTypeSelected can compare old and new
     * types to decide which rows to show or hide.
     */
    private TransactionType mPrevTransactionType;
    private EditText mAmountToEdTxt;
    /**
     * The object being edited. It must be set through setTransaction before onCreateView, which
     * dereferences it at once.
     */
    private TransactionAbstract mTransaction;


    /**
     * Called by subclasses with their own layout id, not by the framework. Binds widgets, then
     * fills them from mTransaction. Only an existing transaction has its stored category, accounts
     * and amounts shown here and its type button disabled, so the type cannot change after
     * creation.
     */
    protected View onCreateView(LayoutInflater inflater, ViewGroup container, int layoutId) {
        View view = inflater.inflate(layoutId, container, false);
        // The action bar is changed only when the main screen is not hosted in the master
        // fragment: the up indicator becomes a cross and the title shows the transaction type.
        if (!AppManager.get().isMainScreenInMasterFragment(mActivity)) {
            ActionBar actionBar = mActivity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setTitle(mTransaction.getTransactionType().getName(mActivity, true));
                actionBar.setHomeAsUpIndicator(R.mipmap.ic_cross);
            }
        }

        // The hints for the category, account and target account rows are the same strings that
        // checkMatchFields shows in its toasts when those fields are missing.
        mTransactionTypeBtn = new RelativeLayoutButton(mActivity, view, R.id.transactionTypeButton);
        mTransactionTypeBtn.setHint(mActivity.getString(R.string.transaction_type_button));
        mCategoryBtn = new RelativeLayoutButton(mActivity, view, R.id.category_Btn);
        mCategoryBtn.setHint(mActivity.getString(R.string.empty_category));
        mAccountBtn = new RelativeLayoutButton(mActivity, view, R.id.accountButton);
        mAccountBtn.setHint(mActivity.getString(R.string.empty_account));
        mAccountToBtn = new RelativeLayoutButton(mActivity, view, R.id.accountToButton);
        mAccountToBtn.setHint(mActivity.getString(R.string.empty_account_to));

        mCurrencyTxt = (TextView) view.findViewById(R.id.currency_textView);
        mAmountToTxt = (TextView) view.findViewById(R.id.amountTo_textView);
        mDescriptionEdTxt = (EditText) view.findViewById(R.id.description_editText);
        mAmountEdTxt = (EditText) view.findViewById(R.id.amount_editText);
        mAmountToEdTxt = (EditText) view.findViewById(R.id.amountToText);
        mAmountToLayout = view.findViewById(R.id.amountTo_layout);
        mCurrencyToTxt = (TextView) view.findViewById(R.id.currencyTo_textView);

        ImageView saveButton = (ImageView) view.findViewById(R.id.save_imageView);
        ImageView deleteButton = (ImageView) view.findViewById(R.id.delete_imageView);
        mArrowsImage = (ImageView) view.findViewById(R.id.arrows_Image);

        // Only transfers show the swap arrows; transactionTypeSelected toggles them later when the
        // type changes.
        if (mTransaction.getTransactionType().equals(MONEY_TRANSFER)) {
            mArrowsImage.setVisibility(View.VISIBLE);
        }

        // The currency label is greyed for every type but expense, matching selectCurrency, which
        // opens the currency list only for expenses.
        if (mTransaction.getTransactionType() != EXPENSE) {
            mCurrencyTxt.setTextColor(ImageUtils.getColor(R.color.grey));
        }

        mArrowsImage.setOnClickListener(this);


        if (mTransaction.getDescription() != null)
            mDescriptionEdTxt.setText(mTransaction.getDescription());

        // Not focusable in touch mode, so the first tap reaches onClick instead of taking focus.
        // The description case there turns focus on and shows the keyboard.
        mDescriptionEdTxt.setFocusableInTouchMode(false);
        updateCurrency();

        updateCurrencyTo();

        setOnClickListeners(saveButton, deleteButton);

        mTransactionTypeBtn.setText(mTransaction.getTransactionType().getName(mActivity, false));
        int image = mTransaction.getTransactionType().getImage();
        if (image != 0)
            mTransactionTypeBtn.setImageResource(image);
        // An existing record keeps its type; new ones can still switch it through the type dialog.
        if (!mTransaction.isNew()) {
            mTransactionTypeBtn.setEnabled(false);
            if (mTransaction.getCategory() != null)
                updateCategoryView();
            if (mTransaction.getAccount() != null)
                updateAccountView();
            if (mTransaction.getAccountTo() != null)
                updateAccountToView();

            mAmountEdTxt.setText(FormatDecimal.withTtriadsFormat(mTransaction.getAmount()));
            mAmountToEdTxt.setText(FormatDecimal.withTtriadsFormat(mTransaction.getAmountTo()));
        }

        // Row visibility by type. Transfers need a target account and a target amount but no
        // category; balance types need neither.
        switch (mTransaction.getTransactionType()) {
            case MONEY_TRANSFER:
                mAccountToBtn.setVisibility(View.VISIBLE);
                mAmountToLayout.setVisibility(View.VISIBLE);
                mCategoryBtn.setVisibility(View.GONE);
                break;
            // There is no break here, so execution continues into BALANCE_ADJUSTMENT, which sets
            // the same three visibilities and then breaks.
            case OPENING_BALANCE:
                mAccountToBtn.setVisibility(View.GONE);
                mAmountToLayout.setVisibility(View.GONE);
                mCategoryBtn.setVisibility(View.GONE);
            case BALANCE_ADJUSTMENT:
                mAccountToBtn.setVisibility(View.GONE);
                mAmountToLayout.setVisibility(View.GONE);
                mCategoryBtn.setVisibility(View.GONE);
                break;
            // Income and expense: the converted-amount row appears only when a separate currency
            // is set on the transaction.
            default:
                mAccountToBtn.setVisibility(View.GONE);
                if (mTransaction.getCurrency() != null)
                    mAmountToLayout.setVisibility(View.VISIBLE);
                else
                    mAmountToLayout.setVisibility(View.GONE);
                mCategoryBtn.setVisibility(View.VISIBLE);
                break;
        }

        // An emptied field stores a null description rather than an empty string, on every edit.
        mDescriptionEdTxt.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().isEmpty())
                    mTransaction.setDescription(null);
                else
                    mTransaction.setDescription(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        updateViews();

        // A Transaction (not a template) with zero amount opens the calculator at once, so the
        // amount is the first thing entered.
        if (mTransaction instanceof Transaction) {
            if (mTransaction.getAmount() == 0)
                editAmount();
        }

        return view;
    }


    /**
     * Every clickable widget, including both image buttons, routes to this fragment's onClick.
     */
    private void setOnClickListeners(ImageView saveButton, ImageView deleteButton) {
        mTransactionTypeBtn.setOnClickListener(this);
        mCategoryBtn.setOnClickListener(this);
        mCurrencyTxt.setOnClickListener(this);
        mAccountBtn.setOnClickListener(this);
        mAccountToBtn.setOnClickListener(this);
        mAmountEdTxt.setOnClickListener(this);
        mAmountToEdTxt.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        mDescriptionEdTxt.setOnClickListener(this);
    }

    /**
     * Refreshes all fields derived from mTransaction. updateAccountToView also refreshes the
     * target currency, and updateAccountView resets the currency label to the account's currency.
     */
    private void updateViews() {
        updateAccountView();
        updateAccountToView();
        updateAmount();
        updateAmountTo();
        updateCategoryView();
    }

    private void updateAmount() {
        mAmountEdTxt.setText(FormatDecimal.withTtriadsFormat(mTransaction.getAmount()));
    }

    private void updateAmountTo() {
        mAmountToEdTxt.setText(FormatDecimal.withTtriadsFormat(mTransaction.getAmountTo()));
    }

    /**
     * Target currency priority: the target account's currency; else, for an expense with both a
     * chosen currency and an account, the account's currency (the write-off side); else the main
     * currency. Example: an expense entered in USD from a EUR account shows EUR here.
     */
    private void updateCurrencyTo() {
        String currencyTo = AppManager.getMainCurrency().getShortName();
        if (mTransaction.getAccountTo() != null) {
            currencyTo = mTransaction.getAccountTo().getCurrency().getShortName();
        } else if (mTransaction.getTransactionType().equals(EXPENSE)) {
            if (mTransaction.getCurrency() != null && mTransaction.getAccount() != null) {
                currencyTo = mTransaction.getAccount().getCurrency().getShortName();
            }
        }
        mCurrencyToTxt.setText(currencyTo);
    }

    /**
     * Source currency priority: a separately chosen currency, then the account's currency, then
     * the main currency.
     */
    private void updateCurrency() {
        if (mTransaction.getCurrency() != null)
            mCurrencyTxt.setText(mTransaction.getCurrency().getShortName());
        else if (mTransaction.getAccount() != null)
            mCurrencyTxt.setText(mTransaction.getAccount().getCurrency().getShortName());
        else
            mCurrencyTxt.setText(AppManager.getMainCurrency().getShortName());
    }

    /**
     * List screens hand back picks by writing ids into this fragment's arguments. Those keys stay
     * until removed, so each resume re-applies them; the arrows handler and
     * transactionTypeSelected remove keys for that reason.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateCategory();

        if (mTransaction.getAccount() != null) {
            updateAccountView();
        }
        updateAccount();
        updateAccountTo();

        // This block reads getAccount().getCurrency() whenever the key is present. The currency
        // list opens only after onClick has checked that an account is set.
        String currencyId = getArguments().getString("com.garlatro.homefinance.main.gui.fragments.currency");
        if (currencyId != null) {
            // Picking the account's own currency clears a previously chosen foreign currency,
            // zeroes the target amount and hides the converted row.
            if (currencyId.equals(mTransaction.getAccount().getCurrency().getId()))
                if (mTransaction.getCurrency() != null) {
                    mTransaction.setCurrency(null);
                    mTransaction.setAmountTo(0);
                    mAmountToLayout.setVisibility(View.GONE);
                    mAmountToTxt.setText(R.string.account_to);
                    updateAmountTo();
                }
            if (!currencyId.equals(mTransaction.getAccount().getCurrency().getId())) {
                // The currency is looked up with the current date. The converted row is then
                // shown, labelled as the write-off amount.
                mTransaction.setCurrency(AppManager.get().getCurrency(currencyId, new Date()));

                // For a Transaction, a rate of exactly 1.0 on a currency other than the main one is
                // treated as needing a rate refresh. Any other rate recounts the target amount at once.
                if (!(mTransaction instanceof Transaction)) {
                    // Templates are not recounted; the stored target amount is only redisplayed.
                    updateAmountTo();
                } else if (mTransaction.getCurrency().getRate().doubleValue() == 1.0 &&
                        !mTransaction.getCurrency().getId().equals(AppManager.getMainCurrency().getId())) {
                    // The rate is fetched off the UI thread; the task's onPostExecute redisplays
                    // the target amount afterwards.
                    new UpdateCurrencyRate().execute();
                } else {
                    ((Transaction)mTransaction).reCountCurrencyAmount();
                    updateAmountTo();
                }

                mAmountToLayout.setVisibility(View.VISIBLE);
                mAmountToTxt.setText(R.string.amountWriteOffs);
            }
        }
        // Run last so a chosen foreign currency overrides the account currency that
        // updateAccountView writes into the same label.
        updateCurrency();
        updateCurrencyTo();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The keyboard is hidden once the view exists, so the screen opens without it.
        CommonUtils.hideKeyboard(mActivity);
    }

    /**
     * Applies a category id left in the arguments by the category list. The lookup may return
     * null, which clears the category.
     */
    public void updateCategory() {
        String category = getArguments().getString("com.garlatro.homefinance.main.gui.fragments.category");
        if (category != null) {
            Category c = AppManager.get().getCategory(category);

            // In quick mode, the first category picked with no account yet either fills the
            // category's default account or opens the account list straight away.
            if (mIsQuickTransaction && mTransaction.getAccount() == null && mTransaction.getCategory() == null) {
                if (c != null && c.getDefaultAccount() != null) {
                    updateAccount(c.getDefaultAccount());
                } else {
                    selectAccount();
                }
            }

            mTransaction.setCategory(c);
            // Outside that case, the default account is used only when no fixed mAccount is set.
            if (mAccount == null && c != null && c.getDefaultAccount() != null) {
                updateAccount(c.getDefaultAccount());
            }

            updateCategoryView();
        }
    }

    /**
     * The bitmap comes from the category's stored image through CommonUtils. A null category
     * clears the text only.
     */
    private void updateCategoryView() {
        Category c = mTransaction.getCategory();
        if (c != null) {
            mCategoryBtn.setImageBitmap(CommonUtils.getImageBitmap(c.getImage()));
            mCategoryBtn.setText(c.getName());
        } else {
            mCategoryBtn.setText("");
        }
    }

    /**
     * Changing the account recounts a transaction's foreign-currency target amount only when the
     * new account's currency differs from the chosen currency.
     */
    public void updateAccount(Account account) {
        mTransaction.setAccount(account);
        if (account != null && mTransaction.getCurrency() != null && mTransaction instanceof Transaction) {
            if (!account.getCurrency().getId().equals(mTransaction.getCurrency().getId())) {
                ((Transaction)mTransaction).reCountCurrencyAmount();
                updateAmountTo();
            }
        }
        updateAccountView();
    }

    /**
     * Applies an account id the account list left in the arguments, going through updateAccount so
     * the recount rule applies.
     */
    private void updateAccount() {
        String acc = getArguments().getString("com.garlatro.homefinance.main.gui.fragments.account");
        if (acc != null) {
            Account account = AppManager.get().getAccount(acc);
            updateAccount(account);
        }
    }

    /**
     * Outside quick mode the label is the name, ": " and getBalanceWithCurrency. The currency
     * label always follows the account, or the main currency when there is none.
     */
    private void updateAccountView() {
        Account account = mTransaction.getAccount();

        if (account != null) {
            mAccountBtn.setImageBitmap(CommonUtils.getImageBitmap(account.getImage()));
            String balance = "";
            if (!mIsQuickTransaction)
                balance = ": " + account.getBalanceWithCurrency();
            mAccountBtn.setText(account.getName() + balance);
            mCurrencyTxt.setText(account.getCurrency().getShortName());
        } else {
            mAccountBtn.setText("");
            mCurrencyTxt.setText(AppManager.getMainCurrency().getShortName());
        }
    }

    /**
     * Unlike updateAccount, this setter does no currency recount; it only updates the target row
     * and its currency.
     */
    public void updateAccountTo(Account account) {
        mTransaction.setAccountTo(account);
        updateAccountToView();
    }

    /**
     * Applies an account id the target-account list left in the arguments, with no recount.
     */
    private void updateAccountTo() {
        String acc = getArguments().getString("com.garlatro.homefinance.main.gui.fragments.account_to");
        if (acc != null) {
            Account account = AppManager.get().getAccount(acc);
            mTransaction.setAccountTo(account);
            updateAccountToView();
        }
    }

    /**
     * Ends with updateCurrencyTo because the target currency is taken from the target account when
     * one is set.
     */
    private void updateAccountToView() {
        Account account = mTransaction.getAccountTo();

        if (account != null) {
            mAccountToBtn.setImageBitmap(CommonUtils.getImageBitmap(account.getImage()));
            String balance = "";
            if (!mIsQuickTransaction)
                balance = ": " + account.getBalanceWithCurrency();
            mAccountToBtn.setText(account.getName() + balance);
        } else {
            mAccountToBtn.setText("");
        }
        updateCurrencyTo();
    }

    @Override
    public void onClick(View v) {
        // The keyboard is hidden for every click before dispatching on the view id.
        CommonUtils.hideKeyboard(mActivity);
        switch (v.getId()) {
            case R.id.transactionTypeButton: {
                // The current type is stored before the dialog opens. The chosen type comes back
                // through onActivityResult under REQUEST_TRANSACTION_TYPE.
                mPrevTransactionType = mTransaction.getTransactionType();

                FragmentManager fragmentManager = getFragmentManager();
                TransactionTypesFragment fragment = new TransactionTypesFragment();
                Bundle args = new Bundle();
                args.putBoolean("com.garlatro.homefinance.show_all", true);
                args.putBoolean("com.garlatro.homefinance.show_short_name", true);
                fragment.setArguments(args);
                fragment.setTargetFragment(this, AppContext.REQUEST_TRANSACTION_TYPE);
                fragment.show(fragmentManager, "com.garlatro.homefinance.transactionType");
                break;
            }
            case R.id.accountButton:
                selectAccount();
                break;
            // The target-account list replaces the master container directly and is pushed on the
            // back stack, with is_account false. The source-account list goes through mCallBacks
            // instead.
            case R.id.accountToButton: {
                FragmentManager fragmentManager = getFragmentManager();
                AccountsListFragment fragment = new AccountsListFragment();
                Bundle args = new Bundle();
                args.putBoolean("com.garlatro.homefinance.main.gui.fragments.is_account", false);
                if (mIsQuickTransaction)
                    args.putBoolean("com.garlatro.homefinance.is_quick_transaction", true);
                args.putBoolean("com.garlatro.homefinance.show_deleted", false);
                fragment.setArguments(args);
                fragment.setTargetFragment(this, 0);
                String backStack = fragment.getBackStack();
                fragmentManager.beginTransaction()
                        .addToBackStack(backStack)
                        .replace(R.id.masterFragmentContainer, fragment)
                        .commit();
                break;
            }
            case R.id.category_Btn:
                selectCategory();
                break;
            case R.id.amount_editText:
                editAmount();
                break;
            case R.id.currency_textView:
                // A currency can be chosen only after an account, since onResume compares the pick
                // with the account's currency.
                if (mTransaction.getAccount() == null) {
                    Toast.makeText(mActivity, R.string.empty_account, Toast.LENGTH_SHORT).show();
                } else {
                    selectCurrency();
                }
                break;
            case R.id.amountToText:
                // The target calculator opens only for a transfer with both accounts or an expense
                // with an account. In other cases the tap does nothing.
                if ((mTransaction.getTransactionType() == MONEY_TRANSFER && mTransaction.getAccount() != null &&
                        mTransaction.getAccountTo() != null) ||
                        (mTransaction.getTransactionType() == EXPENSE && mTransaction.getAccount() != null)) {
                    FragmentManager fragmentManager = getFragmentManager();
                    CalcFragment fragment = new CalcFragment();
                    Bundle args = new Bundle();
                    args.putDouble("com.garlatro.homefinance.main.gui.fragments.calc.amount", mTransaction.getAmountTo());
                    fragment.setArguments(args);
                    fragment.setStyle(CalcFragment.STYLE_NO_TITLE, 0);
                    fragment.setTargetFragment(this, AppContext.REQUEST_CALC_AMOUNT_TO);
                    fragment.show(fragmentManager, "com.garlatro.homefinance.calc");
                }
                break;
            case R.id.save_imageView:
                saveTransaction();
                break;
            case R.id.delete_imageView:
                deleteTransaction();
                break;
            case R.id.description_editText:
                // Focus in touch mode is turned on here so the field can take typing; the soft
                // keyboard is then requested explicitly.
                mDescriptionEdTxt.setFocusableInTouchMode(true);
                InputMethodManager inputMgr = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMgr != null) {
                    inputMgr.showSoftInput(mDescriptionEdTxt, InputMethodManager.SHOW_IMPLICIT);
                }
                break;
            case R.id.arrows_Image:
                // Swaps source and target. Example: 100 from A into 90 in B becomes 90 from B into
                // 100 in A. The new source goes through updateAccount so its recount rule runs.
                Account tempAcc = mTransaction.getAccount();
                updateAccount(mTransaction.getAccountTo());
                mTransaction.setAccountTo(tempAcc);
                double tempAmount = mTransaction.getAmount();
                mTransaction.setAmount(mTransaction.getAmountTo());
                mTransaction.setAmountTo(tempAmount);
                Bundle extras = getArguments();
                // Removing the stored picks stops the next onResume from writing the old accounts
                // back and undoing the swap.
                extras.remove("com.garlatro.homefinance.main.gui.fragments.account");
                extras.remove("com.garlatro.homefinance.main.gui.fragments.account_to");
                updateViews();
                break;
        }
    }

    /**
     * The chosen account returns through the fragment's arguments and is applied in onResume by
     * updateAccount().
     */
    private void selectAccount() {
        Bundle args;
        args = new Bundle();
        args.putBoolean("com.garlatro.homefinance.main.gui.fragments.is_account", true);
        if (mIsQuickTransaction)
            args.putBoolean("com.garlatro.homefinance.is_quick_transaction", true);
        args.putBoolean("com.garlatro.homefinance.show_deleted", false);
        mCallBacks.onSelectItem(this, new AccountsListFragment(), args);
    }

    /**
     * The current type id goes along to the category list, and the pick returns through the
     * arguments for onResume.
     */
    private void selectCategory() {
        Bundle args;
        args = new Bundle();
        args.putBoolean("com.garlatro.homefinance.show_deleted", false);
        if (mIsQuickTransaction)
            args.putBoolean("com.garlatro.homefinance.is_quick_transaction", true);
        args.putInt("com.garlatro.homefinance.transaction_type_id", mTransaction.getTransactionType().getId());
        mCallBacks.onSelectItem(this, new CategoriesListFragment(), args);
    }

    private void selectCurrency() {
        // Does nothing for other types, matching the grey currency label set for them.
        if (mTransaction.getTransactionType() == EXPENSE)
            mCallBacks.onSelectItem(this, new CurrenciesListFragment(), null);
    }

    private void editAmount() {
        // A transfer needs both accounts first, because amountSelected converts using both
        // accounts' currencies.
        if (!mTransaction.getTransactionType().equals(MONEY_TRANSFER) ||
                (mTransaction.getAccount() != null && mTransaction.getAccountTo() != null)) {
            FragmentManager fragmentManager = getFragmentManager();
            CalcFragment fragment = new CalcFragment();
            Bundle args = new Bundle();
            args.putDouble("com.garlatro.homefinance.main.gui.fragments.calc.amount", mTransaction.getAmount());
            fragment.setArguments(args);
            fragment.setStyle(CalcFragment.STYLE_NO_TITLE, 0);
            fragment.setTargetFragment(this, AppContext.REQUEST_CALC_AMOUNT);
            fragment.show(fragmentManager, "com.garlatro.homefinance.calc");
        }
    }

    /**
     * Checks in order: a category (except for transfers, balance adjustments and opening
     * balances), then an account, then a target account for transfers. The first failure shows its
     * toast and returns false.
     */
    protected boolean checkMatchFields() {
        if (mTransaction.getCategory() == null && !mTransaction.getTransactionType().equals(MONEY_TRANSFER)
                && !mTransaction.getTransactionType().equals(TransactionType.BALANCE_ADJUSTMENT)
                && !mTransaction.getTransactionType().equals(TransactionType.OPENING_BALANCE)) {
            Toast.makeText(mActivity, R.string.empty_category, Toast.LENGTH_SHORT).show();
            return false;
        } else if (mTransaction.getAccount() == null) {
            Toast.makeText(mActivity, R.string.empty_account, Toast.LENGTH_SHORT).show();
            return false;
        } else if (mTransaction.getTransactionType().equals(MONEY_TRANSFER) && mTransaction.getAccountTo() == null) {
            Toast.makeText(mActivity, R.string.empty_account_to, Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    protected void saveTransaction() {
        // With both amounts zero nothing is checked or stored, but the back stack is still popped,
        // so the screen closes without saving.
        if (mTransaction.getAmount() != 0.0 || mTransaction.getAmountTo() != 0.0) {
            if (!checkMatchFields()) {
                return;
            }

            if (mTransaction instanceof Transaction) {
                Transaction transaction = (Transaction) this.mTransaction;
                // A non-planned transaction dated after now is turned into a planned, automatic
                // one before storing.
                if (!transaction.isPlan() && transaction.getDate().after(new Date(System.currentTimeMillis()))) {
                    transaction.setAuto(true);
                    transaction.setPlan(true);
                }
                transaction.save(true);
            } else {
                Template template = (Template) this.mTransaction;
                template.save();
            }

            // A normal editor notifies its host to refresh; quick mode finishes the whole
            // activity.
            if (!mIsQuickTransaction) {
                mCallBacks.onItemUpdated();
            } else {
                mActivity.finish();
            }
            Toast.makeText(mActivity, mActivity.getString(R.string.saved), Toast.LENGTH_SHORT).show();
        }
        FragmentManager fm = getFragmentManager();
        fm.popBackStack();
    }

    private void deleteTransaction() {
        // Only a stored record is deleted; for a new one the screen just closes. On tablets the
        // host is told to refresh its list.
        if (!mTransaction.isNew()) {
            mTransaction.delete();
            Toast.makeText(mActivity, mActivity.getString(R.string.deleted), Toast.LENGTH_SHORT).show();
            if (mIsQuickTransaction)
                mActivity.finish();
            if (AppManager.get().isTablet())
                mCallBacks.onItemUpdated();
        }
        FragmentManager fm = getFragmentManager();
        fm.popBackStack();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
        mCallBacks = null;
    }

    @Override
    public String getBackStack() {
        return mBackStack;
    }

    /**
     * External save entry used by the host. It hides the keyboard, then follows the same path as
     * the save button.
     */
    @Override
    public void saveItem() {
        CommonUtils.hideKeyboard(mActivity);
        saveTransaction();
    }

    private void transactionTypeSelected(Intent data) {
        // Falls back to type id 2 when the extra is missing. Leaving a transfer zeroes the target
        // amount, which other types do not keep.
        TransactionType newTransactionType = TransactionType.getType(data.getIntExtra("com.garlatro.homefinance.type", 2));
        if (newTransactionType != mTransaction.getTransactionType() &&
                mTransaction.getTransactionType() == MONEY_TRANSFER) {

            mTransaction.setAmountTo(0);
        }
        mTransactionTypeBtn.setText(newTransactionType.getName(mActivity, false));

        mTransaction.setTransactionType(newTransactionType);
        int image = mTransaction.getTransactionType().getImage();
        if (image != 0)
            mTransactionTypeBtn.setImageResource(image);

        // Visibility changes only when crossing into or out of the transfer type; other switches
        // leave these rows as they were.
        if ((mPrevTransactionType != MONEY_TRANSFER) &&
                (newTransactionType == MONEY_TRANSFER)) {
            mAccountToBtn.setVisibility(View.VISIBLE);
            mAmountToLayout.setVisibility(View.VISIBLE);
            mCurrencyToTxt.setVisibility(View.VISIBLE);
            mCategoryBtn.setVisibility(View.GONE);
        } else if ((mPrevTransactionType == MONEY_TRANSFER) &&
                (newTransactionType != MONEY_TRANSFER)) {
            mAccountToBtn.setVisibility(View.GONE);
            mAmountToLayout.setVisibility(View.GONE);
            mCategoryBtn.setVisibility(View.VISIBLE);
        }

        // Leaving expense drops the chosen currency and its argument key so onResume will not
        // restore it, greys the label and resets the row text.
        if ((mPrevTransactionType == EXPENSE) &&
                (newTransactionType != EXPENSE)) {
            if (newTransactionType != MONEY_TRANSFER)
                mAmountToLayout.setVisibility(View.GONE);

            mTransaction.setCurrency(null);
            getArguments().remove("com.garlatro.homefinance.main.gui.fragments.currency");
            mCurrencyTxt.setTextColor(ImageUtils.getColor(R.color.grey));
            mAmountToTxt.setText(R.string.amount_to_text);
            updateCurrency();
        } else if ((mPrevTransactionType != EXPENSE) &&
                (newTransactionType == EXPENSE)) {
            mCurrencyTxt.setTextColor(ImageUtils.getColor(R.color.green_dark));
        }

        if (newTransactionType.equals(MONEY_TRANSFER)) {
            mArrowsImage.setVisibility(View.VISIBLE);
        } else {
            mArrowsImage.setVisibility(View.GONE);
        }

        // The most recent transaction of the new type prefills account, target account and
        // category. For a Transaction switched to transfer, the target amount is converted at the
        // transaction's date; a template also copies both amounts.
        Transaction lastTransaction = AppManager.get().getLastTransaction(newTransactionType);

        if (lastTransaction != null) {
            if (mTransaction instanceof Transaction) {
                mTransaction.setAccount(lastTransaction.getAccount());
                mTransaction.setAccountTo(lastTransaction.getAccountTo());
                mTransaction.setCategory(lastTransaction.getCategory());
                if (newTransactionType == MONEY_TRANSFER) {
                    double to_currency_amount = CurrencyUtils.recalculationFromCurrencyToCurrency(
                            ((Transaction) mTransaction).getDate(),
                            mTransaction.getAccount().getCurrency().getId(),
                            mTransaction.getAccountTo().getCurrency().getId(),
                            mTransaction.getAmount());
                    mTransaction.setAmountTo(to_currency_amount);
                }
            } else {
                mTransaction.setAccount(lastTransaction.getAccount());
                mTransaction.setAccountTo(lastTransaction.getAccountTo());
                mTransaction.setCategory(lastTransaction.getCategory());
                mTransaction.setAmount(lastTransaction.getAmount());
                mTransaction.setAmountTo(lastTransaction.getAmountTo());
            }
        } else {
            // With no earlier transaction of this type, only the category is cleared; accounts
            // stay.
            mTransaction.setCategory(null);
        }
        // A fixed account overrides whatever was copied from the last transaction.
        if (mAccount != null) {
            updateAccount(mAccount);
        }

        updateViews();
        updateCurrencyTo();
    }

    /**
     * Unlike updateCategory, a category's default account always replaces the current account
     * here.
     */
    private void categorySelected(Intent data) {
        Category category = AppManager.get().getCategory((String) data.getSerializableExtra("com.garlatro.homefinance.main.gui.fragments.category"));
        mTransaction.setCategory(category);
        if (category.getDefaultAccount() != null)
            updateAccount(category.getDefaultAccount());
        updateCategoryView();
    }

    /**
     * Conversion uses the transaction's date, or today for a template. For a transfer the target
     * is filled only while it is zero, so a target typed by hand is kept. Example: 100 from a EUR
     * account into a USD account with target 0 gets the converted target.
     */
    private void amountSelected(Intent data) {
        mTransaction.setAmount(data.getDoubleExtra("com.garlatro.homefinance.main.gui.fragments.calc.amount", 0.0));
        Date date = new Date();
        if (mTransaction instanceof Transaction) {
            date = ((Transaction) mTransaction).getDate();
        }
        if (mTransaction.getTransactionType() == MONEY_TRANSFER &&
                mTransaction.getAmountTo() == 0) {
            double to_currency_amount = CurrencyUtils.recalculationFromCurrencyToCurrency(
                    date,
                    mTransaction.getAccount().getCurrency().getId(),
                    mTransaction.getAccountTo().getCurrency().getId(),
                    mTransaction.getAmount());
            mTransaction.setAmountTo(to_currency_amount);
            updateAmountTo();
        }

        // For an expense in a chosen currency, the entered amount is in that currency and is
        // converted into the account's currency as the write-off amount.
        if (mTransaction.getTransactionType() == EXPENSE && mTransaction.getCurrency() != null) {
            double to_currency_amount = CurrencyUtils.recalculationFromCurrencyToCurrency(
                    date,
                    mTransaction.getCurrency().getId(),
                    mTransaction.getAccount().getCurrency().getId(),
                    mTransaction.getAmount());
            mTransaction.setAmountTo(to_currency_amount);
            updateAmountTo();
        }


        updateAmount();
        // In quick mode, entering the amount leads straight to the category list when no category
        // is set yet, except for transfers.
        if (mIsQuickTransaction && mTransaction.getCategory() == null
                && mTransaction.getTransactionType() != MONEY_TRANSFER)
            selectCategory();
    }

    /**
     * Mirror of amountSelected for a transfer: a zero source amount is filled by converting the
     * target back into the source account's currency.
     */
    private void amountToSelected(Intent data) {
        mTransaction.setAmountTo(data.getDoubleExtra("com.garlatro.homefinance.main.gui.fragments.calc.amount", 0.0));
        Date date = new Date();
        if (mTransaction instanceof Transaction) {
            date = ((Transaction) mTransaction).getDate();
        }
        if (mTransaction.getTransactionType() == MONEY_TRANSFER &&
                mTransaction.getAmount() == 0) {
            double amount = CurrencyUtils.recalculationFromCurrencyToCurrency(
                    date,
                    mTransaction.getAccountTo().getCurrency().getId(),
                    mTransaction.getAccount().getCurrency().getId(),
                    mTransaction.getAmountTo());
            mTransaction.setAmount(amount);
            updateAmount();
        }

        updateAmountTo();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled dialogs change nothing; only RESULT_OK is dispatched, by request code.
        if (resultCode == Activity.RESULT_CANCELED)
            return;

        switch (resultCode) {
            case Activity.RESULT_OK:
                switch (requestCode) {
                    // transaction type dialog
                    case AppContext.REQUEST_TRANSACTION_TYPE:
                        transactionTypeSelected(data);
                        break;
                    // calculator for the target amount
                    case AppContext.REQUEST_CALC_AMOUNT_TO:
                        amountToSelected(data);
                        break;
                    // calculator for the source amount
                    case AppContext.REQUEST_CALC_AMOUNT:
                        amountSelected(data);
                        break;
                    // category list
                    case AppContext.REQUEST_CATEGORY:
                        categorySelected(data);
                        break;
                }
                break;
        }
    }

    /**
     * Started only when mTransaction is a Transaction. The rate update runs on a background
     * thread, then onPostExecute redisplays the target amount on the UI thread.
     */
    private class UpdateCurrencyRate extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            ((Transaction)mTransaction).updateCurrencyRate();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            updateAmountTo();
        }
    }

    /**
     * Exposes the edited object to subclasses.
     */
    protected TransactionAbstract getTransaction() {
        return mTransaction;
    }

    /**
     * Must be called before onCreateView, which reads the transaction immediately.
     */
    protected void setTransaction(TransactionAbstract mTransaction) {
        this.mTransaction = mTransaction;
    }
}
