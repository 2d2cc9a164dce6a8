/*
 * Shows every currency in one list and the favourite currencies in a second list, each backed by
 * its own cursor loader and adapter, and lets the user add, edit, pick, delete or favourite a
 * currency and download exchange rates. Both loaders are started when the view is built and
 * restarted by updateList, which every change path and onResume call. A long press stores the row
 * position in that row's adapter, and building the context menu records which adapter was pressed;
 * onContextItemSelected reads both to find the currency. Rate downloads run in a background task
 * that reloads both lists when it finishes.
 */
package com.garlatro.homefinance.main.gui.fragments.list;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garlatro.homefinance.R;
import com.garlatro.homefinance.main.AppContext;
import com.garlatro.homefinance.main.AppManager;
import com.garlatro.homefinance.main.database.AbstractDbItem.CurrencyCursor;
import com.garlatro.homefinance.main.database.SQLiteCursorLoader;
import com.garlatro.homefinance.main.gui.fragments.AbstractItem;
import com.garlatro.homefinance.main.gui.fragments.common.abstracts.MyFragment;
import com.garlatro.homefinance.main.gui.fragments.common.abstracts.MyListFragmentSelectable;
import com.garlatro.homefinance.main.objects.references.Currency;
import com.garlatro.homefinance.main.utils.CommonUtils;
import com.garlatro.homefinance.main.utils.CurrencyUtils;
import com.garlatro.homefinance.main.utils.MyCalendar;
import com.garlatro.homefinance.main.utils.ScrollRecyclerViewListener;
import com.garlatro.homefinance.main.utils.works.UploadRatesWorker;

import java.util.Calendar;

