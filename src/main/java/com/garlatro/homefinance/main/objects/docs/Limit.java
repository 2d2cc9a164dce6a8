/*
 * Represents a spending limit: a value in a currency over a begin and end period, optionally tied
 * to an account, with a cached fact amount. save recalculates the fact as the expense total for
 * the period, converted from the main currency into the limit's currency at today's rate. It then
 * stores the limit and, when asked, queues it for Firebase. send writes an Lmt snapshot under the
 * limit's id. checkChanges applies an incoming snapshot and resaves only when something differed,
 * which also refreshes the fact.
 */
package com.garlatro.homefinance.main.objects.docs;

import com.google.firebase.database.DatabaseReference;
import com.garlatro.homefinance.main.AppManager;
import com.garlatro.homefinance.main.enums.ObjectFBType;
import com.garlatro.homefinance.main.enums.TransactionKind;
import com.garlatro.homefinance.main.enums.TransactionType;
import com.garlatro.homefinance.main.firebase.Lmt;
import com.garlatro.homefinance.main.firebase.interfaces.ObjectSync;
import com.garlatro.homefinance.main.gui.fragments.AbstractItem;
import com.garlatro.homefinance.main.interfaces.Synchronize;
import com.garlatro.homefinance.main.objects.references.Account;
import com.garlatro.homefinance.main.objects.references.Currency;
import com.garlatro.homefinance.main.utils.CommonUtils;
import com.garlatro.homefinance.main.utils.CurrencyUtils;
import com.garlatro.homefinance.main.utils.FBPack.FB;

import java.util.Calendar;
import java.util.Date;

public class Limit extends AbstractItem implements Synchronize {
    private static final String TABLE = "reg_Limits";

    private Calendar mBeginPeriod;
    private Calendar mEndPeriod;
    private double mValue;
    private Currency mCurrency;
    private Account mAccount;
    /**
     * Cached spent amount in the limit's currency; save overwrites it, so a value given through
     * setFact lasts only until the next save.
     */
    private double mFact;

    public Limit(boolean New) {
        super(New);
    }

    public Calendar getBeginPeriod() {
        return mBeginPeriod;
    }

    public void setBeginPeriod(Calendar beginPeriod) {
        mBeginPeriod = beginPeriod;
    }

    public Calendar getEndPeriod() {
        return mEndPeriod;
    }

    public void setEndPeriod(Calendar endPeriod) {
        mEndPeriod = endPeriod;
    }

    public double getValue() {
        return mValue;
    }

    public void setValue(double value) {
        mValue = value;
    }

    public String getValueWithCurrency() {
        return CommonUtils.getAmountWithCurrency(mValue, mCurrency);
    }

    public Currency getCurrency() {
        return mCurrency;
    }

    public void setCurrency(Currency currency) {
        mCurrency = currency;
    }

    public double getFact() {
        return mFact;
    }

    public void setFact(double fact) {
        mFact = fact;
    }

    public Account getAccount() {
        return mAccount;
    }

    public void setAccount(Account account) {
        mAccount = account;
    }

    @Override
    public void save(boolean sendToFb) {
        // Totals EXPENSE transactions between the period's start and end in epoch milliseconds;
        // the next line treats the result as an amount in the main currency.
        double fact = AppManager.get().getIncomeExpenseBalance(mBeginPeriod.getTimeInMillis(), mEndPeriod.getTimeInMillis(), TransactionType.EXPENSE, null, "", TransactionKind.TRANSACTION);
        // The conversion uses the current date, so the same expenses can give a different fact as
        // rates change, and it runs on every save, including saves from checkChanges.
        double valueFact = CurrencyUtils.recalculationFromCurrencyToCurrency(Calendar.getInstance().getTime(), AppManager.getMainCurrency().getId(), getCurrency().getId(), fact);
        mFact = valueFact;
        AppManager.saveLimit(this);
        if (sendToFb) {
            AppManager.get().addObjectFB(ObjectFBType.LIMIT, this.getId(), isNew());
        }
    }

    @Override
    public void send() {
        // The account id is optional and goes out as null when no account is set; the period dates
        // and currency must be set.
        getRef().setValue(new Lmt(mBeginPeriod.getTimeInMillis(), mEndPeriod.getTimeInMillis(), mValue, mCurrency.getId(), mAccount != null ? mAccount.getId() : null));
        AppManager.get().fixTimeSentObject(getId(), ObjectFBType.LIMIT.getId());
    }

    public DatabaseReference getRef() {
        return FB.getInstance().getLimitRef().child(getId());
    }

    public void delete() {
        // Local removal runs first, then the id is queued for removal from Firebase under the
        // LIMIT type.
        AppManager.deleteLimit(this);
        AppManager.get().removeObject(ObjectFBType.LIMIT, this.getId());
    }

    @Override
    public void checkChanges(ObjectSync objectSync, long timeEvent) {
        Lmt l = (Lmt) objectSync;
        boolean changed = false;
        if (mBeginPeriod.getTimeInMillis() != l.getA()) {
            mBeginPeriod = Calendar.getInstance();
            mBeginPeriod.setTimeInMillis(l.getA());
            changed = true;
        }
        if (mEndPeriod.getTimeInMillis() != l.getB()) {
            mEndPeriod = Calendar.getInstance();
            mEndPeriod.setTimeInMillis(l.getB());
            changed = true;
        }
        // The account is taken over only when the remote value names one, so a null remote account
        // leaves the local account as it is. A remote id that differs from the local one, or
        // arrives when none is set, is resolved through AppManager.
        if (l.getE() != null && (mAccount == null || !mAccount.getId().equals(l.getE()))) {
            mAccount = AppManager.get().getAccount(l.getE());
            changed = true;
        }
        if (!mCurrency.getId().equals(l.getD())) {
            mCurrency = AppManager.get().getCurrency(l.getD(), new Date());
            changed = true;
        }
        if (mValue != l.getC()) {
            mValue = l.getC();
            changed = true;
        }
        // save(false) recomputes the fact and stores the limit without queueing an upload;
        // timeEvent is then recorded for this id.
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
