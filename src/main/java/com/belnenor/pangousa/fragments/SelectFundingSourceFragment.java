/*
 * Shows the user's wallet funding sources as a sectioned list and lets the user choose, add or
 * link one. After that it either saves the choice to the server or moves on to funding the wallet.
 * reloadTable rebuilds the rows from the global user in PangoData. rowSelected sends a tapped row
 * to a card form, a PayPal or Venmo flow, a university-card picker or the bank-link web view.
 * selectFundWallet commits the row marked default, and the flow callbacks post new accounts, then
 * call finishSelectFundingSource. All of these share the user's walletInfo PaymentMethod and
 * TokenId, which decide the default row on the next rebuild.
 */
package com.belnenor.pangousa.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.braintreepayments.api.BraintreeClient;
import com.braintreepayments.api.PayPalAccountNonce;
import com.braintreepayments.api.PostalAddress;
import com.braintreepayments.api.UserCanceledException;
import com.braintreepayments.api.VenmoAccountNonce;
import com.belnenor.pangousa.MainActivity;
import com.belnenor.pangousa.R;
import com.belnenor.pangousa.adapters.SelectFundingAdapter;
import com.belnenor.pangousa.app.PangoData;
import com.belnenor.pangousa.firebase.EventsFirebase;
import com.belnenor.pangousa.fragments.settings.FundWalletFragment;
import com.belnenor.pangousa.model.CCInfo;
import com.belnenor.pangousa.model.PangoServiceError;
import com.belnenor.pangousa.model.PangoUser;
import com.belnenor.pangousa.model.PaymentMethod;
import com.belnenor.pangousa.model.PaypalInfo;
import com.belnenor.pangousa.model.UnivCardInfo;
import com.belnenor.pangousa.model.UniversityCard;
import com.belnenor.pangousa.model.UpdatePaypalResponse;
import com.belnenor.pangousa.model.UpdateUnivCardResponse;
import com.belnenor.pangousa.model.UpdateVenmoResponse;
import com.belnenor.pangousa.model.UpdateWalletResponse;
import com.belnenor.pangousa.model.VenmoInfo;
import com.belnenor.pangousa.model.WalletInfo;
import com.belnenor.pangousa.model.WalletPackage;
import com.belnenor.pangousa.model.interfaces.Parseable;
import com.belnenor.pangousa.utils.AlertUtil;
import com.belnenor.pangousa.utils.PangoServices;
import com.belnenor.pangousa.utils.BelnenorLogCat;
import com.belnenor.pangousa.utils.Util;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Acts as its own listener for the button, the list rows, the university picker, the university
 * session callback and the bank-link web view. Callers in MainActivity and AlertUtil therefore
 * pass this fragment back in. Each callback reads or writes the same global user held by
 * PangoData.
 */
