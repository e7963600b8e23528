/*
 * Shows the paged list of orders for the customer open in CustomerDetailActivity, with a filter
 * bar for a date range, a status keyword and selected order types. initViews wires up the views.
 * resetList and the scroll listener call onProgress, which asks ApiCaller for one page using the
 * current page number, dates and type ids. onResponse then replaces the list on page 0 or appends
 * on later pages. The filter callbacks (applyRange, applyKeyword, onTypeOrdersLoaded and chip
 * removal) change the shared filter fields and then call refreshIfConnected. OrderAdapter draws
 * each order with a two-ended stage track and an expandable timeline.
 */
package com.melromex.fragment.customer;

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
import com.melromex.CustomerDetailActivity;
import com.melromex.commons.AppUtils;
import com.melromex.commons.RequestInfo;
import com.melromex.commons.TrackApplication;
import com.melromex.dialog.OrderFilterDialog;
import com.melromex.callbacks.TypeOrderListCallback;
import com.melromex.fragment.BaseFragment;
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

public class OrdersFragment extends BaseFragment implements UploadView, AbsListView.OnScrollListener, DateRangeFilterView, TypeOrderListCallback {


    /**
     * Zero-based page index sent to loadOrderList. resetList and swipe refresh set it back to 0,
     * and each scroll-triggered load adds one. onResponse uses page == 0 to decide between
     * replacing the list and appending to it.
     */
    private int page = 0;
    /**
     * Page size sent with every request. onScroll only fetches more pages while this equals 20.
     */
    private int pageSize = 20;
    /**
     * Copied from the response's isHm flag. onScroll needs it to be true before it requests
     * another page.
     */
    private boolean hasMore = false;
    /**
     * Backing list for OrderAdapter. It is cleared on reset and on a first-page response, and
     * later pages are appended to it.
     */
    private List<Orders> orders = new ArrayList<>();
    /**
     * Status keyword set by applyRange and applyKeyword and handed to DateFilterDialog. Both
     * initViews and the reset icon set it back to "ALL".
     */
    public String orderStatus = "ALL";
    private OrderAdapter adapter;
    private RelativeLayout errorLayout;

    private FontTextView errorMessage;
    private LinearLayout filterLayout;
    private Calendar startDate = null;
    private Calendar endDate = null;
    private FontTextView dateFilterView;
    private FlowLayout groupContainer;
    /**
     * Order types currently chosen in the filter. The chip remove buttons and onTypeOrdersLoaded
     * change it, and openTypeFilter passes it to OrderFilterDialog.
     */
    private List<TypeOrder> selectedTypes;
    /**
     * Ids of the chips on screen, rebuilt by every renderTypeChips call and sent with each list
     * request. While it is empty, applyKeyword may hide the filter bar.
     */
    private List<String> selectedTypeIds;

    /**
     * Holds the last type dialog, so that openTypeFilter can dismiss it before opening a new one.
     */
    private OrderFilterDialog filterDialog;

    private CustomerDetailActivity activity;
    private OrdersFragment ordersFragment;
    private SwipeRefreshLayout swipeRefresh;
    private ProgressBar loader;
    /**
     * Starts out true so that scroll events fired before the first response cannot ask for page 1.
     * onScroll sets it while a page is loading, and onResponse always clears it.
     */
    private boolean loading = true;

