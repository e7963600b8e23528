/*
 * Shows one manager-side expense in a full-screen dialog and lets the manager comment on it,
 * approve it or reject it. onCreate themes the header and starts the fetch through onProgress(0),
 * and onResponse hands the loaded Expense to showExpense, which renders stages, status, fields and
 * the comment thread. Stage taps and the add button open showCommentDialog, whose submit stores an
 * ExpenseCommentRequest under key 1 in requestParams and calls onProgress(1). A successful update
 * closes the comment popup and re-runs the code-0 fetch, so the screen always redraws from a fresh
 * server copy. The expense field must be loaded before any comment popup opens, because the
 * approve and reject branches read its claimed amount.
 */
package com.melromex.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.melromex.BaseActivity;
import com.melromex.commons.AppUtils;
import com.melromex.commons.CommonUtils;
import com.melromex.commons.RequestInfo;
import com.melromex.commons.TrackApplication;
import com.melromex.helper.FormFieldRenderer;
import com.melromex.model.ApiURL;
import com.melromex.model.EmpExpenseGetResponse;
import com.melromex.model.Expense;
import com.melromex.model.ExpenseComment;
import com.melromex.model.KeyValue;
import com.melromex.network.ApiCaller;
import com.melromex.network.listener.UploadView;
import com.melromex.request.ExpenseCommentRequest;
import com.melromex.response.GenericResponse;
import com.melromex.trackwick.R;
import com.melromex.views.FontBoldTextView;
import com.melromex.views.FontEditTextView;
import com.melromex.views.FontLightTextView;
import com.melromex.views.FontTextView;
import com.melromex.views.ToastHelper;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Full-screen expense viewer that also acts as the UploadView callback for its own network calls,
 * routing results by the integer progress code: 0 for the fetch, 1 for the update.
 */
public class ExpenseDetailDialog extends FullScreenDialog implements UploadView {

    private BaseActivity activity;
    private TrackApplication app;
    private String expenseId;
    private FormFieldRenderer dataRenderer;
    private LinearLayout groupLayout, detailsLayout;
    private RelativeLayout containerLayout;
    private ProgressBar loader;
    private FontBoldTextView titleView, amountView, groupView, dateView, formHeader;
    private FloatingActionButton addButton;
    private LinearLayout statusLayout;
    private ScrollView scrollView;
    private FontTextView descriptionView, statusView;
    /**
     * Call arguments keyed by progress code: 0 holds the expense id String and 1 holds the
     * ExpenseCommentRequest. onProgress casts each value to that type, so other value types under
     * these keys would throw ClassCastException.
     */
    private Map<Integer, Object> requestParams = new HashMap<>();
    private ImageView chatButton, downloadButton;
    /**
     * Kept between openings so it can be reused; it is set to null only after a successful update.
     */
    private Dialog commentDialog;
    /**
     * Records whichever config color was painted as the header background, so the comment popup
     * can choose white or black button text to match.
     */
    private String headerColor = null;
    /**
     * Points at the counter inside the most recently built comment popup; charCountWatcher writes
     * into it.
     */
    private FontLightTextView charCountView;
    /**
     * Set only when a fetch returns data, and read by showCommentDialog for the claimed amount.
     */
    private Expense expense;
    /**
     * Alias for this, used inside anonymous listeners, where a bare this would mean the listener.
     */
    private ExpenseDetailDialog self = this;

    /**
     * The context is cast to BaseActivity, so passing any other Context fails with
     * ClassCastException. A null expenseId is accepted here but makes onCreate dismiss the dialog
     * at once.
     */
    public ExpenseDetailDialog(Context context, String expenseId) {
        super(context, true);

        // Android only accepts window feature requests before content is set, which is why this
        // happens in the constructor rather than in onCreate.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        this.activity = (BaseActivity) context;
        this.app = (TrackApplication) activity.getApplication();
        this.expenseId = expenseId;
        dataRenderer = new FormFieldRenderer(activity);
    }

