/*
 * Feeds a list view with the user's reservations split under two generated headers: a "current"
 * header and the parked entries, then a "history" header and the rest. The constructor works out
 * where the header rows go, and getCount, getItemViewType and getItem all use that to map list
 * positions onto the backing list. getView turns each row into either a header TextView or a
 * reused reservation row. In selectable mode each row shows a checkbox, and checked PermitIds are
 * kept in a set that survives row recycling and is read back through getSelectedMyReservation.
 */
package com.belnenor.pangousa.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnenor.pangousa.R;
import com.belnenor.pangousa.model.MyReservation;
import com.belnenor.pangousa.utils.Util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

public class MyReservationAdapter extends ArrayAdapter<MyReservation> {


    /**
     * One formatter is shared by every instance; getView sets it to UTC right before each use, so
     * start and end times are always shown in UTC.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat(Util.getFormatDateTime(), Util.getLocaleDate());


    /**
     * The header view types sit next to TYPE_SESSION (0), so the three values 0 to 2 fit within
     * getViewTypeCount's 3.
     */
    private static final int HEADER_HISTORY = 1;
    private static final int HEADER_ACTIVE = 2;

    private static final int TYPE_SESSION = 0;
    /**
     * The value 1 is the one getView checks against getType() to choose the permit icon and
     * city/permit label.
     */
    private static final int MYR_TYPE_PERMIT = 1;
    private static final int MYR_TYPE_QR = 2;
    private static final int MYR_TYPE_LPR = 3;
    private static final int MYR_TYPE_QR_LPR = 4;

    private List<MyReservation> myReservations;
    /**
     * Index in myReservations of the first non-parked entry, or the list size when every entry is
     * parked; it stays -1 only for an empty list.
     */
    private int historyIndex = -1;
    /**
     * True only when the first entry is parked; the header layout treats everything before
     * historyIndex as current, so it relies on parked entries coming first.
     */
    private boolean hasActive;

    private boolean isSelectable;
    /**
     * PermitIds of checked rows in the order they were checked; getView restores each checkbox
     * from this set, so selections survive scrolling.
     */
    private Set<Integer> selectedMyReservations = new LinkedHashSet<>();

    private Drawable active;
    private Drawable past;

    private Drawable activePermit;
    private Drawable pastPermit;

    private int activeColore;
    private int pastColor;

    /**
     * The list is kept by reference, but the header positions are computed only here, so later
     * changes to the list do not move the headers.
     */
    public MyReservationAdapter(Context context, int resource, List<MyReservation> objects) {
        super(context, resource, objects);
        myReservations = objects;
        calculateHaders();

        Resources res = context.getResources();
        active = res.getDrawable(R.drawable.qr_text_on);
        past = res.getDrawable(R.drawable.qr_text_off);

        activePermit = res.getDrawable(R.drawable.pay_meter_icon);
        pastPermit = res.getDrawable(R.drawable.pay_meter_icon_off);

        activeColore = res.getColor(R.color.blue_text);
        pastColor = res.getColor(R.color.gray_pango);
    }


    private void calculateHaders() {
        if (myReservations.size() > 0) {
            if (myReservations.get(0).Parked)
                hasActive = true;
            for (int i = 0; i < myReservations.size(); i++) {
                if (!myReservations.get(i).Parked) {
                    historyIndex = i;
                    break;
                }
            }
            if (historyIndex == -1) {
                historyIndex = myReservations.size();
            }
        }
    }


    @Override
    public int getCount() {
        // One extra row for the history header, plus one for the current header when present; for
        // example 3 parked and 2 past entries give 5 + 2 = 7 rows.
        return myReservations.size() + (hasActive ? 2 : 1);
    }

    public int getViewTypeCount() {
        return 3;
    }

    public int getItemViewType(int position) {
        // Row 0 is always a header: "current" if something is parked, otherwise "history".
        if (position == 0) {
            return hasActive ? HEADER_ACTIVE : HEADER_HISTORY;
        }

        // With a current section, the history header comes right after the historyIndex parked
        // rows; for 3 parked entries that is position 4.
        if (hasActive && position == (1 + historyIndex)) {
            return HEADER_HISTORY;
        }

        return TYPE_SESSION;

    }

