/*
 * Manages the employee's personal number list. It has a paged, pull-to-refresh list, a floating
 * button that opens a multi-contact picker to add numbers, and a selection bar for removing chosen
 * numbers. Requests go out through onProgress with a code: 0 fetches a page, 1 sends numbers
 * picked from contacts, and 2 sends the numbers selected for removal; replies return to onResponse
 * with that code. A successful add or removal resets page to 0 and refetches, and the page-0 reply
 * clears the list before filling it. createView must run before initViews, because listFragment is
 * set there and then handed to the adapter, scroll listener and API calls.
 */
package com.melromex.fragment.calls;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melromex.adapter.CallLogWhiteListAdapter;
import com.melromex.callbacks.PositionCallback;
import com.melromex.commons.AppUtils;
import com.melromex.commons.RequestInfo;
import com.melromex.fragment.BaseFragment;
import com.melromex.network.ApiCaller;
import com.melromex.network.listener.UploadView;
import com.melromex.response.CallLogWhiteListApp;
import com.melromex.response.GenericResponse;
import com.melromex.response.WhiteListResponse;
import com.melromex.trackwick.R;
import com.wafflecopter.multicontactpicker.ContactResult;
import com.wafflecopter.multicontactpicker.RxContacts.PhoneNumber;
import com.wafflecopter.multicontactpicker.LimitColumn;
import com.wafflecopter.multicontactpicker.MultiContactPicker;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WhiteListFragment extends BaseFragment implements UploadView, AbsListView.OnScrollListener, PositionCallback {

    /**
     * Zero-based page index; onScroll moves it forward, a failed later page moves it back, and add
     * or removal replies reset it.
     */
    private int page = 0;
    private int pageSize = 20;
    private WhiteListFragment listFragment;
    private SwipeRefreshLayout swipeRefresh;
    private CallLogWhiteListAdapter adapter;
    private ProgressBar progressBar;
    private RelativeLayout errorLayout;
    private TextView errorMessage;
    /**
     * Starts true so no scroll paging happens until the first reply clears it.
     */
    private boolean loading = true;
    private boolean hasMore = false;
    private List<CallLogWhiteListApp> whiteList = new ArrayList<>();
    /**
     * Numbers gathered from the last contact pick; as a Set, a number found on several contacts is
     * sent only once.
     */
    private Set<String> selectedNumbers = new HashSet<>();
    /**
     * Replaced with the adapter's selection when Delete is tapped, then sent by onProgress(2).
     */
    private Set<String> numbersToDelete = new HashSet<>();

    /**
     * Unlike the call log screen, this method does not show the spinner itself; onProgress(0)
     * does.
     */
    private void reloadFirstPage() {
        page = 0;
        whiteList.clear();
        adapter.notifyDataSetChanged();
        errorLayout.setVisibility(View.GONE);
        onProgress(0);
    }

    private void openContactPicker() {
        // Without READ_CONTACTS, the fragment stores itself as the activity's positionCallback and
        // requests the permission with code 4. onPositionChanged later clears that reference and
        // calls this method again, which rechecks the permission.
        if (ContextCompat.checkSelfPermission(activity,
                Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            activity.positionCallback = this;
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.READ_CONTACTS},
                    4);
        } else {
            // the picker result comes back with request code 10
            MultiContactPicker.Builder builder = new MultiContactPicker.Builder(this);
            builder.theme(R.style.MyCustomPickerTheme);
            builder.hideScrollbar(false);
            builder.showTrack(true);
            builder.searchIconColor(Color.WHITE);
            builder.setChoiceMode(MultiContactPicker.CHOICE_MODE_MULTIPLE);
            builder.handleColor(ContextCompat.getColor(activity, R.color.colorPrimary));
            builder.bubbleColor(ContextCompat.getColor(activity, R.color.colorPrimary));
            builder.bubbleTextColor(Color.WHITE);
            builder.setTitleText("Select Contacts");
            builder.setLoadingType(MultiContactPicker.LOAD_ASYNC);
            builder.limitToColumn(LimitColumn.PHONE);
            builder.setActivityAnimations(
                    android.R.anim.fade_in,
                    android.R.anim.fade_out,
                    android.R.anim.fade_in,
                    android.R.anim.fade_out
            );
            // The picked contacts are handled by onActivityResult below, under code 10.
            builder.showPickerForResult(10);
        }
    }

    private void showError(String msg) {
        errorLayout.setVisibility(View.VISIBLE);
        errorMessage.setText(msg);
    }

    @Override
    public void initViews() {
        TextView cancel = (TextView) findView(R.id.tv_cancel);
        TextView delete = (TextView) findView(R.id.tv_delete);
        // The floating button starts the add flow.
        findView(R.id.floating_action_button).setOnClickListener(v -> openContactPicker());
        swipeRefresh = (SwipeRefreshLayout) findView(R.id.swipe_refresh_layout);
        ListView task_list = (ListView) findView(R.id.lv_task);
        progressBar = (ProgressBar) findView(R.id.pb_task);
        errorLayout = (RelativeLayout) findView(R.id.error_layout);
        errorMessage = (TextView) findView(R.id.error_message);
        adapter = new CallLogWhiteListAdapter(whiteList, activity, listFragment);
        task_list.setAdapter(adapter);
        // The selection bar starts hidden, with its buttons detached; setSelectionMode turns them
        // on.
        findView(R.id.ll_reff_actions).setVisibility(View.GONE);
        findView(R.id.tv_cancel).setOnClickListener(null);
        findView(R.id.tv_delete).setOnClickListener(null);
        task_list.setOnScrollListener(listFragment);
        swipeRefresh.setOnRefreshListener(this::reloadFirstPage);
    }

    @Override
    protected void loadData() {
        reloadFirstPage();
    }

    @Override
    public void createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.activity_white_list, container, false);
        listFragment = this;
    }

    /**
     * When mode is true, shows the Cancel/Delete bar and wires its buttons; when false, hides the
     * bar and removes the listeners. Cancel clears the adapter's selection and leaves selection
     * mode.
     */
    public void setSelectionMode(boolean mode) {
        if (mode) {
            findView(R.id.ll_reff_actions).setVisibility(View.VISIBLE);
            findView(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    adapter.clearSelection();
                    setSelectionMode(false);
                }
            });
            findView(R.id.tv_delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Set<String> persons = adapter.getSelectedNumbers();
                    listFragment.numbersToDelete = persons;
                    // An empty selection only shows a toast; otherwise the chosen numbers go out
                    // as code 2.
                    if (persons.isEmpty()) {
                        Toast.makeText(activity, "Please select numbers to delete", Toast.LENGTH_SHORT).show();
                    } else {
                        onProgress(2);
                    }
                }
            });
        } else {
            findView(R.id.ll_reff_actions).setVisibility(View.GONE);
            findView(R.id.tv_cancel).setOnClickListener(null);
            findView(R.id.tv_delete).setOnClickListener(null);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {

    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Paging needs no request in flight, some loaded rows and hasMore from the server.
        // Example: with 20 rows loaded, a first visible row of 14 with 6 visible makes 20, which
        // reaches the total of 20, so page 1 is requested.
        if (!loading && totalItemCount != 2 && whiteList.size() > 0 && hasMore) {
            if (totalItemCount > 0
                    && totalItemCount <= firstVisibleItem + visibleItemCount) {
                // With any other pageSize the spinner is only hidden and nothing is fetched.
                if (pageSize == 20) {
                    progressBar.setVisibility(View.VISIBLE);
                    loading = true;
                    page++;
                    onProgress(0);
                } else {
                    progressBar.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onResponse(GenericResponse root, RequestInfo requestInfo, int requestCode) {
        // Every reply, whatever its code or outcome, stops both spinners and clears loading.
        progressBar.setVisibility(View.GONE);
        swipeRefresh.setRefreshing(false);
        loading = false;
        switch (requestCode) {
            case 0:
                if (page == 0) {
                    if (
                            AppUtils.validateResponse(
                                    listFragment,
                                    this,
                                    requestInfo,
                                    root,
                                    activity,
                                    false,
                                    requestCode
                            )
                    ) {
                        WhiteListResponse data = (WhiteListResponse) root;
                        // The list is cleared even when the reply is empty, so the page-0 refetch
                        // after an add or removal never duplicates rows.
                        whiteList.clear();
                        // An empty page 0 shows the no-personal-number message; hasMore keeps its
                        // old value, but the empty list stops onScroll from paging.
                        if (data.getData() != null && data.getData().size() > 0) {
                            errorLayout.setVisibility(View.GONE);
                            hasMore = data.isHm();
                            whiteList.addAll(data.getData());
                        } else {
                            showError(AppUtils.localize(activity, activity.getResources().getString(R.string.no_personal_number_found)));
                        }
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    if (
                            AppUtils.validatePageResponse(this, requestInfo, root, activity, requestCode)
                    ) {
                        WhiteListResponse data = (WhiteListResponse) root;
                        // An empty later page ends paging.
                        if (!data.getData().isEmpty()) {
                            whiteList.addAll((data).getData());
                            adapter.notifyDataSetChanged();
                            hasMore = data.isHm();
                        } else {
                            hasMore = false;
                        }
                    } else {
                        // Rolls page back so the same page is asked for on the next scroll to the
                        // bottom.
                        page--;
                    }
                }
                break;
            case 1:
                if (
                        AppUtils.validateResponse(
                                listFragment,
                                this,
                                requestInfo,
                                root,
                                activity,
                                false,
                                requestCode
                        )
                ) {
                    // After the picked contacts are added, the page is reset and page 0 is
                    // fetched again.
                    page = 0;
                    // Unlike reloadFirstPage, the old rows stay visible until the page-0 reply
                    // replaces them.
                    onProgress(0);
                }
                break;
            case 2:
                if (
                        AppUtils.validateResponse(
                                listFragment,
                                this,
                                requestInfo,
                                root,
                                activity,
                                false,
                                requestCode
                        )
                ) {
                    // After removal, the page is reset and page 0 is reloaded. The selection is
                    // then cleared and the action bar hidden.
                    page = 0;
                    onProgress(0);
                    if (adapter != null) {
                        adapter.clearSelection();
                        adapter.notifyDataSetChanged();
                    }
                    // Hides the selection bar and detaches its buttons.
                    setSelectionMode(false);
                }
                break;
        }
    }

    @Override
    public void onPositionChanged(int pos) {
        // Clears the activity reference set in openContactPicker, then retries; if READ_CONTACTS
        // is still not granted, openContactPicker registers again and asks again.
        activity.positionCallback = null;
        openContactPicker();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 10:
                AppUtils.hideProgress(activity);
                if (resultCode == Activity.RESULT_OK) {
                    // Get Contacts Result Lists
                    selectedNumbers.clear();
                    // Numbers from earlier picks were dropped just above; every number on each
                    // contact is added, and contacts without numbers are skipped.
                    List<ContactResult> results = MultiContactPicker.obtainResult(data);
                    for (ContactResult contact : results) {
                        if (contact.getPhoneNumbers() != null && !contact.getPhoneNumbers().isEmpty()) {
                            for (PhoneNumber phone : contact.getPhoneNumbers()) {
                                selectedNumbers.add(phone.getNumber());
                            }
                        }
                    }
                    // If no picked contact had a number, nothing is sent.
                    if (!selectedNumbers.isEmpty()) {
                        onProgress(1);
                    }
                } else {
                    AppUtils.hideProgress(activity);
                    if (resultCode == Activity.RESULT_CANCELED) {
                        // A cancelled picker is only logged; other non-OK results are ignored.
                        Log.e("User", "User closed the picker without selecting items.");
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onProgress(int requestCode) {
        switch (requestCode) {
            case 0:
                progressBar.setVisibility(View.VISIBLE);
                // Fetches pageSize rows for the current page; the reply returns under code 0.
                ApiCaller.getInstance().loadWhiteList(
                        listFragment,
                        app.getEmployee(),
                        page,
                        pageSize,
                        requestCode
                );
                break;
            case 1:
                progressBar.setVisibility(View.VISIBLE);
                // Sends every number in selectedNumbers; the reply returns under code 1.
                ApiCaller.getInstance().loadCallLogWhiteList(
                        listFragment,
                        selectedNumbers,
                        app.getEmployee(),
                        requestCode
                );
                break;
            case 2:
                progressBar.setVisibility(View.VISIBLE);
                // Sends numbersToDelete under code 2; on success onResponse refetches page 0 and
                // leaves selection mode.
                ApiCaller.getInstance().uploadWhiteList(
                        listFragment,
                        numbersToDelete,
                        app.getEmployee(),
                        requestCode
                );
                break;
        }
    }

    @Override
    public void onStart2() {

    }

    @Override
    public void onStop2() {

    }

    @Override
    public void onRetry(int requestCode) {

    }
}
