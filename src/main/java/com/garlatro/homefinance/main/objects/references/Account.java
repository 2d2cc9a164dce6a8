/*
 * An account reference item, stored locally through AppManager, pushed to a Firebase node keyed by
 * its id, and reconciled from remote data in checkChanges. save decides whether to queue a sync
 * and, for a brand-new synced account with a balance, also writes an opening-balance transaction.
 * send writes only the descriptive fields, never the balance. checkChanges overwrites local fields
 * from the remote object and then calls save(false), so remote-driven saves never queue a sync or
 * create transactions.
 */
package com.garlatro.homefinance.main.objects.references;

import com.google.firebase.database.DatabaseReference;
import com.garlatro.homefinance.main.AppManager;
import com.garlatro.homefinance.main.enums.ObjectFBType;
import com.garlatro.homefinance.main.enums.TransactionType;
import com.garlatro.homefinance.main.firebase.Acc;
import com.garlatro.homefinance.main.firebase.interfaces.ObjectSync;
import com.garlatro.homefinance.main.gui.fragments.AbstractItem;
import com.garlatro.homefinance.main.interfaces.Synchronize;
import com.garlatro.homefinance.main.objects.docs.Transaction;
import com.garlatro.homefinance.main.utils.CommonUtils;
import com.garlatro.homefinance.main.utils.FBPack.FB;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

public class Account extends AbstractItem implements Synchronize {

    private boolean mIsGroup;
    private double mValue;
    private double mPrevValue;
    private Currency mCurrency;
    private String mName;
    /**
     * Holds the parent account's id, not the object. getParent resolves it through AppManager on
     * every call.
     */
    private String mParent;
    private String mDescription;
    private String mImage;
    private String mDebtId;
    private boolean mHasChild;
    private boolean mDeleted = false;
    private boolean mHideInBalance;
    private boolean mHideFromMainScreen;

    public Account(boolean isNew) {
        super(isNew);
    }

    public boolean isHasChild() {
        return mHasChild;
    }

    public void setHasChild() {
        this.mHasChild = true;
    }

    public boolean isDeleted() {
        return mDeleted;
    }

    public void setDeleted(boolean mDeleted) {
        this.mDeleted = mDeleted;
    }

    public boolean isGroup() {
        return mIsGroup;
    }

    public void setGroup(boolean group) {
        this.mIsGroup = group;
    }

    public Account getParent() {
        if(mParent == null)
            return null;
        return AppManager.get().getAccount(mParent);
    }

    public void setParent(String mParent) {
        this.mParent = mParent;
    }

    public String getParentId() {
        return mParent;
    }

    public String getDebtId() {
        return mDebtId;
    }

    public void setDebtId(String debtId) {
        this.mDebtId = debtId;
    }

    public double getBalance() {
        return mValue;
    }

