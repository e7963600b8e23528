/*
 * Shows the user's chat conversations and keeps them current by polling the server. refreshList
 * empties the rows and calls onProgress, which requests the chat history; onResponse refills the
 * list and, when the response is valid, schedules another load 30 seconds later on a Handler.
 * Tapping a row or the add-chat button removes the pending load before opening a dialog, and
 * onDestroy removes it too. Rows without a thumbnail show a colored circle with initials; the
 * color comes from the chat's label or from a random color remembered per chat id in colorCache.
 */
package com.melromex.fragment;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.squareup.picasso.Picasso;
import com.melromex.commons.AppUtils;
import com.melromex.commons.RequestInfo;
import com.melromex.commons.TrackApplication;
import com.melromex.helper.RoundedBitmapTransformation;
import com.melromex.model.ChatList;
import com.melromex.network.ApiCaller;
import com.melromex.network.listener.UploadView;
import com.melromex.response.ChatHistoryResponse;
import com.melromex.response.GenericResponse;
import com.melromex.trackwick.R;
import com.melromex.views.FontTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Chat requests carry no paging or filter; each response replaces the whole list.
 */
public class ChatListFragment extends BaseFragment implements UploadView {

    private SwipeRefreshLayout swipeRefresh;

    private ProgressBar loader;
    private RelativeLayout errorLayout;
    private ChatListAdapter adapter;
    private FontTextView errorMessage;
    /**
     * Set in createView and passed to ApiCaller as the callback and to isResponseValid.
     */
    private ChatListFragment fragmentRef;
    /**
     * Cleared and refilled in place on every valid response; the adapter reads it directly.
     */
    private List<ChatList> chats = new ArrayList<>();

    @Override
    public void onStart2() {

    }

    @Override
    public void onStop2() {

    }

