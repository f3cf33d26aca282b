/*
 * Logging helpers under the shared PGEngine tag: debug messages are written only when the build's
 * DEBUG flag is set, and error messages always.
 */
package org.pg.foundation;

import android.util.Log;

import gp.xk.sg.BuildConfig;

public class PGFoundationDefine
{
	public static final String TAG = "PGEngine";

	// 调试日志，只在调试包中输出
	public static void LogD(String msg)
	{
		if (BuildConfig.DEBUG) {
			Log.d(TAG, msg);
		}
	}

	public static void LogE(String msg)
	{
		Log.e(TAG, msg);
	}
}