    /**
     * new BigDecimal(double) keeps the exact binary value before rounding HALF_UP to two places.
     * For example, 3.14159 becomes 3.14. A decimal such as x.xx5 that is not exact in binary may
     * round down.
     */
    public void setBalance(double balance) {
        BigDecimal bd = new BigDecimal(balance);
        bd = bd.setScale(2, RoundingMode.HALF_UP);
        mValue = bd.doubleValue();
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public Currency getCurrency() {
        return mCurrency;
    }

    public void setCurrency(Currency mCurrency) {
        this.mCurrency = mCurrency;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        this.mDescription = description;
    }

    public double getPrevValue() {
        return mPrevValue;
    }

    public void setPrevValue(double preValue) {
        this.mPrevValue = preValue;
    }

    @Override
    public void save(boolean sync) {
        // The local store is written and widgets refreshed before any sync work, so the display
        // reflects the saved state even when sync is false.
        AppManager.saveAccount(this);
        CommonUtils.updateWidgets();

        if (sync)
            AppManager.get().addObjectFB(ObjectFBType.ACCOUNT, getId(), isNew());

        // An opening-balance transaction is created only for a new account saved with sync true
        // and a non-zero balance. It carries the full balance as its amount.
        if (isNew() && sync) {
            if (getBalance() != 0){
                // balance not zero - write transaction on opening balance
                Transaction transaction = new Transaction(true);
                transaction.setTransactionType(TransactionType.OPENING_BALANCE);
                transaction.setAccount(this);
                transaction.setAmount(getBalance());
                transaction.save(true);
            }
        }

        // The new flag is cleared last because both the sync call and the opening-balance check
        // above read isNew(). Clearing it earlier would report an update and skip the opening
        // transaction.
        setIsNew(false);
    }

    @Override
    public void send(){
        // A missing currency is sent as a null id rather than failing.
        String curId = mCurrency != null ? mCurrency.getId() : null;

        // Balance, previous value and the has-child flag are not part of the pushed object; only
        // these ten fields are sent.
        getRef().setValue(new Acc(
                mIsGroup,
                mName,
                curId,
                mParent,
                mImage,
                mDescription,
                mDeleted,
                mDebtId,
                mHideInBalance,
                mHideFromMainScreen
        ));

        AppManager.get().fixTimeSentObject(getId(), ObjectFBType.ACCOUNT.getId());
    }

    @Override
    public DatabaseReference getRef(){
        return FB.getInstance().getAccountRef().child(getId());
    }

    @Override
    public String getTable() {
        return "ref_Accounts";
    }

    @Override
    public void delete(){
        AppManager.deleteAccount(this);
    }

    public String getBalanceWithCurrency() {
        return CommonUtils.getAmountWithCurrency(mValue, mCurrency);
    }

    public boolean hasTransactions(){
        return AppManager.get().accountHasTransactions(this);
    }

    public String getImage() {
        return mImage;
    }

    public void setImage(String image) {
        this.mImage = image;
    }

    /**
     * Builds "(*)" for accounts hidden from the balance, then "Parent: Name" when the parent id
     * resolves, otherwise just the name. Example: hidden "Cash" under "Wallets" gives "(*)Wallets:
     * Cash". An unresolvable parent id gives "(*)Cash".
     */
    public String getNameWithParent() {
        String s = "";
        if (isHideInBalance())
            s = "(*)";
        if(mParent != null) {
            if (getParent() != null) s += getParent().getName() + ": " + getName();
            else s += getName();
        }
        else s += getName();

        return s;
    }

    public boolean isHideInBalance() {
        return mHideInBalance;
    }

    public void setHideInBalance(boolean hideInBalance) {
        this.mHideInBalance = hideInBalance;
    }

    public boolean isHideFromMainScreen() {
        return mHideFromMainScreen;
    }

    public void setHideFromMainScreen(boolean hideFromMainScreen) {
        this.mHideFromMainScreen = hideFromMainScreen;
    }

    @Override
    public void checkChanges(ObjectSync obj, long modifyDate) {
        Acc acc = (Acc) obj;
        boolean isChangedFromFb = false;

        if (isDeleted()) {
            isChangedFromFb = true;
            setDeleted(false);
        }

        if(acc.isA() != isGroup()){
            isChangedFromFb = true;
            mIsGroup = acc.isA();
        }

        if(acc.isI() != isDeleted()){
            isChangedFromFb = true;
            mDeleted = acc.isI();
        }

        String currencyId = mCurrency != null ? mCurrency.getId() : null;
        if(!CommonUtils.stringsMatch(currencyId, acc.getC())){
            isChangedFromFb = true;

            // The currency is looked up from the remote id at the current date, and may be null if
            // AppManager finds none.
            Currency cur = AppManager.get().getCurrency(acc.getC(), new Date());
            mCurrency = cur;
        }

        if(!CommonUtils.stringsMatch(mName, acc.getB())){
            isChangedFromFb = true;
            mName = acc.getB();
        }

        if(!CommonUtils.stringsMatch(mParent, acc.getD())){
            isChangedFromFb = true;
            mParent = acc.getD();
        }

        if(!CommonUtils.stringsMatch(mDebtId, acc.getH())){
            isChangedFromFb = true;
            mDebtId = acc.getH();
        }

        if(!CommonUtils.stringsMatch(mDescription, acc.getF())){
            isChangedFromFb = true;
            mDescription = acc.getF();
        }

        // images given as ".png" files are not synchronized
        String accIm = mImage != null && !mImage.isEmpty() ? mImage : null;
        String curIm = acc.getE() != null && !acc.getE().isEmpty() ? acc.getE() : null;
        if (!((accIm != null && accIm.contains(".png")) || (curIm != null && curIm.contains(".png")) || CommonUtils.stringsMatch(accIm, curIm))) {
            isChangedFromFb = true;
            mImage = acc.getE();
        }

        // save(false) persists locally without queuing a push back to the server. addSyncObject
        // then records modifyDate for this id.
        if(isChangedFromFb){
            save(false);
            AppManager.getDbHelper().addSyncObject(getId(), modifyDate);
        }
    }

}
