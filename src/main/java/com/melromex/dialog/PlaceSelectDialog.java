/*
 * Shows a full-screen, searchable, paged list of places, where the user picks one and confirms it
 * with the done button. The chosen place goes to whichever of the two callback types the
 * constructor received. reload resets the page, the list and the selection, then either starts a
 * request through onProgress or, if a request is already in flight, marks a reload as pending.
 * onResponse then drops the stale reply and requests again. onScroll asks for the next page when
 * the end of the list is reached. A preselected place is highlighted when a loaded page contains
 * its id. The add button asks the hosting activity to fetch the location, passing this dialog as
 * the RefreshCallback.
 */
package com.melromex.dialog;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melromex.BaseActivity;
import com.melromex.CustomerDetailActivity;
import com.melromex.callbacks.RefreshCallback;
import com.melromex.callbacks.SelectionCallback;
import com.melromex.commons.AppUtils;
import com.melromex.commons.RequestInfo;
import com.melromex.commons.TrackApplication;
import com.melromex.network.ApiCaller;
import com.melromex.network.listener.EntitySelectListener;
import com.melromex.network.listener.UploadView;
import com.melromex.model.Place;
import com.melromex.response.GenericResponse;
import com.melromex.response.PlaceListResponse;
import com.melromex.trackwick.R;
import com.melromex.views.FontEditTextView;
import com.melromex.views.FontTextView;

import java.util.ArrayList;
import java.util.List;

public class PlaceSelectDialog extends FullScreenDialog implements UploadView, AbsListView.OnScrollListener, RefreshCallback {
    private TrackApplication app;
    private FragmentActivity activity;
    private PlaceAdapter adapter;
    private FontEditTextView searchEdit;
    /**
     * Holds every loaded page in order. The adapter reads it directly, and reload clears it.
     */
    private List<Place> places = new ArrayList<>();
    private ProgressBar loader;
    private View divider;
    /**
     * Accent colour taken from the header config in onCreate. The adapter parses it for the
     * right-hand text and the selected row.
     */
    private String themeColor = null;
    private Place selectedPlace = null;
    private SelectionCallback listener;
    private ImageView doneButton;
    /**
     * Zero-based page index sent with each request. onScroll raises it, reload sets it back to 0,
     * and a failed later page lowers it again.
     */
    private int page = 0;
    private SwipeRefreshLayout refreshLayout;
    private View errorLayout;
    private TextView errorMessage;
    /**
     * Starts true, so onScroll requests nothing until the first response has cleared it.
     */
    private boolean loading = true;
    /**
     * True from onProgress until the next onResponse. reload uses it to avoid starting a second
     * request at the same time.
     */
    private boolean inFlight = false;
    /**
     * Set when reload runs during a request. The reply that then arrives is thrown away and the
     * request is sent again.
     */
    private boolean reloadPending = false;
    /**
     * Copied from the response's isHm flag. onScroll only fetches another page while it is true.
     */
    private boolean hasMore = false;
    /**
     * Follows the search field on each keystroke, but a new search only starts on the IME search
     * action or the reset icon. Null and "" both mean no filter text was typed.
     */
    private String searchText = null;
    private PlaceSelectDialog self = this;
    private Place preselected;
    private EntitySelectListener pickListener;

    /**
     * The context must be a FragmentActivity, since it is cast and then used for its application,
     * inflater and input method service. This constructor reports the choice through a
     * SelectionCallback.
     */
    public PlaceSelectDialog(Context context, SelectionCallback listener, Place preselected) {
        super(context, R.style.full_screen_without_status_bar);
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().getAttributes().windowAnimations = R.style.CalenderAnimation;
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        this.activity = (FragmentActivity) context;
        this.app = (TrackApplication) this.activity.getApplication();
        this.listener = listener;
        this.preselected = preselected;
    }

