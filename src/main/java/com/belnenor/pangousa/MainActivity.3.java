package com.belnenor.pangousa;
import android.animation.ValueAnimator;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.belnenor.pangousa.app.FavoriteCouponsManager;
import com.belnenor.pangousa.app.OnAvatarChangedListener;
import com.belnenor.pangousa.app.PangoApplication;
import com.belnenor.pangousa.app.PangoData;
import com.belnenor.pangousa.app.ParkingManager;
import com.belnenor.pangousa.app.RateUsManager;
import com.belnenor.pangousa.fragments.CreditCardFragment;
import com.belnenor.pangousa.fragments.MyReservationsFragment;
import com.belnenor.pangousa.fragments.PangoFragmentActivity;
import com.belnenor.pangousa.fragments.ParkingSessionsFragment;
import com.belnenor.pangousa.fragments.ParkingTicketsFragment;
import com.belnenor.pangousa.fragments.PayPermitFragment;
import com.belnenor.pangousa.fragments.QRAccessFragment;
import com.belnenor.pangousa.fragments.RequestPermitFragment;
import com.belnenor.pangousa.fragments.SelectFundingSourceFragment;
import com.belnenor.pangousa.fragments.TopUpTransactionsFragment;
import com.belnenor.pangousa.fragments.WalletSettingsFragment;
import com.belnenor.pangousa.model.AccountSummary;
import com.belnenor.pangousa.model.CarStatus;
import com.belnenor.pangousa.model.CouponSummary;
import com.belnenor.pangousa.model.MyReservation;
import com.belnenor.pangousa.ui.popups.FindMyCarPopup;
import com.belnenor.pangousa.ui.rows.PangoRow;
import com.belnenor.pangousa.utils.AlertUtil;
import com.belnenor.pangousa.utils.ImageUtils;
import com.belnenor.pangousa.utils.PangoServices;
import com.belnenor.pangousa.utils.ParknavLineManager;
import com.belnenor.pangousa.utils.BelnenorLogCat;
import com.belnenor.pangousa.utils.UserLocation;
import com.belnenor.pangousa.utils.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Main screen that hosts the fragments and routes location, map, service, avatar, summary and
 * coupon callbacks. Several fragments are kept in static fields so activity results can be
 * forwarded to whichever one is on top.
 */
