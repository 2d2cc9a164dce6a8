/*
 * Edits one account record. onCreate either loads a stored account by id from the arguments, or
 * builds a new one seeded with the main currency, an optional parent and the group flag. Widget
 * listeners then write each change straight into that single Account object. onCreateView fills
 * the form from the object, and onResume applies a reloaded balance plus any parent, currency or
 * icon selection found in the arguments. The balance is changed only through a calculator dialog,
 * whose result arrives in onActivityResult. saveItem validates and saves the account, may start a
 * rate upload, passes the parent id to the target fragment, then pops the back stack.
 */
package com.garlatro.homefinance.main.gui.fragments.referens;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.garlatro.homefinance.R;
import com.garlatro.homefinance.main.AppContext;
import com.garlatro.homefinance.main.AppManager;
import com.garlatro.homefinance.main.gui.RelativeLayoutButton;
import com.garlatro.homefinance.main.gui.fragments.MainScreenFragment;
import com.garlatro.homefinance.main.gui.fragments.common.abstracts.MyFragment;
import com.garlatro.homefinance.main.gui.fragments.common.abstracts.MyFragmentItem;
import com.garlatro.homefinance.main.gui.fragments.dialogfragments.CalcFragment;
import com.garlatro.homefinance.main.gui.fragments.list.AccountsListFragment;
import com.garlatro.homefinance.main.gui.fragments.list.CurrenciesListFragment;
import com.garlatro.homefinance.main.gui.fragments.list.ImagesListFragment;
import com.garlatro.homefinance.main.gui.fragments.list.TransactionsListFragment;
import com.garlatro.homefinance.main.objects.references.Account;
import com.garlatro.homefinance.main.objects.references.Currency;
import com.garlatro.homefinance.main.utils.CommonUtils;
import com.garlatro.homefinance.main.utils.FormatDecimal;
import com.garlatro.homefinance.main.utils.works.UploadRatesWorker;

import java.util.Calendar;
import java.util.Date;

public class AccountFragment extends MyFragmentItem implements View.OnClickListener {

    /**
     * Argument key with the id of an existing account. When it is present, onCreate loads that
     * account and ignores the parent and group keys.
     */
    public static final String EXTRA_ACCOUNT_ID =
            "com.garlatro.homefinance.account_id";

    /**
     * Argument key with the parent id for a new account. It is read only when no account id is
     * passed.
     */
    public static final String EXTRA_PARENT_ID =
            "com.garlatro.homefinance.account_parent_id";

    /**
     * Argument key with the group flag for a new account. It defaults to false when absent.
     */
    public static final String EXTRA_IS_GROUP =
            "com.garlatro.homefinance.account_is_group";

    private EditText mNameETxt;
    private EditText mDescriptionETxt;

    /**
     * These four toggles are typed as plain View because the layout may supply either a CheckBox
     * or a Switch. Every use checks the type and casts before reading or setting the checked
     * state.
     */
    private View mIsGroup;
    private View mShowInBalance;
    private View mHideFromMainScreen;
    private View mDeletedChBox;

    /**
     * The single account being edited. Listeners, list selections and the calculator result all
     * change this object directly. Nothing reaches storage until saveItem or deleteItem runs.
     */
    private Account mAccount;

    private RelativeLayoutButton mParentBtn;
    private RelativeLayoutButton mCurrencyBtn;
    private RelativeLayoutButton mTransactionsBtn;

    private ImageView mClearParentImageView;
    private ImageView mClearCurrencyImageView;

    private EditText mAmountText;

    private TextView mAmountTextView;

    /**
     * Currency the account had when it was loaded, or null for a new account. saveItem compares
     * the saved currency against it to decide whether to start a rate upload.
     */
    private Currency mCurrency;

    /**
     * Becomes true once the calculator returns a balance. While it is true, onResume shows the
     * in-memory balance instead of reloading the stored one.
     */
    private boolean mBalanceEdited;

    /**
     * The current time in milliseconds is appended so that each instance gets its own back stack
     * name.
     */
    private final String mBackStack =
            "CategoryFragment" + Calendar.getInstance().getTimeInMillis();

