/*
 * Mutable holder, filled through setters, for a category's budget amount, actual fact, currency,
 * budget id, date range and line count.
 */
package com.garlatro.homefinance.main.objects;

import com.garlatro.homefinance.main.objects.references.Category;
import com.garlatro.homefinance.main.objects.references.Currency;

import java.util.Calendar;

public class CategoriesPlanTurnover {
    /**
     * Numeric fields start at 0, and the object references start at null until their setters run.
     */
    private double mAmount;
    /**
     * Calendars are stored by reference, so a caller who later changes the Calendar passed in also
     * changes the dates held here.
     */
    private Calendar mBeginDate;
    private Calendar mEndDate;
    private String mBudgetId;
    private Category mCategory;
    private Currency mCurrency;
    /**
     * Line count of the category within the budget. It defaults to 0.
     */
    private int mCountLines;
    private double mFact;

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

    public double getAmount() {
        return mAmount;
    }

    public void setAmount(double amount) {
        this.mAmount = amount;
    }

    public Calendar getBeginDate() {
        return mBeginDate;
    }

    public void setBeginDate(Calendar calendar) {
        this.mBeginDate = calendar;
    }

    public Calendar getEndDate() {
        return mEndDate;
    }

    public void setEndDate(Calendar calendar) {
        this.mEndDate = calendar;
    }

    public String getBudgetId() {
        return mBudgetId;
    }

    public void setBudgetId(String budgetId) {
        this.mBudgetId = budgetId;
    }

    public int getCountLines() {
        return mCountLines;
    }

    public void setCountLines(int countLines) {
        this.mCountLines = countLines;
    }

    public double getFact() {
        return mFact;
    }

    public void setFact(double fact) {
        this.mFact = fact;
    }
}
