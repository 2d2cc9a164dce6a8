// Cloud record of a goal: name, finish date, currency, amount, description, image and its accounts.
package com.garlatro.homefinance.main.firebase;

import com.garlatro.homefinance.main.firebase.interfaces.ObjectSync;

public class Gls implements ObjectSync {
    private String a;
    private long b;
    private String c;
    private double d;
    private String e;
    private String f;
    private String g;

    public Gls() {
    }

    public Gls(String name, long finishDate, String currency, double amount, String description, String image, String accounts) {
        this.a = name;
        this.b = finishDate;
        this.c = currency;
        this.d = amount;
        this.e = description;
        // Same image rule as Acc and Cat: a value containing ".png" becomes null.
        if (image != null && !image.contains(".png"))
            this.f = image;
        else
            this.f = null;
        this.g = accounts;
    }

    public String getA() {
        return a;
    }

    public long getB() {
        return b;
    }

    public String getC() {
        return c;
    }

    public double getD() {
        return d;
    }

    public String getE() {
        return e;
    }

    public String getF() {
        return f;
    }

    public String getG() {
        return g;
    }
}
