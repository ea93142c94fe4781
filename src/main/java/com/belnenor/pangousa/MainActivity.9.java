package com.belnenor.pangousa;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.belnenor.pangousa.app.FavoriteCouponsManager;
import com.belnenor.pangousa.app.OnAvatarChangedListener;
import com.belnenor.pangousa.app.PangoData;
import com.belnenor.pangousa.app.ParkingManager;
import com.belnenor.pangousa.fragments.CouponsFragment;
import com.belnenor.pangousa.fragments.MyReservationsFragment;
import com.belnenor.pangousa.fragments.PangoFragmentActivity;
import com.belnenor.pangousa.fragments.PangoSimpleFragment;
import com.belnenor.pangousa.fragments.ParkingTicketsFragment;
import com.belnenor.pangousa.fragments.PayFragment;
import com.belnenor.pangousa.fragments.PayQrScanFragment;
import com.belnenor.pangousa.fragments.PaymentInfoFragment;
import com.belnenor.pangousa.fragments.QRAccessFragment;
import com.belnenor.pangousa.fragments.VehicleFragment;
import com.belnenor.pangousa.fragments.WalletSettingsFragment;
import com.belnenor.pangousa.model.CouponSummary;
import com.belnenor.pangousa.model.ZonePolygon;
import com.belnenor.pangousa.model.interfaces.ParknavLine;
import com.belnenor.pangousa.utils.AlertUtil;
import com.belnenor.pangousa.utils.PangoServices;
import com.belnenor.pangousa.utils.ParknavLineManager;
import com.belnenor.pangousa.utils.BelnenorLogCat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MainActivity extends AppCompatActivity implements View.OnClickListener, PangoFragmentActivity,
        LocationListener, PangoData.OnUserInfoChangedListener, PangoServices.PangoModelListener,
        PangoServices.PangoServiceListener, OnMapReadyCallback, OnAvatarChangedListener, ParkingManager,
        PangoData.onSummaryChangedListener, GoogleMap.OnCameraChangeListener,
        ParknavLineManager.onParknavLineCompleteListener, FavoriteCouponsManager.FavoriteListChangeListener {


    PopupWindow bubble;
    private List<Marker> couponsMarkers = new ArrayList<>();
    private List<Polyline> mapLines = new ArrayList<>();
    private static ArrayList<Polyline> polylinesLines;



    public static Context ctx;


    public static boolean resetBrightness;


    /**
     * A nonzero value means the coupons screen was opened for redeeming; popFragment resets it to
     * 0.
     */
    public static int IS_REDEEM_COUPON;


    /**
     * Maps a marker id to the coupon that marker shows.
     */
    private HashMap<String, CouponSummary> couponsObject = new HashMap<>();

    /**
     * Maps a tag to whether its filter checkbox is checked.
     */
    private HashMap<String, Boolean> hashMapFilter = new HashMap<>();

    private ArrayList<String> stringArrayList = new ArrayList<>();

    private List<CouponSummary> couponSummaries = new ArrayList<>();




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

    private GoogleMap map;
    private ArrayList<String> parknavLines = new ArrayList<>();



    private ProgressDialog progressDialog;

    private FragmentManager fragmentManager;


    private boolean isPayWizardMode;

    private Marker payMarker;
    private Marker fmcMarker;
    private ParknavLineManager parknavLineManager;
    private Toolbar toolbar;

    private ImageView toolbarIcon;
    private TextView toolbarTitle;
    private Menu menu;
    private Drawable backIcon;
    private Drawable menuIcon;
    private Dialog dialogCloseZones;
    public PayQrScanFragment payQrScanFragment;
    public PaymentInfoFragment paymentInfoFragment;
    private String zoneId;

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


}
