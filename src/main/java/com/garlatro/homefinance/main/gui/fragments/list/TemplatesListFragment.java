/*
 * Shows the user's saved transaction templates in a swipe-to-refresh list, filtered by a type
 * chosen in a spinner placed in the activity's toolbar. Loading runs through loader 0: updateList
 * starts or restarts it, onCreateLoader builds a TemplatesListCursorLoader for the current
 * mTypeId, and onLoadFinished hands the cursor to MyAdapter and clears the refresh flag. Each row
 * opens the template editor on tap and offers copy, delete and "use" actions through both a
 * context menu and a popup menu; both routes end in checkMenu. The spinner view is added to the
 * shared toolbar on start and removed on stop, so it appears only while this fragment is visible.
 */
package com.garlatro.homefinance.main.gui.fragments.list;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garlatro.homefinance.R;
import com.garlatro.homefinance.main.AppManager;
import com.garlatro.homefinance.main.adapters.CursorAdapter;
import com.garlatro.homefinance.main.adapters.SpinnerAdapter;
import com.garlatro.homefinance.main.database.SQLiteCursorLoader;
import com.garlatro.homefinance.main.database.wrappers.TemplateCursor;
import com.garlatro.homefinance.main.enums.TransactionType;
import com.garlatro.homefinance.main.gui.PeriodButton;
import com.garlatro.homefinance.main.gui.activities.MainActivity;
import com.garlatro.homefinance.main.gui.fragments.common.abstracts.MyListFragment;
import com.garlatro.homefinance.main.objects.docs.Template;
import com.garlatro.homefinance.main.objects.docs.Transaction;
import com.garlatro.homefinance.main.objects.references.Account;
import com.garlatro.homefinance.main.objects.references.Category;
import com.garlatro.homefinance.main.utils.CommonUtils;
import com.garlatro.homefinance.main.utils.ImageUtils;
import com.garlatro.homefinance.main.utils.ScrollRecyclerViewListener;

import java.util.Calendar;

/**
 * Implements the loader callbacks for the template cursor and PeriodButton.Period so a period
 * change triggers a reload.
 */
public class TemplatesListFragment extends MyListFragment implements LoaderManager.LoaderCallbacks<Cursor>, PeriodButton.Period {
    /**
     * Название стэка.
     */
    private static final String BACK_STACK = "TemplatesListFragment";

    /**
     * Ключ для аргументов для типа списка (все, расходы, доходы...).
     */
    private static final String EXTRA_TYPE_ID = "com.garlatro.homefinance.type";

    /**
     * When set, the account's name becomes the action bar title and its id is passed to a newly
     * created template; otherwise the category's name is used as the title.
     */
    private Account mAccount = null;
    private Category mCategory = null;

    /**
     * Список значений для спинера. (Все, доходы ...)
     */
    private String[] mData;

    /**
     * Чтобы первый выбор в спинере при запуске фрагмента не вызывал лишнее обновление списка.
     */
    private boolean isFirstSelected = true;

    /**
     * Set by updateList and cleared only in onLoadFinished, so calls that arrive while a load is
     * in flight are ignored instead of restarting the loader again.
     */
    private boolean mIsRefreshing = false;

    /**
     * Адаптер списка.
     */
    private MyAdapter mAdapter;
    /**
     * TextView с надписью о том, что список пуст.
     */
    private TextView mEmptyTV;
    /**
     * Вид доп меню со спинером, добавляемый в панель.
     */
    private View mSpinnerContainer;
    /**
     * Тип.
     * <p/>
     * Все/доходы/расходы/перемещения.
     */
    private int mTypeId = TransactionType.ALL.getId();
    /**
     * Для обновления списка.
     */
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Панель с кнопками.
     */
    private Toolbar mToolbar;


    /* <Методы жизненного цикла фрагмента> */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retaining the instance keeps the fields, adapter and spinner container across a
        // configuration change, so onCreate does not run again.
        setHasOptionsMenu(true);
        /*
         * Сохраняет данные при смене конфигурации.
         */
        setRetainInstance(true);

