/*
 * Presents a full-screen, searchable list of key/value items fetched page by page from
 * ApiCaller.searchContacts, fifty per page, filtered by the request key and value given at
 * construction. onCreate builds the views and calls refresh, which resets to page 0 and sends the
 * first request. onScroll asks for the next page when the end of the list is reached and the
 * server has reported more, and onResponse either replaces or extends the list. The fields items,
 * page, isLoading, hasMore, pendingRefresh and searchText tie these steps together. A tapped row
 * becomes selectedItem, and the done icon passes it to the callback and closes the dialog.
 */
package com.melromex.dialog;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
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

import com.melromex.callbacks.KeyValueCallback;
import com.melromex.commons.AppUtils;
import com.melromex.commons.RequestInfo;
import com.melromex.commons.TrackApplication;
import com.melromex.model.KeyValue;
import com.melromex.network.ApiCaller;
import com.melromex.network.listener.UploadView;
import com.melromex.response.GenericResponse;
import com.melromex.response.KeyValueResponse;
import com.melromex.trackwick.R;
import com.melromex.views.FontEditTextView;
import com.melromex.views.FontTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TaskTypeDialog extends FullScreenDialog implements UploadView, AbsListView.OnScrollListener {
    /**
     * Rows shown by the adapter. A page 0 reply replaces this list with the reply's own list, and
     * later pages append to it; the adapter reads the field on every call, so it always sees the
     * current list.
     */
    List<KeyValue> items = new ArrayList();
    private TaskTypeDialog dialog = this;
    private final String title;
    private final String requestKey;
    private final String requestValue;
    private FragmentActivity activity;
    private TrackApplication application;
    private TaskTypeAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private View errorLayout;
    private FontTextView errorMessage;
    private ProgressBar progressBar;
    private String accentColor = null;
    private FontEditTextView searchEditText;
    private View divider;
    private ImageView resetIcon;
    private ImageView searchIcon;
    private String searchText = null;
    /**
     * True while a request is outstanding. Starting as true keeps onScroll from loading a page
     * before the first reply arrives; onResponse clears it after every reply.
     */
    private boolean isLoading = true;
    /**
     * Set when refresh is asked for during a later-page request; the next reply is then discarded
     * and refresh runs again.
     */
    private boolean pendingRefresh = false;
    /**
     * Index of the page last requested; 0 means the list is being rebuilt from the start.
     */
    private int page = 0;
    /**
     * The server's more-pages flag from the last reply. It is false until a reply says otherwise,
     * so no next page is requested before then.
     */
    private boolean hasMore = false;
    private ImageView doneIcon;
    private final KeyValueCallback selectListener;
    /**
     * The item chosen so far: the one passed in at construction, then whichever row was last
     * tapped. Rows are highlighted by comparing their key with this item's key.
     */
    private KeyValue selectedItem;

    /**
     * The context must be a FragmentActivity, since it is cast to one here. The no-title feature
     * is requested here, before setContentView in onCreate, because Android only accepts window
     * features before content is set. The soft keyboard starts hidden.
     */
    public TaskTypeDialog(Context context, KeyValue item, String key, String value, String title, KeyValueCallback listener) {
        super(context, R.style.full_screen_without_status_bar);
        getWindow().getAttributes().windowAnimations = R.style.CalenderAnimation;
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        this.activity = (FragmentActivity) context;
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        application = (TrackApplication) activity.getApplication();
        this.selectedItem = item;
        this.title = title;
        this.requestKey = key;
        this.requestValue = value;
        this.selectListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_task_type);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        AppUtils.applyDialogStyle(dialog);
        View headerRl = findViewById(R.id.header_layout);
        TextView headerTitle = findViewById(R.id.tv_header_title);
        ImageView backIcon = findViewById(R.id.btnHome);
        doneIcon = findViewById(R.id.iv_done);
        headerTitle.setText(title);
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        divider = findViewById(R.id.view_divider);
        searchEditText = findViewById(R.id.et_search);
        searchIcon = findViewById(R.id.search);
        resetIcon = findViewById(R.id.reset);
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeColors(TrackApplication.primaryColor, TrackApplication.backgroundColor);
        errorLayout = findViewById(R.id.error_layout);
        errorLayout.setVisibility(View.GONE);
        errorMessage = findViewById(R.id.error_message);
        errorMessage.setTextColor(TrackApplication.primaryColor);
        progressBar = findViewById(R.id.pb_loader);
        findViewById(R.id.ll_root).setBackgroundColor(TrackApplication.backgroundColor);

        ListView listView = findViewById(R.id.lv_task_type);
        listView.setOnScrollListener(dialog);
        adapter = new TaskTypeAdapter();
        listView.setAdapter(adapter);
        // isBg sets the color pairing: when true the header uses the bg color with slider-colored
        // icons and title, and otherwise the two colors swap. accentColor takes the same color as
        // the search box and its icons, and the adapter later uses it to mark the selected row.
        if (application.getAppConfig().getUi().isBg()) {
            AppUtils.applyHeaderBackground(application.getAppConfig().getUi().getColors().getHeader().getBg(), headerRl);
            backIcon.setColorFilter(Color.parseColor(application.getAppConfig().getUi().getColors().getHeader().getSlider()));
            doneIcon.setColorFilter(Color.parseColor(application.getAppConfig().getUi().getColors().getHeader().getSlider()));
            AppUtils.applyHeaderTextColor(application.getAppConfig().getUi().getColors().getHeader().getSlider(), headerTitle);
            accentColor = application.getAppConfig().getUi().getColors().getHeader().getBg();
            searchEditText.setBackground(AppUtils.createRoundedDrawable(application.getAppConfig().getUi().getColors().getHeader().getBg()));
            searchIcon.setColorFilter(Color.parseColor(application.getAppConfig().getUi().getColors().getHeader().getBg()));
            resetIcon.setColorFilter(Color.parseColor(application.getAppConfig().getUi().getColors().getHeader().getBg()));
        } else {
            AppUtils.applyHeaderBackground(application.getAppConfig().getUi().getColors().getHeader().getSlider(), headerRl);
            backIcon.setColorFilter(Color.parseColor(application.getAppConfig().getUi().getColors().getHeader().getBg()));
            doneIcon.setColorFilter(Color.parseColor(application.getAppConfig().getUi().getColors().getHeader().getBg()));
            AppUtils.applyHeaderTextColor(application.getAppConfig().getUi().getColors().getHeader().getBg(), headerTitle);
            accentColor = application.getAppConfig().getUi().getColors().getHeader().getSlider();
            searchEditText.setBackground(AppUtils.createRoundedDrawable(application.getAppConfig().getUi().getColors().getHeader().getSlider()));
            searchIcon.setColorFilter(Color.parseColor(application.getAppConfig().getUi().getColors().getHeader().getSlider()));
            resetIcon.setColorFilter(Color.parseColor(application.getAppConfig().getUi().getColors().getHeader().getSlider()));
        }
        // The selection goes to the callback only when both exist, but the dialog closes in every
        // case, so closing without a selection reports nothing.
        doneIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(selectedItem != null && selectListener != null) {
                    selectListener.onKeyValueSelected(selectedItem);
                }
                dismiss();
            }
        });
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
        // searchText is cleared before refresh, so the new request carries no query and the rows
        // lose their highlight.
        resetIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchEditText.setText("");
                searchText = null;
                refresh();
                resetIcon.setVisibility(View.GONE);
                searchIcon.setVisibility(View.VISIBLE);

            }
        });
        searchEditText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action is handled and consumed; any other action returns false
                // and gets the default handling. An empty query still triggers a refresh, with an
                // empty string rather than null as searchText, and keeps the search icon showing.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // The query is read from the edit box and a new search request is sent.
                    searchText = searchEditText.getText().toString();
                    refresh();
                    if (searchText == null || searchText.length() <= 0) {
                        resetIcon.setVisibility(View.GONE);
                        searchIcon.setVisibility(View.VISIBLE);
                    } else {
                        resetIcon.setVisibility(View.VISIBLE);
                        searchIcon.setVisibility(View.GONE);
                    }
                    // The keyboard is hidden once the search has been sent.
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);

                    return true;
                }
                return false;
            }
        });
        // First load: isLoading starts true but page is 0, so refresh is not deferred and sends
        // the page 0 request.
        refresh();
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {
        //No implementation required
    }

    @Override
    public void onScroll(AbsListView absListView, int i, int i1, int i2) {
        // The arguments are the first visible position, the visible count and the total count. For
        // example, with 50 rows, first visible 42 and 8 visible, 42 + 8 reaches 50, so page 1 is
        // requested if hasMore is set and nothing is loading. isLoading is set before the request
        // so that further scroll events at the end do not ask for the same page again.
        if (!isLoading && i2 != 2 && hasMore &&  (i + i1) >= i2) {
            isLoading = true;
            page++;
            onProgress(0);
        }
    }

    private void showError(String message) {
        errorLayout.setVisibility(View.VISIBLE);
        errorMessage.setText(message);
    }


    private void refresh() {
        if (!isReady()) {
            return;
        }
        // A later-page request is still in flight, so the refresh is recorded and run from
        // onResponse when that reply arrives. While a page 0 request is in flight, refresh is not
        // deferred and sends another page 0 request.
        if (isLoading && page > 0) {
            pendingRefresh = true;
            return;
        }
        // The list is emptied and redrawn before the request, so old rows do not stay visible
        // while the first page loads.
        page = 0;
        items.clear();
        adapter.notifyDataSetChanged();
        errorLayout.setVisibility(View.GONE);
        onProgress(0);
    }

    @Override
    public void onResponse(GenericResponse response, RequestInfo info, int requestCode) {
        // Every reply stops both progress indicators, whatever its outcome.
        progressBar.setVisibility(View.GONE);
        swipeRefreshLayout.setRefreshing(false);
        // The deferred refresh runs now and this reply is dropped. isLoading is cleared first
        // because page is still above 0, and refresh would otherwise defer itself again.
        if (pendingRefresh) {
            pendingRefresh = false;
            isLoading = false;
            refresh();
            return;
        }
        if (requestCode == 0) {
            // Page 0 and later pages are told apart by the page counter, not by the request. A
            // refresh asked for while a later-page request is still pending waits for that
            // reply, drops it and then starts again from page 0.
            if (page == 0) {
                // An accepted page 0 reply replaces the list and the hasMore flag; if it has no
                // rows, the server's empty-data text goes to the error area.
                if (AppUtils.validateResponse(dialog, this, info, response, null, false, requestCode)) {
                    KeyValueResponse listResponse = (KeyValueResponse) response;
                    items = listResponse.getData();
                    hasMore = listResponse.isHm();
                    if (listResponse.getData().isEmpty()) {
                        String emptyMsg = response.getEd();
                        // The fallback message is used, and the divider hidden, only when the
                        // server's empty-data text is empty.
                        if (AppUtils.isEmptyString(emptyMsg)) {
                            divider.setVisibility(View.GONE);
                            emptyMsg = AppUtils.getLocalizedString(activity, activity.getResources().getString(R.string.no_data_found));
                        }
                        showError(emptyMsg);
                    } else {
                        divider.setVisibility(View.VISIBLE);
                    }
                    adapter.notifyDataSetChanged();
                }
            } else {
                // An accepted later page is appended. This branch, and no other, flags the row
                // whose key equals the selected item's key as selected, and it stops at the first
                // such row in the new page.
                if (AppUtils.validateResponse(dialog, this, info, response, null, false, requestCode)) {
                    KeyValueResponse listResponse = (KeyValueResponse) response;
                    hasMore = listResponse.isHm();
                    items.addAll(listResponse.getData());
                    if (selectedItem != null && selectedItem.getKey() != null) {
                        for (KeyValue value : listResponse.getData()) {
                            if (value.getKey().equals(selectedItem.getKey())) {
                                value.setSelected(true);
                                break;
                            }
                        }
                    }
                    adapter.notifyDataSetChanged();
                } else {
                    // A rejected later page rolls the page counter back, so the next scroll at the
                    // end asks for the same page again. For example, a failed page 3 leaves page
                    // at 2, and the next scroll requests 3 once more.
                    page--;
                }
            }
        }
        // Cleared after every reply, whatever its request code or outcome, so scrolling can ask
        // for more again.
        isLoading = false;
    }

    @Override
    public void onProgress(int requestCode) {
        // Marks a load in progress and shows the spinner. Only request code 0 sends a request: the
        // current page, a page size of 50, the current searchText, and the key and value given to
        // the constructor.
        isLoading = true;
        progressBar.setVisibility(View.VISIBLE);
        if (requestCode == 0)
            ApiCaller.getInstance().searchContacts(dialog, application.getEmployee(), page, 50, searchText, requestKey, requestValue, requestCode);
    }

    /**
     * The start, stop and retry callbacks have no body here.
     */
    @Override
    public void onStart2() {

    }

    @Override
    public void onStop2() {

    }

    @Override
    public void onRetry(int requestCode) {

    }

    @Override
    public boolean isReady() {
        return true;
    }

    /**
     * Draws items using a view holder stored in each row's tag.
     */
    public class TaskTypeAdapter extends BaseAdapter {
        ViewHolder holder = new ViewHolder();

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            KeyValue item = getItem(i);
            // A row view is inflated only when none is recycled; a recycled row gets its holder
            // back from the tag instead of looking up its views again.
            if (convertView == null) {
                convertView = activity.getLayoutInflater().inflate(R.layout.task_inside_item_view, null);
                holder = new ViewHolder();
                holder.titleRow = convertView.findViewById(R.id.rl_title);
                holder.leftText = convertView.findViewById(R.id.tv_left);
                holder.rightText = convertView.findViewById(R.id.tv_right);
                holder.titleLayout = convertView.findViewById(R.id.ll_title);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Every row shows the title row, hides the title block and, further down, hides the
            // right-hand text.
            holder.titleLayout.setVisibility(View.GONE);
            holder.titleRow.setVisibility(View.VISIBLE);
            // The query text is matched literally, so characters such as "+" or "(" are plain
            // text. Each match is colored with the accent color, and the comparison ignores case
            // by lower-casing both sides.
            if (searchText != null && searchText.length() > 0) {
                // For example, the query ab on Abcab colors positions 0 to 2 and 3 to 5. The
                // highlight color is the same header color that was chosen for accentColor.
                SpannableStringBuilder sb = new SpannableStringBuilder(item.getValue());
                Pattern pattern = Pattern.compile(Pattern.quote(searchText.toLowerCase()));
                Matcher matcher = pattern.matcher(item.getValue().toLowerCase());
                // check all occurrences
                while (matcher.find()) {
                    String color = application.getAppConfig().getUi().isBg() ? application.getAppConfig().getUi().getColors().getHeader().getBg() : application.getAppConfig().getUi().getColors().getHeader().getSlider();
                    sb.setSpan(new ForegroundColorSpan(Color.parseColor(color)), matcher.start(), matcher.end(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                }
                holder.leftText.setText(sb);
            } else {
                holder.leftText.setText(item.getValue());
            }
            holder.rightText.setVisibility(View.GONE);
            holder.rightText.setTextColor(Color.parseColor(accentColor));
            // The selected row is found by key, not by the item's selected flag. The row whose key
            // equals selectedItem's key gets accent-colored text on a hint-colored background, and
            // every other row gets black text on white.
            if (accentColor != null && selectedItem != null && selectedItem.getKey() != null && selectedItem.getKey().equals(item.getKey())) {
                holder.leftText.setTextColor(Color.parseColor(accentColor));
                holder.titleRow.setBackgroundColor(activity.getResources().getColor(R.color.textHint));
            } else {
                holder.leftText.setTextColor(Color.BLACK);
                holder.titleRow.setBackgroundColor(activity.getResources().getColor(R.color.white));
            }

            // A tap clears the flag on every item, flags this one, makes it the selection and
            // redraws the list so the highlight moves, then shows the done icon.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    for (KeyValue value : items) {
                        value.setSelected(false);
                    }
                    item.setSelected(true);
                    selectedItem = item;
                    adapter.notifyDataSetChanged();
                    doneIcon.setVisibility(View.VISIBLE);
                }
            });


            return convertView;
        }

        @Override
        public KeyValue getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row's position doubles as its id.
            return i;
        }

        class ViewHolder {
            RelativeLayout titleRow;
            LinearLayout titleLayout;
            FontTextView leftText;
            FontTextView rightText;

            ViewHolder() {
            }
        }
    }
}
