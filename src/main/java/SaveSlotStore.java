/*
 * Backs up and restores every game record store inside the same RMS. backup reads each game store
 * into a byte image and writes the images as records 1..n of a fresh data store for the unused
 * generation (0 or 1). It then writes the index with one checksum per store, and only then deletes
 * the old generation. restore reads the index and data store, checks counts, checksums and names,
 * keeps a snapshot of the live stores, then rewrites them with writeImage. readImage and
 * writeImage keep record ids, so record numbers survive the round trip.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * The internal backup of the game's saves, kept inside the game's own RMS. Every store the game
 * writes is named after the offline save (the save itself, its "_bots" and "_clone" stores) and is
 * copied with all its records. A backup is written into the generation the index does not point at, and the
 * index record is written last, so a failed backup leaves the previous one usable. A restore
 * checks the whole backup before it touches the live stores and puts them back as they were when
 * writing fails.
 */
final class SaveSlotStore {

    /**
     * Any RMS store whose name starts with the primary store name counts as a game store.
     */
    private static final String GAME_PREFIX = OfflineRecordStore.primaryStoreName;
    /**
     * The index records the generation number; the data stores are this prefix followed by 0 or 1.
     */
    private static final String INDEX_STORE = "offline_backup_index";
    private static final String DATA_STORE = "offline_backup_";
    /**
     * Index format version; readIndex treats any other value as damage.
     */
    private static final int VERSION = 1;

    private SaveSlotStore() {
    }

