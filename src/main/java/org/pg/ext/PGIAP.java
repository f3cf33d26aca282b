/*
 * Static front end that forwards in-app purchase calls to one Google Play helper. Init creates
 * that helper only when PGPublishLoader.mUseGP is set, and the other methods do nothing until it
 * exists. Call Init first, then Setup, then Buy, and route activity results and destruction
 * through here.
 */
package org.pg.ext;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.pg.ext.gp.PGGooglePlayIapHelpler;
import org.pg.publish.PGPublishLoader;

public class PGIAP
{
	/**
	 * Stays null when Google Play is not in use, which makes every forwarding call below a no-op.
	 */
	private static PGGooglePlayIapHelpler helpler = null;
	
	public static void Init(Activity context, Context appContext)
	{
		if (PGPublishLoader.mUseGP) {
			helpler = new PGGooglePlayIapHelpler(context,appContext);
		}
	}

	public static void Setup(String base64EncodedPublicKey,String productIDs)
	{
		if (helpler != null){
			helpler.Init(base64EncodedPublicKey,productIDs);
		}
	}
	
	public static void Buy(String productIdentifier)
	{
		if (helpler != null){
			helpler.buyProduct(productIdentifier);
		}
	}
	
	public static void onActivityResult(int requestCode, int resultCode,Intent data)
	{
		if (helpler != null){
			helpler.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	public static void onDestroy()
	{
		if (helpler != null){
			helpler.onDestroy();
		}
	}
}
