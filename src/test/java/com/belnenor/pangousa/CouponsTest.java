/*
 * Runs the coupon features end to end under Robolectric. Each test logs in by phone through
 * AppRun, drives MainActivity with taps and waits, then checks both the screen and what Backend
 * recorded: coupon impressions, favourites and the show_coupons setting. Two static helpers play
 * the parts outside the app. tapCouponMarker opens a coupon marker's info window as the map would,
 * and scan answers a pending ScanActivity request with a code. A scan call must follow a tap that
 * started ScanActivity for a result, and tapCouponMarker waits for the activity's coupons to load
 * before it searches the markers.
 */
package com.belnenor.pangousa;

import static com.belnenor.pangousa.AppRun.dialogSaying;
import static com.belnenor.pangousa.AppRun.field;
import static com.belnenor.pangousa.AppRun.tap;
import static com.belnenor.pangousa.AppRun.texts;
import static com.belnenor.pangousa.AppRun.waitFor;
import static com.belnenor.pangousa.TicketsTest.answer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belnenor.pangousa.app.FavoriteCouponsManager;
import com.belnenor.pangousa.fragments.CouponFragment;
import com.belnenor.pangousa.fragments.CouponsFragment;
import com.belnenor.pangousa.fragments.PayFragment;
import com.belnenor.pangousa.model.Coupon;
import com.belnenor.pangousa.model.CouponSummary;
import com.belnenor.pangousa.ui.buttons.PangoButton;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;
import java.util.Map;
import java.util.Set;

import backend.Backend;

/** Coupons, from the map after the app's own phone login, to the stand-in's state. */
@RunWith(RobolectricTestRunner.class)
public class CouponsTest {

    /** The coupons button lists the coupons around; a barcode coupon is redeemed by scanning the merchant's code (a wrong code is refused). */
    @Test
    public void couponsListRedeemByScanningBarcode() {
        MainActivity main = AppRun.loginByPhone("5551600001");
        tap(main.findViewById(R.id.couponsButton));
        assertTrue(waitFor(() -> main.getTopFragment() instanceof CouponsFragment));
        ListView list = main.getTopFragment().getView().findViewById(R.id.couponsList);
        // Waits for exactly three rows. The loop below pairs adapter item i with child view i,
        // which holds only while the list is unscrolled and all three rows are laid out.
        assertTrue(waitFor(() -> list.getAdapter() != null && list.getChildCount() == 3));
        View row = null;
        // Picks the row whose Coupon has image_id 162. If no row matches, row stays null and the
        // next tap throws a NullPointerException.
        for (int i = 0; i < list.getChildCount(); i++) if (((Coupon) list.getAdapter().getItem(i)).image_id == 162) row = list.getChildAt(i);
        tap(row.findViewById(R.id.viewSwitcher));
        // The redeem button is looked for only after the viewSwitcher tap, so the details must be
        // showing by then.
        assertTrue(texts(row).containsAll(List.of("Chambers Bakery", "Bakery", "Show the code at the counter.", "Redeem")));

        tap(row.findViewById(R.id.redeem));
        // The first redeem tap leaves a started-for-result request behind. It is taken off the
        // queue here so that the scan below finds the ScanActivity request, and its request code
        // is reused for the permission answer.
        ShadowActivity.IntentForResult ask = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // 0 is PackageManager.PERMISSION_GRANTED. The grant on the line before makes a later
        // permission check agree with this answer.
        main.onRequestPermissionsResult(ask.requestCode, new String[]{Manifest.permission.CAMERA}, new int[]{0});
        scan(main, "BAKERY-999");
        // A code that differs from the coupon's own is refused, and the dialog is dismissed before
        // the next attempt.
        answer("This code does not belong to this coupon.", "OK");

        // With the camera already granted, this tap is expected to start ScanActivity directly,
        // and scan asserts that it did.
        tap(row.findViewById(R.id.redeem));
        scan(main, "BAKERY-162");
        dialogSaying("Coupon redeemed: Free cookie with any drink at Chambers Bakery.");
    }

