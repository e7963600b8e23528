package com.melromex.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.melromex.model.OfflineData;
import com.melromex.request.PunchInOut;

import java.util.ArrayList;
import java.util.List;

/**
 * The offline punch queue: punches of offline users wait here, oldest first, until
 * PendingPunchUploader has sent them. A row is removed once the server has accepted it.
 */
public class MelromexDbHelper extends SQLiteOpenHelper {

    private static final String TABLE = "offline";
    private static MelromexDbHelper instance;

    /**
     * Double-checked lazy singleton on the application context, so a closed activity is not kept.
     */
    public static MelromexDbHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (MelromexDbHelper.class) {
                if (instance == null)
                    instance = new MelromexDbHelper(context.getApplicationContext());
            }
        }
        return instance;
    }

    public MelromexDbHelper(Context context) {
        super(context, "melromex.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (" +
                "id" + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                "data" + " TEXT," +
                "punchStatus" + " TEXT," +
                "type" + " TEXT," +
                "timestamp" + " INTEGER" +
                ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Stores the record and gives it its row id; returns that id, or -1 when the insert failed.
     */
    public int insertOfflineData(OfflineData offlineData) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("data", offlineData.getData());
            cv.put("punchStatus", offlineData.getPunchStatus());
            cv.put("type", offlineData.getType());
            cv.put("timestamp", offlineData.getTimestamp());
            int id = (int) getWritableDatabase().insertOrThrow(TABLE, null, cv);
            offlineData.setId(id);
            return id;
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().log("Offline Insert Error");
            return -1;
        }
    }

    /**
     * Queues an attendance punch: the request as JSON, its state, and its own time (the fix time
     * set for offline users), else now. The punch gets the row id as its offline id.
     */
    public int insertPunch(PunchInOut punchInOut) {
        long time = punchInOut.getTime() != null ? punchInOut.getTime() : System.currentTimeMillis();
        int id = insertOfflineData(new OfflineData(new Gson().toJson(punchInOut), punchInOut.getPunchState(),
                OfflineData.OfflineType.ATTENDANCE, time));
        if (id > 0) {
            punchInOut.setOfflineId(id);
        }
        return id;
    }

    /**
     * Every queued record, whatever its type: what must be sent before the user may log out.
     */
    public int getOfflineCount() {
        return count(null, null);
    }

    /**
     * Queued attendance punches: a new punch waits until these have been sent.
     */
    public int getPendingCount() {
        return count("type=?", new String[]{OfflineData.OfflineType.ATTENDANCE.toString()});
    }

    private int count(String where, String[] args) {
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().query(TABLE, new String[]{"COUNT(*)"}, where, args, null, null, null);
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().log("Failed to count offline data");
            return 0;
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * The record queued last, or null when the queue is empty.
     */
    public OfflineData getLatestOfflineData() {
        List<OfflineData> latest = read("id DESC", "1");
        return latest.isEmpty() ? null : latest.get(0);
    }

    /**
     * Every queued record, oldest first, in the order they must reach the server.
     */
    public List<OfflineData> getAllOfflineData() {
        return read("id ASC", null);
    }

    private List<OfflineData> read(String orderBy, String limit) {
        List<OfflineData> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().query(TABLE, null, null, null, null, null, orderBy, limit);
            while (cursor.moveToNext()) {
                OfflineData data = new OfflineData(
                        cursor.getString(cursor.getColumnIndex("data")),
                        cursor.getString(cursor.getColumnIndex("punchStatus")),
                        OfflineData.OfflineType.valueOf(cursor.getString(cursor.getColumnIndex("type"))),
                        cursor.getLong(cursor.getColumnIndex("timestamp")));
                data.setId(cursor.getInt(cursor.getColumnIndex("id")));
                list.add(data);
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().log("Failed to fetch data from db");
        } finally {
            closeCursor(cursor);
        }
        return list;
    }

    public void deleteById(Integer id) {
        if (id != null) {
            getWritableDatabase().delete(TABLE, "id=?", new String[]{String.valueOf(id)});
        }
    }

    private void closeCursor(Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }
}
