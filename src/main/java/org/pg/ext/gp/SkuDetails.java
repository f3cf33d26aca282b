/*
 * Reads only productId from one product-details JSON entry; a missing field yields an empty string
 * and malformed JSON throws JSONException.
 */
package org.pg.ext.gp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google Play 上一个商品的信息
 */
public class SkuDetails
{
	private String mSku;

	public SkuDetails(String jsonSkuDetails) throws JSONException
	{
		mSku = new JSONObject(jsonSkuDetails).optString("productId");
	}

	public String getSku()
	{
		return mSku;
	}
}
