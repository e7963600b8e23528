package com.melromex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.melromex.trackwick.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

/**
 * The start: the stand-in server on this machine, the launcher StartActivity, the config request
 * and the screens it leads to (login for a new install, then the main screen with its menu), each
 * written to target/screenshots as a PNG and a view tree.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStartTest {

    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void startFetchesTheConfigAndOpensLogin() throws Exception {
        Intent next = start(StartActivity.class, null);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void loginAsTheSeededEmployeeOpensTheMainScreenWithItsMenu() throws Exception {
        LoginActivity login = open(LoginActivity.class, start(StartActivity.class, null)).get();
        ((TextView) login.findViewById(R.id.email)).setText(AppHost.EMAIL);
        ((TextView) login.findViewById(R.id.password)).setText(AppHost.PASSWORD);
        login.findViewById(R.id.btn_login).performClick();
        Intent next = AppHost.waitForNext(login);
        if (next.getComponent().getClassName().equals(StartActivity.class.getName())) {
            // A user whose language is not the app's goes through the start again, which loads it.
            next = start(StartActivity.class, next);
        }
        assertEquals(BaseActivity.class.getName(), next.getComponent().getClassName());

        BaseActivity main = open(BaseActivity.class, next).get();
        ExpandableListView menu = main.findViewById(R.id.listView);
        assertNotNull(menu);
        assertTrue(menu.getExpandableListAdapter().getGroupCount() > 0);
        // A group with sub-channels opens on a tap; tapped again, its rows fade out before it closes.
        int group = 0;
        while (menu.getExpandableListAdapter().getChildrenCount(group) == 0) {
            group++;
        }
        int flat = menu.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group));
        menu.performItemClick(null, flat, 0);
        menu.performItemClick(null, flat, 0);
        assertTrue(menu.isGroupExpanded(group));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertFalse(menu.isGroupExpanded(group));
        // A sub-channel picked keeps its group open.
        menu.performItemClick(null, flat, 0);
        menu.performItemClick(null, flat + 1, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(menu.isGroupExpanded(group));
        // The menu's footer names the manifest's versionName and versionCode.
        assertTrue(((TextView) main.findViewById(R.id.tv_app_version)).getText().toString().contains("V-1.0 (1)"));
    }

    @Test
    public void aServerStartedToBlockOldVersionsBlocksThisOne() throws Exception {
        host.close();
        System.setProperty("block.belowVersionCode", "2");
        try {
            host = new AppHost();
        } finally {
            System.clearProperty("block.belowVersionCode");
        }
        assertEquals(AppBlockActivity.class.getName(), start(StartActivity.class, null).getComponent().getClassName());
    }

    /** Starts an activity and waits until it opens the next screen; returns that screen's intent. */
    private Intent start(Class<? extends Activity> type, Intent intent) throws Exception {
        return AppHost.waitForNext(open(type, intent).get());
    }

    private <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) throws Exception {
        ActivityController<T> controller = host.open(type, intent);
        AppHost.shot(controller.get(), type.getSimpleName());
        return controller;
    }
}
