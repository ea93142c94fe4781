/*
 * Adds a two-sided chronometer on top of the base PangoButton and switches the button between an
 * idle start state and an active parking state. startparking sets the chronometer base from the
 * car status, swaps in the stop drawable and blue background, enlarges the bold text and changes
 * the legend. stopParking stops the timer and restores the start drawable and legend. Both finish
 * with refresh. setEnable keeps its own enabled flag alongside the alpha and text visibility.
 */
package com.belnenor.pangousa.ui.buttons;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.belnenor.pangousa.R;
import com.belnenor.pangousa.model.CarStatus;
import com.belnenor.pangousa.ui.widgets.TwoSideChronometer;
import com.belnenor.pangousa.utils.GeofenceManager;
import com.belnenor.pangousa.utils.StringUtils;

public class PangoParkingButton extends PangoButton {

    /**
     * When false, startparking and stopParking leave legend untouched, so whatever legend already
     * holds stays shown.
     */
    private boolean showLegend = true;
    boolean isParking, isPretime;
    private TwoSideChronometer chronometer;


    private String start, stop, startOver;
    private Activity activity;
    /**
     * Loaded once in the constructor: stopDrawable becomes enabledDrawable while parking, and
     * startDrawable when parking stops.
     */
    private Drawable startDrawable,stopDrawable;
    /**
     * Own enabled flag read by isEnable; it is separate from View's enabled state, which
     * startparking sets through setEnabled.
     */
    private boolean isEnabled;
    public PangoParkingButton(Context context) {
        this(context, null);
    }

    public PangoParkingButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PangoParkingButton(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public PangoParkingButton(Context context, AttributeSet attrs, int defStyle, int defRes) {
        super(context, attrs, defStyle, defRes);

        // Read before the chronometer is built and recycled only after the colour is taken from it
        // below.
        TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.PangoButton, 0, 0);

        chronometer = new TwoSideChronometer(context);
        chronometer.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams
                .MATCH_PARENT));
        chronometer.setGravity(Gravity.CENTER);
        chronometer.setTextColor(getResources().getColor(R.color.white));
        // The layout view group must already exist once the superclass constructor returns; if it
        // is absent, addView throws a NullPointerException.
        ViewGroup layout = findViewById(R.id.layout);
        layout.addView(chronometer);

        startDrawable = getResources().getDrawable(R.drawable.start_parking_button);
        stopDrawable = getResources().getDrawable(R.drawable.flag_empty);

        start = getResources().getString(R.string.start);
        legend = start;
        startOver = getResources().getString(R.string.start_over);
        stop = getResources().getString(R.string.stop);

        // Takes the colour resource at styleable index 4, falling back to orange_pango, and uses
        // it for both the enabled and the default colour.
        enabledColor = defaultColor = getResources().getColor(attributes.getResourceId(4, R.color.orange_pango));
        attributes.recycle();

        legendTextview.setTextColor(getResources().getColor(R.color.white));
        titleTextView.setTextColor(getResources().getColor(R.color.white));
    }


    public void startparking(CarStatus carStatus, boolean isPreTime) {
        // Clears the static GeofenceManager flag before the timer restarts.
        GeofenceManager.STOP = false;
        isPretime = isPreTime;
        // Stopped first, so on repeated calls the new base applies to a fresh start.
        chronometer.stop();

        if (isPreTime) {
            // For pre-time parking the base lies in the future by the remaining time; a negative
            // value is clamped to 0, so an end time already passed puts the base at now.
            long preTimeParking = StringUtils.getValidLocalParkingTime(carStatus.getParkingEndTime(), false);
            chronometer.setBase(SystemClock.elapsedRealtime() + (preTimeParking >= 0 ? preTimeParking : 0));
            chronometer.start(1);
        } else {
            // Otherwise the base lies in the past by the elapsed time: 90000 ms since the start
            // gives base = elapsedRealtime() - 90000.
            long timeFromParking = StringUtils.getValidLocalParkingTime(carStatus.getParkingStartTime(), true);
            chronometer.setBase(SystemClock.elapsedRealtime() - (timeFromParking >= 0 ? timeFromParking : 0));
            chronometer.start(0);
        }


        enabledDrawable = stopDrawable;
        container.setBackgroundResource(R.drawable.rounded_blue_two);

        legendTextview.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
        legendTextview.setPadding(0, 0, 0, 0);
        legendTextview.setTypeface(legendTextview.getTypeface(), Typeface.BOLD);

        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleTextView.setPadding(0, 0, 0, 0);
        titleTextView.setTypeface(legendTextview.getTypeface(), Typeface.BOLD);
        titleTextView.setMaxLines(1);
        legendTextview.setMaxLines(1);

        // A font scale above 1 multiplies SP sizes, so smaller sizes are used here to keep the
        // one-line labels from growing as much.
        if (getResources().getConfiguration().fontScale > 1){
            legendTextview.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);

        }

        isParking = true;
        if (showLegend) {
            // Pre-time parking offers start over, and regular parking offers stop.
            legend = isPreTime ? startOver : stop;
        }

        setEnabled(true);
        refresh();
    }

    public void stopParking() {
        chronometer.stop();
        enabledDrawable = startDrawable;
        container.setBackgroundResource(android.R.color.transparent);

        // Resets the size to 14 sp, the unit that setTextSize uses by default.
        legendTextview.setTextSize(14);
        legendTextview.setTypeface(legendTextview.getTypeface(), Typeface.NORMAL);

        isParking = false;
        if (showLegend)
            legend = start;
        refresh();
    }

    @Override
    protected void refresh() {
        super.refresh();


    }

    public void setShowLegend(boolean showLegend) {
        this.showLegend = showLegend;
        refresh();
    }

    @Override
    public void setEnable(boolean enable) {
        isEnabled = enable;
        if (enable) {
            this.setAlpha(1f);
            textTextview.setVisibility(VISIBLE);
            isShow = true;
        } else {
            this.setAlpha(0.4f);
            textTextview.setVisibility(INVISIBLE);
            isShow = false;
        }
        refresh();
    }


    @Override
    public boolean isEnable() {
        return isEnabled;

    }


    public Activity getActivity() {
        return activity;
    }

    /**
     * Also hands the activity to the chronometer when it exists.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
        if (chronometer != null)
            chronometer.setActivity(activity);
    }
}
