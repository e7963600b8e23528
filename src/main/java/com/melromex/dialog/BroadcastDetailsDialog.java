/*
 * Shows one broadcast conversation as a full-screen message list and keeps it in step with the
 * server. onCreate wires the views and sends request code 0 through onProgress, which calls
 * ApiCaller with this dialog as the listener. onResponse then handles code 0 (first page before
 * now), code 1 (a poll for messages after lastRequestTs) and code 2 (an older page before the
 * first loaded row). Each response edits the shared details list that backs the adapter, reruns
 * markDateChanges and notifies the adapter. After the first valid load a Handler runs pollRunnable
 * every 5000 ms until cancel, the dismiss button or a response code 500 stops it.
 */
package com.melromex.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.melromex.BaseActivity;
import com.melromex.commons.RequestInfo;
import com.melromex.commons.SharedFlags;
import com.melromex.commons.TrackApplication;
import com.melromex.commons.AppUtils;
import com.melromex.network.ApiCaller;
import com.melromex.network.listener.UploadView;
import com.melromex.helper.CustomImageView;
import com.melromex.helper.RoundedBitmapTransformation;
import com.melromex.helper.ImageLoadTarget;
import com.melromex.model.BroadcastDetail;
import com.melromex.model.BroadcastList;
import com.melromex.response.BroadCastDetailResponse;
import com.melromex.response.GenericResponse;
import com.melromex.trackwick.R;
import com.melromex.views.FontTextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class BroadcastDetailsDialog extends FullScreenDialog implements UploadView, View.OnClickListener {

	private BaseActivity		activity;
	private String				conversationId;
	private ListView			listView;
	private FontTextView		msgCountText;
	private ProgressBar			centerLoader, topLoader;
	private BroadcastAdapter	adapter;
	/**
	 * Timestamps in epoch milliseconds. lastRequestTs is the cursor for code 0 and code 1
	 * requests, latestTs holds the first row's timestamp for code 2, and oldestTs is the value
	 * findLatestTs writes and keeps between calls.
	 */
	private Long				latestTs, oldestTs, lastRequestTs;
	private BroadcastList 		broadcastList;
	/**
	 * Backing list of the adapter, kept in display order: older pages are inserted at index 0 and
	 * polled messages are appended at the end.
	 */
	private List<BroadcastDetail>		details					= new ArrayList<BroadcastDetail>();
	private TrackApplication 			app;
	/**
	 * Built with the default constructor, so it posts to the looper of the thread that created the
	 * dialog and pollRunnable runs there.
	 */
	private Handler				handler						= new Handler(); // polling_logic
	/**
	 * True from the moment a poll is sent until onResponse sees request code 1, so a 5-second tick
	 * that lands during a slow poll sends nothing.
	 */
	private boolean				pollInFlight				= false;
	/**
	 * Taken from the last code 0 or code 2 response and cleared before an older-page request, so
	 * repeated onScroll calls at the top send only one.
	 */
	private boolean				hasMoreBefore				= false;
	/**
	 * Messages appended by polls since the user last had the final row in view;
	 * updateScrollButtons shows it in the badge and resets it.
	 */
	private int					newMsgCount					= 0;
	private RelativeLayout		bottomArrowLayout, msgCountLayout;
	/**
	 * This same dialog, passed as API and click listener; onResponse sets it to null after
	 * dismissing on code 500.
	 */
	private BroadcastDetailsDialog	dialog						= this;

	@Override
	public void cancel() {
		// Polling is stopped after cancelling so a cancelled dialog does not keep posting a
		// request every 5000 ms.
		super.cancel();
		stopPolling();
	}

	/**
	 * The context must be a BaseActivity whose application is a TrackApplication, since both are
	 * cast. A non-null list supplies the conversation id and the header; the conversationId
	 * argument is used only when list is null.
	 */
	public BroadcastDetailsDialog(Context context, BroadcastList list, String conversationId) {
		super(context, R.style.full_screen_without_status_bar);
		// Window features have to be requested before any content is set, and setContentView runs
		// later in onCreate.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		this.activity = (BaseActivity) context;
		this.app = (TrackApplication) activity.getApplication();
		if (list != null) {
			this.broadcastList = list;
			this.conversationId = broadcastList.getId();
		} else {
			this.conversationId = conversationId;
		}
	}

	@Override
	public boolean isReady() {
		return true;
	}

	@Override
	public void onStart2() {
	}

	/**
	 * Reads the list position on a fresh Handler 100 ms later, so the check sees rows that
	 * notifyDataSetChanged has just added after the list has had time to lay them out.
	 */
	private void updateScrollButtons() {
		Handler hand = new Handler();
		hand.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (details != null && details.size() > 0) {
					// Reaching the final row hides the arrow and resets the unseen counter; any
					// other position shows the arrow.
					if (listView.getLastVisiblePosition() == details.size() - 1) {
						newMsgCount = 0;
						bottomArrowLayout.setVisibility(View.GONE);
					} else {
						bottomArrowLayout.setVisibility(View.VISIBLE);
					}
				} else {
					bottomArrowLayout.setVisibility(View.GONE);
				}

				// The badge shows only for a nonzero count, e.g. two polled messages while
				// scrolled up display "2".
				if (newMsgCount != 0) {
					msgCountLayout.setVisibility(View.VISIBLE);
					msgCountText.setText(String.valueOf(newMsgCount));
				} else {
					msgCountLayout.setVisibility(View.GONE);
				}
			}
		}, 100);
	}

	@Override
	public void onStop2() {

	}

	/**
	 * Flags the first message and each message whose date differs from the one before, so
	 * a date header is drawn only above those rows.
	 */
	private void markDateChanges() {
		for (BroadcastDetail o : details) {
			o.setTimeChange(false);
		}
		if (details.size() > 0) {
			int i = 0;
			String oldDay = null;
			for (BroadcastDetail o : details) {
				if (i == 0) {
					// DateFormat formats in the device's default time zone, so headers split at
					// local midnight.
					oldDay = formatDate(o.getTs(), "yyyyMMdd");
					o.setTimeChange(true);
				} else {
					// The full date ("yyyyMMdd") is compared, so two adjacent messages on the
					// same day number in different months get separate headers.
					String newDay = formatDate(o.getTs(), "yyyyMMdd");
					if (newDay.equals(oldDay)) {
						o.setTimeChange(false);
					} else {
						o.setTimeChange(true);
						oldDay = formatDate(o.getTs(), "yyyyMMdd");
					}
				}
				i++;
			}
		}
	}

	/**
	 * Fills the title bar only when the dialog was built from a BroadcastList; with only a
	 * conversation id the header keeps its layout defaults.
	 */
	private void bindHeader() {
		if (broadcastList != null) {
			ImageView ivIcon = (ImageView) findViewById(R.id.iv_icon);
			TextView tvUserName = (FontTextView) findViewById(R.id.tv_user_name);
			if (broadcastList.getThumb() != null) {
				// The thumbnail is fitted, center-cropped and rounded, with the group icon shown
				// until it loads; a null thumb shows that icon directly.
				RequestCreator picasso = Picasso.with(activity).load(broadcastList.getThumb());
				picasso.fit();
				picasso.centerCrop();
				picasso.transform(new RoundedBitmapTransformation(300, 1));
				picasso.placeholder(activity.getResources().getDrawable(R.drawable.ic_group_user));
				picasso.into(ivIcon);
			} else {
				ivIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_group_user));
			}

			tvUserName.setText(broadcastList.getTitle());
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_dismiss:
			// The dismiss button stops polling itself, because dismiss does not pass through the
			// cancel override above.
			stopPolling();
			dialog.dismiss();
			break;
		case R.id.rl_bottom_arrow:
			// Jumps to the newest row and rechecks the buttons, which clears the counter once that
			// row is in view.
			listView.setSelection(details.size() - 1);
			updateScrollButtons();
			break;
		case R.id.tv_user_name:
			// Passes the conversation id back to the activity when the title is tapped.
			activity.showBroadcastDialog(conversationId);
			break;
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.dialog_broadcast_details);
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		AppUtils.setupDialog(dialog);
		// Both cursors start at the open time, so the first code 0 request asks for messages
		// before now; if that page is empty, lastRequestTs stays at the open time for the polls
		// that follow.
		lastRequestTs = Calendar.getInstance().getTimeInMillis();
		oldestTs = Calendar.getInstance().getTimeInMillis();
		ImageView ivDown = (ImageView) findViewById(R.id.iv_bottom_arrow);
		centerLoader = (ProgressBar) findViewById(R.id.pb_center_loader);
		topLoader = (ProgressBar) findViewById(R.id.pb_top_loader);
		bottomArrowLayout = (RelativeLayout) findViewById(R.id.rl_bottom_arrow);
		msgCountLayout = (RelativeLayout) findViewById(R.id.rl_msg_count);
		ImageView ivMsgBg = (ImageView) findViewById(R.id.iv_msg_count_bg);
		msgCountText = (FontTextView) findViewById(R.id.tv_msg_count);
		msgCountText.setTypeface(null, Typeface.BOLD);
		listView = (ListView) findViewById(R.id.lv_messages);
		// With TRANSCRIPT_MODE_NORMAL the list follows new rows to the bottom only when its last
		// item is already visible, so a user reading older messages stays where they are after a
		// poll.
		listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
		ivDown.setColorFilter(activity.getResources().getColor(R.color.caldroid_lighter_gray));
		ivMsgBg.setColorFilter(Color.parseColor("#32CD32"));
		bottomArrowLayout.setOnClickListener(dialog);
		findViewById(R.id.iv_dismiss).setOnClickListener(dialog);
		findViewById(R.id.tv_user_name).setOnClickListener(this);
		adapter = new BroadcastAdapter();
		listView.setAdapter(adapter);
		// Sends the first load (code 0); polling starts only after a valid response to it.
		onProgress(0);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				updateScrollButtons();
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				updateScrollButtons();
				// The list counts as at the top when the first row is visible and its top edge is
				// at 0. An empty list has no child, giving offset 0, but the v != null check then
				// blocks the request.
				if (firstVisibleItem == 0) {
					View v = view.getChildAt(0);
					int offset = (v == null) ? 0 : v.getTop();
					if (offset == 0) {
						// at the top of the listview, it should find more
						if (v != null && hasMoreBefore) {
							hasMoreBefore = false;
							if (details != null && details.size() > 0) {
								// The first row's timestamp becomes the cursor, and code 2 asks
								// for messages before it.
								latestTs = details.get(0).getTs();
								onProgress(2);
							}
						}
					}
				}

			}
		});
		bindHeader();
	}

	/**
	 * Each tick sends a code 1 poll unless one is pending, then in the finally block schedules
	 * itself again in 5000 ms, so the cycle keeps going even if onProgress throws. Removing
	 * callbacks before posting leaves a single pending tick.
	 */
	private Runnable pollRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				if (!pollInFlight) {
					pollInFlight = true;
					onProgress(1);
				}
			} finally {
				/* polling_logic */
				handler.removeCallbacks(pollRunnable);
				handler.postDelayed(pollRunnable, 5000);
			}
		}
	};

	// Remembers the timestamp of the last message that is not flagged as deleted
	private Long findLatestTs(List<BroadcastDetail> d) {
		// Walks the whole list, so the result is the last undeleted entry in list order, and it
		// writes oldestTs as it goes. Entries at 100, 200 and 300 with 300 flagged deleted give
		// 200. With no undeleted entry it returns whatever oldestTs held before, at first the open
		// time.
		if (d.size() > 0) {
			for (BroadcastDetail msgs : d) {
				if (!msgs.isD())
					oldestTs = msgs.getTs();
			}
		}
		return oldestTs;
	}

	private GradientDrawable createRoundedBg(int color) {
		// Both gradient stops are the same color, so the fill is solid.
		GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { color, color });
		bg.setCornerRadius(10);
		// Eight values are x and y radii for the four corners, 15 px each, replacing the radius
		// set on the line before. Each call builds a new drawable, so rows do not share one
		// background.
		bg.setCornerRadii(new float[] { 15, 15, 15, 15, 15, 15, 15, 15 });
		return bg;
	}

	/* polling_logic */
	public void startPolling() {
		// Clears any pending tick before posting, so each call leaves exactly one timer, firing
		// 5000 ms later.
		if (handler != null) {
			stopPolling();
			handler.postDelayed(pollRunnable, 5000);
		}
	}

	/* polling_logic */
	public void stopPolling() {
		if (handler != null) {
			handler.removeCallbacks(pollRunnable);
		}
	}

	@Override
	public void onRetry(int requestCode) {

	}

	@Override
	public void onResponse(GenericResponse response, RequestInfo requestInfo, int requestCode) {
		// Both loaders hide and, for code 1, pollInFlight is cleared before any check, so a null
		// or unsuccessful poll still lets the next tick send a new one.
		topLoader.setVisibility(View.GONE);
		centerLoader.setVisibility(View.GONE);
		if (requestCode == 1) {
			pollInFlight = false;
		}
		if (response != null) {
			if (response.isS()) {
				switch (requestCode) {
				case 0:
					// Each branch changes the list only after AppUtils.isResponseValid accepts the
					// response.
					if (AppUtils.isResponseValid(dialog, BroadcastDetailsDialog.this, requestInfo, response, activity, false, false, true, requestCode)) {
						BroadCastDetailResponse dt = (BroadCastDetailResponse) response;
						// onProgress set this flag to false when the request went out; a valid
						// response of any code sets it back.
						SharedFlags.enabled = true;
						if (dt.getData() != null && dt.getData().size() > 0) {
							// Replaces the whole list, jumps to the newest row and moves the poll
							// cursor. An empty page leaves list and cursor untouched but still
							// sets hasMoreBefore and starts polling.
							details.clear();
							details.addAll(dt.getData());
							markDateChanges();
							adapter.notifyDataSetChanged();
							listView.setSelection(details.size() - 1);
							lastRequestTs = findLatestTs(details);
						}
						hasMoreBefore = dt.isHm();
						startPolling();
					}
					break;
				case 1:
					if (AppUtils.isResponseValid(dialog, BroadcastDetailsDialog.this, requestInfo, response, activity, false, false, true, requestCode)) {
						BroadCastDetailResponse dt = (BroadCastDetailResponse) response;
						SharedFlags.enabled = true;
						if (dt.getData() != null && dt.getData().size() > 0) {
							// A polled entry flagged by isD is never added; every existing row
							// with the same uniqueId takes all its fields, so that row stays where
							// it is with its new state. A flagged entry without a uniqueId is
							// dropped. Any other entry is appended and counted in newMsgCount.
							for (BroadcastDetail o : dt.getData()) {
								if (o.isD()) {
									if (o.getUniqueId() != null) {
										for (BroadcastDetail m : details) {
											if (o.getUniqueId().equals(m.getUniqueId())) {
												m.setType(o.getType() == null ? "N/A" : o.getType());
												m.setData(o.getData() == null ? "N/A" : o.getData());
												m.setUniqueId(o.getUniqueId() == null ? "N/A" : o.getUniqueId());
												m.setTs(o.getTs());
												m.setId(o.getId());
												m.setLat(o.getLat());
												m.setTitle(o.getTitle());
												m.setLng(o.getLng());
												m.setD(o.isD());
												m.setCreator(o.getCreator());
												m.setState(o.getState());
											}
										}
									}
								} else {
									newMsgCount++;
									details.add(o);
								}
							}
							markDateChanges();
							adapter.notifyDataSetChanged();
							updateScrollButtons();
							// Moves the cursor to the last undeleted row, so the next poll asks
							// only for what came after it.
							lastRequestTs = findLatestTs(details);
						}
					}
					break;
				case 2:
					if (AppUtils.isResponseValid(dialog, BroadcastDetailsDialog.this, requestInfo, response, activity, false, false, true, requestCode)) {
						BroadCastDetailResponse dt = (BroadCastDetailResponse) response;
						SharedFlags.enabled = true;
						// Set even when the page is empty, which decides whether reaching the top
						// again will ask for more.
						hasMoreBefore = dt.isHm();
						if (dt.getData() != null && dt.getData().size() > 0) {
							int oldCount = details.size();
							details.addAll(0, dt.getData());
							markDateChanges();
							int newCount = details.size();
							adapter.notifyDataSetChanged();
							// Keeps the row that was on top in view: with 20 rows shown and 15
							// older ones inserted, newCount - oldCount is 15, the index that row
							// now has.
							listView.setSelection(newCount - oldCount);
						}
					}
					break;
				}
			} else if (response.getRc() == 500) {
				stopPolling();
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
					dialog = null;
				}
			}
		}
	}

	@Override
	public void onProgress(int requestCode) {
		// Cleared before every request, including a code outside 0 to 2, which sends nothing.
		SharedFlags.enabled = false;
		switch (requestCode) {
		case 0:
			centerLoader.setVisibility(View.VISIBLE);
			// Code 0 asks for messages "BEFORE" lastRequestTs under the center loader, code 1 asks
			// "AFTER" it with no loader, and code 2 asks "BEFORE" latestTs under the top loader.
			ApiCaller.getInstance().loadBroadcastDetail(dialog, app.getEmployee(), conversationId, "BEFORE", lastRequestTs, requestCode);
			break;
		case 1:
			ApiCaller.getInstance().loadBroadcastDetail(dialog, app.getEmployee(), conversationId, "AFTER", lastRequestTs, requestCode);
			break;
		case 2:
			topLoader.setVisibility(View.VISIBLE);
			ApiCaller.getInstance().loadBroadcastDetail(dialog, app.getEmployee(), conversationId, "BEFORE", latestTs, requestCode);
			break;
		}
	}

	/**
	 * A LOCATION item opens a map URL for lat,lng through ACTION_VIEW; any other non-null type
	 * starts ImageViewer for result with the data URL, the title as file name and sharing on. A
	 * null type does nothing.
	 */
	private void openItem(String type, Double lat, Double lng, String fileUrl, String fileName) {
		if (type != null) {
			if (type.equals("LOCATION")) {
				String url = "http://maps.google.com/maps?q=" + "loc:" + lat + "," + lng;
				Intent i1 = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				activity.startActivity(i1);
			} else {
				Intent i = new Intent(activity, ImageViewer.class);
				i.putExtra("data", fileUrl);
				i.putExtra("fileName", fileName);
				i.putExtra("share", true);
				activity.startActivityForResult(i, 0);
			}
		}
	}

	private String buildMapUrl(Double lat, Double lng) {
		// Returns null when either coordinate is missing, and loadImage is only called when both
		// are present.
		String mapUrl = null;
		if (lat != null && lng != null) {
			String location = lat + "," + lng;
			// A static map of size 300x300 at zoom 15, centered on and marked at "lat,lng"; %7C is
			// the URL-encoded "|" that separates the marker options.
			mapUrl = "https://maps.googleapis.com/maps/api/staticmap?center=" + location + "&markers=color:red%7Clabel:C%7C" + location + "&zoom=15" + "&size=300x300";
		}
		return mapUrl;
	}

	/**
	 * value must be non-null, since it is unboxed for the Date constructor. The result is
	 * upper-cased in the default time zone, e.g. 21:05 with "hh:mm aa" gives "09:05 PM".
	 */
	private String formatDate(Long value, String format) {
		return DateFormat.format(format, new Date(value)).toString().toUpperCase();
	}

	public class BroadcastAdapter extends BaseAdapter {
		/**
		 * Shared by all getView calls and reassigned on each one; the instance built in the
		 * constructor is replaced on the first call.
		 */
		ViewHolder holder;

		public BroadcastAdapter() {
			holder = new ViewHolder();
		}

		@Override
		public int getCount() {
			return details.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final BroadcastDetail detail = getItem(position);
			if (convertView == null) {
				// A new row looks up every view once and stores the holder as the tag; a recycled
				// row just reads the tag back.
				convertView = activity.getLayoutInflater().inflate(R.layout.create_broadcats_detail, (ViewGroup) null);
				holder = new ViewHolder();
				holder.dayLabel = (FontTextView) convertView.findViewById(R.id.tv_day);
				holder.leftMsgContainer = (RelativeLayout) convertView.findViewById(R.id.rl_left_msg);
				holder.leftMsg = (FontTextView) convertView.findViewById(R.id.tv_left_msg);
				holder.rightMsgContainer = (RelativeLayout) convertView.findViewById(R.id.rl_right_msg);
				holder.rightMsg = (FontTextView) convertView.findViewById(R.id.tv_right_msg);
				holder.rightDate = (FontTextView) convertView.findViewById(R.id.tv_right_date);
				holder.leftArrow = (ImageView) convertView.findViewById(R.id.iv_left_arrow);
				holder.rightArrow = (ImageView) convertView.findViewById(R.id.iv_right_arrow);
				holder.rightImageContainer = (RelativeLayout) convertView.findViewById(R.id.rl_right_image_view);
				holder.rightPicture = (CustomImageView) convertView.findViewById(R.id.iv_right_picture);
				holder.rightLocation = (CustomImageView) convertView.findViewById(R.id.iv_right_location);
				holder.rightTextContainer = (RelativeLayout) convertView.findViewById(R.id.rl_right_text_view);
				holder.leftTextContainer = (RelativeLayout) convertView.findViewById(R.id.rl_left_text_view);
				holder.leftImageContainer = (RelativeLayout) convertView.findViewById(R.id.rl_left_image_view);
				holder.leftPicture = (CustomImageView) convertView.findViewById(R.id.iv_left_picture);
				holder.leftLocation = (CustomImageView) convertView.findViewById(R.id.iv_left_location);
				holder.rightStatus = (ImageView) convertView.findViewById(R.id.iv_right_status);
				holder.leftPictureContainer = (RelativeLayout) convertView.findViewById(R.id.rl_left_picture);
				holder.leftLocationContainer = (RelativeLayout) convertView.findViewById(R.id.rl_left_location);
				holder.rightPictureContainer = (RelativeLayout) convertView.findViewById(R.id.rl_right_picture);
				holder.rightLocationContainer = (RelativeLayout) convertView.findViewById(R.id.rl_right_location);
				holder.rightImageLoader = (RelativeLayout) convertView.findViewById(R.id.rl_right_img_pb_loader);
				holder.rightLocationLoader = (RelativeLayout) convertView.findViewById(R.id.rl_right_loc_pb_loader);
				holder.leftImageLoader = (RelativeLayout) convertView.findViewById(R.id.rl_left_img_pb_loader);
				holder.leftLocationLoader = (RelativeLayout) convertView.findViewById(R.id.rl_left_loc_pb_loader);
				holder.leftDate = (FontTextView) convertView.findViewById(R.id.tv_left_date);
				holder.leftPdfContainer = (RelativeLayout) convertView.findViewById(R.id.rl_text_view_pdf_l);
				holder.leftPdfIcon = (ImageView) convertView.findViewById(R.id.iv_pdf_icon_l);
				holder.rightPdfContainer = (RelativeLayout) convertView.findViewById(R.id.rl_text_view_pdf_r);
				holder.rightPdfIcon = (ImageView) convertView.findViewById(R.id.iv_pdf_icon_r);
				holder.leftImgArrow = (ImageView) convertView.findViewById(R.id.iv_img_left_arrow);
				holder.leftImageBg = (RelativeLayout) convertView.findViewById(R.id.rl_image_bg_left_view);
				holder.leftImgTitle = (FontTextView) convertView.findViewById(R.id.tv_img_left_title);
				holder.leftLocTitle = (FontTextView) convertView.findViewById(R.id.tv_loc_left_title);
				holder.leftLocArrow = (ImageView) convertView.findViewById(R.id.iv_loc_left_arrow);
				holder.leftLocBg = (RelativeLayout) convertView.findViewById(R.id.rl_loc_bg_left_view);
				holder.rightLocTitle = (FontTextView) convertView.findViewById(R.id.tv_loc_right_title);
				holder.rightImgTitle = (FontTextView) convertView.findViewById(R.id.tv_img_right_title);
				holder.rightImgBg = (RelativeLayout) convertView.findViewById(R.id.rl_img_bg_right_view);
				holder.rightLocBg = (RelativeLayout) convertView.findViewById(R.id.rl_loc_bg_right_view);
				holder.rightLocArrow = (ImageView) convertView.findViewById(R.id.iv_loc_right_arrow);
				holder.rightImgArrow = (ImageView) convertView.findViewById(R.id.iv_img_right_arrow);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The theme color comes from the UI config, the header bg when isBg is true and the
			// slider color otherwise; Color.parseColor throws IllegalArgumentException if the
			// string is not a valid color.
			String color = app.getConfig().getUi().isBg() ? app.getConfig().getUi().getColors().getHeader().getBg() : app.getConfig().getUi().getColors().getHeader().getSlider();
			// Rows with a null type hide both message containers, so a recycled row does not keep
			// the views of the message it showed before.
			if (detail.getType() != null) {
				// Own messages go on the right in the theme color, with white text on dark colors
				// and black otherwise, plus a status icon; other senders go on the left in light
				// gray with black text and no status icon.
				if (detail.isOwn()) {
					/* own_message_logic */
					holder.rightPdfIcon.setVisibility(View.GONE);
					holder.leftMsgContainer.setVisibility(View.GONE);
					holder.rightMsgContainer.setVisibility(View.VISIBLE);
					switch (detail.getType()) {
					case "IMAGE":
						holder.rightImageContainer.setVisibility(View.VISIBLE);
						holder.rightTextContainer.setVisibility(View.GONE);
						holder.rightPictureContainer.setVisibility(View.VISIBLE);
						holder.rightLocationContainer.setVisibility(View.GONE);
						holder.rightImgArrow.setColorFilter(Color.parseColor(color));
						if (detail.getTitle() != null) {
							holder.rightImgTitle.setVisibility(View.VISIBLE);
							holder.rightImgTitle.setText(detail.getTitle());
							if (AppUtils.isDarkColor(Color.parseColor(color))) {
								holder.rightImgTitle.setTextColor(Color.WHITE);
							} else {
								holder.rightImgTitle.setTextColor(Color.BLACK);
							}
						} else {
							holder.rightImgTitle.setVisibility(View.GONE);
						}
						setBubbleColor(holder.rightImgBg, Color.parseColor(color));
						// A local bitmap, when present, is shown instead of loading getData() as a
						// URL.
						if (detail.getLocalPicture() != null) {
							holder.rightPicture.setImageBitmap(detail.getLocalPicture());
						} else if (detail.getData() != null) {
							loadImage(detail.getData(), R.drawable.ic_loading_img, R.drawable.ic_img_error, holder.rightPicture, holder.rightImageLoader);
						}
						break;
					case "TEXT":
						holder.rightImageContainer.setVisibility(View.GONE);
						holder.rightTextContainer.setVisibility(View.VISIBLE);
						holder.rightMsg.setText(detail.getData());
						holder.rightMsg.setBackground(createRoundedBg(Color.parseColor(color)));
						if (AppUtils.isDarkColor(Color.parseColor(color))) {
							holder.rightMsg.setTextColor(Color.WHITE);
						} else {
							holder.rightMsg.setTextColor(Color.BLACK);
						}
						holder.rightArrow.setColorFilter(Color.parseColor(color));
						break;
					case "LOCATION":
						holder.rightImageContainer.setVisibility(View.VISIBLE);
						holder.rightTextContainer.setVisibility(View.GONE);
						holder.rightPictureContainer.setVisibility(View.GONE);
						holder.rightLocationContainer.setVisibility(View.VISIBLE);
						if (detail.getLat() != null && detail.getLng() != null) {
							loadImage(buildMapUrl(detail.getLat(), detail.getLng()), R.drawable.ic_loading_map, R.drawable.ic_map_error, holder.rightLocation, holder.rightLocationLoader);
						}
						holder.rightLocArrow.setColorFilter(Color.parseColor(color));
						if (detail.getTitle() != null) {
							holder.rightLocTitle.setVisibility(View.VISIBLE);
							holder.rightLocTitle.setText(detail.getTitle());
							if (AppUtils.isDarkColor(Color.parseColor(color))) {
								holder.rightLocTitle.setTextColor(Color.WHITE);
							} else {
								holder.rightLocTitle.setTextColor(Color.BLACK);
							}
						} else {
							holder.rightLocTitle.setVisibility(View.GONE);
						}
						setBubbleColor(holder.rightLocBg, Color.parseColor(color));
						break;
					// PDF_support
					case "PDF":
						holder.rightImageContainer.setVisibility(View.GONE);
						holder.rightTextContainer.setVisibility(View.VISIBLE);
						holder.rightPdfIcon.setVisibility(View.VISIBLE);
						if (detail.getTitle() == null || detail.getTitle().isEmpty()) {
							// Without a title the name is the text after the last "/" of the data
							// URL, e.g. ".../docs/plan.pdf" gives "plan.pdf"; with no "/" the
							// index is -1 + 1 = 0 and the whole string is used.
							holder.rightMsg.setText(detail.getData().substring(detail.getData().lastIndexOf("/") + 1));
						} else {
							holder.rightMsg.setText(detail.getTitle());
						}
						holder.rightPdfContainer.setBackground(createRoundedBg(Color.parseColor(color)));
						if (AppUtils.isDarkColor(Color.parseColor(color))) {
							holder.rightMsg.setTextColor(Color.WHITE);
						} else {
							holder.rightMsg.setTextColor(Color.BLACK);
						}
						holder.rightArrow.setColorFilter(Color.parseColor(color));
						break;
					default:
						// Unknown types hide both the image and text parts but keep the bubble
						// container and its date line.
						holder.rightImageContainer.setVisibility(View.GONE);
						holder.rightTextContainer.setVisibility(View.GONE);
						break;

					}

					/* show_date_and_time */
					holder.rightDate.setText(AppUtils.translate(activity, activity.getResources().getString(R.string.published_by)) + " : " + detail.getCreator() + " (" + formatDate(detail.getTs(), "hh:mm aa") + ")");
					setStatusIcon(holder.rightStatus, detail.getState());
				} else {
					/* other_user_message_logic */
					holder.leftPdfIcon.setVisibility(View.GONE);
					holder.rightMsgContainer.setVisibility(View.GONE);
					holder.leftMsgContainer.setVisibility(View.VISIBLE);
					switch (detail.getType()) {
					case "IMAGE":
						holder.leftImageContainer.setVisibility(View.VISIBLE);
						holder.leftTextContainer.setVisibility(View.GONE);

						holder.leftPictureContainer.setVisibility(View.VISIBLE);
						holder.leftLocationContainer.setVisibility(View.GONE);

						holder.leftImgArrow.setColorFilter(activity.getResources().getColor(R.color.caldroid_lighter_gray));
						if (detail.getTitle() != null) {
							holder.leftImgTitle.setVisibility(View.VISIBLE);
							holder.leftImgTitle.setText(detail.getTitle());
						} else {
							holder.leftImgTitle.setVisibility(View.GONE);
						}
						setBubbleColor(holder.leftImageBg, activity.getResources().getColor(R.color.caldroid_lighter_gray));
						if (detail.getData() != null) {
							loadImage(detail.getData(), R.drawable.ic_loading_img, R.drawable.ic_img_error, holder.leftPicture, holder.leftImageLoader);
						}
						break;
					case "TEXT":
						holder.leftImageContainer.setVisibility(View.GONE);
						holder.leftTextContainer.setVisibility(View.VISIBLE);
						holder.leftMsg.setText(detail.getData());
						holder.leftMsg.setBackground(createRoundedBg(activity.getResources().getColor(R.color.caldroid_lighter_gray)));
						holder.leftMsg.setTextColor(Color.BLACK);
						holder.leftArrow.setColorFilter(activity.getResources().getColor(R.color.caldroid_lighter_gray));
						break;
					case "LOCATION":
						holder.leftImageContainer.setVisibility(View.VISIBLE);
						holder.leftTextContainer.setVisibility(View.GONE);
						holder.leftPictureContainer.setVisibility(View.GONE);
						holder.leftLocationContainer.setVisibility(View.VISIBLE);

						if (detail.getLat() != null && detail.getLng() != null) {
							loadImage(buildMapUrl(detail.getLat(), detail.getLng()), R.drawable.ic_loading_map, R.drawable.ic_map_error, holder.leftLocation, holder.leftLocationLoader);
						}
						holder.leftLocArrow.setColorFilter(activity.getResources().getColor(R.color.caldroid_lighter_gray));
						if (detail.getTitle() != null) {
							holder.leftLocTitle.setVisibility(View.VISIBLE);
							holder.leftLocTitle.setText(detail.getTitle());
						} else {
							holder.leftLocTitle.setVisibility(View.GONE);
						}
						setBubbleColor(holder.leftLocBg, activity.getResources().getColor(R.color.caldroid_lighter_gray));

						break;
					// PDF_support
					case "PDF":
						holder.leftImageContainer.setVisibility(View.GONE);
						holder.leftTextContainer.setVisibility(View.VISIBLE);
						holder.leftPdfIcon.setVisibility(View.VISIBLE);
						if (detail.getTitle() == null || detail.getTitle().isEmpty()) {
							holder.leftMsg.setText(detail.getData().substring(detail.getData().lastIndexOf("/") + 1));
						} else {
							holder.leftMsg.setText(detail.getTitle());
						}
						holder.leftPdfContainer.setBackground(createRoundedBg(activity.getResources().getColor(R.color.caldroid_lighter_gray)));
						holder.leftMsg.setTextColor(Color.BLACK);
						holder.leftArrow.setColorFilter(activity.getResources().getColor(R.color.caldroid_lighter_gray));
						break;
					default:
						holder.leftImageContainer.setVisibility(View.GONE);
						holder.leftTextContainer.setVisibility(View.GONE);
						break;
					}
					/* show_date_and_time */
					holder.leftDate.setText(AppUtils.translate(activity, activity.getResources().getString(R.string.published_by)) + " : " + detail.getCreator() + " (" + formatDate(detail.getTs(), "hh:mm aa")
							+ ")");
				}
			} else {
				// Rows with a null type show neither side but still get their day label below.
				holder.leftMsgContainer.setVisibility(View.GONE);
				holder.rightMsgContainer.setVisibility(View.GONE);
			}
			// Listeners are set on every bind because a recycled row would otherwise open the item
			// it was first built for.
			holder.rightImageContainer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openItem(detail.getType(), detail.getLat(), detail.getLng(), detail.getData(), detail.getTitle());
				}
			});
			holder.leftImageContainer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openItem(detail.getType(), detail.getLat(), detail.getLng(), detail.getData(), detail.getTitle());
				}
			});
			// Only PDF rows react: the data URL is handed to ACTION_VIEW for whatever app can open
			// it.
			holder.leftMsg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// PDF_support
					if (detail.getType().equalsIgnoreCase("PDF")) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(detail.getData()));
						activity.startActivity(intent);
					}
				}
			});

			// The day label is bound for every row, so a recycled row hides a header it showed
			// before.
			bindDateLabel(detail, holder.dayLabel);
			return convertView;
		}

		/**
		 * Holds the row's views once they are found so recycled rows skip findViewById; it travels
		 * with the row through setTag and getTag.
		 */
		class ViewHolder {
			FontTextView	dayLabel, leftMsg, rightMsg, rightDate, leftDate, leftImgTitle,
					leftLocTitle, rightImgTitle, rightLocTitle;
			RelativeLayout	leftMsgContainer, rightMsgContainer, rightImageContainer, rightTextContainer, leftTextContainer, leftImageContainer, leftPictureContainer,
					leftLocationContainer, rightPictureContainer, rightLocationContainer, rightImageLoader, rightLocationLoader, leftImageLoader, leftLocationLoader,
					leftPdfContainer, rightPdfContainer, leftImageBg, leftLocBg, rightLocBg, rightImgBg;
			ImageView		leftArrow, rightArrow, rightStatus, leftPdfIcon, rightPdfIcon, leftImgArrow, leftLocArrow, rightImgArrow, rightLocArrow;
			CustomImageView	rightPicture, rightLocation, leftPicture, leftLocation;
		}

		@Override
		public BroadcastDetail getItem(int i) {
			return details.get(i);
		}

		@Override
		public long getItemId(int position) {
			// Ids are positions, so they shift whenever an older page is inserted at index 0.
			return position;
		}
	}

	/**
	 * Picasso shows the loader drawable while loading and then hands the result to an
	 * ImageLoadTarget built from the view, its loader layout, the error drawable and the activity.
	 */
	private void loadImage(String imageUrl, int loader, int error, ImageView imageView, RelativeLayout loaderView) {
		RequestCreator picasso = Picasso.with(activity).load(imageUrl);
		picasso.placeholder(loader);
		picasso.into(new ImageLoadTarget(imageView, loaderView, error, activity));
	}

	private void setBubbleColor(RelativeLayout bg, int color) {
		// Resets the background from the shape resource before tinting it; the cast needs that
		// resource to inflate as a GradientDrawable.
		bg.setBackgroundResource(R.drawable.tags_rounded_corners);
		GradientDrawable grad = (GradientDrawable) bg.getBackground();
		grad.setColor(color);
	}

	private void setStatusIcon(ImageView ivRightStatus, int state) {
		// States 0 to 3 show msg_chat, a single tick, a double tick, and for 3 a double tick in a
		// fixed color instead of dark gray; any other state hides the icon.
		switch (state) {
		case 0:
			ivRightStatus.setVisibility(View.VISIBLE);
			ivRightStatus.setImageDrawable(activity.getResources().getDrawable(R.drawable.msg_chat));
			ivRightStatus.setColorFilter(activity.getResources().getColor(R.color.caldroid_darker_gray));
			break;
		case 1:
			ivRightStatus.setVisibility(View.VISIBLE);
			ivRightStatus.setImageDrawable(activity.getResources().getDrawable(R.drawable.single_tick));
			ivRightStatus.setColorFilter(activity.getResources().getColor(R.color.caldroid_darker_gray));
			break;
		case 2:
			ivRightStatus.setVisibility(View.VISIBLE);
			ivRightStatus.setImageDrawable(activity.getResources().getDrawable(R.drawable.double_tick));
			ivRightStatus.setColorFilter(activity.getResources().getColor(R.color.caldroid_darker_gray));
			break;
		case 3:
			ivRightStatus.setVisibility(View.VISIBLE);
			ivRightStatus.setImageDrawable(activity.getResources().getDrawable(R.drawable.double_tick));
			ivRightStatus.setColorFilter(Color.parseColor("#51AC34"));
			break;
		default:
			ivRightStatus.setVisibility(View.GONE);
			break;

		}
	}

	private void bindDateLabel(BroadcastDetail res, FontTextView dayLabel) {
		// Hidden unless markDateChanges flagged the row and it has a timestamp.
		if (!res.isTimeChange() || res.getTs() == null) {
			dayLabel.setVisibility(View.GONE);
		} else {
			dayLabel.setVisibility(View.VISIBLE);
			Calendar todayCal = Calendar.getInstance();
			Calendar postCal = Calendar.getInstance();
			postCal.setTime(new Date(res.getTs()));
			String label = "";
			// Calendar fields are compared one by one, so "today" means the same day, month and
			// year in the default time zone.
			if (todayCal.get(Calendar.DATE) == postCal.get(Calendar.DATE) && todayCal.get(Calendar.MONTH) == postCal.get(Calendar.MONTH)
					&& todayCal.get(Calendar.YEAR) == postCal.get(Calendar.YEAR)) {
				label = AppUtils.translate(activity, activity.getResources().getString(R.string.today));
			} else {
				// Subtracting a day through Calendar rolls month and year, so on the 1st of a
				// month the last day of the month before still counts as yesterday.
				todayCal.add(Calendar.DATE, -1);
				if (todayCal.get(Calendar.DATE) == postCal.get(Calendar.DATE) && todayCal.get(Calendar.MONTH) == postCal.get(Calendar.MONTH)
						&& todayCal.get(Calendar.YEAR) == postCal.get(Calendar.YEAR)) {
					label = AppUtils.translate(activity, activity.getResources().getString(R.string.yesterday));
				} else {
					// Older dates get the month name in capitals, since formatDate upper-cases its
					// output.
					label = formatDate(res.getTs(), "MMMM dd, yyyy");
				}
			}
			dayLabel.setText(label);
		}
	}
}
