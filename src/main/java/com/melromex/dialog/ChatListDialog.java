/*
 * Full-screen dialog that lists chat contacts fetched from the server and hands the tapped one to
 * the hosting BaseActivity. reloadChats clears the list and calls onProgress, which shows the
 * loader and asks ApiCaller.loadChatList for results filtered by searchText. The reply comes back
 * through onResponse, which replaces the list with it and refreshes ChatListAdapter. The search box only records
 * text as it changes, so a new query is sent only on the keyboard search action, on reset, or on
 * swipe-to-refresh. Closing through cancel or the home button sets activity.isResumed to true,
 * while picking a row sets it to false before dismissing.
 */
package com.melromex.dialog;

import android.annotation.SuppressLint;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.melromex.BaseActivity;
import com.melromex.commons.AppUtils;
import com.melromex.commons.RequestInfo;
import com.melromex.commons.TrackApplication;
import com.melromex.helper.RoundedBitmapTransformation;
import com.melromex.model.ChatList;
import com.melromex.network.ApiCaller;
import com.melromex.network.listener.UploadView;
import com.melromex.response.ChatListResponse;
import com.melromex.response.GenericResponse;
import com.melromex.trackwick.R;
import com.melromex.views.FontEditTextView;
import com.melromex.views.FontTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("deprecation")
public class ChatListDialog extends FullScreenDialog implements UploadView {

	/**
	 * Self reference so the anonymous listeners and the API call can pass the dialog rather than
	 * their own instance.
	 */
	private ChatListDialog dialog = this;
	private BaseActivity activity;
	private ChatListAdapter adapter;
	private List<ChatList> chatList = new ArrayList<>();
	private SwipeRefreshLayout swipeRefreshLayout;
	private ProgressBar progressBar,searchLoader;
	private RelativeLayout errorLayout;
	private TrackApplication app;
	private FontTextView errorMessage;
	private FontEditTextView searchEditText;
	/**
	 * Null means no filter. It is updated on every keystroke but is only sent to the server when
	 * reloadChats runs.
	 */
	private String searchText = null;
	/**
	 * Maps a chat id to a "#RRGGBB" string for rows with neither a thumbnail nor a label. It is
	 * cleared in onCreate, so colors hold only for this dialog's lifetime.
	 */
	private Map<String, String> nameColors = new HashMap<>();

	public ChatListDialog(Context context) {
		super(context, R.style.full_screen_without_status_bar);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		// The context must be a BaseActivity; any other Context throws ClassCastException here.
		// The cast activity is used for inflation, strings and the isResumed flag.
		activity = (BaseActivity) context;
		app = (TrackApplication) activity.getApplication();
	}

	/**
	 * The list is emptied and the adapter notified before the request, so old rows vanish while
	 * the request runs. This needs adapter, errorLayout and
	 * progressBar, so it must not run before onCreate binds them.
	 */
	private void reloadChats() {
		chatList.clear();
		adapter.notifyDataSetChanged();
		errorLayout.setVisibility(View.GONE);
		onProgress(0);
	}

	@Override
	public void cancel() {
		super.cancel();
		// Marks the host activity as resumed on cancel, matching the home button; a row tap sets
		// the same flag to false instead.
		activity.isResumed = true;
	}

