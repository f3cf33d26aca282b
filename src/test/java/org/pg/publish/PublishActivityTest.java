/*
 * Starts PublishActivity under Robolectric with the loader's static fields preset, then checks
 * what start-up leaves behind: the loaded configuration, the engine's loaded flag and static
 * context, a purchase module that answers a Buy, and a WebView placed in the activity's frame.
 */
package org.pg.publish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pg.ext.PGIAP;
import org.pg.gui.PGWebHelplerGP;
import org.pg.stubs.ShadowPGExtUtil;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PublishActivityTest
{
	@Test
	public void startLoadsConfigurationThenStartsPurchaseAndWebHelper() throws Exception
	{
		// Each preset differs from the value asserted after start, so a passing assertion shows
		// start-up replaced it.
		PGPublishLoader.mAppTitle = "PGEngine";
		PGPublishLoader.mUseGP = false;
		PGPublishLoader.mPkgID = 1;
		PGPublishLoader.mObbSize = 0;

		PublishActivity activity = PublishHost.start();

		assertEquals("三國", PGPublishLoader.GetAppTitle());
		assertTrue(PGPublishLoader.GetUsePG());
		assertEquals(7, PGPublishLoader.GetPkgID());
		assertEquals(52428800, PGPublishLoader.GetObbSize());
		assertTrue(PGPublishLoader.loadConfiguration(activity));
		assertTrue(PGPublishLoader.GetUseCompress() && PGPublishLoader.GetUseSDK());
		assertEquals(List.of("PGIAP", "GP"), List.of(PGPublishLoader.GetPlugins(), PGPublishLoader.GetOperator()));
		assertTrue(Cocos2dxActivity.onSoLoadedCalled);
		assertEquals(activity, PublishActivity.getContext());

		// purchase was initialised: a Buy before Setup reaches the game as a failure
		PGIAP.Buy("gem1");
		assertEquals(List.of("iapFail()"), ShadowPGExtUtil.sCallbacks);

		// the web helper works in this activity's frame
		PGWebHelplerGP.InvokeCreateWebViewMessage(true, false);
		PGWebHelplerGP.InvokeSetSizeMessage(320, 240);
		// Runs the work queued on the main looper, so whatever the two web-helper calls posted
		// there has run before the views are read.
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup content = activity.findViewById(android.R.id.content);
		// Content holds the engine's frame layout, and the helper's layout inside it holds the
		// WebView as its first child.
		ViewGroup frame = (ViewGroup) content.getChildAt(0);
		ViewGroup layout = (ViewGroup) frame.getChildAt(0);
		assertTrue(layout.getChildAt(0) instanceof WebView);
	}
}
