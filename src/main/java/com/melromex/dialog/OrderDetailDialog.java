/*
 * Shows one order full screen: it fetches the order by id, renders its fields, products, stage
 * actions, timeline and notes, and lets the user change the stage or add a note. onCreate themes
 * the views and calls onProgress(0), which starts a request tagged with a type code; onResponse
 * switches on that code to either bind the order or, after a successful stage change or note,
 * close the dialog. Stage changes arrive through ActionClickListener and ActionConfirmCallback,
 * which set selectedKey before calling onProgress(1). Notes come from a small comment dialog that
 * sets pendingNotes before onProgress(2), and the audit history kept from the last bind feeds a
 * separate stage history dialog.
 */
package com.melromex.dialog;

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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.melromex.BaseActivity;
import com.melromex.CustomerDetailActivity;
import com.melromex.commons.AppUtils;
import com.melromex.commons.RequestInfo;
import com.melromex.commons.TrackApplication;
import com.melromex.helper.FormFieldRenderer;
import com.melromex.helper.MovableFloatingActionButton;
import com.melromex.model.AuditHistory;
import com.melromex.model.ExpenseComment;
import com.melromex.model.KeyValueModel;
import com.melromex.model.OrderGetResponse;
import com.melromex.model.OrderNotes;
import com.melromex.model.Product;
import com.melromex.model.Timeline;
import com.melromex.network.ApiCaller;
import com.melromex.network.listener.UploadView;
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
import java.util.Map;

/**
 * Passes itself and a type code to ApiCaller for each request, so every outcome comes back through
 * the UploadView methods below.
 */
public class OrderDetailDialog extends FullScreenDialog implements UploadView {
    /**
     * Host activity; the constructor casts the context to it, so the dialog must be opened from a
     * FragmentActivity or construction throws ClassCastException. ActionClickListener also reads
     * it to show the confirm dialog.
     */
    FragmentActivity activity;
    /**
     * Request arguments keyed by type code; only key 0 is ever filled, with the order id, and both
     * the load and the stage change requests read it.
     */
    private Map<Integer, Object> params = new HashMap<>();

    /**
     * Key of the stage action the user confirmed; ActionConfirmCallback writes it just before
     * calling onProgress(1), which sends it.
     */
    String selectedKey = null;
    /**
     * Lets anonymous listeners reach the dialog, since inside them this would mean the listener.
     */
    private OrderDetailDialog self = this;
    /**
     * Supplies the UI config that every theme color in this class is read from.
     */
    private TrackApplication app;
    /**
     * Builds the read-only view of the order's form data in bindOrder.
     */
    private FormFieldRenderer renderer;
    private ProgressBar loadingBar;
    private FontBoldTextView titleText, totalText, orderTypeText, orderNumberText, subTotalText, customerText, discountText;
    private FontBoldTextView stageText;
    private LinearLayout detailsContainer, productContainer, actionsContainer, commentsContainer, timelineContainer;
    private ScrollView scrollView;
    private RelativeLayout descriptionLayout, timelineLayout;
    private FontTextView descriptionText;
    private ImageView editButton, stageHistoryButton;
    private MovableFloatingActionButton notesButton;
    private View dividerView;
    private String orderId;
    /**
     * Child dialogs created on first use and reused; commentDialog is reset to null after a
     * successful update so the next opening builds a new one.
     */
    private Dialog commentDialog, stageHistoryDialog;
    /**
     * Note built by the comment dialog's submit button; it must be set before onProgress(2), which
     * sends it.
     */
    private OrderNotes pendingNotes;
    /**
     * Entries from the last bound order; bindOrder refills it and the stage history dialog reads
     * it.
     */
    private List<AuditHistory> auditHistory = new ArrayList<>();


    public OrderDetailDialog(Context context, String id) {
        super(context, true);
        // Window features are requested here, before onCreate calls setContentView, because
        // Android rejects requestFeature once content is set; the soft keyboard also stays hidden
        // when the dialog opens.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        this.activity = (FragmentActivity) context;
        app = (TrackApplication) activity.getApplication();

        this.orderId = id;
        renderer = new FormFieldRenderer(activity);
    }


