/*
 * Renders a list of FormDetails as form fields inside a vertical LinearLayout, gathers the entered
 * values into an ordered map, and answers the picker, capture and table-dialog callbacks for those
 * fields. A build call resets the shared state (id lookup, editable flag, draft id, listener, geo
 * values, value map) before rendering, so callbacks that arrive later resolve field ids against
 * the most recently built form. A picked file is checked, appended to its field's list in the
 * value map, saved as a Draft under keyPrefix plus the field id, and then redrawn. validate reads
 * the same value map, so it only checks anything after a build.
 */
package com.melromex.helper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.InputType;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;
import androidx.fragment.app.FragmentActivity;

import com.melromex.BaseActivity;
import com.melromex.CustomerDetailActivity;
import com.melromex.LeadDetailActivity;
import com.melromex.WorkflowEntityDetailActivity;
import com.melromex.callbacks.FollowUpLocationCallback;
import com.melromex.callbacks.FormDetailsCallback;
import com.melromex.callbacks.ImagePickCallback;
import com.melromex.callbacks.KeyValuesCallback;
import com.melromex.callbacks.MediaCaptureCallback;
import com.melromex.callbacks.TableDialogCallback;
import com.melromex.commons.AppUtils;
import com.melromex.commons.CommonUtils;
import com.melromex.commons.TrackApplication;
import com.melromex.dialog.FormTableDialog;
import com.melromex.model.Draft;
import com.melromex.model.FollowUp;
import com.melromex.model.FormDetails;
import com.melromex.model.KeyValue;
import com.melromex.model.MulImageData;
import com.melromex.network.listener.FilterLabels;
import com.melromex.trackwick.R;
import com.melromex.upload.UriUtils;
import com.melromex.views.FontTextView;
import com.melromex.views.ToastHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Registers itself as the callback for image picking, key/value selection, form details, media
 * capture and table dialogs, so every result comes back to this instance and is matched to a field
 * by its id.
 */
public class FormFieldRenderer implements ImagePickCallback, KeyValuesCallback, FormDetailsCallback, MediaCaptureCallback, TableDialogCallback {

    /**
     * Value map filled only by buildConditionalView, kept apart from formValues so conditional
     * fields do not overwrite the main form's values.
     */
    private LinkedHashMap<String, Object> formData;
    /**
     * Field id to value map for the main form, replaced with a fresh map on every build and read
     * by validate.
     */
    LinkedHashMap<String, Object> formValues;

    /**
     * Built by setFormDetails from the current field list; used by onImageCropped to find the
     * allowed MIME types of a field.
     */
    private Map<String, FormDetails> detailsById;
    /**
     * Holds the viewMode flag passed to the last build and is reused when picked files are
     * redrawn.
     */
    private boolean editable;
    private String draftId;
    String keyPrefix;
    /**
     * Drafts keyed by keyPrefix or by keyPrefix plus a field id; the entry under keyPrefix
     * supplies the stored table rows.
     */
    public Map<String, Draft> drafts = new HashMap<>();
    /**
     * Field id to rendered field view; onImageCropped looks a field up here to switch its drop
     * area to the file chip list.
     */
    Map<String, View> fieldViews2 = new HashMap<>();
    FragmentActivity activity;

    private HashMap<String, String> validationErrors = new HashMap<>();

    /**
     * Points to this instance and is passed as the callback to pickers, capture handlers and the
     * table dialog.
     */
    FormFieldRenderer self;

    TrackApplication app;
    private List<KeyValue> geoKeyValues = new ArrayList<>();
    /**
     * Table rows loaded from the keyPrefix draft's table map store, or an empty map when that
     * draft is absent.
     */
    Map<String, LinkedHashMap<String, List<FormDetails>>> groupedDetails = new HashMap<>();
    private FollowUpLocationCallback listener;
    private List<FormDetails> formDetails;
    private FilterLabels dataSource;

    /**
     * Holds the open table dialog so showEditDialog can dismiss it before opening another.
     */
    private FormTableDialog dialog;


    /**
     * The context must be a FragmentActivity and its application context a TrackApplication, or
     * the casts throw ClassCastException.
     */
    public FormFieldRenderer(Context context, String keyPrefix, Map<String, Draft> drafts) {
        super();
        this.keyPrefix = keyPrefix;
        this.self = this;
        this.drafts = drafts;
        this.activity = (FragmentActivity) context;
        this.app = (TrackApplication) context.getApplicationContext();
        // Reads drafts.get(keyPrefix) twice; drafts must not be null here or this line throws.
        this.groupedDetails = this.drafts.get(keyPrefix) != null ? this.drafts.get(keyPrefix).getTableMapStore() : new HashMap<>();

    }

