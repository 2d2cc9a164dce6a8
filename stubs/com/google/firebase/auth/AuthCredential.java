// Stand-in for com.google.firebase.auth.AuthCredential (Firebase Authentication): an email and password to check an account against.
package com.google.firebase.auth;

public class AuthCredential {
    final String mEmail;
    final String mPassword;

    AuthCredential(String email, String password) {
        mEmail = email;
        mPassword = password;
    }
}
