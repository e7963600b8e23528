/*
 * Full-screen picker that loads the order form types from the server, lists them, lets the user
 * narrow them by title and choose exactly one. Tapping the done icon hands that choice to a
 * SelectionCallback. reloadData clears the lists and calls onProgress(0), which asks ApiCaller for
 * the "ORDER" types; ApiCaller answers through onResponse, which fills allTypes with the full
 * result and types with the rows the adapter shows. The filter rebuilds types from allTypes on
 * each search, and the choice is kept both in the selected field and as the flag on each
 * TypeOrder.
 */
package com.melromex.dialog;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melromex.callbacks.SelectionCallback;
import com.melromex.commons.AppUtils;
import com.melromex.commons.RequestInfo;
import com.melromex.commons.TrackApplication;
import com.melromex.model.TypeOrder;
import com.melromex.network.ApiCaller;
import com.melromex.network.listener.UploadView;
import com.melromex.response.GenericResponse;
import com.melromex.response.TypeOrderResponse;
import com.melromex.trackwick.R;
import com.melromex.views.FontEditTextView;
import com.melromex.views.FontTextView;

import java.util.ArrayList;
import java.util.List;

public class OrderTypeDialog extends FullScreenDialog implements UploadView {
    /**
     * allTypes holds every type from the last response, while types is what the adapter shows.
     * After a search, publishResults swaps types for a new list, so the two are separate lists
     * sharing the same TypeOrder objects.
     */
    private List<TypeOrder> allTypes = new ArrayList<>();
    private List<TypeOrder> types = new ArrayList<>();
    private SelectionCallback listener;
    private OrderTypeDialog self;
    private TrackApplication application;
    private ProgressBar progressBar;
    private View errorLayout;
    private FontTextView errorMessage;
    private SwipeRefreshLayout swipeRefresh;
    private OrderTypeAdapter adapter;
    private FragmentActivity activity;
    /**
     * Starts as the type passed in, is replaced by each row tap, and is what the done icon
     * delivers; onResponse flags the loaded type that has the same id.
     */
    private TypeOrder selected;
    private TextView tvTitle;
    private ImageView doneIcon;
    /**
     * Header color used for the selected row's text. It is set in onCreate; while it is null, a
     * selected row is drawn like any other.
     */
    private String themeColor = null;
    /**
     * Updated on every keystroke, but the list is filtered only when the keyboard's search action
     * fires.
     */
    private String searchQuery = null;
    private FontEditTextView searchEdit;
    private View divider;

    /**
     * The context must be a FragmentActivity whose application is a TrackApplication; either cast
     * throws ClassCastException otherwise.
     */
    public OrderTypeDialog(Context context, SelectionCallback listener, TypeOrder selected) {
        super(context, R.style.full_screen_without_status_bar);
        // This must run before setContentView in onCreate, since a window feature cannot be
        // requested once content is added.
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        this.activity = (FragmentActivity) context;
        this.self = this;
        this.application = (TrackApplication) activity.getApplication();
        this.selected = selected;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_task_type);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        AppUtils.applyTheme(self);
        View header = findViewById(R.id.header_layout);
        tvTitle = (TextView) findViewById(R.id.tv_header_title);
        ImageView backIcon = (ImageView) findViewById(R.id.btnHome);
        doneIcon = (ImageView) findViewById(R.id.iv_done);

