/*
 * Shows a searchable list of broadcasts, loaded from the server twenty rows at a time, with more
 * rows added as the user scrolls. refreshList goes back to page 0, empties the rows, shows the
 * loaders and calls onProgress, which sends the request; onResponse then replaces the list for
 * page 0 or appends to it for later pages. onScroll moves to the next page when the last row is
 * visible, the server reported more pages and no request is in flight; isLoading keeps it to one
 * request at a time. Typed search text is only stored, and takes effect when the keyboard search
 * action or the reset button triggers a refresh. fragmentRef is assigned in createView and
 * registered as the scroll listener in initViews, so createView has to run first.
 */
package com.melromex.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.squareup.picasso.Picasso;
import com.melromex.commons.AppUtils;
import com.melromex.commons.RequestInfo;
import com.melromex.commons.TrackApplication;
import com.melromex.helper.RoundedBitmapTransformation;
import com.melromex.model.BroadcastList;
import com.melromex.model.FilterOperation;
import com.melromex.model.FilterType;
import com.melromex.model.TableFilter;
import com.melromex.model.TableState;
import com.melromex.network.ApiCaller;
import com.melromex.network.listener.UploadView;
import com.melromex.response.BroadcastListResponse;
import com.melromex.response.GenericResponse;
import com.melromex.trackwick.R;
import com.melromex.views.FontEditTextView;
import com.melromex.views.FontTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The fragment is both the network callback and the list's scroll listener, so request state and
 * paging state are kept in the same fields.
 */
public class BroadcastListFragment extends BaseFragment implements UploadView, AbsListView.OnScrollListener {


    /**
     * Pull-to-refresh container; its spinner is stopped in onResponse whatever the result.
     */
    private SwipeRefreshLayout swipeRefresh;

    /**
     * Full-screen loader shown by refreshList and hidden on every response.
     */
    private ProgressBar progressBar;

    private BroadcastAdapter adapter;
    private View errorLayout;
    private TextView errorMessage;
    private RelativeLayout searchLayout;
    /**
     * pageIndex is zero-based; the request offset is pageIndex * pageSize, so page 2 starts at row
     * 40 and asks for 20 rows.
     */
    private int pageIndex = 0, pageSize = 20;
    /**
     * isLoading starts true, so onScroll requests nothing until the first response arrives;
     * hasMorePages is taken from the response's isHm flag.
     */
    private boolean isLoading = true, hasMorePages = false;
    /**
     * Set in createView and passed as both the scroll listener and the API callback target.
     */
    private BroadcastListFragment fragmentRef;
    /**
     * Backing list read by the adapter on every call; page 0 swaps in the server's list object,
     * later pages append to it.
     */
    private List<BroadcastList> broadcasts = new ArrayList<>();
    private FontEditTextView searchInput;
    /**
     * Updated on every keystroke, set to null by the reset button, and trimmed only when the
     * request filter is built.
     */
    private String searchText = null;
    private ProgressBar searchLoader;
    private Map<String, String> cache = new HashMap<>();

    /**
     * Loaders are hidden and isLoading is cleared before validity is checked, so a failed request
     * still lets scrolling trigger the next attempt.
     */
    @Override
    public void onResponse(GenericResponse response, RequestInfo info, int requestId) {
        progressBar.setVisibility(View.GONE);
        swipeRefresh.setRefreshing(false);
        searchLoader.setVisibility(View.GONE);
        isLoading = false;
        // A first page replaces the whole list and is checked with the isResponseValid variant
        // that also takes fragmentRef; later pages are appended.
        if (pageIndex == 0) {
            if (AppUtils.isResponseValid(fragmentRef, this, info, response, activity, requestId)) {
                BroadcastListResponse broadcastListResponse = (BroadcastListResponse) response;
                broadcasts = broadcastListResponse.getData();
                hasMorePages = broadcastListResponse.isHm();
                // An empty first page shows the server's ed text if it has any, otherwise the
                // localized no_broadcast_found string.
                if (broadcasts.isEmpty()) {
                    String errorMessage = response.getEd();
                    if (!AppUtils.hasText(errorMessage)) {
                        errorMessage = AppUtils.localize(activity, getResources().getString(R.string.no_broadcast_found));
                    }
                    showError(errorMessage);
                }
                adapter.notifyDataSetChanged();
            }
        } else {
            if (AppUtils.isResponseValid(this, info, response, activity, false, requestId)) {
                BroadcastListResponse broadcastListResponse = (BroadcastListResponse) response;
                // hasMorePages is only updated when the page has rows.
                if (!broadcastListResponse.getData().isEmpty()) {
                    broadcasts.addAll(broadcastListResponse.getData());
                    adapter.notifyDataSetChanged();
                    hasMorePages = broadcastListResponse.isHm();
                }
            } else {
                // Undoes the increment made in onScroll, so the next scroll to the bottom asks for
                // the same page again.
                pageIndex--;
            }
        }
    }