    /** After parking the coupons around are offered (impressions saved); a star adds and removes a favourite; "no thanks" turns the offer off. */
    @Test
    public void couponOfferAfterParking() {
        // Backend keys the user by the login digits with a leading 1. The login call below takes
        // the ten digits alone.
        String phone = "15551600002";
        MainActivity main = AppRun.loginByPhone("5551600002");
        TicketsTest.addVehicle(main, "J16PRK");
        GoogleMap map = (GoogleMap) field(main, "map");
        // Moves the camera to a point in Broadway North and keeps the current zoom. The tvCamera
        // label then names the zone under the pointer.
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(40.7134, -74.0065), map.getCameraPosition().zoom));
        TextView pointer = main.findViewById(R.id.tvCamera);
        assertTrue(waitFor(() -> pointer.getText().toString().contains("Broadway North")));
        // The counts are taken before parking, so the checks below test the increase of one and
        // not absolute numbers left by other tests.
        int[] before = {Backend.couponImpressions("C-1"), Backend.couponImpressions("C-2"), Backend.couponImpressions("C-3")};
        tap(main.findViewById(R.id.payButton));
        assertTrue(waitFor(() -> main.getTopFragment() instanceof PayFragment && texts(main.getTopFragment().getView()).containsAll(List.of("J16PRK", "Broadway North", "Max 2 hours."))));
        PangoButton park = main.getTopFragment().getView().findViewById(R.id.parkButton);
        assertTrue(waitFor(park::isEnable));
        tap(park);
        answer("Park J16PRK in Broadway North? You pay for the time used, up to 1 hour.", "Start");

        View popup = main.findViewById(R.id.popupLayer);
        // On failure the message prints the screen and the shown dialogs.
        assertTrue(AppRun.screen(main) + AppRun.shown(), waitFor(() -> popup.getVisibility() == View.VISIBLE && texts(popup).containsAll(List.of("Coffee shop validation", "Bakery", "Book store"))));
        // Only C-3 is waited for. C-1 and C-2 are then asserted at once, so their impressions must
        // already be saved by the time C-3's is.
        assertTrue(waitFor(() -> Backend.couponImpressions("C-3") == before[2] + 1));
        assertEquals(before[0] + 1, Backend.couponImpressions("C-1"));
        assertEquals(before[1] + 1, Backend.couponImpressions("C-2"));

        ListView list = popup.findViewById(R.id.couponsList);
        // Child 2 is the third row. In this list that is C-3, as the favourites check below
        // expects.
        View star = list.getChildAt(2).findViewById(R.id.favorite);
        // The same star toggles, so the first tap adds C-3 and the second tap leaves the list
        // empty.
        tap(star);
        assertTrue(waitFor(() -> Backend.favorites(phone).equals(List.of("C-3"))));
        tap(star);
        assertTrue(waitFor(() -> Backend.favorites(phone).isEmpty()));

        tap(popup.findViewById(R.id.closeForeverButton));
        // Answering "Yes" here is expected to store show_coupons as "0" and to hide the popup.
        answer("Show coupons again?", "Yes");
        assertTrue(waitFor(() -> "0".equals(Backend.setting(phone, "show_coupons"))));
        assertEquals(View.GONE, popup.getVisibility());
    }

    /** A coupon marker's popup opens the coupon's details, which marks it a favourite; after a restart the favourites come back from the stand-in. */
    @Test
    public void mapCouponDetailsAndFavouritesList() {
        String phone = "15551600003";
        MainActivity main = AppRun.loginByPhone("5551600003");
        tapCouponMarker(main, "C-2");
        View popup = main.findViewById(R.id.popupLayer);
        assertTrue(texts(popup).containsAll(List.of("Bakery", "Bakery - Free cookie")));
        // Tapping the small popup opens the coupon's CouponFragment. Opening it alone adds C-2 to
        // the favourites, before any star tap.
        tap(popup.findViewById(R.id.smallPopupContainer));
        assertTrue(waitFor(() -> main.getTopFragment() instanceof CouponFragment));
        View details = main.getTopFragment().getView();
        assertTrue(texts(details).containsAll(List.of("Bakery", "Free cookie", "Show the code at the counter.", "Free cookie with any drink", "40 Chambers St")));
        assertTrue(waitFor(() -> Backend.favorites(phone).equals(List.of("C-2"))));
        tap(details.findViewById(R.id.favorite));
        assertTrue(waitFor(() -> Backend.favorites(phone).isEmpty()));
        tap(details.findViewById(R.id.favorite));
        assertTrue(waitFor(() -> Backend.favorites(phone).equals(List.of("C-2"))));

        // The app is reopened in a new process: the stored session is restored and the favourites are asked for again.
        SessionTest.newProcess();
        ((Set<?>) field(FavoriteCouponsManager.class, "favorites")).clear();
        // The static favourites set was just emptied, so the filled star checked at the end can
        // only come from favourites fetched again from Backend during this startup.
        PangoInitActivity init = Robolectric.buildActivity(PangoInitActivity.class).setup().get();
        assertTrue(waitFor(init::isFinishing));
        // The launcher finishes by starting MainActivity from the stored session, and AppRun.next
        // returns that activity.
        MainActivity again = (MainActivity) AppRun.next(init);
        tapCouponMarker(again, "C-2");
        ImageView star = again.findViewById(R.id.popupLayer).findViewById(R.id.favorite);
        // Compares the resource the star's drawable was created from with R.drawable.stared.
        assertTrue(waitFor(() -> shadowOf(star.getDrawable()).getCreatedFromResId() == R.drawable.stared));
    }

    /** The map's part of a tap on the coupon's marker: it shows the marker's info window. */
    @SuppressWarnings("unchecked")
    static void tapCouponMarker(MainActivity main, String couponId) {
        // The map keys couponsObject by marker id, and the loop below uses it to find the marker
        // that belongs to couponId.
        Map<String, CouponSummary> coupons = (Map<String, CouponSummary>) field(main, "couponsObject");
        // Waits until the coupon has loaded. If it never does, the assertion fails before any
        // marker is touched.
        assertTrue(waitFor(() -> coupons.values().stream().anyMatch(c -> c.CouponId.equals(couponId))));
        for (Marker m : (List<Marker>) field(main, "couponsMarkers"))
            if (coupons.get(m.getId()).CouponId.equals(couponId)) m.showInfoWindow();
        // Idles the main looper so that work posted by showInfoWindow runs before the caller reads
        // the popup.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The scanner's part: ScanActivity was started for a result and answers with the code read. */
    static void scan(MainActivity main, String code) {
        // Takes the oldest pending for-result request. If none is pending this returns null and
        // the next line throws.
        ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ScanActivity.class.getName(), scan.intent.getComponent().getClassName());
        // Answers with RESULT_OK and the code in "codeExtra", the extra the app reads the scanned
        // code from.
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("codeExtra", code));
    }
}
