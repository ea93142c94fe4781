/*
 * Row that stores a State, shows its name, and on a click opens the country/state picker seeded
 * with the current state's country and short name. A pick updates the stored state and the text
 * first, then reaches the optional listener, so that listener already sees the new value through
 * getState.
 */
package com.belnenor.pangousa.ui.rows;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.belnenor.pangousa.R;
import com.belnenor.pangousa.model.State;
import com.belnenor.pangousa.utils.AlertUtil;

/**
 * Read-only row holding a country and state; a click opens the country/state picker and the
 * picked state's name is shown.
 */
public class PangoCountryStateRow extends PangoRow implements View.OnClickListener {

    private State state;
    private AlertUtil.OnCountryStateSelectedListener listener;

    public PangoCountryStateRow(Context context) {
        this(context, null);
    }

    public PangoCountryStateRow(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PangoCountryStateRow(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public PangoCountryStateRow(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        // Read-only, so the field takes no taps and the row's onClick receives them.
        setEditable(false);
        setOnClickListener(this);
    }

    public void setState(State state) {
        this.state = state;
        // A null state clears the text rather than leaving the previous name showing.
        setText(state != null ? state.getStateName() : "");
    }

    public State getState() {
        return state;
    }

    public void setOnCountryStateSelectedListener(AlertUtil.OnCountryStateSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // setState with a non-null state has to come before the first click, because the picker is
        // seeded from that state's country id and short name.
        AlertUtil.showCountryStatePickerDialog(getContext(), getTitle(), R.string.ok, state.getCountryID(), state.getStateShortName(),
                new AlertUtil.OnCountryStateSelectedListener() {
                    @Override
                    public void onCountryStateSelected(State selected) {
                        setState(selected);
                        if (listener != null) listener.onCountryStateSelected(selected);
                    }
                });
    }
}
