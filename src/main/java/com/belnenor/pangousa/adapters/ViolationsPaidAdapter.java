/*
 * Binds a list of paid parking violations into rows of list_item_violations, reusing row views
 * through a holder stored as the view's tag. Each row shows a plate, a price, a location, issue
 * and payment dates and a fixed paid status, all tinted with one gray color and the paid icon.
 * When selection mode is on, each row shows a checkbox whose click listener adds or removes the
 * violation id in a set shared by all rows. setSelectable switches the mode and empties that set,
 * and getSelectedViolations returns the ids in the order they were first checked.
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
import com.belnenor.pangousa.model.ViolationPaid;
import com.belnenor.pangousa.utils.Util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ViolationsPaidAdapter extends ArrayAdapter<ViolationPaid> {
    private Context ctx;
    private List<ViolationPaid> violationPaid;
    /**
     * Static, so every adapter instance shares this one formatter built from Util's pattern; both
     * dates in a row are formatted with it and then upper-cased.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat(Util.getFormatDateTime());

    /**
     * Ids of checked rows; the LinkedHashSet keeps first-check order and ignores a repeated add,
     * so each id appears once in getSelectedViolations.
     */
    private Set<Integer> selectedVioltaions = new LinkedHashSet<Integer>();
    private boolean isSelectable;

    private int pastColor;
    private Drawable past;
    private int backgroundColor;

    /**
     * The paid icon and both colors are resolved once here, so getView does not look them up for
     * every row.
     */
    public ViolationsPaidAdapter(Context ctx, int resource, List<ViolationPaid> violationPaid) {
        super(ctx, resource, violationPaid);
        this.ctx = ctx;
        this.violationPaid = violationPaid;

        Resources res  = ctx.getResources();
        past = res.getDrawable(R.drawable.parking_ticket_paid);
        pastColor = res.getColor(R.color.gray_pango);
        backgroundColor = res.getColor(R.color.silver);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        ViolationPaid item = getItem(position);
        ViolationsHolder holder;
        Drawable icon = past;
        int color = pastColor;

        if (convertView == null) {
            convertView = View.inflate(getContext(), R.layout.list_item_violations, null);
            holder = new ViolationsHolder();
            holder.icon = (ImageView)convertView.findViewById(R.id.icon);
            holder.car = (TextView)convertView.findViewById(R.id.car);
            holder.price = (TextView)convertView.findViewById(R.id.price);

            holder.locationText = (TextView)convertView.findViewById(R.id.locationText);
            holder.location = (TextView)convertView.findViewById(R.id.location);

            holder.issueDateText = (TextView)convertView.findViewById(R.id.issueDateText);
            holder.issueDate = (TextView)convertView.findViewById(R.id.issueDate);

            holder.paymentDateText = (TextView)convertView.findViewById(R.id.paymentDateText);
            holder.paymentDate = (TextView)convertView.findViewById(R.id.paymentDate);

            holder.statusText = (TextView)convertView.findViewById(R.id.statusText);
            holder.status = (TextView)convertView.findViewById(R.id.status);

            holder.checkbox = (CheckBox)convertView.findViewById(R.id.checkbox);
            // Attached once per inflated view, not per bind; it reads the id from the checkbox
            // tag, which is reset on each bind, so a recycled row updates the set for its current
            // item.
            holder.checkbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(((CheckBox)v).isChecked()) {
                        selectedVioltaions.add((Integer) v.getTag());
                    } else {
                        selectedVioltaions.remove((Integer) v.getTag());
                    }
                }
            });

            convertView.setTag(holder);
        } else {
            holder = (ViolationsHolder)convertView.getTag();
        }

        //if city has not been catched earlier
        if(TextUtils.isEmpty(item.getCalle())){
            // Fills an empty street with the city name for PangoData.cityCancelFines and stores it
            // back on the item, so later binds of the same item skip the lookup.
            item.setCalle(Util.getCityName(PangoData.cities ,PangoData.cityCancelFines.id));
        }

        holder.icon.setImageDrawable(icon);

        if(isSelectable){
            holder.checkbox.setVisibility(View.VISIBLE);
            holder.checkbox.setTag(item.getId());
            // Checked state comes from the set rather than from the recycled view, so scrolling
            // cannot carry a check over to another violation.
            holder.checkbox.setChecked(selectedVioltaions.contains(item.getId()));
        }else{
            holder.checkbox.setVisibility(View.GONE);
        }

        holder.car.setTextColor(color);
        holder.price.setTextColor(color);
        holder.price.setBackgroundColor(backgroundColor);
        holder.location.setTextColor(color);
        holder.issueDate.setTextColor(color);
        holder.paymentDate.setTextColor(color);
        holder.status.setTextColor(color);

        holder.car.setText(item.getMatricula());
        // The shown price is the city's violation amount plus its convenience fee, so it is the
        // same on every row; e.g. 25 and 1.5 give 26.50 after the two-decimal format below.
        float viloationAmount = (float) PangoData.cityCancelFines.AmountViolation + (float) PangoData.cityCancelFines.ConvFeeViolation;
        holder.price.setText(Util.addCurrencySymbol(String.format("%.2f", viloationAmount)));

        holder.locationText.setText(ctx.getString(R.string.parking_location));
        holder.location.setText(item.getCalle());

        holder.issueDateText.setText(ctx.getString(R.string.date_broadcast));
        holder.issueDate.setText(dateFormat.format(new Date(item.getFechaDenuncia())).toUpperCase());

        holder.paymentDateText.setText(ctx.getString(R.string.date_violation_paid));
        holder.paymentDate.setText(dateFormat.format(new Date(item.getFechaHoraPago())).toUpperCase());

        holder.statusText.setText(ctx.getString(R.string.status));
        holder.status.setText(ctx.getString(R.string.paid));
        return convertView;
    }

    public boolean isSelectable(){
        return isSelectable;
    }

    public void setSelectable(boolean selectable){
        // Clearing the set and refreshing makes every visible row redraw with its checkbox shown
        // or hidden and unchecked.
        isSelectable = selectable;
        selectedVioltaions.clear();
        notifyDataSetChanged();
    }

    public Integer[] getSelectedViolations(){
        return selectedVioltaions.toArray(new Integer[selectedVioltaions.size()]);
    }

    /**
     * Caches a row's child views so findViewById runs only when a row is first inflated.
     */
    private class ViolationsHolder{
        ImageView icon;
        TextView car, price, location, locationText, issueDate, issueDateText, paymentDate, paymentDateText;
        TextView status, statusText;
        CheckBox checkbox;
        View stopLabel;
    }

}
