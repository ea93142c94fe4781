/*
 * Row that lets the user pick a reminder duration from a list dialog and shows the chosen label.
 * Two parallel resource arrays drive it, matched by index: choices holds the labels shown in the
 * dialog and in the row text, and values holds the strings stored as the setting. Tapping the row
 * opens the dialog. A pick feeds values[which] into setValue, the same path a caller uses to load
 * a stored value.
 */
package com.belnenor.pangousa.ui.rows.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.belnenor.pangousa.R;
import com.belnenor.pangousa.ui.rows.PangoRow;

/**
 * Class: ReminderDurationSetting
 * <p/>
 * A UI component to choose the reminder duration
 */
public class ReminderDurationSetting extends PangoRow implements PangoSetting {
    private String key;
    private String value;
    private String[] choices;
    private String[] values;

    public ReminderDurationSetting(Context context) {
        this(context, null);
    }

    public ReminderDurationSetting(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ReminderDurationSetting(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public ReminderDurationSetting(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        this.setEditable(false);
        setRightImage(getResources().getDrawable(R.drawable.next_arrow));

        // The two arrays must line up by index. choices needs at least as many entries as values,
        // or setValue can index past its end.
        choices = getResources().getStringArray(R.array.settings_reminder_text);
        values = getResources().getStringArray(R.array.settings_reminder_value);

        setRowProportion(7, 5);
        setTextGravity(Gravity.RIGHT);

        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(getContext()).setItems(choices, new DialogInterface.OnClickListener(){

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setValue(values[which]);
                    }
                }).show();
            }
        });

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
        // The value is kept even when no entry matches; getValue then returns it while the row
        // keeps its previous text. The first matching index wins. Example: if values[2] equals
        // value, the text becomes choices[2].
        this.value = value;

        for(int i = 0 ; i < values.length ; i++) {
            if(value.equals(values[i])) {
                setText(choices[i]);

                return;
            }
        }
    }

    @Override
    public String getValue() {
        // Null until setValue has been called.
        return value;
    }

    @Override
    public void setAnalyticAction(String action) {

    }

    public void setMarginOffset(int offset){
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) bottomContainer.getLayoutParams();
        params.setMargins(offset, offset, offset, offset);
        bottomContainer.setLayoutParams(params);
    }
}
