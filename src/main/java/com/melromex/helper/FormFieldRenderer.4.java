/*
 * Builds and refreshes the Android views for the fields of a dynamic form, and records every
 * change in a draft. Picture and document fields keep their images as lists of MulImageData in the
 * form's value map, keyed by field id. Each change is redrawn from that list and passed to
 * saveDraft under keyPrefix plus the field id. Capture and upload callbacks arrive through the
 * implemented callback interfaces and find the field's root view in fieldViews2, so a field must
 * be added before its callbacks fire. validateForm walks nested and conditional sub-forms and
 * stores each nested form's rows as JSON, and getSerializedValues returns those results.
 */
package com.melromex.helper;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;
import com.melromex.api.listener.ResultListener;
import com.melromex.callbacks.FormDetailsCallback;
import com.melromex.callbacks.ImageListCallback;
import com.melromex.callbacks.ImagePickCallback;
import com.melromex.callbacks.KeyValuesCallback;
import com.melromex.callbacks.StringListCallback;
import com.melromex.commons.AppUtils;
import com.melromex.commons.TrackApplication;
import com.melromex.dialog.ConfirmDialog;
import com.melromex.model.Draft;
import com.melromex.model.FormDetails;
import com.melromex.model.KeyValue;
import com.melromex.model.MulImageData;
import com.melromex.trackwick.R;
import com.melromex.views.FieldView;
import com.melromex.views.FontTextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apmem.tools.layouts.FlowLayout;

public class FormFieldRenderer implements StringListCallback, ImagePickCallback, ImageListCallback, KeyValuesCallback , FormDetailsCallback {
    /**
     * Used by addReportHeader to decide whether to add an extra Actions column after the data
     * headers.
     */
    private boolean editable;
    FragmentActivity activity;
    /**
     * Passed to ImageUtils.attachFile when the user retries a failed upload.
     */
    private String draftId;
    /**
     * Holds at most one retry dialog; onImageRemoved drops any earlier one before it builds the
     * next.
     */
    private ConfirmDialog retryDialog;
    FormFieldRenderer self;
    /**
     * Prefix for every draft key: each field is saved and looked up in drafts as keyPrefix plus
     * its field id.
     */
    String keyPrefix;
    TrackApplication app;
    LinkedHashMap<String, Object> formValues;
    /**
     * Drafts keyed by keyPrefix plus field id; addPictureField reads from it to restore images
     * when the form detail has none.
     */
    public Map<String , Draft> drafts = new HashMap<>();
    /**
     * Field id to the inflated root view of that field, filled when a field is added; the image
     * callbacks and renderImages look their views up here.
     */
    Map<String , View > fieldViews2 = new HashMap<>();
    /**
     * Field id to a JSON array of row maps, filled by validateForm for form and form_table fields
     * and returned by getSerializedValues.
     */
    private HashMap<String, String > validationErrors = new HashMap<>();
    /**
     * Nested form field id to its rows in insertion order, each row being that row's list of field
     * details.
     */
    Map<String  , LinkedHashMap<String , List<FormDetails> > > groupedDetails = new HashMap<>();
    /**
     * View of each field marked isOperate, keyed by field id, filled by registerOperate.
     */
    private Map<String , FieldView> fieldViews = new HashMap<>();
    /**
     * Operand field id to the fields that list it in getOperateOn; indexOperateOn keeps each
     * dependent field at most once per operand.
     */
    private Map<String , List<FormDetails>> formulaGroups = new HashMap<>();
    private Gson gson = new Gson();


