/*
 * Loads the workflow list for the current channel from the server and shows the chosen workflow's
 * child tabs in a ViewPager with a TabLayout. loadData starts the request through onProgress, and
 * onResponse picks the workflow to show, stores its key per channel in preferences, then calls
 * setupTabs to build a new WorkflowPagerAdapter. The add button, the filter callbacks and the
 * reset action all reach pages through that adapter, so they rely on setupTabs having run first.
 * The workflow picker lets the user switch workflow, which saves the choice and rebuilds the tabs.
 */
package com.melromex.fragment.workflow;

import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.melromex.callbacks.KeyValueModelCallback;
import com.melromex.commons.AppUtils;
import com.melromex.commons.RequestInfo;
import com.melromex.commons.TrackApplication;
import com.melromex.dialog.DynamicMenuDialog;
import com.melromex.fragment.BaseFragment;
import com.melromex.fragment.TaskListFragment;
import com.melromex.helper.GenericFilterDialog;
import com.melromex.model.GenericSubFilter;
import com.melromex.model.KeyValueModel;
import com.melromex.network.ApiCaller;
import com.melromex.network.listener.FilterApplyListener;
import com.melromex.network.listener.FilterLoadListener;
import com.melromex.network.listener.UploadView;
import com.melromex.response.GenericResponse;
import com.melromex.response.WorkFlowEntityListTabResponse;
import com.melromex.response.WorkFlowEntityTabResponse;
import com.melromex.trackwick.R;
import com.melromex.views.SelectedFilterView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hosts the workflow tabs loaded from the server. Each tab is rendered by a
 * {@link WorkflowEntitySubFragment}.
 */
public class WorkflowTabFragment extends BaseFragment implements FilterApplyListener, FilterLoadListener, UploadView {

    /**
     * Always this fragment once createView runs; it is passed as the listener to the API call, the
     * filter dialog, the filter panel and each page.
     */
    private WorkflowTabFragment host;
    private WorkflowPagerAdapter pagerAdapter;
    private List<WorkFlowEntityTabResponse> tabs;
    /**
     * The workflow whose child entries become the tabs; it is set together with tabs in
     * onResponse, so it is non-null whenever tabs is.
     */
    private WorkFlowEntityTabResponse selectedTab;
    private ViewPager viewPager = null;
    private ProgressBar progressBar;
    FloatingActionButton addButton;
    public GenericFilterDialog filterDataHelper;
    public SelectedFilterView filterPanel;
    private LinearLayout filtersContainer, filterLayout;
    private View errorLayout;
    private TextView errorMessage;
    private DynamicMenuDialog workflowDialog;

