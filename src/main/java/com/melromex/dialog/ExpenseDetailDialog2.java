/*
 * Shows one expense in a full-screen dialog: it loads the record by id, then fills the title,
 * amounts, dates, status, timeline, form fields and comments, and offers edit, comment,
 * stage-history, action and download controls. Network work runs through the UploadView callbacks
 * with integer request codes: onProgress reads the payload for a code from requestParams and
 * starts the matching ApiCaller call, and onResponse routes the reply by the same code. Code 0
 * loads the expense, 1 posts a comment and 2 fires the server-defined action. A successful 1 or 2
 * starts a fresh code 0 load so the whole screen is rebuilt. The header config's isBg flag decides
 * which of its two colours tints which views.
 */
package com.melromex.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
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

import com.melromex.BaseActivity;
import com.melromex.commons.AppUtils;
import com.melromex.commons.CommonUtils;
import com.melromex.commons.RequestInfo;
import com.melromex.commons.TrackApplication;
import com.melromex.helper.DateFormats;
import com.melromex.helper.FormFieldRenderer;
import com.melromex.model.ApiURL;
import com.melromex.model.AuditHistory;
import com.melromex.model.EmpExpenseGetResponse;
import com.melromex.model.Expense;
import com.melromex.model.ExpenseComment;
import com.melromex.model.Timeline;
import com.melromex.network.ApiCaller;
import com.melromex.network.listener.UploadView;
import com.melromex.request.ExpenseRequest;
import com.melromex.response.GenericResponse;
import com.melromex.trackwick.R;
import com.melromex.views.FontBoldTextView;
import com.melromex.views.FontButton;
import com.melromex.views.FontEditTextView;
import com.melromex.views.FontTextView;
import com.melromex.views.ToastHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * This class is used to show the details of expense
 */
