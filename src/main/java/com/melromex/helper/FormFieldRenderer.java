/*
 * Builds the views for picture and video fields of a dynamic form and wires their taps to pickers,
 * viewers and clear actions. Each add method inflates a layout and records it in fieldLayouts by
 * field id. It seeds formValues under that id (one MulImageData for a picture, a list for videos).
 * When the field has no value, it restores any draft attachment found under keyPrefix plus the id,
 * then appends the view to the caller's container. The boolean b marks a field as editable; when
 * it is false, the add and clear controls are hidden. Saving runs through saveForm, which collects
 * media and, once everything is valid, reports the follow-up and last location to the listener.
 */
package com.melromex.helper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.ArrayMap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.melromex.BaseActivity;
import com.melromex.CustomerDetailActivity;
import com.melromex.LeadDetailActivity;
import com.melromex.TeamDetailActivity;
import com.melromex.WorkflowEntityDetailActivity;
import com.melromex.api.listener.ResultListener;
import com.melromex.callbacks.ConditionSelectionCallback;
import com.melromex.callbacks.FollowUpLocationCallback;
import com.melromex.callbacks.FormDetailsCallback;
import com.melromex.callbacks.ImageListCallback;
import com.melromex.callbacks.ImagePickCallback;
import com.melromex.callbacks.KeyValuesCallback;
import com.melromex.callbacks.MediaCaptureCallback;
import com.melromex.callbacks.StringListCallback;
import com.melromex.callbacks.TableDialogCallback;
import com.melromex.commons.AppUtils;
import com.melromex.commons.CommonUtils;
import com.melromex.commons.RequestInfo;
import com.melromex.commons.TrackApplication;
import com.melromex.dialog.ConfirmCommentDialog;
import com.melromex.dialog.ConfirmDialog;
import com.melromex.dialog.FormTableDialog;
import com.melromex.dialog.ImageViewer;
import com.melromex.dialog.ListSelectDialog;
import com.melromex.dialog.PlaceSearchDialog;
import com.melromex.dialog.customer.VideoViewer;
import com.melromex.model.Draft;
import com.melromex.model.FollowUp;
import com.melromex.model.FormDateRange;
import com.melromex.model.FormDetails;
import com.melromex.model.Geo;
import com.melromex.model.KeyValue;
import com.melromex.model.MulImageData;
import com.melromex.model.OperationTab;
import com.melromex.model.PictureData;
import com.melromex.model.Sound;
import com.melromex.network.ApiCaller;
import com.melromex.network.listener.DateRangeFilterView;
import com.melromex.network.listener.FilterLabels;
import com.melromex.network.listener.OnChangeView;
import com.melromex.network.listener.TextListener;
import com.melromex.response.GeoData;
import com.melromex.response.IdValue;
import com.melromex.response.OnChangeResponse;
import com.melromex.trackwick.R;
import com.melromex.upload.UriUtils;
import com.melromex.validation.EmailValidator;
import com.melromex.validation.PhoneNumberValidator;
import com.melromex.views.AutoValidationEditText;
import com.melromex.views.FieldView;
import com.melromex.views.FontBoldTextView;
import com.melromex.views.FontEditTextView;
import com.melromex.views.FontTextView;
import com.melromex.views.ToastHelper;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import org.apmem.tools.layouts.FlowLayout;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements the picker and list callbacks so results come back to this renderer; self is the
 * object handed to MediaCaptureHandler for that purpose.
 */
public class FormFieldRenderer implements StringListCallback, ImagePickCallback, ImageListCallback, KeyValuesCallback, FormDetailsCallback, MediaCaptureCallback, TableDialogCallback {

