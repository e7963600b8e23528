/*
 * Lays out the rows of a tabular form section as horizontal strips of cells and keeps derived
 * values in step with them. renderGroups builds one strip per row, passes each cell to
 * renderDetailCell and, where allowed, adds a delete cell, then runs every configured column
 * operation. computeAggregate stores each result in computedValues under its macro key and calls
 * computeFormulas. computeFormulas fills the bracketed placeholders in dependent formulas and
 * writes the evaluated text back into FieldViews. fieldViews, fieldTypes, formulaGroups and
 * formValues must be filled before rendering, because these steps only read them.
 */
package com.melromex.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;
import com.melromex.callbacks.FormDetailsCallback;
import com.melromex.callbacks.ImageListCallback;
import com.melromex.callbacks.ImagePickCallback;
import com.melromex.callbacks.KeyValuesCallback;
import com.melromex.callbacks.StringListCallback;
import com.melromex.commons.AppUtils;
import com.melromex.model.FormDetails;
import com.melromex.model.OperationTab;
import com.melromex.trackwick.R;
import com.melromex.views.FieldView;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements several picker and details callback interfaces, so instances can also be handed to
 * other components as a listener.
 */
public class FormFieldRenderer implements StringListCallback, ImagePickCallback, ImageListCallback, KeyValuesCallback, FormDetailsCallback {
    FragmentActivity activity;
    /**
     * FieldViews keyed by field id; formula results are written into these views, and a field's
     * text is read from here when formValues has no entry.
     */
    private Map<String, FieldView> fieldViews = new HashMap<>();
    /**
     * Column type per field id, read only by defaultValueFor to choose a fallback for fields that
     * exist but have no value.
     */
    private Map<String, String> fieldTypes = new HashMap<>();

    /**
     * Aggregate results keyed by macro key; a value may be a Double, an Integer row count, a
     * String or null, so readers use toString or string concatenation.
     */
    private Map<String, Object> computedValues = new HashMap<>();
    /**
     * Formula fields grouped by the macro key they depend on, so a recomputed aggregate
     * re-evaluates only the formulas listed under its key.
     */
    private Map<String, List<FormDetails>> formulaGroups = new HashMap<>();
    /**
     * Form values checked first by computeFormulas when resolving an operand; entries may be
     * FieldViews, Longs or Strings.
     */
    LinkedHashMap<String, Object> formValues;


    /**
     * Global edit switch; a delete cell appears only when this is true and the section itself is
     * not marked not-editable.
     */
    private boolean editable;

