/*
 * Shows the user's debts as a swipe-refreshable list and opens a DebtFragment to create or edit
 * one. Data comes from loader 0 of the LoaderManager. Every reload goes through updateList, which
 * restarts that loader so onCreateLoader builds a fresh DebtsListCursorLoader with the current
 * show-closed flag. onLoadFinished then hands the cursor to MyAdapter and switches between the
 * list and the empty text. MyAdapter remembers the last long-pressed row so onContextItemSelected
 * knows which debt to edit or delete. Creating, opening and the context menu all require a silver
 * or gold subscription.
 */
package com.garlatro.homefinance.main.gui.fragments.list;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garlatro.homefinance.R;
import com.garlatro.homefinance.main.AppManager;
import com.garlatro.homefinance.main.adapters.CursorAdapter;
import com.garlatro.homefinance.main.database.SQLiteCursorLoader;
import com.garlatro.homefinance.main.database.wrappers.DebtCursor;
import com.garlatro.homefinance.main.enums.DebtType;
import com.garlatro.homefinance.main.gui.fragments.AbstractItem;
import com.garlatro.homefinance.main.gui.fragments.common.abstracts.MyListFragmentSelectable;
import com.garlatro.homefinance.main.gui.fragments.docs.DebtFragment;
import com.garlatro.homefinance.main.objects.docs.Debt;
import com.garlatro.homefinance.main.utils.CommonUtils;
import com.garlatro.homefinance.main.utils.ImageUtils;
import com.garlatro.homefinance.main.utils.ScrollRecyclerViewListener;

import java.text.DateFormat;
import java.util.Calendar;

