/*
 * Decodes a big-endian binary skill table into parallel per-row arrays and offers lookups by slot,
 * by column and by key. The layout is three header bytes, an unsigned row count, then each row's
 * fixed fields followed by a counted list of byte-key and int-value pairs. All arrays share the
 * row index, and levelKeys[row] and levelValues[row] always have the same length.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * Built only through parse, so every array is sized from the same row count.
 */
final class SkillTable {

    byte versionMajor;
    byte versionMinor;
    byte revision;
    short[] skillIds;
    byte[] slots;
    byte[] types;
    short[] iconIds;
    int[] baseValues;
    byte[] flags;
    short[] minLevels;
    short[] maxLevels;
    int[] cooldowns;
    int[] durations;
    byte[][] levelKeys;
    int[][] levelValues;

    private SkillTable() {
    }

    /**
     * A null payload yields null. A payload that ends early throws EOFException from
     * DataInputStream, and one with extra bytes throws too, so a table that comes back has
     * consumed every byte.
     */
    static SkillTable parse(byte[] payload) throws Exception {
        if (payload == null) return null;
        DataInputStream input = new DataInputStream(new ByteArrayInputStream(payload));
        SkillTable table = new SkillTable();
        table.versionMajor = input.readByte();
        table.versionMinor = input.readByte();
        table.revision = input.readByte();
        // Read unsigned, so there are 0..255 rows. Each row takes 24 fixed bytes plus 5 bytes per
        // key-value pair.
        int count = input.readUnsignedByte();
        table.skillIds = new short[count];
        table.slots = new byte[count];
        table.types = new byte[count];
        table.iconIds = new short[count];
        table.baseValues = new int[count];
        table.flags = new byte[count];
        table.minLevels = new short[count];
        table.maxLevels = new short[count];
        table.cooldowns = new int[count];
        table.durations = new int[count];
        table.levelKeys = new byte[count][];
        table.levelValues = new int[count][];
        for (int row = 0; row < count; row++) {
            table.skillIds[row] = input.readShort();
            table.slots[row] = input.readByte();
            table.types[row] = input.readByte();
            table.iconIds[row] = input.readShort();
            table.baseValues[row] = input.readInt();
            table.flags[row] = input.readByte();
            table.minLevels[row] = input.readShort();
            table.maxLevels[row] = input.readShort();
            table.cooldowns[row] = input.readInt();
            table.durations[row] = input.readInt();
            int points = input.readUnsignedByte();
            table.levelKeys[row] = new byte[points];
            table.levelValues[row] = new int[points];
            for (int column = 0; column < points; column++) {
                table.levelKeys[row][column] = input.readByte();
                table.levelValues[row][column] = input.readInt();
            }
        }
        // For a ByteArrayInputStream, available() is exactly the number of unread bytes.
        if (input.available() != 0) {
            throw new Exception("skill wire trailing bytes");
        }
        return table;
    }

    /**
     * Returns the first row whose slot byte, read unsigned, equals slot, or -1 when none match.
     */
    int indexOfSlot(int slot) {
        for (int idx = 0; idx < slots.length; idx++) {
            if ((slots[idx] & 0xFF) == slot) {
                return idx;
            }
        }
        return -1;
    }

    /**
     * Any out-of-range row or column returns 0, which cannot be told apart from a stored value of
     * 0.
     */
    int valueAt(int row, int col) {
        if (row < 0 || row >= levelValues.length) return 0;
        if (col < 0 || col >= levelValues[row].length) return 0;
        return levelValues[row][col];
    }

    /**
     * Returns the value paired with the first matching unsigned key byte; a missing key or a bad
     * row gives 0.
     */
    int valueForKey(int row, int key) {
        if (row < 0 || row >= levelKeys.length) return 0;
        for (int col = 0; col < levelKeys[row].length; col++) {
            if ((levelKeys[row][col] & 0xFF) == key) {
                return levelValues[row][col];
            }
        }
        return 0;
    }
}
