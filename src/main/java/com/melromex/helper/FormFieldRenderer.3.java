/*
 * Builds a form from field definitions: each definition's type string picks a row layout, which is
 * filled from the definition's own value or else from a draft stored under keyPrefix plus the
 * field id. Every rendered field leaves an entry in a caller-supplied map keyed by field id,
 * holding either a plain value or the live widget whose content is read later. Edits come back
 * through text watchers, checkbox listeners and selection callbacks that save drafts, update that
 * map and call onFieldValueChanged. activity, app, keyPrefix and self must be set before
 * rendering, and maps such as drafts, fieldViews2 and groupedDetails persist across renders.
 */
package com.melromex.helper;

import android.graphics.Color;
import android.net.Uri;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;
import com.melromex.BaseActivity;
import com.melromex.CustomerDetailActivity;
import com.melromex.LeadDetailActivity;
import com.melromex.WorkflowEntityDetailActivity;
import com.melromex.callbacks.ConditionSelectionCallback;
import com.melromex.callbacks.FormDetailsCallback;
import com.melromex.callbacks.ImageListCallback;
import com.melromex.callbacks.ImagePickCallback;
import com.melromex.callbacks.KeyValuesCallback;
import com.melromex.callbacks.StringListCallback;
import com.melromex.commons.AppUtils;
import com.melromex.commons.TrackApplication;
import com.melromex.dialog.PlaceSearchDialog;
import com.melromex.network.listener.DateRangeFilterView;
import com.melromex.network.listener.TextListener;
import com.melromex.model.Draft;
import com.melromex.model.FormDateRange;
import com.melromex.model.FormDetails;
import com.melromex.model.Geo;
import com.melromex.model.KeyValue;
import com.melromex.model.MulImageData;
import com.melromex.model.OperationTab;
import com.melromex.model.PictureData;
import com.melromex.response.GeoData;
import com.melromex.trackwick.R;
import com.melromex.validation.EmailValidator;
import com.melromex.validation.PhoneNumberValidator;
import com.melromex.views.AutoValidationEditText;
import com.melromex.views.FontEditTextView;
import com.melromex.views.FontTextView;
import com.melromex.views.ToastHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apmem.tools.layouts.FlowLayout;

/**
 * Implements the contact, image, string-list, key-value and form-detail callback interfaces so
 * that pickers started from a field can hand their result back to this renderer through self.
 */
public class FormFieldRenderer implements StringListCallback, ImagePickCallback, ImageListCallback, KeyValuesCallback, FormDetailsCallback {

    /**
     * Host screen used for inflation, resources and toasts. For barcode and multiple_selection
     * fields its runtime class also decides which activity's scanner or list dialog is called, and
     * with any other activity class those taps do nothing.
     */
    FragmentActivity activity;
    /**
     * Renderer reference handed to pickers and dialogs from inside anonymous listeners, where this
     * would name the listener instead. It must be non-null before such a click, or the picker
     * receives null as its callback.
     */
    FormFieldRenderer self;
    /**
     * Only its settings' isCp flag is read here. When it is set, read-only text and textarea
     * fields become tap-to-copy targets instead of plain disabled views.
     */
    TrackApplication app;
    /**
     * Drafts keyed by keyPrefix plus field id. Rendering consults a draft only when the definition
     * carries no value of its own, so a server value takes precedence. For example, with keyPrefix
     * "p_" a field "f1" reads drafts.get("p_f1").
     */
    public Map<String, Draft> drafts = new HashMap<>();
    /**
     * Map that CheckedChangeListener hands to saveDraft for every checkbox, whichever map the
     * checkbox itself was rendered into.
     */
    LinkedHashMap<String, Object> formValues;
    /**
     * Field id to the whole inflated row. In renderFormFields only text-like, date_range, entity,
     * multiple_selection, sound, picture_with_geo, signature, pictures, pictures_with_geo and form
     * rows are put here. A repeated id overwrites the earlier row.
     */
    Map<String, View> fieldViews2 = new HashMap<>();
    /**
     * One KeyValue per geo field whose location is not chosen by hand. Each is created with a null
     * value and tagged with parentId when the field sits in a sub-form. Entries are only appended,
     * so rendering the same geo field twice lists it twice.
     */
    private List<KeyValue> geoKeyValues = new ArrayList<>();
    /**
     * Prefix joined to each field id for every draft read and write in this renderer. Two forms
     * with different prefixes therefore keep separate drafts for the same field id.
     */
    String keyPrefix;
    /**
     * For form and form_table fields, maps the parent field id to an insertion-ordered map from a
     * random UUID row key to that row's field definitions. The LinkedHashMap keeps rows in the
     * order the definition listed them.
     */
    Map<String, LinkedHashMap<String, List<FormDetails>>> groupedDetails = new HashMap<>();
    private List<FormDetails> formDetails;
    /**
     * Field id to type string. It is recorded for every definition passed to renderFormFields
     * before its type is examined, so unrecognised types are recorded too.
     */
    private Map<String, String> fieldTypes = new HashMap<>();
    private Map<String, FormDetails> detailsById;
    private String draftId;
    private boolean editable;
    private String pendingKey;
    /**
     * Parses list_data and entity values stored as a serialized KeyValue, and pictures values
     * stored as a JSON array of strings.
     */
    private Gson gson = new Gson();
    /**
     * Macro key to its current computed value as a string. Each operation tab of a form field is
     * reset to "0" every time that field renders.
     */
    private Map<String, Object> computedValues = new HashMap<>();

    /**
     * Saves a checkbox's state as the draft string "true" or "false", the exact strings the
     * boolean_type branch compares against when it later restores the tick.
     */
    private class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
        String fieldId;

        CheckedChangeListener(String fieldId) {
            this.fieldId = fieldId;
        }

