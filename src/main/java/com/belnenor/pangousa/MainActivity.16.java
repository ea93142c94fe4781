package com.belnenor.pangousa;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;

import com.braintreepayments.api.PayPalAccountNonce;
import com.braintreepayments.api.VenmoAccountNonce;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.belnenor.pangousa.app.FavoriteCouponsManager;
import com.belnenor.pangousa.app.OnAvatarChangedListener;
import com.belnenor.pangousa.app.PangoData;
import com.belnenor.pangousa.app.ParkingManager;
import com.belnenor.pangousa.fragments.PangoFragmentActivity;
import com.belnenor.pangousa.fragments.ParkingTicketsFragment;
import com.belnenor.pangousa.fragments.PayFragment;
import com.belnenor.pangousa.fragments.PayPermitFragment;
import com.belnenor.pangousa.fragments.PaymentInfoFragment;
import com.belnenor.pangousa.fragments.SelectFundingSourceFragment;
import com.belnenor.pangousa.model.CCInfo;
import com.belnenor.pangousa.model.PangoServiceError;
import com.belnenor.pangousa.model.ParkingTicket;
import com.belnenor.pangousa.model.PaymentMethod;
import com.belnenor.pangousa.model.ViolationActive;
import com.belnenor.pangousa.model.ZonePolygon;
import com.belnenor.pangousa.model.interfaces.Parseable;
import com.belnenor.pangousa.reminder.PretimeReminder;
import com.belnenor.pangousa.ui.buttons.PangoMainButton;
import com.belnenor.pangousa.utils.AlertUtil;
import com.belnenor.pangousa.utils.PangoServices;
import com.belnenor.pangousa.utils.ParknavLineManager;
import com.belnenor.pangousa.utils.BelnenorLogCat;
import com.belnenor.pangousa.utils.Util;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Hosts the fragment screens and the payment flows. The fields ending in 3DS keep a pending
 * payment's parameters while an external PayPal, Venmo or 3DS step runs, so the request can be
 * rebuilt when the nonce comes back.
 */
