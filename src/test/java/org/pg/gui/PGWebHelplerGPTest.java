/*
 * Robolectric tests of the game's web view helper, driven through its static Invoke messages as
 * the game would call them, each followed by idling the main looper so the posted UI work runs.
 * The frame under the activity's content view holds the helper's views: an optional toolbar
 * LinearLayout first, then a LinearLayout wrapping the WebView, and a RelativeLayout progress
 * view. The tests check sizes and margins, load progress, the toolbar buttons, the back key,
 * downloads, a back query from another thread, visibility and background, removal, and scale
 * logging.
 */
package org.pg.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.List;
import java.util.concurrent.FutureTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pg.publish.PublishActivity;
import org.pg.publish.PublishHost;
import org.pg.stubs.ShadowPGExtUtil;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PGWebHelplerGPTest
{
	private static final String NOTICE = "https://example.com/notice.html";
	private static final String EVENT = "https://example.com/event.html";
	private PublishActivity mActivity;
	private FrameLayout mFrame;

	@Before
	public void start()
	{
		mActivity = PublishHost.start();
		// The first child of android.R.id.content is the engine's FrameLayout, the frame the
		// activity hands to the helper.
		mFrame = (FrameLayout) ((ViewGroup) mActivity.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	// the frame's child of the given type (the web view's layout, the toolbar, the progress view)
	private <T extends View> T child(Class<T> type, int index)
	{
		// index-- == 0 counts only matching children: with index 1 the first LinearLayout brings
		// it down to 0 and the second one is returned; null when there are too few.
		for (int i = 0; i < mFrame.getChildCount(); i++) {
			if (type.isInstance(mFrame.getChildAt(i)) && index-- == 0) {
				return type.cast(mFrame.getChildAt(i));
			}
		}
		return null;
	}

	/**
	 * Creates the view, sizes it to 320 by 240 and runs the posted work before reaching into the
	 * layout.
	 */
	private WebView create(boolean bulletinMode, boolean toolbar)
	{
		PGWebHelplerGP.InvokeCreateWebViewMessage(bulletinMode, toolbar);
		PGWebHelplerGP.InvokeSetSizeMessage(320, 240);
		idle();
		// the toolbar goes into the frame before the web view's layout
		return (WebView) child(LinearLayout.class, toolbar ? 1 : 0).getChildAt(0);
	}

	// the game asks from its own thread and waits while the main looper answers
	private static boolean canGoBackAskedFromAnotherThread() throws Exception
	{
		// waitFor polls until the task is done; get then returns the answer or rethrows the
		// query's exception.
		FutureTask<Boolean> query = new FutureTask<Boolean>(PGWebHelplerGP::InvokeCanGoBackMessage);
		new Thread(query).start();
		assertTrue(PublishHost.waitFor(query::isDone));
		return query.get();
	}

	private static String lastLog()
	{
		// Last message logged under PGEngine, the tag PGFoundationDefine uses.
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("PGEngine");
		return logs.get(logs.size() - 1).msg;
	}

	@Test
	public void bulletinModeShowsThePageWhereAskedWithProgressUntilLoaded()
	{
		WebView web = create(true, false);
		PGWebHelplerGP.InvokeSetPositionMessage(10, 20);
		PGWebHelplerGP.InvokeJumpToUrlMessage(NOTICE);
		idle();
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) web.getLayoutParams();
		// Size and position arrive as the width, height, left margin and top margin of the web
		// view's layout params.
		assertEquals(List.of(320, 240, 10, 20), List.of(params.width, params.height, params.leftMargin, params.topMargin));
		assertEquals(NOTICE, shadowOf(web).getLastLoadedUrl());

		RelativeLayout progress = child(RelativeLayout.class, 0);
		// Progress stays visible while loading, still at 60, and is gone only at 100.
		assertEquals(View.VISIBLE, progress.getVisibility());
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 60);
		idle();
		assertEquals(View.VISIBLE, progress.getVisibility());
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
		idle();
		assertEquals(View.GONE, progress.getVisibility());
	}

	@Test
	public void browserModeToolbarBackKeyAndDownloadNavigate()
	{
		WebView web = create(false, true);
		ShadowWebView shadow = shadowOf(web);
		// three pages visited
		shadow.pushEntryToHistory(NOTICE);
		shadow.pushEntryToHistory(EVENT);
		shadow.pushEntryToHistory(NOTICE);
		LinearLayout toolbar = child(LinearLayout.class, 0);
		// Four buttons, each with a state-list background; the clicks below use them as back,
		// forward, reload and exit, in that order.
		assertEquals(4, toolbar.getChildCount());
		for (int i = 0; i < 4; i++) {
			assertTrue(((Button) toolbar.getChildAt(i)).getBackground() instanceof StateListDrawable);
		}

		toolbar.getChildAt(0).performClick();
		assertEquals(1, shadow.getGoBackInvocations());
		toolbar.getChildAt(1).performClick();
		assertEquals(1, shadow.getGoForwardInvocations());
		toolbar.getChildAt(2).performClick();
		assertEquals(1, shadow.getReloadInvocations());
		// the back key, as the focused page gets it (Robolectric's WebView takes no size, so no focus)
		View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.getField(web, "mListenerInfo"), "mOnKeyListener");
		// The key listener consumes the back key and goes back once more.
		assertTrue(keys.onKey(web, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(2, shadow.getGoBackInvocations());
		// The game's go-back message is a third path to goBack.
		PGWebHelplerGP.InvokeGoBackMessage();
		idle();
		assertEquals(3, shadow.getGoBackInvocations());

		toolbar.getChildAt(3).performClick();
		// The exit button tells the game through nativeWebExit.
		assertEquals(List.of("nativeWebExit()"), ShadowPGExtUtil.sCallbacks);

		// A download opens an app chooser wrapping an intent whose data is the download URL.
		shadow.getDownloadListener().onDownloadStart(EVENT, "", "", "text/html", 0);
		Intent chooser = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(Uri.parse(EVENT), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData());
	}

	@Test
	public void canGoBackIsAnsweredToAnotherThread() throws Exception
	{
		ShadowWebView shadow = shadowOf(create(true, false));
		shadow.pushEntryToHistory(NOTICE);
		shadow.pushEntryToHistory(EVENT);
		// Two history entries make canGoBack true.
		assertTrue(canGoBackAskedFromAnotherThread());
	}

	@Test
	public void toolbarHeightComesOffTheWebViewOnce()
	{
		PGWebHelplerGP.InvokeCreateWebViewMessage(false, true);
		idle();
		WebView web = (WebView) child(LinearLayout.class, 1).getChildAt(0);
		// Before any size is set, the web view's height stays WRAP_CONTENT.
		assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, web.getLayoutParams().height);
		// Toolbar height is 40 dp, converted to pixels by the helper's dip2px.
		int toolbar = PGWebHelplerGP.dip2px(mActivity, 40);
		PGWebHelplerGP.InvokeSetSizeMessage(320, 240);
		idle();
		// Example: a 240-pixel request leaves 240 minus the toolbar for the page, and a later 300
		// gives 300 minus the toolbar, taken off once rather than twice.
		assertEquals(240 - toolbar, web.getLayoutParams().height);
		PGWebHelplerGP.InvokeSetSizeHtmlWidthMessage(400, 300, 800);
		idle();
		assertEquals(300 - toolbar, web.getLayoutParams().height);
	}

	@Test
	public void visibleBackgroundAndRemove() throws Exception
	{
		WebView web = create(false, true);
		LinearLayout toolbar = child(LinearLayout.class, 0);
		PGWebHelplerGP.InvokeSetVisibleMessage(false);
		PGWebHelplerGP.InvokeSetBackgroundMessage(true);
		idle();
		assertEquals(View.INVISIBLE, web.getVisibility());
		// Hiding affects the toolbar and the page together; a true background gives white.
		assertEquals(View.INVISIBLE, toolbar.getVisibility());
		assertEquals(Color.WHITE, shadowOf(web).getBackgroundColor());

		PGWebHelplerGP.InvokeRemoveWebViewMessage();
		idle();
		// Removal takes every helper view out of the frame.
		assertEquals(0, mFrame.getChildCount());

		// the game's later calls find no web view: nothing crashes and the back query is answered
		PGWebHelplerGP.InvokeSetScaleMessage(150);
		PGWebHelplerGP.InvokeGoBackMessage();
		PGWebHelplerGP.InvokeSetBackgroundMessage(false);
		idle();
		// With no web view, the query from another thread still gets false instead of blocking.
		assertFalse(canGoBackAskedFromAnotherThread());
	}

	@Test
	public void scaleOnlyGrowsAndHtmlWidthSetsIt()
	{
		WebView web = create(true, false);
		PGWebHelplerGP.InvokeSetScaleMessage(150);
		PGWebHelplerGP.InvokeSetScaleMessage(120);
		idle();
		// Scale only grows: asking for 120 after 150 is logged, but the scale stays 150.
		assertEquals("SetScale 120.0, scale 150.0", lastLog());

		PGWebHelplerGP.InvokeSetSizeHtmlWidthMessage(400, 300, 800);
		idle();
		// A 400-pixel view over an 800-pixel-wide page gives 400 / 800 × 100 = 50, applied even
		// though it shrinks the scale, while the width stays 400.
		assertEquals("SetScale 50.0, scale 50.0", lastLog());
		assertEquals(400, web.getLayoutParams().width);
	}
}
