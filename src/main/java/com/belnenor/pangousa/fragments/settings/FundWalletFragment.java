/*
 * Lets the user pick a wallet top-up package and save it, either when creating a wallet or when
 * editing an existing one. getChildView copies the user's packages into a list, may append an
 * "other amount" row and, when editing, marks the package matching the saved amount. A save click
 * stores the chosen price in packageSelectedPrice. For a new wallet it then shows a confirmation
 * dialog and routes through confirmAgainAddOrUpdateWalletInfo: it may ask for a CVV, launch the
 * 3DS web flow, or call addOrUpdateWalletInfo directly. The fields packageSelectedPrice, cvv and
 * ccInfo carry state between these steps and their asynchronous callbacks, so the view must be
 * built before any save.
 */
package com.belnenor.pangousa.fragments.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belnenor.pangousa.MainActivity;
import com.belnenor.pangousa.R;
import com.belnenor.pangousa.Web3DSActivity;
import com.belnenor.pangousa.adapters.WalletPackageAdapter;
import com.belnenor.pangousa.app.PangoData;
import com.belnenor.pangousa.firebase.EventsFirebase;
import com.belnenor.pangousa.fragments.WalletSettingsFragment;
import com.belnenor.pangousa.model.CCInfo;
import com.belnenor.pangousa.model.PangoServiceError;
import com.belnenor.pangousa.model.PangoUser;
import com.belnenor.pangousa.model.UpdateWalletResponse;
import com.belnenor.pangousa.model.WalletInfo;
import com.belnenor.pangousa.model.WalletPackage;
import com.belnenor.pangousa.model.interfaces.Parseable;
import com.belnenor.pangousa.utils.AlertUtil;
import com.belnenor.pangousa.utils.PangoServices;
import com.belnenor.pangousa.utils.BelnenorLogCat;
import com.belnenor.pangousa.utils.Util;

import java.util.ArrayList;
import java.util.List;

public class FundWalletFragment extends SettingBaseFragment implements View.OnClickListener {

    /**
     * Set to the most recently built view in getChildView and returned by getInstance; it is null
     * until a view has been built once.
     */
    private static FundWalletFragment instance;
    /**
     * Read from the fragment arguments. It picks the button label, shows or hides the auto-renew
     * row, decides whether a confirmation dialog appears and chooses the navigation after a
     * successful save.
     */
    private boolean isNewWallet = false;
    private Button save_funding_wallet;
    private Context ctx;
    private ListView fundWalletList;
    private WalletPackageAdapter adapter;
    private List<WalletPackage> walletPackageList;
    private LinearLayout ly_auto_renew;
    private TextView tvAutoRenewDescription, tvAutoRenew;
    private CheckBox checkbox_auto_renew;
    private String nonce = "";
    private boolean btAuthOk = true;
    /**
     * Captured from the adapter on a save click. The confirmation message, the 3DS query string
     * and the WalletSettingsFragment handoff all read it later, so it stays 0 until the first save
     * click.
     */
    private double packageSelectedPrice = 0;
    /**
     * Recomputed on each view creation from Util.isFlowRedSysGeneral("TOPUP"), and used to route
     * the save in confirmAgainAddOrUpdateWalletInfo.
     */
    private boolean isFlowRedSys = false;
    /**
     * Empty until the CVV popup accepts a valid entry. Once it is non-empty,
     * confirmAgainAddOrUpdateWalletInfo stops asking for a CVV, and the new-wallet success path
     * hands it to WalletSettingsFragment.
     */
    private String cvv = "";
    /**
     * Card details from a local lookup by TokenId or from the getCCInfo service. enterCVVPopup
     * dereferences it, so it must be non-null before the popup opens.
     */
    private CCInfo ccInfo;
    private WalletPackage wpOther;
    /**
     * Defaults for the "other amount" range, replaced when the server supplies a "min-max" string.
     */
    private int minAch = 35, maxAch = 1100;
    private String descAch = "";

    public static final String EXTRA_NEW_WALLET = "new_wallet";

    public static FundWalletFragment getInstance() {
        return instance;
    }


