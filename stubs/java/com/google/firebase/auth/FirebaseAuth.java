// Stand-in for Firebase's com.google.firebase.auth.FirebaseAuth (Google's sign-in service cannot be
// reached here): accounts are kept in memory, starting from stubs/firebase/accounts.json (the folder
// can be moved with -Dstubs.dir). One instance per running Application, so every Robolectric test
// starts again from the seed file while one app run shares its accounts and signed-in user.
package com.google.firebase.auth;

import android.app.ActivityThread;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.google.android.gms.tasks.Task;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class FirebaseAuth {

    public interface AuthStateListener {
        void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth);
    }

    /** One account of the sign-in service. */
    static class Account {
        String email, password, uid;
        volatile String code;
        volatile boolean verified;
    }

    // The instance belongs to the Application it was made for; only the newest one is kept.
    private static WeakReference<Object> owner = new WeakReference<>(null);
    private static FirebaseAuth instance;

    private final List<Account> accounts = new ArrayList<>();
    private final List<AuthStateListener> listeners = new ArrayList<>();
    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        Object app = ActivityThread.currentApplication();
        if (instance == null || owner.get() != app) {
            instance = new FirebaseAuth();
            owner = new WeakReference<>(app);
        }
        return instance;
    }

    private FirebaseAuth() {
        File file = new File(System.getProperty("stubs.dir", "stubs"), "firebase/accounts.json");
        try {
            JSONArray array = new JSONArray(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                Account account = new Account();
                account.email = o.getString("email");
                account.password = o.getString("password");
                account.uid = o.getString("uid");
                account.verified = o.optBoolean("verified");
                accounts.add(account);
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot read the seed accounts " + file.getAbsolutePath(), e);
        }
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        setCurrentUser(null);
    }

    public synchronized void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        notifyListener(listener);
    }

    public synchronized void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    /**
     * Every failure here and in createUserWithEmailAndPassword is a plain Exception that carries
     * only a message, unlike Firebase, whose failed tasks carry FirebaseAuthException subclasses
     * (invalid user, invalid credentials, user collision, weak password) that callers can tell
     * apart with instanceof.
     */
    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        Account account = find(email);
        if (account == null) {
            return done(null, new Exception("There is no user record corresponding to this identifier. The user may have been deleted."));
        }
        if (!account.password.equals(password)) {
            return done(null, new Exception("The password is invalid or the user does not have a password."));
        }
        return done(new AuthResult(setCurrentUser(new FirebaseUser(account))), null);
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        Account account;
        synchronized (this) {
            if (email == null || !email.matches("[^@\\s]+@[^@\\s]+")) {
                return done(null, new Exception("The email address is badly formatted."));
            }
            if (find(email) != null) {
                return done(null, new Exception("The email address is already in use by another account."));
            }
            if (password == null || password.length() < 6) {
                return done(null, new Exception("The given password is invalid. [ Password should be at least 6 characters ]"));
            }
            account = new Account();
            account.email = email;
            account.password = password;
            account.uid = UUID.randomUUID().toString().replace("-", "").substring(0, 28);
            accounts.add(account);
        }
        return done(new AuthResult(setCurrentUser(new FirebaseUser(account))), null);
    }

    /** Applies the code of a verification mail: its account counts as verified from now on. */
    public synchronized Task<Void> applyActionCode(String code) {
        for (Account account : accounts) {
            if (account.code != null && account.code.equals(code)) {
                account.verified = true;
                account.code = null;
                return done(null, null);
            }
        }
        return done(null, new Exception("The action code is invalid. This can happen if the code is malformed, expired, or has already been used."));
    }

    private synchronized Account find(String email) {
        for (Account account : accounts) {
            if (account.email.equalsIgnoreCase(email)) return account;
        }
        return null;
    }

    private synchronized FirebaseUser setCurrentUser(FirebaseUser user) {
        currentUser = user;
        for (AuthStateListener listener : listeners) notifyListener(listener);
        return user;
    }

    private void notifyListener(final AuthStateListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                boolean registered;
                synchronized (FirebaseAuth.this) {
                    registered = listeners.contains(listener);
                }
                if (registered) listener.onAuthStateChanged(FirebaseAuth.this);
            }
        });
    }

    /** A finished task: successful with the result when exception is null. */
    static <T> Task<T> done(final T result, final Exception exception) {
        return new Task<T>() {
            @Override
            public boolean isSuccessful() {
                return exception == null;
            }

            @Override
            public T getResult() {
                return result;
            }

            @Override
            public Exception getException() {
                return exception;
            }
        };
    }
}
