/*
 * Shows a leave summary as a table: a colored header row, one bordered row per leave entry and a
 * footer row, each row made of equal-width text cells. Every resume calls loadData, which goes
 * through onProgress to show the spinner and ask ApiCaller for the employee's leave details, with
 * this fragment as the listener. onResponse hides the spinner and checks the reply with
 * AppUtils.checkResponse. When it holds a LeaveDetailResponse, the header, footer and body are
 * rebuilt from its string lists. The views looked up in initViews are shared by all three populate
 * methods.
 */
package com.melromex.fragment;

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

import androidx.fragment.app.Fragment;

import com.melromex.commons.AppUtils;
import com.melromex.commons.RequestInfo;
import com.melromex.model.LeaveDetail;
import com.melromex.network.ApiCaller;
import com.melromex.network.listener.UploadView;
import com.melromex.response.GenericResponse;
import com.melromex.response.LeaveDetailResponse;
import com.melromex.trackwick.R;
import com.melromex.views.FontTextView;

import java.util.ArrayList;
import java.util.List;

public class LeaveDetailFragment extends BaseFragment implements UploadView {
    /**
     * Set in createView and passed to ApiCaller and checkResponse as the listener for the request.
     */
    private LeaveDetailFragment self;
    private ProgressBar progressBar;
    private RelativeLayout errorLayout;
    private FontTextView errorMessage;
    private LinearLayout headerLayout, bodyLayout, footerLayout;

    /**
     * Sets no arguments, because nothing in this class reads any.
     */
    public static Fragment newInstance() {
        return new LeaveDetailFragment();
    }

    private void showError(String message) {
        errorLayout.setVisibility(View.VISIBLE);
        errorMessage.setText(message);
    }

    @Override
    public void initViews() {
        headerLayout = (LinearLayout) findView(R.id.ll_header);
        bodyLayout = (LinearLayout) findView(R.id.ll_body);
        footerLayout = (LinearLayout) findView(R.id.ll_footer);
        progressBar = (ProgressBar) findView(R.id.pb_loader);
        errorLayout = findView(R.id.error_layout);
        errorMessage = findView(R.id.error_message);
    }

    @Override
    protected void loadData() {
        // Tag 0 is the only tag sent here, and it comes back unchanged in onResponse.
        onProgress(0);
    }

