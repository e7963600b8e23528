package com.melromex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melromex.commons.RequestInfo;
import com.melromex.commons.TrackApplication;
import com.melromex.helper.AppPreferences;
import com.melromex.model.AppConfigResponse;
import com.melromex.model.User;
import com.melromex.network.ApiCaller;
import com.melromex.network.listener.UploadView;
import com.melromex.request.LoginRequest;
import com.melromex.response.GenericResponse;
import com.melromex.stub.StandInServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.function.Consumer;

/**
 * The app in its host for tests: the stand-in server on this machine with the config URL setting
 * pointed at it, the permissions a user grants, and the ways into the app that its own screens take
 * (the start, a login, the main screen), plus waiting for answers and writing screenshots.
 */
public final class AppHost implements AutoCloseable {

    public static final String EMAIL = "asha@example.com";
    public static final String PASSWORD = "Asha@123";

    public final StandInServer server;
    public final TrackApplication app = (TrackApplication) RuntimeEnvironment.getApplication();

    public AppHost() throws Exception {
        // Each test is a fresh install in a fresh process: the databases' singletons of an earlier
        // test (closed by its logout, in its data folder) are not this one's.
        for (Class<?> helper : new Class<?>[]{com.melromex.helper.PunchDbHelper.class, com.melromex.helper.ManpowerDbHelper.class,
                com.melromex.service.MelromexDbHelper.class, com.melromex.service.TrackingDbHelper.class}) {
            java.lang.reflect.Field instance = helper.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // Nor are FileProvider's roots, kept for the earlier test's data folder.
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        server = StandInServer.start(0);
        new AppPreferences(app).setSelectedConfig(server.configUrl());
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS,
                android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.CAMERA,
                android.Manifest.permission.USE_FINGERPRINT);
        // The device's key store, and its fingerprint sensor with one finger enrolled.
        DeviceKeyStore.install();
        org.robolectric.shadows.ShadowFingerprintManager sensor = org.robolectric.shadow.api.Shadow.extract(
                app.getSystemService(android.hardware.fingerprint.FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
    }

    @Override
    public void close() {
        server.stop();
    }

    /**
     * Logs in as the seeded employee the way the login screen does (config, login, the session
     * user kept by the application), then runs the start, which opens the main screen.
     */
    public BaseActivity signIn() throws Exception {
        return signIn(EMAIL, PASSWORD);
    }

    /** Logs in as another seeded employee (README names them) the same way. */
    public BaseActivity signIn(String email, String password) throws Exception {
        AppConfigResponse config = call(api -> api.init(listener()));
        LoginRequest login = new LoginRequest();
        login.setUsername(email);
        login.setPassword(password);
        User user = call(api -> api.login2(listener(), login, null));
        app.setAppConfig(config);
        app.getAppConfig().setEmployeeResponse(user);
        app.setSessionUser(new User(user));
        app.setAppSettings(user.getAppSettings());
        Intent next = waitForNext(open(StartActivity.class, null).get());
        assertEquals(BaseActivity.class.getName(), next.getComponent().getClassName());
        return open(BaseActivity.class, next).get();
    }

    /** Sends one request through the app's ApiCaller and waits for the answer on the main thread. */
    @SuppressWarnings("unchecked")
    public <T extends GenericResponse> T call(Consumer<ApiCaller> request) throws InterruptedException {
        answer = null;
        request.accept(ApiCaller.getInstance());
        for (int i = 0; i < 500 && answer == null; i++) {
            idle(10);
        }
        assertNotNull("no answer reached the listener", answer);
        return (T) answer;
    }

    private GenericResponse answer;

    /** A listener that keeps the answer for call. */
    public UploadView listener() {
        return new UploadView() {
            @Override
            public void onResponse(GenericResponse response, RequestInfo info, int flag) {
                answer = response;
            }

            @Override
            public android.content.Context getContext() {
                return app;
            }
        };
    }

    public <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) throws Exception {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup().visible();
        idle(200);
        return controller;
    }

    /** Waits until the activity opens another screen; returns that screen's intent. */
    public static Intent waitForNext(Activity activity) throws Exception {
        for (int i = 0; i < 1000; i++) {
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            idle(10);
        }
        throw new AssertionError(activity.getClass().getSimpleName() + " opened no other screen");
    }

    /** Lets the requests in flight answer and runs what they posted to the main thread. */
    public static void idle(int millis) throws InterruptedException {
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits (up to 5 s) until the condition holds, running the main thread meanwhile. */
    public static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle(10);
        }
    }

    /** Writes the screen as target/screenshots/NAME.png and its view tree as NAME.txt. */
    public static void shot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        File dir = new File("target/screenshots");
        dir.mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        try (PrintWriter tree = new PrintWriter(new File(dir, name + ".txt"))) {
            dump(root, "", tree);
        }
    }

    private static void dump(View view, String indent, PrintWriter out) {
        // Ids made at run time (View.generateViewId) name no resource.
        String id = view.getId() > 0 && view.getId() >>> 24 != 0 ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        out.println(indent + view.getClass().getSimpleName() + id + text
                + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                dump(((ViewGroup) view).getChildAt(i), indent + "  ", out);
            }
        }
    }
}
