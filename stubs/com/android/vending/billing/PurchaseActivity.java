// Stand-in for the Play Store's purchase screen, which is a host that is not rebuilt. It answers the buy
// intent at once with setResult: cancelled, unless a test's own call has set its billing binder paid.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PurchaseActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle request = getIntent().getExtras();
		InAppBillingBinder binder = (InAppBillingBinder) request.getBinder(InAppBillingBinder.EXTRA_BINDER);
		Intent answer = new Intent();
		// The binder's paid flag decides the outcome, whereas the Play Store's screen waits for
		// the user's choice.
		if (binder.paid) {
			String json = request.getString("INAPP_PURCHASE_DATA");
			answer.putExtra("RESPONSE_CODE", InAppBillingBinder.RESULT_OK);
			answer.putExtra("INAPP_PURCHASE_DATA", json);
			answer.putExtra("INAPP_DATA_SIGNATURE", binder.own(request.getString(InAppBillingBinder.EXTRA_TOKEN), json));
			setResult(RESULT_OK, answer);
		}
		else {
			answer.putExtra("RESPONSE_CODE", InAppBillingBinder.RESULT_USER_CANCELED);
			setResult(RESULT_CANCELED, answer);
		}
		finish();
	}
}
