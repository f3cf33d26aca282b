/*
 * Bridges the game and the platform. Native methods fetch game values, such as area, channel, role
 * name and server URL, and report purchase outcomes back to the game. The Java methods answer
 * device and app queries from the running activity's context, the default locale and the publish
 * loader.
 */
package org.pg.ext;

import android.content.Context;
import android.provider.Settings;

import java.util.Locale;

import org.pg.publish.PGPublishLoader;
import org.pg.publish.PublishActivity;

/**
 * 游戏与平台之间的数据和回调
 */
public class PGExtUtil
{
	// 游戏提供的数据（JNI）
	public static native int getAreaID();
	public static native int getChannelID();
	public static native int getOprID();
	public static native int getPlatformID();
	public static native String getRoleName();
	public static native String getHttpSecret();
	public static native String getIndServerUrl();

	// 通知游戏购买结果（JNI）
	public static native void iapSuccess(String productID, String orderID);
	public static native void iapFail(String msg);
	public static native void iapCancel(String msg);

	public static String getBundleID()
	{
		return PublishActivity.getContext().getPackageName();
	}

	public static String getDeviceID()
	{
		Context context = PublishActivity.getContext();
		// ANDROID_ID is read from the secure settings through the context's content resolver, so
		// PublishActivity.getContext() must return a live context here.
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String getCountryCode()
	{
		// Country of the JVM default locale, which is an empty string when that locale has no
		// country.
		return Locale.getDefault().getCountry();
	}

	public static String getVersion()
	{
		return PGPublishLoader.GetAppVersion();
	}
}
