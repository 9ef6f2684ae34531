/*
 * Drives IABPlugin through AndroidActivity against the registered billing binder and checks, by
 * position, the Unity messages it sends: restore on set-up, availability, paid and unpaid
 * purchases, consume, and release on destroy. start builds the game, inits the plugin and runs the
 * looper so set-up and restore have finished. Message 0 is then the restore completion, so how
 * many messages are sent matters as much as their text.
 */
package net.jp.sorairo.billing;

import static net.jp.sorairo.Hosts.unityMessages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.android.vending.billing.InAppBillingBinder;

import java.util.Arrays;

import net.jp.sorairo.Hosts;
import net.jp.sorairo.activity.AndroidActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class IABPluginTest {
	private static final String RESUME_COMPLETE = "InAppPurchase.OnPurchaseResumeComplete()";

	private InAppBillingBinder playStore;
	private ActivityController<AndroidActivity> game;

	private IABPlugin start(boolean withPlayStore) {
		// Without the binder, binding finds no billing service, so the plugin comes up
		// unavailable.
		if (withPlayStore) playStore = Hosts.bindPlayStore();
		game = Robolectric.buildActivity(AndroidActivity.class).setup();
		IABPlugin plugin = IABPlugin.getInstance();
		plugin.init(true);
		Hosts.idle();
		return plugin;
	}

	/** Buys coin100 paid and returns the purchase JSON that OnPurchaseSuccessed carried. */
	private JSONObject buyPaid(IABPlugin plugin) throws Exception {
		// Makes the purchase screen answer paid; its result comes back at once, so the last
		// message belongs to this purchase.
		playStore.setPaid(true);
		plugin.purchaseProduct("coin100", "payload-1");
		Hosts.answerPurchaseScreen(game.get());
		return answer(unityMessages().size() - 1, "OnPurchaseSuccessed");
	}

	/** The JSON that the message at index carried, checking that it went to method. */
	private static JSONObject answer(int index, String method) throws Exception {
		String message = unityMessages().get(index);
		String prefix = "InAppPurchase." + method + "(";
		assertTrue(message, message.startsWith(prefix));
		// Strips the prefix and the closing parenthesis, so "InAppPurchase.X({..})" leaves "{..}";
		// giving message to assertTrue shows the actual text when the prefix is wrong.
		return new JSONObject(message.substring(prefix.length(), message.length() - 1));
	}

	@Test
	public void setUpRestoresOwnedPurchasesThenCompletes() throws Exception {
		IABPlugin plugin = start(true);
		assertTrue(plugin.isAvailable());
		JSONObject bought = buyPaid(plugin);

		// A new instance on the same activity sets up again and restores the purchase buyPaid left
		// owned, carrying the same JSON as the success message, then completes.
		IABPlugin.createInstance(game.get());
		IABPlugin.getInstance().initSkus(false, "coin100,coin500");
		Hosts.idle();
		int n = unityMessages().size();
		assertEquals("InAppPurchase.OnPurchaseResumed(" + bought + ")", unityMessages().get(n - 2));
		assertEquals(RESUME_COMPLETE, unityMessages().get(n - 1));
	}

	@Test
	public void noBillingServiceCompletesRestoreAndIsUnavailable() {
		IABPlugin plugin = start(false);

		assertEquals(Arrays.asList(RESUME_COMPLETE), unityMessages());
		assertFalse(plugin.isAvailable());
	}

	@Test
	public void unpaidPurchaseFails() {
		start(true).purchaseProduct("coin100", "payload-1");
		Hosts.answerPurchaseScreen(game.get());

		assertTrue(unityMessages().get(1).startsWith("InAppPurchase.OnPurchaseFailed(RESULT_"));
	}

	@Test
	public void purchaseBeforeSetUpFinishedFailsThroughListener() {
		Hosts.bindPlayStore();
		game = Robolectric.buildActivity(AndroidActivity.class).setup();
		// No idle here, so the service connection has not been delivered and set-up is not done
		// when purchaseProduct runs; the failure is message 0 because restore has not answered
		// yet.
		IABPlugin.getInstance().init(false);
		IABPlugin.getInstance().purchaseProduct("coin100", "");

		assertTrue(unityMessages().get(0).startsWith("InAppPurchase.OnPurchaseFailed(RESULT_"));
		assertNull(shadowOf(game.get()).getNextStartedActivityForResult());
	}

	@Test
	public void paidPurchaseSucceedsWithPurchaseInfoAndSignature() throws Exception {
		JSONObject bought = buyPaid(start(true));

		JSONObject info = new JSONObject(bought.getString("purchaseInfo"));
		assertEquals("coin100", info.getString("productId"));
		assertEquals("payload-1", info.getString("developerPayload"));
		assertEquals("net.jp.sorairo", info.getString("packageName"));
		assertFalse(bought.getString("signature").isEmpty());
	}

	@Test
	public void consumedPurchaseIsReportedAndNoLongerRestored() throws Exception {
		IABPlugin plugin = start(true);
		JSONObject bought = buyPaid(plugin);

		plugin.consumeProduct(bought.getString("purchaseInfo"));
		Hosts.idle();
		// Messages 0 and 1 are the restore completion and the purchase success, so the consume
		// answer is at 2.
		assertEquals(bought.getString("purchaseInfo"), answer(2, "OnPurchaseConsumed").getString("purchaseInfo"));

		plugin.init(false);
		Hosts.idle();
		assertEquals(RESUME_COMPLETE, unityMessages().get(3));
		// A second restore sends only its completion, because the consumed purchase is no longer
		// owned.
		assertEquals(4, unityMessages().size());
	}

	@Test
	public void consumeOfUnheldOrUnreadablePurchase() {
		IABPlugin plugin = start(true);
		plugin.consumeProduct("{\"productId\":\"coin100\",\"purchaseToken\":\"not-held\"}");
		Hosts.idle();
		assertTrue(unityMessages().get(1).startsWith("InAppPurchase.OnPurchaseConsumed(ERROR:"));

		plugin.consumeProduct("not json");
		Hosts.idle();
		// Text that is not JSON sends no message at all, so the count stays at two.
		assertEquals(2, unityMessages().size());
	}

	@Test
	public void destroyReleasesBilling() {
		start(true);
		// Set-up binds exactly one connection; destroy must unbind it and clear the instance.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
		game.destroy();

		assertNull(IABPlugin.getInstance());
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
	}
}
