/**
 * Stand-in for the game client's Images (the game client can't be had). The client's art is not in
 * the tree and the stand-in draws nothing, so the logo stays unset.
 */

import javax.microedition.lcdui.Image;

public class Images {
	public static Image logo;
}
