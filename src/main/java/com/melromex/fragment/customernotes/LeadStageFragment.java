/*
 * Shows a lead's stage audit history as a paged list under a summary header, and lets the user
 * move the lead to a new stage. Requests go out through onProgress with a request code: 0 asks for
 * a page of audit entries and 8 sends a stage update. Results come back to onResponse under the
 * same code. The paging state (pageIndex, hasMore, initialLoad) is shared by onScroll, onProgress
 * and onResponse, and a successful stage update calls reload to fetch page 0 again. showActions
 * builds each stage update as a StageData kept in stageDataMap under key 8, filled from a form
 * dialog, from the device location, or left without data, and onProgress(8) then sends it.
 */
package com.melromex.fragment.customernotes;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melromex.LeadDetailActivity;
import com.melromex.ManagerFactory;
import com.melromex.callbacks.ConditionSelectionCallback;
import com.melromex.callbacks.FollowUpSaveCallback;
import com.melromex.callbacks.PositionCallback;
import com.melromex.commons.AppUtils;
import com.melromex.commons.RequestInfo;
import com.melromex.commons.TrackApplication;
import com.melromex.dialog.FormDialog;
import com.melromex.fragment.BaseFragment;
import com.melromex.helper.DropDownHelperV1;
import com.melromex.helper.LocationUtils;
import com.melromex.location.config.LocationPriority;
import com.melromex.location.provider.GpsLocationProvider;
import com.melromex.model.FormDetails;
import com.melromex.model.Geo;
import com.melromex.model.KeyValue;
import com.melromex.model.StageData;
import com.melromex.model.TableState;
import com.melromex.network.ApiCaller;
import com.melromex.network.listener.UploadView;
import com.melromex.response.GenericResponse;
import com.melromex.response.LeadStageKeyValue;
import com.melromex.response.LeadStageResponse;
import com.melromex.response.LeadStageSummaryData;
import com.melromex.trackwick.R;
import com.melromex.views.FontTextView;
import com.melromex.views.ToastHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own upload listener, list scroll listener and position callback, so the same
 * instance is handed to ApiCaller, the ListView and the activity.
 */
public class LeadStageFragment extends BaseFragment implements UploadView, AbsListView.OnScrollListener, PositionCallback {

    private View errorLayout;
    private TextView errorText;
    private FormDialog formDialog;
    private LinearLayout updateStageLayout, auditLayout;

    private List<LeadStageKeyValue> stageItems = new ArrayList<>();
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefresh;
    private LeadStageAdapter adapter;
    /**
     * Self reference set in createView, used wherever a lambda or anonymous callback needs this
     * fragment as the listener; initViews depends on it being set first.
     */
    private LeadStageFragment fragment;
    private LinearLayout summaryLayout;

    /**
     * Zero-based page of the audit list; each page holds 20 entries, so page 2 is requested at
     * offset 40 with size 20.
     */
    private int pageIndex = 0;
    /**
     * True from the moment onProgress sends a request until onResponse arrives, which keeps
     * onScroll from asking for another page while one is pending; it starts true so no scroll
     * paging happens before the first response.
     */
    private boolean initialLoad = true;
    /**
     * Copied from the response's isHm flag; onScroll only asks for another page while it is true.
     */
    private boolean hasMore = false;
    /**
     * Request payloads keyed by request code; only key 8 is used, holding the StageData that
     * onProgress(8) sends.
     */
    private Map<Integer, Object> stageDataMap = new HashMap<>();
    private RelativeLayout selectLayout;
    private FormDialog filterDialog;
    private LeadDetailActivity activity;


