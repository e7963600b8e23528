/*
 * Builds a filter dialog from a list of GenericFilter definitions and reports the user's choices
 * to a FilterApplyListener as a map keyed by each filter's stSort. Each filter gets one input row,
 * chosen by its search type, value type, extra option list and URL. show creates the dialog, and
 * buildFilterViews fills viewsByKey, spinnersByKey and valuesByKey. The date, range and sub-filter
 * pickers call back into this same instance; those callbacks find the row by key and update
 * valuesByKey. On Apply, collectFilters writes the chosen operation and value back into each
 * filter's own GenericSubFilter before handing the map to the listener.
 */
package com.melromex.helper;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.melromex.BaseActivity;
import com.melromex.adapter.BasicSpinnerAdapter;
import com.melromex.adapter.ConfigurableSpinnerAdapter;
import com.melromex.callbacks.DateSetCallback;
import com.melromex.commons.AppUtils;
import com.melromex.model.DateRangeLong;
import com.melromex.model.GenericFilter;
import com.melromex.model.GenericSubFilter;
import com.melromex.model.KeyValue;
import com.melromex.network.listener.FilterApplyListener;
import com.melromex.network.listener.RangeListener;
import com.melromex.network.listener.SubFilterListener;
import com.melromex.trackwick.R;
import com.melromex.views.FontEditTextView;
import com.melromex.views.FontTextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apmem.tools.layouts.FlowLayout;

/**
 * One instance serves as the callback for every picker it opens, so a picker result only needs the
 * filter key to reach the right row.
 */
public class GenericFilterDialog implements RangeListener, DateSetCallback, SubFilterListener {
    /**
     * Holds each filter's inflated row, looked up later by the picker callbacks to reach its date
     * label, tag area or single-value label; emptied and refilled on every build.
     */
    private Map<String, View> viewsByKey = new HashMap<>();
    /**
     * Held by reference, not copied: Apply and the "+" handlers write into the GenericSubFilter of
     * each entry, so the caller's objects carry the results.
     */
    private List<GenericFilter> filters;
    private Context context;
    private Dialog dialog;
    private FilterApplyListener listener;
    /**
     * Passed as the callback from inside anonymous listeners, where this would refer to the
     * listener object instead.
     */
    private GenericFilterDialog self;
    /**
     * Set by Clear and consumed and reset by the next Apply.
     */
    private boolean cleared;
    // Input state per filter key: an input view, a selected value, a value list or a date range
    private Map<String, Object> valuesByKey = new HashMap<>();
    /**
     * Operation spinner per filter key; a filter whose operation list is null or empty gets no
     * entry, which collectFilters uses to skip setting its operation.
     */
    private Map<String, Spinner> spinnersByKey = new HashMap<>();
    /**
     * Picks the full-screen dialog style in show; it starts false.
     */
    private boolean fullScreen = false;

    /**
     * The constructor only stores references; nothing is built until show is called.
     */
    public GenericFilterDialog(Context context, List<GenericFilter> filters) {
        this.context = context;
        this.filters = filters;
        this.self = this;
    }

