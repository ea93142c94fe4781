/*
 * Builds and shows the app's dialogs: plain AlertDialog wrappers, custom-layout "decorated"
 * popups, number-picker dialogs for dates, times, states, cities and universities, and detail
 * views for parking sessions, tickets, violations, permits and reservations. Nearly every public
 * entry point ends in one of a few core getDecoratedDialog builders, which inflate a popup layout,
 * set the title, insert a content view and wire up to two buttons either to caller callbacks or to
 * dismiss/cancel. Static fields carry state between calls: the last ticket, violation and permit
 * dialogs, the payment spinner with its adapter, and selectedPaymentMethod, which the pay and
 * cancel-fine buttons read when tapped. A details view must therefore be built, which fills the
 * spinner and the selection, before its dialog's button is pressed. isFirstTime makes the
 * reservation plate spinner ignore its first selection event.
 */
package com.belnenor.pangousa.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.Layout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.belnenor.pangousa.MainActivity;
import com.belnenor.pangousa.R;
import com.belnenor.pangousa.VideoActivity;
import com.belnenor.pangousa.WebActivity;
import com.belnenor.pangousa.adapters.SpinnerPlatesAdapter;
import com.belnenor.pangousa.adapters.TopUpTransactionsAdapter;
import com.belnenor.pangousa.app.PangoApplication;
import com.belnenor.pangousa.app.PangoData;
import com.belnenor.pangousa.app.ParkingManager;
import com.belnenor.pangousa.firebase.EventsFirebase;
import com.belnenor.pangousa.fragments.QRAccessFragment;
import com.belnenor.pangousa.model.CCInfo;
import com.belnenor.pangousa.model.CarStatus;
import com.belnenor.pangousa.model.CitiesBasicInfo;
import com.belnenor.pangousa.model.CountryMaster;
import com.belnenor.pangousa.model.MyReservation;
import com.belnenor.pangousa.model.ParkingTicket;
import com.belnenor.pangousa.model.PaymentMethod;
import com.belnenor.pangousa.model.PermitDef;
import com.belnenor.pangousa.model.PermitRateCalculate;
import com.belnenor.pangousa.model.State;
import com.belnenor.pangousa.model.TopUpTransaction;
import com.belnenor.pangousa.model.UniversityCard;
import com.belnenor.pangousa.model.ViolationActive;
import com.belnenor.pangousa.model.ViolationPaid;
import com.belnenor.pangousa.model.Zone;
import com.belnenor.pangousa.ui.buttons.PangoButton;
import com.belnenor.pangousa.ui.popups.RateUsPopup;
import com.belnenor.pangousa.ui.rows.PangoRow;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

/**
 * Holds no instance state; every member is static, so the dialog, spinner and payment fields below
 * are shared by every screen that calls in and are overwritten by each new call that sets them.
 */
public class AlertUtil {
    /**
     * Positions in the R.array.more_options labels that showHelpMenu's switch maps to actions; the
     * order of that array must match these values, because the tapped position is compared against
     * them directly.
     */
    private static final int REPLAY_VIDEO = 0;
    private static final int FAQ = 1;
    private static final int EMAIL = 2;
    private static final int LIVE_CHAT = 3;
    private static final int CUSTOMER_CARE = 4;

    /**
     * Receives the raw picker values: month is 1 to 12 as shown in the month picker, not
     * Calendar's zero-based month, and day is whatever the day picker holds even when that picker
     * is hidden.
     */
    public interface OnDateSelectedListener {
        void onDateSelected(int year, int month, int day);
    }

    public interface OnDurationSelectedListener {
        void onDurationSelected(int duration);
    }

    /**
     * Receives the State that Util.getStateByText resolves from the chosen country id and the
     * displayed state name.
     */
    public interface OnCountryStateSelectedListener {
        void onCountryStateSelected(State state);
    }

    /**
     * Receives the element of the caller's list at the picked index, not a copy built from the
     * label.
     */
    public interface OnCityPickerSelectedListener {
        void onCityPickerSelected(CitiesBasicInfo city);
    }

    /**
     * Receives the UniversityCard at the picked index of the list given to
     * showUniversityPickerDialog.
     */
    public interface OnUniversityPickerSelectedListener {
        void onUniversityPickerSelected(UniversityCard university);
    }

    /**
     * hour is 0 to 23 and minute 0 to 59, matching the picker ranges set in showTimePickerDialog.
     */
    public interface OnTimeSelectedListener {
        void onTimeSelected(int hour, int minute);
    }

