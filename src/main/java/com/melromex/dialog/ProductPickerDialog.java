/*
 * Full-screen picker that loads the products of one category, lets the user narrow them by title
 * and pick one, then reports it through a ProductListener. onCreate colours the header, wires the
 * list, search box, reset and swipe-to-refresh controls, and starts loading through reload.
 * onResponse stores the returned list in products, drops products already preselected and copies
 * the rest into filteredProducts, the list the adapter shows. Searching runs ProductFilter over
 * products and replaces filteredProducts with the matches. Tapping a row records it in
 * selectedProduct and reveals the done button, which passes the product to the listener and closes
 * the dialog.
 */
package com.melromex.dialog;

import android.app.Activity;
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

import com.melromex.commons.AppUtils;
import com.melromex.commons.RequestInfo;
import com.melromex.commons.TrackApplication;
import com.melromex.model.Product;
import com.melromex.network.ApiCaller;
import com.melromex.network.listener.ProductListener;
import com.melromex.network.listener.UploadView;
import com.melromex.response.GenericResponse;
import com.melromex.response.ProductResponse;
import com.melromex.trackwick.R;
import com.melromex.views.FontEditTextView;
import com.melromex.views.FontTextView;

import java.util.ArrayList;
import java.util.List;

public class ProductPickerDialog extends FullScreenDialog implements UploadView {

    private FragmentActivity activity;
    private ProgressBar progressBar;
    private ProductListener selectionListener;
    /**
     * Last tapped row; it stays null until a row is tapped, and while it is null the done button
     * does nothing.
     */
    private Product selectedProduct;
    private ImageView doneButton;
    private FontEditTextView searchInput;
    /**
     * Text currently in the search box; it is updated on each keystroke but applied to the list
     * only when the keyboard's search action fires.
     */
    private String searchQuery = null;
    /**
     * Colour string for selected rows, set in onCreate to the same colour that fills the header.
     */
    private String highlightColor = null;
    /**
     * Full result of the last load minus preselected products; filtering always starts from this
     * list.
     */
    private List<Product> products = new ArrayList<>();
    /**
     * Rows the adapter shows; ProductFilter.publishResults replaces this list as a whole.
     */
    private List<Product> filteredProducts = new ArrayList<>();
    private ProductAdapter adapter;
    private String category;
    private TrackApplication trackApp;
    private SwipeRefreshLayout refreshLayout;
    private View dividerView;
    private View errorLayout;
    private FontTextView errorMessage;
    /**
     * Products chosen earlier; any returned product with a matching id is marked selected and
     * hidden from the list.
     */
    private List<Product> preselected;
    private ProductPickerDialog dialog = this;

    public ProductPickerDialog(Context context, ProductListener listener, String category, List<Product> preselected) {
        super(context, R.style.full_screen_d);
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        activity = (FragmentActivity) context;
        trackApp = (TrackApplication) activity.getApplication();
        this.category = category;
        this.selectionListener = listener;
        // Copies the caller's list so later changes to it do not reach this dialog; a null list
        // makes addAll throw NullPointerException.
        this.preselected = new ArrayList<>();
        this.preselected.addAll(preselected);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_task_type);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        View headerLay = findViewById(R.id.header_layout);
        TextView mHeaderTitle = (TextView) findViewById(R.id.tv_header_title);
        ImageView btnHome = (ImageView) findViewById(R.id.btnHome);
        doneButton = (ImageView) findViewById(R.id.iv_done);
        mHeaderTitle.setText(AppUtils.getLabel(activity, activity.getResources().getString(R.string.products)));

        btnHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dividerView = findViewById(R.id.view_divider);
        searchInput = (FontEditTextView) findViewById(R.id.et_search);
        ImageView searchBtn = (ImageView) findViewById(R.id.search);
        ImageView resetBtn = (ImageView) findViewById(R.id.reset);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setColorSchemeColors(TrackApplication.primaryColor, TrackApplication.backgroundColor);
        errorLayout = findViewById(R.id.error_layout);
        errorLayout.setVisibility(View.GONE);
        errorMessage = (FontTextView) findViewById(R.id.error_message);
        errorMessage.setTextColor(TrackApplication.primaryColor);
        progressBar = (ProgressBar) findViewById(R.id.pb_loader);
        View view = findViewById(R.id.ll_root);
        view.setBackgroundColor(TrackApplication.backgroundColor);

        ListView users = (ListView) findViewById(R.id.lv_task_type);
        adapter = new ProductAdapter();
        users.setAdapter(adapter);

