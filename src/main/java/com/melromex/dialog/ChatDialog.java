/*
 * Shows one conversation in a full-screen dialog with a ListView, lets the user send text, cropped
 * photos and the current location, and keeps the list current by polling. On create it loads the
 * history before the current time. Once that load succeeds, a five-second poll asks for messages
 * after latestTs, the timestamp of the newest message from the other side. Every network call
 * starts in onProgress, which picks the ApiCaller call by a request-type constant. Every answer
 * comes back through onResponse, which switches on the same constant to replace, append, prepend
 * or merge rows in chatDetails. Outgoing messages appear at once under a uniqueId and are later
 * overwritten by the server's copy with that id, while sends that fail on the network wait in
 * pendingRequests until the next successful poll.
 */
package com.melromex.dialog;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.cropper.CropImage;
import com.cropper.CropImageView;
import com.google.gson.Gson;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.melromex.BaseActivity;
import com.melromex.callbacks.LocationNamedCallback;
import com.melromex.callbacks.PositionCallback;
import com.melromex.callbacks.StringSelectionCallback;
import com.melromex.commons.AppUtils;
import com.melromex.commons.CommonUtils;
import com.melromex.commons.RequestInfo;
import com.melromex.commons.TrackApplication;
import com.melromex.helper.CustomImageView;
import com.melromex.helper.ImageUtils;
import com.melromex.helper.RoundedBitmapTransformation;
import com.melromex.model.ChatDetails;
import com.melromex.model.ChatList;
import com.melromex.model.MapModel;
import com.melromex.network.ApiCaller;
import com.melromex.network.listener.UploadView;
import com.melromex.request.ChatRequest;
import com.melromex.response.ChatDetailResponse;
import com.melromex.response.GenericResponse;
import com.melromex.trackwick.R;
import com.melromex.views.FontBoldTextView;
import com.melromex.views.FontEditTextView;
import com.melromex.views.FontTextView;
import com.melromex.views.ToastHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The dialog leans on its BaseActivity. Permission outcomes arrive through onPositionChanged after
 * the dialog sets itself as activity.positionCallback. Crop results reach sendImage only if the
 * activity calls this dialog's public onActivityResult.
 */
public class ChatDialog extends FullScreenDialog implements UploadView, View.OnClickListener, PositionCallback, LocationNamedCallback {

    /**
     * Request types given to ApiCaller and switched on in onProgress and onResponse: FETCH_BEFORE
     * is the first load, FETCH_AFTER the poll, FETCH_TOP an older page on scroll-up, and
     * SEND_MESSAGE an outgoing message.
     */
    private static final int FETCH_BEFORE = 0;
    private static final int FETCH_AFTER = 1;
    private static final int FETCH_TOP = 2;
    private static final int SEND_MESSAGE = 3;
    /**
     * Permission request codes that onPositionChanged tells apart. CAMERA_PERMISSION has the same
     * value as FETCH_TOP, but the two sets of constants are read by different methods.
     */
    private static final int CAMERA_PERMISSION = 2;
    private static final int LOCATION_PERMISSION_MASTER = 7;
    /**
     * Response code of a non-success answer that stops polling and closes the dialog.
     */
    private static final int RC_CHAT_DISABLED = 500;
    /**
     * Message type strings stored in ChatDetails and ChatRequest; getView and openAttachment
     * switch on them.
     */
    private static final String STR_TEXT = "TEXT";
    private static final String STR_IMAGE = "IMAGE";
    private static final String STR_LOCATION = "LOCATION";
    private static final String FETCH_BEFORE_VALUE = "BEFORE";
    private static final String FETCH_AFTER_VALUE = "AFTER";
    /**
     * Patterns for formatDate. DATE_FORMAT_2 keys the date headers and labels days before
     * yesterday. DATE_FORMAT_4 is the time shown under each bubble.
     */
    private static final String DATE_FORMAT_2 = "MMMM dd, yyyy";
    private static final String DATE_FORMAT_3 = "dd";
    private static final String DATE_FORMAT_4 = "hh:mm aa";

    private BaseActivity activity;
    private TrackApplication app;
    private RelativeLayout bottomArrowLayout;
    private RelativeLayout msgCountLayout;
    private FontEditTextView messageInput;

    /**
     * Null when the dialog was opened with only a recipient id, until a FETCH_BEFORE answer
     * carries rInfo. Every send path checks it and sends nothing while it is null.
     */
    private ChatList chatInfo;
    private String recipientId;
    private ProgressBar centerLoader;
    private ProgressBar topLoader;
    private ChatAdapter adapter;
    private ListView messageList;
    /**
     * All rows in display order, oldest first. The adapter reads this list directly, so each
     * change is followed by notifyDataSetChanged.
     */
    private List<ChatDetails> chatDetails = new ArrayList<>();
    private Handler handler = new Handler();
    /**
     * Cursor for the first load and every poll. It holds the creation time at first, then the
     * timestamp of the newest received message as found by findLastReceivedTs.
     */
    private Long latestTs;
    /**
     * Cursor for loading older pages, taken from the first row just before each FETCH_TOP.
     */
    private Long oldestTs;
    private Long lastReceivedTs;
    /**
     * Server's more-history flag from the last successful FETCH_BEFORE or FETCH_TOP. It is cleared
     * as soon as a top fetch starts, so scroll events fired while that fetch runs do not start
     * another.
     */
    private boolean hasMoreAbove = false;
    /**
     * Keeps at most one poll outstanding. refreshTask sets it, and any FETCH_AFTER answer clears
     * it, whether it succeeded or not.
     */
    private boolean fetchInFlight = false;
    /**
     * Received messages added by polls since the user last saw the bottom row. The badge shows
     * this count, and updateScrollArrow resets it.
     */
    private int unreadCount = 0;
    /**
     * This dialog, used as the listener for ApiCaller and for dismissing. onResponse sets it to
     * null after a chat-disabled dismiss.
     */
    private ChatDialog self;
    private FontBoldTextView msgCountText;
    private Dialog shareLocationDialog;
    /**
     * The request most recently built by sendMessage; onProgress(SEND_MESSAGE) sends whatever it
     * holds at that moment.
     */
    private ChatRequest pendingRequest;
    /**
     * Requests waiting to be resent, keyed by uniqueId so queueing one message twice keeps a
     * single entry. Insertion order gives the resend order.
     */
    private LinkedHashMap<String, ChatRequest> pendingRequests = new LinkedHashMap<>();
    private Dialog locationDialog;
    // Polls for newer messages every five seconds.
    private Runnable refreshTask = new Runnable() {
        // Reschedules in finally, after removing any other queued copy. This keeps exactly one
        // five-second chain running even if onProgress throws or startRefresh posted the task more
        // than once. A tick is skipped, not delayed, while a poll is still outstanding.
        @Override
        public void run() {
            try {
                if (!fetchInFlight) {
                    fetchInFlight = true;
                    onProgress(FETCH_AFTER);
                }
            } finally {
                handler.removeCallbacks(refreshTask);
                handler.postDelayed(refreshTask, 5000);
            }
        }
    };

