/*
 * Lists the user's spending limits in a RecyclerView. Each row shows its period, the planned
 * value, the actual amount so far, and a progress bar that turns red once the actual amount passes
 * the plan. Data comes through loader 0. onCreateView shows the refresh spinner and starts the
 * loader, onResume and swipe-to-refresh restart it, and onLoadFinished swaps the cursor into
 * MyAdapter, toggles the empty message and stops the spinner. Tapping a row or choosing "change"
 * opens LimitFragment with the limit's id, and the add button opens it with an empty bundle. A
 * long press records the row position that the context menu handler later reads.
 */
package com.garlatro.homefinance.main.gui.fragments.list;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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
import com.garlatro.homefinance.main.database.wrappers.LimitCursor;
import com.garlatro.homefinance.main.gui.fragments.AbstractItem;
import com.garlatro.homefinance.main.gui.fragments.common.abstracts.MyListFragmentSelectable;
import com.garlatro.homefinance.main.gui.fragments.docs.LimitFragment;
import com.garlatro.homefinance.main.objects.docs.Limit;
import com.garlatro.homefinance.main.utils.CommonUtils;
import com.garlatro.homefinance.main.utils.ImageUtils;
import com.garlatro.homefinance.main.utils.ScrollRecyclerViewListener;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class LimitsListFragment extends MyListFragmentSelectable
		implements
			LoaderManager.LoaderCallbacks<Cursor>{
	
	private TextView mEmptyTV;
	private SwipeRefreshLayout mSwipeRefreshLayout;
	/**
	 * Unlike the static tag in ImagesListFragment, this one is built per instance from the current
	 * time.
	 */
	private final String mBackStack="LimitsListFragment" + Calendar.getInstance().getTimeInMillis();
	
	private MyAdapter mAdapter;

	@SuppressWarnings("unused")
	public LimitsListFragment() {
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		setRetainInstance(true);
		
		// The adapter is created once and kept with the retained instance. Each onCreateView
		// attaches the same adapter to a new RecyclerView.
		mAdapter = new MyAdapter();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup parent,
			final Bundle savedInstanceState) {

		fillActionBar();
		
		View view= inflater.inflate(R.layout.list_reference, null);
		
		mEmptyTV=(TextView)view.findViewById(R.id.empty);
		View fabView=view.findViewById(R.id.add_fabView);
		fabView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				createNewItem();
			}
		});
		
		RecyclerView mRecycleView = view.findViewById(R.id.reference_RecycleView);
		mRecycleView.addOnScrollListener(new ScrollRecyclerViewListener(fabView));
		mRecycleView.setHasFixedSize(true);
		mRecycleView.setLayoutManager(new LinearLayoutManager(mActivity));
		mRecycleView.setAdapter(mAdapter);
		registerForContextMenu(mRecycleView);
		
		mSwipeRefreshLayout = view.findViewById(R.id.refresh);
		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				updateList();
			}
		});
		// Shows the spinner until onLoadFinished turns it off.
		mSwipeRefreshLayout.setRefreshing(true);
		getLoaderManager().initLoader(0, null, this);
		return view;
	}
	
	@Override
	public void updateList(){
		// Restarting throws away the previous query, so the list reflects edits made in
		// LimitFragment.
		getLoaderManager().restartLoader(0, null, this);
		
		// On tablets the action bar is reset on every refresh, the same way fillActionBar sets it
		// up.
		if (AppManager.get().isTablet()){
			ActionBar actionBar = mActivity.getSupportActionBar();
			if (actionBar!=null){
				actionBar.setDisplayHomeAsUpEnabled(true);
				actionBar.setTitle(R.string.limits);
				actionBar.setHomeAsUpIndicator(R.mipmap.ic_back);
			}
		}

	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position;
		try {
			// The position is the one stored by the row's long-click listener just before the menu
			// opened. If it can't be read, the menu event passes to the base class untouched.
			position = mAdapter.getPosition();
		}catch (Exception e){
			return super.onContextItemSelected(item);
		}
		Limit limit= ((LimitCursor) mAdapter.getItem(position)).getLimit();

		int itemId = item.getItemId();
		if (itemId == R.id.menu_item_change_ctx) {
			Bundle bundle = new Bundle();
			bundle.putString("com.garlatro.homefinance.limit_id", limit.getId());
			// LimitFragment is opened with the limit's id under this key. createNewItem sends no
			// key, which opens it for a new limit.
			onItemSelected(bundle);
		} else if (itemId == R.id.menu_item_delete_ctx) {
			// The delete is followed by a loader restart so the removed row disappears.
			limit.delete();
			updateList();
			Toast.makeText(mActivity, R.string.limit_deleted,
					Toast.LENGTH_SHORT).show();
		}
		return super.onContextItemSelected(item);
	}

	@Override
	protected void onItemSelected(final Bundle bundle) {
		mCallBacks.onItemSelected(this, new LimitFragment(), bundle);
	}

	@Override
	protected void fillActionBar() {
		ActionBar actionBar = mActivity.getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(R.string.limits);
			actionBar.setHomeAsUpIndicator(R.mipmap.ic_back);
		}
	}

	@Override
	protected void createNewItem() {
		onItemSelected(new Bundle());
	}

	@Override
	protected void returnResult(AbstractItem item) {
		Bundle bundle = new Bundle();
		bundle.putString("com.garlatro.homefinance.limit_id", item.getId());
		onItemSelected(bundle);
	}

	@Override
	public void onResume() {
		super.onResume();
		updateList();
	}

	@Override
	public String getBackStack() {
		return mBackStack;
	}
	
	/**
	 * Binds LimitCursor rows to list_item_limit views. position is shared state: the long-click
	 * listener writes it, and onContextItemSelected reads it.
	 */
	public class MyAdapter extends CursorAdapter {
		public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {

			public final TextView mPeriod;
			public final TextView mValue;
			public final TextView mFact;

			public final LinearLayout mRelativeLayout;
			public final ProgressBar mProgressBar;

			public MyViewHolder(View itemView) {
				super(itemView);
				mPeriod = (TextView) itemView.findViewById(R.id.period_textView);
				mValue = (TextView) itemView.findViewById(R.id.value_textView);
				mFact = (TextView) itemView.findViewById(R.id.fact_textView);

				mRelativeLayout = (LinearLayout) itemView.findViewById(R.id.lineLayout);
				mProgressBar = (ProgressBar) itemView.findViewById(R.id.limit_progressBar);
				itemView.setOnCreateContextMenuListener(this);
			}

			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				mActivity.getMenuInflater().inflate(R.menu.reference_list_item_context_short, menu);
			}
		}

		/**
		 * Created once per adapter and reused for every row. It formats dates in the default
		 * locale's style.
		 */
		private final DateFormat dateFormat;
		private int position;

		public MyAdapter() {
			super();
			dateFormat=DateFormat.getDateInstance();
		}

		public int getPosition() {
			return position;
		}

		public void setPosition(int position) {
			this.position = position;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater inflater=(LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view=inflater.inflate(R.layout.list_item_limit, parent, false);
			return new MyViewHolder(view);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder vHolder, int position) {
			// Rows whose cursor yields no limit are left as they were, without updating their
			// views.
			final Limit limit= ((LimitCursor)getItem(position)).getLimit();
			final MyViewHolder holder = (MyViewHolder) vHolder;

			if (limit==null)
				return;
			long now=new Date().getTime();
			// The limit counts as current when now falls inside its period, ends included, and a
			// current limit is shown in bold.
			boolean current= now >= limit.getBeginPeriod().getTimeInMillis()
					&& now <=limit.getEndPeriod().getTimeInMillis();

			String period=dateFormat.format(limit.getBeginPeriod().getTime()) + " - " +
					dateFormat.format(limit.getEndPeriod().getTime());
			holder.mPeriod.setText(period);
			holder.mValue.setText(CommonUtils.getAmountWithCurrency(limit.getValue(), limit.getCurrency()));
			String fact=getResources().getString(R.string.fact) + ": "+
					CommonUtils.getAmountWithCurrency(limit.getFact(), limit.getCurrency());
			holder.mFact.setText(fact);
			// The maximum and the progress both round half up to whole units, so a fact that does
			// not exceed the value never rounds past the maximum.
			holder.mProgressBar.setMax(new BigDecimal(limit.getValue()).setScale(0, RoundingMode.HALF_UP).intValue());
			int factInt= new BigDecimal(limit.getFact()).setScale(0, RoundingMode.HALF_UP).intValue();
			holder.mProgressBar.setProgress(factInt);
			// For example, a value of 100.4 gives a max of 100. A fact of 100.6 rounds to 101, so
			// the bar turns red, while a fact of 99.5 rounds to 100 and stays green.
			if(factInt>holder.mProgressBar.getMax()){
				holder.mProgressBar.setProgressDrawable(ImageUtils.getDrawable(R.drawable.progress_bar_red));
			}
			else{
				holder.mProgressBar.setProgressDrawable(ImageUtils.getDrawable(R.drawable.progress_bar_green));
			}
			
			if (current) {
				holder.mPeriod.setTypeface(Typeface.DEFAULT_BOLD);
				holder.mValue.setTypeface(Typeface.DEFAULT_BOLD);
			} else {
				holder.mPeriod.setTypeface(Typeface.DEFAULT);
				holder.mValue.setTypeface(Typeface.DEFAULT);
			}
			
			holder.mRelativeLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					returnResult(limit);
				}
			});
			
			holder.mRelativeLayout.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					// Returning false leaves the long press unconsumed, so the context menu still
					// opens, and it opens after the position is recorded.
					setPosition(holder.getAdapterPosition());
					return false;
				}
			});
		}
		
		@Override
		public void onViewRecycled(RecyclerView.ViewHolder holder) {
			MyViewHolder vHolder=(MyViewHolder)holder;

			// Detaches any long-click listener from the row's root view before the base class
			// recycles the holder.
			vHolder.itemView.setOnLongClickListener(null);
			super.onViewRecycled(vHolder);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new LimitsListCursorLoader(mActivity);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// The new cursor replaces the adapter's current one.
		mAdapter.changeCursor(cursor);
		
		// A null cursor is treated the same as an empty one: the empty message is shown and the
		// list is hidden.
		if (cursor!=null) {
			if (cursor.getCount() > 0) {
				mEmptyTV.setVisibility(View.GONE);
				mSwipeRefreshLayout.setVisibility(View.VISIBLE);
			} else {
				mEmptyTV.setVisibility(View.VISIBLE);
				mSwipeRefreshLayout.setVisibility(View.GONE);
			}
		}else{
			mEmptyTV.setVisibility(View.VISIBLE);
			mSwipeRefreshLayout.setVisibility(View.GONE);
		}
		// The spinner is stopped whether or not rows were found.
		mSwipeRefreshLayout.setRefreshing(false);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's cursor when the loader's data becomes invalid, so the list no longer
		// reads from it.
		mAdapter.changeCursor(null);
	}

	/**
	 * Being a static nested class, it holds no implicit reference to the fragment, only the
	 * context passed in.
	 */
	private static class LimitsListCursorLoader extends SQLiteCursorLoader {
		
	     // Loads the limits; the SQLiteCursorLoader class
	     // that this loader inherits from takes care of
	     // executing the query off the UI thread.
		
		public LimitsListCursorLoader(Context context) {
	        super(context);
	    }
 
	    @Override
	    protected LimitCursor loadCursor() {
	         // The LimitCursor from AppManager is handed to the base loader as the query result.
	         return AppManager.get().getLimits();
	    }
	}
}
