/**
 * Stand-in for the game client's GameWorld (the game client can't be had). It decodes no map: the
 * levels are the map frames the server sent since the world was entered, kept as they came, and
 * the current level is the one the last load or switch chose.
 */

import java.util.Vector;

public class GameWorld {
	public static Vector levels = new Vector();
	public static int currentLevel = -1;

	/** A new stage: the map frame at that index becomes the only level and the current one. */
	public static void loadStage(int stage) {
		Object frame = levels.elementAt(stage);
		levels.removeAllElements();
		levels.addElement(frame);
		currentLevel = 0;
	}

	public static void switchLevel(int index) {
		if (index < 0 || index >= levels.size()) {
			throw new IllegalArgumentException("no level " + index);
		}
		currentLevel = index;
	}

	public static boolean hasLevel() {
		return currentLevel >= 0 && currentLevel < levels.size();
	}

	public static void clear() {
		levels.removeAllElements();
		currentLevel = -1;
	}
}
