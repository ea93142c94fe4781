/*
 * Holds the app's process-wide session state in static fields and wraps preference-backed settings
 * through PangoApplication's save and get helpers. Phone, code and token are stored as preferences
 * and combined into one cached authorization header, which each credential setter invalidates. The
 * current PangoUser lives in memory; setPangoUser and putVehicle change it and then notify
 * registered listeners, and the car queries read its carsStatus list. persistUserInfo writes the
 * user and a few cached lists to a private file on a background thread, loadPersistedData reads
 * them back in the same order, and clearPersistedData wipes both memory and file.
 */
package com.belnenor.pangousa.app;

import android.app.Application;
import android.text.TextUtils;
import android.util.Base64;

import com.belnenor.pangousa.database.DBQuery;
import com.belnenor.pangousa.model.AccountSummary;
import com.belnenor.pangousa.model.CarStatus;
import com.belnenor.pangousa.model.CheckBusiness;
import com.belnenor.pangousa.model.CitiesZonesXY;
import com.belnenor.pangousa.model.City;
import com.belnenor.pangousa.model.CityCanPay;
import com.belnenor.pangousa.model.Country;
import com.belnenor.pangousa.model.CountryMaster;
import com.belnenor.pangousa.model.DataLogin;
import com.belnenor.pangousa.model.PSA;
import com.belnenor.pangousa.model.PangoServiceError;
import com.belnenor.pangousa.model.PangoUser;
import com.belnenor.pangousa.model.PaymentFlow3DS;
import com.belnenor.pangousa.model.Quadrant;
import com.belnenor.pangousa.model.SectionPolygon;
import com.belnenor.pangousa.model.SpacePolygon;
import com.belnenor.pangousa.model.State;
import com.belnenor.pangousa.model.TypesFuelVehicle;
import com.belnenor.pangousa.model.TypesVehicle;
import com.belnenor.pangousa.model.UniversityCard;
import com.belnenor.pangousa.model.ZonePolygon;
import com.belnenor.pangousa.model.interfaces.Parseable;
import com.belnenor.pangousa.reminder.PretimeReminder;
import com.belnenor.pangousa.utils.PangoServices;
import com.belnenor.pangousa.utils.BelnenorLogCat;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Covers the casts of deserialized objects to generic lists in loadPersistedData, which the
 * runtime cannot check.
 */
@SuppressWarnings("unchecked")
public final class PangoData {

    public static HashMap<String, String> messages = null;

    // Shared preference keys
    public static final String FMC_PREF_TOKEN = "FMCtoken";
    /**
     * Of these location, note and picture keys, clearPersistedData resets longitude, latitude,
     * note and picture on an initial clear; the address key is left as it is.
     */
    public static final String FMC_PREF_LON = "FMClon";
    public static final String FMC_PREF_LAT = "FMClat";
    public static final String FMC_PREF_ADDRESS = "FMCaddress";
    public static final String FMC_PREF_NOTE = "FMCnote";
    public static final String FMC_PREF_PICTURE = "FMCpic";
    public static final String FMC_PICTURE = "FMC.jpg";
    public static final String PHONE_PREF_KEY = "phone";
    public static final String CODE_PREF_KEY = "code";
    public static final String STATE_PREF_KEY = "state";
    public static final String SHOW_STATE_PREF_KEY = "showState";
    public static final String PAYMENT_OPTION_PREF_KEY = "paymentOption";
    public static final String TEMP_PHONE_PREF_KEY = "tempPhone";
    public static final String LOGIN_COUNTRY = "loginCountry";
    public static final String BASE_URL = "baseUrl";
    public static final String BASE_URL_UAT = "baseUrlUat";
    /**
     * Read with default 1 by getLoginType and getAuthenticationTokenString, where the value 2
     * selects the path that needs no phone or code.
     */
    public static final String LOGIN_TYPE = "loginType";
    public static final String ASK_NOTIF_PREF_KEY = "notif";
    public static final String LAST_LATITUDE_PREF_KEY = "lastLatitude";
    public static final String LAST_LONGITUDE_PREF_KEY = "lastLongitude";
    public static final String DEVICE_DATA_PREF_KEY = "deviceData";
    /**
     * Both version keys are reset to empty strings by an initial clearPersistedData; the static
     * fields below start empty and are not written in this class.
     */
    public static final String PERMITS_VERSION = "permitsVersion";
    public static final String PARENT_QUADRANT_VERSION = "parentQuadrantVersion";
    public static final String IS_BUSINESS = "isBusiness";
    public static final String ACCOUNT_BUSINESS_ID = "accountPersonalId";
    public static final String ACCOUNT_PERSONAL_ID = "accountBusinessId";
    public static String permitsVersion = "";
    public static String parentQuadrantVersion = "";
    public static int accountIdSelected = 0;
    public static boolean isRecreate = false;
    public static boolean isShowCreatedPersonalAccount = false;
    public static int brightness = 150;

