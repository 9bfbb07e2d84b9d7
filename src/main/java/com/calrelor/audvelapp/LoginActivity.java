/*
 * Decides at launch whether the user needs to sign in, and runs email sign-in or registration when
 * they do. onCreate checks Firebase's current user first, then the "introShown" flag in the
 * "login" preferences, and builds the form only when both checks fall through. Both buttons call
 * signIn, which differs only in whether it creates the account or signs in. On success, loadUser
 * asks FirebaseHelper whether the user already has a record before openMain finishes this screen.
 * setBusy brackets the asynchronous request.
 */
package com.calrelor.audvelapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.calrelor.audvelapp.audvelWebApi.FirebaseHelper;
import com.calrelor.audvelapp.customs.ThemeSetter;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

/**
 * The launcher. A signed-in user goes straight on to MainActivity; the first run shows the intro
 * once (its last slide comes back here); otherwise the user signs in or registers by email.
 */
public class LoginActivity extends AppCompatActivity {

    Toolbar toolbar;
    EditText emailField, passwordField;
    Button signInButton, registerButton;
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeSetter.setThemeFull(this);

        // A saved Firebase session skips both the intro and the form. Returning before
        // setContentView means no views are built for a screen that finishes at once.
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            openMain();
            return;
        }

        SharedPreferences preferences = getSharedPreferences("login", MODE_PRIVATE);
        if (!preferences.getBoolean("introShown", false)) {
            // The flag is written before the intro starts, so the next launch of this screen
            // (which the intro triggers) goes on to the form instead of looping back into the
            // intro. apply updates the in-memory preferences at once, so that reread already sees
            // true.
            preferences.edit().putBoolean("introShown", true).apply();
            // The intro's skip and done buttons start this screen again.
            startActivity(new Intent(this, IntroActivity.class));
            // Finishing here means pressing back in the intro does not return to this empty,
            // never-laid-out instance.
            finish();
            return;
        }

        setContentView(R.layout.activity_login);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("Sign in");

        emailField = (EditText) findViewById(R.id.emailField);
        passwordField = (EditText) findViewById(R.id.passwordField);
        signInButton = (Button) findViewById(R.id.signInButton);
        registerButton = (Button) findViewById(R.id.registerButton);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn(false);
            }
        });

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn(true);
            }
        });
    }

    /**
     * Signs in, or creates the account first when register is true (a new account is sent a
     * verification email). Empty fields only show a message.
     */
    private void signIn(final boolean register) {
        // The email is trimmed to drop stray spaces around it. The password is kept exactly as
        // typed, because spaces may be part of it.
        String email = emailField.getText().toString().trim();
        String password = passwordField.getText().toString();
        if (email.isEmpty() || password.isEmpty()) {
            Snackbar.make(toolbar, "Enter your email and password", Snackbar.LENGTH_SHORT).show();
            return;
        }

        // Both buttons are disabled so a second tap cannot start a parallel auth task. Only the
        // failure branch re-enables them, since success leaves this screen.
        setBusy(true);
        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
        Task<AuthResult> authTask;
        if (register) {
            authTask = firebaseAuth.createUserWithEmailAndPassword(email, password);
        } else {
            authTask = firebaseAuth.signInWithEmailAndPassword(email, password);
        }
        authTask.addOnCompleteListener(new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    // createUserWithEmailAndPassword also signs the new account in when it
                    // succeeds, so getCurrentUser returns that account. The verification email is
                    // sent without waiting for the result, and loading continues either way.
                    if (register) {
                        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                        user.sendEmailVerification();
                    }
                    loadUser();
                } else {
                    setBusy(false);
                    // Shows Firebase's own error text when the task carries an exception, and a
                    // generic message otherwise.
                    String message = task.getException() != null ? task.getException().getMessage() : "Sign in failed";
                    Snackbar.make(toolbar, message, Snackbar.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * A user without a record yet gets the initial premium time; a known user's premium is read
     * and stored locally. Either way MainActivity opens next.
     */
    private void loadUser() {
        // The helper is final so the nested callbacks can chain further calls on it. openMain runs
        // only from inside the innermost callback, after the remote read or write has answered.
        final FirebaseHelper firebaseHelper = new FirebaseHelper(this);
        firebaseHelper.currentUserExists(new FirebaseHelper.Callback() {
            @Override
            public void onComplete(boolean exists) {
                if (exists) {
                    firebaseHelper.getPremiumDuration(new FirebaseHelper.PremiumDurationCallback() {
                        @Override
                        public void onComplete(long beginning, long duration) {
                            openMain();
                        }
                    });
                } else {
                    firebaseHelper.setInitialPremiumTime(new FirebaseHelper.Callback() {
                        @Override
                        public void onComplete(boolean success) {
                            openMain();
                        }
                    });
                }
            }
        });
    }

    /**
     * While busy, the progress bar shows and both buttons are off; otherwise the bar is removed
     * from the layout (GONE) and the buttons work again.
     */
    private void setBusy(boolean busy) {
        progressBar.setVisibility(busy ? View.VISIBLE : View.GONE);
        signInButton.setEnabled(!busy);
        registerButton.setEnabled(!busy);
    }

    /**
     * Finishing drops this screen from the back stack, so pressing back in MainActivity leaves the
     * app instead of returning to the sign-in form.
     */
    private void openMain() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }
}
