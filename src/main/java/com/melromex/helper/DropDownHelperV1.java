/*
 * Builds a selectable drop-down for one form field. It uses a filterable AutoCompleteTextView when
 * the item count exceeds the configured drop-down limit and the field is user-editable; otherwise
 * it uses a Spinner with a placeholder row prepended. Each pick goes to the
 * ConditionSelectionCallback as the selection key, the chosen id, a type-specific extra and an
 * index. The helper keeps the chosen id, the active views and a time-based ready flag as shared
 * state. Each createView call repoints that state, so reset and the deferred drop-down actions act
 * only on the most recently built view.
 */
package com.melromex.helper;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.melromex.adapter.DropDownAdapter;
import com.melromex.adapter.FilterableDropDownAdapter;
import com.melromex.callbacks.ConditionSelectionCallback;
import com.melromex.callbacks.StringInputCallback;
import com.melromex.commons.AppFont;
import com.melromex.commons.AppUtils;
import com.melromex.commons.TrackApplication;
import com.melromex.model.LeaveType;
import com.melromex.trackwick.R;

import java.util.ArrayList;
import java.util.List;

public class DropDownHelperV1 implements StringInputCallback {

  private Context context;
  private AutoCompleteTextView dropDownView;
  private ConditionSelectionCallback listener;
  private Spinner spinner;
  /**
   * Current selection: seeded from the id passed to createView, replaced by picks, and cleared by
   * reset, by picking a placeholder row, or by onStringEntered.
   */
  private String selectedId = null;
  private String selectionKey = null;
  /**
   * Stays false for one second after an autocomplete view is built; until then, text changes are
   * treated as programmatic rather than typed by the user.
   */
  private boolean ready = false;
  /**
   * This helper itself, handed to the filterable adapter as its StringInputCallback.
   */
  private DropDownHelperV1 self;
  private TrackApplication app;

  /**
   * The application context must be a TrackApplication, or the cast throws ClassCastException; the
   * config it supplies drives colours and the drop-down limit.
   */
  public DropDownHelperV1(Context context) {
    ready = false;
    this.selectedId = null;
    this.context = context;
    this.self = this;
    app = (TrackApplication) context.getApplicationContext();
  }

  public void reset() {
    this.selectedId = null;
    // Both views are assigned together in createView, so this skips all work if no view has been
    // built yet.
    if (dropDownView != null && spinner != null) {
      spinner.setSelection(0);
      dropDownView.setText(null);
      // Clearing the text while ready makes the TextWatcher post a showDropDown with the same 200
      // ms delay; this dismiss is posted afterwards, so it runs later and the list ends up closed.
      new Handler().postDelayed(new Runnable() {
        @Override public void run() {
          dropDownView.dismissDropDown();
        }
      }, 200);
    }
  }

  /**
   * Same as the full overload with userEditable set to true, so large lists always get the
   * autocomplete field.
   */
  public View createView(List<Object> items, String type, boolean header, String hint,
      String key, String id, ConditionSelectionCallback listener, boolean disabled) {
    return createView(items, type, header, hint, key, id, listener, disabled, true);
  }