    // Cached authorization header values
    private static String authentication;
    private static String authenticationTOken;

    // Current PangoUser
    private static PangoUser pangoUser;

    // Check Business
    public static CheckBusiness checkBusiness;

    // Account summary cache
    public static AccountSummary summary;

    // Cities list
    public static List<City> cities;
    /**
     * Together with states, defaultCity and selectedCityInitial this list is written to
     * userInfo.dat with the user and restored on load, while cities and countries are only kept in
     * memory.
     */
    public static List<CitiesZonesXY> citiesZonesXY;

    // States list
    public static List<State> states;

    // Countries list
    public static List<Country> countries;
    // Countries Email list
    public static List<Country> countriesEmail;

    // Master countries list
    public static List<CountryMaster> countriesMaster;

    // Default city
    public static City defaultCity;
    /**
     * Both are set to null by clearPersistedData and are not persisted to the file.
     */
    public static City cityCancelFines;
    public static City lastCityMap;

    public static City selectedCityInitial;
    public static List<Country> countriesInit;
    public static ArrayList<CityCanPay> citiesCanPayTickets;

    // Universities cards list
    public static List<UniversityCard> universityCards;

    //types vehicle list
    public static List<TypesVehicle> typesVehicle;

    //types fuel vehicle list
    public static List<TypesFuelVehicle> typesFuelVehicles;

    //PSA
    public static List<PSA> PSA;

    //Login
    public static List<DataLogin> dataLogins;
    public static DataLogin selectedDataLogin;

    //3DS
    public static PaymentFlow3DS paymentFlow3DS;

    // IDs of CBD zones
    public static List<Integer> CBDzones = Arrays.asList(225, 229, 233);

    // QUADRANT Master
    public static List<Quadrant> quadrantsMaster;
    public static double distanceCity;

    // Listener for pango user
    private static List<OnUserInfoChangedListener> userListeners = new ArrayList<>();

    public static List<Quadrant> arrQuadrantsDefinition;

    /**
     * Only one summary listener is held at a time; setting a new one replaces the previous one.
     */
    private static PangoData.onSummaryChangedListener summaryChangedListener;

    public static SectionPolygon defaultSectionXY;
    public static SpacePolygon defaultSpaceXY;
    public static ZonePolygon defaultZoneXY;

    public static com.belnenor.pangousa.database.DBQuery dbQuery = null;

    /**
     * Nulling the cached header makes the next header request rebuild it from the new phone;
     * setTempPhone, setCode and setToken clear it the same way.
     */
    public static void setPhone(String phone) {
        authentication = null;
        PangoApplication.savePreference(PHONE_PREF_KEY, phone);
    }

    public static void setTempPhone(String tempPhone) {
        authentication = null;
        PangoApplication.savePreference(TEMP_PHONE_PREF_KEY, tempPhone);
    }

    /**
     * A missing value and an empty string both come back as null, so callers only need a null
     * check; getPhone, getCode, getToken and getState follow the same rule.
     */
    public static String getTempPhone() {
        String tempPhone = PangoApplication.getStringPref(TEMP_PHONE_PREF_KEY, null);
        if (TextUtils.isEmpty(tempPhone)) {
            return null;
        } else {
            return tempPhone;
        }
    }

    public static String getPhone() {
        String phone = PangoApplication.getStringPref(PHONE_PREF_KEY, null);
        if (TextUtils.isEmpty(phone)) {
            return null;
        } else {
            return phone;
        }
    }

    public static void setLoginType(int loginType) {
        PangoApplication.savePreference(LOGIN_TYPE, loginType);
    }

    /**
     * Returns 1 when no login type has been saved yet.
     */
    public static int getLoginType() {
        return PangoApplication.getIntPref(LOGIN_TYPE, 1);
    }

    public static void setBaseUrlUAT(String baseUrl) {
        PangoApplication.savePreference(BASE_URL_UAT, baseUrl);
    }

