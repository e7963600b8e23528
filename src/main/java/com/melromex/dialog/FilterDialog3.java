/*
 * Shows a full-screen filter editor with a search box and chip rows for form types, employees,
 * customers, places and leaves. The constructor keeps the caller's Filter as the live
 * `currentFilter` and builds a separate snapshot in `filterCopy`. `onCreate` binds and themes the
 * views, hides sections by `filterType` and draws the chips. Each add icon opens a `FilterDialog4`
 * that is given this dialog as its `FilterCallback`, and results arriving in `onFilterApplied`
 * replace `currentFilter` and redraw one row. Apply hands the edited filter to the listener, while
 * cancel and home hand back the snapshot.
 */
package com.melromex.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melromex.BaseActivity;
import com.melromex.callbacks.FilterCallback;
import com.melromex.commons.AppUtils;
import com.melromex.commons.TrackApplication;
import com.melromex.model.Filter;
import com.melromex.model.KeyValue;
import com.melromex.trackwick.R;
import com.melromex.views.FontBoldTextView;
import com.melromex.views.FontEditTextView;
import com.melromex.views.FontTextView;

import java.util.ArrayList;
import java.util.List;

import org.apmem.tools.layouts.FlowLayout;

/**
 * Both a `FilterCallback`, so selector results come back here, and the click listener for the add
 * icons and the Apply button.
 */
public class FilterDialog3 extends Dialog implements FilterCallback, View.OnClickListener {

    /**
     * The context passed in must be a `BaseActivity`, or the cast in the constructor throws
     * `ClassCastException`.
     */
    private BaseActivity activity;

    private TrackApplication app;
    private FilterCallback listener;
    /**
     * Alias of `this`, used inside anonymous listeners, as the selector's callback and as the
     * click listener.
     */
    private FilterDialog3 self;

    private FontEditTextView searchField;

    private FlowLayout typeFlow;
    private FlowLayout employeeFlow;
    private FlowLayout customerFlow;
    private FlowLayout statusFlow;
    private FlowLayout placeFlow;

    /**
     * `currentFilter` is the filter being edited and may be null after Apply. `filterCopy` is
     * built once at construction and is what cancel and home report back.
     */
    private Filter currentFilter, filterCopy;
    private FilterDialog4 selectorDialog;

    /**
     * Chooses which sections stay visible and whether customer and place chips are drawn:
     * "EXPENSE", "LEAVE" and "INSIGHT" hide sections, and "TASK" enables the customer and place
     * rows.
     */
    private String filterType;

    /**
     * The window setup runs here, before `onCreate` sets content, because `requestFeature` must
     * precede `setContentView`.
     */
    public FilterDialog3(Context context, FilterCallback listener, Filter filter, String filterType) {
        super(context, R.style.full_screen_without_status_bar);

        this.activity = (BaseActivity) context;

        this.getWindow().getAttributes().windowAnimations = R.style.CalenderAnimation;

        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        this.app = (TrackApplication) this.activity.getApplication();

        this.self = this;
        this.listener = listener;
        // `filter` must be non-null here, since `copyFilter` calls its getters. Only later code
        // treats `currentFilter` as possibly null.
        this.copyFilter(filter);
        this.currentFilter = filter;
        this.filterType = filterType;
    }

