// Cloud record of a transaction: category, accounts, type, date, amounts, description, currency, plan and auto flags.
package com.garlatro.homefinance.main.firebase;

import com.garlatro.homefinance.main.firebase.interfaces.ObjectSync;

/**
 * a holds the category, b the account, c the target account, d the transaction type, e the date, f
 * the amount, g the target amount, h the description, i the currency, j the plan flag and k the
 * auto flag.
 */
public class Trans implements ObjectSync {
    private String a;
    private String b;
    private String c;
    private int d;
    private long e;
    private double f;
    private double g;
    private String h;
    private String i;
    private boolean j;
    private boolean k;

    public Trans() {
    }

    /**
     * The eleven parameters are stored in field order a through k, so a new parameter changes the
     * letters of every later field.
     */
    public Trans(String category, String account, String accountTo, int transactionType, long date, double amount, double amountTo, String description, String currency, boolean plan, boolean auto) {
        this.a = category;
        this.b = account;
        this.c = accountTo;
        this.d = transactionType;
        this.e = date;
        this.f = amount;
        this.g = amountTo;
        this.h = description;
        this.i = currency;
        this.j = plan;
        this.k = auto;
    }

    public String getA() {
        return a;
    }

    public String getB() {
        return b;
    }

    public String getC() {
        return c;
    }

    public int getD() {
        return d;
    }

    public long getE() {
        return e;
    }

    public double getF() {
        return f;
    }

    public double getG() {
        return g;
    }

    public String getH() {
        return h;
    }

    public String getI() {
        return i;
    }

    /**
     * The two boolean fields use is-getters: isJ returns the plan flag and isK returns the auto
     * flag.
     */
    public boolean isJ() {
        return j;
    }

    public boolean isK() {
        return k;
    }
}
