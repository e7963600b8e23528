/*
 * Stand-in for stacktips' CustomCalendarView (a fork that marks holidays and birthdays), which no
 * registry here serves. It draws one month as a grid of weeks under the weekday names, starting on
 * the chosen first day of the week, with the neighbouring months' days in grey when asked. Today
 * is circled; a holiday's day is filled in red and a birthday's gets a blue dot (days are the
 * "yyyy-MM-dd" keys of the maps given). Tapping a day of the month reports it; moving to the
 * previous or next month reports the month.
 */
package com.stacktips.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class CustomCalendarView extends View {

    private static final int HOLIDAY_COLOR = Color.rgb(229, 57, 53);
    private static final int BIRTHDAY_COLOR = Color.rgb(30, 136, 229);

    private final SimpleDateFormat dayKey = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Calendar currentCalendar = Calendar.getInstance();
    private int firstDayOfWeek = Calendar.SUNDAY;
    private boolean showOverflowDate = true;
    private CalendarListener calendarListener;
    private final Set<String> holidays = new HashSet<>();
    private final Set<String> birthdays = new HashSet<>();

    public CustomCalendarView(Context context) {
        super(context);
    }

    public CustomCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFirstDayOfWeek(int firstDayOfWeek) {
        this.firstDayOfWeek = firstDayOfWeek;
        invalidate();
    }

    public void setShowOverflowDate(boolean showOverflowDate) {
        this.showOverflowDate = showOverflowDate;
        invalidate();
    }

    public void setCalendarListener(CalendarListener calendarListener) {
        this.calendarListener = calendarListener;
    }

    /** Shows the month of the given calendar. */
    public void refreshCalendar(Calendar calendar) {
        currentCalendar = (Calendar) calendar.clone();
        invalidate();
    }

    public void nextMonth() {
        changeMonth(1);
    }

    public void previousMonth() {
        changeMonth(-1);
    }

    private void changeMonth(int by) {
        currentCalendar.add(Calendar.MONTH, by);
        invalidate();
        if (calendarListener != null) {
            calendarListener.onMonthChanged(firstOfMonth().getTime());
        }
    }

    /** Marks the days that are keys ("yyyy-MM-dd") of either map. */
    public void markDays(LinkedHashMap<String, List<String>> holidays, LinkedHashMap<String, List<String>> birthdays) {
        this.holidays.clear();
        this.birthdays.clear();
        if (holidays != null) {
            this.holidays.addAll(holidays.keySet());
        }
        if (birthdays != null) {
            this.birthdays.addAll(birthdays.keySet());
        }
        invalidate();
    }

    private Calendar firstOfMonth() {
        Calendar first = (Calendar) currentCalendar.clone();
        first.set(Calendar.DAY_OF_MONTH, 1);
        first.set(Calendar.HOUR_OF_DAY, 0);
        first.set(Calendar.MINUTE, 0);
        first.set(Calendar.SECOND, 0);
        first.set(Calendar.MILLISECOND, 0);
        return first;
    }

    /** The day in the top left cell of the grid. */
    private Calendar gridStart() {
        Calendar start = firstOfMonth();
        start.add(Calendar.DAY_OF_MONTH, -((start.get(Calendar.DAY_OF_WEEK) - firstDayOfWeek + 7) % 7));
        return start;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Seven rows (the weekday names and six weeks) of square cells, unless a height is set.
        int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
                ? MeasureSpec.getSize(heightMeasureSpec) : width;
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cellWidth = getWidth() / 7f, cellHeight = getHeight() / 7f;
        float radius = Math.min(cellWidth, cellHeight) * 0.4f;
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(cellHeight * 0.35f);
        SimpleDateFormat weekday = new SimpleDateFormat("EEE", Locale.getDefault());
        Calendar day = gridStart();
        paint.setColor(Color.DKGRAY);
        for (int column = 0; column < 7; column++) {
            canvas.drawText(weekday.format(day.getTime()), (column + 0.5f) * cellWidth, cellHeight * 0.6f, paint);
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        day = gridStart();
        int month = currentCalendar.get(Calendar.MONTH);
        String today = dayKey.format(Calendar.getInstance().getTime());
        for (int cell = 0; cell < 42; cell++, day.add(Calendar.DAY_OF_MONTH, 1)) {
            boolean inMonth = day.get(Calendar.MONTH) == month;
            if (!inMonth && !showOverflowDate) {
                continue;
            }
            float cx = (cell % 7 + 0.5f) * cellWidth, cy = (cell / 7 + 1.5f) * cellHeight;
            String key = dayKey.format(day.getTime());
            boolean holiday = inMonth && holidays.contains(key);
            if (holiday) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(HOLIDAY_COLOR);
                canvas.drawCircle(cx, cy, radius, paint);
            }
            if (key.equals(today)) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(radius * 0.1f);
                paint.setColor(Color.DKGRAY);
                canvas.drawCircle(cx, cy, radius, paint);
            }
            if (inMonth && birthdays.contains(key)) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(BIRTHDAY_COLOR);
                canvas.drawCircle(cx, cy + radius * 0.65f, radius * 0.15f, paint);
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(holiday ? Color.WHITE : inMonth ? Color.BLACK : Color.LTGRAY);
            canvas.drawText(String.valueOf(day.get(Calendar.DAY_OF_MONTH)), cx, cy + paint.getTextSize() / 3f, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            return true;
        }
        if (event.getActionMasked() != MotionEvent.ACTION_UP || getWidth() == 0 || getHeight() == 0) {
            return false;
        }
        int column = (int) (event.getX() / (getWidth() / 7f));
        int row = (int) (event.getY() / (getHeight() / 7f)) - 1;
        if (row < 0 || row > 5 || column < 0 || column > 6) {
            return false;
        }
        Calendar day = gridStart();
        day.add(Calendar.DAY_OF_MONTH, row * 7 + column);
        if (day.get(Calendar.MONTH) == currentCalendar.get(Calendar.MONTH) && calendarListener != null) {
            calendarListener.onDateSelected(day.getTime());
        }
        return true;
    }
}
