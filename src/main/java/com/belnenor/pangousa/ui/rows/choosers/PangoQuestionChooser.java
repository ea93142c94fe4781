/*
 * An expandable row that inflates a filterable list layout and fills it with one input view per
 * QuestionForm. The views are text, phone and email fields prefilled from the current user,
 * dropdowns whose first entry cannot be picked, and checkboxes. The constructor reads PangoChooser
 * attributes, adds a search watcher that shows or hides list children by their tag's long
 * description, hides the search area and installs the layout as the row's child. setItems rebuilds
 * the list on each call, and setItem records the selection, collapses the row and notifies the
 * select listener for user picks.
 */
package com.belnenor.pangousa.ui.rows.choosers;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.belnenor.pangousa.R;
import com.belnenor.pangousa.app.PangoApplication;
import com.belnenor.pangousa.app.PangoData;
import com.belnenor.pangousa.model.QuestionForm;
import com.belnenor.pangousa.ui.buttons.PangoButton;
import com.belnenor.pangousa.ui.rows.PangoExpendableRow;
import com.belnenor.pangousa.ui.rows.choosers.interfaces.OnItemEditListener;
import com.belnenor.pangousa.ui.rows.choosers.interfaces.OnItemSelectedListener;

import java.util.List;

public abstract class PangoQuestionChooser extends PangoExpendableRow {