    /**
     * Obtains one GPS fix and submits it as the pending stage update. It needs a StageData with
     * its tmpId already stored under key 8, which the geo branch of showActions sets up. Every
     * path that ends without submitting hides the progress dialog.
     */
    private void requestLocation() {
        int locationMode = AppUtils.getLocationStatus(activity);
        if (locationMode == PackageManager.PERMISSION_DENIED) {
            // Registers this fragment as the activity's permissionCallback before the permission
            // prompt is shown.
            bindActivity();
            AppUtils.hideProgressDialog(activity);
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 3);
        } else if (locationMode == 0) {
            AppUtils.hideProgressDialog(activity);
            AppUtils.showMessage(AppUtils.localize(activity, activity.getResources()
                    .getString(R.string.location_disabled)), activity);
        } else if (locationMode == 2) {
            AppUtils.hideProgressDialog(activity);
            AppUtils.showMessage(AppUtils.localize(activity, activity.getResources()
                    .getString(R.string.GPS_battery_mode)), activity);
        } else {
            ManagerFactory manager = ManagerFactory
                    .create(activity);
            // The provider runs at high accuracy, and the listener stops the handle after its
            // first callback, so only one fix is ever used, whatever it holds.
            ManagerFactory.ProviderHandle handle = manager.createHandle(new GpsLocationProvider(activity));
            handle.setPriority(LocationPriority.HIGH_ACCURACY);
            handle.start(location -> {
                // When a mock location is on, the fix is dropped and only the dialog is hidden.
                if (!LocationUtils.isMockLocationEnabled(activity)) {
                    if (location != null) {
                        // The map update and the request run on the UI thread because onProgress
                        // changes views.
                        activity.runOnUiThread(() -> {
                            // The pending stage has a single geo field; fill it with the current position
                            StageData stageData1 = (StageData) stageDataMap.get(8);
                            Map<String, String> stringMap = new HashMap<>();
                            Geo geo = new Geo(location.getLatitude(), location.getLongitude());
                            // Gson turns the Geo into JSON, so the field value is the serialized
                            // latitude and longitude, keyed by the field id saved in showActions.
                            stringMap.put(stageData1.getTmpId(), String.valueOf(new com.google.gson.Gson().toJson(geo)));
                            stageData1.setData(stringMap);
                            stageDataMap.put(8, stageData1);
                            onProgress(8);
                        });
                    } else {
                        AppUtils.hideProgressDialog(activity);
                        ToastHelper.getInstance(activity).showWithDuration(AppUtils.localize(activity, activity
                                .getResources().getString(R.string.no_location_found)), Toast.LENGTH_SHORT);
                    }
                } else {
                    AppUtils.hideProgressDialog(activity);
                }
                handle.stop();
            });
        }
    }

    private void bindActivity() {
        activity.permissionCallback = fragment;
    }

    /**
     * Binds the views, wires pull-to-refresh and scroll paging, tints the audit header from the UI
     * config, and starts the first load through reload.
     */
    @Override
    public void initViews() {
        rootView.setBackgroundColor(Color.WHITE);
        errorLayout = findView(R.id.error_layout);
        errorLayout.setVisibility(View.GONE);
        errorText = (TextView) findView(R.id.error_message);
        errorText.setTextColor(TrackApplication.textColor);
        auditLayout = (LinearLayout) findView(R.id.ll_reff_audit);
        summaryLayout = (LinearLayout) findView(R.id.ll_summary);
        updateStageLayout = (LinearLayout) findView(R.id.ll_reff_update_stage);
        ListView listView = (ListView) findView(R.id.lv_task);
        progressBar = (ProgressBar) findView(R.id.pb_task);
        swipeRefresh = (SwipeRefreshLayout) findView(R.id.swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(this::reload);
        listView.setOnScrollListener(fragment);
        selectLayout = (RelativeLayout) findView(R.id.rl_select);
        adapter = new LeadStageAdapter();
        listView.setAdapter(adapter);
        // The header colour comes from the bg value when isBg is set, otherwise from the slider
        // value; getView makes the same choice for each row.
        if (app.getConfig().getUi().isBg()) {
            AppUtils.applyBackgroundColor(app.getConfig().getUi().getColors().getHeader().getBg(), auditLayout);
        } else {
            AppUtils.applyBackgroundColor(app.getConfig().getUi().getColors().getHeader().getSlider(), auditLayout);
        }
        reload();
    }

    /**
     * Resets paging to page 0, empties the list and hides any error before asking for the first
     * page; onResponse later turns the refresh spinner off.
     */
    public void reload() {
        pageIndex = 0;
        // clear() empties the list object the adapter reads, which after a first load is the list
        // taken from the response.
        stageItems.clear();
        errorLayout.setVisibility(View.GONE);
        adapter.notifyDataSetChanged();
        progressBar.setVisibility(View.VISIBLE);
        onProgress(0);
    }

    /**
     * Runs on every scroll callback. The guards allow a request only when none is pending, the
     * list is non-empty, the server reported more data and the last row is visible. Example: with
     * 20 items, first visible 12 and 8 visible, 20 <= 20 holds, so page pageIndex + 1 is fetched.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Load the next page once the end of the list is reached
        if (!initialLoad && totalItemCount != 2 && stageItems.size() > 0 && hasMore && totalItemCount > 0 && totalItemCount <= firstVisibleItem + visibleItemCount) {
            progressBar.setVisibility(View.VISIBLE);
            // pageIndex is raised before the request so onProgress computes the next offset;
            // onResponse lowers it again if that page fails.
            pageIndex = pageIndex + 1;
            onProgress(0);
        }
    }


    /**
     * Puts the message in the error panel; reload hides the panel again.
     */
    private void showError(String errorMessage) {
        errorLayout.setVisibility(View.VISIBLE);
        errorText.setText(errorMessage);
    }

    /**
     * Inflates the layout and caches the host activity and this instance; the cast fails if the
     * host is not a LeadDetailActivity.
     */
    @Override
    public void createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_lead_stage, container, false);
        activity = (LeadDetailActivity) getActivity();
        fragment = this;
    }

    @Override
    public void onResponse(GenericResponse response, RequestInfo requestInfo, int what) {
        // The dialog, progress bar and refresh spinner are cleared and initialLoad drops to false
        // for every code and outcome, so paging can resume.
        AppUtils.hideProgressDialog(activity);
        progressBar.setVisibility(View.GONE);
        swipeRefresh.setRefreshing(false);
        initialLoad = false;
        switch (what) {
            case 0:
                // Page 0 rebuilds the whole screen: the summary, list, action dropdown and
                // empty-state message all come from this response.
                if (pageIndex == 0) {
                    if (AppUtils.isFragmentResponseSuccessful(fragment, this, requestInfo, response, activity, what)) {
                        LeadStageResponse stageResponse = (LeadStageResponse) response;
                        hasMore = stageResponse.isHm();
                        showSummary(stageResponse.getSummary().getData());
                        // setStageItems takes the response's list itself rather than copying it.
                        setStageItems(stageResponse.getData());
                        if (stageResponse.getSummary().getAction() != null && !stageResponse.getSummary().getAction().isEmpty()) {
                            updateStageLayout.setVisibility(View.VISIBLE);
                            showActions(stageResponse.getSummary().getAction());
                        } else {
                            updateStageLayout.setVisibility(View.GONE);
                        }
                        // An empty first page shows the server's ed message, or the localized
                        // no-data text when that message is empty.
                        if (stageResponse.getData().isEmpty()) {
                            String errorMessage = response.getEd();
                            if (!AppUtils.isNotEmpty(errorMessage)) {
                                errorMessage = AppUtils.localize(activity, getResources()
                                        .getString(R.string.no_data_found));
                            }
                            showError(errorMessage);
                        }
                    }
                } else {
                    // Later pages only append rows; the summary and actions stay as page 0 set
                    // them.
                    if (AppUtils.isResponseSuccessful(this, requestInfo, response, activity, false, what)) {
                        LeadStageResponse stageResponse = (LeadStageResponse) response;
                        hasMore = stageResponse.isHm();
                        stageItems.addAll(stageResponse.getData());
                        adapter.notifyDataSetChanged();
                    } else {
                        // Rolling pageIndex back means the next scroll to the end asks for the
                        // same page again.
                        pageIndex = pageIndex - 1;
                    }
                }
                break;
            case 8:
                // After a successful stage update the whole history is reloaded from page 0 so the
                // new stage shows up.
                if (AppUtils.isResponseSuccessful(this, requestInfo, response, activity, false, what)) {
                    reload();
                }
                break;
        }
    }

    /**
     * Rebuilds the summary header from scratch as horizontal rows of two equally weighted entries.
     * Example: three entries give one full row with the first two and a last row holding only the
     * third.
     */
    private void showSummary(List<LeadStageSummaryData> data) {
        summaryLayout.removeAllViews();
        View inflateLeft = null;
        LinearLayout linearLayout = null;
        // Summary entries are laid out two per row
        for (LeadStageSummaryData data1 : data) {
            // A new row is inflated whenever the previous one was closed after its second entry.
            if (linearLayout == null) {
                inflateLeft = LayoutInflater.from(activity).inflate(R.layout.ll_reff_horizontal, null);
                linearLayout = inflateLeft.findViewById(R.id.ll_reff_horizontal);
            }
            View inflate = LayoutInflater.from(activity).inflate(R.layout.item_lead_stage_header, null);
            FontTextView tvKey = inflate.findViewById(R.id.tv_key);
            SpannableStringBuilder builder = new SpannableStringBuilder();
            // Each entry reads as "key - value", with the key in a grey tone and the value in a
            // darker one.
            SpannableString redSpannable = new SpannableString(data1.getKey() + " - ");
            redSpannable.setSpan(new ForegroundColorSpan(Color.parseColor("#535F69")), 0, redSpannable.length(), 0);
            builder.append(redSpannable);
            SpannableString blackSpannable = new SpannableString(data1.getValue());
            blackSpannable.setSpan(new ForegroundColorSpan(Color.parseColor("#293846")), 0, blackSpannable.length(), 0);
            builder.append(blackSpannable);
            tvKey.setText(builder, TextView.BufferType.SPANNABLE);
            // The first entry of a row is aligned to the start; the second, added when the row
            // already has one child, is aligned to the end.
            if (linearLayout.getChildCount() == 1) {
                tvKey.setGravity(Gravity.END);
            } else {
                tvKey.setGravity(Gravity.START);
            }
            LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParams3.weight = 1;
            layoutParams3.gravity = Gravity.CENTER_VERTICAL;
            linearLayout.addView(inflate, layoutParams3);
            // A row holding two entries is attached to the header, and linearLayout is reset to
            // null so the next entry starts a new row.
            if (linearLayout.getChildCount() == 2) {
                LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(ViewGroup
                        .LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                layoutParams2.gravity = Gravity.CENTER_VERTICAL;
                summaryLayout.addView(inflateLeft, layoutParams2);
                linearLayout = null;
            }
        }

        // An odd count leaves one entry in an open row, which is attached here; with an even count
        // or no entries nothing is left over.
        if (linearLayout != null && linearLayout.getChildCount() > 0) {
            summaryLayout.addView(linearLayout);
        }
    }

    @Override
    public void onPositionChanged(int pos) {
        // Only position 3 starts a location request; any other position is ignored.
        if (pos == 3) {
            requestLocation();
        }
    }

    /**
     * Replaces the contents of the select area with a dropdown of each action's display value,
     * prompting with the localized please-select text, and handles a choice by starting the
     * matching stage update.
     */
    private void showActions(List<KeyValue> actions) {
        selectLayout.removeAllViews();
        List<String> listNames = new ArrayList<>();
        for (KeyValue keyValue : actions) {
            listNames.add(keyValue.getValue());
        }
        selectLayout.addView(new DropDownHelperV1(activity).createView(new ArrayList<>(listNames),
                "DROP_DOWN_FORM_LIST", false, AppUtils.localize(activity, activity.getResources()
                .getString(R.string.please_select)), "", "", new ConditionSelectionCallback() {
            @Override
            public void onConditionSelected(String viewId, String selectedText, String tag, int pos) {
                // Only selections carrying this dropdown's tag are handled.
                if (tag != null && tag.equals("DROP_DOWN_FORM_LIST")) {
                    KeyValue keyValue2 = null;
                    // The chosen text is mapped back to its action by case-insensitive match on
                    // the value; when values repeat, the first match in list order is used.
                    for (KeyValue keyValue1 : actions) {
                        if (keyValue1.getValue().equalsIgnoreCase(selectedText)) {
                            keyValue2 = keyValue1;
                            break;
                        }
                    }
                    if (keyValue2 != null) {
                        if (keyValue2.getData() != null && !keyValue2.getData().isEmpty()) {
                            // An action whose only field is a geo field is filled from the device
                            // location instead of a form. The progress dialog stays up until the
                            // location callback submits the update; it is hidden instead when the
                            // permission is asked, location is off or in battery mode, a mock
                            // location is on, or no fix comes.
                            if (keyValue2.getData().size() == 1 && keyValue2.getData().get(0).getType().equals("geo")) {
                                // This StageData starts with only the stage, task and field ids;
                                // requestLocation adds the geo value before it is sent.
                                StageData stageData1 = new StageData();
                                stageData1.setStageId(keyValue2.getKey());
                                stageData1.setTaskId(activity.getScreenTitle());
                                stageData1.setTmpId(keyValue2.getData().get(0).getId());
                                stageDataMap.put(8, stageData1);
                                AppUtils.showProgressDialog(AppUtils.localize(activity, activity
                                        .getResources().getString(R.string.please_wait)), false, activity);
                                requestLocation();
                                // Returns so nothing is sent until the location callback does it.
                                return;
                            } else {
                                // keyValue2 is reassigned in the loop above, so Java needs this
                                // effectively final copy for the lambda to capture.
                                KeyValue keyValue1 = keyValue2;
                                // The form's answers arrive as remarkTmpMap and become the
                                // update's data; the followUp and location arguments are not used
                                // here.
                                showFormDialog(keyValue2.getData(), null, keyValue2.getFormTitle(), keyValue2.getValue(), (followUp, location, remarkTmpMap) -> {
                                    StageData stageData1 = new StageData();
                                    stageData1.setStageId(keyValue1.getKey());
                                    stageData1.setData(remarkTmpMap);
                                    stageData1.setTaskId(activity.getScreenTitle());
                                    stageDataMap.put(8, stageData1);
                                    onProgress(8);
                                });
                            }
                        } else {
                            // An action with no fields is sent straight away, carrying only its
                            // stage id and task id.
                            StageData stageData1 = new StageData();
                            stageData1.setStageId(keyValue2.getKey());
                            stageData1.setTaskId(activity.getScreenTitle());
                            stageDataMap.put(8, stageData1);
                            onProgress(8);
                        }
                    }
                }
            }
        }, false));
    }

    private void showFormDialog(List<FormDetails> formDetailsList, String id, String formTitle, String value, FollowUpSaveCallback followUpSaveCallback) {
        // Any open form dialog is dismissed first, so only one is shown at a time.
        if (formDialog != null && formDialog.isShowing()) {
            formDialog.dismiss();
            formDialog = null;
        }
        formDialog = new FormDialog(activity, formDetailsList, id, formTitle, value, followUpSaveCallback);
        formDialog.show();
    }

    private void setStageItems(List<LeadStageKeyValue> data) {
        // Replaces the list reference the adapter reads, then redraws the list.
        stageItems = data;
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void loadData() {

    }

    @Override
    public void onStart2() {

    }

    @Override
    public void onStop2() {

    }

    /**
     * Sends the request for the given code and marks a request as pending. Code 0 asks for one
     * page of 20 audit entries starting at pageIndex * 20, so page 3 starts at offset 60. Code 8
     * shows a blocking loading dialog and sends the StageData stored under key 8. Any other code
     * only sets the flag and shows the bar.
     */
    @Override
    public void onProgress(int what) {
        initialLoad = true;
        progressBar.setVisibility(View.VISIBLE);
        switch (what) {
            case 0:
                TableState tableState = new TableState();
                tableState.setPagination(new TableState.Pagination(pageIndex * 20, 20));
                ApiCaller.getInstance().getLeadStageAudit(fragment, tableState, app.getEmployee(), activity.getScreenTitle(), what);
                break;
            case 8:
                AppUtils.showProgressDialog(AppUtils.localize(activity, activity
                        .getResources().getString(R.string.loading)), false, activity);
                ApiCaller.getInstance().updateStage(fragment, app.getEmployee(), (StageData) stageDataMap.get(what), what);
                break;
        }
    }

    /**
     * Opens a form dialog for the given fields after closing any earlier one; the adapter calls it
     * with editFilters false to show a stage's details.
     */
    public void showFilterDialog(List<FormDetails> attParams, String header, boolean editFilters) {
        if (filterDialog != null && filterDialog.isShowing()) {
            filterDialog.dismiss();
            filterDialog = null;
        }
        filterDialog = new FormDialog(activity, attParams, header, null, null, null, editFilters);
        filterDialog.show();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) { }

    /**
     * Draws each audit entry as a node on a vertical timeline. It reads stageItems from the
     * fragment on every call, so a replaced list shows up after notifyDataSetChanged.
     */
    public class LeadStageAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return stageItems.size();
        }

        @Override
        public LeadStageKeyValue getItem(int position) {
            return stageItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Caches a row's child views in its tag so recycled rows skip findViewById.
         */
        private class ViewHolder {
            ImageView circle;
            View lineOne;
            View lineTwo;
            ImageView arrow;
            View lineThree;
            LinearLayout itemLayout;
            View noteIcon;
            ViewHolder(View view) {
                circle = view.findViewById(R.id.iv_circle);
                lineOne = view.findViewById(R.id.view_line_one);
                lineTwo = view.findViewById(R.id.view_line_two);
                arrow = view.findViewById(R.id.iv_arrow);
                noteIcon = view.findViewById(R.id.iv_note);
                lineThree = view.findViewById(R.id.view_line_three);
                itemLayout = view.findViewById(R.id.ll_reff_audit_history_item);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final LeadStageKeyValue leadStageKeyValue = getItem(position);
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_layout_audit_history, parent, false);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // The first row has nothing above it, so its top connector and arrow are hidden; other
            // rows show them, which also resets recycled rows.
            if (position == 0) {
                viewHolder.lineOne.setVisibility(View.INVISIBLE);
                viewHolder.arrow.setVisibility(View.INVISIBLE);
            } else {
                viewHolder.lineOne.setVisibility(View.VISIBLE);
                viewHolder.arrow.setVisibility(View.VISIBLE);
            }
            // A recycled row still holds the key-value lines of its last item, so they are cleared
            // before the row is filled again.
            viewHolder.itemLayout.removeAllViews();
            if (leadStageKeyValue.getDetails() == null || leadStageKeyValue.getDetails().isEmpty()) {
                viewHolder.noteIcon.setVisibility(View.GONE);
            } else {
                viewHolder.noteIcon.setVisibility(View.VISIBLE);
            }
            // The listener is set even when the icon is hidden; a click opens the entry's details
            // under the localized stage title with editFilters false.
            viewHolder.noteIcon.setOnClickListener(v -> {
                showFilterDialog(leadStageKeyValue.getDetails(), AppUtils.localize(activity, activity.getResources()
                        .getString(R.string.stage)), false);
            });
            for (KeyValue keyValue : leadStageKeyValue.getData()) {
                View inflate = LayoutInflater.from(activity).inflate(R.layout.item_lead_stage_audit, null);
                FontTextView tvKey = inflate.findViewById(R.id.tv_key);
                SpannableStringBuilder builder = new SpannableStringBuilder();
                SpannableString redSpannable = new SpannableString(keyValue.getKey() + " - ");
                redSpannable.setSpan(new ForegroundColorSpan(Color.parseColor("#535F69")), 0, redSpannable.length(),
                        0);
                builder.append(redSpannable);
                SpannableString blackSpannable = new SpannableString(keyValue.getValue());
                // A value may carry its own colour string in vColor; otherwise the default dark
                // tone is used.
                if (keyValue.getvColor() != null) {
                    blackSpannable.setSpan(new ForegroundColorSpan(Color.parseColor(keyValue.getvColor())), 0,
                            blackSpannable.length(), 0);
                } else {
                    blackSpannable.setSpan(new ForegroundColorSpan(Color.parseColor("#293846")), 0,
                            blackSpannable.length(), 0);
                }
                builder.append(blackSpannable);
                tvKey.setText(builder, TextView.BufferType.SPANNABLE);
                viewHolder.itemLayout.addView(inflate);
            }
            // Timeline colours follow the same bg-or-slider choice as the header in initViews, and
            // the header itself is tinted again on every row.
            if (app.getConfig().getUi().isBg()) {
                viewHolder.circle.setColorFilter(Color.parseColor(app.getConfig().getUi()
                        .getColors().getHeader().getBg()));
                viewHolder.arrow.setColorFilter(Color.parseColor(app.getConfig().getUi()
                        .getColors().getHeader().getBg()));
                AppUtils.applyBackgroundColor(app.getConfig().getUi()
                        .getColors().getHeader().getBg(), auditLayout);
                viewHolder.lineOne.setBackgroundColor(Color.parseColor(app.getConfig().getUi()
                        .getColors().getHeader().getBg()));
                viewHolder.lineTwo.setBackgroundColor(Color.parseColor(app.getConfig().getUi()
                        .getColors().getHeader().getBg()));
                viewHolder.lineThree.setBackgroundColor(Color.parseColor(app.getConfig().getUi()
                        .getColors().getHeader().getBg()));
            } else {
                viewHolder.circle.setColorFilter(Color.parseColor(app.getConfig().getUi()
                        .getColors().getHeader().getSlider()));
                viewHolder.arrow.setColorFilter(Color.parseColor(app.getConfig().getUi()
                        .getColors().getHeader().getSlider()));
                AppUtils.applyBackgroundColor(app.getConfig().getUi()
                        .getColors().getHeader().getSlider(), auditLayout);
                viewHolder.lineOne.setBackgroundColor(Color.parseColor(app.getConfig().getUi()
                        .getColors().getHeader().getSlider()));
                viewHolder.lineTwo.setBackgroundColor(Color.parseColor(app.getConfig().getUi()
                        .getColors().getHeader().getSlider()));
                viewHolder.lineThree.setBackgroundColor(Color.parseColor(app.getConfig().getUi()
                        .getColors().getHeader().getSlider()));
            }
            return convertView;
        }
    }

}
