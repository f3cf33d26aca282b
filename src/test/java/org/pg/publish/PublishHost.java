package org.pg.publish;

import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.ComponentName;
import android.os.Looper;

import com.android.vending.billing.BillingStore;

import java.util.function.BooleanSupplier;

import org.pg.ext.PGIAP;
import org.pg.ext.gp.PGGooglePlayIapHelpler;
import org.pg.stubs.ShadowPGExtUtil;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/**
 * The host's part in tests and the example: Android starting PublishActivity, Google Play's
 * service bound to the store stand-in, the purchase screen's answer, and waiting for the answers.
 */
public final class PublishHost
{
	public static PublishActivity start()
	{
		// a new process: no callbacks yet, no product IDs from an earlier Setup
		ShadowPGExtUtil.sCallbacks.clear();
		PGGooglePlayIapHelpler.productID_Array.clear();
		return Robolectric.buildActivity(PublishActivity.class).setup().get();
	}

	public static <T extends BillingStore> T bindStore(T store)
	{
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), store);
		return store;
	}

	// the game's purchase Setup; returns once the inventory query has answered
	public static boolean setUpPurchase(String publicKey, String productIDs) throws InterruptedException
	{
		PGIAP.Setup(publicKey, productIDs);
		return waitFor(() -> ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("检索购买信息")));
	}

	// the store's purchase screen answers the last purchase flow that the activity started
	public static void answerPurchaseScreen(PublishActivity activity, BillingStore store) throws Exception
	{
		ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
		Instrumentation.ActivityResult answer = store.purchaseScreenResult();
		shadowOf(activity).callOnActivityResult(request.requestCode, answer.getResultCode(), answer.getResultData());
	}

	// runs the main looper until done holds (background threads and HTTP answers post to it)
	public static boolean waitFor(BooleanSupplier done) throws InterruptedException
	{
		for (int i = 0; i < 800 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		shadowOf(Looper.getMainLooper()).idle();
		return done.getAsBoolean();
	}
}
