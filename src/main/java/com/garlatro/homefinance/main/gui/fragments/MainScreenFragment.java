/*
 * Shows the home screen: the account list with balances, the total balance, an optional detail
 * panel of income and expense for today, the week and the month, an exchange-rate card and a
 * spending-limit card. Two loaders supply cursors to onLoadFinished. The accounts result feeds
 * MyAccountsAdapter and starts UpdateBalanceTask, which reads the balance, per-currency totals and
 * limit in the background and applies them on the UI thread. FillBalance fills the detail panel
 * and the rates cursor. A background thread restarts the accounts loader every three seconds. Taps
 * clear the back stack and replace the master container with a list, report or editor fragment.
 */
package com.garlatro.homefinance.main.gui.fragments;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garlatro.homefinance.R;
import com.garlatro.homefinance.main.AppContext;
import com.garlatro.homefinance.main.AppManager;
import com.garlatro.homefinance.main.adapters.CursorAdapter;
import com.garlatro.homefinance.main.database.AbstractDbItem;
import com.garlatro.homefinance.main.database.SQLiteCursorLoader;
import com.garlatro.homefinance.main.database.wrappers.AccountCursor;
import com.garlatro.homefinance.main.enums.TransactionKind;
import com.garlatro.homefinance.main.enums.TransactionType;
import com.garlatro.homefinance.main.gui.fragments.common.abstracts.MyListFragment;
import com.garlatro.homefinance.main.gui.fragments.dialogfragments.CurrencyDialogFragment;
import com.garlatro.homefinance.main.gui.fragments.dialogfragments.QuestionDialogFragment;
import com.garlatro.homefinance.main.gui.fragments.docs.DebtFragment;
import com.garlatro.homefinance.main.gui.fragments.list.AccountsListFragment;
import com.garlatro.homefinance.main.gui.fragments.list.CurrenciesListFragment;
import com.garlatro.homefinance.main.gui.fragments.list.LimitsListFragment;
import com.garlatro.homefinance.main.gui.fragments.list.TransactionsListFragment;
import com.garlatro.homefinance.main.gui.fragments.referens.AccountFragment;
import com.garlatro.homefinance.main.gui.fragments.reports.ReportBalanceFragment;
import com.garlatro.homefinance.main.objects.Balance;
import com.garlatro.homefinance.main.objects.docs.Limit;
import com.garlatro.homefinance.main.objects.references.Account;
import com.garlatro.homefinance.main.objects.references.Currency;
import com.garlatro.homefinance.main.utils.CommonUtils;
import com.garlatro.homefinance.main.utils.CurrencyUtils;
import com.garlatro.homefinance.main.utils.FormatDecimal;
import com.garlatro.homefinance.main.utils.ImageUtils;
import com.garlatro.homefinance.main.utils.MyCalendar;
import com.garlatro.homefinance.main.utils.works.UploadRatesWorker;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class MainScreenFragment extends MyListFragment implements
		LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {

	/**
	 * Bundle key for mCurrentBalance: written in onSaveInstanceState and read back in onCreate.
	 */
	private final static String CURRENT_BALANCE = "com.garlatro.homefinance.current_balance";
	/**
	 * Preference key choosing the detail panel (ll_detail) over the plain panel (ll_main); every
	 * read here defaults to false.
	 */
	private final static String SHOW_DETAIL_SCREEN = "pref_key_view_main_screen";
	/**
	 * Preference key for the rates card; every read defaults to true, and this fragment writes
	 * false only after the close-currencies dialog answers yes.
	 */
	private final static String SHOW_CURRENCIES = "pref_key_view_currency_on_main_screen";
	/**
	 * onCreateLoader and onLoadFinished test only for RATES_LOADER and treat any other id as the
	 * accounts loader, so the two ids must differ.
	 */
	private static final int ACCOUNTS_LOADER = 2;
	/**
	 * Id of the exchange-rate loader; it is started only when the rates card is shown or a refresh
	 * restarts it.
	 */
	private final int RATES_LOADER = 0;
	/**
	 * Formats the limit's end date for the limit card in the default locale's date style.
	 */
	private final DateFormat dateFormat = DateFormat.getDateInstance();
	private Button mIncomeBtn;
	private Button mTransferBtn;
	private Button mExpenseBtn;
	private Button mChooseCurrencyBtn;
	private TextView mListRatesTV;
	private ImageView mInsertIncomeImgView;
	private ImageView mInsertExpenseImgView;
	private CardView mIncomeCardView;
	private CardView mExpenseCardView;
	private CardView mBalanceCardView;
	private CardView mAccountsCardView;
	private ImageView mBalanceIV;
	private TextView mBalanceTextView;
	private TextView mExpenseTextView;
	private TextView mIncomeTextView;
	private TextView mMonthPeriodIncome;
	private TextView mWeekPeriodIncome;
	private TextView mTodayPeriodIncome;
	private TextView mMonthValueIncome;
	private TextView mWeekValueIncome;
	private TextView mTodayValueIncome;
	private TextView mMonthPeriodExpense;
	private TextView mWeekPeriodExpense;
	private TextView mTodayPeriodExpense;
	private TextView mMonthValueExpense;
	private TextView mWeekValueExpense;
	private TextView mTodayValueExpense;
	private TextView mCurrentBalanceTextView;
	private TextView mCurrentBalanceTV;
	private TextView mCurrentBalanceValue;
	private TextView mTurnoverMonth;
	private TextView mTurnoverMonthValue;
	private ProgressBar mProgressBar;
	/**
	 * Filled by updateBalance in a fixed order: index 0 is today, 1 the week and 2 the month.
	 * updateListsView reads these exact indices.
	 */
	private ArrayList<Balance> mIncomeArray;
	/**
	 * Same index order as mIncomeArray: today, week, month.
	 */
	private ArrayList<Balance> mExpenseArray;
	/**
	 * Index 0 is the current balance and index 1 the month turnover; updateListsView reads both.
	 */
	private ArrayList<Balance> mBalanceArray;
    /**
     * Rates cursor. onLoadFinished assigns it after closing the previous one, FillBalance.getRates
     * also assigns it, and updateListRatesView reads it.
     */
    private AbstractDbItem.CurrencyCursor mCurrencyCursor;
	/**
	 * Last total balance. updateBalance and UpdateBalanceTask write it on a background thread,
	 * updateAccountList shows it, and it survives recreation through the bundle.
	 */
	private double mCurrentBalance;
	/**
	 * Copy of the SHOW_DETAIL_SCREEN preference; updateVies, updateList and FillBalance branch on
	 * it.
	 */
	private boolean mIsVisibleDetail;
	private CardView mRatesCardView;
	private TextView mRatesTextView;
	/**
	 * Stays false until the first onViewCreated, so the first view creation does not reload what
	 * onCreateView has just started loading.
	 */
	private boolean mUpdateAccounts = false;
	private LinearLayout mLL_main;
	private View mLL_detail;
	private ImageView mCloseCurrenciesImgView;
	/**
	 * Copy of the SHOW_CURRENCIES preference; UpdateCurrencyRatesThread does nothing when it is
	 * false.
	 */
	private boolean mShowCurrencies;
	private TextView mCurrentAllBalanceValue;
	private CardView mLimitCardView;
	private ProgressBar mLimitProgressBar;
	/**
	 * The limit bar's original drawable, saved in findIds so updateLimits can restore it after
	 * showing the red over-limit drawable.
	 */
	private Drawable mLimitDefaultDrawable;
	private TextView mLimitTextView1;
	private TextView mLimitTextView2;
	private SwipeRefreshLayout mSwipeRefreshLayout;
	/**
	 * Created in onCreate rather than onCreateView, so the same adapter survives view recreation
	 * and keeps receiving accounts cursors from onLoadFinished.
	 */
	private MyAccountsAdapter mAccountAdapter = null;
	/**
	 * Periodic refresher started in onCreateView and interrupted in onDestroyView.
	 */
	private Thread updateBalanceThread;
	/**
	 * Most recent FillBalance task; onDestroy cancels it while it is running.
	 */
	private FillBalance fc = null;

	public MainScreenFragment() {
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the last balance so the first updateAccountList call shows it before a
		// background recalculation finishes.
		if (savedInstanceState != null) {
			mCurrentBalance = savedInstanceState.getDouble(CURRENT_BALANCE, 0);
		}
		setHasOptionsMenu(true);

		LoaderManager lm = getLoaderManager();
		// Results go to onLoadFinished, which uses mAccountAdapter; the adapter is created at the
		// end of this method.
		lm.initLoader(ACCOUNTS_LOADER, null, this);

		// With no main currency set, both loaders return a null cursor. The dialog lets the user
		// pick one, and the choice comes back in onActivityResult under REQUEST_MAIN_CURRENCY.
		if (AppManager.getMainCurrency() == null) {
			FragmentManager fragmentManager = getFragmentManager();
			CurrencyDialogFragment fr = new CurrencyDialogFragment();
			fr.setTargetFragment(this, AppContext.REQUEST_MAIN_CURRENCY);
			fr.show(fragmentManager, "com.garlatro.homefinance.main_currency");
		}

        // Создаем адаптер ему не нужен курсор
        mAccountAdapter = new MyAccountsAdapter();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Only the balance is saved; the lists and cursors are rebuilt by the loaders and tasks.
		savedInstanceState.putDouble(CURRENT_BALANCE, mCurrentBalance);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent; the fragment framework attaches the returned view.
		View view = inflater.inflate(R.layout.main, null);

		// Must run first, because every step below uses the view fields it assigns.
		findIds(view);

		// Empty lists make updateListsView skip each section until updateBalance has filled them.
		mIncomeArray = new ArrayList<>();
		mBalanceArray = new ArrayList<>();
		mExpenseArray = new ArrayList<>();

		// Stays hidden until UpdateBalanceTask finds a current limit.
		mLimitCardView.setVisibility(LinearLayout.GONE);

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mActivity);
		// The detail figures are computed only while the detail panel is chosen. FillBalance runs
		// the queries off the UI thread and fills the panel in onPostExecute.
		mIsVisibleDetail = sp.getBoolean(SHOW_DETAIL_SCREEN, false);
		if (mIsVisibleDetail) {
			// Данные детальной панели загружаем только когда она видна
            fc = new FillBalance();
            fc.execute();
		}

		// When rates are hidden, the card is removed and no rates loader is started here;
		// otherwise the loader's result arrives in onLoadFinished.
		mShowCurrencies = sp.getBoolean(SHOW_CURRENCIES, true);
		if (!mShowCurrencies) {
			mRatesCardView.setVisibility(LinearLayout.GONE);
		} else {
			getLoaderManager().initLoader(RATES_LOADER, null, this);
		}

        RecyclerView accountRecyclerView = view.findViewById(R.id.account_recycleView);
        // Row height does not depend on the adapter's contents, so the list size stays fixed while
        // rows change.
        accountRecyclerView.setHasFixedSize(true);
        accountRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        accountRecyclerView.setAdapter(mAccountAdapter);

		// Picks the panel and the state of the currency button before any data arrives.
		updateVies();

		mSwipeRefreshLayout = view.findViewById(R.id.refresh);
		// A swipe restarts the accounts loader. The spinner is switched off in updateAccountList
		// once the next UpdateBalanceTask completes.
		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			 @Override
			 public void onRefresh() {
			  mSwipeRefreshLayout.setRefreshing(true);
			  updateListAccounts();
			 }
			});

		// Фоновое обновление баланса и лимитов
		Runnable runnable2 = new UpdateBalanceRunnable();
		// Restarts the accounts loader (on the main thread) every 3 seconds until onDestroyView
		// interrupts this thread.
		// Each load ends in onLoadFinished, which starts UpdateBalanceTask, so balance, limit
		// and per-currency totals are refreshed on the same cycle.
		updateBalanceThread = new Thread(runnable2);
		// Each view creation starts its own thread; onDestroyView interrupts it.
		updateBalanceThread.start();

		// Заполняем список счетами
		updateAccountList();

		// заполняем список курсами
		updateListRatesView();

		// Called after findIds and after the limit card is hidden; all listeners point at onClick
		// below.
		setOnClickListeners();

		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The interrupt ends UpdateBalanceRunnable through its isInterrupted check or through the
		// InterruptedException raised in its sleep.
		updateBalanceThread.interrupt();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// On the first creation only the flag is set, because onCreateView has already loaded.
		// Later view rebuilds, such as returning from the back stack, reload through updateList.
		if (mUpdateAccounts) {
			updateList();
		} else {
			mUpdateAccounts = true;
		}
	}

	/**
	 * Called from outside to re-read SHOW_CURRENCIES and show or hide the card. It neither starts
	 * nor restarts the rates loader.
	 */
	public void showHideCurrenciesRates() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mActivity);
		mShowCurrencies = sp.getBoolean(SHOW_CURRENCIES, true);// Проверим
		// нужно ли
		// отображать
		// курсы
		// или нет.
		// По
		// умолчанию
		// показываем
		// курсы
		if (mShowCurrencies) {
			mRatesCardView.setVisibility(LinearLayout.VISIBLE);
		} else {
			mRatesCardView.setVisibility(LinearLayout.GONE);
		}
	}

	/**
	 * Sets the detail headers, swaps the two panels and chooses between the rates text and the
	 * choose-currency button, all from mIsVisibleDetail and the main currency.
	 */
	private void updateVies() {
		// проверка установлена ли основная валюта
		Currency mainCurrency = AppManager.getMainCurrency();
		String strAddText;
		if (mIsVisibleDetail) {
			if (mainCurrency == null) {
				strAddText = "";
			} else {
				// Each header becomes its resource string followed by ", " and the currency's full
				// symbol; with no main currency the suffix is empty.
				strAddText = ", " + AppManager.getMainCurrency().getSymbolFull();
			}
			String s = mActivity.getResources().getString(R.string.income) + strAddText;
			mIncomeTextView.setText(s);

			s = mActivity.getResources().getString(R.string.expense) + strAddText;
			mExpenseTextView.setText(s);

			s = mActivity.getResources().getString(R.string.Balance) + strAddText;
			mBalanceTextView.setText(s);

			mLL_main.setVisibility(LinearLayout.GONE);
			mLL_detail.setVisibility(LinearLayout.VISIBLE);

		} else {
			mLL_main.setVisibility(LinearLayout.VISIBLE);
			mLL_detail.setVisibility(LinearLayout.GONE);
		}
		
		// Without a main currency there are no rates to show, so the rates text is hidden and the
		// red choose-currency button prompts the user.
		if (mainCurrency == null) {
			mRatesTextView.setVisibility(LinearLayout.GONE);
			mChooseCurrencyBtn.setVisibility(LinearLayout.VISIBLE);
			mChooseCurrencyBtn.setTextColor(Color.RED);
		} else {
			mRatesTextView.setVisibility(LinearLayout.VISIBLE);
			mChooseCurrencyBtn.setVisibility(LinearLayout.GONE);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_main, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int item_id = item.getItemId();
		// The new mode is the inverse of the stored preference, not of the field. The views and
		// lists are refreshed before the new value is saved; updateList reads only the field, so
		// this order is enough.
		if (item_id == R.id.menu_item_changeScreen) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mActivity);
			mIsVisibleDetail = !sp.getBoolean(SHOW_DETAIL_SCREEN, false);
			updateVies();
			updateList();

			SharedPreferences.Editor ed = sp.edit();
			ed.putBoolean(SHOW_DETAIL_SCREEN, mIsVisibleDetail);
			ed.apply();

		}
		// Every item, including the toggle, is still passed to the superclass.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Called from outside after settings change: re-reads the detail preference, then rebuilds the
	 * panels and reloads.
	 */
	public void updateMainScreen() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mActivity);
		mIsVisibleDetail = sp.getBoolean(SHOW_DETAIL_SCREEN, false);

		updateVies();
		updateList();

	}

	private void findIds(View view) {
		mLL_main = view.findViewById(R.id.ll_main);
		mLL_detail = view.findViewById(R.id.ll_detail);
		mRatesCardView = view.findViewById(R.id.rates_cardView);
		mIncomeCardView = view.findViewById(R.id.income_cardView);
		mExpenseCardView = view.findViewById(R.id.expense_cardView);
		mBalanceCardView = view.findViewById(R.id.balance_cardView);
		mLimitCardView = view.findViewById(R.id.limit_cardView);
		mAccountsCardView = view.findViewById(R.id.accounts_cardView);
		// кнопки
		mIncomeBtn = view.findViewById(R.id.income_Btn);
		mExpenseBtn = view.findViewById(R.id.expense_Btn);
		mTransferBtn = view.findViewById(R.id.transfer_Btn);
		mListRatesTV = view.findViewById(R.id.listRates_textView);
		mRatesTextView = view.findViewById(R.id.rates_textView);
		mIncomeTextView = view.findViewById(R.id.income_textView);
		mExpenseTextView = view.findViewById(R.id.expanse_textView);
		mBalanceTextView = view.findViewById(R.id.balance_textView);
		mBalanceIV = view.findViewById(R.id.balance_imageView);

		mTodayPeriodIncome = view.findViewById(R.id.todayPeriodIncome_textView);
		mTodayValueIncome = view.findViewById(R.id.todayValueIncome_textView);
		mWeekPeriodIncome = view.findViewById(R.id.weekPeriodIncome_textView);
		mWeekValueIncome = view.findViewById(R.id.weekValueIncome_textView);
		mMonthPeriodIncome = view.findViewById(R.id.monthPeriodIncome_textView);
		mMonthValueIncome = view.findViewById(R.id.monthValueIncome_textView);

		mTodayPeriodExpense = view.findViewById(R.id.todayPeriodExpense_textView);
		mTodayValueExpense = view.findViewById(R.id.todayValueExpense_textView);
		mWeekPeriodExpense = view.findViewById(R.id.weekPeriodExpense_textView);
		mWeekValueExpense = view.findViewById(R.id.weekValueExpense_textView);
		mMonthPeriodExpense = view.findViewById(R.id.monthPeriodExpense_textView);
		mMonthValueExpense = view.findViewById(R.id.monthValueExpense_textView);

		mCurrentBalanceTextView = view.findViewById(R.id.currentBalance_textView);
		mCurrentBalanceTV = view.findViewById(R.id.currentBalance_TV);
		mCurrentBalanceValue = view.findViewById(R.id.currentBalanceValue_textView);
		mCurrentAllBalanceValue = view.findViewById(R.id.currentAllBalance_TV);
		mTurnoverMonth = view.findViewById(R.id.turnoverMonth_textView);
		mTurnoverMonthValue = view.findViewById(R.id.turnoverMonthValue_textView);

		mChooseCurrencyBtn = view.findViewById(R.id.chooseMainCurrencyBtn);
		mCloseCurrenciesImgView = view.findViewById(R.id.close_currencies_imageView);

		mInsertIncomeImgView = view.findViewById(R.id.insertIncome_imageView);
		mInsertExpenseImgView = view.findViewById(R.id.insertExpense_imageView);

		mProgressBar = view.findViewById(R.id.progressBar);
		mLimitProgressBar = view.findViewById(R.id.limit_progressBar);
		// Captured before updateLimits can replace the drawable, so it is the layout's original.
		mLimitDefaultDrawable = mLimitProgressBar.getProgressDrawable();
		mLimitTextView1 = view.findViewById(R.id.limit_textVew1);
		mLimitTextView2 = view.findViewById(R.id.limit_textVew2);

	}

	private void setOnClickListeners() {
		mInsertExpenseImgView.setOnClickListener(this);
		mInsertIncomeImgView.setOnClickListener(this);
		mChooseCurrencyBtn.setOnClickListener(this);
		mRatesCardView.setOnClickListener(this);
		mIncomeCardView.setOnClickListener(this);
		mExpenseCardView.setOnClickListener(this);
		mBalanceCardView.setOnClickListener(this);
		mBalanceIV.setOnClickListener(this);
		mAccountsCardView.setOnClickListener(this);

		mIncomeBtn.setOnClickListener(this);
		mExpenseBtn.setOnClickListener(this);
		mTransferBtn.setOnClickListener(this);
		mCloseCurrenciesImgView.setOnClickListener(this);
		mLimitCardView.setOnClickListener(this);
	}

	/**
	 * Left empty: the main screen creates items only through its buttons.
	 */
	@Override
	protected void createNewItem() {

	}

    @Override
    public Loader<Cursor> onCreateLoader(int id,Bundle arg1) {
		Loader<Cursor> cursorLoader = null;
        // Any id other than RATES_LOADER yields the accounts loader.
        if (id == RATES_LOADER) { // заполнение списка котировок
            cursorLoader = new RatesListCursorLoader(mActivity);
        } else { // заполняем список счетов
            cursorLoader = new AccountsListCursorLoader(mActivity);
        }
		return cursorLoader;
	}

	/**
	 * Declared static so the loader holds no reference to the fragment. It yields null when no
	 * main currency is set or when the query throws; the exception is printed.
	 */
	private static class RatesListCursorLoader extends SQLiteCursorLoader {
		RatesListCursorLoader(Context context) {
			super(context);
		}

		@Override
        protected AbstractDbItem.CurrencyCursor loadCursor() {
            if (AppManager.getMainCurrency() == null) {
				return null;
			} else {
                AbstractDbItem.CurrencyCursor cursor = null;
                try {
                    cursor = AppManager.get().getCurrencies(false, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return cursor;
			}
		}
	}

    /**
     * Yields null when no main currency is set; onLoadFinished then passes that null to
     * changeCursor.
     */
    private static class AccountsListCursorLoader extends SQLiteCursorLoader {
        AccountsListCursorLoader(Context context) {
            super(context);
        }

        @Override
        protected AccountCursor loadCursor() {
            if (AppManager.getMainCurrency() == null) {
                return null;
            } else {
                return AppManager.get().getAccountsItem();
            }
        }
    }

	/**
	 * Popping with a null name and POP_BACK_STACK_INCLUSIVE empties the whole back stack, so the
	 * transaction list replaces the master container as the only entry. t is a TransactionType id
	 * stored under the type key.
	 */
	private void showOperations(int t) {
		FragmentManager fragmentManager = getFragmentManager();
		fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        // не входим в сами операции, а заходим в список операций
        TransactionsListFragment fragment = new TransactionsListFragment();
		Bundle args = new Bundle();
		args.putInt("com.garlatro.homefinance.type", t);
		fragment.setArguments(args);
		String backStackName = fragment.getBackStack();
		fragmentManager.beginTransaction().replace(R.id.masterFragmentContainer, fragment)
				.addToBackStack(backStackName).commit();
	}

	/**
	 * Same pattern as showOperations: clear the back stack, then push the currencies list into the
	 * master container.
	 */
	private void openCurrencies() {
		FragmentManager fragmentManager = getFragmentManager();
		fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		CurrenciesListFragment fragment = new CurrenciesListFragment();
		String backStackName = fragment.getBackStack();
		fragmentManager.beginTransaction().replace(R.id.masterFragmentContainer, fragment)
				.addToBackStack(backStackName).commit();
	}

	/**
	 * This fragment supplies no back-stack name.
	 */
	@Override
	public String getBackStack() {
		return null;
	}

    @Override
    public void onResume() {
		// The action bar is set up before the superclass resume runs.
		fillActionBar();
        super.onResume();
    }

	@Override
	protected void fillActionBar() {
		// Shows a menu icon as the home indicator and the app name as the title; nothing changes
		// when the activity has no support action bar.
		ActionBar mActionBar = mActivity.getSupportActionBar();
		if (mActionBar != null) {
			mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setHomeAsUpIndicator(R.drawable.ic_menu_black);
			mActionBar.setTitle(mActivity.getResources().getString(R.string.app_name));
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Only a task that is still RUNNING is cancelled; a finished task is left as it is.
		if (fc != null && fc.getStatus() == AsyncTask.Status.RUNNING) {
			fc.cancel(true);
			fc = null;
          }
		// Turns the home indicator off again when this fragment is destroyed.
		ActionBar mActionBar = mActivity.getSupportActionBar();
		if (mActionBar != null) {
			mActionBar.setDisplayHomeAsUpEnabled(false);
		}
	}

    @Override
    public void onLoadFinished(Loader<Cursor> arg0, Cursor arg1) {
        // For a rates result, the previous cursor is closed unless it is already closed, the new
        // one is stored, and the rates text is rebuilt.
        if (arg0.getId() == RATES_LOADER) {
            if (mCurrencyCursor != null && !mCurrencyCursor.isClosed()) {
                mCurrencyCursor.close();
            }
            mCurrencyCursor = (AbstractDbItem.CurrencyCursor) arg1;
            updateListRatesView();
        } else {
            // Загружаем счета
            mAccountAdapter.changeCursor(arg1);
            new UpdateBalanceTask().execute();
        }
    }

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK, such as a cancelled dialog, is ignored for both request
        // codes.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

		switch (requestCode) {
			case AppContext.REQUEST_MAIN_CURRENCY: // выбор основной валюты
				// The dialog returns the chosen currency id; it is resolved with the current date
				// and stored as the main currency.
				String id = data.getStringExtra("com.garlatro.homefinance.currency_id");
				AppManager am = AppManager.get();
				AppManager.setMainCurrency(am.getCurrency(id, new Date()));

				updateVies();
				if (AppManager.getMainCurrency() != null) {
					// CurrencyUtils.updateCurrencyByMainCurrency runs only when the new main
					// currency's short name is not "RUB".
					if (!AppManager.getMainCurrency().getShortName().equals("RUB")) {
						CurrencyUtils.updateCurrencyByMainCurrency();
					}
				}
                // Schedules the rates worker once, then restarts the rates loader about five
                // seconds later through UpdateCurrencyRatesThread.
                UploadRatesWorker.startOneTimeWork();
				UpdateCurrencyRatesThread ucf = new UpdateCurrencyRatesThread();
				Thread thread = new Thread(ucf);
				thread.start();
                // Creates the wallet account in the chosen currency each time this request
                // succeeds; updateList then reloads the screen.
                addFirstAccount();
				updateList();
                break;
			case AppContext.REQUEST_CLOSE_CURRENCIES: // скрытие курсов валют
				// true comes back when the user agreed to hide rates: the preference and the field
				// become false and the card is hidden. With false the screen is only refreshed.
				boolean hideCur = data.getBooleanExtra("com.garlatro.homefinance.close_currencies", false);
				if (hideCur) {
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mActivity);
					SharedPreferences.Editor editor = sp.edit();
					editor.putBoolean(SHOW_CURRENCIES, false);
					editor.apply();
					mShowCurrencies = false;
					mRatesCardView.setVisibility(LinearLayout.GONE);
				}
				updateVies();
				if (AppManager.getMainCurrency() != null
						&& !AppManager.getMainCurrency().getShortName().equals("RUB")) {
					CurrencyUtils.updateCurrencyByMainCurrency();
				}
				// When rates were just hidden, mShowCurrencies is false and this thread returns
				// without waiting or reloading.
				UpdateCurrencyRatesThread ucf1 = new UpdateCurrencyRatesThread();
				Thread thread1 = new Thread(ucf1);
				thread1.start();
				updateList();
                break;
        }
    }

    /**
     * Builds a default account named from the YourWallet string, in the main currency, with the
     * image name "acc_wallet_1"; the adapter later loads a bitmap for that name through
     * CommonUtils.getImageBitmap.
     */
    private void addFirstAccount() {
        Account account = new Account(true);
        account.setName(mActivity.getString(R.string.YourWallet));
        account.setCurrency(AppManager.getMainCurrency());
        account.setImage("acc_wallet_1");
        account.save(false);
    }

    @Override
    public void onClick(View v) {
        Bundle args;
        // Routes each view to its action. The balance and accounts cards share the accounts list,
        // and the add buttons open an empty transaction through mCallBacks.
        switch (v.getId()) {
            case R.id.balance_cardView:
            case R.id.accounts_cardView:
                openAccounts();
                break;
            case R.id.balance_imageView:
                openBalance();
                break;
            case R.id.chooseMainCurrencyBtn:
                // The dialog opens only while no main currency is set.
                if (AppManager.getMainCurrency() == null) {
                    FragmentManager fragmentManager1 = getFragmentManager();
                    CurrencyDialogFragment fr1 = new CurrencyDialogFragment();
                    fr1.setTargetFragment(MainScreenFragment.this, AppContext.REQUEST_MAIN_CURRENCY);
                    fr1.show(fragmentManager1, "com.garlatro.homefinance.main_currency");
                }
                break;
            case R.id.close_currencies_imageView:
                FragmentManager fragmentManager = getFragmentManager();
                // The answer returns to onActivityResult under REQUEST_CLOSE_CURRENCIES.
                QuestionDialogFragment fr = QuestionDialogFragment.newInstance(R.string.rates,
                        R.string.hide_rates_of_exchange_message);
                fr.setTargetFragment(MainScreenFragment.this, AppContext.REQUEST_CLOSE_CURRENCIES);
                fr.show(fragmentManager, "com.garlatro.homefinance.close_currencies");
                break;
            case R.id.rates_cardView:
                openCurrencies();
                break;
            case R.id.insertIncome_imageView:
            case R.id.income_Btn:// Открываем новую операцию
                args = new Bundle();
                // A null transaction id is passed on every add path; income also passes its type
                // id.
                args.putString("com.garlatro.homefinance.transaction_id", null);
                args.putInt("com.garlatro.homefinance.transaction_type", TransactionType.INCOME.getId());
                mCallBacks.openTransactionFragment(MainScreenFragment.this, args);
                break;
            case R.id.income_cardView:
                showOperations(TransactionType.INCOME.getId());
                break;
            case R.id.expense_Btn:
            case R.id.insertExpense_imageView:// Открываем новую операцию
                args = new Bundle();
                // Unlike income and transfer, no transaction type key is put here.
                args.putString("com.garlatro.homefinance.transaction_id", null);
                mCallBacks.openTransactionFragment(MainScreenFragment.this, args);
                break;
            case R.id.expense_cardView:
                showOperations(TransactionType.EXPENSE.getId());
                break;
            case R.id.transfer_Btn:
                // Открываем фрагмент для ввода операции
                args = new Bundle();
                args.putString("com.garlatro.homefinance.transaction_id", null);
                int type = TransactionType.MONEY_TRANSFER.getId();
                args.putInt("com.garlatro.homefinance.transaction_type", type);
                mCallBacks.openTransactionFragment(MainScreenFragment.this, args);
                break;
            case R.id.limit_cardView:
                // Uses the activity's fragment manager but otherwise follows the same pattern:
                // clear the back stack, then push the limits list.
                FragmentManager fragmentManager2 = mActivity.getFragmentManager();
                fragmentManager2.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                LimitsListFragment fragment = new LimitsListFragment();
                String backStackName = fragment.getBackStack();
                fragmentManager2.beginTransaction().replace(R.id.masterFragmentContainer, fragment)
                        .addToBackStack(backStackName).commit();
                break;

        }
    }

    /**
     * Clears the back stack and opens the balance report in the master container on phones, or in
     * the detail container when AppManager reports a tablet.
     */
    private void openBalance() {
        FragmentManager fragmentManager = getFragmentManager();
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        ReportBalanceFragment fragment = new ReportBalanceFragment();
        String backStackName = fragment.getBackStack();
        if (!AppManager.get().isTablet()) {
            fragmentManager.beginTransaction().replace(R.id.masterFragmentContainer, fragment)
                    .addToBackStack(backStackName)
                    .commit();
        } else {
            fragmentManager.beginTransaction().replace(R.id.detailFragmentContainer, fragment)
                    .addToBackStack(backStackName)
                    .commit();
        }
    }

    /**
     * Opens the accounts list with the is_account flag set and deleted accounts excluded, after
     * clearing the back stack.
     */
    private void openAccounts() {
        FragmentManager fragmentManager = getFragmentManager();
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        AccountsListFragment fragment = new AccountsListFragment();
        Bundle args = new Bundle();
        args.putBoolean("com.garlatro.homefinance.main.gui.fragments.is_account", true);
        args.putBoolean("com.garlatro.homefinance.show_deleted", false);
        fragment.setArguments(args);
        String backStackName = fragment.getBackStack();
        fragmentManager.beginTransaction().replace(R.id.masterFragmentContainer, fragment)
                .addToBackStack(backStackName).commit();
    }

	@Override
	public void updateList() {
		// In detail mode only FillBalance runs, refreshing both the detail arrays and the rates
		// cursor; the accounts loader is still restarted by the periodic thread. Otherwise the
		// accounts and rates loaders are restarted.
		if (mIsVisibleDetail) {
            fc = new FillBalance();
            fc.execute();
		} else {// Обновляем список счетов
			// Получим существующий лоадер или интициализируем новый
            try {
                // The raw cast lets stopLoading be called on the existing loader before the
                // restart. A missing loader is created instead, and any exception is printed.
                Loader<Object> loader = (Loader<Object>) getLoaderManager().getLoader(ACCOUNTS_LOADER);
                if (loader != null) {
                    loader.stopLoading();
                    getLoaderManager().restartLoader(ACCOUNTS_LOADER, null, this);
                } else {
                    getLoaderManager().initLoader(ACCOUNTS_LOADER, null, this);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // Restarts the rates loader whatever the value of mShowCurrencies.
                updateListRates();
            } catch (Exception e) {
                e.printStackTrace();
            }
		}
	}

	// заполняет массивы, их показ будет происходить позже
	private void updateBalance() {
		// Runs on FillBalance's background thread. Each query result is added in the order
		// updateListsView expects, and an exception partway through is only printed.
		try {

			mIncomeArray = new ArrayList<>();
			mBalanceArray = new ArrayList<>();
			mExpenseArray = new ArrayList<>();
			// За сегодняшний день
			Long date1 = MyCalendar.getBeginDay(Calendar.getInstance()).getTimeInMillis();
			Long date2 = MyCalendar.getEndDay(Calendar.getInstance()).getTimeInMillis();

			// по дату
			double val = 0;
			AppManager am = AppManager.get();
			val = am.getIncomeExpenseBalance(date1, date2, TransactionType.INCOME, null, "", TransactionKind.TRANSACTION);
			mIncomeArray.add(new Balance(mActivity.getString(R.string.today), val));
			val = am.getIncomeExpenseBalance(date1, date2, TransactionType.EXPENSE, null, "", TransactionKind.TRANSACTION);
			mExpenseArray.add(new Balance(mActivity.getString(R.string.today), val));

			// За эту неделю
			Long date_1 = MyCalendar.getBeginWeek(Calendar.getInstance(Locale.getDefault())).getTimeInMillis();
			Long date_2 = MyCalendar.getEndWeek(Calendar.getInstance()).getTimeInMillis();

			val = am.getIncomeExpenseBalance(date_1, date_2, TransactionType.INCOME, null, "", TransactionKind.TRANSACTION);
			mIncomeArray.add(new Balance(mActivity.getString(R.string.week), val));
			val = am.getIncomeExpenseBalance(date_1, date_2, TransactionType.EXPENSE, null, "", TransactionKind.TRANSACTION);
			mExpenseArray.add(new Balance(mActivity.getString(R.string.week), val));

			// За этот месяц
			Long month1 = MyCalendar.getBeginMonth(Calendar.getInstance()).getTimeInMillis();
			Long month2 = MyCalendar.getEndMonth(Calendar.getInstance()).getTimeInMillis();

			val = am.getIncomeExpenseBalance(month1, month2, TransactionType.INCOME, null, "",
					TransactionKind.TRANSACTION);
			mIncomeArray.add(new Balance(mActivity.getString(R.string.month), val));
			// Kept aside because val is reused for the month expense that follows.
			double monthIncome = val;
			val = am.getIncomeExpenseBalance(month1, month2, TransactionType.EXPENSE, null, "",
					TransactionKind.TRANSACTION);
			mExpenseArray.add(new Balance(mActivity.getString(R.string.month), val));

			// Текущий баланс
			double curBal = AppManager.getDbHelper().getBalance(new Date());
			mCurrentBalance = curBal;
			mBalanceArray.add(new Balance(mActivity.getString(R.string.currentBalance), curBal));

			// Оборот за месяц
			curBal = monthIncome - val;
			mBalanceArray.add(new Balance(mActivity.getString(R.string.TurnoverMonth), curBal));

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A null limit hides the card. Otherwise the limit value and the fact are truncated to int:
	 * value 10000 and fact 7350 give max 10000, progress 7350 and rest 2650. 2650 / 10000 * 100 =
	 * 26.5 rounds UP to 27, so the texts show 73% spent and 27% left.
	 */
	private void updateLimits(Limit limit) {
		// 1-е сообщение - Остаток/лимит. Прогрессбар. 2сообщение.Расход по
		// направлениям ... в процентом. ...
		if (limit != null) {// Устанавливаем лимит
			mLimitCardView.setVisibility(LinearLayout.VISIBLE);
			mLimitProgressBar.setMax((int) limit.getValue());
			int alreadySpent = (int) limit.getFact();
			int rest = (int) (limit.getValue() - alreadySpent);
			// Проверяем, превысили ли мы лимит
			mLimitProgressBar.setProgress(alreadySpent);
			// The test uses alreadySpent rather than the bar's progress, so overspending is caught
			// even though the bar can show no more than max.
			if (alreadySpent > mLimitProgressBar.getMax()) {
				Drawable drawable = ImageUtils.getDrawable(R.drawable.progress_bar_red);
				mLimitProgressBar.setProgressDrawable(drawable);
			} else {
				mLimitProgressBar.setProgressDrawable(mLimitDefaultDrawable);
			}

			// RoundingMode.UP rounds away from zero, so when over limit a rest of -650 on 10000
			// (-6.5%) becomes -7, and the spent share reads 107%.
			BigDecimal bigDecimal = new BigDecimal((double) rest / limit.getValue() * 100);
			bigDecimal = bigDecimal.setScale(0, RoundingMode.UP);
			int restPercent = bigDecimal.intValue();
			// Устанавливаем первое предложение - Остаток/лимит
			String limitText = mActivity.getString(R.string.limit) + ": "
					+ limit.getValueWithCurrency() + ". " + mActivity.getString(R.string.endDate)
					+ " - " + dateFormat.format(limit.getEndPeriod().getTime());
			mLimitTextView1.setText(limitText);
			// Устанавливаем 2 сообщение.
			// Потрачено: 18700. Остаток: 1300
			String limitText2 = mActivity.getString(R.string.fact) + ": "
					+ FormatDecimal.withTtriadsFormat((double) alreadySpent) + "("
					+ (100 - restPercent) + "%)." + mActivity.getString(R.string.residual) + ": "
					+ FormatDecimal.withTtriadsFormat((double) rest) + "(" + restPercent + "%)";
			mLimitTextView2.setText(limitText2);
		} else {// Скрываем лимит
			mLimitCardView.setVisibility(LinearLayout.GONE);
		}
	}

    /**
     * Used by the swipe refresh; onLoadFinished then starts UpdateBalanceTask.
     */
    private void updateListAccounts() {
        LoaderManager lm2 = getLoaderManager();
        lm2.restartLoader(ACCOUNTS_LOADER, null, this);
    }

	// Фоновое обновление баланса
	private class UpdateBalanceRunnable implements Runnable {
		@Override
		public void run() {
			while (!Thread.currentThread().isInterrupted()) {
				try {
					LoaderManager lm3 = getLoaderManager();
					mActivity.runOnUiThread(() -> lm3.restartLoader(ACCOUNTS_LOADER, null, MainScreenFragment.this));
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					// Catching InterruptedException clears the interrupt flag, so this break is
					// what ends the loop when the interrupt lands during the sleep.
					break;
				}
			}
		}
	}

    /**
     * The background part reads the balance, the per-currency
     * balances and the current limit. onPostExecute applies them on the UI thread. The balance
     * cursor is closed in updateAllCurrencyBalance.
     */
    private class UpdateBalanceTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Background results held for onPostExecute; the cursor is handed on to
		 * updateAllCurrencyBalance.
		 */
		Cursor cursorBalance = null;
		Limit limit = null;

		@Override
		protected Void doInBackground(Void... arg0) {
			// Пересчитываем баланс текущей валюты
            double newBalance = AppManager.getDbHelper().getBalance(new Date());
            // После этого можно посчитать баланс всех счетов
            mCurrentBalance = newBalance;
			// Определяем существующие валюты и по каждой выведем баланс
			cursorBalance = AppManager.getDbHelper().getAllCurrenciesBalance();
			// Лимит
			AppManager am = AppManager.get();
			// The limit that covers the current date, or null, which hides the limit card.
			limit = am.getLimit(Calendar.getInstance());
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Показываем лимит
			updateLimits(limit);
			// Shows the new mCurrentBalance and stops the swipe spinner and the progress bar.
			updateAccountList();
            // Показываем кол-во счетов в разных валютах
            try {
                // Any exception while reading the cursor is printed, and the per-currency line
                // keeps its previous state.
                updateAllCurrencyBalance(cursorBalance);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

	// Показывает текущий баланс и завершает индикаторы обновления
    private void updateAccountList() {
        // A negative balance is shown in red; zero and positive balances in dark green.
        mCurrentBalanceTV.setText(CommonUtils.getAmountWithCurrency(mCurrentBalance, null));
        int color;
        if (mCurrentBalance < 0) {
            color = ImageUtils.getColor(R.color.red);
        } else {
            color = ImageUtils.getColor(R.color.green_dark);
        }
        mCurrentBalanceTV.setTextColor(color);

        // Завершаем оновление по свайпу
        if (mSwipeRefreshLayout.isRefreshing()) {
            mSwipeRefreshLayout.setRefreshing(false);
         }

        // Завершаем показ прогресс бара
        if (mProgressBar.getVisibility() == View.VISIBLE) {
            mProgressBar.setVisibility(View.INVISIBLE);
        }
    }

	// Заполняет детальную панель и курсы в фоне
    private class FillBalance extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... arg0) {
			// The mode is checked again here because it may have changed since the task started;
			// rates are fetched in either mode.
			if (mIsVisibleDetail) {
				try {
					updateBalance();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			try {
				getRates();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		/**
		 * Replaces mCurrencyCursor on the background thread when a main currency is set;
		 * onPostExecute then renders it.
		 */
		private void getRates() {
			if (AppManager.getMainCurrency() != null) {
                mCurrencyCursor = AppManager.get().getCurrencies(false, true);
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			try {
				// The detail views are filled only in detail mode; the rates text is rebuilt in
				// both modes, each step in its own try.
				if ( mIsVisibleDetail ) {
                    updateListsView();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
			try {
                updateListRatesView();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

	// Поток обновления курсов валют
	private class UpdateCurrencyRatesThread implements Runnable {
		/**
		 * Holds no state; run reads mShowCurrencies and mActivity from the fragment.
		 */
		UpdateCurrencyRatesThread() {
		}

		@Override
		public void run() {
			// The flag is read once at the start. When it is true the thread sleeps five seconds,
			// then restarts the rates loader on the UI thread.
			if (mShowCurrencies) {
				try {
					Thread.sleep(5000);
					mActivity.runOnUiThread(() -> {
						try {
							updateListRates();
						} catch (Exception e) {
							e.printStackTrace();
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Builds one line per currency with a non-zero current rate; an empty cursor empties the list.
	 * The counter i keeps a newline from appearing before the first row. Errors while reading the
	 * cursor are printed and leave the text unchanged.
	 */
	private void updateListRatesView() {
        // Null before the first load, or when no main currency exists; the text is then left as it
        // is.
        if (mCurrencyCursor == null) {
            return;
        }
        try {
            // Rewinds to before the first row because the same cursor may already have been read
            // by an earlier call.
            mCurrencyCursor.moveToPosition(-1);
            int i = 1;
            String strToList = "";
            while (mCurrencyCursor.moveToNext()) {
                Currency currency = mCurrencyCursor.getCurrency();
                // Example: rows with rates 92.5, 0 and 1.1 give two lines; the zero-rate row is
                // skipped and does not advance i.
                String rateString = CommonUtils.getAmountWithCurrency(currency.getCurrentRate().doubleValue(), null, false);
                if (currency.getCurrentRate().doubleValue() != 0) {
                    if (i > 1) {
                        strToList += "\n";
                    }

                    i++;
                    strToList += currency.getNominalWithCurrency() + " = " + rateString;
                }
            }
            mListRatesTV.setText(strToList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * Restarts the rates loader; the new cursor arrives in onLoadFinished.
	 */
	private void updateListRates() {
		LoaderManager lm = getLoaderManager();
		lm.restartLoader(RATES_LOADER, null, this);
	}

    /**
     * Copies updateBalance's arrays into the detail views. Each section is filled only when its
     * list is non-empty, and indices 0 to 2 (or 0 and 1 for balance) must then exist.
     */
    private void updateListsView() {
		// Сегодняшний день, неделя, месяц
		TextView todayPeriod;
		TextView todayValue;
		TextView weekPeriod;
		TextView weekValue;
		TextView monthPeriod;
		TextView monthValue;

        if (mIncomeArray != null && mIncomeArray.size() > 0) {
            todayPeriod = mTodayPeriodIncome;
            todayValue = mTodayValueIncome;
            weekPeriod = mWeekPeriodIncome;
            weekValue = mWeekValueIncome;
            monthPeriod = mMonthPeriodIncome;
            monthValue = mMonthValueIncome;
            updateRecord(todayPeriod, todayValue, mIncomeArray.get(0));
            updateRecord(weekPeriod, weekValue, mIncomeArray.get(1));
            updateRecord(monthPeriod, monthValue, mIncomeArray.get(2));
        }

        if (mExpenseArray != null && mExpenseArray.size() > 0) {
            todayPeriod = mTodayPeriodExpense;
            todayValue = mTodayValueExpense;
            weekPeriod = mWeekPeriodExpense;
            weekValue = mWeekValueExpense;
            monthPeriod = mMonthPeriodExpense;
            monthValue = mMonthValueExpense;
            updateRecord(todayPeriod, todayValue, mExpenseArray.get(0));
            updateRecord(weekPeriod, weekValue, mExpenseArray.get(1));
            updateRecord(monthPeriod, monthValue, mExpenseArray.get(2));
        }
        if (mBalanceArray != null && mBalanceArray.size() > 0) {
			TextView currentPeriod;
			TextView currentBalanceValue;
			TextView turnoPeriod;
			TextView turnoverValue;

			currentPeriod = mCurrentBalanceTextView;
			currentBalanceValue = mCurrentBalanceValue;
			turnoPeriod = mTurnoverMonth;
			turnoverValue = mTurnoverMonthValue;
			updateRecord(currentPeriod, currentBalanceValue, mBalanceArray.get(0));
			updateRecord(turnoPeriod, turnoverValue, mBalanceArray.get(1));
		}
	}

	/**
	 * Sets the period label and the value in triad format, coloured red when negative and dark
	 * green otherwise.
	 */
	private void updateRecord(TextView todayPeriod, TextView todayValue, Balance balance) {
		todayPeriod.setText(balance.getPeriodName());
		int color;
		if (balance.getValue() < 0) {
			color = ImageUtils.getColor(R.color.red);
		} else {
			color = ImageUtils.getColor(R.color.green_dark);
		}
		todayValue.setTextColor(color);
		todayValue.setText(FormatDecimal.withTtriadsFormat((balance.getValue())));
	}

    /**
     * Joins the amount of each currency row with "; " and wraps the result in brackets. The line
     * is hidden when nothing was added or when every found currency is the main currency. Example:
     * rows in the main currency and one other show "(A; B)".
     */
    private void updateAllCurrencyBalance(Cursor cursorBalance) {
        boolean mainCurrencyOnly = true;
        StringBuilder sb = new StringBuilder();
        if (cursorBalance != null) {
            boolean first = true;
            if (cursorBalance.moveToFirst()) {
                do {
                    // Column indexes are looked up again on each row; rows whose currency id does
                    // not resolve are skipped and leave first unchanged.
                    int idxCurId = cursorBalance.getColumnIndex("currency_id");
                    String currencyId = cursorBalance.getString(idxCurId);
                    AppManager am = AppManager.get();
                    Currency cur = am.getCurrency(currencyId, new Date());
                    if (cur != null) {
                        if (!first) {
                            sb.append("; ");
                        }
                        // Expects a main currency to be set whenever a row's currency resolves.
                        if (!cur.getId().equals(AppManager.getMainCurrency().getId())) {
                            mainCurrencyOnly = false;
                        }
                        idxCurId = cursorBalance.getColumnIndex("amount");
                        double balance = cursorBalance.getDouble(idxCurId);
                        sb.append(CommonUtils.getAmountWithCurrency(balance, cur));
                        first = false;
                    }
                } while (cursorBalance.moveToNext());
            }
            // The cursor is closed here after one pass, so each UpdateBalanceTask cursor is read
            // only once.
            cursorBalance.close();
        }
        String strBalance = sb.toString();
        if (strBalance.length() == 0 || mainCurrencyOnly) {
            mCurrentAllBalanceValue.setVisibility(View.GONE);
        } else {
            strBalance = "(" + strBalance + ")";
            mCurrentAllBalanceValue.setText(strBalance);
            mCurrentAllBalanceValue.setVisibility(View.VISIBLE);
        }
	}

	/**
	 * Opens the debt document linked to the account, through CommonUtils.replaceFragment with the
	 * debt id in the arguments.
	 */
	private void openBudget(Account account) {
		Bundle args;
		args = new Bundle();
		// Инициируем переход к дебиторке
		args.putString("com.garlatro.homefinance.debt_id", account.getDebtId());
		DebtFragment fragment = new DebtFragment();
		CommonUtils.replaceFragment(mActivity, this, fragment, fragment.getBackStack(),
				args, true);
	}

    /**
     * Opens the account editor for this account's id through CommonUtils.replaceFragment.
     */
    private void openAccount(Account account) {
        Bundle args;
        args = new Bundle();
        args.putString("com.garlatro.homefinance.account_id", account.getId());
        AccountFragment fragment = new AccountFragment();
        CommonUtils.replaceFragment(mActivity, this, fragment, fragment.getBackStack(), args, true);
    }

	// Открываем операции по выбранному счету
    private void openTransactionsByAccounts(Account account) {
        // Unlike the other navigation methods, this one does not clear the back stack. It pushes
        // the account's transaction list with this fragment as target under request code 0.
        Bundle args;
        TransactionsListFragment fragment = new TransactionsListFragment();
        FragmentManager fragmentManager = getFragmentManager();
        fragment.setTargetFragment(this, 0);
        args = new Bundle();
        args.putString("com.garlatro.homefinance.account_id", account.getId());
        fragment.setArguments(args);
        String backStackName = fragment.getBackStack();
        fragmentManager.beginTransaction().addToBackStack(backStackName)
                .replace(R.id.masterFragmentContainer, fragment).commit();
    }

    /**
     * Gets its cursor through changeCursor in onLoadFinished; each row shows one account's name,
     * image and balance.
     */
    private class MyAccountsAdapter extends CursorAdapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            // The inflater comes from the activity, so rows use the activity's context.
            LayoutInflater mInf = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View convertView = mInf.inflate(R.layout.account_line, parent, false);
            return new MyViewHolder(convertView);
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            // Получаем нужный счет
            AccountCursor accountCursor = (AccountCursor) getItem(position);
            // A row without an account returns early and leaves whatever the holder showed before.
            final Account account = accountCursor.getAccount();
            if ( account == null ) {
                return;
            }
            MyViewHolder holder1 = ((MyViewHolder)holder);
            if ( holder1 == null ) {
                return;
            }

            holder1.mName.setText(account.getNameWithParent());
            // The bitmap is loaded from the account's stored image name on every bind.
            Bitmap bitmap = CommonUtils.getImageBitmap(account.getImage());
            holder1.mIV.setImageBitmap(bitmap);
            // A negative balance is shown in red; zero and positive balances in dark green.
            if (account.getBalance() < 0) {
                holder1.mBalance.setTextColor(ImageUtils.getColor(R.color.red));
            } else {
                holder1.mBalance.setTextColor(ImageUtils.getColor(R.color.green_dark));
            }
            // Вывводим баланс
            holder1.mBalance.setText(account.getBalanceWithCurrency());

            // Tapping the icon of an account with a non-empty debt id opens its debt document; any
            // other account opens its editor.
            holder1.mIV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (account.getDebtId() != null && !account.getDebtId().isEmpty()) {
                        openBudget(account);
                    } else {
                        openAccount(account);
                    }
                }
            });

            // Tapping the row opens the debt document for debt-linked accounts, otherwise the
            // account's transaction list.
            holder1.mLinearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (account.getDebtId() != null && !account.getDebtId().isEmpty()) {
                        openBudget(account);
                    } else {
                        openTransactionsByAccounts(account);
                    }
                }
            });

        }

        @Override
        public void onViewRecycled(final RecyclerView.ViewHolder holder) {
            MyViewHolder holder1 = ((MyViewHolder)holder);
            // Removes any long-click listener before the holder goes back to the pool.
            holder1.itemView.setOnLongClickListener(null);
            super.onViewRecycled(holder1);
        }

        /**
         * Caches the four views of one account_line row so binding does not search the layout
         * again.
         */
        class MyViewHolder extends RecyclerView.ViewHolder {
            public final TextView mName;
            final TextView mBalance;
            public final ImageView mIV;
            public final LinearLayout mLinearLayout;

            public MyViewHolder(View convertView) {
                super(convertView);

                mName =  convertView.findViewById(R.id.accountTV);
                mBalance =  convertView.findViewById(R.id.balanceTV);
                mIV =  convertView.findViewById(R.id.imageView);
                mLinearLayout =  convertView.findViewById(R.id.accountLinearLayout);
            }
        }

    }
}
