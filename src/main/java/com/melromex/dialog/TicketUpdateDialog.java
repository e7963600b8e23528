/*
 * Shows one ticket in a full-screen dialog and lets the user edit its form, move it to another
 * stage (with an OTP when the stage needs one) and add notes. Every server call starts in
 * onProgress with a stage number from 0 to 5, and ApiCaller hands the result to onResponse with
 * the same number, which picks the follow-up. Stage 0 loads the ticket for bindTicket, 4 loads the
 * stage list, 5 requests an OTP, 1 sends a stage change, 2 sends a note and 3 sends the edited
 * form. The inputs for a request are parked in fields by the two sub-dialogs or by
 * onFollowUpLocated just before the matching onProgress call reads them. After a stage change or a
 * note succeeds, the ticket is fetched again with stage 0 so the page shows the new timeline and
 * notes.
 */
package com.melromex.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.melromex.BaseActivity;
import com.melromex.CustomerDetailActivity;
import com.melromex.callbacks.FollowUpLocationCallback;
import com.melromex.commons.AppUtils;
import com.melromex.commons.RequestInfo;
import com.melromex.commons.SharedFlags;
import com.melromex.commons.TrackApplication;
import com.melromex.helper.FormFieldRenderer;
import com.melromex.model.ExpenseComment;
import com.melromex.model.FollowUp;
import com.melromex.model.KeyValueModel;
import com.melromex.model.Notes;
import com.melromex.model.Timeline;
import com.melromex.network.ApiCaller;
import com.melromex.network.listener.UploadView;
import com.melromex.request.TicketRequest;
import com.melromex.response.GenericResponse;
import com.melromex.response.StageGetResponse;
import com.melromex.response.TicketGetResponse;
import com.melromex.trackwick.R;
import com.melromex.views.FontBoldTextView;
import com.melromex.views.FontButton;
import com.melromex.views.FontEditTextView;
import com.melromex.views.FontLightTextView;
import com.melromex.views.FontTextView;
import com.melromex.views.ToastHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Acts as its own click listener for the header and buttons, as the UploadView that ApiCaller
 * reports back to, and as the FollowUpLocationCallback whose onFollowUpLocated turns the edited
 * form values into an update request.
 */
public class TicketUpdateDialog extends FullScreenDialog implements View.OnClickListener, UploadView, FollowUpLocationCallback {
    /**
     * Reference passed to ApiCaller, AppUtils and the form renderer as the dialog and listener; it
     * is set to null after the form update succeeds and the dialog is dismissed.
     */
    private TicketUpdateDialog self = this;
    private RelativeLayout typeDetailsTop, custDetailsTop, containerLayout;
    private LinearLayout formDetailsLayout, topDetailsLayout, timelineLayout, commentsLayout, custDetailsLayout, stageContainer;
    private RelativeLayout timelineBox;
    /**
     * loader covers the ticket fetch on the page, while stageLoader lives inside the status dialog
     * and is bound again each time that dialog opens.
     */
    private ProgressBar loader, stageLoader;
    private TrackApplication app;
    private ScrollView scrollView;
    private FormFieldRenderer ticketHelper;
    private FontButton actionButton, updateButton;
    private String ticketId;
    private FontTextView summaryText;
    private ImageView notesIcon, closeIcon;
    private FontBoldTextView identifierText;
    /**
     * Request inputs held between the UI and onProgress: serviceFormId comes from the loaded
     * ticket, remark and otp from the status dialog, and selectedStageKey from the chosen spinner
     * row.
     */
    private String serviceFormId, remark, otp, selectedStageKey;
    private FontTextView errorText;
    /**
     * stageOptions holds the stages from the server and stageLabels the spinner rows; row 0 of
     * stageLabels is the select-stage prompt, so row i maps to stageOptions.get(i - 1).
     */
    private List<KeyValueModel> stageOptions = new ArrayList<KeyValueModel>();
    private List<String> stageLabels = new ArrayList<String>();
    private StatusSpinnerAdapter statusAdapter;
    /**
     * Built in onFollowUpLocated and read by onProgress(3).
     */
    private TicketRequest ticketRequest;
    /**
     * Both sub-dialogs are created lazily and set to null after a successful submit, so the next
     * open starts from a new Dialog.
     */
    private Dialog statusDialog, commentDialog;
    /**
     * Note typed in the notes dialog, held here until onProgress(2) sends it.
     */
    private Notes notes;
    private FontLightTextView stageErrorText;
    private FragmentActivity activity;

    /**
     * The context must be a FragmentActivity whose Application is a TrackApplication, since both
     * are cast here and any other type throws ClassCastException. The no-title feature is
     * requested here because Android requires window features to be requested before any content
     * is set in onCreate.
     */
    public TicketUpdateDialog(Context context, String ticketId) {
        super(context, true);
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        this.activity = (FragmentActivity) context;
        app = (TrackApplication) activity.getApplication();
        this.ticketId = ticketId;
        // The renderer builds the form views in bindTicket and later validates, submits and
        // serializes their values.
        ticketHelper = new FormFieldRenderer(activity);
    }


