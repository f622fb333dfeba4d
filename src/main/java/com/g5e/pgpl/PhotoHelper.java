/*
 * Lets native code obtain a JPEG photo from a camera app or the image picker, scaled and cropped
 * to a requested size. TakeCameraPicture or TakeAlbumPicture stores the target size and starts an
 * activity. The native context forwards the result to onActivityResult, which only runs once Init
 * has registered this object. A returned URI goes through TakePictureFromUri, which reads the
 * stored orientation, decodes a subsampled bitmap, crops and rotates it. An inline bitmap is only
 * cropped. Both paths compress at JPEG quality 55 and pass the bytes to the native OnPictureTaken.
 */
package com.g5e.pgpl;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;

import com.g5e.KDNativeContext;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class PhotoHelper implements KDNativeContext.OnResultListener {
	
    /**
     * Every registered listener sees every forwarded result, so these codes must differ from
     * SmartLock's 300 and 301 for each helper to ignore the other's results.
     */
    static final int REQUEST_IMAGE_CAPTURE = 200;
    static final int REQUEST_IMAGE_PICK = 201;
    
    private static PhotoHelper mInstance;
    
    // context
    private KDNativeContext mNativeContext;
    
    // requested picture's sizes
    private int mPictureWidth;
    private int mPictureHeight;

	public static PhotoHelper GetInstance(KDNativeContext context) {
		if (mInstance == null) {
			mInstance = new PhotoHelper(context);
		}
		
		return mInstance;
	}
	
	public PhotoHelper(KDNativeContext context) {
		mNativeContext = context;
	}
	
	public void Init() {
		mNativeContext.onResultListeners.add(this);
	}
	
	public void Shutdown() {
		mNativeContext.onResultListeners.remove(this);
	}
	
	public boolean GetCameraSupported() {
		PackageManager pm = mNativeContext.getActivity().getPackageManager();
		return (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) || pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)); 
	}

	public boolean TakeCameraPicture(int w, int h) {
		// The sizes are read only when the result arrives, so a second request made before the
		// first returns changes the size used for both.
		mPictureWidth = w;
		mPictureHeight = h;
		
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		try {
			mNativeContext.getActivity().startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
			return true;
		} 
		catch (Exception e) {
			// startActivityForResult throws ActivityNotFoundException when no app handles the
			// intent; returning false lets native code react.
			System.out.println(e.getMessage());
			return false;
		}
	}

	public boolean TakeAlbumPicture(int w, int h) {
		mPictureWidth = w;
		mPictureHeight = h;
		
        // Asks for an openable, local-only image of any type; the picker answers with a content
        // URI in data.getData().
        Intent i = new Intent(Intent.ACTION_GET_CONTENT, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        i.setType("image/*");
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

		try {
			mNativeContext.getActivity().startActivityForResult(i, REQUEST_IMAGE_PICK);
			return true;
		} 
		catch (Exception e) {
			System.out.println(e.getMessage());
			return false;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {        
        // handle picture selecting result
        if (requestCode == REQUEST_IMAGE_CAPTURE || requestCode == REQUEST_IMAGE_PICK) {
            if (resultCode == Activity.RESULT_OK) {
            	if (data != null) {
            		// Picker results come back as a URI. Without one, the camera app is expected
            		// to put a small preview bitmap in the "data" extra, since no output location
            		// was supplied.
            		if (data.getData() != null) {
            			TakePictureFromUri(data.getData());
            		}
            		else {
                		Bitmap bitmap = (Bitmap) data.getExtras().get("data");
           	            // extractThumbnail scales and center-crops to exactly mPictureWidth by
           	            // mPictureHeight.
           	            bitmap = ThumbnailUtils.extractThumbnail(bitmap, mPictureWidth, mPictureHeight);
           	                    	            
           	            ByteArrayOutputStream bs = new ByteArrayOutputStream();
           	            bitmap.compress(Bitmap.CompressFormat.JPEG, 55, bs);

           	            OnPictureTaken(bs.toByteArray());
            		}
            	}
            }
        }
	}
	
	/* photo handling */
	
	public void TakePictureFromUri(Uri uri) {
		Cursor cursor = null;
		int orientation = 0;
		
		try {
            String[] projection = { MediaStore.Images.ImageColumns.ORIENTATION };
			cursor = mNativeContext.getActivity().getContentResolver().query(uri, projection, null, null, null);
			
			// A null cursor throws here. That case, any query error and an empty result all leave
			// orientation at 0, so no rotation is applied.
			if (cursor.moveToFirst()) {
			    orientation = cursor.getInt(0);
			}      
		}
		catch(Exception e) {
			// orientation stays 0 when it can't be queried
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		// Subsampling during decode keeps a large photo from being loaded at full resolution
		// before cropping.
		Bitmap bitmap = DecodeSampledBitmapFromUri(uri, mPictureWidth, mPictureHeight);
		
		if (bitmap == null) {
			return;
		}
		
	    bitmap = ThumbnailUtils.extractThumbnail(bitmap, mPictureWidth, mPictureHeight);
	    
	    if (orientation > 0) {
	        Matrix matrix = new Matrix();
	        matrix.postRotate(orientation);

	        // Rotation happens after cropping, so at 90 or 270 degrees the output is
	        // mPictureHeight wide and mPictureWidth tall.
	        bitmap = Bitmap.createBitmap(bitmap, 0, 0,bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	    }
		
	    ByteArrayOutputStream bs = new ByteArrayOutputStream();
	    bitmap.compress(Bitmap.CompressFormat.JPEG, 55, bs);

	    OnPictureTaken(bs.toByteArray());
	}
	
    /**
     * Returns 1 when both sides are already below the request. Otherwise it divides the shorter
     * side by the matching requested side and rounds the result. Example: 4000x3000 with a 400x300
     * request gives round(3000/300) = 10. A result of 0 (height 100 against reqHeight 300, with a
     * width above reqWidth) is treated by BitmapFactory like 1.
     */
    public int CalculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
   
        if (height < reqHeight && width < reqWidth) {
            return inSampleSize;
        }
   
        if (width > height) {
            inSampleSize = Math.round((float)height / (float)reqHeight);
        }
        else {
            inSampleSize = Math.round((float)width / (float)reqWidth);
        }
   
        return inSampleSize;
    }       
    
	/**
	 * Opens a fresh stream for each of two passes because the first pass consumes it. The bounds
	 * pass only fills outWidth and outHeight; the second decodes with the computed inSampleSize.
	 * Returns null if a stream cannot be opened or read, or if decoding yields nothing.
	 */
	public Bitmap DecodeSampledBitmapFromUri(Uri uri, int reqWidth, int reqHeight) {          
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        
        try (InputStream stream = mNativeContext.getActivity().getContentResolver().openInputStream(uri)) {
	        BitmapFactory.decodeStream(stream, null, options);
        }
        catch (Exception e) {
        	return null;
        }
        
        // Calculate inSampleSize
        options.inSampleSize = CalculateInSampleSize(options, reqWidth, reqHeight);
     
        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        
        try (InputStream stream = mNativeContext.getActivity().getContentResolver().openInputStream(uri)) {
	        return BitmapFactory.decodeStream(stream, null, options);
        }
        catch (Exception e) {
        	// decoding failed, fall through to null
        }
        
        return null;
	}

	public native void OnPictureTaken(byte[] bytes);
}
