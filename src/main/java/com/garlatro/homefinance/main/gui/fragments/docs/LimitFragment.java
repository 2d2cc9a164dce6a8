/*
 * Shows and edits one spending limit: an amount, a currency and a begin and end date. onCreate
 * loads the limit or builds a new one, and onCreateView binds the widgets and fills them through
 * the update methods. onClick opens a date picker, the calculator or the currency list, and the
 * picked values return through onActivityResult or onResume into the shared mLimit before the
 * matching view is refreshed. saveItem refuses a zero amount, a reversed period or a period that
 * overlaps another stored limit, then saves. Save and delete both pop the back stack down to the
 * list fragment that opened this screen.
 */
package com.garlatro.homefinance.main.gui.fragments.docs;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.Color;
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
import com.garlatro.homefinance.main.database.wrappers.LimitCursor;
import com.garlatro.homefinance.main.gui.fragments.common.abstracts.MyFragmentItem;
import com.garlatro.homefinance.main.gui.fragments.dialogfragments.CalcFragment;
import com.garlatro.homefinance.main.gui.fragments.dialogfragments.DataPickerFragment;
import com.garlatro.homefinance.main.gui.fragments.list.CurrenciesListFragment;
import com.garlatro.homefinance.main.gui.fragments.list.LimitsListFragment;
import com.garlatro.homefinance.main.objects.docs.Limit;
import com.garlatro.homefinance.main.utils.FormatDecimal;
import com.garlatro.homefinance.main.utils.ImageUtils;
import com.garlatro.homefinance.main.utils.MyCalendar;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class LimitFragment extends MyFragmentItem implements View.OnClickListener
{
    /**
     * Tag shared by both date picker dialogs; only one of them is shown at a time.
     */
    private static final String DIALOG_DATE = "date";
    public static final String EXTRA_LIMIT_ID = "com.garlatro.homefinance.limit_id";
    /**
     * The limit being edited. Because setRetainInstance is on, this object and its unsaved changes
     * survive a configuration change.
     */
    private Limit mLimit;
    private TextView mAmountETxt, mBeginPeriodBtn, mEndPeriodBtn, mCurrencyBtn;
    /**
     * The class name plus the creation time in milliseconds, so instances created at different
     * milliseconds get different back stack names.
     */
    private final String mBackStack = LimitFragment.class.getSimpleName() + Calendar.getInstance().getTimeInMillis();
    private final DateFormat dateFormat = DateFormat.getDateInstance();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        setRetainInstance(true);
        Bundle args = getArguments();
        // getArguments is used without a null check, so callers must always pass a Bundle, even
        // for a new limit.
        if (args.getString(EXTRA_LIMIT_ID) != null)
        {
            String LimitId = args.getString(EXTRA_LIMIT_ID);
            mLimit = AppManager.get().getLimit(LimitId);
        }
        else
        {
            // For a new limit the period defaults to the current month, from its first day to its
            // last, and the currency defaults to the main currency.
            mLimit = new Limit(true);
            mLimit.setBeginPeriod(MyCalendar.getBeginMonth(Calendar.getInstance()));
            mLimit.setEndPeriod(MyCalendar.getEndMonth(Calendar.getInstance()));
            mLimit.setCurrency(AppManager.getMainCurrency());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.limit, parent, false);
        // The action bar is set up only when the main screen is not shown in the master fragment;
        // a cross replaces the usual up arrow.
        if (!AppManager.get().isMainScreenInMasterFragment(mActivity))
        {
            ActionBar actionBar = mActivity.getSupportActionBar();
            if (actionBar != null)
            {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setTitle(R.string.limits);
                actionBar.setHomeAsUpIndicator(R.mipmap.ic_cross);
            }
        }
        mAmountETxt = v.findViewById(R.id.amount_editText);
        mBeginPeriodBtn = v.findViewById(R.id.beginPeriod_Btn);
        mEndPeriodBtn = v.findViewById(R.id.endPeriod_Btn);
        mCurrencyBtn = v.findViewById(R.id.currency_Btn);
        ImageView mSaveImgView = v.findViewById(R.id.save_imageView);
        ImageView mDeleteImgView = v.findViewById(R.id.delete_imageView);
        mSaveImgView.setOnClickListener(this);
        mDeleteImgView.setOnClickListener(this);
        // The update calls come after findViewById, because each one writes to a field assigned
        // above.
        setOnClickListeners();
        updateBeginPeriod();
        updateEndPeriod();
        updateCurrency();
        updateValue();
        return v;
    }

    private void setOnClickListeners()
    {
        mBeginPeriodBtn.setOnClickListener(this);
        mEndPeriodBtn.setOnClickListener(this);
        mCurrencyBtn.setOnClickListener(this);
        mAmountETxt.setOnClickListener(this);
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
            case R.id.save_imageView:
                saveItem();
                break;
            case R.id.beginPeriod_Btn:
            {
                // The date picker gets the current begin date and reports back through
                // onActivityResult under REQUEST_START_DATE, because this fragment is its target.
                FragmentManager fm = getFragmentManager();
                DataPickerFragment dialog = DataPickerFragment.newInstance(mLimit.getBeginPeriod().getTime());
                dialog.setTargetFragment(this, AppContext.REQUEST_START_DATE);
                dialog.show(fm, DIALOG_DATE);
            }
            break;
            case R.id.endPeriod_Btn:
            {
                FragmentManager fm = getFragmentManager();
                DataPickerFragment dialog = DataPickerFragment.newInstance(mLimit.getEndPeriod().getTime());
                dialog.setTargetFragment(this, AppContext.REQUEST_END_DATE);
                dialog.show(fm, DIALOG_DATE);
            }
            break;
            case R.id.currency_Btn:
                // The currency list is opened through the host callbacks. No result comes back
                // here; onResume reads a currency id from this fragment's arguments.
                mCallBacks.onSelectItem(this, new CurrenciesListFragment(), null);
                break;
            case R.id.delete_imageView:
                deleteItem();
                break;
            case R.id.amount_editText:
                FragmentManager fm = getFragmentManager();
                CalcFragment dialog = new CalcFragment();
                Bundle args = new Bundle();
                // The calculator opens with the current amount and returns the new one under
                // REQUEST_CALC_AMOUNT, which onActivityResult reads under the same key.
                args.putDouble("com.garlatro.homefinance.main.gui.fragments.calc.amount", mLimit.getValue());
                dialog.setArguments(args);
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
        Bundle args = getArguments();
        // This runs on every resume, so a currency id in the arguments is looked up again each
        // time, as of the current date, and the button text is refreshed.
        String currencyId = args.getString("com.garlatro.homefinance.main.gui.fragments.currency");
        if (currencyId != null)
        {
            mLimit.setCurrency(AppManager.get().getCurrency(currencyId, new Date()));
            updateCurrency();
        }
    }

    private void deleteItem()
    {
        // A limit that was never stored has nothing to delete, so the screen simply closes.
        if (!mLimit.isNew())
            mLimit.delete();
        if (AppManager.get().isTablet())
        {
            mCallBacks.onItemUpdated();
        }
        Fragment targetFragment = getTargetFragment();
        // The target fragment must be a LimitsListFragment, or this cast throws. popBackStack with
        // flags 0 pops down to the list's entry and leaves the list on top.
        String backStack = ((LimitsListFragment) targetFragment).getBackStack();
        FragmentManager fm = getFragmentManager();
        fm.popBackStack(backStack, 0);
    }

    @Override
    public void saveItem()
    {
        // A zero amount is refused by turning the hint red. updateValue leaves the field empty for
        // zero, so the red hint is visible.
        if (mLimit.getValue() == 0)
        {
            mAmountETxt.setHintTextColor(Color.RED);
            return;
        }
        // A reversed period is refused without a message; checkPeriods has already turned both
        // dates red when it was picked.
        if (mLimit.getEndPeriod().before(mLimit.getBeginPeriod())) return;
        Calendar newBeginPeriod = mLimit.getBeginPeriod();
        Calendar newEndPeriod = mLimit.getEndPeriod();
        // Refuse to save a limit whose period overlaps another limit
        LimitCursor limits = AppManager.get().getLimits();
        if (limits.getCount() > 0)
        {
            limits.moveToFirst();
            while (!limits.isAfterLast())
            {
                Limit limit = limits.getLimit();
                // The limit being edited is skipped, so an edited limit is not compared with its
                // own stored copy.
                if (!limit.getId().equals(mLimit.getId()))
                {
                    Calendar beginPeriod = limit.getBeginPeriod();
                    Calendar endPeriod = limit.getEndPeriod();
                    // These four tests catch every overlap: one period has an end inside the
                    // other, or one period holds the whole of the other. For example, an existing
                    // March 1–31 against a new February 15–March 10 matches the second test, and a
                    // new January 1–December 31 matches the third.
                    if
                    (
                            MyCalendar.dateInPeriod(newBeginPeriod, beginPeriod, endPeriod) ||
                            MyCalendar.dateInPeriod(newEndPeriod, beginPeriod, endPeriod) ||
                            MyCalendar.dateInPeriod(beginPeriod, newBeginPeriod, newEndPeriod) ||
                            MyCalendar.dateInPeriod(endPeriod, newBeginPeriod, newEndPeriod)
                    )
                    {
                        Toast.makeText(mActivity, R.string.limits_warning, Toast.LENGTH_LONG).show();
                        // The cursor is closed on the early return and again after the loop, so
                        // neither path leaves it open.
                        limits.close();
                        return;
                    }
                }
                limits.moveToNext();
            }
        }
        limits.close();
        mLimit.save(true);
        Toast.makeText(mActivity, mActivity.getString(R.string.saved), Toast.LENGTH_SHORT).show();
        Fragment targetFragment = getTargetFragment();
        if (AppManager.get().isTablet())
        {
            // On a tablet the list is shown next to this screen, so it is told to refresh before
            // the back stack is popped.
            mCallBacks.onItemUpdated();
        }
        String backStack = ((LimitsListFragment) targetFragment).getBackStack();
        FragmentManager fm = getFragmentManager();
        fm.popBackStack(backStack, 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK is ignored, so the limit keeps its old values.
        if (resultCode == Activity.RESULT_CANCELED) return;
        if (resultCode != Activity.RESULT_OK) return;
        Calendar calendar;
        switch (requestCode)
        {
            case AppContext.REQUEST_START_DATE:
                calendar = Calendar.getInstance();
                // This call only changes the fallback time passed to getLongExtra, because
                // setTimeInMillis then replaces the time. The second call is applied to the picked
                // date.
                MyCalendar.getBeginDay(calendar);
                calendar.setTimeInMillis(data.getLongExtra("com.garlatro.homefinance.date", calendar.getTimeInMillis()));
                MyCalendar.getBeginDay(calendar);
                mLimit.setBeginPeriod(calendar);
                updateBeginPeriod();
                checkPeriods();
                break;
            case AppContext.REQUEST_END_DATE:
                calendar = Calendar.getInstance();
                // The same two-step pattern as the begin date, using getEndDay, which gives the
                // end date its end-of-day form.
                MyCalendar.getEndDay(calendar);
                calendar.setTimeInMillis(data.getLongExtra("com.garlatro.homefinance.date", calendar.getTimeInMillis()));
                MyCalendar.getEndDay(calendar);
                mLimit.setEndPeriod(calendar);
                updateEndPeriod();
                checkPeriods();
                break;
            case AppContext.REQUEST_CALC_AMOUNT:
                // If the extra is missing the value becomes 0, and saveItem will then refuse it.
                mLimit.setValue(data.getDoubleExtra("com.garlatro.homefinance.main.gui.fragments.calc.amount", 0));
                updateValue();
                break;
        }
    }

    private void updateCurrency()
    {
        if (mLimit.getCurrency() != null)
            mCurrencyBtn.setText(mLimit.getCurrency().getName());
        else
            mCurrencyBtn.setText("");
    }

    private void updateValue()
    {
        if (mLimit.getValue() != 0)
        {
            mAmountETxt.setText(FormatDecimal.withTtriadsFormat(mLimit.getValue()));
        }
        else
        {
            mAmountETxt.setText("");
        }
    }

    private void updateBeginPeriod()
    {
        mBeginPeriodBtn.setText(dateFormat.format(mLimit.getBeginPeriod().getTime()));
    }

    private void checkPeriods()
    {
        // Both dates turn red while the end is before the begin, and dark green otherwise. This
        // gives the only feedback for the silent refusal in saveItem.
        if (mLimit.getEndPeriod().before(mLimit.getBeginPeriod()))
        {
            mBeginPeriodBtn.setTextColor(Color.RED);
            mEndPeriodBtn.setTextColor(Color.RED);
        }
        else
        {
            mBeginPeriodBtn.setTextColor(ImageUtils.getColor(R.color.green_dark));
            mEndPeriodBtn.setTextColor(ImageUtils.getColor(R.color.green_dark));
        }
    }

    private void updateEndPeriod()
    {
        mEndPeriodBtn.setText(dateFormat.format(mLimit.getEndPeriod().getTime()));
    }
}
