/**
 * Row of typed values: type 0 is null, 1 and 2 are numbers, 3 is a string.
 */
final class PackedValues {
    private final byte[] types;
    private final long[] numbers;
    private final String[] strings;

    /**
     * The three arrays are kept as passed and indexed in parallel, so a type of 1 or 2 reads
     * numbers and a type of 3 reads strings at the same index.
     */
    PackedValues(byte[] types, long[] numbers, String[] strings) {
        this.types = types;
        this.numbers = numbers;
        this.strings = strings;
    }

    int size() {
        return types.length;
    }

    /**
     * An index outside the row counts as null rather than throwing.
     */
    boolean isNull(int index) {
        return index < 0 || index >= types.length
                || types[index] == 0;
    }

    /**
     * Narrows by a plain cast, so a long outside int range wraps; out-of-range or non-numeric
     * slots give 0.
     */
    int intAt(int index) {
        return (int) longAt(index);
    }

    long longAt(int index) {
        if (index < 0 || index >= types.length
                || (types[index] != 1 && types[index] != 2)) return 0;
        return numbers[index];
    }

    /**
     * Never returns null: missing, null-typed or null string slots give "", and numbers print in
     * decimal, so 42 gives "42".
     */
    String stringAt(int index) {
        if (index < 0 || index >= types.length) return "";
        if (types[index] == 3) return strings[index] == null ? "" : strings[index];
        if (types[index] == 1 || types[index] == 2) return Long.toString(numbers[index]);
        return "";
    }
}
