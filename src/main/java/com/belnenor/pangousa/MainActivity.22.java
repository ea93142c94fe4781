package com.belnenor.pangousa;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.belnenor.pangousa.app.FavoriteCouponsManager;
import com.belnenor.pangousa.app.OnAvatarChangedListener;
import com.belnenor.pangousa.app.PangoData;
import com.belnenor.pangousa.app.ParkingManager;
import com.belnenor.pangousa.app.RateUsManager;
import com.belnenor.pangousa.firebase.EventsFirebase;
import com.belnenor.pangousa.fragments.PangoFragmentActivity;
import com.belnenor.pangousa.fragments.PayPermitFragment;
import com.belnenor.pangousa.model.AWSKeys;
import com.belnenor.pangousa.model.CarStatus;
import com.belnenor.pangousa.model.MasterData;
import com.belnenor.pangousa.model.PangoServiceError;
import com.belnenor.pangousa.model.PangoUser;
import com.belnenor.pangousa.model.Quadrant;
import com.belnenor.pangousa.model.Zone;
import com.belnenor.pangousa.model.interfaces.Feature;
import com.belnenor.pangousa.model.interfaces.Parseable;
import com.belnenor.pangousa.utils.AlertUtil;
import com.belnenor.pangousa.utils.GeofenceManager;
import com.belnenor.pangousa.utils.PangoServices;
import com.belnenor.pangousa.utils.ParknavLineManager;
import com.belnenor.pangousa.utils.BelnenorLogCat;
import com.belnenor.pangousa.utils.Util;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

public class MainActivity extends AppCompatActivity implements View.OnClickListener, PangoFragmentActivity,
        LocationListener, PangoData.OnUserInfoChangedListener, PangoServices.PangoModelListener,
        PangoServices.PangoServiceListener, OnMapReadyCallback, OnAvatarChangedListener, ParkingManager,
        PangoData.onSummaryChangedListener, GoogleMap.OnCameraChangeListener,
        ParknavLineManager.onParknavLineCompleteListener, FavoriteCouponsManager.FavoriteListChangeListener {
    public static Context ctx;

    private TextView tvWelcome;
    private LinearLayout lyWelcome;
    private static boolean isFirstTimeWelcome = false;

    private GoogleMap map;
    private View saveParking;

    private boolean shouldShowPlatinumPopup;

    boolean isFlowRedSys = false;

    private ArrayList<String> parknavLines = new ArrayList<String>();
    private List<Polyline> mapLines = new ArrayList<Polyline>();

    private ValueAnimator animator;

    private String AWSAccessKey;
    private String AWSSecretKey;

    private enum mapState {
        PARKING
    }

    public interface OnACHListener {
        public void callWSGetUserInfo();
    }

    public interface OnUniversitySessionListener {
        public void onUniversitySession(String phoneNumber, String universityName);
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
