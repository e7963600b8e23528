/*
 * Shows the comment thread of one task as a chat-style list and lets the user add a comment
 * through a second, smaller dialog. Work runs through numbered request codes. onProgress shows a
 * loader and starts the call for code 0 (post the comment held in pendingRequests) or code 1
 * (fetch the task detail), passing this dialog as the callback. onResponse hides the loader and
 * handles the result: a valid post response closes the comment dialog on success and then triggers
 * a code 1 refetch, which redraws the whole list. onCreate issues the first fetch, and the refresh
 * icon repeats it.
 */
package com.melromex.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.melromex.commons.AppUtils;
import com.melromex.commons.RequestInfo;
import com.melromex.commons.TrackApplication;
import com.melromex.model.ExpenseComment;
import com.melromex.network.ApiCaller;
import com.melromex.network.listener.UploadView;
import com.melromex.request.CommentRequest;
import com.melromex.response.GenericResponse;
import com.melromex.response.TaskDetailResponse;
import com.melromex.trackwick.R;
import com.melromex.views.FontBoldTextView;
import com.melromex.views.FontEditTextView;
import com.melromex.views.FontTextView;
import com.melromex.views.ToastHelper;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TaskChatDialog extends BaseDialog implements UploadView {
    private final FragmentActivity hostContext;
    private final TrackApplication app;
    private TextView errorMessage;
    private Dialog commentDialog;
    /**
     * Request bodies keyed by request code. Key 0 holds the latest comment, overwritten on each
     * submit and read back in onProgress.
     */
    private Map<Integer, Object> pendingRequests = new HashMap<>();
    /**
     * Reference to this dialog, used inside the anonymous listeners and passed as the callback to
     * ApiCaller and to the response validity check.
     */
    private TaskChatDialog selfDialog;
    private String taskId;
    /**
     * Task mode used for the add-comment permission check
     * 0 -> team task
     * 1 -> my task
     */
    private int mode;
    private ScrollView scrollView;
    private View errorLayout;

    /**
     * The context must be a FragmentActivity whose application is a TrackApplication, or the casts
     * throw ClassCastException.
     */
    TaskChatDialog(Context context, String taskId, int mode) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        selfDialog = this;
        this.taskId = this.taskId;
        // The keyboard starts hidden, and the window resizes when the keyboard appears.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        hostContext = (FragmentActivity) context;
        app = (TrackApplication) hostContext.getApplication();
        this.taskId = taskId;
        this.mode = mode;
    }

    /**
     * Builds or reuses the add-comment dialog and wires its buttons. A submit stores the request
     * and starts request code 0 but leaves the dialog open; onResponse closes it on success.
     */
    private void showCommentDialog() {
        //If comment dialog is already showing then return
        if (commentDialog != null && commentDialog.isShowing())
            return;
        // A new Dialog is created only when none exists; onResponse sets the field to null after a
        // successful post, so the next open builds a fresh one.
        if (commentDialog == null) {
            commentDialog = new Dialog(hostContext);
            commentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        // Setting the content view on every open inflates fresh views, so the comment field starts
        // empty and the listeners below bind to the new views.
        commentDialog.setContentView(R.layout.dialog_expense_comment);
        commentDialog.show();

        // The window's current attributes are copied after show(), and only width and height are
        // changed before they are written back.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = commentDialog.getWindow();
        lp.copyFrom(window.getAttributes());
        //Make the comment dialog span the full width.
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        LinearLayout llCancel = (LinearLayout) commentDialog.findViewById(R.id.ll_cancel);
        LinearLayout llSubmit = (LinearLayout) commentDialog.findViewById(R.id.ll_submit);
        FontTextView tvCancel = (FontTextView) commentDialog.findViewById(R.id.tv_cancel);
        FontTextView tvSubmit = (FontTextView) commentDialog.findViewById(R.id.tv_submit);
        final FontEditTextView etComment = (FontEditTextView) commentDialog.findViewById(R.id.et_comment);

        String colorHeader;
        if (app.getConfig().getUi().isBg()) {
            colorHeader = app.getConfig().getUi().getColors().getHeader().getBg();
            etComment.setBackground(AppUtils.getBorderDrawable(app.getConfig().getUi().getColors().getHeader().getBg()));
            llSubmit.setBackground(AppUtils.getButtonDrawable(app.getConfig().getUi().getColors().getHeader().getBg()));
            llCancel.setBackground(AppUtils.getButtonDrawable(app.getConfig().getUi().getColors().getHeader().getBg()));

        } else {
            colorHeader = app.getConfig().getUi().getColors().getHeader().getSlider();
            llSubmit.setBackground(AppUtils.getButtonDrawable(app.getConfig().getUi().getColors().getHeader().getSlider()));
            llCancel.setBackground(AppUtils.getButtonDrawable(app.getConfig().getUi().getColors().getHeader().getSlider()));
            etComment.setBackground(AppUtils.getBorderDrawable(app.getConfig().getUi().getColors().getHeader().getSlider()));
        }

        // Button text is white on a dark header colour and black otherwise, to keep contrast;
        // Color.parseColor throws IllegalArgumentException on a colour string it cannot parse.
        if (AppUtils.isDarkColor(Color.parseColor(colorHeader))) {
            tvCancel.setTextColor(Color.WHITE);
            tvSubmit.setTextColor(Color.WHITE);
        } else {
            tvCancel.setTextColor(Color.BLACK);
            tvSubmit.setTextColor(Color.BLACK);
        }

        llCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                commentDialog.dismiss();
            }
        });

        llSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty comment is not sent, and a toast asks for text instead; whitespace-only
                // text counts as non-empty and is sent.
                if (!etComment.getText().toString().isEmpty()) {
                    CommentRequest commentRequest = new CommentRequest();
                    commentRequest.setComment(etComment.getText().toString());
                    commentRequest.setId(taskId);
                    pendingRequests.put(0, commentRequest);
                    onProgress(0);
                } else
                    ToastHelper.getInstance(hostContext).showWithDuration(AppUtils.getLabel(hostContext, hostContext.getResources().getString(R.string.enter_comment)), Toast.LENGTH_SHORT);
            }
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_task_chat);
        scrollView = (ScrollView) findViewById(R.id.sv_container);
        RelativeLayout subContainer = (RelativeLayout) findViewById(R.id.sub_container);
        FloatingActionButton fabAdd = (FloatingActionButton) findViewById(R.id.fab_add);
        ImageView iv_home = (ImageView) findViewById(R.id.btnHome);
        ImageView imgAdd = (ImageView) findViewById(R.id.iv_add);
        errorLayout = findViewById(R.id.error_layout);
        // The error panel stays hidden until a fetch returns no comments.
        errorLayout.setVisibility(View.GONE);
        errorMessage = (TextView) findViewById(R.id.error_message);
        errorMessage.setTextColor(TrackApplication.textColor);

        ImageView imgDone = (ImageView) findViewById(R.id.iv_done);
        imgDone.setImageResource(R.drawable.word_refresh);
        imgDone.setVisibility(View.VISIBLE);

        FontTextView tv_header_title = (FontTextView) findViewById(R.id.tv_header_title);
        tv_header_title.setText(AppUtils.getLabel(hostContext, hostContext.getString(R.string.comment)));

        iv_home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selfDialog.dismiss();
            }
        });

        fabAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCommentDialog();
            }
        });

        //check for task mode permission
        if (mode == 1) {
            if (AppUtils.getPermissionVisibility(hostContext, hostContext.getResources().getString(R.string.task_comment_add)) == View.VISIBLE)
                fabAdd.show();
            else
                fabAdd.hide();
        } else if (mode == 0) {
            if (AppUtils.getPermissionVisibility(hostContext, hostContext.getResources().getString(R.string.team_task_comment_add)) == View.VISIBLE)
                fabAdd.show();
            else
                fabAdd.hide();
        } else
            fabAdd.hide();

        // isBg swaps the roles of the two header colours. When set, the header background fills
        // the container and the slider colour tints the icons and title; otherwise the roles are
        // reversed, and the button tint always follows the container colour.
        if (app.getConfig().getUi().isBg()) {
            iv_home.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            AppUtils.applyBackgroundColor(app.getConfig().getUi().getColors().getHeader().getBg(), subContainer);
            AppUtils.applyTextColor(app.getConfig().getUi().getColors().getHeader().getSlider(), tv_header_title);
            imgAdd.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            imgDone.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            fabAdd.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg())));
        } else {
            iv_home.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            AppUtils.applyBackgroundColor(app.getConfig().getUi().getColors().getHeader().getSlider(), subContainer);
            AppUtils.applyTextColor(app.getConfig().getUi().getColors().getHeader().getBg(), tv_header_title);
            imgAdd.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            fabAdd.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider())));
            imgDone.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
        }


        imgDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onProgress(1);
            }
        });

        // Loads the comments as soon as the dialog is created.
        onProgress(1);

    }


    /**
     * Replaces the contents of llRefBox with one inflated row per comment, so repeated refreshes
     * never stack duplicates; a null or empty list shows the no-comment message instead.
     */
    private void renderComments(List<ExpenseComment> expenseComments, LinearLayout llRefBox) {
        llRefBox.removeAllViews();
        errorLayout.setVisibility(View.GONE);
        if (expenseComments == null || expenseComments.isEmpty()) {
            showError(AppUtils.getLabel(hostContext, hostContext.getResources().getString(R.string.no_comment)));
        } else {
            //loop for comments and add ui in container
            for (ExpenseComment expenseComment : expenseComments) {
                View view = LayoutInflater.from(hostContext).inflate(R.layout.item_comment, null);
                LinearLayout llRefInnerBox = (LinearLayout) view.findViewById(R.id.ll_reff_inner_box);
                FontTextView tvCommentTime = (FontTextView) view.findViewById(R.id.tv_comment_time);
                FontBoldTextView tvCommentDesc = (FontBoldTextView) view.findViewById(R.id.tv_comment_desc);
                LinearLayout ll_reff_outer_box = (LinearLayout) view.findViewById(R.id.ll_reff_outer_box);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                // Left comments align left with a 50 px right margin and others align right with a
                // 50 px left margin, giving the two sides of a chat; these margins are raw pixels,
                // not dp.
                if (expenseComment.isLeft()) {
                    params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
                    params.rightMargin = 50;
                    params.topMargin = 20;
                } else {
                    params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                    params.leftMargin = 50;
                    params.topMargin = 20;
                }

                ll_reff_outer_box.setLayoutParams(params);

                // getDateTime is read as epoch milliseconds through Date(long), so the line shows
                // the author, two spaces, then the formatted time.
                tvCommentTime.setText(expenseComment.getAuthor() + "  " + TrackApplication.dateTimeFormat.format(new Date(expenseComment.getDateTime())));
                tvCommentDesc.setText(expenseComment.getMessage());
                // Per-comment text and bubble colours apply only when present; Color.parseColor
                // throws on a malformed value.
                if (expenseComment.getTc() != null) {
                    tvCommentDesc.setTextColor(Color.parseColor(expenseComment.getTc()));
                    tvCommentTime.setTextColor(Color.parseColor(expenseComment.getTc()));
                }
                if (expenseComment.getBc() != null) {
                    llRefInnerBox.setBackgroundColor(Color.parseColor(expenseComment.getBc()));
                }

                // The time line is drawn 2 sp smaller than the message. For example, a size of 16
                // gives 14 sp for the time and 16 sp for the message, with any fraction dropped by
                // intValue.
                if (expenseComment.getTs() != null) {
                    tvCommentTime.setTextSize(expenseComment.getTs().intValue() - 2);
                    tvCommentDesc.setTextSize(expenseComment.getTs().intValue());
                }
                llRefBox.addView(view);
            }
        }

        // Scrolling is posted so it runs after the new rows are laid out, bringing the last
        // comment into view.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }

    private void showError(String lblGetTaskError) {
        errorLayout.setVisibility(View.VISIBLE);
        errorMessage.setText(lblGetTaskError);
    }

    @Override
    public void onResponse(GenericResponse response, RequestInfo requestInfo, int requestCode) {
        // The loader is hidden first, so it disappears even when the validity check below returns
        // early.
        AppUtils.hideLoader(hostContext);
        switch (requestCode) {
            case 0:
                // A response that fails AppUtils.isResponseValid ends handling here, without a
                // refetch.
                if (!AppUtils.isResponseValid(selfDialog, this, requestInfo, response, null, false, requestCode))
                    return;
                GenericResponse genericResponse = response;
                //If comment added successfully dismiss the comment dialog
                if (genericResponse.isS()) {
                    // commentDialog is cleared after dismissal, so the next showCommentDialog call
                    // builds a new Dialog.
                    if (commentDialog != null && commentDialog.isShowing()) {
                        commentDialog.dismiss();
                        commentDialog = null;
                    }
                }
                //send request to refresh comment
                onProgress(1);
                break;
            case 1:
                if (!AppUtils.isResponseValid(selfDialog, this, requestInfo, response, null, false, requestCode))
                    return;
                // In onProgress, code 1 is issued only through getTaskDetail, so the response is
                // cast to TaskDetailResponse.
                TaskDetailResponse expenseCommentResponse = (TaskDetailResponse) response;
                if (expenseCommentResponse.isS()) {
                    renderComments(expenseCommentResponse.getDetails().getComments(), (LinearLayout) findViewById(R.id.ll_reff_chat));
                }
                break;
        }
    }

    @Override
    public void onStart2() {

    }

    @Override
    public void onStop2() {

    }

    @Override
    public void onProgress(final int requestCode) {
        AppUtils.showLoader(AppUtils.getLabel(hostContext, hostContext.getResources().getString(R.string.loading)), false, hostContext);
        switch (requestCode) {
            case 0:
                // The comment body is read from pendingRequests under the same code the submit
                // handler stored it with.
                ApiCaller.getInstance().postTaskComment(selfDialog, (CommentRequest) pendingRequests.get(requestCode), app.getEmployee(), requestCode);
                break;
            case 1:
                // Fetches the task detail, whose comment list onResponse renders.
                ApiCaller.getInstance().getTaskDetail(selfDialog, app.getEmployee(), taskId, requestCode);
                break;
        }
    }

    @Override
    public void onRetry(int requestCode) {

    }

    @Override
    public boolean isReady() {
        return true;
    }
}
