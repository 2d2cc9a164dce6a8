/*
 * Shows received SMS messages in a list and links each one to a transaction. When an item is bound
 * without a transaction, it first gets one looked up by its text through AppManager, then one from
 * ParsingSMS.doSMS called with both flags false, and the result is cached on the SMS so later
 * binds skip both steps. A stored transaction shows a check mark and opens its transaction screen
 * on tap; a new or missing one shows a create button whose tap runs parsSMS, which requires a gold
 * subscription. A long press records the item in currentSMS for the context menu, and the row's
 * popup menu can open the template list for that SMS.
 */
package com.garlatro.homefinance.main.utils.sms.adapters;

import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.garlatro.homefinance.R;
import com.garlatro.homefinance.main.AppContext;
import com.garlatro.homefinance.main.AppManager;
import com.garlatro.homefinance.main.enums.TransactionType;
import com.garlatro.homefinance.main.interfaces.CallBacks;
import com.garlatro.homefinance.main.utils.CommonUtils;
import com.garlatro.homefinance.main.utils.MyCalendar;
import com.garlatro.homefinance.main.utils.sms.ParsingSMS;
import com.garlatro.homefinance.main.utils.sms.SMS;
import com.garlatro.homefinance.main.utils.sms.list.SMSListFragment;
import com.garlatro.homefinance.main.utils.sms.list.SMSTemplateListFragment;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link SMS}.
 */
public class SMSRecyclerViewAdapter extends RecyclerView.Adapter<SMSRecyclerViewAdapter.ViewHolder> {

    private final List<SMS> mValues;
    private final SMSListFragment mSMSListFragment;
    private final CallBacks mCallBacks;
    /**
     * Set by a long press on a row and exposed through getCurrentSMS, so callers can tell which
     * SMS the last long press was on.
     */
    private SMS currentSMS;
    private final AppCompatActivity mActivity;

    public SMSRecyclerViewAdapter(AppCompatActivity activity, List<SMS> items, SMSListFragment smsListFragment, CallBacks callBacks) {
        mValues = items;
        mSMSListFragment = smsListFragment;
        mCallBacks = callBacks;
        mActivity = activity;
    }

    public SMS getCurrentSMS() {
        return currentSMS;
    }