    /**
     * Redraws a tag field from scratch and saves the tag list under tagKey before drawing. Each
     * tag gets a remove icon that is shown only when actionAllowed. An empty or null list shows a
     * single placeholder text instead.
     */
    final void showTagList(List<KeyValue> tags, FlowLayout layout, boolean actionAllowed, String tagKey, LinkedHashMap<String, Object> formData) {
        // Clearing first means a repeated call replaces the chips instead of adding more.
        layout.removeAllViews();
        List<KeyValue> list = new ArrayList<>();
        formData.put(tagKey, tags);
        saveDraft(keyPrefix + tagKey, new Draft(true, tags), tagKey, formValues);
        if (tags != null && tags.size() > 0) {
            // The loop runs over a copy, so the listener changing tags later does not disturb this
            // pass.
            list.addAll(tags);
            for (KeyValue data : list) {
                View listView = LayoutInflater.from(activity).inflate(R.layout.item_tag_listing, null);
                ((TextView) listView.findViewById(R.id.tv_geo_title)).setText(data.getValue());
                if (actionAllowed)
                    listView.findViewById(R.id.iv_remove_geo).setVisibility(View.VISIBLE);
                else
                    listView.findViewById(R.id.iv_remove_geo).setVisibility(View.GONE);

                layout.addView(listView);

                // Each chip's listener gets the live tags list and its own KeyValue, so removing a
                // tag can work on the current list and redraw this layout.
                listView.findViewById(R.id.iv_remove_geo).setOnClickListener(new DetachClickListener(this, tags, data, layout, actionAllowed, tagKey, formData));
            }
        } else {
            // Empty list: editable fields show the blank-data prompt and read-only fields show the
            // no-data text.
            TextView textUi = new FontTextView(activity);
            if (actionAllowed)
                textUi.setText(AppUtils.localize(activity, activity.getResources().getString(R.string.blank_data)));
            else
                textUi.setText(AppUtils.localize(activity, activity.getResources().getString(R.string.no_data)));
            textUi.setTextColor(activity.getResources().getColor(R.color.caldroid_darker_gray));
            textUi.setGravity(Gravity.CENTER);
            textUi.setPadding(10, 10, 10, 10);
            textUi.setTextSize(14);
            // Height is 40 density-independent units turned into pixels; at density 2.0 this is
            // (int) 80.0 = 80 px.
            textUi.setLayoutParams(new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT,
                    (int) ((40) * (activity.getResources().getDisplayMetrics().density))));
            layout.addView(textUi);
        }
    }

    /**
     * Asks the user to confirm, then empties the image list of field id. The list is cleared in
     * place, redrawn and saved as an empty draft. It needs data.get(id) to be a
     * List<MulImageData>; addPictureField always puts one for its field.
     */
    private void confirmDeleteList(String id, boolean editable, LinkedHashMap<String, Object> data) {

        ResultListener resultListener = new ResultListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onStop() {
                // Cleared in place rather than replaced, so any other holder of this list instance
                // sees it empty too.
                List<MulImageData> dataList = (List<MulImageData>)data.get(id);
                dataList.clear();
                data.put(id , dataList);
                renderUploadedImages(dataList , editable , id , data);
                saveDraft(keyPrefix + id, new Draft(dataList, true), id, data);

            }
        };
        DialogFragment confirmWithLabel = ConfirmDialog.createConfirmWithLabel(resultListener, AppUtils.localize(activity, (activity.getResources().getString(R.string.are_sure))), AppUtils.localize(activity, activity.getResources().getString(R.string.delete_confirm)), null);
        confirmWithLabel.a(activity.getSupportFragmentManager(), AppUtils.localize(activity, activity.getResources().getString(R.string.confirm)));
    }

    /**
     * Redraws the thumbnails of field id inside the root view found in fieldViews2. Each image
     * loads from its local uri if set, else from its url. A non-empty list hides the add container
     * and shows the reference row and the clear button. An empty list does the reverse.
     */
    private void renderImages(List<MulImageData> imageDatas  , boolean editable , String id ,  LinkedHashMap<String, Object> data){
        View rootView = fieldViews2.get(id);
        FontTextView clear = rootView.findViewById(R.id.tv_clear);
        RelativeLayout secondLayout = rootView.findViewById(R.id.rl_middle_container);
        final LinearLayout parentLinear = rootView.findViewById(R.id.ll_parent_images);
        LinearLayout refferLinear = rootView.findViewById(R.id.ll_reff_image);
        LinearLayout attach_image = rootView.findViewById(R.id.ll_add_image);
        parentLinear.removeAllViews();
        if (imageDatas != null && !imageDatas.isEmpty()) {
            for (MulImageData imageData : imageDatas) {
                LinearLayout.LayoutParams flp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                flp.setMargins(0, 0, 20, 0);
                View imageViewRoot = LayoutInflater.from(activity).inflate(R.layout.item_upload, null);
                final ImageView deleteImageView = imageViewRoot.findViewById(R.id.iv_delete);
                final ProgressBar progressBar = imageViewRoot.findViewById(R.id.progressbar);
                ImageView imageView = imageViewRoot.findViewById(R.id.iv_uploaded_file);
                RelativeLayout relativeLayout = imageViewRoot.findViewById(R.id.rl_upload_image);
                // Editable and read-only fields get different border colors from headerColor.
                relativeLayout.setBackground(AppUtils.borderDrawable(headerColor(editable)));
                deleteImageView.setColorFilter(Color.parseColor("#FF0000"));
                if (imageData.getUri() != null)
                    Picasso.with(activity).load(imageData.getUri()).into(imageView);
                else if (imageData.getUrl() != null){
                    Picasso.with(activity).load(imageData.getUrl()).into(imageView);
                }
                // Deletes one image by rebuilding the field's list without it. An entry is
                // compared by url when it has one, otherwise by uri. With entries A(url u1) and
                // B(url u2), deleting B leaves [A]. The new list is stored, saved and redrawn.
                deleteImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (data.get(imageData.getId()) != null){
                            List<MulImageData> list2 = (List<MulImageData>)data.get(imageData.getId());
                            if (list2 != null && !list2.isEmpty()){
                                List<MulImageData> listData = new ArrayList<>();
                                for (MulImageData mulImageData : list2){
                                    if (mulImageData.getUrl() != null){
                                        if (!mulImageData.getUrl().equals(imageData.getUrl())) listData.add(mulImageData);
                                    }
                                    else if (mulImageData.getUri() != null){
                                        if (!mulImageData.getUri().equals(imageData.getUri())) listData.add(mulImageData);

                                    }
                                }
                                data.put(imageData.getId() , listData);
                                saveDraft(keyPrefix + imageData.getId(), new Draft(listData, true), imageData.getId(), data);
                                renderImages(listData , editable , id , data);
                            }
                        }
                    }
                });
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openImage(imageData);
                    }
                });
                // Buttons are shown first and hidden again below for read-only fields, so the
                // final state depends only on editable.
                clear.setVisibility(View.VISIBLE);
                refferLinear.setVisibility(View.VISIBLE);
                if (!editable) {
                    deleteImageView.setVisibility(View.GONE);
                    clear.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    attach_image.setVisibility(View.GONE);
                }
                // The empty-state container is hidden once any image is drawn.
                secondLayout.setVisibility(View.GONE);
                parentLinear.addView(imageViewRoot, flp);

            }
        } else {
            secondLayout.setVisibility(View.VISIBLE);
            refferLinear.setVisibility(View.GONE);
            clear.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the live map that validateForm fills, field id to JSON rows, not a copy.
     */
    public HashMap<String, String> getSerializedValues() {
        return validationErrors;
    }

    @Override
    public void onImageCaptured(MulImageData data, Intent photoUri) {
        String filePath = photoUri.getStringExtra("filePath");
        if (filePath != null) {
            data.setUri(Uri.fromFile( new File(filePath)));
            data.setSuccess(false);
            data.setPath(filePath);
            data.getFormFieldData().put(data.getId() , data);
            saveDraft(keyPrefix + data.getId(), new Draft(data), data.getId(), data.getFormFieldData());
        }
        View layout = fieldViews2.get(data.getId());
        ImageView imageView = layout.findViewById(R.id.iv_record);

        imageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_stop_red));

    }

    /**
     * Scales and saves the picked image, then stores it by field type. picture and
     * picture_with_geo hold one MulImageData as the value and update their preview images. All
     * other types append to the field's list; for example, a list of two images becomes three,
     * which is saved and redrawn through renderImages.
     */
    @Override
    public void onImageUriCaptured(MulImageData data, Uri photoUri) {
        Uri saveScaledImage = ImageUtils.saveScaledImage(photoUri, activity, data);
        data.setUri(saveScaledImage);
        data.setPath(ImageUtils.getLastPhotoPath());
        // Action type is set to 2 for every image that comes in this way.
        data.setActionType(2);
        View view = fieldViews2.get(data.getId());
        if (data.getType().equals("picture") || data.getType().equals("picture_with_geo")) {
            ImageView iVPicture = view.findViewById(R.id.iv_picture);
            ImageView iVSign = view.findViewById(R.id.iv_picture_fake);
            RelativeLayout sign_layout = view.findViewById(R.id.rl_middle_container);
            iVPicture.setVisibility(View.VISIBLE);
            FontTextView clear = view.findViewById(R.id.tv_clear);
            iVSign.setVisibility(View.VISIBLE);
            data.getFormFieldData().put(data.getId() , data);
            clear.setVisibility(View.VISIBLE);
            sign_layout.setVisibility(View.GONE);
            // Layouts with an iv_sign_fake view get the plain image; the rest get the rounded
            // transformation.
            if (view.findViewById(R.id.iv_sign_fake)!=null)
            {
                Picasso.with(activity).load(saveScaledImage).into(iVPicture);
                Picasso.with(activity).load(saveScaledImage).into(iVSign);
            }
            else {

                Picasso.with(activity).load(saveScaledImage).b()
                        .a()
                        .transform(new RoundedBitmapTransformation(300, 1)).into(iVPicture);
                Picasso.with(activity).load(saveScaledImage).b()
                        .a()
                        .transform(new RoundedBitmapTransformation(300, 1)).into(iVSign);

            }

            saveDraft(keyPrefix + data.getId(), new Draft(data), data.getId(), data.getFormFieldData());
        } else {
            // Builds a new list instead of adding to the stored one, then puts it back under the
            // same id so the map holds the updated list.
            List<MulImageData> dataList = new ArrayList<>();
            if (data.getFormFieldData()!=null && data.getFormFieldData().get(data.getId()) != null){
                List<MulImageData> list = (List<MulImageData>)data.getFormFieldData().get(data.getId());
                if (list != null && !list.isEmpty())
                    dataList.addAll(list);
            }
            dataList.add(data);
            data.getFormFieldData().put(data.getId() , dataList);
            saveDraft(keyPrefix + data.getId(), new Draft(dataList, true), data.getId(), data.getFormFieldData());
            RelativeLayout secondLayout = view.findViewById(R.id.rl_middle_container);
            LinearLayout refferLinear = view.findViewById(R.id.ll_reff_image);
            FontTextView clear = view.findViewById(R.id.tv_clear);
            clear.setVisibility(View.VISIBLE);

            secondLayout.setVisibility(View.GONE);
            refferLinear.setVisibility(View.VISIBLE);
            renderImages(dataList , editable , data.getId() , data.getFormFieldData());
        }
    }

    @Override
    public void onImageRemoved(final MulImageData data) {
        showProgress();
        if (retryDialog != null) {
            retryDialog.G0();
            retryDialog = null;
        }

        ResultListener resultListener = new ResultListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onStop() {
                if (data != null && data.getUri() != null) {
                    hideProgress();
                    ImageUtils.attachFile(activity, self, data, draftId);
                }
            }
        };
        retryDialog = ConfirmDialog.createConfirmWithLabel(resultListener, AppUtils.localize(activity, activity.getResources().getString(R.string.uploading_failed)), AppUtils.localize(activity, activity.getResources().getString(R.string.uploading_again)), AppUtils.localize(activity, activity.getResources().getString(R.string.retry)));
        retryDialog.a(activity.getSupportFragmentManager(), AppUtils.localize(activity, activity.getResources().getString(R.string.confirm)));
    }

    // Serializes the rows of nested forms and walks conditional sub-forms; stops at the first failing row.
    private boolean validateForm(List<FormDetails> formDetails) {
        boolean flag = true;
        for (FormDetails details : formDetails) {
            if (!flag) break;
            if (flag && details.getType().equals("form")
                    || details.getType().equals("form_table") ) {
                // Rows come from groupedDetails, so a nested form with no entry there has no rows
                // and still passes.
                LinkedHashMap<String, List<FormDetails>> listMap =  groupedDetails.get(details.getId());
                List<HashMap<String, String>> hashMaps = new ArrayList<>();
                Iterator<Map.Entry<String, List<FormDetails>>> iterator = null;
                if (listMap!=null && !listMap.isEmpty()){
                    iterator = listMap.entrySet().iterator();
                    while (iterator.hasNext()){
                        List<FormDetails> list = iterator.next().getValue();
                        HashMap<String, String > keyValues = new HashMap<>();
                        flag = collectValues(list, keyValues, details);
                        if (!flag){
                            break;
                        }
                        else
                            hashMaps.add(keyValues);
                    }
                }
                if (flag) {
                    if (!hashMaps.isEmpty())
                        validationErrors.put(details.getId(), gson.toJson(hashMaps));
                }
            } else if (flag && details.getType().equals("list")) {
                if (details.getConditions()!= null && !details.getConditions().isEmpty()){
                  Iterator<Map.Entry<String, List<FormDetails>>> entryIterator = details.getConditions().entrySet().iterator();
                    while (entryIterator.hasNext()){
                        List<FormDetails> list = entryIterator.next().getValue();
                        flag = validateForm(list);
                        if (!flag)
                            break;
                    }
                }
            }

            else if (details.getType().equals("list_data") && details.getConditions() != null && !details.getConditions().isEmpty()){
                Iterator<Map.Entry<String, List<FormDetails>>> entryIterator = details.getConditions().entrySet().iterator();
                while (entryIterator.hasNext()){
                    List<FormDetails> list = entryIterator.next().getValue();
                    flag = validateForm(list);
                    if (!flag)
                        break;
                }
            }

        }
        return flag;
    }

    /**
     * Adds details to the group of every operand id it lists in getOperateOn, without duplicates.
     * For example, a field total with operands [a, b] gives a→[total] and b→[total]; a second call
     * leaves both lists unchanged because ids are compared.
     */
    private void indexOperateOn(FormDetails details) {
        if (details.getOperateOn() != null && !details.getOperateOn().isEmpty()) {
            Iterator<String> operatorIterator = details.getOperateOn().iterator();
            while (operatorIterator.hasNext()) {
                String key = operatorIterator.next();
                List<FormDetails> list = formulaGroups.get(key);
                if (list == null) {
                    list = new ArrayList<>();
                    formulaGroups.put(key, list);
                    list.add(details);
                } else {
                    boolean flag = false;
                    for (FormDetails details1 : list) {
                        if (details1.getId().equals(details.getId())){
                            flag = true;
                            break;
                        }
                    }
                    if (!flag)
                        list.add(details);
                }
            }
        }
    }

    /**
     * Only fields marked isOperate get their view remembered and their operands indexed; other
     * fields are ignored.
     */
    private void registerOperate(FormDetails details, FieldView fieldView) {
        if (details.isOperate()) {
            fieldViews.put(details.getId(), fieldView);
            indexOperateOn(details);
        }
    }
    /**
     * Adds a document/picture list field to rootLayout and puts a List<MulImageData> under its id
     * in formData in every case. The source is the server value or list first, then a saved draft.
     * A draft entry is kept only if hasAttachment passes. Its content uri is rebuilt through
     * FileProvider when its local file still exists. With no images, the add container stays
     * visible for editing.
     */
    private void addPictureField(LinearLayout rootLayout, LinkedHashMap<String, Object> formData, FormDetails formDetail, boolean actionAllowed) {
        View layout = LayoutInflater.from(activity).inflate(R.layout.form_detail_multi_picture_support, null);

        RelativeLayout iv_record = layout.findViewById(R.id.rl_picture_view);
        ImageView iv_camera = layout.findViewById(R.id.iv_camera);
        TextView tv_record_gps_tracker = layout.findViewById(R.id.tv_center_text);
        TextView tv_add_image_reff = layout.findViewById(R.id.tv_add_image_reff);
        FontTextView tv_clear = layout.findViewById(R.id.tv_clear);
        ImageView iv_add_image = layout.findViewById(R.id.iv_add_document);
        FontTextView left_title = layout.findViewById(R.id.tv_left_title);
        RelativeLayout secondLayout = layout.findViewById(R.id.rl_middle_container);

        tv_clear.setVisibility(View.GONE);
        // Registered before anything is rendered, because renderUploadedImages and the image
        // callbacks look the view up by id.
        fieldViews2.put(formDetail.getId(), layout);
        left_title.setText(resolveLabel(formDetail.getTitle(), formDetail.isO()));
        iv_record.setBackground(AppUtils.borderDrawable(headerColor(actionAllowed)));
        tv_clear.setTextColor(Color.parseColor(headerColor(actionAllowed)));
        iv_camera.setImageResource(R.drawable.icon_flies);
        iv_camera.setColorFilter(Color.parseColor(headerColor(actionAllowed)));
        iv_add_image.setColorFilter(Color.parseColor(headerColor(actionAllowed)));
        tv_record_gps_tracker.setText(AppUtils.localize(activity, activity.getResources().getString(R.string.add_doc)));
        tv_add_image_reff.setText(AppUtils.localize(activity, activity.getResources().getString(R.string.add_doc)));
        tv_record_gps_tracker.setTextColor(Color.parseColor(headerColor(actionAllowed)));
        // Draft restore runs only when the server sent neither a value nor an image list.
        if (formDetail.getValue() == null && (formDetail.getMulImageDataList() == null || formDetail.getMulImageDataList().isEmpty()) ){

            if (drafts.get(keyPrefix + formDetail.getId()) != null){
                Draft draft = drafts.get(keyPrefix + formDetail.getId());
                List<MulImageData> list1 = draft.getMulImageDataList();
                if (list1 != null){
                    List<MulImageData> imageData = new ArrayList<>();
                    for (MulImageData data : list1){
                        if (hasAttachment(data)){

                            if (data.getPath() != null){
                                File file = new File(data.getPath());
                                if (file.exists()){
                                    // Uris are rebuilt from the saved path, since only the path is
                                    // checked here; files that no longer exist keep whatever uri
                                    // the draft held.
                                    data.setUri(FileProvider.getUriForFile(activity,
                                            "com.melromex.trackwick.provider",
                                            file));
                                }
                            }
                            imageData.add(data);

                        }
                    }

                    formDetail.setMulImageDataList(imageData);
                }
            }
        }

        // Checked again after the draft step, because that step may have filled the image list.
        if ( formDetail.getValue() == null &&  ( formDetail.getMulImageDataList() == null ||  formDetail.getMulImageDataList().isEmpty())  ) {

            List<MulImageData> imageDataList = new ArrayList<>();
            formData.put(formDetail.getId(), imageDataList);


        } else{
            List<MulImageData> imageDataList = new ArrayList<>();
            if ( formDetail.getMulImageDataList() != null && !formDetail.getMulImageDataList().isEmpty()) {
                if (formDetail.getMulImageDataList() != null) {
                    imageDataList.addAll(formDetail.getMulImageDataList());
                }
            }
            else if (formDetail.getValue() != null) {
                // A server value is read as a JSON array of URL strings. For example, ["u1","u2"]
                // gives two entries with those urls, the field's id and type, and its image size.
                List<String> urls = gson.fromJson(formDetail.getValue(), new TypeToken<List<String>>() {
                }.b());
                if (urls!=null) {

                    for (String s : urls) {
                        imageDataList.add(new MulImageData(formDetail.getId(), formDetail.getType(),
                                null, null, s,
                                true, "PDF", 1, formDetail.getImgWidth(), formDetail.getImgHeight()));
                    }
                }
            }
            formData.put(formDetail.getId(), imageDataList);

            renderUploadedImages(imageDataList , actionAllowed , formDetail.getId(), formData);
        }
        // The add icon and the empty container both open the picker with the same field and data
        // map.
        iv_add_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchMediaPicker(formDetail, actionAllowed, formData);
            }
        });
        secondLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchMediaPicker(formDetail, actionAllowed, formData)  ;
            }
        });
        tv_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDeleteList(formDetail.getId()  , actionAllowed , formData);

            }
        });

        // Read-only fields hide the add container, so no picker can be opened from it.
        if (!actionAllowed){
            secondLayout.setVisibility(View.GONE);
        }

        rootLayout.addView(layout);
    }
    /**
     * Rebuilds a header row with one bold, single-line cell per header title, each fixed at 300 px
     * wide and cut off with an ellipsis. When editable is set, one more Actions cell follows. A
     * null or empty header list leaves the row empty.
     */
    private void addReportHeader(LinearLayout headerRow, List<FormDetails> headers) {
        headerRow.removeAllViews();
        headerRow.setEnabled(false);
        if (headers != null && !headers.isEmpty()) {
            // Both gradient colors are the same, so the gradient gives a flat fill; with the 1 px
            // black stroke it outlines each cell. One drawable instance is shared by every cell.
            int[] backgroundColors = new int[]{-1, -1};
            GradientDrawable backgroundGradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    backgroundColors);
            backgroundGradient.setCornerRadius(0f);
            backgroundGradient.setStroke(1, Color.BLACK);
            LayoutInflater layoutInflater = (LayoutInflater) activity.getApplicationContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            TextView textView;
            for (FormDetails detail : headers) {
                textView = (TextView) layoutInflater.inflate(R.layout.report_item, null);
                textView.setTextColor(Color.BLACK);
                textView.setBackground(backgroundGradient);
                textView.setText(detail.getTitle());
                textView.setPadding(12, 20, 12, 20);
                textView.setMinWidth(300);
                textView.setMaxWidth(300);
                textView.setMaxLines(1);
                textView.setEllipsize(TextUtils.TruncateAt.END);
                textView.setTypeface(null, Typeface.BOLD);
                textView.setGravity(Gravity.CENTER);
                headerRow.addView(textView, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.MATCH_PARENT
                ));
            }
            if (editable) {
                textView = (TextView) layoutInflater.inflate(R.layout.report_item, null);
                textView.setTextColor(Color.BLACK);
                textView.setBackground(backgroundGradient);
                textView.setText("Actions");
                textView.setPadding(12, 20, 12, 20);
                textView.setMinWidth(300);
                textView.setMaxWidth(300);
                textView.setMaxLines(1);
                textView.setEllipsize(TextUtils.TruncateAt.END);
                textView.setTypeface(null, Typeface.BOLD);
                textView.setGravity(Gravity.CENTER);
                headerRow.addView(textView, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.MATCH_PARENT
                ));
            }
        }

    }
    /**
     * Saves a checkbox state as the string draft "true" or "false" under keyPrefix plus
     * componentId, writing into formValues.
     */
    private class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
        String componentId;

        CheckedChangeListener(String componentId) {
            this.componentId = componentId;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            saveDraft(keyPrefix + componentId, new Draft(isChecked ? "true" : "false"), componentId, formValues);
        }
    }
}
