/*
 * Immutable pair of a period label and its balance value. Both fields are set once in the
 * constructor.
 */
package com.garlatro.homefinance.main.objects;

public class Balance {
    private final String mPeriodName;
    private final double mValue;

    public Balance(String periodName, double value){
        mPeriodName = periodName;
        mValue = value;
    }

    public String getPeriodName() {
        return mPeriodName;
    }

    public double getValue() {
        return mValue;
    }
}