    private ImageView mImgView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Retaining the instance keeps mAccount and its unsaved edits across configuration
        // changes, instead of rebuilding them from the arguments.
        setRetainInstance(true);

        Bundle arguments = getArguments();

        if (arguments.getString(EXTRA_ACCOUNT_ID) != null) {
            String accountId = arguments.getString(EXTRA_ACCOUNT_ID);
            mAccount = AppManager.get().getAccount(accountId);
            // Records the loaded balance as the account's previous value before any edit.
            // updateBalance refreshes the same pair on each resume.
            mAccount.setPrevValue(mAccount.getBalance());

            mCurrency = mAccount.getCurrency();

        } else {
            // A null starting currency means that any currency on a new account counts as changed
            // in saveItem, so the first save of a new account with a currency starts a rate
            // upload.
            mCurrency = null;

            mAccount = new Account(true);

            // When no main currency exists, the currency stays null. A non-group account is then
            // refused by saveItem until a currency is chosen.
            if (AppManager.getMainCurrency() != null) {
                mAccount.setCurrency(AppManager.getMainCurrency());
            }

            String parent = arguments.getString(EXTRA_PARENT_ID);
            if (parent != null) {
                mAccount.setParent(parent);
            }

            boolean isGroup = arguments.getBoolean(EXTRA_IS_GROUP, false);
            mAccount.setGroup(isGroup);

            // New accounts start out counted in the balance, which onCreateView shows by checking
            // the show-in-balance toggle.
            mAccount.setHideInBalance(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.account, container, false);

        // Up navigation with the cross icon is turned on only when isMainScreenInMasterFragment
        // returns false. Otherwise the action bar is left unchanged.
        if (!AppManager.get().isMainScreenInMasterFragment(mActivity)) {
            ActionBar actionBar = mActivity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeAsUpIndicator(R.mipmap.ic_cross);
            }
        }

        mNameETxt = v.findViewById(R.id.accountName_editText);

        mParentBtn = new RelativeLayoutButton(mActivity, v, R.id.accountParent_Btn);
        mParentBtn.setHint(mActivity.getString(R.string.parentAccount));
        mCurrencyBtn = new RelativeLayoutButton(mActivity, v, R.id.accountCurrency_Btn);
        mCurrencyBtn.setHint(mActivity.getString(R.string.empty_currency));
        mTransactionsBtn = new RelativeLayoutButton(mActivity, v, R.id.transactions_Btn);
        mTransactionsBtn.setText(mActivity.getString(R.string.transactions));

        mIsGroup = v.findViewById(R.id.account_isGroup_checkBox);
        mShowInBalance = v.findViewById(R.id.showInBalance_checkBox);
        mHideFromMainScreen = v.findViewById(R.id.hideFroMainScreen_checkBox);
        mDeletedChBox = v.findViewById(R.id.accountDeleted);

        mClearParentImageView = v.findViewById(R.id.clear_parent_imageView);
        mClearCurrencyImageView = v.findViewById(R.id.clear_currency_imageView);

        mAmountTextView = v.findViewById(R.id.amount_textView);
        mAmountText = v.findViewById(R.id.accountAmount_editText);

        // Once a stored account has transactions, its currency is locked: both the currency button
        // and its clear icon are disabled.
        if (!mAccount.isNew()) {
            if (mAccount.hasTransactions()) {
                mCurrencyBtn.setEnabled(false);
                mClearCurrencyImageView.setEnabled(false);
            }
        }

        mDescriptionETxt = v.findViewById(R.id.accountDescription_editText);

        mImgView = v.findViewById(R.id.account_imageView);
        // Must run after mImgView is found, since updateImage draws into it.
        updateImage();

        ImageView saveImageView = v.findViewById(R.id.save_imageView);
        ImageView deleteImageView = v.findViewById(R.id.delete_imageView);

        saveImageView.setOnClickListener(this);
        deleteImageView.setOnClickListener(this);

        // Listeners are attached before the fields are filled. The setText and setChecked calls
        // below therefore fire them, writing the same values back into mAccount; for a group
        // account, checking mIsGroup also runs updateIsGroup.
        setOnClickListeners();

