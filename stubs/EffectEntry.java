/**
 * Stand-in for the game client's EffectEntry (the game client can't be had): one effect image in
 * EffectCache and the time (seconds) it was last asked for.
 */

import javax.microedition.lcdui.Image;

public class EffectEntry {
	public Image image;
	public int lastRequestTime;
}
