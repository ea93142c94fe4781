// Stand-in for Braintree's BraintreeClient: holds the authorization and, for PayPal/Venmo, waits for the host activity to come back (pause, then resume).
package com.braintreepayments.api;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import java.util.function.Consumer;

public class BraintreeClient {
    final Context context;
    final String authorization;

    public BraintreeClient(Context context, String authorization) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.authorization = authorization;
    }

    /**
     * Only a null or empty authorization is rejected here; the real client also rejects strings
     * that are neither a tokenization key nor a client token.
     */
    Exception authorizationError() {
        return TextUtils.isEmpty(authorization) ? new IllegalArgumentException("Tokenization Key or Client Token was invalid.") : null;
    }

    void awaitReturn(FragmentActivity host, Consumer<Intent> onReturn) {
        Lifecycle lifecycle = host.getLifecycle();
        Lifecycle.State state = lifecycle.getCurrentState();
        boolean[] away = {state == Lifecycle.State.CREATED || state == Lifecycle.State.STARTED};
        lifecycle.addObserver(new LifecycleEventObserver() {
            @Override
            public void onStateChanged(LifecycleOwner owner, Lifecycle.Event event) {
                if (event == Lifecycle.Event.ON_PAUSE) away[0] = true;
                else if (event == Lifecycle.Event.ON_DESTROY) lifecycle.removeObserver(this);
                else if (event == Lifecycle.Event.ON_RESUME && away[0]) {
                    lifecycle.removeObserver(this);
                    onReturn.accept(host.getIntent());
                }
            }
        });
    }
}
