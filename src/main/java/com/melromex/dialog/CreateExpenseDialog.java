/*
 * Full-screen dialog that creates a new expense or edits an existing one, using input fields built
 * from a form description fetched from the server. Opening it with an existing expense id, or
 * picking a category that has an id, calls onProgress(1). The reply to that request arrives in
 * onResponse, which rebuilds the field area through FormFieldRenderer and sets up the action
 * button. Pressing the button either validates and submits the form or goes straight to
 * onProgress(5), and onFollowUpLocated packs category, serialized field values and group into an
 * ExpenseRequest before calling onProgress(5). Request codes pair each onProgress call with its
 * branch in onResponse, and a successful save refreshes the listener's list and closes the dialog.
 */
package com.melromex.dialog;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.melromex.BaseActivity;
import com.melromex.callbacks.FollowUpLocationCallback;
import com.melromex.callbacks.SelectionCallback;
import com.melromex.commons.AppUtils;
import com.melromex.commons.RequestInfo;
import com.melromex.commons.TrackApplication;
import com.melromex.fragment.TaskFilterFragment;
import com.melromex.helper.FormFieldRenderer;
import com.melromex.model.Customer;
import com.melromex.model.Expense;
import com.melromex.model.FollowUp;
import com.melromex.model.KeyValue;
import com.melromex.model.Place;
import com.melromex.model.TaskType;
import com.melromex.model.TypeOrder;
import com.melromex.network.ApiCaller;
import com.melromex.network.listener.UploadView;
import com.melromex.request.ExpenseRequest;
import com.melromex.response.FormDetailResponse;
import com.melromex.response.GenericResponse;
import com.melromex.trackwick.R;
import com.melromex.views.FontBoldTextView;
import com.melromex.views.FontButton;
import com.melromex.views.FontTextView;
import com.melromex.views.ToastHelper;

import java.util.ArrayList;
import java.util.List;

public class CreateExpenseDialog extends FullScreenDialog implements View.OnClickListener, UploadView, SelectionCallback, FollowUpLocationCallback {


    /**
     * Last form description received for request code 1. onClick and onProgress(5) read its action
     * button, so both assume a form has already loaded.
     */
    private FormDetailResponse formResponse;
    private View connectivityErrorView;
    private ProgressBar loadingBar;
    private LinearLayout detailsHeaderLayout;
    private LinearLayout detailsLayout;
    private FormFieldRenderer formHelper;
    private CreateExpenseDialog dialog = this;
    private BaseActivity activity;
    /**
     * Id of the expense being edited, or null when creating. It switches the header title, hides
     * the category row and skips the category check in validateExpense.
     */
    private String expenseId;
    private FontButton createButton;
    private TrackApplication application;
    private List<String> spinnerItems = new ArrayList<String>();
    private FontBoldTextView titleView;
    private FontTextView categoryView;
    private TaskFilterFragment listener;
    /**
     * Built only in onFollowUpLocated. Codes 0, 4 and 5 of onProgress send whatever it holds,
     * which is null until that callback has run.
     */
    private ExpenseRequest expenseRequest;
    /**
     * Chosen expense category. Its id selects which form onProgress(1) loads and becomes the
     * request's form id.
     */
    private TaskType selectedTaskType;
    /**
     * Group chosen through the group dialog. Its key preselects that dialog on reopening and is
     * sent as the request's group id.
     */
    private KeyValue selectedGroup;

    public CreateExpenseDialog(Context context, Expense expense, TaskFilterFragment listener) {
        super(context, true);
        // Android requires window features to be requested before any content view is set, so this
        // is done here, ahead of the setContentView call in onCreate.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        activity = (BaseActivity) context;
        application = (TrackApplication) activity.getApplication();
        // A null expense means create mode. Otherwise only the id is kept, and the form contents
        // are fetched from the server.
        this.expenseId = expense != null ? expense.getId() : null;
        this.listener = listener;
        formHelper = new FormFieldRenderer(activity);
    }


    /**
     * Runs only when the renderer reports the fields valid; an invalid form leaves the dialog
     * unchanged. The upload dialog is dismissed before the renderer submits.
     */
    private void submitForm() {
        if (formHelper != null && formHelper.validate()) {
            activity.dismissUploadDialog();
            formHelper.submit();
        }
    }

