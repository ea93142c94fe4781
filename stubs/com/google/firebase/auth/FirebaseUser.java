// Stand-in for Firebase Auth's FirebaseUser: the signed-in user's id, email and name.
package com.google.firebase.auth;

public final class FirebaseUser {
    private final String uid, email, displayName;

    FirebaseUser(String uid, String email, String displayName) {
        this.uid = uid;
        this.email = email;
        this.displayName = displayName;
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

    @Override
    public String toString() {
        return "FirebaseUser{uid=" + uid + ", email=" + email + ", displayName=" + displayName + "}";
    }
}
