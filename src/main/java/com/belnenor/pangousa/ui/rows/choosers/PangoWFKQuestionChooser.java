/*
 * Builds an expandable row whose child view lists permit form questions, with one input row for
 * each WKFPermitFormData that is not hidden, and writes the user's answers back into those
 * objects. setItems picks a checkbox, text, file or spinner row from WKFQuestionType and wires
 * each row's buttons and listeners to its form object. Forms with Multiple set make up repeatable
 * groups: the add and delete buttons change IsHidden, Optional, Value and Doc on every form in
 * arrForms that shares a GroupLocal, then call MainActivity.requestPermitFragment.selectTypeOk().
 * The group helpers walk arrForms, so setItems has to run before any add, delete or answer handler
 * fires.
 */
package com.belnenor.pangousa.ui.rows.choosers;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.belnenor.pangousa.MainActivity;
import com.belnenor.pangousa.R;
import com.belnenor.pangousa.model.WKFPermitFormData;
import com.belnenor.pangousa.ui.buttons.PangoButton;
import com.belnenor.pangousa.ui.rows.PangoExpendableRow;
import com.belnenor.pangousa.ui.rows.choosers.interfaces.OnItemEditListener;
import com.belnenor.pangousa.ui.rows.choosers.interfaces.OnItemSelectedListener;
import com.belnenor.pangousa.utils.AlertUtil;

import java.util.List;

/***
 * Filterable list of permit form questions.
 * Rows of a multiple group can be added and deleted.
 */
public abstract class PangoWFKQuestionChooser extends PangoExpendableRow {

  /**
   * Question type codes compared with form.WKFQuestionType in setItems. Both checkbox codes share
   * the checkbox row, the three dropdown codes share the spinner row, FILE gets a read-only text
   * row, and every other code, phone and email included, gets an editable text row.
   */
  public static int WKF_FORM_TYPE_EDITTEXT = 1;
  public static int WKF_FORM_TYPE_DROPDOWN = 2;
  public static int WKF_FORM_TYPE_CHECKBOX = 3;
  public static int WKF_FORM_TYPE_PHONE = 4;
  public static int WKF_FORM_TYPE_EMAIL = 5;
  public static int WKF_FORM_TYPE_FILE = 6;
  public static int WKF_FORM_TYPE_CHECKBOX_PERMITS = 7;
  public static int WKF_FORM_TYPE_DROPDOWN_CARS = 8;
  public static int WKF_FORM_TYPE_DROPDOWN_STATES = 9;

  /***
   * Default is true.
   */
  private boolean filterable;

  /***
   * Rows built from {@link #arrForms}, filtered by the search text
   */
  public ViewGroup list;
  /***
   * Linear layout
   */
  private LinearLayout ly_search;
  /***
   * For getting Text typed by the user to filter
   */
  public EditText search;
  /**
   * Shown and refilled through getAppendableView on each setItems call, but only when appendable
   * is set.
   */
  public ViewGroup appendRow;
  public PangoButton okButton;

  /**
   * Objects to getting shown by the {@link #list}
   */
  private List<WKFPermitFormData> arrForms;

  /*
  Currently selected item.
   */
  private WKFPermitFormData selectedItem;

  /*
  Listeners set by the owner of this view.
   */
  private OnItemSelectedListener<WKFPermitFormData> selectItemListener;
  private OnItemEditListener<WKFPermitFormData> editItemListener;

  /**
   * Only a true argument is passed to the superclass; it also makes the search field focusable,
   * including in touch mode.
   */
  public void setChecked(boolean checked) {

    if(checked){
      super.setChecked(checked);
      search.setFocusable(checked);
      search.setFocusableInTouchMode(checked);

      if (!checked && filterable) {
        search.setText("");
        if (search.hasFocus()) {
          InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
          imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }
      }
    }
  }

  /**
   * Clearing the search text fires the watcher, which re-tests every row against an empty filter.
   * Then the selection and the shown text are dropped.
   */
  public void reset(boolean permanent) {
    super.reset(permanent);
    search.setText("");
    selectedItem = null;
    setText(null);

  }

  public PangoWFKQuestionChooser(final Context ctx) {
    this(ctx, null);
  }

  public PangoWFKQuestionChooser(final Context ctx, AttributeSet attrs) {
    this(ctx, attrs, 0);
  }

