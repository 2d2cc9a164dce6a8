/*
 * Represents a debt with an agent, holding loan and due dates, a currency, amount, description and
 * a linked account whose balance mirrors the debt. Saving keeps that account in step. A new debt
 * names the account after the agent, while an existing one first recomputes the balance from the
 * debt's records, and in both cases the account is stored before the debt itself. send writes a
 * Dbt snapshot to Firebase under the debt's id, and checkChanges applies an incoming snapshot,
 * resaving only if a field differed. The close date and the account are not part of that snapshot.
 */
package com.garlatro.homefinance.main.objects.docs;

import android.database.Cursor;

import com.google.firebase.database.DatabaseReference;
import com.garlatro.homefinance.main.AppManager;
import com.garlatro.homefinance.main.database.wrappers.RecordDebtCursor;
import com.garlatro.homefinance.main.enums.DebtType;
import com.garlatro.homefinance.main.enums.ObjectFBType;
import com.garlatro.homefinance.main.firebase.Dbt;
import com.garlatro.homefinance.main.firebase.interfaces.ObjectSync;
import com.garlatro.homefinance.main.gui.fragments.AbstractItem;
import com.garlatro.homefinance.main.interfaces.Synchronize;
import com.garlatro.homefinance.main.objects.references.Account;
import com.garlatro.homefinance.main.objects.references.Agent;
import com.garlatro.homefinance.main.objects.references.Currency;
import com.garlatro.homefinance.main.utils.CommonUtils;
import com.garlatro.homefinance.main.utils.FBPack.FB;

import java.util.Calendar;
import java.util.Date;

public class Debt extends AbstractItem implements Synchronize {
    private static final String TABLE = "doc_Debt";

    private Agent mAgent;
    private DebtType mDebtType;
    private Calendar mDateLoan;
    private Calendar mEndDate;
    private Currency mCurrency;
    private double mAmount;
    private String mDescription;
    /**
     * Account carrying this debt's running balance; save dereferences it, so it must be set before
     * saving.
     */
    private Account mAccount;
    private Calendar mDateClose;

    public Debt(boolean New) {
        super(New);
    }

    public Currency getCurrency() {
        return mCurrency;
    }

    public void setCurrency(Currency currency) {
        mCurrency = currency;
    }

    public Account getAccount() {
        return mAccount;
    }

    public void setAccount(Account account) {
        mAccount = account;
    }

    public Agent getAgent() {
        return mAgent;
    }

    public void setAgent(Agent agent) {
        mAgent = agent;
    }

    public DebtType getDebtType() {
        return mDebtType;
    }

    public void setDebtType(DebtType debtType) {
        mDebtType = debtType;
    }

    public Calendar getLoanDate() {
        return mDateLoan;
    }

    public void setDateLoan(Calendar date) {
        mDateLoan = date;
    }

    public Calendar getEndDate() {
        return mEndDate;
    }

    public void setEndDate(Calendar date) {
        mEndDate = date;
    }

    public Calendar getCloseDate() {
        return mDateClose;
    }

    public void setDateClose(Calendar date) {
        mDateClose = date;
    }

    public double getAmount() {
        return mAmount;
    }

    public void setAmount(double amount) {
        mAmount = amount;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    @Override
    public void save(boolean sendToFB) {
        // A new debt only gets its account name copied from the agent, while an existing debt has
        // its balance rebuilt from its records first.
        if (isNew()) {
            mAccount.setName(getAgent().getName());
            mAccount.save(sendToFB);
        } else {
            updateBalance();
            mAccount.save(sendToFB);
        }
        // The account is already saved at this point; when sendToFB is true the id is then queued
        // for Firebase together with the isNew flag.
        AppManager.saveDebt(this);
        if (sendToFB) {
            AppManager.get().addObjectFB(ObjectFBType.DEBT, this.getId(), isNew());
        }
    }

    /**
     * Sums getAmountForDebt over every record of this debt and stores the negated total as the
     * account balance. With records of 100 and -30 the sum is 70, so the balance becomes -70. A
     * zero balance hides the account from the main screen, and a non-zero one leaves that flag as
     * it was.
     */
    void updateBalance() {
        double balance = 0.;
        Cursor cursor = AppManager.get().getRecordsDebt(this);
        // The do-while after moveToFirst runs only when the cursor has rows, so a null or empty
        // result leaves the balance at 0 and hides the account.
        if (cursor != null && cursor.getCount() > 0) {
            RecordDebtCursor recordDebtCursor = new RecordDebtCursor(cursor);
            recordDebtCursor.moveToFirst();
            do {
                balance += recordDebtCursor.getRecordDebt().getAmountForDebt();
            } while (recordDebtCursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        balance *= -1;
        mAccount.setBalance(balance);
        if (balance == 0) {
            mAccount.setHideFromMainScreen(true);
        }
    }

    @Override
    public void send(){
        // Agent, debt type, both dates and currency are all dereferenced, so each must be set
        // before sending.
        getRef().setValue(new Dbt(mAgent.getId(), mDebtType.getId(), mDateLoan.getTimeInMillis(), mEndDate.getTimeInMillis(), mCurrency.getId(), mAmount, mDescription));
        AppManager.get().fixTimeSentObject(getId(), ObjectFBType.DEBT.getId());
    }

    public DatabaseReference getRef(){
        return FB.getInstance().getDebtRef().child(getId());
    }

    public void delete() {
        // Base deletion runs first, then the id is queued for removal from Firebase under the DEBT
        // type.
        super.delete();
        AppManager.get().removeObject(ObjectFBType.DEBT, this.getId());
    }

    @Override
    public void checkChanges(ObjectSync objectSync, long timeEvent) {
        // Fields are compared one by one and replaced only on a difference. Dates get new Calendar
        // instances, and the currency is looked up for the current date.
        Dbt d = (Dbt) objectSync;
        boolean changed = false;
        if (mDebtType.getId() != d.getA()) {
            mDebtType = DebtType.getType(d.getA());
            changed = true;
        }
        if (mDateLoan.getTimeInMillis() != d.getB()) {
            mDateLoan = Calendar.getInstance();
            mDateLoan.setTimeInMillis(d.getB());
            changed = true;
        }
        if (mEndDate.getTimeInMillis() != d.getC()) {
            mEndDate = Calendar.getInstance();
            mEndDate.setTimeInMillis(d.getC());
            changed = true;
        }
        if (!mAgent.getId().equals(d.getD())) {
            mAgent = AppManager.get().getAgent(d.getD());
            changed = true;
        }
        if (!mCurrency.getId().equals(d.getE())) {
            mCurrency = AppManager.get().getCurrency(d.getE(), new Date());
            changed = true;
        }
        if (mAmount != d.getF()) {
            mAmount = d.getF();
            changed = true;
        }
        if (!CommonUtils.stringsMatch(mDescription, d.getG())) {
            mDescription = d.getG();
            changed = true;
        }
        // save(false) recomputes the account balance and stores both the account and the debt
        // without queueing an upload; timeEvent is then recorded for this id.
        if (changed) {
            save(false);
            AppManager.getDbHelper().addSyncObject(getId(), timeEvent);
        }
    }

    @Override
    public String getTable() {
        return TABLE;
    }
}
