package com.melromex.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.melromex.Position;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackingDbHelperTest {

    private static Position position(double lat, String event) {
        Location fix = new Location("gps");
        fix.setLatitude(lat);
        fix.setLongitude(77.5);
        fix.setTime(1000L);
        return new Position(fix, 80, 3, "T1", "S1", 1, 1, 1, event, 2f, "SID", 3, 15, -1, 3);
    }

    @Test
    public void positionsAreStoredOldestFirstAndCleared() {
        TrackingDbHelper db = new TrackingDbHelper(RuntimeEnvironment.getApplication());
        Position first = position(12.9, null);
        assertTrue(db.insertPosition(first));
        db.insertPosition(position(13.0, "7"));
        assertEquals(2, db.getCount());

        List<Position> stored = db.getPositions(1);
        assertEquals(1, stored.size());
        Position read = stored.get(0);
        assertEquals(first.getId(), read.getId());
        assertEquals(12.9, read.getLatitude(), 0);
        assertEquals("T1", read.getTrackerId());
        assertEquals("SID", read.getSid());
        assertEquals(first.getSpd(), read.getSpd(), 0);
        assertEquals(first.getClock(), read.getClock());
        assertEquals("7", db.getPositions(5).get(1).getEvt());

        db.deletePositions(stored);
        assertEquals(1, db.getCount());
        db.clearAll();
        assertEquals(0, db.getCount());
    }
}
