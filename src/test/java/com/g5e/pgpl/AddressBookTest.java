/*
 * Checks AddressBook's permission check, friend listing and picture lookup against contacts
 * inserted into Robolectric's contacts provider. Before each test the activity starts and its
 * KDNativeContext is what AddressBook receives. The helpers insert email rows with optional
 * thumbnail and photo URIs and write one-colour PNG files to serve as those pictures.
 */
package com.g5e.pgpl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AddressBookTest {
    private MainActivity activity;
    private KDNativeContext context;

    @Before
    public void start() {
        activity = Engine.start();
        context = Engine.context(activity);
    }

    private void contact(String lookup, String name, String email, String thumbnail) {
        contact(lookup, name, email, thumbnail, null);
    }

    /**
     * Columns are written by raw name: the lookup key, display name, the address in data1, and the
     * thumbnail and photo URIs, either of which may be null.
     */
    private void contact(String lookup, String name, String email, String thumbnail, String photo) {
        final ContentValues values = new ContentValues();
        values.put("lookup", lookup);
        values.put("display_name", name);
        values.put("data1", email);
        values.put("photo_thumb_uri", thumbnail);
        values.put("photo_uri", photo);
        activity.getContentResolver().insert(ContactsContract.CommonDataKinds.Email.CONTENT_URI, values);
    }

    /** A contact's picture in the device's storage: one colour, as a PNG file; gives its URI. */
    private String picture(String name, int width, int height, int color) throws Exception {
        final File file = new File(activity.getCacheDir(), name);
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Returned as a file: URI, the form stored in the contact's photo columns.
        return Uri.fromFile(file).toString();
    }

    /** The engine gets a JPEG of the contact's own picture. */
    private static void assertPicture(byte[] jpeg, int width, int height, int color) {
        final Bitmap picture = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(width, picture.getWidth());
        assertEquals(height, picture.getHeight());
        // Only the centre pixel's red and blue are compared, within 8, since JPEG compression
        // shifts colours slightly.
        final int pixel = picture.getPixel(width / 2, height / 2);
        assertEquals(Color.red(color), Color.red(pixel), 8);
        assertEquals(Color.blue(color), Color.blue(pixel), 8);
    }

    @Test
    public void friendsAreListedOncePerEmailWithTheirPictures() throws Exception {
        // Before READ_CONTACTS is granted the check gives 4, and after the grant it gives 1.
        assertEquals(4, AddressBook.CheckPermissionAccessibilty(context, "android.permission.READ_CONTACTS"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_CONTACTS");
        assertEquals(1, AddressBook.CheckPermissionAccessibilty(context, "android.permission.READ_CONTACTS"));

        final String ann = picture("ann.png", 16, 16, Color.RED);
        final String zed = picture("zed.png", 24, 12, Color.BLUE);
        contact("k2", "Bob", "bob@example.com", null);
        contact("k1", "Ann", "ann@example.com", ann);
        contact("k3", "Bobby", "BOB@example.com", null);
        contact("k4", "Nobody", "", null);
        contact("k5", "Zed", "zed@example.com", null, zed);

        final String[][] friends = AddressBook.GetFriends(context);
        assertEquals(3, friends.length);
        assertArrayEquals(new String[] {"k5", "Zed", "zed@example.com", "abidpic://k5"}, friends[2]);
        assertArrayEquals(new String[] {"k1", "Ann", "ann@example.com", "abidpic://k1"}, friends[0]);
        assertArrayEquals(new String[] {"k2", "Bob", "bob@example.com", ""}, friends[1]);

        // Ann's picture comes from her thumbnail and Zed's from his full photo, each keeping its
        // source size and colour.
        assertPicture(AddressBook.GetFriendPicture(context, "k1"), 16, 16, Color.RED);
        assertPicture(AddressBook.GetFriendPicture(context, "k5"), 24, 12, Color.BLUE);
        // A contact without a picture gives no picture.
        assertEquals(0, AddressBook.GetFriendPicture(context, "k2").length);
    }
}
