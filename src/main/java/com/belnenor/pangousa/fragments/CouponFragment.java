/*
 * Builds the detail screen of one coupon from the fragment arguments: title, subtitle, an HTML
 * description with tappable links, optional rows that hide when their value is empty, and an image
 * loaded through Glide. The three addresses kept in fields are opened in WebActivity from the
 * click handler. The star reads and flips the favourite state FavoriteCouponsManager keeps under
 * the coupon id, and is redrawn after every change.
 */
package com.belnenor.pangousa.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnenor.pangousa.R;
import com.belnenor.pangousa.WebActivity;
import com.belnenor.pangousa.app.FavoriteCouponsManager;
import com.bumptech.glide.Glide;

/**
 * Details of one map coupon, from the arguments MainActivity fills from a CouponSummary. Empty
 * fields are hidden; the image, the link and the button open their addresses in WebActivity, and
 * the star toggles the coupon as a favourite.
 */
public class CouponFragment extends PangoSimpleFragment implements View.OnClickListener {

    /**
     * couponId is the key for the favourite state; the three addresses are kept here for onClick
     * to open later.
     */
    private String couponId, imageLink, link, buttonLink;
    private ImageView favorite;

    @Override
    protected View getChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_coupon, container, false);
        // The arguments are required; the lookups below use them without a null check.
        Bundle args = getArguments();
        couponId = args.getString("couponId");
        imageLink = args.getString("couponImageLink");
        link = args.getString("couponlink");
        buttonLink = args.getString("couponbuttonlink");

        ((TextView) view.findViewById(R.id.couponTitle)).setText(args.getString("couponTitle"));
        ((TextView) view.findViewById(R.id.couponSubtitle)).setText(args.getString("couponSubtitle"));
        TextView description = view.findViewById(R.id.couponDescription);
        String html = args.getString("couponDescription");
        // An empty or missing description gives blank text rather than passing null to
        // Html.fromHtml.
        description.setText(TextUtils.isEmpty(html) ? "" : Html.fromHtml(html));
        // Needed for the anchors in the HTML to react to taps.
        description.setMovementMethod(LinkMovementMethod.getInstance());

        setField(view, R.id.couponMerchant, args.getString("couponname"));
        setField(view, R.id.couponOffer, args.getString("couponpromotext"));
        setField(view, R.id.couponCode, args.getString("couponBarcode"));
        setField(view, R.id.address, args.getString("couponaddress"));
        setField(view, R.id.contact, args.getString("couponcontact"));
        setField(view, R.id.schedule, args.getString("couponschedule"));
        String linkText = args.getString("couponlinktext");
        setField(view, R.id.linkText, TextUtils.isEmpty(link) ? null : TextUtils.isEmpty(linkText) ? link : linkText);
        // The action button only shows when it has an address to open.
        view.findViewById(R.id.btnAction).setVisibility(TextUtils.isEmpty(buttonLink) ? View.GONE : View.VISIBLE);

        ImageView image = view.findViewById(R.id.couponImage);
        String imageUrl = args.getString("couponImage");
        // With no image address nothing is loaded and the image view keeps whatever the layout
        // gives it.
        if (!TextUtils.isEmpty(imageUrl)) {
            // Only spaces are encoded, e.g. "a b.png" becomes "a%20b.png".
            Glide.with(this).load(imageUrl.trim().replace(" ", "%20")).error(R.drawable.flag_empty).into(image);
        }

        // favorite must be assigned before refreshFavorite, which draws into it.
        favorite = view.findViewById(R.id.favorite);
        refreshFavorite();

        image.setOnClickListener(this);
        favorite.setOnClickListener(this);
        // A hidden link row takes no taps, so this only fires when there is a link.
        view.findViewById(R.id.linkText).setOnClickListener(this);
        view.findViewById(R.id.btnAction).setOnClickListener(this);
        return view;
    }

    /**
     * Shows the value, or hides its row (the value's parent, which also holds the label) when empty.
     */
    private void setField(View root, int id, String value) {
        TextView field = root.findViewById(id);
        field.setText(value);
        ((View) field.getParent()).setVisibility(TextUtils.isEmpty(value) ? View.GONE : View.VISIBLE);
    }

    private void refreshFavorite() {
        favorite.setImageResource(FavoriteCouponsManager.isFavorite(couponId) ? R.drawable.stared : R.drawable.empty_star);
    }

    private void openLink(String url) {
        // Nothing opens when the address is null or empty.
        if (!TextUtils.isEmpty(url)) {
            Intent intent = new Intent(getActivity(), WebActivity.class);
            // "url" matches WebActivity.EXTRA_URL, the key WebActivity reads its address from.
            intent.putExtra("url", url);
            startActivity(intent);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.couponImage:
                openLink(imageLink);
                break;
            case R.id.linkText:
                openLink(link);
                break;
            case R.id.btnAction:
                openLink(buttonLink);
                break;
            case R.id.favorite:
                // Flips the stored state, then redraws from the stored value rather than from the
                // star's previous image.
                FavoriteCouponsManager.setFavorite(couponId, !FavoriteCouponsManager.isFavorite(couponId));
                refreshFavorite();
                break;
        }
    }
}