        if (mAccount.getName() != null) {
            mNameETxt.setText(mAccount.getName());
        }

        if (mAccount.getDescription() != null) {
            mDescriptionETxt.setText(mAccount.getDescription());
        }

        if (mAccount.isDeleted()) {
            if (mDeletedChBox instanceof CheckBox) {
                ((CheckBox) mDeletedChBox).setChecked(true);
            } else {
                ((Switch) mDeletedChBox).setChecked(true);
            }
        } else {
            // The deleted toggle appears only for an account that is already deleted. Unchecking
            // it clears the deleted flag, which takes effect on save.
            mDeletedChBox.setVisibility(View.GONE);
        }

        if (mAccount.isGroup()) {
            if (mIsGroup instanceof CheckBox) {
                ((CheckBox) mIsGroup).setChecked(true);
            } else {
                ((Switch) mIsGroup).setChecked(true);
            }
        }

        // This toggle is the inverse of the stored flag: checked means isHideInBalance is false.
        if (!mAccount.isHideInBalance()) {
            if (mShowInBalance instanceof CheckBox) {
                ((CheckBox) mShowInBalance).setChecked(true);
            } else {
                ((Switch) mShowInBalance).setChecked(true);
            }
        }

        if (mAccount.isHideFromMainScreen()) {
            if (mHideFromMainScreen instanceof CheckBox) {
                ((CheckBox) mHideFromMainScreen).setChecked(true);
            } else {
                ((Switch) mHideFromMainScreen).setChecked(true);
            }
        }

        // updateIsGroup also refreshes the currency button text, so no separate currency update is
        // needed here.
        updateIsGroup();
        updateParent();

