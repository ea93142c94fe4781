/*
 * Packs three alert toggles into one integer setting stored as a decimal string. Each toggle row
 * is inflated from the settings_government_alert layout into the expandable row and owns one bit.
 * setValue parses the string and checks each row whose bit is set, and getValue ORs the bits of
 * the checked rows back into a string, so a value round-trips. Clicks on the three rows are routed
 * to this class and are not passed on to the parent row.
 */
package com.belnenor.pangousa.ui.rows.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.belnenor.pangousa.R;
import com.belnenor.pangousa.ui.rows.PangoExpendableRow;
import com.belnenor.pangousa.ui.rows.PangoToggleableRow;

/**
 * Class: GovernmentAlertsSetting
 * <p/>
 * A UI component to display and modify government alerts settings
 */
public class GovernmentAlertsSetting extends PangoExpendableRow implements PangoSetting {
    /**
     * One bit mask per toggle. They must stay distinct powers of two so that getValue and setValue
     * can combine and separate them.
     */
    private static final int PHILADELPHIA = 0x00000001;
    private static final int AMBER = 0x00000002;
    private static final int EMERGENCY = 0x00000004;

    private PangoToggleableRow ppa;
    private PangoToggleableRow  amber;
    private PangoToggleableRow  emergency;

    private String key;

    public GovernmentAlertsSetting(Context context) {
        this(context, null);
    }

    public GovernmentAlertsSetting(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GovernmentAlertsSetting(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public GovernmentAlertsSetting(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setChildView(View.inflate(context, R.layout.settings_government_alert, null));

        ppa = (PangoToggleableRow) findViewById(R.id.philadelphia);
        amber = (PangoToggleableRow) findViewById(R.id.amber);
        emergency = (PangoToggleableRow) findViewById(R.id.emergency);

        // Registering this row as their listener sends their clicks to onClick below.
        ppa.setOnClickListener(this);
        amber.setOnClickListener(this);
        emergency.setOnClickListener(this);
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
        try {
            // A null or non-numeric value throws here and is caught below, which leaves all three
            // toggles as they were. Example: "5" is 1|4, so the Philadelphia and emergency rows
            // are checked and amber is unchecked.
            int int_value = Integer.parseInt(value);

            ppa.setChecked((int_value & PHILADELPHIA) > 0, false);
            amber.setChecked((int_value & AMBER) > 0, false);
            emergency.setChecked((int_value & EMERGENCY) > 0, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public String getValue() {
        // Example: with only amber and emergency checked, the result is 2|4 = 6, returned as "6".
        int value = 0;

        if(ppa.isChecked())
            value |= PHILADELPHIA;

        if(amber.isChecked())
            value |= AMBER;

        if(emergency.isChecked())
            value |= EMERGENCY;

        return "" + value;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.philadelphia:
            case R.id.amber:
            case R.id.emergency:
                // do nothing
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    @Override
    public void setAnalyticAction(String action) {

    }
}
