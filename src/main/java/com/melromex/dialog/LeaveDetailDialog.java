/*
 * Shows one leave entry in a read-only dialog and, when the host passes the update-permission
 * check, offers buttons that send a new status for that leave. The constructor records which of
 * two host activity types opened the dialog. onCreate fills the views from the LeaveList, picks
 * the status the reject button will send and wires up the buttons. A button press goes to
 * submitLeave, which builds the request and calls onProgress to send it through ApiCaller with
 * this dialog as the listener. On an accepted reply, onResponse closes the dialog and asks the
 * host to reload.
 */
package com.melromex.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melromex.BaseActivity;
import com.melromex.TeamDetailActivity;
import com.melromex.commons.AppUtils;
import com.melromex.commons.RequestInfo;
import com.melromex.commons.TrackApplication;
import com.melromex.helper.AddInfoViewHelper;
import com.melromex.model.LeaveList;
import com.melromex.network.ApiCaller;
import com.melromex.network.listener.UploadView;
import com.melromex.request.EmployeeLeaveRequest;
import com.melromex.response.GenericResponse;
import com.melromex.trackwick.R;
import com.melromex.views.ProgressHost;

public class LeaveDetailDialog extends FullScreenDialog implements UploadView {

    /**
     * Set to this at the end of the constructor; used as the UploadView handed to ApiCaller and
     * AppUtils.validateResponse, and as the dialog that onResponse dismisses.
     */
    private LeaveDetailDialog dialog;
    private Activity activity;
    /**
     * Exactly one of these two hosts is non-null, as chosen in the constructor; every later use
     * tests baseActivity first and falls back to teamDetailActivity.
     */
    private BaseActivity baseActivity;
    private TeamDetailActivity teamDetailActivity;
    private TrackApplication application;
    private LeaveList leave;
    /**
     * Built by submitLeave and read by onProgress, so submitLeave must run before onProgress sends
     * anything.
     */
    private EmployeeLeaveRequest leaveRequest;
    /**
     * Current comment text: seeded from the leave in onCreate, kept in step by the text watcher,
     * and trimmed again when the request is built.
     */
    private String comment = null;
    private String leaveId = null;
    /**
     * Status the reject button sends; it stays null when the leave's status matches none of the
     * handled values, and then that button does nothing.
     */
    private String status = null;

