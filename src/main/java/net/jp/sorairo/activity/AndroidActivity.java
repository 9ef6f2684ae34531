/*
 * Lets a Unity game pick a gallery image and turn it into a small square PNG icon, and passes
 * billing results to the in-app purchase plugin. showFileSelectDialog stores the target path in a
 * static field and starts the picker. onActivityResult sends that request code to
 * onActivityResultFileSelectDialog, which loads, crops, rotates, scales and saves the image, then
 * tells Unity the outcome. Every other request code goes to the billing helper first. The billing
 * plugin singleton is created in onCreate and destroyed in onDestroy, so it lives exactly as long
 * as this activity.
 */
package net.jp.sorairo.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import net.jp.sorairo.billing.IABPlugin;

public class AndroidActivity extends UnityPlayerActivity {
	// Debug tag, for logging
	static final String TAG = "AndroidActivity";

	/**
	 * Request code of the picker; onActivityResult sends only this code to the image path, so it
	 * must stay distinct from the billing request code.
	 */
	static final int REQUEST_GALLEY = 1;
	/**
	 * Set by showFileSelectDialog and read when the picker result arrives; it is static because
	 * the dialog is opened from a static method.
	 */
	private static String userIconFilePath;

	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Creating the billing plugin here makes it available before Unity can call into it
		// through IABPlugin.getInstance().
		IABPlugin.createInstance(this);
	}
	
	@Override
    protected void onStart() {
        super.onStart();
    }
	
	@Override
    protected void onStop() {
        super.onStop();
        
    }
    

       
	@Override
    protected void onDestroy() {
        super.onDestroy();
        
        // Disposes the billing helper and clears the singleton, so getInstance() returns null
        // after this point.
        IABPlugin.destroyInstance();
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
	    	Intent intent) {
	    	Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + intent);
	    	// Picker results are handled here; any other code is offered to the billing helper,
	    	// and falls through to the Unity base class only if the helper does not take it.
	    	if (requestCode == REQUEST_GALLEY) {
	    		super.onActivityResult(requestCode, resultCode, intent);
	    		onActivityResultFileSelectDialog(resultCode, intent);
	    	}
	    	else {
	   	  	if (onActivityResultIAB(requestCode, resultCode, intent)) {
	   	  	    Log.d(TAG, "onActivityResult handled by IABUtil.");
	   	  	}
	   	  	else {
	   	  		super.onActivityResult(requestCode, resultCode, intent);
	   	  	}
	    }
	}

	/**
	 * Returns false, so the caller falls back to the base class, when the plugin was never
	 * created, was destroyed, or init has not yet built its helper.
	 */
	protected boolean onActivityResultIAB(int requestCode, int resultCode, Intent data) {
		IABPlugin helper = IABPlugin.getInstance();
		if (helper == null) return false;
		if (helper.mHelper == null) return false;
		
	    // Pass on the activity result to the helper for handling
		return helper.mHelper.handleActivityResult(requestCode, resultCode, data);
	}

	// ------------------------------------------------------------------------
	// 画像選択ダイアログ
	// ------------------------------------------------------------------------
    public static void showFileSelectDialog(String filePath) {
    	Log.d(TAG, "showFileSelectDialog(" + filePath + ")");
    	// With a null path the picker is not opened and no Finish message is ever sent to Unity.
    	if (filePath == null) return;
    	
		userIconFilePath = filePath;
    	
        final Activity activity = UnityPlayer.currentActivity;
        // The picker intent is started on the UI thread of Unity's current activity, whose
        // onActivityResult then receives REQUEST_GALLEY.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
        		Intent intent = new Intent();
        		intent.setType("image/*");
        		intent.setAction(Intent.ACTION_PICK);
        		activity.startActivityForResult(intent, REQUEST_GALLEY);
            }
        });
    }
   
	/**
	 * Unity always gets exactly one Finish message: the saved path on success, or an empty string
	 * on cancel, decode failure or save failure.
	 */
	void onActivityResultFileSelectDialog(int resultCode, Intent data) {
		String fileUrl = "";
		if (resultCode == Activity.RESULT_OK) {
			Bitmap bitmap = loadBitmap(data);
			if (bitmap != null) {
    			Bitmap resizedBitmap = resizeBitmap(bitmap, data);
    			// Equal hash codes are taken to mean createBitmap handed back the source object
    			// itself; the source is then left alone, because the same object is recycled after
    			// saving.
    			if (bitmap.hashCode() != resizedBitmap.hashCode()) {
    				bitmap.recycle();
    			}
    			boolean result = saveImage(resizedBitmap, userIconFilePath);
    			if (result) {
    				fileUrl  = userIconFilePath;
    			}
    			resizedBitmap.recycle();
			}
		}

		UnityPlayer.UnitySendMessage("DialogPlugin", "Finish", fileUrl);
	}
	
    /**
     * Writes a PNG to filePath, overwriting any existing file; returns false when either argument
     * is null or the file cannot be opened.
     */
    private boolean saveImage(Bitmap bitmap, String filePath) {
        boolean result = false;
        
        if (bitmap != null && filePath != null) {
            File file = new File(filePath);
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                result = true;
            }
            catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            finally {
                if (out != null) {
                    try {
                        out.close();
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

       return result;
	}
	
    /**
     * Crops the centered square, then rotates and scales it to 128 pixels per side. For 1024x768:
     * scale = max(0.125, 0.1667) = 0.1667, minLength = 768, x = 128, y = 0, so a 768 square at
     * (128,0) becomes 128x128.
     */
    private Bitmap resizeBitmap(Bitmap bitmap, Intent data) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		float scale = Math.max(128.0F / width, 128.0F / height);
		float degrees = getDegrees(data);
		
		// crop the centered square
		int minLength = width < height ? width : height;
		int x = (width - minLength) / 2;
		int y = (height - minLength) / 2;
		
		Matrix matrix = new Matrix();
		// Rotation is applied before scaling; with square input the order does not change the
		// output size.
		if (degrees != 0.0F) {
			matrix.postRotate(degrees);
		}
		matrix.postScale(scale, scale);
		
		return Bitmap.createBitmap(bitmap, x, y, minLength, minLength, matrix, true);
	}
	
    /**
     * Maps the Exif orientation tag to 90, 180 or 270 degrees; a missing intent, URI, path, file
     * or tag gives 0. Any other tag value, including the mirrored ones, also gives 0.
     */
    private float getDegrees(Intent data) {
        float degrees = 0.0F;
        
        if (data == null) {
            return degrees;
        }
        
        Uri uri = data.getData();
        if (uri == null) {
            return degrees;
        }
        
        String fileName = null;
        // For content URIs the file path is read from the "_data" column, because ExifInterface
        // here is opened by path. Without a cursor, a row or that column the image is not turned.
        if ("content".equals(uri.getScheme())) {
            ContentResolver contentResolver = getContentResolver();
            String[] from = { MediaStore.Images.Media.DATA };
            Cursor cursor = contentResolver.query(uri, from, null, null, null);
            if (cursor != null) {
                int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                if (index >= 0 && cursor.moveToFirst()) {
                    fileName = cursor.getString(index);
                }
                cursor.close();
            }
        }
        else {
            // Non-content URIs, such as file URIs, are used directly as a filesystem path.
            fileName = uri.getPath();
        }
        
        if (fileName == null) {
            return degrees;
        }
        
        ExifInterface exif;
        try {
            exif = new ExifInterface(fileName);
        }
        catch (IOException e) {
            e.printStackTrace();
            return 0.0F;
        }
        
        String orientValue = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
        if (orientValue == null) {
            return degrees;
        }
        
        int orient = Integer.parseInt(orientValue);
        switch (orient) {
            default:
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                degrees = 90.0F;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                degrees = 180.0F;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                degrees = 270.0F;
        }
        
        return degrees;
	}
	
    /**
     * Opens the picked URI through the content resolver and always closes the stream; a failure to
     * open or decode returns null, which the caller treats as no image.
     */
    private Bitmap loadBitmap(Intent data) {
        Bitmap result = null;
        InputStream in = null;
        
        try {
            in = getContentResolver().openInputStream(data.getData());
            result = loadBitmap(in);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            if (in != null) {
                try {
                    in.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        
        return result;
    }
    
    private Bitmap loadBitmap(InputStream in) throws IOException {
        Bitmap bitmap;
        
        // sample down by one step per MB of available data
        int magnification = in.available() / 1048576 + 1;

        if (magnification == 1) {
            bitmap = BitmapFactory.decodeStream(in);
        }
        else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = magnification;
            bitmap = BitmapFactory.decodeStream(in, null, options);
        }

        return bitmap;
    }
	
}
