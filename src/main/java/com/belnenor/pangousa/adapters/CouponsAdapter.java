/*
 * Renders each coupon as a list row with a small image, a large image that flips to a back face
 * when tapped, optional title and description text, and a redemption area. The redemption area is
 * either a redeem button or a WebView showing the coupon's QR image. Each row's views are cached
 * in a CouponHolder kept in the row's tag, and that holder also tracks the row's running flip
 * animation, so getView can stop it and reset the row before reuse. One onClick method serves
 * every row and tells the flip container from the redeem button by view id. The redeem path goes
 * through the owning fragment, which stores the coupon, asks for camera permission or starts
 * ScanActivity for a result.
 */
package com.belnenor.pangousa.adapters;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.belnenor.pangousa.R;
import com.belnenor.pangousa.ScanActivity;
import com.belnenor.pangousa.fragments.CouponsFragment;
import com.belnenor.pangousa.model.Coupon;
import com.belnenor.pangousa.utils.PangoServices;

import java.util.List;

/**
 * Every row's flip container and redeem button share this one listener; onClick finds its state
 * through the tag of the view that was clicked.
 */
public class CouponsAdapter extends ArrayAdapter <Coupon>
                            implements View.OnClickListener{

    /**
     * Fragment that receives the chosen coupon, the permission request and the scan activity
     * launch, so their results come back to it.
     */
    private CouponsFragment parent;
    /**
     * The same list handed to the superclass; getView reads rows from it by position.
     */
    private List<Coupon> coupons;

    public CouponsAdapter(CouponsFragment parent, @NonNull List<Coupon> objects) {
        // Layout resource 0 is passed because getView inflates its own layout.
        super(parent.getActivity(), 0, objects);
        this.coupons = objects;
        this.parent = parent;
    }

    @SuppressLint("ClickableViewAccessibility")
    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        Coupon coupon = coupons.get(position);
        final CouponHolder holder;

        // New row: inflate it, look up every view once and attach the listeners, which then stay
        // with the recycled view.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_item_coupon, parent, false);
            holder = new CouponHolder();
            holder.coupon_back = convertView.findViewById(R.id.coupon_back);
            holder.viewSwitcher = (FrameLayout) convertView.findViewById(R.id.viewSwitcher);
            holder.couponImageSmall = (ImageView) convertView.findViewById(R.id.coupon_image_small);
            holder.couponImage = (ImageView) convertView.findViewById(R.id.coupon_image);
            holder.organization = (TextView) convertView.findViewById(R.id.organization);
            holder.title = (TextView) convertView.findViewById(R.id.coupon_title);
            holder.description = (TextView) convertView.findViewById(R.id.coupon_description);
            holder.couponTextLayout = convertView.findViewById(R.id.coupon_text_container);
            holder.barcodeContainer = convertView.findViewById(R.id.barcode);
            holder.redeem = (Button) convertView.findViewById(R.id.redeem);
            holder.barcodeWebview = (WebView) convertView.findViewById(R.id.barcodeWebview);
            holder.barcodeWebview.setVerticalScrollBarEnabled(false);
            holder.barcodeWebview.setHorizontalScrollBarEnabled(false);
            // A WebView takes the touches over the QR area, so a finger lift is turned into a
            // click on viewSwitcher and tapping the QR also flips the card. ACTION_UP falls
            // through to the ACTION_CANCEL case, so both are consumed, while other actions return
            // false and still reach the WebView.
            holder.barcodeWebview.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()){
                        case MotionEvent.ACTION_UP:
                            holder.viewSwitcher.performClick();
                        case MotionEvent.ACTION_CANCEL:
                            return true;
                        default:
                            return false;
                    }
                }
            });
            holder.viewSwitcher.setOnClickListener(this);
            holder.redeem.setOnClickListener(this);
            convertView.setTag(holder);
        }else{
            // Recycled row: end() jumps any running flip to its final state and fires
            // onAnimationEnd. The faces are then reset to front-up, with the image visible,
            // unrotated and opaque, so a new coupon never shows up already flipped.
            holder = (CouponHolder) convertView.getTag();
            if(holder.set != null){
                holder.set.end();
                holder.set = null;
            }
            holder.couponImage.setVisibility(View.VISIBLE);
            holder.coupon_back.setVisibility(View.GONE);
            holder.couponImage.setRotationY(0);
            holder.couponImage.setAlpha(1f);
            holder.coupon_back.setAlpha(0f);

        }
        // onClick gets the holder back from this tag, and the image_id stored on couponImage is
        // later sent with the flip click report.
        holder.viewSwitcher.setTag(holder);
        holder.couponImage.setTag(coupon.image_id);

        // Spaces in the image URLs are encoded before loading, so "a b.png" becomes "a%20b.png".
        Glide.with(getContext()).load(coupon.small_image.replace(" ", "%20")).into(holder.couponImageSmall);
        Glide.with(getContext()).load(coupon.large_image.replace(" ", "%20")).into(holder.couponImage);

        holder.organization.setText(coupon.organizationName);
        // The text block is hidden only when both title and description are empty; if either has
        // text, both are set and the block is shown.
        if (TextUtils.isEmpty(coupon.Title) && TextUtils.isEmpty(coupon.description)) {
            holder.couponTextLayout.setVisibility(View.GONE);
        } else {
            holder.title.setText(coupon.Title);
            holder.description.setText(coupon.description);
            holder.couponTextLayout.setVisibility(View.VISIBLE);
        }

        // Barcode-redeem coupons get the redeem button, tagged with the coupon for onClick.
        // Otherwise a non-empty QR_Image is shown in the WebView. With neither, the whole barcode
        // area is hidden.
        if ( coupon.getRedemptiontype() == Coupon.Redemptiontype.BARCODEREDEEM){
            holder.barcodeContainer.setVisibility(View.VISIBLE);
            holder.barcodeWebview.setVisibility(View.GONE);
            holder.redeem.setVisibility(View.VISIBLE);
            holder.redeem.setTag(coupon);

        } else if(!TextUtils.isEmpty(coupon.QR_Image)){
            holder.barcodeContainer.setVisibility(View.VISIBLE);
            holder.redeem.setVisibility(View.GONE);
            holder.barcodeWebview.setVisibility(View.VISIBLE);
            // The QR image is wrapped in centered HTML at 100% height, so it scales to the
            // WebView's height.
            holder.barcodeWebview.loadDataWithBaseURL(null, "<div align='center'><img height='100%' " +
                            "src='" + coupon.QR_Image + "''/></div>",
                    "text/html", "utf-8", null);
        } else {
            holder.barcodeContainer.setVisibility(View.GONE);
        }

        return convertView;
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()){
            case R.id.viewSwitcher:
                // flip_in animates the face being revealed and flip_out the face being hidden;
                // both play together.
                Animator set1 = AnimatorInflater.loadAnimator(getContext(), R.animator.flip_in);
                Animator set2 = AnimatorInflater.loadAnimator(getContext(), R.animator.flip_out);
                final CouponHolder holder = (CouponHolder) view.getTag();
                // While a flip is running holder.set is non-null, so further taps are ignored
                // until onAnimationEnd clears it.
                if(holder.set == null){
                // The outgoing face is whichever one is visible now, and the incoming face is the
                // other one.
                final View from = (holder.couponImage.getVisibility() == View.VISIBLE) ? holder.couponImage : holder.coupon_back;
                final View to = (from == holder.coupon_back) ? holder.couponImage : holder.coupon_back;
                set2.setTarget(from);
                set1.setTarget(to);
                AnimatorSet set = new AnimatorSet();
                holder.set = set;
                set.playTogether(set1, set2);
                holder.set.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        // The incoming face must be visible from the start for flip_in to show it;
                        // the outgoing face is hidden only once the animation ends.
                        to.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        from.setVisibility(View.GONE);
                        holder.set = null;
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }
                });
                set.start();
                // A click is reported only when flipping from the front image to the back, using
                // the image_id tag and "1".
                if(from == holder.couponImage){
                    PangoServices.reportClick(holder.couponImage.getTag().toString(), "1");
                }
                }
                break;
            case R.id.redeem:
                // The coupon is stored before either branch, so the fragment has it once the
                // permission result or the scan result arrives.
                parent.setLastCoupon((Coupon)view.getTag());
                if (ContextCompat.checkSelfPermission(parent.getActivity(),
                        Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED) {
                    // Requesting through the fragment with request code 1 sends the grant result
                    // to the fragment's permission callback; no scan starts here.
                    parent.requestPermissions(new String[] {Manifest.permission.CAMERA}, 1);
                } else {
                    Intent i = new Intent(parent.getActivity(), ScanActivity.class);
                    // Scan starts right away when the camera is already granted; its result comes
                    // back to the fragment with request code 1234.
                    parent.startActivityForResult(i, 1234);
                }
        }

    }
    class CouponHolder{
        FrameLayout viewSwitcher;
        ImageView couponImageSmall;
        ImageView couponImage;
        // Coupon Information
        TextView organization;
        TextView title;
        TextView description;
        View couponTextLayout;
        // Barcode
        View barcodeContainer;
        WebView barcodeWebview;
        Button redeem;
        /**
         * The flip currently running for this row, or null when none is; it is set in onClick and
         * cleared on end or on reuse.
         */
        AnimatorSet set;
        /**
         * Back face of the card, swapped with couponImage by the flip.
         */
        View coupon_back;
    }
}
