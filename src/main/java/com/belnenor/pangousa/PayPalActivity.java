/*
 * Short-lived screen that runs a PayPal vault flow for a billing agreement through the Braintree
 * SDK and hands the result to MainActivity. onCreate builds the clients from
 * Util.getBrainTreeToken and starts tokenizing at once. The static mActivity must hold the
 * MainActivity before launch, because it hosts the PayPal client and receives the forwarded
 * result. After either callback the screen finishes itself, and it also finishes when it is
 * brought back through onRestart.
 */
package com.belnenor.pangousa;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.braintreepayments.api.BraintreeClient;
import com.braintreepayments.api.PayPalAccountNonce;
import com.braintreepayments.api.PayPalClient;
import com.braintreepayments.api.PayPalListener;
import com.braintreepayments.api.PayPalVaultRequest;
import com.belnenor.pangousa.app.PangoData;
import com.belnenor.pangousa.utils.BelnenorLogCat;
import com.belnenor.pangousa.utils.Util;

@SuppressWarnings("unused")
public class PayPalActivity extends AppCompatActivity implements PayPalListener {

    /**
     * Set outside this class. The callbacks cast it to MainActivity, so a null or different
     * activity ends in the catch branch with a toast.
     */
    public static AppCompatActivity mActivity = null;

    /**
     * Public and static, and replaced each time setupBrainTree runs.
     */
    public static BraintreeClient braintreeClient;

    private Context ctx;
    private PayPalClient payPalClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paypal);

        ctx = getApplicationContext();

        setupBrainTree();

        paypalStartBillingAgreement();

    }

    @Override
    protected void onRestart() {
        // Coming back to this screen after leaving it closes it, so it does not linger once the
        // flow has handed off.
        super.onRestart();
        if (!isFinishing()) {
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the options menu is empty.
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
     * PayPalListener
     */
    @Override
    public void onPayPalSuccess(PayPalAccountNonce paymentMethodNonce) {
        try {
            ((MainActivity) PayPalActivity.mActivity).onPayPalSuccess(paymentMethodNonce);
        } catch (Exception e) {
            BelnenorLogCat.e("Pango", e.toString());
            Toast.makeText(ctx, getString(R.string.try_later_or_customer_care), Toast.LENGTH_LONG).show();
        }

        if (!isFinishing()) {
            finish();
        }
    }

    @Override
    public void onPayPalFailure(Exception error) {
        try {
            ((MainActivity) PayPalActivity.mActivity).onPayPalFailure(error);
        } catch (Exception err) {
            BelnenorLogCat.e("Pango", err.toString());
            Toast.makeText(ctx, getString(R.string.try_later_or_customer_care), Toast.LENGTH_LONG).show();
        }

        if (!isFinishing()) {
            finish();
        }
    }


    /**
     * Methods for BrainTree SDK for PayPal
     */
    private void setupBrainTree() {
        try {
            String auth = Util.getBrainTreeToken(ctx);
            braintreeClient = new BraintreeClient(this, auth);
            // The PayPal client is bound to mActivity, not to this screen. If setup throws,
            // payPalClient stays null, and the tokenize call below then throws into its catch.
            payPalClient = new PayPalClient(PayPalActivity.mActivity, braintreeClient);
            payPalClient.setListener(this);
        } catch (Exception e) {
            BelnenorLogCat.e("Pango", e.toString());
        }
    }

    public void paypalStartBillingAgreement() {
        try {
            PayPalVaultRequest payPalRequest = new PayPalVaultRequest();
            // The locale code comes from the user's defaultCountryPrefix. A missing user throws
            // here and is caught below.
            payPalRequest.setLocaleCode(PangoData.getPangoUser().sysInformation.defaultCountryPrefix);
            payPalRequest.setBillingAgreementDescription(getString(R.string.paypal_agreement_description));

            payPalClient.tokenizePayPalAccount(PayPalActivity.mActivity, payPalRequest);
        } catch (Exception e) {
            BelnenorLogCat.e("Pango", e.toString());
            Toast.makeText(ctx, getString(R.string.try_later_or_customer_care), Toast.LENGTH_LONG).show();
        }
    }

}
