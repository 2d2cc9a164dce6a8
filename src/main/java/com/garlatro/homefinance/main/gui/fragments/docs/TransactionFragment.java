/*
 * Screen for one transaction, or for a series of transactions generated from a repeat schedule.
 * onCreate uses the arguments to pick the transaction: a copy dated now, an existing one to edit,
 * or a new one that starts from the last transaction of the type or a blank one, with optional
 * accounts. onCreateView wires the date and time buttons, plus either the done/auto controls of a
 * planned transaction or the repeat toggle. Picker dialogs report back through onActivityResult,
 * which updates the transaction date or the Repeat dates. On save, repeat mode walks the schedule
 * and hands each date to createTransaction; otherwise the base class saves the single transaction.
 */
package com.garlatro.homefinance.main.gui.fragments.docs;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Switch;
import android.widget.Toast;

import com.garlatro.homefinance.R;
import com.garlatro.homefinance.main.AppContext;
import com.garlatro.homefinance.main.AppManager;
import com.garlatro.homefinance.main.enums.TransactionType;
import com.garlatro.homefinance.main.gui.fragments.dialogfragments.DataPickerFragment;
import com.garlatro.homefinance.main.gui.fragments.dialogfragments.TimePickerFragment;
import com.garlatro.homefinance.main.gui.fragments.docs.abstracts.TransactionAbstractFragment;
import com.garlatro.homefinance.main.objects.docs.Transaction;
import com.garlatro.homefinance.main.objects.docs.abstracts.TransactionAbstract;
import com.garlatro.homefinance.main.utils.MyCalendar;
import com.garlatro.homefinance.main.utils.Repeat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class TransactionFragment extends TransactionAbstractFragment {

    /**
     * Back-stack tag from the class name and creation time in milliseconds, returned by
     * getBackStack.
     */
    private final String mBackStack = getClass().getName() + Calendar.getInstance().getTimeInMillis();

    private View mRootView, mDateTimeView, mPlannedView;
    private Button mDateBtn, mTimeBtn;
    /**
     * True while the repeat panel replaces the date/time row; it decides whether saving generates
     * a series. Because the instance is retained, this flag and mRepeat outlive a view rebuild,
     * and onCreateView restores the panel from them.
     */
    private boolean isRepeat = false;
    private Switch autoSw;

    private Repeat mRepeat;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);

        String transactionId = getArguments().getString("com.garlatro.homefinance.transaction_id");
        // Only the presence of the key counts, not its value.
        if (getArguments().containsKey("com.garlatro.homefinance.is_quick_transaction"))
            mIsQuickTransaction = true;
        if (transactionId != null) {
            if (getArguments().getBoolean("com.garlatro.homefinance.copy", false)) { //copy
                Transaction t = AppManager.get().getTransaction(transactionId);
                TransactionAbstract transactionAbstract = new Transaction(true);
                setTransaction(transactionAbstract);
                ((Transaction) transactionAbstract).setDate(new Date());
                transactionAbstract.setTransactionType(t.getTransactionType());
                transactionAbstract.setAccount(t.getAccount());
                if (t.getAccountTo() != null)
                    transactionAbstract.setAccountTo(t.getAccountTo());
                if (t.getCategory() != null)
                    transactionAbstract.setCategory(t.getCategory());
                transactionAbstract.setAmount(t.getAmount());
                transactionAbstract.setAmountTo(t.getAmountTo());
                if (t.getDescription() != null)
                    transactionAbstract.setDescription(t.getDescription());

            } else { //edit
                TransactionAbstract transactionAbstract = AppManager.get().getTransaction(transactionId);

                // An id with no stored transaction still opens the screen, with a blank new
                // transaction.
                if (transactionAbstract == null) {
                    transactionAbstract = new Transaction(true);
                }

                Transaction t = (Transaction) transactionAbstract;

                setTransaction(transactionAbstract);

                // The starting accounts are recorded as the previous ones only when none are
                // recorded yet, so opening the same object again does not overwrite an earlier
                // record.
                if (t.getPrevAccount() == null)
                    if (transactionAbstract.getAccount() != null)
                        t.setPrevAccount(transactionAbstract.getAccount());

                if (t.getPrevAccountTo() == null)
                    if (transactionAbstract.getAccountTo() != null)
                        t.setPrevAccountTo(transactionAbstract.getAccountTo());
            }

        } else {
            int transactionType = getArguments().getInt("com.garlatro.homefinance.transaction_type",
                    TransactionType.EXPENSE.getId());

            // Quick transactions skip the prefill from the last transaction of this type, except
            // money transfers; when no prefill is set, the null check below falls back to a blank
            // transaction.
            if (!mIsQuickTransaction || (transactionType == TransactionType.MONEY_TRANSFER.getId()))
                setTransaction(AppManager.get().getLastTransaction(TransactionType.getType(transactionType)));
            if (getTransaction() == null) {
                setTransaction(new Transaction(true));
                // A type id of 0 leaves the blank transaction's default type in place.
                if (transactionType != 0)
                    getTransaction().setTransactionType(TransactionType.getType(transactionType));
            }

            String accountId = getArguments().getString("com.garlatro.homefinance.account_id");
            if (accountId != null) {
                // Account ids passed in override any account taken from the prefill; the source
                // account is also kept in mAccount.
                mAccount = AppManager.get().getAccount(accountId);
                getTransaction().setAccount(mAccount);
            }

            String accountToId = getArguments().getString("com.garlatro.homefinance.account_to_id");
            if (accountToId != null) {
                getTransaction().setAccountTo(AppManager.get().getAccount(accountToId));
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated only once and reused when the retained fragment rebuilds its view,
        // so entered values stay; the lookups below run again on every call.
        if (mRootView == null) {
            mRootView = super.onCreateView(inflater, container,
                    R.layout.fragment_transaction);
        }

        Transaction transaction = (Transaction) getTransaction();

        mDateBtn = (Button) mRootView.findViewById(R.id.dateButton);
        mTimeBtn = (Button) mRootView.findViewById(R.id.timeButton);

        mDateTimeView = mRootView.findViewById(R.id.dateTime_LL);

        mPlannedView = mRootView.findViewById(R.id.plannedView);
        // The repeat panel starts hidden and is shown again below only when repeat mode was
        // already on.
        mPlannedView.setVisibility(View.GONE);

        final View imageRepeat_iv = mRootView.findViewById(R.id.repeat_imageView);
        View imageDone_iv = mRootView.findViewById(R.id.done_imageView);

        autoSw = (Switch) mRootView.findViewById(R.id.auto_SW);
        autoSw.setChecked(transaction.isAuto());

        // When the layout has no repeat image, neither the plan controls nor the repeat toggle get
        // wired; a planned transaction shows done and auto in place of the repeat toggle.
        if (imageRepeat_iv != null) {
            if (transaction.isPlan()) {
                imageRepeat_iv.setVisibility(View.GONE);
                imageDone_iv.setVisibility(View.VISIBLE);
                autoSw.setVisibility(View.VISIBLE);

                autoSw.setOnClickListener(this);
                imageDone_iv.setOnClickListener(this);

            } else {
                imageRepeat_iv.setVisibility(View.VISIBLE);
                imageDone_iv.setVisibility(View.GONE);
                // Restores repeat mode after a view rebuild; mRepeat is already set here because
                // isRepeat only becomes true in the toggle, which creates it.
                if (isRepeat) {
                    mDateTimeView.setVisibility(View.GONE);
                    mPlannedView.setVisibility(View.VISIBLE);
                    mRepeat.updateDates();
                }

                imageRepeat_iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Flips between the single date/time row and the repeat panel; the Repeat
                        // object is made on first use and kept, so its settings survive turning
                        // repeat off and on.
                        if (mPlannedView.getVisibility() == View.GONE) {
                            mDateTimeView.setVisibility(View.GONE);
                            mPlannedView.setVisibility(View.VISIBLE);
                            isRepeat = true;

                            if (mRepeat == null) {
                                mRepeat = new Repeat(mPlannedView, TransactionFragment.this);
                            }

                        } else {
                            isRepeat = false;
                            mDateTimeView.setVisibility(View.VISIBLE);
                            mPlannedView.setVisibility(View.GONE);
                        }
                    }
                });
            }
        }

        setOnClickListeners();
        updateDate();

        return mRootView;
    }

    private void setOnClickListeners() {
        mDateBtn.setOnClickListener(this);
        mTimeBtn.setOnClickListener(this);
    }


    private void updateDate() {
        // Date and time are one Date on the transaction, shown in two formats.
        mDateBtn.setText(dateFormat.format(((Transaction) getTransaction()).getDate()));
        mTimeBtn.setText(timeFormat.format(((Transaction) getTransaction()).getDate()));
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        FragmentManager fm = getFragmentManager();
        Transaction transaction = (Transaction) getTransaction();
        switch (view.getId()) {
            case R.id.dateButton:
                DataPickerFragment dateDialog = DataPickerFragment.newInstance(transaction.getDate());
                // The dialog returns its result to this fragment's onActivityResult under the
                // given request code.
                dateDialog.setTargetFragment(TransactionFragment.this, AppContext.REQUEST_DATE);
                dateDialog.show(fm, "date");
                break;
            case R.id.timeButton:
                TimePickerFragment timeDialog = TimePickerFragment.newInstance(transaction.getDate());
                timeDialog.setTargetFragment(TransactionFragment.this, AppContext.REQUEST_TIME);
                timeDialog.show(fm, "time");
                break;
            case R.id.auto_SW:
                // The auto flag follows the switch state at each click.
                transaction.setAuto(autoSw.isChecked());
                break;
            case R.id.done_imageView:
                // Done turns a planned transaction into a regular one dated now, saves it and
                // closes the screen.
                transaction.setPlan(false);
                transaction.setAuto(false);
                transaction.setDate(new Date());
                transaction.save(true);
                getFragmentManager().popBackStack();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker changes nothing.
        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        }
        switch (resultCode) {
            case (Activity.RESULT_OK):
                // 20/21: transaction date/time; 17/19: repeat begin date/time; 6: repeat end date; 18: yearly date
                switch (requestCode) {
                    case AppContext.REQUEST_DATE:
                        // If the date extra is missing, the current transaction time is kept.
                        Date selectedDate = new Date(data.getLongExtra("com.garlatro.homefinance.date",
                                ((Transaction) getTransaction()).getDate().getTime()));
                        ((Transaction) getTransaction()).setDate(selectedDate);
                        updateDate();
                        break;
                    case AppContext.REQUEST_TIME:
                        // The time picker returns a whole Date, which replaces the transaction
                        // date.
                        Date selectedTime = (Date) data.getSerializableExtra("com.garlatro.homefinance.time");
                        ((Transaction) getTransaction()).setDate(selectedTime);
                        updateDate();
                        break;
                    case AppContext.REQUEST_BEGIN_DATE:
                        if (mRepeat != null) {
                            // Each repeat result updates one Repeat date and refreshes its
                            // display; without a Repeat object the result is ignored.
                            Date date = new Date(data.getLongExtra("com.garlatro.homefinance.date", mRepeat.getBeginDate().getTimeInMillis()));
                            Calendar c = Calendar.getInstance();
                            c.setTime(date);
                            mRepeat.setBeginDate(c);
                            mRepeat.updateDates();
                        }
                        break;
                    case AppContext.REQUEST_TIME_DATE:
                        if (mRepeat != null) {
                            Date date = (Date) data.getSerializableExtra("com.garlatro.homefinance.time");
                            Calendar c = Calendar.getInstance();
                            c.setTime(date);
                            mRepeat.setBeginDate(c);
                            mRepeat.updateDates();
                        }
                        break;
                    case AppContext.REQUEST_END_DATE:
                        if (mRepeat != null) {
                            Date date = new Date(data.getLongExtra("com.garlatro.homefinance.date", mRepeat.getEndDate().getTimeInMillis()));
                            Calendar c = Calendar.getInstance();
                            c.setTime(date);
                            mRepeat.setEndDate(c);
                            mRepeat.updateDates();
                        }
                        break;
                    case AppContext.REQUEST_YEAR_DATE:
                        if (mRepeat != null) {
                            Date date = new Date(data.getLongExtra("com.garlatro.homefinance.date", mRepeat.getYearDate().getTimeInMillis()));
                            Calendar c = Calendar.getInstance();
                            c.setTime(date);
                            mRepeat.setYearDate(c);
                            mRepeat.updateDates();
                        }
                        break;
                }
                break;
        }
    }

    @Override
    public void saveItem() {
        // In repeat mode the base saveItem is skipped and the screen is only popped.
        if (isRepeat)
            getFragmentManager().popBackStack();
        else
            super.saveItem();
    }

    @Override
    protected void saveTransaction() {

        if (isRepeat) {
            if (!checkMatchFields())
                return;

            // In end-date mode a begin date after the end date is rejected before any transaction
            // is created.
            if (!mRepeat.isFinishAfter() && mRepeat.getBeginDate().after(mRepeat.getEndDate())) {
                Toast.makeText(mActivity, "Дата начала не может быть раньше даты окончания!", Toast.LENGTH_SHORT).show();
                return;
            }

            // The loops advance a clone, so the Repeat's own begin date stays unchanged.
            Calendar startDate = (Calendar) mRepeat.getBeginDate().clone();

            int beginDay;
            int endDay;

            switch (mRepeat.getTypeOfPeriod()) {
                case DAY:
                    // Every N days, for example count 3 every 2 days from the 1st creates the 1st,
                    // 3rd and 5th.
                    if (mRepeat.isFinishAfter()) {
                        for (int i = 1; i <= mRepeat.getCountRepeat(); i++) {
                            createTransaction(startDate);
                            startDate.add(Calendar.DAY_OF_MONTH, mRepeat.getEveryDay());
                        }
                    } else {
                        // In end-date mode only dates strictly before the end-day limit from
                        // MyCalendar.getEndDay are created.
                        Calendar calendarEndDay = MyCalendar.getEndDay(mRepeat.getEndDate());

                        while (startDate.before(calendarEndDay)) {
                            createTransaction(startDate);
                            startDate.add(Calendar.DAY_OF_MONTH, mRepeat.getEveryDay());
                        }
                    }
                    break;

                case WEEK:
                    // An empty weekday selection is rejected before any transaction is created.
                    ArrayList<Integer> weekDaysArray = mRepeat.getWeekDaysArray();
                    if (weekDaysArray.isEmpty()) {
                        Toast.makeText(mActivity, R.string.emptyDaysWeek, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if (mRepeat.isFinishAfter()) {
                        // Walks day by day from the current weekday up to day 7, creating on
                        // selected days and counting them in k, then skips (every-week − 1) extra
                        // weeks. Example with days {3,5}, count 3, every 1 week, starting on day
                        // 3: it creates day 3 and day 5, reaches day 1 of the next week, then
                        // creates day 3 there, and k reaching 4 stops it.
                        for (int k = 1; k <= mRepeat.getCountRepeat(); ) {
                            beginDay = MyCalendar.getDayOfWeek(startDate);
                            for (int i = beginDay; i <= 7; i++) {
                                if (k > mRepeat.getCountRepeat())
                                    break;
                                if (weekDaysArray.contains(i)) {
                                    createTransaction(startDate);
                                    k++;
                                }
                                startDate.add(Calendar.DAY_OF_MONTH, 1);
                            }
                            startDate.add(Calendar.DAY_OF_MONTH, (mRepeat.getEveryWeek() - 1) * 7);
                        }

                    } else {
                        Calendar calendarEndDay = MyCalendar.getEndDay(mRepeat.getEndDate());
                        while (startDate.before(calendarEndDay)) {
                            beginDay = MyCalendar.getDayOfWeek(startDate);
                            for (int i = beginDay; i <= 7; i++) {

                                // Stops part-way through a week once the end limit is reached.
                                if (!startDate.before(calendarEndDay))
                                    break;
                                if (weekDaysArray.contains(i)) {
                                    createTransaction(startDate);
                                }
                                startDate.add(Calendar.DAY_OF_MONTH, 1);
                            }
                            startDate.add(Calendar.DAY_OF_MONTH, (mRepeat.getEveryWeek() - 1) * 7);
                        }
                    }
                    break;

                case MONTH:
                    // Same walk over days of the month up to the month's real last day, with no
                    // interval skip. Example with days {15}, count 2, starting 10 March: it
                    // creates 15 March, walks on to 1 April, and creates 15 April.
                    ArrayList<Integer> monthDaysArray = mRepeat.getMonthDaysArray();
                    if (monthDaysArray.isEmpty()) {
                        Toast.makeText(mActivity, R.string.emptyDaysMonth, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if (mRepeat.isFinishAfter()) {
                        for (int k = 1; k <= mRepeat.getCountRepeat(); ) {
                            beginDay = startDate.get(Calendar.DAY_OF_MONTH);
                            endDay = startDate.getActualMaximum(Calendar.DAY_OF_MONTH);
                            for (int i = beginDay; i <= endDay; i++) {
                                if (k > mRepeat.getCountRepeat())
                                    break;
                                if (monthDaysArray.contains(i)) {
                                    createTransaction(startDate);
                                    k++;
                                }
                                startDate.add(Calendar.DAY_OF_MONTH, 1);
                            }
                        }

                    } else {
                        Calendar calendarEndDay = MyCalendar.getEndDay(mRepeat.getEndDate());
                        while (startDate.before(calendarEndDay)) {
                            beginDay = startDate.get(Calendar.DAY_OF_MONTH);
                            endDay = startDate.getActualMaximum(Calendar.DAY_OF_MONTH);
                            for (int i = beginDay; i <= endDay; i++) {
                                if (!startDate.before(calendarEndDay)) {
                                    break;
                                }
                                if (monthDaysArray.contains(i)) {
                                    createTransaction(startDate);
                                }
                                startDate.add(Calendar.DAY_OF_MONTH, 1);
                            }
                        }
                    }
                    break;

                case YEAR:
                    // The first yearly date takes the month and day from the yearly date, and the
                    // year and time from the begin date; if it falls before the begin date it
                    // moves a year on. Example: begin 10 June, yearly date 1 March, gives 1 March
                    // of the next year.
                    Calendar c = mRepeat.getYearDate();
                    Calendar newDate = Calendar.getInstance();
                    newDate.set(startDate.get(Calendar.YEAR), c.get(Calendar.MONTH),
                            c.get(Calendar.DAY_OF_MONTH), startDate.get(Calendar.HOUR_OF_DAY),
                            startDate.get(Calendar.MINUTE), startDate.get(Calendar.SECOND));

                    if (newDate.before(startDate))
                        newDate.add(Calendar.YEAR, 1);

                    if (mRepeat.isFinishAfter()) {
                        for (int i = 1; i <= mRepeat.getCountRepeat(); i++) {
                            createTransaction(newDate);
                            newDate.add(Calendar.YEAR, 1);
                        }

                    } else {
                        Calendar calendarEndDay = MyCalendar.getEndDay(mRepeat.getEndDate());

                        while (newDate.before(calendarEndDay)) {
                            createTransaction(newDate);
                            newDate.add(Calendar.YEAR, 1);
                        }
                    }
                    break;
            }

            // Leaves the screen after the whole series is saved; the edited transaction itself is
            // not saved on this path.
            getFragmentManager().popBackStack();

        } else super.saveTransaction();
    }

    /**
     * Saves one copy of the edited transaction at the given date. A future date is always planned
     * and takes auto from Repeat. A date now or past is planned only when Repeat is not auto;
     * otherwise it is saved as a regular transaction. Calendar.getTime gives a separate Date, so
     * the caller moving startDate on afterwards does not change it.
     */
    private void createTransaction(Calendar startDate) {
        Transaction transaction;
        transaction = new Transaction(true);
        copyTransaction(getTransaction(), transaction);

        Calendar calendarNow = Calendar.getInstance();
        Date date = startDate.getTime();

        transaction.setDate(date);

        if (startDate.after(calendarNow)) {
            transaction.setAuto(mRepeat.isAuto());
            transaction.setPlan(true);

        } else {
            if (!mRepeat.isAuto()) {
                transaction.setPlan(true);
            }
        }

        transaction.save(true);
    }

    /**
     * Copies the shared fields only; date, plan and auto are set by the caller.
     */
    private void copyTransaction(TransactionAbstract tempT, Transaction transaction) {
        transaction.setTransactionType(tempT.getTransactionType());
        transaction.setAccount(tempT.getAccount());
        transaction.setAccountTo(tempT.getAccountTo());
        transaction.setCategory(tempT.getCategory());
        transaction.setAmount(tempT.getAmount());
        transaction.setAmountTo(tempT.getAmountTo());
        transaction.setDescription(tempT.getDescription());

    }

    @Override
    public String getBackStack() {
        return mBackStack;
    }
}
