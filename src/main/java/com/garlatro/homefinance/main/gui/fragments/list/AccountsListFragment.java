/*
 * Shows a tree of accounts read from the database through a cursor loader, and lets the user open
 * groups, pick an account for a calling fragment, or create, edit and delete accounts. Arguments
 * read in onCreate set the filter flags. updateList restarts loader 0 so that onCreateLoader
 * builds a query from the current flags, and onLoadFinished hands the cursor to the adapter and
 * updates the empty label and refresh spinner. Tapping a group pushes a new instance of this
 * fragment with the same arguments and the same target fragment. A pick made at any depth
 * therefore reaches the original caller through returnResult, which then pops back to the caller's
 * back stack entry.
 */
package com.garlatro.homefinance.main.gui.fragments.list;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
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
import com.garlatro.homefinance.main.database.wrappers.AccountCursor;
import com.garlatro.homefinance.main.gui.fragments.AbstractItem;
import com.garlatro.homefinance.main.gui.fragments.common.ConfigAccountFragment;
import com.garlatro.homefinance.main.gui.fragments.common.abstracts.MyFragment;
import com.garlatro.homefinance.main.gui.fragments.common.abstracts.MyListFragmentSelectable;
import com.garlatro.homefinance.main.gui.fragments.docs.TransactionFragment;
import com.garlatro.homefinance.main.gui.fragments.referens.AccountFragment;
import com.garlatro.homefinance.main.objects.references.Account;
import com.garlatro.homefinance.main.utils.CommonUtils;
import com.garlatro.homefinance.main.utils.ImageUtils;
import com.garlatro.homefinance.main.utils.ScrollRecyclerViewListener;

import java.util.Calendar;

