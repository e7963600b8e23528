/*
 * Builds Android views for dynamic form fields and writes each value the user enters into a shared
 * ordered map of form values, saving a draft for every change under keyPrefix plus the field id.
 * The helpers cover the follow-up block, date, time and rating pickers, tag lists, and lists of
 * uploaded files; each one keeps its views, the values map and the drafts in step. Image,
 * document, video, audio and signature input is handed to the hosting activity or to
 * MediaCaptureHandler, with this renderer passed as the callback. Delete and clear actions always
 * ask through ConfirmDialog first and change the map only after confirmation. The map passed in
 * must already hold the value types each helper casts to: a MulImageData for single media fields
 * and a List of MulImageData for file lists.
 */
package com.melromex.helper;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.melromex.BaseActivity;
import com.melromex.CustomerDetailActivity;
import com.melromex.LeadDetailActivity;
import com.melromex.WorkflowEntityDetailActivity;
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
import com.melromex.model.FollowUp;
import com.melromex.model.FormDetails;
import com.melromex.model.MulImageData;
import com.melromex.trackwick.R;
import com.melromex.views.FontBoldTextView;
import com.melromex.views.FontEditTextView;
import com.melromex.views.FontTextView;
import com.melromex.views.ToastHelper;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apmem.tools.layouts.FlowLayout;

/**
 * Renders dynamic form field views and keeps the entered values in a form values map.
 */
