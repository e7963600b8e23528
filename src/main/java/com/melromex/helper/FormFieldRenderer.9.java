/*
 * Collects and stores answers for a rendered form. Picker, dialog and location callbacks find a
 * field's root view in fieldViews2 by question id, update its child views, write the answer into a
 * form-data map, and persist it through saveDraft. saveDraft also clears any fields that depend on
 * the changed one. submit checks the follow-up settings and connectivity before calling saveForm,
 * and collectValues flattens the answers into a string map, following conditional sub-fields. The
 * location and image callbacks call the FollowUpLocationCallback only when collectMedia and
 * allMediaReady both return true, so setListener must run before those callbacks fire.
 */
package com.melromex.helper;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.ArrayMap;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.FragmentActivity;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.melromex.callbacks.FollowUpLocationCallback;
import com.melromex.callbacks.FormDetailsCallback;
import com.melromex.callbacks.ImageListCallback;
import com.melromex.callbacks.ImagePickCallback;
import com.melromex.callbacks.KeyValuesCallback;
import com.melromex.callbacks.StringListCallback;
import com.melromex.commons.AppUtils;
import com.melromex.commons.RequestInfo;
import com.melromex.commons.TrackApplication;
import com.melromex.dialog.ListSelectDialog;
import com.melromex.model.Draft;
import com.melromex.model.FollowUp;
import com.melromex.model.FormDateRange;
import com.melromex.model.FormDetails;
import com.melromex.model.Geo;
import com.melromex.model.KeyValue;
import com.melromex.model.MulImageData;
import com.melromex.network.ApiCaller;
import com.melromex.network.listener.FilterLabels;
import com.melromex.network.listener.OnChangeView;
import com.melromex.response.IdValue;
import com.melromex.response.OnChangeResponse;
import com.melromex.trackwick.R;
import com.melromex.upload.UriUtils;
import com.melromex.views.AutoValidationEditText;
import com.melromex.views.FontTextView;
import com.melromex.views.ToastHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apmem.tools.layouts.FlowLayout;

/**
 * Implements five callback interfaces so a single instance can receive the results of list, image,
 * key-value, date and form dialogs, including ListSelectDialog through self.
 */
public class FormFieldRenderer implements StringListCallback, ImagePickCallback, ImageListCallback, KeyValuesCallback, FormDetailsCallback {


    /**
     * Handed to ListSelectDialog as the object that receives its selection callbacks.
     */
    FormFieldRenderer self;
    /**
     * Gates draft persistence in saveDraft and is passed on to renderUploadedImages.
     */
    private boolean editable;
    /**
     * Holds the one open selection dialog; showSelectionDialog dismisses it before opening
     * another.
     */
    private ListSelectDialog dialog2;
    private FilterLabels dataSource;

    /**
     * Form-data map used by onKeyValuesChosen and CheckedChangeListener when saving drafts, in
     * place of a map supplied by the caller.
     */
    LinkedHashMap<String, Object> formValues;
    /**
     * Root view of each rendered field, keyed by question id; callbacks look up child views inside
     * it, so the field must already be rendered.
     */
    Map<String, View> fieldViews2 = new HashMap<>();
    /**
     * In-memory drafts, keyed by keyPrefix plus question id; the whole map is written to app prefs
     * under keyPrefix on every save.
     */
    public Map<String, Draft> drafts = new HashMap<>();
    FragmentActivity activity;
    /**
     * When null, saveDraft skips persistence but still clears dependents.
     */
    String keyPrefix;
    private Gson gson = new Gson();
    private List<FormDetails> formDetails;
    /**
     * Entries with no parent id receive the chosen location's JSON in onLocationChosen.
     */
    private List<KeyValue> geoKeyValues = new ArrayList<>();
    /**
     * Field definitions by id, used for mime and size limits, onChange APIs and dependent
     * clearing.
     */
    private Map<String, FormDetails> detailsById;
    FollowUp followUp;
    /**
     * Set by onLocationChosen; collectValues serializes it for geo fields and it is passed to the
     * listener.
     */
    private Location lastLocation;
    private FollowUpLocationCallback listener;
    TrackApplication app;
    /**
     * onLocationChosen fills it with geo JSON per key, and it is passed to collectMedia as the
     * target map.
     */
    private HashMap<String, String> validationErrors = new HashMap<>();