    /**
     * Keeps the attaching activity as the context. getChildView falls back to getActivity if this
     * has not run.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ctx = activity;
    }

    @Override
    protected View getChildView(LayoutInflater inflater, ViewGroup container,
                                Bundle savedInstanceState) {

        if (ctx == null) ctx = getActivity();
        instance = this;
        // getBoolean returns false when the key is absent, so a missing flag is treated as
        // editing; getArguments itself must not be null.
        isNewWallet = getArguments().getBoolean(EXTRA_NEW_WALLET);
        View v = inflater.inflate(R.layout.settings_fund_wallet, container, false);
        save_funding_wallet = (Button) v.findViewById(R.id.save_funding_wallet);
        fundWalletList = (ListView) v.findViewById(R.id.fundWalletList);
        ly_auto_renew = (LinearLayout) v.findViewById(R.id.ly_auto_renew);
        tvAutoRenew = (TextView) v.findViewById(R.id.tvAutoRenew);
        tvAutoRenewDescription = (TextView) v.findViewById(R.id.tvAutoRenewDescription);
        checkbox_auto_renew = (CheckBox) v.findViewById(R.id.checkbox_auto_renew);
        // Both labels toggle the checkbox through onClick, so tapping the text acts like tapping
        // the box.
        v.findViewById(R.id.tvAutoRenew).setOnClickListener(this);
        v.findViewById(R.id.tvAutoRenewDescription).setOnClickListener(this);

        save_funding_wallet.setText(isNewWallet ? getString(R.string.save_top_up) : getString(R.string.save));

        isFlowRedSys = Util.isFlowRedSysGeneral("TOPUP");
        // Only a starting value; the setChecked call after the list is built overrides it with the
        // saved AutoRecharge.
        checkbox_auto_renew.setChecked(false);
        // The list is a copy, so appending wpOther does not grow the user's own package list. The
        // WalletPackage objects are shared, though, so the Default and Name changes below land on
        // them too.
        walletPackageList = new ArrayList<>();
        if (PangoData.getPangoUser().walletPackage != null) {
            for (WalletPackage hp : PangoData.getPangoUser().walletPackage) {
                walletPackageList.add(hp);
            }
        }
        // With no packages only a toast is shown and adapter stays null, which makes later save
        // clicks do nothing.
        if (walletPackageList == null || walletPackageList.size() == 0) {
            Toast.makeText(ctx, getString(R.string.no_packages_found), Toast.LENGTH_SHORT).show();
        } else {
            // payment method 7 offers an extra "other amount" package
            if (PangoData.getPangoUser().walletInfo.PaymentMethod == 7) {
                minAch = 35;
                maxAch = 1100;
                // For example, "20-500" gives minAch 20 and maxAch 500. A string without a dash
                // keeps 35 and 1100, and both parts must be integers.
                if (PangoData.getPangoUser().sysInformation.amountRangeACH.contains("-")) {
                    String[] minMax = PangoData.getPangoUser().sysInformation.amountRangeACH.split("-");
                    minAch = Integer.parseInt(minMax[0]);
                    maxAch = Integer.parseInt(minMax[1]);
                }
                descAch = String.format(ctx.getString(R.string.other_amount_desc), PangoData.getPangoUser().sysInformation.currencySymbol, minAch + "");
                // Worked example with range 35..1100: an Amount of 50 gives the name symbol+"50
                // "+fund and price 50. An Amount of 20 falls outside, giving the other_amount
                // label and price 0. The int cast truncates, so 49.99 shows as 49.
                final double prize = PangoData.getPangoUser().walletInfo.Amount;
                String name = PangoData.getPangoUser().sysInformation.currencySymbol + ((int) prize) + " " + ctx.getString(R.string.fund);
                double finalPrize = prize;
                if (prize < minAch || prize > maxAch) {
                    name = ctx.getString(R.string.other_amount);
                    finalPrize = 0;
                }
                wpOther = new WalletPackage(true, false, descAch, 0, "", name, finalPrize);

                // Appended after the regular packages, so it is always the last row.
                walletPackageList.add(wpOther);

            }
            // In case edit, we select what we choose for adding wallet
            if (!isNewWallet) {

                // Preselection only happens when a positive amount is saved; otherwise every
                // package keeps its incoming Default flag.
                if (PangoData.getPangoUser().walletInfo.Amount > 0) {
                    checkbox_auto_renew.setChecked(PangoData.getPangoUser().walletInfo.AutoRecharge);
                    boolean selectedDefault = false;
                    // Only the first package whose Price equals Amount exactly gets Default; all
                    // others are cleared. For example, with packages 25 and 50 and Amount 50, the
                    // 50 row is marked.
                    for (int i = 0; i < walletPackageList.size(); i++) {
                        WalletPackage wp = walletPackageList.get(i);
                        wp.Default = wp.Price == PangoData.getPangoUser().walletInfo.Amount && !selectedDefault;
                        // The check runs before selectedDefault is updated for this row. So the
                        // last row, the other-amount row under payment method 7, is renamed only
                        // when an earlier row already matched. This stops it also showing the same
                        // fixed amount.
                        if (selectedDefault && i == walletPackageList.size() - 1 && PangoData.getPangoUser().walletInfo.PaymentMethod == 7) {
                            wp.Name = ctx.getString(R.string.other_amount);
                        }
                        selectedDefault = selectedDefault || wp.Default;
                        walletPackageList.set(i, wp);
                    }
                    // With no match outside payment method 7, the list is rebuilt from the user's
                    // packages. These are the same objects the loop just cleared, so none is
                    // flagged Default.
                    if (!selectedDefault && PangoData.getPangoUser().walletInfo.PaymentMethod != 7) {
                        walletPackageList = new ArrayList<>();
                        if (PangoData.getPangoUser().walletPackage != null) {
                            for (WalletPackage hp : PangoData.getPangoUser().walletPackage) {
                                walletPackageList.add(hp);
                            }
                        }
                    }
                }
            }
            // The adapter's getPackageSelected supplies the price on save and in
            // callWSaddOrUpdateWalletInfo.
            adapter = new WalletPackageAdapter(ctx, 0, walletPackageList);
            fundWalletList.setAdapter(adapter);
        }

        save_funding_wallet.setOnClickListener(this);
        // minBalanceToRecharge is formatted to two decimals (5 becomes "5.00") before Util adds
        // the currency symbol.
        tvAutoRenewDescription.setText(String.format(getString(R.string.when_your_balance_reaches), Util.addCurrencySymbol(String.format("%.2f", PangoData.getPangoUser().sysInformation.minBalanceToRecharge))));
        checkbox_auto_renew.setChecked(PangoData.getPangoUser().walletInfo.AutoRecharge);

        // When editing, the row is hidden but the checkbox still holds the saved AutoRecharge, and
        // that value is sent on save.
        ly_auto_renew.setVisibility(isNewWallet ? View.VISIBLE : View.GONE);

        return v;

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.save_funding_wallet: {// find selected type
                // Null when no packages were found, so the click is ignored.
                if (adapter == null) {
                    break;
                }

                packageSelectedPrice = adapter.getPackageSelected().Price;
                // A new wallet goes through the confirmation dialog and routing. An edit saves at
                // once with the current Active flag and an empty CVV, skipping the RedSys and 3DS
                // branches.
                if (isNewWallet) {
                    confirmAddOrUpdateWalletInfo();
                } else {
                    addOrUpdateWalletInfo(PangoData.getPangoUser().walletInfo.Active, packageSelectedPrice, checkbox_auto_renew.isChecked(), "");
                }

            }
            break;
            case R.id.tvAutoRenew:
            case R.id.tvAutoRenewDescription: {
                checkbox_auto_renew.setChecked(!checkbox_auto_renew.isChecked());
            }
            break;
            default:
                break;

        }

    }

    /**
     * Builds and shows the purchase confirmation; only its Confirm button moves on to
     * confirmAgainAddOrUpdateWalletInfo.
     */
    private void confirmAddOrUpdateWalletInfo() {
        if (adapter == null) return;
        final boolean autorenew = checkbox_auto_renew.isChecked();

        // For example, a price of 25 becomes "25.00" with the currency symbol added by Util.
        String price = Util.addCurrencySymbol(String.format("%.2f", packageSelectedPrice));
        String txtInstructionsWallet = PangoData.getPangoUser().sysInformation.WalletConfirmTopUp;
        // Payment method 2 maps to the PayPal label, 3 to Venmo, and anything else to card.
        String payment = getString(PangoData.getPangoUser().walletInfo.PaymentMethod == 2 ? R.string.paypal_account : PangoData.getPangoUser().walletInfo.PaymentMethod == 3 ? R.string.venmo_account : R.string.card);
        // Uses the server text WalletConfirmTopUp when present. Otherwise the local template's
        // _PRICE_ and _PAYMENT_METHOD_ markers are first rewritten to <price> and <paymentMethod>,
        // so a single replace serves both sources.
        String msg = TextUtils.isEmpty(txtInstructionsWallet) ? getResources().getString(R.string.wallet_prepayment_system).replace("_PRICE_", "<price>").replace("_PAYMENT_METHOD_", "<paymentMethod>") : txtInstructionsWallet;

        msg = msg.replace("<price>", price).replace("<paymentMethod>", payment);

        // With 3DS enabled and auto-renew ticked, a note about authorizing renewals is appended.
        if (PangoData.getPangoUser().sysInformation.enable3DS == 1 && autorenew) {
            msg += "\n" + getString(R.string.wallet_authorize_renewals);
        }

        // Reuses the start-parking dialog layout, relabelling its button to Confirm.
        View startParkingView = View.inflate(mActivity, R.layout.dialog_start_parking, null);
        ((TextView) startParkingView.findViewById(R.id.startParkingMessage)).setText(msg);
        ((TextView) startParkingView.findViewById(R.id.startParkingButton)).setText(R.string.confirm);
        // The cancel listener is empty, so backing out leaves every field unchanged and saves
        // nothing.
        final Dialog startParkingDialog = AlertUtil.getDecoratedDialog(mActivity, R.string.confirm_purchase, startParkingView, false,
                null, null, null, null,
                null, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                });
        startParkingView.findViewById(R.id.startParkingButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startParkingDialog.dismiss();
                //  add  or update wallet info
                confirmAgainAddOrUpdateWalletInfo();
            }
        });
        startParkingDialog.show();

    }

    /**
     * Routes the save by flow and payment method. It runs again after a valid CVV is entered: the
     * first pass asks for the CVV, the popup stores it, and the second pass reaches the plain
     * save.
     */
    public void confirmAgainAddOrUpdateWalletInfo() {

        if (isFlowRedSys && PangoData.getPangoUser().walletInfo.PaymentMethod == 1) {
            // A CVV is requested only when auto-renew is ticked and none has been entered yet.
            if (checkbox_auto_renew.isChecked() && TextUtils.isEmpty(cvv)) {
                // A card with no cached entry or no expiry date is fetched from the service first;
                // otherwise the popup opens straight away.
                ccInfo = Util.getCCInfoByTokenId(PangoData.getPangoUser().walletInfo.TokenId);
                if (ccInfo == null || TextUtils.isEmpty(ccInfo.expiry_date)) {
                    callWSGetCCInfoAndRequestCVV();
                } else {
                    enterCVVPopup();
                }
            } else {
                addOrUpdateWalletInfo(true, packageSelectedPrice, checkbox_auto_renew.isChecked(), "");
            }
        } else if (PangoData.getPangoUser().sysInformation.enable3DS == 1 && PangoData.getPangoUser().walletInfo.PaymentMethod == 1) {
            getCCInfo3DS();
        } else {
            addOrUpdateWalletInfo(true, packageSelectedPrice, checkbox_auto_renew.isChecked(), "");
        }
    }

    /**
     * Sends the wallet to the service and, on status 1, updates the cached user and navigates. Any
     * other status shows the server message.
     */
    private void addOrUpdateWalletInfo(boolean active, final double price, final boolean autoRenew, String cvv) {
        setLoading(true);
        boolean autoRenewL = autoRenew;
        // Payment method 7 forces auto-recharge off, both in the cached wallet and in the request.
        if (PangoData.getPangoUser().walletInfo.PaymentMethod == 7) {
            PangoData.getPangoUser().walletInfo.AutoRecharge = false;
            autoRenewL = false;
        }

        // Keeps the existing wallet Id, TokenId and PaymentMethod, so the service updates the same
        // wallet; the other text fields are sent empty.
        final WalletInfo walletInfo = new WalletInfo(PangoData.getPangoUser().account_id, active,
                "",
                "",
                price, autoRenewL, PangoData.getPangoUser().walletInfo.Id, // id
                "",
                PangoData.getPangoUser().walletInfo.TokenId,
                PangoData.getPangoUser().walletInfo.PaymentMethod
        );
        final boolean finalAutoRenewL = autoRenewL;
        PangoServices.addOrUpdateWalletInfo(ctx, walletInfo,
                PangoData.getDeviceData(), cvv,
                new PangoServices.PangoModelListener() {

                    @Override
                    public void onServiceSuccess(PangoServices.Services service,
                                                 List<? extends Parseable> result) {
                        // Loading is cleared before the visibility check, so the spinner stops
                        // even if the user has left the screen.
                        setLoading(false);
                        if (!isVisible()) {
                            return;
                        }
                        // The first result item is taken as the response.
                        UpdateWalletResponse updateWalletResponse = (UpdateWalletResponse) result.get(0);
                        if (updateWalletResponse.getStatus() == 1) {
                            EventsFirebase.createEvent(EventsFirebase.ADD_OR_UPDATE_WALLET,
                                    "account_id", PangoData.getPangoUser()
                                            .account_id);
                            // The cached wallet is replaced by the one just sent, with the Id
                            // taken from the response.
                            PangoData.getPangoUser().walletInfo = walletInfo;
                            PangoData.getPangoUser().walletInfo.Id = updateWalletResponse.getId();
                            if (PangoData.getPangoUser().canPark != 1) {
                                PangoData.getPangoUser().canPark = 1;
                            }

                            // For a new wallet on the RedSys flow with 3DS, the top-up is handed
                            // to a fresh WalletSettingsFragment with price, auto-renew and CVV.
                            // That fragment gets topUpOnLoad set, and the return skips the toast
                            // and the pops below.
                            if (isNewWallet) {
                                if (isFlowRedSys && PangoData.getPangoUser().sysInformation.enable3DS == 1) {
                                    MainActivity.walletSettingsFragment = new WalletSettingsFragment();
                                    MainActivity.walletSettingsFragment.packageSelectedPrice = packageSelectedPrice;
                                    MainActivity.walletSettingsFragment.autoRenew = finalAutoRenewL;
                                    MainActivity.walletSettingsFragment.cvv = FundWalletFragment.this.cvv;
                                    MainActivity.walletSettingsFragment.topUpOnLoad = true;
                                    parent.addSimpleFragment(MainActivity.walletSettingsFragment, R.string
                                            .wallet_settings, 0);
                                    return;

                                } else {
                                    // Otherwise the chosen price becomes the local balance and
                                    // summary at once. callWSGetUserInfo then replaces the cached
                                    // user whenever its reply arrives.
                                    PangoData.getPangoUser().walletInfo.Amount = price;
                                    PangoData.getPangoUser().balance = (float) price;
                                    PangoData.updateSummary();
                                    callWSGetUserInfo();
                                }
                            }
                        }

                        // Falls back to the generic error text when the server sends no message.
                        String msg = getString(R.string.unknown_error);
                        if (updateWalletResponse != null && !TextUtils.isEmpty(updateWalletResponse.getMessage())) {
                            msg = updateWalletResponse.getMessage();
                        }
                        if (updateWalletResponse.getStatus() == 1) {
                            Toast.makeText(mActivity, msg, Toast.LENGTH_LONG).show();
                            // A new wallet clears the fragment stack. An edit pops two fragments
                            // and pushes a fresh WalletSettingsFragment.
                            if (isNewWallet) {
                                parent.popAllFragments();
                            } else {
                                parent.popFragment();
                                parent.popFragment();
                                MainActivity.walletSettingsFragment = new WalletSettingsFragment();
                                parent.addSimpleFragment(MainActivity.walletSettingsFragment, R.string
                                        .wallet_settings, 0);
                            }

                        } else {
                            AlertUtil.showPopupMessage(
                                    mActivity,
                                    msg);
                        }
                    }

                    @Override
                    public void onServiceError(PangoServices.Services service,
                                               PangoServiceError error) {
                        BelnenorLogCat.d("Jordan", error.toString());
                        setLoading(false);

                        // Status 540 shows a maintenance dialog whose OK button calls goToInit,
                        // even when this fragment is hidden. Other errors are dropped when hidden.
                        if (error != null && error.getStatus() == 540) {
                            AlertUtil.getDecoratedDialogMaintenance(
                                    ctx,
                                    1,
                                    R.string.app_name,
                                    error.getErrorMessage(),
                                    false,
                                    R.string.ok,
                                    null,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            dialog.dismiss();
                                            ((MainActivity) getActivity()).goToInit();
                                        }
                                    },
                                    null,
                                    null,
                                    false, false
                            ).show();
                        } else {
                            if (!isVisible()) {
                                return;
                            }

                            AlertUtil.getDecoratedDialog(
                                    ctx,
                                    1,
                                    R.string.app_name,
                                    error.toString(),
                                    false,
                                    R.string.ok,
                                    null,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            dialog.dismiss();
                                        }
                                    },
                                    null,
                                    null,
                                    false).show();
                        }
                    }
                });
    }

    /**
     * Fetches the card's details and starts Web3DSActivity to run the top-up in a web page. From
     * confirmAgainAddOrUpdateWalletInfo the RedSys flag is always off here, so 1 is sent.
     */
    private void getCCInfo3DS() {
        setLoading(true);

        PangoServices.getCCInfo(mActivity,
                PangoData.getPangoUser().walletInfo.TokenId,
                isFlowRedSys ? 2 : 1,
                new PangoServices.PangoModelListener() {
                    @Override
                    public void onServiceSuccess(PangoServices.Services service, List<? extends Parseable> result) {
                        setLoading(false);
                        // A null result ends quietly with no message; a null first item shows
                        // get_card_ko.
                        if (result == null) return;
                        ccInfo = (CCInfo) result.get(0);
                        if (ccInfo == null) {
                            Toast.makeText(mActivity,
                                    getString(R.string.get_card_ko), Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // Worked example: token t, price 25.0 and ticked auto-renew give
                        // cardTokenize=t&amount=25.0&…&challengeRequested=1. Names and zip are
                        // URL-encoded with Uri.encode; the token is inserted as is.
                        String param = "cardTokenize=%s" +
                                "&amount=%s" +
                                "&firstName=%s" +
                                "&lastName=%s" +
                                "&zipCode=%s" +
                                "&challengeRequested=%s";

                        param = String.format(param, ccInfo.tokenizedCard, packageSelectedPrice, Uri.encode(ccInfo.first_name),
                                Uri.encode(ccInfo.last_name), Uri.encode(ccInfo.zip_code), checkbox_auto_renew.isChecked() ? "1" : "0");

                        // This path does not call addOrUpdateWalletInfo itself. It passes
                        // operation 3, the server's _3DSWebTopUp URL, the query string, the amount
                        // and the auto-renew flag to the activity.
                        Intent intent = new Intent(getActivity(), Web3DSActivity.class);
                        intent.putExtra("operation", 3);
                        intent.putExtra("url", PangoData.getPangoUser().sysInformation._3DSWebTopUp);
                        intent.putExtra("param", param);

                        intent.putExtra("amount", packageSelectedPrice);
                        intent.putExtra("autoRenew", checkbox_auto_renew.isChecked());
                        getActivity().startActivity(intent);
                    }

                    @Override
                    public void onServiceError(PangoServices.Services service, PangoServiceError error) {
                        setLoading(false);
                        // Same split as the save errors: 540 goes to the maintenance dialog, other
                        // errors show get_card_ko only while the fragment is added.
                        if (error != null && error.getStatus() == 540) {
                            AlertUtil.getDecoratedDialogMaintenance(
                                    getActivity(),
                                    1,
                                    R.string.app_name,
                                    error.getErrorMessage(),
                                    false,
                                    R.string.ok,
                                    null,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            dialog.dismiss();
                                            ((MainActivity) getActivity()).goToInit();
                                        }
                                    },
                                    null,
                                    null,
                                    false, false
                            ).show();
                        } else if (isAdded()) {
                            AlertUtil.showPopupMessage(mActivity,
                                    getString(R.string.get_card_ko));
                        }
                    }
                });
    }

    /**
     * Refreshes the cached user after a top-up. A null result or item leaves the cache unchanged,
     * and errors are only logged.
     */
    public void callWSGetUserInfo() {
        PangoServices.getUserInfo(new PangoServices.PangoModelListener() {
            @Override
            public void onServiceSuccess(PangoServices.Services service, List<? extends Parseable> result) {
                if (result != null) {
                    PangoUser pangoUser = (PangoUser) result.get(0);
                    if (pangoUser != null) {
                        PangoData.setPangoUser(pangoUser);
                    }
                }
            }

            @Override
            public void onServiceError(PangoServices.Services service, PangoServiceError e) {
                BelnenorLogCat.d("Pango", e.toString());
            }
        });

    }

    /**
     * Fetches card details only to fill the CVV popup, which is opened on success.
     */
    private void callWSGetCCInfoAndRequestCVV() {
        setLoading(true);

        PangoServices.getCCInfo(mActivity,
                PangoData.getPangoUser().walletInfo.TokenId,
                isFlowRedSys ? 2 : 1,
                new PangoServices.PangoModelListener() {
                    @Override
                    public void onServiceSuccess(PangoServices.Services service, List<? extends Parseable> result) {
                        setLoading(false);
                        // As in the 3DS fetch, a null list aborts silently while a null card shows
                        // a toast.
                        if (result == null) return;
                        ccInfo = (CCInfo) result.get(0);
                        if (ccInfo == null) {
                            Toast.makeText(mActivity,
                                    getString(R.string.get_card_ko), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        enterCVVPopup();
                    }

                    @Override
                    public void onServiceError(PangoServices.Services service, PangoServiceError error) {
                        setLoading(false);
                        // 540 shows the maintenance dialog leading to goToInit; other errors show
                        // get_card_ko while added.
                        if (error != null && error.getStatus() == 540) {
                            AlertUtil.getDecoratedDialogMaintenance(
                                    getActivity(),
                                    1,
                                    R.string.app_name,
                                    error.getErrorMessage(),
                                    false,
                                    R.string.ok,
                                    null,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            dialog.dismiss();
                                            ((MainActivity) getActivity()).goToInit();
                                        }
                                    },
                                    null,
                                    null,
                                    false, false
                            ).show();
                        } else if (isAdded()) {
                            AlertUtil.showPopupMessage(mActivity,
                                    getString(R.string.get_card_ko));
                        }
                    }
                });
    }

    /**
     * Shows last four digits, expiry and nickname from ccInfo and collects a CVV.
     */
    private void enterCVVPopup() {

        View cvvView = View.inflate(mActivity, R.layout.dialog_enter_cvv, null);
        final TextView lblCC = (TextView) cvvView.findViewById(R.id.lblCC);
        final TextView lblDate = (TextView) cvvView.findViewById(R.id.lblDate);
        final TextView lblNickname = (TextView) cvvView.findViewById(R.id.lblNickname);
        final EditText txtCvv = (EditText) cvvView.findViewById(R.id.txtCvv);
        Button btnOk = (Button) cvvView.findViewById(R.id.btnOk);


        lblCC.setText(getString(R.string.credit_card) + ": " + getString(R.string.cc_prefix) + " " + ccInfo.last_4_digits);
        lblDate.setText(getString(R.string.expiration_date) + ": " + ccInfo.expiry_date);
        lblNickname.setText(getString(R.string.nickname) + ": " + ccInfo.nickname);
        // Clears any earlier entry and puts the cursor at the end.
        txtCvv.setText("");
        txtCvv.setSelection(txtCvv.getText().length());

        // Cancelable, so dismissing leaves cvv empty and nothing is saved.
        final Dialog getCvv = AlertUtil.getDecoratedDialog(
                mActivity,
                R.string.cvv_card,
                cvvView,
                true,
                null,
                null);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A valid CVV is stored and the routing re-entered, which now skips the CVV
                // request. An invalid one keeps the dialog open and shows an error.
                if (Util.isValidCVV(txtCvv.getText().toString())) {
                    cvv = txtCvv.getText().toString();
                    getCvv.dismiss();
                    confirmAgainAddOrUpdateWalletInfo();
                } else {
                    AlertUtil.showPopupMessage(
                            mActivity,
                            getString(R.string.cvv_not_numeric));
                }

            }
        });
        getCvv.show();

    }

    /**
     * Public entry that saves with the adapter's current selection, passing nonce in the CVV
     * argument. It reads the price from the adapter rather than packageSelectedPrice, so the
     * adapter must be non-null.
     */
    public void callWSaddOrUpdateWalletInfo(String nonce) {

        addOrUpdateWalletInfo(PangoData.getPangoUser().walletInfo.Active, adapter.getPackageSelected().Price, checkbox_auto_renew.isChecked(), nonce);
    }

}
