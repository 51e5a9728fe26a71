import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * All account, queue and map-loading state is held in static fields shared across the process.
 * queueLock, cacheLock, workerLock and sendLock each guard their own group of fields.
 */
public final class KhanhNguyen9872 implements Runnable {

    private static final int PROTOCOL_VERSION = 39;
    private static final int STATE_COUNT_V38 = 122;
    private static final int STATE_COUNT_V36 = 114;
    private static final int STATE_COUNT_V34 = 113;
    private static final int STATE_COUNT_V33 = 111;
    private static final int STATE_COUNT_V32 = 110;
    private static final int STATE_COUNT_V31 = 108;
    private static final int STATE_COUNT_V30 = 105;
    private static final int STATE_COUNT_V29 = 100;
    private static final int STATE_COUNT_V28 = 80;
    private static final int STATE_COUNT_V25 = 74;
    private static final int SPECIAL_ID_MIN = 100001;
    private static final int SPECIAL_ID_MAX = 100020;
    private static final int PACKET_BATCH_SIZE = 20;
    private static final int SMALL_PACKET_SIZE = 8;
    private static final int DEFAULT_SLOT_COUNT = 30;
    private static final int DEFAULT_POS_X = 120;
    private static final int HANDSHAKE_STEPS = 4;
    private static final int SLOT_TYPE_MARK = 9;
    private static final int MAX_MAP_ID = 176;
    private static final boolean DEBUG = false;
    private static final int SEND_QUEUE_SIZE = 128;
    private static final int SEND_QUEUE_MASK = 127;
    private static final int PACKET_HEADER_SIZE = 4;
    private static final int MAX_PACKET_BODY = 124;
    private static final long WAIT_TIMEOUT_MS = 2000L;
    private static final int LOW_QUEUE_SIZE = 64;
    private static final int LOW_QUEUE_MASK = 63;
    private static final int HIGH_QUEUE_SIZE = 64;
    private static final int HIGH_QUEUE_MASK = 63;
    private static final int ID_QUEUE_SIZE = 32;
    private static final int ID_QUEUE_MASK = 31;
    private static final int ID_BATCH_LIMIT = 12;
    private static final int INDEX_QUEUE_SIZE = 64;
    private static final int INDEX_QUEUE_MASK = 63;
    private static final int MAP_PACKET_CAPACITY = 64;
    private static final int MAX_RETRIES = 4;
    private static final int TILE_SIZE = 24;
    private static final int FULL_PERCENT = 100;
    private static final int STATUS_FIELD_COUNT = 53;
    private static final byte REQUEST_SYNC = 8;
    private static final byte REQUEST_EXTENDED = 77;
    private static final byte REQUEST_STATUS = 6;
    private static final byte REQUEST_NOTICE = 9;

    private static Character[] accounts;
    private static int currentIndex;

    private static boolean sendingEnabled;

    private static int loadCount;

    private static boolean dirty;

    private static int saveCounter;

    private static long lastSaveTime;

    private static long[] levelTable;
    private static long cachedTotalExp = -1L;

    private static String mode = "offline";

    private static byte[] pendingPayload;

    private static final Object cacheLock = new Object();
    /**
     * The arrays are sized 128 to match the mask 0x7f used when stepping the indexes.
     */
    private static final byte[] queueTypes = new byte[128];
    private static final byte[][] queuePayloads = new byte[128][];
    private static int receiveHead;
    private static int queueHead;
    private static int queueCount;

    private static volatile Thread pumpThread;
    private static final Object queueLock = new Object();
    /**
     * The 64-entry queues step their indexes with 0x3f. Resizing one means changing its mask too.
     */
    private static final byte[] lowQueueTypes = new byte[64];
    private static final byte[][] lowQueueBuffers = new byte[64][];
    private static int lowQueueHead;
    private static int lowQueueTail;
    private static int lowQueueCount;
    private static final byte[] highQueueTypes = new byte[64];
    private static final byte[][] highQueueBuffers = new byte[64][];
    private static int highQueueHead;
    private static int highQueueTail;
    private static int highQueueCount;
    private static final int[] idQueue = new int[32];
    private static int idQueueHead;
    private static int idQueueTail;
    private static int idQueueCount;
    private static final int[] indexQueueA = new int[64];
    private static final int[] indexQueueB = new int[64];
    private static int indexQueueHead;
    private static int indexQueueTail;
    private static int indexQueueCount;