  /**
   * The shorter constructors pass null attrs and zero style values down to the four-argument
   * constructor.
   */
  public PangoWFKQuestionChooser(final Context ctx, AttributeSet attrs, int defStyleAttr) {
    this(ctx, attrs, defStyleAttr, 0);
  }

  private boolean editable;
  private boolean removable;
  private boolean selectable;
  private boolean appendable;
  private String textHintFilter;
  private boolean isChooser;
  private boolean showOk;
  private Context ctx;

  /***
   * The flags above are read from the PangoChooser attributes of the XML layout.
   * filterable - Default is true.
   * removable - Default is false.
   * selectable - Default is true. When true the row proportion is set.
   * appendable - Default is false.
   */
  public PangoWFKQuestionChooser(final Context ctx, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(ctx, attrs, defStyleAttr, defStyleRes);
    this.ctx = ctx;
    // Inflated with no parent and attached later through setChildView, after the flags and the
    // watcher are set.
    View view = View.inflate(ctx, R.layout.ui_filterable_list, null);
    search = (EditText) view.findViewById(R.id.search);
    list = (ViewGroup) view.findViewById(R.id.list);
    appendRow = (ViewGroup) view.findViewById(R.id.appendRow);
    ly_search = (LinearLayout) view.findViewById(R.id.ly_search);
    okButton = (PangoButton) view.findViewById(R.id.okButton);

    // With null attrs, each getBoolean below returns the default written beside it.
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
      if (isChooser) textEditable.setTextColor(getResources().getColor(R.color.orange_pango));
      // The OK button stays hidden whatever showOk holds.
      okButton.setVisibility(GONE);
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      // Recycling in finally returns the TypedArray even when reading an attribute throws.
      ta.recycle();
    }
    search.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      @Override
      public void afterTextChanged(Editable s) {
        // Case-insensitive substring test against each child's tag. For example, "Plate" becomes
        // "plate" and matches "License plate number". An empty filter matches every description.
        String filter = s.toString().toLowerCase();
        for (int i = 0; i < list.getChildCount(); i++) {
          View row = list.getChildAt(i);
          // If a row's tag is missing or is not a WKFPermitFormData, the exception is swallowed
          // and that row keeps its current visibility.
          try {
            boolean matchFilter = ((WKFPermitFormData) row.getTag()).getLongDescription().toLowerCase().contains(filter);
            row.setVisibility(matchFilter ? View.VISIBLE : View.GONE);
          } catch (Exception e) {
          }
        }
      }
    });

    // The search row starts hidden; no code in this class shows it again.
    ly_search.setVisibility(GONE);
    search.setVisibility(GONE);
    search.setInputType(inputType);
    if (!TextUtils.isEmpty(textHintFilter)) search.setHint(textHintFilter);

    setChildView(view);

    // Only selectable choosers get the 1:2 row proportion.
    if (selectable)
      setRowProportion(1, 2);
  }

  /***
   * Setting query to input EditText
   *
   * @param query text
   */
  public void setSearch(String query) {
    search.setText(query);
  }

  /**
   * @param items that to be listed.
   */
  public void setItems(List<WKFPermitFormData> items) {
    // Keeps the list for the group helpers and rebuilds every row from scratch. Forms that report
    // isHidden get no row, so rows show group visibility only as it stood at this call.
    arrForms = items;
    list.removeAllViews();
    if (items != null) {
    for (final WKFPermitFormData form : items) {
      if (form.isHidden()) continue;
      // The box starts checked when Value is non-empty. A click stores DefaultValue when the box
      // is checked and an empty string when it is not.
      if (form.WKFQuestionType == WKF_FORM_TYPE_CHECKBOX || form.WKFQuestionType == WKF_FORM_TYPE_CHECKBOX_PERMITS) {
        final View v = View.inflate(getContext(), R.layout.ui_checkbox_form, null);
        PangoButton checkBox = (PangoButton) v.findViewById(R.id.checkBox);
        TextView text = (TextView) v.findViewById(R.id.checkText);
        text.setText(form.Title);
        checkBox.setId(form.formID);
        checkBox.setTag(form);
        checkBox.setChecked(!TextUtils.isEmpty(form.Value));
        checkBox.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {

            if(((PangoButton)v).isChecked()){
              form.Value = form.DefaultValue;
            }else {
              form.Value = "";
            }
            // Runs on both check and uncheck, so once any answer in a Multiple group is touched,
            // every member of that group stays non-optional.
            setGroupOrderMandatory(form);
          }
        });
        list.addView(v);
      } else {

        // Every dropdown code drops through to the spinner branch further down.
        if(form.WKFQuestionType != WKF_FORM_TYPE_DROPDOWN && form.WKFQuestionType != WKF_FORM_TYPE_DROPDOWN_CARS && form.WKFQuestionType != WKF_FORM_TYPE_DROPDOWN_STATES) {

          if(form.WKFQuestionType != WKF_FORM_TYPE_FILE) {

            final View v = View.inflate(getContext(), R.layout.ui_edittext_form, null);
            EditText editText = (EditText) v.findViewById(R.id.editText);
            editText.setId(form.formID);
            editText.setHint(form.TitleParent);
            editText.setTag(form);
            editText.setText(form.Value);

            int viewVisibility = View.INVISIBLE;

            // PHONE gets the phone keypad, EMAIL gets an email text field, and anything else gets
            // plain text without suggestions.
            editText.setInputType(form.WKFQuestionType == WKF_FORM_TYPE_PHONE ? InputType.TYPE_CLASS_PHONE
                    : form.WKFQuestionType == WKF_FORM_TYPE_EMAIL ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                    : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

            ImageView btnAdd = (ImageView) v.findViewById(R.id.btnAdd);
            btnAdd.setTag(form);
            // Add shows only for a Multiple form with ShowAdd while some form with the same
            // GroupOrder is still hidden. INVISIBLE, unlike GONE, keeps the button's space, so
            // rows stay aligned.
            if (form.Multiple && form.ShowAdd && !isAllGroupVisible(form))
              viewVisibility = View.VISIBLE;
            btnAdd.setVisibility(viewVisibility);
            btnAdd.setOnClickListener((new OnClickListener() {
              @Override
              public void onClick(View v) {
                btnAddPressed(form);
              }
            }));
            ImageView btnDelete = (ImageView) v.findViewById(R.id.btnDelete);
            btnDelete.setTag(form);
            viewVisibility = View.INVISIBLE;
            // Delete is shown for any Multiple form with ShowDelete, regardless of how many group
            // members are visible.
            if (form.Multiple && form.ShowDelete)
              viewVisibility = View.VISIBLE;

            btnDelete.setVisibility(viewVisibility);
            btnDelete.setOnClickListener((new OnClickListener() {
              @Override
              public void onClick(View v) {

                btnDeletePressed(form);

              }
            }));

            list.addView(v);

          }else {

            final View fileView = View.inflate(getContext(), R.layout.ui_edittext_form, null);
            EditText editText = (EditText) fileView.findViewById(R.id.editText);
            editText.setId(form.formID);
            editText.setHint(form.TitleParent);
            editText.setTag(form);
            editText.setText(form.Value);
            // The file row cannot take focus, so the user cannot type into it; its text comes only
            // from form.Value. The cursor is placed at the end of that text.
            editText.setFocusable(false);
            editText.setSelection(editText.getText().length());

            ImageView image = (ImageView) fileView.findViewById(R.id.image);
            // The image view is shown only on file rows.
            image.setVisibility(View.VISIBLE);

            ImageView btnAdd = (ImageView) fileView.findViewById(R.id.btnAdd);
            btnAdd.setTag(form);


            btnAdd.setVisibility(form.Multiple && form.ShowAdd && !isAllGroupVisible(form) ? View.VISIBLE : View.INVISIBLE);
            btnAdd.setOnClickListener(new OnClickListener() {
              public void onClick(View view) {
                btnAddPressed(form);
              }
            });
            ImageView btnDelete = (ImageView) fileView.findViewById(R.id.btnDelete);
            btnDelete.setTag(form);
            btnDelete.setVisibility(form.Multiple && form.ShowDelete ? View.VISIBLE : View.INVISIBLE);
            btnDelete.setOnClickListener(new OnClickListener() {
              public void onClick(View view) {
                btnDeletePressed(form);
              }
            });
            list.addView(fileView);

          }

        }else {

          final View spinnerView = View.inflate(getContext(), R.layout.ui_dropdown_form, null);
          final LinearLayout finalLy = (LinearLayout) spinnerView.findViewById(R.id.lySpinner);
          final TextView text = (TextView) spinnerView.findViewById(R.id.txtSpinner);
          // The offset keeps the label's id apart from the spinner's, which uses formID itself.
          text.setId(form.formID + 50);
          text.setHint(form.TitleParent);
          text.setText(form.Value);
          text.setTextColor(getResources().getColor(R.color.blue_text));
          final Spinner finalSpinner = (Spinner) spinnerView.findViewById(R.id.spinner);
          finalSpinner.setId(form.formID);
          finalSpinner.setPrompt(form.TitleParent);
          finalSpinner.setTag(form);
          // Entries come from getLstTexts, and entry 0 works as a hint: grey in the dropdown and
          // disabled below.
          ArrayAdapter<String> customAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, form.getLstTexts()){
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
              View dropdownView = super.getDropDownView(position, convertView, parent);
              TextView tv = (TextView) dropdownView;
              if(position == 0){
                // Set the hint text color gray
                tv.setTextColor(getResources().getColor(R.color.gray_line));
              }
              else {
                tv.setTextColor(getResources().getColor(R.color.gray_pango));
              }
              return dropdownView;
            }

            @Override
            public boolean isEnabled(int position){
              // A disabled position cannot be picked from the dropdown.
              if(position == 0)
              {
                // Disable the first item from Spinner
                // First item will be use for hint
                return false;
              }
              else
              {
                return true;
              }
            }

          };
          customAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
          finalSpinner.setAdapter(customAdapter);
          finalLy.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
              // The dropdown is sized to the wrapping layout before it is opened through
              // performClick, so a tap anywhere on the wrapper opens it.
              finalSpinner.setDropDownWidth(finalLy.getWidth());
              finalSpinner.performClick();
            }
          });
          // Android also reports the spinner's initial selection, position 0, once it is laid out.
          // Position 0 is the hint, which the user cannot pick, so it is ignored and keeps the
          // shown answer and the group's flags.
          finalSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
              if (i == 0) return;
              // getLstValues and getLstTexts are parallel by index. Picking position 2 stores
              // values[2] in form.Value and shows texts[2].
              form.Value = (String) form.getLstValues().get(i);
              text.setText((CharSequence) form.getLstTexts().get(i));
              text.setTextColor(getResources().getColor(R.color.blue_text));
              setGroupOrderMandatory(form);
            }

            public void onNothingSelected(AdapterView<?> adapterView) {
            }
          });
          ImageView btnAdd = (ImageView) spinnerView.findViewById(R.id.btnAdd);
          btnAdd.setTag(form);
          btnAdd.setVisibility(form.Multiple && form.ShowAdd && !isAllGroupVisible(form) ? View.VISIBLE : View.INVISIBLE);
          btnAdd.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
              btnAddPressed(form);
            }
          });
          ImageView btnDelete = (ImageView) spinnerView.findViewById(R.id.btnDelete);
          btnDelete.setTag(form);
          btnDelete.setVisibility(form.Multiple && form.ShowDelete ? View.VISIBLE : View.INVISIBLE);
          btnDelete.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
              btnDeletePressed(form);
            }
          });
          list.addView(spinnerView);

        }
      }
    }
    }

    // The append container is cleared before the hook refills it, so repeated setItems calls do
    // not stack rows.
    if (appendable) {
      appendRow.setVisibility(VISIBLE);
      appendRow.removeAllViews();
      getAppendableView(appendRow);
    }
  }

  /**
   * Hook for subclasses to fill the append row; it does nothing here.
   */
  protected void getAppendableView(ViewGroup v) {
  }

  public void setItem(WKFPermitFormData item) {
    setItem(item, true);
  }

  /**
   * Stores the selection and shows its title, or an empty string for null, then calls
   * setChecked(false).
   */
  public void setItem(WKFPermitFormData item, boolean setChecked) {
    this.selectedItem = item;
    if (selectedItem != null)
      setText(item.getTitle());
    else
      setText("");
    setChecked(false);
  }

  public WKFPermitFormData getSelectedItem() {
    return selectedItem;

  }

  protected boolean canEdit() {
    return true;
  }

  public void setOnSelectItemListener(OnItemSelectedListener<WKFPermitFormData> selectItemListener) {
    this.selectItemListener = selectItemListener;
  }

  public void setOnEditItemListener(OnItemEditListener<WKFPermitFormData> editItemListener) {
    this.editItemListener = editItemListener;
  }

  /**
   * Expects the clicked view's tag to hold the WKFPermitFormData it stands for.
   */
  protected View.OnClickListener selectListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      setItem((WKFPermitFormData) v.getTag(), true);
    }
  };



  /**
   * Does nothing until setOnEditItemListener has supplied a listener.
   */
  protected OnClickListener addListener = new OnClickListener() {
    @Override
    public void onClick(View v) {
      if (editItemListener != null)
        editItemListener.AddItem();
    }
  };

  /**
   * A group whose clicked form has an empty Value is hidden at once. Otherwise a dialog shows the
   * form's title, and only the yes button hides the group; cancel just closes the dialog.
   */
  protected void btnDeletePressed(final WKFPermitFormData form){
    if(TextUtils.isEmpty(form.Value)){
      setGroupHide(form);
      return;
    }
    // show alert dialog

    Dialog dialog = AlertUtil.getDecoratedDialog(ctx,
            1, R.string.app_name, String.format(ctx.getString(R.string.sure_delete_for_permit), form.getTitle()), true,
            R.string.yes, R.string.cancel,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                setGroupHide(form);
              }
            },
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
              }
            }, true);

    dialog.show();

  }

  protected void btnAddPressed(final WKFPermitFormData form){
    setFirstGroupVisible(form);
  }

  protected void setGroupOrderMandatory(WKFPermitFormData form) {
    // Non-Multiple forms are ignored. Every Multiple form whose GroupLocal matches, ignoring case,
    // becomes non-optional; for example, "A1" and "a1" match.
    if(!form.Multiple) return;
    for (WKFPermitFormData formData : arrForms)
        if (formData.Multiple && form.GroupLocal.equalsIgnoreCase(formData.GroupLocal))
            formData.Optional = false;
  }

  /**
   * Scans arrForms in order for the first hidden Multiple form with the same Title and GroupOrder,
   * gives it a delete button and reveals its whole GroupLocal, so at most one group opens per
   * press. selectTypeOk is called even when no such form is found.
   */
  protected void setFirstGroupVisible(WKFPermitFormData form) {
    if(!form.Multiple) return;
    for (WKFPermitFormData formData : arrForms)
       if (formData.Multiple && form.Title.equalsIgnoreCase(formData.Title) && formData.GroupOrder.equalsIgnoreCase(form.GroupOrder) && formData.IsHidden) {
         formData.ShowDelete = true;
         setGroupLocalVisible(formData);
         break;
     }

    MainActivity.requestPermitFragment.selectTypeOk();
  }

  protected void setGroupLocalVisible(WKFPermitFormData form) {
    // Clears IsHidden on every Multiple form that shares the given form's GroupLocal; other forms
    // are left alone.
    if(!form.Multiple) return;
    for (WKFPermitFormData formData : arrForms)
      if (formData.Multiple && formData.GroupLocal.equalsIgnoreCase(form.GroupLocal))
        formData.IsHidden = false;
  }

  /**
   * Every Multiple member of the GroupLocal is hidden, made optional, reset to DefaultValue and
   * loses its Doc, so a hidden group keeps no user answer and no longer counts as required.
   */
  protected void setGroupHide(WKFPermitFormData form) {
    if(!form.Multiple) return;
    for (WKFPermitFormData formData : arrForms)
      if (formData.Multiple && formData.GroupLocal.equalsIgnoreCase(form.GroupLocal)) {
        formData.IsHidden = true;
        formData.Optional = true;
        formData.Value = formData.DefaultValue;
        formData.Doc = null;
      }

    MainActivity.requestPermitFragment.selectTypeOk();

  }

  /**
   * Returns false as soon as any Multiple form with the same GroupOrder is hidden, and true for an
   * empty list. The given form's own Multiple flag is not checked.
   */
  protected boolean isAllGroupVisible(WKFPermitFormData form) {
    for (WKFPermitFormData formData : arrForms)
      if (formData.Multiple && formData.GroupOrder.equalsIgnoreCase(form.GroupOrder) && formData.IsHidden)
        return false;
    return true;
  }

}
