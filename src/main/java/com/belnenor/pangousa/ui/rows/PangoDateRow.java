/*
 * Row that reads a display format and a day flag from XML, opens the shared date picker on click
 * and writes the chosen date into its field. The picker result is rebuilt as a Calendar, formatted
 * with the stored pattern, and then passed on to the optional listener.
 */
package com.belnenor.pangousa.ui.rows;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import com.belnenor.pangousa.R;
import com.belnenor.pangousa.utils.AlertUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Read-only row that opens a date picker when clicked and shows the picked date in its format
 * attribute (default "MM/yy", e.g. "03/27").
 */
public class PangoDateRow extends PangoRow implements View.OnClickListener {

    private String format = "MM/yy";
    private boolean showDays;
    private AlertUtil.OnDateSelectedListener listener;

    public PangoDateRow(Context context) {
        this(context, null);
    }

    public PangoDateRow(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PangoDateRow(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public PangoDateRow(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.PangoDateWidget, 0, 0);
        try {
            // Without the attribute the default "MM/yy" pattern is kept.
            if (a.getString(R.styleable.PangoDateWidget_format) != null)
                format = a.getString(R.styleable.PangoDateWidget_format);
            // Passed to the picker so it can also ask for a day; false when the attribute is
            // missing.
            showDays = a.getBoolean(R.styleable.PangoDateWidget_showDays, false);
        } finally {
            a.recycle();
        }
        setEditable(false);
        setOnClickListener(this);
    }

    public void setOnDateSelectedListener(AlertUtil.OnDateSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * The picker gives a 1-based month; the listener gets it 0-based, as Calendar.MONTH counts.
     */
    @Override
    public void onClick(View v) {
        AlertUtil.showDatePickerDialog(getContext(), getTitle(), R.string.ok, showDays, new AlertUtil.OnDateSelectedListener() {
            @Override
            public void onDateSelected(int year, int month, int day) {
                Calendar calendar = Calendar.getInstance();
                // clear drops the current time and date, so fields not set below cannot leak into
                // the formatted text.
                calendar.clear();
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month - 1);
                // Year and month are set first because the length of the month depends on both; a
                // larger day is capped, e.g. 31 in February of a non-leap year becomes 28, where a
                // lenient Calendar would otherwise roll into March.
                calendar.set(Calendar.DAY_OF_MONTH, Math.min(day, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
                // Locale.US keeps digits and any month names in the pattern independent of the
                // device language.
                setText(new SimpleDateFormat(format, Locale.US).format(calendar.getTime()));
                if (listener != null) listener.onDateSelected(year, month - 1, day);
            }
        });
    }
}
