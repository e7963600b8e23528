/*
 * Builds the views for picture and video fields of a dynamic form and wires their taps to pickers,
 * viewers and clear actions. Each add method inflates a layout and records it in fieldViews2 by
 * field id. It seeds formValues under that id (one MulImageData for a picture, a list for videos).
 * When the field has no value, it restores any draft attachment found under keyPrefix plus the id,
 * then appends the view to the caller's container. The boolean b marks a field as editable; when
 * it is false, the add and clear controls are hidden. Saving runs through saveForm, which collects
 * media and, once everything is valid, reports the follow-up and last location to the listener.
 */
package com.melromex.helper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.melromex.BaseActivity;
import com.melromex.CustomerDetailActivity;
import com.melromex.LeadDetailActivity;
import com.melromex.TeamDetailActivity;
import com.melromex.WorkflowEntityDetailActivity;
import com.melromex.callbacks.FollowUpLocationCallback;
import com.melromex.callbacks.FormDetailsCallback;
import com.melromex.callbacks.ImageListCallback;
import com.melromex.callbacks.ImagePickCallback;
import com.melromex.callbacks.KeyValuesCallback;
import com.melromex.callbacks.StringListCallback;
import com.melromex.commons.AppUtils;
import com.melromex.commons.TrackApplication;
import com.melromex.dialog.ConfirmDialog;
import com.melromex.dialog.FormTableDialog;
import com.melromex.dialog.ImageViewer;
import com.melromex.dialog.ListSelectDialog;
import com.melromex.dialog.customer.VideoViewer;
import com.melromex.model.Draft;
import com.melromex.model.FollowUp;
import com.melromex.model.FormDetails;
import com.melromex.model.KeyValue;
import com.melromex.model.MulImageData;
import com.melromex.network.listener.FilterLabels;
import com.melromex.trackwick.R;
import com.melromex.views.FieldView;
import com.melromex.views.FontTextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements the picker and list callbacks so results come back to this renderer; self is the
 * object handed to MediaCaptureHandler for that purpose.
 */
public class FormFieldRenderer implements StringListCallback, ImagePickCallback, ImageListCallback, KeyValuesCallback, FormDetailsCallback {

    FragmentActivity activity;
    TrackApplication app;
    /**
     * followUp and lastLocation are only read in saveForm, where they are passed together to
     * listener.onFollowUpLocated.
     */
    FollowUp followUp;
    LinkedHashMap<String, Object> formValues;
    /**
     * Field definitions that saveForm collects media from and that allMediaReady validates.
     */
    private List<FormDetails> formDetails;
    private LinkedHashMap<String, Object> formData;
    private FormTableDialog dialog;
    private ListSelectDialog dialog2;
    private ConfirmDialog retryDialog;
    private Dialog errorDialog;
    private String draftId;
    /**
     * Draft entries keyed by keyPrefix plus field id; callers fill this map before the fields are
     * rendered, and an entry is read only when its field has neither a value nor an attachment.
     */
    public Map<String, Draft> drafts = new HashMap<>();
    private Location lastLocation;
    /**
     * Set only by the two-argument constructor; saveForm reports the located follow-up to it.
     */
    private FollowUpLocationCallback listener;
    private FilterLabels dataSource;
    /**
     * Maps each rendered picture or video field id to its inflated root view; rendering the same
     * id again replaces the earlier entry.
     */
    Map<String, View> fieldViews2 = new HashMap<>();
    /**
     * Passed to collectMedia during saveForm.
     */
    private HashMap<String, String> validationErrors = new HashMap<>();
    /**
     * When this list is non-empty, saveForm hands it to a MediaCaptureHandler instead of finishing
     * the save directly.
     */
    private List<KeyValue> geoKeyValues = new ArrayList<>();
    /**
     * allMediaReady treats an empty or null map as nothing left to validate.
     */
    Map<String, LinkedHashMap<String, List<FormDetails>>> groupedDetails = new HashMap<>();
    /**
     * Refers to this renderer so anonymous listeners and handlers can reach it where this would
     * mean the inner object.
     */
    FormFieldRenderer self;
    private Map<String, FieldView> fieldViews = new HashMap<>();
    private Map<String, String> fieldTypes = new HashMap<>();
    private Map<String, Object> computedValues = new HashMap<>();
    private Map<String, List<FormDetails>> formulaGroups = new HashMap<>();
    private Map<String, FormDetails> detailsById;
    private String pendingKey;
    private Gson gson = new Gson();
    private boolean editable;
    /**
     * Prefix joined to a field id to find its draft; if it is null, Java string concatenation
     * yields a key that starts with "null".
     */
    String keyPrefix ;

