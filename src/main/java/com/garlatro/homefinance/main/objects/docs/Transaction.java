/*
 * Represents a dated money transaction with auto and plan flags, an SMS text and previous
 * accounts. save and delete change local storage, refresh widgets and add or remove the entry in
 * the Firebase sync queue; send writes a Trans snapshot under the transaction id. checkChanges
 * merges a remote Trans field by field and resaves without queuing when anything differs.
 * updateCurrencyRate refreshes rates for the transaction's currency, then recomputes the target
 * amount from the source amount.
 */
package com.garlatro.homefinance.main.objects.docs;

import com.google.firebase.database.DatabaseReference;
import com.garlatro.homefinance.main.AppManager;
import com.garlatro.homefinance.main.enums.ObjectFBType;
import com.garlatro.homefinance.main.enums.TransactionType;
import com.garlatro.homefinance.main.firebase.Trans;
import com.garlatro.homefinance.main.firebase.interfaces.ObjectSync;
import com.garlatro.homefinance.main.interfaces.Synchronize;
import com.garlatro.homefinance.main.objects.docs.abstracts.TransactionAbstract;
import com.garlatro.homefinance.main.objects.references.Account;
import com.garlatro.homefinance.main.utils.CommonUtils;
import com.garlatro.homefinance.main.utils.CurrencyUtils;
import com.garlatro.homefinance.main.utils.FBPack.FB;
import com.garlatro.homefinance.main.utils.MyCalendar;

import java.util.Calendar;
import java.util.Date;

public class Transaction extends TransactionAbstract implements Synchronize {
    private Date mDate;
    private boolean mAuto;
    private boolean mPlan;
    private String mTextSMS;
    private Account mPrevAccount;
    private Account mPrevAccountTo;

    public Transaction(boolean newObject) {
        super(newObject);
        // A new object's date defaults to the moment it is built.
        setDate(new Date());
    }

    public String getTextSMS() {
        return mTextSMS;
    }

    public void setTextSMS(String textSMS) {
        this.mTextSMS = textSMS;
    }

    public Account getPrevAccount() {
        return mPrevAccount;
    }

    public void setPrevAccount(Account prevAccount) {
        this.mPrevAccount = prevAccount;
    }
    public Account getPrevAccountTo() {
        return mPrevAccountTo;
    }

    public void setPrevAccountTo(Account prevAccountTo) {
        this.mPrevAccountTo = prevAccountTo;
    }
    public Date getDate() {
        return mDate;
    }

    public void setDate(Date date) {
        this.mDate = date;
    }

    public boolean isAuto() {
        return mAuto;
    }

    public void setAuto(boolean auto) {
        this.mAuto = auto;
    }

    public boolean isPlan() {
        return mPlan;
    }

    public void setPlan(boolean plan) {
        this.mPlan = plan;
    }
    @Override
    public void delete(){
        // Local removal and widget refresh come before the sync entry is dropped.
        AppManager.deleteTransaction(this);
        CommonUtils.updateWidgets();
        AppManager.get().removeObject(ObjectFBType.TRANSACTION, getId());
    }

    @Override
    public void send() {
        // Category, target account and currency may be null and are sent as null ids; SMS text and
        // the previous accounts are not part of the snapshot. Getters a to k in checkChanges
        // follow this argument order.
        getRef().setValue(new Trans((mCategory != null) ? mCategory.getId() : null,
                mAccount.getId(),
                (mAccountTo != null) ? mAccountTo.getId() : null,
                mTransactionType.getId(),
                mDate.getTime(),
                mAmount, mAmountTo, mDescription,
                (mCurrency != null) ? mCurrency.getId() : null,
                mPlan, mAuto));
        AppManager.get().fixTimeSentObject(getId(), ObjectFBType.TRANSACTION.getId());
    }

    @Override
    public DatabaseReference getRef() {
        return FB.getInstance().getTransactionRef().child(mId);
    }