        @Override
        public void onCheckedChanged(CompoundButton button, boolean isChecked) {
            // Writes to formValues rather than a per-field map. Unlike the text watcher, it does
            // not call onFieldValueChanged afterwards.
            saveDraft(keyPrefix + fieldId, new Draft(isChecked ? "true" : "false"), fieldId, formValues);
        }
    }

    /**
     * Text watcher that persists every edit. It keeps its own values map, so a field rendered into
     * a sub-form's map saves and reports against that map instead of formValues.
     */
    private class DraftTextWatcher implements TextWatcher {
        String fieldId;
        private LinkedHashMap<String, Object> values;

        DraftTextWatcher(String fieldId, LinkedHashMap<String, Object> values) {
            this.fieldId = fieldId;
            this.values = values;
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Runs after every change, including programmatic setText calls made while the watcher
            // is attached. The draft is written first, then onFieldValueChanged receives the same
            // map.
            saveDraft(keyPrefix + fieldId, new Draft(editable.toString()), fieldId, values);
            onFieldValueChanged(fieldId, values);
        }

        @Override
        public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence sequence, int start, int before, int count) {}
    }

    // Inflates one view per form field into the group and stores each field's value holder in mapData.
    private void renderFormFields(LinearLayout group, List<FormDetails> list,
                                  boolean editable, LinkedHashMap<String, Object> mapData, String parentId) {
        // Lookup of this list's definitions by id. It is filled completely before any field is
        // built, so callbacks for one field can reach every sibling; it is passed to
        // saveDraftWithDetails, showDatePicker and setDateRange.
        Map<String, FormDetails> idToObj = new HashMap<>();

        // A null or empty list renders nothing and leaves mapData untouched.
        if (list != null && list.size() > 0) {

            for (FormDetails obj : list) {
                idToObj.put(obj.getId(), obj);
            }
            for (final FormDetails details : list) {
                // A null type is stored here, but the equals chain below then throws
                // NullPointerException. A type matching no branch is still recorded here but gets
                // no view and no mapData entry.
                fieldTypes.put(details.getId(), details.getType());

                // Effective editability requires the whole form to be editable and the field not
                // to be marked notEditable. For example, editable true with notEditable true gives
                // a read-only row.
                boolean canEdit = editable && !details.isNotEditable();

                // text, mobile, number and email share one layout and differ only in hint, input
                // type, validator and the phonebook icon.
                if (details.getType().equals("text") || details.getType().equals("mobile") || details.getType().equals("number") || details.getType().equals("email")) {


                    // isBottom picks an alternative layout; both layouts must provide the view ids
                    // looked up below.
                    int layoutRes = details.isBottom() ? R.layout.form_detail_text_view_bottom : R.layout.form_detail_text_view;
                    View view = LayoutInflater.from(activity).inflate(layoutRes, null);

                    RelativeLayout rlText = view.findViewById(R.id.rl_right_view);
                    ImageView phoneIcon = view.findViewById(R.id.iv_reff_phone);
                    TextView textHeading = view.findViewById(R.id.tv_left_text);
                    AutoValidationEditText et = view.findViewById(R.id.et_right_text);
                    // The map keeps the EditText itself rather than a string, so the entry
                    // reflects the current text without further puts.
                    mapData.put(details.getId(), et);

                    textHeading.setText(resolveLabel(details.getTitle(), details.isO()));
                    et.setHint(defaultHint(details.getType(), canEdit, details.getPlaceholder(), details.isOperate()));
                    et.setInputType(inputType(details.getType(), canEdit, details.isNumberType()));
                    // A single LengthFilter replaces any filters set by the layout. Filters also
                    // apply to setText, so a stored value longer than the limit is cut: with a
                    // limit of 10, a 15-character value shows its first 10 characters. A limit of
                    // 0 blocks all input.
                    InputFilter[] filterArray = new InputFilter[1];
                    filterArray[0] = new InputFilter.LengthFilter(details.getTextLimit());
                    et.setFilters(filterArray);

                    // Border colour comes from headerColor(canEdit), so editable and read-only
                    // rows are drawn differently.
                    rlText.setBackground(AppUtils.createBorderDrawable(headerColor(canEdit)));
                    // Hidden by default; only a mobile field with isPhonebook turns it back on
                    // below.
                    phoneIcon.setVisibility(View.GONE);
                    fieldViews2.put(details.getId(), view);
                    setupInputField(details, et);

                    // email and mobile fields get their validators here; text and number fields
                    // get none.
                    if (details.getType().equals("email")) {
                        et.setCustomValidator(new EmailValidator());
                    } else if (details.getType().equals("mobile")) {
                        if (details.isPhonebook()) {
                            phoneIcon.setVisibility(View.VISIBLE);
                        }
                        et.setCustomValidator(new PhoneNumberValidator());
                    }
                    // Precedence is definition value, then draft, then the dependency hint.
                    // setSelection puts the cursor after the restored text.
                    if (details.getValue() != null) {
                        et.setText(details.getValue());
                        et.setSelection(et.getText().length());

                    } else {
                        if (drafts.get(keyPrefix + details.getId()) != null) {
                            et.setText(drafts.get(keyPrefix + details.getId()).getStr());
                            et.setSelection(et.getText().length());

                        } else {
                            if (details.getDependsT() != null) {
                                // Replaces the placeholder hint set above. For example, dependsT
                                // "State" shows "Please select State First".
                                et.setHint("Please select " + details.getDependsT() + " First");
                            }
                        }
                    }

                    // The listener is attached even while the icon is hidden. Tapping it starts a
                    // contact pick through MediaCaptureHandler, with self as the callback; the
                    // listener is removed again just below for read-only rows.
                    phoneIcon.setOnClickListener(v -> {
                        MediaCaptureHandler.createWithForm(activity, details, self).pickContact();
                    });
                    if (!canEdit) {
                        phoneIcon.setOnClickListener(null);
                        // With isCp, the read-only field accepts no keyboard input (TYPE_NULL, not
                        // focusable) but stays clickable, and a tap copies the trimmed text and
                        // shows a short toast. Without isCp the field is simply disabled.
                        if (app.getSettings().isCp()) {
                            et.setLongClickable(false);
                            et.setClickable(true);
                            et.setFocusable(false);
                            et.setInputType(InputType.TYPE_NULL);
                            et.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    AppUtils.copyToClipboard(activity, et.getText().toString().trim());
                                    ToastHelper.getInstance(activity).showWithDuration(activity.getResources().getString(R.string.copied), Toast.LENGTH_SHORT);
                                }
                            });
                        } else {
                            et.setEnabled(false);
                        }

                    }
                    // Attached only after the initial text is set, so restoring a value or draft
                    // neither writes a draft nor fires onFieldValueChanged.
                    et.addTextChangedListener(new DraftTextWatcher(details.getId(), mapData));
                    group.addView(view);

                } else if (details.getType().equals("bar_code")) {

                    // Same isBottom layout choice as the text branch, with a scanner container
                    // taking the place of keyboard entry.
                    int layoutRes = details.isBottom() ? R.layout.form_detail_bar_view_bottom : R.layout.form_detail_bar_view;
                    View view = LayoutInflater.from(activity).inflate(layoutRes, null);

                    RelativeLayout rlText = view.findViewById(R.id.rl_right_view);
                    TextView textHeading = view.findViewById(R.id.tv_left_text);
                    AutoValidationEditText et = view.findViewById(R.id.et_right_text);
                    mapData.put(details.getId(), et);

                    textHeading.setText(resolveLabel(details.getTitle(), details.isO()));
                    // The hint comes from formatValue here, not defaultHint as in the text branch.
                    et.setHint(formatValue(details.getType(), canEdit, details.getPlaceholder()));
                    et.setInputType(inputType(details.getType(), canEdit, details.isNumberType()));
                    InputFilter[] filterArray = new InputFilter[1];
                    filterArray[0] = new InputFilter.LengthFilter(details.getTextLimit());
                    et.setFilters(filterArray);

                    rlText.setBackground(AppUtils.createBorderDrawable(headerColor(canEdit)));

                    if (details.getValue() != null) {
                        et.setText(details.getValue());
                        et.setSelection(et.getText().length());
                    } else {
                        if (drafts.get(keyPrefix + details.getId()) != null) {
                            et.setText(drafts.get(keyPrefix + details.getId()).getStr());
                            et.setSelection(et.getText().length());

                        }
                    }
                    // The EditText is always disabled, so a scanner result is the only way to
                    // change the value; taps on the surrounding container start the scan.
                    et.setEnabled(false);
                    rlText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Each supported host class has its own startBarcodeScanner. For any
                            // other activity the tap does nothing.
                            if (activity instanceof BaseActivity) {
                                ((BaseActivity) activity).startBarcodeScanner(new TextListener() {
                                    @Override
                                    public void onTextChanged(String data) {
                                        // Setting the scanned text fires the DraftTextWatcher
                                        // attached below, which saves it as a draft and reports
                                        // the change.
                                        et.setText(data);
                                    }
                                });
                            } else if (activity instanceof CustomerDetailActivity) {
                                ((CustomerDetailActivity) activity).startBarcodeScanner(new TextListener() {
                                    @Override
                                    public void onTextChanged(String data) {
                                        et.setText(data);
                                    }
                                });
                            } else if (activity instanceof LeadDetailActivity) {
                                ((LeadDetailActivity) activity).startBarcodeScanner(new TextListener() {
                                    @Override
                                    public void onTextChanged(String data) {
                                        et.setText(data);
                                    }
                                });
                            } else if (activity instanceof WorkflowEntityDetailActivity) {
                                ((WorkflowEntityDetailActivity) activity).startBarcodeScanner(new TextListener() {
                                    @Override
                                    public void onTextChanged(String data) {
                                        et.setText(data);
                                    }
                                });
                            }

                        }
                    });
                    if (!canEdit) {
                        if (app.getSettings().isCp()) {
                            et.setLongClickable(false);
                            et.setClickable(true);
                            et.setFocusable(false);
                            et.setInputType(InputType.TYPE_NULL);
                            et.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    AppUtils.copyToClipboard(activity, et.getText().toString().trim());
                                    ToastHelper.getInstance(activity).showWithDuration(activity.getResources().getString(R.string.copied), Toast.LENGTH_SHORT);
                                }
                            });
                        }
                        // Read-only barcode fields lose the scanner launch.
                        rlText.setOnClickListener(null);

                    }
                    et.addTextChangedListener(new DraftTextWatcher(details.getId(), mapData));
                    group.addView(view);

                } else if (details.getType().equals("list")) {

                    // A plain string dropdown. When the definition has no value, a draft string is
                    // copied into the definition itself, so it stays as the value on later renders
                    // of the same definition object.
                    int layoutRes = details.isBottom() ? R.layout.form_details_list_bottom : R.layout.form_details_list;
                    View view = LayoutInflater.from(activity).inflate(layoutRes, null);

                    LinearLayout llText = view.findViewById(R.id.ll_drop_down);
                    TextView textLeft = view.findViewById(R.id.tv_left_text);
                    LinearLayout llSub = view.findViewById(R.id.ll_sub_tags);

                    textLeft.setText(resolveLabel(details.getTitle(), details.isO()));

                    if (details.getValue() == null) {
                        if (drafts.get(keyPrefix + details.getId()) != null) {
                            details.setValue(drafts.get(keyPrefix + details.getId()).getStr());
                        }
                    }
                    // mapData holds the selected option string, or null when nothing is chosen.
                    mapData.put(details.getId(), details.getValue());

                    DropDownHelperV1 dropDownHelper = new DropDownHelperV1(activity);

                    // The dropdown receives a new list, not the definition's own options list.
                    List<String> values = new ArrayList<>(details.getOptions());
                    // The tag "DROP_DOWN_FORM_LIST" is checked again in the callback, and the
                    // final argument !canEdit is passed for read-only rows.
                    llText.addView(dropDownHelper.createView(new ArrayList<>(values), "DROP_DOWN_FORM_LIST", canEdit, AppUtils.localize(activity, activity.getResources().getString(R.string.please_select)), details.getId(), details.getValue(), new ConditionSelectionCallback() {
                        @Override
                        public void onConditionSelected(String id, String result, String type, int position) {
                            if (type != null && type.equals("DROP_DOWN_FORM_LIST")) {
                                // Order on selection: save the draft, store the chosen string,
                                // rebuild the conditional sub-fields in llSub for that option,
                                // then notify onFieldValueChanged.
                                saveDraftWithDetails(keyPrefix + details.getId(), new Draft(result), keyPrefix, mapData, idToObj);
                                mapData.put(id, result);
                                showConditionalFields(result, details, llSub, canEdit, mapData, parentId);
                                onFieldValueChanged(details.getId(), mapData);
                            }

                        }
                    }, !canEdit));
                    group.addView(view);

                } else if (details.getType().equals("list_data")) { // key pair

                    // A key/value dropdown. The list shows only each KeyValue's value, and the
                    // stored value is a KeyValue serialized with gson.
                    int layoutRes = details.isBottom() ? R.layout.form_details_list_bottom : R.layout.form_details_list;
                    View view = LayoutInflater.from(activity).inflate(layoutRes, null);

                    LinearLayout llText = view.findViewById(R.id.ll_drop_down);
                    TextView textLeft = view.findViewById(R.id.tv_left_text);
                    LinearLayout llSub = view.findViewById(R.id.ll_sub_tags);

                    textLeft.setText(resolveLabel(details.getTitle(), details.isO()));

                    if (details.getValue() == null) {
                        if (drafts.get(keyPrefix + details.getId()) != null) {
                            details.setValue(drafts.get(keyPrefix + details.getId()).getStr());
                        }
                    }

                    List<String> values = new ArrayList<>();
                    for (KeyValue keyValue : details.getListData()) {
                        values.add(keyValue.getValue());
                    }
                    String val = null;
                    if (details.getValue() != null) {
                        // The stored text must be a serialized KeyValue; only its value part
                        // preselects the dropdown.
                        KeyValue keyValue = gson.fromJson(details.getValue(), KeyValue.class);
                        if (keyValue != null) {
                            val = keyValue.getValue();
                        }
                    }
                    // At render time the map receives the display text; a later selection replaces
                    // it with the full KeyValue JSON.
                    mapData.put(details.getId(), val);
                    DropDownHelperV1 dropDownHelper = new DropDownHelperV1(activity);
                    llText.addView(dropDownHelper.createView(new ArrayList<>(values), "DROP_DOWN_FORM_LIST", canEdit, AppUtils.localize(activity, activity.getResources().getString(R.string.please_select)), details.getId(), val, new ConditionSelectionCallback() {
                        @Override
                        public void onConditionSelected(String id, String result, String type, int position) {
                            if (type != null && type.equals("DROP_DOWN_FORM_LIST")) {
                                saveDraftWithDetails(keyPrefix + details.getId(), new Draft(result), keyPrefix, mapData, idToObj);
                                // The code treats position 0 as the prompt row, so list entries
                                // are offset by one: choosing the third entry gives position 3 and
                                // reads getListData().get(2). The map then holds that entry's key
                                // with the chosen text, and conditional fields are chosen by the
                                // entry's key rather than its text.
                                if (position > 0) {
                                    mapData.put(id, gson.toJson(new KeyValue(details.getListData().get(position - 1).getKey(), result)));
                                    showConditionalFields(details.getListData().get(position - 1).getKey(), details, llSub, canEdit, mapData, parentId);
                                } else {
                                    // Choosing the prompt clears the conditional fields by passing
                                    // null, but leaves the previous map value in place.
                                    showConditionalFields(null, details, llSub, canEdit, mapData, parentId);
                                }

                            }

                        }
                    }, !canEdit));
                    group.addView(view);

                } else if (details.getType().equals("date_time") || details.getType().equals("date") ||
                        details.getType().equals("day") || details.getType().equals("time") || details.getType().equals("rating")) {

                    // rating shares the date row layout; the arrow tint also follows headerColor.
                    int layoutRes = details.isBottom() ? R.layout.form_detail_date_view_bottom : R.layout.form_detail_date_view;
                    View view = LayoutInflater.from(activity).inflate(layoutRes, null);

                    RelativeLayout rlText = view.findViewById(R.id.rl_right_view);
                    TextView textLeft = view.findViewById(R.id.tv_left_text);
                    FontTextView textRight = view.findViewById(R.id.tv_right_text);
                    ImageView ivArrow = view.findViewById(R.id.iv_arrow);
                    ivArrow.setVisibility(View.VISIBLE);

                    textLeft.setText(resolveLabel(details.getTitle(), details.isO()));
                    rlText.setBackground(AppUtils.createBorderDrawable(headerColor(canEdit)));
                    ivArrow.setColorFilter(Color.parseColor(headerColor(canEdit)));

                    if (details.getValue() == null) {
                        if (drafts.get(keyPrefix + details.getId()) != null) {
                            details.setValue(drafts.get(keyPrefix + details.getId()).getStr());
                        }
                    }
                    if (details.getValue() != null) {
                        textRight.setTextColor(activity.getResources().getColor(R.color.black));
                        // date_time, date and time values are epoch milliseconds stored as text
                        // and go into the map as Long; a non-numeric value throws
                        // NumberFormatException. day and rating keep the raw string, and a day
                        // value is read as dd/MM/yyyy when the picker opens.
                        if (details.getType().equals("date_time") || details.getType().equals("date") || details.getType().equals("time")) {
                            textRight.setText(getDateFormat(details.getType()).format(new Date(Long.parseLong(details.getValue()))));
                            mapData.put(details.getId(), Long.parseLong(details.getValue()));
                        } else {
                            textRight.setText(details.getValue());
                            mapData.put(details.getId(), details.getValue());
                        }
                    } else {
                        // An empty field still gets an explicit null entry, so the key exists in
                        // the map.
                        mapData.put(details.getId(), null);
                        textRight.setTextColor(activity.getResources().getColor(R.color.textHint));
                        textRight.setText(formatValue(details.getType(), canEdit, details.getPlaceholder()));
                    }

                    prepareDateField(details);
                    textRight.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The picker is seeded only when the definition has a value; the
                            // current map entry, if non-null, then overrides it. The casts match
                            // how each type was stored: String for day and Long for the time-based
                            // types. rating leaves cc null.
                            Calendar cc = null;
                            if (details.getValue() != null) {
                                if (details.getType().equals("day")) {
                                    cc = AppUtils.parseCalendar(details.getValue(), "dd/MM/yyyy");
                                    if (mapData.get(details.getId()) != null) {
                                        cc = AppUtils.parseCalendar((String) mapData.get(details.getId()), "dd/MM/yyyy");
                                    }
                                } else if (!details.getType().equals("rating")) {
                                    cc = Calendar.getInstance();
                                    cc.setTime(new Date(Long.parseLong(details.getValue())));

                                    if (mapData.get(details.getId()) != null) {
                                        cc = Calendar.getInstance();
                                        cc.setTime(new Date(((Long) mapData.get(details.getId())).longValue()));
                                    }
                                }
                            }
                            // date_time, date and day share showDatePicker and differ only in the
                            // type passed. time uses showTimePicker, and rating uses its own
                            // dialog.
                            if (details.getType().equals("date_time")) {
                                showDatePicker(textRight, details.getId(), cc, details.getType(), false, mapData, details, idToObj);
                            } else if (details.getType().equals("date") || details.getType().equals("day")) {
                                showDatePicker(textRight, details.getId(), cc, details.getType(), false, mapData, details, idToObj);
                            } else if (details.getType().equals("time")) {
                                showTimePicker(textRight, details.getId(), cc, mapData);
                            } else if (details.getType().equals("rating")) {
                                showRatingDialog(details, textRight, mapData);
                            }
                        }
                    });
                    // Read-only rows disable the text and hide the arrow, so no picker opens.
                    if (!canEdit) {
                        textRight.setEnabled(false);
                        ivArrow.setVisibility(View.GONE);
                    }
                    group.addView(view);

                } else if (details.getType().equals("date_range")) {

                    // date_range has no bottom variant. The range comes from the definition,
                    // otherwise from the draft's date range.
                    View view = LayoutInflater.from(activity).inflate(R.layout.form_date_range_view, null);
                    TextView tvTitle = view.findViewById(R.id.tv_title);
                    RelativeLayout rlRange = view.findViewById(R.id.rl_date_range);
                    TextView tvRange = view.findViewById(R.id.tv_date_range);
                    ImageView ivDate = view.findViewById(R.id.iv_date);
                    fieldViews2.put(details.getId(), view);

                    tvTitle.setText(resolveLabel(details.getTitle(), details.isO()));
                    rlRange.setBackground(AppUtils.createBorderDrawable(headerColor(canEdit)));
                    ivDate.setColorFilter(Color.parseColor(headerColor(canEdit)));

                    if (details.getRange() == null) {
                        if (drafts.get(keyPrefix + details.getId()) != null) {
                            details.setRange(drafts.get(keyPrefix + details.getId()).getDateRange());
                        }
                    }
                    if (details.getRange() != null) {
                        // Shown as "start - end" exactly as the range stores them. The map gets a
                        // new FormDateRange built from the same two values.
                        tvRange.setText(details.getRange().getStart() + " - " + details.getRange().getEnd());
                        tvRange.setTextColor(Color.BLACK);
                        mapData.put(details.getId(), new FormDateRange(details.getRange().getStart(), details.getRange().getEnd()));
                    } else {
                        tvRange.setTextColor(Color.LTGRAY);
                        tvRange.setText(formatValue(details.getType(), canEdit, details.getPlaceholder()));
                        mapData.put(details.getId(), null);
                    }
                    rlRange.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Only onFormRangeSelected is used. The start and end getters return
                            // null, and the remaining filter callbacks are left empty.
                            new DateFilterDialog(activity, new DateRangeFilterView() {

                                @Override
                                public Calendar getStartDate() {
                                    return null;
                                }

                                @Override
                                public Calendar getEndDate() {
                                    return null;
                                }

                                @Override
                                public void onFormRangeSelected(Calendar start, Calendar end, String selectedId, LinkedHashMap<String, Object> map) {
                                    // The dialog's selected id and map go to setDateRange through
                                    // self, together with this list's idToObj.
                                    self.setDateRange(start, end, selectedId, map, idToObj);
                                }

                                @Override
                                public void onRangeSelected(Calendar start, Calendar end, String selectedId, String title, String type) {

                                }

                                @Override
                                public void onTitleSelected(String title) {

                                }

                                @Override
                                public void onRangeSelectedWithKey(Calendar start, Calendar end, String selectedId, String selectedTitle, String formType, KeyValue keyValue) {

                                }

                                @Override
                                public void onFilterApplied(Calendar start, Calendar end, String selectedId, String taskStatus, String id, String title, boolean isOverDue, boolean isOfflineFlow, String isPrivate, KeyValue keyValue) {

                                }

                            }, canEdit, mapData, details);
                        }
                    });
                    if (!canEdit) {
                        rlRange.setEnabled(false);
                        ivDate.setVisibility(View.GONE);
                    }
                    group.addView(view);

                } else if (details.getType().equals("textarea")) { // text area

                    // One layout holds both an editable box and a read-only text view, and only
                    // one of them is shown.
                    View view = LayoutInflater.from(activity).inflate(R.layout.form_text_area_view, null);
                    RelativeLayout rlText = view.findViewById(R.id.rl_text_area_box);
                    FontEditTextView etText = view.findViewById(R.id.et_text_area);
                    TextView textHeading = view.findViewById(R.id.tv_text_area_heading);
                    FontTextView tvDisableText = view.findViewById(R.id.tv_disable_text_area);

                    textHeading.setText(resolveLabel(details.getTitle(), details.isO()));
                    rlText.setBackground(AppUtils.createBorderDrawable(headerColor(canEdit)));

                    if (details.getValue() == null) {
                        if (drafts.get(keyPrefix + details.getId()) != null) {
                            details.setValue(drafts.get(keyPrefix + details.getId()).getStr());
                        }
                    }

                    // The length filter is set before the stored text, so a restored value is also
                    // cut to the limit.
                    InputFilter[] filterArray = new InputFilter[1];
                    filterArray[0] = new InputFilter.LengthFilter(details.getTextLimit());
                    etText.setFilters(filterArray);

                    // Unlike the text branch, the watcher is attached before setText. Restoring a
                    // value therefore writes a draft and calls onFieldValueChanged during
                    // rendering.
                    etText.addTextChangedListener(new DraftTextWatcher(details.getId(), mapData));
                    if (details.getValue() != null) {
                        etText.setText(details.getValue());
                        etText.setSelection(etText.getText().length());
                        // The read-only view receives only a real value; a placeholder is set as a
                        // hint on the editor alone.
                        tvDisableText.setText(details.getValue());
                    } else {
                        etText.setHint(formatValue(details.getType(), canEdit, details.getPlaceholder()));
                    }
                    // The map holds the editor even when it is hidden for read-only rows, so its
                    // text is still available.
                    mapData.put(details.getId(), etText);
                    // Read-only rows swap the editor for a scrolling text view. With isCp, a tap
                    // on that view copies its trimmed text.
                    if (!canEdit) {
                        etText.setEnabled(false);
                        etText.setVisibility(View.GONE);
                        tvDisableText.setVisibility(View.VISIBLE);
                        tvDisableText.setMovementMethod(ScrollingMovementMethod.getInstance());
                        if (app.getSettings().isCp()) {
                            tvDisableText.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    AppUtils.copyToClipboard(activity, tvDisableText.getText().toString().trim());
                                    ToastHelper.getInstance(activity).showWithDuration(activity.getResources().getString(R.string.copied), Toast.LENGTH_SHORT);
                                }
                            });
                        }
                    }
                    group.addView(view);
                    setupInputField(details, etText);

                } else if (details.getType().equals("entity") && !details.isMultiple()) { // entity

                    // A single entity reuses the date row with an arrow and opens a selection
                    // dialog instead of a picker.
                    int layoutRes = details.isBottom() ? R.layout.form_detail_date_view_bottom : R.layout.form_detail_date_view;
                    View view = LayoutInflater.from(activity).inflate(layoutRes, null);

                    RelativeLayout rlText = view.findViewById(R.id.rl_right_view);
                    TextView textLeft = view.findViewById(R.id.tv_left_text);
                    TextView textRight = view.findViewById(R.id.tv_right_text);
                    ImageView ivArrow = view.findViewById(R.id.iv_arrow);
                    ivArrow.setVisibility(View.VISIBLE);

                    textLeft.setText(resolveLabel(details.getTitle(), details.isO()));
                    rlText.setBackground(AppUtils.createBorderDrawable(headerColor(canEdit)));
                    ivArrow.setColorFilter(Color.parseColor(headerColor(canEdit)));
                    fieldViews2.put(details.getId(), view);

                    textRight.setTextColor(activity.getResources().getColor(R.color.textHint));
                    textRight.setText(formatValue(details.getType(), canEdit, details.getPlaceholder()));

                    // The value is a serialized KeyValue, and the map gets a one-element list, the
                    // same List<KeyValue> shape that multiple entity fields use. If parsing yields
                    // null, no map entry is put at all, so the key is absent rather than null.
                    if (details.getValue() != null) {
                        KeyValue keyValue = gson.fromJson(details.getValue(), KeyValue.class);
                        if (keyValue != null) {
                            List<KeyValue> list1 = new ArrayList<>();
                            list1.add(keyValue);
                            mapData.put(details.getId(), list1);
                            textRight.setTextColor(activity.getResources().getColor(R.color.black));
                            textRight.setText(keyValue.getValue());
                        }
                    } else {
                        // Otherwise a draft holding a KeyValue is used the same way; with no such
                        // draft the map entry is null.
                        if (drafts.get(keyPrefix + details.getId()) != null && drafts.get(keyPrefix + details.getId()) != null
                                && drafts.get(keyPrefix + details.getId()).getKeyValue() != null) {
                            Draft draft = drafts.get(keyPrefix + details.getId());
                            textRight.setTextColor(activity.getResources().getColor(R.color.black));
                            textRight.setText(draft.getKeyValue().getValue());
                            List<KeyValue> list1 = new ArrayList<>();
                            list1.add(draft.getKeyValue());
                            mapData.put(details.getId(), list1);
                        } else {
                            mapData.put(details.getId(), null);
                        }
                    }
                    rlText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // isMultiple is false in this branch. appendId, create and the title
                            // are passed through to showSelectionDialog together with the field's
                            // map.
                            showSelectionDialog(details, mapData, details.isMultiple(), details.isAppendId(), details.isCreate(), details.getTitle());
                        }
                    });
                    if (!canEdit) {
                        ivArrow.setVisibility(View.GONE);
                        rlText.setEnabled(false);
                    }
                    group.addView(view);

                } else if (details.getType().equals("entity") && details.isMultiple()) { // multiple entity

                    // Chosen items of a multiple entity field show as tags in a FlowLayout.
                    View view = LayoutInflater.from(activity).inflate(R.layout.form_multiple_selection_view, null);
                    TextView textHeading = view.findViewById(R.id.tv_title);
                    FlowLayout llContainer = view.findViewById(R.id.ll_add_data);
                    RelativeLayout rlAdd = view.findViewById(R.id.rl_add_btn);
                    ImageView ivAddNew = view.findViewById(R.id.iv_add_employee);
                    fieldViews2.put(details.getId(), view);

                    textHeading.setText(resolveLabel(details.getTitle(), details.isO()));
                    rlAdd.setBackground(AppUtils.createBorderDrawable(headerColor(canEdit)));
                    llContainer.setBackground(AppUtils.createBorderDrawable(headerColor(canEdit)));
                    ivAddNew.setColorFilter(Color.parseColor(headerColor(canEdit)));

                    // The map starts at null; restored tags are drawn by showTagList, which
                    // receives the same map.
                    mapData.put(details.getId(), null);
                    // An empty list is treated like a missing one, so an empty server list still
                    // falls back to a non-empty draft list.
                    if (details.getKeyValues() == null || (details.getKeyValues() != null && details.getKeyValues().isEmpty())) {
                        if (drafts.get(keyPrefix + details.getId()) != null && drafts.get(keyPrefix + details.getId()).getKeyValues() != null
                                && !drafts.get(keyPrefix + details.getId()).getKeyValues().isEmpty()) {
                            details.setKeyValues(drafts.get(keyPrefix + details.getId()).getKeyValues());
                        }
                    }
                    if (details.getKeyValues() != null) {
                        showTagList(details.getKeyValues(), llContainer, canEdit, details.getId(), mapData);
                    }
                    rlAdd.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showSelectionDialog(details, mapData, details.isMultiple(), details.isAppendId(), details.isCreate(), details.getTitle());
                        }
                    });
                    // Read-only rows hide the add button, while existing tags stay visible.
                    if (!canEdit) {
                        rlAdd.setVisibility(View.GONE);
                    }
                    group.addView(view);

                } else if (details.getType().equals("boolean_type")) { // boolean

                    // The map holds the CheckBox itself, so its current state is what gets read
                    // rather than a stored string.
                    View view = LayoutInflater.from(activity).inflate(R.layout.form_boolean_view, null);
                    TextView textHeading = view.findViewById(R.id.tv_left_text);
                    CheckBox checkBox = view.findViewById(R.id.cb_right);

                    textHeading.setText(resolveLabel(details.getTitle(), details.isO()));

                    if (details.getValue() == null) {
                        if (drafts.get(keyPrefix + details.getId()) != null) {
                            details.setValue(drafts.get(keyPrefix + details.getId()).getStr());
                        }
                    }
                    if (details.getValue() != null) {
                        // Only the exact string "true" checks the box and any other value unchecks
                        // it; a null value leaves the layout's default.
                        if (details.getValue().equals("true")) {
                            checkBox.setChecked(true);
                        } else {
                            checkBox.setChecked(false);
                        }
                    }
                    mapData.put(details.getId(), checkBox);
                    if (!canEdit) {
                        checkBox.setEnabled(false);
                    }

                    // The listener is attached after the restored state is set, so restoring does
                    // not write a draft.
                    checkBox.setOnCheckedChangeListener(new CheckedChangeListener(details.getId()));
                    group.addView(view);

                } else if (details.getType().equals("multiple_selection")) { // multiple drop down

                    // Free option strings are shown as tags, chosen from the definition's options.
                    View view = LayoutInflater.from(activity).inflate(R.layout.form_multiple_selection_view, null);
                    TextView textHeading = view.findViewById(R.id.tv_title);
                    FlowLayout llAdd = view.findViewById(R.id.ll_add_data);
                    RelativeLayout rlAdd = view.findViewById(R.id.rl_add_btn);
                    ImageView ivAddNew = view.findViewById(R.id.iv_add_employee);
                    fieldViews2.put(details.getId(), view);

                    textHeading.setText(resolveLabel(details.getTitle(), details.isO()));
                    rlAdd.setBackground(AppUtils.createBorderDrawable(headerColor(canEdit)));
                    llAdd.setBackground(AppUtils.createBorderDrawable(headerColor(canEdit)));
                    ivAddNew.setColorFilter(Color.parseColor(headerColor(canEdit)));

                    // The map starts at null; renderTagList receives the restored values and the
                    // map.
                    mapData.put(details.getId(), null);
                    if (details.getValues() == null || (details.getValues() != null && details.getValues().isEmpty())) {
                        if (drafts.get(keyPrefix + details.getId()) != null
                                && !drafts.get(keyPrefix + details.getId()).getValues().isEmpty()) {
                            details.setValues(drafts.get(keyPrefix + details.getId()).getValues());
                        }
                    }
                    if (details.getValues() != null) {
                        renderTagList(details.getValues(), llAdd, canEdit, details.getId(), mapData);
                    }
                    rlAdd.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // LeadDetailActivity uses showOptionPicker and the other hosts use
                            // showListDialog. All of them receive self and the field id, so the
                            // picked strings come back to this renderer.
                            if (activity instanceof BaseActivity) {
                                ((BaseActivity) activity).showListDialog(details.getOptions(), mapData, self, details.getId());
                            } else if (activity instanceof CustomerDetailActivity) {
                                ((CustomerDetailActivity) activity).showListDialog(details.getOptions(), mapData, self, details.getId());
                            } else if (activity instanceof LeadDetailActivity) {
                                ((LeadDetailActivity) activity).showOptionPicker(details.getOptions(), mapData, self, details.getId());
                            } else if (activity instanceof WorkflowEntityDetailActivity) {
                                ((WorkflowEntityDetailActivity) activity).showListDialog(details.getOptions(), mapData, self, details.getId());
                            }
                        }
                    });
                    if (!canEdit) {
                        rlAdd.setVisibility(View.GONE);
                    }
                    group.addView(view);

                } else if (details.getType().equals("geo")) { // location

                    // Locations that are not picked by hand are fetched before submit.
                    if (!details.isGeoManual()) {
                        // The KeyValue starts with a null value and carries the field's isO flag;
                        // parentId links it to its sub-form.
                        KeyValue keyValue = new KeyValue(details.getId(), null, details.isO());
                        if (parentId != null) {
                            keyValue.setParentId(parentId);
                        }
                        geoKeyValues.add(keyValue);
                    }
                    // The map entry is null until a location is known. Only a manual field with a
                    // stored address starts with a Geo.
                    mapData.put(details.getId(), null);
                    View view = LayoutInflater.from(activity).inflate(R.layout.form_geo_view_v2, null);
                    TextView tvHeading = view.findViewById(R.id.tv_address_heading);
                    FontTextView tvAddress = view.findViewById(R.id.tv_address_geo);

                    tvHeading.setText(resolveLabel(details.getTitle(), details.isO()));
                    // A manual field counts as set only when its geo data has an address;
                    // coordinates without an address show the select-location prompt.
                    if (details.isGeoManual()) {
                        if (details.getGeoData() != null && details.getGeoData().getAddress() != null) {
                            tvAddress.setText(details.getGeoData().getAddress());
                            Geo geo = new Geo(details.getGeoData().getLat(), details.getGeoData().getLng());
                            geo.setAddress(details.getGeoData().getAddress());
                            mapData.put(details.getId(), geo);
                        } else {
                            tvAddress.setText(AppUtils.localize(activity, activity.getResources().getString(R.string.select_location_button)));
                        }
                        // Inside a lambda, this still names the renderer, so GeoSelectionListener
                        // receives the renderer directly. The dialog is seeded with the stored
                        // location when one exists.
                        view.findViewById(R.id.iv_location).setOnClickListener(v -> activity.runOnUiThread(() -> {
                            PlaceSearchDialog dialog = PlaceSearchDialog.newInstance(details.getGeoData() != null
                                    ? new GeoData(details.getGeoData().getLat(), details.getGeoData().getLng(), details.getGeoData().getAddress())
                                    : null, new GeoSelectionListener(this, parentId, tvAddress, details, mapData), 2, null, null, true, canEdit);
                            if (!dialog.Z()) {
                                dialog.a(activity.getSupportFragmentManager(), "place_map");
                            }
                        }));
                    } else {
                        // Non-manual fields get only the fetch-before-submit message and no click
                        // handler.
                        tvAddress.setText(AppUtils.localize(activity, activity.getResources().getString(R.string.current_location_feteching_before_submit)));
                    }
                    group.addView(view);

                } else if (details.getType().equals("sound")) {

                    // A single record button whose state depends on whether a recording already
                    // exists.
                    View view = LayoutInflater.from(activity).inflate(R.layout.form_sound_view, null);
                    TextView textTitle = view.findViewById(R.id.tv_title);
                    ImageView ivRecord = view.findViewById(R.id.iv_record);
                    fieldViews2.put(details.getId(), view);

                    textTitle.setText(resolveLabel(details.getTitle(), details.isO()));
                    ivRecord.setColorFilter(Color.parseColor(headerColor(canEdit)));

                    if (details.getValue() == null && details.getMulImageData() == null) {
                        if (drafts.get(keyPrefix + details.getId()) != null) {
                            Draft draft = drafts.get(keyPrefix + details.getId());
                            MulImageData mulImageData = draft.getMulImageData();
                            // hasAttachment decides whether the draft entry is restored at all.
                            if (hasAttachment(mulImageData)) {
                                if (mulImageData.getPath() != null) {
                                    // Draft recordings get a file: Uri from Uri.fromFile, while
                                    // picture drafts below get content Uris from FileProvider.
                                    Uri uri = Uri.fromFile(new File(mulImageData.getPath()));
                                    mulImageData.setUri(uri);
                                }
                                details.setMulImageData(mulImageData);
                            }
                        }
                    }

                    // With no recording, the map gets an empty AUDIO MulImageData built with false
                    // and 0, and the button is enabled only when the row is editable.
                    if (details.getValue() == null && details.getMulImageData() == null) {
                        if (!canEdit) {
                            ivRecord.setEnabled(false);
                        } else {
                            ivRecord.setEnabled(true);
                        }
                        mapData.put(details.getId(), new MulImageData(details.getId(), details.getType(), null, null, null,
                                false, "AUDIO", 0, details.getImgWidth(), details.getImgHeight(), details.getMaxBytes()));

                    } else {
                        // With a recording, the icon changes and the button stays enabled even for
                        // read-only rows, so launchMediaPicker is still reached with canEdit
                        // false. A server value is wrapped as AUDIO data with true and 1, while a
                        // restored draft is used as it is.
                        ivRecord.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_audio_disable));
                        if (details.getMulImageData() != null) {
                            mapData.put(details.getId(), details.getMulImageData());
                        } else {
                            mapData.put(details.getId(), new MulImageData(details.getId(), details.getType(), null, null, details.getValue(),
                                    true, "AUDIO", 1, details.getImgWidth(), details.getImgHeight(), details.getMaxBytes()));
                        }
                        ivRecord.setEnabled(true);
                    }

                    ivRecord.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            launchMediaPicker(details, canEdit, mapData);
                        }
                    });

                    // Read-only rows grey the icon, overriding the headerColor tint set above.
                    if (!canEdit) {
                        ivRecord.setColorFilter(Color.LTGRAY);
                    }
                    group.addView(view);

                } else if (details.getType().equals("picture")) { // picture
                    // picture fields are built by addPictureField2 with the same group, map and
                    // edit flag.
                    addPictureField2(group, mapData, details, canEdit);

                } else if (details.getType().equals("picture_with_geo")) { // picture with lat long

                    // A single image with a visible preview and a second image view used as the
                    // tap target for opening it.
                    View view = LayoutInflater.from(activity).inflate(R.layout.form_detail_picture_view, null);
                    RelativeLayout rlPicture = view.findViewById(R.id.rl_picture_view);
                    ImageView ivPicture = view.findViewById(R.id.iv_picture);
                    RelativeLayout llMiddle = view.findViewById(R.id.rl_middle_container);
                    TextView tvCenterText = view.findViewById(R.id.tv_center_text);
                    ImageView ivCamera = view.findViewById(R.id.iv_camera);
                    TextView tvTitle = view.findViewById(R.id.tv_left_title);
                    ImageView ivPictureFake = view.findViewById(R.id.iv_picture_fake);
                    ProgressBar progressbar = view.findViewById(R.id.progressbar);
                    FontTextView tvClear = view.findViewById(R.id.tv_clear);
                    fieldViews2.put(details.getId(), view);

                    // The map gets an empty IMAGE placeholder first, so the key exists whatever
                    // the later steps find.
                    mapData.put(details.getId(), new MulImageData(details.getId(), details.getType(), null, null, null,
                            false, "IMAGE", 0, details.getImgWidth(), details.getImgHeight()));

                    tvTitle.setText(resolveLabel(details.getTitle(), details.isO()));
                    tvCenterText.setText(AppUtils.localize(activity, activity.getResources().getString(R.string.add_photo)));
                    rlPicture.setBackground(AppUtils.createBorderDrawable(headerColor(canEdit)));
                    tvClear.setTextColor(Color.parseColor(headerColor(canEdit)));
                    ivCamera.setColorFilter(Color.parseColor(headerColor(canEdit)));
                    tvCenterText.setTextColor(Color.parseColor(headerColor(canEdit)));

                    if (details.getValue() == null && details.getMulImageData() == null) {
                        if (drafts.get(keyPrefix + details.getId()) != null) {
                            MulImageData mulImageData = drafts.get(keyPrefix + details.getId()).getMulImageData();
                            if (hasAttachment(mulImageData)) {
                                if (mulImageData.getPath() != null) {
                                    // Draft images get a content Uri through FileProvider using
                                    // the app's provider authority.
                                    Uri uri = FileProvider.getUriForFile(activity, "com.melromex.trackwick.provider", new File(mulImageData.getPath()));
                                    mulImageData.setUri(uri);
                                }
                                details.setMulImageData(mulImageData);
                            }
                        }
                    }
                    // When nothing is stored, the add-photo area is shown. Otherwise the progress
                    // bar and both image views appear, and the images load.
                    if ((details.getPicturesGeo() == null || details.getPicturesGeo().isEmpty())
                            && details.getMulImageData() == null) {
                        progressbar.setVisibility(View.GONE);
                        llMiddle.setVisibility(View.VISIBLE);
                        ivPicture.setVisibility(View.GONE);
                        ivPictureFake.setVisibility(View.GONE);
                        tvClear.setVisibility(View.GONE);
                    } else {
                        progressbar.setVisibility(View.VISIBLE);
                        llMiddle.setVisibility(View.GONE);
                        ivPicture.setVisibility(View.VISIBLE);
                        ivPictureFake.setVisibility(View.VISIBLE);
                        // A local Uri wins over a remote URL, and the map then holds the restored
                        // MulImageData.
                        if (details.getMulImageData() != null) {
                            if (details.getMulImageData().getUri() != null) {
                                Picasso.with(activity).load(details.getMulImageData().getUri()).into(ivPicture);
                                Picasso.with(activity).load(details.getMulImageData().getUri()).into(ivPictureFake);
                            } else if (details.getMulImageData().getUrl() != null) {
                                Picasso.with(activity).load(details.getMulImageData().getUrl()).into(ivPicture);
                                Picasso.with(activity).load(details.getMulImageData().getUrl()).into(ivPictureFake);
                            }
                            mapData.put(details.getId(), details.getMulImageData());
                        } else {
                            // Only the first picturesGeo entry is used; the rest are neither shown
                            // nor stored.
                            Picasso.with(activity).load(details.getPicturesGeo().get(0).getUrl()).into(ivPicture);
                            Picasso.with(activity).load(details.getPicturesGeo().get(0).getUrl()).into(ivPictureFake);
                            mapData.put(details.getId(), new MulImageData(details.getId(), details.getType(), null, null,
                                    details.getPicturesGeo().get(0).getUrl(), true, "IMAGE", 1, details.getImgWidth(), details.getImgHeight()));
                        }
                    }
                    // Read-only rows hide the clear and add controls but keep the preview.
                    if (!canEdit) {
                        tvClear.setVisibility(View.GONE);
                        llMiddle.setVisibility(View.GONE);
                    }

                    llMiddle.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The add area calls handleImageField here, not launchMediaPicker.
                            handleImageField(details, canEdit, mapData);
                        }
                    });
                    ivCamera.setVisibility(View.VISIBLE);

                    ivPictureFake.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opens whatever the map holds at click time, so a later pick or clear
                            // is reflected.
                            openImage((MulImageData) mapData.get(details.getId()));
                        }
                    });
                    view.findViewById(R.id.tv_clear).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            clearPicture(tvClear, ivPicture, ivPictureFake, llMiddle, details.getId(), mapData, progressbar, false);
                        }
                    });
                    group.addView(view);

                } else if (details.getType().equals("signature")) {

                    // Same layout as picture_with_geo, but it uses the sign image views, stretched
                    // with FIT_XY, and hides the camera icon below.
                    View view = LayoutInflater.from(activity).inflate(R.layout.form_detail_picture_view, null);
                    RelativeLayout rlPicture = view.findViewById(R.id.rl_picture_view);
                    ImageView ivPicture = view.findViewById(R.id.iv_sign);
                    RelativeLayout llMiddle = view.findViewById(R.id.rl_middle_container);
                    FontTextView tvClear = view.findViewById(R.id.tv_clear);
                    TextView tvCenterText = view.findViewById(R.id.tv_center_text);
                    ImageView ivCamera = view.findViewById(R.id.iv_camera);
                    TextView tvTitle = view.findViewById(R.id.tv_left_title);
                    ImageView ivPictureFake = view.findViewById(R.id.iv_sign_fake);
                    ProgressBar progressbar = view.findViewById(R.id.progressbar);
                    ivPicture.setScaleType(ImageView.ScaleType.FIT_XY);
                    ivPictureFake.setScaleType(ImageView.ScaleType.FIT_XY);

                    // The same empty IMAGE placeholder as picture_with_geo, replaced if a
                    // signature is found.
                    mapData.put(details.getId(), new MulImageData(details.getId(), details.getType(), null, null,
                            null, false, "IMAGE", 0, details.getImgWidth(), details.getImgHeight()));

                    tvTitle.setText(resolveLabel(details.getTitle(), details.isO()));
                    fieldViews2.put(details.getId(), view);
                    tvCenterText.setText(AppUtils.localize(activity, activity.getResources().getString(R.string.click_here)));
                    rlPicture.setBackground(AppUtils.createBorderDrawable(headerColor(canEdit)));
                    tvClear.setTextColor(Color.parseColor(headerColor(canEdit)));
                    ivCamera.setColorFilter(Color.parseColor(headerColor(canEdit)));
                    tvCenterText.setTextColor(Color.parseColor(headerColor(canEdit)));

                    if (details.getValue() == null && details.getMulImageData() == null) {
                        if (drafts.get(keyPrefix + details.getId()) != null) {
                            MulImageData mulImageData = drafts.get(keyPrefix + details.getId()).getMulImageData();
                            if (hasAttachment(mulImageData)) {
                                if (mulImageData.getPath() != null) {
                                    Uri uri = FileProvider.getUriForFile(activity, "com.melromex.trackwick.provider", new File(mulImageData.getPath()));
                                    mulImageData.setUri(uri);
                                }
                                details.setMulImageData(mulImageData);
                            }

                        }
                    }
                    if (details.getValue() == null && details.getMulImageData() == null) {
                        progressbar.setVisibility(View.GONE);
                        llMiddle.setVisibility(View.VISIBLE);
                        ivPicture.setVisibility(View.GONE);
                        ivPictureFake.setVisibility(View.GONE);
                        tvClear.setVisibility(View.GONE);

                    } else {
                        progressbar.setVisibility(View.VISIBLE);
                        llMiddle.setVisibility(View.GONE);
                        ivPicture.setVisibility(View.VISIBLE);
                        ivPictureFake.setVisibility(View.VISIBLE);
                        if (details.getMulImageData() != null) {
                            if (details.getMulImageData().getUri() != null) {
                                Picasso.with(activity).load(details.getMulImageData().getUri()).into(ivPicture);
                                Picasso.with(activity).load(details.getMulImageData().getUri()).into(ivPictureFake);
                            } else if (details.getMulImageData().getUrl() != null) {
                                Picasso.with(activity).load(details.getMulImageData().getUrl()).into(ivPicture);
                                Picasso.with(activity).load(details.getMulImageData().getUrl()).into(ivPictureFake);
                            }
                            mapData.put(details.getId(), details.getMulImageData());

                        } else {
                            // A server signature arrives as a URL in the value itself. It is
                            // loaded directly and wrapped as IMAGE data with true and 1.
                            Picasso.with(activity).load(details.getValue()).into(ivPicture);
                            Picasso.with(activity).load(details.getValue()).into(ivPictureFake);
                            mapData.put(details.getId(), new MulImageData(details.getId(), details.getType(), null, null, details.getValue(),
                                    true, "IMAGE", 1, details.getImgWidth(), details.getImgHeight()));
                        }

                    }
                    if (!canEdit) {
                        tvClear.setVisibility(View.GONE);
                        llMiddle.setVisibility(View.GONE);
                    }
                    ivCamera.setVisibility(View.GONE);

                    llMiddle.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Signatures go through launchMediaPicker rather than
                            // handleImageField.
                            launchMediaPicker(details, canEdit, mapData);

                        }
                    });
                    ivPictureFake.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openImage((MulImageData) mapData.get(details.getId()));
                        }
                    });
                    tvClear.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            clearSignature(ivPicture, ivPictureFake, llMiddle, tvClear, details.getId(), mapData, progressbar);
                        }
                    });
                    group.addView(view);

                } else if (details.getType().equals("pictures")) {    // pictures allow multiple selection

                    // Several images in one row. The map always ends up holding a
                    // List<MulImageData>, which is empty when nothing is stored.
                    View view = LayoutInflater.from(activity).inflate(R.layout.form_detail_multi_picture_support, null);
                    RelativeLayout rlPicture = view.findViewById(R.id.rl_picture_view);
                    ImageView ivCamera = view.findViewById(R.id.iv_camera);
                    TextView tvCenterText = view.findViewById(R.id.tv_center_text);
                    TextView tvClear = view.findViewById(R.id.tv_clear);
                    ImageView ivAddCamera = view.findViewById(R.id.iv_add_document);
                    TextView tvTitle = view.findViewById(R.id.tv_left_title);
                    RelativeLayout llMiddle = view.findViewById(R.id.rl_middle_container);
                    // The clear link starts hidden.
                    tvClear.setVisibility(View.GONE);
                    fieldViews2.put(details.getId(), view);

                    tvTitle.setText(resolveLabel(details.getTitle(), details.isO()));
                    rlPicture.setBackground(AppUtils.createBorderDrawable(headerColor(canEdit)));
                    tvClear.setTextColor(Color.parseColor(headerColor(canEdit)));
                    ivCamera.setColorFilter(Color.parseColor(headerColor(canEdit)));
                    ivAddCamera.setColorFilter(Color.parseColor(headerColor(canEdit)));
                    tvCenterText.setTextColor(Color.parseColor(headerColor(canEdit)));

                    // Draft images are filtered through hasAttachment and given content Uris; the
                    // resulting list may be empty.
                    if (details.getValue() == null && (details.getMulImageDataList() == null || details.getMulImageDataList().isEmpty())) {
                        if (drafts.get(keyPrefix + details.getId()) != null) {
                            List<MulImageData> imageDataList = drafts.get(keyPrefix + details.getId()).getMulImageDataList();
                            if (imageDataList != null) {
                                List<MulImageData> mulImageDataArrayList = new ArrayList<>();
                                for (MulImageData mulImageData : imageDataList) {
                                    if (hasAttachment(mulImageData)) {
                                        if (mulImageData.getPath() != null) {
                                            Uri uri = FileProvider.getUriForFile(activity, "com.melromex.trackwick.provider", new File(mulImageData.getPath()));
                                            mulImageData.setUri(uri);
                                        }
                                        mulImageDataArrayList.add(mulImageData);
                                    }
                                }
                                details.setMulImageDataList(mulImageDataArrayList);
                            }
                        }
                    }

                    if (details.getValue() == null && (details.getMulImageDataList() == null || details.getMulImageDataList().isEmpty())) {
                        List<MulImageData> imageDataList = new ArrayList<>();
                        mapData.put(details.getId(), imageDataList);
                    } else {
                        List<MulImageData> imageDataList = new ArrayList<>();
                        if (details.getMulImageDataList() != null && !details.getMulImageDataList().isEmpty()) {
                            if (details.getMulImageDataList() != null && !details.getMulImageDataList().isEmpty()) {
                                imageDataList.addAll(details.getMulImageDataList());
                            }
                        } else {
                            if (details.getValue() != null) {
                                // A server value is a JSON array of URL strings; for example,
                                // ["u1","u2"] becomes two IMAGE entries built with true and 1.
                                List<String> imgList = gson.fromJson(details.getValue(), new TypeToken<List<String>>() {
                                }.getType());
                                if (imgList != null) {
                                    for (String img : imgList) {
                                        imageDataList.add(new MulImageData(details.getId(), details.getType(), null, null, img,
                                                true, "IMAGE", 1, details.getImgWidth(), details.getImgHeight()));
                                    }
                                }
                            }
                        }
                        // The same list object goes into the map and to renderImages.
                        mapData.put(details.getId(), imageDataList);
                        renderImages(imageDataList, canEdit, details.getId(), mapData);
                    }

                    ivAddCamera.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            launchMediaPicker(details, canEdit, mapData);
                        }
                    });
                    llMiddle.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            launchMediaPicker(details, canEdit, mapData);
                        }
                    });
                    tvClear.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            confirmClearList(details.getId(), canEdit, mapData);
                        }
                    });
                    // Read-only rows hide the add area.
                    if (!canEdit) {
                        llMiddle.setVisibility(View.GONE);
                    }
                    group.addView(view);
                } else if (details.getType().equals("pictures_with_geo")) {    // pictures allow multiple selection

                    View view = LayoutInflater.from(activity).inflate(R.layout.form_detail_multi_picture_support, null);
                    RelativeLayout rlPicture = view.findViewById(R.id.rl_picture_view);
                    ImageView ivCamera = view.findViewById(R.id.iv_camera);
                    TextView tvCenterText = view.findViewById(R.id.tv_center_text);
                    TextView tvClear = view.findViewById(R.id.tv_clear);
                    ImageView ivAddCamera = view.findViewById(R.id.iv_add_document);
                    TextView tvTitle = view.findViewById(R.id.tv_left_title);
                    RelativeLayout llMiddle = view.findViewById(R.id.rl_middle_container);
                    tvClear.setVisibility(View.GONE);
                    fieldViews2.put(details.getId(), view);

                    tvTitle.setText(resolveLabel(details.getTitle(), details.isO()));
                    rlPicture.setBackground(AppUtils.createBorderDrawable(headerColor(canEdit)));
                    tvClear.setTextColor(Color.parseColor(headerColor(canEdit)));
                    ivCamera.setColorFilter(Color.parseColor(headerColor(canEdit)));
                    ivAddCamera.setColorFilter(Color.parseColor(headerColor(canEdit)));
                    tvCenterText.setTextColor(Color.parseColor(headerColor(canEdit)));

                    if (details.getValue() == null && (details.getMulImageDataList() == null || details.getMulImageDataList().isEmpty())) {
                        if (drafts.get(keyPrefix + details.getId()) != null) {
                            List<MulImageData> imageDataList = drafts.get(keyPrefix + details.getId()).getMulImageDataList();
                            if (imageDataList != null) {
                                List<MulImageData> mulImageDataArrayList = new ArrayList<>();
                                for (MulImageData mulImageData : imageDataList) {
                                    if (hasAttachment(mulImageData)) {
                                        if (mulImageData.getPath() != null) {
                                            Uri uri = FileProvider.getUriForFile(activity, "com.melromex.trackwick.provider", new File(mulImageData.getPath()));
                                            mulImageData.setUri(uri);
                                        }
                                        mulImageDataArrayList.add(mulImageData);
                                    }
                                }
                                details.setMulImageDataList(mulImageDataArrayList);
                            }
                        }
                    }

                    // Emptiness is tested on picturesGeo, not on the value. An empty but non-null
                    // picturesGeo takes the else branch, and renderImages is called with an empty
                    // list.
                    if (details.getPicturesGeo() == null && (details.getMulImageDataList() == null || details.getMulImageDataList().isEmpty())) {
                        List<MulImageData> imageDataList = new ArrayList<>();
                        mapData.put(details.getId(), imageDataList);
                    } else {
                        List<MulImageData> imageDataList = new ArrayList<>();
                        if (details.getMulImageDataList() != null && !details.getMulImageDataList().isEmpty()) {
                            if (details.getMulImageDataList() != null && !details.getMulImageDataList().isEmpty()) {
                                imageDataList.addAll(details.getMulImageDataList());
                            }
                        } else {
                            if (details.getPicturesGeo() != null) {
                                for (PictureData pictureData : details.getPicturesGeo()) {
                                    imageDataList.add(new MulImageData(details.getId(), details.getType(), null, null, pictureData.getUrl(),
                                            true, "IMAGE", 1, details.getImgWidth(), details.getImgHeight()));
                                }
                            }
                        }
                        mapData.put(details.getId(), imageDataList);
                        renderImages(imageDataList, canEdit, details.getId(), mapData);
                    }
                    ivAddCamera.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            handleImageField(details, canEdit, mapData);
                        }
                    });
                    llMiddle.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            handleImageField(details, canEdit, mapData);
                        }
                    });
                    tvClear.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            confirmClearList(details.getId(), canEdit, mapData);
                        }
                    });
                    if (!canEdit) {
                        llMiddle.setVisibility(View.GONE);
                    }
                    group.addView(view);
                } else if (details.getType().equalsIgnoreCase("DOC")) { // document
                    addDocumentField(group, mapData, details, canEdit);

                } else if (details.getType().equalsIgnoreCase("VIDEO")) { // video
                    addVideoField(group, mapData, details, canEdit);

                } else if (details.getType().equals("form") || details.getType().equals("form_table")) { // form_field

                    // A sub-form with a header built from its columns and a body of rows, where
                    // each row is a list of field definitions.
                    View view = LayoutInflater.from(activity).inflate(R.layout.form_form_field, null);
                    TextView tvTitle = view.findViewById(R.id.tv_title);
                    ImageView ivAdd = view.findViewById(R.id.iv_add);
                    LinearLayout llSubHeading = view.findViewById(R.id.ll_sub_header);
                    LinearLayout llSubBody = view.findViewById(R.id.ll_sub_body);

                    tvTitle.setText(resolveLabel(details.getTitle(), details.isO()));
                    ivAdd.setColorFilter(Color.parseColor(headerColor(canEdit)));
                    // The header container is cleared before the column header is added.
                    llSubHeading.removeAllViews();

                    mapData.put(details.getId(), null);
                    fieldViews2.put(details.getId(), view);

                    // getOperation() must be non-null here. Each tab's macro key is reset to "0"
                    // whenever this field renders.
                    for (OperationTab operationTab : details.getOperation()) {
                        computedValues.put(operationTab.getMacroKey(), "0");
                    }
                    if (details.getSubFormField() != null) {
                        if (details.getSubFormField().getColumns() != null && !details.getSubFormField().getColumns().isEmpty()) {
                            addReportHeader(llSubHeading, details.getSubFormField().getColumns());
                        }
                        // Each row gets a fresh random UUID key, so re-rendering replaces this
                        // field's grouped rows with new keys.
                        LinkedHashMap<String, List<FormDetails>> listMap = new LinkedHashMap<>();
                        if (details.getSubFormField().getRows() != null && !details.getSubFormField().getRows().isEmpty()) {
                            for (List<FormDetails> detailsList : details.getSubFormField().getRows()) {
                                listMap.put(UUID.randomUUID().toString(), detailsList);
                            }
                            groupedDetails.put(details.getId(), listMap);
                            renderGroups(llSubBody, groupedDetails.get(details.getId()), details, ivAdd);

                        } else {
                            // Without rows in the definition, rows already stored under this field
                            // id in groupedDetails are rendered again.
                            if (!groupedDetails.isEmpty()) {
                                renderGroups(llSubBody, groupedDetails.get(details.getId()), details, ivAdd);
                            }
                        }
                    }
                    if (!canEdit) {
                        ivAdd.setVisibility(View.GONE);
                    }
                    boolean finalCanEdit = canEdit;
                    ivAdd.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Adding a row passes each column definition through
                            // FormDetails.makeCopyOf, writes Draft(true) under each column's key
                            // and opens showEditDialog with the new list. getSubFormField() and
                            // its columns must be non-null when the button is pressed.
                            List<FormDetails> formDcList = new ArrayList<>();
                            for (FormDetails details2 : details.getSubFormField().getColumns()) {
                                formDcList.add(FormDetails.makeCopyOf(details2));
                                saveDraft(keyPrefix + details2.getId(), new Draft(true), keyPrefix, mapData);
                            }
                            showEditDialog(formDcList, details, finalCanEdit, null);
                        }
                    });
                    group.addView(view);
                }
            }
        }
    }
}
