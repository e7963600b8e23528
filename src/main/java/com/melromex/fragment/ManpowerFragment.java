/*
 * Shows a paged, searchable list of manpower rows and records punches for them. Rows are fetched
 * through ApiCaller, and the results come back in onResponse. Request type 0 loads a page: page 0
 * replaces manpowerList and allManpower, and later pages append to both. Type 1 refreshes or
 * removes the single row named by searchId. After each load, local database entries mark matching
 * rows as synced and copy their punch state onto them. Search text filters allManpower by name
 * into manpowerList. A punch tap goes through PunchClickListener to punchManpower, which sets
 * punchState; onLocationNoteSubmitted then leads to savePunch, which writes a Punch and a local
 * marker through the activity's database helpers.
 */
package com.melromex.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.melromex.ManpowerDetailActivity;
import com.melromex.callbacks.LocationSubmitCallback;
import com.melromex.commons.AppUtils;
import com.melromex.commons.RequestInfo;
import com.melromex.commons.SharedFlags;
import com.melromex.commons.TrackApplication;
import com.melromex.dialog.ConfirmCommentDialog;
import com.melromex.helper.RoundedBitmapTransformation;
import com.melromex.model.Manpower;
import com.melromex.model.ManpowerLocal;
import com.melromex.model.MulImageData;
import com.melromex.model.Punch;
import com.melromex.model.Summary;
import com.melromex.network.ApiCaller;
import com.melromex.api.listener.ErrorListener;
import com.melromex.network.listener.UploadView;
import com.melromex.response.GenericResponse;
import com.melromex.response.ManpowerResponse;
import com.melromex.trackwick.R;
import com.melromex.views.FontBoldTextView;
import com.melromex.views.FontEditTextView;
import com.melromex.views.FontLightTextView;
import com.melromex.views.FontTextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

@SuppressWarnings("RedundantIfStatement")
public class ManpowerFragment extends BaseFragment implements UploadView, AbsListView.OnScrollListener, LocationSubmitCallback {
    private ListView listView;
    /**
     * Rows the adapter draws. The filter replaces this list object with its result, so it can hold
     * fewer rows than allManpower while a search is active.
     */
    private List<Manpower> manpowerList = new ArrayList<>();
    /**
     * Every row loaded since the last page-0 response, across all pages. It is the source the name
     * filter searches. The same Manpower objects appear in both lists.
     */
    private List<Manpower> allManpower = new ArrayList<>();
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Zero-based page index sent with request type 0. Page 0 means replace and any other value
     * means append. It is stepped back by one when a later page comes back invalid.
     */
    private int page = 0;
    /**
     * onScroll only requests more pages while this stays 20.
     */
    private int pageSize = 20;
    /**
     * Starts true so onScroll asks for nothing before the first response arrives. onProgress sets
     * it and the top of onResponse clears it.
     */
    private boolean loading = true;
    /**
     * Taken from isHm of the latest list response. It is forced to false by an empty later page.
     */
    private boolean hasMore = false;
    private ManpowerAdapter adapter;
    /**
     * Set in createView, which runs before initViews. initViews registers it as the scroll
     * listener, so that order must hold or the listener is null.
     */
    private ManpowerFragment fragment;
    private ProgressBar progressBar;
    /**
     * Either "IN" or "OUT", chosen in punchManpower and read later by savePunch. It therefore
     * holds the state for the last row tapped, and it is null before the first tap.
     */
    private String punchState = null;
    private RelativeLayout errorLayout;
    private FontTextView errorText;
    /**
     * Extra filter sent with every list request. It stays empty until a summary box sets it, and
     * reload keeps it, so the filter persists across refreshes.
     */
    private String query = "";

    private FontEditTextView searchInput;
    private ImageView searchButton;
    private ProgressBar searchProgress;
    private ImageView resetButton;
    private RelativeLayout searchLayout;
    /**
     * Id of the row that request type 1 refreshes. searchManpower sets it, and onResponse compares
     * it case-insensitively.
     */
    private String searchId;
    /**
     * Server time minus device time, in milliseconds, from the last valid page-0 response. For
     * example, a server time of 1500 with a device time of 1000 gives 500. It is 0 until then and
     * is sent with every punch.
     */
    private long timeOffset;
    /**
     * Fallback accent color. initViews always overwrites it from the header config, either bg or
     * slider depending on isBg().
     */
    private int accentColor = Color.WHITE;

