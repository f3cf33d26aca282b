package org.pg.publish;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.android.vending.billing.BillingStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pg.ext.PGIAP;
import org.pg.gui.PGWebHelplerGP;
import org.pg.stubs.GameServer;
import org.pg.stubs.ShadowPGExtUtil;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app as Android would and makes the calls that the native game makes; prints what
 * came back. Run with: mvn test -Dtest=PublishExample
 */
@RunWith(RobolectricTestRunner.class)
public class PublishExample
{
	@Test
	public void run() throws Exception
	{
		// the host: Google Play's billing service and the game's server
		BillingStore store = PublishHost.bindStore(new BillingStore(RuntimeEnvironment.getApplication()));
		GameServer server = new GameServer();
		ShadowPGExtUtil.sServerUrl = server.url();
		PublishActivity activity = PublishHost.start();

		// the game: purchase set-up and a purchase, which the stand-in store answers unpaid
		PublishHost.setUpPurchase(PGPublishLoader.GetPublicKey(), "gem1,gem2");
		PGIAP.Buy("gem1");
		PublishHost.answerPurchaseScreen(activity, store);

		// the game: an in-game browser with its toolbar
		PGWebHelplerGP.InvokeCreateWebViewMessage(false, true);
		PGWebHelplerGP.InvokeSetSizeMessage(320, 400);
		PGWebHelplerGP.InvokeJumpToUrlMessage("https://example.com/notice.html");
		shadowOf(Looper.getMainLooper()).idle();
		server.stop();

		for (ShadowLog.LogItem log : ShadowLog.getLogs()) {
			if (log.tag.equals("PGEngine") || log.tag.equals("IabHelper")) {
				System.out.println("log     " + log.tag + ": " + log.msg);
			}
		}
		System.out.println("game    " + ShadowPGExtUtil.sCallbacks);
		ViewGroup frame = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		ViewGroup toolbar = (ViewGroup) frame.getChildAt(0);
		WebView web = (WebView) ((ViewGroup) frame.getChildAt(1)).getChildAt(0);
		System.out.println("web     " + shadowOf(web).getLastLoadedUrl());
		for (int i = 0; i < toolbar.getChildCount(); i++) {
			int id = shadowOf(toolbar.getChildAt(i).getBackground()).getCreatedFromResId();
			System.out.println("toolbar " + activity.getResources().getResourceEntryName(id));
		}
	}
}