public class SelectFundingSourceFragment extends PangoSimpleFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener, AlertUtil.OnUniversityPickerSelectedListener,
        MainActivity.OnUniversitySessionListener, MainActivity.OnACHListener {

    /**
     * Filled from the hosting activity in getChildView the first time the view is built.
     * reloadTable passes it to the adapter, so it is null until the view exists.
     */
    private Context ctx;
    /**
     * Its value is the same string as the "save_select" argument key read in getChildView. It
     * names the argument that switches the fragment into save mode.
     */
    public static final String EXTRA_SAVE_SELECT = "save_select";
    /**
     * Its value is the same string as the "should_go_to_ach" argument key read in getChildView.
     * When true and bank linking is enabled, the bank row is opened automatically.
     */
    public static final String EXTRA_SHOUD_GO_TO_ACH = "should_go_to_ach";

    /**
     * Holds the rows handed to the adapter in display order, section headers included. reloadTable
     * replaces it with a new list, so the adapter never sees rows from an earlier build.
     */
    private ArrayList<PaymentMethod> paymentMethodsArray = new ArrayList<>();
    private ListView selectFundingList;
    private SelectFundingAdapter adapter;
    private Button select_fund_wallet;
    private CCInfo ccInfo;
    /**
     * Holds the row last tapped or committed. Its getType() value picks the branch in rowSelected
     * and selectFundWallet.
     */
    private PaymentMethod paymentMethod;
    /**
     * Adapter index of the chosen row, with -1 meaning none. showPaymentCC leaves it at the last
     * default row it adds, and selectFundWallet recomputes it from the adapter.
     */
    public int positionSelected;
    /**
     * Holds the university chosen in the picker. onUniversitySession reads its id and name, so it
     * must be set before the session callback arrives.
     */
    private UniversityCard universitySel;
    /**
     * Compared case-insensitively with the text of R.string.save. A match means finishing saves
     * the wallet to the server instead of opening the fund-wallet screen.
     */
    private String saveSelect = "";
    private boolean shouldGoToAch = false;
    private int REQUEST_CODE = 1;
    /**
     * Type of the flow now in progress: 2 for PayPal, 3 for Venmo, 5 or the committed row's type
     * otherwise. The success callbacks copy it into walletInfo.PaymentMethod.
     */
    private int paymentMethodSel = 1;
    private String clientTokenBT;
    /**
     * Created at most once, in setupBrainTree, from the token fetched there. Later calls reuse it
     * even if a new token is fetched.
     */
    private BraintreeClient braintreeClient;
    private String nonce = "";
    /**
     * Set while a Braintree connection is being set up. The PayPal, Venmo and type 5 branches
     * ignore taps while it is true, and onResume clears it.
     */
    private boolean connectingBT = false;

    /**
     * Seeds a placeholder row with type and token -1 so that paymentMethod is never null before
     * the view is built. getChildView replaces it with the wallet's current method.
     */
    public SelectFundingSourceFragment() {
        paymentMethod = new PaymentMethod(-1, "", false, -1, "");
        positionSelected = -1;
        this.clientTokenBT = "";
        this.nonce = "";
    }

    public void onResume() {
        super.onResume();
        // Rebuilding on every resume picks up accounts added on screens pushed on top of this one.
        // An example is a card saved in CreditCardFragment.
        this.reloadTable();
        // Returning to the screen means any Braintree hand-off has ended, so rows are tappable
        // again.
        this.connectingBT = false;
    }

    @Override
    protected View getChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_select_funding_source, container, false);

        if (this.ctx == null) {
            this.ctx = this.getActivity();
        }

        this.selectFundingList = (ListView) view.findViewById(R.id.selectFundingList);
        this.select_fund_wallet = (Button) view.findViewById(R.id.select_fund_wallet);
        // getArguments() must be non-null here, since both reads dereference it. Missing keys fall
        // back to "" and false.
        this.saveSelect = this.getArguments().getString("save_select", "");
        this.shouldGoToAch = this.getArguments().getBoolean("should_go_to_ach", false);
        this.select_fund_wallet.setOnClickListener(this);
        // The button reads "save" only in save mode; otherwise it reads select_fund_wallet.
        this.select_fund_wallet.setText(this.getString(
                !this.saveSelect.equalsIgnoreCase(this.getString(R.string.save)) ? R.string.select_fund_wallet : R.string.save));
        // Starts from the method and token already stored in the user's wallet. Committing without
        // tapping a row therefore keeps the current source.
        this.paymentMethod = new PaymentMethod(PangoData.getPangoUser().walletInfo.PaymentMethod, "", true,
                PangoData.getPangoUser().walletInfo.TokenId, "");
        // Position 1 is the bank row, because showPaymentCC adds the bank header at 0 and the bank
        // row at 1 whenever enableACH is 1. The same flag is checked here.
        if (this.shouldGoToAch && PangoData.getPangoUser().sysInformation.enableACH == 1) {
            // Cleared before posting, so only this one delayed click is queued for this build of
            // the view.
            this.shouldGoToAch = false;
            Handler handler = new Handler();
            // The click is posted 250 ms later so the list has time to lay out its children.
            // getChildAt(1) only returns a view once rows exist, and the adapter is set in
            // reloadTable from onResume, after this method.
            handler.postDelayed(new Runnable() {
                public void run() {
                    BelnenorLogCat.v("Pango", "postDelayed shouldGoToAch");
                    SelectFundingSourceFragment.this.selectFundingList.performItemClick(
                            SelectFundingSourceFragment.this.selectFundingList.getChildAt(1), 1,
                            SelectFundingSourceFragment.this.selectFundingList.getAdapter().getItemId(1));
                }
            }, 250L);
        }

        return view;
    }

    public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
        // The list's tap goes straight to rowSelected. Other code can route the same selection by
        // calling rowSelected with an index.
        this.rowSelected(position);
    }

    /**
     * Needs selectFundingList and ctx, so it works only after getChildView has run. Each call
     * builds a fresh row list and adapter and re-registers this fragment as the row listener.
     */
    public void reloadTable() {
        BelnenorLogCat.v("Pango", "reloadTable");
        this.paymentMethodsArray = new ArrayList();
        this.showPaymentCC();
        this.adapter = new SelectFundingAdapter(this.ctx, this, 0, this.paymentMethodsArray);
        this.selectFundingList.setAdapter(this.adapter);
        this.selectFundingList.setOnItemClickListener(this);
    }

    public void goToInit() {
        ((MainActivity) this.getActivity()).goToInit();
    }

    /**
     * Routes a tapped row by its type. Type 2 opens PayPal, 3 opens Venmo, 5 starts Braintree
     * setup, 6 and 8 open the university picker, and 7 opens the bank-link web view. Every other
     * type, such as card rows (1) and the add-card row (9), goes to getCreditCardInfo. Only the
     * PayPal, Venmo and type 5 branches are blocked while connectingBT is set.
     */
    public void rowSelected(int position) {
        BelnenorLogCat.v("Pango", "SelectFundingSourceFragment rowSelected position: " + position);
        ((MainActivity) this.mActivity).checkIfUploadDebugFile();
        this.positionSelected = position;
        // The adapter supplies the row object for the index. Header rows return an object too, so
        // the null check only skips positions with no item.
        this.paymentMethod = (PaymentMethod) this.adapter.getItem(position);
        if (this.paymentMethod != null) {
            switch (this.paymentMethod.getType()) {
                default:
                    this.getCreditCardInfo(this.paymentMethod);
                    break;
                case 2:
                    if (this.connectingBT) {
                        break;
                    }

                    this.paymentMethodSel = 2;
                    // Clearing the stored nonce makes selectFundWallet treat PayPal as unlinked
                    // until a new nonce or email arrives.
                    PangoData.getPangoUser().paypalInfo.nonce = "";
                    ((MainActivity) this.mActivity).goToPayPal();
                    break;
                case 3:
                    if (this.connectingBT) {
                        break;
                    }

                    this.paymentMethodSel = 3;
                    // Clears the Venmo nonce for the same reason as PayPal.
                    PangoData.getPangoUser().venmoInfo.nonce = "";
                    ((MainActivity) this.mActivity).goToVenmo();
                    break;
                case 5:
                    if (this.connectingBT) {
                        break;
                    }

                    this.paymentMethodSel = 5;
                    // Clears the stored nonce for this type before setupBrainTree sets
                    // connectingBT.
                    PangoData.getPangoUser().googlePayInfo.nonce = "";
                    this.setupBrainTree();
                    break;
                case 6:
                case 8:
                    // Used both for a linked university card (6) and for the placeholder row (8).
                    // The choice arrives later in onUniversityPickerSelected.
                    AlertUtil.showUniversityPickerDialog(this.mActivity, this.getString(R.string.choose_university),
                            R.string.ok, PangoData.universityCards, SelectFundingSourceFragment.this);
                    break;
                case 7:
                    // Holds a raw token as the fallback. If URL encoding throws, the earlier raw
                    // token from this line is sent unencoded.
                    String sessionId = Util.generateSessionToken();

                    try {
                        sessionId = URLEncoder.encode(Util.generateSessionToken(), "UTF-8");
                    } catch (Exception e) {
                        BelnenorLogCat.e("Pango", e.toString());
                    }

                    // Appends the token as a query parameter. For example, a urlACH of U and an
                    // encoded token T give U?sessionToken=T.
                    String url = PangoData.getPangoUser().sysInformation.urlACH + "?sessionToken=" + sessionId;
                    ((MainActivity) this.mActivity).showPSAPopUpWebview(url, 0, "0", false, true, null,
                            this);
            }

        }
    }

    /**
     * Only the fund-wallet button is handled; any other view id does nothing.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.select_fund_wallet:
                this.selectFundWallet();
            default:
        }
    }

    /**
     * Commits the row the adapter marks default rather than the last tapped row. If no row is
     * marked default, a prompt asks the user to pick a source and nothing changes.
     */
    public void selectFundWallet() {
        this.positionSelected = -1;

        // Stops at the first default row. Headers and later default rows are skipped once one is
        // found.
        for (int i = 0; i < this.adapter.getCount(); ++i) {
            if (this.adapter.getItem(i) != null && ((PaymentMethod) this.adapter.getItem(i)).isDefault()) {
                this.positionSelected = i;
                break;
            }
        }

        if (this.positionSelected < 0) {
            AlertUtil.showPopupMessage(this.mActivity, this.getString(R.string.please_select_funding_source));
        } else {
            this.paymentMethod = (PaymentMethod) this.adapter.getItem(this.positionSelected);
            // When moving off bank funding (7) to another type, the wallet amount is reset from
            // the wallet packages. This runs only when the package list is non-empty.
            if (PangoData.getPangoUser().walletInfo.PaymentMethod == 7 && this.paymentMethod.getType() != 7
                    && PangoData.getPangoUser().walletPackage != null && PangoData.getPangoUser().walletPackage.size() > 0) {
                // Starts with the first package, then takes the last package flagged Default. For
                // example, prices 10, 20 (Default) and 30 give 20, and with no Default flag the
                // amount is 10.
                WalletPackage walletBestChoice = (WalletPackage) PangoData.getPangoUser().walletPackage.get(0);
                Iterator defaultWallet = PangoData.getPangoUser().walletPackage.iterator();

                while (defaultWallet.hasNext()) {
                    WalletPackage wp = (WalletPackage) defaultWallet.next();
                    if (wp.Default) {
                        walletBestChoice = wp;
                    }
                }

                PangoData.getPangoUser().walletInfo.Amount = walletBestChoice.Price;
            }

            // Card (1), university card (6) and bank (7) rows are committed directly with the
            // row's token. Types not covered by any branch here, such as 8 or 9, leave the wallet
            // unchanged.
            if (this.paymentMethod.getType() == 1) {
                this.paymentMethodSel = 1;
                PangoData.getPangoUser().walletInfo.PaymentMethod = this.paymentMethod.getType();
                PangoData.getPangoUser().walletInfo.TokenId = this.paymentMethod.getTokenId();
                this.finishSelectFundingSource();
            } else if (this.paymentMethod.getType() == 6) {
                this.paymentMethodSel = 6;
                PangoData.getPangoUser().walletInfo.PaymentMethod = this.paymentMethod.getType();
                PangoData.getPangoUser().walletInfo.TokenId = this.paymentMethod.getTokenId();
                this.finishSelectFundingSource();
            } else if (this.paymentMethod.getType() == 7) {
                this.paymentMethodSel = 7;
                PangoData.getPangoUser().walletInfo.PaymentMethod = this.paymentMethod.getType();
                PangoData.getPangoUser().walletInfo.TokenId = this.paymentMethod.getTokenId();
                this.finishSelectFundingSource();
            } else if (this.paymentMethod.getType() == 2) {
                this.paymentMethodSel = 2;
                // PayPal counts as unlinked only when both the stored email and the nonce are
                // empty. In that case the PayPal flow starts, and its success callback commits
                // later.
                if (TextUtils.isEmpty(PangoData.getPangoUser().paypalInfo.email)
                        && TextUtils.isEmpty(PangoData.getPangoUser().paypalInfo.nonce)) {
                    if (this.connectingBT) {
                        return;
                    }

                    ((MainActivity) this.mActivity).goToPayPal();
                } else {
                    PangoData.getPangoUser().walletInfo.PaymentMethod = 2;
                    // A linked PayPal account is committed with its stored account Id as the
                    // wallet token, not the row's token.
                    PangoData.getPangoUser().walletInfo.TokenId = PangoData.getPangoUser().paypalInfo.Id;
                    this.finishSelectFundingSource();
                }
            } else if (this.paymentMethod.getType() == 3) {
                this.paymentMethodSel = 3;
                // Venmo counts as unlinked only when both username and nonce are empty. Otherwise
                // the stored Venmo Id becomes the wallet token.
                if (TextUtils.isEmpty(PangoData.getPangoUser().venmoInfo.username)
                        && TextUtils.isEmpty(PangoData.getPangoUser().venmoInfo.nonce)) {
                    if (this.connectingBT) {
                        return;
                    }

                    ((MainActivity) this.mActivity).goToVenmo();
                } else {
                    PangoData.getPangoUser().walletInfo.PaymentMethod = 3;
                    PangoData.getPangoUser().walletInfo.TokenId = PangoData.getPangoUser().venmoInfo.Id;
                    this.finishSelectFundingSource();
                }
            }

        }
    }

    /**
     * Last step after walletInfo has been updated. In save mode it posts the wallet to the server.
     * Otherwise it pushes FundWalletFragment with new_wallet set, so the wallet is funded on the
     * next screen.
     */
    public void finishSelectFundingSource() {
        if (this.saveSelect.equalsIgnoreCase(this.getString(R.string.save))) {
            this.addOrUpdateWalletInfo("");
        } else {
            FundWalletFragment fundWalletFragment = new FundWalletFragment();
            Bundle args = new Bundle();
            args.putBoolean("new_wallet", true);
            fundWalletFragment.setArguments(args);
            this.parent.addSimpleFragment(fundWalletFragment, R.string.fund_wallet, 0);
        }

    }

    /**
     * Builds every row in a fixed order, where each header precedes its rows. The order is the
     * bank header and row, the card header, cards and an optional add-card row, then the
     * other-methods header with PayPal and Venmo. The university header and row come last. Nothing
     * is added when the user or its ccInfo list is null, which leaves an empty list.
     */
    private void showPaymentCC() {
        if (PangoData.getPangoUser() != null && PangoData.getPangoUser().ccInfo != null) {
            int numCCInfo = PangoData.getPangoUser().ccInfo.size();
            String ccLabel;
            String accountNumber;
            boolean isDefault;
            if (PangoData.getPangoUser().sysInformation.enableACH == 1) {
                ccLabel = this.getString(R.string.ach_bank);
                // With a first name on file, the label gets a second line such as "A B
                // (****1234)", built from the name and the stored AccountNumber.
                if (!TextUtils.isEmpty(PangoData.getPangoUser().ACHInfo.FirstName)) {
                    accountNumber = PangoData.getPangoUser().ACHInfo.FirstName + " "
                            + PangoData.getPangoUser().ACHInfo.LastName + " (****"
                            + PangoData.getPangoUser().ACHInfo.AccountNumber + ")";
                    ccLabel = ccLabel + "\n" + accountNumber;
                }

                // An account that is active but not yet allowed to purchase is labelled pending.
                if (PangoData.getPangoUser().ACHInfo.Active && !PangoData.getPangoUser().ACHInfo.AllowPurchase) {
                    ccLabel = ccLabel + " " + this.ctx.getString(R.string.pending);
                }

                isDefault = false;
                // The bank row is default only when the wallet method is 7 and a non-zero token is
                // stored.
                if (PangoData.getPangoUser().walletInfo.PaymentMethod == 7
                        && PangoData.getPangoUser().walletInfo.TokenId != 0) {
                    isDefault = true;
                }

                // This header sits at index 0 and the bank row at index 1, which the delayed
                // auto-click in getChildView relies on.
                this.paymentMethodsArray.add(new PaymentMethod(PaymentInfoFragment.PM_HEADER, this.getString(R.string.ach_link_bank), false, 0, ""));
                this.paymentMethodsArray.add(new PaymentMethod(7, ccLabel, isDefault, PangoData.getPangoUser().ACHInfo.Id, ""));
                if (isDefault) {
                    this.positionSelected = this.paymentMethodsArray.size() - 1;
                }
            }

            ccLabel = this.getString(R.string.cc_prefix);
            accountNumber = null;
            isDefault = false;
            this.paymentMethodsArray.add(new PaymentMethod(PaymentInfoFragment.PM_HEADER, this.getString(R.string.credit_debit_cards), false, 0, ""));
            int ccDigitsCount = 0;

            int paymentOption;
            for (paymentOption = 0; paymentOption < numCCInfo; ++paymentOption) {
                CCInfo info = (CCInfo) PangoData.getPangoUser().ccInfo.get(paymentOption);
                // Cards without stored last four digits are left out of the list and of
                // ccDigitsCount.
                if (info != null && !TextUtils.isEmpty(info.last_4_digits)) {
                    // A nickname wins over the prefix-plus-digits label, which would read, for
                    // example, the cc_prefix text followed by 4242.
                    if (!TextUtils.isEmpty(info.nickname)) {
                        accountNumber = info.nickname;
                    } else {
                        accountNumber = ccLabel + " " + info.last_4_digits;
                    }

                    if (!TextUtils.isEmpty(info.last_4_digits)) {
                        // && binds tighter than ||. A card is therefore default when it matches
                        // the wallet token, or when it is the only card and the wallet method is
                        // not 2, 3 or 6. For example, a single card with wallet method 7 is marked
                        // default.
                        isDefault = numCCInfo == 1 && PangoData.getPangoUser().walletInfo.PaymentMethod != 2
                                && PangoData.getPangoUser().walletInfo.PaymentMethod != 3
                                && PangoData.getPangoUser().walletInfo.PaymentMethod != 6
                                || PangoData.getPangoUser().walletInfo.TokenId == info.tokenId;
                        this.paymentMethodsArray.add(new PaymentMethod(1, accountNumber, isDefault, info.tokenId, ""));
                        // The card's own isDefault flag moves positionSelected here, independently
                        // of the row flag computed above.
                        if (info.isDefault) {
                            this.positionSelected = this.paymentMethodsArray.size() - 1;
                        }

                        ++ccDigitsCount;
                    }
                }
            }

            paymentOption = PangoData.getPaymentOption();
            // The add-card row appears when no card has digits, or when the payment option is 3 or
            // 4 and fewer than MaxCC cards are listed. With 2 cards and MaxCC 3, option 3 shows it
            // but option 1 does not.
            if (ccDigitsCount == 0 || (paymentOption == 3 || paymentOption == 4)
                    && ccDigitsCount < PangoData.getPangoUser().sysInformation.MaxCC) {
                this.paymentMethodsArray.add(new PaymentMethod(9, this.getString(R.string.credit_debit_card), false, 0, ""));
            }

            this.paymentMethodsArray.add(new PaymentMethod(PaymentInfoFragment.PM_HEADER, this.getString(R.string.other_topup_methods), false, 0, ""));
            // The PayPal row appears only when enabled, with the linked email on a second line if
            // known. It carries the stored PayPal Id as its token.
            if (PangoData.getPangoUser().sysInformation.enablePaypal == 1) {
                accountNumber = this.getString(R.string.paypal);
                if (!TextUtils.isEmpty(PangoData.getPangoUser().paypalInfo.email)) {
                    accountNumber = accountNumber + "\n" + PangoData.getPangoUser().paypalInfo.email;
                }

                isDefault = false;
                // The PayPal row is default only when the wallet method is 2 with a non-zero
                // token.
                if (PangoData.getPangoUser().walletInfo.PaymentMethod == 2
                        && PangoData.getPangoUser().walletInfo.TokenId != 0) {
                    isDefault = true;
                }

                this.paymentMethodsArray.add(new PaymentMethod(2, accountNumber, isDefault, PangoData.getPangoUser().paypalInfo.Id, ""));
                if (isDefault) {
                    this.positionSelected = this.paymentMethodsArray.size() - 1;
                }
            }

            // The Venmo row follows the same pattern as PayPal, showing the username and using
            // wallet method 3.
            if (PangoData.getPangoUser().sysInformation.enableVenmo == 1) {
                accountNumber = this.getString(R.string.venmo);
                if (!TextUtils.isEmpty(PangoData.getPangoUser().venmoInfo.username)) {
                    accountNumber = accountNumber + "\n" + PangoData.getPangoUser().venmoInfo.username;
                }

                isDefault = false;
                if (PangoData.getPangoUser().walletInfo.PaymentMethod == 3
                        && PangoData.getPangoUser().walletInfo.TokenId != 0) {
                    isDefault = true;
                }

                this.paymentMethodsArray.add(new PaymentMethod(3, accountNumber, isDefault, PangoData.getPangoUser().venmoInfo.Id, ""));
                if (isDefault) {
                    this.positionSelected = this.paymentMethodsArray.size() - 1;
                }
            }

            if (PangoData.getPangoUser().sysInformation.enableTopUpUnivCards == 1) {
                this.showPaymentUni();
            }

        }
    }

    /**
     * Adds the university section. With no linked card (Id 0) the row is the placeholder type 8
     * with token 0. Otherwise it is type 6 with the card's name, Id and session key, marked
     * default when the wallet method is 6.
     */
    private void showPaymentUni() {
        int type = 8;
        String nickname = this.getString(R.string.university_card);
        boolean isDefault = false;
        int tokenId = 0;
        String sessiontKey = "";
        if (PangoData.getPangoUser().univCardInfo.Id != 0) {
            nickname = PangoData.getPangoUser().univCardInfo.UnivCardName;
            type = 6;
            isDefault = PangoData.getPangoUser().walletInfo.PaymentMethod == 6;
            tokenId = PangoData.getPangoUser().univCardInfo.Id;
            sessiontKey = PangoData.getPangoUser().univCardInfo.SessionKey;
        }

        this.paymentMethodsArray.add(new PaymentMethod(PaymentInfoFragment.PM_HEADER, this.getString(R.string.university_cards), false, 0, ""));
        this.paymentMethodsArray.add(new PaymentMethod(type, nickname, isDefault, tokenId, sessiontKey));
    }

    /**
     * A token with no cached card, such as 0 from the add-card row, opens an empty card form. A
     * cached card is first refreshed from the server and then opened for editing.
     */
    private void getCreditCardInfo(PaymentMethod paymentMethod) {
        CCInfo ccInfo = Util.getCCInfoByTokenId(paymentMethod.getTokenId());
        if (ccInfo == null) {
            this.goToCreditCard(paymentMethod.getTokenId());
        } else {
            this.setLoading(true);
            boolean flowRedSysGeneral = false;
            if (Util.isFlowRedSysGeneral("VERIFY")) {
                flowRedSysGeneral = true;
            }

            // The mode passed is 2 when the general verify flow applies and 1 otherwise.
            PangoServices.getCCInfo(this.mActivity, paymentMethod.getTokenId(), flowRedSysGeneral ? 2 : 1,
                    new PangoServices.PangoModelListener() {
                        public void onServiceSuccess(PangoServices.Services service, List<? extends Parseable> list) {
                            SelectFundingSourceFragment.this.setLoading(false);
                            if (list != null) {
                                // Only the first element is read, and a null first element shows
                                // the get_card_ko popup instead of opening the form.
                                CCInfo ccInfo = (CCInfo) list.get(0);
                                if (ccInfo == null) {
                                    AlertUtil.showPopupMessage(SelectFundingSourceFragment.this.mActivity,
                                            SelectFundingSourceFragment.this.getString(R.string.get_card_ko));
                                } else {
                                    // The cache is refreshed before the form opens, so
                                    // CreditCardFragment finds the latest card details under the
                                    // same token.
                                    SelectFundingSourceFragment.this.updateCreditCard(ccInfo);
                                    SelectFundingSourceFragment.this.goToCreditCard(paymentMethod.getTokenId());
                                }
                            }
                        }

                        public void onServiceError(PangoServices.Services service, PangoServiceError serviceError) {
                            SelectFundingSourceFragment.this.setLoading(false);
                            // A status of 540 shows the maintenance dialog, whose OK button
                            // returns the app to its initial screen. Other errors only show a
                            // popup, and only while the fragment is still added.
                            if (serviceError != null && serviceError.getStatus() == 540) {
                                AlertUtil.getDecoratedDialogMaintenance(SelectFundingSourceFragment.this.getActivity(),
                                        1, R.string.app_name, serviceError.getErrorMessage(), false, R.string.ok, null,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                ((MainActivity) SelectFundingSourceFragment.this.getActivity()).goToInit();
                                            }
                                        }, null, null, false, false).show();
                            } else if (SelectFundingSourceFragment.this.isAdded()) {
                                AlertUtil.showPopupMessage(SelectFundingSourceFragment.this.mActivity,
                                        SelectFundingSourceFragment.this.getString(R.string.get_card_ko));
                            }
                        }
                    });
        }
    }

    /**
     * Wires the card form back to this fragment and to the activity's payment-info fragment. It
     * also stores the form in MainActivity's static field and passes the token as the "tokenId"
     * argument.
     */
    private void goToCreditCard(int tokenId) {
        BelnenorLogCat.v("Pango", "SelectFundingSourceFragment goToCreditCard Start");
        CreditCardFragment creditCardFragment = new CreditCardFragment();
        creditCardFragment.setSelectFundingSourceFragment(this);
        creditCardFragment.setPaymentInfoFragment(((MainActivity) this.getActivity()).paymentInfoFragment);
        MainActivity.creditCardFragment = creditCardFragment;
        Bundle args = new Bundle();
        args.putInt("tokenId", tokenId);
        creditCardFragment.setArguments(args);
        this.parent.addSimpleFragment(creditCardFragment, R.string.payment_info, 0);
        BelnenorLogCat.v("Pango", "SelectFundingSourceFragment goToCreditCard End");
    }

    /**
     * Replaces every cached card whose token matches. With no match the cache stays as it was.
     */
    private void updateCreditCard(CCInfo ccInfo) {
        for (int i = 0; i < PangoData.getPangoUser().ccInfo.size(); ++i) {
            if (((CCInfo) PangoData.getPangoUser().ccInfo.get(i)).tokenId == ccInfo.tokenId) {
                PangoData.getPangoUser().ccInfo.set(i, ccInfo);
            }
        }

    }

    /**
     * Sends the wallet built from the user's current walletInfo to the server. Method, token,
     * amount and flags must already be set by the caller, normally through
     * finishSelectFundingSource.
     */
    private void addOrUpdateWalletInfo(String orderId) {
        this.setLoading(true);
        // Auto-recharge is always turned off for bank funding before the request is built.
        if (PangoData.getPangoUser().walletInfo.PaymentMethod == 7) {
            PangoData.getPangoUser().walletInfo.AutoRecharge = false;
        }

        final WalletInfo wi = new WalletInfo(PangoData.getPangoUser().account_id,
                PangoData.getPangoUser().walletInfo.Active, "", "",
                PangoData.getPangoUser().walletInfo.Amount, PangoData.getPangoUser().walletInfo.AutoRecharge,
                PangoData.getPangoUser().walletInfo.Id, "", PangoData.getPangoUser().walletInfo.TokenId,
                PangoData.getPangoUser().walletInfo.PaymentMethod);
        // Device data and the order id go with the wallet; this fragment always passes an empty
        // order id.
        PangoServices.addOrUpdateWalletInfo(this.ctx, wi, PangoData.getDeviceData(), orderId,
                new PangoServices.PangoModelListener() {
                    public void onServiceSuccess(PangoServices.Services service, List<? extends Parseable> list) {
                        SelectFundingSourceFragment.this.setLoading(false);
                        // The response is handled only while the fragment is visible, although
                        // loading is cleared in every case.
                        if (SelectFundingSourceFragment.this.isVisible()) {
                            UpdateWalletResponse uwr = (UpdateWalletResponse) list.get(0);
                            if (uwr.getStatus() == 1) {
                                EventsFirebase.createEvent(EventsFirebase.ADD_OR_UPDATE_WALLET, "account_id",
                                        PangoData.getPangoUser().account_id);
                                // On success the sent wallet replaces the global one, and the user
                                // is marked able to park. The rows are rebuilt, then the screen
                                // pops after a long toast.
                                PangoData.getPangoUser().walletInfo = wi;
                                if (PangoData.getPangoUser().canPark != 1) {
                                    PangoData.getPangoUser().canPark = 1;
                                }

                                SelectFundingSourceFragment.this.reloadTable();
                            }

                            // Falls back to unknown_error when the server returns no message. The
                            // same text feeds the success toast and the failure popup.
                            String message = SelectFundingSourceFragment.this.getString(R.string.unknown_error);
                            if (uwr != null && !TextUtils.isEmpty(uwr.getMessage())) {
                                message = uwr.getMessage();
                            }

                            if (uwr.getStatus() == 1) {
                                Toast.makeText(SelectFundingSourceFragment.this.mActivity, message, 1).show();
                                SelectFundingSourceFragment.this.parent.popFragment();
                            } else {
                                AlertUtil.showPopupMessage(SelectFundingSourceFragment.this.mActivity, message);
                            }

                        }
                    }

                    public void onServiceError(PangoServices.Services service, PangoServiceError serviceError) {
                        SelectFundingSourceFragment.this.setLoading(false);
                        // A 540 status leads to the maintenance dialog and a return to the initial
                        // screen. Other errors show the error's text in a dialog while visible.
                        if (serviceError != null && serviceError.getStatus() == 540) {
                            AlertUtil.getDecoratedDialogMaintenance(
                                    SelectFundingSourceFragment.this.getActivity(), 1, R.string.app_name,
                                    serviceError.getErrorMessage(), false, R.string.ok, null, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    ((MainActivity) SelectFundingSourceFragment.this.getActivity()).goToInit();
                                }
                            }, null, null, false, false).show();
                        } else if (SelectFundingSourceFragment.this.isVisible()) {
                            AlertUtil.getDecoratedDialog(SelectFundingSourceFragment.this.ctx, 1,
                                    R.string.app_name, serviceError.toString(), false, R.string.ok, null, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }, null, null, false).show();
                        }
                    }
                });
    }

    /**
     * Saves PayPal details returned by the PayPal flow. On status 1 it stores the server's copy,
     * makes PayPal the wallet source with the returned Id and rebuilds the rows. It then continues
     * through finishSelectFundingSource, so in save mode a wallet update follows.
     */
    private void addOrUpdatePaypalInfo(final PaypalInfo paypalInfo) {
        this.setLoading(true);
        PangoServices.addOrUpdatePaypal(this.ctx, paypalInfo, new PangoServices.PangoModelListener() {
            public void onServiceSuccess(PangoServices.Services service, List<? extends Parseable> list) {
                SelectFundingSourceFragment.this.setLoading(false);
                if (SelectFundingSourceFragment.this.isVisible()) {
                    UpdatePaypalResponse upr = (UpdatePaypalResponse) list.get(0);
                    if (upr.getStatus() == 1) {
                        EventsFirebase.createEvent(EventsFirebase.ADD_OR_UPDATE_PAYPAL, "account_id",
                                PangoData.getPangoUser().account_id);
                        PangoData.getPangoUser().paypalInfo = upr.getPaypalInfo();
                        PangoData.getPangoUser().walletInfo.PaymentMethod = 2;
                        PangoData.getPangoUser().walletInfo.TokenId = upr.getPaypalInfo().Id;
                        SelectFundingSourceFragment.this.reloadTable();
                    }

                    String message = SelectFundingSourceFragment.this.getString(R.string.unknown_error);
                    if (upr != null && !TextUtils.isEmpty(upr.getMessage())) {
                        message = upr.getMessage();
                    }

                    if (upr.getStatus() == 1) {
                        Toast.makeText(SelectFundingSourceFragment.this.mActivity, message, 1).show();
                        SelectFundingSourceFragment.this.finishSelectFundingSource();
                    } else {
                        AlertUtil.showPopupMessage(SelectFundingSourceFragment.this.mActivity, message);
                    }

                }
            }

            public void onServiceError(PangoServices.Services service, PangoServiceError serviceError) {
                SelectFundingSourceFragment.this.setLoading(false);
                if (serviceError != null && serviceError.getStatus() == 540) {
                    AlertUtil.getDecoratedDialogMaintenance(SelectFundingSourceFragment.this.getActivity(), 1,
                            R.string.app_name, serviceError.getErrorMessage(), false, R.string.ok, null, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    ((MainActivity) SelectFundingSourceFragment.this.getActivity()).goToInit();
                                }
                            }, null, null, false, false).show();
                } else if (SelectFundingSourceFragment.this.isVisible()) {
                    AlertUtil.getDecoratedDialog(SelectFundingSourceFragment.this.ctx, 1,
                            R.string.app_name, serviceError.toString(), false, R.string.ok, null, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }, null, null, false).show();
                }
            }
        });
    }

    /**
     * Mirrors the PayPal save for Venmo, setting wallet method 3 and the returned Venmo Id before
     * finishing.
     */
    private void addOrUpdateVenmoInfo(final VenmoInfo venmoInfo) {
        this.setLoading(true);
        PangoServices.addOrUpdateVenmo(this.ctx, venmoInfo, new PangoServices.PangoModelListener() {
            public void onServiceSuccess(PangoServices.Services service, List<? extends Parseable> list) {
                SelectFundingSourceFragment.this.setLoading(false);
                if (SelectFundingSourceFragment.this.isVisible()) {
                    UpdateVenmoResponse uvr = (UpdateVenmoResponse) list.get(0);
                    if (uvr.getStatus() == 1) {
                        EventsFirebase.createEvent(EventsFirebase.ADD_OR_UPDATE_VENMO, "account_id",
                                PangoData.getPangoUser().account_id);
                        PangoData.getPangoUser().venmoInfo = uvr.getVenmoInfo();
                        PangoData.getPangoUser().walletInfo.PaymentMethod = 3;
                        PangoData.getPangoUser().walletInfo.TokenId = uvr.getVenmoInfo().Id;
                        SelectFundingSourceFragment.this.reloadTable();
                    }

                    String message = SelectFundingSourceFragment.this.getString(R.string.unknown_error);
                    if (uvr != null && !TextUtils.isEmpty(uvr.getMessage())) {
                        message = uvr.getMessage();
                    }

                    if (uvr.getStatus() == 1) {
                        Toast.makeText(SelectFundingSourceFragment.this.mActivity, message, 1).show();
                        SelectFundingSourceFragment.this.finishSelectFundingSource();
                    } else {
                        AlertUtil.showPopupMessage(SelectFundingSourceFragment.this.mActivity, message);
                    }

                }
            }

            public void onServiceError(PangoServices.Services service, PangoServiceError serviceError) {
                SelectFundingSourceFragment.this.setLoading(false);
                if (serviceError != null && serviceError.getStatus() == 540) {
                    AlertUtil.getDecoratedDialogMaintenance(SelectFundingSourceFragment.this.getActivity(), 1,
                            R.string.app_name, serviceError.getErrorMessage(), false, R.string.ok, null, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    ((MainActivity) SelectFundingSourceFragment.this.getActivity()).goToInit();
                                }
                            }, null, null, false, false
                    ).show();
                } else if (SelectFundingSourceFragment.this.isVisible()) {
                    AlertUtil.getDecoratedDialog(SelectFundingSourceFragment.this.ctx, 1,
                            R.string.app_name, serviceError.toString(), false, R.string.ok, null, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }, null, null, false).show();
                }
            }
        });
    }

    /**
     * Mirrors the PayPal save for university cards, setting wallet method 6 and the returned card
     * Id before finishing.
     */
    private void addOrUpdateUnivCardInfo(final UnivCardInfo univCardInfo) {
        this.setLoading(true);
        PangoServices.addOrUpdateUnivCard(this.ctx, univCardInfo, new PangoServices.PangoModelListener() {
            public void onServiceSuccess(PangoServices.Services service, List<? extends Parseable> list) {
                SelectFundingSourceFragment.this.setLoading(false);
                if (SelectFundingSourceFragment.this.isVisible()) {
                    UpdateUnivCardResponse uucr = (UpdateUnivCardResponse) list.get(0);
                    if (uucr.getStatus() == 1) {
                        EventsFirebase.createEvent(EventsFirebase.ADD_OR_UPDATE_UNIV_CARD, "account_id",
                                PangoData.getPangoUser().account_id);
                        PangoData.getPangoUser().univCardInfo = uucr.getUnivCardInfo();
                        PangoData.getPangoUser().walletInfo.PaymentMethod = 6;
                        PangoData.getPangoUser().walletInfo.TokenId = uucr.univCardInfo.Id;
                        SelectFundingSourceFragment.this.reloadTable();
                    }

                    String message = SelectFundingSourceFragment.this.getString(R.string.unknown_error);
                    if (uucr != null && !TextUtils.isEmpty(uucr.getMessage())) {
                        message = uucr.getMessage();
                    }

                    if (uucr.getStatus() == 1) {
                        Toast.makeText(SelectFundingSourceFragment.this.mActivity, message, 1).show();
                        SelectFundingSourceFragment.this.finishSelectFundingSource();
                    } else {
                        AlertUtil.showPopupMessage(SelectFundingSourceFragment.this.mActivity, message);
                    }

                }
            }

            public void onServiceError(PangoServices.Services service, PangoServiceError serviceError) {
                SelectFundingSourceFragment.this.setLoading(false);
                if (serviceError != null && serviceError.getStatus() == 540) {
                    AlertUtil.getDecoratedDialogMaintenance(SelectFundingSourceFragment.this.getActivity(), 1,
                            R.string.app_name, serviceError.getErrorMessage(), false, R.string.ok, null, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    ((MainActivity) SelectFundingSourceFragment.this.getActivity()).goToInit();
                                }
                            }, null, null, false, false
                    ).show();
                } else if (SelectFundingSourceFragment.this.isVisible()) {
                    AlertUtil.getDecoratedDialog(SelectFundingSourceFragment.this.ctx, 1,
                            R.string.app_name, serviceError.toString(), false, R.string.ok, null, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }, null, null, false).show();
                }
            }
        });
    }

    /**
     * Marks a connection as started so repeated taps are ignored, then fetches a client token. The
     * client is created only once. Any exception from this setup clears the flag again, so the row
     * can be retried.
     */
    private void setupBrainTree() {
        this.connectingBT = true;
        this.clientTokenBT = Util.getBrainTreeToken(this.ctx);

        try {
            if (this.braintreeClient == null) {
                this.braintreeClient = new BraintreeClient(this.mActivity, this.clientTokenBT);
            }

            // A toast appears only for the PayPal and Venmo selections; other values of
            // paymentMethodSel show nothing.
            if (this.paymentMethodSel == 2) {
                Toast.makeText(this.mActivity, this.getString(R.string.connecting_to_paypal), 1).show();
            } else if (this.paymentMethodSel == 3) {
                Toast.makeText(this.mActivity, this.getString(R.string.connecting_to_venmo), 1).show();
            }
        } catch (Exception e) {
            this.connectingBT = false;
        }

    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Stores the flow's type as the wallet method with token 0 before anything else.
     * addOrUpdatePaypalInfo later replaces the token with the saved account Id.
     */
    public void onPayPalSuccess(PayPalAccountNonce payPalAccountNonce) {
        PangoData.getPangoUser().walletInfo.PaymentMethod = this.paymentMethodSel;
        PangoData.getPangoUser().walletInfo.TokenId = 0;
        if (this.paymentMethodSel == 2) {
            this.setLoading(true);
            this.nonce = payPalAccountNonce.getString();
            String email = payPalAccountNonce.getEmail();
            String firstName = payPalAccountNonce.getFirstName();
            String lastName = payPalAccountNonce.getLastName();
            String phone = payPalAccountNonce.getPhone();
            PostalAddress billingAddressObj = payPalAccountNonce.getBillingAddress();
            PostalAddress shippingAddressObj = payPalAccountNonce.getShippingAddress();

            String billingAddress = "";
            String shippingAddress = "";

            // An address whose text form contains "null" is sent as an empty string instead.
            if (billingAddressObj != null && !billingAddressObj.toString().contains("null")) {
                billingAddress = billingAddressObj.toString();
            }

            if (shippingAddressObj != null && !shippingAddressObj.toString().contains("null")) {
                shippingAddress = shippingAddressObj.toString();
            }

            // Reuses the stored PayPal Id and sends the fresh nonce with the payer details. The
            // reply is handled in addOrUpdatePaypalInfo.
            PaypalInfo pp = new PaypalInfo(PangoData.getPangoUser().paypalInfo.Id, PangoData.getPangoUser().account_id,
                    true, "", 0L, 0L, this.nonce, email, firstName, lastName, phone, billingAddress, shippingAddress);
            this.addOrUpdatePaypalInfo(pp);
        }

    }

    /**
     * Clears loading and shows the failure's message.
     */
    public void onPayPalFailure(Exception error) {
        this.setLoading(false);
        AlertUtil.showPopupMessage(this.mActivity, error.getMessage());
    }

    /**
     * Follows the PayPal path. The wallet method is set from paymentMethodSel with token 0, and
     * the Venmo save runs only when the flow was Venmo.
     */
    public void onVenmoSuccess(VenmoAccountNonce venmoAccountNonce) {
        PangoData.getPangoUser().walletInfo.PaymentMethod = this.paymentMethodSel;
        PangoData.getPangoUser().walletInfo.TokenId = 0;
        if (this.paymentMethodSel == 3) {
            this.setLoading(true);
            this.nonce = venmoAccountNonce.getString();
            String username = TextUtils.isEmpty(venmoAccountNonce.getUsername())
                    ? "" : venmoAccountNonce.getUsername();
            String email = TextUtils.isEmpty(venmoAccountNonce.getEmail())
                    ? "" : venmoAccountNonce.getEmail();
            String fullName = "";
            // The full name is built only when a first name exists. For example, "Ann" with no
            // last name gives "Ann " and is trimmed to "Ann". A last name alone gives "".
            if (!TextUtils.isEmpty(venmoAccountNonce.getFirstName())) {
                fullName = venmoAccountNonce.getFirstName() + " ";
                fullName = fullName + (TextUtils.isEmpty(venmoAccountNonce.getLastName())
                        ? "" : venmoAccountNonce.getLastName());
            }

            fullName = fullName.trim();
            VenmoInfo vi = new VenmoInfo(PangoData.getPangoUser().venmoInfo.Id, PangoData.getPangoUser().account_id,
                    true, "", 0L, 0L, this.nonce, username, email, fullName);
            this.addOrUpdateVenmoInfo(vi);
        }

    }

    /**
     * Only clears the loading state; no message is shown.
     */
    public void onVenmoFailure(Exception error) {
        this.setLoading(false);
        if (error instanceof UserCanceledException) {

        }

    }

    /**
     * Keeps the chosen university for onUniversitySession and opens its URL in the web view. This
     * fragment is passed as the university-session listener.
     */
    public void onUniversityPickerSelected(UniversityCard universitySel) {
        this.universitySel = universitySel;
        ((MainActivity) this.mActivity).showPSAPopUpWebview(universitySel.getURL(), 0, "0",
                true, false, SelectFundingSourceFragment.this, null);
    }

    /**
     * Builds a university card from the stored selection and the session id. An existing linked
     * card's Id is reused, and the card is then saved through addOrUpdateUnivCardInfo.
     */
    public void onUniversitySession(String sessionId, String error) {
        UnivCardInfo uci = new UnivCardInfo(0, PangoData.getPangoUser().account_id, true, 0L, 0L,
                this.universitySel.getId(), sessionId, this.universitySel.getName());
        if (PangoData.getPangoUser().univCardInfo != null && PangoData.getPangoUser().univCardInfo.Id != 0) {
            uci.Id = PangoData.getPangoUser().univCardInfo.Id;
        }

        this.addOrUpdateUnivCardInfo(uci);
    }

    /**
     * Refetches the user. A non-null result replaces the global user, and the rows are rebuilt
     * whenever a list arrives. Errors are only logged.
     */
    public void callWSGetUserInfo() {
        PangoServices.getUserInfo(new PangoServices.PangoModelListener() {
            public void onServiceSuccess(PangoServices.Services service, List<? extends Parseable> list) {
                if (list != null) {
                    PangoUser pu = (PangoUser) list.get(0);
                    if (pu != null) {
                        PangoData.setPangoUser(pu);
                    }

                    SelectFundingSourceFragment.this.reloadTable();
                }
            }

            public void onServiceError(PangoServices.Services service, PangoServiceError serviceError) {
                BelnenorLogCat.d("Pango", serviceError.toString());
            }
        });
    }

}
