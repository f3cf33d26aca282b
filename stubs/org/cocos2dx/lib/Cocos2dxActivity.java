/*
 * Stand-in for the Cocos2d-x engine's activity (org.cocos2dx.lib.Cocos2dxActivity). There is no
 * engine, native library or GL renderer here: it keeps only what the project's code uses, the
 * static context, the "loaded" flag, the FrameLayout the game view sits in and runOnGLThread.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class Cocos2dxActivity extends Activity
{
	// 引擎启动完成后为 true
	public static boolean onSoLoadedCalled = false;

	private static Context sContext = null;

	// 游戏视图所在的布局
	protected FrameLayout mFrameLayout = null;

	public static Context getContext()
	{
		return sContext;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		sContext = this;
		mFrameLayout = new FrameLayout(this);
		setContentView(mFrameLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		onSoLoadedCalled = true;
	}

	// 没有渲染线程：任务在调用者的线程上执行
	public void runOnGLThread(Runnable runnable)
	{
		runnable.run();
	}
}
