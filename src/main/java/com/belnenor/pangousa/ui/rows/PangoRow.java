/*
 * A compound row that inflates its layout into itself, keeps references to the title, field,
 * icons, badge and bottom container, and applies the PangoRowWidget XML attributes once in the
 * constructor. Setters then change those child views directly. The editable flag and the row's
 * enabled state are combined, so the field is enabled only when both allow it, whichever of
 * setEditable or setEnabled is called last. The bottom container holds at most one child view, set
 * from XML or from code, and a new one replaces the old.
 */
package com.belnenor.pangousa.ui.rows;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belnenor.pangousa.R;

/**
 * Row of ui_pango_row_widget: optional left icon, title, mandatory mark, a text field, a badge and
 * a right icon, over a bottom container that holds an optional child view.
 */
public class PangoRow extends LinearLayout {

    /**
     * Public and used by subclasses, e.g. PangoCCRow installs its key listener and text watcher on
     * it.
     */
    public EditText textEditable;
    public ImageView rightIcon;
    public View lyRightIcon;
    public LinearLayout bottomContainer;
    protected TextView title;
    protected ImageView leftIcon;
    protected View mandatory;
    protected TextView badge;
    /**
     * Remembered so setEnabled(true) does not re-enable a read-only field.
     */
    protected boolean editable = true;
    /**
     * Only updated when the XML gives an input type; otherwise the field keeps whatever the layout
     * sets.
     */
    protected int inputType = InputType.TYPE_CLASS_TEXT;

    public PangoRow(Context context) {
        this(context, null);
    }

