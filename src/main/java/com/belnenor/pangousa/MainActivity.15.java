package com.belnenor.pangousa;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.belnenor.pangousa.app.FavoriteCouponsManager;
import com.belnenor.pangousa.app.OnAvatarChangedListener;
import com.belnenor.pangousa.app.PangoData;
import com.belnenor.pangousa.app.ParkingManager;
import com.belnenor.pangousa.fragments.PangoFragmentActivity;
import com.belnenor.pangousa.fragments.SelectFundingSourceFragment;
import com.belnenor.pangousa.fragments.WalletSettingsFragment;
import com.belnenor.pangousa.model.AvLine;
import com.belnenor.pangousa.model.AvSection;
import com.belnenor.pangousa.model.AvSpace;
import com.belnenor.pangousa.model.AvZone;
import com.belnenor.pangousa.model.CarStatus;
import com.belnenor.pangousa.model.City;
import com.belnenor.pangousa.model.Coordinates;
import com.belnenor.pangousa.model.SectionPolygon;
import com.belnenor.pangousa.model.SpacePolygon;
import com.belnenor.pangousa.model.ZonePolygon;
import com.belnenor.pangousa.utils.PangoServices;
import com.belnenor.pangousa.utils.ParknavLineManager;
import com.belnenor.pangousa.utils.BelnenorLogCat;
import com.belnenor.pangousa.utils.Util;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Main map screen. It colors zone, section and space polygons by camera position and occupancy,
 * and draws availability lines.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener, PangoFragmentActivity,
        LocationListener, PangoData.OnUserInfoChangedListener, PangoServices.PangoModelListener,
        PangoServices.PangoServiceListener, OnMapReadyCallback, OnAvatarChangedListener, ParkingManager,
        PangoData.onSummaryChangedListener, GoogleMap.OnCameraChangeListener,
        ParknavLineManager.onParknavLineCompleteListener, FavoriteCouponsManager.FavoriteListChangeListener {

    /**
     * Occupancy colors are shown only when the camera zoom is strictly greater than this.
     */
    private static int MAP_ZOOM_AVAILABILITY;

    public static Context ctx;

    public static WalletSettingsFragment walletSettingsFragment;

    private SelectFundingSourceFragment selectFundingSourceFragment;

    private GoogleMap map;

    private Map<String, AvZone> hashZone;

    private Map<String, AvSection> hashSection;

    private Map<String, AvSpace> hashSpace;

    /**
     * zonesXY, sectionsXY and spacesXY must match polygonsZones, polygonsSections and
     * polygonsSpaces by index and length. The color methods loop over the polygon list and read
     * the same index from the XY list.
     */
    private static ArrayList<ZonePolygon> zonesXY;

    private static ArrayList<SectionPolygon> sectionsXY;

    private static ArrayList<SpacePolygon> spacesXY;

    private static ArrayList<Polygon> polygonsZones;

    private static ArrayList<Polygon> polygonsSections;

    private static ArrayList<Polygon> polygonsSpaces;

    private static ArrayList<Polyline> polylinesLines;

    private String zoneId;

    private String nameZone;

    private static boolean isPangoPlace;

    private ImageView ivCameraLeft;

    private TextView tvCamera;

    private ImageView ivCameraRight;

    private List<AvLine> arrayLine;

    private String notification_message;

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

}
