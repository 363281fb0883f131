// Stand-in for FirebaseUser of Firebase Authentication (com.google.firebase:firebase-auth), which no
// registry here serves: an account of the FirebaseAuth stand-in, as the signed-in app sees it.
// isEmailVerified() is what the app last heard from the service: signing in and reload() bring it
// up to date.
package com.google.firebase.auth;

import android.net.Uri;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static com.google.android.gms.tasks.TaskExecutors.MAIN_THREAD;

public class FirebaseUser {
    private final FirebaseAuth auth;
    private final String uid = UUID.randomUUID().toString().replace("-", "");
    private final String email;
    private String displayName;
    private Uri photoUrl;
    String password;
    /** Verified on the service. */
    boolean verified;
    /** Verified as this client last heard. */
    boolean emailVerified;
    final List<UserInfo> providers = new ArrayList<>();

    FirebaseUser(FirebaseAuth auth, String email, String displayName, boolean verified) {
        this.auth = auth;
        this.email = email;
        this.displayName = displayName;
        this.verified = verified;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Uri getPhotoUrl() {
        return photoUrl;
    }

    public boolean isEmailVerified() {
        return emailVerified;
    }

    public List<UserInfo> getProviderData() {
        // Lists only the linked sign-in providers, whereas Firebase's list also holds an entry
        // with provider id firebase for the account itself.
        return new ArrayList<>(providers);
    }

    public Task<Void> reload() {
        return Tasks.call(MAIN_THREAD, () -> {
            emailVerified = verified;
            return null;
        });
    }

    public Task<Void> sendEmailVerification() {
        return Tasks.call(MAIN_THREAD, () -> {
            auth.send(email, "verifyEmail");
            return null;
        });
    }

    public Task<AuthResult> linkWithCredential(AuthCredential credential) {
        return Tasks.call(MAIN_THREAD, () -> {
            String[] identity = auth.identity(credential);
            FirebaseUser owner = auth.findByIdentity(credential.provider, identity[0]);
            FirebaseUser sameEmail = auth.findByEmail(identity[0]);
            if ((owner != null && owner != this) || (sameEmail != null && sameEmail != this)) {
                throw new FirebaseAuthUserCollisionException("This credential already belongs to another account.");
            }
            for (UserInfo info : providers) {
                if (info.getProviderId().equals(credential.provider)) {
                    throw new FirebaseAuthException("This account is already linked to " + credential.provider + ".");
                }
            }
            addProvider(credential.provider, identity[0]);
            return () -> this;
        });
    }

    public Task<Void> updateProfile(UserProfileChangeRequest request) {
        return Tasks.call(MAIN_THREAD, () -> {
            if (request.displayNameSet) displayName = request.displayName;
            if (request.photoUriSet) photoUrl = request.photoUri;
            return null;
        });
    }

    void addProvider(String providerId, String providerEmail) {
        providers.add(new UserInfo() {
            @Override
            public String getProviderId() {
                return providerId;
            }

            @Override
            public String getEmail() {
                return providerEmail;
            }
        });
    }
}
