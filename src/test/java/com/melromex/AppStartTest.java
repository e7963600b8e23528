package com.melromex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.melromex.helper.AppPreferences;
import com.melromex.stub.StandInServer;
import com.melromex.trackwick.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

/**
 * The start: the stand-in server on this machine, the launcher StartActivity, the config request
 * and the screens it leads to (login for a new install, then the main screen with its menu), each
 * written to target/screenshots as a PNG and a view tree.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStartTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(0);
        // The user grants what the login asks for.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.POST_NOTIFICATIONS, android.Manifest.permission.READ_PHONE_STATE);
        new AppPreferences(RuntimeEnvironment.getApplication()).setSelectedConfig(server.configUrl());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void startFetchesTheConfigAndOpensLogin() throws Exception {
        Intent next = start(StartActivity.class, null);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void loginAsTheSeededEmployeeOpensTheMainScreenWithItsMenu() throws Exception {
        ActivityController<LoginActivity> login = open(LoginActivity.class, start(StartActivity.class, null));
        LoginActivity activity = login.get();
        ((TextView) activity.findViewById(R.id.email)).setText("asha@example.com");
        ((TextView) activity.findViewById(R.id.password)).setText("Asha@123");
        activity.findViewById(R.id.btn_login).performClick();
        Intent next = waitForNext(activity);
        if (next.getComponent().getClassName().equals(StartActivity.class.getName())) {
            // A user whose language is not the app's goes through the start again, which loads it.
            next = start(StartActivity.class, next);
        }
        assertEquals(BaseActivity.class.getName(), next.getComponent().getClassName());

        BaseActivity main = open(BaseActivity.class, next).get();
        ExpandableListView menu = main.findViewById(R.id.listView);
        assertNotNull(menu);
        assertTrue(menu.getExpandableListAdapter().getGroupCount() > 0);
        shot(main, "main");
    }

    /** Starts an activity and waits until it opens the next screen; returns that screen's intent. */
    private Intent start(Class<? extends Activity> type, Intent intent) throws Exception {
        return waitForNext(open(type, intent).get());
    }

    private <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) throws Exception {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup().visible();
        idle(200);
        shot(controller.get(), type.getSimpleName());
        return controller;
    }

    private Intent waitForNext(Activity activity) throws Exception {
        for (int i = 0; i < 1000; i++) {
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            idle(10);
        }
        throw new AssertionError(activity.getClass().getSimpleName() + " opened no other screen");
    }

    private static void idle(int millis) throws InterruptedException {
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Writes the screen as target/screenshots/NAME.png and its view tree as NAME.txt. */
    private static void shot(Activity activity, String name) throws Exception {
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
        String id = view.getId() > 0 ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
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
