/*
 * Shows a dialog that lists categories loaded from the database and lets the user either open a
 * group or pick a category for the target fragment. onCreate copies the filter arguments into
 * fields, and onCreateView builds the RecyclerView and starts loader 0. Every restart of that
 * loader creates a new CategoryListCursorLoader from the current field values, so changing a field
 * such as mShowDeleted and then calling updateList re-queries with it. Tapping an openable group
 * dismisses this dialog and shows a new instance with the group's id as parent, the same flags and
 * the same target fragment. Tapping a selectable category sends its id to the target's
 * onActivityResult and dismisses.
 */
package com.garlatro.homefinance.main.gui.fragments.dialogfragments;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garlatro.homefinance.R;
import com.garlatro.homefinance.main.AppContext;
import com.garlatro.homefinance.main.AppManager;
import com.garlatro.homefinance.main.adapters.CursorAdapter;
import com.garlatro.homefinance.main.database.SQLiteCursorLoader;
import com.garlatro.homefinance.main.database.wrappers.CategoryCursor;
import com.garlatro.homefinance.main.enums.TransactionType;
import com.garlatro.homefinance.main.gui.fragments.common.ConfigAccountFragment;
import com.garlatro.homefinance.main.objects.references.Category;
import com.garlatro.homefinance.main.utils.CommonUtils;
import com.garlatro.homefinance.main.utils.ScrollRecyclerViewListener;

