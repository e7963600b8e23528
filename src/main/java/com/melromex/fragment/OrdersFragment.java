/*
 * Shows the signed-in user's orders in a paged, pull-to-refresh list that can be narrowed by a
 * date range and by order types. Every load goes through onProgress, which asks ApiCaller for the
 * current page using the current millis bounds and the selected type ids. The reply arrives in
 * onResponse, which either replaces the rows (page 0) or appends to them. The filter callbacks
 * applyRange, applyKeyword and onTypeOrdersLoaded, and the reset button, update the shared filter
 * fields and the tag bar before a refresh is requested. OrderAdapter draws each order with an
 * expandable timeline and a tracking bar whose filled share comes from the current and total stage
 * counts.
 */
package com.melromex.fragment;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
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

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.melromex.callbacks.TypeOrderListCallback;
import com.melromex.commons.AppUtils;
import com.melromex.commons.RequestInfo;
import com.melromex.commons.TrackApplication;
import com.melromex.dialog.OrderFilterDialog;
import com.melromex.helper.DateFilterDialog;
import com.melromex.helper.DateFormats;
import com.melromex.model.KeyValue;
import com.melromex.model.OrderGetResponse;
import com.melromex.model.Orders;
import com.melromex.model.Timeline;
import com.melromex.model.TypeOrder;
import com.melromex.network.ApiCaller;
import com.melromex.network.listener.DateRangeFilterView;
import com.melromex.network.listener.UploadView;
import com.melromex.response.GenericResponse;
import com.melromex.response.OrdersResponse;
import com.melromex.trackwick.R;
import com.melromex.views.FontBoldTextView;
import com.melromex.views.FontTextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;

import org.apmem.tools.layouts.FlowLayout;

