/*
 * Shows a paged list of screenshots for one chosen employee, with pull-to-refresh, an employee
 * picker dialog and an error panel. initViews wires the views and requests the employee list
 * through onProgress(0). Choosing an employee stores its id in filterParams and calls reload,
 * which resets page and requests screenshots through onProgress(1), and scrolling to the end asks
 * for the next page. All replies arrive in onResponse, which tells the employee list (action 0)
 * from screenshot pages (action 1) and uses page to choose between replacing and appending. page,
 * loading and hasMore are shared by the scroll, request and response paths.
 */
package com.melromex.fragment.employeeinsight;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.melromex.adapter.EmployeeListAdapter;
import com.melromex.adapter.ScreenshotAdapter;
import com.melromex.callbacks.ObjectCallback;
import com.melromex.commons.AppUtils;
import com.melromex.commons.RequestInfo;
import com.melromex.commons.TrackApplication;
import com.melromex.fragment.BaseFragment;
import com.melromex.helper.RoundedBitmapTransformation;
import com.melromex.model.EmployeeListResponse;
import com.melromex.model.TableState;
import com.melromex.network.ApiCaller;
import com.melromex.network.listener.UploadView;
import com.melromex.response.EmployeeListV2Response;
import com.melromex.response.GenericResponse;
import com.melromex.response.ScreenshotItem;
import com.melromex.response.ScreenshotResponse;
import com.melromex.trackwick.R;
import com.melromex.views.FontTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ScreenshotFragment extends BaseFragment implements UploadView, AbsListView.OnScrollListener {

    /**
     * This fragment itself, set in createView and passed both as the list's scroll listener and as
     * the callback for every ApiCaller request.
     */
    private ScreenshotFragment fragment;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ScreenshotAdapter adapter;
    private ProgressBar progressBar;
    private RelativeLayout errorLayout;
    private FontTextView errorMessage;
    private Dialog selectDialog;
    /**
     * Filled by action 0 replies and handed by reference to the EmployeeListAdapter each time the
     * picker opens.
     */
    private List<EmployeeListResponse> employees = new ArrayList<>();
    /**
     * Key 1 holds the chosen employee's id; before any choice get(1) yields null, and that is what
     * the screenshot request receives.
     */
    private Map<Integer, Object> filterParams = new HashMap<>();
    /**
     * Zero-based page index; the request offset is page * pageSize, so page 2 asks from offset 40.
     */
    private int page = 0;
    private int pageSize = 20;
    /**
     * Starts true, so onScroll asks for nothing until the first reply has been handled.
     */
    private boolean loading = true;
    private boolean hasMore;
    private List<ScreenshotItem> screenshots = new ArrayList<>();

    /**
     * Clears the rows and notifies the adapter before the request, so the previous employee's
     * screenshots vanish at once; hasMore is left alone until the page 0 reply sets it.
     */
    private void reload() {
        page = 0;
        screenshots.clear();
        adapter.notifyDataSetChanged();
        errorLayout.setVisibility(View.GONE);
        onProgress(1);
    }

    private void showContent() {
        swipeRefreshLayout.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);
    }

    private void showError(String error) {
        errorLayout.setVisibility(View.VISIBLE);
        errorMessage.setText(error);
    }

    @Override
    protected void loadData() {

    }

    @Override
    public void onStart2() {

    }

    @Override
    public void onStop2() {

    }

    @Override
    public void initViews() {
        progressBar = findView(R.id.pb_task);
        errorLayout = findView(R.id.error_layout);
        rootView.setBackgroundColor(Color.parseColor("#F4F6F9"));

        swipeRefreshLayout = findView(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeColors(TrackApplication.primaryColor, TrackApplication.secondaryColor);

        ImageView imageView = findView(R.id.iv_user_default);
        ImageView imageView2 = findView(R.id.iv_arrow_down);
        errorMessage = findView(R.id.error_message);

        FontTextView tv_employee_name = findView(R.id.tv_employee_name);
        if(app.getConfig().getUi().isBg()){
            imageView.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            imageView2.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
        }else {
            imageView.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            imageView2.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
        }

        // A pull-to-refresh reloads from page 0 for the employee already chosen.
        swipeRefreshLayout.setOnRefreshListener(() -> reload());

        // The picker callback updates the header, closes the dialog, records the employee id and
        // reloads.
        findView(R.id.rl_select_employee).setOnClickListener(v -> {
            showEmployeeDialog(obj -> {
                EmployeeListResponse e = (EmployeeListResponse) obj;

                tv_employee_name.setText(e.getName());
                // With a thumbnail the tint is cleared first, so the photo Picasso loads is not
                // coloured by the header colour.
                if (e.getThumb() != null) {
                    imageView.setColorFilter(null);

                    RequestCreator creator = Picasso.with(activity).load(e.getThumb());
                    creator.fit();
                    creator.centerCrop();
                    creator.transform(new RoundedBitmapTransformation(300, 1));
                    creator.placeholder(activity.getResources().getDrawable(R.drawable.default_user));
                    creator.into(imageView);

                } else {
                    // Without a thumbnail the header tint is restored and the default icon is
                    // loaded into the same view.
                    if(app.getConfig().getUi().isBg()){
                        imageView.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
                    }else {
                        imageView.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
                    }

                    Picasso.with(activity).load(R.drawable.user_default_icon_screen_shot).into(imageView);
                }
                // Dismissing and nulling the dialog makes the next showEmployeeDialog build a new
                // Dialog.
                if (selectDialog != null && selectDialog.isShowing()) {
                    selectDialog.dismiss();
                    selectDialog = null;
                }
                filterParams.put(1, e.getId());
                reload();
            });
        });

        StickyListHeadersListView lv_task = findView(R.id.lv_task);
        adapter = new ScreenshotAdapter(activity, screenshots);
        lv_task.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        // The field fragment is this instance, and it is assigned in onCreateView, which must run
        // before initViews, or a null listener is registered here.
        lv_task.setOnScrollListener(fragment);

        // Only the employee list is requested here; screenshots are first fetched on a refresh or
        // once an employee is chosen.
        onProgress(0);
    }

    @Override
    public void createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_screenshot, container, false);
        fragment = this;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // No new page while a request is in flight or while the list holds no screenshots.
        if (loading || totalItemCount == 2 || screenshots.size() <= 0) return;
        // The end is reached when the last visible row is the last item, e.g. first 0, visible 20,
        // total 20 gives 20 <= 20.
        if (hasMore && totalItemCount > 0 && (totalItemCount <= firstVisibleItem + visibleItemCount)) {
            if (pageSize == 20) {
                progressBar.setVisibility(View.VISIBLE);
                loading = true;
                // page is raised before the request so onProgress builds the matching offset;
                // onResponse lowers it again if the page fails.
                page = page + 1;
                onProgress(1);
            } else progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    /**
     * Returns if the picker is already showing; otherwise it reuses an existing dialog, and
     * setContentView replaces its views, so each opening gets new views and a new adapter over the
     * shared employees list.
     */
    private void showEmployeeDialog(ObjectCallback callback) {
        if (selectDialog != null && selectDialog.isShowing())
            return;
        if (selectDialog == null) {
            selectDialog = new Dialog(activity);
            selectDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            selectDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            selectDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        selectDialog.setContentView(R.layout.dialog_select_employee);
        selectDialog.show();
        ImageView iv_close = selectDialog.findViewById(R.id.iv_close);
        EditText et_search = selectDialog.findViewById(R.id.et_search);
        ListView listView = selectDialog.findViewById(R.id.listView);
        EmployeeListAdapter employeeListAdapter = new EmployeeListAdapter(activity, employees, callback);
        listView.setAdapter(employeeListAdapter);
        et_search.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // Each keystroke filters the adapter's rows by the current search text.
                employeeListAdapter.getFilter().filter(s.toString());
            }
        });
        iv_close.setOnClickListener(view -> selectDialog.dismiss());
    }

    @Override
    public void onResponse(GenericResponse response, RequestInfo ri, int action) {
        // A page asked for before a reload or an employee change answers for another page than
        // the current one, so it is dropped.
        if (action == 1 && ri.getRequestedOffset() != page * pageSize) {
            return;
        }
        // Any reply that gets past the stale-page check hides both spinners and unblocks
        // scrolling.
        progressBar.setVisibility(View.GONE);
        swipeRefreshLayout.setRefreshing(false);
        loading = false;
        switch (action) {
            case 0:
                if (AppUtils.checkResponseFor(fragment, this, ri, response, activity, action)) {
                    EmployeeListV2Response resp = (EmployeeListV2Response) response;
                    // Employees are appended, not replaced, to the list the picker reads.
                    employees.addAll(resp.getData());
                }
                break;
            case 1:
                // Page 0 replaces the whole list and shows the server's error text when it is
                // empty, or the string resource when that text is empty.
                if (page == 0) {
                    if (AppUtils.checkResponse(this, ri, response, activity, false, action)) {
                        ScreenshotResponse s = (ScreenshotResponse) response;
                        hasMore = s.isHm();
                        screenshots.clear();
                        screenshots.addAll(s.getData());
                        if (screenshots.isEmpty()) {
                            String err = response.getEd();
                            showError(!AppUtils.isNotEmpty(err) ? AppUtils.formatError(activity, getResources().getString(R.string.no_task_found)) : err);
                        }
                        adapter.notifyDataSetChanged();
                        showContent();
                    }
                } else {
                    if (AppUtils.checkResponse(this, ri, response, activity, action)) {
                        ScreenshotResponse s = (ScreenshotResponse) response;
                        // An empty later page adds nothing and leaves hasMore unchanged.
                        if (!s.getData().isEmpty()) {
                            screenshots.addAll(s.getData());
                            adapter.notifyDataSetChanged();
                            hasMore = s.isHm();
                        }
                    } else {
                        // A failed page is rolled back so the next scroll asks for the same offset
                        // again.
                        page = page - 1;
                    }
                }
                break;
        }
    }

    @Override
    public void onProgress(int action) {
        switch (action) {
            case 0: {
                ApiCaller.getInstance().getEmployeeList(fragment, new TableState(), app.getEmployee(), action);
            }
            break;
            case 1: {
                loading = true;
                TableState ts = new TableState();
                // Pagination takes an offset and a size: page 3 gives offset 60 and size 20, the
                // same product onResponse compares against.
                ts.setPagination(new TableState.Pagination(page * pageSize, pageSize));
                ApiCaller.getInstance().getScreenshots(fragment, ts, app.getEmployee(), (String) filterParams.get(1),
                        "05/06/2020", action);
            }
            break;
        }
    }

}
