/*
 * Parses one purchase's JSON for the order id, product id and purchase token, and keeps the raw
 * JSON and the signature unchanged. optString turns a missing field into an empty string, so only
 * malformed JSON throws.
 */
package org.pg.ext.gp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google Play 返回的一笔订单：订单数据（JSON）和它的签名
 */
public class Purchase
{
	private String mOrderId;
	private String mSku;
	private String mToken;
	private String mOriginalJson;
	private String mSignature;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException
	{
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mOrderId = o.optString("orderId");
		mSku = o.optString("productId");
		mToken = o.optString("purchaseToken");
		// The raw string is kept because the signature covers these exact characters, not a
		// re-serialized form.
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
	}

	public String getOrderId()
	{
		return mOrderId;
	}

	public String getSku()
	{
		return mSku;
	}

	public String getToken()
	{
		return mToken;
	}

	public String getOriginalJson()
	{
		return mOriginalJson;
	}

	public String getSignature()
	{
		return mSignature;
	}
}
