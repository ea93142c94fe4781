/*
 * Packs three premium alert toggles into one integer setting kept as a decimal string. The toggles
 * are inflated from the settings_premium_alert layout into the expandable row. setValue checks
 * each row whose bit is present, and getValue rebuilds the number from the checked rows, so a
 * value written and read back is unchanged as long as only these bits are used. This class
 * registers no click handling of its own.
 */
package com.belnenor.pangousa.ui.rows.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.belnenor.pangousa.R;
import com.belnenor.pangousa.ui.rows.PangoExpendableRow;
import com.belnenor.pangousa.ui.rows.PangoToggleableRow;

/**
 * Class: PremiumAlertsSetting
 * <p/>
 * A UI component to show premium alerts settings
 */
public class PremiumAlertsSetting extends PangoExpendableRow implements PangoSetting {
    /**
     * Distinct single-bit masks. Any other bits in a stored value are ignored by setValue and
     * dropped by getValue.
     */
    private static final int CAR_CHECKED = 0x00000001;
    private static final int BAD_TRAFFIC = 0x00000002;
    private static final int BAD_WEATHER = 0x00000004;

    private PangoToggleableRow carChecked;
    private PangoToggleableRow badTraffic;
    private PangoToggleableRow badWeather;

    private String key;

    public PremiumAlertsSetting(Context context) {
        this(context, null);
    }

    public PremiumAlertsSetting(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PremiumAlertsSetting(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public PremiumAlertsSetting(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setChildView(View.inflate(context, R.layout.settings_premium_alert, null));

        carChecked = (PangoToggleableRow) findViewById(R.id.carChecked);
        badTraffic = (PangoToggleableRow) findViewById(R.id.badTraffic);
        badWeather = (PangoToggleableRow) findViewById(R.id.badWeather);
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
            // Non-numeric or null input throws and is caught below, with no toggle changed.
            // Example: "6" is 2|4, which checks bad traffic and bad weather and clears car
            // checked.
            int int_value = Integer.parseInt(value);

            carChecked.setChecked((int_value & CAR_CHECKED) > 0);
            badTraffic.setChecked((int_value & BAD_TRAFFIC) > 0);
            badWeather.setChecked((int_value & BAD_WEATHER) > 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public String getValue() {
        int value = 0;

        if(carChecked.isChecked())
            value |= CAR_CHECKED;

        if(badTraffic.isChecked())
            value |= BAD_TRAFFIC;

        if(badWeather.isChecked())
            value |= BAD_WEATHER;

        return  "" + value;
    }

    @Override
    public void setAnalyticAction(String action) {

    }
}
