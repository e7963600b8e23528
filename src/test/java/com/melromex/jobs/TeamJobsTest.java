package com.melromex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.melromex.AppHost;
import com.melromex.ReportDetailActivity;
import com.melromex.TeamDetailActivity;
import com.melromex.adapter.TabResponsePagerAdapter;
import com.melromex.adapter.TabsPagerAdapter;
import com.melromex.adapter.TaskPagerAdapter;
import com.melromex.commons.CommonUtils;
import com.melromex.helper.DateFormats;
import com.melromex.model.KeyValueModel;
import com.melromex.model.Manpower;
import com.melromex.model.TableState;
import com.melromex.request.ApplyLeaveRequest;
import com.melromex.request.ManpowerCreateRequest;
import com.melromex.request.PunchInOut;
import com.melromex.response.GenericResponse;
import com.melromex.response.ManpowerResponse;
import com.melromex.response.ScreenshotResponse;
import com.melromex.trackwick.R;
import com.wafflecopter.multicontactpicker.MultiContactPickerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/** The jobs of the manager's team, the employee's tracks and reports, manpower and call logs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TeamJobsTest extends MenuJobs {

    @Test
    public void teamMemberDetailShowsTheirDayInItsTabs() throws Exception {
        long in = punchIn();
        TeamDetailActivity detail = openTeamMember(0);
        assertEquals("Asha Rao", text(detail.getWindow().getDecorView(), R.id.title));
        ListView days = tab(detail, 2).findViewById(R.id.lv_attendance);
        assertEquals(1, days.getCount());
        ListView feed = tab(detail, 5).findViewById(R.id.feed_listView);
        assertEquals("PI", text(row(feed, 0), R.id.tv_employee_title));
        // The event's time, not the time of viewing.
        assertEquals(in / 60000.0, new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH).parse(text(row(feed, 0), R.id.tv_actual_date)).getTime() / 60000.0, 1.01);
    }

    @Test
    public void teamMemberLeaveCommentedAfterTheSecondPageReloadsFromTheFirstPage() throws Exception {
        for (int day = 1; day <= 21; day++) {
            ApplyLeaveRequest request = new ApplyLeaveRequest();
            request.setLeaveTypeId("LT-CL");
            request.setApplyType("HALF_DAY");
            request.setFromS(String.format("%02d/05/2031", day));
            request.setToS(String.format("%02d/05/2031", day));
            host.call(api -> api.applyLeave(host.listener(), request, host.app.getEmployee(), "EMP1", 0));
        }
        TeamDetailActivity detail = openTeamMember(0);
        ListView leaves = tab(detail, 3).findViewById(R.id.lv_leave);
        leaves.setSelection(19);
        settle();
        assertEquals(21, leaves.getAdapter().getCount());
        row(leaves, 0).findViewById(R.id.ll_middle_container).performClick();
        Dialog comment = ShadowDialog.getLatestDialog();
        ((TextView) comment.findViewById(R.id.et_comments)).setText("Family function");
        comment.findViewById(R.id.btn_update).performClick();
        settle();
        assertEquals(20, leaves.getAdapter().getCount());
        assertEquals("Family function", text(row(leaves, 0), R.id.tv_comment));
    }

    @Test
    public void aCheckInOnAFormReachesTheManagersActivityFilledIn() throws Exception {
        main = host.signIn("sanjay@example.com", "Sanjay@123");
        main.findViewById(R.id.btn_checkin_out).performClick();
        settle();
        Dialog form = ShadowDialog.getLatestDialog();
        ((Spinner) form.findViewById(R.id.spinner_view)).setSelection(2);
        ((TextView) form.findViewById(R.id.et_text_area)).setText("Meter fitting");
        form.findViewById(R.id.btn_check_in).performClick();
        settle();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(12.9081);
        fix.setLongitude(77.6476);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        settle();

        main = host.signIn();
        open("employee_team");
        ListView team = main.findViewById(R.id.listView);
        int sanjay = 0;
        while (!text(row(team, sanjay), R.id.tv_employee_name).equals("Sanjay Verma")) {
            sanjay++;
        }
        ListView feed = tab(openTeamMember(sanjay), 5).findViewById(R.id.feed_listView);
        assertEquals("Checked in: Site check-in", text(row(feed, 0), R.id.tv_title));
        row(feed, 0).findViewById(R.id.iv_check_in_details).performClick();
        Dialog filled = ShadowDialog.getLatestDialog();
        assertEquals("Meter fitting", text(filled.getWindow().getDecorView(), R.id.et_text_area));
        assertEquals(View.GONE, filled.findViewById(R.id.btn_check_in).getVisibility());
    }

    @Test
    public void managerForcesAPunchOutFromTheTeamMemberMenu() throws Exception {
        long in = punchIn();
        TeamDetailActivity detail = openTeamMember(0);
        detail.findViewById(R.id.iv_menu).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_reff_force_punch_out).performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        Calendar out = Calendar.getInstance();
        out.setTimeInMillis(in + 60000);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(out.get(Calendar.HOUR_OF_DAY), out.get(Calendar.MINUTE));
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        lastDialogFragment(detail).findViewById(R.id.btn_cancel).performClick();
        settle();
        ListView days = tab(detail, 2).findViewById(R.id.lv_attendance);
        assertEquals(String.format("%02d:%02d", out.get(Calendar.HOUR) == 0 ? 12 : out.get(Calendar.HOUR), out.get(Calendar.MINUTE)),
                text(row(days, 0), R.id.tv_punch_out_time).substring(0, 5));
    }

    @Test
    public void myTracksShowTheDayPickedInTheHeader() throws Exception {
        long in = punchIn();
        open("employee_tracks");
        ViewGroup timeline = main.findViewById(R.id.ll_timeline);
        assertEquals("Punched in", text(timeline.getChildAt(0), R.id.tv_label));
        assertEquals(new SimpleDateFormat("hh:mm a", Locale.ENGLISH).format(new Date(in)) + " ( 0h 0m )", text(timeline.getChildAt(0), R.id.tv_date));
        main.findViewById(R.id.tv_right_side).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        picker.updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(DateFormats.longDateFormat.format(yesterday.getTime()), text(main.getWindow().getDecorView(), R.id.tv_right_side));
        assertEquals(0, timeline.getChildCount());
        // The playback page replays the same day, from its midnight to its end.
        String day = new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(yesterday.getTime());
        assertEquals(day + " 00:00 - " + day + " 23:59", text(main.getWindow().getDecorView(), R.id.tv_date_filter));
    }

    @Test
    public void attendanceReportListsTheDaysOfTheRangePicked() throws Exception {
        punchIn();
        open("attendance");
        View report = main.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        ListView days = report.findViewById(R.id.lv_attendance);
        assertEquals(1, days.getCount());
        main.findViewById(R.id.iv_calendar).performClick();
        Dialog filter = ShadowDialog.getLatestDialog();
        Spinner quick = filter.findViewById(R.id.spn_quick_filter);
        for (int i = 0; i < quick.getCount(); i++) {
            if ("YESTERDAY".equals(((KeyValueModel) quick.getItemAtPosition(i)).getKey())) {
                quick.setSelection(i);
            }
        }
        settle();
        filter.findViewById(R.id.btn_apply).performClick();
        settle();
        assertEquals(0, days.getCount());
        assertEquals("No attendance found", text(report, R.id.error_message));
    }

    @Test
    public void employeeInsightShowsTheTeamThenTheEmployeesFiltered() throws Exception {
        open("employee_team_insight");
        View insight = main.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        ViewGroup table = insight.findViewById(R.id.tb_body);
        assertEquals(11, table.getChildCount());
        assertEquals("0", text(insight, R.id.tv_value_diff));
        main.findViewById(R.id.iv_filter).performClick();
        Dialog filter = ShadowDialog.getLatestDialog();
        filter.findViewById(R.id.iv_add_employee).performClick();
        settle();
        Dialog employees = ShadowDialog.getLatestDialog();
        row(employees.findViewById(R.id.lv_listing), 0).findViewById(R.id.rl_container).performClick();
        employees.findViewById(R.id.tv_apply).performClick();
        filter.findViewById(R.id.btn_apply).performClick();
        settle();
        assertEquals(1, table.getChildCount());
        // Clear in the employee list, then back out of it: the filter keeps its employee.
        main.findViewById(R.id.iv_filter).performClick();
        filter = ShadowDialog.getLatestDialog();
        filter.findViewById(R.id.iv_add_employee).performClick();
        settle();
        employees = ShadowDialog.getLatestDialog();
        employees.findViewById(R.id.tv_clear).performClick();
        employees.onBackPressed();
        filter.findViewById(R.id.btn_apply).performClick();
        settle();
        assertEquals(1, table.getChildCount());
    }

    @Test
    public void screenshotsOfAnEmployeeOpenAndOneIsDeleted() throws Exception {
        open("team_screenshot");
        View page = main.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        page.findViewById(R.id.rl_select_employee).performClick();
        click(ShadowDialog.getLatestDialog().findViewById(R.id.listView), 1);
        StickyListHeadersListView shots = page.findViewById(R.id.lv_task);
        assertEquals(1, shots.getCount());
        shots.getAdapter().getView(0, null, shots.getWrappedList()).performClick();
        Dialog detail = ShadowDialog.getLatestDialog();
        assertEquals("Vikram Shah", text(detail.getWindow().getDecorView(), R.id.title));
        detail.findViewById(R.id.iv_delete).performClick();
        settle();
        lastDialogFragment(main).findViewById(R.id.btn_cancel).performClick();
        settle();
        ScreenshotResponse left = host.call(api -> api.getScreenshots(host.listener(), new TableState(), host.app.getEmployee(), "EMP2", null, 0));
        assertEquals(0, left.getData().size());
    }

    @Test
    public void reportTemplatesListAndASharedReportOpensAsATableAndExportsAsPdf() throws Exception {
        punchIn();
        open("report");
        View page = main.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        ((TabLayout) page.findViewById(R.id.tabLayout)).getTabAt(2).select();
        settle();
        ListView templates = ((TabsPagerAdapter) ((ViewPager) page.findViewById(R.id.pager)).getAdapter()).getCurrentFragment()
                .getView().findViewById(R.id.lv_reports);
        assertEquals("Daily punches", text(row(templates, 0), R.id.tv_title));
        // A row reused for a template without a description shows none.
        View reused = templates.getAdapter().getView(1, row(templates, 0), templates);
        assertEquals("Late arrivals", text(reused, R.id.tv_title));
        assertEquals(0, ((ViewGroup) reused.findViewById(R.id.ll_middle_container)).getChildCount());
        ((TabLayout) page.findViewById(R.id.tabLayout)).getTabAt(1).select();
        settle();
        ListView reports = ((TabsPagerAdapter) ((ViewPager) page.findViewById(R.id.pager)).getAdapter()).getCurrentFragment()
                .getView().findViewById(R.id.lv_reports);
        row(reports, 0).findViewById(R.id.ll_middle_container).performClick();
        ReportDetailActivity report = host.open(ReportDetailActivity.class, AppHost.waitForNext(main)).get();
        settle();
        assertEquals(4, ((ViewGroup) report.findViewById(R.id.tb_header)).getChildCount());
        assertEquals(1, ((ViewGroup) report.findViewById(R.id.tb_body)).getChildCount());
        shadowOf(host.app).grantPermissions(CommonUtils.getStoragePermissions());
        report.findViewById(R.id.iv_settings).performClick();
        ViewGroup menu = shadowOf(host.app).getLatestPopupWindow().getContentView().findViewById(R.id.ll_pop_up);
        menu.getChildAt(1).findViewById(R.id.tv_menu_title).performClick();
        AppHost.await(report::isFinishing);
        File pdf = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Daily attendance.pdf");
        assertEquals("%PDF", new String(java.nio.file.Files.readAllBytes(pdf.toPath()), 0, 4, "US-ASCII"));
    }

    @Test
    public void manpowerWorkerAddedAndPunchedInOfflineReachesTheServer() throws Exception {
        Robolectric.setupContentProvider(DeviceGallery.class, MediaStore.AUTHORITY);
        open("employee_manpower");
        main.findViewById(R.id.fab_add).performClick();
        settle();
        Dialog form = ShadowDialog.getLatestDialog();
        ((TextView) form.findViewById(R.id.et_emp_name)).setText("Ravi Kumar");
        ((TextView) form.findViewById(R.id.et_emp_identifier)).setText("MP-7");
        ((Spinner) form.findViewById(R.id.spn_emp_gender)).setSelection(1);
        form.findViewById(R.id.tv_color).performClick();
        GridView colours = (GridView) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView();
        colours.performItemClick(colours, 0, 0);
        for (int date : new int[]{R.id.tv_dob, R.id.tv_doj}) {
            form.findViewById(date).performClick();
            ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            settle();
        }
        // The worker's tags (Skill and Contractor) are asked on the form.
        ((TextView) form.findViewById(R.id.et_name)).setText("Shree Builders");
        form.findViewById(R.id.iv_done).performClick();
        settle();
        ListView workers = main.findViewById(R.id.lv_manpower);
        // The summary boxes head the list.
        assertEquals(1, workers.getHeaderViewsCount());
        assertEquals("Ravi Kumar", text(row(workers, 1), R.id.tv_title));
        // The edit form shows the dates as they were saved.
        CharSequence born = ((TextView) form.findViewById(R.id.tv_dob)).getText();
        row(workers, 1).findViewById(R.id.iv_edit).performClick();
        settle();
        assertEquals(born.toString(), text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tv_dob));
        ShadowDialog.getLatestDialog().dismiss();
        row(workers, 1).findViewById(R.id.rl_punch_btn).performClick();
        // The selfie camera opens; Robolectric's camera gives no frame, so its photo reaches the
        // main screen as the camera dialog hands it on.
        main.onImageSaved(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888), ((Manpower) workers.getAdapter().getItem(1)).getId());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        settle();
        ManpowerResponse register = host.call(api -> api.getManpowerList(host.listener(), host.app.getEmployee(), null, 0, 20, 0));
        assertEquals("IN", register.getData().get(0).getPunchState());
        assertEquals("Shree Builders", register.getData().get(0).getGroup());
    }

    @Test
    public void manpowerListAsksForTheNextPageAtItsEnd() throws Exception {
        for (int i = 1; i <= 21; i++) {
            ManpowerCreateRequest worker = new ManpowerCreateRequest();
            worker.setName("Worker " + i);
            host.call(api -> api.createManpower(host.listener(), worker, host.app.getEmployee(), 0));
        }
        open("employee_manpower");
        ListView workers = main.findViewById(R.id.lv_manpower);
        // The summary boxes head the list.
        assertEquals(21, workers.getCount());
        workers.setSelection(20);
        settle();
        assertEquals(22, workers.getCount());
    }

    @Test
    public void callLogsListTheCallsAndAContactPickedBecomesAPersonalNumber() throws Exception {
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        shadowOf(host.app).grantPermissions(android.Manifest.permission.READ_CONTACTS);
        open("call_log");
        View page = main.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        TaskPagerAdapter tabs = (TaskPagerAdapter) ((ViewPager) page.findViewById(R.id.pager)).getAdapter();
        StickyListHeadersListView calls = tabs.getCurrentFragment().getView().findViewById(R.id.lv_task);
        assertEquals(1, calls.getCount());
        calls.getAdapter().getView(0, null, calls.getWrappedList()).findViewById(R.id.iv_delete).performClick();
        settle();
        lastDialogFragment(main).findViewById(R.id.btn_cancel).performClick();
        settle();
        assertEquals(0, calls.getCount());
        ((TabLayout) page.findViewById(R.id.tabLayout)).getTabAt(1).select();
        settle();
        View personal = tabs.getCurrentFragment().getView();
        personal.findViewById(R.id.floating_action_button).performClick();
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        MultiContactPickerActivity picker = host.open(MultiContactPickerActivity.class, pick).get();
        ViewGroup form = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        ListView contacts = (ListView) form.getChildAt(0);
        AppHost.await(() -> contacts.getCount() > 0);
        contacts.performItemClick(null, 0, 0);
        form.getChildAt(1).performClick();
        shadowOf(main).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        settle();
        assertEquals(DeviceContacts.NUMBER, text(row(personal.findViewById(R.id.lv_task), 0), R.id.tv_duration));
    }

    /** Punches the signed-in employee in as the dashboard does; returns the time. */
    private long punchIn() throws Exception {
        PunchInOut punch = new PunchInOut();
        punch.setPunchState("IN");
        long at = System.currentTimeMillis();
        GenericResponse answer = host.call(api -> api.punchInOut(host.listener(), punch, host.app.getEmployee(), 0));
        assertTrue(answer.isS());
        return at;
    }

    @Test
    public void teamFilterNarrowsTheEmployeesByDesignation() throws Exception {
        open("employee_team");
        ListView team = main.findViewById(R.id.listView);
        assertEquals(11, team.getCount());
        main.findViewById(R.id.iv_filter).performClick();
        Dialog filter = ShadowDialog.getLatestDialog();
        View designation = ((ViewGroup) filter.findViewById(R.id.ll_filter_view)).getChildAt(1);
        ((TextView) designation.findViewById(R.id.et_search)).setText("manager");
        filter.findViewById(R.id.tv_apply).performClick();
        settle();
        assertEquals(1, team.getCount());
        assertEquals("Vikram Shah", text(row(team, 0), R.id.tv_employee_name));

        // A value emptied later filters no more.
        main.findViewById(R.id.iv_filter).performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        ((TextView) ((ViewGroup) again.findViewById(R.id.ll_filter_view)).getChildAt(1).findViewById(R.id.et_search)).setText("");
        again.findViewById(R.id.tv_apply).performClick();
        settle();
        assertEquals(11, team.getCount());
    }

    /** Taps the team member's row in the team channel and opens the screen it starts. */
    private TeamDetailActivity openTeamMember(int position) throws Exception {
        open("employee_team");
        click(main.findViewById(R.id.listView), position);
        TeamDetailActivity detail = host.open(TeamDetailActivity.class, AppHost.waitForNext(main)).get();
        settle();
        return detail;
    }

    /** Taps the detail's tab and returns its page. */
    private static View tab(TeamDetailActivity detail, int position) throws Exception {
        ((TabLayout) detail.findViewById(R.id.tabLayout)).getTabAt(position).select();
        settle();
        ViewPager pager = detail.findViewById(R.id.pager);
        return ((TabResponsePagerAdapter) pager.getAdapter()).getCurrentFragment().getView();
    }
}
