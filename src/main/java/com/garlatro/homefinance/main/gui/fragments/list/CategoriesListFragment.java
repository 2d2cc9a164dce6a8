/*
 * Shows one level of the category tree in a RecyclerView and lets the user open groups, pick a
 * category or edit one. Each change to a filter (arguments, tabs, menu items) is followed by
 * updateList, which starts or restarts loader 0. onCreateLoader then builds a
 * CategoryListCursorLoader from the current fields, and onLoadFinished gives the cursor to the
 * inner adapter. Tapping a group pushes a new instance of this fragment for that group's children,
 * passing on the same filters and target fragment. Picking a category writes its id into the
 * target's arguments and pops the back stack to the target.
 */
package com.garlatro.homefinance.main.gui.fragments.list;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;
import com.garlatro.homefinance.R;
import com.garlatro.homefinance.main.AppManager;
import com.garlatro.homefinance.main.adapters.CursorAdapter;
import com.garlatro.homefinance.main.database.SQLiteCursorLoader;
import com.garlatro.homefinance.main.database.wrappers.CategoryCursor;
import com.garlatro.homefinance.main.enums.TransactionType;
import com.garlatro.homefinance.main.gui.fragments.AbstractItem;
import com.garlatro.homefinance.main.gui.fragments.common.ConfigAccountFragment;
import com.garlatro.homefinance.main.gui.fragments.common.abstracts.MyFragment;
import com.garlatro.homefinance.main.gui.fragments.common.abstracts.MyListFragmentSelectable;
import com.garlatro.homefinance.main.gui.fragments.docs.TransactionFragment;
import com.garlatro.homefinance.main.gui.fragments.referens.CategoryFragment;
import com.garlatro.homefinance.main.objects.references.Category;
import com.garlatro.homefinance.main.utils.CommonUtils;
import com.garlatro.homefinance.main.utils.ScrollRecyclerViewListener;

import java.util.Calendar;

/**
 * Fragment show list all Categories
 */
