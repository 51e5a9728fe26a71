/**
 * Stand-in for the game client's BoxPainter (the game client can't be had): boxes of the slot
 * menu. It draws nothing.
 */
public class BoxPainter {
	public static void drawSelected(int x, int y, int w, int h, GameGraphics g) {
	}

	public static void drawNormal(int x, int y, int w, int h, GameGraphics g) {
	}

	public static void drawBorder(int x, int y, int w, int h, GameGraphics g) {
	}
}
