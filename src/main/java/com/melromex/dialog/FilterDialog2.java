/*
 * Full-screen dialog for choosing an expense type, group and stage as a filter and handing them to
 * a SelectionState listener. Each row opens a picker on BaseActivity with this dialog as the
 * SelectionCallback. The picker's answer lands in onTaskTypeSelected, onKeyValueRemoved or
 * onKeyValueChosen, which store the value and update the row label. The current filter is read
 * from the listener when the dialog is created. Apply passes all three selections back and closes
 * the dialog, while Clear resets them and applies at once, leaving the dialog open.
 */
package com.melromex.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melromex.BaseActivity;
import com.melromex.callbacks.SelectionCallback;
import com.melromex.commons.AppUtils;
import com.melromex.commons.TrackApplication;
import com.melromex.model.Customer;
import com.melromex.model.KeyValue;
import com.melromex.model.Place;
import com.melromex.model.TaskType;
import com.melromex.model.TypeOrder;
import com.melromex.network.listener.SelectionState;
import com.melromex.trackwick.R;
import com.melromex.views.FontLightTextView;
import com.melromex.views.FontTextView;

public class FilterDialog2 extends Dialog implements SelectionCallback{
    private BaseActivity activity;
    private TrackApplication application;
    private FontTextView typeView;
    private FontTextView groupView;
    private FontTextView stageView;
    private FilterDialog2 dialog;
    /**
     * Picked group, set by onKeyValueRemoved and passed second to applySelection.
     */
    private KeyValue selectedGroup;
    /**
     * Picked stage, set by onKeyValueChosen and passed third to applySelection.
     */
    private KeyValue selectedStage;
    /**
     * Picked type. Its id is also handed to the stage picker.
     */
    private TaskType selectedType;
    private SelectionState listener;

    public FilterDialog2(Context context, SelectionState listener) {
        super(context, R.style.full_screen_without_status_bar);
        activity = (BaseActivity) context;
        // The style and window settings fill the screen over a transparent background, use
        // CalenderAnimation for the window, and keep the soft keyboard hidden. The title feature
        // is requested here, before onCreate sets the content view.
        getWindow().getAttributes().windowAnimations = R.style.CalenderAnimation;
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        application = (TrackApplication) activity.getApplication();
        dialog = this;
        this.listener = listener;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_expense_filter);


        View llBackground = findViewById(R.id.ll_root);
        int arrowColor = TrackApplication.themeColor;
        // The root gets a rounded background that uses the app theme color for both fill and
        // border.
        llBackground.setBackground(AppUtils.createRoundedBackground(arrowColor, 15, 2, arrowColor));
        ImageView closeIcon = (ImageView) findViewById(R.id.iv_dismiss);
        closeIcon.setColorFilter(Color.parseColor("#080808"));
        typeView = (FontTextView) findViewById(R.id.tv_expense_type);
        groupView = (FontTextView) findViewById(R.id.tv_expense_group);
        closeIcon = (ImageView) findViewById(R.id.iv_dismiss);
        RelativeLayout headerLayout = (RelativeLayout) findViewById(R.id.rl_header);
        LinearLayout groupLayout = (LinearLayout) findViewById(R.id.ll_reff_group);
        FontLightTextView titleTextView = (FontLightTextView) findViewById(R.id.tv_header_title);
        stageView = (FontTextView) findViewById(R.id.tv_expense_stage);
        ImageView typeArrowView = (ImageView) findViewById(R.id.iv_exp_type_arrow);
        ImageView stageArrowView = (ImageView) findViewById(R.id.iv_exp_stage_arrow);
        ImageView groupArrowView = (ImageView) findViewById(R.id.iv_exp_group_arrow);
        LinearLayout stageLayout = (LinearLayout) findViewById(R.id.ll_reff_stage);


