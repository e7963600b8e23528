/*
 * Hosts a tabbed pager of task pages, one tab per configured task status, plus a row of removable
 * chips showing the active search, date, type, employee, customer and place criteria. The shared
 * Filter is changed by the date-range callbacks, the filter dialog's onFilterApplied, the
 * per-criterion clear buttons and the per-tag delete buttons. Each of these updates the chip views
 * and then calls refreshPages so the pager adapter reloads its pages. createView must run first
 * to set fragment and baseActivity, and initViews must run before loadData, because
 * loadData uses addButton and builds the adapter in setupTabs.
 */
package com.melromex.fragment.teamtask;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.melromex.BaseActivity;
import com.melromex.adapter.StatusTabsPagerAdapter;
import com.melromex.callbacks.FilterCallback;
import com.melromex.commons.AppUtils;
import com.melromex.dialog.FilterDialog3;
import com.melromex.fragment.BaseFragment;
import com.melromex.model.Filter;
import com.melromex.model.KeyValue;
import com.melromex.network.listener.DateRangeFilterView;
import com.melromex.trackwick.R;
import com.melromex.views.FontTextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;

public class TeamTaskFragment extends BaseFragment implements DateRangeFilterView, FilterCallback {
    private FloatingActionButton addButton;
    private LinearLayout employeeTagsLayout;
    private LinearLayout typeTagsLayout;
    private LinearLayout customerTagsLayout;
    private LinearLayout placeTagsLayout;
    private RelativeLayout employeeFilterLayout;
    private RelativeLayout typeFilterLayout;
    private RelativeLayout customerFilterLayout;
    private RelativeLayout searchFilterLayout;
    private RelativeLayout placeFilterLayout;
    private RelativeLayout dateFilterLayout;
    private FontTextView dateText, searchText;
    private BaseActivity baseActivity;
    /**
     * Self-reference set in onCreateView and passed to the pager adapter and the filter dialog as
     * their callback target.
     */
    private TeamTaskFragment fragment;

    /**
     * Shared filter state, created empty in initViews and replaced wholesale in onFilterApplied;
     * the clear buttons and tag delete buttons change it in place.
     */
    private Filter filter;
    private FilterDialog3 filterDialog;

    private StatusTabsPagerAdapter pagerAdapter;
    private ViewPager viewPager = null;
    /**
     * Read by loadData to restore the button's tint and icon whenever the theme is reapplied.
     */
    public boolean fabToggled = false;
    public boolean dateChanged = false;
    /**
     * Starts as "ALL" and is overwritten with the quickDate from applyRange or the keyword from
     * applyKeyword.
     */
    public String statusFilter = "ALL";
    /**
     * While true, getStartDate and getEndDate return null; in this class only applyRange writes
     * it, always setting it to false.
     */
    private boolean dateCleared = false;
    @Override
    public void createView(LayoutInflater inflater, ViewGroup container, Bundle extras) {
        rootView = inflater.inflate(R.layout.fragment_team_task, container, false);
        // setupTabs, addFilterTags and showFilterDialog read these two fields, so they must not
        // run before this method.
        fragment = this;
        baseActivity = (BaseActivity) getActivity();
    }

