/*
 * Builds the settings screen: it inflates the layout, hides rows based on the signed-in user's
 * data, and sends each row tap from onClick to one of three places. A tap can push a child screen
 * through parent, open a confirmation dialog, or open a web page. The premium row opens
 * PremiumFragment only when the user can already park or has opted in; otherwise
 * showFillCreditCardDialog quotes a price and offers to open PaymentInfoFragment. Closing the
 * account chains two dialogs around a deleteAccount service call and logs out only when the
 * returned status is 1.
 */
package com.belnenor.pangousa.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belnenor.pangousa.R;
import com.belnenor.pangousa.WebActivity;
import com.belnenor.pangousa.app.PangoApplication;
import com.belnenor.pangousa.app.PangoData;
import com.belnenor.pangousa.fragments.settings.AlertsFragment;
import com.belnenor.pangousa.fragments.settings.GeneralFragment;
import com.belnenor.pangousa.fragments.settings.PremiumFragment;
import com.belnenor.pangousa.model.GenericResponse;
import com.belnenor.pangousa.model.PangoServiceError;
import com.belnenor.pangousa.model.interfaces.Parseable;
import com.belnenor.pangousa.ui.rows.PangoRow;
import com.belnenor.pangousa.utils.AlertUtil;
import com.belnenor.pangousa.utils.PangoServices;
import com.belnenor.pangousa.utils.Util;

import java.util.List;

/**
 * One listener serves all five rows, so onClick dispatches on the tapped view's id.
 */
public class SettingsFragment extends PangoSimpleFragment implements View.OnClickListener {

    @Override
    protected View getChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false, so the returned view is not yet added to container.
        View v = inflater.inflate(R.layout.fragment_setting, container, false);
        // The premium row ends up visible only if this flag is true and the enableSave check below
        // does not hide it, since nothing later sets it back to VISIBLE.
        v.findViewById(R.id.premium).setVisibility(PangoData.getPangoUser().isPangoSaveVisible() ? View.VISIBLE : View.GONE );
        ((PangoRow)v.findViewById(R.id.appVersion)).setText( PangoApplication.appVersion + " (" + PangoApplication.appVersionCode + ")");
        ((PangoRow)v.findViewById(R.id.appVersion)).setEditColor(getResources().getColor(R.color.blue_text));
        v.findViewById(R.id.general).setOnClickListener(this);
        v.findViewById(R.id.alerts).setOnClickListener(this);
        v.findViewById(R.id.premium).setOnClickListener(this);
        v.findViewById(R.id.closeAccount).setOnClickListener(this);
        v.findViewById(R.id.tos).setOnClickListener(this);

        // When the stored login type equals 2 the alerts row is hidden; its listener stays
        // attached, but a GONE view receives no taps.
        if(PangoData.getLoginType()== 2)
            v.findViewById(R.id.alerts).setVisibility(View.GONE);

        if(PangoData.getPangoUser().sysInformation.enableSave == 0){
            ((PangoRow)v.findViewById(R.id.premium)).setVisibility(View.GONE);
        }

