package com.g5e.pgpl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;

import com.g5e.Engine;
import com.g5e.KDNativeContext;
import com.g5e.homicidesquadlapg.android.MainActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AddressBookTest {
    /**
     * Host stand-in for the device's contacts provider, which Robolectric lacks: e-mail rows in an
     * in-memory SQLite table, answering the e-mail query and contact lookups.
     */
    public static class Contacts extends ContentProvider {
        static SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, lookup TEXT, display_name TEXT, photo_id TEXT, photo_thumb_uri TEXT, photo_uri TEXT, data1 TEXT)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            final java.util.List<String> path = uri.getPathSegments();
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

    private MainActivity activity;
    private KDNativeContext context;

    @Before
    public void start() {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        activity = Engine.start();
        context = Engine.context(activity);
    }

    private void contact(String lookup, String name, String email, String thumbnail) {
        contact(lookup, name, email, thumbnail, null);
    }

    private void contact(String lookup, String name, String email, String thumbnail, String photo) {
        final ContentValues values = new ContentValues();
        values.put("lookup", lookup);
        values.put("display_name", name);
        values.put("data1", email);
        values.put("photo_thumb_uri", thumbnail);
        values.put("photo_uri", photo);
        activity.getContentResolver().insert(ContactsContract.CommonDataKinds.Email.CONTENT_URI, values);
    }

    @Test
    public void friendsAreListedOncePerEmailWithTheirPictures() throws Exception {
        assertEquals(4, AddressBook.CheckPermissionAccessibilty(context, "android.permission.READ_CONTACTS"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_CONTACTS");
        assertEquals(1, AddressBook.CheckPermissionAccessibilty(context, "android.permission.READ_CONTACTS"));

        final File picture = new File(activity.getCacheDir(), "ann.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        contact("k2", "Bob", "bob@example.com", null);
        contact("k1", "Ann", "ann@example.com", Uri.fromFile(picture).toString());
        contact("k3", "Bobby", "BOB@example.com", null);
        contact("k4", "Nobody", "", null);
        contact("k5", "Zed", "zed@example.com", null, Uri.fromFile(picture).toString());

        final String[][] friends = AddressBook.GetFriends(context);
        assertEquals(3, friends.length);
        assertArrayEquals(new String[] {"k5", "Zed", "zed@example.com", "abidpic://k5"}, friends[2]);
        assertArrayEquals(new String[] {"k1", "Ann", "ann@example.com", "abidpic://k1"}, friends[0]);
        assertArrayEquals(new String[] {"k2", "Bob", "bob@example.com", ""}, friends[1]);

        final byte[] jpeg = AddressBook.GetFriendPicture(context, "k1");
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        assertEquals((byte) 0xD8, AddressBook.GetFriendPicture(context, "k5")[1]);
    }
}
