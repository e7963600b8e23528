/*
 * Builds a dynamic tag form inside given layouts and later validates it into a map of tag id to
 * text. addTagViews inflates one row per tag of type TEXT, NUMBER or LIST, puts mandatory tags
 * (labelled with a trailing asterisk) in one container and optional ones in another, and records
 * each tag's input in the shared values map: the edit text for text fields, the current string for
 * lists. Choosing a list value updates that map and rebuilds the conditional sub-tags under the
 * list. validate then walks the first tag list given, reads values back into selectedTags and
 * stops at the first empty mandatory tag with a toast.
 */
package com.melromex.helper;

import android.content.Context;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.melromex.commons.AppUtils;
import com.melromex.commons.TrackApplication;
import com.melromex.model.Tags;
import com.melromex.trackwick.R;
import com.melromex.views.AutoValidationEditText;
import com.melromex.views.FontTextView;
import com.melromex.views.ToastHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class TagFormBuilder {

    private TrackApplication application;
    private FragmentActivity activity;
    /**
     * Maps tag id to an AutoValidationEditText for TEXT and NUMBER tags or a String for LIST tags;
     * validateTags casts by tag type, so the two kinds must not share an id.
     */
    private LinkedHashMap<String, Object> values = new LinkedHashMap<>();
    /**
     * Filled only while empty, so it keeps the first non-empty list passed in; validate walks this
     * list.
     */
    private final List<Tags> tags = new ArrayList<>();

    /**
     * The context must be a FragmentActivity whose application is a TrackApplication, or the casts
     * throw ClassCastException.
     */
    public TagFormBuilder(Context context) {

        this.activity = (FragmentActivity) context;
        this.application = (TrackApplication) context.getApplicationContext();

    }

    /**
     * Returns this for chaining; rebuildSubTags calls it again for conditional sub-tags with the
     * same layout as both containers.
     */
    public TagFormBuilder addTagViews(final List<Tags> list,
                                      LinearLayout llParent,
                                      LinearLayout llParentOptionalTag,
                                      boolean canEdit) {

        if (tags.isEmpty() && list != null) tags.addAll(list);

        // A null or empty list leaves both containers' visibility untouched.
        if (list == null || list.isEmpty()) return TagFormBuilder.this;

        llParent.setVisibility(View.VISIBLE);
        llParentOptionalTag.setVisibility(View.VISIBLE);

        for (Tags tag : list) {
            // Tags of any other type are skipped and never enter values.
            if (tag.getType().equals("TEXT") || tag.getType().equals("NUMBER") || tag.getType().equals("LIST")) {
                if (tag.getType().equals("TEXT") || tag.getType().equals("NUMBER")) {

                    // Inflated without a parent, so the row root's layout attributes are ignored
                    // when it is added.
                    View view = LayoutInflater.from(activity).inflate(R.layout.tag_text_field_view, null);

                    FontTextView tvName = view.findViewById(R.id.tv_name);
                    AutoValidationEditText autoCompleteTextView = view.findViewById(R.id.et_name);

                    if (tag.getType().equals("TEXT"))
                        autoCompleteTextView.setHint(AppUtils.resolveLabel(activity, activity.getResources().getString(R.string.enter_text)));
                    else if (tag.getType().equals("NUMBER")) {
                        // Number fields accept digits with a decimal point, such as 12.5.
                        autoCompleteTextView.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                        autoCompleteTextView.setHint(AppUtils.resolveLabel(activity, activity.getResources().getString(R.string.enter_number)));
                    }
                    if (tag.getValue() != null) {
                        autoCompleteTextView.setText(tag.getValue());
                    }

                    // Field background uses the header bg colour when the UI config's bg flag is
                    // set, otherwise the header slider colour.
                    if (application.getAppConfig().getUi().isBg()){
                        autoCompleteTextView.setBackground(AppUtils.createBackground(application.getAppConfig()
                                .getUi().getColors().getHeader().getBg()));
                    }else {
                        autoCompleteTextView.setBackground(AppUtils.createBackground(application.getAppConfig()
                                .getUi().getColors().getHeader().getSlider()));
                    }

                    if (canEdit) autoCompleteTextView.setEnabled(false);

                    // Storing the view instead of its text lets validate read whatever is typed
                    // later.
                    values.put(tag.getId(), autoCompleteTextView);

                    if (tag.isMandatory()) {
                        tvName.setText(tag.getName() + "*");
                        llParent.addView(view);
                    } else {
                        tvName.setText(tag.getName());
                        llParentOptionalTag.addView(view);
                    }
                } else if (tag.getType().equals("LIST")) {
                    View view = LayoutInflater.from(activity).inflate(R.layout.tag_list_field_view, null);
                    LinearLayout dropDownView = view.findViewById(R.id.ll_drop_down);
                    LinearLayout subTags = view.findViewById(R.id.ll_sub_tags);
                    FontTextView tvName = view.findViewById(R.id.tv_name);

                    DropDownHelperV1 dropDownHelperV1 = new DropDownHelperV1(activity);

                    // The tag's options are copied into a new list; each choice stores the chosen
                    // value and rebuilds the sub-tag area for it.
                    dropDownView.addView(dropDownHelperV1.createView(new ArrayList<>(tag.getData()),
                            "DROP_DOWN_TAGS", true,
                            AppUtils.resolveLabel(activity, activity.getResources().getString(R.string.select)), tag.getId(),
                            tag.getValue(), (id, value, label, i) -> {
                                values.put(id, value);
                                rebuildSubTags(value, tag, subTags,  canEdit);
                            }, canEdit));

                    // Starts with the preset value, which may be null; validate treats null as
                    // nothing selected.
                    values.put(tag.getId(), tag.getValue());

                    if (tag.isMandatory()) {
                        tvName.setText(tag.getName() + "*");
                        llParent.addView(view);
                    } else {
                        tvName.setText(tag.getName());
                        llParentOptionalTag.addView(view);
                    }
                }

            }
        }
        return TagFormBuilder.this;
    }

    private void rebuildSubTags(String value, Tags tag, LinearLayout llSubtags, boolean canEdit) {
        // Earlier sub-tag rows are removed before rows for the new value are added.
        llSubtags.removeAllViews();
        if (tag.getConditions() == null || tag.getConditions().isEmpty()) return;
        // The chosen value keys the conditions; when the lookup gives null, addTagViews adds
        // nothing.
        addTagViews(tag.getConditions().get(value), llSubtags, llSubtags, canEdit);
    }

    /**
     * Returns true without checks when no field was ever built; otherwise results land in
     * selectedTags as tag id to text or chosen value.
     */
    public boolean validate(LinkedHashMap<String, String> selectedTags) {
        if (values == null || values.isEmpty()) return true;
        return validateTags(tags, selectedTags);
    }

    private boolean validateTags(final List<Tags> tags,
                                 LinkedHashMap<String, String> selectedTags) {
        boolean valid = true;
        for (Tags tag : tags) {
            if (tag.getType().equals("TEXT") || tag.getType().equals("NUMBER")) {
                // No stored view means the field was never built; a mandatory one then fails like
                // an empty field.
                if (values.get(tag.getId()) != null) {
                    AutoValidationEditText autoCompleteTextView =
                            (AutoValidationEditText) values.get(tag.getId());
                    // Any text of length above 0 counts, including spaces only.
                    if (autoCompleteTextView != null && autoCompleteTextView.getText() != null && autoCompleteTextView.getText().length() > 0) {
                        selectedTags.put(tag.getId(), autoCompleteTextView.getText().toString());
                    } else if (tag.isMandatory()){
                        ToastHelper.getInstance(activity)
                                .showWithDuration(AppUtils.resolveLabel(activity, activity.getResources()
                                                .getString(R.string.please_enter)) + " " + tag.getName(),

                                        Toast.LENGTH_SHORT);
                        valid = false;
                        // Stops at the first missing mandatory field: with a mandatory empty TEXT
                        // tag A followed by B, one toast names A, false is returned and B is never
                        // copied.
                        break;
                    }
                } else if (tag.isMandatory()){
                    ToastHelper.getInstance(activity)
                            .showWithDuration(AppUtils.resolveLabel(activity, activity.getResources()
                                            .getString(R.string.please_enter)) + " " + tag.getName(),

                                    Toast.LENGTH_SHORT);
                    valid = false;
                    break;
                }

            } else if (tag.getType().equals("LIST")) {
                if (values.get(tag.getId()) != null) {
                    String value = (String) values.get(tag.getId());
                    if (value != null) {
                        selectedTags.put(tag.getId(), value);
                        // Only sub-tags under the chosen value are checked, into the same
                        // selectedTags; a failure there makes the result false, but the loop still
                        // continues to later tags.
                        if (tag.getConditions() != null && tag.getConditions().get(value) != null)
                            valid = validateTags(tag.getConditions().get(value), selectedTags) && valid;
                    } else if (tag.isMandatory()){
                        ToastHelper.getInstance(activity)
                                .showWithDuration(AppUtils.resolveLabel(activity, activity.getResources()
                                                .getString(R.string.please_select)) + " " + tag.getName(),

                                        Toast.LENGTH_SHORT);
                        valid = false;
                        break;
                    }
                } else if (tag.isMandatory()){
                    ToastHelper.getInstance(activity)
                            .showWithDuration(AppUtils.resolveLabel(activity, activity.getResources()
                                            .getString(R.string.please_select)) + " " + tag.getName(),

                                    Toast.LENGTH_SHORT);
                    valid = false;
                    break;
                }
            }
        }
        // True only if no mandatory tag here or in a checked sub-tag list was left empty.
        return valid;
    }
}