    private void setCurrentSMS(SMS currentSMS) {
        this.currentSMS = currentSMS;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_sms, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        SMS smsItem = mValues.get(position);
        holder.mDateView.setText(MyCalendar.getDateText(smsItem.getDate()));
        holder.mBank.setText(smsItem.getBank());
        holder.mSMSTextView.setText(smsItem.getText());

        Context context = AppContext.get();

        // Looked up only when the SMS has no transaction yet; a transaction found here is stored
        // on the SMS, so the lookup does not run again on later binds.
        if(smsItem.getTransaction() == null){
            smsItem.setTransaction(AppManager.get().getTransactionBySMS(smsItem.getText()));
        }

        // Parsing errors are printed and swallowed so that one bad message still binds; such a row
        // then falls through to the placeholder texts below.
        try {
            if (smsItem.getTransaction() == null) {
                smsItem.setTransaction(ParsingSMS.doSMS(smsItem, false, false));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Any missing part falls back to a generic string resource. A money transfer shows "type:
        // from > to" with both amounts; any other type shows "type: account" and puts the category
        // before the amount.
        if(smsItem.getTransaction() != null) {
            String transactionTypeText = (smsItem.getTransaction().getTransactionType() == null)
                    ? context.getString(R.string.transaction_type_button)
                    : smsItem.getTransaction().getTransactionType().getName(context, false);
            String accountFrom = (smsItem.getTransaction().getAccount() == null)
                    ? context.getString(R.string.account)
                    : smsItem.getTransaction().getAccount().getNameWithParent();
            if(smsItem.getTransaction().getTransactionType() == TransactionType.MONEY_TRANSFER) {
                String accountTo = (smsItem.getTransaction().getAccountTo() == null)
                        ? context.getString(R.string.account_to)
                        : smsItem.getTransaction().getAccountTo().getNameWithParent();
                holder.mText1.setText(transactionTypeText + ": " + accountFrom + " > " + accountTo);
                holder.mText2.setText(smsItem.getTransaction().getAmountWithCurrency() + " > " + smsItem.getTransaction().getAmountToWithCurrency());
            } else {
                String category = (smsItem.getTransaction().getCategory() == null)
                        ? context.getString(R.string.category)
                        : smsItem.getTransaction().getCategory().getName();
                holder.mText1.setText(transactionTypeText + ": " + accountFrom);
                holder.mText2.setText(category + " " + smsItem.getTransaction().getAmountWithCurrency());
            }
        }
        // There are three states: a transaction that is not new hides the create button and shows
        // the check mark; a new one keeps the create button; no transaction at all also resets
        // both text lines to placeholders, because a recycled holder may still show another item's
        // texts.
        if(smsItem.getTransaction() != null && !smsItem.getTransaction().isNew()){
            holder.mCreateTransaction.setVisibility(View.GONE);
            holder.mCheck.setVisibility(View.VISIBLE);
        } else if(smsItem.getTransaction() != null && smsItem.getTransaction().isNew()){
            holder.mCreateTransaction.setVisibility(View.VISIBLE);
            holder.mCheck.setVisibility(View.GONE);
            holder.mCreateTransaction.setOnClickListener(view -> {
                parsSMS(smsItem);
            });
        } else {
            holder.mCreateTransaction.setVisibility(View.VISIBLE);
            holder.mCheck.setVisibility(View.GONE);
            String str = context.getString(R.string.transaction_type_button) + ": " + context.getString(R.string.account);
            holder.mText1.setText(str);
            holder.mText2.setText(context.getString(R.string.category));
            holder.mCreateTransaction.setOnClickListener(view -> {
                parsSMS(smsItem);
            });
        }

        // A stored transaction opens its transaction screen with its id in the bundle; otherwise a
        // tap behaves like the create button.
        holder.mView.setOnClickListener(v -> {
            if (smsItem.getTransaction() != null  && !smsItem.getTransaction().isNew()) {
                Bundle args = new Bundle();
                args.putString("com.garlatro.homefinance.transaction_id", smsItem.getTransaction().getId());
                mCallBacks.openTransactionFragment(mSMSListFragment, args);
            } else {
                parsSMS(smsItem);
            }
        });

        // Returning false leaves the long click unconsumed, so the view goes on to show the
        // context menu built in onCreateContextMenu.
        holder.mView.setOnLongClickListener(v -> {
            setCurrentSMS(smsItem);
            return false;
        });

        initPopupMenu(holder.mPopupMenuTextView, smsItem);
    }

    /**
     * The popup is built anew on each tap and inflates the same menu resource as the long-press
     * context menu.
     */
    private void initPopupMenu(TextView textView, SMS smsItem) {
        textView.setOnClickListener(v -> {

            PopupMenu popupMenu = new PopupMenu(mActivity, textView);
            popupMenu.getMenuInflater().inflate(R.menu.sms_list_item_context, popupMenu.getMenu());
            popupMenu.setOnMenuItemClickListener(menuItem -> {
                checkMenu(menuItem, smsItem);
                return true;
            });
            popupMenu.show();
        });
    }
    /**
     * Only the show-template item is handled. It replaces the master container with a template
     * list for this SMS and adds the step to the back stack under the fragment's own name, so Back
     * restores the previous content.
     */
    private void checkMenu(MenuItem menuItem, SMS smsItem) {
        if(menuItem.getItemId() == R.id.menu_item_show_template_ctx){
            FragmentManager fragmentManager = mActivity.getFragmentManager();
            SMSTemplateListFragment fragment = SMSTemplateListFragment.newInstance(smsItem);
            String backStack = fragment.getBackStack();
            fragmentManager.beginTransaction()
                    .replace(R.id.masterFragmentContainer, fragment)
                    .addToBackStack(backStack)
                    .commit();
        }
    }

    /**
     * Runs ParsingSMS.doSMS with both flags true and then refreshes the list; any exception
     * becomes a short toast and skips the refresh. Without a gold subscription nothing is parsed,
     * and a purchase prompt is shown instead.
     */
    private void parsSMS(SMS smsItem) {
        if (AppManager.get().getSubscriptios().isGold()){
            try {
                ParsingSMS.doSMS(smsItem, true, true);
                mSMSListFragment.updateList();
            } catch (Exception e){
                Toast.makeText(AppContext.get(), R.string.cannotExtractSMS, Toast.LENGTH_SHORT).show();
            }
        } else {
            Context context = AppContext.get();
            CommonUtils.alertBuy(mActivity, context.getString(R.string.functionality_not_available_title), context.getString(R.string.functionality_not_available_text));
        }
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Looks up the row's views once per holder and registers itself as the row's context menu
     * listener.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener{
        final View mView;
        final TextView mDateView;
        final TextView mBank;
        final TextView mSMSTextView;
        final TextView mCreateTransaction;
        final ImageView mCheck;
        final TextView mText1, mText2;
        final TextView mPopupMenuTextView;

        ViewHolder(View view) {
            super(view);
            mView = view;
            mDateView = view.findViewById(R.id.date_textView);
            mBank = view.findViewById(R.id.bank_textView);
            mSMSTextView = view.findViewById(R.id.SMS_textView);
            mCreateTransaction = view.findViewById(R.id.createTransaction_textView);
            mCheck = view.findViewById(R.id.check_imageView);
            mText1 = view.findViewById(R.id.typeAndAccount_TV);
            mText2 = view.findViewById(R.id.categoryAndAmount_TV);
            mPopupMenuTextView = view.findViewById(R.id.popupMenu_TextView);

            view.setOnCreateContextMenuListener(this);

        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            mActivity.getMenuInflater().inflate(R.menu.sms_list_item_context, menu);
        }

        @Override
        public String toString() {
            // Appends the SMS text shown in the row to the default description.
            return super.toString() + " '" + mSMSTextView.getText() + "'";
        }
    }
}