public class DebtsListFragment extends MyListFragmentSelectable implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Back-stack name made distinct per instance by appending the creation time in milliseconds,
     * so instances created at different moments get different names.
     */
    private final String mBackStack = "DebtListFragment" + Calendar.getInstance().getTimeInMillis();
    private MyAdapter mAdapter;
    private TextView mEmptyTV;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Whether closed debts are loaded; it is read only when a loader is created, so a change takes
     * effect through updateList's restartLoader.
     */
    private boolean mShowClosed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);
        // Retaining the instance keeps mAdapter, created once below, and mShowClosed across
        // configuration changes; onCreateView then attaches the same adapter to the newly inflated
        // RecyclerView.
        this.setRetainInstance(true);

        mAdapter = new MyAdapter();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;

        fillActionBar();

        view = inflater.inflate(R.layout.list_reference, null);

        mEmptyTV = (TextView) view.findViewById(R.id.empty);

        final View createFabView = view.findViewById(R.id.add_fabView);
        createFabView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createNewItem();
            }
        });

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.reference_RecycleView);
        recyclerView.addOnScrollListener(new ScrollRecyclerViewListener(createFabView));
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        recyclerView.setAdapter(mAdapter);

        // Hooks the list into the fragment's context-menu handling; the menu items themselves are
        // inflated by MyViewHolder.onCreateContextMenu and come back through
        // onContextItemSelected.
        registerForContextMenu(recyclerView);

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                updateList();
            }
        });

        // The spinner stays on until onLoadFinished turns it off.
        mSwipeRefreshLayout.setRefreshing(true);

        // initLoader reuses loader 0 if it already exists, for example on the retained instance,
        // and only otherwise calls onCreateLoader.
        getLoaderManager().initLoader(0, null, this);

        return view;
    }

    @Override
    public void updateList() {
        // restartLoader discards loader 0 and calls onCreateLoader again, so the new loader picks
        // up the current mShowClosed.
        getLoaderManager().restartLoader(0, null, this);

        // On tablets the action bar is set again on each reload, with the same title and back
        // indicator that fillActionBar uses.
        if (AppManager.get().isTablet()) {
            ActionBar actionBar = mActivity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setTitle(R.string.debtManagement);
                actionBar.setHomeAsUpIndicator(R.mipmap.ic_back);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_list_item_debts, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_show_closed) {
            // The checkable item's state is flipped by hand, then copied into mShowClosed before
            // the reload.
            item.setChecked(!item.isChecked());
            mShowClosed = item.isChecked();
            updateList();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position;

        try {
            // The row saved by MyAdapter's long-click listener just before the context menu
            // opened; if it cannot be read, the item goes to the base class without acting on any
            // debt.
            position = mAdapter.getPosition();
        } catch (Exception e) {
            return super.onContextItemSelected(item);
        }

        // getItem returns the adapter's cursor wrapper for that row, cast to DebtCursor to build
        // the Debt.
        Debt debt = ((DebtCursor) mAdapter.getItem(position)).getDebt();

        switch (item.getItemId()) {
            case R.id.menu_item_change_ctx:
                Bundle args = new Bundle();
                // The debt id under this key tells DebtFragment which debt to open; the same key
                // is used by returnResult.
                args.putString("com.garlatro.homefinance.debt_id", debt.getId());
                onItemSelected(args);
                break;
            case R.id.menu_item_delete_ctx:
                // After deleting, the loader is restarted so the removed row leaves the list.
                debt.delete();
                updateList();
                Toast.makeText(mActivity, R.string.deleted, Toast.LENGTH_SHORT).show();
                break;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    protected void onItemSelected(Bundle args) {
        // Hands a new DebtFragment and the arguments to the host through mCallBacks.
        mCallBacks.onItemSelected(this, new DebtFragment(), args);
    }

    @Override
    protected void fillActionBar() {
        ActionBar actionBar = mActivity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.debtManagement);
            actionBar.setHomeAsUpIndicator(R.mipmap.ic_back);
        }
    }

    @Override
    protected void createNewItem() {
        // The subscription is checked on each tap; without silver or gold a purchase prompt is
        // shown instead of the editor.
        if (AppManager.get().getSubscriptios().isSilverOrGold()) {
            // An empty Bundle carries no debt id.
            onItemSelected(new Bundle());
        } else {
            CommonUtils.alertBuy(mActivity, mActivity.getString(R.string.functionality_not_available_title),
                    mActivity.getString(R.string.functionality_not_available_text));
        }
    }

    @Override
    protected void returnResult(AbstractItem abstractItem) {
        // Reached from a row tap; opens the tapped item by id, using the same key as the context
        // menu's change action.
        Bundle args = new Bundle();
        args.putString("com.garlatro.homefinance.debt_id", abstractItem.getId());
        onItemSelected(args);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads each time the fragment resumes, so changes made in DebtFragment appear on
        // return.
        updateList();
    }

    @Override
    public String getBackStack() {
        return mBackStack;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The flag is copied into the loader here; later toggles need a restartLoader to take
        // effect.
        return new DebtsListCursorLoader(mActivity, mShowClosed);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        mAdapter.changeCursor(cursor);

        // A null or empty result shows the empty text and hides the whole refresh layout, list
        // included.
        if (cursor == null || cursor.getCount() <= 0) {
            mEmptyTV.setVisibility(View.VISIBLE);
            mSwipeRefreshLayout.setVisibility(View.GONE);
        } else {
            mEmptyTV.setVisibility(View.GONE);
            mSwipeRefreshLayout.setVisibility(View.VISIBLE);
        }

        // Stops the spinner started in onCreateView or by a swipe.
        mSwipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Detaches the cursor from the adapter when the loader resets, so rows no longer read from
        // it.
        mAdapter.changeCursor(null);
    }

    /**
     * Static, so it holds no reference to the fragment; the show-closed flag is fixed at
     * construction.
     */
    private static class DebtsListCursorLoader extends SQLiteCursorLoader {
        private final boolean mShowClosed;

        public DebtsListCursorLoader(Context context, boolean showClosed) {
            super(context);
            mShowClosed = showClosed;
        }

        @Override
        protected DebtCursor loadCursor() {
            return AppManager.get().getDebts(mShowClosed);
        }
    }


    public class MyAdapter extends CursorAdapter {
        /**
         * Adapter position of the last long-pressed row, written by the long-click listener and
         * read by onContextItemSelected.
         */
        private int position;
        /**
         * Date format for the default locale, shared by all rows of this adapter.
         */
        private final DateFormat dateFormat = DateFormat.getDateInstance();


        public int getPosition() {
            return this.position;
        }

        public void setPosition(int position) {
            this.position = position;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.list_item_debt, parent, false);

            return new MyViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            DebtCursor debtCursor = (DebtCursor) getItem(position);
            final Debt debt = debtCursor.getDebt();

            // Rows whose debt or account is missing return before any view is set.
            if (debt == null)
                return;

            if (debt.getAccount() == null)
                return;

            final MyViewHolder viewHolder = (MyViewHolder) holder;

            viewHolder.mAgentTextView.setText(debt.getAgent().getName());
            viewHolder.mTypeDebtTextView.setText(debt.getDebtType().getName(mActivity));
            viewHolder.mDateOfLoanTextView.setText(dateFormat.format(debt.getLoanDate().getTime()));

            // Sign applied to the account balance: TAKE debts are shown negated. Example: a TAKE
            // debt whose account balance is 500 displays -500, while any other type with that
            // balance displays 500.
            int modifier;
            if (debt.getDebtType().equals(DebtType.TAKE))
                modifier = -1;
            else
                modifier = 1;

            viewHolder.mAmountTextView.setText(
                    CommonUtils.getAmountWithCurrency(debt.getAccount().getBalance() * modifier, debt.getCurrency())
            );

            // TAKE rows color amount, type and agent dark red; every other type uses blue.
            if (debt.getDebtType().equals(DebtType.TAKE)) {
                viewHolder.mAmountTextView.setTextColor(ImageUtils.getColor(R.color.red_dark));
                viewHolder.mTypeDebtTextView.setTextColor(ImageUtils.getColor(R.color.red_dark));
                viewHolder.mAgentTextView.setTextColor(ImageUtils.getColor(R.color.red_dark));
            } else {
                viewHolder.mAmountTextView.setTextColor(ImageUtils.getColor(R.color.blue));
                viewHolder.mTypeDebtTextView.setTextColor(ImageUtils.getColor(R.color.blue));
                viewHolder.mAgentTextView.setTextColor(ImageUtils.getColor(R.color.blue));
            }

            // Overdue open debts are highlighted in red
            Calendar today = Calendar.getInstance();
            // Overdue means an amount other than zero and an end date before this moment. Example:
            // an end date of yesterday with amount 100 gives red, while amount 0 or no end date
            // gives dark green.
            if (debt.getAmount() != 0 && debt.getEndDate() != null && debt.getEndDate().before(today)) {
                viewHolder.mEndPeriodTextView.setTextColor(ImageUtils.getColor(R.color.red));
            } else {
                viewHolder.mEndPeriodTextView.setTextColor(ImageUtils.getColor(R.color.green_dark));
            }

            if (debt.getEndDate() != null) {
                viewHolder.mEndPeriodTextView.setText(dateFormat.format(debt.getEndDate().getTime()));
            } else {
                // Clears any end date left from a row bound earlier to this holder.
                viewHolder.mEndPeriodTextView.setText("");
            }

            // The closed marker shows only when a close date is set.
            if (debt.getCloseDate() == null)
                viewHolder.mDebtClosedLinearLayout.setVisibility(View.GONE);
            else
                viewHolder.mDebtClosedLinearLayout.setVisibility(View.VISIBLE);

            viewHolder.mLinearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The subscription is checked at tap time, not at bind time.
                    if (AppManager.get().getSubscriptios().isSilverOrGold()) {
                        returnResult(debt);
                    } else {
                        CommonUtils.alertBuy(mActivity, mActivity.getString(R.string.functionality_not_available_title),
                                mActivity.getString(R.string.functionality_not_available_text));
                    }
                }
            });

            // Remember the long-pressed row for the context menu
            viewHolder.mLinearLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // getAdapterPosition is read at press time, so it gives the row's current
                    // place even if the list changed after binding.
                    setPosition(viewHolder.getAdapterPosition());
                    // Returning false leaves the long press unconsumed, so the view goes on to
                    // show its context menu.
                    return false;
                }
            });

        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            MyViewHolder myViewHolder = (MyViewHolder) holder;
            myViewHolder.itemView.setOnLongClickListener(null);
            super.onViewRecycled(myViewHolder);
        }


        public class MyViewHolder extends RecyclerView.ViewHolder
                implements View.OnCreateContextMenuListener {
            public final TextView mAgentTextView;
            public final TextView mTypeDebtTextView;
            public final TextView mAmountTextView;
            public final TextView mDateOfLoanTextView;
            public final TextView mEndPeriodTextView;
            public final LinearLayout mLinearLayout;
            public final LinearLayout mDebtClosedLinearLayout;

            public MyViewHolder(View itemView) {
                super(itemView);

                mAgentTextView = (TextView) itemView.findViewById(R.id.agent_textView);
                mTypeDebtTextView = (TextView) itemView.findViewById(R.id.typeDebt_textView);
                mAmountTextView = (TextView) itemView.findViewById(R.id.amount_textView);
                mDateOfLoanTextView = (TextView) itemView.findViewById(R.id.dateOfLoan_textView);
                mEndPeriodTextView = (TextView) itemView.findViewById(R.id.endPeriod_textView);
                mLinearLayout = (LinearLayout) itemView.findViewById(R.id.lineLayout);
                mDebtClosedLinearLayout = (LinearLayout) itemView.findViewById(R.id.debtClosed_linearLayout);

                // The context menu is attached only if the subscription is silver or gold when the
                // holder is created.
                if (AppManager.get().getSubscriptios().isSilverOrGold()) {
                    itemView.setOnCreateContextMenuListener(this);
                }
            }

            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // Items of this menu reach the fragment's onContextItemSelected.
                mActivity.getMenuInflater().inflate(R.menu.reference_list_item_context_short, menu);
            }
        }
    }
}
