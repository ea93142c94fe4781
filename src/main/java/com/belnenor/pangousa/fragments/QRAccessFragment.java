/*
 * Shows a scannable QR code for a parking permit, reservation or account, built from the fragment
 * arguments, and offers actions around it. getChildView reads the arguments, fills the labels, and
 * starts ShowQRAsyncTask, which encodes the code off the main thread and draws it with a logo.
 * Button taps add a wallet pass through PangoServices, show the receipt, open a barcode scanner,
 * or open an extension screen. When the permit allows plate editing, a vehicle spinner lets the
 * user pick another plate, which is sent to the ParkingManager activity. The static spinner fields
 * and ppRowSelected are shared with other classes and with other instances of this fragment.
 */
package com.belnenor.pangousa.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.qrcode.QRCodeWriter;
import com.belnenor.pangousa.MainActivity;
import com.belnenor.pangousa.R;
import com.belnenor.pangousa.adapters.SpinnerPlatesAdapter;
import com.belnenor.pangousa.app.PangoData;
import com.belnenor.pangousa.app.ParkingManager;
import com.belnenor.pangousa.model.GenericResponse;
import com.belnenor.pangousa.model.MyReservation;
import com.belnenor.pangousa.model.PangoServiceError;
import com.belnenor.pangousa.model.interfaces.Parseable;
import com.belnenor.pangousa.utils.AlertUtil;
import com.belnenor.pangousa.utils.PangoServices;
import com.belnenor.pangousa.utils.BelnenorLogCat;
import com.belnenor.pangousa.utils.Util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Receives PangoServices callbacks directly, so wallet results and service errors are handled here
 * and not by the activity.
 */
