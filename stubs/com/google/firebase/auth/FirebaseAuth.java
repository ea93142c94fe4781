// Stand-in for Firebase Auth's FirebaseAuth: signs in with the claims (sub, email, name) of a Google id token; nothing is verified remotely.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

public final class FirebaseAuth {
    private static FirebaseAuth instance;
    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) instance = new FirebaseAuth();
        return instance;
    }

    public synchronized Task<AuthResult> signInWithCredential(AuthCredential credential) {
        try {
            JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(credential.idToken.split("\\.")[1]), StandardCharsets.UTF_8));
            // The real uid is assigned by the Firebase server; here it is a name-based UUID of the
            // token's sub claim, so one Google account always gets the same uid.
            String uid = UUID.nameUUIDFromBytes(("google.com:" + claims.getString("sub")).getBytes(StandardCharsets.UTF_8)).toString();
            currentUser = new FirebaseUser(uid, claims.has("email") ? claims.getString("email") : null, claims.has("name") ? claims.getString("name") : null);
            return Tasks.forResult(new AuthResult(currentUser));
        } catch (Exception e) {
            return Tasks.forException(new IllegalArgumentException("The supplied auth credential is malformed", e));
        }
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized void signOut() {
        currentUser = null;
    }
}
