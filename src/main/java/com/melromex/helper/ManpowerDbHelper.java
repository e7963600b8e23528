/*
 * Keeps a local SQLite table of manpower rows (id, punchState, iden) behind one shared helper.
 * Callers get the helper from getInstance, then read all rows with getAllManpower, add rows with
 * insertManpower, and remove rows with clearManpower or deleteByIden. Read and insert failures are
 * logged to Crashlytics instead of thrown.
 */
package com.melromex.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.melromex.model.ManpowerLocal;

import java.util.ArrayList;
import java.util.List;

public class ManpowerDbHelper extends SQLiteOpenHelper {

    /**
     * This runs after the superclass constructor has set the file name and version, so opening it
     * here triggers onCreate or onUpgrade, and every method shares this one connection.
     */
    private SQLiteDatabase db = getWritableDatabase();
    private static volatile ManpowerDbHelper instance;

    /**
     * Lazy singleton with double-checked locking on the class. Instance is volatile.
     */
    public static ManpowerDbHelper getInstance(Context context) {
        // A closed database is treated like a missing instance, so the next call builds a fresh
        // helper that reopens the file.
        if (instance == null || !instance.db.isOpen()) {
            synchronized (ManpowerDbHelper.class) {
                if (instance == null || !instance.db.isOpen())
                    instance = new ManpowerDbHelper(context);
            }
        }
        return instance;
    }
    public ManpowerDbHelper(Context context) {
        super(context, "manpowerList.db", null, 4);
    }

    /**
     * Returns null rather than an empty list when the table is empty or the query fails, so
     * callers must check for null before using the result.
     */
    public List<ManpowerLocal> getAllManpower() {
        List<ManpowerLocal> manpowerChecked = null;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT  * FROM " + "" + "manpower" + "", null);
            // A positive count guarantees that moveToFirst lands on a row, so the do-while reads
            // the first row before it advances.
            if (cursor.getCount() > 0) {
                manpowerChecked = new ArrayList<>();
                ManpowerLocal pu;
                cursor.moveToFirst();
                do {
                    pu = new ManpowerLocal();
                    pu.setId((cursor.getString(cursor.getColumnIndex("id"))));
                    pu.setPunchState(( cursor.getString(cursor.getColumnIndex("punchState"))));
                    pu.setIden((cursor.getString(cursor.getColumnIndex("iden"))));
                    manpowerChecked.add(pu);
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().log("Failed to fetch data from db");
        }finally {
            // If rawQuery threw, cursor is still null here, and closeCursor swallows the resulting
            // exception.
            closeCursor(cursor);
        }
        return manpowerChecked;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        db.execSQL("CREATE TABLE manpower (" +
                "id" + " TEXT," +
                "punchState" + " TEXT," +
                "iden" + " TEXT)");

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Cases fall through so every later migration is applied too
        switch (oldVersion) {
            // Cases fall through in order.
            case 1:
                db.execSQL("ALTER TABLE manpower ADD COLUMN ds REAL DEFAULT 0");
            // A database at version 2 or 3 skips the ds column and only gains activity.
            case 2:
            case 3:
                db.execSQL("ALTER TABLE  manpower ADD COLUMN activity REAL DEFAULT -1");
        }
    }


    public void insertManpower(ManpowerLocal manpowerLocal) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("id", manpowerLocal.getId());
            cv.put("iden", manpowerLocal.getIden());
            cv.put("punchState", manpowerLocal.getPunchState());

            // Any failure is caught below and only logged, so the caller gets no sign that the row
            // was not stored.
            db.insertOrThrow("manpower", null, cv);

        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().log("Positive Insert Error ");
        }
    }

    private void closeCursor(Cursor cursor) {
        try {
            cursor.close();
        } catch (Exception ignored) {

        }
    }

    public void clearManpower() {
        db.execSQL("delete from " + "" + "manpower" + "");
    }

    public void deleteByIden(String iden) {
        String where = "iden" + "=?";
        String args[] = {iden};
        // Removes every row with this iden, since the schema does not keep iden unique.
        db.delete("manpower", where, args);
    }

}
