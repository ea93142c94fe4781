/*
 * Shows the user's prepaid wallet (balance, funding source, top-up amount and auto-renew choice)
 * and runs a top-up through one of three paths. A tap on the top-up button checks the wallet and
 * shows a confirmation dialog. confirmPrepaidTopup then picks one path: a direct prepaidTopUp
 * service call, a 3DS page in Web3DSActivity, or the isFlowRedSys path. That last path may first
 * ask for a CVV, then runs authentication pages in an embedded WebView and finishes with a
 * processPayment service call. Every path reads and writes the shared user in PangoData, and
 * successful results pass through prepaidTopUpResponseDefault.
 */
package com.belnenor.pangousa.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belnenor.pangousa.MainActivity;
import com.belnenor.pangousa.R;
import com.belnenor.pangousa.Web3DSActivity;
import com.belnenor.pangousa.app.PangoData;
import com.belnenor.pangousa.firebase.EventsFirebase;
import com.belnenor.pangousa.fragments.settings.FundWalletFragment;
import com.belnenor.pangousa.model.AuthenticationData;
import com.belnenor.pangousa.model.CCInfo;
import com.belnenor.pangousa.model.PangoServiceError;
import com.belnenor.pangousa.model.PangoUser;
import com.belnenor.pangousa.model.PrepaidTopUpResponse;
import com.belnenor.pangousa.model.ProcessPayment3DSResponse;
import com.belnenor.pangousa.model.UpdateWalletResponse;
import com.belnenor.pangousa.model.WalletInfo;
import com.belnenor.pangousa.model.interfaces.Parseable;
import com.belnenor.pangousa.ui.rows.PangoRow;
import com.belnenor.pangousa.ui.rows.choosers.PangoChooser;
import com.belnenor.pangousa.ui.rows.choosers.WalletFundChooser;
import com.belnenor.pangousa.ui.rows.choosers.interfaces.OnItemEditListener;
import com.belnenor.pangousa.utils.AlertUtil;
import com.belnenor.pangousa.utils.PangoServices;
import com.belnenor.pangousa.utils.BelnenorLogCat;
import com.belnenor.pangousa.utils.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Fragment that handles clicks for all of its own rows, the checkbox and the button through one
 * onClick switch.
 */
