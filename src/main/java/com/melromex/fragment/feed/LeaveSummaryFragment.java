/*
 * Shows a leave summary as a table with a header row, one body row per leave entry and a footer
 * row. loadData shows the loader and asks ApiCaller for the leave details, passing the hosting
 * TeamDetailActivity's data. The answer comes back through onResponse, which validates it and
 * hands its headers, row values and footers to the three fill methods. Every cell is a
 * FontTextView with weight 1, so each row splits its width equally among its values. createView
 * must set callback and teamDetailActivity and initViews must bind the layouts before loadData
 * runs, because the request uses callback as its listener and the response handling writes into
 * those layouts.
 */
package com.melromex.fragment.feed;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melromex.TeamDetailActivity;
import com.melromex.commons.AppUtils;
import com.melromex.commons.RequestInfo;
import com.melromex.fragment.BaseFragment;
import com.melromex.model.LeaveDetail;
import com.melromex.network.ApiCaller;
import com.melromex.network.listener.UploadView;
import com.melromex.response.GenericResponse;
import com.melromex.response.LeaveDetailResponse;
import com.melromex.trackwick.R;
import com.melromex.views.FontTextView;

import java.util.ArrayList;
import java.util.List;

public class LeaveSummaryFragment extends BaseFragment implements UploadView {

    /**
     * Set to this in createView; it is the listener handed to ApiCaller and the first argument to
     * AppUtils.isValidResponse.
     */
    private LeaveSummaryFragment callback;
    private TeamDetailActivity teamDetailActivity;
    private ProgressBar loader;
    private RelativeLayout errorLayout;
    private FontTextView errorMessage;
    private LinearLayout headerLayout, bodyLayout, footerLayout;


    private void showError(String message) {
        errorLayout.setVisibility(View.VISIBLE);
        errorMessage.setText(message);
    }

    @Override
    public void initViews() {
        headerLayout = (LinearLayout) findView(R.id.ll_header);
        bodyLayout = (LinearLayout) findView(R.id.ll_body);
        footerLayout = (LinearLayout) findView(R.id.ll_footer);
        loader = (ProgressBar) findView(R.id.pb_loader);
        errorLayout = (RelativeLayout) findView(R.id.error_layout);
        errorMessage = (FontTextView) findView(R.id.error_message);
    }

    @Override
    protected void loadData() {
        // Request type 0 is passed through to ApiCaller and comes back as the requestType of
        // onResponse.
        onProgress(0);
    }

    @Override
    public void onResponse(GenericResponse response, RequestInfo info, int requestType) {
        // The loader is hidden before validation, so it disappears whether the response is
        // accepted or not.
        loader.setVisibility(View.GONE);
        if (AppUtils.isValidResponse(callback, this, info, response, null, false, requestType)) {
            LeaveDetailResponse leaveDetailResponse = (LeaveDetailResponse) response;
            // The not-found message is shown when the cast yields null; a response with a
            // null or empty object list clears bodyLayout and shows the not-found message.
            if (leaveDetailResponse != null) {
                fillHeader(leaveDetailResponse.getHeaders());
                fillFooter(leaveDetailResponse.getFooters());
                if (leaveDetailResponse.getObjectList() != null && leaveDetailResponse.getObjectList().size() > 0) {
                    // Each LeaveDetail contributes its getD() list as one row, in response order;
                    // three leaves give three rows, each with as many cells as that list has
                    // strings.
                    List<List<String>> dataes = new ArrayList<>();
                    for (LeaveDetail leave : leaveDetailResponse.getObjectList()) {
                        dataes.add(leave.getD());
                    }
                    errorLayout.setVisibility(View.GONE);
                    fillBody(dataes);
                } else {
                    bodyLayout.removeAllViews();
                    showError(AppUtils.getDisplayText(teamDetailActivity, getResources().getString(R.string.no_leave_summary_found)));
                }
            } else {
                String message = AppUtils.getDisplayText(teamDetailActivity, getResources().getString(R.string.no_leave_summary_found));
                showError(message);
            }
        }
    }

