/*
 * Shows a paged, filterable list of the current employee's tickets, fetched through ApiCaller and
 * drawn by the inner TicketAdapter. Every filter change funnels into reloadTickets: the close
 * buttons, tag removals, pull-to-refresh and the filter results delivered to onOrderDataLoaded.
 * reloadTickets resets to page 0 and calls onProgress(0) to send the request, and onResponse then
 * replaces the list on page 0 or appends to it on later pages. onScroll asks for the next page
 * when the last row comes into view, gated by the shared loading and hasMore flags.
 * renderFilterTags rebuilds typeIds and customerIds from the selected type and customer lists
 * before each filtered reload.
 */
package com.melromex.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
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

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.melromex.callbacks.OrderDataCallback;
import com.melromex.commons.AppUtils;
import com.melromex.commons.RequestInfo;
import com.melromex.commons.TrackApplication;
import com.melromex.dialog.FilterDialog;
import com.melromex.dialog.ImageViewer;
import com.melromex.helper.RoundedBitmapTransformation;
import com.melromex.model.Customer;
import com.melromex.model.KeyValueModel;
import com.melromex.model.Tickets;
import com.melromex.model.TypeOrder;
import com.melromex.network.ApiCaller;
import com.melromex.network.listener.UploadView;
import com.melromex.response.GenericResponse;
import com.melromex.response.TicketResponse;
import com.melromex.trackwick.R;
import com.melromex.views.FontBoldTextView;
import com.melromex.views.FontTextView;

import java.util.ArrayList;
import java.util.List;

import org.apmem.tools.layouts.FlowLayout;

/**
 * Implements UploadView for the request cycle (onProgress starts a request and onResponse receives
 * it), OrderDataCallback for filter results, and OnScrollListener for loading further pages.
 */
public class TicketFragment extends BaseFragment implements UploadView, AbsListView.OnScrollListener, OrderDataCallback {
    // 1. Fields and state variables
    private int page = 0, pageSize = 20;
    /**
     * loading starts true, so onScroll asks for nothing before the first response arrives.
     * onProgress sets it to true and onResponse sets it to false, so scrolling does not start
     * another page while one is pending. hasMore copies the server's isHm flag and gates further
     * paging.
     */
    private boolean loading = true, hasMore = false;
    /**
     * Backs the adapter directly. On page 0 it is replaced by the response list, and later pages
     * are appended to it.
     */
    private List<Tickets> tickets = new ArrayList<>();
    /**
     * A null value means no search term is sent to loadTickets. onOrderDataLoaded also stores an
     * empty search string as null.
     */
    private String searchQuery = null;
    /**
     * Read by onProgress on every request to build the status argument and to show or hide the
     * status tag. Only "Open" and "Close" produce a non-null argument.
     */
    private String statusFilter = null;
    /**
     * The ids sent to the server. They are derived from selectedTypes and selectedCustomers in
     * renderFilterTags and cleared along with them, so they stay in step with the visible tags.
     */
    private List<String> typeIds = new ArrayList<>(), customerIds = new ArrayList<>();
    /**
     * The current type and customer selections shown as removable tags. showFilterDialog hands
     * copies of these lists to the dialog.
     */
    private List<TypeOrder> selectedTypes = new ArrayList<>();
    private List<Customer> selectedCustomers = new ArrayList<>();
    private TicketAdapter adapter;
    /**
     * Kept so that any earlier dialog can be dismissed before a new one is shown.
     */
    private FilterDialog filterDialog;
    /**
     * Set to this in createView. It is passed as the listener to ApiCaller and FilterDialog, and
     * to AppUtils.checkResponse.
     */
    private TicketFragment ticketFragment;
    private SwipeRefreshLayout swipeRefresh;
    private ProgressBar progressBar;
    private View errorLayout;
    private TextView errorMessage;
    private RelativeLayout typeFilterLayout, customerFilterLayout, searchFilterLayout, statusFilterLayout;
    private FontTextView statusText, searchText;
    private FlowLayout typeContainer, customerContainer;

    // 2. Lifecycle methods
    @Override
    public void onStart2() {
    }

    @Override
    public void onStop2() {
    }