    /**
     * Copies every game store into the backup and returns how many were copied. Throws NO_SAVE
     * when the offline save holds no record yet, BACKUP_READ or BACKUP_WRITE when a store cannot
     * be read or the backup cannot be written.
     */
    static int backup() throws Exception {
        String[] names = gameStores();
        // contains is checked first so isEmpty never opens a store that does not exist.
        if (!contains(names, OfflineRecordStore.primaryStoreName) || isEmpty(OfflineRecordStore.primaryStoreName)) {
            throw new Exception("NO_SAVE");
        }
        // Every store is read before anything is written, so a read failure leaves both the backup
        // and the live stores untouched.
        byte[][] images = new byte[names.length][];
        for (int i = 0; i < names.length; i++) {
            try {
                images[i] = readImage(names[i]);
            } catch (Throwable e) {
                throw new Exception("BACKUP_READ " + names[i] + " " + e.toString());
            }
        }
        // A missing or damaged index counts as generation 1, so the first backup goes to 0.
        int current = 1;
        try {
            current = readIndex().generation;
        } catch (Throwable ignored) {
        }
        // Flips between 0 and 1: an index naming 0 sends this backup to offline_backup_1.
        int next = 1 - current;
        try {
            // Dropping the target first makes the new store start empty, so its records get ids
            // 1..n in names order, as restore expects.
            dropStore(DATA_STORE + next);
            RecordStore store = RecordStore.openRecordStore(DATA_STORE + next, true);
            try {
                for (int i = 0; i < images.length; i++) {
                    store.addRecord(images[i], 0, images[i].length);
                }
            } finally {
                OfflineRecordStore.closeStore(store);
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The index record holds the version byte, the generation byte and the store count,
            // then each name with the checksum of its image.
            out.writeByte(VERSION);
            out.writeByte(next);
            out.writeInt(names.length);
            for (int i = 0; i < names.length; i++) {
                out.writeUTF(names[i]);
                out.writeInt(checksum(images[i]));
            }
            out.flush();
            OfflineRecordStore.writeRecord(INDEX_STORE, bytes.toByteArray());
        } catch (Throwable e) {
            throw new Exception("BACKUP_WRITE " + e.toString());
        }
        // The index now names the new generation; the old one is no longer needed.
        deleteStore(DATA_STORE + current);
        return names.length;
    }

    /**
     * Puts the backed-up stores back over the live ones, drops game stores made since, and
     * returns how many stores were restored. Throws NO_BACKUP when there is none, BACKUP_DAMAGED,
     * BACKUP_INCOMPLETE or RESTORE_MISMATCH when the backup cannot be trusted; the live stores are
     * then untouched. A failure while writing puts the live stores back as they were.
     */
    static int restore() throws Exception {
        Index index = readIndex();
        if (index == null) {
            throw new Exception("NO_BACKUP");
        }
        // Stage one reads and checks everything; no live store changes until the checks pass.
        byte[][] images = new byte[index.names.length][];
        RecordStore data = null;
        try {
            data = RecordStore.openRecordStore(DATA_STORE + index.generation, false);
            // A partial data store is rejected, for example 2 records where the index names 3.
            if (data.getNumRecords() != images.length) {
                throw new Exception("BACKUP_INCOMPLETE " + data.getNumRecords() + "/" + images.length);
            }
            // The records were added in index order into a fresh store, so they are 1..n.
            for (int i = 0; i < images.length; i++) {
                images[i] = data.getRecord(i + 1);
            }
        } catch (Throwable e) {
            String message = e.getMessage();
            // Messages already tagged BACKUP_ are passed on unchanged; any other error, such as a
            // missing data store, becomes BACKUP_INCOMPLETE.
            if (message != null && message.startsWith("BACKUP_")) {
                throw (Exception) e;
            }
            throw new Exception("BACKUP_INCOMPLETE " + e.toString());
        } finally {
            OfflineRecordStore.closeStore(data);
        }
        for (int i = 0; i < images.length; i++) {
            // Each image must match its checksum, parse, carry the name the index gives it and
            // start with the game prefix.
            if (images[i] == null || checksum(images[i]) != index.checksums[i]) {
                throw new Exception("BACKUP_DAMAGED " + index.names[i]);
            }
            String name;
            try {
                name = parseImage(images[i]).name;
            } catch (Throwable e) {
                throw new Exception("BACKUP_DAMAGED " + index.names[i]);
            }
            if (!name.equals(index.names[i]) || !name.startsWith(GAME_PREFIX)) {
                throw new Exception("RESTORE_MISMATCH " + name);
            }
        }

        // Everything the restore may replace or drop is kept in memory first.
        String[] live = gameStores();
        byte[][] saved = new byte[live.length][];
        for (int i = 0; i < live.length; i++) {
            // A read failure here throws before anything is deleted or written.
            saved[i] = readImage(live[i]);
        }
        try {
            for (int i = 0; i < live.length; i++) {
                // Stores made after the backup are removed so the live set matches the backup.
                if (!contains(index.names, live[i])) {
                    deleteStore(live[i]);
                }
            }
            for (int i = 0; i < images.length; i++) {
                writeImage(parseImage(images[i]));
            }
        } catch (Throwable e) {
            // Rollback removes the stores the restore created and then rewrites every snapshot; a
            // failed rewrite is ignored so the remaining stores still go back.
            for (int i = 0; i < images.length; i++) {
                if (!contains(live, index.names[i])) {
                    deleteStore(index.names[i]);
                }
            }
            for (int i = 0; i < live.length; i++) {
                try {
                    writeImage(parseImage(saved[i]));
                } catch (Throwable ignored) {
                }
            }
            throw new Exception("rms restore failed: " + e.toString());
        }
        return images.length;
    }

    // The names of the game's live stores, in the order the RMS lists them.
    private static String[] gameStores() {
        // listRecordStores returns null when the suite has no stores.
        String[] all = RecordStore.listRecordStores();
        if (all == null) {
            return new String[0];
        }
        // Two passes: the first counts matches to size the array exactly, the second fills it.
        int n = 0;
        for (int i = 0; i < all.length; i++) {
            if (all[i].startsWith(GAME_PREFIX)) {
                n++;
            }
        }
        String[] names = new String[n];
        n = 0;
        for (int i = 0; i < all.length; i++) {
            if (all[i].startsWith(GAME_PREFIX)) {
                names[n++] = all[i];
            }
        }
        return names;
    }

    private static boolean contains(String[] names, String name) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isEmpty(String name) throws Exception {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, false);
            // Opening with create set to false throws for a missing store instead of making one.
            return store.getNumRecords() == 0;
        } finally {
            OfflineRecordStore.closeStore(store);
        }
    }

    /**
     * One store as bytes: its name, the highest record id it has given out, the record count,
     * then each record's id, length and bytes. Ids are kept so callers that read record 1 find it
     * again.
     */
    private static byte[] readImage(String name) throws Exception {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, false);
            // getNextRecordID minus one is the highest id ever handed out, deleted or not. A store
            // holding ids 1 and 3 with next id 4 gives lastId 3, count 2 and entries for ids 1 and
            // 3.
            int lastId = store.getNextRecordID() - 1;
            ByteArrayOutputStream records = new ByteArrayOutputStream();
            DataOutputStream body = new DataOutputStream(records);
            int count = 0;
            for (int id = 1; id <= lastId; id++) {
                byte[] record;
                try {
                    record = store.getRecord(id);
                } catch (InvalidRecordIDException deleted) {
                    continue;
                }
                body.writeInt(id);
                // An empty record is stored with length 0 and comes back as an empty record.
                if (record == null) {
                    body.writeInt(0);
                } else {
                    body.writeInt(record.length);
                    body.write(record);
                }
                count++;
            }
            body.flush();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(records.size() + name.length() + 16);
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(name);
            out.writeInt(lastId);
            out.writeInt(count);
            out.write(records.toByteArray());
            out.flush();
            return bytes.toByteArray();
        } finally {
            OfflineRecordStore.closeStore(store);
        }
    }

    private static Image parseImage(byte[] data) throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        Image image = new Image();
        image.name = in.readUTF();
        image.lastId = in.readInt();
        int count = in.readInt();
        // count may not exceed lastId, ids must rise strictly within 1..lastId, lengths must be
        // non-negative and no bytes may follow, so a cut or padded image fails to parse.
        if (count < 0 || count > image.lastId) {
            throw new Exception("bad record count");
        }
        image.ids = new int[count];
        image.records = new byte[count][];
        int previous = 0;
        for (int i = 0; i < count; i++) {
            int id = in.readInt();
            int length = in.readInt();
            if (id <= previous || id > image.lastId || length < 0) {
                throw new Exception("bad record");
            }
            image.ids[i] = id;
            image.records[i] = new byte[length];
            in.readFully(image.records[i]);
            previous = id;
        }
        if (in.available() != 0) {
            throw new Exception("trailing bytes");
        }
        return image;
    }

    /**
     * Rebuilds the store from scratch with the same record ids: ids of deleted records are used
     * up with a placeholder that is deleted again.
     */
    private static void writeImage(Image image) throws Exception {
        dropStore(image.name);
        // A fresh store hands out ids 1, 2, 3 in order, which is what keeps the rebuilt ids equal
        // to the saved ones.
        RecordStore store = RecordStore.openRecordStore(image.name, true);
        try {
            int next = 0;
            for (int id = 1; id <= image.lastId; id++) {
                // Example: with lastId 3 and ids {1, 3}, id 1 is added, id 2 is used up by a
                // placeholder that is then deleted, and id 3 is added.
                byte[] record = next < image.ids.length && image.ids[next] == id ? image.records[next++] : null;
                if (record != null) {
                    store.addRecord(record, 0, record.length);
                } else {
                    int placeholder = store.addRecord(new byte[0], 0, 0);
                    store.deleteRecord(placeholder);
                }
            }
        } finally {
            OfflineRecordStore.closeStore(store);
        }
    }

    private static Index readIndex() throws Exception {
        RecordStore store = null;
        byte[] data;
        try {
            store = RecordStore.openRecordStore(INDEX_STORE, false);
            // A missing or empty index store means there is no backup: the result is null, not an
            // error.
            if (store.getNumRecords() == 0) {
                return null;
            }
            data = store.getRecord(1);
        } catch (RecordStoreNotFoundException none) {
            return null;
        } finally {
            OfflineRecordStore.closeStore(store);
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            if (in.readUnsignedByte() != VERSION) {
                throw new Exception("version");
            }
            Index index = new Index();
            index.generation = in.readUnsignedByte();
            int count = in.readInt();
            // The generation must be 0 or 1 and the count at most 1000, so a corrupt count cannot
            // allocate huge arrays.
            if ((index.generation != 0 && index.generation != 1) || count < 0 || count > 1000) {
                throw new Exception("header");
            }
            index.names = new String[count];
            index.checksums = new int[count];
            for (int i = 0; i < count; i++) {
                index.names[i] = in.readUTF();
                index.checksums[i] = in.readInt();
            }
            return index;
        } catch (Throwable e) {
            // Any parse failure, including a short record, becomes BACKUP_DAMAGED; backup()
            // swallows it and writes generation 0.
            throw new Exception("BACKUP_DAMAGED index " + e.toString());
        }
    }


    // A 31-based rolling hash of the bytes, enough to tell a damaged copy from a good one.
    private static int checksum(byte[] data) {
        // Example: bytes {1, 2} give 1*31+1 = 32, then 32*31+2 = 994, and overflow wraps around.
        int h = 1;
        for (int i = 0; i < data.length; i++) {
            h = 31 * h + (data[i] & 0xFF);
        }
        return h;
    }

    // Deletes a store that is about to be written anew; only a store that does not exist may be
    // left, any other failure is thrown.
    private static void dropStore(String name) throws Exception {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (RecordStoreNotFoundException none) {
            // Nothing to replace.
        }
    }

    // A store that does not exist is already gone.
    private static void deleteStore(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Throwable ignored) {
        }
    }


    /**
     * Parsed index: the generation holding the data and, for each store in record order, its name
     * and image checksum.
     */
    private static final class Index {
        int generation;
        String[] names;
        int[] checksums;
    }

    /**
     * Parsed store image: ids[i] is the record id of records[i], and the ids rise strictly.
     */
    private static final class Image {
        String name;
        int lastId;
        int[] ids;
        byte[][] records;
    }
}
