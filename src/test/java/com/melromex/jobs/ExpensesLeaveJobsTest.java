package com.melromex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.melromex.AppHost;
import com.melromex.BaseActivity;
import com.melromex.request.ApplyLeaveRequest;
import com.melromex.request.ExpenseGroupCreate;
import com.melromex.request.ExpenseRequest;
import com.melromex.response.AppChannel;
import com.melromex.response.GenericResponse;
import com.melromex.trackwick.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** The jobs of expenses, leave and holidays, through the app's own screens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ExpensesLeaveJobsTest {

    private AppHost host;
    private BaseActivity main;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        main = host.signIn();
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void expenseIsClaimedOnItsFormAndListedUnderPendingOnly() throws Exception {
        ExpenseRequest earlier = new ExpenseRequest();
        earlier.setExpFormId("FRM-FOOD");
        earlier.setClaimed("200");
        host.call(api -> api.createExpense(host.listener(), earlier, host.app.getEmployee(), 0));
        host.call(api -> api.createExpenseGroup(host.listener(), host.app.getEmployee(), 0, new ExpenseGroupCreate("Mumbai trip")));
        open("employee_expense");
        main.findViewById(R.id.fab_add).performClick();
        settle();
        Dialog expense = ShadowDialog.getLatestDialog();
        expense.findViewById(R.id.rl_expense_cat).performClick();
        settle();
        Dialog types = ShadowDialog.getLatestDialog();
        row(types.findViewById(R.id.lv_task_type), 0).performClick();
        types.findViewById(R.id.iv_done).performClick();
        settle();
        expense.findViewById(R.id.rl_expense_group).performClick();
        settle();
        Dialog groups = ShadowDialog.getLatestDialog();
        row(groups.findViewById(R.id.lv_task_type), 0).performClick();
        groups.findViewById(R.id.iv_done).performClick();
        ((TextView) expense.findViewById(R.id.et_right_text)).setText("450");
        expense.findViewById(R.id.tv_right_text).performClick();
        pickDate(0, 0, 0);
        ((TextView) expense.findViewById(R.id.et_text_area)).setText("Cab to the client");
        expense.findViewById(R.id.btn_create).performClick();
        settle();
        StickyListHeadersListView pending = page(0).findViewById(R.id.lv_task);
        assertEquals(2, pending.getAdapter().getCount());
        assertEquals("450.00", text(row(pending, 0), R.id.tv_currency));
        assertEquals("Cab to the client", text(row(pending, 0), R.id.tv_description));
        assertEquals("Mumbai trip", text(pending.getAdapter().getHeaderView(0, null, pending), R.id.header_title));
        assertEquals(0, ((StickyListHeadersListView) page(1).findViewById(R.id.lv_task)).getAdapter().getCount());
    }

    @Test
    public void claimDetailDownloadsThePdf() throws Exception {
        ExpenseRequest request = new ExpenseRequest();
        request.setExpFormId("FRM-TRAVEL");
        request.setClaimed("250");
        GenericResponse claim = host.call(api -> api.createExpense(host.listener(), request, host.app.getEmployee(), 0));
        shadowOf(host.app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_MEDIA_AUDIO);
        open("employee_expense");
        row(page(0).findViewById(R.id.lv_task), 0).performClick();
        settle();
        ShadowDialog.getLatestDialog().findViewById(R.id.iv_download).performClick();
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "expense-" + claim.getD() + ".pdf");
        AppHost.await(() -> file.length() > 0);
        assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1).startsWith("%PDF"));
    }

    @Test
    public void expenseGroupIsAddedAndClosedAndStaysListed() throws Exception {
        open("employee_expense");
        main.findViewById(R.id.iv_expense_group).performClick();
        settle();
        Dialog groups = ShadowDialog.getLatestDialog();
        groups.findViewById(R.id.iv_add).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        ((TextView) add.findViewById(R.id.et_title)).setText("Mumbai trip");
        add.findViewById(R.id.tv_add).performClick();
        settle();
        ListView list = groups.findViewById(R.id.lv_task_type);
        row(list, 0).performLongClick();
        Dialog status = ShadowDialog.getLatestDialog();
        ((Spinner) status.findViewById(R.id.spinner_view)).setSelection(1);
        settle();
        status.findViewById(R.id.btn_apply).performClick();
        settle();
        assertEquals("Mumbai trip", text(row(list, 0), R.id.tv_left));
        assertEquals("Closed", text(row(list, 0), R.id.tv_status));
    }

    @Test
    public void teamClaimIsApprovedForLessThanClaimed() throws Exception {
        open("employee_team_expense");
        View claim = row(page(0).findViewById(R.id.lv_task), 0);
        assertEquals("Vikram Shah", text(claim, R.id.tv_emp_name));
        claim.performClick();
        settle();
        Dialog detail = ShadowDialog.getLatestDialog();
        ((ViewGroup) detail.findViewById(R.id.ll_reff_status)).getChildAt(0).performClick();
        Dialog approve = ShadowDialog.getLatestDialog();
        TextView amount = approve.findViewById(R.id.el_approved_amount);
        // An unreadable amount approves nothing.
        amount.setText(".");
        approve.findViewById(R.id.ll_submit).performClick();
        settle();
        amount.setText("1000");
        approve.findViewById(R.id.ll_submit).performClick();
        settle();
        assertEquals("Approved", text(detail.getWindow().getDecorView(), R.id.tv_status));
        detail.findViewById(R.id.btnHome).performClick();
        settle();
        assertEquals(0, ((StickyListHeadersListView) page(0).findViewById(R.id.lv_task)).getAdapter().getCount());
        assertEquals("Hotel in Pune", text(row(page(1).findViewById(R.id.lv_task), 0), R.id.tv_title));
    }

    @Test
    public void leaveIsAppliedCountedInTheSummaryAndCancelledFromHistory() throws Exception {
        open("leave");
        ((Spinner) main.findViewById(R.id.ll_leave_type).findViewById(R.id.spinner_view)).setSelection(1);
        settle();
        main.findViewById(R.id.rl_from_date).performClick();
        pickDate(2031, 2, 10);
        main.findViewById(R.id.rl_to_date).performClick();
        pickDate(2031, 2, 12);
        main.findViewById(R.id.btn).performClick();
        settle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
        settle();
        View casual = ((ViewGroup) main.findViewById(R.id.ll_body)).getChildAt(0);
        assertEquals("3", text(((ViewGroup) casual).getChildAt(3)));
        ListView history = main.findViewById(R.id.lv_leave);
        assertEquals("(Pending)", text(row(history, 0), R.id.tv_status));
        row(history, 0).findViewById(R.id.iv_cancel_icon).performClick();
        settle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
        settle();
        assertEquals("(Cancelled)", text(row(history, 0), R.id.tv_status));
    }

    @Test
    public void teamLeaveIsApprovedFromItsDetail() throws Exception {
        ApplyLeaveRequest request = new ApplyLeaveRequest();
        request.setLeaveTypeId("LT-SL");
        request.setApplyType("FULL_DAY");
        request.setFromS("20/04/2031");
        request.setToS("21/04/2031");
        host.call(api -> api.applyLeave(host.listener(), request, host.app.getEmployee(), "EMP2", 0));
        open("employee_team_leave");
        ListView team = main.findViewById(R.id.lv_leave);
        assertEquals("Vikram Shah", text(row(team, 0), R.id.tv_employee_name));
        row(team, 0).performClick();
        settle();
        ShadowDialog.getLatestDialog().findViewById(R.id.rl_btn_schedule).performClick();
        settle();
        assertEquals("(Approved)", text(row(team, 0), R.id.tv_status));
    }

    @Test
    public void holidaysAndBirthdaysAreListed() throws Exception {
        open("employee_holiday");
        main.findViewById(R.id.iv_list).performClick();
        settle();
        StickyListHeadersListView list = main.findViewById(R.id.lv_holidays);
        assertTrue(list.isShown());
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.append(text(list.getAdapter().getView(i, null, list.getWrappedList()), R.id.tv_holiday_title)).append('|');
        }
        assertTrue(titles.toString(), titles.toString().contains("|Republic Day|"));
        assertTrue(titles.toString(), titles.toString().contains("|Asha Rao|"));
    }

    // The user's ways through the screens

    /** Opens the channel of type as a tap on its menu row does, and lets its list load. */
    private void open(String type) throws Exception {
        main.selectChannel(channel(type));
        settle();
    }

    private AppChannel channel(String type) {
        for (AppChannel c : main.trackApp.getEmployee().getChannels()) {
            if (c.getChannelType() != null && c.getChannelType().name().equals(type)) {
                return c;
            }
            for (AppChannel s : c.getSubChannel() == null ? java.util.List.<AppChannel>of() : c.getSubChannel()) {
                if (s.getChannelType() != null && s.getChannelType().name().equals(type)) {
                    return s;
                }
            }
        }
        throw new AssertionError("no channel " + type);
    }

    /** Runs the main thread's delayed work (the menu's 250 ms) and lets answers arrive. */
    private static void settle() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        for (int i = 0; i < 5; i++) {
            AppHost.idle(100);
        }
    }

    /** Sets the open date picker to the day (year 0: keeps its day) and presses its OK. */
    private static void pickDate(int year, int month, int day) throws Exception {
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        if (year > 0) {
            picker.updateDate(year, month, day);
        }
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** The status tab page at position of the pager on the main screen. */
    private View page(int position) {
        return ((ViewGroup) main.findViewById(R.id.pager)).getChildAt(position);
    }

    private static View row(View list, int position) {
        if (list instanceof StickyListHeadersListView) {
            StickyListHeadersListView sticky = (StickyListHeadersListView) list;
            return sticky.getAdapter().getView(position, null, sticky.getWrappedList());
        }
        ListView rows = (ListView) list;
        return rows.getAdapter().getView(position, null, rows);
    }

    private static String text(View view, int id) {
        return text(view.findViewById(id));
    }

    private static String text(View view) {
        return String.valueOf(((TextView) view).getText());
    }
}
