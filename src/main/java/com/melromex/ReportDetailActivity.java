/*
 * Shows one report as a table fetched by the id passed in the launching intent. onCreate sets up
 * the header and calls onProgress(0), which asks ApiCaller for the report details. onResponse
 * appends the returned columns and rows to the activity's lists and calls refreshViews, which
 * draws a header row plus one row of fixed-width cells per report row. The export button opens a
 * popup offering Excel or PDF. A choice stores exportType, then either exports at once when
 * storage permission is held, or requests permission with code 1 and resumes the export in
 * onRequestPermissionsResult. Finished exports save and open the file, dismiss the popup and close
 * the activity.
 */
package com.melromex;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.melromex.commons.AppUtils;
import com.melromex.commons.CommonUtils;
import com.melromex.commons.RequestInfo;
import com.melromex.commons.TrackApplication;
import com.melromex.model.ApiURL;
import com.melromex.model.ReportRow;
import com.melromex.model.ReportRowList;
import com.melromex.network.ApiCaller;
import com.melromex.network.listener.StatusListener;
import com.melromex.network.listener.UploadView;
import com.melromex.response.GenericResponse;
import com.melromex.response.ReportDetailsResponse;
import com.melromex.trackwick.R;
import com.melromex.views.FontTextView;
import com.melromex.views.ProgressHost;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("Registered")
public class ReportDetailActivity extends AppCompatActivity implements UploadView, ProgressHost {

    private String reportId = null;
    private ProgressBar progressBar;
    private TrackApplication app;
    private RelativeLayout errorLayout;
    private FontTextView errorMessage;
    private LinearLayout headerContainer;
    private LinearLayout bodyContainer;
    private TextView titleView;
    private String reportTitle;
    /**
     * Kept so the export callbacks can dismiss the popup once the file is handled.
     */
    private PopupWindow exportPopup;

    /**
     * Self reference used as the Context and as the listener passed to ApiCaller and AppUtils.
     */
    private ReportDetailActivity activity;
    /**
     * Header labels, in the order their cells are drawn left to right.
     */
    private List<String> columns = new ArrayList<String>();
    /**
     * Each inner list is one table row, and each ReportRowList in it is one cell, in column order.
     */
    private List<List<ReportRowList>> rows = new ArrayList<List<ReportRowList>>();
    /**
     * Set to "pdf" or "xls" by a popup tap and read again after a permission request, so the
     * chosen format survives that round trip.
     */
    private String exportType = null;

    /**
     * Picks one of three cases. With both columns and rows present, the whole table is redrawn.
     * With columns but no rows, only the header and a translated no-records message are shown.
     * With no columns, as in onResume before the details response arrives, nothing is drawn.
     */
    private void refreshViews() {

        if ((rows != null && rows.size() > 0)
                && (columns != null && columns.size() > 0)) {

            rebuild();

        } else if ((columns != null && columns.size() > 0)
                && (rows.size() == 0)) {

            buildHeader();
            errorLayout.setVisibility(View.VISIBLE);
            errorMessage.setText(AppUtils.translate(activity, getResources().getString(R.string.no_record_found)));

        }
    }

