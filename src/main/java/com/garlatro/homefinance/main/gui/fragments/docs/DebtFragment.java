/*
 * Edits one debt document: either a new debt built from an agent, a source account, an amount and
 * two dates, or an existing debt shown with its list of increase and reduction records. onCreate
 * resolves the debt from the arguments or builds a default one, and onCreateView shows or hides
 * whole sections depending on whether the debt is new. For an existing debt, loader 0 feeds the
 * records adapter, and onLoadFinished recomputes the debt amount from those rows. Picker results
 * come back two ways: dates, calculator and settings through onActivityResult, and account and
 * agent through the fragment arguments that are read again in onResume. saveItem validates the
 * input, makes sure the debt has its linked Account, saves it, writes the first INCREASE record
 * for a new debt and pops the back stack.
 */
package com.garlatro.homefinance.main.gui.fragments.docs;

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
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garlatro.homefinance.R;
import com.garlatro.homefinance.main.AppContext;
import com.garlatro.homefinance.main.AppManager;
import com.garlatro.homefinance.main.adapters.CursorAdapter;
import com.garlatro.homefinance.main.database.SQLiteCursorLoader;
import com.garlatro.homefinance.main.database.wrappers.RecordDebtCursor;
import com.garlatro.homefinance.main.enums.DebtType;
import com.garlatro.homefinance.main.enums.RecordDebtType;
import com.garlatro.homefinance.main.gui.fragments.AbstractItem;
import com.garlatro.homefinance.main.gui.fragments.common.abstracts.MyListFragmentSelectable;
import com.garlatro.homefinance.main.gui.fragments.dialogfragments.CalcFragment;
import com.garlatro.homefinance.main.gui.fragments.dialogfragments.DataPickerFragment;
import com.garlatro.homefinance.main.gui.fragments.dialogfragments.SettingsDebtDialogFragment;
import com.garlatro.homefinance.main.gui.fragments.list.AccountsListFragment;
import com.garlatro.homefinance.main.gui.fragments.list.AgentsListFragment;
import com.garlatro.homefinance.main.objects.docs.Debt;
import com.garlatro.homefinance.main.objects.docs.RecordDebt;
import com.garlatro.homefinance.main.objects.references.Account;
import com.garlatro.homefinance.main.objects.references.Currency;
import com.garlatro.homefinance.main.utils.CommonUtils;
import com.garlatro.homefinance.main.utils.ImageUtils;
import com.garlatro.homefinance.main.utils.MyCalendar;

import java.text.DateFormat;
import java.util.Calendar;

public class DebtFragment extends MyListFragmentSelectable implements LoaderManager.LoaderCallbacks<Cursor>,View.OnClickListener
{
    /**
     * Built once in onCreate and kept with the retained instance, so rebuilt views reuse the same
     * adapter; it also stores the row last long-pressed for the context menu.
     */
    private MyRecordsAdapter mRecordsAdapter;
    private RadioGroup mRadioGroup;
    /**
     * Source account chosen for a new debt, loaded from the arguments in updateAccount; it is used
     * for the first record in saveItem and is separate from the debt's own linked Account.
     */
    private Account mAccount;

    private EditText mDescriptionEditText;

    private TextView mAgentTextView, mDateEndTextView, mAmountTextView, mDateOfLoanTextView,
			mAccountTextView;

    /**
     * Found only for an existing debt and left null for a new one, which is why
     * setOnClickListeners checks isNew before wiring them.
     */
    private Button mIncreaseInDebtButton, mReductionOfDebtButton, mShowHistoryButton;

    private CardView mHistory_cardView;

    /**
     * Locale default date format shared by both date fields and by the record rows.
     */
    private final DateFormat dateFormat = DateFormat.getDateInstance();

    /**
     * The document being edited; every picker, listener and loader result writes into it directly,
     * and nothing is stored until saveItem runs.
     */
    private Debt mDebt;

