/**
 * Stand-in for the game client's Fonts (the game client can't be had): the font of the menus.
 */
public class Fonts {
	public static BitmapFont normal = new BitmapFont();
}
