// Stand-in for FirebaseAuth of Firebase Authentication (com.google.firebase:firebase-auth), which no
// registry here serves. It is the sign-in service itself, kept in memory for the running Application
// (a new Application, as each Robolectric test makes, starts signed out with no accounts).
//
// - Accounts: createUserWithEmailAndPassword adds one ("password" provider); signInWithCredential
//   signs in or adds one for a Google or Facebook identity.
// - Google and Facebook identities: the stand-in keeps its own registry of the accounts those
//   services would vouch for. registerGoogleAccount(idToken, email, name) says that the id token a
//   Google sign-in hands the app (GoogleAuthProvider.getCredential(idToken, null)) stands for that
//   Google account; registerFacebookAccount(accessToken, email, name) does the same for a Facebook
//   access token. A token nobody registered fails the sign-in. An identity already on an account signs
//   in to it; an address that already belongs to an account without that identity fails with
//   FirebaseAuthUserCollisionException.
// - Mail: verification and password-reset mails land in getOutbox() (Mail: to, mode, link).
//   openLink(link) follows a verification link, as the user would in their mail: the address is
//   verified on the service, and the app sees it on its next FirebaseUser.reload().
// - Every call returns a gms Task that completes on the main thread.
package com.google.firebase.auth;

import android.app.ActivityThread;
import android.app.Application;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static com.google.android.gms.tasks.TaskExecutors.MAIN_THREAD;

public class FirebaseAuth {
    private static FirebaseAuth instance;

    private final Application app;
    final List<FirebaseUser> accounts = new ArrayList<>();
    private final Map<String, String[]> googleAccounts = new HashMap<>();
    private final Map<String, String[]> facebookAccounts = new HashMap<>();
    private final List<Mail> outbox = new ArrayList<>();
    private volatile FirebaseUser currentUser;

    private FirebaseAuth(Application app) {
        this.app = app;
    }

    public static synchronized FirebaseAuth getInstance() {
        Application app = ActivityThread.currentApplication();
        // Needs no FirebaseApp.initializeApp call first, unlike Firebase, where getInstance throws
        // IllegalStateException without a default app.
        if (instance == null || instance.app != app) instance = new FirebaseAuth(app);
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }

    /**
     * Accepts any address and password, whereas Firebase rejects a malformed address with
     * FirebaseAuthInvalidCredentialsException and a password under six characters with
     * FirebaseAuthWeakPasswordException.
     */
    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        return Tasks.call(MAIN_THREAD, () -> {
            if (findByEmail(email) != null) {
                throw new FirebaseAuthUserCollisionException("The e-mail address is already used by another account.");
            }
            FirebaseUser user = new FirebaseUser(this, email, null, false);
            user.password = password;
            user.addProvider("password", email);
            accounts.add(user);
            return signIn(user);
        });
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        return Tasks.call(MAIN_THREAD, () -> {
            FirebaseUser user = findByEmail(email);
            // Both failures here are plain FirebaseAuthException, whereas Firebase throws its
            // subclasses FirebaseAuthInvalidUserException or
            // FirebaseAuthInvalidCredentialsException instead.
            if (user == null) throw new FirebaseAuthException("No account has this e-mail address.");
            if (user.password == null || !user.password.equals(password)) {
                throw new FirebaseAuthException("The password is wrong, or this account has no password.");
            }
            return signIn(user);
        });
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        return Tasks.call(MAIN_THREAD, () -> {
            String[] identity = identity(credential);
            FirebaseUser user = findByIdentity(credential.provider, identity[0]);
            if (user == null) {
                if (findByEmail(identity[0]) != null) {
                    throw new FirebaseAuthUserCollisionException(
                            "An account already exists with the same e-mail address but another sign-in method.");
                }
                user = new FirebaseUser(this, identity[0], identity[1], GoogleAuthProvider.PROVIDER_ID.equals(credential.provider));
                user.addProvider(credential.provider, identity[0]);
                accounts.add(user);
            }
            return signIn(user);
        });
    }

    public Task<Void> sendPasswordResetEmail(String email) {
        return Tasks.call(MAIN_THREAD, () -> {
            if (findByEmail(email) == null) throw new FirebaseAuthException("No account has this e-mail address.");
            send(email, "resetPassword");
            return null;
        });
    }

    /** Stand-in only: the Google account that a Google sign-in's id token stands for. */
    public void registerGoogleAccount(String idToken, String email, String name) {
        googleAccounts.put(idToken, new String[] {email, name});
    }

    /** Stand-in only: the Facebook account that a Facebook access token stands for. */
    public void registerFacebookAccount(String accessToken, String email, String name) {
        facebookAccounts.put(accessToken, new String[] {email, name});
    }

    /** Stand-in only: every mail the service has sent, oldest first. */
    public List<Mail> getOutbox() {
        return new ArrayList<>(outbox);
    }

    /** Stand-in only: follows a verification link from the outbox, as the user would in their mail. */
    public void openLink(String link) {
        for (Mail mail : outbox) {
            if (mail.link.equals(link) && mail.mode.equals("verifyEmail")) {
                FirebaseUser user = findByEmail(mail.to);
                if (user != null) user.verified = true;
                return;
            }
        }
        throw new IllegalArgumentException("Not a verification link from the outbox: " + link);
    }

    /** A mail the service sent. */
    public static class Mail {
        public final String to;
        public final String mode;
        public final String link;

        Mail(String to, String mode, String link) {
            this.to = to;
            this.mode = mode;
            this.link = link;
        }
    }

    void send(String to, String mode) {
        String link = "https://auth.invalid/action?mode=" + mode + "&oobCode=" + UUID.randomUUID();
        outbox.add(new Mail(to, mode, link));
    }

    String[] identity(AuthCredential credential) throws FirebaseAuthException {
        Map<String, String[]> registry =
                GoogleAuthProvider.PROVIDER_ID.equals(credential.provider) ? googleAccounts : facebookAccounts;
        String[] identity = registry.get(credential.token);
        if (identity == null) throw new FirebaseAuthException("The " + credential.provider + " credential is not valid.");
        return identity;
    }

    FirebaseUser findByIdentity(String provider, String email) {
        for (FirebaseUser user : accounts) {
            for (UserInfo info : user.providers) {
                if (info.getProviderId().equals(provider) && email.equals(info.getEmail())) return user;
            }
        }
        return null;
    }

    FirebaseUser findByEmail(String email) {
        for (FirebaseUser user : accounts) {
            if (user.getEmail().equalsIgnoreCase(email)) return user;
        }
        return null;
    }

    private AuthResult signIn(FirebaseUser user) {
        user.emailVerified = user.verified;
        currentUser = user;
        return () -> user;
    }
}
