/*
 * Shows a paged feed for the hosting TeamDetailActivity's data, narrowed by an optional date range
 * and a set of feed type keys. Filters change through DateFilterDialog, which calls back
 * applyRange or applyKeyword, through the type dialog built by showFilterDialog, or through the
 * close icons on the filter chips, and each change ends in reload. reload resets to page 0 and
 * calls onProgress, which sends page, pageSize, dates and selected types to loadFeeds. onResponse
 * replaces or appends feeds depending on page, and scrolling to the bottom raises page while
 * loading and hasMore allow it.
 */
package com.melromex.fragment.feed;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melromex.TeamDetailActivity;
import com.melromex.adapter.FeedListAdapter;
import com.melromex.commons.AppUtils;
import com.melromex.commons.RequestInfo;
import com.melromex.commons.TrackApplication;
import com.melromex.fragment.BaseFragment;
import com.melromex.helper.DateFilterDialog;
import com.melromex.helper.DateFormats;
import com.melromex.model.Feed;
import com.melromex.model.KeyValue;
import com.melromex.network.ApiCaller;
import com.melromex.network.listener.DateRangeFilterView;
import com.melromex.network.listener.UploadView;
import com.melromex.response.FeedResponse;
import com.melromex.response.GenericResponse;
import com.melromex.trackwick.R;
import com.melromex.views.FontLightTextView;
import com.melromex.views.FontTextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;

import org.apmem.tools.layouts.FlowLayout;

public class FeedFragment extends BaseFragment implements UploadView, AbsListView.OnScrollListener, DateRangeFilterView {

	/**
	 * This fragment itself, set in createView and used as scroll listener, request callback and
	 * date dialog target.
	 */
	private FeedFragment fragment;
	private SwipeRefreshLayout swipeRefreshLayout;
	private FlowLayout statusLayout;
	private ProgressBar progressBar;
	private View errorLayout;
	private FontTextView dateFilterText;
	private FontTextView errorMessage;

	private FeedListAdapter adapter;
	/**
	 * Typed as TeamDetailActivity so onProgress can pass its getData() into the request; set in
	 * createView.
	 */
	private TeamDetailActivity activity;

	private RelativeLayout dateFilterLayout;
	private RelativeLayout statusFilterLayout;

	private int page = 0;
	private int pageSize = 20;
	private boolean loading = false;
	private boolean hasMore = false;

	private List<Feed> feeds = new ArrayList<>();
	/**
	 * Keys of the config's feed types map; the list is sent as is with every feed request.
	 */
	private List<String> selectedStatuses = new ArrayList<>();
	private Dialog filterDialog;
	/**
	 * A null start or end date means no date bound is sent for that side.
	 */
	private Calendar startDate;
	private Calendar endDate;
	/**
	 * Filter label handed to DateFilterDialog and used for the range text; "ALL" when no range is
	 * set.
	 */
	public String filterType = "ALL";


