/*
 * Shows the signed-in user's payment methods as a list and sends taps on its rows to the matching
 * setup screen. reloadTable rebuilds the rows from PangoData each time. showPaymentOption uses the
 * account's payment option to pick the credit card and wallet sections, then adds a university
 * card section when that is enabled; each section opens with a PM_HEADER row. rowSelected maps a
 * row's type to the university picker, wallet settings or the credit card screen. For a stored
 * card it first fetches fresh card data through PangoServices.getCCInfo and writes it back into
 * the user's ccInfo list. Picking a university opens a web view, and its session callback sends
 * the card to the server and rebuilds the list on success.
 */
package com.belnenor.pangousa.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belnenor.pangousa.MainActivity;
import com.belnenor.pangousa.R;
import com.belnenor.pangousa.adapters.PaymentInfoAdapter;
import com.belnenor.pangousa.app.PangoData;
import com.belnenor.pangousa.firebase.EventsFirebase;
import com.belnenor.pangousa.model.CCInfo;
import com.belnenor.pangousa.model.PangoServiceError;
import com.belnenor.pangousa.model.PaymentMethod;
import com.belnenor.pangousa.model.UnivCardInfo;
import com.belnenor.pangousa.model.UniversityCard;
import com.belnenor.pangousa.model.UpdateUnivCardResponse;
import com.belnenor.pangousa.model.interfaces.Parseable;
import com.belnenor.pangousa.utils.AlertUtil;
import com.belnenor.pangousa.utils.PangoServices;
import com.belnenor.pangousa.utils.BelnenorLogCat;
import com.belnenor.pangousa.utils.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Listens for taps on list rows, for the university picker's choice, and for the university
 * session that comes back from the web view opened in onUniversityPickerSelected.
 */
public class PaymentInfoFragment extends  PangoSimpleFragment implements AdapterView.OnItemClickListener,AlertUtil.OnUniversityPickerSelectedListener , MainActivity.OnUniversitySessionListener {
    /**
     * Row type codes carried by PaymentMethod and switched on in rowSelected. PM_WALLET_PREPAID
     * and PM_CC both equal 1, so a row of type 1 always takes the PM_WALLET_PREPAID branch.
     */
    public static final int PM_CC_POSTPAID = 0;
    public static final int PM_WALLET_PREPAID = 1;
    public static final int PM_CC = 1;
    public static final int PM_PAYPAL = 2;
    public static final int PM_VENMO = 3;
    public static final int PM_APPLE_PAY = 4;
    public static final int PM_GOOGLE_PAY = 5;
    public static final int PM_UNIV_CARD = 6;
    public static final int PM_ACH = 7;
    /**
     * The _ADD types mark a placeholder row: no university card linked, no wallet account, or room
     * for another credit card.
     */
    public static final int PM_UNIV_CARD_ADD = 8;
    public static final int PM_CC_ADD = 9;
    public static final int PM_WALLET = 10;
    public static final int PM_WALLET_ADD = 11;

    /**
     * Section title row; it matches no case in rowSelected, so tapping it does nothing.
     */
    public static final int PM_HEADER = 99;

    /**
     * Rows in display order; reloadTable replaces this with a new list each time and hands it to
     * the adapter.
     */
    private ArrayList<PaymentMethod> paymentMethodsArray;

    private ListView paymentInfoList;

    private PaymentInfoAdapter adapter;

    /**
     * University chosen in the picker; it must be set before onUniversitySession runs, because
     * that method builds the card from it.
     */
    private UniversityCard universitySel;

    private LinearLayout ly_pango_wallet;

    private TextView tvPangoWallet;

    private TextView tvSetUp;

    /**
     * Text passed in the arguments under notification_message, shown once as a dialog when the
     * view is built; an empty value means no dialog.
     */
    private String notificationMessage = "";

    @Override
    public void onResume() {
        super.onResume();
        reloadTable();
    }

    @Override
    protected View getChildView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = layoutInflater.inflate(R.layout.fragment_payment_info,container,false);
        // Needs an arguments bundle; if getArguments returned null this would throw, and this line
        // sits outside the try block.
        notificationMessage = getArguments().getString("notification_message","");

        ly_pango_wallet = (LinearLayout) rootView.findViewById(R.id.ly_pango_wallet);
        tvPangoWallet = (TextView) rootView.findViewById(R.id.tvPangoWallet);
        tvSetUp = (TextView) rootView.findViewById(R.id.tvSetUp);