    private static final byte[] mapPacketKinds = new byte[64];
    private static final byte[] mapPacketTypes = new byte[64];
    private static final byte[][] mapPacketData = new byte[64][];
    private static final boolean[] mapPacketReady = new boolean[64];
    private static final boolean[] mapPacketFailed = new boolean[64];
    private static int mapPacketTotal;
    private static int mapPacketCursor;
    private static int mapLoadGeneration;
    private static volatile boolean mapLoading;

    private static final Object workerLock = new Object();
    private static final Object sendLock = new Object();
    private static final int WORKER_COUNT = 3;
    private static Thread mainWorkerThread;
    private static Thread[] workerThreads;
    private static volatile boolean asyncRunning;
    private static int workerGeneration;
    private static long nextTickTime;
    private static int phase;

    private static int[] cellValues;
    private static int[] capacities;
    private static byte[] buffer;
    private static short[] entityY;

    private static int[] delays;
    private static byte[] chargeLocked;
    private static short[] delaySeconds;

    private static long[] cooldownUntil;
    private static long[] entityExpireAt;

    private static int indexA;
    private static int indexB;
    private static final int[] recvIntsB = new int[64];

    private static byte expBoostLevel;

    private static byte mobTableTypeB;

    static final byte MODE_IDLE = 0;
    static final byte MODE_ALT = 1;
    static final byte MODE_SHARED = 2;
    static final byte MODE_STORE = 3;
    static final byte MODE_RETRIEVE = 4;
    static final byte MODE_TRASH = 5;
    static final byte MODE_OFFLINE = 6;
    static Class cachedClass;

    static void grantExpGain(Character k, long amount) throws Exception {
        if (k == null || BattleMenu.isExpDisabled()) {
            return;
        }
        // Only the amount returned here is granted and reported. If nothing is left after
        // draining, no exp changes and no packet is sent.
        long a = SpecialItemHandler.drainStoredExp(amount);
        if (a <= 0L) {
            return;
        }
        // The old level is kept so the level-gain hooks get both ends of the jump, and they run
        // only when the level actually rose.
        int level = k.level;
        // The sum is checked against Long.MAX_VALUE before adding, so a huge gain cannot wrap to a
        // negative total. For example, with exp at Long.MAX_VALUE - 10 and a gain of 20, exp
        // becomes Long.MAX_VALUE and is then cut down to getMaxExp().
        k.exp = a > Long.MAX_VALUE - k.exp ? Long.MAX_VALUE : k.exp + a;
        if (k.exp > getMaxExp()) {
            k.exp = getMaxExp();
        }
        k.level = levelFromExp(k.exp, k.levelCap);
        dirty = true;
        // The body is one long (8 bytes), the exp actually granted, sent as type 5.
        ByteArrayOutputStream stream = new ByteArrayOutputStream(8);
        DataOutputStream stream1 = new DataOutputStream(stream);
        stream1.writeLong(a);
        stream1.flush();
        enqueuePacket((byte) 5, stream.toByteArray());
        if (k.level > level) {
            SkillManager.applyLevelGain(k, level, k.level);
            QuestManager.checkReward();
        }
    }

    static void refreshActiveCharacter() throws Exception {
        Character k = currentPlayer();
        // A character that is already recovered is left untouched.
        if (k.recovered) {
            return;
        }
        if (FlagChecks.isFlagSet()) {
            FlagChecks.clearFlags();
        }
        // The position is reset to x 120 at the top row, so adjustPosition drops the character
        // onto ground from above.
        k.posX = 120;
        k.posY = 0;
        recoverCharacter(k);
    }

