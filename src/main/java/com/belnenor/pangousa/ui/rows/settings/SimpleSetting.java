/*
 * Checkbox setting whose label and two stored strings come from PangoSettingWidget XML attributes.
 * The constructor inflates the ui_setting layout and reads the text and values from the styled
 * attributes. It falls back to "0" and "1" when an attribute is absent, then installs the view in
 * the expandable row. Taps on the label flip the checkbox, taps on the checkbox itself are left to
 * the checkbox, and other clicks go to the parent row.
 */
package com.belnenor.pangousa.ui.rows.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belnenor.pangousa.R;
import com.belnenor.pangousa.ui.rows.PangoExpendableRow;

/**
 * Class: SimpleSetting
 * <p/>
 * A UI component to show a checkbox setting
 */
public class SimpleSetting extends PangoExpendableRow implements PangoSetting {
    private String key;
    private String on;
    private String off;
    private String analyticAction;
    private CheckBox checkbox;

    public SimpleSetting(Context context) {
        this(context, null);
    }

    public SimpleSetting(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SimpleSetting(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public SimpleSetting(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        addExtraPadding(true);

        View child = View.inflate(context, R.layout.ui_setting, null);
        checkbox = (CheckBox) child.findViewById(R.id.checkbox);
        checkbox.setOnClickListener(this);
        child.findViewById(R.id.text).setOnClickListener(this);

        // The array must be recycled, which the finally block does even when reading an attribute
        // throws.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.PangoSettingWidget, 0, 0);

        try {
            TextView tv = (TextView) child.findViewById(R.id.text);
            tv.setText(a.getString(0));

            // attribute indices of PangoSettingWidget: 0 = text, 1 = unchecked value, 2 = checked value
            on = a.getString(2);
            off = a.getString(1);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            a.recycle();
        }


        // getString returns null for an attribute not set in XML, so these defaults cover a row
        // declared without values.
        if (off == null)
            off = "0";

        if (on == null)
            on = "1";

        setChildView(child);

        // 5 density-independent pixels, for example 15 pixels at density 3.0.
        setMarginOffset((int) (context.getResources().getDisplayMetrics().density * 5));
    }

    public void setMarginOffset(int offset) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) bottomContainer.getLayoutParams();
        // Only the left and right margins get the offset; top and bottom are zeroed.
        params.setMargins(offset, 0, offset, 0);
        bottomContainer.setLayoutParams(params);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.checkbox:
                // A CheckBox changes its own state on click, so flipping it here as well would
                // undo the tap.
                break;
            case R.id.text:
                checkbox.setChecked(!checkbox.isChecked());
                break;
            default:
                super.onClick(v);
                break;
        }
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
        // Any value other than the off string, null included, checks the box.
        checkbox.setChecked(!off.equals(value));
    }

    @Override
    public String getValue() {
        return checkbox.isChecked() ? on : off;
    }

    @Override
    public void setAnalyticAction(String action) {
        this.analyticAction = action;
    }
}
