package com.belnenor.pangousa;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import com.bumptech.glide.Glide;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.belnenor.pangousa.app.FavoriteCouponsManager;
import com.belnenor.pangousa.app.OnAvatarChangedListener;
import com.belnenor.pangousa.app.PangoData;
import com.belnenor.pangousa.app.ParkingManager;
import com.belnenor.pangousa.fragments.CouponFragment;
import com.belnenor.pangousa.fragments.PangoFragmentActivity;
import com.belnenor.pangousa.fragments.QRAccessFragment;
import com.belnenor.pangousa.model.CouponSummary;
import com.belnenor.pangousa.model.MyReservation;
import com.belnenor.pangousa.ui.popups.FindMyCarPopup;
import com.belnenor.pangousa.utils.PangoServices;
import com.belnenor.pangousa.utils.ParknavLineManager;
import com.belnenor.pangousa.utils.BelnenorLogCat;
import com.belnenor.pangousa.utils.Util;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class MainActivity extends AppCompatActivity implements
		View.OnClickListener, PangoFragmentActivity, LocationListener,
		PangoData.OnUserInfoChangedListener, PangoServices.PangoModelListener,
		PangoServices.PangoServiceListener, OnMapReadyCallback,
		OnAvatarChangedListener, ParkingManager,
		PangoData.onSummaryChangedListener, GoogleMap.OnCameraChangeListener,
		ParknavLineManager.onParknavLineCompleteListener,
		FavoriteCouponsManager.FavoriteListChangeListener {
	private GoogleMap map;
	private ViewGroup popupLayer;
	private ViewGroup popupLayerQR;
	private ViewGroup popupLayerTransientQR;

	private ImageView fakeMarker;
	private View markerPopupLayer;
	private boolean isModalPopup;
	private Bitmap qrBmap;
	private FindMyCarPopup findMyCarPopup;
	private Marker fmcMarker;
	private boolean shouldShowPlatinumPopup;
	public static Context ctx;
	public static QRAccessFragment qrAccessFragment;

	@Override
	public void showMarkerPopup(final View deviceLocationBtn, final int resId) {
		showMarkerPopup(deviceLocationBtn, resId, false, 0);
	}

	@Override
	public void showMarkerPopup(final View deviceLocationBtn, final int resId, final boolean isModarPopup) {
		showMarkerPopup(deviceLocationBtn, resId, isModarPopup, 0);
	}

	@Override
	public void showMarkerPopup(final View deviceLocationBtn, final int resId, final long delay) {
		showMarkerPopup(deviceLocationBtn, resId, false, delay);
	}

	@Override
	public void showMarkerPopup(final View deviceLocationBtn, final int resId, final boolean isModarPopup, final long delay) {
		// The other popup layers are hidden first, so only the marker popup is shown.
		hideCouponLayer();
		hideQRLayer();
		hideTransientQRLayer();
		fakeMarker.setImageResource(resId);
		isModalPopup = isModarPopup;
	}

	@Override
	public void hideMarkerPopup() {
		markerPopupLayer.setVisibility(View.GONE);
		if (findMyCarPopup != null) {
			if (fmcMarker != null)
				fmcMarker.showInfoWindow();
			findMyCarPopup = null;
			if (shouldShowPlatinumPopup)
				showPlatinumPopup();
		}
		// The platinum popup runs only when a find-my-car popup was open. Either way the request
		// is cleared, so it never carries over to a later hide.
		shouldShowPlatinumPopup = false;
	}

	private void showSmallCoupon(final CouponSummary coupon) {

		// Shows and opens are reported with distinct values, "0" here and "1" when the coupon is
		// opened.
		PangoServices.reportClick(coupon.CouponId, "0");

		hideCouponLayer();
		popupLayer.setVisibility(View.VISIBLE);

		final View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				PangoServices.reportClick(coupon.CouponId, "1");

				// Opening a coupon's details also marks it as a favorite.
				FavoriteCouponsManager.setFavorite(coupon.CouponId, true);

				CouponFragment couponFragment = new CouponFragment();
				Bundle bundle = new Bundle();
				bundle.putString("couponImageLink", coupon.ImageLink);
				bundle.putString("couponImage", coupon.ImageUrl);
				bundle.putString("couponTitle", coupon.Title);
				bundle.putString("couponSubtitle", coupon.SubTitle);
				bundle.putString("couponDescription", coupon.Description);
				bundle.putString("couponBarcode", coupon.Barcode);
				bundle.putString("couponId", coupon.CouponId);
				bundle.putInt("coupontype", coupon.CouponTypeId);
				bundle.putString("couponname", coupon.NameCoupon);
				bundle.putString("couponaddress", coupon.Address);
				bundle.putString("couponlink", coupon.Link);
				bundle.putString("couponlinktext", coupon.LinkText);
				bundle.putString("couponcontact", coupon.Contact);
				bundle.putString("couponschedule", coupon.Schedule);
				bundle.putString("couponbuttonlink", coupon.ButtonLink);
				bundle.putString("couponpromotext", coupon.PromoText);

				couponFragment.setArguments(bundle);
				addSimpleFragment(couponFragment, R.string.coupon_detail_title, 0);
			}
		};

		// With a root given, inflate attaches the layout to popupLayer and returns popupLayer
		// itself. The lookups below therefore search the whole layer.
		View popupView = View.inflate(this, R.layout.popup_coupon_small, popupLayer);
		TextView couponTitle = (TextView) popupView.findViewById(R.id.couponTitle);
		TextView couponSubtitle = (TextView) popupView.findViewById(R.id.couponSubtitle);
		ImageView couponImage = (ImageView) popupView.findViewById(R.id.couponImage);
		ImageView favorite = (ImageView) popupView.findViewById(R.id.favorite);

		popupView.findViewById(R.id.smallPopupContainer).setOnClickListener(listener);
		couponTitle.setOnClickListener(listener);
		couponSubtitle.setOnClickListener(listener);
		favorite.setImageDrawable(getResources().getDrawable(
				FavoriteCouponsManager.isFavorite(coupon.CouponId) ? R.drawable.stared : R.drawable.empty_star));
		// The coupon id travels in the view tag, so the listener reads it from the tapped view.
		favorite.setTag(coupon.CouponId);
		favorite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String couponId = v.getTag().toString();
				boolean isFavorite = FavoriteCouponsManager.isFavorite(couponId);
				ImageView favorite = (ImageView) v;
				FavoriteCouponsManager.setFavorite(couponId, !isFavorite);
				// The icon follows the new state, which is the inverse of isFavorite read before
				// the toggle.
				favorite.setImageDrawable(getResources().getDrawable(
						!isFavorite ? R.drawable.stared : R.drawable.empty_star));
			}
		});
		couponTitle.setText(coupon.NameCoupon);
		couponSubtitle.setText(coupon.Title + " - " + coupon.SubTitle);
		// Surrounding spaces are trimmed and inner spaces encoded for the URL, so "a b.png"
		// becomes "a%20b.png". If loading fails, flag_empty is shown.
		Glide.with(this).load(coupon.BusinessLogoUrl.trim().replace(" ", "%20")).error(R.drawable.flag_empty).into(couponImage);

		Animation anim = AnimationUtils.loadAnimation(this, R.anim.slide_in_top);
		popupView.startAnimation(anim);
	}

	private void showSmallTransientQRItem(final MyReservation qr) {
		// Builds the QR bitmap off the UI thread and shows it with the logo merged in
		class ShowQRAsyncTask extends AsyncTask<String, Void, Bitmap> {

			private final MainActivity mainActivity;
			private final int width;
			private final int height;
			private final String codeQR;
			private final ImageView ivQRPass;
			private final ImageView ivQRPermit;

			ShowQRAsyncTask(MainActivity mainActivity, int width, int height, String codeQR,
							LinearLayout lyPid, ImageView ivQRPass, ImageView ivQRPermit) {
				this.mainActivity = mainActivity;
				this.width = width;
				this.height = height;
				this.codeQR = codeQR;
				this.ivQRPass = ivQRPass;
				this.ivQRPermit = ivQRPermit;
			}

			@Override
			protected Bitmap doInBackground(String... strings) {
				return mainActivity.showQR(width, height, codeQR);
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				// When encoding failed, the image views are left as they were.
				if (bitmap == null)
					return;
				// The raw code is kept in qrBmap so a later popup can skip re-encoding.
				mainActivity.qrBmap = bitmap;
				BitmapFactory.Options bo = new BitmapFactory.Options();
				// The logo is scaled to 73x73 px before being merged with the 600x600 code.
				Bitmap smallQR = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(mainActivity.getResources(), R.drawable.logo_qr, bo), 73, 73, true);
				Bitmap merged = Util.mergeBitmaps(smallQR, bitmap);
				ivQRPass.setImageBitmap(merged);
				ivQRPermit.setImageBitmap(merged);
			}
		}

		int permitId = qr == null ? 0 : qr.getPermitId();
		int permitInLayerId = 0;
		// Any tag that does not parse as an integer leaves permitInLayerId at 0, so neither
		// early-return guard can match it.
		try {
			if (popupLayerTransientQR != null && popupLayerTransientQR.getTag() != null)
				permitInLayerId = Integer.parseInt("" + popupLayerTransientQR.getTag());
		} catch (Exception e) {
		}

		if (popupLayerTransientQR != null && popupLayerTransientQR.getTag() != null &&
				permitId != 0 && permitId == permitInLayerId && popupLayerTransientQR.getVisibility() == View.VISIBLE)
			return;
		if (popupLayerTransientQR != null && popupLayerTransientQR.getTag() != null &&
				permitId == 0 && permitInLayerId == -1 && popupLayerTransientQR.getVisibility() == View.VISIBLE) {
			return;
		}

		hideTransientQRLayer();
		popupLayerTransientQR.setVisibility(View.VISIBLE);
		// The tag records what this layer now shows, either the permit id or -1 for no
		// reservation. The guards above compare against it on the next call.
		popupLayerTransientQR.setTag(qr != null ? qr.getPermitId() : -1);

		SimpleDateFormat sdf = new SimpleDateFormat(Util.getFormatDateTime(), Util.getLocaleDate());
		// Start and end are epoch milliseconds, and they are printed in UTC rather than device
		// time.
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		View popupView = View.inflate(this, R.layout.popup_transient_qr, popupLayerTransientQR);
		TextView cityZone = (TextView) popupView.findViewById(R.id.tvCityZone);
		TextView reservation = (TextView) popupView.findViewById(R.id.tvReservation);
		TextView date = (TextView) popupView.findViewById(R.id.tvDate);
		ImageView qrBigCode = (ImageView) popupView.findViewById(R.id.ivQRPass);
		ImageView qrSmallCode = (ImageView) popupView.findViewById(R.id.ivQRPermit);
		TextView tvRegistrationTitle = (TextView) popupView.findViewById(R.id.tvRegistrationTitle);
		TextView tvRegistration = (TextView) popupView.findViewById(R.id.tvRegistration);
		TextView tvTextPass = (TextView) popupView.findViewById(R.id.tvTextPass);
		LinearLayout btnSpan = (LinearLayout) popupView.findViewById(R.id.btnSpan);
		LinearLayout lyReservation = (LinearLayout) popupView.findViewById(R.id.lyReservation);
		LinearLayout lyPid = (LinearLayout) popupView.findViewById(R.id.lyPid);
		LinearLayout lyScan = (LinearLayout) popupView.findViewById(R.id.lyScan);

		LinearLayout lyTopUp = (LinearLayout) popupView.findViewById(R.id.lyTopUp);
		Button btnTopUp = (Button) popupView.findViewById(R.id.btnTopUp);
		btnSpan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BelnenorLogCat.v("Pango", "btnSpan setOnClickListener");
			}
		});

		// Taps are routed by which section is visible. The pass section goes to wallet top-up when
		// the top-up row shows, otherwise to the pass. The scan section goes to payment, and a
		// reservation goes to QR access.
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (lyPid.getVisibility() == View.VISIBLE) {
					if (lyTopUp.getVisibility() == View.VISIBLE) {
						goToWalletSettings(true, getString(R.string.select_fund_wallet));
					} else
						goToPid();
				} else if (lyScan.getVisibility() == View.VISIBLE) {
					goToPayFragment();
				} else if (qr != null) {
					goToQRAccess(qr);
				}
			}
		};
		popupView.setOnClickListener(listener);

		if (qr != null) {
			lyPid.setVisibility(View.GONE);
			lyScan.setVisibility(View.GONE);
			lyReservation.setVisibility(View.VISIBLE);
			if (qrBmap == null) {
				// An encode is started only when no bitmap is cached. Otherwise only the permit
				// image is filled from the cached bitmap.
				new ShowQRAsyncTask(this, 600, 600, qr.QRCode, lyPid, qrBigCode, qrSmallCode).execute();
			} else {
				BitmapFactory.Options bo = new BitmapFactory.Options();
				Bitmap smallQR = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.logo_qr, bo), 73, 73, true);
				Bitmap bitmap = Util.mergeBitmaps(smallQR, qrBmap);
				qrSmallCode.setImageBitmap(bitmap);
			}

			cityZone.setText(qr == null ? "" : qr.ZoneName);
			date.setText(qr == null || !qr.Parked ? "" : getString(R.string.from) + ": " + sdf.format(new Date(qr.getStart())).toUpperCase() + "\n" + getString(R.string.end) + ": " + sdf.format(new Date(qr.getEnd())).toUpperCase());
			reservation.setText(Html.fromHtml(Util.getLocalizedMessages(this, "PangoPermit_ShortDescription")));

			cityZone.setVisibility(TextUtils.isEmpty(cityZone.getText().toString()) ? View.GONE : View.VISIBLE);
			date.setVisibility(TextUtils.isEmpty(date.getText().toString()) ? View.GONE : View.VISIBLE);


		} else if (PangoData.getPangoUser().canPark == 1 && !PangoData.getPangoUser().carsStatus.isEmpty()) {
			lyPid.setVisibility(View.VISIBLE);
			lyScan.setVisibility(View.GONE);
			lyReservation.setVisibility(View.GONE);
			String tvTextString = Util.getLocalizedMessages(this, "PangoPass_ShortDescription");
			int numberVehiclesActiveInPark = PangoData.getCarsParked().size();

			// The top-up prompt shows only for payment method 1, with no car parked and a balance
			// below 10.0. The pass QR is made INVISIBLE rather than GONE, so it keeps its space in
			// the layout.
			if (PangoData.getPangoUser().defaultPaymentMethod == 1 && numberVehiclesActiveInPark <= 0 && PangoData.getPangoUser().balance < 10.0) {
				// The 10.0 threshold is formatted as "10.00" before the currency symbol is added.
				String amount = Util.addCurrencySymbol(String.format("%.2f", 10.0));
				tvTextString = Util.getLocalizedMessages(this, "PangoPass_NotEnoughBalance");
				// Both placeholder spellings are accepted: "_AMOUNT_" is first rewritten to
				// "<AMOUNT>", and then that is replaced by the amount.
				tvTextString = tvTextString.replace("_AMOUNT_", "<AMOUNT>").replace("<AMOUNT>", amount);
				tvTextString = "<br><br><p style='color: #FF0000;'>" + tvTextString + "</p>";
				lyTopUp.setVisibility(View.VISIBLE);
				qrBigCode.setVisibility(View.INVISIBLE);
				btnTopUp.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						goToWalletSettings(true, getString(R.string.select_fund_wallet));
					}
				});
			} else {
				lyTopUp.setVisibility(View.GONE);
				qrBigCode.setVisibility(View.VISIBLE);
			}

			tvTextPass.setText(Html.fromHtml(tvTextString));
			// A new pid is generated, and its QR rebuilt, every time this popup is built.
			String pid = Util.generatePid();
			new ShowQRAsyncTask(this, 600, 600, pid, lyPid, qrBigCode, qrSmallCode).execute();

		} else {
			lyPid.setVisibility(View.GONE);
			lyScan.setVisibility(View.VISIBLE);
			lyReservation.setVisibility(View.GONE);

			tvRegistrationTitle.setText(Html.fromHtml(Util.getLocalizedMessages(this, "PangoBanner_RegistrationTitle")));
			// The case of canPark == 1 with cars present never reaches here, because the branch
			// above handles it. So each of these three messages covers one of the remaining
			// combinations.
			if (PangoData.getPangoUser().canPark != 1 && PangoData.getPangoUser().carsStatus.isEmpty())
				tvRegistration.setText(Html.fromHtml(Util.getLocalizedMessages(this, "PangoBanner_RegistrationDesc")));
			else if (PangoData.getPangoUser().canPark == 1 && PangoData.getPangoUser().carsStatus.isEmpty())
				tvRegistration.setText(Html.fromHtml(Util.getLocalizedMessages(this, "PangoBanner_RegistrationDescNotVehicle")));
			else if (PangoData.getPangoUser().canPark != 1 && !PangoData.getPangoUser().carsStatus.isEmpty())
				tvRegistration.setText(Html.fromHtml(Util.getLocalizedMessages(this, "PangoBanner_RegistrationDescNotPaymentMethod")));

			LinearLayout.OnClickListener onClickListener = new LinearLayout.OnClickListener() {
				@Override
				public void onClick(View v) {
					goToPayFragment();
				}
			};
			tvRegistrationTitle.setOnClickListener(onClickListener);
			tvRegistration.setOnClickListener(onClickListener);
		}
	}

	/**
	 * Runs on the AsyncTask background thread. It returns a width x height RGB_565 bitmap, or null
	 * if encoding fails for any reason. A margin of 1 keeps a one-module quiet zone around the
	 * code.
	 */
	final Bitmap showQR(int width, int height, String text) {
		try {
			new QRCodeWriter();
			try {
				Map<EncodeHintType, Object> hints = new HashMap<>();
				hints.put(EncodeHintType.MARGIN, new Integer(1));

				MultiFormatWriter writer = new MultiFormatWriter();
				String finalData = new String(text.getBytes("UTF-8"), "UTF-8");
				BitMatrix bm = writer.encode(finalData, BarcodeFormat.QR_CODE, width, height, hints);

				Bitmap mImageBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
				for (int i = 0; i < width; i++) {
					for (int j = 0; j < height; j++) {
						// BitMatrix.get takes (x, y), so i walks columns and j walks rows,
						// matching setPixel.
						mImageBitmap.setPixel(i, j, bm.get(i, j) ? Color.BLACK : Color.WHITE);
					}
				}
				return mImageBitmap;
			} catch (WriterException e) {
				e.printStackTrace();
			}

		} catch (Exception ex) {
			Log.e("QrGenerate", ex.getMessage());
		}
		return null;
	}

	private void showSmallQRItem(final MyReservation qr) {
		hideQRLayer();
		popupLayerQR.setVisibility(View.VISIBLE);

		SimpleDateFormat sdf = new SimpleDateFormat(Util.getFormatDateTime());
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		View popupView = View.inflate(this, R.layout.popup_qr_small, popupLayerQR);
		TextView cityZone = (TextView) popupView.findViewById(R.id.tvCityZone);
		TextView reservation = (TextView) popupView.findViewById(R.id.tvReservation);
		TextView date = (TextView) popupView.findViewById(R.id.tvDate);

		popupView.findViewById(R.id.smallQRPopupContainer).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The fragment is kept in the static qrAccessFragment field before being added.
				qrAccessFragment = new QRAccessFragment();
				Bundle bundle = new Bundle();
				bundle.putBoolean("qrAccount", false);
				bundle.putString("qrZoneName", qr.ZoneName);
				bundle.putString("qrTitle", getString(R.string.pango_permit));
				// An empty permit description falls back to the localized long pass description.
				bundle.putString("qrDescription", TextUtils.isEmpty(qr.Description) ? Util.getLocalizedMessages(ctx, "PangoPass_LongDescription") : qr.Description);
				bundle.putString("qrReservation", getString(R.string.from) + ": " + sdf.format(new Date(qr.getStart())).toUpperCase() + "\n" + getString(R.string.end) + ": " + sdf.format(new Date(qr.getEnd())).toUpperCase());
				bundle.putString("qrCode", qr.QRCode);
				bundle.putInt("qrPermitId", qr.PermitId);
				bundle.putBoolean("allowExtension", qr.isAllowExtension());
				bundle.putBoolean("allowModifyRequest", qr.isAllowModifyRequest());
				// The whole reservation is also passed to the fragment as Gson JSON.
				bundle.putString("permitObject", new Gson().toJson(qr));
				qrAccessFragment.setArguments(bundle);
				addSimpleFragment(qrAccessFragment, R.string.pango_permit, R.drawable.qr_text_head);
			}
		});

		cityZone.setText(qr.ZoneName);
		// Without Parked, the date line is left empty and the reservation text says there are
		// none.
		reservation.setText(getString(qr.Parked ? R.string.next_reservation_here : R.string.no_reservations));
		date.setText(qr.Parked ? (getString(R.string.from) + ": " + sdf.format(new Date(qr.getStart())).toUpperCase() + "\n" + getString(R.string.end) + ": " + sdf.format(new Date(qr.getEnd())).toUpperCase()) : "");

		Animation anim = AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom);
		popupView.startAnimation(anim);
	}

}
