/*
 * Renders a user's payment methods as rows of a funding-source picker and handles taps on those
 * rows. getView builds each row in one of two ways: a bare header TextView, or an inflated row
 * whose checkbox, arrow, edit and delete icons are shown according to the item's type and the
 * current user's PayPal, Venmo and ACH state read from PangoData. Every clickable child is tagged
 * with its row position and sent to the single onClick. That handler marks the row as default
 * locally, passes the position to the owning SelectFundingSourceFragment, or starts a delete. Each
 * delete asks for confirmation, calls a PangoServices endpoint while the fragment shows loading,
 * and on success updates the shared user in PangoData before the fragment reloads the list.
 */
package com.belnenor.pangousa.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belnenor.pangousa.MainActivity;
import com.belnenor.pangousa.R;
import com.belnenor.pangousa.app.PangoData;
import com.belnenor.pangousa.firebase.EventsFirebase;
import com.belnenor.pangousa.fragments.PaymentInfoFragment;
import com.belnenor.pangousa.fragments.SelectFundingSourceFragment;
import com.belnenor.pangousa.model.ACHInfo;
import com.belnenor.pangousa.model.DeleteACHResponse;
import com.belnenor.pangousa.model.DeleteCCResult;
import com.belnenor.pangousa.model.DeletePaypalResponse;
import com.belnenor.pangousa.model.DeleteVenmoResponse;
import com.belnenor.pangousa.model.PangoServiceError;
import com.belnenor.pangousa.model.PaymentMethod;
import com.belnenor.pangousa.model.PaypalInfo;
import com.belnenor.pangousa.model.UpdateUnivCardResponse;
import com.belnenor.pangousa.model.VenmoInfo;
import com.belnenor.pangousa.model.interfaces.Parseable;
import com.belnenor.pangousa.ui.rows.PangoRow;
import com.belnenor.pangousa.utils.AlertUtil;
import com.belnenor.pangousa.utils.PangoServices;
import com.belnenor.pangousa.utils.BelnenorLogCat;

import java.util.List;

/**
 * The adapter is itself the click listener for every child of every row. onClick therefore cannot
 * tell rows apart by listener and relies on the view id plus the position stored in the view's
 * tag.
 */
public class SelectFundingAdapter extends ArrayAdapter<PaymentMethod> implements View.OnClickListener {
    /**
     * Owning fragment: receives row selections and loading on/off calls, reloads the list after
     * deletes, and has its positionSelected field written directly by this adapter.
     */
    private SelectFundingSourceFragment selectFundingFragment;
    /**
     * Context used for strings, drawables, dialogs, toasts and every PangoServices call; the same
     * object is handed to the ArrayAdapter superclass.
     */
    private Context ctx;
    /**
     * The list reference given to the superclass is also kept here, and getItem and getCount read
     * it directly. checkboxSelected changes the default flag on its items in place, so whoever
     * holds the same list sees the new default.
     */
    private List<PaymentMethod> paymentMethodList;
    /**
     * These view fields are overwritten on every getView call and point at the children of
     * whichever row was bound last, not at a particular row; onClick never reads them.
     */
    private LinearLayout ly_father, ly_payment_method;
    private CheckBox checkbox_payment_method;
    private ImageView iv_payment_method, iv_edit_cc, iv_delete_cc;
    private PangoRow row_payment_method;

    /**
     * layoutResourceId is only passed to the superclass; getView inflates list_item_select_funding
     * itself whatever id is given here.
     */
    public SelectFundingAdapter(Context ctx, SelectFundingSourceFragment selectFundingFragment, int layoutResourceId, List<PaymentMethod> paymentMethodList) {
        super(ctx, layoutResourceId, paymentMethodList);
        this.ctx = ctx;
        this.selectFundingFragment = selectFundingFragment;
        this.paymentMethodList = paymentMethodList;
    }

    @Override
    public PaymentMethod getItem(int position) {
        // Out-of-range positions give null instead of throwing; with four items, positions 0 to 3
        // return items and position 4 or -1 returns null.
        return (position >= 0 && position < paymentMethodList.size()) ? paymentMethodList.get(position) : null;
    }

