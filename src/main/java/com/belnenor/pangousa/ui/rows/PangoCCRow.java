package com.belnenor.pangousa.ui.rows;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;

/**
 * Card number row: a number made of digits and spaces is regrouped by four as it is typed, e.g.
 * "4111111111111111" shows as "4111 1111 1111 1111". Other text, such as the saved-card
 * placeholder, is left as it is.
 */
public class PangoCCRow extends PangoRow {

    public PangoCCRow(Context context) {
        this(context, null);
    }

    public PangoCCRow(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PangoCCRow(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public PangoCCRow(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        // A number field would filter out the spaces; this one takes digits and spaces and keeps
        // the numeric keyboard.
        textEditable.setKeyListener(DigitsKeyListener.getInstance("0123456789 "));
        textEditable.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        textEditable.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String digits = s.toString().replace(" ", "");
                if (!digits.matches("\\d*")) return;
                String grouped = digits.replaceAll("(\\d{4})(?=\\d)", "$1 ");
                // The replace fires this watcher again, which then finds nothing to change.
                if (!grouped.equals(s.toString())) s.replace(0, s.length(), grouped);
            }
        });
    }
}
