package com.melromex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.fingerprint.FingerprintManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.melromex.AppHost;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.android.material.tabs.TabLayout;
import com.melromex.BaseActivity;
import com.melromex.MyBroadcastReceiver;
import com.melromex.PushNotificationService;
import com.melromex.StartActivity;
import com.melromex.commons.CommonUtils;
import com.melromex.TeamDetailActivity;
import com.melromex.dialog.BatteryGraphDialog;
import com.melromex.dialog.CameraDialog;
import com.melromex.dialog.FingerprintDialog;
import com.melromex.model.User;
import com.melromex.push.PushActivity;
import com.melromex.response.AttendanceReportResponse;
import com.melromex.request.CreateTaskRequest;
import com.melromex.response.AppChannel;
import com.melromex.response.ChannelType;
import com.melromex.response.LocationResponse;
import com.melromex.response.TaskDetailResponse;
import com.melromex.service.MelromexDbHelper;
import com.melromex.service.TrackService;
import com.melromex.trackwick.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** The jobs of attendance, tracking and device services, through the app's own screens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AttendanceJobsTest {

    private AppHost host;
    private BaseActivity main;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        main = host.signIn();
        settle();
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void punchInAndOutFromTheDashboard() throws Exception {
        punch(R.id.ll_punchIn);
        assertEquals("You punched in !", text(R.id.tv_status));
        assertEquals(1, openDays());

        punch(R.id.ll_reff_punch_out_btn);
        assertEquals("You punched out !", text(R.id.tv_status));
        assertEquals(0, openDays());
    }

    @Test
    public void aSelfieTheDeviceCannotSaveAsksToTryAgain() throws Exception {
        java.lang.reflect.Field selfie = User.class.getDeclaredField("selfie");
        selfie.setAccessible(true);
        selfie.set(host.app.getEmployee(), true);
        shadowOf(host.app).grantPermissions(CommonUtils.getCameraPermissions());
        Robolectric.setupContentProvider(FullGallery.class, MediaStore.AUTHORITY);
        punch(R.id.ll_punchIn);
        Dialog camera = ShadowDialog.getLatestDialog();
        assertTrue(camera instanceof CameraDialog);
        // Robolectric's camera gives no frame, so the photo is put where the capture leaves it.
        java.lang.reflect.Field photo = CameraDialog.class.getDeclaredField("photo");
        photo.setAccessible(true);
        photo.set(camera, Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888));
        camera.findViewById(R.id.tv_use_image).performClick();
        settle();
        assertFalse(camera.isShowing());
        assertEquals(main.getString(R.string.try_again), ShadowToast.getTextOfLatestToast());
        assertEquals(0, openDays());
    }

    @Test
    public void aFingerprintUserPunchesOnceTheSensorReadsTheirFinger() throws Exception {
        main = host.signIn("sunil@example.com", "Sunil@123");
        settle();
        confirmPunch(R.id.ll_punchIn);
        assertTrue(ShadowDialog.getLatestDialog() instanceof FingerprintDialog);
        ((ShadowFingerprintManager) Shadow.extract(main.getSystemService(FingerprintManager.class))).authenticationSucceeds();
        settle();
        locate();
        assertEquals("You punched in !", text(R.id.tv_status));
        assertEquals(1, openDays());
    }

    @Test
    public void aFingerprintCheckClosedWithBackStopsReadingTheSensor() throws Exception {
        main = host.signIn("sunil@example.com", "Sunil@123");
        settle();
        confirmPunch(R.id.ll_punchIn);
        assertTrue(ShadowDialog.getLatestDialog() instanceof FingerprintDialog);
        ShadowDialog.getLatestDialog().onBackPressed();
        settle();
        // No authentication is left waiting for a finger.
        assertThrows(IllegalStateException.class,
                ((ShadowFingerprintManager) Shadow.extract(main.getSystemService(FingerprintManager.class)))::authenticationSucceeds);
        assertEquals(0, openDays());
    }

    @Test
    public void aUserWhoseLocationIsOptionalPunchesWithAPictureWhenNoPlaceIsFound() throws Exception {
        main = host.signIn("priya@example.com", "Priya@123");
        settle();
        shadowOf(host.app).grantPermissions(CommonUtils.getCameraPermissions());
        Robolectric.setupContentProvider(DeviceGallery.class, MediaStore.AUTHORITY);
        confirmPunch(R.id.ll_punchIn);
        // No fix comes before the location dialog gives up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        settle();
        ShadowDialog.getLatestDialog().findViewById(R.id.rl_take_picture).performClick();
        settle();
        Dialog camera = ShadowDialog.getLatestDialog();
        java.lang.reflect.Field photo = CameraDialog.class.getDeclaredField("photo");
        photo.setAccessible(true);
        photo.set(camera, Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888));
        camera.findViewById(R.id.tv_use_image).performClick();
        settle();
        assertEquals("You punched in !", text(R.id.tv_status));
        assertEquals(1, openDays());
    }

    @Test
    public void onlineUsersPunchOutsideTheirGeofenceIsRefused() throws Exception {
        java.lang.reflect.Method record = com.melromex.stub.StandInServer.class.getDeclaredMethod("get", String.class, String.class);
        record.setAccessible(true);
        // A 500 m fence 15 km east of where the device is.
        ((com.google.gson.JsonObject) record.invoke(host.server, "employee", "EMP1")).add("inGeo", com.google.gson.JsonParser.parseString(
                "[{\"type\": \"CIRCLE\", \"circle\": {\"center\": {\"lat\": 12.9716, \"lng\": 77.733}, \"radius\": 500}}]"));
        punch(R.id.ll_punchIn);
        assertEquals(0, openDays());
        assertEquals("You are outside the permitted area to punch in.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void offlineUsersPunchIsQueuedAndSyncedWhenTheConnectionIsBack() throws Exception {
        host.app.getEmployee().setOffline(true);
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);

        punch(R.id.ll_punchIn);
        assertEquals("You punched in !", text(R.id.tv_status));
        assertEquals(View.VISIBLE, main.findViewById(R.id.rl_offline_sync).getVisibility());
        assertEquals(1, MelromexDbHelper.getInstance(main).getPendingCount());

        shadowOf(cm).setActiveNetworkInfo(network);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        AppHost.await(() -> MelromexDbHelper.getInstance(main).getPendingCount() == 0);
        settle();
        assertEquals(0, MelromexDbHelper.getInstance(main).getPendingCount());
        assertEquals(1, openDays());
        assertEquals(View.GONE, main.findViewById(R.id.rl_offline_sync).getVisibility());
    }

    @Test
    public void dashboardWidgetsRefreshAndOpenTheirChannel() throws Exception {
        createTask("Visit Sunrise");
        main.findViewById(R.id.iv_refresh).performClick();
        settle();

        View pending = tile("Pending");
        assertEquals("1", ((TextView) pending.findViewById(R.id.tv_subheading)).getText().toString());
        assertNotNull(tile("Claims and leave"));
        pending.performClick();
        settle();
        assertEquals("Tasks", ((TextView) main.findViewById(com.facebook.stetho.R.id.title)).getText().toString());
    }

    @Test
    public void trackingStartsAtPunchInAndPositionsReachTheServer() throws Exception {
        host.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        ShadowApplication device = shadowOf(host.app);
        device.clearStartedServices();
        punch(R.id.ll_punchIn);
        Intent start = device.getNextStartedService();
        assertNotNull("tracking did not start", start);
        assertEquals(TrackService.class.getName(), start.getComponent().getClassName());

        ServiceController<TrackService> service = Robolectric.buildService(TrackService.class, start).create().startCommand(0, 1);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(12.98);
        fix.setLongitude(77.60);
        fix.setAccuracy(20);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        settle();
        service.withIntent(new Intent(start).putExtra("action", "hrtb")).startCommand(0, 2);
        AppHost.await(() -> positions() > 0);
        assertTrue(positions() > 0);
        // They carry the battery level, so the manager's playback of the day offers its graph.
        for (AppChannel c : host.app.getEmployee().getChannels()) {
            for (AppChannel sub : c.getSubChannel() == null ? new ArrayList<AppChannel>() : c.getSubChannel()) {
                if (sub.getChannelType() == ChannelType.employee_team) {
                    main.selectChannel(sub);
                }
            }
        }
        settle();
        android.widget.ListView team = main.findViewById(R.id.listView);
        team.getAdapter().getView(0, null, team).performClick();
        TeamDetailActivity member = host.open(TeamDetailActivity.class, AppHost.waitForNext(main)).get();
        ((TabLayout) member.findViewById(R.id.tabLayout)).getTabAt(1).select();
        settle();
        member.findViewById(R.id.rl_battery_graph).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof BatteryGraphDialog);

        // Once the user has logged out, the next heartbeat switches tracking off.
        for (AppChannel c : host.app.getEmployee().getChannels()) {
            if (c.getChannelType() == ChannelType.logout) {
                main.selectChannel(c);
            }
        }
        settle();
        ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("Confirm")).getDialog().findViewById(R.id.btn_cancel).performClick();
        settle();
        service.withIntent(new Intent(start).putExtra("action", "hrtb")).startCommand(0, 3);
        AppHost.await(() -> shadowOf(service.get()).isStoppedBySelf());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void aPushedTaskIsNotifiedAndTheNotificationOpensIt() throws Exception {
        String taskId = createTask("Visit Blue Lake");
        Map<String, String> data = new HashMap<>();
        data.put("tlk_emp_id", host.app.getEmployee().getId());
        data.put("tlk-cmd", "push");
        data.put("mx-t", "New task");
        data.put("mx-m", "Visit Blue Lake");
        data.put("mx-ra", "o");
        data.put("mx-ext", "p:CH-TASK:" + taskId);
        Robolectric.buildService(PushNotificationService.class).create().get()
                .onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com").setData(data).build());

        // The notification, as the device shows it (the open main screen takes it down once it hears of it).
        ShadowNotificationManager notifications = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE));
        for (int i = 0; i < 500 && notifications.getAllNotifications().isEmpty(); i++) {
            Thread.sleep(10);
        }
        Notification shown = notifications.getAllNotifications().get(0);
        assertEquals("New task", shown.extras.getString(Notification.EXTRA_TITLE));

        Intent tapped = shadowOf(shown.contentIntent).getSavedIntents()[shadowOf(shown.contentIntent).getSavedIntents().length - 1];
        Intent start = AppHost.waitForNext(host.open(PushActivity.class, tapped).get());
        Intent next = AppHost.waitForNext(host.open(StartActivity.class, start).get());
        host.open(BaseActivity.class, next);
        settle();
        TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.tv_header_title);
        assertEquals("Visit Blue Lake", title.getText().toString());
    }

    @Test
    public void twoChatPushesShowTwoNotificationsThatEachOpenTheirOwnPush() throws Exception {
        ShadowNotificationManager notifications = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE));
        for (String title : new String[] {"Ravi Kumar", "Meena Iyer"}) {
            Map<String, String> data = new HashMap<>();
            data.put("tlk_emp_id", host.app.getEmployee().getId());
            data.put("tlk-cmd", "push");
            data.put("mx-t", title);
            data.put("mx-m", "Are you at the site?");
            // Chat pushes stay in the shade while the app is open (other pushes become its dialog).
            data.put("pushType", "chatDetail");
            Robolectric.buildService(PushNotificationService.class).create().get()
                    .onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com").setData(data).build());
            // One after another, as they arrive.
            for (int i = 0; i < 500 && notifications.getAllNotifications().stream()
                    .noneMatch(shown -> title.equals(shown.extras.getString(Notification.EXTRA_TITLE))); i++) {
                Thread.sleep(10);
            }
        }
        assertEquals(2, notifications.getAllNotifications().size());
        for (Notification shown : notifications.getAllNotifications()) {
            Intent[] tapped = shadowOf(shown.contentIntent).getSavedIntents();
            assertEquals(shown.extras.getString(Notification.EXTRA_TITLE), tapped[tapped.length - 1].getStringExtra("mx-t"));
        }
    }

    @Test
    public void theCallerAppAskingForTheSessionGetsTheSignedInUser() throws Exception {
        ShadowApplication device = shadowOf(host.app);
        device.clearBroadcastIntents();
        new MyBroadcastReceiver().onReceive(host.app, new Intent().putExtra("EVT", "SHARE_SESSION"));

        Intent sent = device.getBroadcastIntents().get(0);
        assertEquals("com.smart.trackwick.caller.MyBroadcastReceiverCaller", sent.getComponent().getClassName());
        User shared = new Gson().fromJson(sent.getStringExtra("DATA"), User.class);
        assertEquals(host.app.getEmployee().getId(), shared.getId());
        assertEquals(host.app.getEmployee().getAppSessionId(), shared.getAppSessionId());
    }

    /** The media store of a device whose storage is full: it saves no picture. */
    public static class FullGallery extends DeviceGallery {
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }
    }

    /** Punches with the dashboard's button: confirms, and the device finds where it is. */
    private void punch(int button) throws Exception {
        confirmPunch(button);
        locate();
    }

    private void confirmPunch(int button) throws Exception {
        main.findViewById(button).performClick();
        settle();
        DialogFragment confirm = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("Confirm");
        confirm.getDialog().findViewById(R.id.btn_cancel).performClick();
        settle();
    }

    private void locate() throws Exception {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(12.9716);
        fix.setLongitude(77.5946);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        settle();
    }

    /** The server's attendance days of the user that have no punch out. */
    private int openDays() throws Exception {
        AttendanceReportResponse days = host.call(api -> api.loadAttendance(host.listener(), host.app.getEmployee(), 0, 10, null, null, null, 0));
        return (int) days.getData().stream().filter(d -> d.getOut() == null).count();
    }

    /** A task of the user's that the server holds (as their manager would give it). */
    private String createTask(String title) throws Exception {
        CreateTaskRequest task = new CreateTaskRequest();
        task.setFormId("FRM-VISIT");
        task.setTitle(title);
        task.setEmpCustomerId("CUS1");
        task.setStartTime(System.currentTimeMillis());
        TaskDetailResponse created = host.call(api -> api.createTask(host.listener(), task, host.app.getEmployee(), 0));
        return created.getDetails().getId();
    }

    /** The user's positions the server holds. */
    private int positions() {
        try {
            LocationResponse track = host.call(api -> api.getAssetPositions(host.listener(), host.app.getEmployee(), null, null, false, null, 0));
            return track.getData().size();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The dashboard's view (a widget's tile, or heading) that holds a text view showing text. */
    private View tile(String text) {
        ViewGroup widgets = main.findViewById(R.id.ll_main);
        ArrayList<View> found = new ArrayList<>();
        widgets.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        assertTrue("no " + text + " on the dashboard", !found.isEmpty());
        View view = found.get(0);
        return view.getId() == R.id.tv_title ? (View) view.getParent() : view;
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            AppHost.idle(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        }
    }
}
