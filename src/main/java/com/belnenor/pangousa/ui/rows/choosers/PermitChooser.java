/*
 * Replaces PangoChooser's child view for Zone items with a permit row made of from and to buttons
 * with title labels, plus monthly-payment and auto-renew sections. These widgets are public fields
 * that owning screens set directly. The constructor reads the shared PangoChooser flags, lets the
 * shown text wrap onto several lines, colours it orange when isChooser is set, and then attaches
 * the row. The methods below change only the from and to buttons and their labels.
 */
package com.belnenor.pangousa.ui.rows.choosers;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belnenor.pangousa.R;
import com.belnenor.pangousa.model.Zone;
import com.belnenor.pangousa.ui.buttons.PangoButton;

public class PermitChooser extends PangoChooser<Zone> {

  /**
   * Each field is looked up from ui_permit_row in the constructor and is null until then.
   */
  public PangoButton fromBtn, toBtn;
  public TextView titleButtonFrom, titleButtonTo;
  public LinearLayout monthlyPayment, autorenew;
  public PangoButton checkMonthlyPayment, checkAutoRenew;
  public TextView txtMonthly, txtAutorenew, tvAutorenew;

  public PermitChooser(Context ctx) {
    this(ctx, null);
  }

  public PermitChooser(Context ctx, AttributeSet attrs) {
    this(ctx, attrs, 0);
  }

  public PermitChooser(Context ctx, AttributeSet attrs, int defStyleAttr) {
    this(ctx, attrs, defStyleAttr, 0);
  }

  /**
   * Read from the PangoChooser attributes in the constructor but not used elsewhere in this class.
   */
  private boolean editable;
  private boolean removable;
  private boolean filterable;
  private boolean selectable;
  private boolean appendable;
  private String textHintFilter;
  private boolean isChooser;
  private boolean showOk;
  private Context ctx;

  public PermitChooser(final Context ctx, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(ctx, attrs, defStyleAttr, defStyleRes);
    this.ctx = ctx;
    View view = View.inflate(ctx, R.layout.ui_permit_row, null);

    // Points the superclass's appendRow field at the container inside this permit layout.
    appendRow = (ViewGroup) view.findViewById(R.id.appendRow);

    fromBtn = (PangoButton) view.findViewById(R.id.fromBtn);
    toBtn = (PangoButton) view.findViewById(R.id.toBtn);
    titleButtonFrom = (TextView) view.findViewById(R.id.titleButtonFrom);
    titleButtonTo = (TextView) view.findViewById(R.id.titleButtonTo);
    monthlyPayment = (LinearLayout) view.findViewById(R.id.monthlyPayment);
    autorenew = (LinearLayout) view.findViewById(R.id.autorenew);
    checkMonthlyPayment = (PangoButton) view.findViewById(R.id.checkMonthlyPayment);
    checkAutoRenew = (PangoButton) view.findViewById(R.id.checkAutoRenew);
    txtMonthly = (TextView) view.findViewById(R.id.txtMonthly);
    txtAutorenew = (TextView) view.findViewById(R.id.txtAutorenew);
    tvAutorenew = (TextView) view.findViewById(R.id.tvAutorenew);

    final TypedArray ta = ctx.getTheme().obtainStyledAttributes(attrs, R.styleable.PangoChooser, 0, 0);
    try {
      this.editable = ta.getBoolean(R.styleable.PangoChooser_editable, false);
      this.removable = ta.getBoolean(R.styleable.PangoChooser_removable, false);
      this.filterable = ta.getBoolean(R.styleable.PangoChooser_filterable, true);
      this.selectable = ta.getBoolean(R.styleable.PangoChooser_selectable, true);
      this.appendable = ta.getBoolean(R.styleable.PangoChooser_appendable, false);
      this.isChooser = ta.getBoolean(R.styleable.PangoChooser_isChooser, true);
      this.showOk = ta.getBoolean(R.styleable.PangoChooser_showOk, false);
      textHintFilter = ta.getString(R.styleable.PangoChooser_textHintFilter);
      // Turns off single-line mode so the chosen text can wrap onto more than one line.
      textEditable.setSingleLine(false);
      if (isChooser) textEditable.setTextColor(getResources().getColor(R.color.orange_pango));
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      ta.recycle();
    }

    setChildView(view);

    // As in the other choosers, only selectable rows get the 1:2 proportion.
    if (selectable)
      setRowProportion(1, 2);
  }


  /**
   * Updates both setEnable and the isTouchable field on both buttons. The one-sided methods below
   * do the same for a single button.
   */
  public void enableButtons(boolean isTouchable) {
    fromBtn.setEnable (isTouchable);
    toBtn.setEnable (isTouchable);
    fromBtn.isTouchable = isTouchable;
    toBtn.isTouchable = isTouchable;
  }

  public void enableButtonFrom(boolean isTouchable) {
    fromBtn.setEnable (isTouchable);
    fromBtn.isTouchable = isTouchable;
  }

  public void enableButtonTo(boolean isTouchable) {
    toBtn.setEnable (isTouchable);
    toBtn.isTouchable = isTouchable;
  }

  /**
   * Sets the text drawn on the button itself. The setTextTitle methods below set the separate
   * label views.
   */
  public void setTextBtnFrom(String textBtn) {
    fromBtn.setTextButton(textBtn);
  }

  public void setTextBtnTo(String textBtn) {
    toBtn.setTextButton(textBtn);
  }

  public void setTextTitleBtnFrom(String textBtn) {
    titleButtonFrom.setText(textBtn);
  }

  public void setTextTitleBtnTo(String textBtn) {
    titleButtonTo.setText(textBtn);
  }
 
}
