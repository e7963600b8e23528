package com.melromex.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.melromex.commons.RequestInfo;
import com.melromex.helper.DateFormats;
import com.melromex.helper.AppPreferences;
import com.melromex.model.APIData;
import com.melromex.model.ApiURL;
import com.melromex.model.AppConfigResponse;
import com.melromex.model.EmpExpenseGetResponse;
import com.melromex.model.GenericFormResponse;
import com.melromex.model.DashboardResponse;
import com.melromex.model.DashboardWidgetResponse;
import com.melromex.model.Notes;
import com.melromex.model.OrderGetResponse;
import com.melromex.model.OrderNotes;
import com.melromex.model.StageData;
import com.melromex.model.TableState;
import com.melromex.model.User;
import com.melromex.network.listener.FilterLabels;
import com.melromex.network.listener.OnChangeView;
import com.melromex.network.listener.UploadView;
import com.melromex.request.AlternateLogin;
import com.melromex.request.ApplyLeaveRequest;
import com.melromex.request.ChatRequest;
import com.melromex.request.CheckInCustomerRequest;
import com.melromex.request.CheckInRequest;
import com.melromex.request.CheckOutRequest;
import com.melromex.request.CommentRequest;
import com.melromex.request.CompOffApplyLeaveRequest;
import com.melromex.request.CreateTaskRequest;
import com.melromex.request.CreateTeamTaskRequest;
import com.melromex.request.EmpCustomerRequest;
import com.melromex.request.EmployeeLeaveRequest;
import com.melromex.request.ExpenseCommentRequest;
import com.melromex.request.ExpenseGroupCreate;
import com.melromex.request.ExpenseRequest;
import com.melromex.request.LoginRequest;
import com.melromex.request.ManpowerCreateRequest;
import com.melromex.request.NotesCreateRequest;
import com.melromex.request.OrderRequest;
import com.melromex.request.PlaceRequest;
import com.melromex.request.PunchInOut;
import com.melromex.request.ReportCreate;
import com.melromex.request.SettingsRequest;
import com.melromex.request.TicketRequest;
import com.melromex.request.UpdateLeave;
import com.melromex.request.UpdatePasswordRequest;
import com.melromex.request.UpdateProfile;
import com.melromex.request.WorkFlowEntityDataRequest;
import com.melromex.response.*;
import com.melromex.service.MelromexDbHelper;
import com.melromex.trackwick.R;

import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;

import okhttp3.Response;

/**
 * The app's requests to its server. init fetches the app config from the config URL setting; every
 * other request is a signed JSON POST to the URL that the config's urls map names for its key (a
 * server-driven URL is used as given), made off the main thread. The parsed answer reaches the
 * caller's UploadView on the main thread with the caller's flag and the request's RequestInfo; a
 * failure reaches it as an unsuccessful, empty answer whose RequestInfo's ErrorCode says what
 * failed (network, server error, session expired).
 */
public class ApiCaller {

    private static final int DEFAULT_TIMEOUT = 30000;
    private static ApiCaller instance;

