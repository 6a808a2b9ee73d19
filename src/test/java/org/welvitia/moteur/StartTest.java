/*
 * Tests of Moteur's lifecycle in its default payment mode, building the activity without Harness.
 * They check billing setup, the orientation lock that a timer applies after start and resume, and
 * that destroy stops both.
 */
package org.welvitia.moteur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private static void awaitLockedOrientation(Moteur moteur) throws InterruptedException {
		// Polls up to 40 times at 100 ms, about 4 s, until the orientation is 14, the value
		// asserted as SCREEN_ORIENTATION_LOCKED below, and doStartupOrientation has reached 10. On
		// timeout the assert reports the failure.
		for (int i = 0; i < 40 && (moteur.getRequestedOrientation() != 14 || moteur.doStartupOrientation < 10); i++) {
			Thread.sleep(100);
		}
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, moteur.getRequestedOrientation());
	}

	@Test
	public void launchSetsUpBillingAndLocksTheOrientation() throws Exception {
		ActivityController<Moteur> controller = Robolectric.buildActivity(Moteur.class).setup();
		Moteur moteur = controller.get();
		assertEquals("org.welvitia.moteur", moteur.getPackageName());
		assertSame(moteur, Moteur.shared);
		assertTrue(Harness.gameWasTold("updateBilling"));
		awaitLockedOrientation(moteur);
		assertFalse(Moteur.sisPurchased("gold"));
		controller.pause().stop().destroy();
	}

	@Test
	public void resumeLocksAgainAndDestroyStopsTimerAndBilling() throws Exception {
		ActivityController<Moteur> controller = Robolectric.buildActivity(Moteur.class).setup();
		Moteur moteur = controller.get();
		controller.pause();
		awaitLockedOrientation(moteur);
		moteur.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		controller.resume();
		awaitLockedOrientation(moteur);

		controller.pause().stop().destroy();
		// Destroy is expected to drop the billing helper.
		assertNull(moteur.mHelper);
		// With the counter reset and the orientation unlocked, 300 ms with no new lock shows that
		// the timer stopped on destroy.
		moteur.doStartupOrientation = 0;
		moteur.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		Thread.sleep(300);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, moteur.getRequestedOrientation());
	}
}
