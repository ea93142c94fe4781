package com.belnenor.pangousa;
import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import com.bumptech.glide.Glide;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.belnenor.pangousa.app.FavoriteCouponsManager;
import com.belnenor.pangousa.app.OnAvatarChangedListener;
import com.belnenor.pangousa.app.PangoApplication;
import com.belnenor.pangousa.app.PangoData;
import com.belnenor.pangousa.app.ParkingManager;
import com.belnenor.pangousa.fragments.PangoFragmentActivity;
import com.belnenor.pangousa.model.CarStatus;
import com.belnenor.pangousa.model.CouponSummary;
import com.belnenor.pangousa.model.MyReservation;
import com.belnenor.pangousa.model.PangoServiceError;
import com.belnenor.pangousa.ui.buttons.PangoButton;
import com.belnenor.pangousa.ui.buttons.PangoMainButton;
import com.belnenor.pangousa.utils.AlertUtil;
import com.belnenor.pangousa.utils.PangoServices;
import com.belnenor.pangousa.utils.ParknavLineManager;
import com.belnenor.pangousa.utils.BelnenorLogCat;
import com.belnenor.pangousa.utils.UserLocation;
import com.belnenor.pangousa.utils.Util;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MainActivity extends AppCompatActivity implements View.OnClickListener, PangoFragmentActivity, LocationListener,
        PangoData.OnUserInfoChangedListener, PangoServices.PangoModelListener, PangoServices.PangoServiceListener, OnMapReadyCallback, OnAvatarChangedListener, ParkingManager,
        PangoData.onSummaryChangedListener, GoogleMap.OnCameraChangeListener, ParknavLineManager.onParknavLineCompleteListener, FavoriteCouponsManager.FavoriteListChangeListener {

    private GoogleMap map;

    private mapState currentState = mapState.PARKING;

    private LinearLayout lyCamera;
    private LinearLayout lyCameraLine;

    private Marker fmcMarker;

    private PangoMainButton payButton;
    private PangoButton btnScan;

    private List<Marker> couponsMarkers = new ArrayList<>();

    private HashMap<String, CouponSummary> couponsObject = new HashMap<>();
    private HashMap<String, Boolean> hashMapFilter = new HashMap<>();
    private List<CouponSummary> couponSummaries = new ArrayList<>();

    private List<Marker> qrMarkers = new ArrayList<>();
    private HashMap<String, MyReservation> qrObject;
    private static List<MyReservation> qrSummaries;

    private ParknavLineManager parknavLineManager;
    private boolean shouldDrawLines;
    private static int MAP_ZOOM_AVAILABILITY;
    private static ArrayList<Polyline> polylinesLines;

    private boolean isDefaultLocation;
    private static boolean isPangoPlace;
    public static MyReservation myReservationPopup;

    private int fondoAviso;

    private GoogleMap.InfoWindowAdapter infoWindowAdapter;
    GoogleMap.OnMapClickListener onMapClickListener;
    private GoogleMap.OnMarkerClickListener markerClickListener;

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

    /**
     * PARKING is the only state, so onCameraChange acts in that state alone.
     */
    private enum mapState {
        PARKING;
    }
}
