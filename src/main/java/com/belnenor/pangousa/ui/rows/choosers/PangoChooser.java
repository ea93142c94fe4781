/*
 * An expandable row whose child view is a filterable list of Descriptable items. Picking an item
 * stores it, shows its short description as the row text, collapses the row and reports the item
 * to an OnItemSelectedListener. The constructor reads behaviour flags from the PangoChooser
 * styleable, inflates the search box, list, append row and OK button, and wires the filtering.
 * setItems rebuilds the list from scratch with one view per item, and each view carries its item
 * as its tag, which the click listeners and the filter read back. Subclasses customise this
 * through canEdit and getAppendableView.
 */
package com.belnenor.pangousa.ui.rows.choosers;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belnenor.pangousa.R;
import com.belnenor.pangousa.app.PangoApplication;
import com.belnenor.pangousa.app.PangoData;
import com.belnenor.pangousa.ui.buttons.PangoButton;
import com.belnenor.pangousa.ui.rows.PangoExpendableRow;
import com.belnenor.pangousa.ui.rows.choosers.interfaces.Descriptable;
import com.belnenor.pangousa.ui.rows.choosers.interfaces.OnItemEditListener;
import com.belnenor.pangousa.ui.rows.choosers.interfaces.OnItemSelectedListener;
import com.belnenor.pangousa.utils.ImageUtils;
import com.belnenor.pangousa.utils.Util;

import java.util.List;

public abstract class PangoChooser<T extends Descriptable> extends PangoExpendableRow {

	private boolean editable;
	private boolean removable;
	private boolean filterable;
	private boolean selectable;
	private boolean appendable;
	public EditText search;
	public ViewGroup list, appendRow;
	private boolean isChooser;
	private boolean showOk;
	private String textHintFilter;
	public PangoButton okButton;

	private Context ctx;

	private LinearLayout ly_search;

	/**
	 * The chosen item is read from the clicked view's tag, so every selectable row must carry its
	 * object as its tag, as setItems sets it.
	 */
	protected OnClickListener selectListener = new OnClickListener() {
		@SuppressWarnings("unchecked")
		@Override
		public void onClick(View v) {
			setItem((T)v.getTag(), true);
		}
	};

