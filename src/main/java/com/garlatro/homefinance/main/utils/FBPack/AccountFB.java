/*
 * Stores one email and password pair in the private "pref_fb" preferences and reads it back.
 * saveAccount writes both keys, and each new instance loads whatever was last saved.
 */
package com.garlatro.homefinance.main.utils.FBPack;

import android.content.Context;
import android.content.SharedPreferences;

import com.garlatro.homefinance.main.AppManager;

public class AccountFB {

    public String email;
    public String pswd;

    public AccountFB() {
        SharedPreferences sharedPreferences = AppManager.get().getAppContext().getSharedPreferences("pref_fb", Context.MODE_PRIVATE);
        // Missing keys come back as empty strings, so an instance made before any save holds ""
        // for both fields.
        this.email = sharedPreferences.getString("pref_key_email", "");
        this.pswd = sharedPreferences.getString("pref_key_password", "");
    }

    public static void saveAccount(String email, String password) {
        SharedPreferences sharedPreferences = AppManager.get().getAppContext().getSharedPreferences("pref_fb", Context.MODE_PRIVATE);
        SharedPreferences.Editor editorPreferences = sharedPreferences.edit();
        editorPreferences.putString("pref_key_email", email);
        editorPreferences.putString("pref_key_password", password);
        // apply updates the in-memory preferences at once and writes to disk in the background.
        editorPreferences.apply();
    }
}