    /**
     * Copies the selection into a fresh list before renderTagList draws the tags into the field's
     * flow layout.
     */
    @Override
    public void onStringListSelected(List<String> values, String questionId, LinkedHashMap<String, Object> formData) {
        FlowLayout llAddData = fieldViews2.get(questionId).findViewById(R.id.ll_add_data);
        List<String> strings = new ArrayList<>();
        strings.addAll(values);
        renderTagList(strings, llAddData, true, questionId, formData);
    }


    /**
     * Formats both ends with DateFormats.dateFormat. When the field defines an onChange API URL,
     * the range is posted first and only committed in the response; otherwise it is shown, stored
     * and saved at once. In both paths computeFormulas runs afterwards.
     */
    public void setDateRange(Calendar from, Calendar to, String questionId, LinkedHashMap<String, Object> formData, Map<String, FormDetails> detailsById) {
        FontTextView tvDateRange = fieldViews2.get(questionId).findViewById(R.id.tv_date_range);
        String fromDate = DateFormats.dateFormat.format(from.getTimeInMillis());
        String toDate = DateFormats.dateFormat.format(to.getTimeInMillis());
        FormDetails details = detailsById.get(questionId);
        if (details != null && details.getOnChangeApi() != null && details.getOnChangeApi().getApiUrl() != null) {
            // The request body maps the question id to a JSON object holding start and end, e.g.
            // questionId to {start: fromDate, end: toDate}.
            Map<String, String> params = new ArrayMap<>();
            Map map = new HashMap();
            map.put("start", fromDate);
            map.put("end", toDate);
            params.put(questionId, gson.toJson(map));
            ApiCaller.getInstance().sendRequest(details.getOnChangeApi().getApiUrl(), new OnChangeView() {
                @Override
                public void onChangeResponse(OnChangeResponse response, RequestInfo requestInfo) {
                    // A null requestInfo is taken as success. Only then are the dependent text
                    // fields filled and the range committed; on any other outcome the field stays
                    // unchanged.
                    if (requestInfo == null) {
                        for (IdValue idValue : response.getDependValues()) {
                            FormDetails details = detailsById.get(idValue.getId());
                            // Only dependents of type text that are rendered and have an
                            // et_right_text view are filled; other ids in the response are
                            // skipped.
                            if (details != null && details.getType().equals("text")) {
                                View v = fieldViews2.get(idValue.getId());
                                if (v != null) {
                                    AutoValidationEditText etValue = v.findViewById(R.id.et_right_text);
                                    if (etValue != null) {
                                        etValue.setText(idValue.getValue());
                                        formData.put(idValue.getId(), etValue);
                                        // Saving under the dependent's own id also clears that
                                        // dependent's own children.
                                        saveDraft(keyPrefix + idValue.getId(), new Draft(idValue.getValue()), idValue.getId(), formData);
                                    }

                                }
                            }
                        }
                        tvDateRange.setText(fromDate + " - " + toDate);
                        tvDateRange.setTextColor(Color.BLACK);
                        formData.put(questionId, new FormDateRange(fromDate, toDate));
                        saveDraft(keyPrefix + questionId, new Draft(new FormDateRange(fromDate, toDate)), questionId, formData);
                    }
                    // Runs whether or not the response was applied.
                    computeFormulas(questionId, formData);
                }

                @Override
                public Context getContext() {
                    return activity;
                }
            }, params, app.getUser(), details.getOnChangeApi().getParam());
        } else {
            tvDateRange.setText(fromDate + " - " + toDate);
            tvDateRange.setTextColor(Color.BLACK);
            formData.put(questionId, new FormDateRange(fromDate, toDate));
            saveDraft(keyPrefix + questionId, new Draft(new FormDateRange(fromDate, toDate)), questionId, formData);

            computeFormulas(questionId, formData);
        }
    }


