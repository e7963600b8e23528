package com.melromex.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.os.Looper;

import com.google.gson.Gson;
import com.melromex.commons.RequestInfo;
import com.melromex.commons.TrackApplication;
import com.melromex.helper.AppPreferences;
import com.melromex.model.AppConfigResponse;
import com.melromex.model.AttendanceReport;
import com.melromex.model.ExpenseList;
import com.melromex.model.FilterOperation;
import com.melromex.model.FilterType;
import com.melromex.model.LeaveList;
import com.melromex.model.TableFilter;
import com.melromex.model.TableState;
import com.melromex.model.TaskList;
import com.melromex.model.User;
import com.melromex.network.listener.UploadView;
import com.melromex.request.ApplyLeaveRequest;
import com.melromex.request.CreateTaskRequest;
import com.melromex.request.EmpCustomerRequest;
import com.melromex.request.ExpenseRequest;
import com.melromex.request.LoginRequest;
import com.melromex.request.PunchInOut;
import com.melromex.response.AttendanceReportResponse;
import com.melromex.response.CustomerGetResponse;
import com.melromex.response.ExpenseListResponse;
import com.melromex.response.GenericResponse;
import com.melromex.response.LayoutResponse;
import com.melromex.response.LeaveResponse;
import com.melromex.response.PunchResponse;
import com.melromex.response.TaskDetailResponse;
import com.melromex.response.TaskListResponse;
import com.melromex.stub.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.function.Consumer;

