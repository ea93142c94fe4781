/*
 * Lets the user pick a parking duration for a zone and then starts a parking session or buys a
 * permit for it. On view creation it reads the car, zone and payment choices from the arguments
 * and requests zone details (by meter, or by zone space or id). Each successful response rebuilds
 * the duration picker or the seek bar, the price and end-time labels, the confirm button and the
 * zone message, then schedules one delayed refresh of the same request. The timer and the chosen
 * minutes are fragment state shared by the picker, the refresh task and the confirm handler.
 */
package com.belnenor.pangousa.fragments;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belnenor.pangousa.MainActivity;
import com.belnenor.pangousa.R;
import com.belnenor.pangousa.app.PangoApplication;
import com.belnenor.pangousa.app.PangoData;
import com.belnenor.pangousa.app.ParkingManager;
import com.belnenor.pangousa.model.CCInfo;
import com.belnenor.pangousa.model.PangoServiceError;
import com.belnenor.pangousa.model.PaymentMethod;
import com.belnenor.pangousa.model.Rate;
import com.belnenor.pangousa.model.Zone;
import com.belnenor.pangousa.model.interfaces.Parseable;
import com.belnenor.pangousa.ui.widgets.PretimeWidget;
import com.belnenor.pangousa.utils.AlertUtil;
import com.belnenor.pangousa.utils.PangoServices;
import com.belnenor.pangousa.utils.BelnenorLogCat;
import com.belnenor.pangousa.utils.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class SelectTimeFragment extends PangoSimpleFragment implements PangoServices.PangoModelListener, View.OnClickListener {



	/**
	 * Argument keys read in getChildView; callers must put these into the fragment's arguments
	 * bundle before its view is created.
	 */
	public static final String EXTRA_CAR_NO = "carNo";
	public static final String EXTRA_CITY_ID = "cityId";
	public static final String EXTRA_ZONE_ID = "zoneId";
	public static final String EXTRA_VEHICLE_TYPE_ID = "vehicleTypeId";


	public static final String EXTRA_SECTION_ID  = "sectionId";
	public static final String EXTRA_END_TIME  = "end_time";
	public static final String EXTRA_PAYMENT_METHOD  = "payment_method";
	public static final String EXTRA_TOKEN_ID  = "token_id";
	public static final String EXTRA_IS_EXTEND  = "is_extend";

	public static final String EXTRA_METER_ID  = "meter_id";
	public static final String EXTRA_EXT_METER  = "ext_meter";

	public static final String EXTRA_SPACE  = "zoneSpace";


	private Button confirm;
	private TextView messageAlert;


	private PretimeWidget pretimeWidget;

	/**
	 * Replaced by every zone-details response, including the timed refreshes, so the price and
	 * confirm logic always work on the latest server data.
	 */
	public Zone currentZone;

	private ParkingManager manager;

	private FragmentTransaction ft;

	private String car_no;
	private String zoneSpace;
	private int cityId;

	private int zoneId;
	private int vehicleTypeId;

	private int sectionId;
	private long endTime;
	private int payment_method =0;
	private int token_id =0;
	private boolean isExtend;

	/**
	 * Pending one-shot refresh; stopThread clears both fields so a new refresh can be scheduled.
	 */
	private Timer timer;
	private TimerTask task;

	private int meterId;
	private boolean extMeter;

	/**
	 * showDefaultPreselectValue is the configured default duration in minutes, and
	 * minutesByCollection is the currently chosen one, where 0 means nothing has been chosen yet;
	 * onDestroy resets both.
	 */
	public int showDefaultPreselectValue =0;
	public int minutesByCollection = 0;

	private SeekBar seekBar;
	private LinearLayout lySeekBar;
	private TextView  infoToPark, infoPrice;
	private static SelectTimeFragment instance = null;
	private WebView webView;
	
	

	/**
	 * Returns the fragment that last built its view, because getChildView stores it; it is null
	 * until then.
	 */
	public static SelectTimeFragment getInstance() {
		return instance;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The activity receives the purchase and parking calls from onClick, so attaching to any
		// other activity fails at once.
		if (!(activity instanceof ParkingManager)) {
			throw new IllegalArgumentException("Activity must implement ParkingManager");
		}

		manager = (ParkingManager) activity;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		stopThread();

		// Clears the duration choice so the next instance starts from the configured default.
		showDefaultPreselectValue =0;
		minutesByCollection = 0;
	}
	@Override
	protected View getChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		instance=this;
		// Cancels a refresh left over from a previous view of this fragment, so it cannot fire
		// against views that are no longer shown.
		if (timer!=null)
		{
			timer.cancel();
			timer.purge();
		}
		View view = inflater.inflate(R.layout.fragment_select_time, container, false);
		pretimeWidget = (PretimeWidget) view.findViewById(R.id.pretimeWidget);
		messageAlert = (TextView) view.findViewById(R.id.messageAlert);
		infoToPark = (TextView) view.findViewById(R.id.infoToPark);
		infoPrice = (TextView) view.findViewById(R.id.infoPrice);
		lySeekBar = (LinearLayout) view.findViewById(R.id.lySeekBar);
		seekBar = (SeekBar) view.findViewById(R.id.seekBar);

		webView = (WebView)view.findViewById(R.id.webView);


		confirm = (Button) view.findViewById(R.id.confirmButton);
		confirm.setOnClickListener(this);

		
		car_no = getArguments().getString(EXTRA_CAR_NO);
		vehicleTypeId= getArguments().getInt(EXTRA_VEHICLE_TYPE_ID);
		cityId = getArguments().getInt(EXTRA_CITY_ID);
		endTime = getArguments().getLong(EXTRA_END_TIME);
		extMeter = getArguments().getBoolean(EXTRA_EXT_METER);
		meterId = getArguments().getInt(EXTRA_METER_ID);
		isExtend = getArguments().getBoolean(EXTRA_IS_EXTEND);
		// A missing zone id reads as -1, which still passes the zoneId != 0 check in
		// callWSgetZoneDetails.
		zoneId= getArguments().getInt(EXTRA_ZONE_ID,-1);
		zoneSpace= getArguments().getString(EXTRA_SPACE,"");
		payment_method = getArguments().getInt(EXTRA_PAYMENT_METHOD);
		token_id= getArguments().getInt(EXTRA_TOKEN_ID);
		sectionId = getArguments().getInt(EXTRA_SECTION_ID);


		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
				seekBarValueChanged();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});
		
		// Must be read before the first response, which validates it against the zone's time list.
		showDefaultPreselectValue =PangoData.getPangoUser().sysInformation.showDefaultPreselectValue;

		callWSgetZoneDetails();

		return view;
	}

	/**
	 * The meter lookup takes priority; with no zone space and a zone id of 0, no request is sent
	 * and the loading state is left as it was.
	 */
	private void callWSgetZoneDetails() {
		if(extMeter)
		{
			PangoServices.getZoneDetailsMeter(meterId, 0, 0, this);
			setLoading(true);
			return;
		}
		else if(!TextUtils.isEmpty(zoneSpace) || zoneId != 0)
		{
			setLoading(true);
			PangoServices.getZoneDetails(car_no, cityId, zoneSpace, zoneId,vehicleTypeId, this);
			return;
		}
	}

	@Override
	public void onServiceSuccess(PangoServices.Services service, List<? extends Parseable> response) {
		// The response may arrive after the fragment has been detached, and there are no views to
		// update then.
		if(getActivity()==null)return;

		setLoading(false);
		if(response==null){return;}

		switch (service) {
			case GET_ZONE_DETAILS:
			case GET_ZONE_DETAILS_METER:
				currentZone = (Zone) response.get(0);
				currentZone.sectionId=sectionId;
				// Must run before any getTimes call below, since the time list comes from this
				// zone.
				pretimeWidget.setZoneForPickers(currentZone);
				if( currentZone.rates!=null && currentZone.rates.size()>0)
				{
					// A showPretime of 1 swaps the picker for a seek bar whose positions index
					// into the picker's time list.
					if (PangoData.getPangoUser() != null && PangoData.getPangoUser().sysInformation.showPretime == 1) {
						pretimeWidget.setVisibility(View.GONE);
						lySeekBar.setVisibility(View.VISIBLE);
						if (pretimeWidget.getTimes().size() > 0) {
							seekBar.setMax(pretimeWidget.getTimes().size() - 1);
							seekBar.setProgress(pretimeWidget.getTimeIndexByMinutes(minutesByCollection));
							setParkingTimeSeekBar(minutesByCollection);
						}
					} else {
						lySeekBar.setVisibility(View.GONE);
						pretimeWidget.setVisibility(View.VISIBLE);
					}
				}
				else{
					lySeekBar.setVisibility(View.GONE);
					pretimeWidget.setVisibility(View.GONE);
				}

				try {
					// Keeps the configured default if it appears in the time list, otherwise falls
					// back to the first time; for example, with times [30, 60, 120] and a default
					// of 45, both the default and the still-zero choice become 30.
					if(showDefaultPreselectValue > 0 && pretimeWidget.getTimes()!=null && pretimeWidget.getTimes().size()> 0 && pretimeWidget.getTimes().contains(showDefaultPreselectValue)){
					}else if(showDefaultPreselectValue ==0 && pretimeWidget.getTimes()!=null && pretimeWidget.getTimes().size()>0){
						showDefaultPreselectValue = pretimeWidget.getTimes().get(0);
					}else if(pretimeWidget.getTimes()!=null && pretimeWidget.getTimes().size()>0 && !pretimeWidget.getTimes().contains(showDefaultPreselectValue))
					{
						showDefaultPreselectValue = pretimeWidget.getTimes().get(0);
					}

					// With only one available time, that time is forced as both the default and
					// the choice.
					if(pretimeWidget.getTimes()!=null && pretimeWidget.getTimes().size()==1)
						minutesByCollection = showDefaultPreselectValue = pretimeWidget.getTimes().get(0);

					if(minutesByCollection==0)
						minutesByCollection =showDefaultPreselectValue;

				}catch (Exception ex){
					BelnenorLogCat.v("Pango",ex.toString());
				}

				pretimeWidget.setSeletedDefaultTime(minutesByCollection);

				// Each success schedules the next refresh, so the refreshes repeat for as long as
				// requests succeed and the app is in the foreground.
				setTimerTask();

				// Permit zones need a permit object, and pretime zones need at least one rate;
				// INVISIBLE keeps the button's layout space.
				if(currentZone.isPermit()){
					confirm.setVisibility(currentZone.canPark==1 && !(currentZone.isPermit() && currentZone.permit==null) ? View.VISIBLE : View.INVISIBLE);
				}else{
					confirm.setVisibility(currentZone.canPark==1 && !(currentZone.isPretime() && !(currentZone.rates.size()>0))? View.VISIBLE : View.INVISIBLE);
				}

				String msg = currentZone.message;
				// If the replacement throws, for example when the zone has no permit, the message
				// is shown with the placeholder unchanged.
				try{
					msg = msg.replace("<unit>", currentZone.permit.getPeriod_units()=='M'?getString(R.string.month):getString(R.string.day));
				}catch(Exception ex){}

				messageAlert.setText(Html.fromHtml(msg));
				break;
		}

	}

	@Override
	public void onServiceError(PangoServices.Services service, PangoServiceError error) {
		if(getActivity()==null)return;

		setLoading(false);
		// Status 540 means maintenance, and the dialog's OK returns the user to the app's initial
		// screen.
		if(error!=null && error.getStatus()==540)
		{
			AlertUtil.getDecoratedDialogMaintenance(getActivity(), 1, R.string.app_name, error.getErrorMessage(), false, R.string.ok, null, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					((MainActivity)getActivity()).goToInit();
				}
			}, null, null, false,false).show();

			return;
		}

		// Timeouts are not reported to the user; error code 109 sends the user to wallet funding,
		// but a business account goes there only if the user is an admin or the business payment
		// method is 1.
		if(!error.getErrorType().equals("TimeoutError")){
			AlertUtil.getDecoratedDialog(getActivity(), 1, R.string.app_name, TextUtils.isEmpty(error.toString())?"":error.toString(), true, R.string.ok, null, null, null, null, false).show();

			if(PangoData.getPangoUser().isBusiness && PangoData.getPangoUser().businessInfo!=null){
				if((PangoData.getPangoUser().businessInfo.isAdmin || PangoData.getPangoUser().businessInfo.paymentMethod == 1) && error.getErrorCode()==109)
					((MainActivity)mActivity).goToWalletSettings(true,getString(R.string.select_fund_wallet));
			}
			else
			{
				if(error.getErrorCode()==109)
					((MainActivity)mActivity).goToWalletSettings(true,getString(R.string.select_fund_wallet));
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.confirmButton:

			// Stops the refresh so a late response cannot replace currentZone while the purchase
			// is in progress.
			stopThread();

			// Stays 0 if neither the picker nor the seek bar is visible, as happens for zones
			// without rates.
			int minutesToPark =0;
			if(pretimeWidget.getVisibility() == View.VISIBLE){
				minutesToPark=pretimeWidget.getDuration();
			}else if(lySeekBar.getVisibility() == View.VISIBLE){
				minutesToPark= minutesByCollection;
			}

			if(currentZone.isPermit()){

				// For permits car_no may be "plate,state"; a plate alone is sent with no state.
				String  strOfWord[] = car_no.split(",");
				String   licensePlate =strOfWord[0];
		        String   state=strOfWord.length > 1 ? strOfWord[1] : "";

				// The purchase time is sent as the current local time with a numeric timezone
				// offset.
				manager.purchasePermitAPP(currentZone, PangoData.getPangoUser().account_id, currentZone.permit.getPermitId(), 
								minutesToPark, 0, licensePlate, state,Util.getDateWithFormat("yyyy-MM-dd'T'HH:mm:ssZZ"), null);
			}else{
				manager.startParkingWithMessage(PangoData.getCar(car_no), cityId, currentZone, zoneSpace,currentZone.name,
						minutesToPark,payment_method,token_id,sectionId,vehicleTypeId,isExtend,webView,null);
			}
			break;

		default:
			break;
		}

	}


	/**
	 * The end time starts from endTime when extending and from now otherwise; for example, with an
	 * end time of 10:00 and a widget duration of 30 the label shows 10:30, going by the widget's
	 * duration rather than the minutes argument.
	 */
	public void setParkingTime(int minutes) {
		long init = new Date().getTime();
		minutesByCollection =minutes;
		if (endTime != 0) {init = endTime;}
		long timeToPark = init + TimeUnit.MINUTES.toMillis(pretimeWidget.getDuration());
		SimpleDateFormat sdfAll = new SimpleDateFormat(Util.getFormatTime());
		Date myDate = new Date();
		myDate.setTime(timeToPark);
		String str = sdfAll.format(myDate);
		infoToPark.setText(str);
	}

	/**
	 * The shown end time also includes the zone's leftStartChargeTime; for example, at 10:00 with
	 * a leftStartChargeTime of 5 and 60 minutes it shows 11:05.
	 */
	public void setParkingTimeSeekBar(int minutes) {

		long init = new Date().getTime();
		if (endTime != 0) {init = endTime;}
		long timeToPark = init + TimeUnit.MINUTES.toMillis(currentZone.leftStartChargeTime) + TimeUnit.MINUTES.toMillis(minutes);
		SimpleDateFormat sdfAll = new SimpleDateFormat(Util.getFormatTime());
		Date myDate = new Date();
		myDate.setTime(timeToPark);
		String str = sdfAll.format(myDate);
		infoToPark.setText(str);

		infoPrice.setText(calculatePrice(minutes));
	}

	/**
	 * Walks the rates in order, each covering the next rate.duration minutes, and stops once the
	 * covered minutes reach min; each rate charges
	 * charge_unit*price_per_unit*chargedMinutes/durationChargePrice. For example, with min 90,
	 * rate A (duration 60, unit 1, price 2, divisor 60) gives 60 minutes and 2.00, and rate B
	 * (duration 120, unit 1, price 3, divisor 120) gives the remaining 30 minutes and 0.75, for a
	 * total of 2.75.
	 */
	public String calculatePrice(int min){
		float total = 0;
		int recalculatedTime=0;

		for(int i=0; i < currentZone.rates.size(); i++){
			Rate rate = currentZone.rates.get(i);
			float rateTotal = 0f;

			// Writes the default back into the shared Rate object, so later calls see duration as
			// the divisor.
			if(rate.durationChargePrice ==0)
				rate.durationChargePrice = rate.duration;

			// When duration equals parkingLimitMin, the rate adds its flat price_per_unit whatever
			// the number of minutes.
			if(rate.duration==rate.parkingLimitMin){
				rateTotal=(float) rate.price_per_unit;
			}else{
				if(rate.parkingLimitMin>0 && rate.duration > rate.parkingLimitMin)
				{
					// The first parkingLimitMin minutes of this rate are not charged, and at most
					// duration-parkingLimitMin minutes are; for example, with duration 60, a limit
					// of 15 and min 40, 25 minutes are charged.
					int chargeTime = min-recalculatedTime-rate.parkingLimitMin;
					chargeTime = chargeTime<0?0:chargeTime;
					chargeTime = chargeTime> rate.duration-rate.parkingLimitMin?rate.duration-rate.parkingLimitMin:chargeTime;
					rateTotal =  (float) ((float)(rate.charge_unit*rate.price_per_unit*chargeTime)/rate.durationChargePrice);
				}
				else
				{
					int chargeTime = min-recalculatedTime;
					chargeTime = chargeTime<0?0:chargeTime;
					chargeTime = chargeTime> rate.duration?rate.duration:chargeTime;;

					rateTotal = (float) ((float)(rate.charge_unit*rate.price_per_unit*chargeTime)/rate.durationChargePrice);
				}
			}		
			total+=rateTotal;
			recalculatedTime += rate.duration;
			if(recalculatedTime >= min) break;
		}
		return Util.addCurrencySymbol(String.format("%.2f",total));
	}

	/**
	 * Can be called repeatedly; once both fields are null it does nothing.
	 */
	public void stopThread() {
		if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
		}
		if (task != null) {
			task.cancel();
			task = null;
		}
	}

	private void seekBarValueChanged() {
		if (pretimeWidget.getTimes().size()>0) {
			// The seek bar's maximum is size-1, so its progress is always a valid index into the
			// time list.
			minutesByCollection = pretimeWidget.getTimes().get(seekBar.getProgress());
			setParkingTimeSeekBar(minutesByCollection);
		}
	}
	
	
	private void setTimerTask()
	{
		// preTimeRefresh is in seconds and is converted to milliseconds for Timer.schedule.
		long timeRefresh = PangoData.getPangoUser().sysInformation.preTimeRefresh* 1000L;
		
		// Ensures only one refresh is pending.
		stopThread();
		// Kept in a final local so the task cancels its own timer even after the field has been
		// cleared or replaced.
		final Timer taskTimer = new Timer();
		timer = taskTimer;

		task = new TimerTask() {
		    @Override
		    public void run() {
				// In the background the task does nothing, so no new request or next refresh
				// follows from it.
				if(!isAppIsInBackground(mActivity))
				{
					MainActivity acty= PangoApplication.getFrontActivity();
					if(acty!=null)
					{

						// The network call and its view updates must start on the UI thread, not
						// on the Timer thread.
						acty.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								callWSgetZoneDetails();
							}
						});

					}
	
					taskTimer.cancel();
					taskTimer.purge();
				}
		    }
		};

		timer.schedule(task, timeRefresh );
	}

	/**
	 * Returns false only when some process with foreground importance lists this app's package.
	 */
	private boolean isAppIsInBackground(Context context) {
		boolean isInBackground = true;
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
		for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
			if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				for (String activeProcess : processInfo.pkgList) {
					if (activeProcess.equals(context.getPackageName())) {
						isInBackground = false;
					}
				}
			}
		}
		return isInBackground;
	}

	/**
	 * Builds one card entry per stored card that has its last four digits, and marks an entry as
	 * default only when the account's default method is 0. With justPayMethodDefault and more than
	 * one card, only the first card is examined, and the list is then rebuilt as a single entry
	 * for the default card, which falls back to that first card.
	 */
	private ArrayList<PaymentMethod> showPaymentCC(boolean justPayMethodDefault)
	{
		ArrayList<PaymentMethod> paymentMethodsCC = new ArrayList<PaymentMethod>();
		int sizeWhile = PangoData.getPangoUser().ccInfo.size();
		CCInfo ccinfo = null;
		CCInfo ccinfoDefault = null;

		if(justPayMethodDefault==true && sizeWhile >1)
			sizeWhile=1;

		for(int i=0;i<sizeWhile;i++)
		{
			ccinfo = PangoData.getPangoUser().ccInfo.get(i);

			if(ccinfo==null || TextUtils.isEmpty(ccinfo.last_4_digits)){continue;}

			String paymentName = TextUtils.isEmpty(ccinfo.nickname) ? getString(R.string.cc_prefix)+" "+ccinfo.last_4_digits : ccinfo.nickname;
					
			if(!TextUtils.isEmpty(ccinfo.last_4_digits))
			{
				PaymentMethod pm = new PaymentMethod(0, paymentName, PangoData.getPangoUser().defaultPaymentMethod ==0?ccinfo.isDefault:false, ccinfo.tokenId, "");
				paymentMethodsCC.add(pm);

				if(ccinfo.isDefault)
					ccinfoDefault =ccinfo;
			}
		}

		if(ccinfoDefault==null)
			ccinfoDefault = ccinfo;

		if(justPayMethodDefault==true && PangoData.getPangoUser()!=null && PangoData.getPangoUser().ccInfo!=null  && PangoData.getPangoUser().ccInfo.size()>1)
		{
			paymentMethodsCC.clear();

			String paymentName="";
			if(ccinfo!=null ){
				paymentName = TextUtils.isEmpty(ccinfo.nickname) ? getString(R.string.cc_prefix)+" "+ccinfoDefault.last_4_digits : ccinfo.nickname;
			}


			PaymentMethod pm = new PaymentMethod(0, paymentName , PangoData.getPangoUser().defaultPaymentMethod ==0?ccinfoDefault.isDefault:false, ccinfoDefault.tokenId, "");
			paymentMethodsCC.add(pm);
		}

		return paymentMethodsCC;
	}

	/**
	 * Returns a single wallet entry (type 1) only when the wallet has an account and its token
	 * matches a stored card; the label suffix is the card nickname or last four digits, or the
	 * PayPal or Venmo string for wallet payment methods 2 or 3.
	 */
	private ArrayList<PaymentMethod> showPaymentWallet()
	{
		ArrayList<PaymentMethod> arrayListWallet = new ArrayList<PaymentMethod>();
		String nickname="";

		if(PangoData.getPangoUser().walletInfo.AccountId!=0)
		{
			CCInfo ccinfo = Util.getCCInfoByTokenId(PangoData.getPangoUser().walletInfo.TokenId);

			if(ccinfo!=null){
				if(ccinfo!=null && ccinfo.nickname !=null && !ccinfo.nickname.isEmpty())
					nickname = ccinfo.nickname;
				else if(ccinfo!=null)
					nickname = getString(R.string.cc_prefix_mini)+" "+ccinfo.last_4_digits;

				if(PangoData.getPangoUser().walletInfo.PaymentMethod == 2)
					nickname=getString(R.string.paypal);
				else if(PangoData.getPangoUser().walletInfo.PaymentMethod == 3)
					nickname=getString(R.string.venmo);

				nickname = !TextUtils.isEmpty(nickname)?" ("+nickname+")":nickname;

				PaymentMethod pm = new PaymentMethod(1, getString(R.string.wallet)+nickname ,PangoData.getPangoUser().defaultPaymentMethod ==1? true:false, 0, "");
				arrayListWallet.add(pm);
			}
		}
		return arrayListWallet;
	}

	private void zoneDetails(Zone currentZone) {
	
	}

}
