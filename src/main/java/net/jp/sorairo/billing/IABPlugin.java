/*
 * Bridges Unity to the in-app billing helper and reports every billing event back as a message to
 * the Unity object "InAppPurchase". The activity creates one singleton instance, and Unity must
 * call init before purchaseProduct or consumeProduct, because init is what builds mHelper. Setup
 * and the inventory query run asynchronously: a failed setup or query sends only
 * OnPurchaseResumeComplete. On success, each owned purchase is sent as OnPurchaseResumed, followed
 * by that completion message. The purchase and consume listeners turn helper results into success,
 * failure or consumed messages carrying a JSON object of the purchase data and its signature.
 */
package net.jp.sorairo.billing;

import android.app.Activity;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import net.jp.sorairo.billing.util.IabHelper;
import net.jp.sorairo.billing.util.IabResult;
import net.jp.sorairo.billing.util.Inventory;
import net.jp.sorairo.billing.util.Purchase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * IAB横断プラグイン
 *  Unity側からのリクエストと応答処理
 */

public class IABPlugin {
	
	/**
	 * Name of the Unity GameObject that receives every callback sent by sendMessageUnity.
	 */
	private static final String PLUGIN_CLASS = "InAppPurchase";
	private static final String TAG = "IABPlugin";
	/**
	 * Request code of the purchase flow started by purchaseProduct. It must differ from the activity's
	 * REQUEST_GALLEY, or purchase results would reach the image picker instead of the helper.
	 */
	static final int RC_REQUEST = 10001;

	// CALLBACKS
	private static final String METHOD_ON_RESUME_COMPLETE="OnPurchaseResumeComplete";
	/**
	 * Unity method names; the Unity side must declare methods with these exact names for the
	 * messages to arrive.
	 */
	private static final String METHOD_ON_RESUME="OnPurchaseResumed";
	private static final String METHOD_ON_SUCCESSED="OnPurchaseSuccessed";
	private static final String METHOD_ON_FAILED="OnPurchaseFailed";
	private static final String METHOD_ON_CONSUME="OnPurchaseConsumed";
	
	/**
	 *  シングルトン対応 
	 */
	private static IABPlugin instance=null;
	/**
	 * Null before createInstance and after destroyInstance.
	 */
	public static IABPlugin getInstance() { return instance; } 
	
	/**
	 * 生成と破棄
	 * @param _activity
	 */
	public static void createInstance(Activity _activity) {
		// Destroying first means a second createInstance disposes the earlier helper instead of
		// leaving it alive.
		destroyInstance();
		instance = new IABPlugin(_activity);
	}
	
	public static void destroyInstance() {
		if(instance != null){
			instance.onDestroy();
			instance = null;
		}
	}
	
	/**
	 * 
	 * インスタンス管理
	 * 
	 * 
	 */
	private Activity activity=null;
	// BILLING ハンドラ
	public IabHelper mHelper;

	/**
	 * Gates only logDebug; logError and logWarn always write to the log.
	 */
	private boolean enableLog=false;
	/**
	 * False until setup finishes successfully; it is never reset when the instance is destroyed.
	 */
	private boolean available=false;

	//====================================
	// ライフサイクル
	//====================================
	/**
	 * @param _activity アクテビティを渡す
	 */
	private IABPlugin(Activity _activity){
		activity=_activity;
	}

	/**
	 * Clearing activity here makes any later init on this instance a no-op.
	 */
	private void onDestroy(){
		logDebug("Destroying helper.");
		if (mHelper != null) { 
			mHelper.dispose();
		}
		mHelper = null;
		activity=null;
	}

	//====================================
	// リスナメソッド
	//====================================
	// Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            logDebug("Query inventory finished.");
            
            // On failure only the completion message is sent, so Unity can always wait for
            // OnPurchaseResumeComplete to end the restore step.
            if (result.isFailure()) {
            	logError("Failed to query inventory: " + result);
            	// 復旧完了コールバックをPlugin側にも伝達(failure の場合はここで終了)
    			sendMessageUnity(METHOD_ON_RESUME_COMPLETE,"");
                return;
            }

            logDebug("Query inventory was successful. inventory.getAllPurchases.size  =>" + inventory.getAllPurchases().size());
            List<Purchase> purchaseList = inventory.getAllPurchases();

