package com.melromex.jobs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * The device's contacts, which the host lacks: one person with a phone number, answered for the
 * contacts, their phones and a lookup by number. Register it with
 * {@code Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY)}.
 */
public class DeviceContacts extends ContentProvider {

    static final String ID = "1";
    static final String NAME = "Meera (home)";
    static final String NUMBER = "9800001234";

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        String[] columns = projection != null ? projection : new String[]{ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME_PRIMARY, ContactsContract.CommonDataKinds.Phone.NUMBER};
        MatrixCursor cursor = new MatrixCursor(columns);
        boolean lookup = uri.getPath().startsWith("/phone_lookup/");
        if (!lookup || NUMBER.equals(uri.getLastPathSegment())) {
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                String c = columns[i];
                row[i] = c.equals(ContactsContract.Contacts._ID) || c.equals(ContactsContract.CommonDataKinds.Phone.CONTACT_ID) ? ID
                        : c.equals(ContactsContract.CommonDataKinds.Phone.NUMBER) ? NUMBER : c.startsWith("display_name") ? NAME : null;
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
