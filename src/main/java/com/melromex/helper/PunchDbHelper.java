/*
 * Stores punches offline in a SQLite table named punch and rebuilds them as PunchInOut request
 * objects. insertPunch flattens a Punch into one row and leaves location, photo and comment NULL
 * when they are absent. updatePhoto fills in a photo later, matched by id. getAllPunches reads
 * every row back and groups the device, location and photo data into PunchData. clearPunches and
 * deleteByIden remove rows. The shared helper comes from getInstance, which rebuilds it when none
 * exists or its database is closed, and all methods use the single writable connection opened when
 * the helper is built.
 */
package com.melromex.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.melromex.model.DeviceInfo;
import com.melromex.model.GeoData;
import com.melromex.model.Punch;
import com.melromex.request.PunchData;
import com.melromex.request.PunchInOut;

import java.util.ArrayList;
import java.util.List;

public class PunchDbHelper extends SQLiteOpenHelper {

    /**
     * Because this runs after the superclass constructor, the call can already create or upgrade
     * the schema while the helper is being built.
     */
    private SQLiteDatabase db = getWritableDatabase();
    private static PunchDbHelper instance;

    public static PunchDbHelper getInstance(Context context) {
        // A closed database counts as a missing instance, so a new helper is built and the file is
        // reopened. The second check inside the lock stops two racing threads from each building a
        // helper.
        if (instance == null || !instance.db.isOpen()) {
            synchronized (PunchDbHelper.class) {
                if (instance == null || !instance.db.isOpen())
                    instance = new PunchDbHelper(context);
            }
        }
        return instance;
    }

    public PunchDbHelper(Context context) {
        super(context, "manpower.db", null, 5);
    }