	/**
	 * For add, edit and delete the chooser changes nothing itself. It only forwards the click to
	 * the edit listener when one is set.
	 */
	protected OnClickListener addListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if(editItemListener != null) editItemListener.AddItem();
		}
	};

	protected OnClickListener editListener = new OnClickListener() {
		@SuppressWarnings("unchecked")
		@Override
		public void onClick(View v) {
			if(editItemListener != null) editItemListener.onItemEdited(PangoChooser.this, (T)v.getTag());
		}
	};

	protected OnClickListener deleteListener = new OnClickListener() {
		@SuppressWarnings("unchecked")
		@Override
		public void onClick(View v) {
			if(editItemListener != null) editItemListener.onItemDeleted(PangoChooser.this, (T)v.getTag());
		}
	};

	protected OnClickListener okListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			okSearchPressed();
		}
	};

	private T selectedItem;
	private OnItemSelectedListener<T> selectItemListener;
	private OnItemEditListener<T> editItemListener;

	public PangoChooser(Context context) {
		this(context, null);
	}

	public PangoChooser(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PangoChooser(Context context, AttributeSet attrs, int defStyle) {
		this(context, attrs, defStyle, 0);
	}

	public PangoChooser(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
		ctx = context;

		View v = inflate(context, R.layout.ui_filterable_list, null);
		search = (EditText)v.findViewById(R.id.search);
		list = (ViewGroup)v.findViewById(R.id.list);
		appendRow = (ViewGroup)v.findViewById(R.id.appendRow);
		ly_search = (LinearLayout)v.findViewById(R.id.ly_search);
		okButton = (PangoButton)v.findViewById(R.id.okButton);
		okButton.setOnClickListener(okListener);

		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.PangoChooser, 0, 0);

		try{
			// The indexes are positions in the PangoChooser styleable. Defaults: not editable, not
			// removable, filterable, selectable, not appendable, chooser mode, no OK button.
			editable = a.getBoolean(1, false);
			removable = a.getBoolean(4, false);
			filterable = a.getBoolean(2, true);
			selectable = a.getBoolean(5, true);
			appendable = a.getBoolean(0, false);
			isChooser = a.getBoolean(3, true);
			showOk = a.getBoolean(6, false);
			textHintFilter = a.getString(7);

			if(isChooser)
				textEditable.setTextColor(getResources().getColor(R.color.blue_text));

			// For DriverChooser the XML flags are replaced. A business user gets edit, delete and
			// add only when Util.isBusinessAdmin() is true, while any other user gets delete only.
			// Because this runs inside the try, an exception here is printed and the OK button
			// visibility below is left as inflated.
			if (this instanceof DriverChooser) {
				if(PangoData.getPangoUser().isBusiness){
					boolean val = Util.isBusinessAdmin();
					appendable = val;
					removable = val;
					editable = val;
				} else {
					editable =false;
					appendable = false;
					removable = true;
				}
			}

			okButton.setVisibility(showOk ? VISIBLE : GONE);
		} catch(Exception e){
			e.printStackTrace();
		} finally {
			a.recycle();
		}

		search.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {
				// Matching is a case-insensitive substring test on getLongDescription. An empty
				// search shows every entry again, since every string contains "". Divider views
				// have no tag, so the exception from reading them is caught and they keep their
				// visibility.
				String textSearch = s.toString().toLowerCase();
				for(int i=0; i<list.getChildCount(); i++){
					View view = list.getChildAt(i);
					try{
						T object = (T) view.getTag();
						boolean contains = object.getLongDescription().toLowerCase().contains(textSearch);
						view.setVisibility(contains ? VISIBLE : GONE);
					} catch(Exception e){

					}
				}
			}
		});
		
		search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The keyboard search action does the same as the OK button. Any other action
				// returns false so default handling continues.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					okSearchPressed();
					return true;
				}
				return false;
			}
		});

		ly_search.setVisibility(filterable ? VISIBLE : GONE);
		search.setVisibility(filterable ? VISIBLE : GONE);
		search.setInputType(inputType);
		if(!TextUtils.isEmpty(textHintFilter))
			search.setHint(textHintFilter);
		setChildView(v);
		// Selectable choosers get a 1:2 proportion. Subclasses that call setRowProportion after
		// super, such as CountryChooser and GenericChooser, replace it.
		if(selectable){
			setRowProportion(1, 2);
		}
	}

	@Override
	public void setChecked(boolean checked) {
		super.setChecked(checked);
		search.setFocusable(filterable);
		search.setFocusableInTouchMode(filterable);
		// Collapsing the row clears the filter and hides the soft keyboard if the search box has
		// focus, so reopening starts with every entry visible.
		if(!checked && filterable){
			search.setText("");
			if(search.hasFocus()) {
				InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getWindowToken(), 0);
			}
		}
	}

	@Override
	public void reset(boolean animate) {
		// Clears the filter, the selection and the row text without notifying the select listener.
		super.reset(animate);
		search.setText("");
		selectedItem = null;
		setText(null);
	}

	public void setItems(List<T> items){
		// canEdit is evaluated once per rebuild, so a subclass's permission check applies to the
		// whole list.
		boolean canEdit = canEdit();
		list.removeAllViews();
		int size = 0;
		// 8 density-independent units converted to pixels; for example, a scale density of 2.0
		// gives 16 px of padding.
		int padding = (int)(8 * PangoApplication.scaleDensity);
		if(items != null){
			for(T object : items) {
				View v;
				TextView tv;
				// The editable layout is used when editable or removable is set and canEdit allows
				// it; otherwise a plain grey TextView is used. A disabled action's icon is
				// INVISIBLE rather than GONE, so it still takes its space.
				if(!(!editable && !removable) && canEdit){
					v = inflate(getContext(), R.layout.ui_chooser_editable_row, null);

					tv = (TextView)v.findViewById(R.id.text);
					ImageView edit = (ImageView)v.findViewById(R.id.edit);
					ImageView delete = (ImageView)v.findViewById(R.id.delete);

					edit.setTag(object);
					edit.setVisibility(editable ? VISIBLE: INVISIBLE);
					edit.setOnClickListener(editListener);

					delete.setTag(object);
					delete.setVisibility(removable ? VISIBLE: INVISIBLE);
					delete.setOnClickListener(deleteListener);

				} else {
					tv = new TextView(getContext());
					v = tv;
					tv.setTextColor(getResources().getColor(R.color.gray_pango));
					tv.setPadding(padding, padding, padding, padding);
				}
				if(selectable){
					ImageUtils.setBackgroundDrawable(tv, getResources().getDrawable(R.drawable.selectable_text_row));
					tv.setOnClickListener(selectListener);
				}

				// This tag is what selectListener and the search filter read.
				tv.setTag(object);
				tv.setText(object.getLongDescription());
				tv.setLines(1);

				View divider1 = new View(ctx);
				divider1.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1));
				divider1.setBackgroundColor(getResources().getColor(R.color.light_gray));
				// A 1 px light-grey divider precedes each item, so the list holds two children per
				// item.
				list.addView(divider1);
				list.addView(v);

				size++;
				String s = tv.getText().toString();
				// A closing divider goes after the last item only for vehicle, payment method and
				// driver choosers, and only when that item's text is non-empty. For example, with
				// 3 items it is added when size reaches 3.
				if(size == items.size() && !TextUtils.isEmpty(s) && (this instanceof VehicleChooser || this instanceof PaymentMethodChooser || this instanceof DriverChooser)){
					View divider = new View(ctx);
					divider.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1));
					divider.setBackgroundColor(getResources().getColor(R.color.light_gray));
					list.addView(divider);
				}
			}
		}

		// Passing false leaves the append row as it was, without hiding it.
		setAppendable(appendable);
	}

	public void setAppendable(boolean value){
		if(value){
			appendRow.setVisibility(View.VISIBLE);
			// The append row is emptied before each rebuild so repeated setItems calls do not
			// stack duplicate add entries.
			appendRow.removeAllViews();
			getAppendableView(appendRow);
		}
	}

	protected boolean canEdit(){
		return true;
	}

	/**
	 * The default adds nothing, so an appendable chooser shows an empty append row unless a
	 * subclass fills it.
	 */
	protected void getAppendableView(ViewGroup append){
	}

	public void setItem(T item){
		setItem(item, true);
	};

	/**
	 * A null item clears the text and still collapses the row, but the select listener is never
	 * called with null.
	 */
	public void setItem(T item, boolean notifyListener){
		selectedItem = item;
		if(selectedItem != null)
			setText(item.getShortDescription());
		else setText("");
		// Collapsing through setChecked(false) also clears the search text when the chooser is
		// filterable.
		setChecked(false);

		if(notifyListener){
			if(selectItemListener != null && item != null){
				selectItemListener.onItemSelected(this, item);
			}
		}

	}

	public T getSelectedItem(){
		return selectedItem;
	}

	public void setOnSelectItemListener(OnItemSelectedListener<T> listener){
		selectItemListener = listener;
	}

	public void setOnEditItemListener(OnItemEditListener<T> listener){
		editItemListener = listener;
	}

	/**
	 * Reports the raw search text instead of an item, so the listener can act on free text that
	 * matches no entry.
	 */
	private void okSearchPressed(){
		if(selectItemListener != null){
			selectItemListener.onTextSelected(this, search.getText().toString());
		}
	}

	/**
	 * Setting the text fires the filter watcher, so non-matching entries are hidden right away.
	 */
	public void setSearch(String search) {
		this.search.setText(search);
	}

	public void setTextHintFilter(String string) {
		this.search.setHint(string);
	}
}