public class CategoriesListDialogFragment extends DialogFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Result key used in place of EXTRA_CATEGORY only when the target is a ConfigAccountFragment
     * and the transaction type is expense, so that target can tell which category slot the choice
     * is for.
     */
    private static final String EXTRA_CATEGORY_EXPENSE = "com.garlatro.homefinance.main.gui.fragments.category_expense";

    public static final String EXTRA_CATEGORY = "com.garlatro.homefinance.main.gui.fragments.category";
    private MyAdapter mAdapter;

    /**
     * Id of the group whose children are listed, passed to the loader as the parent filter; null
     * when the argument is absent.
     */
    private String mParent_id;

    /**
     * Starts from the arguments. The options menu can switch it to true, and nothing here sets it
     * back to false.
     */
    private boolean mShowDeleted;

    /**
     * True only when the target is a ConfigAccountFragment; its only effect is the choice of
     * result key in onCreate.
     */
    private boolean mIsForConfig;

    private TextView mEmptyTV;

    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Key under which returnResult stores the chosen category id; fixed once in onCreate.
     */
    private String mExtraItem;

    /**
     * Changes which taps open a group and which return a category; see the click handler in
     * onBindViewHolder.
     */
    private boolean mShowOnlyGroups;

    private int mTransactionTypeId;

    /**
     * Not used for loading here; it is only forwarded to nested instances.
     */
    private boolean mIsQuickTransaction;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments must be non-null, or this throws. Only the presence of the key sets the
        // flag; its value is ignored.
        if (this.getArguments().containsKey("com.garlatro.homefinance.is_quick_transaction")) {
            this.mIsQuickTransaction = true;
        }
        setHasOptionsMenu(true);

        // Retaining the instance keeps these fields across configuration changes, so the filters
        // survive a rotation.
        setRetainInstance(true);
        if (getTargetFragment() instanceof ConfigAccountFragment) {
            this.mIsForConfig = true;
        }

        Bundle args = this.getArguments();
        this.mParent_id = args.getString("com.garlatro.homefinance.category_parent_id");
        this.mShowDeleted = args.getBoolean("com.garlatro.homefinance.show_deleted", false);
        this.mShowOnlyGroups = args.getBoolean("com.garlatro.homefinance.show_groups", false);
        // Defaults to 0 when the argument is absent.
        this.mTransactionTypeId = args.getInt("com.garlatro.homefinance.transaction_type_id", 0);

        this.mExtraItem = CategoriesListDialogFragment.EXTRA_CATEGORY;
        // Example: with a ConfigAccountFragment target and the EXPENSE type id, the key becomes
        // EXTRA_CATEGORY_EXPENSE; with any other target it stays EXTRA_CATEGORY.
        if (this.mIsForConfig && this.mTransactionTypeId == TransactionType.EXPENSE.getId())
            this.mExtraItem = CategoriesListDialogFragment.EXTRA_CATEGORY_EXPENSE;

        this.mAdapter = new MyAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_reference, null);

        // Removes the dialog's own title bar; the layout's title_textView serves as the title
        // instead. requestFeature must run before the dialog's content is set.
        this.getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        TextView tv = view.findViewById(R.id.title_textView);
        tv.setVisibility(View.VISIBLE);
        tv.setText(R.string.empty_category);
        this.mEmptyTV = view.findViewById(R.id.empty);
        // The add button stays hidden here, but the scroll listener still receives it.
        View fab = view.findViewById(R.id.add_fabView);
        fab.setVisibility(View.GONE);
        RecyclerView recyclerView = view.findViewById(R.id.reference_RecycleView);
        recyclerView.addOnScrollListener(new ScrollRecyclerViewListener(fab));

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(AppContext.get()));
        recyclerView.setAdapter(this.mAdapter);

        this.registerForContextMenu(recyclerView);

        this.mSwipeRefreshLayout = view.findViewById(R.id.refresh);
        this.mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                updateList();
            }
        });
        // The spinner is shown until onLoadFinished turns it off.
        this.mSwipeRefreshLayout.setRefreshing(true);
        // Force to create a list
        this.getLoaderManager().initLoader(0, null, CategoriesListDialogFragment.this);
        return view;
    }

    /**
     * restartLoader drops the old loader and calls onCreateLoader again, so the current field
     * values are read anew; initLoader would reuse the existing loader with its old filters.
     */
    private void updateList() {
        this.getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_list_item, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_show_deleted:
                // One-way switch: after this, later loads include deleted categories.
                this.mShowDeleted = true;
                this.updateList();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * With no target nothing is sent, and the dialog stays open.
     */
    private void returnResult(Category category) {
        if (getTargetFragment() == null) {
            return;
        }

        Intent i = new Intent();

        i.putExtra(this.mExtraItem, category.getId());

        // Delivers the result by calling the target's onActivityResult directly, with the request
        // code set by whoever opened this dialog.
        getTargetFragment().onActivityResult(getTargetRequestCode(),
                Activity.RESULT_OK, i);

        dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume so the list reflects edits made elsewhere; on first display this
        // also restarts the loader just started in onCreateView.
        this.updateList();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The loader captures the filter values as they are at creation time; a later field change
        // takes effect only after updateList.
        return new CategoryListCursorLoader(AppContext.get(), this.mParent_id, this.mShowDeleted, this.mTransactionTypeId, this.mShowOnlyGroups);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Hands the new cursor to the adapter before the empty label is updated.
        this.mAdapter.changeCursor(cursor);
        // The empty label shows for a null cursor and for a cursor with zero rows.
        if (cursor != null && cursor.getCount() > 0)
            this.mEmptyTV.setVisibility(View.GONE);
        else
            this.mEmptyTV.setVisibility(View.VISIBLE);

        mSwipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Detaches the cursor from the adapter when the loader is reset, so the adapter stops
        // reading from it.
        this.mAdapter.changeCursor(null);
        this.mEmptyTV.setVisibility(View.VISIBLE);
    }

    /**
     * Binds rows of the loaded CategoryCursor and attaches the tap handler that either opens a
     * group or returns a category.
     */
    public class MyAdapter extends CursorAdapter {

        public class MyViewHolder extends RecyclerView.ViewHolder {

            public final TextView mName;
            public final ImageView mRightArrowIV;
            public final ImageView mIV;
            public final RelativeLayout mRelativeLayout;

            public MyViewHolder(View view) {
                super(view);

                this.mName = view.findViewById(R.id.categoryListName_textView);
                this.mRightArrowIV = view.findViewById(R.id.rightArrow_imageView);
                this.mIV = view.findViewById(R.id.categoryList_imageView);
                this.mRelativeLayout = view.findViewById(R.id.relLayout);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater) AppContext.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.list_item_category, parent, false);
            return new MyViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The result of getItem is cast to CategoryCursor, which matches what loadCursor
            // returns.
            final Category category = ((CategoryCursor) this.getItem(position)).getCategory();

            MyViewHolder viewHolder = (MyViewHolder) holder;

            // A null category leaves the holder exactly as last bound, including its old text and
            // click listener.
            if (category == null)
                return;

            viewHolder.mName.setText(category.getName());
            Bitmap bm = CommonUtils.getImageBitmap(category.getImage());
            viewHolder.mIV.setImageBitmap(bm);
            // The arrow marks groups; INVISIBLE keeps its space so the names stay aligned.
            if (!category.isGroup()) {
                viewHolder.mRightArrowIV.setVisibility(View.INVISIBLE);
            } else {
                viewHolder.mRightArrowIV.setVisibility(View.VISIBLE);
            }

            viewHolder.mRelativeLayout.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Decision rules: when mShowOnlyGroups is false, any group opens and
                            // any other category is returned. When it is true, a group with
                            // children opens and anything without children is returned, including
                            // a childless group. A non-group that has children does nothing.
                            if (
                                    (mShowOnlyGroups && category.isGroup() && category.isHasChild()) || //if we show only groups it should have a child
                                            (!mShowOnlyGroups && category.isGroup())) { //if we dont show only groups mode we should show all groups
                                Bundle extras = new Bundle();
                                // Only these keys are copied. The quick-transaction key is added
                                // only when set, because its mere presence is what onCreate
                                // checks.
                                extras.putString("com.garlatro.homefinance.category_parent_id", category.getId());
                                extras.putBoolean("com.garlatro.homefinance.show_deleted", mShowDeleted);
                                if (mIsQuickTransaction) {
                                    extras.putBoolean("com.garlatro.homefinance.is_quick_transaction", true);
                                }
                                extras.putBoolean("com.garlatro.homefinance.show_groups", mShowOnlyGroups);
                                extras.putInt("com.garlatro.homefinance.transaction_type_id", mTransactionTypeId);

                                // The nested dialog always reports with
                                // AppContext.REQUEST_CATEGORY, whatever request code this dialog
                                // was given.
                                CategoriesListDialogFragment lf = new CategoriesListDialogFragment();
                                lf.setTargetFragment(getTargetFragment(), AppContext.REQUEST_CATEGORY);
                                lf.setArguments(extras);

                                // The manager is taken before dismiss so the new dialog is shown
                                // through the same manager.
                                FragmentManager fm = getFragmentManager();
                                dismiss();

                                lf.show(fm, "com.garlatro.homefinance.main_currency");
                            } else if (!mShowOnlyGroups || !category.isHasChild()) {
                                returnResult(category);
                            }
                        }
                    }
            );
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            MyViewHolder myViewHolder = (MyViewHolder) holder;
            // Clears a long-click listener on the row root; the click listener is set again on
            // every bind.
            myViewHolder.itemView.setOnLongClickListener(null);
            super.onViewRecycled(myViewHolder);
        }
    }


    /**
     * A static nested class, so the loader holds no reference to the fragment, only its own copies
     * of the filter values.
     */
    private static class CategoryListCursorLoader extends SQLiteCursorLoader {
        private final String mId;
        private final boolean mShowDeleted;
        private final boolean mShowOnlyGroups;
        private final int mTransactionTypeId;

        public CategoryListCursorLoader(Context context, String id, boolean showDeleted, int transactionTypeId, boolean showOnlyGroups) {
            super(context);
            this.mId = id;
            this.mShowDeleted = showDeleted;
            this.mShowOnlyGroups = showOnlyGroups;
            this.mTransactionTypeId = transactionTypeId;
        }

        /**
         * Queries with the captured filters; the last argument is always false.
         */
        @Override
        protected CategoryCursor loadCursor() {
            // Query the list of categories
            return AppManager.get().getCategories(this.mId, this.mShowDeleted, this.mTransactionTypeId, this.mShowOnlyGroups, false);
        }
    }
}