public class FormFieldRenderer implements StringListCallback, ImagePickCallback, KeyValuesCallback,
        FormDetailsCallback, ImageListCallback {

    /**
     * Host activity that inflates views, shows dialogs and receives media requests; the four
     * detail-activity types are checked against it at run time.
     */
    FragmentActivity activity;

    private boolean IS_MULTI_FILE;
    TrackApplication app;
    /**
     * Passed to media pickers as the callback object, so picked or captured results come back to
     * this instance through its callback interfaces.
     */
    FormFieldRenderer self;

    /**
     * Working copy of follow-up input, rebuilt each time the follow-up view is built; the
     * listeners write into it, not into the FollowUp that was passed in.
     */
    FollowUp _followUp;
    /**
     * The single dialog behind showRatingDialog; it is created once and reused, so only one rating
     * dialog can be open at a time.
     */
    private Dialog errorDialog;
    /**
     * Rating currently chosen in the open rating dialog; renderRatingStars sets it and the Select
     * button reads it.
     */
    private String keyValue;

    /** Field views by field id */
    Map<String, View> fieldViews2 = new HashMap<>();

    /**
     * Public map of drafts keyed by string; it is public so other classes can read it.
     */
    public Map<String, Draft> drafts = new HashMap<>();

    /** Current form values map */
    LinkedHashMap<String, Object> formValues;

    /**
     * Prefix joined to a field id to form every draft key, e.g. prefix "job1_" and field "f7" give
     * "job1_f7".
     */
    String keyPrefix;


    /**
     * Adds a follow-up block only when followUp is non-null and enabled; in every case the
     * container passed in is returned, not the inflated block.
     */
    private View buildFollowUpView(LinearLayout fieldViewsContainer, boolean canEdit, FollowUp followUp, LinkedHashMap<String, Object> formValues) {

        if (followUp != null && followUp.getEnable() != null && followUp.getEnable()) {
            _followUp = new FollowUp();
            View followUpView = LayoutInflater.from(activity).inflate(R.layout.follow_up_view, null);
            CheckBox cbFollowUp = followUpView.findViewById(R.id.cb_follow_up);
            RelativeLayout rlFollowDate = followUpView.findViewById(R.id.rl_follow_date);
            FontTextView tvFollowDate = followUpView.findViewById(R.id.tv_follow_date);
            FontEditTextView etFollowComment = followUpView.findViewById(R.id.et_follow_comment);
            NestedScrollView nsvFollow = followUpView.findViewById(R.id.nsv_follow_up);
            FontTextView tvFollowUp = followUpView.findViewById(R.id.tv_follow_up_comment);
            ImageView ivDate = followUpView.findViewById(R.id.iv_date);
            LinearLayout llContainer = followUpView.findViewById(R.id.ll_container);
            // Date box, comment box, date icon and comment scroll view all take the same colour,
            // which depends on whether the form is editable.
            rlFollowDate.setBackground(AppUtils.createBackground(headerColor(canEdit)));

            etFollowComment.setBackground(AppUtils.createBackground(headerColor(canEdit)));
            ivDate.setColorFilter(Color.parseColor(headerColor(canEdit)));
            nsvFollow.setBackground(AppUtils.createBackground(headerColor(canEdit)));

            // This listener is registered before setChecked(true) further down, so restoring a
            // saved date also fires it, which enables _followUp and shows the container.
            cbFollowUp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (_followUp != null) {
                        _followUp.setEnable(isChecked);
                    }
                    if (isChecked)
                        llContainer.setVisibility(View.VISIBLE);
                    else
                        llContainer.setVisibility(View.GONE);
                }
            });

            rlFollowDate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The picker starts from the newly picked date if there is one, then from the
                    // saved follow-up date, and falls back to now.
                    Calendar calendar = Calendar.getInstance();
                    if (_followUp.getDate() != null) {
                        calendar.setTimeInMillis(_followUp.getDate());
                    } else if (followUp.getDate() != null) {
                        calendar.setTimeInMillis(followUp.getDate());
                    }
                    // Passing no key means the picked value is not stored under a field id;
                    // isRestrict true blocks dates before today.
                    showDatePicker(tvFollowDate, null, calendar, "date_time", true, formValues,null, null);

                }
            });

            etFollowComment.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Each keystroke replaces the whole comment on the working copy, so it always
                    // holds the full current text.
                    _followUp.setComment(s.toString());
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });


            // A saved date puts the block in review mode: the date is shown in black, the edit box
            // is hidden and any saved comment is shown in a scrolling read-only view.
            if (followUp.getDate() != null) {
                tvFollowDate.setText(DateFormats.dateTimeFormat.format(followUp.getDate()));
                tvFollowDate.setTextColor(Color.BLACK);
                cbFollowUp.setChecked(true);
                etFollowComment.setVisibility(View.GONE);
                if (AppUtils.isNotEmpty(followUp.getComment())) {
                    nsvFollow.setVisibility(View.VISIBLE);
                    tvFollowUp.setText(followUp.getComment());
                    tvFollowUp.setMovementMethod(new ScrollingMovementMethod());
                } else {
                    nsvFollow.setVisibility(View.GONE);
                }
            } else {
                nsvFollow.setVisibility(View.GONE);
                etFollowComment.setVisibility(View.VISIBLE);
            }

            // In read-only mode every control is disabled, and the edit box is also hidden when
            // there is no saved comment to show.
            if (!canEdit) {
                rlFollowDate.setEnabled(false);
                etFollowComment.setEnabled(false);
                cbFollowUp.setEnabled(false);
                tvFollowUp.setEnabled(false);
                if (!AppUtils.isNotEmpty(followUp.getComment())) {
                    etFollowComment.setVisibility(View.GONE);
                }
            }

            fieldViewsContainer.addView(followUpView);
        }

        return fieldViewsContainer;

    }


    /**
     * Sends a media field to the right picker based on its type; "pictures", "DOC" and "VIDEO"
     * build a new MulImageData, and every other type reuses the one already stored in formValues.
     */
    private void launchMediaPicker(FormDetails formData, boolean canEdit, LinkedHashMap<String, Object> formValues) {
        String dataId = formData.getId();
        String dataType = formData.getType();

        // The match on "pictures" is case-sensitive, while "DOC" and "VIDEO" below ignore case.
        if (dataType.equals("pictures")) {
            // A new MulImageData tagged IMAGE, with the field's target width and height, carries
            // the whole values map so the callback can update it.
            MulImageData imageData = new MulImageData(dataId, dataType, null, null, null, false, "IMAGE", 0, formData.getImgWidth(), formData.getImgHeight());
            imageData.setFileType("IMAGE");
            imageData.setFormFieldData(formValues);

            // Gallery-enabled fields open the host activity's capture dialog; an activity of any
            // other type gets no dialog and nothing happens.
            if (formData.isGallery()) {
                if (activity instanceof BaseActivity) {
                    ((BaseActivity) activity).showImageCaptureDialogWithData(false, true, self, false, imageData);
                } else if (activity instanceof CustomerDetailActivity) {
                    ((CustomerDetailActivity) activity).showImageCaptureDialogWithData(false, true, self, false, imageData);
                } else if (activity instanceof LeadDetailActivity) {
                    ((LeadDetailActivity) activity).showImageCaptureDialogWithData(false, true, self, false, imageData);
                } else if (activity instanceof WorkflowEntityDetailActivity) {
                    ((WorkflowEntityDetailActivity) activity)
                            .showImagePickerWithData(false, true, self, false, imageData);
                }
            } else {
                // Without gallery access the camera is opened directly.
                MediaCaptureHandler.createWithMedia(activity, self, imageData).capturePhoto();
            }

        } else if (dataType.equalsIgnoreCase("DOC")) {
            MulImageData imageData = new MulImageData(dataId, dataType, null, null, null, false, "PDF", 0, formData.getImgWidth(), formData.getImgHeight());
            imageData.setFileType("PDF");
            imageData.setFormFieldData(formValues);

            String[] mimeTypes = {"application/pdf"};
            // The document picker accepts only PDF files; 23 is the request code passed with this
            // pick.
            MediaCaptureHandler.createWithMedia(activity, self, imageData).openFilePicker(mimeTypes, 23);
        } else if (dataType.equalsIgnoreCase("VIDEO")) {
            // This constructor also takes the field's byte limit, which the other media types do
            // not pass.
            MulImageData imageData = new MulImageData(dataId, dataType, null, null, null, false, "VIDEO", 0, formData.getImgWidth(), formData.getImgHeight(), formData.getMaxBytes());
            imageData.setFileType("VIDEO");
            imageData.setFormFieldData(formValues);

            String[] mimeTypes = {"video/mp4"};
            // The field's own list of MIME types replaces the mp4 default when it has at least one
            // entry.
            if (formData.getMimes() != null && !formData.getMimes().isEmpty()) {
                mimeTypes = formData.getMimes().toArray(new String[]{});
            }
            // Video picks use request code 25, which keeps them apart from the PDF picks above.
            MediaCaptureHandler.createWithMedia(activity, self, imageData).openFilePicker(mimeTypes, 25);
        } else {
            // Requires a MulImageData already stored under the field id; the cast fails on any
            // other type, and a missing entry fails at the next line.
            MulImageData imageData = (MulImageData) formValues.get(dataId);
            // The editable flag is copied onto the stored data before any picker opens.
            imageData.setUpdate(canEdit);
            imageData.setFormFieldData(formValues);
            // A type that is not picture, sound or signature only has the flag and map set here,
            // and no picker opens.
            if (dataType.equals("picture")) {
                imageData.setFileType("IMAGE");
                if (formData.isGallery()) {
                    if (activity instanceof BaseActivity) {
                        ((BaseActivity) activity).showImageCaptureDialogWithData(false, true, self, false, imageData);
                    } else if (activity instanceof CustomerDetailActivity) {
                        ((CustomerDetailActivity) activity).showImageCaptureDialogWithData(false, true, self, false, imageData);
                    } else if (activity instanceof LeadDetailActivity) {
                        ((LeadDetailActivity) activity).showImageCaptureDialogWithData(false, true, self, false, imageData);
                    } else if (activity instanceof WorkflowEntityDetailActivity) {
                        ((WorkflowEntityDetailActivity) activity)
                                .showImagePickerWithData(false, true, self, false, imageData);
                    }
                } else {
                    MediaCaptureHandler.createWithMedia(activity, self, imageData).capturePhoto();
                }
            } else if (dataType.equals("sound")) {
                imageData.setFileType("AUDIO");
                MediaCaptureHandler.createWithMedia(activity, self, imageData).startAudioRecording();
            } else if (dataType.equals("signature")) {
                imageData.setFileType("IMAGE");
                MediaCaptureHandler.createWithMedia(activity, self, imageData).launchSignatureCapture();
            }
        }
    }


    /**
     * Opens a date picker starting at the given calendar, otherwise at the Long time stored under
     * keys, otherwise at now; the chosen date is handled by DateSetHandler.
     */
    private void showDatePicker(FontTextView textView, String keys, Calendar calendar, final String dateTime, boolean isRestrict, final LinkedHashMap<String, Object> formValues, FormDetails formField, Map<String, FormDetails> fieldsViews) {
        Calendar c = Calendar.getInstance();
        int mYear;
        int mMonth;
        int mDay;

        if (calendar != null) {
            // The caller's Calendar object itself is used here, so DateSetHandler receives that
            // same instance.
            c = calendar;
        } else if (keys != null) {
            Object date = formValues.get(keys);
            // Only a Long counts as a stored date; any other value leaves the picker on the
            // current date.
            if (date != null && date instanceof Long) {
                c.setTime(new Date((Long) date));

            }
        }

        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);

        // DateSetHandler gets the mode string, the calendar, the target view, the key, the field
        // and the values map, so the rest of the selection is handled there.
        DatePickerDialog datePickerDialog = new DatePickerDialog(activity, new DateSetHandler(this, dateTime, c, textView, keys, formField, fieldsViews, formValues), mYear, mMonth, mDay);
        datePickerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // With isRestrict the earliest date allowed is now, so days before today cannot be picked.
        if (isRestrict) {
            datePickerDialog.getDatePicker().setMinDate(Calendar.getInstance().getTimeInMillis());
        }
        datePickerDialog.setTitle("");
        datePickerDialog.show();
    }

    /**
     * Opens a 12-hour time picker starting at the calendar's time, or at now; the chosen time is
     * stored as epoch milliseconds.
     */
    private void showTimePicker(final FontTextView textView, final String keys, Calendar calendar, final LinkedHashMap<String, Object> formValues) {
        final Calendar c = Calendar.getInstance();
        int hour;
        int minute;

        if (calendar != null) {
            // The time is copied into a new Calendar, so the caller's calendar is never changed.
            c.setTimeInMillis(calendar.getTimeInMillis());
        }
        hour = c.get(Calendar.HOUR_OF_DAY);
        minute = c.get(Calendar.MINUTE);

        TimePickerDialog timePickerDialog = new TimePickerDialog(activity, new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // The date part of the stored value is always today, with seconds taken from the
                // moment the time is set; picking 14:30 stores today at 14:30 plus the current
                // seconds.
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
                cal.set(Calendar.MINUTE, minute);
                textView.setText(DateFormats.timeFormat.format(cal.getTime()));
                textView.setTextColor(activity.getResources().getColor(R.color.black));
                formValues.put(keys, cal.getTimeInMillis());
                // The same milliseconds go into the values map and, as text, into the draft under
                // keyPrefix plus the key.
                saveDraft(keyPrefix + keys, new Draft(String.valueOf(cal.getTimeInMillis())), keys, formValues);
            }
        }, hour, minute, false);
        timePickerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        timePickerDialog.setTitle("");
        timePickerDialog.show();

    }

    /**
     * Rating Dialog
     */
    private void showRatingDialog(final FormDetails formData, final FontTextView textView, final LinkedHashMap<String, Object> formValues) {
        // Stops a second tap from opening a rating dialog on top of the one already showing.
        if (errorDialog != null && errorDialog.isShowing()) {
            return;
        }

        if (errorDialog == null) {
            errorDialog = new Dialog(activity);
            errorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        // The layout is set again on every opening, so the stars and buttons are always new views.
        errorDialog.setContentView(R.layout.dialog_rating);
        errorDialog.show();
        // The window layout is set after show(), so the dialog fills the screen width and is only
        // as tall as its content.
        errorDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        FontBoldTextView tvTitle = errorDialog.findViewById(R.id.tv_header_title);
        FlowLayout llRatingView = errorDialog.findViewById(R.id.ll_rating_view);
        FontTextView tvRating = errorDialog.findViewById(R.id.tv_title);
        tvTitle.setText(formData.getTitle());

        errorDialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                errorDialog.dismiss();
            }
        });

        // Stars start from the value already stored for this field, or all unselected when there
        // is none.
        renderRatingStars(formData.getOptions(), llRatingView, (String) formValues.get(formData.getId()), tvRating);

        errorDialog.findViewById(R.id.btn_select).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The rating is written to the view, the map and the draft only when a star has
                // been chosen; otherwise a toast asks for one and the dialog stays open.
                if (keyValue != null) {
                    textView.setText(keyValue);
                    textView.setTextColor(Color.BLACK);
                    formValues.put(formData.getId(), keyValue);
                    saveDraft(keyPrefix + formData.getId(), new Draft(keyValue), formData.getId(), formValues);
                    errorDialog.dismiss();
                } else {
                    ToastHelper.getInstance(activity).showWithDuration(AppUtils.localize(activity, activity.getResources().getString(R.string.pl_sl_rating)), Toast.LENGTH_SHORT);
                }

            }
        });
    }

    /**
     * Render Rating stars
     */
    private void renderRatingStars(final List<String> options, final FlowLayout llRatingView, final String value, final FontTextView tvRating) {
        // Rebuilds every star on each call and sets keyValue to value, so a star tap just calls
        // this method again with the tapped option.
        llRatingView.removeAllViews();
        keyValue = value;
        boolean isShow = true;

        // Stars are selected up to and including the first option equal to value and unselected
        // after it; with options 1 to 5 and value "3", stars 1 to 3 are selected and 4 and 5 are
        // not.
        for (final String option : options) {
            View rowView = LayoutInflater.from(activity).inflate(R.layout.rating_view, null);
            ImageView ivStar = rowView.findViewById(R.id.iv_star);

            // When value matches no option, every star stays selected and the rating label is not
            // updated.
            if (value != null) {
                if (isShow) {
                    ivStar.setImageDrawable(activity.getResources().getDrawable(R.drawable.star_select));
                    if (value.equals(option)) {
                        tvRating.setText(option);
                        isShow = false;
                    }
                } else {
                    ivStar.setImageDrawable(activity.getResources().getDrawable(R.drawable.star_unselect));
                }
            } else {
                ivStar.setImageDrawable(activity.getResources().getDrawable(R.drawable.star_unselect));
            }

            ivStar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    renderRatingStars(options, llRatingView, option, tvRating);
                }
            });

            llRatingView.addView(rowView);
        }
    }


    /**
     * Render TAG data
     */
    private void renderTagList(List<String> data, FlowLayout llParentGeo, boolean isCommon, String id, LinkedHashMap<String, Object> formValues) {

        // The list is written to the values map and the draft before any view is built, so an
        // empty or null list is saved too.
        llParentGeo.removeAllViews();
        List<String> geoList = new ArrayList<>();
        formValues.put(id, data);
        saveDraft(keyPrefix + id, new Draft(data), id, formValues);
        // Rows are built from a copy, so the loop never walks the list that remove handlers
        // receive.
        if (data != null && data.size() > 0) {
            geoList.addAll(data);


            for (final String geo : geoList) {
                View rowView = LayoutInflater.from(activity).inflate(R.layout.item_tag_listing, null);
                TextView tvGeoTitle = rowView.findViewById(R.id.tv_geo_title);
                tvGeoTitle.setText(geo);

                // Only the editable variant shows the remove icon on each tag.
                if (isCommon) {
                    rowView.findViewById(R.id.iv_remove_geo).setVisibility(View.VISIBLE);
                } else {
                    rowView.findViewById(R.id.iv_remove_geo).setVisibility(View.GONE);
                }

                llParentGeo.addView(rowView);

                // Each row's remove handler gets the original list, the tag text and the
                // container, so a removal can rebuild the list.
                rowView.findViewById(R.id.iv_remove_geo).setOnClickListener(new RemoveClickListener(this, data, geo, llParentGeo, isCommon, id, formValues));
            }

        } else {
            // An empty list shows a single placeholder: the blank-data text when editable, the
            // no-data text when read-only.
            TextView view = new FontTextView(activity);
            if (isCommon) {
                view.setText((AppUtils.localize(activity, activity.getResources().getString(R.string.blank_data))));
            } else {
                view.setText((AppUtils.localize(activity, activity.getResources().getString(R.string.no_data))));
            }

            view.setTextColor(activity.getResources().getColor(R.color.caldroid_darker_gray));
            view.setGravity(Gravity.CENTER);
            view.setPadding(10, 10, 10, 10);
            view.setTextSize(14);
            // The placeholder is 40 dp high, turned into pixels by screen density; a density of
            // 2.0 gives 80 pixels.
            view.setLayoutParams(new FlowLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int) (40 * activity.getResources().getDisplayMetrics().density)));
            llParentGeo.addView(view);
        }
    }


    /**
     * After confirmation, empties the list of media stored under the id, redraws it and saves the
     * empty list as a draft.
     */
    private void confirmClearList(final String id, final boolean canEdit, final LinkedHashMap<String, Object> formValues) {
        ResultListener resultListener = new ResultListener() {
            @Override
            public void onStart() {
                //do nothing

            }

            @Override
            public void onStop() {
                // The stored value must be a non-null List; it is emptied in place and the same
                // object is put back.
                List<MulImageData> data = (List<MulImageData>) formValues.get(id);
                data.clear();
                formValues.put(id, data);
                renderImages(data, canEdit, id, formValues);
                saveDraft(keyPrefix + id, new Draft(data, true), id, formValues);


            }
        };

        DialogFragment dialog = ConfirmDialog.createConfirmWithLabel(resultListener,
                (AppUtils.localize(activity, activity.getResources().getString(R.string.are_sure))),
                (AppUtils.localize((activity), activity.getResources().getString(R.string.delete_confirm))),
                null);
        // The dialog is shown through the activity's fragment manager, with the localized confirm
        // text as its tag.
        dialog.show(activity.getSupportFragmentManager(),(AppUtils.localize((activity), activity.getResources().getString(R.string.confirm))));

    }

    /**
     * After confirmation, clears one stored image field and puts its views back in the empty
     * state.
     */
    private void confirmClearGallery(final FontTextView tvImageName, final ImageView ivImage, final ImageView ivDelete, final RelativeLayout rlImage, final String id, final LinkedHashMap<String, Object> formValues, final ProgressBar pbProgress, final boolean isView) {
        ResultListener resultListener = new ResultListener() {
            @Override
            public void onStart() {
                //do nothing

            }

            @Override
            public void onStop() {
                // The MulImageData object stays in the map with its URI, path, URL and success
                // flag cleared, so the field can be filled again.
                MulImageData data = (MulImageData) formValues.get(id);
                data.setUri(null);
                data.setPath(null);
                data.setUrl(null);
                data.setSuccess(false);
                formValues.put(id, data);
                tvImageName.setVisibility(View.GONE);
                ivDelete.setVisibility(View.GONE);
                // In view mode the image stays visible with the default user picture; otherwise it
                // is hidden.
                if (!isView) {
                    ivImage.setVisibility(View.GONE);
                } else {
                    ivImage.setImageResource(R.drawable.default_user);
                    ivDelete.setImageResource(R.drawable.default_user);
                }
                rlImage.setVisibility(View.VISIBLE);
                pbProgress.setVisibility(View.GONE);
                // The cleared data is saved as the draft, so a reopened draft also shows the field
                // as empty.
                saveDraft(keyPrefix + id, new Draft(data), id, formValues);
            }
        };

        DialogFragment dialog = ConfirmDialog.createConfirmWithLabel(resultListener,
                (AppUtils.localize(activity, activity.getResources().getString(R.string.are_sure))),
                (AppUtils.localize(activity, activity.getResources().getString(R.string.delete_confirm))),
                null);
        dialog.show(activity.getSupportFragmentManager(),(AppUtils.localize(activity, activity.getResources().getString(R.string.confirm))));

    }

    /**
     * Asks for confirmation, then clears the image of a field
     */
    private void confirmDeleteImage(final ImageView ivImage, final ImageView ivDelete, final RelativeLayout rlImage, final FontTextView tvImageName, final String id, final LinkedHashMap<String, Object> formValues, final ProgressBar pbProgress) {
        // On confirm, the image's URI, path, URL and success flag are cleared, the image, its name
        // and delete icon are hidden, and the add area is shown again.
        ResultListener resultListener = new ResultListener() {
            @Override
            public void onStart() {
                //do nothing

            }

            @Override
            public void onStop() {
                // As in the gallery variant, the same object is kept in the map with its fields
                // cleared, not removed.
                MulImageData data = (MulImageData) formValues.get(id);
                data.setUri(null);
                data.setPath(null);
                data.setUrl(null);
                data.setSuccess(false);
                formValues.put(id, data);
                ivImage.setVisibility(View.GONE);
                tvImageName.setVisibility(View.GONE);
                ivDelete.setVisibility(View.GONE);
                rlImage.setVisibility(View.VISIBLE);
                pbProgress.setVisibility(View.GONE);
                saveDraft(keyPrefix + id, new Draft(data), id, formValues);
            }
        };

        DialogFragment dialog = ConfirmDialog.createConfirmWithLabel(resultListener,
                (AppUtils.localize(activity, activity.getResources().getString(R.string.are_sure))),
                (AppUtils.localize(activity, activity.getResources().getString(R.string.delete_confirm))),
                null);
        dialog.show(activity.getSupportFragmentManager(),(AppUtils.localize(activity, activity.getResources().getString(R.string.confirm))));
    }


    /**
     * Redraws a field's uploaded files inside the view stored for the id in fieldViews2, which
     * must already hold that view.
     */
    private void renderUploadedImages(List<MulImageData> data, boolean canEdit, String id, final LinkedHashMap<String, Object> formValues){
        View fieldView = fieldViews2.get(id);
        TextView tvClear = fieldView.findViewById(R.id.tv_clear);
        RelativeLayout rlMiddleContainer = fieldView.findViewById(R.id.rl_middle_container);
        LinearLayout llParentImages = fieldView.findViewById(R.id.ll_parent_images);
        LinearLayout llRefImage = fieldView.findViewById(R.id.ll_reff_image);
        LinearLayout llAddImage = fieldView.findViewById(R.id.ll_add_image);
        // Old rows are removed first, so redrawing after a delete never shows duplicates.
        llParentImages.removeAllViews();

        // With no files the add area is shown and the file row and Clear link are hidden.
        if (data == null || data.isEmpty()) {
            rlMiddleContainer.setVisibility(View.VISIBLE);
            llRefImage.setVisibility(View.GONE);
            tvClear.setVisibility(View.GONE);
        } else {
            for (final MulImageData uploadImageData : data) {
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // Each file tile has a 20-pixel right margin to separate it from the next.
                layoutParams.setMargins(0, 0, 20, 0);

                View rowView = LayoutInflater.from(activity).inflate(R.layout.item_upload, null);
                ImageView ivDelete = rowView.findViewById(R.id.iv_delete);
                ProgressBar progressBar = rowView.findViewById(R.id.progressbar);

                ImageView ivUploadedFile = rowView.findViewById(R.id.iv_uploaded_file);

                RelativeLayout rlUploadImage = rowView.findViewById(R.id.rl_upload_image);
                rlUploadImage.setBackground(AppUtils.createBackground(headerColor(canEdit)));
                // Only a type equal to "video", ignoring case, gets the video icon; every other
                // file gets the document icon.
                if (uploadImageData.getType() != null && uploadImageData.getType().equalsIgnoreCase("video")) {
                    ivUploadedFile.setImageResource(R.drawable.icon_video_add);
                } else {
                    ivUploadedFile.setImageResource(R.drawable.icon_doc_add);
                }
                ivDelete.setColorFilter(Color.parseColor("#FF0000"));

                ivDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A file is removed by building a new list of the other files, matched by
                        // URL when the stored file has one and by URI otherwise.
                        if (formValues.get(uploadImageData.getId()) != null) {
                            List<MulImageData> currentList = (List<MulImageData>) FormFieldRenderer.this.formValues.get(uploadImageData.getId());
                            if (currentList != null && !currentList.isEmpty()) {
                                List<MulImageData> updatedList = new ArrayList<>();
                                for (MulImageData img : currentList) {
                                    if (img.getUrl() != null) {
                                        if (!img.getUrl().equals(uploadImageData.getUrl())) {
                                            updatedList.add(img);
                                        }
                                    } else if (img.getUri() != null && !img.getUri().equals(uploadImageData.getUri())) {
                                        updatedList.add(img);
                                    }
                                }
                                // The new list replaces the stored one, is saved as a draft, and
                                // the field is redrawn from it.
                                formValues.put(uploadImageData.getId(), updatedList);
                                saveDraft(keyPrefix + uploadImageData.getId(), new Draft(updatedList, true), uploadImageData.getId(), formValues);
                                renderUploadedImages(updatedList, canEdit, id, formValues);
                            }
                        }
                    }
                });

                ivUploadedFile.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Tapping a tile passes that file's data to openFile.
                        openFile(uploadImageData);
                    }
                });

                tvClear.setVisibility(View.VISIBLE);

                llRefImage.setVisibility(View.VISIBLE);
                // A read-only form hides the delete icon, progress bar, Clear link and add button,
                // so files can only be opened.
                if (!canEdit) {
                    ivDelete.setVisibility(View.GONE);
                    tvClear.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    llAddImage.setVisibility(View.GONE);
                }
                rlMiddleContainer.setVisibility(View.GONE);

                llParentImages.addView(rowView, layoutParams);

            }


        }

    }

    /**
     * Shows a short toast of the localized string resource followed by a space and the given name.
     */
    private void showMessage(int id, String name) {
        ToastHelper.getInstance(activity).showWithDuration(AppUtils.localize(activity, activity.getResources().getString(id)) + " " + name, Toast.LENGTH_SHORT);

    }

}
