/*
 * Full-screen multi-select list over the types of one form type. The constructor keeps only the
 * ids of the types already chosen. reloadData calls onProgress(0); ApiCaller answers in
 * onResponse, which fills types for display and allTypes as the full set. A type counts as checked
 * when its own flag is set or its id is still in selectedIds. Apply returns every checked type
 * from allTypes to the TypeOrderListCallback and dismisses the dialog.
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melromex.BaseActivity;
import com.melromex.CustomerDetailActivity;
import com.melromex.callbacks.TypeOrderListCallback;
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

public class TypeFilterDialog extends FullScreenDialog implements UploadView {

    private ProgressBar progressBar;
    private TypeFilterDialog self;
    private View errorLayout;
    private TextView errorMessage;
    private SwipeRefreshLayout swipeRefresh;
    private FragmentActivity activity;
    private TypeAdapter adapter;
    private List<TypeOrder> types = new ArrayList<>();
    /**
     * Replaced on the UI thread in onResponse and read by the filter on its worker thread;
     * volatile makes the new list reference visible there.
     */
    private volatile List<TypeOrder> allTypes = new ArrayList<>();
    private String searchText = null;
    private TypeOrderListCallback listener;
    private TrackApplication application;
    private ImageView searchIcon;
    /**
     * Sent with each request to choose which form's types the server returns.
     */
    private String formType;
    /**
     * Holds the ids of the types passed in at construction. An id is only ever removed, when its
     * row is unchecked or Clear is tapped; checking a row sets its flag instead. For example, with
     * {A} passed in, tapping A unchecks it and removes A, and tapping it again checks it by flag.
     */
    private List<String> selectedIds;

    /**
     * The context must be a BaseActivity or CustomerDetailActivity. For any other context,
     * activity stays null and the getApplication call below throws NullPointerException. The types
     * argument must not be null, and it hides the field of the same name.
     */
    public TypeFilterDialog(Context context, TypeOrderListCallback listener, List<TypeOrder> types, String formType) {
        super(context, R.style.full_screen_without_status_bar);
        if (context instanceof BaseActivity) {
            this.activity = (BaseActivity) context;
        } else if (context instanceof CustomerDetailActivity) {
            this.activity = (CustomerDetailActivity) context;
        }
        this.getWindow().getAttributes().windowAnimations = R.style.CalenderAnimation;
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        application = (TrackApplication) activity.getApplication();
        this.self = this;
        this.listener = listener;
        this.formType = formType;
        selectedIds = new ArrayList<>();
        // Only the ids are kept, so checks carry over to the fresh objects a later response
        // returns.
        for (TypeOrder type : types) {
            selectedIds.add(type.getId());
        }
    }

    /**
     * Empties only the shown rows. allTypes keeps the previous load until the response replaces
     * it, so Apply and search still work on those types meanwhile.
     */
    public void reloadData() {
        if (isReady()) {
            types.clear();
            adapter.notifyDataSetChanged();
            errorLayout.setVisibility(View.GONE);
            onProgress(0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_list_filter);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        AppUtils.applyTheme(self);

        FontTextView headerTitle = (FontTextView) findViewById(R.id.tv_header_title);

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setColorSchemeColors(TrackApplication.primaryColor, TrackApplication.accentColor);

        progressBar = (ProgressBar) findViewById(R.id.progressbar);
        errorLayout = findViewById(R.id.error_layout);
        errorLayout.setVisibility(View.GONE);
        errorMessage = (TextView) findViewById(R.id.error_message);
        errorMessage.setTextColor(TrackApplication.primaryColor);

        ListView listview = (ListView) findViewById(R.id.lv_listing);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadData();
            }
        });


        searchIcon = (ImageView) findViewById(R.id.iv_search);
        final RelativeLayout searchLayout = (RelativeLayout) findViewById(R.id.rl_search);
        final FontEditTextView searchEdit = (FontEditTextView) findViewById(R.id.et_ast_gr_search);

        final ImageView resetIcon = (ImageView) findViewById(R.id.reset);
        final ImageView searchButton = (ImageView) findViewById(R.id.search);

        ((ImageView) findViewById(R.id.iv_back_btn)).setColorFilter(Color.BLACK);
        findViewById(R.id.iv_back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        headerTitle.setText(AppUtils.translate(activity, activity.getResources().getString(R.string.type)));

        adapter = new TypeAdapter();

        listview.setAdapter(adapter);

        // The first load runs once the adapter is set, since reloadData notifies it.
        reloadData();

        searchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles the search bar; hiding it leaves any filter already applied in place.
                if (searchLayout.getVisibility() == View.VISIBLE) {
                    searchLayout.setVisibility(View.GONE);
                } else {
                    searchLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        findViewById(R.id.tv_apply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Rows are collected from the full loaded allTypes list, so a checked type hidden
                // by a search is still included in the result.
                List<TypeOrder> selectedTypes = new ArrayList<>();
                for (TypeOrder type : allTypes) {
                    if (type.isSelected() || selectedIds.contains(type.getId())) {
                        selectedTypes.add(type);
                    }
                }
                // With no listener the dialog stays open and nothing is returned. For example,
                // with {A} passed in and B checked by the user, Apply returns A and B in the order
                // of allTypes.
                if (listener != null) {
                    listener.onTypeOrdersLoaded(selectedTypes);
                    dismiss();
                }
            }
        });

        findViewById(R.id.tv_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resets both the flags and the remembered ids, so nothing stays checked. It
                // neither calls the listener nor closes the dialog.
                if (!allTypes.isEmpty()) {
                    for (TypeOrder type : allTypes) {
                        type.setSelected(false);
                    }
                    selectedIds.clear();
                }
                adapter.notifyDataSetChanged();
            }
        });


        searchEdit.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                searchText = s.toString();
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });

        resetIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text fires onTextChanged first. Filtering by an empty string then
                // matches every title and restores the full list.
                searchEdit.setText("");
                searchText = null;
                adapter.getFilter().filter("");
                resetIcon.setVisibility(View.GONE);
                searchButton.setVisibility(View.VISIBLE);
            }
        });

        searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // Filtering is asynchronous: matches are computed on a worker thread and
                    // applied in publishResults on the UI thread. A null searchText is treated as
                    // empty.
                    adapter.getFilter().filter(searchText);
                    if (searchText != null && searchText.length() > 0) {
                        resetIcon.setVisibility(View.VISIBLE);
                        searchButton.setVisibility(View.GONE);
                    } else {
                        resetIcon.setVisibility(View.GONE);
                        searchButton.setVisibility(View.VISIBLE);
                    }
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });
    }

    private void showError(String error) {
        errorLayout.setVisibility(View.VISIBLE);
        errorMessage.setText(error);
    }

    /**
     * The spinner and progress bar stop whatever the outcome; the lists are rebuilt only when
     * AppUtils.handleResponse returns true.
     */
    @Override
    public void onResponse(GenericResponse response, RequestInfo info, int from) {
        progressBar.setVisibility(View.GONE);
        swipeRefresh.setRefreshing(false);
        if (AppUtils.handleResponse(self, this, info, response, null, from)) {
            TypeOrderResponse resp = (TypeOrderResponse) response;
            types.clear();
            types.addAll(resp.getData());
            // allTypes is a separate list holding the same TypeOrder objects as types, so a flag
            // set by tapping a shown row is seen by Apply and Clear.
            allTypes = new ArrayList<>(resp.getData());
            // With no types, the search icon is hidden and the response's ed message is shown, or
            // the translated fallback when that message is empty.
            if (types.isEmpty()) {
                searchIcon.setVisibility(View.GONE);
                String msg = response.getEd();
                if (!AppUtils.isNotEmpty(msg)) {
                    msg = AppUtils.translate(activity, activity.getResources().getString(R.string.no_type_found));
                }
                showError(msg);
            } else {
                searchIcon.setVisibility(View.VISIBLE);
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onProgress(int from) {
        // Made visible here and hidden again in onResponse; from comes back as onResponse's from
        // argument.
        progressBar.setVisibility(View.VISIBLE);
        ApiCaller.getInstance().getFormTypeList(self, application.getEmployee(), formType, from);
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
        // Always true, so reloadData never skips a request.
        return true;
    }

    public class TypeAdapter extends BaseAdapter implements Filterable {
        ViewHolder holder = new ViewHolder();
        TypeFilter filter = new TypeFilter();

        @Override
        public int getCount() {
            // Reads the dialog's types field each time, so the filter's replacement list shows
            // after notifyDataSetChanged.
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
                        .inflate(R.layout.filter_items, null);
                holder = new ViewHolder();
                holder.container = (RelativeLayout) convertView.findViewById(R.id.rl_container);
                holder.title = (FontTextView) convertView.findViewById(R.id.tv_title);
                holder.selectedIcon = (ImageView) convertView.findViewById(R.id.iv_selected);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.title.setText(item.getTitle());

            // The checked state is recomputed on every bind from the flag and selectedIds, so
            // recycled rows never keep a stale checkbox.
            if (item.isSelected() || selectedIds.contains(item.getId())) {
                holder.selectedIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.chkbox_selector));
            } else {
                holder.selectedIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.checkbox_unselector));
            }

            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Unchecking clears both the flag and the id, since either one alone keeps the
                    // row checked; checking only sets the flag.
                    if (item.isSelected() || selectedIds.contains(item.getId())) {
                        item.setSelected(false);
                        selectedIds.remove(item.getId());
                    } else {
                        item.setSelected(true);
                    }
                    notifyDataSetChanged();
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

        private class ViewHolder {
            private FontTextView title;
            private ImageView selectedIcon;
            private RelativeLayout container;
        }

        /**
         * Case-insensitive substring match on titles over the full allTypes list, so each search
         * starts from every loaded type. For example, "ca" keeps "Cash" and drops "Credit".
         */
        private class TypeFilter extends Filter {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                // a search without typed text arrives here as null
                String filterString = constraint == null ? "" : constraint.toString().toLowerCase();

                FilterResults results = new FilterResults();

                // Reads the volatile field once, so the whole loop works on one list even if a
                // response replaces it meanwhile.
                final List<TypeOrder> list = allTypes;

                int count = list.size();
                final ArrayList<TypeOrder> nlist = new ArrayList<>(count);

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
                // An empty match list shows the no-type message, and any match hides the error
                // layout. Checks on hidden rows stay in place.
                types = (ArrayList<TypeOrder>) results.values;
                notifyDataSetChanged();

                if (types.size() == 0) {
                    showError(AppUtils.translate(activity, activity.getResources().getString(R.string.no_type_found)));
                } else {
                    errorLayout.setVisibility(View.GONE);
                }
            }

        }
    }
}
