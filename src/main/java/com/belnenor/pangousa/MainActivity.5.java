package com.belnenor.pangousa;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.zxing.integration.android.IntentIntegrator;
import com.belnenor.pangousa.app.FavoriteCouponsManager;
import com.belnenor.pangousa.app.OnAvatarChangedListener;
import com.belnenor.pangousa.app.PangoApplication;
import com.belnenor.pangousa.app.PangoData;
import com.belnenor.pangousa.app.ParkingManager;
import com.belnenor.pangousa.app.RateUsManager;
import com.belnenor.pangousa.fragments.AccountFragment;
import com.belnenor.pangousa.fragments.ExtrasFragment;
import com.belnenor.pangousa.fragments.HelpFragment;
import com.belnenor.pangousa.fragments.InboxFragment;
import com.belnenor.pangousa.fragments.MyReservationsFragment;
import com.belnenor.pangousa.fragments.PangoFragmentActivity;
import com.belnenor.pangousa.fragments.ParkingSessionsFragment;
import com.belnenor.pangousa.fragments.ParkingTicketsFragment;
import com.belnenor.pangousa.fragments.PayPermitFragment;
import com.belnenor.pangousa.fragments.PaymentInfoFragment;
import com.belnenor.pangousa.fragments.SATFragment;
import com.belnenor.pangousa.fragments.SettingsFragment;
import com.belnenor.pangousa.fragments.VehicleFragment;
import com.belnenor.pangousa.fragments.WalletSettingsFragment;
import com.belnenor.pangousa.model.CarStatus;
import com.belnenor.pangousa.model.PayingTickets;
import com.belnenor.pangousa.ui.buttons.PangoButton;
import com.belnenor.pangousa.ui.rows.PangoRow;
import com.belnenor.pangousa.utils.AlertUtil;
import com.belnenor.pangousa.utils.PangoServices;
import com.belnenor.pangousa.utils.ParknavLineManager;
import com.belnenor.pangousa.utils.BelnenorLogCat;
import com.belnenor.pangousa.utils.UserLocation;
import com.belnenor.pangousa.utils.Util;