    public static String getBaseUrlUAT() {
        return PangoApplication.getStringPref(BASE_URL_UAT, "");
    }

    public static void setLoginCountry(String phone) {
        PangoApplication.savePreference(LOGIN_COUNTRY, phone);
    }

    public static String getLoginCountry() {
        // Defaults to the country code "US" when nothing was saved.
        return PangoApplication.getStringPref(LOGIN_COUNTRY, "US");
    }

    public static void setCode(String code) {
        authentication = null;
        PangoApplication.savePreference(CODE_PREF_KEY, code);
    }

    public static String getCode() {
        String code = PangoApplication.getStringPref(CODE_PREF_KEY, null);
        if (TextUtils.isEmpty(code)) {
            return null;
        } else {
            return code;
        }
    }

    public static void setToken(String token) {
        authentication = null;
        PangoApplication.savePreference(FMC_PREF_TOKEN, token);
    }

    public static String getToken() {
        String token = PangoApplication.getStringPref(FMC_PREF_TOKEN, null);
        if (TextUtils.isEmpty(token)) {
            return null;
        } else {
            return token;
        }
    }

    public static void setShowState(boolean showState) {
        PangoApplication.savePreference(SHOW_STATE_PREF_KEY, showState);
    }

    public static boolean getShowState() {
        return PangoApplication.getBooleanPref(SHOW_STATE_PREF_KEY, false);
    }

    public static void setState(String state) {
        PangoApplication.savePreference(STATE_PREF_KEY, state);
    }

    public static String getState() {
        String state = PangoApplication.getStringPref(STATE_PREF_KEY, null);
        if (TextUtils.isEmpty(state)) {
            return null;
        } else {
            return state;
        }
    }

    public static void setPaymentOption(int paymentOption) {
        PangoApplication.savePreference(PAYMENT_OPTION_PREF_KEY, paymentOption);
    }

    /**
     * Starts from the stored preference (default 0), replaces it with
     * sysInformation.paymentOptions when the user has system information, and returns restriction
     * value 2 whenever the user has any restrictions. Example: stored 1 and system value 3 gives
     * 3, but a single restriction makes the result getRestrictionValue(2) no matter what the
     * stored and system values are.
     */
    public static int getPaymentOption() {
        int paymentOption = PangoApplication.getIntPref(PAYMENT_OPTION_PREF_KEY, 0);
        try {
            if (getPangoUser() != null && getPangoUser().sysInformation != null) {
                paymentOption = getPangoUser().sysInformation.paymentOptions;
            }
            // A user restriction overrides the stored and system values
            if (getPangoUser() != null && getPangoUser().restrictions != null && getPangoUser().restrictions.size() > 0) {
                return getPangoUser().getRestrictionValue(2);
            }
            return paymentOption;
        } catch (Exception e) {
            // Any exception while reading the user falls back to whichever value had been assigned
            // before it was thrown.
            BelnenorLogCat.v("Pango", e.toString());
            return paymentOption;
        }
    }

    public static void setAskNotif(String ask) {
        PangoApplication.savePreference(ASK_NOTIF_PREF_KEY, ask);
    }

    /**
     * Returns the string "0" when the preference is missing or empty, so callers always get a
     * non-null value.
     */
    public static String getAskNotif() {
        String code = PangoApplication.getStringPref(ASK_NOTIF_PREF_KEY, null);
        if (TextUtils.isEmpty(code)) {
            return "0";
        } else {
            return code;
        }
    }

    /**
     * Builds the Basic header once and caches it until a credential setter clears it. With phone
     * "5551234" and code "42" the encoded text is "5551234:42". NO_WRAP keeps Base64 from
     * appending a line break, which would corrupt the header. When phone or code is missing it
     * returns null and caches nothing, so a later call tries again.
     */
    public static String getAuthenticationString() {
        if (authentication == null) {
            String phone = getPhone();
            String code = getCode();
            if (phone == null || code == null) {
                return null;
            }
            byte[] userNamePassword = (phone + ":" + code).getBytes();
            authentication = "Basic " + Base64.encodeToString(userNamePassword, Base64.NO_WRAP);
        }
        return authentication;
    }

