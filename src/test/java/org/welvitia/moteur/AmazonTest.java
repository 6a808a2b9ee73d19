/*
 * Robolectric tests that run Moteur in the Amazon payment mode and call its Appstore listener
 * methods directly. Each response is built with the SDK's internal builders, and ownership is read
 * back through the static sisPurchased or through private fields via Harness. Purchase answers are
 * tied to a request by looking up the request id that Moteur stored in requestPending. Each test
 * starts its own activity and destroys it at the end.
 */
package org.welvitia.moteur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.amazon.device.iap.internal.model.PurchaseResponseBuilder;
import com.amazon.device.iap.internal.model.PurchaseUpdatesResponseBuilder;
import com.amazon.device.iap.internal.model.ReceiptBuilder;
import com.amazon.device.iap.internal.model.UserDataBuilder;
import com.amazon.device.iap.internal.model.UserDataResponseBuilder;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AmazonTest {

	/**
	 * Every response carries marketplace FR, so the resume test can check that both the user id
	 * and the marketplace are copied from a successful answer.
	 */
	private static UserData user(String id) {
		return new UserDataBuilder().setUserId(id).setMarketplace("FR").build();
	}

	/**
	 * The receipt id is built from the sku, so "gold" gives "r-gold". A null cancelDate makes an
	 * active receipt; a non-null one makes a cancelled receipt, which the restore test expects to
	 * be dropped.
	 */
	private static Receipt receipt(String sku, Date cancelDate) {
		return new ReceiptBuilder().setReceiptId("r-" + sku).setSku(sku).setProductType(ProductType.ENTITLED)
				.setPurchaseDate(new Date()).setCancelDate(cancelDate).build();
	}

	// The Appstore's answer to the purchase of sku that Moteur asked for, or to a request it never sent
	private static void appstoreAnswers(Moteur moteur, String sku, PurchaseResponse.RequestStatus status) throws Exception {
		// This fallback id stays in use when no pending entry maps to the sku. The response then
		// names a request Moteur never made, as with "silver" in
		// failedOrUnaskedPurchaseStaysUnpaid.
		String requestId = "never-sent";
		// The map is read as request id to sku, as the casts and the equals on the value show. If
		// several pending requests share the sku, the last one iterated wins.
		for (Map.Entry<?, ?> pending : ((Map<?, ?>) Harness.field(moteur, "requestPending")).entrySet()) {
			if (pending.getValue().equals(sku)) {
				requestId = (String) pending.getKey();
			}
		}
		moteur.onPurchaseResponse(new PurchaseResponseBuilder().setRequestId(RequestId.fromString(requestId))
				.setRequestStatus(status).setUserData(user("u1")).setReceipt(receipt(sku, null)).build());
	}

	@Test
	public void purchaseAnsweredForItsRequestIsOwned() throws Exception {
		ActivityController<Moteur> controller = Harness.start("PAIEMENT_AMAZON");
		// appstoreAnswers can only find the real request id if sbuyFeature has put it in
		// requestPending before the answer is built.
		Moteur.sbuyFeature("gold");
		appstoreAnswers(controller.get(), "gold", PurchaseResponse.RequestStatus.SUCCESSFUL);
		Moteur.sbuyFeature("silver");
		// ALREADY_PURCHASED is expected to grant the sku just as SUCCESSFUL does.
		appstoreAnswers(controller.get(), "silver", PurchaseResponse.RequestStatus.ALREADY_PURCHASED);
		assertTrue(Moteur.sisPurchased("gold"));
		assertTrue(Moteur.sisPurchased("silver"));
		controller.destroy();
	}

	@Test
	public void failedOrUnaskedPurchaseStaysUnpaid() throws Exception {
		ActivityController<Moteur> controller = Harness.start("PAIEMENT_AMAZON");
		Moteur.sbuyFeature("gold");
		appstoreAnswers(controller.get(), "gold", PurchaseResponse.RequestStatus.FAILED);
		// "silver" was never bought, so this SUCCESSFUL answer carries the "never-sent" id and
		// must not grant it.
		appstoreAnswers(controller.get(), "silver", PurchaseResponse.RequestStatus.SUCCESSFUL);
		assertFalse(Moteur.sisPurchased("gold"));
		assertFalse(Moteur.sisPurchased("silver"));
		controller.destroy();
	}

	@Test
	public void resumeAsksForUserDataAndKeepsSuccessfulOnes() throws Exception {
		ActivityController<Moteur> controller = Harness.start("PAIEMENT_AMAZON");
		Moteur moteur = controller.get();
		// Setup takes the activity through resume, and that step is expected to log
		// sendGetUserData under the tag "Kiwi".
		assertTrue(Harness.logged("Kiwi", "sendGetUserData"));
		moteur.onUserDataResponse(new UserDataResponseBuilder().setRequestId(new RequestId())
				.setRequestStatus(UserDataResponse.RequestStatus.SUCCESSFUL).setUserData(user("u1")).build());
		// This FAILED answer for "u2" comes after a successful one. The asserts on "u1" and "FR"
		// show that it must leave the stored user untouched.
		moteur.onUserDataResponse(new UserDataResponseBuilder().setRequestId(new RequestId())
				.setRequestStatus(UserDataResponse.RequestStatus.FAILED).setUserData(user("u2")).build());
		assertEquals("u1", Harness.field(moteur, "currentUserId"));
		assertEquals("FR", Harness.field(moteur, "currentMarketplace"));
		controller.destroy();
	}

	@Test
	public void restoreAddsReceiptsAndRemovesCancelledOnes() throws Exception {
		ActivityController<Moteur> controller = Harness.start("PAIEMENT_AMAZON");
		Moteur moteur = controller.get();
		// "b" is placed straight into mOwned so that the cancelled receipt for "b" has something
		// to remove.
		moteur.mOwned.add("b");
		Moteur.sRestoreTransactions();
		assertTrue(Harness.logged("Kiwi", "sendGetPurchaseUpdates"));

		// The updates come in two pages. The first, with hasMore true, adds "a"; the last, with
		// hasMore false, carries "b" with a cancel date.
		moteur.onPurchaseUpdatesResponse(new PurchaseUpdatesResponseBuilder().setRequestId(new RequestId())
				.setRequestStatus(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL).setUserData(user("u1"))
				.setReceipts(Arrays.asList(receipt("a", null))).setHasMore(true).build());
		moteur.onPurchaseUpdatesResponse(new PurchaseUpdatesResponseBuilder().setRequestId(new RequestId())
				.setRequestStatus(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL).setUserData(user("u1"))
				.setReceipts(Arrays.asList(receipt("b", new Date()))).setHasMore(false).build());
		// The checks come after loadData, so they hold for the data as reloaded and not only for
		// the live set.
		moteur.loadData();
		assertTrue(Moteur.sisPurchased("a"));
		assertFalse(Moteur.sisPurchased("b"));
		controller.destroy();
	}
}
