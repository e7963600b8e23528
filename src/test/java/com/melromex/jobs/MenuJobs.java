package com.melromex.jobs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melromex.AppHost;
import com.melromex.BaseActivity;
import com.melromex.response.AppChannel;

import org.junit.After;
import org.junit.Before;

import java.time.Duration;
import java.util.List;

/**
 * The user's ways through the main screen for the job tests: signed in as the seeded employee, a
 * channel opened as a tap on its menu row opens it, rows tapped, answers let arrive.
 */
abstract class MenuJobs {

    AppHost host;
    BaseActivity main;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        main = host.signIn();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** Opens the channel of type as a tap on its menu row does, and lets its screen load. */
    void open(String type) throws Exception {
        main.selectChannel(channel(type));
        settle();
    }

    AppChannel channel(String type) {
        for (AppChannel c : main.trackApp.getEmployee().getChannels()) {
            if (c.getChannelType() != null && c.getChannelType().name().equals(type)) {
                return c;
            }
            for (AppChannel s : c.getSubChannel() == null ? List.<AppChannel>of() : c.getSubChannel()) {
                if (s.getChannelType() != null && s.getChannelType().name().equals(type)) {
                    return s;
                }
            }
        }
        throw new AssertionError("no channel " + type);
    }

    /** Runs the main thread's delayed work (the menu's 250 ms) and lets answers arrive. */
    static void settle() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        for (int i = 0; i < 5; i++) {
            AppHost.idle(100);
        }
    }

    static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    static void click(ListView list, int position) throws Exception {
        row(list, position).performClick();
        settle();
    }

    /** The dialog of the screen's last shown dialog fragment (a confirmation, say). */
    static android.app.Dialog lastDialogFragment(androidx.fragment.app.FragmentActivity screen) {
        List<androidx.fragment.app.Fragment> shown = screen.getSupportFragmentManager().getFragments();
        return ((androidx.fragment.app.DialogFragment) shown.get(shown.size() - 1)).getDialog();
    }

    static String text(View view, int id) {
        return String.valueOf(((TextView) view.findViewById(id)).getText());
    }
}