    @Override
    public void createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout inflated here must contain ll_header, ll_body, ll_footer, pb_loader and the
        // error views, because initViews looks them all up.
        rootView = inflater.inflate(R.layout.fragment_leave_type, container, false);
        self = this;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so returning to this page always asks the server again.
        loadData();
    }

    @Override
    public void onStart2() {

    }

    @Override
    public void onStop2() {

    }

    /**
     * Clears the footer, and for a non-empty list gives it the leave_bg background and one cell
     * per string. Each cell has zero width and weight 1, so three strings give three cells a third
     * of the width each. Text uses the header bg color when the ui bg flag is set, otherwise the
     * slider color. A null or empty list leaves the footer empty but keeps any earlier background.
     */
    private void populateFooter(List<String> rows) {
        footerLayout.removeAllViews();
        if (rows != null && rows.size() > 0) {
            footerLayout.setBackground(getResources().getDrawable(R.drawable.leave_bg));
            int b = 0;
            for (String r : rows) {
                TextView tv = new FontTextView(activity);
                tv.setText(r);
                tv.setTextSize(13);
                // The tag is the cell's column index: 0, 1, 2 and so on.
                tv.setTag(b);
                tv.setPadding(12, 20, 12, 20);
                tv.setGravity(Gravity.CENTER);
                if (app.getConfig().getUi().isBg()) {
                    tv.setTextColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
                } else {
                    tv.setTextColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
                }
                LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
                tlp.weight = 1;
                footerLayout.addView(tv, tlp);
                b++;
            }
        }
    }

    /**
     * Same cell layout as the footer, but the row background takes one of the two header colors
     * and the text the other, so text always contrasts with the row. With the bg flag set, the
     * background is bg and the text is slider; without it, the two swap.
     */
    private void populateHeader(List<String> rows) {
        headerLayout.removeAllViews();

        if (rows != null && rows.size() > 0) {
            if (app.getConfig().getUi().isBg()) {
                headerLayout.setBackgroundColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            } else {
                headerLayout.setBackgroundColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            }
            int i = 0;
            for (String r : rows) {
                TextView tv = new FontTextView(activity);
                if (app.getConfig().getUi().isBg()) {
                    tv.setTextColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
                } else {
                    tv.setTextColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
                }
                tv.setText(r);
                tv.setTextSize(13);
                tv.setTag(i);
                tv.setPadding(12, 20, 12, 20);
                tv.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
                tlp.weight = 1;
                headerLayout.addView(tv, tlp);
                i++;
            }
        }
    }

    /**
     * Builds one horizontal row per inner list, with the leave_bg background, a 15 px top margin
     * and evenly weighted cells. The outer list must not be null, since the for-each would throw;
     * onResponse only calls this with a non-empty list.
     */
    private void populateBody(List<List<String>> details) {
        bodyLayout.removeAllViews();
        int i = 0;
        for (List<String> detail : details) {
            LinearLayout layout = new LinearLayout(getContext());
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setBackground(getResources().getDrawable(R.drawable.leave_bg));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, 15, 0, 0);
            layout.setPadding(0, 5, 0, 15);

            for (String s : detail) {
                TextView tv = new FontTextView(activity);
                tv.setTextColor(Color.BLACK);
                tv.setText(s);
                tv.setTextSize(13);
                // Unlike header and footer cells, body cells are tagged with their row index, so
                // every cell in a row shares one tag.
                tv.setTag(i);
                tv.setPadding(12, 20, 12, 20);
                tv.setGravity(Gravity.CENTER);

                LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
                tlp.weight = 1;

                layout.addView(tv, tlp);
            }
            bodyLayout.addView(layout, lp);
            i++;
        }
    }

    @Override
    public void onResponse(GenericResponse response, RequestInfo requestInfo, int tag) {
        progressBar.setVisibility(View.GONE);
        // Only a response that AppUtils.checkResponse accepts is read. Otherwise hiding the
        // spinner is the only change.
        if (AppUtils.checkResponse(self, this, requestInfo, response, activity, false, tag)) {
            LeaveDetailResponse leaveDetailResponse = (LeaveDetailResponse) response;

            if (leaveDetailResponse != null) {
                // The header and footer are rebuilt on every valid response. The body is only
                // rebuilt when the object list has entries, and an empty list clears the previous
                // body rows.
                populateHeader(leaveDetailResponse.getHeaders());
                populateFooter(leaveDetailResponse.getFooters());

                if (leaveDetailResponse.getObjectList() != null && leaveDetailResponse.getObjectList().size() > 0) {
                    List<List<String>> details = new ArrayList<>();
                    // Each LeaveDetail adds its getD list as one row. For example, two items
                    // holding ["Casual","12","3"] and ["Sick","6","1"] give two rows of three
                    // cells.
                    for (LeaveDetail item : leaveDetailResponse.getObjectList()) {
                        details.add(item.getD());
                    }

                    populateBody(details);
                } else {
                    bodyLayout.removeAllViews();
                }
            } else {
                // The message comes from AppUtils.getText, given the no_leave_summary_found string
                // resource.
                showError(AppUtils.getText(activity, getResources().getString(R.string.no_leave_summary_found)));
            }
        }
    }

    @Override
    public void onProgress(int tag) {
        progressBar.setVisibility(View.VISIBLE);
        // Passes null as the third argument and forwards the tag, which is returned in onResponse.
        ApiCaller.getInstance().getLeaveDetail(self, app.getEmployee(), null, tag);
    }
}
