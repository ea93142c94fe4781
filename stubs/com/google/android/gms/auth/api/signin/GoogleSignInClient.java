// Stand-in for Google Play services' GoogleSignInClient: the sign-in Intent is answered by the host with the GoogleSignIn extras.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignInClient {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN).putExtra("serverClientId", options.serverClientId).putExtra("requestEmail", options.requestEmail);
    }

    public Task<Void> signOut() {
        return Tasks.forResult(null);
    }
}