        // A failure here is only logged, and the setup text then keeps whatever the layout
        // defines.
        try{
            paymentInfoList = (ListView) rootView.findViewById(R.id.paymentInfoList);
            String setupPangoWalletText = PangoData.getPangoUser().sysInformation.WalletPromoMessage;
            // A blank promo message from the server falls back to the built-in setup text.
            if(TextUtils.isEmpty(setupPangoWalletText))
                setupPangoWalletText = getString(R.string.setup_pango_wallet);
            tvSetUp.setText(setupPangoWalletText);

            if(!TextUtils.isEmpty(notificationMessage)){
                AlertUtil.getDecoratedDialog(getActivity(), 1, R.string.app_name, notificationMessage, true, R.string.ok, null, null, null, null, false).show();
            }
        }catch(Exception e){
            BelnenorLogCat.v("Pango", e.toString());
        }

        // The wallet banner stays visible only when the login country is US, compared without
        // regard to case.
        if(!"US".equalsIgnoreCase(PangoData.getLoginCountry()))
            ly_pango_wallet.setVisibility(View.GONE);

        // The banner, its title and its setup text each open wallet settings with the same
        // arguments, so a tap on any of them has the same effect.
        ly_pango_wallet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)mActivity).goToWalletSettings(true,getString(R.string.select_fund_wallet));
            }
        });

        tvPangoWallet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)mActivity).goToWalletSettings(true,getString(R.string.select_fund_wallet));
            }
        });

        tvSetUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)mActivity).goToWalletSettings(true,getString(R.string.select_fund_wallet));
            }
        });

        // Runs after the views are bound, because its dialog can start a card refresh that opens
        // another fragment.
        checkCanPark();

        return rootView;
    }



    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        rowSelected(position);
    }

    /**
     * Builds a new adapter rather than notifying the old one, so the list always matches the
     * freshly built array; paymentInfoList must already be bound by getChildView.
     */
    public void reloadTable(){
        paymentMethodsArray = new ArrayList<PaymentMethod>();
        showPaymentOption(PangoData.getPaymentOption());
        adapter = new PaymentInfoAdapter(mActivity, this, 0, paymentMethodsArray);
        paymentInfoList.setAdapter(adapter);
        paymentInfoList.setOnItemClickListener(this);
    }

    public void goToInit(){
        ((MainActivity)getActivity()).goToInit();
    }

    /**
     * Positions come straight from the adapter, so header rows reach this method too and fall
     * through to the default case.
     */
    public void rowSelected(int pos){
        BelnenorLogCat.v("Pango", "PaymentInfoFragment rowSelected position: " + pos);
        ((MainActivity)mActivity).checkIfUploadDebugFile();
        PaymentMethod paymentMethod = adapter.getItem(pos);
        if(paymentMethod==null) return;

        // PM_CC_ADD rows carry token 0. When getCCInfoByTokenId finds no card for that token, the
        // card screen opens directly; a stored card is refreshed first.
        switch (paymentMethod.getType()) {
            case PM_UNIV_CARD_ADD:
            case PM_UNIV_CARD:
                AlertUtil.showUniversityPickerDialog(mActivity, getString(R.string.choose_university), R.string.ok, PangoData.universityCards, this);
                break;
            case PM_WALLET_ADD:
                ((MainActivity)mActivity).goToWalletSettings(false,getString(R.string.select_fund_wallet));
                break;
            case PM_CC_ADD:
            case PM_CC_POSTPAID:
                getCreditCardInfo(paymentMethod.getTokenId());
                break;
            // Type 1 rows are the prepaid wallet. The new settings fragment is also stored in
            // MainActivity.walletSettingsFragment before it is added.
            case PM_WALLET_PREPAID:
                MainActivity.walletSettingsFragment = new WalletSettingsFragment();
                parent.addSimpleFragment(MainActivity.walletSettingsFragment,R.string.wallet_settings,0);
                break;
            default:
                break;
        }
    }

    /**
     * Option codes: 0 adds one card, 1 adds the wallet only, 2 adds one card plus the wallet, 3
     * adds up to MaxCC cards plus the wallet, and 4 adds up to MaxCC cards. Any other value adds
     * neither. An exception, such as a missing user, skips the remaining sections and is only
     * logged.
     */
    private void showPaymentOption(int optPayment) {
        try {
            switch (optPayment) {
                case 0:
                    showPaymentCC(1);
                    break;
                case 1:
                    showPaymentWallet();
                    break;
                case 2:
                    showPaymentCC(1);
                    showPaymentWallet();
                    break;
                case 3:
                    showPaymentCC(PangoData.getPangoUser().sysInformation.MaxCC);
                    showPaymentWallet();
                    break;
                case 4:
                    showPaymentCC(PangoData.getPangoUser().sysInformation.MaxCC);
                    break;
                default:
                    break;
            }

            if(PangoData.getPangoUser().sysInformation.enableUnivCards == 1)
                showPaymentUni();

        } catch (Exception e) {
            BelnenorLogCat.v("Pango", e.toString());
        }
    }

    /**
     * Lists the stored cards under a header. The cap applies only when MaxCC is 1; any other MaxCC
     * lists every stored card. For example, with MaxCC 3 and two cards, both are added, and since
     * 2 is below 3 an add row follows. With MaxCC 1 and two cards, only the first card is
     * examined.
     */
    private void showPaymentCC(int MaxCC){
        if(PangoData.getPangoUser()==null || PangoData.getPangoUser().ccInfo==null ) return;
        int numCC  = PangoData.getPangoUser().ccInfo.size();
        if(MaxCC==1 && numCC>1) numCC=1;
        paymentMethodsArray.add(new PaymentMethod(PM_HEADER,getString(R.string.credit_debit_cards),false,0,""));
        int addedCards = 0;
        for(int i=0 ; i<numCC ; i++){
            CCInfo ccInfo = PangoData.getPangoUser().ccInfo.get(i);
            // Cards without their last four digits are skipped and not counted, so they can leave
            // room for the add row.
            if(ccInfo==null || TextUtils.isEmpty(ccInfo.last_4_digits))continue;
            String title = "";
            if(!TextUtils.isEmpty(ccInfo.nickname)) title = ccInfo.nickname;
            else title = getString(R.string.cc_prefix) + " " + ccInfo.last_4_digits;
            if(!TextUtils.isEmpty(ccInfo.last_4_digits)){
                // A card is marked default only when the account's default type is PM_CC_POSTPAID
                // and the card itself is flagged as default.
                paymentMethodsArray.add(new PaymentMethod(PM_CC_POSTPAID, title,  (PangoData.getPangoUser().defaultPaymentMethod == PM_CC_POSTPAID && ccInfo.isDefault) , ccInfo.tokenId, ""));
                addedCards++;
            }
        }

        // The addedCards == 0 test keeps an add row even when MaxCC is zero or below and no card
        // was added.
        if (addedCards == 0 ||addedCards < MaxCC) {
            paymentMethodsArray.add(new PaymentMethod(PM_CC_ADD, getString(R.string.credit_debit_card), false, 0, ""));
        }
    }

    /**
     * Adds the wallet section. When the account has no wallet (AccountId 0) it adds an add-wallet
     * row; otherwise it adds the wallet itself with its token.
     */
    private void showPaymentWallet(){
        paymentMethodsArray.add(new PaymentMethod(PM_HEADER,getString(R.string.wallet_deposit_required),false,0,""));

        if(PangoData.getPangoUser().walletInfo.AccountId==0)
        {
            // Drop the funding methods that are disabled from the displayed text
            String str_text_wallet = getString(R.string.add_wallet);
            // Each replaceAll removes a disabled method's name together with its separator. The
            // template text must contain exactly that substring for the removal to take effect.
            if(PangoData.getPangoUser().sysInformation.enableACH ==0) {
                str_text_wallet = str_text_wallet.replaceAll("ACH, ","");
            }

            if(PangoData.getPangoUser().sysInformation.enableVenmo ==0) {
                str_text_wallet = str_text_wallet.replaceAll(", Venmo","");
            }

            if(PangoData.getPangoUser().sysInformation.enablePaypal==0) {
                str_text_wallet = str_text_wallet.replaceAll(", PayPal","");
            }

            paymentMethodsArray.add(new PaymentMethod(PM_WALLET_ADD, str_text_wallet, false, 0, ""));
            return;
        }

        // The same trimming of disabled methods is applied to the title of an existing wallet.
        String str_wallet_title = getString(R.string.wallet_extended);

        if(PangoData.getPangoUser().sysInformation.enableACH ==0) {
            str_wallet_title = str_wallet_title.replaceAll("ACH, ","");
        }

        if(PangoData.getPangoUser().sysInformation.enableVenmo ==0) {
            str_wallet_title = str_wallet_title.replaceAll(", Venmo","");
        }

        if(PangoData.getPangoUser().sysInformation.enablePaypal ==0) {
            str_wallet_title = str_wallet_title.replaceAll(", PayPal","");
        }

        // The wallet is marked default when the account's default type equals PM_WALLET_PREPAID,
        // which is 1.
        paymentMethodsArray.add(new PaymentMethod(PM_WALLET_PREPAID, str_wallet_title,(PangoData.getPangoUser().defaultPaymentMethod == PM_WALLET_PREPAID), PangoData.getPangoUser().walletInfo.TokenId,""));
    }

    /**
     * Adds the university card section and expects univCardInfo to be non-null. A nonzero Id shows
     * the linked card's name, id and session key; otherwise an add row appears with the generic
     * title and id 0.
     */
    private void showPaymentUni(){
        String title = getString(R.string.university_card);
        int Id = PangoData.getPangoUser().univCardInfo.Id;
        int defType =PM_UNIV_CARD;
        boolean isDefault = false;
        String SessionKey = "";
        if(PangoData.getPangoUser().univCardInfo.Id!=0) {
            title = PangoData.getPangoUser().univCardInfo.UnivCardName;
            isDefault = (PangoData.getPangoUser().defaultPaymentMethod == PM_UNIV_CARD);
            Id = PangoData.getPangoUser().univCardInfo.Id;
            SessionKey = PangoData.getPangoUser().univCardInfo.SessionKey;
        }else{
            defType =PM_UNIV_CARD_ADD;
        }

        paymentMethodsArray.add(new PaymentMethod(PM_HEADER,getString ( R.string.university_cards ),false,0,""));

        paymentMethodsArray.add(new PaymentMethod(defType, title,  isDefault , Id, SessionKey));
    }

    /**
     * Refreshes a stored card from the server before opening its screen; an unknown token opens
     * the screen at once with no request. The service type sent is 2 when the VERIFY flow check
     * passes, otherwise 1.
     */
    private void getCreditCardInfo(final int tokenId){
        final CCInfo ccInfo = Util.getCCInfoByTokenId(tokenId);
        if(ccInfo==null) {
            goToCreditCard(tokenId);
        }else{
            BelnenorLogCat.v("Pango", "PaymentInfoFragment getCreditCardInfo 1");
            setLoading(true);
            final boolean isFlowRedSysGeneral = Util.isFlowRedSysGeneral("VERIFY");
            PangoServices.getCCInfo(mActivity, tokenId, isFlowRedSysGeneral ? 2 : 1, new PangoServices.PangoModelListener() {
                @Override
                public void onServiceSuccess(PangoServices.Services service, List<? extends Parseable> responses) {
                    setLoading(false);
                    // A null response list ends quietly with loading already cleared; only the
                    // first response is read.
                    if(responses==null) return;
                    CCInfo result = (CCInfo)(responses.get(0));
                    if(result!=null){
                        // The fetched card replaces the cached one before the card screen opens,
                        // so that screen reads the fresh data.
                        updateCreditCard(result);
                        goToCreditCard(tokenId);
                    }else{
                        Toast.makeText(mActivity,getString(R.string.get_card_ko),Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onServiceError(PangoServices.Services service, PangoServiceError error) {
                    setLoading(false);
                    // 540: server is under maintenance
                    if (error != null && error.getStatus() == 540) {
                        String errorPopUpMessageMaintenance = error.getErrorMessage();
                        // Dismissing the maintenance dialog returns the app to its start screen.
                        AlertUtil.getDecoratedDialogMaintenance(getActivity(), 1, R.string.app_name, errorPopUpMessageMaintenance, false, R.string.ok, null, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                ((MainActivity) getActivity()).goToInit();
                            }
                        }, null, null, false, false).show();
                        return;
                    }

                    // The error popup is shown only while the fragment is attached.
                    if(isAdded())
                        AlertUtil.showPopupMessage(mActivity, getString(R.string.get_card_ko));
                }
            });

            BelnenorLogCat.v("Pango", "PaymentInfoFragment getCreditCardInfo End");
        }
    }
    /**
     * Opens CreditCardFragment for the token, passed under the key tokenId, with a back reference
     * to this fragment. The new fragment is also stored in MainActivity.creditCardFragment.
     */
    private void goToCreditCard(int tokenId){
        BelnenorLogCat.v("Pango", "PaymentInfoFragment goToCreditCard Start tokenId: "+ tokenId);
        CreditCardFragment fragment = new CreditCardFragment();
        fragment.setPaymentInfoFragment(this);
        MainActivity.creditCardFragment = fragment;
        Bundle args = new Bundle();
        args.putInt("tokenId",tokenId);
        fragment.setArguments(args);
        parent.addSimpleFragment(fragment,R.string.payment_info,0);
        BelnenorLogCat.v("Pango", "PaymentInfoFragment goToCreditCard End");

    }
    /**
     * Replaces every cached card whose token matches the given card; with no match the cache is
     * left unchanged.
     */
    private void updateCreditCard(CCInfo ccInfo){
        BelnenorLogCat.v("Pango", "PaymentInfoFragment updateCreditCard Start");
        for(int i=0 ; i<PangoData.getPangoUser().ccInfo.size() ; i++) {
            if(PangoData.getPangoUser().ccInfo.get(i).tokenId == ccInfo.tokenId)
                PangoData.getPangoUser().ccInfo.set(i,ccInfo);
        }
        BelnenorLogCat.v("Pango", "PaymentInfoFragment updateCreditCard End");

    }

    /**
     * A canPark value of -4 shows the server's cannot-park message. On OK, if canParkToken names a
     * stored card, that card is refreshed and its screen opened.
     */
    private void checkCanPark(){
        if(PangoData.getPangoUser().canPark==-4){
            AlertUtil.getDecoratedDialog(getActivity(), 1, R.string.app_name, PangoData.getPangoUser().cannotParkMessage, false, R.string.ok, null, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    CCInfo ccInfo = Util.getCCInfoByTokenId(PangoData.getPangoUser().canParkToken);
                    if (ccInfo != null) {
                        getCreditCardInfo(PangoData.getPangoUser().canParkToken);
                    }
                }
            }, null, null, false).show();
        }
    }

    @Override
    public void onUniversityPickerSelected(UniversityCard univCard) {
        universitySel = univCard;
        ((MainActivity)mActivity).showPSAPopUpWebview(universitySel.getURL(),0,"0",true,false,this, null);
    }

    @Override
    public void onUniversitySession(String sessionKey, String rid) {
        UnivCardInfo univCardInfo = new UnivCardInfo(0,PangoData.getPangoUser().account_id,true,0L,0L,universitySel.getId(),sessionKey,universitySel.getName());
        if(PangoData.getPangoUser().univCardInfo!=null && PangoData.getPangoUser().univCardInfo.Id!=0)
            univCardInfo.Id = PangoData.getPangoUser().univCardInfo.Id;
        addOrUpdateUnivCardInfo(univCardInfo);
    }

    /**
     * On status 1 the returned card replaces the user's univCardInfo and the list is rebuilt. A
     * dialog then shows the server's message, or a generic error when there is none. Results
     * arriving after the fragment is hidden are ignored.
     */
    private void addOrUpdateUnivCardInfo(UnivCardInfo univCardInfo){
        setLoading(true);
        PangoServices.addOrUpdateUnivCard(mActivity, univCardInfo, new PangoServices.PangoModelListener() {
            @Override
            public void onServiceSuccess(PangoServices.Services service, List<? extends Parseable> responses) {
                setLoading(false);
                if(!isVisible()) return;
                UpdateUnivCardResponse results = (responses == null || responses.isEmpty()) ? null : (UpdateUnivCardResponse) responses.get(0);
                if(results!=null && results.getStatus()==1) {
                    EventsFirebase.createEvent(EventsFirebase.ADD_OR_UPDATE_UNIV_CARD, "account_id", PangoData.getPangoUser().account_id);
                    PangoData.getPangoUser().univCardInfo = results.getUnivCardInfo();
                    reloadTable();
                }
                String msg = getString(R.string.unknown_error);
                if(results!=null && !TextUtils.isEmpty(results.getMessage()))
                    msg = results.getMessage();
                AlertUtil.getDecoratedDialog(mActivity, 1, R.string.app_name, msg, false,R.string.ok, null, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                },null,null,false).show();
            }

            @Override
            public void onServiceError(PangoServices.Services service, PangoServiceError error) {
                setLoading(false);
                // 540: server is under maintenance
                if(error != null && error.getStatus()==540){
                    String errorPopUpMessageMaintenance = error.getErrorMessage();
                    AlertUtil.getDecoratedDialogMaintenance(getActivity(), 1, R.string.app_name, errorPopUpMessageMaintenance, false,R.string.ok,null,new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            ((MainActivity)getActivity()).goToInit();
                        }
                    },null,null,false,false).show();
                    return;
                }
                // Apart from maintenance, an error is shown only while the fragment is visible,
                // using the error's own text or a generic message when it is null.
                if(!isVisible()) return;
                AlertUtil.getDecoratedDialog(mActivity, 1, R.string.app_name, error != null ? error.toString() : getString(R.string.unknown_error), false,R.string.ok, null, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                },null,null,false).show();
            }
        });
    }
}
