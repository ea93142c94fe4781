// Stand-in for Google Play services' GoogleSignIn: reads the account from the sign-in result extras; without an id token one is made (unsigned JWT with sub, email, name).
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;
import java.util.UUID;

public final class GoogleSignIn {
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_DISPLAY_NAME = "displayName";
    public static final String EXTRA_ID_TOKEN = "idToken";
    private static final int SIGN_IN_CANCELLED = 12501;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(EXTRA_EMAIL);
        if (email == null) return Tasks.forException(new ApiException(new Status(SIGN_IN_CANCELLED)));
        String name = data.getStringExtra(EXTRA_DISPLAY_NAME);
        String id = data.getStringExtra(EXTRA_ID);
        // Without an id extra, a name-based UUID of the lower-cased email is used, so one email
        // always maps to the same id.
        if (id == null) id = UUID.nameUUIDFromBytes(email.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8)).toString();
        String idToken = data.getStringExtra(EXTRA_ID_TOKEN);
        try {
            // The made-up token is unsigned (alg none), unlike the signed id token Google returns.
            if (idToken == null) idToken = jwt(new JSONObject().put("alg", "none")) + "."
                    + jwt(new JSONObject().put("sub", id).put("email", email).put("name", name)) + ".";
        } catch (JSONException e) {
            return Tasks.forException(e);
        }
        return Tasks.forResult(new GoogleSignInAccount(id, idToken, email, name));
    }

    private static String jwt(JSONObject part) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(part.toString().getBytes(StandardCharsets.UTF_8));
    }
}
