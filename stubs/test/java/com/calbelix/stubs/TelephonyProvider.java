package com.calbelix.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * Stand-in for the host's APN provider (content://telephony/carriers and its preferapn), which
 * Android itself keeps. The rows live in an in-memory SQLite table with the columns the app reads
 * and writes; preferapn is the row whose _id was last set through its "apn_id" value.
 * {@link #register()} installs it in the Robolectric host.
 */
public class TelephonyProvider extends ContentProvider {

    public static final Uri CARRIERS = Uri.parse("content://telephony/carriers");
    public static final Uri PREFER_APN = Uri.parse("content://telephony/carriers/preferapn");

    private SQLiteDatabase db;
    private long preferredId = -1;

    public static TelephonyProvider register() {
        return Robolectric.setupContentProvider(TelephonyProvider.class, "telephony");
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE carriers (_id INTEGER PRIMARY KEY, name TEXT, numeric TEXT, mcc TEXT, mnc TEXT,"
                + " apn TEXT, user TEXT, password TEXT, proxy TEXT, port TEXT, mmsc TEXT, type TEXT, authtype TEXT,"
                + " ppppwd TEXT, current INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String last = uri.getLastPathSegment();
        if ("carriers".equals(last)) {
            return db.query("carriers", projection, selection, selectionArgs, null, null, sortOrder);
        }
        // preferapn or carriers/<id>: that one row, further narrowed by the caller's selection.
        List<String> args = new ArrayList<String>();
        args.add("preferapn".equals(last) ? String.valueOf(preferredId) : last);
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        String where = selection == null ? "_id = ?" : "_id = ? AND (" + selection + ")";
        return db.query("carriers", projection, where, args.toArray(new String[0]), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(CARRIERS, db.insert("carriers", null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if ("preferapn".equals(uri.getLastPathSegment())) {
            preferredId = values.getAsLong("apn_id");
            return 1;
        }
        return db.update("carriers", values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete("carriers", selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