            // 未消費の購入データを取得
            for(Purchase purchase:purchaseList) {
            	logDebug("We have "+ purchase.getSku());
				// A purchase whose JSON cannot be built is skipped, and the loop continues with
				// the rest.
				try {
					sendMessageUnity(METHOD_ON_RESUME , PurchaseToJson(purchase));
				} catch (JSONException e) {
					e.printStackTrace();
				}
            }
			sendMessageUnity(METHOD_ON_RESUME_COMPLETE,"");
        }

		
    };
    
	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
		{
			logDebug("Purchase finished: " + result + ", purchase: " + purchase);
			
			if (result.isFailure()) {
				logError("Error purchasing: " + result);
				
				// Without a purchase object, Unity receives "RESULT_" followed by the result text
				// instead of JSON.
				String detailData="RESULT_"+result.toString();
				if(purchase!=null){
					try {
						detailData=PurchaseToJson(purchase);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				sendMessageUnity(METHOD_ON_FAILED , detailData);
				return;
			}
            // 購入が行われた場合(ユーザーキャンセル以外)
			if (purchase != null) {
				logDebug("Purchase successful.");

				try {
					sendMessageUnity(METHOD_ON_SUCCESSED , PurchaseToJson(purchase));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	};
	
	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			logDebug("Consumption finished. Purchase: " + purchase + ", result: " + result);

			if (result.isSuccess()) {
				logDebug("Consumption successful. Provisioning.");
				try {
					sendMessageUnity(METHOD_ON_CONSUME , PurchaseToJson(purchase));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else {
				logError("Error while consuming: " + result);
				// Failures share the consumed callback and are marked with the "ERROR:" prefix, so
				// Unity must check the parameter to tell them apart.
				sendMessageUnity(METHOD_ON_CONSUME , "ERROR:"+result.getMessage());
			}
			logDebug("End consumption flow.");
		}
	};

	//====================================
	// BILLING ハンドラ
	//====================================
	/**
	 * IABプラグイン初期化処理
	 * @param _enableLog
	 */
	public void init(boolean _enableLog){
		init(_enableLog,null);
	}
	
	/**
	 * IABプラグイン初期化処理
	 * 追加すべきSKUを指定可
	 * @param _enableLog
	 * @param skus
	 * 
	 */
	public void initSkus(boolean _enableLog,String skus){
		// For example, "a,b" becomes ["a","b"]; the entries are not trimmed, so spaces around
		// commas stay in the SKU names.
		String[] larray=skus.split(",");
		init(_enableLog,larray);
	}
	
	public void init(boolean _enableLog,final String[] moreSkus){
		
		enableLog=_enableLog;
		
	    // After destroyInstance, activity is null and init builds no helper.
	    if(activity!=null){
	        logDebug("Creating IAB helper.");
	        mHelper = new IabHelper(activity);
	        mHelper.enableDebugLogging(_enableLog);
	        
	        // Start setup. This is asynchronous and the specified listener
	        // will be called once setup completes.
	        logDebug("Starting setup.");
	        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
	           public void onIabSetupFinished(IabResult result) {
	              logDebug("Setup finished.");
	              available=result.isSuccess();
	              
	              if (!result.isSuccess()) {
		            	logError("Problem setting up in-app billing: " + result);
		            	// A failed setup is reported as a finished restore with nothing restored.
		            	sendMessageUnity(METHOD_ON_RESUME_COMPLETE,"");   // 処理失敗は復旧失敗とする
	                 	return;
	              }
	            
	              // IAB is fully set up. Now, let's get an inventory of stuff we own.
		          logDebug("Setup successful. Querying inventory.");
	              // When extra SKUs are given, the query also requests their item details;
	              // otherwise only owned purchases are queried.
	              if(moreSkus!=null){
	            	  List<String> skuList = new ArrayList<String> (); 
	            	  for(String sku:moreSkus){
	            		  skuList.add(sku);
	            	  }
		              mHelper.queryInventoryAsync(true,skuList, mGotInventoryListener);
	              }else{
		              mHelper.queryInventoryAsync(mGotInventoryListener);	            	  
	              }
	            }
	        });
	    }
	}

	/**
	 * 
	 * 可否判定
	 */
	public boolean isAvailable() {
		
		logDebug("isAvailable()");
		return available;
	}
	
	/**
	 * 
	 * プロダクト購入
	 */
	public void purchaseProduct(String productId,String developerPayload) {
		logDebug("purchaseProduct()");
    	// RC_REQUEST brings the result back through the activity's onActivityResult to
    	// onActivityResultIAB, which hands it to this helper and so reaches
    	// mPurchaseFinishedListener.
    	mHelper.launchPurchaseFlow(activity, productId, RC_REQUEST,
                mPurchaseFinishedListener, developerPayload);
	}
	
	/**
	 * 
	 * プロダクト消費
	 */
	public void consumeProduct(final String purchaseInfo) {
		logDebug("consumeProduct()");
		// purchaseInfo is parsed as purchase JSON with type "inapp" and an empty signature. If
		// parsing fails, the error is logged and no consume starts, so Unity gets no
		// OnPurchaseConsumed.
		activity.runOnUiThread(new Runnable() { 
		    public void run() { 
		    			Purchase purchase;
						try {
							purchase = new Purchase("inapp",purchaseInfo,"");
					    	mHelper.consumeAsync(purchase, mConsumeFinishedListener);
						} catch (JSONException e) {
							logError("Failed to parse purchase data."+purchaseInfo);
							e.printStackTrace();
						}
		    		} 
		    });
	}
	
	//====================================
	// UTIL
	//====================================
	
	void logDebug(String msg) {
		if(enableLog)	Log.d(TAG, msg);
	}

	void logError(String msg) {
		Log.e(TAG, "In-app billing error: " + msg);
	}

	void logWarn(String msg) {
		Log.w(TAG, "In-app billing warning: " + msg);
	}
	
	//====================================
	// UTIL COMM Unity
	//====================================
	/**
	 *  引数はUnityクラスのメソッド名 
	 *  引数の形式が決まっている
	 *  param 引数のみOK
	 * @param methodName
	 * @param param
	 */
	private void sendMessageUnity(String methodName , String param)
	{
		logDebug("sendMessageUnity :" + methodName + "(" + param + ")");
	    UnityPlayer.UnitySendMessage(PLUGIN_CLASS, methodName ,param);
	}

	/** 
	 * 引数をJSONに変換
	 *  billing object to JSON data
	 * @param purchase
	 * @return
	 * @throws JSONException
	 */
	private static String PurchaseToJson(Purchase purchase) throws JSONException
	{
		// Produces {"purchaseInfo": "...", "signature": "..."}, where the original purchase JSON
		// is nested as a string value rather than as an object.
		JSONObject object = new JSONObject();
		object.put("purchaseInfo", purchase.getOriginalJson());
		object.put("signature", purchase.getSignature());
		return object.toString();
	}
	
}