	@SuppressLint("SetTextI18n")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.dialog_chat_emp_list);
		nameColors.clear();
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
		AppUtils.setupFullScreen(dialog);
		View headerLayout = findViewById(R.id.header_layout);
		searchLoader = findViewById(R.id.search_loader);
		TextView header_title = findViewById(R.id.tv_header_title);
		ImageView btnHome = findViewById(R.id.btnHome);
		header_title.setText(AppUtils.getLocalizedString(activity,activity.getResources().getString(R.string.employee))+" / "+AppUtils.getLocalizedString(activity,activity.getResources().getString(R.string.admin)));
		btnHome.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.isResumed = true;
				dialog.dismiss();
			}

		});
		// When isBg is true, the header takes the configured bg color and the slider color tints
		// the icon and title. Otherwise the two colors swap roles.
		if (app.getConfig().getUi().isBg()){
			AppUtils.setBackgroundFromColor(app.getConfig().getUi().getColors().getHeader().getBg(),headerLayout);
			btnHome.setColorFilter(AppUtils.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
			AppUtils.setTextColorFromString(app.getConfig().getUi().getColors().getHeader().getSlider(),header_title);
		}else{
			AppUtils.setBackgroundFromColor(app.getConfig().getUi().getColors().getHeader().getSlider(),headerLayout);
			btnHome.setColorFilter(AppUtils.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
			AppUtils.setTextColorFromString(app.getConfig().getUi().getColors().getHeader().getBg(),header_title);
		}
		swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
		swipeRefreshLayout.setColorSchemeColors(TrackApplication.primaryColor, TrackApplication.secondaryColor);
		ListView listView = findViewById(R.id.lv_messages);
		progressBar = findViewById(R.id.pb_loader);
		errorLayout = findViewById(R.id.error_layout);
		errorMessage = findViewById(R.id.error_message);
		searchEditText = findViewById(R.id.et_search);
		ImageView reset = findViewById(R.id.reset);
		ImageView search = findViewById(R.id.search);
		// The adapter reads chatList directly, so it must be attached before reloadChats clears
		// that list and notifies it.
		adapter = new ChatListAdapter();
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();

		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				reloadChats();
			}
		});
		// First load runs with searchText still null, so the unfiltered list is fetched.
		reloadChats();

		searchEditText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		searchEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Only records the text; no request is made here.
				searchText = s.toString();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}


			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
					handled = true;
				}
				return handled;
			}
		});

		reset.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Shows the small loader until onResponse hides it and swaps the reset icon back
				// to search. searchText is set to null after setText because setText fires
				// onTextChanged, which would otherwise leave it as an empty string.
				searchLoader.setVisibility(View.VISIBLE);
				search.setVisibility(View.VISIBLE);
				reset.setVisibility(View.GONE);
				searchEditText.setText("");
				searchText = null;
				reloadChats();
			}
		});

		// Replaces the listener set above: runs the search and then hides the keyboard
		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					// Reloads even for an empty query; the loader and the reset icon appear only
					// when there is text to clear.
					reloadChats();
					if (searchText != null && searchText.length()>0) {
						searchLoader.setVisibility(View.VISIBLE);
						reset.setVisibility(View.VISIBLE);
						search.setVisibility(View.GONE);
					}
					InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
					handled = true;
				}
				return handled;
			}
		});

	}

	private void showError(String message) {
		errorLayout.setVisibility(View.VISIBLE);
		errorMessage.setText(message);
	}

	@Override
	public void onResponse(GenericResponse genericResponse, RequestInfo requestInfo, int type) {
		// Indicators are hidden before validation, so they stop even when the response is
		// rejected.
		progressBar.setVisibility(View.GONE);
		searchLoader.setVisibility(View.GONE);
		swipeRefreshLayout.setRefreshing(false);
		if (AppUtils.validateResponse(dialog, this, requestInfo, genericResponse, activity, false, type)) {
			ChatListResponse response = (ChatListResponse) genericResponse;
			// Replaces rather than appends, so a reply to an earlier request that answers after a
			// reload does not leave its rows mixed with the new ones.
			chatList.clear();
			chatList.addAll(response.getChatList());
			if (chatList.isEmpty()) {
				// Prefers the server's ed text; when that is empty, it falls back to the localized
				// no_user_found string.
				String message = genericResponse.getEd();
				if (!AppUtils.isNotEmpty(message)) {
					message = AppUtils.getLocalizedString(activity,activity.getResources().getString(R.string.no_user_found));
				}
				showError(message);
			}
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onProgress(int type) {
		progressBar.setVisibility(View.VISIBLE);
		// type is passed to the request unchanged, and reloadChats always uses 0. The dialog
		// itself is the UploadView that receives onResponse.
		ApiCaller.getInstance().loadChatList(dialog, app.getEmployee(),searchText, type);
	}

	@Override
	public void onStart2() {

	}

	@Override
	public void onStop2() {

	}

	@Override
	public boolean isReady() {
		return true;
	}

	@Override
	public void onRetry(int type) {

	}

	public class ChatListAdapter extends BaseAdapter {

		/**
		 * Reassigned on every getView call, so it only holds the holder of the row most recently
		 * bound.
		 */
		ViewHolder holder = new ViewHolder();

		@Override
		public int getCount() {
			return chatList.size();
		}

		@Override
		public ChatList getItem(int position) {
			return chatList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are row positions, so they change whenever the list is reloaded.
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			final ChatList chat = getItem(position);
			String storedColor = null;
			// New rows inflate the layout and cache their views in a ViewHolder stored as the tag.
			// Recycled rows take that tag instead of looking the views up again.
			if (view == null) {
				view = activity.getLayoutInflater().inflate(R.layout.chat_user_list, null);
				holder = new ViewHolder();
				holder.circleView = view.findViewById(R.id.iv_filled_circle);
				holder.firstCharText = view.findViewById(R.id.tv_user_first_ch);
				holder.nameText = view.findViewById(R.id.tv_user_name);
				holder.timeText = view.findViewById(R.id.tv_msg_time);
				holder.lastMessageText = view.findViewById(R.id.tv_last_msg);
				holder.textIconLayout = view.findViewById(R.id.rl_text_icon);
				holder.avatar = view.findViewById(R.id.iv_icon);
				holder.lastMessageLayout = view.findViewById(R.id.rl_last_msg);
				holder.typeIcon = view.findViewById(R.id.iv_type_icon);
				view.setTag(holder);
			}else {
				holder = (ViewHolder) view.getTag();
			}
			holder.nameText.setText(chat.getName());
			// Without a last-seen time, the slot shows a role label: type 0 reads as employee, and
			// any other type as admin.
			if (chat.getLastSeen() != null){
				holder.timeText.setText(chat.getLastSeen());
			}else {
				if (chat.getType() == 0){
					holder.timeText.setText(AppUtils.getLocalizedString(activity,activity.getResources().getString(R.string.employee)));
				}else {
					holder.timeText.setText(AppUtils.getLocalizedString(activity,activity.getResources().getString(R.string.admin)));
				}
			}
			if (chat.getLastMessage()!=null){
				holder.lastMessageLayout.setVisibility(View.VISIBLE);
				holder.lastMessageText.setText(chat.getLastMessage());
			}else {
				holder.lastMessageLayout.setVisibility(View.GONE);
			}
			// Exact, case-sensitive matches pick the icon: "image" shows the photo icon,
			// "LOCATION" the marker, and any other text hides it. Every branch sets visibility, so
			// a recycled row never keeps a stale icon.
			if (chat.getLastMessage()!=null){
				holder.typeIcon.setColorFilter(activity.getResources().getColor(R.color.black_light));
				holder.lastMessageLayout.setVisibility(View.VISIBLE);
				holder.lastMessageText.setText(chat.getLastMessage());
				if (chat.getLastMessage().equals("image")){
					holder.typeIcon.setVisibility(View.VISIBLE);
					holder.typeIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_photo));
				}
				else if (chat.getLastMessage().equals("LOCATION")){
					holder.typeIcon.setVisibility(View.VISIBLE);
					holder.typeIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_marker));
				}else {
					holder.typeIcon.setVisibility(View.GONE);
				}
			}else {
				holder.lastMessageLayout.setVisibility(View.GONE);
			}
			// A thumbnail URL shows a rounded avatar loaded by Picasso, with default_user shown
			// until it loads. Otherwise a colored circle with the name's first letter is shown.
			if (chat.getThumb() != null){
				holder.textIconLayout.setVisibility(View.GONE);
				holder.avatar.setVisibility(View.VISIBLE);
				RequestCreator request = Picasso.with(activity)
						.load(chat.getThumb());
				request.fit();
				request.centerCrop();
				request.transform(new RoundedBitmapTransformation(300, 1));
				request.placeholder(activity.getResources().getDrawable(R.drawable.default_user));
				request.into(holder.avatar);
			}else {
				holder.textIconLayout.setVisibility(View.VISIBLE);
				holder.avatar.setVisibility(View.GONE);
				int color;
				// A label color from the server takes precedence over the cached random color.
				if (chat.getLabel() != null) {
					color = AppUtils.parseColor(chat.getLabel());
				} else {
					// Remember a random color per chat id so it stays the same when rows are rebound
					if (nameColors.size() > 0) {
						storedColor = nameColors.get(chat.getId());
					}
					if (storedColor == null) {
						color = AppUtils.randomColor();
						// Stores only the RGB part as hex: a color of 0xFF3366CC becomes
						// "#3366CC", which parseColor reads back on the next bind.
						nameColors.put(chat.getId(), String.format("#%06X", (0xFFFFFF & color)));
					} else {
						color = AppUtils.parseColor(storedColor);
					}
				}
				holder.circleView.setColorFilter(color);
				// Picks white or black letter text for contrast with the circle color.
				if (AppUtils.isDarkColor(color)) {
					holder.firstCharText.setTextColor(Color.WHITE);
				} else holder.firstCharText.setTextColor(Color.BLACK);
				holder.firstCharText.setText(AppUtils.firstLetter(chat.getName()));
			}
			// Set on every bind because a recycled view would otherwise keep the listener for an
			// earlier chat. isResumed is set to false here, the opposite of cancel and the home
			// button, before the chat and its id go to openChatDialog.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.isResumed = false;
					activity.openChatDialog(chat,chat.getId());
					dialog.dismiss();
				}
			});
			return view;
		}

		/**
		 * Holds one row's views so that recycled rows skip findViewById.
		 */
		private class ViewHolder {
			private ImageView circleView,avatar,typeIcon;
			private FontTextView firstCharText, nameText, timeText, lastMessageText;
			private RelativeLayout textIconLayout;
			private LinearLayout lastMessageLayout;
		}

	}

}