        Bundle aBundle = getArguments();
        if (aBundle != null) {
            // The value read here is also used as the spinner position in fillSpinner, so type ids
            // and positions in mData must line up (0 = all, 1 = income, 2 = expense, 3 =
            // transfer).
            mTypeId = aBundle.getInt(EXTRA_TYPE_ID, 0);
            String aAccountId = aBundle.getString("com.garlatro.homefinance.account_id");

            // An account id in the arguments takes priority; the category id is only read when no
            // account id is present.
            if (aAccountId != null) {
                mAccount = AppManager.get().getAccount(aAccountId);
            } else {
                String aCategoryId = aBundle.getString("com.garlatro.homefinance.category_id");

                if (aCategoryId != null) {
                    mCategory = AppManager.get().getCategory(aCategoryId);
                    if (aBundle.containsKey("com.garlatro.homefinance.begin_period")) {
                        Calendar aBeginCal = Calendar.getInstance();
                        Calendar aEndCal = Calendar.getInstance();
                        aBeginCal.setTimeInMillis(aBundle.getLong("com.garlatro.homefinance.begin_period", 0));
                        aEndCal.setTimeInMillis(aBundle.getLong("com.garlatro.homefinance.end_period"));
                    }
                }
            }
        }
        // The adapter starts without a cursor; the first cursor arrives through onLoadFinished
        // after onResume calls updateList.
        mAdapter = new MyAdapter();

        // The order of these labels defines the spinner positions, which are stored directly as
        // mTypeId.
        mData = new String[]{mActivity.getString(R.string.templates_all),
                mActivity.getString(R.string.transactions_income),
                mActivity.getString(R.string.transactions_outcome),
                mActivity.getString(R.string.transactions_transfer)};
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The toolbar belongs to the host activity, so this cast requires the fragment to be
        // hosted by MainActivity.
        mToolbar = ((MainActivity) mActivity).getToolbar();

        // The transactions list layout is reused, so its total and period widgets are hidden just
        // below.
        View contentView = inflater.inflate(R.layout.transactions_list, null);
        mEmptyTV = (TextView) contentView.findViewById(R.id.empty);

        //Убираем итоги по периоду и поле с выбором периода. На странице шаблонов итоги не нужны.
        View aTotalTV = contentView.findViewById(R.id.total_textView);
        aTotalTV.setVisibility(View.GONE);
        View aPeriodView = contentView.findViewById(R.id.period_view);
        aPeriodView.setVisibility(View.GONE);

        /* <Отображение списка> */