    /**
     * Binds the views and applies the theme colors, then starts loading. The final Color.BLACK
     * block uses amountView and dateView, which are only bound inside the non-null branch, so the
     * early return on a null id has to stay ahead of it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_manager_expense);

        if(expenseId != null) {

            // These are final local variables, so the click listener below and the color code can
            // use them.
            final View headerLayout = findViewById(R.id.header_layout);
            final TextView headerTitle = findViewById(R.id.tv_header_title);
            headerTitle.setText(AppUtils.localize(activity, activity.getResources().getString(R.string.expense_detail)));
            final ImageView homeButton = findViewById(R.id.btnHome);
            homeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    self.dismiss();
                }
            });

            containerLayout = findViewById(R.id.rl_container);
            loader = findViewById(R.id.pb_loader);
            titleView = findViewById(R.id.tv_title);
            amountView = findViewById(R.id.tv_amount);
            groupView = findViewById(R.id.tv_group);
            groupLayout = findViewById(R.id.ll_reff_grp);
            scrollView = findViewById(R.id.sv_container);
            descriptionView = findViewById(R.id.tv_description);
            dateView = findViewById(R.id.tv_date);
            detailsLayout = findViewById(R.id.ll_expense_details);
            addButton = findViewById(R.id.fab_add);
            statusLayout = findViewById(R.id.ll_reff_status);
            statusView = findViewById(R.id.tv_status);
            formHeader = findViewById(R.id.tv_form_header);

            // Fixed colors for the add button: a white fill and a fixed teal icon, whatever the
            // config says.
            addButton.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
            addButton.setColorFilter(Color.parseColor("#0eb2d0"));

            chatButton = findViewById(R.id.iv_chat);
            downloadButton = findViewById(R.id.iv_download);

            // With isBg set, the header fill uses the config's bg color and the icons and title
            // use slider; otherwise the two are swapped. In both branches the title text takes the
            // header fill color. Color.parseColor throws on a malformed config color string.
            if (app.getConfig().getUi().isBg()) {
                homeButton.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
                AppUtils.setBackgroundColor(app.getConfig().getUi().getColors().getHeader().getBg(), headerLayout);
                AppUtils.setTextColor(app.getConfig().getUi().getColors().getHeader().getSlider(), headerTitle);
                headerColor = app.getConfig().getUi().getColors().getHeader().getBg();
                titleView.setTextColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
                chatButton.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
                downloadButton.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            } else {
                homeButton.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
                AppUtils.setBackgroundColor(app.getConfig().getUi().getColors().getHeader().getSlider(), headerLayout);
                AppUtils.setTextColor(app.getConfig().getUi().getColors().getHeader().getBg(), headerTitle);
                chatButton.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
                downloadButton.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
                headerColor = app.getConfig().getUi().getColors().getHeader().getSlider();
                titleView.setTextColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            }
            // Stores the id under key 0 before onProgress(0), which reads it back from the map
            // rather than from the field. The spinner is shown and the request started right away;
            // the content container is only revealed in onResponse.
            requestParams.put(0, expenseId);
            onProgress(0);

        } else {
            self.dismiss();
            return;
        }

        amountView.setTextColor(Color.BLACK);
        dateView.setTextColor(Color.BLACK);

        final FontBoldTextView amountTV = findViewById(R.id.tv_amount_heading);
        final FontBoldTextView amountBoT = findViewById(R.id.tv_amount_dot);
        final FontBoldTextView dateTV = findViewById(R.id.tv_date_heading);
        final FontBoldTextView dateDoT = findViewById(R.id.tv_date_dot);

        amountTV.setTextColor(Color.BLACK);
        amountBoT.setTextColor(Color.BLACK);
        dateTV.setTextColor(Color.BLACK);
        dateDoT.setTextColor(Color.BLACK);

    }

    /**
     * Rebuilds every data-driven part of the screen from one Expense, clearing statusLayout and
     * detailsLayout first, so it can run again after each refresh without duplicating rows.
     */
    private void showExpense(Expense expense) {

        statusLayout.removeAllViews();
        statusLayout.setVisibility(View.VISIBLE);

        // Each stage becomes an equal-weight chip tinted with its own color. Tapping an approved
        // stage opens the approve form, and tapping any other stage opens the reject form. The
        // stage key becomes the status id sent to the server, and isCm decides whether a rejection
        // must have a comment.
        if(!expense.getStages().isEmpty()) {
            statusLayout.setBackgroundColor(Color.WHITE);
            for (KeyValue stage : expense.getStages()) {
                View item = LayoutInflater.from(activity).inflate(R.layout.item_stage_expense,null);
                LinearLayout mainItem = item.findViewById(R.id.ll_item);
                FontTextView titleView = item.findViewById(R.id.tv_title);
                titleView.setText(stage.getValue());
                mainItem.setBackgroundColor(Color.parseColor(stage.getColor()));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(stage.isApproved()) {
                            showCommentDialog("APPROVED", stage.getKey(), stage.isCm());
                        } else {
                            showCommentDialog("REJECTED", stage.getKey(), stage.isCm());
                        }
                    }
                });
                statusLayout.addView(item, params);
            }
        }

        // Any status other than the exact string "APPROVED", including other values, shows the
        // rejected label. The background is white either way.
        if(expense.getStatus().equals("APPROVED")) {
            statusLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
            statusView.setText(AppUtils.localize(activity, activity.getResources().getString(R.string.expense_approved)));
        } else {
            statusLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
            statusView.setText(AppUtils.localize(activity, activity.getResources().getString(R.string.expense_rejected)));
        }

        // The add-comment button only shows when the permission lookup returns 0.
        if(AppUtils.getPermission(activity, activity.getResources().getString(R.string.team_expense_comment_add)) == 0) {
            addButton.show();
        } else {
            addButton.hide();
        }

        downloadButton.setVisibility(View.VISIBLE);
        // With storage permission, this fetches the expense PDF from the configured
        // "manager/expense/download" URL plus an expense_id query parameter, then saves and opens
        // it and hides the progress dialog in the callback. Without permission it only requests
        // the permissions, with request code 1, and this click does not start a download. The
        // lambda uses the method's expense argument, not the field.
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ApiURL apiurl = ((TrackApplication) self.getContext().getApplicationContext()).getConfig().getUrls().get("manager/expense/download");

                if (CommonUtils.hasStoragePermission(activity)) {
                    AppUtils.showProgress("Downloading....", true, activity);
                    AppUtils.downloadFile(self, app.getEmployee(), activity, (success, message) -> {
                        CommonUtils.saveAndOpenFile(success, message, "pdf", activity);
                        AppUtils.hideProgress(activity);
                    }, apiurl, (apiurl.getUrl() + "?expense_id=" + expense.getId()));

                } else
                    ActivityCompat.requestPermissions(activity, CommonUtils.getStoragePermissions(), 1);


            }//onClick
        });//downloadButton

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A plain comment has no status id and always requires text; see the COMMENT
                // branch of the submit handler.
                showCommentDialog("COMMENT", null, true);
            }
        });

        if (expense.getGroup() != null) {
            groupView.setText(expense.getGroup());
            groupLayout.setVisibility(View.VISIBLE);
        } else
            groupLayout.setVisibility(View.GONE);

        titleView.setText(expense.getTitle());
        // The claimed value is joined with a space and the currency when one is present; for
        // example, claimed "250" with currency "INR" shows "250 INR", and with no currency just
        // "250".
        amountView.setText(expense.getClaimed() + (expense.getCurrency() != null ? " " + expense.getCurrency() : ""));
        descriptionView.setText(expense.getDesc());
        // getDateTime is used as epoch milliseconds for java.util.Date and formatted with the
        // app-wide date-time format.
        dateView.setText(TrackApplication.dateTimeFormat.format(new Date(expense.getDateTime())));
        detailsLayout.removeAllViews();

        // The form header is hidden when there is no extra data. The renderer's view is still
        // added in both cases, and the comments are appended below it in the same container.
        if (expense.getData() != null && !expense.getData().isEmpty())
            formHeader.setVisibility(View.VISIBLE);
        else
            formHeader.setVisibility(View.GONE);

        detailsLayout.addView(dataRenderer.buildViewWithoutKey(expense.getData(), false, null, null, null));
        addComments(expense.getComment(), this.detailsLayout);
    }

    /**
     * Appends one chat-style bubble per comment to the given layout, then scrolls to the newest.
     * An empty list adds nothing, but the scroll still runs.
     */
    @SuppressLint("RtlHardcoded")
    private void addComments(List<ExpenseComment> expenseComments, LinearLayout detailsLayout) {
        for(ExpenseComment comment : expenseComments) {
            View rendered = LayoutInflater.from(activity).inflate(R.layout.item_comment,null);
            LinearLayout innerBox = rendered.findViewById(R.id.ll_reff_inner_box);
            LinearLayout outerBox = rendered.findViewById(R.id.ll_reff_outer_box);
            FontTextView comment_time = rendered.findViewById(R.id.tv_comment_time);
            FontBoldTextView comment_desc = rendered.findViewById(R.id.tv_comment_desc);

            LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Left comments hug the left edge with a 50px right margin, and other comments hug the
            // right with a 50px left margin; both get a 20px top gap. Layout param margins are in
            // pixels, not dp.
            if(comment.isLeft()) {
                linearParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
                linearParams.rightMargin = 50;
                linearParams.topMargin = 20;
            } else {
                linearParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
                linearParams.leftMargin = 50;
                linearParams.topMargin = 20;
            }

            outerBox.setLayoutParams(linearParams);
            // The header line is the author, a space, then the formatted timestamp. An empty or
            // null message hides the body text, leaving only that line.
            comment_time.setText(comment.getAuthor()+" "+TrackApplication.dateTimeFormat.format(new Date(comment.getDateTime())));
            if(comment.getMessage() == null || comment.getMessage().length() == 0)
                comment_desc.setVisibility(View.GONE);
            else {
                comment_desc.setText(comment.getMessage());
                comment_desc.setVisibility(View.VISIBLE);
            }

            // Optional per-comment styling: tc tints both texts and bc fills the inner bubble.
            // With ts the body uses that size and the timestamp two less, so ts 14 gives 14 and 12
            // (scaled sp units).
            if(comment.getTc() != null) {
                comment_desc.setTextColor(Color.parseColor(comment.getTc()));
                comment_time.setTextColor(Color.parseColor(comment.getTc()));
            }

            if(comment.getBc() != null) {
                innerBox.setBackground(AppUtils.createButtonBackground(comment.getBc()));
            }
            if(comment.getTs() != null) {
                comment_time.setTextSize(comment.getTs()-2);
                comment_desc.setTextSize(comment.getTs());
            }
            detailsLayout.addView(rendered);
        }

        // Posted so the scroll runs after the new rows are laid out; scrolling right away would
        // stop at the old bottom.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }

    /**
     * Progress code 0 is the fetch: the spinner is hidden, and null data closes the whole dialog.
     * Progress code 1 is the update: success (isS) closes the comment popup, clears it, and
     * re-fetches so stages, status and comments come back from the server. A failed update leaves
     * the popup open with the user's input.
     */
    @Override
    public void onResponse(final GenericResponse response, RequestInfo requestInfo, int progressCode) {

        if(progressCode == 0) {
            loader.setVisibility(View.GONE);
            if(AppUtils.checkResponse(self, this, requestInfo, response, activity, false, progressCode)) {
                EmpExpenseGetResponse expenseResponse = (EmpExpenseGetResponse) response;
                if(expenseResponse.getData() != null) {
                    this.expense = expenseResponse.getData();
                    containerLayout.setVisibility(View.VISIBLE);
                    showExpense(expenseResponse.getData());
                } else
                    self.dismiss();
            }
        } else if (progressCode == 1) {
            AppUtils.hideProgress(activity);
            if (AppUtils.checkResponse(self, this, requestInfo, response, activity, progressCode)) {
                if (response != null && response.isS()) {
                    if(commentDialog != null && commentDialog.isShowing()) {
                        commentDialog.dismiss();
                        commentDialog = null;
                    }
                    requestParams.put(0, expenseId);
                    onProgress(0);
                }
            }
        }

    }

    @Override
    public void onProgress(int code) {

        // Each branch reads its argument from requestParams under the same code it passes on, and
        // that code comes back as progressCode in onResponse. Code 0 uses the inline spinner, and
        // code 1 uses a blocking progress dialog that onResponse hides.
        if (code == 0) {
            loader.setVisibility(View.VISIBLE);
            ApiCaller.getInstance().getManagerExpense(self, (String) requestParams.get(code), app.getEmployee(), code);

        } else if (code == 1) {
            AppUtils.showProgress(AppUtils.localize(activity, activity.getResources().getString(R.string.loading)), false, activity);
            ApiCaller.getInstance().updateManagerExpense(self, (ExpenseCommentRequest) requestParams.get(code), expenseId, app.getEmployee(), code);
        }

    }

    /**
     * Builds and shows the comment, approve or reject popup. type must be "COMMENT", "APPROVED" or
     * "REJECTED"; other values get the shared layout with no branch-specific setup and a Send
     * button that does nothing. A call while the popup is already showing is ignored, so a double
     * tap cannot stack popups.
     */
    private void showCommentDialog(final String type, String statusId, boolean commentable) {

        if (commentDialog != null && commentDialog.isShowing()) return;

        if (commentDialog == null) {
            commentDialog = new Dialog(activity);
            commentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        // The layout is set again on every opening, so a reused Dialog gets fresh, empty input
        // views and new listeners, not the last session's text.
        commentDialog.setContentView(R.layout.dialog_manger_expense_comment);
        commentDialog.show();
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        Window window = commentDialog.getWindow();
        // Window attributes are copied and widened after show(), making the popup full width and
        // only as tall as its content.
        layoutParams.copyFrom(window.getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(layoutParams);

        final LinearLayout claimed_am_layout = commentDialog.findViewById(R.id.ll_claimed_ac);
        final LinearLayout approve_am_layout = commentDialog.findViewById(R.id.ll_approve_am);
        final LinearLayout cancel_layout = commentDialog.findViewById(R.id.ll_cancel);
        final LinearLayout save_layout = commentDialog.findViewById(R.id.ll_submit);

        final FontTextView cancelTV = commentDialog.findViewById(R.id.tv_cancel);
        final FontTextView saveTV = commentDialog.findViewById(R.id.tv_submit);

        charCountView = commentDialog.findViewById(R.id.tv_char_count);

        final FontEditTextView comment_el = commentDialog.findViewById(R.id.et_comment);
        final FontEditTextView approve_amount_et = commentDialog.findViewById(R.id.el_approved_amount);
        final FontTextView claimed_amount_tv = commentDialog.findViewById(R.id.tv_claimed_amount);
        final View divider_mid = commentDialog.findViewById(R.id.view_divider);

        // Attached to the newly inflated EditText each time; the shared watcher updates whichever
        // counter was bound just above.
        comment_el.addTextChangedListener(charCountWatcher);

        if (app.getConfig().getUi().isBg()) {
            comment_el.setBackground(AppUtils.createBorderDrawable(app.getConfig().getUi().getColors().getHeader().getBg()));
            approve_amount_et.setBackground(AppUtils.createBorderDrawable(app.getConfig().getUi().getColors().getHeader().getBg()));
            divider_mid.setBackgroundColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            save_layout.setBackground(AppUtils.createButtonBackground(app.getConfig().getUi().getColors().getHeader().getBg()));
            cancel_layout.setBackground(AppUtils.createButtonBackground(app.getConfig().getUi().getColors().getHeader().getBg()));
        } else {
            save_layout.setBackground(AppUtils.createButtonBackground(app.getConfig().getUi().getColors().getHeader().getSlider()));
            cancel_layout.setBackground(AppUtils.createButtonBackground(app.getConfig().getUi().getColors().getHeader().getSlider()));
            comment_el.setBackground(AppUtils.createBorderDrawable(app.getConfig().getUi().getColors().getHeader().getSlider()));
            approve_amount_et.setBackground(AppUtils.createBorderDrawable(app.getConfig().getUi().getColors().getHeader().getSlider()));
            divider_mid.setBackgroundColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
        }

        // headerColor is the header fill chosen in onCreate, so button text is white on dark
        // themes and black on light ones.
        if(AppUtils.isDarkColor(Color.parseColor(headerColor))) {
            cancelTV.setTextColor(Color.WHITE);
            saveTV.setTextColor(Color.WHITE);
        } else {
            cancelTV.setTextColor(Color.BLACK);
            saveTV.setTextColor(Color.BLACK);
        }

        cancel_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only hides the popup; the reference is kept so the next opening reuses the same
                // Dialog.
                commentDialog.dismiss();
            }
        });

        // COMMENT hides both amount rows and the divider and relabels the button; APPROVED shows
        // the claimed amount and pre-fills the editable approved amount with it, cursor at the
        // end; REJECTED shows only the claimed amount.
        switch (type) {
            case "COMMENT":
                claimed_am_layout.setVisibility(View.GONE);
                approve_am_layout.setVisibility(View.GONE);
                divider_mid.setVisibility(View.GONE);
                saveTV.setText(AppUtils.localize(activity, activity.getResources().getString(R.string.send)));
                break;
            case "APPROVED":
                claimed_am_layout.setVisibility(View.VISIBLE);
                approve_am_layout.setVisibility(View.VISIBLE);
                claimed_amount_tv.setText(expense.getClaimed() + (expense.getCurrency() != null ? " " + expense.getCurrency() : ""));
                approve_amount_et.setText(expense.getClaimed());
                approve_amount_et.setSelection(approve_amount_et.getText().length());
                break;
            case "REJECTED":
                approve_am_layout.setVisibility(View.GONE);
                claimed_am_layout.setVisibility(View.VISIBLE);
                claimed_amount_tv.setText(expense.getClaimed() + (expense.getCurrency() != null ? " " + expense.getCurrency() : ""));
                break;
        }

        save_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ExpenseCommentRequest expenseCommentRequest = new ExpenseCommentRequest();

                switch (type) {
                    case "COMMENT":
                        // A plain comment needs non-empty text and sends no status or amount.
                        if(comment_el.getText().length() > 0) {
                            expenseCommentRequest.setComments(comment_el.getText().toString());
                            requestParams.put(1, expenseCommentRequest);
                            onProgress(1);
                        } else {
                            ToastHelper.getInstance(activity).showWithDuration(AppUtils.localize(activity, activity.getResources().getString(R.string.enter_comment)), Toast.LENGTH_SHORT);
                        }
                        break;
                    case "APPROVED":
                        // An empty or unparsable entry throws NumberFormatException and falls back
                        // to 0, so it fails the check below like zero or negative input. For
                        // example, "120.50" sends 120.5 with the stage's status id, while "",
                        // "abc" or "-5" only show the toast. The comment may be empty here.
                        double approvedAmount;
                        try {
                            approvedAmount = Double.parseDouble(approve_amount_et.getText().toString());
                        } catch (NumberFormatException e) {
                            approvedAmount = 0;
                        }
                        if(approve_amount_et.getText().length() > 0 && approvedAmount > 0) {
                            expenseCommentRequest.setApproved(approvedAmount);
                            expenseCommentRequest.setComments(comment_el.getText().toString());
                            expenseCommentRequest.setStatus(statusId);
                            requestParams.put(1, expenseCommentRequest);
                            onProgress(1);
                        } else {
                            ToastHelper.getInstance(activity).showWithDuration(AppUtils.localize(activity, activity.getResources().getString(R.string.pl_enter_approve_amount)), Toast.LENGTH_SHORT);
                        }
                        break;

                    case "REJECTED":
                        // A rejection needs a comment only when the stage is commentable;
                        // otherwise an empty comment is sent with the status id.
                        if(commentable && comment_el.getText().length() == 0) {
                            ToastHelper.getInstance(activity).showWithDuration(AppUtils.localize(activity, activity.getResources().getString(R.string.enter_comment)), Toast.LENGTH_SHORT);
                        } else {
                            expenseCommentRequest.setComments(comment_el.getText().toString());
                            expenseCommentRequest.setStatus(statusId);
                            requestParams.put(1, expenseCommentRequest);
                            onProgress(1);
                        }
                        break;

                }
            }
        });
    }

    /**
     * UploadView hooks this dialog does not act on.
     */
    @Override
    public void onStart2() {

    }

    @Override
    public void onStop2() {

    }

    @Override
    public void onRetry(final int callCode) {

    }

    /**
     * Always reports ready.
     */
    @Override
    public boolean isReady() {
        return true;
    }

    /**
     * Created with the dialog and shared across every comment popup opening, it shows the
     * comment's current character count, so 12 typed characters display "12".
     */
    private final TextWatcher charCountWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            charCountView.setText(String.valueOf(charSequence.length()));
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };
}
