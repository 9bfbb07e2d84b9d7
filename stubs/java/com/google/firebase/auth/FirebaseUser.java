// Stand-in for Firebase's com.google.firebase.auth.FirebaseUser: the signed-in account of the
// FirebaseAuth stand-in. Verification mails are written to <java.io.tmpdir>/stub-mail/<email>.txt.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;

public class FirebaseUser {
    private final FirebaseAuth.Account account;
    private boolean emailVerified;

    FirebaseUser(FirebaseAuth.Account account) {
        this.account = account;
        this.emailVerified = account.verified;
    }

    public String getUid() {
        return account.uid;
    }

    public String getEmail() {
        return account.email;
    }

    /** As of the sign-in or the last reload(), like the real one. */
    public boolean isEmailVerified() {
        return emailVerified;
    }

    public Task<Void> reload() {
        emailVerified = account.verified;
        return FirebaseAuth.done(null, null);
    }

    /** "Mails" a new verification code; FirebaseAuth.applyActionCode(code) then verifies the account. */
    public Task<Void> sendEmailVerification() {
        String code = UUID.randomUUID().toString().replace("-", "");
        account.code = code;
        File mail = new File(System.getProperty("java.io.tmpdir"), "stub-mail/" + account.email + ".txt");
        try {
            mail.getParentFile().mkdirs();
            String text = "To: " + account.email + "\nSubject: Verify your email\ncode=" + code + "\n";
            Files.write(mail.toPath(), text.getBytes("UTF-8"));
        } catch (Exception e) {
            return FirebaseAuth.done(null, e);
        }
        return FirebaseAuth.done(null, null);
    }
}