    /**
     * Clears and redraws every row, then recomputes the section's aggregates, so it can be called
     * again after any add, edit or delete.
     */
    private void renderGroups(LinearLayout groupList, LinkedHashMap<String, List<FormDetails>> groups, FormDetails field_section, ImageView crossEditImage) {
        groupList.removeAllViews();

        // One drawable is shared as the background of every cell in this render, so changing it
        // would change all cells at once.
        GradientDrawable cellBgDrawable = new GradientDrawable();
        cellBgDrawable.setColor(Color.WHITE);
        cellBgDrawable.setCornerRadius(0);
        cellBgDrawable.setStroke(1, Color.BLACK);

        boolean listAdded = false;


        // The cross image is shown only for form_table sections here, though the no-rows branch
        // below shows it in every case.
        if (field_section != null && field_section.getType().equals("form_table")) {
            crossEditImage.setVisibility(View.VISIBLE);
        } else {
            crossEditImage.setVisibility(View.GONE);
        }

        if (groups != null && !groups.isEmpty()) {
            for (Map.Entry<String, List<FormDetails>> entry : groups.entrySet()) {
                String key = entry.getKey();
                List<FormDetails> group = entry.getValue();

                if (group != null && !group.isEmpty()) {

                    // Rows that are null or empty get no strip and do not set listAdded.
                    LinearLayout listLayout = new LinearLayout(activity);
                    listLayout.setOrientation(LinearLayout.HORIZONTAL);
                    for (FormDetails detail : group) {
                        renderDetailCell(detail, listLayout, cellBgDrawable);
                        // The listener is set again on each pass through the loop, so the row ends
                        // up with one handler that opens the editor for this row's cells and key.
                        listLayout.setOnClickListener(v -> {
                            showEditDialog(group, field_section, editable, key);

                        });
                    }

                    // A missing section counts as not allowed, so no delete cell is added.
                    boolean isAllowed = field_section != null && !field_section.isNotEditable();
                    if (editable && isAllowed) {
                        TextView deleteicon = createRowTextView(listLayout, cellBgDrawable, key, groupList, groups, field_section, crossEditImage);
                        deleteicon.setText(AppUtils.formatText(activity, activity.getResources().getString(R.string.delete)));
                    }
                    groupList.addView(listLayout);
                    listAdded = true;

                }
            }

            // Aggregates run after all rows are laid out, once per OperationTab, and each one
            // writes its result under that tab's macro key.
            boolean operable = (field_section.getOperation() != null && !field_section.getOperation().isEmpty());
            if (operable) {
                //operate on all list
                for (OperationTab operationTab : field_section.getOperation()) {
                    String operation = operationTab.getType();
                    String colPath = operationTab.getFieldId();
                    String macroKey = operationTab.getMacroKey();
                    computeAggregate(operation, colPath, macroKey, groups);

                }
            }
        }
        if (listAdded == false) {

            // When no row was drawn, the aggregates still run, so stale totals are replaced: null
            // or empty groups store "0", while groups whose rows are all empty store SUM 0.0, MIN
            // and MAX null.
            crossEditImage.setVisibility(View.VISIBLE);

            boolean operable = (field_section.getOperation() != null && !field_section.getOperation().isEmpty());
            if (operable) {
                //operate on all list
                for (OperationTab operationTab : field_section.getOperation()) {
                    String operation = operationTab.getType();
                    String colPath = operationTab.getFieldId();
                    String macroKey = operationTab.getMacroKey();
                    computeAggregate(operation, colPath, macroKey, groups);

                }
            }

        }
    }