public class MainActivity extends AppCompatActivity
        implements View.OnClickListener, PangoFragmentActivity, LocationListener, PangoData.OnUserInfoChangedListener,
        PangoServices.PangoModelListener, PangoServices.PangoServiceListener, OnMapReadyCallback, OnAvatarChangedListener, ParkingManager, PangoData.onSummaryChangedListener, GoogleMap.OnCameraChangeListener,ParknavLineManager.onParknavLineCompleteListener
        , FavoriteCouponsManager.FavoriteListChangeListener {
    public PayFragment payFragment;
    public PaymentInfoFragment paymentInfoFragment;
    public static String zoneCloseSelected;
    /**
     * Read back by callWSwithNonce; these must be set before the external payment step starts, or
     * the resumed request uses stale values.
     */
    private PaymentMethod paymentMethod3DS;
    private CCInfo ccInfo3DS;
    private String urlRequest3DS;
    private String carNo3DS;
    private String carNo23DS;
    private float totalAmount3DS;
    private int paymentType3DS;
    private int permitId3DS;
    private int tokenId3DS;
    private long startDate3DS;
    private boolean monthly3DS;
    private long toDate3DS;
    private boolean autorenew3DS;
    /**
     * Static so it outlives this instance; getParkingInfoAction consumes it once and resets it to
     * "".
     */
    public static String nonce;
    private ParkingTicket parkingTicket3DS;
    private ViolationActive violationActive3DS;
    private ParkingTicketsFragment parkingTicketsFragment;
    private DialogInterface dialog3DS;
    private HashMap valuesForm3DS;
    private int permitDefId3DS;
    private boolean isPayWizardMode;
    private boolean isExtend = false;
    private PangoMainButton payButton;
    private TextView toolbarTitle;
    private TextView tvNumberSessions;
    public static Context ctx;
    private SelectFundingSourceFragment selectFundingSourceFragment;
    private Dialog dialogCloseZones;
    /**
     * Stays empty until the CVV dialog accepts a value that passes Util.isValidCVV.
     */
    private String cvv = "";
    boolean isFlowRedSys = false;
    private boolean shouldShowPremiumAd;

    private View getCloseZones(Context ctx, ArrayList<ZonePolygon> zonesXYClose, String message, String idZoneClose) {
        View v = View.inflate(ctx, R.layout.dialog_close_zones, null);
        TextView t = (TextView) v.findViewById(R.id.message);
        t.setText(message);
        LinearLayout content = (LinearLayout) v.findViewById(R.id.content);
        for (final ZonePolygon zoneInfo : zonesXYClose) {
            Button button = new Button(ctx);
            // The zone id doubles as the view id that the click handler looks up with
            // findViewById, so zone ids must parse as int and be unique within the list.
            button.setId(Integer.parseInt(zoneInfo.getZoneId()));
            button.setTag(zoneInfo.getZoneId());
            button.setAllCaps(false);
            button.setTextSize(15);
            button.setText(zoneInfo.getNameZone());
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            llp.setMargins(0, 15, 0, 0);
            button.setLayoutParams(llp);
            button.setPadding(10, 10, 10, 10);
            button.setStateListAnimator(null);
            // An empty idZoneClose leaves every button greyed, with none preselected.
            if (!idZoneClose.isEmpty() && idZoneClose.equals(zoneInfo.getZoneId())) {
                button.setTextAppearance(ctx, R.style.pangoButtonPopup);
                //noinspection deprecation
                button.setBackground(ctx.getResources().getDrawable(R.drawable.orange_field));
            } else {
                button.setTextAppearance(ctx, R.style.pangoButtonGreyed);
                //noinspection deprecation
                button.setBackground(ctx.getResources().getDrawable(R.drawable.save_button_off));
            }
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // defaultZoneXY is set inside this loop before goToPayFragment runs, because
                    // that method routes on defaultZoneXY's parking type.
                    zoneCloseSelected = view.getTag().toString();
                    for (ZonePolygon zoneClose : zonesXYClose) {
                        // Every button is restyled so exactly one shows as selected.
                        Button btnselected = (Button) v.findViewById(Integer.parseInt(zoneClose.getZoneId()));
                        if (zoneCloseSelected.equals(zoneClose.getZoneId())) {
                            PangoData.defaultZoneXY = zoneClose;
                            btnselected.setTextAppearance(ctx, R.style.pangoButtonPopup);
                            //noinspection deprecation
                            btnselected.setBackground(ctx.getResources().getDrawable(R.drawable.orange_field));
                        } else {
                            btnselected.setTextAppearance(ctx, R.style.pangoButtonGreyed);
                            //noinspection deprecation
                            btnselected.setBackground(ctx.getResources().getDrawable(R.drawable.save_button_off));
                        }
                    }
                    // dialogCloseZones must already hold the dialog that shows this view.
                    dialogCloseZones.dismiss();
                    goToPayFragment();
                }
            });
            content.addView(button);
        }
        return v;
    }

    @Override
    public void goToPayFragment() {
        BelnenorLogCat.v("Pango","MainActivity goToPayFragment");
        // Parking type 12 goes to the reservation flow and 13 to the permit flow; any other type,
        // or no default zone, opens the on-street PayFragment.
        if (PangoData.defaultZoneXY != null && PangoData.defaultZoneXY.getParkingType() == 12) {
            BelnenorLogCat.v("Pango","MainActivity goToPayFragment goToPayReserve()");
            goToPayReserve(Util.getDefaultCityId(), Util.getDefaultZoneId(),"",0,0);
        } else if (PangoData.defaultZoneXY != null && PangoData.defaultZoneXY.getParkingType() == 13) {
            BelnenorLogCat.v("Pango","MainActivity goToPayFragment goToPayPermit()");
            goToPayPermit(Util.getDefaultCityId(), Util.getDefaultZoneId(),"",0,0);
        } else {
            BelnenorLogCat.v("Pango","MainActivity goToPayFragment addSimpleFragment(PayFragment()) 1");
            isPayWizardMode = false;
            Util.calculateDefaultCityUsingCoordinates();
            BelnenorLogCat.v("Pango","MainActivity goToPayFragment addSimpleFragment(PayFragment()) 2");
            // commit() writes synchronously, so lastPlateAdded is cleared before the new
            // PayFragment reads preferences.
            PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("lastPlateAdded", "").commit();
            payFragment = new PayFragment();
            Bundle bundle = new Bundle();
            bundle.putBoolean("onStreetMode",true);
            payFragment.setArguments(bundle);
            BelnenorLogCat.v("Pango","MainActivity goToPayFragment addSimpleFragment(PayFragment()) 3");
            // isScanScreen goes into the same Bundle passed to setArguments. The button legend
            // decides it, so the scan title and the flag always match.
            if (payButton.getLegend().equalsIgnoreCase(getString(R.string.pay_scan))){
                bundle.putBoolean("isScanScreen",true);
                addSimpleFragment(payFragment,R.string.pay_scan,R.drawable.pay_icon_off);
            } else {
                bundle.putBoolean("isScanScreen",false);
                addSimpleFragment(payFragment,R.string.park,R.drawable.pay_icon_off);
            }
            BelnenorLogCat.v("Pango","MainActivity goToPayFragment addSimpleFragment(PayFragment()) 4");
        }

    }

    /**
     * A result that arrives when SelectFundingSourceFragment is not on top, or was never stored,
     * is dropped without notice. The same holds for the three callbacks below.
     */
    public void onPayPalSuccess(final PayPalAccountNonce payPalAccountNonce) {

        if(getTopFragment() instanceof SelectFundingSourceFragment) {
            if(selectFundingSourceFragment != null) {
                selectFundingSourceFragment.onPayPalSuccess(payPalAccountNonce);
            }
        }

    }

    public void onPayPalFailure(Exception ex) {
        if(getTopFragment() instanceof SelectFundingSourceFragment) {
            if(selectFundingSourceFragment != null) {
                selectFundingSourceFragment.onPayPalFailure(ex);
            }
        }

    }

    public void goToPayPal(){
        Intent paypalIntent = new Intent(this,PayPalActivity.class);
        // The static back-reference is assigned before startActivity, so it is in place when
        // PayPalActivity starts.
        PayPalActivity.mActivity=MainActivity.this;
        startActivity(paypalIntent);
    }

    public void onVenmoSuccess(final VenmoAccountNonce venmoAccountNonce) {
        if(getTopFragment() instanceof SelectFundingSourceFragment) {
            if(selectFundingSourceFragment != null) {
                selectFundingSourceFragment.onVenmoSuccess(venmoAccountNonce);
            }
        }

    }

    public void onVenmoFailure(Exception ex) {
        if(getTopFragment() instanceof SelectFundingSourceFragment) {
            if(selectFundingSourceFragment != null) {
                selectFundingSourceFragment.onVenmoFailure(ex);
            }
        }

    }

    public void goToVenmo(){
        Intent venmoIntent = new Intent(this,VenmoActivity.class);
        VenmoActivity.mActivity=MainActivity.this;
        startActivity(venmoIntent);
    }

    /**
     * The top fragment picks the request. With ParkingTicketsFragment on top,
     * parkingTicketsFragment must be non-null. With any other fragment on top, the nonce is
     * ignored.
     */
    public void callWSwithNonce(String paymentMethodNonce){
        if (getTopFragment() instanceof ParkingTicketsFragment) {
            if (parkingTicketsFragment.cancelFines) {
                callWSCancelViolation(violationActive3DS, paymentMethod3DS, dialog3DS, paymentMethodNonce);
            } else {
                callWSPayForTicket(parkingTicket3DS, paymentMethod3DS, dialog3DS,paymentMethodNonce);
            }
        } else if (getTopFragment() instanceof PayPermitFragment){
            if (isExtend) {
                callWSExtendPermit(dialog3DS,false,permitDefId3DS,startDate3DS,toDate3DS,carNo3DS,carNo23DS,totalAmount3DS,paymentMethod3DS.getType(),
                        monthly3DS,tokenId3DS,permitId3DS, paymentMethodNonce);
            } else {
                callWSPurchasePermitAppNew(dialog3DS, false, permitDefId3DS, startDate3DS, toDate3DS, carNo3DS, carNo23DS, totalAmount3DS, paymentType3DS, paymentMethod3DS.getType(),
                        tokenId3DS, autorenew3DS, valuesForm3DS, paymentMethodNonce, urlRequest3DS);
            }
        }
    }

    private void getCCInfo3DS(final double totalAmount, final int cardId){
        setLoading(true);
        // isFlowRedSys selects card-info variant 2; otherwise 1. The callWSGetCCInfoAndRequestCVV
        // request uses the same rule.
        PangoServices.getCCInfo(ctx, cardId, isFlowRedSys ? 2 : 1, new PangoServices.PangoModelListener() {
            @Override
            public void onServiceSuccess(PangoServices.Services service, List<? extends Parseable> models) {
                // On success, loading stays on because Web3DSActivity takes over. Only the
                // early-exit and error paths turn it off.
                if (models == null) {
                    setLoading(false);
                    return;
                }
                MainActivity.this.ccInfo3DS = (CCInfo)models.get(0);

                if (MainActivity.this.ccInfo3DS == null) {
                    setLoading(false);
                    Toast.makeText(MainActivity.this, MainActivity.this.getString(R.string.get_card_ko), Toast.LENGTH_SHORT).show();
                    return;
                }

                // start Web3DSActivity
                Intent intent = new Intent(MainActivity.this, Web3DSActivity.class);
                // %s prints the double as-is. For example, 12.5 with autorenew3DS true gives
                // "amount=12.5" and "challengeRequested=1"; with autorenew3DS false the flag is
                // "0".
                String postData = String.format("cardTokenize=%s&amount=%s&firstName=%s&lastName=%s&zipCode=%s&challengeRequested=%s",
                        ccInfo3DS.tokenizedCard, totalAmount, ccInfo3DS.first_name, ccInfo3DS.last_name, ccInfo3DS.zip_code, autorenew3DS ? "1" : "0");
                intent.putExtra("operation", 4);
                intent.putExtra("url", PangoData.getPangoUser().sysInformation._3DSWebSale);
                intent.putExtra("param", postData);
                MainActivity.this.startActivity(intent);
            }

            @Override
            public void onServiceError(PangoServices.Services arg0, PangoServiceError error) {
                setLoading(false);
                // Status 540 shows the maintenance dialog, whose OK returns to init. Any other
                // error, including a null one, shows the generic card error.
                if (error != null && error.getStatus() == 540) {
                    AlertUtil.getDecoratedDialogMaintenance(MainActivity.ctx, 1,
                            Integer.valueOf(R.string.app_name),
                            error.getErrorMessage(),
                            false,
                            Integer.valueOf(R.string.ok),
                            null,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface d, int w) {
                                    d.dismiss();
                                    goToInit();
                                }
                            },
                            null,
                            null,
                            false,false).show();
                } else {
                    AlertUtil.showPopupMessage(MainActivity.this, MainActivity.this.getString(R.string.get_card_ko));
                }
            }
        });

    }

    private void callWSGetCCInfoAndRequestCVV(){
        setLoading(true);
        // tokenId3DS is used as the card id, so it must be set before this call.
        PangoServices.getCCInfo(this, tokenId3DS, isFlowRedSys ? 2 : 1, new PangoServices.PangoModelListener() {
            @Override
            public void onServiceSuccess(PangoServices.Services service, List<? extends Parseable> models) {
                // Loading is turned off before the checks because the next step is a user dialog,
                // not another request.
                setLoading(false);
                if (models == null) {
                    return;
                }
                ccInfo3DS = (CCInfo)models.get(0);

                if (ccInfo3DS == null) {
                    Toast.makeText(MainActivity.this, getString(R.string.get_card_ko), Toast.LENGTH_SHORT).show();
                    return;
                }

                // Show CVV dialog
                enterCVVPopup();

            }

            @Override
            public void onServiceError(PangoServices.Services arg0, PangoServiceError error) {
                setLoading(false);
                if (error != null && error.getStatus() == 540) {
                    AlertUtil.getDecoratedDialogMaintenance(MainActivity.ctx, 1,
                            Integer.valueOf(R.string.app_name),
                            error.getErrorMessage(),
                            false,
                            Integer.valueOf(R.string.ok),
                            null,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface d, int w) {
                                    d.dismiss();
                                    goToInit();
                                }
                            },
                            null,
                            null,
                            false,false).show();
                } else {
                    AlertUtil.showPopupMessage(MainActivity.this, getString(R.string.get_card_ko));
                }
            }
        });

    }

    private void enterCVVPopup() {
        View view = View.inflate(MainActivity.this, R.layout.dialog_enter_cvv, null);

        TextView lblCC = (TextView) view.findViewById(R.id.lblCC);
        TextView lblDate = (TextView) view.findViewById(R.id.lblDate);
        TextView lblNickname = (TextView) view.findViewById(R.id.lblNickname);
        final EditText txtCvv = (EditText) view.findViewById(R.id.txtCvv);
        Button btnOk = (Button) view.findViewById(R.id.btnOk);

        lblCC.setText(getString(R.string.credit_card) + ": " + getString(R.string.cc_prefix) + " " + ccInfo3DS.last_4_digits);
        lblDate.setText(getString(R.string.expiration_date) + ": " + ccInfo3DS.expiry_date );
        lblNickname.setText(getString(R.string.nickname) + ": " + ccInfo3DS.nickname);

        // The field is cleared and the cursor placed at its end (position 0), so a previous CVV
        // never shows.
        txtCvv.setText("");
        txtCvv.setSelection(txtCvv.getText().length());


        final Dialog getCvv = AlertUtil.getDecoratedDialog(MainActivity.this,
                Integer.valueOf(R.string.cvv_card),
                view,
                true,
                null,
                null);

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The CVV is stored only when valid and the dialog dismissed before
                // confirmPurchasePermit runs. An invalid entry keeps the dialog open.
                if (Util.isValidCVV(txtCvv.getText().toString())) {
                    cvv = txtCvv.getText().toString();
                    getCvv.dismiss();
                    confirmPurchasePermit();

                } else {
                    AlertUtil.showPopupMessage(MainActivity.this, getString(R.string.cvv_not_numeric));
                }
            }
        });

        getCvv.show();
    }

    private void checkCanPark() {
        // The toolbar title check stops a second PaymentInfoFragment from being added on top of
        // one already shown.
        if (!(getString(R.string.payment_info)).equals(toolbarTitle.getText())) {
            // Only canPark == -4 sends the user to payment info; other values leave the screen as
            // is.
            if (PangoData.getPangoUser().canPark == -4) {
                // Go to pay info
                paymentInfoFragment = new PaymentInfoFragment();
                Bundle bundle = new Bundle();
                paymentInfoFragment.setArguments(bundle);
                addSimpleFragment(paymentInfoFragment, R.string.payment_info, R.drawable.pay_icon_head);
            }
        }
    }

    private void getParkingInfoAction() {
        try {
            // PARK. INFO
            PretimeReminder.updateReminders();

            // With hasReminderService == 1, the old reminder popup replaces the session count and
            // the Save ad.
            if (PangoData.getPangoUser().hasReminderService == 1) {
                showPangoOldReminderPopUp();
            } else {

                // The ad check counts carsStatus, while the label shows the size of
                // getCarsParked().
                int numberSessions = PangoData.getPangoUser().carsStatus.size();
                tvNumberSessions.setText(""+PangoData.getCarsParked().size());

                if (numberSessions > 0) {
                    if (PangoData.getPangoUser().isPangoSaveVisible() && PangoData.getPangoUser().getSettingValue("pango_save_opt_in").equals("0") && shouldShowPremiumAd) {
                        // The flag is cleared before the enableSave check, so the ad is considered
                        // once even when enableSave is not 1.
                        shouldShowPremiumAd = false;
                        if (PangoData.getPangoUser().sysInformation.enableSave==1)
                            showPangoSaveAdPopUp();
                    }
                }

            }

            // The nonce is consumed once and reset, so repeated calls do not resubmit the payment.
            if (!TextUtils.isEmpty(nonce)){
                callWSwithNonce(nonce);
                nonce = "";
            }

        } catch (Exception e) {
            BelnenorLogCat.v("Pango", e.toString());
        }
    }

    public void goToCameraPay(View v) {
        BelnenorLogCat.v("Pango", "goToCameraPay");
        // Any one of the three default locations is enough to open the pay screen; with none set,
        // the tap does nothing.
        if (PangoData.defaultZoneXY != null || PangoData.defaultSectionXY != null || PangoData.defaultSpaceXY != null) {
            addPayFragment();
        }
    }
}