        tvTitle.setText(AppUtils.translate(activity, activity.getResources().getString(R.string.order_form_type)));
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                self.dismiss();
            }
        });

        divider = findViewById(R.id.view_divider);
        searchEdit = (FontEditTextView) findViewById(R.id.et_search);
        final ImageView search = (ImageView) findViewById(R.id.search);
        final ImageView reset = (ImageView) findViewById(R.id.reset);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setColorSchemeColors(TrackApplication.primaryColor, TrackApplication.accentColor);

        errorLayout = findViewById(R.id.error_layout);
        errorLayout.setVisibility(View.GONE);
        errorMessage = (FontTextView) findViewById(R.id.error_message);
        errorMessage.setTextColor(TrackApplication.primaryColor);

        progressBar = (ProgressBar) findViewById(R.id.pb_loader);

        View footer = findViewById(R.id.ll_root);
        footer.setBackgroundColor(TrackApplication.accentColor);

        ListView listView = (ListView) findViewById(R.id.lv_task_type);
        adapter = new OrderTypeAdapter();
        listView.setAdapter(adapter);

        // isBg decides which header color fills the bar and which tints the icons and title. When
        // it is true, the bg color fills the header and search field while the slider color tints
        // back, done and title; when it is false the two swap. Either way, themeColor ends up as
        // the color that fills the header. Color.parseColor throws IllegalArgumentException on a
        // string it cannot parse.
        if (application.getAppConfig().getUi().isBg()) {
            AppUtils.setBackgroundColor(application.getAppConfig().getUi().getColors().getHeader().getBg(), header);
            backIcon.setColorFilter(Color.parseColor(application.getAppConfig().getUi().getColors().getHeader().getSlider()));
            doneIcon.setColorFilter(Color.parseColor(application.getAppConfig().getUi().getColors().getHeader().getSlider()));
            AppUtils.setTextColor(application.getAppConfig().getUi().getColors().getHeader().getSlider(), tvTitle);
            themeColor = application.getAppConfig().getUi().getColors().getHeader().getBg();
            searchEdit.setBackground(AppUtils.createDrawable(application.getAppConfig().getUi().getColors().getHeader().getBg()));
        } else {
            AppUtils.setBackgroundColor(application.getAppConfig().getUi().getColors().getHeader().getSlider(), header);
            backIcon.setColorFilter(Color.parseColor(application.getAppConfig().getUi().getColors().getHeader().getBg()));
            doneIcon.setColorFilter(Color.parseColor(application.getAppConfig().getUi().getColors().getHeader().getBg()));
            AppUtils.setTextColor(application.getAppConfig().getUi().getColors().getHeader().getBg(), tvTitle);
            themeColor = application.getAppConfig().getUi().getColors().getHeader().getSlider();
            searchEdit.setBackground(AppUtils.createDrawable(application.getAppConfig().getUi().getColors().getHeader().getSlider()));
        }

        doneIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping done does nothing until a type is chosen, either passed in or tapped.
                // The dialog stays open when no listener was given.
                if (listener != null && selected != null) {
                    listener.onTypeOrderSelected(selected);
                    dismiss();
                }
            }
        });


        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadData();
            }
        });

        // The first load comes only after the adapter and error views are assigned, since
        // reloadData and onResponse use them.
        reloadData();

        searchEdit.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                searchQuery = s.toString();
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });

        reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the field fires onTextChanged with an empty string before searchQuery
                // is set to null. Filtering by an empty string keeps every type, since every title
                // contains it.
                searchEdit.setText("");
                searchQuery = null;
                adapter.getFilter().filter("");
                reset.setVisibility(View.GONE);
                search.setVisibility(View.VISIBLE);
            }
        });
        searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // Filter runs performFiltering on a worker thread and publishResults back on
                    // the UI thread, so the list changes after this method returns. The filter
                    // treats a null query as empty.
                    adapter.getFilter().filter(searchQuery);
                    if (searchQuery != null && searchQuery.length() > 0) {
                        reset.setVisibility(View.VISIBLE);
                        search.setVisibility(View.GONE);
                    } else {
                        reset.setVisibility(View.GONE);
                        search.setVisibility(View.VISIBLE);
                    }
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * isReady always returns true, so this always clears the shown rows, drops allTypes, hides any
     * error and requests the first page. The search text and reset icon are left as they are, yet
     * the reloaded rows are not filtered by that text.
     */
    public void reloadData() {
        if (isReady()) {
            types.clear();
            allTypes = new ArrayList<>();
            adapter.notifyDataSetChanged();
            errorLayout.setVisibility(View.GONE);
            onProgress(0);
        }
    }

    private void showError(String error) {
        errorLayout.setVisibility(View.VISIBLE);
        errorMessage.setText(error);
    }

    /**
     * The progress bar and refresh spinner stop whatever the outcome; the list is rebuilt only
     * when AppUtils.handleResponse returns true.
     */
    @Override
    public void onResponse(GenericResponse response, RequestInfo info, int from) {
        progressBar.setVisibility(View.GONE);
        swipeRefresh.setRefreshing(false);
        if (AppUtils.handleResponse(self, this, info, response, null, false, from)) {
            TypeOrderResponse resp = (TypeOrderResponse) response;
            // allTypes takes the response's own list and types receives the same objects. A flag
            // set on a shown row is therefore also reached when a row tap clears allTypes.
            allTypes = resp.getData();
            types.addAll(allTypes);
            if (types.isEmpty()) {
                // The response's ed message is shown when present. Only when it is empty is the
                // divider hidden and the translated fallback used.
                String msg = response.getEd();
                if (!AppUtils.isNotEmpty(msg)) {
                    divider.setVisibility(View.GONE);
                    msg = AppUtils.translate(activity, activity.getResources().getString(R.string.no_order_type_found));
                }
                showError(msg);
            } else {
                divider.setVisibility(View.VISIBLE);
            }

            if (types != null && types.size() > 0) {
                for (TypeOrder type : types) {
                    // Matching is by id rather than by object because the type passed to the
                    // constructor can be a different instance from the loaded ones. For example, a
                    // passed type with id 7 flags the loaded row whose id is 7.
                    if (selected != null && selected.getId().equals(type.getId())) {
                        type.setSelected(true);
                    }
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onProgress(int from) {
        // from travels with the request and comes back as the from argument of onResponse.
        ApiCaller.getInstance().getFormTypeList(self, application.getEmployee(), "ORDER", from);
    }

    @Override
    public void onStart2() {

    }

    @Override
    public void onStop2() {

    }

    @Override
    public void onRetry(int from) {

    }

    @Override
    public boolean isReady() {
        return true;
    }

    /**
     * Reads the dialog's types field on every call, so replacing that list and calling
     * notifyDataSetChanged is enough to change what is shown.
     */
    public class OrderTypeAdapter extends BaseAdapter implements Filterable {
        /**
         * Reassigned on every getView, so this initial instance only stands until the first row is
         * inflated.
         */
        ViewHolder holder = new ViewHolder();
        private OrderTypeFilter filter = new OrderTypeFilter();

        @Override
        public int getCount() {
            return types.size();
        }

        @Override
        public Filter getFilter() {
            return filter;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final TypeOrder item = getItem(position);
            if (convertView == null) {
                convertView = activity.getLayoutInflater()
                        .inflate(R.layout.task_inside_item_view, null);
                holder = new ViewHolder();
                holder.titleView = (FontTextView) convertView.findViewById(R.id.tv_title);
                holder.layout = (LinearLayout) convertView.findViewById(R.id.ll_title);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.titleView.setText(item.getTitle());
            // A row is highlighted only when it is flagged and a theme color exists. Each bind
            // repaints a recycled row in one branch or the other, so no old highlight carries
            // over.
            if (item.isSelected() && themeColor != null) {
                holder.titleView.setTextColor(Color.parseColor(themeColor));
                holder.layout.setBackgroundColor(activity.getResources().getColor(R.color.textHint));
            } else {
                holder.titleView.setTextColor(Color.BLACK);
                holder.layout.setBackgroundColor(activity.getResources().getColor(R.color.white));
            }
            // A new listener is set on each bind, so a click acts on the item now shown in this
            // recycled row.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Every row in allTypes is unflagged, so a row flagged earlier but now hidden
                    // by a search loses its flag too.
                    for (TypeOrder p : allTypes) {
                        p.setSelected(false);
                    }
                    item.setSelected(true);
                    // The tap only records the choice and reveals the done icon; the callback
                    // fires later, when done is tapped.
                    selected = item;
                    notifyDataSetChanged();
                    doneIcon.setVisibility(View.VISIBLE);
                }
            });

            return convertView;
        }

        @Override
        public TypeOrder getItem(int position) {
            return types.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        class ViewHolder {
            FontTextView titleView;
            LinearLayout layout;
        }

        /**
         * Case-insensitive substring match on titles, always over allTypes rather than the shown
         * rows, so each search starts from the full list. For example, the query "Ex" becomes
         * "ex", which keeps a title "Express" and drops "Return".
         */
        private class OrderTypeFilter extends Filter {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                // a search without typed text arrives here as null
                String filterString = constraint == null ? "" : constraint.toString().toLowerCase();

                FilterResults results = new FilterResults();

                // Copies the field's reference once, so a reload that replaces allTypes during
                // filtering does not change the list being read.
                final List<TypeOrder> list = allTypes;

                int count = list.size();
                final ArrayList<TypeOrder> nlist = new ArrayList<TypeOrder>(count);

                TypeOrder filterableString;

                for (int i = 0; i < count; i++) {
                    filterableString = list.get(i);
                    if (filterableString.getTitle().toLowerCase().contains(filterString)) {
                        nlist.add(filterableString);
                    }
                }
                results.values = nlist;
                results.count = nlist.size();

                return results;
            }

            @Override
            protected void publishResults(CharSequence contraint, FilterResults results) {
                // types becomes the filter's new list. An empty result shows the fallback message,
                // and any match hides the error layout.
                types = (ArrayList<TypeOrder>) results.values;
                notifyDataSetChanged();

                if (types.size() == 0) {
                    showError(AppUtils.translate(activity, activity.getResources().getString(R.string.no_order_type_found)));
                } else {
                    errorLayout.setVisibility(View.GONE);
                }
            }

        }
    }
}