    @Override
    public void checkChanges(ObjectSync object, long changeTime) {
        boolean update = false;
        Trans trans = (Trans)object;
        // новые данные
        if(mTransactionType.getId() != trans.getD()){
            mTransactionType = TransactionType.getType(trans.getD());
            update = true;
        }
        if(mDate.getTime() != trans.getE()){
            mDate = new Date(trans.getE());
            update = true;
        }
        if(!mAccount.getId().equals(trans.getB())){
            mAccount = AppManager.get().getAccount(trans.getB());
            update = true;
        }
        // счет
        if(mAccountTo == null && trans.getC() != null){
            mAccountTo = AppManager.get().getAccount(trans.getC());
            update = true;
        }else if(mAccountTo != null && trans.getC() == null){
            mAccountTo = null;
            update = true;
        }else if(mAccountTo != null && !mAccountTo.getId().equals(trans.getC())){
            mAccountTo = AppManager.get().getAccount(trans.getC());
            update = true;
        }
        // валюта
        if(mCurrency == null && trans.getI() != null){
            // The currency is fetched with the current date, not the transaction date.
            mCurrency = AppManager.get().getCurrency(trans.getI(),new Date());
            update = true;
        }else if(mCurrency != null && trans.getI() == null){
            mCurrency = null;
            update = true;
        }else if(mCurrency != null && !mCurrency.getId().equals(trans.getI())){
            mCurrency = AppManager.get().getCurrency(trans.getI(),new Date());
            update = true;
        }
        // статья
        if(mCategory == null && trans.getA() != null){
            mCategory = AppManager.get().getCategory(trans.getA());
            update = true;
        }else if(mCategory != null && trans.getA() == null){
            mCategory = null;
            update = true;
        }else if(mCategory != null && !mCategory.getId().equals(trans.getA())){
            mCategory = AppManager.get().getCategory(trans.getA());
            update = true;
        }
        // значения
        if(mAmount != trans.getF() || mAmountTo != trans.getG()){
            mAmount = trans.getF();
            mAmountTo = trans.getG();
            update = true;
        }
        if(!CommonUtils.stringsMatch(mDescription,trans.getH())){
            mDescription = trans.getH();
            update = true;
        }
        if(mPlan != trans.isJ()){
            mPlan = trans.isJ();
            update = true;
        }
        if(mAuto != trans.isK()){
            mAuto = trans.isK();
            update = true;
        }
        if(update) {
            save(false);
            AppManager.getDbHelper().addSyncObject(getId(), changeTime);
        }
    }

    @Override
    public void save(boolean add){
        // The add flag is passed on to the store call as well as deciding whether to queue sync.
        AppManager.saveTransaction(this,add);
        CommonUtils.updateWidgets();
        // Like Template.save, the limit is resaved for today's date, whatever the transaction's
        // own date.
        Limit limit = AppManager.get().getLimit(Calendar.getInstance());
        if(limit != null)
            limit.save(false);
        // isNew is read before mNew is cleared, so the queued entry still knows whether the
        // transaction was new.
        if(add) AppManager.get().addObjectFB(ObjectFBType.TRANSACTION,getId(),isNew());
        mNew = false;
    }

    public void updateCurrencyRate() {
        // Takes the start of the transaction's day and goes back one month, e.g. 15 March 14:30
        // becomes 15 February 00:00, before updating rates.
        Calendar calendar = MyCalendar.getBeginDay(MyCalendar.dateToCalendar(mDate));
        calendar.add(Calendar.MONTH, -1);
        CurrencyUtils.updateCurrencyRate(calendar, getCurrency());
        reCountCurrencyAmount();
    }

    public void reCountCurrencyAmount() {
        // Converts amount from the transaction currency into the account's currency at the
        // transaction date and stores it as amountTo; currency and account must be set.
        setAmountTo(CurrencyUtils.recalculationFromCurrencyToCurrency(getDate(),
                getCurrency().getId(), getAccount().getCurrency().getId(),
                getAmount()));
    }
}
