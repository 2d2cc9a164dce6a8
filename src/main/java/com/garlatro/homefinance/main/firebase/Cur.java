// Cloud record of a currency: name, code, short name and symbol.
package com.garlatro.homefinance.main.firebase;

import com.garlatro.homefinance.main.firebase.interfaces.ObjectSync;

/**
 * a holds the name, b the code, c the short name and d the symbol. The class has no setters, so
 * its values come only from the constructor.
 */
public class Cur implements ObjectSync {
    private String a;
    private String b;
    private String c;
    private String d;

    /**
     * The empty constructor leaves all four strings null.
     */
    public Cur() {
    }

    public Cur(String name, String code, String shortName, String symbol) {
        this.a = name;
        this.b = code;
        this.c = shortName;
        this.d = symbol;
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

    public String getD() {
        return d;
    }
}
