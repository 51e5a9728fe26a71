/*
 * Holds one cached image with its kind, slot and fetch time, and stamps its last use at
 * construction.
 */
import javax.microedition.lcdui.Image;

public final class CachedImage {
	public byte kind;
	public int slot;
	public Image image;
	public long fetchTime;
	public long lastUse;

	public CachedImage() {
		this.image = null;
		this.fetchTime = 0L;
		this.lastUse = System.currentTimeMillis();
	}

	public final Image khanhImage() {
		return this.image;
	}

	public final long khanhLastUse() {
		return this.lastUse;
	}
}
