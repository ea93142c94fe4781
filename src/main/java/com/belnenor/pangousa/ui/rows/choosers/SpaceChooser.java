/*
 * Expandable row where the user types a space name into an EditText and confirms it with an OK
 * button that is enabled only while the field has text. Confirming stores the text, shows it as
 * the row text, collapses the row and notifies the listener. Checking the row opens the bottom
 * container, focuses the field and requests the soft keyboard. Unchecking closes the container and
 * hides the keyboard if the field had focus.
 */
package com.belnenor.pangousa.ui.rows.choosers;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.belnenor.pangousa.R;
import com.belnenor.pangousa.ui.buttons.PangoButton;
import com.belnenor.pangousa.ui.rows.PangoExpendableRow;

public class SpaceChooser extends PangoExpendableRow {

	private EditText space;
	private PangoButton okButton;

	/**
	 * Last confirmed value; typing in the field alone never changes it, only setSpace does.
	 */
	private String selectedSpace;

	private OnSpaceSelectedListener listener;

	public SpaceChooser(Context context) {
		this(context, null);
	}

	public SpaceChooser(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SpaceChooser(Context context, AttributeSet attrs, int defStyleAttr) {
		this(context, attrs, defStyleAttr, 0);
	}

	public SpaceChooser(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {

		super(context, attrs, defStyleAttr, defStyleRes);
		// Inflated without a parent, then handed to setChildView at the end of the constructor,
		// which places it in the row.
		View v = View.inflate(context, R.layout.ui_chooser_space_row, null);

		textEditable.setTextColor(getResources().getColor(R.color.orange_pango));
		textEditable.setGravity(Gravity.LEFT);

		space = (EditText) v.findViewById(R.id.spaceId);
		okButton = (PangoButton) v.findViewById(R.id.okButtonSpace);

		// Starts disabled because the field is empty. The watcher below then tracks length, e.g.
		// typing "A" enables it and deleting it disables it again.
		okButton.setEnabled(false);

		space.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				okButton.setEnabled(s.toString().length() > 0);
			}
		});

		okButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The one-argument setSpace notifies the listener and also collapses the row
				// through setChecked(false).
				setSpace(space.getText().toString());
			}
		});

		setChildView(v);
		setRowProportion(1, 2);
	}

	public void setOnSpaceSelectedListener(OnSpaceSelectedListener list) {
		listener = list;
	}

	public String getSelectedSpace() {
		return selectedSpace;
	}

	public void setSpace(String spaceName) {
		setSpace(spaceName, true);
	}

	/**
	 * Passing listen=false restores a value without firing the callback. The field is set before
	 * notifying, so getSelectedSpace already returns the new name inside onSpaceSelected.
	 */
	public void setSpace(String spaceName, boolean listen) {
		selectedSpace = spaceName;
		setText(spaceName);
		setChecked(false);
		if (listen && listener != null) {
			listener.onSpaceSelected(selectedSpace);
		}
	}

	@Override
	public void reset(boolean listen) {
		super.reset(listen);
		// Emptying the field also disables the OK button through the text watcher.
		space.setText("");
		setText(null);
	}

	@Override
	public void setChecked(boolean checked) {
		super.setChecked(checked);
		setBottomContainerVisible(checked);

		if (checked) {
			space.requestFocus();

			InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(space, InputMethodManager.SHOW_IMPLICIT);
		} else {
			// The keyboard is hidden only when this field holds focus, so collapsing the row does
			// not close a keyboard opened for another view.
			if (space.hasFocus()) {
				InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getWindowToken(), 0);
			}
		}
	}

	public interface OnSpaceSelectedListener {
		public void onSpaceSelected(String spaceName);
	}
}
