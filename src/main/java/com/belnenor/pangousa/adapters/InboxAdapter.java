/*
 * Shows an inbox grouped by day: the constructor flattens each header into its date followed by
 * that header's messages, all in one list. The kind of each element in that list picks one of two
 * row types. Header rows are plain centered TextViews built fresh each time and show the formatted
 * date. Message rows reuse a MessageHolder and show the text and the sent hour.
 */
package com.belnenor.pangousa.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belnenor.pangousa.R;
import com.belnenor.pangousa.app.PangoApplication;
import com.belnenor.pangousa.model.InboxMessage;
import com.belnenor.pangousa.model.InboxMessageHeader;
import com.belnenor.pangousa.utils.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class InboxAdapter extends ArrayAdapter<Object> {
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_MESSAGE = 1;

    private static SimpleDateFormat dateFormat = new SimpleDateFormat(Util.getFormatDate());
    private static SimpleDateFormat hourFormat = new SimpleDateFormat(Util.getFormatTime());

    /**
     * Mixed list of Long dates (headers) and InboxMessage items; getItemViewType tells them apart
     * with instanceof.
     */
    private List<Object> messages = new ArrayList<>();

    /**
     * Two headers holding 2 and 1 messages flatten to [date1, m1, m2, date2, m3], giving a count
     * of 5.
     */
    public InboxAdapter(Context ctx, List<InboxMessageHeader> messages) {
        super(ctx, TYPE_HEADER);
        for (InboxMessageHeader message : messages) {
            this.messages.add(Long.valueOf(message.date));
            for (InboxMessage content : message.messages) {
                this.messages.add(content);
            }
        }
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public int getViewTypeCount() {
        // Two view types, headers (0) and messages (1), so the list never hands a header view to a
        // message row.
        return TYPE_MESSAGE + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Any element that is not an InboxMessage is treated as a header, and that means a Long
        // date.
        return messages.get(position) instanceof InboxMessage ? TYPE_MESSAGE : TYPE_HEADER;
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Header rows ignore convertView and build a new TextView each time, so they never need a
        // holder.
        if (getItemViewType(position) == TYPE_HEADER) {
            Resources res = getContext().getResources();
            // Padding of 5 scaled by density; at a density of 2 that is 10 pixels on each side.
            final int padding = (int) (5 * PangoApplication.scaleDensity);
            TextView header = new TextView(getContext());
            header.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            header.setBackgroundColor(res.getColor(R.color.white));
            header.setTextColor(res.getColor(R.color.gray_pango));
            header.setGravity(Gravity.CENTER);
            header.setPadding(padding, padding, padding, padding);
            // The header's Long is used directly as milliseconds since the epoch.
            header.setText(dateFormat.format(new Date((long) messages.get(position))));
            return header;
        }

        MessageHolder holder;
        InboxMessage message = (InboxMessage) messages.get(position);
        if (convertView == null) {
            convertView = View.inflate(getContext(), R.layout.list_item_inbox, null);
            holder = new MessageHolder();
            holder.message = (TextView) convertView.findViewById(R.id.message);
            holder.time = (TextView) convertView.findViewById(R.id.hour);
            convertView.setTag(holder);
        } else {
            holder = (MessageHolder) convertView.getTag();
        }
        holder.message.setText(message.message);
        // sent_time is in seconds; multiplying by 1000L does the math as a long, so 3,000,000
        // seconds becomes 3,000,000,000 ms without passing the int limit. The formatted hour is
        // uppercased.
        holder.time.setText(hourFormat.format(new Date(message.sent_time * 1000L)).toUpperCase());

        return convertView;
    }

    class MessageHolder {
        TextView message;
        TextView time;
    }
}
