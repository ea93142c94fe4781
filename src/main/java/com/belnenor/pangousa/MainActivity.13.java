package com.belnenor.pangousa;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import com.bumptech.glide.Glide;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.belnenor.pangousa.adapters.CouponListAdapter;
import com.belnenor.pangousa.app.FavoriteCouponsManager;
import com.belnenor.pangousa.app.OnAvatarChangedListener;
import com.belnenor.pangousa.app.PangoApplication;
import com.belnenor.pangousa.app.PangoData;
import com.belnenor.pangousa.app.ParkingManager;
import com.belnenor.pangousa.fragments.CouponFragment;
import com.belnenor.pangousa.fragments.PangoFragmentActivity;
import com.belnenor.pangousa.model.CarStatus;
import com.belnenor.pangousa.model.CouponSummary;
import com.belnenor.pangousa.model.MyReservation;
import com.belnenor.pangousa.model.PangoServiceError;
import com.belnenor.pangousa.ui.buttons.PangoButton;
import com.belnenor.pangousa.ui.popups.FindMyCarPopup;
import com.belnenor.pangousa.utils.AddressFetcher;
import com.belnenor.pangousa.utils.AlertUtil;
import com.belnenor.pangousa.utils.CustomerTextClick;
import com.belnenor.pangousa.utils.PangoServices;
import com.belnenor.pangousa.utils.ParknavLineManager;
import com.belnenor.pangousa.utils.BelnenorLogCat;
import com.belnenor.pangousa.utils.UserLocation;
import com.belnenor.pangousa.utils.Util;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class MainActivity extends AppCompatActivity implements View.OnClickListener, PangoFragmentActivity, LocationListener, PangoData.OnUserInfoChangedListener, PangoServices.PangoModelListener, PangoServices.PangoServiceListener, OnMapReadyCallback, OnAvatarChangedListener, ParkingManager, PangoData.onSummaryChangedListener, GoogleMap.OnCameraChangeListener, ParknavLineManager.onParknavLineCompleteListener, FavoriteCouponsManager.FavoriteListChangeListener {

    private static final Paint innerCircle;
    private static final Paint outerCircle;
    public static Context ctx;
    public static MyReservation myReservationPopup;
    private PangoButton saveParkingYes;
    private View saveParking;
    private ImageView yesBackground;
    private Animator.AnimatorListener listener;
    private GoogleMap map;
    private ValueAnimator animator;
    private View findFmcTooltip;
    private View findFmcButton;
    private Marker fmcMarker;
    private FindMyCarPopup findMyCarPopup;
    private CouponSummary currentCoupon;
    private HashMap<String, CouponSummary> couponsObject = new HashMap<>();
    private List<CouponSummary> couponSummaries = new ArrayList<>();
    private ViewGroup popupLayer;
    private ViewGroup popupLayerPSA;
    private ViewGroup popupLayerQR;
    private ViewGroup popupLayerTransientQR;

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

}
