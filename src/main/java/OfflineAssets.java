/*
 * Serves offline asset requests by decoding a request byte array, loading image bytes or blob
 * entries, and queuing a framed reply packet. handleRequest dispatches on a type code, while
 * sendEffect and sendAutoEffect handle effect requests that start directly with a kind byte.
 * Images come through loadAsset, which tries the cache, then the offline pack, then a stream, then
 * a per-folder 0.png fallback. A small bounded cache guarded by cacheLock keeps recent Small
 * images, and prefetchSmall fills it ahead of a request.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

final class OfflineAssets {
    /**
     * Map and mob entries come from findShared and effect entries from find; requireAsset turns
     * any null result into an IOException before a reply is built.
     */
    private static final BlobStore mapWire = new BlobStore("map_wire");
    private static final BlobStore mobWire = new BlobStore("mob_wire");
    private static final BlobStore effectWire = new BlobStore("effect_wire");
    private static final BlobStore effectAutoWire = new BlobStore("effect_auto_wire");
    /**
     * The cache holds at most 12 entries and 24576 bytes in total, and a single image over 24576
     * bytes is never cached.
     */
    private static final int maxEntries = 12;
    private static final int maxBytes = 24576;
    // Cache of Small<id>.png data keyed by id. Once maxEntries or maxBytes is
    // reached, entries are evicted at a rotating cursor until the new one fits.
    private static final Object cacheLock = new Object();
    /**
     * Slots 0 to cachedCount-1 are live and dense, cachedIds and cachedData share an index, and
     * cachedBytes is the sum of the live data lengths.
     */
    private static final int[] cachedIds = new int[maxEntries];
    private static final byte[][] cachedData = new byte[maxEntries][];
    private static int cachedCount;
    /**
     * Slot to evict next, taken modulo cachedCount.
     */
    private static int evictCursor;
    private static int cachedBytes;

    private OfflineAssets() {
    }

    // Loads Small<id>.png into the cache unless it is already cached; failures
    // are ignored.
    static void prefetchSmall(final int id) {
        // Negative ids and ids already cached return at once; a successful load is stored by
        // loadAsset itself.
        if (id < 0 || cacheGet(id) != null) {
            return;
        }
        try {
            loadAsset("/offline/x1/small/Small" + id + ".png");
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns false for type codes it does not handle, so the caller can route them elsewhere; a
     * null or short request, or a missing asset, throws IOException.
     */
    static boolean handleRequest(int type, byte[] req) throws Exception {
        if (type == -115) {
            // The reply is the type byte, the 4-byte id, a 4-byte length and the PNG bytes, queued
            // under code -28; the 9 in the buffer size is those header bytes.
            requireLength(req, 5);
            int id = readInt(req, 1);
            byte[] data = loadAsset("/offline/x1/small/Small" + id + ".png");
            ByteArrayOutputStream bo = new ByteArrayOutputStream(9 + data.length);
            DataOutputStream data_dos = new DataOutputStream(bo);
            data_dos.writeByte(-115);
            data_dos.writeInt(id);
            data_dos.writeInt(data.length);
            data_dos.write(data);
            data_dos.flush();
            KhanhNguyen9872.enqueuePacket((byte) -28, bo.toByteArray());
            return true;
        }
        if (type == -109) {
            requireLength(req, 2);
            // The map key is the single unsigned byte after the type, and the reply is the type
            // byte followed by the blob.
            sendMapAsset(type, mapWire.findShared(req[1] & 0xff));
            return true;
        }
        if (type == -108) {
            requireLength(req, 3);
            // The mob key is a big-endian unsigned short, so bytes 0x01 0x2C give 300.
            sendMapAsset(type, mobWire.findShared(readUnsignedShort(req, 1)));
            return true;
        }
        if (type == 122) {
            requireLength(req, 3);
            // Kind and id follow the leading type byte here, and the reply is the same as from
            // sendAutoEffect.
            sendAutoEffectAsset(req[1] & 0xff, req[2] & 0xff);
            return true;
        }
        return false;
    }

    static void sendEffect(byte[] req) throws Exception {
        // The request starts with the kind byte, followed by a big-endian unsigned short id; kinds
        // other than 1 and 2 send nothing.
        requireLength(req, 3);
        int kind = req[0] & 0xff;
        int id = readUnsignedShort(req, 1);
        // Kind 1 sends the effect PNG with a 4-byte length, and kind 2 sends the effect blob with
        // a 2-byte length; both go under code 125 with the kind as the first byte.
        if (kind == 1) {
            byte[] data = loadAsset("/offline/x1/effect/" + id + ".png");
            ByteArrayOutputStream bo = new ByteArrayOutputStream(6 + data.length);
            DataOutputStream data_dos = new DataOutputStream(bo);
            data_dos.writeByte(1);
            data_dos.writeByte(id);
            data_dos.writeInt(data.length);
            data_dos.write(data);
            data_dos.flush();
            KhanhNguyen9872.enqueuePacket((byte) 125, bo.toByteArray());
        } else if (kind == 2) {
            byte[] asset = requireAsset(effectWire.find(id), "effect", id);
            ByteArrayOutputStream bo = new ByteArrayOutputStream(4 + asset.length);
            DataOutputStream data_dos = new DataOutputStream(bo);
            data_dos.writeByte(2);
            data_dos.writeByte(id);
            data_dos.writeShort(asset.length);
            data_dos.write(asset);
            data_dos.flush();
            KhanhNguyen9872.enqueuePacket((byte) 125, bo.toByteArray());
        }
    }

    static void sendAutoEffect(byte[] req) throws Exception {
        requireLength(req, 2);
        sendAutoEffectAsset(req[0] & 0xff, req[1] & 0xff);
    }

    /**
     * Kind 0 becomes reply subtype 2 (PNG with a 4-byte length) and kind 1 becomes subtype 3 (blob
     * with a 2-byte length), both under code 122; any other kind sends nothing.
     */
    private static void sendAutoEffectAsset(int kind, int id) throws Exception {
        if (kind == 0) {
            byte[] data = loadAsset("/offline/x1/effectauto/" + id + ".png");
            ByteArrayOutputStream bo = new ByteArrayOutputStream(6 + data.length);
            DataOutputStream data_dos = new DataOutputStream(bo);
            data_dos.writeByte(2);
            data_dos.writeByte(id);
            data_dos.writeInt(data.length);
            data_dos.write(data);
            data_dos.flush();
            KhanhNguyen9872.enqueuePacket((byte) 122, bo.toByteArray());
        } else if (kind == 1) {
            byte[] asset = requireAsset(effectAutoWire.find(id), "auto effect", id);
            ByteArrayOutputStream bo = new ByteArrayOutputStream(4 + asset.length);
            DataOutputStream data_dos = new DataOutputStream(bo);
            data_dos.writeByte(3);
            data_dos.writeByte(id);
            data_dos.writeShort(asset.length);
            data_dos.write(asset);
            data_dos.flush();
            KhanhNguyen9872.enqueuePacket((byte) 122, bo.toByteArray());
        }
    }

    private static void sendMapAsset(int type, byte[] asset) throws Exception {
        asset = requireAsset(asset, "not-map " + type, type);
        byte[] payload = new byte[1 + asset.length];
        payload[0] = (byte) type;
        System.arraycopy(asset, 0, payload, 1, asset.length);
        KhanhNguyen9872.enqueuePacket((byte) -28, payload);
    }

    private static byte[] requireAsset(byte[] asset, String label, int key) throws IOException {
        if (asset == null) {
            throw new IOException("Missing " + label + " id " + key);
        }
        return asset;
    }

    /**
     * A null array counts as too short.
     */
    private static void requireLength(byte[] data, int min) throws IOException {
        if (data == null || data.length < min) {
            throw new IOException("Short offline asset request");
        }
    }

    private static int readUnsignedShort(byte[] data, int offset) {
        return ((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff);
    }

    /**
     * Reads four bytes big-endian, so 00 00 01 2C gives 300, and a first byte of 0x80 or more
     * gives a negative int.
     */
    private static int readInt(byte[] data, int offset) {
        return ((data[offset] & 0xff) << 24)
                | ((data[offset + 1] & 0xff) << 16)
                | ((data[offset + 2] & 0xff) << 8)
                | (data[offset + 3] & 0xff);
    }

    private static byte[] loadAsset(String path) throws IOException {
        int smallId = parseSmallId(path);
        if (smallId >= 0) {
            byte[] hit = cacheGet(smallId);
            if (hit != null) {
                return hit;
            }
        }
        // A pack hit is cached only when the path parsed to a Small id, because cacheStore ignores
        // negative ids.
        byte[] asset = readResource(path);
        if (asset != null) {
            cacheStore(smallId, asset);
            return asset;
        }
        // When the pack has no bytes, a stream is opened from the pack or, failing that, from the
        // classpath.
        InputStream is = openStream(path);
        if (is == null) {
            // The folder's 0.png is tried only when the requested file is absent everywhere, so a
            // missing Small<id>.png is answered with Small0.png data; a fallback found by
            // readResource is returned without caching.
            String fallback = fallbackPath(path);
            if (fallback != null) {
                asset = readResource(fallback);
                if (asset != null) {
                    return asset;
                }
                is = openStream(fallback);
            }
        }
        if (is == null) {
            throw new IOException("Missing resource " + path);
        }
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream(1024);
            byte[] tmp = new byte[1024];
            int n;
            // read returns -1 only at end of stream, and zero-length reads are simply skipped.
            while ((n = is.read(tmp)) >= 0) {
                if (n > 0) {
                    bo.write(tmp, 0, n);
                }
            }
            asset = bo.toByteArray();
            cacheStore(smallId, asset);
            return asset;
        } finally {
            is.close();
        }
    }

    /**
     * Extracts the decimal id from /offline/x1/small/Small<digits>.png or .PNG, or returns -1:
     * "Small42.png" gives 42, while "Small.png", "Small4a.png" or any value above 65535 give -1,
     * and that bound keeps the running value from overflowing.
     */
    private static int parseSmallId(String path) {
        String prefix = "/offline/x1/small/Small";
        if (path == null || !path.startsWith(prefix)
                || (!path.endsWith(".png") && !path.endsWith(".PNG"))) {
            return -1;
        }
        int pos = prefix.length();
        int end = path.length() - 4;
        if (pos >= end) {
            return -1;
        }
        int id = 0;
        for (int i = pos; i < end; i++) {
            char c = path.charAt(i);
            if (c < '0' || c > '9') {
                return -1;
            }
            id = id * 10 + (c - '0');
            if (id > 65535) {
                return -1;
            }
        }
        return id;
    }

    // Returns the slot holding id, or -1; callers hold cacheLock.
    private static int indexOfId(int id) {
        for (int i = 0; i < cachedCount; i++) {
            if (cachedIds[i] == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the cached array itself, or null on a miss.
     */
    private static byte[] cacheGet(int id) {
        synchronized (cacheLock) {
            int idx = indexOfId(id);
            return idx < 0 ? null : cachedData[idx];
        }
    }

    /**
     * Negative ids, null data, oversize data and ids already present are skipped, so a cached
     * entry is never replaced by a later load.
     */
    private static void cacheStore(int id, byte[] data) {
        if (id < 0 || data == null || data.length > maxBytes) {
            return;
        }
        synchronized (cacheLock) {
            if (indexOfId(id) >= 0) {
                return;
            }
            // Evicts until both limits hold: with 20000 bytes cached, a 6000-byte image forces at
            // least one eviction because 26000 exceeds 24576.
            while (cachedCount >= maxEntries || cachedBytes + data.length > maxBytes) {
                if (cachedCount == 0) {
                    return;
                }
                // With 12 entries and the cursor at 3, slot 3 is removed, slot 11 moves into it,
                // the count drops to 11 and the cursor stays 3, so the next eviction takes the
                // moved entry.
                int victim = evictCursor % cachedCount;
                byte[] evicted = cachedData[victim];
                cachedBytes -= evicted == null ? 0 : evicted.length;
                // Close the gap with the last slot so live slots stay dense.
                int last = cachedCount - 1;
                if (victim != last) {
                    cachedIds[victim] = cachedIds[last];
                    cachedData[victim] = cachedData[last];
                }
                cachedData[last] = null;
                cachedCount--;
                // The cursor resets to 0 when the cache empties or the victim was the last slot,
                // so it always points at a live slot or 0.
                if (cachedCount == 0) {
                    evictCursor = 0;
                } else if (victim >= cachedCount) {
                    evictCursor = 0;
                } else {
                    evictCursor = victim;
                }
            }
            // New entries always go at the end of the dense region.
            cachedIds[cachedCount] = id;
            cachedData[cachedCount] = data;
            cachedCount++;
            cachedBytes += data.length;
        }
    }

    /**
     * Empties every slot and resets the counts and cursor, so the next lookup misses and reloads.
     */
    static void clearCache() {
        synchronized (cacheLock) {
            for (int i = 0; i < cachedData.length; i++) {
                cachedIds[i] = 0;
                cachedData[i] = null;
            }
            cachedCount = 0;
            evictCursor = 0;
            cachedBytes = 0;
        }
    }

    /**
     * Tries the pack with the given path, then with the .png suffix swapped for .PNG, and returns
     * null when neither exists.
     */
    private static byte[] readResource(String path) throws IOException {
        byte[] data = OfflinePackReader.read(path);
        if (data == null && path.endsWith(".png")) {
            data = OfflinePackReader.read(path.substring(0, path.length() - 4) + ".PNG");
        }
        return data;
    }

    /**
     * Tries four sources in turn: the pack, the pack with .PNG, the classpath, and the classpath
     * with .PNG, returning null if all of them miss.
     */
    private static InputStream openStream(String path) throws IOException {
        InputStream is = OfflinePackReader.open(path);
        if (is == null && path.endsWith(".png")) {
            is = OfflinePackReader.open(path.substring(0, path.length() - 4) + ".PNG");
        }
        if (is == null) {
            is = OfflineAssets.class.getResourceAsStream(path);
        }
        if (is == null && path.endsWith(".png")) {
            is = OfflineAssets.class.getResourceAsStream(path.substring(0, path.length() - 4) + ".PNG");
        }
        return is;
    }

    /**
     * Paths outside the three asset folders get null, so they fail with a missing-resource
     * IOException.
     */
    private static String fallbackPath(String path) {
        if (path.startsWith("/offline/x1/small/Small")) {
            return "/offline/x1/small/Small0.png";
        }
        if (path.startsWith("/offline/x1/effect/")) {
            return "/offline/x1/effect/0.png";
        }
        if (path.startsWith("/offline/x1/effectauto/")) {
            return "/offline/x1/effectauto/0.png";
        }
        return null;
    }
}