    /**
     * Same as the shorter constructor, but also keeps the label source and the follow-up location
     * listener.
     */
    public FormFieldRenderer(Context context, String keyPrefix, Map<String, Draft> drafts, FilterLabels filterLabels, FollowUpLocationCallback callback) {
        super();
        this.keyPrefix = keyPrefix;
        this.self = this;
        this.drafts = drafts;
        this.activity = (FragmentActivity) context;
        this.dataSource = filterLabels;
        this.listener = callback;
        this.app = (TrackApplication) context.getApplicationContext();
        this.groupedDetails = this.drafts.get(keyPrefix) != null ? this.drafts.get(keyPrefix).getTableMapStore() : new HashMap<>();

    }

    /**
     * Returns a placeholder only when the field is required or the hint flag is set; a non-empty
     * hintVal wins, otherwise a localized default is chosen by field type.
     */
    private String defHint(String type, boolean required, String hintVal, boolean hint) {
        if (required || hint) {
            if (AppUtils.isNotEmpty(hintVal)) {
                return hintVal;
            } else {
                if (type.equals("text")) {
                    return AppUtils.getLocalizedText(this.activity, activity.getResources().getString(R.string.enter_text));
                } else if (type.equals("bar_code")) {
                    return AppUtils.getLocalizedText(this.activity, activity.getResources().getString(R.string.capture_bar_code));
                } else if (type.equals("email")) {
                    return AppUtils.getLocalizedText(this.activity, activity.getResources().getString(R.string.enter_email));
                } else if (type.equals("mobile")) {
                    return AppUtils.getLocalizedText(this.activity, activity.getResources().getString(R.string.enter_mobile));
                } else if (type.equals("number")) {
                    return AppUtils.getLocalizedText(this.activity, activity.getResources().getString(R.string.enter_number));
                } else if (type.equals("date_time")) {
                    return AppUtils.getLocalizedText(this.activity, activity.getResources().getString(R.string.sl_date_time));
                } else if (type.equals("date")) {
                    return AppUtils.getLocalizedText(this.activity, activity.getResources().getString(R.string.sl_date));
                } else if (type.equals("time")) {
                    return AppUtils.getLocalizedText(this.activity, activity.getResources().getString(R.string.sl_time));
                } else if (type.equals("rating")) {
                    return AppUtils.getLocalizedText(this.activity, activity.getResources().getString(R.string.sl_rating));
                } else if (type.equals("day")) {
                    // The "day" type reuses the plain date prompt.
                    return AppUtils.getLocalizedText(this.activity, activity.getResources().getString(R.string.sl_date));
                } else if (type.equals("date_range")) {
                    return AppUtils.getLocalizedText(this.activity, activity.getResources().getString(R.string.sl_date_range));
                } else if (type.equals("textarea")) {
                    return AppUtils.getLocalizedText(this.activity, activity.getResources().getString(R.string.text_here));

                } else if (type.equals("entity")) {
                    return AppUtils.getLocalizedText(this.activity, activity.getResources().getString(R.string.select));

                }
            }
        }
        // Reached for optional fields without the hint flag and for unknown types, e.g. type
        // "rating" with required=false and hint=false yields "".
        return "";
    }

    /**
     * When required is false the label goes through CommonUtils.appendAsterisk; when true it is
     * returned unchanged.
     */
    private String getLabel(String label, boolean required) {
        if (required) {
            return label;
        } else {
            return CommonUtils.appendAsterisk(label);
        }
    }


    // Single-line input types for known field types; anything else is multi-line text
    private int getInputType(String type, boolean multiLine, boolean integerOnly) {

        // When multiLine is false the result is always multi-line text, whatever the type; only a
        // true multiLine picks per-type classes.
        if (multiLine) {
            if (type.equals("text") || type.equals("bar_code") || type.equals("email")) {
                return InputType.TYPE_CLASS_TEXT;
            } else if (type.equals("mobile")) {
                return InputType.TYPE_CLASS_NUMBER;
            } else if (type.equals("number")) {
                if (integerOnly) {
                    return InputType.TYPE_CLASS_NUMBER;
                } else {
                    // Non-integer numbers allow a decimal point and a sign on top of the number
                    // class.
                    return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED;
                }
            } else {
                return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
            }
        } else {
            return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
        }
    }




