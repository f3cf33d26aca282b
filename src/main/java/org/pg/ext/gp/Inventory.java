/*
 * Holds query results keyed by SKU, one SkuDetails and one Purchase per SKU, with a later add
 * replacing an earlier one. Getters return null for an unknown SKU, and the package-private adders
 * are filled by IabHelper.
 */
package org.pg.ext.gp;

import java.util.HashMap;
import java.util.Map;

/**
 * 查询到的商品信息和尚未消耗的订单
 */
public class Inventory
{
	private Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	private Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public SkuDetails getSkuDetails(String sku)
	{
		return mSkuMap.get(sku);
	}

	public Purchase getPurchase(String sku)
	{
		return mPurchaseMap.get(sku);
	}

	void addSkuDetails(SkuDetails d)
	{
		mSkuMap.put(d.getSku(), d);
	}

	void addPurchase(Purchase p)
	{
		mPurchaseMap.put(p.getSku(), p);
	}
}
