package com.belnenor.pangousa;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.belnenor.pangousa.app.FavoriteCouponsManager;
import com.belnenor.pangousa.app.OnAvatarChangedListener;
import com.belnenor.pangousa.app.PangoData;
import com.belnenor.pangousa.app.ParkingManager;
import com.belnenor.pangousa.firebase.EventsFirebase;
import com.belnenor.pangousa.fragments.CreditCardFragment;
import com.belnenor.pangousa.fragments.PangoFragmentActivity;
import com.belnenor.pangousa.fragments.PayFragment;
import com.belnenor.pangousa.fragments.PayPermitFragment;
import com.belnenor.pangousa.fragments.QRAccessFragment;
import com.belnenor.pangousa.fragments.RequestPermitFragment;
import com.belnenor.pangousa.fragments.SelectTimeFragment;
import com.belnenor.pangousa.fragments.settings.PremiumFragment;
import com.belnenor.pangousa.model.PangoServiceError;
import com.belnenor.pangousa.model.UpdateAdditionalServicesResponse;
import com.belnenor.pangousa.model.WKFPermitRequestData;
import com.belnenor.pangousa.model.interfaces.Parseable;
import com.belnenor.pangousa.utils.AlertUtil;
import com.belnenor.pangousa.utils.ImageUtils;
import com.belnenor.pangousa.utils.PangoServices;
import com.belnenor.pangousa.utils.ParknavLineManager;
import com.belnenor.pangousa.utils.Util;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;

