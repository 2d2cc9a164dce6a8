/*
 * Pairs a category with a float amount and a display color. The two static comparators sort such
 * pairs by amount.
 */
package com.garlatro.homefinance.main.objects;

import com.garlatro.homefinance.main.objects.references.Category;

import java.util.Comparator;

public class CategoriesAmount {
    private final Category mCategory;
    private final float mAmount;
    /**
     * Stays 0 until setColor is called.
     */
    private int color;
    /**
     * Float.compare gives ascending order, and the descending comparator swaps its arguments. For
     * example, amounts 5 and 2 sort as 2, 5 with Inc and as 5, 2 with Desc.
     */
    public static final Comparator<CategoriesAmount> fileComparatorInc = (f1, f2) -> Float.compare(f1.getAmount(), f2.getAmount());
    public static final Comparator<CategoriesAmount> fileComparatorDesc = (f1, f2) -> Float.compare(f2.getAmount(), f1.getAmount());

    public CategoriesAmount(Category category, float amount) {
        this.mCategory = category;
        this.mAmount = amount;
    }

    public float getAmount() {
        return mAmount;
    }

    public Category getCategory(){
        return mCategory;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color= color;
    }
}
