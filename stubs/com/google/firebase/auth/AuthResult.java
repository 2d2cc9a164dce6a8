// Stand-in for com.google.firebase.auth.AuthResult (Firebase Authentication): the result of a sign-in; the app reads nothing from it.
package com.google.firebase.auth;

public class AuthResult {

    AuthResult() {
    }
}