public class ExpenseDetailDialog2 extends FullScreenDialog implements UploadView {
    /**
     * Binds the views, applies the theme and starts the first load. It needs the expense id set by
     * the constructor; with a null id the dialog dismisses itself and sends no request.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_detail_expense);
        if (expenseId != null) {
            timelineLayout = (RelativeLayout) findViewById(R.id.rl_timeline);
            titleView = (FontBoldTextView) findViewById(R.id.tv_title);
            amountLabelView = (FontBoldTextView) findViewById(R.id.tv_amount_label);
            timelineContainer = (LinearLayout) findViewById(R.id.ll_timeline);
            stageHistoryButton = (ImageView) findViewById(R.id.iv_stage_history);
            categoryView = (FontBoldTextView) findViewById(R.id.tv_expense_cat);
            amountView = (FontBoldTextView) findViewById(R.id.tv_amount);
            groupView = (FontBoldTextView) findViewById(R.id.tv_grp);
            statusView = (FontTextView) findViewById(R.id.tv_status);
            scrollContainer = (ScrollView) findViewById(R.id.sv_container);
            amountFooterView = (FontTextView) findViewById(R.id.tv_amount_footer);
            dateFooterView = (FontTextView) findViewById(R.id.tv_date_footer);
            loader = (ProgressBar) findViewById(R.id.pb_loader);
            statusContainer = (LinearLayout) findViewById(R.id.ll_reff_status);
            descriptionView = (FontTextView) findViewById(R.id.tv_description);
            dateView = (FontBoldTextView) findViewById(R.id.tv_date);
            detailsContainer = (LinearLayout) findViewById(R.id.ll_expense_details);
            View layout = findViewById(R.id.header_layout);
            TextView header_title = (TextView) findViewById(R.id.tv_header_title);
            header_title.setText(AppUtils.translate(activity , activity.getResources().getString(R.string.expense_detail)));
            final ImageView homeBtn = (ImageView) findViewById(R.id.btnHome);
            editButton = (ImageView) findViewById(R.id.iv_edit);
            actionButton = (FontButton) findViewById(R.id.btn_action);
            chatButton = (ImageView) findViewById(R.id.iv_chat);
            downloadButton = (ImageView) findViewById(R.id.iv_download);
            homeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    self.dismiss();
                }
            });
            // With isBg true the header background takes the bg colour and its icons and text take
            // the slider colour; otherwise the two swap. In both branches the stage-history icon
            // and the expense title get the opposite colour from the header icons. Every config
            // colour must be a string Color.parseColor accepts, such as "#RRGGBB", or it throws
            // IllegalArgumentException.
            if (app.getConfig().getUi().isBg()){
                AppUtils.applyBackground(app.getConfig().getUi().getColors().getHeader().getBg() ,layout);
                homeBtn.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
                chatButton.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
                downloadButton.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
                AppUtils.applyTextColor(app.getConfig().getUi().getColors().getHeader().getSlider() , header_title);
                editButton.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
                header_title.setTextColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
                stageHistoryButton.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
                statusView.setTextColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
                amountFooterView.setTextColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
                dateFooterView.setTextColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
                titleView.setTextColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            }
            else {
                AppUtils.applyBackground(app.getConfig().getUi().getColors().getHeader().getSlider() ,layout);
                homeBtn.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
                AppUtils.applyTextColor(app.getConfig().getUi().getColors().getHeader().getBg() , header_title);
                stageHistoryButton.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
                chatButton.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
                downloadButton.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
                statusView.setTextColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
                amountFooterView.setTextColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
                dateFooterView.setTextColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
                editButton.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
                header_title.setTextColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
                titleView.setTextColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            }
            // Code 0 reads its expense id from requestParams, so the id must be stored under key 0
            // before onProgress(0) sends the fetch.
            requestParams.put(0, expenseId);
            onProgress(0);
            chatButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showCommentDialog();
                }
            });
            // Taps do nothing until a load has put at least one entry into auditHistories;
            // populateDetails also hides the button in that case.
            stageHistoryButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    if(auditHistories!=null && auditHistories.size()>0)
                        showStageHistoryDialog();
                }
            });
        } else {
            self.dismiss();
        }
    }

    /**
     * This method is used to show the comment dialog
     */
    private void showCommentDialog() {
        // The comment dialog is built once and reused, and a tap while it is already showing is
        // ignored. After a successful post onResponse sets it to null, so the next open creates a
        // new Dialog.
        if(commentDialog != null && commentDialog.isShowing()) {
            return;
        }
        if (commentDialog == null) {
            commentDialog = new Dialog(activity);
            commentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        // Setting the content on every open replaces the views of any earlier show, so the comment
        // field starts empty and the listeners below bind to the fresh views.
        commentDialog.setContentView(R.layout.dialog_expense_comment);
        // show the dialog
        commentDialog.show();
        // The size is changed after show(), and the current window attributes are copied first so
        // that only width and height change.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = commentDialog.getWindow();
        lp.copyFrom(window.getAttributes());
        //This makes the dialog take up the full width
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        LinearLayout ll_cancel = (LinearLayout)commentDialog.findViewById(R.id.ll_cancel);
        LinearLayout ll_submit = (LinearLayout)commentDialog.findViewById(R.id.ll_submit);
        FontTextView tv_cancel = (FontTextView)commentDialog.findViewById(R.id.tv_cancel);
        FontTextView tv_submit = (FontTextView)commentDialog.findViewById(R.id.tv_submit);
        // color keeps the same colour used for the button backgrounds, so the label colour can
        // follow its brightness: white text on a dark colour, black on a light one.
        String color = null;
        FontEditTextView commentEdit = (FontEditTextView)commentDialog.findViewById(R.id.et_comment);
        if(app.getConfig().getUi().isBg()){
            color =app.getConfig().getUi().getColors().getHeader().getBg();
            commentEdit.setBackground(AppUtils.createRoundedBackground(app.getConfig().getUi().getColors().getHeader().getBg()));
            ll_submit.setBackground(AppUtils.createSolidBackground(app.getConfig().getUi().getColors().getHeader().getBg()));
            ll_cancel.setBackground(AppUtils.createSolidBackground(app.getConfig().getUi().getColors().getHeader().getBg()));
        }else {
            color =app.getConfig().getUi().getColors().getHeader().getSlider();
            ll_submit.setBackground(AppUtils.createSolidBackground(app.getConfig().getUi().getColors().getHeader().getSlider()));
            ll_cancel.setBackground(AppUtils.createSolidBackground(app.getConfig().getUi().getColors().getHeader().getSlider()));
            commentEdit.setBackground(AppUtils.createRoundedBackground(app.getConfig().getUi().getColors().getHeader().getSlider()));
        }
        if(AppUtils.isDarkColor(Color.parseColor(color))){
            tv_cancel.setTextColor(Color.WHITE);
            tv_submit.setTextColor(Color.WHITE);
        }else{
            tv_cancel.setTextColor(Color.BLACK);
            tv_submit.setTextColor(Color.BLACK);
        }
        ll_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                commentDialog.dismiss();
            }
        });
        ll_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty comment only shows a toast and sends nothing. Otherwise the text goes
                // into an ExpenseRequest under key 1, which onProgress(1) sends with this
                // expense's id. Text of only spaces still counts as non-empty, because isEmpty
                // does not trim.
                if(!commentEdit.getText().toString().isEmpty()) {
                    ExpenseRequest expenseRequest = new ExpenseRequest();
                    expenseRequest.setComment(commentEdit.getText().toString());
                    requestParams.put(1 , expenseRequest);
                    onProgress(1);
                }
                else
                {
                    ToastHelper.getInstance(activity).showWithDuration (AppUtils.translate(activity,activity.getResources().getString(R.string.enter_comment)), Toast.LENGTH_SHORT);
                }
            }
        });
    }
    /**
     * This method is used to show the stage history
     */
    private void showStageHistoryDialog() {
        // Built once, like the comment dialog, but never set back to null, so this one Dialog is
        // reused for the life of the detail dialog.
        if(stageHistoryDialog != null && stageHistoryDialog.isShowing())
            return;
        if (stageHistoryDialog == null) {
            stageHistoryDialog = new Dialog(activity);
            stageHistoryDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        // The content is set again on each open, and addAuditHistory clears the container first,
        // so the rows always match the latest loaded auditHistories.
        stageHistoryDialog.setContentView(R.layout.stage_history_view);
        // show the dialog
        stageHistoryDialog.show();
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = stageHistoryDialog.getWindow();
        lp.copyFrom(window.getAttributes());
        //This makes the dialog take up the full width
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        ImageView backImg = (ImageView)stageHistoryDialog.findViewById(R.id.iv_back);
        FontBoldTextView tv_title = (FontBoldTextView)stageHistoryDialog.findViewById(R.id.tv_title);
        tv_title.setText(AppUtils.translate(activity , activity.getResources().getString(R.string.stage_history)));
        LinearLayout ll_stage = (LinearLayout)stageHistoryDialog.findViewById(R.id.ll_stages);
        FontEditTextView commentEdit = (FontEditTextView)stageHistoryDialog.findViewById(R.id.et_comment);
        View view = stageHistoryDialog.findViewById(R.id.view_divider);
        // The back icon, title and divider take the bg colour when isBg is set, and the slider
        // colour otherwise.
        if(app.getConfig().getUi().isBg()){
            backImg.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            tv_title.setTextColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            view.setBackgroundColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
        }
        else {
            backImg.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            tv_title.setTextColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            view.setBackgroundColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
        }
        addAuditHistory(ll_stage);
        backImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stageHistoryDialog.dismiss();
            }
        });
    }
    /**
     * This method is used to show the expense timeline
     *
     * @param timelineList - The timeline list
     */
    private void showTimeline(List<Timeline> timelineList) {
        // Clearing first makes a reload replace the rows instead of appending to them. A null or
        // empty list hides the whole timeline section.
        timelineContainer.removeAllViews();
        if (timelineList != null && timelineList.size() > 0) {
            // timeline layout visible
            timelineLayout.setVisibility(View.VISIBLE);
            // count is the 1-based position of the row, and only the last row hides its connector
            // line. With three entries, rows 1 and 2 show the line and row 3 hides it.
            int count = 1;
            for (Timeline timeline : timelineList) {
                View view = LayoutInflater.from(activity).inflate(R.layout.order_timeline_view, null);
                TextView dateTv = (FontTextView) view.findViewById(R.id.tv_date);
                TextView statusTv = (FontTextView) view.findViewById(R.id.tv_status);
                View viewLine = view.findViewById(R.id.view_line);
                if (timelineList.size() == count) {
                    viewLine.setVisibility(View.GONE);
                } else {
                    viewLine.setVisibility(View.VISIBLE);
                }
                dateTv.setText(timeline.getTime());
                // A null stage leaves whatever text the inflated layout has.
                if (timeline.getStage() != null) {
                    statusTv.setText(timeline.getStage());
                }
                count++;
                timelineContainer.addView(view);
            }
        } else {
            // timeline layout hidden
            timelineLayout.setVisibility(View.GONE);
        }
    }


    /**
     * The constructor's context, cast, so the context must be a BaseActivity. It is used for
     * inflating, translating, permission checks and opening the edit dialog.
     */
    private BaseActivity activity;
    /**
     * Null until the first successful code 0 response. The code 2 request reads the action URL and
     * param from it.
     */
    private EmpExpenseGetResponse expenseResponse = null;
    private LinearLayout detailsContainer;
    private ScrollView scrollContainer;
    private String expenseId;
    private FormFieldRenderer viewBuilder;
    private ImageView editButton , stageHistoryButton , chatButton , downloadButton;
    private Dialog commentDialog , stageHistoryDialog;
    private FontBoldTextView categoryView ;
    private FontBoldTextView groupView ,titleView ,amountLabelView;
    private FontBoldTextView amountView;
    private FontBoldTextView dateView;
    private FontTextView dateFooterView;
    private FontTextView statusView;
    private FontTextView amountFooterView;
    private ProgressBar loader;

    private LinearLayout statusContainer ,timelineContainer;
    private RelativeLayout timelineLayout;
    private FontTextView descriptionView;
    /**
     * Gives the anonymous listeners and callbacks a reference to the dialog, since this inside
     * them means the listener.
     */
    private ExpenseDetailDialog2 self = this;
    /**
     * Footer date pattern with a fixed English locale; the header date uses
     * DateFormats.dateTimeFormat instead.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
    private TrackApplication app;
    /**
     * Payload for each request code, read back and cast by onProgress: key 0 holds the expense id
     * String and key 1 an ExpenseRequest. Code 2 takes nothing from here. A value of the wrong
     * type under a key fails the cast.
     */
    private Map<Integer, Object> requestParams = new HashMap<>();
    private FontButton actionButton;
    /**
     * Audit entries of the latest loaded expense. It is never null; populateDetails clears and
     * refills it, and the stage-history dialog renders it.
     */
    private List<AuditHistory> auditHistories = new ArrayList<>();
    /**
     * This is constructor
     * @param context - The context
     * @param expenseId - Expense id
     */
    public ExpenseDetailDialog2(Context context, String expenseId) {
        super(context, true);
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        activity = (BaseActivity) context;
        app = (TrackApplication) activity.getApplication();
        this.expenseId = expenseId;
        this.viewBuilder = new FormFieldRenderer(activity);
    }
    /**
     * Called from onResponse for code 0 only, after it has checked that getData() is not null. It
     * rebuilds every part of the screen from that Expense, so a reload fully refreshes it.
     */
    private void populateDetails() {
        final Expense expense = this.expenseResponse.getData();
        // show all the data to user
        scrollContainer.setVisibility(View.VISIBLE);
        // Populate status color and details
        AppUtils.applyBackground(expense.getStatusColor(), statusContainer);
        titleView.setText(expense.getTitle());
        categoryView.setText(expense.getFormTitle());
        // The action button appears only when the server sends an action with a label. A tap sends
        // code 2, which calls the action's own API URL with its param.
        if(expense.getActionbtn()!=null && expense.getActionbtn().getLable()!=null)
        {
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setText(expense.getActionbtn().getLable());
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onProgress(2);
                }
            });
        }
        else
            actionButton.setVisibility(View.GONE);

        if(expense.getAmountLabel()!=null)
            amountLabelView.setText(expense.getAmountLabel());

        // The amount is the claimed value followed by a space and the currency when one is
        // present: claimed 250 with currency EUR gives "250 EUR", and without a currency just
        // "250".
        amountView.setText(expense.getClaimed() +(expense.getCurrency() != null ? " " + expense.getCurrency() : ""));
       // There is no else branch here, so the group row keeps the visibility set in the layout
       // unless a group is present.
       if(expense.getGroup()!=null) {
           groupView.setText(expense.getGroup());
          findViewById(R.id.ll_group).setVisibility(View.VISIBLE);
       }
        descriptionView.setText(expense.getDesc());
        // The same date string is parsed twice: once for the date-time shown near the title and
        // once for the dd-MM-yyyy footer.
        Calendar cal1 = AppUtils.parseDate(expense.getDate());
        dateView.setText(DateFormats.dateTimeFormat.format(cal1.getTime()));
        statusView.setText(expense.getStatus());
        // For approved expenses the approved value is shown on its own when it is present.
        // Otherwise the claimed amount is shown with the currency when it is present.
        if (expense.getStatus().equalsIgnoreCase("APPROVED")) {
            // Status "approved" in any letter case with approved "200" shows "200", with no
            // currency added; if approved is null it falls back to a claimed value like "250 EUR".
            amountFooterView.setText(expense.getApproved() != null ? expense.getApproved(): expense.getClaimed() + (expense.getCurrency() != null ? " " + expense.getCurrency() : ""));
        } else {
            amountFooterView.setText(expense.getClaimed() + (expense.getCurrency() != null ? " " + expense.getCurrency() : ""));
        }
        Calendar cal = AppUtils.parseDate(expense.getDate());
        dateFooterView.setText(dateFormat.format(cal.getTime()));
        // if edit is true then enable edit button
        if (expense.isEdit() && AppUtils.checkPermission(activity, activity.getResources().getString(R.string.expense_update)) == 0) {
            // Both the server's edit flag and a checkPermission result of 0 for the expense update
            // permission are needed for the button to show.
            editButton.setVisibility(View.VISIBLE);
        } else {
            // hide edit button
            editButton.setVisibility(View.GONE);
        }
        // The listener is set whether or not the button is visible. It passes this Expense to the
        // activity's expense dialog and then closes this one.
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.showExpenseDialog(expense);
                self.dismiss();
            }
        });
        // Adding comments is offered only when checkPermission returns 0 for the comment-add
        // permission.
        if(AppUtils.checkPermission(activity, activity.getResources().getString(R.string.expense_comment_add)) == 0)
            chatButton.setVisibility(View.VISIBLE);
        else
            chatButton.setVisibility(View.GONE);

        showTimeline(expense.getTimeline());

        // Add details to the view
        detailsContainer.removeAllViews();
        // The form fields are added first and addComments then appends to the same container, so
        // comments appear below the fields. The removeAllViews before this stops a reload from
        // adding everything twice.
        detailsContainer.addView(viewBuilder.buildViewWithoutKey(expense.getData(), false, null, null, null));
        addComments(expense.getComment(),detailsContainer);
        // The list is cleared before refilling, so entries from an earlier load never remain, and
        // the button's visibility follows whether any entries arrived.
        auditHistories.clear();
        if(expense.getAuditHistory()!=null && expense.getAuditHistory().size()>0) {
            auditHistories.addAll(expense.getAuditHistory());
            stageHistoryButton.setVisibility(View.VISIBLE);
        }
        else
            stageHistoryButton.setVisibility(View.GONE);

        downloadButton.setVisibility(View.VISIBLE);
        // The download URL comes from the config map under its key, with expense_id added as a
        // query parameter. With storage permission a loader shows while the file downloads, and
        // the callback saves it as a pdf and hides the loader. Without it, permissions are
        // requested with request code 1 and nothing downloads on this tap.
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ApiURL apiURL = ((TrackApplication)self.getContext().getApplicationContext()).getConfig().getUrls()
                        .get("manager/expense/download");
                if (CommonUtils.hasStoragePermission(activity)) {
                    AppUtils.showLoader("Downloading....", true, activity);
                    AppUtils.downloadFile(self, app.getEmployee(), activity, (success, message) -> {
                        CommonUtils.saveAndOpenFile(success, message, "pdf", activity);
                        AppUtils.hideLoader(activity);
                    }, apiURL, apiURL.getUrl() + "?expense_id=" + expense.getId());
                } else {
                    ActivityCompat.requestPermissions(activity, CommonUtils.getCameraPermissions(), 1);
                }
            }
        });
    }
    /**
     * The loader is hidden first for every reply, and each case acts only when
     * AppUtils.handleResponse returns true.
     */
    @Override
    public void onResponse(GenericResponse response, RequestInfo _requestInfo, int requestCode) {
        loader.setVisibility(View.GONE);
        switch (requestCode) {
            case 0:
                // if response is success, populate the details
                if (AppUtils.handleResponse(self, this, _requestInfo, response, activity, false, requestCode) == true) {
                    // The code 0 reply is cast to EmpExpenseGetResponse. A reply with no expense
                    // data closes the dialog instead of showing an empty screen.
                    expenseResponse = (EmpExpenseGetResponse) response;
                    if (expenseResponse.getData() != null) {
                        populateDetails();
                    } else {
                        self.dismiss();
                    }
                }
                break;
            case 1:
                if (AppUtils.handleResponse(self, this, _requestInfo, response, activity, true, requestCode) == true) {
                    if (response != null && response.isS()) {
                        // Closing and dropping the comment dialog makes the next open build a new
                        // one. The id is then stored under key 0 again and reloaded so the new
                        // comment appears.
                        if (commentDialog != null && commentDialog.isShowing()) {
                            commentDialog.dismiss();
                            commentDialog = null;
                        }
                        requestParams.put(0, expenseId);
                        onProgress(0);
                    }
                }
                break;
            case 2:
                if (AppUtils.handleResponse(self, this, _requestInfo, response, activity, true, requestCode) == true) {
                    // Key 0 still holds the id stored in onCreate, so the reload after the action
                    // needs no new payload.
                    if (response != null && response.isS()) {
                        onProgress(0);
                    }
                }
        }
    }

    /**
     * Shows the loader, which onResponse hides, and sends the request for the code. Code 2 reads
     * expenseResponse, which is set once a load succeeds; the action button that sends code 2 is
     * wired only in populateDetails.
     */
    @Override
    public void onProgress(int requestCode) {
        loader.setVisibility(View.VISIBLE);
        switch (requestCode) {
            case 0:
                ApiCaller.getInstance().getExpense(this, (String) requestParams.get(requestCode), app.getEmployee(), requestCode);
                break;
            case 1:
                ApiCaller.getInstance().updateExpense(this, (ExpenseRequest) requestParams.get(requestCode), expenseId, app.getEmployee(), requestCode);
                break;
            case 2:
                ApiCaller.getInstance().submitExpense(this,app.getEmployee(),expenseResponse.getData().getActionbtn().getApiUrl(),expenseResponse.getData().getActionbtn().getParam(),requestCode);
                break;
        }
    }

    /**
     * Empty: this dialog does nothing on these UploadView start and stop callbacks.
     */
    @Override
    public void onStart2() {

    }

    @Override
    public void onStop2() {

    }

    /**
     * Empty: a retry for any code does nothing here.
     */
    @Override
    public void onRetry(int requestCode) {

    }

    /**
     * Always reports ready, so callers never wait on this dialog.
     */
    @Override
    public boolean isReady() {
        return true;
    }

    /**
     * This method is used to add comments to the UI
     *
     * @param comments - Comments
     * @param infoLayout - The layout
     */
    private void addComments(List<ExpenseComment> comments, LinearLayout infoLayout) {
        // Appends one bubble per comment and never clears infoLayout; populateDetails clears it
        // before calling. Left comments sit on the left with a 50 px right margin, and others sit
        // on the right with a 50 px left margin; both get a 20 px top margin.
        for (ExpenseComment comment : comments) {
            View view = LayoutInflater.from(activity).inflate(R.layout.item_comment, null);
            LinearLayout ll_reff_inner_box = (LinearLayout)view.findViewById(R.id.ll_reff_inner_box);
            FontTextView tv_comment_date = (FontTextView)view.findViewById(R.id.tv_comment_time);
            FontBoldTextView tv_comment_desc = (FontBoldTextView) view.findViewById(R.id.tv_comment_desc);
            LinearLayout ll_reff_outer_box = (LinearLayout)view.findViewById(R.id.ll_reff_outer_box);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            if(comment.isLeft()){
                params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
                params.rightMargin = 50;
                params.topMargin = 20;
            }
            else {
                params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                params.leftMargin = 50;
                params.topMargin = 20;
            }
            ll_reff_outer_box.setLayoutParams(params);
            // The time line is the author, two spaces, then getDateTime read as epoch milliseconds
            // and formatted with TrackApplication.displayDateFormat.
            tv_comment_date.setText(comment.getAuthor()+"  "+TrackApplication.displayDateFormat.format(new Date(comment.getDateTime())));
            tv_comment_desc.setText(comment.getMessage());
            // Text colour, background colour and size come from each comment when set; when one is
            // null the layout's default is kept.
            if(comment.getTc()!=null){
                tv_comment_desc.setTextColor(Color.parseColor(comment.getTc()));
                tv_comment_date.setTextColor(Color.parseColor(comment.getTc()));
            }
            if(comment.getBc()!=null)
                ll_reff_inner_box.setBackgroundColor(Color.parseColor(comment.getBc()));
            if(comment.getTs()!=null) {
                // The time text is two units smaller than the message: ts 14 gives a time size of
                // 12 sp and a message size of 14 sp, since setTextSize(float) uses sp.
                tv_comment_date.setTextSize(comment.getTs() - 2);
                tv_comment_desc.setTextSize(comment.getTs());
            }

            infoLayout.addView(view);
        }
        // The scroll is posted so it runs after the new views are laid out, which brings the
        // newest comment into view.
        scrollContainer.post(new Runnable()
        {
            public void run()
            {
                scrollContainer.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }
    /**
     * This method is used to add audit history
     *
     * @param infoLayout - The layout
     */
    private void addAuditHistory(LinearLayout infoLayout) {
        // Clears the rows and hides the layout when there are no entries, so an empty list leaves
        // nothing visible.
        infoLayout.removeAllViews();
        if(auditHistories!=null && auditHistories.size()>0) {
            infoLayout.setVisibility(View.VISIBLE);
            for (AuditHistory auditHistory : auditHistories) {
                View view = LayoutInflater.from(activity).inflate(R.layout.stages_item, null);
                FontBoldTextView tv_stage = (FontBoldTextView)view.findViewById(R.id.tv_stage);
                FontTextView tv_remark = (FontTextView)view.findViewById(R.id.tv_remark);
                FontTextView tv_created_by = (FontTextView)view.findViewById(R.id.tv_created_by);
                FontTextView tv_time = (FontTextView)view.findViewById(R.id.tv_time);
                View view_line_top = view.findViewById(R.id.view_line_top);
                View view_line_bottom = view.findViewById(R.id.view_line_bottom);
                ImageView iv_circle = (ImageView)view.findViewById(R.id.iv_circle);
                ImageView iv_time = (ImageView)view.findViewById(R.id.iv_time);
                tv_stage.setText(auditHistory.getStage());
                if(auditHistory.getRemarks()!=null)
                    tv_remark.setText(" ("+auditHistory.getRemarks()+")");
                // Shows the translated "updated by" label, " : ", the creator's name and then the
                // creator in parentheses.
                tv_created_by.setText(AppUtils.translate(activity ,activity.getResources().getString(R.string.updated_by))+" : "+auditHistory.getCreatorName()+" ("+auditHistory.getCreator()+")");
                Calendar cal = AppUtils.parseDate(auditHistory.getTime());
                // A new formatter is made for each row, using dd-MM-yyyy HH:mm and the device's
                // default locale, unlike the footer formatter's fixed English locale.
                SimpleDateFormat newDateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm");
                tv_time.setText(newDateFormat.format(cal.getTime()));
                // The connector lines, stage text, dot and clock icon use the same colour as the
                // stage-history header: bg when isBg is set, slider otherwise.
                if(app.getConfig().getUi().isBg()){
                    view_line_top.setBackgroundColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
                    view_line_bottom.setBackgroundColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
                    tv_stage.setTextColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
                    iv_circle.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
                    iv_time.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
                }
                else{
                    view_line_top.setBackgroundColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
                    view_line_bottom.setBackgroundColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
                    iv_circle.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
                    iv_time.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
                    tv_stage.setTextColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
                }

                infoLayout.addView(view);
            }
        }
        else
            infoLayout.setVisibility(View.GONE);
    }
}
