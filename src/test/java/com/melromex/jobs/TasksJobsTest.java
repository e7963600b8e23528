package com.melromex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.melromex.AppHost;
import com.melromex.BaseActivity;
import com.melromex.response.AppChannel;
import com.melromex.dialog.ConfirmDialog;
import com.melromex.model.TableState;
import com.melromex.model.Task;
import com.melromex.request.CreateTaskRequest;
import com.melromex.response.TaskDetailResponse;
import com.melromex.response.TaskListResponse;
import com.melromex.response.TaskTeamResponse;
import com.melromex.trackwick.R;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The jobs of tasks and field visits, through the app's own screens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TasksJobsTest {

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
    public void myTasksListByStatusWithRoute() throws Exception {
        createTask("Visit Sunrise", "CUS1");
        main.selectChannel(channel("employee_task"));
        settle();
        assertEquals("Visit Sunrise", text(main, R.id.tv_title, 0));
        // The route icon lets the user pick tasks; done shows the route through them.
        main.findViewById(R.id.iv_route).performClick();
        settle();
        main.findViewById(R.id.iv_selection).performClick();
        main.findViewById(R.id.iv_done).performClick();
        settle();
        DialogFragment route = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("gmap");
        assertEquals(View.GONE, route.requireView().findViewById(R.id.pb_loader).getVisibility());
        route.requireView().findViewById(R.id.iv_left_arrow).performClick();
        // The calendar icon filters by date: yesterday had no tasks.
        main.findViewById(R.id.iv_calendar).performClick();
        Dialog dates = ShadowDialog.getLatestDialog();
        ((Spinner) dates.findViewById(R.id.spn_quick_filter)).setSelection(2);
        settle();
        dates.findViewById(R.id.btn_apply).performClick();
        settle();
        assertNull(shown(main.getWindow().getDecorView(), R.id.tv_title, "Visit Sunrise"));
    }

    @Test
    public void taskDetailStartStageCompleteDelete() throws Exception {
        String other = createTask("Visit Blue Lake", "CUS2");
        String id = createTask("Visit Sunrise", "CUS1");
        main.selectChannel(channel("employee_task"));
        settle();
        ((View) find(main.getWindow().getDecorView(), R.id.tv_title, "Visit Sunrise").getParent()).performClick();
        settle();
        Dialog task = ShadowDialog.getLatestDialog();
        task.findViewById(R.id.btn_start).performClick();
        settle();
        // The form's start fields come first.
        Dialog start = ShadowDialog.getLatestDialog();
        ((TextView) start.findViewById(R.id.et_right_text)).setText("At the gate");
        start.findViewById(R.id.btn_update).performClick();
        settle();
        assertEquals("Complete task", ((TextView) task.findViewById(R.id.btn_start)).getText().toString());
        find(task.getWindow().getDecorView(), R.id.tv_title, "Met customer").performClick();
        settle();
        ((Spinner) task.findViewById(R.id.spinner_view)).setSelection(1);
        ((TextView) task.findViewById(R.id.et_text_area)).setText("Order of 20 boxes");
        task.findViewById(R.id.btn_start).performClick();
        settle();
        assertFalse(task.isShowing());
        TaskDetailResponse done = host.call(api -> api.getTaskDetail(host.listener(), host.app.getEmployee(), id, 0));
        assertEquals("COMPLETED", done.getDetails().getStatus());
        assertTrue(done.getDetails().getStages().get(0).isSelected());

        // A task not yet started can be deleted from its detail.
        main.showTaskDetailDialog(other, true);
        settle();
        ShadowDialog.getLatestDialog().findViewById(R.id.iv_add).performClick();
        settle();
        confirm();
        TaskListResponse pending = host.call(api -> api.loadTaskList(host.listener(), host.app.getEmployee(), new TableState(), null, null, "PENDING", 0));
        assertTrue(pending.getData().isEmpty());
    }

    @Test
    public void createTaskAndStartItWithADraft() throws Exception {
        main.selectChannel(channel("employee_task"));
        settle();
        visible(main.getWindow().getDecorView(), R.id.fab_add).performClick();
        settle();
        Dialog create = ShadowDialog.getLatestDialog();
        ((TextView) create.findViewById(R.id.et_title)).setText("Collect payment");
        create.findViewById(R.id.rl_task_type).performClick();
        settle();
        pick(R.id.tv_title, "Customer visit");
        create.findViewById(R.id.rl_place_name).performClick();
        settle();
        pick(R.id.tv_left, "Sunrise Traders");
        // Closed half way, the task is kept as a draft that the add button offers to resume.
        create.findViewById(R.id.btnHome).performClick();
        visible(main.getWindow().getDecorView(), R.id.fab_add).performClick();
        settle();
        confirm();
        create = ShadowDialog.getLatestDialog();
        assertEquals("Collect payment", ((TextView) create.findViewById(R.id.et_title)).getText().toString());
        assertEquals("Sunrise Traders", ((TextView) create.findViewById(R.id.tv_place_name)).getText().toString());
        create.findViewById(R.id.rl_contact_name).performClick();
        settle();
        pick(R.id.tv_left, "Ravi Kumar");
        ((Spinner) create.findViewById(R.id.spinner_view)).setSelection(2);
        ((TextView) create.findViewById(R.id.et_text_area)).setText("Cheque pending");
        create.findViewById(R.id.btn_start).performClick();
        settle();
        Dialog start = ShadowDialog.getLatestDialog();
        ((TextView) start.findViewById(R.id.et_right_text)).setText("Reached");
        start.findViewById(R.id.btn_update).performClick();
        settle();
        assertEquals("Complete task", ((TextView) create.findViewById(R.id.btn_start)).getText().toString());
        TaskListResponse started = host.call(api -> api.loadTaskList(host.listener(), host.app.getEmployee(), new TableState(), null, null, "INPROGRESS", 0));
        assertEquals("Collect payment", started.getData().get(0).getTitle());
        assertNull(host.app.preferences.getDraftTaskId());
    }

    @Test
    public void createATaskOfAFormWithoutStartCompletesIt() throws Exception {
        main.selectChannel(channel("employee_task"));
        settle();
        visible(main.getWindow().getDecorView(), R.id.fab_add).performClick();
        settle();
        Dialog create = ShadowDialog.getLatestDialog();
        ((TextView) create.findViewById(R.id.et_title)).setText("Drop 5 cartons");
        create.findViewById(R.id.rl_task_type).performClick();
        settle();
        pick(R.id.tv_title, "Delivery");
        create.findViewById(R.id.rl_place_name).performClick();
        settle();
        pick(R.id.tv_left, "Warehouse");
        ((TextView) visible(create.getWindow().getDecorView(), R.id.et_right_text)).setText("5");
        ((TextView) all(create.getWindow().getDecorView(), R.id.et_right_text).get(1)).setText("Store keeper");
        assertEquals("Complete task", ((TextView) create.findViewById(R.id.btn_start)).getText().toString());
        create.findViewById(R.id.btn_start).performClick();
        settle();
        assertFalse(create.isShowing());
        TaskListResponse completed = host.call(api -> api.loadTaskList(host.listener(), host.app.getEmployee(), new TableState(), null, null, "COMPLETED", 0));
        assertEquals("Drop 5 cartons", completed.getData().get(0).getTitle());
    }

    @Test
    public void taskClickToCallThroughTheServer() throws Exception {
        main.showTaskDetailDialog(createTask("Visit Sunrise", "CUS1"), true);
        settle();
        ShadowDialog.getLatestDialog().findViewById(R.id.iv_call).performClick();
        settle();
        ConfirmDialog info = (ConfirmDialog) main.getSupportFragmentManager().getFragments().get(main.getSupportFragmentManager().getFragments().size() - 1);
        assertEquals("Calling Ravi Kumar at 9811111112. Your phone will ring first.",
                ((TextView) info.requireView().findViewById(R.id.message)).getText().toString());
    }

    @Test
    public void teamTasksListCreateEditStageDelete() throws Exception {
        main.selectChannel(channel("employee_team_task"));
        settle();
        main.findViewById(R.id.iv_create).performClick();
        settle();
        Dialog create = ShadowDialog.getLatestDialog();
        create.findViewById(R.id.rl_task_type).performClick();
        settle();
        pick(R.id.tv_title, "Customer visit");
        ((TextView) create.findViewById(R.id.et_title)).setText("Stock audit");
        create.findViewById(R.id.rl_place_name).performClick();
        settle();
        pick(R.id.tv_left, "Blue Lake Pharmacy");
        create.findViewById(R.id.rl_contact_name).performClick();
        settle();
        pick(R.id.tv_left, "Meena Iyer");
        create.findViewById(R.id.rl_assign_to).performClick();
        settle();
        pick(R.id.tv_left, "Vikram Shah");
        ((Spinner) create.findViewById(R.id.spn_priority)).setSelection(1);
        create.findViewById(R.id.rl_start).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((Spinner) create.findViewById(R.id.spinner_view)).setSelection(1);
        ((TextView) create.findViewById(R.id.et_text_area)).setText("Count the shelves");
        create.findViewById(R.id.ll_btn).performClick();
        settle();
        assertFalse(create.isShowing());
        assertEquals("Vikram Shah", text(main, R.id.tv_emp_name, 0));

        // A tap opens it for edit: a new priority, then a stage, then delete.
        row(find(main.getWindow().getDecorView(), R.id.tv_title, "Stock audit")).performClick();
        settle();
        Dialog edit = ShadowDialog.getLatestDialog();
        ((Spinner) edit.findViewById(R.id.spn_priority)).setSelection(3);
        edit.findViewById(R.id.ll_btn).performClick();
        settle();
        assertFalse(edit.isShowing());
        row(find(main.getWindow().getDecorView(), R.id.tv_title, "Stock audit")).performClick();
        settle();
        edit = ShadowDialog.getLatestDialog();
        find(edit.getWindow().getDecorView(), R.id.tv_title, "Met customer").performClick();
        settle();
        String id = teamTasks().get(0).getId();
        TaskDetailResponse detail = host.call(api -> api.fetchTaskDetails(host.listener(), host.app.getEmployee(), id, null, 0));
        assertEquals("Low", detail.getDetails().getPriority());
        assertTrue(detail.getDetails().getStages().get(0).isSelected());
        edit.findViewById(R.id.iv_add).performClick();
        settle();
        confirm();
        assertTrue(teamTasks().isEmpty());
    }

    @Test
    public void taskRowCallsTheCustomersContactsAndTheTeamTaskOpensItsActionPage() throws Exception {
        createTask("Visit Sunrise", "CUS1");
        main.selectChannel(channel("employee_task"));
        settle();
        assertEquals("Ravi Kumar", text(main, R.id.tv_right_text, 0));
        visible(main.getWindow().getDecorView(), R.id.iv_action).performClick();
        Dialog contacts = ShadowDialog.getLatestDialog();
        ((View) find(contacts.getWindow().getDecorView(), R.id.tv_key, "Ravi Kumar").getParent()).performClick();
        assertEquals("tel:9811111112", String.valueOf(shadowOf(main).getNextStartedActivity().getData()));

        main.selectChannel(channel("employee_team_task"));
        settle();
        row(find(main.getWindow().getDecorView(), R.id.tv_title, "Visit Sunrise")).performClick();
        settle();
        ShadowDialog.getLatestDialog().findViewById(R.id.iv_actions).performClick();
        AlertDialog actions = (AlertDialog) ShadowDialog.getLatestDialog();
        actions.getListView().performItemClick(null, 0, 0);
        settle();
        WebView page = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("MyFragment")).requireView().findViewById(R.id.webView);
        String url = shadowOf(page).getLastLoadedUrl();
        assertTrue(new String(shadowOf(page).getWebViewClient().shouldInterceptRequest(page, url).getData().readAllBytes(), "UTF-8")
                .contains("<h1>Visit Sunrise</h1>"));
    }

    @Test
    public void visitCheckInAtACustomer() throws Exception {
        checkInAt("Sunrise Traders");
        assertEquals("Check out", ((TextView) main.findViewById(R.id.btn_checkin_out)).getText().toString());
    }

    @Test
    public void visitCheckOutWithFormAndCustomerCode() throws Exception {
        checkInAt("Sunrise Traders");
        main.findViewById(R.id.btn_checkin_out).performClick();
        settle();
        Dialog checkOut = ShadowDialog.getLatestDialog();
        choose(checkOut.findViewById(R.id.et_customer), "Customer visit");
        // Closed half way, the check-out is kept as a draft that the button offers to resume.
        checkOut.findViewById(R.id.iv_dismiss).performClick();
        main.findViewById(R.id.btn_checkin_out).performClick();
        settle();
        confirm();
        checkOut = ShadowDialog.getLatestDialog();
        assertEquals("Customer visit", ((TextView) checkOut.findViewById(R.id.et_customer)).getText().toString());
        ((Spinner) checkOut.findViewById(R.id.spinner_view)).setSelection(1);
        ((TextView) checkOut.findViewById(R.id.et_text_area)).setText("Order taken");
        checkOut.findViewById(R.id.btn_check_out).performClick();
        settle();
        locate();
        // The customer's code: sent to the contact picked, then typed in.
        Dialog code = ShadowDialog.getLatestDialog();
        String sent = codeSentDuring(() -> {
            code.findViewById(R.id.rl_select_employee).performClick();
            settle();
            row(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tv_employee_name, "Ravi Kumar")).performClick();
        });
        ((TextView) code.findViewById(R.id.et_comment)).setText((sent.startsWith("1") ? "2" : "1") + sent.substring(1));
        code.findViewById(R.id.ll_submit).performClick();
        settle();
        assertEquals("The code is wrong.", ShadowToast.getTextOfLatestToast());
        ((TextView) code.findViewById(R.id.et_comment)).setText(sent);
        code.findViewById(R.id.ll_submit).performClick();
        settle();
        assertEquals("Check in", ((TextView) main.findViewById(R.id.btn_checkin_out)).getText().toString());
    }

    interface Action {
        void run() throws Exception;
    }

    /** Runs the action and returns the one-time code the server sent meanwhile (it writes them to its console). */
    private static String codeSentDuring(Action action) throws Exception {
        PrintStream console = System.out;
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        System.setOut(new PrintStream(sent, true));
        try {
            action.run();
            AppHost.await(() -> sent.toString().contains("one-time code"));
            settle();
        } finally {
            System.setOut(console);
        }
        Matcher code = Pattern.compile("one-time code .*: (\\d+)").matcher(sent.toString());
        assertTrue("no code was sent", code.find());
        return code.group(1);
    }

    /** Types into the suggesting field and taps the suggestion (the row of its drop-down list). */
    private static void choose(AutoCompleteTextView field, String text) throws Exception {
        field.requestFocus();
        field.setText(text);
        field.showDropDown();
        settle();
        java.lang.reflect.Field popup = AutoCompleteTextView.class.getDeclaredField("mPopup");
        popup.setAccessible(true);
        ListView list = ((android.widget.ListPopupWindow) popup.get(field)).getListView();
        list.performItemClick(field.getAdapter().getView(0, null, list), 0, 0);
        settle();
    }

    /** Checks in at the customer from the dashboard's check button, where the device is. */
    private void checkInAt(String customer) throws Exception {
        main.findViewById(R.id.btn_checkin_out).performClick();
        settle();
        Dialog checkIn = ShadowDialog.getLatestDialog();
        checkIn.findViewById(R.id.et_customer).performClick();
        settle();
        pick(R.id.tv_left, customer);
        checkIn.findViewById(R.id.btn_check_in).performClick();
        settle();
        locate();
    }

    /** The device reports a GPS fix near the customer, the way the location provider would. */
    private void locate() throws InterruptedException {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(12.9692);
        fix.setLongitude(77.6011);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        settle();
    }

    private List<Task> teamTasks() throws InterruptedException {
        TaskTeamResponse pending = host.call(api -> api.loadTaskList(host.listener(), host.app.getEmployee(), 0, 50, null, null, null, "PENDING",
                null, null, null, null, 0));
        return pending.getData();
    }

    /** Taps the row showing this text in the picker on screen, then its done icon. */
    private static void pick(int id, String text) throws InterruptedException {
        Dialog picker = ShadowDialog.getLatestDialog();
        row(find(picker.getWindow().getDecorView(), id, text)).performClick();
        picker.findViewById(R.id.iv_done).performClick();
        settle();
    }

    /** The list row that holds this view. */
    private static View row(View view) {
        while (!(view.getParent() instanceof android.widget.AdapterView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    private static View visible(View root, int id) {
        return all(root, id).get(0);
    }

    private static List<View> all(View root, int id) {
        List<View> found = new ArrayList<>();
        collect(root, id, found);
        return found;
    }

    /** Taps the action button of the confirmation on screen. */
    private void confirm() throws InterruptedException {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof ConfirmDialog) {
                f.requireView().findViewById(R.id.btn_cancel).performClick();
            }
        }
        settle();
    }

    /** The view with this id that shows this text. */
    private static View find(View root, int id, String text) {
        View view = shown(root, id, text);
        if (view == null) {
            throw new AssertionError("nothing shows " + text);
        }
        return view;
    }

    private static View shown(View root, int id, String text) {
        List<View> found = new ArrayList<>();
        collect(root, id, found);
        for (View v : found) {
            if (((TextView) v).getText().toString().equals(text)) {
                return v;
            }
        }
        return null;
    }

    /** Lets answers arrive and runs what the screens posted, delayed ones too (the menu opens a channel after 250 ms). */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            AppHost.idle(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        }
    }

    /** The text of the n-th view with this id on the screen (the header's title is the first). */
    private static String text(Activity activity, int id, int n) {
        List<View> found = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), id, found);
        return ((TextView) found.get(n)).getText().toString();
    }

    private static void collect(View view, int id, List<View> found) {
        if (view.getId() == id && view.isShown()) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, found);
            }
        }
    }

    private String createTask(String title, String customerId) throws Exception {
        CreateTaskRequest request = new CreateTaskRequest();
        request.setFormId("FRM-VISIT");
        request.setTitle(title);
        request.setEmpCustomerId(customerId);
        request.setContactId("CUS1".equals(customerId) ? "CON1" : null);
        request.setStartTime(System.currentTimeMillis());
        TaskDetailResponse created = host.call(api -> api.createTask(host.listener(), request, host.app.getEmployee(), 0));
        return created.getDetails().getId();
    }

    private AppChannel channel(String type) {
        for (AppChannel c : host.app.getEmployee().getChannels()) {
            if (c.getChannelType() != null && c.getChannelType().name().equals(type)) {
                return c;
            }
            if (c.getSubChannel() != null) {
                for (AppChannel s : c.getSubChannel()) {
                    if (s.getChannelType() != null && s.getChannelType().name().equals(type)) {
                        return s;
                    }
                }
            }
        }
        throw new AssertionError("no channel " + type);
    }
}
