/*
 * Shared helpers for the Moteur tests. The field helper reads private fields by reflection, and
 * logged searches Robolectric's captured log by tag for a substring.
 */
package org.welvitia.moteur;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

// Starts Moteur as Android does, in a payment mode, and reads what the game was told (tag "game")
final class Harness {
	@SuppressWarnings({"unchecked", "rawtypes"})
	static ActivityController<Moteur> start(String paiement) throws Exception {
		ActivityController<Moteur> controller = Robolectric.buildActivity(Moteur.class);
		Field field = Moteur.class.getDeclaredField("paiement");
		// The mode is written before setup so that onCreate already sees it. With no setAccessible
		// call, paiement must be reachable from this package, and a name that matches no enum
		// constant throws IllegalArgumentException.
		field.set(controller.get(), Enum.valueOf((Class) field.getType(), paiement));
		return controller.setup();
	}

	static Object field(Moteur moteur, String name) throws Exception {
		Field field = Moteur.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(moteur);
	}

	static boolean gameWasTold(String message) {
		return logged("game", message);
	}

	static boolean logged(String tag, String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			if (item.msg.contains(text)) {
				return true;
			}
		}
		return false;
	}
}