    @Override
    public int getCount() {
        // The count comes from the stored list, so it tracks additions or removals made through
        // that same list reference.
        return paymentMethodList.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The item decides which of the two row shapes is built below.
        final PaymentMethod paymentMethod = getItem(position);
        // type 99 is a section title row
        if (paymentMethod.getType() == PaymentInfoFragment.PM_HEADER) {
            // Header rows are built in code on each call and ignore convertView, so a header never
            // reuses a recycled row view.
            TextView tv = new TextView(getContext());
            tv.setText(paymentMethod.getText());
            tv.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            tv.setTextSize(17f);
            tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
            tv.setTextColor(getContext().getResources().getColor(R.color.white));
            tv.setBackgroundColor(getContext().getResources().getColor(R.color.blue_text));
            tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            tv.setPadding(0, 35, 0, 35);
            // The header is given no click listener, so taps on it never reach this adapter's
            // onClick.
            tv.setOnClickListener(null);
            return tv;
        } else {
            View v = convertView;
            // A recycled view may be one of the header TextViews, which has no ly_father child; in
            // that case a full row is inflated instead of reusing it.
            if (v == null || v.findViewById(R.id.ly_father) == null) {
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.list_item_select_funding, null);
            }
            // Children are looked up again on every bind because the view may be a recycled row
            // that previously showed another position.
            ly_father = (LinearLayout) v.findViewById(R.id.ly_father);
            ly_payment_method = (LinearLayout) v.findViewById(R.id.ly_payment_method);
            checkbox_payment_method = (CheckBox) v.findViewById(R.id.checkbox_payment_method);
            iv_payment_method = (ImageView) v.findViewById(R.id.iv_payment_method);
            iv_edit_cc = (ImageView) v.findViewById(R.id.iv_edit_cc);
            iv_delete_cc = (ImageView) v.findViewById(R.id.iv_delete_cc);
            row_payment_method = (PangoRow) v.findViewById(R.id.row_payment_method);

            // All seven children share this listener, so the switch on view id in onClick decides
            // what a tap means.
            ly_father.setOnClickListener(this);
            ly_payment_method.setOnClickListener(this);
            checkbox_payment_method.setOnClickListener(this);
            iv_payment_method.setOnClickListener(this);
            iv_edit_cc.setOnClickListener(this);
            iv_delete_cc.setOnClickListener(this);
            row_payment_method.setOnClickListener(this);

            // The position is stored as a decimal string, for example position 5 becomes "5", and
            // onClick parses it back. It must be set on every bind, or a recycled view would
            // report the position it showed before.
            ly_father.setTag("" + position);
            ly_payment_method.setTag("" + position);
            checkbox_payment_method.setTag("" + position);
            iv_payment_method.setTag("" + position);
            iv_edit_cc.setTag("" + position);
            iv_delete_cc.setTag("" + position);
            row_payment_method.setTag("" + position);

            // rows that open a detail screen instead of being selectable
            boolean nextArrow = (paymentMethod.getType() == 9 ||
                    paymentMethod.getType() == 8 ||
                    (paymentMethod.getType() == 2 && !TextUtils.isEmpty(PangoData.getPangoUser().paypalInfo.email)) ||
                    (paymentMethod.getType() == 3 && !TextUtils.isEmpty(PangoData.getPangoUser().venmoInfo.username)) ||
                    paymentMethod.getType() == 5 ||
                    (paymentMethod.getType() == 7 && PangoData.getPangoUser().ACHInfo.Id != 0));
            // rows with edit and delete icons
            boolean editIcons = (paymentMethod.getType() == 1 ||
                    paymentMethod.getType() == 6 ||
                    (paymentMethod.getType() == 2 && !TextUtils.isEmpty(PangoData.getPangoUser().paypalInfo.email)) ||
                    (paymentMethod.getType() == 3 && !TextUtils.isEmpty(PangoData.getPangoUser().venmoInfo.username)) ||
                    (paymentMethod.getType() == 7 && PangoData.getPangoUser().ACHInfo.Active && PangoData.getPangoUser().ACHInfo.AllowPurchase &&
                            PangoData.getPangoUser().ACHInfo.HasPendingPayment == false));
            // The checkbox is shown only for rows that neither open a detail screen (nextArrow)
            // nor are a pending ACH. Examples: type 1 gives nextArrow false, edit icons and a
            // visible checkbox. Type 2 with a non-empty PayPal email gives an arrow plus edit
            // icons and no checkbox. Type 5 gives an arrow only.
            boolean checkboxVisible = false;
            // Pending ACH means the user's ACH info is Active but AllowPurchase is false; such a
            // row gets neither checkbox nor edit icons.
            if (paymentMethod.getType() == 7 && PangoData.getPangoUser().ACHInfo.Active && !PangoData.getPangoUser().ACHInfo.AllowPurchase) {
                //ACH pending approval
                checkboxVisible = false;
            } else if (nextArrow) {
                checkboxVisible = false;
            } else {
                checkboxVisible = true;
            }

            // INVISIBLE rather than GONE keeps the icons' space, so rows with and without edit and
            // delete icons stay the same width.
            iv_edit_cc.setVisibility(editIcons ? View.VISIBLE : View.INVISIBLE);
            iv_delete_cc.setVisibility(editIcons ? View.VISIBLE : View.INVISIBLE);
            // The checkbox mirrors the item's default flag, which checkboxSelected rewrites before
            // asking for a redraw.
            checkbox_payment_method.setChecked(paymentMethod.isDefault());

            row_payment_method.setTitle(paymentMethod.getText());
            // The left icon is picked by type: 7 ach, 2 paypal, 3 venmo, 5 googlepay, 6 or 8
            // university_card, and any other type, for example 1 or 9, falls through to
            // credit_card.
            row_payment_method.setLeftImage(ctx.getDrawable(paymentMethod.getType() == 7 ? R.drawable.ach : paymentMethod.getType() == 2 ? R.drawable.paypal : paymentMethod.getType() == 3 ? R.drawable.venmo :
                    paymentMethod.getType() == 5 ? R.drawable.googlepay : paymentMethod.getType() == 6 || paymentMethod.getType() == 8 ? R.drawable.university_card : R.drawable.credit_card));
            // Rows without navigation still get the next_arrow_empty drawable, so the right image
            // slot stays filled.
            row_payment_method.setRightImage(ctx.getResources().getDrawable(nextArrow ? R.drawable.next_arrow : R.drawable.next_arrow_empty));
            // Multi-line titles are used for an active ACH, a PayPal row with an email and a Venmo
            // row with a username; 12 and 13 are passed to PangoRow unchanged.
            row_payment_method.setTitleMultipleLines((paymentMethod.getType() == 7 && PangoData.getPangoUser().ACHInfo.Active) || (paymentMethod.getType() == 2 && !TextUtils.isEmpty(PangoData.getPangoUser().paypalInfo.email)) ||
                    (paymentMethod.getType() == 3 && !TextUtils.isEmpty(PangoData.getPangoUser().venmoInfo.username)), 12, 13);

            // Here the checkbox is either shown or GONE, and the arrow image appears exactly when
            // nextArrow is true.
            checkbox_payment_method.setVisibility(checkboxVisible ? View.VISIBLE : View.GONE);
            iv_payment_method.setVisibility(nextArrow ? View.VISIBLE : View.GONE);

            // This has to come after the visibility set above: for a pending ACH it replaces GONE
            // with INVISIBLE, so the checkbox keeps its space while staying hidden.
            if (paymentMethod.getType() == 7 && PangoData.getPangoUser().ACHInfo.Active && !PangoData.getPangoUser().ACHInfo.AllowPurchase) {
                checkbox_payment_method.setVisibility(View.INVISIBLE);
            }

            // Only inflated rows reach this return; header rows returned earlier.
            return v;
        }
    }

    @Override
    public void onClick(View v) {
        // If the tag is missing or not numeric, the exception is logged and position stays 0, so
        // the first item is used.
        int positionSelected = 0;
        try {
            // Concatenating with an empty string turns a null tag into "null", which fails to
            // parse and lands in the catch instead of throwing a NullPointerException here.
            positionSelected = Integer.parseInt("" + v.getTag());
        } catch (Exception e) {
            BelnenorLogCat.v("Pango", e.toString());
        }

        // The item is read from the stored list by the parsed position and drives every branch
        // below.
        final PaymentMethod paymentMethod = getItem(positionSelected);

        // Taps on the container, the inner layout, the PangoRow and the arrow image all behave the
        // same; only delete, edit and checkbox taps differ.
        switch (v.getId()) {
            case R.id.ly_father:
            case R.id.ly_payment_method:
            case R.id.row_payment_method:
            case R.id.iv_payment_method:
                // A pending ACH row only shows the pending_approval popup and cannot be selected
                // or opened.
                if (paymentMethod.getType() == 7 && PangoData.getPangoUser().ACHInfo.Active && !PangoData.getPangoUser().ACHInfo.AllowPurchase) {
                    //ACH pending approval
                    AlertUtil.showPopupMessage(ctx, ctx.getString(R.string.pending_approval));
                } else if (paymentMethod.getType() == 1 || paymentMethod.getType() == 6 ||
                        (paymentMethod.getType() == 2 && !TextUtils.isEmpty(PangoData.getPangoUser().paypalInfo.email)) ||
                        (paymentMethod.getType() == 7 && PangoData.getPangoUser().ACHInfo.Active && PangoData.getPangoUser().ACHInfo.AllowPurchase) ||
                        (paymentMethod.getType() == 3 && !TextUtils.isEmpty(PangoData.getPangoUser().venmoInfo.username))) {
                    // Types 1 and 6, PayPal with an email, Venmo with a username and a
                    // purchase-enabled active ACH become the local default on a row tap, just as a
                    // checkbox tap does.
                    checkboxSelected(positionSelected);
                } else {
                    // Every other row, for example type 5, 8 or 9, or PayPal without an email, is
                    // handed to the fragment by position to open its own screen.
                    selectFundingFragment.rowSelected(positionSelected);
                }
                break;
            // The delete branch is chosen by item type; a delete tap on any type other than 1, 2,
            // 3, 6 or 7 does nothing.
            case R.id.iv_delete_cc:
                if (paymentMethod.getType() == 2) {
                    deletePaypal(paymentMethod);
                } else if (paymentMethod.getType() == 3) {
                    deleteVenmo(paymentMethod);
                } else if (paymentMethod.getType() == 1) {
                    deleteCreditCard(paymentMethod);
                } else if (paymentMethod.getType() == 6) {
                    deleteUnivCard(paymentMethod);
                } else if (paymentMethod.getType() == 7) {
                    deleteACH(paymentMethod);
                }
                break;
            case R.id.iv_edit_cc:
                // Editing reuses the fragment's row selection handler, so the fragment decides the
                // edit screen from the position alone.
                selectFundingFragment.rowSelected(positionSelected);
                break;
            case R.id.checkbox_payment_method:
                // A checkbox tap goes straight to local selection without the type checks applied
                // to row taps.
                checkboxSelected(positionSelected);
                break;
        }
    }

    /**
     * Deletes a credit card after confirmation. Unlike the other delete methods, it replaces the
     * whole stored user with the one returned by the server and reloads both lists.
     */
    private void deleteCreditCard(PaymentMethod paymentMethod) {
        // The confirmation text includes the item's display text; only the yes button goes on to
        // the service call.
        AlertUtil.getDecoratedDialog(ctx, 1, R.string.app_name, ctx.getString(R.string.delete_card_message, paymentMethod.getText()),
                true, R.string.yes, R.string.cancel, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog is closed before loading starts, so the spinner is not shown
                        // behind it.
                        dialog.cancel();
                        selectFundingFragment.setLoading(true);
                        // The item's token id identifies the card to the service; the outcome
                        // arrives through one of the two listener callbacks.
                        PangoServices.deleteCreditCard(ctx, paymentMethod.getTokenId(), new PangoServices.PangoModelListener() {
                            @Override
                            public void onServiceSuccess(PangoServices.Services service, List<? extends Parseable> objList) {
                                // The whole success path is inside the try, and loading is
                                // switched off first, so the spinner is cleared even if the cast
                                // or any later call throws; such exceptions are only logged.
                                try {
                                    selectFundingFragment.setLoading(false);
                                    if (objList != null) {
                                        // Only the first parsed object is read and cast to this
                                        // delete's response type; a null first element shows the
                                        // failure popup.
                                        DeleteCCResult reponse = (DeleteCCResult) objList.get(0);
                                        if (reponse == null) {
                                            AlertUtil.showPopupMessage(ctx, ctx.getString(R.string.delete_card_ko, paymentMethod.getText()));
                                        } else {
                                            // Only status 1 counts as success; any other status
                                            // shows the server's message, or the default failure
                                            // text when that message is empty.
                                            if (reponse.status == 1) {
                                                EventsFirebase.createEvent(EventsFirebase.DELETE_CREDIT_CARD, "account_id", PangoData.getPangoUser().account_id);
                                                // A non-empty server message takes priority over the
                                                // local success text for the toast.
                                                String msg = TextUtils.isEmpty(reponse.message) ? ctx.getString(R.string.delete_card_ok, paymentMethod.getText()) : reponse.message;
                                                Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();
                                                // The whole user object in PangoData is replaced, so
                                                // every field derived from it, including the PayPal,
                                                // Venmo and ACH checks in getView, comes from the
                                                // server's userInfo.
                                                PangoData.setPangoUser(reponse.userInfo);
                                                // Both this picker and MainActivity's
                                                // paymentInfoFragment are reloaded; the cast
                                                // requires the fragment's host activity to be a
                                                // MainActivity.
                                                selectFundingFragment.reloadTable();
                                                ((MainActivity) selectFundingFragment.getActivity()).paymentInfoFragment.reloadTable();
                                            } else {
                                                String msg = TextUtils.isEmpty(reponse.message) ? ctx.getString(R.string.delete_card_ko, paymentMethod.getText()) : reponse.message;
                                                AlertUtil.showPopupMessage(ctx, msg);
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    BelnenorLogCat.v("Pango", e.toString());
                                }
                            }

                            @Override
                            public void onServiceError(PangoServices.Services service, final PangoServiceError mPangoServicesError) {
                                // Loading is cleared before either error branch, so neither path
                                // leaves the spinner running.
                                selectFundingFragment.setLoading(false);
                                if (mPangoServicesError != null && mPangoServicesError.getStatus() == 540) { // maintenance mode
                                    AlertUtil.getDecoratedDialogMaintenance(ctx, 1, R.string.app_name, mPangoServicesError.getErrorMessage(),
                                            false, R.string.ok, null, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    // After the user acknowledges the maintenance
                                                    // message, the fragment is sent back to its initial
                                                    // screen through goToInit.
                                                    selectFundingFragment.goToInit();
                                                }
                                            }, null, null, false, false).show();
                                } else {
                                    // Any other failure, including a null error object, shows the
                                    // generic card-deletion failure message and logs the error at
                                    // debug level.
                                    AlertUtil.showPopupMessage(ctx, ctx.getString(R.string.delete_card_ko, paymentMethod.getText()));
                                    BelnenorLogCat.d("DevLog", "onServiceError" + mPangoServicesError);
                                }
                            }
                        });
                    }
                }, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling only closes the dialog; no service call or state change
                        // happens.
                        dialog.cancel();
                    }
                }, true).show();

    }

    /**
     * Deletes the PayPal method. It follows the credit card flow without the surrounding try, and
     * on success it patches individual user fields in PangoData instead of replacing the user,
     * then clears the fragment's selection.
     */
    private void deletePaypal(PaymentMethod paymentMethod) {
        AlertUtil.getDecoratedDialog(ctx, 1, R.string.app_name, ctx.getString(R.string.delete_payment_message, paymentMethod.getText()),
                true, R.string.yes, R.string.cancel, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        selectFundingFragment.setLoading(true);
                        PangoServices.deletePaypal(ctx, paymentMethod.getTokenId(), new PangoServices.PangoModelListener() {
                            @Override
                            public void onServiceSuccess(PangoServices.Services service, List<? extends Parseable> objList) {
                                selectFundingFragment.setLoading(false);
                                if (objList != null) {
                                    // Only the first parsed object is read and cast to
                                    // DeletePaypalResponse; objList being null skips all feedback
                                    // except clearing loading.
                                    DeletePaypalResponse reponse = (DeletePaypalResponse) objList.get(0);
                                    if (reponse == null) {
                                        AlertUtil.showPopupMessage(ctx, ctx.getString(R.string.delete_payment_ko, paymentMethod.getText()));
                                    } else {
                                        if (reponse.status == 1) {
                                            EventsFirebase.createEvent(EventsFirebase.DELETE_PAYPAL, "account_id", PangoData.getPangoUser().account_id);
                                            String msg = TextUtils.isEmpty(reponse.message) ? ctx.getString(R.string.delete_payment_ok, paymentMethod.getText()) : reponse.message;
                                            Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();
                                            // The server's walletInfo replaces the stored one,
                                            // which keeps the wallet in line with the removed
                                            // method.
                                            PangoData.getPangoUser().walletInfo = reponse.walletInfo;
                                            // The stored PayPal info is replaced with a fresh
                                            // object holding only the account id plus empty
                                            // strings, zeros and false.
                                            PangoData.getPangoUser().paypalInfo = new PaypalInfo(0, PangoData.getPangoUser().account_id, false, "", 0L, 0L, "", "", "", "", "", "", "");
                                            selectFundingFragment.reloadTable();
                                            // positionSelected is reset to -1 after the reload, so
                                            // the fragment holds no selected row pointing into the
                                            // rebuilt list.
                                            selectFundingFragment.positionSelected = -1;
                                        } else {
                                            String msg = TextUtils.isEmpty(reponse.message) ? ctx.getString(R.string.delete_payment_ko, paymentMethod.getText()) : reponse.message;
                                            AlertUtil.showPopupMessage(ctx, msg);
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onServiceError(PangoServices.Services service, final PangoServiceError mPangoServicesError) {
                                selectFundingFragment.setLoading(false);
                                if (mPangoServicesError != null && mPangoServicesError.getStatus() == 540) { // maintenance mode
                                    AlertUtil.getDecoratedDialogMaintenance(ctx, 1, R.string.app_name, mPangoServicesError.getErrorMessage(),
                                            false, R.string.ok, null, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    selectFundingFragment.goToInit();
                                                }
                                            }, null, null, false, false).show();
                                } else {
                                    AlertUtil.showPopupMessage(ctx, ctx.getString(R.string.delete_payment_ko, paymentMethod.getText()));
                                    BelnenorLogCat.d("DevLog", "onServiceError" + mPangoServicesError);
                                }
                            }
                        });
                    }
                }, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }, true).show();

    }

    /**
     * Deletes the Venmo method, mirroring deletePaypal step by step but with DeleteVenmoResponse,
     * the DELETE_VENMO event and a blank VenmoInfo.
     */
    private void deleteVenmo(PaymentMethod paymentMethod) {
        AlertUtil.getDecoratedDialog(ctx, 1, R.string.app_name, ctx.getString(R.string.delete_payment_message, paymentMethod.getText()),
                true, R.string.yes, R.string.cancel, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        selectFundingFragment.setLoading(true);
                        PangoServices.deleteVenmo(ctx, paymentMethod.getTokenId(), new PangoServices.PangoModelListener() {
                            @Override
                            public void onServiceSuccess(PangoServices.Services service, List<? extends Parseable> objList) {
                                selectFundingFragment.setLoading(false);
                                if (objList != null) {
                                    DeleteVenmoResponse reponse = (DeleteVenmoResponse) objList.get(0);
                                    if (reponse == null) {
                                        AlertUtil.showPopupMessage(ctx, ctx.getString(R.string.delete_payment_ko, paymentMethod.getText()));
                                    } else {
                                        if (reponse.status == 1) {
                                            EventsFirebase.createEvent(EventsFirebase.DELETE_VENMO, "account_id", PangoData.getPangoUser().account_id);
                                            String msg = TextUtils.isEmpty(reponse.message) ? ctx.getString(R.string.delete_payment_ok, paymentMethod.getText()) : reponse.message;
                                            Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();
                                            PangoData.getPangoUser().walletInfo = reponse.walletInfo;
                                            // The stored Venmo info is replaced with a fresh
                                            // object holding only the account id plus empty
                                            // strings, zeros and false.
                                            PangoData.getPangoUser().venmoInfo = new VenmoInfo(0, PangoData.getPangoUser().account_id, false, "", 0L, 0L, "", "", "", "");
                                            selectFundingFragment.reloadTable();
                                            // The fragment's selection is cleared after the
                                            // reload, as in the PayPal and ACH deletes.
                                            selectFundingFragment.positionSelected = -1;
                                        } else {
                                            String msg = TextUtils.isEmpty(reponse.message) ? ctx.getString(R.string.delete_payment_ko, paymentMethod.getText()) : reponse.message;
                                            AlertUtil.showPopupMessage(ctx, msg);
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onServiceError(PangoServices.Services service, final PangoServiceError mPangoServicesError) {
                                selectFundingFragment.setLoading(false);
                                if (mPangoServicesError != null && mPangoServicesError.getStatus() == 540) { // maintenance mode
                                    AlertUtil.getDecoratedDialogMaintenance(ctx, 1, R.string.app_name, mPangoServicesError.getErrorMessage(),
                                            false, R.string.ok, null, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    selectFundingFragment.goToInit();
                                                }
                                            }, null, null, false, false).show();
                                } else {
                                    AlertUtil.showPopupMessage(ctx, ctx.getString(R.string.delete_payment_ko, paymentMethod.getText()));
                                    BelnenorLogCat.d("DevLog", "onServiceError" + mPangoServicesError);
                                }
                            }
                        });
                    }
                }, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }, true).show();

    }

    /**
     * Deletes the university card. On success it copies univCardInfo and defaultPaymentMethod from
     * the server's UpdateUnivCardResponse, and unlike the PayPal, Venmo and ACH deletes it leaves
     * the fragment's positionSelected unchanged.
     */
    private void deleteUnivCard(PaymentMethod paymentMethod) {
        AlertUtil.getDecoratedDialog(ctx, 1, R.string.app_name, ctx.getString(R.string.delete_payment_message, paymentMethod.getText()),
                true, R.string.yes, R.string.cancel, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        selectFundingFragment.setLoading(true);
                        PangoServices.deleteUnivCard(ctx, paymentMethod.getTokenId(), new PangoServices.PangoModelListener() {
                            @Override
                            public void onServiceSuccess(PangoServices.Services service, List<? extends Parseable> objList) {
                                selectFundingFragment.setLoading(false);
                                if (objList != null) {
                                    UpdateUnivCardResponse reponse = (UpdateUnivCardResponse) objList.get(0);
                                    if (reponse == null) {
                                        AlertUtil.showPopupMessage(ctx, ctx.getString(R.string.delete_payment_ko, paymentMethod.getText()));
                                    } else {
                                        if (reponse.status == 1) {
                                            EventsFirebase.createEvent(EventsFirebase.DELETE_UNIV_CARD, "account_id", PangoData.getPangoUser().account_id);
                                            String msg = TextUtils.isEmpty(reponse.message) ? ctx.getString(R.string.delete_payment_ok, paymentMethod.getText()) : reponse.message;
                                            Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();
                                            PangoData.getPangoUser().univCardInfo = reponse.univCardInfo;
                                            // The default payment method is taken from the server,
                                            // which may have picked a new default after the card
                                            // was removed.
                                            PangoData.getPangoUser().defaultPaymentMethod = reponse.defaultPaymentMethod;
                                            // Only this fragment's list is reloaded here, not
                                            // MainActivity's payment info list.
                                            selectFundingFragment.reloadTable();
                                        } else {
                                            String msg = TextUtils.isEmpty(reponse.message) ? ctx.getString(R.string.delete_payment_ko, paymentMethod.getText()) : reponse.message;
                                            AlertUtil.showPopupMessage(ctx, msg);
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onServiceError(PangoServices.Services service, final PangoServiceError mPangoServicesError) {
                                selectFundingFragment.setLoading(false);
                                if (mPangoServicesError != null && mPangoServicesError.getStatus() == 540) { // maintenance mode
                                    AlertUtil.getDecoratedDialogMaintenance(ctx, 1, R.string.app_name, mPangoServicesError.getErrorMessage(),
                                            false, R.string.ok, null, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    selectFundingFragment.goToInit();
                                                }
                                            }, null, null, false, false).show();
                                } else {
                                    AlertUtil.showPopupMessage(ctx, ctx.getString(R.string.delete_payment_ko, paymentMethod.getText()));
                                    BelnenorLogCat.d("DevLog", "onServiceError" + mPangoServicesError);
                                }
                            }
                        });
                    }
                }, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }, true).show();

    }

    /**
     * Deletes the ACH account with the same confirm, call and feedback flow as deletePaypal, using
     * DeleteACHResponse and the DELETE_ACH event.
     */
    private void deleteACH(PaymentMethod paymentMethod) {
        AlertUtil.getDecoratedDialog(ctx, 1, R.string.app_name, ctx.getString(R.string.delete_payment_message, paymentMethod.getText()),
                true, R.string.yes, R.string.cancel, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        selectFundingFragment.setLoading(true);
                        PangoServices.deleteACH(ctx, paymentMethod.getTokenId(), new PangoServices.PangoModelListener() {
                            @Override
                            public void onServiceSuccess(PangoServices.Services service, List<? extends Parseable> objList) {
                                selectFundingFragment.setLoading(false);
                                if (objList != null) {
                                    DeleteACHResponse response = (DeleteACHResponse) objList.get(0);
                                    if (response == null) {
                                        AlertUtil.showPopupMessage(ctx, ctx.getString(R.string.delete_payment_ko, paymentMethod.getText()));
                                    } else {
                                        if (response.status == 1) {
                                            EventsFirebase.createEvent(EventsFirebase.DELETE_ACH, "account_id", PangoData.getPangoUser().account_id);
                                            String msg = TextUtils.isEmpty(response.message) ? ctx.getString(R.string.delete_payment_ok, paymentMethod.getText()) : response.message;
                                            Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();
                                            // The wallet info is refreshed from the response
                                            // before the ACH info is reset.
                                            PangoData.getPangoUser().walletInfo = response.walletInfo;
                                            // The stored ACH info is replaced by a
                                            // default-constructed ACHInfo, and getView's ACH
                                            // checks then read the values that constructor sets.
                                            PangoData.getPangoUser().ACHInfo = new ACHInfo();
                                            selectFundingFragment.reloadTable();
                                            // The fragment's selection is cleared after the
                                            // reload.
                                            selectFundingFragment.positionSelected = -1;
                                        } else {
                                            String msg = TextUtils.isEmpty(response.message) ? ctx.getString(R.string.delete_payment_ko, paymentMethod.getText()) : response.message;
                                            AlertUtil.showPopupMessage(ctx, msg);
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onServiceError(PangoServices.Services service, final PangoServiceError mPangoServicesError) {
                                selectFundingFragment.setLoading(false);
                                if (mPangoServicesError != null && mPangoServicesError.getStatus() == 540) { // maintenance mode
                                    AlertUtil.getDecoratedDialogMaintenance(ctx, 1, R.string.app_name, mPangoServicesError.getErrorMessage(),
                                            false, R.string.ok, null, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    selectFundingFragment.goToInit();
                                                }
                                            }, null, null, false, false).show();
                                } else {
                                    AlertUtil.showPopupMessage(ctx, ctx.getString(R.string.delete_payment_ko, paymentMethod.getText()));
                                    BelnenorLogCat.d("DevLog", "onServiceError" + mPangoServicesError);
                                }
                            }
                        });
                    }
                }, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }, true).show();
    }

    /**
     * Makes the tapped position the only default in the list and records it on the fragment. No
     * service call is made here; the choice stays local until the fragment acts on
     * positionSelected.
     */
    private void checkboxSelected(int positionSelected) {
        // The fragment learns the selection through this field, which the PayPal, Venmo and ACH
        // deletes later reset to -1.
        selectFundingFragment.positionSelected = positionSelected;
        // Every item, header rows included, is rewritten. With four items and position 2, items 0,
        // 1 and 3 get false and item 2 gets true, so exactly one default remains when the position
        // is in range.
        for (int i = 0; i < paymentMethodList.size(); i++) {
            PaymentMethod paymentMethod = paymentMethodList.get(i);
            paymentMethod.setDefault(i == positionSelected);
            // The same object is stored back at its own index; the default flag was already
            // changed on it in place.
            paymentMethodList.set(i, paymentMethod);
        }
        // The redraw makes getView run again, and each checkbox picks up its item's new default
        // flag.
        notifyDataSetChanged();
    }
}
