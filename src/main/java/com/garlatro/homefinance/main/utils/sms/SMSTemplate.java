/*
 * Holds one SMS template: its text with {amount}, {currency}, {card}, {type}, {success} and
 * {category} placeholders, the texts captured for each of them, and the account, category and
 * transaction type that a matching message maps to. Two helpers read the placeholder layout:
 * whereAmount reports which placeholder lies earliest before {amount}, and currencyAfterAmount
 * tells whether {currency} follows {amount}. Both read mSMSText, so it must be set before either
 * is called.
 */
package com.garlatro.homefinance.main.utils.sms;

import com.garlatro.homefinance.main.enums.TransactionType;
import com.garlatro.homefinance.main.objects.references.Account;
import com.garlatro.homefinance.main.objects.references.Category;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class SMSTemplate {

    /**
     * Defaults to EXPENSE until setTransactionType changes it.
     */
    private TransactionType     mTransactionType = TransactionType.EXPENSE;
    private String              mBank;

    private String              mAmountText;
    private String              mCurrencyText;
    private String              mCategoryText;
    private String              mKeySuccesses;
    private String              mSMSText;
    private String              mTransactionTypeText;
    private String              mCardNumberText;
    private Account             mAccount;
    private Account             mAccountTo;
    private Category            mCategory;

    public Category getCategory() {
        return mCategory;
    }

    public void setCategory(Category mCategory) {
        this.mCategory = mCategory;
    }

    public String getAmountText() {
        return mAmountText;
    }

    /**
     * The text setters for amount, currency, category and success key are package-private, so only
     * code in this package can fill them.
     */
    void setAmountText(String mAmountText) {
        this.mAmountText = mAmountText;
    }

    public String getCurrencyText() {
        return mCurrencyText;
    }

    void setCurrencyText(String mCurrencyText) {
        this.mCurrencyText = mCurrencyText;
    }

    public Account getAccount() {
        return mAccount;
    }

    public void setAccount(Account mAccount) {
        this.mAccount = mAccount;
    }

    public String getBank() {
        return mBank;
    }

    public void setBank(String mBank) {
        this.mBank = mBank;
    }

    public TransactionType getTransactionType() {
        return mTransactionType;
    }

    public void setTransactionType(TransactionType mTransactionType) {
        this.mTransactionType = mTransactionType;
    }

    public String getTransactionTypeText() {
        return mTransactionTypeText;
    }

    public void setTransactionTypeText(String mTransactionTypeText) {
        this.mTransactionTypeText = mTransactionTypeText;
    }

    public String getCardNumberText() {
        return mCardNumberText;
    }

    public void setCardNumberText(String mCardNumberText) {
        this.mCardNumberText = mCardNumberText;
    }

    public String getCategoryText() {
        return mCategoryText;
    }

    void setCategoryText(String mCategoryText) {
        this.mCategoryText = mCategoryText;
    }

    public String getKeySuccesses() {
        return mKeySuccesses;
    }

    void setKeySuccesses(String mKeySuccesses) {
        this.mKeySuccesses = mKeySuccesses;
    }

    public String getSMSText() {
        return mSMSText;
    }

    public void setSMSText(String mSMSText) {
        this.mSMSText = mSMSText;
    }

    public Account getAccountTo() {
        return mAccountTo;
    }

    public void setAccountTo(Account mAccountTo) {
        this.mAccountTo = mAccountTo;
    }

    /**
     * Returns a code for the earliest placeholder found before {amount}: 1 card, 2 type, 3
     * success, 4 category, 0 none. Example: for "{type} {card} {amount}", type is at 0, card at 7
     * and amount at 14; success and category are absent and skipped, so the earliest entry is type
     * and the result is 2. If {amount} is missing, its index is -1, nothing is smaller, and the
     * result is 0. A null template text throws NullPointerException.
     */
    int whereAmount() {
        Map<String, Integer> unsortedMap = new HashMap<>();
        ValueComparator bvc = new ValueComparator(unsortedMap);
        // The comparator orders by position in the template, so the first entry is the placeholder
        // nearest the start.
        TreeMap<String, Integer> whereAmount = new TreeMap<String, Integer>(bvc);

        int indexCard = mSMSText.indexOf("{card}");
        int indexType = mSMSText.indexOf("{type}");
        int indexAmount = mSMSText.indexOf("{amount}");
        int indexSuccess = mSMSText.indexOf("{success}");
        int indexCategory = mSMSText.indexOf("{category}");

        // Only {success} and {category} are checked against -1, so a missing {card} or {type}
        // still qualifies here at position -1 whenever {amount} is present.
        if(indexCard < indexAmount){
            unsortedMap.put("{card}", indexCard);
        }
        if(indexType < indexAmount){
            unsortedMap.put("{type}", indexType);
        }
        if(indexSuccess < indexAmount && indexSuccess != -1){
            unsortedMap.put("{success}", indexSuccess);
        }
        if(indexCategory < indexAmount && indexCategory != -1){
            unsortedMap.put("{category}", indexCategory);
        }

        // If nothing qualified, for example when {amount} comes first, firstEntry() returns null
        // and 0 is returned, so the whole text is searched.
        whereAmount.putAll(unsortedMap);
        // Keys with equal positions compare as equal, so only one of them survives in the tree;
        // for example, a missing {card} and a missing {type}, both at -1, leave a single entry.
        Map.Entry<String, Integer> first = whereAmount.firstEntry();

        return (first != null && first.getValue() < indexAmount)? switch (first.getKey()) {
                    case "{card}" -> 1;
                    case "{type}" -> 2;
                    case "{success}" -> 3;
                    case "{category}" -> 4;
                    default -> 0;
                }: 0;
    }

    /**
     * True when {currency} comes after {amount}. A missing {currency} (-1) gives false whenever
     * {amount} is present, and a missing {amount} with {currency} present gives true.
     */
    boolean currencyAfterAmount(){
        return mSMSText.indexOf("{amount}") < mSMSText.indexOf("{currency}");
    }

    /**
     * Compares keys by their positions in base.
     */
    private class ValueComparator implements Comparator<String> {
        final Map<String, Integer> base;

        ValueComparator(Map<String, Integer> base) {
            this.base = base;
        }

        @Override
        public int compare(String a, String b) {
            // Every key must already be in base, because a missing key makes get return null and
            // this line throw; whereAmount fills base before it fills the tree.
            return base.get(a).compareTo(base.get(b));
        }
    }

}