    /**
     * Returns null when the table is empty or the query itself fails; otherwise it returns one
     * PunchInOut per row that parsed.
     */
    public List<PunchInOut> getAllPunches() {
        List<PunchInOut> att = null;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT  * FROM " + "punch", null);
            if (cursor.getCount() > 0) {
                att = new ArrayList<>();
                PunchInOut pu = null;
                // A positive count guarantees a first row, so the do-while reads it before
                // advancing.
                cursor.moveToFirst();
                do {
                    try {
                    pu = new PunchInOut();
                    pu.setId((cursor.getString(cursor.getColumnIndex("id"))));
                    pu.setIden((cursor.getString(cursor.getColumnIndex("iden"))));
                    // Offset and punchTime are stored as TEXT, so they are parsed back here. A
                    // NULL or non-numeric value throws, which skips that row only and the
                    // remaining rows are still read.
                    pu.setOffset(Long.parseLong(cursor.getString(cursor.getColumnIndex("offset"))));
                    pu.setPunchTime(Long.parseLong(cursor.getString(cursor.getColumnIndex("punchTime"))));
                    pu.setPunchState(cursor.getString(cursor.getColumnIndex("punchState")));
                    pu.setPunchNote(cursor.getString(cursor.getColumnIndex("comment")));
                    // Both coordinates being exactly 0.0 is read as no location, so PunchData is
                    // built without GeoData. A real fix at latitude 0 and longitude 0 would
                    // therefore also lose its location.
                    if (cursor.getDouble(cursor.getColumnIndex("latitude")) == 0.0 && cursor.getDouble(cursor.getColumnIndex("longitude")) == 0.0) //No location stored
                        pu.setPunchData(new PunchData(new DeviceInfo(
                                cursor.getString(cursor.getColumnIndex("device")),
                                cursor.getString(cursor.getColumnIndex("platform")),
                                cursor.getDouble(cursor.getColumnIndex("battery"))),
                                cursor.getString(cursor.getColumnIndex("photo"))));
                    else
                        pu.setPunchData(new PunchData(new DeviceInfo(cursor.getString(cursor.getColumnIndex("device")),
                                cursor.getString(cursor.getColumnIndex("platform")),
                                cursor.getDouble(cursor.getColumnIndex("battery"))),
                                new GeoData(cursor.getDouble(cursor.getColumnIndex("latitude")),
                                        cursor.getDouble(cursor.getColumnIndex("longitude"))), cursor.getString(cursor.getColumnIndex("photo"))));
                    att.add(pu);
                    } catch (Exception rowEx) {
                        FirebaseCrashlytics.getInstance().log("Failed to read punch row from db");
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            // Errors are only logged. A row that fails is skipped inside the loop and the rest
            // are still read.
            FirebaseCrashlytics.getInstance().log("Failed to fetch data from db");
        } finally {
            // If rawQuery threw, cursor is still null, and closeCursor swallows the resulting
            // exception.
            closeCursor(cursor);
        }
        return att;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The table has no primary key or unique constraint, so the same id or iden can appear in
        // several rows.
        db.execSQL("CREATE TABLE " + "punch" + " (" +
                "iden" + " TEXT," +
                "id" + " TEXT," +
                "punchState" + " TEXT," +
                "latitude" + " REAL," +
                "longitude" + " REAL," +
                "platform" + " TEXT," +
                "device" + " TEXT," +
                "battery" + " REAL," +
                "offset" + " TEXT," +
                "punchTime" + " TEXT," +
                "photo" + " TEXT," +
                "comment" + " TEXT" +
                ")");

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Cases fall through so every later migration is applied too
        switch (oldVersion) {
            // Version 2 starts at the activity migration and falls through the rest.
            case 1:
                db.execSQL("ALTER TABLE punch ADD COLUMN ds REAL DEFAULT 0");
            case 2:
            case 3:
                db.execSQL("ALTER TABLE  punch ADD COLUMN activity REAL DEFAULT -1");
            // A version 4 database only gains the comment column, which onCreate already gives to
            // new databases. Starting from version 1, all three ALTER statements run in order.
            case 4:
                db.execSQL("ALTER TABLE  punch ADD COLUMN comment TEXT");

        }
    }

    /**
     * Updates the photo on every row with this id. If no row matches, nothing changes and no error
     * is raised.
     */
    public void updatePhoto(String photo, String id) {
        String sql = "UPDATE punch SET photo = ? WHERE " + "id" + " = ?";
        db.execSQL(sql, new Object[]{photo, id});
    }


    public void insertPunch(Punch punches) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("id", punches.getId());
            cv.put("iden", punches.getIden());
            cv.put("punchState", punches.getPunchState());
            // Coordinates are stored only as a pair. If either one is missing, both columns stay
            // NULL.
            if (punches.getLat() != null && punches.getLng() != null) {
                cv.put("latitude", punches.getLat());
                cv.put("longitude", punches.getLng());
            }
            cv.put("platform", punches.getPlatform());
            cv.put("device", punches.getDevice());
            // Whatever getPunchTime and getOffset return must parse as a long when read back, or
            // getAllPunches drops that row.
            cv.put("punchTime", punches.getPunchTime());
            cv.put("offset", punches.getOffset());
            cv.put("battery", punches.getBattery());
            if (punches.getPhoto() != null) {
                cv.put("photo", punches.getPhoto());
            }
            if (punches.getComment() != null) {
                cv.put("comment", punches.getComment());
            }
            // Any failure is caught below and only logged, so the caller cannot tell that the
            // punch was not saved.
            db.insertOrThrow("punch", null, cv);

        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().log("Positive Insert Error");
        }
    }

    private void closeCursor(Cursor cursor) {
        try {
            cursor.close();
        } catch (Exception ignored) {

        }
    }

    public void clearPunches() {
        // Deletes all rows but keeps the table and its schema.
        db.execSQL("delete from " + "punch");
    }

    public void deleteByIden(String iden) {
        String where = "iden" + "=?";
        String args[] = {iden};
        // Removes every row with this iden, however many there are.
        db.delete("punch", where, args);
    }

}
