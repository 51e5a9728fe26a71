/**
 * OfflinePacket hands it every frame the client receives, and it prints each on one line of
 * standard output: "recv", the
 * command byte, the first byte, the length, and the readable UTF strings the frame holds (a 2-byte
 * length and that many bytes of text; at most MAX_STRINGS of them).
 */
public final class PacketRecorder {
	private static final int MAX_STRINGS = 24;

	private PacketRecorder() {
	}

	public static void record(byte command, byte[] bytes) {
		// Output format is "recv <command>/<first byte> len=<n>" followed by the quoted strings;
		// bytes print as signed numbers.
		StringBuffer line = new StringBuffer("recv ").append(command);
		// A null frame is printed as length 0.
		int length = bytes == null ? 0 : bytes.length;
		if (length > 0) {
			line.append('/').append(bytes[0]);
		}
		line.append(" len=").append(length);
		int found = 0;
		int i = 0;
		// A string needs a 2-byte prefix and at least one byte after it. A big-endian length of 2
		// or more that fits the frame and decodes as readable text is printed and skipped whole;
		// for example, 00 03 'a' 'b' 'c' moves i forward by 5. Otherwise the scan moves on one
		// byte.
		while (i + 2 < length) {
			int size = ((bytes[i] & 0xff) << 8) | (bytes[i + 1] & 0xff);
			String text = size >= 2 && i + 2 + size <= length ? readable(bytes, i + 2, size) : null;
			if (text == null) {
				i++;
				continue;
			}
			if (found < MAX_STRINGS) {
				line.append(" \"").append(text).append('"');
			}
			found++;
			i += 2 + size;
		}
		// Strings past the 24th are counted but not printed: 30 found prints 24 of them and "(+6
		// strings)".
		if (found > MAX_STRINGS) {
			line.append(" (+").append(found - MAX_STRINGS).append(" strings)");
		}
		System.out.println(line.toString());
	}

	/** The text, if the bytes are well-formed UTF-8 of printable characters with a letter. */
	private static String readable(byte[] bytes, int offset, int size) {
		StringBuffer text = new StringBuffer(size);
		boolean letter = false;
		int i = offset;
		int end = offset + size;
		// Decodes the one-, two- and three-byte UTF-8 forms; a four-byte lead or a broken
		// continuation byte rejects the whole string.
		while (i < end) {
			int b = bytes[i] & 0xff;
			int c;
			if (b < 0x80) {
				c = b;
				i++;
			} else if ((b & 0xe0) == 0xc0 && i + 1 < end && (bytes[i + 1] & 0xc0) == 0x80) {
				c = ((b & 0x1f) << 6) | (bytes[i + 1] & 0x3f);
				i += 2;
			} else if ((b & 0xf0) == 0xe0 && i + 2 < end && (bytes[i + 1] & 0xc0) == 0x80 && (bytes[i + 2] & 0xc0) == 0x80) {
				c = ((b & 0x0f) << 12) | ((bytes[i + 1] & 0x3f) << 6) | (bytes[i + 2] & 0x3f);
				i += 3;
			} else {
				return null;
			}
			// Newlines are escaped so each frame stays on one output line.
			if (c == '\n') {
				text.append("\\n");
				continue;
			}
			// Other C0 controls, DEL, C1 controls and a decoded zero all reject the string.
			if (c < 0x20 || c == 0x7f || (c >= 0x80 && c < 0xa0)) {
				return null;
			}
			if (Character.isLetterOrDigit((char) c)) {
				letter = true;
			}
			text.append((char) c);
		}
		// Strings made only of symbols and spaces return null, so the scan treats them as noise.
		return letter ? text.toString() : null;
	}
}
