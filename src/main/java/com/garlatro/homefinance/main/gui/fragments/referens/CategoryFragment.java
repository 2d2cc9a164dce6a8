/*
 * Edits one Category and saves or deletes it. onCreate either loads an existing category by id or
 * builds a new one from the arguments: the transaction type is limited to income or expense, and
 * the parent and group flag are optional. onCreateView binds the widgets and attaches listeners
 * that write every edit straight into mCategory. onResume picks up choices that list fragments
 * left in this fragment's arguments. Save and delete both pop the back stack back to the target
 * fragment, which the code casts to CategoriesListFragment, so the target must be set and be of
 * that type.
 */
package com.garlatro.homefinance.main.gui.fragments.referens;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.garlatro.homefinance.R;
import com.garlatro.homefinance.main.AppContext;
import com.garlatro.homefinance.main.AppManager;
import com.garlatro.homefinance.main.enums.TransactionType;
import com.garlatro.homefinance.main.gui.RelativeLayoutButton;
import com.garlatro.homefinance.main.gui.fragments.common.abstracts.MyFragmentItem;
import com.garlatro.homefinance.main.gui.fragments.dialogfragments.TransactionTypesFragment;
import com.garlatro.homefinance.main.gui.fragments.list.AccountsListFragment;
import com.garlatro.homefinance.main.gui.fragments.list.CategoriesListFragment;
import com.garlatro.homefinance.main.gui.fragments.list.ImagesListFragment;
import com.garlatro.homefinance.main.gui.fragments.list.TransactionsListFragment;
import com.garlatro.homefinance.main.objects.references.Account;
import com.garlatro.homefinance.main.objects.references.Category;
import com.garlatro.homefinance.main.utils.CommonUtils;

import java.util.Calendar;

/**
 * Acts as the single click listener for all its buttons and images, and onClick dispatches by view
 * id.
 */
public class CategoryFragment extends MyFragmentItem implements android.view.View.OnClickListener {
    /**
     * Argument key for the id of an existing category; when it is present, the parent, group and
     * type arguments are ignored.
     */
    public static final String EXTRA_CATEGORY_ID = "com.garlatro.homefinance.category_id";

    /**
     * Argument key for the parent id given to a newly created category.
     */
    public static final String EXTRA_PARENT_ID = "com.garlatro.homefinance.category_parent_id";

    /**
     * Argument key for the group flag of a newly created category; it defaults to false.
     */
    public static final String EXTRA_IS_GROUP = "com.garlatro.homefinance.category_is_group";
    /**
     * Argument key for the transaction type id; it defaults to EXPENSE and is also sent to the
     * parent list so that it shows the same type.
     */
    public static final String EXTRA_TRANSACTION_TYPE_ID = "com.garlatro.homefinance.transaction_type_id";

    /**
     * Back stack name returned by getBackStack, made distinct between instances by the creation
     * time in milliseconds.
     */
    private final String mBackStack = "CategoryFragment" + Calendar.getInstance().getTimeInMillis();

    /**
     * The category being edited; widget listeners change it in memory and only saveItem or
     * deleteItem persist anything.
     */
    private Category mCategory;
    private EditText mNameETxt;
    private EditText mDescriptionETxt;
    private RelativeLayoutButton mShowInBtn;
    private RelativeLayoutButton mDefaultAccountBtn;
    private ImageView mImgView;

    private RelativeLayoutButton mParentBtn;
    private ImageView mClearParentImageView;

    private RelativeLayoutButton mTransactionsBtn;
    /**
     * Declared as View because the layout may supply either a CheckBox or a Switch, so every use
     * checks instanceof first.
     */
    private View mIsGroup;
    private View mDeletedChBox;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Retaining the instance keeps mCategory, with its unsaved edits, across configuration
        // changes.
        setRetainInstance(true);

        Bundle args = getArguments();