/**
 * The app's requests, sent by ApiCaller to the stand-in server (stubs/server) started on this
 * machine, with the config URL setting pointed at it: what one request stores, the next one reads.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private StandInServer server;
    private GenericResponse response;
    private RequestInfo info;
    private final UploadView listener = new UploadView() {
        @Override
        public void onResponse(GenericResponse r, RequestInfo i, int f) {
            response = r;
            info = i;
        }

        @Override
        public Context getContext() {
            return context;
        }
    };

    @Before
    public void setUp() throws Exception {
        // Android sets the user agent the app's client sends; the JVM doesn't.
        System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; U; Android 15)");
        server = StandInServer.start(0);
        new AppPreferences(context).setSelectedConfig(server.configUrl());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Sends a request through ApiCaller and waits for its answer on the main looper. */
    @SuppressWarnings("unchecked")
    private <T extends GenericResponse> T send(Consumer<ApiCaller> request) throws InterruptedException {
        response = null;
        request.accept(ApiCaller.getInstance());
        for (int i = 0; i < 500 && response == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull("no answer reached the listener", response);
        return (T) response;
    }

    private static LoginRequest login(String username, String password) {
        LoginRequest request = new LoginRequest();
        request.setUsername(username);
        request.setPassword(password);
        return request;
    }

    /** Fetches the config and logs in as the seeded employee. */
    private User logIn() throws InterruptedException {
        send(api -> api.init(listener));
        User user = send(api -> api.login2(listener, login("asha@example.com", "Asha@123"), null));
        assertTrue(user.getEd(), user.isS());
        return user;
    }

    private static TableState firstPage() {
        TableState state = new TableState();
        state.setPagination(new TableState.Pagination(0, 20));
        return state;
    }

    @Test
    public void configPointsEveryRequestAtTheServerAndKnowsTheSessionOnceLoggedIn() throws Exception {
        AppConfigResponse config = send(api -> api.init(listener));
        assertTrue(config.isS());
        assertFalse(config.isLoggedIn());
        assertEquals(server.configUrl().replace("config", "emp/punch"), config.getUrls().get("emp/punch").getUrl());
        assertTrue(config.getUrls().containsKey("emp/upload"));
        // The screens parse these colours.
        Color.parseColor(config.getUi().getColors().getHeader().getBg());
        Color.parseColor(config.getUi().getColors().getHeader().getSlider());
        Color.parseColor(config.getUi().getColors().getMenu().getTitle_sel());

        // As StartActivity and LoginActivity keep them: the config, then the session user.
        TrackApplication app = (TrackApplication) context;
        app.setAppConfig(config);
        User user = send(api -> api.login2(listener, login("asha@example.com", "Asha@123"), null));
        app.setSessionUser(user);
        config = send(api -> api.init(listener));
        assertTrue(config.isLoggedIn());
        assertEquals(user.getId(), config.getEmployeeResponse().getId());
        assertFalse(config.getEmployeeResponse().getChannels().isEmpty());
        assertEquals("OUT", config.getEmployeeResponse().getPunchInOutResponse().getPunchState());
    }

    @Test
    public void loginChecksThePasswordAndLaterRequestsTheSession() throws Exception {
        send(api -> api.init(listener));
        User refused = send(api -> api.login2(listener, login("asha@example.com", "wrong"), null));
        assertFalse(refused.isS());
        assertNotNull(refused.getEd());
        assertEquals(null, refused.getAppSessionId());

        User user = logIn();
        assertNotNull(user.getAppSessionId());
        assertEquals("Asha Rao", user.getName());
        User again = send(api -> api.getEmployee(listener, user, 1));
        assertEquals(user.getId(), again.getId());

        User stranger = new Gson().fromJson("{\"id\":\"EMP1\",\"appSessionId\":\"made-up\"}", User.class);
        send(api -> api.getEmployee(listener, stranger, 1));
        assertEquals(RequestInfo.ErrorCode.SESSION_EXPIRED, info.getErrorCode());
    }

    @Test
    public void punchInAndOutShowInAttendance() throws Exception {
        User user = logIn();
        PunchInOut in = new PunchInOut();
        in.setPunchState("IN");
        PunchResponse punched = send(api -> api.punchInOut(listener, in, user, 1));
        assertEquals("IN", punched.getPunchState());
        assertNotNull(punched.getPunchTime());
        PunchResponse twice = send(api -> api.punchInOut(listener, in, user, 1));
        assertFalse(twice.isS());

        PunchInOut out = new PunchInOut();
        out.setPunchState("OUT");
        assertEquals("OUT", ((PunchResponse) send(api -> api.punchInOut(listener, out, user, 2))).getPunchState());

        AttendanceReportResponse attendance = send(api -> api.loadAttendanceReport(listener, user, 0, 20, null, null, 3));
        assertEquals(1, attendance.getData().size());
        AttendanceReport day = attendance.getData().get(0);
        assertNotNull(day.getIn());
        assertNotNull(day.getOut());
    }

    @Test
    public void createdTaskIsListedUnderItsStatus() throws Exception {
        User user = logIn();
        CreateTaskRequest request = new CreateTaskRequest();
        request.setFormId("FRM-VISIT");
        request.setTitle("Demo at Sunrise");
        request.setEmpCustomerId("CUS1");
        request.setData(Collections.singletonMap("purpose", "Demo"));
        TaskDetailResponse created = send(api -> api.createTask(listener, request, user, 1));
        assertTrue(created.getEd(), created.isS());
        assertEquals("PENDING", created.getDetails().getStatus());
        assertEquals("Sunrise Traders", created.getDetails().getEmpCustomer());

        TaskListResponse pending = send(api -> api.loadTaskList(listener, user, firstPage(), null, null, "PENDING", 2));
        assertEquals(1, pending.getData().size());
        TaskList task = pending.getData().get(0);
        assertEquals(created.getDetails().getId(), task.getId());
        assertEquals("Demo at Sunrise", task.getTitle());
        TaskListResponse completed = send(api -> api.loadTaskList(listener, user, firstPage(), null, null, "COMPLETED", 2));
        assertTrue(completed.getData().isEmpty());
    }

    @Test
    public void createdCustomerIsListedAndFetched() throws Exception {
        User user = logIn();
        EmpCustomerRequest request = new EmpCustomerRequest();
        request.setName("Northwind Stores");
        request.setMobile("9876500001");
        request.setAddress("3 Church Street");
        GenericResponse created = send(api -> api.createCustomer(listener, request, user, 1));
        assertTrue(created.getEd(), created.isS());
        String id = created.getD();

        TableState byName = firstPage();
        byName.setTableFilter(Collections.singletonMap("name", new TableFilter(FilterType.STATIC, FilterOperation.CONTAINS, "northwind")));
        LayoutResponse list = send(api -> api.loadCustomerList(listener, byName, user, 2));
        assertEquals(1, list.getData().size());
        assertEquals(id, list.getData().get(0).getDetails().getId());

        CustomerGetResponse customer = send(api -> api.getCustomer(listener, user, id, 3));
        assertEquals("Northwind Stores", customer.getName());
        assertEquals("3 Church Street", customer.getAddress());
        GenericResponse duplicate = send(api -> api.createCustomer(listener, request, user, 1));
        assertFalse(duplicate.isS());
    }

    @Test
    public void claimedExpenseIsListedAsPending() throws Exception {
        User user = logIn();
        ExpenseRequest request = new ExpenseRequest();
        request.setExpFormId("FRM-TRAVEL");
        request.setTitle("Taxi to Peenya");
        request.setClaimed("250");
        request.setDate(System.currentTimeMillis());
        GenericResponse created = send(api -> api.createExpense(listener, request, user, 1));
        assertTrue(created.getEd(), created.isS());

        ExpenseListResponse pending = send(api -> api.loadExpenseList(listener, user, 0, 20, null, null, null, null, "PENDING", null, 2));
        assertEquals(1, pending.getData().size());
        ExpenseList expense = pending.getData().get(0);
        assertEquals(created.getD(), expense.getId());
        assertEquals("250.00", expense.getClaimed());
        assertEquals("Travel", expense.getType());
        ExpenseListResponse approved = send(api -> api.loadExpenseList(listener, user, 0, 20, null, null, null, null, "APPROVED", null, 2));
        assertTrue(approved.getData().isEmpty());
    }

    @Test
    public void appliedLeaveIsListedAndOverlapsRefused() throws Exception {
        User user = logIn();
        ApplyLeaveRequest request = new ApplyLeaveRequest();
        request.setLeaveTypeId("LT-CL");
        request.setApplyType("FULL_DAY");
        request.setFromS("10/03/2031");
        request.setToS("12/03/2031");
        GenericResponse applied = send(api -> api.applyLeave(listener, request, user, 0));
        assertTrue(applied.getEd(), applied.isS());
        GenericResponse overlapping = send(api -> api.applyLeave(listener, request, user, 0));
        assertFalse(overlapping.isS());

        LeaveResponse history = send(api -> api.loadLeaveHistory(listener, user, 0, 20, Collections.singletonList("PENDING_APPROVAL"), 1));
        assertEquals(1, history.getData().size());
        LeaveList leave = history.getData().get(0);
        assertEquals("10/03/2031", leave.getFromS());
        assertEquals(3f, leave.getDuration(), 0f);
        assertEquals("Casual leave", leave.getLeaveType().getName());
    }
}
