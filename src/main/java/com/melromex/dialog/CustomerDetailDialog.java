package com.melromex.dialog;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.melromex.BaseActivity;
import com.melromex.commons.AppUtils;
import com.melromex.commons.RequestInfo;
import com.melromex.commons.TrackApplication;
import com.melromex.helper.FormFieldRenderer;
import com.melromex.helper.RoundedBitmapTransformation;
import com.melromex.network.ApiCaller;
import com.melromex.network.listener.UploadView;
import com.melromex.response.CustomerGetResponse;
import com.melromex.response.GenericResponse;
import com.melromex.trackwick.R;

/**
 * Full-screen, read-only view of one customer, loaded by id: picture, name, status, mobile, email,
 * address and the customer's tag fields. EntityDetailDialog shows a workflow entity the same way.
 */
public class CustomerDetailDialog extends FullScreenDialog implements UploadView {

    protected BaseActivity activity;
    protected TrackApplication trackApp;
    protected String id;
    private ProgressBar progressBar;
    private ScrollView scrollView;
    private TextView headerText;
    private CustomerDetailDialog self = this;

    /**
     * The context must be a BaseActivity. The window feature is requested before onCreate sets the
     * content.
     */
    public CustomerDetailDialog(Context context, String id) {
        super(context, R.style.full_screen_without_status_bar);
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        activity = (BaseActivity) context;
        trackApp = (TrackApplication) activity.getApplication();
        this.id = id;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_customer_detail);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        progressBar = findViewById(R.id.pb_loader);
        scrollView = findViewById(R.id.sv_root);
        View header = findViewById(R.id.header_layout);
        headerText = findViewById(R.id.tv_header_title);
        headerText.setText(AppUtils.translate(activity, activity.getResources().getString(R.string.details)));
        ImageView backButton = findViewById(R.id.btnHome);
        backButton.setOnClickListener(v -> dismiss());
        // isBg swaps the roles of the two header colours, as in the other detail dialogs.
        if (trackApp.getConfig().getUi().isBg()) {
            AppUtils.setBackgroundColor(trackApp.getConfig().getUi().getColors().getHeader().getBg(), header);
            backButton.setColorFilter(Color.parseColor(trackApp.getConfig().getUi().getColors().getHeader().getSlider()));
            AppUtils.setTextColor(trackApp.getConfig().getUi().getColors().getHeader().getSlider(), headerText);
        } else {
            AppUtils.setBackgroundColor(trackApp.getConfig().getUi().getColors().getHeader().getSlider(), header);
            backButton.setColorFilter(Color.parseColor(trackApp.getConfig().getUi().getColors().getHeader().getBg()));
            AppUtils.setTextColor(trackApp.getConfig().getUi().getColors().getHeader().getBg(), headerText);
        }
        onProgress(0);
    }

    /**
     * Asks the server for the record; getWorkflowEntity in EntityDetailDialog. Both answer with a
     * CustomerGetResponse.
     */
    protected void request(int flag) {
        ApiCaller.getInstance().getCustomer(self, trackApp.getEmployee(), id, flag);
    }

    @Override
    public void onProgress(int flag) {
        progressBar.setVisibility(View.VISIBLE);
        request(flag);
    }

    @Override
    public void onResponse(GenericResponse response, RequestInfo requestInfo, int flag) {
        progressBar.setVisibility(View.GONE);
        if (AppUtils.isValidResponse(this, self, requestInfo, response, activity, flag)) {
            CustomerGetResponse customer = (CustomerGetResponse) response;
            if (customer != null) {
                showDetails(customer);
            }
        }
    }

    /**
     * Rows without a value stay hidden. The picture opens full screen when tapped.
     */
    private void showDetails(CustomerGetResponse customer) {
        scrollView.setVisibility(View.VISIBLE);
        if (AppUtils.isNotEmpty(customer.getName())) {
            headerText.setText(customer.getName());
        }
        showRow(R.id.tv_name, customer.getName());
        showRow(R.id.tv_status, customer.getStatus());
        showRow(R.id.tv_mobile, customer.getMobile());
        showRow(R.id.tv_email, customer.getEmail());
        showRow(R.id.tv_address, customer.getAddress());
        ImageView picture = findViewById(R.id.iv_profile_pic);
        if (AppUtils.isNotEmpty(customer.getThumb())) {
            picture.setVisibility(View.VISIBLE);
            RequestCreator request = Picasso.with(activity).load(customer.getThumb());
            request.fit();
            request.centerCrop();
            request.transform(new RoundedBitmapTransformation(300, 1));
            request.into(picture);
            picture.setOnClickListener(v -> {
                Intent intent = new Intent(activity, ImageViewer.class);
                intent.putExtra("data", customer.getThumb());
                activity.startActivity(intent);
            });
        } else {
            picture.setVisibility(View.GONE);
        }
        // The tag fields are drawn read-only by the form renderer; a reload replaces them.
        LinearLayout tagsLayout = findViewById(R.id.ll_tags);
        tagsLayout.removeAllViews();
        tagsLayout.addView(new FormFieldRenderer(activity).buildViewWithoutKey(customer.getTagData(), false, null, null, null));
    }

    private void showRow(int viewId, String value) {
        TextView row = findViewById(viewId);
        if (AppUtils.isNotEmpty(value)) {
            row.setText(value);
            row.setVisibility(View.VISIBLE);
        } else {
            row.setVisibility(View.GONE);
        }
    }
}
