/*
 * Runs AppActivity under Robolectric, with ShadowAppActivity recording its native callbacks, and
 * checks the GL view, the billing bind and unbind, the quit dialog and purchases. launch can
 * register a PayingStore as the Play Store's billing service before setup. After every step that
 * posts work, idle drains the main looper so the asserts see its effects.
 */
package com.bravelin.mdbl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;

import com.android.vending.billing.IInAppBillingService;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAppActivity.class)
public class AppActivityTest {

	// A store that sells whatever is asked, to the test alone.
	static class PayingStore extends IInAppBillingService.Stub {
		/**
		 * Holds the five arguments of the last getBuyIntent call as one string, so buy can compare
		 * them all at once.
		 */
		String asked;

		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			asked = Arrays.asList(apiVersion, packageName, sku, type, developerPayload).toString();
			Bundle bundle = new Bundle();
			// FLAG_IMMUTABLE is set because Android 12 and later reject a PendingIntent with
			// neither mutability flag.
			bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
			return bundle;
		}
	}

	final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void clear() {
		// told is static and shared, so each test must start from an empty record.
		ShadowAppActivity.told.clear();
	}

	AppActivity launch(PayingStore store) {
		if (store != null) {
			shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "Billing"), store);
		}
		AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
		idle();
		return activity;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void launchShowsTheGlViewAndBindsTheStore() {
		AppActivity activity = launch(null);
		ViewGroup content = activity.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof Cocos2dxGLSurfaceView);
		// A bind is started even when no store is registered, so only the intent is checked.
		Intent bind = shadowOf(app).getNextStartedService();
		assertEquals("com.android.vending.billing.InAppBillingService.BIND", bind.getAction());
		assertEquals("com.android.vending", bind.getPackage());
	}

	@Test
	public void quitDialogTellsTheGameOnlyOnYes() {
		launch(null);
		AppActivity.makeExit(7);
		idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Quit game?", shadowOf(dialog).getMessage());
		// The first dialog is closed with No, which must not reach callbackExit. The second is
		// answered with the neutral button, which acts as yes here, so told holds "exit 7" just
		// once.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AppActivity.makeExit(7);
		idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		assertEquals(Arrays.asList("exit 7"), ShadowAppActivity.told);
	}

	@Test
	public void buyWithNoStoreSaysSo() {
		AppActivity activity = launch(null);
		AppActivity.buyGiftBox(0);
		idle();
		// Even with no store, the pass is saved as begun before the toast reports the missing
		// service.
		assertEquals("begun", activity.getPreferences(0).getString(AppActivity.payPass, null));
		assertEquals("instance.mService== null", ShadowToast.getTextOfLatestToast());
	}

	String buy(PayingStore store, AppActivity activity, int id, int resultCode, String purchase) {
		AppActivity.buyGiftBox(id);
		idle();
		assertEquals(1001, shadowOf(activity).getLastIntentSenderRequest().requestCode);
		// The store must be asked with API 3, the package, the sku with the id, "inapp", and 1989
		// followed by two-digit month, day and 12-hour clock hour.
		assertEquals(Arrays.asList(3, "com.bravelin.mdbl", "eliminategame_csly_" + id, "inapp",
				"1989" + new SimpleDateFormat("MMddhh").format(new Date())).toString(), store.asked);
		activity.onActivityResult(1001, resultCode, new Intent().putExtra("INAPP_PURCHASE_DATA", purchase));
		return activity.getPreferences(0).getString(AppActivity.payPass, null);
	}

	@Test
	public void paidPurchaseIsCreditedToGiftBoxOrShop() {
		PayingStore store = new PayingStore();
		AppActivity activity = launch(store);
		String bought = "{\"productId\":\"x\"}";
		// Id 10 reaches the gift box and id 2 the shop. A purchase carrying a productId marks the
		// pass paid and reports 0.
		assertEquals("paid", buy(store, activity, 10, Activity.RESULT_OK, bought));
		assertEquals("paid", buy(store, activity, 2, Activity.RESULT_OK, bought));
		// Without a productId the pass stays begun and nothing is told, so told keeps two entries.
		assertEquals("begun", buy(store, activity, 2, Activity.RESULT_OK, "{}"));
		assertEquals(Arrays.asList("gift 0", "shop 0"), ShadowAppActivity.told);
	}

	@Test
	public void cancelledPurchaseTellsGiftBoxOrShop404() {
		PayingStore store = new PayingStore();
		AppActivity activity = launch(store);
		assertEquals("begun", buy(store, activity, 10, Activity.RESULT_CANCELED, null));
		assertEquals("begun", buy(store, activity, 2, Activity.RESULT_CANCELED, null));
		assertEquals(Arrays.asList("gift 404", "shop 404"), ShadowAppActivity.told);
	}

	@Test
	public void destroyUnbindsABoundStore() {
		AppActivity activity = launch(new PayingStore());
		activity.onDestroy();
		// Only the connection held in mServiceConn may be unbound, and only once.
		assertEquals(Arrays.asList(activity.mServiceConn), shadowOf(app).getUnboundServiceConnections());
	}
}
