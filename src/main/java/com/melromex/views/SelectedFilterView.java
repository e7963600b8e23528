/*
 * Builds a collapsible panel listing applied filters from a map of GenericSubFilter entries,
 * adding one row per filter that has a single value, a date range or a non-empty multiple-value
 * list. While rendering it also rebuilds tableFilters, translating each shown filter into a
 * TableFilter keyed by its stSort. Close buttons and tag-remove buttons mutate the shared
 * subFilters map and hand it to the FilterLoadListener. Nothing here redraws the panel after such
 * a change, so the rows only update when buildView runs again.
 */
package com.melromex.views;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.transition.TransitionManager;

import com.melromex.commons.AppUtils;
import com.melromex.commons.TrackApplication;
import com.melromex.helper.DateFormats;
import com.melromex.model.FilterOperation;
import com.melromex.model.FilterType;
import com.melromex.model.GenericSubFilter;
import com.melromex.model.KeyValue;
import com.melromex.model.TableFilter;
import com.melromex.network.listener.FilterLoadListener;
import com.melromex.trackwick.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apmem.tools.layouts.FlowLayout;

public class SelectedFilterView {
    private Context context;
    private TrackApplication application;
    /**
     * Reset to true on every build and flipped by each heading click; it alone decides whether the
     * filter list is shown.
     */
    private boolean expanded;
    /**
     * Keyed by stSort, cleared at the start of each build and refilled from the shown filters; the
     * getter returns this live map, not a copy.
     */
    private Map<String, TableFilter> tableFilters = new HashMap<>();

    public Map<String, TableFilter> getTableFilters() {
        return tableFilters;
    }

    private FilterLoadListener filterChangeListener;
    /**
     * After buildView this is the caller's own map, so removals from close handlers change the
     * caller's data directly.
     */
    private Map<String, GenericSubFilter> subFilters = new HashMap<>();

    public SelectedFilterView(Context context) {
        this.context = context;
        this.application = (TrackApplication) context.getApplicationContext();
    }

