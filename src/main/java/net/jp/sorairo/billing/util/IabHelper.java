/*
 * Wraps the bound billing service for in-app items. startSetup binds it, and the connection
 * callback stores the service and sets mSetupDone from isBillingSupported. queryInventoryAsync,
 * launchPurchaseFlow and consumeAsync each check mSetupDone first and answer IABHELPER_NOT_SET_UP
 * until it is true. The query and consume calls make the remote call on the calling thread and
 * post only the listener to the main looper. A purchase leaves through startActivityForResult and
 * comes back through handleActivityResult, which the activity must forward; dispose unbinds and
 * clears every shared field.
 */
package net.jp.sorairo.billing.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.List;

import org.json.JSONException;

/**
 * Play in-app billing (version 3) helper
 *  Binds the Play Store's billing service and runs set-up, restore, purchase and consume for
 *  IABPlugin. Every listener is called on the main thread.
 */
public class IabHelper {
	private static final String TAG = "IabHelper";
	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";
	private static final String RESPONSE_CODE = "RESPONSE_CODE";
	private static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	private static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";

	// Billing response codes of the service, and the helper's own (negative) ones
	static final int BILLING_RESPONSE_RESULT_OK = 0;
	private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	private static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	private static final int IABHELPER_BAD_RESPONSE = -1002;
	private static final int IABHELPER_USER_CANCELLED = -1005;
	private static final int IABHELPER_NOT_SET_UP = -1008;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private final Context mContext;
	/**
	 * Bound to the main looper, so posted listeners run on the main thread whichever thread called
	 * queryInventoryAsync or consumeAsync.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog = false;
	/**
	 * Kept so that dispose unbinds the same connection startSetup bound; it is null before
	 * startSetup and after dispose.
	 */
	private ServiceConnection mServiceConn;
	private IInAppBillingService mService;
	/** True only once the service is bound and supports in-app items. */
	private boolean mSetupDone = false;
	// The purchase flow in progress
	private int mRequestCode;
	/**
	 * Non-null only between a successful getBuyIntent and the matching handleActivityResult;
	 * handleActivityResult reads null as no flow in progress.
	 */
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Activity activity) {
		// The application context is kept, so the binding is not tied to the activity passed in,
		// and bind and unbind go through one context.
		mContext = activity.getApplicationContext();
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	/**
	 * Binds the billing service. The listener gets success only when a service is bound and
	 * supports in-app items.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		// Each call makes a new connection; calling startSetup twice replaces mServiceConn, so
		// dispose unbinds only the latest one.
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				logDebug("Billing service connected.");
				mService = IInAppBillingService.Stub.asInterface(binder);
				// Runs only after mService is set, so checkBillingSupported sees the bound
				// service; the listener is called from this connection callback.
				listener.onIabSetupFinished(checkBillingSupported());
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				logDebug("Billing service disconnected.");
				mService = null;
				// After a dropped connection, every later call answers IABHELPER_NOT_SET_UP until
				// set-up runs again.
				mSetupDone = false;
			}
		};
		// The action and the explicit package are exactly what a host must register for this bind
		// to reach a billing service.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// When bindService returns false, the listener is answered here, on the calling thread,
		// with BILLING_UNAVAILABLE.
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
		}
	}

	private IabResult checkBillingSupported() {
		if (mService == null) {
			return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "No billing service was bound.");
		}
		try {
			int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
			// Only an OK answer marks set-up done; a response of 3, for example, leaves mSetupDone
			// false with the message "In-app billing is not supported. (response: 3)".
			mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
			return new IabResult(response, mSetupDone ? "Setup successful." : "In-app billing is not supported.");
		}
		catch (RemoteException e) {
			return new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
		}
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		queryInventoryAsync(false, null, listener);
	}

	/**
	 * Reads the owned in-app purchases. No SKU details are read: querySkuDetails and moreSkus are
	 * taken as the caller passes them.
	 */
	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		// The inventory is filled before posting, so the listener always gets it complete; on a
		// failed call it stays empty.
		final Inventory inventory = new Inventory();
		final IabResult result = queryPurchases(inventory);
		mHandler.post(new Runnable() {
			public void run() {
				listener.onQueryInventoryFinished(result, inventory);
			}
		});
	}

	private IabResult queryPurchases(Inventory inventory) {
		if (!mSetupDone) return new IabResult(IABHELPER_NOT_SET_UP, "Billing is not set up.");
		try {
			// The service is read once, with null as the last argument, so the inventory holds
			// only what this one call returns.
			Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
			int response = owned.getInt(RESPONSE_CODE);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				return new IabResult(response, "Error refreshing inventory.");
			}
			List<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			List<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// Data and signatures are paired by index. One unparsable entry ends the refresh with
			// IABHELPER_BAD_RESPONSE, and the purchases added before it stay in the inventory.
			for (int i = 0; i < data.size(); i++) {
				inventory.addPurchase(new Purchase(ITEM_TYPE_INAPP, data.get(i), signatures.get(i)));
			}
			return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
		}
		catch (RemoteException e) {
			return new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while refreshing inventory.");
		}
		catch (JSONException e) {
			return new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing purchase data while refreshing inventory.");
		}
	}

	/**
	 * Starts the service's buy intent for result with requestCode; the answer comes back through
	 * handleActivityResult. A failure before that goes to the listener.
	 */
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String developerPayload) {
		IabResult failure;
		if (!mSetupDone) {
			failure = new IabResult(IABHELPER_NOT_SET_UP, "Billing is not set up.");
		}
		else try {
			Bundle buy = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP,
					developerPayload);
			int response = buy.getInt(RESPONSE_CODE);
			if (response == BILLING_RESPONSE_RESULT_OK) {
				// These are recorded only once the buy intent exists, so a failed launch leaves no
				// flow for handleActivityResult to claim; a new launch replaces the previous
				// listener.
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				activity.startActivityForResult((Intent) buy.getParcelable("BUY_INTENT"), requestCode);
				return;
			}
			failure = new IabResult(response, "Unable to buy item " + sku + ".");
		}
		catch (RemoteException e) {
			failure = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while launching purchase flow.");
		}
		// Failures reach the listener directly, on the calling thread, with a null purchase, and
		// no activity is started.
		listener.onIabPurchaseFinished(failure, null);
	}

	/**
	 * Takes the purchase screen's answer. Returns false, leaving it to the caller, for any
	 * request code but the purchase flow's own.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other request code, or a result arriving after the flow has been answered, is left
		// to the caller.
		if (mPurchaseListener == null || requestCode != mRequestCode) return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before the listener runs, so each flow answers once, and a purchase started from
		// inside the listener keeps its new listener.
		mPurchaseListener = null;

		IabResult result;
		Purchase purchase = null;
		// Tested first, so a null intent counts as a bad response even when resultCode is
		// RESULT_CANCELED.
		if (data == null) {
			result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in purchase result.");
		}
		else if (resultCode == Activity.RESULT_CANCELED) {
			result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
		}
		else {
			// A missing RESPONSE_CODE extra is read as OK, so the outcome then rests on resultCode
			// and the purchase extras.
			int response = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
			String purchaseData = data.getStringExtra(INAPP_PURCHASE_DATA);
			String signature = data.getStringExtra(INAPP_DATA_SIGNATURE);
			// For example, RESULT_OK with a response of 1 gives "Problem purchasing item.
			// (response: 1)".
			if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
				result = new IabResult(response, "Problem purchasing item.");
			}
			else if (purchaseData == null || signature == null) {
				result = new IabResult(IABHELPER_BAD_RESPONSE, "Purchase data or signature missing.");
			}
			else try {
				purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, signature);
				result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success.");
			}
			catch (JSONException e) {
				result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
			}
		}
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	/** Consumes the purchase by its token. */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		// The service call runs on the calling thread; only the listener is posted to the main
		// looper.
		final IabResult result = consume(purchase);
		mHandler.post(new Runnable() {
			public void run() {
				listener.onConsumeFinished(purchase, result);
			}
		});
	}

	private IabResult consume(Purchase purchase) {
		if (!mSetupDone) return new IabResult(IABHELPER_NOT_SET_UP, "Billing is not set up.");
		try {
			// The token is the purchaseToken read from the purchase JSON and goes to the service
			// unchanged.
			int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
			if (response != BILLING_RESPONSE_RESULT_OK) {
				return new IabResult(response, "Error consuming sku " + purchase.getSku() + ".");
			}
			return new IabResult(response, "Successfully consumed sku " + purchase.getSku() + ".");
		}
		catch (RemoteException e) {
			return new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while consuming " + purchase.getSku() + ".");
		}
	}

	/** Unbinds the billing service. */
	public void dispose() {
		logDebug("Disposing.");
		if (mServiceConn != null) mContext.unbindService(mServiceConn);
		mServiceConn = null;
		mService = null;
		mSetupDone = false;
		// Without a listener, a purchase screen that answers after dispose is not claimed by
		// handleActivityResult.
		mPurchaseListener = null;
	}

	void logDebug(String msg) {
		if (mDebugLog) Log.d(TAG, msg);
	}
}