    /**
     * Scans the cell whose id equals colPath in every row; the match ignores case, but the type
     * must be exactly "number" for SUM, AVG, MIN and MAX. An unknown operation stores nothing and
     * triggers no formula update.
     */
    private void computeAggregate(String operation, String colPath, String tabKey, LinkedHashMap<String, List<FormDetails>> groups) {
        boolean computable = true;
        // Example: rows with values "2", "3" and "" give 5.0, because the empty value is skipped.
        if (operation.equalsIgnoreCase("SUM")) {
            Double sum = 0.0;
            if (groups != null && !groups.isEmpty()) {
                for (Map.Entry<String, List<FormDetails>> entry : groups.entrySet()) {
                    List<FormDetails> group = entry.getValue();

                    if (group != null && !group.isEmpty()) {

                        for (FormDetails detail : group) {
                            if (detail.getId().equalsIgnoreCase(colPath)) {
                                if (detail.getType().equals("number") && detail.getValue() != null && !detail.getValue().isEmpty())
                                    sum += Double.parseDouble(detail.getValue());
                            }
                        }
                    }
                }
                computedValues.put(tabKey, sum);
            } else {
                computedValues.put(tabKey, "0");
            }
        } else if (operation.equalsIgnoreCase("AVG")) {
            Double average = 0.0;
            if (groups != null && !groups.isEmpty()) {
                for (Map.Entry<String, List<FormDetails>> entry : groups.entrySet()) {
                    List<FormDetails> group = entry.getValue();

                    if (group != null && !group.isEmpty()) {

                        for (FormDetails detail : group) {
                            if (detail.getId().equalsIgnoreCase(colPath)) {
                                if (detail.getType().equals("number") && detail.getValue() != null && !detail.getValue().isEmpty())
                                    average += Double.parseDouble(detail.getValue());
                            }
                        }
                    }
                }
                // The divisor is the number of rows, not the number of values added: rows 4, 6 and
                // an empty cell give 10 / 3, about 3.33.
                computedValues.put(tabKey, average / groups.size());
            } else {
                computedValues.put(tabKey, "0");
            }
        } else if (operation.equalsIgnoreCase("COUNT")) {
            if (groups != null && !groups.isEmpty()) {
                // Counts row entries, including rows that are null or empty, and stores an Integer
                // instead of a Double.
                computedValues.put(tabKey, groups.size());
            } else {
                computedValues.put(tabKey, "0");
            }
        } else if (operation.equalsIgnoreCase("CONCAT")) {
            // Defaults to "0" only when there are no rows; otherwise values are joined with no
            // separator, so "a" and "b" give "ab", and a null value adds the text "null".
            String val = "0";
            if (groups != null && !groups.isEmpty()) {
                val = "";
                for (Map.Entry<String, List<FormDetails>> entry : groups.entrySet()) {
                    List<FormDetails> group = entry.getValue();

                    if (group != null && !group.isEmpty()) {

                        for (FormDetails detail : group) {
                            if (detail.getId().equalsIgnoreCase(colPath)) {
                                val += detail.getValue();
                            }
                        }
                    }
                }
            }
            computedValues.put(tabKey, val);
        } else if (operation.equalsIgnoreCase("MIN")) {
            // Starts as null, so if no numeric cell matches, null is stored under the key instead
            // of "0".
            Double min = null;
            if (groups != null && !groups.isEmpty()) {
                for (Map.Entry<String, List<FormDetails>> entry : groups.entrySet()) {
                    List<FormDetails> group = entry.getValue();

                    if (group != null && !group.isEmpty()) {

                        for (FormDetails detail : group) {
                            if (detail.getId().equalsIgnoreCase(colPath)) {
                                if (detail.getType().equals("number") && detail.getValue() != null && !detail.getValue().isEmpty()) {
                                    Double currentNodeValue = Double.parseDouble(detail.getValue());
                                    if (min == null || currentNodeValue < min) {
                                        min = currentNodeValue;
                                    }
                                }
                            }
                        }
                    }
                }
                computedValues.put(tabKey, min);
            } else {
                computedValues.put(tabKey, "0");
            }
        } else if (operation.equalsIgnoreCase("MAX")) {
            Double max = null;
            if (groups != null && !groups.isEmpty()) {
                for (Map.Entry<String, List<FormDetails>> entry : groups.entrySet()) {
                    List<FormDetails> group = entry.getValue();

                    if (group != null && !group.isEmpty()) {

                        for (FormDetails detail : group) {
                            if (detail.getId().equalsIgnoreCase(colPath)) {
                                if (detail.getType().equals("number") && detail.getValue() != null && !detail.getValue().isEmpty()) {
                                    Double currentNodeValue = Double.parseDouble(detail.getValue());
                                    if (max == null || currentNodeValue > max) {
                                        max = currentNodeValue;
                                    }
                                }
                            }
                        }
                    }
                }
                computedValues.put(tabKey, max);
            } else {
                computedValues.put(tabKey, "0");
            }
        } else {
            // Set to false only for an unrecognised operation, which skips the formula pass.
            computable = false;
        }
        if (computable) {
            computeFormulas(tabKey, formValues);
        }
    }

