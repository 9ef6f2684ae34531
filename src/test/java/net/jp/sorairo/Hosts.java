/*
 * Test-side helpers that play the device's roles through Robolectric shadows: a billing binder
 * that answers the billing bind, the activity manager returning a purchase screen's result, a
 * package manager holding another launchable app, a picture on disk, and a reader of the Unity
 * messages logged so far. bindPlayStore must run before the game binds, and idle must run before
 * checking anything IabHelper posts to the main looper.
 */
package net.jp.sorairo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.os.Looper;

import com.android.vending.billing.InAppBillingBinder;
import com.android.vending.billing.PurchaseActivity;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/** The hosts' part for the tests and the start: what the device, the Play Store and Unity would do. */
public class Hosts {
	/** Binds the Play billing stand-in for the billing intent, as an installed Play Store would be. */
	public static InAppBillingBinder bindPlayStore() {
		InAppBillingBinder playStore = new InAppBillingBinder();
		// This intent matches IabHelper.startSetup's action and package, so a bindService with it
		// connects to playStore.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "InAppBillingService"), playStore);
		return playStore;
	}

	/** The activity manager's part: runs the purchase screen that the game started and hands its result back. */
	public static void answerPurchaseScreen(Activity game) {
		Intent buy = shadowOf(game).getNextStartedActivityForResult().intent;
		// Creating the screen with the buy intent lets it set its result. That result code and
		// data then go back to the game as onActivityResult for the request code the game used.
		ShadowActivity screen = shadowOf(Robolectric.buildActivity(PurchaseActivity.class, buy).create().get());
		shadowOf(game).receiveResult(buy, screen.getResultCode(), screen.getResultIntent());
	}

	/** Another installed app with a launcher activity. */
	public static ComponentName installOtherApp(Activity activity) {
		ComponentName main = new ComponentName("com.example.game", "com.example.game.Main");
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		// The package manager needs both the activity and its MAIN/LAUNCHER filter to find a
		// launcher activity for the package.
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(main);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(main, launcher);
		return main;
	}

	public static void idle() {
		// Runs everything posted so far, such as IabHelper's listener callbacks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Every UnitySendMessage so far, as gameObject.method(parameter). */
	public static List<String> unityMessages() {
		List<String> messages = new ArrayList<String>();
		// The messages are the log entries under UnityPlayer's tag, in the order they were logged.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
			messages.add(item.msg);
		}
		return messages;
	}

	/**
	 * A 200x100 JPEG as a gallery holds it: green at the sides, and a centre square red above blue,
	 * with the given EXIF orientation.
	 */
	public static File makePicture(String orientation) throws IOException {
		Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		canvas.drawColor(Color.GREEN);
		paint.setColor(Color.RED);
		canvas.drawRect(50, 0, 150, 50, paint);
		paint.setColor(Color.BLUE);
		canvas.drawRect(50, 50, 150, 100, paint);
		// It is always the same file, so each call overwrites the previous picture.
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		ExifInterface exif = new ExifInterface(file.getPath());
		// Set after compressing, because Bitmap.compress writes no EXIF; saveAttributes then
		// rewrites the file with it.
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
		exif.saveAttributes();
		return file;
	}
}