    /**
     * Clears the body and adds one horizontal LinearLayout per row. All cells share a single white
     * drawable with a 1px black stroke, so their borders form grid lines.
     */
    private void buildRows() {

        bodyContainer.removeAllViews();
        LayoutInflater layoutInflator = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        GradientDrawable gradientdrawable = new GradientDrawable();
        gradientdrawable.setColor(Color.WHITE);
        gradientdrawable.setCornerRadius(0);
        gradientdrawable.setStroke(1, 0xFF000000);
        if (rows.size() > 0) {


            // Row order and cell order follow the response lists directly; no sorting or column
            // matching is done.
            for (List<ReportRowList> reportRows : rows) {

                LinearLayout rowTableRow = new LinearLayout(getContext());
                rowTableRow.setOrientation(LinearLayout.HORIZONTAL);

                for (ReportRowList rowConstantList : reportRows) {

                    // A cell with no data gets a blank cell, so the rest of that row stays under
                    // the right headers.
                    if (rowConstantList.getData() != null && rowConstantList.getData().size() > 0) {

                        // Only the first ReportRow of a cell is displayed; any further entries are
                        // ignored.
                        ReportRow reportRow = rowConstantList.getData().get(0);

                        if (reportRow != null) {

                            TextView textView = (TextView) layoutInflator.inflate(R.layout.report_item, null);
                            textView.setMovementMethod(LinkMovementMethod.getInstance());
                            // Cells with a link are drawn in blue and open it in a browser via
                            // ACTION_VIEW when tapped; cells without one are black and their tap
                            // does nothing.
                            if (reportRow.getLink() != null) {

                                textView.setTextColor(Color.parseColor("#0000EE"));
                            } else {

                                textView.setTextColor(Color.BLACK);
                            }
                            textView.setText(reportRow.getValue());
                            textView.setBackgroundDrawable(gradientdrawable);
                            textView.setPadding(12, 20, 12, 20);
                            textView.setGravity(Gravity.CENTER);
                            // Equal min and max width fixes every cell at 300px, the same width
                            // buildHeader uses, which keeps body cells under their headers.
                            textView.setMinWidth(300);
                            textView.setMaxWidth(300);
                            textView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    if (reportRow.getLink() != null) {

                                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(reportRow.getLink()));
                                        startActivity(browserIntent);

                                    }
                                }
                            });
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.MATCH_PARENT);

                            rowTableRow.addView(textView, params);

                        } else {
                            addBlankCell(rowTableRow, layoutInflator, gradientdrawable);
                        }
                    } else {
                        addBlankCell(rowTableRow, layoutInflator, gradientdrawable);
                    }
                }
                // Set inside the loop, so the body only becomes visible when at least one row is
                // drawn.
                bodyContainer.setVisibility(View.VISIBLE);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);

                bodyContainer.addView(rowTableRow, params);

            }
        }

    }

    /**
     * Matches the filled cell's background, padding and 300px width so the column stays aligned.
     * It has no text colour or click handling.
     */
    private void addBlankCell(LinearLayout rowTableRow, LayoutInflater layoutInflator, GradientDrawable gradientdrawable) {

        TextView textView = (TextView) layoutInflator.inflate(R.layout.report_item, null);
        textView.setText("");
        textView.setBackgroundDrawable(gradientdrawable);
        textView.setPadding(12, 20, 12, 20);
        textView.setMinWidth(300);
        textView.setMaxWidth(300);
        rowTableRow.addView(textView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Redraws the header cells from columns. The fill colour comes from the app config: the header
     * bg colour when isBg is true, otherwise the slider colour. Both gradient stops use that
     * colour, so the fill is flat, and a white 1px stroke separates the cells.
     */
    private void buildHeader() {

        headerContainer.removeAllViews();
        headerContainer.setVisibility(View.VISIBLE);
        // Color.parseColor throws IllegalArgumentException if the configured colour string cannot
        // be parsed.
        String headerBg = (app.getAppConfig().getUi().isBg()) ? app.getAppConfig().getUi().getColors().getHeader().getBg() : app.getAppConfig().getUi().getColors().getHeader().getSlider();
        GradientDrawable gradientdrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{Color.parseColor(headerBg), Color.parseColor(headerBg)});
        gradientdrawable.setCornerRadius(0);
        gradientdrawable.setStroke(1, 0xFFFFFFFF);
        if (columns.size() > 0) {

            LayoutInflater layoutInflator = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            int i = 0;
            for (String columnName : columns) {

                TextView textView = (TextView) layoutInflator.inflate(R.layout.report_item, null);
                textView.setTextColor(Color.WHITE);
                textView.setBackground(gradientdrawable);
                textView.setText(columnName);
                // Each header cell is tagged with its zero-based column index, e.g. the third
                // column gets 2.
                textView.setTag(new Integer(i));
                textView.setPadding(12, 20, 12, 20);
                textView.setMinWidth(300);
                textView.setMaxWidth(300);
                textView.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);

                headerContainer.addView(textView, params);
                i++;

            }

        }
    }

    /**
     * Header first, then body; both clear their containers first, so calling this again does not
     * duplicate cells.
     */
    private void rebuild() {

        buildHeader();
        buildRows();

    }

    @Override
    public Context getContext() {
        return activity;
    }

    /**
     * Only type 0 starts a request. The same value goes to ApiCaller as the request id, which is
     * why onResponse handles requestId 0 as the details response. The progress bar shown here is
     * hidden again in onResponse.
     */
    @Override
    public void onProgress(int type) {

        if (type == 0) {

            progressBar.setVisibility(View.VISIBLE);

            ApiCaller.getInstance().getReportDetails(activity, app.getEmployee(), reportId, type);

        }

    }

    @Override
    public void onStart2() {

    }

    @Override
    public void onStop2() {

    }

    @Override
    public void onRetry(int type) {

    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void retry() {

    }

    @Override
    public boolean isLoggedIn() {
        // True only when an employee is set and the app reports an active session.
        return !(app.getEmployee() == null || !app.isSessionActive());
    }

    @Override
    public void onLogout() {

    }

    /**
     * Request code 1 is the storage request made by showExportMenu. The flag starts true only when
     * results are present, so an empty result array, as from a cancelled request, exports nothing.
     * The first denied permission shows the settings dialog and stops the export.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1: {
                boolean flag = grantResults.length > 0;
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        showPermissionDialog(AppUtils
                                .translate(activity,
                                        getResources().getString(
                                                R.string.open_settings)));
                        flag = false;
                        break;
                    }
                }

                if (flag) {

                    // The export endpoint is looked up from the app config by its key, the same
                    // lookup showExportMenu does.
                    ApiURL apiURL = ((TrackApplication) activity.getContext().getApplicationContext()).getAppConfig().getUrls().get("manager/report/detail/export");

                    // Repeats the export from showExportMenu, using the exportType stored before
                    // permission was requested.
                    AppUtils.exportReport(activity, app.getEmployee(), reportId, exportType, activity, new StatusListener() {
                        @Override
                        public void onStatusChanged(boolean isSuccess, String link) {

                            CommonUtils.saveAndOpenFile(isSuccess, link, exportType, activity);
                            exportPopup.dismiss();
                            // The activity closes after the callback whether or not the export
                            // succeeded.
                            activity.finish();

                        }
                    }, apiURL);

                }
            }
        }
    }

    /**
     * Reads the "id" and "title" extras before any views are touched, since the title text and the
     * details request both depend on them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        activity = this;
        reportId = getIntent().getStringExtra("id");
        reportTitle = getIntent().getStringExtra("title");
        app = (TrackApplication) getApplication();
        setContentView(R.layout.dialog_report_details);
        ImageView backBtn = (ImageView) findViewById(R.id.iv_back_btn);
        backBtn.setVisibility(View.VISIBLE);
        // The back, home and export icons are all tinted with the header slider colour, and the
        // header background gets the bg colour.
        backBtn.setColorFilter(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getSlider()));
        // The home button is hidden on this screen, although it is still tinted below.
        findViewById(R.id.btnHome).setVisibility(View.GONE);
        progressBar = (ProgressBar) findViewById(R.id.pb_loader);
        errorLayout = (RelativeLayout) findViewById(R.id.error_layout);
        errorMessage = (FontTextView) findViewById(R.id.error_message);
        headerContainer = (LinearLayout) findViewById(R.id.tb_header);
        bodyContainer = (LinearLayout) findViewById(R.id.tb_body);
        View headerView = findViewById(R.id.header_layout);
        ImageView home_btn = (ImageView) findViewById(R.id.btnHome);
        home_btn.setColorFilter(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getSlider()));
        AppUtils.applyBackgroundColor(app.getAppConfig().getUi().getColors().getHeader().getBg(), headerView);
        titleView = (TextView) findViewById(R.id.title);
        ImageView exportBtn = (ImageView) findViewById(R.id.iv_settings);
        exportBtn.setVisibility(View.VISIBLE);
        exportBtn.setColorFilter(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getSlider()));

        // A non-empty title is appended in brackets, e.g. title "Sales" gives the translated
        // report label followed by " ( Sales ) ".
        if (reportTitle != null && reportTitle.length() > 0) {

            titleView.setText(AppUtils.translate(activity, getResources().getString(R.string.report_details)) + " ( " + reportTitle + " ) ");

        } else {

            titleView.setText(AppUtils.translate(activity, getResources().getString(R.string.report_details)));

        }

        AppUtils.applyTextColor(app.getAppConfig().getUi().getColors().getHeader().getTitle(), titleView);

        // Tapping the header logo behaves like the back button.
        findViewById(R.id.header_home_logo)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });


        // Starts the details request once the views are found, since the response handler uses the
        // progress bar and title view.
        onProgress(0);

        exportBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showExportMenu(exportBtn);
            }
        });


    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConig) {
        super.onConfigurationChanged(newConig);
        // Redraws from the stored lists without a new request.
        refreshViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws from the stored lists on each resume; before data has arrived this draws
        // nothing.
        refreshViews();

    }

    /**
     * Builds a dropdown with the translated Excel and PDF labels, sized to the longest label. Any
     * popup already showing is dismissed first, which also runs that popup's dismiss listener and
     * redraws the table.
     */
    private void showExportMenu(View view) {

        List<String> menuList = new ArrayList<>();
        menuList.add(AppUtils.translate(activity, getResources().getString(R.string.rp_exp_excel)));
        menuList.add(AppUtils.translate(activity, getResources().getString(R.string.rp_exp_pdf)));

        LayoutInflater inflater = LayoutInflater.from(activity);
        final View v = inflater.inflate(R.layout.report_export_view, null);
        LinearLayout linearlayout = (LinearLayout) v.findViewById(R.id.ll_pop_up);
        if (exportPopup != null) {
            if (exportPopup.isShowing()) {
                exportPopup.dismiss();
                exportPopup = null;
            }
        }
        String longest = "";
        for (final String menuText : menuList) {
            if (menuText.length() > longest.length())
                longest = menuText;
        }
        // Size the popup after the widest menu entry
        final FontTextView tempTextView = new FontTextView(activity);
        tempTextView.setTextSize(13);
        tempTextView.setPadding(10, 10, 10, 10);
        tempTextView.setText(longest);
        // measure(0, 0) measures with unspecified constraints, giving the text's natural width.
        // The popup is that width plus 140px: a label measuring 200px gives a 340px popup.
        tempTextView.measure(0, 0);
        int width = tempTextView.getMeasuredWidth() + 100;
        exportPopup = new PopupWindow(v, width + 40, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The popup gets a background and is made outside-touchable and focusable, so touching
        // outside it or pressing back closes it.
        exportPopup.setBackgroundDrawable(new BitmapDrawable());
        exportPopup.setOutsideTouchable(true);
        exportPopup.setFocusable(true);

        // The popup is shown before its items are added; the items are added to the layout already
        // inside it.
        exportPopup.showAsDropDown(view, 0, 0);

        for (final String menuText : menuList) {

            final View menuItem = LayoutInflater.from(activity).inflate(R.layout.report_export_item, null);
            final FontTextView itemTitle = (FontTextView) menuItem.findViewById(R.id.tv_menu_title);
            itemTitle.setText(menuText);
            itemTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The tapped text is compared with the translated menu labels. If it matches
                    // neither, exportType keeps its previous value.
                    if (menuText.equals(AppUtils.translate(activity, getResources().getString(R.string.rp_exp_pdf)))) {
                        exportType = "pdf";
                    } else if (menuText.equals(AppUtils.translate(activity, getResources().getString(R.string.rp_exp_excel)))) {
                        exportType = "xls";
                    }

                    // With storage permission the export runs now; otherwise permission is
                    // requested with code 1 and onRequestPermissionsResult continues the export.
                    if (CommonUtils.hasStoragePermission(activity)) {

                        ApiURL apiURL = ((TrackApplication) activity.getContext().getApplicationContext()).getAppConfig().getUrls().get("manager/report/detail/export");

                        AppUtils.exportReport(activity, app.getEmployee(), reportId, exportType, activity, new StatusListener() {
                            @Override
                            public void onStatusChanged(boolean isSuccess, String link) {

                                CommonUtils.saveAndOpenFile(isSuccess, link, exportType, activity);
                                exportPopup.dismiss();
                                activity.finish();

                            }
                        }, apiURL);

                    } else {
                        ActivityCompat.requestPermissions(
                                activity,
                                CommonUtils.getStoragePermissions(), 1);
                    }


                }
            });


            linearlayout.addView(menuItem);

        }

        // Every dismissal, from an outside touch or from the export callback, redraws the table
        // from the stored lists.
        exportPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {

                refreshViews();
            }
        });


    }

    /**
     * Yes opens this app's details screen in system settings so the user can grant the permission
     * there; Cancel only closes the dialog.
     */
    private void showPermissionDialog(String message) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder
                .setMessage(message)
                .setPositiveButton(
                        AppUtils.translate(this,
                                getResources().getString(R.string.yes)),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(uri);
                                startActivity(intent);
                            }
                        })
                .setNegativeButton(
                        AppUtils.translate(this,
                                getResources().getString(R.string.cncl)),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    @Override
    public void onResponse(GenericResponse genericResponse, RequestInfo requestInfo, int requestId) {

        // Hidden before validation, so the spinner stops even when the response is rejected.
        progressBar.setVisibility(View.GONE);
        if (AppUtils.isValidResponse(this,
                requestInfo, genericResponse, activity, requestId)) {

            if (requestId == 0) {

                ReportDetailsResponse response = (ReportDetailsResponse) genericResponse;
                // Columns and rows are appended, not replaced, so the lists hold one response's
                // data only because the request is made once, from onCreate.
                columns.addAll(response.getColumns());
                // The server title replaces the one from the intent extra.
                reportTitle = response.getTitle();

                titleView.setText(AppUtils.translate(activity, getResources().getString(R.string.report_details)) + " ( " + reportTitle + " ) ");

                rows.addAll(response.getRows());
                refreshViews();

            }

        }
    }
}
