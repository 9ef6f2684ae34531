/*
 * Parses one purchase JSON, keeping its text and signature unchanged and reading productId and
 * purchaseToken as the SKU and token; unparsable text throws JSONException.
 */
package net.jp.sorairo.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 購入データ
 *  jsonPurchaseInfo is the purchase JSON as the billing service hands it over, kept as it is.
 */
public class Purchase {
	private final String mOriginalJson;
	private final String mSignature;
	private final String mSku;
	private final String mToken;

	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
		// optString gives an empty string for a missing key, so a purchase without either key is
		// still constructed.
		mSku = o.optString("productId");
		mToken = o.optString("purchaseToken");
	}

	public String getSku() { return mSku; }
	public String getToken() { return mToken; }
	public String getOriginalJson() { return mOriginalJson; }
	public String getSignature() { return mSignature; }

	@Override
	public String toString() { return "Purchase:" + mOriginalJson; }
}