    /**
     * Ids not listed get 35. The ids here must stay in step with getSpriteHeight.
     */
    private static int getSpriteWidth(int i) {
        if (i == 22) {
            return 228;
        }
        if (i == 10) {
            return 109;
        }
        if (i == 17) {
            return 1480;
        }
        if (i == 32) {
            return 2502;
        }
        if (i == 38) {
            return 397;
        }
        if (i == 43) {
            return 2529;
        }
        if (i == 48) {
            return 140;
        }
        if (i == 1) {
            return 193;
        }
        if (i == 27) {
            return 647;
        }
        if (i == 72) {
            return 1611;
        }
        return 35;
    }

    /**
     * Ids not listed get 100. Ids 10 and 17 share the same height.
     */
    private static int getSpriteHeight(int i) {
        if (i == 22) {
            return 192;
        }
        if (i == 10 || i == 17) {
            return 264;
        }
        if (i == 32) {
            return 384;
        }
        if (i == 38) {
            return 336;
        }
        if (i == 43) {
            return 240;
        }
        if (i == 48) {
            return 432;
        }
        if (i == 1) {
            return 384;
        }
        if (i == 27) {
            return 408;
        }
        if (i == 72) {
            return 672;
        }
        return 100;
    }

    // Snaps the vertical position to the tile grid and drops it onto the ground below.
    private static void adjustPosition(Character k) throws Exception {
        // Integer division rounds toward zero, so 50 becomes 48 and 47 becomes 24.
        k.posY = (short) (k.posY / 24 * 24);
        int s = k.mapId;
        int x = k.posX & 0xffff;
        int y = k.posY & 0xffff;
        // From the top row, the position is taken only if the ground lies below it.
        if (y == 0) {
            int ground = findGroundRow(s, x, 0);
            if (ground > y) {
                k.posY = (short) ground;
            }
        }
        // The search starts one tile (24) above the snapped position, but never above row 0. For
        // example, posY 48 searches from 24. A negative result leaves the position as it is.
        int ground = findGroundRow(s, x, Math.max(0, (k.posY & 0xffff) - 24));
        if (ground >= 0) {
            k.posY = (short) ground;
        }
    }

    private static void sendPositionPacket(Character k) throws Exception {
        // The body is 8 bytes: an int account index and two shorts for x and y.
        ByteArrayOutputStream stream = new ByteArrayOutputStream(8);
        DataOutputStream stream1 = new DataOutputStream(stream);
        stream1.writeInt(getCurrentIndex());
        stream1.writeShort(k.posX);
        stream1.writeShort(k.posY);
        stream1.flush();
        enqueuePacket((byte) 1, stream.toByteArray());
    }

    private static void sendPositionInfo(Character k) throws Exception {
        // The body is 9 bytes: an int index, one status byte, then the x and y shorts.
        ByteArrayOutputStream stream = new ByteArrayOutputStream(9);
        DataOutputStream stream1 = new DataOutputStream(stream);
        stream1.writeInt(getCurrentIndex());
        stream1.writeByte(ServerMessageHandler.getStatusByte(k));
        stream1.writeShort(k.posX);
        stream1.writeShort(k.posY);
        stream1.flush();
        enqueuePacket((byte) 0, stream.toByteArray());
    }

    private static void sendLoginData(Character k) throws Exception {
        BossDataTableF.resetBossTable();
        // The position is grounded before any packet is built, so every packet below carries the
        // same adjusted coordinates.
        adjustPosition(k);
        sendPositionPacket(k);
        sendPosition2();
        long a = SpecialItemHandler.getStoredExp(k);
        // The body is 13 bytes: status byte, x, y, then a long. It is type 72 with the stored exp
        // when some is pending, and otherwise type -11 with the current exp.
        ByteArrayOutputStream stream = new ByteArrayOutputStream(13);
        DataOutputStream stream1 = new DataOutputStream(stream);
        stream1.writeByte(ServerMessageHandler.getStatusByte(k));
        stream1.writeShort(k.posX);
        stream1.writeShort(k.posY);
        stream1.writeLong(a > 0L ? a : k.exp);
        stream1.flush();
        enqueuePacket((byte) (a > 0L ? 72 : -11), stream.toByteArray());
        sendPositionInfo(k);
    }