    /**
     * The context must be an Activity, and if it is not a BaseActivity it must be a
     * TeamDetailActivity, or a cast fails here. The window attributes are copied before being
     * changed, so the other window settings keep their values while the width fills the screen and
     * the height follows the content.
     */
    public LeaveDetailDialog(Context context, LeaveList leave) {
        super(context);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.leave = leave;
        this.activity = (Activity) context;
        if (context instanceof BaseActivity) this.baseActivity = (BaseActivity) context;
        else this.teamDetailActivity = (TeamDetailActivity) context;
        android.view.WindowManager.LayoutParams wlmp = new android.view.WindowManager.LayoutParams();
        Window window = getWindow();
        wlmp.copyFrom(window.getAttributes());
        wlmp.width = android.view.WindowManager.LayoutParams.MATCH_PARENT;
        wlmp.height = android.view.WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(wlmp);
        // The application object must be a TrackApplication; the dialog reads the UI config and
        // the employee from it.
        application = (TrackApplication) getContext().getApplicationContext();
        dialog = this;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The date, leave type and comment fields are all disabled below, so the dialog only
        // displays the leave; the close icon and the status buttons are the parts that respond to
        // taps.
        setContentView(R.layout.dialog_leave);

        View divider = findViewById(R.id.view_divider);
        ImageView dismissDialog = findViewById(R.id.iv_dismiss_dialog);
        TextView headerTitle = findViewById(R.id.tv_header_title);
        RelativeLayout fromDateLayout = findViewById(R.id.rl_from_date);
        fromDateLayout.setEnabled(false);
        TextView fromDate = findViewById(R.id.tv_from_date);
        ImageView fromDateIcon = findViewById(R.id.iv_from_date);

        RelativeLayout toDateLayout = findViewById(R.id.rl_to_date);
        toDateLayout.setEnabled(false);

        TextView toDate = findViewById(R.id.tv_to_date);
        ImageView toDateIcon = findViewById(R.id.iv_to_date);
        EditText comments = findViewById(R.id.et_comments);
        RelativeLayout btnRejected = findViewById(R.id.rl_btn_reject);
        RelativeLayout btnSchedule = findViewById(R.id.rl_btn_schedule);
        TextView leaveType = findViewById(R.id.tv_leave_type);
        TextView leaveStatus = findViewById(R.id.tv_current_status);
        TextView nameTv = findViewById(R.id.tv_name);
        RelativeLayout name = findViewById(R.id.rl_employee);

        RelativeLayout leaveTypeLayout = findViewById(R.id.rl_applyType);
        RelativeLayout commentLayout = findViewById(R.id.rl_comment);

        EditText  leaveTypeTv = findViewById(R.id.et_applyType);
        LinearLayout addDetailLayout = findViewById(R.id.ll_add_details);
        commentLayout.setEnabled(false);
        leaveTypeTv.setEnabled(false);
        comments.setEnabled(false);

        dismissDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        fromDateIcon.setColorFilter(activity.getResources().getColor(R.color.black_light));
        toDateIcon.setColorFilter(activity.getResources().getColor(R.color.black_light));
        // isBg picks the color that themes the dialog: the header background color when true, the
        // slider color otherwise. Each value goes through Color.parseColor or
        // AppUtils.createRoundedDrawable, and Color.parseColor throws on a string it cannot parse.
        if (application.getAppConfig().getUi().isBg()) {
            leaveType.setTextColor(Color.parseColor(application.getAppConfig().getUi().getColors().getHeader().getBg()));
            leaveStatus.setTextColor(Color.parseColor(application.getAppConfig().getUi().getColors().getHeader().getBg()));
            divider.setBackgroundColor(Color.parseColor(application.getAppConfig().getUi().getColors().getHeader().getBg()));
            dismissDialog.setColorFilter(Color.parseColor(application.getAppConfig().getUi().getColors().getHeader().getBg()));
            headerTitle.setTextColor(Color.parseColor(application.getAppConfig().getUi().getColors().getHeader().getBg()));
            fromDateLayout.setBackground(AppUtils.createRoundedDrawable(application.getAppConfig().getUi().getColors().getHeader().getBg()));
            toDateLayout.setBackground(AppUtils.createRoundedDrawable(application.getAppConfig().getUi().getColors().getHeader().getBg()));
            commentLayout.setBackground(AppUtils.createRoundedDrawable(application.getAppConfig().getUi().getColors().getHeader().getBg()));
            leaveTypeLayout.setBackground(AppUtils.createRoundedDrawable(application.getAppConfig().getUi().getColors().getHeader().getBg()));
        } else {
            divider.setBackgroundColor(Color.parseColor(application.getAppConfig().getUi().getColors().getHeader().getSlider()));
            dismissDialog.setColorFilter(Color.parseColor(application.getAppConfig().getUi().getColors().getHeader().getSlider()));
            headerTitle.setTextColor(Color.parseColor(application.getAppConfig().getUi().getColors().getHeader().getSlider()));
            fromDateLayout.setBackground(AppUtils.createRoundedDrawable(application.getAppConfig().getUi().getColors().getHeader().getSlider()));
            toDateLayout.setBackground(AppUtils.createRoundedDrawable(application.getAppConfig().getUi().getColors().getHeader().getSlider()));
            leaveType.setTextColor(Color.parseColor(application.getAppConfig().getUi().getColors().getHeader().getSlider()));
            leaveStatus.setTextColor(Color.parseColor(application.getAppConfig().getUi().getColors().getHeader().getSlider()));
            commentLayout.setBackground(AppUtils.createRoundedDrawable(application.getAppConfig().getUi().getColors().getHeader().getSlider()));
            leaveTypeLayout.setBackground(AppUtils.createRoundedDrawable(application.getAppConfig().getUi().getColors().getHeader().getSlider()));
        }

        TextView rejectTitle = findViewById(R.id.tv_title_reject);
        TextView scheduleTitle = findViewById(R.id.tv_title_schedule);

        if (leave != null) {

            // The extra-details section appears only for a non-empty list; null and empty both
            // hide it.
            if (leave.getAddDetails() == null || leave.getAddDetails().isEmpty()) {
                addDetailLayout.setVisibility(View.GONE);
            } else {
                addDetailLayout.setVisibility(View.VISIBLE);
                if (baseActivity != null) {
                    AddInfoViewHelper.populateAddInfo(baseActivity, addDetailLayout, leave.getAddDetails());
                } else {
                    AddInfoViewHelper.populateAddInfo(teamDetailActivity, addDetailLayout, leave.getAddDetails());
                }
            }

            leaveId = leave.getId();
            if (baseActivity != null) baseActivity.getResources();
            else teamDetailActivity.getResources();
            Context context = baseActivity != null ? baseActivity : teamDetailActivity;
            // A checkAccess result of 0 shows the status buttons; any other result hides both of
            // them.
            if (AppUtils.checkAccess(context, context.getString(R.string.team_leave_update)) == 0) {
                // Each case sets the button labels and colors and the status the reject button
                // will send, comparing without regard to case. A pending_approval leave shows
                // Reject, sending rejected, and Approve, sending approved; an approved leave shows
                // only Reject; a rejected leave turns the reject button into a pending approval
                // button that sends pending_approval.
                if (leave.getEnumStatus().equalsIgnoreCase("rejected")) {
                    btnSchedule.setVisibility(View.GONE);
                    rejectTitle.setText(AppUtils.getLocalizedString(activity, activity.getResources().getString(R.string.pending_approval)));
                    btnRejected.setBackground(AppUtils.createRoundedDrawable("#fd8300"));
                    rejectTitle.setTextColor(Color.parseColor("#fd8300"));
                    status = "pending_approval";
                } else if (leave.getEnumStatus().equalsIgnoreCase("pending_approval")) {
                    btnSchedule.setVisibility(View.VISIBLE);

                    rejectTitle.setText(AppUtils.getLocalizedString(activity, activity.getResources().getString(R.string.reject)));
                    status = "rejected";
                    scheduleTitle.setText(AppUtils.getLocalizedString(activity, activity.getResources().getString(R.string.approve)));

                    btnRejected.setBackground(AppUtils.createRoundedDrawable("#FF0000"));
                    btnSchedule.setBackground(AppUtils.createRoundedDrawable("#008000"));

                    rejectTitle.setTextColor(Color.parseColor("#FF0000"));
                    scheduleTitle.setTextColor(Color.parseColor("#008000"));
                } else if (leave.getEnumStatus().equalsIgnoreCase("approved")) {
                    btnSchedule.setVisibility(View.GONE);

                    rejectTitle.setText(AppUtils.getLocalizedString(activity, activity.getResources().getString(R.string.reject)));
                    rejectTitle.setTextColor(Color.parseColor("#FF0000"));
                    btnRejected.setBackground(AppUtils.createRoundedDrawable("#FF0000"));
                    status = "rejected";
                }
            } else {
                btnSchedule.setVisibility(View.GONE);
                btnRejected.setVisibility(View.GONE);
            }

            // A missing name hides its row. The other optional fields are filled only when present
            // and otherwise keep the layout's defaults. The status is wrapped in parentheses, so
            // Approved appears as (Approved).
            if (leave.getName() != null) {
                name.setVisibility(View.VISIBLE);
                nameTv.setText(leave.getName());
            } else {
                name.setVisibility(View.GONE);
            }
            if (leave.getLeaveType() != null) {
                leaveType.setText(leave.getLeaveType().getName());
            }
            if (leave.getStatus() != null && leave.getStatus().length() > 0) {
                leaveStatus.setText("(" + leave.getStatus() + ")");
            }
            if (leave.getFromS() != null) {
                fromDateLayout.setVisibility(View.VISIBLE);
                fromDate.setText(leave.getFromS());
            }
            if (leave.getToS() != null) {
                toDateLayout.setVisibility(View.VISIBLE);
                toDate.setText(leave.getToS());
            }
            // The comment is copied into the field before the text watcher is attached below, so
            // the watcher never sees this text; that is why the trimmed value is also stored in
            // comment directly. The cursor is then placed at the end.
            if (leave.getComment() != null) {
                comments.setVisibility(View.VISIBLE);
                comments.setText(leave.getComment().trim());
                comment = leave.getComment().trim();
                comments.setSelection(comments.getText().length());
            }

            if (leave.getLeaveType() != null) {
                leaveTypeLayout.setVisibility(View.VISIBLE);
                leaveTypeTv.setVisibility(View.VISIBLE);
                leaveTypeTv.setText(leave.getLeaveType().getName().trim());
            }
        }
        // Keeps comment equal to the field's full text after each change, so submitLeave sends the
        // latest text.
        comments.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                comment = charSequence.toString();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Sends the status chosen in onCreate; nothing is sent when the leave had no id or its
        // status matched none of the handled cases.
        btnRejected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (leaveId != null && status != null) submitLeave(status);
            }
        });
        // Sends approved whatever the leave's current status is, as long as the leave has an id.
        btnSchedule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (leaveId != null) submitLeave("approved");
            }
        });

    }

    /**
     * A null or empty comment is sent as an empty string rather than left unset. A non-empty
     * comment is trimmed, so a comment of only spaces also goes out as an empty string.
     */
    private void submitLeave(String status) {
        leaveRequest = new EmployeeLeaveRequest();
        if (comment != null && comment.length() > 0) leaveRequest.setComment(comment.trim());
        else leaveRequest.setComment("");
        if (status != null) leaveRequest.setStatus(status);
        String msg = AppUtils.getLocalizedString(activity, activity.getResources().getString(R.string.loading));
        AppUtils.showLoading(msg, false, baseActivity != null ? baseActivity : teamDetailActivity);
        // The request itself is sent from onProgress, which reads leaveRequest and leaveId from
        // the fields.
        onProgress(0);
    }

    @Override
    public void onResponse(GenericResponse genericResponse, RequestInfo requestInfo, int i) {
        AppUtils.dismissLoading(baseActivity != null ? baseActivity : teamDetailActivity);
        if (AppUtils.validateResponse(dialog, this, requestInfo, genericResponse, (ProgressHost) (baseActivity != null ? baseActivity : teamDetailActivity), i) && genericResponse != null) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            // A BaseActivity host reloads its team leave list; a TeamDetailActivity host refreshes
            // its current fragment.
            if (baseActivity != null) {
                baseActivity.reloadTeamLeave();
            } else {
                teamDetailActivity.refreshCurrentFragment();
            }
        }
    }


    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void onProgress(int i) {
        // Sends the status update for leaveId, using the request built in submitLeave and the
        // employee held by the application; the progress value is passed through as the last
        // argument.
        ApiCaller.getInstance().updateManagerLeave(dialog, leaveRequest, application.getEmployee(), leaveId, i);
    }
    @Override
    public void onStart2() {

    }
    @Override
    public void onStop2() {

    }
    @Override
    public void onRetry(int i) {

    }


}