    @Override
    public void initViews() {
        // Clears the remembered random colors, so initials circles get new colors when the view is
        // rebuilt.
        colorCache.clear();
        swipeRefresh = (SwipeRefreshLayout) this.findView(R.id.swipe_refresh_layout);
        swipeRefresh.setColorSchemeColors(TrackApplication.primaryColor, TrackApplication.accentColor);
        ListView listView = (ListView) this.findView(R.id.lv_messages);
        loader = (ProgressBar) this.findView(R.id.pb_loader);
        errorLayout = (RelativeLayout) this.findView(R.id.error_layout);
        errorMessage = (FontTextView) this.findView(R.id.error_message);
        errorMessage.setTextColor(TrackApplication.primaryColor);
        adapter = new ChatListAdapter();
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshList();
            }
        });
        final FloatingActionButton fabAddChat = (FloatingActionButton) findView(R.id.fab_chat);
        // The FAB is tinted with the header background color when the UI bg flag is set, otherwise
        // with the slider color. Its icon is white on dark tints and black on light ones.
        int fabColor;
        if (app.getAppConfig().getUi().isBg()) {
            fabColor = AppUtils.parseColor(app.getAppConfig().getUi().getColors().getHeader().getBg());
            fabAddChat.setBackgroundTintList(ColorStateList.valueOf(AppUtils.parseColor(app.getAppConfig().getUi().getColors().getHeader().getBg())));
        } else {
            fabColor = AppUtils.parseColor(app.getAppConfig().getUi().getColors().getHeader().getSlider());
            fabAddChat.setBackgroundTintList(ColorStateList.valueOf(AppUtils.parseColor(app.getAppConfig().getUi().getColors().getHeader().getSlider())));
        }
        if (AppUtils.isDarkColor(fabColor)) {
            fabAddChat.setColorFilter(Color.WHITE);
        } else {
            fabAddChat.setColorFilter(Color.BLACK);
        }
        // Removes any pending periodic load before opening the user picker.
        fabAddChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelRefresh();
                activity.showChatUserListDialog();
            }
        });
    }

    @Override
    protected void loadData() {
        refreshList();
    }

    /**
     * Empties the rows, hides the error, shows the loader and sends the request; polling is
     * scheduled again from onResponse.
     */
    public void refreshList() {
        chats.clear();
        adapter.notifyDataSetChanged();
        errorLayout.setVisibility(View.GONE);
        loader.setVisibility(View.VISIBLE);
        onProgress(0);
    }

    /**
     * Sends a request now and removes the queued load; the next one is only scheduled if this
     * response comes back valid.
     */
    public void restartRefresh() {
        onProgress(0);
        cancelRefresh();
    }

    /**
     * Removing first keeps a single queued load; 30 * 1000 ms is 30 seconds.
     */
    public void schedulePeriodicRefresh() {
        cancelRefresh();
        handler.postDelayed(refreshTask, 30 * 1000);
    }

    /**
     * Created without a Looper argument, so it posts to the looper of the thread that constructs
     * the fragment.
     */
    private Handler handler = new Handler();
    // Reloads the chat list every 30 seconds
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            try {
                onProgress(0);
            } finally {
                handler.removeCallbacks(refreshTask);
                handler.postDelayed(refreshTask, 30 * 1000);
            }
        }
    };

    /**
     * Removes only the queued task; a request already sent still reaches onResponse, which
     * schedules a new one if the response is valid.
     */
    public void cancelRefresh() {
        if (this.handler != null) {
            this.handler.removeCallbacks(refreshTask);
        }
    }

    /**
     * Stops the polling so no further loads are posted after the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelRefresh();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void showError(String message) {
        errorLayout.setVisibility(View.VISIBLE);
        errorMessage.setText(message);
    }

    /**
     * Both loaders stop on every response. Only a valid one reschedules polling, hides the error
     * and replaces the rows; an empty list shows the server's ed text, or the localized
     * no_chat_found string when that is empty.
     */
    @Override
    public void onResponse(GenericResponse response, RequestInfo info, int requestId) {
        loader.setVisibility(View.GONE);
        swipeRefresh.setRefreshing(false);
        if (AppUtils.isResponseValid(fragmentRef, this, info, response, this.activity, false, requestId)) {
            ChatHistoryResponse chatHistoryResponse = (ChatHistoryResponse) response;
            schedulePeriodicRefresh();
            errorLayout.setVisibility(View.GONE);
            chats.clear();
            chats.addAll(chatHistoryResponse.getChatHistory());
            if (chats.isEmpty()) {
                String errorMessage = response.getEd();
                if (!AppUtils.hasText(errorMessage)) {
                    errorMessage = AppUtils.localize(activity, activity.getResources().getString(R.string.no_chat_found));
                }
                showError(errorMessage);
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Only sends the chat history request; requestId is passed through unchanged.
     */
    @Override
    public void onProgress(int requestId) {
        ApiCaller.getInstance().loadChatHistory(fragmentRef, app.getConfig(), requestId);
    }

    @Override
    public void createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates fragment_chat and stores this fragment in fragmentRef for later callbacks.
        rootView = inflater.inflate(R.layout.fragment_chat, container, false);
        fragmentRef = this;
    }

    /**
     * Maps a chat id to a "#RRGGBB" string, so a chat without a label keeps the same random color
     * across binds.
     */
    private Map<String, String> colorCache = new HashMap<>();

    /**
     * Binds chats rows, reusing recycled views through a holder stored in each row's tag.
     */
    private class ChatListAdapter extends BaseAdapter {

        ViewHolder holder = new ViewHolder();

        @Override
        public int getCount() {
            return chats.size();
        }

        @Override
        public ChatList getItem(int position) {
            return chats.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Every branch sets visibility explicitly, because a recycled row may still show the
         * previous item's avatar, icon or badge.
         */
        @Override
        public View getView(final int pos, View convertView, ViewGroup parent) {
            final ChatList item = getItem(pos);
            if (convertView == null) {
                // inflate the layout
                LayoutInflater inflater = activity.getLayoutInflater();
                convertView = inflater.inflate(R.layout.chat_user_list, null);
                holder = new ViewHolder();
                holder.circleIcon = (ImageView) convertView.findViewById(R.id.iv_filled_circle);
                holder.firstCharView = (FontTextView) convertView.findViewById(R.id.tv_user_first_ch);
                holder.userNameView = (FontTextView) convertView.findViewById(R.id.tv_user_name);
                holder.timeView = (FontTextView) convertView.findViewById(R.id.tv_msg_time);
                holder.lastMsgView = (FontTextView) convertView.findViewById(R.id.tv_last_msg);
                holder.unreadLayout = (RelativeLayout) convertView.findViewById(R.id.rl_msg_count);
                holder.unreadCountView = (FontTextView) convertView.findViewById(R.id.tv_msg_count);
                holder.textIconLayout = (RelativeLayout) convertView.findViewById(R.id.rl_text_icon);
                holder.avatarIcon = (ImageView) convertView.findViewById(R.id.iv_icon);
                holder.typeIcon = (ImageView) convertView.findViewById(R.id.iv_type_icon);
                holder.lastMsgLayout = (LinearLayout) convertView.findViewById(R.id.rl_last_msg);
                convertView.setTag(holder);
            } else {
                // re-use the already inflated view
                holder = (ViewHolder) convertView.getTag();
            }
            holder.userNameView.setText(item.getName());
            holder.timeView.setText(item.getLastSeen());
            if (item.getLastMessage() != null) {
                holder.typeIcon.setColorFilter(getResources().getColor(R.color.black_light));
                holder.lastMsgLayout.setVisibility(View.VISIBLE);
                holder.lastMsgView.setText(item.getLastMessage());
                // Only the values image and LOCATION get a type icon; any other message hides it.
                switch (item.getLastMessage()) {
                    case "image":
                        holder.typeIcon.setVisibility(View.VISIBLE);
                        holder.typeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_photo));
                        break;
                    case "LOCATION":
                        holder.typeIcon.setVisibility(View.VISIBLE);
                        holder.typeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_marker));
                        break;
                    default:
                        holder.typeIcon.setVisibility(View.GONE);
                        break;
                }
            } else {
                holder.lastMsgLayout.setVisibility(View.GONE);
            }
            // With a thumbnail, the initials circle is hidden and the avatar is loaded with
            // Picasso, rounded, using default_user as placeholder.
            if (item.getThumb() != null) {
                holder.textIconLayout.setVisibility(View.GONE);
                holder.avatarIcon.setVisibility(View.VISIBLE);
                Picasso
                        .with(activity)
                        .load(item.getThumb())
                        .fit()
                        .centerCrop()
                        .transform(new RoundedBitmapTransformation(300, 1))
                        .placeholder(getResources().getDrawable(R.drawable.default_user))
                        .into(holder.avatarIcon);
            } else {
                holder.textIconLayout.setVisibility(View.VISIBLE);
                holder.avatarIcon.setVisibility(View.GONE);
                int color;
                // A label color comes first, then a cached color; otherwise a random color is
                // stored. For example, 0xFF3A7BC2 masked with 0xFFFFFF is stored as "#3A7BC2",
                // with the alpha byte dropped.
                if (item.getLabel() != null) {
                    color = AppUtils.parseColor(item.getLabel());
                } else {
                    String userColor = null;
                    if (colorCache.size() > 0) {
                        userColor = colorCache.get(item.getId());
                    }
                    if (userColor == null) {
                        color = AppUtils.randomColor();
                        colorCache.put(item.getId(), String.format("#%06X", (0xFFFFFF & color)));
                    } else {
                        color = AppUtils.parseColor(userColor);
                    }
                }
                holder.circleIcon.setColorFilter(color);
                // The initials are white on dark circles and black on light ones, for contrast.
                if (AppUtils.isDarkColor(color)) {
                    holder.firstCharView.setTextColor(Color.WHITE);
                } else {
                    holder.firstCharView.setTextColor(Color.BLACK);
                }
                holder.firstCharView.setText(AppUtils.getInitials(item.getName()));
            }
            // Removes the pending poll before opening the chat, so the list is not reloaded behind
            // the dialog.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelRefresh();
                    activity.openChatDialog(item, item.getId());
                }
            });
            // The unread badge appears only for a non-zero count and shows that number.
            if (item.getCount() != 0) {
                holder.unreadLayout.setVisibility(View.VISIBLE);
                holder.unreadCountView.setText(String.valueOf(item.getCount()));
            } else {
                holder.unreadLayout.setVisibility(View.GONE);
            }
            return convertView;
        }

        /**
         * Holds the looked-up row views so rebinding skips findViewById.
         */
        private class ViewHolder {
            private ImageView circleIcon;
            private FontTextView firstCharView;
            private FontTextView userNameView;
            private FontTextView timeView;
            private FontTextView lastMsgView;
            private RelativeLayout unreadLayout;
            private FontTextView unreadCountView;
            private RelativeLayout textIconLayout;
            private ImageView avatarIcon;
            private ImageView typeIcon;
            private LinearLayout lastMsgLayout;
        }
    }
}
