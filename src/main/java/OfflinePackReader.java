/*
 * Serves resources whose paths start with "offline/" from the classpath, using two binary index
 * files. The boot index maps a path hash to the length of a separate resource file. The pack index
 * maps a path hash to a kind, a chunk number, an offset and a length inside a pack file. open,
 * read and readRange check the boot index first, then lazily load the pack index and binary-search
 * it. Kind 0 entries up to 32 KiB are read through a two-slot window cache shared under one lock;
 * kind 1 entries use per-thread lane streams bound with bindDataWorker, or a fresh stream
 * otherwise. release drops all of this state so the next call reloads the indexes, while
 * trimTransient drops only the windows.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

final class OfflinePackReader {
    /**
     * The first int of the pack index must equal this, or ensureIndex throws.
     */
    private static final int MAGIC = 0x4f505231; // OPR1
    /**
     * The first int of the boot index must equal this, or ensureBootIndex throws.
     */
    private static final int BOOT_MAGIC = 0x4f425231; // OBR1
    /**
     * After normalize strips one leading slash, any path not starting with this makes every public
     * lookup return null.
     */
    private static final String PREFIX = "offline/";
    /**
     * Largest size of one cached window, and also the largest request that read and readRange try
     * to serve from the cache.
     */
    private static final int STATIC_READ_WINDOW_BYTES = 32 * 1024;
    /**
     * Windows normally start at a multiple of this; for example, a request at offset 40000 gets a
     * window starting at 32768.
     */
    private static final int STATIC_READ_WINDOW_ALIGN = 16 * 1024;
    private static final int STATIC_READ_WINDOW_SLOTS = 2;

    /**
     * These five arrays run in parallel and are indexed by the position that findIndex returns;
     * hashes are strictly increasing so they can be binary-searched.
     */
    private static int[] hashes;
    private static int[] offsets;
    private static int[] lengths;
    private static byte[] kinds;
    private static byte[] chunks;
    /**
     * For each chunk 0..255, holds the furthest end offset of any kind-0 entry; readStaticWindow
     * treats this as the pack size and never reads a window past it.
     */
    private static int[] staticPackLengths;
    /**
     * Parallel to bootLengths and strictly increasing, as checked when ensureBootIndex loads it.
     */
    private static int[] bootHashes;
    private static int[] bootLengths;
    /**
     * Set on the first load attempt, so a missing boot index is not looked up again until release
     * resets the flag.
     */
    private static boolean bootAttempted;
    /**
     * For each slot, the cached bytes, with the chunk, start offset and recency age of that slot
     * kept in the arrays below; a null entry marks an empty slot.
     */
    private static final byte[][] staticWindows = new byte[STATIC_READ_WINDOW_SLOTS][];
    private static final int[] staticWindowChunks = {-1, -1};
    private static final int[] staticWindowOffsets = new int[STATIC_READ_WINDOW_SLOTS];
    private static final int[] staticWindowAges = new int[STATIC_READ_WINDOW_SLOTS];
    private static final Object STATIC_WINDOW_LOCK = new Object();
    /**
     * While set, the slot is reserved by a thread that is reading the window described by the
     * three load arrays outside the lock. Other threads needing a range inside that window wait
     * for it instead of reading it again.
     */
    private static final boolean[] staticWindowLoading = new boolean[STATIC_READ_WINDOW_SLOTS];
    private static final int[] staticWindowLoadChunks = {-1, -1};
    private static final int[] staticWindowLoadOffsets = new int[STATIC_READ_WINDOW_SLOTS];
    private static final int[] staticWindowLoadLengths = new int[STATIC_READ_WINDOW_SLOTS];
    /**
     * Increasing counter used as the least-recently-used age; reset by clearStaticWindows.
     */
    private static int staticWindowClock;
    /**
     * Incremented by every clear, so a load that began under an older value neither publishes its
     * window nor clears a newer reservation.
     */
    private static int staticWindowEpoch;
    /**
     * Each lane can be owned by one thread and keeps one open data pack with its chunk and read
     * position, so forward reads in the same chunk continue without reopening.
     */
    private static final int DATA_STREAM_LANES = 3;
    /**
     * Always taken before a lane lock when both are held; readDataExact releases it before taking
     * the lane lock, so the two are never nested in the other order.
     */
    private static final Object DATA_BIND_LOCK = new Object();
    private static final Object[] DATA_STREAM_LOCKS = {new Object(), new Object(), new Object()};
    private static final InputStream[] dataStreams = new InputStream[DATA_STREAM_LANES];
    private static final Thread[] dataStreamOwners = new Thread[DATA_STREAM_LANES];
    private static final int[] dataStreamChunks = {-1, -1, -1};
    private static final int[] dataStreamPositions = new int[DATA_STREAM_LANES];
    /**
     * Pack-index counterpart of bootAttempted.
     */
    private static boolean attempted;

    private OfflinePackReader() {
    }

    /**
     * The returned stream ends after the resource's length, and closing it closes the underlying
     * boot file or pack. Returns null when the path has the wrong prefix, the pack index is
     * absent, or no hash matches.
     */
    static InputStream open(String path) throws IOException {
        String normalized = normalize(path);
        if (normalized == null) {
            return null;
        }
        // A path whose hash appears in the boot index is served from its own classpath file and
        // never from a pack.
        int bootLength = findBootLength(normalized);
        if (bootLength >= 0) {
            return openBoot(normalized, bootLength);
        }
        if (!ensureIndex()) {
            return null;
        }
        int index = findIndex(normalized);
        // slice skips to the entry's offset before bounding the stream to its length.
        return index < 0 ? null
                : slice(openPack(kinds[index] & 0xff, chunks[index] & 0xff), offsets[index], lengths[index]);
    }

    /**
     * Returns the whole resource as a new array, or null on the same conditions as open.
     */
    static byte[] read(String path) throws IOException {
        String normalized = normalize(path);
        if (normalized == null) {
            return null;
        }
        int bootLength = findBootLength(normalized);
        if (bootLength >= 0) {
            return readBootExact(normalized, 0, bootLength);
        }
        if (!ensureIndex()) {
            return null;
        }
        int index = findIndex(normalized);
        if (index < 0) {
            return null;
        }
        int kind = kinds[index] & 0xff;
        int chunk = chunks[index] & 0xff;
        int offset = offsets[index];
        int length = lengths[index];
        // Small static entries try the window cache first; a null result means the cache declined,
        // and the exact read below serves the request.
        if (kind == 0 && length <= STATIC_READ_WINDOW_BYTES) {
            byte[] window = readStaticWindow(chunk, offset, length);
            if (window != null) {
                return window;
            }
        }
        return readExact(kind, chunk, offset, length);
    }

    /**
     * A range is relative to the resource start. An unknown pack path or a negative offset or
     * length gives null, while a range past the end throws. For boot resources, every bad range
     * throws.
     */
    static byte[] readRange(String path, int offset, int length) throws IOException {
        String normalized = normalize(path);
        if (normalized == null) {
            return null;
        }
        int bootLength = findBootLength(normalized);
        if (bootLength >= 0) {
            // The end < offset test catches int wraparound; for example, offset Integer.MAX_VALUE
            // with length 1 wraps to a negative end.
            int end = offset + length;
            if (offset < 0 || length < 0 || end < offset || end > bootLength) {
                throw new IOException("Bad offline boot resource range");
            }
            return readBootExact(normalized, offset, length);
        }
        if (!ensureIndex()) {
            return null;
        }
        int index = findIndex(normalized);
        if (index < 0 || offset < 0 || length < 0) {
            return null;
        }
        int end = offset + length;
        if (end < offset || end > lengths[index]) {
            throw new IOException("Bad offline resource range");
        }
        // Converts the offset to one inside the pack file, rejecting a sum that wraps negative.
        int absolute = offsets[index] + offset;
        if (absolute < offsets[index]) {
            throw new IOException("Bad offline resource offset");
        }
        int kind = kinds[index] & 0xff;
        int chunk = chunks[index] & 0xff;
        if (kind == 0 && length <= STATIC_READ_WINDOW_BYTES) {
            byte[] window = readStaticWindow(chunk, absolute, length);
            if (window != null) {
                return window;
            }
        }
        return readExact(kind, chunk, absolute, length);
    }

    /**
     * Returns a copy of the bytes from start to start+length of static pack chunk. It uses a
     * cached window when one covers the range, or else reserves a slot, reads an aligned window
     * outside the lock and publishes it. Returns null when the pack size is unknown or the range
     * cannot fit one window, so the caller reads directly.
     */
    private static byte[] readStaticWindow(int chunk, int start, int length) throws IOException {
        int end = start + length;
        int windowStart;
        int windowLength;
        int generation;
        int target = -1;
        byte[] window;
        synchronized (STATIC_WINDOW_LOCK) {
            while (true) {
                for (int index = 0; index < STATIC_READ_WINDOW_SLOTS; index++) {
                    byte[] cached = staticWindows[index];
                    if (cached != null && staticWindowChunks[index] == chunk
                            && start >= staticWindowOffsets[index]
                            && end <= staticWindowOffsets[index] + cached.length) {
                        // A hit refreshes the slot's age so that it becomes the last one evicted.
                        staticWindowAges[index] = nextStaticWindowAge();
                        return copyWindow(cached, staticWindowOffsets[index], start, length);
                    }
                }
                // Reads the field once so that the null check and the indexing use the same array,
                // even if release clears the field meanwhile.
                int[] packLengths = staticPackLengths;
                int packLength = packLengths != null && chunk >= 0 && chunk < packLengths.length
                        ? packLengths[chunk] : 0;
                if (packLength <= 0 || end < start || end > packLength) {
                    return null;
                }
                // Example: start 20000 and end 50000 give an aligned start of 16384, but 50000 -
                // 16384 exceeds 32768, so the start moves to 50000 - 32768 = 17232, making the
                // window end exactly at the request's end.
                windowStart = start / STATIC_READ_WINDOW_ALIGN * STATIC_READ_WINDOW_ALIGN;
                if (end - windowStart > STATIC_READ_WINDOW_BYTES) {
                    windowStart = end - STATIC_READ_WINDOW_BYTES;
                }
                // The window is clipped at the pack's end; for example, a pack length of 40000
                // with a window start of 32768 gives a window length of 7232.
                windowLength = packLength - windowStart;
                if (windowLength > STATIC_READ_WINDOW_BYTES) {
                    windowLength = STATIC_READ_WINDOW_BYTES;
                }
                // Declines when the chosen window would not cover the request.
                if (start < windowStart || end > windowStart + windowLength) {
                    return null;
                }
                boolean pending = false;
                int emptySlot = -1;
                int oldestSlot = -1;
                int oldestAge = Integer.MAX_VALUE;
                // A slot being loaded is never evicted. If it is already loading a window that
                // covers this range, the request is pending; otherwise the first empty slot is
                // preferred, then the loaded slot with the lowest age.
                for (int index = 0; index < STATIC_READ_WINDOW_SLOTS; index++) {
                    if (staticWindowLoading[index]) {
                        if (staticWindowLoadChunks[index] == chunk
                                && start >= staticWindowLoadOffsets[index]
                                && end <= staticWindowLoadOffsets[index]
                                + staticWindowLoadLengths[index]) {
                            pending = true;
                        }
                    } else if (staticWindows[index] == null) {
                        if (emptySlot < 0) {
                            emptySlot = index;
                        }
                    } else if (staticWindowAges[index] < oldestAge) {
                        oldestAge = staticWindowAges[index];
                        oldestSlot = index;
                    }
                }
                // A pending request takes no slot and waits, and its rescan then normally hits the
                // cache. If every slot is loading another range, target stays -1 and this thread
                // waits as well.
                if (!pending) {
                    target = emptySlot >= 0 ? emptySlot : oldestSlot;
                }
                if (target >= 0) {
                    // Reserve the slot; the pack is read outside the lock.
                    staticWindowLoading[target] = true;
                    staticWindowLoadChunks[target] = chunk;
                    staticWindowLoadOffsets[target] = windowStart;
                    staticWindowLoadLengths[target] = windowLength;
                    // Records the epoch so that a clear during the unlocked read cancels
                    // publishing.
                    generation = staticWindowEpoch;
                    window = null;
                    break;
                }
                // Woken by notifyAll after any load completes, fails, or is cleared; the loop then
                // rescans from the cache check. An interrupt also just leads to a rescan.
                try {
                    STATIC_WINDOW_LOCK.wait();
                } catch (InterruptedException ignored) {
                }
            }
        }
        try {
            // Runs without the lock, so other threads can still hit the cache or load another slot
            // at the same time.
            window = readExact(0, chunk, windowStart, windowLength);
        } finally {
            // window is still null here only if readExact threw. The reservation is dropped and
            // waiters are woken so that they do not wait on a load that will never publish.
            if (window == null) {
                synchronized (STATIC_WINDOW_LOCK) {
                    clearStaticWindowLoad(target, generation);
                    STATIC_WINDOW_LOCK.notifyAll();
                }
            }
        }
        if (window == null) {
            return null;
        }
        // Even when publishing is skipped, this caller still receives its bytes; they are only
        // left out of the cache.
        synchronized (STATIC_WINDOW_LOCK) {
            // Only publish if no clear happened and the reservation is still ours.
            if (generation == staticWindowEpoch && staticWindowLoading[target]
                    && staticWindowLoadChunks[target] == chunk
                    && staticWindowLoadOffsets[target] == windowStart) {
                staticWindows[target] = window;
                staticWindowChunks[target] = chunk;
                staticWindowOffsets[target] = windowStart;
                staticWindowAges[target] = nextStaticWindowAge();
                clearStaticWindowLoad(target, generation);
            }
            STATIC_WINDOW_LOCK.notifyAll();
        }
        // copyWindow always allocates a new array, so a caller never holds the cached window
        // itself.
        return copyWindow(window, windowStart, start, length);
    }

    /**
     * Called only while holding STATIC_WINDOW_LOCK. When the clock reaches Integer.MAX_VALUE, all
     * ages reset to 0 and counting restarts at 1, which briefly loses the recency order but never
     * produces a negative age.
     */
    private static int nextStaticWindowAge() {
        if (staticWindowClock == Integer.MAX_VALUE) {
            for (int index = 0; index < STATIC_READ_WINDOW_SLOTS; index++) {
                staticWindowAges[index] = 0;
            }
            staticWindowClock = 0;
        }
        return ++staticWindowClock;
    }

    /**
     * Ignores target -1, meaning no reservation, and a stale generation, so a load that began
     * before clearStaticWindows cannot wipe out a reservation made after it.
     */
    private static void clearStaticWindowLoad(int slot, int generation) {
        if (slot < 0 || slot >= STATIC_READ_WINDOW_SLOTS || generation != staticWindowEpoch) {
            return;
        }
        staticWindowLoading[slot] = false;
        staticWindowLoadChunks[slot] = -1;
        staticWindowLoadOffsets[slot] = 0;
        staticWindowLoadLengths[slot] = 0;
    }

    /**
     * The source index is relative to the window; for example, a window at 32768 and a start of
     * 40000 copy from index 7232.
     */
    private static byte[] copyWindow(byte[] window, int windowStart, int start, int length) {
        byte[] result = new byte[length];
        System.arraycopy(window, start - windowStart, result, 0, length);
        return result;
    }

    /**
     * Kind 1 goes through the lane logic; every other kind opens a fresh pack stream.
     */
    private static byte[] readExact(int kind, int chunk, int offset, int length) throws IOException {
        return kind == 1 ? readDataExact(chunk, offset, length)
                : readDirect(kind, chunk, offset, length);
    }

    /**
     * Opens the boot file on each call and always closes it. When a bulk read returns 0, a
     * single-byte read is used to make progress or to detect the end, and a short file throws
     * EOFException.
     */
    private static byte[] readBootExact(String path, int offset, int length) throws IOException {
        InputStream in = OfflinePackReader.class.getResourceAsStream("/" + path);
        if (in == null) {
            throw new IOException("Missing offline boot resource");
        }
        try {
            skipFully(in, offset);
            byte[] data = new byte[length];
            for (int read = 0; read < data.length; ) {
                int count = in.read(data, read, data.length - read);
                if (count < 0) {
                    throw new EOFException();
                }
                if (count == 0) {
                    int value = in.read();
                    if (value < 0) {
                        throw new EOFException();
                    }
                    data[read++] = (byte) value;
                } else {
                    read += count;
                }
            }
            return data;
        } finally {
            in.close();
        }
    }

    /**
     * The stream is bounded to the length from the boot index, so any bytes after that length in
     * the file are not exposed.
     */
    private static InputStream openBoot(String path, int length) throws IOException {
        InputStream input = OfflinePackReader.class.getResourceAsStream("/" + path);
        if (input == null) {
            throw new IOException("Missing offline boot resource");
        }
        return new BoundedInputStream(input, length);
    }

    /**
     * Opens a new pack stream on every call and closes it in all cases, using the same fill loop
     * as readBootExact.
     */
    private static byte[] readDirect(int kind, int chunk, int offset, int length) throws IOException {
        InputStream in = openPack(kind, chunk);
        try {
            skipFully(in, offset);
            byte[] data = new byte[length];
            for (int read = 0; read < data.length; ) {
                int count = in.read(data, read, data.length - read);
                if (count < 0) {
                    throw new EOFException();
                }
                if (count == 0) {
                    int value = in.read();
                    if (value < 0) {
                        throw new EOFException();
                    }
                    data[read++] = (byte) value;
                } else {
                    read += count;
                }
            }
            return data;
        } finally {
            in.close();
        }
    }

    /**
     * Finds the lane owned by the current thread; threads that have not called bindDataWorker fall
     * back to readDirect.
     */
    private static byte[] readDataExact(int chunk, int offset, int length) throws IOException {
        Thread current = Thread.currentThread();
        int lane = -1;
        synchronized (DATA_BIND_LOCK) {
            for (int index = 0; index < DATA_STREAM_LANES; index++) {
                if (dataStreamOwners[index] == current) {
                    lane = index;
                    break;
                }
            }
        }
        if (lane < 0) {
            return readDirect(1, chunk, offset, length);
        }
        synchronized (DATA_STREAM_LOCKS[lane]) {
            // Streams only move forward, so a different chunk or an offset behind the current
            // position reopens the pack at 0. For example, at position 5000 a request at 3000
            // reopens the pack and skips 3000 bytes.
            if (dataStreams[lane] == null || dataStreamChunks[lane] != chunk
                    || offset < dataStreamPositions[lane]) {
                closeDataStream(lane);
                dataStreams[lane] = openPack(1, chunk);
                dataStreamChunks[lane] = chunk;
                dataStreamPositions[lane] = 0;
            }
            // Skips only the gap from the current position, so ascending reads in one chunk avoid
            // reopening the pack.
            skipFully(dataStreams[lane], offset - dataStreamPositions[lane]);
            dataStreamPositions[lane] = offset;
            byte[] data = new byte[length];
            for (int read = 0; read < data.length; ) {
                int count = dataStreams[lane].read(data, read, data.length - read);
                if (count < 0) {
                    throw new EOFException();
                }
                if (count == 0) {
                    int value = dataStreams[lane].read();
                    if (value < 0) {
                        throw new EOFException();
                    }
                    data[read++] = (byte) value;
                    dataStreamPositions[lane]++;
                } else {
                    read += count;
                    dataStreamPositions[lane] += count;
                }
            }
            return data;
        }
    }

    /**
     * Makes the current thread the owner of the lane and takes it over from any other thread,
     * closing that thread's stream. Lane numbers outside 0..2 are ignored.
     */
    static void bindDataWorker(int lane) {
        if (lane < 0 || lane >= DATA_STREAM_LANES) {
            return;
        }
        synchronized (DATA_BIND_LOCK) {
            synchronized (DATA_STREAM_LOCKS[lane]) {
                if (dataStreamOwners[lane] != Thread.currentThread()) {
                    closeDataStream(lane);
                    dataStreamOwners[lane] = Thread.currentThread();
                }
            }
        }
    }

    /**
     * Only the owning thread can release a lane; calls from any other thread, or with a lane
     * outside 0..2, do nothing.
     */
    static void releaseDataWorker(int lane) {
        if (lane < 0 || lane >= DATA_STREAM_LANES) {
            return;
        }
        synchronized (DATA_BIND_LOCK) {
            synchronized (DATA_STREAM_LOCKS[lane]) {
                if (dataStreamOwners[lane] == Thread.currentThread()) {
                    closeDataStream(lane);
                    dataStreamOwners[lane] = null;
                }
            }
        }
    }

    /**
     * Callers hold the lane's lock. Close errors are ignored, and the reset state makes the next
     * read reopen the pack.
     */
    private static void closeDataStream(int lane) {
        if (dataStreams[lane] != null) {
            try {
                dataStreams[lane].close();
            } catch (IOException ignored) {
            }
        }
        dataStreams[lane] = null;
        dataStreamChunks[lane] = -1;
        dataStreamPositions[lane] = 0;
    }

    /**
     * Drops cached windows and pending reservations but keeps both indexes and the lane streams.
     */
    static void trimTransient() {
        clearStaticWindows();
    }

    /**
     * Incrementing the epoch stops in-flight loads from publishing, and notifyAll wakes waiters so
     * that they rescan and start their own loads.
     */
    private static void clearStaticWindows() {
        synchronized (STATIC_WINDOW_LOCK) {
            staticWindowEpoch++;
            staticWindowClock = 0;
            for (int index = 0; index < STATIC_READ_WINDOW_SLOTS; index++) {
                staticWindows[index] = null;
                staticWindowChunks[index] = -1;
                staticWindowOffsets[index] = 0;
                staticWindowAges[index] = 0;
                staticWindowLoading[index] = false;
                staticWindowLoadChunks[index] = -1;
                staticWindowLoadOffsets[index] = 0;
                staticWindowLoadLengths[index] = 0;
            }
            STATIC_WINDOW_LOCK.notifyAll();
        }
    }

    /**
     * Synchronizes on the class, the same monitor as ensureIndex and ensureBootIndex, so an index
     * load cannot interleave with the reset. Clearing the attempted flags lets the next call retry
     * loading, and every lane loses its owner, so workers must bind again.
     */
    static synchronized void release() {
        bootHashes = null;
        bootLengths = null;
        bootAttempted = false;
        hashes = null;
        offsets = null;
        lengths = null;
        kinds = null;
        chunks = null;
        staticPackLengths = null;
        clearStaticWindows();
        synchronized (DATA_BIND_LOCK) {
            for (int index = 0; index < DATA_STREAM_LANES; index++) {
                synchronized (DATA_STREAM_LOCKS[index]) {
                    closeDataStream(index);
                    dataStreamOwners[index] = null;
                }
            }
        }
        attempted = false;
    }

    /**
     * Strips one leading slash; for example, "/offline/a.png" becomes "offline/a.png", and callers
     * later prepend "/" to open it on the classpath.
     */
    private static String normalize(String path) {
        if (path == null) {
            return null;
        }
        if (path.length() > 0 && path.charAt(0) == '/') {
            path = path.substring(1);
        }
        return path.startsWith(PREFIX) ? path : null;
    }

    /**
     * Computes the same value as String.hashCode, with the same int wraparound; the index files
     * must store hashes computed this way.
     */
    private static int hash(String value) {
        int result = 0;
        for (int index = 0; index < value.length(); index++) {
            result = result * 31 + value.charAt(index);
        }
        return result;
    }

    /**
     * Requires a successful ensureIndex. It matches on hash only and uses an unsigned shift, so
     * that low + high cannot overflow into a negative midpoint.
     */
    private static int findIndex(String path) {
        int needle = hash(path);
        int low = 0;
        int high = hashes.length - 1;
        while (low <= high) {
            int mid = (low + high) >>> 1;
            int hash = hashes[mid];
            if (hash < needle) {
                low = mid + 1;
            } else if (hash > needle) {
                high = mid - 1;
            } else {
                return mid;
            }
        }
        return -1;
    }

    /**
     * Returns -1 when the boot index is absent or has no matching hash; a stored length of 0 is
     * valid and still selects the boot file.
     */
    private static int findBootLength(String path) throws IOException {
        if (!ensureBootIndex()) {
            return -1;
        }
        int needle = hash(path);
        int low = 0;
        int high = bootHashes.length - 1;
        while (low <= high) {
            int mid = (low + high) >>> 1;
            int hash = bootHashes[mid];
            if (hash < needle) {
                low = mid + 1;
            } else if (hash > needle) {
                high = mid - 1;
            } else {
                return bootLengths[mid];
            }
        }
        return -1;
    }

    /**
     * Loads the index at most once per release. A missing file returns false from then on. A
     * malformed file throws now, and since bootAttempted is already set, later calls return false.
     */
    private static synchronized boolean ensureBootIndex() throws IOException {
        if (bootHashes != null) {
            return true;
        }
        if (bootAttempted) {
            return false;
        }
        bootAttempted = true;
        InputStream resource = OfflinePackReader.class.getResourceAsStream("/offline/boot/index.bin");
        if (resource == null) {
            return false;
        }
        DataInputStream input = new DataInputStream(resource);
        try {
            if (input.readInt() != BOOT_MAGIC) {
                throw new IOException("Bad offline boot index");
            }
            int count = input.readInt();
            // The boot index must hold between 1 and 16 entries.
            if (count <= 0 || count > 16) {
                throw new IOException("Bad offline boot resource count");
            }
            int[] hashValues = new int[count];
            int[] lengthValues = new int[count];
            int previous = Integer.MIN_VALUE;
            for (int index = 0; index < count; index++) {
                int hash = input.readInt();
                int length = input.readInt();
                // Requires strictly increasing hashes for the binary search, and the index > 0
                // guard lets the first hash equal Integer.MIN_VALUE.
                if (index > 0 && hash <= previous) {
                    throw new IOException("Bad offline boot resource order");
                }
                if (length < 0) {
                    throw new IOException("Bad offline boot resource length");
                }
                previous = hash;
                hashValues[index] = hash;
                lengthValues[index] = length;
            }
            bootHashes = hashValues;
            bootLengths = lengthValues;
            return true;
        } finally {
            input.close();
        }
    }

    /**
     * Loads the pack index on first use, with the same attempted-flag scheme as ensureBootIndex
     * and an entry count limited to 0..10000.
     */
    private static synchronized boolean ensureIndex() throws IOException {
        if (hashes != null) {
            return true;
        }
        if (attempted) {
            return false;
        }
        attempted = true;
        InputStream resource = OfflinePackReader.class.getResourceAsStream("/offline/packs/index.bin");
        if (resource == null) {
            return false;
        }
        DataInputStream input = new DataInputStream(resource);
        try {
            if (input.readInt() != MAGIC) {
                throw new IOException("Bad offline resource index");
            }
            int count = input.readInt();
            if (count < 0 || count > 10000) {
                throw new IOException("Bad offline resource count");
            }
            hashes = new int[count];
            offsets = new int[count];
            lengths = new int[count];
            kinds = new byte[count];
            chunks = new byte[count];
            // Has 256 entries because chunk numbers are read as bytes and masked with 0xff.
            staticPackLengths = new int[256];
            int previous = Integer.MIN_VALUE;
            for (int index = 0; index < count; index++) {
                int hash = input.readInt();
                if (index > 0 && hash <= previous) {
                    throw new IOException("Bad offline resource order");
                }
                previous = hash;
                hashes[index] = hash;
                kinds[index] = input.readByte();
                chunks[index] = input.readByte();
                offsets[index] = input.readInt();
                lengths[index] = input.readInt();
                // A signed kind byte must be 0 or 1, and offsets and lengths must not be negative.
                if (kinds[index] < 0 || kinds[index] > 1 || offsets[index] < 0
                        || lengths[index] < 0) {
                    throw new IOException("Bad offline resource offset");
                }
                int end = offsets[index] + lengths[index];
                if (end < offsets[index]) {
                    throw new IOException("Bad offline resource length");
                }
                // Only static entries extend the per-chunk pack size that the window cache relies
                // on.
                if (kinds[index] == 0) {
                    int chunk = chunks[index] & 0xff;
                    if (end > staticPackLengths[chunk]) {
                        staticPackLengths[chunk] = end;
                    }
                }
            }
            return true;
        } finally {
            input.close();
        }
    }

    /**
     * Builds names such as "/offline/packs/s03.pak" for kind 0 chunk 3, or "d12.pak" for kind 1
     * chunk 12; any nonzero kind maps to "d".
     */
    private static InputStream openPack(int kind, int chunk) throws IOException {
        StringBuffer path = new StringBuffer();
        path.append("/offline/packs/").append(kind == 0 ? "s" : "d");
        if (chunk < 10) {
            path.append('0');
        }
        path.append(chunk).append(".pak");
        InputStream input = OfflinePackReader.class.getResourceAsStream(path.toString());
        if (input == null) {
            throw new IOException("Missing offline resource pack");
        }
        return input;
    }

    /**
     * If skipping fails, the pack is closed before rethrowing; on success, the bounded stream owns
     * it.
     */
    private static InputStream slice(InputStream input, int offset, int length)
            throws IOException {
        try {
            skipFully(input, offset);
            return new BoundedInputStream(input, length);
        } catch (IOException e) {
            input.close();
            throw e;
        }
    }

    /**
     * skip may return 0 before the end, so one byte is read to either make progress or detect EOF.
     * A count of zero or less skips nothing.
     */
    private static void skipFully(InputStream input, int bytes) throws IOException {
        int remaining = bytes;
        while (remaining > 0) {
            long skipped = input.skip(remaining);
            if (skipped > 0L) {
                remaining -= (int) skipped;
            } else if (input.read() < 0) {
                throw new EOFException();
            } else {
                remaining--;
            }
        }
    }

    /**
     * Exposes at most the given number of bytes from the source, then reports end of stream; close
     * closes the source.
     */
    private static final class BoundedInputStream extends InputStream {
        private final InputStream source;
        private int remaining;

        BoundedInputStream(InputStream source, int length) {
            this.source = source;
            this.remaining = length;
        }

        public int read() throws IOException {
            if (remaining <= 0) {
                return -1;
            }
            int value = source.read();
            if (value >= 0) {
                remaining--;
            }
            return value;
        }

        /**
         * Clamps each request to the bytes left and counts down only what the source actually
         * returned.
         */
        public int read(byte[] destination, int offset, int length) throws IOException {
            if (remaining <= 0) {
                return -1;
            }
            if (length > remaining) {
                length = remaining;
            }
            int read = source.read(destination, offset, length);
            if (read > 0) {
                remaining -= read;
            }
            return read;
        }

        /**
         * Caps the skip at the bytes left, so skipping cannot move past the resource's end.
         */
        public long skip(long bytes) throws IOException {
            if (bytes > remaining) {
                bytes = remaining;
            }
            long skipped = source.skip(bytes);
            if (skipped > 0L) {
                remaining -= (int) skipped;
            }
            return skipped;
        }

        /**
         * Reports no more than the bytes left, even if the source has more buffered.
         */
        public int available() throws IOException {
            int available = source.available();
            return available < remaining ? available : remaining;
        }

        public void close() throws IOException {
            source.close();
        }
    }
}