    /**
     * This constructor reports the choice through an EntitySelectListener instead. A non-null
     * pickListener also switches the add button to mode 1.
     */
    public PlaceSelectDialog(Context context, EntitySelectListener pickListener, Place preselected) {
        super(context, R.style.full_screen_without_status_bar);
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().getAttributes().windowAnimations = R.style.CalenderAnimation;
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        this.activity = (FragmentActivity) context;
        this.app = (TrackApplication) this.activity.getApplication();
        this.listener = null;
        this.preselected = preselected;
        this.pickListener = pickListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_place_name);
        // Makes the window match its parent in both directions (-1 is MATCH_PARENT), now that the
        // content is set.
        getWindow().setLayout(-1, -1);
        AppUtils.setupDialog(self);
        divider = findViewById(R.id.view_divider);
        refreshLayout = findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setColorSchemeColors(TrackApplication.primaryColor, TrackApplication.backgroundColor);
        errorLayout = findViewById(R.id.error_layout);
        errorLayout.setVisibility(View.GONE);
        errorMessage = findViewById(R.id.error_message);
        errorMessage.setTextColor(TrackApplication.primaryColor);
        loader = findViewById(R.id.pb_loader);
        View mainLayout = findViewById(R.id.ll_root);
        mainLayout.setBackgroundColor(TrackApplication.backgroundColor);
        searchEdit = findViewById(R.id.et_search);
        searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        final ImageView searchIcon = findViewById(R.id.search);
        final ImageView resetIcon = findViewById(R.id.reset);
        RelativeLayout searchLayout = findViewById(R.id.rl_search);
        searchEdit.addTextChangedListener(new TextWatcher() {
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
        resetIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setText("") calls onTextChanged, which sets searchText to "". The null
                // assignment on the next line has to come after it.
                searchEdit.setText("");
                searchText = null;
                reload();
                resetIcon.setVisibility(View.GONE);
                searchIcon.setVisibility(View.VISIBLE);
            }
        });

        // A search keeps the text that was typed, reloads from page 0 and shows the reset icon
        // only when there is text. It also hides the keyboard.
        searchEdit.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                reload();
                if (searchText != null && searchText.length() > 0) {
                    resetIcon.setVisibility(View.VISIBLE);
                    searchIcon.setVisibility(View.GONE);
                } else {
                    resetIcon.setVisibility(View.GONE);
                    searchIcon.setVisibility(View.VISIBLE);
                }
                InputMethodManager in = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                in.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
                return true;
            }
            // Returning false for any other action leaves it to the default editor handling.
            return false;
        });
        ListView listView = findViewById(R.id.lv_customer_name);
        listView.setOnScrollListener(self);
        adapter = new PlaceAdapter();
        listView.setAdapter(adapter);
        View headerLayout = findViewById(R.id.header_layout);
        final TextView titleView = findViewById(R.id.tv_header_title);
        ImageView homeButton = findViewById(R.id.btnHome);
        doneButton = findViewById(R.id.iv_done);
        ImageView addButton = findViewById(R.id.iv_add);
        titleView.setText(AppUtils.localize(activity, activity.getResources().getString(R.string.place)));
        addButton.setVisibility(View.VISIBLE);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The mode passed to the activity is 1 when pickListener is set and 0 otherwise.
                // BaseActivity is checked first, and if the activity is neither type the tap does
                // nothing.
                if (activity instanceof BaseActivity) {
                    if (pickListener != null) {
                        ((BaseActivity) activity).fetchLocationWithCheck(1, self);
                    } else {
                        ((BaseActivity) activity).fetchLocationWithCheck(0, self);
                    }
                } else if (activity instanceof CustomerDetailActivity) {
                    if (pickListener != null) {
                        ((CustomerDetailActivity) activity).checkLocationAndFetch(1, self);
                    } else {
                        ((CustomerDetailActivity) activity).checkLocationAndFetch(0, self);
                    }
                }
            }
        });
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                self.dismiss();
            }
        });
        // The isBg flag works as in the header: it decides whether the bg or the slider colour is
        // the header background. The other colour becomes themeColor, which tints the search box,
        // its icons and the list accents.
        if (app.getConfig().getUi().isBg()) {
            AppUtils.applyBackground(app.getConfig().getUi().getColors().getHeader().getBg(), headerLayout);
            homeButton.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            doneButton.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            addButton.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            AppUtils.applyTextColor(app.getConfig().getUi().getColors().getHeader().getSlider(), titleView);
            themeColor = app.getConfig().getUi().getColors().getHeader().getBg();
            searchEdit.setBackground(AppUtils.getColoredDrawable(app.getConfig().getUi().getColors().getHeader().getBg()));
            searchIcon.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            resetIcon.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));

        } else {

            AppUtils.applyBackground(app.getConfig().getUi().getColors().getHeader().getSlider(), headerLayout);
            homeButton.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            doneButton.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            addButton.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            AppUtils.applyTextColor(app.getConfig().getUi().getColors().getHeader().getBg(), titleView);
            themeColor = app.getConfig().getUi().getColors().getHeader().getSlider();
            searchEdit.setBackground(AppUtils.getColoredDrawable(app.getConfig().getUi().getColors().getHeader().getSlider()));
            searchIcon.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            resetIcon.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
        }
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing happens until a place is selected, either by tapping a row or by a
                // preselected match on a loaded page.
                if (listener != null && selectedPlace != null) {
                    listener.onPlaceSelected(selectedPlace);
                    dismiss();
                } else if (pickListener != null && selectedPlace != null) {
                    pickListener.onPlaceSelected(selectedPlace);
                    dismiss();
                }
            }
        });
        // Pull-to-refresh reloads from page 0. onResponse stops the spinner once the reply is
        // handled.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reload();
            }
        });
        // The first page is loaded as soon as the views exist.
        reload();
    }

    @Override
    public void onStart2() {

    }

    @Override
    public void onStop2() {

    }

    @Override
    public void onProgress(int requesFlag) {
        // Both flags are set before the request goes out, so scrolling and reload both wait for
        // this reply. Each request asks for 20 items of the current page, filtered by searchText,
        // which may be null.
        loading = true;
        inFlight = true;
        loader.setVisibility(View.VISIBLE);
        ApiCaller.getInstance().loadPlaceList(self, app.getEmployee(), page, 20, searchText, false, requesFlag);
    }

    @Override
    public void onRetry(int requesFlag) {

    }

    @Override
    public boolean isReady() {
        // Always true, so reload never skips its reset.
        return true;
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {
    }

    // Loads the next page once the end of the list is reached and more results exist
    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The next page is requested when no request is running, more results exist, the list does
        // not hold exactly 2 rows, and the last row is visible. For example, with 20 rows, first
        // visible 14 and 6 visible, 20 <= 20 holds and page goes from 0 to 1. Setting loading
        // first stops further scroll callbacks from sending the same request again.
        if (!loading && totalItemCount != 2 && hasMore && (totalItemCount <=
                (firstVisibleItem + visibleItemCount))) {
            loading = true;
            page++;
            onProgress(0);
        }
    }

    private void showError(String message) {
        errorLayout.setVisibility(View.VISIBLE);
        errorMessage.setText(message);
    }

    /**
     * The list and selection are cleared at once, so stale rows disappear even while a new request
     * waits behind one that is in flight.
     */
    private void reload() {
        if (isReady()) {
            page = 0;
            places.clear();
            selectedPlace = null;
            adapter.notifyDataSetChanged();
            errorLayout.setVisibility(View.GONE);
            if (inFlight) {
                reloadPending = true;
            } else {
                onProgress(0);
            }
        }
    }

    /**
     * Entry point for RefreshCallback; it does the same as pull-to-refresh.
     */
    @Override
    public void onRefresh() {
        reload();
    }

    @Override
    public void onResponse(GenericResponse genericResponse, RequestInfo requestInfo, int requesFlag) {
        inFlight = false;
        // The stale reply is dropped without touching the list. The loader, the refresh spinner
        // and the loading flag stay as they are, because the request is sent again at once.
        if (reloadPending) {
            reloadPending = false;
            onProgress(0);
            return;
        }
        loader.setVisibility(View.GONE);
        refreshLayout.setRefreshing(false);
        if (page == 0) {
            // The first page is checked with checkResponse and later pages with isResponseOk.
            if (AppUtils.checkResponse(self, this, requestInfo, genericResponse, null, false, requesFlag)) {
                PlaceListResponse response = (PlaceListResponse) genericResponse;
                // hasMore comes from every accepted first page, even an empty one.
                hasMore = response.isHm();
                divider.setVisibility(View.VISIBLE);
                places.addAll(response.getData());
                if (places.isEmpty()) {
                    divider.setVisibility(View.GONE);
                    String msg = genericResponse.getEd();
                    // Uses the server's ed text when it has content, otherwise the localized "no
                    // place found" text.
                    if (!AppUtils.isNotEmpty(msg)) {
                        msg = AppUtils.localize(activity, activity.getResources().getString(R.string.no_place_found));
                    }
                    showError(msg);
                }

                boolean flag = false;

                // Marks each loaded place whose id equals the preselected id and makes it the
                // selection. The done button is shown only when a match was found.
                if (places != null && places.size() > 0) {
                    for (Place place : places) {
                        if (preselected != null && preselected.getId().equals(place.getId())) {
                            place.setSelected(true);
                            selectedPlace = place;
                            flag = true;
                        }
                    }
                }

                if (flag) {
                    doneButton.setVisibility(View.VISIBLE);
                } else {
                    doneButton.setVisibility(View.GONE);
                }

                adapter.notifyDataSetChanged();
            }
        } else {
            if (AppUtils.isResponseOk(this, requestInfo, genericResponse, null, requesFlag)) {
                PlaceListResponse response = (PlaceListResponse) genericResponse;
                // An empty later page changes nothing, so hasMore keeps its value; only loading is
                // cleared at the end.
                if (!response.getData().isEmpty()) {
                    places.addAll(response.getData());
                    boolean flag = false;

                    if (places != null && places.size() > 0) {
                        for (Place place : places) {
                            // The selectedPlace == null check keeps a place the user has already
                            // tapped from being replaced by the preselected one that shows up on a
                            // later page.
                            if (preselected != null && selectedPlace == null && preselected.getId().equals(place.getId())) {
                                place.setSelected(true);
                                selectedPlace = place;
                                flag = true;
                            }
                        }
                    }

                    // The done button stays visible while any selection exists, whether it came
                    // from a tap or from a preselected match.
                    if (flag || selectedPlace != null) {
                        doneButton.setVisibility(View.VISIBLE);
                    } else {
                        doneButton.setVisibility(View.GONE);
                    }
                    adapter.notifyDataSetChanged();
                    hasMore = response.isHm();
                }
            } else {
                // Going back one page means the next scroll asks for the same page again.
                page--;
            }
        }
        // Reached on every path except a pending reload, so a failed page does not block further
        // scrolling.
        loading = false;
    }

    /**
     * Draws the rows straight from the outer places list. Tapping a row makes it the only selected
     * place.
     */
    public class PlaceAdapter extends BaseAdapter {
        /**
         * Overwritten in every getView call, either with a new holder or with the one stored in
         * the recycled view's tag.
         */
        PlaceAdapter.ViewHolder holder = new PlaceAdapter.ViewHolder();

        @Override
        public int getCount() {
            return places.size();
        }

        @Override
        public Place getItem(int pos) {
            return places.get(pos);
        }

        @Override
        public long getItemId(int i) {
            return (long) i;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            final Place item = getItem(position);
            if (view == null) {
                view = activity.getLayoutInflater().inflate(R.layout.task_inside_item_view, null);
                holder = new PlaceAdapter.ViewHolder();
                holder.rowLayout = (RelativeLayout) view.findViewById(R.id.rl_title);
                holder.leftText = (FontTextView) view.findViewById(R.id.tv_left);
                holder.rightText = (FontTextView) view.findViewById(R.id.tv_right);
                holder.titleLayout = (LinearLayout) view.findViewById(R.id.ll_title);
                view.setTag(holder);
            } else {
                holder = (PlaceAdapter.ViewHolder) view.getTag();
            }
            // The title part of the shared row layout is always hidden; only the row itself is
            // shown.
            holder.titleLayout.setVisibility(View.GONE);
            holder.rowLayout.setVisibility(View.VISIBLE);
            holder.leftText.setText(item.getTitle());
            if (AppUtils.isNotEmpty(item.getRight())) {
                holder.rightText.setText(item.getRight());
                holder.rightText.setVisibility(View.VISIBLE);
            } else {
                holder.rightText.setVisibility(View.GONE);
            }
            // themeColor is assigned in onCreate, before any response can add rows.
            holder.rightText.setTextColor(Color.parseColor(themeColor));

            // A selected row gets the accent text colour on the textHint background, and any other
            // row gets black text on white. Both cases are set each time because row views are
            // reused.
            if (item.isSelected() && themeColor != null) {
                holder.leftText.setTextColor(Color.parseColor(themeColor));
                holder.rowLayout.setBackgroundColor(activity.getResources().getColor(R.color.textHint));
            } else {
                holder.leftText.setTextColor(Color.BLACK);
                holder.rowLayout.setBackgroundColor(activity.getResources().getColor(R.color.white));
            }
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clearing every flag before setting this one keeps exactly one place
                    // selected. The done button then becomes available.
                    for (Place place : places) {
                        place.setSelected(false);
                    }
                    item.setSelected(true);
                    selectedPlace = item;
                    notifyDataSetChanged();
                    doneButton.setVisibility(View.VISIBLE);
                }
            });
            return view;
        }

        /**
         * Caches the row's child views in the view tag, so reused rows skip findViewById.
         */
        class ViewHolder {
            RelativeLayout rowLayout;
            LinearLayout titleLayout;
            FontTextView leftText;
            FontTextView rightText;
        }
    }
}
