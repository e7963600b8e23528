/*
 * Shows a full-screen dialog with the attendance details of one date for the current employee,
 * split into a punch-in section and a punch-out section. The constructor sets up the window, and
 * onCreate binds the views and colours the header from the app's UI config. onCreate then calls
 * onProgress(0), which shows the loader and requests the data. onResponse hides the loader and
 * fills each section from the response, hiding any row whose value is missing. Taps on an image
 * open ImageViewer, and taps on a location row go through openMap to a map app.
 */
package com.melromex.dialog;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.melromex.commons.AppUtils;
import com.melromex.commons.RequestInfo;
import com.melromex.commons.TrackApplication;
import com.melromex.network.ApiCaller;
import com.melromex.network.listener.UploadView;
import com.melromex.response.AttendanceDetail;
import com.melromex.response.AttendanceDetailResponse;
import com.melromex.response.GenericResponse;
import com.melromex.trackwick.R;
import com.melromex.views.FontTextView;

import java.util.Locale;
import java.util.Map;

public class AttendanceDetailDialog extends FullScreenDialog implements View.OnClickListener, UploadView {
    private TrackApplication app;
    private AttendanceDetailDialog self;
    private LinearLayout  keyValueOutLayout;
    private LinearLayout  timeInLayout;
    private LinearLayout  addressInLayout;
    private LinearLayout timeOutLayout;
    private LinearLayout addressOutLayout;
    private LinearLayout imageInLayout;
    private LinearLayout imageOutLayout;
    private LinearLayout keyValueInLayout;
    private LinearLayout geoInLayout;
    private LinearLayout geoOutLayout;
    private ProgressBar loader;
    private Context context;
    private FontTextView dateText;
    private FontTextView punchInTime, punchInAddress;
    private FontTextView punchOutTime, punchOutAddress;
    private ImageView punchInImage;
    private ImageView punchOutImage;
    private String date;

