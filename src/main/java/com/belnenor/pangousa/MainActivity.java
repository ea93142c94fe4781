package com.belnenor.pangousa;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Pair;
import android.util.SparseArray;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.belnenor.pangousa.adapters.MapSessionListAdapter;
import com.belnenor.pangousa.app.FavoriteCouponsManager;
import com.belnenor.pangousa.app.OnAvatarChangedListener;
import com.belnenor.pangousa.app.PangoApplication;
import com.belnenor.pangousa.app.PangoData;
import com.belnenor.pangousa.app.ParkingManager;
import com.belnenor.pangousa.database.DBQuery;
import com.belnenor.pangousa.fragments.CreditCardFragment;
import com.belnenor.pangousa.fragments.PangoFragmentActivity;
import com.belnenor.pangousa.fragments.ParkingSessionsFragment;
import com.belnenor.pangousa.fragments.ParkingTicketsFragment;
import com.belnenor.pangousa.fragments.PayFragment;
import com.belnenor.pangousa.fragments.PayPermitFragment;
import com.belnenor.pangousa.fragments.PayQrScanFragment;
import com.belnenor.pangousa.fragments.PaymentInfoFragment;
import com.belnenor.pangousa.fragments.QRAccessFragment;
import com.belnenor.pangousa.fragments.RequestPermitFragment;
import com.belnenor.pangousa.fragments.SelectFundingSourceFragment;
import com.belnenor.pangousa.fragments.WalletSettingsFragment;
import com.belnenor.pangousa.model.AvCity;
import com.belnenor.pangousa.model.AvLine;
import com.belnenor.pangousa.model.AvSection;
import com.belnenor.pangousa.model.AvSpace;
import com.belnenor.pangousa.model.AvZone;
import com.belnenor.pangousa.model.BestParkingGarage;
import com.belnenor.pangousa.model.CCInfo;
import com.belnenor.pangousa.model.CarStatus;
import com.belnenor.pangousa.model.CouponSummary;
import com.belnenor.pangousa.model.MyReservation;
import com.belnenor.pangousa.model.ParkingTicket;
import com.belnenor.pangousa.model.PaymentMethod;
import com.belnenor.pangousa.model.Quadrant;
import com.belnenor.pangousa.model.SectionPolygon;
import com.belnenor.pangousa.model.SpacePolygon;
import com.belnenor.pangousa.model.ViolationActive;
import com.belnenor.pangousa.model.Zone;
import com.belnenor.pangousa.model.ZonePolygon;
import com.belnenor.pangousa.ui.buttons.PangoButton;
import com.belnenor.pangousa.ui.buttons.PangoMainButton;
import com.belnenor.pangousa.ui.popups.FindMyCarPopup;
import com.belnenor.pangousa.ui.rows.PangoRow;
import com.belnenor.pangousa.utils.PangoServices;
import com.belnenor.pangousa.utils.ParknavLineManager;
import com.belnenor.pangousa.utils.BelnenorLogCat;
import com.belnenor.pangousa.utils.Util;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * Main screen. It hosts the map and the side drawer, and registers itself as the listener for
 * location updates, map readiness, camera moves, user-info, summary and avatar changes, service
 * responses, Parknav line completion and favourite-coupon list changes.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener, PangoFragmentActivity, LocationListener,
        PangoData.OnUserInfoChangedListener, PangoServices.PangoModelListener, PangoServices.PangoServiceListener,
        OnMapReadyCallback, OnAvatarChangedListener, ParkingManager, PangoData.onSummaryChangedListener,
        GoogleMap.OnCameraChangeListener,
        ParknavLineManager.onParknavLineCompleteListener, FavoriteCouponsManager.FavoriteListChangeListener {

    // States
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

    public static CreditCardFragment creditCardFragment;
    public static RequestPermitFragment requestPermitFragment;
    public static PayPermitFragment permitReservationFragment;
    public static WalletSettingsFragment walletSettingsFragment;
    public static QRAccessFragment qrAccessFragment;

    private static boolean isPangoPlace;
    public static Button positiveTextAlert;

    public static int IS_REDEEM_COUPON = 0;

    private static int MAP_ZOOM_AVAILABILITY = 14;
    public static boolean resetBrightness = false;
    private static final int MAP_ZOOM = 16;

    public static WebView webViewRedSys;

    /**
     * These lists are static, so they live for the whole process: they outlive a recreated
     * activity and are shared by every instance. Each layer has three parallel lists: the source
     * polygons here, the PolygonOptions to draw, and the Polygon handles the map returns.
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

    private static boolean isFirstTimeWelcome = true;
    private static List<MyReservation> qrSummaries = new ArrayList<>();

    //AV CLOSED ZONES VARIABLES
    public static String zoneCloseSelected = "";
    //AV CLOSED ZONES VARIABLES

    public static boolean homePressed = false;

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
    private boolean isModalPopup;
    private boolean isPayWizardMode;
    private String cvv = "";

    // RedSys
    private boolean isExtendRedSys;
    boolean isFlowRedSys = false;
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
    private ParkingTicket parkingTicket3DS;
    private CarStatus carQR;
    private Zone zoneQR;
    private PaymentMethod paymentMethodQR;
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

}
