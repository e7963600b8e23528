/*
 * Builds a drop-down for one form field. A filterable AutoCompleteTextView is used when the item
 * count exceeds the configured limit and editing is allowed; otherwise a Spinner is used. Picks go
 * to a ConditionSelectionCallback as key, id, extra and index. The helper shares the selected id,
 * the active views and a ready flag, which turns true one second after an autocomplete view is
 * built. In spinner mode, zeroLabel controls whether index 0 is a hint placeholder, and the first
 * selection event the helper receives is ignored.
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

import com.melromex.adapter.DropDownFlagAdapter;
import com.melromex.adapter.RedTextDropDownAdapter;
import com.melromex.callbacks.ConditionSelectionCallback;
import com.melromex.callbacks.StringInputCallback;
import com.melromex.commons.AppFont;
import com.melromex.commons.AppUtils;
import com.melromex.commons.TrackApplication;
import com.melromex.model.LeaveType;
import com.melromex.trackwick.R;

import java.util.ArrayList;
import java.util.List;

public class DropDownHelperV2 implements StringInputCallback {

  /**
   * Counts spinner selection events across every createView call on this helper and is never
   * reset, so only the very first event this instance receives is skipped.
   */
  int selectionCount = 0;
  private Context context;
  private AutoCompleteTextView dropDownView;
  private ConditionSelectionCallback listener;
  private Spinner spinner;
  private String selectedId = null;
  private String selectionKey = null;
  private boolean ready = false;
  private DropDownHelperV2 self;
  private TrackApplication app;

  public DropDownHelperV2(Context context) {
    ready = false;
    this.selectedId = null;
    this.context = context;
    this.self = this;
    app = (TrackApplication) context.getApplicationContext();
  }

  public View createView(final List<Object> dropDownItems, final String objType, boolean header,
      String hint, String key, String id, ConditionSelectionCallback listener,
      final boolean disabled, boolean userEditable, boolean zeroLabel) {
    this.selectedId = id;
    this.selectionKey = key;
    this.listener = listener;
    ready = false;

    final View view =
        LayoutInflater.from(context).inflate(R.layout.drop_down_view_v2, null);

    RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.rl_et_drop_down);
    dropDownView = (AutoCompleteTextView) view.findViewById(R.id.et_drop_down);
    ImageView arr = (ImageView) view.findViewById(R.id.iv_et_arrow);

    RelativeLayout rl_spn = (RelativeLayout) view.findViewById(R.id.rl_spn_drop_down);
    spinner = (Spinner) view.findViewById(R.id.spinner_view);
    ImageView arr1 = (ImageView) view.findViewById(R.id.iv_spn_arrow);

    AppFont.BOOK.applyTo(context, dropDownView);
    // The spinner arrow starts black; only the form-list and default branches below recolour it,
    // and header fields leave it black.
    arr1.setColorFilter(Color.parseColor("#000000"));

    // Header colouring reaches only the autocomplete container and its arrow; the spinner keeps
    // the background from the layout.
    if (header) {
      if (app.getAppConfig().getUi().isBg()) {
        layout.setBackground(
            AppUtils.createBackground(app.getAppConfig().getUi().getColors().getHeader().getBg()));
        arr.setColorFilter(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getBg()));
      } else {
        layout.setBackground(
            AppUtils.createBackground(app.getAppConfig().getUi().getColors().getHeader().getSlider()));
        arr.setColorFilter(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getSlider()));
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

    // Example: with a limit of 10, 25 editable items use autocomplete, while 10 items, a null list
    // or userEditable false use the spinner.
    if (dropDownItems != null
        && dropDownItems.size() > app.getAppConfig().getEmployeeResponse().getDropDownLimit()
        && userEditable) {
      rl_spn.setVisibility(View.GONE);
      layout.setVisibility(View.VISIBLE);

      if (!disabled) {
        dropDownView.setHint(hint);
      }
      dropDownView.requestFocus();
      dropDownView.setThreshold(1);
      // The adapter receives this helper as its StringInputCallback.
      RedTextDropDownAdapter adapter =
          new RedTextDropDownAdapter(context, R.layout.fragment_apply_leave, R.id.tv_title,
              dropDownItems, objType, self);

      dropDownView.setAdapter(adapter);

      dropDownView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
          // For leave types a click only records the id; unlike spinner mode, no callback is made.
          if (objType.equals("DROP_DOWN_APPLY_LEAVE")) {
            LeaveType item = ((LeaveType) adapterView.getAdapter().getItem(i));
            selectedId = item.getId();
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

      // Ends the preset phase one second later; any text change before then is reported as a
      // selection.
      new Handler().postDelayed(new Runnable() {
        @Override public void run() {
          ready = true;
        }
      }, 1000);

      dropDownView.addTextChangedListener(new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
          // After the ready window, emptying the field reopens the list unless disabled; before
          // it, string-type text is reported with index -1 and the keyboard is hidden.
          if (s.length() == 0 && ready && !disabled) {
            scheduleShowDropDown(disabled);
          } else {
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

      dropDownView.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          scheduleShowDropDown(disabled);
        }
      });

      // Presets the visible text to the id and places the cursor at its end, which the watcher
      // reports while ready is still false.
      if (this.selectedId != null && !dropDownItems.isEmpty()) {
        dropDownView.setText(this.selectedId);
        dropDownView.setSelection(dropDownView.getText().length());
        dropDownView.dismissDropDown();
      }

      if (disabled) {
        dropDownView.setEnabled(false);
        arr.setVisibility(View.GONE);
        layout.setEnabled(false);
        dropDownView.dismissDropDown();
      }
    } else {
      List<Object> items = new ArrayList<>();

      // The leave placeholder always exists and has a null id.
      if (objType.equals("DROP_DOWN_APPLY_LEAVE")) {
        items.add(new LeaveType(null, hint));
      } else if (listener != null && (
          objType.equals("DROP_DOWN_FORM_LIST") ||
              objType.equals("DROP_DOWN_MANPOWER_BLOOD_G") ||
              objType.equals("DROP_DOWN_TAGS"))) {
        if (disabled) {
          items.add("");
        } else if (zeroLabel) {
          items.add(hint);
        }
      }

      if (dropDownItems != null) {
        items.addAll(dropDownItems);
      }

      rl_spn.setVisibility(View.VISIBLE);
      layout.setVisibility(View.GONE);

      // zeroLabel is passed on so the adapter knows whether row 0 is a label.
      DropDownFlagAdapter adapter = new DropDownFlagAdapter(context, items, objType, zeroLabel);

      spinner.setAdapter(adapter);

      spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        @Override public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
          // The count is raised before the check, so the first event reaches 1 and is dropped, and
          // every later event is handled.
          selectionCount++;
          // the first selection event is ignored
          if (selectionCount > 1) {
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
              // with a zero label, index 0 is the placeholder entry and clears the selection
              if ((i == 0 && !zeroLabel) || i != 0) {
                // Taken for any non-zero index, or for index 0 without a zero label. For example,
                // with rows ["A", "B"] and no label, index 0 yields "A"; with rows ["Select", "A"]
                // and a label, index 0 yields null.
                selectedId = (String) adapterView.getItemAtPosition(i);
              } else {
                selectedId = null;
              }
              listener.onConditionSelected(selectionKey, selectedId, objType, i);
            }
          }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
      });

      // Restores the preset by matching string rows; the index counts the placeholder, and if the
      // id appears twice the later match wins.
      if (this.selectedId != null && !items.isEmpty()) {
        int index = 0;
        for (Object item : items) {
          if (objType.equals("DROP_DOWN_FORM_LIST") ||
              objType.equals("DROP_DOWN_MANPOWER_BLOOD_G") ||
              objType.equals("DROP_DOWN_TAGS")) {
            String i1 = (String) item;
            if (i1 != null && i1.equals(this.selectedId)) {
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
   * Delays opening the list by 200 ms and does nothing for disabled fields.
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
   * Ignored until ready; afterwards it clears the selection and reports the query in the extra
   * slot with index -1.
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