    /**
     * Non-sidebar headers always get a fixed grey; sidebar headers use the configured bg color
     * when the UI config enables bg, else the slider color.
     */
    private String getHeaderBgColor(boolean isSidebar) {
        if (isSidebar) {
            if (app.getConfig().getUi().isBg()) {
                return app.getConfig().getUi().getColors().getHeader().getBg();
            } else {
                return app.getConfig().getUi().getColors().getHeader().getSlider();
            }
        }
        return "#aaaaaa";
    }






    /**
     * Resets the shared state for a new form, reloads drafts for keyPrefix from the application
     * draft store, renders the fields and then the follow-up section into a new layout.
     */
    public View buildView(List<FormDetails> details, boolean viewMode, FollowUp followUp, String draftId, FollowUpLocationCallback listener, String keyPrefix) {
        LinearLayout mainLayout = new LinearLayout(activity);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.removeAllViews();
        this.geoKeyValues.clear();
        this.setFormDetails(details);
        // The viewMode argument is stored as the editable flag used by later redraws.
        this.editable = viewMode;
        this.keyPrefix = keyPrefix;
        this.draftId = draftId;
        this.listener = listener;
        formValues = new LinkedHashMap<>();

        // With a null keyPrefix the drafts passed to the constructor are kept.
        if(this.keyPrefix  != null){
            drafts = app.draftStore.getDrafts(this.keyPrefix);
        }
        // Reloaded after the drafts refresh so table rows reflect the latest stored draft.
        this.groupedDetails = this.drafts.get(keyPrefix) != null ? this.drafts.get(keyPrefix).getTableMapStore() : new HashMap<>();
        renderFormFields(mainLayout, formDetails, viewMode, formValues, null);
        buildFollowUpView(mainLayout, viewMode, followUp, formValues);
        return mainLayout;
    }



    /**
     * For "pictures_with_geo" a new MulImageData is created per shot; every other type reuses the
     * entry already stored under the field id in formFieldData, so that entry must exist.
     */
    private void captureMedia(FormDetails detail, boolean isUpdate, LinkedHashMap<String, Object> formFieldData) {
        String id = detail.getId();
        String type = detail.getType();

        if (type.equals("pictures_with_geo")) {
            MulImageData mulImageData = new MulImageData(id, type, null, null, null, false, "IMAGE", 0, detail.getImgWidth(), detail.getImgHeight());
            mulImageData.setFileType("IMAGE");
            mulImageData.setFormFieldData(formFieldData);
            // Gallery picking is routed by activity class; if the activity matches none of the
            // four classes nothing is opened.
            if (detail.isGallery()) {
                if (activity instanceof BaseActivity) {
                    ((BaseActivity) activity).showImagePickerWithData(false, true, self, false, mulImageData);
                } else if (activity instanceof CustomerDetailActivity) {
                    ((CustomerDetailActivity) activity).showImagePickerWithData(false, true, self, false, mulImageData);
                } else if (activity instanceof LeadDetailActivity) {
                    ((LeadDetailActivity) activity).showImageCaptureDialogWithData(false, true, self, false, mulImageData);
                } else if (activity instanceof WorkflowEntityDetailActivity) {
                    ((WorkflowEntityDetailActivity) activity).showImagePickerWithData(false, true, self, false, mulImageData);
                }
            } else {
                // Without gallery access the photo is taken directly through a capture handler
                // that reports back to this instance.
                MediaCaptureHandler handler = MediaCaptureHandler.createWithMedia(activity, self, mulImageData);
                handler.capturePhoto();
            }
        } else {
            // The update flag and value map are attached so the capture result can be written back
            // into the same form.
            MulImageData mulImageData = (MulImageData) formFieldData.get(id);
            mulImageData.setUpdate(isUpdate);
            mulImageData.setFormFieldData(formFieldData);
            if (type.equals("picture_with_geo")) {
                mulImageData.setFileType("IMAGE");
                if (detail.isGallery()) {
                    if (activity instanceof BaseActivity) {
                        ((BaseActivity) activity).showImagePickerWithData(false, true, self, false, mulImageData);
                    } else if (activity instanceof CustomerDetailActivity) {
                        ((CustomerDetailActivity) activity).showImagePickerWithData(false, true, self, false, mulImageData);
                    } else if (activity instanceof LeadDetailActivity) {
                        ((LeadDetailActivity) activity).showImageCaptureDialogWithData(false, true, self, false, mulImageData);
                    } else if (activity instanceof WorkflowEntityDetailActivity) {
                        ((WorkflowEntityDetailActivity) activity).showImagePickerWithData(false, true, self, false, mulImageData);
                    }
                } else {
                    MediaCaptureHandler handler = MediaCaptureHandler.createWithMedia(activity, self, mulImageData);
                    handler.capturePhoto();
                }
            } else if (type.equals("sound")) {
                mulImageData.setFileType("AUDIO");
                MediaCaptureHandler handler = MediaCaptureHandler.createWithMedia(activity, self, mulImageData);
                handler.startAudioRecording();

            } else if (type.equals("signature")) {
                mulImageData.setFileType("IMAGE");
                MediaCaptureHandler handler = MediaCaptureHandler.createWithMedia(activity, self, mulImageData);
                handler.launchSignatureCapture();
            }
        }
    }

