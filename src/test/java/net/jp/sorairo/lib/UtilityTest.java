/*
 * Checks Utility's device helpers on a fresh AndroidActivity with another launchable app
 * installed: version name, installed-app check, launching, meta-data reads, SIM operator matching,
 * and the delayed exit with its cancel. tearDown cancels any pending exit so that a scheduled
 * finish cannot outlast its test.
 */
package net.jp.sorairo.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.time.Duration;

import net.jp.sorairo.Hosts;
import net.jp.sorairo.activity.AndroidActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class UtilityTest {
	private AndroidActivity activity;
	private ComponentName otherApp;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(AndroidActivity.class).setup().get();
		// Gives checkInstalledApplication and launchApplication a package that exists;
		// com.example.none is never installed.
		otherApp = Hosts.installOtherApp(activity);
	}

	@After
	public void tearDown() {
		Utility.cancelExitDelay();
	}

	@Test
	public void versionNameIsTheManifests() {
		assertEquals("1.0", Utility.getVersionName(activity));
	}

	@Test
	public void checkInstalledApplication() {
		assertTrue(Utility.checkInstalledApplication("com.example.game", activity));
		assertFalse(Utility.checkInstalledApplication("com.example.none", activity));
	}

	@Test
	public void launchApplicationStartsItsLaunchIntentOrNothing() {
		Utility.launchApplication("com.example.game", activity);
		assertEquals(otherApp, shadowOf(activity).getNextStartedActivity().getComponent());

		Utility.launchApplication("com.example.none", activity);
		// An unknown package starts nothing and does not throw.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void metaStringReadsStringsAndInts() {
		Bundle meta = new Bundle();
		meta.putString("channel", "store");
		meta.putInt("level", 3);
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
				.applicationInfo.metaData = meta;

		assertEquals("store", Utility.getMetaString(activity, "channel"));
		// An int entry comes back as its decimal text, and a missing key as null.
		assertEquals("3", Utility.getMetaString(activity, "level"));
		assertNull(Utility.getMetaString(activity, "missing"));
	}

	@Test
	public void simOperatorMatchesByNameOrCode() {
		ShadowTelephonyManager sim = shadowOf(activity.getSystemService(TelephonyManager.class));
		sim.setSimOperatorName("NTT DOCOMO");
		// Matched by operator name alone: the name set here matches code 1 and not code 3.
		assertTrue(Utility.checkSimOperator(1, activity));
		assertFalse(Utility.checkSimOperator(3, activity));

		sim.setSimOperatorName("au");
		sim.setSimOperator("44073");
		// With both a name and an operator code set, code 2 matches while codes 1 and 4 do not.
		assertTrue(Utility.checkSimOperator(2, activity));
		assertFalse(Utility.checkSimOperator(1, activity));
		assertFalse(Utility.checkSimOperator(4, activity));
	}

	@Test
	public void exitDelayFinishesAfterTheDelay() {
		Utility.exitDelay(1.5f);
		// 1.5 seconds is 1500 ms of looper time: the activity is not finishing at 1400 ms and is
		// finishing once the last 100 ms pass.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
		assertFalse(activity.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void cancelledExitDelayDoesNotFinish() {
		// The int argument widens to 1.0 seconds; cancelling before then keeps the activity
		// running past two seconds.
		Utility.exitDelay(1);
		Utility.cancelExitDelay();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(activity.isFinishing());
	}
}
