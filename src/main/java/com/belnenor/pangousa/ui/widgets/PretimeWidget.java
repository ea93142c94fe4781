/*
 * Builds a horizontal picker of parking durations for a zone and keeps three index-aligned lists
 * behind it: display strings, minutes and cumulative prices. setZoneForPickers clears everything,
 * then fills the lists from a permit or from the zone's rates in order, and passes the chosen
 * minutes to the shared SelectTimeFragment instance. Caption labels record the index where their
 * section begins, and refreshLabels shows the label covering the current item. Hover callbacks and
 * getDuration read minutes by picker index, so the lists must stay in step with the picker's
 * values.
 */
package com.belnenor.pangousa.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belnenor.pangousa.R;
import com.belnenor.pangousa.fragments.SelectTimeFragment;
import com.belnenor.pangousa.model.PermitZone;
import com.belnenor.pangousa.model.Rate;
import com.belnenor.pangousa.model.Zone;
import com.belnenor.pangousa.utils.BelnenorLogCat;
import com.belnenor.pangousa.utils.Util;

import java.util.ArrayList;
import java.util.List;

public class PretimeWidget extends LinearLayout implements
		HorizontalPicker.onItemHoveredListener {

	private HorizontalPicker picker;
	private ViewGroup extendContainer;
	/**
	 * Entry i of values, times and prices all describe picker item i.
	 */
	private List<String> values = new ArrayList<String>();
	private List<Integer> times = new ArrayList<Integer>();
	private List<Double> prices = new ArrayList<Double>();
	/**
	 * Each label's tag holds the values index at which its section begins.
	 */
	private List<TextView> extendLabels = new ArrayList<TextView>();
	private Context ctx;

	public PretimeWidget(Context context) {
		this(context, null);
		ctx = context;
	}

	public PretimeWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.ctx = context;

		setOrientation(VERTICAL);
		View view = inflate(context, R.layout.ui_pretime_widget, this);
		picker = (HorizontalPicker) view.findViewById(R.id.horizontalPicker);
		extendContainer = (ViewGroup) view.findViewById(R.id.extend_container);

		picker.setOverScrollMode(View.OVER_SCROLL_NEVER);
		picker.setonItemHoveredListener(this);
	}

	public void setZoneForPickers(Zone zone) {
		picker.setSelectedItem(0);
		for (TextView label : extendLabels) {
			extendContainer.removeView(label);
		}
		extendLabels.clear();

		prices.clear();
		values.clear();
		times.clear();
		picker.setVisibility(VISIBLE);
		int selectedItem = 0;
		if (zone.isPermit() && zone.permit != null) {
			PermitZone permit = zone.permit;
			// The label is added before populating, so its tag equals the index of this section's
			// first value.
			addLabel(
					(permit.getPeriod_units() == 'M') ? ctx
							.getString(R.string.months) : ctx
							.getString(R.string.days), values.size());
			populateFromPermit(permit);
			picker.setValues(values.toArray(new String[values.size()]));

			// Picks the first offered time not below minutesByCollection, or 0 if every time is
			// smaller.
			if (times != null && times.size() > 0) {
				selectedItem = getTimeIndexByMinutes(SelectTimeFragment
						.getInstance().minutesByCollection);
			}
			if (!times.isEmpty()) {
				SelectTimeFragment.getInstance()
						.setParkingTime(times.get(selectedItem));
			}
			refreshLabels(selectedItem);

		} else if (!zone.rates.isEmpty()) {

			// Rates are chained: each call continues from the last minutes and price of the
			// previous rate, so totals are cumulative.
			for (int i = 0; i < zone.rates.size(); i++) {
				Rate rate = zone.rates.get(i);
				addLabel(zone.rates.get(i).message, values.size());
				populateFromRate(rate);
			}
			picker.setValues(values.toArray(new String[values.size()]));
			if (times != null && times.size() > 0) {
				selectedItem = getTimeIndexByMinutes(SelectTimeFragment
						.getInstance().minutesByCollection);
			}

			int showDefault = SelectTimeFragment.getInstance().showDefaultPreselectValue;
			int minutesByCollection = SelectTimeFragment.getInstance().minutesByCollection;
			try {
				// showDefault is kept only if it is one of the offered times; a zero or unmatched
				// value becomes the first time.
				if (showDefault > 0 && times != null && times.size() > 0
						&& times.contains(showDefault)) {
					// preset value is one of the offered times
				} else if (showDefault == 0 && times != null && times.size() > 0) {
					showDefault = times.get(0);
				} else if (times != null && times.size() > 0
						&& !times.contains(showDefault)) {
					showDefault = times.get(0);
				}

				// to set one value
				if (times != null && times.size() == 1) {
					minutesByCollection = times.get(0);
					showDefault = minutesByCollection;
				}
				// A zero minutesByCollection falls back to the resolved default before being
				// written back to the fragment.
				if (minutesByCollection == 0) {
					minutesByCollection = showDefault;
				}
			} catch (Exception e) {
				BelnenorLogCat.v("Pango", e.toString());
			}
			SelectTimeFragment.getInstance().showDefaultPreselectValue = showDefault;
			SelectTimeFragment.getInstance().minutesByCollection = minutesByCollection;
			SelectTimeFragment.getInstance().setParkingTime(
					minutesByCollection);
			refreshLabels(selectedItem);

		} else {
			// Neither a permit nor rates leaves the lists empty, so getDuration returns 0.
			picker.setVisibility(GONE);
		}
	}

	private void populateFromRate(Rate rate) {
		int minsPast = times.isEmpty() ? 0 : times.get(times.size() - 1);
		double priceAddition = prices.isEmpty() ? 0 : prices
				.get(prices.size() - 1);
		// Each loop step adds minsUp minutes and one price_per_unit. For example, charge_unit 900
		// gives minsUp 15, and duration 60 runs four steps reaching 15, 30, 45 and 60.
		int minsUp = rate.charge_unit / 60;
		int parkingLimit = minsPast + rate.parkingLimitMin;
		for (int i = rate.duration; i > 0; i = i - minsUp) {
			priceAddition += rate.price_per_unit;
			minsPast += minsUp;
			// Steps below the limit still add to the price but are not offered. With
			// parkingLimitMin 30 from a start of 0, only 30, 45 and 60 are added, priced at 2, 3
			// and 4 units.
			if (minsPast >= parkingLimit) {
				values.add(format(minsPast));
				times.add(minsPast);
				prices.add(priceAddition);
			}
		}
	}

	private void populateFromPermit(PermitZone permit) {
		int period_length = permit.getPeriod_length();
		for (int minutes = permit.getPeriod_start(); minutes <= permit
				.getMax_periods(); minutes = minutes + period_length) {
			double priceIncrease;
			if (permit.isConvenience_fee_percent()) {
				// The percent fee scales the whole price. For example, a fee of 0.1, price 2 and 3
				// periods give 1.1 × 6 = 6.6, rounded to 2 decimals.
				priceIncrease = Util.round((permit.getConvenience_fee_percent() + 1.0f)
						* (permit.getPrice() * minutes), 2);
			} else {
				priceIncrease = Util.round(permit.getConvenience_fee()
						+ permit.getPrice() * minutes, 2);
			}

			if (minutes <= permit.getMax_periods()) {
				values.add("" + minutes);
				times.add(minutes);
				prices.add(priceIncrease);
			}
		}
	}

	private void addLabel(CharSequence text, int position) {
		TextView label = new TextView(getContext());
		label.setText(text);
		label.setVisibility(GONE);
		label.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		label.setGravity(Gravity.CENTER);
		label.setTextColor(getResources().getColor(R.color.gray_pango));
		label.setTag(position);
		extendLabels.add(label);
		extendContainer.addView(label);
	}

	public List<Integer> getTimes() {
		return times;
	}

	public List<Double> getPrices() {
		return prices;
	}

	/**
	 * Under 24 hours this gives H:MM, so 75 becomes "1:15". Otherwise it gives whole days, so 1500
	 * minutes (25 h) becomes "1d".
	 */
	private String format(int mins) {
		int h = mins / 60;
		int m = mins % 60;
		String strMin = String.valueOf(m);
		if (m < 10) {
			strMin = "0" + m;
		}
		if (h < 24) {
			return h + ":" + strMin;
		} else {
			return (h / 24) + "d";
		}
	}

	@Override
	public void onItemHovered(int position) {
		refreshLabels(position);
		// The hovered position indexes times directly, which relies on the picker holding exactly
		// the values list.
		SelectTimeFragment.getInstance().setParkingTime(times.get(position));
	}

	private void refreshLabels(int position) {
		boolean found = false;
		// Scans from the last label backwards and shows only the first one whose start index is
		// not above position. With tags 0 and 4, position 5 shows the second label and position 2
		// shows the first.
		for (int i = extendLabels.size() - 1; i >= 0; i--) {
			if (!found
					&& position >= (Integer) extendLabels.get(i).getTag()) {
				extendLabels.get(i).setVisibility(VISIBLE);
				found = true;
			} else {
				extendLabels.get(i).setVisibility(GONE);
			}
		}
	}

	public int getDuration() {
		if (times.isEmpty()) {
			return 0;
		}
		return times.get(picker.getSelectedItem());
	}

	public void setSeletedDefaultTime(int minutes) {
		int pos = 0;
		for (int i = 0; i < times.size(); i++) {
			// Selects the first time at or above the requested minutes; if none is that large,
			// item 0 stays selected.
			if (minutes <= times.get(i)) {
				pos = i;
				break;
			}
		}
		picker.setSelectedItem(pos);
	}

	/**
	 * Returns the index of the first time not below the given minutes, or 0.
	 */
	public int getTimeIndexByMinutes(int minutes) {
		int pos = 0;
		for (int i = 0; i < times.size(); i++) {
			if (minutes <= times.get(i)) {
				pos = i;
				break;
			}
		}
		return pos;
	}
}
