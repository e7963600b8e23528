package com.melromex.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.melromex.BaseActivity;
import com.melromex.callbacks.RefreshCallback;
import com.melromex.commons.AppUtils;
import com.melromex.commons.RequestInfo;
import com.melromex.commons.TrackApplication;
import com.melromex.network.ApiCaller;
import com.melromex.network.listener.UploadView;
import com.melromex.request.CommentRequest;
import com.melromex.response.GenericResponse;
import com.melromex.trackwick.R;
import com.melromex.views.FontEditTextView;
import com.melromex.views.FontTextView;
import com.melromex.views.ToastHelper;

/**
 * Asks for a comment on the task with the given id, under the given title, in the comment box the
 * task and expense dialogs use, and posts it. Once the server accepts it the caller refreshes and
 * the dialog closes; on a failure it stays open with the text for another try.
 */
public class TextInputDialog extends Dialog implements UploadView {

    private BaseActivity activity;
    private TrackApplication app;
    private RefreshCallback callback;
    private String title;
    private String id;
    private CommentRequest commentRequest;
    private TextInputDialog self = this;

    public TextInputDialog(Context context, RefreshCallback callback, String title, String id) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        activity = (BaseActivity) context;
        app = (TrackApplication) activity.getApplication();
        this.callback = callback;
        this.title = title;
        this.id = id;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_expense_comment);
        LinearLayout llCancel = findViewById(R.id.ll_cancel);
        LinearLayout llSubmit = findViewById(R.id.ll_submit);
        FontTextView tvCancel = findViewById(R.id.tv_cancel);
        FontTextView tvSubmit = findViewById(R.id.tv_submit);
        FontTextView tvTitle = findViewById(R.id.tv_comments);
        FontEditTextView etComment = findViewById(R.id.et_comment);
        tvTitle.setText(title);

        // Same colours as the comment boxes of the task and expense dialogs.
        String colorHeader = app.getConfig().getUi().isBg() ? app.getConfig().getUi().getColors().getHeader().getBg()
                : app.getConfig().getUi().getColors().getHeader().getSlider();
        etComment.setBackground(AppUtils.getBorderDrawable(colorHeader));
        llSubmit.setBackground(AppUtils.getButtonDrawable(colorHeader));
        llCancel.setBackground(AppUtils.getButtonDrawable(colorHeader));
        int textColor = AppUtils.isDarkColor(Color.parseColor(colorHeader)) ? Color.WHITE : Color.BLACK;
        tvCancel.setTextColor(textColor);
        tvSubmit.setTextColor(textColor);

        llCancel.setOnClickListener(view -> dismiss());
        llSubmit.setOnClickListener(view -> {
            if (!etComment.getText().toString().trim().isEmpty()) {
                commentRequest = new CommentRequest();
                commentRequest.setId(id);
                commentRequest.setComment(etComment.getText().toString());
                onProgress(0);
            } else {
                ToastHelper.getInstance(activity).showWithDuration(AppUtils.translate(activity, activity.getResources().getString(R.string.enter_comment)), Toast.LENGTH_SHORT);
            }
        });
    }

    @Override
    public void onProgress(int requestCode) {
        AppUtils.showProgress(AppUtils.translate(activity, activity.getResources().getString(R.string.loading)), false, activity);
        ApiCaller.getInstance().postTaskComment(self, commentRequest, app.getEmployee(), requestCode);
    }

    @Override
    public void onResponse(GenericResponse response, RequestInfo requestInfo, int requestCode) {
        AppUtils.hideProgress(activity);
        if (AppUtils.isValidResponse(this, self, requestInfo, response, activity, requestCode)) {
            if (callback != null) {
                callback.onRefresh();
            }
            dismiss();
        }
    }
}
