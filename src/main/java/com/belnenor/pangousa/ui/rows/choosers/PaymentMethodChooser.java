/*
 * Gives PangoChooser a PaymentMethod item type and fills its append row with an "add payment
 * method" entry.
 */
package com.belnenor.pangousa.ui.rows.choosers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnenor.pangousa.R;
import com.belnenor.pangousa.model.PaymentMethod;

/**
 * Chooser for payment methods with a row to add a new one.
 */
public class PaymentMethodChooser extends PangoChooser<PaymentMethod> {
  public PaymentMethodChooser(Context ctx) {
    this(ctx, null);
  }

  public PaymentMethodChooser(Context ctx, AttributeSet attrs) {
    this(ctx, attrs, 0);
  }

  public PaymentMethodChooser(Context ctx, AttributeSet attrs, int defStyleAttr) {
    this(ctx, attrs, defStyleAttr, 0);
  }

  public PaymentMethodChooser(Context ctx, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(ctx, attrs, defStyleAttr, defStyleRes);
  }

  protected void getAppendableView(ViewGroup v) {
    // Inflating with v as the root attaches the row to v and returns v. The click listener set
    // below therefore covers the whole append container.
    View newView = View.inflate(getContext(), R.layout.ui_chooser_append_row, v);
    TextView textView = (TextView) newView.findViewById(R.id.text);
    ImageView imageView = (ImageView) newView.findViewById(R.id.add);
    textView.setText(R.string.add_payment_method);
    // Clicks go to the inherited addListener.
    newView.setOnClickListener(addListener);
  }
}