    /**
     * Keep the most recently created details dialogs so code outside the dialogs' own button
     * callbacks, such as the preview-ticket button or the edit-request tap, can dismiss them; each
     * show call replaces the previous reference and nothing here clears it.
     */
    private static Dialog dialogParkingTicketDetails;
    private static Dialog dialogParkingViolationDetails;
    private static Dialog dialogPermitDetails;
    /**
     * Shared formatter for session, ticket and violation timestamps, built once at class load with
     * the pattern Util.getFormatDateTime returned then and with the default time zone; unlike the
     * reservation view's own formatter it is not set to UTC, so the same instant prints in
     * device-local time.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat(Util.getFormatDateTime());
    /**
     * Fallback handler used by createCustomDialog whenever the caller passes null for the positive
     * or negative listener, so such a button still closes the dialog.
     */
    private static DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    };

    /**
     * String-message shortcut: no negative button (-1 sentinel) and the default closing listener
     * on the positive button.
     */
    public static Dialog createCustomDialog(Context context, int titleId, String message, boolean cancelable,
                                            int okButtonId) {
        return createCustomDialog(context, titleId, message, cancelable, okButtonId, -1, null, null);
    }

    /**
     * Resolves messageId to its text before delegating, so the core builder takes its toString
     * branch rather than its Integer branch.
     */
    public static Dialog createCustomDialog(Context context, int titleId, int messageId, boolean cancelable,
                                            int okButtonId) {
        final String message = context.getResources().getString(messageId);
        return createCustomDialog(context, titleId, message, cancelable, okButtonId, -1, null, null);
    }

    /**
     * Takes the title as an Object and delegates to the Object-title builder, which always calls
     * title.toString(); a String title is expected there, since an Integer resource id would
     * appear as its digits.
     */
    public static Dialog createCustomDialogTest(Context context, Object title, Object message, boolean cancelable,
                                                int okButtonId, DialogInterface.OnClickListener ok) {
        return createCustomDialog(context, title, message, cancelable, okButtonId, -1, ok, null);
    }

    /**
     * Same as the resource-id variant above but with a caller positive listener; a null listener
     * still falls back to the default closing one.
     */
    public static Dialog createCustomDialog(Context context, int titleId, int messageId, boolean cancelable,
                                            int okButtonId, DialogInterface.OnClickListener ok) {
        final String message = context.getResources().getString(messageId);
        return createCustomDialog(context, titleId, message, cancelable, okButtonId, -1, ok, null);
    }

    /**
     * Two-button variant without a negative listener, so the negative button (when cancelButtonId
     * is not -1) only closes the dialog.
     */
    public static Dialog createCustomDialog(Context context, int titleId, Object message, boolean cancelable,
                                            int okButtonId, int cancelButtonId, DialogInterface.OnClickListener ok) {
        return createCustomDialog(context, titleId, message, cancelable, okButtonId, cancelButtonId, ok, null);
    }

    /**
     * Core AlertDialog builder: alert icon, title from a string resource, positive button always
     * present. message is dispatched by type: a View becomes the custom view, an Integer is
     * treated as a string resource id, anything else is shown via toString(), so a null message
     * throws NullPointerException. The dialog is returned unshown; callers must call show().
     */
    public static Dialog createCustomDialog(Context context, int titleId, Object message, boolean cancelable,
                                            int okButtonId, int cancelButtonId, DialogInterface.OnClickListener ok, DialogInterface.OnClickListener cancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setIcon(R.drawable.alert_icon)
                .setCancelable(cancelable)
                .setTitle(titleId)
                .setPositiveButton(okButtonId, ok == null ? listener : ok);

        // The View check runs first, so a custom layout is never converted to text; the Integer
        // check only applies to resource ids, e.g. R.string values boxed by the caller.
        if (message instanceof View) {
            builder.setView((View) message);
        } else if (message instanceof Integer) {
            builder.setMessage(context.getString((Integer) message));
        } else {
            builder.setMessage(message.toString());
        }

        // -1 is the "no negative button" sentinel; any other value, including 0, is passed to
        // setNegativeButton as a string resource id.
        if (cancelButtonId != -1) {
            builder.setNegativeButton(cancelButtonId, cancel == null ? listener : cancel);
        }

        return builder.create();
    }

    /**
     * Identical to the builder above except the title is any Object shown via toString(), so a
     * null title throws NullPointerException.
     */
    public static Dialog createCustomDialog(Context context, Object title, Object message, boolean cancelable,
                                            int okButtonId, int cancelButtonId, DialogInterface.OnClickListener ok, DialogInterface.OnClickListener cancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setIcon(R.drawable.alert_icon)
                .setCancelable(cancelable)
                .setTitle(title.toString())
                .setPositiveButton(okButtonId, ok == null ? listener : ok);

        if (message instanceof View) {
            builder.setView((View) message);
        } else if (message instanceof Integer) {
            builder.setMessage(context.getString((Integer) message));
        } else {
            builder.setMessage(message.toString());
        }

        if (cancelButtonId != -1) {
            builder.setNegativeButton(cancelButtonId, cancel == null ? listener : cancel);
        }

        return builder.create();
    }
    /**
     * Content-only decorated dialog: the ten-argument call resolves to the View-based core builder
     * with every button text null, so the button bar is hidden and only the close icon (which
     * calls cancel) or, when cancelable, the back key closes it.
     */
    public static Dialog getDecoratedDialog(Context context, Object title, View message, boolean cancelable) {
        return getDecoratedDialog(context, title, message, cancelable, null, null, null, null, null, null);
    }

    /**
     * Popup on the geofence_popup layout with three labels: buttonText1 goes on dismissButton
     * wired to buttonCb1, buttonText2 on cancelButton wired to buttonCb2, and buttonText3 on
     * okButton wired to cb. The content Object is rendered into a centered TextView inserted at
     * the top of the layout's content container. cb is also registered as the dialog's
     * OnDismissListener, so it runs whenever the dialog is dismissed, including after the close
     * icon cancels it.
     */
    public static Dialog getDecoratedDialog(Context context, boolean cancelable, Object title, Object content, Object buttonText1, Object buttonText2, Object buttonText3, DialogInterface.OnClickListener buttonCb1
        , DialogInterface.OnClickListener buttonCb2, DialogInterface.OnDismissListener cb) {
        final TextView tv = new TextView(context);
        // Padding of 10 scaled by PangoApplication.scaleDensity, truncated to int: a factor of 2.0
        // gives 20 px per side, 1.33 gives 13 px.
        final int padding = (int) (10 * PangoApplication.scaleDensity);
        tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tv.setGravity(Gravity.CENTER_HORIZONTAL);
        tv.setPadding(padding, padding, padding, padding);
        // Goes through setFieldText, so an Integer is looked up as a string resource and any other
        // value is parsed as HTML.
        setFieldText(tv, content);

        // The translucent, no-title theme leaves all framing to the inflated layout, which
        // supplies its own title, close icon and buttons.
        final Dialog dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(R.layout.geofence_popup);
        if (cb != null) {
            dialog.setOnDismissListener(cb);
        }
        dialog.setCancelable(cancelable);

        final Button okButton = (Button) dialog.findViewById(R.id.okButton);
        final Button cancelButton = (Button) dialog.findViewById(R.id.cancelButton);

        final Button buttonKeepParking = (Button) dialog.findViewById(R.id.dismissButton);

        setFieldText((TextView) dialog.findViewById(R.id.title), title);

        // measure(0, 0) uses UNSPECIFIED specs to give the view a measured size before it is
        // inserted at index 0, placing it above any children the content container already
        // declares.
        tv.measure(0,0);
        ((ViewGroup) dialog.findViewById(R.id.content)).addView(tv, 0);

        // The close icon cancels rather than dismisses, so an OnCancelListener runs first,
        // followed by the dismiss listener cb if one was set.
        dialog.findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        // okButton is labelled from buttonText3 whatever the other texts are; a null buttonText3
        // gives it an empty label through setFieldText.
        setFieldText(okButton, buttonText3);

        // A null buttonText1 hides the whole R.id.buttons container and leaves dismissButton and
        // cancelButton without listeners.
        if (buttonText1 == null) {
            dialog.findViewById(R.id.buttons).setVisibility(View.GONE);
        }else{
            setFieldText(buttonKeepParking, buttonText1);
            buttonKeepParking.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no buttonCb1 the button just dismisses; with one, the callback receives
                    // BUTTON_POSITIVE and decides itself whether the dialog closes.
                    if (buttonCb1 == null) {
                        dialog.dismiss();
                    } else {
                        buttonCb1.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                    }
                }
            });
            if (buttonText2 == null) {
                cancelButton.setVisibility(View.GONE);
            } else {
                setFieldText(cancelButton, buttonText2);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Without buttonCb2 this button cancels, which also fires any cancel
                        // handling, whereas the first button only dismisses.
                        if (buttonCb2 == null) {
                            dialog.cancel();
                        } else {
                            buttonCb2.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                        }
                    }
                });
            }
        }

        // The ok button hands the dialog to cb rather than dismissing it itself, and only
        // dismisses when no cb was given.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cb == null) {
                    dialog.dismiss();
                } else {
                    cb.onDismiss(dialog);
                }
            }
        });

        return dialog;
    }

    /**
     * Text-content variant with no cancel listener; forwards to the overload that builds the
     * content TextView.
     */
    public static Dialog getDecoratedDialog(Context context, int gravity, Object title, Object content, boolean cancelable,
                                            Object buttonText1, Object buttonText2, DialogInterface.OnClickListener buttonCb1, DialogInterface.OnClickListener buttonCb2,
                                            boolean isJustify) {
        return getDecoratedDialog(context, gravity, title, content, cancelable, buttonText1, buttonText2, buttonCb1, buttonCb2, null, isJustify);
    }

    /**
     * Builds the content TextView (JustifyTextView when isJustify), applies the caller's gravity,
     * padding, width and gray text, renders content through setFieldText, then hands it to the
     * View-based core builder with no dismiss listener but with cancelCb.
     */
    public static Dialog getDecoratedDialog(Context context, int gravity, Object title, Object content, boolean cancelable,
                                            Object buttonText1, Object buttonText2, DialogInterface.OnClickListener buttonCb1, DialogInterface.OnClickListener buttonCb2,
                                            DialogInterface.OnCancelListener cancelCb,
                                            boolean isJustify) {
        final TextView tv;
        if (isJustify) {
            tv = new JustifyTextView(context, null);
        } else {
            tv = new TextView(context);
        }
        final int padding = (int) (10 * PangoApplication.scaleDensity);
        tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tv.setGravity(gravity);
        tv.setPadding(padding,padding,padding,padding);
        // This second call replaces the MATCH_PARENT params set above, so the effective width is
        // 250 × scaleDensity pixels, e.g. 750 px at 3.0.
        tv.setLayoutParams(new ViewGroup.LayoutParams((int) (250 * PangoApplication.scaleDensity), ViewGroup.LayoutParams.WRAP_CONTENT));
        tv.setTextColor(context.getResources().getColor(R.color.gray_pango));
        setFieldText(tv, content);

        // The ten-argument call resolves to the View-based core builder, where cancelCb is
        // registered as the dialog's OnCancelListener.
        return getDecoratedDialog(context, title, tv, cancelable, buttonText1, buttonText2, buttonCb1, buttonCb2,
                null, cancelCb);
    }

    /**
     * HTML variant without a cancel listener; forwards with cancelcb null.
     */
    public static Dialog getDecoratedDialogHtml(Context context, int gravity, Object title, String content, boolean cancelable,
                                                Object buttonText1, Object buttonText2, DialogInterface.OnClickListener onPositiveButtonClickListener, DialogInterface.OnClickListener onNegativeButtonClickListener,
                                                boolean justified) {
        return getDecoratedDialogHtml(context, gravity, title, content, cancelable, buttonText1, buttonText2, onPositiveButtonClickListener, onNegativeButtonClickListener, null, justified);
    }

    /**
     * Same TextView setup as the text variant, but content must be a String: it goes straight to
     * Html.fromHtml instead of setFieldText, so a resource id cannot be passed here.
     */
    public static Dialog getDecoratedDialogHtml(Context context, int gravity, Object title, String content, boolean cancelable,
                                                Object buttonText1, Object buttonText2, DialogInterface.OnClickListener buttonCb1, DialogInterface.OnClickListener buttonCb2, DialogInterface.OnCancelListener cancelcb,
                                                boolean justified) {

        final TextView tv;
        if (justified) {
            tv = new JustifyTextView(context, null);
        } else {
            tv = new TextView(context);
        }
        final int padding = (int) (10 * PangoApplication.scaleDensity);
        tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tv.setGravity(gravity);
        tv.setPadding(padding,padding,padding,padding);
        tv.setLayoutParams(new ViewGroup.LayoutParams((int) (250 * PangoApplication.scaleDensity), ViewGroup.LayoutParams.WRAP_CONTENT));
        tv.setTextColor(context.getResources().getColor(R.color.gray_pango));
        tv.setText(Html.fromHtml(content));

        return getDecoratedDialog(context, title, tv, cancelable, buttonText1, buttonText2, buttonCb1, buttonCb2,
                null, cancelcb);
    }


    /**
     * One-button content dialog: the second button is hidden and the close icon only cancels.
     */
    public static Dialog getDecoratedDialog(Context context, Object title, View content, boolean cancelable,
                                            Object buttonText1, DialogInterface.OnClickListener cb1) {
        return getDecoratedDialog(context, title, content, cancelable, buttonText1, null, cb1, null, null, null);
    }

    /**
     * Two-button content dialog without dismiss or cancel listeners; used by most picker and
     * details dialogs, usually with an Integer label and null second text.
     */
    public static Dialog getDecoratedDialog(Context context, Object title, View content, boolean cancelable,
                                            Object buttonText1, Object buttonText2, DialogInterface.OnClickListener cb1, DialogInterface.OnClickListener cb2) {
        return getDecoratedDialog(context, title, content, cancelable, buttonText1, buttonText2, cb1, cb2, null, null);
    }

    /**
     * Core decorated builder on the popup layout: registers the optional dismiss and cancel
     * listeners, sets the title, inserts the caller's view at the top of R.id.content, wires the
     * close icon to cancel, and configures up to two buttons. content must not already have a
     * parent, because adding a view that has one throws IllegalStateException. The dialog is
     * returned unshown.
     */
    public static Dialog getDecoratedDialog(Context context, Object title, View content, boolean cancelable,
                                            Object buttonText1, Object buttonText2,
                                            DialogInterface.OnClickListener cb1, DialogInterface.OnClickListener cb2,
                                            DialogInterface.OnDismissListener dismissCb, DialogInterface.OnCancelListener cancelCb) {
        final Dialog dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(R.layout.popup);
        if (dismissCb != null) {
            dialog.setOnDismissListener(dismissCb);
        }
        if (cancelCb != null) {
            dialog.setOnCancelListener(cancelCb);
        }
        // Only governs the back key and outside touches; the close icon still closes the dialog
        // because it calls cancel() directly.
        dialog.setCancelable(cancelable);

        final Button okButton = (Button) dialog.findViewById(R.id.okButton);
        final Button cancelButton = (Button) dialog.findViewById(R.id.cancelButton);

        setFieldText((TextView) dialog.findViewById(R.id.title), title);
        content.measure(0,0);
        ((ViewGroup) dialog.findViewById(R.id.content)).addView(content, 0);

        dialog.findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        if (buttonText1 == null) {
            dialog.findViewById(R.id.buttons).setVisibility(View.GONE);
        }else{

            setFieldText(okButton, buttonText1);
            // The label is compared after setFieldText has rendered it, so both a resource id and
            // an equal literal match; an extend_ label gets the extend icon drawn on its left.
            if(content.getResources().getString(R.string.extend_).equalsIgnoreCase(okButton.getText().toString())) {
                okButton.setCompoundDrawablesWithIntrinsicBounds( R.drawable.extend_time_icon, 0, 0, 0);
            }
            // For the pay_permit, extend_ or cancel_fine labels (case-insensitive) the button is
            // published in MainActivity.positiveTextAlert, where other code can reach it; each
            // such dialog overwrites the previous reference.
            if(context.getResources().getString(R.string.pay_permit).equalsIgnoreCase(okButton.getText().toString())
                    || context.getResources().getString(R.string.extend_).equalsIgnoreCase(okButton.getText().toString())
                    || context.getResources().getString(R.string.cancel_fine).equalsIgnoreCase(okButton.getText().toString())) {
                MainActivity.positiveTextAlert = okButton;
            }
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A non-null cb1 receives the dialog and BUTTON_POSITIVE and must close it
                    // itself; the ticket, violation and permit dialogs rely on this to pass the
                    // open dialog on to ParkingManager.
                    if (cb1 == null) {
                        dialog.dismiss();
                    } else {
                        cb1.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                    }
                }
            });
            if (buttonText2 == null) {
                cancelButton.setVisibility(View.GONE);
            } else {
                setFieldText(cancelButton, buttonText2);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With no cb2 the second button cancels, so the OnCancelListener set above
                        // runs; the feedback popup uses this to send an empty-feedback rating.
                        if (cb2 == null) {
                            dialog.cancel();
                        } else {
                            cb2.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                        }
                    }
                });
            }
        }

        return dialog;
    }

   /**
    * Text-content variant that also exposes closeIconVisible and showVerticalButtonLayout; builds
    * the TextView as the other text variants do and forwards to the twelve-parameter core builder.
    */
   public static Dialog getDecoratedDialog(Context context, int gravity, Object title, Object content, boolean cancelable,
                                           Object buttonText1, Object buttonText2, DialogInterface.OnClickListener buttonCb1, DialogInterface.OnClickListener buttonCb2,
                                        DialogInterface.OnCancelListener cancelCb,
                                           boolean isJustify, boolean closeIconVisible, boolean showVerticalButtonLayout) {

        final TextView tv;
        if (isJustify) {
            tv = new JustifyTextView(context, null);
        } else {
            tv = new TextView(context);
        }
        final int padding = (int) (10 * PangoApplication.scaleDensity);
        tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tv.setGravity(gravity);
        tv.setPadding(padding,padding,padding,padding);
        tv.setLayoutParams(new ViewGroup.LayoutParams((int) (250 * PangoApplication.scaleDensity), ViewGroup.LayoutParams.WRAP_CONTENT));
        tv.setTextColor(context.getResources().getColor(R.color.gray_pango));
        setFieldText(tv, content);

       return getDecoratedDialog(context, title, tv, cancelable, buttonText1, buttonText2, buttonCb1, buttonCb2,null, cancelCb,closeIconVisible, showVerticalButtonLayout);
    }

    /**
     * Same wiring as the ten-parameter core builder, but it can use the popup_vertical_buttons
     * layout and hide the close icon, and it skips the label checks that add the extend icon and
     * set MainActivity.positiveTextAlert.
     */
    public static Dialog getDecoratedDialog(Context context, Object title, View content, boolean cancelable,
                                            Object buttonText1, Object buttonText2,
                                            DialogInterface.OnClickListener cb1, DialogInterface.OnClickListener cb2,
                                            DialogInterface.OnDismissListener dismissCb,
                                            DialogInterface.OnCancelListener cancelCb,
                                            boolean closeIconVisible, boolean showVerticalButtonLayout) {
        final Dialog dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
        // Either layout must define okButton, cancelButton, closeButton, title, content and
        // buttons, because every lookup below is used without a null check.
        dialog.setContentView(showVerticalButtonLayout ? R.layout.popup_vertical_buttons : R.layout.popup);
        if (dismissCb != null) {
            dialog.setOnDismissListener(dismissCb);
        }
        if (cancelCb != null) {
            dialog.setOnCancelListener(cancelCb);
        }
        dialog.setCancelable(cancelable);

        final Button okButton = (Button) dialog.findViewById(R.id.okButton);
        final Button cancelButton = (Button) dialog.findViewById(R.id.cancelButton);
        final ImageView ivcloseButton = (ImageView) dialog.findViewById(R.id.closeButton);

        setFieldText((TextView) dialog.findViewById(R.id.title), title);
        content.measure(0,0);
        ((ViewGroup) dialog.findViewById(R.id.content)).addView(content, 0);

        // With the icon hidden, the only ways out are the buttons and, when cancelable, the back
        // key.
        if(closeIconVisible)
            dialog.findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        else {
            ivcloseButton.setVisibility(View.GONE);
        }

        if (buttonText1 == null) {
            dialog.findViewById(R.id.buttons).setVisibility(View.GONE);
        }else{

            setFieldText(okButton, buttonText1);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (cb1 == null) {
                        dialog.dismiss();
                    } else {
                        cb1.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                    }
                }
            });
            if (buttonText2 == null) {
                cancelButton.setVisibility(View.GONE);
            } else {
                setFieldText(cancelButton, buttonText2);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (cb2 == null) {
                            dialog.cancel();
                        } else {
                            cb2.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                        }
                    }
                });
            }
        }

        return dialog;
    }

    /**
     * Maintenance variant forwarding to the popup_maintenance builder with no dismiss listener.
     */
    public static Dialog getDecoratedDialogMaintenance(Context context, int gravity,Object title, Object content, boolean cancelable,
                                                       Object buttonText1, Object buttonText2, DialogInterface.OnClickListener buttonCb1, DialogInterface.OnClickListener buttonCb2,
                                                       DialogInterface.OnCancelListener cancelCb,

                                                       boolean isJustify, boolean closeIconVisible) {

        return getDecoratedDialogMaintenance(context, title, content, cancelable, buttonText1, buttonText2, buttonCb1,
                buttonCb2,null, cancelCb, closeIconVisible);
    }

    /**
     * Popup on the popup_maintenance layout: content goes into the layout's own message TextView
     * via setFieldText instead of an inserted view, the content container gets the bubble
     * background, the close icon is always hidden and only one button exists. With buttonText1
     * null and cancelable false nothing in the UI closes the dialog, so the caller has to dismiss
     * it.
     */
    public static Dialog getDecoratedDialogMaintenance(Context context, Object title, Object content, boolean cancelable,
                                                       Object buttonText1, Object buttonText2,
                                                       DialogInterface.OnClickListener cb1, DialogInterface.OnClickListener cb2,
                                                       DialogInterface.OnDismissListener dismissCb,
                                                       DialogInterface.OnCancelListener cancelCb,
                                                       boolean closeIconVisible) {
        final Dialog dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(R.layout.popup_maintenance);
        if (dismissCb != null) {
            dialog.setOnDismissListener(dismissCb);
        }
        if (cancelCb != null) {
            dialog.setOnCancelListener(cancelCb);
        }
        dialog.setCancelable(cancelable);

        setFieldText((TextView) dialog.findViewById(R.id.title), title);
        final Button okButton = (Button) dialog.findViewById(R.id.okButton);
        setFieldText((TextView) dialog.findViewById(R.id.message),content);
        ((LinearLayout) dialog.findViewById(R.id.content)).setBackground(context.getResources().getDrawable(R.drawable.bubble));
        dialog.findViewById(R.id.closeButton).setVisibility(View.GONE);

        if (buttonText1 == null) {
            dialog.findViewById(R.id.buttons).setVisibility(View.GONE);
        }else{

            setFieldText(okButton, buttonText1);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (cb1 == null) {
                        dialog.dismiss();
                    } else {
                        cb1.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                    }
                }
            });
        }

        return dialog;
    }

    /**
     * Terms popup: title, subtitle, message and link are each rendered through setFieldText into
     * their own TextViews. The link text acts as a button reporting BUTTON_NEUTRAL to linkCb, the
     * ok button reports BUTTON_POSITIVE to cb1, and each just dismisses when its callback is null.
     */
    public static Dialog getDecoratedDialogNewTerms(Context context, Object title, Object subTitle, Object message, Object link, boolean cancelable,
                                                    Object buttonText1,
                                                    DialogInterface.OnClickListener cb1, DialogInterface.OnClickListener linkCb,
                                                    DialogInterface.OnDismissListener dismissCb,
                                                    DialogInterface.OnCancelListener cancelCb) {
        final Dialog dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(R.layout.popup_new_terms);
        if (dismissCb != null) {
            dialog.setOnDismissListener(dismissCb);
        }
        if (cancelCb != null) {
            dialog.setOnCancelListener(cancelCb);
        }
        dialog.setCancelable(cancelable);

        final Button okButton = (Button) dialog.findViewById(R.id.okButton);
        final TextView tvTitle = (TextView) dialog.findViewById(R.id.title);
        final TextView tvSubTitle = (TextView) dialog.findViewById(R.id.subtitle);
        final TextView tvMessage = (TextView) dialog.findViewById(R.id.message);
        final TextView tvLink = (TextView) dialog.findViewById(R.id.link);

        setFieldText(tvTitle, title);
        setFieldText(tvSubTitle, subTitle);
        setFieldText(tvMessage, message);
        setFieldText(tvLink, link);
        // Inter-word justification exists only from API 26 (O); on older devices subtitle and
        // message keep their default alignment.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            tvSubTitle.setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);
            tvMessage.setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);
        }
        dialog.findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        // With linkCb null, tapping the link only dismisses the popup.
        tvLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (linkCb == null) {
                    dialog.dismiss();
                } else {
                    linkCb.onClick(dialog, DialogInterface.BUTTON_NEUTRAL);
                }
            }
        });

        if (buttonText1 == null) {
            dialog.findViewById(R.id.buttons).setVisibility(View.GONE);
        } else {
            setFieldText(okButton, buttonText1);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (cb1 == null) {
                        dialog.dismiss();
                    } else {
                        cb1.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                    }
                }
            });
        }

        return dialog;
    }

    /**
     * Check-account variant with no cancel listener; forwards with cancelCb null.
     */
    public static Dialog getDecoratedCheckAccountDialog(Context context, int gravity, Object title, Object content, boolean cancelable,
                                                        Object buttonText1, Object buttonText2, DialogInterface.OnClickListener buttonCb1, DialogInterface.OnClickListener buttonCb2,
                                                        boolean isJustify) {

        return getDecoratedCheckAccountDialog(context, gravity, title, content, cancelable, buttonText1, buttonText2, buttonCb1, buttonCb2, null, isJustify);
    }

    /**
     * Builds the content TextView exactly as the other text variants do, then hands it to the
     * check_account_popup builder with no dismiss listener.
     */
    public static Dialog getDecoratedCheckAccountDialog(Context context, int gravity, Object title, Object content, boolean cancelable,
                                                        Object buttonText1, Object buttonText2, DialogInterface.OnClickListener buttonCb1,
                                                        DialogInterface.OnClickListener buttonCb2, DialogInterface.OnCancelListener cancelCb,
                                                        boolean isJustify) {
        final TextView tv;
        if (isJustify) {
            tv = new JustifyTextView(context, null);
        } else {
            tv = new TextView(context);
        }
        final int padding = (int) (10 * PangoApplication.scaleDensity);
        tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tv.setGravity(gravity);
        tv.setPadding(padding,padding,padding,padding);
        tv.setLayoutParams(new ViewGroup.LayoutParams((int) (250 * PangoApplication.scaleDensity), ViewGroup.LayoutParams.WRAP_CONTENT));
        tv.setTextColor(context.getResources().getColor(R.color.gray_pango));
        setFieldText(tv, content);

        return getDecoratedCheckAccountDialog(context, title, tv, cancelable, buttonText1, buttonText2, buttonCb1, buttonCb2,
                null, cancelCb);
    }

    /**
     * Same button, close-icon and listener wiring as the ten-parameter core builder, on the
     * check_account_popup layout and without the extend-icon and positiveTextAlert label checks.
     */
    public static Dialog getDecoratedCheckAccountDialog(Context context, Object title, View content, boolean cancelable,
                                                        Object buttonText1, Object buttonText2,
                                                        DialogInterface.OnClickListener cb1, DialogInterface.OnClickListener cb2,
                                                        DialogInterface.OnDismissListener dismissCb, DialogInterface.OnCancelListener cancelCb) {
    final Dialog dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
    dialog.setContentView(R.layout.check_account_popup);
    if (dismissCb != null) {
        dialog.setOnDismissListener(dismissCb);
    }
    if (cancelCb != null) {
        dialog.setOnCancelListener(cancelCb);
    }
    dialog.setCancelable(cancelable);

    final Button okButton = (Button) dialog.findViewById(R.id.okButton);
    final Button cancelButton = (Button) dialog.findViewById(R.id.cancelButton);

    setFieldText((TextView) dialog.findViewById(R.id.title), title);
    content.measure(0,0);
    ((ViewGroup) dialog.findViewById(R.id.content)).addView(content, 0);

    dialog.findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dialog.cancel();
        }
    });

    if (buttonText1 == null) {
        dialog.findViewById(R.id.buttons).setVisibility(View.GONE);
    }else{

        setFieldText(okButton, buttonText1);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cb1 == null) {
                    dialog.dismiss();
                } else {
                    cb1.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                }
            }
        });
        if (buttonText2 == null) {
            cancelButton.setVisibility(View.GONE);
        } else {
            setFieldText(cancelButton, buttonText2);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (cb2 == null) {
                        dialog.cancel();
                    } else {
                        cb2.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                    }
                }
            });
        }
    }

    return dialog;
}



    /**
     * Shared text setter: an Integer is treated as a string resource id (an int that names no
     * resource throws Resources.NotFoundException), null shows an empty string, and anything else
     * is converted with toString and parsed as HTML. Plain text containing markup characters is
     * therefore interpreted: "a &amp; b" displays as "a & b" and "<b>x</b>" as bold x.
     */
    private static void setFieldText(TextView textView, Object obj) {
        if (obj instanceof Integer) {
            textView.setText((int) obj);
        } else {
            textView.setText(obj == null ? "" : Html.fromHtml(obj.toString()));
        }
    }
    
    /**
     * Keeps the help-menu labels between showHelpMenu and its click handler, which reads the EMAIL
     * label as the chooser title; it is replaced on every call.
     */
    private static String[] moreOptionsMenu;

    /**
     * Shows a plain list dialog of help options; the tapped position is matched against the index
     * constants, and each branch starts an activity or intent using values from
     * PangoData.getPangoUser().sysInformation. context must be a MainActivity because the intents
     * are started from it.
     */
    public static void showHelpMenu(final MainActivity context) {

        moreOptionsMenu = context.getResources().getStringArray(R.array.more_options);

        // R.array.more_options needs at least one entry, because index 0 is read here before the
        // length check below.
        moreOptionsMenu[REPLAY_VIDEO] = moreOptionsMenu[REPLAY_VIDEO].replace("PPA", "Pango");

        // For login country "ES" the final label is dropped by copying all but the last entry;
        // with five labels, for example, the menu lists positions 0 through 3 only.
        if ("ES".equals(PangoData.getLoginCountry()) && moreOptionsMenu.length > 0) {
            String[] newMoreOptions = new String[moreOptionsMenu.length - 1];
            System.arraycopy(moreOptionsMenu, 0, newMoreOptions, 0, moreOptionsMenu.length - 1);
            moreOptionsMenu = newMoreOptions;
        }
        new AlertDialog.Builder(context)
                .setItems(moreOptionsMenu, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case REPLAY_VIDEO: {
                                Intent intent = new Intent(context, VideoActivity.class);
                                context.startActivity(intent);
                                break;
                            }
                            case FAQ: {
                                Intent webIntent = new Intent(context, WebActivity.class);
                                webIntent.putExtra("url", PangoData.getPangoUser().sysInformation.FAQUrl);
                                context.startActivity(webIntent);
                                break;
                            }
                            case EMAIL: {
                                // Opens an ACTION_SENDTO mailto intent to the support address,
                                // with a subject of the account_num label followed by the account
                                // number, wrapped in a chooser titled with the EMAIL label.
                                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", PangoData.getPangoUser().sysInformation.supportEmailAddress, null));
                                emailIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.account_num) + PangoData.getPangoUser().account_num);
                                context.startActivity(Intent.createChooser(emailIntent, moreOptionsMenu[EMAIL]));
                                break;
                            }
                            case LIVE_CHAT: {
                                // Opens the dialer prefilled with the help-desk number;
                                // ACTION_DIAL does not place the call, the user still confirms it.
                                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + PangoData.getPangoUser().sysInformation.helpDeskPhoneNumber));
                                context.startActivity(intent);
                                break;
                            }
                            // For "ES" this opens WebActivity on the chatJira URL; every other
                            // country goes through Util.showZenDeskHelp.
                            case CUSTOMER_CARE:
                                if("ES".equals(PangoData.getLoginCountry())) {
                                    Intent webIntent = new Intent(context, WebActivity.class);
                                    webIntent.putExtra("url", PangoData.getPangoUser().sysInformation.chatJira);
                                    context.startActivity(webIntent);
                                }else {
                                    Util.showZenDeskHelp(context);
                                }
                                break;
                        }
                    }
                })
                .show();
    }

    /**
     * Consumed by myReservationVehicleSpinnerOnItemSelected: getPermitReservationView sets it true
     * so the selection event a Spinner reports after receiving its adapter is ignored, and every
     * later event updates the plate.
     */
    private static boolean isFirstTime = true;

    /**
     * Date picker with day, month and year NumberPickers preset to today's date in UTC. The day
     * range is 1 to 31 for every month, so the listener can receive combinations such as month 2
     * with day 31. When showDay is false the day picker is hidden but its preset value is still
     * reported.
     */
    public static void showDatePickerDialog(Context context, Object title, int okButtonId, boolean showDay,
                                            final OnDateSelectedListener dateSelectedListener) {
        Calendar calendar = Calendar.getInstance();
        // Defaults use the UTC date: at 01:00 local time in a UTC+2 zone the preset day is still
        // the previous one.
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        final View dateLayout = View.inflate(context, R.layout.dialog_date_picker, null);
        final NumberPicker day = (NumberPicker) dateLayout.findViewById(R.id.day);
        final NumberPicker month = (NumberPicker) dateLayout.findViewById(R.id.month);
        final NumberPicker year = (NumberPicker) dateLayout.findViewById(R.id.year);

        day.setMinValue(1);
        day.setMaxValue(31);
        day.setValue(calendar.get(Calendar.DAY_OF_MONTH));
        day.setVisibility(showDay ? View.VISIBLE : View.GONE);

        month.setMinValue(1);
        month.setMaxValue(12);
        // Calendar.MONTH is zero-based, so adding 1 gives 1 to 12, the range the month picker and
        // the listener use.
        month.setValue(calendar.get(Calendar.MONTH) + 1);

        year.setMinValue(calendar.get(Calendar.YEAR));
        // Thirty selectable years: the current UTC year through current + 29.
        year.setMaxValue(calendar.get(Calendar.YEAR) + 29);
        year.setValue(calendar.get(Calendar.YEAR));
        // Resolves to the two-button content builder: okButtonId is boxed and rendered as a string
        // resource, the second button is hidden, and cancelable is false, so only the OK button or
        // the close icon (which gives no result) closes it.
        Dialog dialog = getDecoratedDialog(context, title, dateLayout,
                false, okButtonId, null,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog is dismissed before the listener runs, so a listener that
                        // opens another dialog does not stack it on this one.
                        dialog.dismiss();
                        if (dateSelectedListener != null) {
                            dateSelectedListener.onDateSelected(year.getValue(), month.getValue(), day.getValue());
                        }
                    }
                }, null);
        dialog.show();
    }

    /**
     * Country/state picker: up to three country buttons come from the first three entries of
     * PangoData.countriesMaster, and the state picker lists the selected country's states. Tapping
     * a country repaints the selection, reloads the states and stores that country's id in the
     * picker's tag. OK resolves the chosen state from that tag and the displayed name.
     */
    public static void showCountryStatePickerDialog(final Context context, Object title, int okButtonId, final int selectedCountry, String state,
                                                    final OnCountryStateSelectedListener listener) {
        final View countryStateLayout = View.inflate(context, R.layout.dialog_country_state_picker, null);
        final PangoButton countrySegControl1 = (PangoButton) countryStateLayout.findViewById(R.id.country1);
        final PangoButton countrySegControl2 = (PangoButton) countryStateLayout.findViewById(R.id.country2);
        final PangoButton countrySegControl3 = (PangoButton) countryStateLayout.findViewById(R.id.country3);
        final NumberPicker stateNumberPicker = (NumberPicker) countryStateLayout.findViewById(R.id.statePicker);

        // With no countries loaded the method returns without showing anything and the listener is
        // never called; an empty state list below does the same.
        if (null == PangoData.countriesMaster || PangoData.countriesMaster.size() == 0) {
            return;
        }

        // The picker's tag always carries the current country id, an Integer at first and the
        // button's String tag after a tap; the OK handler parses it with Integer.parseInt("" +
        // tag), which accepts both.
        stateNumberPicker.setTag(selectedCountry);

        countrySegControl1.setVisibility(PangoData.countriesMaster.size() >= 1 ? View.VISIBLE : View.GONE);
        countrySegControl2.setVisibility(PangoData.countriesMaster.size() >= 2 ? View.VISIBLE : View.GONE);
        countrySegControl3.setVisibility(PangoData.countriesMaster.size() >= 3 ? View.VISIBLE : View.GONE);

        final CountryMaster[] Country = new CountryMaster[1];

        countrySegControl1.pressedTextColor = context.getResources().getColor(R.color.gray_pango);
        countrySegControl2.pressedTextColor = context.getResources().getColor(R.color.gray_pango);
        countrySegControl3.pressedTextColor = context.getResources().getColor(R.color.gray_pango);

        if (PangoData.countriesMaster.size() >= 1) {
            Country[0] = PangoData.countriesMaster.get(0);
            countrySegControl1.setText(Country[0].getName());
            countrySegControl1.setTag("" + Country[0].getId());
            // The button for the initially selected country gets white text and the on drawable;
            // the others get gray text and the off drawable.
            countrySegControl1.defaultTextColor = context.getResources().getColor(selectedCountry == Country[0].getId() ? R.color.white : R.color.gray_pango);
            countrySegControl1.setEnabledDrawable(context.getDrawable(selectedCountry == Country[0].getId() ? R.drawable.boton_state_on : R.drawable.boton_state_off));
        }

        if (PangoData.countriesMaster.size() >= 2) {
            Country[0] = PangoData.countriesMaster.get(1);
            countrySegControl2.setText(Country[0].getName());
            countrySegControl2.setTag("" + Country[0].getId());
            countrySegControl2.defaultTextColor = context.getResources().getColor(selectedCountry == Country[0].getId() ? R.color.white : R.color.gray_pango);
            countrySegControl2.setEnabledDrawable(context.getDrawable(selectedCountry == Country[0].getId() ? R.drawable.boton_state_on : R.drawable.boton_state_off));
        }

        if (PangoData.countriesMaster.size() >= 3) {
            Country[0] = PangoData.countriesMaster.get(2);
            countrySegControl3.setText(Country[0].getName());
            countrySegControl3.setTag("" + Country[0].getId());
            countrySegControl3.defaultTextColor = context.getResources().getColor(selectedCountry == Country[0].getId() ? R.color.white : R.color.gray_pango);
            countrySegControl3.setEnabledDrawable(context.getDrawable(selectedCountry == Country[0].getId() ? R.drawable.boton_state_on : R.drawable.boton_state_off));
        }

        final String[] states = Util.filterStatesByCountry(selectedCountry);
        if (null == states || states.length == 0) {
            return;
        }

        // Displayed values are set before the range so the labels exist for every index when max
        // becomes states.length - 1, e.g. 0 to 4 for five states.
        stateNumberPicker.setDisplayedValues(states);
        stateNumberPicker.setMinValue(0);
        stateNumberPicker.setMaxValue(states.length - 1);
        stateNumberPicker.setValue(0);

        // Preselects the state whose name matches case-insensitively; if none matches the picker
        // stays on index 0.
        State stateObject = Util.getState(selectedCountry, state);
        for (int i = 0; i < states.length; i++) {
            if (states[i].equalsIgnoreCase(stateObject.StateName)) {
                stateNumberPicker.setValue(i);
                break;
            }
        }

        // Each country handler applies the same steps to a different button; any exception, such
        // as a tag that is not a number or a null list from Util.filterStatesByCountry, is only
        // logged, leaving the picker in whatever state it had reached.
        countrySegControl1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    countrySegControl1.defaultTextColor = context.getResources().getColor(R.color.white);
                    countrySegControl2.defaultTextColor = context.getResources().getColor(R.color.gray_pango);
                    countrySegControl3.defaultTextColor = context.getResources().getColor(R.color.gray_pango);

                    countrySegControl1.setEnabledDrawable(context.getDrawable(R.drawable.boton_state_on));
                    countrySegControl2.setEnabledDrawable(context.getDrawable(R.drawable.boton_state_off));
                    countrySegControl3.setEnabledDrawable(context.getDrawable(R.drawable.boton_state_off));

                    stateNumberPicker.setTag(countrySegControl1.getTag());

                    String[] displayedValues = Util.filterStatesByCountry(Integer.parseInt("" + countrySegControl1.getTag()));

                    // Clearing the labels and shrinking the range to a single slot first means the
                    // label array is never shorter than the current range while the list is
                    // swapped, whether the new country has more or fewer states.
                    stateNumberPicker.setDisplayedValues(null);
                    stateNumberPicker.setMaxValue(0);
                    stateNumberPicker.setDisplayedValues(displayedValues);
                    stateNumberPicker.setValue(0);
                    stateNumberPicker.setMinValue(0);
                    stateNumberPicker.setMaxValue(displayedValues.length - 1);
                } catch (Exception ex) {
                    BelnenorLogCat.v("Pango", ex.toString());
                }
            }
        });

        countrySegControl2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    countrySegControl1.defaultTextColor = context.getResources().getColor(R.color.gray_pango);
                    countrySegControl2.defaultTextColor = context.getResources().getColor(R.color.white);
                    countrySegControl3.defaultTextColor = context.getResources().getColor(R.color.gray_pango);
                    countrySegControl1.setEnabledDrawable(context.getDrawable(R.drawable.boton_state_off));
                    countrySegControl2.setEnabledDrawable(context.getDrawable(R.drawable.boton_state_on));
                    countrySegControl3.setEnabledDrawable(context.getDrawable(R.drawable.boton_state_off));
                    stateNumberPicker.setTag(countrySegControl2.getTag());

                    String[] displayedValues = Util.filterStatesByCountry(Integer.parseInt("" + countrySegControl2.getTag()));

                    stateNumberPicker.setDisplayedValues(null);
                    stateNumberPicker.setMaxValue(0);
                    stateNumberPicker.setDisplayedValues(displayedValues);
                    stateNumberPicker.setValue(0);
                    stateNumberPicker.setMinValue(0);

                    stateNumberPicker.setMaxValue(displayedValues.length - 1);
                } catch (Exception ex) {
                    BelnenorLogCat.v("Pango", ex.toString());
                }
            }
        });

        countrySegControl3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    countrySegControl1.defaultTextColor = context.getResources().getColor(R.color.gray_pango);
                    countrySegControl2.defaultTextColor = context.getResources().getColor(R.color.gray_pango);
                    countrySegControl3.defaultTextColor = context.getResources().getColor(R.color.white);
                    countrySegControl1.setEnabledDrawable(context.getDrawable(R.drawable.boton_state_off));
                    countrySegControl2.setEnabledDrawable(context.getDrawable(R.drawable.boton_state_off));
                    countrySegControl3.setEnabledDrawable(context.getDrawable(R.drawable.boton_state_on));
                    stateNumberPicker.setTag(countrySegControl3.getTag());

                    String[] displayedValues = Util.filterStatesByCountry(Integer.parseInt("" + countrySegControl3.getTag()));

                    stateNumberPicker.setDisplayedValues(null);
                    stateNumberPicker.setMaxValue(0);
                    stateNumberPicker.setDisplayedValues(displayedValues);
                    stateNumberPicker.setValue(0);
                    stateNumberPicker.setMinValue(0);

                    stateNumberPicker.setMaxValue(displayedValues.length - 1);
                } catch (Exception ex) {
                    BelnenorLogCat.v("Pango", ex.toString());
                }
            }
        });

        // OK dismisses first, then reads the label at the picker's current index and resolves it
        // with the country id from the tag; a failure is logged and the listener is not called.
        Dialog dialog = getDecoratedDialog(context, title, countryStateLayout, false,
                okButtonId, null, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (listener != null) {
                            try {
                                String[] displayedValues = stateNumberPicker.getDisplayedValues();
                                String state = displayedValues[stateNumberPicker.getValue()];
                                listener.onCountryStateSelected(Util.getStateByText(Integer.parseInt("" + stateNumberPicker.getTag()), state));
                            } catch (Exception ex) {
                                BelnenorLogCat.v("Pango", ex.toString());
                            }
                        }
                    }
                }, null);
        dialog.show();
    }

    /**
     * City picker: labels are the city names in list order and the picked index maps back into the
     * same list. Nothing is shown when the list is null or empty.
     */
    public static void showCityPickerDialog(Context context, Object title, int okButtonId, final List<CitiesBasicInfo> cities,
                                            final OnCityPickerSelectedListener listener) {
        final View cityPickerLayout = View.inflate(context, R.layout.dialog_city_picker, null);
        final NumberPicker cityNumberPicker = (NumberPicker) cityPickerLayout.findViewById(R.id.cityPicker);
        if (null == cities || cities.size() == 0) {
            return;
        }
        // Label i comes from cities.get(i); the OK handler depends on this one-to-one order when
        // it reads cities.get(value).
        String[] City = new String[cities.size()];
        for (int i = 0; i < cities.size(); i++) {
            CitiesBasicInfo citiesBasicInfo = cities.get(i);
            City[i] = citiesBasicInfo.name;
        }
        cityNumberPicker.setDisplayedValues(City);
        cityNumberPicker.setMinValue(0);
        cityNumberPicker.setMaxValue(cities.size() - 1);
        cityNumberPicker.setValue(0);
        Dialog dialog = getDecoratedDialog(context, title, cityPickerLayout, false,
                okButtonId, null, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (listener != null) {
                            try {
                                CitiesBasicInfo city = cities.get(cityNumberPicker.getValue());
                                listener.onCityPickerSelected(city);
                            } catch (Exception ex) {
                                BelnenorLogCat.v("Pango", ex.toString());
                            }
                        }
                    }
                }, null);
        dialog.show();
    }


    /**
     * Time picker preset to the current UTC hour and minute. The listener runs before the dialog
     * is dismissed and without a null check, so a listener must be supplied.
     */
    public static void showTimePickerDialog(Context context, Object title, int okButtonId,
                                            final OnTimeSelectedListener timeSelectedListener) {
        Calendar calendar = Calendar.getInstance();
        // UTC presets: at 14:30 local time in a UTC+2 zone the pickers open at 12:30.
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        final View dateLayout = View.inflate(context, R.layout.dialog_time_picker, null);
        final NumberPicker hour = (NumberPicker) dateLayout.findViewById(R.id.hour);
        final NumberPicker minute = (NumberPicker) dateLayout.findViewById(R.id.minute);
        hour.setMinValue(0);
        hour.setMaxValue(23);
        minute.setMinValue(0);
        minute.setMaxValue(59);
        hour.setValue(calendar.get(Calendar.HOUR_OF_DAY));
        minute.setValue(calendar.get(Calendar.MINUTE));
        Dialog dialog = getDecoratedDialog(context, title, dateLayout,
                false, okButtonId, null,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        timeSelectedListener.onTimeSelected(hour.getValue(), minute.getValue());
                        dialog.dismiss();
                    }
                }, null);
        dialog.show();
    }

    /**
     * Same flow and layout as the city picker, labelling each entry with UniversityCard.getName
     * and returning the card at the picked index.
     */
    public static void showUniversityPickerDialog(Context context, Object title, int okButtonId, final List<UniversityCard> cities,
                                                  final OnUniversityPickerSelectedListener listener) {
        final View cityPickerLayout = View.inflate(context, R.layout.dialog_city_picker, null);
        final NumberPicker cityNumberPicker = (NumberPicker) cityPickerLayout.findViewById(R.id.cityPicker);
        if (null == cities || cities.size() == 0) {
            return;
        }
        String[] City = new String[cities.size()];
        for (int i = 0; i < cities.size(); i++) {
            UniversityCard citiesBasicInfo = cities.get(i);
            City[i] = citiesBasicInfo.getName();
        }
        cityNumberPicker.setDisplayedValues(City);
        cityNumberPicker.setMinValue(0);
        cityNumberPicker.setMaxValue(cities.size() - 1);
        cityNumberPicker.setValue(0);
        Dialog dialog = getDecoratedDialog(context, title, cityPickerLayout, false,
                okButtonId, null, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (listener != null) {
                            try {
                                UniversityCard univ = cities.get(cityNumberPicker.getValue());
                                listener.onUniversityPickerSelected(univ);
                            } catch (Exception ex) {
                                BelnenorLogCat.v("Pango", ex.toString());
                            }
                        }
                    }
                }, null);
        dialog.show();
    }

    /**
     * Builds the parking-session detail view from a CarStatus: car, type, location, start and end
     * times, duration, price, fee, validated charge, total and payment method. The send-to-email
     * button casts context to ParkingManager when tapped, so context must implement it.
     */
    public static View getParkingDetailsView(final Context context, final CarStatus parking) {
        final View detailsLayout = View.inflate(context, R.layout.dialog_parking_details, null);
        final PangoRow duration = (PangoRow) detailsLayout.findViewById(R.id.duration);
        final PangoRow price = (PangoRow) detailsLayout.findViewById(R.id.price);
        final PangoRow fee = (PangoRow) detailsLayout.findViewById(R.id.fee);
        final PangoRow chargeValidated = (PangoRow) detailsLayout.findViewById(R.id.chargeValidated);
        final PangoRow paymentMethod = detailsLayout.findViewById(R.id.paymentMethod);
        final PangoRow total = (PangoRow) detailsLayout.findViewById(R.id.total);
        ((TextView) detailsLayout.findViewById(R.id.carName)).setText(parking.getLongDescription());
        ((TextView) detailsLayout.findViewById(R.id.parkingType)).setText(StringUtils.getStringParkingType(parking.parkingType));
        ((TextView) detailsLayout.findViewById(R.id.parkingLocation)).setText(parking.location.cityName + " " + (TextUtils.isEmpty(parking.location.space_number) ? parking.location.zoneName : parking.location.space_number));
        ((TextView) detailsLayout.findViewById(R.id.fromTime)).setText(Util.adaptTimeFormat(dateFormat.format(new Date(parking.getParkingStartTime()))));
        // For an active session that is not pretime and whose type is not 3, the end time is blank
        // and the stop label hidden; otherwise the formatted end time is shown.
        if (parking.parked && !Zone.isPretime(parking.parkingType) && parking.parkingType != 3) {
            ((TextView) detailsLayout.findViewById(R.id.toTime)).setText("");
            detailsLayout.findViewById(R.id.stopLabel).setVisibility(View.GONE);
        } else {
            ((TextView) detailsLayout.findViewById(R.id.toTime)).setText(Util.adaptTimeFormat(dateFormat.format(new Date(parking.getParkingEndTime()))));
            detailsLayout.findViewById(R.id.stopLabel).setVisibility(View.VISIBLE);
        }
        // parkingTime formats: containing "M" means months ("1M" shows 1 plus the month string,
        // "3M" becomes "3" plus the months string); no colon means days ("1" shows 1 plus the day
        // string, "5" shows 5 plus the days string); with a colon, e.g. "01:30", it is shown as
        // is.
        if (parking.parkingTime.contains("M")) {
            duration.setText(parking.parkingTime.equalsIgnoreCase("1M") ? 1 + " " + context.getString(R.string.month) :
                    parking.parkingTime.replace("M", " " + context.getString(R.string.months)));
        } else if (parking.parkingTime.indexOf(':') < 0) {
            duration.setText(parking.parkingTime.equalsIgnoreCase("1") ? 1 + " " + context.getString(R.string.day) :
                            parking.parkingTime + " " + context.getString(R.string.days));
        } else {
            duration.setText(parking.parkingTime);
        }
        // Price adds the validated charge back in, while total is actual_charge plus
        // convenienceFee: with actual 3.00, validated 1.00 and fee 0.50, price shows 4.00, the
        // validated row 1.00 and total 3.50. "%.2f" follows the default locale, so the decimal
        // separator may be a comma.
        price.setText(Util.addCurrencySymbol(String.format("%.2f", parking.actual_charge + parking.charge_validated)));
        fee.setText(Util.addCurrencySymbol(String.format("%.2f", parking.convenienceFee)));
        // The validated row is only made visible for a positive amount; otherwise it keeps the
        // layout's own visibility.
        if (parking.charge_validated > 0) {
            chargeValidated.setVisibility(View.VISIBLE);
            chargeValidated.setText(Util.addCurrencySymbol(String.format("%.2f", parking.charge_validated)));
        }
        total.setText(Util.addCurrencySymbol(String.format("%.2f", parking.actual_charge + parking.convenienceFee)));
        // INVISIBLE rather than GONE keeps the button's space while parked, so the layout does not
        // shift when the session ends.
        detailsLayout.findViewById(R.id.sendToEmail).setVisibility(parking.parked ? View.INVISIBLE : View.VISIBLE);
        detailsLayout.findViewById(R.id.sendToEmail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<CarStatus> carStatusList = new ArrayList<>();
                carStatusList.add(parking);
                ((ParkingManager) context).sendSessionToMail(carStatusList);
            }
        });

        duration.setRowProportion(2, 1);
        price.setRowProportion(2, 1);
        fee.setRowProportion(2, 1);
        total.setRowProportion(2, 1);
        // Descriptions up to 8 characters, or empty ones, use proportion (2, 1); longer ones use
        // (1, 1).
        paymentMethod.setRowProportion(TextUtils.isEmpty(parking.paymentMethodDesc) || parking.paymentMethodDesc.length() <= 8 ? 2 : 1, 1);
        chargeValidated.setRowProportion(2, 1);

        duration.setEditColor(context.getResources().getColor(R.color.blue_text));
        price.setEditColor(context.getResources().getColor(R.color.blue_text));
        fee.setEditColor(context.getResources().getColor(R.color.blue_text));
        paymentMethod.setEditColor(context.getResources().getColor(R.color.blue_text));
        chargeValidated.setEditColor(context.getResources().getColor(R.color.blue_text));
        total.setEditColor(context.getResources().getColor(R.color.blue_text));

        // Login type 2 replaces the fee and price row titles with the tarifa_iva and tasa strings.
        if (PangoData.getLoginType() == 2) {
            fee.setTitle(context.getString(R.string.tarifa_iva));
            price.setTitle(context.getString(R.string.tasa));
        }
        paymentMethod.setText(parking.paymentMethodDesc);

        return detailsLayout;
    }

    /**
     * Builds the parking-ticket detail view: plate, violation type, location, id, date, amounts
     * and either the payment spinner (unpaid) or the used payment method (paid). The preview
     * button dismisses dialogParkingTicketDetails and asks ParkingManager for the ticket image, so
     * the view has to be shown through a call that assigns that field before preview is tapped.
     */
    public static View getParkingTicketDetailsView(
            final Context context, final ParkingTicket parkingTicket) {
        final View detailsLayout = View.inflate(context, R.layout.dialog_parking_ticket_details, null);
        final PangoRow price = (PangoRow) detailsLayout.findViewById(R.id.price);
        final PangoRow fee = (PangoRow) detailsLayout.findViewById(R.id.fee);
        final PangoRow chargeValidated = (PangoRow) detailsLayout.findViewById(R.id.chargeValidated);
        ((TextView) detailsLayout.findViewById(R.id.carName)).setText(parkingTicket.PlateNumber);
        ((TextView) detailsLayout.findViewById(R.id.parkingType)).setText(parkingTicket.ViolationType);
        ((TextView) detailsLayout.findViewById(R.id.parkingLocation)).setText(parkingTicket.Location== null?"":parkingTicket.Location);
        ((TextView) detailsLayout.findViewById(R.id.tv_ticket_id)).setText("" + parkingTicket.TicketId);
        ((TextView) detailsLayout.findViewById(R.id.tv_ticket_date)).setText(Util.adaptTimeFormat(dateFormat.format(new Date(parkingTicket.getAdded()))));
        final Button preview_ticket = (Button) detailsLayout.findViewById(R.id.bt_preview_ticket);
        preview_ticket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!parkingTicket.IsCancel) {
                    dialogParkingTicketDetails.dismiss();
                    ((ParkingManager) context).getTicketImage(parkingTicket.TicketId);
                }
            }
        });

        // A cancelled ticket gets a cancelled label and the off background; its click handler
        // above does nothing for cancelled tickets.
        if (parkingTicket.IsCancel) {
            preview_ticket.setText(context.getString(R.string.cancelled));
            preview_ticket.setBackgroundResource(R.drawable.save_button_off);
        } else {
            preview_ticket.setText(context.getString(R.string.preview_ticket));
            preview_ticket.setBackgroundResource(R.drawable.save_button);
        }
        price.setText(Util.addCurrencySymbol(String.format("%.2f", parkingTicket.Amount)));
        fee.setText(Util.addCurrencySymbol(String.format("%.2f", parkingTicket.ConvenienceFee)));
        // This row shows Amount plus ConvenienceFee, e.g. 25.00 + 1.50 = 26.50, and is hidden when
        // Amount is 0 or less.
        if (parkingTicket.Amount > 0) {
            chargeValidated.setVisibility(View.VISIBLE);
            chargeValidated.setText(Util.addCurrencySymbol(String.format("%.2f", parkingTicket.Amount+parkingTicket.ConvenienceFee)));
        }else{
            chargeValidated.setVisibility(View.GONE);
        }
        LinearLayout paymentLayout = (LinearLayout) detailsLayout.findViewById(R.id.ly_payment_method);
        // Assigns the shared spinner that showPaymentOption fills; it has to be set before
        // showPaymentOption runs below.
        spinnerPaymentMethod = (Spinner) detailsLayout.findViewById(R.id.spinnerPaymentMethod);
        PangoRow paymentMethod = detailsLayout.findViewById(R.id.paymentMethodRow);

        // Paid: the spinner area is hidden and the row shows the cc_prefix string plus the
        // description for PaymentType 0, or the wallet string for any other type.
        if(parkingTicket.IsPaid){
            paymentLayout.setVisibility(View.GONE);
            paymentMethod.setVisibility(View.VISIBLE);
            paymentMethod.setText(parkingTicket.PaymentDescription);
            paymentMethod.setText( parkingTicket.PaymentType == 0? context.getString(R.string.cc_prefix)+ " "+ parkingTicket.PaymentDescription : context.getString(R.string.wallet));
            paymentMethod.setRowProportion(paymentMethod.getText().length() > 8? 1: 2, 1);
        }else {
            paymentLayout.setVisibility(View.VISIBLE);
            paymentMethod.setVisibility(View.GONE);

            // Unpaid: fills the spinner and sets selectedPaymentMethod, which the pay button in
            // showParkingTicketDetails reads when tapped.
            showPaymentOption(context, PangoData.getPaymentOption(), parkingTicket);
        }
        Button email =  detailsLayout.findViewById(R.id.sendToEmail);
        // Only paid tickets offer the email receipt.
        email.setVisibility(parkingTicket.IsPaid ? View.VISIBLE : View.GONE);
        email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ParkingManager) context).sendMailTicketPaid(parkingTicket.TicketId);
            }
        });

        price.setRowProportion(2, 1);
        fee.setRowProportion(2, 1);
        chargeValidated.setRowProportion(2, 1);

        price.setEditColor(context.getResources().getColor(R.color.blue_text));
        fee.setEditColor(context.getResources().getColor(R.color.blue_text));
        chargeValidated.setEditColor(context.getResources().getColor(R.color.blue_text));
        paymentMethod.setEditColor(context.getResources().getColor(R.color.blue_text));

        if (PangoData.getLoginType() == 2) {
            fee.setTitle(context.getString(R.string.tarifa_iva));
            price.setTitle(context.getString(R.string.tasa));
        }

        return detailsLayout;
    }

    /**
     * Builds the violation detail view from either an active or a paid violation. An active one
     * takes plate, street, code and make from the violation and price and fee from
     * PangoData.cityCancelFines; a paid one takes every value from itself; with neither, texts are
     * empty, price is 4 and fee 0. The layout-specific visibility changes below only run for one
     * of the two kinds.
     */
    public static View getParkingViolationDetailsView(
            final Context context, final ViolationActive violationActive, final ViolationPaid violationPaid) {

        final String plate;
        final String location;
        final String ticketId;
        final String carName;
        final float amountPrice;
        final float amountFee;
        final int TipoPago;
        final String Descripcion;
        if (violationActive != null) {
            plate = violationActive.getMatricula();
            location = violationActive.getCalle();
            ticketId = violationActive.getCodigo();
            carName = violationActive.getMarca();
            amountPrice = (float) PangoData.cityCancelFines.AmountViolation;
            amountFee = (float) PangoData.cityCancelFines.ConvFeeViolation;
            TipoPago = 0;
            Descripcion = "";
        } else if (violationPaid != null) {
            plate = violationPaid.getMatricula();
            location = violationPaid.getCalle();
            ticketId = violationPaid.getCodigo();
            carName = violationPaid.getMarca();
            amountPrice = violationPaid.getPrecio();
            amountFee = violationPaid.getConvFee();
            TipoPago = violationPaid.getTipoPago();
            Descripcion = violationPaid.getDescripcionPago();
        } else {
            plate = "";
            location = "";
            ticketId = "";
            carName = "";
            amountPrice = (float) 4;
            amountFee = (float) 0;
            TipoPago = 0;
            Descripcion = "";
        }

        final View detailsLayout = View.inflate(context, R.layout.dialog_parking_violation_details, null);
        final PangoRow price = (PangoRow) detailsLayout.findViewById(R.id.price);
        final PangoRow fee = (PangoRow) detailsLayout.findViewById(R.id.fee);
        final PangoRow chargeValidated = (PangoRow) detailsLayout.findViewById(R.id.chargeValidated);
        ((TextView) detailsLayout.findViewById(R.id.carName)).setText(plate);
        ((TextView) detailsLayout.findViewById(R.id.parkingType)).setText(carName);
        ((TextView) detailsLayout.findViewById(R.id.parkingLocation)).setText(location);
        ((TextView) detailsLayout.findViewById(R.id.tv_ticket_id)).setText(ticketId);
        TextView date_cancellation = (TextView) detailsLayout.findViewById(R.id.date_cancellation);
        TextView date_pay = (TextView) detailsLayout.findViewById(R.id.date_pay);
        TextView tv_date_cancellation = (TextView) detailsLayout.findViewById(R.id.tv_date_cancellation);
        price.setText(Util.addCurrencySymbol(String.format("%.2f", amountPrice)));
        fee.setText(Util.addCurrencySymbol(String.format("%.2f", amountFee)));
        chargeValidated.setVisibility(View.VISIBLE);
        // The total row is price plus fee, e.g. 20.00 + 0.75 = 20.75.
        chargeValidated.setText(Util.addCurrencySymbol(String.format("%.2f", (amountPrice + amountFee))));
        LinearLayout paymentLayout = (LinearLayout) detailsLayout.findViewById(R.id.ly_payment_method);
        spinnerPaymentMethod = (Spinner) detailsLayout.findViewById(R.id.spinnerPaymentMethod);
        PangoRow paymentMethod = detailsLayout.findViewById(R.id.paymentMethodRow);
        // Publishes this view's WebView through MainActivity.webViewRedSys; each details view that
        // does this replaces the previous reference.
        MainActivity.webViewRedSys = (WebView) detailsLayout.findViewById(R.id.webView);
        final Button email = detailsLayout.findViewById(R.id.sendToEmail);

        // Active violation: the date text is shown as provided, the payment spinner is filled
        // through the violation variant of showPaymentOption, and no email button is offered.
        if (violationActive != null) {
            tv_date_cancellation.setVisibility(View.GONE);
            date_pay.setVisibility(View.GONE);
            ((TextView) detailsLayout.findViewById(R.id.tv_ticket_date)).setText(violationActive.getFechaHora());
            date_cancellation.setText(R.string.date_broadcast);
            paymentLayout.setVisibility(View.VISIBLE);
            paymentMethod.setVisibility(View.GONE);
            email.setVisibility(View.GONE);
            showPaymentOption(context, PangoData.getPaymentOption(), violationActive, null);
        } else if (violationPaid != null) {
            tv_date_cancellation.setVisibility(View.VISIBLE);
            date_pay.setVisibility(View.VISIBLE);
            ((TextView) detailsLayout.findViewById(R.id.tv_ticket_date)).setText(Util.adaptTimeFormat(dateFormat.format(new Date(violationPaid.getFechaDenuncia()))));
            tv_date_cancellation.setText(Util.adaptTimeFormat(dateFormat.format(new Date(violationPaid.getFechaHoraPago()))));
            date_cancellation.setText(R.string.date_broadcast);
            paymentLayout.setVisibility(View.GONE);
            paymentMethod.setVisibility(View.VISIBLE);
            paymentMethod.setText(Descripcion);
            paymentMethod.setText(TipoPago == 0 ? context.getString(R.string.cc_prefix) + " " + Descripcion : context.getString(R.string.wallet));
            paymentMethod.setRowProportion(paymentMethod.getText().length() > 8 ? 1 : 2, 1);
            email.setVisibility(View.VISIBLE);
            email.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((ParkingManager) context).sendMailCanceledViolations(violationPaid.getId());
                }
            });
        }

        price.setRowProportion(2, 1);
        fee.setRowProportion(2, 1);
        chargeValidated.setRowProportion(2, 1);

        price.setEditColor(context.getResources().getColor(R.color.blue_text));
        fee.setEditColor(context.getResources().getColor(R.color.blue_text));
        chargeValidated.setEditColor(context.getResources().getColor(R.color.blue_text));
        paymentMethod.setEditColor(context.getResources().getColor(R.color.blue_text));

        if (PangoData.getLoginType() == 2) {
            fee.setTitle(context.getString(R.string.tarifa_iva));
            price.setTitle(context.getString(R.string.tasa));
        }

        return detailsLayout;
    }

    /**
     * Builds the scanned-ticket view: plate, "City, Location", id and date, plus the payment
     * spinner or the used method as in the ticket view; it has no price rows.
     */
    public static View getScanTicketDetailsView(
            final Context context, final ParkingTicket parkingTicket) {
        final View detailsLayout = View.inflate(context, R.layout.dialog_scan_ticket_details, null);
        ((TextView) detailsLayout.findViewById(R.id.carName)).setText(parkingTicket.PlateNumber);
        ((TextView) detailsLayout.findViewById(R.id.parkingLocation)).setText(parkingTicket.City + ", " + parkingTicket.Location);
        ((TextView) detailsLayout.findViewById(R.id.tv_ticket_id)).setText("" + parkingTicket.TicketId);
        ((TextView) detailsLayout.findViewById(R.id.tv_ticket_date)).setText(Util.adaptTimeFormat(dateFormat.format(new Date(parkingTicket.getAdded()))));
        LinearLayout paymentLayout = (LinearLayout) detailsLayout.findViewById(R.id.ly_payment_method);
        spinnerPaymentMethod = (Spinner) detailsLayout.findViewById(R.id.spinnerPaymentMethod);
        PangoRow paymentMethod = detailsLayout.findViewById(R.id.paymentMethodRow);

        if (parkingTicket.IsPaid) {
            paymentLayout.setVisibility(View.GONE);
            paymentMethod.setVisibility(View.VISIBLE);
            paymentMethod.setText(parkingTicket.PaymentDescription);
            paymentMethod.setText(parkingTicket.PaymentType == 0 ? context.getString(R.string.cc_prefix) + " " + parkingTicket.PaymentDescription : context.getString(R.string.wallet));
            paymentMethod.setRowProportion(paymentMethod.getText().length() > 8 ? 1 : 2, 1);
        } else {
            paymentLayout.setVisibility(View.VISIBLE);
            paymentMethod.setVisibility(View.GONE);
            showPaymentOption(context, PangoData.getPaymentOption(), parkingTicket);
        }

        paymentMethod.setEditColor(context.getResources().getColor(R.color.orange_pango));

        return detailsLayout;
    }

    /**
     * Shows a session's details with a single OK button that only dismisses; cancelable is false.
     */
    public static void showParkingDetails(final Context context, CarStatus parking) {
        Dialog dialog = getDecoratedDialog(context, R.string.parking_details, getParkingDetailsView(context, parking),
                false, R.string.ok, null, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }, null);
        dialog.show();

    }

    /**
     * Ticket details dialog: an unpaid, uncancelled ticket gets the pay_ticket label and its click
     * passes the ticket, the current selectedPaymentMethod and the open dialog to payForTicket,
     * which then owns closing it. Paid or cancelled tickets get OK, which dismisses.
     */
    public static void showParkingTicketDetails(final Context context, final ParkingTicket parkingTicket, final ParkingManager parkingManager) {
        int okLabel = R.string.ok;
        if (!parkingTicket.IsPaid && !parkingTicket.IsCancel) {
            okLabel = R.string.pay_ticket;
        }
        // The view is built as an argument before this assignment, which is fine because the
        // preview button reads the field only when tapped, after the dialog is shown.
        dialogParkingTicketDetails = getDecoratedDialog(context, R.string.ticket_details,
                getParkingTicketDetailsView(context, parkingTicket),
                false, okLabel, null,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (parkingTicket.IsPaid || parkingTicket.IsCancel) {
                            dialog.dismiss();
                        } else {
                            // selectedPaymentMethod is read at tap time, so it reflects the
                            // spinner's latest choice, or null when the user has no payment
                            // methods.
                            parkingManager.payForTicket(parkingTicket, selectedPaymentMethod,dialog, null);
                        }
                    }
                }, null);
        dialogParkingTicketDetails.show();

    }

    /**
     * Violation dialog: an active violation gets the cancel_fine label, which passes the
     * violation, the selected method and the dialog to cancelViolation; a paid one gets OK, which
     * dismisses.
     */
    public static void showParkingViolationDetails(final Context context, final ViolationActive violationActive, final ViolationPaid violationPaid,
                                                   final ParkingManager parkingManager) {

        // With both arguments null the label stays null, so the core builder hides the button bar
        // and only the close icon remains.
        Integer okLabel = null;
        if (violationActive != null) {
            okLabel = R.string.cancel_fine;
        } else if (violationPaid != null) {
            okLabel = R.string.ok;
        }
        dialogParkingViolationDetails = getDecoratedDialog(context, R.string.violation_details,
                getParkingViolationDetailsView(context, violationActive, violationPaid),
                false, okLabel, null,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(violationActive != null) {
                            parkingManager.cancelViolation(violationActive,selectedPaymentMethod, dialog, null);
                        }else if (violationPaid != null) {
                            dialog.dismiss();
                        }
                    }
                }, null);

        dialogParkingViolationDetails.show();
    }

    /**
     * Shows a scanned ticket with a confirm button that only dismisses; it also overwrites
     * dialogParkingTicketDetails, replacing any ticket-details reference held there.
     */
    public static void showScanTicketDetails(final Context context, final ParkingTicket parkingTicket) {
        int okLabel = R.string.confirm;
        dialogParkingTicketDetails = getDecoratedDialog(context, R.string.scan_qr_ticket,
                getScanTicketDetailsView(context, parkingTicket),
                false, okLabel, null,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }, null);
        dialogParkingTicketDetails.show();
    }


    /**
     * Rate-us flow on a button-less dialog holding RateUsPopup: a rating below 4 opens the
     * feedback popup, while 4 or more sends the rating with empty feedback, logs the USER_RATING
     * event and, when sysInformation.reviewAPPStore is 1, opens the store page. For example 3 goes
     * to feedback and 5 is sent at once.
     */
    public static void showRateUsDialog(final Activity act) {
        final RateUsPopup rateLayout = new RateUsPopup(act);
        final Dialog rateDialog = getDecoratedDialog(act, R.string.rate_us_title, rateLayout, false);
        rateLayout.setRateListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rateDialog.dismiss();
                if (rateLayout.getRating() < 4) {
                    showFeedbackPopup(act, rateLayout.getRating());
                } else {
                    PangoServices.sendUserRating(rateLayout.getRating(), "");
                    EventsFirebase.createEvent(EventsFirebase.USER_RATING,"account_id", PangoData.getPangoUser().account_id);
                    if (PangoData.getPangoUser().sysInformation.reviewAPPStore == 1) {
                        openAppInMarket(act);
                    }
                }
            }
        });
        rateLayout.setNoThanksListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rateDialog.dismiss();
            }
        });
        rateDialog.show();
    }

    /**
     * Tries the market: URI first, which a store app handles, and falls back to the Play Store web
     * URL when no activity accepts it; if nothing handles the web URL either, that
     * ActivityNotFoundException reaches the caller.
     */
    public static void openAppInMarket(Context context) {
        final String appPackageName = context.getPackageName();
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }


    /**
     * Feedback step for low ratings: Submit with empty text only shows a toast and keeps the
     * dialog open; otherwise it dismisses, sends the rating with the text and logs the event. The
     * second button has no callback, so it cancels, and both it and the close icon trigger the
     * OnCancelListener, which sends the rating with empty feedback.
     */
    private static void showFeedbackPopup(final Context context, final int rating) {
        final View feedbackLayout = View.inflate(context, R.layout.dialog_rateus_feedback, null);
        final EditText feedback = (EditText) feedbackLayout.findViewById(R.id.feedback);
        Dialog dialog = getDecoratedDialog(context, R.string.rate_us_title, feedbackLayout, false,
                R.string.submit, R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (feedback.getText().length() == 0) {
                            Toast.makeText(context, R.string.feedback_is_empty, Toast.LENGTH_SHORT).show();
                        } else {
                            dialog.dismiss();
                            PangoServices.sendUserRating(rating, feedback.getText().toString());
                            EventsFirebase.createEvent(EventsFirebase.USER_RATING,"account_id", PangoData.getPangoUser().account_id);
                        }
                    }
                }, null, null, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        PangoServices.sendUserRating(rating, "");
                    }
                });
        dialog.show();
    }

    /**
     * Payment selection shared between the details views, showPaymentOption and the pay and
     * cancel-fine buttons: the spinner is assigned by the view builders, filled here, and its
     * choice lands in selectedPaymentMethod. The adapter is replaced on each call.
     */
    private static PaymentMethod selectedPaymentMethod;
    private static Spinner spinnerPaymentMethod;
    private static ArrayAdapter<CharSequence> paymentMethodAdapter;
    /**
     * Collects payment options for a ticket by paymentOption code: 0 gives the first card only, 1
     * the wallet only, 2 the first card plus wallet, 3 every card plus wallet, 4 every card; any
     * other code gives an empty list. It then builds the spinner labels in list order and
     * preselects the default.
     */
    private static void showPaymentOption(final Context context , int paymentOption, final ParkingTicket parkingTicket) {
        //Get Payment Methods
        final List<PaymentMethod> paymentMethodList = new ArrayList<>();
        switch(paymentOption){
            case 0:
                paymentMethodList.addAll(showPaymentCC(context, true));
                break;
            case 1:
                paymentMethodList.addAll(showPaymentWallet(context));
                break;
            case 2:
                paymentMethodList.addAll(showPaymentCC(context, true));
                paymentMethodList.addAll(showPaymentWallet(context));
                break;
            case 3:
                paymentMethodList.addAll(showPaymentCC(context, false));
                paymentMethodList.addAll(showPaymentWallet(context));
                break;
            case 4:
                paymentMethodList.addAll(showPaymentCC(context, false));
                break;
        }
        //Create Spinner Payment Options
        CharSequence[] methodOptions = new CharSequence[paymentMethodList.size()];
        int positionDefault = 0;
        for (int i = 0; i < paymentMethodList.size(); i++) {
            PaymentMethod method = paymentMethodList.get(i);
            methodOptions[i] = method.getText();
            // The last default in list order wins: if card 0 and the wallet at index 1 are both
            // marked default, position 1 is preselected.
            if (method.isDefault()) {
                selectedPaymentMethod = method;
                positionDefault = i;
            }
        }
        if (selectedPaymentMethod == null) {
            positionDefault = 0;
        }
        // For a paid ticket the spinner gets a single disabled label built from the stored
        // payment, with a null or "0" description replaced by an empty string on the ticket
        // itself.
        if(parkingTicket.IsPaid){
            positionDefault = 0;
            String strPaymentDescription = parkingTicket.PaymentDescription;
            if(strPaymentDescription == null || strPaymentDescription.equalsIgnoreCase("0")){
                strPaymentDescription = "";
                parkingTicket.PaymentDescription = strPaymentDescription;
            }
            methodOptions = new CharSequence[1];
            methodOptions[0] = parkingTicket.PaymentType == 0?
                                context.getString(R.string.cc_prefix)+ " "+ parkingTicket.PaymentDescription : context.getString(R.string.wallet);
            spinnerPaymentMethod.setEnabled(false);
            spinnerPaymentMethod.setBackgroundColor(android.R.color.transparent);
        }

        paymentMethodAdapter = new ArrayAdapter<CharSequence>(context, R.layout.spinner_item,
                methodOptions);

        spinnerPaymentMethod.setAdapter(paymentMethodAdapter);
        // Only unpaid tickets get a listener; it maps spinner position i to
        // paymentMethodList.get(i), which holds because the labels were built in list order.
        if(!parkingTicket.IsPaid){
            //Set Listener to Spinner
            spinnerPaymentMethod.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    selectedPaymentMethod = paymentMethodList.get(i);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        }
        // Without a payment method nothing is selected; paying then leads to the payment info.
        if (paymentMethodList.isEmpty()) {
            selectedPaymentMethod = null;
            return;
        }
        // setSelection with animate false applies the preselection without animation.
        selectedPaymentMethod = paymentMethodList.get(positionDefault);
        spinnerPaymentMethod.setSelection(positionDefault,false);
        boolean isExistPaymentMethodDefault = false;
        // Looks for a list entry with the same token id and type as the selection and falls back
        // to the first entry when none matches.
        for (int i = 0; i < paymentMethodList.size(); i++) {
            PaymentMethod pm = paymentMethodList.get(i);
            if ((pm.getTokenId() == selectedPaymentMethod.getTokenId() &&
                    pm.getType() == selectedPaymentMethod.getType())) {
                isExistPaymentMethodDefault = true;
            }
        }
        if (!isExistPaymentMethodDefault) {
            selectedPaymentMethod = paymentMethodList.get(0);
            spinnerPaymentMethod.setSelection(0,false);
        }

    }

    /**
     * Violation counterpart of the ticket variant: same list building and default choice, but a
     * paid violation forces position 0, only an active violation gets the selection listener, and
     * the spinner is never disabled here.
     */
    private static void showPaymentOption(final Context context , int paymentOption, final ViolationActive violationActive,  final ViolationPaid violationPaid) {
        //Get Payment Methods
        final List<PaymentMethod> paymentMethodList = new ArrayList<>();
        switch(paymentOption){
            case 0:
                paymentMethodList.addAll(showPaymentCC(context, true));
                break;
            case 1:
                paymentMethodList.addAll(showPaymentWallet(context));
                break;
            case 2:
                paymentMethodList.addAll(showPaymentCC(context, true));
                paymentMethodList.addAll(showPaymentWallet(context));
                break;
            case 3:
                paymentMethodList.addAll(showPaymentCC(context, false));
                paymentMethodList.addAll(showPaymentWallet(context));
                break;
            case 4:
                paymentMethodList.addAll(showPaymentCC(context, false));
                break;
        }
        //Create Spinner Payment Options
        CharSequence[] methodOptions = new CharSequence[paymentMethodList.size()];
        int positionDefault = 0;
        for (int i = 0; i < paymentMethodList.size(); i++) {
            PaymentMethod method = paymentMethodList.get(i);
            methodOptions[i] = method.getText();
            if (method.isDefault()) {
                selectedPaymentMethod = method;
                positionDefault = i;
            }
        }
        if (selectedPaymentMethod == null) {
            positionDefault = 0;
        }
        if(violationPaid != null){
            positionDefault = 0;
        }

        paymentMethodAdapter = new ArrayAdapter<CharSequence>(context, R.layout.spinner_item,
                methodOptions);

        spinnerPaymentMethod.setAdapter(paymentMethodAdapter);
        if(violationActive != null){
            //Set Listener to Spinner
            spinnerPaymentMethod.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    selectedPaymentMethod = paymentMethodList.get(i);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        }
        if (paymentMethodList.isEmpty()) {
            selectedPaymentMethod = null;
            return;
        }
        selectedPaymentMethod = paymentMethodList.get(positionDefault);
        spinnerPaymentMethod.setSelection(positionDefault,false);
        boolean isExistPaymentMethodDefault = false;
        for (int i = 0; i < paymentMethodList.size(); i++) {
            PaymentMethod pm = paymentMethodList.get(i);
            if ((pm.getTokenId() == selectedPaymentMethod.getTokenId() &&
                    pm.getType() == selectedPaymentMethod.getType())) {
                isExistPaymentMethodDefault = true;
            }
        }
        if (!isExistPaymentMethodDefault) {
            selectedPaymentMethod = paymentMethodList.get(0);
            spinnerPaymentMethod.setSelection(0,false);
        }

    }

    /**
     * Card options from the user's ccInfo: with isCreditPlastic true only the first entry is
     * examined, e.g. with three cards only card 0, and the list is empty if that card lacks
     * last_4_digits. Null cards and cards without last_4_digits are skipped. Each option has type
     * 0, a nickname or "cc_prefix last4" label, and is default only when the user's
     * defaultPaymentMethod is 0 and the card is marked default.
     */
    private static ArrayList<PaymentMethod> showPaymentCC(Context context, boolean isCreditPlastic) {
        ArrayList<PaymentMethod> paymentMethodList  = new ArrayList<>();
        int maxPaymentMethods = PangoData.getPangoUser().ccInfo.size();
        if(isCreditPlastic && maxPaymentMethods > 1) {
            maxPaymentMethods = 1;
        }

        for (int i = 0; i < maxPaymentMethods; i++) {
            CCInfo cci = PangoData.getPangoUser().ccInfo.get(i);
            if (cci == null || TextUtils.isEmpty(cci.last_4_digits)) {
                continue;
            }
            String ccPlastic ="";
            if(!TextUtils.isEmpty(cci.nickname)){
                ccPlastic = cci.nickname;
            }else {
                ccPlastic = context.getString(R.string.cc_prefix) +" "+ cci.last_4_digits;
            }
            if (!TextUtils.isEmpty(cci.last_4_digits)) {
                    PaymentMethod pm = new PaymentMethod(0, ccPlastic, (PangoData.getPangoUser().defaultPaymentMethod == 0 && cci.isDefault), cci.tokenId,"");
                    paymentMethodList.add(pm);
            }
        }
        return paymentMethodList;
    }

    private static ArrayList<PaymentMethod> showPaymentWallet(Context context) {
        ArrayList<PaymentMethod> paymentMethodList  = new ArrayList<>();
        // A wallet option exists only when walletInfo.AccountId is non-zero; it has type 1, token
        // id 0 and is default when defaultPaymentMethod is 1.
        if (PangoData.getPangoUser().walletInfo.AccountId != 0) {
            CCInfo cci = Util.getCCInfoByTokenId(PangoData.getPangoUser().walletInfo.TokenId);

            String ccWallet = "";
            if(cci != null && cci.nickname != null && !cci.nickname.isEmpty()){
                ccWallet = cci.nickname;
            }else{
                if(cci != null)
                    ccWallet = context.getString(R.string.cc_prefix_mini) +" "+ cci.last_4_digits;
            }

            // walletInfo.PaymentMethod 2 or 3 replaces any card label with the paypal or venmo
            // string.
            if(PangoData.getPangoUser().walletInfo.PaymentMethod == 2){
                ccWallet = context.getString(R.string.paypal);
            }else if(PangoData.getPangoUser().walletInfo.PaymentMethod == 3){
                ccWallet = context.getString(R.string.venmo);
            }

            String walletLabel = "";

            // Parentheses are added only when a source label exists: a linked card with last
            // digits 1234 and no nickname gives the wallet string, then " (", cc_prefix_mini, "
            // 1234)", while no card and no alternative method leave the wallet string alone.
            if(!TextUtils.isEmpty(ccWallet)){
                walletLabel += " ("+ ccWallet+ ")";
            }
            walletLabel = context.getString(R.string.wallet) +walletLabel;
            PaymentMethod pm = new PaymentMethod(1,walletLabel
                    , PangoData.getPangoUser().defaultPaymentMethod == 1, 0,"" );
            paymentMethodList.add(pm);
        }
        return paymentMethodList;
    }

    /**
     * Shows HTML text in an app_name-titled dialog with one OK button; null or empty content shows
     * nothing. The call resolves to the gravity/text variant, whose setFieldText parses the String
     * as HTML.
     */
    public static void showPopupMessage(Context context, String htmlContent){

        if(TextUtils.isEmpty(htmlContent)){
            return;
        }
        Dialog dialog = getDecoratedDialog(context,Gravity.CENTER_HORIZONTAL, R.string.app_name,htmlContent,false,R.string.ok,
                null,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                    }
                },null,false);
        dialog.show();
    }


    /**
     * Permit confirmation dialog: the label is extend_ when extending and pay_permit otherwise,
     * switched to OK when the total is negative or is zero without freeOfCharge; && binds first,
     * so a zero total that is free of charge keeps the pay label. Whatever the label, the click
     * calls extendPermit or payPermit on context, which must be a ParkingManager, and passes the
     * dialog on for closing.
     */
    public static void showPermitTicketDetails(final Context context, final PermitDef permit,
                                               final PermitRateCalculate rate, final String carNo, final String carNo2,
                                               final String availability, final long startDateExtend,
                                               final long startDate, final long endDate, final String monthly,
                                               final boolean autorenew, final PaymentMethod paymentMethod,
                                               final boolean showCCButton, final HashMap valuesForm,
                                               final boolean isExtendPermit, final int permitId, String plateFromList) {
        Integer okLabel = isExtendPermit ? R.string.extend_ : R.string.pay_permit;
        // Free of charge only when the permit's freeOfCharge parameter is exactly "1".
        boolean freeOfCharge = "1".equals(Util.getValueParamDef(permit,"freeOfCharge"));
        if(rate.total < 0 || rate.total == 0 && !freeOfCharge ){
            okLabel = R.string.ok;
        }
        // The extend_ and pay_permit labels make the core builder publish this button through
        // MainActivity.positiveTextAlert.
        dialogPermitDetails = getDecoratedDialog(context, R.string.permit_confirm,
                getPermitTicketDetailsView(context, permit, rate, carNo, carNo2, availability,
                        startDate, endDate, monthly, autorenew, paymentMethod, plateFromList),
                false, okLabel, null,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Extending uses startDateExtend instead of startDate and the existing
                        // permitId; paying passes the form values and the permit's URLRequest
                        // parameter instead.
                        if(isExtendPermit) {
                            ((ParkingManager) context).extendPermit(permit.getId(), startDateExtend , endDate, carNo, carNo2, rate.total,
                                    paymentMethod, autorenew, showCCButton,permitId, freeOfCharge, dialog);
                        }else {
                            ((ParkingManager) context).payPermit(permit.getId(), startDate, endDate, carNo, carNo2, rate.total,
                                    paymentMethod, autorenew, showCCButton, valuesForm, Util.getValueParamDef(permit, "URLRequest"),freeOfCharge, dialog);
                        }
                    }
                }, null);
        dialogPermitDetails.show();
    }

    /**
     * Builds the permit confirmation view from the permit definition, calculated rate, plates,
     * availability text and chosen payment method. Amounts come straight from rate; total is
     * rate.total and is not recomputed from the rows.
     */
    public static View getPermitTicketDetailsView(
            final Context context, final PermitDef permit,
            final PermitRateCalculate rate, final String carNo, final String carNo2,
            final String availability, final long startDate, final long endDate, final String monthly,
            final boolean autorenew, final PaymentMethod paymentMethod, String plateFromList) {


        BelnenorLogCat.v("Pango", "getPermitTicketDetailsView");
        final View detailsLayout = View.inflate(context, R.layout.dialog_permit_ticket_details, null);
        final TextView carName = (TextView) detailsLayout.findViewById(R.id.carName);
        final TextView carName2 = (TextView) detailsLayout.findViewById(R.id.carName2);
        final PangoRow price = (PangoRow) detailsLayout.findViewById(R.id.price);

        final PangoRow fee = (PangoRow) detailsLayout.findViewById(R.id.fee);
        final PangoRow convFe = (PangoRow) detailsLayout.findViewById(R.id.convFe);
        final PangoRow total = (PangoRow) detailsLayout.findViewById(R.id.total);
        final TextView txtMonthly = (TextView) detailsLayout.findViewById(R.id.txtMonthly);
        carName.setText(carNo);
        carName2.setText(carNo2);
        ((TextView) detailsLayout.findViewById(R.id.permitLocation)).setText(permit.getCityPermitName());
        ((TextView) detailsLayout.findViewById(R.id.permitZone)).setText(permit.getZonePermitName());
        ((TextView) detailsLayout.findViewById(R.id.permitType)).setText(permit.getName());

        carName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!TextUtils.isEmpty(carName.getText().toString())){
                    Toast.makeText(context,carName.getText().toString(), Toast.LENGTH_LONG).show();
                }

            }
        });

        carName2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!TextUtils.isEmpty(carName2.getText().toString())){
                    Toast.makeText(context,carName2.getText().toString(), Toast.LENGTH_LONG).show();
                }

            }
        });

        // When the permit's showPlateList parameter is "Y" and a list string is given, it replaces
        // the first plate, its text size drops by one per 8 characters (20 characters give 16 - 2
        // = 14, 40 give 11), and the second plate text is cleared.
        if("Y".equalsIgnoreCase(Util.getValueParamDef(permit,"showPlateList")) && !TextUtils.isEmpty(plateFromList)) {
            carName.setText(plateFromList);
            carName.setTextSize(16 - (plateFromList.length()/8));
            carName2.setText("");
        }
        (detailsLayout.findViewById(R.id.txtVehicle2)).setVisibility(TextUtils.isEmpty(carNo2)? View.GONE: View.VISIBLE);
        carName2.setVisibility(TextUtils.isEmpty(carNo2)? View.GONE: View.VISIBLE);

        (detailsLayout.findViewById(R.id.viewSpaceNumber)).setVisibility(View.GONE);

        MainActivity.webViewRedSys = (WebView) detailsLayout.findViewById(R.id.webView);
        Button sendToEmail = (Button)detailsLayout.findViewById(R.id.sendToEmailReservation);
        sendToEmail.setVisibility(View.GONE);
        // Availability text formats: containing " -" means the start goes to the from field with
        // its first space turned into a newline and " -" removed, e.g. "Mon 10:00 -" becomes "Mon"
        // over "10:00"; otherwise the first line is the start and the second line the end. A
        // single-line or null value throws here, is logged, and leaves the remaining time fields
        // unset.
        try {
            if(availability.contains(" -")){
                ((TextView) detailsLayout.findViewById(R.id.fromTime)).setText(availability.replaceFirst(" ", "\n").replace(" -",""));
                if(autorenew) {
                    ((TextView) detailsLayout.findViewById(R.id.toTime)).setText(context.getString(R.string.autorenew).replaceFirst(" ", "\n"));
                }
            }else{
                String[] dateTime = availability.split("\n");
                ((TextView) detailsLayout.findViewById(R.id.fromTime)).setText(dateTime[0].replaceFirst(" ", "\n"));
                if(autorenew) {
                    ((TextView) detailsLayout.findViewById(R.id.toTime)).setText(context.getString(R.string.autorenew).replaceFirst(" ", "\n"));
                }else {
                    ((TextView) detailsLayout.findViewById(R.id.toTime)).setText(dateTime[1].replaceFirst(" ", "\n"));
                }
            }
        }catch (Exception e){
            BelnenorLogCat.v("Pango", e.toString());
        }

        // monthly must not be null; an empty string keeps the monthly label hidden.
        if(!monthly.isEmpty()) {
            txtMonthly.setVisibility(View.VISIBLE);
            txtMonthly.setText(monthly);
        }

        price.setText(Util.addCurrencySymbol(String.format("%.2f", rate.amount)));

        total.setText(Util.addCurrencySymbol(String.format("%.2f", rate.total)));

        boolean isSpain = PangoData.getLoginType() == 2;

        // With VAT shown, price is retitled as the taxable base and the middle row carries
        // rate.vat (ES title for login type 2); otherwise that row carries rate.convFee under its
        // layout title.
        if ( permit.isShowVAT()) {
            price.setTitle(context.getString(R.string.taxable_base));
            convFe.setTitle(context.getString(isSpain ? R.string.permit_vat_ES : R.string.vat));
            convFe.setText(Util.addCurrencySymbol(String.format("%.2f", rate.vat)));
        } else {
            convFe.setText(Util.addCurrencySymbol(String.format("%.2f", rate.convFee)));
        }
        PangoRow paymentMethodRow = detailsLayout.findViewById(R.id.paymentMethod);
        paymentMethodRow.setText(paymentMethod.getText());
        // A wallet method (type 1) shows the wallet string; any other type shows the method's own
        // text.
        paymentMethodRow.setText( paymentMethod.getType() == 1? context.getString(R.string.wallet) : paymentMethod.getText());
        paymentMethodRow.setRowProportion(paymentMethodRow.getText().length() > 8? 1: 2, 1);

        price.setRowProportion(2, 1);
        convFe.setRowProportion(2, 1);
        total.setRowProportion(2, 1);
        price.setEditColor(context.getResources().getColor(R.color.blue_text));
        fee.setEditColor(context.getResources().getColor(R.color.blue_text));
        convFe.setEditColor(context.getResources().getColor(R.color.blue_text));
        total.setEditColor(context.getResources().getColor(R.color.blue_text));
        paymentMethodRow.setEditColor(context.getResources().getColor(R.color.blue_text));
        return detailsLayout;
    }

    /**
     * Reservation details dialog: the button reads extend_ when the reservation allows extension,
     * and its click dismisses and, in that case, opens the extend flow through editPermitToExtend.
     * The extend_ label also gets the extend icon and is published through
     * MainActivity.positiveTextAlert.
     */
    public static void showPermitReservation(final Context context, final MyReservation reservation, ArrayList<String> lstPlate) {

        int resOk = reservation.isAllowExtension() ? R.string.extend_ : R.string.ok;

        dialogPermitDetails = getDecoratedDialog(context, R.string.permit_details,
                getPermitReservationView(context, reservation, lstPlate),
                false, resOk, null,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if(reservation.isAllowExtension()){
                            ((ParkingManager) context).editPermitToExtend(reservation);
                        }

                    }
                }, null);
        dialogPermitDetails.show();

    }

    /**
     * Builds the reservation view, adding over the permit view the editable plate spinner, the
     * edit-request shortcut, the space number, the auto-renew toggle and an email button. It
     * resets isFirstTime so the spinner's initial selection event is ignored.
     */
    public static View getPermitReservationView(
            final Context context, final MyReservation reservation, ArrayList<String> lstPlate) {


        BelnenorLogCat.v("Pango", "getPermitReservationView");
        final View detailsLayout = View.inflate(context, R.layout.dialog_permit_ticket_details, null);
        isFirstTime = true;
        RelativeLayout rlCarName   = (RelativeLayout) detailsLayout.findViewById(R.id.rlCarName);
        ImageView       ivEditRequest   = (ImageView) detailsLayout.findViewById(R.id.ivEditRequest);

        final TextView txtVehicle = (TextView) detailsLayout.findViewById(R.id.txtVehicle);
        final TextView txtVehicle2 = (TextView) detailsLayout.findViewById(R.id.txtVehicle2);
        final TextView carName = (TextView) detailsLayout.findViewById(R.id.carName);
        final TextView carName2 = (TextView) detailsLayout.findViewById(R.id.carName2);

        final PangoRow price = (PangoRow) detailsLayout.findViewById(R.id.price);

        final PangoRow fee = (PangoRow) detailsLayout.findViewById(R.id.fee);
        final PangoRow convFe = (PangoRow) detailsLayout.findViewById(R.id.convFe);
        final PangoRow total = (PangoRow) detailsLayout.findViewById(R.id.total);
        final LinearLayout lyVehicle = (LinearLayout) detailsLayout.findViewById(R.id.lyVehicle);
        final TextView txtSpinner = (TextView) detailsLayout.findViewById(R.id.txtSpinner);
        final Spinner vehicleSpinner  = detailsLayout.findViewById(R.id.vehicleSpinner);

        final TextView txtMonthly = (TextView) detailsLayout.findViewById(R.id.txtMonthly);
        final LinearLayout lyAutoRenew = (LinearLayout) detailsLayout.findViewById(R.id.lyAutoRenew);
        PangoButton checkBtn = (PangoButton) detailsLayout.findViewById(R.id.checkBtn);
        carName.setText(reservation.getPlateNumber());
        carName2.setText(reservation.getPlateNumber2());
        ((TextView) detailsLayout.findViewById(R.id.permitLocation)).setText(reservation.getCity());
        ((TextView) detailsLayout.findViewById(R.id.permitZone)).setText(reservation.getZoneName());
        ((TextView) detailsLayout.findViewById(R.id.permitType)).setText(reservation.getPermitName());

        // More than two commas, i.e. four or more comma-separated plates such as "A,B,C,D", gives
        // the plate and its label two lines.
        if(Util.countTimes(reservation.getPlateNumber(), ',') > 2) {
            carName.setLines(2);
            txtVehicle.setLines(2);
        }

        txtVehicle2.setVisibility(TextUtils.isEmpty(reservation.getPlateNumber2())? View.GONE: View.VISIBLE);
        carName2.setVisibility(TextUtils.isEmpty(reservation.getPlateNumber2())? View.GONE: View.VISIBLE);
        carName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!TextUtils.isEmpty(carName.getText().toString())){
                    // For a parked reservation that allows request changes, tapping the plate
                    // closes the details dialog and asks ParkingManager for the permit request;
                    // otherwise it toasts the plate.
                    if(reservation.isParked() && reservation.isAllowModifyRequest()){
                        //show edit Request
                        if (dialogPermitDetails != null) {
                            dialogPermitDetails.dismiss();
                        }
                        ((ParkingManager) context).getPermitRequest(reservation.getPermitId());
                    }else {
                        Toast.makeText(context, carName.getText().toString(), Toast.LENGTH_LONG).show();
                    }
                }

            }
        });

        carName2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!TextUtils.isEmpty(carName2.getText().toString())){
                    Toast.makeText(context,carName2.getText().toString(), Toast.LENGTH_LONG).show();
                }

            }
        });

        if(TextUtils.isEmpty(reservation.getPoolSpaceNumber())) {
            detailsLayout.findViewById(R.id.viewSpaceNumber).setVisibility(View.GONE);
        }else {
            detailsLayout.findViewById(R.id.viewSpaceNumber).setVisibility(View.VISIBLE);
            PangoRow spaceNumber = (PangoRow) detailsLayout.findViewById(R.id.spaceNumber);
            spaceNumber.setText(reservation.getPoolSpaceNumber());
            spaceNumber.setRowProportion(2, 1);
            spaceNumber.setEditColor(context.getResources().getColor(R.color.blue_text));
            spaceNumber.setTitleTypeFaceBold();
            spaceNumber.setEditTypeFaceBold();
            spaceNumber.setFontSize(18);
        }

        MainActivity.webViewRedSys = (WebView) detailsLayout.findViewById(R.id.webView);
        Button sendToEmail = (Button)detailsLayout.findViewById(R.id.sendToEmailReservation);
        sendToEmail.setVisibility(View.VISIBLE);
        sendToEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Integer[] arrayPermit =  {reservation.getPermitId()};
                ((ParkingManager) context).sendMyReservationToMail(arrayPermit);


            }
        });
        // A local UTC formatter with the app's date locale: an end stored as midnight UTC prints
        // as 00:00 on every device, unlike the shared dateFormat.
        SimpleDateFormat myFormat = new SimpleDateFormat(Util.getFormatDateTime(), Util.getLocaleDate());
        myFormat.setTimeZone(TimeZone.getTimeZone("UTC"));


        // A value of 0 means the end is not set, so the field keeps the layout's text; the start
        // below follows the same rule.
        if(reservation.getEnd() != 0) {
            ((TextView) detailsLayout.findViewById(R.id.toTime)).setText(Util.adaptTimeFormat(
                                                myFormat.format(new Date(reservation.getEnd()))).replaceFirst(" ", "\n"));
        }

        if(reservation.getStart() != 0)
            ((TextView) detailsLayout.findViewById(R.id.fromTime)).setText(Util.adaptTimeFormat(
                                                myFormat.format(new Date(reservation.getStart()))).replaceFirst(" ", "\n"));

        boolean isSpain =  PangoData.getLoginType() == 2;
        // A positive VAT retitles price as the taxable base and shows VAT; otherwise price is
        // titled tasa (login type 2) or permit_price and the row shows the convenience fee. Total
        // always sums all three, e.g. 30.00 + 0.00 + 6.30 = 36.30.
        if (reservation.getVAT() > 0) {
            price.setTitle(context.getString(R.string.taxable_base));
            convFe.setTitle(context.getString(isSpain ? R.string.permit_vat_ES : R.string.vat));
            convFe.setText(Util.addCurrencySymbol(String.format("%.2f", reservation.getVAT())));
        } else {
            price.setTitle(context.getString(isSpain ? R.string.tasa : R.string.permit_price));
            convFe.setText(Util.addCurrencySymbol(String.format("%.2f", reservation.getConvFee())));
        }

        price.setText(Util.addCurrencySymbol(String.format("%.2f", reservation.getAmount())));
        total.setText(Util.addCurrencySymbol(String.format("%.2f", reservation.getAmount()+ reservation.getConvFee()+ reservation.getVAT())));

        // Parked reservations that allow plate editing and come with a plate list swap the plate
        // text for a spinner; tapping the container opens the drop-down at the container's width.
        if(reservation.isParked() && reservation.isEditPlate() && lstPlate!= null ){ // Only parked , only if allow edit plate
            carName.setVisibility(View.GONE);
            rlCarName.setVisibility(View.GONE);
            lyVehicle.setVisibility(View.VISIBLE);

            txtSpinner.setText(reservation.getPlateNumber());
            vehicleSpinner.setAdapter(new SpinnerPlatesAdapter(context, vehicleSpinner, txtSpinner, lstPlate, reservation));

            lyVehicle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    vehicleSpinner.setDropDownWidth(lyVehicle.getWidth());
                    vehicleSpinner.performClick();
                }
            });
            vehicleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Delegates to the shared handler, which skips the first event after this view
                    // is built.
                    myReservationVehicleSpinnerOnItemSelected(context, reservation, lstPlate, txtSpinner, position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

         } else if(reservation.isParked() && reservation.isAllowModifyRequest()) {
                rlCarName.setVisibility(View.VISIBLE);
                ivEditRequest.setVisibility(View.VISIBLE);

                rlCarName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (dialogPermitDetails != null) {
                            dialogPermitDetails.dismiss();
                        }
                        ((ParkingManager) context).getPermitRequest(reservation.getPermitId());
                    }
                });
        }


        // The auto-renew toggle appears only for reservations that are both auto-renewing and
        // parked, and it replaces the end time; each tap sends updatePermitApp with the spinner
        // plate, or the reservation's plate when that text is empty, and the new checked state.
        if(reservation.isAutoRenew() && reservation.isParked()){
            lyAutoRenew.setVisibility(View.VISIBLE);
            checkBtn.setChecked(reservation.isAutoRenew());
            (detailsLayout.findViewById(R.id.toTime)).setVisibility(View.GONE);

            checkBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String plate = txtSpinner.getText().toString().trim();
                    plate = TextUtils.isEmpty(plate)? reservation.getPlateNumber() : plate;
                    ((ParkingManager) context).updatePermitApp(reservation.PermitId, plate, checkBtn.isChecked(), reservation.getPaymentMethod(), reservation.getTokenId());
                }
            });
        }else{
            lyAutoRenew.setVisibility(View.GONE);
            (detailsLayout.findViewById(R.id.toTime)).setVisibility(View.VISIBLE);
        }
        PangoRow paymentMethodRow = detailsLayout.findViewById(R.id.paymentMethod);
        paymentMethodRow.setText(reservation.getPaymentDescription());
        // Payment method 0 shows cc_prefix plus the description, 6 shows the description alone,
        // and any other value the wallet string.
        paymentMethodRow.setText(reservation.getPaymentMethod() == 0? context.getString(R.string.cc_prefix)+ " "+ reservation.getPaymentDescription() :
                reservation.getPaymentMethod() == 6? reservation.getPaymentDescription():  context.getString(R.string.wallet) );

        paymentMethodRow.setRowProportion(paymentMethodRow.getText().length() > 8? 1: 2, 1);

        price.setRowProportion(2, 1);
        convFe.setRowProportion(2, 1);
        total.setRowProportion(2, 1);
        price.setEditColor(context.getResources().getColor(R.color.blue_text));
        fee.setEditColor(context.getResources().getColor(R.color.blue_text));
        convFe.setEditColor(context.getResources().getColor(R.color.blue_text));
        total.setEditColor(context.getResources().getColor(R.color.blue_text));
        paymentMethodRow.setEditColor(context.getResources().getColor(R.color.blue_text));
        return detailsLayout;
    }

    /**
     * Returns the index of the first non-empty plate equal to plateNumber ignoring case, or 0 when
     * none matches, so "no match" and "first plate" give the same result.
     */
    private static int getSelectedVehicle(ArrayList<String> lstPlate, String plateNumber) {
        for(int i =0; i < lstPlate.size(); i++ ){
            String sPlate = lstPlate.get(i);
            if(!TextUtils.isEmpty(sPlate) && sPlate.equalsIgnoreCase(plateNumber)){
                return i;
            }
        }
        return 0;
    }

    /**
     * Spinner selection handler for the reservation plate: the first call after
     * getPermitReservationView only clears isFirstTime. Later calls show the picked plate and,
     * when it differs (case-sensitive) from the reservation's, store it on the reservation, mirror
     * it into QRAccessFragment's static views when MainActivity.qrAccessFragment exists, and send
     * updatePermitApp with the current auto-renew flag.
     */
    public static void myReservationVehicleSpinnerOnItemSelected(Context context ,MyReservation reservation, ArrayList<String> lstPlate, TextView tvPlateEdit, int ppRowSelected) {
        if (!isFirstTime) {
            tvPlateEdit.setText(lstPlate.get(ppRowSelected));
            if(!lstPlate.get(ppRowSelected).equals(reservation.getPlateNumber())){
                String plate = tvPlateEdit.getText().toString().trim();
                // The trimmed text falls back to the reservation's current plate when empty, so an
                // empty list entry is never sent as the new plate.
                plate = TextUtils.isEmpty(plate)? reservation.getPlateNumber(): plate;
                reservation.setPlateNumber(plate);
                if(MainActivity.qrAccessFragment != null) {
                    QRAccessFragment.txtSpinner.setText(plate );
                    QRAccessFragment.carName.setText(plate );
                    QRAccessFragment.ppRowSelected = ppRowSelected;
                }

                ((ParkingManager) context).updatePermitApp(reservation.PermitId, plate, reservation.isAutoRenew()
                                            , reservation.getPaymentMethod(), reservation.getTokenId());
            }

        }
        isFirstTime = false;
    }


    /**
     * Shows the transaction bound as its row in the list, with a button that sends its receipt by
     * email.
     */
    public static void showTopUpTransactionDetails(final Context context, final TopUpTransaction topUpTransaction, final ParkingManager parkingManager) {
        // A one-element list lets the row adapter build the view with getView(0, null, null); the
        // null convertView and parent make it inflate a fresh row.
        ArrayList<TopUpTransaction> transactions = new ArrayList<>();
        transactions.add(topUpTransaction);
        View details = new TopUpTransactionsAdapter(context, R.layout.list_item_top_up_transaction, transactions).getView(0, null, null);
        // Resolves to the two-button content builder: OK has no callback and dismisses, while
        // send_to_email requests the receipt for this transaction's Id and leaves the dialog open.
        getDecoratedDialog(context, R.string.top_up_transactions, details, false, R.string.ok, R.string.send_to_email,
                null, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        parkingManager.sendTopUpReceipt(topUpTransaction.Id);
                    }
                }).show();
    }

}
