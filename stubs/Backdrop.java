/**
 * Stand-in for the game client's Backdrop (the game client can't be had): the scrolling background
 * behind the menus. It keeps the values the screens set and read; it draws nothing.
 */
public class Backdrop {
	public static int height;
	public static Object cache;
	public static int scrollX;
	public static boolean scrolling;

	public static void setup(boolean scrolling) {
		Backdrop.scrolling = scrolling;
	}
}