    /**
     * The context is cast to BaseActivity and its application to TrackApplication, so any other
     * context fails here with a ClassCastException. recipientId comes from chatInfo when that is
     * given, and from the argument otherwise. Window features are requested here, before onCreate
     * sets the content view, which requestFeature requires.
     */
    public ChatDialog(Context context, ChatList chatInfo, String recipientId) {
        super(context, true);
        self = ChatDialog.this;
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN |
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        this.activity = (BaseActivity) context;
        this.app = (TrackApplication) activity.getApplication();
        this.chatInfo = chatInfo;
        if (chatInfo != null) {
            this.recipientId = chatInfo.getId();
        } else {
            this.recipientId = recipientId;
        }
    }

    @Override
    public void cancel() {
        // Polling stops here as well as on the dismiss button, so cancelling with back does not
        // leave the five-second task posting to a closed dialog.
        super.cancel();
        stopRefresh();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_bottom_arrow:
                // Jumps to the last row. The delayed arrow check then hides the arrow and clears
                // the badge once the list shows that row.
                messageList.setSelection(chatDetails.size() - 1);
                updateScrollArrow();
                break;
            case R.id.iv_keypad:
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                break;
            case R.id.iv_camera:
                // Without camera permission, the dialog registers itself as
                // activity.positionCallback before asking. onPositionChanged opens the cropper
                // when it is called with CAMERA_PERMISSION.
                if (CommonUtils.hasCameraPermission(activity)) {
                    openImageCropper();
                } else {
                    activity.positionCallback = this;
                    ActivityCompat.requestPermissions(activity, CommonUtils.getCameraPermissions(), CAMERA_PERMISSION);
                }

                break;
            case R.id.iv_send:
                // Nothing is sent on empty input or while chatInfo is null. The row is added
                // locally first so it shows at once, and a later poll merges the server copy into
                // it by uniqueId.
                if (messageInput.getText().length() > 0 && chatInfo != null) {
                    // The id is the current millis followed by recipientId as text; for example,
                    // 1234 and r7 give 1234r7.
                    String uniqueId = Calendar.getInstance().getTimeInMillis() + recipientId;
                    chatDetails.add(new ChatDetails(STR_TEXT, Calendar.getInstance().getTimeInMillis(),
                            null, null, chatInfo.getType(), true, messageInput.getText().toString(), null, 0, uniqueId, null));
                    adapter.notifyDataSetChanged();
                    messageList.setSelection(chatDetails.size() - 1);
                    updateScrollArrow();
                    sendMessage(STR_TEXT, messageInput.getText().toString(), null, null, uniqueId);
                    // Cleared only after sendMessage has read the text.
                    messageInput.setText(null);
                }
                break;
            case R.id.iv_location:
                showLocationShareDialog();
                break;
            case R.id.iv_dismiss:
                stopRefresh();
                self.dismiss();
                break;
            default:
                break;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_chat_details);
        // Both cursors start at the creation time. The first FETCH_BEFORE asks for history up to
        // now, and a conversation with no received messages polls from this moment.
        latestTs = Calendar.getInstance().getTimeInMillis();
        lastReceivedTs = Calendar.getInstance().getTimeInMillis();

        ImageView bottomArrow = (ImageView) findViewById(R.id.iv_bottom_arrow);
        centerLoader = (ProgressBar) findViewById(R.id.pb_center_loader);
        topLoader = (ProgressBar) findViewById(R.id.pb_top_loader);
        bottomArrowLayout = (RelativeLayout) findViewById(R.id.rl_bottom_arrow);
        msgCountLayout = (RelativeLayout) findViewById(R.id.rl_msg_count);

        ImageView msgCountBg = (ImageView) findViewById(R.id.iv_msg_count_bg);
        msgCountText = (FontBoldTextView) findViewById(R.id.tv_msg_count);
        messageInput = (FontEditTextView) findViewById(R.id.et_msg);
        messageList = (ListView) findViewById(R.id.lv_messages);
        // TRANSCRIPT_MODE_NORMAL scrolls to new rows only when the last row is already visible, so
        // a poll does not pull a reader away from older messages.
        messageList.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        bottomArrow.setColorFilter(activity.getResources().getColor(R.color.caldroid_lighter_gray));
        msgCountBg.setColorFilter(AppUtils.parseColor("#32CD32"));
        findViewById(R.id.iv_send).setOnClickListener(self);
        findViewById(R.id.iv_keypad).setOnClickListener(self);
        findViewById(R.id.iv_camera).setOnClickListener(self);
        findViewById(R.id.iv_location).setOnClickListener(self);
        bottomArrowLayout.setOnClickListener(self);
        // Whether the send bar shows is decided by AppUtils.getVisibility for the chat_msg_send
        // string.
        findViewById(R.id.rl_bottom).setVisibility(AppUtils.getVisibility(activity, activity.getResources().getString(R.string.chat_msg_send)));
        findViewById(R.id.iv_dismiss).setOnClickListener(self);
        adapter = new ChatAdapter();
        messageList.setAdapter(adapter);

        // Starts the first load; polling begins only after it succeeds.
        onProgress(FETCH_BEFORE);

