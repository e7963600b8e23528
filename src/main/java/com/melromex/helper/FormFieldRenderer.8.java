/*
 * Validates and gathers the answers of a dynamic form whose fields are FormDetails records, each
 * with a type string, an optional flag isO and condition branches keyed by a selected value.
 * saveEntries validates one sub-form entry from formData through collectValues in update mode. It
 * then files the entry in groupedDetails, passes a Draft of the whole map to saveDraft, and
 * re-renders the group view it finds through fieldViews2 and findDetailsById. collectValues walks
 * the fields and only their active branches, either writing each value onto its FormDetails or
 * collecting strings into validationErrors. preSubmit gathers already uploaded files as JSON, and
 * at the first local file it calls ImageUtils.attachFile and stops. Both walks stop at the first
 * required field without a value, after one showMessage call.
 */
package com.melromex.helper;

import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import androidx.fragment.app.FragmentActivity;
import com.google.gson.Gson;
import com.melromex.callbacks.FormDetailsCallback;
import com.melromex.callbacks.ImageListCallback;
import com.melromex.callbacks.ImagePickCallback;
import com.melromex.callbacks.KeyValuesCallback;
import com.melromex.callbacks.StringListCallback;
import com.melromex.model.Draft;
import com.melromex.model.FormDateRange;
import com.melromex.model.FormDetails;
import com.melromex.model.KeyValue;
import com.melromex.model.MulImageData;
import com.melromex.model.PictureData;
import com.melromex.model.Sound;
import com.melromex.trackwick.R;
import com.melromex.views.AutoValidationEditText;
import com.melromex.views.FontEditTextView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the form state that saveEntries, collectValues and preSubmit share; apart from the field
 * list and output map passed in, each method reads the maps below directly rather than taking them
 * as arguments.
 */