    /**
     * Rebuilds the id lookup; with duplicate ids the later field replaces the earlier one.
     */
    private void setFormDetails(List<FormDetails> details) {
        formDetails = details;
        detailsById = new HashMap<>();
        for (FormDetails detail : formDetails) {
            detailsById.put(detail.getId(), detail);
        }
    }

    /**
     * Same as buildView but keeps keyPrefix, drafts and the table rows unchanged.
     */
    public View buildViewWithoutKey(List<FormDetails> details, boolean viewMode, FollowUp followUp, String draftId, FollowUpLocationCallback listener) {
        LinearLayout mainLayout = new LinearLayout(activity);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.removeAllViews();
        this.geoKeyValues.clear();
        this.setFormDetails(details);
        this.editable = viewMode;
        this.draftId = draftId;
        this.listener = listener;
        formValues = new LinkedHashMap<>();
        renderFormFields(mainLayout, formDetails, viewMode, formValues, null);
        buildFollowUpView(mainLayout, viewMode, followUp, formValues);
        return mainLayout;
    }


    /**
     * True when the local file exists on disk or a remote URL is set; a null entry is false.
     */
    private boolean isFileExists(MulImageData imageData) {

        if (imageData != null) {
            if ((imageData.getPath() != null && new File(imageData.getPath()).exists())
                    || imageData.getUrl() != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs validation over all collected field values.
     *
     * @return true if all validations pass, false otherwise
     */
    public boolean validate() {
        // Old errors are cleared first so they never survive into a new pass.
        validationErrors.clear();
        // A form with no collected values always passes.
        if (formValues == null || formValues.isEmpty()) {
            return true;
        }
        // Delegates to collectValues over the current field list and value map, so it must follow
        // a build call.
        return collectValues(formDetails, formValues, false);
    }


    /**
     * Handles a file picked for a form field: checks its type and size,
     * stores it and refreshes the field's file list.
     */
    @Override
    public void onImageCropped(MulImageData mulImageData, Intent data) {
        try {
            Uri imageUri = data.getData();
            String mimeType = getMimeType(imageUri);
            if (mimeType != null) {
                FormDetails detail = detailsById.get(mulImageData.getId());
                // The check is skipped when the field id is not in detailsById; otherwise the
                // lowercased MIME type must be listed in the field's mimes.
                if (detail != null && !detail.getMimes().contains(mimeType.toLowerCase())) {
                    ToastHelper.getInstance(activity).showWithDuration(
                            "This type of file is not allowed to upload for this field",
                            Toast.LENGTH_SHORT);
                    return;
                }

                String path;
                // From Android 10 the picked content is copied into app storage, on older versions
                // into an external file, so later steps work on a local path.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    path = UriUtils.copyToAppData(activity, imageUri);
                } else {
                    path = UriUtils.copyToExternalFile(activity, imageUri);
                }
                long size = 0;
                File f = new File(path);
                if (f.exists()) {
                    // Size is in kilobytes, e.g. a 3,145,728 byte file gives 3072.
                    size = f.length() / 1024;
                }

                // The limit is also in kilobytes; without a per-field value it is 20480, which the
                // message below turns into 20480 / 1024 = 20 MB.
                long maxSize = mulImageData.getMaxBytes() != null ? mulImageData.getMaxBytes() : 20480L;
                if (size < maxSize) {
                    // The extension is whatever follows the last dot, e.g. "scan.pdf" gives "pdf";
                    // a path without a dot leaves it unset.
                    if (path.lastIndexOf(".") != -1) {
                        String ext = path.substring(path.lastIndexOf(".") + 1);
                        mulImageData.setExt(ext);
                    }
                    mulImageData.setUri(imageUri);
                    mulImageData.setPath(path);
                    mulImageData.setMediaType(mimeType);
                    mulImageData.setActionType(2);

                    View fieldView = fieldViews2.get(mulImageData.getId());
                    List<MulImageData> list = new ArrayList<>();
                    // Files already attached to the field are copied into a new list so the new
                    // file is appended after them.
                    if (mulImageData.getFormFieldData() != null && mulImageData.getFormFieldData().get(mulImageData.getId()) != null) {
                        List<MulImageData> existing = (List<MulImageData>) mulImageData.getFormFieldData().get(mulImageData.getId());
                        if (existing != null && !existing.isEmpty()) {
                            list.addAll(existing);
                        }
                    }
                    list.add(mulImageData);
                    // The new list replaces the field's value and is saved as a draft, so the
                    // attachment survives until the form is submitted.
                    mulImageData.getFormFieldData().put(mulImageData.getId(), list);
                    saveDraft(keyPrefix + mulImageData.getId(), new Draft(list, true), mulImageData.getId(), mulImageData.getFormFieldData());


                    // The field view must be registered in fieldViews2 under this id; the drop
                    // area is hidden and the clear link and chip list are shown.
                    RelativeLayout dropLayout = (RelativeLayout) fieldView.findViewById(R.id.rl_middle_container);
                    LinearLayout chipLayout = (LinearLayout) fieldView.findViewById(R.id.ll_reff_image);
                    FontTextView text = (FontTextView) fieldView.findViewById(R.id.tv_clear);
                    text.setVisibility(View.VISIBLE);
                    dropLayout.setVisibility(View.GONE);
                    chipLayout.setVisibility(View.VISIBLE);

                    this.renderUploadedImages(list, editable, mulImageData.getId(), mulImageData.getFormFieldData());
                } else {
                    // Files at or above the limit are rejected and nothing is stored.
                    ToastHelper.getInstance(activity)
                            .showWithDuration("File of more then " + (maxSize / 1024) + " MB can not be uploaded",
                                    Toast.LENGTH_SHORT);
                }
            } else {
                ToastHelper.getInstance(activity).showWithDuration("Unable to find type of file", Toast.LENGTH_SHORT);
            }

        } catch (Exception e) {
            // Any exception from reading, copying or redrawing ends here with a retry message and
            // leaves the stored list unchanged.
            ToastHelper.getInstance(activity).showWithDuration("Some issue while reading file.. Please try again",
                    Toast.LENGTH_SHORT);
        }
    }


    /**
     * Builds a view for the given fields, collecting their values in a separate map.
     */
    public View buildConditionalView(List<FormDetails> details, boolean viewMode, String conditionKey) {
        LinearLayout mainLayout = new LinearLayout(activity);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.removeAllViews();
        this.editable = viewMode;
        // A fresh map each call, so values from an earlier conditional view are dropped.
        formData = new LinkedHashMap<>();
        renderFormFields(mainLayout, details, viewMode, formData, conditionKey);
        // Conditional views never carry a follow-up, so null is passed.
        buildFollowUpView(mainLayout, viewMode, null, formData);
        return mainLayout;
    }

    /**
     * Replaces the layout's contents with the conditional fields mapped to the chosen option
     * value.
     */
    private void showConditionalFields(String optionValue, FormDetails detail, LinearLayout mainLayout, boolean viewMode, LinkedHashMap<String, Object> formData, String id) {
        mainLayout.removeAllViews();
        if (detail.getConditions() != null && !detail.getConditions().isEmpty()) {
            // The parent field id is passed on as the condition key for the rendered child fields.
            renderFormFields(mainLayout, detail.getConditions().get(optionValue), viewMode, formData, id);
        }
    }

    /**
     * Opens the table editor dialog for a table type form field,
     * closing any dialog that is still open.
     */
    private void showEditDialog(List<FormDetails> rowData, FormDetails detail, boolean viewMode, String tableId) {
        // Only one table dialog is kept open; the previous one is dismissed before the new one is
        // shown.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        dialog = new FormTableDialog(activity, rowData, detail, viewMode, self, tableId);
        dialog.show();
    }

}
