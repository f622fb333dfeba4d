/*
 * Host stand-in for Android's contacts provider, which Robolectric lacks; HostApplication registers
 * it for every run. E-mail rows live in an in-memory SQLite table; it answers the e-mail query and
 * contact lookups (contacts/lookup/<key>, contacts/<id>), and a test adds contacts through inserts
 * as the device's address book would hold them.
 */
package com.g5e.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.List;

public class ContactsProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, lookup TEXT, display_name TEXT, photo_id TEXT, photo_thumb_uri TEXT, photo_uri TEXT, data1 TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        final List<String> path = uri.getPathSegments();
        if (path.get(0).equals("contacts")) // contacts/lookup/<key>, or contacts/<id>
            return db.query("data", projection, path.size() == 2 ? "_id = ?" : "lookup = ?", new String[] {path.get(path.size() - 1)}, null, null, "_id", "1");
        return db.query("data", projection, selection, args, null, null, order);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert("data", null, values));
    }

    @Override public String getType(Uri uri) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