    /**
     * For each formula registered under tabKey, replaces every [id] placeholder with that
     * operand's current value and sends the resulting text to the evaluator.
     */
    private void computeFormulas(String tabKey, LinkedHashMap<String, Object> form_value) {
        String groupSize = String.valueOf(formulaGroups.size());
        // A key with no dependent formulas does nothing.
        List<FormDetails> group = formulaGroups.get(tabKey);
        if (group != null) {
            //get values from det and put in formula
            String computeLogTag = String.valueOf(group.size());
            for (FormDetails detail : group) {
                String formulaValue = detail.getFormula();
                String formulaKey = tabKey + " " + detail.getId();
                List<String> operateOnList = detail.getOperateOn();
                // Looks up each operand in this order: form_value, then fieldViews, then
                // computedValues.
                for (String fieldUUID : operateOnList) {
                    //get non computed fields->form_value or if not form_value then fieldviews object
                    Object fieldValue = form_value.get(fieldUUID);
                    boolean found = true;
                    if (fieldValue != null) {
                        // A FieldView contributes its displayed text; any value that is not a Long
                        // or a String is treated as having no value, so it gets the type default
                        // below.
                        if (fieldValue instanceof FieldView) {
                            fieldValue = ((FieldView) fieldValue).getText().toString();
                        } else if (!(fieldValue instanceof Long) && !(fieldValue instanceof String)) {
                            fieldValue = null;
                        }
                    } else {
                        // found stays true when the id has a view, even an empty one; it becomes
                        // false only when the id is in neither map.
                        fieldValue = fieldViews.get(fieldUUID);
                        if (fieldValue != null) {
                            fieldValue = ((FieldView) fieldValue).getText().toString();
                        } else {
                            found = false;
                        }
                    }
                    // a known field without a usable value falls back to its column type's default
                    if (found && (fieldValue == null || fieldValue.equals(""))) {
                        fieldValue = defaultValueFor(fieldUUID);
                    }
                    // Example: formula "[f1]*2" with f1 showing "3" becomes "3*2". A field with no
                    // known column type and no text is replaced by an empty string.
                    if (fieldValue != null)
                        formulaValue = formulaValue.replaceAll("\\[" + fieldUUID + "\\]", fieldValue.toString());
                    else {
                        // Only operands found in neither map reach this point; if no aggregate
                        // exists either, the placeholder stays in the formula text.
                        if (computedValues.get(fieldUUID) != null) {
                            formulaValue = formulaValue.replaceAll("\\[" + fieldUUID + "\\]", "" + computedValues.get(fieldUUID));
                            computeLogTag = computedValues.get(fieldUUID).toString();
                        }
                    }

                }
                // A blank formula clears the target field instead of calling the evaluator.
                if (formulaValue != null && !formulaValue.trim().isEmpty()) {
                    String forumlaNumDigit = detail.getFormula();
                    // A new JsEvaluator is built for each formula. onResult writes the returned
                    // string into the formula field's view, and onError ignores it, so the field keeps
                    // its previous text.
                    new com.evgenii.jsevaluator.JsEvaluator(activity).evaluate(formulaValue, new com.evgenii.jsevaluator.interfaces.JsCallback() {
                        @Override
                        public void onResult(String result) {
                            String computeLogTag = "performCompute " + detail.getId();
                            FieldView computeEditText = fieldViews.get(detail.getId());
                            computeEditText.setText(result);
                        }

                        @Override
                        public void onError(String errors) {
                        }
                    });
                } else {
                    FieldView computeEditText = fieldViews.get(detail.getId());
                    computeEditText.setText("");
                }

            }


        }
    }

    /**
     * Returns "0" for number, date, date_time and rating columns so arithmetic still has an
     * operand, and "" for any other or unknown type.
     */
    private Object defaultValueFor(String fieldUUID) {
        String colType = fieldTypes.get(fieldUUID);
        if (colType != null) {
            if (colType.equals("number")) {
                return "0";
            } else if (colType.equals("date")) {
                return "0";
            } else if (colType.equals("date_time")) {
                return "0";
            } else if (colType.equals("rating")) {
                return "0";
            }
        }
        return "";
    }

    /**
     * Creates one table cell, adds it to the row strip and returns it so the caller can set its
     * text.
     */
    private TextView createCell(LinearLayout listLayout, GradientDrawable cellBgDrawable) {
        LayoutInflater inflater = (LayoutInflater) activity.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent, so any layout params in the XML root are ignored and those
        // set below apply instead.
        @SuppressLint("ResourceType") TextView tvCell = (TextView) inflater.inflate(R.layout.report_item, null);

        tvCell.setTextColor(Color.BLACK);
        tvCell.setBackgroundDrawable(cellBgDrawable);
        tvCell.setPadding(12, 20, 12, 20);
        tvCell.setGravity(Gravity.CENTER);

        // Equal minimum and maximum widths fix every cell at 300 pixels, so columns line up across
        // rows; longer text is cut to two lines ending in an ellipsis.
        tvCell.setMinWidth(300);
        tvCell.setMaxWidth(300);
        tvCell.setMaxLines(2);
        tvCell.setEllipsize(TextUtils.TruncateAt.END);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            tvCell.setElegantTextHeight(true);
        }
        // MATCH_PARENT height makes every cell in a strip as tall as the tallest one, so borders
        // stay even.
        LinearLayout.LayoutParams cellLayoutPara = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        listLayout.addView(tvCell, cellLayoutPara);
        return tvCell;
    }

}
