/*
 * Shows an employee's holidays and birthdays both on a month calendar and in a list grouped under
 * sticky month headers. A refresh, from loadData or a swipe, clears every cached collection and
 * starts a holiday request through ApiCaller. onResponse copies the returned date-keyed maps,
 * parses their keys into sorted date lists, merges those into list rows and marks the calendar.
 * The calendar listener redraws the per-month holiday and birthday sections whenever the month
 * changes and fills the detail panel when a day is tapped, while the response's start and end
 * dates decide when the month arrows are hidden. setViewMode switches between the calendar and the
 * list.
 */
package com.melromex.fragment;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.stacktips.view.CustomCalendarView;
import com.melromex.commons.AppUtils;
import com.melromex.commons.RequestInfo;
import com.melromex.commons.TrackApplication;
import com.melromex.model.Holiday;
import com.melromex.network.ApiCaller;
import com.melromex.network.listener.UploadView;
import com.melromex.response.GenericResponse;
import com.melromex.response.HolidayResponse;
import com.melromex.trackwick.R;
import com.melromex.views.FontBoldTextView;
import com.melromex.views.FontTextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * <p>This is Holiday fragment class</p>
 *
 */

public class HolidayFragment extends BaseFragment implements UploadView {

    /**
     * Holds the list mode; setViewMode shows it only when the calendar container is hidden, and
     * onResponse stops its refresh spinner.
     */
    private SwipeRefreshLayout swipeRefreshLayout;
    private RelativeLayout errorLayout;
    private RelativeLayout holidayDetailLayout;
    private RelativeLayout birthdayDetailLayout;
    private ProgressBar progressBar;
    private LinearLayout holidayListContainer, birthdayListContainer, calendarContainer, holidaySection, birthdaySection;
    private FontBoldTextView monthTitleView;
    private CustomCalendarView calendarView;
    private FontTextView holidayDateView, holidayEventView, birthdayDateView, birthdayEventView, connectivityErrorView;
    private ImageView prevMonthButton, nextMonthButton, holidayIcon, birthdayIcon;
    /**
     * Reference to this fragment, set in createView and passed to ApiCaller.getHolidays and
     * AppUtils.isResponseValid, so those calls rely on createView having run first.
     */
    private HolidayFragment fragment;
    private View dividerFirst, dividerSingle, dividerThird;
    /**
     * Typed handle on the sticky list's adapter, kept so clearData and onResponse can call
     * notifyDataSetChanged after changing items or the maps.
     */
    private HolidayAdapter holidayAdapter;
    /**
     * Holiday names per day, keyed by the date text in "yyyy-MM-dd" form; the adapter rows, the
     * month sections and the day details all format their date with that same pattern before
     * looking it up, so a key in any other form is never found.
     */
    private LinkedHashMap<String, List<String>> holidayMap = new LinkedHashMap<>();
    /**
     * Birthday names per day, with the same key form and the same lookup rule as holidayMap.
     */
    private LinkedHashMap<String, List<String>> birthdayMap = new LinkedHashMap<>();
    /**
     * Last response that passed validation; its start and end dates are read again on every month
     * change to set arrow visibility, and while it is null the arrows keep whatever visibility
     * they have.
     */
    private HolidayResponse response;
    /**
     * Keys of holidayMap parsed back into dates and sorted ascending; showHolidays filters them
     * down to the month in view.
     */
    private List<Date> holidayDates = new ArrayList<>();
    private List<Date> birthdayDates = new ArrayList<>();
    /**
     * Rows of the sticky list, one per holiday date and one per birthday date, sorted by date; a
     * day with both kinds appears twice, once with each flag.
     */
    private List<Holiday> items = new ArrayList<>();

    @Override
    public void showConnectError() {
        connectivityErrorView.setVisibility(View.VISIBLE);
    }

    @Override
    public void removeConnectError() {
        connectivityErrorView.setVisibility(View.GONE);
    }

    @Override
    public void onStart2() {
    }

    @Override
    public void onStop2() {
    }

    /**
     * <p>Called when data needs to be refreshed</p>
     */
    @Override
    protected void loadData() {
        // clearData both empties the cached state and starts the request through onProgress(0).
        clearData();
    }

