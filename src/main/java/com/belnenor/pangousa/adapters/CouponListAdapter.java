/*
 * Fills coupon rows, in a full or mini layout, with the coupon image, name, title line, distance
 * and a favorite star. Row views are looked up once and kept in a holder stored as the row's tag,
 * so recycled rows skip the lookups; every getView resets image, star and texts, because a
 * recycled row still shows the previous coupon. The star's click handler reads the coupon id from
 * the star's own tag and flips its state through FavoriteCouponsManager.
 */
package com.belnenor.pangousa.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.belnenor.pangousa.R;
import com.belnenor.pangousa.app.FavoriteCouponsManager;
import com.belnenor.pangousa.app.PangoData;
import com.belnenor.pangousa.model.CouponSummary;

import java.util.List;

public class CouponListAdapter extends ArrayAdapter<CouponSummary> {

    private Context ctx;
    private List<CouponSummary> coupons;
    private boolean designMini = false;

    public CouponListAdapter(Context context, List<CouponSummary> objects, boolean designMini) {
        // Resource id 0 is passed because getView inflates its own layout.
        super(context, 0, objects);

        ctx = context;
        coupons = objects;
        this.designMini = designMini;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final CouponSummary coupon = coupons.get(position);
        CouponHolder cHolder = null;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            int resourceId = R.layout.list_item_coupon2;

            if (designMini) {
                resourceId = R.layout.list_item_coupon_mini;
            }

            convertView = inflater.inflate(resourceId, parent, false);

            cHolder = new CouponHolder();
            cHolder.coupon = (ImageView) convertView.findViewById(R.id.couponImage);
            cHolder.favorite = (ImageView) convertView.findViewById(R.id.favorite);
            cHolder.title = (TextView) convertView.findViewById(R.id.couponTitle);
            cHolder.subtitle = (TextView) convertView.findViewById(R.id.couponSubtitle);
            cHolder.distance = (TextView) convertView.findViewById(R.id.distance);

            //to interact with the favorite button
            cHolder.favorite.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The tag is reset to the current coupon's id in every getView, so a recycled
                    // row toggles the coupon it now shows, not the one it was built for.
                    String couponId = v.getTag().toString();
                    boolean currentState = FavoriteCouponsManager.isFavorite(couponId);

                    ImageView imgView = (ImageView) v;

                    FavoriteCouponsManager.setFavorite(couponId, !currentState);
                    imgView.setImageDrawable(ctx.getResources().getDrawable(
                            !currentState ? R.drawable.stared : R.drawable.empty_star));
                }

            });

            convertView.setTag(cHolder);
        } else {
            cHolder = (CouponHolder) convertView.getTag();
        }

        if (!TextUtils.isEmpty(coupon.ImageUrl)) {
            // Trimmed URL with spaces escaped as %20; flag_empty is shown if the load fails.
            RequestBuilder<Drawable> builder = (RequestBuilder<Drawable>) Glide.with(ctx)
                    .load(coupon.ImageUrl.trim().replace(" ", "%20"))
                    .error(R.drawable.flag_empty);

            builder.into(cHolder.coupon);
        } else {
            // Clearing cancels any pending load and empties the view so a recycled row does not
            // keep the previous coupon's image.
            Glide.with(ctx).clear(cHolder.coupon);
        }

        cHolder.favorite.setImageDrawable(ctx.getResources().getDrawable(
                FavoriteCouponsManager.isFavorite(coupon.CouponId)? R.drawable.stared : R.drawable.empty_star));
        cHolder.favorite.setTag(coupon.CouponId);

        cHolder.title.setText(coupon.NameCoupon);
        cHolder.subtitle.setText(coupon.Title + " - " + coupon.SubTitle);

        // Login type 2 shows the value times 0.3048, rounded: 1000.7 is cut to 1000, giving 304.8,
        // shown as 305; other types show the value cut to an int with the feet string.
        if(PangoData.getLoginType() == 2) {
            Long metros = Math.round(((int) coupon.DistanceMeters) * 0.3048); //De Pies a Metros
            cHolder.distance.setText(String.format(ctx.getString(R.string.distance_meters),metros ));

        }else {

            cHolder.distance.setText(String.format(ctx.getString(R.string.distance_feet), (int) coupon.DistanceMeters));
        }
        return convertView;
    }

    /**
     * The view must hold a BitmapDrawable or the cast fails; bitmaps under 465 pixels tall are
     * centered without being scaled up, with 15-pixel padding.
     */
    public void resizeImagen(ImageView imagen){

        BitmapDrawable bitmapDrawable = (BitmapDrawable) imagen.getDrawable();
        Bitmap bitmap = bitmapDrawable .getBitmap();

        bitmap.getWidth();
        float intrinsicHeight = bitmap.getHeight();

        if (intrinsicHeight<465) {
            imagen.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            imagen.setAdjustViewBounds(false);
            imagen.setPadding(15, 15, 15, 15);

        }

    }

    /**
     * Holds the row's views found once at inflation, stored as the row's tag.
     */
    class CouponHolder {

        ImageView coupon;
        ImageView favorite;
        TextView title;
        TextView subtitle;
        TextView distance;

    }

}
