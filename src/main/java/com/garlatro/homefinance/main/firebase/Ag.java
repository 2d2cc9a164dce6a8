/*
 * Holds one name string, set by the constructor and returned by getA.
 */
package com.garlatro.homefinance.main.firebase;

import com.garlatro.homefinance.main.firebase.interfaces.ObjectSync;

public class Ag implements ObjectSync {
    private String a;

    public Ag() {
    }

    public Ag(String name) {
        this.a = name;
    }

    public String getA() {
        return a;
    }
}
