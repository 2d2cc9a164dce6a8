/*
 * Edit screen for one currency. onCreate loads an existing currency by the id in the arguments, or
 * starts a new one. onCreateView fills the form and, for a non-main currency, starts a loader that
 * lists its rates in a RecyclerView. Listeners copy text and symbol-side edits straight into
 * mCurrency, while the main and favorite toggles only set pending flags that saveItem applies.
 * Tapping a rate row stores it in mRate and opens a change-rate dialog aimed at this fragment, and
 * onActivityResult writes the returned value into that rate, saves it and reloads the list. Phones
 * navigate in the master container and pop back to the list, while tablets use the detail
 * container and the onItemUpdated callback.
 */
package com.garlatro.homefinance.main.gui.fragments.referens;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garlatro.homefinance.R;
import com.garlatro.homefinance.main.AppContext;
import com.garlatro.homefinance.main.AppManager;
import com.garlatro.homefinance.main.adapters.CursorAdapter;
import com.garlatro.homefinance.main.database.AbstractDbItem;
import com.garlatro.homefinance.main.database.SQLiteCursorLoader;
import com.garlatro.homefinance.main.gui.fragments.common.abstracts.MyFragmentItem;
import com.garlatro.homefinance.main.gui.fragments.dialogfragments.ChangeRateDialogFragment;
import com.garlatro.homefinance.main.gui.fragments.list.CurrenciesListFragment;
import com.garlatro.homefinance.main.gui.fragments.reports.ReportRatesFragment;
import com.garlatro.homefinance.main.objects.CurrencyRate;
import com.garlatro.homefinance.main.objects.references.Currency;
import com.garlatro.homefinance.main.utils.CommonUtils;
import com.garlatro.homefinance.main.utils.CurrencyUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class CurrencyFragment extends MyFragmentItem implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Argument key for the id of the currency to edit; if it is absent or null, the screen creates
     * a new currency instead.
     */
    public static final String EXTRA_CURRENCY_ID = "com.garlatro.homefinance.currency_id";
    /**
     * Back stack name that is unique per instance, built from the creation time in milliseconds
     * (for example "CurrencyFragment1700000000000"), and returned by getBackStack.
     */
    private final String mBackStack;
    private View mFavoriteCBx;
    /**
     * Rate from the row tapped last; onActivityResult edits this object, so it must be set before
     * the change-rate dialog returns.
     */
    private CurrencyRate mRate;
    private Button mShowGraphBtn;
    /**
     * Pending favorite state from the toggle; it is copied into mCurrency only at the start of
     * saveItem.
     */
    private boolean mFavorite;
    private Currency mCurrency;
    private View mSymbolRightCBx;
    private EditText mNameETxt;
    private EditText mSymbolETxt;
    private EditText mShortNameETxt;
    private MyAdapter mAdapter;
    private View mMainCurrencyCBx;
    /**
     * Pending main-currency state; saveItem acts on it only when it is on for a currency that is
     * not already the main one.
     */
    private boolean mMainCurrency;


    public CurrencyFragment() {
        mBackStack = "CurrencyFragment" + Calendar.getInstance().getTimeInMillis();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // A retained instance keeps mCurrency, the pending flags and mRate across configuration
        // changes, so unsaved edits are not lost.
        setRetainInstance(true);
        Bundle arguments = getArguments();
        if (arguments != null && arguments.getString(EXTRA_CURRENCY_ID) != null) {
            String currencyId = arguments.getString(EXTRA_CURRENCY_ID);
            // The currency is looked up by id for the current date, and its main and favorite
            // flags seed the pending toggle states.
            mCurrency = AppManager.get().getCurrency(currencyId, new Date());
            mMainCurrency = mCurrency.isMainCurrency();
            mFavorite = mCurrency.isFavorite();
        } else {
            mCurrency = new Currency(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String fragmentName = mActivity.getResources().getString(R.string.currency);
        final ActionBar actionBar = mActivity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(fragmentName);
            actionBar.setHomeAsUpIndicator(R.mipmap.ic_cross);
        }

        View view = inflater.inflate(R.layout.currency, container, false);
        mNameETxt = (EditText) view.findViewById(R.id.currencyName_editText);
        mSymbolETxt = (EditText) view.findViewById(R.id.symbol_editText);
        mShortNameETxt = (EditText) view.findViewById(R.id.currencyShortName_editText);
        mMainCurrencyCBx = view.findViewById(R.id.mainCurrency_cbx);
        mFavoriteCBx = view.findViewById(R.id.favorite_cbx);
        if (mMainCurrencyCBx instanceof CheckBox)
            ((CheckBox) mMainCurrencyCBx).setChecked(mMainCurrency);
        else
            ((Switch) mMainCurrencyCBx).setChecked(mMainCurrency);
        // The layout can hold either a CheckBox or a Switch, so each toggle is cast according to
        // its runtime type.
        mSymbolRightCBx = view.findViewById(R.id.symbolRight_cbx);
        if (mMainCurrencyCBx instanceof CheckBox)
            ((CheckBox) mSymbolRightCBx).setChecked(mCurrency.isSymbolRight());
        else
            ((Switch) mSymbolRightCBx).setChecked(mCurrency.isSymbolRight());
        // The main currency cannot be unchecked here, because its toggle is disabled.
        if (mCurrency.isMainCurrency())
            mMainCurrencyCBx.setEnabled(false);
        if (mFavoriteCBx instanceof CheckBox)
            ((CheckBox) mFavoriteCBx).setChecked(mFavorite);
        else
            ((Switch) mFavoriteCBx).setChecked(mFavorite);
        // A new currency has null fields, so these checks leave the inputs empty instead of
        // writing "null".
        if (mCurrency.getName() != null)
            mNameETxt.setText(mCurrency.getName());
        if (mCurrency.getShortName() != null)
            mShortNameETxt.setText(mCurrency.getShortName());
        if (mCurrency.getSymbol() != null)
            mSymbolETxt.setText(mCurrency.getSymbol());
        View rates_cardView = view.findViewById(R.id.rates_cardView);

        RecyclerView rates_RecycleView = (RecyclerView) view.findViewById(R.id.rates_RecycleView);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(mActivity);
        rates_RecycleView.setLayoutManager(mLayoutManager);
        // The main currency has no rate list, so mShowGraphBtn and mAdapter stay null and no
        // loader is started.
        if (mCurrency.isMainCurrency())
            rates_cardView.setVisibility(View.GONE);
        else {
            mShowGraphBtn = (Button) view.findViewById(R.id.showGraph_Btn);
            mAdapter = new MyAdapter();

            rates_RecycleView.setHasFixedSize(true);
            rates_RecycleView.setAdapter(mAdapter);
            registerForContextMenu(rates_RecycleView);
            // Loader id 0 reports back to this fragment, and onLoadFinished hands the rates cursor
            // to mAdapter.
            getLoaderManager().initLoader(0, null, this);
        }
        // Listeners are attached after the initial values are set, so the setChecked and setText
        // calls above do not trigger them.
        setOnClickListeners();
        return view;
    }

    /**
     * Wires every input to the fields that saveItem later reads; the graph button is skipped when
     * it was never looked up (main currency).
     */
    private void setOnClickListeners() {
        if (mShowGraphBtn != null)
            mShowGraphBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final FragmentManager fragmentManager = getFragmentManager();
                    ReportRatesFragment fragment = new ReportRatesFragment();
                    Bundle args = new Bundle();
                    args.putString("com.garlatro.homefinance.main.gui.fragments.graph.currency_id", mCurrency.getId());
                    fragment.setArguments(args);
                    String backStack = fragment.getBackStack();
                    // On a phone the report replaces the master pane, and on a tablet it replaces
                    // the detail pane; both are added to the back stack under the report's own
                    // name.
                    if (!AppManager.get().isTablet()) {
                        fragmentManager
                                .beginTransaction()
                                .replace(R.id.masterFragmentContainer, fragment)
                                .addToBackStack(backStack)
                                .commit();
                    } else {
                        fragmentManager
                                .beginTransaction()
                                .replace(R.id.detailFragmentContainer, fragment)
                                .addToBackStack(backStack)
                                .commit();
                    }
                }
            });
        if (mMainCurrencyCBx instanceof CheckBox)
            ((CheckBox) mMainCurrencyCBx).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Only the pending flag changes, and nothing is saved until saveItem runs.
                    mMainCurrency = isChecked;
                }
            });
        else
            ((Switch) mMainCurrencyCBx).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mMainCurrency = isChecked;
                }
            });

        if (mFavoriteCBx instanceof CheckBox)
            ((CheckBox) mFavoriteCBx).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mFavorite = isChecked;
                }
            });
        else
            ((Switch) mFavoriteCBx).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mFavorite = isChecked;
                }
            });

        if (mSymbolRightCBx instanceof CheckBox)
            ((CheckBox) mSymbolRightCBx).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The symbol side is written straight to mCurrency, unlike the main and
                    // favorite toggles.
                    mCurrency.setSymbolRight(isChecked);
                }
            });
        else
            ((Switch) mSymbolRightCBx).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mCurrency.setSymbolRight(isChecked);
                }
            });


        // Name and short name are copied on every edit, so clearing a field stores an empty
        // string, which saveItem rejects.
        mNameETxt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mCurrency.setName(s.toString());
            }
        });

        mShortNameETxt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mCurrency.setShortName(s.toString());
            }
        });
        mSymbolETxt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // An emptied symbol field is stored as null rather than as an empty string.
                if (s.toString().isEmpty()) {
                    mCurrency.setSymbol(null);
                } else {
                    mCurrency.setSymbol(s.toString());
                }
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_reference, menu);
    }

    /**
     * Favorite is applied first, so it is set on mCurrency even when validation stops the save.
     * The name is checked before the short name, and each failure shows a toast and returns
     * without saving.
     */
    @Override
    public void saveItem() {
        mCurrency.setFavorite(mFavorite);
        if (mCurrency.getName() == null || mCurrency.getName().isEmpty()) {
            Toast.makeText(mActivity, R.string.name, Toast.LENGTH_LONG).show();
            return;
        }
        if (mCurrency.getShortName() == null || mCurrency.getShortName().isEmpty()) {
            Toast.makeText(mActivity, R.string.empty_short_name, Toast.LENGTH_LONG).show();
            return;
        }
        // When the edited currency is the main one, the object returned by
        // AppManager.getMainCurrency() gets the same symbol-side flag.
        if (mCurrency.getId().equals(AppManager.getMainCurrency().getId()))
            AppManager.getMainCurrency().setSymbolRight(mCurrency.isSymbolRight());
        mCurrency.save(true);
        Toast.makeText(mActivity, mActivity.getString(R.string.saved), Toast.LENGTH_SHORT).show();
        // The main currency is switched only after this currency is saved and only when the toggle
        // was turned on; turning it off has no effect here.
        if (mMainCurrency && !mCurrency.isMainCurrency()) {
            AppManager.setMainCurrency(mCurrency);
            CurrencyUtils.updateCurrencyByMainCurrency();
        }
        Toast.makeText(mActivity, R.string.saved, Toast.LENGTH_LONG).show();
        if (AppManager.get().isTablet())
            mCallBacks.onItemUpdated();
        else {
            // On a phone, the back stack is popped down to the list fragment's entry, which stays,
            // because flag 0 does not include the named entry; this needs the target fragment to
            // be a CurrenciesListFragment.
            String backStack = ((CurrenciesListFragment) getTargetFragment()).getBackStack();
            getFragmentManager().popBackStack(backStack, 0);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The soft keyboard is hidden before any menu action, whichever item was chosen.
        if (mActivity.getCurrentFocus() != null) {
            InputMethodManager inputManager = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(mActivity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        switch (item.getItemId()) {
            case R.id.menu_item_save:
                saveItem();
                break;
            case R.id.menu_item_delete:
                // The currency is deleted at once, without confirmation, and then the screen
                // returns to the list.
                mCurrency.delete();
                String backStack = ((CurrenciesListFragment) getTargetFragment()).getBackStack();
                getFragmentManager().popBackStack(backStack, 0);
                if (AppManager.get().isTablet())
                    mCallBacks.onItemUpdated();
                break;
        }
        // The superclass result is returned even for items handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public String getBackStack() {
        return mBackStack;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Each loader is bound to mCurrency when it is created, and restartLoader builds a new
        // one.
        return new RatesListCursorLoader(mActivity, mCurrency);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        mAdapter.changeCursor(cursor);
    }

    /**
     * Nothing is released here; the adapter keeps its last cursor.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled dialog, or any result other than RESULT_OK, changes nothing.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == AppContext.REQUEST_CHANGE_RATE) {
            mNameETxt.clearFocus();
            double newValue = data.getDoubleExtra("com.garlatro.homefinance.main.gui.fragments.dialogfragments.value", 0d);
            long date = data.getLongExtra("com.garlatro.homefinance.main.gui.fragments.dialogfragments.date", 0L);
            // A missing date reads as 0, and a date that differs from mRate means the result is
            // not for the tapped row; both cases are ignored.
            if (date == 0 || mRate.getDate().getTime() != date)
                return;
            // A rate without a cross rate is edited directly, otherwise the cross rate is edited
            boolean isRate = (mRate.getCrossRate() == 0);
            double oldValue = isRate ? mRate.getRate() : mRate.getCrossRate();
            // The value is rounded half-up to four decimals, so 73.45678 becomes 73.4568 and
            // 1.23455 stays 1.2345 or becomes 1.2346 depending on its exact binary value.
            newValue = new BigDecimal(newValue).setScale(4, RoundingMode.HALF_UP).doubleValue();
            // An unchanged value is neither saved nor marked manual.
            if (oldValue == newValue)
                return;
            if (isRate) {
                mRate.setRate(newValue);
            } else {
                mRate.setCrossRate(newValue);
            }
            // Marking the rate manual makes its row show in blue after the reload.
            mRate.setManual();
            mRate.save(mCurrency);
            if (AppManager.get().isTablet())
                mCallBacks.onItemUpdated();
            // Restarting the loader re-queries the rates, so the edited value and colour appear in
            // the list.
            getLoaderManager().restartLoader(0, null, this);
        }
    }

    /**
     * A static nested loader that holds only the Currency it is given, not the fragment.
     */
    private static class RatesListCursorLoader extends SQLiteCursorLoader {

        final Currency mCurrency;

        RatesListCursorLoader(Context context, Currency currency) {
            super(context);
            mCurrency = currency;
        }

        @Override
        protected AbstractDbItem.RatesCursor loadCursor() {
            // Runs the rates query for the currency id on each load.
            return AppManager.get().getRates(mCurrency.getId());
        }
    }

    /**
     * Binds each rate row to its date, its value and a click that opens the change-rate dialog.
     */
    public class MyAdapter extends CursorAdapter {

        private final DateFormat dateFormat;

        public MyAdapter() {
            // A date-only formatter in the default style and locale, created once per adapter.
            dateFormat = DateFormat.getDateInstance();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.list_item_currency, parent, false);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast relies on the loader supplying a RatesCursor, as RatesListCursorLoader
            // does.
            AbstractDbItem.RatesCursor cursor = (AbstractDbItem.RatesCursor) getItem(position);
            final CurrencyRate rateCurrency = cursor.getRate();
            final MyViewHolder myHolder = (MyViewHolder) holder;
            myHolder.mPeriod.setText(dateFormat.format(rateCurrency.getDate()));
            if (rateCurrency.isManual()) {
                myHolder.mPeriod.setTextColor(Color.BLUE);
                myHolder.mRate.setTextColor(Color.BLUE);
            } else {
                myHolder.mPeriod.setTextColor(Color.BLACK);
                myHolder.mRate.setTextColor(Color.BLACK);
            }
            // The row shows the cross rate when it is non-zero and the plain rate otherwise, which
            // is the same rule onActivityResult uses; a rate of 0.5 with a cross rate of 2 shows
            // 2, and the dialog edits the cross rate.
            final double rateValue = (rateCurrency.getCrossRate() == 0) ? rateCurrency.getRate() : rateCurrency.getCrossRate();
            // Text takes the form "<nominal with currency> = <amount>", where the amount is
            // formatted with a null currency argument.
            String rateText = mCurrency.getNominalWithCurrency(rateCurrency.getNominal()) + " = ";

            rateText += CommonUtils.getAmountWithCurrency(rateValue, null, false);
            myHolder.mRate.setText(rateText);

            // The click listener is replaced on every bind, so it always holds the rate of the row
            // currently shown.
            myHolder.mRelativeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mRate = rateCurrency;
                    final FragmentManager fragmentManager = getFragmentManager();
                    ChangeRateDialogFragment dialog = ChangeRateDialogFragment.newInstance(rateValue, rateCurrency.getDate().getTime());
                    // Setting this fragment as the target with REQUEST_CHANGE_RATE is what routes
                    // the dialog's result to onActivityResult.
                    dialog.setTargetFragment(CurrencyFragment.this, AppContext.REQUEST_CHANGE_RATE);
                    dialog.show(fragmentManager, "com.garlatro.homefinance.change_rate");
                }
            });
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            MyViewHolder myHolder = (MyViewHolder) holder;
            // Clears any long-click listener before the holder is reused; click listeners are
            // overwritten in onBindViewHolder instead.
            myHolder.itemView.setOnLongClickListener(null);
            super.onViewRecycled(myHolder);
        }

        /**
         * Holds the date, value and clickable container views of one rate row, looked up once per
         * inflated view.
         */
        public class MyViewHolder extends RecyclerView.ViewHolder {
            final TextView mPeriod;
            final TextView mRate;
            final RelativeLayout mRelativeLayout;

            public MyViewHolder(View view) {
                super(view);
                mPeriod = (TextView) view.findViewById(R.id.name_TextView);
                mRate = (TextView) view.findViewById(R.id.rate_TextView);
                mRelativeLayout = (RelativeLayout) view.findViewById(R.id.relLayout);
            }
        }

    }
}
