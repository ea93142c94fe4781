/*
 * Builds, sends and routes the app's HTTP calls to its parking back end, plus two services that
 * have their own URL roots and keys, on top of Volley. Each public helper packs its arguments into
 * either a JSONObject body or a string map whose entries getServiceURL splices into the URL. It
 * then either calls sendRequest or queues createVolleyRequest directly. sendRequest parses the
 * reply into a list of the given Parseable class and fans it out to PangoModelListeners under a
 * 90-second, no-retry policy; the direct route gives a PangoServiceListener the raw text.
 * createVolleyRequest looks up the verb, URL and authorization for a Services value through three
 * switches, and adds fixed headers when Volley asks for them. Along the way the code reads the
 * base-URL preferences, UserLocation coordinates, PangoData tokens and caches, and the static
 * appNameText.
 */
package com.belnenor.pangousa.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;
import com.belnenor.pangousa.R;
import com.belnenor.pangousa.app.PangoApplication;
import com.belnenor.pangousa.app.PangoData;
import com.belnenor.pangousa.app.RateUsManager;
import com.belnenor.pangousa.model.AWSKeys;
import com.belnenor.pangousa.model.AvCity;
import com.belnenor.pangousa.model.CCInfo;
import com.belnenor.pangousa.model.CarStatus;
import com.belnenor.pangousa.model.CheckBarCode;
import com.belnenor.pangousa.model.CheckBusiness;
import com.belnenor.pangousa.model.CitiesZonesXY;
import com.belnenor.pangousa.model.City;
import com.belnenor.pangousa.model.Country;
import com.belnenor.pangousa.model.CountryEmail;
import com.belnenor.pangousa.model.CountryGlobal;
import com.belnenor.pangousa.model.Coupon;
import com.belnenor.pangousa.model.CouponSummary;
import com.belnenor.pangousa.model.DataLogin;
import com.belnenor.pangousa.model.DeleteACHResponse;
import com.belnenor.pangousa.model.DeleteCCResult;
import com.belnenor.pangousa.model.DeletePaypalResponse;
import com.belnenor.pangousa.model.DeleteVenmoResponse;
import com.belnenor.pangousa.model.GenericResponse;
import com.belnenor.pangousa.model.PangoServiceError;
import com.belnenor.pangousa.model.PangoUser;
import com.belnenor.pangousa.model.ParkingTicket;
import com.belnenor.pangousa.model.PaymentMethod;
import com.belnenor.pangousa.model.PaypalInfo;
import com.belnenor.pangousa.model.PermitRateCalculate;
import com.belnenor.pangousa.model.PrepaidTopUpResponse;
import com.belnenor.pangousa.model.PreviewTicket;
import com.belnenor.pangousa.model.ProcessPayment3DSResponse;
import com.belnenor.pangousa.model.ResultRequestPermitStatus;
import com.belnenor.pangousa.model.StringResponse;
import com.belnenor.pangousa.model.UnivCardInfo;
import com.belnenor.pangousa.model.UpdateAdditionalServicesResponse;
import com.belnenor.pangousa.model.UpdatePaypalResponse;
import com.belnenor.pangousa.model.UpdateUnivCardResponse;
import com.belnenor.pangousa.model.UpdateVenmoResponse;
import com.belnenor.pangousa.model.UpdateWalletResponse;
import com.belnenor.pangousa.model.UpgradeVersion;
import com.belnenor.pangousa.model.VehicleResponse;
import com.belnenor.pangousa.model.VenmoInfo;
import com.belnenor.pangousa.model.ViolationSearch;
import com.belnenor.pangousa.model.Violations;
import com.belnenor.pangousa.model.WKFPermitRequestData;
import com.belnenor.pangousa.model.WalletInfo;
import com.belnenor.pangousa.model.Zone;
import com.belnenor.pangousa.model.interfaces.Parseable;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PangoServices {

    /**
     * Preference key whose stored value getServiceURL uses as the root for most endpoint paths.
     * When the stored string is empty, the local baseUrl stays null. PUT_LOGIN and
     * UPGRADE_FROM_OLDER_VERSION read this key themselves, with their own default.
     */
    public static final String PREF_BASE_URL = "baseUrl";
    /**
     * Preference key for the root of the PARKING_AVAILABILITY URL only. getServiceURL passes
     * PangoApplication.URL_BASE_AVAILABILITY as the default to getStringPref for it.
     */
    public static final String PREF_BASE_URL_AVAILABILITY = "baseUrlAvailability";

    /**
     * The four parts are joined in order, SHA_KEY_1 through SHA_KEY_4, into the key string that
     * loginEmail, signUpEmail and signUpSocial pass to AES.encrypt. Changing any part, or the
     * order of concatenation, changes every encrypted password and emailHash the app sends.
     */
    public static final String SHA_KEY_1 = "<AES_KEY_PART_1>";
    public static final String SHA_KEY_2 = "<AES_KEY_PART_2>";
    public static final String SHA_KEY_3 = "<AES_KEY_PART_3>";
    public static final String SHA_KEY_4 = "<AES_KEY_PART_4>";
    /**
     * Static and shared. getCities writes it, and the GET_CITIES_ONLY case of getServiceURL writes
     * it and then reads it for the appName query value. Being static, it holds a single value for
     * every caller at once.
     */
    private static String appNameText;

    /**
     * Convenience overload that passes no URL-parameter map. It is only usable for services whose
     * getServiceURL case ignores the map or null-checks it, as GET_COUPONS does. Cases such as
     * GET_ZONES_ONLY read the map directly and need the four-argument form.
     */
    public static Request<String> createVolleyRequest(final Services service, final Object params, final PangoServiceListener listener) {
        return createVolleyRequest(service, params, listener, null);
    }

    /**
     * Builds the request but does not queue it. The verb, URL and authorization come from
     * getServiceMethod, getServiceURL and getAuthorizationString. The headers map is only a source
     * of URL query and path values; the HTTP headers actually sent are rebuilt in getHeaders. A
     * Map params travels as form fields, and any other non-null params as its toString() in a
     * UTF-8 JSON body. The caller must add the result to a queue, and may set a retry policy
     * first.
     */
    public static Request<String> createVolleyRequest(final Services service, final Object params, final PangoServiceListener listener, final Map<String, String> headers) {

        // Logging calls getServiceURL and getAuthorizationString once more each, so their side
        // effects also happen here; the GET_CITIES_ONLY case, for instance, writes appNameText.
        // The log line holds the full URL, the authorization value and the params text.
        if (PangoApplication.LOG_ENABLED) {
            BelnenorLogCat.i("pango", "Service: " + PangoServices.getServiceURL(service, headers) + "\nAuth: " + PangoServices.getAuthorizationString(service) + "\nParams: " + ((params == null) ? "null" : params.toString()));
            PangoApplication.addLog("Service: " + PangoServices.getServiceURL(service, headers) + "\nAuth: " + PangoServices.getAuthorizationString(service) + "\nParams: " + ((params == null) ? "null" : params.toString()) + "\n");
        }

        // Volley invokes this on any failure, including timeouts and non-2xx responses. The
        // VolleyError is wrapped in PangoServiceError before it reaches the listener. With a null
        // listener, as reportClick, sendUserRating and updateFavoriteCoupons pass, the error is
        // dropped and is not logged either, because the log sits inside the null check.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if (listener != null) {

                    PangoServiceError pangoServiceError = new PangoServiceError(error);

                    listener.onServiceError(service, pangoServiceError);

                    if (PangoApplication.LOG_ENABLED) {

                        // The wrapped error's toString is logged after the listener has run, so a
                        // listener that throws skips this log line.
                        BelnenorLogCat.i("pango","Service error: " + service.name() + ".\nError: " + pangoServiceError.toString());
                        PangoApplication.addLog("Service error: " + service.name() + ".\nError: " + pangoServiceError.toString() + "\n");

                    }

                }

            }
        };

        // getServiceMethod and getServiceURL are evaluated once, here at construction. The URL
        // therefore freezes the location and preference values current at this moment, not those
        // at the time the queue sends it. Headers, by contrast, are computed later, when Volley
        // calls getHeaders.
        Request<String> request = new Request<String>(getServiceMethod(service), getServiceURL(service, headers), errorListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                // Read when Volley performs the request rather than at construction, so a token
                // PangoData changes between queuing and sending is the one used. Being computed
                // per attempt, the value would also be re-read if a retry policy allowed retries.
                String authString = getAuthorizationString(service);

                Map<String, String> tempHeaders = new HashMap<>();

                // Only the language code of the default locale is sent, not the full tag; a US
                // English locale gives "en", and a Hebrew locale gives the code Locale.getLanguage
                // reports.
                tempHeaders.put("Accept-Language", Locale.getDefault().getLanguage());

                // Both services with their own roots return early, so they never get the
                // X-Pango-Key or Pango-Key-Hash headers. PARKING_AVAILABILITY carries the resource
                // key as Authorization with a lower-case accept header. GET_LINE_TO_DRAW carries
                // the same resource key only under the subscription-key header and gets no
                // Authorization at all, even though getAuthorizationString returns a value for it.
                if (service == Services.PARKING_AVAILABILITY) {
                    tempHeaders.put("accept", "application/json");
                    tempHeaders.put("Authorization", PangoApplication.application.getResources().getString(R.string.parking_availability_key));
                    return tempHeaders;
                }
                else if (service == Services.GET_LINE_TO_DRAW) {
                    tempHeaders.put("Ocp-Apim-Subscription-Key", PangoApplication.application.getResources().getString(R.string.parking_availability_key));
                    return tempHeaders;

                }

                // Reached by every service except the two above, so each back-end call announces
                // JSON responses whatever verb it uses.
                tempHeaders.put("Accept", "application/json");

                // GET_COUNTRIES gets null from getAuthorizationString and so travels without an
                // Authorization header. A null from the PangoData getters would omit the header
                // the same way, rather than sending it empty.
                if (authString != null)
                    tempHeaders.put("Authorization", authString);

                // Sent on every back-end request together with the hash from Util.getPangoKeyHash,
                // which is computed anew each time getHeaders runs.
                tempHeaders.put("X-Pango-Key", "<PANGO_API_KEY>");

                tempHeaders.put("Pango-Key-Hash", Util.getPangoKeyHash());

                return tempHeaders;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                if (params instanceof Map)
                    return (Map<String, String>)params;

                return super.getParams();
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {

                String parsed;

                try {
                    parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                } catch (Exception e) {
                    // An unsupported charset name lands here, and the bytes are decoded with the
                    // platform default charset instead. Decoding therefore never fails, and every
                    // HTTP success becomes a delivered string.
                    parsed = new String(response.data);
                }

                // The cache entry is derived from the response's own cache headers through
                // HttpHeaderParser, so whatever Volley caches follows the server's directives.
                return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            protected void deliverResponse(String response) {

                if (listener != null)
                    listener.onServiceSuccess(service, response);

                if (PangoApplication.LOG_ENABLED) {

                    BelnenorLogCat.i("pango","Service result: " + service.name() + ".\n" + response);
                    PangoApplication.addLog("Service result: " + service.name() + ".\n" + response + "\n");
                }

            }

            @Override
            public String getBodyContentType() {
                // Must agree with getBody: the JSON content type applies exactly when params is
                // non-null and not a Map. Every other case keeps Volley's form content type.
                if (params != null && (!(params instanceof Map)))
                    return "application/json; charset=utf-8";

                return super.getBodyContentType();
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                // A JSONObject becomes its compact toString, for example {"carId":5}. A null
                // params with no form fields yields no body from super.getBody. A Map is
                // form-encoded by Volley through getParams.
                if (params != null && (!(params instanceof Map))) {
                    try {
                        return params.toString().getBytes("UTF-8");
                    } catch (UnsupportedEncodingException uee) {
                        VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", params.toString(), "UTF-8");
                        // UTF-8 is a charset every Java platform must support, so this branch is
                        // not expected to run. If it did, the request would go out with no body.
                        return null;
                    }
                }

                return super.getBody();
            }

        };

        return request;
    }

    /**
     * Chooses the value used for the Authorization header, which is also written into the logs.
     * Registration and code validation use PangoData.getAuthenticationString. The two services
     * with their own roots use the resource key, GET_COUNTRIES uses nothing, and every other
     * service, including any newly added enum value, uses PangoData.getAuthenticationTokenString.
     */
    public static String getAuthorizationString(Services service) {

        switch (service) {
            case PUT_REGISTER_PHONE:
            case PUT_CODE_VALIDATION:
                // Phone registration and code validation happen before a session token exists in
                // the login flow, so they carry the separate authentication string.
                return PangoData.getAuthenticationString();

            case PARKING_AVAILABILITY:
            case GET_LINE_TO_DRAW:
                return PangoApplication.application.getResources().getString(R.string.parking_availability_key);

            case GET_COUNTRIES:
                return null;

            default:
                return PangoData.getAuthenticationTokenString();
        }

    }

    /**
     * Maps each service to a Volley verb. Eight services have no case and get -1, Volley's
     * Request.Method.DEPRECATED_GET_OR_POST: GET_ACCOUNT_SUMMARY, GET_TICKET_IMAGE,
     * GET_COUNTRIES_EMAIL, GET_COUNTRIES_GLOBAL, GET_VIOLATIONS_HISTORY, GET_VIOLATION,
     * GET_INVOICE_MEX and GET_DATA_LOGIN. A name does not predict the verb: GET_ZONE_DETAILS and
     * GET_CC_INFO are PUT, and GET_MY_RESERVATIONS is POST. A new value must therefore be placed
     * here deliberately.
     */
    private static int getServiceMethod(Services service) {

        switch (service) {
            case PUT_DELETE_DRIVER:
            case PUT_START_PARKING_MESSAGE:
            case PUT_START_PARKING_SPACE:
            case PUT_PROCESS_PAYMENT_PARKING_WITH_3DS:
            case PUT_PROCESS_PAYMENT_PARKING:
            case PUT_START_PARKING_WITH_TICKET:
            case PUT_STOP_PARKING_SPACE:
            case PUT_LOGIN:
            case PUT_ADD_VEHICLE:
            case PUT_REGISTER_PHONE:
            case PUT_DELETE_VEHICLE:
            case PUT_UPDATE_USER_DETAILS:
            case PUT_CODE_VALIDATION:
            case PUT_UPDATE_DRIVER:
            case PUT_UPDATE_VEHICLE:
            case PUT_ADD_DRIVER:
            case CHECK_PARKING_LOCATION:
            case GET_ZONE_DETAILS_BY_ZONE_CODE:
            case GET_ZONE_DETAILS_BY_QR_CODE:
            case PUT_UPDATE_CREDIT_CARD_CVV:
            case PUT_PROCESS_PAYMENT_UPDATE_CREDITCARD_3DS:
            case PUT_PROCESS_PAYMENT_UPDATE_CREDITCARD:
            case PUT_EXTEND_PARKING:
            case PUT_USER_RATING:
            case GET_ZONE_DETAILS:
            case SEND_SESSIONS_TO_EMAIL:
            case SEND_MAIL_TICKET_PAID:
            case SEND_MAIL_MY_RESERVATIONS:
            case UPGRADE_FROM_OLDER_VERSION:
            case PUT_UPDATE_ADDITIONAL_SERVICES:
            case SEND_SMS_TYPE:
            case PAY_FOR_TICKET:
            case PUT_UPDATE_PAYMENT_METHOD:
            case PUT_ADD_OR_UPDATE_WALLET_INFO:
            case PUT_ADD_OR_UPDATE_PAYPAL_INFO:
            case PUT_ADD_OR_UPDATE_VENMO_INFO:
            case PUT_ADD_OR_UPDATE_UNIV_CARD_INFO:
            case PUT_PREPAID_TOP_UP:
            case PUT_PROCESS_PAYMENT_TOP_UP_3DS:
            case PUT_PROCESS_PAYMENT_TOP_UP:
            case SEND_TOP_UP_RECEIPT:
            case DELETE_CREDIT_CARD:
            case DELETE_PAYPAL:
            case DELETE_VENMO:
            case DELETE_UNIV_CARD:
            case DELETE_ACH:
            case GET_CC_INFO:
            case PUT_LOGIN_EMAIL:
            case PUT_SIGN_UP_SOCIAL:
            case PUT_SIGN_UP_EMAIL:
            case PUT_FORGOT_PASSWORD:
            case PUT_ADD_WALLET:
            case SEND_MAIL_CANCELED_VIOLATIONS:
            case PUT_CANCEL_VIOLATION:
            case PUT_PROCESS_PAYMENT_CANCEL_VIOLATION_3DS:
            case PUT_PROCESS_PAYMENT_CANCEL_VIOLATION:
            case GET_ZONE_DETAILS_METER:
            case ADD_UPDATE_INVOICE_MEX:
            case REGISTER_EVENT:
            case REGISTER_PUSH_NOTIFICATION:
            case PUT_CHECK_BUSINESS_ACCOUNT:
            case PUT_LOGIN_BETWEEN_ACCOUNTS:
            case PUT_CREATE_PERSONAL_ACCOUNT:
            case PUT_PURCHASE_PERMIT_APP_NEW:
            case PUT_PROCESS_PAYMENT_PERMIT_3DS:
            case PUT_PROCESS_PAYMENT_PERMIT:
            case PUT_UPDATE_PERMIT:
            case PUT_EXTEND_PERMIT_APP:
            case PUT_GET_PAYMENT_TOKEN:
            case PUT_TOKENIZE_CARD:
            case PUT_CHECK_HECTWIN_BARCODE:
            case PUT_DELETE_ACCOUNT:
                // Most PUT builders here send a JSONObject body. getPaymentToken is the exception:
                // it sends PUT_GET_PAYMENT_TOKEN with null params and therefore no body.
                return Request.Method.PUT;

            case GET_PARKING:
            case GET_PARKING_HISTORY_SESSIONS:
            case GET_PARKING_HISTORY_SESSIONS_BUSINESS:
            case GET_INBOX_MESSAGES:
            case GET_MANDATORY_UPDATE:
            case GET_COUNTRIES:
            case GET_LINE_TO_DRAW:
            case GET_CITIES_ONLY:
            case GET_ZONES_ONLY:
            case GET_VALIDATION_CODE:
            case GET_COUPONS:
            case GET_USER_INFO:
            case GET_FAVORITES_COUPONS:
            case GET_MIN_ZONES:
            case GET_MASTER_DATA:
            case GET_QUADRANTS_DEFINITION:
            case PARKING_AVAILABILITY:
            case GET_PARKING_DATA:
            case GET_PERMIT_DEF_LIST:
            case GET_CHECK_PERMIT_ADMIN_APPROVAL:
            case GET_PERMIT_REQUEST:
            case GET_CHECK_ACTIVE_PERMITS:
            case GET_CALCULATE_PERMIT_RATE:
            case GET_AWS_KEYS:
                // The GET builders in this class pass null params, so these requests have no body
                // and take all their inputs from the URL that getServiceURL builds.
                return Request.Method.GET;

            case GET_MY_RESERVATIONS:
            case GET_PARKING_TICKET_LIST:
            case POST_SET_SETTINGS:
            case REPORT_COUPON_CLICK:
            case REDEEM_COUPON:
            case SCAN_COUPON:
            case SAVE_COUPONS_IMPRESSIONS:
            case UPDATE_FAVORITES_COUPONS:
            case GET_ZONE_COORDINATES:
            case GET_ZONE_COORDINATES_BY_QUADRANT:
            case PURCHASE_PERMIT_APP:
            case GET_TOP_UP_LIST:
            case SAVE_PERMIT_REQUEST_DATA:
                // The POST builders in this class, such as setSetting, getZoneCoordinates and
                // savePermitRequestData, send JSONObject bodies.
                return Request.Method.POST;

            default:
                // Under -1 the library sends a POST only when a body exists; the callers of the
                // eight unlisted services pass null params, so those requests go out as GET.
                return -1;
        }

    }

    /**
     * Returns the absolute URL for a service. Most cases append a fixed path to baseUrl. Others
     * embed UserLocation coordinates, which must be non-null, or values from the headers map,
     * which callers fill under exact key names. Doubles pass through %s and therefore
     * Double.toString, so coordinates keep a dot separator whatever the device locale; latitude
     * 32.0853 gives lat=32.0853. Every current Services value has a case here.
     */
    public static String getServiceURL(Services service, final Map<String, String> headers) {

        String baseUrl = null;

        // The preference is read twice, once to test it and once to use it. baseUrl stays null
        // unless the stored value is non-empty.
        if(!PangoApplication.getStringPref(PREF_BASE_URL,"").isEmpty())
            baseUrl = PangoApplication.getStringPref(PREF_BASE_URL,"");



        switch (service) {


            // --- Pango Service API
            case REGISTER_EVENT:
                return baseUrl + "/registerEventActivity";
            case REGISTER_PUSH_NOTIFICATION:
                return baseUrl + "/registerPushNotificationResponse";
            case GET_PARKING_DATA:
                return baseUrl + "/getParkingData";
            case GET_DATA_LOGIN:
                // Rooted at URL_MOBYDOM_BASE and not at the preference. It needs a non-null
                // headers map holding "mcc", which getDataLogin supplies from its mmc argument.
                return String.format(PangoApplication.URL_MOBYDOM_BASE + "/getAppDataLogin?lat=%s&lng=%s&mcc=%s", UserLocation.currentLocation.getLatitude(), UserLocation.currentLocation.getLongitude(), headers.get("mcc"));
            case PUT_DELETE_ACCOUNT:
                return baseUrl + "/deleteAccount";

            case GET_PERMIT_DEF_LIST:
                return baseUrl + "/getPermitsDefList";

            case PUT_CHECK_BUSINESS_ACCOUNT:
                return baseUrl + "/checkBusinessAccount";
            case PUT_LOGIN_BETWEEN_ACCOUNTS:
                return baseUrl + "/loginBetweenAccounts";
            case PUT_CREATE_PERSONAL_ACCOUNT:
                return baseUrl + "/createAccount";

            case GET_CHECK_PERMIT_ADMIN_APPROVAL:
                // optional params: plate, isNew
                String urlPermitCheck = String.format(baseUrl + "/checkPermitAdminApproval?permitDefId=%s", headers.get("permitDefId"));
                if(headers.containsKey("plate"))
                {
                    urlPermitCheck += "&plate=" + Uri.encode(headers.get("plate"));
                }

                if(headers.containsKey("isNew"))
                {
                    urlPermitCheck += "&isNew=" + 1;
                }
                return urlPermitCheck;

            case GET_PERMIT_REQUEST:
                // permitId is the decimal string that getPermitRequest built from an int, inserted
                // without encoding.
                return String.format(baseUrl +"/getPermitRequest?permitId=%s", headers.get("permitId"));

            case GET_CHECK_ACTIVE_PERMITS:
                // Only plateNumber is Uri-encoded. The
                // dates are the long values that checkActivePermits turned into decimal strings.
                return String.format(baseUrl + "/checkActivePermits?permitDefId=%s&plateNumber=%s&startDate=%s&endDate=%s", headers.get("permitDefId"),Uri.encode(headers.get("plateNumber")), headers.get("startDate"), headers.get("endDate"));

            // The two formats differ only by the permitId parameter. calculatePermitRate puts it
            // in the map only when it is above 0, so permitId 0 produces the second URL. plate is
            // the only value Uri-encoded; the others are numbers as decimal strings.
            case GET_CALCULATE_PERMIT_RATE:
                //optional
                if(headers.get("permitId") != null)
                    return String.format(baseUrl + "/getPermitRateCalculate?plate=%s&permitDefId=%s&zoneId=%s&initDate=%s&endDate=%s&permitId=%s&paymentType=%s", Uri.encode(headers.get("plate")),headers.get("permitDefId"),headers.get("zoneId"),headers.get("initDate"),headers.get("endDate"),headers.get("permitId"),headers.get("paymentType"));
                else
                    return String.format(baseUrl + "/getPermitRateCalculate?plate=%s&permitDefId=%s&zoneId=%s&initDate=%s&endDate=%s&paymentType=%s", Uri.encode(headers.get("plate")),headers.get("permitDefId"),headers.get("zoneId"),headers.get("initDate"),headers.get("endDate"),headers.get("paymentType"));

            case SAVE_PERMIT_REQUEST_DATA:
                return baseUrl + "/savePermitRequestData";

            case PUT_PURCHASE_PERMIT_APP_NEW:
                return baseUrl + "/purchasePermitAppNew";
            case PUT_PROCESS_PAYMENT_PERMIT_3DS:
                return baseUrl + "/processPaymentPermitWith3DSMethod";
            case PUT_PROCESS_PAYMENT_PERMIT:
                return baseUrl + "/processPaymentPermit";
            case PUT_UPDATE_PERMIT:
                return baseUrl + "/UpdatePermitApp";
            case PUT_EXTEND_PERMIT_APP:
                return baseUrl + "/extendPermitApp";
            case PUT_GET_PAYMENT_TOKEN:
                return baseUrl + "/getPaymentToken";



            case PUT_DELETE_DRIVER:
                return baseUrl + "/deleteDriver";
            case PUT_LOGIN:
                // Login roots its URL at the PREF_BASE_URL preference, with URL_MOBYDOM_BASE as
                // getStringPref's default, instead of using baseUrl.
                return PangoApplication.getStringPref(PREF_BASE_URL,PangoApplication.URL_MOBYDOM_BASE)+ "/loginWithPhoneAndType";
            case PUT_REGISTER_PHONE:
                return baseUrl + "/SignupWithPhone";
            case PUT_ADD_VEHICLE:
                return baseUrl + "/addVehicleV2";
            case POST_SET_SETTINGS:
                return baseUrl + "/setSettings";
            case CHECK_PARKING_LOCATION:
                return baseUrl + "/checkParkingLocationWithRates";
            case GET_ZONE_DETAILS_BY_ZONE_CODE:
                return baseUrl + "/getZoneDetailsByZoneCode";
            case GET_ZONE_DETAILS_BY_QR_CODE:
                return baseUrl + "/getZoneDetailsByQRCode";
            case PUT_USER_RATING:
                return baseUrl + "/updateUserRating";
            case PUT_CODE_VALIDATION:
                return baseUrl + "/codeValidationWithPhoneAndType";
            case UPGRADE_FROM_OLDER_VERSION:
                // Same root selection as PUT_LOGIN.
                return PangoApplication.getStringPref(PREF_BASE_URL,PangoApplication.URL_MOBYDOM_BASE)+ "/upgradeFromOlderVersion";
            case PUT_UPDATE_USER_DETAILS:
                return baseUrl + "/updateUserDetails";
            case PUT_DELETE_VEHICLE:
                return baseUrl + "/deleteVehicleV2";
            case PUT_ADD_DRIVER:
                return baseUrl + "/addDriver";
            case PUT_UPDATE_DRIVER:
                return baseUrl + "/UpdateDriver";
            case PUT_UPDATE_VEHICLE:
                return baseUrl + "/updateVehicleV2";
            case GET_COUNTRIES:
                // The country lookup is rooted at URL_MOBYDOM_BASE, never at the preference, and
                // sends the current device coordinates.
                return String.format(PangoApplication.URL_MOBYDOM_BASE + "/getCountriesWithGPS?lat=%s&lng=%s", UserLocation.currentLocation.getLatitude(), UserLocation.currentLocation.getLongitude());
            case GET_CITIES_ONLY:
                appNameText = "Pango";
                return String.format(baseUrl + "/citiesOnlyV3_1?lat=%s&lng=%s&appName=%s", UserLocation.currentLocation.getLatitude(), UserLocation.currentLocation.getLongitude(), appNameText);
            case GET_LINE_TO_DRAW:
                // Built on a fixed host, not on baseUrl. The destination value from the headers
                // map is inserted as given. getHeaders sends this request with only
                // Accept-Language and the subscription key.
                return String.format("https://io.parknav.com/v2/core/heatmapGeoJson?destination=%s&clientInfo=mobile;android;4.5&userId=demoUser&radius=300", headers.get("destination"));
            case GET_ZONES_ONLY:
                // city and streetMode come from getZones, and the mode parameter takes the
                // streetMode value. The headers map is read without a null check, so this service
                // needs it.
                return String.format(baseUrl + "/getBasicZonesDataV3?lat=%s&lng=%s&city=%s&mode=%s", UserLocation.currentLocation.getLatitude(), UserLocation.currentLocation.getLongitude(), headers.get("city"), headers.get("streetMode"));
            case GET_VALIDATION_CODE:
                // carId and code are Uri-encoded. sendValidationCode fills them from the plate and
                // the space.
                return String.format(baseUrl + "/parking/validate?carId=%s&code=%s", Uri.encode(headers.get("carId")), Uri.encode(headers.get("code")));

            case GET_COUPONS:

                // GET_COUPONS is the only case that reads the map but checks it for null first,
                // defaulting saveImpressions to 0. With a map, the key must be present and
                // numeric, or requireNonNull or parseInt throws. It uses the map position
                // mapLatLng rather than the device location and always asks for page 1;
                // {saveImpressions=1} gives ...&pageNumber=1&saveImpressions=1.
                int saveImpressions = 0;
                if (headers != null)
                    saveImpressions =  Integer.parseInt(Objects.requireNonNull(headers.get("saveImpressions")));
                return String.format(baseUrl + "/getCouponsListV3?lat=%s&lng=%s&pageNumber=%s&saveImpressions=%s", UserLocation.mapLatLng.latitude, UserLocation.mapLatLng.longitude, 1, saveImpressions);
            case REPORT_COUPON_CLICK:
                return baseUrl + "/reportCouponClicked";
            case REDEEM_COUPON:
                return baseUrl + "/RedeemCoupon";
            case SCAN_COUPON:
                return baseUrl + "/couponScanned";
            case SAVE_COUPONS_IMPRESSIONS:
                return baseUrl + "/saveCouponsImpressions";
            case PUT_UPDATE_CREDIT_CARD_CVV:
                return baseUrl + "/addOrUpdateCreditCardDetailsWithCVV";
            case PUT_PROCESS_PAYMENT_UPDATE_CREDITCARD_3DS:
                return baseUrl + "/processPaymentAddOrUpdateCCWith3DSMethod";
            case PUT_PROCESS_PAYMENT_UPDATE_CREDITCARD:
                return baseUrl + "/processPaymentAddOrUpdateCC";
            case GET_USER_INFO:
                return baseUrl + "/getUserInfo";
            case PUT_START_PARKING_MESSAGE:
                return baseUrl + "/getStartParkingMessageWithSpaceAndType";
            case PUT_START_PARKING_SPACE:
                return baseUrl + "/startParkingWithTimeSpaceV4";
            case PUT_PROCESS_PAYMENT_PARKING_WITH_3DS:
                return baseUrl + "/processPaymentParkingWith3DSMethod";
            case PUT_PROCESS_PAYMENT_PARKING:
                return baseUrl + "/processPaymentParking";
            case PUT_START_PARKING_WITH_TICKET:
                return baseUrl + "/startParkingWithTicket";
            case PUT_STOP_PARKING_SPACE:
                return baseUrl + "/stopParkingWithSpace";
            case GET_PARKING_HISTORY_SESSIONS:
                return baseUrl + "/getParkingHistoryWithActiveSessionsV3";
            case GET_PARKING_HISTORY_SESSIONS_BUSINESS:
                return baseUrl + "/getParkingHistoryWithActiveSessionsBusinessMember";
            case GET_MANDATORY_UPDATE:
                // appVer comes from PangoApplication.appVersion. appType and OS are fixed in the
                // format string, and lat and lng are the device position.
                return String.format(baseUrl + "/mandatoryUpdateV3?lat=%s&lng=%s&appVer=%s&appType=Pango&OS=Android", UserLocation.currentLocation.getLatitude(), UserLocation.currentLocation.getLongitude(), PangoApplication.appVersion);
            case PUT_EXTEND_PARKING:
                return baseUrl + "/extendParking";
            case GET_ACCOUNT_SUMMARY:
                return baseUrl + "/getAccountSummaryInformation";
            case PUT_SIGN_UP_SOCIAL:
                return baseUrl + "/signUpSocial";
            case PUT_SIGN_UP_EMAIL:
                return baseUrl + "/signUpEmail";
            case PUT_FORGOT_PASSWORD:
                return baseUrl + "/forgotPasswd";
            case PUT_LOGIN_EMAIL:
                return baseUrl + "/loginEmail";
            case GET_COUNTRIES_EMAIL:
                // Rooted at URL_MOBYDOM_BASE like GET_COUNTRIES. This service has no verb case and
                // is sent with -1.
                return String.format(PangoApplication.URL_MOBYDOM_BASE + "/getCountriesEmailWithGPS?lat=%s&lng=%s", UserLocation.currentLocation.getLatitude(), UserLocation.currentLocation.getLongitude());
            case GET_COUNTRIES_GLOBAL:
                return String.format(PangoApplication.URL_MOBYDOM_BASE + "/getCountriesWithGPSGlobal?lat=%s&lng=%s", UserLocation.currentLocation.getLatitude(), UserLocation.currentLocation.getLongitude());
            case GET_VIOLATIONS_HISTORY:
                // cityId is the string getViolationCarsAndHistoryPaid received, inserted without
                // encoding.
                return String.format(baseUrl + "/getViolationCarsAndHistoryPaid?cityId=%s", headers.get("cityId"));
            case GET_VIOLATION:
                // The map key is plateId but the query parameter is plate. getViolation fills it,
                // and it is Uri-encoded here.
                return String.format(baseUrl + "/getViolation?plate=%s&cityId=%s", Uri.encode(headers.get("plateId")), headers.get("cityId"));
            case SEND_MAIL_CANCELED_VIOLATIONS:
                return baseUrl + "/sendCanceledViolations";
            case PUT_CANCEL_VIOLATION:
                return baseUrl + "/cancelViolation";
            case PUT_PROCESS_PAYMENT_CANCEL_VIOLATION_3DS:
                return baseUrl + "/processPaymentCancelViolationWith3DSMethod";
            case PUT_PROCESS_PAYMENT_CANCEL_VIOLATION:
                return baseUrl + "/processPaymentCancelViolation";
            case GET_ZONE_DETAILS_METER:
                return baseUrl + "/getZoneDetailsMeter";
            case GET_INVOICE_MEX:
                return baseUrl + "/getInvoiceMexData";
            case ADD_UPDATE_INVOICE_MEX:
                return baseUrl + "/addOrUpdateInvoiceMexData";
            case GET_ZONE_DETAILS:
                return baseUrl + "/getZoneDetails";
            case GET_FAVORITES_COUPONS:
                return baseUrl + "/getFavoriteCoupons";
            case UPDATE_FAVORITES_COUPONS:
                return baseUrl + "/updateFavoriteCoupon";
            case GET_MIN_ZONES:
                // Same map keys as GET_ZONES_ONLY but a different path. getMinZones fills the map.
                return String.format(baseUrl + "/getBasicZonesDataMin?lat=%s&lng=%s&city=%s&mode=%s", UserLocation.currentLocation.getLatitude(), UserLocation.currentLocation.getLongitude(), headers.get("city"), headers.get("streetMode"));
            case PUT_UPDATE_ADDITIONAL_SERVICES:
                return baseUrl + "/updateAdditionalServicesV3";
            case SEND_SMS_TYPE:
                return baseUrl + "/sendSMSType";
            case GET_ZONE_COORDINATES:
                return baseUrl + "/getZoneCoordinates";
            case GET_ZONE_COORDINATES_BY_QUADRANT:
                return baseUrl + "/getZoneCoordinatesByQuadrant";
            case GET_MASTER_DATA:
                return baseUrl + "/getMasterData";
            case GET_QUADRANTS_DEFINITION:
                return baseUrl + "/getQuadrants";
            case PURCHASE_PERMIT_APP:
                return baseUrl + "/purchasePermitAPP";
            case PAY_FOR_TICKET:
                return baseUrl + "/payForTicket";
            case GET_TICKET_IMAGE:
                // The key is lower-case ticketid in both the map and the query; getTicketImage
                // fills it.
                return String.format(baseUrl + "/GetTicketImage?ticketid=%s", headers.get("ticketid"));
            case GET_PARKING:
                return String.format(baseUrl+"/getParkingInfo?&lat=%s&lng=%s", UserLocation.currentLocation.getLatitude(), UserLocation.currentLocation.getLongitude());
            case GET_INBOX_MESSAGES:
                return String.format(baseUrl + "/getInboxMessages?lat=%s&lng=%s", UserLocation.currentLocation.getLatitude(), UserLocation.currentLocation.getLongitude());
            case GET_MY_RESERVATIONS:
                return baseUrl + "/getMyReservations";
            case GET_PARKING_TICKET_LIST:
                return baseUrl + "/getTicketList";
            case PUT_UPDATE_PAYMENT_METHOD:
                return baseUrl + "/updatePaymentMethod";
            case SEND_SESSIONS_TO_EMAIL:
                return baseUrl + "/SendRecieptEmailWithType";
            case SEND_MAIL_TICKET_PAID:
                return baseUrl + "/sendMailTicketPaid";
            case SEND_MAIL_MY_RESERVATIONS:
                return baseUrl + "/sendMyReservations";
            case PUT_ADD_WALLET:
                return baseUrl + "/addQRtoWallet";
            case PUT_ADD_OR_UPDATE_WALLET_INFO:
                return baseUrl + "/addOrUpdateWalletInfoV2";
            case PUT_ADD_OR_UPDATE_PAYPAL_INFO:
                return baseUrl + "/addOrUpdatePaypal";
            case PUT_ADD_OR_UPDATE_VENMO_INFO:
                return baseUrl + "/addOrUpdateVenmo";
            case PUT_ADD_OR_UPDATE_UNIV_CARD_INFO:
                return baseUrl + "/addOrUpdateUnivCard";
            case PUT_PREPAID_TOP_UP:
                return baseUrl + "/prepaidTopUp";
            case PUT_PROCESS_PAYMENT_TOP_UP_3DS:
                return baseUrl + "/processPaymentTopUpWith3DSMethod";
            case PUT_PROCESS_PAYMENT_TOP_UP:
                return baseUrl + "/processPaymentTopUp";
            case GET_TOP_UP_LIST:
                return baseUrl + "/getTopUpList";
            case SEND_TOP_UP_RECEIPT:
                return baseUrl + "/SendTopUpReceipt";
            case DELETE_CREDIT_CARD:
                return baseUrl + "/deleteCreditCard";
            case DELETE_PAYPAL:
                return baseUrl + "/deletePaypal";
            case DELETE_VENMO:
                return baseUrl + "/deleteVenmo";
            case DELETE_UNIV_CARD:
                return baseUrl + "/deleteUniversityCard";
            case DELETE_ACH:
                return baseUrl + "/deleteACH";
            case GET_CC_INFO:
                return baseUrl + "/getCCInfo";
            case PARKING_AVAILABILITY:
                // Root from PREF_BASE_URL_AVAILABILITY, with URL_BASE_AVAILABILITY as the default.
                // latitude and longitude are the strings getParkingAvailability received, placed
                // into the path as given.
                return String.format(PangoApplication.getStringPref(PREF_BASE_URL_AVAILABILITY,PangoApplication.URL_BASE_AVAILABILITY) + "/parking/availability/api/v1/city/location/lat/%s/lon/%s", headers.get("latitude"), headers.get("longitude"));
            case PUT_TOKENIZE_CARD:
                return baseUrl + "/tokenizeCard";
            case GET_AWS_KEYS:
                return baseUrl + "/GetAWSKeys";
            case PUT_CHECK_HECTWIN_BARCODE:
                return baseUrl + "/checkHectwinBarCode";

            default:
                // Reached only by a Services value with no case above. createVolleyRequest would
                // then build a request whose URL is null.
                return null;
        }

    }

    /**
     * Single-listener form with no URL-parameter map; the listener becomes the one element of the
     * varargs array.
     */
    public static <T extends Parseable<? extends Parseable>> Request<String> sendRequest(Services service, Object params, final PangoModelListener listener, final Class<T> clazz) {
        return sendRequest(service, params, null, clazz, listener);
    }

    /**
     * Wraps createVolleyRequest with a parsing listener. On success a fresh instance of clazz
     * parses the raw body, and the resulting list goes to every non-null listener in array order.
     * The request gets a 90 000 ms timeout with zero retries and a 1.0 backoff multiplier, is
     * queued on the application queue, and is returned so callers can cancel it.
     */
    public static <T extends Parseable<? extends Parseable>> Request<String> sendRequest(Services service, Object params, final Map<String, String> headers, final Class<T> clazz, final PangoModelListener... listeners) {

        Request<String> addedRequest = createVolleyRequest(service, params, new PangoServiceListener() {

           @Override
           public void onServiceSuccess(Services service, String response) {
               T parseable;

               try {
                   // clazz needs an accessible no-argument constructor. A failure to instantiate
                   // falls into the same catch as a parse failure.
                   parseable = clazz.newInstance();

                   // parse decides the element type. The raw List is handed on unchecked, so
                   // listeners cast its elements to the type they expect.
                   List result = parseable.parse(response);

                   for (PangoModelListener listener : listeners)
                       if (listener != null)
                           listener.onServiceSuccess(service, result);
               } catch (Exception e) {
                   // Any failure ends up here: creating the instance, parsing, or a listener's own
                   // callback. Every listener then receives onServiceSuccess with null data, so a
                   // null list on success means the body could not be used. A listener that threw
                   // during the first loop is therefore called a second time, this time with null.
                   BelnenorLogCat.d("Exception", e.toString());
                   e.printStackTrace();

                   for (PangoModelListener listener : listeners)
                       if (listener != null)
                           listener.onServiceSuccess(service, null);
               }
           }

           @Override
           public void onServiceError(Services service, PangoServiceError error) {

               // Errors pass through unchanged. The PangoServiceError was already built by
               // createVolleyRequest's error listener, and null listeners are skipped here as on
               // success.
               for (PangoModelListener listener : listeners)
                   if (listener != null)
                       listener.onServiceError(service, error);

           }

       }, headers);

        // A 90 000 ms socket timeout with 0 retries: a PUT such as a payment is sent once and not
        // repeated by Volley when it times out. The multiplier 1.0 has no effect with zero
        // retries.
        addedRequest.setRetryPolicy(new DefaultRetryPolicy(90000, 0, 1.0F));


        // The queue comes from PangoApplication. Requests built directly with createVolleyRequest
        // elsewhere in this class keep the library's default retry policy unless they set one
        // themselves.
        PangoApplication.getRequestQueue().add(addedRequest);

        return addedRequest;

    }

    /**
     * Answers from PangoData.countries when it is non-null, calling the listener synchronously
     * before this method returns; otherwise it fetches GET_COUNTRIES. A non-null but empty list is
     * still served as is. The fetched list is not written back to PangoData here.
     */
    public static void getCountries(PangoModelListener listener) {

        if (PangoData.countries != null)
            listener.onServiceSuccess(Services.GET_COUNTRIES, PangoData.countries);
        else
            sendRequest(Services.GET_COUNTRIES, null, listener, Country.class);

    }

    /**
     * Writes the shared appNameText from a substring test on city: a string containing "Pango",
     * "MyPango" or "Kopli" gives "PangoV4", and anything else gives "meterUP". city must not be
     * null. Unlike getCountries, an empty cached list triggers a fetch, because the cache is used
     * only when it holds at least one element.
     */
    public static void getCities(PangoModelListener listener, String city) {
        appNameText = (city.contains("Pango") || city.contains("MyPango") || city.contains("Kopli")) ? "PangoV4" : "meterUP";

        if (PangoData.cities != null && PangoData.cities.size() > 0)
            listener.onServiceSuccess(Services.GET_CITIES_ONLY, PangoData.cities);

        else
            sendRequest(Services.GET_CITIES_ONLY, null, listener, City.class);

    }

    /**
     * city and streetMode travel only through the URL map. GET_MIN_ZONES is a GET with no body,
     * and its reply is parsed into Zone objects.
     */
    public static void getMinZones(final String city, final String streetMode, PangoModelListener listener) {

        Map<String, String> headers = new HashMap<>();
        headers.put("city", city);
        headers.put("streetMode", streetMode);
        sendRequest(Services.GET_MIN_ZONES, null, headers, Zone.class, listener);

    }

    /**
     * Same map keys as getMinZones, sent to GET_ZONES_ONLY's endpoint instead.
     */
    public static void getZones(final String city, final String streetMode, PangoModelListener listener) {

        Map<String, String> headers = new HashMap<>();
        headers.put("city", city);
        headers.put("streetMode", streetMode);
        sendRequest(Services.GET_ZONES_ONLY, null, headers, Zone.class, listener);

    }

    /**
     * Sends prefix, phone number and accountId to PUT_REGISTER_PHONE, whose Authorization is
     * PangoData.getAuthenticationString rather than the token. The reply is parsed into PangoUser.
     * A JSONException reaches the listener as a null error.
     */
    public static void registerPhone(String oldPhone, String newFlagphone, int accountId, PangoModelListener listener) {

        try {
            JSONObject params = new JSONObject();

            params.put("prefix", oldPhone);
            params.put("phoneNumber", newFlagphone);
            params.put("accountId", accountId);

            sendRequest(Services.PUT_REGISTER_PHONE, params, listener, PangoUser.class);

        } catch (JSONException e) {
            e.printStackTrace();
            listener.onServiceError(Services.PUT_REGISTER_PHONE, null);
        }

    }

    /**
     * servID and act go out as serviceType and action, and the reply is parsed into
     * UpdateAdditionalServicesResponse.
     */
    public static void updateAdditionalServices(int servID, int act, PangoModelListener listener) {

        try {
            JSONObject params = new JSONObject();

            params.put("serviceType", servID);
            params.put("action", act);

            sendRequest(Services.PUT_UPDATE_ADDITIONAL_SERVICES, params, listener, UpdateAdditionalServicesResponse.class);

        } catch (JSONException e) {
            e.printStackTrace();
            listener.onServiceError(Services.PUT_UPDATE_ADDITIONAL_SERVICES, null);
        }

    }

    /**
     * Queues a raw-string request directly. The listener receives the unparsed body, and the
     * request keeps the library's default retry policy rather than sendRequest's 90-second,
     * no-retry one.
     */
    public static void sendSMSType(final String mobile, final int accountId, final int typeSMS, final String date, final String p1, final String p2, final String p3, PangoServiceListener listener) {

        try {
            JSONObject params = new JSONObject();

            params.put("MobileNumber", mobile);
            params.put("Account_id", accountId);
            params.put("TypeSMS", typeSMS);
            params.put("SendDate", date);
            params.put("Param1", p1);
            params.put("Param2", p2);
            params.put("Param3", p3);

            Request<String> addedRequest = createVolleyRequest(Services.SEND_SMS_TYPE, params, listener);

            PangoApplication.getRequestQueue().add(addedRequest);

        } catch (JSONException e) {
            e.printStackTrace();
            listener.onServiceError(Services.SEND_SMS_TYPE, null);
        }

    }

    /**
     * Validates the code and sends the whole profile in one PUT, with appType 0 and deviceType 1
     * fixed as in login. Its Authorization is PangoData.getAuthenticationString, as for
     * registerPhone. A null deviceToken, email or other string drops that key, because
     * JSONObject.put with a null value removes the mapping.
     */
    public static void sendCode(String prefix, String phone, String code, String firstName, String lastName, String email, String zipCode, boolean isBusiness, int accountId, PangoModelListener listener, String deviceToken) {

        try {
            JSONObject params = new JSONObject();

            params.put("prefix", prefix);
            params.put("phone", phone);
            params.put("code", code);
            params.put("appType", 0);
            params.put("firstName", firstName);
            params.put("lastName", lastName);
            params.put("email", email);
            params.put("zipCode", zipCode);
            params.put("devicetoken", deviceToken);
            params.put("deviceType", 1);
            params.put("isBusiness", isBusiness);
            params.put("accountId", accountId);

            sendRequest(Services.PUT_CODE_VALIDATION, params, listener, PangoUser.class);

        } catch (JSONException e) {
            e.printStackTrace();
            listener.onServiceError(Services.PUT_CODE_VALIDATION, null);
        }

    }

    /**
     * Reports app version, OS release and current position. lat and lng are sent as strings, made
     * by concatenation with "", whereas reportClick and getZoneDetails send them as numbers.
     * UserLocation.currentLocation must be set before the call.
     */
    public static void login(PangoModelListener listener, String deviceToken) {

        try {
            JSONObject params = new JSONObject();

            params.put("appVer", PangoApplication.appVersion);
            params.put("osVer", Build.VERSION.RELEASE);
            params.put("appType", 0);
            params.put("lat", "" + UserLocation.currentLocation.getLatitude());
            params.put("lng", "" + UserLocation.currentLocation.getLongitude());
            params.put("devicetoken", deviceToken);
            params.put("deviceType", 1);

            sendRequest(Services.PUT_LOGIN, params, listener, PangoUser.class);

        } catch (JSONException e) {
            e.printStackTrace();
            listener.onServiceError(Services.PUT_LOGIN, null);
        }

    }

    /**
     * appType here is the string "Android", whereas most calls send the number 0. authMode and
     * authValue are forwarded unchanged as the old authentication mode and value, and the reply is
     * parsed into UpgradeVersion.
     */
    public static void upgradeFromOlderVersion(int authMode, String authValue,final PangoModelListener listener){

        try {

            JSONObject params = new JSONObject();
            params.put("appType", "Android");
            params.put("newAppVer",PangoApplication.appVersion);
            params.put("oldAuthenticationMode",authMode);
            params.put("oldAuthenticationValue",authValue);

            sendRequest(Services.UPGRADE_FROM_OLDER_VERSION,params,listener, UpgradeVersion.class);

        } catch (JSONException e) {
            e.printStackTrace();
            listener.onServiceError(Services.UPGRADE_FROM_OLDER_VERSION,null);
        }

    }

    /**
     * spaceOrZone decides the key pair. A String is a space code and zoneId is 0; anything else is
     * unboxed as an int zone id with an empty space. So "4512" gives zoneId 0 and space "4512",
     * while 57 gives zoneId 57 and space "". A Long throws ClassCastException and a null throws
     * NullPointerException before any request is built, neither caught here.
     */
    public static void checkParkingLocation(String carNo, Object spaceOrZone, int cityId, PangoModelListener listener) {

        boolean isString = spaceOrZone instanceof String;

        try {
            JSONObject params = new JSONObject();

            params.put("carNo", carNo);

            if (isString) {
                params.put("zoneId", 0);
                params.put("space", spaceOrZone.toString());
            } else {
                params.put("zoneId", (int) spaceOrZone);
                params.put("space", "");
            }

            // Duration is 0 for this lookup. deviceType is the string "Android" here, whereas
            // login sends deviceType as the number 1.
            params.put("Duration", 0);
            params.put("cityId", cityId);
            params.put("deviceType", "Android");
            params.put("lat", "" + UserLocation.currentLocation.getLatitude());
            params.put("lng", "" + UserLocation.currentLocation.getLongitude());

            sendRequest(Services.CHECK_PARKING_LOCATION, params, listener, Zone.class);

        } catch (JSONException e) {
            e.printStackTrace();
            listener.onServiceError(Services.CHECK_PARKING_LOCATION, null);
        }

    }

    /**
     * Looks a zone up by the code the user typed, together with plate, position and city. vehType
     * is added only for a positive vehicleType, so 0 leaves the key out.
     */
    public static void getZoneDetailsByZoneCode(String carNo, String space, int cityId, int vehicleType, PangoModelListener listener) {

        try {
            JSONObject params = new JSONObject();

            params.put("carNo", carNo);
            params.put("zoneSpaceCode", space);
            params.put("lat", "" + UserLocation.currentLocation.getLatitude());
            params.put("lng", "" + UserLocation.currentLocation.getLongitude());

            params.put("Duration", 0);
            params.put("deviceType", "Android");
            params.put("cityId", cityId);

            if (vehicleType > 0)
                params.put("vehType", vehicleType);

            sendRequest(Services.GET_ZONE_DETAILS_BY_ZONE_CODE, params, listener, Zone.class);

        } catch (JSONException e) {
            e.printStackTrace();
            listener.onServiceError(Services.GET_ZONE_DETAILS_BY_ZONE_CODE, null);
        }

    }

    /**
     * Sends only the scanned text under QrCode, with no plate, city or location, and parses the
     * reply into Zone.
     */
    public static void getZoneDetailsByQRCode(String space, PangoModelListener listener) {
        try {
            JSONObject params = new JSONObject();

            params.put("QrCode", space);

            sendRequest(Services.GET_ZONE_DETAILS_BY_QR_CODE, params, listener, Zone.class);


        } catch (JSONException e) {
            e.printStackTrace();
            listener.onServiceError(Services.GET_ZONE_DETAILS_BY_QR_CODE, null);
        }

    }

    /**
     * Uses the same space or zone split as checkParkingLocation but sends the caller's duration.
     * The request goes to a raw-string listener and is queued without sendRequest, so the
     * library's default retry policy applies.
     */
    public static void getMessageForZone(String cc, String licensePlate, int cityId, Object spaceOrZone, int duration, PangoServiceListener listener) {

        try {
            JSONObject params = new JSONObject();

            params.put("carNo", licensePlate);

            if (spaceOrZone instanceof String) {
                params.put("zoneId", 0);
                params.put("space", spaceOrZone.toString());
            } else {
                params.put("zoneId", (int) spaceOrZone);
                params.put("space", "");
            }

            params.put("Duration", duration);
            params.put("cityId", cityId);
            params.put("deviceType", "Android");
            params.put("appType", 0);
            params.put("lat", "" + UserLocation.currentLocation.getLatitude());
            params.put("lng", "" + UserLocation.currentLocation.getLongitude());


            Request<String> addedRequest = createVolleyRequest(Services.PUT_START_PARKING_MESSAGE, params, listener);

            PangoApplication.getRequestQueue().add(addedRequest);

        } catch (JSONException e) {
            e.printStackTrace();
            listener.onServiceError(Services.PUT_START_PARKING_MESSAGE, null);
        }

    }

    /**
     * Starts a session and fans the CarStatus result out to every listener in the varargs. appName
     * is "PangoV4" when cc contains "Pango" and "meterUP" otherwise, so cc must be non-null. The
     * keys here are Duration, payment_method and token_id, while the processPayment variants use
     * duration, paymentMethod and tokenId; each endpoint's spelling must stay as written.
     */
    public static void startParking(String cc, String licensePlate, String mSpaceFinal, int zoneId, int cityId, int duration, int payMethod, int tokenId, int sectionId, int vehicleType, PangoModelListener... listeners) {

        try {
            JSONObject params = new JSONObject();

            // TextUtils.isEmpty maps both null and "" to an empty space string, so the space key
            // is always present.
            params.put("space", TextUtils.isEmpty(mSpaceFinal) ? "" : mSpaceFinal);
            params.put("carNo", licensePlate);
            params.put("zoneId", zoneId);

            params.put("Duration", duration);
            params.put("cityId", cityId);
            params.put("deviceType", "Android");
            params.put("appName", cc.contains("Pango") ? "PangoV4" : "meterUP");
            params.put("lat", "" + UserLocation.currentLocation.getLatitude());
            params.put("lng", "" + UserLocation.currentLocation.getLongitude());

            params.put("payment_method", payMethod);
            params.put("token_id", tokenId);

            // sectionId and vehType are optional and sent only when positive, so 0 means "not
            // chosen" to this code.
            if (sectionId > 0)
                params.put("sectionId", sectionId);

            if (vehicleType > 0)
                params.put("vehType", vehicleType);

            // The null is the URL-parameter map. The listeners array is passed straight through as
            // sendRequest's varargs.
            sendRequest(Services.PUT_START_PARKING_SPACE, params, null, CarStatus.class, listeners);

        } catch (JSONException e) {
            e.printStackTrace();

            // A JSON failure is reported to each non-null listener, mirroring sendRequest's own
            // dispatch.
            for (PangoModelListener listener : listeners)
                if (listener != null)
                    listener.onServiceError(Services.PUT_START_PARKING_SPACE, null);

        }

    }

    /**
     * Repeats startParking's parking fields under camel-case keys and adds id and threeDSComp. The
     * reply is parsed into CarStatus, as for startParking.
     */
    public static void processPaymentParkingWith3DSMethod(int id, String method, String cc, String licensePlate, String mSpaceFinal, int zoneId, int cityId, int duration, int payMethod, int tokenId, int sectionId, int vehicleType, PangoModelListener... listeners) {

        try {
            JSONObject params = new JSONObject();

            params.put("id", id);
            params.put("threeDSComp", method);
            params.put("space", TextUtils.isEmpty(mSpaceFinal) ? "" : mSpaceFinal);
            params.put("carNo", licensePlate);
            params.put("zoneId", zoneId);
            params.put("duration", duration);
            params.put("cityId", cityId);
            params.put("deviceType", "Android");
            params.put("appName", cc.contains("Pango") ? "PangoV4" : "meterUP");
            params.put("lat", "" + UserLocation.currentLocation.getLatitude());
            params.put("lng", "" + UserLocation.currentLocation.getLongitude());
            params.put("paymentMethod", payMethod);
            params.put("tokenId", tokenId);

            if (sectionId > 0)
                params.put("sectionId", sectionId);

            if (vehicleType > 0)
                params.put("vehType", vehicleType);

            sendRequest(Services.PUT_PROCESS_PAYMENT_PARKING_WITH_3DS, params, null, CarStatus.class, listeners);

        } catch (JSONException e) {
            e.printStackTrace();

            for (PangoModelListener listener : listeners)
                if (listener != null)
                    listener.onServiceError(Services.PUT_PROCESS_PAYMENT_PARKING_WITH_3DS, null);

        }

    }

    /**
     * Same fields as the 3DS variant, but the payment is identified by paymentId instead of id and
     * threeDSComp.
     */
    public static void processPaymentParking(int paymentId, String cc, String licensePlate, String mSpaceFinal, int zoneId, int cityId, int duration, int payMethod, int tokenId, int sectionId,int vehicleType,PangoModelListener... listeners) {

        try {
            JSONObject params = new JSONObject();

            params.put("paymentId", paymentId);
            params.put("space", TextUtils.isEmpty(mSpaceFinal) ? "" : mSpaceFinal);
            params.put("carNo", licensePlate);
            params.put("zoneId", zoneId);
            params.put("duration", duration);
            params.put("cityId", cityId);
            params.put("deviceType", "Android");
            params.put("appName", cc.contains("Pango") ? "PangoV4" : "meterUP");
            params.put("lat", "" + UserLocation.currentLocation.getLatitude());
            params.put("lng", "" + UserLocation.currentLocation.getLongitude());
            params.put("paymentMethod", payMethod);
            params.put("tokenId", tokenId);

            if (sectionId > 0)
                params.put("sectionId", sectionId);
            if (vehicleType > 0)
                params.put("vehType", vehicleType);


            sendRequest(Services.PUT_PROCESS_PAYMENT_PARKING, params, null, CarStatus.class, listeners);

        } catch (JSONException e) {
            e.printStackTrace();

            for (PangoModelListener listener : listeners)
                if (listener != null)
                    listener.onServiceError(Services.PUT_PROCESS_PAYMENT_PARKING, null);

        }

    }

    /**
     * zoneId is a String here and goes into the JSON as a string. ticketDate is passed through as
     * the caller's long. No location is sent.
     */
    public static void startParkingWithTicket(String licensePlate, String zoneId, int payMethod, int tokenId, int ticketId, long ticketDate, PangoModelListener... listeners) {

        try {
            JSONObject params = new JSONObject();

            params.put("licensePlate", licensePlate);
            params.put("zoneId", zoneId);
            params.put("paymentMethod", payMethod);
            params.put("tokenId", tokenId);
            params.put("ticketId", ticketId);
            params.put("ticketDate", ticketDate);

            sendRequest(Services.PUT_START_PARKING_WITH_TICKET, params, null, CarStatus.class, listeners);

        } catch (JSONException e) {
            e.printStackTrace();

            for (PangoModelListener listener : listeners)
                if (listener != null)
                    listener.onServiceError(Services.PUT_START_PARKING_WITH_TICKET, null);

        }

    }

    /**
     * Identifies the session by plate alone, plus the current coordinates as strings, and fans the
     * CarStatus reply out to every listener.
     */
    public static void stopParking(String licensePlate, PangoModelListener... listeners) {

        try {

            JSONObject params = new JSONObject();

            params.put("carNo", licensePlate);
            params.put("deviceType", "Android");
            params.put("lat", "" + UserLocation.currentLocation.getLatitude());
            params.put("lng", "" + UserLocation.currentLocation.getLongitude());

            sendRequest(Services.PUT_STOP_PARKING_SPACE, params, null, CarStatus.class, listeners);

        } catch (JSONException e) {
            e.printStackTrace();

            for (PangoModelListener listener : listeners)
                if (listener != null)
                    listener.onServiceError(Services.PUT_STOP_PARKING_SPACE, null);

        }

    }

    /**
     * cityId is sent under CountryId and selectedVehicleIcon under VehicleType. The keys are
     * capitalised, and the reply is parsed into VehicleResponse.
     */
    public static void addVehicle(String licensePlate, String state, String vehicleNickname, int cityId, int selectedVehicleIcon, PangoModelListener listener) {

        try {
            JSONObject params = new JSONObject();

            params.put("Vehicle", licensePlate);
            params.put("State", state);
            params.put("NickName", vehicleNickname);
            params.put("CountryId", cityId);
            params.put("VehicleType", selectedVehicleIcon);

            sendRequest(Services.PUT_ADD_VEHICLE, params, listener, VehicleResponse.class);

        } catch (JSONException e) {
            e.printStackTrace();
            listener.onServiceError(Services.PUT_ADD_VEHICLE, null);
        }

    }

    /**
     * Same body as addVehicle, with carId added to select which vehicle is updated.
     */
    public static void updateVehicle(int carId, String licensePlate, String state, String vehicleNickname, int cityId, int selectedVehicleIcon, PangoModelListener listener) {

        try {
            JSONObject params = new JSONObject();

            params.put("carId", carId);
            params.put("Vehicle", licensePlate);
            params.put("State", state);
            params.put("NickName", vehicleNickname);
            params.put("CountryId", cityId);
            params.put("VehicleType", selectedVehicleIcon);

            sendRequest(Services.PUT_UPDATE_VEHICLE, params, listener, VehicleResponse.class);

        } catch (JSONException e) {
            e.printStackTrace();
            listener.onServiceError(Services.PUT_UPDATE_VEHICLE, null);
        }

    }

    /**
     * Sends only carId; the reply is parsed into VehicleResponse like add and update.
     */
    public static void deleteVehicle(int carId, PangoModelListener listener) {

        try {
            JSONObject params = new JSONObject();

            params.put("carId", carId);

            sendRequest(Services.PUT_DELETE_VEHICLE, params, listener, VehicleResponse.class);

        } catch (JSONException e) {
            e.printStackTrace();
            listener.onServiceError(Services.PUT_DELETE_VEHICLE, null);
        }

    }

    /**
     * FirstName and LastName are capitalised while email and phone are not. The reply is parsed
     * into PangoUser.
     */
    public static void addDriver(String firstName, String lastName, String email, String phoneNumber, PangoModelListener listener) {

        try {
            JSONObject params = new JSONObject();

            params.put("FirstName", firstName);
            params.put("LastName", lastName);
            params.put("email", email);
            params.put("phone", phoneNumber);

            sendRequest(Services.PUT_ADD_DRIVER, params, listener, PangoUser.class);

        } catch (JSONException e) {
            e.printStackTrace();
            listener.onServiceError(Services.PUT_ADD_DRIVER, null);
        }

    }

    /**
     * Sends both the old and the new phone number alongside the names, and parses the reply into
     * PangoUser.
     */
    public static void updateDriver(String firstName, String lastName, String email, String oldNumber, String newPhoneNumber, PangoModelListener listener) {

        try {
            JSONObject params = new JSONObject();

            params.put("FirstName", firstName);
            params.put("LastName", lastName);
            params.put("email", email);
            params.put("old_phone", oldNumber);
            params.put("new_phone", newPhoneNumber);

            sendRequest(Services.PUT_UPDATE_DRIVER, params, listener, PangoUser.class);

        } catch (JSONException e) {
            e.printStackTrace();
            listener.onServiceError(Services.PUT_UPDATE_DRIVER, null);
        }

    }

    /**
     * The driver is identified by the key Phone with a capital P, unlike addDriver's phone.
     */
    public static void deleteDriver(String phoneNumber, PangoModelListener listener) {

        try {
            JSONObject params = new JSONObject();

            params.put("Phone", phoneNumber);

            sendRequest(Services.PUT_DELETE_DRIVER, params, listener, PangoUser.class);

        } catch (JSONException e) {
            e.printStackTrace();
            listener.onServiceError(Services.PUT_DELETE_DRIVER, null);
        }

    }

    /**
     * Sends names, email, phone and zip code to PUT_UPDATE_USER_DETAILS, and parses the reply into
     * PangoUser.
     */
    public static void updateUserInfo(String firstName, String lastName, String email, String phone, String zipCode, PangoModelListener listener) {

        try {
            JSONObject params = new JSONObject();

            params.put("FirstName", firstName);
            params.put("LastName", lastName);
            params.put("email", email);
            params.put("phoneNumber", phone);
            params.put("zipCode", zipCode);

            sendRequest(Services.PUT_UPDATE_USER_DETAILS, params, listener, PangoUser.class);

        } catch (JSONException e) {
            e.printStackTrace();
            listener.onServiceError(Services.PUT_UPDATE_USER_DETAILS, null);
        }

    }

    /**
     * Sends card details under snake_case keys, unlike the camelCase processPayment card calls.
     * PangoData.getPangoUser() must be non-null, and account_id is sent as a string. '#' is
     * stripped from the names, address, city and email, so "12 Main St #4" becomes "12 Main St 4".
     * A null in any of those throws NullPointerException, which the JSONException catch does not
     * stop.
     */
    public static void UpdateCreditCard(String firstNAme, String lastNAme, String ccNumber, String expDate, String zipCode, String address, String nickName, String city, String cityName, String zipCode1, String email, String CVV, int tokenId, String authNonce, PangoModelListener listener) {

        try {

            //
            // Update Credit Card
            //

            JSONObject params = new JSONObject();

            params.put("account_id", PangoData.getPangoUser().account_id+"");
            params.put("account_num", PangoData.getPangoUser().account_num);
            params.put("first_name", firstNAme.replace("#", ""));
            params.put("last_name", lastNAme.replace("#", ""));
            params.put("cc_number", ccNumber);
            params.put("expiry_date", expDate);
            params.put("zip_code", zipCode);
            params.put("address", address.replace("#", ""));
            params.put("city", city.replace("#", ""));
            params.put("country", cityName);
            params.put("state", zipCode1);
            params.put("email", email.replace("#", ""));
            params.put("amount", "");
            params.put("cvv", CVV);
            params.put("tokenId", tokenId);
            params.put("nickname", nickName);
            params.put("authNonce", authNonce);

            BelnenorLogCat.v("Pango", "UpdateCreditCard");

            sendRequest(Services.PUT_UPDATE_CREDIT_CARD_CVV, params, listener, PangoUser.class);


        } catch (JSONException e) {
            e.printStackTrace();
            listener.onServiceError(Services.PUT_UPDATE_CREDIT_CARD_CVV, null);
        }

    }

    /**
     * The camelCase counterpart of UpdateCreditCard, carrying id and threeDSComp, with the same
     * '#' stripping and the same need for a non-null user. The body has no country, amount or
     * authNonce keys.
     */
    public static void processPaymentAddOrUpdateCCWith3DSMethod(int id, String method, String firstName, String lastName, String ccNumber, String expDate, String zipCode, String address, String nickName, String city, String zipCode1, String email, String cvv, int tokenId, PangoModelListener listener) {

        try {

            JSONObject params = new JSONObject();

            params.put("id", id);
            params.put("threeDSComp", method);
            params.put("accountId", PangoData.getPangoUser().account_id+"");
            params.put("accountNum", PangoData.getPangoUser().account_num);
            params.put("firstName", firstName.replace("#", ""));
            params.put("lastName", lastName.replace("#", ""));
            params.put("ccNumber", ccNumber);
            params.put("expiryDate", expDate);
            params.put("zipCode", zipCode);
            params.put("address", address.replace("#", ""));
            params.put("city", city.replace("#", ""));
            params.put("state", zipCode1);
            params.put("email", email.replace("#", ""));
            params.put("cvv", cvv);
            params.put("tokenId", tokenId);
            params.put("nickname", nickName);

            BelnenorLogCat.v("Pango", "processPaymentAddOrUpdateCCWith3DSMethod");

            sendRequest(Services.PUT_PROCESS_PAYMENT_UPDATE_CREDITCARD_3DS, params, listener, PangoUser.class);

        } catch (JSONException e) {

            e.printStackTrace();
            listener.onServiceError(Services.PUT_PROCESS_PAYMENT_UPDATE_CREDITCARD_3DS, null);

        }

    }

    /**
     * Same as the 3DS form except that the transaction goes out as paymTransId and there is no
     * threeDSComp.
     */
    public static void processPaymentAddOrUpdateCC(int paymentId, String firstName, String lastName, String ccNumber, String expDate, String zipCode, String address, String nickName, String city, String zipCode1, String email, String cvv, int tokenId, PangoModelListener listener) {

        try {

            JSONObject params = new JSONObject();

            params.put("paymTransId", paymentId);
            params.put("accountId", PangoData.getPangoUser().account_id+"");
            params.put("accountNum", PangoData.getPangoUser().account_num);
            params.put("firstName", firstName.replace("#", ""));
            params.put("lastName", lastName.replace("#", ""));
            params.put("ccNumber", ccNumber);
            params.put("expiryDate", expDate);
            params.put("zipCode", zipCode);
            params.put("address", address.replace("#", ""));
            params.put("city", city.replace("#", ""));
            params.put("state", zipCode1);
            params.put("email", email.replace("#", ""));
            params.put("cvv", cvv);
            params.put("tokenId", tokenId);
            params.put("nickname", nickName);

            BelnenorLogCat.v("Pango", "processPaymentAddOrUpdateCC");

            sendRequest(Services.PUT_PROCESS_PAYMENT_UPDATE_CREDITCARD, params, listener, PangoUser.class);

        } catch (JSONException e) {

            e.printStackTrace();
            listener.onServiceError(Services.PUT_PROCESS_PAYMENT_UPDATE_CREDITCARD, null);

        }

    }

    /**
     * A GET with no body. The token Authorization added in getHeaders is the only thing that
     * identifies the user.
     */
    public static void getUserInfo(PangoModelListener listener) {

        sendRequest(Services.GET_USER_INFO, null, listener, PangoUser.class);

    }

    /**
     * Fire-and-forget: no listener, and the library's default retry policy. lat and lng are put as
     * doubles, so a NaN coordinate throws JSONException; the request is still queued, carrying the
     * keys added before the failure.
     */
    public static void reportClick(String dealId, String dealType) {

        JSONObject params = new JSONObject();

        try {

            params.put("couponId", dealId);
            params.put("lat", UserLocation.currentLocation.getLatitude());
            params.put("lng", UserLocation.currentLocation.getLongitude());
            params.put("action", dealType);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        PangoApplication.getRequestQueue().add(createVolleyRequest(Services.REPORT_COUPON_CLICK, params, null));

    }

    /**
     * Reports a scan with the device position. The key is couponID here and couponId in
     * reportClick, and that casing must stay as written.
     */
    public static void scanCoupon(String dealId, PangoServiceListener pangoServiceListener) {

        try {
            JSONObject params = new JSONObject();

            params.put("couponID", dealId);
            params.put("lat", UserLocation.currentLocation.getLatitude());
            params.put("lng", UserLocation.currentLocation.getLongitude());

            PangoApplication.getRequestQueue().add(createVolleyRequest(Services.SCAN_COUPON, params, pangoServiceListener));

        } catch (JSONException e) {
            e.printStackTrace();
            pangoServiceListener.onServiceError(Services.SCAN_COUPON, null);

        }



    }

    /**
     * Collects only each summary's CouponId into couponIds; an empty list still sends an empty
     * array. A null list throws NullPointerException outside the catch.
     */
    public static void saveCouponsImpressions(List<CouponSummary> imps, PangoServiceListener pangoServiceListener) {

        try {
            JSONArray jsonArray = new JSONArray();

            for (CouponSummary imp : imps)
                jsonArray.put(imp.CouponId);

            JSONObject params = new JSONObject();

            params.put("couponIds", jsonArray);
            params.put("lat", UserLocation.currentLocation.getLatitude());
            params.put("lng", UserLocation.currentLocation.getLongitude());

            PangoApplication.getRequestQueue().add(createVolleyRequest(Services.SAVE_COUPONS_IMPRESSIONS, params, pangoServiceListener));

        } catch (JSONException e) {
            e.printStackTrace();
            pangoServiceListener.onServiceError(Services.SAVE_COUPONS_IMPRESSIONS, null);

        }

    }

    /**
     * Copies image_id, userID and LocationID from the coupon and pairs them with clientCode under
     * CodeValue, plus the device position. The reply goes to the listener as raw text.
     */
    public static void redeemCoupon(Coupon coupon, String clientCode, PangoServiceListener pangoServiceListener) {

        try {
            JSONObject params = new JSONObject();

            params.put("CodeValue", clientCode);
            params.put("imageID", coupon.image_id);
            params.put("userID", coupon.userID);
            params.put("LocationID", coupon.LocationID);
            params.put("lat", UserLocation.currentLocation.getLatitude());
            params.put("lng", UserLocation.currentLocation.getLongitude());

            PangoApplication.getRequestQueue().add(createVolleyRequest(Services.REDEEM_COUPON, params, pangoServiceListener));

        } catch (JSONException e) {
            e.printStackTrace();
            pangoServiceListener.onServiceError(Services.REDEEM_COUPON, null);

        }

    }

    /**
     * extendTime goes out under Duration, the same key startParking uses, and the CarStatus reply
     * reaches every listener.
     */
    public static void extendParking(String licensePlate, int extendTime, PangoModelListener... listeners) {

        try {
            JSONObject params = new JSONObject();

            params.put("carNo", licensePlate);
            params.put("Duration", extendTime);


            sendRequest(Services.PUT_EXTEND_PARKING, params, null, CarStatus.class, listeners);

        } catch (JSONException e) {
            e.printStackTrace();

            for (PangoModelListener listener : listeners)
                if (listener != null)
                    listener.onServiceError(Services.PUT_START_PARKING_SPACE, null);

        }

    }

    /**
     * Turns each settings entry into a {"k":key,"v":value} object, in HashMap iteration order,
     * which is unspecified. When neither region preference is stored, two numeric defaults are
     * appended: pango_save_first_region 200 and pango_save_second_region 1000. {theme=dark} with
     * no stored regions thus gives three entries. The request is a POST parsed into PangoUser.
     */
    public static void setSetting(HashMap<String, String> settings, PangoModelListener listener, Context context) {

        try {

            JSONObject params = new JSONObject();

            JSONArray jsonArray = new JSONArray();

            for (String s : settings.keySet()) {

                JSONObject json = new JSONObject();

                json.put("k", s);
                json.put("v", settings.get(s));

                jsonArray.put(json);

            }

            // Both preferences must be absent for the defaults to be added; a stored value in
            // either one suppresses both.
            if(PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.FIRST_REGION_VALUE), null) == null &&
                PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.SECOND_REGION_VALUE), null) == null ) {
                JSONObject json1 = new JSONObject();
                json1.put("k", "pango_save_first_region");
                json1.put("v", 200);
                jsonArray.put(json1);

                JSONObject json2 = new JSONObject();
                json2.put("k", "pango_save_second_region");
                json2.put("v", 1000);
                jsonArray.put(json2);
            }

            params.put("settings", jsonArray);

            sendRequest(Services.POST_SET_SETTINGS, params, listener, PangoUser.class);

        } catch (JSONException e) {
            e.printStackTrace();
            listener.onServiceError(Services.POST_SET_SETTINGS, null);
        }

    }

    /**
     * Nothing goes in a body. Plate and space travel in the GET_VALIDATION_CODE query, and the raw
     * reply goes to the listener.
     */
    public static void sendValidationCode(String licensePlate, String space, PangoServiceListener listener) {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("carId", licensePlate);
        headers.put("code", space);
        PangoApplication.getRequestQueue().add(createVolleyRequest(Services.GET_VALIDATION_CODE, null, listener, headers));
    }

    /**
     * Marks the user as having rated, through RateUsManager, before the request is even built. The
     * local flag is therefore set whether or not the upload succeeds, and the request has no
     * listener.
     */
    public static void sendUserRating(int rating, String suggestion) {

        try {
            RateUsManager.setUserHasRated(rating);

            JSONObject params = new JSONObject();

            params.put("starLevel", rating);
            params.put("description", suggestion);

            PangoApplication.getRequestQueue().add(createVolleyRequest(Services.PUT_USER_RATING, params, null));

        } catch (JSONException e) {
            e.printStackTrace();

        }

    }

    /**
     * Version that takes space and zoneId explicitly. Both are sent as given, with Duration 0,
     * deviceType "Android" and numeric coordinates. On JSONException nothing is sent and the
     * exception is only printed.
     */
    public static void getZoneDetails(String licensePlate, int cityId, String space, int zoneId, int vehicleType, PangoModelListener listener) {

        try {
            JSONObject params = new JSONObject();

            params.put("carNo", licensePlate);
            params.put("cityId", cityId);
            params.put("space", space);
            params.put("zoneId", zoneId);
            if (vehicleType > 0)
                params.put("vehType", vehicleType);
            params.put("lat", UserLocation.currentLocation.getLatitude());
            params.put("lng", UserLocation.currentLocation.getLongitude());


            params.put("Duration", 0);
            params.put("deviceType", "Android");

            sendRequest(Services.GET_ZONE_DETAILS, params, listener, Zone.class);

        } catch (JSONException e) {
            e.printStackTrace();

        }

    }

    /**
     * Five-parameter version: zoneId and space are derived from spaceOrZone as in
     * checkParkingLocation, then the same body as the other version is built. The body is logged
     * before sending.
     */
    public static void getZoneDetails(String licensePlate, int cityId, Object spaceOrZone, int vehicleType, PangoModelListener listener) {

        try {
            JSONObject params = new JSONObject();

            params.put("carNo", licensePlate);
            params.put("cityId", cityId);

            if (spaceOrZone instanceof String) {
                params.put("zoneId", 0);
                params.put("space", spaceOrZone.toString());
            } else {
                params.put("zoneId", (int) spaceOrZone);
                params.put("space", "");
            }

            if (vehicleType > 0)
                params.put("vehType", vehicleType);
            params.put("lat", UserLocation.currentLocation.getLatitude());
            params.put("lng", UserLocation.currentLocation.getLongitude());


            params.put("Duration", 0);
            params.put("deviceType", "Android");

            BelnenorLogCat.v("Pango", "getZoneDetails request: " + params.toString());

            sendRequest(Services.GET_ZONE_DETAILS, params, listener, Zone.class);

        } catch (JSONException e) {
            e.printStackTrace();

        }

    }

    /**
     * Each session becomes {"v": sessionsId, "k": parkingType}, both as strings; session 881 of
     * type 2 gives {"v":"881","k":"2"}. The request is built directly and given the same
     * 90-second, no-retry policy as sendRequest, so Volley does not resend it.
     */
    public static void sendSessionsToEmail(final String email, final ArrayList<CarStatus> sessions, final PangoServiceListener listener) {

        try {

            JSONArray jsonArray = new JSONArray();
            for (CarStatus status : sessions) {
                JSONObject json = new JSONObject();

                json.put("v", status.sessionsId+"");
                json.put("k", status.parkingType+"");

                jsonArray.put(json);
            }

            JSONObject params = new JSONObject();

            params.put("toEmail", email);
            params.put("sessionIDs", jsonArray);
            params.put("appType", 0);

            Request<String> request = createVolleyRequest(Services.SEND_SESSIONS_TO_EMAIL, params, listener);
            request.setRetryPolicy(new DefaultRetryPolicy(90000, 0, 1.0F));

            PangoApplication.getRequestQueue().add(request);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Ticket ids are unboxed into a numeric ticketsId array. A null element throws
     * NullPointerException, which the JSONException catch does not stop, and nothing is sent.
     */
    public static void sendMailTicketPaid(final String mail, final Long[] ticketIds, final PangoServiceListener listener) {

        try {

            JSONArray jsonArray = new JSONArray();

            for (Long id : ticketIds)
                jsonArray.put(id.longValue());

            JSONObject params = new JSONObject();

            params.put("email", mail);
            params.put("ticketsId", jsonArray);

            Request<String> request = createVolleyRequest(Services.SEND_MAIL_TICKET_PAID, params, listener);
            request.setRetryPolicy(new DefaultRetryPolicy(90000, 0, 1.0F));

            PangoApplication.getRequestQueue().add(request);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
    /**
     * Integer ids are widened to long before going into the permitId array. Otherwise the call
     * works as sendMailTicketPaid does, with the same 90-second, no-retry policy.
     */
    public static void sendMyReservationsToEmail(final String mail, final Integer[] permitIds, final PangoServiceListener listener) {

        try {

            JSONArray jsonArray = new JSONArray();

            for (Integer id : permitIds)
                jsonArray.put(id.longValue());

            JSONObject params = new JSONObject();

            params.put("email", mail);
            params.put("permitId", jsonArray);

            Request<String> request = createVolleyRequest(Services.SEND_MAIL_MY_RESERVATIONS, params, listener);
            request.setRetryPolicy(new DefaultRetryPolicy(90000, 0, 1.0F));

            PangoApplication.getRequestQueue().add(request);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * active is 1 to add the coupon and 0 to remove it. Fire-and-forget, with no listener.
     */
    public static void updateFavoriteCoupons(final String couponId, final boolean add) {

        try {

            JSONObject params = new JSONObject();

            params.put("coupon_id", couponId);
            params.put("active", add ? 1 : 0);

            PangoApplication.getRequestQueue().add(createVolleyRequest(Services.UPDATE_FAVORITES_COUPONS, params, null));

        } catch (JSONException e) {
            e.printStackTrace();

        }

    }
    /**
     * A POST carrying CityId and the current coordinates, parsed into CitiesZonesXY. It is sent
     * even if a put failed, with the keys added before the failure.
     */
    public static void getZoneCoordinates(final int CityId, final PangoModelListener listener) {

        JSONObject params = new JSONObject();

        try {
            params.put("CityId", CityId);
            params.put("latitude", UserLocation.currentLocation.getLatitude());
            params.put("longitude", UserLocation.currentLocation.getLongitude());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendRequest(Services.GET_ZONE_COORDINATES, params, listener, CitiesZonesXY.class);

    }

    /**
     * A POST carrying only QuadrantId, parsed into CitiesZonesXY like getZoneCoordinates.
     */
    public static void getZoneCoordinatesByQuadrant(final int QuadrantId, final PangoModelListener listener) {

        JSONObject params = new JSONObject();

        try {
            params.put("QuadrantId", QuadrantId);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendRequest(Services.GET_ZONE_COORDINATES_BY_QUADRANT, params, listener, CitiesZonesXY.class);

    }

    /**
     * Sends the permit purchase fields as given, with fromDate as a string and autoRenew as an
     * int, by POST, and parses the reply into GenericResponse.
     */
    public static void purchasePermitAPP(final int accountId, final int permitID, final int periodLength, final int autoRenew, final String vehicle, final String vehicleState, final String fromDate, final PangoModelListener listener) {

        JSONObject params = new JSONObject();

        try {
            params.put("accountId", accountId);
            params.put("permitID", permitID);
            params.put("periodLength", periodLength);
            params.put("autoRenew", autoRenew);
            params.put("vehicle", vehicle);
            params.put("vehicleState", vehicleState);
            params.put("fromDate", fromDate);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendRequest(Services.PURCHASE_PERMIT_APP, params, listener, GenericResponse.class);

    }

    /**
     * paymentMethod supplies both the method type and its token id. A null ticket or paymentMethod
     * throws NullPointerException outside the catch.
     */
    public static void payForTicket(ParkingTicket ticket, PaymentMethod paymentMethod, String authNonce, PangoModelListener listener) {

        JSONObject json = new JSONObject();

        try {
            json.put("ticketId", ticket.TicketId);
            json.put("paymentMethod", paymentMethod.getType());
            json.put("tokenId", paymentMethod.getTokenId());
            json.put("authNonce", authNonce);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendRequest(Services.PAY_FOR_TICKET, json, listener, GenericResponse.class);

    }
    /**
     * Passes the ticket id only through the URL map; the reply is parsed into PreviewTicket.
     */
    public static void getTicketImage(final String ticketid, PangoModelListener listener) {
        Map<String, String> headers = new HashMap<>();
        headers.put("ticketid", ticketid);

        sendRequest(Services.GET_TICKET_IMAGE, null, headers, PreviewTicket.class, listener);
    }

    /**
     * Sends the payment method's token id, and its type as chargeMethod, and parses the reply into
     * GenericResponse.
     */
    public static void updatePaymentMethod(Context context, PaymentMethod paymentMethod, PangoModelListener listener) {

        try {

            JSONObject params = new JSONObject();

            params.put("tokenId", paymentMethod.getTokenId());
            params.put("chargeMethod", paymentMethod.getType());

            sendRequest(Services.PUT_UPDATE_PAYMENT_METHOD, params, listener, GenericResponse.class);

        } catch (JSONException e) {
            e.printStackTrace();
            listener.onServiceError(Services.PUT_UPDATE_PAYMENT_METHOD, null);
        }

    }

    /**
     * Refuses to send when walletInfo is null or its AccountId is 0. In that case the listener
     * gets a CustomError carrying the localized try-later text, and no request is made. Otherwise
     * the wallet fields, deviceData and authNonce are gathered into one nested object.
     */
    public static void addOrUpdateWalletInfo(final Context context,
                                             final WalletInfo walletInfo,
                                             final String deviceData,
                                             final String authNonce,
                                             final PangoModelListener walletListener) {

        try {
            if (walletInfo == null || walletInfo.AccountId == 0) {
                PangoServiceError simpleError = new PangoServiceError("CustomError", context.getString(R.string.try_later_or_customer_care));
                walletListener.onServiceError(Services.PUT_ADD_OR_UPDATE_WALLET_INFO, simpleError);
                return;
            }

            JSONObject paramsFinal = new JSONObject();

            JSONObject params = new JSONObject();

            params.put("AccountId", walletInfo.AccountId);
            params.put("Active", walletInfo.Active);
            params.put("Amount", walletInfo.Amount);
            params.put("AutoRecharge", walletInfo.AutoRecharge);
            params.put("Id", walletInfo.Id);
            params.put("Message", walletInfo.Message);
            params.put("TokenId", walletInfo.TokenId);
            params.put("PaymentMethod", walletInfo.PaymentMethod);
            params.put("DeviceData", deviceData);
            params.put("AuthNonce", authNonce);

            // The body is {"walletInfo":{...}}, one level deeper than most calls in this class.
            paramsFinal.put("walletInfo", params);

            BelnenorLogCat.v("Pango", "addOrUpdateWalletInfo" + paramsFinal.toString());

            sendRequest(Services.PUT_ADD_OR_UPDATE_WALLET_INFO, paramsFinal, walletListener, UpdateWalletResponse.class);

        } catch (JSONException e) {
            e.printStackTrace();

            walletListener.onServiceError(Services.PUT_ADD_OR_UPDATE_WALLET_INFO, null);
        }

    }

    /**
     * Guarded like addOrUpdateWalletInfo, but on AccountId <= 0. The fields go under paypalInfo,
     * and the reply is parsed into UpdatePaypalResponse.
     */
    public static void addOrUpdatePaypal(final Context context,
                                         final PaypalInfo paypalInfo,
                                         final PangoModelListener paypalListener
    ) {

        try {

            if (paypalInfo == null || paypalInfo.AccountId <= 0) {
                PangoServiceError simpleError = new PangoServiceError("CustomError", context.getString(R.string.try_later_or_customer_care));
                paypalListener.onServiceError(Services.PUT_ADD_OR_UPDATE_PAYPAL_INFO, simpleError);
                return;
            }

            JSONObject paramsFinal = new JSONObject();

            JSONObject params = new JSONObject();

            params.put("Id", paypalInfo.Id);
            params.put("AccountId", paypalInfo.AccountId);
            params.put("Active", paypalInfo.Active);
            params.put("paypalToken", paypalInfo.paypalToken);
            params.put("nonce", paypalInfo.nonce);
            params.put("email", paypalInfo.email);
            params.put("firstName", paypalInfo.firstName);
            params.put("lastName", paypalInfo.lastName);
            params.put("phone", paypalInfo.phone);
            params.put("billingAddress", paypalInfo.billingAddress);
            params.put("shippingAddress", paypalInfo.shippingAddress);


            paramsFinal.put("paypalInfo", params);

            sendRequest(Services.PUT_ADD_OR_UPDATE_PAYPAL_INFO, paramsFinal, paypalListener, UpdatePaypalResponse.class);

        } catch (JSONException e) {
            e.printStackTrace();

            paypalListener.onServiceError(Services.PUT_ADD_OR_UPDATE_PAYPAL_INFO, null);
        }

    }

    /**
     * Same guard as addOrUpdatePaypal. The fields go under venmoInfo, and the reply is parsed into
     * UpdateVenmoResponse.
     */
    public static void addOrUpdateVenmo(final Context context,
                                        final VenmoInfo venmoInfo,
                                        final PangoModelListener venmListener
    ) {

        try {

            if (venmoInfo == null || venmoInfo.AccountId <= 0) {
                PangoServiceError simpleError = new PangoServiceError("CustomError", context.getString(R.string.try_later_or_customer_care));
                venmListener.onServiceError(Services.PUT_ADD_OR_UPDATE_VENMO_INFO, simpleError);
                return;
            }

            JSONObject paramsFinal = new JSONObject();

            JSONObject params = new JSONObject();

            params.put("Id", venmoInfo.Id);
            params.put("AccountId", venmoInfo.AccountId);
            params.put("Active", venmoInfo.Active);
            params.put("venmoToken", venmoInfo.venmoToken);
            params.put("nonce", venmoInfo.nonce);
            params.put("username", venmoInfo.username);
            params.put("typeLabel", venmoInfo.typeLabel);
            params.put("description", venmoInfo.description);

            paramsFinal.put("venmoInfo", params);

            sendRequest(Services.PUT_ADD_OR_UPDATE_VENMO_INFO, paramsFinal, venmListener, UpdateVenmoResponse.class);

        } catch (JSONException e) {
            e.printStackTrace();

            venmListener.onServiceError(Services.PUT_ADD_OR_UPDATE_VENMO_INFO, null);
        }

    }


    /**
     * Same guard again. The fields go under cardInfo, and the reply is parsed into
     * UpdateUnivCardResponse.
     */
    public static void addOrUpdateUnivCard(final Context context,
                                           final UnivCardInfo univCardInfo,
                                           PangoModelListener listener) {

        try {

            if (univCardInfo == null || univCardInfo.AccountId <= 0) {
                PangoServiceError simpleError = new PangoServiceError("CustomError", context.getString(R.string.try_later_or_customer_care));
                listener.onServiceError(Services.PUT_ADD_OR_UPDATE_UNIV_CARD_INFO, simpleError);
                return;
            }

            JSONObject paramsFinal = new JSONObject();

            JSONObject params = new JSONObject();

            params.put("Id", univCardInfo.Id);
            params.put("AccountId", univCardInfo.AccountId);
            params.put("Active", univCardInfo.Active);
            params.put("SessionKey", univCardInfo.SessionKey);
            params.put("UnivCardType", univCardInfo.UnivCardType);


            paramsFinal.put("cardInfo", params);

            sendRequest(Services.PUT_ADD_OR_UPDATE_UNIV_CARD_INFO, paramsFinal, listener, UpdateUnivCardResponse.class);

        } catch (JSONException e) {
            e.printStackTrace();

            listener.onServiceError(Services.PUT_ADD_OR_UPDATE_UNIV_CARD_INFO, null);
        }

    }

    /**
     * charge_method is always 0, while the chargeMethod argument goes out as paymentMethod and
     * paySourceTX goes out as remark. The key spellings mix snake_case and camelCase and must be
     * kept as written.
     */
    public static void prepaidTopUp(final double amount,
                                    final boolean autoRenew,
                                    final int paySource,
                                    final int chargeMethod,
                                    final String paySourceTX,
                                    final String deviceData,
                                    final String cvv,
                                    final String authNonce,
                                    PangoModelListener topUpListener) {

        try {

            JSONObject params = new JSONObject();

            // amount is a double. A NaN or infinite amount throws JSONException, and the listener
            // gets a null error.
            params.put("amount", amount);
            params.put("autoRenew", autoRenew);
            params.put("source_type", paySource);
            params.put("charge_method", 0);
            params.put("remark", paySourceTX);
            params.put("paymentMethod", chargeMethod);
            params.put("deviceData", deviceData);
            params.put("authNonce", authNonce);

            // CVV is added only when non-empty, so a null or zero-length cvv sends no CVV key at
            // all.
            if (!TextUtils.isEmpty(cvv))
                params.put("CVV", cvv);

            BelnenorLogCat.v("Pango", "prepaidTopUp");

            sendRequest(Services.PUT_PREPAID_TOP_UP, params, topUpListener, PrepaidTopUpResponse.class);

        } catch (JSONException e) {
            e.printStackTrace();

            topUpListener.onServiceError(Services.PUT_PREPAID_TOP_UP, null);
        }

    }

    /**
     * Sends the payment id with the threeDSComp value and an optional CVV. The reply is parsed
     * into ProcessPayment3DSResponse.
     */
    public static void processPaymentTopUpWith3DSMethod(final int id,
                                                        final String threeDSComp,
                                                        final String cvv,
                                                        final PangoModelListener topUpListener) {

        try {

            JSONObject params = new JSONObject();

            params.put("id", id);
            params.put("threeDSComp", threeDSComp);

            if (!TextUtils.isEmpty(cvv))
                params.put("CVV", cvv);

            BelnenorLogCat.v("Pango", "processPaymentTopUpWith3DSMethod");

            sendRequest(Services.PUT_PROCESS_PAYMENT_TOP_UP_3DS, params, topUpListener, ProcessPayment3DSResponse.class);

        } catch (JSONException e) {
            e.printStackTrace();

            topUpListener.onServiceError(Services.PUT_PROCESS_PAYMENT_TOP_UP_3DS, null);
        }

    }

    /**
     * Like the 3DS form, but keyed by paymentId and without threeDSComp.
     */
    public static void processPaymentTopUp(final int paymentId,
                                           final String cvv,
                                           final PangoModelListener topUpListener) {

        try {

            JSONObject params = new JSONObject();

            params.put("paymentId", paymentId);

            if (!TextUtils.isEmpty(cvv))
                params.put("CVV", cvv);

            BelnenorLogCat.v("Pango", "processPaymentTopUp");

            sendRequest(Services.PUT_PROCESS_PAYMENT_TOP_UP, params, topUpListener, ProcessPayment3DSResponse.class);

        } catch (JSONException e) {
            e.printStackTrace();

            topUpListener.onServiceError(Services.PUT_PROCESS_PAYMENT_TOP_UP, null);
        }

    }

    /**
     * Receipt ids go under PrePaidActionID. The request is built directly with the 90-second,
     * no-retry policy and a raw-string listener.
     */
    public static void sendTopUpReceipt(final String email, final Long[] actionIds, final PangoServiceListener listener) {

        try {

            JSONArray jsonArray = new JSONArray();

            for (Long id : actionIds)
                jsonArray.put(id.longValue());

            JSONObject params = new JSONObject();

            params.put("email", email);
            params.put("PrePaidActionID", jsonArray);

            Request<String> request = createVolleyRequest(Services.SEND_TOP_UP_RECEIPT, params, listener);
            request.setRetryPolicy(new DefaultRetryPolicy(90000, 0, 1.0F));

            PangoApplication.getRequestQueue().add(request);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * A token id of 0 or below is rejected locally with CustomError and no request is made.
     * Otherwise tokenId is sent and the reply is parsed into DeleteCCResult.
     */
    public static void deleteCreditCard(final Context context,
                                        final int creditCardTokenId,
                                        final PangoModelListener pangoModelListener) {

        try {
            if (creditCardTokenId <= 0) {
                PangoServiceError simpleError = new PangoServiceError("CustomError", context.getString(R.string.try_later_or_customer_care));
                pangoModelListener.onServiceError(Services.DELETE_CREDIT_CARD, simpleError);
                return;
            }

            JSONObject params = new JSONObject();

            params.put("tokenId", creditCardTokenId);

            sendRequest(Services.DELETE_CREDIT_CARD, params, pangoModelListener, DeleteCCResult.class);

        } catch (JSONException e) {
            e.printStackTrace();

            pangoModelListener.onServiceError(Services.DELETE_CREDIT_CARD, null);
        }

    }

    /**
     * Same local guard on paypalId; the reply is parsed into DeletePaypalResponse.
     */
    public static void deletePaypal(final Context context,
                                    final int paypalId,
                                    final PangoModelListener pangoModelListener) {

        try {

            if (paypalId <= 0) {
                PangoServiceError simpleError = new PangoServiceError("CustomError", context.getString(R.string.try_later_or_customer_care));
                pangoModelListener.onServiceError(Services.DELETE_PAYPAL, simpleError);
                return;
            }

            JSONObject params = new JSONObject();

            params.put("paypalId", paypalId);

            sendRequest(Services.DELETE_PAYPAL, params, pangoModelListener, DeletePaypalResponse.class);

        } catch (JSONException e) {
            e.printStackTrace();

            pangoModelListener.onServiceError(Services.DELETE_PAYPAL, null);
        }

    }

    /**
     * Same local guard on venmoId; the reply is parsed into DeleteVenmoResponse.
     */
    public static void deleteVenmo(final Context context,
                                   final int venmoId,
                                   final PangoModelListener pangoModelListener) {

        try {
            if (venmoId <= 0) {
                PangoServiceError simpleError = new PangoServiceError("CustomError", context.getString(R.string.try_later_or_customer_care));
                pangoModelListener.onServiceError(Services.DELETE_VENMO, simpleError);
                return;
            }

            JSONObject params = new JSONObject();

            params.put("venmoId", venmoId);

            sendRequest(Services.DELETE_VENMO, params, pangoModelListener, DeleteVenmoResponse.class);

        } catch (JSONException e) {
            e.printStackTrace();

            pangoModelListener.onServiceError(Services.DELETE_VENMO, null);
        }

    }

    /**
     * Same local guard on univCardId; the reply is parsed into UpdateUnivCardResponse.
     */
    public static void deleteUnivCard(final Context context,
                                      final int univCardId,
                                      final PangoModelListener pangoModelListener) {

        try {

            if (univCardId <= 0) {
                PangoServiceError simpleError = new PangoServiceError("CustomError", context.getString(R.string.try_later_or_customer_care));
                pangoModelListener.onServiceError(Services.DELETE_UNIV_CARD, simpleError);
                return;
            }

            JSONObject params = new JSONObject();

            params.put("univCardId", univCardId);

            sendRequest(Services.DELETE_UNIV_CARD, params, pangoModelListener, UpdateUnivCardResponse.class);

        } catch (JSONException e) {
            e.printStackTrace();

            pangoModelListener.onServiceError(Services.DELETE_UNIV_CARD, null);
        }

    }

    /**
     * Same local guard; the id goes out as ACHId and the reply is parsed into DeleteACHResponse.
     */
    public static void deleteACH(final Context context,
                                 final int achId,
                                 final PangoModelListener pangoModelListener) {

        try {

            if (achId <= 0) {
                PangoServiceError simpleError = new PangoServiceError("CustomError", context.getString(R.string.try_later_or_customer_care));
                pangoModelListener.onServiceError(Services.DELETE_ACH, simpleError);
                return;
            }

            JSONObject params = new JSONObject();

            params.put("ACHId", achId);

            sendRequest(Services.DELETE_ACH, params, pangoModelListener, DeleteACHResponse.class);

        } catch (JSONException e) {
            e.printStackTrace();

            pangoModelListener.onServiceError(Services.DELETE_ACH, null);
        }

    }

    /**
     * tokenId must be positive, or a CustomError is reported without a request. flow3ds is
     * forwarded unchanged as flow3DS. Despite its name, this service is a PUT with a JSON body.
     */
    public static void getCCInfo(final Context context,
                                 final int tokenId,
                                 final int flow3ds,
                                 final PangoModelListener pangoModelListener) {

        try {

            if (tokenId <= 0) {
                PangoServiceError simpleError = new PangoServiceError("CustomError", context.getString(R.string.try_later_or_customer_care));
                pangoModelListener.onServiceError(Services.GET_CC_INFO, simpleError);
                return;
            }

            JSONObject params = new JSONObject();

            params.put("tokenId", tokenId);
            params.put("flow3DS", flow3ds);

            sendRequest(Services.GET_CC_INFO, params, pangoModelListener, CCInfo.class);

        } catch (JSONException e) {
            e.printStackTrace();

            pangoModelListener.onServiceError(Services.GET_CC_INFO, null);
        }

    }

    /**
     * The coordinates are strings placed into the URL path. The request carries the resource key
     * for authorization and none of the back-end key headers, and its reply is parsed into AvCity.
     */
    public static void getParkingAvailability(String latitude, String longitude,
                                              final PangoModelListener listener) {

        Map<String, String> headers = new HashMap<>();
        headers.put("latitude", latitude);
        headers.put("longitude", longitude);

        sendRequest(Services.PARKING_AVAILABILITY, null, headers, AvCity.class, listener);

    }

    /**
     * The password leaves the device only as AES.encrypt output under the key joined from
     * SHA_KEY_1 to SHA_KEY_4. A JSONException reaches the listener as a null error. Any other
     * exception, including one from AES.encrypt, is only printed, and no request is sent.
     */
    public static void loginEmail(PangoModelListener listener, String email, String password, String deviceToken, String deviceTypeName) {

        try {
            JSONObject params = new JSONObject();

            params.put("appType", 0);
            params.put("email", email);
            // The key string is rebuilt by concatenation on each call, in the fixed order 1, 2, 3,
            // 4.
            params.put("pswd", AES.encrypt(SHA_KEY_1 + SHA_KEY_2 + SHA_KEY_3 + SHA_KEY_4, password));
            params.put("deviceType", 1);
            params.put("deviceToken", deviceToken);

            sendRequest(Services.PUT_LOGIN_EMAIL, params, listener, PangoUser.class);

        } catch (JSONException e) {
            e.printStackTrace();
            listener.onServiceError(Services.PUT_LOGIN_EMAIL, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static void signUpSocial(PangoModelListener listener, String email, String firstName, String lastName, String address, String city, String privacyPolicyUrl, String deviceToken, String deviceTypeName) {

        try {
            JSONObject params = new JSONObject();

            params.put("appType", 0);
            params.put("email", email);
            params.put("firstName", firstName);
            params.put("lastName", lastName);
            params.put("address", address);
            params.put("city", city);
            params.put("zipCode", privacyPolicyUrl);
            params.put("deviceType", 1);
            params.put("deviceToken", deviceToken);
            // emailHash is AES.encrypt of the email under the same joined key, sent next to the
            // plain email.
            params.put("emailHash", AES.encrypt(SHA_KEY_1 + SHA_KEY_2 + SHA_KEY_3 + SHA_KEY_4, email));

            sendRequest(Services.PUT_SIGN_UP_SOCIAL, params, listener, PangoUser.class);

        } catch (JSONException e) {
            e.printStackTrace();
            listener.onServiceError(Services.PUT_SIGN_UP_SOCIAL, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Encrypts the password as loginEmail does. The reply is parsed into GenericResponse, not
     * PangoUser.
     */
    public static void signUpEmail(PangoModelListener listener, String email, String password, String firstName, String lastName, String phoneNumber, String zipCode, String deviceToken, String deviceTypeName) {

        try {
            JSONObject params = new JSONObject();

            params.put("appType", 0);
            params.put("email", email);
            params.put("pswd", AES.encrypt(SHA_KEY_1 + SHA_KEY_2 + SHA_KEY_3 + SHA_KEY_4, password));
            params.put("firstName", firstName);
            params.put("lastName", lastName);
            params.put("phoneNumber", phoneNumber);
            params.put("zipCode", zipCode);
            params.put("deviceType", 1);
            params.put("deviceToken", deviceToken);

            sendRequest(Services.PUT_SIGN_UP_EMAIL, params, listener, GenericResponse.class);

        } catch (JSONException e) {
            e.printStackTrace();
            listener.onServiceError(Services.PUT_SIGN_UP_EMAIL, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sends only the email, to PUT_FORGOT_PASSWORD, and parses the reply into GenericResponse.
     */
    public static void forgotPasswd(PangoModelListener listener, String email, String userLanguage) {

        try {
            JSONObject params = new JSONObject();

            params.put("email", email);

            sendRequest(Services.PUT_FORGOT_PASSWORD, params, listener, GenericResponse.class);

        } catch (JSONException e) {
            e.printStackTrace();
            listener.onServiceError(Services.PUT_FORGOT_PASSWORD, null);
        }

    }

    /**
     * The cache check on PangoData.countriesEmail mirrors getCountries, answering synchronously
     * when it is set.
     */
    public static void getCountriesEmail(PangoModelListener listener) {

        if (PangoData.countriesEmail != null)
            listener.onServiceSuccess(Services.GET_COUNTRIES_EMAIL, PangoData.countriesEmail);
        else
            sendRequest(Services.GET_COUNTRIES_EMAIL, null, listener, CountryEmail.class);

    }

    /**
     * permId goes out as permitId to PUT_ADD_WALLET.
     */
    public static void addWallet(PangoModelListener listener, int permId) {

        try {
            JSONObject params = new JSONObject();

            params.put("permitId", permId);

            sendRequest(Services.PUT_ADD_WALLET, params, listener, GenericResponse.class);

        } catch (JSONException e) {
            e.printStackTrace();
            listener.onServiceError(Services.PUT_ADD_WALLET, null);
        }

    }

    /**
     * The cache read is PangoData.countriesInit, served synchronously when non-null. The fetch
     * otherwise parses into CountryGlobal.
     */
    public static void getCountriesGlobal(PangoModelListener listener) {

        if (PangoData.countriesInit != null)
            listener.onServiceSuccess(Services.GET_COUNTRIES_GLOBAL, PangoData.countriesInit);
        else
            sendRequest(Services.GET_COUNTRIES_GLOBAL, null, listener, CountryGlobal.class);

    }

    /**
     * cityId travels only in the URL. The service has no verb case, and the reply is parsed into
     * Violations.
     */
    public static void getViolationCarsAndHistoryPaid(final String cityId, final PangoModelListener listener) {

        Map<String, String> headers = new HashMap<>();
        headers.put("cityId", cityId);

        sendRequest(Services.GET_VIOLATIONS_HISTORY, null, headers, Violations.class, listener);

    }

    /**
     * The reply is parsed into ViolationSearch. The request has no body and goes out with -1 as
     * its verb.
     */
    public static void getViolation(String licensePlate, final String cityId, final PangoModelListener listener) {

        Map<String, String> headers = new HashMap<>();
        headers.put("plateId", licensePlate);
        headers.put("cityId", cityId);

        sendRequest(Services.GET_VIOLATION, null, headers, ViolationSearch.class, listener);

    }

    /**
     * Violation ids are widened to long in violationsId. The request is built directly with the
     * 90-second, no-retry policy.
     */
    public static void sendCanceledViolations(final String email, final Integer[] violationIds, final PangoServiceListener listener) {

        try {

            JSONArray jsonArray = new JSONArray();

            for (Integer id : violationIds)
                jsonArray.put(id.longValue());

            JSONObject params = new JSONObject();

            params.put("email", email);
            params.put("violationsId", jsonArray);

            Request<String> request = createVolleyRequest(Services.SEND_MAIL_CANCELED_VIOLATIONS, params, listener);
            request.setRetryPolicy(new DefaultRetryPolicy(90000, 0, 1.0F));

            PangoApplication.getRequestQueue().add(request);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * violationId is sent as code, and the payment type, token and authNonce come along with plate
     * and city. The reply is parsed into ProcessPayment3DSResponse, the same type the two
     * processPayment cancel calls use.
     */
    public static void cancelViolation(String violationId, String licensePlate, int cityId, PaymentMethod paymentMethod, String authNonce, PangoModelListener listener) {

        JSONObject json = new JSONObject();

        try {

            json.put("code", violationId);
            json.put("paymentMethod", paymentMethod.getType());
            json.put("tokenId", paymentMethod.getTokenId());
            json.put("plate", licensePlate);
            json.put("cityId", cityId);
            json.put("authNonce", authNonce);

            BelnenorLogCat.v("Pango", "cancelViolation" + json.toString());

            sendRequest(Services.PUT_CANCEL_VIOLATION, json, listener, ProcessPayment3DSResponse.class);

        } catch (JSONException e) {
            e.printStackTrace();
            listener.onServiceError(Services.PUT_CANCEL_VIOLATION, null);
        }

    }

    /**
     * Sends the payment id with threeDSComp and the city, and logs the body before sending.
     */
    public static void processPaymentCancelViolationWith3DSMethod(int paymentId, String threeDSComp, int cityId, PangoModelListener listener) {

        try {

            JSONObject params = new JSONObject();

            params.put("id", paymentId);
            params.put("threeDSComp", threeDSComp);
            params.put("cityId", cityId);

            BelnenorLogCat.v("Pango", "processPaymentCancelViolationWith3DSMethod" + params.toString());

            sendRequest(Services.PUT_PROCESS_PAYMENT_CANCEL_VIOLATION_3DS, params, listener, ProcessPayment3DSResponse.class);

        } catch (JSONException e) {
            e.printStackTrace();
            listener.onServiceError(Services.PUT_PROCESS_PAYMENT_CANCEL_VIOLATION_3DS, null);
        }

    }

    /**
     * Like the 3DS form, keyed by paymentId and without threeDSComp.
     */
    public static void processPaymentCancelViolation(int paymentId, int cityId, PangoModelListener listener) {

        try {

            JSONObject params = new JSONObject();

            params.put("paymentId", paymentId);
            params.put("cityId", cityId);

            BelnenorLogCat.v("Pango", "processPaymentCancelViolation" + params.toString());

            sendRequest(Services.PUT_PROCESS_PAYMENT_CANCEL_VIOLATION, params, listener, ProcessPayment3DSResponse.class);

        } catch (JSONException e) {
            e.printStackTrace();
            listener.onServiceError(Services.PUT_PROCESS_PAYMENT_CANCEL_VIOLATION, null);
        }

    }

    /**
     * A PUT with numeric coordinates, parsed into Zone. A JSONException is only printed.
     */
    public static void getZoneDetailsMeter(int parkingMeterId, int paymentMethod, int tokenId, PangoModelListener listener) {

        try {
            JSONObject params = new JSONObject();

            params.put("parkingMeterId", parkingMeterId);
            params.put("paymentMethod", paymentMethod);
            params.put("tokenId", tokenId);
            params.put("lat", UserLocation.currentLocation.getLatitude());
            params.put("lng", UserLocation.currentLocation.getLongitude());

            sendRequest(Services.GET_ZONE_DETAILS_METER, params, listener, Zone.class);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * type is fixed at 1 and active is a JSON boolean. A JSONException is only printed.
     */
    public static void addUpdateInvoiceMex(String rfc, String name, String zipCode, String email, boolean active, PangoModelListener listener) {

        try {

            JSONObject params = new JSONObject();

            params.put("RFC", rfc);
            params.put("name", name);
            params.put("zipCode", zipCode);
            params.put("email", email);
            params.put("type", 1);
            params.put("active", active);

            sendRequest(Services.ADD_UPDATE_INVOICE_MEX, params, listener, GenericResponse.class);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * property is put as a string, so any JSON text in it arrives as a quoted string value and not
     * as a nested object. The request is sent even if a put failed.
     */
    public static void registerEvent(int eventsId, String property, PangoModelListener listener) {

        JSONObject params = new JSONObject();
        try {
            params.put("eventId", eventsId);
            params.put("json", property);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendRequest(Services.REGISTER_EVENT, params, listener, GenericResponse.class);

    }

    /**
     * pushId and readStatus go out as strings under pushId and value, parsed into GenericResponse.
     */
    public static void registerPushNotificationResponse(String pushId, String readStatus, PangoModelListener listener) {

        JSONObject params = new JSONObject();
        try {
            params.put("pushId", pushId);
            params.put("value", readStatus);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendRequest(Services.REGISTER_PUSH_NOTIFICATION, params, listener, GenericResponse.class);

    }


    /**
     * Served synchronously from PangoData.dataLogins when it is set. Otherwise mmc is stored under
     * the map key mcc, which the GET_DATA_LOGIN URL reads.
     */
    public static void getDataLogin(final String mmc, PangoModelListener listener) {

        if (PangoData.dataLogins != null) {
            listener.onServiceSuccess(Services.GET_DATA_LOGIN, PangoData.dataLogins);
            return;
        }

        Map<String, String> headers = new HashMap<>();
        headers.put("mcc", mmc);

        sendRequest(Services.GET_DATA_LOGIN, null, headers, DataLogin.class, listener);

    }

    /**
     * Sends prefix and phone number and parses the reply into CheckBusiness.
     */
    public static void checkBusinessAccount(String prefix, String phoneNumber, PangoModelListener listener) {

        try {

            JSONObject params = new JSONObject();

            params.put("prefix", prefix);

            params.put("phoneNumber", phoneNumber);

            sendRequest(Services.PUT_CHECK_BUSINESS_ACCOUNT, params, listener, CheckBusiness.class);

        } catch (JSONException e) {
            e.printStackTrace();
            listener.onServiceError(Services.PUT_CHECK_BUSINESS_ACCOUNT, null);
        }

    }

    /**
     * Switches to accountId and reports app, OS and device details like login, but without
     * location. The reply is parsed into PangoUser.
     */
    public static void loginBetwwenAccounts(int accountId, String deviceToken, PangoModelListener listener) {

        try {
            JSONObject params = new JSONObject();

            params.put("accountId", accountId);
            params.put("appVer", PangoApplication.appVersion);
            params.put("osVer", Build.VERSION.RELEASE);
            params.put("appType", 0);
            params.put("deviceType", 1);
            params.put("deviceToken", deviceToken);

            sendRequest(Services.PUT_LOGIN_BETWEEN_ACCOUNTS, params, listener, PangoUser.class);

        } catch (JSONException e) {
            e.printStackTrace();
            listener.onServiceError(Services.PUT_LOGIN_BETWEEN_ACCOUNTS, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sends the profile with appType 0 and deviceType 1 and parses the reply into PangoUser.
     */
    public static void createPersonalAccount(String firstName, String lastName, String email, String zipCode, String phoneNumber, String prefix, String deviceToken, PangoModelListener listener) {

        try {
            JSONObject params = new JSONObject();

            params.put("firstName", firstName);
            params.put("lastName", lastName);
            params.put("email", email);
            params.put("zipCode", zipCode);
            params.put("phoneNumber", phoneNumber);
            params.put("prefix", prefix);
            params.put("appType", 0);
            params.put("deviceType", 1);
            params.put("deviceToken", deviceToken);

            sendRequest(Services.PUT_CREATE_PERSONAL_ACCOUNT, params, listener, PangoUser.class);

        } catch (JSONException e) {
            e.printStackTrace();
            listener.onServiceError(Services.PUT_CREATE_PERSONAL_ACCOUNT, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * plate is put only when non-empty and isNew only when true, so the URL gains those parameters
     * only then.
     */
    public static void checkPermitAdminApproval(int permitDefId, final String plate, boolean isNew, final PangoModelListener listener) {

        Map<String, String> headers = new HashMap<>();

        if(!TextUtils.isEmpty(plate))
            headers.put("plate", plate);

        headers.put("permitDefId", String.valueOf(permitDefId));

        if(isNew)
        {
            headers.put("isNew", "1");
        }

        sendRequest(Services.GET_CHECK_PERMIT_ADMIN_APPROVAL, null, headers, ResultRequestPermitStatus.class, listener);

    }

    /**
     * The int permitId becomes a decimal string in the URL map; the reply is parsed into
     * WKFPermitRequestData.
     */
    public static void getPermitRequest(int permitId, final PangoModelListener listener) {

        Map<String, String> headers = new HashMap<>();
        headers.put("permitId", String.valueOf(permitId));

        sendRequest(Services.GET_PERMIT_REQUEST, null, headers, WKFPermitRequestData.class, listener);

    }

    public static void checkActivePermits(int permitDefId, String plate, long fromDate, long toDate, final PangoModelListener listener) {

        Map<String, String> headers = new HashMap<String, String>();
        headers.put("permitDefId", String.valueOf(permitDefId));
        headers.put("plateNumber", plate);
        headers.put("startDate", String.valueOf(fromDate));
        headers.put("endDate", String.valueOf(toDate));

        sendRequest(Services.GET_CHECK_ACTIVE_PERMITS, null, headers, GenericResponse.class, listener);

    }

    /**
     * Numbers become decimal strings through concatenation, so zoneId 42 gives "42". permitId is
     * added only when above 0, which selects the shorter URL format otherwise.
     */
    public static void calculatePermitRate(String plate, int permitDefId,int zoneId, long fromDate, long toDate, int permitId, int paymentType, final PangoModelListener listener){

        Map<String,String> headers = new HashMap<>();
        headers.put("plate",plate);
        headers.put("permitDefId",permitDefId+"");
        headers.put("zoneId",zoneId+"");
        headers.put("initDate",fromDate+"");
        headers.put("endDate",toDate+"");
        headers.put("paymentType", String.valueOf(paymentType));

        if(permitId > 0)
            headers.put("permitId", String.valueOf(permitId));

        sendRequest(Services.GET_CALCULATE_PERMIT_RATE, null, headers, PermitRateCalculate.class, listener);
    }


    /**
     * list is embedded as-is under WKFValues, and SkipApproval is a JSON boolean. The body is
     * logged before sending.
     */
    public static void savePermitRequestData(int permitDefId, int permitId, JSONArray list, boolean skipApproval, PangoModelListener listener) {

        try {
            JSONObject params = new JSONObject();

            params.put("WKFPermitDefId", permitDefId);
            params.put("PermitId", permitId);
            params.put("WKFValues", list);
            params.put("SkipApproval", skipApproval);


            BelnenorLogCat.v("Pango", "savePermitRequestData" + params.toString());

            sendRequest(Services.SAVE_PERMIT_REQUEST_DATA, params, listener, GenericResponse.class);

        } catch (JSONException e) {
            e.printStackTrace();
            listener.onServiceError(Services.SAVE_PERMIT_REQUEST_DATA, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    public static void purchasePermitAppNew(int permitDefId, long fromDate, long toDate, String plate, String plate2, float amount, int permitType, int payMethod, int tokenId, boolean autoRenew, HashMap customFields, String cvv, String authNonce, PangoModelListener listener) {
        try {
            JSONObject params = new JSONObject();
            JSONObject customValues = new JSONObject();
            JSONArray keyValueArray = new JSONArray();

            if (customFields != null) {

                // The keys are copied into a list so that each one's value can be read back in a
                // counted loop; the order follows the HashMap and is unspecified.
                ArrayList<String> customFieldsList = new ArrayList<>(customFields.keySet());


                for (int i = 0; i < customFieldsList.size(); i++) {

                    JSONObject keyValueObj = new JSONObject();
                    keyValueObj.put("k", customFieldsList.get(i));
                    keyValueObj.put("v", customFields.get(customFieldsList.get(i)));
                    keyValueArray.put(keyValueObj);
                }

            }

            params.put("permitDefId", permitDefId);
            params.put("startDate", fromDate);
            params.put("endDate", toDate);
            // BigDecimal(float) takes the float's exact binary value and then rounds half-even to
            // 2 places. 2.675f is really 2.67499995..., so it is sent as 2.67, not 2.68.
            params.put("totalAmount", new BigDecimal(amount).setScale(2, RoundingMode.HALF_EVEN).doubleValue());
            params.put("paymentType", permitType);
            params.put("paymentMethod", payMethod);
            params.put("tokenID", tokenId);
            params.put("autoRenew", autoRenew);
            // A null customFields drops valuesForm entirely, because JSONObject.put with a null
            // value removes the key, while an empty map sends [].
            params.put("valuesForm", customFields == null ? null : keyValueArray);
            params.put("authNonce", authNonce);

            // plateNumber and plateNumber2 are sent only when non-empty. tokenID here has a
            // capital D, unlike tokenId in the processPayment permit calls.
            if (!TextUtils.isEmpty(plate))
                params.put("plateNumber", plate);

            if (!TextUtils.isEmpty(plate2))
                params.put("plateNumber2", plate2);

            if (!TextUtils.isEmpty(cvv))
                params.put("CVV", cvv);

            sendRequest(Services.PUT_PURCHASE_PERMIT_APP_NEW, params, listener, ProcessPayment3DSResponse.class);

        } catch (JSONException e) {
            e.printStackTrace();
            listener.onServiceError(Services.PUT_PURCHASE_PERMIT_APP_NEW, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Carries the same custom-field and amount handling as purchasePermitAppNew, plus id and
     * threeDSComp. plateNumber is put unconditionally, so a null plate drops that key.
     */
    public static void processPaymentPermitWith3DSMethod(int id, String method, int permitDefId, long fromDate, long toDate, String plate, String plate2, float amount, int permitType, int payMethod, int tokenId, boolean autoRenew, HashMap customFields, int permitId, boolean isExtension, String cvv, PangoModelListener listener) {

        try {
            JSONObject params = new JSONObject();
            JSONObject customValues = new JSONObject();
            JSONArray keyValueArray = new JSONArray();

            if (customFields != null) {

                ArrayList<String> customFieldsList = new ArrayList<>(customFields.keySet());


                for (int i = 0; i < customFieldsList.size(); i++) {

                    JSONObject keyValueObj = new JSONObject();
                    keyValueObj.put("k", customFieldsList.get(i));
                    keyValueObj.put("v", customFields.get(customFieldsList.get(i)));
                    keyValueArray.put(keyValueObj);
                }

            }

            params.put("id", id);
            params.put("threeDSComp", method);
            params.put("permitDefId", permitDefId);
            params.put("startDate", fromDate);
            params.put("endDate", toDate);
            params.put("plateNumber", plate);
            params.put("totalAmount", new BigDecimal(amount).setScale(2, RoundingMode.HALF_EVEN).doubleValue());
            params.put("paymentType", permitType);
            params.put("paymentMethod", payMethod);
            params.put("tokenId", tokenId);
            params.put("autoRenew", autoRenew);
            // useToken is always 1 in both processPayment permit calls.
            params.put("useToken", 1);
            params.put("valuesForm", customFields == null ? null : keyValueArray);

            if (!TextUtils.isEmpty(plate2))
                params.put("plateNumber2", plate2);
            // permitId is sent only for an extension with a non-zero id, and isExtension only when
            // true, so a new purchase sends neither.
            if (permitId != 0 && isExtension)
                params.put("permitId", permitId);

            if (isExtension)
                params.put("isExtension", isExtension);

            if (!TextUtils.isEmpty(cvv))
                params.put("CVV", cvv);

            BelnenorLogCat.v("Pango", "processPaymentPermitWith3DSMethod");

            sendRequest(Services.PUT_PROCESS_PAYMENT_PERMIT_3DS, params, listener, ProcessPayment3DSResponse.class);

        } catch (JSONException e) {
            e.printStackTrace();
            listener.onServiceError(Services.PUT_PROCESS_PAYMENT_PERMIT_3DS, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Same body as the 3DS form, but identified by paymentId instead of id and threeDSComp.
     */
    public static void processPaymentPermit(int paymentId, int permitDefId, long fromDate, long toDate, String plate, String plate2, float amount, int permitType, int payMethod, int tokenId, boolean autoRenew, HashMap customFields, int permitId, boolean isExtension, String cvv, PangoModelListener listener) {

        try {
            JSONObject params = new JSONObject();
            JSONObject customValues = new JSONObject();
            JSONArray keyValueArray = new JSONArray();

            if (customFields != null) {

                ArrayList<String> customFieldsList = new ArrayList<>(customFields.keySet());


                for (int i = 0; i < customFieldsList.size(); i++) {

                    JSONObject keyValueObj = new JSONObject();
                    keyValueObj.put("k", customFieldsList.get(i));
                    keyValueObj.put("v", customFields.get(customFieldsList.get(i)));
                    keyValueArray.put(keyValueObj);
                }

            }

            params.put("paymentId", paymentId);
            params.put("permitDefId", permitDefId);
            params.put("startDate", fromDate);
            params.put("endDate", toDate);
            params.put("plateNumber", plate);
            params.put("totalAmount", new BigDecimal(amount).setScale(2, RoundingMode.HALF_EVEN).doubleValue());
            params.put("paymentType", permitType);
            params.put("paymentMethod", payMethod);
            params.put("tokenId", tokenId);
            params.put("autoRenew", autoRenew);
            params.put("useToken", 1);
            params.put("valuesForm", customFields == null ? null : keyValueArray);

            if (!TextUtils.isEmpty(plate2))
                params.put("plateNumber2", plate2);
            if (permitId != 0 && isExtension)
                params.put("permitId", permitId);

            if (isExtension)
                params.put("isExtension", isExtension);

            if (!TextUtils.isEmpty(cvv))
                params.put("CVV", cvv);

            BelnenorLogCat.v("Pango", "processPaymentPermit");

            sendRequest(Services.PUT_PROCESS_PAYMENT_PERMIT, params, listener, ProcessPayment3DSResponse.class);

        } catch (JSONException e) {
            e.printStackTrace();
            listener.onServiceError(Services.PUT_PROCESS_PAYMENT_PERMIT, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * extend goes out as autoRenew, alongside the plate and payment choice.
     */
    public static void updatePermit(final int permitId, final String plate1, final boolean extend, final int payMethod, final int tokenId, final PangoModelListener listener) {

        try {
            JSONObject params = new JSONObject();

            params.put("permitId", permitId);
            params.put("plateNumber", plate1);
            params.put("autoRenew", extend);
            params.put("paymentMethod", payMethod);
            params.put("tokenId", tokenId);

            sendRequest(Services.PUT_UPDATE_PERMIT, params, listener, GenericResponse.class);

        } catch (JSONException e) {
            e.printStackTrace();
            listener.onServiceError(Services.PUT_UPDATE_PERMIT, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * totalAmount is rounded as in purchasePermitAppNew. tokenID has a capital D, and plateNumber2
     * is sent only when non-empty.
     */
    public static void extendPermitApp(int permitDefId, long fromDate, long toDate, String plate, String plate2, float amount, int payMethod, int tokenId, int permitId, String authNonce, PangoModelListener listener) {

        try {
            JSONObject params = new JSONObject();

            params.put("permitDefId", permitDefId);
            params.put("startDate", fromDate);
            params.put("endDate", toDate);
            params.put("plateNumber", plate);
            params.put("totalAmount", new BigDecimal(amount).setScale(2, RoundingMode.HALF_EVEN).doubleValue());
            params.put("paymentMethod", payMethod);
            params.put("tokenID", tokenId);
            params.put("permitId", permitId);
            params.put("authNonce", authNonce);

            if (!TextUtils.isEmpty(plate2))
                params.put("plateNumber2", plate2);

            BelnenorLogCat.v("Pango", "extendPermitApp" + params.toString());

            sendRequest(Services.PUT_EXTEND_PERMIT_APP, params, listener, ProcessPayment3DSResponse.class);

        } catch (JSONException e) {
            e.printStackTrace();
            listener.onServiceError(Services.PUT_EXTEND_PERMIT_APP, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * A PUT with null params, and so no body, plus an empty URL map. The listener gets the raw
     * body, and the request keeps the library's default retry policy.
     */
    public static void getPaymentToken(final PangoServiceListener pangoServiceListener) {

        HashMap<String, String> headers = new HashMap<>();
        PangoApplication.getRequestQueue().add(createVolleyRequest(Services.PUT_GET_PAYMENT_TOKEN, null, pangoServiceListener, headers));

    }

    /**
     * Sends an empty JSON object, so the body is "{}" with the JSON content type rather than no
     * body at all.
     */
    public static void deleteAccount(PangoModelListener listener) {

        try {

            JSONObject params = new JSONObject();
            sendRequest(Services.PUT_DELETE_ACCOUNT, params, listener, GenericResponse.class);

        } catch (Exception e) {
            listener.onServiceError(Services.PUT_DELETE_ACCOUNT, null);
            e.printStackTrace();
        }

    }

    /**
     * Sends tokenId and authNonce and parses the reply into StringResponse.
     */
    public static void tokenizeCard(int tokenId, String authNonce, PangoModelListener listener) {
        try {
            JSONObject params = new JSONObject();

            params.put("tokenId", tokenId);
            params.put("expirationDate", authNonce);

            sendRequest(Services.PUT_TOKENIZE_CARD, params, listener, StringResponse.class);

        } catch (JSONException e) {
            e.printStackTrace();
            listener.onServiceError(Services.PUT_TOKENIZE_CARD, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static void getAWSKeys(int type, PangoModelListener listener) {

        HashMap<String, String> headers = new HashMap<>();
        headers.put("AWSType", String.valueOf(type));

        sendRequest(Services.GET_AWS_KEYS, null, headers, AWSKeys.class, listener);

    }

    /**
     * codeUrl is sent under barCode with the zone, car and payment method, and the reply is parsed
     * into CheckBarCode.
     */
    public static void checkHectwinBarCode(String codeUrl, int zoneId, int carId, int paymentMethod, PangoModelListener listener) {

        try {
            JSONObject params = new JSONObject();

            params.put("barCode", codeUrl);
            params.put("zoneId", zoneId);
            params.put("carId", carId);
            params.put("paymentMethod", paymentMethod);

            sendRequest(Services.PUT_CHECK_HECTWIN_BARCODE, params, listener, CheckBarCode.class);

        } catch (JSONException e) {
            e.printStackTrace();
            listener.onServiceError(Services.PUT_CHECK_HECTWIN_BARCODE, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Raw-body callback used by createVolleyRequest. Success carries the decoded response text.
     * Error carries the wrapped Volley error, or null when a builder here failed before any
     * request existed.
     */
    public interface PangoServiceListener {
        void onServiceSuccess(Services service, String data);

        void onServiceError(Services service, PangoServiceError error);
    }

    /**
     * Parsed callback used by sendRequest. data is the list from Parseable.parse, or null when
     * parsing failed, so implementations must null-check it on success. error is null when the
     * JSON body could not be built, or a CustomError from the local guards in the payment add and
     * delete methods.
     */
    public interface PangoModelListener {
        void onServiceSuccess(Services service, List<? extends Parseable> data);

        void onServiceError(Services service, PangoServiceError error);
    }

    /**
     * Keys every switch in this class. A new value needs a URL case in getServiceURL and a verb
     * case in getServiceMethod, or it gets a null URL and -1. Its authorization falls to the token
     * default unless it is listed in getAuthorizationString.
     */
    public enum Services {
        // Driver
        PUT_DELETE_DRIVER,
        // Parking Session
        GET_PARKING,
        GET_PARKING_HISTORY_SESSIONS,
        GET_PARKING_HISTORY_SESSIONS_BUSINESS,
        GET_MY_RESERVATIONS,
        GET_PARKING_TICKET_LIST,
        PUT_START_PARKING_MESSAGE,
        PUT_START_PARKING_SPACE,
        PUT_PROCESS_PAYMENT_PARKING_WITH_3DS,
        PUT_PROCESS_PAYMENT_PARKING,
        PUT_START_PARKING_WITH_TICKET,
        PUT_STOP_PARKING_SPACE,
        // General Info
        GET_INBOX_MESSAGES,
        GET_MANDATORY_UPDATE,
        // Create Account
        PUT_LOGIN,
        PUT_ADD_VEHICLE,
        PUT_REGISTER_PHONE,
        PUT_DELETE_VEHICLE,
        PUT_UPDATE_USER_DETAILS,
        PUT_CODE_VALIDATION,
        /**
         * Sent with no Authorization header and rooted at URL_MOBYDOM_BASE.
         */
        GET_COUNTRIES,
        // Driver
        PUT_UPDATE_DRIVER,
        // Vehicle
        PUT_UPDATE_VEHICLE,
        PUT_ADD_DRIVER,
        // Maps
        GET_LINE_TO_DRAW,
        GET_CITIES_ONLY,
        GET_ZONES_ONLY,
        // Settings
        GET_VALIDATION_CODE,
        POST_SET_SETTINGS,
        CHECK_PARKING_LOCATION,
        GET_ZONE_DETAILS_BY_ZONE_CODE,
        GET_ZONE_DETAILS_BY_QR_CODE,
        // Saved Coupons
        GET_COUPONS,
        REPORT_COUPON_CLICK,
        REDEEM_COUPON,
        SCAN_COUPON,
        SAVE_COUPONS_IMPRESSIONS,
        // Payments
        PUT_UPDATE_CREDIT_CARD_CVV,
        PUT_PROCESS_PAYMENT_UPDATE_CREDITCARD_3DS,
        PUT_PROCESS_PAYMENT_UPDATE_CREDITCARD,
        // My Account
        GET_USER_INFO,
        PUT_EXTEND_PARKING,
        /**
         * No verb case in getServiceMethod, so it goes out with -1.
         */
        GET_ACCOUNT_SUMMARY,
        PUT_USER_RATING,


        GET_ZONE_DETAILS,
        SEND_SESSIONS_TO_EMAIL,
        SEND_MAIL_TICKET_PAID,
        SEND_MAIL_MY_RESERVATIONS,

        GET_FAVORITES_COUPONS,
        UPDATE_FAVORITES_COUPONS,

        UPGRADE_FROM_OLDER_VERSION,

        GET_MIN_ZONES,

        PUT_UPDATE_ADDITIONAL_SERVICES,

        SEND_SMS_TYPE,

        GET_ZONE_COORDINATES,
        GET_ZONE_COORDINATES_BY_QUADRANT,

        PURCHASE_PERMIT_APP,

        PAY_FOR_TICKET,

        /**
         * No verb case; sent with -1 and a ticketid query parameter.
         */
        GET_TICKET_IMAGE,

        PUT_UPDATE_PAYMENT_METHOD,

        PUT_ADD_OR_UPDATE_WALLET_INFO,
        PUT_ADD_OR_UPDATE_PAYPAL_INFO,
        PUT_ADD_OR_UPDATE_VENMO_INFO,
        PUT_ADD_OR_UPDATE_UNIV_CARD_INFO,

        PUT_PREPAID_TOP_UP,
        PUT_PROCESS_PAYMENT_TOP_UP_3DS,
        PUT_PROCESS_PAYMENT_TOP_UP,
        GET_TOP_UP_LIST,

        SEND_TOP_UP_RECEIPT,
        DELETE_CREDIT_CARD,
        DELETE_PAYPAL,
        DELETE_VENMO,
        DELETE_UNIV_CARD,
        DELETE_ACH,
        GET_CC_INFO,

        GET_MASTER_DATA,

        GET_QUADRANTS_DEFINITION,

        /**
         * Root taken from PREF_BASE_URL_AVAILABILITY and authorized by the resource key, without
         * the back-end key headers.
         */
        PARKING_AVAILABILITY,

        PUT_LOGIN_EMAIL,
        PUT_SIGN_UP_SOCIAL,
        PUT_SIGN_UP_EMAIL,
        PUT_FORGOT_PASSWORD,
        /**
         * No verb case; rooted at URL_MOBYDOM_BASE.
         */
        GET_COUNTRIES_EMAIL,
        PUT_ADD_WALLET,


        /**
         * No verb case; rooted at URL_MOBYDOM_BASE.
         */
        GET_COUNTRIES_GLOBAL,

        /**
         * No verb case; cityId rides in the query.
         */
        GET_VIOLATIONS_HISTORY,
        /**
         * No verb case; the plate is Uri-encoded into the query.
         */
        GET_VIOLATION,
        SEND_MAIL_CANCELED_VIOLATIONS,
        PUT_CANCEL_VIOLATION,
        PUT_PROCESS_PAYMENT_CANCEL_VIOLATION_3DS,
        PUT_PROCESS_PAYMENT_CANCEL_VIOLATION,

        GET_ZONE_DETAILS_METER,
        /**
         * No verb case in getServiceMethod, so it goes out with -1.
         */
        GET_INVOICE_MEX,
        ADD_UPDATE_INVOICE_MEX,
        GET_PARKING_DATA,

        REGISTER_EVENT,
        REGISTER_PUSH_NOTIFICATION,

        /**
         * No verb case; rooted at URL_MOBYDOM_BASE with coordinates and mcc in the query.
         */
        GET_DATA_LOGIN,

        GET_PERMIT_DEF_LIST,

        PUT_CHECK_BUSINESS_ACCOUNT,
        PUT_LOGIN_BETWEEN_ACCOUNTS,
        PUT_CREATE_PERSONAL_ACCOUNT,

        GET_CHECK_PERMIT_ADMIN_APPROVAL,
        GET_PERMIT_REQUEST,
        GET_CHECK_ACTIVE_PERMITS,
        GET_CALCULATE_PERMIT_RATE,
        SAVE_PERMIT_REQUEST_DATA,

        PUT_PURCHASE_PERMIT_APP_NEW,
        PUT_PROCESS_PAYMENT_PERMIT_3DS,
        PUT_PROCESS_PAYMENT_PERMIT,
        PUT_UPDATE_PERMIT,
        PUT_EXTEND_PERMIT_APP,

        PUT_GET_PAYMENT_TOKEN,
        PUT_TOKENIZE_CARD,
        GET_AWS_KEYS,
        PUT_CHECK_HECTWIN_BARCODE,
        PUT_DELETE_ACCOUNT
    }

}