    private LinearLayout headerLayout;

    @SuppressLint("InflateParams")
    @Override
    public void initViews() {
        swipeRefresh = (SwipeRefreshLayout) findView(R.id.swipe_refresh_layout);
        swipeRefresh.setColorSchemeColors(TrackApplication.colorPrimary, TrackApplication.colorSecondary);
        listView = (ListView) findView(R.id.lv_manpower);
        progressBar = (ProgressBar) findView(R.id.pb_loader);
        errorLayout = (RelativeLayout) findView(R.id.error_layout);
        errorText = (FontTextView) findView(R.id.error_message);
        errorText.setTextColor(TrackApplication.colorPrimary);
        adapter = new ManpowerAdapter();
        listView.setAdapter(adapter);
        listView.setOnScrollListener(fragment);
        // A pull-to-refresh gesture runs the same reload as the first load.
        swipeRefresh.setOnRefreshListener(this::reload);
        searchInput = (FontEditTextView) findView(R.id.et_search);
        resetButton = (ImageView) findView(R.id.reset);
        searchButton = (ImageView) findView(R.id.search);
        searchProgress = (ProgressBar) findView(R.id.search_loader);
        searchLayout = (RelativeLayout) findView(R.id.rl_search);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke re-filters allManpower by name. The result replaces manpowerList
                // in publishResults.
                adapter.getFilter().filter(s.toString());
                // The reset icon shows while text is present and the search icon shows while the
                // field is empty.
                if (s.toString().length() > 0) {
                    resetButton.setVisibility(View.VISIBLE);
                    searchButton.setVisibility(View.GONE);
                } else {
                    resetButton.setVisibility(View.GONE);
                    searchButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        resetButton.setOnClickListener(v -> {
            // Clearing the text fires onTextChanged with an empty string. That matches every name,
            // so all loaded rows return and the icons swap back.
            searchInput.setText("");
        });
        // isBg picks the header bg color for the accent, input and icons; otherwise the slider
        // color is used. Color.parseColor throws IllegalArgumentException on a string it cannot
        // read.
        if (app.getConfig().getUi().isBg()) {
            accentColor = Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg());
            searchInput.setBackground(AppUtils.createInputBackground(app.getConfig().getUi().getColors().getHeader().getBg()));
            searchButton.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            resetButton.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
        } else {
            searchInput.setBackground(AppUtils.createInputBackground(app.getConfig().getUi().getColors().getHeader().getSlider()));
            accentColor = Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider());
            searchButton.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            resetButton.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
        }

