/*
 * Shows a paged audit timeline of lead stages with a summary header, and lets the user move the
 * lead to a new stage. The list is fetched with request tag 0 in pages of 20: page 0 replaces the
 * rows, builds the summary grid and builds the action dropdown, and later pages are appended as
 * the list is scrolled to its end. Picking an action leads to one of three paths. It submits at
 * once, captures a GPS fix first, or opens a FormDialog first. Every path stores a StageData under
 * key 8 in pendingData and sends it with tag 8. A successful tag 8 response reloads the list from
 * page 0.
 */
package com.melromex.fragment.workflow;

import android.Manifest;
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

import com.google.gson.Gson;
import com.melromex.ManagerFactory;
import com.melromex.WorkflowEntityDetailActivity;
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

public class LeadStageFragment extends BaseFragment implements UploadView, AbsListView.OnScrollListener, PositionCallback {

    /**
     * Rows bound by LeadStageAdapter; the adapter reads this field on every call, so setStageItems
     * can swap the list reference and reload can clear it in place.
     */
    private List<LeadStageKeyValue> stageItems = new ArrayList<>();
    private SwipeRefreshLayout swipeRefresh;
    private LinearLayout auditLayout,summaryLayout,reffUpdateStageLayout;
    /**
     * Set to this in createView and passed as the listener for API calls, scroll events and
     * permission results.
     */
    private LeadStageFragment selfRef;
    private LeadStageAdapter adapter;
    private ProgressBar progressBar;
    private View errorLayout;
    private TextView errorText;
    private WorkflowEntityDetailActivity activity;
    /**
     * Zero-based page index; the request offset is page * 20, and a failed later-page response
     * steps it back so the same page is asked for again.
     */
    private int page = 0;
    /**
     * Set to true by onProgress and to false by onResponse, so onScroll cannot start a new page
     * request while one is still in flight.
     */
    private boolean firstLoad = true;
    /**
     * Copied from isHm() of each list response; onScroll only asks for another page while it is
     * true.
     */
    private boolean hasMore = false;
    /**
     * Keyed by request tag. Only key 8 is used, holding the StageData that onProgress(8) sends and
     * that the location callback fills in.
     */
    private Map<Integer, Object> pendingData = new HashMap<>();
    private RelativeLayout selectLayout;
    /**
     * The FormDialog for stage-change input; showFormDialog dismisses any showing instance before
     * it creates a new one, so at most one is open.
     */
    private FormDialog stageDialog;
    /**
     * The FormDialog opened from a row's note icon, kept apart from stageDialog so that each kind
     * is replaced on its own.
     */
    private FormDialog formDialog;

