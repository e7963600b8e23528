package com.melromex.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.melromex.Position;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import okio.GzipSource;

@RunWith(RobolectricTestRunner.class)
public class TrackServiceTest {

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

    @Test
    public void positionsGoUpInFullBatchesAndStayWhenRefused() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("TRACK", Context.MODE_PRIVATE).edit()
                .putInt("batches", 2).putString("TRACKER-ID", "T1").commit();
        TrackService service = Robolectric.buildService(TrackService.class).create().get();
        TrackingDbHelper db = TrackingDbHelper.getInstance(app);
        db.clearAll();
        String url = server.url("/sdk/track").toString();
        server.enqueue(new MockResponse().setBody("{\"s\":true}"));
        server.enqueue(new MockResponse().setBody("{\"s\":false}"));

        db.insertPosition(new Position());
        assertEquals(0, service.uploadPositions(url, false));
        assertEquals(0, server.getRequestCount());

        db.insertPosition(new Position());
        db.insertPosition(new Position());
        assertEquals(2, service.uploadPositions(url, false));
        assertEquals(1, db.getCount());
        RecordedRequest sent = server.takeRequest();
        assertEquals("T1", sent.getHeader("tracker-id"));
        Buffer body = new Buffer();
        body.writeAll(new GzipSource(sent.getBody()));
        assertEquals(2, new JSONObject(body.readUtf8()).getJSONArray("data").length());

        // A batch the server refuses stays for the next run, even when forced.
        assertEquals(0, service.uploadPositions(url, true));
        assertEquals(1, db.getCount());
        assertTrue(server.getRequestCount() == 2);
    }
}
