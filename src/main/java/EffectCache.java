/*
 * Resolves effect images by numeric id through a string-keyed cache of entries. getEffect returns
 * an entry that already has an image; otherwise it decodes locally stored bytes and, only after
 * more than ten seconds since the last attempt for that id, tries a bundled PNG and then asks the
 * server. loadEffect stores the server's reply into the same entry.
 */
import javax.microedition.lcdui.Image;

public final class EffectCache {
	public static KeyedCache effectCache;
	public static KeyedCache imageCache;
	static {
		EffectCache.effectCache = new KeyedCache();
		EffectCache.imageCache = new KeyedCache();
	}

	public static EffectEntry getEffect(short effectId) {
		try {
			EffectEntry entry;
			// A cached entry with a null image is not a hit, so it falls through to another load
			// attempt.
			if ((entry = (EffectEntry) EffectCache.effectCache.get(String.valueOf(effectId))) != null && (entry == null || entry.image != null)) {
				System.currentTimeMillis();
			} else {
				if (entry == null) {
					entry = new EffectEntry();
					EffectCache.effectCache.put(String.valueOf(effectId), entry);
				}

				entry.image = ImageDecoder.decode(LocalStore.load(new StringBuffer("effect ").append(effectId).toString()));
				// retry at most every 10 seconds: bundled resource first, then the server
				if (entry.image == null && System.currentTimeMillis() / 1000L - entry.lastRequestTime > 10L) {
					entry.lastRequestTime = (int) (System.currentTimeMillis() / 1000L);
					if (effectId >= 0) {
						entry.image = GameCanvas.loadImage(new StringBuffer("/eff_auto/").append(effectId).append(".png").toString());
					}

					if (entry.image == null && ConnectionManager.get().isConnected()) {
						ServerMessenger.getInstance().requestEffect(effectId);
						entry.lastRequestTime = (int) (System.currentTimeMillis() / 1000L);
					}

					System.currentTimeMillis();
				}
			}

			return entry;
		} catch (Exception ignored) {
			return null;
		}
	}

	public static void loadEffect(short effectId, byte[] input) {
		try {
			EffectEntry entry;
			if ((entry = (EffectEntry) EffectCache.effectCache.get(String.valueOf(effectId))) == null) {
				entry = new EffectEntry();
			}

			EffectCache.effectCache.put(String.valueOf(effectId), entry);
			// An empty reply stamps the request time, so getEffect waits more than ten seconds
			// before asking the server again.
			if (input.length > 0) {
				entry.image = Image.createImage(input, 0, input.length);
			} else {
				entry.lastRequestTime = (int) (System.currentTimeMillis() / 1000L);
			}

			System.currentTimeMillis();
		} catch (Exception ignored) {
		}
	}
}