    public PangoRow(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PangoRow(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public PangoRow(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        setOrientation(VERTICAL);
        // Inflated with this row as parent, so the layout's views become its children and the
        // findViewById calls below find them.
        inflate(context, R.layout.ui_pango_row_widget, this);
        title = (TextView) findViewById(R.id.leftSide);
        textEditable = (EditText) findViewById(R.id.rightSide);
        leftIcon = (ImageView) findViewById(R.id.icon_left);
        rightIcon = (ImageView) findViewById(R.id.icon_right);
        lyRightIcon = findViewById(R.id.ly_right_icon);
        mandatory = findViewById(R.id.mandatory);
        badge = (TextView) findViewById(R.id.rowBadge);
        bottomContainer = (LinearLayout) findViewById(R.id.bottomContainer);

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.PangoRowWidget, 0, 0);
        try {
            int titleStyle = a.getResourceId(R.styleable.PangoRowWidget_titleStyle, 0);
            // A zero id means no style was given, so the layout's own title appearance stays.
            if (titleStyle != 0) title.setTextAppearance(titleStyle);
            if (a.hasValue(R.styleable.PangoRowWidget_title_text_color))
                title.setTextColor(a.getColorStateList(R.styleable.PangoRowWidget_title_text_color));
            // A missing attribute gives null, which leaves the title, field and hint empty.
            title.setText(a.getString(R.styleable.PangoRowWidget_titleText));
            textEditable.setText(a.getString(R.styleable.PangoRowWidget_fieldText));
            textEditable.setHint(a.getString(R.styleable.PangoRowWidget_text_hint));
            if (a.hasValue(R.styleable.PangoRowWidget_inputType)) {
                inputType = a.getInt(R.styleable.PangoRowWidget_inputType, inputType);
                textEditable.setInputType(inputType);
            }
            if (a.hasValue(R.styleable.PangoRowWidget_field_gravity))
                textEditable.setGravity(a.getInt(R.styleable.PangoRowWidget_field_gravity, 0));
            if (a.hasValue(R.styleable.PangoRowWidget_field_background))
                textEditable.setBackground(a.getDrawable(R.styleable.PangoRowWidget_field_background));
            setLeftImage(a.getDrawable(R.styleable.PangoRowWidget_left_icon));
            setRightImage(a.getDrawable(R.styleable.PangoRowWidget_right_icon));
            // Both weights default to 1, giving the title and the field equal shares of the width.
            setWeights(a.getFloat(R.styleable.PangoRowWidget_left_weight, 1), a.getFloat(R.styleable.PangoRowWidget_right_weight, 1));
            findViewById(R.id.bottomBorder).setVisibility(a.getBoolean(R.styleable.PangoRowWidget_border, false) ? VISIBLE : GONE);
            int bottomLayout = a.getResourceId(R.styleable.PangoRowWidget_bottom_layout, 0);
            // Inflated without a parent so setChildView can add it with its own layout params;
            // setChildView can be overridden, so a subclass's version runs here, before that
            // subclass's constructor body.
            if (bottomLayout != 0) setChildView(inflate(context, bottomLayout, null));
            // Defaults to editable; a false value makes the row read-only so taps reach its click
            // listener.
            setEditable(a.getBoolean(R.styleable.PangoRowWidget_is_editable, true));
        } finally {
            // Recycling hands the TypedArray back to the framework, so it must not be read after
            // this point.
            a.recycle();
        }
    }

    public void setText(String text) {
        // Setting the text runs any TextWatcher on the field, such as the card number grouping in
        // PangoCCRow.
        textEditable.setText(text);
    }

    public String getText() {
        return textEditable.getText().toString();
    }

    public void setTitle(String text) {
        title.setText(text);
    }

    public String getTitle() {
        return title.getText().toString();
    }

    public void setTitleColor(int color) {
        title.setTextColor(color);
    }

    public void setEditColor(int color) {
        textEditable.setTextColor(color);
    }

    /** Size in sp of the field text. */
    public void setEditFontSize(float size) {
        textEditable.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    /** Size in sp of both the title and the field text. */
    public void setFontSize(int size) {
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        textEditable.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    public void setEditTypeFaceBold() {
        // Passing the current typeface keeps the font family and only adds the bold style.
        textEditable.setTypeface(textEditable.getTypeface(), Typeface.BOLD);
    }

    public void setEditTypeFaceBoldItalic() {
        textEditable.setTypeface(textEditable.getTypeface(), Typeface.BOLD_ITALIC);
    }

    public void setTitleTypeFaceBold() {
        title.setTypeface(title.getTypeface(), Typeface.BOLD);
    }

    public void setTitleTypeface(Typeface typeface) {
        title.setTypeface(typeface);
    }

    /** A multi-line title wraps at multipleSize sp; a single-line one is cut at singleSize sp. */
    public void setTitleMultipleLines(boolean multiple, int multipleSize, int singleSize) {
        title.setSingleLine(!multiple);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, multiple ? multipleSize : singleSize);
    }

    public void setTextGravity(int gravity) {
        textEditable.setGravity(gravity);
    }

    /** Layout weights of the title and the field, e.g. (1, 2) gives the field two thirds. */
    public void setRowProportion(int left, int right) {
        setWeights(left, right);
    }

    /**
     * The casts rely on title and field sitting in this LinearLayout; the weights are changed in
     * place, so requestLayout is needed before they take effect.
     */
    private void setWeights(float left, float right) {
        ((LayoutParams) title.getLayoutParams()).weight = left;
        ((LayoutParams) textEditable.getLayoutParams()).weight = right;
        requestLayout();
    }

    public void setLeftImage(Drawable drawable) {
        leftIcon.setImageDrawable(drawable);
        // A null drawable hides the icon with GONE, so it takes no space in the row.
        leftIcon.setVisibility(drawable != null ? VISIBLE : GONE);
    }

    public void setRightImage(Drawable drawable) {
        // Unlike the left icon, visibility is untouched here, so a null drawable leaves the icon
        // view in place, empty.
        rightIcon.setImageDrawable(drawable);
    }

    public void setMandatoryVisible(boolean visible) {
        mandatory.setVisibility(visible ? VISIBLE : GONE);
    }

    /** Shows the number in the badge; zero or less hides it. */
    public void setBadgeNumber(int number) {
        badge.setText(String.valueOf(number));
        badge.setVisibility(number > 0 ? VISIBLE : GONE);
    }

    /**
     * A field that is not editable takes no focus or touch, so a tap on it reaches the row's own
     * click listener.
     */
    public void setEditable(boolean editable) {
        this.editable = editable;
        // The field is enabled only when the row is enabled too, e.g. editable true on a disabled
        // row leaves the field disabled until setEnabled(true).
        textEditable.setEnabled(editable && isEnabled());
        textEditable.setFocusable(editable);
        textEditable.setFocusableInTouchMode(editable);
        textEditable.setClickable(editable);
        textEditable.setLongClickable(editable);
        textEditable.setCursorVisible(editable);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The enabled state of a ViewGroup does not pass to its children, so the title and the
        // field are switched here.
        super.setEnabled(enabled);
        title.setEnabled(enabled);
        textEditable.setEnabled(enabled && editable);
    }

    /** Turns clicks on or off while the texts keep their colours. */
    public void setEnabledBlack(boolean enabled) {
        // Only the row's own state changes; the children stay enabled, so their colour state lists
        // keep the enabled colours.
        super.setEnabled(enabled);
    }

    public void focusTextField() {
        textEditable.requestFocus();
        // Puts the cursor after the last character, so typing appends to the existing text.
        textEditable.setSelection(textEditable.length());
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT is a request that the input method may decline.
        imm.showSoftInput(textEditable, InputMethodManager.SHOW_IMPLICIT);
    }

    /** The keyboard shows a Next key, and the listener receives its action. */
    public void setActionNextListener(TextView.OnEditorActionListener listener) {
        textEditable.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        textEditable.setOnEditorActionListener(listener);
    }

    /** Replaces the content of the bottom container and shows it. */
    public void setChildView(View child) {
        // Removing first keeps at most one child in the container.
        bottomContainer.removeAllViews();
        // The child fills the row's width and wraps its own height, and these params replace any
        // the child came with.
        bottomContainer.addView(child, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setBottomContainerVisible(true);
    }

    public void setBottomContainerVisible(boolean visible) {
        bottomContainer.setVisibility(visible ? VISIBLE : GONE);
    }
}