    /**
     * Host screen used for inflation, resources and toasts. For barcode and multiple_selection
     * fields its runtime class also decides which activity's scanner or list dialog is called, and
     * with any other activity class those taps do nothing.
     *
     * Must be set before any render call, because every branch inflates views, reads drawables or
     * builds FileProvider Uris through it.
     *
     * Host activity that inflates views, shows dialogs and receives media requests; the four
     * detail-activity types are checked against it at run time.
     *
     * Used to get the input-method service for hiding the keyboard, and passed to
     * ImageUtils.attachFile.
     */
    FragmentActivity activity;
    /**
     * Only its settings' isCp flag is read here. When it is set, read-only text and textarea
     * fields become tap-to-copy targets instead of plain disabled views.
     */
    TrackApplication app;
    /**
     * followUp and lastLocation are only read in saveForm, where they are passed together to
     * listener.onFollowUpLocated.
     */
    FollowUp followUp;
    /**
     * Field id to value map for the main form, replaced with a fresh map on every build and read
     * by validate.
     *
     * Map that CheckedChangeListener hands to saveDraft for every checkbox, whichever map the
     * checkbox itself was rendered into.
     *
     * Form values checked first by computeFormulas when resolving an operand; entries may be
     * FieldViews, Longs or Strings.
     *
     * Current form values map
     *
     * Read only by preSubmit, for file values in non-update mode and for list selections; when it
     * is null or empty, preSubmit returns true at once, whatever field list it was given.
     *
     * stored value per field id
     *
     * Form-data map used by onKeyValuesChosen and CheckedChangeListener when saving drafts, in
     * place of a map supplied by the caller.
     */
    LinkedHashMap<String, Object> formValues;
    /**
     * Field definitions that saveForm collects media from and that allMediaReady validates.
     *
     * Searched depth first by findDetailsById to find the form definition whose group view
     * saveEntries re-renders.
     *
     * fields + branches for the form
     */
    private List<FormDetails> formDetails;
    /**
     * Value map filled only by buildConditionalView, kept apart from formValues so conditional
     * fields do not overwrite the main form's values.
     *
     * Raw input that saveEntries validates: per field id it holds the object that collectValues
     * casts by type, such as an AutoValidationEditText for text, a CheckBox for boolean_type or a
     * MulImageData for picture.
     */
    private LinkedHashMap<String, Object> formData;
    /**
     * Holds the open table dialog so showEditDialog can dismiss it before opening another.
     */
    private FormTableDialog dialog;
    /**
     * Holds the one open selection dialog; showSelectionDialog dismisses it before opening
     * another.
     */
    private ListSelectDialog dialog2;
    /**
     * Holds at most one retry dialog; onImageRemoved drops any earlier one before it builds the
     * next.
     */
    private ConfirmDialog retryDialog;
    /**
     * The single dialog behind showRatingDialog; it is created once and reused, so only one rating
     * dialog can be open at a time.
     */
    private Dialog errorDialog;
    /**
     * Passed to ImageUtils.attachFile when the user retries a failed upload.
     *
     * Passed along with every ImageUtils.attachFile call made from preSubmit.
     */
    private String draftId;
    /**
     * Draft entries keyed by keyPrefix plus field id; callers fill this map before the fields are
     * rendered, and an entry is read only when its field has neither a value nor an attachment.
     *
     * Drafts keyed by keyPrefix or by keyPrefix plus a field id; the entry under keyPrefix
     * supplies the stored table rows.
     *
     * Drafts keyed by keyPrefix plus field id. Rendering consults a draft only when the definition
     * carries no value of its own, so a server value takes precedence. For example, with keyPrefix
     * "p_" a field "f1" reads drafts.get("p_f1").
     *
     * Drafts keyed by keyPrefix plus field id; addPictureField reads from it to restore images
     * when the form detail has none.
     *
     * Public map of drafts keyed by string; it is public so other classes can read it.
     *
     * In-memory drafts, keyed by keyPrefix plus question id; the whole map is written to app prefs
     * under keyPrefix on every save.
     */
    public Map<String, Draft> drafts = new HashMap<>();
    /**
     * Set by onLocationChosen; collectValues serializes it for geo fields and it is passed to the
     * listener.
     */
    private Location lastLocation;
    /**
     * Set only by the two-argument constructor; saveForm reports the located follow-up to it.
     */
    private FollowUpLocationCallback listener;
    private FilterLabels dataSource;
    /**
     * Maps each rendered picture or video field id to its inflated root view; rendering the same
     * id again replaces the earlier entry.
     *
     * Field id to rendered field view; onImageCropped looks a field up here to switch its drop
     * area to the file chip list.
     *
     * Field id to the whole inflated row. In renderFormFields only text-like, date_range, entity,
     * multiple_selection, sound, picture_with_geo, signature, pictures, pictures_with_geo and form
     * rows are put here. A repeated id overwrites the earlier row.
     *
     * Field id to the inflated root view of that field, filled when a field is added; the image
     * callbacks and renderImages look their views up here.
     *
     * Field views by field id
     *
     * Form id to the view of that form field; saveEntries looks up ll_sub_body and iv_add inside
     * it, so an id has to be registered here before an entry for it is saved.
     *
     * Root view of each rendered field, keyed by question id; callbacks look up child views inside
     * it, so the field must already be rendered.
     */
    Map<String, View> fieldLayouts = new HashMap<>();
    /**
     * Passed to preSubmit during saveForm.
     *
     * Field id to a JSON array of row maps, filled by validateForm for form and form_table fields
     * and returned by getSerializedValues.
     *
     * Output of collectValues when update is false: field id to a string, with lists, ranges and
     * files written as JSON and entity fields reduced to keys; manual geo fields are written here
     * in both modes.
     *
     * onLocationChosen fills it with geo JSON per key, and it is passed to preSubmit as the
     * target map.
     */
    private HashMap<String, String> validationErrors = new HashMap<>();
    /**
     * When this list is non-empty, saveForm hands it to a MediaCaptureHandler instead of finishing
     * the save directly.
     *
     * One KeyValue per geo field whose location is not chosen by hand. Each is created with a null
     * value and tagged with parentId when the field sits in a sub-form. Entries are only appended,
     * so rendering the same geo field twice lists it twice.
     *
     * Entries with no parent id receive the chosen location's JSON in onLocationChosen.
     */
    private List<KeyValue> geoKeyValues = new ArrayList<>();
    /**
     * allMediaReady treats an empty or null map as nothing left to validate.
     *
     * Table rows loaded from the keyPrefix draft's table map store, or an empty map when that
     * draft is absent.
     *
     * For form and form_table fields, maps the parent field id to an insertion-ordered map from a
     * random UUID row key to that row's field definitions. The LinkedHashMap keeps rows in the
     * order the definition listed them.
     *
     * Nested form field id to its rows in insertion order, each row being that row's list of field
     * details.
     *
     * Form id to an ordered map of entry key to that entry's field list; saveEntries adds to it
     * and saves it in a Draft, and collectValues counts a form or form_table as filled only when
     * its id has at least one entry here.
     */
    Map<String, LinkedHashMap<String, List<FormDetails>>> groupedDetails = new HashMap<>();
    /**
     * Refers to this renderer so anonymous listeners and handlers can reach it where this would
     * mean the inner object.
     *
     * Points to this instance and is passed as the callback to pickers, capture handlers and the
     * table dialog.
     *
     * Renderer reference handed to pickers and dialogs from inside anonymous listeners, where this
     * would name the listener instead. It must be non-null before such a click, or the picker
     * receives null as its callback.
     *
     * Passed to media pickers as the callback object, so picked or captured results come back to
     * this instance through its callback interfaces.
     *
     * Passed as the callback argument of ImageUtils.attachFile whenever preSubmit meets a file
     * that still has a local URI.
     *
     * Handed to ListSelectDialog as the object that receives its selection callbacks.
     */
    FormFieldRenderer self;
    /**
     * View of each field marked isOperate, keyed by field id, filled by registerOperate.
     *
     * FieldViews keyed by field id; formula results are written into these views, and a field's
     * text is read from here when formValues has no entry.
     */
    private Map<String, FieldView> fieldViews = new HashMap<>();
    /**
     * Field id to type string. It is recorded for every definition passed to renderFormFields
     * before its type is examined, so unrecognised types are recorded too.
     *
     * Column type per field id, read only by defaultValueFor to choose a fallback for fields that
     * exist but have no value.
     */
    private Map<String, String> fieldTypes = new HashMap<>();
    /**
     * Macro key to its current computed value as a string. Each operation tab of a form field is
     * reset to "0" every time that field renders.
     *
     * Aggregate results keyed by macro key; a value may be a Double, an Integer row count, a
     * String or null, so readers use toString or string concatenation.
     */
    private Map<String, Object> computedValues = new HashMap<>();
    /**
     * Operand field id to the fields that list it in getOperateOn; indexOperateOn keeps each
     * dependent field at most once per operand.
     *
     * Formula fields grouped by the macro key they depend on, so a recomputed aggregate
     * re-evaluates only the formulas listed under its key.
     */
    private Map<String, List<FormDetails>> formulaGroups = new HashMap<>();
    /**
     * Built by setFormDetails from the current field list; used by onImageCropped to find the
     * allowed MIME types of a field.
     *
     * Field definitions by id, used for mime and size limits, onChange APIs and dependent
     * clearing.
     */
    private Map<String, FormDetails> detailsById;
    private String pendingKey;
    /**
     * Parses list_data and entity values stored as a serialized KeyValue, and pictures values
     * stored as a JSON array of strings.
     *
     * Shared parser used to read entity values as a KeyValue and list-type values as JSON arrays
     * of strings.
     *
     * Shared instance used for every JSON value written and for parsing list_data values into
     * KeyValue.
     */
    private Gson gson = new Gson();
    /**
     * Holds the viewMode flag passed to the last build and is reused when picked files are
     * redrawn.
     *
     * Used by addReportHeader to decide whether to add an extra Actions column after the data
     * headers.
     *
     * Global edit switch; a delete cell appears only when this is true and the section itself is
     * not marked not-editable.
     *
     * Gates draft persistence in saveDraft and is passed on to renderUploadedImages.
     */
    private boolean editable;
    /**
     * Prefix joined to a field id to find its draft; if it is null, Java string concatenation
     * yields a key that starts with "null".
     *
     * Prefix joined to each field id for every draft read and write in this renderer. Two forms
     * with different prefixes therefore keep separate drafts for the same field id.
     *
     * Prefix for every draft key: each field is saved and looked up in drafts as keyPrefix plus
     * its field id.
     *
     * Prefix joined to a field id to form every draft key, e.g. prefix "job1_" and field "f7" give
     * "job1_f7".
     *
     * Passed as both the first and the third argument to saveDraft when a sub-form entry is
     * stored.
     *
     * When null, saveDraft skips persistence but still clears dependents.
     */
    String keyPrefix ;
    private boolean IS_MULTI_FILE;
    /**
     * Working copy of follow-up input, rebuilt each time the follow-up view is built; the
     * listeners write into it, not into the FollowUp that was passed in.
     */
    FollowUp _followUp;
    /**
     * Rating currently chosen in the open rating dialog; renderRatingStars sets it and the Select
     * button reads it.
     */
    private String keyValue;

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


        fieldLayouts.put(fd.getId(), parentView);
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
                        creator.fit();
                        creator.centerCrop();
                        creator.transform(new RoundedBitmapTransformation(300, 1));
                        creator.into(iv_picture);

