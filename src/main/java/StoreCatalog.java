/*
 * Decodes a store catalog from a byte array into parallel arrays indexed by entry. A leading
 * unsigned byte gives 0–255 entries. Each entry has a fixed 27-byte part, then a count and that
 * many key/int pairs of 5 bytes each. Null input returns null.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

final class StoreCatalog {
	short[] firstCodes;
	short[] secondCodes;
	byte[] flags;
	boolean[] enabled;
	int[] costs;
	int[] durations;
	int[] levels;
	long[] stamps;
	byte[][] keys;
	int[][] values;

	static StoreCatalog parse(byte[] data) throws IOException {
		if (data == null) {
			return null;
		}
		DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
		StoreCatalog catalog = new StoreCatalog();
		// Short input makes a read throw EOFException.
		int count = input.readUnsignedByte();
		catalog.firstCodes = new short[count];
		catalog.secondCodes = new short[count];
		catalog.flags = new byte[count];
		catalog.enabled = new boolean[count];
		catalog.costs = new int[count];
		catalog.durations = new int[count];
		catalog.levels = new int[count];
		catalog.stamps = new long[count];
		catalog.keys = new byte[count][];
		catalog.values = new int[count][];
		for (int i = 0; i < count; i++) {
			catalog.firstCodes[i] = input.readShort();
			catalog.secondCodes[i] = input.readShort();
			catalog.flags[i] = input.readByte();
			catalog.enabled[i] = input.readBoolean();
			catalog.costs[i] = input.readInt();
			catalog.durations[i] = input.readInt();
			catalog.levels[i] = input.readInt();
			catalog.stamps[i] = input.readLong();
			int valueCount = input.readUnsignedByte();
			catalog.keys[i] = new byte[valueCount];
			catalog.values[i] = new int[valueCount];
			for (int j = 0; j < valueCount; j++) {
				catalog.keys[i][j] = input.readByte();
				catalog.values[i][j] = input.readInt();
			}
		}
		// On a byte-array stream, available() is the number of unread bytes, so any bytes left
		// over reject the catalog.
		if (input.available() != 0) {
			throw new IOException("Trailing store catalog");
		}
		return catalog;
	}
}