    /**
     * A new expense needs a category with an id before anything is submitted. For example, with no
     * category picked the user gets a short toast and no request is made. Edits skip this check
     * because their category row is hidden.
     */
    private void validateExpense() {
        if ((expenseId == null) && (selectedTaskType == null || selectedTaskType.getId() == null))
            ToastHelper.getInstance(activity).showWithDuration(AppUtils.translate(activity, activity.getResources().getString(R.string.please_enter_expense_cat)), Toast.LENGTH_SHORT);
        else submitForm();
    }

    /**
     * Despite its name, this callback is how the group dialog opened from onClick reports its
     * choice. The value is stored as the selected group even when null, and no label is updated.
     */
    @Override
    public void onKeyValueRemoved(KeyValue keyValues) {
        selectedGroup = keyValues;
    }

    @Override
    public void showConnectError() {
        connectivityErrorView.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideConnectError() {
        connectivityErrorView.setVisibility(View.GONE);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_expense_cat:
                // The chosen category comes back through onTaskTypeSelected, which then reloads
                // the form for it.
                activity.showTaskTypeDialog(dialog, selectedTaskType != null? selectedTaskType.getId() : null, "EXPENSE");
                break;
            case R.id.btn_create:
                // Only a POST action goes through field validation. Any other api type skips it
                // and calls onProgress(5) directly, which fetches from the action's URL with the
                // expense id. The button's listener is attached only after a form with an action
                // button has loaded.
                if (formResponse.getActionbtn() != null && formResponse.getActionbtn().getApiType().equalsIgnoreCase("POST"))
                    validateExpense();
                else onProgress(5);
                break;
            case R.id.rl_expense_group:
                // Opens the group dialog with the current key preselected; the choice returns
                // through onKeyValueRemoved.
                activity.openExpenseGroupDialog(dialog, selectedGroup != null ? selectedGroup.getKey() : null, true, null);
                break;
        }
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_create_expense);
        spinnerItems.clear();
        loadingBar = (ProgressBar) findViewById(R.id.pb_loader);
        connectivityErrorView = findViewById(R.id.iv_connectivity_error);
        detailsHeaderLayout = (LinearLayout) findViewById(R.id.ll_expense_details_header);
        detailsLayout = (LinearLayout) findViewById(R.id.ll_expense_details);
        titleView = (FontBoldTextView) findViewById(R.id.tv_expense_title);
        RelativeLayout levelSelectLayout = (RelativeLayout) findViewById(R.id.rl_expense_cat);
        ImageView levelSelectArrowView = (ImageView) findViewById(R.id.iv_exp_cat_arrow);
        categoryView = (FontTextView) findViewById(R.id.tv_expense_cat);
        levelSelectLayout.setOnClickListener(this);
        findViewById(R.id.rl_expense_group).setOnClickListener(this);
        createButton = (FontButton) findViewById(R.id.btn_create);
        View headerLayout = findViewById(R.id.header_layout);
        TextView titleTextView = (TextView) findViewById(R.id.tv_header_title);
        ImageView backTextview = (ImageView) findViewById(R.id.btnHome);
        backTextview.setOnClickListener((View view) -> dialog.dismiss());
        // With isBg set, the header, category row, arrow, details title and error view use the bg
        // color, while the back icon and header title use slider. Otherwise the two colors swap
        // roles.
        if (application.getConfig().getUi().isBg()) {
            AppUtils.applyBackgroundColor(application.getConfig().getUi().getColors().getHeader().getBg(), headerLayout);
            backTextview.setColorFilter(Color.parseColor(application.getConfig().getUi().getColors().getHeader().getSlider()));
            AppUtils.applyTextColor(application.getConfig().getUi().getColors().getHeader().getSlider(), titleTextView);
            levelSelectLayout.setBackground(AppUtils.createColoredBackground(application.getConfig().getUi().getColors().getHeader().getBg()));
            levelSelectArrowView.setColorFilter(Color.parseColor(application.getConfig().getUi().getColors().getHeader().getBg()));
            titleView.setTextColor(Color.parseColor(application.getConfig().getUi().getColors().getHeader().getBg()));
            connectivityErrorView.setBackgroundColor(Color.parseColor(application.getConfig().getUi().getColors().getHeader().getBg()));
        } else {
            AppUtils.applyBackgroundColor(application.getConfig().getUi().getColors().getHeader().getSlider(), headerLayout);
            backTextview.setColorFilter(Color.parseColor(application.getConfig().getUi().getColors().getHeader().getBg()));
            AppUtils.applyTextColor(application.getConfig().getUi().getColors().getHeader().getBg(), titleTextView);
            levelSelectLayout.setBackground(AppUtils.createColoredBackground(application.getConfig().getUi().getColors().getHeader().getSlider()));
            levelSelectArrowView.setColorFilter(Color.parseColor(application.getConfig().getUi().getColors().getHeader().getSlider()));
            titleView.setTextColor(Color.parseColor(application.getConfig().getUi().getColors().getHeader().getSlider()));
            connectivityErrorView.setBackgroundColor(Color.parseColor(application.getConfig().getUi().getColors().getHeader().getSlider()));
        }
        // The category is fixed for an existing expense, so its selector is hidden in edit mode.
        if (expenseId != null)
            levelSelectLayout.setVisibility(View.GONE);
        else levelSelectLayout.setVisibility(View.VISIBLE);
        spinnerItems.add(AppUtils.translate(activity, activity.getResources().getString(R.string.select)));
        StringSpinnerAdapter spinnerAdapter = new StringSpinnerAdapter(spinnerItems);