public class OrdersFragment extends BaseFragment implements
        UploadView, AbsListView.OnScrollListener, DateRangeFilterView, TypeOrderListCallback {

    private SwipeRefreshLayout swipeRefreshLayout;
    private OrderAdapter orderAdapter;
    /**
     * Group mode last handed in by applyRange or applyKeyword. "ALL" is the value set at start and
     * after a reset, and this field is passed to DateFilterDialog.
     */
    public String groupFilter = "ALL";
    private RelativeLayout errorLayout;
    private FontTextView errorText;
    private LinearLayout filterLayout;
    private FontTextView dateFilterText;
    private FlowLayout groupContainer;
    /**
     * At most one filter dialog is kept; showFilterDialog dismisses the old one before building a
     * new one.
     */
    private OrderFilterDialog filterDialog;

    /**
     * These are the very Calendar objects passed to applyRange, which also changes their time of
     * day before storing them.
     */
    private Calendar startDate = null;
    private Calendar endDate = null;


    /**
     * Zero-based page index sent with each request. resetAndReload sets it back to 0, and onScroll
     * moves it forward one step at a time.
     */
    private int page = 0;
    /**
     * Page size sent with each request; onScroll only asks for more pages while it equals 20.
     */
    private int pageSize = 20;
    private ProgressBar progressBar;
    /**
     * Set by the reset button so getStartDate and getEndDate report no dates; applyRange clears
     * it again.
     */
    private boolean filterCleared = false;
    /**
     * Epoch millis bounds actually sent with each request; null means no bound on that side.
     */
    private Long startMillis = null;
    private Long endMillis = null;
    /**
     * Starts true, so scrolling cannot ask for a second page before the first reply. onResponse
     * clears it after every reply, valid or not, and onScroll sets it before each page request.
     */
    private boolean isLoading = true;
    /**
     * Copy of the reply's isHm() flag; onScroll only requests another page while it is true. Page
     * 0 always sets it; later pages set it when they carry rows and clear it when empty.
     */
    private boolean hasMore = false;

    /**
     * Self reference set in createView and passed as the callback target to ApiCaller and the
     * dialogs, so it is null until createView has run.
     */
    private OrdersFragment hostFragment;
    /**
     * Order types chosen through the filter dialog. The same list object is handed to
     * OrderFilterDialog, so the dialog sees the current choice.
     */
    private List<TypeOrder> typeOrders;
    /**
     * Ids of the shown type tags, rebuilt from scratch by renderTypeTags and sent with every order
     * request. When it is empty, applyKeyword hides the filter bar.
     */
    private List<String> selectedTypeIds;
/**
 * Starts the list again from the first page. The page index and rows are cleared and the adapter
 * is told before the request goes out, so the ListView never indexes rows that are gone. The old
 * error banner is hidden because onResponse shows it again only for an empty first page.
 */
private void resetAndReload() {
    page = 0;
    orders.clear();
    orderAdapter.notifyDataSetChanged();
    errorLayout.setVisibility(View.GONE);
    onProgress(0);
}

    /**
     * Filter fields are set back to their defaults before the views are bound, so a rebuilt view
     * starts unfiltered. Then the refresh, reset, date and add controls are wired up.
     */
    @Override
    public void initViews() {
        groupFilter = "ALL";
        typeOrders = new ArrayList<>();
        selectedTypeIds = new ArrayList<>();
        startDate = null;
        endDate = null;
        startMillis = null;
        endMillis = null;
        swipeRefreshLayout = (SwipeRefreshLayout) findView(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeColors(TrackApplication.primaryColor, TrackApplication.accentColor);

        ListView lv_orders = (ListView) findView(R.id.lv_orders);
        progressBar = (ProgressBar) findView(R.id.pb_loader);
        errorLayout = (RelativeLayout) findView(R.id.error_layout);
        errorText = (FontTextView) findView(R.id.error_message);
        errorText.setTextColor(TrackApplication.primaryColor);


        // A pull-down reload keeps the current filters and only starts again from page 0; the
        // refresh spinner is stopped in onResponse.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                resetAndReload();
            }
        });

        orderAdapter = new OrderAdapter();
        lv_orders.setAdapter(orderAdapter);
        lv_orders.setOnScrollListener(this);
        orderAdapter.notifyDataSetChanged();

        filterLayout = (LinearLayout) findView(R.id.ll_filter);
        groupContainer = (FlowLayout) findView(R.id.ll_group_container);
        dateFilterText = (FontTextView) findView(R.id.tv_date_filter);
        ImageView reset = (ImageView) findView(R.id.iv_reset_filter);

        FloatingActionButton fab = (FloatingActionButton) findView(R.id.fab_add);

        reset.setColorFilter(getResources().getColor(R.color.white));
        // Clears every filter: dates, millis and types. renderTypeTags with an empty list then
        // empties selectedTypeIds. Because endMillis is now null, it hides the whole filter bar
        // before asking for a refresh.
        reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterCleared = true;
                startDate = null;
                endDate = null;
                startMillis = null;
                endMillis = null;

                typeOrders.clear();
                groupFilter = "ALL";
                filterLayout.setVisibility(View.GONE);
                renderTypeTags(new ArrayList<>());
            }
        });

        // Tapping the date text builds a new date dialog with this fragment as host and the
        // current group mode; no reference to the dialog is kept here.
        dateFilterText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DateFilterDialog dateFilterDialog = new DateFilterDialog(activity, hostFragment, false, groupFilter);
            }
        });
        // The add button takes the header background colour when the UI uses a background, and the
        // slider colour otherwise. Color.parseColor throws IllegalArgumentException if the stored
        // string is not a colour.
        int p;
        if (app.getSettings().getUi().isBg()) {
            p = Color.parseColor(app.getSettings().getUi().getColors().getHeader().getBg());
        } else {
            p = Color.parseColor(app.getSettings().getUi().getColors().getHeader().getSlider());
        }
        fab.setBackgroundTintList(ColorStateList.valueOf(p));
        // The icon tint is chosen for contrast: white on a dark fill, black on a light one.
        if (AppUtils.isDarkColor(p)) {
            fab.setColorFilter(Color.WHITE);
        } else {
            fab.setColorFilter(Color.BLACK);
        }
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null type and a null order open a blank order form.
                activity.openOrderDialog((String) null, (OrderGetResponse) null);
            }
        });

    }

    /**
     * Outside refresh requests take the same path as pull to refresh.
     */
    @Override
    protected void loadData() {
        resetAndReload();
    }

    /**
     * These millis, not the Calendars, are what onProgress sends with the request.
     */
    public Long getStartMillis() {
        return startMillis;
    }

    public Long getEndMillis() {
        return endMillis;
    }


    /**
     * Dismissing first keeps at most one filter dialog on screen. The dialog gets the live
     * typeOrders list, not a copy.
     */
    public void showFilterDialog() {
        if (filterDialog != null) {
            filterDialog.dismiss();
            filterDialog = null;
        }

        filterDialog = new OrderFilterDialog(activity, hostFragment, typeOrders);
        filterDialog.show();
    }

    /**
     * Returns the stored start only while no reset has happened since the last applyRange, so a
     * dialog reopened after a reset shows no dates.
     */
    @Override
    public Calendar getStartDate() {
        if (!filterCleared) {
            return startDate;
        } else {
            return null;
        }
    }

    @Override
    public Calendar getEndDate() {
        if (!filterCleared) {
            return endDate;
        } else {
            return null;
        }
    }

    /**
     * The keyed and parameter-based range callbacks are left empty here; this list reacts only to
     * applyRange and applyKeyword.
     */
    @Override
    public void applyRangeWithKey(Calendar startDate, Calendar endDate, String startLabel, String endLabel, String key, KeyValue keyValue) {

    }

    @Override
    public void applyFullFilter(Calendar startDate, Calendar endDate, String startLabel, String endLabel, String key, String inputConstraint, boolean showOutOfRange, boolean showInactives, String showLevelKey, KeyValue keyValue) {

    }

    @Override
    public void applyRangeWithParams(Calendar startDate, Calendar endDate, String startLabel,
                                     LinkedHashMap<String, Object> map) {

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

    /**
     * Loads the next page once the last row is visible. All of these must hold: no request in
     * flight, a total count other than 2, at least one order loaded, hasMore true, and the visible
     * range reaching the total. Example: with 20 rows and rows 12 to 19 visible, 12 + 8 = 20
     * reaches 20, so page goes from 0 to 1 and the request is sent. isLoading is set first, so
     * further scroll events do not send the same page twice.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (!isLoading && totalItemCount != 2) {
            if (orders.size() > 0 && hasMore) {
                if (totalItemCount > 0) {
                    if (totalItemCount <= firstVisibleItem + visibleItemCount) {
                        if (pageSize == 20) {
                            progressBar.setVisibility(View.VISIBLE);
                            isLoading = true;
                            page = page + 1;
                            onProgress(0);
                        } else {
                            progressBar.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
    }

    /**
     * Rows shown by OrderAdapter; page-0 replies replace them and later pages append to them.
     */
    private List<Orders> orders = new ArrayList<>();

    /**
     * The banner stays visible until resetAndReload hides it; rows appended later do not hide it.
     */
    private void showError(String message) {
        errorLayout.setVisibility(View.VISIBLE);
        errorText.setText(message);
    }


    /**
     * Inflates the layout without attaching it to the container, and stores the self reference
     * used as the network and dialog callback.
     */
    @Override
    public void createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_orders, container, false);
        hostFragment = this;
    }

    /**
     * Copies the chosen types into typeOrders before drawing tags, so later tag removals edit the
     * fragment's own list, not the caller's.
     */
    @Override
    public void onTypeOrdersLoaded(List<TypeOrder> typeOrderList) {
        this.typeOrders.clear();
        this.typeOrders.addAll(typeOrderList);
        renderTypeTags(typeOrderList);
    }

    /**
     * Handles an order-list reply. Page 0 replaces the rows and reads isHm(); later pages append,
     * and an empty later page ends paging. The spinner, the refresh indicator and
     * isLoading are reset on every reply, valid or not, which lets onScroll ask again.
     */
    @Override
    public void onResponse(GenericResponse response, RequestInfo info, int type) {
        progressBar.setVisibility(View.GONE);
        swipeRefreshLayout.setRefreshing(false);
        if (page == 0) {
            if (AppUtils.isValidResponse(hostFragment, this, info, response, activity, false,
                    type)) {
                OrdersResponse ordersResponse = (OrdersResponse) response;
                hasMore = ordersResponse.isHm();
                orders.clear();
                orders.addAll(ordersResponse.getData());

                // An empty first page shows the reply's getEd() text if it has any, and the
                // localized no_order_found string otherwise.
                if (orders.isEmpty()) {
                    String errMsg = response.getEd();
                    if (!AppUtils.hasText(errMsg))
                        showError(AppUtils.localize(activity, getResources().getString(R.string.no_order_found)));
                    else
                        showError(errMsg);
                }
                // Notified even when nothing came back, so rows left from before this reply
                // disappear from the list.
                orderAdapter.notifyDataSetChanged();
            }
        } else {
            if (AppUtils.isValidPageResponse(this, info, response, activity, type)) {
                OrdersResponse ordersResponse = (OrdersResponse) response;
                if (!ordersResponse.getData().isEmpty()) {
                    orders.addAll(ordersResponse.getData());
                    orderAdapter.notifyDataSetChanged();
                    hasMore = ordersResponse.isHm();
                } else {
                    hasMore = false;
                }
            } else {
                page = page - 1;
            }
        }
        isLoading = false;
    }

    /**
     * Sends the request for the current page, page size, millis bounds and selected type ids; the
     * reply goes to onResponse on hostFragment. notifyId is passed straight through.
     */
    @Override
    public void onProgress(int notifyId) {
        progressBar.setVisibility(View.VISIBLE);
        ApiCaller.getInstance().loadOrderList(hostFragment, app.getEmployee(),
                page, pageSize, getStartMillis(), getEndMillis(), notifyId, selectedTypeIds, null);
    }

    /**
     * Adapter over orders that recycles row views through ViewHolder. A recycled row keeps the
     * visibility, layout weights and listeners of the order it last showed, so each branch below
     * sets them again.
     */
    public class OrderAdapter extends BaseAdapter {

        /**
         * One holder field is shared by the adapter and reassigned on every getView call; it
         * always points at the row currently being bound.
         */
        ViewHolder holder = new ViewHolder();

        @Override
        public int getCount() {
            return orders.size();
        }

        @Override
        public Orders getItem(int i) {
            return orders.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the id, so ids are not stable across reloads.
            return i;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            final Orders order = getItem(position);
            if (view == null) {
                // Inflating with a null parent means the root layout params from the item XML are
                // not applied.
                view = activity.getLayoutInflater().inflate(R.layout.order_items, null);
                holder = new ViewHolder();
                holder.title = (FontBoldTextView) view.findViewById(R.id.tv_title);
                holder.orderType = (FontTextView) view.findViewById(R.id.tv_order_type);
                holder.subTotal = (FontTextView) view.findViewById(R.id.tv_sub_total);
                holder.discount = (FontTextView) view.findViewById(R.id.tv_discount);
                holder.total = (FontTextView) view.findViewById(R.id.tv_total);
                holder.totalProducts = (FontTextView) view.findViewById(R.id.tv_total_product);
                holder.stage = (FontBoldTextView) view.findViewById(R.id.tv_stage);
                holder.timelineContainer = (LinearLayout) view.findViewById(R.id.ll_timeline);
                holder.timelineView = (LinearLayout) view.findViewById(R.id.ll_timeline_view);
                holder.arrow = (ImageView) view.findViewById(R.id.iv_arrow);
                holder.firstTimelineDelimiter = (LinearLayout) view.findViewById(R.id.ll_first_timeline_d);
                holder.secondTimelineDelimiter = (LinearLayout) view.findViewById(R.id.ll_second_timeline_d);
                holder.firstStageTitle = (FontBoldTextView) view.findViewById(R.id.tv_first_stage_title);
                holder.firstTime = (FontTextView) view.findViewById(R.id.tv_first_time);
                holder.secondStageTitle = (FontBoldTextView) view.findViewById(R.id.tv_second_stage_title);
                holder.secondTime = (FontTextView) view.findViewById(R.id.tv_second_time);
                holder.trackingView = (RelativeLayout) view.findViewById(R.id.rl_tracking_view);
                holder.startDot = (ImageView) view.findViewById(R.id.iv_start);
                holder.endDot = (ImageView) view.findViewById(R.id.iv_end);
                holder.viewFirst = view.findViewById(R.id.view_first);
                holder.viewSecond = view.findViewById(R.id.view_second);
                holder.centerDot = (ImageView) view.findViewById(R.id.iv_center_dot);
                holder.centerDotted = (ImageView) view.findViewById(R.id.iv_center_doted);
                holder.orderNo = (FontTextView) view.findViewById(R.id.tv_order_no);
                holder.topContainer = (LinearLayout) view.findViewById(R.id.ll_top_container);
                holder.centerImage = (LinearLayout) view.findViewById(R.id.ll_center_image);
                holder.centerReff = (LinearLayout) view.findViewById(R.id.rl_center_reff);
                holder.centerStatus = (FontTextView) view.findViewById(R.id.tv_center_status);
                holder.centerTime = (FontTextView) view.findViewById(R.id.tv_center_time);
                holder.viewFirstReff = view.findViewById(R.id.view_first_reff);
                holder.viewSecondReff = view.findViewById(R.id.view_second_reff);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            holder.title.setText(order.getTitle());
            holder.orderType.setText(order.getOrderFormTitle());
            holder.subTotal.setText(String.valueOf(order.getSubTotal()));
            holder.discount.setText(String.valueOf(order.getDiscount()));
            holder.total.setText(String.valueOf(order.getTotal()));
            holder.stage.setText(String.valueOf(order.getStage()));
            holder.totalProducts.setText(String.valueOf(order.getTotalProducts()));
            holder.orderNo.setText(String.valueOf(order.getIden()));

            // The listener captures this row's order, so it is replaced on every bind; otherwise a
            // recycled row would open the order it showed before.
            holder.topContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.showOrderDetailDialog(order.getId());
                }
            });

            // The old timeline rows are removed first because a recycled view still holds the
            // previous order's entries. Without timeline data the expand arrow is hidden.
            holder.arrow.setColorFilter(getResources().getColor(R.color.caldroid_darker_gray));
            holder.timelineContainer.removeAllViews();
            if (order.getTimeline() == null || order.getTimeline().isEmpty()) {
                holder.arrow.setVisibility(View.GONE);
            } else {
                holder.arrow.setVisibility(View.VISIBLE);
                renderTimeline(order.getTimeline(), holder.timelineContainer);
            }

            // The arrow carries the timeline panel in its tag, so one listener can toggle that
            // row's panel. A GONE panel is expanded and the arrow rotated one way; anything else
            // is collapsed.
            holder.arrow.setTag(holder.timelineView);
            holder.arrow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    View view = (View) v.getTag();
                    if (view.getVisibility() == View.GONE) {
                        AppUtils.expand(view);
                        AppUtils.rotateArrow(v, false);
                    } else {
                        AppUtils.collapse(view);
                        AppUtils.rotateArrow(v, true);
                    }
                }
            });


            //For tracking view
            if (order.getTracking() != null && order.getTracking().size() > 1) {
                // The bar needs at least two tracking entries: the first gives the left label and
                // the last gives the right label. Each time is shown only when present.
                holder.trackingView.setVisibility(View.VISIBLE);
                holder.firstStageTitle.setText(order.getTracking().get(0).getStage());
                holder.secondStageTitle.setText(order.getTracking().get(order.getTracking().size() - 1).getStage());

                if (order.getTracking().get(0).getTime() != null) {
                    holder.firstTime.setVisibility(View.VISIBLE);
                    holder.firstTime.setText(order.getTracking().get(0).getTime());
                } else {
                    holder.firstTime.setVisibility(View.GONE);
                }
                if (order.getTracking().get(order.getTracking().size() - 1).getTime() != null) {
                    holder.secondTime.setVisibility(View.VISIBLE);
                    holder.secondTime.setText(order.getTracking().get(order.getTracking().size() - 1).getTime());
                } else {
                    holder.secondTime.setVisibility(View.GONE);
                }

                // All stages done: one full-width coloured line, an empty start dot and a filled
                // end dot, with no middle marker or middle label.
                if (order.getTotalStage() == order.getCurrentStage()) {
                    LinearLayout.LayoutParams first = new LinearLayout.LayoutParams(0, 3, 1);
                    holder.viewFirst.setVisibility(View.VISIBLE);
                    holder.viewFirst.setLayoutParams(first);
                    holder.viewFirst.setBackgroundColor(getResources().getColor(R.color.caldroid_darker_gray));

                    holder.viewSecond.setVisibility(View.GONE);
                    holder.centerDot.setVisibility(View.GONE);
                    holder.centerDotted.setVisibility(View.GONE);

                    holder.startDot.setImageDrawable(getResources().getDrawable(R.drawable.radio_btn_unselect));
                    holder.endDot.setImageDrawable(getResources().getDrawable(R.drawable.radio_btn_select));
                    // The dots and the line follow the same header-colour choice as the add
                    // button.
                    if (app.getSettings().getUi().isBg()) {
                        holder.startDot.setColorFilter(Color.parseColor(app.getSettings().getUi().getColors().getHeader().getBg()));
                        holder.endDot.setColorFilter(Color.parseColor(app.getSettings().getUi().getColors().getHeader().getBg()));
                        holder.viewFirst.setBackgroundColor(Color.parseColor(app.getSettings().getUi().getColors().getHeader().getBg()));
                    } else {
                        holder.startDot.setColorFilter(Color.parseColor(app.getSettings().getUi().getColors().getHeader().getSlider()));
                        holder.endDot.setColorFilter(Color.parseColor(app.getSettings().getUi().getColors().getHeader().getSlider()));
                        holder.viewFirst.setBackgroundColor(Color.parseColor(app.getSettings().getUi().getColors().getHeader().getSlider()));

                    }

                    holder.centerReff.setVisibility(View.GONE);

                } else {
                    // Share of the progress line drawn as completed, never below zero
                    float ratio = Math.max(0f, (float) (order.getCurrentStage() - 1) / (order.getTotalStage() - 1));
                    // Example: with total 3 and current 2, 1 / 2 = 0.5, so ratio is 0.5. With
                    // total 3 and current 1, 0 / 2 = 0, so ratio is 0, which is the case handled
                    // here.
                    if (ratio == 0) {
                        // Nothing done yet: only the gray remainder line and the dotted middle
                        // marker are shown. The start dot is filled in the theme colour and the
                        // end dot is gray.
                        LinearLayout.LayoutParams secondView = new LinearLayout.LayoutParams(0, 3, 1);
                        holder.viewSecond.setLayoutParams(secondView);
                        holder.viewSecond.setBackgroundColor(getResources().getColor(R.color.caldroid_darker_gray));
                        holder.viewFirst.setVisibility(View.GONE);
                        holder.viewSecond.setVisibility(View.VISIBLE);
                        holder.centerDotted.setVisibility(View.VISIBLE);
                        holder.centerDot.setVisibility(View.GONE);
                        holder.startDot.setImageDrawable(getResources().getDrawable(R.drawable.radio_btn_select));
                        holder.endDot.setImageDrawable(getResources().getDrawable(R.drawable.radio_btn_unselect));
                        if (app.getSettings().getUi().isBg()) {
                            holder.startDot.setColorFilter(Color.parseColor(app.getSettings().getUi().getColors().getHeader().getBg()));
                            holder.centerDotted.setColorFilter(Color.parseColor(app.getSettings().getUi().getColors().getHeader().getBg()));
                        } else {
                            holder.startDot.setColorFilter(Color.parseColor(app.getSettings().getUi().getColors().getHeader().getSlider()));
                            holder.centerDotted.setColorFilter(Color.parseColor(app.getSettings().getUi().getColors().getHeader().getSlider()));
                        }
                        holder.endDot.setColorFilter(getResources().getColor(R.color.caldroid_darker_gray));

                        holder.centerReff.setVisibility(View.GONE);
                    } else {
                        // Partly done: the coloured line gets weight ratio and the gray one gets 1
                        // - ratio, so with ratio 0.5 they split the bar evenly. Both middle
                        // markers are shown.
                        LinearLayout.LayoutParams firstView = new LinearLayout.LayoutParams(0, 3, ratio);
                        holder.viewFirst.setVisibility(View.VISIBLE);
                        holder.viewFirst.setLayoutParams(firstView);
                        if (app.getSettings().getUi().isBg()) {
                            holder.viewFirst.setBackgroundColor(Color.parseColor(app.getSettings().getUi().getColors().getHeader().getBg()));
                            holder.centerDot.setColorFilter(Color.parseColor(app.getSettings().getUi().getColors().getHeader().getBg()));
                            holder.centerDotted.setColorFilter(Color.parseColor(app.getSettings().getUi().getColors().getHeader().getBg()));
                            holder.startDot.setColorFilter(Color.parseColor(app.getSettings().getUi().getColors().getHeader().getBg()));
                        } else {
                            holder.viewFirst.setBackgroundColor(Color.parseColor(app.getSettings().getUi().getColors().getHeader().getSlider()));
                            holder.centerDot.setColorFilter(Color.parseColor(app.getSettings().getUi().getColors().getHeader().getSlider()));
                            holder.centerDotted.setColorFilter(Color.parseColor(app.getSettings().getUi().getColors().getHeader().getSlider()));
                            holder.startDot.setColorFilter(Color.parseColor(app.getSettings().getUi().getColors().getHeader().getSlider()));
                        }
                        holder.viewSecond.setVisibility(View.VISIBLE);
                        holder.centerDot.setVisibility(View.VISIBLE);
                        holder.centerDotted.setVisibility(View.VISIBLE);

                        LinearLayout.LayoutParams secondView = new LinearLayout.LayoutParams(0, 3, 1 - ratio);
                        holder.viewSecond.setLayoutParams(secondView);
                        holder.viewSecond.setBackgroundColor(getResources().getColor(R.color.caldroid_darker_gray));
                        holder.startDot.setImageDrawable(getResources().getDrawable(R.drawable.radio_btn_unselect));
                        holder.endDot.setImageDrawable(getResources().getDrawable(R.drawable.radio_btn_unselect));
                        holder.endDot.setColorFilter(getResources().getColor(R.color.caldroid_darker_gray));

                        // Tapping the middle marker shows a tooltip with the second tracking
                        // entry's stage and time. Index 1 exists because the bar requires at least
                        // two entries.
                        holder.centerImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String message = order.getTracking().get(1).getStage() + " (" + order.getTracking().get(1).getTime() + ")";
                                AppUtils.showTooltip(v, message, activity, app);

                            }
                        });
                        // The reference row under the bar repeats the second entry and copies the
                        // same weights, so its lines line up with the bar above.
                        holder.centerReff.setVisibility(View.VISIBLE);
                        holder.centerStatus.setText(order.getTracking().get(1).getStage());
                        if (order.getTracking().get(1).getTime() != null) {
                            holder.centerTime.setText(" (" + order.getTracking().get(1).getTime() + ")");
                        } else {
                            holder.centerTime.setText("");
                        }

                        LinearLayout.LayoutParams first = new LinearLayout.LayoutParams(0, 3, ratio);
                        holder.viewFirstReff.setVisibility(View.VISIBLE);
                        holder.viewFirstReff.setLayoutParams(first);
                        holder.viewSecondReff.setVisibility(View.VISIBLE);
                        LinearLayout.LayoutParams second = new LinearLayout.LayoutParams(0, 3, 1 - ratio);
                        holder.viewSecondReff.setLayoutParams(second);
                    }

                }

            } else {
                // Fewer than two tracking entries hide the whole bar.
                holder.trackingView.setVisibility(View.GONE);
            }

            return view;
        }

        /**
         * Cached child views of one row, stored in the row's tag so findViewById runs only when a
         * row is first inflated.
         */
        class ViewHolder {

            FontBoldTextView title;
            FontTextView orderType;
            FontTextView subTotal;
            FontTextView discount;
            FontTextView total;
            FontTextView totalProducts;
            FontBoldTextView stage;
            LinearLayout timelineContainer;
            LinearLayout timelineView;
            RelativeLayout trackingView;
            ImageView arrow;
            LinearLayout firstTimelineDelimiter;
            LinearLayout secondTimelineDelimiter;
            FontBoldTextView firstStageTitle;
            FontTextView firstTime;
            FontBoldTextView secondStageTitle;
            FontTextView secondTime;
            ImageView startDot;
            ImageView endDot;
            ImageView centerDot;
            ImageView centerDotted;
            View viewFirst;
            View viewSecond;
            LinearLayout topContainer;
            FontTextView orderNo;
            LinearLayout centerImage;
            LinearLayout centerReff;
            FontTextView centerStatus;
            FontTextView centerTime;
            View viewFirstReff;
            View viewSecondReff;


        }
    }

    /**
     * Applies a date range from the date dialog. When both ends are given, start moves to 00:00:00
     * and end to 23:59:59 on their own days, so a start picked at 14:30 still includes that
     * morning. With only one end, its time is kept as chosen. The passed Calendars are changed in
     * place and stored, then turned into the millis sent with requests.
     */
    @Override
    public void applyRange(Calendar startDate, Calendar endDate, String startM,
                           String endM, String mode) {
        this.filterCleared = false;
        this.startDate = startDate;
        this.endDate = endDate;
        this.groupFilter = mode;

        if (startDate != null && endDate != null) {
            startDate.set(Calendar.HOUR_OF_DAY, 0);
            startDate.set(Calendar.MINUTE, 0);
            startDate.set(Calendar.SECOND, 0);
            endDate.set(Calendar.HOUR_OF_DAY, 23);
            endDate.set(Calendar.MINUTE, 59);
            endDate.set(Calendar.SECOND, 59);
        }
        startMillis = startDate != null ? startDate.getTimeInMillis() : null;
        endMillis = endDate != null ? endDate.getTimeInMillis() : null;
        // The filter bar is shown even with no dates; dateText then stays null and the label shows
        // empty.
        filterLayout.setVisibility(View.VISIBLE);
        String dateText = null;
        if (this.startDate != null && this.endDate != null) {
            dateText = DateFormats.dateTimeFormat.format(this.startDate.getTime())
                    + " To " + DateFormats.dateTimeFormat.format(this.endDate.getTime());
        } else if (this.startDate != null) {
            String start = getResources().getString(R.string.start_date);
            dateText = AppUtils.localize(activity, start) + " : " + DateFormats.dateTimeFormat.format(this.startDate.getTime());
        } else if (this.endDate != null) {
            String end = getResources().getString(R.string.end_date);
            dateText = AppUtils.localize(activity, end) + " : " + DateFormats.dateTimeFormat.format(this.endDate.getTime());
        }
        dateFilterText.setVisibility(View.VISIBLE);
        dateFilterText.setText(dateText);
        refreshIfConnected();
    }

    /**
     * Switches the group mode and drops the millis bounds, so the next request has no date limit.
     * startDate and endDate keep their values. The bar stays visible while type tags remain.
     */
    @Override
    public void applyKeyword(String mode) {
        this.groupFilter = mode;
        startMillis = null;
        endMillis = null;
        dateFilterText.setVisibility(View.GONE);
        if (selectedTypeIds.isEmpty())
            filterLayout.setVisibility(View.GONE);
        refreshIfConnected();
    }

    /**
     * Redraws the type tags and rebuilds selectedTypeIds from the given list, then asks for a
     * refresh so the rows follow the new filter.
     */
    private void renderTypeTags(List<TypeOrder> typeOrderList) {

        selectedTypeIds.clear();

        if (!typeOrderList.isEmpty()) {
            groupContainer.setVisibility(View.VISIBLE);
            filterLayout.setVisibility(View.VISIBLE);

            groupContainer.removeAllViews();
            for (final TypeOrder me : typeOrderList) {
                View rowView = LayoutInflater.from(activity).inflate(R.layout
                        .item_tag_listing, null);
                TextView textView = (TextView) rowView.findViewById(R.id.tv_geo_title);
                ImageView removeGeoTag = (ImageView) rowView.findViewById(R.id.iv_remove_geo);
                selectedTypeIds.add(me.getId());
                textView.setText(me.getTitle());
                groupContainer.addView(rowView);
                // Removing a tag unselects that type, drops it from typeOrders and redraws from
                // that list. This also rebuilds the ids sent with the next request.
                removeGeoTag.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        me.setSelected(false);
                        typeOrders.remove(me);
                        renderTypeTags(typeOrders);
                    }
                });

            }

        } else if (getEndMillis() == null) {
            // No types and no end bound: the whole filter bar goes away. With an end bound, the
            // bar stays for the date text and only the tag row is hidden.
            filterLayout.setVisibility(View.GONE);
            groupContainer.setVisibility(View.GONE);
        } else {
            groupContainer.setVisibility(View.GONE);
        }
        refreshIfConnected();
    }

    /**
     * Adds one row per timeline entry in list order. The counter starts at 1, so the connecting
     * line is hidden only on the last row; three entries show lines after the first two.
     */
    private void renderTimeline(List<Timeline> timelineList, LinearLayout container) {
        int i = 1;
        for (Timeline t : timelineList) {
            View rowView = LayoutInflater.from(activity).inflate(R.layout
                    .order_timeline_view, null);
            FontTextView textViewDate = (FontTextView) rowView.findViewById(R.id.tv_date);
            FontTextView textViewStatus = (FontTextView) rowView.findViewById(R.id.tv_status);
            View view = rowView.findViewById(R.id.view_line);
            if (timelineList.size() == i) {
                view.setVisibility(View.GONE);
            } else {
                view.setVisibility(View.VISIBLE);
            }
            textViewDate.setText(t.getTime());

            // A null stage leaves the layout's default status text in place.
            if (t.getStage() != null) {
                textViewStatus.setText(t.getStage());
            }
            container.addView(rowView);
            i++;
        }

    }

}
