/*
 * Short-lived screen that tokenizes a Venmo account through the Braintree SDK and reports the
 * result to the MainActivity held in mActivity. onCreate builds the clients, then starts a
 * multi-use request without vaulting. The listener callbacks forward the nonce or error, show a
 * message that fits the failure, and finish this screen. The clients are kept in static fields,
 * and onDestroy clears them again.
 */
package com.belnenor.pangousa;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.braintreepayments.api.BraintreeClient;
import com.braintreepayments.api.UserCanceledException;
import com.braintreepayments.api.VenmoAccountNonce;
import com.braintreepayments.api.VenmoClient;
import com.braintreepayments.api.VenmoListener;
import com.braintreepayments.api.VenmoPaymentMethodUsage;
import com.braintreepayments.api.VenmoRequest;
import com.belnenor.pangousa.utils.AlertUtil;
import com.belnenor.pangousa.utils.BelnenorLogCat;
import com.belnenor.pangousa.utils.Util;

public class VenmoActivity extends AppCompatActivity implements VenmoListener {

    /**
     * Must hold the MainActivity before launch. The success path casts it directly. The failure
     * path skips forwarding when it is null, but still passes it as the popup host.
     */
    public static AppCompatActivity mActivity = null;

    public static BraintreeClient braintreeClient;
    public static VenmoClient venmoClient;

    private Context ctx;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_venmo);

        ctx = getApplicationContext();
        setupBrainTree();

        tokenizeVenmoAccount();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSupportNavigateUp() {
        return super.onSupportNavigateUp();
    }

    /**
     * VenmoListener
     */
    @Override
    public void onVenmoSuccess(VenmoAccountNonce nonce) {
        try {
            ((MainActivity) VenmoActivity.mActivity).onVenmoSuccess(nonce);
        } catch (Exception e) {
            BelnenorLogCat.e("Pango", e.toString());
            Toast.makeText(ctx, getString(R.string.try_later_or_customer_care), Toast.LENGTH_LONG).show();
        }

        if (!isFinishing()) {
            finish();
        }
    }

    @Override
    public void onVenmoFailure(Exception e) {
        try {
            // Unlike onVenmoSuccess, a null mActivity is checked before forwarding, so the error
            // handling below still runs.
            if (VenmoActivity.mActivity != null) {
                ((MainActivity) VenmoActivity.mActivity).onVenmoFailure(e);
            }

            // A user cancel shows its message as a popup. For other errors, if the Venmo app
            // cannot be switched to, the message is toasted and the store listing opened. If it
            // can be switched to, the message goes to a popup.
            if (e instanceof UserCanceledException) {
                AlertUtil.showPopupMessage(VenmoActivity.mActivity, e.getMessage());
            } else {
                if (!VenmoActivity.venmoClient.isVenmoAppSwitchAvailable(this)) {
                    Toast.makeText(ctx, e.getMessage(), Toast.LENGTH_LONG).show();
                    VenmoActivity.venmoClient.showVenmoInGooglePlayStore(this);
                } else {
                    AlertUtil.showPopupMessage(VenmoActivity.mActivity, e.getMessage());
                }
            }
        } catch (Exception e1) {
            BelnenorLogCat.e("Pango", e1.toString());
            Toast.makeText(ctx, getString(R.string.try_later_or_customer_care), Toast.LENGTH_LONG).show();
        }

        if (!isFinishing()) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Both static clients were built with this activity, so they are dropped here rather than
        // outliving it.
        venmoClient = null;
        braintreeClient = null;
        super.onDestroy();
    }


    /**
     * Methods for BrainTree SDK for Venmo
     */
    private void setupBrainTree() {
        try {
            String auth = Util.getBrainTreeToken(ctx);
            // venmoClient is static. If setup throws, it keeps its previous value, null once an
            // earlier instance of this screen is destroyed.
            braintreeClient = new BraintreeClient(this, auth);

            venmoClient = new VenmoClient(this, braintreeClient);
            venmoClient.setListener(this);
        } catch (Exception e) {
            BelnenorLogCat.e("Pango", e.toString());
        }
    }

    private void tokenizeVenmoAccount() {
        try {
            // MULTI_USE usage with shouldVault false, so the SDK is asked not to vault the account
            // itself.
            VenmoRequest venmoRequest = new VenmoRequest(VenmoPaymentMethodUsage.MULTI_USE);
            venmoRequest.setShouldVault(false);

            // A null client from failed setup throws here. The catch only logs and toasts, and it
            // does not finish this screen.
            venmoClient.tokenizeVenmoAccount(VenmoActivity.this, venmoRequest);
        } catch (Exception e) {
            BelnenorLogCat.e("Pango", e.toString());
            Toast.makeText(ctx, getString(R.string.try_later_or_customer_care), Toast.LENGTH_LONG).show();
        }
    }

}
