/**
 * Stand-in for the game client's ImageCacheHolder (the game client can't be had): the client's
 * image cache, a Hashtable of CachedImage by image id (KhanhNguyen9872.trimClientImageCache trims
 * it). draw marks the image as used; it draws nothing.
 */

import java.util.Hashtable;
import javax.microedition.lcdui.Image;

public class ImageCacheHolder {
	private static final Hashtable cache = new Hashtable();

	public static Hashtable khanhImageCache() {
		return cache;
	}

	public static boolean isLoaded(int imageId) {
		CachedImage cached = (CachedImage) cache.get(Integer.valueOf(imageId));
		return cached != null && cached.image != null;
	}

	/** Keeps an image the server sent. */
	public static void put(int imageId, Image image) {
		CachedImage cached = new CachedImage();
		cached.slot = imageId;
		cached.image = image;
		cached.fetchTime = System.currentTimeMillis();
		cache.put(Integer.valueOf(imageId), cached);
	}

	public static void draw(GameGraphics g, int imageId, int x, int y, int anchor, int transform) {
		CachedImage cached = (CachedImage) cache.get(Integer.valueOf(imageId));
		if (cached != null) {
			cached.lastUse = System.currentTimeMillis();
		}
	}
}