                        RequestCreator creator1 = Picasso.with(activity).load(fd.getMulImageData().getUri());
                        creator1.fit();
                        creator1.centerCrop();
                        creator1.transform(new RoundedBitmapTransformation(300, 1));
                        creator1.into(iv_picture_fake);

                    } else {
                        Picasso.with(activity).load(fd.getMulImageData().getUri()).into(iv_picture);
                        Picasso.with(activity).load(fd.getMulImageData().getUri()).into(iv_picture_fake);
                    }
                } else if (fd.getMulImageData().getUrl() != null) {

                    if (fd.isThumb()) {
                        RequestCreator creator = Picasso.with(activity).load(fd.getMulImageData().getUrl());
                        creator.fit();
                        creator.centerCrop();
                        creator.transform(new RoundedBitmapTransformation(300, 1));
                        creator.into(iv_picture);

                        RequestCreator creator1 = Picasso.with(activity).load(fd.getMulImageData().getUrl());
                        creator1.fit();
                        creator1.centerCrop();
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
                    creator.fit();
                    creator.centerCrop();
                    creator.transform(new RoundedBitmapTransformation(300, 1));
                    creator.into(iv_picture);

                    RequestCreator creator1 = Picasso.with(activity).load(fd.getValue());
                    creator1.fit();
                    creator1.centerCrop();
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
            // The false argument is passed straight to preSubmit along with the shared
            // validationErrors map.
            if (preSubmit(formDetails, false, validationErrors)) {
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
        fieldLayouts.put(fd.getId(), parentView);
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



    /*
     * Renders a list of FormDetails as form fields inside a vertical LinearLayout, gathers the entered
     * values into an ordered map, and answers the picker, capture and table-dialog callbacks for those
     * fields. A build call resets the shared state (id lookup, editable flag, draft id, listener, geo
     * values, value map) before rendering, so callbacks that arrive later resolve field ids against
     * the most recently built form. A picked file is checked, appended to its field's list in the
     * value map, saved as a Draft under keyPrefix plus the field id, and then redrawn. validate reads
     * the same value map, so it only checks anything after a build.
     */
    /*
     * Registers itself as the callback for image picking, key/value selection, form details, media
     * capture and table dialogs, so every result comes back to this instance and is matched to a field
     * by its id.
     */

    /**
     * Returns a placeholder only when the field is required or the hint flag is set; a non-empty
     * hintVal wins, otherwise a localized default is chosen by field type.
     */
    private String defaultHint(String type, boolean required, String hintVal, boolean hint) {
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
    private String resolveLabel(String label, boolean required) {
        if (required) {
            return label;
        } else {
            return CommonUtils.appendAsterisk(label);
        }
    }

    // Single-line input types for known field types; anything else is multi-line text
    private int inputType(String type, boolean multiLine, boolean integerOnly) {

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
    private String headerColor(boolean isSidebar) {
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
            drafts = app.draftStore.getDraftMap(this.keyPrefix);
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
                    ((BaseActivity) activity).showAddPhotoDialog(false, true, self, false, mulImageData);
                } else if (activity instanceof CustomerDetailActivity) {
                    ((CustomerDetailActivity) activity).showAddPhotoDialogWithData(false, true, self, false, mulImageData);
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
                        ((BaseActivity) activity).showAddPhotoDialog(false, true, self, false, mulImageData);
                    } else if (activity instanceof CustomerDetailActivity) {
                        ((CustomerDetailActivity) activity).showAddPhotoDialogWithData(false, true, self, false, mulImageData);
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
    private boolean hasAttachment(MulImageData imageData) {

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

                    View fieldView = fieldLayouts.get(mulImageData.getId());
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


                    // The field view must be registered in fieldLayouts under this id; the drop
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


    /*
     * Builds a form from field definitions: each definition's type string picks a row layout, which is
     * filled from the definition's own value or else from a draft stored under keyPrefix plus the
     * field id. Every rendered field leaves an entry in a caller-supplied map keyed by field id,
     * holding either a plain value or the live widget whose content is read later. Edits come back
     * through text watchers, checkbox listeners and selection callbacks that save drafts, update that
     * map and call computeFormulas. activity, app, keyPrefix and self must be set before
     * rendering, and maps such as drafts, fieldLayouts and groupedDetails persist across renders.
     */
    /*
     * Implements the contact, image, string-list, key-value and form-detail callback interfaces so
     * that pickers started from a field can hand their result back to this renderer through self.
     */

    /**
     * Saves a checkbox's state as the draft string "true" or "false", the exact strings the
     * boolean_type branch compares against when it later restores the tick.
     *
     * Saves a checkbox state as the string draft "true" or "false" under keyPrefix plus
     * componentId, writing into formValues.
     *
     * Saves a checkbox as the string "true" or "false" and clears dependents against formValues.
     */
    private class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
        String fieldId;

        CheckedChangeListener(String fieldId) {
            this.fieldId = fieldId;
        }

        @Override
        public void onCheckedChanged(CompoundButton button, boolean isChecked) {
            // Writes to formValues rather than a per-field map. Unlike the text watcher, it does
            // not call computeFormulas afterwards.
            saveDraft(keyPrefix + fieldId, new Draft(isChecked ? "true" : "false"), fieldId, formValues);
        }
    }

    /**
     * Text watcher that persists every edit. It keeps its own values map, so a field rendered into
     * a sub-form's map saves and reports against that map instead of formValues.
     *
     * Saves each edited value as a draft and recomputes formulas, so every keystroke rewrites the
     * stored draft map.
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
            // is attached. The draft is written first, then computeFormulas receives the same
            // map.
            saveDraft(keyPrefix + fieldId, new Draft(editable.toString()), fieldId, values);
            computeFormulas(fieldId, values);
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
        // saveDraft, showDatePicker and setDateRange.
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
                    fieldLayouts.put(details.getId(), view);
                    registerOperate(details, et);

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
                        if (app.getEmployee().isCp()) {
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
                    // neither writes a draft nor fires computeFormulas.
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
                            // Each supported host class has its own barcode scanner method. For any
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
                                ((CustomerDetailActivity) activity).showQrScannerDialog(new TextListener() {
                                    @Override
                                    public void onTextChanged(String data) {
                                        et.setText(data);
                                    }
                                });
                            } else if (activity instanceof LeadDetailActivity) {
                                ((LeadDetailActivity) activity).showItemPicker(new TextListener() {
                                    @Override
                                    public void onTextChanged(String data) {
                                        et.setText(data);
                                    }
                                });
                            } else if (activity instanceof WorkflowEntityDetailActivity) {
                                ((WorkflowEntityDetailActivity) activity).showStatusDialog(new TextListener() {
                                    @Override
                                    public void onTextChanged(String data) {
                                        et.setText(data);
                                    }
                                });
                            }

                        }
                    });
                    if (!canEdit) {
                        if (app.getEmployee().isCp()) {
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
                                // then notify computeFormulas.
                                saveDraft(keyPrefix + details.getId(), new Draft(result), keyPrefix, mapData, idToObj);
                                mapData.put(id, result);
                                showConditionalFields(result, details, llSub, canEdit, mapData, parentId);
                                computeFormulas(details.getId(), mapData);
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
                                saveDraft(keyPrefix + details.getId(), new Draft(result), keyPrefix, mapData, idToObj);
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
                    fieldLayouts.put(details.getId(), view);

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
                            // Only applyRangeWithParams is used. The start and end getters return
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
                                public void applyRangeWithParams(Calendar start, Calendar end, String selectedId, LinkedHashMap<String, Object> map) {
                                    // The dialog's selected id and map go to setDateRange through
                                    // self, together with this list's idToObj.
                                    self.setDateRange(start, end, selectedId, map, idToObj);
                                }

                                @Override
                                public void applyRange(Calendar start, Calendar end, String selectedId, String title, String type) {

                                }

                                @Override
                                public void applyKeyword(String title) {

                                }

                                @Override
                                public void applyRangeWithKey(Calendar start, Calendar end, String selectedId, String selectedTitle, String formType, KeyValue keyValue) {

                                }

                                @Override
                                public void applyFullFilter(Calendar start, Calendar end, String selectedId, String taskStatus, String id, String title, boolean isOverDue, boolean isOfflineFlow, String isPrivate, KeyValue keyValue) {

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
                    // value therefore writes a draft and calls computeFormulas during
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
                        if (app.getEmployee().isCp()) {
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
                    registerOperate(details, etText);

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
                    fieldLayouts.put(details.getId(), view);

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
                    fieldLayouts.put(details.getId(), view);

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
                    fieldLayouts.put(details.getId(), view);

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
                            // LeadDetailActivity uses showOptionPicker, BaseActivity
                            // showFilterListDialog and the other hosts showListDialog. All of them
                            // receive self and the field id, so the picked strings come back to
                            // this renderer.
                            if (activity instanceof BaseActivity) {
                                ((BaseActivity) activity).showFilterListDialog(details.getOptions(), mapData, self, details.getId());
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
                        // Inside a lambda, this still names the renderer, so PlaceLookupListener
                        // receives the renderer directly. The dialog is seeded with the stored
                        // location when one exists.
                        view.findViewById(R.id.iv_location).setOnClickListener(v -> activity.runOnUiThread(() -> {
                            PlaceSearchDialog dialog = PlaceSearchDialog.getInstance(details.getGeoData() != null
                                    ? new GeoData(details.getGeoData().getLat(), details.getGeoData().getLng(), details.getGeoData().getAddress())
                                    : null, new PlaceLookupListener(this, parentId, tvAddress, details, mapData), 2, null, null, true, canEdit);
                            if (!dialog.isAdded()) {
                                dialog.show(activity.getSupportFragmentManager(), "place_map");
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
                    fieldLayouts.put(details.getId(), view);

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
                    fieldLayouts.put(details.getId(), view);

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
                            // The add area calls captureMedia here, not launchMediaPicker.
                            captureMedia(details, canEdit, mapData);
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
                            confirmClearGallery(tvClear, ivPicture, ivPictureFake, llMiddle, details.getId(), mapData, progressbar, false);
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
                    fieldLayouts.put(details.getId(), view);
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
                            // captureMedia.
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
                            confirmDeleteImage(ivPicture, ivPictureFake, llMiddle, tvClear, details.getId(), mapData, progressbar);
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
                    fieldLayouts.put(details.getId(), view);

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
                    fieldLayouts.put(details.getId(), view);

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
                            captureMedia(details, canEdit, mapData);
                        }
                    });
                    llMiddle.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            captureMedia(details, canEdit, mapData);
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
                    addPictureField(group, mapData, details, canEdit);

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
                    fieldLayouts.put(details.getId(), view);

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


    /*
     * Builds and refreshes the Android views for the fields of a dynamic form, and records every
     * change in a draft. Picture and document fields keep their images as lists of MulImageData in the
     * form's value map, keyed by field id. Each change is redrawn from that list and passed to
     * saveDraft under keyPrefix plus the field id. Capture and upload callbacks arrive through the
     * implemented callback interfaces and find the field's root view in fieldLayouts, so a field must
     * be added before its callbacks fire. validateForm walks nested and conditional sub-forms and
     * stores each nested form's rows as JSON, and getSerializedValues returns those results.
     */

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
        confirmWithLabel.show(activity.getSupportFragmentManager(), AppUtils.localize(activity, activity.getResources().getString(R.string.confirm)));
    }

    /**
     * Redraws the thumbnails of field id inside the root view found in fieldLayouts. Each image
     * loads from its local uri if set, else from its url. A non-empty list hides the add container
     * and shows the reference row and the clear button. An empty list does the reverse.
     */
    private void renderImages(List<MulImageData> imageDatas  , boolean editable , String id ,  LinkedHashMap<String, Object> data){
        View rootView = fieldLayouts.get(id);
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
        View layout = fieldLayouts.get(data.getId());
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
        // An image that could not be read adds nothing, rather than the last saved photo's path.
        if (saveScaledImage == null) {
            return;
        }
        data.setUri(saveScaledImage);
        data.setPath(ImageUtils.getLastPhotoPath());
        // Action type is set to 2 for every image that comes in this way.
        data.setActionType(2);
        View view = fieldLayouts.get(data.getId());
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

                Picasso.with(activity).load(saveScaledImage).fit()
                        .centerCrop()
                        .transform(new RoundedBitmapTransformation(300, 1)).into(iVPicture);
                Picasso.with(activity).load(saveScaledImage).fit()
                        .centerCrop()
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
            retryDialog.dismiss();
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
        retryDialog.show(activity.getSupportFragmentManager(), AppUtils.localize(activity, activity.getResources().getString(R.string.confirm)));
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
     * Records a date, time or rating field by id, so that a value picked later finds its
     * definition when saveDraft clears the fields that depend on it, also in sub-forms that
     * setFormDetails did not index.
     */
    private void prepareDateField(FormDetails details) {
        if (detailsById == null) {
            detailsById = new HashMap<>();
        }
        detailsById.put(details.getId(), details);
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
        fieldLayouts.put(formDetail.getId(), layout);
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
                }.getType());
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


    /*
     * Lays out the rows of a tabular form section as horizontal strips of cells and keeps derived
     * values in step with them. renderGroups builds one strip per row, passes each cell to
     * renderDetailCell and, where allowed, adds a delete cell, then runs every configured column
     * operation. computeAggregate stores each result in computedValues under its macro key and calls
     * computeFormulas. computeFormulas fills the bracketed placeholders in dependent formulas and
     * writes the evaluated text back into FieldViews. fieldViews, fieldTypes, formulaGroups and
     * formValues must be filled before rendering, because these steps only read them.
     */
    /*
     * Implements several picker and details callback interfaces, so instances can also be handed to
     * other components as a listener.
     */

    /**
     * Clears and redraws every row, then recomputes the section's aggregates, so it can be called
     * again after any add, edit or delete.
     */
    void renderGroups(LinearLayout groupList, LinkedHashMap<String, List<FormDetails>> groups, FormDetails field_section, ImageView crossEditImage) {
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
    void computeFormulas(String tabKey, LinkedHashMap<String, Object> form_value) {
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
                        formulaValue = formulaValue.replaceAll("\\[" + fieldUUID + "\\]", Matcher.quoteReplacement(fieldValue.toString()));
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


    /*
     * Builds the read-only table cell for one form field and the tappable delete cell for a row, both
     * appended to a caller-supplied LinearLayout. renderDetailCell dispatches on the field's type
     * string and adds exactly one child per call: a text cell, a single image cell, or a horizontal
     * strip of thumbnails, falling back to the field title when there is nothing to show. While
     * rendering it writes back onto the FormDetails it was given, resolving local file paths into Uris
     * and wrapping raw values into MulImageData objects, so a later render reuses that result.
     * createRowTextView builds a link-styled cell whose tap opens a confirmation dialog wired to an
     * ImageDetachCallback. Both methods depend on the shared activity field for inflation, resources
     * and FileProvider Uris.
     */
    /*
     * Implements five callback interfaces so one instance can be passed wherever any of them is
     * expected; the delete-row listener below hands this instance to ImageDetachCallback.
     */

	// Renders the read-only table cell of one form field.
	private void renderDetailCell(FormDetails formDetails, LinearLayout subLayout,
			GradientDrawable border) {
		// Type matching is exact and case-sensitive here, while the DOC branch ignores case. A
		// type that matches no branch adds nothing to subLayout, and a null type throws a
		// NullPointerException at this first comparison.
		if (formDetails.getType().equals("text") ||
				formDetails.getType().equals("bar_code") ||
				formDetails.getType().equals("mobile") ||
				formDetails.getType().equals("number") ||
				formDetails.getType().equals("email") ||
				formDetails.getType().equals("list") ||
				formDetails.getType().equals("rating") ||
				formDetails.getType().equals("textarea") ||
				formDetails.getType().equals("boolean_type") ||
				formDetails.getType().equals("day")) {
			// Plain-value types show the stored string as is. A null value shows the field title
			// instead, so the row still gets a cell.
			if (formDetails.getValue() != null) {
				TextView tv = createCell(subLayout, border);
				tv.setText(formDetails.getValue());
			} else {
				TextView tv = createCell(subLayout, border);
				tv.setText(formDetails.getTitle());
			}
		} else if (formDetails.getType().equals("date_time") || formDetails.getType().equals("date") || formDetails.getType().equals("time")) {
			if (formDetails.getValue() != null) {
				TextView tv = createCell(subLayout, border);
				// The value must be epoch milliseconds written as a decimal string. For example,
				// "0" becomes new Date(0) and is formatted with the pattern getDateFormat picks
				// for date_time, date or time. A non-numeric value throws NumberFormatException
				// out of this method.
				tv.setText(getDateFormat(formDetails.getType()).format(new Date(Long.parseLong(formDetails.getValue()))));
			} else {
				TextView tv = createCell(subLayout, border);
				tv.setText(formDetails.getTitle());
			}
		} else if (formDetails.getType().equals("date_range")) {
			if (formDetails.getRange() != null) {
				TextView tv = createCell(subLayout, border);
				// Start and end are joined with a spaced dash, so a range from 5 to 9 displays as
				// "5 - 9".
				tv.setText(formDetails.getRange().getStart() + " - " + formDetails.getRange().getEnd());
			} else {
				TextView tv = createCell(subLayout, border);
				tv.setText(formDetails.getTitle());
			}
		} else if (formDetails.getType().equals("multiple_selection")) {
			// An empty selection list is treated the same as a null one and shows the title.
			if (formDetails.getValues() != null && !formDetails.getValues().isEmpty()) {
				TextView tv = createCell(subLayout, border);
				// Selected values are comma-joined, so ["A", "B"] displays as "A, B".
				tv.setText(TextUtils.join(", ", formDetails.getValues()));
			} else {
				TextView tv = createCell(subLayout, border);
				tv.setText(formDetails.getTitle());
			}
		} else if (formDetails.getType().equals("entity")) {
			if (formDetails.getValue() != null) {
				// The value holds a KeyValue serialized as JSON, and only its value part is shown.
				// Malformed JSON makes Gson throw out of this method, while a null parse result
				// falls back to the title.
				KeyValue keyValue = gson.fromJson(formDetails.getValue(), KeyValue.class);
				if (keyValue != null) {
					TextView tv = createCell(subLayout, border);
					tv.setText(keyValue.getValue());
				} else {
					TextView tv = createCell(subLayout, border);
					tv.setText(formDetails.getTitle());
				}
			} else {
				TextView tv = createCell(subLayout, border);
				tv.setText(formDetails.getTitle());
			}
		} else if (formDetails.getType().equals("picture") ||
				formDetails.getType().equals("signature") ||
				formDetails.getType().equals("sound") ||
				formDetails.getType().equals("geo")) {
			// A stored local path is turned into a content Uri only when no Uri is cached yet, so
			// repeated renders reuse the first result. If the file does not exist, the Uri stays
			// null and the cell depends on the value alone.
			if (formDetails.getType().equals("picture") || formDetails.getType().equals("signature")) {
				if (formDetails.getMulImageData() != null) {
					if (formDetails.getMulImageData().getUri() == null && formDetails.getMulImageData().getPath() != null) {
						File file = new File(formDetails.getMulImageData().getPath());
						if (file.exists()) {
							Uri newUri = FileProvider.getUriForFile(activity,
									"com.melromex.trackwick.provider",
									file);
							formDetails.getMulImageData().setUri(newUri);
						}
					}
				}
			} else if (formDetails.getType().equals("sound")) {
				// Sound uses a plain file Uri from Uri.fromFile instead of the FileProvider Uri
				// used for pictures.
				if (formDetails.getMulImageData() != null) {
					if (formDetails.getMulImageData().getPath() != null && formDetails.getMulImageData().getUri() == null) {
						File file = new File(formDetails.getMulImageData().getPath());
						if (file.exists()) {
							Uri newUri = Uri.fromFile(file);
							formDetails.getMulImageData().setUri(newUri);
						}
					}
				}
			}
			// An image-style cell is drawn when there is a stored value or a resolved Uri.
			// Otherwise the title is shown. Geo fields have no path resolution above, so they
			// depend on the value or an Uri already set.
			if (formDetails.getValue() != null || (formDetails.getMulImageData() != null && formDetails.getMulImageData().getUri() != null)) {
				View view = LayoutInflater.from(activity).inflate(R.layout.form_table_image_item, null);
				LinearLayout llContainer = view.findViewById(R.id.ll_container);
				RelativeLayout rlImage = view.findViewById(R.id.rl_image);
				llContainer.setGravity(Gravity.CENTER);
				// The cell is fixed at 300 pixels wide and fills the parent's height. The same
				// params are passed to addView at the end of the branch.
				LinearLayout.LayoutParams layoutParamsLL = new LinearLayout.LayoutParams(300, LinearLayout.LayoutParams.MATCH_PARENT);
				llContainer.setLayoutParams(layoutParamsLL);
				llContainer.setBackground(border);

				ImageView imgView = view.findViewById(R.id.image_view);

				if (formDetails.getType().equals("sound")) {
					// Sound cells always show a fixed soundtrack icon; the audio itself is never
					// loaded here.
					imgView.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_soundtrack));
					// When only a value exists, it is wrapped once in a MulImageData tagged
					// "AUDIO" and stored on the field. Later renders then skip this step because
					// getMulImageData is no longer null.
					if (formDetails.getValue() != null && formDetails.getMulImageData() == null) {
						formDetails.setMulImageData(new MulImageData(formDetails.getId(), formDetails.getType(), null, null, formDetails.getValue(), true, "AUDIO", 1, formDetails.getImgWidth(), formDetails.getImgHeight()));
					}
				} else if (formDetails.getType().equals("geo")) {

					// The geo value is handed to Picasso as the image location, and the location
					// marker drawable is passed to the request. The color filter then depends only
					// on whether getdUri is set: black when it is, light gray when it is not.
					RequestCreator requestCreator = Picasso.with(activity).load(formDetails.getValue());
					requestCreator.fit();
					requestCreator.centerCrop();
					requestCreator.placeholder(activity.getResources().getDrawable(R.drawable.location_marker));
					requestCreator.into(imgView);
					if (formDetails.getdUri() != null) {
						imgView.setColorFilter(Color.BLACK);
					} else {
						imgView.setColorFilter(Color.LTGRAY);
					}
				} else {
					// For picture and signature, an existing MulImageData is preferred, with its
					// local Uri taking priority over its remote url. If neither is set, the image
					// view is left empty.
					rlImage.setBackground(activity.getResources().getDrawable(R.drawable.create_task_outer_box));
					if (formDetails.getMulImageData() != null) {
						if (formDetails.getMulImageData().getUri() != null) {
							RequestCreator requestCreator = Picasso.with(activity).load(formDetails.getMulImageData().getUri());
							requestCreator.fit();
							requestCreator.centerCrop();
							requestCreator.placeholder(activity.getResources().getDrawable(R.drawable.ic_image_file));
							requestCreator.into(imgView);
						} else if (formDetails.getMulImageData().getUrl() != null) {
							RequestCreator requestCreator = Picasso.with(activity).load(formDetails.getMulImageData().getUrl());
							requestCreator.fit();
							requestCreator.centerCrop();
							requestCreator.placeholder(activity.getResources().getDrawable(R.drawable.ic_image_file));
							requestCreator.into(imgView);
						}
					} else {
						// With no MulImageData but a value, the value is wrapped in a new "IMAGE"
						// entry and cached on the field before being loaded. The next render
						// therefore takes the branch above.
						if (formDetails.getValue() != null) {
							formDetails.setMulImageData(new MulImageData(formDetails.getId(), formDetails.getType(), null, null, formDetails.getValue(),
									false, "IMAGE", 1, formDetails.getImgWidth(), formDetails.getImgHeight()));
							RequestCreator requestCreator = Picasso.with(activity).load(formDetails.getValue());
							requestCreator.fit();
							requestCreator.centerCrop();
							requestCreator.placeholder(activity.getResources().getDrawable(R.drawable.ic_image_file));
							requestCreator.into(imgView);
						}
					}
				}
				subLayout.addView(view, layoutParamsLL);
			} else {
				TextView tv = createCell(subLayout, border);
				tv.setText(formDetails.getTitle());
			}
		} else if (formDetails.getType().equals("picture_with_geo")) {
			// Uses the same lazy path-to-content-Uri resolution as the picture branch, and it runs
			// only when no Uri is cached yet.
			if (formDetails.getMulImageData() != null && formDetails.getMulImageData().getUri() == null && formDetails.getMulImageData().getPath() != null) {
				File file = new File(formDetails.getMulImageData().getPath());
				if (file.exists()) {
					Uri newUri = FileProvider.getUriForFile(activity,
							"com.melromex.trackwick.provider",
							file);
					formDetails.getMulImageData().setUri(newUri);
				}
			}
			// Shown when either geo pictures exist or a local Uri was resolved. Otherwise the
			// title is shown.
			if ((formDetails.getPicturesGeo() != null && !formDetails.getPicturesGeo().isEmpty()) || (formDetails.getMulImageData() != null && formDetails.getMulImageData().getUri() != null)) {
				View view = LayoutInflater.from(activity).inflate(R.layout.form_table_image_item, null);
				LinearLayout llContainer = view.findViewById(R.id.ll_container);
				RelativeLayout rlImage = view.findViewById(R.id.rl_image);
				llContainer.setGravity(Gravity.CENTER);
				LinearLayout.LayoutParams layoutParamsLL = new LinearLayout.LayoutParams(300, LinearLayout.LayoutParams.MATCH_PARENT);
				llContainer.setLayoutParams(layoutParamsLL);
				llContainer.setBackground(border);

				ImageView imgView = view.findViewById(R.id.image_view);
				rlImage.setBackground(activity.getResources().getDrawable(R.drawable.create_task_outer_box));

				// An existing MulImageData wins over picturesGeo, and again a Uri wins over a url.
				if (formDetails.getMulImageData() != null) {
					if (formDetails.getMulImageData().getUri() != null) {
						RequestCreator requestCreator = Picasso.with(activity).load(formDetails.getMulImageData().getUri());
						requestCreator.fit();
						requestCreator.centerCrop();
						requestCreator.placeholder(activity.getResources().getDrawable(R.drawable.ic_image_file));
						requestCreator.into(imgView);
					} else if (formDetails.getMulImageData().getUrl() != null) {
						RequestCreator requestCreator = Picasso.with(activity).load(formDetails.getMulImageData().getUrl());
						requestCreator.fit();
						requestCreator.centerCrop();
						requestCreator.placeholder(activity.getResources().getDrawable(R.drawable.ic_image_file));
						requestCreator.into(imgView);
					}
				} else if (formDetails.getPicturesGeo() != null && !formDetails.getPicturesGeo().isEmpty()) {
					// Only the first geo picture is shown and cached. For example, three
					// PictureData entries still produce one thumbnail from entry 0.
					formDetails.setMulImageData(new MulImageData(formDetails.getId(), formDetails.getType(), null, null, formDetails.getPicturesGeo().get(0).getUrl(),
							false, "IMAGE", 1, formDetails.getImgWidth(), formDetails.getImgHeight()));
					RequestCreator requestCreator = Picasso.with(activity).load(formDetails.getPicturesGeo().get(0).getUrl());
					requestCreator.fit();
					requestCreator.centerCrop();
					requestCreator.placeholder(activity.getResources().getDrawable(R.drawable.ic_image_file));
					requestCreator.into(imgView);
				}
				subLayout.addView(view, layoutParamsLL);
			} else {
				TextView tv = createCell(subLayout, border);
				tv.setText(formDetails.getTitle());
			}
		} else if (formDetails.getType().equals("pictures")) {
			// A non-empty mulImageDataList is preferred. Otherwise the value is read as a JSON
			// array of URL strings, so ["u1","u2"] yields two MulImageData entries.
			if (formDetails.getValue() != null || (formDetails.getMulImageDataList() != null && !formDetails.getMulImageDataList().isEmpty())) {
				List<MulImageData> images = new ArrayList<>();
				if (formDetails.getMulImageDataList() != null && !formDetails.getMulImageDataList().isEmpty()) {
					// Copies references, not objects, so setUri on an item below also updates the
					// field's original list entries.
					images.addAll(formDetails.getMulImageDataList());
				} else {
					if (formDetails.getValue() != null) {
						List<String> items = gson.fromJson(formDetails.getValue(), new TypeToken<List<String>>() {
						}.getType());
						if (items != null) {
							for (String url : items) {
								images.add(new MulImageData(formDetails.getId(), formDetails.getType(), null, null, url, true, "IMAGE", 1, formDetails.getImgWidth(), formDetails.getImgHeight()));
							}
						}
					}
				}
				// The rebuilt list is written back, so a value-only field gets its parsed list
				// cached for the next render.
				formDetails.setMulImageDataList(images);

				// The whole strip is one 300-pixel-wide cell no matter how many thumbnails it
				// holds.
				LinearLayout llContainer = new LinearLayout(activity);
				llContainer.setOrientation(LinearLayout.HORIZONTAL);
				LinearLayout.LayoutParams layoutParamsLL = new LinearLayout.LayoutParams(300, LinearLayout.LayoutParams.MATCH_PARENT);
				llContainer.setLayoutParams(layoutParamsLL);
				llContainer.setGravity(Gravity.CENTER);
				llContainer.setBackground(border);
				// A value of "[]" gives an empty list, so an empty bordered strip is added rather
				// than the title.
				if (!images.isEmpty()) {
					for (int i = 0; i < images.size(); i++) {
						View view = LayoutInflater.from(activity).inflate(R.layout.form_table_image_item, null);
						ImageView imgView = view.findViewById(R.id.image_view);

						LinearLayout llContainerImg = view.findViewById(R.id.ll_container);
						RelativeLayout rlImage = view.findViewById(R.id.rl_image);
						rlImage.setBackground(activity.getResources().getDrawable(R.drawable.create_task_outer_box));
						llContainerImg.setOrientation(LinearLayout.HORIZONTAL);
						llContainerImg.setGravity(Gravity.CENTER);
						// Each thumbnail prefers a cached Uri, then a url, then a local path. The
						// path is resolved to a content Uri once and cached on the item. A missing
						// file leaves the thumbnail blank, but its view is still added.
						if (images.get(i).getUri() != null) {
							RequestCreator requestCreator = Picasso.with(activity).load(images.get(i).getUri());
							requestCreator.fit();
							requestCreator.centerCrop();
							requestCreator.placeholder(activity.getResources().getDrawable(R.drawable.ic_image_file));
							requestCreator.into(imgView);
						} else if (images.get(i).getUrl() != null) {
							RequestCreator requestCreator = Picasso.with(activity).load(images.get(i).getUrl());
							requestCreator.fit();
							requestCreator.centerCrop();
							requestCreator.placeholder(activity.getResources().getDrawable(R.drawable.ic_image_file));
							requestCreator.into(imgView);
						} else if (images.get(i).getPath() != null) {
							File file = new File(images.get(i).getPath());
							if (file.exists()) {
								Uri newUri = FileProvider.getUriForFile(activity,
										"com.melromex.trackwick.provider",
										file);
								images.get(i).setUri(newUri);

								RequestCreator requestCreator = Picasso.with(activity).load(images.get(i).getUri());
								requestCreator.fit();
								requestCreator.centerCrop();
								requestCreator.placeholder(activity.getResources().getDrawable(R.drawable.ic_image_file));
								requestCreator.into(imgView);
							}

						}
						llContainer.addView(view);
					}
				}
				subLayout.addView(llContainer, layoutParamsLL);
			} else {
				TextView tv = createCell(subLayout, border);
				tv.setText(formDetails.getTitle());
			}
		} else if (formDetails.getType().equalsIgnoreCase("DOC")) {
			if (formDetails.getValue() != null || (formDetails.getMulImageDataList() != null && !formDetails.getMulImageDataList().isEmpty())) {
				List<MulImageData> images = new ArrayList<>();
				if (formDetails.getMulImageDataList() != null && !formDetails.getMulImageDataList().isEmpty()) {
					// Existing entries are kept if they have a path to a file that exists or a
					// url; the filtered list replaces the field's list below.
					for (MulImageData image : formDetails.getMulImageDataList()) {
						if (image.getPath() != null && new File(image.getPath()).exists()) {
							File file = new File(image.getPath());
							Uri newUri = FileProvider.getUriForFile(activity,
									"com.melromex.trackwick.provider",
									file);
							image.setUri(newUri);
							images.add(image);
						} else if (image.getUrl() != null) {
							images.add(image);
						}
					}
				} else {
					if (formDetails.getValue() != null) {
						List<String> items = gson.fromJson(formDetails.getValue(), new TypeToken<List<String>>() {
						}.getType());
						if (items != null) {
							for (String url : items) {
								// Each URL from the value becomes an entry tagged "PDF".
								images.add(new MulImageData(formDetails.getId(), formDetails.getType(), null, null, url, true, "PDF", 1, formDetails.getImgWidth(), formDetails.getImgHeight()));
							}
						}
					}
				}

				formDetails.setMulImageDataList(images);

				LinearLayout llContainer = new LinearLayout(activity);
				llContainer.setOrientation(LinearLayout.HORIZONTAL);
				LinearLayout.LayoutParams layoutParamsLL = new LinearLayout.LayoutParams(300, LinearLayout.LayoutParams.MATCH_PARENT);
				llContainer.setLayoutParams(layoutParamsLL);
				llContainer.setGravity(Gravity.CENTER);
				llContainer.setBackground(border);

				if (!images.isEmpty()) {
					for (int i = 0; i < images.size(); i++) {
						View view = LayoutInflater.from(activity).inflate(R.layout.form_table_image_item, null);
						ImageView imgView = view.findViewById(R.id.image_view);

						LinearLayout llContainerImg = view.findViewById(R.id.ll_container);
						RelativeLayout rlImage = view.findViewById(R.id.rl_image);
						rlImage.setBackground(activity.getResources().getDrawable(R.drawable.create_task_outer_box));
						llContainerImg.setOrientation(LinearLayout.HORIZONTAL);
						llContainerImg.setGravity(Gravity.CENTER);
						// Documents are never loaded. Every entry shows the same fixed document
						// icon, one per entry.
						imgView.setImageResource(R.drawable.icon_doc_add);
						llContainer.addView(view);
					}
				}
				subLayout.addView(llContainer, layoutParamsLL);
			} else {
				TextView tv = createCell(subLayout, border);
				tv.setText(formDetails.getTitle());
			}
		} else if (formDetails.getType().equals("pictures_with_geo")) {
			// Works like the pictures branch, except the fallback source is picturesGeo instead of
			// a JSON value.
			if ((formDetails.getPicturesGeo() != null && !formDetails.getPicturesGeo().isEmpty()) || (formDetails.getMulImageDataList() != null && !formDetails.getMulImageDataList().isEmpty())) {
				List<MulImageData> images = new ArrayList<>();
				if (formDetails.getMulImageDataList() != null && !formDetails.getMulImageDataList().isEmpty()) {
					images.addAll(formDetails.getMulImageDataList());
				} else {
					// Builds one "IMAGE" entry per PictureData, using its url.
					for (PictureData pictureData : formDetails.getPicturesGeo()) {
						images.add(new MulImageData(formDetails.getId(), formDetails.getType(), null, null, pictureData.getUrl(), true, "IMAGE", 1, formDetails.getImgWidth(), formDetails.getImgHeight()));
					}
				}
				formDetails.setMulImageDataList(images);

				LinearLayout llContainer = new LinearLayout(activity);
				llContainer.setOrientation(LinearLayout.HORIZONTAL);
				LinearLayout.LayoutParams layoutParamsLL = new LinearLayout.LayoutParams(300, LinearLayout.LayoutParams.MATCH_PARENT);
				llContainer.setLayoutParams(layoutParamsLL);
				llContainer.setGravity(Gravity.CENTER);
				llContainer.setBackground(border);
				if (!images.isEmpty()) {
					for (int i = 0; i < images.size(); i++) {
						View view = LayoutInflater.from(activity).inflate(R.layout.form_table_image_item, null);
						ImageView imgView = view.findViewById(R.id.image_view);

						LinearLayout llContainerImg = view.findViewById(R.id.ll_container);
						RelativeLayout rlImage = view.findViewById(R.id.rl_image);
						rlImage.setBackground(activity.getResources().getDrawable(R.drawable.create_task_outer_box));
						llContainerImg.setOrientation(LinearLayout.HORIZONTAL);
						llContainerImg.setGravity(Gravity.CENTER);
						if (images.get(i).getUri() != null) {
							RequestCreator requestCreator = Picasso.with(activity).load(images.get(i).getUri());
							requestCreator.fit();
							requestCreator.centerCrop();
							requestCreator.placeholder(activity.getResources().getDrawable(R.drawable.ic_image_file));
							requestCreator.into(imgView);
						} else if (images.get(i).getUrl() != null) {
							RequestCreator requestCreator = Picasso.with(activity).load(images.get(i).getUrl());
							requestCreator.fit();
							requestCreator.centerCrop();
							requestCreator.placeholder(activity.getResources().getDrawable(R.drawable.ic_image_file));
							requestCreator.into(imgView);
						} else if (images.get(i).getPath() != null) {
							File file = new File(images.get(i).getPath());
							if (file.exists()) {
								Uri newUri = FileProvider.getUriForFile(activity,
										"com.melromex.trackwick.provider",
										file);
								images.get(i).setUri(newUri);

								RequestCreator requestCreator = Picasso.with(activity).load(images.get(i).getUri());
								requestCreator.fit();
								requestCreator.centerCrop();
								requestCreator.placeholder(activity.getResources().getDrawable(R.drawable.ic_image_file));
								requestCreator.into(imgView);
							}

						}
						llContainer.addView(view);
					}
				}
				subLayout.addView(llContainer, layoutParamsLL);
			} else {
				TextView tv = createCell(subLayout, border);
				tv.setText(formDetails.getTitle());
			}
		}
	}

	/**
	 * Builds a link-styled, fixed-width cell, appends it to subLayout and returns it. formType,
	 * finalSubLayout, map, formDetails and imgView are not used for drawing; they are only
	 * captured for the delete confirmation.
	 */
	private TextView createRowTextView(LinearLayout subLayout, GradientDrawable border, String formType,
			LinearLayout finalSubLayout, LinkedHashMap<String, List<FormDetails>> map, final FormDetails formDetails, ImageView imgView) {
		// The view is inflated without a parent, so the LayoutParams built below are the ones that
		// apply when it is added.
		TextView actv = (TextView) ((LayoutInflater) activity.getApplicationContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.report_item, null);
		// Blue text with an underline flag added to the existing paint flags, which makes the cell
		// read as a link.
		actv.setTextColor(Color.parseColor("#0645ad"));
		actv.setBackgroundDrawable(border);
		actv.setPadding(12, 20, 12, 20);
		actv.setGravity(Gravity.CENTER);
		// Equal minimum and maximum widths pin the cell at 300 pixels, matching the image cells.
		// Longer text wraps to two lines and is then ellipsized at the end.
		actv.setMinWidth(300);
		actv.setMaxWidth(300);
		actv.setMaxLines(2);
		actv.setPaintFlags(actv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		actv.setEllipsize(TextUtils.TruncateAt.END);
		// setElegantTextHeight only exists from Lollipop on, so older devices skip it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			actv.setElegantTextHeight(true);
		}

		// Width is wrap-content, but the fixed text width keeps it at 300 pixels. The height
		// matches the parent row.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.MATCH_PARENT);


		// Tapping the cell asks for confirmation before the row is deleted.
		actv.setOnClickListener(v -> {
			// A new callback is made on every tap. It captures this renderer, the row map, form
			// type, field, layout and image view, so the dialog's result can act on exactly this
			// row.
			ImageDetachCallback dc = new ImageDetachCallback(FormFieldRenderer.this, map, formType, formDetails, finalSubLayout, imgView);
			DialogFragment confirmDialog = ConfirmCommentDialog.newInstance(dc,
					AppUtils.translate(activity, activity.getResources().getString(R.string.delete_this_row)),
					AppUtils.translate(activity, activity.getResources().getString(R.string.confirm_delete_row)), null);
			// The dialog's fragment tag is the translated delete string, so the tag differs by
			// language.
			confirmDialog.show(activity.getSupportFragmentManager(), AppUtils.translate(activity, activity.getResources().getString(R.string.delete)));
		});
		// The cell is attached before being returned, so the caller receives a view that is
		// already in the layout.
		subLayout.addView(actv, layoutParams);
		return actv;
	}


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
    /*
     * Renders dynamic form field views and keeps the entered values in a form values map.
     */

    /**
     * Adds a follow-up block only when followUp is non-null and enabled; in every case the
     * container passed in is returned, not the inflated block.
     */
    private View buildFollowUpView(LinearLayout fieldViewsContainer, boolean canEdit, FollowUp followUp, LinkedHashMap<String, Object> formValues) {

        if (followUp != null && followUp.getEnable() != null && followUp.getEnable()) {
            this.followUp = _followUp = new FollowUp();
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
                    ((BaseActivity) activity).showAddPhotoDialog(false, true, self, false, imageData);
                } else if (activity instanceof CustomerDetailActivity) {
                    ((CustomerDetailActivity) activity).showAddPhotoDialogWithData(false, true, self, false, imageData);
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
                        ((BaseActivity) activity).showAddPhotoDialog(false, true, self, false, imageData);
                    } else if (activity instanceof CustomerDetailActivity) {
                        ((CustomerDetailActivity) activity).showAddPhotoDialogWithData(false, true, self, false, imageData);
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
    void renderTagList(List<String> data, FlowLayout llParentGeo, boolean isCommon, String id, LinkedHashMap<String, Object> formValues) {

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
     * Redraws a field's uploaded files inside the view stored for the id in fieldLayouts, which
     * must already hold that view.
     */
    private void renderUploadedImages(List<MulImageData> data, boolean canEdit, String id, final LinkedHashMap<String, Object> formValues){
        View fieldView = fieldLayouts.get(id);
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
                            List<MulImageData> currentList = (List<MulImageData>) formValues.get(uploadImageData.getId());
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


    /*
     * Validates and gathers the answers of a dynamic form whose fields are FormDetails records, each
     * with a type string, an optional flag isO and condition branches keyed by a selected value.
     * saveEntries validates one sub-form entry from formData through collectValues in update mode. It
     * then files the entry in groupedDetails, passes a Draft of the whole map to saveDraft, and
     * re-renders the group view it finds through fieldLayouts and findDetailsById. collectValues walks
     * the fields and only their active branches, either writing each value onto its FormDetails or
     * collecting strings into validationErrors. preSubmit gathers already uploaded files as JSON, and
     * at the first local file it calls ImageUtils.attachFile and stops. Both walks stop at the first
     * required field without a value, after one showMessage call.
     */
    /*
     * Holds the form state that saveEntries, collectValues and preSubmit share; apart from the field
     * list and output map passed in, each method reads the maps below directly rather than taking them
     * as arguments.
     */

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
                    // Relies on fieldLayouts holding a view for formId and on that view containing
                    // both child ids.
                    View view = fieldLayouts.get(formId);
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


    /*
     * Collects and stores answers for a rendered form. Picker, dialog and location callbacks find a
     * field's root view in fieldLayouts by question id, update its child views, write the answer into a
     * form-data map, and persist it through saveDraft. saveDraft also clears any fields that depend on
     * the changed one. submit checks the follow-up settings and connectivity before calling saveForm,
     * and collectValues flattens the answers into a string map, following conditional sub-fields. The
     * location and image callbacks call the FollowUpLocationCallback only when preSubmit and
     * allMediaReady both return true, so setListener must run before those callbacks fire.
     */
    /*
     * Implements five callback interfaces so a single instance can receive the results of list, image,
     * key-value, date and form dialogs, including ListSelectDialog through self.
     */

    /**
     * Copies the selection into a fresh list before renderTagList draws the tags into the field's
     * flow layout.
     */
    @Override
    public void onStringListSelected(List<String> values, String questionId, LinkedHashMap<String, Object> formData) {
        FlowLayout llAddData = fieldLayouts.get(questionId).findViewById(R.id.ll_add_data);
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
        FontTextView tvDateRange = fieldLayouts.get(questionId).findViewById(R.id.tv_date_range);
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
                                View v = fieldLayouts.get(idValue.getId());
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
            }, params, app.getEmployee(), details.getOnChangeApi().getParam());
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
        View v = fieldLayouts.get(mulImageData.getId());
        ImageView ivThumb = v.findViewById(R.id.iv_sign);
        ImageView ivFake = v.findViewById(R.id.iv_sign_fake);
        ivThumb.setVisibility(View.VISIBLE);
        ivFake.setVisibility(View.VISIBLE);
        v.findViewById(R.id.tv_clear).setVisibility(View.VISIBLE);
        v.findViewById(R.id.rl_middle_container).setVisibility(View.GONE);
        mulImageData.getFormFieldData().put(mulImageData.getId(), mulImageData);
        // Loads the same Uri twice: into ivThumb with the request below, and plainly into ivFake.
        RequestCreator t = Picasso.with(activity).load(picUri);
        t.fit();
        t.centerCrop();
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
                if (preSubmit(formDetails, false, validationErrors) && allMediaReady()) {
                    listener.onFollowUpLocated(followUp, loc);
                }
            }
        } else {
            hideProgress();
            if (preSubmit(formDetails, false, validationErrors) && allMediaReady()) {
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
                            View v = fieldLayouts.get(mulImageData.getId());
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
     * preSubmit on the form.
     */
    @Override
    public void onImageAdded(MulImageData mulImageData) {
        if (mulImageData != null) {
            if (mulImageData.isTable()) {
                if (allMediaReady()) {
                    listener.onFollowUpLocated(followUp, lastLocation);
                }
            } else {
                if (preSubmit(formDetails, false, validationErrors) && allMediaReady()) {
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
                    if (d.getRange() != null) {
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
                    // Media fields hand the whole current list and formBody to preSubmit, whose
                    // result decides whether the walk continues.
                    next = preSubmit(formDetails, true, formBody);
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
    void saveDraft(String key, Draft draft, String questionId, LinkedHashMap<String, Object> formData) {
        clearDependents(questionId, formData, detailsById);
        if (keyPrefix != null && editable) {
            drafts.put(key, draft);
            app.appPrefs.saveDraftMap(keyPrefix, drafts);
        }
    }

    /**
     * Same as the overload above, but it clears dependents against the definitions passed in.
     */
    void saveDraft(String key, Draft draft, String questionId, LinkedHashMap<String, Object> formData, Map<String, FormDetails> detailsById) {
        clearDependents(questionId, formData, detailsById);
        if (keyPrefix != null && editable) {
            drafts.put(key, draft);
            app.appPrefs.saveDraftMap(keyPrefix, drafts);
        }
    }

    /**
     * For a plain list the whole result list is stored, but only the first entry is shown and
     * saved, so at least one result is expected. Entity selections are drawn as tags instead. The
     * draft save clears dependents against formValues, not formData.
     */
    @Override
    public void onKeyValuesChosen(List<KeyValue> results, String questionId, LinkedHashMap<String, Object> formData, boolean fromEntity) {
        View v = fieldLayouts.get(questionId);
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
     * For each dependChild id of the changed field, the answer and the draft under keyPrefix plus
     * that id are removed. The label is greyed to the hint colour to show it is unanswered. The instanceof
     * check also rejects a missing view.
     */
    private void clearDependents(String questionId, LinkedHashMap<String, Object> formData, Map<String, FormDetails> detailsById) {

        if (detailsById != null) {
            FormDetails details = detailsById.get(questionId);
            if (details != null && details.getDependChild() != null && !details.getDependChild().isEmpty()) {
                for (String depend : details.getDependChild()) {
                    formData.remove(depend);
                    drafts.remove(keyPrefix + depend);
                    Object v = fieldLayouts.get(depend);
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
        View v = fieldLayouts.get(d.getId());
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
}
