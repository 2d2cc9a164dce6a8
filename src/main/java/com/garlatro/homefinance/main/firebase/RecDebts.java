// Cloud record of a debt record: account, debt, period, record type, amount and description.
package com.garlatro.homefinance.main.firebase;

import com.garlatro.homefinance.main.firebase.interfaces.ObjectSync;

/**
 * a holds the account, b the debt, c the period, d the record type, e the amount and f the
 * description; the getters use the same letters.
 */
public class RecDebts implements ObjectSync {
    private String a;
    private String b;
    private long c;
    private int d;
    private double e;
    private String f;

    /**
     * The empty constructor leaves the strings null and the numbers zero.
     */
    public RecDebts() {
    }

    public RecDebts(String account, String debt, long period, int recordDebtType, double amount, String description) {
        this.a = account;
        this.b = debt;
        this.c = period;
        this.d = recordDebtType;
        this.e = amount;
        this.f = description;
    }

    public String getA() {
        return a;
    }

    public String getB() {
        return b;
    }

    public long getC() {
        return c;
    }

    public int getD() {
        return d;
    }

    public double getE() {
        return e;
    }

    public String getF() {
        return f;
    }
}