public class MainActivity extends AppCompatActivity
        implements View.OnClickListener, PangoFragmentActivity, LocationListener, PangoData.OnUserInfoChangedListener,
        PangoServices.PangoModelListener, PangoServices.PangoServiceListener, OnMapReadyCallback, OnAvatarChangedListener, ParkingManager,
        PangoData.onSummaryChangedListener, GoogleMap.OnCameraChangeListener,
        ParknavLineManager.onParknavLineCompleteListener, FavoriteCouponsManager.FavoriteListChangeListener {

    public static CreditCardFragment creditCardFragment;
    public static Context ctx;
    public static PayPermitFragment permitReservationFragment;
    public static RequestPermitFragment requestPermitFragment;
    public static WalletSettingsFragment walletSettingsFragment;
    public static boolean homePressed;
    public static String nonce;

    public static boolean resetBrightness;

    private ImageView avatar;
    private CouponSummary currentCoupon;
    private ActionBarDrawerToggle drawerToggle;
    private FindMyCarPopup findMyCarPopup;
    private FragmentManager fragmentManager;
    private PangoRow mePermit;
    private PangoRow meReserve;
    private ParkingTicketsFragment parkingTicketsFragment;
    private SelectFundingSourceFragment selectFundingSourceFragment;
    private mapState currentState = mapState.PARKING;

    private TextView toolbarTitle;

    /**
     * After one second, shows the "me" menu and clears PangoData.isRecreate. The runnable also
     * removes any other pending copies of itself from the handler.
     */
    public void isRecreate() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showMeMenu(true);
                PangoData.isRecreate = false;
                handler.removeCallbacks(this);
            }
        }, 1000);
    }

    /**
     * Rounds to the nearest pixel, e.g. 16 dp at density 2.625 gives 42 px.
     */
    public static int dpToPx(int dp, Context c) {
        DisplayMetrics displayMetrics = c.getResources().getDisplayMetrics();
        return Math.round(dp * displayMetrics.density);
    }

    /**
     * Pins text scaling to 1.0 whatever the system font size is. With density 3.0, scaledDensity
     * becomes 3.0, so 14 sp always draws at 42 px. Nothing changes when the scale is already 1.
     */
    public void adjustFontScale(Configuration configuration) {
        if (configuration.fontScale != 1) {
            configuration.fontScale = (float) 1.0;
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            metrics.scaledDensity = configuration.fontScale * metrics.density;
            getBaseContext().getResources().updateConfiguration(configuration, metrics);
        }
    }

    /**
     * With no user loaded, hands the deep-link data to PangoInitActivity and finishes this
     * activity. Callers must stop their own work when this returns true.
     */
    private boolean isPangoUserNull(){
        if (PangoData.getPangoUser() == null) {
            Intent i = new Intent(this, PangoInitActivity.class);
            i.setData(getIntent().getData());
            startActivity(i);
            finish();
            return true;
        }
        return false;
    }

    /**
     * URIs containing "braintree" are skipped. For any other URI, the last path segment is looked
     * up as a car name, and parking is extended only for a car that is currently parked.
     */
    private void checkUri(Uri dataIntent){
        if(dataIntent!=null && !dataIntent.toString().contains("braintree")){
            CarStatus carStatus = PangoData.getCarByName(dataIntent.getLastPathSegment());
            if (carStatus!=null && carStatus.parked)
                extendParking(carStatus,null);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so the next onResume reads the extras of this intent, not the
        // launch intent.
        setIntent(intent);
        checkUri(intent.getData());
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onPostCreate(savedInstanceState, persistentState);
        drawerToggle.syncState();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if(!isPangoUserNull()) {
            if (RateUsManager.appLaunch()){
                // if it's time to launch Rate Us!
                AlertUtil.showRateUsDialog(this);
                RateUsManager.clear();
            }

            if (fragmentManager == null)
                fragmentManager = getSupportFragmentManager();

            // If a payment or time-selection fragment is still present when the activity starts
            // again, the whole fragment stack is cleared.
            if(fragmentManager.findFragmentByTag("PayFragment") != null ||
                    fragmentManager.findFragmentByTag("SelectTimeFragment") != null)
                popAllFragments();
        }
    }

    private boolean isFirstTime;
    private String notification_action;
    private String notification_message;
    private String notification_id;
    @Override
    protected void onResume() {
        super.onResume();
        // Push extras are copied and then removed from the intent, so a later resume does not
        // handle the same notification twice.
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            notification_action = extras.getString("notification_action");
            notification_message = extras.getString("notification_message");
            notification_id = extras.getString("notification_id");
            getIntent().removeExtra("notification_action");
            getIntent().removeExtra("notification_message");
            getIntent().removeExtra("notification_id");
        }
        // A forced silent login returns early. onResumeAction is not called on this path; the
        // login response is expected to carry the flow on.
        if(!isFirstTime && !PangoInitActivity.isLogOut && Util.shouldForceLoginSilent(this)) {
            setLoading(true);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            PangoServices.login(this, prefs.getString("tokenDevice", ""));
            return;
        }
        onResumeAction();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isFirstTime = true;
    }

    @Override
    protected void onPause() {
        // These listeners are removed before super.onPause and re-added in onResumeAction, so they
        // are registered only while the activity is in the foreground.
        PangoApplication.removeAvatarChangedListener(this);
        PangoData.removeUserInfoChangedListener(this);
        UserLocation.getInstance().removeLocationListener(this);
        super.onPause();
        // Counts as going to the background only when another package's activity is on top of the
        // task. The brightness is reset only in that case.
        if (isApplicationSentToBackground(this)) {
            homePressed = true;
            if (resetBrightness)
                resetBrightness();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves user info whenever the system saves instance state.
        PangoData.persistUserInfo();
    }

    private void onResumeAction(){
        // Any exception is logged and the rest of the steps are skipped, including notification
        // handling, cancelAll and the homePressed reset.
        try {
            if(!isPangoUserNull()) {
                PangoData.addUserInfoChangedListener(this);
                PangoApplication.addAvatarChangedListener(this);
                onUserInfoChanged(PangoData.getPangoUser());
                // For the "ES" login country, both rows get the combined purchase/reserve title.
                meReserve.setTitle(getString("ES".equals(PangoData.getLoginCountry()) ? R.string.purchase_reserves_permits : R.string.reserve_permit));
                mePermit.setTitle(getString(!"ES".equals(PangoData.getLoginCountry()) ? R.string.purchase_a_permit : R.string.purchase_reserves_permits));

                // Only the first time does this do the full parking-info load. Later resumes
                // refresh parking data, and they fetch reservations only when QR permits are
                // enabled and there is no nonce.
                if (isFirstTime) {
                    getParkingInfoAction();
                    isFirstTime = false;
                } else {
                    PangoServices.sendRequest(PangoServices.Services.GET_PARKING_DATA, null, this, CarStatus.class);

                    if(PangoData.getPangoUser().getSettingValue("showPermitQR").equals("1")) {
                        if(TextUtils.isEmpty(nonce))
                            PangoServices.sendRequest(PangoServices.Services.GET_MY_RESERVATIONS, null, this, MyReservation.class);
                    }
                }

                checkMasterData();
                checkCities();

                checkUserInfo();

                // Añadimos el location listener
                UserLocation.getInstance().addLocationListener(this);

                if (Util.shouldRequestBTClientToken(ctx)) {
                    PangoServices.getPaymentToken(this);
                }

                // Sin 3DS activado no se pide el challenge
                if (PangoData.getPangoUser().sysInformation.enable3DS == 0) {
                    // Without 3DS there can be no pending 3DS challenge, so the flag is forced
                    // back to 0.
                    PangoData.getPangoUser().sysInformation.challenge3DRequested = 0;
                }

                // Set max cars in menu
                if (PangoData.getPangoUser().sysInformation.maxCarsInMenu == 0)
                    PangoData.getPangoUser().sysInformation.maxCarsInMenu = 5;

                BelnenorLogCat.v("Pango", "onResumeAction actionPushNotification: " + notification_action);
                // Action "7" with a message shows an alert. Any other action, or "7" with no
                // message, goes to actionPushNotification. The fields are then cleared so the
                // action runs once.
                if(!TextUtils.isEmpty(notification_action)) {
                    if (notification_action.equals("7") && !TextUtils.isEmpty(notification_message)) {
                        displayAlertPush(getString(R.string.app_name), notification_message, notification_action, notification_id);
                    } else {
                        actionPushNotification(notification_action);
                    }
                    notification_action = "";
                    notification_message = "";
                    notification_id = "";
                }

                NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // Dismisses all of this app's notifications once the main screen is resumed with a
                // user.
                nMgr.cancelAll();

                homePressed = false;
            }
        }catch (Exception e){
            BelnenorLogCat.v("Pango", e.toString());
        }
    }

    /**
     * Any exception, or an empty task list, is treated as "not in background".
     */
    public boolean isApplicationSentToBackground(final Context context) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
            if (!tasks.isEmpty()) {
                ComponentName topActivity = tasks.get(0).topActivity;
                if (!topActivity.getPackageName().equals(context.getPackageName())) {
                    return true;
                }
            }
        } catch (Exception ex) {

        }
        return false;
    }

    private Menu menu;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);

        // Help is hidden on the list screens named here and shown on all others.
        if (getTopFragment() instanceof ParkingSessionsFragment || getTopFragment() instanceof ParkingTicketsFragment || getTopFragment() instanceof TopUpTransactionsFragment
                || getTopFragment() instanceof MyReservationsFragment || getTopFragment() instanceof QRAccessFragment) {
            MenuItem help = menu.findItem(R.id.help);
            help.setVisible(false);
        } else {
            MenuItem filter = menu.findItem(R.id.help);
            filter.setVisible(true);
        }

        // The coupon filter appears only when the toolbar title exactly matches the meter or
        // garage title. The menu is kept for setMapTitle.
        if (!TextUtils.isEmpty(toolbarTitle.getText()) && (toolbarTitle.getText().equals(this.getString(R.string.state_meter))
                || toolbarTitle.getText().equals(this.getString(R.string.state_garage)))) {
            MenuItem filter = menu.findItem(R.id.showCouponFilter);
            filter.setVisible(true);
        } else {
            MenuItem filter = menu.findItem(R.id.showCouponFilter);
            filter.setVisible(false);
        }
        this.menu = menu;
        return true;
    }

    PopupWindow bubble;
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // With one or no back-stack entry this case has no return. Control falls through
                // to the help case and the help menu opens.
                if(fragmentManager.getBackStackEntryCount() > 1){
                    onBackPressedCallBack();
                    return true;
                }
            case R.id.help:
                AlertUtil.showHelpMenu(this);
                return true;

            case R.id.showCouponFilter:
                // With no coupons, a dialog is shown instead of the popup. showFilterWindowPopUp
                // must set bubble before it is anchored 500 px to the left of the filter item.
                if (couponSummaries == null || couponSummaries.size() == 0) {
                    AlertUtil.getDecoratedDialog(this, 1, R.string.app_name,
                            R.string.coupon_filter_no_available, true, R.string.ok, null, null, null, null, false).show();
                } else {
                    showFilterWindowPopUp();
                    bubble.showAsDropDown(findViewById(R.id.showCouponFilter), -500, 0);
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        if (requestCode == 105 && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                changeAvatarPressed();
            } else {
                AlertUtil.getDecoratedDialog(this, 1, R.string.app_name,
                        R.string.no_camera_permission, true, R.string.ok, null, null, null, null, false).show();
            }
        } else if (requestCode == 106 && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestPermitFilePressed();
            } else {
                AlertUtil.getDecoratedDialog(this, 1, R.string.app_name,
                        R.string.no_camera_permission, true, R.string.ok, null, null, null, null, false).show();
            }
        } else if (requestCode == 102 && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startActivityForResult(new Intent(this, ScanActivity.class), 103);
            } else {
                AlertUtil.getDecoratedDialog(this, 1, R.string.app_name,
                        R.string.no_camera_permission, true, R.string.ok, null, null, null, null, false).show();
            }
        } else if (requestCode == 1 && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Request code 1 relies on FindMyCarPopup.currentInstance being set.
                FindMyCarPopup.currentInstance.callCameraApp();
            } else {
                AlertUtil.getDecoratedDialog(this, 1, R.string.app_name,
                        R.string.no_camera_permission, true, R.string.ok, null, null, null, null, false).show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are ignored for every request code.
        if (resultCode == RESULT_OK) {
            Uri source;
            if (requestCode == 101) {
                // When the picker returns no URI, the camera output temp.jpg in the external files
                // dir is used. The image is copied to FMC.jpg and loaded only if the copy
                // succeeded.
                if (data != null && data.getData() != null)
                    source = data.getData();
                else
                    source = Uri.fromFile(new File(getExternalFilesDir(null), "temp.jpg"));

                new ImageUtils.copyFileAsync() {
                    @Override
                    protected void onPreExecute() {
                        if (findMyCarPopup != null)
                            findMyCarPopup.setLoading();
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        if (result)
                            new ImageUtils.loadFmcImageTask().execute(new File(getFilesDir(), "FMC.jpg").getAbsolutePath());
                    }
                }.execute(source, Uri.fromFile(new File(getFilesDir(), "FMC.jpg")));
            } else if (requestCode == 1234 && !isFinishing()) {

                // Same fallback as above, but the image is copied to avatar.jpg. It is skipped
                // while finishing, and a failed copy shows a toast instead of reloading the
                // avatar.
                if (data != null && data.getData() != null)
                    source = data.getData();
                else
                    source = Uri.fromFile(new File(getExternalFilesDir(null), "temp.jpg"));

                ImageUtils.copyFileAsync procesaImagen = new ImageUtils.copyFileAsync() {
                    @Override
                    protected void onPreExecute() {
                        setLoading(true);
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        setLoading(false);
                        if (!result) {
                            Toast.makeText(PangoApplication.application, R.string.cant_load_image, Toast.LENGTH_SHORT).show();
                        } else {
                            PangoApplication.loadAvatar();
                        }
                    }
                };
                procesaImagen.execute(source, Uri.fromFile(new File(getFilesDir(), "avatar.jpg")));
            } else if (requestCode == 1235 && !isFinishing()) {
                // The result is forwarded only while RequestPermitFragment is on top and its
                // static reference is set.
                if (!(getTopFragment() instanceof RequestPermitFragment) || requestPermitFragment == null)
                    return;

                requestPermitFragment.onActivityResult(requestCode, resultCode, data);
            } else if (requestCode == 103) {
                // retrieve scan result
                if (data != null && data.hasExtra("codeExtra")) {
                    String codeExtra = data.getStringExtra("codeExtra");
                    // The coupon is redeemed only when the scanned code equals the current
                    // coupon's barcode.
                    if (codeExtra.equals(currentCoupon.Barcode)) {
                        PangoServices.scanCoupon(currentCoupon.CouponId, this);
                        setLoading(true);
                    } else {
                        AlertUtil.getDecoratedDialog(this, 1, R.string.redeem,
                                R.string.barcode_not_matching, true, R.string.ok, null, null, null, false).show();
                    }
                }
            } else if (requestCode == 104) {
                String contents = data.getStringExtra("SCAN_RESULT");
                String format = data.getStringExtra("SCAN_RESULT_FORMAT");
                BelnenorLogCat.v("Pango", "qrCode: " + contents + ", format: " + format);
                // The raw scan contents are used as the QR code to look up zone details.
                getZoneDetailsByQRCode(contents, null);
            } else{
                // Si es resultado de Add payments Method
                if (getTopFragment() instanceof CreditCardFragment && creditCardFragment != null) {
                    creditCardFragment.onActivityResult(requestCode, resultCode, data);
                } else if (getTopFragment() instanceof SelectFundingSourceFragment && selectFundingSourceFragment != null){
                    selectFundingSourceFragment.onActivityResult(requestCode, resultCode, data);
                } else if (getTopFragment() instanceof WalletSettingsFragment && walletSettingsFragment != null){
                    walletSettingsFragment.onActivityResult(requestCode, resultCode, data);
                } else if(getTopFragment() instanceof ParkingTicketsFragment && parkingTicketsFragment != null){
                    mainActivity_onActivityResult(requestCode, resultCode, data);
                } else if(getTopFragment() instanceof PayPermitFragment && permitReservationFragment != null){
                    mainActivity_onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }

    private void mainActivity_onActivityResult(final int requestCode, int resultCode, Intent data){
        BelnenorLogCat.v("Pango", "onActivityResult MainActivity requestCode: " + requestCode + ", resultCode: " + resultCode + ", data: " + data );
    }

    // ++ GOOGLE MAPS

    private void setMapTitle() {
        // Only the first mapState constant sets a title. The filter item is shown whenever the
        // menu exists, whatever the state.
        if (currentState.ordinal() == 0) {
            setTitle(R.string.state_meter, R.drawable.street_parking_icon_on);
        }

        if (menu != null)
            menu.findItem(R.id.showCouponFilter).setVisible(true);
    }

    // Save parking layout
    private View saveParking;
    private ValueAnimator animator;

    private void dismissSaveParkingLayer() {
        saveParking.setVisibility(View.GONE);
        // The animator is cancelled and nulled so a later show starts a new one.
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    private List<CouponSummary> couponSummaries = new ArrayList<CouponSummary>();

    @Override
    public void onAvatarChanged(Bitmap bmp) {
        // A null bitmap falls back to the default avatar drawable.
        if (bmp == null)
            avatar.setImageDrawable(getResources().getDrawable(R.drawable.avatar));
        else
            avatar.setImageDrawable(new BitmapDrawable(getResources(), bmp));
    }

    @Override
    public void onSummaryChanged(AccountSummary summary) {
        updateSummary(summary);
    }
}