    public static final String EXTRA_DEBT_ID = "com.garlatro.homefinance.debt_id";
    /**
     * The creation time in milliseconds is appended so that separate instances get different back
     * stack names.
     */
    private final String mBackStack ="DebtFragment"+ Calendar.getInstance().getTimeInMillis();
    private static final String DIALOG_DATE = "date";
    /**
     * False means the header and description are shown; true means the history card is shown
     * instead.
     */
    private boolean mShowHistory;
    /**
     * Set only for an existing debt, because only then can the history toggle be reached.
     */
    private LinearLayout mHeadLayout;

	@Override
	public void onCreate(Bundle savedInstanceState)
{
    super.onCreate(savedInstanceState);
	this.setHasOptionsMenu(true);
	// Retaining the instance keeps mDebt and any unsaved edits across configuration changes.
	this.setRetainInstance(true);
        mShowHistory=false;
	// Arguments must be set; a null bundle would throw on the next line.
	Bundle bundle=this.getArguments();

    if(bundle.getString(EXTRA_DEBT_ID)!=null)
		{
		String debtId = bundle.getString(EXTRA_DEBT_ID);
		// An id that matches no stored debt falls back to the same default new debt as the branch
		// below.
		mDebt=AppManager.get().getDebt(debtId);
		if(mDebt==null)
			{
			// Default new debt: GIVE type, loan date now, end date at the end of the current
			// month.
			mDebt=new Debt(true);		
			mDebt.setDateLoan(Calendar.getInstance());
			mDebt.setDebtType(DebtType.GIVE);
			mDebt.setEndDate(MyCalendar.getEndMonth(Calendar.getInstance()));
			}
		}
	else
		{
		mDebt=new Debt(true);		
		mDebt.setDateLoan(Calendar.getInstance());
		mDebt.setDebtType(DebtType.GIVE);
		mDebt.setEndDate(MyCalendar.getEndMonth(Calendar.getInstance()));
		}
    mRecordsAdapter=new MyRecordsAdapter();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
{

LinearLayout mButtonsLayout;
    LinearLayout mDebtClosedLayout;
    TextView mTypeOfDebtTextView;
    RecyclerView mRecordsRecyclerView;
    View view = inflater.inflate(R.layout.debt, container, false);

	// The action bar is set up only when this screen is not hosted inside the master fragment.
	if(!AppManager.get().isMainScreenInMasterFragment(mActivity))
		{
		fillActionBar();
		}

	mAgentTextView=(TextView)view.findViewById(R.id.agent_textView);
	mDateOfLoanTextView =(TextView)view.findViewById(R.id.dateOfLoan_textView);
	mDateEndTextView =(TextView)view.findViewById(R.id.dateEnd_textView);
	mAccountTextView =(TextView)view.findViewById(R.id.account_textView);
	mAmountTextView=(TextView)view.findViewById(R.id.amount_textView);
	mTypeOfDebtTextView=(TextView)view.findViewById(R.id.typeOfDebt_textView);
	mDescriptionEditText=(EditText)view.findViewById(R.id.description_editText);

	mHistory_cardView=(CardView)view.findViewById(R.id.history_cardView);
	mDebtClosedLayout =(LinearLayout) view.findViewById(R.id.debtClosed_linearLayout);
	mRadioGroup=(RadioGroup)view.findViewById(R.id.radioButtons_group);

	// Repeats the onCreate default so that the view code below can always dereference mDebt.
	if(mDebt==null)
		{
		mDebt=new Debt(true);		
		mDebt.setDateLoan(Calendar.getInstance());
		mDebt.setDebtType(DebtType.GIVE);
		mDebt.setEndDate(MyCalendar.getEndMonth(Calendar.getInstance()));		
		}
	// For a new debt, the history, the action buttons, the closed panel and the type label are
	// hidden, while the account row and the type radio group stay visible for input.
	if(mDebt.isNew())
		{
		mButtonsLayout=(LinearLayout)view.findViewById(R.id.buttons_linearLayout);
		mHistory_cardView.setVisibility(View.GONE);
		mButtonsLayout.setVisibility(View.GONE);
		mDebtClosedLayout.setVisibility(View.GONE);
		mTypeOfDebtTextView.setVisibility(View.GONE);
		}
	else
		{
		((LinearLayout) view.findViewById(R.id.account_linearLayout)).setVisibility(View.GONE);
		// The type of an existing debt is fixed and shown as text, so the radio group is hidden.
		mRadioGroup.setVisibility(View.GONE);
		mIncreaseInDebtButton =(Button)view.findViewById(R.id.increaseInDebt_button);
		mReductionOfDebtButton =(Button)view.findViewById(R.id.reductionOfDebt_button);
		mShowHistoryButton =(Button)view.findViewById(R.id.showHistory_button);
		mHeadLayout=(LinearLayout)view.findViewById(R.id.head_layout);
		mTypeOfDebtTextView.setText(mDebt.getDebtType().getName(mActivity));
		
		// The closed panel stays visible only when a close date is set.
		if(mDebt.getCloseDate()==null)
			{
			mDebtClosedLayout.setVisibility(View.GONE);
			}
		if(mDebt.getDescription()!=null)
			{
			mDescriptionEditText.setText(mDebt.getDescription());
			}
		mRecordsRecyclerView=(RecyclerView) view.findViewById(R.id.recordsDebt_recycleView);
		mRecordsRecyclerView.setHasFixedSize(true);
		mRecordsRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
		mRecordsRecyclerView.setAdapter(mRecordsAdapter);
		this.registerForContextMenu(mRecordsRecyclerView);
		// Only an existing debt loads records; updateList restarts the same loader id 0.
		this.getLoaderManager().initLoader(0,null,this);
		}


	// Listeners are wired after the lookups above, because which views exist depends on isNew.
	setOnClickListeners(view.findViewById(R.id.settings_imageView));
	setOnChangedListener(mDescriptionEditText);

	// These refreshes use the current mDebt; the account and agent chosen in the pickers are
	// applied later in onResume.
	updateAgentView();
	updateDateOfLoan();
	updateDateEnd();
	updateAmount();
        checkPeriods();
	return view;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
{
	super.onCreateOptionsMenu(menu,inflater);

	inflater.inflate(R.menu.menu_reference,menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
{
	// Hides the soft keyboard before save or delete, because both of them pop this screen.
	if(mActivity.getCurrentFocus()!=null)
		{
		InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mActivity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}

	switch (item.getItemId())
	{
	case R.id.menu_item_delete:
        deleteItem();
		break;

	case R.id.menu_item_save:
 	saveItem();
    break;
	}
	return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
{
	int position;
	try
{
	// The position was stored by the row's long-click listener; if reading it fails, the menu item
	// goes to the superclass unhandled.
	position=mRecordsAdapter.getPosition();
	}
	catch(Exception ignored)
{
	return super.onContextItemSelected(item);
	}
	if(mRecordsAdapter.getItemCount()==0)
{
		return super.onContextItemSelected(item);
	}
	// getItem returns the wrapper cursor moved to that row.
	RecordDebtCursor recordsCursor =(RecordDebtCursor) mRecordsAdapter.getItem(position);
	RecordDebt recordDebt= recordsCursor.getRecordDebt();
	switch (item.getItemId())
	{
	case R.id.menu_item_delete_ctx:
		// After a delete, the loader restarts, so both the list and the summed amount are rebuilt.
		recordDebt.delete();
		updateList();
        Toast.makeText(mActivity, R.string.deleted,Toast.LENGTH_SHORT).show();
		break;

	case R.id.menu_item_change_ctx:
		Bundle args=new Bundle();
		args.putString("com.garlatro.homefinance.record_debt_id", recordDebt.getId());
		onItemSelected(args);
	break;
	}
	return super.onContextItemSelected(item);
	}

    /**
     * Left empty: records are created only through the increase and reduction buttons.
     */
    @Override
    protected void createNewItem()
    {

    }

    @Override
    protected void onItemSelected(Bundle args)
{
// Every record screen opened from here, whether new or existing, is a RecordDebtFragment fed with
// args.
mCallBacks.onItemSelected(this, new RecordDebtFragment(), args);
	}

    @Override
    protected void returnResult(AbstractItem item)
{

	}

	private void setOnChangedListener(EditText view)
{
	view.addTextChangedListener(new TextWatcher()
{

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
	{

			}

			@Override
			public void afterTextChanged(Editable s)
	{
			// Each edit writes the description into mDebt right away; it is stored only when
			// saveItem runs.
			mDebt.setDescription(s.toString());
			}
		});
	}

	private void setOnClickListeners(View settenImageView)
{
	if(mDebt.isNew())
		{
		// The type can be chosen only for a new debt; if no button is touched, the GIVE type set
		// in onCreate remains.
		mRadioGroup.setOnCheckedChangeListener((group, checkedId) -> {

                switch (checkedId)
                {
                    case R.id.giveLoan_radioButton:
                        mDebt.setDebtType(DebtType.GIVE);
                        break;

                    case R.id.takeLoan_radioButton:
                        mDebt.setDebtType(DebtType.TAKE);
                        break;
                }
            });
		// Amount, agent and account can be picked only for a new debt; an existing debt changes
		// its amount through records.
		mAmountTextView.setOnClickListener(this);
		mAgentTextView.setOnClickListener(this);
		mAccountTextView.setOnClickListener(this);
		}
	else
		{
		mIncreaseInDebtButton.setOnClickListener(this);
		mReductionOfDebtButton.setOnClickListener(this);
		if(mShowHistoryButton!=null)
            {
            mShowHistoryButton.setOnClickListener(this);
            }
		}
	// Both date fields and the settings icon respond in either mode.
	mDateOfLoanTextView.setOnClickListener(this);
	mDateEndTextView.setOnClickListener(this);
	settenImageView.setOnClickListener(this);
	}

    @Override
    public String getBackStack()
    {
        return mBackStack;
    }

    @Override
	public void onClick(View v)
{
	FragmentManager fragmentManager = getFragmentManager();
	switch (v.getId())
	{
	
	case R.id.increaseInDebt_button:
        increaseDebt();
	break;
	
	case R.id.reductionOfDebt_button:
        reductionDebt();
	break;
	
	case R.id.save_imageView:
        saveItem();
	break;
	
	case R.id.delete_imageView:
        deleteItem();
        break;

	case R.id.settings_imageView:
        showDebtSettingsDialog();
        break;

	case R.id.account_textView:
    // Options for the account picker: account entries only, deleted ones excluded.
    Bundle argsAccountList =new Bundle();
    argsAccountList.putBoolean("com.garlatro.homefinance.main.gui.fragments.is_account",true);
    argsAccountList.putBoolean("com.garlatro.homefinance.show_deleted",false);
        // updateAccount, run on each resume, reads the chosen account id from this fragment's
        // arguments.
        mCallBacks.onSelectItem(this, new AccountsListFragment(), argsAccountList);
		break;
	case R.id.agent_textView:
        mCallBacks.onSelectItem(this, new AgentsListFragment(), null);
		break;


	case R.id.amount_textView:
		// The calculator opens with the current amount, and its result returns as
		// REQUEST_CALC_AMOUNT.
		CalcFragment calcFragment =new CalcFragment();
		Bundle args=new Bundle();
		args.putDouble("com.garlatro.homefinance.main.gui.fragments.calc.amount",mDebt.getAmount());
		calcFragment.setArguments(args);

		calcFragment.setStyle(CalcFragment.STYLE_NO_TITLE,0);

		calcFragment.setTargetFragment(this,AppContext.REQUEST_CALC_AMOUNT);
		calcFragment.show(fragmentManager,"com.garlatro.homefinance.calc");
		
		break;

	case R.id.dateEnd_textView:
		{
		// Both date pickers share the DIALOG_DATE tag; the request code tells onActivityResult
		// which date to set.
		DataPickerFragment fragment = DataPickerFragment.newInstance(mDebt.getEndDate().getTime());
		fragment.setTargetFragment(this,AppContext.REQUEST_END_DATE);
		fragment.show(fragmentManager, DIALOG_DATE);
		}
		break;
	
	case R.id.dateOfLoan_textView:
		{
		DataPickerFragment fragment = DataPickerFragment.newInstance(mDebt.getLoanDate().getTime
        ());
		fragment.setTargetFragment(this,AppContext.REQUEST_LOAN_DATE);
		fragment.show(fragmentManager, DIALOG_DATE);
		}
		break;

        case R.id.showHistory_button:
            // Flips between the header and description view and the history card, and swaps the
            // button label to match.
            mShowHistory=!mShowHistory;
            if(mShowHistory)
            {
                mHeadLayout.setVisibility(View.GONE);
                mDescriptionEditText.setVisibility(View.GONE);
                mHistory_cardView.setVisibility(View.VISIBLE);
                mShowHistoryButton.setText(R.string.hideHistory);
            }
        else
                {
                mHeadLayout.setVisibility(View.VISIBLE);
                mDescriptionEditText.setVisibility(View.VISIBLE);
                mHistory_cardView.setVisibility(View.GONE);
                mShowHistoryButton.setText(R.string.showHistory);
                }
            break;
		}
	}

    private void reductionDebt()
    {
        Bundle args = new Bundle();
        args.putString("com.garlatro.homefinance.debt_id", mDebt.getId());
        args.putInt("com.garlatro.homefinance.record_type_id", RecordDebtType.REDUCTION.getId());
        // A reduction carries the current debt amount as its starting value; an increase passes no
        // amount.
        args.putDouble("com.garlatro.homefinance.amount", mDebt.getAmount());

        onItemSelected(args);
    }

    private void increaseDebt()
    {
        Bundle args = new Bundle();
        args.putString("com.garlatro.homefinance.debt_id", mDebt.getId());
        args.putInt("com.garlatro.homefinance.record_type_id",
                RecordDebtType.INCREASE.getId());
        onItemSelected(args);
    }

    @Override
    public void onResume()
{
    super.onResume();
    // Applies picker results stored in the arguments, then reloads the records.
    updateAccount();
    updateAgent();
    updateList();
	}

    private void deleteItem()
    {
        // A new debt was never stored, so deleting it only closes the screen.
        if (!mDebt.isNew())
        {
            mDebt.delete();
        }
        // On a tablet the list beside this screen is told to refresh.
        if(AppManager.get().isTablet())
        {
            mCallBacks.onItemUpdated();
        }
        getFragmentManager().popBackStack();
    }

    public void saveItem()
    {
        // Counts every missing field so that all of them are flagged in one pass; for example, no
        // agent and a zero amount give two toasts, error becomes 2, and the method returns.
        int error=0;
        if(mDebt.isNew())
        {
            if(mDebt.getAgent()==null)
            {
                mAgentTextView.setHintTextColor(Color.RED);
                Toast.makeText(mActivity, R.string.empty_agent,Toast.LENGTH_SHORT).show();
                error+=1;
            }

            // A source account is required only for a new debt, because it funds the first record.
            if(mAccount==null)
            {
                mAccountTextView.setHintTextColor(Color.RED);
                Toast.makeText(mActivity, R.string.empty_account,Toast.LENGTH_SHORT).show();
                error+=1;
            }

            if(mDebt.getAmount()==0)
            {
                mAmountTextView.setHintTextColor(Color.RED);
                Toast.makeText(mActivity, R.string.empty_amount,Toast.LENGTH_SHORT).show();
                error+=1;
            }
            if(error!=0)
            {
                return;
            }
        }

        // An end date before the loan date stops the save without a message; the red colours from
        // checkPeriods are the only signal.
        if(mDebt.getEndDate().before(mDebt.getLoanDate()))
        {
            return;
        }

        // Each debt owns a linked Account, created on first save with the debt id and the debt
        // icon; its currency is set to the debt's currency on every save.
        Account check = mDebt.getAccount();
        if(check==null)
        {
            check=new Account(true);
            check.setDebtId(mDebt.getId());
            check.setImage(mActivity.getResources().getResourceEntryName(R
                    .drawable.ic_debt));
            mDebt.setAccount(check);
        }
        check.setCurrency(mDebt.getCurrency());
        mDebt.save(true);

        //Если задолженность новая.
        if(mDebt.isNew())
        {
            // The first record moves the amount from mAccount as an INCREASE dated at the loan
            // date.
            RecordDebt recordDebt=new RecordDebt(true);
            recordDebt.setAccount(mAccount);
            recordDebt.setDebt(mDebt);
            recordDebt.setPeriod(mDebt.getLoanDate());
            recordDebt.setRecordDebtType(RecordDebtType.INCREASE);

            recordDebt.setAmount(mDebt.getAmount());

            recordDebt.save(true);
        }
        Toast.makeText(mActivity, mActivity.getString(R.string
                .saved),Toast.LENGTH_SHORT).show();

        if(AppManager.get().isTablet())
        {
            mCallBacks.onItemUpdated();
        }
        getFragmentManager().popBackStack();
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
{

	super.onActivityResult(requestCode, resultCode, data);
	// A cancelled picker leaves the debt unchanged.
	if (resultCode == Activity.RESULT_CANCELED)
{
		return;
	}
	else if (resultCode == Activity.RESULT_OK)
{

        Calendar calendar;
		Account tmpAccount;
		switch (requestCode)
	{
            // end date picker
            case AppContext.REQUEST_END_DATE:
                // getEndDay is applied both to the fallback value, used when the extra is missing,
                // and to the picked time before it is stored as the end date.
                calendar = Calendar.getInstance();
                MyCalendar.getEndDay(calendar);
                calendar.setTimeInMillis(data.getLongExtra("com.garlatro.homefinance.date", calendar.getTimeInMillis()));
                MyCalendar.getEndDay(calendar);
                mDebt.setEndDate(calendar);

                updateDateEnd();
                checkPeriods();
                break;

            // loan date picker
            case AppContext.REQUEST_LOAN_DATE:
                // Same pattern as the end date, but using getBeginDay for the loan date.
                calendar = Calendar.getInstance();
                MyCalendar.getBeginDay(calendar);
                calendar.setTimeInMillis(data.getLongExtra("com.garlatro.homefinance.date", calendar.getTimeInMillis()));
                MyCalendar.getBeginDay(calendar);
                mDebt.setDateLoan(calendar);

                updateDateOfLoan();
                checkPeriods();
                break;

            // calculator
            case AppContext.REQUEST_CALC_AMOUNT:
                // A missing extra gives 0, which updateAmount shows as empty and saveItem rejects
                // for a new debt.
                mDebt.setAmount(data.getDoubleExtra
                        ("com.garlatro.homefinance.main.gui.fragments.calc.amount", 0));

                updateAmount();
                break;

            case AppContext.REQUEST_SETTINGS_DEBT:
                //SettingsDebtDialogFragment
                tmpAccount = mDebt.getAccount();
                // The linked Account exists here because showDebtSettingsDialog creates it before
                // opening the dialog; the changes persist only when saveItem runs.
                tmpAccount.setHideFromMainScreen(data.getBooleanExtra
                        ("com.garlatro.homefinance.main.gui.fragments.dialogfragments.hide_from_main_screen", false));
                // The dialog reports show_in_balance, stored inverted: show true becomes
                // hideInBalance false.
                tmpAccount.setHideInBalance(!data.getBooleanExtra
                        ("com.garlatro.homefinance.main.gui.fragments.dialogfragments.show_in_balance", false));
                break;
        }
	}
	}

    private void updateAmount()
    {
        // A zero amount is shown as empty text so that the field's hint stays visible.
        if (mDebt.getAmount() == 0)
        {
            mAmountTextView.setText("");
        } else
        {
            mAmountTextView.setText(CommonUtils.getAmountWithCurrency(mDebt.getAmount(), mDebt.getCurrency()));
        }
    }

	private void updateDateOfLoan()
{

	mDateOfLoanTextView.setText(dateFormat.format(mDebt.getLoanDate()
        .getTime()));
	}

	private void updateDateEnd()
{

	mDateEndTextView.setText(dateFormat.format(mDebt.getEndDate().getTime()));
	}

	private void updateAccount()
{
	// The arguments are read on every resume, so a selected account keeps being reapplied.
	Bundle bundle=this.getArguments();
	String accountId=bundle.getString("com.garlatro.homefinance.main.gui.fragments.account");
	if(accountId!=null)
		{
		mAccount =AppManager.get().getAccount(accountId);
        // The debt's currency follows the chosen source account, and the amount text is refreshed
        // to show it.
        mDebt.setCurrency(mAccount.getCurrency());
		updateAccountView();
        updateAmount();
		}
}

    private void updateAccountView()
{
	if(mAccount !=null)
		{

        mAccountTextView.setText(mAccount.getName());
		}
	else
		{

        mAccountTextView.setText("");
		}
	}

	private void updateAgent()
{
	Bundle bundle=this.getArguments();
	// The agent id also comes from the arguments; without one, the current agent is kept.
	String agentId=bundle.getString("com.garlatro.homefinance.agent_id");
	if(agentId!=null)
		{
		mDebt.setAgent(AppManager.get().getAgent(agentId));
		updateAgentView();
		}
}

    private void updateAgentView()
{
	if(mDebt.getAgent()!=null)
		{

        mAgentTextView.setText(mDebt.getAgent().getName());
		}
    else
		{

        mAgentTextView.setText("");
		}
	}

	private void checkPeriods()
{
	Calendar tmpDate=mDebt.getEndDate();
	// Only a strictly earlier end date turns both dates red; equal dates stay green.
	if(tmpDate.before(mDebt.getLoanDate()))
		{
		mDateOfLoanTextView.setTextColor(ImageUtils.getColor(R.color.red));
		mDateEndTextView.setTextColor(ImageUtils.getColor(R.color.red));
		}
	else
		{
		mDateOfLoanTextView.setTextColor(ImageUtils.getColor(R.color
                            .green_dark));
		mDateEndTextView.setTextColor(ImageUtils.getColor(R.color
                            .green_dark));
		}
	}

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
{
	// The loader holds the debt itself, not its id, and queries its records off the main thread.
	return new RecordsListCursorLoader(mActivity, mDebt);
	}

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
{
	// The adapter and the summing loop below both read this same cursor.
	mRecordsAdapter.changeCursor(data);

	double amountSumFromCursor = 0.0;
	if(data!=null)
		{
		if(data.getCount()>0)
			{
			RecordDebtCursor recordsDebtCursor =new RecordDebtCursor(data);
			recordsDebtCursor.moveToFirst();

			do
				{
				// Sums getAmountForDebt over every record row of this debt.
				RecordDebt tmpRecordsDebt = recordsDebtCursor.getRecordDebt(mDebt);
				amountSumFromCursor+= tmpRecordsDebt.getAmountForDebt();

			}
			while (recordsDebtCursor.moveToNext());
			}
		}
	// For the GIVE type the sign is flipped; for example, rows summing to -500 give an amount of
	// 500.
	if(mDebt.getDebtType().equals(DebtType.GIVE))
		{
		amountSumFromCursor*=-1;
		}
	// For an existing debt, the amount is always replaced by this sum from the records.
	mDebt.setAmount(amountSumFromCursor);
	updateAmount();
	}

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
{
	// Releases the cursor so that the adapter holds no reference to closed data.
	mRecordsAdapter.changeCursor(null);
	}

	@Override
	protected void fillActionBar()
{

	// The close icon replaces the usual up arrow in the action bar.
	ActionBar actionBar = mActivity.getSupportActionBar();
		if(actionBar!=null)
		{
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAsUpIndicator(R.mipmap.ic_cross);
		actionBar.setTitle(R.string.debtManagement);
		}
	}

	@Override
	public void updateList()
{
	// A new debt has no loader, so there is nothing to restart.
	if (!mDebt.isNew())
		{
    	this.getLoaderManager().restartLoader(0,null,this);
		}
	}

	private void openRecord(RecordDebt recordDebt)
{
	Bundle args=new Bundle();
	args.putString("com.garlatro.homefinance.record_debt_id", recordDebt.getId());
	onItemSelected(args);
	}


	/**
	 * Cursor-backed list of the debt's records; position is the row last long-pressed and is read
	 * by onContextItemSelected.
	 */
	private class MyRecordsAdapter extends CursorAdapter
{

	private int position;

        int getPosition()
{
	return position;
	}

        void setPosition(int position)
{
	this.position = position;
	}

	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
  {
		LayoutInflater layoutInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View views=layoutInflater.inflate(R.layout.list_item_record_debt,parent,false);
		return new MyViewHolder(views);
  }

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
  {
		// The cursor wrapper is moved to position; a row without a record is left unbound.
		RecordDebtCursor recordsCursor = (RecordDebtCursor) this.getItem(position);
		RecordDebt recordDebt = recordsCursor.getRecordDebt();
		MyViewHolder myViewHolder =(MyViewHolder) holder;
		if(recordDebt==null)
			{
			return;
			}

		myViewHolder.mPeriod.setText(dateFormat.format(recordDebt.getPeriod().getTime()));
		// The shown amount is amount times coefficient; for example, 200 with a coefficient of -1
		// shows -200 in red.
		double amount = recordDebt.getAmount() *recordDebt.getCoefficient();
		if(amount<0)
			{
			myViewHolder.mAmount.setTextColor(ImageUtils.getColor(R.color.red));
			}
		else
			{
			myViewHolder.mAmount.setTextColor(ImageUtils.getColor(R.color.green_dark));
			}
		// The currency comes from the record's account and stays null when the record has none.
		Currency currency=null;
		if(recordDebt.getAccount()!=null)
			{
			currency=recordDebt.getAccount().getCurrency();
			}
		myViewHolder.mAmount.setText(CommonUtils.getAmountWithCurrency(amount,currency));
        // A tap opens the record; a long press stores the position and returns false so that the
        // context menu still opens.
        myViewHolder.mLinearLayout.setOnClickListener( view -> openRecord(recordDebt));
        myViewHolder.mLinearLayout.setOnLongClickListener( view -> {
            setPosition(myViewHolder.getAdapterPosition());
            return false;
        });
    }

	@Override
	public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder)
    {
		MyViewHolder myViewHolder =(MyViewHolder) holder;
		// Clears a long-click listener before the holder is reused.
		myViewHolder.itemView.setOnLongClickListener(null);
        super.onViewRecycled(myViewHolder);
    }

	class MyViewHolder extends 	RecyclerView.ViewHolder implements
                                    View.OnCreateContextMenuListener 
{
    final TextView mPeriod,mAmount;
    final LinearLayout mLinearLayout;
    MyViewHolder(View itemView)
{
		super(itemView);
        mPeriod =(TextView)itemView.findViewById(R.id.period_textView);
        mAmount=(TextView)itemView.findViewById(R.id.amount_textView);
        mLinearLayout=(LinearLayout)itemView.findViewById(R.id.lineLayout);

		// The whole row raises the short context menu, whose items are handled in
		// onContextItemSelected.
		itemView.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu,	View v,
		ContextMenu.ContextMenuInfo menuInfo)
        {
		mActivity.getMenuInflater().inflate(R.menu.reference_list_item_context_short, menu);
            }
        }
    }

	private void showDebtSettingsDialog()
        {
		FragmentManager fragmentManager = getFragmentManager();
		// Creates the linked Account the same way saveItem does, so the dialog always has flags to
		// show and to receive.
		Account account = mDebt.getAccount();

        if(account ==null)
        {
            account =new Account(true);
            account.setDebtId(mDebt.getId());
            account.setImage(mActivity.getResources().getResourceEntryName(R
                    .drawable.ic_debt));
            mDebt.setAccount(account);
        }

		SettingsDebtDialogFragment fragment =SettingsDebtDialogFragment.newInstance(
                    account.isHideFromMainScreen(),!account.isHideInBalance());
		fragment.setTargetFragment(this,AppContext.REQUEST_SETTINGS_DEBT);
		fragment.show(fragmentManager,"com.garlatro.homefinance.change_font_size");
		}

	private static class RecordsListCursorLoader extends SQLiteCursorLoader
{
	/**
	 * Static, so the loader keeps the debt but no reference to the fragment.
	 */
	final Debt debt;

        RecordsListCursorLoader(Context context, Debt debt)
{
	super(context);
    this.debt=debt;
	}

    @Override
    protected RecordDebtCursor loadCursor()
    {
        // Returns the records of this one debt.
        return AppManager.get().getRecordsDebt(debt);
    }
}
}
