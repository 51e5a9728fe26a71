/**
 * Stand-in for the game client's Painter (the game client can't be had): menu colours, frames and
 * the soft-key bar. It draws nothing.
 */
public class Painter {
	public static int itemColor;
	public static int selectedColor;

	public static void drawFrame(int x, int y, int w, int h, GameGraphics g) {
	}

	public static void paintCommands(GameGraphics g, Command left, Command center, Command right) {
	}
}
