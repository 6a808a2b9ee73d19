package org.welvitia.moteur;

import org.robolectric.shadows.ShadowLog;

// What the game's stand-in was told, read from its log (tag "game")
final class GameLog {
	static boolean told(String message) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("game")) {
			if (item.msg.equals(message)) {
				return true;
			}
		}
		return false;
	}
}