public class AccountsListFragment extends MyListFragmentSelectable implements
		LoaderManager.LoaderCallbacks<Cursor>{

	/**
	 * Argument key used both to read the parent group id and to write the chosen account id into
	 * the target fragment; EXTRA_ACCOUNT_TO replaces it when IS_ACCOUNT is passed as false.
	 */
	public static final String EXTRA_ACCOUNT = "com.garlatro.homefinance.main.gui.fragments.account";
	public static final String EXTRA_ACCOUNT_TO = "com.garlatro.homefinance.main.gui.fragments.account_to";
	public static final String IS_ACCOUNT = "com.garlatro.homefinance.main.gui.fragments.is_account";
	public static final String SHOW_DEBTS = "com.garlatro.homefinance.main.gui.fragments.show_debts";

	private MyAdapter mAdapter;

	/**
	 * The current time in milliseconds makes the name unique per instance, so
	 * popBackStack(getBackStack(), 0) returns to exactly this list even when several nested lists
	 * are stacked.
	 */
	private final String mBackStack = "AccountsListFragment" + Calendar.getInstance().getTimeInMillis();
	private String mParent_id;

	private boolean isAccount = true;
	private boolean mShowDeleted;
	private boolean mShowOnlyGroups;
	private boolean mIsForConfig;
	private boolean mIsQuickTransaction;
	private boolean mShowDebts;
	private boolean mIsSelectItems;
	private String mAccountId;
	/**
	 * Set once in onCreate from isAccount; every read of the parent id and every write of a result
	 * goes through this key.
	 */
	private String mExtraItem;


	private TextView mEmptyTV;

	private SwipeRefreshLayout mSwipeRefreshLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//Активирована вкладка настройки
		if (getTargetFragment() instanceof ConfigAccountFragment){
		    mIsForConfig = true;
		}
		// Only the presence of this key matters, not its value. getArguments() is used without a
		// null check, so the fragment must always be created with arguments.
		if (getArguments().containsKey("com.garlatro.homefinance.is_quick_transaction")){
		    mIsQuickTransaction = true;
		}
		setHasOptionsMenu(true);
		// Retaining the instance keeps the adapter and the flags across configuration changes.
		setRetainInstance(true);
		Bundle bundleArgs = getArguments();
		mShowDeleted = bundleArgs.getBoolean("com.garlatro.homefinance.show_deleted", false);
		mShowOnlyGroups = bundleArgs.getBoolean("com.garlatro.homefinance.show_groups", false);
		mAccountId = bundleArgs.getString("com.garlatro.homefinance.account_id");
		mShowDebts = bundleArgs.getBoolean(SHOW_DEBTS, false);
		isAccount = bundleArgs.getBoolean(IS_ACCOUNT, true);
		if (isAccount) mExtraItem = EXTRA_ACCOUNT;
		else mExtraItem = EXTRA_ACCOUNT_TO;
		// A null parent id means the top level; otherwise the list shows the children of that
		// group.
		mParent_id = bundleArgs.getString(mExtraItem);
		mAdapter = new MyAdapter();
		// The flat mode comes from the saved preference only at the top level of a list opened for
		// a TransactionFragment; elsewhere it stays false.
		if ((getTargetFragment() instanceof TransactionFragment) && mParent_id == null){
			SharedPreferences sPrefs = mActivity.getSharedPreferences("pref", Context.MODE_PRIVATE);
			mIsSelectItems = sPrefs.getBoolean("pref_accounts_hide_groups", false);
		}
	}

	@Override
	public void updateList(){
		// onCreateLoader copies the fields when it builds a loader, so an existing loader is
		// restarted to pick up changed flags such as mShowDeleted or mIsSelectItems. initLoader is
		// used only the first time.
		Loader<Cursor> loader = getLoaderManager().getLoader(0);
		if (loader != null){
			getLoaderManager().restartLoader(0, null, this);
		}
		else{
			getLoaderManager().initLoader(0, null, this);
		}
	    fillActionBar();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		fillActionBar();
		View view = inflater.inflate(R.layout.list_reference, container, false);
		View addFabView = view.findViewById(R.id.add_fabView);
		mEmptyTV = view.findViewById(R.id.empty);
		if (mIsForConfig){
			addFabView.setVisibility(View.GONE);
		}
		else{
			addFabView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					createNewItem();
				}
			});
		}
		RecyclerView mRecyclerView = view.findViewById(R.id.reference_RecycleView);
		// The scroll listener is given the add button view.
		mRecyclerView.addOnScrollListener(new ScrollRecyclerViewListener(addFabView));
		mRecyclerView.setHasFixedSize(true);
		mRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
		mRecyclerView.setAdapter(mAdapter);
		registerForContextMenu(mRecyclerView);

		mSwipeRefreshLayout = view.findViewById(R.id.refresh);
		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				updateList();
			}
		});
		// The spinner stays on until onLoadFinished turns it off.
		mSwipeRefreshLayout.setRefreshing(true);

		updateList();

		return view;

	}

	@Override
	protected void fillActionBar() {
    String title;
		// Inside a group the title is that group's name; the looked-up account is not checked for
		// null.
		if (mParent_id != null){
			Account account = AppManager.get().getAccount(mParent_id);
			title = account.getName();
		}
		else{
			title = mActivity.getResources().getString(R.string.accounts);
		}
    ActionBar mActionBar = mActivity.getSupportActionBar();
    if (mActionBar != null) {
	    mActionBar.setDisplayHomeAsUpEnabled(true); //Для возврата назад
	    mActionBar.setTitle(title);
	    mActionBar.setHomeAsUpIndicator(R.mipmap.ic_back);
    }
	}

	@Override
	protected void createNewItem() {
		Bundle bundle = new Bundle();
		// A new account gets the current group as its parent. In groups-only mode the new item is
		// flagged as a group.
		bundle.putString("com.garlatro.homefinance.account_parent_id", mParent_id);
		bundle.putBoolean("com.garlatro.homefinance.account_is_group", mShowOnlyGroups);
		onItemSelected(bundle);
	}

	@Override
	protected void onItemSelected(Bundle bundle) {
		Fragment fragmentAccount = new AccountFragment();
		// The host activity opens the account editor; the bundle carries either parent/group data
		// for a new item or an account_id for editing.
		mCallBacks.onItemSelected(this, (AccountFragment) fragmentAccount, bundle);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		Fragment targetFragment = getTargetFragment();
		// The hierarchy toggle appears only at the top level of a list picking for a transaction.
		// The item is checked when hierarchy is shown, which is the opposite of mIsSelectItems.
		if ((targetFragment != null) && (targetFragment instanceof TransactionFragment) && (mParent_id == null)){
			inflater.inflate(R.menu.menu_list_item_hierarchy, menu);
			MenuItem mItemHierarchy = menu.findItem(R.id.menu_item_enable_hierarchy);
			if (!mIsSelectItems) {
				mItemHierarchy.setChecked(true);
			}
		}
		else{
			inflater.inflate(R.menu.menu_list_item, menu);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Hides the soft keyboard before any menu action.
		if (mActivity.getCurrentFocus() != null){
			InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(
					Context.INPUT_METHOD_SERVICE);
			
			imm.hideSoftInputFromWindow(mActivity.getCurrentFocus().getWindowToken(), 
					InputMethodManager.HIDE_NOT_ALWAYS);
		}

		int i = item.getItemId();
		if (i == R.id.action_show_deleted) {
			// Once turned on, deleted items stay visible for the life of this instance.
			mShowDeleted = true;
			updateList();
		} else if (i == R.id.menu_item_enable_hierarchy) {
			// Flips the mode. For example, with mIsSelectItems false the item is checked; a click
			// sets it unchecked and mIsSelectItems to true (flat list), and the next click
			// reverses both. The value is saved so the next top-level list opened for a
			// transaction starts in the same mode.
			item.setChecked(mIsSelectItems);
			mIsSelectItems = !item.isChecked();
			SharedPreferences sPref = mActivity.getSharedPreferences("pref", Context.MODE_PRIVATE);
			SharedPreferences.Editor ed = sPref.edit();
			ed.putBoolean("pref_accounts_hide_groups", mIsSelectItems);
			ed.apply();
			updateList();
		}
        return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		try{
			// The row position was stored by the long-click listener just before the context menu
			// opened. Any exception here falls through to the superclass.
			int position = mAdapter.getPosition();
			AccountCursor mAccountCursor = (AccountCursor) mAdapter.getItem(position);
			Account mAccount = mAccountCursor.getAccount();
			Toast mToast;
			int i = item.getItemId();
			if (i == R.id.menu_item_select_ctx) {
				returnResult(mAccount);
			} else if (i == R.id.menu_item_change_ctx) {
				Bundle bundle = new Bundle();
				bundle.putString("com.garlatro.homefinance.account_id", mAccount.getId());
				onItemSelected(bundle);
			} else if (i == R.id.menu_item_delete_ctx) {
				// After deletion the loader is restarted so the row disappears, then a toast
				// confirms it.
				mAccount.delete();
				updateList();
				mToast = Toast.makeText(mActivity, R.string.itemDeleted, Toast.LENGTH_SHORT);
				mToast.show();
			}
		}
		catch (Exception e) {
			return super.onContextItemSelected(item);
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onResume(){
		super.onResume();
		// Reloads on every resume so changes made in the editor appear when returning to the list.
		updateList();
	}

	@Override
	protected void returnResult(AbstractItem item) {
		Fragment targetFragment = getTargetFragment();
		if (targetFragment != null){
			// The chosen id is stored in the target's arguments under mExtraItem.
			targetFragment.getArguments().putString(mExtraItem, item.getId());
			if (targetFragment instanceof TransactionFragment){
				if (!mIsQuickTransaction){
					// In quick-transaction mode only the argument is written; no callback is made.
					mCallBacks.onUpdateTransactionAccount(mExtraItem, (Account)item);
				}
			}
			else{
				mCallBacks.onUpdateItem();
			}
			// Flag 0 keeps the target's own entry and pops every nested list pushed above it.
			getFragmentManager().popBackStack(((MyFragment)targetFragment).getBackStack(), 0);
		}
		else{
			// With no target, choosing an account opens it for editing.
			Bundle bundle = new Bundle();
			bundle.putString("com.garlatro.homefinance.account_id", item.getId());
			onItemSelected(bundle);
		}
	}

	@Override
	public String getBackStack() {
		return mBackStack;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
		// The loader takes a snapshot of the flags, which is why updateList restarts it after they
		// change.
		return new AccountListCursorLoader(mActivity, mParent_id, mShowDeleted, mShowOnlyGroups,
											mIsSelectItems, mShowDebts, mAccountId);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
		mAdapter.changeCursor(cursor);
		// A null cursor and an empty cursor both show the empty label.
		if ((cursor != null) && (cursor.getCount() > 0)) {
			mEmptyTV.setVisibility(View.GONE);
		}
		else {
			mEmptyTV.setVisibility(View.VISIBLE);
		}
		mSwipeRefreshLayout.setRefreshing(false);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> cursorLoader) {
		mAdapter.changeCursor(null);
		mEmptyTV.setVisibility(View.VISIBLE);
	}

	/**
	 * Being static, the loader holds no reference to the fragment and gets every filter through
	 * its constructor.
	 */
	private static class AccountListCursorLoader extends SQLiteCursorLoader {

		private final String mId;
		private final boolean mShowDeleted;
		private final boolean mShowOnlyGroups;
		private final boolean mIsSelectItems;
		private final boolean mShowDebts;
		private final String mAccountId;

		public AccountListCursorLoader(Context context, String id, boolean showDeleted,  boolean showOnlyGroups,
									   boolean isSelectItems, boolean showDebts, String accountId) {
			super(context);
			mId = id;
			mShowDeleted = showDeleted;
			mShowOnlyGroups = showOnlyGroups;
			mIsSelectItems = isSelectItems;
			mShowDebts = showDebts;
			mAccountId = accountId;

		}

		@Override
		protected AccountCursor loadCursor() {
			return AppManager.get().getAccounts(mId, mShowDeleted, mShowOnlyGroups, mIsSelectItems, mShowDebts, mAccountId);
		}
	}

	public class MyAdapter extends CursorAdapter {

		/**
		 * Adapter position of the last long-pressed row, read by onContextItemSelected.
		 */
		private int position;

		public int getPosition() {
			return position;
		}

		public void setPosition(int position) {
			this.position = position;
		}

		public MyAdapter() {
			super();
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater inflater = (LayoutInflater) mActivity.
					getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.list_item_account, parent, false);
			return new MyViewHolder(view);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
			AccountCursor mAccountCursor = (AccountCursor) getItem(pos);
			final Account account = mAccountCursor.getAccount();
			final MyViewHolder myHolder = (MyViewHolder)holder;
			if (account == null){
				return;
			}
			String text = account.getName();
			//Имеет родительский счет
			if (mIsSelectItems && account.getParentId() != null){
				Account parent_account = account.getParent();
				if (parent_account != null){
					text = parent_account.getName() + ": " + account.getName();
				}
			}
			myHolder.mName.setText(text);
			myHolder.mIV.setImageBitmap(CommonUtils.getImageBitmap(account.getImage()));

			// Balances are hidden when configuring or making a quick transaction.
			if (mIsForConfig || mIsQuickTransaction){
				myHolder.mBalance.setVisibility(View.GONE);
			}
			else{
				myHolder.mBalance.setVisibility(View.VISIBLE);
				myHolder.mBalance.setText(account.getBalanceWithCurrency());
				// Negative balances are red; zero and positive balances are dark green.
				if (account.getBalance() < 0) {
					myHolder.mBalance.setTextColor(ImageUtils.getColor(R.color.red));
				}
				else{
					myHolder.mBalance.setTextColor(ImageUtils.getColor(R.color.green_dark));
				}
			}
			// The arrow is visible only on groups, the rows that open a lower level.
			if (!account.isGroup()){
				myHolder.mRightArrowIV.setVisibility(View.INVISIBLE);
			}
			else{
				myHolder.mRightArrowIV.setVisibility(View.VISIBLE);
			}

			myHolder.mLinearLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// In normal mode any group opens its children and any other account is
					// returned. In groups-only mode a group with children opens, and an item
					// without children is returned. An item that has children but is not a group
					// does nothing in that mode.
					if (mShowOnlyGroups && (account.isGroup() && account.isHasChild())
                        || !mShowOnlyGroups && account.isGroup()) {//Перейти на уровень ниже
						AccountsListFragment fragmentAccount = new AccountsListFragment();
						Bundle bundleArg = new Bundle();
						bundleArg.putString(mExtraItem, account.getId());
						bundleArg.putBoolean(IS_ACCOUNT, isAccount);
						bundleArg.putBoolean("com.garlatro.homefinance.show_deleted", mShowDeleted);
						if (mIsQuickTransaction){
							bundleArg.putBoolean("com.garlatro.homefinance.is_quick_transaction", true);
						}
						bundleArg.putBoolean("com.garlatro.homefinance.show_groups", mShowOnlyGroups);
						bundleArg.putBoolean(SHOW_DEBTS, mShowDebts);
						bundleArg.putString("com.garlatro.homefinance.account_id", mAccountId);
						fragmentAccount.setArguments(bundleArg);
						// Passing the same target down keeps results flowing to the original
						// caller no matter how deep the user goes.
						fragmentAccount.setTargetFragment(getTargetFragment(), getTargetRequestCode());
						String mNewBackStack = fragmentAccount.getBackStack();
						FragmentManager mFragmentManager = getFragmentManager();
						// On tablets the stack is first popped back to this list's entry, so only
						// one nested level sits above it before the new list is pushed.
						if (AppManager.get().isTablet()) {
							mFragmentManager.popBackStack(getBackStack(), 0);
						}
						mFragmentManager.beginTransaction()
								.addToBackStack(mNewBackStack)
								.replace(R.id.masterFragmentContainer, fragmentAccount).commit();
					}
					else if (!mShowOnlyGroups || !account.isHasChild()){
						returnResult(account);
					}
				}
			});

			myHolder.mLinearLayout.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// Returning false lets the long press go on to open the context menu, which
					// uses this position.
					setPosition(myHolder.getAdapterPosition());
					return false;
				}
			});
		}

		@Override
		public void onViewRecycled(RecyclerView.ViewHolder holder) {
			MyViewHolder myViewHolder = (MyViewHolder)holder;
			myViewHolder.itemView.setOnLongClickListener(null);
			super.onViewRecycled(myViewHolder);
		}

		public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener{

			public final TextView mName;
			public final TextView mBalance;
			public final ImageView mRightArrowIV;
			public final ImageView mIV;
			public final LinearLayout mLinearLayout;

			public MyViewHolder(View itemView) {
				super(itemView);
				mName = itemView.findViewById(R.id.accountListName_textView);
				mBalance = itemView.findViewById(R.id.accountListBalance_textView);
				mRightArrowIV = itemView.findViewById(R.id.rightArrow_imageView);
				mIV = itemView.findViewById(R.id.accountList_imageView);
				mLinearLayout = itemView.findViewById(R.id.lineLayout);
				// The context menu is attached only outside config and quick-transaction modes.
				if (!mIsForConfig && !mIsQuickTransaction) {
					itemView.setOnCreateContextMenuListener(this);
				}
			}

            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // The full context menu is used when the target is an AccountFragment, otherwise
                // the short one.
                if(getTargetFragment() instanceof AccountFragment){
                    mActivity.getMenuInflater().inflate(R.menu.reference_list_item_context, menu);
                }else{
                    mActivity.getMenuInflater().inflate(R.menu.reference_list_item_context_short, menu);
                }
            }

        }
	}
}