public class WalletSettingsFragment extends PangoSimpleFragment implements
		View.OnClickListener {

	/**
	 * Holds the same key string that getChildView reads from the arguments as a literal.
	 */
	public static final String EXTRA_AMOUNT = "amount";

	/**
	 * Set to the most recently built fragment in getChildView, so getInstance returns null until a
	 * view has been created.
	 */
	private static WalletSettingsFragment instance;

	public static WalletSettingsFragment getInstance() {
		return instance;
	}

	private PangoRow rowCurrentBalance;
	/**
	 * Static, so it is shared by every instance. prepaidTopUp reads its text to decide whether a
	 * funding source is chosen.
	 */
	public static PangoRow rowCurrentFundingSource;
	private WalletFundChooser rowWalletTopUpAmount;
	private TextView tvAutoRenew;
	private TextView tvAutoRenewDescription;
	private CheckBox checkbox_auto_renew;
	private PangoRow rowTopUpTransactions;
	private Button btnTopUp;
	private WebView webView;

	@Override
	protected View getChildView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Arguments must be set before the view is built, because getArguments() is dereferenced
		// without a check.
		View view = inflater.inflate(R.layout.fragment_wallet_settings,
				container, false);
		instance = this;

		// inits
		amount = getArguments().getString("amount");
		notificationMessage = getArguments().getString("notification_message","");
		rowCurrentBalance = (PangoRow) view.findViewById(R.id.rowCurrentBalance);
		rowCurrentFundingSource = (PangoRow) view.findViewById(R.id.rowCurrentFundingSource);
		rowWalletTopUpAmount = (WalletFundChooser) view.findViewById(R.id.rowWalletTopUpAmount);
		tvAutoRenew = (TextView)view.findViewById(R.id.tvAutoRenew);
		tvAutoRenewDescription = (TextView)view.findViewById(R.id.tvAutoRenewDescription);
		checkbox_auto_renew = (CheckBox) view.findViewById(R.id.checkbox_auto_renew);
		rowTopUpTransactions = (PangoRow) view.findViewById(R.id.rowTopUpTransactions);
		btnTopUp = (Button) view.findViewById(R.id.btnTopUp);
		// Looks up the locally known card for the wallet's TokenId. When nothing matches, ccInfo
		// is null and the label stays empty unless a non-card method applies below.
		ccInfo = Util.getCCInfoByTokenId(PangoData.getPangoUser().walletInfo.TokenId);
		String paymentAccountInfoText = "";
		if(ccInfo != null){
			if (!TextUtils.isEmpty(ccInfo.nickname)) {
				// A card nickname wins. Otherwise the label is the cc_prefix string, a space and
				// the last four digits, for example prefix plus "1234".
				paymentAccountInfoText = ccInfo.nickname + "";
			} else {
				paymentAccountInfoText = mActivity.getString(R.string.cc_prefix) + " " + ccInfo.last_4_digits + "";
			}
		}
		// Methods 2, 3, 6 and 7 with a non-zero TokenId replace any card text with a fixed string
		// resource. With TokenId 0 the card text, or the empty string, is kept.
		if (PangoData.getPangoUser().walletInfo.PaymentMethod == 2 &&
                PangoData.getPangoUser().walletInfo.TokenId != 0) {
            paymentAccountInfoText = mActivity.getString(R.string.paypal);
        }else if (PangoData.getPangoUser().walletInfo.PaymentMethod == 3 &&
                PangoData.getPangoUser().walletInfo.TokenId != 0) {
            paymentAccountInfoText = mActivity.getString(R.string.venmo);
        } else if (PangoData.getPangoUser().walletInfo.PaymentMethod == 6 &&
                PangoData.getPangoUser().walletInfo.TokenId != 0) {
            paymentAccountInfoText = mActivity.getString(R.string.university_card);
        }else if (PangoData.getPangoUser().walletInfo.PaymentMethod == 7 &&
                PangoData.getPangoUser().walletInfo.TokenId != 0) {
            paymentAccountInfoText = mActivity.getString(R.string.ach_bank);
        }


		// The balance is formatted with two decimals in the default locale before the currency
		// symbol is added, so 7.5 becomes "7.50".
		rowCurrentBalance.setText( Util.addCurrencySymbol(String.format("%.2f", PangoData.getPangoUser().balance)));
		rowCurrentFundingSource.setText(paymentAccountInfoText);
		rowCurrentFundingSource.setOnClickListener(this);
		btnTopUp.setOnClickListener(this);
		rowWalletTopUpAmount.setOnClickListener(this);

		// The tag holds Integer 1 or 0 and is the stored auto-renew choice. Later code casts
		// getTag() to Integer, so the tag must be set before any click arrives.
		checkbox_auto_renew.setTag(PangoData.getPangoUser().walletInfo.AutoRecharge ? 1 : 0);
		checkbox_auto_renew.setChecked(((Integer) checkbox_auto_renew.getTag()) == 1 ? true: false);
		checkbox_auto_renew.setOnClickListener(this);
		view.findViewById(R.id.tvAutoRenew).setOnClickListener(this);
		view.findViewById(R.id.tvAutoRenewDescription).setOnClickListener(this);
		webView = (WebView) view.findViewById(R.id.webView);
		webView.setVisibility(View.GONE);
		rowTopUpTransactions.setOnClickListener(this);

		// Editing the amount chooser opens FundWalletFragment. Delete and add events are ignored
		// by walletInfoController.
		rowWalletTopUpAmount.setOnEditItemListener(walletInfoController);
		rowWalletTopUpAmount.setChecked(true);

		// Fills the when_your_balance_reaches format with the minimum recharge balance, formatted
		// the same way as the balance.
		tvAutoRenewDescription.setText(String.format(getString(R.string.when_your_balance_reaches),Util.addCurrencySymbol(String.format("%.2f",PangoData.getPangoUser().sysInformation.minBalanceToRecharge))));
		// A non-empty notification_message argument is shown in a dialog each time the view is
		// created.
		if(!TextUtils.isEmpty(notificationMessage)) {
			AlertUtil.getDecoratedDialog(getActivity(), 1, R.string.app_name, notificationMessage, true, R.string.ok,null,null,null,null, false).show();
		}
		return view;
	}

    /**
     * Rebuilds labels, balance, chooser and checkbox from PangoData, because other screens opened
     * from here (wallet settings, FundWalletFragment, Web3DSActivity) can change the shared user.
     * Any exception is logged and skips the rest of the refresh.
     */
    @Override
	public void onResume() {
		super.onResume();
        try {

			// Recomputed on every resume for "TOPUP", so all later branching uses the value from
			// the latest resume.
			isFlowRedSys = Util.isFlowRedSysGeneral("TOPUP");

            ccInfo = Util.getCCInfoByTokenId(PangoData.getPangoUser().walletInfo.TokenId);
			String paymentAccountInfoText = "";
			if(ccInfo != null){
				if (!TextUtils.isEmpty(ccInfo.nickname)) {
					paymentAccountInfoText = ccInfo.nickname + "";
				} else {
					paymentAccountInfoText = mActivity.getString(R.string.cc_prefix) + " " + ccInfo.last_4_digits + "";
				}
			}
			if (PangoData.getPangoUser().walletInfo.PaymentMethod == 2 &&
					PangoData.getPangoUser().walletInfo.TokenId != 0) {
				paymentAccountInfoText = mActivity.getString(R.string.paypal);
			}else if (PangoData.getPangoUser().walletInfo.PaymentMethod == 3 &&
					PangoData.getPangoUser().walletInfo.TokenId != 0) {
				paymentAccountInfoText = mActivity.getString(R.string.venmo);
			}else if (PangoData.getPangoUser().walletInfo.PaymentMethod == 6 &&
                    PangoData.getPangoUser().walletInfo.TokenId != 0) {
                paymentAccountInfoText = mActivity.getString(R.string.university_card);
            }else if (PangoData.getPangoUser().walletInfo.PaymentMethod == 7 &&
                    PangoData.getPangoUser().walletInfo.TokenId != 0) {
                paymentAccountInfoText = mActivity.getString(R.string.ach_bank);
            }

            rowCurrentBalance.setText( Util.addCurrencySymbol(String.format("%.2f", PangoData.getPangoUser().balance)));
            rowCurrentFundingSource.setText(paymentAccountInfoText);

            // The chooser always gets a one-item list holding the current walletInfo.
            List<WalletInfo> walletInfoList = new ArrayList<>();
            walletInfoList.add(PangoData.getPangoUser().walletInfo);
            rowWalletTopUpAmount.setItems(walletInfoList);

            // Resets the tag from the stored AutoRecharge, so a toggle that was not yet saved is
            // replaced by the stored value on each resume.
            checkbox_auto_renew.setTag(PangoData.getPangoUser().walletInfo.AutoRecharge ? 1 : 0);
            checkbox_auto_renew.setChecked(((Integer) checkbox_auto_renew.getTag()) == 1 ? true: false);
            checkbox_auto_renew.setOnClickListener(this);

          // An automatic top-up on resume runs only when topUpOnLoad is set, 3DS is enabled and
          // the flow is RedSys, and only once per fragment. It uses the stored wallet amount and
          // auto-recharge setting.
          if (topUpOnLoad && !topUpOnLoadDone && PangoData.getPangoUser().sysInformation.enable3DS == 1 && isFlowRedSys) {
				// Set before the call, so a later resume of this fragment does not start a second
				// automatic top-up.
				topUpOnLoadDone = true;
				// Takes amount and auto-renew from the stored wallet. The tag was just set from
				// the same AutoRecharge, so the calls that read the tag get the same value.
				packageSelectedPrice = PangoData.getPangoUser().walletInfo.Amount;
				autoRenew = PangoData.getPangoUser().walletInfo.AutoRecharge;
				confirmPrepaidTopup();
            }
        } catch (Exception e) {
            BelnenorLogCat.e("Pango", "error: " + e.toString());
        }
	}

	private String amount = "";
	private int paymentMethodSel = 1;
	private boolean btAuthOk = true;
	/**
	 * Amount of the pending top-up. Each path reloads it from walletInfo.Amount before use.
	 */
	public double packageSelectedPrice = 0;
	/**
	 * Last auto-renew value read from the tag. getCCInfo3DS uses a local string of the same name
	 * instead.
	 */
	public boolean autoRenew = false;
	private String nonce = "";
	private String notificationMessage = "";
    private boolean isFlowRedSys = false;

	private CCInfo ccInfo;
	/**
	 * CVV typed into enterCVVPopup. Empty means none was entered. It is sent with every top-up and
	 * processPayment call and cleared after a final result or a status of -1.
	 */
	public String cvv = "";
    /**
     * When true, onResume starts one automatic top-up. After it, closing the result dialog pops
     * all fragments, and prepaidTopUpResponseDefault refreshes the whole user instead of saving
     * the wallet.
     */
    public boolean topUpOnLoad = false;
    private boolean topUpOnLoadDone = false;

    @Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Opens wallet settings with the save label, so the user can pick a funding source.
		case R.id.rowCurrentFundingSource:
			((MainActivity) mActivity).goToWalletSettings(false,mActivity.getString(R.string.save));
			break;
		case R.id.btnTopUp:
			prepaidTopUp();
			break;
		// The two text views and the checkbox all toggle the same auto-renew setting.
		case R.id.tvAutoRenew:
		case R.id.tvAutoRenewDescription:
        case R.id.checkbox_auto_renew: {
			// PaymentMethod 7 cannot auto-renew. It forces the stored flag and the checkbox off,
			// shows no_auto_renew and returns before the tag changes or any service call runs.
			if(PangoData.getPangoUser().walletInfo.PaymentMethod == 7){
				PangoData.getPangoUser().walletInfo.AutoRecharge = false;
				checkbox_auto_renew.setChecked(false);
				AlertUtil.showPopupMessage(mActivity,mActivity.getString(R.string.no_auto_renew));
				return;
			}
			// Flips the tag between 1 and 0 and then derives the checked state from it. This
			// overrides the CheckBox's own toggle on click, so a tap on any of the three views
			// ends in the same state.
			checkbox_auto_renew.setTag(((Integer) checkbox_auto_renew.getTag()) == 1 ? 0 : 1);
			checkbox_auto_renew.setChecked(((Integer) checkbox_auto_renew.getTag()) == 1 ? true: false);
			// Passes true so that enabling auto-renew on challenge or isFlowRedSys accounts is
			// deferred to the next top-up.
			callWSAddOrUpdateWalletInfo(true);
			break;
		}
		case R.id.rowTopUpTransactions:
			// Opens the list of past top-ups.
			parent.addSimpleFragment(new TopUpTransactionsFragment(), R.string.top_up_transactions, R.drawable.wallet_mini_blue);
			break;
		default:
			break;
		}
	}

	/**
	 * Only the edit event acts. It opens FundWalletFragment so the user can change the amount.
	 */
	private OnItemEditListener<WalletInfo> walletInfoController = new OnItemEditListener<WalletInfo>() {

		@Override
		public void onItemEdited(PangoChooser<WalletInfo> source, WalletInfo item) {
            goToFundWallet();
		}

		@Override
		public void onItemDeleted(PangoChooser<WalletInfo> source,
				WalletInfo item) {
		}

		@Override
		public void AddItem() {
		}
	};

	/**
	 * Saves auto-renew using the tag value. When auto-renew is turned on from a toggle
	 * (checkAutoRenew true) while challenge3DRequested is 1 or isFlowRedSys is set, nothing is
	 * sent. The button reads save_top_up and the save happens later in prepaidTopUpResponseDefault
	 * with checkAutoRenew false. For example, on isFlowRedSys a tag of 1 is deferred but a tag of
	 * 0 is saved at once.
	 */
	private void callWSAddOrUpdateWalletInfo(final boolean checkAutoRenew) {

		autoRenew = ((Integer) checkbox_auto_renew.getTag()) == 1 ? true: false;

		if((PangoData.getPangoUser().sysInformation.challenge3DRequested == 1 || isFlowRedSys) && autoRenew && checkAutoRenew){
			btnTopUp.setText(getString(R.string.save_top_up));
			AlertUtil.showPopupMessage(mActivity,mActivity.getString(R.string.top_up_to_save_setting));

		}else {
			// Restores the normal button label, undoing any earlier save_top_up text.
			btnTopUp.setText(getString(R.string.top_up));
			setLoading(true);

			// PaymentMethod 7 is forced off in both the field and the stored wallet before the
			// request is built.
			if(PangoData.getPangoUser().walletInfo.PaymentMethod == 7){
				autoRenew = PangoData.getPangoUser().walletInfo.AutoRecharge = false;
			}
			packageSelectedPrice = PangoData.getPangoUser().walletInfo.Amount;
			// Builds the request from the current wallet's Active, Id, TokenId and PaymentMethod,
			// the stored amount and the new autoRenew, with empty strings for the text fields.
			final WalletInfo walletInfo = new WalletInfo(PangoData.getPangoUser().account_id, PangoData.getPangoUser().walletInfo.Active,
					"", "", packageSelectedPrice, autoRenew, PangoData.getPangoUser().walletInfo.Id, "",
					PangoData.getPangoUser().walletInfo.TokenId, PangoData.getPangoUser().walletInfo.PaymentMethod);

			PangoServices.addOrUpdateWalletInfo(getActivity(), walletInfo,
					PangoData.getDeviceData(), "", new PangoServices.PangoModelListener() {

						@Override
						public void onServiceSuccess(PangoServices.Services service,
													 List<? extends Parseable> results) {
							setLoading(false);

							// If the fragment is no longer visible, the response is dropped,
							// including the update of the stored walletInfo.
							if (isVisible()) {
								UpdateWalletResponse updateWalletResponse = (UpdateWalletResponse) results.get(0);

								// Status 1 logs an event, replaces the user's walletInfo with the
								// object that was sent and sets canPark to 1.
								if (updateWalletResponse.getStatus() == 1) {
									EventsFirebase.createEvent(EventsFirebase.ADD_OR_UPDATE_WALLET,"account_id",PangoData.getPangoUser().account_id);
									PangoData.getPangoUser().walletInfo = walletInfo;
									if (PangoData.getPangoUser().canPark != 1) {
										PangoData.getPangoUser().canPark = 1;
									}
								}

								// Only toggle-started saves show the server message. The deferred
								// save after a top-up stays silent.
								if (checkAutoRenew) {
									// Get dialog message
									String message;
									message = mActivity.getString(R.string.unknown_error);
									// Falls back to unknown_error when the response has no
									// message.
									if(updateWalletResponse != null && !TextUtils.isEmpty(updateWalletResponse.getMessage())){
										message = updateWalletResponse.getMessage();
									}

									AlertUtil.getDecoratedDialog(getActivity(), 1,
											R.string.app_name,
											message, false,
											R.string.ok, null,
											new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									}, null, null, false).show();
								}
							}
						}

						@Override
						public void onServiceError(PangoServices.Services service,
												   PangoServiceError error) {
							BelnenorLogCat.d("WalletDebug", error.toString());
							setLoading(false);

							// Custom maintenance dialog
							final Integer negativeTextId = R.string.ok;
							final Integer titleTextId = R.string.app_name;

							// Status 540 shows a maintenance dialog whose OK button calls
							// goToInit, even when the fragment is not visible.
							if (error != null
									&& error.getStatus() == 540) {

								final Integer positiveTextId = R.string.ok;
								final Integer iconId = 1;

								AlertUtil
										.getDecoratedDialogMaintenance(
												getActivity(),
												iconId,
												titleTextId,
												error.getErrorMessage(),
												false,
												positiveTextId,
												null,
												new DialogInterface.OnClickListener() {

													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														dialog.dismiss();
														((MainActivity) getActivity()).goToInit();
													}
												}, null, null, false, false)
										.show();
								return;
							}

							if (!isVisible()) {
								return;
							}

							// Any other error is shown as the error's toString text.
							AlertUtil.getDecoratedDialog(getActivity(),
									1,
									titleTextId,
									error.toString(), false,
									negativeTextId, null,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
															int which) {
											dialog.dismiss();
										}
									}, null, null, false).show();
							return;
						}


					});
		}
	}

	/**
	 * Checks run in order: a pending ACH payment blocks, a zero amount goes to FundWalletFragment,
	 * a missing funding source goes to wallet settings, and otherwise a confirmation dialog is
	 * shown.
	 */
	private void prepaidTopUp() {
        //Check if account is payment with ACH, and has already a pending payment
        if(PangoData.getPangoUser().walletInfo.PaymentMethod == 7 &&
			PangoData.getPangoUser().ACHInfo!= null &&
			PangoData.getPangoUser().ACHInfo.Active&&
			PangoData.getPangoUser().ACHInfo.HasPendingPayment){
        	AlertUtil.showPopupMessage(mActivity,mActivity.getString(R.string.ach_pending));
        	return;
		}

		// The amount always comes from the stored wallet, and auto-renew comes from the tag, not
		// the checkbox state.
		packageSelectedPrice = PangoData.getPangoUser().walletInfo.Amount;
		autoRenew = ((Integer) checkbox_auto_renew.getTag()) == 1 ? true
				: false;

		// If the amount is 0
		if (packageSelectedPrice == 0) {
			// With no amount chosen yet, the user is sent to pick one instead of being charged.
			goToFundWallet();
			return;
		}

		// If a funding source is selected
		CharSequence currentFundingSource = rowCurrentFundingSource.getText();
		// Needs both a non-zero TokenId and a non-empty funding label. Otherwise control falls
		// through to wallet settings at the end of the method.
		if (PangoData.getPangoUser().walletInfo.TokenId != 0 && !TextUtils.isEmpty(currentFundingSource)) {
			// Show confirmation dialog
			final String formattedPrice = Util
					.addCurrencySymbol(String.format("%.2f", packageSelectedPrice));

			// The server template may use <price> and <paymentMethod>. When it is empty, the local
			// resource's _PRICE_ and _PAYMENT_METHOD_ are turned into those same placeholders, so
			// one pair of replacements serves both. For example, a template of "<price> from
			// <paymentMethod>" with amount 20 becomes "20.00 from card" with the currency symbol
			// added to the price.
			String paymentAccount = PangoData.getPangoUser().sysInformation.WalletConfirmTopUp;
			// Starts with the card label. Methods 2, 3, 6 and 7 with a non-zero TokenId replace
			// it.
			String paymentMethodName = mActivity.getString(R.string.card);
            if (PangoData.getPangoUser().walletInfo.PaymentMethod == 2 &&
                    PangoData.getPangoUser().walletInfo.TokenId != 0) {
                paymentMethodName = mActivity.getString(R.string.paypal_account);
            }else if (PangoData.getPangoUser().walletInfo.PaymentMethod == 3 &&
                    PangoData.getPangoUser().walletInfo.TokenId != 0) {
                paymentMethodName = mActivity.getString(R.string.venmo_account);
            } else if (PangoData.getPangoUser().walletInfo.PaymentMethod == 6 &&
                    PangoData.getPangoUser().walletInfo.TokenId != 0) {
                paymentMethodName = mActivity.getString(R.string.university_card);
            } else if (PangoData.getPangoUser().walletInfo.PaymentMethod == 7 &&
                    PangoData.getPangoUser().walletInfo.TokenId != 0) {
                paymentMethodName = mActivity.getString(R.string.ach_bank);
            }

			if (TextUtils.isEmpty(paymentAccount)) {
				paymentAccount = getResources().getString(R.string.wallet_prepayment_system).replace("_PRICE_", "<price>").replace("_PAYMENT_METHOD_", "<paymentMethod>");
			}
			paymentAccount = paymentAccount.replace("<price>", formattedPrice);
			paymentAccount = paymentAccount.replace("<paymentMethod>", paymentMethodName);

			// With enable3DS on and auto-renew chosen, the renewal authorization text is appended
			// after a "<br>" marker.
			if (PangoData.getPangoUser().sysInformation.enable3DS == 1 && autoRenew == true) {
				paymentAccount = paymentAccount + "<br>" + mActivity.getString(R.string.wallet_authorize_renewals);
			}
			AlertUtil.getDecoratedDialog(getActivity(),
					1,
					R.string.confirm_purchase,
					paymentAccount, true,
					R.string.confirm_button,
					R.string.cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							// Confirm closes the dialog and continues to confirmPrepaidTopup.
							// Cancel only closes it.
							dialog.cancel();
							confirmPrepaidTopup();
						}

                    },
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.cancel();
						}

					}, true).show();

			return;
		}
		((MainActivity) mActivity).goToWalletSettings(false,mActivity.getString(R.string.save));
	}

    /**
     * For a card (PaymentMethod 1) on isFlowRedSys with auto-renew and no CVV yet, it collects a
     * CVV first. It fetches card info when ccInfo is missing or has no expiry date, because the
     * popup shows it. The popup then calls back here with cvv set, which reaches
     * callWSPrepaidTopUp. A card with enable3DS 1 goes to Web3DSActivity. Everything else calls
     * the service directly.
     */
    private void confirmPrepaidTopup() {
		if (isFlowRedSys && PangoData.getPangoUser().walletInfo.PaymentMethod == 1)  {
				if(autoRenew && TextUtils.isEmpty(cvv)){
					if(ccInfo == null || TextUtils.isEmpty(ccInfo.expiry_date)) {
						callWSGetCCInfoAndRequestCVV();
					} else {
						enterCVVPopup();
					}
				} else {
					// Auto-renew is re-read from the tag, and tokenRed is empty for calls started
					// here.
					callWSPrepaidTopUp(packageSelectedPrice,
							((Integer) checkbox_auto_renew.getTag()) == 1 ? true : false,"");
				}
		}else if (PangoData.getPangoUser() != null && PangoData.getPangoUser().sysInformation != null &&
				PangoData.getPangoUser().sysInformation.enable3DS == 1 &&
				PangoData.getPangoUser().walletInfo.PaymentMethod == 1) {
			getCCInfo3DS();
		}  else {
			callWSPrepaidTopUp(packageSelectedPrice,
					((Integer) checkbox_auto_renew.getTag()) == 1 ? true : false,"");

		}
    }

    /**
     * Opens FundWalletFragment for an existing wallet (new_wallet false).
     */
    private void goToFundWallet() {
        FundWalletFragment walletDetailsFragment = new FundWalletFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("new_wallet", false);
        walletDetailsFragment.setArguments(bundle);
        parent.addSimpleFragment(walletDetailsFragment, R.string.fund_wallet, 0);
    }
	/**
	 * Fetches the full card record, then hands the charge to Web3DSActivity. This fragment does
	 * nothing further on this path.
	 */
	private void getCCInfo3DS() {
		setLoading(true);
		PangoServices.getCCInfo(mActivity, PangoData.getPangoUser().walletInfo.TokenId,
				isFlowRedSys ? 2 : 1, new PangoServices.PangoModelListener() {
					@Override
					public void onServiceSuccess(PangoServices.Services service, List<? extends Parseable> results) {
						setLoading(false);

						// A null result list only clears the loading state, with no message.
						if (results == null)
							return;
						// Replaces the cached card, so later labels and CVV prompts use the
						// fetched data.
						ccInfo = ((CCInfo) results.get(0));

					 if (ccInfo == null) {
							Toast.makeText(mActivity, mActivity.getString(R.string.get_card_ko), Toast.LENGTH_SHORT).show();
						} else {
							String cardTokenize = ccInfo.tokenizedCard;
							double amount = packageSelectedPrice;
							String firstName = ccInfo.first_name;
							String lastName = ccInfo.last_name;
							String zipCode = ccInfo.zip_code;
							// This local string shadows the autoRenew field and follows the
							// checkbox's checked state, not the tag.
							String autoRenew = checkbox_auto_renew.isChecked() ? "1" : "0";
						// Names and zip are Uri-encoded. amount is a double formatted with %s,
						// so 12.5 becomes "amount=12.5", not "12.50". challengeRequested carries
						// the checkbox state as "1" or "0".
						String params = String.format("cardTokenize=%s&amount=%s&firstName=%s&lastName=%s&zipCode=%s&challengeRequested=%s",
								cardTokenize, amount, Uri.encode(firstName), Uri.encode(lastName), Uri.encode(zipCode), autoRenew);
						// The activity gets operation 1, the top-up page URL from sysInformation,
						// the encoded parameters, and the amount and auto-renew as extras.
						Intent i = new Intent(getActivity(), Web3DSActivity.class);
						i.putExtra("operation", 1);
						i.putExtra("url", PangoData.getPangoUser().sysInformation._3DSWebTopUp);
						i.putExtra("param", params);
						i.putExtra("amount", packageSelectedPrice);
						i.putExtra("autoRenew", ((Integer) checkbox_auto_renew.getTag()) == 1 ? true : false);
						getActivity().startActivity(i);
						}
					}

					@Override
					public void onServiceError(PangoServices.Services service, PangoServiceError error) {
						setLoading(false);
						// Status 540 leads to the maintenance dialog and goToInit. Other errors
						// show get_card_ko only while the fragment is still attached.
						if (error != null && error.getStatus() == 540) {
							AlertUtil
									.getDecoratedDialogMaintenance(
											getActivity(),
											1,
											R.string.app_name,
											error.getErrorMessage(),
											false,
											R.string.ok,
											null,
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													dialog.dismiss();
													((MainActivity) getActivity()).goToInit();
												}
											}, null, null, false, false).show();
						} else if (isAdded()){
							AlertUtil.showPopupMessage(mActivity,
									mActivity.getString(R.string.get_card_ko));
						}
					}
				});
	}

	/**
	 * Same card fetch as getCCInfo3DS, but it ends at the CVV popup, because the popup needs the
	 * expiry date and digits.
	 */
	private void callWSGetCCInfoAndRequestCVV() {
		setLoading(true);
		PangoServices.getCCInfo(mActivity, PangoData.getPangoUser().walletInfo.TokenId,
				isFlowRedSys? 2 : 1, new PangoServices.PangoModelListener() {

					@Override
					public void onServiceSuccess(PangoServices.Services service, List<? extends Parseable> results) {
						setLoading(false);

						if (results == null)
							return;
						// The fetched record replaces ccInfo before enterCVVPopup reads its
						// fields.
						ccInfo = ((CCInfo) results.get(0));

						if (ccInfo == null) {
							Toast.makeText(mActivity, mActivity.getString(R.string.get_card_ko), Toast.LENGTH_SHORT).show();
						} else {
							enterCVVPopup();
						}
					}

					@Override
					public void onServiceError(PangoServices.Services service, PangoServiceError error) {
						setLoading(false);
						if (error != null && error.getStatus() == 540) {
							AlertUtil
									.getDecoratedDialogMaintenance(
											getActivity(),
											1,
											R.string.app_name,
											error.getErrorMessage(),
											false,
											R.string.ok,
											null,
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													dialog.dismiss();
													((MainActivity) getActivity()).goToInit();
												}
											}, null, null, false, false).show();
						} else if (isAdded()){
							AlertUtil.showPopupMessage(mActivity,
									mActivity.getString(R.string.get_card_ko));
						}
					}
				});
	}

	/**
	 * Requires a non-null ccInfo, since its last digits, expiry date and nickname are read
	 * directly.
	 */
	private void enterCVVPopup() {
		View v = View.inflate(mActivity, R.layout.dialog_enter_cvv, null);
		final TextView lblCC = (TextView) v.findViewById(R.id.lblCC);
		final TextView lblDate = (TextView) v.findViewById(R.id.lblDate);
		final TextView lblNickname = (TextView) v.findViewById(R.id.lblNickname);
		final EditText txtCvv = (EditText) v.findViewById(R.id.txtCvv);
		final Button btnOk = (Button) v.findViewById(R.id.btnOk);

		lblCC.setText(getString(R.string.credit_card) + ": " + mActivity.getString(R.string.cc_prefix) + " " + ccInfo.last_4_digits);
		lblDate.setText(getString(R.string.expiration_date) + ": " + ccInfo.expiry_date);
		lblNickname.setText(getString(R.string.nickname) + ": " + ccInfo.nickname);
		txtCvv.setText("");
		txtCvv.setSelection(txtCvv.getText().length());

		// The OK button lives in the inflated layout, so closing after valid input is done by hand
		// in its listener.
		final Dialog getCvv = AlertUtil.getDecoratedDialog(mActivity, R.string.cvv_card, v, true, null, null);

		btnOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// An entry that Util.isValidCVV rejects keeps the dialog open and shows
				// cvv_not_numeric.
				if (!Util.isValidCVV(txtCvv.getText().toString())) {
					AlertUtil.showPopupMessage(mActivity, mActivity.getString(R.string.cvv_not_numeric));
					return;
				}

				// Stores the CVV and re-enters confirmPrepaidTopup. With cvv now non-empty, the
				// CVV branch is skipped and the top-up request is sent.
				cvv = txtCvv.getText().toString();
				getCvv.dismiss();
				confirmPrepaidTopup();
			}
		});
		getCvv.show();
	}

    /**
     * Public entry that passes a tokenRed value through to the top-up request.
     */
    public void doTopUp(final double amount, final boolean autoRenew,String tokenRed) {
        setLoading(true);
        callWSPrepaidTopUp(amount,autoRenew,tokenRed);
    }

    /**
     * Sends amount, auto-renew, the fixed value 4, the wallet's payment method, an empty string,
     * device data, the current CVV and tokenRed.
     */
    private void callWSPrepaidTopUp(final double amount, final boolean autoRenew, String tokenRed) {
        setLoading(true);
		PangoServices.prepaidTopUp(amount, autoRenew, 4,
				PangoData.getPangoUser().walletInfo.PaymentMethod,
				"", PangoData.getDeviceData(), cvv,tokenRed,
				new PangoServices.PangoModelListener() {

                    @Override
                    public void onServiceSuccess(PangoServices.Services service, List<? extends Parseable> results) {
                        setLoading(false);
                        // When the fragment is not visible, the response is dropped and the shown
                        // balance is not updated.
                        if (!isVisible())
                            return;

                        PrepaidTopUpResponse prepaidTopUpResponse = (PrepaidTopUpResponse) results.get(0);
						//If there is an error
						if (prepaidTopUpResponse.getStatus() == -1){
							// Clearing the CVV makes the next isFlowRedSys auto-renew attempt ask
							// for it again.
							cvv = "";
							AlertUtil.showPopupMessage(mActivity,prepaidTopUpResponse.getMessage());
							return;
						}
						//Red Systems
						if (prepaidTopUpResponse.getStatus() == 0 && isFlowRedSys) {
							// The final result arrives through the WebView and the processPayment
							// calls. A status of 0 on other flows falls through to the success
							// handling below.
							performRedSysPayment(prepaidTopUpResponse.getAuthentication_data());
							return;
						}

					// Every other status is treated as completed: the balance is updated and then
					// the server message is shown.
					prepaidTopUpResponseDefault(prepaidTopUpResponse.getBalance());

                    AlertUtil.getDecoratedDialog(mActivity,1, R.string.app_name,
							prepaidTopUpResponse.getMessage(),false, R.string.ok, null,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									// For the automatic top-up, closing or cancelling the dialog
									// pops every fragment.
									if(topUpOnLoad){
                                        parent.popAllFragments();
                                    }
								}
							}, null, new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									dialog.dismiss();
									if(topUpOnLoad){
                                        parent.popAllFragments();
                                    }
								}
							},false).show();
				}

					@Override
					public void onServiceError(PangoServices.Services service, PangoServiceError error) {
						// Errors follow the same pattern as the wallet save: status 540 shows the
						// maintenance dialog, others show a dialog only while visible.
						BelnenorLogCat.d("WalletDebug", "onServiceError" + error.toString());
						setLoading(false);

						// Custom maintenance dialog
						Integer negativeTextId = R.string.ok;
						Integer positiveTextId = null;
						Integer iconId = 1;
						Integer titleTextId = R.string.app_name;

						if (error != null
								&& error.getStatus() == 540) {
							negativeTextId = R.string.ok;
							positiveTextId = null;
							iconId = 1;
							AlertUtil
									.getDecoratedDialogMaintenance(
											getActivity(),
											iconId,
											titleTextId,
											error.getErrorMessage(),
											false,
											negativeTextId,
											positiveTextId,
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													dialog.dismiss();
													((MainActivity) getActivity())
															.goToInit();
												}
											}, null, null, false, false)
									.show();
							return;
						}

						if (!isVisible()) {
							return;
						}

						AlertUtil.getDecoratedDialog(getActivity(),
								1, titleTextId,
								error.toString(), false, negativeTextId,
								positiveTextId,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								}, null, null, false).show();

					}
				});
    }

	/**
	 * Shared step after a completed top-up: it updates the balance, clears the CVV and commits the
	 * auto-renew choice.
	 */
	private void prepaidTopUpResponseDefault(double balance){
        updateUserBalance(balance);
		cvv = "";

		// Marks an ACH payment as pending, which makes prepaidTopUp refuse further top-ups until
		// the user data says otherwise.
		if (PangoData.getPangoUser().walletInfo.PaymentMethod == 7){
			PangoData.getPangoUser().ACHInfo.HasPendingPayment  = true;
		}
        // Copies the tag into the stored AutoRecharge locally, before any server save.
        autoRenew = ((Integer) checkbox_auto_renew.getTag()) == 1 ? true: false;
        PangoData.getPangoUser().walletInfo.AutoRecharge =  autoRenew;

        // Performs the save that a toggle deferred, with checkAutoRenew false so no extra dialog
        // appears. The automatic top-up skips it and reloads the whole user instead.
        if ((PangoData.getPangoUser().sysInformation.challenge3DRequested == 1 || isFlowRedSys) && autoRenew && !topUpOnLoad){
            callWSAddOrUpdateWalletInfo(false);
        }
        if(topUpOnLoad){
        	callWSGetUserInfo();
		}
	}

	/**
	 * Replaces the user in PangoData when the service returns a non-null one. It does not redraw
	 * this screen, and errors are only logged.
	 */
	public void callWSGetUserInfo() {
		PangoServices.getUserInfo( new PangoServices.PangoModelListener() {

			@Override
			public void onServiceSuccess(PangoServices.Services service,
										 List<? extends Parseable> results) {
				if (results != null) {
					PangoUser pangoUser = (PangoUser) results.get(0);
					if (pangoUser != null) {
						PangoData.setPangoUser(pangoUser);
					}
				}
			}

			@Override
			public void onServiceError(PangoServices.Services service,
									   PangoServiceError error) {
				BelnenorLogCat.d("Pango", error.toString());
			}
		});
	}

	//RedSys Payment Process
	private Date dateStart;
	private Date dateEnd;
	/**
	 * Loads the authentication page by POST into the embedded WebView and watches its redirects.
	 * dateStart and dateEnd time the page for the challenge indicator.
	 */
	private void performRedSysPayment(final AuthenticationData authenticationData) {
		BelnenorLogCat.v("Pango",String.valueOf(authenticationData));
		// With no authentication data it stops silently, and the loading state was already cleared
		// by the caller.
		if (authenticationData == null) return;

		// Clears cache and history so that nothing from an earlier attempt stays in the WebView.
		// JavaScript, pop-up windows and DOM storage are enabled for the pages.
		webView.clearCache(true);
		webView.clearHistory();
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setDomStorageEnabled(true);
		// Scale and viewport settings fit the page to the WebView's width.
		webView.setInitialScale(1);
		webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.setBackgroundColor(getResources().getColor(R.color.white));

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView webview, String url) {
				boolean return_boolean = false;
				// A URL containing "status=1" ends the page flow: the WebView is hidden and
				// blanked, and the query is read. "status=-1" cannot match here, because of its
				// minus sign.
				if (url.contains("status=1")) {
					//calling web service to process the payment
					dateEnd = new Date();
					return_boolean = true;
					webView.setVisibility(View.GONE);
					webView.loadUrl("about:blank");
					// The part after the first '?' is split on '&', so a completion URL must carry
					// a query string.
					String[] params = url.split("\\?")[1].split("&");
					// Boolean.parseBoolean returns false for any value other than "true",
					// including null, so a missing field takes the paymentId branch.
					boolean is3DSmethod = Boolean.parseBoolean(Util.getFieldFromArray(params,"is3DSmethod="));
					if(is3DSmethod){
						//Checking if the time passed between start and end date is 10 seconds or more
						String challengeIndicator = Util.secondsDiff(dateStart,dateEnd)>= 10?"N":"Y";
						// This branch uses the authentication data's id, not a value from the URL.
						callWSProcessPaymentTopUpWith3DSMethod(authenticationData.getId(),challengeIndicator);
					}else {
						String paymentId = Util.getFieldFromArray(params,"paymentId=");
						// The paymentId comes from the URL and must be an integer string, or
						// Integer.parseInt throws.
						callWSProcessPaymentTopUp(Integer.parseInt(paymentId));
					}
				} else if (url.contains("status=-1")) {
					// A failed page hides the WebView and shows network_error_msg, with no service
					// call.
					webView.setVisibility(View.GONE);
					AlertUtil.showPopupMessage(mActivity, mActivity.getString(R.string.network_error_msg));
					return_boolean = true;
				} else {
					// Any other URL gets the default handling, so the WebView keeps navigating.
					return_boolean = super.shouldOverrideUrlLoading(webview, url);
				}
				return return_boolean;
			}
		});

		String url = authenticationData.getURL();
		String params = authenticationData.getParameters2();
        // Set right before the post, so the measured time covers only this page load.
        dateStart = new Date();
		// The WebView is shown only when the parameters contain "req=" in any case. Otherwise the
		// page runs hidden.
		webView.setVisibility(params.toLowerCase().contains("req=")?View.VISIBLE:View.GONE);
		webView.postUrl(url, params.getBytes());
	}

	/**
	 * Status 1 runs prepaidTopUpResponseDefault and shows the message. A status of -1 shows the
	 * message. Any other status feeds the new authentication data back into performRedSysPayment,
	 * so several WebView rounds can follow. The event is logged for every visible response.
	 */
	private void callWSProcessPaymentTopUpWith3DSMethod(int paymentId, String challengeIndicator) {
		setLoading(true);
		PangoServices.processPaymentTopUpWith3DSMethod(paymentId, challengeIndicator,
				cvv, new PangoServices.PangoModelListener() {

					@Override
					public void onServiceSuccess(PangoServices.Services service, List<? extends Parseable> results) {
						setLoading(false);
						if (!isVisible())
							return;

						ProcessPayment3DSResponse processPayment3DSResponse = (ProcessPayment3DSResponse) results.get(0);

						EventsFirebase.createEvent(EventsFirebase.PREPAID_TOP_UP,"account_id",PangoData.getPangoUser().account_id);
						// Only status 1 updates the balance and saves settings. A status of -1
						// just shows the message.
						if (processPayment3DSResponse.getStatus() == 1) {
							prepaidTopUpResponseDefault(processPayment3DSResponse.getBalance());
						}
						//Final result (success or error): show the message
						if (processPayment3DSResponse.getStatus() == -1 || processPayment3DSResponse.getStatus() == 1) {
							cvv = "";
							AlertUtil.getDecoratedDialog(mActivity,
									1,
									R.string.app_name,
									processPayment3DSResponse.getMessage(), false,
									R.string.ok, null,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
											if(topUpOnLoad){
                                                parent.popAllFragments();
                                            }
										}
									},
									null,
									new DialogInterface.OnCancelListener() {

										@Override
										public void onCancel(
												DialogInterface dialog) {
											dialog.dismiss();
                                            if(topUpOnLoad){
                                                parent.popAllFragments();
                                            }
										}
									}, false).show();

						} else {
							// Open web view
							performRedSysPayment(processPayment3DSResponse.getAuthentication_data());
						}
					}

					@Override
					public void onServiceError(PangoServices.Services service,
											   PangoServiceError error) {

						// Errors are handled the same way as in callWSPrepaidTopUp.
						BelnenorLogCat.d("WalletDebug", "onServiceError" + error.toString());
						setLoading(false);

						// Custom maintenance dialog
						Integer negativeTextId = R.string.ok;
						Integer positiveTextId = null;
						Integer iconId = 1;
						Integer titleTextId = R.string.app_name;

						if (error != null
								&& error.getStatus() == 540) {
							negativeTextId = R.string.ok;
							positiveTextId = null;
							iconId = 1;
							AlertUtil
									.getDecoratedDialogMaintenance(
											getActivity(),
											iconId,
											titleTextId,
											error.getErrorMessage(),
											false,
											negativeTextId,
											positiveTextId,
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													dialog.dismiss();
													((MainActivity) getActivity())
															.goToInit();
												}
											}, null, null, false, false)
									.show();
							return;
						}

						if (!isVisible()) {
							return;
						}

						AlertUtil.getDecoratedDialog(getActivity(),
								1, titleTextId,
								error.toString(), false, negativeTextId,
								positiveTextId,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								}, null, null, false).show();

					}
				});
	}

	/**
	 * Same result handling as the 3DS method call, but no event is logged, and statuses other than
	 * 1 and -1 end without any dialog or new WebView round.
	 */
	private void callWSProcessPaymentTopUp(int paymentId) {
		setLoading(true);
		PangoServices.processPaymentTopUp(paymentId,
				cvv, new PangoServices.PangoModelListener() {

					@Override
					public void onServiceSuccess(PangoServices.Services service, List<? extends Parseable> results) {
						setLoading(false);
						if (!isVisible())
							return;

						ProcessPayment3DSResponse processPayment3DSResponse = (ProcessPayment3DSResponse) results.get(0);

						if (processPayment3DSResponse.getStatus() == 1) {
							prepaidTopUpResponseDefault(processPayment3DSResponse.getBalance());
						}
						//Final result (success or error): show the message
						if (processPayment3DSResponse.getStatus() == -1 || processPayment3DSResponse.getStatus() == 1) {
							cvv = "";
							AlertUtil.getDecoratedDialog(mActivity,
									1,
									R.string.app_name,
									processPayment3DSResponse.getMessage(), false,
									R.string.ok, null,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog,int which) {
											dialog.dismiss();
                                            if(topUpOnLoad){
                                                parent.popAllFragments();
                                            }
										}
									},
									null,
									new DialogInterface.OnCancelListener() {

										@Override
										public void onCancel(
												DialogInterface dialog) {
											dialog.dismiss();
                                            if(topUpOnLoad){
                                                parent.popAllFragments();
                                            }
										}
									}, false).show();

						}
					}

					@Override
					public void onServiceError(PangoServices.Services service,
											   PangoServiceError error) {

						// Errors are handled the same way as in callWSPrepaidTopUp.
						BelnenorLogCat.d("WalletDebug", "onServiceError" + error.toString());
						setLoading(false);

						// Custom maintenance dialog
						Integer negativeTextId = R.string.ok;
						Integer positiveTextId = null;
						Integer iconId = 1;
						Integer titleTextId = R.string.app_name;

						if (error != null
								&& error.getStatus() == 540) {
							negativeTextId = R.string.ok;
							positiveTextId = null;
							iconId = 1;
							AlertUtil
									.getDecoratedDialogMaintenance(
											getActivity(),
											iconId,
											titleTextId,
											error.getErrorMessage(),
											false,
											negativeTextId,
											positiveTextId,
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													dialog.dismiss();
													((MainActivity) getActivity())
															.goToInit();
												}
											}, null, null, false, false)
									.show();
							return;
						}

						if (!isVisible()) {
							return;
						}

						AlertUtil.getDecoratedDialog(getActivity(),
								1, titleTextId,
								error.toString(), false, negativeTextId,
								positiveTextId,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								}, null, null, false).show();

					}
				});
	}

	/**
	 * Stores the balance as float in the shared user, redraws the balance row with two decimals
	 * and asks PangoData to refresh its summary.
	 */
	private void updateUserBalance(double balance){
		PangoData.getPangoUser().balance = (float) balance;
		rowCurrentBalance.setText(Util.addCurrencySymbol(String.format("%.2f", PangoData.getPangoUser().balance)));
		PangoData.updateSummary();
	}
}