        //Кнопка добавления
        View addBtn = contentView.findViewById(R.id.add_fabView);
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createNewItem();
            }
        });
        RecyclerView aRecycleView = (RecyclerView) contentView.findViewById(R.id.transaction_RecycleView);
        // The scroll listener receives the add button so it can react to list scrolling.
        aRecycleView.addOnScrollListener(new ScrollRecyclerViewListener(addBtn));
        aRecycleView.setHasFixedSize(true);
        RecyclerView.LayoutManager aLayoutManager = new LinearLayoutManager(mActivity);
        aRecycleView.setLayoutManager(aLayoutManager);
        aRecycleView.setAdapter(mAdapter);

        // Enables the long-press context menu on rows; MyViewHolder inflates the menu and
        // onContextItemSelected handles the choice.
        registerForContextMenu(aRecycleView);

        /* </Отображение списка> */

        /* <Обновление> */

        mSwipeRefreshLayout = (SwipeRefreshLayout) contentView.findViewById(R.id.refresh);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                updateList();
            }
        });
        // Shows the refresh indicator until the first load finishes; onLoadFinished turns it off.
        mSwipeRefreshLayout.setRefreshing(true);
        /* </Обновление> */

        //Создание вида доп меню.
        mSpinnerContainer = LayoutInflater.from(mActivity)
                .inflate(R.layout.toolbar_spinner, mToolbar, false);
        // onStart skips re-adding this view while it still has a parent, because adding a view
        // that already has a parent throws an IllegalStateException.
        mToolbar.addView(mSpinnerContainer);
        fillSpinner();

        return contentView;
    }

    /* </Методы жизненного цикла фрагмента> */

    /* <Заголовок и панель> */

    /**
     * Заполнить заголовок.
     */
    @Override
    protected void fillActionBar() {
        // The title comes from the account if one was given, otherwise from the category, and is
        // empty when neither is set.
        String title;
        if (mAccount != null) {
            title = mAccount.getName();
        } else if (mCategory != null) {
            title = mCategory.getName();
        } else {
            title = "";
        }

        // The support action bar can be null, so all title and up-button setup is skipped in that
        // case.
        ActionBar actionBar = mActivity.getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(title);
            actionBar.setHomeAsUpIndicator(R.mipmap.ic_back);
        }

    }

    /**
     * Заполнение списка данными для спинера и само определение спинера.
     */
    private void fillSpinner() {

        //Заполнение спинера значениями (все, доходы, расходы...)
        SpinnerAdapter adapter = new SpinnerAdapter(mActivity);
        adapter.addItems(mData);

        //Спинер
        Spinner spinner = (Spinner) mSpinnerContainer.findViewById(R.id.toolbar_spinner);
        spinner.setAdapter(adapter);
        // Selecting mTypeId here makes the spinner report that position once through
        // onItemSelected after it is laid out.
        spinner.setSelection(mTypeId);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The selected position is stored as the type id and later passed unchanged to the
                // loader.
                mTypeId = position;
                // The first callback only reflects the initial selection; onResume already loads
                // the list, so reloading here would run a second, redundant load.
                if (!isFirstSelected) {
                    updateList();
                } else {
                    isFirstSelected = false;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }
    /* </Заголовок и панель> */

    /* <Обработчики событий> */

    @Override
    public void onDetach() {
        super.onDetach();
        // Clears the activity and callback references so a detached fragment does not keep the
        // activity alive.
        mActivity = null;
        mCallBacks = null;
    }

    @Override
    public void periodUpdated() {
        // Templates are not filtered by period, but a period change still reloads the list.
        updateList();
    }

    /* </Обработчики событий> */


    @Override
    protected void createNewItem() {
        int transactionTypeId = mTypeId;

        Bundle args = new Bundle();
        args.putString("com.garlatro.homefinance.transaction_id", null);
        // When the filter is "all", a new template defaults to the expense type; otherwise it
        // takes the filtered type.
        args.putInt("com.garlatro.homefinance.transaction_type", mTypeId == TransactionType.ALL.getId() ? TransactionType.EXPENSE.getId() : transactionTypeId);
        // The account is passed only when the list was opened for an account, so the editor can
        // preselect it.
        if (mAccount != null) {
            args.putString("com.garlatro.homefinance.account_id", mAccount.getId());
        }

        // A null transaction id in the arguments tells the editor to create a new template.
        mCallBacks.openTemplateFragment(this, args);
    }

    /**
     * Обновить список.
     */
    @Override
    public void updateList() {
        // The guard blocks overlapping loads until onLoadFinished resets the flag.
        if (!mIsRefreshing) {
            mIsRefreshing = true;
            // initLoader would reuse an existing loader and its old data, while restartLoader
            // rebuilds it through onCreateLoader with the current mTypeId, so a changed filter
            // only takes effect through the restart branch.
            if (getLoaderManager().<Cursor>getLoader(0) != null) {
                getLoaderManager().restartLoader(0, null, this);
            } else {
                getLoaderManager().initLoader(0, null, this);
            }

            // The title is refreshed with every reload, because the account or category supplies
            // it.
            fillActionBar();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Re-attaches the spinner when the fragment returns to the foreground; the parent check
        // prevents adding it a second time right after onCreateView.
        if (mToolbar != null && mSpinnerContainer != null && mSpinnerContainer.getParent() == null) {
            mToolbar.addView(mSpinnerContainer);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Removing the spinner on stop keeps it off the shared toolbar while other fragments are
        // shown.
        if (mToolbar != null && mSpinnerContainer != null) {
            mToolbar.removeView(mSpinnerContainer);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every return to the foreground reloads, so edits made in the template editor appear when
        // the user comes back.
        updateList();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The row position was recorded by the row's long-click listener just before the context
        // menu opened.
        int position = -1;
        try {
            position = mAdapter.getPosition();
        } catch (Exception e) {
            // If the position cannot be read, the event is handed to the superclass without acting
            // on any template.
            return super.onContextItemSelected(item);
        }

        // Moves the adapter's cursor to the row and reads the template there.
        Template template = ((TemplateCursor) mAdapter.getItem(position))
                .getTemplate();

        checkMenu(item, template);

        return super.onContextItemSelected(item);

    }

    /**
     * Shared by the context menu and the popup menu; items with any other id are ignored.
     */
    private void checkMenu(MenuItem item, Template template) {
        if (item.getItemId() == R.id.menu_item_copy_ctx) {
            // Opening the editor with an existing id and the copy flag lets the editor start from
            // this template's data.
            Bundle args = new Bundle();
            args.putString("com.garlatro.homefinance.transaction_id", template.getId());
            args.putBoolean("com.garlatro.homefinance.copy", true);
            mCallBacks.openTemplateFragment(this, args);

        } else if (item.getItemId() == R.id.menu_item_delete_ctx) {
            // The list is reloaded right after deletion so the removed row disappears.
            template.delete();
            updateList();
            Toast.makeText(mActivity, R.string.template_deleted, Toast.LENGTH_SHORT).show();
        } else if (item.getItemId() == R.id.menu_item_use_ctx) {
            // "Use" creates and saves a transaction from the template's type, accounts, category,
            // amounts and description without opening an editor.
            Transaction transaction = new Transaction(true);
            transaction.setTransactionType(template.getTransactionType());
            transaction.setAccount(template.getAccount());
            transaction.setAccountTo(template.getAccountTo());
            transaction.setCategory(template.getCategory());
            transaction.setAmount(template.getAmount());
            transaction.setAmountTo(template.getAmountTo());
            transaction.setDescription(template.getDescription());
            transaction.save(true);
            Toast.makeText(mActivity, mActivity.getString(R.string.transaction_saved), Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The type is captured when the loader is created, which is why updateList restarts the
        // loader after a filter change.
        return new TemplatesListCursorLoader(mActivity, mTypeId);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Hands the new cursor to the adapter; the empty label is shown when the cursor is null or
        // has no rows.
        mAdapter.changeCursor(cursor);
        if (cursor != null && cursor.getCount() > 0) {
            mEmptyTV.setVisibility(View.GONE);
        } else {
            mEmptyTV.setVisibility(View.VISIBLE);
        }

        mSwipeRefreshLayout.setRefreshing(false);
        // Clearing the flag here lets the next updateList call start a new load.
        mIsRefreshing = false;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Releases the cursor when the loader is reset and shows the empty label.
        mAdapter.changeCursor(null);
        mEmptyTV.setVisibility(View.VISIBLE);
    }

    @Override
    public String getBackStack() {
        return BACK_STACK;
    }

    /**
     * Адаптер.
     */
    public class MyAdapter extends CursorAdapter {

        /**
         * Holds the adapter position of the last long-pressed row; onContextItemSelected reads it
         * to find the template.
         */
        private int position;

        //region -> Get/Set

        public int getPosition() {
            return position;
        }

        public void setPosition(int position) {
            this.position = position;
        }

        public TemplateCursor getCursor() {
            // The cursor stored by the base adapter is exposed as a TemplateCursor;
            // TemplatesListCursorLoader is the source of these cursors.
            return (TemplateCursor) mDataCursor;
        }
        //endregion

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = (LayoutInflater)
                    mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = layoutInflater.inflate(R.layout.template_list_item, parent, false);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Reads the template at this position from the cursor each time a row is bound.
            final Template template = ((TemplateCursor) getItem(position))
                    .getTemplate();
            final MyViewHolder h = (MyViewHolder) holder;

            // Income and expense rows show the account name with its parent, or nothing if there
            // is no account; all other types show the type name in parentheses, for example
            // "(Transfer)".
            if (template.getTransactionType() == TransactionType.INCOME ||
                    template.getTransactionType() == TransactionType.EXPENSE) {
                String typeText = "";
                if (template.getAccount() != null) {
                    typeText = template.getAccount().getNameWithParent();
                }
                h.mTransactionType.setText(typeText);
            } else {
                String typeText = "(" + template.getTransactionType().getName(mActivity, false) + ")";
                h.mTransactionType.setText(typeText);
            }

            // Transfers use a fixed icon, balance adjustments and opening balances use the
            // account's image, and the remaining types use the category's image when a category is
            // set.
            if (template.getTransactionType() == TransactionType.MONEY_TRANSFER) {
                h.mIV.setImageResource(R.drawable.act_transfer);
            } else if (template.getTransactionType() == TransactionType.BALANCE_ADJUSTMENT
                    || template.getTransactionType() == TransactionType.OPENING_BALANCE) {
                //Если корректировка баланса
                Bitmap img = CommonUtils.getImageBitmap(template.getAccount().getImage());
                h.mIV.setImageBitmap(img);
            } else {
                if (template.getCategory() != null) {
                    Bitmap img = CommonUtils.getImageBitmap(template.getCategory().getImage());
                    h.mIV.setImageBitmap(img);
                }
            }

            // For a transfer, both accounts and both amounts are joined with " > ", as in "Cash >
            // Card" and "100 USD > 100 USD".
            if (template.getTransactionType() == TransactionType.MONEY_TRANSFER) {
                String aStr = template.getAccount().getName() + " > " + template.getAccountTo().getName();
                h.mDescription.setText(aStr);
                aStr = template.getAmountWithCurrency() + " > " + template.getAmountToWithCurrency();
                h.mAmount.setText(aStr);
            } else if (template.getTransactionType() == TransactionType.BALANCE_ADJUSTMENT
                    || template.getTransactionType() == TransactionType.OPENING_BALANCE) {
                //Если корректировка баланса
                h.mDescription.setText(template.getAccount().getName());
                // A failure while formatting the amount is only printed, leaving the amount text
                // as it was.
                try {
                    h.mAmount.setText(template.getAmountWithCurrency());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // The category label is "Parent: Child" when the category has a parent, and a
                // non-blank description is appended in parentheses; for example parent "Home",
                // category "Food" and description " lunch " give "Home: Food (lunch)".
                if (template.getCategory() != null) {
                    String categoryText;
                    if (template.getCategory().getParent() != null) {
                        categoryText = template.getCategory().getParent().getName()
                                + ": " + template.getCategory().getName();
                    } else {
                        categoryText = template.getCategory().getName();
                    }
                    if (template.getDescription() != null && !template.getDescription().trim().isEmpty()) {
                        categoryText += " (" + template.getDescription().trim() + ")";
                    }
                    h.mDescription.setText(categoryText);
                    try {
                        h.mAmount.setText(CommonUtils.getAmountWithCurrency(template.getAmount(), template.getCurrency()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // Without a template name, the description line is hidden and its text is shown as the
            // name, so the row still has a title.
            if (template.getName() == null) {
                h.mDescription.setVisibility(View.GONE);
                h.mName.setText(h.mDescription.getText());
            } else {
                h.mDescription.setVisibility(View.VISIBLE);
                h.mName.setText(template.getName());
            }

            //Цвет
            switch (template.getTransactionType()) {
                case INCOME:
                    h.mAmount.setTextColor(ImageUtils.getColor(R.color.green_dark));
                    break;
                case EXPENSE:
                    h.mAmount.setTextColor(ImageUtils.getColor(R.color.red_dark));
                    break;
                case MONEY_TRANSFER:
                    h.mAmount.setTextColor(ImageUtils.getColor(R.color.blue));
                    break;
                default:
                    h.mAmount.setTextColor(h.mAmountColors);
                    break;
            }


            // Tapping the row opens the template editor with this template's id and no copy flag.
            h.mLinearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle args = new Bundle();
                    args.putString("com.garlatro.homefinance.transaction_id", template.getId());

                    mCallBacks.openTemplateFragment(TemplatesListFragment.this, args);
                }
            });

            // Returning false lets the long press go on to the view's context menu, after the
            // row's position has been recorded for onContextItemSelected.
            h.mLinearLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    setPosition(h.getLayoutPosition());
                    return false;
                }
            });

            // The popup is bound to this row's template directly, so it does not need the recorded
            // position.
            initPopupMenu(h.mPopupMenuTextView, template);
        }

        private void initPopupMenu(final TextView popupMenuTextView, final Template pTemplate) {
            popupMenuTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The popup reuses the context menu resource, so both menus offer the same
                    // items and handle them through checkMenu.
                    PopupMenu popup = new PopupMenu(mActivity, popupMenuTextView);
                    popup.getMenuInflater().inflate(R.menu.template_list_item_context, popup.getMenu());

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            checkMenu(item, pTemplate);
                            return true;
                        }
                    });
                    popup.show();
                }
            });
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            MyViewHolder h = (MyViewHolder) holder;
            // Clears a long-click listener on the row's root view before the holder is reused.
            h.itemView.setOnLongClickListener(null);
            super.onViewRecycled(h);
        }

        public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
            public final TextView mAmount;
            public final TextView mDescription;
            public final TextView mName;
            final TextView mTransactionType;
            public final View mLinearLayout;
            final TextView mPopupMenuTextView;
            final ImageView mIV;
            /**
             * Keeps the layout's original amount colors so the default color case can restore them
             * on a holder that was previously tinted for another type.
             */
            final ColorStateList mAmountColors;

            public MyViewHolder(View view) {
                super(view);
                mAmount = (TextView) view.findViewById(R.id.transaction_list_item_amountTextView);
                mAmountColors = mAmount.getTextColors();
                mDescription = (TextView) view.findViewById(R.id.transaction_list_item_descriptionTextView);
                mName = (TextView) view.findViewById(R.id.transaction_list_item_nameTextView);
                mTransactionType = (TextView) view.findViewById(R.id.transaction_list_item_transactionTyprTextView);
                mLinearLayout = view.findViewById(R.id.list_item_transaction);
                mPopupMenuTextView = (TextView) view.findViewById(R.id.popupMenu_TextView);
                mIV = (ImageView) view.findViewById(R.id.category_imageView);

                // The holder creates the context menu for its own row view.
                view.setOnCreateContextMenuListener(this);
            }

            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // Inflates the same menu used by the popup; onContextItemSelected handles the
                // chosen item.
                mActivity.getMenuInflater().inflate(R.menu.template_list_item_context, menu);
            }
        }
    }

    /**
     * As a static nested class it holds no reference to the fragment; the type filter is passed in
     * through the constructor.
     */
    private static class TemplatesListCursorLoader extends SQLiteCursorLoader {
        private final int mTypeId;

        TemplatesListCursorLoader(Context context, int typeId) {
            super(context);
            mTypeId = typeId;
        }

        @Override
        protected TemplateCursor loadCursor() {
            // Runs when the loader loads and returns the templates for the type captured at
            // construction.
            return AppManager.get().getTemplates(mTypeId);
        }
    }
}
