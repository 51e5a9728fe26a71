/*
 * Serves byte blobs by integer id from a pair of resources: an index file loaded lazily into three
 * parallel arrays and a data file read by offset and length. A lookup binary-searches the id
 * array, then reads the matching range, first through OfflinePackReader's range read and otherwise
 * by streaming the resource and skipping to the offset. A one-entry cache keeps the last blob
 * fetched. findShared returns that cached array itself, while find returns a copy. release drops
 * the index and the cache, so the next call reloads both.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

final class BlobStore {
    private final String name;
    private int[] ids;
    private int[] offsets;
    private int[] lengths;
    /**
     * Together with the null check on lastValue, this value marks the cache as empty.
     */
    private int lastId = Integer.MIN_VALUE;
    private byte[] lastValue;

    BlobStore(String name) {
        this.name = name;
    }

    synchronized int count() throws IOException {
        ensureIndex();
        return ids.length;
    }

    /**
     * The copy lets callers modify the result without altering the array that later findShared
     * calls hand out from the cache.
     */
    byte[] find(int itemId) throws IOException {
        byte[] src = findShared(itemId);
        return src == null ? null : copy(src);
    }

    byte[] findShared(int itemId) throws IOException {
        int offset;
        int length;
        synchronized (this) {
            if (itemId == lastId && lastValue != null) {
                return lastValue;
            }
            // The binary search below needs ids sorted ascending, which the index layout promises.
            ensureIndex();
            int low = 0;
            int high = ids.length - 1;
            offset = -1;
            length = 0;
            while (low <= high) {
                // The unsigned shift keeps the midpoint correct even if low + high overflows int.
                int mid = (low + high) >>> 1;
                if (ids[mid] < itemId) {
                    low = mid + 1;
                } else if (ids[mid] > itemId) {
                    high = mid - 1;
                } else {
                    offset = offsets[mid];
                    length = lengths[mid];
                    break;
                }
            }
        }
        // Offset stays -1 when no id matched. The read happens outside the lock, so slow I/O does
        // not block other callers. Two threads may read the same blob, and the later one
        // overwrites the cache.
        if (offset < 0) {
            return null;
        }
        byte[] value = read(offset, length);
        synchronized (this) {
            lastId = itemId;
            lastValue = value;
        }
        return value;
    }

    synchronized int idAt(int index) throws IOException {
        ensureIndex();
        // An out-of-range index gives -1, which looks the same as a stored id of -1.
        return index >= 0 && index < ids.length ? ids[index] : -1;
    }

    synchronized void release() {
        ids = null;
        offsets = null;
        lengths = null;
        lastId = Integer.MIN_VALUE;
        lastValue = null;
    }

    // Index layout: magic, entry count, then (id, offset, length) per entry, sorted by id.
    private void ensureIndex() throws IOException {
        // Null means the index was never loaded or was dropped by release.
        if (ids != null) {
            return;
        }
        String path = new StringBuffer().append("/offline/full/").append(name).append(".idx").toString();
        DataInputStream in = open(path);
        try {
            int magic = in.readInt();
            if (magic != 1314081073) {
                throw new IOException(new StringBuffer().append("Bad blob index ").append(name).toString());
            }
            int count = in.readInt();
            // Rejecting negative or oversized counts keeps a corrupt header from forcing huge
            // array allocations.
            if (count < 0 || count > 10000) {
                throw new IOException(new StringBuffer().append("Bad blob count ").append(name).toString());
            }
            ids = new int[count];
            offsets = new int[count];
            lengths = new int[count];
            for (int index = 0; index < count; index++) {
                ids[index] = in.readInt();
                offsets[index] = in.readInt();
                lengths[index] = in.readInt();
            }
        } finally {
            in.close();
        }
    }

    private byte[] read(int offset, int length) throws IOException {
        String path = new StringBuffer().append("/offline/full/").append(name).append(".dat").toString();
        byte[] fast = OfflinePackReader.readRange(path, offset, length);
        // A null result means the fast range read was unavailable, so the blob is streamed from
        // the start instead.
        if (fast != null) {
            return fast;
        }
        DataInputStream in = open(path);
        try {
            skipFully(in, offset);
            byte[] result = new byte[length];
            in.readFully(result);
            return result;
        } finally {
            in.close();
        }
    }

    private static byte[] copy(byte[] src) {
        byte[] result = new byte[src.length];
        System.arraycopy(src, 0, result, 0, src.length);
        return result;
    }

    private static DataInputStream open(String path) throws IOException {
        // Bytes from the offline pack take precedence over the class resource of the same path.
        byte[] data = OfflinePackReader.read(path);
        InputStream in = data == null ? null : new ByteArrayInputStream(data);
        if (in == null) {
            in = BlobStore.class.getResourceAsStream(path);
        }
        if (in == null) {
            throw new IOException(new StringBuffer().append("Missing resource ").append(path).toString());
        }
        return new DataInputStream(in);
    }

    private static void skipFully(InputStream in, int count) throws IOException {
        int remaining = count;
        while (remaining > 0) {
            // skip may return 0 before the stream ends, so a single read tells a real end of
            // stream from a stalled skip.
            long skipped = in.skip(remaining);
            if (skipped > 0) {
                remaining -= (int) skipped;
                continue;
            }
            int one = in.read();
            if (one < 0) {
                throw new EOFException();
            }
            remaining--;
        }
    }
}