public class FormFieldRenderer
        implements StringListCallback, ImagePickCallback, ImageListCallback, KeyValuesCallback, FormDetailsCallback {
    /**
     * Used to get the input-method service for hiding the keyboard, and passed to
     * ImageUtils.attachFile.
     */
    FragmentActivity activity;
    /**
     * Passed as both the first and the third argument to saveDraft when a sub-form entry is
     * stored.
     */
    String keyPrefix;
    /**
     * Read only by preSubmit, for file values in non-update mode and for list selections; when it
     * is null or empty, preSubmit returns true at once, whatever field list it was given.
     */
    LinkedHashMap<String, Object> formValues; // stored value per field id
    /**
     * Raw input that saveEntries validates: per field id it holds the object that collectValues
     * casts by type, such as an AutoValidationEditText for text, a CheckBox for boolean_type or a
     * MulImageData for picture.
     */
    private LinkedHashMap<String, Object> formData;
    /**
     * Searched depth first by findDetailsById to find the form definition whose group view
     * saveEntries re-renders.
     */
    private List<FormDetails> formDetails; // fields + branches for the form
    /**
     * Output of collectValues when update is false: field id to a string, with lists, ranges and
     * files written as JSON and entity fields reduced to keys; manual geo fields are written here
     * in both modes.
     */
    private HashMap<String, String> validationErrors = new HashMap<>();
    /**
     * Passed as the callback argument of ImageUtils.attachFile whenever preSubmit meets a file
     * that still has a local URI.
     */
    FormFieldRenderer self;
    /**
     * Form id to an ordered map of entry key to that entry's field list; saveEntries adds to it
     * and saves it in a Draft, and collectValues counts a form or form_table as filled only when
     * its id has at least one entry here.
     */
    Map<String, LinkedHashMap<String, List<FormDetails>>> groupedDetails = new HashMap<>();
    /**
     * Form id to the view of that form field; saveEntries looks up ll_sub_body and iv_add inside
     * it, so an id has to be registered here before an entry for it is saved.
     */
    Map<String, View> fieldViews2 = new HashMap<>();
    private boolean editable;
    /**
     * Passed along with every ImageUtils.attachFile call made from preSubmit.
     */
    private String draftId;
    /**
     * Shared instance used for every JSON value written and for parsing list_data values into
     * KeyValue.
     */
    private Gson gson = new Gson();

    /**
     * Returns true without doing any work when saved is false or formData is null or empty, so
     * true alone does not mean an entry was stored; false means collectValues already showed the
     * message for the first failing required field.
     */
    public boolean saveEntries(List<FormDetails> formDetails, String entryKey, String formId, boolean saved) {
        boolean valid = true;
        if (saved) {
            if (formData != null && !formData.isEmpty()) {
                List<FormDetails> temp = new ArrayList<>();
                // The copy is shallow and shares the FormDetails objects, so the update pass below
                // writes values onto the same objects that are then stored as the entry.
                temp.addAll(formDetails);
                // With update true, values from formData are written onto the FormDetails through
                // setValue, setValues, setRange and similar calls, instead of into
                // validationErrors.
                valid = collectValues(temp, formData, true);
                if (valid && formId != null) {
                    LinkedHashMap<String, List<FormDetails>> entries;
                    // Reuses the entry map for formId or starts a new ordered one. Example: formId
                    // "f1" holding {"e1"} and entryKey "e2" gives {"e1","e2"}; saving "e1" again
                    // replaces its field list but keeps its place, because LinkedHashMap keeps the
                    // first insertion order for an existing key.
                    if (groupedDetails == null || groupedDetails.isEmpty()) {
                        entries = new LinkedHashMap<>();
                    } else {
                        entries = groupedDetails.get(formId);
                        if (entries == null || entries.isEmpty()) {
                            entries = new LinkedHashMap<>();
                        }
                    }
                    entries.put(entryKey, formDetails);
                    groupedDetails.put(formId, entries);
                    // The Draft is built from all of groupedDetails, so saveDraft receives every
                    // form's entries, not only the one just changed.
                    Draft draft = new Draft(groupedDetails);
                    saveDraft(keyPrefix, draft, keyPrefix, formValues);
                    // Relies on fieldViews2 holding a view for formId and on that view containing
                    // both child ids.
                    View view = fieldViews2.get(formId);
                    LinearLayout llBody = view.findViewById(R.id.ll_sub_body);
                    ImageView iv_add = view.findViewById(R.id.iv_add);
                    // The definition is searched in this.formDetails, the full field tree, not in
                    // the parameter, which holds only the entry's fields.
                    FormDetails formDetail = findDetailsById(this.formDetails, formId);
                    renderGroups(llBody, groupedDetails.get(formId), formDetail, iv_add);
                }
            }
        }
        return valid;
    }

    /**
     * Each item is compared before its condition branches are searched, and a hit inside a branch
     * returns at once. Example: for [A with branch {"x": [B]}, C], looking for "B" checks A,
     * recurses into [B] and returns B; looking for "C" checks A, gets null back from [B], then
     * matches C. Returns null when no item at any depth matches, and expects every item to have a
     * non-null id.
     */
    private FormDetails findDetailsById(List<FormDetails> details, String formId) {
        FormDetails formDetail = null;
        for (FormDetails formDetails : details) {
            if (formDetails.getId().equals(formId)) {
                formDetail = formDetails;
                break;
            }

            if (formDetails.getConditions() != null && !formDetails.getConditions().isEmpty()) {
                for (Map.Entry<String, List<FormDetails>> entry : formDetails.getConditions()
                        .entrySet()) {
                    // A miss sets formDetail back to null; a top-level hit has already left the
                    // loop through the break above, so no earlier match is lost.
                    formDetail = findDetailsById(entry.getValue(), formId);
                    if (formDetail != null) {
                        return formDetail;
                    }
                }
            }
        }
        return formDetail;
    }

    // Validates the entered values; with update they are stored on the fields, otherwise collected as strings.
    private boolean collectValues(List<FormDetails> formDetails, LinkedHashMap<String, Object> data, boolean update) {
        // An empty field list or data map counts as valid. The loop stops at the first required
        // field that fails, after one message, so later fields are not checked; when isO() is
        // true, a missing value is skipped without a message.
        if (formDetails == null || formDetails.isEmpty() || data == null || data.isEmpty()) {
            return true;
        }
        for (FormDetails details : formDetails) {
            // This is a separate if, outside the chain below: only manual geo fields are examined,
            // their value goes to validationErrors as JSON in both modes, and no later branch
            // matches geo.
            if (details.getType().equals("geo")) {
                if (details.isGeoManual()) {
                    if (data.get(details.getId()) != null) {
                        validationErrors.put(details.getId(), gson.toJson(data.get(details.getId())));
                    } else {
                        if (!details.isO()) {
                            showMessage(R.string.please_select, details.getTitle());
                            return false;
                        }
                    }
                }
            }
            // The selected option string also keys the branch map, so only the chosen option's
            // branch is validated, with the same data map and mode. Example: value "yes" with
            // conditions {"yes": [A, B], "no": [C]} validates A and B and ignores C.
            if (details.getType().equals("list")) {
                String value = (String) data.get(details.getId());
                if (value == null) {
                    if (!details.isO()) {
                        showMessage(R.string.please_select, details.getTitle());
                        return false;
                    }
                } else {
                    if (update) {
                        details.setValue(value);
                    } else {
                        validationErrors.put(details.getId(), value);
                    }
                    if (details.getConditions() != null && details.getConditions().get(value) != null) {
                        List<FormDetails> conditionalDetails = details.getConditions().get(value);
                        if (!collectValues(conditionalDetails, data, update)) {
                            return false;
                        }
                    }
                }
            } else if (details.getType().equals("list_data")) {
                // The stored value is a JSON KeyValue; its key picks the branch and is what
                // non-update mode records, while update mode keeps the full JSON on the field.
                String value = (String) data.get(details.getId());
                KeyValue keyValue = gson.fromJson(value, KeyValue.class);
                if (keyValue == null) {
                    if (!details.isO()) {
                        showMessage(R.string.please_select, details.getTitle());
                        return false;
                    }
                } else {
                    if (update) {
                        details.setValue(value);
                    } else {
                        validationErrors.put(details.getId(), keyValue.getKey());
                    }
                    if (details.getConditions() != null && details.getConditions().get(keyValue.getKey()) != null) {
                        List<FormDetails> conditionalDetails = details.getConditions().get(keyValue.getKey());
                        if (!collectValues(conditionalDetails, data, update)) {
                            return false;
                        }
                    }
                }
            } else if (details.getType().equals("date") || details.getType().equals("date_time") || details.getType().equals("time")) {
                if (data.get(details.getId()) != null) {
                    if (update) {
                        details.setValue(String.valueOf(data.get(details.getId())));
                    } else {
                        validationErrors.put(details.getId(), String.valueOf(data.get(details.getId())));
                    }
                } else {
                    if (!details.isO()) {
                        showMessage(R.string.please_select, details.getTitle());
                        return false;
                    }
                }
            } else if (details.getType().equals("day")) {
                if (data.get(details.getId()) != null) {
                    if (update) {
                        details.setValue((String) data.get(details.getId()));
                    } else {
                        validationErrors.put(details.getId(), (String) data.get(details.getId()));
                    }
                } else {
                    if (!details.isO()) {
                        showMessage(R.string.please_select, details.getTitle());
                        return false;
                    }
                }
            } else if (details.getType().equals("text") || details.getType().equals("bar_code") || details.getType().equals("mobile") || details.getType().equals("number") || details.getType().equals("email")) {
                // Here the data map holds the input view itself; the keyboard is hidden for it
                // before its text is read.
                AutoValidationEditText etText = (AutoValidationEditText) data.get(details.getId());
                if (etText != null) {
                    InputMethodManager inputManager = (InputMethodManager) activity
                            .getSystemService("input_method");
                    inputManager.hideSoftInputFromWindow(etText.getWindowToken(), 0);
                }
                // Text is trimmed before it is checked and stored, so "  abc " is saved as "abc",
                // and a field holding only spaces counts as missing.
                if (etText != null && etText.getText() != null &&
                        !etText.getText().toString().trim().isEmpty()) {
                    // email and mobile depend on the view's own isValid(); an invalid value fails
                    // even on an optional field, with a fixed message that carries no field title.
                    if (details.getType().equals("email")) {
                        if (etText.isValid()) {
                            if (update) {
                                details.setValue(etText.getText().toString().trim());
                            } else {
                                validationErrors.put(details.getId(), etText.getText().toString().trim());
                            }
                        } else {
                            showMessage(R.string.valid_email, "");
                            return false;
                        }
                    } else if (details.getType().equals("mobile")) {
                        if (etText.isValid()) {
                            if (update) {
                                details.setValue(etText.getText().toString().trim());
                            } else {
                                validationErrors.put(details.getId(), etText.getText().toString().trim());
                            }
                        } else {
                            showMessage(R.string.mobile_not_valid, "");
                            return false;
                        }
                    } else {
                        if (update) {
                            details.setValue(etText.getText().toString().trim());
                        } else {
                            validationErrors.put(details.getId(), etText.getText().toString().trim());
                        }
                    }
                } else {
                    if (!details.isO()) {
                        showMessage(R.string.please_enter, details.getTitle());
                        return false;
                    }
                }
            } else if (details.getType().equals("multiple_selection")) {
                // A null list and an empty list both count as no selection; in non-update mode the
                // whole list is recorded as one JSON array string.
                List<String> values = (List<String>) data.get(details.getId());
                if (values == null || values.isEmpty()) {
                    if (!details.isO()) {
                        showMessage(R.string.please_select, details.getTitle());
                        return false;
                    }
                } else {
                    if (update) {
                        details.setValues(values);
                    } else {
                        validationErrors.put(details.getId(), String.valueOf(gson.toJson(values)));
                    }
                }
            } else if (details.getType().equals("boolean_type")) {
                // Only the presence of the checkbox is checked, not its state: an unchecked box
                // records "false" and still passes a required check.
                CheckBox cb_check = (CheckBox) data.get(details.getId());
                if (cb_check != null) {
                    if (update) {
                        details.setValue(String.valueOf(cb_check.isChecked()));
                    } else {
                        validationErrors.put(details.getId(), String.valueOf(cb_check.isChecked()));
                    }
                } else {
                    if (!details.isO()) {
                        showMessage(R.string.please_select, details.getTitle());
                        return false;
                    }
                }
            } else if (details.getType().equals("date_range")) {
                // The range object is kept as it is on update and written as JSON otherwise.
                FormDateRange dateRange = (FormDateRange) data.get(details.getId());
                if (dateRange != null) {
                    if (update) {
                        details.setRange(dateRange);
                    } else {
                        validationErrors.put(details.getId(), String.valueOf(gson.toJson(dateRange)));
                    }
                } else {
                    if (!details.isO()) {
                        showMessage(R.string.please_select, details.getTitle());
                        return false;
                    }
                }
            } else if (details.getType().equals("textarea")) {
                // Same steps as the text branch without a format check; the view's text is assumed
                // to be non-null here.
                FontEditTextView etText = (FontEditTextView) data.get(details.getId());
                if (etText != null) {
                    InputMethodManager inputManager = (InputMethodManager) activity
                            .getSystemService("input_method");
                    inputManager.hideSoftInputFromWindow(etText.getWindowToken(), 0);
                }
                if (etText != null && !etText.getText().toString().trim().isEmpty()) {
                    if (update) {
                        details.setValue(etText.getText().toString().trim());
                    } else {
                        validationErrors.put(details.getId(), etText.getText().toString().trim());
                    }
                } else {
                    if (!details.isO()) {
                        showMessage(R.string.please_enter, details.getTitle());
                        return false;
                    }
                }
            } else if (details.getType().equals("rating")) {
                if (data.get(details.getId()) != null) {
                    if (update) {
                        details.setValue((String) data.get(details.getId()));
                    } else {
                        validationErrors.put(details.getId(), (String) data.get(details.getId()));
                    }
                } else {
                    if (!details.isO()) {
                        showMessage(R.string.please_select, details.getTitle());
                        return false;
                    }
                }
            } else if (details.getType().equals("picture") ||
                    details.getType().equals("signature") ||
                    details.getType().equals("sound")) {
                // An item with a URI passes but records nothing in non-update mode. Only an item
                // with a URL records JSON: a Sound with "aac" for sound, a PictureData otherwise.
                // An item with neither counts as missing.
                MulImageData imageData = (MulImageData) data.get(details.getId());
                if (imageData != null) {
                    if (imageData.getUri() != null) {
                        if (update) {
                            details.setMulImageData(imageData);
                        }
                    } else if (imageData.getUrl() != null) {
                        if (update) {
                            details.setMulImageData(imageData);
                        } else {
                            if (details.getType().equals("sound")) {
                                validationErrors.put(details.getId(), gson.toJson(
                                        new Sound("aac",
                                                imageData.getUrl())));
                            } else {
                                validationErrors.put(details.getId(), gson.toJson(
                                        new PictureData(imageData.getActionType(),
                                                imageData.getUrl(), imageData.getUploadId())));
                            }
                        }
                    } else {
                        if (!details.isO()) {
                            showMessage(R.string.please_select, details.getTitle());
                            return false;
                        }
                    }
                } else {
                    if (!details.isO()) {
                        showMessage(R.string.please_select, details.getTitle());
                        return false;
                    }
                }
            } else if (details.getType().equals("picture_with_geo")) {
                // Like picture, but the PictureData also carries the item's geo and time, and a
                // URL item is written to validationErrors in both modes.
                MulImageData imageData = (MulImageData) data.get(details.getId());
                if (imageData != null) {
                    if (imageData.getUri() != null) {
                        if (update) {
                            details.setMulImageData(imageData);
                        }
                    } else if (imageData.getUrl() != null) {
                        validationErrors.put(details.getId(), gson.toJson(
                                new PictureData(imageData.getActionType(),
                                        imageData.getUrl(), imageData.getGeo(), imageData.getTime(), imageData.getUploadId())));
                    } else {
                        if (!details.isO()) {
                            showMessage(R.string.please_select, details.getTitle());
                            return false;
                        }
                    }
                } else {
                    if (!details.isO()) {
                        showMessage(R.string.please_select, details.getTitle());
                        return false;
                    }
                }
            } else if (details.getType().equals("pictures") || details.getType().equalsIgnoreCase("DOC")) {

                // File lists are only checked for being non-empty and are stored on update;
                // non-update mode records nothing for them. "DOC" matches in any letter case.
                List<MulImageData> mulImageData = (List<MulImageData>) data.get(details.getId());
                if (mulImageData != null && !mulImageData.isEmpty()) {
                    if (update) {
                        details.setMulImageDataList(mulImageData);
                    }
                } else {
                    if (!details.isO()) {
                        showMessage(R.string.please_select, details.getTitle());
                        return false;
                    }
                }
            } else if (details.getType().equals("pictures_with_geo")) {

                List<MulImageData> mulImageData = (List<MulImageData>) data.get(details.getId());
                if (mulImageData != null && !mulImageData.isEmpty()) {
                    if (update) {
                        details.setMulImageDataList(mulImageData);
                    }
                } else {
                    if (!details.isO()) {
                        showMessage(R.string.please_select, details.getTitle());
                        return false;
                    }
                }
            } else if (details.getType().equals("entity")) {
                // A single entity keeps only the first KeyValue of the list. A multiple entity
                // keeps the whole list on update and otherwise a JSON array of its keys, such as
                // ["k1","k2"].
                if (!details.isMultiple()) {
                    List<KeyValue> keyValueList = (List<KeyValue>) data.get(details.getId());
                    if (keyValueList != null && !keyValueList.isEmpty()) {
                        if (update) {
                            details.setValue(gson.toJson(keyValueList.get(0)));
                        } else {
                            validationErrors.put(details.getId(), keyValueList.get(0).getKey());
                        }
                    } else {
                        if (!details.isO()) {
                            showMessage(R.string.please_select, details.getTitle());
                            return false;
                        }
                    }
                } else {
                    List<KeyValue> keyValueList = (List<KeyValue>) data.get(details.getId());
                    if (keyValueList != null && !keyValueList.isEmpty()) {
                        if (update) {
                            details.setKeyValues(keyValueList);
                        } else {
                            List<String> keyValues = new ArrayList<>();
                            for (KeyValue keyValue : keyValueList) {
                                keyValues.add(keyValue.getKey());
                            }
                            validationErrors.put(details.getId(), gson.toJson(keyValues));
                        }
                    } else {
                        if (!details.isO()) {
                            showMessage(R.string.please_select, details.getTitle());
                            return false;
                        }
                    }
                }
            } else if (details.getType().equals("form_table") || details.getType().equals("form")) {
                // a plain form is always checked, a form table only when not updating
                if (details.getType().equals("form") || !update) {
                    // A nested form counts as filled when groupedDetails has at least one entry
                    // under its id; the entries are not validated again here. This local
                    // formValues hides the field of the same name.
                    LinkedHashMap<String, List<FormDetails>> formValues = groupedDetails.get(details.getId());
                    if (formValues == null || formValues.isEmpty()) {
                        if (!details.isO()) {
                            showMessage(R.string.please_select, details.getTitle());
                            return false;
                        }
                    }
                }
            }
        }
        // Reached only when every field passed or was optional and empty.
        return true;
    }

    // Collects the uploaded files of the fields as JSON; stops with false when a file still has to be uploaded
    // or a required one is missing.
    private boolean preSubmit(List<FormDetails> formDetails, boolean update, Map<String, String> values) {
        // The early exit tests the formValues field, not the formDetails parameter, so an empty
        // field map returns true even in update mode, where file data comes from the FormDetails.
        if (formValues == null || formValues.isEmpty()) {
            return true;
        }
        // Set by the fields that settle it; a file list that could not be put completely leaves it false.
        boolean isUrl = true;
        // Fields are handled in order, and a field whose type matches none of the branches below
        // is passed over.
        for (FormDetails details : formDetails) {
            if (details.getType().equals("picture") ||
                    details.getType().equals("signature") ||
                    details.getType().equals("sound")) {
                MulImageData imageData;
                // Update mode reads the file that collectValues stored on the field; otherwise the
                // raw value comes from formValues.
                if (update) {
                    imageData = details.getMulImageData();
                } else {
                    imageData = (MulImageData) formValues.get(details.getId());
                }
                if (imageData != null) {
                    // The mode is recorded on the item before any branch uses it.
                    imageData.setTable(update);
                    // A local URI goes to ImageUtils.attachFile with self and draftId, and the
                    // method returns false at once: later fields are not visited in this pass, but
                    // values already put in the map stay there.
                    if (imageData.getUri() != null) {
                        ImageUtils.attachFile(activity, self, imageData, draftId);
                        return false;
                    } else if (imageData.getUrl() != null) {
                        if (details.getType().equals("sound")) {
                            values.put(details.getId(), gson.toJson(
                                    new Sound("aac",
                                            imageData.getUrl())));
                        } else {
                            values.put(details.getId(), gson.toJson(
                                    new PictureData(imageData.getActionType(),
                                            imageData.getUrl(), imageData.getUploadId())));
                        }
                        isUrl = true;
                    } else {
                        // A required field with neither URI nor URL calls showProgress before the
                        // message and ends the whole pass.
                        if (!details.isO()) {
                            showProgress();
                            showMessage(R.string.please_select, details.getTitle());
                            return false;
                        }
                    }
                } else {
                    if (!details.isO()) {
                        showProgress();
                        showMessage(R.string.please_select, details.getTitle());
                        return false;
                    }
                }
            }
            // Same handling as picture, with geo and time added to the PictureData; being a
            // separate if, the field also runs through the later checks but matches none of them.
            if (details.getType().equals("picture_with_geo")) {
                MulImageData imageData;
                if (update) {
                    imageData = details.getMulImageData();
                } else {
                    imageData = (MulImageData) formValues.get(details.getId());
                }
                if (imageData != null) {
                    imageData.setTable(update);
                    if (imageData.getUri() != null) {
                        ImageUtils.attachFile(activity, self, imageData, draftId);
                        return false;
                    } else if (imageData.getUrl() != null) {
                        values.put(details.getId(), gson.toJson(
                                new PictureData(imageData.getActionType(),
                                        imageData.getUrl(), imageData.getGeo(), imageData.getTime(), imageData.getUploadId())));
                        isUrl = true;
                    } else {
                        if (!details.isO()) {
                            showProgress();
                            showMessage(R.string.please_select, details.getTitle());
                            return false;
                        }
                    }
                } else {
                    if (!details.isO()) {
                        showProgress();
                        showMessage(R.string.please_select, details.getTitle());
                        return false;
                    }
                }
            }
            // VIDEO is accepted here along with pictures and DOC, in any letter case. Each URL
            // item is converted, isUrl is set false for each one, and it becomes true again only
            // when every item has converted.
            if (details.getType().equals("pictures") || details.getType().equalsIgnoreCase("DOC") ||
                    details.getType().equalsIgnoreCase("VIDEO")) {
                List<MulImageData> mulImageData;
                if (update) {
                    mulImageData = details.getMulImageDataList();
                } else {
                    mulImageData = (List<MulImageData>) formValues.get(details.getId());
                }
                if (mulImageData != null && !mulImageData.isEmpty()) {
                    List<PictureData> pictureDataList = new ArrayList<>();
                    for (MulImageData imageData : mulImageData) {
                        if (imageData != null) {
                            imageData.setTable(update);
                            if (imageData.getUri() != null) {
                                ImageUtils.attachFile(activity, self, imageData, draftId);
                                return false;
                            } else if (imageData.getUrl() != null) {
                                if (imageData.getUrl() != null) {
                                    pictureDataList.add(new PictureData(imageData.getActionType(),
                                            imageData.getUrl(), imageData.getUploadId()));
                                }
                                // Example: three items with URLs give three PictureData, the sizes
                                // match, and one JSON array is put. If one item of an optional
                                // field has neither URI nor URL, only two convert, nothing is put,
                                // and isUrl stays false from the earlier items.
                                isUrl = false;
                            } else {
                                // A required item with neither value ends this loop with a message
                                // but does not end the method; the size check below then fails and
                                // the next field is still processed.
                                if (!details.isO()) {
                                    showProgress();
                                    showMessage(R.string.please_select, details.getTitle());
                                    isUrl = false;
                                    break;
                                }
                            }
                        } else {
                            if (!details.isO()) {
                                showProgress();
                                showMessage(R.string.please_select, details.getTitle());
                                isUrl = false;
                                break;
                            }
                        }
                    }

                    // The list is put only when every item converted, so a partial list never
                    // reaches values.
                    if (mulImageData.size() == pictureDataList.size()) {
                        values.put(details.getId(), gson.toJson(pictureDataList));
                        isUrl = true;
                    }
                } else {
                    if (!details.isO()) {
                        showProgress();
                        showMessage(R.string.please_select, details.getTitle());
                        return false;
                    }
                }
            }
            // Same handling as pictures, with each item's geo and time kept on its PictureData.
            if (details.getType().equals("pictures_with_geo")) {
                List<MulImageData> mulImageData;
                if (update) {
                    mulImageData = details.getMulImageDataList();
                } else {
                    mulImageData = (List<MulImageData>) formValues.get(details.getId());
                }
                if (mulImageData != null && !mulImageData.isEmpty()) {
                    List<PictureData> pictureDataList = new ArrayList<>();

                    for (MulImageData imageData : mulImageData) {
                        if (imageData != null) {
                            imageData.setTable(update);
                            if (imageData.getUri() != null) {
                                ImageUtils.attachFile(activity, self, imageData, draftId);
                                return false;
                            } else if (imageData.getUrl() != null) {
                                if (imageData.getUrl() != null) {
                                    pictureDataList.add(new PictureData(imageData.getActionType(),
                                            imageData.getUrl(), imageData.getGeo(), imageData.getTime(), imageData.getUploadId()));
                                }
                                isUrl = false;
                            } else {
                                if (!details.isO()) {
                                    showProgress();
                                    showMessage(R.string.please_select, details.getTitle());
                                    isUrl = false;
                                    break;
                                }
                            }
                        } else {
                            if (!details.isO()) {
                                showProgress();
                                showMessage(R.string.please_select, details.getTitle());
                                isUrl = false;
                                break;
                            }
                        }
                    }
                    if (mulImageData.size() == pictureDataList.size()) {
                        values.put(details.getId(), gson.toJson(pictureDataList));
                        isUrl = true;
                    }
                } else {
                    if (!details.isO()) {
                        showProgress();
                        showMessage(R.string.please_select, details.getTitle());
                        return false;
                    }
                }
            }
            // Branches are followed with the same update flag and output map; a null selection
            // skips the field, and a false result from a branch ends the whole pass.
            if (details.getType().equals("list")) {
                String value = (String) formValues.get(details.getId());
                if (value == null) {
                    continue;
                } else if (details.getConditions() != null && details.getConditions().get(value) != null) {
                    List<FormDetails> conditionalDetails = details.getConditions().get(value);
                    isUrl = preSubmit(conditionalDetails, update, values);
                    if (!isUrl) {
                        return false;
                    }
                } else {
                    // A list value without a branch sets isUrl back to true, which replaces a
                    // false left by an earlier file list.
                    isUrl = true;
                }
            } else if (details.getType().equals("list_data")) {
                String value = (String) formValues.get(details.getId());
                // Gson returns null for a null string, so an empty selection and a KeyValue
                // without a key both skip the field.
                KeyValue keyValue = gson.fromJson(value, KeyValue.class);
                if (keyValue == null || keyValue.getKey() == null) {
                    continue;
                } else if (details.getConditions() != null &&
                        details.getConditions().get(keyValue.getKey()) != null) {
                    List<FormDetails> conditionalDetails = details.getConditions().get(keyValue.getKey());
                    isUrl = preSubmit(conditionalDetails, update, values);
                    if (!isUrl) {
                        return false;
                    }
                } else {
                    isUrl = true;
                }
            }
        }
        // The result is the isUrl value left by the last field that set it; when no field sets it,
        // it stays true.
        return isUrl;
    }

}