    /**
     * Must run after setContentView, since every view is looked up in the dialog's layout.
     */
    private void setupButtons() {
        ImageView ivDismiss = (ImageView) dialog.findViewById(R.id.iv_dismiss);
        ivDismiss.setColorFilter(Color.BLACK);
        ivDismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing here neither collects values nor notifies the listener.
                dialog.dismiss();
            }
        });

        dialog.findViewById(R.id.tv_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The filter objects keep their old values until Apply sees this flag.
                cleared = true;
                // Rebuilding with an empty map shows every row blank. The "+" handlers created by
                // that build capture this empty map, so their seeding falls back to valuesByKey
                // only.
                Map<String, GenericSubFilter> map = new HashMap<>();
                buildFilterViews(map);
            }
        });
        dialog.findViewById(R.id.tv_apply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After Clear the values the filters held before are dropped, so collectFilters
                // sends only what was entered since.
                if (cleared) {
                    cleared = false;
                    for (GenericFilter genericFilter : filters) {
                        if (genericFilter.getFilter() != null) {
                            genericFilter.getFilter().setValueS(null);
                            genericFilter.getFilter().setMultipleData(null);
                            genericFilter.getFilter().setDateRangeLong(null);
                        }
                    }
                }
                // With no listener set, nothing is collected and the dialog stays open, even
                // though the cleared flag was already reset above.
                if (listener != null) {
                    listener.onFiltersApplied(collectFilters());
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * The listener is stored before the empty check, so a call with no filters still replaces it.
     * genericSubFilters holds the values to prefill, keyed by stSort; it is read with get for
     * every filter, so it must not be null.
     */
    public void show(FilterApplyListener listener, Map<String, GenericSubFilter> genericSubFilters) {
        this.listener = listener;
        if (filters == null || filters.isEmpty()) {
            return;
        }
        // A dialog that is already showing is left as it is; only the listener is replaced and the
        // rows are not rebuilt.
        if (dialog == null || !dialog.isShowing()) {
            if (fullScreen) {
                dialog = new Dialog(context, R.style.full_screen_dialog);
            } else {
                dialog = new Dialog(context);
            }
            // The title feature has to be requested before setContentView, or the window rejects
            // it.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_generic_filter);

            // Copying the current attributes keeps the window's other settings and only widens it
            // to fill the screen in both directions.
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            Window window = dialog.getWindow();
            lp.copyFrom(window.getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(lp);

            // The buttons and rows are bound after show, and each later show on a closed dialog
            // builds a new Dialog with fresh listeners.
            dialog.show();
            setupButtons();
            buildFilterViews(genericSubFilters);
        }
    }

    /**
     * All three maps are cleared first so no entry from an earlier build survives. Branches are
     * tried in order: STRING with MULTIPLE value type, STRING with an extra option list, STRING
     * with a URL, plain STRING, DATE, then NUMBER; any other search type gets no row. Two filters
     * with the same stSort both get rows, but the later one overwrites the earlier one's map
     * entries.
     */
    private void buildFilterViews(Map<String, GenericSubFilter> genericSubFilters) {
        viewsByKey.clear();
        spinnersByKey.clear();
        valuesByKey.clear();
        final LinearLayout llFilterView = (LinearLayout) dialog.findViewById(R.id.ll_filter_view);
        llFilterView.removeAllViews();
        for (final GenericFilter genericFilter : filters) {
            if (genericFilter.getFilter() != null) {
                // getSearchType is compared with equals on the left, so it must be non-null for
                // every filter whose getFilter is set.
                if (genericFilter.getFilter().getSearchType().equals("STRING")) {
                    if (genericFilter.getFilter().getValueType() != null && genericFilter.getFilter().getValueType().equals("MULTIPLE")) {
                        View v = LayoutInflater.from(context).inflate(R.layout.filter_multiple_selection_view, null);
                        TextView tvFilterHeading = (FontTextView) v.findViewById(R.id.tv_multi_select_heading);
                        ImageView ivAdd = (ImageView) v.findViewById(R.id.iv_add);
                        final FlowLayout flowLayout = (FlowLayout) v.findViewById(R.id.flow_layout);

                        tvFilterHeading.setText(genericFilter.getFilter().getName());
                        final Spinner spinner = (Spinner) v.findViewById(R.id.spn_operation);
                        viewsByKey.put(genericFilter.getFilter().getStSort(), v);
                        // bindSpinner preselects the operation saved in the passed-in sub-filter
                        // for this key, if there is one.
                        bindSpinner(genericFilter.getFilter().getOperation(), spinner, genericFilter.getFilter().getStSort(), genericSubFilters.get(genericFilter.getFilter().getStSort()));

                        ivAdd.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The chosen filter object itself is handed on with its
                                // multipleData replaced, so this click already writes into the
                                // caller's GenericSubFilter.
                                GenericSubFilter populatedFilter = null;
                                // Values picked in this session, which start as the passed-in
                                // ones, take precedence over the sub-filters passed in to show
                                // when seeding the selection screen.
                                if (valuesByKey.get(genericFilter.getFilter().getStSort()) != null && !((List<KeyValue>) valuesByKey.get(genericFilter.getFilter().getStSort())).isEmpty()) {
                                    populatedFilter = genericFilter.getFilter();
                                    populatedFilter.setMultipleData((List<KeyValue>) valuesByKey.get(genericFilter.getFilter().getStSort()));
                                } else if (genericSubFilters.get(genericFilter.getFilter().getStSort()) != null && genericSubFilters.get(genericFilter.getFilter().getStSort()).getMultipleData() != null && !genericSubFilters.get(genericFilter.getFilter().getStSort()).getMultipleData().isEmpty()) {
                                    populatedFilter = genericFilter.getFilter();
                                    populatedFilter.setMultipleData(genericSubFilters.get(genericFilter.getFilter().getStSort()).getMultipleData());
                                }
                                // The sub-filter screen is opened only when the context is a
                                // BaseActivity; its result returns through onSubFilterSelected.
                                if (context instanceof BaseActivity) {
                                    ((BaseActivity) context).showSubFilterDialog(genericFilter.getFilter(), populatedFilter, self);
                                }
                            }
                        });
                        // The tag list starts as the passed-in multipleData list itself; removing
                        // a tag in bindTagList edits that list in place.
                        List<KeyValue> values = null;
                        if (genericSubFilters.get(genericFilter.getFilter().getStSort()) != null) {
                            values = genericSubFilters.get(genericFilter.getFilter().getStSort()).getMultipleData();
                        }
                        valuesByKey.put(genericFilter.getFilter().getStSort(), values);
                        bindTagList(values, flowLayout, genericFilter.getFilter());
                        llFilterView.addView(v);
                    } else if (!(genericFilter.getFilter().getAdditionalList() == null || genericFilter.getFilter().getAdditionalList().isEmpty())) {
                        View v = LayoutInflater.from(context).inflate(R.layout.filter_spinner_view, null);
                        TextView tvFilterHeading = (FontTextView) v.findViewById(R.id.tv_spinner_heading);
                        final Spinner spinner = (Spinner) v.findViewById(R.id.spinner);
                        final Spinner spOperation = (Spinner) v.findViewById(R.id.spn_operation);

                        tvFilterHeading.setText(genericFilter.getFilter().getName());
                        // The option list is copied so the "Select ..." placeholder can be put at
                        // index 0 without changing the filter's additionalList.
                        List<KeyValue> strings = new ArrayList<>(genericFilter.getFilter().getAdditionalList());
                        KeyValue keyValue = new KeyValue("Select " + genericFilter.getFilter().getName(), "Select " + genericFilter.getFilter().getName());
                        strings.add(0, keyValue);
                        BasicSpinnerAdapter adapter = new BasicSpinnerAdapter(new ArrayList<>(strings), context, 5, false, 13, 3);
                        spinner.setAdapter(adapter);
                        adapter.notifyDataSetChanged();
                        viewsByKey.put(genericFilter.getFilter().getStSort(), v);
                        bindSpinner(genericFilter.getFilter().getOperation(), spOperation, genericFilter.getFilter().getStSort(), genericSubFilters.get(genericFilter.getFilter().getStSort()));
                        // The loop walks the list that includes the placeholder, so i equals the
                        // spinner position. For example, with additionalList [A, B] the list is
                        // [Select, A, B], and a saved key matching B selects position 2. If
                        // several keys match, the last one wins; if none match, position 0 stays.
                        if (genericSubFilters.get(genericFilter.getFilter().getStSort()) != null && genericSubFilters.get(genericFilter.getFilter().getStSort()).getValueS() != null) {
                            int i = 0;
                            for (KeyValue kv : strings) {
                                if (genericSubFilters.get(genericFilter.getFilter().getStSort()).getValueS().getKey().equals(kv.getKey())) {
                                    spinner.setSelection(i);
                                }
                                i++;
                            }
                        }
                        // The spinner itself is stored, and collectFilters reads its position at
                        // Apply time.
                        valuesByKey.put(genericFilter.getFilter().getStSort(), spinner);
                        llFilterView.addView(v);
                    } else if (AppUtils.isNotEmpty(genericFilter.getFilter().getUrl())) {
                        View v = LayoutInflater.from(context).inflate(R.layout.filter_single_selection_view, null);
                        TextView tvFilterHeading = (FontTextView) v.findViewById(R.id.tv_multi_select_heading);
                        ImageView ivAdd = (ImageView) v.findViewById(R.id.iv_add);
                        final TextView tvSingleValue = (FontTextView) v.findViewById(R.id.tv_single_value);

                        tvFilterHeading.setText(genericFilter.getFilter().getName());
                        // The hint shows until a saved or picked value sets the text.
                        tvSingleValue.setHint("No " + genericFilter.getFilter().getName() + " Added, tap + to add");
                        final Spinner spinner = (Spinner) v.findViewById(R.id.spn_operation);
                        viewsByKey.put(genericFilter.getFilter().getStSort(), v);
                        bindSpinner(genericFilter.getFilter().getOperation(), spinner, genericFilter.getFilter().getStSort(), genericSubFilters.get(genericFilter.getFilter().getStSort()));
                        // Seeding prefers the value picked in this session over the passed-in one.
                        // Either way it is written into the filter's own valueS before the picker
                        // opens.
                        ivAdd.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (context instanceof BaseActivity) {
                                    GenericSubFilter populatedFilter = null;
                                    if (valuesByKey.get(genericFilter.getFilter().getStSort()) != null) {
                                        populatedFilter = genericFilter.getFilter();
                                        populatedFilter.setValueS((KeyValue) valuesByKey.get(genericFilter.getFilter().getStSort()));
                                    } else if (genericSubFilters.get(genericFilter.getFilter().getStSort()) != null && genericSubFilters.get(genericFilter.getFilter().getStSort()).getValueS() != null) {
                                        populatedFilter = genericFilter.getFilter();
                                        populatedFilter.setValueS(genericSubFilters.get(genericFilter.getFilter().getStSort()).getValueS());
                                    }
                                    ((BaseActivity) context).showSubFilterDialog(genericFilter.getFilter(), populatedFilter, self);
                                }
                            }
                        });
                        if (genericSubFilters.get(genericFilter.getFilter().getStSort()) != null && genericSubFilters.get(genericFilter.getFilter().getStSort()).getValueS() != null) {
                            tvSingleValue.setTextColor(Color.BLACK);
                            tvSingleValue.setText(genericSubFilters.get(genericFilter.getFilter().getStSort()).getValueS().getValue());
                        }
                        // Stores the saved KeyValue or null; onSubFilterSelected replaces it when
                        // a new value is picked.
                        valuesByKey.put(genericFilter.getFilter().getStSort(), genericSubFilters.get(genericFilter.getFilter().getStSort()) != null ? genericSubFilters.get(genericFilter.getFilter().getStSort()).getValueS() : null);
                        llFilterView.addView(v);
                    } else {
                        View v = LayoutInflater.from(context).inflate(R.layout.filter_search_view, null);
                        TextView tvFilterHeading = (FontTextView) v.findViewById(R.id.tv_search_heading);
                        EditText etSearchView = (FontEditTextView) v.findViewById(R.id.et_search);

                        tvFilterHeading.setText(genericFilter.getFilter().getName());
                        // Plain text keyboard, unlike the NUMBER branch, which uses the same
                        // layout with a numeric keyboard.
                        etSearchView.setInputType(InputType.TYPE_CLASS_TEXT);
                        etSearchView.setHint("Enter " + genericFilter.getFilter().getName() + " Here");
                        final Spinner spinner = (Spinner) v.findViewById(R.id.spn_operation);
                        viewsByKey.put(genericFilter.getFilter().getStSort(), v);
                        bindSpinner(genericFilter.getFilter().getOperation(), spinner, genericFilter.getFilter().getStSort(), genericSubFilters.get(genericFilter.getFilter().getStSort()));
                        if (genericSubFilters.get(genericFilter.getFilter().getStSort()) != null && genericSubFilters.get(genericFilter.getFilter().getStSort()).getValueS() != null) {
                            etSearchView.setText(genericSubFilters.get(genericFilter.getFilter().getStSort()).getValueS().getValue());
                            // Puts the cursor after the prefilled text.
                            etSearchView.setSelection(etSearchView.getText().length());
                        }
                        // Free-text filters store the EditText, and its text is read only at
                        // Apply; blank input clears valueS.
                        valuesByKey.put(genericFilter.getFilter().getStSort(), etSearchView);
                        llFilterView.addView(v);
                    }
                } else if (genericFilter.getFilter().getSearchType().equals("DATE")) {
                    View v = LayoutInflater.from(context).inflate(R.layout.filter_date_view, null);
                    TextView tvFilterHeading = (FontTextView) v.findViewById(R.id.tv_date_heading);
                    RelativeLayout llDate = (RelativeLayout) v.findViewById(R.id.rl_date);
                    final FontTextView tvDate = (FontTextView) v.findViewById(R.id.tv_date);
                    ImageView ivDate = (ImageView) v.findViewById(R.id.iv_date);

                    tvFilterHeading.setText(genericFilter.getFilter().getName());
                    tvDate.setText("Select " + genericFilter.getFilter().getName());
                    final Spinner spinner = (Spinner) v.findViewById(R.id.spn_operation);
                    viewsByKey.put(genericFilter.getFilter().getStSort(), v);
                    bindSpinner(genericFilter.getFilter().getOperation(), spinner, genericFilter.getFilter().getStSort(), genericSubFilters.get(genericFilter.getFilter().getStSort()));
                    // Converts the stored date when the operation changes. Switching to DATE_RANGE
                    // while only a start S is held stores (S, S) and shows S twice. Switching to
                    // any other operation while a full range (S, E) is held keeps (S, null) and
                    // shows only S. With nothing stored, nothing changes.
                    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                            KeyValue keyValue = (KeyValue) adapterView.getItemAtPosition(i);
                            if (valuesByKey.get(genericFilter.getFilter().getStSort()) != null) {
                                DateRangeLong rangeLong = (DateRangeLong) valuesByKey.get(genericFilter.getFilter().getStSort());
                                if (keyValue.getKey().equals("DATE_RANGE") && rangeLong != null && rangeLong.getStart() != null && rangeLong.getEnd() == null) {
                                    tvDate.setText(DateFormats.dateFormat.format(rangeLong.getStart()) + " - " + DateFormats.dateFormat.format(rangeLong.getStart()));
                                    tvDate.setTextColor(Color.BLACK);
                                    valuesByKey.put(genericFilter.getFilter().getStSort(), new DateRangeLong(rangeLong.getStart(), rangeLong.getStart()));
                                } else if (!keyValue.getKey().equals("DATE_RANGE") && rangeLong != null && rangeLong.getStart() != null && rangeLong.getEnd() != null) {
                                    tvDate.setText(DateFormats.dateFormat.format(rangeLong.getStart()));
                                    tvDate.setTextColor(Color.BLACK);
                                    valuesByKey.put(genericFilter.getFilter().getStSort(), new DateRangeLong(rangeLong.getStart(), null));
                                }
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {

                        }
                    });
                    // A date range passed in for this key is shown first. Both ends display as
                    // "start - end"; a start alone displays as one date. The label turns black
                    // only when a range exists.
                    DateRangeLong rangeLong = null;
                    if (genericSubFilters.get(genericFilter.getFilter().getStSort()) != null) {
                        rangeLong = genericSubFilters.get(genericFilter.getFilter().getStSort()).getDateRangeLong();
                    } else if (valuesByKey.get(genericFilter.getFilter().getStSort()) != null) {
                        rangeLong = (DateRangeLong) valuesByKey.get(genericFilter.getFilter().getStSort());
                    }
                    if (rangeLong != null) {
                        if (rangeLong.getStart() != null && rangeLong.getEnd() != null) {
                            tvDate.setText(DateFormats.dateFormat.format(rangeLong.getStart()) + " - " + DateFormats.dateFormat.format(rangeLong.getEnd()));
                        } else if (rangeLong.getStart() != null && rangeLong.getEnd() == null) {
                            tvDate.setText(DateFormats.dateFormat.format(rangeLong.getStart()));
                        }
                        tvDate.setTextColor(Color.BLACK);
                    }
                    // The picker is chosen by the selected operation. A full stored range seeds
                    // the range dialog's start and end. A single stored start seeds the calendar.
                    // Otherwise the calendar stays at now. The key goes along so the callback can
                    // find this row.
                    llDate.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Calendar calendar = Calendar.getInstance();
                            Long start = null, end = null;
                            if (valuesByKey.get(genericFilter.getFilter().getStSort()) != null) {
                                DateRangeLong rangeLong = (DateRangeLong) valuesByKey.get(genericFilter.getFilter().getStSort());
                                if (rangeLong != null) {
                                    if (rangeLong.getStart() != null && rangeLong.getEnd() != null) {
                                        start = rangeLong.getStart();
                                        end = rangeLong.getEnd();
                                    } else if (rangeLong.getStart() != null && rangeLong.getEnd() == null) {
                                        calendar.setTimeInMillis(rangeLong.getStart());
                                    }
                                }
                            }

                            // The spinner position indexes the filter's operation list directly,
                            // because bindSpinner built the adapter from a copy of that list in
                            // the same order.
                            if (genericFilter.getFilter().getOperation().get(spinner.getSelectedItemPosition()).getKey().equals("DATE_RANGE")) {
                                new DateRangeDialog(context, self, start, end, genericFilter.getFilter().getStSort());
                            } else {
                                AppUtils.showDatePicker(calendar, context, self, true, "Select Date", genericFilter.getFilter().getStSort());
                            }
                        }
                    });
                    // May store null; onRangeSelected and onDateSet later put the picked value
                    // here.
                    valuesByKey.put(genericFilter.getFilter().getStSort(), rangeLong);
                    llFilterView.addView(v);
                } else if (genericFilter.getFilter().getSearchType().equals("NUMBER")) {
                    View v = LayoutInflater.from(context).inflate(R.layout.filter_search_view, null);
                    TextView tvFilterHeading = (FontTextView) v.findViewById(R.id.tv_search_heading);
                    EditText etSearchView = (FontEditTextView) v.findViewById(R.id.et_search);

                    tvFilterHeading.setText(genericFilter.getFilter().getName());
                    etSearchView.setHint("Enter " + genericFilter.getFilter().getName() + " Here");
                    // Numeric keyboard only; the text is still sent as a string value at Apply.
                    etSearchView.setInputType(InputType.TYPE_CLASS_NUMBER);
                    final Spinner spinner = (Spinner) v.findViewById(R.id.spn_operation);
                    viewsByKey.put(genericFilter.getFilter().getStSort(), v);
                    bindSpinner(genericFilter.getFilter().getOperation(), spinner, genericFilter.getFilter().getStSort(), genericSubFilters.get(genericFilter.getFilter().getStSort()));
                    if (genericSubFilters.get(genericFilter.getFilter().getStSort()) != null && genericSubFilters.get(genericFilter.getFilter().getStSort()).getValueS() != null) {
                        etSearchView.setText(genericSubFilters.get(genericFilter.getFilter().getStSort()).getValueS().getValue());
                        etSearchView.setSelection(etSearchView.getText().length());
                    }
                    // As with free text, the EditText is stored and read only at Apply.
                    valuesByKey.put(genericFilter.getFilter().getStSort(), etSearchView);
                    llFilterView.addView(v);
                }
            }
        }
    }

    /**
     * With no operations the spinner is hidden and not registered, so collectFilters leaves that
     * filter's operation untouched. Otherwise the saved operation key is matched against the list.
     * The last match wins, and with no match the first entry stays selected.
     */
    private void bindSpinner(List<KeyValue> operations, Spinner spinner, String key, GenericSubFilter genericSubFilter) {
        if (operations == null || operations.isEmpty()) {
            spinner.setVisibility(View.GONE);
        } else {
            spinner.setVisibility(View.VISIBLE);
            ConfigurableSpinnerAdapter adapter = new ConfigurableSpinnerAdapter(new ArrayList<>(operations), context, 5, false, true, 13, 5);
            spinner.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            if (genericSubFilter != null && genericSubFilter.getOperationS() != null) {
                int i = 0;
                for (KeyValue keyValue : operations) {
                    if (genericSubFilter.getOperationS().equals(keyValue.getKey())) {
                        spinner.setSelection(i);
                    }
                    i++;
                }
            }
            spinnersByKey.put(key, spinner);
        }
    }

    /**
     * Renders one removable chip per value, or a grey placeholder when the list is null or empty.
     * Each chip's remove button deletes that entry from the same list object and redraws, so
     * valuesByKey and any caller holding the list see the change.
     */
    private void bindTagList(final List<KeyValue> values, final FlowLayout flowLayout, final GenericSubFilter subFilter) {
        flowLayout.removeAllViews();
        if (values == null || values.isEmpty()) {
            FontTextView tv = new FontTextView(context);
            tv.setText("No " + subFilter.getName() + " Added, tap + to add");
            tv.setTextColor(context.getResources().getColor(R.color.textHint));
            tv.setGravity(Gravity.CENTER);
            tv.setTextSize(15);
            tv.setPadding(13, 3, 3, 3);
            // Placeholder height is 40 density-independent pixels converted to pixels, e.g. 80 px
            // at density 2.0.
            tv.setLayoutParams(new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, (int) (context.getResources().getDisplayMetrics().density * 40)));
            flowLayout.addView(tv);
        } else {
            List<KeyValue> finalValues = new ArrayList<>();
            // The chips are drawn from a copy, while removals act on the original values list.
            finalValues.addAll(values);
            for (final KeyValue keyValue : finalValues) {
                View v1 = LayoutInflater.from(context).inflate(R.layout.item_geo_tag_listing, null);
                TextView tvTitle = (TextView) v1.findViewById(R.id.tv_geo_title);
                tvTitle.setText(keyValue.getValue());
                flowLayout.addView(v1);
                v1.findViewById(R.id.iv_remove_geo).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        values.remove(keyValue);
                        bindTagList(values, flowLayout, subFilter);
                    }
                });
            }
        }
        // Stores the list, or null, so collectFilters sends exactly what the chips show.
        valuesByKey.put(subFilter.getStSort(), values);
    }

    @Override
    public void onRangeSelected(Long minDate, Long maxDate, String key) {
        if (viewsByKey != null && !viewsByKey.isEmpty()) {
            TextView tvDate = ((FontTextView) viewsByKey.get(key).findViewById(R.id.tv_date));
            tvDate.setText(DateFormats.dateFormat.format(minDate) + " - " + DateFormats.dateFormat.format(maxDate));
            tvDate.setTextColor(Color.BLACK);
            valuesByKey.put(key, new DateRangeLong(minDate, maxDate));
        }
    }

    @Override
    public void onDateSet(Calendar calendar, String key) {
        if (viewsByKey != null && !viewsByKey.isEmpty()) {
            TextView tvDate = ((FontTextView) viewsByKey.get(key).findViewById(R.id.tv_date));
            tvDate.setText(DateFormats.dateFormat.format(calendar.getTimeInMillis()));
            tvDate.setTextColor(Color.BLACK);
            valuesByKey.put(key, new DateRangeLong(calendar.getTimeInMillis(), null));
        }
    }

    /**
     * Writes each filter's current input into its own GenericSubFilter and returns those same
     * objects keyed by stSort, so the result and the caller's filter list share objects.
     */
    private Map<String, GenericSubFilter> collectFilters() {
        Map<String, GenericSubFilter> map = new HashMap<>();
        // If any of these maps is empty, an empty map is returned and no filter is reported.
        if (filters != null && !filters.isEmpty() && spinnersByKey != null && !spinnersByKey.isEmpty() && valuesByKey != null && !valuesByKey.isEmpty()) {
            for (GenericFilter genericFilter : filters) {
                if (genericFilter.getFilter() != null) {
                    // A filter whose operation list was null or empty has no spinner registered
                    // by bindSpinner, so its operation is left as it is.
                    if (spinnersByKey.get(genericFilter.getFilter().getStSort()) != null) {
                        // The selected position indexes the operation list, and the operation's
                        // key string is stored. For example, position 1 stores the key of list
                        // entry 1.
                        genericFilter.getFilter().setOperationS(genericFilter.getFilter().getOperation().get(spinnersByKey.get(genericFilter.getFilter().getStSort()).getSelectedItemPosition()).getKey());
                    }
                    if (genericFilter.getFilter().getSearchType().equals("STRING")) {
                        if (genericFilter.getFilter().getValueType() != null && genericFilter.getFilter().getValueType().equals("MULTIPLE")) {
                            List<KeyValue> list = (List<KeyValue>) valuesByKey.get(genericFilter.getFilter().getStSort());
                            // May set null when no tags were ever added for this key.
                            genericFilter.getFilter().setMultipleData(list);
                        } else if (!(genericFilter.getFilter().getAdditionalList() == null || genericFilter.getFilter().getAdditionalList().isEmpty())) {

                            Spinner spinner = (Spinner) valuesByKey.get(genericFilter.getFilter().getStSort());
                            if (spinner.getSelectedItemPosition() > 0) {
                                // Index 0 of the spinner is the synthetic "Select ..." entry
                                // inserted during building, so position p maps to additionalList
                                // index p - 1; position 0 means nothing chosen and clears valueS.
                                genericFilter.getFilter().setValueS(genericFilter.getFilter().getAdditionalList().get(spinner.getSelectedItemPosition() - 1));
                            } else {
                                genericFilter.getFilter().setValueS(null);
                            }
                        } else if (AppUtils.isNotEmpty(genericFilter.getFilter().getUrl())) {
                            // A null here leaves any earlier valueS in place; after Clear, Apply
                            // has already nulled it.
                            KeyValue data = (KeyValue) valuesByKey.get(genericFilter.getFilter().getStSort());
                            if (data != null) {
                                genericFilter.getFilter().setValueS(data);
                            }
                        } else {
                            FontEditTextView etSearchView = (FontEditTextView) valuesByKey.get(genericFilter.getFilter().getStSort());
                            // The emptiness check runs before trim, so text of only spaces yields
                            // a KeyValue with a null key and an empty value.
                            if (etSearchView != null && !etSearchView.getText().toString().isEmpty()) {
                                genericFilter.getFilter().setValueS(new KeyValue(null, etSearchView.getText().toString().trim()));
                            } else {
                                genericFilter.getFilter().setValueS(null);
                            }
                        }
                    } else if (genericFilter.getFilter().getSearchType().equals("DATE")) {
                        // Only a picked or prefilled range is written; a null leaves the previous
                        // dateRangeLong as it was.
                        DateRangeLong rangeLong = (DateRangeLong) valuesByKey.get(genericFilter.getFilter().getStSort());
                        if (rangeLong != null) {
                            genericFilter.getFilter().setDateRangeLong(rangeLong);
                        }
                    } else if (genericFilter.getFilter().getSearchType().equals("NUMBER")) {
                        FontEditTextView etSearchView = (FontEditTextView) valuesByKey.get(genericFilter.getFilter().getStSort());
                        // Same handling as free text: the trimmed text becomes the value with a
                        // null key.
                        if (etSearchView != null && !etSearchView.getText().toString().isEmpty()) {
                            genericFilter.getFilter().setValueS(new KeyValue(null, etSearchView.getText().toString().trim()));
                        } else {
                            genericFilter.getFilter().setValueS(null);
                        }
                    } else if (genericFilter.getFilter().getSearchType().equals("DATE_LONG")) {

                    }
                    // Every filter with a non-null getFilter() is put into the result even when no
                    // value was entered, carrying only its operation and any picked or date value
                    // it already held.
                    map.put(genericFilter.getFilter().getStSort(), genericFilter.getFilter());
                }
            }
        }
        return map;
    }

    @Override
    public void onSubFilterSelected(List<KeyValue> listItems, KeyValue singleValue, GenericSubFilter filter) {
        // Callbacks for a filter with no built rows, or with a null filter, are dropped.
        if (viewsByKey == null || viewsByKey.isEmpty() || filter == null) {
            return;
        }
        View v = viewsByKey.get(filter.getStSort());
        if (filter.getValueType() != null && filter.getValueType().equals("MULTIPLE")) {
            bindTagList(listItems, (FlowLayout) v.findViewById(R.id.flow_layout), filter);
        } else {
            if (singleValue != null) {
                TextView textView = (FontTextView) v.findViewById(R.id.tv_single_value);
                textView.setText(singleValue.getValue());
                textView.setTextColor(Color.BLACK);
                valuesByKey.put(filter.getStSort(), singleValue);
            }
        }
    }
}
