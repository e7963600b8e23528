/*
 * Shows a two-level filter picker: one spinner lists report types taken from the application's
 * report settings, and a second lists the sub-types of whichever type is picked. Each list starts
 * with a placeholder entry at index 0. Picking a type rebuilds the sub-type list and its adapter,
 * so indices in configTypes and subTypes line up with spinner positions. A type and sub-type
 * passed to the constructor are restored on open, the sub-type after a short delay. Apply maps
 * position 0 to null and hands the pair to the ReportListener, refusing only when both spinners
 * sit on the placeholder.
 */
package com.melromex.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.melromex.BaseActivity;
import com.melromex.commons.AppUtils;
import com.melromex.commons.TrackApplication;
import com.melromex.model.ReportConfig;
import com.melromex.model.ReportSubType;
import com.melromex.network.listener.ReportListener;
import com.melromex.trackwick.R;
import com.melromex.views.FontButton;
import com.melromex.views.ToastHelper;

import java.util.ArrayList;
import java.util.List;

public class ReportFilterDialog extends Dialog {
    private BaseActivity activity;
    private TrackApplication app;
    private ReportListener listener;
    /**
     * Type to preselect when the dialog opens; Apply overwrites it with the chosen type, or with
     * null when the placeholder is chosen.
     */
    private ReportConfig selectedConfig;
    private ReportSubType selectedSubType;

    /**
     * Backing list for the type spinner; index 0 is the placeholder added in onCreate, so real
     * types start at index 1.
     */
    private List<ReportConfig> configTypes = new ArrayList<>();
    /**
     * Sub-types of the currently selected type. It is rebuilt on every type selection with the
     * placeholder at index 0, and Apply reads spinner positions straight from it.
     */
    private List<ReportSubType> subTypes = new ArrayList<>();

    private ReportFilterAdapter subTypeAdapter;

    /**
     * The context must be a BaseActivity whose application is a TrackApplication, or the casts
     * throw ClassCastException.
     */
    public ReportFilterDialog(Context context, ReportListener listener, ReportConfig selectedConfig, ReportSubType selectedSubType) {
        super(context);
        // The no-title feature is requested here because window features must be requested before
        // onCreate sets the content view.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        activity = (BaseActivity) context;
        app = (TrackApplication) activity.getApplication();
        this.listener = listener;
        this.selectedConfig = selectedConfig;
        this.selectedSubType = selectedSubType;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_report_filter);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        Spinner spnSelectReport = (Spinner) findViewById(R.id.spn_type);
        Spinner spnReportDate = (Spinner) findViewById(R.id.spn_sub_type);

        Button btnApply = (FontButton) findViewById(R.id.btn_apply);
        // The config's isBg flag picks which header colour draws both spinner borders: the header
        // background colour when set, the slider colour otherwise.
        if (app.getConfig().getUi().isBg()) {
            spnSelectReport.setBackground(AppUtils.getBorderDrawable(app.getConfig().getUi().getColors().getHeader().getBg()));
            spnReportDate.setBackground(AppUtils.getBorderDrawable(app.getConfig().getUi().getColors().getHeader().getBg()));
        } else {
            spnSelectReport.setBackground(AppUtils.getBorderDrawable(app.getConfig().getUi().getColors().getHeader().getSlider()));
            spnReportDate.setBackground(AppUtils.getBorderDrawable(app.getConfig().getUi().getColors().getHeader().getSlider()));
        }

        configTypes.add(new ReportConfig("SELECT TYPE", "Select Type", null));
        // Real types are appended only when the settings hold a non-empty type list; otherwise the
        // spinner shows just the placeholder.
        if (app.getReportSettings() != null && app.getReportSettings().getType() != null && app.getReportSettings().getType().size() > 0)
            configTypes.addAll(app.getReportSettings().getType());

