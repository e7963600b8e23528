/*
 * Hosts the report tabs and a filter bar above them. loadData goes through onProgress to request
 * the reports config for the current employee. A successful response is stored on the app before
 * setupTabs builds the pager. The filter selection is held in reportConfig and reportSubType.
 * onReportSelected, the ReportListener callback, stores a new pair, rebuilds the filter chips and
 * refreshes the pages, while the reset icon clears both. owner is set in createView and passed as
 * the listener and the page owner, so createView has to run before loadData and setupTabs.
 */
package com.melromex.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.melromex.adapter.TabsPagerAdapter;
import com.melromex.commons.AppUtils;
import com.melromex.commons.RequestInfo;
import com.melromex.dialog.ReportFilterDialog;
import com.melromex.model.ReportConfig;
import com.melromex.model.ReportSubType;
import com.melromex.network.ApiCaller;
import com.melromex.network.listener.ReportListener;
import com.melromex.network.listener.UploadView;
import com.melromex.response.GenericResponse;
import com.melromex.response.ReportsConfigResponse;
import com.melromex.trackwick.R;

import java.util.ArrayList;
import java.util.List;

import org.apmem.tools.layouts.FlowLayout;

public class ReportsFragment extends BaseFragment implements UploadView, ReportListener {
    /**
     * Points at this fragment once createView has run, and is handed to the API caller, the pager
     * adapter and the filter dialog.
     */
    private ReportsFragment owner;
    private TabsPagerAdapter tabAdapter;
    private FlowLayout filterContainer;
    private RelativeLayout filterLayout;
    /**
     * Together with reportSubType, this is the current filter selection; both null means no
     * filter, which hides the filter bar.
     */
    private ReportConfig reportConfig = null;
    private ReportSubType reportSubType = null;
    private ReportFilterDialog filterDialog;

    private void refreshFilterTags() {
        filterContainer.removeAllViews();
        // With only reportConfig set, the bar becomes visible with a single chip showing the
        // config's name; with both set, the config chip comes before the subtype chip.
        if (reportConfig == null && reportSubType == null) {
            filterLayout.setVisibility(View.GONE);
        } else {
            filterLayout.setVisibility(View.VISIBLE);
            if (reportConfig != null) {
                View view = LayoutInflater.from(activity).inflate(R.layout.item_geo_tag_listing, null);
                TextView title = (TextView) view.findViewById(R.id.tv_geo_title);
                ImageView cancel = (ImageView) view.findViewById(R.id.iv_remove_geo);
                // Chips hide their remove icon, so the selection can only be cleared as a whole
                // through the reset icon wired in initViews.
                cancel.setVisibility(View.GONE);
                title.setText(reportConfig.getName());
                filterContainer.addView(view);
            }
            if (reportSubType != null) {
                View view = LayoutInflater.from(activity).inflate(R.layout.item_geo_tag_listing, null);
                TextView title = (TextView) view.findViewById(R.id.tv_geo_title);
                ImageView cancel = (ImageView) view.findViewById(R.id.iv_remove_geo);
                cancel.setVisibility(View.GONE);
                title.setText(reportSubType.getName());
                filterContainer.addView(view);
            }
        }
        // Pages are refreshed after every rebuild so they follow the new selection.
        refreshPages();
    }

    private void setupTabs() {
        final TabLayout tabLayout = (TabLayout) this.findView(R.id.tabLayout);
        final ViewPager viewPager = (ViewPager) this.findView(R.id.pager);
        List<String> tabs = new ArrayList<>();
        // A tab is added only when the feature visibility check returns 0. If every check fails,
        // the pager gets an empty tab list.
        if (AppUtils.getFeatureVisibility(activity, activity.getResources().getString(R.string.team_report_owned)) == 0)
            tabs.add("Own");
        if (AppUtils.getFeatureVisibility(activity, activity.getResources().getString(R.string.team_report_shared)) == 0)
            tabs.add("Shared");
        if (AppUtils.getFeatureVisibility(activity, activity.getResources().getString(R.string.team_report_template)) == 0)
            tabs.add("Template");
        // Tab titles go to the adapter in list order, so page 0 is whichever tab was enabled
        // first.
        tabAdapter = new TabsPagerAdapter(getChildFragmentManager(), tabs, owner);
        // ViewPager raises limits below 1 to its default of 1, so neighbouring pages are still
        // kept alive.
        viewPager.setOffscreenPageLimit(0);
        viewPager.setAdapter(tabAdapter);
        tabLayout.setupWithViewPager(viewPager);
        viewPager.setCurrentItem(0);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);