public class CategoriesListFragment extends MyListFragmentSelectable
	implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Argument key under which returnResult stores the picked category id in the target fragment,
	 * unless onCreate switches mExtraItem to the expense key below.
	 */
	public static final String EXTRA_CATEGORY = "com.garlatro.homefinance.main.gui.fragments.category";
	/**
	 * Used only when opened from ConfigAccountFragment with the EXPENSE type, so that target can
	 * keep the expense category apart from the general one.
	 */
	private static final String EXTRA_CATEGORY_EXPENSE = "com.garlatro.homefinance.main.gui.fragments.category_expense";

	/**
	 * The current time in milliseconds is appended so each instance has its own back-stack name,
	 * and popBackStack by name reaches this exact list even when nested lists of this class are
	 * stacked.
	 */
	private final String mBackStack = "CategoriesListFragment" + Calendar.getInstance().getTimeInMillis();
	private boolean mShowDeleted;
	/**
	 * Null means the root level, which changes the title, the options menu and whether the
	 * hierarchy preference is read.
	 */
	private String mParent_id;
	private TextView mEmptyTV;
	private MyAdapter mAdapter;
	private SwipeRefreshLayout mSwipeRefreshLayout;
	/**
	 * Transaction type id given to the loader; ALL also turns on the type tabs, and selecting a
	 * tab overwrites it.
	 */
	private int mTransactionTypeId;
	private boolean mShowOnlyGroups;
	private boolean mIsQuickTransaction;
	private boolean mIsForConfig;
	private TabLayout tabLayout;
	private TabLayout.OnTabSelectedListener mTabListener;
	private boolean mShowTabs = false;
	private String mExtraItem;
	/**
	 * flag for enable/disable hierarchy items in list
	 */
	private boolean mIsSelectItems;

	/**
	 * Every filter comes from getArguments(), which is used without a null check, so callers must
	 * set arguments before the fragment is created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// если быстрая транзакция
		if(getArguments().containsKey("com.garlatro.homefinance.is_quick_transaction"))
			mIsQuickTransaction = true;
		setHasOptionsMenu(true);
		// make the fragment persist through rotation
		setRetainInstance(true);
		// проверка откуда открыли данный фрагмент
		if(getTargetFragment() instanceof ConfigAccountFragment)
			mIsForConfig = true;
		Bundle bundle = getArguments();
		mParent_id = bundle.getString("com.garlatro.homefinance.category_parent_id");
		mShowDeleted = bundle.getBoolean("com.garlatro.homefinance.show_deleted", false);
		mShowOnlyGroups = bundle.getBoolean("com.garlatro.homefinance.show_groups", false);
		mTransactionTypeId = bundle.getInt("com.garlatro.homefinance.transaction_type_id", 0);
		if(mTransactionTypeId == TransactionType.ALL.getId())
			mShowTabs = true;
		// Example: opened from ConfigAccountFragment with EXPENSE, the result goes under
		// EXTRA_CATEGORY_EXPENSE; every other combination uses EXTRA_CATEGORY.
		mExtraItem = EXTRA_CATEGORY;
		if(mIsForConfig && mTransactionTypeId == TransactionType.EXPENSE.getId())
			mExtraItem = EXTRA_CATEGORY_EXPENSE;
		// The adapter is created once here; because the instance is retained, onCreateView only
		// reattaches it to each new RecyclerView.
		mAdapter = new MyAdapter();
		// Если фрагмент вызван из фрагмента транзакции
		// и он находится в корне ( mParent_id == null) будет меню
		// для прячь/показ иерархий
		if(getTargetFragment() instanceof TransactionFragment && mParent_id == null) {
			// The preference is read only for a root list opened from TransactionFragment; nested
			// lists have a parent id, so mIsSelectItems stays false there and their rows show
			// plain names.
			SharedPreferences prefs = mActivity.getSharedPreferences("pref", Context.MODE_PRIVATE);
			mIsSelectItems = prefs.getBoolean("pref_categories_hide_groups", false);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
							 ViewGroup container,
							 Bundle savedInstanceState) {
		// fill action bar with available options
		fillActionBar();
		// The layout is inflated without a parent view and returned; the framework attaches it to
		// the container.
		View v = inflater.inflate(R.layout.list_reference, null);
		// for show if list is empty
		mEmptyTV = v.findViewById(R.id.empty);
		View fabView = v.findViewById(R.id.add_fabView);
		// если вызван с инструментов
		if(mIsForConfig) {
			// In config mode the add button is hidden, so no category can be created from this
			// screen.
			fabView.setVisibility(View.GONE);
		} else {
			// обработка нажатия кнопки добавить
			fabView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					createNewItem();
				}
			});
		}
		// config Recycler View
		RecyclerView recyclerView = (RecyclerView) v.findViewById(R.id.reference_RecycleView);
		recyclerView.addOnScrollListener(new ScrollRecyclerViewListener(fabView));
		recyclerView.setHasFixedSize(true);
		LinearLayoutManager llm = new LinearLayoutManager(mActivity);
		recyclerView.setLayoutManager(llm);
		recyclerView.setAdapter(mAdapter);
		// Registers the list for context menus; each row also sets its own listener in
		// MyViewHolder, and onContextItemSelected handles the chosen item.
		registerForContextMenu(recyclerView);
		// config Swipe refresh Layout
		mSwipeRefreshLayout = v.findViewById(R.id.refresh);
		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				updateList();
			}
		});
		// The spinner shows until onLoadFinished turns it off.
		mSwipeRefreshLayout.setRefreshing(true);
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Tabs are set up after the view exists because the TabLayout belongs to the activity's
		// layout, not to this fragment's view.
		initTabs();
	}

	private void initTabs() {
		// If the activity layout has no such TabLayout, the tab setup is skipped.
		tabLayout = (TabLayout) mActivity.findViewById(R.id.tabsCategoryType);
		if(tabLayout == null)
			return;
		if(mShowTabs) {
			tabLayout.setVisibility(View.VISIBLE);
			tabLayout.addOnTabSelectedListener(mTabListener = new TabLayout.OnTabSelectedListener() {

				@Override
				public void onTabUnselected(TabLayout.Tab tab) {
				}

				@Override
				public void onTabReselected(TabLayout.Tab tab) {
				}

				@Override
				public void onTabSelected(TabLayout.Tab tab) {
					// select transaction type by tab and reload the list
					switch (tab.getPosition()) {
						// Tab positions map 0 to ALL, 1 to INCOME and 2 to EXPENSE; any other
						// position keeps the old type but still reloads.
						case 0:
							mTransactionTypeId = TransactionType.ALL.getId();
							break;
						case 1:
							mTransactionTypeId = TransactionType.INCOME.getId();
							break;
						case 2:
							mTransactionTypeId = TransactionType.EXPENSE.getId();
					}
					updateList();
				}
			});
		} else {
			tabLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// onStart and onStop show and hide the shared activity tab bar, so it is visible only
		// while this list is on screen.
		if(mShowTabs && tabLayout != null)
			tabLayout.setVisibility(View.VISIBLE);
	}

	@Override
	public void onStop() {
		super.onStop();
		if(mShowTabs && tabLayout != null)
			tabLayout.setVisibility(View.GONE);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The listener is removed with the view so a retained instance does not add a second one
		// when initTabs runs again for a new view.
		if(tabLayout != null && mTabListener != null)
			tabLayout.removeOnTabSelectedListener(mTabListener);
		mTabListener = null;
	}

	@Override
	public void updateList() {
		try {
			// If loader 0 exists, restartLoader makes onCreateLoader run again with the current
			// fields; initLoader would reuse an existing loader and its old filters. Exceptions
			// are printed and swallowed, which leaves the list unchanged.
			Loader<Cursor> loader = getLoaderManager().getLoader(0);
			if(loader != null) {
				getLoaderManager().restartLoader(0, null, this);
			} else {
				getLoaderManager().initLoader(0, null, this);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// The hierarchy menu appears under the same condition that made onCreate read the
		// preference: a TransactionFragment target at the root level.
		Fragment target = getTargetFragment();
		if(target != null
			&& target instanceof TransactionFragment
			&& mParent_id == null) {
			inflater.inflate(R.menu.menu_list_item_hierarchy, menu);
			// The check mark is the inverse of mIsSelectItems: checked means the hierarchy is
			// shown.
			MenuItem item = menu.findItem(R.id.menu_item_enable_hierarchy);
			// if hierarchy of categories enabled
			if(!mIsSelectItems)
				item.setChecked(true);
		} else {
			inflater.inflate(R.menu.menu_list_item, menu);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_show_deleted:
				mShowDeleted = true;
				updateList();
				break;
			// Toggle trace: mIsSelectItems false means the item is checked; setChecked(false)
			// unchecks it; mIsSelectItems becomes true and is saved, and the reload shows flat
			// "Parent: Child" names.
			case R.id.menu_item_enable_hierarchy:
				// change state
				item.setChecked(mIsSelectItems);
				// save state in mIsSelectItems
				mIsSelectItems = !item.isChecked();
				// save mIsSelectItems in preference
				SharedPreferences.Editor editor = mActivity.getSharedPreferences("pref", Context.MODE_PRIVATE).edit();
				editor.putBoolean("pref_categories_hide_groups", mIsSelectItems);
				editor.apply();
				updateList();
				break;
		}
		// Handled items are still passed on to super.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int pos;
		try {
			// The position is the one the row's long-click listener stored just before the context
			// menu opened.
			pos = mAdapter.getPosition();
		} catch (Exception ex) {
			return super.onContextItemSelected(item);
		}
		CategoryCursor cursor = (CategoryCursor) mAdapter.getItem(pos);
		Category category = cursor.getCategory();
		Bundle bundle;
		switch (item.getItemId()) {
			// Select returns the category to the caller, change opens the editor with its id, and
			// delete removes it and then reloads the list.
			case R.id.menu_item_select_ctx:
				returnResult(category);
				break;
			case R.id.menu_item_change_ctx:
				bundle = new Bundle();
				bundle.putString("com.garlatro.homefinance.category_id", category.getId());
				onItemSelected(bundle);
				break;
			case R.id.menu_item_delete_ctx:
				//noinspection ResultOfMethodCallIgnored
				category.delete();
				updateList();
				Toast.makeText(mActivity, R.string.category_deleted, Toast.LENGTH_SHORT).show();
				break;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	protected void onItemSelected(Bundle bundle) {
		// The editor is opened through the host's callback; a bundle with category_id edits that
		// category, and one without it creates a new one.
		Fragment fragment = new CategoryFragment();
		mCallBacks.onItemSelected(this, (CategoryFragment) fragment, bundle);
	}

	@Override
	protected void fillActionBar() {
		// title by default
		String title = mActivity.getResources().getString(R.string.categories);
		if(mParent_id != null) {
			// get category parent
			Category category = AppManager.get().getCategory(mParent_id);
			// set parent Categories Name
			title = category.getName();
		}
		// Get Project's ActionBar
		ActionBar actionBar = mActivity.getSupportActionBar();
		if(actionBar != null) {
			// Enable the Up button
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(title);
			actionBar.setHomeAsUpIndicator(R.mipmap.ic_back);
		}
	}

	@Override
	protected void createNewItem() {
		// A new category takes the current parent, type and groups-only flag, so it is created at
		// the level being shown; with no category_id the editor starts empty.
		Bundle bundle = new Bundle();
		bundle.putString("com.garlatro.homefinance.category_parent_id", mParent_id);
		bundle.putInt("com.garlatro.homefinance.transaction_type_id", mTransactionTypeId);
		bundle.putBoolean("com.garlatro.homefinance.category_is_group", mShowOnlyGroups);
		onItemSelected(bundle);
	}

	@Override
	protected void returnResult(AbstractItem item) {
		// With a target, the id is returned to it; without one, picking a category opens the
		// editor for it.
		Fragment target = getTargetFragment();
		// до этого фрагмента обратились из другого фрагмента рекурсивно
		if(target != null) {
			// The arguments are created if missing, so the target can read the key when it becomes
			// visible again.
			Bundle args = target.getArguments();
			if(args == null) {
				args = new Bundle();
				target.setArguments(args);
			}
			args.putString(mExtraItem, item.getId());
			// для того чтоб не обновить при возвращении по стеку при быстром добавлении транзакции
			// через кнопки
			if(!mIsQuickTransaction)
				mCallBacks.onUpdateItem();
			// if fragment is MyFragment go back to parent fragment
			if(target instanceof MyFragment) {
				// popBackStack with flags 0 pops every entry above the target's named entry,
				// removing this list and any nested lists above it while keeping the target.
				FragmentManager fm = getFragmentManager();
				fm.popBackStack(((MyFragment) target).getBackStack(), 0);
			}
		} else { // вызван из списка в корне

			// Without a target, this list was opened on its own, so picking a category opens it
			// for editing.
			Bundle bundle = new Bundle();
			bundle.putString("com.garlatro.homefinance.category_id", item.getId());
			onItemSelected(bundle);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The list reloads on every resume, so changes made in the editor appear on return.
		updateList();
	}

	@Override
	public String getBackStack() {
		return mBackStack;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
		// The loader keeps a copy of the fields as they are now; later changes take effect only
		// through restartLoader in updateList.
		return new CategoryListCursorLoader(mActivity, mParent_id, mShowDeleted, mTransactionTypeId, mShowOnlyGroups, mIsSelectItems);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
		mAdapter.changeCursor(cursor);
		// The empty message shows for a null cursor or one with no rows.
		if(cursor != null && cursor.getCount() > 0)
			mEmptyTV.setVisibility(View.GONE);
		else
			mEmptyTV.setVisibility(View.VISIBLE);
		mSwipeRefreshLayout.setRefreshing(false);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> cursorLoader) {
		// вывод на экран сообщения что список пуст
		mAdapter.changeCursor(null);
		mEmptyTV.setVisibility(View.VISIBLE);
	}

	public class MyAdapter extends CursorAdapter {

		/**
		 * Adapter position of the last long-pressed row, set in onLongClick and read by
		 * onContextItemSelected.
		 */
		private int position;

		public int getPosition() {
			return position;
		}

		public void setPosition(int position) {
			this.position = position;
		}

		public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
			public final TextView mName;
			public final ImageView mRightArrowIV;
			public final ImageView mIV;
			public final RelativeLayout mRelativeLayout;

			public MyViewHolder(View itemView) {
				super(itemView);
				mName = itemView.findViewById(R.id.categoryListName_textView);
				mRightArrowIV = itemView.findViewById(R.id.rightArrow_imageView);
				mIV = itemView.findViewById(R.id.categoryList_imageView);
				mRelativeLayout = itemView.findViewById(R.id.relLayout);
				// create context menu
				if(!mIsForConfig && !mIsQuickTransaction)
					itemView.setOnCreateContextMenuListener(this);
			}

			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				// A TransactionFragment target gets the short context menu; every other caller
				// gets the full one.
				if(getTargetFragment() instanceof TransactionFragment)
					mActivity.getMenuInflater().inflate(R.menu.reference_list_item_context_short, menu);
				else
					mActivity.getMenuInflater().inflate(R.menu.reference_list_item_context, menu);
			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater layoutInflater =
				(LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = layoutInflater.inflate(R.layout.list_item_category, parent, false);
			return new MyViewHolder(v);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
			try {
				// Binding errors are printed and skipped; a null category returns early and leaves
				// the recycled row's old content.
				CategoryCursor cursor = (CategoryCursor) getItem(position);
				final Category category = cursor.getCategory();
				final MyViewHolder innerViewHolder = (MyViewHolder) viewHolder;
				if(category == null)
					return;
				String categoryName;
				categoryName = category.getName();
				// show hierarchy if it allow
				if(mIsSelectItems) {
					if(category.getParentId() != null) {
						Category cat = category.getParent();
						if(cat != null)
							categoryName = cat.getName() + ": " + category.getName();
					}
				}
				// set values
				innerViewHolder.mName.setText(categoryName);
				// set icon
				Bitmap bitmap = CommonUtils.getImageBitmap(category.getImage());
				innerViewHolder.mIV.setImageBitmap(bitmap);
				// The arrow marks groups that open a sublist; INVISIBLE rather than GONE keeps the
				// row layout the same.
				if(!category.isGroup()) {
					innerViewHolder.mRightArrowIV.setVisibility(View.INVISIBLE);
				} else {
					innerViewHolder.mRightArrowIV.setVisibility(View.VISIBLE);
				}
				// обработчик кликов
				innerViewHolder.mRelativeLayout.setOnClickListener(new View.OnClickListener() {
					// Since && binds tighter than ||, the list opens a sublist for a group with
					// children in groups-only mode, or for any group otherwise. A group without
					// children in groups-only mode, or any non-group in normal mode, is returned.
					// A non-group with children in groups-only mode does nothing.
					@Override
					public void onClick(View view) {
						// если отображаются только группы
						if(mShowOnlyGroups
							// проверка категории на группу и что есть вложенные
							&& category.isGroup() && category.isHasChild()
							// или если показ любых записей
							|| !mShowOnlyGroups
							// группа
							&& category.isGroup()) {
							// открываем список вложенных категорий
							CategoriesListFragment fragment = new CategoriesListFragment();
							// The child list gets the same filters and the original target, so the
							// deepest list returns straight to the first caller.
							Bundle bundle = new Bundle();
							bundle.putString("com.garlatro.homefinance.category_parent_id", category.getId());
							bundle.putBoolean("com.garlatro.homefinance.show_deleted", mShowDeleted);
							// для запрета контекстного меню
							if(mIsQuickTransaction)
								bundle.putBoolean("com.garlatro.homefinance.is_quick_transaction", true);
							bundle.putBoolean("com.garlatro.homefinance.show_groups", mShowOnlyGroups);
							bundle.putInt("com.garlatro.homefinance.transaction_type_id", mTransactionTypeId);
							fragment.setArguments(bundle);
							// set target as was
							fragment.setTargetFragment(getTargetFragment(), getTargetRequestCode());
							// The child's unique back-stack name is used as its entry name, so a
							// later popBackStack by name can find it.
							String backStack = fragment.getBackStack();
							FragmentManager fm = getFragmentManager();
							// удаляем предыдущий список(удаление только в планшете)
							if(AppManager.get().isTablet())
								fm.popBackStack(getBackStack(), 0);
							fm.beginTransaction()
								.addToBackStack(backStack)
								.replace(R.id.masterFragmentContainer, fragment)
								.commit();
						} else if(!mShowOnlyGroups || !category.isHasChild()) {
							returnResult(category);
						}
					}
				});
				innerViewHolder.mRelativeLayout.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						// Returning false lets the long press go on to open the context menu after
						// the position is stored.
						setPosition(innerViewHolder.getAdapterPosition());
						return false;
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onViewRecycled(RecyclerView.ViewHolder viewHolder) {
			MyViewHolder holder = (MyViewHolder) viewHolder;
			// The item view's long-click listener is cleared before the holder is given back for
			// reuse.
			holder.itemView.setOnLongClickListener(null);
			super.onViewRecycled(holder);
		}
	}

	/**
	 * A static class keeps no reference to the fragment; it holds only final copies of the filters
	 * taken when it was built.
	 */
	private static class CategoryListCursorLoader extends SQLiteCursorLoader {

		private final String mId;
		private final boolean mShowDeleted;
		private final boolean mShowOnlyGroups;
		private final int mTransactionTypeId;
		private final boolean mIsSelectItems;

		public CategoryListCursorLoader(Context context, String id, boolean showDeleted, int transactionTypeId, boolean showOnlyGroups, boolean isSelectItems) {
			super(context);
			this.mId = id;
			this.mShowDeleted = showDeleted;
			this.mShowOnlyGroups = showOnlyGroups;
			this.mTransactionTypeId = transactionTypeId;
			this.mIsSelectItems = isSelectItems;
		}

		@Override
		protected CategoryCursor loadCursor() {
			// The query runs in the loader, on a background thread, through AppManager with the
			// filters captured in the constructor.
			return AppManager.get().getCategories(mId, mShowDeleted, mTransactionTypeId, mShowOnlyGroups, mIsSelectItems);
		}
	}
}