    /**
     * Builds a token header into the same cached field. For login type 2 it always uses the stored
     * token, which defaults to "" and then gives "Token token= " with nothing after it. For other
     * types it returns null unless both phone and code are stored, though only the token goes into
     * the header.
     */
    public static String getAuthenticationTokenString() {
        if (authentication == null) {
            if (PangoApplication.getIntPref(LOGIN_TYPE, 1) == 2) {
                authentication = "Token token= " + PangoApplication.getStringPref(FMC_PREF_TOKEN, "");
            } else {
                String phone = getPhone();
                String code = getCode();
                if (phone == null || code == null) {
                    return null;
                }
                authentication = "Token token= " + PangoApplication.getStringPref(FMC_PREF_TOKEN, "");
            }
        }
        return authentication;
    }

    public static void setLastLatitude(float latitude) {
        PangoApplication.savePreference(LAST_LATITUDE_PREF_KEY, latitude);
    }

    /**
     * Both coordinates default to 0.0f when no location has been saved.
     */
    public static float getLastLatitude() {
        return PangoApplication.getFloatPref(LAST_LATITUDE_PREF_KEY, 0.0f);

    }

    public static void setLastLongitude(float longitude) {
        PangoApplication.savePreference(LAST_LONGITUDE_PREF_KEY, longitude);
    }

    public static float getLastLongitude() {
        return PangoApplication.getFloatPref(LAST_LONGITUDE_PREF_KEY, 0.0f);
    }

    public static void setDeviceData(String devData) {
        PangoApplication.savePreference(DEVICE_DATA_PREF_KEY, devData);
    }

    public static String getDeviceData() {
        return PangoApplication.getStringPref(DEVICE_DATA_PREF_KEY, "");
    }

    public static PangoUser getPangoUser() {
        return pangoUser;
    }

    /**
     * A null user is ignored entirely: the current user stays and listeners are not called.
     */
    public static void setPangoUser(PangoUser user) {
        if (user != null) {
            pangoUser = user;
            if (pangoUser.driverInformation != null) {
                // Drops driver entries whose prefix and phone match the user's own. The loop runs
                // backwards so a removal does not shift indexes that are still to be visited.
                for (int i = pangoUser.driverInformation.size() - 1; i >= 0; i--) {
                    if (pangoUser.driverInformation.get(i).prefix.equals(pangoUser.prefix) && pangoUser.driverInformation.get(i).phone.equals(pangoUser.phoneNumber)) {
                        pangoUser.driverInformation.remove(i);
                    }
                }
            }

            //Notify listeners
            for (int i = userListeners.size() - 1; i >= 0; i--) {
                // Listeners are walked from the end so that removing one that throws leaves the
                // remaining indexes valid; a listener that throws is unregistered and is not
                // called again.
                try {
                    userListeners.get(i).onUserInfoChanged(user);
                } catch (Exception e) {
                    userListeners.remove(i);
                }
            }
        }
    }

    /**
     * Requires a current pangoUser; with none, the first line throws NullPointerException.
     */
    public static void putVehicle(CarStatus car) {
        if (pangoUser.carsStatus == null) {
            pangoUser.carsStatus = new ArrayList<>();
        }
        // A car with id 0 and a plate already in the list takes that entry's id, matched
        // case-insensitively: plate "abc123" with id 0 against a stored "ABC123" with id 7 leaves
        // the car with id 7.
        if (car != null && car.car_id == 0 && !TextUtils.isEmpty(car.car_no)) {
            for (CarStatus carUI : pangoUser.carsStatus) {
                if (car.car_no.equalsIgnoreCase(carUI.car_no)) {
                    car.car_id = carUI.car_id;
                    break;
                }
            }
        }

        // remove drops an entry equal to car as decided by CarStatus.equals, and the car is then
        // appended at the end of the list.
        pangoUser.carsStatus.remove(car);
        pangoUser.carsStatus.add(car);

        int index = pangoUser.carsStatus.indexOf(car);
        if (index >= 0 && index < pangoUser.carsStatus.size()) {
            pangoUser.carsStatus.set(index, car);
        }
        //Notify listeners.
        for (int i = userListeners.size() - 1; i >= 0; i--) {
            try {
                userListeners.get(i).onUserInfoChanged(pangoUser);
            } catch (Exception e) {
                userListeners.remove(i);
            }
        }

        // Reminders are refreshed after every vehicle update, once all listeners have run.
        PretimeReminder.updateReminders();
    }