        // Read before the branch, with EXPENSE as the default when the argument is absent.
        int transactionTypeInt = args.getInt(EXTRA_TRANSACTION_TYPE_ID, TransactionType.EXPENSE.getId());
        if (args.getString(EXTRA_CATEGORY_ID) != null) {
            String categoryID = args.getString(EXTRA_CATEGORY_ID);
            mCategory = AppManager.get().getCategory(categoryID);
        } else {
            // Any id other than income or expense falls back to expense; for example, an unknown
            // id becomes EXPENSE.
            if (!(transactionTypeInt == TransactionType.INCOME.getId() || transactionTypeInt == TransactionType.EXPENSE.getId())) {
                transactionTypeInt = TransactionType.EXPENSE.getId();
            }

            // The new category exists only in memory until saveItem calls save.
            mCategory = new Category(true);
            mCategory.setTransactionType(TransactionType.getType(transactionTypeInt));

            String parentID = args.getString(EXTRA_PARENT_ID);
            if (parentID != null)
                mCategory.setParent(parentID);

            boolean isGroup = args.getBoolean(EXTRA_IS_GROUP, false);
            mCategory.setGroup(isGroup);
        }
    }

    @SuppressLint("UseSwitchCompatOrMaterialCode")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.category, parent, false);

        // Outside the master-fragment layout, the action bar shows an up button drawn as a cross.
        if (!AppManager.get().isMainScreenInMasterFragment(mActivity)) {
            ActionBar actionBar = mActivity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeAsUpIndicator(R.mipmap.ic_cross);
            }
        }

        mNameETxt = v.findViewById(R.id.categoryName_editText);

        mParentBtn = new RelativeLayoutButton(mActivity, v, R.id.categoryParent_Btn);
        mParentBtn.setHint(mActivity.getString(R.string.parentCategory));

        mShowInBtn = new RelativeLayoutButton(mActivity, v, R.id.categoryShowIn_Btn);
        mShowInBtn.setText(mActivity.getString(R.string.showIn));

        mDefaultAccountBtn = new RelativeLayoutButton(mActivity, v, R.id.categoryDefaultAccount_Btn);
        mDefaultAccountBtn.setHint(mActivity.getString(R.string.defaultAccount));

        mTransactionsBtn = new RelativeLayoutButton(mActivity, v, R.id.transactions_Btn);
        mTransactionsBtn.setText(mActivity.getString(R.string.transactions));

        mDeletedChBox = v.findViewById(R.id.categoryDeleted);
        mIsGroup = v.findViewById(R.id.category_isGroup_checkBox);

        mDescriptionETxt = v.findViewById(R.id.categoryDescription_editText);
        mImgView = v.findViewById(R.id.category_imageView);
        mClearParentImageView = v.findViewById(R.id.clear_parent_imageView);

        // Must run after mImgView is found, since updateImage draws into it.
        updateImage();

        ImageView saveImgView = v.findViewById(R.id.save_imageView);
        ImageView deleteImgView = v.findViewById(R.id.delete_imageView);
        saveImgView.setOnClickListener(this);
        deleteImgView.setOnClickListener(this);

        // Listeners are attached before the fields are filled, so the setText and setChecked calls
        // below also pass through them and write the same values back into mCategory.
        setOnClickListeners();

        if (mCategory.getName() != null) {
            mNameETxt.setText(mCategory.getName());
        }

        if (mCategory.getDescription() != null) {
            mDescriptionETxt.setText(mCategory.getDescription());
        }

        updateTransactionType();

        // The deleted switch is shown only for a category that is already deleted, where
        // unchecking it calls setDeleted(false); for any other category it is hidden.
        if (mCategory.isDeleted()) {
            if (mDeletedChBox instanceof CheckBox) {
                ((CheckBox) mDeletedChBox).setChecked(true);
            } else
                ((Switch) mDeletedChBox).setChecked(true);
        } else {
            mDeletedChBox.setVisibility(View.GONE);
        }

        // Checking the box here also fires its listener, which calls setGroup(true) and
        // updateIsGroup again.
        if (mCategory.isGroup()) {
            if (mIsGroup instanceof CheckBox) {
                ((CheckBox) mIsGroup).setChecked(true);
            } else
                ((Switch) mIsGroup).setChecked(true);
        }

        // если выбран родитель, то дочек быть уже не может и наоборот
        if (mCategory.isGroup() && mCategory.isHasChild()) {
            // A group that has children cannot be turned back into a plain category, so the toggle
            // is hidden.
            mIsGroup.setVisibility(View.GONE);
        } else if (!mCategory.isGroup() && AppManager.getDbHelper().checkReferencesOnCategory(mCategory)) {
            mIsGroup.setVisibility(View.GONE);
        } else {
            mIsGroup.setEnabled(true);
        }

        // Run after the group flag is final, so that the account and transactions buttons match
        // it.
        updateIsGroup();
        updateParent();

        return v;
    }

    private void updateImage() {
        try {
            // An image that fails to load is only logged, and the view keeps whatever it showed
            // before.
            mImgView.setImageBitmap(CommonUtils.getImageBitmap(mCategory.getImage()));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A group has no default account, so this clears the account and hides its button. The
     * transactions button appears only for a category that is saved and not a group.
     */
    private void updateIsGroup() {
        int visibility = View.VISIBLE;
        if (mCategory.isGroup()) {
            visibility = View.GONE;
            // The account is discarded whenever group is switched on, so switching it off again
            // does not restore the earlier account.
            mCategory.setDefaultAccount(null);
            mDefaultAccountBtn.setText("");
        } else
            // в первый раз не может быть счета
            updateDefaultAccount();

        mDefaultAccountBtn.setVisibility(visibility);

        // A new category has nothing stored yet, and a group is hidden too, so the transactions
        // list is offered only for saved plain categories.
        if (mCategory.isNew() || mCategory.isGroup())
            mTransactionsBtn.setVisibility(View.GONE);
        else
            mTransactionsBtn.setVisibility(View.VISIBLE);
    }

    /**
     * A null type leaves the plain "showIn" text set in onCreateView.
     */
    private void updateTransactionType() {
        if (mCategory.getTransactionType() != null) {
            if (mCategory.getTransactionType() == TransactionType.INCOME) {
                mShowInBtn.setText(mActivity.getResources().getString(R.string.showInIncome));
            } else {
                mShowInBtn.setText(mActivity.getResources().getString(R.string.showInExpense));
            }
        }
    }

    @Override
    public void onResume() {
        // Choices made in the account, category and image lists come back through this fragment's
        // arguments. Each key is removed once used so that a later resume does not apply it again.
        super.onResume();
        // если пошли в список счетов, обновим
        // счет выбранный

        String accountID = getArguments().getString("com.garlatro.homefinance.main.gui.fragments.account");
        if (accountID != null) {
            getArguments().remove("com.garlatro.homefinance.main.gui.fragments.account");

            Account account = AppManager.get().getAccount(accountID);
            // Group accounts cannot be a default account; the choice is rejected with a toast and
            // the current account stays.
            if (!account.isGroup()) {
                mCategory.setDefaultAccount(account);
                updateDefaultAccount();
            } else
                Toast.makeText(mActivity, R.string.cannotSelectGroup, Toast.LENGTH_SHORT).show();
        }

        String categoryID = getArguments().getString("com.garlatro.homefinance.main.gui.fragments.category");
        if (categoryID != null) {
            // The parent is set by id, and the button then shows the resolved parent's name.
            this.mCategory.setParent(categoryID);
            updateParent();
            getArguments().remove("com.garlatro.homefinance.main.gui.fragments.category");
        }

        boolean isUserIcon = getArguments().getBoolean("com.garlatro.homefinance.main.gui.fragments.user_icon", false);
        // A user icon arrives as a path, while a built-in image arrives as a resource id.
        if (isUserIcon) {

            String path = getArguments().getString("com.garlatro.homefinance.main.gui.fragments.icon");
            getArguments().remove("com.garlatro.homefinance.main.gui.fragments.user_icon");
            getArguments().remove("com.garlatro.homefinance.main.gui.fragments.icon");

            mCategory.setImage(path);
            updateImage();
        } else {
            int imageResID = getArguments()
                    .getInt("com.garlatro.homefinance.main.gui.fragments.image");
            // getInt returns 0 when the key is absent, so 0 means no image was picked.
            if (imageResID != 0) {
                getArguments().remove("com.garlatro.homefinance.main.gui.fragments.image");
                // The resource entry name is stored rather than the numeric id, and updateImage
                // passes that name to CommonUtils.getImageBitmap.
                mCategory.setImage(mActivity.getResources().getResourceEntryName(
                        imageResID));
                updateImage();
            }
        }
    }

    private void updateParent() {
        if (mCategory.getParent() != null)
            mParentBtn.setText(mCategory.getParent().getName());
        else
            mParentBtn.setText("");

    }

    /**
     * Leaves the text untouched when there is no account, so any clearing is done by the caller,
     * as updateIsGroup does.
     */
    private void updateDefaultAccount() {
        if (mCategory.getDefaultAccount() != null)
            mDefaultAccountBtn.setText(mCategory.getDefaultAccount().getName());

    }

    @SuppressLint("NonConstantResourceId")
    private void setOnClickListeners() {

        mDefaultAccountBtn.setOnClickListener(this);

        mParentBtn.setOnClickListener(this);

        mShowInBtn.setOnClickListener(this);

        mTransactionsBtn.setOnClickListener(this);
        mClearParentImageView.setOnClickListener(this);

        // Both branches do the same thing; only the widget class differs.
        if (mDeletedChBox instanceof CheckBox) {
            ((CheckBox) mDeletedChBox).setOnCheckedChangeListener((buttonView, isChecked) -> mCategory.setDeleted(isChecked));
        } else
            ((Switch) mDeletedChBox).setOnCheckedChangeListener((buttonView, isChecked) -> mCategory.setDeleted(isChecked));

        // Toggling group calls updateIsGroup at once, which hides or shows the account and
        // transactions buttons and clears the account when switched on.
        if (mIsGroup instanceof CheckBox) {
            ((CheckBox) mIsGroup).setOnCheckedChangeListener((buttonView, isChecked) -> {
                mCategory.setGroup(isChecked);
                updateIsGroup();
            });
        } else
            ((Switch) mIsGroup).setOnCheckedChangeListener((buttonView, isChecked) -> {
                mCategory.setGroup(isChecked);
                updateIsGroup();
            });

        mNameETxt.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty name is stored as null, which saveItem rejects with a toast.
                if (s.toString().isEmpty())
                    mCategory.setName(null);
                else
                    mCategory.setName(s.toString());

            }
        });

        mDescriptionETxt.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty description is stored as null rather than as an empty string.
                if (s.toString().isEmpty())
                    mCategory.setDescription(null);
                else
                    mCategory.setDescription(s.toString());

            }
        });

        mImgView.setOnClickListener(this);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The menu items and the inline save and delete images lead to the same methods; the
        // result of super is returned unchanged.
        CommonUtils.hideKeyboard(mActivity);

        switch (item.getItemId()) {
            case R.id.menu_item_delete:
                deleteItem();
                break;
            case R.id.menu_item_save:
                saveItem();
                break;

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        CommonUtils.hideKeyboard(mActivity);

        switch (v.getId()) {
            // Removes the parent in memory only; the change lasts only if saveItem runs.
            case R.id.clear_parent_imageView:
                this.mCategory.setParent(null);
                updateParent();
                break;
            case R.id.delete_imageView:
                deleteItem();
                break;
            case R.id.save_imageView:
                saveItem();
                break;

            case R.id.category_imageView:
                // The chosen image is read back from the arguments in onResume.
                mCallBacks.onSelectItem(this, new ImagesListFragment(), null);
                break;

            // The account list replaces the master container and is pushed under its own back
            // stack name, with this fragment as target; the picked account is read in onResume.
            case R.id.categoryDefaultAccount_Btn: {
                AccountsListFragment fragment = new AccountsListFragment();
                FragmentManager fragmentManager = getFragmentManager();

                Bundle args = new Bundle();
                fragment.setArguments(args);
                fragment.setTargetFragment(this, 0);

                String backStack = fragment.getBackStack();

                fragmentManager.beginTransaction().addToBackStack(backStack).replace(R.id.masterFragmentContainer, fragment)
                        .commit();
                break;
            }

            case R.id.categoryParent_Btn:
                // This args variable is scoped to the whole switch, which is why the later cases
                // assign to it without declaring it.
                Bundle args = new Bundle();

                // Groups are shown so that a group can be picked as parent, and the list is
                // filtered by this category's transaction type.
                args.putBoolean("com.garlatro.homefinance.show_groups", true);
                args.putInt(EXTRA_TRANSACTION_TYPE_ID, mCategory.getTransactionType().getId());

                Fragment fragmentMaster = new CategoriesListFragment();

                mCallBacks.onSelectItem(this, (CategoriesListFragment) fragmentMaster, args);

                break;

            case R.id.categoryShowIn_Btn: {
                FragmentManager fragmentManager = getFragmentManager();

                TransactionTypesFragment fragmentDialog1 = new TransactionTypesFragment();
                args = new Bundle();
                args.putBoolean("com.garlatro.homefinance.show_all", false);
                args.putBoolean("com.garlatro.homefinance.show_short_name", false);
                fragmentDialog1.setArguments(args);
                // The chosen type comes back through onActivityResult with
                // REQUEST_TRANSACTION_TYPE.
                fragmentDialog1.setTargetFragment(this, AppContext.REQUEST_TRANSACTION_TYPE);
                fragmentDialog1.show(fragmentManager, "com.garlatro.homefinance.transactionType");

                break;
            }
            case R.id.transactions_Btn: {
                Fragment fragment = new TransactionsListFragment();
                FragmentManager fragmentManager = getFragmentManager();

                fragment.setTargetFragment(this, 0);

                args = new Bundle();
                // Reached only for saved plain categories, since updateIsGroup hides this button
                // otherwise, so the id belongs to a stored category.
                args.putString("com.garlatro.homefinance.category_id", mCategory.getId());
                args.putInt("com.garlatro.homefinance.type", mCategory.getTransactionType().getId());

                fragment.setArguments(args);

                String backStack = ((TransactionsListFragment) fragment).getBackStack();

                fragmentManager.beginTransaction().addToBackStack(backStack).replace(R.id.masterFragmentContainer, fragment)
                        .commit();
            }

            break;
        }

    }

    /**
     * организуем удаление для категоии
     */
    private void deleteItem() {
        CommonUtils.hideKeyboard(mActivity);

        // A new category has nothing stored, so it is just dropped by leaving the screen.
        if (!mCategory.isNew())
            mCategory.delete();
        // On tablets the callbacks are told so that the list can refresh.
        if (AppManager.get().isTablet())
            mCallBacks.onItemUpdated();

        String backStack = ((CategoriesListFragment) getTargetFragment()).getBackStack();
        FragmentManager fragmentManager = getFragmentManager();
        // With flags 0, every entry above the list's entry is popped while the list itself stays.
        fragmentManager.popBackStack(backStack, 0);
    }

    @Override
    public void saveItem() {
        CommonUtils.hideKeyboard(mActivity);

        // The name is checked first, then the type, and the first failure shows a toast and stops
        // before anything is saved.
        if (mCategory.getName() == null) {
            Toast.makeText(mActivity, R.string.name, Toast.LENGTH_LONG).show();
            return;
        }

        if (mCategory.getTransactionType() == null) {
            Toast.makeText(mActivity, R.string.empty_transactionType, Toast.LENGTH_LONG)
                    .show();
            return;
        }

        mCategory.save(true);

        Toast.makeText(mActivity, mActivity.getString(R.string.saved),
                Toast.LENGTH_SHORT).show();

        Fragment fra = getTargetFragment();

        // When there is a parent, its id goes into the list's arguments under
        // selected_category_item, creating the Bundle if the list has none.
        if (mCategory.getParent() != null) {

            Bundle args = fra.getArguments();

            if (args == null) {
                args = new Bundle();
                args.putString("com.garlatro.homefinance.selected_category_item", mCategory.getParent().getId());
                fra.setArguments(args);
            } else {
                args.putString("com.garlatro.homefinance.selected_category_item", mCategory.getParent().getId());

            }
        }

        // On tablets the callbacks are told so that the list refreshes.
        if (AppManager.get().isTablet())
            mCallBacks.onItemUpdated();

        String backStack = ((CategoriesListFragment) fra).getBackStack();
        FragmentManager fragmentManager = getFragmentManager();
        // As in deleteItem, this returns to the list's back stack entry and keeps it.
        fragmentManager.popBackStack(backStack, 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Anything other than RESULT_OK, including a cancel, leaves the category unchanged.
        if (resultCode == Activity.RESULT_CANCELED)
            return;
        else if (resultCode != Activity.RESULT_OK)
            return;

        if (requestCode == AppContext.REQUEST_TRANSACTION_TYPE) {
            // If the intent lacks the type extra, the id 2 passed here is used.
            TransactionType transactionType = TransactionType.getType(data.getIntExtra(
                    "com.garlatro.homefinance.type", 2
            ));
            mCategory.setTransactionType(transactionType);
            updateTransactionType();
            return;
        }

    }

    /**
     * Returns the per-instance name built when the fragment was created.
     */
    @Override
    public String getBackStack() {
        return mBackStack;
    }
}
