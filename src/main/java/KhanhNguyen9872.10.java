import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class KhanhNguyen9872 implements Runnable {

    private static final int CONST_39 = 39;
    private static final int CONST_122 = 122;
    private static final int CONST_114 = 114;
    private static final int CONST_113 = 113;
    private static final int CONST_111 = 111;
    private static final int CONST_110 = 110;
    private static final int CONST_108 = 108;
    private static final int CONST_105 = 105;
    private static final int CONST_100 = 100;
    private static final int CONST_80 = 80;
    private static final int CONST_74 = 74;
    private static final int CONST_100001 = 100001;
    private static final int CONST_30 = 30;
    private static final int CONST_63K = 63;
    private static final int CONST_64L = 64;
    private static final int CONST_63M = 63;
    private static final int CONST_32 = 32;
    private static final int CONST_31 = 31;
    private static final int CONST_12 = 12;
    private static final int CONST_64Q = 64;
    private static final int CONST_63R = 63;
    private static final int CONST_64S = 64;
    private static final int CONST_4T = 4;
    private static final int CONST_8U = 8;
    private static final int CONST_7 = 7;
    private static final int CONST_8W = 8;
    private static final long FLUSH_DELAY_MS = 25L;
    private static final int CONST_4Y = 4;
    private static final int MAP_BYTES_LIMIT = 12288;
    private static final int CONST_48 = 48;
    private static final int CONST_98304 = 98304;
    private static final long MAX_CACHE_BYTES = 262144L;
    private static final long CONST_3000A = 3000L;
    private static final long CONST_3000B = 3000L;
    private static final int CONST_24 = 24;
    private static final int CONST_100G = 100;
    private static final int CONST_53 = 53;
    private static final byte SLOT_TYPE_MARK = 8;
    private static final byte TYPE_BYTE_77 = 77;
    private static final byte TYPE_BYTE_6 = 6;
    private static final byte PROTOCOL_VERSION = 9;

    private static Character[] list;
    private static int current;
    private static boolean real;
    private static int count;
    private static boolean dirty;
    private static int counter1;
    private static long counter2;
    private static long[] expTable;
    private static long totalExp = -1L;
    private static String status = "offline";
    private static byte[] buffer;
    private static final Object lock = new Object();
    private static final byte[] types = new byte[128];
    private static final byte[][] packets = new byte[128][];
    private static int length;
    private static volatile Thread worker;
    private static final Object workerLock = new Object();
    private static final byte[] lowTypes = new byte[CONST_64Q];
    private static final byte[][] lowPackets = new byte[CONST_64Q][];
    private static int lowHead;
    private static int lowTail;
    private static int lowLength;
    private static final byte[] highTypes = new byte[CONST_64Q];
    private static final byte[][] highPackets = new byte[CONST_64Q][];
    private static int highHead;
    private static int highTail;
    private static int highLength;
    private static final int[] selectionIds = new int[CONST_32];
    private static int selectionHead;
    private static int selectionTail;
    private static int selectionLength;
    private static final int[] pairX = new int[CONST_64S];
    private static final int[] pairY = new int[CONST_64S];
    private static int pairHead;
    private static int pairTail;
    private static int pairLength;
    private static final byte[] mapInfoTypes = new byte[CONST_64S];
    private static final byte[] mapInfoStates = new byte[CONST_64S];
    private static final byte[][] mapInfoData = new byte[CONST_64S][];
    private static final boolean[] mapInfoReady = new boolean[CONST_64S];
    private static final boolean[] mapInfoUsed = new boolean[CONST_64S];
    private static int mapInfoCount;
    private static int mapInfoIndex;
    private static int mapInfoId;
    private static volatile boolean started;
    private static final Object mapCacheLock = new Object();
    private static final Object clientLock = new Object();
    private static final int WORKER_COUNT = 3;
    private static Thread jobWorker;
    private static Thread[] pairWorkers;
    private static volatile boolean running;
    private static int generation;
    private static long tick;
    private static int activeCount;
    private static int[] ids;
    private static int[] capacity;
    private static byte[] tao;
    private static byte[] slot;
    private static boolean[] active;
    private static boolean[] type;
    private static byte[] data;
    private static short[] packed;
    private static int clientCount;
    private static final int[] clients = new int[64];
    static final byte CODE_0 = 0;
    static final byte CODE_1 = 1;
    static final byte CODE_2 = 2;
    static final byte CODE_5 = 5;
    static final byte CODE_6 = 6;
    static final byte CODE_7 = 7;
    static Class cachedClass;

    /**
     * Format per slot is one count byte, then count pairs of (byte level, int cost), so 5 bytes
     * per entry. A full slot of 20 takes 1 + 20 * 5 = 101 bytes. The levels and costs rows must
     * hold at least the capped count.
     */
    private static void writeGemSlots(DataOutputStream destination, byte[] counts, byte[][] levels, int[][] costs) throws Exception {
        for (int slot = 0; slot < counts.length; ++slot) {
            // Masking reads the stored byte as 0 to 255. A negative byte therefore becomes a large
            // count that is capped, never a negative loop bound.
            int count = counts[slot] & 0xff;
            if (count > 20) {
                count = 20;
            }
            destination.writeByte(count);
            for (int index = 0; index < count; ++index) {
                destination.writeByte(levels[slot][index]);
                destination.writeInt(costs[slot][index]);
            }
        }
    }

    /**
     * An out-of-range slot is ignored without an error. All 20 positions are cleared, not just the
     * first count, so both rows must be at least 20 wide.
     */
    static void clearGemSlot(byte[] counts, byte[][] levels, int[][] costs, int slot) {
        if (slot < 0 || slot >= counts.length) {
            return;
        }
        counts[slot] = 0;
        for (int index = 0; index < 20; ++index) {
            levels[slot][index] = 0;
            costs[slot][index] = 0;
        }
    }

    /**
     * Either slot being out of range makes this a no-op. Only the first count entries are copied
     * and the rest of the target row is zeroed, so no earlier contents survive in the target.
     */
    static void copyGemSlot(byte[] sourceCounts, byte[][] sourceLevels, int[][] sourceCosts,
                            int sourceSlot, byte[] targetCounts, byte[][] targetLevels,
                            int[][] targetCosts, int targetSlot) {
        if (sourceSlot < 0 || sourceSlot >= sourceCounts.length || targetSlot < 0
                || targetSlot >= targetCounts.length) {
            return;
        }
        // Capped at 20 so a bad source count cannot run past the 20-wide rows.
        int count = sourceCounts[sourceSlot] & 0xff;
        if (count > 20) {
            count = 20;
        }
        targetCounts[targetSlot] = (byte) count;
        for (int index = 0; index < 20; ++index) {
            targetLevels[targetSlot][index] = index < count ? sourceLevels[sourceSlot][index] : 0;
            targetCosts[targetSlot][index] = index < count ? sourceCosts[sourceSlot][index] : 0;
        }
    }

    /**
     * A null owner or an out-of-range index does nothing. Level and time go back to -1, the empty
     * markers the constructor sets.
     */
    static void resetGemSlot(Character owner, int index) {
        if (owner == null || index < 0 || index >= owner.gemLevels.length) {
            return;
        }
        owner.gemLevels[index] = -1;
        owner.gemCosts[index] = 0;
        owner.gemOwned[index] = false;
        owner.gemGrades[index] = 0;
        owner.gemStates[index] = 0;
        owner.gemTimes[index] = -1L;
        clearGemSlot(
                owner.gemSlotCounts,
                owner.gemOptionValues,
                owner.gemOptionAmounts,
                index);
    }

    /**
     * Resets every gem slot, then each lockTimes entry through Fishing.clearSlot.
     */
    static void resetAllGems(Character owner) {
        if (owner == null) {
            return;
        }
        for (int index = 0; index < owner.gemLevels.length; ++index) {
            resetGemSlot(owner, index);
        }
        for (int i = 0; i < owner.lockTimes.length; i++) {
            Fishing.clearSlot(owner, i);
        }
    }

    /**
     * An out-of-range index is ignored, but owner must be non-null. Both the 20-wide slot row and
     * the 8-wide option row at this index are cleared together with the scalar fields.
     */
    static void resetOptionSlot(Character owner, int index) {
        if (index < 0 || index >= owner.skillLevels.length) {
            return;
        }
        owner.skillLevels[index] = -1;
        owner.skillCosts[index] = 0;
        owner.skillTypes[index] = 0;
        owner.skillStates[index] = 0;
        owner.skillTimes[index] = 0;
        owner.skillExpiries[index] = -1L;
        clearGemSlot(
                owner.skillSlotCounts,
                owner.skillSlotTypes,
                owner.skillSlotAmounts,
                index);
        clearSkillSlot(
                owner.skillOptionCounts,
                owner.skillOptionIds,
                owner.skillOptionValues,
                index);
    }

    private static void resetAllOptions(Character owner) {
        for (int index = 0; index < owner.skillLevels.length; ++index) {
            resetOptionSlot(owner, index);
        }
    }

    /**
     * Values go to -1 as the empty marker while quality goes to 0. Rows must be at least CONST_8U
     * (8) wide.
     */
    static void clearSkillSlot(byte[] counts, short[][] values, byte[][] quality, int slot) {
        if (slot < 0 || slot >= counts.length) {
            return;
        }
        counts[slot] = 0;
        for (int index = 0; index < CONST_8U; ++index) {
            values[slot][index] = -1;
            quality[slot][index] = 0;
        }
    }

    /**
     * Either slot being out of range makes this a no-op. The target tail past count is filled with
     * -1 and 0, matching clearSkillSlot, so a copied slot looks freshly cleared beyond its count.
     */
    static void copySkillSlot(byte[] sourceCounts, short[][] sourceValues, byte[][] sourceQuality,
                              int sourceSlot, byte[] targetCounts, short[][] targetValues,
                              byte[][] targetQuality, int targetSlot) {
        if (sourceSlot < 0 || sourceSlot >= sourceCounts.length || targetSlot < 0
                || targetSlot >= targetCounts.length) {
            return;
        }
        int count = sourceCounts[sourceSlot] & 0xff;
        if (count > CONST_8U) {
            count = CONST_8U;
        }
        targetCounts[targetSlot] = (byte) count;
        for (int index = 0; index < CONST_8U; ++index) {
            targetValues[targetSlot][index] = index < count ? sourceValues[sourceSlot][index] : -1;
            targetQuality[targetSlot][index] = index < count ? sourceQuality[sourceSlot][index] : 0;
        }
    }

    /**
     * Clears every id/value slot group, including the item sockets whose length comes from the
     * capacity chosen in the constructor.
     */
    private static void resetSkills(Character owner) {
        for (int slot = 0; slot < owner.itemSocketCounts.length; ++slot) {
            clearSkillSlot(owner.itemSocketCounts, owner.itemSocketIds,
                    owner.itemSocketValues, slot);
        }
        for (int slot = 0; slot < owner.buffCounts.length; ++slot) {
            clearSkillSlot(owner.buffCounts, owner.buffIds, owner.buffValues, slot);
        }
        for (int slot = 0; slot < owner.runeCounts.length; ++slot) {
            clearSkillSlot(owner.runeCounts, owner.runeIds, owner.runeValues, slot);
        }
        for (int slot = 0; slot < owner.relicCounts.length; ++slot) {
            clearSkillSlot(owner.relicCounts, owner.relicIds, owner.relicValues, slot);
        }
        for (int slot = 0; slot < owner.sealCounts.length; ++slot) {
            clearSkillSlot(owner.sealCounts, owner.sealIds, owner.sealValues, slot);
        }
        for (int slot = 0; slot < owner.skillOptionCounts.length; ++slot) {
            clearSkillSlot(owner.skillOptionCounts, owner.skillOptionIds,
                    owner.skillOptionValues, slot);
        }
    }

    /**
     * A card index also clears the seal row at the same index. Both groups hold 16 entries, so the
     * indexes line up.
     */
    private static void resetQueue(Character owner) {
        for (int index = 0; index < owner.cardIds.length; ++index) {
            owner.cardIds[index] = -1;
            owner.cardGrades[index] = 0;
            owner.cardStates[index] = 0;
            owner.cardTimes[index] = -1L;
            clearGemSlot(
                    owner.cardSlotCounts,
                    owner.cardOptionTypes,
                    owner.cardOptionAmounts,
                    index);
            clearSkillSlot(
                    owner.sealCounts,
                    owner.sealIds,
                    owner.sealValues,
                    index);
        }
    }

    /**
     * Store arrays are walked with the bag length, which relies on both groups holding 30 entries.
     */
    private static void resetSlots(Character owner) {
        for (int index = 0; index < owner.bagIds.length; ++index) {
            clearSlot(owner.bagIds, owner.bagLevels, owner.bagOwned, owner.bagGrades,
                    owner.bagStates, owner.bagTimes, index);
            clearSlot(owner.storeIds, owner.storeLevels, owner.storeOwned,
                    owner.storeGrades, owner.storeStates, owner.storeTimes, index);
        }
        // -1 is the same value activeSlot starts with.
        owner.activeSlot = -1;
    }

    private static void readSkillSlots(DataInputStream source, byte[] counts,
                                       short[][] values, byte[][] quality) throws Exception {
        for (int slot = 0; slot < counts.length; ++slot) {
            // Read as unsigned so a count byte can never be negative. Anything above 8 is rejected
            // before it can index past the 8-wide rows.
            int count = source.readUnsignedByte();
            if (count > CONST_8U) {
                throw new Exception("too many saved gems");
            }
            counts[slot] = (byte) count;
            for (int index = 0; index < count; ++index) {
                values[slot][index] = source.readShort();
                quality[slot][index] = source.readByte();
            }
            // Positions past count get the -1 empty marker so values from an earlier load do not
            // linger. Quality entries there keep whatever they held.
            for (int index = count; index < CONST_8U; ++index) {
                values[slot][index] = -1;
            }
        }
    }

    /**
     * Format per slot is one count byte, then count pairs of (short value, byte quality). For
     * example, count 3 takes 1 + 3 * 3 = 10 bytes. The count is capped at 8, so the output always
     * passes the reader's check in readSkillSlots.
     */
    private static void writeSkillSlots(DataOutputStream destination, byte[] counts,
                                        short[][] values, byte[][] quality) throws Exception {
        for (int slot = 0; slot < counts.length; ++slot) {
            int count = counts[slot] & 0xff;
            if (count > CONST_8U) {
                count = CONST_8U;
            }
            destination.writeByte(count);
            for (int index = 0; index < count; ++index) {
                destination.writeShort(values[slot][index]);
                destination.writeByte(quality[slot][index]);
            }
        }
    }

    /**
     * Field order must mirror writeOptions exactly: short id, byte level, unsigned count, then
     * count pairs of (byte type, int value). If it throws on a count above 20, the earlier entries
     * of owner have already been overwritten.
     */
    private static void readOptions(DataInputStream source, Character owner) throws Exception {
        for (int index = 0; index < owner.optionIds.length; ++index) {
            owner.optionIds[index] = source.readShort();
            owner.optionLevels[index] = source.readByte();
            int count = source.readUnsignedByte();
            if (count > 20) {
                throw new Exception("too many gem options");
            }
            owner.optionCounts[index] = (byte) count;
            for (int inner = 0; inner < count; ++inner) {
                owner.optionValueTypes[index][inner] = source.readByte();
                owner.optionValues[index][inner] = source.readInt();
            }
        }
    }

    /**
     * Always writes every one of the optionIds.length entries, whether or not they are empty. A
     * stored count over 20, or a negative byte read as 128 to 255, is written as 20.
     */
    private static void writeOptions(DataOutputStream destination, Character owner) throws Exception {
        for (int index = 0; index < owner.optionIds.length; ++index) {
            destination.writeShort(owner.optionIds[index]);
            destination.writeByte(owner.optionLevels[index]);
            int count = owner.optionCounts[index] & 0xff;
            if (count > 20) {
                count = 20;
            }
            destination.writeByte(count);
            for (int inner = 0; inner < count; ++inner) {
                destination.writeByte(owner.optionValueTypes[index][inner]);
                destination.writeInt(owner.optionValues[index][inner]);
            }
        }
    }

    /**
     * Every item array in Character is sized by this value.
     */
    static int slotCapacity(int requested) {
        return capacityFor(requested);
    }

    /**
     * Only clears the id/value slot groups. The Character constructor calls it after the item
     * socket arrays exist.
     */
    static void refreshProfile(Character owner) {
        resetSkills(owner);
    }

    /**
     * Each group of parallel arrays shares one slot index, so entry i across a group describes one
     * slot. -1 in an id, level or time array marks an empty slot. Option rows are 20 wide and
     * id/value rows are CONST_8U (8) wide, which the clear and copy helpers depend on.
     */
    static final class Character {

        String playerName;
        String displayName = "Offline";
        String title = "";
        String status = "";
        String note = "";
        short[] gemLevels = new short[30];
        short[] gemCosts = new short[30];
        boolean[] gemOwned = new boolean[30];
        byte[] gemGrades = new byte[30];
        byte[] gemStates = new byte[30];
        long[] gemTimes = new long[30];
        byte[] gemSlotCounts = new byte[30];
        byte[][] gemOptionValues = new byte[30][20];
        int[][] gemOptionAmounts = new int[30][20];
        long[] lockTimes = new long[2];
        byte kind;
        short level;
        int rank = 1;
        int spawnMap = 22;
        short headSprite = 1741;
        short bodySprite = 264;
        long sessionStart;
        int hp;
        int energy;
        int maxEnergy;
        boolean isOnline;
        /**
         * These large balances stay only when CurrencyWallet.isAdmin accepts the name.
         */
        int gold = 1000000000;
        int bank = 1000000000;
        int coupons = 2000000000;
        int points;
        int honor;
        byte faction = -1;
        short mood;
        int worldId = 22;
        short chestSprite = 1741;
        short chestSpriteAlt = 264;
        short[] itemIds;
        short[] itemCounts;
        boolean[] itemEnabled;
        byte[] itemGrades;
        byte[] itemStates;
        long[] itemTimes;
        byte[] itemFlags;
        byte[][] itemOptionTypes;
        int[][] itemOptionAmounts;
        byte[] itemSocketCounts;
        short[][] itemSocketIds;
        byte[][] itemSocketValues;
        short[] skillLevels = new short[10];
        short[] skillCosts = new short[10];
        byte[] skillTypes = new byte[10];
        byte[] skillStates = new byte[10];
        int[] skillTimes = new int[10];
        long[] skillExpiries = new long[10];
        byte[] skillSlotCounts = new byte[10];
        byte[][] skillSlotTypes = new byte[10][20];
        int[][] skillSlotAmounts = new int[10][20];
        byte[] skillOptionCounts = new byte[10];
        short[][] skillOptionIds = new short[10][CONST_8U];
        byte[][] skillOptionValues = new byte[10][CONST_8U];
        short[] equipIds = new short[30];
        short[] equipLevels = new short[30];
        boolean[] equipOwned = new boolean[30];
        byte[] equipGrades = new byte[30];
        byte[] equipStates = new byte[30];
        long[] equipTimes = new long[30];
        byte[] equipSlotCounts = new byte[30];
        byte[][] equipOptionTypes = new byte[30][20];
        int[][] equipOptionAmounts = new int[30][20];
        short[] bagIds = new short[30];
        short[] bagLevels = new short[30];
        boolean[] bagOwned = new boolean[30];
        byte[] bagGrades = new byte[30];
        byte[] bagStates = new byte[30];
        long[] bagTimes = new long[30];
        short[] storeIds = new short[30];
        short[] storeLevels = new short[30];
        boolean[] storeOwned = new boolean[30];
        byte[] storeGrades = new byte[30];
        byte[] storeStates = new byte[30];
        long[] storeTimes = new long[30];
        short activeSlot = -1;
        int activeIndex = -1;
        short[] costumeIds = new short[16];
        byte[] costumeGrades = new byte[16];
        byte[] costumeStates = new byte[16];
        long[] costumeTimes = new long[16];
        byte[] costumeSlotCounts = new byte[16];
        byte[][] costumeOptionTypes = new byte[16][20];
        int[][] costumeOptionAmounts = new int[16][20];
        short[] cardIds = new short[16];
        byte[] cardGrades = new byte[16];
        byte[] cardStates = new byte[16];
        long[] cardTimes = new long[16];
        byte[] cardSlotCounts = new byte[16];
        byte[][] cardOptionTypes = new byte[16][20];
        int[][] cardOptionAmounts = new int[16][20];
        short[] petIds = new short[5];
        byte[] petGrades = new byte[5];
        byte[] petStates = new byte[5];
        long[] petTimes = new long[5];
        byte[] petSlotCounts = new byte[5];
        byte[][] petOptionTypes = new byte[5][20];
        int[][] petOptionAmounts = new int[5][20];
        byte[] buffCounts = new byte[30];
        short[][] buffIds = new short[30][CONST_8U];
        byte[][] buffValues = new byte[30][CONST_8U];
        byte[] runeCounts = new byte[16];
        short[][] runeIds = new short[16][CONST_8U];
        byte[][] runeValues = new byte[16][CONST_8U];
        byte[] sealCounts = new byte[16];
        short[][] sealIds = new short[16][CONST_8U];
        byte[][] sealValues = new byte[16][CONST_8U];
        byte[] relicCounts = new byte[5];
        short[][] relicIds = new short[5][CONST_8U];
        byte[][] relicValues = new byte[5][CONST_8U];
        short[] titleIds = new short[5];
        byte[] titleGrades = new byte[5];
        byte[] titleStates = new byte[5];
        long[] titleTimes = new long[5];
        byte[] titleSlotCounts = new byte[5];
        byte[][] titleOptionTypes = new byte[5][20];
        int[][] titleOptionAmounts = new int[5][20];
        short[] optionIds = new short[32];
        byte[] optionLevels = new byte[32];
        byte[] optionCounts = new byte[32];
        byte[][] optionValueTypes = new byte[32][20];
        int[][] optionValues = new int[32][20];
        byte startupMode;
        short startItem;
        short startItemAlt;
        short fishingMin = 5;
        short fishingMax = 5;
        int craftLevel = 5;
        int craftRate = 5;
        byte[] slotIndexes = new byte[CONST_24];
        byte[] slotTimes = new byte[CONST_24];
        int startCount;
        short startIndex = -1;
        boolean startFlag;
        byte fatigue = -1;
        int mapStartId = 22;
        short mapStartX = 228;
        short mapStartY = 192;
        int mapX;
        int mapY;
        int mapZ;
        boolean mapLocked;
        long mapTime;
        int homeMapId = 22;
        short homeX = 228;
        short homeY = 192;
        int homeZ;
        boolean homeLocked;
        boolean friendFlag;
        boolean tradeLock;
        boolean duelFlag;
        int duelCount;
        int[] questFlags = new int[CONST_122];
        byte partyRole;
        short partyId;
        byte partyIndex;
        byte[] petFlags = new byte[21];
        byte[] effectIds = new byte[16];
        short[] effectLevels = new short[16];
        short[] effectCosts = new short[16];
        long[] effectExpiries = new long[16];
        long[] effectStarts = new long[16];
        byte[] mailSlots = new byte[3];
        byte[] mailStates = new byte[5];
        byte[] mailIds = new byte[10];
        int chatChannel = 1;
        int chatCount;
        SaveSlot saveSlot;
        long saveTime;
        boolean saveDirty;
        int saveIndex = -1;
        byte saveKind;

        /**
         * Uses a requested item capacity of 30.
         */
        Character(String playerName, byte kind, short level) {
            this(playerName, kind, level, 30);
        }

        Character(String playerName, byte kind, short level, int requestedCapacity) {
            this.playerName = playerName;
            this.kind = kind;
            this.level = level;
            // Names that CurrencyWallet does not accept start with smaller balances.
            if (!CurrencyWallet.isAdmin(playerName)) {
                gold = 100_000;
                bank = 100_000;
                coupons = 100;
            }
            // All item arrays take the same cap, so an index refers to one item across all of
            // them.
            int cap = KhanhNguyen9872.slotCapacity(requestedCapacity);
            itemIds = new short[cap];
            itemCounts = new short[cap];
            itemEnabled = new boolean[cap];
            itemGrades = new byte[cap];
            itemStates = new byte[cap];
            itemTimes = new long[cap];
            itemFlags = new byte[cap];
            itemOptionTypes = new byte[cap][20];
            itemOptionAmounts = new int[cap][20];
            itemSocketCounts = new byte[cap];
            itemSocketIds = new short[cap][CONST_8U];
            itemSocketValues = new byte[cap][CONST_8U];
            // Java fills new arrays with zero, so empty ids and times must be set to -1
            // explicitly.
            for (int i = 0; i < itemIds.length; ++i) {
                itemIds[i] = -1;
                itemTimes[i] = -1L;
            }
            // One loop covers every fixed 30-entry group. Resizing any of them means changing this
            // bound.
            for (int i = 0; i < 30; ++i) {
                equipIds[i] = -1;
                equipTimes[i] = -1L;
                bagIds[i] = -1;
                bagTimes[i] = -1L;
                storeIds[i] = -1;
                storeTimes[i] = -1L;
                gemLevels[i] = -1;
                gemTimes[i] = -1L;
            }
            for (int i = 0; i < skillLevels.length; ++i) {
                skillLevels[i] = -1;
                skillExpiries[i] = -1L;
            }
            // Costume and card groups both hold 16 entries, so one loop fills both.
            for (int i = 0; i < costumeIds.length; ++i) {
                costumeIds[i] = -1;
                costumeTimes[i] = -1L;
                cardIds[i] = -1;
                cardTimes[i] = -1L;
            }
            for (int i = 0; i < petIds.length; ++i) {
                petIds[i] = -1;
                petTimes[i] = -1L;
            }
            for (int i = 0; i < titleIds.length; ++i) {
                titleIds[i] = -1;
                titleTimes[i] = -1L;
            }
            for (int i = 0; i < slotIndexes.length; ++i) {
                slotIndexes[i] = -1;
            }
            for (int i = 0; i < effectIds.length; ++i) {
                effectIds[i] = -1;
            }
            // refreshProfile must run after the item socket arrays above are allocated, because
            // resetSkills walks them.
            clearCounters();
            KhanhNguyen9872.refreshProfile(this);
            for (int i = 0; i < optionIds.length; ++i) {
                optionIds[i] = -1;
            }
            // startupMode is still 0 at this point, so the constructor always seeds start slot 0.
            resetBuffer();
            // Starting items are placed after the -1 fill so it does not wipe them.
            itemIds[0] = 17;
            itemCounts[0] = 99;
            itemEnabled[0] = true;
            itemIds[1] = 22;
            itemCounts[1] = 99;
            itemEnabled[1] = true;
            // Equip slots 0 to 9 get ids 13 to 22, for example slot 4 gets 17.
            for (int i = 0; i < 10; ++i) {
                equipIds[i] = (short) (13 + i);
                equipLevels[i] = 99;
                equipOwned[i] = true;
            }
            energy = 50;
            maxEnergy = 100;
            isOnline = false;
            questFlags[4] = 20;
            questFlags[40] = 6;
            questFlags[44] = 20;
            questFlags[48] = 2;
            questFlags[100] = 1;
            questFlags[101] = 1;
            questFlags[102] = 2;
            FujukaEvent.markDailyEntryRefresh(this);
            ArenaChallenge.resetBoardSlots(this);
        }

        /**
         * Enabled and owned are derived purely from whether the matching id is non-negative.
         */
        void refreshFlags() {
            for (int i = 0; i < itemIds.length; ++i) {
                itemEnabled[i] = itemIds[i] >= 0;
                equipOwned[i] = equipIds[i] >= 0;
            }
        }

        /**
         * All CONST_24 (24) start slots are emptied first. Only mode 0 then seeds slot 0, giving
         * startCount 1 and startIndex 0.
         */
        void resetBuffer() {
            for (int i = 0; i < slotIndexes.length; ++i) {
                slotIndexes[i] = -1;
                slotTimes[i] = 0;
            }
            // Masking makes every non-zero byte, including negative ones, count as a mode that
            // leaves the slots empty.
            if ((startupMode & 0xff) == 0) {
                slotIndexes[0] = 0;
                slotTimes[0] = 0;
                startCount = 1;
                startIndex = 0;
            } else {
                startCount = 0;
                startIndex = -1;
            }
        }

        /**
         * The three mail arrays use -1 as their empty marker, not zero.
         */
        void clearCounters() {
            for (int i = 0; i < mailSlots.length; ++i) {
                mailSlots[i] = -1;
            }
            for (int i = 0; i < mailStates.length; ++i) {
                mailStates[i] = -1;
            }
            for (int i = 0; i < mailIds.length; ++i) {
                mailIds[i] = -1;
            }
        }
    }
}
