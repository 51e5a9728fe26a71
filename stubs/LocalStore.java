/**
 * Stand-in for the game client's LocalStore (the game client can't be had): data the client keeps
 * on the phone, one RecordStore per key. A key never stored reads as null.
 */
public class LocalStore {
	public static byte[] load(String key) {
		return Rms.load(key);
	}
}
