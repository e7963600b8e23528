package com.melromex.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import com.google.gson.Gson;
import com.melromex.model.User;
import com.melromex.network.listener.UploadView;
import com.melromex.response.GenericResponse;
import com.melromex.views.ProgressHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.LinkedHashMap;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    private TrackApplication app;
    private final UploadView listener = (response, info, flag) -> { };
    private boolean loggedOut;
    private final ProgressHost host = new ProgressHost() {
        @Override
        public Context getContext() {
            return app;
        }

        @Override
        public void logout() {
            loggedOut = true;
        }
    };

    @Before
    public void setUp() {
        app = (TrackApplication) RuntimeEnvironment.getApplication();
    }

    private static GenericResponse reply(boolean success, String errorText) {
        GenericResponse response = new GenericResponse();
        response.setS(success);
        response.setEd(errorText);
        return response;
    }

    @Test
    public void aSuccessfulReplyIsUsable() {
        assertTrue(AppUtils.isValidResponse(listener, new RequestInfo(), reply(true, null), host, true, 0));
        assertFalse(loggedOut);
    }

    @Test
    public void aFailedReplyIsRejectedAndShowsItsErrorText() {
        assertFalse(AppUtils.handleResponse(listener, listener, new RequestInfo(), reply(false, "Leave balance exceeded"), host, true, 3));
        assertEquals("Leave balance exceeded", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anExpiredSessionIsRejectedAndLogsOut() {
        RequestInfo info = new RequestInfo().fail(RequestInfo.ErrorCode.SESSION_EXPIRED, 401, "session expired");
        assertFalse(AppUtils.checkResponse(listener, info, null, host, 1));
        assertTrue(loggedOut);
    }

    private void signInWithPermissions(String granted) {
        LinkedHashMap<String, Integer> map = new LinkedHashMap<>();
        map.put("task_view", 0);
        map.put("task_create", 1);
        app.setPermissionMap(map);
        app.setUser(new Gson().fromJson("{\"permissions\":\"" + granted + "\"}", User.class));
    }

    @Test
    public void aGrantedPermissionShowsTheFeature() {
        signInWithPermissions("01");
        assertEquals(View.VISIBLE, AppUtils.getFeatureVisibility(app, "task_create"));
    }

    @Test
    public void aWithheldOrUnknownPermissionHidesTheFeature() {
        signInWithPermissions("10");
        assertEquals(View.GONE, AppUtils.getFeatureVisibility(app, "task_create"));
        assertEquals(View.GONE, AppUtils.getFeatureVisibility(app, "lead_create"));
    }

    @Test
    public void aDateItCannotReadGivesNothing() {
        assertNull(AppUtils.toCalendar("14/03/1992"));
    }

    @Test
    public void noStyleLeavesABackgroundToFade() {
        View line = new View(app);
        AppUtils.applyStyle(null, line);
        assertNotNull(line.getBackground());
    }
}