        messageList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                updateScrollArrow();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                updateScrollArrow();
                // The top counts as reached when row 0 is the first visible row and its view sits
                // at offset 0. An empty list has no child view, so it never triggers a fetch.
                if (firstVisibleItem == 0) {
                    View v = view.getChildAt(0);
                    int offset = (v == null) ? 0 : v.getTop();

                    // Reached the top of the list: load older messages if the server has more.
                    if (offset == 0 && v != null && hasMoreAbove) {
                        hasMoreAbove = false;
                        if (chatDetails != null && chatDetails.size() > 0) {
                            // The oldest loaded timestamp becomes the cursor; FETCH_TOP uses the
                            // BEFORE direction with it instead of latestTs.
                            oldestTs = chatDetails.get(0).getTs();
                            onProgress(FETCH_TOP);
                        }
                    }
                }
            }
        });

        // Shows nothing while chatInfo is null; it runs again when the first load brings rInfo.
        bindChatHeader();

        messageInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's Go action follows the same path as the send button. Go is
                // consumed even when nothing is sent, and other actions return false so default
                // handling runs.
                switch (actionId) {
                    case EditorInfo.IME_ACTION_GO:
                        if (messageInput.getText().length() > 0 && chatInfo != null) {
                            String uniqueId = Calendar.getInstance().getTimeInMillis() + recipientId;
                            chatDetails.add(new ChatDetails(STR_TEXT, Calendar.getInstance().getTimeInMillis(),
                                    null, null, chatInfo.getType(), true, messageInput.getText().toString(), null, 0, uniqueId, null));
                            adapter.notifyDataSetChanged();
                            messageList.setSelection(chatDetails.size() - 1);
                            updateScrollArrow();
                            sendMessage(STR_TEXT, messageInput.getText().toString(), null, null, uniqueId);
                            messageInput.setText(null);
                        }

                        return true;
                    default:
                        break;
                }
                return false;
            }
        });
    }

    /**
     * Walks every row and keeps the timestamp of the last one not sent by this user, which is the
     * newest received message while the list stays in time order. It also writes lastReceivedTs,
     * and with no received row it returns the earlier value, first the creation time. For example,
     * rows received 100, sent 150, received 200 and sent 250 give 200.
     */
    private Long findLastReceivedTs(List<ChatDetails> chatDetails) {
        if (chatDetails.size() > 0) {
            for (ChatDetails details : chatDetails) {
                if (!details.isSender()) {
                    lastReceivedTs = details.getTs();
                }
            }
        }
        return lastReceivedTs;
    }

    /**
     * Gives a solid rounded rectangle in one color, because both gradient stops share that color.
     * The eight radii of 15 px, one x and y pair per corner, override the single radius set just
     * before them.
     */
    private GradientDrawable createBubbleBackground(int color) {
        float[] outerRadius = new float[]{15, 15, 15, 15, 15, 15, 15, 15};
        GradientDrawable roundRectShape = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{color, color});
        roundRectShape.setCornerRadius(10);
        roundRectShape.setCornerRadii(outerRadius);
        return roundRectShape;
    }

    /**
     * Runs its check 100 ms later on a new Handler for the calling thread's looper, so the
     * ListView has laid out a new selection or added rows before getLastVisiblePosition is read.
     * When the last row is visible, the unread count resets and the arrow hides. The badge shows
     * whenever the count is above zero.
     */
    private void updateScrollArrow() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (chatDetails != null && chatDetails.size() > 0) {
                    if (messageList.getLastVisiblePosition() == chatDetails.size() - 1) {
                        unreadCount = 0;
                        bottomArrowLayout.setVisibility(View.GONE);
                    } else {
                        bottomArrowLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    bottomArrowLayout.setVisibility(View.GONE);
                }

                if (unreadCount == 0) {
                    msgCountLayout.setVisibility(View.GONE);
                } else {
                    msgCountLayout.setVisibility(View.VISIBLE);
                    msgCountText.setText(String.valueOf(unreadCount));
                }

            }
        }, 100);

    }

    /**
     * Returns true only when AppUtils.getLocationStatus gives a value other than -1, 0 or 2. For
     * -1 it sets itself as positionCallback and asks for fine location with
     * LOCATION_PERMISSION_MASTER; for 0 and 2 it shows alerts with the location_disabled and
     * GPS_battery_mode strings.
     */
    private boolean checkLocationEnabled() {
        int status = AppUtils.getLocationStatus(activity);
        if (status == -1) {
            activity.positionCallback = this;
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_MASTER);
        } else if (status == 0) {
            AppUtils.showAlert(AppUtils.getLocalizedString(activity, activity.getResources().getString(R.string.location_disabled)), activity);
        } else if (status == 2) {
            AppUtils.showAlert(AppUtils.getLocalizedString(activity, activity.getResources().getString(R.string.GPS_battery_mode)), activity);
        } else {
            return true;
        }
        return false;
    }

    /**
     * Builds the dialog once and reuses it, but sets its content view on each showing, so the
     * views and click listeners below are fresh every time. Nothing happens while it is already
     * showing. The views are looked up only after setContentView has created them.
     */
    private void showLocationShareDialog() {
        if (shareLocationDialog == null || !shareLocationDialog.isShowing()) {
            if (shareLocationDialog == null) {
                shareLocationDialog = new Dialog(activity);
                shareLocationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            }
            shareLocationDialog.setContentView(R.layout.dialog_chat_share_loc);
            shareLocationDialog.show();

            TextView message = (FontTextView) shareLocationDialog.findViewById(R.id.tv_message);
            message.setText(AppUtils.getLocalizedString(activity, activity.getResources().getString(R.string.share_current_loc)));

            shareLocationDialog.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareLocationDialog.dismiss();
                }
            });

            shareLocationDialog.findViewById(R.id.tv_ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // If location is not ready, the dialog stays open. After a permission grant,
                    // onPositionChanged starts the capture and dismisses it.
                    if (checkLocationEnabled()) {
                        // Passes self, which implements LocationNamedCallback, together with
                        // recipientId.
                        activity.ensureLocationAndCapture(self, recipientId, null, false, null, false);
                        shareLocationDialog.dismiss();
                    }
                }
            });
        }
    }

    // Keeps the given request so it is resent after the next successful poll.
    private void queuePendingRequest(ChatRequest request) {
        // Works on a copy, because a put inside the loop would otherwise change the map being
        // iterated. An empty map simply gets the request. Otherwise the request is put under its
        // uniqueId once for each entry with another key. The result is one entry per uniqueId: an
        // existing entry keeps its place, and its value is replaced when other keys exist or kept
        // when it is the only key.
        LinkedHashMap<String, ChatRequest> tempList = new LinkedHashMap<>();
        if (pendingRequests.size() > 0) {
            tempList.putAll(pendingRequests);
            for (Map.Entry<String, ChatRequest> req : tempList.entrySet()) {
                if (!req.getKey().equals(request.getUniqueId())) {
                    pendingRequests.put(request.getUniqueId(), request);
                }
            }

        } else {
            pendingRequests.put(request.getUniqueId(), request);
        }
    }

    private void openImageCropper() {
        // The cropper starts from the activity, so its result goes to the activity; sendImage runs
        // only when that result is passed on to this class's onActivityResult.
        CropImage.ActivityBuilder builder = CropImage.activity(null);
        builder.setGuidelines(CropImageView.Guidelines.ON);
        builder.start(activity);
    }

    /**
     * Marks the rows that get a date header. The first row always gets one. After that, a row gets
     * one when its calendar date differs from that of the last marked row. The list must
     * be in time order.
     */
    private void updateDateHeaders() {
        for (ChatDetails details : chatDetails) {
            details.setTimeChange(false);
        }
        if (chatDetails.size() > 0) {
            int k = 0;
            String previous = null;
            for (ChatDetails details : chatDetails) {
                if (k == 0) {
                    previous = formatDate(details.getTs(), DATE_FORMAT_2);
                    details.setTimeChange(true);
                } else {
                    // Dates are compared as formatted month, day and year text. Rows at 23:50 and
                    // 00:10 the next day get separate headers, while every row within one day
                    // shares the header of its first row.
                    if (formatDate(details.getTs(), DATE_FORMAT_2).equals(previous)) {
                        details.setTimeChange(false);
                    } else {
                        details.setTimeChange(true);
                        previous = formatDate(details.getTs(), DATE_FORMAT_2);
                    }
                }
                k++;
            }
        }
    }

    /**
     * Does nothing while chatInfo is null. With a thumbnail, Picasso loads a rounded image into
     * the circle and the initials are hidden. Otherwise the circle is tinted with the label color,
     * or with a new random color on each call when there is no label. The initials are white on
     * dark colors and black on light ones.
     */
    private void bindChatHeader() {
        if (chatInfo != null) {
            ImageView circle = (ImageView) findViewById(R.id.iv_filled_circle);
            FontTextView name = (FontTextView) findViewById(R.id.tv_user_first_ch);
            FontTextView chatName = (FontTextView) findViewById(R.id.tv_user_name);
            if (chatInfo.getThumb() != null) {
                name.setVisibility(View.GONE);
                RequestCreator creator = Picasso.with(activity).load(chatInfo.getThumb());
                creator.fit();
                creator.centerCrop();
                creator.transform(new RoundedBitmapTransformation(300, 1));
                creator.placeholder(activity.getResources().getDrawable(R.drawable.default_user));
                creator.into(circle);
            } else {
                name.setVisibility(View.VISIBLE);
                int color;
                if (chatInfo.getLabel() != null) {
                    color = AppUtils.parseColor(chatInfo.getLabel());
                } else {
                    color = AppUtils.getRandomColor();
                }
                circle.setColorFilter(color);
                if (AppUtils.isDarkColor(color)) {
                    name.setTextColor(Color.WHITE);
                } else {
                    name.setTextColor(Color.BLACK);
                }
                name.setText(AppUtils.getInitials(chatInfo.getName()));
            }

            chatName.setText(chatInfo.getName());
        }
    }

    /**
     * Posts the poll without removing an earlier post. refreshTask removes every queued copy on
     * its first run, so repeated calls still end in one chain.
     */
    public void startRefresh() {
        if (handler != null) {
            handler.postDelayed(refreshTask, 5000);
        }
    }

    /**
     * Removes the queued poll; it does not cancel a request already handed to ApiCaller.
     */
    public void stopRefresh() {
        if (handler != null) {
            handler.removeCallbacks(refreshTask);
        }
    }

    @Override
    public void onPositionChanged(int position) {
        // position carries the permission request code. The LOCATION_PERMISSION_MASTER case can
        // dismiss shareLocationDialog directly, because that permission is requested only from the
        // share dialog's OK button.
        if (position == CAMERA_PERMISSION) {
            openImageCropper();
        } else if (position == LOCATION_PERMISSION_MASTER) {
            activity.ensureLocationAndCapture(self, recipientId, null, false, null, false);
            shareLocationDialog.dismiss();
        }
    }

    @Override
    public void onResponse(GenericResponse response, RequestInfo info, int requestType) {
        // Both loaders are hidden on every answer, whatever its type or outcome. fetchInFlight is
        // cleared before any check, so a failed or null poll does not block later polls.
        topLoader.setVisibility(View.GONE);
        centerLoader.setVisibility(View.GONE);
        if (requestType == FETCH_AFTER) {
            fetchInFlight = false;
        }
        // Rows change only when the response succeeds and AppUtils.handleResponse accepts it; a
        // null response changes nothing beyond the steps above.
        if (response != null) {
            if (response.isS()) {
                switch (requestType) {
                    case FETCH_BEFORE:
                        if (AppUtils.handleResponse(self, this, info, response, activity, false, false, true, requestType)) {
                            ChatDetailResponse chatRes = (ChatDetailResponse) response;
                            // An empty history leaves the list and latestTs unchanged, so polling
                            // keeps the creation time as its cursor.
                            if (chatRes.getChatDetails() != null && chatRes.getChatDetails().size() > 0) {
                                chatDetails.clear();
                                chatDetails.addAll(chatRes.getChatDetails());
                                updateDateHeaders();
                                adapter.notifyDataSetChanged();
                                messageList.setSelection(chatDetails.size() - 1);
                                latestTs = findLastReceivedTs(chatDetails);
                            }
                            hasMoreAbove = chatRes.isHm();
                            // rInfo supplies the chat details when the dialog was opened with only
                            // a recipient id, which is what lets sending proceed.
                            if (chatRes.getrInfo() != null) {
                                this.chatInfo = chatRes.getrInfo();
                                bindChatHeader();
                            }
                            // Polling starts only here, after the first load succeeds.
                            startRefresh();
                        }
                        break;
                    case FETCH_AFTER:
                        if (AppUtils.handleResponse(self, this, info, response, activity, false, false, true, requestType)) {
                            ChatDetailResponse chatRes = (ChatDetailResponse) response;
                            // A successful poll means the network works again. Queued requests are
                            // resent as SEND_MESSAGE and removed from the queue at once, and a
                            // resend that fails on the network is queued again by the SEND_MESSAGE
                            // branch. The loop runs over a copy so entries can be removed.
                            if (pendingRequests != null && pendingRequests.size() > 0) {
                                LinkedHashMap<String, ChatRequest> tempList = new LinkedHashMap<>();
                                tempList.putAll(pendingRequests);
                                for (Map.Entry<String, ChatRequest> req : tempList.entrySet()) {
                                    ApiCaller.getInstance().sendChatMessage(self, req.getValue(), app.getEmployee(), SEND_MESSAGE);
                                    pendingRequests.remove(req.getKey().toString());
                                }
                            }
                            if (chatRes.getChatDetails() != null && chatRes.getChatDetails().size() > 0) {
                                for (ChatDetails details : chatRes.getChatDetails()) {
                                    // In this branch own messages are not appended. They only
                                    // update the local row with the same uniqueId, and those
                                    // without a local match are ignored. Messages from the other
                                    // side are appended at the end, since the poll asks for rows
                                    // after latestTs, and each one adds to unreadCount.
                                    if (details.isSender()) {
                                        // Update the locally added copy of an own message with the server's data.
                                        if (details.getUniqueId() != null) {
                                            for (ChatDetails details1 : chatDetails) {
                                                if (details.getUniqueId().equals(details1.getUniqueId())) {
                                                    // Null fields from the server are stored as N/A
                                                    // instead of null.
                                                    details1.setType(details.getType() == null ? "N/A" : details.getType());
                                                    details1.setText(details.getText() == null ? "N/A" : details.getText());
                                                    details1.setPicture(details.getPicture() == null ? "N/A" : details.getPicture());
                                                    details1.setUniqueId(details.getUniqueId() == null ? "N/A" : details.getUniqueId());
                                                    details1.setTs(details.getTs());
                                                    details1.setLat(details.getLat());
                                                    details1.setLng(details.getLng());
                                                    details1.setRt(details.getRt());
                                                    details1.setSender(details.isSender());
                                                    details1.setState(details.getState());
                                                }
                                            }
                                        }
                                    } else {
                                        unreadCount += 1;
                                        chatDetails.add(details);
                                    }
                                }
                                updateDateHeaders();
                                adapter.notifyDataSetChanged();
                                updateScrollArrow();
                                // The cursor moves to the newest received row, so the next poll
                                // asks only from there.
                                latestTs = findLastReceivedTs(chatDetails);
                            }
                        }
                        break;
                    case FETCH_TOP:
                        if (AppUtils.handleResponse(self, this, info, response, activity, false, false, true, requestType)) {
                            ChatDetailResponse chatRes = (ChatDetailResponse) response;
                            // Top loading is re-armed only on success; after a failed top fetch
                            // hasMoreAbove stays false until the next successful FETCH_BEFORE or
                            // FETCH_TOP.
                            hasMoreAbove = chatRes.isHm();
                            if (chatRes.getChatDetails() != null && chatRes.getChatDetails().size() > 0) {
                                int initList = chatDetails.size();
                                // Older rows go in front, then the selection moves to the number
                                // of rows added, which is the new index of the previous first row,
                                // so the view stays where the user was. For example, 20 rows plus
                                // 15 older ones give setSelection(15).
                                chatDetails.addAll(0, chatRes.getChatDetails());
                                updateDateHeaders();
                                int finalList = chatDetails.size();
                                adapter.notifyDataSetChanged();
                                messageList.setSelection(finalList - initList);
                            }
                        }
                        break;
                    case SEND_MESSAGE:
                        if (AppUtils.handleResponse(self, this, info, response, activity, true, true, true, requestType)) {
                            // The input was already cleared when the message was sent.
                        } else {
                            // Only network failures are queued for resending, as the request that
                            // failed, which a resend may not be. Other errors are left to
                            // handleResponse.
                            if (info != null && info.getErrorCode().equals(RequestInfo.ErrorCode.NETWORK_FAIL)) {
                                queuePendingRequest(new Gson().fromJson((String) info.getRequest(), ChatRequest.class));
                            }
                        }
                        break;
                    default:
                        break;
                }
            } else {
                // A non-success answer with RC_CHAT_DISABLED stops polling and closes the dialog,
                // and clearing self makes later such answers skip the dismiss. Other non-success
                // codes are ignored here.
                if (response.getRc() == RC_CHAT_DISABLED) {
                    stopRefresh();
                    if (self != null && self.isShowing()) {
                        self.dismiss();
                        self = null;
                    }

                }
            }
        }
    }

    /**
     * Builds the request in the shared pendingRequest field. A second send before this one
     * finishes replaces the field; a failed send is queued from its own request. Requires chatInfo
     * to be non-null.
     */
    private void sendMessage(String type, String textContent, String imageContent, Location currentLocation, String uniqueId) {
        pendingRequest = new ChatRequest();
        pendingRequest.setType(type);
        if (textContent != null) {
            pendingRequest.setText(textContent);
        }

        if (imageContent != null) {
            pendingRequest.setPicture(imageContent);
        }

        if (currentLocation != null) {
            pendingRequest.setLat(currentLocation.getLatitude());
            pendingRequest.setLng(currentLocation.getLongitude());
        }
        // The recipient and its type come from the fields. ts is the moment of sending, which for
        // images is after the upload, not the local row's time.
        pendingRequest.setR(recipientId);
        pendingRequest.setRt(chatInfo.getType());
        pendingRequest.setTs(Calendar.getInstance().getTimeInMillis());
        pendingRequest.setUniqueId(uniqueId);
        // The request is sent at once even when offline, and in that case it is also queued. The
        // uniqueId key keeps a single entry if the failed send queues it again.
        onProgress(SEND_MESSAGE);
        if (!AppUtils.isOnline(activity)) {
            queuePendingRequest(pendingRequest);
        }
    }

    @Override
    public void onProgress(int requestType) {
        switch (requestType) {
            case FETCH_BEFORE:
                centerLoader.setVisibility(View.VISIBLE);
                ApiCaller.getInstance().loadChatDetails(self, app.getEmployee(), recipientId, FETCH_BEFORE_VALUE, latestTs, requestType);
                break;
            case FETCH_AFTER:
                ApiCaller.getInstance().loadChatDetails(self, app.getEmployee(), recipientId, FETCH_AFTER_VALUE, latestTs, requestType);
                break;
            case FETCH_TOP:
                topLoader.setVisibility(View.VISIBLE);
                ApiCaller.getInstance().loadChatDetails(self, app.getEmployee(), recipientId, FETCH_BEFORE_VALUE, oldestTs, requestType);
                break;
            case SEND_MESSAGE:
                ApiCaller.getInstance().sendChatMessage(self, pendingRequest, app.getEmployee(), requestType);
                break;
            default:
                break;
        }
    }

    @Override
    public void onLocationNamed(Location location, String locationName, Integer source) {
        if (location != null && chatInfo != null) {
            if (locationDialog != null && locationDialog.isShowing()) {
                locationDialog.dismiss();
                locationDialog = null;
            }
            String uniqueId = Calendar.getInstance().getTimeInMillis() + recipientId;
            chatDetails.add(new ChatDetails(STR_LOCATION, Calendar.getInstance().getTimeInMillis(),
                    location.getLatitude(), location.getLongitude(), chatInfo.getType(), true, null, null, 0, uniqueId, null));
            adapter.notifyDataSetChanged();
            messageList.setSelection(chatDetails.size() - 1);
            updateScrollArrow();
            sendMessage(STR_LOCATION, null, null, location, uniqueId);
        } else if (location == null) {
            ToastHelper.getInstance(activity).showWithDuration(AppUtils.getLocalizedString(activity,
                    activity.getResources().getString(R.string.no_location_found)), 0);
        }
    }

    @Override
    public void onStart2() {

    }

    @Override
    public void onStop2() {

    }

    @Override
    public void onRetry(int requestType) {

    }

    @Override
    public boolean isReady() {
        return true;
    }

    /**
     * Maps a message state to the icon beside own messages: 0 shows msg_chat, 1 single_tick and 2
     * double_tick, all in gray, and 3 shows double_tick tinted #51AC34. Any other state hides the
     * icon. Visibility is set in every case, which recycled rows need.
     */
    private void setStatusTick(ImageView status, int state) {
        switch (state) {
            case 0:
                status.setVisibility(View.VISIBLE);
                status.setImageDrawable(activity.getResources().getDrawable(R.drawable.msg_chat));
                status.setColorFilter(activity.getResources().getColor(R.color.caldroid_lighter_gray));
                break;
            case 1:
                status.setVisibility(View.VISIBLE);
                status.setImageDrawable(activity.getResources().getDrawable(R.drawable.single_tick));
                status.setColorFilter(activity.getResources().getColor(R.color.caldroid_lighter_gray));
                break;
            case 2:
                status.setVisibility(View.VISIBLE);
                status.setImageDrawable(activity.getResources().getDrawable(R.drawable.double_tick));
                status.setColorFilter(activity.getResources().getColor(R.color.caldroid_lighter_gray));
                break;
            case 3:
                status.setVisibility(View.VISIBLE);
                status.setImageDrawable(activity.getResources().getDrawable(R.drawable.double_tick));
                status.setColorFilter(AppUtils.parseColor("#51AC34"));
                break;
            default:
                status.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Shows the header only for rows flagged by updateDateHeaders that also have a timestamp, and
     * hides it otherwise for recycled rows. It compares day, month and year with today, then with
     * a calendar moved back one day; Calendar.add rolls that back across month and year ends.
     * Older days use DATE_FORMAT_2 in capitals.
     */
    private void bindDateLabel(ChatDetails details, FontBoldTextView dayLabel) {
        if (details.isTimeChange() && details.getTs() != null) {
            dayLabel.setVisibility(View.VISIBLE);
            Calendar today = Calendar.getInstance();
            Calendar chatDate = Calendar.getInstance();
            chatDate.setTime(new Date(details.getTs()));
            String label;
            if ((today.get(Calendar.DATE) == chatDate.get(Calendar.DATE) &&
                    today.get(Calendar.MONTH) == chatDate.get(Calendar.MONTH) &&
                    today.get(Calendar.YEAR) == chatDate.get(Calendar.YEAR))) {
                label = AppUtils.getLocalizedString(activity, activity.getResources().getString(R.string.today));
            } else {
                today.add(Calendar.DATE, -1);
                if ((today.get(Calendar.DATE) == chatDate.get(Calendar.DATE) &&
                        today.get(Calendar.MONTH) == chatDate.get(Calendar.MONTH) &&
                        today.get(Calendar.YEAR) == chatDate.get(Calendar.YEAR))) {
                    label = AppUtils.getLocalizedString(activity, activity.getResources().getString(R.string.yesterday));
                } else {
                    label = formatDate(details.getTs(), DATE_FORMAT_2);
                }
            }
            dayLabel.setText(label);
        } else {
            dayLabel.setVisibility(View.GONE);
        }
    }

    /**
     * Only the cropper's request code is handled. OK sends the cropped image, the cropper's error
     * code shows an error toast, and a cancelled crop does nothing.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImageView.CropResult activityResult = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {
                Uri resultUri = activityResult.getUri();
                sendImage(resultUri);
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                CommonUtils.showErrorToast(data, activity);
            }
        }
    }

    /**
     * The local row shows the decoded bitmap at once through localPicture and records the gallery
     * copy's path as its picture. The message is sent only when the upload returns a URL, under
     * the same uniqueId, so the poll merge can swap in the server's picture. A bitmap that fails
     * to load, or a null chatInfo, sends nothing.
     */
    private void sendImage(Uri resultUri) {
        Bitmap chatImage = ImageUtils.loadBitmap(resultUri, activity);
        if (chatImage != null && chatInfo != null) {
            String uniqueId = Calendar.getInstance().getTimeInMillis() + recipientId;
            chatDetails.add(new ChatDetails(STR_IMAGE, Calendar.getInstance().getTimeInMillis(),
                    null, null, chatInfo.getType(), true, null, ImageUtils.saveBitmapToGallery(activity, chatImage).toString(),
                    0, uniqueId, chatImage));
            adapter.notifyDataSetChanged();
            messageList.setSelection(chatDetails.size() - 1);
            updateScrollArrow();
            AppUtils.uploadBitmap(chatImage, new StringSelectionCallback() {
                @Override
                public void onStringChosen(String imgUrl) {
                    sendMessage(STR_IMAGE, null, imgUrl, null, uniqueId);
                }
            });
        }
    }

    /**
     * LOCATION rows open the map dialog at their coordinates. Every other non-null type opens
     * ImageViewer with the picture URL in the data extra, and a null type does nothing.
     */
    private void openAttachment(String type, Double lat, Double lng, String picUrl) {
        if (type != null) {
            if (type.equals(STR_LOCATION)) {
                Location loc = new Location("");
                loc.setLatitude(lat);
                loc.setLongitude(lng);
                activity.showMapDialog(new MapModel(lat, lng, null, null, null));
            } else {
                Intent i = new Intent(activity, ImageViewer.class);
                i.putExtra("data", picUrl);
                activity.startActivityForResult(i, 0);
            }
        }
    }

    /**
     * Builds a Google Static Maps request centered on and marked at the point, at zoom 15 and 300
     * by 300 pixels; %7C is the encoded pipe between marker options. Lat 12.5 and lng 77.25 give
     * the point text 12.5,77.25. Returns null when either coordinate is missing.
     */
    private String buildMapUrl(Double lat, Double lng) {
        if (lat != null && lng != null) {
            String latLng = lat + "," + lng;
            return "https://maps.googleapis.com/maps/api/staticmap?center=" + latLng + "&markers=color:red%7Clabel:C%7C" + latLng + "&zoom=15&size=300x300";
        }
        return null;
    }

    /**
     * Formats with android.text.format.DateFormat and upper-cases the result, so month names and
     * AM/PM come out in capitals. The Long is unboxed, so it must not be null. DATE_FORMAT_4 gives
     * two-digit 12-hour time such as 09:05 PM.
     */
    private String formatDate(Long date, String zoneType) {
        return DateFormat.format(zoneType, new Date(date)).toString().toUpperCase();
    }

    /**
     * Shows the row's loader, then lets Picasso fit and center-crop the image behind the
     * placeholder. The loader is hidden on both outcomes, and on error the error drawable replaces
     * the placeholder.
     */
    private void loadImage(String url, int loading, int error, ImageView image, RelativeLayout pbLoader) {
        pbLoader.setVisibility(View.VISIBLE);
        RequestCreator creator = Picasso.with(activity).load(url);
        creator.placeholder(loading);
        creator.fit();
        creator.centerCrop();

        creator.into(image, new Callback() {

            @Override
            public void onSuccess() {
                pbLoader.setVisibility(View.GONE);
            }

            @Override
            public void onError() {
                pbLoader.setVisibility(View.GONE);
                image.setImageDrawable(activity.getResources().getDrawable(error));
            }
        });
    }

    private class ChatAdapter extends BaseAdapter {
        /**
         * Shared across getView calls and reassigned at the start of each, either to a new holder
         * or to the recycled view's tag.
         */
        ViewHolder holder = new ViewHolder();

        @Override
        public int getCount() {
            return chatDetails.size();
        }

        @Override
        public ChatDetails getItem(int position) {
            return chatDetails.get(position);
        }

        @Override
        public long getItemId(int pos) {
            // Ids are positions, so they shift when older rows are prepended.
            return pos;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ChatDetails details = getItem(position);
            View view;

            String color;
            // The bubble color for own messages follows the app config: the header bg color when
            // isBg is set, otherwise the slider color.
            if (app.getConfig().getUi().isBg()) {
                color = app.getConfig().getUi().getColors().getHeader().getBg();
            } else {
                color = app.getConfig().getUi().getColors().getHeader().getSlider();
            }

            if (convertView == null) {
                // Views are inflated once per recycled slot and cached in a ViewHolder tag, so
                // later binds skip findViewById.
                view = activity.getLayoutInflater().inflate(R.layout.create_chat_detail, null);
                holder = new ViewHolder();

                holder.dayLabel = (FontBoldTextView) view.findViewById(R.id.tv_day);
                holder.leftMsgLayout = (RelativeLayout) view.findViewById(R.id.rl_left_msg);
                holder.leftMsgText = (FontTextView) view.findViewById(R.id.tv_left_msg);

                holder.rightMsgLayout = (RelativeLayout) view.findViewById(R.id.rl_right_msg);
                holder.rightMsgText = (FontTextView) view.findViewById(R.id.tv_right_msg);
                holder.rightDate = (FontTextView) view.findViewById(R.id.tv_right_date);
                holder.leftArrow = (ImageView) view.findViewById(R.id.iv_left_arrow);
                holder.rightArrow = (ImageView) view.findViewById(R.id.iv_right_arrow);
                holder.rightImageLayout = (RelativeLayout) view.findViewById(R.id.rl_right_image_view);
                holder.rightPicture = (CustomImageView) view.findViewById(R.id.iv_right_picture);
                holder.rightLocation = (CustomImageView) view.findViewById(R.id.iv_right_location);
                holder.rightTextLayout = (RelativeLayout) view.findViewById(R.id.rl_right_text_view);

                holder.leftTextLayout = (RelativeLayout) view.findViewById(R.id.rl_left_text_view);
                holder.leftImageLayout = (RelativeLayout) view.findViewById(R.id.rl_left_image_view);
                holder.leftPicture = (CustomImageView) view.findViewById(R.id.iv_left_picture);
                holder.leftLocation = (CustomImageView) view.findViewById(R.id.iv_left_location);
                holder.rightStatus = (ImageView) view.findViewById(R.id.iv_right_status);
                holder.leftPictureLayout = (RelativeLayout) view.findViewById(R.id.rl_left_picture);
                holder.leftLocationLayout = (RelativeLayout) view.findViewById(R.id.rl_left_location);
                holder.rightPictureLayout = (RelativeLayout) view.findViewById(R.id.rl_right_picture);
                holder.rightLocationLayout = (RelativeLayout) view.findViewById(R.id.rl_right_location);
                holder.rightImageLoader = (RelativeLayout) view.findViewById(R.id.rl_right_img_pb_loader);
                holder.rightLocationLoader = (RelativeLayout) view.findViewById(R.id.rl_right_loc_pb_loader);
                holder.leftImageLoader = (RelativeLayout) view.findViewById(R.id.rl_left_img_pb_loader);
                holder.leftLocationLoader = (RelativeLayout) view.findViewById(R.id.rl_left_loc_pb_loader);
                holder.leftDate = (FontTextView) view.findViewById(R.id.tv_left_date);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }

            // Rows with a null type hide both message layouts, so a recycled view does not keep
            // the content of its previous row.
            if (details.getType() != null) {
                if (details.isSender()) {
                    holder.leftMsgLayout.setVisibility(View.GONE);
                    holder.rightMsgLayout.setVisibility(View.VISIBLE);
                    switch (details.getType()) {
                        case STR_TEXT:
                            holder.rightImageLayout.setVisibility(View.GONE);
                            holder.rightTextLayout.setVisibility(View.VISIBLE);
                            holder.rightMsgText.setText(details.getText());
                            holder.rightMsgText.setBackground(createBubbleBackground(AppUtils.parseColor(color)));
                            // Text is white on a dark bubble and black on a light one, the same
                            // test the chat header uses.
                            if (AppUtils.isDarkColor(AppUtils.parseColor(color))) {
                                holder.rightMsgText.setTextColor(Color.WHITE);
                            } else {
                                holder.rightMsgText.setTextColor(Color.BLACK);
                            }
                            holder.rightArrow.setColorFilter(AppUtils.parseColor(color));
                            break;
                        case STR_IMAGE:
                            holder.rightImageLayout.setVisibility(View.VISIBLE);
                            holder.rightTextLayout.setVisibility(View.GONE);
                            holder.rightPictureLayout.setVisibility(View.VISIBLE);
                            holder.rightLocationLayout.setVisibility(View.GONE);
                            if (details.getPicture() != null) {
                                // A locally added row holds its bitmap, so it shows without a
                                // download; rows from the server load their URL.
                                if (details.getLocalPicture() != null) {
                                    holder.rightPicture.setImageBitmap(details.getLocalPicture());
                                } else {
                                    loadImage(details.getPicture(), R.drawable.ic_loading_img, R.drawable.ic_img_error, holder.rightPicture, holder.rightImageLoader);
                                }

                            }
                            break;
                        case STR_LOCATION:
                            holder.rightImageLayout.setVisibility(View.VISIBLE);
                            holder.rightTextLayout.setVisibility(View.GONE);
                            holder.rightPictureLayout.setVisibility(View.GONE);
                            holder.rightLocationLayout.setVisibility(View.VISIBLE);
                            if (details.getLat() != null && details.getLng() != null) {
                                loadImage(buildMapUrl(details.getLat(), details.getLng()), R.drawable.ic_loading_map,
                                        R.drawable.ic_map_error, holder.rightLocation, holder.rightLocationLoader);
                            }
                            break;
                        default:
                            holder.rightImageLayout.setVisibility(View.GONE);
                            holder.rightTextLayout.setVisibility(View.GONE);
                            break;
                    }
                    // Own messages show both the time and the status icon; received rows show only
                    // the time.
                    holder.rightDate.setText(formatDate(details.getTs(), DATE_FORMAT_4));
                    setStatusTick(holder.rightStatus, details.getState());
                } else {
                    holder.rightMsgLayout.setVisibility(View.GONE);
                    holder.leftMsgLayout.setVisibility(View.VISIBLE);
                    switch (details.getType()) {
                        case STR_TEXT:
                            holder.leftImageLayout.setVisibility(View.GONE);
                            holder.leftTextLayout.setVisibility(View.VISIBLE);
                            holder.leftMsgText.setText(details.getText());
                            holder.leftMsgText.setBackground(createBubbleBackground(activity.getResources().getColor(R.color.caldroid_lighter_gray)));
                            holder.leftMsgText.setTextColor(Color.BLACK);
                            holder.leftArrow.setColorFilter(activity.getResources().getColor(R.color.caldroid_lighter_gray));
                            break;
                        case STR_IMAGE:
                            holder.leftImageLayout.setVisibility(View.VISIBLE);
                            holder.leftTextLayout.setVisibility(View.GONE);
                            holder.leftPictureLayout.setVisibility(View.VISIBLE);
                            holder.leftLocationLayout.setVisibility(View.GONE);
                            if (details.getPicture() != null) {
                                loadImage(details.getPicture(), R.drawable.ic_loading_img, R.drawable.ic_img_error, holder.leftPicture, holder.leftImageLoader);
                            }
                            break;
                        case STR_LOCATION:
                            holder.leftImageLayout.setVisibility(View.VISIBLE);
                            holder.leftTextLayout.setVisibility(View.GONE);
                            holder.leftPictureLayout.setVisibility(View.GONE);
                            holder.leftLocationLayout.setVisibility(View.VISIBLE);
                            if (details.getLat() != null && details.getLng() != null) {
                                loadImage(buildMapUrl(details.getLat(), details.getLng()), R.drawable.ic_loading_map,
                                        R.drawable.ic_map_error, holder.leftLocation, holder.leftLocationLoader);
                            }
                            break;
                        default:
                            holder.leftImageLayout.setVisibility(View.GONE);
                            holder.leftTextLayout.setVisibility(View.GONE);
                            break;
                    }
                    holder.leftDate.setText(formatDate(details.getTs(), DATE_FORMAT_4));
                }
            } else {
                holder.leftMsgLayout.setVisibility(View.GONE);
                holder.rightMsgLayout.setVisibility(View.GONE);
            }

            // Listeners are set on every bind because each captures this row's details; otherwise
            // a recycled view would open the previous row's attachment.
            holder.rightImageLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openAttachment(details.getType(), details.getLat(), details.getLng(), details.getPicture());
                }
            });

            holder.leftImageLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openAttachment(details.getType(), details.getLat(), details.getLng(), details.getPicture());
                }
            });

            // The day header is bound last, for every row, including rows with a null type.
            bindDateLabel(details, holder.dayLabel);


            return view;
        }

        /**
         * Caches a row's child views for both sides; left fields serve received messages and right
         * fields serve own messages.
         */
        private class ViewHolder {
            private FontBoldTextView dayLabel;
            private RelativeLayout leftMsgLayout;
            private FontTextView leftMsgText;
            private RelativeLayout rightMsgLayout;
            private FontTextView rightMsgText, rightDate;
            private ImageView leftArrow, rightArrow;
            private RelativeLayout rightImageLayout;
            private CustomImageView rightPicture, rightLocation;
            private RelativeLayout rightTextLayout;

            private RelativeLayout leftTextLayout;
            private RelativeLayout leftImageLayout;
            private CustomImageView leftPicture, leftLocation;
            private ImageView rightStatus;
            private RelativeLayout leftPictureLayout, leftLocationLayout;
            private RelativeLayout rightPictureLayout, rightLocationLayout;
            private RelativeLayout rightImageLoader, rightLocationLoader;
            private RelativeLayout leftImageLoader, leftLocationLoader;
            private FontTextView leftDate;
        }
    }
}
