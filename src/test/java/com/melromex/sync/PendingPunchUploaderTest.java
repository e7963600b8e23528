package com.melromex.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.gson.Gson;
import com.melromex.commons.TrackApplication;
import com.melromex.model.ApiURL;
import com.melromex.model.AppConfigResponse;
import com.melromex.model.MulImageData;
import com.melromex.request.PunchData;
import com.melromex.request.PunchInOut;
import com.melromex.service.MelromexDbHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;
import okio.GzipSource;

@RunWith(RobolectricTestRunner.class)
public class PendingPunchUploaderTest {

    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        // Android sets the user agent ApiClient sends; the JVM host does not.
        if (System.getProperty("http.agent") == null) {
            System.setProperty("http.agent", "Robolectric");
        }
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private static PunchInOut punch(String state) {
        PunchInOut punch = new PunchInOut();
        punch.setPunchState(state);
        return punch;
    }

    @Test
    public void queuedPunchesGoOldestFirstAndARefusedOneStays() throws Exception {
        TrackApplication app = (TrackApplication) RuntimeEnvironment.getApplication();
        AppConfigResponse config = new AppConfigResponse();
        config.getUrls().put("emp/punch", new ApiURL(server.url("/emp/punch").toString(), 5000, "emp/punch"));
        config.getUrls().put("emp/upload", new ApiURL(server.url("/emp/upload").toString(), 5000, "emp/upload"));
        app.setAppConfig(config);
        MelromexDbHelper queue = MelromexDbHelper.getInstance(app);
        // The selfie of a punch made offline is queued as the local picture.
        PunchInOut withSelfie = punch("IN");
        withSelfie.setPunchData(new PunchData(null, null));
        withSelfie.setMulImageData(new MulImageData());
        withSelfie.getMulImageData().setPath(File.createTempFile("selfie", ".jpg").getPath());
        int in = queue.insertPunch(withSelfie);
        int out = queue.insertPunch(punch("OUT"));
        server.enqueue(new MockResponse().setBody("{\"s\":true,\"d\":\"/files/selfie.jpg\"}"));
        server.enqueue(new MockResponse().setBody("{\"s\":true}"));
        server.enqueue(new MockResponse().setBody("{\"s\":false,\"ed\":\"Punch time is in the future\"}"));
        List<String> reported = new ArrayList<>();
        SyncCallback callback = new SyncCallback() {
            @Override
            public void onSyncStarted() {
            }

            @Override
            public void onDataUpdated(String error) {
                reported.add(error);
            }

            @Override
            public void onSyncFinished(boolean success) {
            }
        };
        Activity activity = Robolectric.buildActivity(Activity.class).get();

        assertFalse(new PendingPunchUploader(callback, activity, null).doInBackground());
        ShadowLooper.idleMainLooper();

        assertEquals("/emp/upload?type=punch&fileType=IMAGE", server.takeRequest().getPath());
        Buffer body = new Buffer();
        body.writeAll(new GzipSource(server.takeRequest().getBody()));
        PunchInOut sent = new Gson().fromJson(body.readUtf8(), PunchInOut.class);
        assertEquals("IN", sent.getPunchState());
        assertEquals("/files/selfie.jpg", sent.getPunchData().getPunchImage());
        assertTrue(sent.isOffline());
        assertEquals(Integer.valueOf(in), sent.getOfflineId());
        assertEquals(1, queue.getOfflineCount());
        assertEquals(out, queue.getLatestOfflineData().getId());
        assertEquals("Punch time is in the future", reported.get(reported.size() - 1));
    }
}