        final FloatingActionButton fab = (FloatingActionButton) findView(R.id.fab_add);
        fab.setBackgroundTintList(ColorStateList.valueOf(accentColor));
        // The icon contrasts with the tint: white on a dark accent, black on a light one.
        if (AppUtils.isDarkColor(accentColor)) {
            fab.setColorFilter(Color.WHITE);
        } else {
            fab.setColorFilter(Color.BLACK);
        }
        // The add button appears only when the employee config allows manpower.
        if (app.getConfig().getEmployeeResponse().isManpower()) {
            fab.setVisibility(View.VISIBLE);
        } else {
            fab.setVisibility(View.GONE);
        }
        fab.setOnClickListener(view -> {
            // The form opens with no id, whereas each row's edit button passes that row's id.
            activity.openManpowerForm(null);
        });
    }

    @Override
    protected void loadData() {
        reload();
    }

    /**
     * Returns to page 0, empties the shown rows and fires request type 0. allManpower is not
     * cleared here; it is replaced when the page-0 response arrives.
     */
    public void reload() {
        page = 0;
        manpowerList.clear();
        adapter.notifyDataSetChanged();
        errorLayout.setVisibility(View.GONE);
        // onProgress(0) sets loading, shows the spinner and sends the request with the current
        // page and query.
        onProgress(0);
    }

    public void setSearchVisible(boolean visible) {
        if (visible) {
            searchLayout.setVisibility(View.VISIBLE);
        } else {
            // Clearing the text runs the filter with an empty string, which restores every loaded
            // row before the bar hides. The keyboard is then dismissed.
            searchInput.setText("");
            searchLayout.setVisibility(View.GONE);
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The search text is cleared so the list is unfiltered when the screen comes back.
        searchInput.setText("");
    }

    @Override
    public void onResume() {
        super.onResume();
        // SharedFlags.enabled is a static flag. When it is set, the list reloads once and the flag
        // is cleared, so later resumes do not reload again.
        if (SharedFlags.enabled) {
            reload();
            SharedFlags.enabled = false;
        }
    }

    /**
     * Reads the outer manpowerList on every call, so reassigning that field in the filter or in
     * onResponse takes effect after notifyDataSetChanged.
     */
    public class ManpowerAdapter extends BaseAdapter implements Filterable {

        /**
         * PunchClickListener reaches app, activity and punchManpower through this field.
         */
        final ManpowerFragment fragment = ManpowerFragment.this;

        /**
         * Reassigned on each getView call to the holder of the row being bound.
         */
        ViewHolder holder = new ViewHolder();

        class ViewHolder {
            FontBoldTextView title;

            ImageView editButton;

            RelativeLayout punchButtonLayout;

            RelativeLayout iconLayout;

            FontTextView statusText;

            FontTextView punchButtonText;

            FontTextView initialText;

            ImageView iconImage;

            ImageView circleImage;

            FontTextView identifier;

            View divider;

            ImageView statusIcon;

            /**
             * The initial letter's text colors as inflated. They are restored for rows without a
             * label.
             */
            ColorStateList initialColors;

        }

        private ManpowerFilter filter;
        public ManpowerAdapter() {
            filter = new ManpowerFilter();
        }

        @Override
        public int getCount() {
            return manpowerList.size();
        }

        @Override
        public Manpower getItem(int position) {
            return manpowerList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is just the position, so it changes when rows are filtered or removed.
            return position;
        }

        @Override
        public Filter getFilter() {
            return filter;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            final Manpower manpower = getItem(position);
            // A new row view is inflated and its child views are cached in a holder stored as the
            // view's tag. Recycled views reuse that holder.
            if (convertView == null) {
                convertView = activity.getLayoutInflater().inflate(
                        R.layout.manpower_items, null);
                holder = new ViewHolder();

                holder.statusIcon = convertView.findViewById(R.id.iv_status);
                holder.iconLayout = convertView.findViewById(R.id.rl_employee_icon);
                holder.iconImage = convertView.findViewById(R.id.iv_icon);
                holder.initialText = convertView.findViewById(R.id.tv_employee_title);
                holder.title = convertView.findViewById(R.id.tv_title);
                holder.identifier = convertView.findViewById(R.id.tv_identifier);
                holder.circleImage = convertView.findViewById(R.id.iv_circle);
                holder.punchButtonText = convertView.findViewById(R.id.tv_btn);
                holder.editButton = convertView.findViewById(R.id.iv_edit);
                holder.punchButtonLayout = convertView.findViewById(R.id.rl_punch_btn);
                holder.statusText = convertView.findViewById(R.id.tv_status);
                holder.divider = convertView.findViewById(R.id.view_divider);
                // These colors are read before any setTextColor call, so they are the layout's own
                // colors.
                holder.initialColors = holder.initialText.getTextColors();
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.title.setText(manpower.getName());
            holder.statusText.setText(manpower.getStatus());
            holder.identifier.setText(manpower.getIden());

            // The status dot shows only when a status color is given. Tapping it pops up statusMsg
            // when that is non-null.
            if (manpower.getStatusColor() != null) {
                holder.statusIcon.setVisibility(View.VISIBLE);
                holder.statusIcon.setColorFilter(Color.parseColor(manpower.getStatusColor()));
                holder.statusIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (manpower.getStatusMsg() != null)
                            AppUtils.showPopup(v, manpower.getStatusMsg(), activity, app);
                    }
                });
            } else {
                holder.statusIcon.setVisibility(View.GONE);
            }
            // When a thumbnail URL exists, Picasso loads it cropped and rounded, with default_user
            // as the placeholder. Otherwise, a colored circle shows the upper-cased first letter
            // of the name.
            if (manpower.getThumb() != null) {
                RequestCreator request = Picasso.with(activity).load(manpower.getThumb());
                request.fit();
                request.centerCrop();
                request.placeholder(getResources().getDrawable(R.drawable.default_user));
                request.transform(new RoundedBitmapTransformation(300, 1));
                request.into(holder.iconImage);
                holder.iconImage.setVisibility(View.VISIBLE);
                holder.iconLayout.setVisibility(View.GONE);
            } else {
                holder.iconImage.setVisibility(View.GONE);
                holder.iconLayout.setVisibility(View.VISIBLE);
                holder.initialText.setText(String.valueOf(manpower.getName().toUpperCase().charAt(0)));
                // When the label is null, the circle and letter return to their inflated colors.
                if (manpower.getLabel() != null) {
                    // The letter is white on a dark label color and black on a light one.
                    if (AppUtils.isDarkColor(Color.parseColor(manpower.getLabel()))) {
                        holder.initialText.setTextColor(activity.getResources().getColor(R.color.white));
                    } else {
                        holder.initialText.setTextColor(activity.getResources().getColor(R.color.black));
                    }
                    holder.circleImage.setColorFilter(Color.parseColor(manpower.getLabel()));
                } else {
                    holder.circleImage.clearColorFilter();
                    holder.initialText.setTextColor(holder.initialColors);
                }
            }
            holder.editButton.setOnClickListener(view -> activity.openManpowerForm(manpower.getId()));

            // A fresh listener is created on each bind, so it holds this position's Manpower even
            // when the view is recycled.
            holder.punchButtonLayout.setOnClickListener(new PunchClickListener(this, manpower));

            // The divider takes the header color that the accent does not use.
            if (app.getConfig().getUi().isBg()) {
                holder.divider.setBackgroundColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            } else {
                holder.divider.setBackgroundColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            }
            // Tapping the row opens the detail screen, with the row id in the "data" extra.
            convertView.setOnClickListener(view -> {
                Intent mpDetail = new Intent(activity, ManpowerDetailActivity.class);
                mpDetail.putExtra("data", manpower.getId());
                activity.startActivity(mpDetail);
            });

            // Unsynced rows use the row's own colors when both are given, and otherwise the two
            // header colors swapped. Synced rows are dark gray, and PunchClickListener ignores
            // taps on them.
            if (!manpower.isSync()) {
                if (manpower.getBgColor() != null && manpower.getTextColor() != null) {
                    holder.punchButtonLayout.setBackgroundColor(Color.parseColor(manpower.getBgColor()));
                    holder.punchButtonText.setTextColor(Color.parseColor(manpower.getTextColor()));
                } else {
                    if (app.getConfig().getUi().isBg()) {
                        holder.punchButtonLayout.setBackgroundColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
                        holder.punchButtonText.setTextColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
                    } else {
                        holder.punchButtonLayout.setBackgroundColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
                        holder.punchButtonText.setTextColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
                    }
                }
                // A state of "OUT" offers punch in. A null state or any other value offers punch
                // out.
                if (manpower.getPunchState() != null && manpower.getPunchState().equals("OUT")) {
                    holder.punchButtonText.setText(AppUtils.translate(activity, getResources().getString(R.string.punch_in)));
                } else {
                    holder.punchButtonText.setText(AppUtils.translate(activity, getResources().getString(R.string.punch_out)));
                }
            } else {
                holder.punchButtonLayout.setBackgroundColor(Color.DKGRAY);
                holder.punchButtonText.setTextColor(Color.WHITE);
                if (manpower.getPunchState() != null && manpower.getPunchState().equals("OUT")) {
                    // Synced rows prefer the employee config's label and fall back to the
                    // translated resource string.
                    if (app.getConfig().getEmployeeResponse().getPunchInLabel() != null) {
                        holder.punchButtonText.setText(app.getConfig().getEmployeeResponse().getPunchInLabel());
                    } else {
                        holder.punchButtonText.setText(AppUtils.translate(activity, getResources().getString(R.string.punch_in)));
                    }
                } else {
                    if (app.getConfig().getEmployeeResponse().getPunchOutLabel() != null) {
                        holder.punchButtonText.setText(app.getConfig().getEmployeeResponse().getPunchOutLabel());
                    } else {
                        holder.punchButtonText.setText(AppUtils.translate(activity, getResources().getString(R.string.punch_out)));
                    }
                }
            }

            return convertView;
        }

        private class ManpowerFilter extends Filter {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Matching lower-cases both sides and uses contains. For example, "an" matches
                // "Anna" and "Bjan", and an empty constraint matches every row. The scan runs over
                // allManpower, not the current list.
                String filterString = constraint.toString().toLowerCase();
                FilterResults results = new FilterResults();

                final List<Manpower> list = allManpower;
                int count = list.size();
                final ArrayList<Manpower> nlist = new ArrayList<Manpower>(count);
                Manpower filterableString;
                for (int i = 0; i < count; i++) {
                    filterableString = list.get(i);
                    if (filterableString.getName().toLowerCase().contains(filterString)) {
                        nlist.add(filterableString);
                    }
                }

                results.values = nlist;
                results.count = nlist.size();

                return results;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The shown list becomes the filter's new list, so later page appends in
                // onResponse go into this list.
                manpowerList = (ArrayList<Manpower>) results.values;
                notifyDataSetChanged();
                if (manpowerList != null) {
                    // An empty result hides the list and shows the no_manpower_found message. A
                    // non-empty result shows the list again.
                    if (manpowerList.size() == 0) {
                        listView.setVisibility(View.GONE);
                        errorLayout.setVisibility(View.VISIBLE);
                        errorText.setText(AppUtils.translate(activity, activity.getResources().getString(R.string.no_manpower_found)));
                        errorText.setTextColor(TrackApplication.colorPrimary);
                    } else {
                        errorLayout.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

    }

    /**
     * The error layout appears with the message; the list's own visibility is not changed here.
     */
    public void showError(String msg) {
        errorLayout.setVisibility(View.VISIBLE);
        errorText.setText(msg);
    }

    @Override
    public void createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_manpower, container, false);
        fragment = this;
    }

    @SuppressWarnings("Convert2Lambda")
    @SuppressLint("InflateParams")
    @Override
    public void onResponse(GenericResponse response, RequestInfo request, int type) {
        // Every response, valid or not and of either type, hides the spinners, stops the refresh
        // and clears loading.
        progressBar.setVisibility(View.GONE);
        searchProgress.setVisibility(View.GONE);
        swipeRefresh.setRefreshing(false);
        loading = false;
        // type echoes the requestId passed to onProgress: 0 is a list page and 1 is a single-row
        // refresh.
        switch (type) {
            case 0:
                if (page == 0) {
                    // Only a page accepted by AppUtils.isValidResponse is applied. Otherwise, the
                    // list stays as reload left it.
                    if (AppUtils.isValidResponse(fragment, this, request, response,
                            activity, false, type)) {
                        ManpowerResponse res = (ManpowerResponse) response;
                        hasMore = res.isHm();
                        // The old list object is emptied and the field then points to a fresh list
                        // holding this page.
                        manpowerList.clear();
                        manpowerList = new ArrayList<>();
                        manpowerList.addAll(res.getData());

                        // For an empty first page, the server's ed text is shown when non-empty,
                        // otherwise the default message.
                        if (manpowerList.isEmpty()) {
                            String ed = response.getEd();
                            if (!AppUtils.isNotEmpty(ed)) {
                                showError(AppUtils.translate(activity, getResources().getString(R.string.no_manpower_found)));
                            } else {
                                showError(ed);
                            }
                        }

                        // Sync with local storage
                        for (Manpower manpower : manpowerList) {
                            // Every row is reset to unsynced first. Only ids found in the local
                            // store are then marked synced and take the stored punch state. For
                            // example, a local entry with id 7 and state IN turns server row 7
                            // gray, with punchState IN.
                            manpower.setSync(false);
                        }

                        // getAllManpower is called again in the guard and again for each row in
                        // the loop below.
                        if (activity.manpowerDbHelper != null && activity.manpowerDbHelper.getAllManpower() != null && activity.manpowerDbHelper.getAllManpower().size() > 0) {
                            for (Manpower manpower : manpowerList) {
                                for (ManpowerLocal local : activity.manpowerDbHelper.getAllManpower()) {
                                    if (manpower.getId().equals(local.getId())) {
                                        manpower.setPunchState(local.getPunchState());
                                        manpower.setSync(true);
                                    }
                                }
                            }
                        }
                        // The filter source is rebuilt from this page alone, sharing the same row
                        // objects as manpowerList.
                        allManpower = new ArrayList<>();
                        allManpower.addAll(manpowerList);
                        adapter.notifyDataSetChanged();
                        // The summary header is rebuilt on every valid page-0 response.
                        showSummary(res);
                        // This response's server time gives the new offset, as in the timeOffset
                        // field example.
                        timeOffset = res.getTime() - Calendar.getInstance().getTime().getTime();
                    }
                } else {
                    if (AppUtils.isValidPageResponse(this, request, response,
                            activity, type)) {
                        ManpowerResponse response1 = (ManpowerResponse) response;
                        // An empty page ends paging.
                        if (!response1.getData().isEmpty()) {
                            manpowerList.addAll(response1.getData());
                            if (activity.manpowerDbHelper != null && activity.manpowerDbHelper.getAllManpower() != null && activity.manpowerDbHelper.getAllManpower().size() > 0) {
                                // This pass covers all of manpowerList, not just the new rows, so
                                // earlier rows take the local state again too.
                                for (Manpower manpower : manpowerList) {
                                    for (ManpowerLocal local : activity.manpowerDbHelper.getAllManpower()) {
                                        if (manpower.getId().equals(local.getId())) {
                                            manpower.setPunchState(local.getPunchState());
                                            manpower.setSync(true);
                                        }
                                    }
                                }
                            }
                            // Adds only the new page, so each row lands in allManpower once.
                            allManpower.addAll(response1.getData());
                            adapter.notifyDataSetChanged();
                            // hasMore comes from this page, so a page with isHm false stops
                            // onScroll from asking for more.
                            hasMore = response1.isHm();
                        } else {
                            hasMore = false;
                        }
                    } else {
                        // Rolling page back means the next scroll to the end asks for the same
                        // page again.
                        page--;
                    }
                }
                break;

            case 1:
                if (AppUtils.isValidResponse(fragment, this, request, response,
                        activity, false, type)) {
                    ManpowerResponse res = (ManpowerResponse) response;
                    Manpower data = null;
                    // A missing or empty data list, or a null searchId, leaves data null, which
                    // leads to the removal branch below.
                    if (res != null && res.getData() != null && !res.getData().isEmpty()) {
                        if (searchId != null) {
                            for (Manpower m : res.getData()) {
                                if (m.getId().equalsIgnoreCase(searchId)) {
                                    data = m;
                                    break;
                                }
                            }
                        }
                    }
                    if (data != null) {
                        // Only the first matching row is updated. Because allManpower holds the
                        // same objects, the change survives the search being cleared.
                        for (Manpower m : manpowerList) {
                            if (m.getId().equalsIgnoreCase(searchId)) {
                                m.setButtonText(data.getButtonText());
                                m.setPunchState(data.getPunchState());
                                m.setStatusColor(data.getStatusColor());
                                m.setStatus(data.getStatus());
                                m.setSync(data.isSync());
                                m.setIden(data.getIden());
                                m.setBgColor(data.getBgColor());
                                m.setTextColor(data.getTextColor());
                                adapter.notifyDataSetChanged();
                                break;
                            }
                        }
                    } else {
                        // The iterator lets matches be removed during the loop without
                        // ConcurrentModificationException, and every match is removed. Removal is
                        // only from manpowerList, so allManpower still holds the row.
                        for (Iterator<Manpower> iter = manpowerList.iterator(); iter.hasNext(); ) {
                            if (iter.next().getId().equalsIgnoreCase(searchId)) {
                                iter.remove();
                                adapter.notifyDataSetChanged();
                            }
                        }
                        // When the last shown row is removed, the same error text rules as an
                        // empty first page apply.
                        if(manpowerList.isEmpty()) {
                            String ed = response.getEd();
                            if (!AppUtils.isNotEmpty(ed)) {
                                showError(AppUtils.translate(activity, getResources().getString(R.string.no_manpower_found)));
                            } else {
                                showError(ed);
                            }
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onProgress(int requestId) {
        // Setting loading keeps onScroll from firing a second request before onResponse clears it.
        loading = true;
        switch (requestId) {
            case 0:
                progressBar.setVisibility(View.VISIBLE);
                ApiCaller.getInstance().getManpowerList(fragment, app.getEmployee(), query, page, pageSize, requestId);
                break;
            case 1:
                // Type 1 always asks for page 0 with the current query. A row beyond the first
                // pageSize results is not found there and is removed from the shown list.
                ApiCaller.getInstance().getManpowerList(fragment, app.getEmployee(), query, 0, pageSize, requestId);
                break;
        }
    }

    @Override
    public void onLocationDataSubmitted(Location location, String filepath, MulImageData localImage, boolean isMock, boolean location2) {

    }

    @Override
    public void onLocationNoteSubmitted(Location location, String photo, boolean isMock, String manpowerId) {
        // The location, photo and manpower id are passed straight on to punch.
        punch(location, photo, manpowerId);
    }

    private void punch(Location location, String photo, String manpowerId) {
        // With neither a location nor a photo, the selfie punch is started again for the same row.
        if (location == null && photo == null) {
            activity.startSelfiePunch(fragment, manpowerId);
        } else {
            if (app.getEmployee() != null && app.getEmployee().isMpComment()) {
                // When the employee has mpComment, a comment dialog appears. The text arriving
                // through onError becomes the punch comment, and cancelling saves nothing.
                ConfirmCommentDialog.newInstance(new ErrorListener() {
                    @Override
                    public void onError(String msg) {
                        savePunch(location, photo, manpowerId, msg);
                    }

                    @Override
                    public void onCancel() {

                    }
                }, "Add Comment", "Add Punch Comment", null, true, true).show(activity.getSupportFragmentManager(), "dialog");
            } else {
                savePunch(location, photo, manpowerId, null);
            }
        }
    }

    private void savePunch(Location location, String photo, String manpowerId, String comment) {
        Punch punch = new Punch();
        punch.setId(manpowerId);
        // The punch key joins the current millisecond time and the id as strings. For example, a
        // time of 5000 and id "42" give "500042".
        String iden = Calendar.getInstance().getTimeInMillis() + manpowerId;
        punch.setIden(iden);
        punch.setComment(comment);
        if (activity.manpowerDbHelper != null) {
            // This local marker, with the same id, key and punchState, is what onResponse later
            // reads to mark the row synced.
            activity.manpowerDbHelper.insertManpower(new ManpowerLocal(manpowerId, iden, punchState));
        }
        // The first shown row with this id is marked synced, so it redraws gray and its punch
        // button stops responding.
        for (Manpower manpower : manpowerList) {
            if (manpowerId != null && manpowerId.equals(manpower.getId())) {
                manpower.setSync(true);
                break;
            }
        }
        adapter.notifyDataSetChanged();
        // punchState is whatever punchManpower last chose. It can be null if a punch arrives
        // without a prior tap.
        punch.setPunchState(punchState);
        // Coordinates are set only when a location exists. A photo-only punch leaves them unset.
        if (location != null) {
            punch.setLat(location.getLatitude());
            punch.setLng(location.getLongitude());
        }
        // The device time is stored alongside timeOffset rather than being corrected by it here.
        punch.setPunchTime(Calendar.getInstance().getTime().getTime());
        punch.setOffset(timeOffset);
        punch.setBattery(AppUtils.getBatteryLevel(activity));
        punch.setDevice(AppUtils.getDeviceName());
        punch.setPlatform("ANDROID");
        punch.setPhoto(photo);
        if (activity.punchDbHelper != null) {
            // The punch is stored through punchDbHelper only when that helper exists.
            activity.punchDbHelper.insertPunch(punch);
        }
    }

    @Override
    public void onStart2() {

    }

    @Override
    public void onStop2() {

    }

    public void searchManpower(String id) {
        // The id is kept for onResponse to match, then request type 1 is sent.
        searchId = id;
        onProgress(1);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // For example, first item 15 with 5 visible gives 20. When the total is 20, that reaches
        // the end and page 1 is requested. A total of exactly 2 never triggers paging, and neither
        // does an empty list, a pending request or hasMore being false.
        final int lastItem = firstVisibleItem + visibleItemCount;
        if (!loading && totalItemCount != 2
                && manpowerList.size() > 0 && hasMore) {
            if (totalItemCount > 0 && lastItem >= totalItemCount) {
                if (pageSize == 20) {
                    progressBar.setVisibility(View.VISIBLE);
                    // loading is set here as well as in onProgress, so further scroll callbacks
                    // before the response do nothing.
                    loading = true;
                    page++;
                    onProgress(0);
                } else {
                    progressBar.setVisibility(View.GONE);
                }
            }
        }
    }

    private void showSummary(ManpowerResponse res) {
        try {
            // The previous header is removed first. Any exception, such as when no header has been
            // added yet, is ignored.
            listView.removeHeaderView(headerLayout);
        } catch (Exception e) {

        }
        // The header nests a horizontal row for each box list, a bordered vertical box for each
        // Summary and a text view for each Text. It is added to the list only when there is at
        // least one box list.
        if (res != null && res.getSummary() != null) {
            headerLayout = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.ll_header_layout, null).findViewById(R.id.ll_header);
            headerLayout.removeAllViews();
            if (res.getSummary().getBoxes().size() > 0) {
                for (List<Summary> box : res.getSummary().getBoxes()) {
                    View b = LayoutInflater.from(activity).inflate(R.layout.ll_reff_horizontal, null);
                    LinearLayout horizontalLayout = b.findViewById(R.id.ll_reff_horizontal);
                    for (Summary s : box) {
                        View v = LayoutInflater.from(activity).inflate(R.layout.ll_reff_box_vertical, null);
                        LinearLayout layout = v.findViewById(R.id.ll_reff);
                        LinearLayout linearLayout = v.findViewById(R.id.ll_box);
                        linearLayout.setBackground(AppUtils.createBorderBackground(s.getBorder(), s.getColor()));
                        for (Summary.Text text : s.getTexts()) {
                            TextView textView = new FontLightTextView(activity);
                            textView.setText(Html.fromHtml(text.getValue()));
                            textView.setTextSize(text.getSize());
                            textView.setTextColor(Color.parseColor(text.getColor()));
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1
                            );
                            // Alignment 0 is left, 1 is center and 2 is right. Any other value
                            // keeps the default gravity.
                            switch (text.getAlignment()) {
                                case 0:
                                    params.gravity = Gravity.LEFT;
                                    break;
                                case 1:
                                    params.gravity = Gravity.CENTER;
                                    break;
                                case 2:
                                    params.gravity = Gravity.RIGHT;
                                    break;
                            }
                            layout.addView(textView, params);
                        }
                        v.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The query is built as state&append=query, or append=query when
                                // there is no state. For example, state "a=1", append "type" and
                                // query "x" give "a=1&type=x". reload then fetches page 0 with it.
                                String state = res.getSummary().getState() == null ? "" : res.getSummary().getState() + "&";
                                query = state + res.getSummary().getAppend() + "=" + s.getQuery();
                                reload();
                            }
                        });
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1
                        );
                        params.setMargins(s.getLeftMargin(), s.getTopMargin(), s.getRightMargin(), s.getBottomMargin());
                        horizontalLayout.addView(v, params);
                    }
                    headerLayout.addView(b);
                }
                listView.addHeaderView(headerLayout);
            }
        }
    }

    void punchManpower(Manpower manpower) {
        // The next state is the opposite one: OUT leads to IN, and null or anything else leads to
        // OUT. It is kept in the field for savePunch, then the selfie punch starts for this row.
        if (manpower.getPunchState() != null && manpower.getPunchState().equals("OUT")) {
            punchState = "IN";
        } else {
            punchState = "OUT";
        }
        activity.startSelfiePunch(fragment, manpower.getId());
    }
}