    @Override
    public MyReservation getItem(int position) {

        if (position == 0) {
            return null;
        }

        if (hasActive && position == (1 + historyIndex)) {
            return null;
        }


        // Subtract the headers above this position. With 3 parked entries, position 3 gives 3 - 1
        // = 2, and position 5 gives 5 - 1 - 1 = 3. With no current header and historyIndex 0,
        // position 1 gives 1 - 1 = 0.
        int adjustedPosition = position - (hasActive ? 1 : 0);
        if (position > historyIndex) {
            adjustedPosition -= 1;
        }
        // Keeps the index from going negative before indexing the list.
        adjustedPosition = Math.max(0, adjustedPosition);
        return myReservations.get(adjustedPosition);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int viewType = getItemViewType(position);
        MyReservationHolder holder;

        switch (viewType) {
            // Header rows are built fresh each time and ignore convertView; their distinct view
            // types keep them out of reservation-row recycling.
            case HEADER_HISTORY: {
                TextView divider = new TextView(getContext());
                divider.setText(R.string.history);
                AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
                divider.setLayoutParams(params);
                divider.setTextColor(getContext().getResources().getColor(R.color.gray_pango));
                divider.setBackgroundColor(getContext().getResources().getColor(R.color.silver));
                divider.setGravity(Gravity.CENTER);
                divider.setPadding(0, 10, 0, 10);
                return divider;
            }
            case HEADER_ACTIVE: {
                TextView text = new TextView(getContext());
                text.setText(R.string.current);
                AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
                text.setLayoutParams(params);
                text.setTextColor(getContext().getResources().getColor(R.color.white));
                text.setBackgroundColor(getContext().getResources().getColor(R.color.blue_text));
                text.setGravity(Gravity.CENTER);
                text.setPadding(0, 10, 0, 10);
                return text;
            }
            default:
                // Never null here, since both header positions are handled by the cases above.
                final MyReservation myReservation = getItem(position);
                final int txtColor = myReservation.Parked ? activeColore : pastColor;
                if (convertView == null) {
                    convertView = View.inflate(getContext(), R.layout.list_item_my_reservation, null);
                    holder = new MyReservationHolder();
                    holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                    holder.tvCityZone = (TextView) convertView.findViewById(R.id.tvCityZone);
                    holder.from = (TextView) convertView.findViewById(R.id.from);
                    holder.to = (TextView) convertView.findViewById(R.id.to);
                    holder.stopLabel = convertView.findViewById(R.id.tv_city);
                    holder.price = (TextView) convertView.findViewById(R.id.price);
                    holder.tvPlate = (TextView) convertView.findViewById(R.id.tvPlate);
                    holder.viewSpaceNumber = convertView.findViewById(R.id.viewSpaceNumber);
                    holder.tvSpaceNumberText = (TextView) convertView.findViewById(R.id.tvSpaceNumberText);
                    holder.tvSpaceNumberValue = (TextView) convertView.findViewById(R.id.tvSpaceNumberValue);
                    holder.checkbox = (CheckBox) convertView.findViewById(R.id.checkbox);
                    holder.editIcon = (ImageView) convertView.findViewById(R.id.editIcon);
                    // The listener is attached once per inflated row and reads the tag at click
                    // time, so it acts on whichever PermitId the row currently shows.
                    holder.checkbox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (((CheckBox) v).isChecked()) {
                                selectedMyReservations.add((Integer) v.getTag());
                            } else {
                                selectedMyReservations.remove((Integer) v.getTag());
                            }
                        }
                    });
                    convertView.setTag(holder);
                } else {
                    holder = (MyReservationHolder) convertView.getTag();
                }

                holder.icon.setImageDrawable(myReservation.Parked ? active : past);

                if (isSelectable) {
                    holder.checkbox.setVisibility(View.VISIBLE);
                    // The tag is set before setChecked. setChecked does not fire the click
                    // listener, so restoring the state does not change the selection set.
                    holder.checkbox.setTag(myReservation.PermitId);
                    holder.checkbox.setChecked(selectedMyReservations.contains(myReservation.PermitId));
                } else {
                    holder.checkbox.setVisibility(View.GONE);
                }
                holder.tvCityZone.setTextColor(txtColor);
                holder.from.setTextColor(txtColor);
                holder.to.setTextColor(txtColor);

                holder.price.setTextColor(txtColor);
                holder.tvPlate.setTextColor(txtColor);

                holder.tvSpaceNumberValue.setTextColor(txtColor);

                holder.tvPlate.setText(myReservation.getPlateNumber());

                holder.tvCityZone.setText(myReservation.ZoneName);

                holder.tvSpaceNumberText.setText(getContext().getString(R.string.space_number) + ":");
                // Both the value and its surrounding view depend on the pool space number: an
                // empty number hides the whole space-number block.
                holder.tvSpaceNumberValue.setText(TextUtils.isEmpty(myReservation.getPoolSpaceNumber()) ? "" : myReservation.getPoolSpaceNumber());
                holder.viewSpaceNumber.setVisibility(TextUtils.isEmpty(myReservation.getPoolSpaceNumber()) ? View.GONE : View.VISIBLE);

                // Without a plate, the plate field shows the zone name instead and the separate
                // zone field is hidden to avoid showing it twice.
                if (TextUtils.isEmpty(myReservation.getPlateNumber())) {
                    holder.tvPlate.setText(myReservation.ZoneName);
                    holder.tvCityZone.setVisibility(View.GONE);
                } else {
                    holder.tvCityZone.setVisibility(View.VISIBLE);
                }

                // This price is replaced further down by the total that includes fees and VAT.
                holder.price.setText(Util.addCurrencySymbol(String.format("%.2f", myReservation.Amount)));

                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                holder.from.setText((dateFormat.format(new Date(myReservation.getStart())).toUpperCase()));
                holder.to.setText(dateFormat.format(new Date(myReservation.getEnd())).toUpperCase());
                holder.stopLabel.setVisibility(View.VISIBLE);
                // Editing is offered only for parked reservations that allow at least one of plate
                // edit, auto-renew or a modify request.
                if ((myReservation.isEditPlate() || myReservation.isAutoRenew() || myReservation.AllowModifyRequest) && myReservation.isParked()) {
                    holder.editIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.editIcon.setVisibility(View.GONE);
                }

                // Permit-type reservations swap in the meter icon and show "city, permit name" in
                // place of the zone name.
                if (myReservation.getType() == 1) {
                    holder.icon.setImageDrawable(myReservation.Parked ? activePermit : pastPermit);
                    holder.tvCityZone.setText(myReservation.getCity() + ", " + myReservation.getPermitName());
                }

                // The final price text is the sum of amount, convenience fee and VAT, to two
                // decimals; for example 10.00 + 0.35 + 1.50 gives "11.85" before the currency
                // symbol is added.
                holder.price.setText(Util.addCurrencySymbol(String.format("%.2f", myReservation.Amount + myReservation.getConvFee() + myReservation.getVAT())));

                break;
        }
        return convertView;
    }


    private class MyReservationHolder {
        ImageView icon;
        TextView tvCityZone;
        TextView from;
        TextView to;
        TextView price;
        View stopLabel;
        TextView tvPlate;
        View viewSpaceNumber;
        TextView tvSpaceNumberText;
        TextView tvSpaceNumberValue;
        CheckBox checkbox;
        ImageView editIcon;
    }

    public boolean isSelectable() {
        return isSelectable;
    }

    /**
     * Switching mode clears all selections and redraws, so checkboxes never carry over between
     * modes.
     */
    public void setSelectable(boolean selectable) {
        isSelectable = selectable;
        selectedMyReservations.clear();
        notifyDataSetChanged();
    }

    /**
     * Returns the checked PermitIds in the order they were first checked.
     */
    public Integer[] getSelectedMyReservation() {
        return selectedMyReservations.toArray(new Integer[selectedMyReservations.size()]);
    }
}