    /**
     * Single-image path: the path comes from ImageUtils.getLastPhotoPath rather than from picUri.
     * The MulImageData object itself, not a list, is stored as the answer. Both image views are
     * shown, the clear button appears and the empty-state container is hidden before loading.
     */
    @Override
    public void onImageUriPicked(MulImageData mulImageData, Uri picUri) {
        mulImageData.setUri(picUri);
        mulImageData.setPath(ImageUtils.getLastPhotoPath());
        View v = fieldViews2.get(mulImageData.getId());
        ImageView ivThumb = v.findViewById(R.id.iv_sign);
        ImageView ivFake = v.findViewById(R.id.iv_sign_fake);
        ivThumb.setVisibility(View.VISIBLE);
        ivFake.setVisibility(View.VISIBLE);
        v.findViewById(R.id.tv_clear).setVisibility(View.VISIBLE);
        v.findViewById(R.id.rl_middle_container).setVisibility(View.GONE);
        mulImageData.getFormFieldData().put(mulImageData.getId(), mulImageData);
        // Loads the same Uri twice: into ivThumb with the request below, and plainly into ivFake.
        RequestCreator t = Picasso.with(activity).load(picUri);
        t.b();
        t.a();
        t.into(ivThumb);
        Picasso.with(activity).load(picUri).into(ivFake);
        saveDraft(keyPrefix + mulImageData.getId(), new Draft(mulImageData), mulImageData.getId(), mulImageData.getFormFieldData());

    }

    /**
     * A non-null location is used only when geoKeyValues has entries. It becomes lastLocation as
     * an Android Location with provider "google" built from lat and lng. A null location falls
     * back to the previous lastLocation, which may itself be null.
     */
    @Override
    public void onLocationChosen(String geoFieldId, Geo geoData) {

        if (geoData != null) {
            List<KeyValue> values = geoKeyValues;
            // With a location but no geo key values, the method returns without hiding progress or
            // notifying the listener.
            if (values != null && !values.isEmpty()) {
                for (KeyValue k : geoKeyValues) {
                    if (k.getParentId() == null) {
                        validationErrors.put(k.getKey(), gson.toJson(geoData));
                    }
                }
                Location loc = new Location("google");
                loc.setLatitude(geoData.getLat());
                loc.setLongitude(geoData.getLng());
                this.lastLocation = loc;
                hideProgress();
                // The listener is called only when media collection succeeds and every upload is
                // ready.
                if (collectMedia(formDetails, false, validationErrors) && allMediaReady()) {
                    listener.onFollowUpLocated(followUp, loc);
                }
            }
        } else {
            hideProgress();
            if (collectMedia(formDetails, false, validationErrors) && allMediaReady()) {
                listener.onFollowUpLocated(followUp, lastLocation);
            }
        }
    }

