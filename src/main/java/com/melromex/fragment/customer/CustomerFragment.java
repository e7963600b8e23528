/*
 * Shows a paged, filterable list of customers. initViews wires the list, the swipe refresh, the
 * add button and the search chip. Each fresh load goes through resetAndLoad, which clears the list
 * and calls onProgress for page 0. onProgress builds a TableState from the page, pageSize and any
 * selected table filters, then asks ApiCaller to load customers, with this fragment receiving the
 * result. onResponse replaces the list on page 0 or appends to it on later pages, records whether
 * more pages exist and rebuilds the column filter dialog; scrolling to the end asks for the next
 * page.
 */
package com.melromex.fragment.customer;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.melromex.adapter.LayoutAdapter;
import com.melromex.callbacks.OrderDataCallback;
import com.melromex.callbacks.RefreshCallback;
import com.melromex.callbacks.UserCallback;
import com.melromex.commons.AppUtils;
import com.melromex.commons.RequestInfo;
import com.melromex.commons.TrackApplication;
import com.melromex.fragment.BaseFragment;
import com.melromex.helper.GenericFilterDialog;
import com.melromex.model.CheckButton;
import com.melromex.model.Customer;
import com.melromex.model.GenericSubFilter;
import com.melromex.model.Layout;
import com.melromex.model.TableState;
import com.melromex.model.TypeOrder;
import com.melromex.network.ApiCaller;
import com.melromex.network.listener.FilterApplyListener;
import com.melromex.network.listener.FilterLoadListener;
import com.melromex.network.listener.UploadView;
import com.melromex.response.GenericResponse;
import com.melromex.response.LayoutResponse;
import com.melromex.trackwick.R;
import com.melromex.views.FontTextView;
import com.melromex.views.SelectedFilterView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomerFragment extends BaseFragment implements UploadView,
		AbsListView.OnScrollListener, OrderDataCallback, FilterApplyListener, FilterLoadListener {

	/**
	 * Hidden in initViews and resetAndLoad, and shown by showError when the first page comes back
	 * empty.
	 */
	private View errorLayout;
	private TextView errorMessage;
	private LinearLayout filtersLayout;

	private LayoutAdapter adapter;

	private ProgressBar progressBar;
	private SwipeRefreshLayout swipeRefresh;
	private SelectedFilterView filterPanel;
	private GenericFilterDialog columnFilter;

	/**
	 * Self reference assigned in createView and passed as the scroll listener, the filter owner
	 * and the API receiver, so it is null until createView has run.
	 */
	private CustomerFragment fragment;
	private RelativeLayout searchFilterLayout;
	private FontTextView searchText;

	/**
	 * Zero-based page index; onProgress multiplies it by pageSize, so page 2 with size 20 gives
	 * 40.
	 */
	private int page = 0;

	private int pageSize = 20;

	/**
	 * True from each request until its response; onScroll asks for nothing while it is set.
	 * Starting true blocks paging before the first response arrives.
	 */
	private boolean loading = true;

	/**
	 * Copied from the response's isHm flag; onScroll only pages while it is true.
	 */
	private boolean hasMore = false;

	private void showError(String errorMessage) {
		errorLayout.setVisibility(View.VISIBLE);
		this.errorMessage.setText(errorMessage);
	}

	/**
	 * Shared with the adapter. A page 0 response replaces this reference with the response's own
	 * list, so each later clear or addAll acts on that list.
	 */
	private List<Layout> items = new ArrayList<>();

	@Override
	public void initViews() {

		// Created before any load so that onProgress and the filter callbacks can read its
		// selections.
		filterPanel = new SelectedFilterView(activity);

		swipeRefresh = (SwipeRefreshLayout) findView(R.id.swipe_refresh_layout);
		swipeRefresh.setColorSchemeColors(TrackApplication.primaryColor, TrackApplication.secondaryColor);
		errorLayout = findView(R.id.error_layout);
		errorLayout.setVisibility(View.GONE);
		filtersLayout = (LinearLayout) findView(R.id.ll_filters);

		errorMessage = (TextView) findView(R.id.error_message);
		errorMessage.setTextColor(TrackApplication.primaryColor);
		progressBar = (ProgressBar) findView(R.id.progressbar);

		ListView listView = (ListView) findView(R.id.listView);

		// The adapter gets reloadListener, so a refresh it triggers restarts the list from page 0.
		adapter = new LayoutAdapter(activity, items,
				1, "LAYOUT_CUSTOMER", reloadListener);

		listView.setAdapter(adapter);

		// The fragment field is set in createView, which must run before initViews for this
		// listener to be non-null.
		listView.setOnScrollListener(fragment);

		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				resetAndLoad();
			}
		});

		FloatingActionButton fab = (FloatingActionButton) findView(R.id.fab_add);

		// 0 means the user may create customers
		Integer permission = AppUtils.checkPermission(activity,
				getResources().getString(R.string.customer_create));

		if (permission == 0) {

			int bgColor;
			// When isBg is true the header bg colour is used, otherwise the slider colour;
			// parseColor throws if the configured string is not a valid colour.
			if (app.getConfig().getUi().isBg()) {
				bgColor = Color.parseColor(app.getConfig().getUi().getColors()
						.getHeader().getBg());
			} else {
				bgColor = Color.parseColor(app.getConfig().getUi().getColors()
						.getHeader().getSlider());
			}

			fab.setBackgroundTintList(ColorStateList.valueOf(bgColor));
			// White icon on dark tints and black on light ones, so the icon stays readable.
			if (AppUtils.isDarkColor(bgColor)) {
				fab.setColorFilter(0xFFFFFFFF);
			} else {
				fab.setColorFilter(0xFF000000);
			}

			fab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					final String pref = String.valueOf(System.currentTimeMillis());

					activity.showCheckInDialog((UserCallback) null, (CheckButton) null, (String) null);
				}
			});
		} else {
			// Any permission value other than 0 removes the create button.
			fab.hide();
		}

		searchFilterLayout = (RelativeLayout) findView(R.id.rl_search_filter);
		searchText = (FontTextView) findView(R.id.tv_search);
		final View close = findView(R.id.iv_search_close);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the search hides the chip and reloads from page 0.
				searchFilterLayout.setVisibility(View.GONE);
				resetAndLoad();
			}
		});

		searchFilterLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showFilterDialog();
			}
		});
	}

	@Override
	protected void loadData() {
		resetAndLoad();
	}

	/**
	 * Restarts paging: the page goes to 0, the list is emptied and the error is hidden before
	 * onProgress sends the request. The spinner shown here is hidden again by onResponse.
	 */
	public void resetAndLoad() {
		page = 0;
		items.clear();
		adapter.notifyDataSetChanged();
		errorLayout.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
		onProgress(0);
	}

	public void showFilterDialog() {
		// columnFilter is only built from a valid response, so before then the dialog cannot open.
		if (columnFilter == null)
			return;

		// Current selections go into a new map, so the dialog opens with what is already chosen.
		Map<String, GenericSubFilter> subFilters = new HashMap<>();

		if (filterPanel != null) {
			subFilters.putAll(filterPanel.getSubFilters());
		}

		columnFilter.show(fragment, subFilters);
	}

	@Override
	public void onFiltersLoaded(Map<String, GenericSubFilter> subFilters) {
		if (filterPanel == null) {
			return;
		}
		// Same steps as onFiltersApplied: rebuild the panel view, hide the row when nothing is
		// selected, then reload from page 0. The built view is added even when the row is hidden.
		filtersLayout.removeAllViews();
		if (subFilters == null || subFilters.isEmpty()) {
			filtersLayout.setVisibility(View.GONE);
		} else {
			filtersLayout.setVisibility(View.VISIBLE);
		}
		filtersLayout.addView(filterPanel.buildView(subFilters, fragment));
		resetAndLoad();
	}

	@Override
	public void createView(LayoutInflater inflate, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflate.inflate(R.layout.fragment_customer, container,
				false);
		fragment = this;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (!loading && totalItemCount != 2) {
			if (items.size() > 0
					&& hasMore) {
				// Fires once the last row is on screen: first 10, visible 10, total 20 gives 20 <=
				// 20, so page goes from 0 to 1 and the request starts at offset 20. First 0,
				// visible 10 does not trigger.
				if (totalItemCount > 0
						&& (totalItemCount <= (firstVisibleItem + visibleItemCount))) {
					// only a full page can be followed by another one
					if (pageSize == 20) {
						progressBar.setVisibility(View.VISIBLE);
						// The page moves forward before the request; a rejected page response
						// moves it back in onResponse.
						page++;
						onProgress(0);
					} else {
						progressBar.setVisibility(View.GONE);
					}
				}
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onFiltersApplied(Map<String, GenericSubFilter> subFilters) {
		if (filterPanel == null) {
			return;
		}
		filtersLayout.removeAllViews();
		if (subFilters == null || subFilters.isEmpty()) {
			filtersLayout.setVisibility(View.GONE);
		} else {
			filtersLayout.setVisibility(View.VISIBLE);
		}
		filtersLayout.addView(filterPanel.buildView(subFilters, fragment));
		resetAndLoad();
	}

	@Override
	public void onResponse(GenericResponse response,
			RequestInfo requestInfo, int callback) {
		// Runs for every response, valid or not, so the spinners stop and loading clears, letting
		// scrolling page again.
		progressBar.setVisibility(View.GONE);
		swipeRefresh.setRefreshing(false);
		loading = false;

		if (page == 0) {

			if (AppUtils.isValidResponse(fragment,
					this, requestInfo, response,
					activity, callback)) {

				LayoutResponse customerResponse = (LayoutResponse) response;
				items = customerResponse.getData();
				hasMore = customerResponse.isHm();
				// An empty first page shows the server's ed text, or the localized no-customer
				// text when ed has no text.
				if (items.isEmpty()) {
					String error = response.getEd();
					if (!AppUtils.hasText(error)) {
						error = (AppUtils.getLocalizedString(activity,
								getResources().getString(R.string.no_customer_found)));
					}
					showError(error);
				}
				adapter.updateData(items, customerResponse.getLayout(),
						"LAYOUT_CUSTOMER", customerResponse.getShowDetail());
				adapter.notifyDataSetChanged();

				// Rebuilt from the feColumns of each valid response, replacing the previous
				// dialog.
				columnFilter = new GenericFilterDialog(activity, customerResponse.getFeColumns());
			}

		} else {

			if (AppUtils.isValidPageResponse(this, requestInfo, response,
					activity, false, callback)) {

				LayoutResponse customerResponse = (LayoutResponse) response;
				// An empty later page leaves the list unchanged and ends paging.
				if (!customerResponse.getData().isEmpty()) {
					items.addAll(customerResponse.getData());
					adapter.updateData(items, customerResponse.getLayout(),
							"LAYOUT_CUSTOMER", customerResponse.getShowDetail());
					adapter.notifyDataSetChanged();
					hasMore = customerResponse.isHm();

					columnFilter = new GenericFilterDialog(activity, customerResponse.getFeColumns());
				} else {
					hasMore = false;
				}

			} else {
				// Rolls back the increment from onScroll, so the next scroll asks for the same
				// page again.
				page--;
			}
		}
	}

	@Override
	public void onProgress(int callback) {
		loading = true;
		TableState state = new TableState();
		// The first argument is the offset page * pageSize, so page 3 with size 20 gives 60.
		state.setPagination(new TableState.Pagination(page * pageSize, pageSize));
		// Filters go into the request only when the panel has a non-empty set.
		if (filterPanel != null && filterPanel.getTableFilters() != null &&
				!filterPanel.getTableFilters().isEmpty()) {
			state.setTableFilter(filterPanel.getTableFilters());
		}
		ApiCaller.getInstance().loadCustomerList(fragment,
				state, app.getConfig(), callback);
	}

	@Override
	public void onStart2() {

	}

	@Override
	public void onStop2() {

	}

	@Override
	public void onOrderDataLoaded(List<TypeOrder> orderTypes, List<Customer> customers, String s, String s1) {
		// A non-empty search string shows the chip with that text; null or empty hides it. Both
		// cases reload from page 0.
		if (s != null && s.length() > 0) {
			searchFilterLayout.setVisibility(View.VISIBLE);
			searchText.setText(s);
		} else {
			searchFilterLayout.setVisibility(View.GONE);
		}
		resetAndLoad();
	}

	private ReloadListener reloadListener = new ReloadListener();

	/**
	 * Passed to the adapter as its refresh callback; it calls loadData, which resets to page 0.
	 */
	private class ReloadListener implements
			RefreshCallback {
		@Override
		public void onRefresh() {
			loadData();
		}
	}
}
