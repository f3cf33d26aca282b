/*
 * Robolectric tests of the purchase flow as the game sees it. Each test sets up purchases against
 * a billing store and a local game server, buys or restores an item, then checks the callbacks the
 * game receives (recorded as strings), the waiting overlay, the alert text and what the store
 * still holds. Cases cover a paid purchase, a cancel, missing Google Play, a refused order, an
 * unreachable server, a leftover purchase handled at setup and a wrong public key.
 */
package org.pg.ext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.os.Looper;
import android.view.View;

import com.android.vending.billing.BillingStore;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pg.publish.PublishActivity;
import org.pg.publish.PublishHost;
import org.pg.stubs.GameServer;
import org.pg.stubs.ShadowPGExtUtil;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PGIAPTest
{
	/**
	 * Static list shared by the tests; a test that buys twice clears it between its checks.
	 */
	private static final List<String> CALLBACKS = ShadowPGExtUtil.sCallbacks;
	private PublishActivity mActivity;
	private GameServer mServer;

	@Before
	public void startServer() throws Exception
	{
		mServer = new GameServer();
		// Points the game's server URL at this test's local server, which checks orders.
		ShadowPGExtUtil.sServerUrl = mServer.url();
	}

	@After
	public void stopServer()
	{
		mServer.stop();
	}

	// the store stand-in answers unpaid; only here is it set to paid
	private static BillingStore payingStore() throws Exception
	{
		return new BillingStore(RuntimeEnvironment.getApplication())
		{
			@Override
			protected boolean paysFor(String sku)
			{
				return true;
			}
		};
	}

	private void setUpWith(BillingStore store, String publicKey) throws Exception
	{
		PublishHost.bindStore(store);
		mActivity = PublishHost.start();
		// setUpPurchase takes the public key and a comma-separated SKU list, and must report true.
		assertTrue(PublishHost.setUpPurchase(publicKey, "gem1,gem2"));
	}

	// buys gem1, brings the purchase screen's answer back, waits for what the game is told
	private void buyAndAnswer(BillingStore store) throws Exception
	{
		PGIAP.Buy("gem1");
		// The waiting overlay must be up while the purchase screen is open.
		assertTrue(waiting());
		PublishHost.answerPurchaseScreen(mActivity, store);
		assertTrue(PublishHost.waitFor(() -> !CALLBACKS.isEmpty()));
	}

	private boolean waiting()
	{
		ArrayList<View> found = new ArrayList<View>();
		// Finds the overlay by its text anywhere under the decor view.
		mActivity.getWindow().getDecorView().findViewsWithText(found, "請稍等", View.FIND_VIEWS_WITH_TEXT);
		return !found.isEmpty();
	}

	private void assertFailedWithAlert(String alert)
	{
		// A failure reports exactly one iapFail callback and an alert with the given text, and
		// takes the overlay down.
		assertEquals(List.of("iapFail()"), CALLBACKS);
		assertEquals(alert, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(waiting());
	}

	private static boolean storeHoldsNoPurchase(BillingStore store)
	{
		// Asks the store directly for the app's owned inapp purchases; an empty list shows that
		// the purchase was consumed.
		return store.getPurchases(3, "gp.xk.sg", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty();
	}

	@Test
	public void paidPurchaseIsCheckedByServerConsumedAndReported() throws Exception
	{
		BillingStore store = payingStore();
		setUpWith(store, store.publicKey());
		buyAndAnswer(store);
		// The order id is the store's first purchase; consumption is then checked in the store
		// itself.
		assertEquals(List.of("iapSuccess(gem1, GPA.0000-1)"), CALLBACKS);
		assertTrue(storeHoldsNoPurchase(store));
		assertFalse(waiting());
	}

	@Test
	public void unpaidAnswerIsTheUsersCancelAndTheEndUnbinds() throws Exception
	{
		BillingStore store = new BillingStore(RuntimeEnvironment.getApplication());
		setUpWith(store, store.publicKey());
		buyAndAnswer(store);
		// An unpaid answer from the purchase screen reaches the game as a cancel, not a failure.
		assertEquals(List.of("iapCancel()"), CALLBACKS);
		assertFalse(waiting());

		// the activity's end lets Google Play's service go
		new Instrumentation().callActivityOnDestroy(mActivity);
		// Exactly one connection, the billing one, is unbound by destroy.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
	}

	@Test
	public void withoutGooglePlayBuyFails()
	{
		// No store is bound here, so setup cannot reach Google Play and the later buy fails with
		// the setup-failure alert.
		mActivity = PublishHost.start();
		PGIAP.Setup("key", "gem1");
		// Idling the main looper runs the posted setup and purchase steps.
		shadowOf(Looper.getMainLooper()).idle();
		PGIAP.Buy("gem1");
		shadowOf(Looper.getMainLooper()).idle();
		assertFailedWithAlert("購買初始化失敗，請檢查是否有網絡權限或正常安裝了Google商店和服務。");
	}

	@Test
	public void refusedOrderFailsAndKeepsItsSkuFromBeingBoughtAgain() throws Exception
	{
		BillingStore store = payingStore();
		setUpWith(store, store.publicKey());
		// The server refuses orders with code 3, which then appears in the alert.
		mServer.refuse("3");
		buyAndAnswer(store);
		assertFailedWithAlert("購買失敗，服務器驗證訂單為非法訂單, 錯誤碼：3");

		CALLBACKS.clear();
		// The refused purchase stays unconsumed, so a second buy of the same SKU is refused before
		// any purchase screen opens.
		PGIAP.Buy("gem1");
		shadowOf(Looper.getMainLooper()).idle();
		assertFailedWithAlert("該商品尚有沒有通過驗證的訂單，請退出遊戲后重試");
	}

	@Test
	public void unreachableServerFails() throws Exception
	{
		BillingStore store = payingStore();
		setUpWith(store, store.publicKey());
		// Stopping the server before the buy makes the order check fail as a network error.
		mServer.stop();
		buyAndAnswer(store);
		assertFailedWithAlert("購買失敗，網絡鏈接錯誤");
	}

	@Test
	public void purchaseLeftUnconsumedIsCheckedAndConsumedDuringSetup() throws Exception
	{
		BillingStore store = payingStore();
		// A gem2 purchase is completed in the store before setup and left unconsumed.
		store.getBuyIntent(3, "gp.xk.sg", "gem2", "inapp", "");
		store.purchaseScreenResult();
		setUpWith(store, store.publicKey());
		// Setup alone, with no buy, must check, consume and report that purchase.
		assertTrue(PublishHost.waitFor(() -> !CALLBACKS.isEmpty()));
		assertEquals(List.of("iapSuccess(gem2, GPA.0000-1)"), CALLBACKS);
		assertTrue(storeHoldsNoPurchase(store));
	}

	@Test
	public void purchaseSignedWithAnotherKeyFails() throws Exception
	{
		BillingStore store = payingStore();
		// The key of a different store instance makes the signature check fail with helper code
		// -1003, shown through getResponseDesc.
		setUpWith(store, new BillingStore(RuntimeEnvironment.getApplication()).publicKey());
		buyAndAnswer(store);
		assertFailedWithAlert("購買失敗，錯誤碼：-1003:Purchase signature verification failed");
	}
}
