/**
 * Stand-in for the game client's BitmapFont (the game client can't be had): the client's fonts.
 * They draw nothing.
 */
public class BitmapFont {
	public static BitmapFont large = new BitmapFont();
	public static BitmapFont small = new BitmapFont();
	public static int border;

	public void drawString(GameGraphics g, String text, int x, int y, int align) {
	}

	public void drawOutlined(GameGraphics g, String text, int x, int y, int align, int color) {
	}
}