        // Edit mode loads the form at once. Create mode waits until a category is picked in
        // onTaskTypeSelected.
        if (expenseId != null ) {
            onProgress(1);
            titleTextView.setText(AppUtils.translate(activity, activity.getResources().getString(R.string.update_expense)));
            levelSelectArrowView.setVisibility(View.GONE);
        } else
            titleTextView.setText(AppUtils.translate(activity, activity.getResources().getString(R.string.create_expense)));


    }

    @Override
    public void onTaskTypeSelected(TaskType taskTypes) {
        selectedTaskType = taskTypes;
        // The selection is stored even when null, but the label and its black color change only
        // for a type with a title.
        if (taskTypes != null && taskTypes.getTitle() != null) {
            categoryView.setText(taskTypes.getTitle());
            categoryView.setTextColor(activity.getResources().getColor(R.color.black));
        }

        // A type with an id reloads the form for that category, replacing any fields already on
        // screen.
        if (taskTypes != null && taskTypes.getId() != null)
            onProgress(1);
    }

    @Override
    public void onPlaceSelected(Place place) {

    }

    @Override
    public void onTypeOrderSelected(TypeOrder typeOrder) {

    }

    @Override
    public void onStart2() {

    }


    @Override
    public void onCustomerSelected(Customer customer, boolean fromReference) {

    }


    @Override
    public void onStop2() {

    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void onKeyValueChosen(KeyValue keyValue) {

    }

    @Override
    public void onKeyValueEdited(KeyValue keyValue) {

    }

    @Override
    public void onResponse(GenericResponse response, RequestInfo requestInfo, int reqCode) {
        // The upload dialog is dismissed first for every request code, whether or not the reply
        // succeeded.
        activity.dismissUploadDialog();
        switch (reqCode) {
            // Codes 5 and 4 (the action-button save and the update) share their handling with code
            // 0 below. When AppUtils.handleResponse accepts the reply and it is non-null, the
            // caller's list is refreshed and the dialog closes; otherwise the dialog stays open.
            case 5:
            case 4:
                AppUtils.hideKeyboard(activity);
                if (AppUtils.handleResponse(dialog, this, requestInfo, response, activity, true, reqCode)) {
                    if (response != null) {
                        listener.refreshList();
                        dismiss();
                    }
                }
                break;
            // Code 0, the plain create request, ends the same way as codes 4 and 5.
            case 0:
                AppUtils.hideKeyboard(activity);
                if (AppUtils.handleResponse(dialog, this, requestInfo, response, activity, true, reqCode)) {
                    if (response != null) {
                        listener.refreshList();
                        dismiss();
                    }
                }
                break;
            case 1:
                // Code 1 is the form load. The loader is hidden before the reply is checked, so it
                // also disappears on failure, and handleResponse gets false here where the save
                // branches pass true.
                loadingBar.setVisibility(View.GONE);
                if (AppUtils.handleResponse(dialog, this, requestInfo, response, activity, false, reqCode)) {
                    // The cast assumes the form request is answered with a FormDetailResponse. The
                    // stored result drives the action button logic in onClick and onProgress(5).
                    formResponse = (FormDetailResponse) response;
                    if (formResponse != null) {
                            detailsHeaderLayout.setVisibility(View.VISIBLE);
                        if (formResponse.getTitle() != null)
                            titleView.setText(formResponse.getTitle());
                        // Old fields are removed so that a category change shows only the new
                        // form. The dialog is passed to the renderer as its callback.
                        detailsLayout.removeAllViews();
                        View buildView = formHelper.buildViewWithoutKey(formResponse.getData(), true, null, "expense", dialog);
                        detailsLayout.addView(buildView);
                        // Without an action button, the create button is hidden and its listener
                        // removed, so onClick is not reached through it for that form.
                        if (formResponse.getActionbtn() != null) {
                            createButton.setVisibility(View.VISIBLE);
                            createButton.setText(formResponse.getActionbtn().getLable());
                            createButton.setOnClickListener(dialog);
                        } else {
                            createButton.setVisibility(View.GONE);
                            createButton.setOnClickListener(null);
                        }

                    } else detailsHeaderLayout.setVisibility(View.GONE);


                }
                break;

        }
    }

    @Override
    public void onProgress(int reqCode) {
        switch (reqCode) {
            // Codes 0 and 4 send the plain create and update calls with expenseRequest. Code 1
            // shows the loader and requests the form for the current category id and the expense
            // id; the category id is null in edit mode unless one was picked.
            case 0:
                ApiCaller.getInstance().createExpense(dialog, expenseRequest, application.getEmployee(), reqCode);
                break;
            case 1:
                loadingBar.setVisibility(View.VISIBLE);
                ApiCaller.getInstance().loadExpenseFormDetails(dialog, application.getEmployee(), selectedTaskType != null ? selectedTaskType.getId() : null, expenseId,reqCode);

                break;
            case 4:
                ApiCaller.getInstance().updateExpense(dialog, expenseRequest, expenseId, application.getEmployee(), reqCode);
                break;
            case 5:
                // Code 5 follows the form's action button. POST sends expenseRequest with the
                // action's URL and params; any other type fetches from that URL with the expense
                // id.
                if (formResponse.getActionbtn().getApiType().equalsIgnoreCase("POST"))
                    ApiCaller.getInstance().createExpenseWithUrl(dialog, expenseRequest, application.getEmployee(), reqCode,
                            formResponse.getActionbtn().getApiUrl(), formResponse.getActionbtn().getParam());
                else
                    ApiCaller.getInstance().getExpenseByUrl(dialog, application.getEmployee(), reqCode,
                            formResponse.getActionbtn().getApiUrl(), expenseId);

                break;
        }
    }

    @Override
    public void onRetry(int reqCode) {

    }

    @Override
    public void onFollowUpLocated(FollowUp followUp, Location location) {
        // A fresh request is built on each call, so values from an earlier attempt are not carried
        // over.
        expenseRequest = new ExpenseRequest();
        expenseRequest.setExpFormId(selectedTaskType != null? selectedTaskType.getId() : null);
        // Form data is attached only when the renderer has serialized values; an empty result
        // leaves it unset.
        if (formHelper.getSerializedValues() != null && !formHelper.getSerializedValues().isEmpty())
            expenseRequest.setFormData(formHelper.getSerializedValues());
        if (selectedGroup != null)
            expenseRequest.setGroupId(selectedGroup.getKey());
        // The built request is always sent through code 5, the action-button path, not through
        // codes 0 or 4.
        onProgress(5);
    }

    /**
     * Adapter over a string list whose first entry is a hint, drawn in the hint color while the
     * other entries are black. It keeps the list object it is given, so later changes to
     * spinnerItems show through.
     */
    public class StringSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {
        private List<String> items;

        private StringSpinnerAdapter(List<String> data) {
            this.items = data;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public String getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getDropDownView(int position, View view, ViewGroup parent) {
            // Each drop-down row is a new TextView padded on all sides by
            // activity_vertical_margin, on a white background.
            TextView textView = new TextView(activity);
            int pad = (int) activity.getResources().getDimension(R.dimen.activity_vertical_margin);
            textView.setPadding(pad, pad, pad, pad);
            textView.setTextSize(15.0f);
            textView.setGravity(Gravity.LEFT);
            textView.setText(items.get(position));
            if (position == 0) textView.setTextColor(activity.getResources().getColor(R.color.textHint));
            else textView.setTextColor(Color.BLACK);
            textView.setBackgroundColor(activity.getResources().getColor(R.color.white));

            return textView;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // The collapsed view is a new TextView without padding, one text size larger than the
            // drop-down rows.
            TextView textView = new TextView(activity);
            textView.setGravity(Gravity.LEFT);
            textView.setTextSize(16.0f);
            textView.setText(items.get(position));
            if (position == 0) textView.setTextColor(activity.getResources().getColor(R.color.textHint));
            else textView.setTextColor(Color.BLACK);
            return textView;
        }
    }

}
