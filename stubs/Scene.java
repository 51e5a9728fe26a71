/**
 * Stand-in for the game client's Scene (the game client can't be had): holds the background type
 * the screens choose.
 */
public class Scene {
	public static byte backgroundType;
}
