package com.belnenor.pangousa;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.util.Patterns;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.qrcode.QRCodeWriter;
import com.belnenor.pangousa.adapters.CouponListAdapter;
import com.belnenor.pangousa.adapters.MapSessionListAdapter;
import com.belnenor.pangousa.app.FavoriteCouponsManager;
import com.belnenor.pangousa.app.OnAvatarChangedListener;
import com.belnenor.pangousa.app.PangoApplication;
import com.belnenor.pangousa.app.PangoData;
import com.belnenor.pangousa.app.ParkingManager;
import com.belnenor.pangousa.app.RateUsManager;
import com.belnenor.pangousa.database.DBQuery;
import com.belnenor.pangousa.firebase.EventsFirebase;
import com.belnenor.pangousa.fragments.AccountFragment;
import com.belnenor.pangousa.fragments.CouponFragment;
import com.belnenor.pangousa.fragments.CouponsFragment;
import com.belnenor.pangousa.fragments.CreditCardFragment;
import com.belnenor.pangousa.fragments.ExtrasFragment;
import com.belnenor.pangousa.fragments.HelpFragment;
import com.belnenor.pangousa.fragments.InboxFragment;
import com.belnenor.pangousa.fragments.MyReservationsFragment;
import com.belnenor.pangousa.fragments.PangoFragmentActivity;
import com.belnenor.pangousa.fragments.PangoSimpleFragment;
import com.belnenor.pangousa.fragments.ParkingSessionsFragment;
import com.belnenor.pangousa.fragments.ParkingTicketsFragment;
import com.belnenor.pangousa.fragments.PayFragment;
import com.belnenor.pangousa.fragments.PayPermitFragment;
import com.belnenor.pangousa.fragments.PayQrScanFragment;
import com.belnenor.pangousa.fragments.PaymentInfoFragment;
import com.belnenor.pangousa.fragments.QRAccessFragment;
import com.belnenor.pangousa.fragments.RequestPermitFragment;
import com.belnenor.pangousa.fragments.SATFragment;
import com.belnenor.pangousa.fragments.SelectFundingSourceFragment;
import com.belnenor.pangousa.fragments.SelectTimeFragment;
import com.belnenor.pangousa.fragments.SettingsFragment;
import com.belnenor.pangousa.fragments.TopUpTransactionsFragment;
import com.belnenor.pangousa.fragments.VehicleFragment;
import com.belnenor.pangousa.fragments.WalletSettingsFragment;
import com.belnenor.pangousa.fragments.settings.AlertsFragment;
import com.belnenor.pangousa.fragments.settings.PremiumFragment;
import com.belnenor.pangousa.fragments.settings.PreviewTicketFragment;
import com.belnenor.pangousa.model.AWSKeys;
import com.belnenor.pangousa.model.AccountSummary;
import com.belnenor.pangousa.model.AuthenticationData;
import com.belnenor.pangousa.model.AvCity;
import com.belnenor.pangousa.model.AvLine;
import com.belnenor.pangousa.model.AvSection;
import com.belnenor.pangousa.model.AvSpace;
import com.belnenor.pangousa.model.AvZone;
import com.belnenor.pangousa.model.BestParkingGarage;
import com.belnenor.pangousa.model.CCInfo;
import com.belnenor.pangousa.model.CarStatus;
import com.belnenor.pangousa.model.CheckBarCode;
import com.belnenor.pangousa.model.CitiesZonesXY;
import com.belnenor.pangousa.model.City;
import com.belnenor.pangousa.model.Coordinates;
import com.belnenor.pangousa.model.CouponSummary;
import com.belnenor.pangousa.model.GenericResponse;
import com.belnenor.pangousa.model.MasterData;
import com.belnenor.pangousa.model.MyReservation;
import com.belnenor.pangousa.model.PSA;
import com.belnenor.pangousa.model.PangoServiceError;
import com.belnenor.pangousa.model.PangoUser;
import com.belnenor.pangousa.model.ParkingTicket;
import com.belnenor.pangousa.model.PayingTickets;
import com.belnenor.pangousa.model.PaymentMethod;
import com.belnenor.pangousa.model.ProcessPayment3DSResponse;
import com.belnenor.pangousa.model.Quadrant;
import com.belnenor.pangousa.model.Rate;
import com.belnenor.pangousa.model.SectionPolygon;
import com.belnenor.pangousa.model.SpacePolygon;
import com.belnenor.pangousa.model.UpdateAdditionalServicesResponse;
import com.belnenor.pangousa.model.ViolationActive;
import com.belnenor.pangousa.model.WKFPermitRequestData;
import com.belnenor.pangousa.model.Zone;
import com.belnenor.pangousa.model.ZoneInfo;
import com.belnenor.pangousa.model.ZonePolygon;
import com.belnenor.pangousa.model.interfaces.Feature;
import com.belnenor.pangousa.model.interfaces.ParknavLine;
import com.belnenor.pangousa.model.interfaces.Parseable;
import com.belnenor.pangousa.reminder.PretimeReminder;
import com.belnenor.pangousa.ui.buttons.PangoButton;
import com.belnenor.pangousa.ui.buttons.PangoMainButton;
import com.belnenor.pangousa.ui.popups.FindMyCarPopup;
import com.belnenor.pangousa.ui.rows.PangoRow;
import com.belnenor.pangousa.utils.AddressFetcher;
import com.belnenor.pangousa.utils.AlertUtil;
import com.belnenor.pangousa.utils.PangoServices;
import com.belnenor.pangousa.utils.ParknavLineManager;
import com.belnenor.pangousa.utils.BelnenorLogCat;
import com.belnenor.pangousa.utils.CustomerTextClick;
import com.belnenor.pangousa.utils.GeofenceManager;
import com.belnenor.pangousa.utils.ImageUtils;
import com.belnenor.pangousa.utils.StringUtils;
import com.belnenor.pangousa.utils.UserLocation;
import com.belnenor.pangousa.utils.Util;
import com.braintreepayments.api.PayPalAccountNonce;
import com.braintreepayments.api.VenmoAccountNonce;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executors;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main screen. It hosts the map and the side drawer, and registers itself as the listener for
 * location updates, map readiness, camera moves, user-info, summary and avatar changes, service
 * responses, Parknav line completion and favourite-coupon list changes.
 */
