/*
 * Toggle setting like PangoToggle, with "0"/"1" values and any non-off string read as checked. It
 * adds an explanation view beneath the toggle that shows the service price. The constructor builds
 * the message once from the current user data in PangoData, so the text does not follow later
 * changes to that data. hideExplanation hides the whole explanation view.
 */
package com.belnenor.pangousa.ui.rows.settings;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.belnenor.pangousa.R;
import com.belnenor.pangousa.app.PangoData;
import com.belnenor.pangousa.ui.rows.PangoToggleableRow;
import com.belnenor.pangousa.utils.Util;

/**
 * Class: PangoToggleWithExplanation
 * <p/>
 * A UI component to show pango-save toggle setting
 */
public class PangoToggleWithExplanation extends PangoToggleableRow implements PangoSetting {
    private String key;
    private String off;
    private String on;
    private String analyticAction;
    private View.OnClickListener listener;

    private TextView priceTagTv;
    private View child;

    public PangoToggleWithExplanation(Context context) {
        this(context, null);
    }

    public PangoToggleWithExplanation(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PangoToggleWithExplanation(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public PangoToggleWithExplanation(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        child = View.inflate(context, R.layout.settings_pango_save, null);
        setChildView(child);

        priceTagTv = (TextView) child.findViewById(R.id.price_tag);

        // A server-provided message wins. When it is empty, the resource text is used with its
        // _PRICE_ marker turned into <price>, so both sources share the placeholder that is
        // replaced below.
        String serviceMessage = PangoData.getPangoUser().sysInformation.WalletSaveMessage;
        if(TextUtils.isEmpty(serviceMessage))
            serviceMessage = getResources().getString(R.string.premium_service_message).replace("_PRICE_", "<price>");

        // The regular service price is the fallback. If the wallet is active, the lower save price
        // replaces it, and any exception while reading the wallet or system data leaves the
        // fallback in place.
        double price = PangoData.getPangoUser().getPangoSaveServicePrice();
        try{
            price = PangoData.getPangoUser().walletInfo.Active ? PangoData.getPangoUser().sysInformation.LowSavePrice : PangoData.getPangoUser().getPangoSaveServicePrice();
        }catch (Exception ex){
            //do nothing
        }

        // The price goes through String.valueOf, so 2.5 becomes "2.5" before the currency symbol
        // is added.
        priceTagTv.setText(serviceMessage.replace("<price>", Util.addCurrencySymbol(String.valueOf(price))));

        if(off == null)
            off = "0";

        if(on == null)
            on = "1";

        // Sizes the right icon to 25 density-independent pixels, for example 50 pixels on a screen
        // with density 2.0.
        rightIcon.getLayoutParams().width = (int) (context.getResources().getDisplayMetrics().density * 25);
        rightIcon.getLayoutParams().height = (int) (context.getResources().getDisplayMetrics().density * 25);

    }

    public void setOnClickListener(){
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
        setOnClickListener(this.listener);
    }

    public void hideExplanation(){
        child.setVisibility(View.GONE);
    }
}