    /**
     * Inflates the layout and keeps references to this fragment and its host. The cast means the
     * host activity must be a CustomerDetailActivity, or a ClassCastException is thrown here.
     */
    @Override
    public void createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_orders, container, false);
        ordersFragment = this;
        activity = (CustomerDetailActivity) getActivity();
    }

    /**
     * Clears all filter state and then binds the views. It colours the add button from the
     * configured header colour and attaches the reset, date and type filter handlers. Every change
     * of filter ends up in refreshIfConnected.
     */
    @Override
    public void initViews() {
        orderStatus = "ALL";
        selectedTypes = new ArrayList<>();
        selectedTypeIds = new ArrayList<>();
        startDate = null;
        endDate = null;
        swipeRefresh = (SwipeRefreshLayout) findView(R.id.swipe_refresh_layout);
        swipeRefresh.setColorSchemeColors(TrackApplication.primaryColor, TrackApplication.secondaryColor);
        ListView listView = (ListView) findView(R.id.lv_orders);
        loader = (ProgressBar) findView(R.id.pb_loader);
        errorLayout = (RelativeLayout) findView(R.id.error_layout);
        errorMessage = (FontTextView) findView(R.id.error_message);
        errorMessage.setTextColor(TrackApplication.primaryColor);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull-to-refresh starts again from page 0 with the current filters, and the
                // spinner is stopped in onResponse.
                resetList();
            }
        });
        adapter = new OrderAdapter();
        listView.setAdapter(adapter);
        listView.setOnScrollListener(this);
        adapter.notifyDataSetChanged();
        // If the UI config has isBg set, the header background colour is used, otherwise the
        // slider colour. The same choice is repeated for the tracking widgets in the adapter.
        final int color;
        if (app.getConfig().getUi().isBg()) {
            color = Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg());
        } else {
            color = Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider());

        }

        FloatingActionButton fab = (FloatingActionButton) findView(R.id.fab_add);
        fab.setBackgroundTintList(ColorStateList.valueOf(color));
        // The icon is tinted white on a dark button and black on a light one, so that it stays
        // readable against the configured colour.
        if (AppUtils.isDarkColor(color)) {
            fab.setColorFilter(Color.WHITE);
        } else {
            fab.setColorFilter(Color.BLACK);
        }

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The order details are opened with no order id and no response object.
                activity.showOrderDetails((String) null, (OrderGetResponse) null);
            }
        });
        filterLayout = (LinearLayout) findView(R.id.ll_filter);
        filterLayout.setBackgroundColor(Color.WHITE);
        groupContainer = (FlowLayout) findView(R.id.ll_group_container);
        dateFilterView = (FontTextView) findView(R.id.tv_date_filter);
        dateFilterView.setTextColor(Color.BLACK);
        ImageView imageView = (ImageView) findView(R.id.iv_reset_filter);
        imageView.setColorFilter(Color.BLACK);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears every filter at once. Setting dateCleared makes getStartDate and
                // getEndDate return null even if a caller still holds the old range. Passing an
                // empty list to renderTypeChips clears the type ids, hides the chip row and calls
                // refreshIfConnected.
                dateCleared = true;
                startDate = null;
                endDate = null;
                selectedTypes.clear();
                selectedTypeIds.clear();
                orderStatus = "ALL";
                dateFilterView.setVisibility(View.GONE);
                filterLayout.setVisibility(View.GONE);
                renderTypeChips(new ArrayList<TypeOrder>());
            }
        });

        dateFilterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openDateFilter();
            }
        });

        groupContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openTypeFilter();
            }
        });
    }

    /**
     * Starts the list over. The page goes back to 0, the rows are emptied at once so stale orders
     * don't show during the load, the error view is hidden, and page 0 is requested.
     */
    private void resetList() {
        page = 0;
        orders.clear();
        adapter.notifyDataSetChanged();
        errorLayout.setVisibility(View.GONE);
        onProgress(0);
    }

    /**
     * Reload from the base fragment is the same as a pull-to-refresh: the list starts over at page
     * 0.
     */
    @Override
    protected void loadData() {
        resetList();
    }


    /**
     * A fresh date dialog is built on every click. It gets the host activity, this fragment as the
     * target for applyRange and applyKeyword, and the current status keyword.
     */
    public void openDateFilter() {
        new DateFilterDialog(activity, ordersFragment, false, orderStatus);
    }

    /**
     * Only one type dialog is kept at a time, because the old one is dismissed before a new one
     * opens. The new dialog is given the current selectedTypes list, and the chosen types come
     * back through onTypeOrdersLoaded.
     */
    public void openTypeFilter() {
        if (filterDialog != null){
            filterDialog.dismiss();
            filterDialog = null;
        }
        filterDialog = new OrderFilterDialog(activity, ordersFragment, selectedTypes);
        filterDialog.show();
    }

    /**
     * A new page is started only when all of these hold: no load is running, the adapter reports a
     * total other than 2, the list has rows, and the server said there is more. The last visible
     * position must also reach the total. For example, with 20 rows, a first visible position of
     * 14 and 6 visible rows gives 14 + 6 = 20 >= 20, which triggers page + 1.
     */
    @Override
    public void onScroll(AbsListView view, int recentPosition, int visibleCount, int itemsTotalCount) {

        // load the next page once the end of the list comes into view
        if (!loading && itemsTotalCount != 2 && orders.size() > 0) {
            if (hasMore) {
                if (itemsTotalCount > 0 && itemsTotalCount <= (recentPosition + visibleCount)) {
                    if (pageSize == 20) {
                        loader.setVisibility(View.VISIBLE);
                        // Loading is set before the request so that the next scroll callbacks
                        // can't ask for the same page twice.
                        loading = true;
                        ++page;
                        onProgress(0);
                    } else {
                        loader.setVisibility(View.GONE);
                    }
                }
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
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }


    /**
     * The error layout appears above the list. resetList hides it again.
     */
    private void showError(String msg) {
        errorLayout.setVisibility(View.VISIBLE);
        errorMessage.setText(msg);
    }

    /**
     * Once the reset icon has set dateCleared, null is returned regardless of the stored field.
     * applyRange clears the flag again.
     */
    @Override
    public Calendar getStartDate() {
        if (!dateCleared) {
            return startDate;
        } else {
            return null;
        }

    }

    @Override
    public Calendar getEndDate() {
        if(!dateCleared){
            return endDate;
        }else{
            return null;
        }

    }

    /**
     * Called with the types chosen in the filter dialog. The shared list is replaced in place
     * instead of reassigned, because chip remove handlers and the dialog work on this same
     * instance. Rendering then rebuilds the ids and refreshes.
     */
    @Override
    public void onTypeOrdersLoaded(List<TypeOrder> models) {
        selectedTypes.clear();
        selectedTypes.addAll(models);
        renderTypeChips(models);
    }

    /**
     * Runs for every list request. The loader and the refresh spinner are always stopped. A page-0
     * response passes through checkResponse and replaces the list: an empty result shows the
     * server's message, or a localized "no order found" text if that is blank. Later pages pass
     * through isValidResponse and are appended. An empty later page leaves hasMore as it was.
     * Loading is cleared on every path, which lets onScroll run again.
     */
    @Override
    public void onResponse(GenericResponse response, RequestInfo requestInfo, int id) {
        loader.setVisibility(View.GONE);
        swipeRefresh.setRefreshing(false);
        if (page == 0) {
            if (AppUtils.checkResponse(this, requestInfo, response, activity, false, id)) {
                OrdersResponse responseObj = (OrdersResponse) response;
                hasMore = responseObj.isHm();
                orders.clear();
                orders.addAll(responseObj.getData());
                if (orders.isEmpty()) {
                    String error = response.getEd();
                    if (!AppUtils.hasText(error)) {
                        error = AppUtils.getLocalizedText(activity, getResources().getString(R.string.no_order_found));
                    }
                    showError(error);
                }
                adapter.notifyDataSetChanged();
            }
        } else {
            if (AppUtils.isValidResponse(this, requestInfo, response, activity, id)) {
                OrdersResponse responseObj = (OrdersResponse) response;
                if (!responseObj.getData().isEmpty()) {
                    orders.addAll(responseObj.getData());
                    adapter.notifyDataSetChanged();
                    hasMore = responseObj.isHm();
                }
            } else {
                page--;
            }
        }
        loading = false;
    }


    /**
     * Sends one page request. Calendars become epoch milliseconds, or null when no bound is set,
     * so that a missing bound is sent as null rather than 0. The type id list and the activity's
     * customer id go with the current page and pageSize.
     */
    @Override
    public void onProgress(int id) {
        loader.setVisibility(View.VISIBLE);
        final ApiCaller apiCaller = ApiCaller.getInstance();
        final Long startDate2 = startDate != null ? Long.valueOf(startDate.getTimeInMillis()) : null;
        final Long endDate2 = endDate != null ? Long.valueOf(endDate.getTimeInMillis()) : null;
        apiCaller.loadOrderList(ordersFragment, app.getEmployee(), page, pageSize, startDate2, endDate2, id, selectedTypeIds, activity.getScreenTitle());
    }

    /**
     * Set only by the reset icon and cleared by applyRange. It controls what getStartDate and
     * getEndDate return.
     */
    private boolean dateCleared = false;

    /**
     * Called by the date dialog. The keyword becomes the status filter. When both bounds are
     * present they are widened to whole days: a start of 14:32 becomes 00:00:00 and an end of
     * 09:10 becomes 23:59:59. The seconds field is set, but milliseconds are left as they were.
     * These set calls change the Calendar objects that were passed in. The label then shows "start
     * To end", or one labelled bound if only one side is set, and the list is refreshed.
     */
    @Override
    public void applyRange(Calendar startDate, Calendar endDate, String rangeTitle, String rangeName, String keyword) {

        dateCleared = false;
        this.orderStatus = keyword;
        this.startDate = startDate;
        this.endDate = endDate;
        if (this.startDate != null && this.endDate != null) {
            this.startDate.set(Calendar.HOUR_OF_DAY, 0);
            this.startDate.set(Calendar.MINUTE, 0);
            this.startDate.set(Calendar.SECOND, 0);
            this.endDate.set(Calendar.HOUR_OF_DAY, 23);
            this.endDate.set(Calendar.MINUTE, 59);
            this.endDate.set(Calendar.SECOND, 59);
        }

        filterLayout.setVisibility(View.VISIBLE);
        String filterText = null;
        if (this.startDate != null && this.endDate != null) {
            filterText = DateFormats.dateTimeFormat.format(this.startDate.getTime()) + " To " + DateFormats.dateTimeFormat.format(this.endDate.getTime());
        } else if (this.startDate != null) {
            filterText = AppUtils.getLocalizedText(activity, getResources().getString(R.string.start_date)) + " : " + DateFormats.dateTimeFormat.format(this.startDate.getTime());
        } else if (this.endDate != null) {
            filterText = AppUtils.getLocalizedText(activity, getResources().getString(R.string.end_date)) + " : " + DateFormats.dateTimeFormat.format(this.endDate.getTime());
        }

        dateFilterView.setVisibility(View.VISIBLE);
        dateFilterView.setText(filterText);

        refreshIfConnected();
    }

    /**
     * Range-with-key callbacks from the date filter interface are ignored by this screen. Only
     * applyRange and applyKeyword change the list.
     */
    @Override
    public void applyRangeWithKey(Calendar startDate, Calendar endDate, String rangeTitle, String customStartTitle, String customEndTitle, KeyValue keyValue) {

    }

    @Override
    public void applyRangeWithParams(Calendar startDate, Calendar endDate, String rangeType, LinkedHashMap<String, Object> params) {

    }

    @Override
    public void applyFullFilter(Calendar startDate, Calendar endDate, String rangeTitle, String rangeName, String keyword, String eventId,
                                boolean isInValid, boolean eventTracking, String eventLabel, KeyValue formModel) {

    }

    /**
     * A keyword-only choice drops the date label from the filter bar. The whole bar is hidden only
     * if no type chips remain. startDate and endDate are left untouched, so an earlier range is
     * still sent with the next request.
     */
    @Override
    public void applyKeyword(String keyword) {
        orderStatus = keyword;
        dateFilterView.setVisibility(View.GONE);
        if (selectedTypeIds.isEmpty()) {
            filterLayout.setVisibility(View.GONE);
        }
        refreshIfConnected();
    }


    /**
     * Rebuilds both the chip row and selectedTypeIds from the given list, so the ids always match
     * the chips drawn. Each chip's remove button marks its type unselected, takes it out of the
     * field list and renders that list again. With nothing selected, the whole bar is hidden only
     * while no end date is set; otherwise the bar stays to show the date label. Every call ends
     * with refreshIfConnected, so each chip removal reloads the list.
     */
    private void renderTypeChips(List<TypeOrder> selectedTypes) {
        // The list is cleared first so that removed types drop out of the request. Without this,
        // ids from the previous render would stay.
        selectedTypeIds.clear();
        if (!selectedTypes.isEmpty()) {
            groupContainer.setVisibility(View.VISIBLE);
            filterLayout.setVisibility(View.VISIBLE);
            groupContainer.removeAllViews();
            for (final TypeOrder model : selectedTypes) {
                View view = LayoutInflater.from(activity).inflate(R.layout.item_tag_listing, null);
                TextView titleView = view.findViewById(R.id.tv_geo_title);
                ImageView removeImageView = view.findViewById(R.id.iv_remove_geo);
                selectedTypeIds.add(model.getId());
                titleView.setText(model.getTitle());
                titleView.setTextColor(Color.BLACK);
                removeImageView.setColorFilter(Color.BLACK);
                groupContainer.addView(view);

                removeImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        model.setSelected(false);
                        // The field is named explicitly because the parameter has the same name.
                        // Removal must hit the shared selection, not the list that was passed to
                        // this render.
                        OrdersFragment.this.selectedTypes.remove(model);
                        renderTypeChips(OrdersFragment.this.selectedTypes);
                    }
                });

            }

        } else {
            if (endDate == null) {
                filterLayout.setVisibility(View.GONE);
                groupContainer.setVisibility(View.GONE);
            } else {
                groupContainer.setVisibility(View.GONE);
            }
        }
        refreshIfConnected();
    }

    /**
     * Adapter over the fragment's orders list. Row ids are positions, and views are recycled
     * through a ViewHolder stored in each row's tag.
     */
    public class OrderAdapter extends BaseAdapter {

        /**
         * Shared holder, reassigned on every getView call. That is why click handlers read their
         * target from a view tag or a captured final local instead of this field.
         */
        ViewHolder holder;

        public OrderAdapter() {
            super();
            holder = new ViewHolder();
        }

        @Override
        public int getCount() {
            return orders.size();
        }

        @Override
        public Orders getItem(int position) {
            return orders.get(position);
        }


        @Override
        public long getItemId(int position) {
            return position;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Orders order = getItem(position);
            if (convertView == null) {
                convertView = activity.getLayoutInflater().inflate(R.layout.order_items, null);
                holder = new ViewHolder();
                holder.titleView = convertView.findViewById(R.id.tv_title);
                holder.orderTypeView = convertView.findViewById(R.id.tv_order_type);
                holder.subTotalView = convertView.findViewById(R.id.tv_sub_total);
                holder.discountView = convertView.findViewById(R.id.tv_discount);
                holder.totalView = convertView.findViewById(R.id.tv_total);
                holder.totalProductView = convertView.findViewById(R.id.tv_total_product);
                holder.stageView = convertView.findViewById(R.id.tv_stage);
                holder.timelineContainer = convertView.findViewById(R.id.ll_timeline);
                holder.timelineView = convertView.findViewById(R.id.ll_timeline_view);
                holder.arrowView = convertView.findViewById(R.id.iv_arrow);

                holder.firstTimelineDetail =  convertView.findViewById(R.id.ll_first_timeline_d);
                holder.secondTimelineDetail =  convertView.findViewById(R.id.ll_second_timeline_d);

                holder.firstStageTitle = convertView.findViewById(R.id.tv_first_stage_title);
                holder.firstTimeView = convertView.findViewById(R.id.tv_first_time);

                holder.secondStageTitle = convertView.findViewById(R.id.tv_second_stage_title);
                holder.secondTimeView = convertView.findViewById(R.id.tv_second_time);

                holder.trackingView = convertView.findViewById(R.id.rl_tracking_view);
                holder.startView = convertView.findViewById(R.id.iv_start);
                holder.endView = convertView.findViewById(R.id.iv_end);
                holder.viewFirst = convertView.findViewById(R.id.view_first);
                holder.viewSecond = convertView.findViewById(R.id.view_second);
                holder.centerDotView = convertView.findViewById(R.id.iv_center_dot);
                holder.centerDotedView = convertView.findViewById(R.id.iv_center_doted);

                holder.orderNoView = convertView.findViewById(R.id.tv_order_no);
                holder.topContainer = convertView.findViewById(R.id.ll_top_container);
                holder.centerImageContainer = convertView.findViewById(R.id.ll_center_image);
                holder.centerReffContainer = convertView.findViewById(R.id.rl_center_reff);
                holder.centerStatusView = convertView.findViewById(R.id.tv_center_status);
                holder.centerTimeView = convertView.findViewById(R.id.tv_center_time);
                holder.viewFirstReff = convertView.findViewById(R.id.view_first_reff);
                holder.viewSecondReff = convertView.findViewById(R.id.view_second_reff);
                // The holder is kept in the tag so that a recycled row skips the findViewById
                // lookups on the next bind.
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }


            holder.titleView.setText(order.getTitle());
            holder.orderTypeView.setText(order.getOrderFormTitle());
            holder.subTotalView.setText(String.valueOf(order.getSubTotal()));
            holder.discountView.setText(String.valueOf(order.getDiscount()));
            holder.totalView.setText(String.valueOf(order.getTotal()));
            holder.stageView.setText(String.valueOf(order.getStage()));
            holder.totalProductView.setText(String.valueOf(order.getTotalProducts()));
            holder.orderNoView.setText(String.valueOf(order.getIden()));

            holder.topContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.showOrderDialog(order.getId());
                }
            });


            holder.arrowView.setColorFilter(getResources().getColor(R.color.caldroid_darker_gray));
            // A recycled row still holds the previous order's timeline entries, so they are
            // removed before the entries for this order are added.
            holder.timelineContainer.removeAllViews();
            if (order.getTimeline() != null && !order.getTimeline().isEmpty()) {
                holder.arrowView.setVisibility(View.VISIBLE);
                addTimeline(order.getTimeline(), holder.timelineContainer);
            } else {
                holder.arrowView.setVisibility(View.GONE);
            }

            // The arrow carries its own row's timeline view in its tag. Reading the tag on click
            // finds the right row even after the shared holder field points elsewhere.
            holder.arrowView.setTag(holder.timelineView);
            holder.arrowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final View detailView = (View) view.getTag();

                    // The detail view is expanded when it is GONE and collapsed otherwise, and the
                    // arrow is rotated to match.
                    if (detailView.getVisibility() == View.GONE) {
                        AppUtils.expand(detailView);
                        AppUtils.rotateArrow(view, false);

                    } else {
                        AppUtils.collapse(detailView);
                        AppUtils.rotateArrow(view, true);
                    }
                }
            });



            if (order.getTracking() != null && order.getTracking().size() > 1) {
                holder.trackingView.setVisibility(View.VISIBLE);



                holder.firstStageTitle.setText(order.getTracking().get(0).getStage());
                holder.secondStageTitle.setText(order.getTracking().get(order.getTracking().size() - 1).getStage());

                if (order.getTracking().get(0).getTime() != null) {
                    holder.firstTimeView.setVisibility(View.VISIBLE);
                    holder.firstTimeView.setText( order.getTracking().get(0).getTime());
                }else{
                    holder.firstTimeView.setVisibility(View.GONE);
                }

                if (order.getTracking().get(order.getTracking().size() - 1).getTime() != null) {
                    holder.secondTimeView.setVisibility(View.VISIBLE);
                    holder.secondTimeView.setText( order.getTracking().get(order.getTracking().size() - 1).getTime());
                }else{
                    holder.secondTimeView.setVisibility(View.GONE);
                }

                // When the current stage equals the total, the order has reached its last stage. A
                // single full-width line in the header colour is drawn, the end marker is
                // selected, and the middle dots and labels are hidden.
                if(order.getTotalStage() == order.getCurrentStage()){

                    final LinearLayout.LayoutParams params =
                            new LinearLayout.LayoutParams(0, 3, 1.0f);
                    holder.viewFirst.setVisibility(View.VISIBLE);
                    holder.viewFirst.setLayoutParams(params);
                    holder.viewFirst.setBackgroundColor(getResources().getColor(R.color.caldroid_darker_gray));
                    holder.viewSecond.setVisibility(View.GONE);
                    holder.centerDotView.setVisibility(View.GONE);
                    holder.centerDotedView.setVisibility(View.GONE);

                    holder.startView.setImageDrawable(getResources().getDrawable(R.drawable.radio_btn_unselect));
                    holder.endView.setImageDrawable(getResources().getDrawable(R.drawable.radio_btn_select));

                    if (app.getConfig().getUi().isBg()) {
                        holder.startView.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
                        holder.endView.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
                        holder.viewFirst.setBackgroundColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
                    } else {
                        holder.startView.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
                        holder.endView.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
                        holder.viewFirst.setBackgroundColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
                    }

                    holder.centerReffContainer.setVisibility(View.GONE);


                }else{

                    // The filled share is (current - 1) / (total - 1), never below zero. For
                    // example, total 4 and current 2 give 1 / 3 ≈ 0.33; current 1 or 0 gives 0.
                    // weight of the filled part of the progress line
                    final float weight = Math.max(0f, (float) (order.getCurrentStage() - 1) / (order.getTotalStage() - 1));
                    // A weight of 0 means no coloured progress to draw. Only the grey remainder
                    // line and the dotted centre mark are shown, with the start marker selected.
                    if(weight == 0){
                        final LinearLayout.LayoutParams params =
                                new LinearLayout.LayoutParams(0, 3, 1.0f);
                        holder.viewSecond.setLayoutParams(params);
                        holder.viewSecond.setBackgroundColor(getResources().getColor(R.color.caldroid_darker_gray));
                        holder.viewFirst.setVisibility(View.GONE);
                        holder.viewSecond.setVisibility(View.VISIBLE);
                        holder.centerDotedView.setVisibility(View.VISIBLE);
                        holder.centerDotView.setVisibility(View.GONE);

                        holder.startView.setImageDrawable(getResources().getDrawable(R.drawable.radio_btn_select));
                        holder.endView.setImageDrawable(getResources().getDrawable(R.drawable.radio_btn_unselect));

                        if (app.getConfig().getUi().isBg()) {
                            holder.startView.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
                            holder.centerDotedView.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
                        } else {
                            holder.startView.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
                            holder.centerDotedView.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
                        }

                        holder.endView.setColorFilter(getResources().getColor(R.color.caldroid_darker_gray));

                        holder.centerReffContainer.setVisibility(View.GONE);

                    }else {
                         // The coloured segment and the grey segment split the track as weight and
                         // 1 − weight. For example, 0.67 and 0.33. The label row below uses the
                         // same two weights so that its centre status lines up with the dot.
                         final LinearLayout.LayoutParams params =
                                new LinearLayout.LayoutParams(0, 3, weight);
                        holder.viewFirst.setVisibility(View.VISIBLE);
                        holder.viewFirst.setLayoutParams(params);


                        if (app.getConfig().getUi().isBg()) {
                            holder.viewFirst.setBackgroundColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
                            holder.centerDotView.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
                            holder.centerDotedView.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
                            holder.startView.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
                        } else {
                            holder.viewFirst.setBackgroundColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
                            holder.centerDotView.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
                            holder.centerDotedView.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
                            holder.startView.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
                        }

                        holder.viewSecond.setVisibility(View.VISIBLE);
                        holder.centerDotView.setVisibility(View.VISIBLE);
                        holder.centerDotedView.setVisibility(View.VISIBLE);

                        final LinearLayout.LayoutParams params1 =
                                new LinearLayout.LayoutParams(0, 3, 1.0f - weight);
                        holder.viewSecond.setLayoutParams(params1);
                        holder.viewSecond.setBackgroundColor(getResources().getColor(R.color.caldroid_darker_gray));

                        holder.startView.setImageDrawable(getResources().getDrawable(R.drawable.radio_btn_unselect));
                        holder.endView.setImageDrawable(getResources().getDrawable(R.drawable.radio_btn_unselect));

                        holder.endView.setColorFilter(getResources().getColor(R.color.caldroid_darker_gray));

                        holder.centerImageContainer.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The tooltip and the centre label both use tracking entry 1. With
                                // exactly two entries, that is the same entry as the end label.
                                AppUtils.showTooltip(view, order.getTracking().get(1).getStage() + " (" + order.getTracking().get(1).getTime() + ")",
                                        activity, app);
                            }
                        });
                        holder.centerReffContainer.setVisibility(View.VISIBLE);
                        holder.centerStatusView.setText(order.getTracking().get(1).getStage());
                        if (order.getTracking().get(1).getTime() != null) {
                            holder.centerTimeView.setText(" (" + order.getTracking().get(1).getTime() + ")");
                        } else {
                            holder.centerTimeView.setText("");
                        }
                        final LinearLayout.LayoutParams params2 =
                                new LinearLayout.LayoutParams(0, 3, weight);
                        holder.viewFirstReff.setVisibility(View.VISIBLE);
                        holder.viewFirstReff.setLayoutParams(params2);


                        holder.viewSecondReff.setVisibility(View.VISIBLE);
                        final LinearLayout.LayoutParams params3 =
                                new LinearLayout.LayoutParams(0, 3, 1.0f - weight);
                        holder.viewSecondReff.setLayoutParams(params3);
                    }
                }

            } else {
                holder.trackingView.setVisibility(View.GONE);
            }

            return convertView;
        }


        class ViewHolder {
            RelativeLayout trackingView;
            FontBoldTextView titleView;
            FontBoldTextView firstStageTitle;
            FontBoldTextView secondStageTitle;
            FontTextView orderTypeView;
            FontTextView subTotalView;
            FontTextView orderNoView;
            FontTextView discountView;
            FontTextView totalView;
            FontTextView firstTimeView;
            FontTextView secondTimeView;
            FontTextView totalProductView;
            FontTextView centerStatusView;
            FontTextView centerTimeView;
            FontBoldTextView stageView;
            LinearLayout timelineContainer;
            LinearLayout topContainer;
            LinearLayout centerImageContainer;
            LinearLayout timelineView;
            LinearLayout firstTimelineDetail;
            LinearLayout secondTimelineDetail;
            LinearLayout centerReffContainer;
            ImageView arrowView;
            ImageView startView;
            View viewFirst;
            View viewSecond;
            View viewFirstReff;
            View viewSecondReff;
            ImageView endView;
            ImageView centerDotView;
            ImageView centerDotedView;

        }
    }

    /**
     * Adds one row per timeline entry, in list order. The connecting line is hidden only on the
     * last row. For example, with three entries, rows 1 and 2 show the line and row 3 doesn't. A
     * stage is set only when it is non-null.
     */
    private void addTimeline(List<Timeline> timelines, LinearLayout container) {
        int currentIndex = 1;
        for (Timeline timeline : timelines) {
            View view = LayoutInflater.from(activity).inflate(R.layout.order_timeline_view, null);
            TextView dateView = view.findViewById(R.id.tv_date);
            TextView statusView = view.findViewById(R.id.tv_status);
            View neededTimeView = view.findViewById(R.id.view_line);
            if (timelines.size() == currentIndex) {
                neededTimeView.setVisibility(View.GONE);
            } else {
                neededTimeView.setVisibility(View.VISIBLE);
            }
            dateView.setText(timeline.getTime());
            if (timeline.getStage() != null) {
                statusView.setText(timeline.getStage());
            }
            ++currentIndex;
            container.addView(view);
        }
    }


}
