/*
 * Base state shared by transaction documents: type, category, currency, source and target accounts
 * with their amounts, and a description. Subclasses supply delete(). The two public
 * amount-formatting methods share one private helper that picks the currency. A new instance
 * starts with a random id and EXPENSE type. Instances loaded from storage leave id and type null
 * until a caller sets them.
 */
package com.garlatro.homefinance.main.objects.docs.abstracts;

import com.garlatro.homefinance.main.enums.TransactionType;
import com.garlatro.homefinance.main.objects.references.Account;
import com.garlatro.homefinance.main.objects.references.Category;
import com.garlatro.homefinance.main.objects.references.Currency;
import com.garlatro.homefinance.main.utils.CommonUtils;

import java.util.Objects;
import java.util.UUID;

/**
 * Cloneable is backed by Object.clone, so a clone is shallow: the Category, Currency and Account
 * references stay shared with the original.
 */
public abstract class TransactionAbstract implements Cloneable{

    protected String mId;
    protected TransactionType mTransactionType;
    protected Category mCategory;
    protected Currency mCurrency = null;
    protected Account mAccount;
    protected Account mAccountTo;
    protected double mAmount;
    protected double mAmountTo;
    protected String mDescription;
    protected boolean mNew;

    /**
     * isNew true gives a UUID string id and the EXPENSE default, which a caller may overwrite
     * afterwards. isNew false leaves mId and mTransactionType null, so a loader must set both
     * before equals, hashCode or currency formatting mean anything.
     */
    protected TransactionAbstract(boolean isNew) {
        mNew = isNew;
        if (isNew) {
            setId(UUID.randomUUID().toString());
            setTransactionType(TransactionType.EXPENSE);
        }
    }

    public void setNew(){
        mNew = true;
    }

    public boolean isNew() {
        return mNew;
    }

    public Category getCategory() {
        return mCategory;
    }

    public void setCategory(Category category) {
        this.mCategory = category;
    }

    public Currency getCurrency() {
        return mCurrency;
    }

    public void setCurrency(Currency currency) {
        this.mCurrency = currency;
    }

    public Account getAccount() {
        return mAccount;
    }

    public void setAccount(Account account) {
        this.mAccount = account;
    }

    public Account getAccountTo() {
        return mAccountTo;
    }

    public void setAccountTo(Account mAccountTo) {
        this.mAccountTo = mAccountTo;
    }

    public TransactionType getTransactionType() {
        return mTransactionType;
    }

    public void setTransactionType(TransactionType transactionType) {
        this.mTransactionType = transactionType;
    }

    public double getAmount() {
        return mAmount;
    }

    public void setAmount(double amount) {
        this.mAmount = amount;
    }

    public double getAmountTo() {
        return mAmountTo;
    }

    public void setAmountTo(double amountTo) {
        mAmountTo = amountTo;
    }

    public abstract void delete();

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        this.mId = id;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        // Null becomes an empty string, so getDescription never returns null after this setter has
        // run. It can still return null if the setter was never called.
        if(description == null)
            mDescription = "";
        else
            mDescription = description;
    }

    /**
     * The currency is chosen in this order: a non-transfer uses mCurrency first, and a transfer
     * ignores it. Either falls back to the given account's currency. Example: an EXPENSE with
     * mCurrency null and an account in EUR is formatted in EUR. With no currency and no account,
     * null is passed to the formatter.
     */
    private String getAmountWithCurrency(Account acc, double amount){
        Currency currency;
        if (mTransactionType == TransactionType.MONEY_TRANSFER)
            currency = null;
        else
            currency = mCurrency;

        // This tests the local variable, so transfers fall back to the account's currency.
        if (currency == null && acc != null)
            currency = acc.getCurrency();

        return CommonUtils.getAmountWithCurrency(amount, currency);
    }

    public String getAmountWithCurrency(){
        return getAmountWithCurrency(mAccount, mAmount);
    }

    public String getAmountToWithCurrency(){
        return getAmountWithCurrency(mAccountTo, mAmountTo);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TransactionAbstract)) return false;
        TransactionAbstract that = (TransactionAbstract) o;
        // Amounts are compared with Double.compare, so NaN equals NaN but 0.0 and -0.0 differ.
        // mNew takes no part in equality.
        return  Double.compare(that.mAmount, mAmount) == 0 &&
                Double.compare(that.mAmountTo, mAmountTo) == 0 &&
                Objects.equals(mId, that.mId) &&
                Objects.equals(mCategory, that.mCategory) &&
                 Objects.equals(mCurrency, that.mCurrency) &&
                Objects.equals(mAccount, that.mAccount) &&
                Objects.equals(mAccountTo, that.mAccountTo) &&
                mTransactionType == that.mTransactionType &&
                Objects.equals(mDescription, that.mDescription);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, which keeps hashCode consistent with equals.
        // Excluding mNew means flipping the new flag leaves the hash unchanged.
        return Objects.hash(mAmount, mAmountTo, mId, mCategory, mCurrency, mAccount, mAccountTo,
                mTransactionType, mDescription);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