public class CurrenciesListFragment extends MyListFragmentSelectable implements
    LoaderManager.LoaderCallbacks<Cursor> {

  /**
   * Loader ids, also passed to the loader itself to choose whether it queries all currencies or
   * only favourites.
   */
  private static final int RATES_LOADER = 1;
  private static final int FAVORITE_RATES_LOADER = 2;
  public static final String EXTRA_CURRENCY =
      "com.garlatro.homefinance.main.gui.fragments.currency";
  /**
   * Unique per instance because the creation time in milliseconds is appended, so popping the back
   * stack by this tag reaches this fragment only.
   */
  private final String mBackStack;
  /**
   * Adapter whose row was long-pressed last, set while the context menu is built; it stays null
   * until the first context menu, and onContextItemSelected relies on that.
   */
  private MyAdapter mCurrentAdapter;
  private MyAdapter mAdapter;
  /**
   * Plain ints used as context menu ids next to the R.id values; onContextItemSelected tests them
   * in a separate if chain from the R.id ids.
   */
  private final int menu_item_favorite_ctx = 1;
  private final int menu_item_main_ctx = 2;
  private MyAdapter mFavoriteAdapter;
  /**
   * Starts in the PENDING state, so the first updateRates call runs this instance without creating
   * another.
   */
  private FillCurrency fillTask = new FillCurrency();

  public CurrenciesListFragment() {
    mBackStack = "AccountsListFragment" + Calendar.getInstance().getTimeInMillis();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
    // A retained instance keeps fillTask and the back stack tag across configuration changes; the
    // adapters are still rebuilt in onCreateView.
    setRetainInstance(true);
  }

  @Override
  protected void fillActionBar() {
	  // nothing
  }

  @Override
  protected void onItemSelected(Bundle bundle) {
	  // nothing
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    final String title = mActivity.getResources().getString(R.string.currency);
    final ActionBar actionBar = mActivity.getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setTitle(title);
      actionBar.setHomeAsUpIndicator(R.mipmap.ic_back);
    }
    final View view =
        inflater.inflate(R.layout.list_currencies, null);

    final View addFabView = view.findViewById(R.id.add_fabView);
    addFabView.setOnClickListener(v -> createNewItem());

    this.mAdapter = new MyAdapter();
    this.mFavoriteAdapter = new MyAdapter();

    final RecyclerView referenceRecycleView =
        view.findViewById(
            R.id.reference_RecycleView);
    referenceRecycleView
        .addOnScrollListener(new ScrollRecyclerViewListener(addFabView));
    referenceRecycleView.setHasFixedSize(true);
    final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mActivity);
    referenceRecycleView.setLayoutManager(linearLayoutManager);

    referenceRecycleView.setAdapter(this.mAdapter);
    registerForContextMenu(referenceRecycleView);

    final RecyclerView favoriteRecycleView =
        (RecyclerView) view.findViewById(R.id.favorite_RecycleView);
    favoriteRecycleView.setHasFixedSize(true);
    final LinearLayoutManager favoriteLinearLayout = new LinearLayoutManager(mActivity);
    favoriteRecycleView.setLayoutManager(favoriteLinearLayout);
    favoriteRecycleView.setAdapter(this.mFavoriteAdapter);
    registerForContextMenu(favoriteRecycleView);

    // initLoader reuses a loader that already exists for the id, so a rebuilt view gets the last
    // cursor again instead of querying anew.
    getLoaderManager().initLoader(RATES_LOADER, null, this);
    getLoaderManager().initLoader(FAVORITE_RATES_LOADER, null, this);

    return view;
  }

  @Override
  protected void createNewItem() {
    this.mCallBacks.onCurrencySelected(this, null);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    inflater.inflate(R.menu.menu_currency_list_item, menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    if (item.getItemId() == R.id.menu_update_rates) {
      updateRates();
    }

    return super.onOptionsItemSelected(item);
  }

  /**
   * An AsyncTask can be executed only once, so a finished task is replaced and a running one is
   * cancelled and replaced; a pending one is run as is.
   */
  private void updateRates() {

    final AsyncTask.Status currencyTaskStatus = this.fillTask.getStatus();
    if (currencyTaskStatus == AsyncTask.Status.RUNNING) {
      // A cancelled task does not reach onPostExecute, so only the new task shows the "updated"
      // toast.
      this.fillTask.cancel(true);
      this.fillTask = new FillCurrency();
    }
    else if (currencyTaskStatus == AsyncTask.Status.FINISHED) {
      this.fillTask = new FillCurrency();
    }
    this.fillTask.execute();
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // Filled from the adapter whose context menu was opened; if no menu was built yet,
    // mCurrentAdapter is null, the call throws and the selection goes to the superclass.
    int position;
    try {
      position = mCurrentAdapter.getPosition();
    }
    catch (Exception e) {
      return super.onContextItemSelected(item);
    }
    final CurrencyCursor listCursor =
            (CurrencyCursor) mCurrentAdapter
                    .getItem(position);
    final Currency currency = listCursor.getCurrency();

    final int itemId = item.getItemId();
    // Toggling favourite saves the currency, starts a one-time rate upload and reloads both lists
    // so the row moves into or out of the favourites list.
    if (itemId == this.menu_item_favorite_ctx) {
      final boolean isFavorite = currency.isFavorite();
      currency.setFavorite(!isFavorite);
      currency.save(true);
      UploadRatesWorker.startOneTimeWork();
      updateList();
    } else if (itemId == this.menu_item_main_ctx) {
      // Making a currency the main one recalculates the stored rates against it before the lists
      // reload.
      AppManager.setMainCurrency(currency);
      CurrencyUtils.updateCurrencyByMainCurrency();

      updateList();
    }
    // Second, independent chain for the R.id menu ids; the ids 1 and 2 handled above never reach
    // these branches.
    if (itemId == R.id.menu_item_change_ctx) {

      final Bundle bundle = new Bundle();
      bundle.putString("com.garlatro.homefinance.currency_id", currency.getId());

      this.mCallBacks.onCurrencySelected(this, bundle);

    } else if (itemId == R.id.menu_item_select_ctx) {
      returnResult(currency);
    } else if (itemId == R.id.menu_item_delete_ctx) {

      currency.delete();
      updateList();
    }

    return super.onContextItemSelected(item);
  }

  @Override
  protected void returnResult(AbstractItem item) {
    // When another fragment opened this list to pick a currency, the id is written into that
    // fragment's own arguments and the back stack is popped down to it, leaving it on top.
    final MyFragment targetFragment =
        (MyFragment) getTargetFragment();
    Bundle bundle = new Bundle();
    if (targetFragment != null) {

      bundle = targetFragment.getArguments();
      bundle.putString(EXTRA_CURRENCY, item.getId());

      // Flag 0 pops the entries above the named one but keeps the named entry itself.
      this.getFragmentManager().popBackStack(targetFragment.getBackStack(), 0);

    } else {

      // Without a target fragment the selection is reported under the same key the edit action
      // uses.
      bundle.putString("com.garlatro.homefinance.currency_id", item.getId());
    }

    this.mCallBacks.onCurrencySelected(this, bundle);
  }

  @Override
  public String getBackStack() {
    return this.mBackStack;
  }

  @Override
  public void updateList() {
    // restartLoader discards the old query and runs a new one, which is what makes saved changes
    // show up.
    getLoaderManager().restartLoader(RATES_LOADER, null, this);
    getLoaderManager().restartLoader(FAVORITE_RATES_LOADER, null, this);
  }

  @Override
  public void onResume() {
    super.onResume();
    updateList();
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {

    return new CurrencyListCursorLoader(mActivity, id);
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader,
      Cursor cursor) {
    // The adapter is chosen from the cursor's own favourites flag, not from the loader id; a
    // favourites cursor goes to the second list.
    if (((CurrencyCursor) cursor).isShowOnlyFavorites()) {
      mFavoriteAdapter.changeCursor((CurrencyCursor) cursor);
    } else {
      mAdapter.changeCursor((CurrencyCursor) cursor);
    }

  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
  }

  class MyAdapter
      extends com.garlatro.homefinance.main.adapters.CursorAdapter {

    /**
     * Row index captured by the long-click listener before the context menu opens; it is not
     * reset, so it keeps the last long-pressed row.
     */
    private int position;

    int getPosition() {
      return position;
    }

    void setPosition(int position) {
      this.position = position;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      final LayoutInflater layoutInflater =
          (LayoutInflater) CurrenciesListFragment.this.mActivity
              .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      final View view =
          layoutInflater.inflate(R.layout.list_item_currency, parent,
              false);
      final MyViewHolder myViewHolder = new MyViewHolder(view);

      return myViewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

      final CurrencyCursor listCursor = (CurrencyCursor) getItem(position);
      final Currency currentCurrency = listCursor.getCurrency();

      final MyViewHolder myViewHolder = (MyViewHolder) holder;
      myViewHolder.setCurrency(currentCurrency);
      // The symbol is only tested for null; when it is present the row shows the short name in
      // brackets, for example "Euro (EUR)".
      if (currentCurrency.getSymbol() == null) {
        myViewHolder.mName.setText(currentCurrency.getName());
      }
      else {
        final String wholeName =
            currentCurrency.getName() + " (" + currentCurrency.getShortName()
                + ")";
        myViewHolder.mName.setText(wholeName);
      }

      String rateStr = "";
      // No rate is shown for a currency whose rate is 1, whose nominal is 1 and whose cross rate
      // is 0, nor for a rate of 0 or when no main currency is set. Rate 1.0, nominal 1.0 and cross
      // 0.0 give an empty string; rate 1.0 with nominal 100 shows a rate.
      if ((currentCurrency.getRate() != 1.0 || currentCurrency.getNominal() != 1.0 || currentCurrency.getCrossRate() != 0.0)
              && currentCurrency.getRate() != 0.0 && AppManager.getMainCurrency() != null) {

        double rate;
        // A nonzero cross rate takes precedence over the plain rate.
        if (currentCurrency.getCrossRate() == 0.0) {
          rate = currentCurrency.getRate();
        }
        else {
          rate = currentCurrency.getCrossRate();
        }
        rateStr =
            currentCurrency.getNominalWithCurrency()
                + " = "
                + CommonUtils.getAmountWithCurrency(
                rate,
                null,
                false);
      }
      if (currentCurrency.isFavorite()) {
        myViewHolder.mName.setTypeface(null, Typeface.BOLD);
      } else {
        myViewHolder.mName.setTypeface(null, Typeface.NORMAL);
      }
      // The main currency is drawn in blue and its rate text is cleared, since any rate it has is
      // computed above first.
      if (currentCurrency.isMainCurrency()) {
        myViewHolder.mName.setTextColor(Color.BLUE);
        myViewHolder.mRate.setTextColor(Color.BLUE);
        rateStr = "";
      }
      else {
        myViewHolder.mName.setTextColor(Color.BLACK);
        myViewHolder.mRate.setTextColor(Color.BLACK);
      }
      myViewHolder.mRate.setText(rateStr);

      myViewHolder.mRelativeLayout.setOnClickListener(v -> returnResult(currentCurrency));

      myViewHolder.mRelativeLayout.setOnLongClickListener(v -> {
        // Returning false lets the long press go on to open the context menu, which then reads
        // this position.
        setPosition(myViewHolder.getAdapterPosition());
        return false;
      });
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
      // drop the long-click listener of the recycled item

      final MyViewHolder myViewHolder = (MyViewHolder) holder;
      myViewHolder.itemView.setOnLongClickListener(null);
      super.onViewRecycled(myViewHolder);
    }

    /**
     * Binds one currency row and builds its context menu; the currency comes from onBindViewHolder
     * through setCurrency.
     */
    class MyViewHolder
        extends RecyclerView.ViewHolder
        implements View.OnCreateContextMenuListener {
      final TextView mName;
      final TextView mRate;
      final RelativeLayout mRelativeLayout;
      private Currency mCurrency;

      MyViewHolder(View view) {
        super(view);
        this.mName = view.findViewById(R.id.name_TextView);
        this.mRate = view.findViewById(R.id.rate_TextView);
        this.mRelativeLayout = view.findViewById(R.id.relLayout);
        view.setOnCreateContextMenuListener(this);
      }

      @Override
      public void onCreateContextMenu(ContextMenu menu,
          View view, ContextMenu.ContextMenuInfo menuInfo) {
        // The holder's adapter tells from its cursor whether this row is in the favourites list,
        // and that adapter becomes the one onContextItemSelected reads.
        boolean isFavoritesList =
            ((CurrencyCursor) MyAdapter.this.mDataCursor)
                .isShowOnlyFavorites();
        if (isFavoritesList) {
          mCurrentAdapter =
              CurrenciesListFragment.this.mFavoriteAdapter;
        } else {
          mCurrentAdapter = CurrenciesListFragment.this.mAdapter;
        }
        // With no target fragment the list is being browsed and offers favourite, main currency,
        // edit and delete; as a picker it offers only select and delete.
        if (CurrenciesListFragment.this.getTargetFragment() == null) {

          if (isFavoritesList) {
            // The main currency cannot be removed from the favourites list.
            if (!mCurrency.isMainCurrency()) {
              menu.add(0, menu_item_favorite_ctx, 0,
                  R.string.deleteFromFavorites);
            }
          }
          else {
            menu.add(0, menu_item_favorite_ctx, 0, R.string.addToFavorites);
          }

          if (!mCurrency.isMainCurrency()) {
            menu.add(0, menu_item_main_ctx, 1, R.string.todoMainCurrency);
          }

          menu.add(0, R.id.menu_item_change_ctx, 2, R.string.change);
          // Delete is offered only for currencies without a CbrId; while browsing, the main
          // currency is excluded as well.
          if (mCurrency.getCbrId() == null && !mCurrency.isMainCurrency()) {
            menu.add(0, R.id.menu_item_delete_ctx, 3, R.string.delete);
          }
        } else {

          menu.add(0, R.id.menu_item_select_ctx, 2, R.string.select);
          if (mCurrency.getCbrId() == null) {
            menu.add(0, R.id.menu_item_delete_ctx, 3, R.string.delete);
          }
        }
      }

      void setCurrency(Currency mCurrency) {
        this.mCurrency = mCurrency;
      }
    }
  }

  /**
   * Static so the loader holds no reference to the fragment; the id picks the query, false for all
   * currencies and true for favourites only.
   */
  private static class CurrencyListCursorLoader
      extends SQLiteCursorLoader {

    private final int id;

    CurrencyListCursorLoader(Context context, int id) {
      super(context);
      this.id = id;
    }

    @Override
    protected CurrencyCursor loadCursor() {

      if (this.id == RATES_LOADER) {
        return AppManager.get().getFavoriteCurrencies(false);
      } else {
        return AppManager.get().getFavoriteCurrencies(true);
      }
    }
  }

  private class FillCurrency extends AsyncTask<Void, Void, Void> {

    @Override
    protected Void doInBackground(Void... params) {
      try {
        // The download starts at the earlier of two days: 14 days before the start of today, and
        // the oldest stored rate date, or now when none is stored (0). With the oldest rate 30
        // days back, rates are fetched from 30 days back; with it 5 days back, from 14 days back.
        final long minCurrencyDate = AppManager.get().getMinCurrencyDate();
        final Calendar currentDate = MyCalendar.getBeginDay(Calendar.getInstance());
        currentDate.add(Calendar.DAY_OF_MONTH, -14);
        final Calendar minDate = Calendar.getInstance();
        if (minCurrencyDate != 0) {
          minDate.setTimeInMillis(minCurrencyDate);
        }
        MyCalendar.getBeginDay(minDate);
        final Calendar downloadCurrencyFrom =
            currentDate.before(minDate) ? currentDate : minDate;
        CurrencyUtils.fillCurrenciesRates(downloadCurrencyFrom);

        // Loaders are restarted on the main thread. By then the screen may be gone, so a failure
        // there is only logged too.
        mActivity.runOnUiThread(() -> {
          try {
            updateList();
          } catch (Exception e) {
            e.printStackTrace();
          }
        });

      }
      catch (Exception e) {
        // Any failure during the download is only logged, so the task still finishes and
        // onPostExecute shows the toast.
        e.printStackTrace();
      }
      return null;
    }

    @Override
    protected void onPostExecute(Void result) {

      super.onPostExecute(result);

      // The application context is used because the fragment's activity may no longer exist when
      // the task ends.
      Toast.makeText(AppContext.get(), R.string.updated_rates, Toast.LENGTH_SHORT).show();
    }
  }

}
