/*
 * Setting row that stores a single toggle state as one of two strings: "1" when checked and "0"
 * when not. setValue treats every string other than the off value as checked, so null or "2" also
 * check the toggle. getValue only ever returns one of the two strings.
 */
package com.belnenor.pangousa.ui.rows.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.belnenor.pangousa.ui.rows.PangoToggleableRow;

/**
 * Class: PangoToggle
 * <p/>
 * A UI components to show toggle settings
 */
public class PangoToggle extends PangoToggleableRow implements PangoSetting {
    private String key;
    private String off;
    private String on;
    private String analyticAction;
    private View.OnClickListener listener;

    public PangoToggle(Context context) {
        this(context, null);
    }

    public PangoToggle(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PangoToggle(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public PangoToggle(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        // Both strings are still null at this point, so these defaults apply.
        if(off == null)
            off = "0";

        if(on == null)
            on = "1";
    }

    public void setOnClickListener(){
    }

    public void setMarginOffset(int offset){
        // The cast needs bottomContainer to sit in a LinearLayout. The same offset is applied to
        // all four sides.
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
        setChecked(!off.equals(value));
    }

    @Override
    public String getValue() {
        if(isChecked())
            return on;
        else
            return off;
    }

    @Override
    public void setAnalyticAction(String action) {
        this.analyticAction = action;
    }

    public void setOnClick(View.OnClickListener listener){
        this.listener = listener;
        // This call goes to the one-argument View listener setter, not to the empty no-argument
        // overload above.
        setOnClickListener(this.listener);
    }
}