    /**
     * Closes the host's own progress indicator; each host type has its own method for this, and
     * for any other host nothing happens.
     */
    private void hideLoading() {
        if (activity instanceof BaseActivity) {
            BaseActivity activity2 = (BaseActivity) activity;
            activity2.dismissUploadDialog();
        } else if (activity instanceof CustomerDetailActivity) {
            CustomerDetailActivity activity2 = (CustomerDetailActivity) activity;
            activity2.hideLoading();
        }

    }

    /**
     * Opens the notes editor unless it is already showing. The layout is set again on each open,
     * so the text field starts empty and the listeners are bound to the new views. A note is sent
     * through onProgress(2), and onResponse closes this dialog only when that request succeeds.
     */
    private void showNotesDialog() {
        if (commentDialog != null && commentDialog.isShowing()) {

        } else {
            if (commentDialog == null) {
                commentDialog = new Dialog(activity);
                commentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            }
            commentDialog.setContentView(R.layout.dialog_expense_comment);
            commentDialog.show();
            // Copies the window's current attributes and widens them to the full screen width,
            // while the height follows the content.
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            Window window = commentDialog.getWindow();
            layoutParams.copyFrom(window.getAttributes());
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(layoutParams);
            LinearLayout cancelLayout = (LinearLayout) commentDialog.findViewById(R.id.ll_cancel);
            LinearLayout submitLayout = (LinearLayout) commentDialog.findViewById(R.id.ll_submit);
            TextView cancelTextView = (FontTextView) commentDialog.findViewById(R.id.tv_cancel);
            TextView submitTextView = (FontTextView) commentDialog.findViewById(R.id.tv_submit);
            TextView heading = (FontTextView) commentDialog.findViewById(R.id.tv_comments);
            heading.setText(AppUtils.getLabel(activity, activity.getResources().getString(R.string.notes)));

            final FontEditTextView commentEdittext = (FontEditTextView) commentDialog.findViewById(R.id.et_comment);
            commentEdittext.setHint(AppUtils.getLabel(activity, activity.getResources().getString(R.string.enter_notes)));
            String textColor;
            // The theme flag decides which header colour is the accent: with isBg the header
            // background colour borders the field and fills both buttons, otherwise the slider
            // colour does.
            if (app.getConfig().getUi().isBg()) {
                textColor = app.getConfig().getUi().getColors().getHeader().getBg();
                commentEdittext.setBackground(AppUtils.getBorderDrawable(app.getConfig().getUi().getColors().getHeader().getBg()));
                submitLayout.setBackground(AppUtils.getRoundedDrawable(app.getConfig().getUi().getColors().getHeader().getBg()));
                cancelLayout.setBackground(AppUtils.getRoundedDrawable(app.getConfig().getUi().getColors().getHeader().getBg()));

            } else {
                textColor = app.getConfig().getUi().getColors().getHeader().getSlider();
                submitLayout.setBackground(AppUtils.getRoundedDrawable(app.getConfig().getUi().getColors().getHeader().getSlider()));
                cancelLayout.setBackground(AppUtils.getRoundedDrawable(app.getConfig().getUi().getColors().getHeader().getSlider()));
                commentEdittext.setBackground(AppUtils.getBorderDrawable(app.getConfig().getUi().getColors().getHeader().getSlider()));
            }
            // Button text turns white on a dark accent and black on a light one so it stays
            // readable; Color.parseColor throws IllegalArgumentException if the configured string
            // is not a colour.
            if (AppUtils.isDarkColor(Color.parseColor(textColor))) {
                cancelTextView.setTextColor(Color.WHITE);
                submitTextView.setTextColor(Color.WHITE);
            } else {
                cancelTextView.setTextColor(Color.BLACK);
                submitTextView.setTextColor(Color.BLACK);
            }


            cancelLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    commentDialog.dismiss();
                }
            });

            submitLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // An empty field is rejected with a toast and nothing is sent; text of only
                    // spaces is not empty and is sent as a note.
                    if (!commentEdittext.getText().toString().isEmpty()) {
                        notes = new Notes();
                        notes.setNotes(commentEdittext.getText().toString());
                        onProgress(2);

                    } else {
                        ToastHelper.getInstance(activity).showWithDuration(AppUtils.getLabel(activity, activity.getResources().getString(R.string.pl_enter_note)), Toast.LENGTH_SHORT);
                    }

                }
            });

        }
    }

    /**
     * Opens the stage-change dialog and starts loading this ticket's stages with onProgress(4);
     * until that response arrives the spinner holds only the prompt row. Both lists are cleared
     * first, so stages from an earlier open are dropped.
     */
    private void showStatusDialog() {
        stageLabels.clear();
        stageOptions.clear();

        if (statusDialog != null && statusDialog.isShowing()) {

        } else {
            if (statusDialog == null) {
                statusDialog = new Dialog(activity);
                statusDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            }
            statusDialog.setContentView(R.layout.dialog_update_status);
            statusDialog.show();
            statusDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            final Spinner spnUpdateStatus = (Spinner) statusDialog.findViewById(R.id.spn_status);
            final LinearLayout otpGroup = (LinearLayout) statusDialog.findViewById(R.id.ll_reff_otp_grp);
            final FontEditTextView remarkEditText = (FontEditTextView) statusDialog.findViewById(R.id.et_comment);
            final FontEditTextView otpEditText = (FontEditTextView) statusDialog.findViewById(R.id.et_otp);
            final FontTextView otpTextView = (FontTextView) statusDialog.findViewById(R.id.tv_otp);
            final Button resentBtn = (FontButton) statusDialog.findViewById(R.id.btn_resent_otp);
            final TextView remarkTextView = (FontTextView) statusDialog.findViewById(R.id.tv_remark);

            // Kept in fields because the stage-list and OTP responses in onResponse toggle these
            // views after the dialog is built.
            stageContainer = (LinearLayout) statusDialog.findViewById(R.id.ll_stage_container);
            stageLoader = (ProgressBar) statusDialog.findViewById(R.id.pb_loader_stage);
            stageErrorText = (FontLightTextView) statusDialog.findViewById(R.id.tv_stage_error_msg);
            closeIcon = (ImageView) statusDialog.findViewById(R.id.iv_close);
            closeIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    statusDialog.dismiss();
                }
            });

            // The remark label is the remark text followed by the optional label in parentheses.
            remarkTextView.setText(AppUtils.getLabel(activity, activity.getResources().getString(R.string.remark))+" ("+ AppUtils.getLabel(activity, activity.getResources().getString(R.string.optional))+")");
            // Row 0 is always the prompt; stageOptions was just cleared, so the loop below adds
            // nothing on this path and the real rows arrive with the stage-list response.
            stageLabels.add(AppUtils.getLabel(activity, activity.getResources().getString(R.string.sl_stage)));
            if (stageOptions != null && stageOptions.size() > 0) {
                for (KeyValueModel option : stageOptions) {
                    stageLabels.add(option.getValue());
                }
            }

            // The adapter keeps a reference to stageLabels itself, so the stage-list handler can
            // refill that list and call notifyDataSetChanged without a new adapter. Mode 1 gives
            // the closed spinner its padding and arrow.
            statusAdapter = new StatusSpinnerAdapter(stageLabels, 1);
            spnUpdateStatus.setAdapter(statusAdapter);
            statusAdapter.notifyDataSetChanged();
            spnUpdateStatus.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
                    // Any OTP from an earlier pick is dropped. The OTP row is shown only when the
                    // chosen stage needs one; for example, position 2 checks
                    // stageOptions.get(1).isOtp(), and the prompt at position 0 never shows it.
                    otp = null;
                    boolean isOtp = (!stageOptions.isEmpty() && (position > 0)) ? stageOptions.get(position - 1).isOtp() : false;
                    if (isOtp) {
                        otpGroup.setVisibility(View.VISIBLE);
                        otpTextView.setVisibility(View.VISIBLE);
                        otpEditText.setText("");
                    } else {
                        otpGroup.setVisibility(View.GONE);
                        otpTextView.setVisibility(View.GONE);
                    }

                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            if (app.getConfig().getUi().isBg()) {
                spnUpdateStatus.setBackground(AppUtils.getBorderDrawable(app.getConfig().getUi().getColors().getHeader().getBg()));
                remarkEditText.setBackground(AppUtils.getBorderDrawable(app.getConfig().getUi().getColors().getHeader().getBg()));
                otpEditText.setBackground(AppUtils.getBorderDrawable(app.getConfig().getUi().getColors().getHeader().getBg()));
            } else {
                spnUpdateStatus.setBackground(AppUtils.getBorderDrawable(app.getConfig().getUi().getColors().getHeader().getSlider()));
                remarkEditText.setBackground(AppUtils.getBorderDrawable(app.getConfig().getUi().getColors().getHeader().getSlider()));
                otpEditText.setBackground(AppUtils.getBorderDrawable(app.getConfig().getUi().getColors().getHeader().getSlider()));
            }
            View btnYes = statusDialog.findViewById(R.id.btn_yes);
            btnYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Position 0 is the prompt, so a real stage must be picked before anything is
                    // sent; position p maps to stageOptions.get(p - 1).
                    if (spnUpdateStatus.getSelectedItemPosition() != 0) {
                        selectedStageKey = stageOptions.get(spnUpdateStatus.getSelectedItemPosition() - 1).getKey();
                        // A blank remark sends none, so an earlier submit's remark is not sent
                        // again. A blank OTP field leaves otp as it is, and otp is reset on each
                        // spinner selection.
                        remark = null;
                        if (remarkEditText.getText().toString().length() > 0) {
                            remark = remarkEditText.getText().toString();
                        }
                        if (otpEditText.getText().toString().length() > 0) {
                            otp = otpEditText.getText().toString();
                        }
                        // Sends the stage change; this dialog stays open until onResponse sees
                        // success.
                        onProgress(1);
                    } else {
                        ToastHelper.getInstance(activity).showWithDuration(AppUtils.getLabel(activity, activity.getResources().getString(R.string.pl_sl_stage)), Toast.LENGTH_SHORT);
                    }
                }
            });

            // Asks the server for an OTP for the chosen stage through onProgress(5), with the same
            // prompt check as submit. The field is emptied so the user types the newly sent code.
            resentBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (spnUpdateStatus.getSelectedItemPosition() != 0) {
                        selectedStageKey = stageOptions.get(spnUpdateStatus.getSelectedItemPosition() - 1).getKey();
                        otpEditText.setText("");
                        onProgress(5);
                    } else {
                        ToastHelper.getInstance(activity).showWithDuration(AppUtils.getLabel(activity, activity.getResources().getString(R.string.pl_sl_stage)), Toast.LENGTH_SHORT);
                    }
                }
            });

            View btnNo = statusDialog.findViewById(R.id.btn_no);
            // if button is clicked, close the custom dialog
            btnNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    statusDialog.dismiss();
                }
            });

            // The stage list is requested only after all views and listeners are in place, because
            // its response fills the adapter and toggles stageContainer, stageLoader and
            // closeIcon.
            onProgress(4);

        }
    }


    /**
     * btn_create submits the form only after a ticket has loaded (serviceFormId set) and the
     * renderer's validation passes; btn_action opens the stage dialog and iv_notes the notes
     * dialog.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnHome:
                dismiss();
                break;
            case R.id.btn_create:
                if (serviceFormId != null && ticketHelper != null && ticketHelper.validate()) {
                    hideLoading();
                    ticketHelper.submit();
                }

                break;
            case R.id.btn_action:
                showStatusDialog();

                break;
            case R.id.iv_notes:
                showNotesDialog();
                break;


            default:
                break;
        }
    }

    /**
     * Without a ticket id the dialog dismisses itself at once. Otherwise it binds the page views,
     * colours them from the app config and requests the ticket.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_tickit);
        if (ticketId != null) {
            View topView = findViewById(R.id.header_layout);
            TextView heading = (TextView) findViewById(R.id.tv_header_title);
            ImageView back = (ImageView) findViewById(R.id.btnHome);
            back.setOnClickListener(this);
            notesIcon = (ImageView) findViewById(R.id.iv_notes);
            notesIcon.setOnClickListener(this);
            heading.setText(AppUtils.getLabel(activity, activity.getResources().getString(R.string.update_ticket)));
            containerLayout = (RelativeLayout) findViewById(R.id.rl_container);
            actionButton = (FontButton) findViewById(R.id.btn_action);
            updateButton = (FontButton) findViewById(R.id.btn_create);
            actionButton.setOnClickListener(this);
            updateButton.setOnClickListener(this);
            updateButton.setText(AppUtils.getLabel(activity, activity.getResources().getString(R.string.update)));
            loader = (ProgressBar) findViewById(R.id.pb_loader);
            scrollView = (ScrollView) findViewById(R.id.sv_container);
            errorText = (FontTextView) findViewById(R.id.tv_task_dialog_error_msg);
            timelineBox = (RelativeLayout) findViewById(R.id.rl_timeline);
            timelineLayout = (LinearLayout) findViewById(R.id.ll_timeline);

            RelativeLayout timelineBoxText = (RelativeLayout) findViewById(R.id.rl_timeline_box);
            TextView timelineTextView = (FontTextView) findViewById(R.id.tv_timeline_heading);

            typeDetailsTop = (RelativeLayout) findViewById(R.id.rl_type_details_top);
            RelativeLayout typeDetailsBox = (RelativeLayout) findViewById(R.id.rl_type_details);
            formDetailsLayout = (LinearLayout) findViewById(R.id.ll_form_details);
            TextView typeTextView = (FontTextView) findViewById(R.id.tv_type_heading);

            commentsLayout = (LinearLayout) findViewById(R.id.ll_comments);

            RelativeLayout summaryBox = (RelativeLayout) findViewById(R.id.rl_summary_box);
            summaryText = (FontTextView) findViewById(R.id.et_summary);
            identifierText = (FontBoldTextView) findViewById(R.id.tv_identifier);
            topDetailsLayout = (LinearLayout) findViewById(R.id.ll_top_details_view);
            TextView summaryTextView = (FontTextView) findViewById(R.id.tv_summary_heading);

            custDetailsTop = (RelativeLayout) findViewById(R.id.rl_cust_details_top);
            RelativeLayout custDetailsBox = (RelativeLayout) findViewById(R.id.rl_cust_details);
            custDetailsLayout = (LinearLayout) findViewById(R.id.ll_cust_details);
            // The notes button is shown or hidden by the feature setting for adding ticket notes;
            // bindTicket applies the same setting again.
            notesIcon.setVisibility(AppUtils.getFeatureVisibility(activity, activity.getResources().getString(R.string.ticket_notes_add)));
            TextView cusTextView = (FontTextView) findViewById(R.id.tv_cust_heading);

            typeTextView.setText(AppUtils.getLabel(activity, activity.getResources().getString(R.string.ser_type_details)));
            // The isBg flag swaps the two header colours: with it the header is filled with the bg
            // colour while its icons and title use slider, and bg is the accent for borders and
            // headings. Without it the roles reverse.
            if (app.getConfig().getUi().isBg()) {
                back.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
                notesIcon.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));

                AppUtils.applyBackgroundColor(app.getConfig().getUi().getColors().getHeader().getBg(), topView);
                AppUtils.applyTextColor(app.getConfig().getUi().getColors().getHeader().getSlider(), heading);
                timelineBoxText.setBackground(AppUtils.getBorderDrawable(app.getConfig().getUi().getColors().getHeader().getBg()));
                summaryBox.setBackground(AppUtils.getBorderDrawable(app.getConfig().getUi().getColors().getHeader().getBg()));
                typeDetailsBox.setBackground(AppUtils.getBorderDrawable(app.getConfig().getUi().getColors().getHeader().getBg()));
                timelineTextView.setTextColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
                typeTextView.setTextColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
                summaryTextView.setTextColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
                identifierText.setTextColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
                custDetailsBox.setBackground(AppUtils.getBorderDrawable(app.getConfig().getUi().getColors().getHeader().getBg()));
                cusTextView.setTextColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));


            } else {
                back.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
                notesIcon.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
                AppUtils.applyBackgroundColor(app.getConfig().getUi().getColors().getHeader().getSlider(), topView);
                AppUtils.applyTextColor(app.getConfig().getUi().getColors().getHeader().getBg(), heading);
                timelineBoxText.setBackground(AppUtils.getBorderDrawable(app.getConfig().getUi().getColors().getHeader().getSlider()));
                typeDetailsBox.setBackground(AppUtils.getBorderDrawable(app.getConfig().getUi().getColors().getHeader().getSlider()));
                timelineTextView.setTextColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
                typeTextView.setTextColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
                summaryBox.setBackground(AppUtils.getBorderDrawable(app.getConfig().getUi().getColors().getHeader().getSlider()));
                summaryTextView.setTextColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
                identifierText.setTextColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
                custDetailsBox.setBackground(AppUtils.getBorderDrawable(app.getConfig().getUi().getColors().getHeader().getSlider()));
                cusTextView.setTextColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            }

            // Fetches the ticket; the reply arrives in onResponse case 0 and goes to bindTicket.
            onProgress(0);
        } else {
            dismiss();
        }
    }

    /**
     * Rebuilds the top key-value rows from the ticket info, one inflated row per entry in list
     * order. A non-empty list makes the timeline box visible; an empty or null list only clears
     * the rows and leaves the box as showTimeline set it.
     */
    private void showKeyValues(final List<KeyValueModel> keyValueModels) {
        topDetailsLayout.removeAllViews();

        if (keyValueModels != null && keyValueModels.size() > 0) {
            timelineBox.setVisibility(View.VISIBLE);
            for (final KeyValueModel keyValueModel : keyValueModels) {
                View view = LayoutInflater.from(activity).inflate(R.layout.ticket_top_view_item, null);
                TextView keyTextView = (FontTextView) view.findViewById(R.id.tv_key);
                TextView valueTextView = (FontTextView) view.findViewById(R.id.tv_value);
                keyTextView.setText(keyValueModel.getKey());
                valueTextView.setText(keyValueModel.getValue());
                topDetailsLayout.addView(view);
            }
        }

    }


    /**
     * Lists the timeline entries in order, each with its time and, when present, its stage. The
     * connector line is hidden on the last entry only: with three entries counter runs 1, 2, 3 and
     * only the third matches the list size. An empty or null list hides the whole timeline box.
     */
    private void showTimeline(final List<Timeline> timelineList) {
        timelineLayout.removeAllViews();

        if (timelineList != null && timelineList.size() > 0) {
            timelineBox.setVisibility(View.VISIBLE);
            int counter = 1;
            for (final Timeline timeline : timelineList) {
                View view = LayoutInflater.from(activity).inflate(R.layout.order_timeline_view, null);
                TextView dateTextView = (FontTextView) view.findViewById(R.id.tv_date);
                TextView statusTextView = (FontTextView) view.findViewById(R.id.tv_status);
                View lineView = view.findViewById(R.id.view_line);
                if (timelineList.size() == counter) {
                    lineView.setVisibility(View.GONE);
                } else {
                    lineView.setVisibility(View.VISIBLE);
                }
                dateTextView.setText(timeline.getTime());
                // A null stage leaves the status text as the inflated layout has it.
                if (timeline.getStage() != null) {
                    statusTextView.setText(timeline.getStage());
                }
                counter++;
                timelineLayout.addView(view);
            }
        } else {
            timelineBox.setVisibility(View.GONE);
        }

    }

    /**
     * Each reply first clears the global progress dialog, the page loader and the host's loader,
     * then branches on the stage number that onProgress passed to ApiCaller.
     */
    @Override
    public void onResponse(GenericResponse genericResponse, RequestInfo requestInfo, int stage) {
        AppUtils.hideProgressDialog(activity);
        loader.setVisibility(View.GONE);
        hideLoading();
        switch (stage) {
            case 0:
                // Case 0 uses checkResponse; on failure the server's ed message, when there is
                // one, is shown in the error text instead of the ticket.
                if (AppUtils.checkResponse(self, this, requestInfo, genericResponse, null, stage)) {
                    errorText.setVisibility(View.GONE);
                    bindTicket((TicketGetResponse) genericResponse);
                } else {

                    if (genericResponse != null && genericResponse.getEd() != null) {
                        errorText.setText(genericResponse.getEd());
                        errorText.setVisibility(View.VISIBLE);
                    }
                }
                break;
            case 3:
                // A successful form update closes this dialog. A BaseActivity host then shows its
                // service request screen, while a CustomerDetailActivity host only gets
                // SharedFlags.enabled set to true.
                if (AppUtils.handleResponse(self, this, requestInfo, genericResponse, null, true, stage) && genericResponse != null) {
                    if (self != null && self.isShowing()) {
                        self.dismiss();
                        self = null;
                    }

                    if (activity instanceof BaseActivity) {
                        BaseActivity activity2 = (BaseActivity) activity;
                        activity2.showServiceRequestFragment();
                    } else if (activity instanceof CustomerDetailActivity) {
                        SharedFlags.enabled = true;
                    }


                }
                break;
            case 5:
                // The OTP request only hides the stage loader here; handleResponse deals with the
                // result.
                stageLoader.setVisibility(View.GONE);
                AppUtils.handleResponse(self, this, requestInfo, genericResponse, null, true, stage);
                break;
            case 4:
                stageLoader.setVisibility(View.GONE);
                // A non-empty stage list shows the spinner container and hides the close icon. An
                // empty one hides the container and shows the no-stage message with the close
                // icon, so the user can still leave.
                if (AppUtils.handleResponse(self, this, requestInfo, genericResponse, null, true, stage)) {
                    final StageGetResponse stageResponse = (StageGetResponse) genericResponse;
                    // The options are replaced, and the labels after the prompt with them, so
                    // label index = option index + 1 holds even when a reopened dialog gets a
                    // second response.
                    stageOptions.clear();
                    if (stageLabels.size() > 1) {
                        stageLabels.subList(1, stageLabels.size()).clear();
                    }
                    if (stageResponse.getData() != null && stageResponse.getData().size() > 0) {
                        stageErrorText.setVisibility(View.INVISIBLE);
                        stageContainer.setVisibility(View.VISIBLE);
                        closeIcon.setVisibility(View.GONE);
                        stageOptions.addAll(stageResponse.getData());
                        for (KeyValueModel option : stageOptions) {
                            stageLabels.add(option.getValue());
                        }
                        statusAdapter.notifyDataSetChanged();
                    } else {
                        closeIcon.setVisibility(View.VISIBLE);
                        stageErrorText.setVisibility(View.VISIBLE);
                        stageContainer.setVisibility(View.INVISIBLE);
                        stageErrorText.setText(AppUtils.getLabel(activity, activity.getResources().getString(R.string.no_stage)));

                    }

                }

                break;
            case 1:
            case 2:
                // After a stage change or a note succeeds, both sub-dialogs are closed and
                // dropped, the ticket is reloaded to show the new timeline and notes, the shared
                // flag cleared in onProgress is set back, and the page scrolls to the bottom.
                if (AppUtils.handleResponse(self, this, requestInfo, genericResponse, null, true, stage) && genericResponse != null) {
                    if (commentDialog != null && commentDialog.isShowing()) {
                        commentDialog.dismiss();
                        commentDialog = null;
                    }
                    if (statusDialog != null && statusDialog.isShowing()) {
                        statusDialog.dismiss();
                        statusDialog = null;
                    }
                    onProgress(0);
                    SharedFlags.enabled = true;
                    // The scroll is posted to the view's queue, so it runs after this callback
                    // returns and not during it.
                    scrollView.post(new Runnable() {
                        public void run() {
                            scrollView.fullScroll(View.FOCUS_DOWN);
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    /**
     * Starts the request for a stage number and passes the same number on, so onResponse can tell
     * the replies apart. Each case reads request fields that must already be set: 1 needs
     * selectedStageKey, remark and otp, 2 needs notes, 3 needs ticketRequest and 5 needs
     * selectedStageKey.
     */
    @Override
    public void onProgress(int stage) {
        switch (stage) {
            case 0:
                loader.setVisibility(View.VISIBLE);
                ApiCaller.getInstance().getTicket(self, app.getEmployee(), ticketId, stage);
                break;
            case 1:
                // Stages 1, 2 and 3 set SharedFlags.enabled to false before sending; onResponse
                // sets it back to true after success for stages 1 and 2.
                SharedFlags.enabled = false;
                // A progress dialog with a loading label is shown until onResponse hides it.
                AppUtils.showProgressDialog(AppUtils.getLabel(activity, activity.getResources().getString(R.string.loading)), false, activity);
                ApiCaller.getInstance().updateTicketStage(self, app.getEmployee(), ticketId, selectedStageKey, remark, otp, stage);

                break;
            case 5:
                // OTP and stage-list requests use the small loader inside the status dialog, so
                // stageLoader must already be bound by showStatusDialog.
                stageLoader.setVisibility(View.VISIBLE);
                ApiCaller.getInstance().requestOtp(self, app.getEmployee(), ticketId, selectedStageKey, stage);
                break;
            case 2:
                SharedFlags.enabled = false;
                AppUtils.showProgressDialog(AppUtils.getLabel(activity, activity.getResources().getString(R.string.loading)), false, activity);
                ApiCaller.getInstance().sendTicketNotes(self, notes, app.getEmployee(), ticketId, stage);
                break;
            case 4:
                stageLoader.setVisibility(View.VISIBLE);
                ApiCaller.getInstance().getTicketStages(self, app.getEmployee(), ticketId, stage);
                break;
            case 3:
                SharedFlags.enabled = false;
                ApiCaller.getInstance().updateTicket(self, ticketRequest, app.getEmployee(), ticketId, stage);
                break;

            default:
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
    public void onRetry(int stage) {

    }

    /**
     * Fills the page from a loaded ticket, and hides the container when the response is null. Each
     * section's layout is emptied before views are added, so a reload after a stage change or a
     * note replaces the old views instead of adding to them.
     */
    private void bindTicket(TicketGetResponse ticketResponse) {
        if (ticketResponse != null) {
            // Stored for btn_create, which does not submit before a ticket is bound, and for the
            // request built in onFollowUpLocated.
            serviceFormId = ticketResponse.getServiceFormId();
            containerLayout.setVisibility(View.VISIBLE);
            notesIcon.setVisibility(AppUtils.getFeatureVisibility(activity, activity.getResources().getString(R.string.ticket_notes_add)));
            summaryText.setText(ticketResponse.getTitle());
            // The summary cannot be edited, but its scrolling movement method still lets long
            // titles scroll.
            summaryText.setEnabled(false);
            summaryText.setMovementMethod(new ScrollingMovementMethod());
            identifierText.setText(ticketResponse.getIden());

            showTimeline(ticketResponse.getTimeline());

            custDetailsLayout.removeAllViews();

            // Customer data is rendered read-only and its section shows only when there is data;
            // the form section below is editable only when the ticket's edit flag is set.
            if (ticketResponse.getEmpCustData() != null && !ticketResponse.getEmpCustData().isEmpty()) {
                custDetailsTop.setVisibility(View.VISIBLE);
                View view = ticketHelper.buildViewWithoutKey(ticketResponse.getEmpCustData(), false, null, "service/request", self);
                custDetailsLayout.addView(view);
            } else {
                custDetailsTop.setVisibility(View.GONE);
            }


            formDetailsLayout.removeAllViews();

            if (ticketResponse.getData() != null && !ticketResponse.getData().isEmpty()) {
                typeDetailsTop.setVisibility(View.VISIBLE);
                View view = ticketHelper.buildViewWithoutKey(ticketResponse.getData(), ticketResponse.isEdit(), null, "service/request", self);
                formDetailsLayout.addView(view);
            } else {
                typeDetailsTop.setVisibility(View.GONE);
            }
            commentsLayout.removeAllViews();
            // The ticket's notes are drawn as comment bubbles in the comments layout.
            addComments(ticketResponse.getNotes(), commentsLayout);

            // The same edit flag decides whether the update button shows, and the stage flag below
            // decides the action button.
            if (!ticketResponse.isEdit()) {
                updateButton.setVisibility(View.GONE);
            } else {
                updateButton.setVisibility(View.VISIBLE);
            }

            showKeyValues(ticketResponse.getInfo());

            if (ticketResponse.isStageAvl()) {
                actionButton.setVisibility(View.VISIBLE);
            } else {
                actionButton.setVisibility(View.GONE);
            }


        } else {
            containerLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean isReady() {
        return true;
    }

    /**
     * Adds one comment bubble per note, in list order, and hides the layout when there are none.
     * Left-side notes align left with a 50 px right margin, others align right with a 50 px left
     * margin, and both get a 20 px top gap.
     */
    private void addComments(List<ExpenseComment> expenseComments, LinearLayout expenseCommentLayout) {
        if (expenseComments != null && expenseComments.size() > 0) {
            expenseCommentLayout.setVisibility(View.VISIBLE);
            for (final ExpenseComment comment : expenseComments) {
                View view = LayoutInflater.from(activity).inflate(R.layout.item_comment, null);
                LinearLayout containerLayout = (LinearLayout) view.findViewById(R.id.ll_reff_inner_box);
                TextView authorTextView = (FontTextView) view.findViewById(R.id.tv_comment_time);
                TextView commentTextView = (FontBoldTextView) view.findViewById(R.id.tv_comment_desc);
                LinearLayout outerContainerLayout = (LinearLayout) view.findViewById(R.id.ll_reff_outer_box);
                TextView dateTimeTextView = (FontTextView) view.findViewById(R.id.tv_date_time);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                if (comment.isLeft()) {
                    params.gravity = Gravity.LEFT | Gravity.CENTER;
                    params.rightMargin = 50;
                    params.topMargin = 20;
                } else {
                    params.gravity = Gravity.RIGHT | Gravity.CENTER;
                    params.leftMargin = 50;
                    params.topMargin = 20;
                }


                outerContainerLayout.setLayoutParams(params);
                // The author line is the author, two spaces, then the creator in parentheses.
                authorTextView.setText(comment.getAuthor() + "  (" + comment.getCreator() + ")");
                commentTextView.setText(comment.getMessage());
                // getDateTime is read as milliseconds since the epoch and formatted with the app's
                // shared date-time format.
                dateTimeTextView.setText(TrackApplication.dateTimeFormat.format(new Date(comment.getDateTime())));
                dateTimeTextView.setVisibility(View.VISIBLE);
                // Optional styling per note: tc colours the message and author, bc fills the inner
                // box, and ts sets sizes in sp with the author and date 2 smaller, so ts 16 gives
                // 16 for the message and 14 for the other two. Color.parseColor throws on a string
                // that is not a colour.
                if (comment.getTc() != null) {
                    commentTextView.setTextColor(Color.parseColor(comment.getTc()));
                    authorTextView.setTextColor(Color.parseColor(comment.getTc()));
                }

                if (comment.getBc() != null) {
                    containerLayout.setBackgroundColor(Color.parseColor(comment.getBc()));
                }
                if (comment.getTs() != null) {
                    authorTextView.setTextSize(comment.getTs() - 2);
                    commentTextView.setTextSize(comment.getTs());
                    dateTimeTextView.setTextSize(comment.getTs() - 2);
                }
                expenseCommentLayout.addView(view);
            }

        } else {
            expenseCommentLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the form update from the renderer's serialized values and the ticket's service form
     * id, then sends it with onProgress(3). When there are no values, only the host's loader is
     * closed and nothing is sent. The ticket and location arguments are not read.
     */
    @Override
    public void onFollowUpLocated(FollowUp ticket, Location location) {

        if (ticketHelper.getSerializedValues()!=null && !ticketHelper.getSerializedValues().isEmpty()) {
            ticketRequest = new TicketRequest();
            ticketRequest.setServiceTypeId(serviceFormId);
            ticketRequest.setData(ticketHelper.getSerializedValues());
            onProgress(3);
        } else {
            hideLoading();
        }
    }


    /**
     * Spinner adapter over a list of labels that it holds by reference, so changes to stageLabels
     * show after notifyDataSetChanged. Each call builds a new TextView and does not reuse
     * convertView.
     */
    public class StatusSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {

        private List<String> items;
        private int mode;

        private StatusSpinnerAdapter(List<String> items, int mode) {
            this.items = items;
            this.mode = mode;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public String getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Dropdown rows are black text on white with the spinner padding, and the prompt row looks
         * the same as the others here.
         */
        @Override
        public View getDropDownView(int position, View convertView,
                                    ViewGroup parent) {
            TextView view = new TextView(activity);
            view.setPadding((int) activity.getResources().getDimension(R.dimen.spinner_padding), (int) activity.getResources().getDimension(R.dimen.spinner_padding), 0, (int) activity.getResources().getDimension(R.dimen.spinner_padding));
            view.setTextSize(15);
            view.setGravity(Gravity.LEFT);
            view.setText(items.get(position));
            view.setTextColor(Color.BLACK);
            view.setBackgroundColor(activity.getResources().getColor(R.color.white));
            return view;
        }

        /**
         * The closed spinner shows the selected label. Mode 1 adds padding and a down arrow on the
         * right, and position 0, the prompt, is drawn in the hint colour.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = new TextView(activity);
            view.setGravity(Gravity.LEFT);
            view.setTextSize(15);
            if (mode == 1) {
                view.setPadding((int) activity.getResources().getDimension(R.dimen.activity_vertical_margin), (int) activity.getResources().getDimension(R.dimen.activity_vertical_margin), 0, (int) activity.getResources().getDimension(R.dimen.activity_vertical_margin));
                view.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.down_circuler_arrow, 0);
            }
            view.setText(items.get(position));
            if (position == 0) {
                view.setTextColor(activity.getResources().getColor(R.color.textHint));
            } else {
                view.setTextColor(Color.BLACK);
            }
            return view;
        }
    }

}
