/*
 * Keeps one byte array of offline game data in record 1 of a named MIDP record store. Loading
 * prefers the primary store; when that is empty, data from the backup store is copied into the
 * primary store so later loads find it there. Every open store is closed in a finally block
 * through closeStore.
 */
import javax.microedition.rms.RecordStore;

final class OfflineRecordStore {
    static final String primaryStoreName = "ninja_school_offline_v3";
    // loadOfflineData reads primaryStoreName first, then falls back to backupStoreName.
    private static final String backupStoreName = "nso_offline_e72_v2";


    private OfflineRecordStore() {
    }

    static byte[] loadOfflineData() throws Exception {
        // Opened with create, so a missing primary store is created and yields null; failures here
        // propagate.
        byte[] data = readRecord(OfflineRecordStore.primaryStoreName, true);
        if (data != null) {
            return data;
        }

        // Opened without create; any failure, including a missing store, yields null.
        data = readRecord(OfflineRecordStore.backupStoreName, false);
        if (data != null) {
            saveOfflineData(data);
        }
        return data;
    }

    static void saveOfflineData(byte[] data) throws Exception {
        if (data == null) {
            return;
        }
        writeRecord(OfflineRecordStore.primaryStoreName, data);
    }

    /** Record 1 of the store holds the data; the other stores of the game are kept the same way. */
    static void writeRecord(String storeName, byte[] data) throws Exception {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName, true);
            // In a new store, addRecord yields record id 1, which later writes overwrite with
            // setRecord(1).
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } finally {
            closeStore(store);
        }
    }

    static byte[] readRecord(String storeName, boolean create) throws Exception {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName, create);
            return store.getNumRecords() == 0 ? null : store.getRecord(1);
        } catch (Throwable error) {
            // Errors are rethrown only for opens with create, and a non-Exception throwable is
            // wrapped in an Exception with the same text.
            if (create) {
                if (error instanceof Exception) {
                    throw (Exception) error;
                }
                throw new Exception(error.toString());
            }
            return null;
        } finally {
            closeStore(store);
        }
    }

    static void closeStore(RecordStore store) {
        if (store == null) {
            return;
        }
        // Close failures are ignored so they never replace the result or error of the read or
        // write.
        try {
            store.closeRecordStore();
        } catch (Throwable ignored) {
        }
    }
}