public class MainActivity extends AppCompatActivity implements
        View.OnClickListener,
        PangoFragmentActivity,
        LocationListener,
        PangoData.OnUserInfoChangedListener,
        PangoServices.PangoModelListener,
        PangoServices.PangoServiceListener,
        OnMapReadyCallback,
        OnAvatarChangedListener,
        ParkingManager,
        PangoData.onSummaryChangedListener,
        GoogleMap.OnCameraChangeListener,
        ParknavLineManager.onParknavLineCompleteListener,
        FavoriteCouponsManager.FavoriteListChangeListener {

    public static Context ctx;
    private FragmentManager fragmentManager;
    public static boolean resetBrightness;

    private ViewGroup popupLayerPSA;
    private boolean shouldShowPremiumAd;

    public static PayPermitFragment permitReservationFragment;

    public static RequestPermitFragment requestPermitFragment;

    private boolean isPayWizardMode;

    /**
     * Back is consumed in a fixed order: the PSA popup, then the me-menu, then pay-wizard mode
     * (which clears the whole stack), then the back stack. Only when nothing is open does it ask
     * whether to leave the app.
     */
    private void onBackPressedCallBack() {
        if (popupLayerPSA.getVisibility() == View.VISIBLE) {
            popupLayerPSA.setAnimation(AnimationUtils.loadAnimation(this, R.anim.go_down));
            popupLayerPSA.setVisibility(View.GONE);
        } else {
            if (isMeMenuOpen()) {
                showMeMenu(false);
            } else if (isPayWizardMode) {
                popAllFragments();
            } else {
                if (fragmentManager.getBackStackEntryCount() > 0) {
                    // A CreditCardFragment on top skips the per-screen cleanup below but is still
                    // popped like any other screen.
                    if (!(getTopFragment() instanceof CreditCardFragment)) {
                        if (getTopFragment() instanceof SelectTimeFragment) {
                            // Stop the time-selection thread before its fragment is popped.
                            SelectTimeFragment.getInstance().stopThread();
                        } else if (getTopFragment() instanceof PayFragment) {
                            popAllFragments();
                        } else if (getTopFragment() instanceof QRAccessFragment) {
                            // Restore the screen brightness before the QR screen is removed.
                            resetBrightness();
                        }
                    }
                    popFragment();
                } else {
                    AlertUtil.getDecoratedDialog(this, 1, R.string.app_name, R.string.leave_app_message, true, R.string.yes, R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {

                                    dialog.cancel();
                                    // commit() writes synchronously, so the value under
                                    // "lastAlertFillEmail" is stored before finish() runs.
                                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("lastAlertFillEmail", Util.inicialDate).commit();
                                    finish();

                                }
                            },

                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.cancel();
                                }
                            }, true).show();
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
   }

    public void changeAvatarPressed() {

        // Business accounts cannot change the avatar, so the press is ignored without feedback.
        if (PangoData.getPangoUser().isBusiness) return;

        // Without camera permission this call only asks for it and returns. Request code 105
        // identifies this request in the permission-result callback.
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(MainActivity.this,
                    new String[]{Manifest.permission.CAMERA},
                    105);

            return;
        }

        // The chooser is given temp.jpg in the app's external files directory. 1234 is the request
        // code the activity result is matched on.
        startActivityForResult(
                ImageUtils.createImageChooser(MainActivity.this,
                        new File(getExternalFilesDir(null), "temp.jpg"),
                        getResources().getString(R.string.select_picture),
                        false),
                1234);
    }

    public void requestPermitFilePressed() {

        // Same permission flow as the avatar, but with request code 106.
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(MainActivity.this,
                    new String[]{Manifest.permission.CAMERA},
                    106);

            return;
        }
        // The name comes from the current time, so 14:05:09 gives "IMG_140509.jpg". Two picks in
        // the same second, or at the same time on different days, get the same name.
        RequestPermitFragment.RP_TEMP_FILE = "IMG_" + new SimpleDateFormat("HHmmss", Util.getLocaleDate()).format(Util.getNow(true, 0)) + ".jpg";
        // The chooser is called with true here and false for the avatar. The result comes back
        // under request code 1235.
        startActivityForResult(
                ImageUtils.createImageChooser(MainActivity.this,
                        new File(getExternalFilesDir(null), RequestPermitFragment.RP_TEMP_FILE),
                        getResources().getString(R.string.select_file),
                        true),
                1235);
    }

    /**
     * If a PayPermitFragment is already on top, it is replaced rather than stacked.
     * permitScreenType 1 marks reservation, while goToPayPermit uses 2. "ES" logins get the
     * combined purchase/reserve title.
     */
    public void goToPayReserve(int cityId, int zoneId, String plate, int payType, int payToken) {
        if (getTopFragment() instanceof PayPermitFragment)
            popFragment();

        // The static field always points at the most recently opened permit screen.
        permitReservationFragment = new PayPermitFragment();
        Bundle args = new Bundle();

        args.putInt("title", "ES".equals(PangoData.getLoginCountry()) ? R.string.purchase_reserves_permits : R.string.reserve_permit);
        args.putInt("icon", R.drawable.pango_extras);
        args.putInt("permitScreenType", 1);

        args.putInt("permitCityId", cityId);
        args.putInt("permitZoneId", zoneId);
        args.putString("permitPlate", plate);
        args.putInt("permitPayType", payType);
        args.putInt("permitPayToken", payToken);
        permitReservationFragment.setArguments(args);
        addFragment(permitReservationFragment);
    }

    /**
     * Same as goToPayReserve, but with screen type 2 and the purchase title.
     */
    public void goToPayPermit(int cityId, int zoneId, String plate, int payType, int payToken) {
        if (getTopFragment() instanceof PayPermitFragment)
            popFragment();

        permitReservationFragment = new PayPermitFragment();
        Bundle args = new Bundle();

        args.putInt("title", "ES".equals(PangoData.getLoginCountry()) ? R.string.purchase_reserves_permits : R.string.purchase_a_permit);
        args.putInt("icon", R.drawable.pango_extras);
        args.putInt("permitScreenType", 2);

        args.putInt("permitCityId", cityId);
        args.putInt("permitZoneId", zoneId);
        args.putString("permitPlate", plate);
        args.putInt("permitPayType", payType);
        args.putInt("permitPayToken", payToken);
        permitReservationFragment.setArguments(args);
        addFragment(permitReservationFragment);
    }

    public void goToRequestPermit(int typePermitId, int idCity, WKFPermitRequestData wkfRequest) {
        if (getTopFragment() instanceof RequestPermitFragment)
            popFragment();

        // Only title and icon go through the arguments Bundle. typePermitId, idCity and wkfRequest
        // are plain fields set on this instance.
        requestPermitFragment = new RequestPermitFragment();
        requestPermitFragment.typePermitId = typePermitId;
        requestPermitFragment.idCity = idCity;
        requestPermitFragment.wkfRequest = wkfRequest;
        Bundle args = new Bundle();
        args.putInt("title", R.string.request_permit);
        args.putInt("icon", R.drawable.pango_extras);
        requestPermitFragment.setArguments(args);
        addFragment(requestPermitFragment);
    }

    private void showPangoSaveAdPopUp() {

        // Only business users whose businessInfo.save is not 1 are skipped. Users without
        // businessInfo still see the ad.
        if (PangoData.getPangoUser().businessInfo != null && PangoData.getPangoUser().businessInfo.save != 1)
            return;

        EventsFirebase.createEvent(EventsFirebase.SHOW_PANGO_SAVE_AD, "account_id", PangoData.getPangoUser().account_id);

        String message = getResources().getString(R.string.pango_save_ad);

        AlertUtil.getDecoratedDialog(this, 1, R.string.premium_service_title, message, false,
                R.string.turn_on_pango_save, R.string.no_thanks, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PremiumFragment fragment = new PremiumFragment();
                        Bundle bundle = new Bundle();
                        // Tells PremiumFragment to remove all fragments.
                        bundle.putBoolean("removeAllFragments", true);
                        fragment.setArguments(bundle);
                        addSimpleFragment(fragment, R.string.premium_service_title);
                        dialog.cancel();
                    }
                }, null, true).show();
    }

    private void updateServiceStatus(final int serviceType, final int action) {
        PangoServices.updateAdditionalServices(serviceType, action, new PangoServices.PangoModelListener() {
            @Override
            public void onServiceSuccess(PangoServices.Services service, List<? extends Parseable> data) {
                if(serviceType == 0 && action == 1) { // 0 is for Pango save, 1 is for Activation type
                    EventsFirebase.createEvent(EventsFirebase.SUBSCRIBE_PANGO_SAVE_AD, "account_id", PangoData.getPangoUser().account_id);
                } else if(serviceType == 0 && action == 0){ // 0 is for Pango save, 0 is for Deactivation type
                    EventsFirebase.createEvent(EventsFirebase.UNSUBSCRIBE_PANGO_SAVE_AD, "account_id", PangoData.getPangoUser().account_id);
                }
                // Assumes the list holds at least one element and that the first is an
                // UpdateAdditionalServicesResponse. An empty list throws
                // IndexOutOfBoundsException.
                UpdateAdditionalServicesResponse response =(UpdateAdditionalServicesResponse) data.get(0);

                if (!TextUtils.isEmpty(response.getMessage()))
                    Toast.makeText(MainActivity.this, response.getMessage(), Toast.LENGTH_LONG).show();

                // The wallet redirect on status 109 applies only to non-business users, business
                // users without businessInfo, admins, or those with paymentMethod 1.
                if((!PangoData.getPangoUser().isBusiness || PangoData.getPangoUser().businessInfo == null ||
                        PangoData.getPangoUser().businessInfo.isAdmin ||
                        PangoData.getPangoUser().businessInfo.paymentMethod == 1) && response.getStatus() == 109) {
                    goToWalletSettings(true, getString(R.string.select_fund_wallet));
                }
            }

            @Override
            public void onServiceError(PangoServices.Services service, PangoServiceError error) {
                // Only status 540 produces a dialog, and its OK returns to init. A null error or
                // any other status is ignored.
                if (error != null && error.getStatus() == 540) {
                    AlertUtil.getDecoratedDialogMaintenance(MainActivity.this, 1,
                            R.string.app_name, error.getErrorMessage(), false,
                            R.string.ok, null, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                    goToInit();
                                }
                            }, null,
                            null, false, false).show();
                }
            }
        });
    }

    private void showPangoOldReminderPopUp() {

        // "@@@" is replaced with the trial length in hours, so 3 days gives "72".
        String message = getString(R.string.old_reminder_service_alert).replace("@@@", String.valueOf(PangoData.getPangoUser().numberOfDaysForSaveTrial * 24));

        AlertUtil.getDecoratedDialog(this, 1, R.string.app_name, message, false,
                R.string.got_it, null, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Acknowledging the popup reports action 3 for service 0.
                        updateServiceStatus(0, 3); // 0 is for Pango save, 3 is for the oldReminderPopUp

                        dialog.cancel();

                        // The save ad needs at least one car, a visible Pango save, opt-in "0" and
                        // shouldShowPremiumAd set.
                        if (PangoData.getPangoUser().carsStatus.size() > 0 && PangoData.getPangoUser().isPangoSaveVisible() && PangoData.getPangoUser().getSettingValue("pango_save_opt_in").equals("0") && shouldShowPremiumAd) {
                            // The flag is cleared before the enableSave check, so the ad is not
                            // offered again in this activity even when enableSave is not 1.
                            shouldShowPremiumAd = false;
                            if (PangoData.getPangoUser().sysInformation.enableSave == 1)
                                showPangoSaveAdPopUp();
                        }
                    }
                }, null, null, false).show();
    }
}
