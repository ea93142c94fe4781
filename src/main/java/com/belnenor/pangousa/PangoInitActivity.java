/*
 * Runs the launch and login screen. It loads the per-country login configuration, fills a country
 * picker, and then either sends the user on to ChooseLoginActivity or, when a token is stored,
 * logs in silently and opens MainActivity. Without a token, location permission and a location fix
 * (or a 7-second timeout) come first; only then is getDataLogin requested, and its answer arrives
 * in onServiceSuccess. After PUT_LOGIN succeeds, the master data, mandatory-update and cities
 * requests are fired together, and each answer calls checkLoginDone, which navigates only once
 * every needed PangoData field is filled. State is shared through PangoData statics and the static
 * isCloseApp/isLogOut flags, which are read alongside MainActivity.homePressed.
 */
package com.belnenor.pangousa;

import android.Manifest;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.DrawableRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationListener;
import com.belnenor.pangousa.app.PangoApplication;
import com.belnenor.pangousa.app.PangoData;
import com.belnenor.pangousa.firebase.EventsFirebase;
import com.belnenor.pangousa.fragments.PayPermitFragment;
import com.belnenor.pangousa.model.CitiesZonesXY;
import com.belnenor.pangousa.model.City;
import com.belnenor.pangousa.model.Country;
import com.belnenor.pangousa.model.CountryInfo;
import com.belnenor.pangousa.model.DataLogin;
import com.belnenor.pangousa.model.MasterData;
import com.belnenor.pangousa.model.PangoServiceError;
import com.belnenor.pangousa.model.PangoUser;
import com.belnenor.pangousa.model.UpgradeVersion;
import com.belnenor.pangousa.model.interfaces.Parseable;
import com.belnenor.pangousa.ui.buttons.PangoButton;
import com.belnenor.pangousa.utils.AlertUtil;
import com.belnenor.pangousa.utils.ImageUtils;
import com.belnenor.pangousa.utils.PangoServices;
import com.belnenor.pangousa.utils.PangoServices.Services;
import com.belnenor.pangousa.utils.BelnenorLogCat;
import com.belnenor.pangousa.utils.UserLocation;
import com.belnenor.pangousa.utils.Util;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PangoInitActivity extends AppCompatActivity implements View.OnClickListener, PangoServices.PangoModelListener, PangoServices.PangoServiceListener, UserLocation.GooglePlayServiceResolver, LocationListener, ActivityCompat.OnRequestPermissionsResultCallback {

	/**
	 * Request code passed to startResolutionForResult and getErrorDialog, and matched again in
	 * onActivityResult.
	 */
	private static final int GOOGLE_PLAY_SERVICE_RESOLUTION = 9000;
	/**
	 * 7 seconds in milliseconds; after this delay the flow goes on with whatever
	 * UserLocation.currentLocation holds, even if no fix has arrived.
	 */
	private static final long LOCATION_TIMEOUT = 1000 * 7;
	private static final int LOCATION_PERMISSION_REQUEST = 1;
	/**
	 * Guards onLocationChanged so that getDataLogin is requested once, whether a real fix or the
	 * timeout arrives first.
	 */
	private boolean locationFound;
	/**
	 * Data URI of the launching intent, captured in clearNotification and handed to MainActivity
	 * through setData in goToMain; it stays null for a geofence launch.
	 */
	private Uri originalUri;
	private LinearLayout progressBar;
	/**
	 * After a legacy upgrade, AUTH_TYPE_PREF_KEY is reset to NONE (-1).
	 */
	private static class LegacyLoginPrefes {
		public static final String AUTH_TYPE_PREF_KEY = "auth_key";
		public static final int NONE = -1;
	}
	private Spinner flagLoginSpinner;
	private EditText codeFields[] = new EditText[4];
	private ImageView erronousCode;
	/**
	 * Set only when the mandatory-update answer is not "true", so a required update keeps
	 * checkLoginDone from ever navigating.
	 */
	private boolean updateChecked;
	/**
	 * Taken from the "FromGeofence" extra in onCreate or onNewIntent and forwarded to
	 * MainActivity.
	 */
	private boolean isFromGeofence;
	private List<Country> countriesInit;
	private TextView textCountry;
	private LinearLayout lyCountry;
	private ImageView imgFlag;
	/**
	 * While true, onServiceSuccess leaves the progress bar up, so the spinner stays visible across
	 * the silent-login chain; checkLoginDone resets it.
	 */
	private boolean isLoadinMasterData = false;
	private LinearLayout lyContainer;
	/**
	 * An empty value means no country has been picked yet; in that case the next button shows a
	 * prompt instead of moving on.
	 */
	private String codeCountrySelected = "";
	/**
	 * The login type of the selected country; checkIfUsa only auto-advances when it is 1.
	 */
	private int loginType = 1;
	private PangoButton nextButton;
	private boolean isMaintenance = false ;
	private LinearLayout socialPanelContainer;
	private ImageView pangoLogo;
	private RelativeLayout socialPanel;
	private View loginPanel;
	/**
	 * These three values are copied from the launch extras "action", "id" and "message", stay
	 * empty when absent, and are forwarded to both ChooseLoginActivity and MainActivity.
	 */
	private String notification_action = "";
	private String notification_message = "";
	private String notification_id = "";
	/**
	 * When true on resume, and the user is neither returning from home nor logged out, this screen
	 * finishes at once.
	 */
	public static boolean isCloseApp = false;
	/**
	 * Set by a server-side login rejection; onResume then reloads the country data and clears it.
	 */
	public static boolean isLogOut = false;

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(newBase);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
			// Theme and night mode are set before super.onCreate so that the first inflation
			// already uses them.
			setTheme(R.style.PangoAppTheme);
			AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
		super.onCreate(savedInstanceState);
			// Seeds UserLocation.currentLocation so that the location timeout has a last-known
			// location to pass on.
			setMyLastLocation();
		try {
			// Keeps the system screen brightness in PangoData; if the setting is missing, the
			// previous value stays.
			PangoData.brightness = Settings.System.getInt(
					getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS);
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		// Scans every launch extra, keeps the three notification keys and ignores the others.
		if (getIntent().getExtras() != null)
		for (String key : getIntent().getExtras().keySet()) {
			Object value = getIntent().getExtras().get(key);
			if (key.equals("action")) {
				notification_action = value.toString();
			} else if (key.equals("id")) {
				notification_id = value.toString();
			} else if(key.equals("message")){
				notification_message = value.toString();
			}
		}


		// TRY_AGAIN is read only on a fresh launch; on recreation the new instance keeps
		// isMaintenance false.
		if (savedInstanceState == null) {
			// isCloseApp is meant for a launcher screen left below the map; a new launch is not one.
			isCloseApp = false;
			Bundle extras = getIntent().getExtras();
			if (extras == null) {
				isMaintenance = false;
			} else {
				isMaintenance = extras.getBoolean("TRY_AGAIN", false);
			}
		}

			// Runs before setContentView so the layout inflates with the remapped Spanish
			// configuration.
			checkLanguage();
			setContentView(R.layout.activity_pango_init);

			pangoLogo = (ImageView) findViewById(R.id.pango_top_logo_img);
			// Uses the first two letters of the system language; es, ca, eu and gl all get the
			// Spanish welcome logo.
			String locale = Resources.getSystem().getConfiguration().locale.getLanguage().substring(0,2);
			if(locale.equalsIgnoreCase("es") || locale.equalsIgnoreCase("ca") || locale.equalsIgnoreCase("eu") || locale.equalsIgnoreCase("gl")) {
				pangoLogo.setImageResource(R.drawable.welcome_to_pango_es);
			}
			// INVISIBLE rather than GONE keeps the space of the powered-by area in the layout.
			if (getResources().getString(R.string.app_name).equals("Pango")) {
				getResources().getColor(R.color.blue_text);
				findViewById(R.id.powered_by_container).setVisibility(View.INVISIBLE);
			}

			findViewById(R.id.tryAgain).setOnClickListener(this);

		flagLoginSpinner = (Spinner) findViewById(R.id.flagLoginSpinner);



		textCountry = (TextView) findViewById(R.id.txtCountry);
		lyCountry = (LinearLayout) findViewById(R.id.lyCountry);
		imgFlag = (ImageView) findViewById(R.id.imgFlag);
		progressBar = (LinearLayout) findViewById(R.id.progressBar);
		socialPanelContainer = (LinearLayout) findViewById(R.id.socialPanelContainer);

		lyContainer = (LinearLayout) findViewById(R.id.lyContainer);
			nextButton = (PangoButton) findViewById(R.id.nextButton);
			loginPanel = findViewById(R.id.loginPanel);
			socialPanel = (RelativeLayout) findViewById(R.id.socialPanel);

			// A stored token means silent login: progress is shown and the social panel hidden
			// before any network answer.
			if (!(PangoData.getToken() == null)) {
		    	isLoadinMasterData = true;
		    	setProgressBar(true);
		    	socialPanelContainer.setVisibility(View.GONE);
		    }

			// At this point it only hides the keyboard.
			setViewsEnabled(false);

        progressBar.setVisibility(View.VISIBLE);

		// Copies the chosen country's name, code and login type into the fields that the next
		// button and checkIfUsa read.
		flagLoginSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				textCountry.setText(countriesInit.get(position).CountryName);
				codeCountrySelected = countriesInit.get(position).CountryCode;
				loginType = countriesInit.get(position).LoginType;
				// isDefaultState is set when the default country is chosen in code, and is cleared
				// on the next selection callback.
				if (isDefaultState) {
					isDefaultState = false;
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		lyContainer.setOnClickListener(this);
		lyCountry.setOnClickListener(this);
		nextButton.setOnClickListener(this);

		if (!(PangoData.getToken() == null)) {

			isLoadinMasterData = true;
			setProgressBar(true);

			// Logs in with the stored device token, or with an empty string when none is saved; in
			// this branch no location or data-login request is made.
			PangoServices.login(this,PreferenceManager.getDefaultSharedPreferences(this).getString("tokenDevice", ""));

		} else {

			// Without a token, location permission is needed first; when it is not granted,
			// onRequestPermissionsResult continues the flow.
			int permissionCheck = ContextCompat.checkSelfPermission(this,
					Manifest.permission.ACCESS_FINE_LOCATION);

				if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
					ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_REQUEST);
				} else {
					initLocationServices();
			}
		}
		flagLoginSpinner.getBackground().setColorFilter(getResources().getColor(R.color.gray_pango), PorterDuff.Mode.SRC_ATOP);

		Bundle extras = getIntent().getExtras();

		if (extras != null) {
			// A geofence launch cancels notification 1 and returns early, skipping URI capture,
			// keyboard hiding, the maintenance panel and the back-press callback below.
			if (extras.getBoolean("FromGeofence")) {
				isFromGeofence = true;
					((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).cancel(1);
				return;
			}else{
					// Captures the intent's data URI for MainActivity and cancels notification 1.
					clearNotification(getIntent());
				}
		} else {
			// The reminder notification opens this screen with its car URI and no extras.
			clearNotification(getIntent());
		}
			hideKeyboard();
		// A maintenance relaunch shows the retry panel instead of the social panel.
		if (isMaintenance) {
			loginPanel.setVisibility(View.VISIBLE);
			socialPanel.setVisibility(View.GONE);
		}

			// Back simply finishes this screen unless it is already finishing.
			getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
				@Override
				public void handleOnBackPressed() {
					if(!isFinishing()){
						finish();
					}
				}
			});

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// An empty result, as with a cancelled request, does nothing, so the location flow and the
		// data-login request never start from here. A denial is recorded in UserLocation, and the
		// flow still continues.
		if (grantResults.length > 0) {
			if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
				UserLocation.setRefusedLocationService(true);
			}
			initLocationServices();
		}
	}

	private void initLocationServices() {
		// When init returns false, neither a listener nor the timeout is set, so getDataLogin is
		// not requested on this path.
		if (UserLocation.init(this)) {
				UserLocation.getInstance().addOneTimeLocationListener(this);
			// Start timeout for locaton
			new Handler(getMainLooper()).postDelayed(new Runnable() {

				@Override
				public void run() {
					// The fallback passes the last known location, which may be null; the
					// locationFound guard in onLocationChanged prevents a second request.
					if (!locationFound && !isFinishing()) {
						onLocationChanged(UserLocation.currentLocation);
					}
				}
			}, LOCATION_TIMEOUT);
		}
	}

	@Override
	protected void onNewIntent(Intent newIntent) {
		super.onNewIntent(newIntent);
		Bundle extras = newIntent.getExtras();

		if (extras != null) {
			if (extras.getBoolean("FromGeofence")) {
				isFromGeofence = true;
					((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).cancel(1);
				}else{
					clearNotification(newIntent);
				}
		}
	}

	private void clearNotification(Intent intent) {
		// Overwritten even when the new intent carries no data, which leaves it null.
		originalUri = intent.getData();
			((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).cancel(1);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Finishes a screen that was left behind in the task, unless the user is coming back from
		// home or after a logout.
		if (isCloseApp && !MainActivity.homePressed && !isLogOut) {
			isCloseApp = false;
			finish();
			return;
		}
		// Coming back from home or after a logout reloads the country data; homePressed itself is
		// not reset here.
		if (MainActivity.homePressed || isLogOut) {
			isLogOut = false;
			socialPanelContainer.setVisibility(View.GONE);
				PangoServices.getDataLogin(Util.getMobileCountryCode(this), this);
			}
		}

	@Override
	protected void onPause() {
		// Nothing re-adds the listener in onResume, so after a pause only the timeout fallback can
		// still trigger getDataLogin.
		UserLocation.getInstance().removeLocationListener(this);
		super.onPause();
	}

	private boolean isDefaultState;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.nextButton:
				// Picks the first DataLogin whose country code matches the selection. When none
				// matches, selectedDataLogin keeps any earlier value and baseUrl is saved from
				// that value.
				if (codeCountrySelected.isEmpty()) {
					Dialog dialog = AlertUtil.getDecoratedDialog(this, 1, R.string.app_name, R.string.your_country, true, R.string.ok, null, null, null, null, false);
					dialog.show();
				} else {
					PangoData.setLoginType(loginType);
					PangoData.setLoginCountry(codeCountrySelected);
					if (PangoData.dataLogins != null && PangoData.dataLogins.size() > 0) {
						for (int x = 0; x < PangoData.dataLogins.size(); x++) {
							if (PangoData.dataLogins.get(x).countryInfo != null) {
								if (PangoData.dataLogins.get(x).countryInfo.CountryCode.equals(codeCountrySelected)) {
									PangoData.selectedDataLogin = PangoData.dataLogins.get(x);
									break;
								}
							}
						}
					}
					if (PangoData.selectedDataLogin != null) {
						PangoApplication.savePreference("baseUrl", PangoData.selectedDataLogin.BaseURL);
					}
					// This screen stays in the back stack here, unlike the automatic US path,
					// which finishes it.
					Intent intent = new Intent(this, ChooseLoginActivity.class);
					intent.putExtra("notification_action", notification_action);
					intent.putExtra("notification_message", notification_message);
					intent.putExtra("notification_id", notification_id);
					startActivity(intent);
				}
				break;
			case R.id.lyContainer:
				hideKeyboard();
				break;

			case R.id.lyCountry:
					// Matches the dropdown width to the country row before opening it in code.
					flagLoginSpinner.setDropDownWidth(lyCountry.getWidth());
				flagLoginSpinner.performClick();
				break;
			// Retry: leaves maintenance mode, restores the social panel and requests the login
			// configuration again.
			case R.id.tryAgain:
				isMaintenance = false;
				loginPanel.setVisibility(View.GONE);
				socialPanel.setVisibility(View.VISIBLE);
				setProgressBar(true);
				PangoServices.getDataLogin(Util.getMobileCountryCode(this), this);
				break;
		}
	}

	private void setViewsEnabled(boolean enable) {
		hideKeyboard();
	}

	@Override
	public synchronized void onLocationChanged(Location location) {
		if (!locationFound) {
			locationFound = true;
            PangoServices.getDataLogin(Util.getMobileCountryCode(this),this);
		}
	}

	@Override
	public void onServiceSuccess(Services serviceName, List<? extends Parseable> models) {
		if (!isFinishing()) {
			// During silent login the progress bar stays up; GET_DATA_LOGIN hides it again in its
			// own case.
			if (!isLoadinMasterData) {
				setProgressBar(false);
			}
			// A null model list from any service is treated as an unknown error and leads to the
			// retry panel.
			if (models == null) {
				PangoData.setTempPhone(null);
				loginPanel.setVisibility(View.VISIBLE);
				socialPanel.setVisibility(View.GONE);

				AlertUtil.getDecoratedDialog(this, 1, R.string.app_name, R.string.unknown_error, true, R.string.ok, null, null, null, null, false).show();
				return;
			}
			switch (serviceName) {
				case GET_DATA_LOGIN:
					setProgressBar(false);
					PangoData.dataLogins = (List<DataLogin>) models;


					// Builds a Country from each DataLogin that has countryInfo, skipping the
					// rest, so the picker can be shorter than dataLogins.
					List<Country> countries = new ArrayList<>();
						if (PangoData.dataLogins != null && PangoData.dataLogins.size() > 0) {
							for (int x = 0; x < PangoData.dataLogins.size(); x++) {
								if (PangoData.dataLogins.get(x).countryInfo != null) {
									CountryInfo infoCountry = PangoData.dataLogins.get(x).countryInfo;
									countries.add(new Country(infoCountry.getCountrFlagURL(), infoCountry.getCountryName(), infoCountry.getCountryPrefix(), infoCountry.getCountryCode(), infoCountry.getPaymentOption(), infoCountry.isDefault(), infoCountry.isShowState(), infoCountry.getLoginType()));
								}
							}
						}
						PangoData.countriesInit = countries;
						countriesInit = countries;
					flagLoginSpinner.setAdapter(new FlagsAdapterSocial(this, R.layout.dropdown_spinner, countriesInit));
					// Selects the first country flagged as default; without a token its type and
					// code are also stored in PangoData.
					for (int x = 0; x < countriesInit.size(); x++) {
						if (countriesInit.get(x).isDefault) {
							isDefaultState = true;
							flagLoginSpinner.setSelection(x, true);
							codeCountrySelected = countriesInit.get(x).CountryCode;
							loginType = countriesInit.get(x).LoginType;
							if (PangoData.getToken() == null) {
								PangoData.setLoginType(loginType);
								PangoData.setLoginCountry(codeCountrySelected);
							}
							break;
						}
					}

						// A token seen here comes from a later reload such as onResume or retry,
						// and starts the silent login. Without a token, a granted permission
						// together with a US match auto-advances; otherwise the social panel is
						// shown for manual choice.
						if (!isMaintenance) {

							if (!(PangoData.getToken() == null)) {
								isLoadinMasterData = true;
								setProgressBar(true);
								PangoServices.login(this, PreferenceManager.getDefaultSharedPreferences(this).getString("tokenDevice", ""));
						} else {
								int permissionCheck = ContextCompat.checkSelfPermission(this,
										Manifest.permission.ACCESS_FINE_LOCATION);
								if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
							if (checkIfUsa()) {
										if (PangoData.dataLogins != null && PangoData.dataLogins.size() > 0) {
											// This loop has no break, so the last DataLogin with
											// country code US wins, unlike the next button, which
											// takes the first.
											for (int x = 0; x < PangoData.dataLogins.size(); x++) {
												if (PangoData.dataLogins.get(x).countryInfo != null) {
													if (PangoData.dataLogins.get(x).countryInfo.CountryCode.equals("US")) {
														PangoData.selectedDataLogin = PangoData.dataLogins.get(x);
													}
												}
											}
										}
										if (PangoData.selectedDataLogin != null) {
											PangoApplication.savePreference("baseUrl", PangoData.selectedDataLogin.BaseURL);
										}
								Intent intent = new Intent(this, ChooseLoginActivity.class);
										intent.putExtra("notification_action", notification_action);
										intent.putExtra("notification_message", notification_message);
										intent.putExtra("notification_id", notification_id);
										startActivity(intent);
								finish();
							} else {
										socialPanelContainer.setVisibility(View.VISIBLE);
									}
						} else {
									socialPanelContainer.setVisibility(View.VISIBLE);
								}
							}

						}

					break;
				// Same flow as GET_DATA_LOGIN, but the models are already Country objects, and the
				// auto-advance neither sets selectedDataLogin nor saves baseUrl.
				case GET_COUNTRIES_GLOBAL:
					countriesInit = (List<Country>) models;
					PangoData.countriesInit = (List<Country>) models;
					flagLoginSpinner.setAdapter(new FlagsAdapterSocial(this, R.layout.dropdown_spinner, countriesInit));
					for (int x = 0; x < countriesInit.size(); x++) {
						if (countriesInit.get(x).isDefault) {
							isDefaultState = true;
							flagLoginSpinner.setSelection(x, true);
							codeCountrySelected = countriesInit.get(x).CountryCode;
							loginType = countriesInit.get(x).LoginType;
							if (PangoData.getToken() == null) {
								PangoData.setLoginType(loginType);
								PangoData.setLoginCountry(codeCountrySelected);
							}
							break;
						}
					}

					if (!isMaintenance) {
						if (!(PangoData.getToken() == null)) {
							isLoadinMasterData = true;
							setProgressBar(true);
							PangoServices.login(this, PreferenceManager.getDefaultSharedPreferences(this).getString("tokenDevice", ""));
						} else {
							int permissionCheck = ContextCompat.checkSelfPermission(this,
									Manifest.permission.ACCESS_FINE_LOCATION);
							if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
								if (checkIfUsa()) {
									Intent intent = new Intent(this, ChooseLoginActivity.class);
									intent.putExtra("notification_action", notification_action);
									intent.putExtra("notification_message", notification_message);
									intent.putExtra("notification_id", notification_id);
									startActivity(intent);
									finish();
								} else {
									socialPanelContainer.setVisibility(View.VISIBLE);
								}
							}else {
								socialPanelContainer.setVisibility(View.VISIBLE);
							}
						}
					}
					break;
				case PUT_LOGIN:
					PangoData.setTempPhone(null);
					PangoData.setPangoUser((PangoUser) models.get(0));
					// Business accounts also keep the logged-in account id as the personal account
					// id.
					if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("isBusiness", false)) {
						PangoApplication.savePreference("accountPersonalId", PangoData.getPangoUser().account_id);
					}

					// A non-empty baseUrl preference, for example one saved by the next button,
					// wins over the user's own baseURL.
					String baseUrlLocal = PreferenceManager.getDefaultSharedPreferences(this).getString("baseUrl","");

					if(baseUrlLocal != null && !baseUrlLocal.isEmpty()){

					}else{
						PangoApplication.savePreference("baseUrl", PangoData.getPangoUser().baseURL);
					}

					// These three requests run in parallel; the answers for master data, the
					// update check and cities each end in checkLoginDone.
					PangoServices.sendRequest(Services.GET_MASTER_DATA, null, this, MasterData.class);

					PangoApplication.getRequestQueue().add(PangoServices.createVolleyRequest(Services.GET_MANDATORY_UPDATE, null, this));

					PangoServices.getCities(this, getResources().getString(R.string.appName));
					PangoData.updateSummary();
					// Stamps the silent-login date with the current date through Util.
					Util.setForceLoginSilent(this, Util.getCurrentDate());

					EventsFirebase.createEvent(EventsFirebase.LOGIN, "account_id", PangoData.getPangoUser().account_id);
					break;
				case GET_MASTER_DATA:
					MasterData masterData = (MasterData) models.get(0);

					// states and quadrantsMaster filled here are two of the values that
					// checkLoginDone waits for.
					if (masterData != null) {
						PangoData.countriesMaster = masterData.getCountries();
						PangoData.states = masterData.getStates();
						PangoData.typesFuelVehicles = masterData.getTypesFuelVehicle();
						PangoData.typesVehicle = masterData.getTypesVehicle();
						PangoData.quadrantsMaster = masterData.getQuadrant();
						PangoData.citiesCanPayTickets = masterData.getCitiesCanPayTickets();
						PangoData.PSA = masterData.getPSA();
						PangoData.messages = masterData.getMessages();
						PangoData.permitsVersion = masterData.getPermitsVersion();
						PangoData.parentQuadrantVersion = masterData.getParentQuadrantVersion();
						PangoData.paymentFlow3DS = masterData.getPaymentFlow3DS();
					 PangoData.universityCards = masterData.getUniversityCards();
					}

					checkLoginDone();
					break;
				case GET_CITIES_ONLY:
					PangoData.cities = (List<City>) models;

					// The first city with isDeafult equal to 1 becomes the default; Util then
					// recalculates it from coordinates.
					for (City city : PangoData.cities) {
						if (city.isDeafult == 1) {
							PangoData.defaultCity = city;
							break;
						}
					}
					Util.calculateDefaultCityUsingCoordinates();
					checkLoginDone();
					break;
				// Zone coordinates are not part of checkLoginDone's condition, but their arrival
				// re-checks it.
				case GET_ZONE_COORDINATES:
					PangoData.citiesZonesXY = (List<CitiesZonesXY>) models;
					checkLoginDone();
					break;
			case UPGRADE_FROM_OLDER_VERSION:
				EventsFirebase.createEvent(EventsFirebase.UPGRADE_FROM_OLDER_VERSION, "account_id", PangoData.getPangoUser().account_id);
				UpgradeVersion upgrade = (UpgradeVersion) models.get(0);
				byte[] data;
				try {
					// The Base64 value decodes to text split on ':', where the first part becomes
					// the phone and the second the code; for example X:Y gives phone X and code Y.
					// The legacy auth type is then reset before a silent login.
					data = Base64.decode(upgrade.newAuthenticationValue, Base64.DEFAULT);
					String credentials = new String(data, "UTF-8");
					String[] parsedCredentials = credentials.split(":");
					PangoData.setPhone(parsedCredentials[0]);
					PangoData.setCode(parsedCredentials[1]);
					PangoData.setTempPhone(null);
					PangoApplication.savePreference(LegacyLoginPrefes.AUTH_TYPE_PREF_KEY, LegacyLoginPrefes.NONE);
					isLoadinMasterData = true;

					setProgressBar(true);
					PangoServices.login(this, PreferenceManager.getDefaultSharedPreferences(this).getString("tokenDevice", ""));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					setViewsEnabled(true);
					return;
				}
				break;
			}
		}
	}

	@Override
	public void onServiceSuccess(Services serviceName, final String mandatoryUpdate) {

		if (isFinishing()) {
			return;
		}
		if (!isLoadinMasterData) {
			setProgressBar(false);
		}
		if (Boolean.parseBoolean(mandatoryUpdate)) {

			// Both the OK button and cancelling open the store listing and finish, so a required
			// update never reaches MainActivity.
			DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					AlertUtil.openAppInMarket(PangoInitActivity.this);
					dialog.dismiss();
					finish();
				}
			};

			DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					try {
						AlertUtil.openAppInMarket(PangoInitActivity.this);
						dialog.dismiss();
						finish();
					} catch (Exception e) {
						BelnenorLogCat.v("Pango", e.toString());
					}
				}
			};

			Dialog dialog = AlertUtil.getDecoratedDialog(this, 1, R.string.app_name, R.string.mandatory_update_dialog_msg, false, R.string.ok, null, positiveListener, null, cancelListener, false);
			dialog.show();

		} else {
			updateChecked = true;
			checkLoginDone();
		}

	}

	@Override
	public void onServiceError(Services serviceName, PangoServiceError error) {
		if (isFinishing()) {
			return;
		}
		setProgressBar(false);

		try {
			// Status 540 shows a maintenance dialog, and its OK button switches to the retry
			// panel; no other handling follows.
			if (error != null && error.getStatus() == 540) {
				Dialog dialog = AlertUtil.getDecoratedDialogMaintenance(this, 1, R.string.app_name, error.getErrorMessage(), false, R.string.ok, null, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						loginPanel.setVisibility(View.VISIBLE);
						socialPanel.setVisibility(View.GONE);
						dialog.dismiss();
					}
				}, null, null, false, false);

				dialog.show();
				return;
			}


			// Failures of the bootstrap services show a network error with the retry panel. A
			// PUT_LOGIN failure that is not a ServerError does the same, while a ServerError falls
			// through to the switch below.
			switch (serviceName) {

				case GET_COUNTRIES_GLOBAL:
				case GET_MANDATORY_UPDATE:
				case UPGRADE_FROM_OLDER_VERSION:
				case GET_CITIES_ONLY:
				case GET_MASTER_DATA:
				case GET_ZONE_COORDINATES:
					loginPanel.setVisibility(View.VISIBLE);
					socialPanel.setVisibility(View.GONE);

					try {
						AlertUtil.getDecoratedDialog(this, 1, R.string.app_name, R.string.network_error_msg, true, R.string.ok, null, null, null, null, false).show();
					} catch (Exception ignore) {
					}
					return;
				case PUT_LOGIN:
					if (!error.getErrorType().equals("ServerError")) {
						loginPanel.setVisibility(View.VISIBLE);
						socialPanel.setVisibility(View.GONE);

						try {
							AlertUtil.getDecoratedDialog(this, 1, R.string.app_name, R.string.network_error_msg, true, R.string.ok, null, null, null, null, false).show();
						} catch (Exception ignore) {
						}
						return;
					}
					break;
			}

			// The error type is matched as a string: the three connection failures share one
			// dialog, and GET_DATA_LOGIN errors are handled only here.
			switch (error.getErrorType()) {
				case "NoConnectionError":
				case "NetworkError":
				case "TimeoutError":
					loginPanel.setVisibility(View.VISIBLE);
					socialPanel.setVisibility(View.GONE);

					AlertUtil.getDecoratedDialog(this, 1, R.string.app_name, R.string.network_error_msg, true, R.string.ok, null, null, null, null, false).show();
					break;
				case "ServerError":

if (serviceName == Services.PUT_CODE_VALIDATION && error.getStatus() == 500) {
						setErronousCode(true, error.getErrorMessage());
					} else if (serviceName == Services.PUT_LOGIN) {
						loginPanel.setVisibility(View.VISIBLE);
						socialPanel.setVisibility(View.GONE);

						AlertUtil.getDecoratedDialog(this, 1, R.string.app_name, error.toString(), true, R.string.ok, null, null, null, null, false).show();

						PangoData.setPhone(null);
						PangoData.setCode(null);
						PangoData.clearPersistedData(true);
                        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("BTClientToken", "").apply();
						PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("permissionTouchID", 0).apply();
						PayPermitFragment.permitInfo = null;
						isLogOut = true;
						BelnenorLogCat.IS_DEBUG = false;
						return;
					} else if (serviceName != Services.PUT_LOGIN_EMAIL) {
						AlertUtil.getDecoratedDialog(this, 1, R.string.app_name, error.toString(), true, R.string.ok, null, null, null, null, false).show();
						socialPanelContainer.setVisibility(View.VISIBLE);
					}
					break;
				default:
					loginPanel.setVisibility(View.VISIBLE);
					socialPanel.setVisibility(View.GONE);

					AlertUtil.getDecoratedDialog(this, 1, R.string.app_name, R.string.unknown_error, true, R.string.ok, null, null, null, null, false).show();
					break;
			}
			// Reached only by errors that did not return early.
			setViewsEnabled(true);
		} catch (Exception e) {
			BelnenorLogCat.v("Pango", e.toString());
		}
	}

	private synchronized void checkLoginDone() {
		// Needs cities, states, quadrants and the update check together; whichever answer arrives
		// last triggers goToMain. These are PangoData statics shared across screens.
		if (PangoData.cities != null && PangoData.states != null && updateChecked && PangoData.quadrantsMaster != null) {
			isLoadinMasterData = false;
			// When the server disables saving, the save opt-in setting is forced to "0" before
			// leaving.
			if (PangoData.getPangoUser().sysInformation.enableSave == 0){
				PangoData.getPangoUser().setSettingValue("pango_save_opt_in", "0");
			}


				goToMain();

		}
	}

	private void setErronousCode(boolean isErrorneous, String errorString) {
		for (EditText codeField : codeFields) {
			// Padding is saved and restored because replacing a background drawable can reset a
			// view's padding.
			int top = codeField.getPaddingTop();
			int bottom = codeField.getPaddingBottom();
			int left = codeField.getPaddingLeft();
			int right = codeField.getPaddingRight();

			@DrawableRes
			int background = isErrorneous ? R.drawable.code_incorrect_box : R.drawable.code_box;
			ImageUtils.setBackgroundDrawable(codeField, background);

			codeField.setPadding(left, top, right, bottom);
			erronousCode.setVisibility(isErrorneous ? View.VISIBLE : View.INVISIBLE);
		}
	}

	@Override
	public void resolveCodeError(int code) {
		showGenericGooglePlayServicesError(code);
	}

	@Override
	public void resolveConnectionError(ConnectionResult result) {
		// A resolvable error starts the system resolution screen; a failed or missing resolution
		// falls back to the error dialog.
		if (result.hasResolution()) {
			try {
				result.startResolutionForResult(this, GOOGLE_PLAY_SERVICE_RESOLUTION);
			} catch (IntentSender.SendIntentException e) {
				showGenericGooglePlayServicesError(result.getErrorCode());
			}
		} else {
			showGenericGooglePlayServicesError(result.getErrorCode());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Once Play services are fixed, listening resumes, though the timeout from
		// initLocationServices may already have requested data.
		if (requestCode == GOOGLE_PLAY_SERVICE_RESOLUTION && resultCode == RESULT_OK) {


				UserLocation.getInstance().addOneTimeLocationListener(this);

		}
	}

	private void showGenericGooglePlayServicesError(int code) {
		try{
			if(!isFinishing()){
				// getErrorDialog can return null, and then a generic dialog shows the code in
				// brackets.
				Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(code, this, GOOGLE_PLAY_SERVICE_RESOLUTION);
				if (errorDialog != null) {
					errorDialog.show();
				} else {
					Dialog genericErrorDialog = AlertUtil.getDecoratedDialog(this, 1, R.string.app_name, getResources().getString(R.string.common_google_play_services_unknown_issue) + " (" + code + ")", false, R.string.ok, null, null, null, null, false);
					genericErrorDialog.show();
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}

	}

	public void hideKeyboard() {
		try {
			// Check if no view has focus:
			View view = this.getCurrentFocus();
			if (view != null) {
				InputMethodManager inputManager = (InputMethodManager) this
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(view.getWindowToken(),
						0);
			}
		} catch (Exception ignore) {

		}
	}



	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Country picker adapter that shows each country's flag and name from its CountryCode and
	 * CountryName.
	 */
	class FlagsAdapterSocial extends ArrayAdapter<Country> {
		Context context;
		List<Country> countries;

		public FlagsAdapterSocial(Context context, int textViewResourceId, List<Country> objects) {
			super(context, textViewResourceId, objects);
			this.context = context;
			countries = objects;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Also updates the activity's header flag, so the collapsed row follows the selected
			// country.
			imgFlag.setImageDrawable(context.getResources().getDrawable(Util.getDrawableForLocale(getApplicationContext(), countries.get(position).CountryCode)));

			return createItemView(position, convertView, parent);

		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {

			return createItemView(position, convertView, parent);
		}

		/**
		 * Inflates a new row on every call and ignores convertView.
		 */
		private View createItemView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = getLayoutInflater();
			View view = inflater.inflate(R.layout.dropdown_spinner, parent, false);
			ImageView imgFlag = (ImageView) view.findViewById(R.id.imgFlag);
			imgFlag.setImageDrawable(context.getResources().getDrawable(Util.getDrawableForLocale(getApplicationContext(), countries.get(position).CountryCode)));
			TextView textCountry = (TextView) view.findViewById(R.id.textCountry);
			textCountry.setText(countries.get(position).CountryName);

			return view;
		}

	}

	/**
	 * Catalan, Basque and Galician devices are switched to Spanish resources; Spanish itself needs
	 * no change.
	 */
	private void checkLanguage() {
		String locale = Resources.getSystem().getConfiguration().locale.getLanguage().substring(0,2);
		if (locale.equalsIgnoreCase("ca") || locale.equalsIgnoreCase("eu") || locale.equalsIgnoreCase("gl")) {
			Resources res = this.getResources();
			// Change locale settings in the app.
			DisplayMetrics dm = res.getDisplayMetrics();
			android.content.res.Configuration conf = res.getConfiguration();
			conf.locale = new Locale("es");
			res.updateConfiguration(conf, dm);
		}

	}

	/**
	 * While loading, the country row stops being clickable so the picker cannot open.
	 */
	private void setProgressBar(boolean enabled) {
		if (enabled) {
			progressBar.setVisibility(View.VISIBLE);
			enabledFields(false);
		} else {
			progressBar.setVisibility(View.GONE);
			enabledFields(true);
		}
	}

	private void enabledFields(boolean enabled) {
		lyCountry.setClickable(enabled);
	}

	/**
	 * All three must hold: selected code US in any case, login type 1 and mobile country US. For
	 * example, "us", 1 and "US" give true, while login type 2 gives false.
	 */
	private boolean checkIfUsa() {
		String mobileCountryCode = Util.getMobileCountryCode(this);
		if (codeCountrySelected.toUpperCase().equals("US") && loginType == 1 && mobileCountryCode.toUpperCase().equals("US")) {
			return true;
		}
		return false;
	}

	/**
	 * CLEAR_TOP with SINGLE_TOP reuses a MainActivity already in the task and removes the screens
	 * above it; finish keeps this screen off the back stack.
	 */
	private void goToMain() {
		Intent mainIntent = new Intent(this, MainActivity.class);


		// Null when the launch carried no data URI.
		mainIntent.setData(originalUri);

		mainIntent.putExtra("FromGeofence", isFromGeofence);
		mainIntent.putExtra("notification_action", notification_action);
		mainIntent.putExtra("notification_message", notification_message);
		mainIntent.putExtra("notification_id", notification_id);

		mainIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

		startActivity(mainIntent);
		finish();
	}

	private void setMyLastLocation() {

		// Either fine or coarse permission is enough; with neither, the method returns without
		// touching the current location.
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return;
		}

		try {
			LocationManager gps = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

			if (gps != null) {
				// GPS is tried first, then the passive provider; when both are empty the current
				// location stays unchanged, and any exception is only logged.
				Location loc = gps.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if (loc != null) {
					UserLocation.currentLocation = loc;
				} else {
					loc = gps.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
					if (loc != null) {
						UserLocation.currentLocation = loc;
					}
				}

			}
		} catch (Exception e) {
			BelnenorLogCat.v("Pango",e.getLocalizedMessage());
		}
	}

}
