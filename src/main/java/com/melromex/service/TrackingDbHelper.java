package com.melromex.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.melromex.Position;

import java.util.ArrayList;
import java.util.List;

/**
 * The tracking samples TrackService has taken and not yet uploaded, oldest first. Each row keeps
 * every field PositionJson sends; the row id becomes the position's id.
 */
public class TrackingDbHelper extends SQLiteOpenHelper {

    private static final String TABLE = "position";
    private static TrackingDbHelper instance;

    /**
     * Double-checked lazy singleton on the application context.
     */
    public static TrackingDbHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (TrackingDbHelper.class) {
                if (instance == null)
                    instance = new TrackingDbHelper(context.getApplicationContext());
            }
        }
        return instance;
    }

    public TrackingDbHelper(Context context) {
        super(context, "tracking.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (" +
                "id" + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                "latitude" + " REAL," +
                "longitude" + " REAL," +
                "altitude" + " REAL," +
                "speed" + " REAL," +
                "battery" + " REAL," +
                "version" + " TEXT," +
                "timestamp" + " INTEGER," +
                "sec" + " TEXT," +
                "trackerId" + " TEXT," +
                "bearing" + " REAL," +
                "gpsSource" + " TEXT," +
                "signal" + " REAL," +
                "charging" + " INTEGER," +
                "sid" + " TEXT," +
                "lm" + " INTEGER," +
                "gps" + " INTEGER," +
                "isN" + " INTEGER," +
                "spd" + " REAL," +
                "evt" + " TEXT," +
                "accuracy" + " REAL," +
                "tracking" + " INTEGER," +
                "ds" + " INTEGER," +
                "clock" + " INTEGER," +
                "activity" + " INTEGER," +
                "prvlmode" + " INTEGER" +
                ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Stores the sample and sets its id to the new row's; false when the insert failed.
     */
    public boolean insertPosition(Position position) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("latitude", position.getLatitude());
            cv.put("longitude", position.getLongitude());
            cv.put("altitude", position.getAltitude());
            cv.put("speed", position.getSpeed());
            cv.put("battery", position.getBattery());
            cv.put("version", position.getVersion());
            cv.put("timestamp", position.getTimestamp());
            cv.put("sec", position.getSec());
            cv.put("trackerId", position.getTrackerId());
            cv.put("bearing", position.getBearing());
            cv.put("gpsSource", position.getGpsSource());
            cv.put("signal", position.getSignal());
            cv.put("charging", position.getCharging());
            cv.put("sid", position.getSid());
            cv.put("lm", position.getLm());
            cv.put("gps", position.getGps());
            cv.put("isN", position.getIsN());
            cv.put("spd", position.getSpd());
            cv.put("evt", position.getEvt());
            cv.put("accuracy", position.getAccuracy());
            cv.put("tracking", position.isTracking() ? 1 : 0);
            cv.put("ds", position.getDs());
            cv.put("clock", position.getClock());
            cv.put("activity", position.getActivity());
            cv.put("prvlmode", position.getPrvlmode());
            position.setId(getWritableDatabase().insertOrThrow(TABLE, null, cv));
            return true;
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().log("Position Insert Error");
            return false;
        }
    }

    public int getCount() {
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE);
    }

    /**
     * At most limit samples, oldest first.
     */
    public List<Position> getPositions(int limit) {
        List<Position> positions = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().query(TABLE, null, null, null, null, null, "id ASC", String.valueOf(limit));
            while (cursor.moveToNext()) {
                Position p = new Position();
                p.setId(cursor.getLong(cursor.getColumnIndex("id")));
                p.setLatitude(cursor.getDouble(cursor.getColumnIndex("latitude")));
                p.setLongitude(cursor.getDouble(cursor.getColumnIndex("longitude")));
                p.setAltitude(cursor.getDouble(cursor.getColumnIndex("altitude")));
                p.setSpeed(cursor.getDouble(cursor.getColumnIndex("speed")));
                p.setBattery(cursor.getDouble(cursor.getColumnIndex("battery")));
                p.setVersion(cursor.getString(cursor.getColumnIndex("version")));
                p.setTimestamp(cursor.getLong(cursor.getColumnIndex("timestamp")));
                p.setSec(cursor.getString(cursor.getColumnIndex("sec")));
                p.setTrackerId(cursor.getString(cursor.getColumnIndex("trackerId")));
                p.setBearing(cursor.getDouble(cursor.getColumnIndex("bearing")));
                p.setGpsSource(cursor.getString(cursor.getColumnIndex("gpsSource")));
                p.setSignal(cursor.getDouble(cursor.getColumnIndex("signal")));
                p.setCharging(cursor.getInt(cursor.getColumnIndex("charging")));
                p.setSid(cursor.getString(cursor.getColumnIndex("sid")));
                p.setLm(cursor.getInt(cursor.getColumnIndex("lm")));
                p.setGps(cursor.getInt(cursor.getColumnIndex("gps")));
                p.setIsN(cursor.getInt(cursor.getColumnIndex("isN")));
                p.setSpd(cursor.getFloat(cursor.getColumnIndex("spd")));
                p.setEvt(cursor.getString(cursor.getColumnIndex("evt")));
                p.setAccuracy(cursor.getFloat(cursor.getColumnIndex("accuracy")));
                p.setTracking(cursor.getInt(cursor.getColumnIndex("tracking")) == 1);
                p.setDs(cursor.getLong(cursor.getColumnIndex("ds")));
                p.setClock(cursor.getLong(cursor.getColumnIndex("clock")));
                p.setActivity(cursor.getInt(cursor.getColumnIndex("activity")));
                p.setPrvlmode(cursor.getInt(cursor.getColumnIndex("prvlmode")));
                positions.add(p);
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().log("Failed to fetch data from db");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return positions;
    }

    /**
     * Removes the given samples by id, once the server has taken them.
     */
    public void deletePositions(List<Position> positions) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (Position p : positions) {
                db.delete(TABLE, "id=?", new String[]{String.valueOf(p.getId())});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void clearAll() {
        getWritableDatabase().delete(TABLE, null, null);
    }
}