@SuppressWarnings("deprecation")
public class MainActivity extends AppCompatActivity implements View.OnClickListener, PangoFragmentActivity, LocationListener,
        PangoData.OnUserInfoChangedListener, PangoServices.PangoModelListener, PangoServices.PangoServiceListener,
        OnMapReadyCallback, OnAvatarChangedListener, ParkingManager, PangoData.onSummaryChangedListener,
        GoogleMap.OnCameraChangeListener,
        ParknavLineManager.onParknavLineCompleteListener, FavoriteCouponsManager.FavoriteListChangeListener {

    // States
    /**
     * PARKING is the only state, so onCameraChange acts in that state alone.
     */
    private enum mapState {
        /**
         * This is the only state, and currentState starts in it.
         */
        PARKING,
    }

    // codes
    public static final int FMC_TAKE_PICTURE = 101;
    public static final int COUPON_CAMERA_PERMISSION_REQUEST = 102;
    public static final int REQUEST_SCAN_COUPON = 103;
    public static final int REQUEST_SCAN_QR = 104;
    public static final int AVATAR_CAMERA_PERMISSION_REQUEST = 105;
    public static final int REQUEST_PERMIT_PERMISSION_REQUEST = 106;

    public static final int REQUEST_PERMIT = 1235;
    public static final int CHANGE_AVATAR = 1234;


    // region Variables

    /**
     * This holds the application context set in onCreate. It is static and read through
     * MainActivity.ctx, for example in the geofence alert text.
     */
    public static Context ctx;
    private static final String TAG = "MainActivity";

    private static final int REQUEST_EXTERNAL_STORAGE_RESULT = 1;

    /**
     * Extra keys in the Braintree ThreeDSecureActivity namespace. A value written under one key is
     * only read back if both sides use the identical string.
     */
    public final static String ThreeDSecureActivity_EXTRA_THREE_D_SECURE_LOOKUP = "com.braintreepayments.api.ThreeDSecureActivity.EXTRA_THREE_D_SECURE_LOOKUP";
    public final static String ThreeDSecureActivity_EXTRA_VALIDATION_RESPONSE = "com.braintreepayments.api.ThreeDSecureActivity.EXTRA_VALIDATION_RESPONSE";

    private static final int POS_GPS=0;
    private static final int POS_TOUCH=1;
    private static final int POS_INICIAL=2;

    /**
     * These are static, so they outlive this activity instance. qrAccessFragment is null-checked
     * before use.
     */
    public static CreditCardFragment creditCardFragment;
    public static RequestPermitFragment requestPermitFragment;
    public static PayPermitFragment permitReservationFragment;
    public static WalletSettingsFragment walletSettingsFragment;
    public static QRAccessFragment qrAccessFragment;

    private static boolean isPangoPlace;
    public static Button positiveTextAlert;

    /**
     * A nonzero value means the coupons screen was opened for redeeming; popFragment resets it to
     * 0.
     */
    public static int IS_REDEEM_COUPON = 0;

    /**
     * This is static and is only overwritten by a positive server value. Occupancy colors are
     * shown only when the camera zoom is strictly greater than this.
     */
    private static int MAP_ZOOM_AVAILABILITY = 14;
    public static boolean resetBrightness = false;
    private static final int MAP_ZOOM = 16;

    public static WebView webViewRedSys;

    /**
     * These lists are static, so they live for the whole process: they outlive a recreated
     * activity and are shared by every instance. Each layer has three parallel lists: the source
     * polygons here, the PolygonOptions to draw, and the Polygon handles the map returns.
     *
     * zonesXY, sectionsXY and spacesXY must match polygonsZones, polygonsSections and
     * polygonsSpaces by index and length. The color methods loop over the polygon list and read
     * the same index from the XY list.
     */
    private static ArrayList<ZonePolygon> zonesXY = new ArrayList<ZonePolygon>();
    private static ArrayList<SectionPolygon> sectionsXY = new ArrayList<SectionPolygon>();
    private static ArrayList<SpacePolygon> spacesXY = new ArrayList<SpacePolygon>();

    private static ArrayList<PolygonOptions> drawZonesXY = new ArrayList<PolygonOptions>();
    private static ArrayList<PolygonOptions> drawSectionsXY = new ArrayList<PolygonOptions>();
    private static ArrayList<PolygonOptions> drawSpacesXY = new ArrayList<PolygonOptions>();

    /**
     * These are the handles returned when shapes are added to the map. Removing a drawn shape goes
     * through its handle, so a shape whose handle is dropped from this list stays on the map.
     */
    private static ArrayList<Polygon> polygonsZones = new ArrayList<Polygon>();
    private static ArrayList<Polygon> polygonsSections = new ArrayList<Polygon>();
    private static ArrayList<Polygon> polygonsSpaces = new ArrayList<Polygon>();
    private static ArrayList<Polyline> polylinesLines = new ArrayList<Polyline>();
    private static final Paint innerCircle = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final Paint outerCircle = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * This is static, so it keeps its value across activity instances in the same process.
     */
    private static boolean isFirstTimeWelcome = true;
    private static List<MyReservation> qrSummaries = new ArrayList<>();

    //AV CLOSED ZONES VARIABLES
    public static String zoneCloseSelected = "";
    //AV CLOSED ZONES VARIABLES

    public static boolean homePressed = false;

    /**
     * Static so it outlives this instance; getParkingInfoAction consumes it once and resets it to
     * "".
     */
    public static String nonce = "";
    public static MyReservation myReservationPopup = null;
    private DrawerLayout drawerLayout;
    public ParkingSessionsFragment parkingSessionFragment;
    public PayFragment payFragment;
    public PaymentInfoFragment paymentInfoFragment;
    public PayQrScanFragment payQrScanFragment;
    private View currentSubmenu;
    private ActionBarDrawerToggle drawerToggle;
    private ViewGroup bottomMenu;
    private PangoMainButton payButton;
    private Toolbar toolbar;
    private ImageView toolbarIcon;
    private TextView toolbarTitle;
    private Menu menu;
    private ViewGroup popupLayer;
    private ViewGroup popupLayerQR;
    private ViewGroup popupLayerSessions;
    private ViewGroup popupLayerPSA;
    private ViewGroup popupLayerTransientQR;
    private RelativeLayout bottomMenuPay;
    private SupportMapFragment mapFragment;
    private View markerPopupLayer;
    private Drawable menuIcon;
    private Drawable backIcon;
    private FragmentManager fragmentManager;
    private GoogleMap map;
    private View bottomMenuSeparator;
    private View findFmcButton;
    private View findFmcTooltip;
    private BestParkingGarage currentGarage;
    private FindMyCarPopup findMyCarPopup;
    private Bitmap qrBmap;
    private ProgressDialog progressDialog;
    private Marker payMarker;
    private Marker fmcMarker;
    private CouponSummary currentCoupon;
    private SelectFundingSourceFragment selectFundingSourceFragment;
    /**
     * Used on successful payment to reload the ticket list.
     */
    private ParkingTicketsFragment parkingTicketsFragment;
    private Dialog dialogCloseZones;

    private boolean btAuthOk = true;

    private PangoRow meAccount;
    private ImageView mePid;
    private TextView me_name;
    private PangoRow meSettings;
    private PangoRow meHelp;
    private PangoRow meLogOut;
    private PangoRow parkingSessionsRow;
    public PangoRow parkingTicketsRow;
    private PangoRow meMapButton;
    private PangoRow myReservationsRow;
    private PangoRow meVehicle;
    private PangoRow meReserve;
    private PangoRow inboxRow;
    private PangoRow meAddVehicle;
    private PangoRow meFacturacion;
    private PangoRow mePaymentInfo;
    private PangoRow mePermit;
    private boolean shouldDrawLines;
    private LinearLayout lyShowSessions;
    private LinearLayout lyCamera;
    private LinearLayout lyWelcome;
    private LinearLayout lyCameraPopup;
    private LinearLayout lyCameraLine;
    private LinearLayout lyAmount;
    private TextView tvShowSessions;
    private TextView tvWelcome;
    private TextView tvCamera;
    private TextView tvNumberSessions;
    private ImageView ivCameraLeft;
    private ImageView ivCameraRight;
    private ImageView avatar;
    private ParknavLineManager parknavLineManager;
    // Save parking layout
    private View saveParking;
    private PangoButton saveParkingYes;
    private PangoButton saveParkingNo;
    private ImageView fakeMarker;
    private PangoButton btnScan;
    private ImageView yesBackground;
    private TextView payKopliButton;
    private MapSessionListAdapter adapterSessions;
    private View validationButton;

    private boolean isExtend = false;
    private Handler handler;
    private Runnable runnable;
    private ValueAnimator animator;
    /**
     * While true, touches on the marker popup layer leave the popup open.
     */
    private boolean isModalPopup;
    private boolean isPayWizardMode;
    /**
     * Stays empty until the CVV dialog accepts a value that passes Util.isValidCVV. This CVV is
     * sent with processPaymentPermit and reset to empty after status -1 or 1.
     */
    private String cvv = "";

    // RedSys
    private boolean isExtendRedSys;
    /**
     * Set per permit definition on each extension; it chooses the Red/Sys path in extendPermit.
     * It is also read in the car status handling to decide which parking results are applied.
     */
    boolean isFlowRedSys = false;
    /**
     * Parking arguments are kept here so the WebView callback can repeat the parking request after
     * RedSys returns.
     */
    private CarStatus vehicleRedSys;
    private String zoneSpaceRedSys;
    private String zoneNameRedSys;
    private Zone zoneRedSys;
    private int token_idRedSys;
    private int payment_methodRedSys;
    private int durationRedSys;

    private int vehicleTypeIdRedSys;
    private int cityIdRedSys;
    private int sectionIdRedSys;
    private int fondoAviso;

    private boolean isDefaultLocation;

    //region Sessions Popups
    private boolean shouldShowPlatinumPopup;

    //endregion

    //region Welcome Popups
    private mapState currentState = mapState.PARKING;
    private int numPress;
    private boolean shouldShowPremiumAd = true;
    //endregion

    /**
     * Maps a bottom-menu button id to the submenu view it shows.
     */
    private SparseArray<View> subMenus = new SparseArray<>();
    private List<Marker> couponsMarkers = new ArrayList<>();
    private List<Marker> qrMarkers = new ArrayList<>();
    private ArrayList<String> parknavLines = new ArrayList<>();
    private List<Polyline> mapLines = new ArrayList<>();
    /**
     * Keyed by marker ID; the info window adapter reads coupons from here.
     */
    private HashMap<String, CouponSummary> couponsObject = new HashMap<>();
    private HashMap<String, CouponSummary> couponsObjectlone = new HashMap<>();
    private List<Pair<String, Boolean>> pairList = new ArrayList<>();
    /**
     * Maps a tag to whether its filter checkbox is checked.
     */
    private HashMap<String, Boolean> hashMapFilter = new HashMap<>();
    private ArrayList<String> stringArrayList = new ArrayList<>();
    private List<CouponSummary> couponSummaries = new ArrayList<>();
    private final int ZOOM_PARKING = 14;
    private final int ZOOM_GARAGES = 1;
    private String zoneId = "";
    private String nameZone = "";
    /**
     * These start at 0,0 and keep that point until a location update replaces them.
     */
    private double currentLat = 0.0;
    private double currentLong = 0.0;
    private boolean isFirstTime = true;
    private TextView durationMonth,priceMonth;
    private TextView tvDurationMonth;

    /**
     * Keyed by marker ID; the info window adapter reads reservations from here after checking
     * couponsObject.
     */
    private HashMap<String, MyReservation> qrObject = new HashMap<>();

    private Map<String, AvCity> hashCity = new HashMap<>();
    private Map<String, AvZone> hashZone =
            new HashMap<>();
    private Map<String, AvSection> hashSection =
            new HashMap<>();
    private Map<String, AvSpace> hashSpace =
            new HashMap<>();

    private List<AvLine> arrayLine = new ArrayList<>();
    private DBQuery dbQuery = null;
    private Quadrant lastQuadrant = new Quadrant();

    static {
        // One DateTime is created and discarded when the class loads, so Joda-Time is loaded and
        // initialised at that point rather than at its first real use.
        new DateTime();
        // 0x66000000 is ARGB: black with alpha 0x66, which is 102 of 255 or about 40%, giving a
        // translucent fill. outerCircle is an opaque black outline.
        innerCircle.setColor(0x66000000);
        outerCircle.setColor(Color.BLACK);
        outerCircle.setStyle(Paint.Style.STROKE);
        outerCircle.setAntiAlias(true);
    }

    public boolean isQRAccess = false;
    private Button changeAccount;

    PopupWindow bubble;
    private boolean isShowVehicles = false;
    private double latPSA = 0.0;
    private double lngPSA = 0.0;

    private String AWSAccessKey = "";
    private String AWSSecretKey = "";

    //endregion

    //region Activity Lifecycle
    @Override
    protected void attachBaseContext(Context newBase) {
        try {
            super.attachBaseContext(newBase);
            // This runs after super.attachBaseContext so the base context is already in place. The
            // configuration is copied, so adjustFontScale can change it without touching the one
            // held by newBase's resources. Any exception is logged at verbose level and dropped,
            // and activity creation carries on.
            adjustFontScale(new Configuration(newBase.getResources().getConfiguration()));
        } catch (Exception err) {
            BelnenorLogCat.v("Pango", err.toString());
        }
    }

    //endregion


    private GoogleMap.InfoWindowAdapter infoWindowAdapter = new GoogleMap.InfoWindowAdapter() {
        @Override
        public View getInfoWindow(Marker marker) {

            // The find-my-car marker returns before the coupon and QR lookups, so it never opens
            // their popups.
            if (fmcMarker != null && fmcMarker.getId().equals(marker.getId())) {
                return null;
            }

            // Coupon and QR markers are looked up by marker ID, so each map must be filled with
            // the ID of the marker created for that item. The coupon map is checked first, so an
            // ID present in both shows only the coupon.
            if (couponsObject.containsKey(marker.getId())) {

                CouponSummary coupon = couponsObject.get(marker.getId());
                if (coupon != null) {
                    showSmallCoupon(coupon);
                }

            } else if (qrObject.containsKey(marker.getId())) {
                MyReservation myReservation = qrObject.get(marker.getId());

                if (myReservation != null) {
                    myReservationPopup = myReservation;
                    showSmallTransientQRItem(myReservation);
                }

            }

            // The popups above are shown as a side effect. Returning null here and from
            // getInfoContents leaves the map to show its default info window.
            return null;
        }

        @Override
        public View getInfoContents(Marker marker) {
            return null;
        }
    };

    GoogleMap.OnMapClickListener onMapClickListener = new GoogleMap.OnMapClickListener() {
        @Override
        public void onMapClick(LatLng latLng) {
        }
    };

    private GoogleMap.OnMarkerClickListener markerClickListener = new GoogleMap.OnMarkerClickListener() {
        @Override
        public boolean onMarkerClick(Marker marker) {
            // Returning false for the pay marker lets the map run its default click handling after
            // addPayFragment, which centres the camera and opens the info window. Returning true
            // for the find-my-car marker suppresses both, because this handler moves the camera
            // itself.
            if (payMarker != null && marker.getId().equals(payMarker.getId())) {
                addPayFragment();
            } else if (fmcMarker != null && marker.getId().equals(fmcMarker.getId())) {

                String address = PangoApplication.getStringPref("FMCaddress", null);
                Util.showCustomToast(MainActivity.this, address, Toast.LENGTH_SHORT);

                // This keeps the current zoom and only recentres the map. With no saved FMClat or
                // FMClon, the camera goes to 0,0. The popup opens only if the animation finishes,
                // so a cancelled animation, for example one interrupted by another camera move,
                // shows nothing.
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(
                        new LatLng(PangoApplication.getFloatPref("FMClat", (float) 0.0),
                                PangoApplication.getFloatPref("FMClon", (float) 0.0)),
                        map.getCameraPosition().zoom), new GoogleMap.CancelableCallback() {
                    @Override
                    public void onFinish() {
                        findMyCarPopup = new FindMyCarPopup(MainActivity.this);
                        showMarkerPopup(findMyCarPopup, R.drawable.blue_pin_car, true);
                    }

                    @Override
                    public void onCancel() {

                    }
                });

                return true;
            }
            return false;
        }
    };

    private GoogleMap.OnInfoWindowClickListener infoWindowClickListener=new GoogleMap.OnInfoWindowClickListener() {
        @Override
        public void onInfoWindowClick(Marker marker) {

            if (fmcMarker != null && marker.getId().equals(fmcMarker.getId())) {

                // Unlike a marker tap, this always zooms to level 16, the same value as MAP_ZOOM,
                // before opening the popup.
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(
                        new LatLng(PangoApplication.getFloatPref("FMClat", (float) 0.0),
                                PangoApplication.getFloatPref("FMClon", (float) 0.0)),
                        16), new GoogleMap.CancelableCallback() {
                    @Override
                    public void onFinish() {
                        findMyCarPopup = new FindMyCarPopup(MainActivity.this);
                        showMarkerPopup(findMyCarPopup, R.drawable.blue_pin_car, true);
                    }

                    @Override
                    public void onCancel() {

                    }
                });
            }
        }
    };

    /**
     * When the animation ends while the save-parking panel is still up, the panel is treated as a
     * tap on Yes.
     */
    Animator.AnimatorListener listener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animator) {

        }

        @Override
        public void onAnimationEnd(Animator animator) {
            // ValueAnimator.cancel() also calls onAnimationEnd, so cancelling the animator still
            // confirms the save. Only setting saveParking to GONE prevents the automatic tap.
            // INVISIBLE still counts as showing.
            if (saveParking.getVisibility() != View.GONE) {
                onClick(saveParkingYes);
            }
        }

        @Override
        public void onAnimationCancel(Animator animator) {

        }

        @Override
        public void onAnimationRepeat(Animator animator) {

        }
    };

    // Push notification data received with the launch intent
    private String notification_action = "";
    private String notification_message = "";
    private String notification_id = "";

    private BroadcastReceiver mHandler = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The message is cleared on every broadcast before the new alert is shown. Any extra
            // missing from the intent arrives as null and is passed on unchanged.
            notification_message = "";
            String title = intent.getStringExtra("title");
            String message = intent.getStringExtra("body");
            String action = intent.getStringExtra("notification_action");
            String id = intent.getStringExtra("notification_id");

            displayAlert(title, message, action, id);

        }
    };

    private String carNo3DS;
    private DialogInterface dialog3DS;
    // Pending ticket payment, kept while the 3DS card check runs
    private ParkingTicket parkingTicket3DS;
    private CarStatus carQR;
    private Zone zoneQR;
    private PaymentMethod paymentMethodQR;
    /**
     * Read back by callWSwithNonce; these must be set before the external payment step starts, or
     * the resumed request uses stale values.
     */
    private PaymentMethod paymentMethod3DS;
    private Date dateStart;
    private Date dateEnd;
    private String urlRequest3DS;
    private int tokenId3DS;
    private int permitDefId3DS;
    private int permitId3DS;
    private float totalAmount3DS;
    private HashMap valuesForm3DS;
    private ViolationActive violationActive3DS;
    private String carNo23DS;
    private CCInfo ccInfo3DS;
    private long startDate3DS;
    private long toDate3DS;

    private boolean autorenew3DS;
    private boolean monthly3DS;

    private int paymentType3DS;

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
            // again, the whole fragment stack is cleared; the first start keeps the extension a
            // reminder link opened in onCreate.
            if(!isFirstTime && (fragmentManager.findFragmentByTag("PayFragment") != null ||
                    fragmentManager.findFragmentByTag("SelectTimeFragment") != null))
                popAllFragments();
        }
    }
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
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mHandler);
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
        } else if (requestCode == 101 && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Request code 101 (FindMyCarPopup's camera request) relies on FindMyCarPopup.currentInstance being set.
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
        super.onActivityResult(requestCode, resultCode, data);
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

    private void dismissSaveParkingLayer() {
        saveParking.setVisibility(View.GONE);
        // The animator is cancelled and nulled so a later show starts a new one.
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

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


    /**
     * A null summary leaves every field as it was.
     */
    private void updateSummary(AccountSummary accountSummary) {
        if (accountSummary != null) {

            // The default locale formats the amount, e.g. 12.5 becomes "12.50" before the currency
            // symbol is added.
            priceMonth.setText(Util.addCurrencySymbol(String.format("%.2f", accountSummary.monthlyCharge)));

            // The sessions badge counts parked vehicles from PangoData, not a field of the
            // summary.
            parkingSessionsRow.setBadgeNumber(PangoData.getNumParkedVehicles());
            myReservationsRow.setBadgeNumber(accountSummary.qrParkedVehicles);
            parkingTicketsRow.setBadgeNumber(accountSummary.unpaidParkingTickets);

            // The cached user balance is narrowed to float, so it can differ slightly from the
            // summary's value.
            PangoData.getPangoUser().balance = (float)accountSummary.balance;



            // A zero balance never turns the field red, even when the red threshold is zero or
            // higher. Once red, nothing in this method restores the normal colour or background.
            if (accountSummary.balance != 0 && accountSummary.balance <= PangoData.getPangoUser().sysInformation.showBalanceInRed)
            {
                durationMonth.setTextColor(getResources().getColor(R.color.white));
                durationMonth.setBackgroundResource(R.drawable.red_field);
            }
            // Payment options 0 and 4 show this month's parking minutes; every other option shows
            // the wallet balance in this field.
            if (PangoData.getPaymentOption() != 0 && PangoData.getPaymentOption() != 4)
            {
                durationMonth.setText(Util.addCurrencySymbol(String.format("%.2f", accountSummary.balance)));
                tvDurationMonth.setText(getString(R.string.wallet_amount));
            }
            else
            {
                durationMonth.setText(StringUtils.formatTime(accountSummary.monthlyMinutes));
                tvDurationMonth.setText(getString(R.string.duration_this_month));
            }


        }
    }

    @Override
    public void hideKeyboard()
        {
        // Failures are swallowed, and with no focused view the keyboard is left as it is.
        try
            {
            InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
            View view = this.getCurrentFocus();
            if (view != null)
                {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            } catch (Exception ex)
            {
            }
        }

    private void checkParkingCar()
        {
        // A null car list hides the parking button the same way as a list with no parked vehicle.
        if(PangoData.getPangoUser().carsStatus == null)
            {
            hideParkingButton();
            return;
            }

        CarStatus previousCar = PangoData.getFirstParkedVehicle();
        if (previousCar != null)
            {
            showParkingButton(previousCar);
            } else
            {
            hideParkingButton();
            }

        }


    private void showMeMenu(boolean open)
        {
        hideCouponLayer();
        hideQRLayer();
        if (open)
            {
            drawerLayout.openDrawer(Gravity.LEFT);
            // Opening the drawer resets the press counter; closing it does not.
            numPress = 0;
            } else
            {
            drawerLayout.closeDrawer(Gravity.LEFT);
            }
        }

    private boolean isMeMenuOpen()
        {
        return drawerLayout.isDrawerOpen(Gravity.LEFT);
        }

    private void hideParkingButton()
        {
        // Every child of bottomMenu is cast to PangoMainButton, so it must hold nothing else.
        for (int i = bottomMenu.getChildCount() - 1; i >= 0; i--)
            {
            PangoMainButton button = (PangoMainButton) bottomMenu.getChildAt(i);
            button.setParking(false);
            }
            popupLayerSessions.setVisibility(View.GONE);
            tvShowSessions.setVisibility(View.GONE);
            tvNumberSessions.setVisibility(View.GONE);
            updatePayMarker();
        }

    private void showParkingButton(CarStatus previousCar)
        {
        for (int i = bottomMenu.getChildCount() - 1; i >= 0; i--)
            {
            PangoMainButton button = (PangoMainButton) bottomMenu.getChildAt(i);
            button.setParking(true);
            }
        showCurrentSessions();
        updatePayMarker();
        }


    public void menuSelect(View v)
        {
        BelnenorLogCat.v("Pango","MainActivity menuSelect");
        hideCouponLayer();
        hideQRLayer();
        BelnenorLogCat.v("Pango", "MainActivity menuSelect getBackStackEntryCount(): " + fragmentManager.getBackStackEntryCount());
        // While any fragment is on the back stack, bottom-menu taps do nothing beyond hiding the
        // coupon and QR layers.
        if(fragmentManager.getBackStackEntryCount() > 0)
            {
               return;
            }


        PangoMainButton selected = (PangoMainButton) v;

        BelnenorLogCat.v("Pango", "MainActivity menuSelect isMeMenuOpen(): " + isMeMenuOpen());
        // With the drawer open, the tapped button's checked state is inverted and no other button
        // or submenu changes.
        if (isMeMenuOpen())
            {
            selected.setChecked(!selected.isChecked());
            return;
            }

        BelnenorLogCat.v("Pango", "MainActivity menuSelect bottomMenu.getChildCount(): " + bottomMenu.getChildCount());
        // All buttons become selectable only while the tapped one is checked, and only the tapped
        // one stays checked; unchecking it unchecks them all.
        for (int i = bottomMenu.getChildCount() - 1; i >= 0; i--)
            {
            PangoMainButton button = (PangoMainButton) bottomMenu.getChildAt(i);
            button.setSelectable(selected.isChecked());
            button.setChecked(selected.isChecked() && button.getId() == selected.getId());
            }
        if (currentSubmenu != null)
            {
            currentSubmenu.setVisibility(View.GONE);
            }


            BelnenorLogCat.v("Pango", "MainActivity menuSelect selected.getId(): " + selected.getId());

        // Submenus are keyed by button id; a button with no entry leaves currentSubmenu null.
        currentSubmenu = subMenus.get(selected.getId());
        if (currentSubmenu != null)
            {
            currentSubmenu.setVisibility(selected.isChecked() ? View.VISIBLE : View.GONE);
            }
        switch (v.getId())
            {
            case R.id.couponsButton:
                hideTransientQRLayer();
                CouponsFragment frag =new CouponsFragment();
                Bundle args = new Bundle();
                args.putString("couponType", "0");
                frag.setArguments(args);
                addSimpleFragment(frag, R.string.coupons, R.drawable.coupon_icon_on);
                break;
            case R.id.homeButton:
                setCurrentState(mapState.PARKING);
                break;
            case R.id.meParkingSessionsButton:
                hideTransientQRLayer();
                addSimpleFragment(new ParkingSessionsFragment(), R.string.parking_sessions_title, R.drawable.car_location_icon_v2);
                break;
            case R.id.myReservationButton:
                try
                    {
                    // Any exception here, including one from a missing setting or location, is
                    // only logged. The popup may already be showing when the location lookup
                    // throws.
                    if (PangoData.getPangoUser().getSettingValue("showPermitQR").equals("1"))
                        {
                        hideTransientQRLayer();
                        addSimpleFragment(new MyReservationsFragment(), R.string.my_reservations, R.drawable.reservation_on);

                        } else
                        {
                            AlertUtil.showPopupMessage(this, getString(R.string.not_purchased_qr));
                            if (Util.shouldShowScanTransient(UserLocation.currentLocation.getLatitude(), UserLocation.currentLocation.getLongitude()))
                                showSmallTransientQRItem(myReservationPopup);
                        }
                    } catch (Exception ex)
                    {
                    BelnenorLogCat.v("Pango",ex.toString());
                    }
                break;
            case R.id.payButton:
                try {
                    BelnenorLogCat.v("Pango", "MainActivity menuSelect addPayFragment()");
                    addPayFragment();
                } catch (Exception ex) {
                    BelnenorLogCat.v("Pango", ex.toString());

                }
                break;
            default:
                // Ids with no case get the checked-state and submenu handling only.
                return;
            }

        }


    public void setCurrentState(mapState state)
        {
        // The marker popup is hidden even when the state does not change.
        hideMarkerPopup();
        if (currentState == state)
            {
            return;
            }
        currentState = state;
        setMapTitle();
        switch (currentState)
            {
            case PARKING:
                checkParkingCar();
                onCameraChange(map.getCameraPosition());
                break;
            }
        updatePayMarker();

        }


    @Override
    public void onUserInfoChanged(PangoUser user)
        {
        checkParkingCar();
        if (currentState == mapState.PARKING)
            {
            // Lines are redrawn or cleared only when availability differs from the cached flag, so
            // repeated user updates with the same value do no map work.
            if (shouldDrawLines != PangoData.getPangoUser().getParkingAvailability())
                {
                // The assignment updates the cached flag before the branch chooses to redraw for
                // the current camera or clear.
                if ((shouldDrawLines = PangoData.getPangoUser().getParkingAvailability()))
                    onCameraChange(map.getCameraPosition());
                else
                    clearParknavLines();
                }
            }
        // The add-vehicle row shows only when the user has no cars, whether the list is null or
        // empty.
        meAddVehicle.setVisibility(user.carsStatus == null || user.carsStatus.isEmpty() ? View.VISIBLE : View.GONE);
        // The payment-info title is bold whenever canPark is anything other than 1.
        mePaymentInfo.setTitleTypeface(user.canPark == 1 ? Typeface.DEFAULT : Typeface.DEFAULT_BOLD);

        if (PangoData.getPangoUser().isBusiness)
            {
            // A business user with no businessInfo keeps whatever name was shown before.
            if(PangoData.getPangoUser().businessInfo!=null)
                {
                me_name.setText(
                        (
                        PangoData.getPangoUser().businessInfo.firstBusinessName
                                + " " + PangoData.getPangoUser().businessInfo.lastBusinessName).trim());
                }
            } else
            {
            // Trimming drops the separating space when one part is empty, e.g. "Ann" + " " + ""
            // becomes "Ann".
            me_name.setText((user.first_name + " " + user.last_name).trim());
            }
        }


    @Override
    public void onLocationChanged(Location location)
        {
        // The position is read from UserLocation rather than from the location argument. It is
        // stored as float, so some precision is lost.
        currentLat = UserLocation.currentLatLng.latitude;
        currentLong = UserLocation.currentLatLng.longitude;
        PangoData.setLastLatitude(((float) currentLat));
        PangoData.setLastLongitude(((float) currentLong));
        }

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

    @Override
    public void onServiceSuccess(PangoServices.Services service, final List<? extends Parseable> models) {
        // The loading indicator is cleared here only while nonce is empty. When a nonce is set,
        // loading stays on unless a case below clears it, as PUT_LOGIN and
        // PUT_LOGIN_BETWEEN_ACCOUNTS do.
        if (TextUtils.isEmpty(nonce)) {
            setLoading(false);
        }

        // This check comes after the loading update, so a finishing activity still drops its
        // indicator but applies no results.
        if (isFinishing())
            return;

        if (models != null) {
            switch (service) {
                case GET_MY_RESERVATIONS:
                    refreshMyReservations((List<MyReservation>) models);
                    // Reads the reservations refreshed on the line above, so the order of these
                    // two calls matters.
                    myReservationPopup = getActiveMyReservation();
                    showAnnotationShowBanner2();
                    break;
                case PUT_LOGIN:
                    setLoading(false);
                    PangoData.setTempPhone(null);
                    PangoData.setPangoUser(((List<PangoUser>) models).get(0));

                    boolean isBusiness = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("isBusiness", false);
                    // The personal account id is saved only for business sessions.
                    if (isBusiness) {
                        // update the account_id:
                        String field1 = "accountPersonalId";
                        int value1 = PangoData.getPangoUser().account_id;
                        PangoApplication.savePreference(field1, value1);
                    }

                    // Update the base url if is empty:
                    String baseURL = PreferenceManager.getDefaultSharedPreferences(this).getString("baseUrl", "");
                    // baseUrl is written only while the stored value is empty, so later logins
                    // never replace it.
                    if (baseURL == null || baseURL.isEmpty()) {
                        String field2 = "baseUrl";
                        String value2 = PangoData.getPangoUser().baseURL;
                        PangoApplication.savePreference(field2, value2);
                    }
                    // get master data + quadrants:
                    PangoServices.sendRequest(PangoServices.Services.GET_MASTER_DATA, null,
                            this, MasterData.class);
                    // get mandatory update:
                    PangoApplication.getRequestQueue().add(PangoServices.createVolleyRequest(
                            PangoServices.Services.GET_MANDATORY_UPDATE, null, this));
                    PangoServices.getCities(this, getResources().getString(R.string.appName));
                    PangoData.updateSummary();

                    // update the last time login:
                    Util.setForceLoginSilent(this, Util.getCurrentDate());

                    // firebase event, send data:
                    EventsFirebase.createEvent(EventsFirebase.LOGIN, "account_id",
                            PangoData.getPangoUser().account_id);
                    // Resume work runs only after the login requests above have been queued.
                    onResumeAction();
                    break;

                case PUT_LOGIN_BETWEEN_ACCOUNTS:
                    showMeMenu(false);
                    setLoading(false);

                    // Update account information:
                    PangoUser currentPangoUser = ((List<PangoUser>) models).get(0);
                    PangoData.setPangoUser(currentPangoUser);
                    PangoData.isRecreate = true;
                    PangoData.accountIdSelected = currentPangoUser.account_id;

                    // Set flags value, to business / private swap:
                    boolean isBusinessAccount = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("isBusiness", false);
                    // The isBusiness flag is flipped on each account switch: business becomes
                    // private and private becomes business.
                    if (isBusinessAccount) {
                        PangoApplication.savePreference("isBusiness", false);
                    } else {
                        PangoApplication.savePreference("isBusiness", true);
                    }
                    // Update the FCM token:
                    PangoData.setToken((((((List<PangoUser>) models).get(0)).token)));
                    PangoApplication.savePreference("FMCtoken", (((((List<PangoUser>) models).get(0)).token)));
                    // update summary:
                    PangoData.updateSummary();

                    // Recreate the MainActivity:
                    startActivity(new Intent(this, MainActivity.class));
                    finish();
                    break;
                case PUT_CHECK_HECTWIN_BARCODE:
                    // zoneQR, paymentMethodQR and carQR must be set before this request
                    CheckBarCode checkBarCode = ((List<CheckBarCode>) models).get(0);
                    if (checkBarCode == null) {
                        return;
                    }
                    // An error is shown only when there is a message. A status other than 1 with
                    // an empty message still opens the pay fragment.
                    if (checkBarCode.getStatus() != 1 && !TextUtils.isEmpty(checkBarCode.getMessage())) {
                        AlertUtil.showPopupMessage(this, checkBarCode.getMessage());
                        return;
                    }

                    // Search for the cityName:
                    String cityNameX = "";
                    int showBanner = 0;
                    if (PangoData.cities != null) {
                        for (int j = 0; j < PangoData.cities.size(); j++) {
                            // Cities are matched by id. With no match, or with cities not yet
                            // loaded, the name stays "" and showBanner stays 0.
                            if (PangoData.cities.get(j).id == zoneQR.cityId) {
                                cityNameX = PangoData.cities.get(j).name;
                                showBanner = PangoData.cities.get(j).showBanner;
                                break;
                            }
                        }
                    }
                    addPayQRScanFragment(cityNameX, showBanner,
                            zoneQR.name,
                            zoneQR.code + "",
                            zoneQR.init_message,
                            zoneQR.message,
                            paymentMethodQR.getType(),
                            checkBarCode.getTicketId(),
                            checkBarCode.getInitDate(),
                            carQR.car_id,
                            carQR.car_no);
                    break;
                case GET_ZONE_COORDINATES_BY_QUADRANT:
                    // lastQuadrant must already point at the requested quadrant, because the new
                    // zones are stored under its id.
                    PangoData.citiesZonesXY = (List<CitiesZonesXY>) models;
                    // save, just the last quadrant...
                    lastQuadrant.setJson(PangoApplication.gson.toJson(PangoData.citiesZonesXY));
                    lastQuadrant.setVersion(Util.getQuadrantVersion(lastQuadrant.getId()));
                    // delete reference to old quadrant into the database
                    dbQuery.deleteQuadrant(lastQuadrant.Id);
                    // Insert a new Quadrant:
                    dbQuery.addQuadrant(lastQuadrant);

                    drawZonesXY(); // Draws all the zones of the Quadrant...
                    // The zones are drawn around the current camera target, so map must already be
                    // ready.
                    drawZonesSectionsSpaces(map.getCameraPosition().target.latitude, map.getCameraPosition().target.longitude);
                    break;
                case PARKING_AVAILABILITY:
                    parserParkingAvailability((List) models);
                    drawZoneSelected(map.getCameraPosition().target.latitude,
                            map.getCameraPosition().target.longitude, true);
                    // Lines are drawn only when zoom is strictly above MAP_ZOOM_AVAILABILITY. At
                    // equal zoom they are cleared.
                    if (map.getCameraPosition().zoom > MAP_ZOOM_AVAILABILITY)
                        drawLines();
                    else
                        clearLines();
                    break;
                case GET_COUPONS:
                    refreshCoupons((List<CouponSummary>) models);
                    break;
                case POST_SET_SETTINGS: // Get the result:
                    PangoData.setPangoUser((((List<PangoUser>) models).get(0)));
                    break;
                case GET_ZONE_DETAILS_BY_QR_CODE:
                    Zone zone = ((List<Zone>) models).get(0);

                    if (zone == null) {
                        return;
                    } else if (zone.resultStatus != null && zone.resultStatus.getStatus() != 1 && !TextUtils.isEmpty(zone.resultStatus.getMessage())) {
                        AlertUtil.showPopupMessage(this, zone.resultStatus.getMessage());
                        return;
                    } else if (zone.resultStatus != null && zone.canPark != 1 && !TextUtils.isEmpty(zone.message)) {
                        AlertUtil.showPopupMessage(this, zone.message);
                        return;
                    }

                    // Search for the cityName:
                    String cityName = "";
                    if (PangoData.cities != null)
                        for (int j = 0; j < PangoData.cities.size(); j++) {
                            if (PangoData.cities.get(j).id == zone.cityId) {
                                cityName = PangoData.cities.get(j).name;
                                break;
                            }
                        }
                    // showBanner is always 0 on this path, unlike the barcode path.
                    addPayQRScanFragment(cityName, 0, zone.name, zone.code + "", zone.init_message, zone.message,
                            zone.PaymentMethod, zone.TicketId, zone.TicketDateTime, zone.carId, zone.car_no);
                    break;
                case GET_CITIES_ONLY:
                    PangoData.cities = (List<City>) models;

                    // Set the default city
                    for (City cityPronto : PangoData.cities)
                        if (cityPronto.isDeafult == 1) {
                            PangoData.defaultCity = cityPronto;
                            break;
                        }

                    Util.calculateDefaultCityUsingCoordinates(); // for default city
                    break;
                case GET_PARKING:
                    // Here the first model is cast straight to PangoUser, not to a list of users.
                    PangoData.setPangoUser((PangoUser) models.get(0));
                    // Update the status into the UI (Parked vehicles)
                    getParkingInfoAction();
                    break;
                case GET_PARKING_DATA:
                    // The server list replaces all cars statuses. Listeners are told before the
                    // parking UI is refreshed.
                    PangoData.getPangoUser().carsStatus = (List<CarStatus>) models;
                    onUserInfoChanged(PangoData.getPangoUser());
                    // update the status into the UI (Parked vehicles)
                    getParkingInfoAction();
                    PangoData.updateSummary();
                    break;
                case PUT_EXTEND_PARKING:
                case PUT_STOP_PARKING_SPACE:
                    EventsFirebase.createEvent(EventsFirebase.STOP_PARKING, "account_id",
                            PangoData.getPangoUser().account_id);
                    payKopliButton.setText(getString(R.string.pay));
                    PangoData.updateSummary();
                    // falls through to the shared car status handling
                case PUT_PROCESS_PAYMENT_PARKING_WITH_3DS:
                case PUT_START_PARKING_WITH_TICKET:
                case PUT_PROCESS_PAYMENT_PARKING:
                case PUT_START_PARKING_SPACE:
                    CarStatus carStatusResult = ((List<CarStatus>) models).get(0); // new car
                    // With isFlowRedSys false every car status result below is applied. With it
                    // true, two result kinds are left untouched: status_code 0 with
                    // authentication_data on PUT_START_PARKING_SPACE or the 3DS call, and
                    // status_code -1 on start, 3DS or PUT_PROCESS_PAYMENT_PARKING. Any other
                    // result is applied.
                    if (!isFlowRedSys
                            || (!(carStatusResult.status_code == 0 && carStatusResult.authentication_data != null
                            && (service == PangoServices.Services.PUT_START_PARKING_SPACE || service == PangoServices.Services.PUT_PROCESS_PAYMENT_PARKING_WITH_3DS)) &&
                            !(carStatusResult.status_code == -1 && (service == PangoServices.Services.PUT_START_PARKING_SPACE
                                    || service == PangoServices.Services.PUT_PROCESS_PAYMENT_PARKING_WITH_3DS
                                    || service == PangoServices.Services.PUT_PROCESS_PAYMENT_PARKING)))
                            ) {
                        // Update the balance
                        PangoData.getPangoUser().balance = carStatusResult.balance;

                        // Save a new plate (just the last)
                        String plate = carStatusResult.car_no;
                        // commit writes synchronously. Only the plate from the latest result is
                        // kept. This uses the static ctx, not this activity.
                        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("lastPlateUsed", plate).commit();

                        boolean state = carStatusResult.is7MinLocalAlertEnabled();

                        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("SevenMinutesState", state).commit();
                        PangoData.putVehicle(carStatusResult);

                        //  Stop parking vehicle logic
                        if (service == PangoServices.Services.PUT_STOP_PARKING_SPACE) {
                            PretimeReminder.updateReminders();
                            // STOP becomes true exactly when no vehicle is left parked after
                            // putVehicle has stored this result.
                            GeofenceManager.STOP = PangoData.getNumParkedVehicles() == 0;
                            if (PangoData.getCarsParked().size() <= 0) {
                                payKopliButton.setText(R.string.pay);
                            }
                            AlertUtil.showParkingDetails(this, carStatusResult);
                            PangoData.updateSummary();
                            // This break leaves the whole switch, so a stop result never reaches
                            // the start-parking block below.
                            break;
                        }

                        // Start parking:
                        if (service == PangoServices.Services.PUT_START_PARKING_SPACE
                                || service == PangoServices.Services.PUT_PROCESS_PAYMENT_PARKING_WITH_3DS
                                || service == PangoServices.Services.PUT_PROCESS_PAYMENT_PARKING
                                || service == PangoServices.Services.PUT_START_PARKING_WITH_TICKET) {
                            // Remove all fragments on startedParkingSuccess case:
                            popAllFragments();

                            // Ask for the rating after parked successfully
                            if (RateUsManager.successParking()) {
                                RateUsManager.setPendingRating(true);
                            }

                            // Update the main frame...
                            setCurrentState(mapState.PARKING);
                            PangoData.updateSummary();

                            /* Show the Pango Save ad, just when it is the first time: */
                            if ((PangoData.getPangoUser().isFirstTime == 1)
                                    && PangoData.getPangoUser().isPangoSaveVisible()
                                    && PangoData.getPangoUser().getSettingValue("pango_save_opt_in").equals("0")) {
                                // send analytics data,  first time parked
                                EventsFirebase.createEvent(EventsFirebase.FIRST_TIME_PARKING,
                                        "account_id", PangoData.getPangoUser().account_id);
                                // disables the fisrtTime field!
                                PangoData.getPangoUser().isFirstTime = 0;
                                // if enableSave is active!
                                if (PangoData.getPangoUser().sysInformation.enableSave == 1) {
                                    showPangoSaveAdPopUp();
                                }
                            }
                            if (!areNotificationsEnabled() &&
                                    PangoData.getAskNotif().equals("0") &&
                                    (carStatusResult.parkingType == 4 ||
                                            carStatusResult.parkingType == 5)) {
                                // nextInt(3) returns 0, 1 or 2, so x is 1 in about one call of
                                // three. Only then is the ask flag set without a tap. The dialog
                                // itself is shown on every qualifying start.
                                Random r = new Random();
                                int Low = 0;
                                int High = 3;
                                int x = r.nextInt(High - Low) + Low;
                                if (x == 1) {
                                    PangoData.setAskNotif("1");
                                }
                                AlertUtil.getDecoratedDialog(this,
                                        1,
                                        Integer.valueOf(R.string.in_app_reminder_title),
                                        getString(R.string.enable_notifications),
                                        false,
                                        Integer.valueOf(R.string.go_settings),
                                        null,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                // Tapping the button always sets the flag, so the
                                                // prompt is not offered again after the user opens
                                                // settings.
                                                PangoData.setAskNotif("1");
                                                showNotificationsSettingsAlert(MainActivity.this);
                                            }
                                        }, null, null, false).show();
                            }
                        }
                    }
                    break;
                case GET_PERMIT_REQUEST:
                    WKFPermitRequestData permitRequest = ((List<WKFPermitRequestData>) models).get(0);
                    goToRequestPermit(0, permitRequest.getCityId(), permitRequest);
                    break;
                case GET_MASTER_DATA:
                    MasterData masterData = ((List<MasterData>) models).get(0);
                    // With null master data the earlier PangoData values stay in place, but the
                    // quadrants are still requested.
                    if (masterData != null) {
                        PangoData.countriesMaster = masterData.getCountries();
                        PangoData.states = masterData.getStates();
                        PangoData.typesFuelVehicles = masterData.getTypesFuelVehicle();
                        PangoData.typesVehicle = masterData.getTypesVehicle();
                        PangoData.quadrantsMaster = masterData.getQuadrant();
                        PangoData.citiesCanPayTickets = masterData.getCitiesCanPayTickets();
                        PangoData.PSA = masterData.getPSA();
                        PangoData.messages = masterData.getMessages();
                        PangoData.permitsVersion = masterData.getPermitsVersion();
                        PangoData.parentQuadrantVersion = masterData.getParentQuadrantVersion();
                        PangoData.paymentFlow3DS = masterData.getPaymentFlow3DS();
                        PangoData.universityCards = masterData.getUniversityCards();
                    }
                    getQuadrantsDefinition();
                    break;
                case GET_USER_INFO:
                    PangoData.setPangoUser(((List<PangoUser>) models).get(0));  // Get the result
                    break;
            } // end switch
        } else {
            if (service == PangoServices.Services.PUT_STOP_PARKING_SPACE) {
                // Update the user information
                PangoServices.sendRequest(PangoServices.Services.GET_PARKING_DATA, null, this, CarStatus.class);
            }
        }
    }

    @Override
    public void onServiceSuccess(PangoServices.Services service, String result) {
        // Unlike the list overload, this one always clears loading, even before the isFinishing
        // check.
        setLoading(false);
        if (isFinishing())
            return;

        if (result != null) {
            switch (service) {
                case SEND_SESSIONS_TO_EMAIL:
                    if (!TextUtils.isEmpty(result)) {
                        // Every double quote is removed from the server text before it is shown.
                        result = result.replaceAll("\"", "");
                    }
                    AlertUtil.getDecoratedDialog(MainActivity.this,
                            1,
                            Integer.valueOf(R.string.app_name),
                            result,
                            true,
                            Integer.valueOf(R.string.ok),
                            null,
                            null,
                            null, false).show();
                    break;
                case SEND_TOP_UP_RECEIPT:
                case SEND_MAIL_CANCELED_VIOLATIONS:
                case SEND_MAIL_MY_RESERVATIONS:
                case SEND_MAIL_TICKET_PAID:
                    // Only the first parsed response is used for the message.
                    GenericResponse response = (GenericResponse) new GenericResponse().parse(result).get(0);
                    AlertUtil.getDecoratedDialog(MainActivity.this,
                            1,
                            Integer.valueOf(R.string.app_name),
                            response.getMessage(),
                            true,
                            Integer.valueOf(R.string.ok),
                            null,
                            null,
                            null, false).show();
                    break;
                case GET_FAVORITES_COUPONS:
                    // Malformed JSON is logged and the current favorites stay unchanged.
                    try {
                        JSONArray l = new JSONArray(result);
                        FavoriteCouponsManager.setFavorites(l);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case GET_VALIDATION_CODE:
                    if(result != null) {
                        // Quotes are removed first, then each pair of backslashes becomes one, so
                        // a\\b is shown as a\b.
                        result = result.replace("\"", "");
                        result = result.replace("\\\\", "\\");
                    }
                    // An empty code opens no dialog.
                    if (result == null || result.isEmpty())
                        break;
                    AlertUtil.getDecoratedDialog(MainActivity.this,
                            1,
                            Integer.valueOf(R.string.validation_title),
                            result,
                            true,
                            Integer.valueOf(R.string.ok),
                            null,
                            null, null, false).show();
                    break;
                case SCAN_COUPON:
                    // currentCoupon must be set before the scan request. Type 1 sends the code
                    // with the plate of the first parked vehicle. Type 2 closes the popup layer
                    // and shows the server text. Any other type gets no reaction.
                    if (currentCoupon.CouponTypeId == 1) {
                        // gets the first vehicle parked
                        CarStatus carStatus = PangoData.getFirstParkedVehicle();
                        // A type 1 coupon needs a parked vehicle. Without one the user is told and
                        // no request is sent.
                        if (carStatus == null) {
                            setLoading(false);
                            AlertUtil.getDecoratedDialog(MainActivity.this,
                                    1,
                                    Integer.valueOf(R.string.app_name),
                                    Integer.valueOf(R.string.must_be_parked_alert),
                                    true,
                                    Integer.valueOf(R.string.ok),
                                    null,
                                    null,
                                    null, false).show();
                            return;
                        }
                        PangoServices.sendValidationCode(carStatus.car_no, result, MainActivity.this);

                    } else if (currentCoupon.CouponTypeId == 2) {
                        setLoading(false);
                        popupLayer.removeAllViews();
                        popupLayer.setVisibility(View.GONE);
                        AlertUtil.getDecoratedDialog(MainActivity.this,
                                1,
                                Integer.valueOf(R.string.app_name),
                                result,
                                true,
                                Integer.valueOf(R.string.ok), null, null,
                                null, false).show();
                    }
                    break;

                case PUT_GET_PAYMENT_TOKEN:
                    // An empty token leaves the stored BTClientToken untouched.
                    if (TextUtils.isEmpty(result))
                        break;
                    // The token is stored without quotes. apply writes asynchronously.
                    PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                            .putString("BTClientToken", result.replaceAll("\"", ""))
                            .apply();
                    break;
            }
        }
    }

    @Override
    public void onServiceError(PangoServices.Services service, PangoServiceError error) {

        try {

            // These services fail silently: no loading reset and no dialog.
            if (service == PangoServices.Services.GET_COUPONS || service == PangoServices.Services.GET_MY_RESERVATIONS || service == PangoServices.Services.PUT_GET_PAYMENT_TOKEN)
                return;

            // Business users who are not admins and whose paymentMethod is not 1 get no error
            // feedback at all.
            if (PangoData.getPangoUser().isBusiness && PangoData.getPangoUser().businessInfo != null)
                if (!PangoData.getPangoUser().businessInfo.isAdmin && PangoData.getPangoUser().businessInfo.paymentMethod != 1)
                    return;

            // Error code 109 is handled before the status checks and sends the user to wallet
            // settings to pick a funding source.
            if (error.getErrorCode() == 109) {
                setLoading(false);

                Toast.makeText(this, error.toString(), Toast.LENGTH_LONG).show();

                goToWalletSettings(true, getString(R.string.select_fund_wallet));
                return;
            }

            // Status 540 shows the maintenance dialog, and OK returns to the init flow.
            if (error != null && error.getStatus() == 540) {
                AlertUtil.getDecoratedDialogMaintenance(this,
                        1, R.string.app_name, error.getErrorMessage(), false,
                        R.string.ok, null, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                goToInit();
                            }
                        }, null, null, false, false).show();
                return;
            }

            // Cases are ordinals of PangoServices.Services
            switch (service.ordinal()) {

                // These numbers are ordinals, so adding or reordering constants in
                // PangoServices.Services changes which services land in each case; keep them in
                // step with that enum.
                case 32:
                case 77:
                    drawZoneSelected(map.getCameraPosition().target.latitude, map.getCameraPosition().target.longitude, true);
                    break;
                // No break here: after these services queue a parking-data reload they fall
                // through to default, so loading is still cleared and the error dialog still
                // shows.
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 41:
                    PangoServices.sendRequest(PangoServices.Services.GET_PARKING_DATA, null, this, CarStatus.class);
                default:

                    // No UI is touched once the activity is finishing.
                    if (isFinishing())
                        return;

                    setLoading(false);

                    // A parking-data or login failure with status 500 or 580 resets the app and
                    // restarts from PangoInitActivity; finish() keeps this screen off the back
                    // stack.
                    if ((service == PangoServices.Services.GET_PARKING_DATA || service == PangoServices.Services.PUT_LOGIN) && (error.getStatus() == 500 || error.getStatus() == 580)) {
                        resetApp();
                        String txt = error.toString();
                        // A raw server null-reference message is replaced by the generic
                        // unknown-error text.
                        if (error.getErrorMessage().contains("Object reference not set to an instance of an object"))
                            txt = getString(R.string.unknown_error);

                        AlertUtil.getDecoratedDialog(this, 1, R.string.app_name,
                                txt, false, R.string.ok, null, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.cancel();
                                        Intent intent = new Intent(MainActivity.this, PangoInitActivity.class);
                                        startActivity(intent);
                                        finish();
                                    }
                                }, null, null, false, false, false).show();
                        return;
                    }

                    AlertUtil.getDecoratedDialog(this, 1, R.string.app_name,
                            error.toString(), false, R.string.ok, null, null, null, null, false).show();
            }
        } catch (Exception e) {
            BelnenorLogCat.e("Pango", e.toString());
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        // The map can arrive after finish() was called; setup is then skipped.
        if (isFinishing())
            return;

        map = googleMap;

        map.setInfoWindowAdapter(infoWindowAdapter);

        map.setBuildingsEnabled(false);

        map.setOnMapClickListener(onMapClickListener);
        map.setOnMarkerClickListener(markerClickListener);

        map.setOnCameraChangeListener(this);

        // Enabling the my-location layer needs fine-location permission, so it stays off until
        // permission is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            map.setMyLocationEnabled(true);

        map.getUiSettings().setMapToolbarEnabled(false);

        // Returning true consumes the click, so the map's built-in camera move is replaced by
        // animateToCurrentLocation.
        map.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
            @Override
            public boolean onMyLocationButtonClick() {
                animateToCurrentLocation();
                return true;
            }
        });

        // A default of 0 means no saved car position, so a stored 0 on either coordinate also
        // counts as no position.
        float lon = PangoApplication.getFloatPref("FMClon", 0.0f);
        float lat = PangoApplication.getFloatPref("FMClat", 0.0f);

        if (lon != 0.0f && lat != 0.0f) {
            fmcMarker = map.addMarker(new MarkerOptions().position(new LatLng(lat, lon))
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.blue_pin_car)));
            fmcMarker.showInfoWindow();
            updatePayMarker();
            setFmcButtonVisibility(true);
        } else {
            setFmcButtonVisibility(false);
        }

        setCurrentState(mapState.PARKING);

        // (0, 0) is treated as having no fix yet.
        if (UserLocation.currentLatLng.longitude == 0 && UserLocation.currentLatLng.latitude == 0) {
            isDefaultLocation = true;

            animateToDefaultLocation();
        } else {
            animateToCurrentLocation();
        }

        // This stores the camera target before the animation above has finished; the idle listener
        // updates it once the camera stops.
        UserLocation.mapLatLng = new LatLng(map.getCameraPosition().target.latitude, map.getCameraPosition().target.longitude);

        // This replaces the listener set from onMapClickListener above; the map keeps only the
        // last one registered.
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {

                hideCouponLayer();
                hideQRLayer();

                drawZoneSelected(latLng.latitude, latLng.longitude, true);

                if (isPangoPlace && (PangoData.defaultZoneXY != null || PangoData.defaultSectionXY != null || PangoData.defaultSpaceXY != null)) {

                    fondoAviso = 1;
                    CameraUpdate center = CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(latLng).zoom(map.getCameraPosition().zoom).build());
                    map.animateCamera(center);
                }
            }
        });

        map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {

            @Override
            public void onCameraIdle() {

                UserLocation.mapLatLng = new LatLng(map.getCameraPosition().target.latitude, map.getCameraPosition().target.longitude);

                getCouponList();
                showCenterPointer();

                if (Util.shouldGetAvailableCity(map.getCameraPosition().target.latitude, map.getCameraPosition().target.longitude)) {
                    String lat = "" + map.getCameraPosition().target.latitude;
                    String lon = "" + map.getCameraPosition().target.longitude;
                    PangoServices.getParkingAvailability(lat, lon, MainActivity.this);
                }else {
                    drawZoneSelected(map.getCameraPosition().target.latitude, map.getCameraPosition().target.longitude, true);

                    // Lines are drawn above MAP_ZOOM_AVAILABILITY only when none are shown, so
                    // they are not redrawn on every idle; at or below that zoom they are cleared.
                    if (map.getCameraPosition().zoom > MAP_ZOOM_AVAILABILITY) {
                        if (polylinesLines == null || polylinesLines.size() == 0)
                            drawLines();
                    }else{
                        clearLines();
                    }
                }

                showMapPSA();
                showAnnotationShowBanner2();
            }
        });

        showInitialPSA();

        showCenterPointer();
        showAnnotationShowBanner2();
    }

    private void showCenterPointer() {

        double mapLat = map.getCameraPosition().target.latitude;
        double mapLon = map.getCameraPosition().target.longitude;

        // The provider name is only a label. currentLocation is set to the map centre, not to the
        // device position.
        Location loc = new Location("dummy");
        loc.setLongitude(mapLon);
        loc.setLatitude(mapLat);
        UserLocation.currentLocation = loc;

        if (Util.shouldShowPointer(mapLat, mapLon)) {
            lyCamera.setVisibility(View.VISIBLE);
            showCameraPopup(true);
            lyCameraLine.setVisibility(View.VISIBLE);

            checkQuadrant();
        } else {
            lyCamera.setVisibility(View.INVISIBLE);
            showCameraPopup(false);
            lyCameraLine.setVisibility(View.INVISIBLE);
        }

        // The scan button is hidden on every call, whatever the pointer state.
        btnScan.setVisibility(View.GONE);

        if (Util.shouldShowScanTransient(mapLat, mapLon)) {
            payButton.setLegend(getString(R.string.pay_scan));
        } else {
            payButton.setLegend(getString(R.string.park));
        }
    }

    private void animateToCurrentLocation() {
        if (UserLocation.currentLatLng != null && UserLocation.currentLatLng.latitude != 0 && UserLocation.currentLatLng.longitude != 0)
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(UserLocation.currentLatLng, 16));
    }

    private void animateToDefaultLocation() {

        // Fallback order: the last known position at zoom 5, else the US centre at zoom 3 for a
        // "+1" prefix, else no camera move.
        double latitude = 0;
        double longitude = 0;
        int zoom = 3;

        if (PangoData.getLastLatitude() != 0 && PangoData.getLastLongitude() != 0) {
            latitude = PangoData.getLastLatitude();
            longitude = PangoData.getLastLongitude();
            zoom = 5;
        } else if (PangoData.getPangoUser() != null && !TextUtils.isEmpty(PangoData.getPangoUser().prefix)
                && "+1".equalsIgnoreCase(PangoData.getPangoUser().prefix)) {
            // Center of the United States
            latitude = 41.924159;
            longitude = -97.0154054;
        }

        // No move happens when either coordinate is exactly 0.
        if (latitude != 0 && longitude != 0)
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), zoom));
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {

        switch (currentState) {
            case PARKING:

                // Parknav lines follow the camera only above zoom 14 and while shouldDrawLines is
                // set; otherwise they are cleared on each camera change.
                if (cameraPosition.zoom > 14 && shouldDrawLines) {

                    parknavLineManager.setLocation(cameraPosition.target);

                } else {
                    clearParknavLines();
                }

                break;
        }
    }

    /**
     * Stacks offsetBitmap under mainBitmap. The width and config come from mainBitmap, e.g. 40x60
     * plus 30x20 gives 40x80, and any wider part of offsetBitmap is clipped.
     */
    private Bitmap createSingleImageFromMultipleImages(Bitmap mainBitmap, Bitmap offsetBitmap) {

        Bitmap combinedBitmap = Bitmap.createBitmap(mainBitmap.getWidth(), mainBitmap.getHeight() + offsetBitmap.getHeight(), mainBitmap.getConfig());
        Canvas canvas = new Canvas(combinedBitmap);
        canvas.drawBitmap(mainBitmap, 0, 0, null);
        canvas.drawBitmap(offsetBitmap, 0, mainBitmap.getHeight(), null);

        return combinedBitmap;
    }

    private synchronized void refreshCoupons(List<CouponSummary> coupons) {

        // A new list is made instead of clearing the old one, so an existing reference to the old
        // list keeps its contents.
        couponSummaries = new ArrayList<>();
        couponSummaries.addAll(coupons);

        // Walks backwards so removing by index does not skip the next marker. A marker is dropped
        // when its coupon is no longer in the new list, which relies on CouponSummary equality.
        for (int i = couponsMarkers.size() - 1; i >= 0; i--) {
            Marker m = couponsMarkers.get(i);
            if (!coupons.contains(couponsObject.get(m.getId()))) {
                couponsObject.remove(m.getId());
                couponsMarkers.remove(i);
                m.remove();
            }
        }

        for (CouponSummary couponSummary : coupons) {

            if (!TextUtils.isEmpty(couponSummary.PinImageURL)) {
                Glide.with(this).load(couponSummary.PinImageURL);
            }

            // Only coupons without a marker get one; the check is a linear scan over the mapped
            // values.
            if (!couponsObject.values().contains(couponSummary)) {

                if (!TextUtils.isEmpty(couponSummary.PinImageURL)) {

                    // Type 3 uses the percents pin and any other type uses the orange pin.
                    addMarkerCoupon(this, couponSummary, (BitmapDrawable) getResources().getDrawable(
                            couponSummary.CouponTypeId == 3 ? R.drawable.blue_pin_percents : R.drawable.orange_pin));
                } else {

                    // Without a pin image, a coupon gets a marker only when both coordinates are
                    // non-zero.
                    if (couponSummary.Lat != 0 && couponSummary.Lon != 0) {

                        LatLng latLng = new LatLng(couponSummary.Lat, couponSummary.Lon);
                        Marker m = map.addMarker(new MarkerOptions().position(latLng)
                                .icon(BitmapDescriptorFactory.fromResource(couponSummary.CouponTypeId ==
                                        3 ? R.drawable.blue_pin_percents : R.drawable.orange_popup_triangle)));
                        couponsMarkers.add(m);
                        couponsObject.put(m.getId(), couponSummary);
                    }
                }
            }

            // Tags are added for every coupon on every refresh, and each tag's filter entry is set
            // back to true, so a tag switched off earlier becomes enabled again.
            for (int i = 0; i < couponSummary.Tags.length; i++) {

                String couponType = couponSummary.Tags[i];
                addToList(couponType);
                hashMapFilter.put(couponType, true);
            }
        }

        checkCanPark();
    }

    private synchronized void refreshMyReservations(List<MyReservation> qrs) {
        qrSummaries = new ArrayList<>();
        qrSummaries.addAll(qrs);

        for (int i = qrMarkers.size() - 1; i >= 0; i--) {
            Marker m = qrMarkers.get(i);
            if (!qrs.contains(qrObject.get(m.getId()))) {
                qrObject.remove(m.getId());
                qrMarkers.remove(i);
                m.remove();
            }
        }

        for (MyReservation qr : qrs) {
            // Skip reservations that already have a marker
            if (!qrObject.values().contains(qr)) {
                // Only parked reservations with non-zero coordinates get a marker.
                if (qr.Lat != 0 && qr.Lon != 0 && qr.Parked) {
                    LatLng latLng = new LatLng(qr.Lat, qr.Lon);
                    Marker m = map.addMarker(new MarkerOptions().position(latLng)
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_qr)));
                    qrMarkers.add(m);
                    qrObject.put(m.getId(), qr);
                    // The first parked reservation with a marker becomes the popup target only
                    // when none is set yet. The field is static, so the choice outlives this
                    // activity instance.
                    if (myReservationPopup == null)
                        myReservationPopup = qr;
                }
            }
        }
    }




    private void showFilterWindowPopUp() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View viewFilter = inflater.inflate(R.layout.filter_coupons_contenair, null, false);
        final LinearLayout filterCouponLL = (LinearLayout) viewFilter.findViewById(R.id.filter_coupon_ll);

        for (int index = 0; index < stringArrayList.size(); index++) {
            View viewFilterItem = inflater.inflate(R.layout.filter_coupon_item, null, false);

            CheckBox checkBox = (CheckBox) viewFilterItem.findViewById(R.id.coupon_filter_checkbox);
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    hashMapFilter.put(buttonView.getText().toString(), isChecked);
                    if (isChecked) {
                        for (final CouponSummary coupon : couponSummaries) {
                            for (String tag : coupon.Tags) {
                                // Coupons already on the map are skipped, so a second checked tag
                                // never places a duplicate marker.
                                if (!couponsObject.containsValue(coupon)) {
                                    if (tag.equals(buttonView.getText())) {
                                        if (!TextUtils.isEmpty(coupon.PinImageURL)) {
                                            final BitmapDrawable bd;
                                            if (coupon.CouponTypeId != 3)
                                                bd = (BitmapDrawable) getResources().getDrawable(R.drawable.orange_popup_triangle);
                                            else
                                                bd = (BitmapDrawable) getResources().getDrawable(R.drawable.blue_pin_percents);


                                            Glide.with(MainActivity.this)
                                                    .asBitmap()
                                                    .load(coupon.PinImageURL)
                                                    .apply(new RequestOptions().override(bd.getIntrinsicWidth(), bd.getIntrinsicWidth()))
                                                    .into(new CustomTarget<Bitmap>() {
                                                        @Override
                                                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                                            // Coupons with a latitude or longitude of exactly 0
                                                            // get no marker.
                                                            if (coupon.Lat != 0 && coupon.Lon != 0) {
                                                                LatLng coord = new LatLng(
                                                                        coupon.Lat,
                                                                        coupon.Lon);

                                                                Marker footMarker = map
                                                                        .addMarker(new MarkerOptions().position(coord)
                                                                                .icon(BitmapDescriptorFactory
                                                                                        .fromBitmap(createSingleImageFromMultipleImages(resource, bd.getBitmap()))));

                                                                couponsMarkers.add(footMarker);
                                                                // The marker id is the key later used to find and
                                                                // remove this coupon's marker.
                                                                couponsObject.put(footMarker.getId(), coupon);
                                                            }
                                                        }

                                                        @Override
                                                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                                            BelnenorLogCat.v("Pango", "onLoadFailed");
                                                        }

                                                        @Override
                                                        public void onLoadCleared(@Nullable Drawable placeholder) {
                                                        }
                                                    });

                                        } else {
                                            if (coupon.Lat != 0 && coupon.Lon != 0) {
                                                LatLng coord = new LatLng(
                                                        coupon.Lat,
                                                        coupon.Lon);

                                                Marker footMarker = map
                                                        .addMarker(new MarkerOptions().position(coord)
                                                                .icon(BitmapDescriptorFactory
                                                                        .fromResource(
                                                                                coupon.CouponTypeId != 3 ? R.drawable.orange_popup_triangle : R.drawable.blue_pin_percents)));
                                                couponsMarkers.add(footMarker);
                                                couponsObject.put(footMarker.getId(), coupon);
                                            }

                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // remove the markers of coupons that have no checked tag left
                        for (CouponSummary removeCoupon : couponSummaries) {
                            if (couponsObject.containsValue(removeCoupon)) {
                                boolean anyFiltered = false;
                                for (String tagRemove : removeCoupon.Tags) {
                                    if (hashMapFilter.get(tagRemove)) {
                                        anyFiltered = true;
                                        break;
                                    }
                                }
                                // A coupon stays on the map while any of its tags is still
                                // checked; only coupons with no checked tag left lose their
                                // marker.
                                if (anyFiltered) {
                                    continue;
                                }

                                String keyMarker = "";
                                // Marker ids map to coupons, so the coupon's marker id is found by
                                // a reverse lookup; the first match is taken.
                                for (Map.Entry<String, CouponSummary> entry : couponsObject.entrySet()) {
                                    if (entry.getValue().equals(removeCoupon)) {
                                        keyMarker = entry.getKey();
                                        break;
                                    }
                                }
                                // The marker leaves couponsObject, couponsMarkers and the map
                                // together, so the three stay in step.
                                for (Iterator<Marker> iterator = couponsMarkers.iterator(); iterator.hasNext();) {
                                    Marker currentMarker = iterator.next();
                                    if (currentMarker.getId().equals(keyMarker)) {
                                        couponsObject.remove(keyMarker);
                                        iterator.remove();
                                        currentMarker.remove();
                                        break;
                                    }
                                }
                            }
                        }


                    }
                }
            });
            checkBox.setText(stringArrayList.get(index));
            // The listener is attached before this call, so restoring a checked tag fires
            // onCheckedChanged and places that tag's markers as soon as the popup is built. Every
            // tag in stringArrayList needs an entry in hashMapFilter, because the Boolean is
            // unboxed here.
            checkBox.setChecked(hashMapFilter.get(stringArrayList.get(index)));
            filterCouponLL.addView(viewFilterItem, index);
        }

        // Not focusable, so the activity keeps input while the popup is open.
        bubble = new PopupWindow(viewFilter, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);

        // A background drawable is needed for outside touches to dismiss the popup; a transparent
        // one keeps the layout's look.
        bubble.setBackgroundDrawable(new ColorDrawable(0));
        bubble.setOutsideTouchable(true);
    }


    /**
     * Keeps tags unique; the insertion order is the order of the checkboxes in the filter popup.
     */
    public void addToList(String string) {

        if (!stringArrayList.contains(string))
            stringArrayList.add(string);

    }

    /**
     * The manager is reset and every drawn polyline is removed from the map before both lists are
     * emptied.
     */
    private void clearParknavLines() {
        parknavLineManager.reset();
        for (Polyline parknavLine : mapLines) {
            parknavLine.remove();
        }
        mapLines.clear();
        parknavLines.clear();
    }

    /**
     * polylinesLines is static, so this clears lines shared by every instance of the activity.
     */
    private void clearLines() {
        for (Polyline parknavLine : polylinesLines) {
            parknavLine.remove();
        }
        polylinesLines.clear();
    }


    @Override
    public void onParknavLineComplete(List<ParknavLine> lines) {
        // Only the first line's features are drawn. An empty list throws here.
        OnParknavLineCompleteAsyncTask obj = new OnParknavLineCompleteAsyncTask(lines.get(0).getFeatures());
        obj.execute();
    }

    /**
     * Ranges are checked in order, so a boundary belongs to the lower band. For example, 0.25
     * gives red, 0.5 gives yellow, 0.7 gives yellow and 0.8 gives green. Anything outside 0 to 0.7
     * is green.
     */
    private int getColorForLine(double furokiyosa) {
        int newColor=0;

        if(furokiyosa>=0 && furokiyosa<=0.25)
            newColor= getResources().getColor(R.color.red_line);
        else if(furokiyosa>=0.25 && furokiyosa<=0.7)
            newColor= getResources().getColor(R.color.yellow_line);
        else
            newColor= getResources().getColor(R.color.green_line);

        return newColor;
    }


    /**
     * Any existing pay marker is always removed first, whether or not fmcMarker is set.
     */
    private synchronized void updatePayMarker(){
        if (payMarker != null) {
            payMarker.remove();
            payMarker = null;
        }
        if(fmcMarker != null) {
            return;
        }

    }







    // PangoFragmentActivity method implementations


    @Override
    public void addSimpleFragment(PangoSimpleFragment fragment, int title, int icon) {
        // Existing arguments are reused, so keys set by the caller survive next to title and icon.
        Bundle bundle = fragment.getArguments();

        if (bundle == null)
            bundle = new Bundle();

        bundle.putInt("title", title);
        bundle.putInt("icon", icon);
        fragment.setArguments(bundle);

        addFragment(fragment);

        hideKeyboard();
    }

    @Override
    public void addSimpleFragment(PangoSimpleFragment fragment, int title) {
        Bundle bundle = fragment.getArguments();

        if (bundle == null)
            bundle = new Bundle();

        bundle.putInt("title", title);
        fragment.setArguments(bundle);

        addFragment(fragment);

        hideKeyboard();
    }

    @Override
    public synchronized void addFragment(Fragment fragment) {

        BelnenorLogCat.v("Pango", "addFragment Start");

        if (resetBrightness){
            resetBrightness();
        }

        String fragmentClassName = fragment.getClass().getSimpleName();
        if (fragmentManager.getBackStackEntryCount() > 0
                && fragmentManager
                .getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1)
                .getName().equals(fragmentClassName)) {
            showMeMenu(false);
            return;
        }

        final FragmentTransaction ft = fragmentManager.beginTransaction();

        // With the me-menu open, the stack is cleared first, so the new fragment becomes the only
        // one.
        if (isMeMenuOpen()) {
            if(fragmentManager.getBackStackEntryCount() > 0)
                popAllFragments();
            toolbar.setNavigationIcon(menuIcon);
            menu.findItem(R.id.showCouponFilter).setVisible(true);

        } else {
            toolbar.setNavigationIcon(backIcon);
            if (menu != null)
                menu.findItem(R.id.showCouponFilter).setVisible(false);
            // Fragments are added rather than replaced, so the one underneath is still laid out
            // and must not take focus.
            setTopFragmentFocusable(false);
        }

        Bundle arguments = fragment.getArguments();
        if (arguments != null)
            setTitle(arguments.getInt("title"), arguments.getInt("icon"));
        else
            setTitle(0, 0);


        try {
            showMeMenu(false);
            hideKeyboard();

            // The back stack entry is named after the fragment's simple class name. The duplicate
            // check above compares against this name, so two fragments of the same class are never
            // stacked back to back.
            ft.addToBackStack(fragmentClassName)
                    .add(R.id.fragmentsContainer, fragment,
                            fragmentClassName)
                    .commit();

            // Runs the commit now, so getTopFragment and the back stack count already include the
            // new fragment when this method returns.
            fragmentManager.executePendingTransactions();
        } catch (Exception ex) {

            BelnenorLogCat.v("Pango", "addFragment try/catch: " + ex.toString());
        }

        BelnenorLogCat.v("Pango", "addFragment End");

    }

    private void setTopFragmentFocusable(boolean focusable) {
        if(fragmentManager.getBackStackEntryCount() > 0) {
            Fragment topFragment = getTopFragment();
            // if the layout is a view group then the state of the children Views can be set to prevent them from getting focus
            if(topFragment.getView() instanceof ViewGroup)
                ((ViewGroup)topFragment.getView()).setDescendantFocusability(focusable ? ViewGroup.FOCUS_AFTER_DESCENDANTS : ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        }
    }

    @Override
    public void addPayFragment() {
        BelnenorLogCat.v("Pango", "MainActivity addPayFragment");
        checkIfUploadDebugFile();
        ArrayList<ZonePolygon> closeZones = checkZonesClose(false);
        // several zones nearby: let the user pick one first
        if (closeZones.size() > 1) {
            String closeZonesMessage = getString(R.string.zones_close);
            dialogCloseZones = AlertUtil.getDecoratedDialog(this, getString(R.string.app_name),
                    getCloseZones(this, closeZones, closeZonesMessage, zoneId), true, null, null, null, null);
            dialogCloseZones.show();
            return;
        }
        goToPayFragment();
    }


    public void addPayQRScanFragment(String cityName, int showBanner, String zoneName, String zoneId, String initMessage, String message, int paymentMethod, int ticketId, long ticketDate, int carId, String carLicenseNo) {
        isPayWizardMode = true;

        // Users who cannot park are sent to payment info, and the wizard flag stays set. The
        // server message is shown unless it is empty or canPark is -4.
        if(PangoData.getPangoUser().canPark != 1) {
            String messageText = PangoData.getPangoUser().cannotParkMessage;
            if(!TextUtils.isEmpty(messageText) && (PangoData.getPangoUser().canPark != -4))
                AlertUtil.getDecoratedDialog(this, 1, R.string.app_name, messageText, true, R.string.ok, null, null, null, null, false).show();
            paymentInfoFragment = new PaymentInfoFragment();
            Bundle params = new Bundle();
            paymentInfoFragment.setArguments(params);
            addSimpleFragment(paymentInfoFragment, R.string.add_payment_title,  R.drawable.pay_icon_head);
        } else if (PangoData.getPangoUser().carsStatus.isEmpty() && ((carLicenseNo == null) || carLicenseNo.isEmpty())) {
                VehicleFragment vehicleFragment = new VehicleFragment();
                Bundle args = new Bundle();
                args.putBoolean("payWizard", true);
                args.putBoolean("saveLastPlateAdded", false);
                vehicleFragment.setArguments(args);
                addSimpleFragment(vehicleFragment, R.string.add_vehicle, 0);
        } else {

            isPayWizardMode = false;
            // commit() writes the cleared plate synchronously before the pay screen opens.
            PreferenceManager.getDefaultSharedPreferences(MainActivity.ctx).edit().putString("lastPlateAdded", "").commit();
            payQrScanFragment  = new PayQrScanFragment();
            Bundle params = new Bundle();
            params.putString("cityName", cityName);
            params.putString("zoneName", zoneName);
            params.putString("zoneId", zoneId);
            params.putString("initMessage", initMessage);
            params.putString("message", message);
            params.putInt("paymentMethod", paymentMethod);
            params.putInt("ticketId", ticketId);
            params.putLong("ticketDate",  ticketDate);
            params.putInt("carId", carId);
            params.putString("car_no", carLicenseNo);
            params.putInt("showBanner", showBanner);
            payQrScanFragment.setArguments(params);

            addSimpleFragment(payQrScanFragment,R.string.confirm_payment, R.drawable.pay_icon_off);
        }

    }

    @Override
    public void popFragment() {
        fragmentManager.popBackStackImmediate();

        // At the root level the coupon filter and the menu icon come back.
        if(fragmentManager.getBackStackEntryCount() <=1) {
            menu.findItem(R.id.showCouponFilter).setVisible(true);
            toolbar.setNavigationIcon(menuIcon);
        }

        // With one fragment left, payment and non-redeem coupon screens keep a back icon. A
        // coupons screen opened for redeeming clears the flag and pops everything.
        if(fragmentManager.getBackStackEntryCount() == 1){
            Fragment topFragment = getTopFragment();
            if (topFragment instanceof PaymentInfoFragment || topFragment instanceof PayFragment) {
                menu.findItem(R.id.showCouponFilter).setVisible(true);
                toolbar.setNavigationIcon(backIcon);
            }else if(topFragment instanceof CouponsFragment && IS_REDEEM_COUPON == 0){
                menu.findItem(R.id.showCouponFilter).setVisible(true);
                toolbar.setNavigationIcon(backIcon);
            } else if(topFragment instanceof CouponsFragment){
                IS_REDEEM_COUPON = 0;
                popAllFragments();
            }
        }

        if(ParkingTicketsFragment.menuTop != null)
            ParkingTicketsFragment.menuTop.setGroupVisible(0, true);
        setTopFragmentFocusable(true);

        Fragment topFragment = getTopFragment();
        // An empty stack means the map is showing again, so the activity's own resume logic runs
        // and the map title returns.
        if(topFragment == null) {
            onResume();
            setMapTitle();
        } else {

            Bundle arguments = topFragment.getArguments();
            // These fragments stayed resumed underneath the popped one, because fragments are
            // added rather than replaced. Their onResume is called here to refresh them.
            if (topFragment instanceof WalletSettingsFragment || topFragment instanceof MyReservationsFragment) {
                topFragment.onResume();
            }
            if (arguments != null) {
                setTitle(arguments.getInt("title"), arguments.getInt("icon"));
            } else {
                setTitle(0, 0);
            }
        }
        if(getTopFragment() instanceof QRAccessFragment && fragmentManager.getBackStackEntryCount() > 1)
            getTopFragment().setMenuVisibility(true);

        hideKeyboard();
    }

    @Override
    public void popAllFragments() {

        try {

            BelnenorLogCat.v("Pango", "popAllFragments");

            if (resetBrightness)
                resetBrightness();

            isPayWizardMode = false;

            setMapTitle();

            // Pops one entry at a time until the stack is empty; any exception is logged and the
            // remaining steps are skipped.
            while (fragmentManager.getBackStackEntryCount() > 0)
                fragmentManager.popBackStackImmediate();

            toolbar.setNavigationIcon(menuIcon);
            setTopFragmentFocusable(true);
            // The me-menu is left as it is while PangoData.isRecreate is set.
            if (!PangoData.isRecreate)
                showMeMenu(false);

            hideKeyboard();
        } catch (Exception e) {
            BelnenorLogCat.e("Pango", e.toString());
        }
    }

    @Override
    public synchronized void setLoading(boolean show) {
        setLoading(show, getResources().getString(R.string.please_wait));
    }
    @Override
    public synchronized void setLoading(boolean show, String message) {

        hideKeyboard();


        // Only one dialog is shown at a time. A second show request while one is visible is
        // ignored, and the message is not updated.
        if (show) {
            if(progressDialog != null && progressDialog.isShowing())
                return;

            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(message);
            // The user cannot dismiss it; only setLoading(false) closes it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        } else {
            // When finishing, the dialog is left alone and the reference is kept.
            if(progressDialog != null && !isFinishing()) {
                try {
                    progressDialog.dismiss();
                } finally {
                    // The reference is cleared even if dismiss throws, so the next show creates a
                    // fresh dialog.
                    progressDialog = null;
                }
            }
        }
    }

    @Override
    public void setTitle(int title, int icon) {
        // A resource id of 0 means no text or no icon.
        setTitle(title == 0 ? null : getString(title), icon == 0 ? null : getResources().getDrawable(icon));
        // Every call hides the coupon filter item, including calls made after it was set visible.
        if(menu!=null)
          menu.findItem(R.id.showCouponFilter).setVisible(false);
    }

    @Override
    public void setTitle(String title, Drawable icon) {
        toolbarTitle.setText(title);
        toolbarIcon.setImageDrawable(icon);
    }


	// __________________________________________________________________________
	// PangoFragmentActivity Implementation ///////
	@Override
	public Fragment getTopFragment() {
		// The top fragment is found by using the newest back stack entry's name as a fragment tag.
		// This returns null on an empty stack or when no fragment was added under that tag.
		int count = fragmentManager.getBackStackEntryCount();
		if (count == 0)
			return null;
		return fragmentManager.findFragmentByTag(fragmentManager.getBackStackEntryAt(count-1).getName());
	}



	public void alertGeoFenceDetected(final CarStatus vehicle, String msg) {
		AlertUtil.getDecoratedDialog(this, false,
				getString(R.string.pango_save_alert),
				msg,
				getString(R.string.stop_parking_text),
				getString(R.string.stop_tracking_text),
				getString(R.string.keep_tracking_text),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// If vehicle is null, this button only closes the dialog and no parking is
						// stopped.
						if (vehicle != null){
							stopParking(vehicle, null);
						}
						dialog.dismiss();

					}
				},
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						GeofenceManager.STOP = true;
					}
				},
				new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						dialog.dismiss();
					}
				}).show();
	}

	public void alertExtendParking(final CarStatus vehicle, boolean isReminder) {

		// Close 'me' menu
		showMeMenu(false);

		int id = R.string.in_app_reminder_choice;
		String messageText = "";

		String msg;
		if (isReminder) {
			// The stored reminder value, default 0, replaces the _PRICE_ placeholder in the text.
			int price = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getInt("reminderTimePangoSaveValue", 0);
			// The same pretime and allow_extend == 1 test chooses both the text and, below,
			// whether a Yes/No extend dialog or a plain popup is shown, so the wording always
			// matches the buttons.
			if (Zone.isPretime(vehicle.parkingType) && vehicle.allow_extend == 1)
				msg = getString(R.string.pango_save_reminder_extend_text);
			else
				msg = getString(R.string.pango_save_reminder_extend_text_no_extend);
			messageText = msg.replace("_PRICE_", String.valueOf(price));

		} else {
			if (Zone.isPretime(vehicle.parkingType) && vehicle.allow_extend == 1)
				id = R.string.in_app_reminder_choice;
			else
				id = R.string.in_app_reminder_choice_no_extend;

			messageText = String.format(getString(id), vehicle.car_no, "7");
		}

		String title = getResources().getString(R.string.appName);

		if (Zone.isPretime(vehicle.parkingType) && vehicle.allow_extend == 1)
		{

			AlertUtil.getDecoratedDialog(MainActivity.this, 1, title, messageText, false,
					R.string.reminder_answer_yes,
					R.string.reminder_answer_no,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							extendParking(vehicle, null);
						}
					}, null,
					false).show();
		}else
		{
			AlertUtil.showPopupMessage(MainActivity.this, messageText);
		}
	}

	@Override
	public void extendParking(CarStatus vehicle, PangoServices.PangoModelListener listener) {
		// This shorthand always extends with tokenId 0 and takes the location from the vehicle's
		// current parking.
		extendParking(vehicle, vehicle.location.space_number, vehicle.location.zoneId, vehicle.location.cityId, vehicle.paymentMethod, 0, vehicle.location.sectionId, listener);
	}

	@Override
	public void extendParking(CarStatus vehicle, String zoneSpaceNumber, int zoneId, int cityId, int paymentMethod, int tokenId, int sectionId, PangoServices.PangoModelListener listener) {

		// Any canPark value other than 1 blocks parking and opens the payment info screen instead.
		// The server message is shown first unless it is empty or canPark is -4.
		if (PangoData.getPangoUser() != null && PangoData.getPangoUser().canPark != 1) {
			if (!TextUtils.isEmpty(PangoData.getPangoUser().cannotParkMessage) && PangoData.getPangoUser().canPark != -4) {
				AlertUtil.getDecoratedDialog(this, 1
						, R.string.app_name
						, PangoData.getPangoUser().cannotParkMessage
						, true
						, R.string.ok, null, null, null, null, false).show();
			}

			addSimpleFragment( paymentInfoFragment = new PaymentInfoFragment(), R.string.payment_info,R.drawable.pay_icon_head);
			return;
		}
		SelectTimeFragment fragment = new SelectTimeFragment();
		Bundle args = new Bundle();
		args.putString("carNo", vehicle.car_no);
		args.putInt("vehicleTypeId", vehicle.vehicleType);
		args.putInt("cityId", cityId);
		args.putInt("zoneId", zoneId);
		args.putString("zoneSpace", zoneSpaceNumber);
		args.putInt("payment_method", paymentMethod);
		args.putInt("token_id", tokenId);
		args.putInt("sectionId", sectionId);
		args.putLong("end_time", vehicle.getParkingEndTime());
		args.putBoolean("ext_meter", vehicle.extMeter);
		args.putInt("meter_id", vehicle.meterId);
		args.putBoolean("is_extend", true);
		fragment.setArguments(args);

		addSimpleFragment(fragment, R.string.select_time_title, R.drawable.pay_icon_off);
	}

	@Override
	public void stopParking(final CarStatus vehicle, final PangoServices.PangoModelListener listener) {
		DialogInterface.OnClickListener stopListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				setLoading(true);
				PangoServices.stopParking(vehicle.car_no, MainActivity.this, listener);
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
			}
		};

		// A server-supplied stop_message replaces the composed confirmation text entirely.
		if (TextUtils.isEmpty(vehicle.stop_message)) {

			if (Zone.isPretime(vehicle.parkingType)) {

				int strId = R.string.pretime_stop_confirm_space;
				String space = "";

				if (TextUtils.isEmpty(vehicle.location.space_number)) {
					space = "" + vehicle.location.zoneName;
					strId = R.string.pretime_stop_confirm;
				} else {
					space = vehicle.location.space_number;
				}

				// CBD zones always show the zone name and the CBD text, even when a space number
				// is present. This check overrides the choice made just above.
				if (PangoData.CBDzones.contains(vehicle.location.zoneId)) {
					space = "" + vehicle.location.zoneName;
					strId = R.string.pretime_stop_confirm_CBD;
				}

				String message = String.format(getString(strId), vehicle.car_no, space, vehicle.location.cityName);
				AlertUtil.getDecoratedDialog(MainActivity.this, 1, R.string.pretime_stop_popup_title, message, true, R.string.stop_button, R.string.cancel, stopListener, null, cancelListener, false).show();
			} else {

				String space = TextUtils.isEmpty(vehicle.location.space_number) ? vehicle.location.zoneName : vehicle.location.space_number;

				// Regular message:
				String message = String.format(getResources().getString(R.string.stop_parking_confirmation_message),
						vehicle.getLongDescription(), space, vehicle.location.cityName);

				AlertUtil.getDecoratedDialog(MainActivity.this, 1, R.string.stop_parking_confirmation_title, message, true, R.string.stop_button, R.string.cancel, stopListener, null, cancelListener, false).show();
			}
		} else
			AlertUtil.getDecoratedDialog(MainActivity.this, 1, R.string.pretime_stop_popup_title, vehicle.stop_message, true, R.string.stop_button, R.string.cancel, stopListener, null, cancelListener, false).show();
	}

	@Override
	public void validateParking(final CarStatus vehicle) {
		View layout = View.inflate(this, R.layout.dialog_validation, null);
		final EditText code = (EditText) layout.findViewById(R.id.validationCode);
		final Dialog dialog = AlertUtil.getDecoratedDialog(this, R.string.validation_title, layout, false);
		layout.findViewById(R.id.validationSearch).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The validation dialog closes before the validations list opens.
				dialog.dismiss();

				CouponsFragment c = new CouponsFragment();
				Bundle b = new Bundle();
				b.putString("couponType", "1");
				c.setArguments(b);

				addSimpleFragment(c, R.string.validations, R.drawable.coupon_icon_on);
			}
		});

		layout.findViewById(R.id.validateButton).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// An empty code keeps the dialog open and shows a toast; nothing is sent.
				if (code.getText().length() == 0)
					Toast.makeText(MainActivity.this, R.string.validation_cannot_be_empty, Toast.LENGTH_SHORT).show();
				else {
					dialog.dismiss();
					setLoading(true);
					PangoServices.sendValidationCode(vehicle.car_no, code.getText().toString(), MainActivity.this);

				}
			}
		});

		dialog.show();
	}

	@Override
	public void startParkingWithMessage(final CarStatus vehicle, final int cityId,
											final Zone zoned, final String zoneSpaceNumber, final String message, final int duration,
											final int payment_method, final int token_id, final int sectionId, final int vehicleTypeId, final boolean isExtend,
											final WebView webView, final PangoServices.PangoModelListener listener) {

		// Loading is cleared while the confirmation is shown and set again only when the user
		// confirms.
		setLoading(false);

		final Zone zone;
		zone = zoned;

		// Set default city
		Util.changeDefaultCity(cityId);

		// A zero duration is shown to the user as the longest rate duration. For example, rates of
		// 30, 60 and 120 display 120. The service call still receives 0.
		int timer_duration = duration;
		if (duration == 0 && zone.rates != null) {
			//find the max duration

			if (zone.rates.size() >= 1) {
				for (Rate rate : zone.rates) {

					if (rate.duration > timer_duration) {
						timer_duration = rate.duration;
					}
				}
			}
		}

		String alertMessage = "";
		// Any exception while building the text is only logged. The dialog then shows whatever
		// alertMessage held at that point, which may be partly substituted or still empty.
		try {
			if (zone != null)
				if (zone.alert_message != null)
					alertMessage = zone.alert_message;

			alertMessage = (StringUtils.stripQuotes(alertMessage)).replace("<zone>", message).replace("<vehicle>", vehicle.getLongDescription());
			alertMessage = alertMessage.replace("<duration>", Util.format(ctx, timer_duration));
		} catch (Exception e) {
			BelnenorLogCat.e("Pango", e.toString());
		}
		String yesButton = getString(R.string.start_button);
		String title = getString(R.string.start_parking_confirmation);
		if (isExtend) {
			yesButton = getString(R.string.extend);
			title = getString(R.string.extend_title);
		}

		AlertUtil.getDecoratedDialogHtml(MainActivity.this, 1, title, alertMessage,
				true, yesButton, R.string.cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						setLoading(true);

						// These fields are written only here, after the user confirms. That keeps
						// the request values available beyond this dialog callback.
						vehicleRedSys = vehicle;
						cityIdRedSys = cityId;
						zoneRedSys = zone;
						zoneSpaceRedSys = zoneSpaceNumber;
						// The original duration is stored here, not the timer_duration computed
						// for the message, so a zero duration is still passed on as zero.
						durationRedSys = duration;
						payment_methodRedSys = payment_method;
						token_idRedSys = token_id;
						sectionIdRedSys = sectionId;
						vehicleTypeIdRedSys = vehicleTypeId;
						isExtendRedSys = isExtend;
						webViewRedSys = webView;

						startParking(vehicle, cityId, zone, zoneSpaceNumber, duration, payment_method, token_id, sectionId, vehicleTypeId, isExtend, null);
					}
				},
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				}, false).show();
	}

	@Override
	public void startParking(CarStatus vehicle, final int cityId, Zone zoned, String zoneSpaceNumber, int duration,
							 int payment_method, int token_id, int sectionId, int vehicleTypeId, boolean isExtend, PangoServices.PangoModelListener listener) {

		final Zone zone = zoned;

		int zonecode = zone.code;
		int pmethod = payment_method;
		// The success callback below reads this field when the response arrives, not the value at
		// call time, so it always reflects the most recent startParking call. It is computed from
		// the caller's payment_method even when an extend replaces the sent method with -1.
		isFlowRedSys = (Util.isFlowRedSysLocations(cityId) && payment_method == 0) ? true : false;
		//on extend, pass negative payment method
		if (isExtend){
			pmethod = -1;
		}

		PangoServices.startParking(getResources().getString(R.string.appName), vehicle.car_no, zoneSpaceNumber, zonecode, cityId, duration,
				pmethod, token_id, sectionId, vehicleTypeId, MainActivity.this, listener,
				new PangoServices.PangoModelListener() {
					@Override
					public void onServiceSuccess(PangoServices.Services service, List<? extends Parseable> items) {

						// With no items, nothing else happens on success. The loading state set at
						// confirmation is not cleared on this path.
						if (items == null)
							return;

						EventsFirebase.createEvent(EventsFirebase.START_PARKING, "account_id", PangoData.getPangoUser().account_id);
						// Only the first returned item is used as the new car status.
						CarStatus cs = (CarStatus) items.get(0);
						// This path returns early, so the geofence start, balance update,
						// saveParking and platinum popup below do not run in this callback for it.
						if (isFlowRedSys && cs.status_code == 0 && cs.authentication_data != null) {
							performRedSysPayment(cs.authentication_data, "PARKING");
							return;
						}
						// The geofence service starts only when Pango Save is visible and both the
						// opt-in and car-moved settings are "1". From Android O on it has to be
						// started as a foreground service.
						if (PangoData.getPangoUser().isPangoSaveVisible() && PangoData.getPangoUser().getSettingValue("pango_save_opt_in").equals("1") && PangoData.getPangoUser().getSettingValue("pango_save_alert_car_moved").equals("1")) {
							Intent intent = new Intent(MainActivity.this, GeofenceManager.class);
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
								startForegroundService(intent);
							else
								startService(intent);
						}
						PangoData.getPangoUser().balance = cs.balance;

						if (cs.parked) {
							saveParking(cs);
							dismissSaveParkingLayer();
							// The popup flag is set only when the car is reported parked, but
							// showPlatinumPopup is called either way.
							shouldShowPlatinumPopup = true;
						}

						showPlatinumPopup();

						//add last parking cityId
						PangoData.getPangoUser().payingTickets.lastTimeParkingCityId = cityId+"";
					}

					@Override
					public void onServiceError(PangoServices.Services service, PangoServiceError error) {
						setLoading(false);
						BelnenorLogCat.d("Gilad", "onServiceError: " + error);
						// Only status 540 gets a dialog here; its OK button returns to the init
						// flow. Other errors just clear the loading state.
						if (error != null && error.getStatus() == 540){
							AlertUtil.getDecoratedDialogMaintenance(MainActivity.this, 1, R.string.app_name, error.getErrorMessage(), false, R.string.ok, null,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											goToInit();
										}
									},null, null,false,false).show();
						}
					}
				});
	}

	@Override
	public void startParkingWithTicket(String ticket_uuid, String zone_code, int duration, int payment_method, int meterId, long earliestExpirationDate, PangoServices.PangoModelListener listener) {
		setLoading(true);

		PangoServices.startParkingWithTicket(ticket_uuid, zone_code, duration, payment_method, meterId, earliestExpirationDate, this, listener,
				new PangoServices.PangoModelListener() {
					@Override
					public void onServiceSuccess(PangoServices.Services service, List<? extends Parseable> items) {
						setLoading(false);
						// Loading is cleared before the null check, so it ends even when no items
						// arrive.
						if (items == null)
							return;

						EventsFirebase.createEvent(EventsFirebase.START_PARKING_QR_CODE, "account_id", PangoData.getPangoUser().account_id);
						if (PangoData.getPangoUser().isPangoSaveVisible() && PangoData.getPangoUser().getSettingValue("pango_save_opt_in").equals("1") && PangoData.getPangoUser().getSettingValue("pango_save_alert_car_moved").equals("1")) {
							Intent intent = new Intent(MainActivity.this, GeofenceManager.class);
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
								startForegroundService(intent);
							else
								startService(intent);
						}
						CarStatus cs = (CarStatus) items.get(0);
						PangoData.getPangoUser().balance = cs.balance;
						if (cs.parked) {
							saveParking(cs);
							dismissSaveParkingLayer();
							shouldShowPlatinumPopup = true;
						}
						showPlatinumPopup();

						//add last parking cityId
						PangoData.getPangoUser().payingTickets.lastTimeParkingCityId = cs.location.cityId+"";
						// After a ticket parking succeeds, the flow always moves on by calling
						// goToPid.
						goToPid();
					}

					@Override
					public void onServiceError(PangoServices.Services service, PangoServiceError error) {
						BelnenorLogCat.d("Gilad", "onServiceError: " + error.toString());
						setLoading(false);
						if (error != null && error.getStatus() == 540){
							AlertUtil.getDecoratedDialogMaintenance(MainActivity.this, 1, R.string.app_name, error.getErrorMessage(), false, R.string.ok, null,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											goToInit();
										}
									},null, null,false,false).show();
						}else {
							AlertUtil.getDecoratedDialog(MainActivity.this, 1, R.string.app_name, error.toString(), true, R.string.ok, null, null, null, null, false).show();
						}
					}
				});
	}




	@Override
	public void getZoneDetailsByQRCode(String qrCode, PangoServices.PangoModelListener listener) {
		PangoServices.getZoneDetailsByQRCode(qrCode, this);
	}





    @Override
    public void payForTicket(ParkingTicket parkingTicket, PaymentMethod paymentMethod, DialogInterface dialogDetails, PangoServices.PangoModelListener pangoModelListener) {
        // Any canPark value other than 1 blocks payment. The server message is shown unless it is
        // empty or canPark is -4. In every blocked case the user is taken to payment info instead.
        if (PangoData.getPangoUser().canPark != 1) {
            if (!TextUtils.isEmpty(PangoData.getPangoUser().cannotParkMessage) && PangoData.getPangoUser().canPark != -4) {
                AlertUtil.getDecoratedDialog(MainActivity.this, 1, R.string.app_name,
                        PangoData.getPangoUser().cannotParkMessage, true, R.string.ok, null, null, null, null, false).show();
            }
            dialogDetails.dismiss();
            paymentInfoFragment = new PaymentInfoFragment();
            addSimpleFragment(paymentInfoFragment, R.string.payment_info, R.drawable.pay_icon_head);
            return;
        }
        String message = "";
        try {
            // The localized template is used only when the user has a payingTickets list.
            // Otherwise the confirmation dialog opens with an empty message.
            message = PangoData.getPangoUser() != null && PangoData.getPangoUser().payingTickets != null && Util.getLocalizedMessages(this, "PayingTickets_msgPayingTicket") != null ? Util.getLocalizedMessages(this, "PayingTickets_msgPayingTicket") : "";
            message = StringUtils.stripQuotes(message)
                    .replace("<TicketId>", "" + parkingTicket.TicketId)
                    .replace("<Conv_fee>", Util.addCurrencySymbol(String.format("%.2f", parkingTicket.ConvenienceFee)))
                    .replace("<Amount>", Util.addCurrencySymbol(String.format("%.2f", (parkingTicket.Amount))))
                    .replace("<Total_Amount>", Util.addCurrencySymbol(String.format("%.2f", (parkingTicket.Amount + parkingTicket.ConvenienceFee))));
        } catch (Exception e) {
            // A formatting failure is only logged. The dialog still opens with whatever message
            // was set before the failure.
            BelnenorLogCat.e("Pango", e.toString());
        }
        AlertUtil.getDecoratedDialog(this, 1, getString(R.string.ticket_payment), message, false, R.string.ok, R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                setLoading(true);
                // The pending payment is saved before branching so the 3DS card check can resume
                // it later. Ticket payments never auto-renew.
                parkingTicket3DS = parkingTicket;
                paymentMethod3DS = paymentMethod;
                dialog3DS = dialogDetails;
                autorenew3DS = false;
                // The 3DS check runs only when the system enables it and the method is type 0. It
                // is given the same total the user confirmed, Amount plus ConvenienceFee.
                if (PangoData.getPangoUser().sysInformation.enable3DS == 1 && paymentMethod.getType() == 0) {
                    getCCInfo3DS(parkingTicket.Amount + parkingTicket.ConvenienceFee, paymentMethod.getTokenId());
                } else {
                    // Without 3DS the payment goes out at once with an empty one-time code.
                    callWSPayForTicket(parkingTicket, paymentMethod, dialogDetails, "");
                }
            }
        }, null, false).show();
    }

    private void callWSPayForTicket(ParkingTicket parkingTicket, PaymentMethod paymentMethod, DialogInterface dialogDetails, String otp) {
        setLoading(true);
        PangoServices.payForTicket(parkingTicket, paymentMethod, otp, new PangoServices.PangoModelListener() {

            @Override
            public void onServiceSuccess(PangoServices.Services service, List<? extends Parseable> objects) {
                EventsFirebase.createEvent(EventsFirebase.PAY_FOR_TICKET, "account_id", PangoData.getPangoUser().account_id);
                setLoading(false);
                if (objects != null) {
                    // Only the first parsed object is read. An empty list would throw here, while
                    // a null list skips all feedback.
                    final GenericResponse payForTicketResponse = (GenericResponse) objects.get(0);
                    // Only personal users, business admins, or business accounts with
                    // paymentMethod 1 get any feedback here. Other business users get no dialog,
                    // and the ticket list is not refreshed.
                    if (!PangoData.getPangoUser().isBusiness || PangoData.getPangoUser().businessInfo == null
                            || PangoData.getPangoUser().businessInfo.isAdmin || PangoData.getPangoUser().businessInfo.paymentMethod == 1) {


                        // Status 109 means the payment was refused for funding: the server text is
                        // shown as a toast and the user is sent to wallet settings to pick a
                        // funding source, with no result dialog.
                        if (payForTicketResponse.getStatus() == 109) {

                            Toast.makeText(MainActivity.this, payForTicketResponse.getMessage(), Toast.LENGTH_LONG).show();
                            goToWalletSettings(true, getString(R.string.select_fund_wallet));
                            return;
                        }


                        Dialog alertUtil = AlertUtil.getDecoratedDialog(MainActivity.this, 1, R.string.ticket_payment, payForTicketResponse.getMessage(), false, R.string.ok, null, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Only status 1 closes the ticket details dialog and reloads data.
                                // Any other status leaves the details open so the user can retry.
                                if (payForTicketResponse.getStatus() == 1) {
                                    dialogDetails.dismiss();
                                    // Loading is turned back on because the ticket list is being
                                    // fetched again, right after the payment call cleared it.
                                    setLoading(true);
                                    parkingTicketsFragment.getParkingTicketList();
                                    PangoData.updateSummary();

                                }
                            }
                        }, null, null, false);
                        alertUtil.show();
                    }
                }
            }

            @Override
            public void onServiceError(PangoServices.Services service, final PangoServiceError error) {
                BelnenorLogCat.d("Gilad", "onServiceError" + error);
                // Only status 540 is handled. It shows a maintenance dialog whose OK restarts the
                // app flow through goToInit. Other errors show nothing here.
                if (error != null && error.getStatus() == 540) {
                    Dialog alertUtil = AlertUtil.getDecoratedDialogMaintenance(MainActivity.this, 1, R.string.app_name, error.getErrorMessage(), false, R.string.ok, null,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    goToInit();
                                }
                            },
                            null, null, false, false);
                    alertUtil.show();
                }
            }
        });
    }

    @Override
    public void getTicketImage(Long TicketId) {
        // The ticket id is passed to the preview screen as a string.
        addSimpleFragment(PreviewTicketFragment.newInstance(TicketId + ""), R.string.preview_ticket, R.drawable.parking_tickets_icon);
    }

    /**
     * Wrapped in try so that a failure building the dialog is only logged and no dialog appears.
     */
    @Override
    public void sendSessionToMail(final ArrayList<CarStatus> sessionsList) {
        try {
            // The field is prefilled with the account email when one is set, otherwise left empty.
            String email = "";
            if (PangoData.getPangoUser() != null && !TextUtils.isEmpty(PangoData.getPangoUser().email)) {
                email = PangoData.getPangoUser().email;
            }

            View dialogView = View.inflate(this, R.layout.dialog_send_sessions_mail, null);
            final EditText mail = (EditText) dialogView.findViewById(R.id.mail);
            Button send = (Button) dialogView.findViewById(R.id.send);
            mail.setText(email);
            // Places the cursor after the prefilled address so the user can edit it straight away.
            mail.setSelection(mail.getText().length());

            final Dialog getMail = AlertUtil.getDecoratedDialog(this, R.string.send_sessions_to_email, dialogView, true, null, null);
            send.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // An invalid address keeps the dialog open with a short toast. The request is
                    // sent only when the whole text matches the platform email pattern.
                    if (!Patterns.EMAIL_ADDRESS.matcher(mail.getText().toString()).matches()) {
                        Toast.makeText(MainActivity.this, R.string.invalid_mail_warning, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    getMail.dismiss();
                    setLoading(true);
                    // The activity itself receives the service result.
                    PangoServices.sendSessionsToEmail(mail.getText().toString(), sessionsList, MainActivity.this);
                }
            });

            getMail.show();
        }catch (Exception e){
            BelnenorLogCat.e("Pango",e.toString());
        }

    }

    @Override
    public void sendMyReservationToMail(final Integer... resId) {
        String email = "";
        if (!TextUtils.isEmpty(PangoData.getPangoUser().email)) {
            email = PangoData.getPangoUser().email;
        }

        View dialogView = View.inflate(this, R.layout.dialog_send_sessions_mail, null);
        final EditText mail = (EditText) dialogView.findViewById(R.id.mail);
        Button send = (Button) dialogView.findViewById(R.id.send);
        mail.setText(email);
        mail.setSelection(mail.getText().length());

        // The singular title is used only when exactly one reservation id is passed.
        final Dialog getMail = AlertUtil.getDecoratedDialog(this, resId.length == 1 ? R.string.send_my_reservation_to_email : R.string.send_my_reservations_to_email, dialogView, true, null, null);
        send.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Here an invalid address is reported with an alert instead of a toast. The input
                // dialog stays open behind it.
                if (!Patterns.EMAIL_ADDRESS.matcher(mail.getText().toString()).matches()) {
                    AlertUtil.getDecoratedDialog(MainActivity.this, 1, R.string.app_name, R.string.invalid_mail_warning, true, R.string.ok, null, null, null, null, false).show();
                    return;
                }

                getMail.dismiss();
                setLoading(true);


                PangoServices.sendMyReservationsToEmail(mail.getText().toString(), resId, MainActivity.this);

            }
        });

        getMail.show();
    }

    @Override
    public void sendMailTicketPaid(final Long... TicketIds) {
        String email = "";
        if (!TextUtils.isEmpty(PangoData.getPangoUser().email)) {
            email = PangoData.getPangoUser().email;
        }

        View dialogView = View.inflate(this, R.layout.dialog_send_sessions_mail, null);
        final EditText mail = (EditText) dialogView.findViewById(R.id.mail);
        Button send = (Button) dialogView.findViewById(R.id.send);
        mail.setText(email);
        mail.setSelection(mail.getText().length());

        final Dialog getMail = AlertUtil.getDecoratedDialog(this, R.string.send_tickets_to_email, dialogView, true, null, null);
        send.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The address must match the email pattern before the paid tickets are emailed.
                // The input dialog stays open otherwise.
                if (!Patterns.EMAIL_ADDRESS.matcher(mail.getText().toString()).matches()) {
                    AlertUtil.getDecoratedDialog(MainActivity.this, 1, R.string.app_name, R.string.invalid_mail_warning, true, R.string.ok, null, null, null, null, false).show();
                    return;
                }

                getMail.dismiss();
                setLoading(true);


                PangoServices.sendMailTicketPaid(mail.getText().toString(), TicketIds, MainActivity.this);
            }
        });

        getMail.show();
    }

    @Override
    public void sendTopUpReceipt(final Long... transactionId) {
        String email = "";
        if (!TextUtils.isEmpty(PangoData.getPangoUser().email)) {
            email = PangoData.getPangoUser().email;
        }

        View dialogView = View.inflate(this, R.layout.dialog_send_sessions_mail, null);
        final EditText mail = (EditText) dialogView.findViewById(R.id.mail);
        Button send = (Button) dialogView.findViewById(R.id.send);
        mail.setText(email);
        mail.setSelection(mail.getText().length());

        final Dialog getMail = AlertUtil.getDecoratedDialog(this, R.string.send_transactions_to_email, dialogView, true, null, null);
        send.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The address must match the email pattern before the receipts are sent. The input
                // dialog stays open otherwise.
                if (!Patterns.EMAIL_ADDRESS.matcher(mail.getText().toString()).matches()) {
                    AlertUtil.getDecoratedDialog(MainActivity.this, 1, R.string.app_name, R.string.invalid_mail_warning, true, R.string.ok, null, null, null, null, false).show();
                    return;
                }

                getMail.dismiss();
                setLoading(true);


                PangoServices.sendTopUpReceipt(mail.getText().toString(), transactionId, MainActivity.this);
            }
        });

        getMail.show();
    }

    @Override
    public void purchasePermitAPP(Zone zone, int accountId,
                                  int permitID, int quantity, int autoRenew, String carNumber, String stateId, String selectedDate,
                                  final PangoServices.PangoModelListener purchasePermitListener) {
        double amount = 0;
        if (zone.permit.isConvenience_fee_percent()) {
            // With a percentage fee the whole subtotal is scaled. For example, price 10, quantity
            // 3 and fee 0.05 give 30 × 1.05 = 31.50. With a flat fee of 1.5, the same order gives
            // 30 + 1.5 = 31.50.
            amount = Util.round((zone.permit.getPrice() * quantity) * (1 + zone.permit.getConvenience_fee_percent()), 2);
        } else {
            amount = Util.round((zone.permit.getPrice() * quantity) + zone.permit.getConvenience_fee(), 2);
        }

        String message = "";
        try {
            message = zone != null && zone.alert_message != null ? zone.alert_message : "";
            message = StringUtils.stripQuotes(message)
                    .replace("<zone_id>", "" + zone.name)
                    .replace("<car_no>", carNumber)
                    .replace("<period>", "" + quantity)
                    .replace("<unit>", zone.permit.getPeriod_units() == 'M' ? (quantity == 1 ? getString(R.string.month) : getString(R.string.months)) : (quantity == 1 ? getString(R.string.day) : getString(R.string.days)))
                    .replace("<Total>", Util.addCurrencySymbol(String.format("%.2f", amount)));
        } catch (Exception e) {
            // On failure the confirmation still opens, possibly showing the raw alert text with
            // its placeholders.
            BelnenorLogCat.e("Pango", e.toString());
        }


        View view = View.inflate(this, R.layout.dialog_start_parking, null);
        final TextView messageView = (TextView) view.findViewById(R.id.startParkingMessage);
        messageView.setText(message);
        TextView textView = (TextView) view.findViewById(R.id.startParkingButton);
        textView.setText(R.string.start_parking_confirmation_button);
        // The cancel listener does nothing, so backing out of the confirmation simply drops the
        // purchase.
        final Dialog dialog = AlertUtil.getDecoratedDialog(this, R.string.start_parking_confirmation, view, false, null, null, null, null, null, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });
        view.findViewById(R.id.startParkingButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                setLoading(true);
                PangoServices.purchasePermitAPP(accountId, permitID,
                        quantity, autoRenew, carNumber, stateId, selectedDate,
                        new PangoServices.PangoModelListener() {

                            @Override
                            public void onServiceSuccess(final PangoServices.Services service, List<? extends Parseable> objects) {
                                setLoading(false);
                                if (objects != null) {
                                    final GenericResponse purchasePermitResponse = (GenericResponse) objects.get(0);
                                    String message = getString(R.string.unknown_error);
                                    if (purchasePermitResponse == null) {
                                        message = getString(R.string.unknown_error);
                                    }
                                    else if (purchasePermitResponse.getStatus() == 109) {
                                        if (PangoData.getPangoUser().isBusiness && PangoData.getPangoUser().businessInfo != null
                                                && !PangoData.getPangoUser().businessInfo.isAdmin && PangoData.getPangoUser().businessInfo.paymentMethod != 1) {
                                            return;
                                        }
                                        Toast.makeText(MainActivity.this, purchasePermitResponse.getMessage(), Toast.LENGTH_LONG).show();
                                        goToWalletSettings(true, MainActivity.this.getString(R.string.select_fund_wallet));
                                        return;
                                    }
                                    else if (purchasePermitResponse.getStatus() != -1) {
                                        message = "";
                                        try {
                                            message = purchasePermitResponse != null && purchasePermitResponse.getMessage() != null ? purchasePermitResponse.getMessage() : "";
                                            message = StringUtils.stripQuotes(message)
                                                    .replace("<unit>", zone.permit.getPeriod_units() == 'M' ? getString(R.string.month) : getString(R.string.day));
                                        } catch (Exception e) {
                                            BelnenorLogCat.v("Pango", e.toString());
                                        }
                                    } else {
                                        message = purchasePermitResponse.getMessage();
                                    }
                                    Dialog alertUtil = AlertUtil.getDecoratedDialog(MainActivity.this, 1, R.string.app_name, message, false, R.string.ok, null, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            // Only a successful purchase logs the analytics event
                                            // and resets the back stack to the parking sessions
                                            // screen. This happens after the user acknowledges the
                                            // result.
                                            if (purchasePermitResponse != null && purchasePermitResponse.getStatus() == 1) {
                                                EventsFirebase.createEvent(EventsFirebase.PURCHASE_PERMIT_APP, "account_id", PangoData.getPangoUser().account_id);
                                                popAllFragments();
                                                addSimpleFragment(new ParkingSessionsFragment(), R.string.parking_sessions_title, R.drawable.car_location_icon_v2);
                                            }
                                        }
                                    }, null, null, false);
                                    alertUtil.show();
                                }
                            }

                            @Override
                            public void onServiceError(PangoServices.Services service, final PangoServiceError error) {
                                BelnenorLogCat.d("Gilad", "onServiceError" + error);
                                // Same maintenance handling as ticket payment: status 540 leads
                                // back to init, and other errors are silent.
                                if (error != null && error.getStatus() == 540) {
                                    Dialog alertUtil = AlertUtil.getDecoratedDialogMaintenance(MainActivity.this, 1, R.string.app_name, error.getErrorMessage(), false, R.string.ok, null,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    goToInit();
                                                }
                                            },
                                            null, null, false, false);
                                    alertUtil.show();
                                }
                            }
                        });
            }
        });
        dialog.show();
    }

	@Override
	public void showMarkerPopup(final View deviceLocationBtn, final int resId) {
		showMarkerPopup(deviceLocationBtn, resId, false, 0);
	}

	@Override
	public void showMarkerPopup(final View deviceLocationBtn, final int resId, final boolean isModarPopup) {
		showMarkerPopup(deviceLocationBtn, resId, isModarPopup, 0);
	}

	@Override
	public void showMarkerPopup(final View deviceLocationBtn, final int resId, final long delay) {
		showMarkerPopup(deviceLocationBtn, resId, false, delay);
	}

	@Override
	public void showMarkerPopup(final View deviceLocationBtn, final int resId, final boolean isModarPopup, final long delay) {
		// The other popup layers are hidden first, so only the marker popup is shown.
		hideCouponLayer();
		hideQRLayer();
		hideTransientQRLayer();
		fakeMarker.setImageResource(resId);
		isModalPopup = isModarPopup;
		// The layer keeps fakeMarker as its first child; an earlier popup view is replaced.
		while (((ViewGroup) markerPopupLayer).getChildCount() > 1)
			((ViewGroup) markerPopupLayer).removeViewAt(1);
		((ViewGroup) markerPopupLayer).addView(deviceLocationBtn);
		markerPopupLayer.setVisibility(View.VISIBLE);
	}

	@Override
	public void hideMarkerPopup() {
		markerPopupLayer.setVisibility(View.GONE);
		if (findMyCarPopup != null) {
			if (fmcMarker != null)
				fmcMarker.showInfoWindow();
			findMyCarPopup = null;
			if (shouldShowPlatinumPopup)
				showPlatinumPopup();
		}
		// The platinum popup runs only when a find-my-car popup was open. Either way the request
		// is cleared, so it never carries over to a later hide.
		shouldShowPlatinumPopup = false;
	}

	private void showSmallCoupon(final CouponSummary coupon) {

		// Shows and opens are reported with distinct values, "0" here and "1" when the coupon is
		// opened.
		PangoServices.reportClick(coupon.CouponId, "0");

		hideCouponLayer();
		popupLayer.setVisibility(View.VISIBLE);

		final View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				PangoServices.reportClick(coupon.CouponId, "1");

				// Opening a coupon's details also marks it as a favorite.
				FavoriteCouponsManager.setFavorite(coupon.CouponId, true);

				CouponFragment couponFragment = new CouponFragment();
				Bundle bundle = new Bundle();
				bundle.putString("couponImageLink", coupon.ImageLink);
				bundle.putString("couponImage", coupon.ImageUrl);
				bundle.putString("couponTitle", coupon.Title);
				bundle.putString("couponSubtitle", coupon.SubTitle);
				bundle.putString("couponDescription", coupon.Description);
				bundle.putString("couponBarcode", coupon.Barcode);
				bundle.putString("couponId", coupon.CouponId);
				bundle.putInt("coupontype", coupon.CouponTypeId);
				bundle.putString("couponname", coupon.NameCoupon);
				bundle.putString("couponaddress", coupon.Address);
				bundle.putString("couponlink", coupon.Link);
				bundle.putString("couponlinktext", coupon.LinkText);
				bundle.putString("couponcontact", coupon.Contact);
				bundle.putString("couponschedule", coupon.Schedule);
				bundle.putString("couponbuttonlink", coupon.ButtonLink);
				bundle.putString("couponpromotext", coupon.PromoText);

				couponFragment.setArguments(bundle);
				addSimpleFragment(couponFragment, R.string.coupon_detail_title, 0);
			}
		};

		// With a root given, inflate attaches the layout to popupLayer and returns popupLayer
		// itself. The lookups below therefore search the whole layer.
		View popupView = View.inflate(this, R.layout.popup_coupon_small, popupLayer);
		TextView couponTitle = (TextView) popupView.findViewById(R.id.couponTitle);
		TextView couponSubtitle = (TextView) popupView.findViewById(R.id.couponSubtitle);
		ImageView couponImage = (ImageView) popupView.findViewById(R.id.couponImage);
		ImageView favorite = (ImageView) popupView.findViewById(R.id.favorite);

		popupView.findViewById(R.id.smallPopupContainer).setOnClickListener(listener);
		couponTitle.setOnClickListener(listener);
		couponSubtitle.setOnClickListener(listener);
		favorite.setImageDrawable(getResources().getDrawable(
				FavoriteCouponsManager.isFavorite(coupon.CouponId) ? R.drawable.stared : R.drawable.empty_star));
		// The coupon id travels in the view tag, so the listener reads it from the tapped view.
		favorite.setTag(coupon.CouponId);
		favorite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String couponId = v.getTag().toString();
				boolean isFavorite = FavoriteCouponsManager.isFavorite(couponId);
				ImageView favorite = (ImageView) v;
				FavoriteCouponsManager.setFavorite(couponId, !isFavorite);
				// The icon follows the new state, which is the inverse of isFavorite read before
				// the toggle.
				favorite.setImageDrawable(getResources().getDrawable(
						!isFavorite ? R.drawable.stared : R.drawable.empty_star));
			}
		});
		couponTitle.setText(coupon.NameCoupon);
		couponSubtitle.setText(coupon.Title + " - " + coupon.SubTitle);
		// Surrounding spaces are trimmed and inner spaces encoded for the URL, so "a b.png"
		// becomes "a%20b.png". If loading fails, flag_empty is shown.
		Glide.with(this).load(coupon.BusinessLogoUrl.trim().replace(" ", "%20")).error(R.drawable.flag_empty).into(couponImage);

		Animation anim = AnimationUtils.loadAnimation(this, R.anim.slide_in_top);
		popupView.startAnimation(anim);
	}

	private void showSmallTransientQRItem(final MyReservation qr) {
		// Builds the QR bitmap off the UI thread and shows it with the logo merged in
		class ShowQRAsyncTask extends AsyncTask<String, Void, Bitmap> {

			private final MainActivity mainActivity;
			private final int width;
			private final int height;
			private final String codeQR;
			private final ImageView ivQRPass;
			private final ImageView ivQRPermit;

			ShowQRAsyncTask(MainActivity mainActivity, int width, int height, String codeQR,
							LinearLayout lyPid, ImageView ivQRPass, ImageView ivQRPermit) {
				this.mainActivity = mainActivity;
				this.width = width;
				this.height = height;
				this.codeQR = codeQR;
				this.ivQRPass = ivQRPass;
				this.ivQRPermit = ivQRPermit;
			}

			@Override
			protected Bitmap doInBackground(String... strings) {
				return mainActivity.showQR(width, height, codeQR);
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				// When encoding failed, the image views are left as they were.
				if (bitmap == null)
					return;
				// The raw code is kept in qrBmap so a later popup can skip re-encoding.
				mainActivity.qrBmap = bitmap;
				BitmapFactory.Options bo = new BitmapFactory.Options();
				// The logo is scaled to 73x73 px before being merged with the 600x600 code.
				Bitmap smallQR = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(mainActivity.getResources(), R.drawable.logo_qr, bo), 73, 73, true);
				Bitmap merged = Util.mergeBitmaps(smallQR, bitmap);
				ivQRPass.setImageBitmap(merged);
				ivQRPermit.setImageBitmap(merged);
			}
		}

		int permitId = qr == null ? 0 : qr.getPermitId();
		int permitInLayerId = 0;
		// Any tag that does not parse as an integer leaves permitInLayerId at 0, so neither
		// early-return guard can match it.
		try {
			if (popupLayerTransientQR != null && popupLayerTransientQR.getTag() != null)
				permitInLayerId = Integer.parseInt("" + popupLayerTransientQR.getTag());
		} catch (Exception e) {
		}

		if (popupLayerTransientQR != null && popupLayerTransientQR.getTag() != null &&
				permitId != 0 && permitId == permitInLayerId && popupLayerTransientQR.getVisibility() == View.VISIBLE)
			return;
		if (popupLayerTransientQR != null && popupLayerTransientQR.getTag() != null &&
				permitId == 0 && permitInLayerId == -1 && popupLayerTransientQR.getVisibility() == View.VISIBLE) {
			return;
		}

		hideTransientQRLayer();
		popupLayerTransientQR.setVisibility(View.VISIBLE);
		// The tag records what this layer now shows, either the permit id or -1 for no
		// reservation. The guards above compare against it on the next call.
		popupLayerTransientQR.setTag(qr != null ? qr.getPermitId() : -1);

		SimpleDateFormat sdf = new SimpleDateFormat(Util.getFormatDateTime(), Util.getLocaleDate());
		// Start and end are epoch milliseconds, and they are printed in UTC rather than device
		// time.
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		View popupView = View.inflate(this, R.layout.popup_transient_qr, popupLayerTransientQR);
		TextView cityZone = (TextView) popupView.findViewById(R.id.tvCityZone);
		TextView reservation = (TextView) popupView.findViewById(R.id.tvReservation);
		TextView date = (TextView) popupView.findViewById(R.id.tvDate);
		ImageView qrBigCode = (ImageView) popupView.findViewById(R.id.ivQRPass);
		ImageView qrSmallCode = (ImageView) popupView.findViewById(R.id.ivQRPermit);
		TextView tvRegistrationTitle = (TextView) popupView.findViewById(R.id.tvRegistrationTitle);
		TextView tvRegistration = (TextView) popupView.findViewById(R.id.tvRegistration);
		TextView tvTextPass = (TextView) popupView.findViewById(R.id.tvTextPass);
		LinearLayout btnSpan = (LinearLayout) popupView.findViewById(R.id.btnSpan);
		LinearLayout lyReservation = (LinearLayout) popupView.findViewById(R.id.lyReservation);
		LinearLayout lyPid = (LinearLayout) popupView.findViewById(R.id.lyPid);
		LinearLayout lyScan = (LinearLayout) popupView.findViewById(R.id.lyScan);

		LinearLayout lyTopUp = (LinearLayout) popupView.findViewById(R.id.lyTopUp);
		Button btnTopUp = (Button) popupView.findViewById(R.id.btnTopUp);
		btnSpan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BelnenorLogCat.v("Pango", "btnSpan setOnClickListener");
			}
		});

		// Taps are routed by which section is visible. The pass section goes to wallet top-up when
		// the top-up row shows, otherwise to the pass. The scan section goes to payment, and a
		// reservation goes to QR access.
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (lyPid.getVisibility() == View.VISIBLE) {
					if (lyTopUp.getVisibility() == View.VISIBLE) {
						goToWalletSettings(true, getString(R.string.select_fund_wallet));
					} else
						goToPid();
				} else if (lyScan.getVisibility() == View.VISIBLE) {
					goToPayFragment();
				} else if (qr != null) {
					goToQRAccess(qr);
				}
			}
		};
		popupView.setOnClickListener(listener);

		if (qr != null) {
			lyPid.setVisibility(View.GONE);
			lyScan.setVisibility(View.GONE);
			lyReservation.setVisibility(View.VISIBLE);
			if (qrBmap == null) {
				// An encode is started only when no bitmap is cached. Otherwise only the permit
				// image is filled from the cached bitmap.
				new ShowQRAsyncTask(this, 600, 600, qr.QRCode, lyPid, qrBigCode, qrSmallCode).execute();
			} else {
				BitmapFactory.Options bo = new BitmapFactory.Options();
				Bitmap smallQR = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.logo_qr, bo), 73, 73, true);
				Bitmap bitmap = Util.mergeBitmaps(smallQR, qrBmap);
				qrSmallCode.setImageBitmap(bitmap);
			}

			cityZone.setText(qr == null ? "" : qr.ZoneName);
			date.setText(qr == null || !qr.Parked ? "" : getString(R.string.from) + ": " + sdf.format(new Date(qr.getStart())).toUpperCase() + "\n" + getString(R.string.end) + ": " + sdf.format(new Date(qr.getEnd())).toUpperCase());
			reservation.setText(Html.fromHtml(Util.getLocalizedMessages(this, "PangoPermit_ShortDescription")));

			cityZone.setVisibility(TextUtils.isEmpty(cityZone.getText().toString()) ? View.GONE : View.VISIBLE);
			date.setVisibility(TextUtils.isEmpty(date.getText().toString()) ? View.GONE : View.VISIBLE);


		} else if (PangoData.getPangoUser().canPark == 1 && !PangoData.getPangoUser().carsStatus.isEmpty()) {
			lyPid.setVisibility(View.VISIBLE);
			lyScan.setVisibility(View.GONE);
			lyReservation.setVisibility(View.GONE);
			String tvTextString = Util.getLocalizedMessages(this, "PangoPass_ShortDescription");
			int numberVehiclesActiveInPark = PangoData.getCarsParked().size();

			// The top-up prompt shows only for payment method 1, with no car parked and a balance
			// below 10.0. The pass QR is made INVISIBLE rather than GONE, so it keeps its space in
			// the layout.
			if (PangoData.getPangoUser().defaultPaymentMethod == 1 && numberVehiclesActiveInPark <= 0 && PangoData.getPangoUser().balance < 10.0) {
				// The 10.0 threshold is formatted as "10.00" before the currency symbol is added.
				String amount = Util.addCurrencySymbol(String.format("%.2f", 10.0));
				tvTextString = Util.getLocalizedMessages(this, "PangoPass_NotEnoughBalance");
				// Both placeholder spellings are accepted: "_AMOUNT_" is first rewritten to
				// "<AMOUNT>", and then that is replaced by the amount.
				tvTextString = tvTextString.replace("_AMOUNT_", "<AMOUNT>").replace("<AMOUNT>", amount);
				tvTextString = "<br><br><p style='color: #FF0000;'>" + tvTextString + "</p>";
				lyTopUp.setVisibility(View.VISIBLE);
				qrBigCode.setVisibility(View.INVISIBLE);
				btnTopUp.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						goToWalletSettings(true, getString(R.string.select_fund_wallet));
					}
				});
			} else {
				lyTopUp.setVisibility(View.GONE);
				qrBigCode.setVisibility(View.VISIBLE);
			}

			tvTextPass.setText(Html.fromHtml(tvTextString));
			// A new pid is generated, and its QR rebuilt, every time this popup is built.
			String pid = Util.generatePid();
			new ShowQRAsyncTask(this, 600, 600, pid, lyPid, qrBigCode, qrSmallCode).execute();

		} else {
			lyPid.setVisibility(View.GONE);
			lyScan.setVisibility(View.VISIBLE);
			lyReservation.setVisibility(View.GONE);

			tvRegistrationTitle.setText(Html.fromHtml(Util.getLocalizedMessages(this, "PangoBanner_RegistrationTitle")));
			// The case of canPark == 1 with cars present never reaches here, because the branch
			// above handles it. So each of these three messages covers one of the remaining
			// combinations.
			if (PangoData.getPangoUser().canPark != 1 && PangoData.getPangoUser().carsStatus.isEmpty())
				tvRegistration.setText(Html.fromHtml(Util.getLocalizedMessages(this, "PangoBanner_RegistrationDesc")));
			else if (PangoData.getPangoUser().canPark == 1 && PangoData.getPangoUser().carsStatus.isEmpty())
				tvRegistration.setText(Html.fromHtml(Util.getLocalizedMessages(this, "PangoBanner_RegistrationDescNotVehicle")));
			else if (PangoData.getPangoUser().canPark != 1 && !PangoData.getPangoUser().carsStatus.isEmpty())
				tvRegistration.setText(Html.fromHtml(Util.getLocalizedMessages(this, "PangoBanner_RegistrationDescNotPaymentMethod")));

			LinearLayout.OnClickListener onClickListener = new LinearLayout.OnClickListener() {
				@Override
				public void onClick(View v) {
					goToPayFragment();
				}
			};
			tvRegistrationTitle.setOnClickListener(onClickListener);
			tvRegistration.setOnClickListener(onClickListener);
		}
	}

	/**
	 * Runs on the AsyncTask background thread. It returns a width x height RGB_565 bitmap, or null
	 * if encoding fails for any reason. A margin of 1 keeps a one-module quiet zone around the
	 * code.
	 */
	final Bitmap showQR(int width, int height, String text) {
		try {
			new QRCodeWriter();
			try {
				Map<EncodeHintType, Object> hints = new HashMap<>();
				hints.put(EncodeHintType.MARGIN, new Integer(1));

				MultiFormatWriter writer = new MultiFormatWriter();
				String finalData = new String(text.getBytes("UTF-8"), "UTF-8");
				BitMatrix bm = writer.encode(finalData, BarcodeFormat.QR_CODE, width, height, hints);

				Bitmap mImageBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
				for (int i = 0; i < width; i++) {
					for (int j = 0; j < height; j++) {
						// BitMatrix.get takes (x, y), so i walks columns and j walks rows,
						// matching setPixel.
						mImageBitmap.setPixel(i, j, bm.get(i, j) ? Color.BLACK : Color.WHITE);
					}
				}
				return mImageBitmap;
			} catch (WriterException e) {
				e.printStackTrace();
			}

		} catch (Exception ex) {
			Log.e("QrGenerate", ex.getMessage());
		}
		return null;
	}

	private void showSmallQRItem(final MyReservation qr) {
		hideQRLayer();
		popupLayerQR.setVisibility(View.VISIBLE);

		SimpleDateFormat sdf = new SimpleDateFormat(Util.getFormatDateTime());
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		View popupView = View.inflate(this, R.layout.popup_qr_small, popupLayerQR);
		TextView cityZone = (TextView) popupView.findViewById(R.id.tvCityZone);
		TextView reservation = (TextView) popupView.findViewById(R.id.tvReservation);
		TextView date = (TextView) popupView.findViewById(R.id.tvDate);

		popupView.findViewById(R.id.smallQRPopupContainer).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The fragment is kept in the static qrAccessFragment field before being added.
				qrAccessFragment = new QRAccessFragment();
				Bundle bundle = new Bundle();
				bundle.putBoolean("qrAccount", false);
				bundle.putString("qrZoneName", qr.ZoneName);
				bundle.putString("qrTitle", getString(R.string.pango_permit));
				// An empty permit description falls back to the localized long pass description.
				bundle.putString("qrDescription", TextUtils.isEmpty(qr.Description) ? Util.getLocalizedMessages(ctx, "PangoPass_LongDescription") : qr.Description);
				bundle.putString("qrReservation", getString(R.string.from) + ": " + sdf.format(new Date(qr.getStart())).toUpperCase() + "\n" + getString(R.string.end) + ": " + sdf.format(new Date(qr.getEnd())).toUpperCase());
				bundle.putString("qrCode", qr.QRCode);
				bundle.putInt("qrPermitId", qr.PermitId);
				bundle.putBoolean("allowExtension", qr.isAllowExtension());
				bundle.putBoolean("allowModifyRequest", qr.isAllowModifyRequest());
				// The whole reservation is also passed to the fragment as Gson JSON.
				bundle.putString("permitObject", new Gson().toJson(qr));
				qrAccessFragment.setArguments(bundle);
				addSimpleFragment(qrAccessFragment, R.string.pango_permit, R.drawable.qr_text_head);
			}
		});

		cityZone.setText(qr.ZoneName);
		// Without Parked, the date line is left empty and the reservation text says there are
		// none.
		reservation.setText(getString(qr.Parked ? R.string.next_reservation_here : R.string.no_reservations));
		date.setText(qr.Parked ? (getString(R.string.from) + ": " + sdf.format(new Date(qr.getStart())).toUpperCase() + "\n" + getString(R.string.end) + ": " + sdf.format(new Date(qr.getEnd())).toUpperCase()) : "");

		Animation anim = AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom);
		popupView.startAnimation(anim);
	}

    private void showPlatinumPopup() {
        synchronized (this) {
            hideCouponLayer();
            hideQRLayer();
            hideTransientQRLayer();
            // When the user has turned coupons off, all coupon and QR layers are still hidden
            // before returning. currentCoupon is left as it was.
            if ("0".equalsIgnoreCase(PangoData.getPangoUser().getSettingValue("show_coupons")))
                return;
            currentCoupon = null;
            // Re-entering the same monitor is allowed in Java, so this nested block cannot
            // deadlock against the outer one.
            synchronized (this) {
                // HashMap iteration order is unspecified, so when several coupons have Level "3",
                // which one is shown can vary.
                for (CouponSummary coupon : couponsObject.values()) {
                    if ("3".equalsIgnoreCase(coupon.Level)) {
                        currentCoupon = coupon;
                        break;
                    }
                }
            }
            // A single Level "3" coupon takes priority over the coupon list, and the list is shown
            // only when no such coupon exists.
            if (currentCoupon != null) {
                popupLayer.setAnimation(AnimationUtils.loadAnimation(MainActivity.this, R.anim.go_up));
                popupLayer.setVisibility(View.VISIBLE);
                // Inflating with popupLayer as root attaches the layout to it. The hide methods
                // call removeAllViews so repeated shows do not stack layouts.
                final View inflate = View.inflate(MainActivity.this, R.layout.popup_coupon_big, popupLayer);
                ((TextView) inflate.findViewById(R.id.couponTitle)).setText(currentCoupon.Title);
                ((TextView) inflate.findViewById(R.id.couponSubtitle)).setText(currentCoupon.SubTitle);
                TextView couponDescription = (TextView) inflate.findViewById(R.id.couponDescription);
                couponDescription.setText(Html.fromHtml(currentCoupon.Description));

                // A link movement method is required for taps to reach the clickable spans set
                // below.
                couponDescription.setMovementMethod(LinkMovementMethod.getInstance());
                couponDescription.setMovementMethod(LinkMovementMethod.getInstance());
                CharSequence text = couponDescription.getText();
                // Every URLSpan is replaced by a CustomerTextClick over the same range. clearSpans
                // also drops all other HTML formatting spans, so only the links remain.
                if (text instanceof Spannable) {
                    int end = text.length();
                    Spannable sp = (Spannable) couponDescription.getText();
                    URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
                    SpannableStringBuilder style = new SpannableStringBuilder(text);
                    style.clearSpans();
                    for (URLSpan url : urls) {
                        CustomerTextClick myURLSpan = new CustomerTextClick(MainActivity.this, url.getURL());
                        style.setSpan(myURLSpan, sp.getSpanStart(url),
                                sp.getSpanEnd(url), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    couponDescription.setText(style);
                }
                final ImageView favorite = (ImageView) inflate.findViewById(R.id.favorite);
                boolean isFavorite = FavoriteCouponsManager.isFavorite(currentCoupon.CouponId);
                favorite.setImageDrawable(getResources().getDrawable(isFavorite ? R.drawable.stared : R.drawable.empty_star));
                ImageView couponImage = (ImageView) inflate.findViewById(R.id.couponImage);
                if (currentCoupon.ImageUrl != null) {
                    String trimmed = currentCoupon.ImageUrl.trim();
                    // The URL is trimmed, and only spaces are percent-encoded, e.g. "a b.png"
                    // becomes "a%20b.png".
                    String imageUrl = trimmed.replace(" ", "%20");
                    Glide.with(MainActivity.this).load(imageUrl).error(R.drawable.flag_empty).into(couponImage);
                }
                couponImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // currentCoupon is read when the tap happens, not when the listener is
                        // created. Nothing opens when the link is null or empty.
                        if (!TextUtils.isEmpty(currentCoupon.ImageLink)) {
                            Intent openLink = new Intent(MainActivity.this, WebActivity.class);
                            openLink.putExtra("url", currentCoupon.ImageLink);
                            startActivity(openLink);
                        }
                    }
                });
                inflate.findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideCouponLayer();
                        hideQRLayer();
                        hideTransientQRLayer();

                        // Closing falls back to the small transient QR item when the location
                        // allows it. UserLocation.currentLocation must be non-null here.
                        if (Util.shouldShowScanTransient(UserLocation.currentLocation.getLatitude(), UserLocation.currentLocation.getLongitude())) {
                            showSmallTransientQRItem(myReservationPopup);
                        }
                    }
                });
                inflate.findViewById(R.id.closeForeverButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogInterface.OnClickListener yesClicked = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                dialog.dismiss();
                                hideCouponLayer();
                                hideQRLayer();

                                hideTransientQRLayer();

                                if (Util.shouldShowScanTransient(UserLocation.currentLocation.getLatitude(), UserLocation.currentLocation.getLongitude())) {
                                    showSmallTransientQRItem(myReservationPopup);
                                }

                                // The setting is changed locally before the request is sent, so
                                // the next showPlatinumPopup returns early even before the server
                                // answers.
                                PangoData.getPangoUser().setSettingValue("show_coupons", "0");
                                HashMap<String, String> params = new HashMap<String, String>();
                                params.put("show_coupons", "0");
                                setLoading(true);
                                PangoServices.setSetting(params, MainActivity.this, MainActivity.this);
                            }
                        };
                        DialogInterface.OnClickListener noClicked = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        };
                        AlertUtil.getDecoratedDialog(MainActivity.this, 1, Integer.valueOf(R.string.app_name), Integer.valueOf(R.string.show_coupons_again),
                                true, Integer.valueOf(R.string.yes), Integer.valueOf(R.string.cancel), yesClicked, noClicked, true).show();
                    }
                });
                final View.OnClickListener favClick = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The coupon id comes from the view tag set below, and the favourite state
                        // is read and then flipped.
                        String couponId = v.getTag().toString();
                        boolean flag = FavoriteCouponsManager.isFavorite(couponId);
                        ImageView favoriteImageView = (ImageView) v;
                        FavoriteCouponsManager.setFavorite(couponId, !flag);
                        favoriteImageView.setImageDrawable(getResources().getDrawable(!flag ? R.drawable.stared : R.drawable.empty_star));
                    }
                };

                // The tag must be set because favClick and onFavoriteListChanged both call
                // getTag().toString() on this view.
                favorite.setTag(currentCoupon.CouponId);
                favorite.setOnClickListener(favClick);
            } else if (couponSummaries != null && couponSummaries.size() > 0) {
                popupLayer.setAnimation(AnimationUtils.loadAnimation(MainActivity.this, R.anim.go_up));
                popupLayer.setVisibility(View.VISIBLE);
                final View inflate = View.inflate(MainActivity.this, R.layout.popup_coupon_list, popupLayer);
                CouponListAdapter couponsListAdapter = new CouponListAdapter(MainActivity.ctx, couponSummaries, true);
                ListView listView = (ListView) inflate.findViewById(R.id.couponsList);
                listView.setAdapter(couponsListAdapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The position indexes couponSummaries directly, which is the same list
                        // the adapter shows, so the list must not change while the popup is open.
                        CouponSummary couponSummary = couponSummaries.get(position);
                        PangoServices.reportClick(couponSummary.CouponId, "1");
                        // Opening a coupon from the list also marks it as a favourite.
                        FavoriteCouponsManager.setFavorite(couponSummary.CouponId, true);
                        CouponFragment fragment = new CouponFragment();
                        Bundle args = new Bundle();
                        args.putString("couponImageLink", couponSummary.ImageLink);
                        args.putString("couponImage", couponSummary.ImageUrl);
                        args.putString("couponTitle", couponSummary.Title);
                        args.putString("couponSubtitle", couponSummary.SubTitle);
                        args.putString("couponDescription", couponSummary.Description);
                        args.putString("couponBarcode", couponSummary.Barcode);
                        args.putString("couponId", couponSummary.CouponId);
                        args.putInt("coupontype", couponSummary.CouponTypeId);
                        args.putString("couponname", couponSummary.NameCoupon);
                        args.putString("couponaddress", couponSummary.Address);
                        args.putString("couponlink", couponSummary.Link);
                        args.putString("couponlinktext", couponSummary.LinkText);
                        args.putString("couponcontact", couponSummary.Contact);
                        args.putString("couponschedule", couponSummary.Schedule);
                        args.putString("couponbuttonlink", couponSummary.ButtonLink);
                        args.putString("couponpromotext", couponSummary.PromoText);

                        fragment.setArguments(args);
                        addSimpleFragment(fragment, R.string.coupon_detail_title, 0);
                    }
                });
                // Unlike the single-coupon popup, this close leaves the transient QR layer
                // untouched.
                inflate.findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideCouponLayer();
                        hideQRLayer();
                    }
                });
                inflate.findViewById(R.id.closeForeverButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        DialogInterface.OnClickListener yesClicked = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                hideCouponLayer();
                                hideQRLayer();
                                PangoData.getPangoUser().setSettingValue("show_coupons", "0");
                                HashMap<String, String> params = new HashMap<String, String>();
                                params.put("show_coupons", "0");
                                setLoading(true);
                                PangoServices.setSetting(params, MainActivity.this, MainActivity.this);
                            }
                        };
                        DialogInterface.OnClickListener noClicked = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        };
                        AlertUtil.getDecoratedDialog(MainActivity.this, 1, Integer.valueOf(R.string.app_name), Integer.valueOf(R.string.show_coupons_again),
                                true, Integer.valueOf(R.string.yes), Integer.valueOf(R.string.cancel), yesClicked, noClicked, true).show();
                    }
                });

                // Impressions for the whole list are sent every time the list is shown. Both
                // outcomes are only logged.
                PangoServices.saveCouponsImpressions(couponSummaries, new PangoServices.PangoServiceListener() {
                    @Override
                    public void onServiceSuccess(PangoServices.Services service, String result) {
                        BelnenorLogCat.v("Pango", "saveCouponsImpressions onServiceSuccess");
                    }

                    @Override
                    public void onServiceError(PangoServices.Services service, PangoServiceError error) {
                        BelnenorLogCat.v("Pango", "saveCouponsImpressions onServiceError");
                    }
                });
            }
        }
    }

    private void hideCouponLayer() {
        BelnenorLogCat.v("Pango", "MainActivity hideCouponLayer");
        // Each layer is hidden only when it is visible. Clearing its children makes the next
        // inflate start from an empty container.
        if (popupLayer.getVisibility() == View.VISIBLE) {
            popupLayer.setVisibility(View.GONE);
            popupLayer.removeAllViews();
        }
    }

    private void hideQRLayer() {
        BelnenorLogCat.v("Pango", "MainActivity hideQRLayer");
        if (popupLayerQR.getVisibility() == View.VISIBLE) {
            popupLayerQR.setVisibility(View.GONE);
            popupLayerQR.removeAllViews();
        }
    }

    private void hidePSALayer() {
        BelnenorLogCat.v("Pango", "MainActivity hidePSALayer");
        // The PSA layer keeps its children and animates out, unlike the coupon and QR layers.
        if (popupLayerPSA.getVisibility() == View.VISIBLE) {
            popupLayerPSA.setAnimation(AnimationUtils.loadAnimation(MainActivity.this, R.anim.go_down));
            popupLayerPSA.setVisibility(View.GONE);
        }
    }

    private void hideTransientQRLayer() {
        BelnenorLogCat.v("Pango", "MainActivity hideTransientQRLayer");

        if (popupLayerTransientQR.getVisibility() == View.VISIBLE) {
            popupLayerTransientQR.setVisibility(View.GONE);
            popupLayerTransientQR.removeAllViews();
        }
    }

    @Override
    public void onFavoriteListChanged(Set<String> favoriteCoupons) {
        // popupLayer may still be null. The favourite view exists only in the single-coupon
        // layout, so for the list layout the lookup returns null and nothing changes.
        if (popupLayer != null && popupLayer.getVisibility() == View.VISIBLE) {
            ImageView favoriteImageView = (ImageView) popupLayer.findViewById(R.id.favorite);
            if (favoriteImageView != null) {
                String couponId = favoriteImageView.getTag().toString();
                boolean flag = favoriteCoupons.contains(couponId);
                favoriteImageView.setImageDrawable(getResources().getDrawable(flag ? R.drawable.stared : R.drawable.empty_star));
            }
        }
    }

    private void showSaveParkingDialog(final CarStatus status) {
        animateToCurrentLocation();
        saveParking.setVisibility(View.VISIBLE);
        saveParkingYes.setTag(status);
        saveParkingYes.measure(0, 0);

        // Integer pixel size for the countdown button; at a scale density of 2 this is 140 px,
        // giving a stroke of 140 / 15 = 9 px.
        int size = (int) (70 * PangoApplication.scaleDensity);
        final Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        // size / 2 is integer division done before the float conversion, so an odd size such as
        // 141 gives 70.0.
        float half = size / 2;
        canvas.drawCircle(half, half, half, innerCircle);

        float strokeWidth = (float) (size / 15);
        float widthHalf = strokeWidth / 2;
        outerCircle.setStrokeWidth(strokeWidth);
        outerCircle.setColor(Color.BLACK);

        // The oval is inset by half the stroke width so the whole stroke stays inside the bitmap
        // instead of being clipped at the edges.
        final RectF rect = new RectF(widthHalf, widthHalf, size - widthHalf, size - widthHalf);
        // The full black ring is drawn once as a background track. outerCircle is a static Paint
        // shared by every call, so its width and colour are set again here each time.
        canvas.drawArc(rect, 0, 360, false, outerCircle);
        outerCircle.setColor(getResources().getColor(R.color.orange_pango));

        // Fills the orange ring clockwise from the top over five seconds
        animator = ValueAnimator.ofInt(0, 180);
        animator.setDuration(5000).setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Doubling maps 0..180 onto 0..360 degrees; the sweep starts at -90, which is the
                // top of the circle, and the orange arc is drawn over the black ring.
                int value = (Integer) animation.getAnimatedValue() * 2;
                canvas.drawArc(rect, -90, value, false, outerCircle);
                // The same bitmap is redrawn on every frame and wrapped in a new drawable each
                // time, so the image view is handed the updated pixels.
                yesBackground.setImageDrawable(new BitmapDrawable(getResources(), bitmap));
            }
        });
        animator.addListener(listener);
        animator.start();
    }

    private void saveParking(CarStatus status) {
        // resetFMC hides the find-my-car button, so the setFmcButtonVisibility(true) below always
        // sees it GONE and shows the tooltip again on every save.
        resetFMC();
        // The camera target is stored as float, which keeps about seven significant digits; a
        // longitude of -122.419416 is stored as roughly -122.41942.
        PangoApplication.savePreference("FMClon", (float) map.getCameraPosition().target.longitude);
        PangoApplication.savePreference("FMClat", (float) map.getCameraPosition().target.latitude);
        // The stored address starts as the status description and is replaced by the geocoded
        // address if the lookup returns one.
        PangoApplication.savePreference("FMCaddress", status.location.getLongDescription());

        setFmcButtonVisibility(true);
        // A pair of zero coordinates is what resetFMC writes, so no car marker is placed for that
        // position.
        if (map.getCameraPosition().target.longitude != 0 && map.getCameraPosition().target.latitude != 0) {
            fmcMarker = map.addMarker(new MarkerOptions().position(map.getCameraPosition().target).icon(BitmapDescriptorFactory.fromResource(R.drawable.blue_pin_car)));
        }
        updatePayMarker();
        findMyCarPopup = new FindMyCarPopup(this);
        showMarkerPopup(findMyCarPopup, R.drawable.blue_pin_car, true);
        new AddressFetcher() {
            @Override
            protected void onPostExecute(String result) {
                if (result != null) {
                    // The lookup finishes asynchronously; nothing is written or shown once the
                    // activity is finishing.
                    if (!isFinishing()) {
                        PangoApplication.savePreference("FMCaddress", result);
                        if (findMyCarPopup != null)
                            findMyCarPopup.setAddress(result);
                    }
                }
            }
        }.execute(new LatLng[]{map.getCameraPosition().target});
    }

    /**
     * Clears the saved car position, note, picture and address, removes the marker and hides the
     * button. Zero coordinates are the stored value for no saved car.
     */
    private void resetFMC() {
        Float zero = 0f;
        PangoApplication.savePreference("FMClon", zero);
        PangoApplication.savePreference("FMClat", zero);
        PangoApplication.savePreference("FMCnote", null);
        PangoApplication.savePreference("FMCpic", false);
        PangoApplication.savePreference("FMCaddress", null);
        if (fmcMarker != null) {
            fmcMarker.remove();
            fmcMarker = null;
        }
        setFmcButtonVisibility(false);
    }

    private void setFmcButtonVisibility(boolean visible) {
        // The tooltip appears only when the button goes from GONE to visible and hides itself
        // after five seconds.
        if (visible && findFmcButton.getVisibility() == View.GONE) {
            findFmcTooltip.setVisibility(View.VISIBLE);
            findFmcTooltip.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Any exception from the delayed hide is swallowed.
                    try {
                        findFmcTooltip.setVisibility(View.GONE);
                    } catch (Exception ex) {
                    }
                }
            }, 5000);

        } else {
            findFmcTooltip.setVisibility(View.GONE);
        }
        findFmcButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }


	/**
	 * mostrar dialog para ofrecer recargar la wallet
	 */
	private boolean checkFillWallet() {
		// The prompt text is the two settings joined together. The dialog appears only when that
		// text is non-empty and the user has no wallet account (AccountId 0).
		String walletAsk=PangoData.getPangoUser().getSettingValue("ask_for_wallet1")+
				PangoData.getPangoUser().getSettingValue("ask_for_wallet2");
		
		if (!TextUtils.isEmpty(walletAsk) && PangoData.getPangoUser().walletInfo.AccountId==0) {
			if (Util.shouldShowWalletAlert(getApplicationContext())) {
				AlertUtil.getDecoratedDialog(this, 1, R.string.in_app_reminder_title, walletAsk, false, R.string.ok, null, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						paymentInfoFragment = new PaymentInfoFragment();
						addSimpleFragment(paymentInfoFragment, R.string.add_payment_title, R.drawable.pay_icon_head);
					}
				}, null, null, false).show();
				// False means a reminder dialog was shown. True means nothing was shown.
				return false;
			}
		}
		return true;
	}

	/**
	 * mostrar dialog para pedir email y nombre del usuario
	 */
	private boolean checkFillEmail() {
		// The prompt is considered only if the email, first name or last name is empty, and it is
		// shown only when the configured text is non-empty.
		if (TextUtils.isEmpty(PangoData.getPangoUser().email) 
				|| TextUtils.isEmpty(PangoData.getPangoUser().first_name)
				|| TextUtils.isEmpty(PangoData.getPangoUser().last_name)) {
			String emailAsk=PangoData.getPangoUser().getSettingValue("ask_for_email1")+
					PangoData.getPangoUser().getSettingValue("ask_for_email2");
			if (!TextUtils.isEmpty(emailAsk)) {
				if (Util.shouldShowEmailAlert(getApplicationContext())) {
					AlertUtil.getDecoratedDialog(this, 1, R.string.in_app_reminder_title, emailAsk, false, R.string.ok, null, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
							AccountFragment fragment = new AccountFragment();
							Bundle args = new Bundle();
							args.putInt("title", R.string.my_account);
							args.putInt("icon", R.drawable.user_icon_off);
							fragment.setArguments(args);
							addFragment(fragment);
						}
					}, null, null, false).show();
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * mostrar dialog para pedir zip code
	 */
	private boolean checkFillZipCode() {
		String zipCodeAsk=getString(R.string.zip_code_empty);
		// The zip code text comes from resources, so only the empty zip code and the suppression
		// check decide whether the dialog appears.
		if (TextUtils.isEmpty(PangoData.getPangoUser().zip_code)) {
			if (Util.shouldShowZipCodeAlert(getApplicationContext())) {
				AlertUtil.getDecoratedDialog(this, 1, R.string.in_app_reminder_title, zipCodeAsk, false, R.string.ok, null, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						AccountFragment fragment = new AccountFragment();
						Bundle args = new Bundle();
						args.putInt("title", R.string.my_account);
						args.putInt("icon", R.drawable.user_icon_off);
						fragment.setArguments(args);
						addFragment(fragment);
					}
				}, null, null, false).show();
				return false;
			}
		}
		return true;
	}

	/**
	 * mostrar dialog para autorizacion de notificaciones
	 */
	public void askForNotificationPermissions() {
        boolean notificationsEnabled = areNotificationsEnabled();
		if (!notificationsEnabled) {
            if (Util.shouldShowNotificationsAlert(MainActivity.this)) {
				AlertUtil.getDecoratedDialog(this, 1, R.string.notifications_disabled, R.string.enable_notifications, true, R.string.go_settings, R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						// The flag is set only when the user chooses to go to settings. Cancelling
						// leaves it unchanged.
						PangoData.setAskNotif("1");
						showNotificationsSettingsAlert(MainActivity.this);
					}
				}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				}, true).show();
			}
        }
    }
	
	public boolean areNotificationsEnabled() {
        boolean areNotificationsEnabled=true;
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android O the platform NotificationManager answers directly. Older versions go
        // through NotificationManagerCompat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            areNotificationsEnabled = notificationManager.areNotificationsEnabled();
        } else {
            if (!NotificationManagerCompat.from(getApplicationContext()).areNotificationsEnabled()) {
            	areNotificationsEnabled=false;
            }
        }
        return areNotificationsEnabled;
    }
	
	public void showNotificationsSettingsAlert(Context context) {
        Intent intent = new Intent();

        // This action and EXTRA_APP_PACKAGE are used only on O and later. Older versions replace
        // the action with the app details screen, addressed by a "package:" URI.
        intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        } else {
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
        }
        context.startActivity(intent);
    }

	/**
	 * mostrar dialog para cambios en los terminos y condiciones
	 */
	private boolean checkReadNewTerms() {
		String alreadyShow=Util.getShowPopupTerms(ctx);
		if ("1".equalsIgnoreCase(alreadyShow)) {
			return true;
		}
		
		String newTerms= getString(R.string.new_terms_description);
		// Only the login country "ES" gets the Spanish description. Every other value falls back
		// to the default text.
		if ("ES".equals(PangoData.getLoginCountry())) {
			newTerms= getString(R.string.new_terms_description_es);
		}
		// The flag is saved before the dialog is shown, so the terms notice appears only once even
		// if the user leaves without tapping anything. This method always returns true, so it
		// never stops the checks that follow it.
		Util.setShowPopupTerms(ctx, "1");

		// The title is a format string filled with the application version.
		String title=String.format(getString(R.string.new_terms_title), PangoApplication.appVersion);
		DialogInterface.OnClickListener lsi=new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		};
		// The link button opens the terms URL from the user's system information in WebActivity.
		DialogInterface.OnClickListener lya=new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Intent termsIntent= new Intent(MainActivity.this, WebActivity.class);
				termsIntent.putExtra("url", PangoData.getPangoUser().sysInformation.TermsOfServiceURL);
				startActivity(termsIntent);
			}
		};
		AlertUtil.getDecoratedDialogNewTerms(this, R.string.app_name, title, newTerms, R.string.new_terms_link , true,
				R.string.ok, lsi, lya, null, null).show();																						
		return true;
	}

	/**
	 * mostrar dialog para advertir el cambio en la fuente de pago
	 */
	private boolean checkWalletSource() {
		// No funding source warning is shown while wallet alerts are suppressed, or when there is
		// no wallet account or it is inactive.
		if (!Util.shouldShowWalletAlert(getApplicationContext())) {
			return true;
		}
		if (PangoData.getPangoUser().walletInfo.AccountId==0 || !PangoData.getPangoUser().walletInfo.Active) {
			return true;
		}

		// 1 = tarjeta de credito, 2 = PayPal, 3 = Venmo
		if (PangoData.getPangoUser().walletInfo.PaymentMethod == 1) {
			if (PangoData.getPangoUser().ccInfo!= null) {
				for (CCInfo cci : PangoData.getPangoUser().ccInfo) {
					if (cci != null) {
						if (!TextUtils.isEmpty(cci.last_4_digits)) {
							// Only a card with non-empty last_4_digits counts as a match for the
							// wallet token. If no card or account matches, or PaymentMethod is any
							// other value, the alert below is shown.
							if (cci.tokenId == PangoData.getPangoUser().walletInfo.TokenId) {
								return true;
							}
						}
					}
				}
			}
		} else if (PangoData.getPangoUser().walletInfo.PaymentMethod == 2) {
			if (PangoData.getPangoUser().paypalInfo!= null && PangoData.getPangoUser().walletInfo.TokenId == PangoData.getPangoUser().paypalInfo.Id) {
				return true;
			}
		} else if (PangoData.getPangoUser().walletInfo.PaymentMethod == 3) {
			if (PangoData.getPangoUser().venmoInfo!= null && PangoData.getPangoUser().walletInfo.TokenId == PangoData.getPangoUser().venmoInfo.Id) {
				return true;
			}
		}

		AlertUtil.getDecoratedDialog(this, 1, R.string.app_name, R.string.wallet_new_funding_source, false, R.string.ok, null, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				walletSettingsFragment = new WalletSettingsFragment();
				addSimpleFragment(walletSettingsFragment,R.string.wallet_settings, 0);
			}
		}, null, null, false).show();
		return false;
	}

	/**
	 * This method rebuilds the zone, section and space lists from PangoData.citiesZonesXY and then
	 * turns them into polygon options. Null cities and shapes are skipped, as are shapes with no
	 * coordinates, and null points are dropped.
	 */
	private void drawZonesXY() {
        try{
            ArrayList<Double> longitude = new ArrayList<>();
            ArrayList<Double> latitude = new ArrayList<>();
            ArrayList<String> verifyPolygon= new ArrayList<>();

			zonesXY = new ArrayList<>();
			sectionsXY = new ArrayList<>();
			spacesXY = new ArrayList<>();

			for (CitiesZonesXY cityZone : PangoData.citiesZonesXY) {
				if(cityZone != null){
					// Sections and spaces are read only inside this check, so a city with no zones
					// contributes none of them, even if it has some.
					if (!cityZone.getZones().isEmpty()) {
						for (ZonePolygon zonePolygon : cityZone.getZones()) {
							if (zonePolygon != null && !zonePolygon.getCoordinates().isEmpty()) {
								ArrayList<Coordinates> listCoordinates = new ArrayList<>();
								for (Coordinates coordinates : zonePolygon.getCoordinates() ) {
									if (coordinates != null) {
										listCoordinates.add(coordinates);
									}
								}
								// Each copy carries the city id and city name of its parent entry.
								zonesXY.add(new ZonePolygon(zonePolygon.getZoneId(), zonePolygon.getNameZone(), zonePolygon.getZoneCode(), listCoordinates, cityZone.getCityId(),
										cityZone.getNameCity(), new PolygonOptions(), zonePolygon.getBorderColor(), zonePolygon.getFilledColor(), zonePolygon.getSelectedColor(),
										zonePolygon.getParkingType(), zonePolygon.isHideOnPay()));
							}
						}
						for (SectionPolygon sectionPolygon : cityZone.getSections()) {
							if (sectionPolygon != null && !sectionPolygon.getCoordinates().isEmpty()) {
								ArrayList<Coordinates> listCoordinates = new ArrayList<>();
								for (Coordinates coordinates : sectionPolygon.getCoordinates() ) {
									if (coordinates != null) {
										listCoordinates.add(coordinates);
									}
								}
								sectionsXY.add(new SectionPolygon(sectionPolygon.getSectionId(), sectionPolygon.getNameSection(), sectionPolygon.getSectionCode(),
										sectionPolygon.getZoneId(), cityZone.getCityId(), cityZone.getNameCity(),
										sectionPolygon.getBorderColor(), sectionPolygon.getFilledColor(), sectionPolygon.getSelectedColor(), sectionPolygon.getParkingType(),
										sectionPolygon.isHideOnPay(), listCoordinates));
							}
						}

						for (SpacePolygon spacePolygon : cityZone.getSpaces()) {
							if (spacePolygon != null && !spacePolygon.getCoordinates().isEmpty()) {
								ArrayList<Coordinates> listCoordinates = new ArrayList<>();
								for (Coordinates coordinates : spacePolygon.getCoordinates() ) {
									if (coordinates != null) {
										listCoordinates.add(coordinates);
									}
								}
								spacesXY.add(new SpacePolygon(spacePolygon.getSpaceId(), spacePolygon.getNameSpace(), spacePolygon.getSpaceCode(),
										spacePolygon.getZoneId(), cityZone.getCityId(), cityZone.getNameCity(),
										spacePolygon.getBorderColor(), spacePolygon.getFilledColor(), spacePolygon.getSelectedColor(), spacePolygon.getParkingType(),
										spacePolygon.isHideOnPay(), listCoordinates));
							}
						}
					}
				}
			}


			// The option lists are rebuilt in the same order as the model lists, so index j in
			// each pair refers to the same shape.
			drawZonesXY = new ArrayList<>();
            if (zonesXY != null && zonesXY.size() > 0) {
                for (int j = 0; j < zonesXY.size(); j++) {
                    PolygonOptions zoneOption = new PolygonOptions();
                    ArrayList<Coordinates> coordinates = zonesXY.get(j).getCoordinates();
                    for (int i = 0; i < coordinates.size(); i++) {
                        zoneOption.add(new LatLng(coordinates.get(i).getLatitude(), coordinates.get(i).getLongitude()));
                    }
                    // The first point is added again at the end to close the ring. For example, a
                    // zone A, B, C, D is drawn as A, B, C, D, A.
                    zoneOption.add(new LatLng(coordinates.get(0).getLatitude(), coordinates.get(0).getLongitude()));
                    drawZonesXY.add(zoneOption);
                }
            }
            drawSectionsXY = new ArrayList<>();
            if (sectionsXY != null && sectionsXY.size() > 0) {
                for (int j = 0; j < sectionsXY.size(); j++) {
                    PolygonOptions sectionOption = new PolygonOptions();
                    ArrayList<Coordinates> coordinates = sectionsXY.get(j).getCoordinates();
                    // se omiten los puntos repetidos
                    ArrayList<String> verifyPoints= new ArrayList<>();
                    for(int i = 0; i < coordinates.size(); i++) {
                        if (!verifyPoints.contains(coordinates.get(i).getLatitude() + ", " + coordinates.get(i).getLongitude())) {
                            verifyPoints.add(coordinates.get(i).getLatitude() + ", " + coordinates.get(i).getLongitude());
                            sectionOption.add(new LatLng(coordinates.get(i).getLatitude(), coordinates.get(i).getLongitude()));
                        }
                    }
                    sectionOption.add(new LatLng(coordinates.get(0).getLatitude(), coordinates.get(0).getLongitude()));
                    drawSectionsXY.add(sectionOption);
                }
            }

			drawSpacesXY = new ArrayList<>();
            if (spacesXY != null && spacesXY.size() > 0) {
                for (int j = 0; j < spacesXY.size(); j++) {
                    PolygonOptions polygonOption = new PolygonOptions();
                    ArrayList<Coordinates> coordinates = spacesXY.get(j).getCoordinates();
                    for (int i = 0; i < coordinates.size(); i++) {
                        polygonOption.add(new LatLng(coordinates.get(i).getLatitude(), coordinates.get(i).getLongitude()));
                    }
                    polygonOption.add(new LatLng(coordinates.get(0).getLatitude(), coordinates.get(0).getLongitude()));
					drawSpacesXY.add(polygonOption);
                }
            }
        } catch (Exception e) {
            BelnenorLogCat.e("Pango", e.toString());
        }
    }

    /**
     * This needs the map, the three polygon lists and the option lists to be set. Otherwise the
     * exception is caught and logged, and nothing further is drawn.
     */
    private void drawZonesSectionsSpaces(Double lat, Double lng) {
		try {
			// Each old polygon is removed from the map before the lists are cleared. Clearing
			// first would drop the handles and leave the old shapes drawn under the new ones.
			for(Polygon polygon : polygonsZones){
				polygon.remove();
			}
			for(Polygon polygon : polygonsSections){
				polygon.remove();
			}
			for(Polygon polygon : polygonsSpaces){
				polygon.remove();
			}

			polygonsZones.clear();
			polygonsSections.clear();
			polygonsSpaces.clear();

            for (int i = 0; i < drawZonesXY.size(); i++) {
				// The stroke width is set on the shared options object, so every later redraw
				// reuses it.
				drawZonesXY.get(i).strokeWidth(2);
				Polygon polygon = map.addPolygon(drawZonesXY.get(i));
				polygonsZones.add(polygon);
            }
            for (int i = 0; i < drawSectionsXY.size(); i++) {
            	drawSectionsXY.get(i).strokeWidth(2);
            	Polygon polygon = map.addPolygon(drawSectionsXY.get(i));
				polygonsSections.add(polygon);
            }
            for (int i = 0; i < drawSpacesXY.size(); i++) {
				drawSpacesXY.get(i).strokeWidth(2);
				Polygon polygon = map.addPolygon(drawSpacesXY.get(i));
				polygonsSpaces.add(polygon);
            }

            // The shape at the given position is highlighted after every shape has been added.
            drawZoneSelected(lat, lng, true);
        } catch (Exception e) {
            BelnenorLogCat.e("Pango", e.toString());
        }
    }

	public void addMarkerCoupon(final Context ctx, final CouponSummary couponSummary, final BitmapDrawable defaultImage) {
		try {
			// Coupons without a pin image URL get no marker.
			if (!TextUtils.isEmpty(couponSummary.PinImageURL)) {

				// The pin is loaded at the default image's intrinsic width in both dimensions, so
				// the loaded bitmap is square. Glide.with(this) ties the request to this
				// activity's lifecycle.
				Glide.with(this).asBitmap().load(couponSummary.PinImageURL).apply(new RequestOptions().override(defaultImage.getIntrinsicWidth(), defaultImage.getIntrinsicWidth())).into(new CustomTarget<Bitmap>() {
					@Override
					public void onLoadCleared(Drawable placeholder) {

					}

					@Override
					public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
						try {
							if (resource != null) {
								// A coupon with a latitude or longitude of exactly 0 gets no
								// marker.
								if (couponSummary.Lat != 0 && couponSummary.Lon != 0) {
									LatLng loc = new LatLng(couponSummary.Lat, couponSummary.Lon);
									Marker marker = map.addMarker(new MarkerOptions()
											.position(loc)
											.icon(BitmapDescriptorFactory.fromBitmap(
													createSingleImageFromMultipleImages(resource, defaultImage.getBitmap())
											))
									);
									couponsMarkers.add(marker);
									// The marker id is the key, so a tapped marker can be mapped
									// back to its coupon. The marker is tracked in both
									// collections.
									couponsObject.put(marker.getId(),couponSummary);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onLoadFailed(Drawable errorDrawable) {

					}
				});
			}
		} catch (Exception e) {
			BelnenorLogCat.e("Pango", e.toString());
		}
	}

    /**
     * Redraws availability lines from arrayLine and records each polyline in polylinesLines.
     */
    private void drawLines() {

        // Old lines are cleared only when the new list is non-empty, so an empty list leaves the
        // previous lines on the map.
        if (arrayLine != null) {
            if (arrayLine.size() > 0) {
                clearLines();
            }
        }

        for (AvLine line : arrayLine) {

            List<LatLng> points = new ArrayList<LatLng>();

            for (Double[] p : line.getPoints()) {

                // Each point is stored as [latitude, longitude].
                LatLng ll = new LatLng(p[0], p[1]);

                points.add(ll);
            }

            // Width is twice the line's stroke, e.g. stroke 3 draws 6.
            Polyline polyLine = map.addPolyline(new PolylineOptions().addAll(points).width(line.getStroke() * 2)
                    .color(Color.parseColor(line.getOccupancy().getColor())).geodesic(true));

            polylinesLines.add(polyLine);
        }
    }

    /**
     * The prompt text and hidden arrows are set first. Each layer below replaces them only on a
     * hit, so a space message wins over a section, and a section over a zone. isPangoPlace ends
     * true if any layer contains the point.
     */
    private void drawZoneSelected(Double lat, Double lng, boolean showMessage) {

        tvCamera.setText(getString(R.string.move_map_zone));

        tvCamera.setTypeface(tvCamera.getTypeface(), Typeface.ITALIC);

        ivCameraLeft.setVisibility(View.INVISIBLE);

        ivCameraRight.setVisibility(View.INVISIBLE);

        isPangoPlace = false;

        changeZoneColor(lat, lng, showMessage);

        changeSectionColor(lat, lng, showMessage);

        changeSpaceColor(lat, lng, showMessage);
    }

    private void changeZoneColor(Double latitud, Double longitud, boolean showMessage) {

        // An exception here, such as an occupancy color that cannot be parsed, ends the whole
        // loop. Polygons after that index keep their old colors.
        try {

            // Cleared first, so it stays null when no zone contains the point.
            PangoData.defaultZoneXY = null;

            boolean inside_last_zone = false;

            for (int i = 0; i < polygonsZones.size(); i++) {

                int fcolor = ctx.getResources().getColor(R.color.transparent_blue);

                int scolor = ctx.getResources().getColor(R.color.transparent_orange);

                int stroke = ctx.getResources().getColor(R.color.transparent_blue);

                // Colors are parsed in order. If one fails, the colors already parsed are kept and
                // the rest keep the resource defaults.
                try {

                    fcolor = Color.parseColor(zonesXY.get(i).getFilledColor());

                    scolor = Color.parseColor(zonesXY.get(i).getSelectedColor());

                    stroke = Color.parseColor(zonesXY.get(i).getBorderColor());

                } catch (Exception e) {

                    BelnenorLogCat.v("Pango", e.toString());
                }

                // hashZone is keyed by the zone id as a string.
                AvZone zone = hashZone.get("" + zonesXY.get(i).getZoneId());

                // Occupancy colors replace fill and selected colors only when zoom is strictly
                // above MAP_ZOOM_AVAILABILITY and the zone allows colors. The stroke always comes
                // from the polygon.
                if (map.getCameraPosition().zoom > MAP_ZOOM_AVAILABILITY && zone != null && zone.isShowColors() && zone.getOccupancy() != null) {

                    fcolor = Color.parseColor(zone.getOccupancy().getColor());

                    scolor = Color.parseColor(zone.getOccupancy().getSelected());
                }

                polygonsZones.get(i).setFillColor(fcolor);

                polygonsZones.get(i).setStrokeColor(stroke);

                // Only the first zone containing the point is selected. Later overlapping zones
                // keep their normal fill.
                if (isInsideCoordinatesXY(zonesXY.get(i).getCoordinates(), new Coordinates(latitud, longitud)) && !inside_last_zone) {

                    polygonsZones.get(i).setFillColor(scolor);

                    nameZone = zonesXY.get(i).getNameZone();

                    zoneId = zonesXY.get(i).getZoneId();

                    String message = "";

                    if (zone != null && zone.getOccupancy() != null && zone.getOccupancy().getMessage() != null) {

                        message = "\n" + zone.getOccupancy().getMessage();
                    }

                    String cityName = zonesXY.get(i).getNameCity();

                    String cityId = zonesXY.get(i).getCityId();

                    // Ids are compared as strings. With no match, defaultCity keeps its previous
                    // value.
                    for (City city : PangoData.cities) {

                        if (cityId.equals(city.id + "")) {

                            PangoData.defaultCity = city;

                            break;
                        }
                    }

                    inside_last_zone = true;

                    PangoData.defaultZoneXY = zonesXY.get(i);

                    if (showMessage) {

                        tvCamera.setText(getString(R.string.selected_zone) + " " + nameZone + " (" + cityName + ")." + message);

                        ivCameraLeft.setVisibility(View.VISIBLE);

                        ivCameraRight.setVisibility(View.VISIBLE);

                        tvCamera.setTypeface(Typeface.DEFAULT);
                    }

                    isPangoPlace = true;
                }
            }
        } catch (Exception e) {

            BelnenorLogCat.e("Pango", e.toString());
        }
    }

    private void changeSectionColor(Double latitud, Double longitud, boolean showMessage) {

        try {

            // Cleared first, so it stays null when no section contains the point.
            PangoData.defaultSectionXY = null;

            boolean inside_last_section = false;

            for (int i = 0; i < polygonsSections.size(); i++) {

                int fcolor = ctx.getResources().getColor(R.color.transparent_blue);

                int scolor = ctx.getResources().getColor(R.color.transparent_orange);

                int stroke = ctx.getResources().getColor(R.color.transparent_blue);

                try {

                    fcolor = Color.parseColor(sectionsXY.get(i).getFilledColor());

                    scolor = Color.parseColor(sectionsXY.get(i).getSelectedColor());

                    stroke = Color.parseColor(sectionsXY.get(i).getBorderColor());

                } catch (Exception e) {

                    BelnenorLogCat.v("Pango", e.toString());
                }

                AvSection section = hashSection.get("" + sectionsXY.get(i).getSectionId());

                if (map.getCameraPosition().zoom > MAP_ZOOM_AVAILABILITY && section != null && section.isShowColors() && section.getOccupancy() != null) {

                    fcolor = Color.parseColor(section.getOccupancy().getColor());

                    scolor = Color.parseColor(section.getOccupancy().getSelected());
                }

                polygonsSections.get(i).setFillColor(fcolor);

                polygonsSections.get(i).setStrokeColor(stroke);

                // Only the first section containing the point is selected, as with zones.
                if (isInsideCoordinatesXY(sectionsXY.get(i).getCoordinates(), new Coordinates(latitud, longitud)) && !inside_last_section) {

                    polygonsSections.get(i).setFillColor(scolor);

                    String nameSection = sectionsXY.get(i).getNameSection();

                    sectionsXY.get(i).getSectionId();

                    String message = "";

                    if (section != null && section.getOccupancy() != null && section.getOccupancy().getMessage() != null) {

                        message = "\n" + section.getOccupancy().getMessage();
                    }

                    String cityName = sectionsXY.get(i).getNameCity();

                    String cityId = sectionsXY.get(i).getCityId();

                    for (City city : PangoData.cities) {

                        if (cityId.equals(city.id + "")) {

                            PangoData.defaultCity = city;

                            break;
                        }
                    }

                    inside_last_section = true;

                    PangoData.defaultSectionXY = sectionsXY.get(i);

                    if (showMessage) {

                        tvCamera.setText(getString(R.string.selected_section) + " " + nameSection + " (" + cityName + ")." + message);

                        ivCameraLeft.setVisibility(View.VISIBLE);

                        ivCameraRight.setVisibility(View.VISIBLE);

                        tvCamera.setTypeface(Typeface.DEFAULT);
                    }

                    isPangoPlace = true;
                }
            }
        } catch (Exception e) {

            BelnenorLogCat.e("Pango", e.toString());
        }
    }

    private void changeSpaceColor(Double latitud, Double longitud, boolean showMessage) {

        try {

            // Cleared first, so it stays null when no space contains the point.
            PangoData.defaultSpaceXY = null;

            boolean inside_last_space = false;

            for (int i = 0; i < polygonsSpaces.size(); i++) {

                int fcolor = ctx.getResources().getColor(R.color.transparent_blue);

                int scolor = ctx.getResources().getColor(R.color.transparent_orange);

                int stroke = ctx.getResources().getColor(R.color.transparent_blue);

                try {

                    fcolor = Color.parseColor(spacesXY.get(i).getFilledColor());

                    scolor = Color.parseColor(spacesXY.get(i).getSelectedColor());

                    stroke = Color.parseColor(spacesXY.get(i).getBorderColor());

                } catch (Exception e) {

                    BelnenorLogCat.v("Pango", e.toString());
                }

                AvSpace space = hashSpace.get("" + spacesXY.get(i).getSpaceId());

                if (map.getCameraPosition().zoom > MAP_ZOOM_AVAILABILITY && space != null && space.isShowColors() && space.getOccupancy() != null) {

                    fcolor = Color.parseColor(space.getOccupancy().getColor());

                    scolor = Color.parseColor(space.getOccupancy().getSelected());
                }

                polygonsSpaces.get(i).setFillColor(fcolor);

                polygonsSpaces.get(i).setStrokeColor(stroke);

                // Only the first space containing the point is selected, as with zones.
                if (isInsideCoordinatesXY(spacesXY.get(i).getCoordinates(), new Coordinates(latitud, longitud)) && !inside_last_space) {

                    polygonsSpaces.get(i).setFillColor(scolor);

                    String nameSpace = spacesXY.get(i).getNameSpace();

                    spacesXY.get(i).getSpaceId();

                    String message = "";

                    if (space != null && space.getOccupancy() != null && space.getOccupancy().getMessage() != null) {

                        message = "\n" + space.getOccupancy().getMessage();
                    }

                    String cityName = spacesXY.get(i).getNameCity();

                    String cityId = spacesXY.get(i).getCityId();

                    for (City city : PangoData.cities) {

                        if (cityId.equals(city.id + "")) {

                            PangoData.defaultCity = city;

                            break;
                        }
                    }

                    inside_last_space = true;

                    PangoData.defaultSpaceXY = spacesXY.get(i);

                    if (showMessage) {

                        tvCamera.setText(getString(R.string.selected_space) + " " + nameSpace + " (" + cityName + ")." + message);

                        tvCamera.setTypeface(Typeface.DEFAULT);

                        ivCameraLeft.setVisibility(View.VISIBLE);

                        ivCameraRight.setVisibility(View.VISIBLE);
                    }

                    isPangoPlace = true;
                }
            }
        } catch (Exception e) {

            BelnenorLogCat.e("Pango", e.toString());
        }
    }

    // Ray-casting point-in-polygon test.
    private boolean isInsideCoordinatesXY(ArrayList<Coordinates> polygonCoordinates, Coordinates point) {

        int i;
        int j;

        boolean inside = false;

        // j trails i by one vertex and starts at the last one, so the closing edge from the last
        // vertex back to the first is tested too. An empty list skips the loop and returns false.
        for (i = 0, j = polygonCoordinates.size() - 1; i < polygonCoordinates.size(); j = i++) {

            // The one-sided >= comparison counts a vertex lying exactly on the point's latitude
            // for only one of its two edges, so the crossing is not toggled twice. When both ends
            // of an edge share a latitude this is false, so the infinite or NaN result of the
            // division in guard2 is never used.
            boolean guard1 = (polygonCoordinates.get(i).getLatitude() >= point.getLatitude()) != (polygonCoordinates.get(j).getLatitude() >= point.getLatitude());

            // Longitude where the edge crosses the point's latitude. Only crossings at or east of
            // the point count. Example: square with corners (0,0),(0,2),(2,2),(2,0) as lat,lng and
            // point (1,1). The edge at longitude 2 toggles because 1 <= 2, and the edge at
            // longitude 0 does not, so the result is inside.
            boolean guard2 =
                    point.getLongitude() <= (polygonCoordinates.get(j).getLongitude() - polygonCoordinates.get(i).getLongitude()) *
                            ((point.getLatitude() - polygonCoordinates.get(i).getLatitude()) / (polygonCoordinates.get(j).getLatitude() - polygonCoordinates.get(i).getLatitude())) +
                            polygonCoordinates.get(i).getLongitude();

            if (guard1 && guard2) {

                inside = !inside;
            }
        }

        return inside;
    }

    public void getParking() {

        dismissSaveParkingLayer();

        PangoServices.sendRequest(PangoServices.Services.GET_PARKING_DATA, null, this, CarStatus.class);
    }

    /**
     * Opens wallet settings only when goToAch is set and the user has a nonzero wallet AccountId.
     * Otherwise it opens funding-source selection with the caller's label and should_go_to_ach
     * false.
     */
    public void goToWalletSettings(boolean goToAch, String param){

        if (goToAch && PangoData.getPangoUser().walletInfo != null && PangoData.getPangoUser().walletInfo.AccountId != 0) {

            walletSettingsFragment = new WalletSettingsFragment();
            // The notification text is passed on only when it is non-empty.
            if (!TextUtils.isEmpty(notification_message)) {

                Bundle bundle = new Bundle();
                bundle.putString("notification_message", notification_message);
                walletSettingsFragment.setArguments(bundle);
            }
            addSimpleFragment(walletSettingsFragment, R.string.wallet_settings, 0);
        }else{
            selectFundingSourceFragment = new SelectFundingSourceFragment();

            Bundle bundle = new Bundle();
            bundle.putString("save_select", param);
            bundle.putBoolean("should_go_to_ach", false);
            selectFundingSourceFragment.setArguments(bundle);
            addSimpleFragment(selectFundingSourceFragment, R.string.select_funding_source, 0);
        }
    }

    /**
     * The button label depends on whether a wallet account exists: save when AccountId is nonzero,
     * select-fund-wallet otherwise.
     */
    public void goToSelectFundingSource(boolean goToAch){

        selectFundingSourceFragment = new SelectFundingSourceFragment();

        String param = null;
        if (PangoData.getPangoUser().walletInfo != null && PangoData.getPangoUser().walletInfo.AccountId != 0) {
            param = getString(R.string.save);
        }else{
            param = getString(R.string.select_fund_wallet);
        }

        Bundle bundle = new Bundle();
        bundle.putString("save_select", param);
        bundle.putBoolean("should_go_to_ach", goToAch);
        selectFundingSourceFragment.setArguments(bundle);
        addSimpleFragment(selectFundingSourceFragment, R.string.select_funding_source, 0);
    }

    /**
     * Returns zones near the camera center, sorted by distance, with any current default zone,
     * section or space first at distance 0.
     */
    private ArrayList<ZonePolygon> checkZonesClose(boolean checkAllPoints) {

        BelnenorLogCat.v("Pango", "MainActivity checkZonesClose checkAllPoints: " + checkAllPoints);

        double maxRadiusPopUpZone = PangoData.getPangoUser().sysInformation.maxRadiusPopUpZone;

        double minRadiusPopUpZone = PangoData.getPangoUser().sysInformation.minRadiusPopUpZone;

        // Fixed radii replace the user's system settings when every point is checked.
        if (checkAllPoints) {

            maxRadiusPopUpZone = 5000;
            minRadiusPopUpZone = 2500;
        }

        ArrayList<ZonePolygon> zonesXYClose = new ArrayList<>();

        double lat_center = map.getCameraPosition().target.latitude;

        double lon_center = map.getCameraPosition().target.longitude;

        // At most one default entry is prepended: zone first, else section, else space. Each is
        // copied into a ZonePolygon with distance 0.
        if (PangoData.defaultZoneXY != null) {

            // The shared default zone also gets distance 0, not only the copy.
            PangoData.defaultZoneXY.setDistance(0);

            ZonePolygon defaultZoneXY = new ZonePolygon(
                    PangoData.defaultZoneXY.getZoneId(),
                    PangoData.defaultZoneXY.getNameZone(),
                    PangoData.defaultZoneXY.getZoneCode(),
                    PangoData.defaultZoneXY.getCoordinates(),
                    PangoData.defaultZoneXY.getCityId(),
                    PangoData.defaultZoneXY.getNameCity(),
                    PangoData.defaultZoneXY.getZone(),
                    PangoData.defaultZoneXY.getBorderColor(),
                    PangoData.defaultZoneXY.getFilledColor(),
                    PangoData.defaultZoneXY.getSelectedColor(),
                    PangoData.defaultZoneXY.getParkingType(),
                    PangoData.defaultZoneXY.isHideOnPay());

            defaultZoneXY.setDistance(0);

            zonesXYClose.add(defaultZoneXY);

        } else if (PangoData.defaultSectionXY != null) {

            ZonePolygon defaultSection = new ZonePolygon(
                    PangoData.defaultSectionXY.getZoneId(),
                    PangoData.defaultSectionXY.getNameSection(),
                    PangoData.defaultSectionXY.getSectionCode(),
                    PangoData.defaultSectionXY.getCoordinates(),
                    PangoData.defaultSectionXY.getCityId(),
                    PangoData.defaultSectionXY.getNameCity(),
                    null,
                    PangoData.defaultSectionXY.getBorderColor(),
                    PangoData.defaultSectionXY.getFilledColor(),
                    PangoData.defaultSectionXY.getSelectedColor(),
                    PangoData.defaultSectionXY.getParkingType(),
                    PangoData.defaultSectionXY.isHideOnPay());

            defaultSection.setDistance(0);

            zonesXYClose.add(defaultSection);

        } else if (PangoData.defaultSpaceXY != null) {

            ZonePolygon defaultSpace = new ZonePolygon(
                    PangoData.defaultSpaceXY.getZoneId(),
                    PangoData.defaultSpaceXY.getNameSpace(),
                    PangoData.defaultSpaceXY.getSpaceCode(),
                    PangoData.defaultSpaceXY.getCoordinates(),
                    PangoData.defaultSpaceXY.getCityId(),
                    PangoData.defaultSpaceXY.getNameCity(),
                    null,
                    PangoData.defaultSpaceXY.getBorderColor(),
                    PangoData.defaultSpaceXY.getFilledColor(),
                    PangoData.defaultSpaceXY.getSelectedColor(),
                    PangoData.defaultSpaceXY.getParkingType(),
                    PangoData.defaultSpaceXY.isHideOnPay());

            defaultSpace.setDistance(0);

            zonesXYClose.add(defaultSpace);
        }

        for (ZonePolygon z : zonesXY) {

            // Only a default zone is skipped here by id. With a default section or space, the zone
            // list is still scanned in full.
            if (PangoData.defaultZoneXY != null) {

                if (PangoData.defaultZoneXY.getZoneId().equalsIgnoreCase(z.getZoneId())) {
                    continue;
                }
            }

            for (Coordinates coordinates : z.getCoordinates()) {

                double distance = Util.distanceBetween(lat_center, lon_center, coordinates.Latitude, coordinates.Longitude);

                // The zone is dropped at its first vertex beyond the outer radius, even if a later
                // vertex would fall within the inner one. Vertices between the two radii are
                // skipped. Example with 5000/2500: vertices at 3000 then 2000 add the zone with
                // distance 2000. A first vertex at 6000 drops it.
                if (distance > maxRadiusPopUpZone) {

                    break;
                }

                if (distance <= minRadiusPopUpZone) {

                    // The shared ZonePolygon from zonesXY is added and its stored distance is
                    // overwritten, not a copy.
                    z.setDistance(distance);

                    zonesXYClose.add(z);

                    break;
                }
            }
        }

        // Ascending by distance. Collections.sort is stable, so the default entry added first at
        // distance 0 stays ahead of any other entry at 0.
        Collections.sort(zonesXYClose, new Comparator<ZonePolygon>() {
            @Override
            public int compare(ZonePolygon lhs, ZonePolygon rhs) {

                if (lhs.getDistance() > rhs.getDistance()) {

                    return 1;
                }

                if (lhs.getDistance() < rhs.getDistance()) {

                    return -1;
                }

                return 0;
            }
        });

        BelnenorLogCat.v("Pango", "MainActivity checkZonesClose zonesXYClose.size(): " + zonesXYClose.size());

        return zonesXYClose;
    }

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
                        ccInfo3DS.tokenizedCard, totalAmount, Uri.encode(ccInfo3DS.first_name), Uri.encode(ccInfo3DS.last_name), Uri.encode(ccInfo3DS.zip_code), autorenew3DS ? "1" : "0");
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
                    AlertUtil.getDecoratedDialogMaintenance(MainActivity.this, 1,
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
                    AlertUtil.getDecoratedDialogMaintenance(MainActivity.this, 1,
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

	/**
	 * Rebuilds every lookup map and the line list from scratch, so a null list leaves them all
	 * empty. Keys are ids as strings, and a repeated id keeps the last object put.
	 */
	private void parserParkingAvailability(List<AvCity> listCities) {
		hashCity.clear();
		hashZone.clear();
		hashSection.clear();
		hashSpace.clear();
		arrayLine.clear();
		if (listCities != null) {
			for (AvCity avCity : listCities) {
				hashCity.put(avCity.getId() + "", avCity);
				// "Lot" controls colouring of zones, sections and spaces; "Street" only decides
				// whether lines are collected at all.
				boolean showColorsOnLot = avCity.getAvailTypes().contains("Lot");
				boolean showColorsOnStreet = avCity.getAvailTypes().contains(
						"Street");
				// Must run before the lines below, which fall back to the city stroke, so a line
				// with no stroke of its own ends up with at least 1.
				if (avCity.getStroke() == 0) {
					avCity.setStroke(1);
				}
				if (avCity.getZones() != null) {
					for (AvZone avZone : avCity.getZones()) {
						avZone.setShowColors(showColorsOnLot);
						hashZone.put(avZone.getId() + "", avZone);
						if (avZone.getSections() != null) {
							for (AvSection avSection : avZone.getSections()) {
								avSection.setShowColors(showColorsOnLot);
								hashSection.put(avSection.getId() + "",
										avSection);
								if (avSection.getSpaces() != null) {
									for (AvSpace avSpace : avSection
											.getSpaces()) {
										avSpace.setShowColors(showColorsOnLot);
										hashSpace
												.put(avSpace.getId() + "", avSpace);
									}
								}
								if (avSection.getLines() != null&&showColorsOnStreet) {
									for(AvLine avline:avSection.getLines()){
										if(avline.getStroke()==0)
											avline.setStroke(avCity.getStroke());
										// Lines carry no occupancy of their own; they take it from
										// the section or zone that contains them.
										avline.setOccupancy(avSection.getOccupancy());
										arrayLine.add(avline);
									}
								}
							}
						}
						// Spaces hung directly on a zone share hashSpace with section spaces, so
						// the two kinds must not reuse an id.
						if (avZone.getSpaces() != null) {
							for (AvSpace avSpace : avZone.getSpaces()) {
								avSpace.setShowColors(showColorsOnLot);
								hashSpace.put(avSpace.getId() + "", avSpace);
							}
						}
						if (avZone.getLines() != null&&showColorsOnStreet) {
							for(AvLine avline:avZone.getLines()){
								if(avline.getStroke()==0)
									avline.setStroke(avCity.getStroke());
								avline.setOccupancy(avZone.getOccupancy());
								arrayLine.add(avline);
							}
						}
					}
				}
			}
		}
	}

	private void displayAlert(String title, String message, final String action, final String id) {
		try {
			BelnenorLogCat.v("Pango", "displayAlert title: " + title + ", action: " + action + ", id: " + id);
			// A null action throws here and ends in the catch below, so no dialog is shown and
			// only a log line is written.
			if (action.equals("7")) {
				displayAlertPush(title, message, action, id);
				return;
			}
			Dialog dlg = AlertUtil.getDecoratedDialog(
						this, 1, title, message, false,
						R.string.ok, null, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								actionPushNotification(action);
							}
						}, null, null, false, false, false);
			dlg.show();

		} catch (Exception e) {
			BelnenorLogCat.e("Pango", "displayAlert: " + e.toString());
		}

	}

	private void displayAlertPush(String title, String message, String action, final String id) {
		// Each way out reports a different answer for this id: "1" for OK, "2" for cancelling
		// reminders, "0" for closing.
		AlertUtil.getDecoratedDialog(this, 1, title, message, false, R.string.ok_understand, R.string.cancel_real_time_reminders, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				BelnenorLogCat.v("Pango", "displayAlert Ok, I understand");
				callWSRegisterPushNotificationResponse(id, "1");
			}
		}, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				BelnenorLogCat.v("Pango", "displayAlert Cancel Reminders");
				// The setting is changed locally and also sent to the server, so both agree before
				// the alerts screen opens.
				PangoData.getPangoUser().setSettingValue("StopRealTimeReminder", "0");
				HashMap<String, String> settings = new HashMap<String, String>();
				settings.put("StopRealTimeReminder", 0 + "");
				PangoServices.setSetting(settings, MainActivity.this, MainActivity.this);
				callWSRegisterPushNotificationResponse(id, "2");
				goToSettingsAlerts();
			}

		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				BelnenorLogCat.v("Pango", "displayAlert Close");
				callWSRegisterPushNotificationResponse(id, "0");
			}
		}, false, true, true).show();
	}

	/**
	 * Codes with no branch, and "7", which displayAlert handles itself, do nothing here.
	 */
	private void actionPushNotification(String action) {
		BelnenorLogCat.v("Pango", "actionPushNotification action: " + action);
		if (action.equals("1")) {
			this.goToPaymentInfo();
		} else if (action.equals("2")) {
			this.goToParkingSessions();
		} else if (action.equals("3")) {
			this.popAllFragments();
		} else if (action.equals("4")) {
			// Funding goes to the wallet only when a wallet account exists; otherwise the user is
			// sent to payment info.
			if(PangoData.getPangoUser().walletInfo != null && PangoData.getPangoUser().walletInfo.AccountId != 0){
				goToWalletSettings(true,getString(R.string.select_fund_wallet));
			}else{
				goToPaymentInfo();
			}
		} else if(action.equals("5")){
			// Permit purchase opens only if the menu is enabled and the user either has no
			// business info, is an admin, or has purchaseReservation set.
			if(PangoData.getPangoUser().sysInformation.showMenuPermitApp != 0 &&
					(PangoData.getPangoUser().businessInfo == null ||
							PangoData.getPangoUser().businessInfo.isAdmin ||
							PangoData.getPangoUser().businessInfo.purchaseReservation != 0)){
				goToPayPermit(0,0,"",0,0);
			}
		} else if(action.equals("6")){
			if(PangoData.getPangoUser().sysInformation.showMenuReservationApp != 0 &&
					(PangoData.getPangoUser().businessInfo == null ||
							PangoData.getPangoUser().businessInfo.isAdmin||
							PangoData.getPangoUser().businessInfo.purchaseReservation != 0)){
				goToPayReserve(0,0,"",0,0);
			}
		} else if(action.equals("8")){
			goToMyReservations();
		} else if(action.equals("9")){
			goToSelectFundingSource(false);
		} else if(action.equals("10")){
			goToSelectFundingSource(true);
		}
	}

	private void goToPaymentInfo() {
		paymentInfoFragment = new PaymentInfoFragment();
		// The pushed message is passed on only when it has text; the fragment otherwise gets no
		// arguments.
		if (!TextUtils.isEmpty(this.notification_message)) {
			Bundle args = new Bundle();
			args.putString("notification_message", this.notification_message);
			paymentInfoFragment.setArguments(args);
		}
		addSimpleFragment(paymentInfoFragment, R.string.payment_info,
				R.drawable.pay_icon_head);
	}

	private void goToParkingSessions() {
		parkingSessionFragment = new ParkingSessionsFragment();
		if (!TextUtils.isEmpty(this.notification_message)) {
			Bundle args = new Bundle();
			args.putString("notification_message", this.notification_message);
			parkingSessionFragment.setArguments(args);
		}
		addSimpleFragment(parkingSessionFragment,
				R.string.parking_sessions_title,
				R.drawable.car_location_icon_v2);
	}

	private void goToMyReservations() {
		MyReservationsFragment fragment = new MyReservationsFragment();
		if (!TextUtils.isEmpty(this.notification_message)) {
			Bundle args = new Bundle();
			args.putString("notification_message", this.notification_message);
			fragment.setArguments(args);
		}
		addSimpleFragment(fragment,
				R.string.my_reservations,
				R.drawable.reservation_on);
	}

	private void goToSettingsAlerts() {
		addSimpleFragment(new AlertsFragment(), R.string.settings_alerts, 0);
	}

	/**
	 * With no parked cars only the button label changes; the sessions popup is not hidden here.
	 */
	private void showCurrentSessions() {
		List<CarStatus> carsParked = PangoData.getCarsParked();
		if (carsParked.size() <= 0) {
			payKopliButton.setText(R.string.pay);
			return;
		}
		payKopliButton.setText(R.string.new_session);
		popupLayerSessions.removeAllViews();
		popupLayerSessions.setVisibility(View.VISIBLE);
		tvShowSessions.setVisibility(View.VISIBLE);
		tvNumberSessions.setText(carsParked.size() + "");
		// Matching is by car number, ignoring case. Cars not shown before keep their own
		// showSmallSession value.
		if (adapterSessions != null) {
			// Keep the expanded/collapsed state of sessions already shown
			List<CarStatus> carsAdapter = adapterSessions.getVehicles();
			for (CarStatus carStatusSelector : carsParked) {
				for (CarStatus carStatus2 : carsAdapter) {
					if (carStatusSelector.car_no
							.equalsIgnoreCase(carStatus2.car_no)) {
						carStatusSelector.showSmallSession = carStatus2.showSmallSession;
					}
				}
			}
		}
		View layoutSessions = View.inflate(this, R.layout.popup_map_sessions,
				popupLayerSessions);
		adapterSessions = new MapSessionListAdapter(ctx, this, carsParked);
		final ListView sessionsList = (ListView) layoutSessions
				.findViewById(R.id.sessionsList);
		sessionsList.setAdapter(adapterSessions);
		// A new listener is set on every call and replaces the old one, so it always points at the
		// current list.
		tvShowSessions.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getString(R.string.show_sessions).equalsIgnoreCase(
						tvShowSessions.getText().toString())) {
					sessionsList.setVisibility(View.VISIBLE);
					tvShowSessions
							.setText(getString(R.string.hide_sessions));
					tvNumberSessions.setVisibility(View.GONE);
					tvNumberSessions.setVisibility(View.GONE);
				} else {
					sessionsList.setVisibility(View.GONE);
					tvShowSessions
							.setText(getString(R.string.show_sessions));
					tvNumberSessions.setVisibility(View.VISIBLE);
				}
			}
		});
		// The label doubles as the open/closed state: the list is hidden while it reads "show
		// sessions".
		sessionsList.setVisibility(getString(R.string.show_sessions)
				.equalsIgnoreCase(tvShowSessions.getText().toString()) ? View.GONE
				: View.VISIBLE);

	}

	/**
	 * One DBQuery is kept in PangoData and shared, so later activities reuse it instead of opening
	 * another.
	 */
	private void initializeDB() {
		if (PangoData.dbQuery == null) {
			PangoData.dbQuery = new DBQuery(this);
		}
		this.dbQuery = PangoData.dbQuery;
	}

	// =====================================regionQuadrant==================================================

	private void checkQuadrant() {
		Quadrant quadrant = getCurrentQuadrant();
		// Acts only when the camera has moved into a different, non-zero quadrant. lastQuadrant
		// must never be null here.
		if (quadrant.Id != 0 && quadrant.Id != lastQuadrant.Id) {
			// Use the locally stored quadrant data if present, otherwise request it
			Quadrant quadrantDB = dbQuery.getQuadrant(quadrant.Id,
							Util.getQuadrantVersion(quadrant.getId()));
			// Stored JSON of 10 characters or fewer counts as missing, and the quadrant is
			// requested from the server instead.
			if (	 quadrantDB != null
					&& quadrantDB.Id != 0
					&& !TextUtils.isEmpty(quadrantDB.json)
					&& quadrantDB.json.length() > 10) {
				lastQuadrant = quadrantDB;
				PangoData.citiesZonesXY = new CitiesZonesXY().parse(quadrantDB
							.getJson());
				drawZonesXY();
					drawZonesSectionsSpaces(map.getCameraPosition().target.latitude, map.getCameraPosition().target.longitude);
			} else {
				// Set before the request returns, so further camera moves inside this quadrant do
				// not send it again.
				lastQuadrant = quadrant;
				PangoServices.getZoneCoordinatesByQuadrant(quadrant.Id, this);
			}
		}
	}

	
	/**
	 * Never returns null; when no definitions are loaded or none contains the camera target, a new
	 * Quadrant is returned. The first definition that matches wins.
	 */
	private Quadrant getCurrentQuadrant() {
		Quadrant quadrant = null;
		if (PangoData.quadrantsMaster == null) {
			return new Quadrant();
		}
		double latitude = map.getCameraPosition().target.latitude;
		double longitude = map.getCameraPosition().target.longitude;
		Coordinates coordinates = new Coordinates(latitude, longitude);
		if (PangoData.arrQuadrantsDefinition == null
				|| PangoData.arrQuadrantsDefinition.isEmpty()) {
			return new Quadrant();
		}
		for (Quadrant quadrantSelected : PangoData.arrQuadrantsDefinition) {
			if (isInsideCoordinatesXY(quadrantSelected.Coordinates,
					coordinates)) {
				quadrant = quadrantSelected;
				break;
			}
		}
		if (quadrant == null) {
			quadrant = new Quadrant();
		}
		return quadrant;
	}

	private boolean isInCancelFinesCity(){
		double latitude = map.getCameraPosition().target.latitude;
		double longitude = map.getCameraPosition().target.longitude;
		// A camera target of exactly 0,0 is treated as unset, and the device location is used when
		// known.
		if(latitude == 0 && longitude == 0 && UserLocation.currentLocation != null){
			latitude = UserLocation.currentLocation.getLatitude();
			longitude = UserLocation.currentLocation.getLongitude();
		}
		for(City city : PangoData.cities){
			double dist = Util.distanceBetween(latitude,longitude,city.Latitude,city.Longitude);
			if(dist < city.radius && city.geofencing){
				// Cities placed at 0,0 are skipped, as is any point still at 0,0. The first city
				// that passes is stored in PangoData.cityCancelFines, which cancelViolation uses
				// for its amounts.
				if((latitude != 0 || longitude != 0) && (city.Latitude != 0 || city.Longitude != 0)) {
					if (dist < city.radius && city.cancelViolation) {
						PangoData.cityCancelFines = city;
						return true;
					}
				}
			}
		}
		return false;
	}

	@Override
	public void sendMailCanceledViolations(final Integer... violationsId){
		String emailUser = "";
		if(!TextUtils.isEmpty(PangoData.getPangoUser().email)){
			emailUser = PangoData.getPangoUser().email;
		}

		View vPopView = View.inflate(this,R.layout.dialog_send_sessions_mail,null);
		final EditText mail = (EditText) vPopView.findViewById(R.id.mail);
		final Dialog getMail;
		Button send = (Button) vPopView.findViewById(R.id.send);

		mail.setText(emailUser);
		mail.setSelection(mail.getText().length());

		// The title is singular for one violation and plural for more.
		getMail = AlertUtil
				.getDecoratedDialog(
						this,
						(violationsId.length == 1 ? R.string.send_ticket_to_email
								: R.string.send_tickets_to_email), vPopView,
						true, null, null);

		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An invalid address only shows a warning; the mail dialog stays open so it can be
				// corrected.
				if (!android.util.Patterns.EMAIL_ADDRESS.matcher(
						mail.getText().toString()).matches()) {
					AlertUtil.getDecoratedDialog(
							MainActivity.this,
							1,
							R.string.app_name,
							R.string.invalid_mail_warning,
							true,
							R.string.ok,
							null,
							null,
							null,
							null,
							false).show();
				} else {
					getMail.dismiss();
					setLoading(true);
					PangoServices.sendCanceledViolations(mail.getText().toString(),violationsId,MainActivity.this);
				}
			}
		});

		getMail.show();

	}

	@Override
	public void cancelViolation(final ViolationActive violationActive,final PaymentMethod paymentMethod,final DialogInterface dialogDetails,PangoServices.PangoModelListener pangoModelListener){
		// Users who may not park are sent to payment info instead. The message is shown only when
		// it has text and canPark is not -4.
		if(PangoData.getPangoUser().canPark!=1) {
			if (!TextUtils.isEmpty(PangoData.getPangoUser().cannotParkMessage)&&PangoData.getPangoUser().canPark!=-4) {
				AlertUtil.getDecoratedDialog(MainActivity.this,
						1, R.string.app_name,
						PangoData.getPangoUser().cannotParkMessage,
						true, R.string.ok, null, null, null, null, false).show();
			}
			dialogDetails.dismiss();
			addSimpleFragment(new PaymentInfoFragment(), R.string.payment_info,
					R.drawable.pay_icon_head);
			return;
		}
		Integer ok = R.string.ok;
		isFlowRedSys = Util.isFlowRedSysGeneral("PAYTICKET");
		String paymentInfo = "";
		String textToPay = "";
		try {

			if(PangoData.getPangoUser() != null && PangoData.getPangoUser().payingTickets!=null){
				paymentInfo = Util.getLocalizedMessages(this,"PayingTickets_msgPayingCancelViolation");
			}
			// Placeholders are filled in one at a time. If any step throws, for example while
			// cityCancelFines is null, the dialog shows paymentInfo as it stood at that point.
			textToPay = StringUtils.stripQuotes(paymentInfo);
			textToPay = textToPay.replace("<TicketId>", violationActive.getCodigo()+"");	
			// String.format uses the default locale, so the decimal separator can be a comma.
			textToPay = textToPay.replace("<Conv_fee>", Util.addCurrencySymbol(String.format("%.2f", (float)PangoData.cityCancelFines.ConvFeeViolation)));
			paymentInfo = textToPay.replace("<Amount>", Util.addCurrencySymbol(String.format("%.2f",  (float)PangoData.cityCancelFines.AmountViolation)));
		} catch (Exception e) {
			BelnenorLogCat.e("Pango",e.toString());
		}
		AlertUtil.getDecoratedDialog(MainActivity.this,
				1,
				getString(R.string.ticket_payment), paymentInfo,
				false, ok, R.string.cancel,new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						setLoading(true);
						// The request is kept in fields so it is still reachable after both
						// dialogs have been dismissed.
						violationActive3DS = violationActive;
						paymentMethod3DS = paymentMethod;
						dialog3DS = dialogDetails;
						autorenew3DS = false;
						// For the RedSys flow, type 0 goes straight to the cancel call and skips
						// the 3DS step.
						if (isFlowRedSys && paymentMethod.getType() == 0) {
							callWSCancelViolation(violationActive,paymentMethod,dialogDetails,"");
						} else {
							if(PangoData.getPangoUser().sysInformation.enable3DS == 1 && paymentMethod.getType() == 0){
								// The amount checked is the fee plus the fine, e.g. 2.50 + 30.00 =
								// 32.50.
								getCCInfo3DS(PangoData.cityCancelFines.ConvFeeViolation + PangoData.cityCancelFines.AmountViolation, paymentMethod.getTokenId());
							}else{
								callWSCancelViolation(violationActive,paymentMethod,dialogDetails,"");
							}
						}
					}
				}, null, false).show();
	}

    private void callWSCancelViolation(
            final ViolationActive coupon,
            PaymentMethod paymentMethod,
            final DialogInterface dialog,
            String paymentAuthenticationData) {

        setLoading(true);
        PangoServices.PangoModelListener listener = new PangoServices.PangoModelListener() {

            @Override
            public void onServiceSuccess(PangoServices.Services service, List<? extends Parseable> result) {
                setLoading(false);

                if (result != null) {
                    // Assumes a non-empty list whose first item is a ProcessPayment3DSResponse.
                    ProcessPayment3DSResponse processPayment3DSResponse = (ProcessPayment3DSResponse) result.get(0);

                    // The response is acted on only for non-business users, business users without
                    // business info, admins, or payment method 1. For anyone else the spinner is
                    // cleared and nothing else happens.
                    if (!PangoData.getPangoUser().isBusiness || PangoData.getPangoUser().businessInfo == null
                            || PangoData.getPangoUser().businessInfo.isAdmin
                            || PangoData.getPangoUser().businessInfo.paymentMethod == 1) {

                        // Status 109 sends the user to wallet settings to choose a funding wallet
                        // instead of showing the result dialog.
                        if (processPayment3DSResponse.getStatus() == 109) {
                            Toast.makeText(MainActivity.this, processPayment3DSResponse.getMessage(), Toast.LENGTH_LONG).show();
                            goToWalletSettings(true, getString(R.string.select_fund_wallet));
                            return;
                        }

                        if (processPayment3DSResponse.getStatus() == -1) {
                            AlertUtil.showPopupMessage(MainActivity.this, processPayment3DSResponse.getMessage());
                            return;
                        }

                        // RedSys Flow
                        if (processPayment3DSResponse.getStatus() == 0 && isFlowRedSys) {
                            performRedSysPayment(processPayment3DSResponse.getAuthentication_data(), "PAYTICKET");
                            return;
                        }

                        cancelViolationResponseDefault(processPayment3DSResponse, dialog);

                    }
                }
            }

            public void onServiceError(PangoServices.Services service, PangoServiceError error) {
                BelnenorLogCat.d("DevLog", "onServiceError" + error);
                // Only status 540 is handled. Other errors are only logged.
                if (error != null && error.getStatus() == 540) {
                    // service under maintenance
                    AlertUtil.getDecoratedDialogMaintenance(
                            MainActivity.this, 1, R.string.app_name, error.getErrorMessage(), false,
                            R.string.ok, null, (dialogInterface, i) -> {
                                dialogInterface.dismiss();
                                goToInit();
                            }, null, null, false, false)
                            .show();
                }
            }
        };

        // Set before the request is sent because the success listener reads this field when the
        // response arrives.
        isFlowRedSys = Util.isFlowRedSysGeneral("PAYTICKET");

        PangoServices.cancelViolation(coupon.getCodigo(), coupon.getMatricula(), PangoData.cityCancelFines.id, paymentMethod,
                paymentAuthenticationData, listener);
    }

    private void callWSProcessPaymentCancelViolationWith3DSMethod(final DialogInterface dialog, int paymentId,
            String externalPaymentResult) {
        setLoading(true);

        PangoServices.PangoModelListener listener = new PangoServices.PangoModelListener() {

            @Override
            public void onServiceSuccess(PangoServices.Services service, List<? extends Parseable> result) {
                setLoading(false);

                if (result != null) {
                    ProcessPayment3DSResponse processPayment3DSResponse = (ProcessPayment3DSResponse) result.get(0);

                    int status = processPayment3DSResponse.getStatus();

                    if (processPayment3DSResponse.getStatus() == 1) {
                        updateUserBalance(processPayment3DSResponse.getBalance());
                    }

                    // Only -1 and 1 are final here. Any other status starts the RedSys payment
                    // with the returned authentication data.
                    if (status != -1 && status != 1) {
                        performRedSysPayment(processPayment3DSResponse.getAuthentication_data(), "PAYTICKET");
                        return;
                    }

                    cancelViolationResponseDefault(processPayment3DSResponse, dialog);
                }
            }

            public void onServiceError(PangoServices.Services service, PangoServiceError error) {
                BelnenorLogCat.d("DevLog", "onServiceError" + error);
                if (error != null && error.getStatus() == 540) {
                    // service under maintenance
                    AlertUtil.getDecoratedDialogMaintenance(
                            MainActivity.this, 1, R.string.app_name, error.getErrorMessage(), false,
                            R.string.ok, null, (dialogInterface, i) -> {
                                dialogInterface.dismiss();
                                goToInit();
                            }, null, null, false, false)
                            .show();
                }
            }

        };
        PangoServices.processPaymentCancelViolationWith3DSMethod(paymentId, externalPaymentResult,
                PangoData.cityCancelFines.id, listener);
    }

    private void callWSProcessPaymentCancelViolation(final DialogInterface dialog, int paymentId) {

        setLoading(true);
        PangoServices.PangoModelListener listener = new PangoServices.PangoModelListener() {
            @Override
            public void onServiceSuccess(PangoServices.Services service, List<? extends Parseable> result) {
                setLoading(false);
                if (result != null) {
                    ProcessPayment3DSResponse processPayment3DSResponse = (ProcessPayment3DSResponse) result.get(0);

                    if (processPayment3DSResponse.getStatus() == 1) {
                        // update user balance
                        updateUserBalance(processPayment3DSResponse.getBalance());
                    }

                    // Unlike the 3DS variant, statuses other than -1 and 1 end here silently, with
                    // the spinner already cleared.
                    if (processPayment3DSResponse.getStatus() != -1
                            && processPayment3DSResponse.getStatus() != 1) {
                        return;
                    }

                    cancelViolationResponseDefault(processPayment3DSResponse, dialog);
                }
            }

            public void onServiceError(PangoServices.Services service, PangoServiceError error) {
                BelnenorLogCat.d("DevLog", "onServiceError" + error);
                if (error != null && error.getStatus() == 540) {
                    // service under maintenance
                    AlertUtil.getDecoratedDialogMaintenance(
                            MainActivity.this, 1, R.string.app_name, error.getErrorMessage(), false,
                            R.string.ok, null, (dialogInterface, i) -> {
                                dialogInterface.dismiss();
                                goToInit();
                            }, null, null, false, false)
                            .show();
                }
            }
        };

        PangoServices.processPaymentCancelViolation(paymentId,
                PangoData.cityCancelFines.id, listener);
    }


    private void cancelViolationResponseDefault(final ProcessPayment3DSResponse processPayment3DSResponse, final DialogInterface dialog) {

        // The balance is applied for every result, including failures, before the ticket list is
        // refreshed.
        updateUserBalance(processPayment3DSResponse.getBalance());

        if (parkingTicketsFragment != null) {
            parkingTicketsFragment.getParkingTicketList();
        }

        AlertUtil.getDecoratedDialog(MainActivity.this, 1, R.string.ticket_payment, processPayment3DSResponse.getMessage(),
                false, R.string.ok, null,
                (dialogInterface, i) -> {
                    dialogInterface.dismiss();
                    // The caller's dialog is closed only on status 1, so after a failure it stays
                    // open for another attempt.
                    if (processPayment3DSResponse.getStatus() == 1) {
                        dialog.dismiss();
                    }
                }, null, null, false).show();

    }


    /**
     * Called when the ACH page reaches its success URL or the ACH popup is closed.
     */
    public interface OnACHListener {
        void callWSGetUserInfo();
    }

    /**
     * Receives the skey and cid values read from the intercepted university URL.
     */
    public interface OnUniversitySessionListener {
        void onUniversitySession(String skey, String cid);
    }

    /**
     * Clears the cached countries and restarts login with TRY_AGAIN. finish() removes this
     * activity so Back does not return to it.
     */
    public void goToInit() {
        PangoData.countriesInit = null;
        Intent intent = new Intent(this, ChooseLoginActivity.class);
        intent.putExtra("TRY_AGAIN", true);
        startActivity(intent);
        finish();
    }

    public void showPSAPopUpWebview(final String url, final int showTime, final String action, final boolean showTitleAndWhiteBg,
                                    final boolean isACH, OnUniversitySessionListener onUniversitySessionListener, OnACHListener onACHListener) {

        // inflate() below attaches to this layer, so the previous popup is removed first.
        popupLayerPSA.removeAllViews();
        popupLayerPSA.setAnimation(AnimationUtils.loadAnimation(this, R.anim.go_up));
        popupLayerPSA.setVisibility(View.VISIBLE);

        View view = View.inflate(this, R.layout.popup_psa, popupLayerPSA);

        final WebView webViewPSA = view.findViewById(R.id.webView);
        Button btnAction = view.findViewById(R.id.btnAction);
        LinearLayout lyFooter = view.findViewById(R.id.ly_footer);
        ImageView imgView = view.findViewById(R.id.imgView);
        ImageView ivLogo = view.findViewById(R.id.ivLogo);
        FrameLayout flWebView = view.findViewById(R.id.flWebView);
        RelativeLayout rlViewPopup = view.findViewById(R.id.rlViewPopup);
        TextView tvTitle = view.findViewById(R.id.tvTitle);
        TextView tvDescription = view.findViewById(R.id.tvDescription);
        ProgressBar progressBar = view.findViewById(R.id.progress);
        lyFooter.setVisibility(View.GONE);

        if (showTitleAndWhiteBg) {
            flWebView.setBackground(getResources().getDrawable(R.drawable.rounded_border_filled_white));
            // The title is split around the platform name so that name can be coloured on its own.
            // The title must contain it, or index 1 does not exist.
            String[] titleSplitColor = getString(R.string.university_title).split(getString(R.string.pango_platform));
            tvTitle.setText(Html.fromHtml(Util.getColoredSpanned(titleSplitColor[0], "#FFFFFF") + " "
                    + Util.getColoredSpanned(getString(R.string.pango_platform), "#004A99") + " "
                    + Util.getColoredSpanned(titleSplitColor[1], "#FFFFFF")));
        } else if (isACH) {
            flWebView.setBackground(getResources().getDrawable(R.drawable.rounded_border_filled_white));
        } else {
            flWebView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        }

        // An empty action or "0" means no action button.
        if (!TextUtils.isEmpty(action) && !"0".equalsIgnoreCase(action)) {
            btnAction.setVisibility(View.VISIBLE);
            btnAction.findViewById(R.id.btnAction).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BelnenorLogCat.v("Pango", "btnAction onClick: " + action);
                    if (handler != null) {
                        handler.removeCallbacks(runnable);
                    }
                    hidePSALayer();
                    actionPushNotification(action);
                }
            });
        }
        rlViewPopup.setBackground(getResources().getDrawable(showTitleAndWhiteBg || isACH ? R.drawable.rounded_orange_two : R.drawable.rounded_border_filled));
        ivLogo.setVisibility(showTitleAndWhiteBg ? View.VISIBLE : View.GONE);
        tvTitle.setVisibility(showTitleAndWhiteBg ? View.VISIBLE : View.GONE);
        tvDescription.setVisibility(showTitleAndWhiteBg ? View.VISIBLE : View.GONE);

        webViewPSA.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // The page stays hidden behind the progress bar until loading reaches 100%.
                webViewPSA.setVisibility(progress == 100 ? View.VISIBLE : View.GONE);
                progressBar.setVisibility(progress == 100 ? View.GONE : View.VISIBLE);
            }
        });

        if (showTime > 0) {
            // The timer is set once with one extra unit before loading, then set again with
            // showTime when the page finishes.
            setHandlerTimer(showTime + 1);
        }
        webViewPSA.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(webViewPSA, url);
                if (showTime > 0) {
                    setHandlerTimer(showTime);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A URL containing "ACHSuccess" is not loaded. The page is blanked, user info is
                // requested again and the popup closes.
                if (isACH && url.contains("ACHSuccess")) {
                    webViewPSA.setVisibility(View.GONE);
                    webViewPSA.loadUrl("about:blank");
                    if (onACHListener != null) {
                        onACHListener.callWSGetUserInfo();
                    }
                    hidePSALayer();

                    return true;
                } else if (showTitleAndWhiteBg && url.contains("skey=") && url.contains("cid=")) {
                    webViewPSA.setVisibility(View.GONE);
                    webViewPSA.loadUrl("about:blank");

                    // Parameters come from the text after the first '?', split on '&', and are
                    // looked up by their "skey=" and "cid=" prefixes.
                    String query = url.split("\\?")[1];
                    String[] params = query.split("&");
                    String sessionKey = Util.getFieldFromArray(params, "skey=");
                    String universityId = Util.getFieldFromArray(params, "cid=");

                    if (onUniversitySessionListener != null) {
                        onUniversitySessionListener.onUniversitySession(sessionKey, universityId);
                    }

                    hidePSALayer();
                    return true;
                }

                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onReceivedSslError(WebView webView, SslErrorHandler handler, SslError error) {

            }
        });
        webViewPSA.clearCache(true);
        webViewPSA.clearHistory();
        webViewPSA.getSettings().setJavaScriptEnabled(true);
        webViewPSA.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webViewPSA.getSettings().setDomStorageEnabled(true);
        webViewPSA.setInitialScale(1);
        webViewPSA.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webViewPSA.getSettings().setLoadWithOverviewMode(true);
        webViewPSA.getSettings().setUseWideViewPort(true);
        webViewPSA.setBackgroundColor(getResources().getColor(R.color.white));

        if (!TextUtils.isEmpty(url)) {
            // PDFs are opened through the Google Docs viewer because the WebView is not asked to
            // render them itself.
            if (url.contains(".pdf")) {
                String documentUrl = "https://docs.google.com/gview?embedded=true&url=" + url;
                webViewPSA.loadUrl(documentUrl);
            } else if (url.toLowerCase().contains(".png") || url.toLowerCase().contains(".jpg") || url.toLowerCase().contains(".jpeg")
                    || url.toLowerCase().contains(".gif")) {
                // Images are wrapped in HTML so they are centred and scaled to fit while keeping
                // their proportions.
                String imgHTML = "<html><head><style type='text/css'>body{margin:auto auto;text-align:center;} img{width: 100%; height: 100%; object-fit: contain;} </style></head><body><img src='" + url + "'/></body></html>";
                webViewPSA.loadData(imgHTML, "text/html", "UTF-8");
            } else {
                webViewPSA.loadUrl(url);
            }
        }

        view.findViewById(R.id.clsButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every button removes the pending timer runnable before acting, so the timer does
                // not fire after the user has already responded.
                if (handler != null) {
                    handler.removeCallbacks(runnable);
                }
                if (isACH) {
                    if (onACHListener != null) {
                        onACHListener.callWSGetUserInfo();
                    }
                }
                hidePSALayer();
                // Reads the static current location, which must already be set when the popup is
                // closed.
                if (Util.shouldShowScanTransient(UserLocation.currentLocation.getLatitude(),
                        UserLocation.currentLocation.getLongitude())) {
                    showSmallTransientQRItem(myReservationPopup);
                }

            }
        });
        view.findViewById(R.id.btnShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (handler != null) {
                    handler.removeCallbacks(runnable);
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, url);
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, ""));
            }
        });
        view.findViewById(R.id.btnBrowser).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (handler != null) {
                    handler.removeCallbacks(runnable);
                }
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                Intent chooser = Intent.createChooser(intent, "");
                startActivity(chooser);
            }
        });

    }


    /**
     * Every system-wide PSA flagged for app opening that passes shouldShowPsaAlert is shown. Each
     * web popup clears the shared popup layer first, so a later one replaces an earlier one.
     */
    public void showInitialPSA() {
        if (PangoData.PSA != null && PangoData.PSA.size() != 0) {
            for (PSA p : PangoData.PSA) {
                if (p.isSystemWide() && p.getOpeningApp() != 0
                        && Util.shouldShowPsaAlert(this, p)) {
                    showPSA(p);
                }
            }
        }
    }

    /**
     * Each PSA's position in its URL list is saved as JSON in the "lastPsaUrl" preference, keyed
     * "idPsa_<id>", so every showing moves on to the next URL across app launches.
     */
    private void showPSA(PSA psa) {
        if (psa != null) {
            String psaKey = "idPsa_" + psa.getId();
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
            String jsonLastPsaUrl;
            String url;
            int index;
            jsonLastPsaUrl = sharedPref.getString("lastPsaUrl", "");
            Gson gson = new Gson();
            HashMap<String, Integer> lastPsaUrl = gson.fromJson(jsonLastPsaUrl, new TypeToken<HashMap<String, Integer>>() {
            }.getType());
            if (lastPsaUrl == null) {
                lastPsaUrl = new HashMap<>();
            }
            if (!lastPsaUrl.containsKey(psaKey)) {
                lastPsaUrl.put(psaKey, 0);
            }
            url = "";
            if (psa.getUrls() != null && psa.getUrls().size() != 0) {
                if (psa.getType() == 2) {
                    // rotate to the next video and keep only its id after "v="
                    index = (lastPsaUrl.get(psaKey) + 1) % psa.getUrls().size();
                    String[] split;
                    if (psa.getUrls().size() > 0) {
                        // Only the part after the last "v=" is passed on; "…watch?v=abc" yields
                        // "abc", and a URL without "v=" is passed on whole.
                        split = psa.getUrls().get(index).split("v=");
                        String text = split[split.length - 1];
                        url = text;
                    }
                    // The index is saved even when the extracted text is empty and no video opens,
                    // so the next showing still moves on.
                    lastPsaUrl.put(psaKey, index);
                    if (!url.isEmpty()) {
                        startActivity(new Intent(this, VideoActivity.class)
                                .putExtra("URL_PSA_VIDEO", url));
                    }
                } else {
                    index = (lastPsaUrl.get(psaKey) + 1) % psa.getUrls().size();
                    String urlPsa = psa.getUrls().size() > 0 ? psa.getUrls().get(index) : url;
                    lastPsaUrl.put(psaKey, index);
                    if (!TextUtils.isEmpty(urlPsa)) {
                        showPSAPopUpWebview(urlPsa, psa.getShowTime(), psa.getAction(), false,
                                false, null, null);
                    }
                }
                // commit() writes synchronously, so the new index is stored before the event is
                // registered and before the next call reads it.
                jsonLastPsaUrl = gson.toJson(lastPsaUrl);
                PreferenceManager.getDefaultSharedPreferences(ctx)
                        .edit().putString("lastPsaUrl", jsonLastPsaUrl).commit();
                registerEvent(psa);
            }
        }
    }

	/**
	 * Shows at most one PSA per check: the first location-based PSA with a matching zone in the
	 * current city.
	 */
	private void showMapPSA() {
		if (PangoData.lastCityMap != null && PangoData.lastCityMap.id != 0) {
			// Coordinates of 0,0 mean no check point has been recorded yet, so the current device
			// location is used instead.
			if(this.latPSA == 0 && this.lngPSA == 0){
				latPSA = currentLat;
				lngPSA = currentLong;
			}
			// Re-evaluates only after the camera has moved more than minPsaDistance from the last
			// check point. Each re-evaluation then moves the check point to the camera target.
			double distanceMeters = Util.distanceBetween(this.latPSA, this.lngPSA, map.getCameraPosition().target.latitude, map.getCameraPosition().target.longitude);
			if (distanceMeters > PangoData.getPangoUser().sysInformation.minPsaDistance) {
				if (PangoData.lastCityMap != null && PangoData.lastCityMap.id != 0) {
					this.latPSA = map.getCameraPosition().target.latitude;
					this.lngPSA = map.getCameraPosition().target.longitude;
					if (PangoData.PSA != null && PangoData.PSA.size() != 0) {
						for (PSA psa : PangoData.PSA) {
							if (psa.getLocationBased() == 1 &&
									psa.getZoneInfo() != null && psa.getZoneInfo().size() != 0) {
								for (ZoneInfo zoneInfo : psa.getZoneInfo()) {
									// Zones belonging to other cities are skipped.
									if (PangoData.lastCityMap.id != zoneInfo.getCityId()) {
										continue;
									}
									double distance = Util.distanceBetween(map.getCameraPosition().target.latitude, map.getCameraPosition().target.longitude, zoneInfo.getLat(), zoneInfo.getLng());
									// A zone matches within the PSA's time ranges when the camera
									// target is inside its radius or the current zoneId is in its
									// list. shouldShowPsaAlert can still suppress it.
									if (Util.isInsideTimeRanges(psa.getTimeRanges(), Util.getNow(true, 0)) &&
											(distance <= zoneInfo.getRadius() ||
													(zoneInfo.getZoneIds() != null && zoneInfo.getZoneIds().contains(this.zoneId)))
										 && Util.shouldShowPsaAlert(MainActivity.this, psa)) {
										showPSA(psa);
										return;
									}
								}
							}
						}
					}
				}
			}
		}
	}

	private void registerEvent(PSA psa) {
		// Coordinates of 0,0 mean no PSA check point has been recorded yet, so the event reports
		// the current device location.
		if(this.latPSA == 0 && this.lngPSA == 0){
			latPSA = currentLat;
			lngPSA = currentLong;
		}

		JSONObject object = new JSONObject();
		try {
			object.put("id", psa.getId());
			object.put("lat", this.latPSA);
			object.put("lng", this.lngPSA);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		PangoServices.registerEvent(1, new Gson().toJson(object), new PangoServices.PangoModelListener() {
			@Override
			public void onServiceSuccess(PangoServices.Services service, List<? extends Parseable> parsedObjects) {
				GenericResponse response = (GenericResponse) parsedObjects.get(0);
			}

			@Override
			public void onServiceError(PangoServices.Services service, PangoServiceError error) {
				BelnenorLogCat.v("MainActivity", error.toString());

				// Status 540 is the maintenance response. Dismissing it restarts through goToInit.
				if(error != null && error.getStatus() == 540){
					AlertUtil.getDecoratedDialogMaintenance(MainActivity.this, 1, R.string.app_name, error.getErrorMessage(), false, R.string.ok, null, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							goToInit();
						}
					}, null, null, false, false).show();
				}
			}
		});
	}

	/**
	 * Schedules the PSA layer to hide after the given number of seconds, for example 5 becomes
	 * 5000 ms. Any hide that is still pending is cancelled first, so only the latest timer fires.
	 */
	private void setHandlerTimer(int second) {
		if (handler == null) {
			handler = new Handler();
		} else {
			handler.removeCallbacks(runnable);
		}

		runnable = new Runnable() {
			@Override
			public void run() {
				hidePSALayer();
				handler.removeCallbacks(this);
			}
		};
		handler.postDelayed(runnable, second * 1000);
	}

	@Override
	public void payPermit(final int permitDefId,
						  final long startDate,
						  final long toDate,
						  final String carNo,
						  final String carNo2,
						  final float totalAmount,
						  final PaymentMethod paymentMethod,
						  boolean autorenew,
						  boolean monthly,
						  HashMap valuesForm,
						  String urlRequest,
						  boolean isSendToGeofence,
						  final DialogInterface dialogDetails
	) {
		// A negative total always aborts. A zero total aborts too, unless the request is being
		// sent to the geofence.
		if (totalAmount < 0 || (totalAmount == 0 && !isSendToGeofence)) {
			dialogDetails.dismiss();

			return;
		}

		// Any canPark other than 1 blocks the purchase and sends the user to payment info. The
		// server message is shown only when it is non-empty and canPark is not -4.
		if (PangoData.getPangoUser().canPark != 1) {
			if (!TextUtils.isEmpty(PangoData.getPangoUser().cannotParkMessage)
					&& PangoData.getPangoUser().canPark != -4) {
				AlertUtil
						.getDecoratedDialog(
								this,
								1,
								R.string.app_name,
								PangoData.getPangoUser().cannotParkMessage,
								true, R.string.ok, null, null, null, null, false)
						.show();
			}

			dialogDetails.dismiss();
			addSimpleFragment(new PaymentInfoFragment(), R.string.payment_info, R.drawable.pay_icon_head);

			return;
		}

		isExtend = false;
		// Whether RedSys is used is decided per permit definition, not per user.
		isFlowRedSys = Util.isFlowRedSysPermits(permitDefId);
		String price = getString(R.string.permit_confirm_msg)
				.replace("_PRICE_", Util.addCurrencySymbol(String.format("%.2f", totalAmount)));

		AlertUtil.getDecoratedDialog(this, 1, getString(R.string.permit_confirm), price,
				false, R.string.ok, null, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						// Monthly permits use payment type 3, all others type 2.
						int paymentType = monthly ? 3 : 2;
						int tokenId = 0;

						// Only card payments (type 0) carry a token. Other methods send token 0,
						// and the card info is then looked up with 0.
						if (paymentMethod.getType() == 0) {
							tokenId = paymentMethod.getTokenId();
						}
						// The arguments are copied into fields because confirmPurchasePermit takes
						// no parameters. Any later step that calls it again will see these same
						// values.
						MainActivity.this.dialog3DS = dialogDetails;
						MainActivity.this.permitDefId3DS = permitDefId;
						MainActivity.this.startDate3DS = startDate;
						MainActivity.this.toDate3DS =  toDate;
						MainActivity.this.carNo3DS =  carNo;
						MainActivity.this.carNo23DS =  carNo2;
						MainActivity.this.totalAmount3DS =  totalAmount;
						MainActivity.this.paymentType3DS =  paymentType;
						MainActivity.this.paymentMethod3DS = paymentMethod;
						MainActivity.this.tokenId3DS =  tokenId;
						MainActivity.this.ccInfo3DS =  Util.getCCInfoByTokenId(tokenId);
						MainActivity.this.autorenew3DS =  autorenew;
						MainActivity.this.valuesForm3DS =  valuesForm;
						MainActivity.this.urlRequest3DS =  urlRequest;
						confirmPurchasePermit();
					}
				}, null, false).show();
	}
	/**
	 * Runs once the user confirms the price and reads only the ...3DS fields set just before it.
	 * It picks one of three flows. Card payments (type 0) on RedSys permits go to the RedSys flow.
	 * Other card payments go to the 3DS flow when enable3DS is 1. Everything else takes the
	 * default purchase call.
	 */
	private void confirmPurchasePermit() {
		// if redsys flow
		if(isFlowRedSys &&
				paymentMethod3DS.getType() == 0){
			// autorenew needs a CVV before the purchase
			if(autorenew3DS){
				// The CVV is held in the cvv field and sent with every purchase call. Once it is
				// filled, calling this again goes straight to the purchase. It is cleared again
				// after a final purchase result.
				if(TextUtils.isEmpty(cvv)){
					// Prompt for the CVV directly only when the stored card already has an expiry
					// date. Otherwise fetch the card info first.
					if(ccInfo3DS != null && !TextUtils.isEmpty(ccInfo3DS.expiry_date)){
						enterCVVPopup();
					} else {
						callWSGetCCInfoAndRequestCVV();
					}
				} else {
					callWSPurchasePermitAppNew(dialog3DS, isFlowRedSys, permitDefId3DS, startDate3DS, toDate3DS, carNo3DS, carNo23DS, totalAmount3DS, paymentType3DS, paymentMethod3DS.getType(), tokenId3DS, autorenew3DS, valuesForm3DS, "", urlRequest3DS);
				}
			} else {
				callWSPurchasePermitAppNew(dialog3DS, isFlowRedSys, permitDefId3DS, startDate3DS, toDate3DS, carNo3DS, carNo23DS, totalAmount3DS, paymentType3DS, paymentMethod3DS.getType(), tokenId3DS, autorenew3DS, valuesForm3DS, "", urlRequest3DS);
			}
		} else
		// 3DS flow
			if (PangoData.getPangoUser().sysInformation.enable3DS == 1 && paymentMethod3DS.getType() == 0) {
				getCCInfo3DS(totalAmount3DS, paymentMethod3DS.getTokenId());
			} else { // default flow

				callWSPurchasePermitAppNew(dialog3DS, isFlowRedSys, permitDefId3DS, startDate3DS, toDate3DS, carNo3DS, carNo23DS, totalAmount3DS, paymentType3DS, paymentMethod3DS.getType(), tokenId3DS, autorenew3DS, valuesForm3DS, "", urlRequest3DS);
			}
	}

	public void callWSPurchasePermitAppNew(final DialogInterface dialogDetails, boolean isFlowRedSys, int permitDefId, long fromDate, long toDate,
										   String carIdLookup, String carId2, float totalAmount, int paymentType, int paymentMethod, int cardTokenId, boolean autorenew,
										   HashMap valuesForm, String transactionId, final String requestURL) {
		setLoading(true);

		PangoServices.purchasePermitAppNew(permitDefId, fromDate, toDate, carIdLookup, carId2, totalAmount, paymentType, paymentMethod, cardTokenId, autorenew, valuesForm, cvv, transactionId, new PangoServices.PangoModelListener() {
			@Override
			public void onServiceSuccess(PangoServices.Services service, List<? extends Parseable> parsedObjects) {
				// A null result only stops the loader. Nothing is shown to the user.
				if (parsedObjects == null) {
					setLoading(false);
					return;
				}
				setLoading(false);
				final ProcessPayment3DSResponse permitResponse = (ProcessPayment3DSResponse) parsedObjects.get(0);

				// Non-admin business users whose business payment method is not 1 get no result
				// dialog. The loader has already been turned off above.
				if (PangoData.getPangoUser().isBusiness && PangoData.getPangoUser().businessInfo != null && !PangoData.getPangoUser().businessInfo.isAdmin && PangoData.getPangoUser().businessInfo.paymentMethod != 1) {
					return;
				}

				// Status 109 means the wallet must be funded. The user is sent to wallet settings
				// instead of seeing the result dialog.
				if (permitResponse.getStatus() == 109) {
					Toast.makeText(MainActivity.this, permitResponse.getMessage(), Toast.LENGTH_LONG).show();
					MainActivity.this.goToWalletSettings(true, getString(R.string.select_fund_wallet));

					setLoading(false);
					return;
				}

				if (permitResponse.getStatus() == 1) {
					// A successful purchase enables the permit QR setting, then refreshes the
					// summary.
					PangoData.getPangoUser().setSettingValue("showPermitQR", "1");
					PangoData.updateSummary();
				}

				if (permitResponse.getStatus() == 1 && !TextUtils.isEmpty(permitResponse.getPoolSpaceNumber())) {
					// The message is built with <br> tags, so it is shown as HTML. The pool space
					// number is appended only on success.
					permitResponse.setMessage(permitResponse.getMessage() + "<br><br>" + getString(R.string.space_number) + ": " + permitResponse.getPoolSpaceNumber() + "<br>" + getString(R.string.park_designated_space));
				}

				// The CVV is dropped after a final outcome (1 or -2), so the next purchase asks
				// for it again.
				if (permitResponse.getStatus() == -2 || permitResponse.getStatus() == -2 || permitResponse.getStatus() == 1) {
					cvv = "";
				}

				// Status 0 on the RedSys flow means the payment still needs RedSys authentication.
				// No result dialog is shown yet.
				if (permitResponse.getStatus() == 0 && isFlowRedSys) {
					performRedSysPayment(permitResponse.getAuthentication_data(), "PERMIT");

					return;
				}

				// With status -2 the dialog offers a request button and a close button. Otherwise
				// it shows a single OK.
				AlertUtil
						.getDecoratedDialog(
								MainActivity.this,
								1,
								R.string.permit_confirm,
								permitResponse.getMessage(),
								permitResponse.getStatus() == -2,

								permitResponse.getStatus() == -2 ? R.string.request
										: R.string.ok,

								permitResponse.getStatus() == -2 ? R.string.send_sessions_menu_close
										: null,

								new android.content.DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int id) {
										dialog.dismiss();

										// On success the details dialog is closed and the fragment
										// stack is reset to My Reservations. User info is reloaded
										// so the new permit appears.
										if (permitResponse.getStatus() == 1) {
											dialogDetails.dismiss();
											popAllFragments();
											addSimpleFragment(new MyReservationsFragment(),
													R.string.my_reservations, R.drawable.reservation_on);
											callWSGetUserInfo();

											return;
										}

										// With status -2 and a non-empty request URL, the request
										// is opened in an external viewer.
										if (permitResponse.getStatus() == -2 && !requestURL.isEmpty()) {

											Uri uri = Uri.parse(requestURL);
											Intent intent = new Intent(Intent.ACTION_VIEW, uri);
											startActivity(intent);
										}
									}
								},
								new android.content.DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.cancel();
									}
								}, null, false, false, false).show();

			}

			@Override
			public void onServiceError(PangoServices.Services service, PangoServiceError error) {
				BelnenorLogCat.d("Gilad", "onServiceError" + error.toString());
				setLoading(false);

				// Status 540 is the maintenance response. Dismissing it restarts through goToInit.
				if(error != null && error.getStatus() == 540){
					AlertUtil.getDecoratedDialogMaintenance(MainActivity.this, 1, R.string.app_name, error.getErrorMessage(), false, R.string.ok, null, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							goToInit();
						}
					}, null, null, false, false).show();
				}
			}
		});
	}

	public void callWSProcessPaymentPermitWith3DSMethod(final DialogInterface dialogDetails, int permitDefId, String transId, int paymentMethod, long fromDate, long toDate,
														String carIdLookup, String carId2, float totalAmount, int paymentType, int autorenew, int cardTokenId, boolean sendBroadcastMsg,
														HashMap valuesForm, int currentPandaID, boolean isFromSwipe, String data) {
		setLoading(true);
		PangoServices.processPaymentPermitWith3DSMethod(permitDefId, transId, paymentMethod, fromDate, toDate, carIdLookup, carId2, totalAmount, paymentType, autorenew,
				cardTokenId, sendBroadcastMsg, valuesForm, currentPandaID, isFromSwipe, cvv, new PangoServices.PangoModelListener() {
					@Override
					public void onServiceSuccess(PangoServices.Services service, List<? extends Parseable> parsedObjects) {
						if (parsedObjects == null) {
							setLoading(false);
							return;
						}
						setLoading(false);

						final ProcessPayment3DSResponse permitResponse = (ProcessPayment3DSResponse) parsedObjects.get(0);

						if (permitResponse.getStatus() == 1) {
							PangoData.getPangoUser().setSettingValue("showPermitQR", "1");
							PangoData.updateSummary();
						}

						if (permitResponse.getStatus() == 1 && !TextUtils.isEmpty(permitResponse.getPoolSpaceNumber())) {
							permitResponse.setMessage(permitResponse.getMessage() + "<br><br>" + getString(R.string.space_number) + ": " + permitResponse.getPoolSpaceNumber() + "<br>" + getString(R.string.park_designated_space));
						}

						// In this path every status except -1 and 1 continues into RedSys
						// authentication. Only -1 and 1 reach the result dialog and clear the CVV.
						if (permitResponse.getStatus() != -1 && permitResponse.getStatus() != 1) {
							performRedSysPayment(permitResponse.getAuthentication_data(), "PERMIT");

							return;
						}

						cvv = "";

						AlertUtil
								.getDecoratedDialog(
										MainActivity.this,
										1,
										R.string.permit_confirm,
										permitResponse.getMessage(),
										permitResponse.getStatus() == -2,

										permitResponse.getStatus() == -2 ? R.string.request
												: R.string.ok,

										permitResponse.getStatus() == -2 ? R.string.send_sessions_menu_close
												: null,

										new android.content.DialogInterface.OnClickListener() {

											@Override
											public void onClick(DialogInterface dialog, int id) {
												dialog.dismiss();

												if (permitResponse.getStatus() == 1) {
													dialogDetails.dismiss();
													popAllFragments();
													addSimpleFragment(new MyReservationsFragment(),
															R.string.my_reservations, R.drawable.reservation_on);
													callWSGetUserInfo();

												}
											}
										},
										new android.content.DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.cancel();
											}
										}, null, false, false, false).show();

					}

					@Override
					public void onServiceError(PangoServices.Services service, PangoServiceError error) {
						BelnenorLogCat.d("Gilad", "onServiceError" + error.toString());
						setLoading(false);

						// Status 540 is the maintenance response. Dismissing it restarts through
						// goToInit.
						if(error != null && error.getStatus() == 540){
							AlertUtil.getDecoratedDialogMaintenance(MainActivity.this, 1, R.string.app_name, error.getErrorMessage(), false, R.string.ok, null, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
									goToInit();
								}
							}, null, null, false, false).show();
						}
					}
				});
	}

	public void callWSProcessPaymentPermit(final DialogInterface dialogDetails, final int permitDefId, final int permitId,
										   final long startDate, final long endDate, final String licensePlates,
										   final String licensePlates2, final float totalAmount, final int paymentType,
										   final int tokenId, final int permitType, final boolean autoRenew,
										   HashMap hashMap, int simType, boolean isMonthly,
										   final String pindecCaptcha) {
		setLoading(true);
		PangoServices.processPaymentPermit(permitDefId,
				permitId,
				startDate,
				endDate,
				licensePlates,
				licensePlates2,
				totalAmount,
				paymentType,
				tokenId,
				permitType,
				autoRenew,
				hashMap,
				simType,
				isMonthly,
				cvv,
				new PangoServices.PangoModelListener() {
					@Override
					public void onServiceSuccess(PangoServices.Services service, List<? extends Parseable> models) {
						if (models == null) {
							setLoading(false);
							return;
						}
						setLoading(false);
						// Only the first model is read, and it is cast to
						// ProcessPayment3DSResponse. An empty list would throw here.
						final ProcessPayment3DSResponse permitResponse = (ProcessPayment3DSResponse) models.get(0);

						// A successful payment marks the permit QR as shown and refreshes the
						// summary before any dialog appears.
						if (permitResponse.getStatus() == 1) {
							PangoData.getPangoUser().setSettingValue("showPermitQR", "1");
							PangoData.updateSummary();
						}
						// The message is HTML, so the pool space number is appended with <br>
						// tags.
						if (permitResponse.getStatus() == 1 && !TextUtils.isEmpty(permitResponse.getPoolSpaceNumber())) {
							permitResponse.setMessage(permitResponse.getMessage() + "<br><br>" + MainActivity.this.getString(R.string.space_number) + ": " + permitResponse.getPoolSpaceNumber() + "<br>" + MainActivity.this.getString(R.string.park_designated_space));
						}
						// Only statuses -1 and 1 show a dialog and clear the stored CVV. Any other
						// status ends silently once loading is cleared.
						if (permitResponse.getStatus() == -1 || permitResponse.getStatus() == 1) {
							MainActivity.this.cvv = "";
							AlertUtil.getDecoratedDialog(MainActivity.this,
									1,
									R.string.permit_confirm,
									permitResponse.getMessage(), permitResponse.getStatus() == -2, permitResponse.getStatus() == -2 ? R.string.request : R.string.ok, permitResponse.getStatus() == -2 ? R.string.send_sessions_menu_close : null, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											// Order matters: the details dialog closes and the
											// back stack is emptied before My Reservations is
											// added, so it ends up alone on the stack. User info
											// is then reloaded.
											if (permitResponse.getStatus() == 1) {
												dialogDetails.dismiss();
												MainActivity.this.popAllFragments();
												MainActivity.this.addSimpleFragment(new MyReservationsFragment(), R.string.my_reservations, R.drawable.reservation_on);
												MainActivity.this.callWSGetUserInfo();
											}
										}
									},
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.cancel();
										}
									}, null, false, false,false).show();
						}
					}

					@Override
					public void onServiceError(PangoServices.Services service, PangoServiceError error) {
						BelnenorLogCat.d("Gilad", "onServiceError" + error);
						setLoading(false);

						// Only status 540 is shown to the user, as a maintenance dialog that
						// returns to init. Other errors are only logged.
						if (error != null && error.getStatus() == 540) {
							AlertUtil.getDecoratedDialogMaintenance(MainActivity.this,
									1,
									R.string.app_name,
									error.getErrorMessage(), false, R.string.ok, null, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											MainActivity.this.goToInit();
										}
									}, null, null, false, false).show();
						}
					}
				});

	}

	@Override
	public void updatePermitApp(final int zoneId, String licensePlate,
								boolean autoRenew, final int sessionId, final int cellByPassCards) {
		setLoading(true);
		PangoServices.updatePermit(zoneId, licensePlate, autoRenew, sessionId, cellByPassCards, new PangoServices.PangoModelListener() {
			@Override
			public void onServiceSuccess(PangoServices.Services service, List<? extends Parseable> models) {
				// Loading is cleared before the null check, so a null result also ends the
				// spinner.
				setLoading(false);
				if (models == null) {
					return;
				}
				final GenericResponse permitResponse = (GenericResponse) models.get(0);

				// The static QR fragment is updated only when it exists.
				if (permitResponse.getStatus() == 1) {
					if (qrAccessFragment != null) {
						qrAccessFragment.updateExtendPlate(licensePlate);
					}
				}

				// Business users who are not admins and do not pay from the fund wallet get no feedback here
				if (!PangoData.getPangoUser().isBusiness ||
						PangoData.getPangoUser().businessInfo == null ||
						PangoData.getPangoUser().businessInfo.isAdmin ||
						PangoData.getPangoUser().businessInfo.paymentMethod == 1) {
					// Status 109 shows the server message and opens wallet settings asking for a
					// fund wallet.
					if (permitResponse.getStatus() == 109) {
						Toast.makeText(MainActivity.this, permitResponse.getMessage(), Toast.LENGTH_LONG).show();
						goToWalletSettings(true, getString(R.string.select_fund_wallet));
					} else {
						AlertUtil.getDecoratedDialog(MainActivity.this, 1, R.string.permit_update, permitResponse.getMessage(), false, R.string.ok, null,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										// Any exception from refreshing My Reservations is only
										// logged, so dismissing the dialog always completes.
										try {
											if (permitResponse.getStatus() == 1) {
												MyReservationsFragment.getInstance().refreshFragment();
											}
										} catch (Exception ex) {
											BelnenorLogCat.v("Pango", ex.toString());
										}
									}
								}, null, null, false).show();
					}
				}
			}

			@Override
			public void onServiceError(PangoServices.Services service, PangoServiceError error) {
				BelnenorLogCat.d("Gilad", "onServiceError" + error);

				// Only status 540 is shown; other errors are only logged.
				if (error != null && error.getStatus() == 540) {
					AlertUtil.getDecoratedDialogMaintenance(MainActivity.this,
							1,
							R.string.app_name,
							error.getErrorMessage(), false, R.string.ok, null, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									MainActivity.this.goToInit();
								}
							}, null, null, false, false).show();
				}
			}
		});
	}

	@Override
	public void extendPermit(final int permitDefId, final long startDate,
							 final long endDate,
							 final String licensePlates,
							 final String licensePlates2, final float totalAmount,
							 final PaymentMethod finalPaymentMethod, final boolean autoRenew,
							 final boolean isMonthly,
							 final int sessionId,
							 final boolean allowZeroAmount,
							 final DialogInterface dialogDetails) {

		// A negative amount closes the details dialog with no message.
		if (totalAmount < 0) {
			dialogDetails.dismiss();
			return;
		}

		// A zero amount only goes on when it is allowed
		if (totalAmount == 0 && !allowZeroAmount) {
			dialogDetails.dismiss();
			return;
		}

		// A user who cannot park is sent to payment info. The server message is shown unless it is
		// empty or canPark is -4.
		if (PangoData.getPangoUser().canPark != 1) {
			if (!TextUtils.isEmpty(PangoData.getPangoUser().cannotParkMessage) && PangoData.getPangoUser().canPark != -4) {
				AlertUtil.getDecoratedDialog(this, 1, R.string.app_name,
						PangoData.getPangoUser().cannotParkMessage, true, R.string.ok, null, null, null, null, false).show();
			}
			dialogDetails.dismiss();
			addSimpleFragment(new PaymentInfoFragment(), R.string.payment_info, R.drawable.pay_icon_head);
			return;
		}

		// Set only after the amount and parking checks pass.
		isExtend = true;
		this.isFlowRedSys = Util.isFlowRedSysPermits(permitDefId);
		// Monthly extensions use payment type 3; all others use 2.
		final int finalType = isMonthly ? 3 : 2;
		// A token is sent only for payment method type 0. Any other type sends token 0.
		final int tempSelectedToken = (finalPaymentMethod.getType() == 0) ? finalPaymentMethod.getTokenId() : 0;

		// The amount is formatted in the default locale with two decimals, so 12.5 becomes "12.50"
		// with the currency symbol and replaces _PRICE_.
		String replaceMessage = getString(R.string.permit_extend_confirm_msg).replace("_PRICE_", Util.addCurrencySymbol(String.format("%.2f", totalAmount)));
		AlertUtil.getDecoratedDialog(this, 1, getString(R.string.permit_confirm), replaceMessage, false, R.string.ok, null, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				setLoading(true);

				// getCCInfo3DS receives only the amount and token, so the rest of the request is
				// kept in these fields. The session id is stored as permitId3DS.
				dialog3DS = dialogDetails;
				permitDefId3DS = permitDefId;
				startDate3DS = startDate;
				toDate3DS = endDate;
				carNo3DS = licensePlates;
				totalAmount3DS = totalAmount;
				paymentType3DS = finalType;
				paymentMethod3DS = finalPaymentMethod;
				tokenId3DS = tempSelectedToken;
				ccInfo3DS = Util.getCCInfoByTokenId(tempSelectedToken);
				autorenew3DS = autoRenew;
				monthly3DS = isMonthly;
				permitId3DS = sessionId;

				// Red/Sys
				if (isFlowRedSys && finalPaymentMethod.getType() == 0) {
					callWSExtendPermit(dialogDetails, isFlowRedSys, permitDefId, startDate3DS, toDate3DS, licensePlates, licensePlates2, totalAmount, finalPaymentMethod.getType(), isMonthly, tempSelectedToken, sessionId, "");
					return;
				} else if (PangoData.getPangoUser().sysInformation.enable3DS == 1 && finalPaymentMethod.getType() == 0) {
					getCCInfo3DS(totalAmount, finalPaymentMethod.getTokenId());
					return;
				}

				callWSExtendPermit(dialogDetails, isFlowRedSys, permitDefId, startDate3DS, toDate3DS, licensePlates, licensePlates2, totalAmount, finalPaymentMethod.getType(), isMonthly, tempSelectedToken, sessionId, "");
			}
		}, null, false).show();
	}

	public void callWSExtendPermit(final DialogInterface dialogDetails, final boolean isFlowRedSys, final int permitDefId, final long startDate,
								   final long endDate,
								   final String licensePlates,
								   final String licensePlates2, final float totalAmount,
								   final int finalPaymentMethodType, final boolean isMonthly,
								   final int tokenId, final int sessionId, String cvv) {
		setLoading(true);
		PangoServices.extendPermitApp(permitDefId, startDate, endDate, licensePlates, licensePlates2, totalAmount, finalPaymentMethodType, tokenId, sessionId, cvv,
				new PangoServices.PangoModelListener() {
					@Override
					public void onServiceSuccess(PangoServices.Services service, List<? extends Parseable> models) {
						if (models == null) {
							setLoading(false);
							return;
						}

						setLoading(false);
						final ProcessPayment3DSResponse permitResponse = (ProcessPayment3DSResponse) models.get(0);

						// Business users who are not admins and do not pay from the fund wallet
						// get no feedback for any status. Loading has already been cleared above.
						if (PangoData.getPangoUser().isBusiness &&
								PangoData.getPangoUser().businessInfo != null &&
								!PangoData.getPangoUser().businessInfo.isAdmin &&
								PangoData.getPangoUser().businessInfo.paymentMethod != 1) {
							return;
						} else {

							// Status 109 shows the message and opens wallet settings asking for a
							// fund wallet.
							if (permitResponse.getStatus() == 109) {
								Toast.makeText(MainActivity.this, permitResponse.getMessage(), Toast.LENGTH_LONG).show();
								setLoading(false);
								goToWalletSettings(true, getString(R.string.select_fund_wallet));
							} else {
								if (permitResponse.getStatus() == 1) {
									PangoData.getPangoUser().setSettingValue("showPermitQR", "1");
									PangoData.updateSummary();
								}
								if (permitResponse.getStatus() == 1 && !TextUtils.isEmpty(permitResponse.getPoolSpaceNumber())) {
									permitResponse.setMessage(permitResponse.getMessage() + "<br><br>" + MainActivity.this.getString(R.string.space_number) + ": " + permitResponse.getPoolSpaceNumber() + "<br>" + MainActivity.this.getString(R.string.park_designated_space));
								}
								// In the Red/Sys flow, status 0 hands the response's
								// authentication data to performRedSysPayment under "PERMIT"
								// instead of showing the message.
								if (permitResponse.getStatus() == 0 && isFlowRedSys) {
									performRedSysPayment(permitResponse.getAuthentication_data(), "PERMIT");
								} else {
									// Every remaining status shows the message, but only status 1
									// navigates to My Reservations.
									AlertUtil.getDecoratedDialog(MainActivity.this,
											1,
											R.string.permit_confirm,
											permitResponse.getMessage(), false, R.string.ok, null, new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													dialog.dismiss();
													if (permitResponse.getStatus() == 1) {
														dialogDetails.dismiss();
														PangoData.updateSummary();
														MainActivity.this.popAllFragments();
														MainActivity.this.addSimpleFragment(new MyReservationsFragment(), R.string.my_reservations, R.drawable.reservation_on);
														MainActivity.this.callWSGetUserInfo();
													}
												}
											}, null, null, false, false,false).show();
								}
							}
						}
					}

					@Override
					public void onServiceError(PangoServices.Services service, PangoServiceError error) {
						BelnenorLogCat.d("Gilad", "onServiceError" + error);
						setLoading(false);

						if (error != null && error.getStatus() == 540) {
							AlertUtil.getDecoratedDialogMaintenance(MainActivity.this,
									1,
									R.string.app_name,
									error.getErrorMessage(), false, R.string.ok, null, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											MainActivity.this.goToInit();
										}
									}, null, null, false, false).show();
						}
					}
				});
	}

	@Override
	public void editPermitToExtend(MyReservation permit) {

		// Nothing happens when the back stack is empty.
		if (fragmentManager.getBackStackEntryCount() > 0) {
			permitReservationFragment = new PayPermitFragment();
			Bundle bundle = new Bundle();
			bundle.putBoolean("isExtend", true);
			// The permit is passed as Gson JSON. Screen type 2 means a permit and 1 means a
			// reservation.
			bundle.putString("permitObject", new Gson().toJson(permit));
			bundle.putInt("permitScreenType", !permit.isReservation() ? 2 : 1);

			permitReservationFragment.setArguments(bundle);

			// The fragment is added only when the top fragment is My Reservations or QR access.
			// Otherwise the static field is set but nothing is shown.
			if (getTopFragment() instanceof MyReservationsFragment) {
				((MyReservationsFragment) getTopFragment()).getParent().addSimpleFragment(permitReservationFragment,
						!permit.isReservation() ? R.string.extend_permit : R.string.extend_reservation,
						R.drawable.pango_extras);
			} else if (getTopFragment() instanceof QRAccessFragment) {
				((QRAccessFragment) getTopFragment()).getParent().addSimpleFragment(permitReservationFragment,
						!permit.isReservation() ? R.string.extend_permit : R.string.extend_reservation,
						R.drawable.pango_extras);
			}
		}
	}

	@Override
	public void checkHectwinBarCode(String barCode, Zone zone, CarStatus car, PaymentMethod paymentMethod, PangoServices.PangoModelListener pangoModelListener) {
		// The service callback receives only the service and models, so the zone, car and payment
		// method are kept in fields. The result goes to this activity as listener.
		zoneQR = zone;
		carQR = car;
		paymentMethodQR = paymentMethod;

		PangoServices.checkHectwinBarCode(barCode, zone.code, car.car_id, paymentMethod.getType(), this);
	}

	@Override
	public void getPermitRequest(int permitRequestId) {
		// The result is delivered to this activity's listener methods.
		PangoServices.getPermitRequest(permitRequestId, this);

	}

    /**
     * Applies the stored PangoData.brightness to this window and clears the static flag, so the
     * reset runs once per time the flag is raised.
     */
    private void resetBrightness() {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = PangoData.brightness;
        getWindow().setAttributes(lp);
        getWindow().addFlags(4);
        resetBrightness = false;
    }

    /**
     * The child views are toggled together with their container, so each keeps the same visibility
     * as lyCameraPopup.
     */
    private void showCameraPopup(boolean show)
    {
        if(show)
        {
            lyCameraPopup.setVisibility(View.VISIBLE);
            tvCamera.setVisibility(View.VISIBLE);
            ivCameraLeft.setVisibility(View.VISIBLE);
            ivCameraRight.setVisibility(View.VISIBLE);
        }
        else
        {
            lyCameraPopup.setVisibility(View.GONE);
            tvCamera.setVisibility(View.GONE);
            ivCameraLeft.setVisibility(View.GONE);
            ivCameraRight.setVisibility(View.GONE);
        }
    }




    private void showAnnotationShowBanner2() {
        // The banner is only considered while the camera popup is visible. Any other state hides
        // the transient QR layer.
        if(lyCameraPopup.getVisibility()== View.VISIBLE && PangoData.lastCityMap!=null && (PangoData.lastCityMap.showBanner==1 || PangoData.lastCityMap.showBanner==2)) {
            if (PangoData.lastCityMap.showBanner == 2) {
                // In mode 2, only the first zone returned by checkZonesClose decides, by its
                // parking type.
                ArrayList<ZonePolygon> zonesClose = checkZonesClose(true);
                if (zonesClose.size() >= 1)
                    if (zonesClose.get(0).getParkingType() == 7 || zonesClose.get(0).getParkingType() == 11) {
                        showSmallTransientQRItem(myReservationPopup);
                    } else {
                        hideTransientQRLayer();
                    }
                else
                    hideTransientQRLayer();
            } else if (PangoData.lastCityMap.showBanner == 1 && myReservationPopup!=null) {
                // In mode 1 with no reservation, the QR layer is left as it is, not hidden.
                showSmallTransientQRItem(myReservationPopup);
            }
        }
        else hideTransientQRLayer();
    }




    private void performRedSysPayment(AuthenticationData authenticationData, String requestType) {
        BelnenorLogCat.v("Pango",authenticationData.toString());
        if(authenticationData!=null && webViewRedSys!=null)
        {
            webViewRedSys.clearCache(true);
            webViewRedSys.clearHistory();
            webViewRedSys.getSettings().setJavaScriptEnabled(true);
            webViewRedSys.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            webViewRedSys.getSettings().setDomStorageEnabled(true);
            webViewRedSys.setInitialScale(1);
            webViewRedSys.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            webViewRedSys.getSettings().setLoadWithOverviewMode(true);
            webViewRedSys.getSettings().setUseWideViewPort(true);
            webViewRedSys.setBackgroundColor(getResources().getColor(R.color.white));


            // Replaces any client set by an earlier payment. The callbacks capture this call's
            // authenticationData and requestType.
            webViewRedSys.setWebViewClient(new WebViewClient()
            {

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Success check. "status=-1" does not contain the text "status=1", so the
                    // failure URL never enters this branch.
                    if (url.contains("status=1")) {
                        // dateEnd is paired with the dateStart set just before postUrl. The span
                        // between them decides the amountOnly flag sent on a 3DS retry.
                        dateEnd =new Date();
                        webViewRedSys.setVisibility(View.GONE);
                                if(positiveTextAlert!=null)
                                    positiveTextAlert.setVisibility(View.VISIBLE);
                        webViewRedSys.loadUrl("about:blank");

                        // Assumes the success URL carries a query string. Without a "?" the [1]
                        // index throws.
                        String[] myquery = url.split("\\?")[1].split("&");
                        boolean is3DSmethod = Boolean.parseBoolean(Util.getFieldFromArray(myquery, "is3DSmethod="));
                        // paymentId is parsed before the 3DS branch, so every success URL must
                        // carry a numeric paymentId, even when is3DSmethod is true. Otherwise
                        // parseInt throws.
                        int paymentId =  Integer.parseInt(Util.getFieldFromArray(myquery, "paymentId="));
                        // Each case reads fields captured earlier: the *RedSys fields for PARKING,
                        // and dialog3DS and the *3DS fields for PAYTICKET and PERMIT. An unknown
                        // requestType does nothing but still consumes the URL.
                        switch (requestType) {

                            case "PARKING":
                                if(is3DSmethod) {
                                    // amountOnly is "Y" when the page finished in under 10 seconds
                                    // and "N" otherwise. For example, 7 seconds gives "Y" and 12
                                    // seconds gives "N".
                                    callWSProcessPaymentParkingWith3DSMethod(authenticationData.getId(),Util.secondsDiff(dateStart, dateEnd)>=10?"N":"Y", vehicleRedSys, cityIdRedSys, zoneRedSys, zoneSpaceRedSys, durationRedSys, payment_methodRedSys, token_idRedSys, sectionIdRedSys, vehicleTypeIdRedSys, isExtendRedSys, null);
                                }
                                else
                                {
                                    callWSProcessPaymentParking(paymentId,vehicleRedSys, cityIdRedSys, zoneRedSys, zoneSpaceRedSys, durationRedSys, payment_methodRedSys, token_idRedSys, sectionIdRedSys,vehicleTypeIdRedSys, isExtendRedSys, null);
                                }
                                break;

                            case "PAYTICKET":
                                if(is3DSmethod) {
                                    callWSProcessPaymentCancelViolationWith3DSMethod(dialog3DS, authenticationData.getId(),Util.secondsDiff(dateStart, dateEnd)>=10?"N":"Y");
                                }
                                else
                                {
                                    callWSProcessPaymentCancelViolation(dialog3DS, paymentId);
                                }
                                break;

                            case "PERMIT":
                                if(is3DSmethod) {
                                    // PERMIT reads paymentMethod3DS.getType(), so that field must
                                    // be non-null before a PERMIT payment starts. This call uses
                                    // isExtend, not isExtendRedSys.
                                    callWSProcessPaymentPermitWith3DSMethod(dialog3DS, authenticationData.getId(),Util.secondsDiff(dateStart, dateEnd)>=10?"N":"Y", permitDefId3DS, startDate3DS, toDate3DS, carNo3DS, carNo23DS, totalAmount3DS, paymentType3DS, paymentMethod3DS.getType(), tokenId3DS, autorenew3DS, valuesForm3DS, permitId3DS, isExtend, urlRequest3DS);
                                }
                                else
                                {
                                    callWSProcessPaymentPermit(dialog3DS, paymentId, permitDefId3DS, startDate3DS, toDate3DS, carNo3DS, carNo23DS, totalAmount3DS, paymentType3DS,paymentMethod3DS.getType(), tokenId3DS, autorenew3DS, valuesForm3DS, permitId3DS, isExtend, urlRequest3DS);
                                }
                                break;
                        }

                        return true;
                    } else if (url.contains("status=-1")) {
                        webViewRedSys.setVisibility(View.GONE);
                                if(positiveTextAlert!=null)
                                    positiveTextAlert.setVisibility(View.VISIBLE);
                        AlertUtil.showPopupMessage(MainActivity.this, getString(R.string.network_error_msg));
                        return true;
                    }
                    // URLs without a status marker load normally inside the WebView.
                    return super.shouldOverrideUrlLoading(view, url);
                }
            });

            String parameters2 = authenticationData.getParameters2();

            dateStart = new Date();
            // The WebView is shown only when the POST body contains "req=", in any case.
            // positiveTextAlert always gets the opposite visibility.
            webViewRedSys.setVisibility(parameters2.toLowerCase().contains("req=") ? View.VISIBLE : View.GONE);
            if(positiveTextAlert!=null)
                positiveTextAlert.setVisibility(webViewRedSys.getVisibility()==View.VISIBLE?View.GONE:View.VISIBLE);

            // The body is sent as the bytes of parameters2 in the platform default charset, posted
            // to the URL from the authentication data.
            webViewRedSys.postUrl(authenticationData.getURL(), parameters2.getBytes());
        }
    }


    public void callWSProcessPaymentParkingWith3DSMethod(final int authenticationId,final String amountOnly, final CarStatus vehicle, final int cityId, final Zone zone, final String zoneSpace, final int duration, final int paymentMethodType, final int tokenId, final int sectionId, final int vehicleTypeId, final boolean isExtend, PangoServices.PangoModelListener moreListener) {
        setLoading(true);
        // The RedSys flow applies only to a RedSys city paid with method type 0. The result is
        // stored in a field that the success callback reads later.
        isFlowRedSys = Util.isFlowRedSysLocations(cityId) && paymentMethodType == 0;
        // Extensions send -1 as the payment method type in place of paymentMethodType.
        PangoServices.processPaymentParkingWith3DSMethod(authenticationId, amountOnly, getResources().getString(R.string.appName), vehicle.car_no, zoneSpace, zone.code, cityId, duration, isExtend ? -1 : paymentMethodType, tokenId, sectionId, vehicleTypeId, this, moreListener, new PangoServices.PangoModelListener() {
            @Override
            public void onServiceSuccess(PangoServices.Services service, List<? extends Parseable> objects) {
                setLoading(false);
                // A null result only clears loading. A non-null list is expected to hold at least
                // one CarStatus at index 0.
                if (objects == null) return;
                EventsFirebase.createEvent(EventsFirebase.REDSYS_PROCESS_PAYMENT_PARKING_WITH_3DS, "account_id", PangoData.getPangoUser().account_id);
                CarStatus parkingTransaction = (CarStatus) objects.get(0);
                // Status 0 with authentication data starts another RedSys page for the same
                // parking, and that page calls this method again on success.
                if (isFlowRedSys && parkingTransaction.status_code == 0 && parkingTransaction.authentication_data != null) {
                    performRedSysPayment(parkingTransaction.authentication_data, "PARKING");
                    return;
                } else if (parkingTransaction.status_code == -1) {
                    AlertUtil.showPopupMessage(MainActivity.this, getString(R.string.network_error_msg));
                    return;
                }


                // The car-moved geofence service starts only when Pango Save is visible and both
                // settings equal "1".
                if (PangoData.getPangoUser().isPangoSaveVisible() && PangoData.getPangoUser().getSettingValue("pango_save_opt_in").equals("1") && PangoData.getPangoUser().getSettingValue("pango_save_alert_car_moved").equals("1")) {
                    Intent serviceIntent = new Intent(MainActivity.this, GeofenceManager.class);
                    // From Android O, a service started from the background must be started as a
                    // foreground service.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        MainActivity.this.startForegroundService(serviceIntent);
                    } else {
                        MainActivity.this.startService(serviceIntent);
                    }
                }

                // The balance is updated even when the vehicle did not end up parked.
                PangoData.getPangoUser().balance = parkingTransaction.balance;
                if(parkingTransaction.parked)
                {
                    saveParking(parkingTransaction);
                    dismissSaveParkingLayer();
                    shouldShowPlatinumPopup =true;
                }
                // Called on every success. shouldShowPlatinumPopup is raised only after a real
                // park.
                showPlatinumPopup();
                PangoData.getPangoUser().payingTickets.lastTimeParkingCityId = "" + cityId;
            }

            @Override
            public void onServiceError(PangoServices.Services service, PangoServiceError msg) {
                // Errors other than 540 only clear loading and show nothing to the user.
                setLoading(false);
                BelnenorLogCat.d("Dana", "onServiceError: " + msg.toString());
                // 540: service is in maintenance
                if(msg!=null && msg.getStatus()==540)
                {
                    AlertUtil.getDecoratedDialogMaintenance(MainActivity.this, 1, R.string.app_name, msg.getErrorMessage(),false, R.string.ok, null, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            goToInit();
                        }
                    }, null, null, false,false).show();
                }
            }
        });
    }



    /**
     * canPark == 1 leads to the QR pass, or to adding a vehicle when none exists. Every other
     * value leads to payment setup.
     */
    public void goToPid() {
        if (PangoData.getPangoUser().canPark == 1) {
            if (PangoData.getPangoUser().carsStatus.isEmpty()) {//need to add car
                VehicleFragment qrSetup = new VehicleFragment();
                Bundle bundle = new Bundle();
                bundle.putBoolean("payWizard", true);
                bundle.putBoolean("saveLastPlateAdded", false);
                qrSetup.setArguments(bundle);
                addSimpleFragment(qrSetup, R.string.add_vehicle, 0);
            } else {
                qrAccessFragment = new QRAccessFragment();
                Bundle bundle = new Bundle();
                bundle.putBoolean("qrAccount", true);
                bundle.putString("qrZoneName", "");
                bundle.putString("qrTitle", getString(R.string.pango_pass));
                bundle.putString("qrDescription", Util.getLocalizedMessages(this, "PangoPass_LongDescription"));
                bundle.putString("qrReservation", "");
                // The pass code is generated on each call, not reused.
                bundle.putString("qrCode", Util.generatePid());
                bundle.putInt("qrPermitId", 0);
                bundle.putBoolean("allowExtension", false);
                bundle.putBoolean("allowModifyRequest", false);
                bundle.putInt("qrType", 1);
                qrAccessFragment.setArguments(bundle);
                addSimpleFragment(qrAccessFragment, R.string.pango_pass, R.drawable.qr_text_head);
            }
        } else {
            // The message is skipped when it is empty or when canPark is -4. The payment fragment
            // opens either way.
            if (!TextUtils.isEmpty(PangoData.getPangoUser().cannotParkMessage) && PangoData.getPangoUser().canPark != -4) {
                AlertUtil.getDecoratedDialog(this, 1, R.string.app_name, PangoData.getPangoUser().cannotParkMessage, true, R.string.ok, null, null, null, null, false).show();
            }
            paymentInfoFragment = new PaymentInfoFragment();
            Bundle bundle = new Bundle();

            paymentInfoFragment.setArguments(bundle);
            addSimpleFragment(paymentInfoFragment, R.string.add_payment_title, R.drawable.pay_icon_head);
        }

    }

    public void goToQRAccess(MyReservation myReservation) {
        SimpleDateFormat sdf = new SimpleDateFormat(Util.getFormatDateTime(), Util.getLocaleDate());
        // Reservation start and end are formatted in UTC, whatever the device time zone.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        qrAccessFragment = new QRAccessFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("qrAccount", false);
        bundle.putString("qrZoneName", myReservation.ZoneName);
        bundle.putString("qrTitle", getString(R.string.pango_permit));
        bundle.putString("qrDescription", TextUtils.isEmpty(myReservation.Description) ? Util.getLocalizedMessages(MainActivity.this, "PangoPermit_ShortDescription") : myReservation.Description);
        bundle.putString("qrReservation", getString(R.string.from) + ": " + sdf.format(new Date(myReservation.getStart())).toUpperCase() + "\n" +
                getString(R.string.end) + ": " + sdf.format(new Date(myReservation.getEnd())).toUpperCase());
        bundle.putString("qrCode", myReservation.QRCode);
        bundle.putInt("qrPermitId", myReservation.PermitId);
        bundle.putBoolean("allowExtension", myReservation.isAllowExtension());
        bundle.putBoolean("allowModifyRequest", myReservation.isAllowModifyRequest());
        // The whole reservation travels as JSON so the fragment can rebuild it. qrType is not set
        // on this path.
        bundle.putString("permitObject", new Gson().toJson(myReservation));
        qrAccessFragment.setArguments(bundle);
        addSimpleFragment(qrAccessFragment, R.string.pango_permit, R.drawable.qr_text_head);
    }


    /**
     * Returns the first parked reservation of type 2 or 4, so list order decides between several
     * matches. Returns null when the list is null or empty.
     */
    public MyReservation getActiveMyReservation() {
        if (qrSummaries != null && qrSummaries.size() > 0)
            for (MyReservation qrSummary : qrSummaries) {
                if (qrSummary.isParked() && (qrSummary.getType() == 2 || qrSummary.getType() == 4)) {
                    return qrSummary;
                }
            }
        return null;
    }

    /**
     * Requests coupons only while none are held. The response arrives through this activity's
     * PangoModelListener callbacks.
     */
    private void getCouponList() {
        if (couponSummaries == null || couponSummaries.size() <= 0) {
            Map<String, String> params = new HashMap<>();
            params.put("saveImpressions", "0");
            PangoServices.sendRequest(PangoServices.Services.GET_COUPONS, null, params, CouponSummary.class, this);
        }
    }

    /**
     * Processes payment for a parking session via the backend and, based on the resulting
     * CarStatus, updates the user balance, starts the geofence service, and saves the parking.
     */
    public void callWSProcessPaymentParking(final int operation, final CarStatus carStatus, final int cityId,
            final Zone zone, final String creditNum, final int hours, final int payTicketNum, final int isCredit,
            final int antennaID, final int coupon, final boolean isFavorite,
            final PangoServices.PangoModelListener onParkingAdded) {
        setLoading(true);

        // True only for cities that Util counts as RedSys locations, and only when no pay ticket
        // number is given. It is set again on every payment call.
        isFlowRedSys = Util.isFlowRedSysLocations(cityId) && payTicketNum == 0;
        PangoServices.processPaymentParking(operation,
                getResources().getString(R.string.appName), carStatus.car_no, creditNum, zone.code, cityId,
                hours, isFavorite ? -1 : payTicketNum,
                isCredit, antennaID, coupon, this, onParkingAdded, new PangoServices.PangoModelListener() {

                    @Override
                    public void onServiceError(PangoServices.Services service, PangoServiceError error) {
                        setLoading(false);
                        BelnenorLogCat.d("Gilad", "onServiceError: " + error);
                        // Only status 540 gets a dialog, and its OK button leads back to init. Any
                        // other error, or a null error, only clears the loading state.
                        if (error != null && error.getStatus() == 540) {
                            AlertUtil.getDecoratedDialogMaintenance(MainActivity.this,
                                    1, Integer.valueOf(R.string.app_name), error.getErrorMessage(),
                                    false, Integer.valueOf(R.string.ok), null, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            goToInit();
                                        }
                                    }, null, null, false, false).show();
                        }
                    }

                    @Override
                    public void onServiceSuccess(PangoServices.Services service, List<? extends Parseable> listModels) {
                        setLoading(false);

                        // A null result ends the flow with loading cleared: no event is logged and
                        // the balance and parking state stay as they were.
                        if (listModels == null) {
                            return;
                        }

                        EventsFirebase.createEvent(EventsFirebase.REDSYS_PROCESS_PAYMENT_PARKING,
                                "account_id", PangoData.getPangoUser().account_id);

                        // Only the first model is read, so the list must hold at least one
                        // element.
                        CarStatus data = (CarStatus) listModels.get(0);

                        // A status code of -1 counts as a failed payment. The user sees the
                        // network error and the cached balance is left unchanged.
                        if (data.status_code == -1) {
                            AlertUtil.showPopupMessage(MainActivity.this,
                                    getString(R.string.network_error_msg));
                            return;
                        }

                        // The geofence service starts only when Pango Save is visible and both
                        // settings are exactly "1".
                        if (PangoData.getPangoUser().isPangoSaveVisible()
                                && PangoData.getPangoUser().getSettingValue("pango_save_opt_in").equals("1")
                                && PangoData.getPangoUser().getSettingValue("pango_save_alert_car_moved").equals("1")) {
                            Intent serviceIntent = new Intent(MainActivity.this, GeofenceManager.class);
                            // From Android O a service started with startForegroundService must
                            // call startForeground soon after, or the system stops the app.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    startForegroundService(serviceIntent);
                            } else {
                                    startService(serviceIntent);
                            }
                        }
                        // The balance is taken from the response even when the car did not end up
                        // parked.
                        PangoData.getPangoUser().balance = data.balance;
                        // Saving the parking and setting the popup flag happen only when the
                        // response reports the car as parked. showPlatinumPopup is still called
                        // either way.
                        if (data.parked) {
                            saveParking(data);

                            dismissSaveParkingLayer();
                            shouldShowPlatinumPopup = true;

                        }

                        showPlatinumPopup();
                        // Stored as a string, so city id 12 becomes "12".
                        PangoData.getPangoUser().payingTickets.lastTimeParkingCityId = "" + cityId;
                    }

                });

    }

    /**
     * Fetches the current user info and updates the cached PangoUser.
     */
    public void callWSGetUserInfo() {
        PangoServices.getUserInfo(new PangoServices.PangoModelListener() {

            @Override
            public void onServiceSuccess(PangoServices.Services service, List<? extends Parseable> listModels) {
                // Replaces the cached user with the first returned model. Errors are ignored and
                // the old user stays.
                PangoData.setPangoUser((PangoUser) listModels.get(0));
            }

            @Override
            public void onServiceError(PangoServices.Services service, PangoServiceError error) {

            }
        });
    }

    private void updateUserBalance(double newBalanceValue) {
        // The balance field is a float, so the double is narrowed. updateSummary then tells the
        // summary listeners.
        PangoData.getPangoUser().balance = (float) newBalanceValue;
        PangoData.updateSummary();
    }

    private void showWelcome() {
        // With no user or an empty first name the banner stays hidden and the first-time flag is
        // left as it is.
        if (PangoData.getPangoUser() == null || TextUtils.isEmpty(PangoData.getPangoUser().first_name)) {
            lyWelcome.setVisibility(View.GONE);
            return;
        }

        isFirstTimeWelcome = false;

        tvWelcome.setText(Util.getHello(this));
        lyWelcome.setVisibility(View.VISIBLE);
        lyWelcome.setAlpha(1f);
        // Slides the banner down by its own height and fades it to 0.8 over 5.5 s, then hides it.
        // A banner that has not been laid out has height 0 and only fades.
        lyWelcome.animate().translationY(lyWelcome.getHeight()).alpha(0.8f).setDuration(5500)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        lyWelcome.setVisibility(View.GONE);
                    }
                });

    }

    /**
     * Asks for master data only while quadrantsMaster is null. The result comes back through this
     * activity's listener.
     */
    private synchronized void checkMasterData() {
        if (PangoData.quadrantsMaster == null) {
            PangoServices.sendRequest(PangoServices.Services.GET_MASTER_DATA, null, this, MasterData.class);
        }
    }

    /**
     * Asks for cities only while the cached list is null.
     */
    private synchronized void checkCities() {
        if (PangoData.cities == null) {
            PangoServices.getCities(this, getResources().getString(R.string.appName));
        }
    }

    /**
     * Asks for user info only while no user is cached.
     */
    private synchronized void checkUserInfo() {
        if (PangoData.getPangoUser() == null) {
            PangoServices.getUserInfo(this);
        }
    }

    private void callWSGetAWSKeys() {

        PangoServices.getAWSKeys(0, new PangoServices.PangoModelListener() {

            @Override
            public void onServiceSuccess(PangoServices.Services service, List<? extends Parseable> listModels) {
                // The keys are kept in fields so later calls to checkIfUploadDebugFile can upload
                // without asking again.
                AWSKeys data = (AWSKeys) listModels.get(0);
                AWSAccessKey = data.getAWSAccessKey();
                AWSSecretKey = data.getAWSSecretKey();

                // Right after fetching, the upload runs only when the user setting debugFile is
                // "1".
                if (PangoData.getPangoUser().getSettingValue("debugFile").equals("1")) {
                    Util.uploadDebugFileToAWS(ctx, AWSAccessKey, AWSSecretKey,
                            BelnenorLogCat.LOG_DEBUG_FILE,
                            PangoData.getPangoUser().phoneNumber, PangoData.getPangoUser().account_num);
                }

            }

            @Override
            public void onServiceError(PangoServices.Services service, PangoServiceError error) {
            }
        });
    }

    /**
     * The try only covers the check and the scheduling. Anything thrown inside the background task
     * is not caught here.
     */
    public void checkIfUploadDebugFile() {
        try {
            if (Util.shouldUploadDebugFile(ctx)) {
                Executors.newSingleThreadExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        // Wait a moment before uploading
                        Util.waitAMoment(10000);

                        // Keys are fetched only when both are empty. If one of them is set, the
                        // upload is tried with the stored values.
                        if (TextUtils.isEmpty(AWSAccessKey) && TextUtils.isEmpty(AWSSecretKey)) {
                            // Get AWS keys
                            callWSGetAWSKeys();

                        } else {
                            // Upload the debug file
                            Util.uploadDebugFileToAWS(ctx, AWSAccessKey, AWSSecretKey,
                                    BelnenorLogCat.LOG_DEBUG_FILE,
                                    PangoData.getPangoUser().phoneNumber, PangoData.getPangoUser().account_num);
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                    }
                });

                return;
            }
        } catch (Exception e) {
            BelnenorLogCat.v("Pango", e.toString());
        }
    }


    private void callWSRegisterPushNotificationResponse(String id, String value) {
        BelnenorLogCat.v("Pango",
                "callWSRegisterPushNotificationResponse pushId: " + id + ", value: " + value);
        PangoServices.registerPushNotificationResponse(id, value, new PangoServices.PangoModelListener() {

            @Override
            public void onServiceSuccess(PangoServices.Services service, List<? extends Parseable> listModels) {

            }

            @Override
            public void onServiceError(PangoServices.Services service, PangoServiceError error) {
                BelnenorLogCat.v("Pango",
                        "registerPushNotificationResponseWith Failed " + error.toString());
            }
        });
    }

    private void getQuadrantsDefinition() {
        // The cache is filled from the local file first, so the network call below is needed only
        // if that fails or the version changed.
        if (PangoData.arrQuadrantsDefinition == null || PangoData.arrQuadrantsDefinition.isEmpty()) {
            PangoData.arrQuadrantsDefinition = Util.loadQuadrantsDefinitionFromFile(ctx);
        }

        String savedQuadrantVersion = PreferenceManager.getDefaultSharedPreferences(ctx).getString("parentQuadrantVersion", "");

        // Returns early only when definitions are present and the saved parentQuadrantVersion
        // matches the current one, ignoring case.
        if (!(PangoData.arrQuadrantsDefinition == null || PangoData.arrQuadrantsDefinition.isEmpty()) && savedQuadrantVersion.equalsIgnoreCase(PangoData.parentQuadrantVersion)) {
            return;
        }

        // Definitions missing or version changed: get new quadrants definition
        callWSgetQuadrantsDefinition();

    }

    private void callWSgetQuadrantsDefinition() {
        BelnenorLogCat.v("Pango", "callWSgetQuadrantsDefinition");
        PangoServices.sendRequest(PangoServices.Services.GET_QUADRANTS_DEFINITION, null,
                new PangoServices.PangoModelListener() {

                    @Override
                    public void onServiceSuccess(PangoServices.Services service, List<? extends Parseable> listModels) {
                        BelnenorLogCat.v("Pango",
                                "callWSgetQuadrantsDefinition " + listModels.size());
                        // Replaces the whole cache and persists it, so the next launch can load it
                        // from file.
                        PangoData.arrQuadrantsDefinition = (List<Quadrant>) listModels;
                        Util.saveQuadrantsDefinitionToFile(ctx, (List<Quadrant>) listModels);
                    }

                    @Override
                    public void onServiceError(PangoServices.Services service, PangoServiceError error) {
                        BelnenorLogCat.v("Pango",
                                "callWSgetQuadrantsDefinition Failed " + error.toString());
                    }
                }, Quadrant.class);
    }

    private void resetApp() {

        PangoData.setPhone(null);
        PangoData.setCode(null);
        PangoData.setAskNotif("0");

        // Persisted data is cleared after the phone, code and notification flag are reset.
        PangoData.clearPersistedData(true);
        RateUsManager.reset();

        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("BTClientToken", "").apply();
        PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("permissionTouchID", 0).apply();
        PayPermitFragment.permitInfo = null;
        // Marks the next init as a logout.
        PangoInitActivity.isLogOut = true;

        BelnenorLogCat.IS_DEBUG = false;
    }

    /**
     * Builds the segments in doInBackground and touches the map only in onPostExecute, since map
     * objects must be used on the main thread.
     */
    private class OnParknavLineCompleteAsyncTask extends AsyncTask<String, Void, Void> {

        private ArrayList<pline> plines;
        private ArrayList<Feature> lines;

        @Override
        protected void onPreExecute() {
        }

        public OnParknavLineCompleteAsyncTask(ArrayList<Feature> lines) {
            plines = new ArrayList<pline>();
            this.lines = lines;
        }

        @Override
        protected Void doInBackground(String... params) {
            try {
                for (Feature line : lines) {
                    // Each line id is processed once per activity. Ids already in parknavLines are
                    // skipped even if their geometry changed.
                    if (!Util.contains(parknavLines, line.getId())) {
                        parknavLines.add(line.getId());
                        // A line with n points gives n-1 segments, so 4 points give 3 and a single
                        // point gives none.
                        for (int i = 0; i < (line.getGeometry().getCoordinates().size()) - 1; i++) {
                            // Coordinates are [longitude, latitude], so index 1 is the latitude.
                            final LatLng start = new LatLng(
                                    (Double) ((List) line.getGeometry().getCoordinates().get(i)).get(1),
                                    (Double) ((List) line.getGeometry().getCoordinates().get(i)).get(0));
                            final LatLng end = new LatLng(
                                    (Double) ((List) line.getGeometry().getCoordinates().get(i + 1)).get(1),
                                    (Double) ((List) line.getGeometry().getCoordinates().get(i + 1)).get(0));

                            plines.add(new pline(start, end, getColorForLine(line.getProperties().getProb())));

                        }
                    }
                }

            } catch (Exception e) {

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            try {

                // Nothing is drawn once the activity is finishing.
                if (isFinishing())
                    return;

                // Old polylines are removed only when this batch produced segments, so a batch of
                // already-seen ids leaves the map as it is.
                if (plines != null && plines.size() > 0) {
                    clearParknavLines();
                }
                for (pline pline : plines) {
                    // Each segment becomes its own polyline, 6 px wide, colored by its line's
                    // probability.
                    Polyline tmpPolyline = map.addPolyline(new PolylineOptions()
                            .add(pline.start, pline.end)
                            .width(6)
                            .color(pline.color)
                            .geodesic(true));

                    // Kept in mapLines so the polylines can be removed on the next redraw.
                    mapLines.add(tmpPolyline);
                }
            } catch (Exception e) {

            }
        }

    }

    /**
     * One straight segment between two points and the color it is drawn with.
     */
    class pline {
        LatLng start;
        LatLng end;
        int color;

        pline(LatLng start, LatLng end, int color) {
            this.start = start;
            this.end = end;
            this.color = color;
        }
    }

}