        // Header colors are applied only when every link in the config chain is non-null;
        // otherwise the tab layout keeps its default styling.
        if (app != null && app.getAppConfig() != null && app.getAppConfig().getUi() != null && app.getAppConfig().getUi().getColors() != null && app.getAppConfig().getUi().getColors().getHeader() != null) {
            tabLayout.setBackgroundColor(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getBg()));
            // Unselected tabs use the title color at alpha 200, while the selected tab and the
            // indicator use the full title color.
            tabLayout.setTabTextColors(AppUtils.getColorWithAlpha(app.getAppConfig().getUi().getColors().getHeader().getTitle(), 200, activity), Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getTitle()));
            tabLayout.setSelectedTabIndicatorColor(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getTitle()));
        }

        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Closes the keyboard before switching the pager to the tapped tab's page.
                hideKeyboard();
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    @Override
    public void initViews() {
        filterContainer = (FlowLayout) this.findView(R.id.ll_filters);
        filterLayout = (RelativeLayout) this.findView(R.id.rl_filter);

        // The filter bar uses the header background color when the UI bg flag is set, and the
        // header slider color otherwise.
        if (app.getAppConfig().getUi().isBg()) {
            filterLayout.setBackground(AppUtils.getBackgroundDrawable(app.getAppConfig().getUi().getColors().getHeader().getBg()));
        } else {
            filterLayout.setBackground(AppUtils.getBackgroundDrawable(app.getAppConfig().getUi().getColors().getHeader().getSlider()));
        }

        ImageView clear = (ImageView) this.findView(R.id.iv_filter_reset);
        // Ends in the same state as refreshFilterTags with both selections null: no chips, a
        // hidden bar and refreshed pages.
        clear.setOnClickListener(view -> {
            setReportConfig(null);
            setReportSubType(null);
            filterContainer.removeAllViews();
            filterLayout.setVisibility(View.GONE);
            refreshPages();
        });
        // Tapping the chips reopens the dialog with the current selection already passed in.
        filterContainer.setOnClickListener(view -> {
            showFilterDialog();
        });
    }

    @Override
    protected void loadData() {
        // onProgress doubles as the request trigger here, and the code 0 is passed along to
        // fetchReportsConfig.
        onProgress(0);
    }

    public ReportSubType getReportSubType() {
        return reportSubType;
    }

    public ReportConfig getReportConfig() {
        return reportConfig;
    }

    public void refreshPages() {
        // tabAdapter stays null until the first successful config response, so filter changes made
        // before then refresh nothing.
        if (tabAdapter != null)
            tabAdapter.refreshFragments();
    }

    public void showFilterDialog() {
        // Any open dialog is dismissed first, so only one filter dialog is held at a time; the new
        // one receives the current selection.
        if (filterDialog != null) {
            filterDialog.dismiss();
            filterDialog = null;
        }
        filterDialog = new ReportFilterDialog(activity, owner, reportConfig, reportSubType);
        filterDialog.show();
    }

    @Override
    public void onResponse(GenericResponse response, RequestInfo requestInfo, int requestCode) {
        // The cast relies on a successful response to this request being a ReportsConfigResponse.
        // Each success stores the config and builds a new tab adapter.
        if (AppUtils.isSuccessResponse(this, requestInfo, response, activity, requestCode)) {
            ReportsConfigResponse reportsConfigResponse = (ReportsConfigResponse) response;
            app.setReportsConfig(reportsConfigResponse);
            setupTabs();
        }
    }

    @Override
    public void createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_reports, container, false);
        owner = this;
    }

    @Override
    public void onStart2() {

    }

    @Override
    public void onProgress(int requestCode) {
        ApiCaller.getInstance().fetchReportsConfig(owner, app.getEmployee(), requestCode);
    }

    @Override
    public void onStop2() {

    }

    public void setReportConfig(ReportConfig reportConfig) {
        this.reportConfig = reportConfig;
    }

    public void setReportSubType(ReportSubType reportSubType) {
        this.reportSubType = reportSubType;
    }


    @Override
    public void onReportSelected(ReportConfig reportConfig, ReportSubType reportSubType) {
        // Unlike the plain setters, this path also rebuilds the chips and refreshes the pages.
        this.reportConfig = reportConfig;
        this.reportSubType = reportSubType;
        refreshFilterTags();
    }


}