    public AttendanceDetailDialog(Context context, String date) {
        super(context, R.style.full_screen_without_status_bar);
        // -1 is MATCH_PARENT, so the dialog window fills the screen in both directions.
        getWindow().setLayout(-1, -1);
        AppUtils.setupDialog(this);
        self = this;
        this.date = date;
        this.context = context;
        // requestFeature has to run before any content is set, which is why it is here and not in
        // onCreate after setContentView.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // The application context must be a TrackApplication or this cast throws
        // ClassCastException; the employee and UI config used later come from it.
        app = (TrackApplication)context.getApplicationContext();
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            default:
                return;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_attendance_details);
        punchInTime = findViewById(R.id.tv_punch_in_time);
        punchInAddress = findViewById(R.id.tv_address_punch_in);
        punchOutTime = findViewById(R.id.tv_punch_out_time);
        punchOutAddress = findViewById(R.id.tv_address_punch_out);
        punchInImage = findViewById(R.id.iv_punch_in);
        keyValueInLayout = findViewById(R.id.ll_reff_keyvalue_in);
        punchOutImage = findViewById(R.id.iv_punch_out);
        loader = findViewById(R.id.pb_loader);
        ImageView homeButton =(ImageView) findViewById(R.id.btnHome);
        View headerLayout = findViewById(R.id.header_layout);
        keyValueOutLayout = findViewById(R.id.ll_reff_keyvalue_out);
        TextView titleView = findViewById(R.id.tv_header_title);
        timeInLayout = findViewById(R.id.ll_reff_time_in);
        addressInLayout = findViewById(R.id.ll_reff_address_in);
        imageInLayout = findViewById(R.id.ll_reff_image_in);
        imageOutLayout = findViewById(R.id.ll_reff_image_out);
        dateText = findViewById(R.id.tv_reff_date);
        geoOutLayout = findViewById(R.id.ll_reff_geo_out);
        geoInLayout = findViewById(R.id.ll_reff_geo_in);
        addressOutLayout = findViewById(R.id.ll_reff_address_out);
        timeOutLayout = findViewById(R.id.ll_reff_time_out);
        // The title joins two localized strings with a space, for example "Attendance" and
        // "Details" into "Attendance Details".
        titleView.setText(AppUtils.localize(context, context.getResources().getString(R.string.attendance)) + " " + AppUtils.localize(context, context.getResources().getString(R.string.details)));
        homeButton.setOnClickListener(view -> self.dismiss());
        // The isBg flag swaps the two header colours: when true the header takes the bg colour and
        // the icon and title take the slider colour, otherwise the other way round.
        // Color.parseColor throws IllegalArgumentException if a config string is not a valid
        // colour.
        if(app.getConfig().getUi().isBg()) {
            homeButton.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            AppUtils.applyBackground(app.getConfig().getUi().getColors().getHeader().getBg(), headerLayout);
            AppUtils.applyTextColor(app.getConfig().getUi().getColors().getHeader().getSlider(), titleView);
        }else{
            homeButton.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            AppUtils.applyBackground(app.getConfig().getUi().getColors().getHeader().getSlider(), headerLayout);
            AppUtils.applyTextColor(app.getConfig().getUi().getColors().getHeader().getBg(), titleView);
        }
        // This runs last because onProgress needs the loader view, and onResponse needs every
        // field bound above.
        onProgress(0);
    }


    @Override
    public void onStart2() {

    }

    @Override
    public void onStop2() {

    }




    @Override
    public void onProgress(int requestFlag) {
        // Flag 0 is the only request this dialog issues, and onResponse only handles that same
        // flag.
        if (requestFlag == 0) {
            loader.setVisibility(View.VISIBLE);
            ApiCaller.getInstance().getAttendance(self, date, app.getEmployee(), requestFlag);
        }
    }

    @Override
    public void onResponse(GenericResponse genericResponse, RequestInfo requestInfo, int requestFlag) {
        // The loader is hidden before the response is checked, so it also goes away when the
        // request fails.
        loader.setVisibility(View.GONE);
        if (requestFlag == 0) {
            // Nothing is filled in unless AppUtils.checkResponse accepts the response. In that
            // case every row keeps the visibility set in the layout.
            if (AppUtils.checkResponse(self, this, requestInfo, genericResponse, null, false, requestFlag)) {
                AttendanceDetailResponse attendanceDetailResponse = (AttendanceDetailResponse) genericResponse;
                if (attendanceDetailResponse != null) {
                    AttendanceDetail punchInDetail = attendanceDetailResponse.getIn();
                    if (punchInDetail != null) {
                        // Key-value rows are only added for a non-null, non-empty map.
                        // addKeyValues appends to what the layout already holds.
                        if (punchInDetail.getKeyValue() != null && !punchInDetail.getKeyValue().isEmpty()) {
                            addKeyValues(keyValueInLayout, punchInDetail.getKeyValue());
                        }
                        if (punchInDetail.getTime() != null){
                            timeInLayout.setVisibility(View.VISIBLE);
                            punchInTime.setText(punchInDetail.getTime());
                        }else{
                            timeInLayout.setVisibility(View.GONE);
                        }
                        if (punchInDetail.getAddress() != null){
                            addressInLayout.setVisibility(View.VISIBLE);
                            punchInAddress.setText(punchInDetail.getAddress());
                        }else{
                            addressInLayout.setVisibility(View.GONE);
                        }
                        // Both coordinates must be non-null and non-zero for the map row to show.
                        // For example, lat 12.9 with lng 0.0 hides it. The != 0.0 tests unbox the
                        // Double values, which is safe only because the null checks come first.
                        if ((punchInDetail.getLat() != null && punchInDetail.getLat() != 0.0)
                                && (punchInDetail.getLng() != null && punchInDetail.getLng() != 0.0)){
                            geoInLayout.setVisibility(View.VISIBLE);
                            // The lambda captures punchInDetail, so a later tap uses the
                            // coordinates from this response.
                            geoInLayout.setOnClickListener(view -> openMap(punchInDetail.getLat(), punchInDetail.getLng()));
                        }else{
                            geoInLayout.setVisibility(View.GONE);
                        }
                        if (punchInDetail.getImage() != null){
                            imageInLayout.setVisibility(View.VISIBLE);
                            // The image string is handed to Picasso as the load source, and the
                            // same string is passed on to ImageViewer when the image is tapped.
                            RequestCreator creator = Picasso.with(context).load(punchInDetail.getImage());
                            // fit() scales the image to the view's size before it is loaded
                            // into the view.
                            creator.fit();
                            creator.into(punchInImage);
                            punchInImage.setOnClickListener(view -> {
                                Intent intent = new Intent(context, ImageViewer.class);
                                // ImageViewer receives the image string under the extra key
                                // "data".
                                intent.putExtra("data", punchInDetail.getImage());
                                context.startActivity(intent);
                            });
                        }else{
                            imageInLayout.setVisibility(View.GONE);
                        }
                    }
                    // The punch-out section applies the same rules as punch-in, but it also has a
                    // branch for when there is no punch-out record.
                    AttendanceDetail punchOutDetail = attendanceDetailResponse.getOut();
                    if (punchOutDetail != null) {
                        if (punchOutDetail.getKeyValue() != null && !punchOutDetail.getKeyValue().isEmpty()) {
                            addKeyValues(keyValueOutLayout, punchOutDetail.getKeyValue());
                        }
                        if (punchOutDetail.getTime() != null){
                            timeOutLayout.setVisibility(View.VISIBLE);
                            punchOutTime.setText(punchOutDetail.getTime());
                        }else{
                            timeOutLayout.setVisibility(View.GONE);
                        }
                        if (punchOutDetail.getAddress() != null){
                            addressOutLayout.setVisibility(View.VISIBLE);
                            punchOutAddress.setText(punchOutDetail.getAddress());
                        }else{
                            addressOutLayout.setVisibility(View.GONE);
                        }
                        if ((punchOutDetail.getLat() != null && punchOutDetail.getLat() != 0.0)
                                && (punchOutDetail.getLng() != null && punchOutDetail.getLng() != 0.0)){
                            geoOutLayout.setVisibility(View.VISIBLE);
                            geoOutLayout.setOnClickListener(view -> openMap(punchOutDetail.getLat(), punchOutDetail.getLng()));
                        }else{
                            geoOutLayout.setVisibility(View.GONE);
                        }
                        if (punchOutDetail.getImage() != null){
                            imageOutLayout.setVisibility(View.VISIBLE);
                            RequestCreator creator = Picasso.with(context).load(punchOutDetail.getImage());
                            creator.fit();
                            creator.into(punchOutImage);
                            punchOutImage.setOnClickListener(view -> {
                                Intent intent = new Intent(context, ImageViewer.class);
                                intent.putExtra("data", punchOutDetail.getImage());
                                context.startActivity(intent);
                            });
                        }else{
                            imageOutLayout.setVisibility(View.GONE);
                        }
                    }else{
                        // With no punch-out, the time row is reused to show the localized "not
                        // punched out" text, and the date text, address and image rows are hidden.
                        // The geo and key-value rows are left as the layout defines them.
                        timeOutLayout.setVisibility(View.VISIBLE);
                        dateText.setVisibility(View.GONE);
                        punchOutTime.setText(AppUtils.localize(context, context.getResources().getString(R.string.not_punched_out)));
                        addressOutLayout.setVisibility(View.GONE);
                        imageOutLayout.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    @Override
    public void onRetry(int requestFlag) {

    }

    @Override
    public boolean isReady() {
        // Requests count as ready only while the dialog is on screen.
        return self.isShowing();
    }

    /**
     * Inflates one key/value row per map entry and appends it, in the map's iteration order.
     * Inflating with a null parent means the row's root layout parameters are not resolved against
     * the target layout.
     */
    private void addKeyValues(LinearLayout linearLayout, Map<String, String> keyValueMap) {
        for (Map.Entry<String, String> entry : keyValueMap.entrySet()) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_key_value_attendance, null);
            FontTextView key = view.findViewById(R.id.tv_key);
            FontTextView value = view.findViewById(R.id.tv_value);
            key.setText(entry.getKey());
            value.setText(entry.getValue());
            linearLayout.addView(view);
        }
    }

    private void openMap(double latitude, double longitude) {
        // Locale.ENGLISH keeps '.' as the decimal separator whatever the device locale is. %f
        // gives six decimals, so (12.5, 77.25) becomes "geo:?q=12.500000,77.250000". If no
        // installed app handles the geo URI, startActivity throws ActivityNotFoundException.
        String query = String.format(Locale.ENGLISH, "geo:?q=%f,%f", latitude, longitude);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(query));
        context.startActivity(intent);
    }
}
