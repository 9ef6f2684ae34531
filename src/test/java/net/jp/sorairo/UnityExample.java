/*
 * Runs the game's calls once, in job order, on a Robolectric-built AndroidActivity whose device
 * state is set first through shadows. Each step prints the call and its result, followed by the
 * Unity messages that step produced, so the output reads as a transcript. The steps share the
 * activity, the IABPlugin instance and the printed-message counter. Billing set-up must come
 * before purchase and consume, and destroy must come last.
 */
package net.jp.sorairo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.io.File;
import java.time.Duration;
import java.util.List;

import net.jp.sorairo.activity.AndroidActivity;
import net.jp.sorairo.billing.IABPlugin;
import net.jp.sorairo.lib.Utility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The start: mvn -q test -Dtest=UnityExample
 * Robolectric creates AndroidActivity as Android does, the hosts' part is set through its shadows,
 * then the calls that the game's C# makes run once per job, printing each answer.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
	/**
	 * Counts the Unity messages already printed; print moves it forward so each message appears
	 * once, under the step that caused it.
	 */
	private int shown;

	private void print(String call, Object value) {
		System.out.println(call + " -> " + value);
		List<String> messages = Hosts.unityMessages();
		for (; shown < messages.size(); shown++) {
			System.out.println("    UnitySendMessage " + messages.get(shown));
		}
	}

	@Test
	public void run() throws Exception {
		// the device: an installed Play Store, another app, a SIM and the game's meta-data
		Hosts.bindPlayStore();
		// Built after bindPlayStore so the game's billing bind reaches the registered binder;
		// setup() takes the activity through create, start and resume.
		ActivityController<AndroidActivity> game = Robolectric.buildActivity(AndroidActivity.class).setup();
		AndroidActivity activity = game.get();
		ShadowPackageManager pm = shadowOf(activity.getPackageManager());
		Hosts.installOtherApp(activity);
		Bundle meta = new Bundle();
		meta.putString("channel", "store");
		meta.putInt("level", 3);
		// The meta-data holds one string and one int, so getMetaString is shown with both kinds.
		pm.getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData = meta;
		shadowOf(activity.getSystemService(TelephonyManager.class)).setSimOperatorName("KDDI");

		// 1. pick and save the user icon; the gallery hands back a picture
		File icon = new File(activity.getFilesDir(), "icon.png");
		AndroidActivity.showFileSelectDialog(icon.getPath());
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		// Orientation 6 makes the icon code turn the picture, and the returned URI points at the
		// file makePicture wrote.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(Hosts.makePicture("6"))));
		print("showFileSelectDialog(" + icon + "), picture picked; saved bytes", icon.length());

		// 2. and 3. billing set-up, restore and availability
		IABPlugin iab = IABPlugin.getInstance();
		iab.initSkus(false, "coin100,coin500");
		// Set-up and restore answer through posted callbacks, so the looper is run before
		// availability is read.
		Hosts.idle();
		print("IABPlugin.initSkus(false, \"coin100,coin500\")", "(void)");
		print("IABPlugin.isAvailable()", iab.isAvailable());

		// 4. purchase: the Play Store stand-in answers unpaid
		iab.purchaseProduct("coin100", "payload-1");
		// answerPurchaseScreen delivers the screen's result at once, so no idle is needed before
		// printing.
		Hosts.answerPurchaseScreen(activity);
		print("IABPlugin.purchaseProduct(\"coin100\", \"payload-1\")", "(void)");

		// 5. consume a purchase that the store does not hold
		iab.consumeProduct("{\"productId\":\"coin100\",\"purchaseToken\":\"token-1\"}");
		Hosts.idle();
		print("IABPlugin.consumeProduct(...)", "(void)");

		// 6. to 10. device utilities
		print("Utility.getVersionName", Utility.getVersionName(activity));
		print("Utility.checkInstalledApplication(\"com.example.game\")",
				Utility.checkInstalledApplication("com.example.game", activity));
		Utility.launchApplication("com.example.game", activity);
		print("Utility.launchApplication(\"com.example.game\"); started", shadowOf(activity).getNextStartedActivity());
		print("Utility.getMetaString(\"channel\")", Utility.getMetaString(activity, "channel"));
		print("Utility.getMetaString(\"level\")", Utility.getMetaString(activity, "level"));
		print("Utility.checkSimOperator(2 au)", Utility.checkSimOperator(2, activity));

		// 11. exit after a delay
		Utility.exitDelay(2.0f);
		// idleFor advances the main looper's clock by two seconds, which runs the delayed exit;
		// cancelExitDelay afterwards leaves nothing pending.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		print("Utility.exitDelay(2.0), two seconds later finishing", activity.isFinishing());
		Utility.cancelExitDelay();

		// 12. release billing
		game.pause().stop().destroy();
		// Once the lifecycle has reached destroy, the instance should print as null and no billing
		// connection should remain.
		print("AndroidActivity.onDestroy; IABPlugin.getInstance()", IABPlugin.getInstance());
		print("billing service connections still bound",
				shadowOf(activity.getApplication()).getBoundServiceConnections().size());
	}
}