    @Override
    public void cancel() {
        if (null != listener) {
            listener.onFilterApplied(filterCopy, null);
        }
        super.cancel();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btn_apply:
                // Apply reuses `currentFilter` when present, so chip removals already made to it
                // are kept; otherwise it starts from an empty `Filter`.
                Filter filter = new Filter();
                if (null != currentFilter) {
                    filter = currentFilter;
                }

                // The search text is trimmed before storing, e.g. "  north  " becomes "north".
                filter.setSearch(searchField.getText().toString().trim());

                // The dialog is dismissed and `currentFilter` cleared only when a listener exists;
                // without one the dialog stays open unchanged.
                if (null != listener) {
                    listener.onFilterApplied(filter, null);
                    currentFilter = null;
                    self.dismiss();
                }
                break;
            case R.id.iv_add_type:
                showSelector("TYPE");
                break;
            case R.id.iv_add_employee:
                showSelector("EMPLOYEE");
                break;
            case R.id.iv_add_place:
                showSelector("PLACE");
                break;
            case R.id.iv_add_customer:
                showSelector("CUSTOMER");
                break;
            // The status icon opens the "LEAVE" selector, which `onFilterApplied` maps back to
            // `statusFlow`.
            case R.id.iv_add_status:
                showSelector("LEAVE");
                break;
            default:
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        setContentView(R.layout.dialog_filter);
        AppUtils.setupDialog(self);

        View headerLayout = findViewById(R.id.header_layout);
        TextView titleViewHeader = findViewById(R.id.tv_header_title);
        titleViewHeader.setText(AppUtils.localize(activity, activity.getResources().getString(R.string.filter)));
        ImageView homeBtn = findViewById(R.id.btnHome);
        // Home behaves like cancel for the listener, reporting `filterCopy`. It calls `dismiss()`
        // rather than `cancel()`, so the listener is notified once.
        homeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != listener) {
                    listener.onFilterApplied(filterCopy, null);
                }
                self.dismiss();
            }
        });

        // These container lookups are kept only so the `filterType` block below can hide or show
        // whole sections.
        LinearLayout headerLayout2 = findViewById(R.id.ll_search);
        searchField = findViewById(R.id.et_search);

        LinearLayout headerLayout4 = findViewById(R.id.ll_type);
        ImageView addTypeBtn = findViewById(R.id.iv_add_type);
        addTypeBtn.setOnClickListener(self);
        typeFlow = findViewById(R.id.fl_type);

        LinearLayout headerLayout5 = findViewById(R.id.ll_employee);
        ImageView addEmployeeBtn = findViewById(R.id.iv_add_employee);
        addEmployeeBtn.setOnClickListener(self);
        employeeFlow = findViewById(R.id.fl_employee);

        LinearLayout headerLayout6 = findViewById(R.id.ll_customer);
        ImageView addCustomerBtn = findViewById(R.id.iv_add_customer);
        addCustomerBtn.setOnClickListener(self);

        ImageView addStatusBtn = findViewById(R.id.iv_add_status);
        addStatusBtn.setOnClickListener(self);

        customerFlow = findViewById(R.id.fl_customer);

        statusFlow = findViewById(R.id.fl_status);

        LinearLayout headerLayout7 = findViewById(R.id.ll_place);
        ImageView addPlaceBtn = findViewById(R.id.iv_add_place);
        addPlaceBtn.setOnClickListener(self);
        placeFlow = findViewById(R.id.fl_place);

        // The Apply button is a `LinearLayout`; its clicks go to `onClick` under `R.id.btn_apply`.
        LinearLayout headerLayout3 = findViewById(R.id.btn_apply);

        LinearLayout headerLayout8 = findViewById(R.id.ll_status);

        FontBoldTextView titleViewHeader3 = findViewById(R.id.tv_btn);
        headerLayout3.setOnClickListener(self);

        // The two header colours swap roles on `isBg()`: one is the fill and the other the
        // foreground. `Color.parseColor` throws `IllegalArgumentException` if a configured string
        // is not a colour.
        if (app.getAppConfig().getUi().isBg()) {
            homeBtn.setColorFilter(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getSlider()));
            AppUtils.applyBackgroundColor(app.getAppConfig().getUi().getColors().getHeader().getBg(), headerLayout);
            AppUtils.applyTextColor(app.getAppConfig().getUi().getColors().getHeader().getSlider(), titleViewHeader);

            addTypeBtn.setColorFilter(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getBg()));
            addEmployeeBtn.setColorFilter(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getBg()));
            addCustomerBtn.setColorFilter(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getBg()));
            addStatusBtn.setColorFilter(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getBg()));
            addPlaceBtn.setColorFilter(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getBg()));
            typeFlow.setBackground(AppUtils.getColoredBackground(app.getAppConfig().getUi().getColors().getHeader().getBg()));
            employeeFlow.setBackground(AppUtils.getColoredBackground(app.getAppConfig().getUi().getColors().getHeader().getBg()));
            customerFlow.setBackground(AppUtils.getColoredBackground(app.getAppConfig().getUi().getColors().getHeader().getBg()));
            statusFlow.setBackground(AppUtils.getColoredBackground(app.getAppConfig().getUi().getColors().getHeader().getBg()));
            placeFlow.setBackground(AppUtils.getColoredBackground(app.getAppConfig().getUi().getColors().getHeader().getBg()));
            headerLayout3.setBackgroundColor(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getBg()));

            titleViewHeader3.setTextColor(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getSlider()));

            searchField.setBackground(AppUtils.getColoredBackground(app.getAppConfig().getUi().getColors().getHeader().getBg()));
        }else{
            homeBtn.setColorFilter(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getBg()));
            AppUtils.applyBackgroundColor(app.getAppConfig().getUi().getColors().getHeader().getSlider(), headerLayout);
            AppUtils.applyTextColor(app.getAppConfig().getUi().getColors().getHeader().getBg(), titleViewHeader);

            addTypeBtn.setColorFilter(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getSlider()));
            addEmployeeBtn.setColorFilter(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getSlider()));
            addCustomerBtn.setColorFilter(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getSlider()));
            addStatusBtn.setColorFilter(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getSlider()));
            addPlaceBtn.setColorFilter(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getSlider()));
            typeFlow.setBackground(AppUtils.getColoredBackground(app.getAppConfig().getUi().getColors().getHeader().getSlider()));
            employeeFlow.setBackground(AppUtils.getColoredBackground(app.getAppConfig().getUi().getColors().getHeader().getSlider()));
            customerFlow.setBackground(AppUtils.getColoredBackground(app.getAppConfig().getUi().getColors().getHeader().getSlider()));
            statusFlow.setBackground(AppUtils.getColoredBackground(app.getAppConfig().getUi().getColors().getHeader().getSlider()));
            placeFlow.setBackground(AppUtils.getColoredBackground(app.getAppConfig().getUi().getColors().getHeader().getSlider()));
            headerLayout3.setBackgroundColor(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getSlider()));

            titleViewHeader3.setTextColor(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getBg()));

            searchField.setBackground(AppUtils.getColoredBackground(app.getAppConfig().getUi().getColors().getHeader().getSlider()));
        }

        // "EXPENSE" hides place and customer. "LEAVE" also hides type and search and shows status.
        // "INSIGHT" hides all of those plus status. Any other value, null included, keeps the
        // layout's own visibility.
        if (filterType != null) {
            if (filterType.equals("EXPENSE")) {
                headerLayout7.setVisibility(View.GONE);
                headerLayout6.setVisibility(View.GONE);
            }else if(filterType.equals("LEAVE")){
                headerLayout7.setVisibility(View.GONE);
                headerLayout6.setVisibility(View.GONE);
                headerLayout4.setVisibility(View.GONE);
                headerLayout8.setVisibility(View.VISIBLE);
                headerLayout2.setVisibility(View.GONE);
            }else if(filterType.equals("INSIGHT")){
                headerLayout7.setVisibility(View.GONE);
                headerLayout6.setVisibility(View.GONE);
                headerLayout4.setVisibility(View.GONE);
                headerLayout8.setVisibility(View.GONE);
                headerLayout2.setVisibility(View.GONE);
            }
        }

        // With a filter, the type, employee and leave rows are drawn from it, and customer and
        // place only for "TASK". Without one, the leave row is not drawn, so `statusFlow` keeps
        // whatever the layout put there.
        if (null != currentFilter) {
            if (AppUtils.isNotEmpty(currentFilter.getSearch())) {
                searchField.setText(currentFilter.getSearch());
                // Places the cursor after the restored text instead of at position 0.
                searchField.setSelection(searchField.getText().length());
            }

            renderChips("TYPE", currentFilter.getFormTypes(), typeFlow);
            renderChips("EMPLOYEE", currentFilter.getEmployees(), employeeFlow);
            renderChips("LEAVE", currentFilter.getLeaves(), statusFlow);
            if (filterType != null && filterType.equals("TASK")) {
                renderChips("CUSTOMER", currentFilter.getCustomers(), customerFlow);
                renderChips("PLACE", currentFilter.getPlaces(), placeFlow);
            }
        } else {
            renderChips("TYPE", null, typeFlow);
            renderChips("EMPLOYEE", null, employeeFlow);
            if (filterType != null && filterType.equals("TASK")) {
                renderChips("CUSTOMER", null, customerFlow);
                renderChips("PLACE", null, placeFlow);
            }
        }
    }

    /**
     * Builds `filterCopy` by passing every field of `filter` to `Filter`'s constructor in its
     * parameter order: search, the four name lists, dates, the four id lists, then leaves and
     * their ids.
     */
    private void copyFilter(Filter filter) {
        filterCopy = new Filter(filter.getSearch(), filter.getFormTypes(),
                filter.getCustomers(), filter.getEmployees(), filter.getPlaces(), filter.getStartDate(),
                filter.getEndDate(), filter.getFormTypesIds(),
                filter.getCustomersIds(), filter.getEmployeesIds(),
                filter.getPlacesIds(), filter.getLeaves(),filter.getLeavesIds());
    }

    /**
     * At most one selector is open: any previous one is dismissed before the new one gets
     * `currentFilter`, `filterType` and the section type.
     */
    private void showSelector(String type) {

        if (null != selectorDialog) {
            selectorDialog.dismiss();
            selectorDialog = null;
        }

        selectorDialog = new FilterDialog4(activity, self, currentFilter, filterType, type);
        selectorDialog.show();
    }

    /**
     * Redraws one row. A null type or layout does nothing. The row is cleared first, then either
     * one placeholder label (null or empty list) or one chip per entry is added.
     */
    private void renderChips(String type, List<KeyValue> values, FlowLayout flowLayout) {

        if (null == type) {
            return;
        }

        if (null == flowLayout) {
            return;
        }

        flowLayout.removeAllViews();

        if (null == values || values.isEmpty()) {
            FontTextView textView = new FontTextView(activity);
            if (type.equals("TYPE")) {
                textView.setText(AppUtils.localize(activity, activity.getResources().getString(R.string.blank_type)));
            } else if (type.equals("EMPLOYEE")) {
                textView.setText(AppUtils.localize(activity, activity.getResources().getString(R.string.blank_employee)));
            } else if (type.equals("CUSTOMER")) {
                textView.setText(AppUtils.localize(activity, activity.getResources().getString(R.string.blank_customer)));
            } else if (type.equals("PLACE")) {
                textView.setText(AppUtils.localize(activity, activity.getResources().getString(R.string.blank_place)));
            }else if (type.equals("LEAVE")) {
                // The "LEAVE" placeholder reads the same `R.string.blank_place` resource as the
                // "PLACE" row.
                textView.setText(AppUtils.localize(activity, activity.getResources().getString(R.string.blank_place)));
            }
            textView.setTextColor(activity.getResources().getColor(R.color.caldroid_darker_gray));
            textView.setBackgroundResource(R.drawable.create_task_outer_box);
            textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            // Padding is in raw pixels, while the height below is scaled by density.
            textView.setPadding(15, 0, 15, 0);
            // The 40 dp height is converted to pixels, e.g. density 2.0 gives 80 px and 3.0 gives
            // 120 px.
            FlowLayout.LayoutParams layoutParams = new FlowLayout.LayoutParams((FlowLayout.LayoutParams.WRAP_CONTENT), (int) (40 * activity.getResources().getDisplayMetrics().density));
            textView.setLayoutParams(layoutParams);
            flowLayout.addView(textView);
        } else {

            for (final KeyValue keyValue : values) {
                // Each chip is inflated from `item_tag_listing` without a parent and added in list
                // order.
                View view = LayoutInflater.from(activity).inflate(R.layout.item_tag_listing, null);
                TextView titleView = view.findViewById(R.id.tv_geo_title);
                titleView.setText(keyValue.getValue());
                flowLayout.addView(view);
                View removeView = view.findViewById(R.id.iv_remove_geo);
                // Removing a chip deletes the `KeyValue` from the name list and its key from the
                // matching id list, so both stay in step. The row is then redrawn, and removing
                // the last chip shows the placeholder.
                removeView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        List<KeyValue> filters = new ArrayList();
                        if (type.equals("TYPE")) {
                            // This edits `currentFilter` in place; it is non-null here because
                            // chips are drawn only from its lists or from the filter just assigned
                            // to it.
                            currentFilter.getFormTypes().remove(keyValue);
                            currentFilter.getFormTypesIds().remove(keyValue.getKey());
                            filters = currentFilter.getFormTypes();
                        } else if (type.equals("EMPLOYEE")) {
                            currentFilter.getEmployees().remove(keyValue);
                            currentFilter.getEmployeesIds().remove(keyValue.getKey());
                            filters = currentFilter.getEmployees();
                        } else if (type.equals("CUSTOMER")) {
                            currentFilter.getCustomers().remove(keyValue);
                            currentFilter.getCustomersIds().remove(keyValue.getKey());
                            filters = currentFilter.getCustomers();
                        } else if (type.equals("PLACE")) {
                            currentFilter.getPlaces().remove(keyValue);
                            currentFilter.getPlacesIds().remove(keyValue.getKey());
                            filters = currentFilter.getPlaces();
                        }else if (type.equals("LEAVE")) {
                            currentFilter.getLeaves().remove(keyValue);
                            currentFilter.getLeavesIds().remove(keyValue.getKey());
                            filters = currentFilter.getLeaves();
                        }

                        // The same type and flow are reused, so only this row is rebuilt.
                        renderChips(type, filters, flowLayout);
                    }
                });
            }
        }
    }

    @Override
    public void onFilterApplied(Filter filter, String type) {

        currentFilter = new Filter();
        // The `Filter` created on the previous line is replaced at once; the incoming object
        // itself becomes the live filter.
        currentFilter = filter;

        List<KeyValue> values = new ArrayList();
        FlowLayout layout = null;

        // A null or unrecognised type leaves `layout` null, so `renderChips` returns without
        // drawing. For example, "EMPLOYEE" redraws `employeeFlow` from `getEmployees()`.
        if (null != type) {
            if (type.equals("TYPE")) {
                values = filter.getFormTypes();
                layout = typeFlow;
            } else if (type.equals("EMPLOYEE")) {
                values = filter.getEmployees();
                layout = employeeFlow;
            } else if (type.equals("CUSTOMER")) {
                values = filter.getCustomers();
                layout = customerFlow;
            } else if (type.equals("PLACE")) {
                values = filter.getPlaces();
                layout = placeFlow;
            }else if (type.equals("LEAVE")) {
                values = filter.getLeaves();
                layout = statusFlow;
            }
        }

        renderChips(type, values, layout);
    }
}