    private static void recoverCharacter(Character k) throws Exception {
        // Energy is zeroed on every path, including the early returns. Each path also marks the
        // data dirty and requests an auto-save.
        k.energy = 0;
        if (FlagChecks.isFlagBlocked()) {
            markDirty();
            autoSave(60000L);
            return;
        }
        if (shouldSkipRecovery(k)) {
            markDirty();
            autoSave(60000L);
            return;
        }
        // The flag is set before the login packets are built. If QuestManager or sendLoginData
        // throws, the exception is swallowed and the character still counts as recovered, so
        // refreshActiveCharacter will not retry it.
        k.recovered = true;
        try {
            QuestManager.checkStageTimeout();
            sendLoginData(k);
        } catch (Exception e) {
        }
        markDirty();
        autoSave(60000L);
    }

    // On the listed maps the character is sent back to its home map instead.
    private static boolean shouldSkipRecovery(Character k) throws Exception {
        int s = k.mapId;
        if (s != 134 && s != 135 && s != 136 && s != 137 && s != 138 && s != 162 && s != 163 && s != 164 && s != 165) {
            return false;
        }
        markOnline(k);
        int i = k.homeMapId;
        // A home map outside 0 to 176 falls back to map 22.
        if (i < 0 || i > 176) {
            i = 22;
        }
        // The target map's sprite size is looked up by the same id that is being switched to.
        switchMap(i, getSpriteWidth(i), getSpriteHeight(i));
        return true;
    }

    private static void clearSendQueue() {
        synchronized (cacheLock) {
            while (queueCount > 0) {
                // Slots are nulled so removed payloads are not kept reachable.
                queuePayloads[receiveHead] = null;
                // The index wraps with 0x7f because the queue holds 128 slots. The array size and
                // mask must stay a power of two and that power minus one.
                receiveHead = receiveHead + 1 & 0x7f;
                queueCount--;
            }
            receiveHead = 0;
            queueHead = 0;
            // This wakes every thread waiting on cacheLock so it re-checks the now empty queue.
            cacheLock.notifyAll();
        }
    }

    private static void resetAllQueues() {
        synchronized (queueLock) {
            while (lowQueueCount > 0) {
                lowQueueBuffers[lowQueueHead] = null;
                lowQueueHead = lowQueueHead + 1 & 0x3f;
                lowQueueCount--;
            }
            lowQueueHead = 0;
            lowQueueTail = 0;
            while (highQueueCount > 0) {
                highQueueBuffers[highQueueHead] = null;
                highQueueHead = highQueueHead + 1 & 0x3f;
                highQueueCount--;
            }
            highQueueHead = 0;
            highQueueTail = 0;
            // The id queue holds plain ints with nothing to release, so its counters are simply
            // reset.
            idQueueHead = 0;
            idQueueTail = 0;
            idQueueCount = 0;
            while (indexQueueCount > 0) {
                // The index queues hold only ints. Stepping the head here just empties the count
                // before both ends are set back to 0.
                indexQueueHead = indexQueueHead + 1 & 0x3f;
                indexQueueCount--;
            }
            indexQueueHead = 0;
            indexQueueTail = 0;
            // Only the first mapPacketTotal slots are cleared. Entries beyond it are assumed
            // unused.
            for (int i = 0; i < mapPacketTotal; i++) {
                mapPacketData[i] = null;
                mapPacketReady[i] = false;
                mapPacketFailed[i] = false;
            }
            mapPacketTotal = 0;
            mapPacketCursor = 0;
            // Bumping the generation means a value read before this reset no longer matches the
            // current one.
            mapLoadGeneration++;
            mapLoading = false;
        }
    }