    private void showError(String message) {
        errorLayout.setVisibility(View.VISIBLE);
        errorMessage.setText(message);
    }

    /**
     * Sends the request, despite the name: it marks a request in flight, builds the pagination
     * from pageIndex and adds the search filter. For example, pageIndex 1 gives Pagination(20,
     * 20). The requestId is passed through to loadBroadcastList.
     */
    @Override
    public void onProgress(int requestId) {
        isLoading = true;
        TableState state = new TableState();
        state.setPagination(new TableState.Pagination(pageIndex * pageSize, pageSize));
        Map<String, TableFilter> map = new HashMap<>();
        // The empty check uses the untrimmed text; the value sent in the title CONTAINS filter is
        // trimmed.
        if (searchText != null && !searchText.isEmpty()) {
            map.put("title", new TableFilter(FilterType.STATIC, FilterOperation.CONTAINS, searchText.trim()));
        }
        state.setTableFilter(map);
        ApiCaller.getInstance().loadBroadcastList(fragmentRef, state, app.getConfig(), requestId);
    }

    @Override
    public void onStart2() {

    }

    @Override
    public void onStop2() {

    }

    /**
     * Looks up the views and wires the listeners; the list uses fragmentRef for paging, so
     * createView must already have run.
     */
    @Override
    public void initViews() {
        cache.clear();
        swipeRefresh = (SwipeRefreshLayout) this.findView(R.id.swipe_refresh_layout);
        swipeRefresh.setColorSchemeColors(TrackApplication.primaryColor, TrackApplication.accentColor);
        errorLayout = findView(R.id.error_layout);
        errorLayout.setVisibility(View.GONE);
        errorMessage = (TextView) findView(R.id.error_message);
        errorMessage.setTextColor(TrackApplication.primaryColor);
        progressBar = (ProgressBar) findView(R.id.progressbar);
        final ListView listView = (ListView) findView(R.id.listView);
        adapter = new BroadcastAdapter();
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        listView.setOnScrollListener(fragmentRef);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshList();
            }
        });
        searchInput = (FontEditTextView) findView(R.id.et_search);
        searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        final ImageView resetButton = (ImageView) findView(R.id.reset);
        final ImageView searchButton = (ImageView) findView(R.id.search);
        searchLoader = (ProgressBar) findView(R.id.search_loader);
        searchLayout = (RelativeLayout) findView(R.id.rl_search);
        // Only records the text; no request is sent until the search action or a reset.
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                searchText = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // setText("") fires onTextChanged, which stores an empty string; searchText is then set to
        // null, and either value leaves the filter off in onProgress.
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchInput.setText("");
                searchText = null;
                refreshList();
                resetButton.setVisibility(View.GONE);
                searchButton.setVisibility(View.VISIBLE);
            }
        });
        // On the keyboard search action, reloads page 0 with the current text, shows reset instead
        // of search when text is present, and hides the keyboard. It returns true only for that
        // action, so other editor actions fall through.
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    refreshList();
                    if (searchText != null && searchText.length() > 0) {
                        resetButton.setVisibility(View.VISIBLE);
                        searchButton.setVisibility(View.GONE);
                    } else {
                        resetButton.setVisibility(View.GONE);
                        searchButton.setVisibility(View.VISIBLE);
                    }
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
                    handled = true;
                }
                return handled;
            }
        });
    }

    @Override
    protected void loadData() {
        refreshList();
    }

    /**
     * pageIndex is reset before the request so that onResponse takes the first-page branch;
     * notifyDataSetChanged empties the visible list right away.
     */
    public void refreshList() {
        pageIndex = 0;
        broadcasts.clear();
        adapter.notifyDataSetChanged();
        errorLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        searchLoader.setVisibility(View.VISIBLE);
        onProgress(0);
    }

    /**
     * Hiding the search bar also dismisses the soft keyboard from the search field.
     */
    public void setSearchVisible(boolean isVisible) {
        if (isVisible) {
            searchLayout.setVisibility(View.VISIBLE);
        } else {
            searchLayout.setVisibility(View.GONE);
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
        }
    }

    /**
     * Clearing the box fires the text watcher, so searchText becomes empty and the next refresh is
     * unfiltered.
     */
    @Override
    public void onPause() {
        super.onPause();
        searchInput.setText("");
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    /**
     * Loads the next page once the last row is on screen: with 20 rows, first visible 12 and 8
     * visible, 20 <= 12 + 8, so page 1 is requested. Nothing happens while a request is in flight,
     * when hasMorePages is false, or when the list holds exactly two rows.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (!isLoading) {
            if (totalItemCount == 2) {
                return;
            }
            if (hasMorePages && (totalItemCount <= (firstVisibleItem + visibleItemCount))) {
                isLoading = true;
                pageIndex++;
                onProgress(0);
            }
        }
    }

    /**
     * Inflates fragment_broadcast into rootView and stores this fragment in fragmentRef.
     */
    @Override
    public void createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_broadcast, container, false);
        fragmentRef = this;
    }

    /**
     * Reads the outer broadcasts field on each call, so a list swapped in by onResponse shows
     * after notifyDataSetChanged.
     */
    public class BroadcastAdapter extends BaseAdapter {

        /**
         * Shared holder that every getView call overwrites; it is only meaningful during a single
         * bind.
         */
        ViewHolder holder = new ViewHolder();

        @Override
        public int getCount() {
            return broadcasts.size();
        }

        @Override
        public BroadcastList getItem(int position) {
            return broadcasts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses recycled row views through the tag holder, so every bind sets each view's state
         * explicitly to clear what the previous item left behind.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final BroadcastList item = getItem(position);
            if (convertView == null) {
                // inflate the layout
                LayoutInflater inflater = activity.getLayoutInflater();
                convertView = inflater.inflate(R.layout.broadcast_item, null);
                holder = new ViewHolder();
                holder.statusIcon = (ImageView) convertView.findViewById(R.id.iv_status);
                holder.userNameView = (FontTextView) convertView.findViewById(R.id.tv_user_name);
                holder.timeView = (FontTextView) convertView.findViewById(R.id.tv_msg_time);
                holder.lastMsgView = (FontTextView) convertView.findViewById(R.id.tv_last_msg);
                holder.iconView = (ImageView) convertView.findViewById(R.id.iv_icon);
                holder.lastMsgLayout = (LinearLayout) convertView.findViewById(R.id.rl_last_msg);
                holder.typeIcon = (ImageView) convertView.findViewById(R.id.iv_type_icon);
                convertView.setTag(holder);
            } else {
                // re-use the already inflated view
                holder = (ViewHolder) convertView.getTag();
            }
            holder.userNameView.setText(item.getTitle());
            holder.timeView.setText(item.getMsgTime());
            // The message values image, LOCATION, PDF, DOC and AUDIO get a matching type icon, and
            // any other text hides the icon. A null message hides the whole message line.
            if (item.getMsg() != null) {
                holder.typeIcon.setColorFilter(activity.getResources().getColor(R.color.black_light));
                holder.lastMsgLayout.setVisibility(View.VISIBLE);
                holder.lastMsgView.setText(item.getMsg());
                if (item.getMsg().equals("image")) {
                    holder.typeIcon.setVisibility(View.VISIBLE);
                    holder.typeIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_photo));
                } else if (item.getMsg().equals("LOCATION")) {
                    holder.typeIcon.setVisibility(View.VISIBLE);
                    holder.typeIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_marker));
                } else if (item.getMsg().equals("PDF")) {
                    holder.typeIcon.setVisibility(View.VISIBLE);
                    holder.typeIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_pdf));
                } else if (item.getMsg().equals("DOC")) {
                    holder.typeIcon.setVisibility(View.VISIBLE);
                    holder.typeIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_doc));
                } else if (item.getMsg().equals("AUDIO")) {
                    holder.typeIcon.setVisibility(View.VISIBLE);
                    holder.typeIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_audio));
                } else {
                    holder.typeIcon.setVisibility(View.GONE);
                }
            } else {
                holder.lastMsgLayout.setVisibility(View.GONE);
            }
            // A thumbnail is loaded with Picasso, fitted, center-cropped and rounded, with the
            // group icon as placeholder; items without one show the group icon directly.
            if (item.getThumb() != null) {
                Picasso
                        .with(activity)
                        .load(item.getThumb())
                        .fit()
                        .centerCrop()
                        .transform(new RoundedBitmapTransformation(300, 1))
                        .placeholder(activity.getResources().getDrawable(R.drawable.ic_group_user))
                        .into(holder.iconView);
            } else {
                holder.iconView.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_group_user));
            }
            // The listener is replaced on every bind, so a recycled row opens the item it now
            // shows.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.showBroadcastDetailsDialog(item, item.getId());
                }
            });
            return convertView;
        }

        /**
         * Caches the child views of a row so findViewById runs only when a row is first inflated.
         */
        class ViewHolder {
            ImageView statusIcon;
            FontTextView userNameView;
            FontTextView timeView, lastMsgView;
            ImageView iconView, typeIcon;
            LinearLayout lastMsgLayout;
        }
    }

}
