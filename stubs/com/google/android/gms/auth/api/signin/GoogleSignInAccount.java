// Stand-in for Google Play services' GoogleSignInAccount: the signed-in Google account.
package com.google.android.gms.auth.api.signin;

/**
 * Holds only id, id token, email and display name, fewer than Google's.
 */
public final class GoogleSignInAccount {
    private final String id, idToken, email, displayName;

    GoogleSignInAccount(String id, String idToken, String email, String displayName) {
        this.id = id;
        this.idToken = idToken;
        this.email = email;
        this.displayName = displayName;
    }

    public String getId() {
        return id;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }
}
