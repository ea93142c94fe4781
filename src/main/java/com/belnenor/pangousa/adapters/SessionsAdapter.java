/*
 * Shows a list of parking sessions with header rows: a "current" header at the top when the first
 * session is parked, and a "history" header before the remaining sessions. The constructor works
 * out once whether the first session is parked and where the unparked sessions begin. getCount,
 * getItemViewType and getItem then map list positions around those one or two header rows. getView
 * builds header rows fresh each time and binds session rows through a recycled holder. In
 * selectable mode, checkbox clicks record session ids, and getSelectedSession turns them back into
 * sessions.
 */
package com.belnenor.pangousa.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnenor.pangousa.R;
import com.belnenor.pangousa.model.CarStatus;
import com.belnenor.pangousa.model.Zone;
import com.belnenor.pangousa.utils.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class SessionsAdapter extends ArrayAdapter<CarStatus> {
    /**
     * The three view type values are 0 to 2, matching getViewTypeCount, so ListView keeps a
     * separate recycle pool for each.
     */
    private static final int HEADER_HISTORY = 1;
    private static final int HEADER_ACTIVE = 2;
    private static final int TYPE_SESSION = 0;

    private List<CarStatus> sessions;
    private Drawable active, past;

    private int activeColore, pastColor;

    /**
     * Index in sessions of the first unparked session. It stays -1 only for an empty list and
     * equals sessions.size() when every session is parked.
     */
    private int historyIndex = -1;

    private boolean hasActive;
    /**
     * Shared by all instances and built once at class load from the pattern
     * Util.getFormatDateTime() returns.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat(Util.getFormatDateTime());


    public SessionsAdapter(Context context, int resource, List<CarStatus> objects) {
        super(context, resource, objects);
        this.sessions = objects;
        // Header positions are computed only here, so later changes to the list are not reflected
        // in hasActive or historyIndex.
        calculateHaders();

        Resources res = context.getResources();
        active = res.getDrawable(R.drawable.current_session_icon);
        past = res.getDrawable(R.drawable.past_session_icon);

        activeColore = res.getColor(R.color.blue_text);
        pastColor = res.getColor(R.color.gray_pango);
    }

    /**
     * Assumes parked sessions come before unparked ones, since only the first element decides
     * hasActive. Example: [parked, parked, ended] gives hasActive true and historyIndex 2. An
     * empty list leaves hasActive false and historyIndex -1.
     */
    private void calculateHaders() {
        if (sessions.size() > 0) {
            final CarStatus obj0 = sessions.get(0);
            if (obj0.parked) {
                hasActive = true;
            }
            //calculate the history header position: index of the first session that is no longer parked
            for (int i = 0; i < sessions.size(); i++) {
                if (!sessions.get(i).parked) {
                    historyIndex = i;
                    break;
                }
            }
            if (historyIndex == -1) {//all active ones with no past
                historyIndex = sessions.size();
            }
        }
    }

    @Override
    public int getCount() {
        // Adds one row for the history header, plus one for the current header when present. An
        // empty list still shows one row, the history header.
        return sessions.size() + (hasActive ? 2 : 1);
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return hasActive ? HEADER_ACTIVE : HEADER_HISTORY;
        } else if (hasActive && position == historyIndex + 1) {
            return HEADER_HISTORY;
        }
        return TYPE_SESSION;
    }

    @Override
    public CarStatus getItem(int position) {
        // Header rows have no backing session, so callers get null for them.
        if (position == 0 || (hasActive && position == historyIndex + 1)) {
            return null;
        }
        // skip the header rows placed before this position
        int fixedPos = position - (hasActive ? 1 : 0);
        fixedPos = fixedPos - (position <= historyIndex ? 0 : 1);
        // Clamps the computed index so it never goes below zero.
        fixedPos = Math.max(0, fixedPos);
        return sessions.get(fixedPos);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final int type = getItemViewType(position);
        switch (type) {
            case HEADER_ACTIVE: {
                // Header rows ignore convertView and create a new TextView on every call.
                TextView today = new TextView(getContext());
                today.setText(R.string.current);
                today.setLayoutParams(new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));

                today.setTextColor(getContext().getResources().getColor(R.color.white));
                today.setBackgroundColor(getContext().getResources().getColor(R.color.blue_text));
                today.setGravity(Gravity.CENTER);
                today.setPadding(0, 10, 0, 10);
                return today;
            }
            case HEADER_HISTORY: {
                TextView today = new TextView(getContext());
                today.setText(R.string.history);
                today.setLayoutParams(new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));

                today.setTextColor(getContext().getResources().getColor(R.color.gray_pango));
                today.setBackgroundColor(getContext().getResources().getColor(R.color.green_light));
                today.setGravity(Gravity.CENTER);
                today.setPadding(0, 10, 0, 10);
                return today;
            }

            case TYPE_SESSION: {
                CarStatus status = getItem(position);
                // Parked sessions use the blue text colour and the current-session icon; all
                // others use gray and the past icon.
                int coloreTemp = (status.parked ? activeColore : pastColor);

                SessionHolder holder;
                // Child views are looked up once when a row is inflated; later binds reuse the
                // holder stored as the view's tag.
                if (convertView == null) {
                    convertView = View.inflate(getContext(), R.layout.list_item_session, null);
                    holder = new SessionHolder();
                    holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                    holder.car = (TextView) convertView.findViewById(R.id.car);
                    holder.from = (TextView) convertView.findViewById(R.id.from);
                    holder.to = (TextView) convertView.findViewById(R.id.to);
                    holder.stopLabel = convertView.findViewById(R.id.tv_city);
                    holder.price = (TextView) convertView.findViewById(R.id.price);
                    holder.checkbox = (CheckBox) convertView.findViewById(R.id.checkbox);
                    // The listener is attached once per inflated row and reads the session id from
                    // the checkbox tag. Each bind updates that tag, so a recycled row toggles the
                    // session it currently shows.
                    holder.checkbox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(((CheckBox)v).isChecked() ){
                                selectedSessions.add((Integer) v.getTag());
                            } else {
                                selectedSessions.remove((Integer) v.getTag());
                            }
                        }
                    });
                    convertView.setTag(holder);
                } else {
                    holder = (SessionHolder) convertView.getTag();
                }
                holder.icon.setImageDrawable((status.parked ? active : past));

                if(isSelectable){
                    // Only sessions with parkingType 3, or that are no longer parked, can be
                    // selected.
                    holder.checkbox.setVisibility(status.parkingType == 3 || !status.parked ? View.VISIBLE : View.GONE);
                    holder.checkbox.setTag(status.sessionsId);
                    // Re-applies the stored selection, because a recycled checkbox may still be
                    // checked from a previous session.
                    holder.checkbox.setChecked( selectedSessions.contains(status.sessionsId));
                } else {
                    holder.checkbox.setVisibility(View.GONE);
                }

                holder.car.setTextColor(coloreTemp);
                holder.from.setTextColor(coloreTemp);
                holder.to.setTextColor(coloreTemp);
                holder.price.setTextColor(coloreTemp);

                holder.car.setText(status.getLongDescription());

                String from = Util.adaptTimeFormat(dateFormat.format(new Date(status.getParkingStartTime())));
                holder.from.setText(from);

                // A parked session that is neither pre-timed nor type 3 gets a blank end text and
                // its label hidden. Pre-timed, type-3 and ended sessions show the end time.
                if (status.parked && !Zone.isPretime(status.parkingType) && status.parkingType != 3) {
                    holder.to.setText("");
                    holder.stopLabel.setVisibility(View.GONE);
                } else {
                    String to = Util.adaptTimeFormat(dateFormat.format(new Date(status.getParkingEndTime())));
                    holder.to.setText(to);
                    holder.stopLabel.setVisibility(View.VISIBLE);
                }

                // Example: actual_charge 2.50 and convenienceFee 0.25 give "2.75" before the
                // currency symbol is added.
                String price = Util.addCurrencySymbol(String.format("%.2f", status.actual_charge + status.convenienceFee));
                holder.price.setText(price);
                return convertView;
            }
        }
        return null;
    }

    private Set<Integer> selectedSessions = new LinkedHashSet<>();
    private boolean isSelectable;

    public boolean isSelectable() {
        return isSelectable;
    }

    /**
     * Switching selection on or off drops earlier picks and redraws every row so the checkboxes
     * appear or hide.
     */
    public void setSelectable(boolean selectable) {
        isSelectable = selectable;
        selectedSessions.clear();
        notifyDataSetChanged();
    }

    /**
     * Returns sessions in list order, not click order, keeping only those whose id is in the
     * selection set.
     */
    public ArrayList<CarStatus> getSelectedSession() {
        ArrayList<CarStatus> ss = new ArrayList<>();
        for (CarStatus item : sessions) {
            if (selectedSessions.contains(item.sessionsId)) {
                ss.add(item);
            }
        }

        return ss;
    }

    private class SessionHolder {
        ImageView icon;
        TextView car, from, to, price;
        CheckBox checkbox;
        View stopLabel;
    }
}
