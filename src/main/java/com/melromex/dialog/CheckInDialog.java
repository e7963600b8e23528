/*
 * Runs the check-in flow for either a customer or a lead: onCreate builds the view, styles it from
 * app config and the CheckButton, and applyLeadMode switches between the two modes. Pickers opened
 * on the activity report back through onCustomerSelected or onKeyValueEdited, which store the
 * choice and show the check-in button. Pressing it asks the activity for a location.
 * onLocationNamed then calls submitCheckInRequest, which fills checkInRequest and starts the call
 * through onProgress. onResponse hands the returned User to the caller's callback and closes the
 * dialog. The selection fields, quickFilters and checkInRequest are shared state that later steps
 * read from earlier ones.
 */
package com.melromex.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.melromex.BaseActivity;
import com.melromex.callbacks.ConditionSelectionCallback;
import com.melromex.callbacks.LocationNamedCallback;
import com.melromex.callbacks.SelectionCallback;
import com.melromex.callbacks.StringInputCallback;
import com.melromex.callbacks.UserCallback;
import com.melromex.commons.AppFont.TextViewUtils;
import com.melromex.commons.AppUtils;
import com.melromex.commons.RequestInfo;
import com.melromex.commons.TrackApplication;
import com.melromex.helper.DropDownHelperV1;
import com.melromex.model.CheckButton;
import com.melromex.model.Customer;
import com.melromex.model.KeyValue;
import com.melromex.model.Place;
import com.melromex.model.QuickFilter;
import com.melromex.model.QuickFilterRequest;
import com.melromex.model.TaskType;
import com.melromex.model.TypeOrder;
import com.melromex.model.User;
import com.melromex.network.ApiCaller;
import com.melromex.network.listener.UploadView;
import com.melromex.request.CheckInCustomerRequest;
import com.melromex.response.GenericResponse;
import com.melromex.trackwick.R;
import com.melromex.views.FontButton;
import com.melromex.views.FontTextView;
import com.melromex.views.ToastHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CheckInDialog extends FullScreenDialog implements LocationNamedCallback, UploadView, StringInputCallback, UserCallback, SelectionCallback {
    private BaseActivity activity;
    private TrackApplication app;
    private KeyValue selectedLead;
    private AutoCompleteTextView customerInput;
    private Customer selectedCustomer;
    private FontButton checkInButton;
    private ProgressBar loader;
    /**
     * Self-reference handed to the activity pickers and to ApiCaller as their callback; onResponse
     * sets it to null after a successful dismiss.
     */
    private CheckInDialog dialog = this;
    /**
     * Built fresh by submitCheckInRequest and read by onProgress, so it must be assigned before
     * onProgress runs.
     */
    private CheckInCustomerRequest checkInRequest;
    private UserCallback callback;
    private CheckButton checkButton;
    private FontTextView tvCreateCustomer, tvLeadOption, tvCustomerOption, tvCustomerHeading;
    /**
     * Read only by submitCheckInRequest, to drop the submission when the activity has gone away or
     * is finishing.
     */
    private WeakReference<BaseActivity> activityRef;
    private ScrollView scrollView;
    private LinearLayout llQuickFilter;
    /**
     * Maps each quick filter key, as reported by its drop-down, to the chosen value; it is emptied
     * whenever the drop-downs are rebuilt.
     */
    private Map<String, String> quickFilters = new HashMap<>();
    private CheckBox leadToggle;
    private RelativeLayout rlMultipleCheckinOption;

    /**
     * The context must be a BaseActivity, because the cast fails otherwise. Window features are
     * requested here because Android only accepts requestFeature before content is set, and
     * onCreate sets content later.
     */
    public CheckInDialog(Context context, CheckButton checkButton, UserCallback callback) {
        super(context);
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        this.activity = (BaseActivity) context;
        app = (TrackApplication) activity.getApplication();
        this.checkButton = checkButton;
        this.callback = callback;
        activityRef = new WeakReference<>(activity);
    }

    // Returns null when no quick filter is selected
    private Object buildQuickFilterRequests() {
        List<QuickFilterRequest> quickFilterRequests = null;
        if (!quickFilters.isEmpty()) {
            quickFilterRequests = new ArrayList<>();
            // Each selected entry becomes one request; for example a map of {"a"→"1", "b"→"2"}
            // gives two QuickFilterRequest objects, in HashMap order and not in display order.
            for (Map.Entry<String, String> entry : quickFilters.entrySet()) {
                QuickFilterRequest param = new QuickFilterRequest(entry.getKey(), entry.getValue());
                quickFilterRequests.add(param);
            }
        }
        return quickFilterRequests;
    }

    // Rebuilds the quick filter drop-downs for the current lead/customer mode
    private void reloadQuickFilters() {
        // Both the views and the stored selections are cleared, so that values chosen in the other
        // mode are never sent with the next picker request.
        llQuickFilter.removeAllViews();
        quickFilters.clear();
        List<QuickFilter> quickFilterList = null;
        if (app.getCurrentUser() != null) {
            // The toggle state decides which filter list applies: the lead list in lead mode, the
            // customer list otherwise. If the list for the current mode is null, nothing is
            // inflated.
            if (leadToggle.isChecked() && app.getCurrentUser().getLeadQuickFilter() != null) {
                llQuickFilter.setVisibility(View.VISIBLE);
                quickFilterList = app.getCurrentUser().getLeadQuickFilter();
            } else if (!leadToggle.isChecked() && app.getCurrentUser().getCustQuickFilter() != null) {
                llQuickFilter.setVisibility(View.VISIBLE);
                quickFilterList = app.getCurrentUser().getCustQuickFilter();
            }
        }
        if (quickFilterList != null && !quickFilterList.isEmpty()) {
            for (final QuickFilter quickFilter : quickFilterList) {
                View quickFilterView = LayoutInflater.from(activity).inflate(R.layout.form_details_list_bottom, null);
                LinearLayout llDropDown = quickFilterView.findViewById(R.id.ll_drop_down);
                FontTextView leftTextView = quickFilterView.findViewById(R.id.tv_left_text);
                leftTextView.setText(quickFilter.getTitle());
                DropDownHelperV1 dropDownHelper = new DropDownHelperV1(activity);
                // The filter's values are copied into a new list, so the drop-down helper gets its
                // own list rather than the user model's.
                List<KeyValue> keyValues = new ArrayList<>(quickFilter.getValues());
                // The callback keeps quickFilters in step with the drop-down: a non-null value
                // adds or replaces the key, and a null value, meaning the choice was cleared,
                // removes it.
                llDropDown.addView(dropDownHelper.createView(new ArrayList<>(keyValues), "DROP_DOWN_FORM_LIST", true, AppUtils.localize(activity, activity.getResources().getString(R.string.please_select)), quickFilter.getId(), null, new ConditionSelectionCallback() {
                    @Override
                    public void onConditionSelected(String key, String value, String hint, int pos) {
                        if (value != null) {
                            quickFilters.put(key, value);
                        } else {
                            quickFilters.remove(key);
                        }
                    }
                }, false, false));
                llQuickFilter.addView(quickFilterView);
            }
        }
    }

    /**
     * Builds the create-button text from the localized new-customer or new-lead label and the
     * button value; with a value of "Check In" it reads "<label> & Check In ?".
     */
    private void updateDialogTitle() {
        if (!leadToggle.isChecked()) {
            tvCreateCustomer.setText(AppUtils.localize(activity, activity.getResources().getString(R.string.new_customer)) + " & " + checkButton.getValue() + " ?");
        } else {
            tvCreateCustomer.setText(AppUtils.localize(activity, activity.getResources().getString(R.string.new_lead)) + " & " + checkButton.getValue() + " ?");
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_check_in_customer);
        // The width fills the screen while the height wraps the content, so the dialog only grows
        // as tall as its content.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        RelativeLayout rlButton = findViewById(R.id.rl_header);
        leadToggle = (CheckBox) findViewById(R.id.tb_active);
        llQuickFilter = findViewById(R.id.ll_quick_filter);
        tvCustomerOption = findViewById(R.id.tv_customer_option);
        tvLeadOption = findViewById(R.id.tv_lead_option);
        rlMultipleCheckinOption = findViewById(R.id.rl_multiple_checkin_option);
        ImageView ivClose = findViewById(R.id.iv_dismiss);
        FontTextView tvHeader = findViewById(R.id.tv_header);
        View viewDivider = findViewById(R.id.view_divider);
        scrollView = findViewById(R.id.scroll_view);
        RelativeLayout rlCustomer = findViewById(R.id.rl_customer);
        customerInput = findViewById(R.id.et_customer);
        TextViewUtils.applyFont(activity, customerInput);
        loader = findViewById(R.id.pb_loader);
        ImageView ivCustomerArrow = findViewById(R.id.iv_customer_arrow);
        tvCreateCustomer = findViewById(R.id.tv_create_customer);
        checkInButton = findViewById(R.id.btn_check_in);
        checkInButton.setVisibility(View.GONE);
        tvCustomerHeading = findViewById(R.id.tv_customer_heading);
        FontButton checkOutButton = findViewById(R.id.btn_check_out);
        checkOutButton.setVisibility(View.GONE);
        String headerBgColor = "";
        String headerTextColor = "";
        // The isBg flag swaps the roles of the two header colours: the header uses bg as
        // background and slider as text colour, or the reverse.
        if (app.getAppConfig().getUi().isBg()) {
            headerBgColor = app.getAppConfig().getUi().getColors().getHeader().getBg();
            headerTextColor = app.getAppConfig().getUi().getColors().getHeader().getSlider();
        } else {
            headerBgColor = app.getAppConfig().getUi().getColors().getHeader().getSlider();
            headerTextColor = app.getAppConfig().getUi().getColors().getHeader().getBg();
        }

        // The listener and the first applyLeadMode call come only after every findViewById above,
        // because applyLeadMode writes to tvCreateCustomer, checkInButton, customerInput and
        // llQuickFilter.
        leadToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                applyLeadMode(isChecked);
            }
        });
        applyLeadMode(leadToggle.isChecked());
        rlButton.setBackgroundColor(Color.parseColor(headerBgColor));
        ivClose.setColorFilter(Color.parseColor(headerTextColor));
        tvHeader.setTextColor(Color.parseColor(headerTextColor));
        viewDivider.setBackgroundColor(Color.parseColor(headerTextColor));
        rlCustomer.setBackground(AppUtils.createRoundedBackground(Color.parseColor(headerBgColor), 10, 3, Color.parseColor(headerTextColor)));
        ivCustomerArrow.setColorFilter(Color.parseColor(headerBgColor));
        tvCreateCustomer.setBackground(AppUtils.createRoundedBackground(Color.parseColor(headerBgColor), 15, 4, Color.parseColor(headerTextColor)));
        tvCreateCustomer.setTextColor(Color.parseColor(headerBgColor));

        if (checkButton != null) {
            if (checkButton.getValue() != null) {
                tvHeader.setText(checkButton.getValue());
                checkInButton.setText(checkButton.getValue());
                updateDialogTitle();
            }
            // Text colour precedence: an explicit text colour wins. Otherwise the text is white on
            // a dark background and black on a light one, as AppUtils.isDarkColor decides.
            if (checkButton.getBgColor() != null) {
                checkInButton.setBackground(AppUtils.createRoundedBackground(Color.parseColor(checkButton.getBgColor()), 10, 0, Color.parseColor(checkButton.getBgColor())));
                if (checkButton.getTextColor() != null) {
                    checkInButton.setTextColor(Color.parseColor(checkButton.getTextColor()));
                } else if (AppUtils.isDarkColor(Color.parseColor(checkButton.getBgColor()))) {
                    checkInButton.setTextColor(Color.WHITE);
                } else {
                    checkInButton.setTextColor(Color.BLACK);
                }
            } else {
                checkInButton.setBackground(AppUtils.createRoundedBackground(activity.getResources().getColor(R.color.black_light), 10, 0, activity.getResources().getColor(R.color.black_light)));
                if (checkButton.getTextColor() != null) {
                    checkInButton.setTextColor(Color.parseColor(checkButton.getTextColor()));
                } else if (AppUtils.isDarkColor(activity.getResources().getColor(R.color.black_light))) {
                    checkInButton.setTextColor(Color.WHITE);
                } else {
                    checkInButton.setTextColor(Color.BLACK);
                }
            }
            tvCustomerHeading.setText(checkButton.getLabel());
            customerInput.setHint(checkButton.getHint());
        }
        // The field is not focusable, so tapping it never opens the keyboard; selection only
        // happens through the picker opened by the click listener.
        customerInput.setFocusable(false);
        customerInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (leadToggle.isChecked()) {
                    activity.showSelectionDialog(dialog, selectedLead, null, "LEADS", buildQuickFilterRequests(), true);
                } else {
                    activity.showSelectionDialog(dialog, selectedCustomer, null, buildQuickFilterRequests(), true);
                }
            }
        });
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // A tap on the surrounding row opens the same lead picker, but in customer mode it opens
        // the customer list without the flag the input field passes.
        rlCustomer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (leadToggle.isChecked()) {
                    activity.showSelectionDialog(dialog, selectedLead, null, "LEADS", buildQuickFilterRequests(), true);
                } else {
                    activity.showSelectionDialog(dialog, selectedCustomer, null, buildQuickFilterRequests());
                }
            }
        });
        tvCreateCustomer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (leadToggle.isChecked()) {
                    activity.showCheckInDialog(dialog, checkButton, "LEADS");
                } else {
                    activity.showCheckInDialog(dialog, checkButton, null);
                }
            }
        });
        checkInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Check-in needs a customer with an id or a lead with a key. The toast wording
                // follows the current toggle mode.
                if ((selectedCustomer == null || selectedCustomer.getId() == null) && (selectedLead == null || selectedLead.getKey() == null)) {
                    if (leadToggle.isChecked()) {
                        ToastHelper.getInstance(activity).showWithDuration(AppUtils.localize(activity, activity.getResources().getString(R.string.pl_sl_leads)), Toast.LENGTH_SHORT);
                    } else {
                        ToastHelper.getInstance(activity).showWithDuration(AppUtils.localize(activity, activity.getResources().getString(R.string.pl_sl_customer)), Toast.LENGTH_SHORT);
                    }
                } else {
                    // A customer id takes precedence. Because each selection handler nulls the
                    // other field, at most one of them is normally set.
                    if (selectedCustomer != null && selectedCustomer.getId() != null) {
                        activity.ensureLocationAndCapture(dialog, selectedCustomer.getId(), null, false, null, false);
                    } else {
                        activity.ensureLocationAndCapture(dialog, selectedLead.getKey(), null, false, null, false);
                    }
                }
            }
        });

        scrollView.setVisibility(View.VISIBLE);
        // The mode switch is shown only when the user has both customer and lead access. With a
        // single kind of access the mode is forced through applyLeadMode.
        if (app.getCurrentUser().isCustomer() && app.getCurrentUser().isLeads()) {
            rlMultipleCheckinOption.setVisibility(View.VISIBLE);
        } else {
            rlMultipleCheckinOption.setVisibility(View.GONE);
            if (app.getCurrentUser().isCustomer()) {
                applyLeadMode(false);
            } else if (app.getCurrentUser().isLeads()) {
                applyLeadMode(true);
            }
        }
        // applyLeadMode does not move the checkbox itself, so for lead-only users the toggle is
        // checked here. Otherwise the click handlers, which read isChecked, would still open
        // customer pickers. The resulting listener call runs applyLeadMode(true) once more.
        if (app != null && app.getCurrentUser() != null) {
            if (app.getCurrentUser().isLeads() && !app.getCurrentUser().isCustomer()) {
                leadToggle.setChecked(true);
            }
        }
        // These run again with the final toggle state, after the mode changes above.
        updateCheckInVisibility(leadToggle.isChecked());
        reloadQuickFilters();
    }

    /**
     * ll_check_in is visible in lead mode when lead creation is allowed, otherwise whenever
     * customer creation is allowed, and hidden when no current user is loaded.
     */
    private void updateCheckInVisibility(boolean isLead) {
        if (app != null && app.getCurrentUser() != null) {
            if (isLead && app.getCurrentUser().isCreateLead()) {
                findViewById(R.id.ll_check_in).setVisibility(View.VISIBLE);
            } else if (app.getCurrentUser().isCreateCustomer()) {
                findViewById(R.id.ll_check_in).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.ll_check_in).setVisibility(View.GONE);
            }
        } else {
            findViewById(R.id.ll_check_in).setVisibility(View.GONE);
        }
    }

    /**
     * Only request code 1 reacts: it asks the activity for a location with no customer or lead id.
     */
    public void handleRequestCode(int requestCode) {
        if (requestCode == 1) {
            activity.ensureLocationAndCapture(dialog, null, null, false, null, false);
        }
    }

    // Switches the dialog between lead and customer selection and resets the selection
    private void applyLeadMode(boolean isLead) {
        if (isLead) {
            tvLeadOption.setTextColor(activity.getResources().getColor(R.color.black));
            tvCustomerOption.setTextColor(activity.getResources().getColor(R.color.offwhite));
            tvCustomerHeading.setText(checkButton.getLeadLabel());
            customerInput.setHint(checkButton.getLeadHint());
        } else {
            tvLeadOption.setTextColor(activity.getResources().getColor(R.color.offwhite));
            tvCustomerOption.setTextColor(activity.getResources().getColor(R.color.black));
            tvCustomerHeading.setText(checkButton.getLabel());
            customerInput.setHint(checkButton.getHint());
        }
        // Any earlier selection and typed text is discarded, so a customer id can never be
        // submitted as a lead id or the reverse. The check-in button stays hidden until a new pick
        // is made.
        selectedLead = null;
        selectedCustomer = null;
        customerInput.setText("");
        InputMethodManager im = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        im.hideSoftInputFromWindow(customerInput.getWindowToken(), 0);
        checkInButton.setVisibility(View.GONE);
        updateCheckInVisibility(isLead);
        updateDialogTitle();
        reloadQuickFilters();
    }

    /**
     * Does nothing; a lead choice arrives through onKeyValueEdited instead.
     */
    @Override
    public void onKeyValueChosen(KeyValue keyValue) {

    }

    @Override
    public void onKeyValueEdited(KeyValue size) {
        // The picker's KeyValue is taken as the selected lead and any customer is cleared; its
        // value is shown as the field text and its key later becomes the lead id.
        selectedLead = size;
        selectedCustomer = null;
        customerInput.setText(selectedLead.getValue());
        InputMethodManager im = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        im.hideSoftInputFromWindow(customerInput.getWindowToken(), 0);
        checkInButton.setVisibility(View.VISIBLE);
    }

    /**
     * Does nothing; removal leaves the current selection as it is.
     */
    @Override
    public void onKeyValueRemoved(KeyValue keyValue) {

    }

    private void submitCheckInRequest(Location location, String customer) {
        // The request is dropped silently if the activity has been collected or is finishing.
        if (activityRef.get() == null || activityRef.get().isFinishing()) {
            return;
        }
        if (activity == null || activity.getContext() == null) {
            return;
        }
        checkInRequest = new CheckInCustomerRequest();
        // The id goes into the lead or customer field according to the toggle at submit time, not
        // at selection time.
        if (leadToggle.isChecked()) {
            checkInRequest.setEmpLeadId(customer);
        } else {
            checkInRequest.setEmpCustomerId(customer);
        }
        checkInRequest.setLat(location.getLatitude());
        checkInRequest.setLng(location.getLongitude());
        // Sends the request with request code 1, the same path onRetry would reach through
        // onProgress.
        onProgress(1);
    }

    @Override
    public void onLocationNamed(Location location, String s, Integer fenceId) {
        // The string passed here is used as the customer or lead id. A null location or null
        // string shows the no-location toast and sends nothing.
        if (location != null && s != null) {
            AppUtils.showProgressDialog(AppUtils.localize(activity, activity.getResources().getString(R.string.loading)), false, activity);
            submitCheckInRequest(location, s);
        } else {
            ToastHelper.getInstance(activity).showWithDuration(AppUtils.localize(activity, activity.getResources().getString(R.string.no_location_found)), Toast.LENGTH_SHORT);
        }
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void onResponse(GenericResponse genericResponse, RequestInfo requestInfo, int requestCode) {
        // Both progress indicators are hidden before validation, so a rejected response also
        // clears them.
        loader.setVisibility(View.GONE);
        AppUtils.hideProgressDialog(activity);
        // An invalid response returns early and leaves the dialog open, so the user can try again.
        if (!AppUtils.isResponseValid(dialog, this, requestInfo, genericResponse, activity, false, requestCode)) {
            return;
        }
        // A valid check-in response is expected to be a User, and the cast relies on that.
        User user = (User) genericResponse;
        if (callback != null) {
            callback.onUserLoaded(user);
        }
        // Dismisses and then drops the self-reference, so a second response cannot dismiss the
        // dialog again.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    public void onProgress(int requestCode) {
        loader.setVisibility(View.VISIBLE);
        // Starts the check-in call with this dialog as the UploadView, so the result arrives in
        // onResponse.
        ApiCaller.getInstance().checkIn(dialog, checkInRequest, app.getCurrentUser(), requestCode);
    }

    @Override
    public void onRetry(int requestCode) {

    }

    @Override
    public void onStringEntered(String string) {
        // Typed text means no picked customer any more, so the button is hidden and the customer
        // selection cleared.
        checkInButton.setVisibility(View.GONE);
        selectedCustomer = null;
    }

    @Override
    public void onUserLoaded(User user) {
        // Forwards a user loaded elsewhere, for example by create-customer, and closes the dialog;
        // nothing happens without a callback.
        if (callback != null) {
            callback.onUserLoaded(user);
            dialog.dismiss();
        }
    }

    @Override
    public void onCustomerSelected(Customer size, boolean isLead) {
        // A picked customer replaces any lead selection. Its name fills the field and the check-in
        // button appears.
        selectedCustomer = size;
        selectedLead = null;
        customerInput.setText(selectedCustomer.getName());
        InputMethodManager im = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        im.hideSoftInputFromWindow(customerInput.getWindowToken(), 0);
        checkInButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onTypeOrderSelected(TypeOrder typeOrder) {

    }

    @Override
    public void onPlaceSelected(Place place) {

    }

    @Override
    public void onTaskTypeSelected(TaskType taskType) {

    }

    @Override
    public void onStart2() {

    }

    @Override
    public void onStop2() {

    }
}
