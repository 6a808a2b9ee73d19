package org.welvitia.moteur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launchSetsUpBillingAndLocksTheOrientation() throws Exception {
		ActivityController<Moteur> controller = Robolectric.buildActivity(Moteur.class).setup();
		Moteur moteur = controller.get();
		assertEquals("org.welvitia.moteur", moteur.getPackageName());
		assertSame(moteur, Moteur.shared);
		assertTrue(GameLog.told("updateBilling"));
		for (int i = 0; i < 40 && moteur.getRequestedOrientation() != 14; i++) {
			Thread.sleep(50);
		}
		assertEquals(14, moteur.getRequestedOrientation());
		assertFalse(Moteur.sisPurchased("gold"));
		controller.pause().stop().destroy();
	}
}
