/*
 * Reads the device's contacts for native code through the activity's ContentResolver.
 * GetContactsWithEmails turns each email row into a four-string row of lookup key, display name,
 * email and picture URL, and drops emails already seen. GetFriends copies those rows into a
 * two-dimensional array. GetFriendPicture takes a lookup key and returns that contact's photo as
 * JPEG bytes. CheckPermissionAccessibilty maps the runtime state of a permission to the status
 * codes below.
 */
package com.g5e.pgpl;

import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.g5e.KDNativeContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

public class AddressBook {
    /**
     * Positions of the fields in each row built by GetContactsWithEmails, which lists lookup key,
     * name, email and picture URL in this order, so the row literal and these constants must
     * change together.
     */
    private static final int ABFRIEND_FIELD_ABID = 0;
    private static final int ABFRIEND_FIELD_NAME = 1;
    private static final int ABFRIEND_FIELD_EMAILS = 2;
    private static final int ABFRIEND_FIELD_PICTURE_URL = 3;
    private static final int ABFRIEND_FIELDS_COUNT = 4;

    /**
     * JPEG quality for Bitmap.compress, whose range is 0 to 100.
     */
    private static final int QUALITY_MAX = 100;

    /**
     * Status codes handed back to callers; the numbers themselves are the result, so renumbering
     * changes what callers receive.
     */
    private static final int ACCESSIBILITY_NOT_AVAILABLE = 0;
    private static final int ACCESSIBILITY_AUTHORIZED = 1;
    private static final int ACCESSIBILITY_NOT_AUTHORIZED = 2;
    private static final int ACCESSIBILITY_NEED_REQUEST_WITH_EXPLANATION = 3;
    private static final int ACCESSIBILITY_NEED_REQUEST_WITHOUT_EXPLANATION = 4;

    private static final String ABID_URL_SCHEME = "abidpic://";

    /**
     * Returns AUTHORIZED when the permission is granted, otherwise one of the two request codes;
     * it never returns NOT_AVAILABLE or NOT_AUTHORIZED.
     */
    public static int CheckPermissionAccessibilty(KDNativeContext kdContext, String permission) {
        kdContext.getActivity().getPackageName();
        if (ContextCompat.checkSelfPermission(kdContext.getActivity(), permission) == PackageManager.PERMISSION_GRANTED)
            return ACCESSIBILITY_AUTHORIZED;


        // The platform reports true here when the user has denied the permission before without
        // choosing not to be asked again.
        if (ActivityCompat.shouldShowRequestPermissionRationale(kdContext.getActivity(), permission))
            return ACCESSIBILITY_NEED_REQUEST_WITH_EXPLANATION;


        return ACCESSIBILITY_NEED_REQUEST_WITHOUT_EXPLANATION;
    }

    /**
     * Copies the list into an array; each placeholder row allocated below is replaced by a
     * four-element contact row, and no contacts give a zero-length array.
     */
    public static String[][] GetFriends(KDNativeContext kdContext) {
        ArrayList<String[]> contacts = GetContactsWithEmails(kdContext);

        int count = contacts.size();
        String[][] result = new String[count][ABFRIEND_FIELDS_COUNT];

        for (int i = 0; i < count; ++i) {
            result[i] = contacts.get(i);
        }

        return result;
    }

    /**
     * Looks the contact up by lookup key and returns its photo as JPEG bytes at quality 100. The
     * thumbnail is preferred over the full photo. Returns an empty array when there is no matching
     * contact or photo, or the bitmap fails to load.
     */
    public static byte[] GetFriendPicture(KDNativeContext kdContext, String friendABID) {
        ContentResolver cr = kdContext.getActivity().getContentResolver();

        Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, friendABID);
        uri = ContactsContract.Contacts.lookupContact(cr, uri); // resolve contact links
        if (uri == null) // the contact is gone
            return new byte[0];

        Cursor photoCursor = null;

        try {
            // Column 0 is the thumbnail URI and column 1 the full-size photo URI; the getString
            // and isNull calls below rely on this order.
            photoCursor = cr.query(uri,
                    new String[] {ContactsContract.Contacts.PHOTO_THUMBNAIL_URI, ContactsContract.Contacts.PHOTO_URI}, null, null, null);

            if (photoCursor != null && photoCursor.moveToFirst()) {
                String thumbUri = photoCursor.getString(0);
                // A NULL thumbnail column yields a null string, which leads to the fallback below.
                Uri photoUri = thumbUri != null ? Uri.parse(thumbUri) : null;

                // fall back to the full-size photo when there is no thumbnail
                if (photoUri == null) {
                    if (photoCursor.isNull(1))
                        return new byte[0];
                    photoUri = Uri.parse(photoCursor.getString(1));
                }

                try {
                    // An IOException from loading or reading the image is caught below and ends in
                    // the empty array at the end.
                    Bitmap photo = MediaStore.Images.Media.getBitmap(kdContext.getActivity().getContentResolver(), photoUri);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    photo.compress(Bitmap.CompressFormat.JPEG, QUALITY_MAX, baos);

                    return baos.toByteArray();
                }
                catch (IOException e) {}
            }
        } finally {
            // Runs on every exit from the try, including the early return for a missing photo and
            // the return of the JPEG bytes.
            if (photoCursor != null) {
                photoCursor.close();
            }
        }

        return new byte[0];
    }

    /**
     * One row per distinct email, in the query's sort order; a contact with two emails gives two
     * rows sharing its lookup key.
     */
    public static ArrayList<String[]> GetContactsWithEmails(KDNativeContext kdContext) {
        ArrayList<String[]> result = new ArrayList<>();
        HashSet<String> uniqueEmails = new HashSet<>();

        ContentResolver cr = kdContext.getActivity().getContentResolver();

        String[] projection = new String[] {

                ContactsContract.CommonDataKinds.Contactables.LOOKUP_KEY,
                ContactsContract.CommonDataKinds.Contactables.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Contactables.PHOTO_ID,
                ContactsContract.CommonDataKinds.Contactables.PHOTO_THUMBNAIL_URI,
                ContactsContract.CommonDataKinds.Contactables.PHOTO_URI,
                ContactsContract.CommonDataKinds.Contactables.DATA,
        };

        // Drops rows whose email is empty; in SQL a NULL email also fails this comparison, so
        // those rows are dropped too.
        String selection = ContactsContract.CommonDataKinds.Contactables.DATA + " <> ''";

        String order = "CASE WHEN "
                + ContactsContract.CommonDataKinds.Contactables.DISPLAY_NAME
                + " NOT LIKE '%@%' THEN 1 ELSE 2 END, "
                + ContactsContract.CommonDataKinds.Contactables.DISPLAY_NAME
                + ", "
                + ContactsContract.CommonDataKinds.Contactables.DATA
                + " COLLATE NOCASE";

        Cursor cursor = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, projection, selection, null, order);

        if (cursor.moveToFirst()) {
            do {
                String abid = cursor.getString(0);
                String name = cursor.getString(1);
                String photoID = cursor.getString(2);
                String photoThumbURI = cursor.getString(3);
                String photoURI = cursor.getString(4);
                String email =  cursor.getString(5);

                // Non-empty only when at least one photo column is set, so callers can tell from
                // an empty string that no picture exists.
                String picURL = (photoID != null || photoThumbURI != null || photoURI != null) ? (ABID_URL_SCHEME + abid) : "";

                String[] contact = {
                        abid,
                        name,
                        email,
                        picURL,
                };

                if (uniqueEmails.add(email.toLowerCase())) {
                    result.add(contact);
                }

            } while (cursor.moveToNext()) ;
        }
        cursor.close();

        return result;
    }


}
