/*
 * Shows goals as a swipe-refreshable list with a progress bar for each goal and opens a
 * GoalFragment to create or edit one. Data comes from loader 0 of the LoaderManager, which
 * updateList restarts on resume, on swipe and after a delete. onLoadFinished hands the cursor to
 * MyAdapter and switches between the list and the empty text. MyAdapter records the last
 * long-pressed row so onContextItemSelected can edit or delete that goal. Creation, row taps and
 * the context menu require a silver or gold subscription.
 */
package com.garlatro.homefinance.main.gui.fragments.list;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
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
import com.garlatro.homefinance.main.database.wrappers.GoalCursor;
import com.garlatro.homefinance.main.gui.fragments.AbstractItem;
import com.garlatro.homefinance.main.gui.fragments.common.abstracts.MyListFragmentSelectable;
import com.garlatro.homefinance.main.gui.fragments.docs.GoalFragment;
import com.garlatro.homefinance.main.objects.docs.Goal;
import com.garlatro.homefinance.main.utils.CommonUtils;
import com.garlatro.homefinance.main.utils.ScrollRecyclerViewListener;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.util.Calendar;

public class GoalsListFragment extends MyListFragmentSelectable implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Back-stack name made distinct per instance by appending the creation time in milliseconds.
     */
    private final String mBackStack = "GoalsListFragment" + Calendar.getInstance().getTimeInMillis();
    private MyAdapter mAdapter;
    private TextView mEmptyTV;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);
        // Retaining the instance keeps the adapter created below across configuration changes;
        // onCreateView attaches it to each new RecyclerView.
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

        // Hooks the list into the fragment's context-menu handling; MyViewHolder supplies the menu
        // items.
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

        // initLoader reuses an existing loader 0 and only otherwise calls onCreateLoader.
        getLoaderManager().initLoader(0, null, this);

        return view;
    }

    @Override
    public void updateList() {
        // restartLoader discards loader 0 and builds a new one, so the list reflects the current
        // database contents.
        getLoaderManager().restartLoader(0, null, this);

        // On tablets the action bar title and back indicator are set again on every reload.
        if (AppManager.get().isTablet())
            fillActionBar();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position;

        try {
            // The row saved by the adapter's long-click listener before the menu opened; if it
            // cannot be read, the item goes to the base class without acting on any goal.
            position = mAdapter.getPosition();
        } catch (Exception e) {
            return super.onContextItemSelected(item);
        }

        // getItem returns the adapter's cursor wrapper for that row, cast to GoalCursor to build
        // the Goal.
        Goal goal = ((GoalCursor) mAdapter.getItem(position)).getGoal();

        switch (item.getItemId()) {
            case R.id.menu_item_change_ctx:
                Bundle args = new Bundle();
                // GoalFragment reads the goal id under this key; returnResult uses the same key.
                args.putString("com.garlatro.homefinance.goal_id", goal.getId());
                onItemSelected(args);
                break;
            case R.id.menu_item_delete_ctx:
                goal.delete();
                // Reloads so the deleted goal leaves the list.
                updateList();
                Toast.makeText(mActivity, R.string.goal_deleted, Toast.LENGTH_SHORT).show();
                break;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    protected void onItemSelected(Bundle args) {
        // Hands a new GoalFragment and the arguments to the host through mCallBacks.
        mCallBacks.onItemSelected(this, new GoalFragment(), args);
    }

    @Override
    protected void fillActionBar() {
        ActionBar actionBar = mActivity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.goals);
            actionBar.setHomeAsUpIndicator(R.mipmap.ic_back);
        }
    }

    @Override
    protected void createNewItem() {
        // The subscription is checked on each tap; otherwise a purchase prompt is shown.
        if (AppManager.get().getSubscriptios().isSilverOrGold()) {
            // An empty Bundle carries no goal id.
            onItemSelected(new Bundle());
        } else {
            CommonUtils.alertBuy(mActivity, mActivity.getString(R.string.functionality_not_available_title),
                    mActivity.getString(R.string.functionality_not_available_text));
        }
    }

    @Override
    protected void returnResult(AbstractItem goal) {
        // Reached from a row tap; opens the tapped goal by its id.
        Bundle args = new Bundle();
        args.putString("com.garlatro.homefinance.goal_id", goal.getId());
        onItemSelected(args);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads each time the fragment resumes, so edits made in GoalFragment appear on return.
        updateList();
    }

    @Override
    public String getBackStack() {
        return mBackStack;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new GoalsListCursorLoader(mActivity);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        mAdapter.changeCursor(cursor);

        // A null or empty result shows the empty text and hides the refresh layout with the list
        // inside it.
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
        // Detaches the cursor from the adapter when the loader resets.
        mAdapter.changeCursor(null);
    }

    /**
     * Static, so the loader holds no reference to the fragment.
     */
    private static class GoalsListCursorLoader extends SQLiteCursorLoader {
        public GoalsListCursorLoader(Context context) {
            super(context);
        }

        @Override
        protected GoalCursor loadCursor() {
            return AppManager.get().getGoals();
        }
    }

    public class MyAdapter extends CursorAdapter {
        /**
         * Adapter position of the last long-pressed row, written by the long-click listener and
         * read by onContextItemSelected.
         */
        private int position;
        /**
         * Date format for the default locale, shared by all rows.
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

            View v = inflater.inflate(R.layout.list_item_goal, parent, false);

            return new MyViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            GoalCursor goalCursor = (GoalCursor) getItem(position);
            final Goal goal = goalCursor.getGoal();

            final MyViewHolder viewHolder = (MyViewHolder) holder;

            // A row with no goal returns before any view is set.
            if (goal == null)
                return;

            viewHolder.mName.setText(goal.getName());
            // The finish date is formatted without a null check, so each goal is expected to have
            // one.
            final String finishDate = dateFormat.format(goal.getFinishDate().getTime());
            viewHolder.mFinishDate.setText(finishDate);
            viewHolder.mAmount.setText(CommonUtils.getAmountWithCurrency(goal.getAmount(), goal.getCurrency()));
            viewHolder.mFact.setText(CommonUtils.getAmountWithCurrency(goal.getFact(), goal.getCurrency()));
            // The bar maximum is the target amount truncated to int. Example: 1000.75 becomes
            // 1000.
            viewHolder.mProgressBar.setMax((int) goal.getAmount());
            // The saved amount is rounded away from zero to a whole number, so any started
            // contribution moves the bar. Example: 250.2 becomes 251. A fact above the maximum
            // shows a full bar, because ProgressBar caps progress at max.
            final int fact = new BigDecimal(goal.getFact()).setScale(0, RoundingMode.UP).intValue();
            viewHolder.mProgressBar.setProgress(fact);
            // The bitmap is built by CommonUtils from the goal's image on every bind.
            Bitmap bitmap = CommonUtils.getImageBitmap(goal.getImage());
            viewHolder.mImage.setImageBitmap(bitmap);

            viewHolder.mLinearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The subscription is checked at tap time, not at bind time.
                    if (AppManager.get().getSubscriptios().isSilverOrGold()) {
                        returnResult(goal);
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
            private final TextView mName;
            public final TextView mFinishDate;
            public final TextView mAmount;
            public final TextView mFact;
            private final ImageView mImage;
            public final LinearLayout mLinearLayout;
            public final ProgressBar mProgressBar;

            public MyViewHolder(View itemView) {
                super(itemView);

                mName = (TextView) itemView.findViewById(R.id.name_textView);
                mFinishDate = (TextView) itemView.findViewById(R.id.period_textView);
                mAmount = (TextView) itemView.findViewById(R.id.value_textView);
                mFact = (TextView) itemView.findViewById(R.id.fact_textView);
                mLinearLayout = (LinearLayout) itemView.findViewById(R.id.lineLayout);
                mProgressBar = (ProgressBar) itemView.findViewById(R.id.limit_progressBar);
                mImage = (ImageView) itemView.findViewById(R.id.account_imageView);

                // The context menu is attached only if the subscription is silver or gold when the
                // holder is created.
                if (AppManager.get().getSubscriptios().isSilverOrGold()) {
                    itemView.setOnCreateContextMenuListener(this);
                }
            }

            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // Items of this menu reach the fragment's onContextItemSelected as change or
                // delete actions.
                mActivity.getMenuInflater().inflate(R.menu.reference_list_item_context_short, menu);
            }
        }
    }
}
