/*
 * Pairs a category and currency with planned and actual amounts, a count, optional period bounds
 * and an optional parent category. The first constructor sets the period bounds and leaves fact at
 * 0. The second sets fact and leaves both bounds at 0.
 */
package com.garlatro.homefinance.main.objects;

import com.garlatro.homefinance.main.objects.references.Category;
import com.garlatro.homefinance.main.objects.references.Currency;

import java.util.Comparator;

public class CategoryPlan {
    /**
     * Null until setParentCategory is called, because neither constructor sets it.
     */
    private Category mParentCategory;
    private final Category mCategory;
    private final Currency mCurrency;
    private double mPlan;
    private double mFact;
    private long mBeginPeriod;
    private long mEndPeriod;
    private int mCount;
    /**
     * Sorts in descending order of the category's getCountLines by subtracting f1 from f2. For
     * example, counts 3 and 7 put the plan with 7 first.
     */
    public static final Comparator<CategoryPlan> fileComparator = (f1, f2) -> f2.getCategory().getCountLines() - f1.getCategory().getCountLines();


    /**
     * The begin and end periods are kept as given and cannot change afterwards because there are
     * no setters.
     */
    public CategoryPlan(Category category, Currency currency, double plan, long beginPeriod, long endPeriod, int count) {
        this.mCategory = category;
        this.mCurrency = currency;
        this.mPlan = plan;
        this.mBeginPeriod = beginPeriod;
        this.mEndPeriod = endPeriod;
        this.mCount = count;
    }

    /**
     * Use this form when the actual amount is already known. getBeginPeriod and getEndPeriod then
     * return 0.
     */
    public CategoryPlan(Category category, Currency currency, double plan, double fact, int count) {
        this.mCategory = category;
        this.mCurrency = currency;
        this.mPlan = plan;
        this.mFact = fact;
        this.mCount = count;
    }

    public Category getCategory() {
        return mCategory;
    }

    public Currency getCurrency() {
        return mCurrency;
    }

    public double getPlan() {
        return mPlan;
    }

    public void setPlan(double plan) {
        this.mPlan = plan;
    }

    public long getBeginPeriod() {
        return mBeginPeriod;
    }

    public long getEndPeriod() {
        return mEndPeriod;
    }

    public double getFact() {
        return mFact;
    }

    public void setFact(double fact) {
        this.mFact = fact;
    }

    public int getCount() {
        return mCount;
    }

    public void setCount(int count) {
        this.mCount = count;
    }

    public Category getParentCategory() {
        return mParentCategory;
    }

    public void setParentCategory(Category parentCategory) {
        this.mParentCategory = parentCategory;
    }
}
