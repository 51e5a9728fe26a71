/**
 * Stand-in for the game client's GameGraphics (the game client can't be had): passes each call on
 * to the J2ME Graphics it is given, if any.
 */

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameGraphics {
	public Graphics graphics;

	public GameGraphics(Graphics graphics) {
		this.graphics = graphics;
	}

	public void setColor(int color) {
		if (this.graphics != null) {
			this.graphics.setColor(color);
		}
	}

	public void fillRect(int x, int y, int w, int h) {
		if (this.graphics != null) {
			this.graphics.fillRect(x, y, w, h);
		}
	}

	public void drawImage(Image image, int x, int y, int anchor) {
		if (this.graphics != null && image != null) {
			this.graphics.drawImage(image, x, y, anchor);
		}
	}
}
