/*
 * Stand-in for Google Play's billing service: an in-memory store behind IInAppBillingService. It
 * signs purchase data (SHA1withRSA) with a key pair it makes at run time; publicKey() is the key
 * an app checks them with. It answers unpaid: its purchase screen comes back as the user's cancel.
 * The host hands it to bindService and brings purchaseScreenResult() back to onActivityResult.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingStore extends IInAppBillingService.Stub
{
	private static final int RESULT_OK = 0;
	private static final int RESULT_USER_CANCELED = 1;
	private static final int RESULT_BILLING_UNAVAILABLE = 3;
	private static final int RESULT_ITEM_ALREADY_OWNED = 7;
	private static final int RESULT_ITEM_NOT_OWNED = 8;

	private final Context mContext;
	private final KeyPair mKeys;
	private int mOrderCount = 0;
	// 未消耗的订单：purchaseToken -> {订单数据, 签名, 商品}
	private final Map<String, String[]> mOwned = new LinkedHashMap<String, String[]>();
	// 正在打开的购买界面
	private String mPendingSku = null;
	private String mPendingPayload = null;

	public BillingStore(Context context) throws GeneralSecurityException
	{
		mContext = context;
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		mKeys = generator.generateKeyPair();
	}

	public String publicKey()
	{
		return Base64.encodeToString(mKeys.getPublic().getEncoded(), Base64.NO_WRAP);
	}

	// 用户是否付款：这里永远不付款
	protected boolean paysFor(String sku)
	{
		return false;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type)
	{
		// Only in-app items count as supported here; Google Play also answers RESULT_OK for
		// subscriptions ("subs") where the device supports them.
		return apiVersion >= 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
	{
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			// Each detail here holds only productId and type, while Google Play's entries also
			// carry price, title and description.
			details.add("{\"productId\":" + JSONObject.quote(sku) + ",\"type\":\"inapp\"}");
		}
		Bundle bundle = response(RESULT_OK);
		bundle.putStringArrayList("DETAILS_LIST", details);
		return bundle;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
			String developerPayload)
	{
		for (String[] owned : mOwned.values()) {
			if (owned[2].equals(sku)) {
				return response(RESULT_ITEM_ALREADY_OWNED);
			}
		}
		mPendingSku = sku;
		mPendingPayload = developerPayload;
		Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
		Bundle bundle = response(RESULT_OK);
		bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, screen, PendingIntent.FLAG_IMMUTABLE));
		return bundle;
	}

	/**
	 * 最后打开的购买界面的结果；没有付款时是用户取消
	 */
	public synchronized Instrumentation.ActivityResult purchaseScreenResult() throws GeneralSecurityException, JSONException
	{
		String sku = mPendingSku;
		mPendingSku = null;
		if (sku == null || !paysFor(sku)) {
			return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED,
					new Intent().putExtra("RESPONSE_CODE", RESULT_USER_CANCELED));
		}
		String token = UUID.randomUUID().toString();
		String data = new JSONObject()
				.put("orderId", "GPA.0000-" + (++mOrderCount))
				.put("packageName", mContext.getPackageName())
				.put("productId", sku)
				.put("purchaseTime", System.currentTimeMillis())
				.put("purchaseState", 0)
				.put("developerPayload", mPendingPayload)
				.put("purchaseToken", token)
				.toString();
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(mKeys.getPrivate());
		signer.update(data.getBytes(StandardCharsets.UTF_8));
		String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
		mOwned.put(token, new String[] { data, signature, sku });
		return new Instrumentation.ActivityResult(Activity.RESULT_OK, new Intent()
				.putExtra("RESPONSE_CODE", RESULT_OK)
				.putExtra("INAPP_PURCHASE_DATA", data)
				.putExtra("INAPP_DATA_SIGNATURE", signature));
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
	{
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		// The whole owned list comes back in one bundle, whatever type and continuationToken are
		// passed. Google Play also returns INAPP_PURCHASE_ITEM_LIST and can split long lists with
		// a continuation token.
		for (String[] owned : mOwned.values()) {
			data.add(owned[0]);
			signatures.add(owned[1]);
		}
		Bundle bundle = response(RESULT_OK);
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return bundle;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken)
	{
		return mOwned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
	}

	private static Bundle response(int code)
	{
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", code);
		return bundle;
	}
}
