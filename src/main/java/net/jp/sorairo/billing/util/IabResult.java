/*
 * Pairs a code with a message that always ends in that code; (-1005, "User canceled.") reads "User
 * canceled. (response: -1005)". Only code 0 is success.
 */
package net.jp.sorairo.billing.util;

/**
 * 課金処理の結果
 *  response is a billing response code (0 is success) or one of IabHelper's own negative codes.
 */
public class IabResult {
	private final int mResponse;
	private final String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message + " (response: " + response + ")";
	}

	public String getMessage() { return mMessage; }
	public boolean isSuccess() { return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK; }
	public boolean isFailure() { return !isSuccess(); }

	@Override
	public String toString() { return "IabResult: " + mMessage; }
}
