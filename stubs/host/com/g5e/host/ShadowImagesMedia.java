/*
 * Host stand-in for MediaStore.Images.Media.getBitmap, registered for every run in
 * robolectric.properties. Robolectric's own answers a blank bitmap whatever the URI; this one
 * decodes what ContentResolver.openInputStream gives for the URI, as Android does.
 */
package com.g5e.host;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.InputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaStore.Images.Media.class)
public class ShadowImagesMedia {
    @Implementation
    protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
        try (InputStream in = resolver.openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        }
    }
}
