/*
 * Shows the signed-in employee's profile in a full-screen dialog and sends edits to the birth
 * date, gender, blood group, address and photo. onCreate binds the views, colours them from the
 * app config and wires listeners that write each edit into a field (dob, genderKey,
 * bloodGroupValue, address, thumbPair); it then calls populateProfile to fill everything from
 * app.getEmployee(). The accept button runs saveProfile(false), which builds an UpdateProfile and,
 * if anything differs from the stored employee, shows a progress dialog and calls onProgress to
 * hand the request to ApiCaller with this dialog as the UploadView. onResponse stores the returned
 * User and repopulates the views. onCancel asks for confirmation and then runs saveProfile(true),
 * which sends a request carrying only the rThumb flag.
 */
package com.melromex.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.melromex.BaseActivity;
import com.melromex.callbacks.DateSetCallback;
import com.melromex.callbacks.ImagePickCallback;
import com.melromex.commons.RequestInfo;
import com.melromex.commons.TrackApplication;
import com.melromex.commons.AppUtils;
import com.melromex.helper.DateFormats;
import com.melromex.helper.ImageUtils;
import com.melromex.helper.RoundedBitmapTransformation;
import com.melromex.model.Geo;
import com.melromex.model.KeyValue;
import com.melromex.model.KeyValueModel;
import com.melromex.model.MulImageData;
import com.melromex.model.User;
import com.melromex.network.ApiCaller;
import com.melromex.api.listener.ResultListener;
import com.melromex.network.listener.UploadView;
import com.melromex.request.UpdateProfile;
import com.melromex.response.GenericResponse;
import com.melromex.trackwick.R;
import com.melromex.views.FontEditTextView;
import com.melromex.views.FontTextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProfileDialog extends FullScreenDialog implements UploadView, ImagePickCallback {

    /**
     * Host screen, taken from the constructor's context by a cast, so the dialog can only be
     * created from a BaseActivity; it is used for resources, starting the image viewer and showing
     * the photo and progress dialogs.
     */
    private BaseActivity activity;
    /**
     * Self-reference so anonymous listeners can dismiss the dialog and pass it on as the
     * UploadView or ImagePickCallback.
     */
    private ProfileDialog dialog;
    private ImageView profileImage;
    /**
     * Shared application object that supplies both the UI config and the employee record;
     * onResponse replaces that employee.
     */
    private TrackApplication app;
    /**
     * Written by saveProfile and read by onProgress, so a request exists only after saveProfile
     * has run at least once.
     */
    private UpdateProfile updateRequest;
    /**
     * Gender key to display label. Spinner positions come from this map's entry order, both when
     * the adapter is built and when the stored gender is selected, so both loops must iterate the
     * same unmodified map.
     */
    private HashMap<String, String> genderMap = new HashMap<>();
    private List<String> bloodGroups = new ArrayList<>();
    private LinearLayout tagsLayout;
    private Spinner genderSpinner;
    private Spinner bloodGroupSpinner;
    private FontTextView nameText;
    private FontTextView emailText;
    private FontTextView joinDateText;
    private FontTextView dobText;
    private FontEditTextView addressEdit;
    /**
     * The currently chosen birth date. It is replaced by the date picker and compared by identity
     * with dobInitial in saveProfile.
     */
    private Calendar dob = null;
    /**
     * The birth date as loaded by populateProfile; it is the same Calendar object as dob until the
     * picker assigns a new one.
     */
    private Calendar dobInitial = null;
    /**
     * Mirrors the address field through the TextWatcher. Because the watcher is registered before
     * populateProfile sets the text, this holds the stored address even if the user never edits
     * it.
     */
    private String address = null;
    /**
     * Key of the selected gender, not its label. It stays null until the spinner reports a
     * selection.
     */
    private String genderKey = null;
    private String bloodGroupValue = null;
    /**
     * Key holds a newly picked photo encoded by AppUtils.encodeBitmap, and value holds the
     * employee's thumb URL. saveProfile sends only the key, and openFullImage prefers the key over
     * the value.
     */
    private KeyValue thumbPair;

    /**
     * The caller must pass a BaseActivity whose application is a TrackApplication, or the casts
     * below throw ClassCastException.
     */
    public ProfileDialog(Context context) {
        super(context, true);
        getWindow().getAttributes().windowAnimations = R.style.CalenderAnimation;
        // requestFeature must run before content is set, which happens later in onCreate. It is
        // therefore done here in the constructor.
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // ADJUST_RESIZE shrinks the window so the address field stays visible above the keyboard.
        // STATE_ALWAYS_HIDDEN keeps the keyboard closed when the dialog opens.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        dialog = this;
        activity = (BaseActivity) context;
        app = (TrackApplication) activity.getApplication();
        thumbPair = new KeyValue();
    }

    /**
     * Opens ImageViewer with the picked photo's encoded data under "bitmapData" if there is one,
     * otherwise with the thumb URL under "data". It does nothing when neither is set, for example
     * when the employee has no thumb and nothing has been picked.
     */
    private void openFullImage() {
        if (thumbPair != null && (thumbPair.getKey() != null || thumbPair.getValue() != null)) {
            Intent intent = new Intent(activity, ImageViewer.class);
            if (thumbPair.getKey() != null) {
                intent.putExtra("bitmapData", thumbPair.getKey());
            } else if (thumbPair.getValue() != null) {
                intent.putExtra("data", thumbPair.getValue());
            }
            activity.startActivity(intent);
        }
    }

    /**
     * Spinner adapter over plain blood-group strings. Each call builds a new black TextView
     * instead of reusing the recycled view, and the item id is simply the position.
     */
    public class BloodGroupAdapter extends BaseAdapter implements SpinnerAdapter {


        private List<String> items;

        public BloodGroupAdapter(List<String> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public String getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            TextView text = new TextView(activity);
            text.setGravity(Gravity.LEFT);
            text.setTextSize(16);
            text.setText(items.get(i));
            text.setTextColor(Color.BLACK);
            return text;
        }

        @Override
        public View getDropDownView(int i, View view, ViewGroup viewGroup) {
            TextView textView = new TextView(activity);
            textView.setPadding((int) activity.getResources().getDimension(R.dimen.activity_vertical_margin),
                    (int) activity.getResources().getDimension(R.dimen.activity_vertical_margin),
                    (int) activity.getResources().getDimension(R.dimen.activity_vertical_margin),
                    (int) activity.getResources().getDimension(R.dimen.activity_vertical_margin));
            textView.setTextSize(15);
            textView.setGravity(Gravity.LEFT);
            textView.setText(items.get(i));
            textView.setTextColor(Color.BLACK);
            textView.setBackgroundColor(activity.getResources().getColor(R.color.white));
            return textView;
        }


    }


    /**
     * Like BloodGroupAdapter, but over KeyValueModel items. It displays each model's value (the
     * label), while the selection listener in onCreate reads the key.
     */
    public class GenderAdapter extends BaseAdapter implements SpinnerAdapter {


        private List<KeyValueModel> items;

        public GenderAdapter(List<KeyValueModel> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public KeyValueModel getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            KeyValueModel model = getItem(i);
            TextView text = new TextView(activity);
            text.setGravity(Gravity.LEFT);
            text.setTextSize(16);
            text.setText(model.getValue());
            text.setTextColor(Color.BLACK);
            return text;
        }

        @Override
        public View getDropDownView(int i, View view, ViewGroup viewGroup) {
            KeyValueModel model = getItem(i);
            TextView textView = new TextView(activity);
            textView.setPadding((int) activity.getResources().getDimension(R.dimen.activity_vertical_margin),
                    (int) activity.getResources().getDimension(R.dimen.activity_vertical_margin),
                    (int) activity.getResources().getDimension(R.dimen.activity_vertical_margin),
                    (int) activity.getResources().getDimension(R.dimen.activity_vertical_margin));
            textView.setTextSize(15);
            textView.setGravity(Gravity.LEFT);
            textView.setText(model.getValue());
            textView.setTextColor(Color.BLACK);
            textView.setBackgroundColor(activity.getResources().getColor(R.color.white));
            return textView;
        }


    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void onCreate(Bundle savedInstanceState) {
        // Every findViewById below depends on this layout being set first.
        setContentView(R.layout.dialog_profile);
        tagsLayout = (LinearLayout) findViewById(R.id.ll_tags);
        ImageView cameraView = (ImageView) findViewById(R.id.iv_camera);
        RelativeLayout cameralayout = (RelativeLayout) findViewById(R.id.rl_camera);
        ImageView profileBackground = (ImageView) findViewById(R.id.iv_boarder);
        ImageView cameraBackground = (ImageView) findViewById(R.id.iv_camera_bg);
        profileImage = (ImageView) findViewById(R.id.iv_profile_pic);
        RelativeLayout nameLayout = (RelativeLayout) findViewById(R.id.rl_name);
        RelativeLayout emailLayout = (RelativeLayout) findViewById(R.id.rl_email);
        RelativeLayout joinDateLayout = (RelativeLayout) findViewById(R.id.rl_join_date);
        RelativeLayout dobLayout = (RelativeLayout) findViewById(R.id.rl_dob);
        RelativeLayout bloodGroupLayout = (RelativeLayout) findViewById(R.id.rl_blood_group);
        RelativeLayout addressLayout = (RelativeLayout) findViewById(R.id.rl_address);
        RelativeLayout genderLayout = (RelativeLayout) findViewById(R.id.rl_gender);
        nameText = (FontTextView) findViewById(R.id.tv_enter_name);
        emailText = (FontTextView) findViewById(R.id.tv_enter_email);
        joinDateText = (FontTextView) findViewById(R.id.tv_enter_join_date);
        dobText = (FontTextView) findViewById(R.id.tv_enter_dob);
        bloodGroupSpinner = (Spinner) findViewById(R.id.spn_blood_group);
        addressEdit = (FontEditTextView) findViewById(R.id.et_address);
        // The cursor stays hidden until the address field is tapped (see the click listener
        // below), so the field reads like plain text at first.
        addressEdit.setCursorVisible(false);
        genderSpinner = (Spinner) findViewById(R.id.spn_gender);
        ImageView calendarView = (ImageView) findViewById(R.id.iv_calendar);
        ImageView addressEditView = (ImageView) findViewById(R.id.iv_addres_edit);
        ImageView genderArrow = (ImageView) findViewById(R.id.iv_gender_arrow);
        cameraView.setColorFilter(Color.parseColor("#ffffff"));
        View header = findViewById(R.id.header_layout);
        TextView title = (TextView) findViewById(R.id.tv_header_title);
        ImageView back = (ImageView) findViewById(R.id.btnHome);
        ImageView accept = (ImageView) findViewById(R.id.iv_done);
        // Header visibility and title both derive from the profile_update string through AppUtils.
        accept.setVisibility(AppUtils.resolveVisibility(activity, activity.getResources().getString(R.string.profile_update)));
        title.setText(AppUtils.getLocalizedString(activity, activity.getResources().getString(R.string.profile_update)));
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        // Shared by the date-of-birth row and its calendar icon, so tapping either opens the same
        // picker, seeded with the current dob.
        View.OnClickListener pickDob = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A birth date lies before today; the picked day replaces dob, which saveProfile counts as a change.
                AppUtils.setDateRange(dob, Calendar.getInstance(), activity, new DateSetCallback() {
                    @Override
                    public void onDateSet(Calendar calendar, String key) {
                        dob = calendar;
                        dobText.setText(DateFormats.dateFormatDashed.format(calendar.getTime()));
                    }
                }, true, true, "dob");
            }
        };
        dobLayout.setOnClickListener(pickDob);
        calendarView.setOnClickListener(pickDob);
        addressEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addressEdit.setCursorVisible(true);
            }
        });

        // With ui.isBg the header takes the config's bg colour and icons and text take slider;
        // otherwise the two colours swap roles. With no config the layout's own colours stay.
        // Color.parseColor throws IllegalArgumentException if a config colour is not a valid
        // colour string.
        if (app.getConfig() != null && app.getConfig().getUi().isBg()) {
            AppUtils.setHeaderBackground(app.getConfig().getUi().getColors().getHeader().getBg(), header);
            back.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            accept.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            AppUtils.setTextColor(app.getConfig().getUi().getColors().getHeader().getSlider(), title);
            nameLayout.setBackground(AppUtils.makeBackground(app.getConfig().getUi().getColors().getHeader().getBg()));
            emailLayout.setBackground(AppUtils.makeBackground(app.getConfig().getUi().getColors().getHeader().getBg()));
            joinDateLayout.setBackground(AppUtils.makeBackground(app.getConfig().getUi().getColors().getHeader().getBg()));
            dobLayout.setBackground(AppUtils.makeBackground(app.getConfig().getUi().getColors().getHeader().getBg()));
            bloodGroupLayout.setBackground(AppUtils.makeBackground(app.getConfig().getUi().getColors().getHeader().getBg()));
            addressLayout.setBackground(AppUtils.makeBackground(app.getConfig().getUi().getColors().getHeader().getBg()));
            genderLayout.setBackground(AppUtils.makeBackground(app.getConfig().getUi().getColors().getHeader().getBg()));
            calendarView.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            addressEditView.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            genderArrow.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            cameraBackground.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            profileBackground.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
        } else if (app.getConfig() != null) {
            AppUtils.setHeaderBackground(app.getConfig().getUi().getColors().getHeader().getSlider(), header);
            back.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            accept.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            AppUtils.setTextColor(app.getConfig().getUi().getColors().getHeader().getBg(), title);
            nameLayout.setBackground(AppUtils.makeBackground(app.getConfig().getUi().getColors().getHeader().getSlider()));
            emailLayout.setBackground(AppUtils.makeBackground(app.getConfig().getUi().getColors().getHeader().getSlider()));
            joinDateLayout.setBackground(AppUtils.makeBackground(app.getConfig().getUi().getColors().getHeader().getSlider()));
            dobLayout.setBackground(AppUtils.makeBackground(app.getConfig().getUi().getColors().getHeader().getSlider()));
            bloodGroupLayout.setBackground(AppUtils.makeBackground(app.getConfig().getUi().getColors().getHeader().getSlider()));
            addressLayout.setBackground(AppUtils.makeBackground(app.getConfig().getUi().getColors().getHeader().getSlider()));
            genderLayout.setBackground(AppUtils.makeBackground(app.getConfig().getUi().getColors().getHeader().getSlider()));
            calendarView.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            addressEditView.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            genderArrow.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            cameraBackground.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            profileBackground.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
        }

        // Opens the add-photo chooser with this dialog as the ImagePickCallback. Of the callbacks
        // below, only onImageUriCaptured acts on the result.
        cameralayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                activity.showAddPhotoDialog(true, true, dialog);
            }
        });

        addressEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Fires on every change, including the setText in populateProfile, so address
                // always matches the field's current text.
                address = charSequence.toString();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        bloodGroupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Stores the label string itself, since blood groups have no separate key.
                // saveProfile compares it with the employee's bgrp.
                bloodGroupValue = adapterView.getItemAtPosition(i).toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The gender spinner's items are the KeyValueModels built in populateProfile, so
                // the cast holds for any adapter set there.
                KeyValueModel model = (KeyValueModel) adapterView.getItemAtPosition(i);
                genderKey = model.getKey();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The false flag sends the edited fields rather than the rThumb-only request that
                // onCancel triggers.
                saveProfile(false);
            }
        });

        // Runs after the listeners are attached, so filling the address and spinners also updates
        // address and can update the selection fields.
        populateProfile();

        profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openFullImage();
            }
        });
    }


    @Override
    public void onImageCaptured(MulImageData data, Intent intent) {
    }

    /**
     * A photo taken with the camera and returned as a Uri is the only pick result that updates the
     * dialog.
     */
    @Override
    public void onImageUriCaptured(MulImageData data, Uri uri) {
        showPickedImage(uri);
    }

    @Override
    public void onImageCropped(MulImageData data, Intent intent) {
    }

    @Override
    public void onLocationChosen(String place, Geo location) {

    }

    @Override
    public void onImagePicked(MulImageData data, Intent intent) {

    }

    @Override
    public void onImageUriPicked(MulImageData data, Uri uri) {

    }

    /**
     * Fills every view from the app's config and employee. It is called from onCreate and again
     * from onResponse after a save, so it rebuilds the adapters and the tag list each time rather
     * than adding to them. Any part whose source data is null or empty is skipped and keeps its
     * current contents.
     */
    private void populateProfile() {
        if (app != null && app.getConfig() != null && app.getConfig().getBloodgrp() != null && app.getConfig().getBloodgrp().size() > 0) {
            bloodGroups = app.getConfig().getBloodgrp();
            BloodGroupAdapter adapter = new BloodGroupAdapter(bloodGroups);
            bloodGroupSpinner.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
        if (app != null && app.getEmployee() != null && app.getEmployee().getGenderList() != null && app.getEmployee().getGenderList().size() > 0) {
            genderMap = app.getEmployee().getGenderList();
            // Models are added in the map's iteration order; the gender selection loop further
            // down relies on the same order to turn a key into a position.
            List<KeyValueModel> models = new ArrayList<>();
            for (Map.Entry intgregPair : genderMap.entrySet()) {
                String key = (String) intgregPair.getKey();
                String value = (String) intgregPair.getValue();
                KeyValueModel model = new KeyValueModel(key, value);
                models.add(model);
            }
            GenderAdapter adapter = new GenderAdapter(models);
            genderSpinner.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
        if (app != null && app.getEmployee() != null) {
            if (app.getEmployee().getThumb() != null) {
                // Loads the remote thumb scaled to fit, centre-cropped and rounded, with
                // default_user shown until it arrives.
                RequestCreator theme = Picasso.with(activity).load(app.getEmployee().getThumb());
                theme.fit();
                theme.centerCrop();
                theme.transform(new RoundedBitmapTransformation(300, 1));
                theme.placeholder(activity.getResources().getDrawable(R.drawable.default_user));
                theme.into(profileImage);
                if (thumbPair != null) {
                    // Only the URL is updated; a photo picked in this session stays in the key, so
                    // openFullImage and saveProfile keep using it.
                    thumbPair.setValue(app.getEmployee().getThumb());
                }

            } else {
                profileImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.default_user));
                if (thumbPair != null) {
                    thumbPair.setValue(null);
                }
            }
            if (app.getEmployee().getTags() != null && app.getEmployee().getTags().size() > 0) {
                addTags(app.getEmployee().getTags());
            } else {
                // Hides the tag area when the employee has no tags; addTags makes it visible again
                // when tags arrive.
                tagsLayout.setVisibility(View.GONE);
            }
            if (app.getEmployee().getName() != null) {
                nameText.setText(app.getEmployee().getName());
            }
            if (app.getEmployee().getEmail() != null) {
                emailText.setText(app.getEmployee().getEmail());
            }
            if (app.getEmployee().getDoj() != null) {
                Calendar date = AppUtils.parseDate(app.getEmployee().getDoj());
                joinDateText.setText(DateFormats.dateFormatDashed.format(date.getTime()));
            }
            if (app.getEmployee().getDob() != null) {
                Calendar date = AppUtils.parseDate(app.getEmployee().getDob());
                // dob and dobInitial share one object, so saveProfile sees the date as unchanged
                // until the picker replaces dob.
                dob = date;
                dobInitial = date;
                dobText.setText(DateFormats.dateFormatDashed.format(date.getTime()));
            }
            if (app.getEmployee().getGender() != null) {
                if (genderMap != null && genderMap.size() > 0) {
                    int count = 0;
                    // Counts positions in the same entry order used to build the adapter. If no
                    // key matches, the spinner keeps its default first position.
                    for (Map.Entry intgregPair : genderMap.entrySet()) {
                        if (intgregPair.getKey().toString().equals(app.getEmployee().getGender())) {
                            genderSpinner.setSelection(count);
                        }
                        count++;
                    }
                }
            }
            if (app.getEmployee().getBgrp() != null) {
                if (bloodGroups != null && bloodGroups.size() > 0) {
                    int count = 0;
                    // Does not stop at the first match, so if the list held the same group twice,
                    // the later position would be the one selected.
                    for (String group : bloodGroups) {
                        if (group.equals(app.getEmployee().getBgrp())) {
                            bloodGroupSpinner.setSelection(count);
                        }
                        count++;
                    }
                }
            }
            if (app.getEmployee().getAddr() != null) {
                addressEdit.setText(app.getEmployee().getAddr());
                // Moves the caret to the end of the loaded address, for example to position 12 for
                // a 12-character address.
                addressEdit.setSelection(addressEdit.getText().toString().length());
            }
        }
    }

    /**
     * Rebuilds the tag rows from scratch: removing the old views first stops repeated calls from
     * stacking duplicate rows. Each map entry becomes one inflated row showing its key and value.
     */
    private void addTags(Map<String, String> tags) {
        tagsLayout.removeAllViews();
        tagsLayout.setVisibility(View.VISIBLE);
        if (tags != null && tags.size() > 0) {
            for (Map.Entry intgregPair : tags.entrySet()) {
                // Inflating with a null parent means the row's root layout parameters from XML are
                // not applied; addView later gives it default ones.
                View view = LayoutInflater.from(activity).inflate(R.layout.profile_tag_view, null);
                RelativeLayout rl_tags = (RelativeLayout) view.findViewById(R.id.rl_tags);
                FontTextView tv_key = (FontTextView) view.findViewById(R.id.tv_key);
                FontTextView tv_value = (FontTextView) view.findViewById(R.id.tv_value);
                // Tag rows follow the same colour rule as the profile rows in onCreate: bg when
                // ui.isBg, slider otherwise, and the layout default without a config.
                if (app.getConfig() != null && app.getConfig().getUi().isBg()) {
                    rl_tags.setBackground(AppUtils.makeBackground(app.getConfig().getUi().getColors().getHeader().getBg()));
                } else if (app.getConfig() != null) {
                    rl_tags.setBackground(AppUtils.makeBackground(app.getConfig().getUi().getColors().getHeader().getSlider()));
                }
                tv_key.setText((String) intgregPair.getKey());
                tv_value.setText((String) intgregPair.getValue());
                tagsLayout.addView(view);
            }
        }
    }

    /**
     * Decodes the chosen image. It keeps an encoded copy in thumbPair's key for upload and
     * full-screen viewing, and shows a rounded preview loaded by Picasso from a copy saved to the
     * gallery.
     */
    private void showPickedImage(Uri uri) {
        Bitmap bitmap = ImageUtils.loadBitmap(uri, activity);
        if (thumbPair != null) {
            thumbPair.setKey(AppUtils.encodeBitmap(bitmap));
        }
        RequestCreator theme = Picasso.with(activity).load(ImageUtils.saveBitmapToGallery(activity, bitmap));
        theme.fit();
        theme.centerCrop();
        theme.transform(new RoundedBitmapTransformation(300, 1));
        theme.into(profileImage);
    }

    /**
     * With throughCallBack true the request carries only rThumb=true and is sent at once. With
     * false a fresh request is filled from the edited fields and sent only if something differs
     * from the stored employee.
     */
    private void saveProfile(boolean throughCallBack) {
        updateRequest = new UpdateProfile();
        updateRequest.setrThumb(throughCallBack);
        if (!throughCallBack) {
            updateRequest = new UpdateProfile();
            // A blank address is sent as an empty string; otherwise it is trimmed, so "  Main St "
            // is sent as "Main St".
            if (address != null && address.trim().length() > 0) {
                updateRequest.setAddr(address.trim());
            } else {
                updateRequest.setAddr("");
            }
            if (genderKey != null) {
                updateRequest.setGender(genderKey);
            }
            if (bloodGroupValue != null)
                updateRequest.setBgrp(bloodGroupValue);
            if (thumbPair != null && thumbPair.getKey() != null) {
                updateRequest.setThumb(thumbPair.getKey());
            }
            if (dob != null) {
                // Sends the birth date as milliseconds since the epoch in decimal, so a Calendar
                // whose time is 1000 ms sends "1000".
                updateRequest.setDob(String.valueOf(dob.getTime().getTime()));
            }
            // Address, gender and blood group count as unchanged when unset or equal to the
            // employee's stored value. dob counts as unchanged only while it is still the same
            // object as dobInitial, and the photo only while no new image has been picked. This
            // check reads app.getEmployee(), so the employee must be loaded.
            if ((address == null || address.equals(app.getEmployee().getAddr())) && (genderKey == null || genderKey.equals(app.getEmployee().getGender())) &&
                    (bloodGroupValue == null || bloodGroupValue.equals(app.getEmployee().getBgrp()))
                    && dobInitial == dob &&
                    (thumbPair == null || thumbPair.getKey() == null)) {
                // nothing changed, so no update is sent
            } else {
                AppUtils.showProgressDialog(AppUtils.getLocalizedString(activity, activity.getResources().getString(R.string.please_wait)), false, activity);
                // Sends the request built above through onProgress with code 0.
                onProgress(0);
            }
        } else {
            AppUtils.showProgressDialog(AppUtils.getLocalizedString(activity, activity.getResources().getString(R.string.please_wait)), false, activity);
            onProgress(0);
        }

    }


    @Override
    public void onStart2() {

    }

    @Override
    public void onStop2() {

    }

    @Override
    public void onResponse(GenericResponse response, RequestInfo requestCode, int errorCode) {
        // The progress dialog opened by saveProfile is closed before the response is checked.
        AppUtils.dismissProgressDialog(activity);
        if (AppUtils.checkResponse(dialog, this, requestCode, response, activity, true, errorCode)) {
            User user = (User) response;
            if (user != null) {
                // Stores the returned User in both the application and its config, then
                // repopulates so the dialog shows the server's values.
                app.setEmployee(user);
                app.getConfig().setEmployeeResponse(user);
                populateProfile();
                activity.refreshMenu();
                if (app.getEmployee() != null && app.getEmployee().getThumb() != null) {
                    // The dialog closes only when the updated employee has a thumb; otherwise it
                    // stays open after populateProfile has refreshed it.
                    dismiss();
                }
            }
        }
    }

    @Override
    public void onProgress(int errorCode) {
        // Sends whatever request saveProfile last built for the current employee, passing this
        // dialog as the UploadView together with the given code.
        ApiCaller.getInstance().updateProfile(dialog, updateRequest, app.getEmployee(), errorCode);
    }

    @Override
    public void onRetry(int errorCode) {

    }

    @Override
    public boolean isReady() {
        // Always reports ready, with no conditions.
        return true;
    }

    @Override
    public void onCancel() {
        // The confirmation result is handled through onStop, which sends the rThumb-only request
        // via saveProfile(true).
        ResultListener listener = new ResultListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onStop() {
                saveProfile(true);
            }
        };
        // Title, message and tag are all localized strings taken from resources; no third action
        // is set.
        ConfirmDialog.createConfirmWithLabel(listener, AppUtils.getLocalizedString(activity, activity.getResources().getString(R.string.are_sure)), AppUtils.getLocalizedString(activity, activity.getResources().getString(R.string.confirm_delete)), null).show(activity.getSupportFragmentManager(), AppUtils.getLocalizedString(activity, activity.getResources().getString(R.string.confirm)));
    }
}
