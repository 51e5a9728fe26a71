/*
 * Reads a named table from the offline pack, falling back to classpath resources. The .idx file is
 * loaded once into three parallel arrays: id, byte offset and record length. find binary-searches
 * those ids and decodes a single record from the .dat file. The last decoded row is cached by id.
 * release drops the index and the cache, so the next call reloads them.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

final class OfflineTable {
	private final String name;
	private int[] ids;
	private int[] offsets;
	private int[] lengths;
	/**
	 * MIN_VALUE marks an empty cache; lastRow is also checked, so an id equal to MIN_VALUE never
	 * hits it.
	 */
	private int lastId = Integer.MIN_VALUE;
	private PackedValues lastRow;

	OfflineTable(String tableName) {
		name = tableName;
	}

	int count() throws IOException {
		ensureIndex();
		return ids.length;
	}

	/**
	 * The binary search assumes the index lists ids in ascending order; returns null when the id
	 * is absent, and the same object for repeated lookups.
	 */
	PackedValues find(int id) throws IOException {
		if (id == lastId && lastRow != null) {
			return lastRow;
		}
		ensureIndex();
		int left = 0;
		int right = ids.length - 1;
		while (left <= right) {
			// The unsigned shift keeps the midpoint correct even if left + right overflows.
			int middle = (left + right) >>> 1;
			if (ids[middle] < id) {
				left = middle + 1;
			} else if (ids[middle] > id) {
				right = middle - 1;
			} else {
				PackedValues result = readRow(offsets[middle], lengths[middle]);
				lastId = id;
				lastRow = result;
				return result;
			}
		}
		return null;
	}

	int idAt(int index) throws IOException {
		ensureIndex();
		return index >= 0 && index < ids.length ? ids[index] : -1;
	}

	PackedValues rowAt(int index) throws IOException {
		ensureIndex();
		return index >= 0 && index < ids.length ? find(ids[index]) : null;
	}

	void release() {
		ids = null;
		offsets = null;
		lengths = null;
		lastId = Integer.MIN_VALUE;
		lastRow = null;
	}

	private void ensureIndex() throws IOException {
		if (ids != null) {
			return;
		}
		DataInputStream input = openResource("/offline/full/" + name + ".idx");
		try {
			// The header is a magic int and a count from 0 to 10000, followed by one id, offset
			// and length triple per record.
			if (input.readInt() != 0x4E534931) {
				throw new IOException("Bad table index " + name);
			}
			int count = input.readInt();
			if (count < 0 || count > 10000) {
				throw new IOException("Bad table count " + name + ": " + count);
			}
			ids = new int[count];
			offsets = new int[count];
			lengths = new int[count];
			for (int i = 0; i < count; i++) {
				ids[i] = input.readInt();
				offsets[i] = input.readInt();
				lengths[i] = input.readInt();
			}
		} finally {
			input.close();
		}
	}

	/**
	 * A record is an unsigned-short field count, then per field a type byte: 0 empty, 1 int, 2
	 * long, 3 length-prefixed UTF-8. position must end equal to length; an int and the string "ab"
	 * give 2+1+4+1+4+2 = 14.
	 */
	private PackedValues readRow(int offset, int length) throws IOException {
		String resourcePath = "/offline/full/" + name + ".dat";
		byte[] packedRow = OfflinePackReader.readRange(resourcePath, offset, length);
		// When the pack supplies just the record's bytes they are read directly; otherwise the
		// whole .dat is opened and skipped forward to the offset.
		DataInputStream row = packedRow == null
				? openResource(resourcePath)
				: new DataInputStream(new ByteArrayInputStream(packedRow));
		try {
			if (packedRow == null) {
				skipFully(row, offset);
			}
			int fieldCount = row.readUnsignedShort();
			byte[] types = new byte[fieldCount];
			long[] values = new long[fieldCount];
			String[] strings = new String[fieldCount];
			int position = 2;
			for (int i = 0; i < fieldCount; i++) {
				int type = row.readUnsignedByte();
				types[i] = (byte) type;
				position++;
				if (type == 1) {
					values[i] = row.readInt();
					position += 4;
				} else if (type == 2) {
					values[i] = row.readLong();
					position += 8;
				} else if (type == 3) {
					int valueLength = row.readInt();
					position += 4;
					// A string may not claim more bytes than remain in the record.
					if (valueLength < 0 || valueLength > length - position) {
						throw new IOException("Bad string in " + name);
					}
					byte[] value = new byte[valueLength];
					row.readFully(value);
					position += valueLength;
					strings[i] = new String(value, "UTF-8");
				} else if (type != 0) {
					throw new IOException("Bad field type " + type + " in " + name);
				}
			}
			if (position != length) {
				throw new IOException("Bad record length " + name + ": " + position + "/" + length);
			}
			return new PackedValues(types, values, strings);
		} finally {
			row.close();
		}
	}

	private static DataInputStream openResource(String path) throws IOException {
		byte[] packedResource = OfflinePackReader.read(path);
		InputStream resource = packedResource == null ? null : new ByteArrayInputStream(packedResource);
		if (resource == null) {
			resource = OfflineTable.class.getResourceAsStream(path);
		}
		if (resource == null) {
			throw new IOException("Missing resource " + path);
		}
		return new DataInputStream(resource);
	}

	/**
	 * skip can return 0 before the end of the stream, so one byte is read to tell a stall apart
	 * from EOF.
	 */
	private static void skipFully(InputStream input, int length) throws IOException {
		int remaining = length;
		while (remaining > 0) {
			long skipped = input.skip(remaining);
			if (skipped > 0) {
				remaining -= (int) skipped;
			} else if (input.read() < 0) {
				throw new EOFException();
			} else {
				remaining--;
			}
		}
	}
}
