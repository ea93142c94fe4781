/*
 * Lists pending parking violations with a fixed pending icon, an orange price badge and gray text.
 * It relies on ArrayAdapter's own count and item lookup and binds each row through a recycled
 * holder. The fee and the fallback street name both come from the shared city settings in
 * PangoData.cityCancelFines, so every row shows the same price.
 */
package com.belnenor.pangousa.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnenor.pangousa.R;
import com.belnenor.pangousa.app.PangoData;
import com.belnenor.pangousa.model.ViolationActive;
import com.belnenor.pangousa.utils.Util;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ViolationsActiveAdapter extends ArrayAdapter<ViolationActive> {
    private Drawable active;
    private int activeColore, pastColor, backgroundColor;
    private List<ViolationActive> violationsActive;
    private Context ctx;

    /**
     * The drawable and colours are resolved once here, so no bind repeats those resource lookups.
     */
    public ViolationsActiveAdapter(Context context, int resource, List<ViolationActive> objects) {
        super(context, resource, objects);
        this.ctx = context;
        this.violationsActive = objects;

        Resources res = context.getResources();
        active = res.getDrawable(R.drawable.parking_ticket_pending);

        activeColore = res.getColor(R.color.white);
        backgroundColor = res.getColor(R.color.orange_button);
        pastColor = res.getColor(R.color.gray_pango);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // ArrayAdapter's getItem reads from the list passed to the constructor.
        ViolationActive violationActive = getItem(position);
        int tcT = activeColore;
        ViolationsHolder holder;
        // First inflation looks up child views and stores them in the holder tag; recycled rows
        // reuse that holder.
        if (convertView == null) {
            convertView = View.inflate(getContext(), R.layout.list_item_violations, null);
            holder = new ViolationsHolder();

            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            holder.checkbox = (CheckBox) convertView.findViewById(R.id.checkbox);
            holder.car = (TextView) convertView.findViewById(R.id.car);
            holder.price = (TextView) convertView.findViewById(R.id.price);
            holder.locationText = (TextView) convertView.findViewById(R.id.locationText);
            holder.location = (TextView) convertView.findViewById(R.id.location);
            holder.issueDateText = (TextView) convertView.findViewById(R.id.issueDateText);
            holder.issueDate = (TextView) convertView.findViewById(R.id.issueDate);
            holder.paymentDateText = (TextView) convertView.findViewById(R.id.paymentDateText);
            holder.paymentDate = (TextView) convertView.findViewById(R.id.paymentDate);
            holder.statusText = (TextView) convertView.findViewById(R.id.statusText);
            holder.status = (TextView) convertView.findViewById(R.id.status);

            convertView.setTag(holder);
        } else {
            holder = (ViolationsHolder) convertView.getTag();
        }

        // A violation with no street gets the name of the city in PangoData.cityCancelFines
        // written into the model itself, so later binds of the same item skip this lookup.
        if(TextUtils.isEmpty(violationActive.getCalle())){
            violationActive.setCalle(Util.getCityName(PangoData.cities, PangoData.cityCancelFines.id));
        }

        holder.icon.setImageDrawable(active);

        // The price is white on the orange background; the other values use gray.
        holder.car.setTextColor(pastColor);
        holder.price.setTextColor(tcT);
        holder.price.setBackgroundColor(backgroundColor);
        holder.location.setTextColor(pastColor);
        holder.issueDate.setTextColor(pastColor);
        holder.paymentDate.setTextColor(pastColor);
        holder.status.setTextColor(pastColor);

        holder.car.setText(violationActive.getMatricula());
        // Each value is cast to float before adding: AmountViolation 50 and ConvFeeViolation 2.5
        // give "52.50" before the currency symbol.
        String price = Util.addCurrencySymbol(String.format("%.2f", (float) PangoData.cityCancelFines.AmountViolation + (float) PangoData.cityCancelFines.ConvFeeViolation));
        holder.price.setText(price);

        holder.locationText.setText(ctx.getString(R.string.parking_location));
        holder.location.setText(violationActive.getCalle());

        holder.issueDateText.setText(ctx.getString(R.string.date_broadcast));
        holder.issueDate.setText(violationActive.getFechaHora());

        // The payment date label and value are always hidden, and the status always shows the
        // pending string.
        holder.paymentDateText.setVisibility(View.GONE);
        holder.paymentDate.setVisibility(View.GONE);

        holder.statusText.setText(ctx.getString(R.string.status));
        holder.status.setText(ctx.getString(R.string.pending));

        return convertView;
    }

    private Set<Integer> selectedSessions = new LinkedHashSet<>();
    private boolean isSelectable;

    public boolean isSelectable() {
        return isSelectable;
    }

    public void setSelectable(boolean selectable) {
        isSelectable = selectable;
        selectedSessions.clear();
        notifyDataSetChanged();
    }

    private class ViolationsHolder {
        ImageView icon;
        TextView car, locationText, location, issueDateText, issueDate, paymentDateText, paymentDate, statusText, status;
        TextView price;
        CheckBox checkbox;
    }
}