	/**
	 * Set by setItem, cleared by reset, returned by getSelectedItem.
	 */
	private QuestionForm selectedItem;
	public EditText search;
	public ViewGroup list, appendRow;
	private LinearLayout ly_search ;
    /**
     * Compared with item.QuestionType in setItems; a question whose type matches none of these
     * five values gets no view at all.
     */
    public  static   int FORM_TYPE_CHECKBOX = 3  ;
    public static int FORM_TYPE_DROPDOWN = 2 ;
    public static int FORM_TYPE_EDITTEXT = 1 ;
    public static int FORM_TYPE_EMAIL = 5 ;
    public static int FORM_TYPE_PHONE = 4 ;
    /**
     * Read once from PangoChooser attributes in the constructor; filterable and selectable default
     * to true, isChooser defaults to true, the rest default to false.
     */
    private boolean editable, removable, filterable, selectable, appendable,isChooser,showOk;
	private OnItemSelectedListener<QuestionForm> selectItemListener;
	private OnItemEditListener<QuestionForm> editItemListener;
	/**
	 * Takes the QuestionForm from the clicked view's tag and selects it as a user action, so the
	 * row collapses and the select listener fires.
	 */
	protected View.OnClickListener selectListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
            setItem((QuestionForm)v.getTag(), true);
		}
	};
	/**
	 * Forwards the click to the edit listener's AddItem only when one has been registered.
	 */
	protected View.OnClickListener addListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if(editItemListener!=null){
				editItemListener.AddItem();
			}
		}
	};
	private String textHintFilter;
    public PangoButton okButton;
    public PangoQuestionChooser(Context ctx) {
		this(ctx, null);
	}

	public PangoQuestionChooser(Context ctx, AttributeSet attrs) {
		this(ctx, attrs, 0);
	}

	public PangoQuestionChooser(Context ctx, AttributeSet attrs, int defStyle) {
		this(ctx, attrs, defStyle, 0);
	}

	private Context  ctx;
	/**
	 * The shorter constructors chain here, passing null attributes and zero for the style
	 * arguments.
	 */
	public PangoQuestionChooser(Context ctx, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(ctx, attrs, defStyle, defStyleRes);
        this.ctx = ctx;
		final View v = View.inflate(ctx, R.layout.ui_filterable_list, null);
		search = (EditText) v.findViewById(R.id.search);
		list = (ViewGroup) v.findViewById(R.id.list);
        appendRow= (ViewGroup) v.findViewById(R.id.appendRow);
        ly_search = (LinearLayout)v.findViewById(R.id.ly_search) ;
        okButton =(PangoButton)  v.findViewById(R.id.okButton) ;
		// get the styleables
		TypedArray a = ctx.getTheme().obtainStyledAttributes(attrs, R.styleable.PangoChooser, 0, 0);

		// The TypedArray is recycled in finally so it is returned even when a read throws; an
		// exception only prints its stack trace and keeps the defaults assigned so far.
		try {
			editable = a.getBoolean(R.styleable.PangoChooser_editable, false);
			removable = a.getBoolean(R.styleable.PangoChooser_removable, false);
			filterable = a.getBoolean(R.styleable.PangoChooser_filterable, true);
			selectable = a.getBoolean(R.styleable.PangoChooser_selectable, true);
			appendable = a.getBoolean(R.styleable.PangoChooser_appendable, false);
            isChooser=  a.getBoolean(R.styleable.PangoChooser_isChooser, true);
            showOk=  a.getBoolean(R.styleable.PangoChooser_showOk, false);
            textHintFilter=a.getString(R.styleable.PangoChooser_textHintFilter);
            if (isChooser){
                textEditable.setTextColor( getResources().getColor(R.color.orange_pango));
            }
            // The OK button is hidden here whatever showOk was set to.
            okButton.setVisibility(View.GONE);
        } catch (Exception e) {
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
				// Matching is case-insensitive containment: typing "Ema" keeps a child visible
				// only if its tag's long description, lowercased, contains "ema", and empty text
				// matches every such child. A child whose tag is null or not a QuestionForm throws
				// inside the try and keeps its current visibility.
				String ms = s.toString().toLowerCase();
				View view;
				for(int i=0;i<list.getChildCount();i++){
					view = list.getChildAt(i);
					QuestionForm item;
					try {
						item = (QuestionForm) view.getTag();
						view.setVisibility(item.getLongDescription().toLowerCase().contains(ms) ? VISIBLE : GONE);
					} catch (Exception e) {
					}
				}
			}
		});
		//==================THIS CODE HID SEARCH VIEW
		ly_search.setVisibility(View.GONE);
		search.setVisibility(View.GONE);
		search.setInputType(inputType);
        if(!TextUtils.isEmpty(textHintFilter))
            search.setHint(textHintFilter);
		// Hands the inflated layout to PangoExpendableRow, which owns showing it when the row
		// expands.
		setChildView(v);

		if(selectable){
			// Applied only when selectable, which is the default.
			setRowProportion(1,2);
		}
	}

	/**
	 * Lets the search field take focus only while the row is expanded. Focus is read before the
	 * field is made unfocusable, because clearing focusability drops focus and the keyboard check
	 * would then always fail. On collapse with filterable set, clearing the text reruns the filter
	 * so every child shows again.
	 */
	@Override
	public void setChecked(boolean checked) {
		super.setChecked(checked);
		boolean hadFocus = search.hasFocus();
		search.setFocusable(checked);
		search.setFocusableInTouchMode(checked);
		if (!checked && filterable) {
			search.setText("");
			if(hadFocus){
				InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getWindowToken(), 0);
			}
		}
	}

	protected boolean canEdit(){
		return true;
	}
	@Override
	public void reset(boolean userAction) {
		super.reset(userAction);
		search.setText("");
		selectedItem = null;
		setText(null);
	}

	/**
	 * Hook with no default content; called by setItems to fill appendRow when the row is
	 * appendable.
	 */
	protected void getAppendableView(ViewGroup list){

    }
	/**
	 * Every existing view is removed first, so repeated calls replace the list rather than add to
	 * it; a null list leaves it empty. Each view type is inflated from its own layout, tagged with
	 * its QuestionForm and given DisplayOrder as its id, so the caller can look fields up by
	 * order.
	 */
	public void setItems(List<QuestionForm> items) {
		canEdit();
            list.removeAllViews();
            float dpi = PangoApplication.scaleDensity;
            if (items!=null) {
                for (QuestionForm item : items) {

                    if (item.QuestionType==FORM_TYPE_EDITTEXT){
                        View edit = View.inflate(getContext(), R.layout.ui_edittext_form,null);
                        EditText editText =  (EditText)edit.findViewById(R.id.editText) ;
                        editText.setId(item.DisplayOrder);
                        editText.setHint(item.Title);
                        editText.setTag(item);

                        // Prefills "first last", trimmed, only when the first name is non-empty;
                        // an empty last name gives "Ann", not "Ann ".
                        if (!(PangoData.getPangoUser().first_name.isEmpty()))
                            editText.setText((PangoData.getPangoUser().first_name+" "+PangoData.getPangoUser().last_name).trim());
                        list.addView(edit);

                    }else if(item.QuestionType==FORM_TYPE_DROPDOWN){
                        View ly_dropdown = View.inflate(getContext(),R.layout.ui_dropdown_form,null) ;
                        final LinearLayout finalLy = (LinearLayout)ly_dropdown.findViewById(R.id.lySpinner) ;
                        TextView txtQuestion  =  (TextView)ly_dropdown.findViewById(R.id.txtSpinner) ;
                        // Offset by 50 to keep the label's id apart from the spinner's; order 3
                        // gives spinner 3 and label 53.
                        txtQuestion.setId(item.DisplayOrder+50);
                        final Spinner finalSpinner = (Spinner)ly_dropdown.findViewById(R.id.spinner) ;
                        finalSpinner.setId(item.DisplayOrder);
                        finalSpinner.setPrompt(item.Title);
                        finalSpinner.setTag(item);

                        // Position 0 is drawn in gray_line and reported as disabled, so it acts as
                        // a placeholder that cannot be chosen from the dropdown; the other
                        // positions are drawn in gray_pango.
                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),android.R.layout.simple_spinner_item,item.getLstValues()){
                            @Override
                            public View getDropDownView(int position, View convertView, ViewGroup parent) {

                                View vv = super.getDropDownView(position, convertView, parent);
                                TextView tv = (TextView) vv;

                                if (position == 0) {
                                    tv.setTextColor(getResources().getColor(R.color.gray_line));
                                } else {
                                    tv.setTextColor(getResources().getColor(R.color.gray_pango));
                                }
                                return vv;
                            }


                            @Override
                            public boolean isEnabled(int position) {
                                if (position ==0) {
                                    return false;
                                } else {
                                    return true;
                                }
                            }
                        };
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        finalSpinner.setAdapter(adapter);
                        txtQuestion.setText(item.Title);
                        // Tapping anywhere on the wrapper sizes the dropdown to the wrapper's
                        // current width and then opens the spinner.
                        finalLy.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                finalSpinner.setDropDownWidth(finalLy.getWidth());
                                finalSpinner.performClick();
                            }
                        });
                        list.addView(ly_dropdown);
                    }else if(item.QuestionType==FORM_TYPE_CHECKBOX){
                        View ly_Checkbox = View.inflate(getContext(),R.layout.ui_checkbox_form,null) ;
                        // The id and tag go on the button itself, while the title is shown by the
                        // separate text view beside it.
                        PangoButton checkBox  =  (PangoButton)ly_Checkbox.findViewById(R.id.checkBox) ;
                        TextView checkText  =  (TextView)ly_Checkbox.findViewById(R.id.checkText) ;
                        checkText.setText(item.Title);

                        checkBox.setId(item.DisplayOrder);
                        checkBox.setTag(item);
                        list.addView(ly_Checkbox);

                    }else if(item.QuestionType==FORM_TYPE_PHONE){
                        View phone = View.inflate(getContext(), R.layout.ui_edittext_form,null);
                        EditText editText =  (EditText)phone.findViewById(R.id.editText) ;
                        editText.setId(item.DisplayOrder);
                        editText.setHint(item.Title);
                        editText.setTag(item);
                        // Phone and email reuse the text layout, differing only in input type and
                        // the user field used to prefill them.
                        editText.setInputType(InputType.TYPE_CLASS_PHONE);
                        if (!(PangoData.getPangoUser().phoneNumber.isEmpty()))
                            editText.setText(PangoData.getPangoUser().phoneNumber);
                        list.addView(phone);
                    }else if(item.QuestionType==FORM_TYPE_EMAIL){
                        View email = View.inflate(getContext(), R.layout.ui_edittext_form,null);
                        EditText editText =  (EditText)email.findViewById(R.id.editText) ;
                        editText.setId(item.DisplayOrder);
                        editText.setHint(item.Title);
                        editText.setTag(item);
                        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                        if (!(PangoData.getPangoUser().email.isEmpty()))
                            editText.setText(PangoData.getPangoUser().email);
                        list.addView(email);

                    }


                }

            }

        // The append row is cleared and rebuilt through the hook on every setItems call, so hook
        // views do not pile up.
        if(appendable){
            appendRow.setVisibility(View.VISIBLE);
            appendRow.removeAllViews();
            getAppendableView(appendRow);
        }
	}

	/**
	 * Treats the call as a user action, so a non-null item reaches the select listener.
	 */
	public void setItem(QuestionForm item) {
			setItem(item, true);
	}

	/**
	 * Shows the item's short description, or empty text for null, then collapses the row. A
	 * non-null item from the user is passed to the select listener, with no chooser since this row
	 * is no PangoChooser.
	 */
	public void setItem(QuestionForm item, boolean fromUser) {
		selectedItem = item;
		if (item != null) {
			setText(item.getShortDescription());
		} else {
			setText("");
		}
		// Collapsing also clears the search text when filterable, through setChecked.
		setChecked(false);
		if (fromUser && selectItemListener != null && item != null)
			selectItemListener.onItemSelected(null, item);
	}

	public QuestionForm getSelectedItem() {
		return selectedItem;
	}

	public void setOnSelectItemListener(OnItemSelectedListener<QuestionForm> listener) {
		selectItemListener = listener;
	}

	public void setOnEditItemListener(OnItemEditListener<QuestionForm> listener){
		editItemListener = listener;
	}

	/**
	 * Setting the text fires the watcher, so the list is filtered at once even while the search
	 * field is hidden.
	 */
	public void setSearch(String ms) {
		search.setText(ms);
	}
}
