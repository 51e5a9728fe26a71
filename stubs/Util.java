/**
 * Stand-in for the game client's Util (the game client can't be had).
 */

import java.util.Random;

public class Util {
	private static final Random random = new Random();

	/** A random number from min to max, both included. */
	public static int random(int min, int max) {
		return min + random.nextInt(max - min + 1);
	}
}
