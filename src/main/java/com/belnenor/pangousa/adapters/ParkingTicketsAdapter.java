/*
 * Binds a list of parking tickets to recycled rows, one row per ticket with no headers. Each
 * ticket's state sets the icon, the text colours, the price styling and the status text, with
 * cancelled taking precedence over paid and paid over pending. In selectable mode only paid
 * tickets show a checkbox. Checked TicketIds go into an ordered set that is cleared whenever the
 * mode changes and is read through getSelectedSession.
 */
package com.belnenor.pangousa.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belnenor.pangousa.R;
import com.belnenor.pangousa.model.ParkingTicket;
import com.belnenor.pangousa.utils.Util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ParkingTicketsAdapter extends ArrayAdapter<ParkingTicket> {

    /**
     * No time zone is set on this shared formatter, so ticket times use the device's default time
     * zone.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat(Util.getFormatDateTime());

    private static final int TYPE_TICKET = 0;
    private boolean isSelectable;
    /**
     * TicketIds of checked paid tickets in check order; each checkbox is restored from this set
     * when its row is rebound.
     */
    private Set<Long> selectedTickets = new LinkedHashSet<>();

    private List<ParkingTicket> parkingTickets;
    private Drawable pending;
    private Drawable paid;
    private Drawable cancelled;
    private int pendingColor;
    private int paidColor;
    private int cancelledColor;
    private int titleColor;
    /**
     * Kept for the status strings and the white price colour looked up in getView.
     */
    private Context ctx;

    public ParkingTicketsAdapter(Context context, int resource, List<ParkingTicket> objects) {
        super(context, resource, objects);
        ctx = context;
        parkingTickets = objects;
        Resources res = context.getResources();
        pending = res.getDrawable(R.drawable.parking_ticket_pending);
        paid = res.getDrawable(R.drawable.parking_ticket_paid);
        cancelled = res.getDrawable(R.drawable.parking_ticket_cancelled);
        pendingColor = res.getColor(R.color.blue_text);
        paidColor = res.getColor(R.color.dark_gray);
        cancelledColor = res.getColor(R.color.gray_line);
        titleColor = res.getColor(R.color.gray_pango);
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    public int getItemViewType(int position) {
        return TYPE_TICKET;
    }

    @Override
    public int getCount() {
        return parkingTickets.size();
    }

    @Override
    public ParkingTicket getItem(int position) {
        return parkingTickets.get(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        TicketHolder holder;
        final ParkingTicket parkingTicket = getItem(position);
        // Value colour precedence: cancelled, then paid, then pending (blue).
        int valueTxtColour = parkingTicket.IsCancel ? cancelledColor : (parkingTicket.IsPaid ? paidColor : pendingColor);
        // Labels match the values for cancelled and paid tickets, but pending tickets use the gray
        // title colour for labels while their values are blue.
        int labelColor = parkingTicket.IsCancel ? cancelledColor : (parkingTicket.IsPaid ? paidColor : titleColor);
        if (convertView == null) {
            convertView = View.inflate(getContext(), R.layout.list_item_parking_ticket, null);
            holder = new TicketHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            holder.car = (TextView) convertView.findViewById(R.id.car);
            holder.tv_day_time = (TextView) convertView.findViewById(R.id.tv_day_time);
            holder.tv_city = (TextView) convertView.findViewById(R.id.tv_city);
            holder.tv_area_location_meter = (TextView) convertView.findViewById(R.id.tv_area_location_meter);
            holder.tv_day_time_text = (TextView) convertView.findViewById(R.id.tv_day_time_text);
            holder.tv_city_text = (TextView) convertView.findViewById(R.id.tv_city_text);
            holder.tv_area_location_meter_text = (TextView) convertView.findViewById(R.id.tv_area_location_meter_text);
            holder.price = (TextView) convertView.findViewById(R.id.price);
            holder.ly_father = (LinearLayout) convertView.findViewById(R.id.ly_father);
            holder.checkbox = (CheckBox) convertView.findViewById(R.id.checkbox);
            holder.tv_status_text = (TextView) convertView.findViewById(R.id.tv_status_text);
            holder.tv_status = (TextView) convertView.findViewById(R.id.tv_status);
            // Created once per inflated row; reading the tag at click time makes it act on the
            // ticket currently bound to the row.
            holder.checkbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (((CheckBox) v).isChecked()) {
                        selectedTickets.add((Long) v.getTag());
                    } else {
                        selectedTickets.remove((Long) v.getTag());
                    }
                }
            });
            convertView.setTag(holder);
        } else {
            holder = (TicketHolder) convertView.getTag();
        }

        holder.icon.setImageDrawable(parkingTicket.IsCancel ? cancelled : (parkingTicket.IsPaid ? paid : pending));

        if (isSelectable) {
            // Only paid tickets can be selected; the tag and checked state are still set for the
            // others, but their checkbox stays hidden.
            holder.checkbox.setVisibility(parkingTicket.IsPaid ? View.VISIBLE : View.GONE);
            holder.checkbox.setTag(parkingTicket.TicketId);
            holder.checkbox.setChecked(selectedTickets.contains(parkingTicket.TicketId));
        } else {
            holder.checkbox.setVisibility(View.GONE);
        }
        holder.car.setTextColor(labelColor);
        holder.tv_day_time_text.setTextColor(labelColor);
        holder.tv_city_text.setTextColor(labelColor);
        holder.tv_area_location_meter_text.setTextColor(labelColor);
        holder.tv_status_text.setTextColor(labelColor);

        holder.tv_day_time.setTextColor(valueTxtColour);
        holder.tv_city.setTextColor(valueTxtColour);
        holder.tv_area_location_meter.setTextColor(valueTxtColour);
        holder.tv_status.setTextColor(valueTxtColour);

        holder.price.setTextColor(valueTxtColour);

        // Overrides the colour just set: pending tickets get white price text on the blue
        // background applied next, while cancelled and paid keep the value colour.
        holder.price.setTextColor(parkingTicket.IsCancel || parkingTicket.IsPaid ? valueTxtColour : ctx.getResources().getColor(R.color.white));

        holder.price.setBackgroundResource(parkingTicket.IsCancel ? R.color.dark_gray_bg : parkingTicket.IsPaid ? R.color.silver : R.color.blue_text);

        holder.car.setText(parkingTicket.PlateNumber);
        holder.tv_day_time.setText(dateFormat.format(new Date(parkingTicket.getAdded())).toUpperCase());
        holder.tv_city.setText(parkingTicket.City);
        holder.tv_area_location_meter.setText(parkingTicket.Location);
        holder.tv_status.setText(parkingTicket.IsCancel ? ctx.getString(R.string.cancelled) : parkingTicket.IsPaid ? ctx.getString(R.string.paid) : ctx.getString(R.string.pending));
        // Shows amount plus convenience fee to two decimals; for example 5.00 + 0.25 gives "5.25"
        // before the currency symbol is added.
        holder.price.setText(Util.addCurrencySymbol(String.format("%.2f", parkingTicket.Amount + parkingTicket.ConvenienceFee)));
        // Cancelled tickets get a light gray row background; every other ticket is reset to white
        // so recycled rows do not keep the gray.
        holder.ly_father.setBackgroundResource(parkingTicket.IsCancel ? R.color.light_gray_bg : R.color.white);

        return convertView;
    }

    public boolean isSelectable() {
        return isSelectable;
    }

    /**
     * Changing mode drops every selection and redraws so checkbox visibility follows the new mode.
     */
    public void setSelectable(boolean selectable) {
        isSelectable = selectable;
        selectedTickets.clear();
        notifyDataSetChanged();
    }

    /**
     * Returns the checked TicketIds in the order they were first checked.
     */
    public Long[] getSelectedSession() {
        return selectedTickets.toArray(new Long[selectedTickets.size()]);
    }


    private class TicketHolder {
        ImageView icon;
        TextView car;
        TextView tv_day_time;
        TextView tv_city;
        TextView tv_area_location_meter;
        TextView tv_day_time_text;
        TextView tv_city_text;
        TextView tv_area_location_meter_text;
        TextView price;
        LinearLayout ly_father;
        CheckBox checkbox;
        TextView tv_status_text;
        TextView tv_status;
    }
}
