// Cloud record of a debt: type, loan and end dates, agent, currency, amount and description.
package com.garlatro.homefinance.main.firebase;

import com.garlatro.homefinance.main.firebase.interfaces.ObjectSync;

/**
 * a holds the debt type, b the loan date, c the end date, d the agent, e the currency, f the
 * amount and g the description.
 */
public class Dbt implements ObjectSync {
    private int a;
    private long b;
    private long c;
    private String d;
    private String e;
    private double f;
    private String g;

    public Dbt() {
    }

    /**
     * The parameter order does not follow the field letters, since agent comes first but is stored
     * in d. Match fields by name, not by position.
     */
    public Dbt(String agent, int debtType, long dateLoan, long endDate, String currency, double amount, String description) {
        this.d = agent;
        this.a = debtType;
        this.b = dateLoan;
        this.c = endDate;
        this.e = currency;
        this.f = amount;
        this.g = description;
    }

    public int getA() {
        return a;
    }

    public long getB() {
        return b;
    }

    public long getC() {
        return c;
    }

    public String getD() {
        return d;
    }

    public String getE() {
        return e;
    }

    public double getF() {
        return f;
    }

    public String getG() {
        return g;
    }
}
