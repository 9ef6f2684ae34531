/*
 * Checks AndroidActivity's icon picking. showFileSelectDialog must start an image pick, and the
 * picked picture must come back cropped to its centre, turned by its EXIF orientation, scaled to
 * 128 by 128 and saved as PNG, with DialogPlugin.Finish giving Unity the path or nothing. Every
 * test gets a fresh activity with the billing binder registered, which the last test needs to show
 * that picker and purchase results each reach only their own handler.
 */
package net.jp.sorairo.activity;

import static net.jp.sorairo.Hosts.unityMessages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;

import net.jp.sorairo.Hosts;
import net.jp.sorairo.billing.IABPlugin;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class AndroidActivityTest {
	private AndroidActivity activity;
	private File icon;

	@Before
	public void setUp() {
		// Registered before the activity is built, because the billing test below needs a bound
		// service.
		Hosts.bindPlayStore();
		activity = Robolectric.buildActivity(AndroidActivity.class).setup().get();
		icon = new File(RuntimeEnvironment.getApplication().getFilesDir(), "icon.png");
	}

	/**
	 * Returns the started pick intent, so a test can answer exactly that request through
	 * receiveResult.
	 */
	private Intent showPicker() {
		AndroidActivity.showFileSelectDialog(icon.getPath());
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals("image/*", pick.getType());
		return pick;
	}

	@Test
	public void pickedIconIsCroppedTurnedScaledAndSaved() throws Exception {
		Intent pick = showPicker();
		// A 200 by 100 picture with EXIF orientation 6; its 100-pixel centre square is red over
		// blue.
		Uri picture = Uri.fromFile(Hosts.makePicture("6"));
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));

		assertEquals(Arrays.asList("DialogPlugin.Finish(" + icon.getPath() + ")"), unityMessages());
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(icon.getPath(), options);
		assertEquals("image/png", options.outMimeType);
		Bitmap saved = BitmapFactory.decodeFile(icon.getPath());
		// Cropping the 100 by 100 square and scaling it gives a square 128 result, not the
		// picture's 2:1 shape.
		assertEquals(128, saved.getWidth());
		assertEquals(128, saved.getHeight());
		// the centre square only, red above blue turned 90 degrees clockwise: blue left, red right
		int left = saved.getPixel(20, 64);
		int right = saved.getPixel(108, 64);
		// x 20 and x 108 lie well inside each 64-pixel half, and the loose limits allow for JPEG
		// and scaling blur; green below 50 also shows the green sides were cut away.
		assertTrue(Color.blue(left) > 200 && Color.green(left) < 50);
		assertTrue(Color.red(right) > 200 && Color.green(right) < 50);
	}

	@Test
	public void contentPickWithoutPathStillSavesIcon() throws Exception {
		// like a file provider, "files" answers only the columns that it knows, none of them "_data"
		ShadowContentResolver.registerProviderInternal("files", new ContentProvider() {
			public boolean onCreate() { return true; }
			public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
				// The cursor has no columns, so the row carries no _data path and the icon can
				// only be read through the input stream.
				MatrixCursor cursor = new MatrixCursor(new String[0]);
				cursor.addRow(new Object[0]);
				return cursor;
			}
			public String getType(Uri uri) { return null; }
			public Uri insert(Uri uri, ContentValues values) { return null; }
			public int delete(Uri uri, String where, String[] args) { return 0; }
			public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
		});
		// an empty cursor, no cursor, a row without the path column
		String[] pictures = { "content://media/external/images/media/1", "content://gone/1", "content://files/1" };
		for (int pick = 0; pick < pictures.length; pick++) {
			Uri picture = Uri.parse(pictures[pick]);
			// Each URI serves the picture as a stream, so every case can still save the icon;
			// messages pile up, so pick indexes this case's Finish.
			shadowOf(activity.getContentResolver()).registerInputStream(picture, new FileInputStream(Hosts.makePicture("6")));
			shadowOf(activity).receiveResult(showPicker(), Activity.RESULT_OK, new Intent().setData(picture));
			assertEquals("DialogPlugin.Finish(" + icon.getPath() + ")", unityMessages().get(pick));
		}
	}

	@Test
	public void cancelledPickAnswersEmpty() {
		// A cancelled pick with no data must answer Finish with no argument and leave no icon
		// file.
		shadowOf(activity).receiveResult(showPicker(), Activity.RESULT_CANCELED, null);

		assertEquals(Arrays.asList("DialogPlugin.Finish()"), unityMessages());
		assertFalse(icon.exists());
	}

	@Test
	public void pickerResultDoesNotReachBillingHelper() {
		IABPlugin.getInstance().init(false);
		// Without idle, set-up would not be done and purchaseProduct would fail before any buy
		// intent was started.
		Hosts.idle();
		IABPlugin.getInstance().purchaseProduct("coin100", "");
		Intent buy = shadowOf(activity).getNextStartedActivityForResult().intent;

		shadowOf(activity).receiveResult(showPicker(), Activity.RESULT_CANCELED, null);
		// Message 0 is the restore completion from init; exactly one more, the picker's, shows
		// that IabHelper.handleActivityResult declined the picker's request code.
		assertEquals("DialogPlugin.Finish()", unityMessages().get(1));
		assertEquals(2, unityMessages().size());

		// the purchase flow still takes its own answer
		shadowOf(activity).receiveResult(buy, Activity.RESULT_CANCELED, null);
		// A cancel with null data reaches the purchase listener as a failure; the test pins down
		// only the RESULT_ prefix.
		assertTrue(unityMessages().get(2).startsWith("InAppPurchase.OnPurchaseFailed(RESULT_"));
	}
}