        // With isBg set, the header takes the background colour and its icons and title take the
        // slider colour; otherwise the two are swapped, while the highlight and search box always
        // follow the header fill.
        if (trackApp.getConfig().getUi().isBg()) {
            AppUtils.applyBackgroundColor(trackApp.getConfig().getUi().getColors().getHeader().getBg(), headerLay);
            btnHome.setColorFilter(Color.parseColor(trackApp.getConfig().getUi().getColors().getHeader().getSlider()));
            doneButton.setColorFilter(Color.parseColor(trackApp.getConfig().getUi().getColors().getHeader().getSlider()));
            AppUtils.applyTextColor(trackApp.getConfig().getUi().getColors().getHeader().getSlider(), mHeaderTitle);
            highlightColor = trackApp.getConfig().getUi().getColors().getHeader().getBg();
            searchInput.setBackground(AppUtils.createBackground(trackApp.getConfig().getUi().getColors().getHeader().getBg()));
        } else {
            AppUtils.applyBackgroundColor(trackApp.getConfig().getUi().getColors().getHeader().getSlider(), headerLay);
            btnHome.setColorFilter(Color.parseColor(trackApp.getConfig().getUi().getColors().getHeader().getBg()));
            doneButton.setColorFilter(Color.parseColor(trackApp.getConfig().getUi().getColors().getHeader().getBg()));
            AppUtils.applyTextColor(trackApp.getConfig().getUi().getColors().getHeader().getBg(), mHeaderTitle);
            highlightColor = trackApp.getConfig().getUi().getColors().getHeader().getSlider();
            searchInput.setBackground(AppUtils.createBackground(trackApp.getConfig().getUi().getColors().getHeader().getSlider()));
        }

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a tapped product the tap is ignored and the dialog stays open.
                if (selectionListener != null && selectedProduct != null) {
                    selectionListener.onProductSelected(selectedProduct);
                    dismiss();
                }
            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reload();
            }
        });

        // reload runs before the search listeners are attached; it empties both lists and issues
        // the first request.
        reload();

        searchInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                // Only records the text; no filtering happens until the search action.
                searchQuery = cs.toString();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {

            }
        });

        resetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchInput.setText("");
                searchQuery = null;
                // Filtering with an empty string matches every title, which restores the full
                // list.
                adapter.getFilter().filter("");
                resetBtn.setVisibility(View.GONE);
                searchBtn.setVisibility(View.VISIBLE);
            }
        });

        searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // A null query is turned into an empty string by ProductFilter, so it also shows
                // every product.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    (adapter).getFilter().filter(searchQuery);
                    if (searchQuery != null && searchQuery.length() > 0) {
                        resetBtn.setVisibility(View.VISIBLE);
                        searchBtn.setVisibility(View.GONE);
                    } else {
                        resetBtn.setVisibility(View.GONE);
                        searchBtn.setVisibility(View.VISIBLE);
                    }
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
                    handled = true;
                }
                return handled;
            }
        });

        if (category != null)
            onProgress(0);
    }

    /**
     * Both lists are emptied and the adapter refreshed first, so stale rows disappear while the
     * new request runs.
     */
    public void reload() {
        if (isReady()) {
            filteredProducts.clear();
            products.clear();
            adapter.notifyDataSetChanged();
            errorLayout.setVisibility(View.GONE);
            onProgress(0);
        }
    }

    private void showError(String message) {
        errorLayout.setVisibility(View.VISIBLE);
        errorMessage.setText(message);
    }

    @Override
    public void onResponse(GenericResponse response, RequestInfo requestInfo, int what) {
        progressBar.setVisibility(View.GONE);
        refreshLayout.setRefreshing(false);
        // Replies that isValidResponse rejects leave both lists as they were.
        if (AppUtils.isValidResponse(dialog, this, requestInfo, response, null, false, what)) {
            ProductResponse res = (ProductResponse) response;
            // products now refers to the response's own list, so the removeAll below edits that
            // list.
            products = res.getData();
            filteredProducts.addAll(products);
            // A non-empty getEd message from the reply is shown; otherwise the divider is hidden
            // and the localised no-product label is used.
            if (filteredProducts.isEmpty()) {
                String message = response.getEd();
                if (!AppUtils.isNotEmpty(message)) {
                    dividerView.setVisibility(View.GONE);
                    message = AppUtils.getLabel(activity, activity.getResources().getString(R.string.no_product_found));
                }
                showError(message);
            } else {
                dividerView.setVisibility(View.VISIBLE);
            }
            // Products chosen earlier are marked selected and left out of the list
            List<Product> tba = new ArrayList<>();
            if (filteredProducts != null && filteredProducts.size() > 0)
                if (preselected != null && preselected.size() > 0)
                    for (Product prod1 : preselected) {
                        // Matching uses equals on ids, so each preselected product needs a
                        // non-null id. Example: preselected ids {2} and returned ids {1, 2, 3}
                        // mark product 2 selected and collect it into tba, leaving 1 and 3 listed.
                        for (Product prod2 : filteredProducts)
                            if (prod1.getId().equals(prod2.getId())) {
                                tba.add(prod2);
                                prod2.setSelected(true);
                                break;
                            }
                    }
            // The collected objects are removed and filteredProducts is rebuilt from what remains,
            // so a load never lists a preselected product.
            products.removeAll(tba);
            filteredProducts.clear();
            filteredProducts.addAll(products);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStart2() {

    }

    @Override
    public void onStop2() {

    }

    @Override
    public void onRetry(int what) {

    }

    @Override
    public boolean isReady() {
        return true;
    }

    /**
     * Issues the request with this dialog as callback; the progress bar is not shown here, and
     * onResponse hides it and stops the refresh spinner.
     */
    @Override
    public void onProgress(int what) {
        ApiCaller.getInstance().getProductList(this, trackApp.getEmployee(), category, what);
    }

    /**
     * The adapter reads filteredProducts from the enclosing dialog on every call, so assigning a
     * new list there and calling notifyDataSetChanged is enough to update the rows.
     */
    public class ProductAdapter extends BaseAdapter implements Filterable {

        private ProductFilter productFilter = new ProductFilter();
        /**
         * Holder for the row being bound; getView overwrites it for each row, so it carries
         * nothing from one call to the next.
         */
        ProductAdapter.ProductViewHolder holder = new ProductAdapter.ProductViewHolder();

        @Override
        public int getCount() {
            return filteredProducts.size();
        }

        @Override
        public Filter getFilter() {
            return productFilter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Product item = getItem(position);
            if (convertView == null) {
                // A row is inflated only when there is none to recycle; a recycled row carries its
                // holder in the view tag.
                convertView = activity.getLayoutInflater().inflate(R.layout.task_inside_item_view, null);
                holder = new ProductAdapter.ProductViewHolder();
                holder.titleView = (FontTextView) convertView.findViewById(R.id.tv_title);
                holder.titleContainer = (LinearLayout) convertView.findViewById(R.id.ll_title);
                convertView.setTag(holder);
            } else {
                holder = (ProductAdapter.ProductViewHolder) convertView.getTag();
            }
            holder.titleView.setText(item.getTitle());
            // Selected rows get the highlight text on the hint-colour background, and all others
            // are reset to black on white, because recycled rows keep their earlier colours.
            if (item.isSelected() && highlightColor != null) {
                holder.titleView.setTextColor(Color.parseColor(highlightColor));
                holder.titleContainer.setBackgroundColor(activity.getResources().getColor(R.color.textHint));
            } else {
                holder.titleView.setTextColor(Color.BLACK);
                holder.titleContainer.setBackgroundColor(activity.getResources().getColor(R.color.white));
            }

            // A fresh listener is set on each bind so the click targets this row's current item,
            // not the one a recycled view showed before.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing the flag on every shown product first means at most one shown row
                    // is selected before this one is marked and redrawn.
                    for (Product taskType : filteredProducts)
                        taskType.setSelected(false);
                    item.setSelected(true);
                    selectedProduct = item;
                    notifyDataSetChanged();
                    doneButton.setVisibility(View.VISIBLE);
                }
            });

            return convertView;
        }

        @Override
        public Product getItem(int arg0) {
            return filteredProducts.get(arg0);
        }

        @Override
        public long getItemId(int arg0) {
            // Ids are positions, so the same product can get a different id after filtering.
            return arg0;
        }

        class ProductViewHolder {
            FontTextView titleView;
            LinearLayout titleContainer;
        }

        /**
         * As android.widget.Filter arranges it, performFiltering runs on a worker thread and
         * publishResults on the UI thread.
         */
        private class ProductFilter extends Filter {
            @Override
            protected FilterResults performFiltering(CharSequence searchString) {
                // Case-insensitive substring match on the title, where a null or empty query keeps
                // everything; for example, the query Mil keeps Milk and Oatmilk but not Tea.
                String ss = searchString == null ? "" : searchString.toString().toLowerCase();
                FilterResults result = new FilterResults();
                final List<Product> sl = products;
                final int count = sl.size();
                final ArrayList<Product> nlist = new ArrayList<Product>(count);
                Product product;
                for (int i = 0; i < count; i++) {
                    product = sl.get(i);
                    if (product.getTitle().toLowerCase().contains(ss)) {
                        nlist.add(product);
                    }
                }
                result.values = nlist;
                result.count = nlist.size();
                return result;
            }

            protected void publishResults(CharSequence prefix, FilterResults results) {
                // Assigns the new list rather than editing the old one, so the previous list
                // object is left unchanged.
                filteredProducts = (ArrayList<Product>) results.values;
                ProductAdapter.this.notifyDataSetChanged();
                // An empty result shows the no-product label, and any match hides the error panel
                // again.
                if (filteredProducts.size() == 0)
                    showError(AppUtils.getLabel(activity, activity.getResources().getString(R.string.no_product_found)));
                else {
                    errorLayout.setVisibility(View.GONE);
                }
            }
        }
    }

}
