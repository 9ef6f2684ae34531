// Stand-in for the Play Store's in-app billing service, which is a host that is not rebuilt. It keeps in
// memory the purchases made through it, owned until consumed. It answers unpaid: its purchase screen
// cancels every purchase unless a test's own call to setPaid(true) has set it paid.
package com.android.vending.billing;

import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class InAppBillingBinder extends IInAppBillingService.Stub {
	static final String EXTRA_BINDER = "billingBinder";
	static final String EXTRA_TOKEN = "purchaseToken";
	static final int RESULT_OK = 0;
	static final int RESULT_USER_CANCELED = 1;
	static final int RESULT_BILLING_UNAVAILABLE = 3;
	static final int RESULT_ITEM_NOT_OWNED = 8;

	/** Owned purchases: purchase token to purchase JSON. */
	private final Map<String, String> owned = new LinkedHashMap<String, String>();
	boolean paid;

	public void setPaid(boolean paid) {
		this.paid = paid;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion >= 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Map<String, Object> purchase = new LinkedHashMap<String, Object>();
		String token = UUID.randomUUID().toString();
		purchase.put("productId", sku);
		purchase.put("purchaseToken", token);
		purchase.put("developerPayload", developerPayload);
		purchase.put("packageName", packageName);
		purchase.put("purchaseTime", System.currentTimeMillis());

		Bundle extras = new Bundle();
		extras.putBinder(EXTRA_BINDER, this);
		extras.putString(EXTRA_TOKEN, token);
		extras.putString("INAPP_PURCHASE_DATA", new JSONObject(purchase).toString());
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", RESULT_OK);
		answer.putParcelable("BUY_INTENT", new Intent().setClassName("com.android.vending",
				PurchaseActivity.class.getName()).putExtras(extras));
		return answer;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		if ("inapp".equals(type)) {
			for (String json : owned.values()) {
				data.add(json);
				signatures.add(sign(json));
			}
		}
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", RESULT_OK);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return owned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
	}

	/** Called by the purchase screen once a purchase is paid: it is owned from now on. */
	String own(String token, String json) {
		owned.put(token, json);
		return sign(json);
	}

	/**
	 * A bare SHA-256 hash in Base64, not the Play Store's RSA signature made with the developer's
	 * key, so checking it against the app's public key fails.
	 */
	private static String sign(String json) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(json.getBytes(StandardCharsets.UTF_8));
			return Base64.encodeToString(digest, Base64.NO_WRAP);
		}
		catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
