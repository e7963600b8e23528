/*
 * Shows a paged, filterable list of tickets inside CustomerDetailActivity. Every reload goes
 * through reloadTickets, which resets page to 0 and calls onProgress(0). onProgress builds the
 * request from searchQuery, statusFilter and selectedTypeIds and hands it to ApiCaller.loadTickets
 * with this fragment as the UploadView callback. onResponse replaces the tickets list for page 0
 * or appends to it for later pages, and onScroll asks for the next page when the list end is
 * visible. FilterDialog reports choices back through onOrderDataLoaded, which ends in
 * renderTypeTags and so always in a reload. TicketAdapter reads the outer tickets field directly,
 * so every change to that list is followed by notifyDataSetChanged.
 */
package com.melromex.fragment.customer;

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
import com.melromex.CustomerDetailActivity;
import com.melromex.callbacks.OrderDataCallback;
import com.melromex.commons.AppUtils;
import com.melromex.commons.RequestInfo;
import com.melromex.commons.TrackApplication;
import com.melromex.dialog.FilterDialog;
import com.melromex.dialog.ImageViewer;
import com.melromex.fragment.BaseFragment;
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

public class TicketListFragment extends BaseFragment implements UploadView, AbsListView.OnScrollListener, OrderDataCallback {
    private TicketAdapter adapter;
    /**
     * Zero-based page index sent to the server; reset to 0 by reloadTickets, raised by onScroll
     * and lowered again in onResponse when a later page fails.
     */
    private int page = 0;
    private ProgressBar progressBar;
    private TextView errorMessage;
    private View errorLayout;
    private ListView lv_listing;
    /**
     * Page size sent with each request; onScroll also compares it against 20 before it asks for
     * more.
     */
    private int pageSize = 20;
    /**
     * Starts true so onScroll cannot request a page before the first response arrives; onProgress
     * sets it and onResponse clears it.
     */
    private boolean loading = true;//check if currently loading data
    /**
     * Copied from the response's isHm flag; onScroll loads another page only while this is true.
     */
    private boolean hasNextPage = false;

    /**
     * Backing list for TicketAdapter; on page 0 this field is replaced by the response's own data
     * list, so later appends go into that list.
     */
    private List<Tickets> tickets = new ArrayList<>();
    private FlowLayout typeContainer;
    private SwipeRefreshLayout swipeRefresh;
    private RelativeLayout typeFilterLayout, statusFilterLayout, searchFilterLayout;
    private FontTextView searchText, statusText;
    private FilterDialog filterDialog;
    private String searchQuery = null, statusFilter = null;
    /**
     * Type ids sent to the server, rebuilt from selectedTypes on every renderTypeTags call rather
     * than edited directly.
     */
    private List<String> selectedTypeIds = new ArrayList<>();
    private TicketListFragment self;
    private CustomerDetailActivity activity;
    private List<TypeOrder> selectedTypes = new ArrayList<>();

