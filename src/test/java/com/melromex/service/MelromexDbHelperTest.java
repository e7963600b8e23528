package com.melromex.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.Gson;
import com.melromex.model.OfflineData;
import com.melromex.request.PunchInOut;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MelromexDbHelperTest {

    private static PunchInOut punch(String state, long time) {
        PunchInOut punch = new PunchInOut();
        punch.setPunchState(state);
        punch.setTime(time);
        return punch;
    }

    @Test
    public void queuedPunchIsCountedReadBackAsLatestAndDeletedById() {
        MelromexDbHelper queue = new MelromexDbHelper(RuntimeEnvironment.getApplication());
        assertNull(queue.getLatestOfflineData());

        int in = queue.insertPunch(punch("IN", 1000L));
        int out = queue.insertPunch(punch("OUT", 2000L));
        assertEquals(2, queue.getOfflineCount());
        assertEquals(2, queue.getPendingCount());

        OfflineData latest = queue.getLatestOfflineData();
        assertEquals(out, latest.getId());
        assertEquals("OUT", new Gson().fromJson(latest.getData(), PunchInOut.class).getPunchState());
        assertEquals(2000L, latest.getTimestamp());

        queue.deleteById(out);
        assertEquals(1, queue.getOfflineCount());
        assertEquals(in, queue.getLatestOfflineData().getId());
    }

    @Test
    public void onlyAttendancePunchesArePending() {
        MelromexDbHelper queue = new MelromexDbHelper(RuntimeEnvironment.getApplication());
        queue.insertOfflineData(new OfflineData("{}", "IN", OfflineData.OfflineType.CHECKINOUT, 1000L));
        queue.insertPunch(punch("IN", 2000L));
        assertEquals(2, queue.getOfflineCount());
        assertEquals(1, queue.getPendingCount());
    }
}