    /**
     * Validates a picked file, copies it locally and appends it to the field's image list. Every
     * failure shows a toast and leaves the answer unchanged. An unknown type, a disallowed type
     * and a read error each have their own message, while a missing copy gives no message at all.
     */
    @Override
    public void onImagePicked(MulImageData mulImageData, Intent data) {
        try {
            Uri picUri = data.getData();
            String mimeType = getMimeType(picUri);
            if (mimeType != null) {
                FormDetails d = detailsById.get(mulImageData.getId());
                // A field with no definition accepts any type. A defined field with a null mime
                // list rejects everything, because the lower-cased mime must be in the list.
                if (d == null || (d.getMimes() != null && d.getMimes().contains(mimeType.toLowerCase()))) {
                    String path;
                    // From Android Q the file is copied into app data, and before that into an
                    // external file; later steps use the copy's path.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        path = UriUtils.copyToAppData(activity, picUri);
                    } else {
                        path = UriUtils.copyToExternalFile(activity, picUri);
                    }
                    File file = new File(path);
                    if (file.exists()) {
                        // size limit in KB, 4096 unless the field sets its own
                        long maxSize = 4096;
                        if (d != null && d.getMaxBytes() != null) {
                            maxSize = d.getMaxBytes();
                        }
                        // The size is compared in whole KB using integer division. For example,
                        // 4,194,303 bytes gives 4095, which passes against 4096, while 4,194,304
                        // bytes gives 4096 and is rejected.
                        if (file.length() / 1024 < maxSize) {
                            // The extension is taken after the last dot of the copied path, e.g.
                            // ".../scan.pdf" gives "pdf". Paths with no dot leave it unset.
                            if (path.lastIndexOf(".") != -1) {
                                String extension = path.substring(path.lastIndexOf(".") + 1);
                                mulImageData.setExt(extension);
                            }
                            mulImageData.setUri(picUri);
                            mulImageData.setPath(path);
                            mulImageData.setMediaType(mimeType);
                            mulImageData.setActionType(2);
                            List<MulImageData> values = new ArrayList<>();
                            View v = fieldViews2.get(mulImageData.getId());
                            // Earlier picks for the same field are kept, so each pick appends to
                            // the list instead of replacing it.
                            if (mulImageData.getFormFieldData() != null && mulImageData.getFormFieldData().get(mulImageData.getId()) != null) {
                                List<MulImageData> imageDatas = (List<MulImageData>) mulImageData.getFormFieldData().get(mulImageData.getId());
                                if (imageDatas != null && !imageDatas.isEmpty()) {
                                    values.addAll(imageDatas);
                                }

                            }
                            values.add(mulImageData);
                            mulImageData.getFormFieldData().put(mulImageData.getId(), values);
                            // Saved with the whole accumulated list, so the draft always mirrors
                            // what is shown.
                            saveDraft(keyPrefix + mulImageData.getId(), new Draft(values, true), mulImageData.getId(), mulImageData.getFormFieldData());
                            RelativeLayout rlTable = v.findViewById(R.id.rl_middle_container);
                            LinearLayout llImages = v.findViewById(R.id.ll_reff_image);
                            FontTextView tvClear = v.findViewById(R.id.tv_clear);
                            tvClear.setVisibility(View.VISIBLE);
                            rlTable.setVisibility(View.GONE);
                            llImages.setVisibility(View.VISIBLE);
                            renderUploadedImages(values, editable, mulImageData.getId(), mulImageData.getFormFieldData());

                        } else {
                            ToastHelper.getInstance(activity).showWithDuration("File of more then 4 MB can not be uploaded", Toast.LENGTH_SHORT);
                        }
                    }
                } else {
                    ToastHelper.getInstance(activity).showWithDuration("This type of file is not allowed to upload here", Toast.LENGTH_SHORT);
                }
            } else {
                ToastHelper.getInstance(activity).showWithDuration("Unable to find type of file", Toast.LENGTH_SHORT);
            }
        } catch (Exception e) {
            ToastHelper.getInstance(activity).showWithDuration("Some issue while reading file.. Please try again", Toast.LENGTH_SHORT);
        }
    }


    /**
     * An enabled follow-up requires a date before saving. A disabled or missing one is set to
     * null, so later listener calls receive null. In both cases saveForm runs only when online.
     */
    public void submit() {
        if (followUp != null && followUp.getEnable() != null && followUp.getEnable()) {
            if (followUp.getDate() != null) {
                if (AppUtils.isOnline(activity)) {
                    saveForm();
                } else {
                    showConnectionError();
                }
            } else {
                showMessage(R.string.pl_sl_follow_date, "");
            }
        } else {
            followUp = null;
            if (AppUtils.isOnline(activity)) {
                saveForm();
            } else {
                showConnectionError();
            }
        }
    }

    /**
     * Null data is ignored. Table images only need allMediaReady, while other images first re-run
     * collectMedia on the form.
     */
    @Override
    public void onImageAdded(MulImageData mulImageData) {
        if (mulImageData != null) {
            if (mulImageData.isTable()) {
                if (allMediaReady()) {
                    listener.onFollowUpLocated(followUp, lastLocation);
                }
            } else {
                if (collectMedia(formDetails, false, validationErrors) && allMediaReady()) {
                    listener.onFollowUpLocated(followUp, lastLocation);
                }
            }
        }
    }

    public void setListener(FollowUpLocationCallback listener) {
        this.listener = listener;
    }

    // Puts the answered values into formBody, following conditional sub-fields; stops as soon as a nested step returns false.
    private boolean collectValues(List<FormDetails> formDetails, Map<String, String> formBody, FormDetails multiTypeDetail) {
        if (formDetails != null && !formDetails.isEmpty()) {
            for (final FormDetails d : formDetails) {
                boolean next = true;
                if (d.getType().equals("list") || d.getType().equals("date") || d.getType().equals("date_time") ||
                        d.getType().equals("time") || d.getType().equals("day") || d.getType().equals("text") ||
                        d.getType().equals("bar_code") || d.getType().equals("mobile") || d.getType().equals("number") ||
                        d.getType().equals("email") || d.getType().equals("boolean_type") || d.getType().equals("textarea") ||
                        d.getType().equals("rating")) {
                    if (d.getValue() != null) {
                        formBody.put(d.getId(), d.getValue());
                        if (d.getConditions() != null && d.getConditions().get(d.getValue()) != null) {
                            next = collectValues(d.getConditions().get(d.getValue()), formBody, multiTypeDetail);
                        }
                    }
                } else if (d.getType().equals("list_data")) {
                    if (d.getValue() != null) {
                        KeyValue selectedVal = gson.fromJson(d.getValue(), KeyValue.class);
                        formBody.put(d.getId(), selectedVal.getValue());
                        if (d.getConditions() != null && d.getConditions().get(selectedVal.getKey()) != null) {
                            next = collectValues(d.getConditions().get(selectedVal.getKey()), formBody, multiTypeDetail);
                        }
                    }
                } else if (d.getType().equals("multiple_selection")) {
                    if (d.getValues() != null) {
                        formBody.put(d.getId(), String.valueOf(gson.toJson(d.getValues())));
                    }
                } else if (d.getType().equals("date_range")) {
                    if (d.getValues() != null) {
                        formBody.put(d.getId(), String.valueOf(gson.toJson(d.getRange())));
                    }
                } else if (d.getType().equals("geo")) {
                    if (lastLocation != null) {
                        Geo geo = new Geo(lastLocation.getLatitude(), lastLocation.getLongitude());
                        formBody.put(d.getId(), String.valueOf(gson.toJson(geo)));
                    }
                } else if (d.getType().equals("entity")) {
                    if (!d.isMultiple()) {
                        if (d.getValue() != null) {
                            KeyValue selectedVal = gson.fromJson(d.getValue(), KeyValue.class);
                            formBody.put(d.getId(), selectedVal.getKey());
                        }
                    } else {
                        if (d.getKeyValues() != null && !d.getKeyValues().isEmpty()) {
                            List<String> vals = new ArrayList<>();
                            for (KeyValue v : d.getKeyValues()) {
                                vals.add(v.getKey());
                            }
                            formBody.put(d.getId(), String.valueOf(gson.toJson(vals)));
                        }
                    }
                } else if (d.getType().equals("picture") || d.getType().equals("signature") || d.getType().equals("sound") ||
                        d.getType().equals("pictures") || d.getType().equals("pictures_with_geo") ||
                        d.getType().equals("picture_with_geo") || d.getType().equalsIgnoreCase("DOC")) {
                    // Media fields hand the whole current list and formBody to collectMedia, whose
                    // result decides whether the walk continues.
                    next = collectMedia(formDetails, true, formBody);
                }
                if (!next) {
                    return next;
                }
            }
            return true;
        } else {
            return true;
        }
    }


    /**
     * Persistence needs both a non-null keyPrefix and editable. Dependents are cleared either way,
     * using the detailsById field.
     */
    private void saveDraft(String key, Draft draft, String questionId, LinkedHashMap<String, Object> formData) {
        if (keyPrefix != null && editable) {
            drafts.put(key, draft);
            app.appPrefs.saveDraftMap(keyPrefix, drafts);
        }
        clearDependents(questionId, formData, detailsById);
    }


    /**
     * Same as the overload above, but it clears dependents against the definitions passed in.
     */
    private void saveDraft(String key, Draft draft, String questionId, LinkedHashMap<String, Object> formData, Map<String, FormDetails> detailsById) {
        if (keyPrefix != null && editable) {
            drafts.put(key, draft);
            app.appPrefs.saveDraftMap(keyPrefix, drafts);
        }
        clearDependents(questionId, formData, detailsById);
    }


    /**
     * For a plain list the whole result list is stored, but only the first entry is shown and
     * saved, so at least one result is expected. Entity selections are drawn as tags instead. The
     * draft save clears dependents against formValues, not formData.
     */
    @Override
    public void onKeyValuesChosen(List<KeyValue> results, String questionId, LinkedHashMap<String, Object> formData, boolean fromEntity) {
        View v = fieldViews2.get(questionId);
        if (v != null) {
            if (!fromEntity) {
                TextView tvText = v.findViewById(R.id.tv_right_text);
                formData.put(questionId, results);
                tvText.setText(results.get(0).getValue());
                tvText.setTextColor(Color.BLACK);
                saveDraft(keyPrefix + questionId, new Draft(results.get(0)), questionId, formValues);
            } else {
                FlowLayout llAddData = v.findViewById(R.id.ll_add_data);
                showTagList(results, llAddData, true, questionId, formData);
            }
        }
    }


    /**
     * For each dependChild id of the changed field, the answer and the draft under that bare id
     * are removed. The label is greyed to the hint colour to show it is unanswered. The instanceof
     * check also rejects a missing view.
     */
    private void clearDependents(String questionId, LinkedHashMap<String, Object> formData, Map<String, FormDetails> detailsById) {

        if (detailsById != null) {
            FormDetails details = detailsById.get(questionId);
            if (details != null && details.getDependChild() != null && !details.getDependChild().isEmpty()) {
                for (String depend : details.getDependChild()) {
                    formData.remove(depend);
                    drafts.remove(depend);
                    Object v = fieldViews2.get(depend);
                    if (v != null && v instanceof View) {
                        FontTextView tv = ((View) v).findViewById(R.id.tv_right_text);
                        tv.setTextColor(activity.getResources().getColor(R.color.textHint));
                    }
                }
            }
        }
    }

    /**
     * Fields with dependsOn need the parent answered first unless this is a global search. A list
     * parent supplies its first KeyValue's key, any other value its toString, and an empty list
     * counts as unanswered. On failure a toast such as "Please select <dependsT> First" is shown
     * instead of a dialog.
     */
    private void showSelectionDialog(FormDetails details, LinkedHashMap<String, Object> formData, boolean isGlobalSearch, boolean isEntity, boolean fromSelect, String questionId) {
        String dependText = null;
        String validation = null;
        if (details.getDependsOn() != null && !isGlobalSearch) {
            Object dependValues = formData.get(details.getDependsOn());
            validation = "Please select " + details.getDependsT() + " First";
            if (dependValues != null) {
                if (dependValues instanceof List) {
                    List<KeyValue> dependent = (List<KeyValue>) dependValues;
                    if (!dependent.isEmpty()) {
                        dependText = dependent.get(0).getKey();
                        validation = null;
                    }
                } else {
                    dependText = dependValues.toString();
                    validation = null;
                }
            }
        }
        if (validation == null) {
            if (dialog2 != null) {
                dialog2.dismiss();
                dialog2 = null;
            }
            dialog2 = new ListSelectDialog(activity, self, details, formData,
                    isGlobalSearch, isEntity, dataSource, fromSelect, questionId, dependText);
            dialog2.show();
        } else {
            ToastHelper.getInstance(activity).showWithDuration(validation, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Keeps only the digits from val by joining every digit run, e.g. "ab12-34 c5" becomes
     * "12345". It then writes them into the field's edit text with the cursor at the end.
     */
    @Override
    public void onFormSubmitted(FormDetails d, String val) {
        String number = "";
        Pattern pattern = Pattern.compile("\\d+");
        Matcher matcher = pattern.matcher(val);
        while (matcher.find()) {
            number = number + matcher.group();
        }
        View v = fieldViews2.get(d.getId());
        if (v != null) {
            AutoValidationEditText etValue = v.findViewById(R.id.et_right_text);
            etValue.setText(number);
            etValue.setSelection(etValue.getText().length());
        }
    }

    @Override
    public void onCancel() {

    }

    /**
     * Saves each edited value as a draft and recomputes formulas, so every keystroke rewrites the
     * stored draft map.
     */
    private class DraftTextWatcher implements TextWatcher {

        String questionId;
        private LinkedHashMap<String, Object> formData;

        DraftTextWatcher(String questionId, LinkedHashMap<String, Object> formData) {
            this.questionId = questionId;
            this.formData = formData;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            saveDraft(keyPrefix + questionId, new Draft(s.toString()), questionId, formData);
            computeFormulas(questionId, formData);
        }
    }

    /**
     * content URIs ask the ContentResolver. Other URIs map the lower-cased file extension of the
     * URI string through MimeTypeMap. A null result means the type is unknown, which onImagePicked
     * reports to the user.
     */
    private String getMimeType(Uri uri) {
        String mimeType = null;
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            ContentResolver cr = activity.getContentResolver();
            mimeType = cr.getType(uri);
        } else {
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());
        }
        return mimeType;
    }

    /**
     * Saves a checkbox as the string "true" or "false" and clears dependents against formValues.
     */
    private class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
        String questionId;

        CheckedChangeListener(String questionId) {
            this.questionId = questionId;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            saveDraft(keyPrefix + questionId, new Draft(isChecked ? "true" : "false"), questionId, formValues);
        }
    }
}
