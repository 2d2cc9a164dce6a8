/*
 * Shows an editing screen for one savings goal: a name, a description, a target amount, a finish
 * date, a currency, an image and a list of linked account ids. onCreate loads the goal or builds a
 * new one, and onCreateView binds its fields to views whose listeners write edits straight back
 * into it. Values chosen on other screens come back in two ways: through onActivityResult for the
 * calculator and date dialogs, and through keys in the arguments bundle that onResume reads.
 * updateFactUp recomputes the saved, remaining and per-month figures whenever the amount, the
 * currency or the account list changes. Saving or deleting persists the goal and pops the back
 * stack.
 */
package com.garlatro.homefinance.main.gui.fragments.docs;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garlatro.homefinance.R;
import com.garlatro.homefinance.main.AppContext;
import com.garlatro.homefinance.main.AppManager;
import com.garlatro.homefinance.main.gui.fragments.AbstractItem;
import com.garlatro.homefinance.main.gui.fragments.common.abstracts.MyListFragmentSelectable;
import com.garlatro.homefinance.main.gui.fragments.dialogfragments.CalcFragment;
import com.garlatro.homefinance.main.gui.fragments.dialogfragments.DataPickerFragment;
import com.garlatro.homefinance.main.gui.fragments.list.AccountsListFragment;
import com.garlatro.homefinance.main.gui.fragments.list.CurrenciesListFragment;
import com.garlatro.homefinance.main.gui.fragments.list.ImagesListFragment;
import com.garlatro.homefinance.main.gui.fragments.referens.AccountFragment;
import com.garlatro.homefinance.main.objects.docs.Goal;
import com.garlatro.homefinance.main.objects.references.Account;
import com.garlatro.homefinance.main.utils.CommonUtils;
import com.garlatro.homefinance.main.utils.FormatDecimal;
import com.garlatro.homefinance.main.utils.ImageUtils;
import com.garlatro.homefinance.main.utils.MyCalendar;
import com.garlatro.homefinance.main.utils.ScrollRecyclerViewListener;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class GoalFragment extends MyListFragmentSelectable implements View.OnClickListener
{
    /**
     * The goal under edit. It is loaded or created once in onCreate and kept across configuration
     * changes by setRetainInstance, and every listener below changes it in place until saveItem
     * persists it.
     */
    private Goal mGoal;
    private TextView mSaveUpTextView, mCurrencyTextView, mCurrency2TextView, mCurrency3TextView,
            mSavedUpTextView, mLeftToSavedUp, mInMonthTextView;
    private TextView mFinishDateTextView;
    private ImageView mImgView;
    private EditText mNameETxt;
    private ProgressBar mProgressBar;
    private View mInMonthLL;

    private static final String DIALOG_DATE = "date";
    private AccountsAdapter mAccountsAdapter;
    private final String mBackStack;
    /**
     * Formats the finish date label in the default locale's date style.
     */
    private final DateFormat dateFormat;
    public static final String  EXTRA_GOAL_ID = "com.garlatro.homefinance.goal_id";

   /**
    * The back-stack tag appends the current time in milliseconds to the class name, so each
    * instance gets its own tag even when several goal screens are stacked.
    */
   public GoalFragment()
    {
        dateFormat = DateFormat.getDateInstance();
        mBackStack = GoalFragment.class.getSimpleName() + Calendar.getInstance().getTimeInMillis();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        setRetainInstance(true);

        // The arguments bundle must be present. If it holds a goal id, the stored goal is edited;
        // otherwise a new goal starts with today as its finish date and the main currency.
        Bundle b = getArguments();
        if (b.getString(EXTRA_GOAL_ID) != null)
        {
            String id = b.getString(EXTRA_GOAL_ID);
            mGoal = AppManager.get().getGoal(id);
        }
        else
        {
            mGoal = new Goal(true);
            mGoal.setFinishDate(Calendar.getInstance());
            mGoal.setCurrency(AppManager.getMainCurrency());
        }

        // The adapter is built once from the goal's account list and reads its rows from that
        // list.
        mAccountsAdapter = new AccountsAdapter(mGoal.getAccounts());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.goal, container, false);
        // The action bar is only set up when the main screen is not shown in the master pane.
        if (!AppManager.get().isMainScreenInMasterFragment(mActivity))
            fillActionBar();

        mCurrencyTextView = v.findViewById(R.id.currency1_textView);
        mCurrency2TextView = v.findViewById(R.id.currency2_textView);
        mCurrency3TextView = v.findViewById(R.id.currency3_textView);
        mFinishDateTextView = v.findViewById(R.id.finishDate_Btn);
        mNameETxt = v.findViewById(R.id.name_editText);
        mNameETxt.setText(mGoal.getName());
        mSaveUpTextView = v.findViewById(R.id.saveUp_textView);
        mSavedUpTextView = v.findViewById(R.id.savedUp_textView);
        mLeftToSavedUp = v.findViewById(R.id.leftToSavedUp_textView);
        mInMonthTextView = v.findViewById(R.id.inMonth_Btn);
        mInMonthLL  = v.findViewById(R.id.inMonth_LL);
        mProgressBar = v.findViewById(R.id.progressBar);
        // The progress bar works in whole units, so the cast drops the fraction of the target, for
        // example 1500.75 becomes a max of 1500.
        mProgressBar.setMax((int) mGoal.getAmount());

        EditText description_editText = v.findViewById(R.id.description_editText);
        mImgView = v.findViewById(R.id.account_imageView);
        updateImage();

        RecyclerView recyclerView = v.findViewById(R.id.accounts_recycleView);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mActivity);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(mAccountsAdapter);
        registerForContextMenu(recyclerView);
        updateList();

        setOnClickListeners();
        description_editText.setText(mGoal.getDescription());
        setOnChangedListener(description_editText);
        View fab = v.findViewById(R.id.add_fabView);
        fab.setOnClickListener(view -> selectAccount());

        // The listener is handed the add button so that it can react to list scrolling.
        recyclerView.addOnScrollListener(new ScrollRecyclerViewListener(fab));

        // These calls must come after every view field above is assigned, because each one writes
        // into those views.
        updateFinishDate();
        updateAmount();
        updateCurrency();

        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_reference, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The soft keyboard is hidden before the save or delete runs, since both can close this
        // screen.
        if (mActivity.getCurrentFocus() != null)
        {
            InputMethodManager inputManager = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(mActivity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        switch (item.getItemId())
        {
            case R.id.menu_item_delete:
            {
                deleteItem();
                break;
            }
            case R.id.menu_item_save:
            {
                saveItem();
                break;
            }
        }
        // The event is passed on to the superclass after handling, whatever the item.
        return super.onOptionsItemSelected(item);
    }

    private void updateImage()
    {
        mImgView.setImageBitmap(CommonUtils.getImageBitmap(mGoal.getImage()));
    }


    /**
     * Deletes one linked account through the row context menu. The row index comes from the
     * adapter, where the row's long-click listener stored it just before the menu opened.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position;
        try
        {
            position = mAccountsAdapter.getPosition();
        }
        catch (Exception e)
        {
            // If the index cannot be read, the item is handed to the superclass unchanged.
            return super.onContextItemSelected(item);
        }
        // Guards an empty list so that getItem is not called with a stale index.
        if (mAccountsAdapter.getItemCount() == 0) return super.onContextItemSelected(item);

        String id = mAccountsAdapter.getItem(position);
        if (item.getItemId() == R.id.menu_item_delete_ctx)
        {
            // Removing by id drops the first matching entry, and updateList then refreshes both
            // the totals and the rows.
            mGoal.getAccounts().remove(id);
            updateList();
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Opens the tapped account's own screen, passing its id under the account id key.
     */
    @Override
    protected void returnResult(AbstractItem item)
    {
        Bundle bundle = new Bundle();
        bundle.putString("com.garlatro.homefinance.account_id", item.getId());
        onItemSelected(bundle);
    }

    /**
     * Opens a DebtFragment for an account that is tied to a debt, keyed by that account's debt id.
     */
    private void openBudget(Account account)
    {
        Bundle b = new Bundle();
        b.putString("com.garlatro.homefinance.debt_id", account.getDebtId());
        mCallBacks.onItemSelected(this, new DebtFragment(), b);
    }

    @Override
    protected void onItemSelected(Bundle bundle)
    {
        mCallBacks.onItemSelected(this, new AccountFragment(), bundle);
    }

    private void setOnChangedListener(EditText et)
    {
        et.addTextChangedListener(new TextWatcher()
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
            public void afterTextChanged(android.text.Editable editable)
            {
                // The description is copied into the goal on every edit, so nothing has to be read
                // back from the view when saving.
                mGoal.setDescription(editable.toString());
            }
        });
    }

    private void setOnClickListeners()
    {
        mSaveUpTextView.setOnClickListener(this);
        mCurrencyTextView.setOnClickListener(this);
        mFinishDateTextView.setOnClickListener(this);
        mImgView.setOnClickListener(this);

        mNameETxt.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s)
            {
                // An emptied name field stores null rather than an empty string, which is what
                // saveItem checks for a new goal.
                if (s.toString().isEmpty()) mGoal.setName(null);
                else
                {
                    mGoal.setName(s.toString());
                }
            }
        });
    }

    @Override
    public String getBackStack()
    {
        return mBackStack;
    }

    @Override
    public void onClick(View v)
    {
        // Each branch opens a picker: the calculator and the date picker report back through
        // onActivityResult, while the currency and image lists go through the callbacks, and
        // onResume applies what they leave in the arguments.
        FragmentManager fm;
        switch (v.getId())
        {
            case R.id.save_imageView:
                saveItem();
                break;

            case R.id.delete_imageView:
                deleteItem();
                break;

            case R.id.saveUp_textView:
                fm = getFragmentManager();
                CalcFragment cf = new CalcFragment();
                Bundle b = new Bundle();
                // The calculator starts from the current target, and the request code makes its
                // result land in the REQUEST_CALC_AMOUNT branch.
                b.putDouble("com.garlatro.homefinance.main.gui.fragments.calc.amount", mGoal.getAmount());
                cf.setArguments(b);
                cf.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
                cf.setTargetFragment(this,AppContext.REQUEST_CALC_AMOUNT);
                cf.show(fm, "com.garlatro.homefinance.calc");
                break;

            case R.id.finishDate_Btn:
                fm = getFragmentManager();
                DataPickerFragment dpf = DataPickerFragment.newInstance(mGoal.getFinishDate().getTime());
                dpf.setTargetFragment(this, AppContext.REQUEST_END_DATE);
                dpf.show(fm, DIALOG_DATE);
                break;

            case R.id.currency1_textView:

                mCallBacks.onSelectItem(this, new CurrenciesListFragment(), null);
                break;

            case R.id.account_imageView:

                mCallBacks.onSelectItem(this, new ImagesListFragment(), null);

                break;
        }
    }

    /**
     * Asks the host to show the account list with debts included and deleted accounts hidden. An
     * account picked there comes back under the account key that onResume reads.
     */
    private void selectAccount()
    {
        Bundle b = new Bundle();
        b.putBoolean("com.garlatro.homefinance.main.gui.fragments.is_account", true);
        b.putBoolean("com.garlatro.homefinance.main.gui.fragments.show_debts", true);
        b.putBoolean("com.garlatro.homefinance.show_deleted", false);
        mCallBacks.onSelectItem(this, new AccountsListFragment(), b);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The currency key is left in the arguments, so it is re-applied on every resume and the
        // remaining figures are recomputed.
        String currId = getArguments().getString("com.garlatro.homefinance.main.gui.fragments.currency");
        if (currId != null)
        {
            mGoal.setCurrency(AppManager.get().getCurrency(currId, new Date()));
            updateCurrency();
            updateFactUp();
        }

        // A custom image arrives as a string under the icon key, and a built-in image arrives as a
        // drawable id that is turned into its resource entry name. The keys are removed after use,
        // so the same choice is applied only once.
        boolean isCustomImage = getArguments().getBoolean("com.garlatro.homefinance.main.gui.fragments.user_icon", false);
        if (isCustomImage)
        {
            String image = getArguments().getString("com.garlatro.homefinance.main.gui.fragments.icon");
            getArguments().remove("com.garlatro.homefinance.main.gui.fragments.user_icon");
            getArguments().remove("com.garlatro.homefinance.main.gui.fragments.icon");
            mGoal.setImage(image);
            updateImage();

        }
        else
        {
            int imageId = getArguments().getInt("com.garlatro.homefinance.main.gui.fragments.image");
            // An id of 0 means no built-in image was chosen, because getInt returns 0 when the key
            // is missing.
            if (imageId != 0)
            {
                getArguments().remove("com.garlatro.homefinance.main.gui.fragments.image");
                String image = mActivity.getResources().getResourceEntryName(imageId);
                mGoal.setImage(image);
                updateImage();
            }
        }

        String id_string = getArguments().getString("com.garlatro.homefinance.main.gui.fragments.account");

        // The key is removed before it is checked, so a returned account is handled on one resume
        // only.
        getArguments().remove("com.garlatro.homefinance.main.gui.fragments.account");
        // The contains check stops the same account from being added twice.
        if (id_string != null && !mGoal.getAccounts().contains(id_string))
        {
            mGoal.getAccounts().add(id_string);
            updateList();
        }
    }

    private void updateCurrency()
    {
        // A goal without a currency falls back to the main currency before its symbol is shown in
        // all three labels.
        if (mGoal.getCurrency() == null) mGoal.setCurrency(AppManager.getMainCurrency());
        mCurrencyTextView.setText(mGoal.getCurrency().getSymbolFull());
        mCurrency2TextView.setText(mGoal.getCurrency().getSymbolFull());
        mCurrency3TextView.setText(mGoal.getCurrency().getSymbolFull());
    }

    private void deleteItem()
    {
        // A new goal was never stored, so only the screen is closed. The tablet layout is also
        // told to refresh its list.
        if (!mGoal.isNew()) mGoal.delete();
        if (AppManager.get().isTablet()) mCallBacks.onItemUpdated();
        getFragmentManager().popBackStack();
    }

    public void saveItem()
    {
        // The name check applies only to new goals. It marks the empty field by turning its hint
        // red and returns without saving or closing the screen.
        if (mGoal.isNew())
        {
            boolean error = false;
            if (mGoal.getName() == null || mGoal.getName().isEmpty())
            {
                mNameETxt.setHintTextColor(Color.RED);
                error = true;
            }
            if (error) return;
        }
        mGoal.save(true);

        Toast.makeText(mActivity, mActivity.getString(R.string.saved), Toast.LENGTH_SHORT).show();
        if (AppManager.get().isTablet()) mCallBacks.onItemUpdated();
        getFragmentManager().popBackStack();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // A result code of 0 equals Activity.RESULT_CANCELED, so a dismissed dialog changes
        // nothing.
        if (resultCode == 0) return;

        if (resultCode == Activity.RESULT_OK)
        {
            switch (requestCode)
            {
                // finish date picked
                case AppContext.REQUEST_END_DATE:
                    Calendar calendar = Calendar.getInstance();
                    MyCalendar.getEndDay(calendar);
                    // The picked time defaults to the current calendar time when the extra is
                    // missing, and it is passed through MyCalendar.getEndDay before being stored
                    // as the finish date.
                    calendar.setTimeInMillis(data.getLongExtra("com.garlatro.homefinance.date", calendar.getTimeInMillis()));
                    MyCalendar.getEndDay(calendar);
                    mGoal.setFinishDate(calendar);
                    updateFinishDate();
                    break;

                // target amount entered in the calculator
                case AppContext.REQUEST_CALC_AMOUNT:
                    // A missing amount extra becomes 0. The progress maximum and the remaining
                    // figures are both refreshed from the new target.
                    double amount = data.getDoubleExtra("com.garlatro.homefinance.main.gui.fragments.calc.amount", 0);
                    mGoal.setAmount(amount);
                    updateAmount();
                    updateFactUp();
            }
        }
    }

    private void updateAmount()
    {
        // The target is shown with grouped digits, and the progress maximum is reset to its
        // whole-unit part.
        mSaveUpTextView.setText(FormatDecimal.withTtriadsFormat(mGoal.getAmount()));
        mProgressBar.setMax((int) mGoal.getAmount());
    }

    private void updateFinishDate()
    {
        mFinishDateTextView.setText(dateFormat.format(mGoal.getFinishDate().getTime()));
    }

    @Override
    protected void fillActionBar()
    {
        ActionBar actionBar = mActivity.getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.mipmap.ic_cross);
            actionBar.setTitle(R.string.goal);
        }
    }

    @Override
    protected void createNewItem()
    {

    }

    /**
     * Recomputes the saved figures before notifying the adapter, so the totals match the rows now
     * linked.
     */
    @Override
    public void updateList()
    {
        updateFactUp();
        mAccountsAdapter.notifyDataSetChanged();
    }

    /**
     * Shows the amount saved so far (getFact), what is left, and how much to save each month until
     * the finish date. For example, a target of 12000 with 3000 saved leaves 9000. With a finish
     * date 91 days ahead, months = 91 / 30.4 ≈ 2.99, so the monthly figure is round(9000 / 2.99) =
     * 3007.
     */
    private void updateFactUp()
    {
        double fact = mGoal.getFact();
        double left = mGoal.getAmount() - fact;
        double monthly;

        // Once the saved amount is above the target, the remaining amount is shown as 0 and the
        // per-month row is hidden. When it exactly equals the target, the row still shows 0.
        if (left < 0)
        {
            left = 0;
            if (mInMonthLL.getVisibility() == View.VISIBLE) mInMonthLL.setVisibility(View.GONE);
        }
        else
        {
            Calendar calendarCurrent = Calendar.getInstance();
            MyCalendar.getBeginDay(calendarCurrent);
            Calendar calendarFinishDate = (Calendar) mGoal.getFinishDate().clone();
            MyCalendar.getBeginDay(calendarFinishDate);
            // Both dates are first moved to the start of their day, so the rounded division yields
            // whole calendar days, also across a clock change. It is negative when the finish date
            // has already passed.
            long dif = Math.round((calendarFinishDate.getTimeInMillis() - calendarCurrent.getTimeInMillis()) / (1000.0 * 60 * 60 * 24));
            // 30.4 is the average number of days in a month
            double months = dif / 30.4;

            // Under one month left, which includes a finish date that has passed and gives a
            // negative value, the whole remaining amount is shown as the monthly figure. For
            // example, 20 days gives 0.66 months, so the full 9000 is shown.
            if (months < 1) monthly = left;
            else monthly = Math.round((left / months));

            if (mInMonthLL.getVisibility() == View.GONE) mInMonthLL.setVisibility(View.VISIBLE);
            String content = FormatDecimal.withTtriadsFormat(monthly) + " " + mGoal.getCurrency().getSymbolFull();
            mInMonthTextView.setText(content);
        }
        mSavedUpTextView.setText(FormatDecimal.withTtriadsFormat(fact));
        mLeftToSavedUp.setText(FormatDecimal.withTtriadsFormat(left));
        // The saved amount is rounded up to a whole number for the bar, so 1200.2 shows as 1201.
        int progress = new BigDecimal(fact).setScale(0, RoundingMode.UP).intValue();
        mProgressBar.setProgress(progress);
    }

    /**
     * Binds the goal's linked account ids to rows and records which row was long-pressed, so the
     * fragment's context menu knows which id to delete.
     */
    public class AccountsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        private final List<String> mAccounts;
        /**
         * The adapter index of the last long-pressed row. It stays 0 until a row is long-pressed.
         */
        private int position;

        int getPosition()
        {
            return position;
        }

        void setPosition(int position)
        {
            this.position = position;
        }

        AccountsAdapter(List<String> accounts)
        {
            mAccounts = accounts;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
        {
            LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.list_item_account_small, viewGroup, false);
            return new MyViewHolder(view);
        }

        public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener
        {
            final TextView mName;
            final TextView mBalance;
            final ImageView mRightArrowIV;
            final ImageView mIV;
            final LinearLayout mLinearLayout;

            MyViewHolder(View view)
            {
                super(view);
                mName = view.findViewById(R.id.accountListName_textView);
                mBalance = view.findViewById(R.id.accountListBalance_textView);
                mRightArrowIV = view.findViewById(R.id.rightArrow_imageView);
                mIV = view.findViewById(R.id.accountList_imageView);
                mLinearLayout = view.findViewById(R.id.lineLayout);
                view.setOnCreateContextMenuListener(this);
            }

            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
            {
                // Every row gets the same delete-only context menu, and onContextItemSelected acts
                // on it.
                mActivity.getMenuInflater().inflate(R.menu.delete_list_item_context, menu);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i)
        {
            String id = getItem(i);
            final Account account = AppManager.get().getAccount(id);
            MyViewHolder mViewHolder = (MyViewHolder) viewHolder;
            // An id that no longer resolves to an account still gets a blank row with no tap
            // action. It keeps the long-press so it can still be removed from the goal.
            if (account == null)
            {
                mViewHolder.mName.setText(null);
                mViewHolder.mIV.setImageBitmap(null);
                mViewHolder.mBalance.setVisibility(View.INVISIBLE);
                mViewHolder.mLinearLayout.setOnClickListener(null);
                mViewHolder.mLinearLayout.setOnLongClickListener(v ->
                {
                    setPosition(mViewHolder.getAdapterPosition());
                    // Returning false leaves the long-press unconsumed, so the view goes on to
                    // open its context menu after the position is stored.
                    return false;
                });
                return;
            }

            String name;
            // A sub-account is shown as "Parent: Child" using the parent's name.
            if (account.getParentId() != null)
                name = account.getParent().getName() + ": " + account.getName();
            else name = account.getName();

            mViewHolder.mName.setText(name);
            Bitmap bitmap = CommonUtils.getImageBitmap(account.getImage());
            mViewHolder.mIV.setImageBitmap(bitmap);
            mViewHolder.mBalance.setVisibility(View.VISIBLE);
            mViewHolder.mBalance.setText(account.getBalanceWithCurrency());

            // A negative balance is drawn in red, and zero or positive in dark green.
            if (account.getBalance() < 0) mViewHolder.mBalance.setTextColor(ImageUtils.getColor(R.color.red));
            else mViewHolder.mBalance.setTextColor(ImageUtils.getColor(R.color.green_dark));

            mViewHolder.mRightArrowIV.setVisibility(View.INVISIBLE);

            mViewHolder.mLinearLayout.setOnClickListener(v ->
            {
                // Tapping opens the debt screen when the account has a non-empty debt id, and the
                // account screen otherwise.
                if (account.getDebtId() != null && !account.getDebtId().isEmpty()) openBudget(account);
                else returnResult(account);
            });

            mViewHolder.mLinearLayout.setOnLongClickListener(v ->
            {
                setPosition(mViewHolder.getAdapterPosition());
                return false;
            });
        }

        @Override
        public int getItemCount()
        {
            // The row count is read from the list on each call, so a change to the list appears
            // after notifyDataSetChanged.
            return mAccounts.size();
        }

        String getItem(int position)
        {
            return mAccounts.get(position);
        }
    }
}
