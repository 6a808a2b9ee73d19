/*
 * Tests of Moteur in Google Play mode, run against the billing helper in stubs. sbuyFeature starts
 * a purchase activity that Robolectric records. storeAnswers then returns a result holding the
 * INAPP_PURCHASE_DATA JSON, and ownership is checked with sisPurchased. The cases cover a purchase
 * that survives a restart, a cancelled purchase, a foreign payload, the full-version mode and
 * restore.
 */
package org.welvitia.moteur;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayTest {

	// The store's purchase screen answers the purchase flow that sbuyFeature started
	private static void storeAnswers(Moteur moteur, int resultCode, String sku, String payload) throws Exception {
		ShadowActivity activity = shadowOf(moteur);
		// This takes the intent that sbuyFeature's purchase flow started, so each call must follow
		// a purchase and uses up one started intent. For example, "gold" with the payload yields
		// {"productId":"gold","developerPayload":...}.
		Intent purchaseScreen = activity.getNextStartedActivityForResult().intent;
		Intent data = new Intent().putExtra("INAPP_PURCHASE_DATA",
				new JSONObject().put("productId", sku).put("developerPayload", payload).toString());
		activity.receiveResult(purchaseScreen, resultCode, data);
	}

	@Test
	public void boughtFeatureIsOwnedAndSavedAcrossARestart() throws Exception {
		ActivityController<Moteur> first = Harness.start("PAIEMENT_GOOGLEPLAY");
		// Startup already tells the game updateBilling (see StartTest), so the log is cleared to
		// make the check below see only the purchase.
		ShadowLog.clear();
		Moteur.sbuyFeature("gold");
		storeAnswers(first.get(), Activity.RESULT_OK, "gold", first.get().getPayLoad());
		assertTrue(Moteur.sisPurchased("gold"));
		assertTrue(Harness.gameWasTold("updateBilling"));

		// A second activity is started without clearing anything, so "gold" being owned here shows
		// the purchase was saved.
		ActivityController<Moteur> second = Harness.start("PAIEMENT_GOOGLEPLAY");
		assertTrue(Moteur.sisPurchased("gold"));
		first.destroy();
		second.destroy();
	}

	@Test
	public void cancelledOrForeignPurchaseStaysUnpaid() throws Exception {
		ActivityController<Moteur> controller = Harness.start("PAIEMENT_GOOGLEPLAY");
		Moteur.sbuyFeature("gold");
		storeAnswers(controller.get(), Activity.RESULT_CANCELED, "gold", controller.get().getPayLoad());
		Moteur.sbuyFeature("gold");
		// The result is OK, but the payload differs from getPayLoad, so the purchase is expected
		// to be rejected.
		storeAnswers(controller.get(), Activity.RESULT_OK, "gold", "another.app1");
		assertFalse(Moteur.sisPurchased("gold"));
		controller.destroy();
	}

	@Test
	public void onlyFullVersionOwnsEverySku() throws Exception {
		ActivityController<Moteur> store = Harness.start("PAIEMENT_GOOGLEPLAY");
		assertFalse(Moteur.sisPurchased("gold"));
		store.destroy();
		// In full-version mode every sku counts as owned with no purchase at all.
		ActivityController<Moteur> full = Harness.start("PAIEMENT_FULLVERSION");
		assertTrue(Moteur.sisPurchased("gold"));
		full.destroy();
	}

	@Test
	public void restoreBringsBackWhatTheStoreOwns() throws Exception {
		ActivityController<Moteur> controller = Harness.start("PAIEMENT_GOOGLEPLAY");
		Moteur moteur = controller.get();
		Moteur.sbuyFeature("gold");
		storeAnswers(moteur, Activity.RESULT_OK, "gold", moteur.getPayLoad());
		// mOwned is cleared and saved so that only the restore can bring "gold" back. The stub
		// inventory still holds "gold" because its handleActivityResult added it.
		moteur.mOwned.clear();
		moteur.saveData();

		Moteur.sRestoreTransactions();
		// The stub's queryInventoryAsync posts to the main looper, so the inventory answer arrives
		// only when the looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
		moteur.loadData();
		assertTrue(Moteur.sisPurchased("gold"));
		controller.destroy();
	}
}
