package com.melromex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.melromex.AppHost;
import com.melromex.BaseActivity;
import com.melromex.LoginActivity;
import com.melromex.StartActivity;
import com.melromex.commons.AppUtils;
import com.melromex.helper.DateFormats;
import com.melromex.model.User;
import com.melromex.response.AppChannel;
import com.melromex.response.ChannelType;
import com.melromex.trackwick.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The jobs of start, session and account, through the app's own screens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AccountJobsTest {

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
    public void logoutFromTheMenuEndsTheSessionAndOpensLogin() throws Exception {
        BaseActivity main = host.signIn();
        User user = host.app.getEmployee();
        shadowOf(main).clearNextStartedActivities();
        main.selectChannel(channel(ChannelType.logout));
        settle();
        DialogFragment confirm = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("Confirm");
        confirm.getDialog().findViewById(R.id.btn_cancel).performClick();
        Intent next = AppHost.waitForNext(main);

        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertNull(host.app.getEmployee());
        User after = host.call(api -> api.getEmployee(host.listener(), user, 0));
        assertFalse("the server still holds the session", after.isS());
        // Opened again in the same process, the start's reset reopens the databases the logout closed.
        assertEquals(LoginActivity.class.getName(), loginScreen().getClass().getName());
    }

    @Test
    public void loginWithAOneTimeCode() throws Exception {
        LoginActivity login = loginScreen();
        login.findViewById(R.id.tv_login_w_other).performClick();
        ((TextView) login.findViewById(R.id.email)).setText(AppHost.EMAIL);
        String code = codeSentDuring(() -> login.findViewById(R.id.btn_login).performClick());
        ((TextView) login.findViewById(R.id.otp_view)).setText(code);
        login.findViewById(R.id.btn_login).performClick();

        assertEquals(BaseActivity.class.getName(), AppHost.waitForNext(login).getComponent().getClassName());
        assertEquals(AppHost.EMAIL, host.app.getEmployee().getEmail());
    }

    @Test
    public void twoFactorLoginAsksForTheCodeAfterThePassword() throws Exception {
        LoginActivity login = loginScreen();
        ((TextView) login.findViewById(R.id.email)).setText("vikram@example.com");
        ((TextView) login.findViewById(R.id.password)).setText("Vikram@123");
        String code = codeSentDuring(() -> login.findViewById(R.id.btn_login).performClick());
        assertEquals(View.VISIBLE, login.findViewById(R.id.ll_login_otp).getVisibility());
        ((TextView) login.findViewById(R.id.otp_view)).setText(code);
        login.findViewById(R.id.btn_login).performClick();

        assertEquals(BaseActivity.class.getName(), AppHost.waitForNext(login).getComponent().getClassName());
        assertEquals("vikram@example.com", host.app.getEmployee().getEmail());
    }

    @Test
    public void loginWithTheOtherProvidersPage() throws Exception {
        LoginActivity login = loginScreen();
        ViewGroup options = login.findViewById(R.id.ll_login_dynamic);
        assertEquals("Sign in with Stand-in ID", ((TextView) options.getChildAt(0)).getText().toString());
        options.getChildAt(0).performClick();
        settle();
        WebView page = ShadowDialog.getLatestDialog().findViewById(R.id.login_web);
        String signIn = shadowOf(page).getLastLoadedUrl();

        // The user signs in on the provider's page; the browser is then sent to the callback.
        HttpURLConnection form = (HttpURLConnection) new URL(signIn + "?login=" + AppHost.EMAIL + "&password=" + AppHost.PASSWORD).openConnection();
        form.setInstanceFollowRedirects(false);
        assertEquals(302, form.getResponseCode());
        shadowOf(page).getWebViewClient().onPageStarted(page, form.getHeaderField("Location"), null);

        assertEquals(BaseActivity.class.getName(), AppHost.waitForNext(login).getComponent().getClassName());
        assertEquals(AppHost.EMAIL, host.app.getEmployee().getEmail());
    }

    @Test
    public void profileEditedFromTheMenuHeaderIsSaved() throws Exception {
        BaseActivity main = host.signIn();
        main.findViewById(R.id.rl_profile).performClick();
        settle();
        Dialog profile = ShadowDialog.getLatestDialog();
        assertEquals("14-03-1992", ((TextView) profile.findViewById(R.id.tv_enter_dob)).getText().toString());
        String born = host.app.getEmployee().getDob();
        ((TextView) profile.findViewById(R.id.et_address)).setText("7 Residency Road, Bengaluru");
        profile.findViewById(R.id.iv_done).performClick();
        settle();

        assertEquals("7 Residency Road, Bengaluru", host.app.getEmployee().getAddr());
        User onServer = host.call(api -> api.getEmployee(host.listener(), host.app.getEmployee(), 0));
        assertEquals("7 Residency Road, Bengaluru", onServer.getAddr());
        assertEquals(born, onServer.getDob());

        // The date of birth row opens the date picker; the day picked is shown and saved.
        main.findViewById(R.id.rl_profile).performClick();
        settle();
        profile = ShadowDialog.getLatestDialog();
        profile.findViewById(R.id.rl_dob).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(1990, 0, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("01-01-1990", ((TextView) profile.findViewById(R.id.tv_enter_dob)).getText().toString());
        profile.findViewById(R.id.iv_done).performClick();
        settle();
        onServer = host.call(api -> api.getEmployee(host.listener(), host.app.getEmployee(), 0));
        assertEquals("01-01-1990", DateFormats.dateFormatDashed.format(AppUtils.parseDate(onServer.getDob()).getTime()));
    }

    @Test
    public void settingsTurnOffNotifications() throws Exception {
        BaseActivity main = host.signIn();
        main.selectChannel(channel(ChannelType.settings));
        settle();
        CheckBox push = main.findViewById(R.id.tb_notification);
        assertTrue(push.isChecked());
        push.performClick();
        main.findViewById(R.id.btn_apply).performClick();
        settle();

        assertFalse(host.app.getEmployee().getAppSettings().isPush());
        User onServer = host.call(api -> api.getEmployee(host.listener(), host.app.getEmployee(), 0));
        assertFalse(onServer.getAppSettings().isPush());
    }

    @Test
    public void settingsOfferTheTrackerAndTheBackendsToTheUserAllowedThem() throws Exception {
        BaseActivity main = host.signIn("meera@example.com", "Meera@123");
        main.selectChannel(channel(ChannelType.settings));
        settle();
        AppHost.shot(main, "SettingsMeera");
        assertEquals(View.VISIBLE, main.findViewById(R.id.cv_tracker).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.cv_reff_setting).getVisibility());
        assertEquals(host.server.configUrl(), host.app.getEmployee().getConfigUrls().get("Stand-in server (this machine)"));
        assertEquals("Update profile", AppUtils.localize(main, main.getString(R.string.profile_update)));
    }

    @Test
    public void switchingModuleShowsThatModulesChannels() throws Exception {
        BaseActivity main = host.signIn();
        ExpandableListView menu = main.findViewById(R.id.listView);
        int all = menu.getExpandableListAdapter().getGroupCount();
        main.findViewById(R.id.tv_module).performClick();
        settle();
        RadioGroup modules = ShadowDialog.getLatestDialog().findViewById(R.id.radiogroup);
        for (int i = 0; i < modules.getChildCount(); i++) {
            if (((RadioButton) modules.getChildAt(i)).getText().equals("Service")) {
                modules.getChildAt(i).performClick();
            }
        }
        settle();

        assertEquals("Service", ((TextView) main.findViewById(R.id.tv_module)).getText().toString());
        assertTrue(menu.getExpandableListAdapter().getGroupCount() < all);
        for (AppChannel c : host.app.getEmployee().getChannels()) {
            assertTrue(c.getName(), c.getModules().contains("Service"));
        }
        assertEquals("Home", ((TextView) main.findViewById(com.facebook.stetho.R.id.title)).getText().toString());
    }

    /** The login screen as a new install reaches it: the start fetches the config, then opens it. */
    private LoginActivity loginScreen() throws Exception {
        Intent next = AppHost.waitForNext(host.open(StartActivity.class, null).get());
        return host.open(LoginActivity.class, next).get();
    }

    /** Runs the action and returns the one-time code the server sent meanwhile (it writes them to its console). */
    private static String codeSentDuring(Runnable action) throws Exception {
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

    private AppChannel channel(ChannelType type) {
        for (AppChannel c : host.app.getEmployee().getChannels()) {
            if (c.getChannelType() == type) {
                return c;
            }
        }
        throw new AssertionError("no " + type + " channel");
    }

    private static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            AppHost.idle(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        }
    }
}
