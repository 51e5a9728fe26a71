/**
 * Whether the offline game has a save to continue from.
 */
final class KhanhNguyen9872SaveState {

    /**
     * Only static methods are used; the private constructor keeps the class from being
     * instantiated.
     */
    private KhanhNguyen9872SaveState() {
    }

    /**
     * True when the offline save holds a record, in the save store or in the legacy store it
     * falls back to. An unreadable store counts as no save.
     */
    static boolean hasSaveData() {
        try {
            return OfflineRecordStore.loadOfflineData() != null;
        } catch (Throwable e) {
            // Catching Throwable rather than Exception turns errors raised while loading, not only
            // exceptions, into a false result.
            return false;
        }
    }
}