        findViewById(R.id.iv_dismiss).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ReportFilterDialog.this.dismiss();
            }
        });

        // The adapter gets a copy of configTypes, and configTypes is not changed afterwards, so
        // spinner position n is configTypes.get(n).
        ReportFilterAdapter adapterType = new ReportFilterAdapter(new ArrayList<Object>(configTypes), 0);
        spnSelectReport.setAdapter(adapterType);
        adapterType.notifyDataSetChanged();


        // Until a type is selected, the sub-type spinner holds only its placeholder.
        subTypes.add(new ReportSubType(null, "SELECT SUB TYPE", "Select Sub Type"));
        subTypeAdapter = new ReportFilterAdapter(new ArrayList<Object>(subTypes), 1);
        spnReportDate.setAdapter(subTypeAdapter);
        subTypeAdapter.notifyDataSetChanged();

        // Restores the earlier choice by matching keys; if no type's key equals selectedConfig's
        // key, the type spinner stays on the placeholder.
        if (selectedConfig != null && configTypes.size() > 0) {
            int pos = 0;
            for (ReportConfig reportConfig : configTypes) {
                if (selectedConfig.getKey().equals(reportConfig.getKey())) {
                    spnSelectReport.setSelection(pos);
                    // The sub-type search waits 200 ms, giving the type spinner's selection
                    // callback time to refill subTypes for the restored type; until that callback
                    // runs, subTypes holds only the placeholder.
                    new android.os.Handler().postDelayed(
                            new Runnable() {
                                public void run() {
                                    if (selectedSubType != null && subTypes.size() > 0) {
                                        int pos1 = 0;
                                        for (ReportSubType subType : subTypes) {
                                            if (selectedSubType.getKey().equals(subType.getKey())) {
                                                spnReportDate.setSelection(pos1);
                                                break;
                                            }
                                            pos1++;
                                        }
                                    }
                                }
                            }, 200);
                    break;
                }
                pos++;
            }
        }

        spnSelectReport.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {


            @Override
            public void onItemSelected(AdapterView<?> parent,
                                       View view, int position, long id) {

                ReportConfig selectedItem = (ReportConfig) parent.getItemAtPosition(position);
                // Resets the sub-type spinner to its placeholder and rebuilds its list, so a
                // sub-type chosen under the previous type cannot carry over.
                spnReportDate.setSelection(0);
                subTypes.clear();
                subTypes.add(new ReportSubType(null, "SELECT SUB TYPE", "Select Sub Type"));
                // A type whose sub-type list is null leaves only the placeholder entry.
                if (selectedItem != null && selectedItem.getSubType() != null) {
                    subTypes.addAll(selectedItem.getSubType());
                }
                // A new adapter over a fresh copy keeps spinner positions aligned with subTypes
                // after the clear and refill.
                subTypeAdapter = new ReportFilterAdapter(new ArrayList<Object>(subTypes), 1);
                spnReportDate.setAdapter(subTypeAdapter);
                subTypeAdapter.notifyDataSetChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });

        btnApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Position 0 is the placeholder and maps to null. For example, type at position 2
                // and sub-type at 0 gives configTypes.get(2) and a null sub-type, which is
                // accepted because one filter is set.
                if (spnSelectReport.getSelectedItemPosition() != 0 && configTypes.size() > 0)
                    selectedConfig = configTypes.get(spnSelectReport.getSelectedItemPosition());
                else
                    selectedConfig = null;

                if (spnReportDate.getSelectedItemPosition() != 0 && subTypes.size() > 0)
                    selectedSubType = subTypes.get(spnReportDate.getSelectedItemPosition());
                else
                    selectedSubType = null;

                // With both spinners on their placeholders, a toast asks for at least one filter
                // and the dialog stays open; it also stays open when no listener was given.
                if (spnSelectReport.getSelectedItemPosition() == 0 && spnReportDate.getSelectedItemPosition() == 0) {
                    ToastHelper.getInstance(activity).showWithDuration("Please select min one filter", Toast.LENGTH_SHORT);
                } else {
                    if (listener != null) {
                        listener.onReportSelected(selectedConfig, selectedSubType);
                        ReportFilterDialog.this.dismiss();
                    }
                }
            }
        });
    }


    /**
     * One adapter class serves both spinners: mode 0 reads items as ReportConfig and mode 1 as
     * ReportSubType, and any other mode leaves the row text empty.
     */
    public class ReportFilterAdapter extends BaseAdapter implements SpinnerAdapter {
        private List<Object> items;
        private int mode; // 0 ==>ReportConfig and 1==>subtypes

        public ReportFilterAdapter(List<Object> reportConfig, int mode) {
            this.items = reportConfig;
            this.mode = mode;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public View getDropDownView(int position,
                                    View convertView, ViewGroup parent) {

            // A new TextView is built on every call rather than reusing convertView, padded on all
            // four sides by the activity_vertical_margin dimension.
            TextView result = new TextView(activity);

            result.setPadding((int) activity.getResources().getDimension(R.dimen.activity_vertical_margin),
                    (int) activity.getResources().getDimension(R.dimen.activity_vertical_margin),
                    (int) activity.getResources().getDimension(R.dimen.activity_vertical_margin),
                    (int) activity.getResources().getDimension(R.dimen.activity_vertical_margin));
            result.setTextSize(15f);
            result.setGravity(Gravity.LEFT);
            if (mode == 0) {
                result.setText(((ReportConfig) getItem(position)).getName());
            } else if (mode == 1) {
                result.setText(((ReportSubType) getItem(position)).getName());
            }
            // The placeholder at position 0 is drawn in the hint colour, so it reads as a prompt
            // rather than a choice.
            if (position == 0) {
                result.setTextColor(activity.getResources().getColor(R.color.textHint));
            } else {
                result.setTextColor(Color.BLACK);
            }

            result.setBackgroundColor(activity.getResources().getColor(R.color.white));
            return result;

        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the item id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            TextView result = new TextView(activity);
            result.setGravity(Gravity.LEFT);
            result.setPadding((int) activity.getResources().getDimension(R.dimen.activity_vertical_margin),
                    (int) activity.getResources().getDimension(R.dimen.activity_vertical_margin),
                    (int) activity.getResources().getDimension(R.dimen.activity_vertical_margin),
                    (int) activity.getResources().getDimension(R.dimen.activity_vertical_margin));

            result.setTextSize(15f);
            // Only the closed spinner view gets the down-arrow drawable on its right; drop-down
            // rows omit it and get a white background instead.
            result.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.down_circuler_arrow, 0);

            if (mode == 0) {
                result.setText(((ReportConfig) getItem(position)).getName());
            } else if (mode == 1) {
                result.setText(((ReportSubType) getItem(position)).getName());
            }
            if (position == 0) {
                result.setTextColor(activity.getResources().getColor(R.color.textHint));
            } else {
                result.setTextColor(Color.BLACK);
            }
            return result;
        }
    }


}