    @Override
    public void createView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_workflow_tab, container, false);
        host = this;
    }

    @Override
    public void initViews() {
        filterPanel = new SelectedFilterView(activity);
        errorLayout = findView(R.id.error_layout);
        errorLayout.setVisibility(View.GONE);
        errorMessage = (TextView) findView(R.id.error_message);
        errorMessage.setTextColor(TrackApplication.textColor);

        progressBar = (ProgressBar) findView(R.id.progressbar);

        viewPager = findView(R.id.pager);
        viewPager.setVisibility(View.GONE);

        // The add button takes the header background color when the UI config flags a background,
        // otherwise the slider color.
        int bg = (app.getConfig().getUi().isBg()) ?  Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()) : Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider());
        addButton = findView(R.id.fab_add);
        addButton.setBackgroundTintList(ColorStateList.valueOf(bg));
        // The icon is tinted white on a dark button and black on a light one so it stays readable.
        if (AppUtils.isDarkColor(bg)) addButton.setColorFilter(Color.WHITE);
        else addButton.setColorFilter(Color.BLACK);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Forward the FAB click to the currently visible page, when one exists.
                if (pagerAdapter != null && pagerAdapter.getCurrentFragment() != null) {
                    pagerAdapter.getCurrentFragment().openAddDialog();
                }
            }
        });

        filterLayout = findView(R.id.ll_filter);
        filtersContainer = findView(R.id.ll_filters);
        ImageView reset = findView(R.id.iv_reset_filter);
        reset.setColorFilter(getResources().getColor(R.color.white));
        reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Hides the filter row, then reloads every page that has a view.
                filterLayout.setVisibility(View.GONE);
                refreshPages();
            }
        });
    }

    @Override
    protected void loadData() {
        // The id 0 is passed through to the API call and comes back to onResponse.
        onProgress(0);
    }

    public void refreshPages() {
        // pagerAdapter is assigned only in setupTabs, so this must not run before the first
        // successful response.
        pagerAdapter.refreshAll();
    }

    public void requestFilteredData() {
        if (filterDataHelper != null) {
            // The dialog gets a new map holding the panel's current entries, so adding or removing
            // entries there does not change the panel's own map.
            Map<String, GenericSubFilter> copy = new HashMap<>();
            if (filterPanel != null) {
                copy.putAll(filterPanel.getSubFilters());
            }
            filterDataHelper.show(host, copy);
        }
    }

    private void saveSelectedTab() {
        SharedPreferences.Editor e = activity.prefs.edit();
        // The selected workflow's parent key is stored under the channel id, so each channel
        // remembers its own workflow; commit writes it synchronously. selectedTab must be set
        // first.
        e.putString(activity.getCurrentChannel().getId(), selectedTab.getParent().getKey());
        e.commit();
    }
    public void showWorkflowPicker() {
        if (tabs != null) {
            // Any open picker is dismissed first so only one dialog is ever shown.
            if (workflowDialog != null) {
                workflowDialog.dismiss();
                workflowDialog = null;
            }
            List<KeyValueModel> menus = new ArrayList<>();
            // Menu items are the parent entries of each workflow, in server order.
            for (WorkFlowEntityTabResponse w : tabs) menus.add(w.getParent());
            workflowDialog = new DynamicMenuDialog(getContext(), new KeyValueModelCallback() {
                @Override
                public void onKeyValueModel(final KeyValueModel model) {
                    for (WorkFlowEntityTabResponse w : tabs) {
                        // The chosen item is matched back to its workflow by parent key; on a
                        // match the choice is saved and the tabs rebuilt, and if no key matches
                        // nothing changes.
                        if (w.getParent().getKey().equals(model.getKey())) {
                            selectedTab = w;
                            saveSelectedTab();
                            setupTabs();
                            break;
                        }
                    }
                }
            }, menus,"Select WorkFlow",selectedTab.getParent().getKey());
            workflowDialog.show();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onFiltersLoaded(Map<String, GenericSubFilter> filters) {
        if (filterPanel != null) {
            // The panel view is rebuilt from scratch and added even when the map is empty; only
            // the container's visibility depends on whether filters exist.
            filtersContainer.removeAllViews();
            if (filters == null || filters.isEmpty()) {
                filtersContainer.setVisibility(View.GONE);
            } else {
                filtersContainer.setVisibility(View.VISIBLE);
            }
            filtersContainer.addView(filterPanel.buildView(filters, host));
            refreshPages();
        }
    }

    @Override
    public void onResponse(GenericResponse response, RequestInfo request, int id) {
        AppUtils.hideProgress(activity);
        progressBar.setVisibility(View.GONE);
        if (AppUtils.isValidResponse(this, request, response, activity, true, id)) {
            // The add button is shown only when the current channel allows creation.
            if (activity.getCurrentChannel() != null && activity.getCurrentChannel().isCreate()) addButton.show();
            else addButton.hide();
            WorkFlowEntityListTabResponse pojo = (WorkFlowEntityListTabResponse) response;
            if (pojo != null && !pojo.getTabs().isEmpty()) {
                tabs = pojo.getTabs();
                // With a single workflow there is nothing to pick, so the menu icon and the
                // saved-key lookup are skipped.
                if (tabs.size() > 1) {
                    activity.showMenuIcon();
                    WorkFlowEntityTabResponse lastSelected = null;
                    // Example: tabs with parent keys A and B and a stored value of B selects B; a
                    // stored key that no tab has, or no stored key, falls back to A, the first
                    // tab.
                    String parentKey = activity.prefs.getString(activity.getCurrentChannel().getId(), null);
                    if (parentKey != null) {
                        for (WorkFlowEntityTabResponse w : pojo.getTabs()) {
                            if (w.getParent().getKey().equals(parentKey)) {
                                lastSelected = w;
                                break;
                            }
                        }
                        if (lastSelected != null) selectedTab = lastSelected;
                        else selectedTab = pojo.getTabs().get(0);
                    } else {
                        selectedTab = pojo.getTabs().get(0);
                    }
                } else {
                    selectedTab = pojo.getTabs().get(0);
                }

                // The choice is written back even when it came from the fallback, so a stale
                // stored key is replaced.
                saveSelectedTab();
                activity.showFilterIcon();
                setupTabs();
            } else {
                // Reached when the response parses but holds no workflows; the pager stays hidden.
                showError("No Workflow Found");
            }
        }
    }

    @Override
    public void onProgress(int id) {
        progressBar.setVisibility(View.VISIBLE);
        // The result arrives asynchronously in onResponse, which hides the progress bar again.
        ApiCaller.getInstance().getWorkflowTabs(host, app.getEmployee(), activity.getCurrentChannel().getId(), id);
    }

    private void setupTabs() {
        viewPager.setVisibility(View.VISIBLE);
        // Old page views are cleared before a new adapter replaces the previous one, since
        // switching workflow calls this again.
        viewPager.removeAllViews();
        TabLayout tabLayout = findView(R.id.tabLayout);
        tabLayout.setVisibility(View.VISIBLE);
        // Each child entry of the selected workflow becomes one tab, keyed by the entry key and
        // titled by its value.
        pagerAdapter = new WorkflowPagerAdapter(getChildFragmentManager(), selectedTab.getChilds(), host);
        viewPager.setOffscreenPageLimit(0);
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);

        // The first page is selected after a 100 ms delay instead of at once, with a smooth
        // scroll.
        viewPager.postDelayed(new Runnable() {
            @Override
            public void run() {
                viewPager.setCurrentItem(0, true);
            }
        }, 100);

        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        if (app != null && app.getConfig() != null && app.getConfig().getUi() != null && app.getConfig().getUi().getColors() != null && app.getConfig().getUi().getColors().getHeader() != null) {
            tabLayout.setBackgroundColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            // Unselected tabs use the header title color at alpha 200 and the selected tab uses it
            // fully opaque; the same color draws the indicator.
            tabLayout.setTabTextColors(AppUtils.getColorWithAlpha(app.getConfig().getUi().getColors().getHeader().getTitle(), 200, activity), Color.parseColor(app.getConfig().getUi().getColors().getHeader().getTitle()));
            tabLayout.setSelectedTabIndicatorColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getTitle()));
        }
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                hideKeyboard();
                viewPager.setCurrentItem(tab.getPosition());
                WorkflowEntitySubFragment current = pagerAdapter.getCurrentFragment();
                // Only pages that are TaskListFragment instances are asked to refresh when their
                // tab is selected.
                if ((Object) current instanceof TaskListFragment) {
                    ((TaskListFragment) (Object) current).refreshIfConnected();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }
        });
    }

    private void showError(final String message) {
        // The pager is not hidden here; it is already hidden from initViews when no tabs were set
        // up.
        errorLayout.setVisibility(View.VISIBLE);
        errorMessage.setText(message);
    }

    @Override
    public void onFiltersApplied(Map<String, GenericSubFilter> filters) {
        // Same handling as onFiltersLoaded: the panel is rebuilt from the applied filters and all
        // built pages reload.
        if (filterPanel != null) {
            filtersContainer.removeAllViews();
            if (filters == null || filters.isEmpty()) {
                filtersContainer.setVisibility(View.GONE);
            } else {
                filtersContainer.setVisibility(View.VISIBLE);
            }
            filtersContainer.addView(filterPanel.buildView(filters, host));
            refreshPages();
        }
    }

    @Override
    public void onStart2() {
    }

    @Override
    public void onStop2() {
    }
}