public class QRAccessFragment extends PangoSimpleFragment implements View.OnClickListener,
													PangoServices.PangoModelListener, 
													PangoServices.PangoServiceListener {
	/**
	 * Bundle keys read in getChildView; ARG_QR_PERMIT_OBJECT holds a MyReservation serialized as
	 * JSON with Gson, and btnExtend passes one back under the same "permitObject" key.
	 */
	public static final String ARG_QR_CODE = "qrCode";
	public static final String ARG_QR_PERMIT_ID = "qrPermitId";
	public static final String ARG_QR_ACCOUNT = "qrAccount";
	public static final String ARG_QR_TITLE = "qrTitle";
	public static final String ARG_QR_ZONE_NAME = "qrZoneName";
	public static final String ARG_QR_DESCRIPTION = "qrDescription";
	public static final String ARG_QR_RESERVATION = "qrReservation";
	public static final String ARG_QR_ALLOW_EXTENSION = "allowExtension";
	public static final String ARG_QR_ALLOW_MODIFY_REQUEST = "allowModifyRequest";
	public static final String ARG_QR_PERMIT_OBJECT = "permitObject";
	public static final String ARG_QR_TYPE = "qrType";

	/**
	 * Set in onAttach and used for the loading indicator and fragment navigation; it is also cast
	 * to ParkingManager for mail, zone lookup and plate updates.
	 */
	private PangoFragmentActivity parent;
	private ImageView ivQR;
	private LinearLayout lyDateWallet, lyWalletPass, lySeeReceipt, lyScan, lyExtend;
	private TextView tvZoneName, tvTitle, tvDescription, tvReservation, tvAccount;
	private Button btnScan, btnExtend;

	private boolean qrIsAccount = false;
	private String qrTitle = "", qrZoneName = "", qrDescription = "", qrReservation = "", qrCode = "";
	private int qrPermitId = 0;

	/**
	 * Index in the vehicle list of the plate chosen for this permit, set by loadVehicles and by a
	 * changed spinner selection; being static, it is shared by every instance.
	 */
	public static int ppRowSelected = 0;
	public static TextView carName, txtSpinner;
	private TextView txtVehicle2, carName2;
	private ArrayList<String> lstVehicles;
	SpinnerPlatesAdapter adapter;
	public static Spinner vehicleSpinner;
	private MyReservation myReservation;
	/**
	 * The spinner reports a selection once when its adapter is attached, so the first callback
	 * only clears this flag and sends no plate update.
	 */
	private boolean isFirstTime = true;
	private LinearLayout lyVehicle;
	private boolean allowExtension = false;
	private boolean allowModifyRequest = false;
	private int qrType = 0;

	/**
	 * Rejects any host that is not a PangoFragmentActivity, so later uses of parent can rely on
	 * that type.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (!(activity instanceof PangoFragmentActivity)) {
			throw new IllegalArgumentException("Activity must implement PangoFragmentActivity");
			
		} else {
			parent = (PangoFragmentActivity)activity;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);

		// Maximum screen brightness while the QR code is shown
		WindowManager.LayoutParams params = getActivity().getWindow().getAttributes();
		// A brightness of 1 is full brightness for this window; MainActivity.resetBrightness is
		// raised so the change is known outside this fragment.
		params.screenBrightness = 1;
		getActivity().getWindow().setAttributes(params);
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		MainActivity.resetBrightness=true;

	}

	/**
	 * Builds the view from the arguments, decides which sections are visible, and sizes the QR
	 * image to the screen width before encoding starts.
	 */
	@Override
	protected View getChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_qr_access, container, false);

		qrIsAccount = getArguments().getBoolean(ARG_QR_ACCOUNT);
		qrZoneName = getArguments().getString(ARG_QR_ZONE_NAME);
		qrTitle = getArguments().getString(ARG_QR_TITLE);
		qrDescription = getArguments().getString(ARG_QR_DESCRIPTION);
		qrReservation = getArguments().getString(ARG_QR_RESERVATION);
		qrCode = getArguments().getString(ARG_QR_CODE);
		qrPermitId = getArguments().getInt(ARG_QR_PERMIT_ID);
		qrType =getArguments().getInt(ARG_QR_TYPE);
		// The permit JSON is parsed only when present and non-empty; otherwise myReservation stays
		// null, the plate section is skipped, and extension opens without permit data.
		if(getArguments().getString(ARG_QR_PERMIT_OBJECT) != null && !getArguments().getString(ARG_QR_PERMIT_OBJECT).equalsIgnoreCase("")){
			myReservation = new Gson().fromJson((String)getArguments().getString(ARG_QR_PERMIT_OBJECT), MyReservation.class);
		}

		lyDateWallet = (LinearLayout)rootView.findViewById(R.id.lyDateWallet);
		lyWalletPass = (LinearLayout)rootView.findViewById(R.id.lyWalletPass);
		lySeeReceipt = (LinearLayout)rootView.findViewById(R.id.lySeeReceipt);
		lyScan = (LinearLayout)rootView.findViewById(R.id.lyScan);
		lyExtend = (LinearLayout)rootView.findViewById(R.id.lyExtend);
		ivQR = (ImageView)rootView.findViewById(R.id.ivQR);
		tvZoneName = (TextView)rootView.findViewById(R.id.tvZoneName);
		tvTitle = (TextView)rootView.findViewById(R.id.tvTitle);
		tvDescription = (TextView)rootView.findViewById(R.id.tvDescription);
		tvReservation = (TextView)rootView.findViewById(R.id.tvReservation);
		tvAccount = (TextView)rootView.findViewById(R.id.tvAccount);
		btnScan = (Button)rootView.findViewById(R.id.btnScan);
		btnExtend = (Button)rootView.findViewById(R.id.btnExtend);
		lyVehicle = rootView.findViewById(R.id.lyVehicle);
		txtSpinner = rootView.findViewById(R.id.txtSpinner);
		vehicleSpinner = rootView.findViewById(R.id.vehicleSpinner);
		carName = rootView.findViewById(R.id.carName);
		carName2 = rootView.findViewById(R.id.carName2);
		txtVehicle2 = rootView.findViewById(R.id.txtVehicle2);



		if(myReservation != null){
			carName.setText(myReservation.getPlateNumber());
			carName2.setText(myReservation.getPlateNumber2());
			// The second plate and its label are hidden when the reservation has no second plate.
			carName2.setVisibility(TextUtils.isEmpty(myReservation.getPlateNumber2())?View.GONE:View.VISIBLE);
			txtVehicle2.setVisibility(TextUtils.isEmpty(myReservation.getPlateNumber2())?View.GONE:View.VISIBLE);
			loadVehicles();
			// The editable spinner replaces the plain plate text only when the reservation allows
			// plate editing and the vehicle list was loaded.
			if(myReservation.isEditPlate() && lstVehicles != null) {
				TextView carName = rootView.findViewById(R.id.carName);
				carName.setVisibility(View.GONE);
				lyVehicle.setVisibility(View.VISIBLE);
				txtSpinner.setText(myReservation.getPlateNumber());
				adapter = new SpinnerPlatesAdapter(mActivity, vehicleSpinner, txtSpinner, lstVehicles, myReservation);
				vehicleSpinner.setAdapter(adapter);
				// Tapping the vehicle row shows the hidden spinner, widens its dropdown to the
				// row's width, and opens it.
				lyVehicle.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						vehicleSpinner.setVisibility(View.VISIBLE);
						vehicleSpinner.setDropDownWidth(lyVehicle.getWidth());
						vehicleSpinner.performClick();
					}
				});
				vehicleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int i, long l) {
						vehicleSpinnerOnItemSelected(i);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
						BelnenorLogCat.v("Pango", "QRAccess onNothingSelected");

					}
				});

			}
		}

		tvZoneName.setText(qrZoneName);
		tvTitle.setText(qrTitle);
		tvDescription.setText(TextUtils.isEmpty(qrDescription) ? "" : Html.fromHtml(qrDescription));
		tvReservation.setText(qrReservation);
		// Any exception while reading the user's account number is logged, and the account label
		// keeps its layout text.
		try {
			tvAccount.setText(getString(R.string.account_num) +": "+PangoData.getPangoUser().account_num);
		} catch (Exception ex) {
			BelnenorLogCat.v("Pango", ex.toString());
		}
		allowExtension = (boolean)getArguments().getBoolean(ARG_QR_ALLOW_EXTENSION);
		allowModifyRequest = (boolean)getArguments().getBoolean(ARG_QR_ALLOW_MODIFY_REQUEST);


		tvZoneName.setVisibility(TextUtils.isEmpty(qrZoneName) ? View.GONE : View.VISIBLE);
		tvDescription.setVisibility(TextUtils.isEmpty(qrDescription) ? View.GONE : View.VISIBLE);
		tvReservation.setVisibility(TextUtils.isEmpty(qrReservation) ? View.GONE : View.VISIBLE);
		tvAccount.setVisibility(qrIsAccount ? View.VISIBLE : View.GONE);
		tvAccount.setPaintFlags(tvAccount.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

		lyDateWallet.setVisibility(qrIsAccount ? View.GONE : View.VISIBLE);
		lyExtend.setVisibility(allowExtension ? View.VISIBLE  :View.GONE);

		// Type 1 hides the scan and extend sections even if extension is allowed.
		if(qrType == 1){
			lyScan.setVisibility(View.GONE);
			lyExtend.setVisibility(View.GONE);
		}
		lyWalletPass.setOnClickListener(this);
		lySeeReceipt.setOnClickListener(this);
		btnScan.setOnClickListener(this);
		btnExtend.setOnClickListener(this);

		// Show QR Code as image
		WindowManager wm = (WindowManager)getActivity().getWindowManager();
	    Display display = wm.getDefaultDisplay();
	    Point size = new Point();
	    display.getSize(size);

	    // The image is kept square using the screen width alone, e.g. a 1080 px wide screen gives
	    // 0.74 × 1080 = 799 px with extension, or 0.82 × 1080 = 885 px without.
	    double qrSize = (allowExtension) ? 0.74 : 0.82;
	    ViewGroup.LayoutParams layoutParams = ivQR.getLayoutParams();
		layoutParams.width = (int)(size.x * qrSize);
		layoutParams.height = (int)(size.x * qrSize);
		// The width and height are passed in because encoding runs in the background, away from
		// the view.
		new ShowQRAsyncTask(layoutParams.width, layoutParams.height, qrCode).execute();

		return rootView;
	}

	// Task
	private class ShowQRAsyncTask extends AsyncTask<String, Void, Void>
	{
	  /**
	   * Filled by doInBackground and read in onPostExecute; stays null if encoding failed.
	   */
	  private Bitmap bitmap;
	  private int width;
	  private int height;
	  private String qrCodeData;

	  public ShowQRAsyncTask(int width, int height, String qrCodeData) {
		  this.width = width;
		  this.height = height;
		  this.qrCodeData = qrCodeData;
	  }

	  protected void onPreExecute()
	  {
	    // The loading indicator is cleared in onPostExecute whether or not a bitmap was made.
	    parent.setLoading(true);
	  }
	  protected Void doInBackground(String... params)
	  {
	    try
	    {
	    	// Any exception here is swallowed, leaving bitmap null, so no image is shown.
	    	bitmap = showQR(width, height, qrCodeData);
	    }
	    catch (Exception localException) { }
	    return null;
	  }
	  protected void onPostExecute(Void result)
	  {
		  parent.setLoading(false);

		  // isAdded guards getResources and ivQR, since the fragment may be detached before
		  // encoding finishes.
		  if (this.bitmap != null && isAdded()) {

			  BitmapFactory.Options bop = new BitmapFactory.Options();
			  Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.logo_qr,bop);
			  // The logo is scaled to one sixth of the QR size, e.g. 799 / 6 = 133 px, and merged
			  // with the code by Util.mergeBitmaps.
			  bm = Bitmap.createScaledBitmap(bm, width/6, height/6, true);

			  ivQR.setImageBitmap(Util.mergeBitmaps(bm, bitmap));
		  }

	  }
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The send-sessions menu is added only for permit codes, not for the account code.
		if (!qrIsAccount) {
			inflater.inflate(R.menu.session_history_menu, menu);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// The single permit id is wrapped in a one-element array for the mail request.
		if (item.getItemId() == R.id.sendSessions) {
			if (!qrIsAccount) {
				item.setTitle(R.string.send_sessions_menu_send);
				item.setIcon(R.drawable.send_icon);
				Integer[] qrPermitIdArr = new Integer[1];
				qrPermitIdArr[0] = qrPermitId;
				((ParkingManager)parent).sendMyReservationToMail(qrPermitIdArr);
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onServiceSuccess(PangoServices.Services service, List<? extends Parseable> model) {
		
		// Only PUT_ADD_WALLET is handled; its first item is a GenericResponse whose message is the
		// pass URI when status is 1, or an error text otherwise.
		if (model != null) {
			switch (service) {
				
				case PUT_ADD_WALLET: {
					GenericResponse genericResponse = (GenericResponse) model.get(0);
					if (genericResponse == null) {
						AlertUtil.getDecoratedDialog(getActivity(), 1, R.string.app_name, R.string.unknown_error, true, 
	            					R.string.ok, null, null, null, null, false).show();
	            					return;
					}
					
					// Check response status
					if (genericResponse.getStatus() == 1) {
						launchPassWallet(getActivity(), Uri.parse(genericResponse.getMessage()), true);
	            	} else {
	            		AlertUtil.getDecoratedDialog(getActivity(), 1, R.string.app_name, genericResponse.getMessage(), true, 
	            				R.string.ok, null, null, null, null, false).show();
	            	}
					break;
				}
				
				default:
					break;
			}
		}
	}

	@Override
	public void onServiceError(PangoServices.Services service, final PangoServiceError error) {
		// Status 540 shows a maintenance dialog whose OK button sends MainActivity back to its
		// initial screen; any other error shows a generic dialog.
		if (error != null && error.getStatus() == 540) {
			AlertUtil.getDecoratedDialogMaintenance(getActivity(), 1, R.string.app_name,
					error.getErrorMessage(), false, R.string.ok, null, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					dialog.dismiss();
					((MainActivity)getActivity()).goToInit();

				}

			}, 
					null, null, false, false).show();
		} else {
			AlertUtil.getDecoratedDialog(getActivity(), 1, R.string.app_name, error, true, R.string.ok, null, 
					null, null, null, false).show();
		}
	}

	@Override
	public void onServiceSuccess(PangoServices.Services service, String model) {
	}

    /**
     * Encodes qrCodeData as a QR bitmap of the given size and returns null on any failure:
     * WriterException is printed, other exceptions are logged.
     */
    private Bitmap showQR(int width, int height, String qrCodeData) {
        try {
            QRCodeWriter writer = new QRCodeWriter();
            try {
				Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
				// A margin of one module keeps the quiet zone narrow, instead of ZXing's default
				// of four modules.
				hints.put(EncodeHintType.MARGIN, new Integer(1));
                // The text is turned into UTF-8 bytes and back before encoding.
                String ch = new String(qrCodeData.getBytes("UTF-8"), "UTF-8");
                BitMatrix bitMatrix = new MultiFormatWriter().encode(ch,
                        BarcodeFormat.QR_CODE, width, height, hints);
                // RGB_565 has no alpha channel; the loop sets each pixel separately, e.g. 799 ×
                // 799 is about 638,000 calls.
                Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                for (int x = 0; x < width; x++) {
                    for (int y = 0; y < height; y++) {
                        bmp.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
                    }
                }
                return bmp;
            } catch (WriterException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            Log.e("QrGenerate", e.getMessage());
        }
        return null;
    }

	@Override
	public void onClick(View v) {
		// Handles the four listeners registered in getChildView.
		switch (v.getId()) {
			case R.id.lyWalletPass: {
				PangoServices.addWallet(this, qrPermitId);
				break;
			}

			case R.id.lySeeReceipt: {
				AlertUtil.showPermitReservation(getActivity(), myReservation, PangoData.getCars());
				break;
			}

			case R.id.btnScan: {
				// Users with canPark 1 get a scanner whose result returns under request code 104;
				// others see cannotParkMessage as a toast, unless it is empty or canPark is -4,
				// and are then sent to the payment screen.
				if (PangoData.getPangoUser().canPark == 1) {
					IntentIntegrator integrator = new IntentIntegrator(mActivity);
					integrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
					integrator.setPrompt(getString(R.string.scan));
					integrator.setOrientationLocked(false);
					integrator.setBeepEnabled(true);
					startActivityForResult(integrator.createScanIntent(), 104);
				} else {
					if (!TextUtils.isEmpty(PangoData.getPangoUser().cannotParkMessage) && PangoData.getPangoUser()
							.canPark != -4)Toast.makeText(getActivity(), 
							PangoData.getPangoUser().cannotParkMessage, Toast.LENGTH_LONG).show();
					PaymentInfoFragment fragment = new PaymentInfoFragment();
					Bundle args = new Bundle();
					fragment.setArguments(args);
					parent.addSimpleFragment(fragment, R.string.add_payment_title,
							R.drawable.pay_icon_head);
				}
				break;
			}
			
			case R.id.btnExtend: {
				PayPermitFragment fragment = new PayPermitFragment();
				Bundle args = new Bundle();
				// The extension screen gets isExtend, and with a reservation also its JSON and a
				// screen type of 1 for a reservation or 2 for a permit, which also chooses the
				// title.
				args.putBoolean("isExtend", true);
				//check if reservation
				if(myReservation!=null) {
					args.putString("permitObject", new Gson().toJson(myReservation));
					args.putInt("permitScreenType", myReservation.isReservation() ? 1 : 2);
				}
				// Hides this fragment's menu items while the extension screen is on top.
				setMenuVisibility(false);
				int title = R.string.extend_permit;
				if(myReservation!=null){
					title = (myReservation.isReservation()) ? R.string.extend_reservation: R.string.extend_permit;
				}
				fragment.setArguments(args);
				parent.addSimpleFragment(fragment, title,
						R.drawable.pango_extras);
				break;
			}
			default:
				break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 104 matches the scanner request; the scanned text is passed on as the zone code.
		if (requestCode == 104 && resultCode == Activity.RESULT_OK) {
			String zone = data.getStringExtra("SCAN_RESULT");
			((ParkingManager)parent).getZoneDetailsByQRCode(zone, null);
		}
	}

	/**
	 * Returns true only when the wallet app is installed and the pass was sent to it; otherwise it
	 * opens the store page if openStore is set and returns false.
	 */
	private boolean launchPassWallet(Context context, Uri pass, boolean openStore) {
        if (context == null)
            return false;

        PackageManager pm = context.getPackageManager();
        if (pm == null)
            return false;

        String passWalletPackageName = "io.walletpasses.android";
        Intent intentStart = new Intent();
        intentStart.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intentStart.setAction(Intent.ACTION_VIEW);

        // The launch intent only tests whether the app is installed; it is then replaced by an
        // ACTION_SEND intent carrying the pass as a pkpass stream.
        Intent passWalletIntent = pm.getLaunchIntentForPackage(passWalletPackageName);

        if (passWalletIntent != null) {
			passWalletIntent = new Intent(Intent.ACTION_SEND);
			passWalletIntent.setType("application/pkpass");
			passWalletIntent.setPackage(passWalletPackageName);
			passWalletIntent.putExtra(Intent.EXTRA_STREAM, pass);
			startActivityForResult(passWalletIntent, 1);
			return true;
        }
        if (openStore) {
            String referrer = "";
            try {
                // The pass URI is URL-encoded into a referrer parameter; if encoding fails, the
                // store link has no referrer.
                referrer = "&referrer="+URLEncoder.encode(pass.toString(), "UTF-8");
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
            // The market: link is tried first, and the web store URL is used when no activity
            // handles it.
            try {
            	intentStart.setData(Uri.parse("market://details?id="+passWalletPackageName+referrer));
                startActivity(intentStart);
            } catch (ActivityNotFoundException anfe) {
            	intentStart.setData(Uri.parse("http://play.google.com/store/apps/details?id="+passWalletPackageName+referrer));
                startActivity(intentStart);
            }
        }

        return false;
    }

	/**
	 * Hides the spinner and shows the chosen plate; only a plate different from the current one is
	 * stored and sent to updatePermitApp with the permit's renewal, payment and token data.
	 */
	public void vehicleSpinnerOnItemSelected(int position) {
		if(!isFirstTime) {
			vehicleSpinner.setVisibility(View.GONE);
			txtSpinner.setText(lstVehicles.get(position));
			if (!lstVehicles.get(position).equals(myReservation.getPlateNumber()) ){
				ppRowSelected = position;
				String finalPlate = txtSpinner.getText().toString().trim();
				// An empty trimmed plate falls back to the reservation's current plate.
				if(TextUtils.isEmpty(finalPlate))finalPlate = myReservation.getPlateNumber();
				myReservation.setPlateNumber(finalPlate);
				((ParkingManager)getActivity()).updatePermitApp(myReservation.PermitId,finalPlate,
						myReservation.isAutoRenew(), myReservation.getPaymentMethod(), myReservation.getTokenId());
			}
		}
		isFirstTime=false;
	}
	/**
	 * Loads the saved cars and points ppRowSelected at the first plate matching the reservation,
	 * ignoring case; if none matches, the previous index is kept.
	 */
	private void loadVehicles() {
		lstVehicles = PangoData.getCars();
		for (int i = 0; i < lstVehicles.size(); i++) {
			String plate = lstVehicles.get(i);
			if(!TextUtils.isEmpty(plate) && plate.equalsIgnoreCase(myReservation.getPlateNumber())) {
				ppRowSelected = i;
				break;
			}
		}
	}

	/**
	 * Updates the plate used for an extension; ignored when no reservation was passed in.
	 */
	public void updateExtendPlate(String plateOne) {
		if(myReservation!=null)myReservation.setPlateNumber(plateOne);
	}

	/**
	 * Returns the host activity stored in onAttach, or null before attachment.
	 */
	public PangoFragmentActivity getParent(){
		return parent;
	}
}