    @Override
    public void createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_leave_type, container, false);
        // The host must be a TeamDetailActivity, otherwise this cast throws ClassCastException.
        teamDetailActivity = (TeamDetailActivity) getActivity();
        callback = this;

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private void fillHeader(List<String> headers) {
        // Views are removed first so that a repeated response replaces the header cells instead of
        // appending a second set.
        headerLayout.removeAllViews();
        if (headers != null && headers.size() > 0) {
            // The two configured header colours swap roles on isBg: the background takes one and
            // the cell text below takes the other. Color.parseColor throws
            // IllegalArgumentException if the configured string cannot be parsed.
            if (app.getConfig().getUi().isBg()) {
                headerLayout.setBackgroundColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            } else {
                headerLayout.setBackgroundColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            }
            int i = 0;
            for (String header : headers) {
                TextView txv = new FontTextView(teamDetailActivity);
                if (app.getConfig().getUi().isBg()) {
                    txv.setTextColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
                } else {
                    txv.setTextColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
                }
                txv.setText(header);
                txv.setTextSize(13);
                // Header cells are tagged with their column index, 0 for the first header and n-1
                // for the last.
                txv.setTag(new Integer(i));
                txv.setPadding(12, 20, 12, 20);
                txv.setGravity(Gravity.CENTER);
                // A width of 0 with weight 1 gives each cell an equal share; with four headers
                // each cell takes a quarter of the row.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
                params.weight = 1;
                headerLayout.addView(txv, params);
                i++;
            }
        }
    }

    private void fillFooter(List<String> footers) {
        // Clearing first keeps footers from piling up across responses.
        footerLayout.removeAllViews();
        if (footers != null && footers.size() > 0) {
            // The footer background is a drawable rather than a configured colour.
            footerLayout.setBackground(getResources().getDrawable(R.drawable.leave_bg));

            int i = 0;
            for (String footer : footers) {
                TextView txv = new FontTextView(teamDetailActivity);
                txv.setText(footer);
                txv.setTextSize(13);
                txv.setTag(new Integer(i));
                txv.setPadding(12, 20, 12, 20);
                txv.setGravity(Gravity.CENTER);
                // This is the reverse of the header text choice, so footer text uses the same
                // colour as the header background.
                if (app.getConfig().getUi().isBg()) {
                    txv.setTextColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
                } else {
                    txv.setTextColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
                }

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
                params.weight = 1;
                footerLayout.addView(txv, params);
                i++;
            }
        }
    }

    private void fillBody(List<List<String>> bodyLists) {
        bodyLayout.removeAllViews();
        // each cell is tagged with the index of its row
        int j = 0;
        for (List<String> bodyList : bodyLists) {

            // Each row is its own horizontal LinearLayout carrying the leave_bg drawable, so every
            // row is drawn as a separate block.
            LinearLayout layout = new LinearLayout(getContext());
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setBackground(getResources().getDrawable(R.drawable.leave_bg));
            LinearLayout.LayoutParams paramsLayout = new LinearLayout.LayoutParams
                    (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The top margin of 15 goes on the row's layout params and spaces the rows apart
            // inside bodyLayout, while the padding set next is applied inside the row.
            paramsLayout.setMargins(0, 15, 0, 0);
            layout.setPadding(0, 5, 0, 15);
            for (String body : bodyList) {
                TextView txv = new FontTextView(teamDetailActivity);
                txv.setTextColor(Color.BLACK);
                txv.setText(body);
                txv.setTextSize(13);
                txv.setTag(new Integer(j));
                txv.setPadding(12, 20, 12, 20);
                txv.setGravity(Gravity.CENTER);
                // Cells share the row width equally, so they line up under the headers only when a
                // row holds as many values as there are headers; a row with fewer values gets
                // wider cells.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
                params.weight = 1;
                layout.addView(txv, params);
            }
            bodyLayout.addView(layout, paramsLayout);
            j++;
        }
    }

    @Override
    public void onProgress(int requestType) {
        // The loader stays visible until onResponse hides it.
        loader.setVisibility(View.VISIBLE);
        ApiCaller.getInstance().getLeaveDetail(callback, app.getEmployee(),
                teamDetailActivity != null ? teamDetailActivity.getData() : null, requestType);
    }

    @Override
    public void onStart2() {
    }

    @Override
    public void onStop2() {
    }
}