    /**
     * Opens the note entry dialog unless it is already showing. The Dialog object is kept between
     * openings but its content view is set again each time, so the text field starts empty and
     * every listener is attached to fresh views.
     */
    private void showCommentDialog() {
        if (commentDialog != null && commentDialog.isShowing()) {
        } else {
            if (commentDialog == null) {
                // The no-title feature has to be requested here, before the first setContentView.
                commentDialog = new Dialog(activity);
                commentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            }

            commentDialog.setContentView(R.layout.dialog_expense_comment);
            commentDialog.show();
            // Layout params are applied after show(): the window is widened to full screen width
            // while its height follows the content.
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            Window window = commentDialog.getWindow();
            lp.copyFrom(window.getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(lp);


            FontTextView tvTitle = (FontTextView) commentDialog
                    .findViewById(R.id.tv_comments);
            tvTitle.setText(AppUtils.localize(activity, activity.getResources().getString(R.string.notes)));


            LinearLayout layout_cancel = (LinearLayout) commentDialog.findViewById(R.id.ll_cancel);
            LinearLayout lay_submit = (LinearLayout) commentDialog.findViewById(R.id.ll_submit);
            FontTextView btn_cancel = commentDialog.findViewById(R.id.tv_cancel);
            FontTextView btn_submit = commentDialog.findViewById(R.id.tv_submit);

            FontEditTextView etInputType = commentDialog.findViewById(R.id.et_comment);
            etInputType.setHint(AppUtils.localize(activity, activity.getResources().getString(R.string.enter_notes)));

            // Holds the theme color the buttons are filled with, so the label color can be chosen
            // to contrast with it.
            String oddItem="";

            // With isBg set the header bg color is used, otherwise the slider color;
            // Color.parseColor throws IllegalArgumentException if the configured string is not a
            // valid color.
            if (app.getConfig().getUi().isBg()) {
               oddItem = app.getConfig().getUi().getColors().getHeader().getBg();
                etInputType.setBackground(AppUtils.createOutlineBackground(app.getConfig().getUi().getColors().getHeader().getBg()));
                lay_submit.setBackground(AppUtils.createFilledBackground(app.getConfig().getUi().getColors().getHeader().getBg()));
                layout_cancel.setBackground(AppUtils.createFilledBackground(app.getConfig().getUi().getColors().getHeader().getBg()));
            } else {
                oddItem = app.getConfig().getUi().getColors().getHeader().getSlider();
                lay_submit.setBackground(AppUtils.createFilledBackground(app.getConfig().getUi().getColors().getHeader().getSlider()));
                layout_cancel.setBackground(AppUtils.createFilledBackground(app.getConfig().getUi().getColors().getHeader().getSlider()));
                etInputType.setBackground(AppUtils.createOutlineBackground(app.getConfig().getUi().getColors().getHeader().getSlider()));
            }

            // Labels are white on a dark button color and black on a light one, as judged by
            // AppUtils.isDarkColor.
            if(AppUtils.isDarkColor(Color.parseColor(oddItem))){
                btn_cancel.setTextColor(Color.WHITE);
                btn_submit.setTextColor(Color.WHITE);
            }else {
                btn_cancel.setTextColor(Color.BLACK);
                btn_submit.setTextColor(Color.BLACK);
            }

            // Cancel only hides the dialog; the next opening rebuilds it with an empty field.
            layout_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    commentDialog.dismiss();
                }
            });