    @Override
    public void createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The activity is cast to WorkflowEntityDetailActivity here, so this fragment only works
        // when hosted by that activity, whose getScreenTitle() and permissionCallback are used
        // later.
        rootView = inflater.inflate(R.layout.fragment_lead_stage, container, false);
        activity = (WorkflowEntityDetailActivity) getActivity();
        selfRef = this;
    }


    @Override
    protected void loadData() {
        // No extra data preparation right now
    }

    @Override
    public void initViews() {
        // Set background for the whole view
        rootView.setBackgroundColor(Color.WHITE);
        errorLayout = findView(R.id.error_layout);
        errorLayout.setVisibility(View.GONE);
        errorText = (TextView) findView(R.id.error_message);
        errorText.setTextColor(TrackApplication.textColor);
        // Find views
        auditLayout= (LinearLayout) findView(R.id.ll_reff_audit);
        summaryLayout=(LinearLayout) findView(R.id.ll_summary);
        reffUpdateStageLayout=(LinearLayout) findView(R.id.ll_reff_update_stage);
        ListView listView = (ListView) findView(R.id.lv_task);
        progressBar = (ProgressBar) findView(R.id.pb_task);
        swipeRefresh=(SwipeRefreshLayout) findView(R.id.swipe_refresh_layout);
        // A pull-to-refresh restarts from page 0; onResponse turns the refresh spinner off
        // whatever the result.
        swipeRefresh.setOnRefreshListener(() -> reload());
        listView.setOnScrollListener(selfRef);
        selectLayout=(RelativeLayout) findView(R.id.rl_select);
        adapter = new LeadStageAdapter();
        listView.setAdapter(adapter);
        // The header bar takes the configured header background colour when isBg() is true, and
        // the slider colour otherwise; the adapter repeats this same choice for each row's
        // timeline colours.
        if(app.getConfig().getUi().isBg()){
            AppUtils.applyColor(app.getConfig().getUi().getColors().getHeader().getBg(),auditLayout);
        }else {
            AppUtils.applyColor(app.getConfig().getUi().getColors().getHeader().getSlider(),auditLayout);
        }
        // The first page is requested as soon as the views exist.
        reload();
    }

    /**
     * Resets paging to page 0, empties the list at once so no stale rows show, hides any earlier
     * error and requests page 0 again.
     */
    public void reload() {
        page = 0;
        stageItems.clear();
        errorLayout.setVisibility(View.GONE);
        adapter.notifyDataSetChanged();
        progressBar.setVisibility(View.VISIBLE);
        onProgress(0);
    }

    @Override
    public void onStart2() {
    }

    @Override
    public void onStop2() {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // New pages are only requested when no request is in flight, at least one row is loaded
        // and the server reported more data.
        if (!firstLoad && totalItemCount != 2 && stageItems.size() > 0 && hasMore) {
            int lastInScreen = firstVisibleItem + visibleItemCount;
            // This fires when the last item is on screen. For example, with 20 rows, the first
            // visible at 14 and 6 visible, 14 + 6 = 20 >= 20, so page goes up by one and the next
            // request uses offset page * 20.
            if (totalItemCount > 0 && totalItemCount <= lastInScreen) {
                progressBar.setVisibility(View.VISIBLE);
                page++;
                onProgress(0);
            }
        }
    }

    /**
     * The error view overlays the list, and reload hides it again.
     */
    private void showError(String s) {
        errorLayout.setVisibility(View.VISIBLE);
        errorText.setText(s);
    }

    /**
     * Handles results for both request tags. Spinners are hidden and firstLoad is cleared before
     * the tag is checked, so scroll paging is unblocked even when the response is an error.
     */
    @Override
    public void onResponse(GenericResponse response, RequestInfo requestInfo, int tag) {
        AppUtils.hideProgress(activity);
        progressBar.setVisibility(View.GONE);
        swipeRefresh.setRefreshing(false);
        firstLoad = false;
        switch (tag) {
            case 0:
                // Page 0 rebuilds everything: the summary, the rows and the action dropdown. Later
                // pages only append rows.
                if (page == 0) {
                    if (AppUtils.checkResponseWithCallback(selfRef, this, requestInfo, response, activity, tag)) {
                        LeadStageResponse leadStageResponse = (LeadStageResponse) response;
                        hasMore = leadStageResponse.isHm();
                        showSummary(leadStageResponse.getSummary().getData());
                        setStageItems(leadStageResponse.getData());
                        // The update-stage area is shown only when the summary has a non-empty
                        // action list; otherwise it is hidden, so no stale dropdown stays on
                        // screen after a reload.
                        if(leadStageResponse.getSummary().getAction()!=null&&!leadStageResponse.getSummary().getAction().isEmpty()) {
                            reffUpdateStageLayout.setVisibility(View.VISIBLE);
                            showActionDropdown(leadStageResponse.getSummary().getAction());
                        }else{
                            reffUpdateStageLayout.setVisibility(View.GONE);
                        }
                        // An empty first page shows the response's ed text if it has any, and the
                        // translated "no data found" string otherwise.
                        if (leadStageResponse.getData().isEmpty()) {
                            String ed = response.getEd();
                            showError(!AppUtils.hasText(ed) ? (AppUtils.translate(activity, getResources().getString(R.string.no_data_found))) : ed);
                        }
                    }
                } else {
                    if (AppUtils.checkResponse(this, requestInfo, response, activity, false, tag)) {
                        LeadStageResponse leadStageResponse = (LeadStageResponse) response;
                        hasMore = leadStageResponse.isHm();
                        stageItems.addAll(leadStageResponse.getData());
                        adapter.notifyDataSetChanged();
                    } else {
                        // Undoes the page++ from onScroll, so the next scroll to the end asks for
                        // the same page again.
                        page--;
                    }
                }
                break;
            case 8:
                if (AppUtils.checkResponse(this, requestInfo, response, activity, false, tag)) {
                    // After a successful stage update, the audit list is fetched again from page 0
                    // so the new stage shows up.
                    reload();
                }
                break;
        }
    }

    /**
     * Lays out the summary entries two per horizontal row, each taking equal weight. For example,
     * with 3 entries, entries 1 and 2 fill the first row and entry 3 ends up alone in a second
     * row.
     */
    private void showSummary(List<LeadStageSummaryData> data) {
        summaryLayout.removeAllViews();
        LinearLayout line=null;
        View viewAll = null;
        for(LeadStageSummaryData summaryData:data) {
            // A new row container is inflated when the previous one was completed and attached, or
            // at the start.
            if (line == null) {
                viewAll = LayoutInflater.from(activity).inflate(R.layout.ll_reff_horizontal, null);
                line = viewAll.findViewById(R.id.ll_reff_horizontal);

            }

            View view = LayoutInflater.from(activity).inflate(R.layout.item_lead_stage_header, null);
            FontTextView type = (FontTextView) view.findViewById(R.id.tv_key);
            SpannableStringBuilder builder = new SpannableStringBuilder();

            SpannableString key = new SpannableString(summaryData.getKey()+" - ");
            key.setSpan(new ForegroundColorSpan(Color.parseColor("#535F69")), 0, key.length(), 0);
            builder.append(key);

            SpannableString value = new SpannableString(summaryData.getValue());
            value.setSpan(new ForegroundColorSpan(Color.parseColor("#293846")), 0, value.length(), 0);
            builder.append(value);
            type.setText(builder,TextView.BufferType.SPANNABLE);
            // A row that already holds one child is receiving its second entry, which is aligned
            // to the end; the first entry of a row is aligned to the start.
            if(line.getChildCount()==1){
                type.setGravity(Gravity.END);
            }else{
                type.setGravity(Gravity.START);
            }
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParams.weight = 1;
            layoutParams.gravity = Gravity.CENTER_VERTICAL;
            line.addView(view, layoutParams);
            // A row is attached to the summary only once it holds two entries; then line is reset
            // so the next entry starts a new row.
            if (line.getChildCount() == 2) {
                LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                lp1.gravity = Gravity.CENTER_VERTICAL;
                summaryLayout.addView(viewAll, lp1);
                line = null;
            }
        }
        // With an odd count, the last row holds a single entry and is attached after the loop
        // instead of inside it.
        if(line!=null){
            if(line.getChildCount()>0) {
                summaryLayout.addView(line);
            }
        }
    }

    /**
     * Called through the activity's permissionCallback after the location permission request,
     * which uses request code 3; only that code tries the location lookup again.
     */
    @Override
    public void onPositionChanged(int requestId) {
        if (requestId == 3) {
          requestLocation();
        }
    }

    /**
     * Gets a single location fix for a geo-only stage change, after showing an alert for each
     * state in which no fix can be taken. pendingData key 8 must already hold a StageData whose
     * tmpId names the field that the location fills.
     */
    private void requestLocation() {
        // Permission check and handling for locations
        int permissionValue = AppUtils.getLocationState(activity);
        // For state -1, the fragment registers itself with the activity before asking for
        // permission, so that onPositionChanged(3) can call this method again once the user
        // answers.
        if (permissionValue == -1) {
            registerWithActivity();
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 3);

        } else if (permissionValue == 0) {
            AppUtils.hideProgress(activity);
            AppUtils.showAlert(AppUtils.translate(activity,activity.getResources().getString(R.string.location_disabled)), activity);

        } else if (permissionValue == 2) {
            AppUtils.hideProgress(activity);
            AppUtils.showAlert(AppUtils.translate(activity,activity.getResources().getString(R.string.GPS_battery_mode)), activity);

        } else {
            // The other states go on to start a GPS provider at default priority.
            ManagerFactory locationHandle = ManagerFactory.create(activity);
            final ManagerFactory.ProviderHandle handle = locationHandle.createHandle(new GpsLocationProvider(activity));
            handle.setPriority(LocationPriority.DEFAULT);
            // handle.stop() runs after the first callback whatever the outcome, so only one fix is
            // ever used.
            handle.start(loc -> {
                // Results that arrive after the activity has started finishing are dropped, but
                // the provider is still stopped.
                if (!(activity.isFinishing() || activity.isDestroyed())) {
                    if (loc != null) {
                        activity.runOnUiThread(() -> {
                            // The fix is stored as the JSON of a Geo under the stage's tmpId,
                            // which replaces any data map already on the pending StageData. It is
                            // then sent with tag 8 on the UI thread, because onProgress touches
                            // views.
                            StageData stageData=(StageData)pendingData.get(8);
                            Map<String,String> data=new HashMap<>();
                            Geo l = new Geo(loc.getLatitude(), loc.getLongitude());
                            Gson gson = new Gson();
                            data.put(stageData.getTmpId(), String.valueOf(gson.toJson(l)));
                            stageData.setData(data);
                            pendingData.put(8,stageData);
                            onProgress(8);
                        });
                    } else {
                        AppUtils.hideProgress(activity);
                        ToastHelper.getInstance(activity).showWithDuration(AppUtils.translate(activity, activity.getResources().getString(R.string.no_location_found)), Toast.LENGTH_SHORT);
                    }

                }
                handle.stop();
            });
        }
    }

    /**
     * Ties the permission result for request code 3 back to this fragment through the activity's
     * permissionCallback field.
     */
    private void registerWithActivity() {
        activity.permissionCallback = selfRef;
    }
    /**
     * Binds each LeadStageKeyValue as one timeline entry: connector lines and icons coloured from
     * the app config, a note icon when the entry has details, and one coloured "key - value" line
     * per data pair.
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

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LeadStageKeyValue item = getItem(position);
            AuditItemViewHolder holder;
            // Recycled rows reuse the holder kept in the view tag, so findViewById runs only once
            // per inflated row.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_layout_audit_history, parent, false);
                holder = new AuditItemViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (AuditItemViewHolder) convertView.getTag();
            }

            // Set timeline icons
            if (position == 0) {
                // The first entry hides its top connector and arrow, which makes it the start of
                // the timeline.
                holder.lineOne.setVisibility(View.INVISIBLE);
                holder.arrowIcon.setVisibility(View.INVISIBLE);
            } else {
                holder.lineOne.setVisibility(View.VISIBLE);
                holder.arrowIcon.setVisibility(View.VISIBLE);
            }

            // Recycled rows still hold the key/value lines of their previous item, so these are
            // cleared before the current item's lines are added.
            holder.auditItemsLayout.removeAllViews();
            if(item.getDetails()!=null&&!item.getDetails().isEmpty()) {
                holder.noteIcon.setVisibility(View.VISIBLE);
            }else{
                holder.noteIcon.setVisibility(View.GONE);
            }
            // The listener is set again on every bind, so a recycled row opens the details of the
            // item it shows now, not the one it showed before.
            holder.noteIcon.setOnClickListener(v -> {
                showFormListDialog(item.getDetails(),AppUtils.translate(activity,activity.getResources().getString(R.string.stage)),false);
            });
            // Each pair's key is drawn in a fixed grey with " - " appended. The value uses the
            // pair's vColor when there is one and a fixed dark colour otherwise; Color.parseColor
            // throws IllegalArgumentException for a string it cannot parse.
            for(KeyValue stageData :item.getData()){
                View view = LayoutInflater.from(activity).inflate(R.layout.item_lead_stage_audit, null);
                FontTextView type = (FontTextView) view.findViewById(R.id.tv_key);
                SpannableStringBuilder builder = new SpannableStringBuilder();
                SpannableString key = new SpannableString(stageData.getKey()+" - ");
                key.setSpan(new ForegroundColorSpan(Color.parseColor("#535F69")), 0, key.length(), 0);
                builder.append(key);

                SpannableString value = new SpannableString(stageData.getValue());
                if(stageData.getvColor()!=null){
                    value.setSpan(new ForegroundColorSpan(Color.parseColor(stageData.getvColor())), 0, value.length(), 0);
                }else {
                    value.setSpan(new ForegroundColorSpan(Color.parseColor("#293846")), 0, value.length(), 0);
                }
                builder.append(value);
                type.setText(builder,TextView.BufferType.SPANNABLE);
                holder.auditItemsLayout.addView(view);
            }

            // Both branches colour the circle, the arrow, all three lines and the header bar the
            // same way, with the header colour or the slider colour depending on isBg().
            if(app.getConfig().getUi().isBg()){
                holder.circleIcon.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
                holder.arrowIcon.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
                // The header bar colour is set again on every row bind, using the same branch as
                // in initViews.
                AppUtils.applyColor(app.getConfig().getUi().getColors().getHeader().getBg(),auditLayout);
                holder.lineOne.setBackgroundColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
                holder.lineTwo.setBackgroundColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
                holder.lineThree.setBackgroundColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            }else {

                holder.circleIcon.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
                holder.arrowIcon.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
                AppUtils.applyColor(app.getConfig().getUi().getColors().getHeader().getSlider(),auditLayout);
                holder.lineOne.setBackgroundColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
                holder.lineTwo.setBackgroundColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
                holder.lineThree.setBackgroundColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            }
            return convertView;
        }

        /**
         * Caches the row's subviews so that getView does not look them up on every bind.
         */
        private class AuditItemViewHolder {
            ImageView circleIcon;
            View lineOne,lineTwo;
            ImageView arrowIcon;
            View noteIcon;
            View lineThree;
            LinearLayout auditItemsLayout;

            AuditItemViewHolder(View v) {
                this.circleIcon = (ImageView) v.findViewById(R.id.iv_circle);
                this.lineOne = v.findViewById(R.id.view_line_one);
                this.lineTwo = v.findViewById(R.id.view_line_two);
                this.arrowIcon = (ImageView) v.findViewById(R.id.iv_arrow);
                this.noteIcon = v.findViewById(R.id.iv_note);
                this.lineThree = v.findViewById(R.id.view_line_three);
                this.auditItemsLayout= (LinearLayout) v.findViewById(R.id.ll_reff_audit_history_item);
            }
        }
    }
    /**
     * Rebuilds the stage-action dropdown from the summary actions. The choice of path depends on
     * the selected action's form fields: none submits at once, exactly one field of type "geo"
     * needs a GPS fix first, and anything else opens a form first.
     */
    private void showActionDropdown(List<KeyValue> items){
        selectLayout.removeAllViews();
        // The dropdown only shows the display values, so the selection is mapped back to its
        // KeyValue inside the callback.
        List<String> list=new ArrayList<>();
        for(KeyValue keyValue:items){
            list.add(keyValue.getValue());
        }
        selectLayout.addView(new DropDownHelperV1(activity).createView(new ArrayList<>(list), "DROP_DOWN_FORM_LIST", false,
                AppUtils.translate(activity,activity.getResources().getString(R.string.please_select)), "", "", new ConditionSelectionCallback() {
                    @Override
                    public void onConditionSelected(String conditionfieldId, String value, String fieldId, int conditionflag) {
                        // Only selections from the dropdown built here, with field id
                        // DROP_DOWN_FORM_LIST, are handled.
                        if (fieldId!=null&&fieldId.equals("DROP_DOWN_FORM_LIST")) {
                            KeyValue keyValue=null;
                            // The first action whose value matches the selection, ignoring case,
                            // is used; when two actions share a value, the later one can never be
                            // picked.
                            for(KeyValue keyValue1:items){
                                if(keyValue1.getValue().equalsIgnoreCase(value)){
                                    keyValue=keyValue1;
                                    break;
                                }
                            }
                            if(keyValue!=null){
                                if(keyValue.getData()!=null&&!keyValue.getData().isEmpty()) {
                                    if (keyValue.getData().size() == 1) {
                                        // For a lone geo field, no form is shown. The StageData
                                        // records that field's id as tmpId, a blocking progress
                                        // dialog is shown, and requestLocation fills in the value
                                        // and submits it.
                                        if (keyValue.getData().get(0).getType().equals("geo")) {
                                            StageData stageData = new StageData();
                                            stageData.setStageId(keyValue.getKey());
                                            stageData.setTaskId(activity.getScreenTitle());
                                            stageData.setTmpId(keyValue.getData().get(0).getId());
                                            pendingData.put(8, stageData);
                                            AppUtils.showProgress(AppUtils.translate(activity,activity.getResources().getString(R.string.please_wait)),false,activity);
                                            requestLocation();
                                        }else {

                                            KeyValue finalKeyValue = keyValue;
                                            // Once the form is saved, the callback stores its
                                            // formData with the stage key and screen title under
                                            // key 8 and submits it; the followUp and location
                                            // arguments are ignored.
                                            showFormDialog(keyValue.getData(), null, keyValue.getFormTitle(), keyValue.getValue(), (followUp, location, formData) -> {
                                                StageData stageData = new StageData();
                                                stageData.setStageId(finalKeyValue.getKey());
                                                stageData.setData(formData);
                                                stageData.setTaskId(activity.getScreenTitle());
                                                pendingData.put(8, stageData);
                                                onProgress(8);
                                            });
                                        }
                                    }else {

                                        KeyValue finalKeyValue = keyValue;
                                        showFormDialog(keyValue.getData(), null, keyValue.getFormTitle(), keyValue.getValue(), (followUp, location, formData) -> {
                                            StageData stageData = new StageData();
                                            stageData.setStageId(finalKeyValue.getKey());
                                            stageData.setData(formData);
                                            stageData.setTaskId(activity.getScreenTitle());
                                            pendingData.put(8, stageData);
                                            onProgress(8);
                                        });
                                    }
                                }else {

                                    // An action without fields is submitted at once with only the
                                    // stage id and task id set.
                                    StageData stageData = new StageData();
                                    stageData.setStageId(keyValue.getKey());
                                    stageData.setTaskId(activity.getScreenTitle());
                                    pendingData.put(8, stageData);
                                    onProgress(8);
                                }
                            }




                        }
                    }
                },false
        ));
    }
    /**
     * Closes any stage form that is still showing before it opens a new one for the chosen action,
     * so two forms never stack.
     */
    private void showFormDialog(List<FormDetails> data, String followupId, String screenTitle, String title, FollowUpSaveCallback followUpSaveCallback) {
        if (stageDialog != null && stageDialog.isShowing()) {
            stageDialog.dismiss();
            stageDialog = null;
        }
        stageDialog = new FormDialog(activity, data, followupId, screenTitle, title, followUpSaveCallback);
        stageDialog.show();
    }

    /**
     * Replaces the list reference rather than copying into it, so after page 0 the adapter reads
     * the response's own list, and later pages and reload change that list.
     */
    private void setStageItems(List<LeadStageKeyValue> data) {
        stageItems=data;
        adapter.notifyDataSetChanged();
    }

    /**
     * Starts the request for a tag. It sets firstLoad so scroll paging waits until onResponse
     * clears it.
     */
    @Override
    public void onProgress(int tag) {
        firstLoad = true;
        progressBar.setVisibility(View.VISIBLE);
        switch (tag) {
            case 0:
                TableState tableState = new TableState();
                // The offset is page * 20 with a page size of 20. For example, page 2 asks for
                // rows 40 to 59.
                tableState.setPagination(new TableState.Pagination(page * 20, 20));
                ApiCaller.getInstance().getLeadStageAudit(selfRef, tableState, app.getEmployee(), activity.getScreenTitle(), tag);
                break;
            case 8:
                AppUtils.showProgress(AppUtils.translate(activity,activity.getResources().getString(R.string.loading)),false,activity);
                // Sends whatever StageData is stored under key 8; every caller puts it there
                // before it calls this method with tag 8.
                ApiCaller.getInstance().updateStage(selfRef, app.getEmployee(),(StageData)pendingData.get(tag), tag);
                break;
        }

    }

    /**
     * Closes any list dialog that is still showing before it opens a new one with the given form
     * details and title.
     */
    public void showFormListDialog(List<FormDetails> data, String title, boolean viewMode) {
        if (formDialog != null && formDialog.isShowing()) {
            formDialog.dismiss();
            formDialog = null;
        }
        formDialog = new FormDialog(activity, data, title, null, null, null, viewMode);
        formDialog.show();
    }
}
