/*
 * Edits one budget record: onCreate either loads a budget by id or builds a new one that covers
 * the current month, then fills it from optional category, amount and period arguments. Each field
 * is changed through a picker. Dialogs on tablets and calculators return their values through
 * onActivityResult. Phone list screens are read back in onResume from ids placed in this
 * fragment's arguments. Any change to the period type, period count or either date goes through
 * updateEndDateByBeginDate, which snaps the end date to the end of a whole number of periods.
 * saveItem then checks the record, persists it and pops the back stack.
 */
package com.garlatro.homefinance.main.gui.fragments.docs;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.garlatro.homefinance.R;
import com.garlatro.homefinance.main.AppContext;
import com.garlatro.homefinance.main.AppManager;
import com.garlatro.homefinance.main.enums.TransactionType;
import com.garlatro.homefinance.main.enums.TypeOfPeriod;
import com.garlatro.homefinance.main.gui.fragments.common.abstracts.MyFragmentItem;
import com.garlatro.homefinance.main.gui.fragments.dialogfragments.CalcFragment;
import com.garlatro.homefinance.main.gui.fragments.dialogfragments.CategoriesListDialogFragment;
import com.garlatro.homefinance.main.gui.fragments.dialogfragments.CurrencyDialogFragment;
import com.garlatro.homefinance.main.gui.fragments.dialogfragments.DataPickerFragment;
import com.garlatro.homefinance.main.gui.fragments.dialogfragments.PeriodDialogFragment;
import com.garlatro.homefinance.main.gui.fragments.list.CategoriesListFragment;
import com.garlatro.homefinance.main.gui.fragments.list.CurrenciesListFragment;
import com.garlatro.homefinance.main.objects.docs.Budget;
import com.garlatro.homefinance.main.objects.references.Category;
import com.garlatro.homefinance.main.utils.CommonUtils;
import com.garlatro.homefinance.main.utils.ImageUtils;
import com.garlatro.homefinance.main.utils.MyCalendar;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class BudgetFragment extends MyFragmentItem implements View.OnClickListener {
    /**
     * Argument key for the id of an existing budget. When it is present, onCreate loads that
     * budget instead of building a new one.
     */
    public static final String EXTRA_BUDGET_ID = "com.garlatro.homefinance.main.gui.fragments.budget_id";
    private static final String DIALOG_DATE = "date";

    /**
     * Date format for the default locale, used to print the begin and end dates on their buttons.
     */
    private final DateFormat dateFormat = DateFormat.getDateInstance();

    /**
     * Adds the creation time in milliseconds, so each instance of this fragment returns its own
     * back stack name from getBackStack.
     */
    private final String BACK_STACK = "BudgetFragment" + Calendar.getInstance().getTimeInMillis();

    private View categoryBtn;
    private TextView categoryTxtView;
    private ImageView imageView;
    private View currencyBtn;
    private TextView currencyTxtView;
    private TextView countPeriodTxtView;
    private TextView typeOfPeriodTxtView;
    private TextView amountTxtView;
    private TextView beginPeriodBtn;
    private TextView endPeriodBtn;


    /**
     * The budget under edit. Every picker result is written straight into it, and saveItem or
     * deleteItem acts on it.
     */
    private Budget mBudget;
    /**
     * Transaction type passed to the category pickers, so they list categories of this type.
     */
    private TransactionType mType;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // A retained instance survives activity recreation, so mBudget and the values picked so
        // far are not rebuilt from the arguments.
        setRetainInstance(true);

        Bundle b = getArguments();

        // With no type id in the arguments, the type defaults to EXPENSE.
        mType = TransactionType.getType(b.getInt("com.garlatro.homefinance.transaction_type_id", TransactionType.EXPENSE.getId()));

        if (getArguments().containsKey(EXTRA_BUDGET_ID)) {
            mBudget = AppManager.get().getBudget(b.getString(EXTRA_BUDGET_ID));
        } else {
            // A new budget starts as one MONTH period running from the first to the last moment of
            // the current month, in the main currency.
            mBudget = new Budget(true);
            mBudget.setCurrency(AppManager.getMainCurrency());
            mBudget.setCountPeriod(1);
            mBudget.setTypeOfPeriod(TypeOfPeriod.MONTH);
            mBudget.setBeginDate(MyCalendar.getBeginMonth(Calendar.getInstance()));
            mBudget.setEndDate(MyCalendar.getEndMonth(Calendar.getInstance()));

            // A category id in the arguments pre-fills the category and amount. A missing amount
            // key reads as 0.0, which leaves the amount empty.
            if (getArguments().containsKey("com.garlatro.homefinance.category_id")) {
                mBudget.setCategory(AppManager.get().getCategory(getArguments().getString("com.garlatro.homefinance.category_id")));
                mBudget.setAmount(getArguments().getDouble("com.garlatro.homefinance.amount"));

                // The period bounds are set on the Calendar objects the budget already holds. If
                // either millisecond key is missing, that bound becomes epoch 0. The period type
                // defaults to MONTH when its id is absent.
                if (getArguments().containsKey("com.garlatro.homefinance.type_of_period")) {
                    Long beginCalendar = b.getLong("com.garlatro.homefinance.begin_period", 0);
                    mBudget.getBeginDate().setTimeInMillis(beginCalendar);
                    Long endCalendar = b.getLong("com.garlatro.homefinance.end_period");
                    mBudget.getEndDate().setTimeInMillis(endCalendar);

                    mBudget.setTypeOfPeriod(TypeOfPeriod.getType(b.getInt("com.garlatro.homefinance.type_of_period",
                            TypeOfPeriod.MONTH.getId())));
                }
            } else {
                // With no category supplied, the picker opens at once from onCreate, before this
                // fragment has built its view.
                selectCategory();
            }

        }
    }

    /**
     * On tablets the picker is a dialog that returns its choice through onActivityResult with
     * REQUEST_CATEGORY. On phones the host swaps in a list screen, and updateCategory picks up the
     * result in onResume.
     */
    private void selectCategory() {
        Bundle args = new Bundle();
        args.putBoolean("com.garlatro.homefinance.show_deleted", false);
        args.putInt("com.garlatro.homefinance.transaction_type_id", mType.getId());
        if (AppManager.get().isTablet()) {
            CategoriesListDialogFragment fragment = new CategoriesListDialogFragment();
            fragment.setTargetFragment(this, AppContext.REQUEST_CATEGORY);
            fragment.setArguments(args);
            fragment.show(getFragmentManager(), "com.garlatro.homefinance.main_currency");
        } else {
            mCallBacks.onSelectItem(this, new CategoriesListFragment(), args);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.budget, container, false);

        // The cross "up" indicator and the title are set only when this screen is not shown next
        // to the main screen in a master layout.
        if (!AppManager.get().isMainScreenInMasterFragment(mActivity)) {
            ActionBar actionBar = mActivity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeAsUpIndicator(R.mipmap.ic_cross);
                actionBar.setTitle(R.string.budget);
            }
        }

        categoryBtn = layout.findViewById(R.id.category_Btn);
        currencyBtn = layout.findViewById(R.id.currency_Btn);

        categoryTxtView = (TextView) layout.findViewById(R.id.category_textView);
        currencyTxtView = (TextView) layout.findViewById(R.id.currency_textView);
        countPeriodTxtView = (TextView) layout.findViewById(R.id.countPeriod_textView);
        typeOfPeriodTxtView = (TextView) layout.findViewById(R.id.typeOfPeriod_editText);
        amountTxtView = (TextView) layout.findViewById(R.id.amount_textView);
        beginPeriodBtn = (TextView) layout.findViewById(R.id.beginPeriod_Btn);
        endPeriodBtn = (TextView) layout.findViewById(R.id.endPeriod_Btn);
        imageView = (ImageView) layout.findViewById(R.id.imageViewBtn);

        ImageView saveBtn = (ImageView) layout.findViewById(R.id.save_imageView);
        ImageView deleteBtn = (ImageView) layout.findViewById(R.id.delete_imageView);
        // The listeners are attached before the views are filled. This call also decides whether
        // the delete button is shown.
        setOnClickListeners(saveBtn, deleteBtn);
        updateCategoryView();
        updateCurrencyView();
        updateBeginDateView();
        updateEndDateView();
        updateAmount();
        updateCountPeriod();
        updateTypeOfPeriod();

        // Colours the two date buttons to show whether the loaded period is valid.
        checkPeriods();

        return layout;
    }

    /**
     * Shows the localized name of the period type. Any type outside the five listed cases is reset
     * to MONTH on the budget itself.
     */
    private void updateTypeOfPeriod() {

        String type = "";

        switch (mBudget.getTypeOfPeriod()) {

            case DAY:

                type = mActivity.getString(R.string.Day);

                break;
            case WEEK:

                type = mActivity.getString(R.string.Week);

                break;
            case MONTH:

                type = mActivity.getString(R.string.Month);

                break;
            case QUARTER:

                type = mActivity.getString(R.string.Quarter);

                break;
            case YEAR:

                type = mActivity.getString(R.string.Year);

                break;

            default:
                mBudget.setTypeOfPeriod(TypeOfPeriod.MONTH);
                type = mActivity.getString(R.string.Month);

                break;
        }

        typeOfPeriodTxtView.setText(type);

    }

    /**
     * Applies a currency id that a phone list screen left in the arguments. Unlike updateCategory,
     * this method leaves the key in place, so every later resume sets the currency from it again.
     */
    private void updateCurrency() {
        String curId = getArguments().getString("com.garlatro.homefinance.main.gui.fragments.currency");
        if (curId != null) {
            mBudget.setCurrency(AppManager.get().getCurrency(curId, new Date()));
            updateCurrencyView();
        }
        // Runs even when no id was found, so the amount text always matches the current currency.
        updateAmount();
    }

    /**
     * The amount text contains the currency, so it is redrawn whenever the currency changes.
     */
    private void updateCurrencyView() {
        if (mBudget.getCurrency() != null) {
            currencyTxtView.setText(mBudget.getCurrency().getName());
        } else {
            currencyTxtView.setText("");
        }
        updateAmount();
    }

    private void updateCountPeriod() {
        countPeriodTxtView.setText(String.valueOf(mBudget.getCountPeriod()));
    }

    /**
     * A new budget has nothing to delete, so its delete button is hidden rather than given a
     * listener.
     */
    private void setOnClickListeners(ImageView saveButton, ImageView deleteButton) {
        categoryBtn.setOnClickListener(this);
        currencyBtn.setOnClickListener(this);
        amountTxtView.setOnClickListener(this);
        typeOfPeriodTxtView.setOnClickListener(this);
        beginPeriodBtn.setOnClickListener(this);
        endPeriodBtn.setOnClickListener(this);
        countPeriodTxtView.setOnClickListener(this);

        saveButton.setOnClickListener(this);
        if (mBudget.isNew()) {
            deleteButton.setVisibility(View.GONE);
        } else {
            deleteButton.setOnClickListener(this);
        }
    }

    @Override
    public String getBackStack() {
        return BACK_STACK;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.save_imageView:
                saveItem();
                break;

            case R.id.category_Btn:
                selectCategory();
                break;
            case R.id.delete_imageView:
                deleteItem();
                break;

            // The period count is edited in the calculator as a double. The result comes back
            // under REQUEST_CALC_COUNT and is truncated to an int there.
            case R.id.countPeriod_textView:
                FragmentManager manager3 = getFragmentManager();
                CalcFragment dialog3 = new CalcFragment();

                Bundle args3 = new Bundle();
                args3.putDouble("com.garlatro.homefinance.main.gui.fragments.calc.amount", mBudget.getCountPeriod());
                dialog3.setArguments(args3);

                dialog3.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
                dialog3.setTargetFragment(this, AppContext.REQUEST_CALC_COUNT);
                dialog3.show(manager3, "com.garlatro.homefinance.calc");

                break;

            case R.id.typeOfPeriod_editText:
                FragmentManager manager2 = getFragmentManager();
                PeriodDialogFragment dialog2 = PeriodDialogFragment.newInstance(false);

                dialog2.setTargetFragment(this, AppContext.REQUEST_TYPE_OF_PERIOD);
                dialog2.show(manager2, "com.garlatro.homefinance.choose_type_of_period");

                break;

            // Both date pickers use the same dialog tag. Their results are told apart only by the
            // request code.
            case R.id.beginPeriod_Btn:
                FragmentManager manager2Begin = getFragmentManager();
                DataPickerFragment dialog2Begin = DataPickerFragment.newInstance(mBudget.getBeginDate().getTime());

                dialog2Begin.setTargetFragment(this, AppContext.REQUEST_START_DATE);
                dialog2Begin.show(manager2Begin, DIALOG_DATE);

                break;

            case R.id.endPeriod_Btn:
                FragmentManager manager2End = getFragmentManager();
                DataPickerFragment dialog2End = DataPickerFragment.newInstance(mBudget.getEndDate().getTime());

                dialog2End.setTargetFragment(this, AppContext.REQUEST_END_DATE);
                dialog2End.show(manager2End, DIALOG_DATE);

                break;

            case R.id.amount_textView:
                fillAmount();
                break;

            // Tablets pick the currency in a dialog that answers through onActivityResult. Phones
            // open a list screen with no arguments, and updateCurrency reads its result in
            // onResume.
            case R.id.currency_Btn:
                if (AppManager.get().isTablet()) {
                    FragmentManager manager = getFragmentManager();
                    CurrencyDialogFragment dialog = new CurrencyDialogFragment();
                    dialog.setTargetFragment(this, AppContext.REQUEST_CURRENCY);
                    dialog.show(manager, "com.garlatro.homefinance.main_currency");
                } else {
                    mCallBacks.onSelectItem(this, new CurrenciesListFragment(), null);
                }
                break;
        }
    }

    /**
     * Opens the calculator seeded with the current amount. The result returns under
     * REQUEST_CALC_AMOUNT.
     */
    private void fillAmount() {
        FragmentManager manager = getFragmentManager();
        CalcFragment dialog = new CalcFragment();

        Bundle args = new Bundle();
        args.putDouble("com.garlatro.homefinance.main.gui.fragments.calc.amount", mBudget.getAmount());
        dialog.setArguments(args);

        dialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        dialog.setTargetFragment(this, AppContext.REQUEST_CALC_AMOUNT);
        dialog.show(manager, "com.garlatro.homefinance.calc");
    }

    /**
     * Reads results that phone list screens left in the arguments. The currency is applied before
     * the category, so an amount prompt from updateCategory shows the new currency.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateCurrency();
        updateCategory();
    }

    /**
     * Only a saved budget is deleted. The screen closes in every case, and tablets are told to
     * refresh their item list.
     */
    private void deleteItem() {
        if (!mBudget.isNew()) {
            mBudget.delete();
            Toast.makeText(mActivity, R.string.deleted, Toast.LENGTH_SHORT).show();
        }
        if (AppManager.get().isTablet()) {
            mCallBacks.onItemUpdated();
        }
        getFragmentManager().popBackStack();
    }

    /**
     * Only new budgets must have a non-zero amount and a category. Both toasts can appear together
     * before returning. The date check applies to every budget and returns silently; the red dates
     * drawn by checkPeriods are the only sign of why saving did nothing.
     */
    @Override
    public void saveItem() {

        if (mBudget.isNew()) {
            boolean isError = false;

            if (mBudget.getAmount() == 0.) {
                Toast.makeText(mActivity, R.string.empty_amount, Toast.LENGTH_SHORT).show();
                isError = true;
            }

            if (mBudget.getCategory() == null) {
                Toast.makeText(mActivity, R.string.empty_category, Toast.LENGTH_SHORT).show();
                isError = true;
            }

            if (isError) {
                return;
            }
        }

        if (mBudget.getEndDate().before(mBudget.getBeginDate())) {
            return;
        }

        mBudget.save(true);
        Toast.makeText(mActivity, R.string.saved, Toast.LENGTH_SHORT).show();

        if (AppManager.get().isTablet()) {
            mCallBacks.onItemUpdated();
        }

        getFragmentManager().popBackStack();
    }

    /**
     * Handles the results of the dialogs and calculators started with this fragment as their
     * target. A cancelled result returns at once, and any result code other than RESULT_OK is
     * ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        }

        switch (resultCode) {

            case Activity.RESULT_OK:

                switch (requestCode) {
                    // After a category is picked, the amount calculator opens at once if the
                    // amount is still zero.
                    case AppContext.REQUEST_CATEGORY:
                        String catId = data.getStringExtra("com.garlatro.homefinance.main.gui.fragments.category");
                        if (catId != null) {
                            Category category = AppManager.get().getCategory(catId);
                            mBudget.setCategory(category);
                            updateCategoryView();
                            if (mBudget.getAmount() == 0) {
                                fillAmount();
                            }
                        }
                        // falls through to the currency handling
                    case AppContext.REQUEST_CURRENCY:
                        // This extra is also read for a category result that falls through to
                        // here. When the intent carries no currency id, nothing changes.
                        String curId = data.getStringExtra("com.garlatro.homefinance.currency_id");
                        if (curId != null) {
                            mBudget.setCurrency(AppManager.get().getCurrency(curId, new Date()));
                            updateCurrencyView();
                        }
                        break;
                    case AppContext.REQUEST_CALC_AMOUNT:

                        // A missing extra reads as 0, which clears the amount and blanks its text.
                        double query = data.getDoubleExtra("com.garlatro.homefinance.main.gui.fragments.calc.amount", 0);

                        mBudget.setAmount(query);

                        updateAmount();

                        break;

                    case AppContext.REQUEST_TYPE_OF_PERIOD:
                        // The end date is snapped using the new type before the type text is
                        // redrawn.
                        mBudget.setTypeOfPeriod(TypeOfPeriod.getType(data.getIntExtra("com.garlatro.homefinance.type_of_period", 0)));

                        updateEndDateByBeginDate();
                        updateTypeOfPeriod();
                        break;
                    case AppContext.REQUEST_CALC_COUNT:

                        double count = data.getDoubleExtra("com.garlatro.homefinance.main.gui.fragments.calc.amount", 0);
                        // The count is cut to an int before it is checked. For example, 2.7
                        // becomes 2, while 0.5 becomes 0 and is rejected, so the old count stays.
                        if ((int) count < 1) {
                            break;
                        }

                        mBudget.setCountPeriod((int) count);

                        updateEndDateByBeginDate();
                        updateCountPeriod();

                        break;

                    case AppContext.REQUEST_START_DATE:
                        // If the picker sent no date, the begin date falls back to the start of
                        // today. Either way, the value is normalized through
                        // MyCalendar.getBeginDay before it is stored.
                        Calendar beginC = Calendar.getInstance();
                        MyCalendar.getBeginDay(beginC);

                        beginC.setTimeInMillis(
                                data.getLongExtra("com.garlatro.homefinance.date", beginC.getTimeInMillis()));

                        MyCalendar.getBeginDay(beginC);
                        mBudget.setBeginDate(beginC);

                        // The end date is snapped first, because the new begin date can move it.
                        // The colours are rechecked after both date texts are redrawn.
                        updateEndDateByBeginDate();
                        updateBeginDateView();
                        checkPeriods();

                        break;

                    case AppContext.REQUEST_END_DATE:
                        // Works like the start-date case but uses MyCalendar.getEndDay. The end
                        // text is not redrawn here because updateEndDateByBeginDate redraws it.
                        Calendar calendarEnd = Calendar.getInstance();
                        MyCalendar.getEndDay(calendarEnd);

                        calendarEnd.setTimeInMillis(
                                data.getLongExtra("com.garlatro.homefinance.date", calendarEnd.getTimeInMillis()));

                        MyCalendar.getEndDay(calendarEnd);
                        mBudget.setEndDate(calendarEnd);

                        updateEndDateByBeginDate();
                        checkPeriods();

                        break;
                }

                break;
        }
    }

    // Moves the end date onto the end of a whole number of periods counted from the begin date
    private void updateEndDateByBeginDate() {
        // periodEnd is the last millisecond of the first period. For example, a begin of Jan 1
        // 00:00 with MONTH and count 1 gives Jan 31 23:59:59.999.
        Calendar periodEnd = MyCalendar.getNewCalendar(mBudget.getBeginDate());
        addPeriod(periodEnd);

        // An end inside the first period is pushed out to the end of that period, so a budget
        // always spans at least one full period.
        if (mBudget.getEndDate().before(periodEnd)) {
            mBudget.setEndDate(periodEnd);
        } else {
            // end2 walks from one period end to the next, and end1 keeps the previous one. end2 is
            // the same object as periodEnd, which is not read again.
            Calendar end2 = periodEnd;
            Calendar end1 = MyCalendar.getNewCalendar(periodEnd);

            while (end2.before(mBudget.getEndDate())) {
                end1.setTimeInMillis(end2.getTimeInMillis());
                // Stepping 1 ms to the start of the next period before adding keeps month lengths
                // right. Jan 31 23:59:59.999 goes to Feb 1, then to Feb 28 23:59:59.999 in a
                // non-leap year. Adding a month to Jan 31 directly would not land on that date.
                end2.add(Calendar.MILLISECOND, 1);
                addPeriod(end2);
            }

            // This rounds down to the last whole period end. With an end date of Mar 15, end2
            // stops at Mar 31 and end1 holds Feb 28 23:59:59.999, which becomes the new end. An
            // end that lands exactly on a period end is kept. Calendar.equals also compares
            // calendar settings, not only the instant.
            if (end1.before(mBudget.getEndDate())) {
                if (!end2.equals(mBudget.getEndDate())) {
                    mBudget.setEndDate(end1);
                }
            }
        }

        updateEndDateView();
    }

    /**
     * Moves c forward by the budget's count of periods and then back 1 ms, so c lands on the last
     * millisecond of that span. For example, WEEK with count 2 adds 14 days. A type not listed
     * only subtracts the millisecond.
     */
    private void addPeriod(Calendar c) {
        int countPeriod = mBudget.getCountPeriod();
        switch (mBudget.getTypeOfPeriod()) {

            case DAY:

                c.add(Calendar.DAY_OF_MONTH, countPeriod);

                break;
            case WEEK:

                c.add(Calendar.DAY_OF_MONTH, countPeriod * 7);

                break;
            case MONTH:

                c.add(Calendar.MONTH, countPeriod);

                break;
            case QUARTER:

                c.add(Calendar.MONTH, countPeriod * 3);

                break;
            case YEAR:

                c.add(Calendar.YEAR, countPeriod);

                break;

            default:

                break;
        }
        c.add(Calendar.MILLISECOND, -1);
    }

    /**
     * A zero amount shows as empty text rather than a formatted zero.
     */
    private void updateAmount() {
        if (mBudget.getAmount() == 0) {
            amountTxtView.setText("");
        } else {
            amountTxtView
                    .setText(CommonUtils.getAmountWithCurrency(mBudget.getAmount(), mBudget.getCurrency()));
        }
    }

    private void updateBeginDateView() {
        beginPeriodBtn.setText(dateFormat.format(mBudget.getBeginDate().getTime()));
    }

    private void updateEndDateView() {
        endPeriodBtn.setText(dateFormat.format(mBudget.getEndDate().getTime()));
    }

    /**
     * Applies a category id that a phone list screen left in the arguments. The key is removed, so
     * the id is applied only once. The amount calculator opens if the amount is still zero.
     */
    public void updateCategory() {
        String catId = getArguments().getString("com.garlatro.homefinance.main.gui.fragments.category");
        if (catId != null) {
            getArguments().remove("com.garlatro.homefinance.main.gui.fragments.category");
            Category category = AppManager.get().getCategory(catId);
            mBudget.setCategory(category);
            updateCategoryView();
            if (mBudget.getAmount() == 0) {
                fillAmount();
            }
        }
    }

    /**
     * Without a category, the name is cleared but the image keeps its current visibility and
     * bitmap.
     */
    private void updateCategoryView() {
        Category category = mBudget.getCategory();
        if (category != null) {
            categoryTxtView.setText(mBudget.getCategory().getName());
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageBitmap(CommonUtils.getImageBitmap(category.getImage()));
        } else {
            categoryTxtView.setText("");
        }
    }

    /**
     * Uses the same test that makes saveItem refuse to save: red when the end is before the begin,
     * dark green otherwise.
     */
    private void checkPeriods() {
        if (mBudget.getEndDate().before(mBudget.getBeginDate())) {
            beginPeriodBtn.setTextColor(ImageUtils.getColor(R.color.red));
            endPeriodBtn.setTextColor(ImageUtils.getColor(R.color.red));
        } else {
            beginPeriodBtn.setTextColor(ImageUtils.getColor(R.color.green_dark));
            endPeriodBtn.setTextColor(ImageUtils.getColor(R.color.green_dark));
        }
    }
}
