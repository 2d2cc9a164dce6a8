/*
 * A data holder implementing ObjectSync whose constructor copies its arguments into single-letter
 * fields: income, position, name, color, note and hidden go in unchanged. The icon is stored only
 * when it is non-null and lacks ".png", otherwise null. Getters read the fields back, and there
 * are no setters.
 */
package com.garlatro.homefinance.main.firebase;

import com.garlatro.homefinance.main.firebase.interfaces.ObjectSync;

public class Cat implements ObjectSync{
    private boolean a;
    private String b;
    private String c;
    private String d;
    private int e;
    private String f;
    private boolean h;

    public Cat() {
    }

    public Cat(boolean income, int position, String icon, String name, String color, String note, boolean hidden) {
        this.a = income;
        this.b = name;
        this.h = hidden;
        // Example: "food.png" is stored as null, while "ic_food" is kept.
        if (icon != null && !icon.contains(".png"))
            this.c = icon;
        else
            this.c = null;
        this.d = color;
        this.e = position;
        this.f = note;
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

    public int getE() {
        return e;
    }

    public String getF() {
        return f;
    }

    public boolean isH() {
        return h;
    }
}
