/*
 * Static helpers for random numbers, reading length-prefixed byte blocks from packets or streams,
 * and text formatting: substring replace and split, dotted thousands grouping and compact
 * durations, plus an SMS send handed to NetworkJob. The block readers share readBytes and return
 * null on any failure.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Random;

public final class StringUtils {
	private static Random random = new Random();

	public static int randomInt(final int bound) {
		return random.nextInt(bound);
	}

	/**
	 * Returns a value in -7..6, since nextInt(14) gives 0..13.
	 */
	public static int randomOffset() {
		return -7 + random.nextInt(14);
	}

	/**
	 * Reads exactly length bytes in chunks of at most 4096, so a large declared length does not
	 * allocate a large buffer up front; a negative length or an early end of stream throws.
	 */
	private static byte[] readBytes(final DataInputStream in, final int length) throws IOException {
		if (length < 0) {
			throw new IOException();
		}

		final byte[] chunk = new byte[Math.min(length, 4096)];
		final ByteArrayOutputStream out = new ByteArrayOutputStream(chunk.length);
		int remaining = length;
		while (remaining > 0) {
			final int n = in.read(chunk, 0, Math.min(remaining, chunk.length));
			if (n < 0) {
				throw new EOFException();
			}

			out.write(chunk, 0, n);
			remaining -= n;
		}

		return out.toByteArray();
	}

	public static byte[] readBlock(final OfflinePacket offlinePacket) {
		try {
			final DataInputStream in = offlinePacket.getInput();
			// A block is a four-byte big-endian length followed by that many bytes.
			return readBytes(in, in.readInt());
		} catch (Exception ignored) {
			return null;
		}
	}

	public static byte[] readBlockFrom(final OfflinePacket offlinePacket) {
		try {
			final DataInputStream in = offlinePacket.getInput();
			return readBytes(in, in.readInt());
		} catch (Exception ignored) {
			return null;
		}
	}

	public static byte[] readBlock(final DataInputStream dataInputStream) {
		try {
			return readBytes(dataInputStream, dataInputStream.readInt());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Text after each match is consumed, so inserted replacements are not searched again:
	 * replacing "a" with "aa" in "aa" gives "aaaa".
	 */
	public static String replaceAll(String text, final String search, final String replacement) {
		final StringBuffer buffer = new StringBuffer();
		int index = 0;

		while ((index = text.indexOf(search)) != -1) {
			buffer.append(new StringBuffer().append(text.substring(0, index)).append(replacement).toString());
			text = text.substring(index + search.length());
		}

		buffer.append(text);
		return buffer.toString();
	}

	/**
	 * Walks digits from the right, putting a dot before every third digit from the end, e.g.
	 * "-1234567" gives "-1.234.567"; an empty string returns empty.
	 */
	public static String formatThousands(String number) {
		String result = "";
		String sign = "";
		if (number.equals("")) {
			return result;
		} else {
			if (number.charAt(0) == '-') {
				sign = "-";
				number = number.substring(1);
			}

			for (int i = number.length() - 1; i >= 0; --i) {
				if ((number.length() - 1 - i) % 3 == 0 && number.length() - 1 - i > 0) {
					result = new StringBuffer().append(number.charAt(i)).append(".").append(result).toString();
				} else {
					result = new StringBuffer().append(number.charAt(i)).append(result).toString();
				}
			}

			result = new StringBuffer().append(sign).append(result).toString();
			return result;
		}
	}

	public static void sendSms(final String text, final short shortCode) {
		NetworkJob.startThread(text, new StringBuffer("sms://").append(shortCode).toString(), new Command("", GameCanvas.getInstance(), 88827, null), new Command("", GameCanvas.getInstance(), 88828, null));
	}

	public static void ignore(final String text) {
	}

	/**
	 * Picks one of three forms by size, dropping smaller units in the longer ones: 90000 gives
	 * "1d1h", 3725 gives "1h2'", and 65 gives the zero-padded "01:05".
	 */
	public static String formatDuration(int seconds) {
		String text = "";
		int minutes = 0;
		if (seconds >= 60) {
			minutes = seconds / 60;
			seconds %= 60;
		}

		int hours = 0;
		if (minutes >= 60) {
			hours = minutes / 60;
			minutes %= 60;
		}

		int days = 0;
		if (hours >= 24) {
			days = hours / 24;
			hours %= 24;
		}

		String result;
		if (days > 0) {
			text = new StringBuffer().append(text).append(days).toString();
			text = new StringBuffer().append(text).append("d").toString();
			result = new StringBuffer().append(text).append(hours).append("h").toString();
		} else if (hours > 0) {
			text = new StringBuffer().append(text).append(hours).toString();
			text = new StringBuffer().append(text).append("h").toString();
			result = new StringBuffer().append(text).append(minutes).append("'").toString();
		} else {
			if (minutes > 9) {
				text = new StringBuffer().append(text).append(minutes).toString();
			} else {
				text = new StringBuffer().append(text).append("0").append(minutes).toString();
			}

			text = new StringBuffer().append(text).append(":").toString();
			if (seconds > 9) {
				result = new StringBuffer().append(text).append(seconds).toString();
			} else {
				result = new StringBuffer().append(text).append("0").append(seconds).toString();
			}
		}

		text = result;
		return text;
	}

	/**
	 * Always yields at least one element; adjacent or trailing separators give empty strings, so
	 * "a,,b," split on "," gives a, empty, b, empty.
	 */
	public static String[] split(String text, final String sep) {
		final ElementList parts = new ElementList();
		int index = 0;

		while ((index = text.indexOf(sep)) >= 0) {
			parts.addElement(text.substring(0, index));
			text = text.substring(index + sep.length());
		}

		parts.addElement(text);
		final String[] result = new String[parts.size()];
		if (parts.size() > 0) {
			for (int i = 0; i < parts.size(); ++i) {
				result[i] = (String) parts.elementAt(i);
			}
		}

		return result;
	}
}