  // disabled = true shows the drop down read-only
  public View createView(final List<Object> dropDownItems, final String objType,
      boolean header, String hint, String key, String id, ConditionSelectionCallback listener,
      final boolean disabled, boolean userEditable) {
    this.selectedId = id;
    this.selectionKey = key;
    this.listener = listener;

    // Restarts the one-second window for this new view; the Runnable posted further down sets it
    // back to true.
    ready = false;

    final View view =
        LayoutInflater.from(context).inflate(R.layout.drop_down_view, null);

    RelativeLayout layout = view.findViewById(R.id.rl_et_drop_down);
    dropDownView = view.findViewById(R.id.et_drop_down);
    ImageView arr = view.findViewById(R.id.iv_et_arrow);

    RelativeLayout rl_spn = view.findViewById(R.id.rl_spn_drop_down);
    spinner = view.findViewById(R.id.spinner_view);
    ImageView arr1 = view.findViewById(R.id.iv_spn_arrow);

    AppFont.BOOK.applyTo(context, dropDownView);

    // Header fields take the configured header bg colour when the UI uses a background, otherwise
    // the slider colour; form lists are grey and all other types get a black bordered box.
    if (header) {
      if (app.getAppConfig().getUi().isBg()) {
        layout.setBackground(
            AppUtils.createBackground(app.getAppConfig().getUi().getColors().getHeader().getBg()));
        spinner.setBackground(
            AppUtils.createBackground(app.getAppConfig().getUi().getColors().getHeader().getBg()));
        arr.setColorFilter(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getBg()));
        arr1.setColorFilter(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getBg()));
      } else {
        layout.setBackground(
            AppUtils.createBackground(app.getAppConfig().getUi().getColors().getHeader().getSlider()));
        spinner.setBackground(
            AppUtils.createBackground(app.getAppConfig().getUi().getColors().getHeader().getSlider()));
        arr.setColorFilter(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getSlider()));
        arr1.setColorFilter(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getSlider()));
      }
    } else if (objType != null && objType.equals("DROP_DOWN_FORM_LIST")) {
      layout.setBackground(AppUtils.createBackground("#aaaaaa"));
      spinner.setBackground(AppUtils.createBackground("#aaaaaa"));
      arr.setColorFilter(Color.parseColor("#aaaaaa"));
      arr1.setColorFilter(Color.parseColor("#aaaaaa"));
    } else {
      layout.setBackground(AppUtils.createBorderedBackground(Color.parseColor("#000000"), 10, 3, (-1)));
      spinner.setBackground(AppUtils.createBorderedBackground(Color.parseColor("#000000"), 10, 3, (-1)));
      arr.setColorFilter(Color.parseColor("#000000"));
      arr1.setColorFilter(Color.parseColor("#000000"));
    }

    // Chooses the mode. For example, with a configured limit of 10, a list of 25 editable items
    // gets the autocomplete field, while 10 items, a null list or userEditable false gets the
    // spinner.
    if (dropDownItems != null
        && dropDownItems.size() > app.getAppConfig().getEmployeeResponse().getDropDownLimit()
        && userEditable) {
      rl_spn.setVisibility(View.GONE);
      layout.setVisibility(View.VISIBLE);

      if (!disabled) {
        // A disabled field shows no hint, so an empty read-only field stays blank.
        dropDownView.setHint(hint);
      }
      dropDownView.requestFocus();
      // Suggestions start after one typed character.
      dropDownView.setThreshold(1);
      FilterableDropDownAdapter adapter =
          new FilterableDropDownAdapter(context, R.layout.fragment_apply_leave, R.id.tv_title,
              dropDownItems, objType, self);

      dropDownView.setAdapter(adapter);

      dropDownView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
          // Leave types report their comp-off flag as a string instead of objType; for the three
          // string types the clicked item itself becomes the id. Any other type stores nothing but
          // still hides the keyboard.
          if (objType.equals("DROP_DOWN_APPLY_LEAVE")) {
            LeaveType item = ((LeaveType) adapterView.getAdapter().getItem(i));
            selectedId = item.getId();
            if (listener != null) {
              listener.onConditionSelected(selectionKey, selectedId, String.valueOf(item.isCompOff()), i);
            }
          } else if (listener != null &&
              (objType.equals("DROP_DOWN_FORM_LIST") ||
                  objType.equals("DROP_DOWN_MANPOWER_BLOOD_G") ||
                  objType.equals("DROP_DOWN_TAGS"))) {
            selectedId = (String) adapterView.getAdapter().getItem(i);
            listener.onConditionSelected(selectionKey, selectedId, objType, i);
          }

          final InputMethodManager imm =
              (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
          imm.hideSoftInputFromWindow(dropDownView.getWindowToken(), 0);
        }
      });

      // Opens the user-input phase after one second; the preset text set below arrives before this
      // runs.
      new Handler().postDelayed(new Runnable() {
        @Override public void run() {
          ready = true;
        }
      }, 1000);

      dropDownView.addTextChangedListener(new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
          // Once ready, erasing the field reopens the full list unless the field is disabled.
          if (s.length() == 0 && ready && !disabled) {
            scheduleShowDropDown(disabled);
          } else {
            // Before ready, the change is taken as the preset text. For example, an id of "O+" set
            // below reports ("O+", objType, -1) to the listener, and the keyboard is hidden.
            if (!ready) {
              if (listener != null &&
                  (objType.equals("DROP_DOWN_FORM_LIST") ||
                      objType.equals("DROP_DOWN_MANPOWER_BLOOD_G") ||
                      objType.equals("DROP_DOWN_TAGS"))) {
                selectedId = s.toString();
                listener.onConditionSelected(selectionKey, selectedId, objType, -1);
              }

              final InputMethodManager imm = (InputMethodManager) context.getSystemService(
                  Context.INPUT_METHOD_SERVICE);
              imm.hideSoftInputFromWindow(dropDownView.getWindowToken(), 0);
            }
          }
        }

        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override public void afterTextChanged(Editable s) {

        }
      });

      // Tapping the field opens the suggestion list after a short delay.
      dropDownView.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          scheduleShowDropDown(disabled);
        }
      });

      // Writes the preset id as the visible text and moves the cursor to its end; the watcher
      // above reports it because ready is still false.
      if (this.selectedId != null && !dropDownItems.isEmpty()) {
        dropDownView.setText(this.selectedId);
        dropDownView.setSelection(dropDownView.getText().length());
        dropDownView.dismissDropDown();
      }

      // Read-only: the field is disabled, its arrow is hidden and any open list is closed.
      if (disabled) {
        dropDownView.setEnabled(false);
        arr.setVisibility(View.GONE);
        layout.setEnabled(false);
        dropDownView.dismissDropDown();
      }
    } else {
      // Spinner rows: an optional placeholder at index 0, followed by the supplied items.
      List<Object> items = new ArrayList<>();

      if (objType.equals("DROP_DOWN_APPLY_LEAVE")) {
        // The placeholder has a null id, so picking it reports no selection.
        items.add(new LeaveType(null, hint));
      } else if (listener != null && (
          objType.equals("DROP_DOWN_FORM_LIST") ||
              objType.equals("DROP_DOWN_MANPOWER_BLOOD_G") ||
              objType.equals("DROP_DOWN_TAGS"))) {
        // String-type placeholders are blank when disabled and show the hint otherwise; other
        // types get no placeholder, so their first real item sits at index 0.
        if (disabled) {
          items.add("");
        } else {
          items.add(hint);
        }
      }

      if (dropDownItems != null) {
        items.addAll(dropDownItems);
      }

      rl_spn.setVisibility(View.VISIBLE);
      layout.setVisibility(View.GONE);

      DropDownAdapter adapter = new DropDownAdapter(context, items, objType);

      spinner.setAdapter(adapter);

      // Each selection, including the one the spinner applies to its starting position, is
      // reported immediately.
      spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        @Override public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
          if (objType.equals("DROP_DOWN_APPLY_LEAVE")) {
            LeaveType item = (LeaveType) adapterView.getItemAtPosition(i);
            selectedId = item.getId();
            if (listener != null) {
              listener.onConditionSelected(selectionKey, selectedId, String.valueOf(item.isCompOff()), i);
            }
          } else if (listener != null &&
              (objType.equals("DROP_DOWN_FORM_LIST") ||
                  objType.equals("DROP_DOWN_MANPOWER_BLOOD_G") ||
                  objType.equals("DROP_DOWN_TAGS"))) {
            // index 0 is the placeholder entry, so it clears the selection
            if (i != 0) {
              selectedId = (String) adapterView.getItemAtPosition(i);
            } else {
              selectedId = null;
            }
            listener.onConditionSelected(selectionKey, selectedId, objType, i);
          }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
      });

      // Restores the preset for the string types only. For example, with rows ["Select", "A+",
      // "B+"] and id "B+", the loop selects index 2.
      if (this.selectedId != null && !items.isEmpty()) {
        int index = 0;
        for (Object item : items) {
          if (objType.equals("DROP_DOWN_FORM_LIST") ||
              objType.equals("DROP_DOWN_MANPOWER_BLOOD_G") ||
              objType.equals("DROP_DOWN_TAGS")) {
            String i1 = (String) item;
            if (i1 != null && i1.equals(this.selectedId)) {
              // The loop does not stop at a match, so if the id appears twice, the last occurrence
              // is the one selected.
              spinner.setSelection(index);
            }
          }
          index++;
        }
      }

      if (disabled) {
        spinner.setEnabled(false);
        arr1.setVisibility(View.GONE);
        layout.setEnabled(false);
      }
    }

    return view;
  }

  /**
   * Shows the list 200 ms later; disabled fields never open it.
   */
  private void scheduleShowDropDown(boolean disabled) {
    if (!disabled) {
      new Handler().postDelayed(new Runnable() {
        @Override public void run() {
          dropDownView.showDropDown();
        }
      }, 200);
    }
  }

  /**
   * Returns whatever id the last event or reset left, which may be null.
   */
  public String getSelectedId() {
    return selectedId;
  }

  /**
   * After the ready window, entered text clears the selection and is passed to the listener in the
   * extra slot with index -1; before it, the call is ignored.
   */
  @Override public void onStringEntered(String query) {
    if (ready) {
      selectedId = null;
      if (listener != null) {
        listener.onConditionSelected(selectionKey, selectedId, query, -1);
      }
    }
  }
}