        findViewById(R.id.iv_dismiss).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Apply pushes the selection to the listener before dismissing the dialog.
        TextView applyFilter = (FontLightTextView) findViewById(R.id.tv_apply);
        applyFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyFilter();
                dismiss();
            }
        });
        typeArrowView.setColorFilter(Color.parseColor("#000000"));
        stageArrowView.setColorFilter(Color.parseColor("#000000"));
        groupArrowView.setColorFilter(Color.parseColor("#000000"));
        TextView clearFilter = (FontLightTextView) findViewById(R.id.tv_clear);
        // Clear resets and applies the filter but, unlike Apply, does not close the dialog.
        clearFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearFilter();
            }
        });

        findViewById(R.id.rl_expense_type).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.showTaskTypeDialog(dialog, selectedType != null? selectedType.getId() : null, "EXPENSE");

            }
        });
        findViewById(R.id.rl_expense_group).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.openExpenseGroupDialog(dialog, selectedGroup != null? selectedGroup.getKey():null, false, null);

            }
        });
        findViewById(R.id.rl_expense_stage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stage picker also receives the current type id, which is null when no type
                // is chosen.
                activity.openStageSelection(dialog, selectedStage != null?selectedStage.getKey() : null, (selectedType != null? selectedType.getId():null));
            }
        });
        // Prefills from the listener's current filter: the first value goes to the group and the
        // second to the stage. This must follow the view lookups above, because these callbacks
        // write to typeView, groupView and stageView.
        if (listener != null) {
            onTaskTypeSelected(listener.getTaskType());
            onKeyValueRemoved(listener.getFirstValue());
            onKeyValueChosen(listener.getSecondValue());
        }
        // With isBg set, the header takes the bg color and its close icon, buttons and title take
        // slider. Otherwise the two colors swap.
        if (application.getConfig().getUi().isBg()) {
            closeIcon.setColorFilter(Color.parseColor(application.getConfig().getUi().getColors().getHeader().getSlider()));
            applyFilter.setTextColor(Color.parseColor(application.getConfig().getUi().getColors().getHeader().getSlider()));
            clearFilter.setTextColor(Color.parseColor(application.getConfig().getUi().getColors().getHeader().getSlider()));
            AppUtils.applyBackgroundColor(application.getConfig().getUi().getColors().getHeader().getBg(), headerLayout);
            AppUtils.applyTextColor(application.getConfig().getUi().getColors().getHeader().getSlider(), titleTextView);


        } else {
            closeIcon.setColorFilter(Color.parseColor(application.getConfig().getUi().getColors().getHeader().getBg()));
            applyFilter.setTextColor(Color.parseColor(application.getConfig().getUi().getColors().getHeader().getBg()));
            clearFilter.setTextColor(Color.parseColor(application.getConfig().getUi().getColors().getHeader().getBg()));
            AppUtils.applyBackgroundColor(application.getConfig().getUi().getColors().getHeader().getSlider(), headerLayout);
            AppUtils.applyTextColor(application.getConfig().getUi().getColors().getHeader().getBg(), titleTextView);



        }
        // The group row appears only for employees with expense groups. A group already prefilled
        // from the listener stays selected and is still applied when the row is hidden.
        if (application.getEmployee().isExpenseGroup()) groupLayout.setVisibility(View.VISIBLE);
        else groupLayout.setVisibility(View.GONE);

    }

    private void applyFilter() {
        if (listener != null) {
            listener.applySelection(selectedType,selectedGroup,selectedStage);
        }
    }

    /**
     * All three selections are cleared and the labels reset to the translated select hint in the
     * hint color. The filter is then applied right away, so the listener receives three nulls.
     */
    private void clearFilter() {
        selectedGroup = null;
        selectedType = null;
        selectedStage = null;
        typeView.setText(AppUtils.translate(activity, activity.getResources().getString(R.string.select)));
        typeView.setTextColor(activity.getResources().getColor(R.color.textHint));
        groupView.setText(AppUtils.translate(activity, activity.getResources().getString(R.string.select)));
        groupView.setTextColor(activity.getResources().getColor(R.color.textHint));
        stageView.setText(AppUtils.translate(activity, activity.getResources().getString(R.string.select)));
        stageView.setTextColor(activity.getResources().getColor(R.color.textHint));
        applyFilter();
    }

    @Override
    public void onKeyValueRemoved(KeyValue keyValues) {
        selectedGroup = keyValues;
        if (keyValues != null && keyValues.getValue() != null) {
            groupView.setText(keyValues.getValue());
            groupView.setTextColor(activity.getResources().getColor(R.color.black));
        }
    }


    @Override
    public void onKeyValueChosen(KeyValue keyValue) {
        selectedStage = keyValue;
        if (keyValue != null && keyValue.getValue() != null) {
            stageView.setText(keyValue.getValue());
            stageView.setTextColor(activity.getResources().getColor(R.color.black));
        }
    }

    @Override
    public void onKeyValueEdited(KeyValue keyValue) {

    }

    @Override
    public void onTaskTypeSelected(TaskType taskTypes) {
        selectedType = taskTypes;
        if (taskTypes != null && taskTypes.getTitle() != null) {
            typeView.setText(taskTypes.getTitle());
            typeView.setTextColor(activity.getResources().getColor(R.color.black));
        }
    }

    @Override
    public void onCustomerSelected(Customer customer, boolean fromReference) {

    }

    @Override
    public void onPlaceSelected(Place place) {

    }

    @Override
    public void onTypeOrderSelected(TypeOrder typeOrder) {

    }
}