    /**
     * The context is cast to FragmentActivity, so passing any other kind of Context throws
     * ClassCastException here.
     */
    public FormFieldRenderer(Context context) {
        self = this;
        this.activity = (FragmentActivity) context;
        this.app = (TrackApplication) context.getApplicationContext();
    }

    /**
     * Same as the one-argument form but also stores the callback that saveForm reports to.
     */
    public FormFieldRenderer(Context context, FollowUpLocationCallback listener) {
        self = this;
        this.activity = (FragmentActivity) context;
        this.app = (TrackApplication) context.getApplicationContext();
        this.listener = listener;
    }


    /**
     * Renders one picture field into container and seeds formValues with its MulImageData; b is
     * the editable flag used for colors and for hiding the clear and add controls.
     */
    private void addPictureField2(LinearLayout container, LinkedHashMap<String, Object> formValues, FormDetails fd, boolean b) {

        View parentView;
        // Thumb fields use a compact layout whose extra border and camera-background views are
        // colored below.
        if (fd.isThumb()) {
            parentView = LayoutInflater.from(activity).inflate(R.layout.form_detail_picture_view_thumb, null);
        } else {
            parentView = LayoutInflater.from(activity).inflate(R.layout.form_detail_picture_view, null);

        }

        RelativeLayout rl_picture_view = parentView.findViewById(R.id.rl_picture_view);
        ImageView iv_picture = parentView.findViewById(R.id.iv_picture);
        RelativeLayout rl_middle_container = parentView.findViewById(R.id.rl_middle_container);
        FontTextView tv_center_text = parentView.findViewById(R.id.tv_center_text);
        ImageView iv_camera = parentView.findViewById(R.id.iv_camera);
        FontTextView tv_left_title = parentView.findViewById(R.id.tv_left_title);
        ImageView iv_picture_fake = parentView.findViewById(R.id.iv_picture_fake);
        ProgressBar progressbar = parentView.findViewById(R.id.progressbar);
        FontTextView tv_clear = parentView.findViewById(R.id.tv_clear);

        if (fd.isThumb()) {
            ImageView iv_camera_bg = parentView.findViewById(R.id.iv_camera_bg);
            ImageView iv_boarder = parentView.findViewById(R.id.iv_boarder);
            // With the UI background flag on, the border and camera background take the header
            // background color and the icon takes the slider color; otherwise the two are swapped
            // so the icon contrasts with its backdrop. Color.parseColor throws
            // IllegalArgumentException on a malformed color string.
            if (app.getConfig().getUi().isBg()) {
                iv_boarder.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
                iv_camera_bg.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
                iv_camera.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            } else {
                iv_boarder.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
                iv_camera_bg.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
                iv_camera.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            }
        } else {
            iv_camera.setColorFilter(Color.parseColor(headerColor(b)));
            rl_picture_view.setBackground(AppUtils.getBackgroundDrawable(headerColor(b)));
        }


        fieldViews2.put(fd.getId(), parentView);
        // Seeds an empty entry so formValues always holds a MulImageData for this id, even with no
        // image; it is replaced below when an image exists.
        MulImageData mulImageData = new MulImageData(fd.getId(), fd.getType(), null, null, null, false, "IMAGE", 0, fd.getImgWidth(), fd.getImgHeight(), fd.getMaxBytes());
        formValues.put(fd.getId(), mulImageData);


        tv_left_title.setText(resolveLabel(fd.getTitle(), fd.isO()));
        tv_clear.setTextColor(Color.parseColor(headerColor(b)));

        if (!fd.isThumb()) {
            tv_center_text.setText(AppUtils.translate(activity, activity.getResources().getString(R.string.add_photo)));
            tv_center_text.setTextColor(Color.parseColor(headerColor(b)));
        }

        // Restore the image saved in a draft when the field has no value yet
        if (fd.getValue() == null && fd.getMulImageData() == null) {
            // Draft images pass only if hasAttachment accepts them; a stored file path is turned
            // into a content URI through FileProvider so Picasso and the viewer can open it.
            if (drafts.get(keyPrefix + fd.getId()) != null) {
                MulImageData mulImageData1 = drafts.get(keyPrefix + fd.getId()).getMulImageData();
                if (hasAttachment(mulImageData1)) {
                    if (mulImageData1.getPath() != null) {
                        Uri uri = FileProvider.getUriForFile(activity, "com.melromex.trackwick.provider", new File(mulImageData1.getPath()));
                        mulImageData1.setUri(uri);
                    }
                    fd.setMulImageData(mulImageData1);
                }
            }
        }

        // Empty state: the tap-to-add area is shown and the clear action hidden; thumb layouts
        // keep iv_picture visible as the placeholder.
        if (fd.getValue() == null && fd.getMulImageData() == null) {
            progressbar.setVisibility(View.GONE);
            rl_middle_container.setVisibility(View.VISIBLE);
            if (!fd.isThumb())
                iv_picture.setVisibility(View.GONE);
            iv_picture_fake.setVisibility(View.GONE);
            tv_clear.setVisibility(View.GONE);
        } else {
            // Loaded state: the add area is hidden and both image views are shown while Picasso
            // fills them.
            progressbar.setVisibility(View.VISIBLE);
            rl_middle_container.setVisibility(View.GONE);
            iv_picture.setVisibility(View.VISIBLE);
            iv_picture_fake.setVisibility(View.VISIBLE);
            // Source priority is the attachment's URI, then its URL, then the raw field value; for
            // example, a draft image that has both a local URI and a URL is loaded from the URI.
            if (fd.getMulImageData() != null) {
                if (fd.getMulImageData().getUri() != null) {

                    if (fd.isThumb()) {
                        // Thumb layouts load the image twice, once into iv_picture and once into
                        // iv_picture_fake, each with its own rounded transformation request.
                        RequestCreator creator = Picasso.with(activity).load(fd.getMulImageData().getUri());
                        creator.b();
                        creator.a();
                        creator.transform(new RoundedBitmapTransformation(300, 1));
                        creator.into(iv_picture);

                        RequestCreator creator1 = Picasso.with(activity).load(fd.getMulImageData().getUri());
                        creator1.b();
                        creator1.a();
                        creator1.transform(new RoundedBitmapTransformation(300, 1));
                        creator1.into(iv_picture_fake);

                    } else {
                        Picasso.with(activity).load(fd.getMulImageData().getUri()).into(iv_picture);
                        Picasso.with(activity).load(fd.getMulImageData().getUri()).into(iv_picture_fake);
                    }
                } else if (fd.getMulImageData().getUrl() != null) {

                    if (fd.isThumb()) {
                        RequestCreator creator = Picasso.with(activity).load(fd.getMulImageData().getUrl());
                        creator.b();
                        creator.a();
                        creator.transform(new RoundedBitmapTransformation(300, 1));
                        creator.into(iv_picture);

                        RequestCreator creator1 = Picasso.with(activity).load(fd.getMulImageData().getUrl());
                        creator1.b();
                        creator1.a();
                        creator1.transform(new RoundedBitmapTransformation(300, 1));
                        creator1.into(iv_picture_fake);
                    } else {
                        Picasso.with(activity).load(fd.getMulImageData().getUrl()).into(iv_picture);
                        Picasso.with(activity).load(fd.getMulImageData().getUrl()).into(iv_picture_fake);
                    }
                }
                // Stores the attachment object itself so later picks and clears act on the same
                // entry that was displayed.
                formValues.put(fd.getId(), fd.getMulImageData());
            } else {
                if (fd.isThumb()) {
                    RequestCreator creator = Picasso.with(activity).load(fd.getValue());
                    creator.b();
                    creator.a();
                    creator.transform(new RoundedBitmapTransformation(300, 1));
                    creator.into(iv_picture);

                    RequestCreator creator1 = Picasso.with(activity).load(fd.getValue());
                    creator1.b();
                    creator1.a();
                    creator1.transform(new RoundedBitmapTransformation(300, 1));
                    creator1.into(iv_picture_fake);
                } else {
                    Picasso.with(activity).load(fd.getValue()).into(iv_picture);
                    Picasso.with(activity).load(fd.getValue()).into(iv_picture_fake);
                }
                // When only the field value is present, it is wrapped in a new MulImageData so
                // formValues holds the same type as in the other branches.
                MulImageData multipleImageData = new MulImageData(fd.getId(), fd.getType(), null, null, fd.getValue(), true, "IMAGE", 1, fd.getImgWidth(), fd.getImgHeight(), fd.getMaxBytes());
                formValues.put(fd.getId(), multipleImageData);
            }
        }
        // Runs after the state handling above, so a read-only field never shows the clear or add
        // controls, whichever state it is in.
        if (!b) {
            tv_clear.setVisibility(View.GONE);
            rl_middle_container.setVisibility(View.GONE);
        }


        rl_middle_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the picker with the same formValues map, so a picked image lands under
                // this field's id.
                launchMediaPicker(fd, b, formValues);
            }
        });

        iv_camera.setVisibility(View.VISIBLE);
        // Reads formValues at tap time rather than fd, so the viewer shows whatever the latest
        // pick or clear left for this id.
        iv_picture_fake.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openImage((MulImageData) formValues.get(fd.getId()));
            }
        });

        tv_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes every view the clear action has to reset, plus the thumb flag, so the
                // confirmation can restore the empty state.
                confirmClearGallery(tv_clear, iv_picture, iv_picture_fake, rl_middle_container, fd.getId(), formValues, progressbar, fd.isThumb());
            }
        });

        container.addView(parentView);
    }


    /**
     * Opens ImageViewer with a local URI as "path" when one exists, even if a URL is also present;
     * a URL alone goes in "data". With neither, the viewer is started with no extra.
     */
    private void openImage(MulImageData mulImageData) {
        if (mulImageData != null) {
            Intent viewImage = new Intent(activity, ImageViewer.class);
            if (mulImageData.getUrl() != null && mulImageData.getUri() != null) {
                viewImage.putExtra("path", mulImageData.getUri().toString());
            } else if (mulImageData.getUrl() != null && mulImageData.getUri() == null) {
                viewImage.putExtra("data", mulImageData.getUrl());
            } else if (mulImageData.getUrl() == null && mulImageData.getUri() != null) {
                viewImage.putExtra("path", mulImageData.getUri().toString());
            }
            activity.startActivity(viewImage);
        }
    }


    /**
     * Videos go to VideoViewer with the URL, or the local path when no URL exists. Other files go
     * to an ACTION_VIEW intent, with read permission granted for content URIs.
     */
    private void openFile(MulImageData mulImageData) {

        if (mulImageData != null) {

            if(mulImageData.getType()!=null&&mulImageData.getType().equalsIgnoreCase("video")){
                Intent viewImage = new Intent(activity, VideoViewer.class);
                if (mulImageData.getUrl() != null) {
                    viewImage.putExtra("url", mulImageData.getUrl());
                } else {
                    viewImage.putExtra("url", mulImageData.getPath());
                }
                activity.startActivity(viewImage);

            }
            else{
                Intent pdfOpenintent = new Intent(Intent.ACTION_VIEW);
                if (mulImageData.getUrl() != null && mulImageData.getUri() != null) {
                    // Uses the stored media type when known and falls back to application/pdf.
                    pdfOpenintent.setDataAndType(Uri.parse(mulImageData.getUri().toString()), mulImageData.getMediaType() != null ? mulImageData.getMediaType() : "application/pdf");
                    pdfOpenintent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } else if (mulImageData.getUrl() != null && mulImageData.getUri() == null) {
                    // A remote URL is set as data with no explicit type, leaving the type to be
                    // resolved from the URL.
                    pdfOpenintent.setData(Uri.parse(mulImageData.getUrl()));
                } else if (mulImageData.getUrl() == null && mulImageData.getUri() != null) {
                    pdfOpenintent.setDataAndType(Uri.parse(mulImageData.getUri().toString()), mulImageData.getMediaType() != null ? mulImageData.getMediaType() : "application/pdf");
                    pdfOpenintent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                activity.startActivity(pdfOpenintent);
            }


        }
    }

    /**
     * A dialog that cannot be cancelled. Retry checks the network again and either re-runs
     * saveForm or shows this dialog anew, so it repeats until a connection exists or Close is
     * pressed.
     */
    private void showConnectionError() {
        new AlertDialog.Builder(activity)
                .setMessage(AppUtils.translate(activity, activity.getResources().getString(R.string.please_reconnect)))
                .setTitle(AppUtils.translate(activity, activity.getResources().getString(R.string.connection_error)))
                .setCancelable(false)
                .setPositiveButton(AppUtils.translate(activity, activity.getResources().getString(R.string.retry)), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (AppUtils.isNetworkAvailable(activity)) {
                            saveForm();
                        } else {
                            showConnectionError();
                        }
                    }
                })
                .setNegativeButton(AppUtils.translate(activity, activity.getResources().getString(R.string.close)), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                })
                .show();
    }

    /**
     * Finishes a save: with pending geo key values, it delegates to a MediaCaptureHandler that
     * reports back through self. Otherwise it collects media and notifies the listener only when
     * both collection and validation succeed.
     */
    private void saveForm() {
        if (geoKeyValues != null && !geoKeyValues.isEmpty()) {
            MediaCaptureHandler handler = MediaCaptureHandler.createWithMedia(activity, self, null);
            handler.applySelection(geoKeyValues);
        } else {
            hideProgress();
            // The false argument is passed straight to collectMedia along with the shared
            // validationErrors map.
            if (collectMedia(formDetails, false, validationErrors)) {
                if (allMediaReady())
                    listener.onFollowUpLocated(followUp, lastLocation);
            }
        }
    }

    /**
     * Calls the host activity's showUploadDialog or showLoading method, checking BaseActivity
     * first, so a host matching several types is handled by the first match; other hosts get no
     * call.
     */
    private void hideProgress() {
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).showUploadDialog();
        } else if (activity instanceof CustomerDetailActivity) {
            ((CustomerDetailActivity) activity).showLoading();
        } else if (activity instanceof LeadDetailActivity) {
            ((LeadDetailActivity) activity).showLoading();
        } else if (activity instanceof TeamDetailActivity) {
            ((TeamDetailActivity) activity).showUploadDialog();
        } else if (activity instanceof WorkflowEntityDetailActivity) {
            ((WorkflowEntityDetailActivity) activity).showLoading();
        }
    }

    /**
     * Returns true when no grouped details or no field definitions exist; otherwise the result is
     * whatever validateForm returns for formDetails.
     */
    private boolean allMediaReady() {
        if (groupedDetails == null || groupedDetails.isEmpty()) {
            return true;
        }
        if (formDetails == null || formDetails.isEmpty()) {
            return true;
        }
        return validateForm(formDetails);
    }




    private SimpleDateFormat getDateFormat(String field) {
        if (field.equals("date_time"))
            return DateFormats.dateTimeFormat;
        else if (field.equals("date"))
            return DateFormats.dateFormat;
        else if (field.equals("time"))
            return DateFormats.timeFormat;
        else
            return null;
    }

    /**
     * Calls the host activity's dismissUploadDialog or hideLoading method, using the same type
     * order as hideProgress.
     */
    private void showProgress() {
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).dismissUploadDialog();
        } else if (activity instanceof CustomerDetailActivity) {
            ((CustomerDetailActivity) activity).hideLoading();
        } else if (activity instanceof LeadDetailActivity) {
            ((LeadDetailActivity) activity).hideLoading();
        } else if (activity instanceof TeamDetailActivity) {
            ((TeamDetailActivity) activity).dismissUploadDialog();
        } else if (activity instanceof WorkflowEntityDetailActivity) {
            ((WorkflowEntityDetailActivity) activity).hideLoading();
        }
    }


    /**
     * Renders a multi-video field: formValues always gets a list under the field id, empty when
     * nothing is stored, and existing items are drawn through renderUploadedImages.
     */
    private void addVideoField(LinearLayout container, LinkedHashMap<String, Object> formValues, FormDetails fd, boolean b) {

        View parentView;

        parentView = LayoutInflater.from(activity).inflate(R.layout.form_detail_multi_picture_support, null);

        RelativeLayout rl_picture_view = parentView.findViewById(R.id.rl_picture_view);
        ImageView iv_camera = parentView.findViewById(R.id.iv_camera);
        TextView tv_center_text = parentView.findViewById(R.id.tv_center_text);
        TextView tv_add_image_reff = parentView.findViewById(R.id.tv_add_image_reff);
        TextView tv_clear = parentView.findViewById(R.id.tv_clear);
        ImageView iv_add_document = parentView.findViewById(R.id.iv_add_document);
        TextView tv_left_title = parentView.findViewById(R.id.tv_left_title);
        RelativeLayout rl_middle_container = parentView.findViewById(R.id.rl_middle_container);
        // The clear action starts hidden; nothing in this method shows it again.
        tv_clear.setVisibility(View.GONE);
        fieldViews2.put(fd.getId(), parentView);
        tv_left_title.setText(resolveLabel(fd.getTitle(), fd.isO()));

        rl_picture_view.setBackground(AppUtils.getBackgroundDrawable(headerColor(b)));
        tv_clear.setTextColor(Color.parseColor(headerColor(b)));
        iv_camera.setImageResource(R.drawable.icon_flies);
        iv_camera.setColorFilter(Color.parseColor(headerColor(b)));
        iv_add_document.setColorFilter(Color.parseColor(headerColor(b)));
        // These labels are set as literal English text, not through AppUtils.translate as the
        // picture field's label is.
        tv_center_text.setText("Add Videos");
        tv_add_image_reff.setText("Add Videos");
        tv_center_text.setTextColor(Color.parseColor(headerColor(b)));

        // Restore the videos saved in a draft when the field has no value yet
        if (fd.getValue() == null && (fd.getMulImageDataList() == null || fd.getMulImageDataList().isEmpty())) {
            if (drafts.get(keyPrefix + fd.getId()) != null) {
                List<MulImageData> mulImageData = drafts.get(keyPrefix + fd.getId()).getMulImageDataList();
                if (mulImageData != null) {
                    List<MulImageData> mulImageData1 = new ArrayList<>();
                    for (MulImageData image : mulImageData) {
                        if (hasAttachment(image)) {
                            if (image.getPath() != null) {
                                File file = new File(image.getPath());
                                if (file.exists()) {
                                    Uri uri = FileProvider.getUriForFile(activity, "com.melromex.trackwick.provider", file);
                                    image.setUri(uri);
                                }
                            }
                            mulImageData1.add(image);
                        }
                    }
                    fd.setMulImageDataList(mulImageData1);
                }
            }
        }

        // An empty list is stored so pickers can add to it without first checking for null.
        if (fd.getValue() == null && (fd.getMulImageDataList() == null || fd.getMulImageDataList().isEmpty())) {
            List<MulImageData> list = new ArrayList<>();
            formValues.put(fd.getId(), list);
        } else {
            List<MulImageData> mulImageDataList = new ArrayList<>();
            // An attachment list takes priority over the field value; the value is parsed only
            // when no attachments exist.
            if (fd.getMulImageDataList() != null && !fd.getMulImageDataList().isEmpty()) {
                if (fd.getMulImageDataList() != null && !fd.getMulImageDataList().isEmpty()) {
                    mulImageDataList.addAll(fd.getMulImageDataList());
                }
            } else if (fd.getValue() != null) {
                // The stored value is a JSON array of uploaded video URLs
                List<String> uploadeImage = gson.fromJson(fd.getValue(), new TypeToken<List<String>>() {
                }.getType());
                if (uploadeImage != null) {
                    for (String url : uploadeImage) {
                        MulImageData image = new MulImageData(fd.getId(), fd.getType(), null, null, url, true, "VIDEO", 1, fd.getImgWidth(), fd.getImgHeight());
                        mulImageDataList.add(image);
                    }
                }
            }
            formValues.put(fd.getId(), mulImageDataList);
            // Draws the current list into the field; the same formValues map is passed so later
            // edits update this id.
            renderUploadedImages(mulImageDataList, b, fd.getId(), formValues);

        }

        // The add icon and the middle container both open the same picker.
        iv_add_document.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchMediaPicker(fd, b, formValues);
            }
        });
        rl_middle_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchMediaPicker(fd, b, formValues);
            }
        });

        tv_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks for confirmation before the whole list under this id is deleted.
                confirmDeleteList(fd.getId(), b, formValues);

            }
        });

        // A read-only field hides only the middle container; the add icon keeps its listener.
        if (!b) {
            rl_middle_container.setVisibility(View.GONE);
        }
        container.addView(parentView);
    }


    /**
     * Delegates to defaultHint, always passing false as the last argument.
     */
    private String formatValue(String defValue, boolean b, String reff) {
        return defaultHint(defValue, b, reff, false);
    }

}