        return v;
    }

    private void updateImage() {
        // Draws the account's stored image name through CommonUtils.getImageBitmap. It runs at
        // startup and whenever an icon selection is applied.
        mImgView.setImageBitmap(CommonUtils.getImageBitmap(mAccount.getImage()));
    }

    /**
     * Shows or hides the balance field, currency clear icon and balance-related toggles according
     * to the group flag. Switching to a group zeroes the balance in memory and clears the amount
     * field. Switching back does not restore the earlier balance.
     */
    private void updateIsGroup() {
        int visibility;

        if (mAccount.isGroup()) {
            visibility = View.GONE;

            mAccount.setBalance(0D);
            mAmountText.setText("");

        } else {
            visibility = View.VISIBLE;
        }

        // Runs in both branches, so the currency button always matches mAccount after a group
        // toggle.
        updateCurrency();

        mAmountText.setVisibility(visibility);
        mClearCurrencyImageView.setVisibility(visibility);
        mAmountTextView.setVisibility(visibility);

        mHideFromMainScreen.setVisibility(visibility);
        mShowInBalance.setVisibility(visibility);

        // The transactions button is shown only for a stored account that is not a group.
        if (mAccount.isNew() || mAccount.isGroup()) {
            mTransactionsBtn.setVisibility(View.GONE);
        } else {
            mTransactionsBtn.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // For an existing account this reloads the stored balance on resume, unless a balance was
        // entered but not yet saved.
        if (mBalanceEdited) {
            updateBalanceView();
        } else {
            updateBalance();
        }

        // Selections made in the list screens come back as keys in this fragment's own arguments.
        // Each key is removed once applied, so it is not applied again on a later resume.
        String accountId = getArguments()
                .getString("com.garlatro.homefinance.main.gui.fragments.account");

        if (accountId != null) {
            getArguments().remove("com.garlatro.homefinance.main.gui.fragments.account");
            mAccount.setParent(accountId);
            updateParent();
        }

        String currencyId = getArguments()
                .getString("com.garlatro.homefinance.main.gui.fragments.currency");

        if (currencyId != null) {
            getArguments().remove("com.garlatro.homefinance.main.gui.fragments.currency");
            // The chosen currency is looked up as of the current date before it is set on the
            // account.
            Currency currency = AppManager.get().getCurrency(currencyId, new Date());
            mAccount.setCurrency(currency);

            updateCurrency();
        }

        boolean selectedUserIcon = getArguments()
                .getBoolean("com.garlatro.homefinance.main.gui.fragments.user_icon", false);

        String selectedIcon;

        // A user icon arrives as a name string under the icon key, marked by the user_icon flag. A
        // built-in icon arrives as a resource id under the image key and is converted to its
        // resource entry name, so the account stores a name either way.
        if (selectedUserIcon) {
            selectedIcon = getArguments()
                    .getString("com.garlatro.homefinance.main.gui.fragments.icon");
            getArguments().remove("com.garlatro.homefinance.main.gui.fragments.user_icon");
            getArguments().remove("com.garlatro.homefinance.main.gui.fragments.icon");

            mAccount.setImage(selectedIcon);
            updateImage();

        } else {
            int selectedResIcon = getArguments()
                    .getInt("com.garlatro.homefinance.main.gui.fragments.image");

            // getInt returns 0 when the key is absent, so 0 means no built-in icon was selected.
            if (selectedResIcon != 0) {
                getArguments().remove("com.garlatro.homefinance.main.gui.fragments.image");
                selectedIcon = mActivity.getResources()
                        .getResourceEntryName(selectedResIcon);

                mAccount.setImage(selectedIcon);
                updateImage();
            }
        }
    }

    /**
     * Shows the parent account's name on the parent button, or empty text when there is no parent.
     */
    private void updateParent() {
        if (mAccount.getParent() != null) {
            mParentBtn.setText(mAccount.getParent().getName());
        } else {
            mParentBtn.setText("");
        }
    }

    private void updateCurrency() {
        if (mAccount.getCurrency() != null) {
            mCurrencyBtn.setText(mAccount.getCurrency().getName());
        } else {
            mCurrencyBtn.setText("");
        }
    }

    private void updateBalanceView() {
        // Formats the in-memory balance into the amount field. Nothing is read back from this
        // field; the balance changes only through the calculator result or a group toggle.
        mAmountText.setText(FormatDecimal
                .withTtriadsFormat(mAccount.getBalance()));
    }

    /**
     * For a stored account, this fetches the account again from AppManager and sets both the
     * previous value and the current balance to its stored balance, discarding any in-memory
     * value. A new account keeps its in-memory balance. The field is refreshed in both cases.
     */
    private void updateBalance() {
        if (!mAccount.isNew()) {
            Account account = AppManager.get().getAccount(mAccount.getId());
            double balance = account.getBalance();

            mAccount.setPrevValue(balance);
            mAccount.setBalance(balance);
        }

        updateBalanceView();
    }

    private void setOnClickListeners() {
        mAmountText.setOnClickListener(this);
        mCurrencyBtn.setOnClickListener(this);
        mParentBtn.setOnClickListener(this);
        mTransactionsBtn.setOnClickListener(this);
        mClearParentImageView.setOnClickListener(this);
        mClearCurrencyImageView.setOnClickListener(this);

        // Each toggle is wired for either widget type. The CheckBox and Switch branches always do
        // the same thing.
        if (mDeletedChBox instanceof  CheckBox) {
            ((CheckBox) mDeletedChBox).setOnCheckedChangeListener(
                    new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mAccount.setDeleted(isChecked);
                }
            });
        } else {
            ((Switch) mDeletedChBox).setOnCheckedChangeListener(
                    new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mAccount.setDeleted(isChecked);
                }
            });
        }

        if (mIsGroup instanceof CheckBox) {
            ((CheckBox) mIsGroup).setOnCheckedChangeListener(
                    new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mAccount.setGroup(isChecked);
                    // Re-running updateIsGroup at once hides the balance fields and zeroes the
                    // balance as soon as the account becomes a group.
                    updateIsGroup();
                }
            });
        } else {
            ((Switch) mIsGroup).setOnCheckedChangeListener(
                    new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mAccount.setGroup(isChecked);
                    updateIsGroup();
                }
            });
        }

        if (mShowInBalance instanceof CheckBox) {
            ((CheckBox) mShowInBalance).setOnCheckedChangeListener(
                    new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Inverted mapping: checking the toggle clears hideInBalance, and unchecking
                    // it sets the flag.
                    mAccount.setHideInBalance(!isChecked);
                }
            });
        } else {
            ((Switch) mShowInBalance).setOnCheckedChangeListener(
                    new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mAccount.setHideInBalance(!isChecked);
                }
            });
        }

        if (mHideFromMainScreen instanceof CheckBox) {
            ((CheckBox) mHideFromMainScreen).setOnCheckedChangeListener(
                    new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mAccount.setHideFromMainScreen(isChecked);
                }
            });
        } else {
            ((Switch) mHideFromMainScreen).setOnCheckedChangeListener(
                    new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mAccount.setHideFromMainScreen(isChecked);
                }
            });
        }

        // The group toggle is hidden in two cases: a group that has children, and a non-group
        // account for which checkReferencesOnAccount reports true. In those cases the account's
        // kind cannot be changed here.
        if (mAccount.isGroup() && mAccount.isHasChild()) {
            mIsGroup.setVisibility(View.GONE);
        } else if (!mAccount.isGroup() && AppManager.getDbHelper().checkReferencesOnAccount(mAccount)) {
            mIsGroup.setVisibility(View.GONE);
        } else {
            mIsGroup.setEnabled(true);
        }

        // Group accounts never show the two balance toggles, which matches what updateIsGroup
        // does.
        if (mAccount.isGroup()) {
            mShowInBalance.setVisibility(View.GONE);
            mHideFromMainScreen.setVisibility(View.GONE);
        }

        mNameETxt.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s,
                                          int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s,
                                      int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty name is stored as null, which saveItem treats as missing and rejects.
                if (s.toString().isEmpty()) {
                    mAccount.setName(null);
                } else {
                    mAccount.setName(s.toString());
                }
            }

        });

        mDescriptionETxt.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s,
                                          int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s,
                                      int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty description is stored as null rather than as an empty string.
                if (s.toString().isEmpty()) {
                    mAccount.setDescription(null);
                } else {
                    mAccount.setDescription(s.toString());
                }
            }

        });

        mImgView.setOnClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The keyboard is hidden before the switch, so it is hidden for every menu item, not only
        // save and delete.
        CommonUtils.hideKeyboard(mActivity);

        switch (item.getItemId()) {
            case R.id.menu_item_save:
                saveItem();
                break;
            case R.id.menu_item_delete:
                deleteItem();
                break;
            default:
                break;
        }

        // The superclass handler still runs for every item, including the two handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public String getBackStack() {
        return mBackStack;
    }

    @Override
    public void onClick(View v) {

        CommonUtils.hideKeyboard(mActivity);

        MyFragment fragment;

        switch (v.getId()) {

            case R.id.save_imageView:
                saveItem();
                break;

            case R.id.delete_imageView:
                deleteItem();
                break;

            case R.id.clear_currency_imageView:
                mAccount.setCurrency(null);
                updateCurrency();
                break;

            case R.id.clear_parent_imageView:
                mAccount.setParent(null);
                updateParent();
                break;

            case R.id.accountCurrency_Btn:
                // Opens the currency list through the host callbacks without arguments.
                fragment = new CurrenciesListFragment();
                mCallBacks.onSelectItem(this, fragment, null);
                break;

            case R.id.transactions_Btn:
                // Unlike the other pickers, the transactions list is opened with a direct replace
                // in the master container, with this fragment as target and the account id as
                // argument. It is added to the back stack under the list's own name.
                fragment = new TransactionsListFragment();

                FragmentManager fm = getFragmentManager();
                fragment.setTargetFragment(this, 0);

                Bundle args = new Bundle();
                args.putString("com.garlatro.homefinance.account_id", mAccount.getId());

                fragment.setArguments(args);

                String backStack = fragment.getBackStack();

                fm.beginTransaction()
                        .addToBackStack(backStack)
                        .replace(R.id.masterFragmentContainer, fragment)
                        .commit();
                break;

            case R.id.accountParent_Btn:
                fragment = new AccountsListFragment();

                Bundle arguments = new Bundle();
                // The parent picker is asked to include groups, and it receives this account's id.
                arguments.putBoolean("com.garlatro.homefinance.show_groups", true);
                arguments.putString("com.garlatro.homefinance.account_id", mAccount.getId());

                mCallBacks.onSelectItem(this, fragment, arguments);

                break;

            case R.id.accountAmount_editText:
                fm = this.getFragmentManager();
                // The calculator opens as a dialog without a title, seeded with the current
                // balance. Its result comes back through onActivityResult on this target fragment.
                CalcFragment calcFragment = new CalcFragment();

                Bundle bundle = new Bundle();
                bundle.putDouble("com.garlatro.homefinance.main.gui.fragments.calc.amount", mAccount.getBalance());

                calcFragment.setArguments(bundle);
                calcFragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
                // Request code 7 identifies the amount calculator result
                calcFragment.setTargetFragment(this, AppContext.REQUEST_CALC_AMOUNT);
                calcFragment.show(fm, "com.garlatro.homefinance.calc");

                break;

            case R.id.account_imageView:
                // Opens the image list through the host callbacks; the chosen icon is applied in
                // onResume.
                fragment = new ImagesListFragment();

                mCallBacks.onSelectItem(this, fragment, null);

        }
    }

    /**
     * Only an account that is already stored is deleted; a new account is discarded just by
     * leaving the screen. On tablets the host is notified after the pop.
     */
    private void deleteItem() {

        if (!mAccount.isNew()) {
            mAccount.delete();
        }

        getFragmentManager().popBackStack();

        if (AppManager.get().isTablet()) {
            mCallBacks.onItemUpdated();
        }
    }

    @Override
    public void saveItem() {

        CommonUtils.hideKeyboard(mActivity);

        // Validation order: every account needs a name, and only non-group accounts also need a
        // currency. Either failure shows a toast and returns with nothing saved and the screen
        // still open.
        if (mAccount.getName() == null) {
            Toast.makeText(mActivity, R.string.name, Toast.LENGTH_LONG).show();
            return;
        }

        if (!mAccount.isGroup()) {
            if (mAccount.getCurrency() == null) {
                Toast.makeText(mActivity, R.string.empty_currency, Toast.LENGTH_LONG).show();
                return;
            }
        }

        mAccount.save(true);

        // Starts UploadRatesWorker only when the saved currency is non-null and differs from the
        // one captured in onCreate. For example, a stored account saved with its original currency
        // skips the upload, while a new account with any currency triggers it.
        if (mAccount.getCurrency() != null && !mAccount.getCurrency().equals(mCurrency)) {
            UploadRatesWorker.startOneTimeWork();
        }

        String message = mActivity.getString(R.string.saved);
        Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();

        // The target is cast to MyFragment. When the account has a parent and the target is not
        // MainScreenFragment, the parent id is put under selected_account_item in the target's
        // arguments, creating a bundle if the target has none.
        MyFragment targetFragment = (MyFragment) getTargetFragment();

        if (mAccount.getParent() != null) {
            Bundle arguments = targetFragment.getArguments();
            if (!(targetFragment instanceof MainScreenFragment)) {
                if (arguments == null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("com.garlatro.homefinance.selected_account_item",
                            mAccount.getParent().getId());

                    targetFragment.setArguments(bundle);
                } else {
                    arguments.putString("com.garlatro.homefinance.selected_account_item",
                            mAccount.getParent().getId());
                }
            }
        }

        // On tablets the host is notified before this screen is popped.
        if (AppManager.get().isTablet()) {
            mCallBacks.onItemUpdated();
        }

        // The pop comes last, after the target's arguments are updated.
        getFragmentManager().popBackStack();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both a cancelled result and any other non-OK result return early, so only RESULT_OK can
        // change the balance.
        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        }

        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        if (requestCode == AppContext.REQUEST_CALC_AMOUNT) {
            // A missing amount extra falls back to 0. Setting mBalanceEdited keeps onResume from
            // overwriting this unsaved value with the stored balance.
            mAccount.setBalance(data.getDoubleExtra("com.garlatro.homefinance.main.gui.fragments.calc.amount", 0));
            mBalanceEdited = true;
            updateBalanceView();
        }
    }

}
