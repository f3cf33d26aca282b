/*
 * Wraps Google Play's In-app Billing version 3 service for one-time in-app products. startSetup
 * binds the service and checks that it supports them. queryInventoryAsync and consumeAsync then
 * run on a worker thread through AsyncOperation and report on the main thread. launchPurchaseFlow
 * opens the store's purchase screen, and the activity result must be passed to
 * handleActivityResult to finish it. The mAsyncInProgress flag, set and cleared by flagStartAsync
 * and flagEndAsync, lets only one of these operations run at a time, and each purchase's data is
 * checked against the RSA public key before a listener or the inventory sees it.
 */
package org.pg.ext.gp;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Google Play 应用内购买（In-app Billing 第 3 版）的客户端。
 * 只处理应用内商品（inapp）；每笔订单都用给定的公钥校验签名（SHA1withRSA）。
 */
public class IabHelper
{
	private static final String TAG = "IabHelper";
	private static final int API_VERSION = 3;

	// Google Play 返回码
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	// 本类自己的错误码
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

	/**
	 * Descriptions indexed by Google Play response code; element n begins with "n:", which
	 * getResponseDesc relies on.
	 */
	private static final String[] RESPONSE_DESC = ("0:OK/1:User Canceled/2:Service Unavailable/3:Billing Unavailable/"
			+ "4:Item unavailable/5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned").split("/");
	/**
	 * Indexed by -1000 minus the helper code, so -1001 lands at index 1 and -1006 at index 6;
	 * index 0 holds the OK text.
	 */
	private static final String[] HELPER_DESC = ("0:OK/-1001:Remote exception during initialization/"
			+ "-1002:Bad response received/-1003:Purchase signature verification failed/-1004:Send intent failed/"
			+ "-1005:User cancelled/-1006:Unknown purchase response").split("/");

	// Google Play 服务的 Bundle 键
	private static final String RESPONSE_CODE = "RESPONSE_CODE";
	private static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
	private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
	private static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";
	private static final String ITEM_TYPE_INAPP = "inapp";

	/**
	 * Application context from the constructor; bindService and unbindService both go through this
	 * same context.
	 */
	private Context mContext;
	/**
	 * Base64 X.509-encoded RSA public key, decoded again on every verifyPurchase call.
	 */
	private String mSignatureBase64;
	private boolean mDebugLog = false;
	/**
	 * Set by dispose; it makes a late service connection and pending async results be dropped.
	 */
	private boolean mDisposed = false;

	/**
	 * Null until onServiceConnected, and reset on disconnect or dispose; query, purchase and
	 * consume calls use it directly, so they must follow a successful setup.
	 */
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;

	// 同一时间只能有一个异步操作
	boolean mAsyncInProgress = false;
	private String mAsyncOperation = "";

