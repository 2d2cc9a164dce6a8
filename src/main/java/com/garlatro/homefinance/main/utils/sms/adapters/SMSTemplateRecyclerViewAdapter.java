/*
 * Lists saved SMS templates, each paired with a transaction in an SMSTemplateItem. Each row shows
 * the texts the template captured (type, card, amount, currency, category and success key) next to
 * the transaction type, accounts and category resolved for it. The delete control removes the
 * template from the database and then calls the listener's onItemUpdated, which is how the list is
 * meant to be refreshed.
 */
package com.garlatro.homefinance.main.utils.sms.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garlatro.homefinance.R;
import com.garlatro.homefinance.main.AppContext;
import com.garlatro.homefinance.main.database.db.DbSMS;
import com.garlatro.homefinance.main.interfaces.CallBacks;
import com.garlatro.homefinance.main.objects.docs.Transaction;
import com.garlatro.homefinance.main.utils.sms.SMSTemplate;
import com.garlatro.homefinance.main.utils.sms.dummy.SMSTemplateItem;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link SMSTemplateItem} .
 */
public class SMSTemplateRecyclerViewAdapter extends RecyclerView.Adapter<SMSTemplateRecyclerViewAdapter.ViewHolder> {

    private final List<SMSTemplateItem> mValues;
    private final CallBacks mListener;

    /**
     * The CallBacks argument is used only to report deletions.
     */
    public SMSTemplateRecyclerViewAdapter(List<SMSTemplateItem> items, CallBacks context) {
        mValues = items;
        mListener = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_sms_template, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        SMSTemplateItem smsTemplateItem = mValues.get(position);
        SMSTemplate smsTemplate = smsTemplateItem.mSMSTemplate;
        Transaction transaction = smsTemplateItem.mTransaction;
        holder.mTransactionTypeTextTV.setText(smsTemplate.getTransactionTypeText());
        // Every transaction must carry a transaction type, because a null type would throw here;
        // the type name is read with the application context.
        holder.mTransactionTypeTV.setText(transaction.getTransactionType().getName(AppContext.get(), false));

        holder.mCardNumberTV.setText(smsTemplate.getCardNumberText());
        // A missing account or category shows as empty text rather than as a placeholder.
        holder.mAccountTV.setText((transaction.getAccount() == null)? "" : transaction.getAccount().getName());

        // The destination account row appears only when the transaction has one; otherwise it is
        // hidden, so a recycled row does not keep an old name.
        if(transaction.getAccountTo() != null){
            holder.mAccountToTV.setText(transaction.getAccountTo().getName());
            holder.mAccountToTV.setVisibility(View.VISIBLE);
        } else {
            holder.mAccountToTV.setVisibility(View.GONE);
        }

        holder.mAmountTV.setText(smsTemplate.getAmountText());
        holder.mCurrencyTV.setText(smsTemplate.getCurrencyText());

        holder.mCategoryTextTV.setText(smsTemplate.getCategoryText());
        holder.mCategoryTV.setText((transaction.getCategory() != null)? transaction.getCategory().getName() : "");

        // The success block is hidden when the template has no success key, and shown with the key
        // otherwise.
        if(smsTemplate.getKeySuccesses() == null){
            holder.mSuccessLL.setVisibility(View.GONE);
        } else {
            holder.mSuccessTextTV.setText(smsTemplate.getKeySuccesses());
            holder.mSuccessLL.setVisibility(View.VISIBLE);
        }

        // Deletes straight from the database. mValues is not changed here, so the row stays until
        // the listener's update refreshes the list.
        holder.mDeleteButton.setOnClickListener(v -> {
            DbSMS.deleteSMSTemplate(smsTemplate);
            mListener.onItemUpdated();
        });

    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Looks up each row view once by its id.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        final TextView mTransactionTypeTextTV;
        final TextView mTransactionTypeTV;
        final TextView mCardNumberTV;
        final TextView mAccountTV;
        final TextView mAccountToTV;
        final TextView mAmountTV;
        final TextView mCurrencyTV;
        final TextView mCategoryTextTV;
        final TextView mCategoryTV;
        final TextView mSuccessTextTV;
        final TextView mSuccessTV;
        final View mSuccessLL;
        final View mDeleteButton;

        ViewHolder(View view) {
            super(view);

            mTransactionTypeTextTV = view.findViewById(R.id.transactionType);
            mTransactionTypeTV = view.findViewById(R.id.transactionType_view);
            mCardNumberTV = view.findViewById(R.id.card);
            mAccountTV = view.findViewById(R.id.account_textView);
            mAccountToTV = view.findViewById(R.id.accountTo_textView);
            mAmountTV = view.findViewById(R.id.amount);
            mCurrencyTV = view.findViewById(R.id.currency);
            mCategoryTextTV = view.findViewById(R.id.category_textView);
            mCategoryTV = view.findViewById(R.id.category);
            mSuccessTextTV = view.findViewById(R.id.successKey_textView);
            mSuccessTV = view.findViewById(R.id.successKey);
            mSuccessLL = view.findViewById(R.id.success_LL);
            mDeleteButton = view.findViewById(R.id.delete_textView);
        }
    }
}
