package com.belnenor.pangousa;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.bumptech.glide.Glide;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.belnenor.pangousa.app.FavoriteCouponsManager;
import com.belnenor.pangousa.app.OnAvatarChangedListener;
import com.belnenor.pangousa.app.PangoApplication;
import com.belnenor.pangousa.app.PangoData;
import com.belnenor.pangousa.app.ParkingManager;
import com.belnenor.pangousa.fragments.PangoFragmentActivity;
import com.belnenor.pangousa.model.MyReservation;
import com.belnenor.pangousa.ui.buttons.PangoButton;
import com.belnenor.pangousa.ui.buttons.PangoMainButton;
import com.belnenor.pangousa.ui.rows.PangoRow;
import com.belnenor.pangousa.utils.AlertUtil;
import com.belnenor.pangousa.utils.ImageUtils;
import com.belnenor.pangousa.utils.PangoServices;
import com.belnenor.pangousa.utils.ParknavLineManager;
import com.belnenor.pangousa.utils.BelnenorLogCat;
import com.belnenor.pangousa.utils.Util;

import java.io.File;

/**
 * This is the main screen, holding the map, the side drawer menu, the bottom menu and popup
 * layers. It listens for user, data, map, location and favorites changes.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener,
        PangoFragmentActivity, LocationListener,
        PangoData.OnUserInfoChangedListener, PangoServices.PangoModelListener, PangoServices.PangoServiceListener,
        OnMapReadyCallback, OnAvatarChangedListener, ParkingManager,
        PangoData.onSummaryChangedListener, GoogleMap.OnCameraChangeListener, ParknavLineManager.onParknavLineCompleteListener, FavoriteCouponsManager.FavoriteListChangeListener {

    /**
     * This is static, so it keeps its value across activity instances in the same process.
     */
    private static boolean isFirstTimeWelcome;
    /**
     * This holds the application context set in onCreate. It is static and read through
     * MainActivity.ctx, for example in the geofence alert text.
     */
    public static Context ctx;
    public static String nonce;

    private View saveParking;

    public PangoRow parkingTicketsRow;

    private PangoButton saveParkingYes;
    private PangoButton saveParkingNo;
    private ImageView yesBackground;
    private TextView tvShowSessions;
    private TextView tvDurationMonth;
    private TextView tvNumberSessions;
    private LinearLayout lyShowSessions;

    private LinearLayout lyCamera;
    private LinearLayout lyCameraLine;

    private LinearLayout lyWelcome;

    private ImageView ivCameraLeft;
    private ImageView ivCameraRight;

    private TextView tvCamera;

    private TextView tvWelcome;

    private LinearLayout lyCameraPopup;

    private LinearLayout lyAmount;

    private Button changeAccount;

    private ViewGroup popupLayer;
    private ViewGroup popupLayerSessions;
    private ViewGroup popupLayerQR;
    private ViewGroup popupLayerPSA;
    private ViewGroup popupLayerTransientQR;
    private View findFmcTooltip;
    private View findFmcButton;
    private TextView priceMonth;
    private TextView durationMonth;
    private GoogleMap map;

    // Push notification data received with the launch intent
    private String notification_action;
    private String notification_message;
    private String notification_id;

    private PangoRow parkingSessionsRow;
    private PangoRow myReservationsRow;

    private PangoButton btnScan;


    private BroadcastReceiver mHandler;
    private PangoRow inboxRow;

    private SparseArray<View> subMenus = new SparseArray<View>();
    private ImageView avatar;

    /**
     * This is static and is only overwritten by a positive server value.
     */
    private static int MAP_ZOOM_AVAILABILITY;

    /**
     * While true, touches on the marker popup layer leave the popup open.
     */
    private boolean isModalPopup;

    private Drawable backIcon;
    private ViewGroup bottomMenu;
    private RelativeLayout bottomMenuPay;
    private View bottomMenuSeparator;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private ImageView fakeMarker;
    private FragmentManager fragmentManager;
    private SupportMapFragment mapFragment;
    private View markerPopupLayer;
    private PangoRow meAccount;
    private PangoRow meAddVehicle;
    private PangoRow meFacturacion;
    private PangoRow meHelp;
    private PangoRow meLogOut;
    private PangoRow meMapButton;
    private PangoRow mePaymentInfo;
    private PangoRow mePermit;
    private ImageView mePid;
    private PangoRow meReserve;
    private PangoRow meSettings;
    private PangoRow meVehicle;
    private TextView me_name;
    private Drawable menuIcon;
    private ParknavLineManager parknavLineManager;
    private PangoMainButton payButton;
    private TextView payKopliButton;
    private boolean shouldDrawLines;
    private Toolbar toolbar;
    private ImageView toolbarIcon;
    private TextView toolbarTitle;

    /**
     * onCreate reads the push extras, requires a logged-in user, builds the menus from the user's
     * business permissions and server flags, then handles the geofence, deep link and push entry
     * points.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            if (getIntent().getExtras() != null) {
                notification_action = getIntent().getExtras().getString("notification_action");
                notification_message = getIntent().getExtras().getString("notification_message");
                notification_id = getIntent().getExtras().getString("notification_id");

                // The push keys are removed so later reads of this intent no longer see them. The
                // FromGeofence check below reads extras again and still finds its own key.
                getIntent().removeExtra("notification_action");
                getIntent().removeExtra("notification_message");
                getIntent().removeExtra("notification_id");
            }

            LocalBroadcastManager.getInstance(this).registerReceiver(mHandler,
                    new IntentFilter(getApplicationContext().getPackageName() + "_FOREGROUND_NOTIFICATION"));

            initializeDB();
            PangoApplication.eraseLog();
            ctx = getApplicationContext();

            // Every later step calls PangoData.getPangoUser() without a null check, so this early
            // return must stay ahead of them. When it returns, setContentView is never called.
            if (isPangoUserNull())
                return;

            // A zero or negative server value leaves the previous static value in place, which is
            // 0 until first set.
            if (PangoData.getPangoUser() != null && PangoData.getPangoUser().sysInformation != null
                    && PangoData.getPangoUser().sysInformation.mapZoomAvailability > 0)
                MAP_ZOOM_AVAILABILITY = PangoData.getPangoUser().sysInformation.mapZoomAvailability;


            // This handler replaces the process-wide default for every thread. It uses ctx, which
            // must already be set above, and System.exit(0) ends the process right after the
            // restart intent is sent.
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable exception) {
                    // Report the crash and restart the app from the init screen
                    PangoApplication.firebaseCrashlytics.recordException(exception);

                    Intent mStartActivity = new Intent(ctx, PangoInitActivity.class);
                    startActivity(mStartActivity);
                    System.exit(0);
                }
            });

            // The user's save settings are copied into default preferences. Each commit writes
            // synchronously on this thread.
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString(getString(R.string.FIRST_REGION_VALUE), PangoData.getPangoUser().getSettingValue("pango_save_first_region")).commit();
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString(getString(R.string.SECOND_REGION_VALUE), PangoData.getPangoUser().getSettingValue("pango_save_second_region")).commit();
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("reminderTimePangoSaveState", PangoData.getPangoUser().isPangoSaveReminderOn()).commit();
            PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("reminderTimePangoSaveValue", PangoData.getPangoUser().getPangoSaveTimeReminderValue()).commit();
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("PangoSaveState", PangoData.getPangoUser().isPangoSaveOn()).commit();


            PangoApplication.savePreference("seenVideo", true);
            //Video tutorial
            if (PangoApplication.getBooleanPref("seenVideo", false) == false) {
                startActivity(new Intent(this, VideoActivity.class));
            }

            // The favorites request is queued before the layout exists, and its response comes
            // back to this activity.
            PangoApplication.getRequestQueue().add(PangoServices.createVolleyRequest(PangoServices.Services.GET_FAVORITES_COUPONS, null, this));

            shouldDrawLines = PangoData.getPangoUser().getParkingAvailability();

            // Quadrant definitions are requested only when the master list has entries.
            if (PangoData.quadrantsMaster != null && !PangoData.quadrantsMaster.isEmpty())
                getQuadrantsDefinition();

            // Every findViewById below depends on this layout being set first.
            setContentView(R.layout.activity_main);

            fragmentManager = getSupportFragmentManager();

            drawerLayout = ((DrawerLayout) findViewById(R.id.drawer));
            toolbar = ((Toolbar) findViewById(R.id.toolbar));
            toolbarIcon = ((ImageView) findViewById(R.id.icon));
            toolbarTitle = ((TextView) findViewById(R.id.title));
            mePid = (ImageView) findViewById(R.id.mePid);
            avatar = ((ImageView) findViewById(R.id.meAvatar));
            me_name = ((TextView) findViewById(R.id.meName));

            priceMonth = ((TextView) findViewById(R.id.priceMonth));
            durationMonth = ((TextView) findViewById(R.id.durationMonth));
            tvDurationMonth = ((TextView) findViewById(R.id.tvDurationMonth));

            meAddVehicle = ((PangoRow) findViewById(R.id.meAddVehicle));
            mePaymentInfo = ((PangoRow) findViewById(R.id.mePaymentInfo));
            parkingSessionsRow = ((PangoRow) findViewById(R.id.meParkingSessions));
            myReservationsRow = ((PangoRow) findViewById(R.id.meMyReservations));
            parkingTicketsRow = (PangoRow) findViewById(R.id.meParkingTickets);
            inboxRow = ((PangoRow) findViewById(R.id.meInbox));
            meHelp = ((PangoRow) findViewById(R.id.meHelp));
            meVehicle = ((PangoRow) findViewById(R.id.meVehicle));
            meFacturacion = ((PangoRow) findViewById(R.id.meFacturacion));
            meMapButton = ((PangoRow) findViewById(R.id.meMapButton));
            meAccount = ((PangoRow) findViewById(R.id.meAccount));
            meSettings = ((PangoRow) findViewById(R.id.meSettings));
            meReserve = ((PangoRow) findViewById(R.id.meReserve));
            mePermit = (PangoRow) findViewById(R.id.mePermit);
            changeAccount = (Button) findViewById(R.id.changeAccount);
            lyAmount = (LinearLayout) findViewById(R.id.lyAmount);
            meLogOut = (PangoRow) findViewById(R.id.meLogOut);
            payButton = (PangoMainButton) findViewById(R.id.payButton);

            // For login country "ES" both rows share one combined title.
            meReserve.setTitle(getString("ES".equals(PangoData.getLoginCountry()) ? R.string.purchase_reserves_permits : R.string.reserve_permit));
            mePermit.setTitle(getString("ES".equals(PangoData.getLoginCountry()) ? R.string.purchase_reserves_permits : R.string.purchase_a_permit));

            parkingTicketsRow.setVisibility(View.VISIBLE);

            saveParking = findViewById(R.id.saveParkinglayout);
            saveParkingYes = ((PangoButton) findViewById(R.id.saveParkingYes));
            saveParkingNo = ((PangoButton) findViewById(R.id.saveParkingNo));
            yesBackground = ((ImageView) findViewById(R.id.yesBackground));

            findFmcButton = findViewById(R.id.findFmcButton);
            findFmcTooltip = findViewById(R.id.findFmcTooltip);

            popupLayerSessions = (ViewGroup) findViewById(R.id.popupLayerSessions);
            popupLayer = (ViewGroup) findViewById(R.id.popupLayer);
            popupLayerQR = (ViewGroup) findViewById(R.id.popupLayerQR);
            popupLayerPSA = (ViewGroup) findViewById(R.id.popupLayerPSA);
            popupLayerTransientQR = (ViewGroup) findViewById(R.id.popupLayerTransientQR);

            markerPopupLayer = findViewById(R.id.markerPopupLayer);
            fakeMarker = (ImageView) findViewById(R.id.fakeMarker);


            lyShowSessions = (LinearLayout) findViewById(R.id.lyShowSessions);
            tvShowSessions = (TextView) findViewById(R.id.tvShowSessions);
            tvNumberSessions = (TextView) findViewById(R.id.tvNumberSessions);
            bottomMenu = (ViewGroup) findViewById(R.id.bottomMenu);

            setSupportActionBar(toolbar);

            menuIcon = getResources().getDrawable(R.drawable.menu_icon);
            backIcon = getResources().getDrawable(R.drawable.back_arrow);

            drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                    0, 0);

            drawerLayout.setDrawerListener(drawerToggle);

            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);

            toolbar.setNavigationIcon(menuIcon);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Menu icon opens the side menu, back icon navigates back
                    if (toolbar.getNavigationIcon() == menuIcon) {
                        showMeMenu(true);
                    } else {
                        onBackPressedCallBack();
                    }
                }
            });

            // These bottom menu ids are registered with null views as placeholders.
            subMenus.put(R.id.homeButton, null);
            subMenus.put(R.id.myReservationButton, null);
            subMenus.put(R.id.meParkingSessionsButton, null);
            subMenus.put(R.id.payButton, null);
            subMenus.put(R.id.couponsButton, null);

            mapFragment = ((SupportMapFragment) fragmentManager.findFragmentById(R.id.map));
            // The map field stays null until the onMapReady callback arrives.
            mapFragment.getMapAsync(this);

            findFmcButton.setOnClickListener(this);
            saveParkingNo.setOnClickListener(this);
            saveParkingYes.setOnClickListener(this);
            meAddVehicle.setOnClickListener(this);
            mePaymentInfo.setOnClickListener(this);
            parkingSessionsRow.setOnClickListener(this);
            myReservationsRow.setOnClickListener(this);
            parkingTicketsRow.setOnClickListener(this);
            inboxRow.setOnClickListener(this);
            meHelp.setOnClickListener(this);
            meVehicle.setOnClickListener(this);
            meFacturacion.setOnClickListener(this);
            meReserve.setOnClickListener(this);
            mePermit.setOnClickListener(this);
            changeAccount.setOnClickListener(this);
            meLogOut.setOnClickListener(this);

            findViewById(R.id.mePid).setOnClickListener(this);
            findViewById(R.id.meAvatar).setOnClickListener(this);
            findViewById(R.id.meAccount).setOnClickListener(this);
            findViewById(R.id.meMapButton).setOnClickListener(this);
            findViewById(R.id.meSettings).setOnClickListener(this);
            findViewById(R.id.contactUs).setOnClickListener(this);
            findViewById(R.id.share).setOnClickListener(this);
            findViewById(R.id.pango_logo).setOnClickListener(this);
            findViewById(R.id.tvDurationMonth).setOnClickListener(this);
            findViewById(R.id.durationMonth).setOnClickListener(this);
            PangoRow meExtras = (PangoRow) findViewById(R.id.meExtras);
            meExtras.setOnClickListener(this);
            // Only the exact value 1 shows the extras row. Any other value hides it.
            if (PangoData.getPangoUser().sysInformation.allowPangoExtras == 1) {
                meExtras.setVisibility(View.VISIBLE);
            } else {
                meExtras.setVisibility(View.GONE);
            }

            markerPopupLayer.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // A modal popup stays open on outside touches. Returning false leaves the
                    // event unconsumed.
                    if (!isModalPopup) {
                        hideMarkerPopup();
                    }
                    return false;
                }
            });

            popupLayer.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Any touch on this layer closes it and discards its contents.
                    popupLayer.setVisibility(View.GONE);
                    popupLayer.removeAllViews();

                    return false;
                }
            });

            parknavLineManager = new ParknavLineManager();
            PangoData.setSummaryChangedListener(this);

            FavoriteCouponsManager.addFavoriteListChangedListener(this);

            // The FMC image is loaded from the app's files directory only when the FMCpic
            // preference is true.
            if (PangoApplication.getBooleanPref("FMCpic", false)) {
                new ImageUtils.loadFmcImageTask().execute(new File(getFilesDir(), "FMC.jpg").getAbsolutePath());
            }

            checkUri(getIntent().getData());

            Bundle extras = getIntent().getExtras();
            // If the launch came from a geofence and the user is a business user whose save flag
            // is not 1, onCreate returns here, so the map title, the account checks, the back
            // handler, the notification permission prompt and the debug flag below are all
            // skipped.
            if (extras != null && extras.getBoolean("FromGeofence")) {
                if (PangoData.getPangoUser().businessInfo == null || PangoData.getPangoUser().businessInfo.save == 1)
                    alertGeoFenceDetected(PangoData.getFirstParkedVehicle(), String.format(MainActivity.ctx.getString(R.string.geo_stop_parking), ""));
                else
                    return;
            }

            setMapTitle();

            // The checks short-circuit in order: the email check runs only if the wallet check
            // passes, and so on. New terms are checked only when all three pass and the wallet
            // source check also passes.
            if (checkFillWallet() && checkFillEmail() && checkFillZipCode()) {
                if (checkWalletSource()) {
                    checkReadNewTerms();
                }
            }

            String userPhone = PangoData.getPangoUser().phoneNumber;

            // If no state is set and the phone starts with "+507", for example "+50761234567", the
            // state becomes "PA" and the state choice is hidden. The length check keeps
            // substring(0, 4) in range.
            if (TextUtils.isEmpty(PangoData.getState()) && !TextUtils.isEmpty(userPhone) && userPhone.length() > 4
                    && "+507".equals(userPhone.substring(0, 4))) {
                PangoData.setShowState(false);
                PangoData.setState("PA");
            }

            // A "+1" prefix turns the state choice back on, overriding the hide above.
            if (!TextUtils.isEmpty(PangoData.getPangoUser().prefix) && "+1".equalsIgnoreCase(PangoData.getPangoUser().prefix))
                PangoData.setShowState(true);

            if (!Util.isLocationEnabled(ctx)) {
                // The prompt appears only when location is off and mustShowGPSOffMessage agrees.
                // Settings opens the system location screen.
                if (Util.mustShowGPSOffMessage(getApplicationContext())) {
                    AlertUtil.getDecoratedDialog(this, 1, R.string.app_name, getString(R.string.location_service_disabled),
                            true, R.string.settings, R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    startActivity(intent);
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            }, true).show();
                }
            }

            lyCamera = (LinearLayout) findViewById(R.id.lyCamera);
            lyCameraPopup = (LinearLayout) findViewById(R.id.lyCameraPopup);
            lyCameraLine = (LinearLayout) findViewById(R.id.lyCameraLine);

            ivCameraLeft = (ImageView) findViewById(R.id.ivCameraLeft);
            ivCameraRight = (ImageView) findViewById(R.id.ivCameraRight);

            tvCamera = (TextView) findViewById(R.id.tvCamera);

            // INVISIBLE rather than GONE keeps the camera views' layout space reserved.
            lyCamera.setVisibility(View.INVISIBLE);
            showCameraPopup(false);
            lyCameraLine.setVisibility(View.INVISIBLE);

            lyWelcome = (LinearLayout) findViewById(R.id.lyWelcome);
            tvWelcome = (TextView) findViewById(R.id.tvWelcome);
            lyWelcome.setVisibility(View.GONE);
            if (isFirstTimeWelcome) {
                showWelcome();
            }

            btnScan = (PangoButton) findViewById(R.id.btnScan);
            btnScan.setOnClickListener(this);

            // Reservations are fetched only when the showPermitQR setting is "1" and no nonce is
            // held yet.
            if (PangoData.getPangoUser().getSettingValue("showPermitQR").equals("1") && TextUtils.isEmpty(nonce)) {
                PangoServices.sendRequest(PangoServices.Services.GET_MY_RESERVATIONS, null, this, MyReservation.class);
            }
            BelnenorLogCat.v("Pango", "onCreate actionPushNotification: " + notification_action);
            if (!TextUtils.isEmpty(notification_action)) {
                // Action "7" with a message shows an alert. Any other action, or "7" without a
                // message, goes straight to actionPushNotification.
                if (notification_action.equals("7") && !TextUtils.isEmpty(notification_message))
                    displayAlertPush(getString(R.string.app_name), notification_message, notification_action, notification_id);
                else
                    actionPushNotification(notification_action);
                // The fields are cleared once handled so the same push is not acted on a second
                // time.
                notification_action = "";
                notification_message = "";
                notification_id = "";
            }

            bottomMenuPay = (RelativeLayout) findViewById(R.id.bottomMenuPay);
            payKopliButton = (TextView) findViewById(R.id.payKopliButton);
            payKopliButton.setOnClickListener(this);

            bottomMenuSeparator = (View) findViewById(R.id.bottomMenuSeparator);

            // For a business session, the text depends on whether a business account id is stored
            // (0 means none). Any other session offers switching to a business account.
            if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("isBusiness", false)) {
                if (PreferenceManager.getDefaultSharedPreferences(this).getInt("accountBusinessId", 0) == 0)
                    changeAccount.setText(getString(R.string.create_personal_account));
                else
                    changeAccount.setText(getString(R.string.switch_to_personal_account));
            } else {
                changeAccount.setText(getString(R.string.switch_to_business_account));
            }

            // This hides the account switch whenever no personal account id is stored, whatever
            // text was chosen above.
            if (PreferenceManager.getDefaultSharedPreferences(this).getInt("accountPersonalId", 0) == 0) {
                changeAccount.setVisibility(View.GONE);
            }

            if (PangoData.getPangoUser().isBusiness) {
                LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) avatar.getLayoutParams();
                // Business avatars are forced to a 105dp square, converted to pixels for this
                // display.
                linearParams.width = dpToPx(105, this);
                linearParams.height = dpToPx(105, this);
                avatar.setLayoutParams(linearParams);

                if (PangoData.getPangoUser().businessInfo != null && !TextUtils.isEmpty(PangoData.getPangoUser().businessInfo.urlImage)) {
                    // Spaces are encoded as %20 before Glide loads the URL.
                    Glide.with(this)
                            .load(PangoData.getPangoUser().businessInfo.urlImage.replace(" ", "%20"))
                            .into(avatar);
                }

                findViewById(R.id.myReservationButton).setVisibility(View.GONE);
                findViewById(R.id.meParkingSessionsButton).setVisibility(View.VISIBLE);

                // The PID view hides only when businessInfo exists with pId 0. A null businessInfo
                // leaves it visible.
                if (PangoData.getPangoUser().businessInfo != null && PangoData.getPangoUser().businessInfo.pId == 0)
                    mePid.setVisibility(View.GONE);

                // Admins, and business users without businessInfo, keep every menu row.
                if (PangoData.getPangoUser().businessInfo == null || PangoData.getPangoUser().businessInfo.isAdmin) {

                } else {
                    // Non-admin business users only see the menu rows they are allowed to use
                    if (PangoData.getPangoUser().businessInfo.inbox == 0)
                        inboxRow.setVisibility(View.GONE);
                    if (PangoData.getPangoUser().businessInfo.myAccount == 0)
                        meAccount.setVisibility(View.GONE);
                    if (PangoData.getPangoUser().businessInfo.myReservation == 0)
                        myReservationsRow.setVisibility(View.GONE);
                    if (PangoData.getPangoUser().businessInfo.pangoExtras == 0)
                        meExtras.setVisibility(View.GONE);
                    if (PangoData.getPangoUser().businessInfo.parkingSession == 0)
                        parkingSessionsRow.setVisibility(View.GONE);
                    if (PangoData.getPangoUser().businessInfo.parkingTickets == 0)
                        parkingTicketsRow.setVisibility(View.GONE);
                    if (PangoData.getPangoUser().businessInfo.paymentMethod == 0)
                        mePaymentInfo.setVisibility(View.GONE);
                    // meReserve and mePermit get their final visibility from the server flags
                    // further down, so hiding them here only matters if those lines change.
                    if (PangoData.getPangoUser().businessInfo.purchaseReservation == 0) {
                        meReserve.setVisibility(View.GONE);
                        mePermit.setVisibility(View.GONE);
                    }
                    if (PangoData.getPangoUser().businessInfo.settings == 0)
                        meSettings.setVisibility(View.GONE);

                    lyAmount.setVisibility(View.GONE);

                    meLogOut.setVisibility(View.VISIBLE);
                }
            }

            // This recomputes the permit row's visibility and overrides the purchaseReservation
            // hide above. The row shows only when the server flag is nonzero and the user is
            // personal, an admin, or allowed to purchase.
            boolean mShowMenuPermitApp = PangoData.getPangoUser().sysInformation.showMenuPermitApp != 0 && (PangoData.getPangoUser().businessInfo == null || PangoData.getPangoUser().businessInfo.isAdmin || PangoData.getPangoUser().businessInfo.purchaseReservation != 0);
            mePermit.setVisibility(mShowMenuPermitApp ? View.VISIBLE : View.GONE);

            boolean mShowMenuReservationApp = PangoData.getPangoUser().sysInformation.showMenuReservationApp != 0 && (PangoData.getPangoUser().businessInfo == null || PangoData.getPangoUser().businessInfo.isAdmin || PangoData.getPangoUser().businessInfo.purchaseReservation != 0);
            meReserve.setVisibility(mShowMenuReservationApp ? View.VISIBLE : View.GONE);

            // Fragments are popped before isRecreate() runs, so it starts from an empty back
            // stack.
            if (PangoData.isRecreate) {
                popAllFragments();
                isRecreate();
            }

            if (PangoData.isShowCreatedPersonalAccount) {
                // The flag is reset before showing, so the dialog appears only once.
                PangoData.isShowCreatedPersonalAccount = false;
                AlertUtil.getDecoratedDialog(this, 1, R.string.app_name, R.string.personal_account_created,
                        true, R.string.ok, null, null,
                        null, null, false).show();
            }

            // The callback is tied to this activity's lifecycle and is enabled from the start, so
            // system back always goes through onBackPressedCallBack.
            getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    onBackPressedCallBack();
                }
            });

            askForNotificationPermissions();

            // This is set last, so logging earlier in this onCreate runs with the previous debug
            // setting.
            if (PangoData.getPangoUser().getSettingValue("debugFile").equals("1"))
                BelnenorLogCat.IS_DEBUG = true;
        } catch (Exception e) {
            BelnenorLogCat.e("Pango", e.toString());
        }
    }

}
