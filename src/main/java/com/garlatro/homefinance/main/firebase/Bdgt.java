// Cloud record of a budget: category, currency, amount, begin and end dates, period type and count of periods.
package com.garlatro.homefinance.main.firebase;

import com.garlatro.homefinance.main.firebase.interfaces.ObjectSync;

/**
 * Values are stored in one-letter fields in constructor order: a category, b currency, c amount, d
 * begin date, e end date, f period type, g count of periods. Each getter carries its field's
 * letter.
 */
public class Bdgt implements ObjectSync {
    private String a;
    private String b;
    private double c;
    private long d;
    private long e;
    private int f;
    private int g;

    /**
     * The empty constructor leaves the strings null and the numbers zero.
     */
    public Bdgt() {
    }

    public Bdgt(String category, String currency, double amount, long beginDate, long endDate, int typeOfPeriod, int countPeriod) {
        this.a = category;
        this.b = currency;
        this.c = amount;
        this.d = beginDate;
        this.e = endDate;
        this.f = typeOfPeriod;
        this.g = countPeriod;
    }

    public String getA() {
        return a;
    }

    public String getB() {
        return b;
    }

    public double getC() {
        return c;
    }

    public long getD() {
        return d;
    }

    public long getE() {
        return e;
    }

    public int getF() {
        return f;
    }

    public int getG() {
        return g;
    }
}