    // Reads the saved account list; each format version adds fields, and older saves
    // get defaults for the missing ones and are marked dirty so they are written back.
    private static synchronized void loadAccounts() {
        // Loading happens only once per process. A later call keeps the accounts already in
        // memory.
        if (accounts != null) {
            return;
        }
        try {
            // A pending payload is used in preference to anything in the record store.
            byte[] payload = pendingPayload;
            if (payload == null) {
                payload = OfflineRecordStore.loadOfflineData();
                if (payload == null) {
                    // With nothing stored, the seed is written to the store at once and marked
                    // dirty, so the first full save follows.
                    payload = loadAdminSeed();
                    if (payload != null) {
                        OfflineRecordStore.saveOfflineData(payload);
                        dirty = true;
                    }
                } else if (isValidAdminSeed(payload)) {
                    byte[] seed = loadAdminSeed();
                    if (seed != null) {
                        OfflineRecordStore.saveOfflineData(seed);
                        payload = seed;
                        dirty = true;
                    }
                }
            }
            if (payload != null) {
                DataInputStream stream = new DataInputStream(new ByteArrayInputStream(payload));
                int version = stream.readUnsignedByte();
                // Versions outside 2 to PROTOCOL_VERSION are not parsed at all and end in the
                // single default account below. Every field is read in sequence, so the order here
                // must match the writer byte for byte, and each version gate only ever adds fields
                // after the older ones.
                if (version >= 2 && version <= PROTOCOL_VERSION) {
                    currentIndex = stream.readUnsignedByte();
                    // At most SLOT_TYPE_MARK accounts are read. If a save lists more, the extra
                    // records are left unread.
                    int min = Math.min(SLOT_TYPE_MARK, stream.readUnsignedByte());
                    if (version >= 27) {
                        mode = sanitizeName(stream.readUTF());
                        if (mode == null) {
                            mode = "offline";
                        }
                    } else {
                        mode = "offline";
                        dirty = true;
                    }
                    accounts = new Character[min];
                    for (int i = 0; i < min; i++) {
                        String s = stream.readUTF();
                        byte readByte = stream.readByte();
                        short readShort = stream.readShort();
                        int readUnsignedByte1 = stream.readUnsignedByte();
                        int readUnsignedByte2 = stream.readUnsignedByte();
                        short readShort1 = stream.readShort();
                        short readShort2 = stream.readShort();
                        long readLong = stream.readLong();
                        int readInt = stream.readInt();
                        int i1 = 50;
                        int i2 = 100;
                        boolean z = false;
                        if (version >= 9) {
                            i1 = stream.readInt();
                            i2 = stream.readInt();
                            z = stream.readBoolean();
                        } else {
                            dirty = true;
                        }
                        int i3 = version >= 26 ? decodeSlotCount(stream.readUnsignedByte()) : 30;
                        Character player = new Character(s, readByte, readShort, i3);
                        player.level = readUnsignedByte1;
                        player.mapId = readUnsignedByte2;
                        player.posX = readShort1;
                        player.posY = readShort2;
                        // Saved exp above the current maximum is cut down rather than rejected.
                        player.exp = Math.min(readLong, getMaxExp());
                        player.levelCap = readInt;
                        player.energy = i1;
                        player.maxEnergy = i2;
                        player.recovered = z;
                        if (version >= 3) {
                            readPairs(stream, player.bagIds, player.bagCounts);
                            readPairs(stream, player.storageIds, player.storageCounts);
                        } else {
                            dirty = true;
                        }
                        if (version >= 4) {
                            player.petId = stream.readUnsignedByte();
                            player.petLevel = stream.readByte();
                            player.petExp = stream.readShort();
                            player.homeMapId = stream.readUnsignedByte();
                            player.homeX = stream.readShort();
                            player.homeY = stream.readShort();
                        } else {
                            dirty = true;
                        }
                        if (version >= 5) {
                            readTriples(stream, player.bagEquipIds, player.bagEquipLevels, player.bagEquipGrades);
                            readTriples(stream, player.storageEquipIds, player.storageEquipLevels, player.storageEquipGrades);
                            for (int i4 = 0; i4 < player.gearIds.length; i4++) {
                                player.gearIds[i4] = stream.readShort();
                                player.gearLevels[i4] = stream.readByte();
                                player.gearGrades[i4] = stream.readByte();
                            }
                            player.faction = stream.readByte();
                            player.strength = stream.readShort();
                            player.agility = stream.readShort();
                            player.vitality = stream.readShort();
                            player.intellect = stream.readShort();
                            player.statPoints = stream.readInt();
                            player.skillPoints = stream.readInt();
                        } else {
                            player.resetEquipment();
                            dirty = true;
                        }
                        if (version >= 6) {
                            player.skillExp = stream.readShort();
                            player.savedSkillCount = stream.readUnsignedByte();
                            // A stored count larger than the array would overrun it. Throwing here
                            // abandons the whole load, and the catch below replaces every account
                            // with the default one.
                            if (player.savedSkillCount > player.savedSkillIds.length) {
                                throw new Exception("too many saved skills");
                            }
                            for (int i4 = 0; i4 < player.savedSkillCount; i4++) {
                                player.savedSkillIds[i4] = stream.readByte();
                                player.savedSkillLevels[i4] = stream.readByte();
                            }
                        } else {
                            player.resetSavedSkills();
                            dirty = true;
                        }
                        if (version >= 7) {
                            for (int i4 = 0; i4 < player.runeIds.length; i4++) {
                                player.runeIds[i4] = stream.readShort();
                                player.runeLevels[i4] = stream.readByte();
                                player.runeGrades[i4] = stream.readByte();
                            }
                        } else {
                            dirty = true;
                        }
                        if (version >= 8) {
                            // number of stored quest state values per format version
                            int i4 = version >= 38 ? 122
                                    : version >= 36 ? STATE_COUNT_V36
                                    : version >= 34 ? STATE_COUNT_V34
                                    : version >= 33 ? STATE_COUNT_V33
                                    : version >= 32 ? STATE_COUNT_V32
                                    : version >= 31 ? STATE_COUNT_V31
                                    : version >= 30 ? STATE_COUNT_V30
                                    : version >= 29 ? STATE_COUNT_V29
                                    : version >= 28 ? STATE_COUNT_V28
                                    : version >= 25 ? STATE_COUNT_V25
                                    : version >= 24 ? 70
                                    : version >= 21 ? 54
                                    : version >= 20 ? 51 : version >= 19 ? 41 : 32;
                            for (int i5 = 0; i5 < i4; i5++) {
                                player.questState[i5] = stream.readInt();
                            }
                            // Only formats 27 and 28 need the quest flag move. migrateQuestFlags
                            // checks the same range itself.
                            if (version >= 27 && version < 29) {
                                migrateQuestFlags(player, version);
                            }
                            // These upgrade steps run after the stored quest state has been read,
                            // so anything they write replaces what the old save held.
                            if (version < 31) {
                                SpecialItemHandler.repairStoredExp(player);
                                dirty = true;
                            }
                            if (version < 32) {
                                ClanTerritory.restoreEntries(player);
                                dirty = true;
                            }
                            if (version < 33) {
                                FujukaEvent.markDailyEntry(player);
                                dirty = true;
                            }
                            if (version < 34) {
                                dirty = true;
                            }
                            if (version < 36) {
                                // Formats before 36 stored at most 113 values (indexes 0 to 112).
                                // Index 113 was never read for them, so it is set to 0 here.
                                player.questState[113] = 0;
                                dirty = true;
                            }
                            if (version < 38) {
                                ArenaChallenge.initDailyAttempts(player);
                                dirty = true;
                            }
                            if (version < 19) {
                                player.questState[3] = 0;
                                player.questState[16] = 0;
                                player.questState[4] = 20;
                                player.questState[40] = 6;
                                dirty = true;
                            }
                            if (version < 20) {
                                player.questState[1] = 0;
                                player.questState[2] = 0;
                                player.questState[41] = 0;
                                player.questState[42] = 0;
                                player.questState[43] = 0;
                                player.questState[44] = 20;
                                player.questState[10] = 0;
                                player.questState[11] = 0;
                                player.questState[45] = 0;
                                player.questState[46] = 0;
                                player.questState[47] = 0;
                                player.questState[48] = 2;
                                player.questState[49] = 0;
                                player.questState[50] = 0;
                                dirty = true;
                            }
                            if (version < 21) {
                                dirty = true;
                            }
                            if (version >= 22) {
                                player.buffId = stream.readByte();
                                player.buffDuration = stream.readShort();
                            } else {
                                player.buffId = 0;
                                player.buffDuration = 0;
                                dirty = true;
                            }
                            if (version >= 23) {
                                readExtraOptions(stream, player);
                            } else {
                                resetAllOptions(player);
                                dirty = true;
                            }
                        } else {
                            dirty = true;
                        }
                        if (version >= 10) {
                            readEntries(stream, player.bagOptions);
                            readEntries(stream, player.storageOptions);
                            readEntries(stream, player.gearOptions);
                            readEntries(stream, player.runeOptions);
                        } else {
                            resetDefaultItems(player);
                            dirty = true;
                        }
                        if (version >= 11) {
                            readTriples(stream, player.bagGemIds, player.bagGemLevels, player.bagGemCounts);
                            readTriples(stream, player.storageGemIds, player.storageGemLevels, player.storageGemCounts);
                            readTriples(stream, player.gearGemIds, player.gearGemLevels, player.gearGemCounts);
                            readTriples(stream, player.runeGemIds, player.runeGemLevels, player.runeGemCounts);
                        } else {
                            resetDefaultStats(player);
                            dirty = true;
                        }
                        if (version >= 12) {
                            for (int i4 = 0; i4 < player.timerTypes.length; i4++) {
                                player.timerTypes[i4] = stream.readByte();
                                player.timerArgs[i4] = stream.readShort();
                                player.timerValues[i4] = stream.readShort();
                                player.timerStarts[i4] = stream.readLong();
                                player.timerEnds[i4] = stream.readLong();
                            }
                        } else {
                            for (int i4 = 0; i4 < player.timerTypes.length; i4++) {
                                player.timerTypes[i4] = -1;
                            }
                            dirty = true;
                        }
                        if (version >= 13) {
                            stream.readFully(player.mapFlags);
                            stream.readFully(player.itemFlags);
                            stream.readFully(player.skillFlags);
                        } else {
                            player.resetFlags();
                            dirty = true;
                        }
                        if (version >= 15) {
                            readOptions(stream, player);
                            readTriples(stream, player.giftIds, player.giftLevels, player.giftCounts);
                            readTriples(stream, player.rewardIds, player.rewardLevels, player.rewardCounts);
                            readTriples(stream, player.mailIds, player.mailLevels, player.mailCounts);
                            readTriples(stream, player.lootIds, player.lootLevels, player.lootCounts);
                        } else {
                            resetSkills(player);
                            dirty = true;
                        }
                        if (version >= 16) {
                            for (int i4 = 0; i4 < player.wingIds.length; i4++) {
                                player.wingIds[i4] = stream.readShort();
                                player.wingLevels[i4] = stream.readByte();
                                player.wingGrades[i4] = stream.readByte();
                            }
                            readEntries(stream, player.wingOptions);
                            readTriples(stream, player.wingGemIds, player.wingGemLevels, player.wingGemCounts);
                        } else {
                            WingData.resetWings(player);
                            dirty = true;
                        }
                        if (version >= 17) {
                            for (int i4 = 0; i4 < player.costumeIds.length; i4++) {
                                player.costumeIds[i4] = stream.readShort();
                                player.costumeLevels[i4] = stream.readByte();
                                player.costumeGrades[i4] = stream.readByte();
                            }
                            readEntries(stream, player.costumeOptions);
                            readTriples(stream, player.costumeGemIds, player.costumeGemLevels, player.costumeGemCounts);
                            readTriples(stream, player.packIds, player.packLevels, player.packCounts);
                        } else {
                            resetQueue(player);
                            dirty = true;
                        }
                        if (version >= 18) {
                            readPairs(stream, player.shopIds, player.shopCounts);
                            readPairs(stream, player.tradeIds, player.tradeCounts);
                            readTriples(stream, player.shopEquipIds, player.shopEquipLevels, player.shopEquipGrades);
                            readTriples(stream, player.tradeEquipIds, player.tradeEquipLevels, player.tradeEquipGrades);
                            readEntries(stream, player.shopOptions);
                            readEntries(stream, player.tradeOptions);
                            player.tradeSlot = stream.readShort();
                            if (version >= 27) {
                                String name = stream.readUTF();
                                // An empty stored name falls back to "Offline".
                                player.displayName = name != null && name.length() != 0 ? name : "Offline";
                                if (version >= 34) {
                                    player.title = stream.readUTF();
                                    player.signature = stream.readUTF();
                                    player.statusText = stream.readUTF();
                                } else {
                                    player.title = "";
                                    player.signature = "";
                                    player.statusText = "";
                                    dirty = true;
                                }
                                if (version >= 35) {
                                    readStatusBlock(stream, player);
                                } else {
                                    resetAllGems(player);
                                    dirty = true;
                                }
                            } else {
                                player.displayName = "Offline";
                                player.title = "";
                                player.signature = "";
                                player.statusText = "";
                                resetAllGems(player);
                                dirty = true;
                            }
                        } else {
                            resetSlots(player);
                            player.displayName = "Offline";
                            player.title = "";
                            player.signature = "";
                            player.statusText = "";
                            resetAllGems(player);
                            dirty = true;
                        }
                        if (version >= 37) {
                            player.primaryBalance = CurrencyWallet.toWalletAmount(stream.readInt());
                            player.secondaryBalance = CurrencyWallet.toWalletAmount(stream.readInt());
                            player.tertiaryBalance = CurrencyWallet.toWalletAmount(stream.readInt());
                        } else {
                            player.primaryBalance = CurrencyWallet.startingPrimaryBalance(player.classId);
                            player.secondaryBalance = CurrencyWallet.startingSecondaryBalance(player.classId);
                            player.tertiaryBalance = CurrencyWallet.startingTertiaryBalance(player.classId);
                            dirty = true;
                        }
                        if (version >= 38) {
                            player.arenaTier = stream.readByte();
                            stream.readFully(player.arenaAttempts);
                        }
                        // Only the newest format stores the bonus balance.
                        if (version >= PROTOCOL_VERSION) {
                            player.bonusBalance = CurrencyWallet.toWalletAmount(stream.readInt());
                        }
                        finishLoad(player);
                        accounts[i] = player;
                    }
                }
            }
        } catch (Throwable e) {
            accounts = null;
        }
        // An empty or unreadable save always leaves exactly one account, and it is saved straight
        // away.
        if (accounts == null || accounts.length == 0) {
            accounts = new Character[]{new Character("admin", (byte) 1, (short) 2)};
            currentIndex = 0;
            dirty = true;
            saveAccounts();
        }
        if (addAdminAccount()) {
            dirty = true;
        }
        // The stored index is range-checked against the slot count after any admin account has
        // been added.
        if (currentIndex < 0 || currentIndex >= slotCount()) {
            currentIndex = 0;
        }
        // This rewrites the file in the current format whenever an older save was upgraded or a
        // default was filled in.
        if (dirty) {
            saveAccounts();
        }
    }

    // Saves of format 27 and 28 kept some quest flags at old indexes; move them.
    static void migrateQuestFlags(Character player, int version) {
        // Formats other than 27 and 28 are returned unchanged, as is a null player.
        if (player == null || version < 27 || version >= 29) {
            return;
        }
        int[] state = player.questState;
        boolean z = isSpecialId(state[54]);
        boolean z1 = isSpecialId(state[61]);
        boolean z2 = isSpecialId(state[67]);
        if (z) {
            copyRange(state, 54, 80, 7);
        }
        if (z1) {
            copyRange(state, 61, 87, 6);
        }
        if (z2) {
            copyRange(state, 67, 93, 7);
        }
        // The three checks above are all made before anything is cleared, so clearing one range
        // cannot change which blocks were copied. When z1 is set, the widest range is cleared and
        // the other branches are skipped.
        if (z1) {
            clearRange(state, 54, 69);
        } else if (z2) {
            // state[65] is saved and put back so that clearing 54 to 69 leaves that one value
            // unchanged.
            int i1 = state[65];
            clearRange(state, 54, 69);
            state[65] = i1;
        } else if (z) {
            clearRange(state, 54, 60);
        }
        if (z2) {
            clearRange(state, 70, 73);
        }
    }
}
