// Cloud record of a limit: begin and end of the period, value, currency and optional account.
package com.garlatro.homefinance.main.firebase;

import com.garlatro.homefinance.main.firebase.interfaces.ObjectSync;

public class Lmt implements ObjectSync {
    private long a;
    private long b;
    private double c;
    private String d;
    private String e;

    public Lmt() {
    }

    public Lmt(long beginPeriod, long endPeriod, double value, String currency, String account) {
        this.a = beginPeriod;
        this.b = endPeriod;
        this.c = value;
        this.d = currency;
        this.e = account;
    }

    public long getA() {
        return a;
    }

    public long getB() {
        return b;
    }

    public double getC() {
        return c;
    }

    public String getD() {
        return d;
    }

    public String getE() {
        return e;
    }
}
