// Stand-in for com.google.firebase.auth.FirebaseAuth (Firebase Authentication): email/password accounts kept in memory in this process.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Every call completes its Task at once; listeners added with addOnCompleteListener run on the
 * main thread. A refusal completes it with an Exception that says why.
 */
public class FirebaseAuth {
    private static FirebaseAuth sInstance;

    private final Map<String, FirebaseUser> mUsers = new HashMap<>();
    private FirebaseUser mCurrentUser;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseAuth();
        }
        return sInstance;
    }

    /**
     * A new account is signed in at once.
     */
    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        // Empty input fails the Task here, but the library throws IllegalArgumentException for an
        // empty email or password. The library also refuses a badly formed email or a password
        // under six characters, and this stub accepts both.
        if (email == null || email.isEmpty() || password == null || password.isEmpty()) {
            return failed("Email and password must not be empty.");
        }
        if (mUsers.containsKey(email)) {
            return failed("The email address is already in use by another account.");
        }
        FirebaseUser user = new FirebaseUser(UUID.randomUUID().toString().replace("-", ""), email, password);
        mUsers.put(email, user);
        mCurrentUser = user;
        return done(new AuthResult());
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        // A null or empty email fails the Task here with "no user", but the library throws
        // IllegalArgumentException at once.
        FirebaseUser user = mUsers.get(email);
        if (user == null) {
            return failed("There is no user with this email address.");
        }
        if (!user.mPassword.equals(password)) {
            return failed("The password is wrong.");
        }
        mCurrentUser = user;
        return done(new AuthResult());
    }

    /**
     * No mail is sent from here; a known address is accepted and an unknown one refused. An empty
     * address is thrown back at once, as the library does.
     */
    public synchronized Task<Void> sendPasswordResetEmail(String email) {
        if (email == null || email.isEmpty()) {
            throw new IllegalArgumentException("Given String is empty or null");
        }
        if (!mUsers.containsKey(email)) {
            return failed("There is no user with this email address.");
        }
        return done(null);
    }

    public synchronized FirebaseUser getCurrentUser() {
        return mCurrentUser;
    }

    public synchronized String getUid() {
        return mCurrentUser == null ? null : mCurrentUser.getUid();
    }

    public synchronized void signOut() {
        mCurrentUser = null;
    }

    synchronized Task<Void> reauthenticate(FirebaseUser user, AuthCredential credential) {
        if (mUsers.get(user.mEmail) != user) {
            return failed("This account no longer exists.");
        }
        if (!user.mEmail.equals(credential.mEmail) || !user.mPassword.equals(credential.mPassword)) {
            return failed("The password is wrong.");
        }
        return done(null);
    }

    synchronized Task<Void> updatePassword(FirebaseUser user, String password) {
        if (mUsers.get(user.mEmail) != user) {
            return failed("This account no longer exists.");
        }
        // Unlike the library, there is no six-character minimum and no recent-login check here.
        if (password == null || password.isEmpty()) {
            return failed("The password must not be empty.");
        }
        user.mPassword = password;
        return done(null);
    }

    synchronized Task<Void> delete(FirebaseUser user) {
        if (mUsers.get(user.mEmail) != user) {
            return failed("This account no longer exists.");
        }
        mUsers.remove(user.mEmail);
        if (mCurrentUser == user) {
            mCurrentUser = null;
        }
        return done(null);
    }

    private static <T> Task<T> done(T result) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        source.setResult(result);
        return source.getTask();
    }

    private static <T> Task<T> failed(String message) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        // Every refusal is a plain Exception here, but the library uses FirebaseAuthException
        // subclasses.
        source.setException(new Exception(message));
        return source.getTask();
    }
}