            lay_submit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only a completely empty field is refused; a note of only spaces passes
                    // isEmpty and is sent. The note is stored in pendingNotes first because the
                    // type 2 request reads that field.
                    if (!etInputType.getText().toString().isEmpty()) {
                        pendingNotes = new OrderNotes();
                        pendingNotes.setNotes(etInputType.getText().toString());
                        onProgress(2);
                    } else {
                        ToastHelper.getInstance(activity).showWithDuration(AppUtils.localize(activity, activity.getResources().getString(R.string.pl_enter_note)), Toast.LENGTH_SHORT);
                    }
                }
            });
        }
    }

    /**
     * Opens a dialog listing auditHistory unless it is already showing; like the comment dialog,
     * it reuses the Dialog object but rebuilds its content on every opening.
     */
    private void showStageHistoryDialog() {
        if (stageHistoryDialog != null && stageHistoryDialog.isShowing()) {
        } else {
            if (stageHistoryDialog == null) {
                stageHistoryDialog = new Dialog(activity);
                stageHistoryDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            }
            stageHistoryDialog.setContentView(R.layout.stage_history_view);
            stageHistoryDialog.show();
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            Window window = stageHistoryDialog.getWindow();
            lp.copyFrom(window.getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(lp);

            ImageView back = (ImageView) stageHistoryDialog
                    .findViewById(R.id.iv_back);

            FontBoldTextView tv_title = (FontBoldTextView) stageHistoryDialog
                    .findViewById(R.id.tv_title);
            tv_title.setText(AppUtils.localize(activity, activity.getResources().getString(R.string.stage_history)));

            LinearLayout history = (LinearLayout) stageHistoryDialog
                    .findViewById(R.id.ll_stages);
            FontEditTextView comment = (FontEditTextView) stageHistoryDialog
                    .findViewById(R.id.et_comment);

            View headerView = stageHistoryDialog.findViewById(R.id.view_divider);

            // The back icon, title and divider take the same theme color choice as the rest of the
            // dialog: header bg with isBg set, slider otherwise.
            if (app.getConfig().getUi().isBg()) {
                back.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
                tv_title.setTextColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
                headerView.setBackgroundColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            } else {
                back.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
                tv_title.setTextColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
                headerView.setBackgroundColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            }


            // Rows are built from the list kept by the last bindOrder, so the dialog shows the
            // history as of the last load.
            populateAuditHistory(history);
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    stageHistoryDialog.dismiss();
                }
            });
        }
    }

    /**
     * Content must be set before any findViewById; without an order id the dialog closes at once
     * and returns before any view lookup or request, leaving every view field null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_detail_order);
        if (orderId == null) {
            self.dismiss();
            return;
        }
        commentsContainer = findViewById(R.id.ll_order_comments);
        notesButton = findViewById(R.id.fab_notes);
        dividerView = findViewById(R.id.view_divider);
        timelineLayout = findViewById(R.id.rl_timeline);
        timelineContainer = findViewById(R.id.ll_timeline);
        descriptionLayout = findViewById(R.id.rl_description);
        titleText = (FontBoldTextView) findViewById(R.id.tv_title);
        discountText = (FontBoldTextView) findViewById(R.id.tv_order_discount);
        totalText = (FontBoldTextView) findViewById(R.id.tv_total);
        stageText = (FontBoldTextView) findViewById(R.id.tv_stage);
        orderNumberText = (FontBoldTextView) findViewById(R.id.tv_order_number);
        subTotalText = (FontBoldTextView) findViewById(R.id.tv_sub_total);
        customerText = (FontBoldTextView) findViewById(R.id.tv_customer);
        scrollView = findViewById(R.id.sv_container);
        loadingBar = findViewById(R.id.pb_loader);
        descriptionText = (FontTextView) findViewById(R.id.tv_description);
        detailsContainer = findViewById(R.id.ll_order_details);
        productContainer = findViewById(R.id.ll_order_product);
        orderTypeText = (FontBoldTextView) findViewById(R.id.tv_order_type);

        View view_layout = findViewById(R.id.header_layout);
        TextView tv_header_title = (TextView) findViewById(R.id.tv_header_title);
        actionsContainer = findViewById(R.id.ll_actions);

        tv_header_title.setText(AppUtils.localize(activity, activity.getResources().getString(R.string.order_detail)));
        ImageView btnHome = (ImageView) findViewById(R.id.btnHome);
        editButton = (ImageView) findViewById(R.id.iv_edit);
        stageHistoryButton = (ImageView) findViewById(R.id.iv_stage_history);

        btnHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                self.dismiss();
            }
        });

        // Theme colors are swapped between the two modes: with isBg the header is filled with the
        // bg color and its icons and title use the slider color, otherwise the reverse. The title
        // text, stage history icon and notes button fill take the header's fill color, and the
        // notes icon takes the other.
        if (app.getConfig().getUi().isBg()) {
            AppUtils.applyHeaderBackground(app.getConfig().getUi().getColors().getHeader().getBg(), view_layout);
            btnHome.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            AppUtils.applyHeaderTextColor(app.getConfig().getUi().getColors().getHeader().getSlider(), tv_header_title);
            editButton.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            tv_header_title.setTextColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            titleText.setTextColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            stageHistoryButton.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            notesButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg())));
            notesButton.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
        } else {
            AppUtils.applyHeaderBackground(app.getConfig().getUi().getColors().getHeader().getSlider(), view_layout);
            btnHome.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            AppUtils.applyHeaderTextColor(app.getConfig().getUi().getColors().getHeader().getBg(), tv_header_title);
            editButton.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            tv_header_title.setTextColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            titleText.setTextColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            stageHistoryButton.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            notesButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider())));
            notesButton.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
        }
        // The id must be in params before onProgress(0), which reads key 0 to load the order.
        params.put(0, orderId);
        onProgress(0);

        notesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCommentDialog();
            }
        });

        stageHistoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // History opens only when the last load returned entries; bindOrder also hides the
                // button in that case.
                if (auditHistory != null && auditHistory.size() > 0)
                    showStageHistoryDialog();
            }
        });
    }

    /**
     * Adds one read-only row per product: the delete icon is hidden and the price, quantity and
     * discount fields cannot take focus. On a null or empty list it returns before clearing, so
     * the container keeps whatever it held and its visibility is left unchanged.
     */
    private void populateProducts(List<Product> products, LinearLayout productsContainer) {
        if (products == null || products.isEmpty())
            return;

        productsContainer.removeAllViews();
        productsContainer.setVisibility(View.VISIBLE);


        for (Product product : products) {
            View productLayout = LayoutInflater.from(activity).inflate(R.layout.products_view, null);
            LinearLayout productContainer = (LinearLayout) productLayout.findViewById(R.id.ll_product_container);
            FontTextView tv_title = (FontTextView) productLayout.findViewById(R.id.tv_title);
            ImageView ivDelete = (ImageView) productLayout.findViewById(R.id.iv_delete);
            FontEditTextView et_sale_price = (FontEditTextView) productLayout.findViewById(R.id.et_sale_price);
            FontEditTextView et_quantity = (FontEditTextView) productLayout.findViewById(R.id.et_quantity);
            FontEditTextView et_discount = (FontEditTextView) productLayout.findViewById(R.id.et_discount);
            productLayout.findViewById(R.id.view_divider);

            et_sale_price.setText(String.valueOf(product.getSalePrice()));
            et_quantity.setText(String.valueOf(product.getQuantity()));
            et_discount.setText(String.valueOf(product.getDiscount()));
            tv_title.setText(product.getTitle());
            ivDelete.setVisibility(View.GONE);
            et_sale_price.setFocusable(false);
            et_quantity.setFocusable(false);
            et_discount.setFocusable(false);

            productsContainer.addView(productLayout);
        }

    }

    /**
     * Rebuilds the stage action buttons, one per key/value pair, with the value as the label; a
     * click starts the confirm flow in ActionClickListener for that pair. With no actions, both
     * the container and its divider are hidden.
     */
    private void populateActions(List<KeyValueModel> actions) {
        actionsContainer.removeAllViews();
        if (actions == null || actions.isEmpty()) {
            actionsContainer.setVisibility(View.GONE);
            dividerView.setVisibility(View.GONE);
        } else {
            actionsContainer.setVisibility(View.VISIBLE);
            dividerView.setVisibility(View.VISIBLE);
            for (KeyValueModel model : actions) {
                View view = LayoutInflater.from(activity).inflate(R.layout.order_action_view, null);
                Button action = (FontButton) view.findViewById(R.id.btn_action);
                action.setText(model.getValue());
                action.setOnClickListener(new ActionClickListener(this, model));
                actionsContainer.addView(view);
            }
        }

    }

    /**
     * Rebuilds the timeline rows, hiding the whole timeline section when there are no entries.
     */
    private void populateTimeline(List<Timeline> timeline) {
        timelineContainer.removeAllViews();
        if (timeline == null || timeline.size() <= 0) {
            timelineLayout.setVisibility(View.GONE);
        } else {
            timelineLayout.setVisibility(View.VISIBLE);
            int count = 1;
            for (Timeline t : timeline) {
                View timeLinelayout = LayoutInflater.from(activity).inflate(R.layout.order_timeline_view, null);
                FontTextView tv_date = (FontTextView) timeLinelayout.findViewById(R.id.tv_date);
                FontTextView tv_stage = (FontTextView) timeLinelayout.findViewById(R.id.tv_status);
                View view_line = timeLinelayout.findViewById(R.id.view_line);
                // count is the 1-based row position, so only the last row drops its connecting
                // line; with three entries the counts run 1, 2, 3 and only the third row hides the
                // line.
                if (timeline.size() == count) {
                    view_line.setVisibility(View.GONE);
                } else {
                    view_line.setVisibility(View.VISIBLE);
                }
                tv_date.setText(t.getTime());
                // A null stage leaves the label with the layout's default text.
                if (t.getStage() != null) {
                    tv_stage.setText(t.getStage());
                }
                count++;
                timelineContainer.addView(timeLinelayout);
            }
        }

    }

    /**
     * Adds one bubble per note without clearing the container first, so each call appends to what
     * is already there; with no notes, the section is hidden.
     */
    private void populateComments(List<ExpenseComment> comments, LinearLayout notesContainer) {
        if (comments == null || comments.size() <= 0) {
            notesContainer.setVisibility(View.GONE);
        } else {
            notesContainer.setVisibility(View.VISIBLE);
            for (ExpenseComment ecomment : comments) {
                View commentLayout = LayoutInflater.from(activity).inflate(R.layout.item_comment, null);
                LinearLayout ll_reff_inner_box = commentLayout.findViewById(R.id.ll_reff_inner_box);
                FontTextView tvTime = (FontTextView) commentLayout.findViewById(R.id.tv_comment_time);
                FontBoldTextView tvDesc = (FontBoldTextView) commentLayout.findViewById(R.id.tv_comment_desc);
                LinearLayout llReffOuterBox = (LinearLayout) commentLayout.findViewById(R.id.ll_reff_outer_box);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // isLeft puts a bubble on the left with a 50 px right margin, otherwise on the
                // right with a 50 px left margin; both get a 20 px top margin.
                if (ecomment.isLeft()) {
                    params.gravity = (Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    params.rightMargin = 50;
                    params.topMargin = 20;
                } else {
                    params.gravity = (Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                    params.leftMargin = 50;
                    params.topMargin = 20;
                }
                llReffOuterBox.setLayoutParams(params);

                // The header reads author, two spaces, then the time formatted with the app's
                // shared dateTimeFormat; new Date treats the value as milliseconds since the
                // epoch.
                tvTime.setText(ecomment.getAuthor() + "  " + TrackApplication.dateTimeFormat.format(new Date(ecomment.getDateTime())));
                tvDesc.setText(ecomment.getMessage());

                // Per-note styling overrides the layout only when present: tc colors both texts,
                // bc fills the inner box, and an unparseable color string makes Color.parseColor
                // throw.
                if (ecomment.getTc() != null) {
                    tvDesc.setTextColor(Color.parseColor(ecomment.getTc()));
                    tvTime.setTextColor(Color.parseColor(ecomment.getTc()));
                }
                if (ecomment.getBc() != null) {
                    ll_reff_inner_box.setBackgroundColor(Color.parseColor(ecomment.getBc()));
                }
                // The time is kept 2 sp smaller than the message, so a size of 14 gives a time at
                // 12 and a message at 14.
                if (ecomment.getTs() != null) {
                    tvTime.setTextSize(ecomment.getTs() - 2);
                    tvDesc.setTextSize(ecomment.getTs());
                }
                notesContainer.addView(commentLayout);
            }
        }
        // Scrolling is posted so that it runs after the new rows are laid out, and fullScroll then
        // brings the latest note into view; this runs even when there are no notes.
        scrollView.post(new Runnable() {

            @Override
            public void run() {
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }


    /**
     * Fills every section from one loaded order; in this class it is called only from a successful
     * type 0 response.
     */
    private void bindOrder(final OrderGetResponse order) {
        // The scroll view is made visible here, once an order has arrived.
        scrollView.setVisibility(View.VISIBLE);
        titleText.setText(order.getTitle());
        discountText.setText(String.valueOf(order.getDiscount()));
        totalText.setText(String.valueOf(order.getTotal()));
        stageText.setText(order.getStage());
        if (order.getDesc() != null && order.getDesc().length() > 0) {
            descriptionLayout.setVisibility(View.VISIBLE);
            descriptionText.setText(order.getDesc());
        } else {
            descriptionLayout.setVisibility(View.GONE);
        }
        orderTypeText.setText(order.getOrderformTitle());
        orderNumberText.setText(order.getIden());
        customerText.setText(order.getEmpCustomerTitle());
        subTotalText.setText(String.valueOf(order.getSubTotal()));
        // The edit button and the notes button both follow isEdit, so an order that is not
        // editable shows neither.
        if (order.isEdit()) {
            editButton.setVisibility(View.VISIBLE);
        } else {
            editButton.setVisibility(View.GONE);
        }

        // The edit click hands the order to whichever of the two known host activity types is
        // present and then closes this dialog; any other host just closes it.
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activity instanceof BaseActivity) {
                    ((BaseActivity) activity).openOrderDialog(order.getId(), order);
                } else if (activity instanceof CustomerDetailActivity) {
                    ((CustomerDetailActivity) activity).showOrderDetails(order.getId(), order);
                }
                self.dismiss();
            }
        });

        // The container is cleared before FormFieldRenderer adds the fields, so a rebind does not
        // stack old views.
        detailsContainer.removeAllViews();
        detailsContainer.addView(renderer.buildViewWithoutKey(order.getData(), false, null, null, null));
        populateProducts(order.getProducts(), productContainer);
        populateActions(order.getAction());
        populateTimeline(order.getTimeline());
        populateComments(order.getNotes(), commentsContainer);
        if (order.isEdit()) {
            notesButton.setVisibility(View.VISIBLE);
        } else {
            notesButton.setVisibility(View.GONE);
        }


        // The list is cleared before copying so it holds only this order's entries; the history
        // button appears only when there is at least one.
        auditHistory.clear();
        if (order.getAuditHistory() != null && order.getAuditHistory().size() > 0) {
            auditHistory.addAll(order.getAuditHistory());
           stageHistoryButton.setVisibility(View.VISIBLE);
        } else {
            stageHistoryButton.setVisibility(View.GONE);
        }

    }


    /**
     * Rebuilds the stage history rows from auditHistory; each row shows the stage, an optional
     * remark in parentheses, who updated it, and when.
     */
    private void populateAuditHistory(LinearLayout history_container) {
        history_container.removeAllViews();
        if (auditHistory == null || auditHistory.size() <= 0) {
            history_container.setVisibility(View.GONE);
        } else {
            history_container.setVisibility(View.VISIBLE);
            for (AuditHistory ecomment : auditHistory) {
                View commentLayout = LayoutInflater.from(activity).inflate(R.layout.stages_item, null);
                FontBoldTextView tvtStage = (FontBoldTextView) commentLayout.findViewById(R.id.tv_stage);
                FontTextView tvRemark = (FontTextView) commentLayout.findViewById(R.id.tv_remark);
                FontTextView tvCreated = (FontTextView) commentLayout.findViewById(R.id.tv_created_by);
                FontTextView tvTime = (FontTextView) commentLayout.findViewById(R.id.tv_time);
                View view_line_top = commentLayout.findViewById(R.id.view_line_top);
                View view_line_bottom = commentLayout.findViewById(R.id.view_line_bottom);
                ImageView ivCircle = (ImageView) commentLayout.findViewById(R.id.iv_circle);
                ImageView iv_time = (ImageView) commentLayout.findViewById(R.id.iv_time);


                tvtStage.setText(ecomment.getStage());
                if (ecomment.getRemarks() != null) {
                    tvRemark.setText(" (" + ecomment.getRemarks() + ")");
                }

                // Reads the localized label, a colon, the creator's name, then the creator value
                // in parentheses.
                tvCreated.setText(AppUtils.localize(activity, activity.getResources().getString(R.string.updated_by)) + " : " + ecomment.getCreatorName() + " (" + ecomment.getCreator() + ")");
                // The time string is parsed by AppUtils.parseDate and shown in the dd-MM-yyyy
                // HH:mm pattern, using the device's default locale and time zone.
                Calendar calendar = AppUtils.parseDate(ecomment.getTime());
                SimpleDateFormat f = new SimpleDateFormat("dd-MM-yyyy HH:mm");
                tvTime.setText(f.format(calendar.getTime()));
                // Both connecting lines, the circle, the clock icon and the stage label take the
                // same theme color; the remark and creator texts keep their layout colors.
                if (app.getConfig().getUi().isBg()) {
                    view_line_top.setBackgroundColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
                    view_line_bottom.setBackgroundColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
                    tvtStage.setTextColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
                    ivCircle.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
                    iv_time.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));

                } else {
                    view_line_top.setBackgroundColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
                    view_line_bottom.setBackgroundColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
                    ivCircle.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
                    iv_time.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
                    tvtStage.setTextColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
                }

                history_container.addView(commentLayout);
            }
        }

    }

    @Override
    public void onStart2() {

    }

    @Override
    public void onStop2() {

    }

    @Override
    public void onResponse(GenericResponse res, RequestInfo requestInfo, int type) {
        // Both loaders are hidden for every type before dispatch, so a failed response or an
        // unknown type still clears them.
        loadingBar.setVisibility(View.GONE);
        AppUtils.dismissProgress(activity);
        switch (type) {
            case 0:
                // handleResponse's boolean result gates binding; loads pass false and updates pass
                // true as its sixth argument.
                if (AppUtils.handleResponse(self, this, requestInfo, res, null, false, type)) {
                    // The load response is expected to be an OrderGetResponse; any other subtype
                    // makes this cast throw ClassCastException.
                    OrderGetResponse order = (OrderGetResponse) res;

                    // A null order closes the dialog instead of showing empty sections.
                    if (order != null) {
                        bindOrder(order);
                    } else {
                        self.dismiss();
                    }
                }
                break;
            // A stage change and a new note are handled alike: on success the note dialog, if
            // open, is closed, and then this dialog is closed as well.
            case 2:
            case 1:
                if (AppUtils.handleResponse(self, this, requestInfo, res, null, true, type)) {
                    if (commentDialog != null && commentDialog.isShowing()) {
                        commentDialog.dismiss();
                        // Clearing the field makes the next showCommentDialog build a new Dialog.
                        commentDialog = null;
                    }
                    self.dismiss();
                }
                break;
        }

    }

    @Override
    public void onRetry(int type) {

    }

    // 0 loads the order, 1 changes its stage, 2 adds a note
    @Override
    public void onProgress(int progress) {
        // The loading bar is shown for every code, but a code other than 0, 1 or 2 starts no
        // request.
        loadingBar.setVisibility(View.VISIBLE);
        switch (progress) {
            case 0:
                // params.get(progress) is key 0 here, the order id stored by onCreate.
                ApiCaller.getInstance().getOrder(self, (String) params.get(progress), app.getConfig(), progress);
                break;
            case 1:
                // Only the stage change also shows the app's progress message; onResponse
                // dismisses it for every type.
                AppUtils.showProgress(AppUtils.localize(activity, activity.getResources().getString(R.string.loading)), false, activity);
                // Sends the order id from key 0 together with the stage key the user confirmed.
                ApiCaller.getInstance().updateOrderStage(self, app.getConfig(), (String) params.get(0), selectedKey, progress);
                break;
            case 2:
                // Reads orderId directly, the same value onCreate put under key 0, along with the
                // pendingNotes set by the submit button.
                ApiCaller.getInstance().updateOrderNotes(self, pendingNotes, app.getConfig(), orderId, progress);
                break;
        }
    }


    /**
     * Reports ready unconditionally.
     */
    @Override
    public boolean isReady() {
        return true;
    }
}