	/**
	 * Rebuilds every chip from selectedStatuses, hides the chip row when there are none, and
	 * always ends in reload, so each call issues a new request.
	 */
	private void renderStatusTags() {
		statusLayout.removeAllViews();
		if (selectedStatuses != null && !selectedStatuses.isEmpty()) {
			statusFilterLayout.setVisibility(View.VISIBLE);
		} else {
			statusFilterLayout.setVisibility(View.GONE);
		}

		List<String> tagsList = new ArrayList<>();
		tagsList.addAll(selectedStatuses);
		for (String tag : tagsList) {

			View geofenceTagV = LayoutInflater.from(activity).inflate(R.layout.item_tag_listing, null);
			TextView textView = geofenceTagV.findViewById(R.id.tv_geo_title);
			ImageView imageView = geofenceTagV.findViewById(R.id.iv_remove_geo);
			imageView.setColorFilter(getResources().getColor(R.color.white));
			textView.setTextColor(getResources().getColor(R.color.white));
			RelativeLayout relativeLayout = geofenceTagV.findViewById(R.id.rl_tags);
			relativeLayout.setBackground(AppUtils.createBackground("#ffffff"));
			relativeLayout.setPadding(8, 5, 8, 5);
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Removing a chip drops its key and re-renders, which reloads the feed with
					// one type fewer.
					selectedStatuses.remove(tag);
					renderStatusTags();
				}
			});
			// The chip shows the feed type's display name looked up by its key.
			textView.setText(app.getConfig().getEmployeeResponse().getFeedTypes().get(tag));
			statusLayout.addView(geofenceTagV);
		}

		reload();
	}

	@Override
	public void initViews() {

		// The date filter is reset each time the views are built, so a new view starts with no
		// range.
		startDate = null;
		endDate = null;
		filterType = "ALL";

		dateFilterText = findView(R.id.tv_date_filter);
		dateFilterLayout = findView(R.id.rl_date_filter);
		statusFilterLayout = findView(R.id.rl_status_filter);

		statusLayout = findView(R.id.ll_status);

		swipeRefreshLayout = findView(R.id.swipe_refresh_layout);
		swipeRefreshLayout.setColorSchemeColors(TrackApplication.primaryColor, TrackApplication.secondaryColor);
		errorLayout = findView(R.id.error_layout);
		errorLayout.setVisibility(View.GONE);

		errorMessage = findView(R.id.error_message);
		errorMessage.setTextColor(TrackApplication.primaryColor);
		progressBar = findView(R.id.feed_progressbar);

		ListView listView = findView(R.id.feed_listView);

		adapter = new FeedListAdapter(feeds, activity);
		// Scrolling drives paging through onScroll below.
		listView.setOnScrollListener(fragment);
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();

		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {

				reload();

			}
		});

		findView(R.id.iv_status_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing the type chip row drops every type filter and reloads.
				statusLayout.removeAllViews();
				selectedStatuses.clear();
				statusFilterLayout.setVisibility(View.GONE);
				reload();
			}
		});
		findView(R.id.iv_date_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing the date chip clears both bounds and the filter label, then reloads.
				startDate = null;
				endDate = null;
				dateFilterLayout.setVisibility(View.GONE);
				filterType = "ALL";
				reload();
			}
		});
		((ImageView) findView(R.id.iv_date_close)).setColorFilter(getResources().getColor(R.color.white));
		((ImageView) findView(R.id.iv_status_close)).setColorFilter(getResources().getColor(R.color.white));
		dateFilterLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The dialog receives the current filter label and reports the choice back through
				// applyRange or applyKeyword.
				new DateFilterDialog(activity, fragment, filterType);
			}
		});
	}

	@Override
	protected void loadData() {
		reload();
	}

	/**
	 * Resets to page 0 and empties the list before the request, so the old rows are not shown
	 * while it is in flight.
	 */
	public void reload() {
		page = 0;
		feeds.clear();
		adapter.notifyDataSetChanged();
		errorLayout.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
		onProgress(0);
	}

	@Override
	public Calendar getStartDate() {
		return startDate;
	}

	@Override
	public Calendar getEndDate() {
		return endDate;
	}

	@Override
	public void onStart2() {

	}

	public void showFilterDialog() {
		if (filterDialog != null && filterDialog.isShowing())
			return;
		// A new dialog is built on each opening, so its checkboxes always start from the current
		// selectedStatuses.
		filterDialog = new Dialog(activity);
		filterDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		filterDialog.setContentView(R.layout.feed_filter_item);

		WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
		Window window = filterDialog.getWindow();
		layoutParams.copyFrom(window.getAttributes());
		layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
		layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		window.setAttributes(layoutParams);
		filterDialog.show();

		LinearLayout filterLayout = (LinearLayout) filterDialog.findViewById(R.id.ll_filter);

		FontLightTextView applyButton = (FontLightTextView) filterDialog.findViewById(R.id.tv_apply);
		FontLightTextView clearButton = (FontLightTextView) filterDialog.findViewById(R.id.tv_clear);

		List<CheckBox> checkBoxes = new ArrayList<>();
		// Working copy of the selection; closing the dialog without Apply leaves selectedStatuses
		// untouched.
		List<String> selected = new ArrayList<>();
		selected.addAll(selectedStatuses);

		LayoutInflater inflater = LayoutInflater.from(activity);
		for (String key : app.getConfig().getEmployeeResponse().getFeedTypes().keySet()) {
			View geofenceTagV = inflater.inflate(R.layout.item_filter, null);
			FontTextView nameText = geofenceTagV.findViewById(R.id.tv_filter_name);
			CheckBox checkBox = geofenceTagV.findViewById(R.id.cb_filter);
			checkBox.setTag(key);
			checkBoxes.add(checkBox);

			// The checked state is set before the listener is attached, so this initial state does
			// not change selected.
			if (selectedStatuses.contains(key)) {
				checkBox.setChecked(true);
			} else {
				checkBox.setChecked(false);
			}
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						selected.add((String) checkBox.getTag());
					} else {
						selected.remove(checkBox.getTag());
					}
				}
			});
			nameText.setText(app.getConfig().getEmployeeResponse().getFeedTypes().get(key));
			filterLayout.addView(geofenceTagV);
			geofenceTagV.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping the row toggles the checkbox, which runs the listener above and
					// updates selected.
					checkBox.setChecked(!checkBox.isChecked());
				}
			});
		}

		filterDialog.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				filterDialog.dismiss();
			}
		});

		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clear only empties the working copy; nothing reaches the feed until Apply.
				selected.clear();
				for (CheckBox box : checkBoxes) {
					box.setChecked(false);
				}
			}
		});

		applyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Apply copies the working selection across and renders the chips, which reloads
				// the feed.
				selectedStatuses.clear();
				selectedStatuses.addAll(selected);
				renderStatusTags();
				filterDialog.dismiss();
			}
		});
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}


	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

		// No new page while a request is in flight.
		if (loading || totalItemCount == 2) return;

		// The end is reached when the last visible row is the last item, e.g. first 15, visible 5,
		// total 20 gives 20 <= 20.
		if (hasMore && (totalItemCount <= firstVisibleItem + visibleItemCount)) {

			if (pageSize == 20) {
				progressBar.setVisibility(View.VISIBLE);
				loading = true;
				// page is raised before the request and lowered in onResponse if that page fails.
				page = page + 1;
				onProgress(0);
			} else {
				progressBar.setVisibility(View.GONE);
			}

		}

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	private void showError(String message) {
		errorLayout.setVisibility(View.VISIBLE);
		errorMessage.setText(message);
		errorMessage.setTextColor(TrackApplication.primaryColor);
	}

	@Override
	public void createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.fragment = this;
		this.activity = (TeamDetailActivity) getActivity();
		this.rootView = inflater.inflate(R.layout.fragment_feeds, container, false);
	}

	@Override
	public void onResponse(GenericResponse response, RequestInfo requestInfo, int action) {
		// Every reply, success or not, hides the spinners and unblocks scrolling; page alone
		// decides how it is applied.
		progressBar.setVisibility(View.GONE);
		swipeRefreshLayout.setRefreshing(false);

		loading = false;

		// Page 0 replaces the contents of the list and shows a message if it comes back empty.
		// Later pages append only when they are not empty.
		if (page == 0) {

			if (AppUtils.checkResponse(this, requestInfo, response, activity, false, action)) {
				FeedResponse feedResponse = (FeedResponse) response;

				hasMore = feedResponse.isHm();
				feeds.clear();
				feeds.addAll(feedResponse.getData());

				if (feeds.isEmpty()) {
					String errorDescription = response.getEd();
					showError(!AppUtils.isNotEmpty(errorDescription) ? AppUtils.formatError(activity, getResources().getString(R.string.no_feed_found)) : errorDescription);
				}

				adapter.notifyDataSetChanged();
			}

		} else {

			if (AppUtils.checkResponse(this, requestInfo, response, activity, action)) {
				FeedResponse feedResponse = (FeedResponse) response;
				if (!feedResponse.getData().isEmpty()) {
					this.feeds.addAll(feedResponse.getData());
					adapter.notifyDataSetChanged();
					hasMore = feedResponse.isHm();
				}
			} else {
				// A failed later page is rolled back so the next scroll retries the same page.
				page = page - 1;
			}
		}
	}

	@Override
	public void onProgress(int action) {

		loading = true;
		// page and pageSize are sent as they are, not as an offset; activity data, start and end
		// are null when absent, the dates in epoch milliseconds.
		ApiCaller.getInstance().loadFeeds(fragment, app.getEmployee(), page, pageSize, activity != null ? activity.getData() : null,
				startDate != null ? startDate.getTimeInMillis() : null,
				endDate != null ? endDate.getTimeInMillis() : null,
				selectedStatuses, action);

	}

	@Override
	@SuppressLint("SetTextI18n")
	public void applyRange(Calendar newStart, Calendar newEnd, String sd, String ed, String filter) {
		// The range label reads start and end formatted by DateFormats.dateFormat, followed by the
		// label for the filter.
		this.startDate = newStart;
		this.endDate = newEnd;
		dateFilterLayout.setVisibility(View.VISIBLE);
		dateFilterText.setText(DateFormats.dateFormat.format(startDate.getTimeInMillis()) + " - " + DateFormats.dateFormat.format(endDate.getTimeInMillis()) + AppUtils.getFilterLabel(activity, filter));
		filterType = filter;
		reload();
	}

	@Override
	public void applyRangeWithKey(Calendar newStart, Calendar newEnd, String sd, String ed, String key, KeyValue keyValue) {

	}

	@Override
	public void applyFullFilter(Calendar newStart, Calendar newEnd, String sd, String ed, String key, String filter, boolean allDates, boolean allKeys, String keyName, KeyValue keyValue) {

	}

	@Override
	public void applyRangeWithParams(Calendar start, Calendar newEnd, String filter, LinkedHashMap<String, Object> keyValues) {

	}

	@Override
	public void applyKeyword(String keyword) {
		// A keyword replaces the filter label and clears the date range, so the request carries no
		// date bounds.
		this.filterType = keyword;
		startDate = null;
		endDate = null;
		dateFilterLayout.setVisibility(View.GONE);
		reload();
	}

	@Override
	public void onStop2() {

	}

}