    /**
     * Returns the first car whose plate matches exactly, case-sensitively, or null when there is
     * no user, no list or no match.
     */
    public static CarStatus getCar(String carNo) {
        if (pangoUser != null && pangoUser.carsStatus != null) {
            for (CarStatus carUI : pangoUser.carsStatus) {
                if (carUI.car_no.equals(carNo)) {
                    return carUI;
                }
            }
        }
        return null;
    }

    /**
     * Unlike getCar, this and the following car queries except getCarsNotParked dereference
     * pangoUser without a check, so they need a current user.
     */
    public static int getNumParkedVehicles() {
        int total = 0;
        if (pangoUser.carsStatus != null) {
            for (CarStatus carUI : pangoUser.carsStatus) {
                if (carUI.parked) {
                    total++;
                }
            }
        }
        return total;
    }

    public static CarStatus getCarByName(String car_no) {
        if (pangoUser.carsStatus != null) {
            for (CarStatus carUI : pangoUser.carsStatus) {
                if (carUI.car_no.equals(car_no)) {
                    return carUI;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first parked car in list order, or null when none is parked.
     */
    public static CarStatus getFirstParkedVehicle() {
        if (pangoUser.carsStatus != null) {
            for (CarStatus carUI : pangoUser.carsStatus) {
                if (carUI.parked) {
                    return carUI;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first car in list order that is not parked, or null.
     */
    public static CarStatus getFirstNotParkedVehicle() {
        if (pangoUser.carsStatus != null) {
            for (CarStatus carUI : pangoUser.carsStatus) {
                if (!carUI.parked) {
                    return carUI;
                }
            }
        }
        return null;
    }

    /**
     * Returns a new list, so adding or removing items does not alter carsStatus, though the car
     * objects themselves are shared.
     */
    public static List<CarStatus> getAllCars() {
        List<CarStatus> cars = new ArrayList<>();
        if (pangoUser.carsStatus != null) {
            for (CarStatus carUI : pangoUser.carsStatus) {
                cars.add(carUI);
            }
        }
        return cars;
    }

    public static List<CarStatus> getCarsNotParked() {
        List<CarStatus> cars = new ArrayList<>();

        // The try block turns a missing user into an empty result instead of an exception.
        try {

            if (pangoUser.carsStatus != null) {
                for (CarStatus carUI : pangoUser.carsStatus) {
                    if (!carUI.parked) {
                        cars.add(carUI);
                    }
                }
            }

        } catch (Exception e) {
            BelnenorLogCat.v("Pango", e.toString());
        }

        return cars;
    }

    public static List<CarStatus> getCarsParked() {
        List<CarStatus> cars = new ArrayList<>();

        if (pangoUser.carsStatus != null) {
            for (CarStatus carUI : pangoUser.carsStatus) {
                if (carUI.parked) {
                    cars.add(carUI);
                }
            }
        }

        return cars;
    }

    /**
     * Collects only the plate strings, in the order of carsStatus.
     */
    public static ArrayList<String> getCars() {
        ArrayList<String> carList = new ArrayList<>();

        if (pangoUser.carsStatus != null) {
            for (CarStatus carUI : pangoUser.carsStatus) {
                carList.add(carUI.car_no);
            }
        }

        return carList;
    }

    public interface OnUserInfoChangedListener {
        void onUserInfoChanged(PangoUser newUser);
    }

    /**
     * Null and already registered listeners are ignored, so each listener is notified at most once
     * per change.
     */
    public static void addUserInfoChangedListener(OnUserInfoChangedListener listener) {
        if (listener == null || userListeners.contains(listener)) {
            return;
        }
        userListeners.add(listener);
    }

    public static void removeUserInfoChangedListener(OnUserInfoChangedListener listener) {
        userListeners.remove(listener);
    }

    /**
     * Returns at once; the write runs on a new thread. Nothing is written when there is no current
     * user, and a failure is only printed.
     */
    public static void persistUserInfo() {
        BelnenorLogCat.v("Pango", "PangoData persistUserInfo");
        new Thread() {
            public void run() {
                ObjectOutput out = null;
                try {
                    if (pangoUser != null) {
                        out = new ObjectOutputStream(new BufferedOutputStream(PangoApplication.application.openFileOutput("userInfo.dat", Application.MODE_PRIVATE)));
                        // The write order must match the read order in loadPersistedData, since
                        // objects are read back by position.
                        out.writeObject(pangoUser);
                        out.writeObject(states);
                        out.writeObject(citiesZonesXY);
                        out.writeObject(defaultCity);
                        out.writeObject(selectedCityInitial);
                        out.close();
                    }
                    BelnenorLogCat.v("Pango", "SAVED USER INFO");
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }.start();
    }

    /**
     * Clears the in-memory session caches and deletes userInfo.dat. With initial set it also
     * clears the avatar and resets the location, note, picture, token, business and version
     * preferences; phone and code stay stored.
     */
    public static void clearPersistedData(boolean initial) {
        BelnenorLogCat.e("Pango", "clearPersistedData(" + initial + ")");
        PangoUser.settingsInternal = new ArrayList<>();
        summary = null;
        pangoUser = null;
        defaultCity = null;
        selectedCityInitial = null;
        cities = null;
        citiesZonesXY = null;
        states = null;
        countries = null;
        countriesEmail = null;
        cityCancelFines = null;
        lastCityMap = null;
        PangoApplication.application.deleteFile("userInfo.dat");
        if (initial) {
            PangoApplication.clearAvatar();
            PangoApplication.savePreference(FMC_PREF_LON, (float) 0);
            PangoApplication.savePreference(FMC_PREF_LAT, (float) 0);
            PangoApplication.savePreference(FMC_PREF_NOTE, null);
            PangoApplication.savePreference(FMC_PREF_PICTURE, false);
            PangoApplication.savePreference(FMC_PREF_TOKEN, "");
            PangoApplication.savePreference(IS_BUSINESS, false);
            PangoApplication.savePreference(ACCOUNT_PERSONAL_ID, 0);
            PangoApplication.savePreference(ACCOUNT_BUSINESS_ID, 0);
            PangoApplication.savePreference(PERMITS_VERSION, "");
            PangoApplication.savePreference(PARENT_QUADRANT_VERSION, "");

        }
    }

    /**
     * Reads userInfo.dat back into the static fields in the order persistUserInfo wrote them. A
     * missing file, which is normal before the first save, is ignored without a stack trace; any
     * other failure is printed and leaves the fields read so far in place.
     */
    @SuppressWarnings("unchecked")
    static void loadPersistedData() {
        BelnenorLogCat.v("Pango", "PangoData loadPersistedData");
        ObjectInput in = null;
        try {
            in = new ObjectInputStream(new BufferedInputStream(PangoApplication.application.openFileInput("userInfo.dat")));
            PangoUser user = (PangoUser) in.readObject();
            // A null user keeps the current pangoUser, yet the fields that follow are still
            // overwritten from the file.
            if (user != null) {
                pangoUser = user;
            }
            states = (List<State>) in.readObject();
            citiesZonesXY = (List<CitiesZonesXY>) in.readObject();
            defaultCity = (City) in.readObject();
            selectedCityInitial = (City) in.readObject();
            in.close();
            BelnenorLogCat.e("Pango", "LOADED USER INFO");
        } catch (Exception e) {
            if (!(e instanceof FileNotFoundException)) {
                e.printStackTrace();
            }
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sends an asynchronous account-summary request; on success the first returned item becomes
     * the cached summary and goes to the summary listener, and on error the code is only logged.
     */
    public static void updateSummary() {
        PangoServices.sendRequest(PangoServices.Services.GET_ACCOUNT_SUMMARY, null, new PangoServices.PangoModelListener() {
            @Override
            public void onServiceSuccess(PangoServices.Services service, List<? extends Parseable> returnData) {
                summary = (AccountSummary) returnData.get(0);
                if (summaryChangedListener != null) {
                    try {
                        // An exception from the listener is swallowed and the listener stays
                        // registered, unlike user listeners, which are dropped when they throw.
                        summaryChangedListener.onSummaryChanged(summary);
                    } catch (Exception e) {
                    }
                }
            }

            @Override
            public void onServiceError(PangoServices.Services service, PangoServiceError errorCode) {
                BelnenorLogCat.v("Pango", errorCode.toString());
            }

        }, AccountSummary.class);
    }

    public interface onSummaryChangedListener {
        void onSummaryChanged(AccountSummary summary);
    }

    /**
     * Besides storing the listener, it delivers the cached summary at once when one exists, so a
     * late listener need not wait for the next update.
     */
    public static void setSummaryChangedListener(onSummaryChangedListener summaryChangedListener) {
        PangoData.summaryChangedListener = summaryChangedListener;
        if (summary != null) {
            try {
                summaryChangedListener.onSummaryChanged(summary);
            } catch (Exception e) {
            }
        }
    }
}