	/**
	 * Request code of the open purchase screen; handleActivityResult ignores results carrying any
	 * other code.
	 */
	private int mRequestCode;
	/**
	 * Non-null only while a purchase screen is open; cleared on its result or on dispose.
	 */
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener
	{
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public static class IabAsyncInProgressException extends Exception
	{
		public IabAsyncInProgressException(String message)
		{
			super(message);
		}
	}

	/**
	 * Only stores the key and context; nothing is bound until startSetup.
	 */
	public IabHelper(Context ctx, String base64PublicKey)
	{
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable)
	{
		mDebugLog = enable;
	}

	/**
	 * 绑定 Google Play 的购买服务并确认它支持应用内商品
	 */
	public void startSetup(final OnIabSetupFinishedListener listener)
	{
		// The listener is told on connection, or directly below when binding cannot even start.
		mServiceConn = new ServiceConnection()
		{
			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				// After a disconnect the service cannot be used until a reconnect runs
				// onServiceConnected again, which repeats the support check and calls the listener
				// again.
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service)
			{
				// A connection that completes after dispose is ignored, so the listener is not
				// called on a disposed helper.
				if (mDisposed) {
					return;
				}
				mService = IInAppBillingService.Stub.asInterface(service);
				IabResult result = checkBillingSupported();
				logDebug("Setup finished: " + result);
				listener.onIabSetupFinished(result);
			}
		};

		// The explicit package makes the bind intent target only the Play Store app, as Android
		// requires explicit service intents.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// bindService returns false when no matching service exists, for example on a device
		// without the Play Store; the listener then gets the unavailable code at once.
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
		}
	}

	/**
	 * Asks the service whether API version 3 supports inapp items for this package; any non-OK
	 * code from the service becomes the result's code.
	 */
	private IabResult checkBillingSupported()
	{
		if (mService == null) {
			return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.");
		}
		try {
			int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				return new IabResult(response, "Error checking for billing v3 support.");
			}
		} catch (RemoteException e) {
			return new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
		}
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.");
	}

	/**
	 * Throws rather than tearing down while an async operation runs; after it returns, queued
	 * AsyncOperation results are not delivered because their posted step checks mDisposed.
	 */
	public void dispose() throws IabAsyncInProgressException
	{
		if (mAsyncInProgress) {
			throw new IabAsyncInProgressException("Can't dispose because an async operation ("
					+ mAsyncOperation + ") is in progress.");
		}
		mDisposed = true;
		if (mServiceConn != null) {
			// mServiceConn is null when startSetup was never called.
			mContext.unbindService(mServiceConn);
		}
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	/**
	 * 查询尚未消耗的订单，querySkuDetails 为 true 时再查询 moreItemSkus 的商品信息。
	 * 只查询应用内商品，moreSubsSkus 不使用。
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus,
			List<String> moreSubsSkus, final QueryInventoryFinishedListener listener)
			throws IabAsyncInProgressException
	{
		// Created here and filled by the worker thread; the listener receives it even on failure,
		// when it may hold the purchases read before the error.
		final Inventory inv = new Inventory();
		// begin throws IabAsyncInProgressException on the calling thread if another operation
		// holds the flag, before any thread starts.
		new AsyncOperation()
		{
			@Override
			IabResult work()
			{
				return queryInventory(inv, querySkuDetails, moreItemSkus);
			}

			@Override
			void finish(IabResult result)
			{
				listener.onQueryInventoryFinished(result, inv);
			}
		}.begin("refresh inventory");
	}

	/**
	 * Owned purchases are loaded first. Product details are fetched only when requested and the
	 * list is non-empty, so a null or empty list still succeeds. Non-OK codes from either step
	 * become the result's code.
	 */
	private IabResult queryInventory(Inventory inv, boolean querySkuDetails, List<String> moreItemSkus)
	{
		try {
			int response = queryPurchases(inv);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				return new IabResult(response, "Error refreshing inventory (querying owned items).");
			}
			if (querySkuDetails && moreItemSkus != null && !moreItemSkus.isEmpty()) {
				response = querySkuDetails(inv, moreItemSkus);
				if (response != BILLING_RESPONSE_RESULT_OK) {
					return new IabResult(response, "Error refreshing inventory (querying prices of items).");
				}
			}
		} catch (RemoteException e) {
			return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
		} catch (JSONException e) {
			return new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
		}
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
	}

	/**
	 * Pages through owned inapp purchases. Each call passes the previous page's continuation
	 * token, starting from null, and the loop stops when the token is null or empty. A non-OK
	 * code, a missing list or one bad signature on any page aborts the whole query, with earlier
	 * purchases already in inv.
	 */
	private int queryPurchases(Inventory inv) throws RemoteException, JSONException
	{
		String continueToken = null;
		do {
			Bundle ownedItems = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP,
					continueToken);
			int response = ownedItems.getInt(RESPONSE_CODE);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				return response;
			}
			ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
			ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
			if (purchaseDataList == null || signatureList == null) {
				return IABHELPER_BAD_RESPONSE;
			}
			// The data and signature lists are paired by index.
			for (int i = 0; i < purchaseDataList.size(); i++) {
				if (!verifyPurchase(purchaseDataList.get(i), signatureList.get(i))) {
					return IABHELPER_VERIFICATION_FAILED;
				}
				// Inventory keys purchases by SKU, so a later purchase of the same SKU replaces an
				// earlier one.
				inv.addPurchase(new Purchase(purchaseDataList.get(i), signatureList.get(i)));
			}
			continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
		} while (!TextUtils.isEmpty(continueToken));
		return BILLING_RESPONSE_RESULT_OK;
	}

	/**
	 * Sends all SKUs in one request under ITEM_ID_LIST and stores each returned details entry in
	 * inv under its productId.
	 */
	private int querySkuDetails(Inventory inv, List<String> skus) throws RemoteException, JSONException
	{
		Bundle querySkus = new Bundle();
		querySkus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, new ArrayList<String>(skus));
		Bundle skuDetails = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, querySkus);
		int response = skuDetails.getInt(RESPONSE_CODE);
		if (response != BILLING_RESPONSE_RESULT_OK) {
			return response;
		}
		ArrayList<String> detailsList = skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
		if (detailsList == null) {
			return IABHELPER_BAD_RESPONSE;
		}
		for (String json : detailsList) {
			inv.addSkuDetails(new SkuDetails(json));
		}
		return BILLING_RESPONSE_RESULT_OK;
	}

	/**
	 * 打开 Google Play 的购买界面，结果由 handleActivityResult 交回
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
			String extraData) throws IabAsyncInProgressException
	{
		// Claims the async flag before calling the service; it stays set until
		// handleActivityResult runs, or is cleared below when the screen cannot be shown.
		flagStartAsync("launchPurchaseFlow");
		IabResult result;
		try {
			logDebug("Constructing buy intent for " + sku);
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku,
					ITEM_TYPE_INAPP, extraData);
			int response = buyIntentBundle.getInt(RESPONSE_CODE);
			if (response == BILLING_RESPONSE_RESULT_OK) {
				PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
				// Request code and listener are saved before the screen starts so that the
				// activity result can be matched to this purchase.
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				// The empty Intent and zero flags add nothing to the store's intent; the answer
				// returns through the activity's onActivityResult.
				act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
			result = new IabResult(response, "Unable to buy item");
		} catch (IntentSender.SendIntentException e) {
			result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
		} catch (RemoteException e) {
			result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
		}
		// Each path that does not open the screen releases the flag and reports the failure
		// synchronously with a null purchase.
		flagEndAsync();
		listener.onIabPurchaseFinished(result, null);
	}

	/**
	 * 购买界面的结果；不是本类发起的请求时返回 false
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A foreign request code, or no purchase pending, leaves the flag and the listener
		// untouched.
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before the call, so a repeated result with the same code is ignored.
		mPurchaseListener = null;
		flagEndAsync();

		IabResult result;
		Purchase purchase = null;
		// A missing RESPONSE_CODE extra, or no data at all, counts as OK here; the branches below
		// still treat null data as a bad response.
		int response = data == null ? BILLING_RESPONSE_RESULT_OK : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
		// Cancellation is checked first, so a canceled result with null data reports a user cancel
		// rather than bad data. For example, RESULT_OK with RESPONSE_CODE 1 also counts as a user
		// cancel.
		if (resultCode == Activity.RESULT_CANCELED || response == BILLING_RESPONSE_RESULT_USER_CANCELED) {
			result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
		} else if (resultCode != Activity.RESULT_OK) {
			// Only RESULT_OK reaches the data checks; any other result code is unknown.
			result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
		} else if (data == null) {
			result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result");
		} else if (response != BILLING_RESPONSE_RESULT_OK) {
			result = new IabResult(response, "Problem purchasing item.");
		} else {
			String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
			String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
			// Verification runs on the raw JSON string before parsing; a missing data or signature
			// extra fails it.
			if (!verifyPurchase(purchaseData, signature)) {
				result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
			} else {
				try {
					purchase = new Purchase(purchaseData, signature);
					result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
				}
			}
		}
		logDebug("Purchase finished: " + result);
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	/**
	 * 在 Google Play 上消耗一笔订单，之后可以再次购买
	 */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
			throws IabAsyncInProgressException
	{
		new AsyncOperation()
		{
			@Override
			IabResult work()
			{
				return consume(purchase);
			}

			@Override
			void finish(IabResult result)
			{
				listener.onConsumeFinished(purchase, result);
			}
		}.begin("consume");
	}

	private IabResult consume(Purchase purchase)
	{
		try {
			int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
			if (response != BILLING_RESPONSE_RESULT_OK) {
				return new IabResult(response, "Error consuming sku " + purchase.getSku());
			}
		} catch (RemoteException e) {
			return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming " + purchase.getSku());
		}
		logDebug("Successfully consumed sku: " + purchase.getSku());
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
	}

	/**
	 * Example: -1003 gives index 3, "-1003:Purchase signature verification failed"; 5 gives
	 * "5:Developer Error"; -1010 gives index 10, past the table, so it falls through to
	 * "-1010:Unknown", as do -999 to -1.
	 */
	public static String getResponseDesc(int code)
	{
		if (code <= -1000 && -1000 - code < HELPER_DESC.length) {
			return HELPER_DESC[-1000 - code];
		}
		if (code >= 0 && code < RESPONSE_DESC.length) {
			return RESPONSE_DESC[code];
		}
		return code + ":Unknown";
	}

	// 用公钥校验订单数据的签名
	private boolean verifyPurchase(String signedData, String signature)
	{
		// A null data or signature counts as invalid and is not passed to the verifier.
		if (signedData == null || signature == null) {
			return false;
		}
		try {
			// Malformed Base64 makes Base64.decode throw IllegalArgumentException, and a bad key
			// spec throws a GeneralSecurityException; both count as failed verification.
			byte[] keyBytes = Base64.decode(mSignatureBase64, Base64.DEFAULT);
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes)));
			// The signature covers the UTF-8 bytes of the JSON exactly as received, so the string
			// must not be reparsed or reformatted first.
			sig.update(signedData.getBytes(StandardCharsets.UTF_8));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			Log.e(TAG, "Signature verification failed: " + e);
			return false;
		}
	}

	/**
	 * Synchronized so that the check and the set happen as one step between the caller's thread
	 * and worker threads.
	 */
	private synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException
	{
		if (mAsyncInProgress) {
			throw new IabAsyncInProgressException("Can't start async operation (" + operation
					+ ") because another async operation (" + mAsyncOperation + ") is in progress.");
		}
		mAsyncOperation = operation;
		mAsyncInProgress = true;
		logDebug("Starting async operation: " + operation);
	}

	/**
	 * Public, so callers can release the flag themselves; it clears even when no operation was
	 * running.
	 */
	public synchronized void flagEndAsync()
	{
		logDebug("Ending async operation: " + mAsyncOperation);
		mAsyncOperation = "";
		mAsyncInProgress = false;
	}

	private void logDebug(String msg)
	{
		if (mDebugLog) {
			Log.d(TAG, msg);
		}
	}

	// 在后台线程执行 work()，结果在主线程交给 finish()
	private abstract class AsyncOperation extends Thread
	{
		/**
		 * Bound to the main looper, so finish always runs on the UI thread, whichever thread
		 * created the operation.
		 */
		private final Handler mHandler = new Handler(Looper.getMainLooper());

		abstract IabResult work();

		abstract void finish(IabResult result);

		/**
		 * The flag is claimed before the thread starts, so a rejected operation never runs work.
		 */
		void begin(String operation) throws IabAsyncInProgressException
		{
			flagStartAsync(operation);
			start();
		}

		@Override
		public void run()
		{
			// work runs on this background thread and may block on the service's binder calls.
			final IabResult result = work();
			// The flag is released before finish is posted, so a listener may start the next
			// operation from its callback.
			flagEndAsync();
			mHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Results that arrive after dispose are dropped without calling the listener.
					if (!mDisposed) {
						finish(result);
					}
				}
			});
		}
	}
}