    @Override
    public void createView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_ticket, container, false);
        // Must be assigned before any request, because onProgress passes this reference to
        // loadTickets.
        ticketFragment = this;
    }

    // 3. UI setup and initialization
    @Override
    public void initViews() {
        // Clears ids left over from an earlier view creation, so a new view does not send filters
        // that no longer have visible tags.
        typeIds.clear();
        customerIds.clear();
        // Initialize filter layouts and texts
        searchText = (FontTextView) findView(R.id.tv_search);
        statusText = (FontTextView) findView(R.id.tv_status);
        statusFilterLayout = (RelativeLayout) findView(R.id.rl_status_filter);
        typeFilterLayout = (RelativeLayout) findView(R.id.rl_type_filter);
        searchFilterLayout = (RelativeLayout) findView(R.id.rl_search_filter);
        customerFilterLayout = (RelativeLayout) findView(R.id.rl_customer_filter);
        // Initialize container layouts for filter tags
        typeContainer = (FlowLayout) findView(R.id.ll_type_container);
        customerContainer = (FlowLayout) findView(R.id.ll_customer_container);
        // Swipe to refresh setup
        swipeRefresh = (SwipeRefreshLayout) findView(R.id.swipe_refresh_layout);
        swipeRefresh.setColorSchemeColors(TrackApplication.primaryColor, TrackApplication.secondaryColor);
        // Error layout setup
        errorLayout = findView(R.id.error_layout);
        // Stays hidden until showError reveals it. reloadTickets hides it again on every reload.
        errorLayout.setVisibility(View.GONE);
        errorMessage = (TextView) findView(R.id.error_message);
        errorMessage.setTextColor(TrackApplication.primaryColor);
        // Progress bar
        progressBar = (ProgressBar) findView(R.id.pb_loader);
        // Initialize ListView and Adapter
        ListView list = (ListView) findView(R.id.lv_serReq);
        // reloadTickets and onResponse call notifyDataSetChanged on this adapter, so it must exist
        // before any load starts.
        adapter = new TicketAdapter();
        list.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // The fragment itself handles scrolling; onScroll is where further pages are requested.
        list.setOnScrollListener(this);
        // Pull-to-refresh listener
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // onResponse turns the refresh spinner off once the reloaded page 0 arrives.
                reloadTickets();
            }
        });
        // Close button listeners for filters
        
        // Type filter close
        findView(R.id.iv_type_close).setOnClickListener(v -> {
            // Clears both the selected objects and their ids. renderFilterTags then hides the tag
            // row and reloads page 0.
            selectedTypes.clear();
            typeIds.clear();
            renderFilterTags(selectedTypes, selectedCustomers);
        });

     // Customer filter close
        findView(R.id.iv_customer_close).setOnClickListener(v -> {
            selectedCustomers.clear();
            customerIds.clear();
            renderFilterTags(selectedTypes, selectedCustomers);
        });

     // Search filter close
        findView(R.id.iv_search_close).setOnClickListener(v -> {
            // Search and status have no tag rows to rebuild, so these handlers hide their layout
            // and call reloadTickets directly.
            searchQuery = null;
            searchFilterLayout.setVisibility(View.GONE);
            reloadTickets();
        });
				
		// Status filter close
        findView(R.id.iv_status_close).setOnClickListener(v -> {
            statusFilter = null;
            statusFilterLayout.setVisibility(View.GONE);
            reloadTickets();
        });
				
    }

    @Override
    protected void loadData() {
        // The initial load uses the same path as a refresh: page 0, an empty list and the current
        // filters.
        reloadTickets();
    }

    // 4. Data loading and API call
    @Override
    public void onProgress(int requestCode) {
        loading = true;
        // Only request code 0 starts a ticket request. reloadTickets and onScroll both pass 0.
        if (requestCode == 0) {
            // Stays null when statusFilter is null or is neither "Open" nor "Close", so no status
            // restriction is sent. The status tag is shown or hidden on this same check, so it
            // always reflects the filter in effect for the request.
            Boolean closed = null;
            // Set status filter
            if (statusFilter != null) {
                if (statusFilter.equals("Open")) {
                    closed = true;
                    statusFilterLayout.setVisibility(View.VISIBLE);
                    statusText.setText(AppUtils.localize(activity, getResources().getString(R.string.open)));
                } else if (statusFilter.equals("Close")) {
                    closed = false;
                    statusFilterLayout.setVisibility(View.VISIBLE);
                    statusText.setText(AppUtils.localize(activity, getResources().getString(R.string.closed)));
                } else {
                    statusFilterLayout.setVisibility(View.GONE);
                }
            } else {
                statusFilterLayout.setVisibility(View.GONE);
            }
            // Show progress and load tickets
            progressBar.setVisibility(View.VISIBLE);
            // Sends the current page, the page size of 20, the search text, the type and customer
            // ids and the status flag. The result returns through onResponse with the same request
            // code.
            ApiCaller.getInstance().loadTickets(ticketFragment, app.getEmployee(), page, pageSize, searchQuery, typeIds, customerIds, closed, requestCode);
        }
    }

    @Override
    public void onResponse(GenericResponse response, RequestInfo successData, int respCode) {
        // These resets run for every response code, so the spinners and the loading flag are
        // cleared even when the response check fails.
        progressBar.setVisibility(View.GONE);
        swipeRefresh.setRefreshing(false);
        loading = false;
        if (respCode == 0) {
            // Page 0 means a fresh load or a reload: the list is replaced, and an empty result
            // shows the error view.
            if (page == 0) {
                if (AppUtils.checkResponse(ticketFragment, this, successData, response, activity, respCode)) {
                    TicketResponse responseObj = (TicketResponse) response;
                    hasMore = responseObj.isHm();
                    tickets.clear();
                    // Replaces the field with the server's list. The adapter reads the tickets
                    // field on every call, so it picks up the new list after notifyDataSetChanged.
                    tickets = responseObj.getData();
                    if (tickets.isEmpty()) {
                        String message = response.getEd();
                        // Shows the server's ed message when AppUtils.isValidText accepts it.
                        // Otherwise it shows the localized "no ticket found" string.
                        showError(!AppUtils.isValidText(message) ? AppUtils.localize(activity, getResources().getString(R.string.no_ticket_found)) : message);
                    }
                    adapter.notifyDataSetChanged();
                }
            } else {
                // Later pages are appended. An empty page leaves both the list and hasMore
                // unchanged.
                if (AppUtils.checkPageResponse(this, successData, response, activity, false, respCode)) {
                    TicketResponse responseObj = (TicketResponse) response;
                    if (!responseObj.getData().isEmpty()) {
                        tickets.addAll(responseObj.getData());
                        adapter.notifyDataSetChanged();
                        hasMore = responseObj.isHm();
                    }
                } else {
                    // Rolls back the increment made in onScroll, so the next scroll retries the
                    // same page. For example, if page 2 fails, page returns to 1 and the next
                    // trigger asks for page 2 again.
                    page--;
                }
            }
        }
    }

    @Override
    public void onOrderDataLoaded(List<TypeOrder> typeLabels, List<Customer> customers, String search_tokens, String status_text) {
        // Copies the contents instead of keeping the caller's lists, so later tag removals change
        // only this fragment's selections.
        selectedTypes.clear();
        selectedTypes.addAll(typeLabels);
        selectedCustomers.clear();
        selectedCustomers.addAll(customers);
        // Set search filter
        if (search_tokens != null && search_tokens.length() > 0) {
            searchQuery = search_tokens;
            searchFilterLayout.setVisibility(View.VISIBLE);
            searchText.setText(search_tokens);
        } else {
            searchQuery = null;
            searchFilterLayout.setVisibility(View.GONE);
        }
        // Not applied here. onProgress reads it during the reload that renderFilterTags starts.
        statusFilter = status_text;
        // Rebuilds the tags and ids from the new selections, then reloads page 0 once.
        renderFilterTags(typeLabels, customers);
    }

    // 5. Filter rendering and dialog
    private void renderFilterTags(List<TypeOrder> type, List<Customer> customers) {
        // Render Type filter tags
        typeIds.clear();
        if (!type.isEmpty()) {
            typeFilterLayout.setVisibility(View.VISIBLE);
            // Clears old tags before re-adding them. When the list is empty the container is not
            // cleared, but the whole row is hidden.
            typeContainer.removeAllViews();
            for (final TypeOrder data : type) {
                View v = LayoutInflater.from(activity).inflate(R.layout.item_tag_listing, null);
                TextView title = (TextView) v.findViewById(R.id.tv_geo_title);
                ImageView remove = (ImageView) v.findViewById(R.id.iv_remove_geo);
                typeIds.add(data.getId());
                title.setText(data.getTitle());
                typeContainer.addView(v);
                remove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Removing a tag deselects the object, drops it from selectedTypes and
                        // re-renders from that list. This rebuilds typeIds and reloads the
                        // tickets.
                        data.setSelected(false);
                        selectedTypes.remove(data);
                        renderFilterTags(selectedTypes, selectedCustomers);
                    }
                });
            }
        } else {
            // An empty selection hides the row, and typeIds stays empty, so no type filter is
            // sent.
            typeFilterLayout.setVisibility(View.GONE);
        }
        // Render Customer filter tags
        customerIds.clear();
        if (!customers.isEmpty()) {
            customerFilterLayout.setVisibility(View.VISIBLE);
            customerContainer.removeAllViews();
            for (final Customer data : customers) {
                View v = LayoutInflater.from(activity).inflate(R.layout.item_tag_listing, null);
                TextView title = (TextView) v.findViewById(R.id.tv_geo_title);
                ImageView remove = (ImageView) v.findViewById(R.id.iv_remove_geo);
                customerIds.add(data.getId());
                title.setText(data.getName());
                customerContainer.addView(v);
                remove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        data.setSelected(false);
                        selectedCustomers.remove(data);
                        renderFilterTags(selectedTypes, selectedCustomers);
                    }
                });
            }
        } else {
            customerFilterLayout.setVisibility(View.GONE);
        }
        // A single reload runs after both tag rows are rebuilt, so the request carries the updated
        // type and customer ids together.
        reloadTickets();
    }

    // Show filter dialog to user
    public void showFilterDialog() {
        // The dialog gets copies, so edits made inside it do not touch selectedTypes or
        // selectedCustomers. The lists change only when onOrderDataLoaded runs.
        List<TypeOrder> typeOrders = new ArrayList<>();
        typeOrders.addAll(selectedTypes);
        List<Customer> customers = new ArrayList<>();
        customers.addAll(selectedCustomers);
        // Dismisses any dialog still on screen, so at most one instance is kept.
        if (filterDialog != null) {
            filterDialog.dismiss();
            filterDialog = null;
        }
        filterDialog = new FilterDialog(activity, ticketFragment, typeOrders, customers, searchQuery, statusFilter, "TICKET");
        filterDialog.show();
    }

    // 6. Helper methods for reloading and error display
    private void reloadTickets() {
        // Every reload starts again from page 0 with an empty list and the error view hidden.
        // onResponse's page-0 branch then fills the list.
        page = 0;
        tickets.clear();
        adapter.notifyDataSetChanged();
        errorLayout.setVisibility(View.GONE);
        onProgress(0);
    }

    private void showError(String error) {
        errorLayout.setVisibility(View.VISIBLE);
        errorMessage.setText(error);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Infinite scrolling logic for list view
        if (!loading) {
            if (totalItemCount != 2) {
                if (!tickets.isEmpty() && hasMore) {
                    // Fires when the last row is visible. For example, with 20 rows, first visible
                    // 12 and 8 visible, 20 <= 12 + 8, so the next page is requested.
                    if (totalItemCount > 0 && (totalItemCount <= (firstVisibleItem + visibleItemCount))) {
                        if (pageSize == 20) {
                            progressBar.setVisibility(View.VISIBLE);
                            // Incremented before onProgress, so the request uses the new page
                            // number. onResponse undoes the increment if the page response check
                            // fails.
                            page++;
                            onProgress(0);
                        } else
                            progressBar.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    // ViewHolder pattern
    class ViewHolder {
        /**
         * View references for one ticket row. They are looked up once per inflated view and stored
         * as its tag.
         */
        FontBoldTextView customerTitleText, summaryText, identifierText;
        FontTextView customerName, stageText, timeText;
        ImageView customerIcon, circleIcon, circleOutline, statusIcon;
        View topLine;
        LinearLayout topContainer, infoContainer;
        RelativeLayout textIconLayout;
    }

    // 7. Ticket Adapter
    public class TicketAdapter extends BaseAdapter {
        /**
         * Reassigned in getView for each row bound, from a new holder or from the recycled view's
         * tag.
         */
        ViewHolder holder = new ViewHolder();

        @Override
        public int getCount() {
            return tickets.size();
        }

        @Override
        public Tickets getItem(int position) {
            // Return ticket item at position
            return tickets.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Return position as item id
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflate layout and set data for each ticket item
            final Tickets ticket = getItem(position);
            // Inflates and looks up the views only for new rows. Recycled rows reuse the holder
            // stored in their tag.
            if (convertView == null) {
                convertView = activity.getLayoutInflater().inflate(
                        R.layout.ticket_item, null);
                holder = new ViewHolder();
                holder.customerName = (FontTextView) convertView
                        .findViewById(R.id.tv_customer_name);
                holder.identifierText = (FontBoldTextView) convertView
                        .findViewById(R.id.tv_identifier);
                holder.stageText = (FontTextView) convertView
                        .findViewById(R.id.tv_stage);
                holder.customerIcon = (ImageView) convertView
                        .findViewById(R.id.iv_customer_icon);
                holder.summaryText = (FontBoldTextView) convertView
                        .findViewById(R.id.tv_summary);
                holder.topLine = convertView
                        .findViewById(R.id.view_line_top);
                holder.topContainer = (LinearLayout) convertView
                        .findViewById(R.id.ll_top_container);
                holder.circleOutline = (ImageView) convertView
                        .findViewById(R.id.iv_circle_outline);
                holder.statusIcon = (ImageView) convertView
                        .findViewById(R.id.iv_status);
                holder.timeText = (FontTextView) convertView
                        .findViewById(R.id.tv_time);
                holder.textIconLayout = (RelativeLayout) convertView
                        .findViewById(R.id.rl_text_icon);
                holder.circleIcon = (ImageView) convertView.findViewById(R.id.iv_circle);
                holder.customerTitleText = (FontBoldTextView) convertView
                        .findViewById(R.id.tv_customer_title);
                holder.infoContainer = (LinearLayout) convertView
                        .findViewById(R.id.ll_info);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Set stage text and background color
            holder.stageText.setText(ticket.getStage());
            // The stage color comes from the ticket's stage label if set. Otherwise it comes from
            // the header bg color when the UI isBg flag is on, and from the header slider color
            // when it is off. The value must be a string Color.parseColor accepts, such as
            // "#3366CC"; otherwise that call throws IllegalArgumentException.
            String color = null;
            if (ticket.getStageLabel() != null) {
                color = ticket.getStageLabel();
            } else if (app.getSettings()
                    .getUi().isBg()) {
                color = app.getSettings().getUi().getColors()
                        .getHeader().getBg();
            } else {
                color = app.getSettings().getUi().getColors().getHeader().getSlider();
            }
            // The background is reset on each bind so the cast below gets the shape drawable,
            // which is then tinted with the stage color.
            holder.stageText
                    .setBackgroundResource(R.drawable.rounded_corner_tciket);
            GradientDrawable drawable = (GradientDrawable) holder.stageText
                    .getBackground();
            drawable.setColor(Color.parseColor(color));
            int c = Color.parseColor(color);
            // Picks white or black text on the stage badge to contrast with its background color.
            if (AppUtils.isDarkColor(c)) {
                holder.stageText.setTextColor(Color.WHITE);
            } else {
                holder.stageText.setTextColor(Color.BLACK);
            }
            holder.topLine.setBackgroundColor(Color.parseColor(color));
            holder.circleOutline.setColorFilter(Color.parseColor(color));
            // Set identifier, time, and summary
            holder.identifierText.setText(ticket.getIden());
            holder.timeText.setText(ticket.getCreated());
            holder.summaryText.setText(ticket.getTitle());
            // Show customer icon or text
            if (ticket.getThumb() != null) {
                holder.textIconLayout.setVisibility(View.GONE);
                holder.customerIcon.setVisibility(View.VISIBLE);
                RequestCreator imgloader = Picasso.with(activity)
                        .load(ticket.getThumb());
                imgloader.fit();
                imgloader.centerCrop();
                imgloader.placeholder(getResources().getDrawable(R.drawable.default_user));
                // Rounds the loaded bitmap using RoundedBitmapTransformation with the arguments
                // 300 and 1.
                imgloader.transform(new RoundedBitmapTransformation(
                        300, 1));
                imgloader.into(holder.customerIcon);
                holder.customerIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the picture opens ImageViewer, which receives the thumbnail URL
                        // as the "data" extra.
                        Intent intent = new Intent(activity, ImageViewer.class);
                        intent.putExtra("data", ticket.getThumb());
                        activity.startActivityForResult(intent, 0);
                    }
                });
            } else {
                holder.textIconLayout.setVisibility(View.VISIBLE);
                holder.customerIcon.setVisibility(View.GONE);
                // Cleared first because a recycled row may still show the previous ticket's
                // initials.
                holder.customerTitleText.setText("");
                if (ticket.getCustomer() != null) {
                    String shortName = AppUtils.getInitials(ticket.getCustomer());
                    if (shortName != null) {
                        holder.customerTitleText.setText(shortName.toUpperCase());
                    }
                }
                if (ticket.getStageLabel() != null) {
                    // The initials text contrasts with the stage color, and the circle is tinted
                    // with it. The circle and text colors change only when the ticket has a stage
                    // label.
                    int c1 = Color.parseColor(ticket.getStageLabel());
                    if (AppUtils.isDarkColor(c1)) {
                        holder.customerTitleText.setTextColor(activity.getResources().getColor(R.color.white));
                    } else {
                        holder.customerTitleText.setTextColor(activity.getResources().getColor(R.color.black));
                    }
                    holder.circleIcon.setColorFilter(Color.parseColor(ticket.getStageLabel()));
                }
            }
            // Set customer name
            holder.customerName.setText(ticket.getCustomer());
            // Render key-value info
            renderKeyValues(ticket.getInfo(), holder.infoContainer);
            // Handle top container click
            holder.topContainer.setOnClickListener(new View.OnClickListener() {
                // Tapping the top area opens the ticket update dialog for this ticket's id.
                @Override
                public void onClick(View v) {
                    // Open the ticket by its id
                    activity.showTicketUpdateDialog(ticket.getId());
                }
            });
            // Set status icon color
            if (ticket.getStatusColor() != null) {
                // An explicit status color from the ticket takes precedence. Otherwise green marks
                // an open ticket and red a closed one.
                holder.statusIcon.setColorFilter(Color.parseColor(ticket.getStatusColor()));
            } else {
                if (ticket.isOpen()) {
                    holder.statusIcon.setColorFilter(Color.GREEN);
                } else {
                    holder.statusIcon.setColorFilter(Color.RED);
                }
            }
            // Handle status icon click
            holder.statusIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Show status
                    String statusText = AppUtils.localize(activity, getResources().getString(R.string.status)) + " : " +
                            ticket.getOpenStatus();
                    // Shows a popup with the localized "Status" label followed by the ticket's
                    // open status text.
                    AppUtils.showPopup(v, statusText, activity, app);
                }
            });
            return convertView;
        }
    }
    
    // 8. Utility methods
    private void renderKeyValues(List<KeyValueModel> info, LinearLayout kvContainer) {
        // Render key-value info fields in container
        kvContainer.removeAllViews();
        // Rows are rebuilt on every bind because the container belongs to a recycled row view. A
        // null or empty list hides the container.
        if (info != null && info.size() > 0) {
            kvContainer.setVisibility(View.VISIBLE);
            for (int n = 0; n < info.size(); n++) {
                // Add info rows
                KeyValueModel object = info.get(n);
                View view = LayoutInflater.from(activity).inflate(R.layout.key_value_items, null);
                FontTextView key = (FontTextView) view.findViewById(R.id.tv_key);
                FontTextView value = (FontTextView) view.findViewById(R.id.tv_value);
                key.setText(object.getKey());
                value.setText(object.getValue());
                kvContainer.addView(view);
            }
        } else {
            kvContainer.setVisibility(View.GONE);
        }
    }
}
