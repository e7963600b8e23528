package com.melromex.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Looper;

import com.melromex.commons.RequestInfo;
import com.melromex.helper.AppPreferences;
import com.melromex.model.AppConfigResponse;
import com.melromex.model.User;
import com.melromex.network.listener.OnChangeView;
import com.melromex.network.listener.UploadView;
import com.melromex.request.PunchInOut;
import com.melromex.response.GenericResponse;
import com.melromex.response.OnChangeResponse;
import com.melromex.response.PunchResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Collections;
import java.util.zip.GZIPInputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ApiCallerTest {

    private final MockWebServer server = new MockWebServer();
    private final Context context = RuntimeEnvironment.getApplication();
    private GenericResponse response;
    private RequestInfo info;
    private int flag = -1;
    private final UploadView listener = new UploadView() {
        @Override
        public void onResponse(GenericResponse r, RequestInfo i, int f) {
            response = r;
            info = i;
            flag = f;
        }

        @Override
        public Context getContext() {
            return context;
        }
    };

    @Before
    public void setUp() throws Exception {
        // Android's runtime sets the user agent that ApiClient sends; the JVM host does not.
        System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; U; Android 15)");
        server.start();
        new AppPreferences(context).setSelectedConfig(server.url("/config").toString());
        // The config names the punch endpoint under its key, at a path of its own.
        server.enqueue(new MockResponse().setBody("{\"s\":true,\"urls\":{\"emp/punch\":{\"name\":\"emp/punch\",\"url\":\""
                + server.url("/attendance/punch") + "\",\"timeOut\":5000}}}"));
        ApiCaller.getInstance().init(listener);
        awaitResponse();
        assertFalse(String.valueOf(info.getErrorMessage()), info.isFailed());
        server.takeRequest();
        response = null;
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private void awaitResponse() throws InterruptedException {
        for (int i = 0; i < 500 && response == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull("no answer reached the listener", response);
    }

    private static User user() {
        return new com.google.gson.Gson().fromJson("{\"id\":\"u1\",\"appSessionId\":\"sid-1\"}", User.class);
    }

    private static String body(RecordedRequest request) throws Exception {
        try (Reader in = new InputStreamReader(new GZIPInputStream(request.getBody().inputStream()), "UTF-8")) {
            StringBuilder text = new StringBuilder();
            for (int c; (c = in.read()) != -1; ) {
                text.append((char) c);
            }
            return text.toString();
        }
    }

    @Test
    public void initFetchesTheConfigFromTheConfigUrlSetting() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"s\":true,\"loggedIn\":true,\"defaultLocale\":\"fr\"}"));
        ApiCaller.getInstance().init(listener);
        awaitResponse();

        RecordedRequest request = server.takeRequest();
        assertEquals("/config", request.getPath());
        assertEquals("GET", request.getMethod());
        assertEquals("trackwick-app-key", request.getHeader("tlp-aid"));
        assertEquals(0, flag);
        assertFalse(info.isFailed());
        assertTrue(((AppConfigResponse) response).isLoggedIn());
        assertEquals("fr", ((AppConfigResponse) response).getDefaultLocale());
    }

    @Test
    public void punchIsPostedSignedToTheConfiguredUrlAndParsed() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"s\":true,\"punchState\":\"IN\",\"punchTime\":1700000000000}"));
        PunchInOut punch = new PunchInOut();
        punch.setPunchState("IN");
        ApiCaller.getInstance().punchInOut(listener, punch, user(), 5);
        awaitResponse();

        RecordedRequest request = server.takeRequest();
        assertEquals("/attendance/punch", request.getPath());
        assertEquals("POST", request.getMethod());
        assertEquals("gzip", request.getHeader("Content-Encoding"));
        assertTrue(body(request).contains("\"punchState\":\"IN\""));
        assertEquals("trackwick-app-key", request.getHeader("tlp-aid"));
        assertNotNull(request.getHeader("tlp-t"));
        assertNotNull(request.getHeader("tlp-k"));
        assertEquals("sid-1", request.getHeader("tlp-sid"));
        assertEquals("u1", request.getHeader("tlp-uid"));

        assertEquals(5, flag);
        assertFalse(info.isFailed());
        PunchResponse punchResponse = (PunchResponse) response;
        assertTrue(punchResponse.isS());
        assertEquals("IN", punchResponse.getPunchState());
    }

    @Test
    public void keyMissingFromTheConfigGoesToItsPathBesideTheConfigUrl() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"s\":true}"));
        ApiCaller.getInstance().getTaskDetail(listener, user(), "t-9", 2);
        awaitResponse();

        RecordedRequest request = server.takeRequest();
        assertEquals("/emp/task/detail", request.getPath());
        assertEquals("{\"id\":\"t-9\"}", body(request));
    }

    @Test
    public void rejectedSessionReachesTheListenerAsSessionExpired() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(401));
        ApiCaller.getInstance().punchInOut(listener, new PunchInOut(), user(), 5);
        awaitResponse();

        assertEquals(5, flag);
        assertEquals(RequestInfo.ErrorCode.SESSION_EXPIRED, info.getErrorCode());
        assertEquals(401, info.getHttpStatus());
        assertTrue(response instanceof PunchResponse);
        assertFalse(response.isS());
    }

    @Test
    public void unreachableServerIsANetworkFailure() throws Exception {
        server.shutdown();
        ApiCaller.getInstance().punchInOut(listener, new PunchInOut(), user(), 5);
        awaitResponse();

        assertEquals(RequestInfo.ErrorCode.NETWORK_FAIL, info.getErrorCode());
    }

    @Test
    public void answersToRequestsMadeBeforeClearAreDropped() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"s\":true}"));
        ApiCaller.getInstance().punchInOut(listener, new PunchInOut(), user(), 5);
        ApiCaller.getInstance().clear(listener);
        server.takeRequest();
        for (int i = 0; i < 50; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull(response);
    }

    @Test
    public void onChangeAnswerIsHandedToTheViewWithNoRequestInfo() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"s\":true}"));
        final RequestInfo[] got = {new RequestInfo()};
        ApiCaller.getInstance().sendRequest(server.url("/form/change").toString(), new OnChangeView() {
            @Override
            public void onChangeResponse(OnChangeResponse r, RequestInfo i) {
                response = r;
                got[0] = i;
            }

            @Override
            public Context getContext() {
                return context;
            }
        }, Collections.singletonMap("date", "2024-01-02"), user(), "field=7");
        awaitResponse();

        RecordedRequest request = server.takeRequest();
        assertEquals("/form/change?field=7", request.getPath());
        assertEquals("{\"date\":\"2024-01-02\"}", body(request));
        assertNull(got[0]);
    }
}
