/*
 * Stand-in for the game's native library, PGExtUtil's side: a Robolectric shadow of its native
 * methods. It answers the game's values (whoever starts the server stand-in sets sServerUrl) and
 * records and logs the callbacks that reach the game.
 */
package org.pg.stubs;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.pg.ext.PGExtUtil;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PGExtUtil.class)
public class ShadowPGExtUtil
{
	public static volatile String sServerUrl = "";
	// 游戏收到的回调，按顺序
	public static final List<String> sCallbacks = Collections.synchronizedList(new ArrayList<String>());

	static void record(String call)
	{
		Log.i("PGEngine", "game <- " + call);
		sCallbacks.add(call);
	}

	@Implementation
	protected static int getAreaID()
	{
		return 1;
	}

	@Implementation
	protected static int getChannelID()
	{
		return 1;
	}

	@Implementation
	protected static int getOprID()
	{
		return 0;
	}

	@Implementation
	protected static int getPlatformID()
	{
		return 2;
	}

	@Implementation
	protected static String getRoleName()
	{
		return "玩家";
	}

	@Implementation
	protected static String getHttpSecret()
	{
		return "secret";
	}

	@Implementation
	protected static String getIndServerUrl()
	{
		return sServerUrl;
	}

	@Implementation
	protected static void iapSuccess(String productID, String orderID)
	{
		record("iapSuccess(" + productID + ", " + orderID + ")");
	}

	@Implementation
	protected static void iapFail(String msg)
	{
		record("iapFail(" + msg + ")");
	}

	@Implementation
	protected static void iapCancel(String msg)
	{
		record("iapCancel(" + msg + ")");
	}
}