    /**
     * Inflates a fresh panel on each call, registers click handlers that capture the passed map
     * and listener, and returns the root view; the caller must add it to its layout.
     */
    public View buildView(Map<String, GenericSubFilter> subFilters, FilterLoadListener filterChangeListener) {
        this.subFilters = subFilters;
        expanded = true;
        this.filterChangeListener = filterChangeListener;
        LayoutInflater inflater = LayoutInflater.from(context);
        View rootView = inflater.inflate(R.layout.filter_selected_view, null);
        RelativeLayout llFilterHeading = rootView.findViewById(R.id.ll_filter_heading);
        TextView tvFilterCount = rootView.findViewById(R.id.tv_filter_count);
        ImageView ivArrow = rootView.findViewById(R.id.iv_arrow);
        AppUtils.rotateArrow(ivArrow, true);
        ivArrow.setColorFilter(Color.BLACK);
        tvFilterCount.setTextColor(Color.BLACK);
        LinearLayout llFilter = rootView.findViewById(R.id.ll_filter);
        TextView filterTitle = rootView.findViewById(R.id.tv_filter_heading);
        llFilter.removeAllViews();
        llFilterHeading.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Visibility is read before the toggle below, so the arrow is rotated for the
                // state being left, not the one being entered.
                if (llFilter.getVisibility() == View.VISIBLE) {
                    AppUtils.rotateArrow(ivArrow, true);
                } else {
                    AppUtils.rotateArrow(ivArrow, false);
                }
                // beginDelayedTransition has to run before the visibility change so the framework
                // animates the list collapsing or expanding.
                TransitionManager.beginDelayedTransition((ViewGroup) rootView);
                expanded = !expanded;
                llFilter.setVisibility(expanded ? View.VISIBLE : View.GONE);
            }
        });
        // The config's isBg flag picks the colour scheme: when set, the header bg colour fills the
        // heading and the slider colour tints the text and arrow, otherwise the two are swapped.
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
        if (application.getConfig().getUi().isBg()) {
            llFilterHeading.setBackgroundColor(Color.parseColor(application.getConfig().getUi().getColors().getHeader().getBg()));
            filterTitle.setTextColor(Color.parseColor(application.getConfig().getUi().getColors().getHeader().getSlider()));
            tvFilterCount.setTextColor(Color.parseColor(application.getConfig().getUi().getColors().getHeader().getSlider()));
            ivArrow.setColorFilter(Color.parseColor(application.getConfig().getUi().getColors().getHeader().getSlider()));
        } else {
            llFilterHeading.setBackgroundColor(Color.parseColor(application.getConfig().getUi().getColors().getHeader().getSlider()));
            filterTitle.setTextColor(Color.parseColor(application.getConfig().getUi().getColors().getHeader().getBg()));
            tvFilterCount.setTextColor(Color.parseColor(application.getConfig().getUi().getColors().getHeader().getBg()));
            ivArrow.setColorFilter(Color.parseColor(application.getConfig().getUi().getColors().getHeader().getBg()));
        }
        // Cleared before the empty check, so an empty or null map leaves no stale TableFilters
        // from an earlier build.
        tableFilters.clear();
        // With no filters, the panel is returned with the count text and visibility given by the
        // layout.
        if (this.subFilters == null || this.subFilters.isEmpty()) {
            return rootView;
        }
        Map<String, GenericSubFilter> newList = new HashMap<>();
        // The loop walks a separate copy of the entries, while the close handlers below remove
        // from the field map itself.
        newList.putAll(subFilters);
        int count = 0;
        for (Map.Entry<String, GenericSubFilter> entry : newList.entrySet()) {
            GenericSubFilter subFilter = entry.getValue();
            if (subFilter == null) {
                continue;
            }
            // Filters with no single value, no date range and an empty or null multiple list are
            // skipped entirely and not counted.
            if (subFilter.getValueS() != null || subFilter.getDateRangeLong() != null || (subFilter.getMultipleData() != null && !subFilter.getMultipleData().isEmpty())) {
                View itemView;
                // Multiple-value filters are shown as tags; their TableFilter is built inside
                // addMultipleValues rather than here.
                if (subFilter.getValueType() != null && subFilter.getValueType().equals("MULTIPLE")) {
                    itemView = inflater.inflate(R.layout.filter_selected_multiple_view, null);
                    TextView tvFilterTitle = itemView.findViewById(R.id.tv_filter_title);
                    FlowLayout llTags = itemView.findViewById(R.id.flow_layout);
                    ImageView close = itemView.findViewById(R.id.iv_filter_close);
                    close.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Removes by stSort, which relies on the map being keyed by each
                            // filter's stSort, then passes the reduced map to the listener.
                            SelectedFilterView.this.subFilters.remove(subFilter.getStSort());
                            filterChangeListener.onFiltersLoaded(SelectedFilterView.this.subFilters);
                        }
                    });
                    tvFilterTitle.setText(subFilter.getName());
                    addMultipleValues(subFilter.getMultipleData(), llTags, subFilter);
                    llFilter.addView(itemView);
                } else {
                    itemView = inflater.inflate(R.layout.filter_selected_single_view, null);
                    TextView tvFilterTitle = itemView.findViewById(R.id.tv_filter_title);
                    TextView tvFilterValue = itemView.findViewById(R.id.tv_filter_value);
                    ImageView close = itemView.findViewById(R.id.iv_filter_close);
                    tvFilterTitle.setText(subFilter.getName());
                    // getSearchType and getOperationS must be non-null here because equals is
                    // called on them. Dates are formatted for display, but the TableFilter
                    // receives the raw start and end numbers.
                    if (subFilter.getSearchType().equals("DATE")) {
                        if (subFilter.getOperationS().equals("DATE_RANGE")) {
                            tvFilterValue.setText(DateFormats.dateFormat.format(subFilter.getDateRangeLong().getStart())
                                    + " - " + DateFormats.dateFormat.format(subFilter.getDateRangeLong().getEnd()));
                            // The range is encoded as start and end joined by a dash, e.g. start
                            // 1000 and end 2000 give "1000-2000". FilterType.valueOf and
                            // FilterOperation.valueOf throw IllegalArgumentException for names not
                            // in those enums.
                            tableFilters.put(subFilter.getStSort(), new TableFilter(FilterType.valueOf(subFilter.getType()),
                                    FilterType.valueOf(subFilter.getSearchType()),
                                    FilterOperation.valueOf(subFilter.getOperationS()),
                                    subFilter.getDateRangeLong().getStart() + "-" + subFilter.getDateRangeLong().getEnd()));
                        } else {
                            // Every date operation other than DATE_RANGE uses only the range's
                            // start value.
                            tvFilterValue.setText(DateFormats.dateFormat.format(subFilter.getDateRangeLong().getStart()));
                            tableFilters.put(subFilter.getStSort(), new TableFilter(FilterType.valueOf(subFilter.getType()),
                                    FilterType.valueOf(subFilter.getSearchType()),
                                    FilterOperation.valueOf(subFilter.getOperationS()),
                                    String.valueOf(subFilter.getDateRangeLong().getStart())));
                        }
                    } else {
                        tvFilterValue.setText(subFilter.getValueS().getValue());
                        // The key is preferred over the display text, e.g. key "7" with value
                        // "Depot A" shows "Depot A" but filters on "7"; a null key falls back to
                        // the value.
                        if (subFilter.getValueS().getKey() != null) {
                            tableFilters.put(subFilter.getStSort(), new TableFilter(FilterType.valueOf(subFilter.getType()),
                                    FilterOperation.valueOf(subFilter.getOperationS()),
                                    subFilter.getValueS().getKey()));
                        }else{
                            tableFilters.put(subFilter.getStSort(), new TableFilter(FilterType.valueOf(subFilter.getType()),
                                    FilterOperation.valueOf(subFilter.getOperationS()),
                                    subFilter.getValueS().getValue()));
                        }
                    }
                    close.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SelectedFilterView.this.subFilters.remove(subFilter.getStSort());
                            filterChangeListener.onFiltersLoaded(SelectedFilterView.this.subFilters);
                        }
                    });
                    llFilter.addView(itemView);
                }
                count++;
            }
            // The count label and panel visibility are set after each non-null entry, so once the
            // loop ends they match the final count, e.g. "( 2 )" for two shown filters.
            tvFilterCount.setText("( " + count + " )");
            if (count == 0) {
                rootView.setVisibility(View.GONE);
            } else {
                rootView.setVisibility(View.VISIBLE);
            }
        }

        return rootView;
    }

    /**
     * Adds one removable tag per KeyValue and collects the keys; at the end it stores a single
     * TableFilter whose value is the keys joined with commas (keys "3" and "9" give "3,9"), marked
     * FilterType.MULTIPLE. A null or empty list adds no tags and no TableFilter. The parameter
     * named subFilters is a single filter and shadows the field, so the field is reached as
     * SelectedFilterView.this.subFilters.
     */
    private void addMultipleValues(List<KeyValue> keyValues, FlowLayout llTags, GenericSubFilter subFilters) {
        llTags.removeAllViews();
        List<String> strings = new ArrayList<>();
        if (keyValues != null && !keyValues.isEmpty()) {
            List<KeyValue> genericLists = new ArrayList<>();
            genericLists.addAll(keyValues);
            for (KeyValue genericSubFilterList : genericLists) {
                View tagView = LayoutInflater.from(context).inflate(R.layout.item_geo_tag_listing, null);
                TextView tvTagTitle = tagView.findViewById(R.id.tv_geo_title);
                ImageView ivRemove = tagView.findViewById(R.id.iv_remove_geo);
                strings.add(genericSubFilterList.getKey());
                tvTagTitle.setText(genericSubFilterList.getValue());
                ivRemove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The filter is looked up in the field map at click time, and the clicked
                        // KeyValue is removed from its list before the map is handed to the
                        // listener.
                        GenericSubFilter genericSubFilter = SelectedFilterView.this.subFilters.get(subFilters.getStSort());
                        genericSubFilter.getMultipleData().remove(genericSubFilterList);
                        filterChangeListener.onFiltersLoaded(SelectedFilterView.this.subFilters);
                    }
                });
                llTags.addView(tagView);
            }
        }
        if(!strings.isEmpty()) {
            tableFilters.put(subFilters.getStSort(), new TableFilter(FilterType.valueOf(subFilters.getType()),
                     FilterOperation.valueOf(subFilters.getOperationS()),
                    TextUtils.join(",", strings),FilterType.MULTIPLE));
        }
    }

    public Map<String, GenericSubFilter> getSubFilters() {
        return subFilters;
    }
}
