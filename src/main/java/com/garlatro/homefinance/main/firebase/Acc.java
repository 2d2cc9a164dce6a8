/*
 * A plain data holder implementing the ObjectSync marker: the constructors copy their arguments
 * into single-letter fields and getters read them back, with no setters. Icon strings containing
 * ".png" are dropped to null on the way in.
 */
package com.garlatro.homefinance.main.firebase;

import com.garlatro.homefinance.main.firebase.interfaces.ObjectSync;

public class Acc implements ObjectSync {
    private boolean a;
    private String b;
    private String c;
    private String d;
    private String e;
    private boolean k;
    private boolean i;
    private String h;
    private String f;
    private boolean j;

    private String g;

    public Acc() {
    }

    /**
     * Leaves j and k at their default false; only the ten-argument constructor sets them.
     */
    public Acc(boolean active, String name, String currency, String balance, String icon, String note, boolean synced, String description) {
        this.a = active;
        this.b = name;
        this.i = synced;
        this.c = currency;
        this.d = balance;
        // The icon is kept only when it is non-null and has no ".png" in it, so "wallet.png"
        // stores null while "ic_wallet" is stored as given.
        if (icon != null && !icon.contains(".png"))
            this.e = icon;
        else
            this.e = null;
        this.f = note;
        this.h = description;
    }

    /**
     * Same mapping as the shorter constructor, plus archived into j and locked into k.
     */
    public Acc(boolean active, String name, String currency, String balance, String icon, String note, boolean synced, String description, boolean archived, boolean locked) {
        this.a = active;
        this.b = name;
        this.i = synced;
        this.c = currency;
        this.d = balance;
        if (icon != null && !icon.contains(".png"))
            this.e = icon;
        else
            this.e = null;
        this.f = note;
        this.h = description;
        this.j = archived;
        this.k = locked;
    }

    public boolean isA() {
        return a;
    }

    public String getB() {
        return b;
    }

    public String getC() {
        return c;
    }

    public String getD() {
        return d;
    }

    public String getF() {
        return f;
    }

    public String getE() {
        return e;
    }

    public boolean isI() {
        return i;
    }

    public String getH() {
        return h;
    }

    public String getG() {
        return g;
    }

    public boolean isJ() {
        return j;
    }

    public boolean isK() {
        return k;
    }
}
