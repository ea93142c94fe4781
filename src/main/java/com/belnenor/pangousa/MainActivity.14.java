package com.belnenor.pangousa;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.Fragment;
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
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.belnenor.pangousa.app.FavoriteCouponsManager;
import com.belnenor.pangousa.app.OnAvatarChangedListener;
import com.belnenor.pangousa.app.PangoApplication;
import com.belnenor.pangousa.app.PangoData;
import com.belnenor.pangousa.app.ParkingManager;
import com.belnenor.pangousa.fragments.AccountFragment;
import com.belnenor.pangousa.fragments.PangoFragmentActivity;
import com.belnenor.pangousa.fragments.PaymentInfoFragment;
import com.belnenor.pangousa.fragments.WalletSettingsFragment;
import com.belnenor.pangousa.model.CCInfo;
import com.belnenor.pangousa.model.CitiesZonesXY;
import com.belnenor.pangousa.model.Coordinates;
import com.belnenor.pangousa.model.CouponSummary;
import com.belnenor.pangousa.model.SectionPolygon;
import com.belnenor.pangousa.model.SpacePolygon;
import com.belnenor.pangousa.model.ZonePolygon;
import com.belnenor.pangousa.utils.AlertUtil;
import com.belnenor.pangousa.utils.PangoServices;
import com.belnenor.pangousa.utils.ParknavLineManager;
import com.belnenor.pangousa.utils.BelnenorLogCat;
import com.belnenor.pangousa.utils.Util;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MainActivity extends AppCompatActivity implements
        View.OnClickListener,
        PangoFragmentActivity,
        LocationListener,
        PangoData.OnUserInfoChangedListener,
        PangoServices.PangoModelListener,
        PangoServices.PangoServiceListener,
        OnMapReadyCallback,
        OnAvatarChangedListener,
        ParkingManager,
        PangoData.onSummaryChangedListener,
        GoogleMap.OnCameraChangeListener,
        ParknavLineManager.onParknavLineCompleteListener,
        FavoriteCouponsManager.FavoriteListChangeListener
{
	public static WalletSettingsFragment walletSettingsFragment;
	public static Context ctx;

	private GoogleMap map;

	public PaymentInfoFragment paymentInfoFragment;


	/**
	 * mostrar dialog para ofrecer recargar la wallet
	 */
	private boolean checkFillWallet() {
		// The prompt text is the two settings joined together. The dialog appears only when that
		// text is non-empty and the user has no wallet account (AccountId 0).
		String walletAsk=PangoData.getPangoUser().getSettingValue("ask_for_wallet1")+
				PangoData.getPangoUser().getSettingValue("ask_for_wallet2");
		
		if (!TextUtils.isEmpty(walletAsk) && PangoData.getPangoUser().walletInfo.AccountId==0) {
			if (Util.shouldShowWalletAlert(getApplicationContext())) {
				AlertUtil.getDecoratedDialog(this, 1, R.string.in_app_reminder_title, walletAsk, false, R.string.ok, null, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						paymentInfoFragment = new PaymentInfoFragment();
						addSimpleFragment(paymentInfoFragment, R.string.add_payment_title, R.drawable.pay_icon_head);
					}
				}, null, null, false).show();
				// False means a reminder dialog was shown. True means nothing was shown.
				return false;
			}
		}
		return true;
	}

	/**
	 * mostrar dialog para pedir email y nombre del usuario
	 */
	private boolean checkFillEmail() {
		// The prompt is considered only if the email, first name or last name is empty, and it is
		// shown only when the configured text is non-empty.
		if (TextUtils.isEmpty(PangoData.getPangoUser().email) 
				|| TextUtils.isEmpty(PangoData.getPangoUser().first_name)
				|| TextUtils.isEmpty(PangoData.getPangoUser().last_name)) {
			String emailAsk=PangoData.getPangoUser().getSettingValue("ask_for_email1")+
					PangoData.getPangoUser().getSettingValue("ask_for_email2");
			if (!TextUtils.isEmpty(emailAsk)) {
				if (Util.shouldShowEmailAlert(getApplicationContext())) {
					AlertUtil.getDecoratedDialog(this, 1, R.string.in_app_reminder_title, emailAsk, false, R.string.ok, null, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
							AccountFragment fragment = new AccountFragment();
							Bundle args = new Bundle();
							args.putInt("title", R.string.my_account);
							args.putInt("icon", R.drawable.user_icon_off);
							fragment.setArguments(args);
							addFragment(fragment);
						}
					}, null, null, false).show();
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * mostrar dialog para pedir zip code
	 */
	private boolean checkFillZipCode() {
		String zipCodeAsk=getString(R.string.zip_code_empty);
		// The zip code text comes from resources, so only the empty zip code and the suppression
		// check decide whether the dialog appears.
		if (TextUtils.isEmpty(PangoData.getPangoUser().zip_code)) {
			if (Util.shouldShowZipCodeAlert(getApplicationContext())) {
				AlertUtil.getDecoratedDialog(this, 1, R.string.in_app_reminder_title, zipCodeAsk, false, R.string.ok, null, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						AccountFragment fragment = new AccountFragment();
						Bundle args = new Bundle();
						args.putInt("title", R.string.my_account);
						args.putInt("icon", R.drawable.user_icon_off);
						fragment.setArguments(args);
						addFragment(fragment);
					}
				}, null, null, false).show();
				return false;
			}
		}
		return true;
	}

	/**
	 * mostrar dialog para autorizacion de notificaciones
	 */
	public void askForNotificationPermissions() {
        boolean notificationsEnabled = areNotificationsEnabled();
		if (!notificationsEnabled) {
            if (Util.shouldShowNotificationsAlert(MainActivity.this)) {
				AlertUtil.getDecoratedDialog(this, 1, R.string.notifications_disabled, R.string.enable_notifications, true, R.string.go_settings, R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						// The flag is set only when the user chooses to go to settings. Cancelling
						// leaves it unchanged.
						PangoData.setAskNotif("1");
						showNotificationsSettingsAlert(MainActivity.this);
					}
				}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				}, true).show();
			}
        }
    }
	
	public boolean areNotificationsEnabled() {
        boolean areNotificationsEnabled=true;
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android O the platform NotificationManager answers directly. Older versions go
        // through NotificationManagerCompat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            areNotificationsEnabled = notificationManager.areNotificationsEnabled();
        } else {
            if (!NotificationManagerCompat.from(getApplicationContext()).areNotificationsEnabled()) {
            	areNotificationsEnabled=false;
            }
        }
        return areNotificationsEnabled;
    }
	
	public void showNotificationsSettingsAlert(Context context) {
        Intent intent = new Intent();

        // This action and EXTRA_APP_PACKAGE are used only on O and later. Older versions replace
        // the action with the app details screen, addressed by a "package:" URI.
        intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        } else {
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
        }
        context.startActivity(intent);
    }

	/**
	 * mostrar dialog para cambios en los terminos y condiciones
	 */
	private boolean checkReadNewTerms() {
		String alreadyShow=Util.getShowPopupTerms(ctx);
		if ("1".equalsIgnoreCase(alreadyShow)) {
			return true;
		}
		
		String newTerms= getString(R.string.new_terms_description);
		// Only the login country "ES" gets the Spanish description. Every other value falls back
		// to the default text.
		if ("ES".equals(PangoData.getLoginCountry())) {
			newTerms= getString(R.string.new_terms_description_es);
		}
		// The flag is saved before the dialog is shown, so the terms notice appears only once even
		// if the user leaves without tapping anything. This method always returns true, so it
		// never stops the checks that follow it.
		Util.setShowPopupTerms(ctx, "1");

		// The title is a format string filled with the application version.
		String title=String.format(getString(R.string.new_terms_title), PangoApplication.appVersion);
		DialogInterface.OnClickListener lsi=new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		};
		// The link button opens the terms URL from the user's system information in WebActivity.
		DialogInterface.OnClickListener lya=new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Intent termsIntent= new Intent(MainActivity.this, WebActivity.class);
				termsIntent.putExtra("url", PangoData.getPangoUser().sysInformation.TermsOfServiceURL);
				startActivity(termsIntent);
			}
		};
		AlertUtil.getDecoratedDialogNewTerms(this, R.string.app_name, title, newTerms, R.string.new_terms_link , true,
				R.string.ok, lsi, lya, null, null).show();																						
		return true;
	}

	/**
	 * mostrar dialog para advertir el cambio en la fuente de pago
	 */
	private boolean checkWalletSource() {
		// No funding source warning is shown while wallet alerts are suppressed, or when there is
		// no wallet account or it is inactive.
		if (!Util.shouldShowWalletAlert(getApplicationContext())) {
			return true;
		}
		if (PangoData.getPangoUser().walletInfo.AccountId==0 || !PangoData.getPangoUser().walletInfo.Active) {
			return true;
		}

		// 1 = tarjeta de credito, 2 = PayPal, 3 = Venmo
		if (PangoData.getPangoUser().walletInfo.PaymentMethod == 1) {
			if (PangoData.getPangoUser().ccInfo!= null) {
				for (CCInfo cci : PangoData.getPangoUser().ccInfo) {
					if (cci != null) {
						if (!TextUtils.isEmpty(cci.last_4_digits)) {
							// Only a card with non-empty last_4_digits counts as a match for the
							// wallet token. If no card or account matches, or PaymentMethod is any
							// other value, the alert below is shown.
							if (cci.tokenId == PangoData.getPangoUser().walletInfo.TokenId) {
								return true;
							}
						}
					}
				}
			}
		} else if (PangoData.getPangoUser().walletInfo.PaymentMethod == 2) {
			if (PangoData.getPangoUser().paypalInfo!= null && PangoData.getPangoUser().walletInfo.TokenId == PangoData.getPangoUser().paypalInfo.Id) {
				return true;
			}
		} else if (PangoData.getPangoUser().walletInfo.PaymentMethod == 3) {
			if (PangoData.getPangoUser().venmoInfo!= null && PangoData.getPangoUser().walletInfo.TokenId == PangoData.getPangoUser().venmoInfo.Id) {
				return true;
			}
		}

		AlertUtil.getDecoratedDialog(this, 1, R.string.app_name, R.string.wallet_new_funding_source, false, R.string.ok, null, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				walletSettingsFragment = new WalletSettingsFragment();
				addSimpleFragment(walletSettingsFragment,R.string.wallet_settings, 0);
			}
		}, null, null, false).show();
		return false;
	}

	/**
	 * These lists are static, so every instance of the activity shares them, and each rebuild
	 * replaces them for all of them.
	 */
	private static ArrayList<ZonePolygon> zonesXY;
    private static ArrayList<SectionPolygon> sectionsXY;
    private static ArrayList<SpacePolygon> spacesXY;

	private static ArrayList<PolygonOptions> drawZonesXY;
    private static ArrayList<PolygonOptions> drawSectionsXY;
    private static ArrayList<PolygonOptions> drawSpacesXY;

	private static ArrayList<Polygon> polygonsZones;
    private static ArrayList<Polygon> polygonsSections;
    private static ArrayList<Polygon> polygonsSpaces;

	/**
	 * This method rebuilds the zone, section and space lists from PangoData.citiesZonesXY and then
	 * turns them into polygon options. Null cities and shapes are skipped, as are shapes with no
	 * coordinates, and null points are dropped.
	 */
	private void drawZonesXY() {
        try{
            ArrayList<Double> longitude = new ArrayList<>();
            ArrayList<Double> latitude = new ArrayList<>();
            ArrayList<String> verifyPolygon= new ArrayList<>();

			zonesXY = new ArrayList<>();
			sectionsXY = new ArrayList<>();
			spacesXY = new ArrayList<>();

			for (CitiesZonesXY cityZone : PangoData.citiesZonesXY) {
				if(cityZone != null){
					// Sections and spaces are read only inside this check, so a city with no zones
					// contributes none of them, even if it has some.
					if (!cityZone.getZones().isEmpty()) {
						for (ZonePolygon zonePolygon : cityZone.getZones()) {
							if (zonePolygon != null && !zonePolygon.getCoordinates().isEmpty()) {
								ArrayList<Coordinates> listCoordinates = new ArrayList<>();
								for (Coordinates coordinates : zonePolygon.getCoordinates() ) {
									if (coordinates != null) {
										listCoordinates.add(coordinates);
									}
								}
								// Each copy carries the city id and city name of its parent entry.
								zonesXY.add(new ZonePolygon(zonePolygon.getZoneId(), zonePolygon.getNameZone(), zonePolygon.getZoneCode(), listCoordinates, cityZone.getCityId(),
										cityZone.getNameCity(), new PolygonOptions(), zonePolygon.getBorderColor(), zonePolygon.getFilledColor(), zonePolygon.getSelectedColor(),
										zonePolygon.getParkingType(), zonePolygon.isHideOnPay()));
							}
						}
						for (SectionPolygon sectionPolygon : cityZone.getSections()) {
							if (sectionPolygon != null && !sectionPolygon.getCoordinates().isEmpty()) {
								ArrayList<Coordinates> listCoordinates = new ArrayList<>();
								for (Coordinates coordinates : sectionPolygon.getCoordinates() ) {
									if (coordinates != null) {
										listCoordinates.add(coordinates);
									}
								}
								sectionsXY.add(new SectionPolygon(sectionPolygon.getSectionId(), sectionPolygon.getNameSection(), sectionPolygon.getSectionCode(),
										sectionPolygon.getZoneId(), cityZone.getCityId(), cityZone.getNameCity(),
										sectionPolygon.getBorderColor(), sectionPolygon.getFilledColor(), sectionPolygon.getSelectedColor(), sectionPolygon.getParkingType(),
										sectionPolygon.isHideOnPay(), listCoordinates));
							}
						}

						for (SpacePolygon spacePolygon : cityZone.getSpaces()) {
							if (spacePolygon != null && !spacePolygon.getCoordinates().isEmpty()) {
								ArrayList<Coordinates> listCoordinates = new ArrayList<>();
								for (Coordinates coordinates : spacePolygon.getCoordinates() ) {
									if (coordinates != null) {
										listCoordinates.add(coordinates);
									}
								}
								spacesXY.add(new SpacePolygon(spacePolygon.getSpaceId(), spacePolygon.getNameSpace(), spacePolygon.getSpaceCode(),
										spacePolygon.getZoneId(), cityZone.getCityId(), cityZone.getNameCity(),
										spacePolygon.getBorderColor(), spacePolygon.getFilledColor(), spacePolygon.getSelectedColor(), spacePolygon.getParkingType(),
										spacePolygon.isHideOnPay(), listCoordinates));
							}
						}
					}
				}
			}


			// The option lists are rebuilt in the same order as the model lists, so index j in
			// each pair refers to the same shape.
			drawZonesXY = new ArrayList<>();
            if (zonesXY != null && zonesXY.size() > 0) {
                for (int j = 0; j < zonesXY.size(); j++) {
                    PolygonOptions zoneOption = new PolygonOptions();
                    ArrayList<Coordinates> coordinates = zonesXY.get(j).getCoordinates();
                    for (int i = 0; i < coordinates.size(); i++) {
                        zoneOption.add(new LatLng(coordinates.get(i).getLatitude(), coordinates.get(i).getLongitude()));
                    }
                    // The first point is added again at the end to close the ring. For example, a
                    // zone A, B, C, D is drawn as A, B, C, D, A.
                    zoneOption.add(new LatLng(coordinates.get(0).getLatitude(), coordinates.get(0).getLongitude()));
                    drawZonesXY.add(zoneOption);
                }
            }
            drawSectionsXY = new ArrayList<>();
            if (sectionsXY != null && sectionsXY.size() > 0) {
                for (int j = 0; j < sectionsXY.size(); j++) {
                    PolygonOptions sectionOption = new PolygonOptions();
                    ArrayList<Coordinates> coordinates = sectionsXY.get(j).getCoordinates();
                    // se omiten los puntos repetidos
                    ArrayList<String> verifyPoints= new ArrayList<>();
                    for(int i = 0; i < coordinates.size(); i++) {
                        if (!verifyPoints.contains(coordinates.get(i).getLatitude() + ", " + coordinates.get(i).getLongitude())) {
                            verifyPoints.add(coordinates.get(i).getLatitude() + ", " + coordinates.get(i).getLongitude());
                            sectionOption.add(new LatLng(coordinates.get(i).getLatitude(), coordinates.get(i).getLongitude()));
                        }
                    }
                    sectionOption.add(new LatLng(coordinates.get(0).getLatitude(), coordinates.get(0).getLongitude()));
                    drawSectionsXY.add(sectionOption);
                }
            }

			drawSpacesXY = new ArrayList<>();
            if (spacesXY != null && spacesXY.size() > 0) {
                for (int j = 0; j < spacesXY.size(); j++) {
                    PolygonOptions polygonOption = new PolygonOptions();
                    ArrayList<Coordinates> coordinates = spacesXY.get(j).getCoordinates();
                    for (int i = 0; i < coordinates.size(); i++) {
                        polygonOption.add(new LatLng(coordinates.get(i).getLatitude(), coordinates.get(i).getLongitude()));
                    }
                    polygonOption.add(new LatLng(coordinates.get(0).getLatitude(), coordinates.get(0).getLongitude()));
					drawSpacesXY.add(polygonOption);
                }
            }
        } catch (Exception e) {
            BelnenorLogCat.e("Pango", e.toString());
        }
    }

    /**
     * This needs the map, the three polygon lists and the option lists to be set. Otherwise the
     * exception is caught and logged, and nothing further is drawn.
     */
    private void drawZonesSectionsSpaces(Double lat, Double lng) {
		try {
			// Each old polygon is removed from the map before the lists are cleared. Clearing
			// first would drop the handles and leave the old shapes drawn under the new ones.
			for(Polygon polygon : polygonsZones){
				polygon.remove();
			}
			for(Polygon polygon : polygonsSections){
				polygon.remove();
			}
			for(Polygon polygon : polygonsSpaces){
				polygon.remove();
			}

			polygonsZones.clear();
			polygonsSections.clear();
			polygonsSpaces.clear();

            for (int i = 0; i < drawZonesXY.size(); i++) {
				// The stroke width is set on the shared options object, so every later redraw
				// reuses it.
				drawZonesXY.get(i).strokeWidth(2);
				Polygon polygon = map.addPolygon(drawZonesXY.get(i));
				polygonsZones.add(polygon);
            }
            for (int i = 0; i < drawSectionsXY.size(); i++) {
            	drawSectionsXY.get(i).strokeWidth(2);
            	Polygon polygon = map.addPolygon(drawSectionsXY.get(i));
				polygonsSections.add(polygon);
            }
            for (int i = 0; i < drawSpacesXY.size(); i++) {
				drawSpacesXY.get(i).strokeWidth(2);
				Polygon polygon = map.addPolygon(drawSpacesXY.get(i));
				polygonsSpaces.add(polygon);
            }

            // The shape at the given position is highlighted after every shape has been added.
            drawZoneSelected(lat, lng, true);
        } catch (Exception e) {
            BelnenorLogCat.e("Pango", e.toString());
        }
    }

	private List<Marker> couponsMarkers=new ArrayList<>();

	private HashMap<String, CouponSummary> couponsObject=new HashMap<>();

	public void addMarkerCoupon(final Context ctx, final CouponSummary couponSummary, final BitmapDrawable defaultImage) {
		try {
			// Coupons without a pin image URL get no marker.
			if (!TextUtils.isEmpty(couponSummary.PinImageURL)) {

				// The pin is loaded at the default image's intrinsic width in both dimensions, so
				// the loaded bitmap is square. Glide.with(this) ties the request to this
				// activity's lifecycle.
				Glide.with(this).asBitmap().load(couponSummary.PinImageURL).apply(new RequestOptions().override(defaultImage.getIntrinsicWidth(), defaultImage.getIntrinsicWidth())).into(new CustomTarget<Bitmap>() {
					@Override
					public void onLoadCleared(Drawable placeholder) {

					}

					@Override
					public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
						try {
							if (resource != null) {
								// A coupon with a latitude or longitude of exactly 0 gets no
								// marker.
								if (couponSummary.Lat != 0 && couponSummary.Lon != 0) {
									LatLng loc = new LatLng(couponSummary.Lat, couponSummary.Lon);
									Marker marker = map.addMarker(new MarkerOptions()
											.position(loc)
											.icon(BitmapDescriptorFactory.fromBitmap(
													createSingleImageFromMultipleImages(resource, defaultImage.getBitmap())
											))
									);
									couponsMarkers.add(marker);
									// The marker id is the key, so a tapped marker can be mapped
									// back to its coupon. The marker is tracked in both
									// collections.
									couponsObject.put(marker.getId(),couponSummary);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onLoadFailed(Drawable errorDrawable) {

					}
				});
			}
		} catch (Exception e) {
			BelnenorLogCat.e("Pango", e.toString());
		}
	}
}