    @Override
    public void initViews() {
        // Resetting here means a second call to initViews discards any filter and status keyword
        // already applied.
        filter=new Filter();
        statusFilter = "ALL";
        viewPager = (ViewPager) findView(R.id.pager);
        addButton = (FloatingActionButton) findView(R.id.fab_add);
        // Toggles the button state and refreshes the visible page
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each click flips fabToggled and swaps both tint and icon together, then reloads
                // only the visible page rather than every page.
                if(fabToggled){
                    addButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#dadada")));
                    addButton.setImageDrawable(getResources().getDrawable(R.drawable.chnage_vehicle_screen));
                    fabToggled = false;
                }else{
                    addButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#ffffff")));
                    addButton.setImageDrawable(getResources().getDrawable(R.drawable.header_toggle));
                    fabToggled = true;
                }
                refreshCurrentPage();
            }
        });
        searchFilterLayout =(RelativeLayout) findView(R.id.rl_search_filter);
        searchText = (FontTextView) findView(R.id.tv_search);
        ImageView searchClear = (ImageView) findView(R.id.iv_search_close);
        typeFilterLayout =(RelativeLayout) findView(R.id.rl_type_filter);
        typeTagsLayout =(LinearLayout) findView(R.id.ll_type);
        ImageView typeClear = (ImageView) findView(R.id.iv_type_close);
        employeeFilterLayout =(RelativeLayout) findView(R.id.rl_employee_filter);
        employeeTagsLayout =(LinearLayout) findView(R.id.ll_employee);
        ImageView employeeClear = (ImageView) findView(R.id.iv_employee_close);
        customerFilterLayout =(RelativeLayout) findView(R.id.rl_customer_filter);
        customerTagsLayout =(LinearLayout) findView(R.id.ll_customer);
        ImageView customerClear = (ImageView) findView(R.id.iv_customer_close);
        placeFilterLayout =(RelativeLayout) findView(R.id.rl_place_filter);
        placeTagsLayout =(LinearLayout) findView(R.id.ll_place);
        ImageView placeClear = (ImageView) findView(R.id.iv_place_close);
        dateFilterLayout =(RelativeLayout) findView(R.id.rl_date_filter);
        dateText =(FontTextView) findView(R.id.tv_date);
        ImageView dateClear = (ImageView) findView(R.id.iv_date_close);

        // The six clear icons are drawn white regardless of the theme colors.
        typeClear.setColorFilter(Color.WHITE);
        employeeClear.setColorFilter(Color.WHITE);
        customerClear.setColorFilter(Color.WHITE);
        placeClear.setColorFilter(Color.WHITE);
        searchClear.setColorFilter(Color.WHITE);
        dateClear.setColorFilter(Color.WHITE);

        // Each clear button removes one criterion, hides that criterion's chip group and reloads
        // every page.
        searchClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filter.setSearch(null);
                searchFilterLayout.setVisibility(View.GONE);
                refreshPages();
            }
        });
        dateClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFilter().setStartDate(null);
                getFilter().setEndDate(null);
                dateFilterLayout.setVisibility(View.GONE);
                refreshPages();
            }
        });
        // List criteria keep a display list of KeyValue items and a parallel id list; both are
        // cleared so the two stay in step.
        typeClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFilter().getFormTypes().clear();
                getFilter().getFormTypesIds().clear();
                typeFilterLayout.setVisibility(View.GONE);
                refreshPages();
            }
        });
        employeeClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFilter().getEmployees().clear();
                getFilter().getEmployeesIds().clear();
                employeeFilterLayout.setVisibility(View.GONE);
                refreshPages();
            }
        });
        customerClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFilter().getCustomers().clear();
                getFilter().getCustomersIds().clear();
                customerFilterLayout.setVisibility(View.GONE);
                refreshPages();
            }
        });
        placeClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFilter().getPlaces().clear();
                getFilter().getPlacesIds().clear();
                placeFilterLayout.setVisibility(View.GONE);
                refreshPages();
            }
        });

    }

    @Override
    protected void loadData() {
        // setupTabs builds the adapter first, so refreshPages is a no-op until this method has
        // run.
        setupTabs();
        // The user's UI setting chooses whether the button takes the header background color or
        // the slider color.
        if(app.getConfig().getUi().isBg())
            addButton.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
        else
            addButton.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
        // Reapplies the toggle look so the button matches fabToggled after a theme change, using
        // the same pairs as the click listener.
        if(fabToggled){
            addButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#ffffff")));
            addButton.setImageDrawable(getResources().getDrawable(R.drawable.header_toggle));
        }else{
            addButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#dadada")));
            addButton.setImageDrawable(getResources().getDrawable(R.drawable.chnage_vehicle_screen));
        }
    }




    private void setupTabs() {
        // Raw empty list used when the user data has no task statuses, giving the adapter zero
        // tabs instead of a null list.
        List tabs = new ArrayList<>();
        TabLayout tabLayout = (TabLayout) findView(R.id.tabLayout);
        viewPager = (ViewPager) findView(R.id.pager);

        // Uses the configured task statuses as tabs, or an empty list when none are set
        pagerAdapter = new StatusTabsPagerAdapter(getChildFragmentManager(), this.app.getConfig()!=null
                && this.app.getConfig().getEmployeeResponse()!=null
                && this.app.getConfig().getEmployeeResponse().getTaskStatusManager()!=null
                && this.app.getConfig().getEmployeeResponse().getTaskStatusManager().size()>0?this.app.getConfig().getEmployeeResponse().getTaskStatusManager():tabs,fragment);

        viewPager.setOffscreenPageLimit(0);
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);

        viewPager.setCurrentItem(0);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);

        // Theme colors are applied only when every level of the color path is present;
        // Color.parseColor throws IllegalArgumentException if a stored color string cannot be
        // parsed.
        if(this.app!=null
                && this.app.getConfig()!=null
                && this.app.getConfig().getUi()!=null
                && this.app.getConfig().getUi().getColors()!=null
                && this.app.getConfig().getUi().getColors().getHeader()!=null){
            tabLayout.setBackgroundColor(Color.parseColor(this.app.getConfig().getUi().getColors().getHeader().getBg()));
            tabLayout.setTabTextColors(
                    AppUtils.getColorWithAlpha(this.app.getConfig().getUi().getColors().getHeader().getTitle(),200,baseActivity),
                    Color.parseColor(this.app.getConfig().getUi().getColors().getHeader().getTitle()));
            tabLayout.setSelectedTabIndicatorColor(Color.parseColor(this.app.getConfig().getUi().getColors().getHeader().getTitle()));
        }
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The pager is moved before the adapter is asked for its current page, so the
                // refresh reaches the page just shown; the instanceof check skips pages of any
                // other type.
                hideKeyboard();

                viewPager.setCurrentItem(tab.getPosition());
                BaseFragment fragment = pagerAdapter.getCurrentItem();
                if (fragment instanceof TeamTaskFragment2) {
                    ((TeamTaskFragment2) fragment).refresh();
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }
        });

    }

    @Override
    public void onPause() {
        // Only delegates to the superclass.
        super.onPause();
    }

    @Override
    public void onResume() {
        // Only delegates to the superclass.
        super.onResume();

    }

    @Override
    public Calendar getStartDate() {
        // Returns a Calendar at the filter's start time, or at the current time when there is no
        // filter or no start date; for example, a stored start of 0 gives the epoch, and a missing
        // start gives now.
        if(!dateCleared){
            Calendar cal = Calendar.getInstance();
            if(getFilter()!=null
                    && getFilter().getStartDate()!=null)
                cal.setTimeInMillis(getFilter().getStartDate());
            return cal;
        }else
            return null;
    }

    @Override
    public Calendar getEndDate() {
        // Same rule as getStartDate, using the filter's end time.
        if(!dateCleared){
            Calendar cal = Calendar.getInstance();
            if(getFilter()!=null
                    && getFilter().getEndDate()!=null)
                cal.setTimeInMillis(getFilter().getEndDate());
            return cal;
        }else
            return null;
    }

    @Override
    public void applyRange(Calendar start, Calendar end, String startDate, String endDate, String quickDate) {
        dateCleared = false;
        // The quick-date label replaces any earlier status keyword even when no range is given.
        statusFilter = quickDate;
        // The range is widened to whole days; for example, a start at 14:30 becomes 00:00:00 that
        // day, and an end at 09:15 becomes 23:59:59 that day.
        if(start!=null && end !=null){
            start.set(Calendar.HOUR_OF_DAY,0);
            start.set(Calendar.MINUTE,0);
            start.set(Calendar.SECOND,0);
            end.set(Calendar.HOUR_OF_DAY,23);
            end.set(Calendar.MINUTE,59);
            end.set(Calendar.SECOND,59);
        }
        // With both bounds present, the millisecond values are stored and the chip shows the two
        // supplied strings joined by " - ".
        if(start!=null && end !=null){
            getFilter().setStartDate(start.getTimeInMillis());
            getFilter().setEndDate(end.getTimeInMillis());
            dateFilterLayout.setVisibility(View.VISIBLE);

            dateText.setText(startDate+" - "+endDate);

        }else{
            getFilter().setStartDate(null);
            getFilter().setEndDate(null);
            dateFilterLayout.setVisibility(View.GONE);
        }
        refreshPages();

    }

    /**
     * Left empty, so a range delivered through this variant changes neither the filter nor the
     * pages.
     */
    @Override
    public void applyRangeWithKey(Calendar start, Calendar end, String startDate, String endDate, String quickDate, KeyValue centerLabel) {
    }

    /**
     * Left empty, like applyRangeWithKey.
     */
    @Override
    public void applyFullFilter(Calendar start, Calendar end, String startDate, String endDate, String quickDate,
            String option, boolean firstFlag, boolean secondFlag, String extraOption, KeyValue centerLabel) {
    }

    /**
     * A keyword replaces any explicit date range: both dates are cleared and the date chip is
     * hidden.
     */
    @Override
    public void applyKeyword(String keyword) {
        statusFilter=keyword;
        getFilter().setStartDate(null);
        getFilter().setEndDate(null);
        dateFilterLayout.setVisibility(View.GONE);
        refreshPages();


    }

    /**
     * Left empty, so ranges passed with parameters are ignored.
     */
    @Override
    public void applyRangeWithParams(Calendar start, Calendar end, String quickDate, LinkedHashMap<String, Object> centerLabel) {

    }

    @Override
    public void onFilterApplied(Filter filter, String type) { this.filter = new Filter();
        this.filter = filter;
        if (filter != null) {
            // The search chip is shown only for a non-empty search string, and hidden otherwise.
            if (AppUtils.isNotEmpty(filter.getSearch())) {
                searchFilterLayout.setVisibility(View.VISIBLE);
                searchText.setText(filter.getSearch());
            }else {
                searchFilterLayout.setVisibility(View.GONE);
            }

            // Each list criterion shows its chip group and rebuilds its tags when non-empty, and
            // hides the group when it is null or empty.
            if (filter.getFormTypes() != null && !filter.getFormTypes().isEmpty()) {
                typeFilterLayout.setVisibility(View.VISIBLE);
                addFilterTags(filter.getFormTypes(), "TYPE", typeTagsLayout, typeFilterLayout);
            } else {
                typeFilterLayout.setVisibility(View.GONE);
            }

            if (filter.getEmployees() != null && !filter.getEmployees().isEmpty()) {
                employeeFilterLayout.setVisibility(View.VISIBLE);
                addFilterTags(filter.getEmployees(), "EMPLOYEE", employeeTagsLayout, employeeFilterLayout);
            } else {
                employeeFilterLayout.setVisibility(View.GONE);
            }

            if (filter.getCustomers() != null && !filter.getCustomers().isEmpty()) {
                customerFilterLayout.setVisibility(View.VISIBLE);
                addFilterTags(filter.getCustomers(), "CUSTOMER", customerTagsLayout, customerFilterLayout);
            } else {
                customerFilterLayout.setVisibility(View.GONE);
            }

            if (filter.getPlaces() != null && !filter.getPlaces().isEmpty()) {
                placeFilterLayout.setVisibility(View.VISIBLE);
                addFilterTags(filter.getPlaces(), "PLACE", placeTagsLayout, placeFilterLayout);
            } else {
                placeFilterLayout.setVisibility(View.GONE);
            }
            // Only one refresh is made, after all chip groups are updated.
            refreshPages();
        }
    }
    /**
     * Rebuilds one chip group from the list and hides the group when the list is null or empty;
     * the delete buttons call it again with the shrunken list.
     */
    private void addFilterTags(List<KeyValue> list, String type, LinearLayout layout, RelativeLayout visibility) {
        // Clearing first keeps repeated rebuilds from stacking duplicate tags.
        layout.removeAllViews();
        if (list == null || list.isEmpty()) {
            visibility.setVisibility(View.GONE);
        } else {
            visibility.setVisibility(View.VISIBLE);
            for (KeyValue keyValue : list) {
                // Each tag comes from a fresh inflation of the shared tag layout, with the
                // KeyValue's value as its text.
                View view = LayoutInflater.from(baseActivity).inflate(R.layout.item_tag_listing, null);
                TextView textView = view.findViewById(R.id.tv_geo_title);
                ImageView deleteGeofence = view.findViewById(R.id.iv_remove_geo);
                textView.setText(keyValue.getValue());
                layout.addView(view);
                // Removes this tag from the matching filter lists and rebuilds the tags
                deleteGeofence.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The type string picks which display list and id list lose this item: the
                        // KeyValue itself is removed from one and its key from the other. For
                        // example, with two employees, deleting one rebuilds a single tag, and
                        // deleting the last one hides the employee group.
                        List<KeyValue> newList = new ArrayList<>();
                        if(type.equals("TYPE")){
                            getFilter().getFormTypes().remove(keyValue);
                            getFilter().getFormTypesIds().remove(keyValue.getKey());
                            newList = getFilter().getFormTypes();
                        }else if(type.equals("EMPLOYEE")){
                            getFilter().getEmployees().remove(keyValue);
                            getFilter().getEmployeesIds().remove(keyValue.getKey());
                            newList = getFilter().getEmployees();
                        }else if(type.equals("CUSTOMER")){
                            getFilter().getCustomers().remove(keyValue);
                            getFilter().getCustomersIds().remove(keyValue.getKey());
                            newList= getFilter().getCustomers();
                        }else if(type.equals("PLACE")){
                            getFilter().getPlaces().remove(keyValue);
                            getFilter().getPlacesIds().remove(keyValue.getKey());
                            newList = getFilter().getPlaces();
                        }
                        // Rebuilds from the filter's live list, so the tags always show what
                        // remains after the removal.
                        addFilterTags(newList, type, layout, visibility);
                        refreshPages();
                    }
                });
            }
        }
    }


    /**
     * Null check covers calls made before setupTabs has created the adapter.
     */
    public void refreshPages() {
        if (pagerAdapter != null) {
            pagerAdapter.refreshFragments();
        }
    }
    /**
     * Any open dialog is dismissed first, so only one filter dialog exists at a time.
     */
    public void showFilterDialog() {
        if(filterDialog!=null){
            filterDialog.dismiss();
            filterDialog=null;
        }
        // The dialog gets the live filter object and this fragment as its FilterCallback.
        filterDialog = new FilterDialog3(baseActivity, fragment, getFilter(),"TASK");
        filterDialog.show();
    }

    /**
     * Returns the shared instance itself, so callers that change it also change what the chips and
     * pages use.
     */
    public Filter getFilter() {
        return filter;
    }

    /**
     * Assumes the adapter's current page is a TeamTaskFragment2, since the cast is not checked
     * first.
     */
    private void refreshCurrentPage() {
        if(pagerAdapter!=null)
            ((TeamTaskFragment2)pagerAdapter.getCurrentItem()).refresh();
    }
}