/**
 * Main screen: hosts the map and the side-menu rows, and receives callbacks from location, map,
 * service, data and coupon sources through the interfaces listed here.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener, PangoFragmentActivity, LocationListener, PangoData.OnUserInfoChangedListener, PangoServices.PangoModelListener, PangoServices.PangoServiceListener, OnMapReadyCallback, OnAvatarChangedListener, ParkingManager, PangoData.onSummaryChangedListener, GoogleMap.OnCameraChangeListener, ParknavLineManager.onParknavLineCompleteListener, FavoriteCouponsManager.FavoriteListChangeListener {

    private PangoRow meAccount, meVehicle, meAddVehicle, mePermit, meReserve, mePaymentInfo, meFacturacion;
     private PangoRow meMapButton;
    private PangoRow meLogOut, meSettings, meHelp;
    private Button changeAccount;
    public PaymentInfoFragment paymentInfoFragment;
    public static Context ctx;
    private Marker fmcMarker;
    private GoogleMap map;

    private View findFmcButton;
    private boolean shouldShowPlatinumPopup;
    private View saveParking;
    private PangoButton saveParkingNo, saveParkingYes;
    private int numPress;
    private ImageView mePid;


	private PangoButton btnScan;

    private ParkingTicketsFragment parkingTicketsFragment;


    public static WalletSettingsFragment walletSettingsFragment;
    private TextView durationMonth, tvDurationMonth;
	private TextView payKopliButton;
    private boolean isShowVehicles;

    // Handles clicks on the main screen's buttons and menu rows.
    @Override
    public void onClick(View v) {
        Intent intent;
        // Views whose id has no case here are ignored.
        switch (v.getId()) {
           
         
            case R.id.findFmcButton:
                hideMarkerPopup();

                // If there is no marker, the bounds hold only the user's position, so the camera
                // still moves and the null is logged.
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                    builder.include(UserLocation.currentLatLng);
                if (fmcMarker != null) {
                    builder.include(fmcMarker.getPosition());
                } else {
                    BelnenorLogCat.wtf(MainActivity.class.getSimpleName(), "fmcMarker = null");
                }
                // The padding is scaled by density, so 50 becomes 100 px when scaleDensity is 2.
                map.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), (int) (PangoApplication.scaleDensity * 50)));
                if (fmcMarker != null) {
                    fmcMarker.showInfoWindow();
                }
                break;
            case R.id.meMapButton:
                // Re-runs the activity's resume logic before popping every fragment to return to
                // the map.
                onResume();
                popAllFragments();
                break;
             case R.id.meReserve:
                 goToPayReserve(0, 0, "", 0, 0);
                break;
            case R.id.mePermit:
                goToPayPermit(0,0,"",0,0);
                break;
            case R.id.payKopliButton:
                // Any exception from opening the pay screen is logged and swallowed, so this click
                // never crashes the activity.
                try {
                    addPayFragment();
                } catch (Exception e) {
                    BelnenorLogCat.v("Pango", e.toString());
                }
                break;
            
            case R.id.meMyReservations:
                // Only the exact setting value "1" opens reservations; any other value shows the
                // not-purchased message.
                if (PangoData.getPangoUser().getSettingValue("showPermitQR").equals("1"))
                    addSimpleFragment(new MyReservationsFragment(), R.string.my_reservations, R.drawable.reservation_on);
                else
                    AlertUtil.showPopupMessage(this, getString(R.string.not_purchased_qr));
                break;
            case R.id.meParkingSessions:
                addSimpleFragment(new ParkingSessionsFragment(), R.string.parking_sessions_title, R.drawable.car_location_icon_v2);
                break;
           
            case R.id.meParkingTickets:
                PayingTickets payingTickets = PangoData.getPangoUser().payingTickets;
                // Order matters: login type 2 is checked first, then the showPayingTickets
                // setting, then whether the last parked city allows paying tickets; the generic
                // error is the fallback.
                if (PangoData.getLoginType() == 2) {
                    if(isInCancelFinesCity()){
                        parkingTicketsFragment = new ParkingTicketsFragment();
                        Bundle bundle = new Bundle();
                        // Login type 2 opens the tickets screen in cancel-fines mode, and only for
                        // cities that pass isInCancelFinesCity().
                        bundle.putBoolean("cancelFines", true);
                        bundle.putBoolean("showAlertFines", true);
                        parkingTicketsFragment.setArguments(bundle);
                        addSimpleFragment(parkingTicketsFragment,
                                R.string.title_violation, R.drawable.parking_tickets_icon);
                    }else{
                        String message = Util.getLocalizedMessages(this, "PayingTickets_msgCityNotAllowed");
                        AlertUtil.getDecoratedDialog(this, 1, R.string.app_name, message, false, R.string.ok, null, null, null, null, false).show();
                    }
                } else if (PangoData.getPangoUser().getSettingValue("showPayingTickets").equals("1")) {
                    addSimpleFragment(parkingTicketsFragment = new ParkingTicketsFragment(), R.string.parking_tickets, R.drawable.parking_tickets_icon);
                } else if (payingTickets != null && Util.containsCityId(PangoData.citiesCanPayTickets, PangoData.getPangoUser().getSettingValue("last_parked_city"))) {
                    AlertUtil.getDecoratedDialog(this, 1, R.string.app_name, Util.getLocalizedMessages(this, "PayingTickets_msgUserTicketNotFound"), true, R.string.ok, null, null, null, null, false).show();
                } else {
                    // The generic error is replaced by the localized "city not allowed" text only
                    // when the user has payingTickets and that text is non-empty.
                    String message = getString(R.string.unknown_error);
                    if (payingTickets != null && !TextUtils.isEmpty(Util.getLocalizedMessages(this, "PayingTickets_msgCityNotAllowed"))) {
                        message = Util.getLocalizedMessages(this, "PayingTickets_msgCityNotAllowed");
                    }
                    AlertUtil.getDecoratedDialog(this, 1, R.string.app_name, message, false, R.string.ok, null, null, null, null, false).show();
                }
                break;
            case R.id.meHelp:
                addSimpleFragment(new HelpFragment(), R.string.help, R.drawable.help_icon);
                break;
            case R.id.contactUs:
                // Closes the coupon and both QR layers before showing the help menu.
                hideCouponLayer();
                hideQRLayer();
                hideTransientQRLayer();
                AlertUtil.showHelpMenu(this);
                break;
            case R.id.meSettings:
                addSimpleFragment(new SettingsFragment(), R.string.settings, R.drawable.setting_icon_orange);
                break;
            case R.id.meExtras:
                addSimpleFragment(new ExtrasFragment(), R.string.pango_extras, R.drawable.pango_extras_icon);
                break;
            case R.id.mePid:
                goToPid();
                break;
            case R.id.meAccount:
                // The same AccountFragment serves both rows; isShowVehicles is false for the
                // account view and true for the vehicles view.
                isShowVehicles =  false;
                Fragment fm = new AccountFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("title", R.string.my_account);
                bundle.putInt("icon", R.drawable.user_icon_off);
                bundle.putBoolean("isShowVehicles", isShowVehicles);
                fm.setArguments(bundle);
                addFragment(fm);
                break;
            case R.id.meInbox:
                addSimpleFragment(new InboxFragment(), R.string.inbox, R.drawable.inbox);
                break;
            case R.id.meVehicle:
                isShowVehicles = true;
                fm = new AccountFragment();
                bundle = new Bundle();
                bundle.putInt("title", R.string.my_account);
                bundle.putInt("icon", R.drawable.user_icon_off);
                bundle.putBoolean("isShowVehicles", isShowVehicles);
                fm.setArguments(bundle);
                addFragment(fm);
                break;
            case R.id.meAddVehicle:
                addSimpleFragment(new VehicleFragment(), R.string.add_vehicle, 0);
                break;
            case R.id.mePaymentInfo:
                addSimpleFragment(paymentInfoFragment = new PaymentInfoFragment(), R.string.payment_info, R.drawable.pay_icon_head);
                break;
            case R.id.durationMonth:
            case  R.id.tvDurationMonth:
			// With payment option 0 or 4, the duration views do nothing.
			if(PangoData.getPaymentOption() == 0
					|| PangoData.getPaymentOption() == 4)
				return;
            // A wallet counts as present only when walletInfo exists and its AccountId is
            // non-zero; otherwise payment info opens instead.
            if(PangoData.getPangoUser().walletInfo != null && PangoData.getPangoUser().walletInfo.AccountId != 0){
                walletSettingsFragment = new WalletSettingsFragment();
                addSimpleFragment(walletSettingsFragment, R.string.wallet_settings, 0);

            }else{
                paymentInfoFragment = new PaymentInfoFragment();
				addSimpleFragment(paymentInfoFragment,
						R.string.payment_info, R.drawable.pay_icon_head);
            }
                break;
            case R.id.meLogOut:
                AlertUtil.getDecoratedDialog(MainActivity.this, 1, R.string.app_name, R.string.log_out_message, true, R.string.yes, R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Logout clears stored login, persisted data, rating state and the two
                        // preference values before leaving. Finishing this activity keeps Back
                        // from returning to the logged-out main screen.
                        dialog.cancel();
                        PangoData.setPhone(null);
                        PangoData.setCode(null);
                        PangoData.setAskNotif("0");
                        PangoData.clearPersistedData(true);
                        RateUsManager.reset();
                        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("BTClientToken", "").apply();
                        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putInt("permissionTouchID", 0).apply();
                        PayPermitFragment.permitInfo = null;
                        PangoInitActivity.isLogOut = true;
                        // Debug logging is switched off on logout.
                        BelnenorLogCat.IS_DEBUG = false;
                        Intent intent = new Intent(MainActivity.this, ChooseLoginActivity.class);
                        startActivity(intent);
                        MainActivity.this.finish();
                    }
                }, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }, true).show();
                break;
           
            case R.id.share:
                PangoApplication.sendShareIntent(this);
                break;
            case R.id.pango_logo:
                // Hidden log export: only the fifth logo press sends it, and only when
                // LOG_ENABLED. numPress is never reset here, so later presses never fire again for
                // this activity instance.
                if (++numPress == 5 && PangoApplication.LOG_ENABLED) {

                    // Subject and body are URI-encoded, so spaces or '&' in the log cannot break
                    // the mailto URI. The recipient is left empty for the user to fill in.
                    intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:?subject=" + Uri.encode("Requests Log") + "&body=" + Uri.encode(PangoApplication.getLog())));
                    startActivity(intent);
                }
                break;
        
            case R.id.meFacturacion:
                // Invoicing opens only when showSAT is exactly 1.
                if (PangoData.getPangoUser().sysInformation.showSAT == 1) {
                    final Fragment sat = new SATFragment();
                    Bundle bundle2 = new Bundle();
                    bundle2.putInt("title", R.string.facturation);
                    bundle2.putInt("icon", R.drawable.sat);
                    sat.setArguments(bundle2);
                    addFragment(sat);
                } else {
                    AlertUtil.getDecoratedDialog(MainActivity.this, 1, R.string.app_name, getString(R.string.option_not_available), false, R.string.ok, null, null, null, null, false).show();
                }
                break;
            
            case R.id.meAvatar:
                changeAvatarPressed();
                break;
           case R.id.btnScan:
            	// Only canPark == 1 starts the scanner. The scan result comes back through
            	// onActivityResult with request code 104.
            	if(PangoData.getPangoUser().canPark == 1){
	            	IntentIntegrator scanIntegrator = new IntentIntegrator(MainActivity.this);
        			scanIntegrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
	        		scanIntegrator.setPrompt(getString(R.string.scan));
	        		scanIntegrator.setOrientationLocked(false);
	        		scanIntegrator.setBeepEnabled(true);
	        		startActivityForResult(scanIntegrator.createScanIntent(), 104);
            	}else{
            		
            		// Any other canPark value leads to the payment screen. The server message is
            		// shown first unless it is empty or canPark is -4.
            		if(!TextUtils.isEmpty(PangoData.getPangoUser().cannotParkMessage) && PangoData.getPangoUser().canPark != -4){
            			AlertUtil.getDecoratedDialog(MainActivity.this, 1, R.string.app_name, PangoData.getPangoUser().cannotParkMessage, true, R.string.ok, null, null, null, null, false).show();
            		}
            		
            		paymentInfoFragment = new PaymentInfoFragment();
            		Bundle bundle3 = new Bundle();
        			// The payment screen gets an empty argument bundle, not null.
        			paymentInfoFragment.setArguments(bundle3);
            		addSimpleFragment(paymentInfoFragment, R.string.add_payment_title, R.drawable.pay_icon_head);
            	}
            	break;
           case R.id.changeAccount:
               SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
               // A business session with no stored business account id (0) is offered account
               // creation instead of a switch, and returns early.
               if(prefs.getBoolean("isBusiness", false)
                && PreferenceManager.getDefaultSharedPreferences(this).getInt("accountBusinessId", 0) == 0){
                   AlertUtil.getDecoratedDialog(this, 1, R.string.app_name, (getString(R.string.message_create_account)), true,
                           R.string.yes, R.string.cancel, new DialogInterface.OnClickListener() {
                               @Override
                               public void onClick(DialogInterface dialog, int which) {
                                   dialog.cancel();
                                   final Intent intent = new Intent(MainActivity.this, CreatePersonalAccountActivity.class);
                                   startActivity(intent);
                               }
                           }, new DialogInterface.OnClickListener() {
                               @Override
                               public void onClick(DialogInterface dialog, int which) {
                                   dialog.cancel();
                               }
                           }, true).show();
                   return;
               }
                final String message;
                final String currentAccountName, nextAccountName;
                if(prefs.getBoolean("isBusiness", false)){
                    currentAccountName = getString(R.string.business);
                    nextAccountName = getString(R.string.personal);
                }else{
                    currentAccountName = getString(R.string.personal);
                    nextAccountName = getString(R.string.business);
                }
                    final int accountId = nextAccountName.equals(getString(R.string.business)) ?
                        PreferenceManager.getDefaultSharedPreferences(this).getInt("accountPersonalId", 0)
                       :PreferenceManager.getDefaultSharedPreferences(this).getInt("accountBusinessId", 0);
                    // The current account name fills the first placeholder and the target account
                    // name the second.
                    message = (String.format(getString(R.string.message_choose_account),
                            currentAccountName, nextAccountName));
                AlertUtil.getDecoratedDialog(this, 1, R.string.app_name,  message, true,
                        R.string.yes, R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        // The loading state is set before the switch request; this activity is the
                        // listener for its result.
                        setLoading(true);
                        // A missing tokenDevice preference is sent as an empty string.
                        PangoServices.loginBetwwenAccounts(accountId, PreferenceManager.getDefaultSharedPreferences(MainActivity.this)
                                        .getString("tokenDevice", ""),
                                MainActivity.this);
                    }

                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }, true).show();

                break;
            case R.id.saveParkingYes:
                // The CarStatus comes from this button's tag, so the tag must hold a CarStatus
                // before the layer is shown.
                CarStatus carStatus = (CarStatus) v.getTag();
                saveParking(carStatus);
                dismissSaveParkingLayer();
                // After saving, the platinum popup is only flagged for later, whereas the "no"
                // path shows it at once.
                shouldShowPlatinumPopup = true;
                break;
            case R.id.saveParkingNo:
                resetFMC();
                // The pending rating dialog is shown at most once, because clear() follows it
                // immediately.
                if (RateUsManager.isPendingRating()) {
                    AlertUtil.showRateUsDialog(this);
                    RateUsManager.clear();
                }
                // On the "no" path the layer is dismissed last, after the rating dialog and the
                // platinum popup.
                showPlatinumPopup();

                dismissSaveParkingLayer();
                break;
        }
    }

   }