    /**
     * <p>this is initialization method</p>
     */
    @Override
    public void createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container, because the host attaches the returned root
        // view itself.
        rootView = inflater.inflate(R.layout.fragment_holiday, container, false);
        fragment = this;
    }

    private void clearData() {
        // All five collections are emptied together so that a map from one response is never
        // paired with dates from another.
        holidayMap.clear();
        holidayDates.clear();
        birthdayMap.clear();
        birthdayDates.clear();
        items.clear();
        // Notifying here makes the list show no rows until the next reply arrives.
        holidayAdapter.notifyDataSetChanged();
        errorLayout.setVisibility(View.GONE);
        // Shows the loader and sends the holiday request with request type 0.
        onProgress(0);
    }

    /**
     * <p>This is method initiallize views</p>
     */
    @Override
    public void initViews() {
        connectivityErrorView = findView(R.id.iv_connectivity_error);
        holidayDateView = findView(R.id.tv_holiday_date);
        holidayEventView = findView(R.id.tv_event_holiday);
        holidayIcon = findView(R.id.iv_holiday);
        holidayDetailLayout = findView(R.id.rl_selected_holiday);
        birthdayDetailLayout = findView(R.id.rl_selected_birthday);
        dividerFirst = findView(R.id.view_divider_f);
        dividerSingle = findView(R.id.view_divider_s);
        holidayListContainer = findView(R.id.ll_holiday_listing);
        birthdayDateView = findView(R.id.tv_birthday_date);
        birthdayEventView = findView(R.id.tv_event_birthday);
        dividerThird = findView(R.id.view_divider_th);
        holidaySection = findView(R.id.ll_holiday);
        birthdaySection = findView(R.id.ll_birthday);
        birthdayListContainer = findView(R.id.ll_birthday_listing);
        calendarContainer = findView(R.id.ll_calendar_view);
        birthdayIcon = findView(R.id.iv_birthday);
        ImageView birthdayIcon1 = findView(R.id.iv_birthday_icon);
        swipeRefreshLayout = findView(R.id.swipe_refresh_layout);
        // Pull-to-refresh spinner colors come from the application theme.
        swipeRefreshLayout.setColorSchemeColors(TrackApplication.primaryColor, TrackApplication.secondaryColor);
        StickyListHeadersListView stickyList = findView(R.id.lv_holidays);

        // The adapter is created once; the cast cannot fail because the object was just built as a
        // HolidayAdapter.
        StickyListHeadersAdapter adapter = new HolidayAdapter();
        holidayAdapter = (HolidayAdapter) adapter;
        stickyList.setAdapter(adapter);

        errorLayout = findView(R.id.error_layout);
        FontTextView errorMessage = findView(R.id.error_message);
        progressBar = findView(R.id.pb_loader);
        monthTitleView = findView(R.id.monthTitle);
        // The title starts on the current month, which matches the month the calendar is refreshed
        // to below.
        monthTitleView.setText(formatDate(new Date(), "MMMM yyyy"));
        prevMonthButton = findView(R.id.leftButton);
        nextMonthButton = findView(R.id.rightButton);
        RelativeLayout calendarHeader = findView(R.id.rl_month_header);
        calendarView = findView(R.id.calendar_view);
        Calendar cal = Calendar.getInstance(Locale.getDefault());
        // Weeks start on Monday, days of the adjacent months fill the grid edges, and refreshing
        // with a fresh Calendar draws the month containing today.
        calendarView.setFirstDayOfWeek(Calendar.MONDAY);
        calendarView.setShowOverflowDate(true);
        calendarView.refreshCalendar(cal);

        prevMonthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only moves the calendar; the title, the sections and the arrows are updated by
                // onMonthChanged in the listener below.
                calendarView.previousMonth();
            }
        });

        nextMonthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                calendarView.nextMonth();
            }
        });

        calendarView.setCalendarListener(new com.stacktips.view.CalendarListener() {

            @Override
            public void onMonthChanged(Date date) {
                // The detail panel is hidden first because the previously tapped day belongs to
                // the month that is being left.
                monthTitleView.setText(formatDate(date, "MMMM yyyy"));
                holidayDetailLayout.setVisibility(View.GONE);
                birthdayDetailLayout.setVisibility(View.GONE);
                dividerFirst.setVisibility(View.GONE);
                // Month and year are passed as numbers: "MM" gives two digits such as "05", which
                // parseInt turns into 5, the same way showHolidays reads each entry.
                showHolidays(holidayDates, Integer.parseInt(formatDate(date, "MM")), Integer.parseInt(formatDate(date, "yyyy")));
                showBirthdays(birthdayDates, Integer.parseInt(formatDate(date, "MM")), Integer.parseInt(formatDate(date, "yyyy")));
                // Only month and year are compared, as "MM yyyy" text, so when the viewed month
                // equals the month of the start date the previous arrow is hidden, and any other
                // month shows it.
                if (response != null && response.getStartDate() != null) {
                    Date startDate = parseDate(response.getStartDate(), "yyyy-MM-dd");
                    if (formatDate(startDate, "MM yyyy").equals(formatDate(date, "MM yyyy"))) {
                        prevMonthButton.setVisibility(View.GONE);
                    } else {
                        prevMonthButton.setVisibility(View.VISIBLE);
                    }
                }
                // Same rule for the next arrow against the end date's month.
                if (response != null && response.getEndDate() != null) {
                    Date endDate = parseDate(response.getEndDate(), "yyyy-MM-dd");
                    if (formatDate(endDate, "MM yyyy").equals(formatDate(date, "MM yyyy"))) {
                        nextMonthButton.setVisibility(View.GONE);
                    } else {
                        nextMonthButton.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onDateSelected(Date date) {
                // A tapped day fills the detail panel from both maps.
                showDayDetails(date);
            }

        });

        // When isBg is set the header background uses the bg color and the arrows and title use
        // the slider color, otherwise the two are swapped; icons and the connectivity banner
        // always take the header background color. Color.parseColor throws
        // IllegalArgumentException on text it cannot read, so both config values must be valid
        // color strings.
        if (app.getConfig().getUi().isBg()) {
            AppUtils.setBackgroundColor(app.getConfig().getUi().getColors().getHeader().getBg(), calendarHeader);
            nextMonthButton.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            prevMonthButton.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            AppUtils.setTextColor(app.getConfig().getUi().getColors().getHeader().getSlider(), monthTitleView);
            holidayIcon.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            birthdayIcon.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            birthdayIcon1.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            connectivityErrorView.setBackgroundColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
        } else {
            AppUtils.setBackgroundColor(app.getConfig().getUi().getColors().getHeader().getSlider(), calendarHeader);
            nextMonthButton.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            prevMonthButton.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            AppUtils.setTextColor(app.getConfig().getUi().getColors().getHeader().getBg(), monthTitleView);
            holidayIcon.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            birthdayIcon.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            birthdayIcon1.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            connectivityErrorView.setBackgroundColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
        }

        // Pull-to-refresh takes the same clearData path as loadData; the spinner is stopped in
        // onResponse.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                clearData();
            }
        });

    }

    /**
     * <p>Change view mode between calendar and list</p>
     *
     * @param position 0 shows the calendar, any other value shows the list.
     */
    public void setViewMode(int position) {
        // Exactly one of the calendar container and the list's refresh layout is visible after
        // this call.
        if (position == 0) {
            calendarContainer.setVisibility(View.VISIBLE);
            swipeRefreshLayout.setVisibility(View.GONE);
        } else {
            calendarContainer.setVisibility(View.GONE);
            swipeRefreshLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Serves the rows of items and reads holidayMap and birthdayMap directly for titles, so the
     * maps and items must be filled before notifyDataSetChanged is called.
     */
    public class HolidayAdapter extends BaseAdapter implements StickyListHeadersAdapter {

        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            HeaderHolder holder;
            // Header views are recycled through a HeaderHolder tag; the text color is set only
            // when a view is inflated because a recycled view keeps it.
            if (convertView == null) {
                holder = new HeaderHolder();
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.sticky_header, parent, false);
                holder.headerTitle = (TextView) convertView.findViewById(R.id.header_title);
                holder.headerTitle.setTextColor(TrackApplication.headerTextColor);
                convertView.setTag(holder);
            } else {
                holder = (HeaderHolder) convertView.getTag();
            }
            // Full month name and year in the device's default locale.
            holder.headerTitle.setText(formatDate(items.get(position).getDate(), "MMMM yyyy"));
            return convertView;
        }

        @Override
        public long getHeaderId(int i) {
            // Every row of the same month and year formats to the same "MM yyyy" text and so gets
            // the same hash, which makes the list group them under one header; this grouping
            // relies on items being sorted by date so that each month's rows are contiguous.
            return formatDate(items.get(i).getDate(), "MM yyyy").hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemHolder holder;
            // The item is fetched before binding so its date and flag drive every field below.
            Holiday holiday = getItem(position);
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.holiday_item, parent, false);
                holder = new ItemHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ItemHolder) convertView.getTag();
            }
            holder.dateView.setText(formatDate(holiday.getDate(), "dd"));
            holder.monthView.setText(formatDate(holiday.getDate(), "MMMM"));
            holder.dayView.setText(formatDate(holiday.getDate(), "EEE"));
            // Even positions get white and odd positions get the alternate color, giving striped
            // rows.
            if ((position & 1) == 0) {
                holder.containerLayout.setBackgroundColor(Color.WHITE);
            } else {
                holder.containerLayout.setBackgroundColor(Color.parseColor("#F1F0F0"));
            }
            // The tint is reapplied on every bind because the theme is read from config each time.
            if (app.getConfig().getUi().isBg()) {
                holder.birthdayIcon.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            } else {
                holder.birthdayIcon.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            }
            // Birthday rows show the icon and take their names from birthdayMap, holiday rows hide
            // it, since a recycled view may still show it, and read holidayMap; names of one day
            // are joined with ", ", so two names "A" and "B" become "A, B".
            if (holiday.isBirthday()) {
                holder.birthdayIcon.setVisibility(View.VISIBLE);
                if (birthdayMap != null && birthdayMap.size() > 0) {
                    holder.holidayTitle.setText(TextUtils.join(", ", birthdayMap.get(formatDate(holiday.getDate(), "yyyy-MM-dd"))));
                }
            } else {
                holder.birthdayIcon.setVisibility(View.GONE);
                if (holidayMap != null && holidayMap.size() > 0) {
                    holder.holidayTitle.setText(TextUtils.join(", ", holidayMap.get(formatDate(holiday.getDate(), "yyyy-MM-dd"))));
                }
            }
            return convertView;
        }

        @Override
        public int getCount() {
            // Follows items, so the list is empty right after clearData.
            return items.size();
        }

        @Override
        public Holiday getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position is used as the id, so ids are not stable when items changes.
            return position;
        }


        /**
         * Caches the header title view of a recycled header.
         */
        public class HeaderHolder {
            public TextView headerTitle;
        }

        /**
         * Looks up a row's child views once per inflated row view so that rebinding does not
         * search the view tree again.
         */
        public class ItemHolder {
            FontTextView monthView, dateView, dayView, holidayTitle;
            RelativeLayout containerLayout;
            ImageView birthdayIcon;

            public ItemHolder(View convertView) {
                holidayTitle = convertView.findViewById(R.id.tv_holiday_title);
                monthView = convertView.findViewById(R.id.tv_month);
                dateView = convertView.findViewById(R.id.tv_date);
                dayView = convertView.findViewById(R.id.tv_day);
                containerLayout = convertView.findViewById(R.id.rl_container);
                birthdayIcon = convertView.findViewById(R.id.iv_birthday);
            }
        }
    }

    /**
     * Rebuilds the holiday section from scratch: it removes the old rows, keeps the entries whose
     * month and year equal the given numbers, and inflates one row per match in the order of the
     * list passed, which onResponse sorts ascending. With no match it adds a centered, translated
     * "no holiday" message instead.
     */
    private void showHolidays(List<Date> entries, int currentMonthInView, int currentYearInView) {
        holidayListContainer.removeAllViews();
        holidaySection.setVisibility(View.VISIBLE);
        List<Date> temp_entries = new ArrayList<>();
        if (entries != null && entries.size() > 0) {
            for (Date entry : entries) {
                // Each entry's month and year are compared as integers, the same form the callers
                // pass.
                int month = Integer.parseInt(formatDate(entry, "MM"));
                int year = Integer.parseInt(formatDate(entry, "yyyy"));
                if (currentMonthInView == month && year == currentYearInView) {
                    temp_entries.add(entry);
                }
            }
        }
        dividerSingle.setVisibility(View.VISIBLE);
        if (temp_entries.size() > 0) {
            int j = 0;
            for (Date entry : temp_entries) {
                // Inflated with a null parent, so the root attributes of the row layout are not
                // applied and the container supplies default layout parameters.
                View view = LayoutInflater.from(activity).inflate(R.layout.holiday_item, null);
                TextView holidayTitle = (FontTextView) view.findViewById(R.id.tv_holiday_title);
                TextView month = (FontTextView) view.findViewById(R.id.tv_month);
                TextView date = (FontTextView) view.findViewById(R.id.tv_date);
                TextView day = (FontTextView) view.findViewById(R.id.tv_day);
                RelativeLayout relativeLayout = (RelativeLayout) view.findViewById(R.id.rl_container);
                date.setText(formatDate(entry, "dd"));
                month.setText(formatDate(entry, "MMMM"));
                day.setText(formatDate(entry, "EEE"));
                // j counts only matched rows, so the striping always starts with white in each
                // section.
                if ((j & 1) == 0) {
                    relativeLayout.setBackgroundColor(Color.WHITE);
                } else {
                    relativeLayout.setBackgroundColor(Color.parseColor("#F1F0F0"));
                }
                // The lookup is skipped when the map is empty.
                if (holidayMap != null && holidayMap.size() > 0) {
                    holidayTitle.setText(TextUtils.join(", ", holidayMap.get(formatDate(entry, "yyyy-MM-dd"))));
                }
                j++;
                holidayListContainer.addView(view);
            }
        } else {
            // The empty-month message is built in code, with margins given in pixels.
            TextView textView = new TextView(activity);
            textView.setText(AppUtils.translate(activity, getResources().getString(R.string.cl_no_holiday_found)));
            textView.setTextColor(activity.getResources().getColor(R.color.caldroid_darker_gray));
            textView.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            textViewParams.setMargins(10, 10, 10, 20);
            textViewParams.gravity = Gravity.CENTER;
            textView.setLayoutParams(textViewParams);
            holidayListContainer.addView(textView);
        }
    }

    /**
     * Works like showHolidays for birthday dates, and additionally shows a tinted birthday icon on
     * every row.
     */
    private void showBirthdays(List<Date> entries, int currentMonthInView, int currentYearInView) {
        birthdayListContainer.removeAllViews();
        birthdaySection.setVisibility(View.VISIBLE);
        List<Date> temp_entries = new ArrayList<>();
        if (entries != null && entries.size() > 0) {
            for (Date entry : entries) {
                int month = Integer.parseInt(formatDate(entry, "MM"));
                int year = Integer.parseInt(formatDate(entry, "yyyy"));
                if (currentMonthInView == month && year == currentYearInView) {
                    temp_entries.add(entry);
                }
            }
        }
        // The divider above the birthday list is shown whether or not the month has entries.
        dividerThird.setVisibility(View.VISIBLE);
        if (temp_entries.size() > 0) {
            int j = 0;
            for (Date entry : temp_entries) {
                View view = LayoutInflater.from(activity).inflate(R.layout.holiday_item, null);
                TextView holidayTitle = (FontTextView) view.findViewById(R.id.tv_holiday_title);
                TextView month = (FontTextView) view.findViewById(R.id.tv_month);
                TextView date = (FontTextView) view.findViewById(R.id.tv_date);
                TextView day = (FontTextView) view.findViewById(R.id.tv_day);
                RelativeLayout relativeLayout = (RelativeLayout) view.findViewById(R.id.rl_container);
                ImageView birthdayIcon = (ImageView) view.findViewById(R.id.iv_birthday);
                birthdayIcon.setVisibility(View.VISIBLE);
                // Tint follows the same isBg rule as the header icons in initViews.
                if (app.getConfig().getUi().isBg()) {
                    birthdayIcon.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
                } else {
                    birthdayIcon.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
                }
                date.setText(formatDate(entry, "dd"));
                month.setText(formatDate(entry, "MMMM"));
                day.setText(formatDate(entry, "EEE"));
                if ((j & 1) == 0) {
                    relativeLayout.setBackgroundColor(Color.WHITE);
                } else {
                    relativeLayout.setBackgroundColor(Color.parseColor("#F1F0F0"));
                }
                if (birthdayMap != null && birthdayMap.size() > 0) {
                    holidayTitle.setText(TextUtils.join(", ", birthdayMap.get(formatDate(entry, "yyyy-MM-dd"))));
                }
                j++;
                birthdayListContainer.addView(view);
            }
        } else {
            TextView textView = new TextView(activity);
            textView.setText(AppUtils.translate(activity, getResources().getString(R.string.cl_no_birthday_found)));
            textView.setTextColor(activity.getResources().getColor(R.color.caldroid_darker_gray));
            LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            textViewParams.setMargins(10, 10, 10, 20);
            textViewParams.gravity = Gravity.CENTER;
            textView.setLayoutParams(textViewParams);
            birthdayListContainer.addView(textView);
        }
    }

    /**
     * Looks the tapped day up in both maps by its "yyyy-MM-dd" key, where null means no entry, and
     * handles four cases: both panels for a day with both kinds, one panel for a holiday or a
     * birthday alone, and for neither the holiday panel reused to show the no-event icon and a
     * translated message with the day number hidden.
     */
    private void showDayDetails(Date date) {
        List<String> holiday = null, birthday = null;
        if (holidayMap != null && holidayMap.size() > 0 && date != null) {
            holiday = holidayMap.get(formatDate(date, "yyyy-MM-dd"));
        }
        if (birthdayMap != null && birthdayMap.size() > 0 && date != null) {
            birthday = birthdayMap.get(formatDate(date, "yyyy-MM-dd"));
        }
        // The divider is shown in every case and is hidden again by onMonthChanged.
        dividerFirst.setVisibility(View.VISIBLE);
        if (holiday != null && birthday != null) {
            birthdayDetailLayout.setVisibility(View.VISIBLE);
            holidayDetailLayout.setVisibility(View.VISIBLE);
            holidayDateView.setVisibility(View.VISIBLE);
            holidayIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.event));
            holidayDateView.setText(formatDate(date, "dd"));
            holidayEventView.setText(TextUtils.join(", ", holiday));
            birthdayDateView.setVisibility(View.VISIBLE);
            birthdayIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.event));
            birthdayDateView.setText(formatDate(date, "dd"));
            birthdayEventView.setText(TextUtils.join(", ", birthday));
        } else if (holiday != null && birthday == null) {
            holidayDetailLayout.setVisibility(View.VISIBLE);
            birthdayDetailLayout.setVisibility(View.GONE);
            holidayDateView.setVisibility(View.VISIBLE);
            holidayIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.event));
            holidayDateView.setText(formatDate(date, "dd"));
            holidayEventView.setText(TextUtils.join(", ", holiday));
        } else if (holiday == null && birthday != null) {
            birthdayDetailLayout.setVisibility(View.VISIBLE);
            holidayDetailLayout.setVisibility(View.GONE);
            birthdayDateView.setVisibility(View.VISIBLE);
            birthdayIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.event));
            birthdayDateView.setText(formatDate(date, "dd"));
            birthdayEventView.setText(TextUtils.join(", ", birthday));
        } else {
            // With no entry at all, the birthday panel is hidden and the holiday panel carries the
            // no-event state.
            holidayDetailLayout.setVisibility(View.VISIBLE);
            birthdayDetailLayout.setVisibility(View.GONE);
            holidayDateView.setVisibility(View.GONE);
            holidayIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.no_event));
            holidayEventView.setText(AppUtils.translate(activity, getResources().getString(R.string.no_event)));
        }

    }

    /**
     * <p>Callback method when the holiday data response arrives</p>
     *
     * @param response holiday and birthday data returned by the request.
     */

    @Override
    public void onResponse(GenericResponse response, RequestInfo requestInfo, int număr) {
        // Loader and refresh spinner stop before the validity check, so they also stop when the
        // response is rejected.
        progressBar.setVisibility(View.GONE);
        swipeRefreshLayout.setRefreshing(false);
        // Only a valid response changes state; otherwise the collections stay as clearData left
        // them.
        if (AppUtils.isResponseValid(fragment, this, requestInfo, response, activity, true, număr)) {
            // The cast relies on this callback receiving the reply to the holiday request sent in
            // onProgress.
            HolidayResponse holidayResponse = (HolidayResponse) response;
            this.response = holidayResponse;
            // The maps are replaced, not merged, so entries from an earlier response do not
            // survive a refresh. An absent map in the response leaves its copy empty.
            holidayMap.clear();
            if (holidayResponse.getData() != null) holidayMap.putAll(holidayResponse.getData());
            birthdayMap.clear();
            if (holidayResponse.getBirthday() != null) birthdayMap.putAll(holidayResponse.getBirthday());
            // Date lists and list rows are rebuilt from this response alone.
            holidayDates.clear();
            birthdayDates.clear();
            items.clear();
            if (holidayResponse.getData() != null && holidayResponse.getData().size() > 0) {
                for (Map.Entry entry : holidayResponse.getData().entrySet()) {
                    // Each key is parsed with the same "yyyy-MM-dd" pattern that is used for
                    // lookups; a key that does not match yields null from parseDate.
                    holidayDates.add(parseDate(entry.getKey().toString(), "yyyy-MM-dd"));
                }
                Collections.sort(holidayDates);
                // Sections are drawn for the current month because the calendar opens on the month
                // containing today.
                showHolidays(holidayDates, Integer.parseInt(formatDate(Calendar.getInstance().getTime(), "MM")), Integer.parseInt(formatDate(Calendar.getInstance().getTime(), "yyyy")));
                for (Date date : holidayDates) {
                    // A false flag marks holiday rows for the adapter.
                    items.add(new Holiday(date, false));
                }
            }
            if (holidayResponse.getBirthday() != null && holidayResponse.getBirthday().size() > 0) {
                for (Map.Entry entry : holidayResponse.getBirthday().entrySet()) {
                    birthdayDates.add(parseDate(entry.getKey().toString(), "yyyy-MM-dd"));
                }
                Collections.sort(birthdayDates);
                showBirthdays(birthdayDates, Integer.parseInt(formatDate(Calendar.getInstance().getTime(), "MM")), Integer.parseInt(formatDate(Calendar.getInstance().getTime(), "yyyy")));
                for (Date date : birthdayDates) {
                    // A true flag marks birthday rows, so the adapter reads birthdayMap for these.
                    items.add(new Holiday(date, true));
                }
            }

            if (items != null && items.size() > 0) {
                // The comparator sorts newest first, and reverse then gives oldest first. Because
                // the sort is stable, a day with both kinds keeps the holiday row, added first,
                // ahead of the birthday row, so [H(d), B(d)] stays as is and the reverse turns it
                // into [B(d), H(d)].
                Collections.sort(items, new Comparator<Holiday>() {
                    @Override
                    public int compare(Holiday lhs, Holiday rhs) {
                        return rhs.getDate().compareTo(lhs.getDate());
                    }
                });
                Collections.reverse(items);
            }
            // The calendar is marked only after both maps hold the new data.
            calendarView.markDays(holidayMap, birthdayMap);
            // Notified after sorting, so month headers group contiguous rows.
            holidayAdapter.notifyDataSetChanged();
            // Same arrow rule as onMonthChanged, but compared with today's month, the month
            // initViews opened the calendar on.
            if (this.response != null && this.response.getStartDate() != null) {
                Date startDate = parseDate(this.response.getStartDate(), "yyyy-MM-dd");
                if (formatDate(startDate, "MM yyyy").equals(formatDate(new Date(), "MM yyyy"))) {
                    prevMonthButton.setVisibility(View.GONE);
                } else {
                    prevMonthButton.setVisibility(View.VISIBLE);
                }
            }
            if (this.response != null && this.response.getEndDate() != null) {
                Date endDate = parseDate(this.response.getEndDate(), "yyyy-MM-dd");
                if (formatDate(endDate, "MM yyyy").equals(formatDate(new Date(), "MM yyyy"))) {
                    nextMonthButton.setVisibility(View.GONE);
                } else {
                    nextMonthButton.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * <p>Called when retrieving data</p>
     *
     * @param requestType type of request
     */
    @Override
    public void onProgress(int requestType) {
        // Shows the loader and passes this fragment, the employee held by app and the request type
        // to ApiCaller.
        progressBar.setVisibility(View.VISIBLE);
        ApiCaller.getInstance().getHolidays(fragment, app.getEmployee(), requestType);
    }

    /**
     * <p>this is general method to format date</p>
     *
     * @param date    - date to be formated.
     * @param pattern - format used to formate the date.
     */
    @SuppressLint("SimpleDateFormat")
    private String formatDate(Date date, String pattern) {
        // A new SimpleDateFormat per call uses the default locale, so month and day names follow
        // the device language, and "MM" always gives two digits.
        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
        String formatted_date = dateFormat.format(date);
        return formatted_date;
    }

    /**
     * <p>this is general method to parse date</p>
     *
     * @param date    - string representation of date which needs to be parsed.
     * @param pattern - format used to parse the date.
     */
    @SuppressLint("SimpleDateFormat")
    public Date parseDate(String date, String pattern) {
        // Returns null when the text does not match the pattern, after printing the stack trace.
        Date parsed_date = null;
        try {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            parsed_date = format.parse(date);

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return parsed_date;
    }


}
