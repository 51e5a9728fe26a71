/**
 * Stand-in for the game client's Rms (the game client can't be had): the client's settings, one
 * RecordStore per key holding one record. A key the RecordStore refuses (a blank name) or a key
 * never saved reads as null, or -1 for loadInt.
 */

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.rms.RecordStore;

public class Rms {
	public static String loadString(String key) {
		byte[] data = load(key);
		if (data == null) {
			return null;
		}
		try {
			return new DataInputStream(new ByteArrayInputStream(data)).readUTF();
		} catch (Exception e) {
			return null;
		}
	}

	public static int loadInt(String key) {
		byte[] data = load(key);
		if (data == null) {
			return -1;
		}
		try {
			return new DataInputStream(new ByteArrayInputStream(data)).readInt();
		} catch (Exception e) {
			return -1;
		}
	}

	public static void saveString(String key, String value) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			new DataOutputStream(bytes).writeUTF(value == null ? "" : value);
			save(key, bytes.toByteArray());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void saveInt(String key, int value) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			new DataOutputStream(bytes).writeInt(value);
			save(key, bytes.toByteArray());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static byte[] load(String key) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(key, false);
			return store.getNumRecords() == 0 ? null : store.getRecord(1);
		} catch (Exception e) {
			return null;
		} finally {
			close(store);
		}
	}

	static void save(String key, byte[] data) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(key, true);
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
		} catch (Exception e) {
			// The client keeps running when a setting can't be stored (a blank key, say).
		} finally {
			close(store);
		}
	}

	private static void close(RecordStore store) {
		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (Exception ignored) {
			}
		}
	}
}
