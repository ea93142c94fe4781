/*
 * Compound, checkable button view that inflates ui_pango_button and shows an image, a text, an
 * optional legend and title, or a progress bar while loading. Styled attributes supply its
 * drawables, colors and texts in the constructor. Every setter that changes visible state then
 * calls refresh, which rebuilds visibility, text, drawable and colors from the fields. Touches are
 * taken on the inner container: onTouch tracks a pressed flag inside a padded hit area and, on
 * release, toggles checked if checkable and calls the stored listener instead of the standard View
 * click path.
 */
package com.belnenor.pangousa.ui.buttons;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belnenor.pangousa.R;
import com.belnenor.pangousa.utils.BelnenorLogCat;

public class PangoButton extends LinearLayout implements View.OnTouchListener,
		Checkable {

	protected TextView titleTextView;
	protected boolean loading;
	protected boolean checked;
	protected TextView textTextview;
	protected boolean checkable;
	protected TextView legendTextview;
	/**
	 * Whether text, legend and title are shown outside loading; setEnable also changes it.
	 */
	public boolean isShow = true;
	/**
	 * Separate from View.isEnabled(): this flag only drives alpha and isShow through setEnable and
	 * does not block touches.
	 */
	public boolean isEnable = true;
	/**
	 * When false, touch events still update pressed and checked but do not trigger a refresh.
	 */
	public boolean isTouchable = true;

	/**
	 * True while a finger is down inside buttonBoundaries; refresh combines it with checked to
	 * preview a toggle.
	 */
	protected boolean pressed;
	protected ImageView imageButton;
	protected ProgressBar progressBar;
	protected View container;
	/**
	 * Hit area in this layout's coordinates, set on ACTION_DOWN and cleared on release or cancel;
	 * null means no press is being tracked.
	 */
	protected RectF buttonBoundaries;
	protected OnClickListener listener;
	protected Drawable enabledDrawable;
	protected Drawable disabledDrawable;
	protected Drawable pressedDrawable;
	protected Drawable checkedDrawable;
	protected Drawable uncheckedDrawable;
	public int enabledColor;
	public int disabledColor;
	public int defaultColor;
	public int defaultTextColor;
	public int pressedTextColor;
	public String text;
	public String legend;
	public String title;
	/**
	 * Extra pixels added on every side of the hit area beyond this view's own padding.
	 */
	public int areaPadding;

	public PangoButton(Context context) {
		this(context, null);
	}

	public PangoButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PangoButton(Context context, AttributeSet attrs, int defStyle) {
		this(context, attrs, defStyle, 0);
	}

	/**
	 * defStyle and defStyleRes are not used: super receives only attrs, and attributes are read
	 * with 0 for both defaults. An exception while reading attributes is printed, construction
	 * continues with the fields already set, and the array is recycled either way.
	 */
	public PangoButton(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs);

		try {
			TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.PangoButton, 0, 0);
			boolean fitXY = false;
			try {
				legend = a.getString(6);
				text = a.getString(10);
				title = a.getString(11);
				checkable = a.getBoolean(0, false);
				enabledDrawable = a.getDrawable(3);
				disabledDrawable = a.getDrawable(2);
				checkedDrawable = a.getDrawable(1);
				uncheckedDrawable = a.getDrawable(12);
				pressedDrawable = a.getDrawable(8);
				areaPadding = a.getDimensionPixelSize(7, 0);
				fitXY = a.getBoolean(5, false);
				// Color attributes are resource ids resolved to color ints, with white as the
				// fallback; defaultTextColor and defaultColor read the same attribute.
				pressedTextColor = getResources().getColor(a.getResourceId(9, R.color.white));
				defaultTextColor = getResources().getColor(a.getResourceId(4, R.color.white));
				defaultColor = enabledColor = getResources().getColor(a.getResourceId(4, R.color.white));
			} catch (Exception exception) {
				exception.printStackTrace();
			} finally {
				a.recycle();
			}

			// Without a disabled drawable, the unchecked drawable is shown when the view is
			// disabled.
			if (disabledDrawable == null) {
				disabledDrawable = uncheckedDrawable;
			}
			setOrientation(LinearLayout.VERTICAL);
			setGravity(Gravity.CENTER_HORIZONTAL);
			if(defaultColor == -1){
				defaultColor = enabledColor = getResources().getColor(R.color.orange_pango);
			}
			disabledColor = getResources().getColor(R.color.gray_pango);

			View view = inflate(getContext(), R.layout.ui_pango_button, this);
			legendTextview = (TextView) view.findViewById(R.id.legend);
			textTextview = (TextView) view.findViewById(R.id.text);
			progressBar = (ProgressBar) view.findViewById(R.id.progress);
			imageButton = (ImageView) view.findViewById(R.id.button);
			container = view.findViewById(R.id.container);
			titleTextView = (TextView) view.findViewById(R.id.titleButton);

			if (fitXY) {
				imageButton.setScaleType(ImageView.ScaleType.FIT_XY);
			}

			// Only the container receives touches, so event coordinates in onTouch are relative to
			// the container.
			container.setOnTouchListener(this);

		} catch (Exception exception) {
			BelnenorLogCat.v("Pango", exception.toString());
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The constructor never calls refresh, so attribute values reach the child views here at
		// the latest.
		refresh();
	}

	protected void refresh() {
		// While loading, every child except the progress bar is hidden.
		if (isLoading()) {
			progressBar.setVisibility(View.VISIBLE);
			imageButton.setVisibility(View.GONE);
			textTextview.setVisibility(View.GONE);
			legendTextview.setVisibility(View.GONE);
			titleTextView.setVisibility(View.GONE);
		} else {
			progressBar.setVisibility(View.GONE);
			imageButton.setVisibility(View.VISIBLE);
			if (isShow) {
				textTextview.setVisibility(View.VISIBLE);
				legendTextview.setVisibility(TextUtils.isEmpty(legend) ? View.GONE
						: View.VISIBLE);
				titleTextView.setVisibility(TextUtils.isEmpty(title) ? View.GONE
						: View.VISIBLE);
			} else {
				textTextview.setVisibility(View.INVISIBLE);
				legendTextview
						.setVisibility(View.INVISIBLE);
				titleTextView
				.setVisibility(View.INVISIBLE);
			}
			legendTextview
					.setVisibility(TextUtils.isEmpty(legend) ? View.GONE
							: View.VISIBLE);
			titleTextView.setVisibility(TextUtils.isEmpty(title) ? View.GONE
					: View.VISIBLE);
			textTextview.setText(text);
			legendTextview.setText(legend);
			titleTextView.setText(title);
			// This checks View.isEnabled(), set through setEnabled, not the isEnable field.
			if (!isEnabled()) {
				imageButton.setImageDrawable(disabledDrawable);
			} else {
				if (checkable) {
					// checked XOR pressed shows the state a release would produce: unchecked and
					// pressed shows checkedDrawable with enabledColor, while checked and pressed
					// shows uncheckedDrawable with disabledColor.
					imageButton
							.setImageDrawable(checked ^ pressed ? checkedDrawable
									: uncheckedDrawable);
					legendTextview.setTextColor(checked ^ pressed ? enabledColor
							: disabledColor);
					titleTextView.setTextColor(checked ^ pressed ? enabledColor
							: disabledColor);

				} else {
					if (pressed) {
						// Without a pressed drawable, the image keeps what a previous refresh set,
						// normally enabledDrawable.
						if (pressedDrawable != null) {
							imageButton.setImageDrawable(pressedDrawable);
						}
						legendTextview.setTextColor(enabledColor);
						textTextview.setTextColor(pressedTextColor);
						titleTextView.setTextColor(pressedTextColor);
						
					} else {
						imageButton.setImageDrawable(enabledDrawable);
						legendTextview.setTextColor(defaultColor);
						textTextview.setTextColor(defaultTextColor);
						titleTextView.setTextColor(defaultTextColor);
					}
				}
			}
		}
	}

	@Override
	public void setOnClickListener(OnClickListener listener) {
		this.listener = listener;
	}

	/**
	 * Events are ignored while disabled or loading, but true is still returned, so the container
	 * consumes every touch; consuming ACTION_DOWN is what lets later MOVE and UP events arrive
	 * here.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (isEnabled() && !isLoading()) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_MOVE:
				if (buttonBoundaries != null) {
					// Sliding outside the hit area clears pressed, so a release there does not
					// click; sliding back in sets it again.
					pressed = buttonBoundaries.contains(container.getLeft()
							+ (int) event.getX(), container.getTop()
							+ (int) event.getY());
				}
				break;
			case MotionEvent.ACTION_DOWN:
				// Container-relative event coordinates are shifted by the container's left and top
				// into this layout, and the rectangle is the container widened by this view's
				// padding plus areaPadding. Example: container left 20, paddingLeft 10 and
				// areaPadding 5 give a left edge of 5, and a touch at x 3 on the container maps to
				// 23, which is inside.
				buttonBoundaries = new RectF(container.getLeft()
						- getPaddingLeft() - areaPadding, container.getTop()
						- getPaddingTop() - areaPadding, container.getRight()
						+ getPaddingRight() + areaPadding,
						container.getBottom() + getPaddingBottom()
								+ areaPadding);
				if (buttonBoundaries.contains(container.getLeft()
						+ (int) event.getX(), container.getTop()
						+ (int) event.getY())) {
					pressed = true;
				} else {
					buttonBoundaries = null;
				}
				break;
			case MotionEvent.ACTION_UP:
				if (pressed) {
					// checked is flipped before the listener runs, so the listener sees the new
					// state.
					if (checkable) {
						checked = !checked;
					}
					if (listener != null) {
						listener.onClick(this);
					}
					pressed = false;
					buttonBoundaries = null;
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				pressed = false;
				buttonBoundaries = null;
				break;
			}
			// With isTouchable false, pressed and checked still change here, but the views are not
			// redrawn until another refresh.
			if (isTouchable)
				refresh();
		}
		
		return true;
	}

	@Override
	public void setChecked(boolean checked) {
		// Ignored unless the button is checkable; toggle also goes through this method.
		if (checkable) {
			this.checked = checked;
			refresh();
		}
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public void toggle() {
		setChecked(!checked);
	}

	public boolean isCheckable() {
		return checkable;
	}

	public void setCheckable(boolean checkable) {
		this.checkable = checkable;
		refresh();
	}

	public boolean isLoading() {
		return loading;
	}

	public void setLoading(boolean loading) {
		this.loading = loading;
		refresh();
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		refresh();
	}
	
	public void showTextOnButton(boolean isShow) {
		this.isShow = isShow;
		refresh();
	}

	public String getLegend() {
		return legend;
	}

	public void setLegend(String legend) {
		this.legend = legend;
		refresh();
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
		refresh();
	}

	public void setEnabledDrawable(Drawable enabledDrawable) {
		this.enabledDrawable = enabledDrawable;
		refresh();
	}

	public void setEnabledColor(int enabledColor) {
		this.enabledColor = enabledColor;
		refresh();
	}

	public void setDisabledDrawable(Drawable disabledDrawable) {
		this.disabledDrawable = disabledDrawable;
		refresh();
	}

	public void setDisabledColor(int disabledColor) {
		this.disabledColor = disabledColor;
		refresh();
	}
	
	public Drawable getCheckedDrawable() {
		return checkedDrawable;
	}

	/**
	 * Unlike most setters, this does not call refresh, so the new drawable appears on the next
	 * refresh.
	 */
	public void setCheckedDrawable(Drawable checkedDrawable) {
		this.checkedDrawable = checkedDrawable;
	}

	public Drawable getUncheckedDrawable() {
		return uncheckedDrawable;
	}

	/**
	 * Also takes effect only at the next refresh.
	 */
	public void setUncheckedDrawable(Drawable uncheckedDrawable) {
		this.uncheckedDrawable = uncheckedDrawable;
	}

	@SuppressLint("NewApi")
	public void setEnable(boolean isEnable) {
		this.isEnable = isEnable;
		if (isEnable) {
			setAlpha(1);
			textTextview.setVisibility(View.VISIBLE);
			titleTextView.setVisibility(View.VISIBLE);
			isShow = true;
		} else {
			setAlpha((float) 0.4);
			textTextview.setVisibility(View.INVISIBLE);
			titleTextView.setVisibility(View.INVISIBLE);
			isShow = false;
		}
		refresh();
	}
	
	public boolean isEnable() {
		return isEnable;
	}

	public void setTitle(String title) {
		this.title = title;
		refresh();
	}
	
	public void setLegendTypace(int style) {
		// Keeps the current typeface family and applies the given style to it.
		legendTextview.setTypeface(legendTextview.getTypeface(), style);
	}

	public void setTextTypace(Typeface typeface) {
		textTextview.setTypeface(typeface);
	}
	
	public void setTextButton(String text) {
		// Updates the text view directly without refresh, so the text is visible here even when
		// isShow is false, until the next refresh.
		textTextview.setVisibility(View.VISIBLE);
		textTextview.setText(text);
		this.text = text;
	}
	
	@SuppressLint("NewApi")
	public void setEnableDateFrom(boolean isEnable) {
		this.isEnable = isEnable;
		if (isEnable) {
			setAlpha(1);
		} else {
			setAlpha((float) 0.4);
		}
		refresh();
	}
}
