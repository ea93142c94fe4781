/*
 * Combines a PangoToggle and a ReminderDurationSetting, both found in the settings_time_picker
 * layout, into one expandable row. The toggle's state enables or disables the duration picker,
 * once at construction and again on every toggle click through PangoToggle.setOnClick. The
 * setting's own value is only the toggle state, as "0" or "1". The chosen duration is reached
 * separately through getTimePicker.
 */
package com.belnenor.pangousa.ui.rows.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.belnenor.pangousa.R;
import com.belnenor.pangousa.ui.rows.PangoExpendableRow;

/**
 * Class: TimePickerSetting
 * <p/>
 * A UI component to toggle a time reminder and choose its duration
 */
public class TimePickerSetting extends PangoExpendableRow implements PangoSetting {
    private PangoToggle time_reminder_check;
    private ReminderDurationSetting time_picker;

    private String key;
    private String analyticAction;
    private String off = "0";
    private String on = "1";

    private String value;

    public TimePickerSetting(Context context) {
        this(context, null);
    }

    public TimePickerSetting(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimePickerSetting(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public TimePickerSetting(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        setChildView(View.inflate(context, R.layout.settings_time_picker, null));
        time_reminder_check = (PangoToggle) findViewById(R.id.time_reminder_check);
        time_picker = (ReminderDurationSetting) findViewById(R.id.time_picker);
        // Zero removes all four margins around the bottom container.
        setMarginOffset(0);
        // Syncs the picker with the toggle's initial state, so a reminder that starts off has a
        // disabled picker.
        if(time_reminder_check.isChecked()) {
            time_picker.setEnabled(true);
            time_picker.setEditable(true);
        } else {
            time_picker.setEnabled(false);
            time_picker.setEditable(false);
        }

        // setOnClick replaces the toggle's click listener, so this handler is where the picker is
        // kept in step after each tap.
        time_reminder_check.setOnClick(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(time_reminder_check.isChecked()) {
                    time_picker.setEnabled(true);
                    time_picker.setEditable(true);
                } else {
                    time_picker.setEnabled(false);
                    time_picker.setEditable(false);
                }
            }
        });


    }

    public void setMarginOffset(int offset){
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) bottomContainer.getLayoutParams();
        params.setMargins(offset, offset, offset, offset);
        bottomContainer.setLayoutParams(params);
    }

    @Override
    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public void setValue(String value) {
        // Only the toggle is set here. Any value other than "0", null included, checks it.
        time_reminder_check.setChecked(!off.equals(value));
    }

    @Override
    public String getValue() {
        if(time_reminder_check.isChecked())
            return on;
        else
            return off;
    }

    @Override
    public void setAnalyticAction(String action) {
        this.analyticAction = action;
    }

    /**
     * Gives access to the duration row, whose value is kept apart from this setting's own value.
     */
    public ReminderDurationSetting getTimePicker(){
        return time_picker;
    }


}
