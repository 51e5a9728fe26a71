/**
 * Stand-in for the game client's ImageDecoder (the game client can't be had): makes an Image of
 * plain PNG bytes. Bytes it can't read, and null, give null.
 */

import javax.microedition.lcdui.Image;

public class ImageDecoder {
	public static Image decode(byte[] data) {
		if (data == null || data.length == 0) {
			return null;
		}
		try {
			return Image.createImage(data, 0, data.length);
		} catch (Exception e) {
			return null;
		}
	}
}