        return v;
    }

    @Override
    public void onClick(View view) {
        // Ids here match the rows wired in getChildView; any other id matches no case and does
        // nothing.
        switch (view.getId()) {
            case R.id.general:
                // The last argument is 0 here, while the payment screen pushed from
                // showFillCreditCardDialog passes a drawable resource in that position.
                parent.addSimpleFragment(new GeneralFragment(), R.string.settings_general, 0);
                break;
            case R.id.alerts:
                parent.addSimpleFragment(new AlertsFragment(), R.string.settings_alerts, 0);
                break;
            case R.id.premium:
                // Either canPark equal to 1 or the opt-in setting equal to the string "1" leads
                // straight to PremiumFragment; the setting is compared as text, so "0" or "true"
                // does not pass.
                if(PangoData.getPangoUser().canPark == 1 || PangoData.getPangoUser().getSettingValue("pango_save_opt_in").equals("1"))
                {
                    // Create a new fragment and transaction
                    PremiumFragment newFragment = new PremiumFragment();

                    Bundle bundle = new Bundle();
                    // The flag travels in the fragment's arguments Bundle, which Android keeps
                    // when the fragment is re-created.
                    bundle.putBoolean("removeAllFragments", false);
                    newFragment.setArguments(bundle);

                    parent.addSimpleFragment(newFragment, R.string.settings_premium, 0);

                }else{
                    showFillCreditCardDialog();
                }

                break;
            case R.id.closeAccount:

                // This dialog only confirms; the network call starts from its positive button, and
                // the negative button just cancels.
                AlertUtil.getDecoratedDialog(getContext(),
                        1, R.string.app_name,
                        getContext().getString(R.string.sure_close_my_account), true,
                        R.string.yes, R.string.cancel, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The confirmation is cancelled before the request starts, so it
                                // is gone while the call is pending.
                                dialog.cancel();

                                PangoServices.deleteAccount(new PangoServices.PangoModelListener() {
                                    @Override
                                    public void onServiceSuccess(PangoServices.Services service,
                                                                 final List<? extends Parseable> responses) {
                                        // Only the first response is read, cast to
                                        // GenericResponse; its message is shown whatever the
                                        // status is.
                                        final GenericResponse genericResponse = (GenericResponse) responses.get(0);

                                        AlertUtil.getDecoratedDialog(getActivity(),
                                                1, R.string.app_name,
                                                genericResponse.getMessage(),  false,
                                                R.string.ok, null, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();

                                                        // Status 1 logs the user out; any other status
                                                        // leaves them signed in once the message is
                                                        // dismissed.
                                                        if (genericResponse.getStatus() == 1)
                                                            Util.logoutAccount(getActivity());
                                                    }
                                                }, null, new DialogInterface.OnCancelListener() {
                                                    // Cancelling the result dialog follows the same
                                                    // status-1 rule as the OK button, so a successful
                                                    // deletion logs out either way.
                                                    @Override
                                                    public void onCancel(DialogInterface dialog1) {
                                                        dialog.dismiss();

                                                        if (genericResponse.getStatus() == 1)
                                                            Util.logoutAccount(getActivity());
                                                    }
                                                }, false).show();
                                    }

                                    @Override
                                    public void onServiceError(PangoServices.Services service, PangoServiceError error) {
                                        // Any service error shows one generic retry message; the
                                        // error's own details are not displayed.
                                        AlertUtil.showPopupMessage(getContext(), getString(R.string.try_later_or_customer_care));
                                    }
                                });
                            }
                        }, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        }, true).show();
                break;
            case R.id.tos:
                Intent intent = new Intent(getActivity(), WebActivity.class);
                // The terms URL comes from the user's system information and is passed under the
                // "url" extra.
                intent.putExtra("url", PangoData.getPangoUser().sysInformation.TermsOfServiceURL);
                getActivity().startActivity(intent);
                break;
        }
    }

    /**
     * Gets the message from the server's WalletSaveMessage, or from the local string with _PRICE_
     * turned into <price> when that is empty, so both sources share one placeholder that is filled
     * once below.
     */
    private void showFillCreditCardDialog()
    {
        String serviceMessage = PangoData.getPangoUser().sysInformation.WalletSaveMessage;

        if (TextUtils.isEmpty(serviceMessage))
        {
            serviceMessage = getResources().getString( R.string.premium_service_message).replace("_PRICE_", "<price>");
        }

        // The standard price is set first, so if the wallet lookup below throws, that price is
        // still used.
        double servicePrice = PangoData.getPangoUser().getPangoSaveServicePrice();

        try
        {
            // An active wallet switches the quote to LowSavePrice; otherwise the standard price
            // stays.
            servicePrice = PangoData.getPangoUser().walletInfo.Active ? PangoData.getPangoUser().sysInformation.LowSavePrice : PangoData.getPangoUser().getPangoSaveServicePrice();

        }catch (Exception ignored){}

        // String.valueOf keeps the double's form, so 4.5 becomes "4.5" and 5.0 becomes "5.0"
        // before the currency symbol is added.
        serviceMessage = serviceMessage.replace("<price>", Util.addCurrencySymbol(String.valueOf(servicePrice)));

        AlertUtil.getDecoratedDialog(mActivity, 1, R.string.premium_service_title, serviceMessage,
                false, R.string.confirm_button, R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Confirm opens PaymentInfoFragment with the payment header icon and then
                        // closes the dialog; cancel only closes it.
                        parent.addSimpleFragment(new PaymentInfoFragment(), R.string.payment_info, R.drawable.pay_icon_head);
                        dialog.cancel();
                    }
                }, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }, true).show();
    }
}