    private final Gson gson = new Gson();
    private final Executor executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "api");
        t.setDaemon(true);
        return t;
    });
    private volatile AppConfigResponse config;
    private volatile String configUrl;
    /** Raised by clear; answers to requests made before it are dropped. */
    private volatile int generation;

    public static synchronized ApiCaller getInstance() {
        if (instance == null) {
            instance = new ApiCaller();
        }
        return instance;
    }

    /** Fetches the app config (flag 0), signed with the stored user and carrying the push token. */
    public void init(UploadView listener) {
        Context context = context(listener);
        AppPreferences prefs = new AppPreferences(context);
        configUrl = prefs.getConfigUrl();
        ApiURL api = new ApiURL(configUrl, DEFAULT_TIMEOUT, "config");
        String push = context.getSharedPreferences("TlpLocalPref", Context.MODE_PRIVATE).getString("push", null);
        User user = prefs.getUser();
        run(context, new RequestInfo(0, api.getUrl(), api, null), AppConfigResponse.class,
                (client, ctx) -> client.fetchJsonWithPush(api.getUrl(), user, ctx, api, push),
                (response, info) -> {
                    if (!info.isFailed()) {
                        config = (AppConfigResponse) response;
                    }
                    deliver(listener, response, info, 0);
                });
    }

    /** The session is over: answers still on their way are not delivered. */
    public void clear(UploadView listener) {
        generation++;
    }

    public void reset(UploadView listener) {
        clear(listener);
    }

    // Session and account

    public void login(UploadView l, LoginRequest request, User session) {
        send("emp/login/2fa", request, User.class, l, session, 0);
    }

    public void login2(UploadView l, LoginRequest request, User session) {
        send("emp/login", request, User.class, l, session, 0);
    }

    public void logout(UploadView l, GenericResponse s, int flag) {
        send("emp/logout", null, PunchResponse.class, l, s, flag);
    }

    public void sendEmailOtp(UploadView l, GenericResponse s, String email, String captchaId, String captchaText, int flag) {
        send("emp/otp/send", null, VerifyEmailResponse.class, l, s, flag, "email", email, "captchaId", captchaId, "captchaText", captchaText);
    }

    public void resendOtp(UploadView l, GenericResponse s, String transactionId, String captchaId, String captchaText, int flag) {
        send("emp/login/2fa/resend", null, VerifyEmailResponse.class, l, s, flag, "transactionId", transactionId, "captchaId", captchaId, "captchaText", captchaText);
    }

    public void resendOtp2(UploadView l, GenericResponse s, String transactionId, String captchaId, String captchaText, int flag) {
        send("emp/otp/resend", null, VerifyEmailResponse.class, l, s, flag, "transactionId", transactionId, "captchaId", captchaId, "captchaText", captchaText);
    }

    public void refreshCaptcha(UploadView l, GenericResponse s, String captchaId, int flag) {
        send("emp/captcha", null, GenericResponse.class, l, s, flag, "captchaId", captchaId);
    }

    public void getEmployee(UploadView l, GenericResponse s, int flag) {
        send("emp/get", null, User.class, l, s, flag);
    }

    public void updateProfile(UploadView l, UpdateProfile request, GenericResponse s, int flag) {
        send("emp/profile/update", request, User.class, l, s, flag);
    }

    public void updateSettings(UploadView l, SettingsRequest request, GenericResponse s, int flag) {
        send("emp/settings/update", request, User.class, l, s, flag);
    }

    public void updatePassword(UploadView l, UpdatePasswordRequest request, GenericResponse s, int flag) {
        send("emp/password/update", request, GenericResponse.class, l, s, flag);
    }

    public void updateAlternateLogin(UploadView l, AlternateLogin request, GenericResponse s, int flag) {
        send("emp/alternate/login/update", request, AlternateLoginResponse.class, l, s, flag);
    }

    public void loadLocale(UploadView l, ApiURL api, GenericResponse s, int flag) {
        send(api.getUrl(), null, LocaleResponse.class, l, s, flag);
    }

    public void getTrackerEvents(UploadView l, GenericResponse s, String value, int flag) {
        send("emp/tracker/events", null, GenericResponse.class, l, s, flag, "value", value);
    }

    // Attendance, dashboard, tracking

    public void punchInOut(UploadView l, PunchInOut request, GenericResponse s, int flag) {
        send("emp/punch", request, PunchResponse.class, l, s, flag);
    }

    /**
     * An offline user's punch, made at its own time: it joins the offline queue (MelromexDbHelper),
     * which PendingPunchUploader sends, and is answered here at once with the state it puts the
     * user in, so that it holds without a connection.
     */
    public void syncPunchInOut(UploadView l, PunchInOut request, GenericResponse s, int flag) {
        Context context = context(l);
        ApiURL api = url("emp/punch");
        if (request.getTime() == null) {
            request.setTime(System.currentTimeMillis());
        }
        RequestInfo info = new RequestInfo(flag, api.getUrl(), api, json(request));
        PunchResponse answer = new PunchResponse();
        if (MelromexDbHelper.getInstance(context).insertPunch(request) > 0) {
            SimpleDateFormat iso = (SimpleDateFormat) DateFormats.isoDateTimeFormat.clone();
            iso.setTimeZone(TimeZone.getTimeZone("GMT"));
            answer.setS(true);
            answer.setOfflineId(request.getOfflineId());
            answer.setPunchState(request.getPunchState());
            answer.setPunchTime(iso.format(new Date(request.getTime())));
            answer.setCurrentTime(iso.format(new Date()));
            answer.setAppSettings(user(s).getAppSettings());
            answer.setMsg(context.getString("IN".equals(request.getPunchState()) ? R.string.you_punch_in : R.string.you_punch_out));
        } else {
            info.fail(RequestInfo.ErrorCode.SERVER_ERROR, 0, "The punch could not be stored on the device.");
            answer.setMsg(info.getErrorMessage());
        }
        new Handler(Looper.getMainLooper()).post(() -> deliver(l, answer, info, flag));
    }

    public void checkIn(UploadView l, CheckInRequest request, GenericResponse s, int flag) {
        send("emp/checkin", request, GenericResponse.class, l, s, flag);
    }

    public void getDashboard(UploadView l, GenericResponse s, int flag) {
        send("emp/dashboard", null, DashboardResponse.class, l, s, flag);
    }

    /** param is the widget's query (for example "id=7&key=..."), url its date filter's URL. */
    public void getDashboardWidget(UploadView l, GenericResponse s, int flag, String param, String url) {
        send(query(url, param), null, DashboardWidgetResponse.class, l, s, flag);
    }

    public void getAttendance(UploadView l, String date, GenericResponse s, int flag) {
        send("emp/attendance/detail", null, AttendanceDetailResponse.class, l, s, flag, "date", date);
    }

    public void loadAttendance(UploadView l, GenericResponse s, int page, int pageSize, String employeeId, Long start, Long end, int flag) {
        send("emp/attendance/list", null, AttendanceReportResponse.class, l, s, flag, "page", page, "pageSize", pageSize, "employeeId", employeeId, "start", start, "end", end);
    }

    public void loadAttendanceReport(UploadView l, GenericResponse s, int page, int pageSize, Long start, Long end, int flag) {
        loadAttendance(l, s, page, pageSize, null, start, end, flag);
    }

    public void getHolidays(UploadView l, GenericResponse s, int flag) {
        send("emp/holiday/list", null, HolidayResponse.class, l, s, flag);
    }

    public void getAssetPositions(UploadView l, GenericResponse s, Long start, Long end, boolean stoppage, String stoppageLimit, int flag) {
        send("emp/track/positions", null, LocationResponse.class, l, s, flag, "start", start, "end", end, "stoppage", stoppage, "stoppageLimit", stoppageLimit);
    }

    public void getAssetTimeline(UploadView l, GenericResponse s, String date, int flag) {
        send("emp/track/summary", null, TrackSummaryResponse.class, l, s, flag, "date", date);
    }

    public void reverseGeocode(UploadView l, GenericResponse s, Double lat, Double lng, int flag) {
        send("emp/geocode/reverse", null, Reverse.class, l, s, flag, "lat", lat, "lng", lng);
    }

    // Tasks

    public void loadTaskList(UploadView l, GenericResponse s, TableState state, Long start, Long end, String status, int flag) {
        send("emp/task/list", state, TaskListResponse.class, l, s, flag, "start", start, "end", end, "status", status);
    }

    public void loadCustomerTasks(UploadView l, TableState state, GenericResponse s, String entityId, int flag) {
        send("emp/customer/task/list", state, TaskListResponse.class, l, s, flag, "id", entityId);
    }

    public void loadTaskRoute(UploadView l, GenericResponse s, List<String> modules, int flag) {
        send("emp/task/route", null, TaskRouteResponse.class, l, s, flag, "modules", modules);
    }

    public void getRouteDirection(UploadView l, GenericResponse s, String from, String to, int flag) {
        send("emp/task/route/direction", null, TaskRouteResponse.class, l, s, flag, "from", from, "to", to);
    }

    public void getTaskDetail(UploadView l, GenericResponse s, String taskId, int flag) {
        send("emp/task/detail", null, TaskDetailResponse.class, l, s, flag, "id", taskId);
    }

    public void loadForm(UploadView l, GenericResponse s, String formId, int flag, boolean edit) {
        send("emp/form/detail", null, FormDetailResponse.class, l, s, flag, "id", formId, "edit", edit);
    }

    public void loadFormWithSource(UploadView l, GenericResponse s, String formId, int flag, String source) {
        send("emp/form/detail", null, FormDetailResponse.class, l, s, flag, "id", formId, "source", source);
    }

    public void loadFormList(UploadView l, GenericResponse s, String type, String parentType, String customerId, String leadId, int flag, String source) {
        send("emp/form/list", null, TaskTypeResponse.class, l, s, flag, "type", type, "parentType", parentType, "customerId", customerId, "leadId", leadId, "source", source);
    }

    public void loadManagerForms(UploadView l, GenericResponse s, boolean active, String parentId, int flag) {
        send("manager/form/list", null, TaskTypeResponse.class, l, s, flag, "active", active, "parentId", parentId);
    }

    public void getTaskTypes(UploadView l, GenericResponse s, boolean active, String source, int flag) {
        send("emp/task/types", null, TaskTypeResponse.class, l, s, flag, "active", active, "source", source);
    }

    public void createTask(UploadView l, CreateTaskRequest request, GenericResponse s, int flag) {
        send("emp/task/create", request, TaskDetailResponse.class, l, s, flag);
    }

    /** Creates the task already completed with its form's values (a form with no start step). */
    public void createTask2(UploadView l, CreateTaskRequest request, GenericResponse s, int flag) {
        send("emp/task/create/complete", request, TaskDetailResponse.class, l, s, flag);
    }

    public void createStartTask(UploadView l, CreateTaskRequest request, GenericResponse s, int flag) {
        send("emp/task/create/start", request, TaskDetailResponse.class, l, s, flag);
    }

    public void startTask(UploadView l, GenericResponse s, String taskId, Object data, int flag) {
        send("emp/task/start", null, TaskDetailResponse.class, l, s, flag, "id", taskId, "data", data);
    }

    public void startTaskV2(UploadView l, CreateTaskRequest request, GenericResponse s, String taskId, String formId, int flag, Object data) {
        send("emp/task/start", request, TaskDetailResponse.class, l, s, flag, "id", taskId, "formId", formId, "data", data);
    }

    public void submitTask(UploadView l, CreateTaskRequest request, GenericResponse s, String taskId, String formId, int flag) {
        send("emp/task/submit", request, TaskDetailResponse.class, l, s, flag, "id", taskId, "formId", formId);
    }

    public void saveTask(UploadView l, CreateTaskRequest request, GenericResponse s, String taskId, String formId, int flag) {
        send("emp/task/save", request, TaskDetailResponse.class, l, s, flag, "id", taskId, "formId", formId);
    }

    public void updateTaskStage(UploadView l, GenericResponse s, StageData stage, int flag) {
        send("emp/task/stage", stage, TaskDetailResponse.class, l, s, flag);
    }

    public void deleteTask(UploadView l, String taskId, GenericResponse s, int flag) {
        send("emp/task/delete", null, GenericResponse.class, l, s, flag, "id", taskId);
    }

    public void postTaskComment(UploadView l, CommentRequest request, GenericResponse s, int flag) {
        send("emp/task/comment", request, GenericResponse.class, l, s, flag);
    }

    public void getContactSearchList(UploadView l, String customerId, String taskId, GenericResponse s, int flag) {
        send("emp/task/otp/contacts", null, OtpConfigResponse.class, l, s, flag, "customerId", customerId, "taskId", taskId);
    }

    public void startTaskOtp(UploadView l, String taskId, GenericResponse s, int flag) {
        send("emp/task/otp/config", null, OtpConfigResponse.class, l, s, flag, "id", taskId);
    }

    public void sendTaskOtp(UploadView l, Object data, GenericResponse s, int flag) {
        send("emp/task/otp/send", null, OTPSendResponse.class, l, s, flag, "data", data);
    }

    public void verifyTaskOtp(UploadView l, String transactionId, Object data, GenericResponse s, int flag) {
        send("emp/task/otp/verify", null, GenericResponse.class, l, s, flag, "transactionId", transactionId, "data", data);
    }

    public void initiateCall(UploadView l, GenericResponse s, int flag, String taskId) {
        send("emp/task/call", null, CallInitiateResponse.class, l, s, flag, "id", taskId);
    }

    // Team tasks (manager)

    public void loadTaskList(UploadView l, GenericResponse s, int page, int pageSize, Long start, Long end, List<String> employees, String status,
                             List<String> formTypes, List<String> places, List<String> customers, String search, int flag) {
        send("manager/task/list", null, TaskTeamResponse.class, l, s, flag, "page", page, "pageSize", pageSize, "start", start, "end", end, "employees", employees,
                "status", status, "formTypes", formTypes, "places", places, "customers", customers, "search", search);
    }

    public void createTask(UploadView l, CreateTeamTaskRequest request, GenericResponse s, int flag) {
        send("manager/task/create", request, GenericResponse.class, l, s, flag);
    }

    public void updateTask(UploadView l, CreateTeamTaskRequest request, GenericResponse s, String taskId, int flag) {
        send("manager/task/update", request, GenericResponse.class, l, s, flag, "id", taskId);
    }

    public void fetchTaskDetails(UploadView l, GenericResponse s, String taskId, String formId, int flag) {
        send("manager/task/detail", null, TaskDetailResponse.class, l, s, flag, "id", taskId, "formId", formId);
    }

    public void fetchTeamTask(UploadView l, GenericResponse s, String taskId, int flag) {
        send("manager/task/get", null, TaskTeamResponse.class, l, s, flag, "id", taskId);
    }

    // Customers, leads, contacts, workflow entities

    public void loadCustomerList(UploadView l, TableState state, GenericResponse s, int flag) {
        send("emp/customer/list", state, LayoutResponse.class, l, s, flag);
    }

    public void getLeadUserList(UploadView l, TableState state, GenericResponse s, int flag, String title) {
        send("emp/customer/user/list", state, LayoutResponse.class, l, s, flag, "title", title);
    }

    public void getLeadList(UploadView l, TableState state, GenericResponse s, int flag) {
        send("emp/lead/list", state, LayoutResponse.class, l, s, flag);
    }

    public void loadLeadContacts(UploadView l, TableState state, GenericResponse s, int flag, String entityId) {
        send("emp/lead/contact/list", state, LayoutResponse.class, l, s, flag, "id", entityId);
    }

    public void listEntityData(UploadView l, TableState state, GenericResponse s, int flag, String channelId, String search) {
        send("emp/workflow/entity/list", state, LayoutResponse.class, l, s, flag, "channelId", channelId, "search", search);
    }

    public void getCustomer(UploadView l, GenericResponse s, String customerId, int flag) {
        send("emp/customer/get", null, CustomerGetResponse.class, l, s, flag, "id", customerId);
    }

    public void getLead(UploadView l, GenericResponse s, String leadId, int flag) {
        send("emp/lead/get", null, CustomerGetResponse.class, l, s, flag, "id", leadId);
    }

    public void getWorkflowEntity(UploadView l, GenericResponse s, String entityId, int flag) {
        send("emp/workflow/entity/get", null, CustomerGetResponse.class, l, s, flag, "id", entityId);
    }

    public void getFormDetails(UploadView l, GenericResponse s, String type, int flag) {
        send("emp/form/get", null, FormDetailResponse.class, l, s, flag, "type", type);
    }

    public void createCustomer(UploadView l, EmpCustomerRequest request, GenericResponse s, int flag) {
        send("emp/customer/create", request, GenericResponse.class, l, s, flag);
    }

    public void updateCustomer(UploadView l, EmpCustomerRequest request, GenericResponse s, String customerId, int flag) {
        send("emp/customer/update", request, GenericResponse.class, l, s, flag, "id", customerId);
    }

    public void createLead(UploadView l, EmpCustomerRequest request, GenericResponse s, int flag) {
        send("emp/lead/create", request, GenericResponse.class, l, s, flag);
    }

    public void updateLead(UploadView l, EmpCustomerRequest request, GenericResponse s, String leadId, int flag) {
        send("emp/lead/update", request, GenericResponse.class, l, s, flag, "id", leadId);
    }

    public void checkIn(UploadView l, CheckInCustomerRequest request, GenericResponse s, int flag) {
        send("emp/customer/checkin", request, User.class, l, s, flag);
    }

    public void checkOutCustomer(UploadView l, CheckOutRequest request, GenericResponse s, int flag) {
        send("emp/customer/checkout", request, User.class, l, s, flag);
    }

    public void updateStage(UploadView l, GenericResponse s, StageData stage, int flag) {
        send("emp/lead/stage", stage, CustomerGetResponse.class, l, s, flag);
    }

    public void getLeadStageAudit(UploadView l, TableState state, GenericResponse s, String leadId, int flag) {
        send("emp/lead/stage/audit", state, LeadStageResponse.class, l, s, flag, "id", leadId);
    }

    public void loadCustomerNotes(UploadView l, TableState state, GenericResponse s, String type, String entityId, int flag) {
        send("emp/customer/notes/list", state, CustomerNotesResponse.class, l, s, flag, "type", type, "id", entityId);
    }

    public void getCustomerNotes(UploadView l, TableState state, GenericResponse s, String leadId, int flag) {
        loadCustomerNotes(l, state, s, "lead", leadId, flag);
    }

    public void listCustomerNotes(UploadView l, TableState state, GenericResponse s, String customerId, int flag) {
        loadCustomerNotes(l, state, s, "customer", customerId, flag);
    }

    public void createCustomerNote(UploadView l, NotesCreateRequest request, GenericResponse s, int flag) {
        send("emp/customer/notes/create", request, GenericResponse.class, l, s, flag);
    }

    public void deleteCustomerNotes(UploadView l, GenericResponse s, String noteId, int flag) {
        send("emp/customer/notes/delete", null, GenericResponse.class, l, s, flag, "id", noteId);
    }

    public void searchCustomersWithPost(UploadView l, Object filter, GenericResponse s, int page, int pageSize, String search, String key, int flag, boolean allowCreate) {
        send("emp/customer/search", null, CustomerResponse.class, l, s, flag, "filter", filter, "page", page, "pageSize", pageSize, "search", search, "key", key, "allowCreate", allowCreate);
    }

    public void searchCustomers(UploadView l, GenericResponse s, int page, int pageSize, String search, String key, int flag, boolean allowCreate) {
        searchCustomersWithPost(l, null, s, page, pageSize, search, key, flag, allowCreate);
    }

    public void getCustomers(UploadView l, GenericResponse s, int page, int pageSize, String search, int flag) {
        searchCustomersWithPost(l, null, s, page, pageSize, search, null, flag, false);
    }

    public void loadLeadsFilter(UploadView l, Object filter, GenericResponse s, int page, int pageSize, String search, String key, int flag, boolean allowCreate) {
        send("emp/lead/search", null, KeyValueResponse.class, l, s, flag, "filter", filter, "page", page, "pageSize", pageSize, "search", search, "key", key, "allowCreate", allowCreate);
    }

    public void loadLeadsSearch(UploadView l, GenericResponse s, int page, int pageSize, String search, String key, int flag, boolean allowCreate) {
        loadLeadsFilter(l, null, s, page, pageSize, search, key, flag, allowCreate);
    }

    public void searchContacts(UploadView l, GenericResponse s, int page, int pageSize, String search, String key, String value, int flag) {
        send("emp/contact/search", null, KeyValueResponse.class, l, s, flag, "page", page, "pageSize", pageSize, "search", search, "key", key, "value", value);
    }

    public void getManagerEmployees(UploadView l, GenericResponse s, String key, int flag) {
        send("manager/emp/search", null, CustomerResponse.class, l, s, flag, "key", key);
    }

    public void getWorkflowTabs(UploadView l, GenericResponse s, String channelId, int flag) {
        send("emp/workflow/tabs", null, WorkFlowEntityListTabResponse.class, l, s, flag, "channelId", channelId);
    }

    public void getWorkflowEntityData(UploadView l, GenericResponse s, int flag, String entityId) {
        send("emp/workflow/entity/data", null, FormDetailResponse.class, l, s, flag, "id", entityId);
    }

    public void getWorkflowForm(UploadView l, GenericResponse s, int flag, String entityType) {
        send("emp/workflow/entity/form", null, FormDetailResponse.class, l, s, flag, "type", entityType);
    }

    public void submitWorkflowEntityData(UploadView l, GenericResponse s, int flag, WorkFlowEntityDataRequest request, String entityType) {
        send("emp/workflow/entity/submit", request, GenericResponse.class, l, s, flag, "type", entityType);
    }

    public void initiateTelephonyCall(UploadView l, GenericResponse s, int flag, String entityId, String source) {
        send("emp/call/initiate", null, CallInitiateResponse.class, l, s, flag, "id", entityId, "source", source);
    }

    public void continueTelephonyCall(UploadView l, GenericResponse s, int flag, String contactId) {
        send("emp/call/continue", null, CallInitiateResponse.class, l, s, flag, "id", contactId);
    }

    // Server-driven URLs (forms, lists and actions that name their own URL and query)

    public void getGenericData(UploadView l, GenericResponse s, APIData data, int flag) {
        send(query(data.getApiUrl(), data.getParam()), null, GenericFormResponse.class, l, s, flag, "id", data.getId());
    }

    public void saveForm(UploadView l, GenericResponse s, String url, Map values, int flag, String param) {
        send(query(url, param), values, GenericResponse.class, l, s, flag);
    }

    public void createEntity(UploadView l, GenericResponse s, String url, Map values, int flag, FilterLabels labels, boolean autoLoad, String param) {
        saveForm(l, s, url, values, flag, param);
    }

    public void fetchFieldSelectList(UploadView l, GenericResponse s, String url, String param, int flag, FilterLabels labels, boolean autoLoad,
                                     int page, int pageSize, String search) {
        fetchDirectUrl(l, s, query(url, param), page, pageSize, flag, search);
    }

    public void fetchDirectUrl(UploadView l, GenericResponse s, String url, int page, int pageSize, int flag, String search) {
        send(url, null, KeyValueResponse.class, l, s, flag, "page", page, "pageSize", pageSize, "search", search);
    }

    public void fetchSelectFilters(UploadView l, GenericResponse s, String url, int flag) {
        send(url, null, ReportSelectFilterResponse.class, l, s, flag);
    }

    public void createExpenseWithUrl(UploadView l, ExpenseRequest request, GenericResponse s, int flag, String url, String param) {
        send(query(url, param), request, GenericResponse.class, l, s, flag);
    }

    public void getExpenseByUrl(UploadView l, GenericResponse s, int flag, String url, String expenseId) {
        send(url, null, GenericResponse.class, l, s, flag, "id", expenseId);
    }

    public void submitExpense(UploadView l, GenericResponse s, String url, String param, int flag) {
        send(query(url, param), null, GenericResponse.class, l, s, flag);
    }

    /** A form field's on-change call: the answer goes to the view's onChangeResponse. */
    public void sendRequest(String url, OnChangeView view, Map<String, String> values, GenericResponse s, String param) {
        String json = json(values);
        ApiURL api = url(query(url, param));
        run(view.getContext().getApplicationContext(), new RequestInfo(0, api.getUrl(), api, json), OnChangeResponse.class,
                (client, ctx) -> body(client.postForResponse(api.getUrl(), json, user(s), ctx, api, true)),
                (response, info) -> view.onChangeResponse((OnChangeResponse) response, info.isFailed() ? info : null));
    }

    // Expenses

    public void loadExpenseList(UploadView l, GenericResponse s, int page, int pageSize, Long start, Long end, String status, String typeId,
                                String stage, String group, int flag) {
        send("emp/expense/list", null, ExpenseListResponse.class, l, s, flag, "page", page, "pageSize", pageSize, "start", start, "end", end,
                "status", status, "typeId", typeId, "stage", stage, "group", group);
    }

    public void getExpense(UploadView l, String expenseId, GenericResponse s, int flag) {
        send("emp/expense/get", null, EmpExpenseGetResponse.class, l, s, flag, "id", expenseId);
    }

    public void createExpense(UploadView l, ExpenseRequest request, GenericResponse s, int flag) {
        send("emp/expense/create", request, GenericResponse.class, l, s, flag);
    }

    public void updateExpense(UploadView l, ExpenseRequest request, String expenseId, GenericResponse s, int flag) {
        send("emp/expense/update", request, GenericResponse.class, l, s, flag, "id", expenseId);
    }

    public void loadExpenseFormDetails(UploadView l, GenericResponse s, String typeId, String expenseId, int flag) {
        send("emp/expense/form", null, FormDetailResponse.class, l, s, flag, "typeId", typeId, "id", expenseId);
    }

    public void loadExpenseGroupList(UploadView l, GenericResponse s, int flag, Boolean update) {
        send("emp/expense/group/list", null, ExpenseGroupResponse.class, l, s, flag, "update", update);
    }

    public void createExpenseGroup(UploadView l, GenericResponse s, int flag, ExpenseGroupCreate request) {
        send("emp/expense/group/create", request, GenericResponse.class, l, s, flag);
    }

    public void updateExpenseGroupStatus(UploadView l, GenericResponse s, int flag, boolean open, String key) {
        send("emp/expense/group/status", null, GenericResponse.class, l, s, flag, "open", open, "key", key);
    }

    public void getFilterStages(UploadView l, GenericResponse s, String groupKey, int flag) {
        send("emp/expense/group/stages", null, ExpenseGroupResponse.class, l, s, flag, "key", groupKey);
    }

    public void loadManagerExpenses(UploadView l, GenericResponse s, int page, int pageSize, Long start, Long end, List<String> employees,
                                    List<String> formTypes, String status, String search, int flag) {
        send("manager/expense/list", null, ExpenseListResponse.class, l, s, flag, "page", page, "pageSize", pageSize, "start", start, "end", end,
                "employees", employees, "formTypes", formTypes, "status", status, "search", search);
    }

    public void getManagerExpense(UploadView l, String expenseId, GenericResponse s, int flag) {
        send("manager/expense/get", null, EmpExpenseGetResponse.class, l, s, flag, "id", expenseId);
    }

    public void updateManagerExpense(UploadView l, ExpenseCommentRequest request, String expenseId, GenericResponse s, int flag) {
        send("manager/expense/update", request, GenericResponse.class, l, s, flag, "id", expenseId);
    }

    // Leaves

    public void applyLeave(UploadView l, ApplyLeaveRequest request, GenericResponse s, String employeeId, int flag) {
        send("emp/leave/apply", request, GenericResponse.class, l, s, flag, "employeeId", employeeId);
    }

    public void applyLeave(UploadView l, ApplyLeaveRequest request, GenericResponse s, int flag) {
        applyLeave(l, request, s, null, flag);
    }

    public void applyCompOffLeave(UploadView l, CompOffApplyLeaveRequest request, GenericResponse s, int flag) {
        send("emp/leave/compoff/apply", request, GenericResponse.class, l, s, flag);
    }

    public void loadLeaveHistory(UploadView l, GenericResponse s, int page, int pageSize, List<String> statuses, List<String> employees, int flag) {
        send("emp/leave/list", null, LeaveResponse.class, l, s, flag, "page", page, "pageSize", pageSize, "status", statuses, "employees", employees);
    }

    public void loadLeaveHistory(UploadView l, GenericResponse s, int page, int pageSize, List<String> statuses, int flag) {
        loadLeaveHistory(l, s, page, pageSize, statuses, null, flag);
    }

    public void loadLeaveHistory(UploadView l, GenericResponse s, int page, int pageSize, String employeeId, List<String> statuses, int flag) {
        loadLeaveHistory(l, s, page, pageSize, statuses, employeeId == null ? null : Collections.singletonList(employeeId), flag);
    }

    public void updateLeave(UploadView l, UpdateLeave request, GenericResponse s, String employeeId, String leaveId, int flag) {
        send("emp/leave/update", request, GenericResponse.class, l, s, flag, "employeeId", employeeId, "id", leaveId);
    }

    public void updateLeave(UploadView l, UpdateLeave request, GenericResponse s, String leaveId, int flag) {
        updateLeave(l, request, s, null, leaveId, flag);
    }

    public void getLeaveDetail(UploadView l, GenericResponse s, String employeeId, int flag) {
        send("emp/leave/detail", null, LeaveDetailResponse.class, l, s, flag, "employeeId", employeeId);
    }

    public void updateManagerLeave(UploadView l, EmployeeLeaveRequest request, GenericResponse s, String leaveId, int flag) {
        send("manager/leave/update", request, GenericResponse.class, l, s, flag, "id", leaveId);
    }

    // Orders, products, places, tags

    public void loadOrderList(UploadView l, GenericResponse s, int page, int pageSize, Long start, Long end, int flag, List<String> types, String customerId) {
        send("emp/order/list", null, OrdersResponse.class, l, s, flag, "page", page, "pageSize", pageSize, "start", start, "end", end, "types", types, "customerId", customerId);
    }

    public void getOrder(UploadView l, String orderId, GenericResponse s, int flag) {
        send("emp/order/get", null, OrderGetResponse.class, l, s, flag, "id", orderId);
    }

    public void createOrder(UploadView l, OrderRequest request, GenericResponse s, int flag) {
        send("emp/order/create", request, GenericResponse.class, l, s, flag);
    }

    public void updateOrder(UploadView l, OrderRequest request, GenericResponse s, String orderId, int flag) {
        send("emp/order/update", request, GenericResponse.class, l, s, flag, "id", orderId);
    }

    public void updateOrderStage(UploadView l, GenericResponse s, String orderId, String stage, int flag) {
        send("emp/order/stage", null, GenericResponse.class, l, s, flag, "id", orderId, "stage", stage);
    }

    public void updateOrderNotes(UploadView l, OrderNotes notes, GenericResponse s, String orderId, int flag) {
        send("emp/order/notes", notes, GenericResponse.class, l, s, flag, "id", orderId);
    }

    public void getFormTypeList(UploadView l, GenericResponse s, String type, int flag) {
        send("emp/form/types", null, TypeOrderResponse.class, l, s, flag, "type", type);
    }

    public void getProductList(UploadView l, GenericResponse s, String category, int flag) {
        send("emp/product/list", null, ProductResponse.class, l, s, flag, "category", category);
    }

    public void loadPlaceList(UploadView l, GenericResponse s, int page, int pageSize, String search, boolean all, int flag) {
        send("emp/place/list", null, PlaceListResponse.class, l, s, flag, "page", page, "pageSize", pageSize, "search", search, "all", all);
    }

    public void addPlace(UploadView l, PlaceRequest request, GenericResponse s, int flag) {
        send("emp/place/create", request, GenericResponse.class, l, s, flag);
    }

    public void getAddress(UploadView l, GenericResponse s, String search, int flag) {
        send("emp/place/search", null, PlaceSearchResponse.class, l, s, flag, "search", search);
    }

    public void getTags(UploadView l, GenericResponse s, String type, int flag) {
        send("emp/tags", null, TagResponse.class, l, s, flag, "type", type);
    }

    // Tickets

    public void loadTickets(UploadView l, GenericResponse s, int page, int pageSize, String search, List<String> types, List<String> customers, Boolean open, int flag) {
        send("emp/ticket/list", null, TicketResponse.class, l, s, flag, "page", page, "pageSize", pageSize, "search", search, "types", types, "customers", customers, "open", open);
    }

    public void getTicket(UploadView l, GenericResponse s, String ticketId, int flag) {
        send("emp/ticket/get", null, TicketGetResponse.class, l, s, flag, "id", ticketId);
    }

    public void getTicketStages(UploadView l, GenericResponse s, String ticketId, int flag) {
        send("emp/ticket/stages", null, StageGetResponse.class, l, s, flag, "id", ticketId);
    }

    public void updateTicket(UploadView l, TicketRequest request, GenericResponse s, String ticketId, int flag) {
        send("emp/ticket/update", request, GenericResponse.class, l, s, flag, "id", ticketId);
    }

    public void updateTicketStage(UploadView l, GenericResponse s, String ticketId, String stage, String remark, String otp, int flag) {
        send("emp/ticket/stage", null, GenericResponse.class, l, s, flag, "id", ticketId, "stage", stage, "remark", remark, "otp", otp);
    }

    public void requestOtp(UploadView l, GenericResponse s, String ticketId, String stage, int flag) {
        send("emp/ticket/otp", null, GenericResponse.class, l, s, flag, "id", ticketId, "stage", stage);
    }

    public void sendTicketNotes(UploadView l, Notes notes, GenericResponse s, String ticketId, int flag) {
        send("emp/ticket/notes", notes, GenericResponse.class, l, s, flag, "id", ticketId);
    }

    // Chat and broadcasts

    public void loadChatHistory(UploadView l, GenericResponse s, int flag) {
        send("emp/chat/history", null, ChatHistoryResponse.class, l, s, flag);
    }

    public void loadChatList(UploadView l, GenericResponse s, String search, int flag) {
        send("emp/chat/users", null, ChatListResponse.class, l, s, flag, "search", search);
    }

    public void loadChatDetails(UploadView l, GenericResponse s, String recipientId, String direction, Long time, int flag) {
        send("emp/chat/detail", null, ChatDetailResponse.class, l, s, flag, "id", recipientId, "direction", direction, "time", time);
    }

    public void sendChatMessage(UploadView l, ChatRequest request, GenericResponse s, int flag) {
        send("emp/chat/send", request, GenericResponse.class, l, s, flag);
    }

    public void loadBroadcastList(UploadView l, TableState state, GenericResponse s, int flag) {
        send("emp/broadcast/list", state, BroadcastListResponse.class, l, s, flag);
    }

    public void loadBroadcastDetail(UploadView l, GenericResponse s, String conversationId, String direction, Long time, int flag) {
        send("emp/broadcast/detail", null, BroadCastDetailResponse.class, l, s, flag, "id", conversationId, "direction", direction, "time", time);
    }

    public void getBroadcast(UploadView l, GenericResponse s, String broadcastId, int flag) {
        send("emp/broadcast/get", null, BroadcastGetResponse.class, l, s, flag, "id", broadcastId);
    }

    // Call logs

    public void getCallLogs(UploadView l, GenericResponse s, int page, int pageSize, int flag) {
        send("emp/calllog/list", null, CallLogsResponse.class, l, s, flag, "page", page, "pageSize", pageSize);
    }

    /** callLogId is the call log entry's id (CallLogAdapter's delete icon hands it on). */
    public void deleteCallLogs(UploadView l, GenericResponse s, String callLogId, int flag) {
        send("emp/calllog/delete", null, GenericResponse.class, l, s, flag, "id", callLogId);
    }

    public void loadWhiteList(UploadView l, GenericResponse s, int page, int pageSize, int flag) {
        send("emp/calllog/whitelist", null, WhiteListResponse.class, l, s, flag, "page", page, "pageSize", pageSize);
    }

    public void loadCallLogWhiteList(UploadView l, Set<String> numbers, GenericResponse s, int flag) {
        send("emp/calllog/whitelist/add", null, GenericResponse.class, l, s, flag, "numbers", numbers);
    }

    public void uploadWhiteList(UploadView l, Set<String> numbers, GenericResponse s, int flag) {
        send("emp/calllog/whitelist/remove", null, GenericResponse.class, l, s, flag, "numbers", numbers);
    }

    // Reports

    public void fetchReportsConfig(UploadView l, GenericResponse s, int flag) {
        send("manager/report/config", null, ReportsConfigResponse.class, l, s, flag);
    }

    public void getReportList(UploadView l, GenericResponse s, int page, int pageSize, boolean own, String category, String group, int flag) {
        send("manager/report/list", null, ReportsResponse.class, l, s, flag, "page", page, "pageSize", pageSize, "own", own, "category", category, "group", group);
    }

    public void fetchReport(UploadView l, GenericResponse s, String reportId, int flag) {
        send("manager/report/get", null, ReportGetResponse.class, l, s, flag, "id", reportId);
    }

    public void getReportDetails(UploadView l, GenericResponse s, String reportId, int flag) {
        send("manager/report/detail", null, ReportDetailsResponse.class, l, s, flag, "id", reportId);
    }

    public void createReport(UploadView l, ReportCreate request, GenericResponse s, int flag) {
        send("manager/report/create", request, GenericResponse.class, l, s, flag);
    }

    public void updateReport(UploadView l, ReportCreate request, GenericResponse s, String reportId, int flag) {
        send("manager/report/update", request, GenericResponse.class, l, s, flag, "id", reportId);
    }

    public void deleteReport(UploadView l, GenericResponse s, String reportId, int flag) {
        send("manager/report/delete", null, GenericResponse.class, l, s, flag, "id", reportId);
    }

    // Team, manpower, insights (manager)

    public void getManpower(UploadView l, GenericResponse s, String employeeId, int flag) {
        send("manager/emp/get", null, Manpower.class, l, s, flag, "id", employeeId);
    }

    public void forcePunchOut(UploadView l, GenericResponse s, String employeeId, Long time, int flag) {
        send("manager/emp/punchout", null, Manpower.class, l, s, flag, "id", employeeId, "time", time);
    }

    /** key is the config URL key of the action, such as "manager/emp/unlock/login". */
    public void loadManpowerAction(UploadView l, GenericResponse s, String employeeId, int flag, String key) {
        send(key, null, Manpower.class, l, s, flag, "id", employeeId);
    }

    public void loadPositions(UploadView l, GenericResponse s, String employeeId, String date, int flag, Long start, Long end, boolean speedFilterSet,
                              boolean filterLimitorSet, String speedFilter, String stopFilter, Boolean estimateRoute) {
        send("manager/emp/positions", null, LocationResponse.class, l, s, flag, "id", employeeId, "date", date, "start", start, "end", end,
                "speedFilterSet", speedFilterSet, "filterLimitorSet", filterLimitorSet, "speedFilter", speedFilter, "stopFilter", stopFilter, "estimateRoute", estimateRoute);
    }

    public void loadFeeds(UploadView l, GenericResponse s, int page, int pageSize, String employeeId, Long start, Long end, List<String> statuses, int flag) {
        send("manager/emp/feed", null, FeedResponse.class, l, s, flag, "page", page, "pageSize", pageSize, "id", employeeId, "start", start, "end", end, "status", statuses);
    }

    public void getInsight(UploadView l, GenericResponse s, List<String> employees, Long start, Long end, int flag) {
        send("manager/emp/insight", null, EmpInsightsResponse.class, l, s, flag, "employees", employees, "start", start, "end", end);
    }

    public void getEmployeeList(UploadView l, TableState state, GenericResponse s, int flag) {
        send("manager/emp/list", state, EmployeeListV2Response.class, l, s, flag);
    }

    public void getScreenshots(UploadView l, TableState state, GenericResponse s, String employeeId, String date, int flag) {
        send("manager/screenshot/list", state, ScreenshotResponse.class, l, s, flag, "id", employeeId, "date", date);
    }

    public void deleteScreenshot(UploadView l, String screenshotId, String reason, GenericResponse s, int flag) {
        send("manager/screenshot/delete", null, GenericResponse.class, l, s, flag, "id", screenshotId, "reason", reason);
    }

    public void getManpowerList(UploadView l, GenericResponse s, String search, int page, int pageSize, int flag) {
        send("emp/manpower/list", null, ManpowerResponse.class, l, s, flag, "page", page, "pageSize", pageSize, "search", search);
    }

    public void getManpowerDetails(UploadView l, GenericResponse s, String manpowerId, int flag) {
        send("emp/manpower/get", null, ManpowerGetResponse.class, l, s, flag, "id", manpowerId);
    }

    public void createManpower(UploadView l, ManpowerCreateRequest request, GenericResponse s, int flag) {
        send("emp/manpower/create", request, GenericResponse.class, l, s, flag);
    }

    public void updateManpower(UploadView l, ManpowerCreateRequest request, GenericResponse s, String manpowerId, int flag) {
        send("emp/manpower/update", request, GenericResponse.class, l, s, flag, "id", manpowerId);
    }

    public void deleteManpower(UploadView l, GenericResponse s, String manpowerId, int flag) {
        send("emp/manpower/delete", null, GenericResponse.class, l, s, flag, "id", manpowerId);
    }

    public void getManpowerTags(UploadView l, GenericResponse s, int flag) {
        getTags(l, s, "MANPOWER", flag);
    }

    // The request machinery

    private interface Fetch {
        String run(ApiClient client, Context context) throws IOException;
    }

    /** A reply with an HTTP error status. */
    private static class StatusException extends IOException {
        final int code;

        StatusException(int code) {
            super("HTTP " + code);
            this.code = code;
        }
    }

    /**
     * Posts body (with the extra name/value pairs added to it) as JSON to the URL of key, signed
     * for the session's user, and hands the answer, parsed as responseClass, to the listener.
     */
    private void send(String key, Object body, Class<? extends GenericResponse> responseClass, UploadView listener, GenericResponse session,
                      int flag, Object... extra) {
        String json = json(body, extra);
        ApiURL api = url(key);
        User user = user(session);
        run(context(listener), new RequestInfo(flag, api.getUrl(), api, json), responseClass,
                (client, ctx) -> body(client.postForResponse(api.getUrl(), json, user, ctx, api, true)),
                (response, info) -> deliver(listener, response, info, flag));
    }

    private void run(Context context, RequestInfo info, Class<? extends GenericResponse> responseClass, Fetch fetch,
                     BiConsumer<GenericResponse, RequestInfo> done) {
        int sent = generation;
        executor.execute(() -> {
            GenericResponse response = null;
            try {
                response = gson.fromJson(fetch.run(ApiClient.getInstance(context), context), responseClass);
                if (response == null) {
                    info.fail(RequestInfo.ErrorCode.SERVER_ERROR, 200, "empty response");
                }
            } catch (StatusException e) {
                info.fail(e.code == 401 || e.code == 403 ? RequestInfo.ErrorCode.SESSION_EXPIRED : RequestInfo.ErrorCode.SERVER_ERROR,
                        e.code, e.getMessage());
            } catch (IOException e) {
                info.fail(RequestInfo.ErrorCode.NETWORK_FAIL, 0, e.getMessage());
            } catch (RuntimeException e) {
                info.fail(RequestInfo.ErrorCode.SERVER_ERROR, 200, e.getMessage());
            }
            if (info.isFailed()) {
                // An empty answer of the expected class, so that a listener's cast still holds.
                response = gson.fromJson("{}", responseClass);
                response.setMsg(info.getErrorMessage());
            }
            GenericResponse answer = response;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (sent == generation) {
                    done.accept(answer, info);
                }
            });
        });
    }

    /** Listeners that are no longer ready (a dismissed dialog) get nothing. */
    private static void deliver(UploadView listener, GenericResponse response, RequestInfo info, int flag) {
        if (listener.isReady()) {
            listener.onResponse(response, info, flag);
        }
    }

    private static String body(Response response) throws IOException {
        try {
            if (!response.isSuccessful()) {
                throw new StatusException(response.code());
            }
            return response.body().string();
        } finally {
            response.close();
        }
    }

    private String json(Object body, Object... extra) {
        JsonObject json = body == null ? new JsonObject() : gson.toJsonTree(body).getAsJsonObject();
        for (int i = 0; i < extra.length; i += 2) {
            json.add((String) extra[i], gson.toJsonTree(extra[i + 1]));
        }
        return gson.toJson(json);
    }

    /**
     * The config's ApiURL for key; a key the config doesn't name (a server-driven URL) is taken
     * relative to the config URL, so an absolute URL stays as it is.
     */
    private ApiURL url(String key) {
        AppConfigResponse appConfig = config;
        ApiURL api = appConfig == null ? null : appConfig.getUrls().get(key);
        if (api != null) {
            return api;
        }
        try {
            return new ApiURL(configUrl == null ? key : new URL(new URL(configUrl), key).toString(), DEFAULT_TIMEOUT, key);
        } catch (IOException e) {
            return new ApiURL(key, DEFAULT_TIMEOUT, key);
        }
    }

    private static String query(String url, String param) {
        return param == null || param.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + param;
    }

    /** The session slot holds the signed-in user, or the app config that carries it. */
    private static User user(GenericResponse session) {
        return session instanceof AppConfigResponse ? ((AppConfigResponse) session).getEmployeeResponse() : (User) session;
    }

    private static Context context(UploadView listener) {
        return listener.getContext().getApplicationContext();
    }
}