    @Override
    public void createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_ticket, container, false);
        self = this;
        // The cast ties this fragment to CustomerDetailActivity; any other host activity fails
        // here with a ClassCastException.
        activity = (CustomerDetailActivity) getActivity();
    }

    @Override
    public void initViews() {
        // The fragment starts with no type ids, because they are only rebuilt from selectedTypes
        // inside renderTypeTags.
        selectedTypeIds.clear();
        swipeRefresh = (SwipeRefreshLayout) findView(R.id.swipe_refresh_layout);
        swipeRefresh.setColorSchemeColors(TrackApplication.primaryColor, TrackApplication.secondaryColor);
        errorLayout = findView(R.id.error_layout);
        errorLayout.setVisibility(View.GONE);
        errorMessage = (TextView) findView(R.id.error_message);
        errorMessage.setTextColor(TrackApplication.primaryColor);
        progressBar = (ProgressBar) findView(R.id.pb_loader);
        lv_listing = (ListView) findView(R.id.lv_serReq);
        adapter = new TicketAdapter();
        lv_listing.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        lv_listing.setOnScrollListener(this);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadTickets();
            }
        });
        searchText = (FontTextView) findView(R.id.tv_search);
        statusText = (FontTextView) findView(R.id.tv_status);
        statusFilterLayout = (RelativeLayout) findView(R.id.rl_status_filter);
        typeFilterLayout = (RelativeLayout) findView(R.id.rl_type_filter);
        searchFilterLayout = (RelativeLayout) findView(R.id.rl_search_filter);
        typeContainer = (FlowLayout) findView(R.id.ll_type_container);
        // Clears both type lists and then re-renders. renderTypeTags hides the chip row and always
        // ends with reloadTickets, so no separate reload is needed here.
        findView(R.id.iv_type_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedTypes.clear();
                selectedTypeIds.clear();
                renderTypeTags(selectedTypes);
            }
        });
        // Dropping the search term hides its chip and reloads from page 0 so the list matches the
        // remaining filters.
        findView(R.id.iv_search_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchQuery = null;
                searchFilterLayout.setVisibility(View.GONE);
                reloadTickets();
            }
        });
        findView(R.id.iv_status_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                statusFilter = null;
                statusFilterLayout.setVisibility(View.GONE);
                reloadTickets();
            }
        });
        // Tapping the search chip reopens the filter dialog with the current choices filled in.
        searchFilterLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTypeFilterDialog();
            }
        });
    }

    @Override
    protected void loadData() {
        reloadTickets();
    }

    /**
     * Opens FilterDialog with a copy of selectedTypes, so the dialog edits its own list until it
     * reports back through onOrderDataLoaded. Any dialog that is still open is dismissed first, so
     * only one is ever shown; the customer list argument is passed as null.
     */
    public void showTypeFilterDialog() {
        List<TypeOrder> selectedOrderTypes = new ArrayList<>();
        selectedOrderTypes.addAll(selectedTypes);
        if(filterDialog != null)
        {
            filterDialog.dismiss();
            filterDialog = null;
        }
        filterDialog = new FilterDialog(activity, self, selectedOrderTypes,null,searchQuery,statusFilter,"CUST_TICKET");
        filterDialog.show();
    }

    /**
     * Fills ll_info with one key/value row per entry after removing old rows. This keeps a
     * recycled list item from showing the previous ticket's rows; a null or empty list hides the
     * layout.
     */
    private void renderKeyValues(List<KeyValueModel> kvs, LinearLayout ll_info) {
        ll_info.removeAllViews();
        if (kvs != null && kvs.size() > 0) {
            ll_info.setVisibility(View.VISIBLE);
            for (final KeyValueModel kv : kvs) {
                View keyValueItem = LayoutInflater.from(activity).inflate(R.layout.key_value_items, null);
                final FontTextView keyText = keyValueItem.findViewById(R.id.tv_key);
                final FontTextView valueText = keyValueItem.findViewById(R.id.tv_value);

                keyText.setText(kv.getKey());
                valueText.setText(kv.getValue());
                ll_info.addView(keyValueItem);
            }
        } else {
            ll_info.setVisibility(View.GONE);
        }
    }

    /**
     * The error message stays visible until reloadTickets hides it again.
     */
    private void showError(String msg) {
        errorLayout.setVisibility(View.VISIBLE);
        errorMessage.setText(msg);
    }

    @Override
    public void onStart2() {

    }

    @Override
    public void onStop2() {

    }


    /**
     * Spinners and the loading flag are reset for every response code, but data is only used when
     * response_code is 0. Page 0 goes through isValidResponse and replaces the list. Later pages
     * go through checkResponse and append.
     */
    @Override
    public void onResponse(GenericResponse response, RequestInfo request, int response_code) {
        progressBar.setVisibility(View.GONE);
        swipeRefresh.setRefreshing(false);
        loading = false;
        if (response_code == 0) {
            if (page == 0) {
                if (AppUtils.isValidResponse(this, request, response, activity, response_code)) {
                    TicketResponse searchResponse = (TicketResponse) response;
                    hasNextPage = searchResponse.isHm();
                    tickets.clear();
                    // The list is cleared and then replaced, so from here on the field points at
                    // the response's list and later pages are added to it.
                    tickets = searchResponse.getData();
                    // An empty first page shows the server's error text if it sent one; otherwise
                    // it shows the translated "no ticket found" string.
                    if (tickets.isEmpty()) {
                        String msg = response.getEd();
                        if (!AppUtils.isNotEmpty(msg)) {
                            msg = getResources().getString(R.string.no_ticket_found);
                            msg = AppUtils.translate(activity, msg);
                        }
                        showError(msg);
                    }
                    adapter.notifyDataSetChanged();
                }
            } else {
                if (AppUtils.checkResponse(this, request, response, activity, false, response_code)) {
                    TicketResponse searchResponse = (TicketResponse) response;
                    // hasNextPage is only updated when the page has data, so an empty later page
                    // leaves it as it was.
                    if (!searchResponse.getData().isEmpty()) {
                        tickets.addAll(searchResponse.getData());
                        adapter.notifyDataSetChanged();
                        hasNextPage = searchResponse.isHm();
                    }
                } else {
                    // Undoing the increment made in onScroll means the next scroll to the end asks
                    // for the same page again.
                    page--;
                }
            }
        }
    }

    /**
     * Any progress value marks the fragment as loading, but only per == 0 starts a request.
     * reloadTickets and onScroll both call it that way.
     */
    @Override
    public void onProgress(int per) {
        loading = true;
        if (per == 0) {
            progressBar.setVisibility(View.VISIBLE);
            List<String> ids = new ArrayList<String>();
            // The screen title from the activity is sent as the only entry of the ids list.
            ids.add(activity.getScreenTitle());
            // statusFilter is turned into the server flag here: "Open" becomes true and "Close"
            // becomes false, each showing its translated chip. Any other value, or null, sends
            // null and hides the chip. For example, statusFilter "Close" shows the closed chip and
            // sends isOpen = false.
            Boolean isOpen = null;
            if (statusFilter != null) {
                if (statusFilter.equals("Open")) {
                    statusFilterLayout.setVisibility(View.VISIBLE);
                    statusText.setText(AppUtils.translate(activity, getResources().getString(R.string.open)));
                    isOpen = true;
                } else if (statusFilter.equals("Close")) {
                    statusFilterLayout.setVisibility(View.VISIBLE);
                    statusText.setText(AppUtils.translate(activity, getResources().getString(R.string.closed)));
                    isOpen = false;
                } else {
                    statusFilterLayout.setVisibility(View.GONE);
                }
            } else {
                statusFilterLayout.setVisibility(View.GONE);
            }
            // page and pageSize are read at call time, so page must already hold its new value
            // before this runs.
            ApiCaller.getInstance().loadTickets(
                    self,
                    app.getEmployee(),
                    page,
                    pageSize,
                    searchQuery,
                    selectedTypeIds,
                    ids,
                    isOpen,

                    per
            );
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    /**
     * Loads the next page when the end of the list is in view, nothing is loading, tickets is not
     * empty and the server reported more. For example, with 20 rows, firstVisibleItem 12 and
     * visibleItemCount 8, the check 20 <= 12 + 8 holds, so page goes from 0 to 1 and onProgress(0)
     * sends the request. The loading flag that onProgress sets blocks repeat calls while the list
     * keeps scrolling.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // load the next page once the end of the list is visible
        if (!loading) {
            if (totalItemCount != 2) {
                if (tickets.size() > 0) {
                    if (hasNextPage) {
                        if (totalItemCount > 0 && totalItemCount <= (firstVisibleItem + visibleItemCount)) {
                            if (pageSize == 20) {
                                progressBar.setVisibility(View.VISIBLE);
                                page++;
                                onProgress(0);
                            } else {
                                progressBar.setVisibility(View.GONE);
                            }
                        }
                    }

                }
            }
        }
    }

    /**
     * Clears and notifies before the request so old rows vanish at once and no stale error shows
     * while page 0 loads. onResponse later swaps in the fresh list.
     */
    private void reloadTickets() {
        page = 0;
        tickets.clear();
        adapter.notifyDataSetChanged();
        errorLayout.setVisibility(View.GONE);
        onProgress(0);
    }

    /**
     * Rebuilds selectedTypeIds and the chip views from the given list, then always reloads. When
     * the list is empty only the row is hidden; the old chip views are left inside it and are
     * removed on the next non-empty render.
     */
    private void renderTypeTags(List<TypeOrder> selectedTypes) {
        selectedTypeIds.clear();
        if (!selectedTypes.isEmpty()) {
            typeFilterLayout.setVisibility(View.VISIBLE);

            typeContainer.removeAllViews();
            for (final TypeOrder type : selectedTypes) {
                View convertView = LayoutInflater.from(activity).inflate(R.layout.item_tag_listing, null);
                final TextView tv_geo_title = (TextView) convertView.findViewById(R.id.tv_geo_title);
                final ImageView iv_geo_remove = (ImageView) convertView.findViewById(R.id.iv_remove_geo);

                // Each chip adds its type id, so the ids sent to the server always match the chips
                // shown.
                selectedTypeIds.add(type.getId());
                tv_geo_title.setText(type.getTitle());

                typeContainer.addView(convertView);

                // Removing a chip unselects the type, drops it from the fragment's list and
                // re-renders. That re-render rebuilds the ids and reloads the tickets.
                iv_geo_remove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        type.setSelected(false);
                        TicketListFragment.this.selectedTypes.remove(type);
                        renderTypeTags(TicketListFragment.this.selectedTypes);
                    }
                });
            }

        } else {
            typeFilterLayout.setVisibility(View.GONE);
        }
        reloadTickets();
    }

    /**
     * Caches the child views of one ticket row, stored as the row's tag so recycled rows skip the
     * findViewById lookups.
     */
    class TicketViewHolder {
        FontTextView stageText, customerName, timeText;
        FontBoldTextView identifierText, summaryText, customerInitials;
        ImageView customerIcon, circleOutline, statusIcon, circleIcon;
        LinearLayout topContainer, infoLayout;
        RelativeLayout textIconLayout;
        View topLine;
    }

    public class TicketAdapter extends BaseAdapter {
        /**
         * Overwritten on each getView call with the holder of the row being bound.
         */
        TicketViewHolder holder = new TicketViewHolder();

        @Override
        public int getCount() {
            return tickets.size();
        }

        @Override
        public Tickets getItem(int position) {
            return tickets.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position is used as the id, so ids are not stable across reloads.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Tickets ticket = getItem(position);
            // New rows are inflated and their holder stored as the tag. Recycled rows reuse the
            // tag, so every field below must be set again for the new ticket.
            if (convertView == null) {
                convertView = activity.getLayoutInflater().inflate(R.layout.ticket_item, null);
                holder = new TicketViewHolder();
                holder.customerName = (FontTextView) convertView.findViewById(R.id.tv_customer_name);
                holder.identifierText = (FontBoldTextView) convertView.findViewById(R.id.tv_identifier);
                holder.stageText = (FontTextView) convertView.findViewById(R.id.tv_stage);
                holder.customerIcon = (ImageView) convertView.findViewById(R.id.iv_customer_icon);
                holder.summaryText = (FontBoldTextView) convertView.findViewById(R.id.tv_summary);
                holder.topLine = convertView.findViewById(R.id.view_line_top);
                holder.topContainer = (LinearLayout) convertView.findViewById(R.id.ll_top_container);
                holder.circleOutline = (ImageView) convertView.findViewById(R.id.iv_circle_outline);
                holder.statusIcon = (ImageView) convertView.findViewById(R.id.iv_status);
                holder.timeText = (FontTextView) convertView.findViewById(R.id.tv_time);
                holder.textIconLayout = (RelativeLayout) convertView.findViewById(R.id.rl_text_icon);
                holder.circleIcon = (ImageView) convertView.findViewById(R.id.iv_circle);
                holder.customerInitials = (FontBoldTextView) convertView.findViewById(R.id.tv_customer_title);
                holder.infoLayout = (LinearLayout) convertView.findViewById(R.id.ll_info);
                convertView.setTag(holder);
            } else {
                holder = (TicketViewHolder) convertView.getTag();
            }

            holder.stageText.setText(ticket.getStage());
            // The stage colour comes first from the ticket's stage label. Without one, the header
            // bg colour is used when the config UI isBg is set, otherwise the header slider
            // colour. Whichever is chosen must be a string Color.parseColor accepts, such as
            // "#RRGGBB", or parseColor throws.
            String stageColor = null;
            if (ticket.getStageLabel() != null)
                stageColor = ticket.getStageLabel();
            else if (app.getConfig().getUi().isBg())
                stageColor = app.getConfig().getUi().getColors().getHeader().getBg();
            else
                stageColor = app.getConfig().getUi().getColors().getHeader().getSlider();

            // The background is reset to the rounded shape before it is cast to GradientDrawable
            // and tinted with the stage colour.
            holder.stageText.setBackgroundResource(R.drawable.rounded_corner_tciket);
            ((GradientDrawable) holder.stageText.getBackground()).setColor(Color.parseColor(stageColor));
            // Text is white on dark stage colours and black on light ones so the label stays
            // readable.
            if(AppUtils.isDarkColor(Color.parseColor(stageColor)))
                holder.stageText.setTextColor(Color.WHITE);
            else
                holder.stageText.setTextColor(Color.BLACK);

            holder.topLine.setBackgroundColor(Color.parseColor(stageColor));
            holder.circleOutline.setColorFilter(Color.parseColor(stageColor));

            holder.identifierText.setText(ticket.getIden());
            holder.timeText.setText(ticket.getCreated());
            holder.summaryText.setText(ticket.getTitle());

            // With a thumbnail, the image replaces the initials circle. Picasso loads it fitted,
            // centre-cropped and rounded, with a default user placeholder. Tapping it opens
            // ImageViewer with the URL under the "data" extra.
            if (ticket.getThumb() != null) {
                holder.textIconLayout.setVisibility(View.GONE);
                holder.customerIcon.setVisibility(View.VISIBLE);
                RequestCreator requestCreator = Picasso.with(activity).load(ticket.getThumb());
                requestCreator.fit();
                requestCreator.centerCrop();

                requestCreator.placeholder(getResources().getDrawable(R.drawable.default_user));
                requestCreator.transform(new RoundedBitmapTransformation(300, 1));
                requestCreator.into(holder.customerIcon);
                holder.customerIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(activity, ImageViewer.class);
                        intent.putExtra("data", ticket.getThumb());
                        activity.startActivityForResult(intent, 0);
                    }
                });
            } else {
                holder.textIconLayout.setVisibility(View.VISIBLE);
                holder.customerIcon.setVisibility(View.GONE);

                String upperString = null;
                // The initials are cleared first and then set only when they can be derived.
                holder.customerInitials.setText("");
                // Initials come from AppUtils.getInitials on the customer string and are
                // upper-cased. A null customer or null initials leave the text empty.
                if (ticket.getCustomer() != null) {
                    upperString = AppUtils.getInitials(ticket.getCustomer());
                    if (upperString != null) {
                        holder.customerInitials.setText(upperString.toUpperCase());
                    }
                }

                // The initials text colour and circle tint follow the stage label only when the
                // ticket has one, using the same dark-colour contrast rule as the stage text.
                if (ticket.getStageLabel() != null) {
                    if(AppUtils.isDarkColor(Color.parseColor(ticket.getStageLabel())))
                        holder.customerInitials.setTextColor(activity.getResources().getColor(R.color.white));
                    else
                        holder.customerInitials.setTextColor(activity.getResources().getColor(R.color.black));
                    holder.circleIcon.setColorFilter(Color.parseColor(ticket.getStageLabel()));
                }
            }

            holder.customerName.setText(ticket.getCustomer());
            // This runs for every bind, so the info rows are always rebuilt from this ticket's
            // data.
            renderKeyValues(ticket.getInfo(), holder.infoLayout);

            // Tapping the top of a row asks the activity to show its note dialog for this ticket's
            // id.
            holder.topContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.showNoteDialog(ticket.getId());
                }
            });

            // An explicit status colour wins. Otherwise open tickets are tinted green and closed
            // ones red.
            if (ticket.getStatusColor() != null) {
                holder.statusIcon.setColorFilter(Color.parseColor(ticket.getStatusColor()));
            } else {
                if (ticket.isOpen()) {
                    holder.statusIcon.setColorFilter(Color.GREEN);
                } else {
                    holder.statusIcon.setColorFilter(Color.RED);
                }
            }
            // The tooltip shows the translated "status" label, " : ", and the ticket's open status
            // text.
            holder.statusIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppUtils.showTooltip(view, AppUtils.translate(activity, getResources().getString(R.string.status)) + " : " + ticket.getOpenStatus(), activity, app);
                }
            });
            return convertView;
        }
    }
    /**
     * Takes the choices from FilterDialog and ignores the customer list. A null or empty search
     * term clears the search and hides its chip. statusFilter is stored as given and is only read
     * later by onProgress. It must be set before renderTypeTags, because that call triggers the
     * reload that applies all three filters.
     */
    @Override
    public void onOrderDataLoaded(List<TypeOrder> selectedTypes, List<Customer> customers, String searchQuery, String statusFilter) {
        this.selectedTypes.clear();
        this.selectedTypes.addAll(selectedTypes);
        if (searchQuery != null && searchQuery.length() > 0) {
            this.searchQuery = searchQuery;
            searchFilterLayout.setVisibility(View.VISIBLE);
            searchText.setText(searchQuery);
        } else {
            this.searchQuery = null;
            searchFilterLayout.setVisibility(View.GONE);
        }
        this.statusFilter = statusFilter;
        renderTypeTags(selectedTypes);
    }
}
