/*
 * Runs one timed clan territory run for the current player, held entirely in static state: entry
 * and refill counters in the player's questFlags, a bitmask of opened doors, a phase deadline, and
 * per-gate slot tables. enterTerritory starts a run and hands out a key. openLockedGate spends
 * keys to open doors, and canPassGates decides whether a walk between maps is allowed. tickTimers
 * moves the run to the final map or closes it when the deadline passes. While a run is active,
 * patchPacket rewrites a map packet's slot block: it filters and rolls slot values and appends
 * extra slots built by fillFromPrepared and addExtraSlots from records stored earlier by
 * prepareSlots and setPreparedSlot. resetState returns every field to its starting value and is
 * the common way out of a run.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

final class ClanTerritory {


    /**
     * Item handed out on entry with a ten-minute expiry and consumed by openLockedGate for each
     * door.
     */
    static final int keyItemId = 0x104;


    static final int relicItemId = 0x119;

 
    /**
     * Index into questFlags holding the remaining entries; enterTerritory takes one and
     * refillEntry adds one.
     */
    static final int entrySlot = 108;


    /**
     * Index into questFlags holding the remaining refills; refillEntry trades one of these for one
     * entry.
     */
    static final int useSlot = 109;



    /**
     * First territory map; entry, re-entry and recall place the player here at (0xbf, 0x90), and
     * opening it with a key starts the one-hour phase.
     */
    private static final int mainGateId = 0x50;


    /**
     * Final map, reached only when tickTimers ends the warning period; it is excluded from door
     * passing, upgrades and bonuses.
     */
    private static final int lastGateId = 0xa7;


    /**
     * Also compared as a slot type: records of this type are dropped from patched packets, and
     * typeBonus gives such a slot 20.
     */
    private static final int secondGateId = 0x51;


    /**
     * Slot type whose action starts the warning; it gets the full int cap and a bonus of 2 outside
     * the final map.
     */
    private static final int bossTypeId = 0x52;


    /**
     * Slot type dropped from patched packets everywhere except the boosted final map.
     */
    private static final int trapTypeId = 0xd1;


    /**
     * Slot type with the large cap, and with scaledLimit cut to 5 percent of the base.
     */
    private static final int wideTypeId = 0xdf;

    
    /**
     * Maximum value for ordinary slot types and the starting value of each extra slot appended by
     * addExtraSlots.
     */
    private static final int defaultCap = 0x1e8480;


    private static final int hugeCap = 0x77359400;

    
    /**
     * Equal to Integer.MAX_VALUE; used as the clamp for point totals and seconds.
     */
    private static final int maxIntCap = 0x7fffffff;


    private static final int percentBase = 100;


    /**
     * Unit that scaledLimit and gateCapacity multiply by 2, 3 or 20.
     */
    private static final int baseCapacity = 2100;

    
    /**
     * Starting value and default maximum of extra slot 0.
     */
    private static final int bigCap = 0x1312d00;


    /**
     * Length of the pre-start phase; the entry key expires at the same moment.
     */
    private static final int tenMinutesSeconds = 600;


    private static final int oneHourSeconds = 3600;



    private static final int halfHourSeconds = 1800;

    
    private static final int oneMinuteSeconds = 60;

 
    /**
     * In the boosted final map, only packet slots with an original index of 127 or more are kept,
     * and capacity shrinks by 127.
     */
    private static final int flagThreshold = 127;


    /**
     * Marks a slot value that is not rolled yet, and marks the absence of a prepared gate.
     */
    private static final int noSlot = -1;


    /**
     * Maps counted as territory; the position of an id in this array indexes every per-gate array
     * and its bit in openedMask, and twelve entries fit in an int mask.
     */
    private static final int[] gateIds = {80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 167};


    // Base slot count per gate, indexed like gateIds
    private static final int[] slotCounts = {
        0, 24, 14, 28, 24, 36,
        24, 11, 27, 14, 1, 230
    };


    /**
     * True from a successful enterTerritory until resetState; nearly every method returns early
     * without it.
     */
    private static boolean active;


    /**
     * Set once the main gate is opened; after that, setFlagByName refuses changes and players
     * outside cannot join.
     */
    private static boolean started;


    /**
     * Set by startWarning; when the deadline passes with this set, tickTimers moves to the final
     * map instead of closing.
     */
    private static boolean warning;



    /**
     * Set in the final map after the first sold-out action; it changes slot filtering, capacity
     * and rolling there.
     */
    private static boolean boosted;


    /**
     * Set by finishTerritory; blocks a second finish and any further warning.
     */
    private static boolean finished;

  
    /**
     * Bit i is set when gateIds[i] has been opened.
     */
    private static int openedMask;

    /**
     * Keys used on maps 0x57 to 0x59; the third opens gate 0x5a.
     */
    private static int keyUseCount;

 
    /**
     * Map the player stood on before entering; closeTerritory returns there, and resetState sets
     * it back to 22.
     */
    private static int lastSlot = 22;


    /**
     * Deadline of the current phase in epoch milliseconds; 0 means no timer.
     */
    private static long endTimeMs;


    /**
     * One bit per index from BossSaveStore.indexOfOnlineMember; grantEntries and revokeEntries
     * clear it.
     */
    private static int flagMask;


    /**
     * Per gate, the values of the kept packet slots in written order; entries hold noSlot until
     * rolled.
     */
    private static int[][] slotValues = new int[gateIds.length][];


    /**
     * Upgrade stage per gate: 0 none, 1 after fillFromPrepared adds extra slot 0, 2 after
     * addExtraSlots.
     */
    private static byte[] slotLevels = new byte[gateIds.length];

    /**
     * Type of extra slot 0, copied from the chosen prepared record.
     */
    private static int[] slotTypes = new int[gateIds.length];


    private static short[] slotParamA = new short[gateIds.length];


    private static short[] slotParamB = new short[gateIds.length];



    /**
     * Lock flag of extra slot 0; when set, gateCapacity multiplies the base by 20.
     */
    private static boolean[] slotLocked = new boolean[gateIds.length];


    /**
     * Level byte of extra slot 0; slotLevelOf reads 0 as 1.
     */
    private static byte[] slotPct = new byte[gateIds.length];


    /**
     * Value of extra slot 0, starting at bigCap.
     */
    private static int[] slotBonus = new int[gateIds.length];


    /**
     * Values of extra slots 1 and up, one per prepared record of type 0x51 added by each
     * addExtraSlots call.
     */
    private static int[][] extraValues = new int[gateIds.length][];


    /**
     * Level bytes matching extraValues position for position.
     */
    private static byte[][] extraPcts = new byte[gateIds.length][];


    /**
     * Gate whose records the prepared arrays hold; only one gate is prepared at a time.
     */
    private static int preparedId = noSlot;


    /**
     * Record count from prepareSlots; slotCapacity only uses it for the boosted final map.
     */
    private static int preparedCount;


    /**
     * Along with the next three arrays, stores per-record type, parameters and lock from
     * setPreparedSlot; fillFromPrepared copies one record, and the 0x51 records feed the extra
     * slots.
     */
    private static byte[] preparedTypes;


    private static short[] preparedA;


    private static short[] preparedB;


    private static boolean[] preparedLocked;

    /**
     * Static-only class; no instances are made.
     */
    private ClanTerritory() {
    }

    /**
     * Replaces the arrays with new ones instead of clearing them, so no table from the ended run
     * survives; called on close, on revoke and when entry fails.
     */
    static void resetState() {
        active = false;
        started = false;
        warning = false;
        boosted = false;
        finished = false;
        openedMask = 0;
        keyUseCount = 0;
        lastSlot = 22;
        endTimeMs = 0L;
        flagMask = 0;
        slotValues = new int[gateIds.length][];
        slotLevels = new byte[gateIds.length];
        slotTypes = new int[gateIds.length];
        slotParamA = new short[gateIds.length];
        slotParamB = new short[gateIds.length];
        slotLocked = new boolean[gateIds.length];
        slotPct = new byte[gateIds.length];
        slotBonus = new int[gateIds.length];
        extraValues = new int[gateIds.length][];
        extraPcts = new byte[gateIds.length][];
        clearPrepared();
    }

    /**
     * Only for players whose questFlags[0] is positive, the same test enterTerritory uses; zero or
     * negative counters become 1, and positive counts are kept. A null player or null flags are
     * ignored.
     */
    static void restoreEntries(KhanhNguyen9872.Character player) {
        if (player == null || player.questFlags == null) {
            return;
        }
        if (player.questFlags[0] > 0) {
            if (player.questFlags[entrySlot] <= 0) {
                player.questFlags[entrySlot] = 1;
            }
            if (player.questFlags[useSlot] <= 0) {
                player.questFlags[useSlot] = 1;
            }
        }
    }


    /**
     * Sets both counters to exactly 1 whatever they held, without the questFlags[0] test that
     * restoreEntries applies.
     */
    static void grantEntries() {
        int[] flags = KhanhNguyen9872.currentPlayer().questFlags;
        flags[entrySlot] = 1;
        flags[useSlot] = 1;
        flagMask = 0;
    }


    /**
     * When a run is active, resetState ends it at once but does not move the player, unlike
     * closeTerritory.
     */
    static void revokeEntries() {
        int[] flags = KhanhNguyen9872.currentPlayer().questFlags;
        flags[entrySlot] = 0;
        flags[useSlot] = 0;
        flagMask = 0;
        if (active) {
            resetState();
        }
    }

 
    /**
     * Returns 0 with no run, -2 once started, -1 when the name is not found, and 1 on success;
     * setting the same name twice leaves the mask unchanged and still returns 1.
     */
    static int setFlagByName(String name) {
        if (!active) {
            return 0;
        }
        if (started) {
            return -2;
        }
        int bossId = BossSaveStore.indexOfOnlineMember(name);
        if (bossId < 0) {
            return -1;
        }
        flagMask |= 1 << bossId;
        return 1;
    }

 
    /**
     * Limits ids to 0..30, so the sign bit is never tested.
     */
    static boolean hasFlag(int flagId) {
        return flagId >= 0 && flagId < 31 && (flagMask & 1 << flagId) != 0;
    }


    /**
     * Each pass of mask &= mask - 1 clears the lowest set bit, so the loop runs once per flag; for
     * example, 0b1011 takes three passes.
     */
    static int countFlags() {
        int count = 0;
        for (int mask = flagMask; mask != 0; mask &= mask - 1) {
            count++;
        }
        return count;
    }

    static boolean isActive() {
        return active;
    }


    /**
     * The checks run in order: clan membership; during a run, a player already inside only gets
     * the timer resent, a late joiner is refused once started, and otherwise is moved to the main
     * gate. A new run needs a remaining entry and a free inventory slot.
     */
    static void enterTerritory() throws Exception {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        int[] flags = player.questFlags;
         if (flags[0] <= 0) {
            KhanhNguyen9872.sendMessage("B\u1ea1n \u0111\u00e3 c\u00f3 gia t\u1ed9c \u0111\u00e2u.");
            return;
        }
        if (active) {
            if (isValidGate(player.mapId)) {
                KhanhNguyen9872.sendTradeLimit(remainingSeconds());
                return;
            }
            if (started) {
                KhanhNguyen9872.sendMessage("L\u00E3nh \u0111\u1ecba gia t\u1ED9c \u0111\u00E3 b\u1EAFt \u0111\u1EA7u, b\u1EA1n h\u00E3y tham gia v\u00E0o l\u1EA7n sau.");
                return;
            }
            // The joining player's own map becomes the return point for the whole run.
            lastSlot = player.mapId;
            KhanhNguyen9872.switchMap(mainGateId, 0xbf, 0x90);
            KhanhNguyen9872.sendTradeLimit(remainingSeconds());
            return;
        }
        if (flags[entrySlot] <= 0) {
            KhanhNguyen9872.sendMessage("Gia t\u1ed9c c\u1ee7a b\u1ea1n \u0111\u00e3 h\u1ebft l\u01b0\u1ee3t tham gia l\u00e3nh \u0111\u1ecba.");
            return;
        }
        if (Inventory.findFreeSlot(player.itemIds) < 0) {
            KhanhNguyen9872.sendMessage("H\u00e3y \u0111\u1ec3 l\u1ea1i 1 slot tr\u1ed1ng trong r\u01b0\u01a1ng \u0111\u1ec3 nh\u1eadn ch\u00eca kho\u00e1.");
            return;
        }
        active = true;
        started = false;
        warning = false;
        boosted = false;
        finished = false;
        openedMask = 0;
        keyUseCount = 0;
        lastSlot = player.mapId;
        // 600 s × 1000 gives a ten-minute deadline for opening the main gate.
        endTimeMs = System.currentTimeMillis() + tenMinutesSeconds * 1000L;
        resetAllGates();
        // The entry is taken before the key is added so that a failed add, signalled by a negative
        // result, can give it back and roll the run back through resetState.
        flags[entrySlot]--;
        if (Inventory.addItem(keyItemId, 1, true, (byte) 0, (byte) 0,
                System.currentTimeMillis() + tenMinutesSeconds * 1000L, null, null) < 0) {
            flags[entrySlot]++;
            resetState();
            KhanhNguyen9872.sendMessage("H\u00E0nh trang kh\u00F4ng \u0111\u1EE7 ch\u1ED7 tr\u1ED1ng.");
            return;
        }
        // Saves and refreshes before moving the player so that the new counters and key exist when
        // the territory map loads.
        KhanhNguyen9872.markDirty();
        KhanhNguyen9872.refreshState();
        KhanhNguyen9872.switchMap(mainGateId, 0xbf, 0x90);
        KhanhNguyen9872.sendTradeLimit(remainingSeconds());
    }


    /**
     * Allowed only with questFlags[0] positive, no entries left, a refill left and no run active;
     * for example, entry 0 and refill 1 become entry 1 and refill 0, and the given item is
     * removed.
     */
    static void refillEntry(int itemId) throws Exception {
        int[] flags = KhanhNguyen9872.currentPlayer().questFlags;
    if (flags[0] <= 0) {
            KhanhNguyen9872.sendCommand("C\u1ea7n c\u00f3 gia t\u1ed9c \u0111\u1ec3 s\u1eed d\u1ee5ng.");
            return;
        }
        if (flags[entrySlot] != 0) {
            KhanhNguyen9872.sendCommand("Gia t\u1ed9c v\u1eabn c\u00f2n l\u01b0\u1ee3t v\u00e0o l\u00e3nh \u0111\u1ecba.");
            return;
        }
        if (flags[useSlot] == 0) {
            KhanhNguyen9872.sendCommand("\u0110\u00e3 h\u1ebft l\u01b0\u1ee3t s\u1eed d\u1ee5ng.");
            return;
        }
        if (active) {
            KhanhNguyen9872.sendCommand("L\u00e3nh \u0111\u1ecba hi\u1ec7n t\u1ea1i v\u1eabn ch\u01b0a k\u1ebft th\u00fac.");
            return;
        }
        flags[entrySlot]++;
        flags[useSlot]--;
        Inventory.removeItem(itemId, 1);
        KhanhNguyen9872.sendCommand("Gia t\u1ed9c nh\u1eadn \u0111\u01b0\u1ee3c th\u00eam 1 l\u1ea7n l\u00e3nh \u0111\u1ecba gia t\u1ed9c.");
    }

    
    /**
     * The key is consumed before the branch is chosen. On the main gate it opens gates 0x50 to
     * 0x53 and starts the run. On 0x57 to 0x59 it counts keys toward 0x5a. On any other gate
     * except the final one, it opens the gate three ids higher; for example, 0x51 opens 0x54.
     */
    static void openLockedGate() throws Exception {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        if (!active || !isValidGate(player.mapId)) {
            KhanhNguyen9872.sendCommand("L\u00E3nh \u0111\u1ecba gia t\u1ed9c \u0111\u00E3 \u0111\u01B0\u1EE3c kh\u00E9p l\u1EA1i.");
            return;
        }
        if (!Inventory.consume(keyItemId, 1)) {
            KhanhNguyen9872.sendCommand("Kh\u00F4ng c\u00F3 ch\u00eca kh\u00f3a.");
            return;
        }
        int slot = player.mapId;
        if (slot == mainGateId) {
            if (isGateOpened(mainGateId)) {
                KhanhNguyen9872.sendCommand("C\u1EEDa n\u00E0y \u0111\u00E3 \u0111\u01B0\u1EE3c m\u1EDF");
                return;
            }
            markGateOpened(mainGateId);
            markGateOpened(0x51);
            markGateOpened(0x52);
            markGateOpened(0x53);
          started = true;
            // 3600000 ms is one hour, replacing the ten-minute pre-start deadline.
            endTimeMs = System.currentTimeMillis() + 3600000L;
            KhanhNguyen9872.sendTradeLimit(remainingSeconds());
            KhanhNguyen9872.sendCommand("C\u1eeda si\u00eau t\u1ed1c, c\u1eeda ph\u1ea3n \u0111\u00f2n, c\u1eeda n\u00e9 tr\u00e1nh \u0111\u00e3 m\u1edf.");
        } else if (slot >= 0x57 && slot <= 0x59) {
            keyUseCount++;
            KhanhNguyen9872.sendCommand(
                    new StringBuffer(String.valueOf(player.playerName))
                            .append(" \u0111\u00e3 c\u1eafm ch\u00eca kh\u00f3a c\u01a1 quan ")
                            .append(KhanhNguyen9872.readMapName(slot)).toString());
            // The counter keeps rising, so a fourth or later key reports the door as already open.
            if (keyUseCount >= 3) {
                    if (!isGateOpened(0x5a)) {
                    markGateOpened(0x5a);
                } else {
                    KhanhNguyen9872.sendCommand("C\u1EEDa n\u00E0y \u0111\u00E3 \u0111\u01B0\u1EE3c m\u1EDF");
                }
            }
        } else if (slot != lastGateId) {
            int gate = slot + 3;
            // From 0x5a the target 0x5d is not a territory gate, so the method returns without
            // saving.
            if (!isValidGate(gate)) {
                return;
            }
            if (!isGateOpened(gate)) {
                markGateOpened(gate);
                      KhanhNguyen9872.sendCommand(
                        new StringBuffer(String.valueOf(player.playerName))
                                .append(" \u0111\u00e3 c\u1eafm ch\u00eca kh\u00f3a c\u01a1 quan ")
                                .append(KhanhNguyen9872.readMapName(slot)).toString());
       } else {
                KhanhNguyen9872.sendCommand("C\u1EEDa n\u00E0y \u0111\u00E3 \u0111\u01B0\u1EE3c m\u1EDF");
            }
        }
        KhanhNguyen9872.markDirty();
        KhanhNguyen9872.refreshState();
    }

    /**
     * Moves between two non-territory maps always pass. Any move touching a territory map fails
     * without a run. Inside a run, only a move between two territory maps into an opened,
     * non-final gate passes, and every move between a territory map and an outside map is refused
     * here.
     */
    static boolean canPassGates(int from, int to) throws Exception {
        boolean fromValid = isValidGate(from);
        boolean toValid = isValidGate(to);
        if (!fromValid && !toValid) {
            return true;
        }
        if (!active) {
            KhanhNguyen9872.sendMessage("L\u00e3nh \u0111\u1ecba gia t\u1ed9c \u0111\u00e3 \u0111\u01b0\u1ee3c kh\u00e9p l\u1ea1i.");
            return false;
        }
        if (fromValid && toValid) {
            // The last gate is never entered by walking through a door
            if (to != lastGateId && isGateOpened(to)) {
                return true;
            }
         KhanhNguyen9872.sendMessage("C\u1EEDa n\u00E0y v\u1EABn ch\u01B0a \u0111\u01B0\u1EE3c m\u1EDF.");
            return false;
        }
        KhanhNguyen9872.sendMessage("C\u1EEDa n\u00E0y v\u1EABn ch\u01B0a \u0111\u01B0\u1EE3c m\u1EDF.");
        return false;
    }

    /**
     * Handles only a dead player standing in a territory map during a run; it revives them in the
     * final map at a random x when they died there, otherwise at the main gate. Returning true
     * tells the caller the death was handled.
     */
    static boolean recallFromTerritory() throws Exception {
        if (!active || !isValidGate(KhanhNguyen9872.getSlot())) {
            return false;
        }
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        if (!player.dead) {
            return false;
        }
        int mapId;
        int posX;
        int posY;
        if (player.mapId == lastGateId) {
            mapId = lastGateId;
            posX = 0xe6 + KhanhNguyen9872.nextRandom(0xc4);
            posY = 0x78;
        } else {
            mapId = mainGateId;
            posX = 0xbf;
            posY = 0x90;
        }
        KhanhNguyen9872.markOnline(player);
        KhanhNguyen9872.sendHeartbeat();
        KhanhNguyen9872.switchMap(mapId, posX, posY);
        KhanhNguyen9872.sendStats(player);
        KhanhNguyen9872.sendTradeLimit(remainingSeconds());
        return true;
    }

    /**
     * Does nothing until the deadline passes. With warning set, it clears the phase flags, empties
     * the final map's slot tables, sets a 30-minute deadline (1800000 ms) and moves the player
     * there. Any other expiry, including the ten-minute, one-hour and post-finish timers, closes
     * the run.
     */
    static void tickTimers() throws Exception {
        if (!active || endTimeMs <= 0L) {
            return;
        }
        if (remainingSeconds() > 0) {
            return;
        }
        if (warning) {
            warning = false;
            boosted = false;
            finished = false;
            resetGate(lastGateId);
            endTimeMs = System.currentTimeMillis() + 1800000L;
            KhanhNguyen9872.switchMap(lastGateId,
                    0xe6 + KhanhNguyen9872.nextRandom(0xc4), 0x78);
            KhanhNguyen9872.sendTradeLimit(remainingSeconds());
            KhanhNguyen9872.sendCommand("\u0110\u00e2y n\u01a1i m\u00e0 c\u00e1c c\u1ed1 nh\u1eabn gi\u1ea3 \u0111\u00e3 t\u1eebng \u0111i m\u00e0 kh\u00f4ng tr\u1edf v\u1ec1, h\u00e3y c\u1ea9n th\u1eadn v\u1edbi qu\u00e1i v\u1eadt v\u00e0 kh\u00f4ng kh\u00ed \u1edf \u0111\u00e2y.");
        } else {
            closeTerritory();
        }
    }

    static boolean isValidGate(int gateId) {
        return gateIndex(gateId) >= 0;
    }

    static boolean isGateActive(int gateId) {
        return active && isValidGate(gateId);
    }

 
    /**
     * Gives the record count written into the patched block's header: the gate's capacity, plus
     * one for extra slot 0 at stage 1 or more, plus the extras at stage 2. For example, gate 81
     * with capacity 24 at stage 2 with 3 extras gives 28.
     */
    static int effectiveCount(int gateId, int baseCount) {
        if (!isGateActive(gateId)) {
            return baseCount;
        }
        int index = gateIndex(gateId);
        if (index < 0) {
            return baseCount;
        }
        int count = slotCapacity(gateId, baseCount);
        if (gateId != lastGateId && slotLevels[index] >= 1) {
            count++;
            if (slotLevels[index] >= 2 && extraValues[index] != null) {
                count += extraValues[index].length;
            }
        }
        return count;
    }

    /**
     * Must come before setPreparedSlot for the same gate; a new call replaces any prepared data,
     * even another gate's, and sizes the value table to the gate's capacity.
     */
    static void prepareSlots(int gateId, int count) {
        if (!isGateActive(gateId)) {
            return;
        }
        preparedId = gateId;
        preparedCount = count;
        preparedTypes = new byte[count];
        preparedA = new short[count];
        preparedB = new short[count];
        preparedLocked = new boolean[count];
        allocateSlots(gateId, slotCapacity(gateId, count));
    }

    /**
     * Calls for a gate other than the prepared one or for an out-of-range slot are ignored; the
     * type is stored as a byte and read back unsigned.
     */
    static void setPreparedSlot(int gateId, int slot, int type, short valueA, short valueB, boolean locked) {
        if (!isGateActive(gateId) || gateId != preparedId || slot < 0 || slot >= preparedCount) {
            return;
        }
        preparedTypes[slot] = (byte) type;
        preparedA[slot] = valueA;
        preparedB[slot] = valueB;
        preparedLocked[slot] = locked;
    }

      /**
       * Uses the slot's original packet index. Outside a run, everything passes; the boosted final
       * map keeps only index 127 and up; elsewhere, types 0x51 and 0xd1 are dropped.
       */
      static boolean isSlotAllowed(int gateId, int slot, int type) {
        if (!isGateActive(gateId)) {
            return true;
        }
        if (gateId == lastGateId && boosted) {
            return slot >= flagThreshold;
        }
     if (type == secondGateId || type == trapTypeId) {
            return false;
        }
      return true;
    }

 
    /**
     * Values are fixed lazily by written position, so later patches of the same gate repeat them
     * until allocateSlots resizes the table. Flagged records get 0 unless boosted; others get the
     * type's cap.
     */
    static int rollSlotValue(int gateId, int slot, int type, boolean flag) {
        int index = gateIndex(gateId);
        allocateSlots(gateId, slotCapacity(gateId, preparedCount));
        int[] values = slotValues[index];
        if (slot < 0 || slot >= values.length) {
            return 0;
        }
        if (values[slot] == noSlot) {
            values[slot] = resolveLevel(gateId, type, flag);
        }
        return values[slot];
    }

    /**
     * Always 0 whatever the arguments.
     */
    static int noBonus(int gateId, int slot, boolean flag) {
        return 0;
    }

 
    /**
     * For example, a flag gives 2100×20 = 42000, mode 1 gives 4200 and mode 2 gives 6300. The wide
     * type then divides by 100 before multiplying by 5, so 2100 becomes 105 and 42000 becomes
     * 2100.
     */
    static int scaledLimit(int id, boolean flag, int mode) {
        int limit = baseCapacity;
        if (flag) {
            limit *= 20;
        } else if (mode == 1) {
            limit *= 2;
        } else if (mode == 2) {
            limit *= 3;
        }

        if (id == wideTypeId) {
            limit = (limit / percentBase) * 5;
        }
        return limit;
    }

    static int maxValueFor(int type) {
        if (type == bossTypeId) {
            return maxIntCap;
        }
        return type == wideTypeId ? hugeCap : defaultCap;
    }

 
    /**
     * Bonus 2 goes only to boss-type slots outside the final map.
     */
    static int bonusFor(int gateId, int type) {
        return gateId != lastGateId && type == bossTypeId ? 2 : 0;
    }

    
    /**
     * Returns the flag unchanged; the id is not used.
     */
    static boolean echoFlag(int id, boolean flag) {
        return flag;
    }

  
    /**
     * Uses the same stage arithmetic as effectiveCount, so the appended records match the header's
     * extra share: 0 at stage 0 or in the final map, 1 at stage 1, and 1 plus the extras at stage
     * 2.
     */
    static int countExtraSlots(int gateId) {
        int index = gateIndex(gateId);
        if (!isGateActive(gateId) || index < 0 || gateId == lastGateId) {
            return 0;
        }
        if (slotLevels[index] == 0) {
            return 0;
        }
        int extra = 1;
        if (slotLevels[index] >= 2 && extraValues[index] != null) {
            extra += extraValues[index].length;
        }
        return extra;
    }

    /**
     * Extra slot 0 uses its stored type, and every later extra slot reports 0x51, the only
     * prepared type addExtraSlots counts.
     */
    static int slotTypeOf(int gateId, int slot) {
        int index = gateIndex(gateId);
        return slot == 0 ? slotTypes[index] : 0x51;
    }


    /**
     * Extra slot numbering: 0 reads slotBonus and n ≥ 1 reads extraValues[n-1]; an out-of-range n
     * reads 0.
     */
    static int slotValueOf(int gateId, int slot) {
        int index = gateIndex(gateId);
        if (slot == 0) {
            return slotBonus[index];
        }
        int[] extras = extraValues[index];
  return extras != null && slot - 1 >= 0 && slot - 1 < extras.length ? extras[slot - 1] : 0;
    }


    static int defaultValue(int gateId, int slot) {
        return slot == 0 ? bigCap : defaultCap;
    }

    /**
     * Maps 0 to 1 and anything else to 0; patchPacket passes the extra slot number, so only extra
     * slot 0 gets bonus 1.
     */
    static int invertFlag(int flag) {
        return flag == 0 ? 1 : 0;
    }


    /**
     * Only extra slot 0 varies: locked gives 42000 and boss type gives 6300; every other case
     * gives 2100.
     */
    static int gateCapacity(int gateId, int slot) {
        int index = gateIndex(gateId);
        if (slot != 0) {
            return baseCapacity;
        }
        if (slotLocked[index]) {
            return baseCapacity * 20;
        }
        if (slotTypes[index] == bossTypeId) {
            return baseCapacity * 3;
        }
        return baseCapacity;
    }


    static boolean isSlotLocked(int gateId, int slot) {
        return slot == 0 && slotLocked[gateIndex(gateId)];
    }

 
    /**
     * Extra slots 1 and up always get 20, since their type is 0x51; slot 0 gets it only if its
     * stored type is 0x51.
     */
    static int typeBonus(int gateId, int slot) {
        return slotTypeOf(gateId, slot) == secondGateId ? 20 : 0;
    }


    /**
     * For n ≥ 1, returns the parameter of the (n-1)th prepared record of type 0x51, in prepared
     * order.
     */
    static int slotParamAOf(int gateId, int slot) {
        int index = gateIndex(gateId);
        return slot == 0 ? slotParamA[index] : preparedValueOf(slot - 1, true);
    }

    static int slotParamBOf(int gateId, int slot) {
        int index = gateIndex(gateId);
        return slot == 0 ? slotParamB[index] : preparedValueOf(slot - 1, false);
    }

    /**
     * A stored 0 or a missing entry reads as level 1.
     */
    static int slotLevelOf(int gateId, int slot) {
        int index = gateIndex(gateId);
        if (slot == 0) {
            return slotPct[index] == 0 ? 1 : slotPct[index];
        }
        byte[] pcts = extraPcts[index];
        return pcts != null && slot - 1 >= 0 && slot - 1 < pcts.length && pcts[slot - 1] != 0
                ? pcts[slot - 1]
                : 1;
    }


    /**
     * Uses one slot space: 0 to capacity-1 are rolled values, capacity is extra slot 0, and
     * capacity+1 and up are extras. With capacity 24, slot 24 sets slotBonus and slot 26 sets
     * extraValues[1]. Negative values become 0.
     */
    static void setSlotValue(int gateId, int slot, int value) {
        if (!isGateActive(gateId)) {
            return;
        }
        int index = gateIndex(gateId);
        int count = slotCapacity(gateId, preparedCount);
        if (slot >= 0 && slot < count) {
            allocateSlots(gateId, count);
            slotValues[index][slot] = Math.max(0, value);
    } else if (gateId != lastGateId && slotLevels[index] >= 1 && slot == count) {
            slotBonus[index] = Math.max(0, value);
        } else if (gateId != lastGateId && slotLevels[index] >= 2) {
            int extra = slot - count - 1;
            if (extraValues[index] != null && extra >= 0 && extra < extraValues[index].length) {
                extraValues[index][extra] = Math.max(0, value);
            }
        }
    }

    /**
     * After storing the value, rerolls the level of the addressed extra slot when its type is
     * 0x51; extra = slot - capacity, so regular slots give a negative value and keep their level.
     */
    static void setSlotTypeLevel(int gateId, int slot, int level) {
        setSlotValue(gateId, slot, level);
        if (!isGateActive(gateId) || gateId == lastGateId) {
            return;
        }
        int index = gateIndex(gateId);
        int extra = slot - slotCapacity(gateId, preparedCount);
        if (extra < 0 || slotTypeOf(gateId, extra) != 0x51) {
            return;
        }
        if (extra == 0) {
            slotPct[index] = (byte) (1 + KhanhNguyen9872.nextRandom(3));
        } else if (extraPcts[index] != null && extra - 1 < extraPcts[index].length) {
            extraPcts[index][extra - 1] = (byte) (1 + KhanhNguyen9872.nextRandom(3));
        }
    }


    /**
     * A boss-type action starts the warning on any gate. In the final map, a sold-out state first
     * enables the boost and then finishes the run. Elsewhere, action 0 on an unupgraded, sold-out
     * gate fills extra slot 0, and each action 1 after that appends another batch of extras.
     */
    static void applyGateAction(int gateId, int slot, int type, int action) throws Exception {
        if (!isGateActive(gateId)) {
            return;
        }
        if (type == bossTypeId) {
            startWarning();
            return;
        }
        if (gateId == lastGateId) {
            if (KhanhNguyen9872.isSoldOut()) {
                if (boosted) {
                    finishTerritory();
                } else {
                    enableBoost();
                }
            }
            return;
        }
        int index = gateIndex(gateId);
        if (action == 0 && slotLevels[index] == 0 && KhanhNguyen9872.isSoldOut()) {
            fillFromPrepared(gateId);
   } else if (action == 1 && slotLevels[index] >= 1) {
            addExtraSlots(gateId);
      }
    }

    // Rewrites the slot block of the packet (23 bytes per record) and appends the extra slots
    static byte[] patchPacket(byte[] packet, int gateId) throws Exception {
        // The packet comes back untouched without a run, or when the block cannot be located or
        // its records run past the end.
        if (!isGateActive(gateId) || packet == null) {
            return packet;
        }
        int blockOffset = findBlockOffset(packet);
        if (blockOffset < 0) {
            return packet;
        }
        // The count byte is read unsigned, and records are 23 bytes; for example, count 3 puts the
        // end 70 bytes after the count.
        int count = packet[blockOffset] & 0xff;
        int end = blockOffset + 1 + count * 23;
        if (end > packet.length) {
            return packet;
        }
        // The header carries effectiveCount, which is based on the gate's capacity rather than on
        // how many records pass the filter.
        int slotCount = effectiveCount(gateId, count);
        // Sized for the original bytes plus room for eight more 23-byte records; the stream grows
        // if more are needed.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(packet.length + 23 * 8);
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(packet, 0, blockOffset);
        out.writeByte(slotCount);
        int written = 0;
        // Reads type at +5, level at +6, parameters at +16 and +18, and the flag at +22. Kept
        // records are renumbered through written, so the rolled values stay compact.
        for (int j = 0; j < count; j++) {
            int pos = blockOffset + 1 + j * 23;
            int type = packet[pos + 5] & 0xff;
            boolean flagged = packet[pos + 22] != 0;
            if (isSlotAllowed(gateId, j, type)) {
                int value = rollSlotValue(gateId, written, type, flagged);
                int bonus = bonusFor(gateId, type);
                writeSlotRecord(out, type, packet[pos + 6] & 0xff, value, 100, maxValueFor(type),
                        readShortAt(packet, pos + 16), readShortAt(packet, pos + 18), bonus, echoFlag(type, flagged));
                written++;
            }
        }
        // Extra slots follow the kept records, and only then does the rest of the packet resume.
        int extra = countExtraSlots(gateId);
        for (int j = 0; j < extra; j++) {
            int extraValue = slotValueOf(gateId, j);
            writeSlotRecord(out, slotTypeOf(gateId, j), slotLevelOf(gateId, j), extraValue,
                    100, defaultValue(gateId, j), (short) slotParamAOf(gateId, j), (short) slotParamBOf(gateId, j),
                    invertFlag(j), isSlotLocked(gateId, j));
        }
        out.write(packet, end, packet.length - end);
        out.flush();
        return bytes.toByteArray();
    }


    /**
     * Runs once per gate, at stage 0, and only with the gate prepared. It copies a randomly picked
     * prepared record into extra slot 0 with value bigCap and a level of 1 + nextRandom(3);
     * writeSlotRecord writes any level outside 1..3 as 1.
     */
    private static void fillFromPrepared(int gateId) throws Exception {
        int index = gateIndex(gateId);
        if (index < 0 || slotLevels[index] != 0 || preparedId != gateId || preparedCount < 1) {
            return;
        }
        int pick = KhanhNguyen9872.nextRandom(Math.max(1, preparedCount - 1));
        slotLevels[index] = 1;
        slotTypes[index] = preparedTypes[pick] & 0xff;
        slotParamA[index] = preparedA[pick];
        slotParamB[index] = preparedB[pick];
        slotLocked[index] = preparedLocked[pick];
        slotPct[index] = (byte) (1 + KhanhNguyen9872.nextRandom(3));
        slotBonus[index] = bigCap;
        KhanhNguyen9872.refreshMapState();
    }

    /**
     * Keeps existing extras and appends one per prepared 0x51 record; for example, 2 existing and
     * 3 such records give 5, with new values set to defaultCap.
     */
    private static void addExtraSlots(int gateId) throws Exception {
        int index = gateIndex(gateId);
  if (index < 0 || slotLevels[index] == 0 || preparedId != gateId) {
            return;
        }
        int extraCount = 0;
        for (int j = 0; j < preparedCount; j++) {
            if ((preparedTypes[j] & 0xff) == 0x51) {
                extraCount++;
            }
        }
        int oldCount = extraValues[index] == null ? 0 : extraValues[index].length;
        int[] values = new int[oldCount + extraCount];
        byte[] pcts = new byte[oldCount + extraCount];
        if (oldCount > 0) {
            System.arraycopy(extraValues[index], 0, values, 0, oldCount);
            System.arraycopy(extraPcts[index], 0, pcts, 0, oldCount);
        }
        for (int j = oldCount; j < values.length; j++) {
            values[j] = defaultCap;
            pcts[j] = (byte) (1 + KhanhNguyen9872.nextRandom(3));
        }
        extraValues[index] = values;
        extraPcts[index] = pcts;
        slotLevels[index] = 2;
        KhanhNguyen9872.refreshMapState();
    }

    /**
     * Clearing the final map's tables makes the next patch reroll it under the boosted filter and
     * capacity.
     */
    private static void enableBoost() throws Exception {
        if (boosted) {
            return;
        }
        boosted = true;
        resetGate(lastGateId);
        KhanhNguyen9872.refreshMapState();
    }

    /**
     * Adds 10 points and sets a 60-second deadline; when it expires, tickTimers carries the player
     * to the final map.
     */
    private static void startWarning() throws Exception {
        if (warning || finished) {
          return;
        }
        addPoints(10);
        warning = true;
        endTimeMs = System.currentTimeMillis() + 60000L;
        KhanhNguyen9872.sendTradeLimit(60);
        KhanhNguyen9872.sendCommand("C\u00f3 g\u00ec \u0111\u00f3 kh\u00f4ng \u1ed5n ???");
    }

    /**
     * Adds 20 points and sets a 60-second deadline; warning is cleared so that tickTimers closes
     * the run on expiry rather than restarting the final map.
     */
    private static void finishTerritory() throws Exception {
        if (finished) {
            return;
        }
        finished = true;
        warning = false;
        endTimeMs = System.currentTimeMillis() + 60000L;
        addPoints(20);
      if (EventCalendar.isEvent8Active()) {
            KoroKingEvent.addProgress(20);
        }
        KhanhNguyen9872.sendTradeLimit(60);
        KhanhNguyen9872.sendCommand("H\u00e0nh tr\u00ecnh l\u00e3nh \u0111\u1ecba gia t\u1ed9c \u0111\u00e3 k\u1ebft th\u00fac.");
    }


    /**
     * Sums in long and clamps; for example, 2147483640 + 20 stays at 2147483647 instead of
     * wrapping negative.
     */
    private static void addPoints(int points) {
        int[] flags = KhanhNguyen9872.currentPlayer().questFlags;
        long total = flags[104] + (long) points;
        flags[104] = total > maxIntCap ? maxIntCap : (int) total;
        KhanhNguyen9872.markDirty();
    }

    /**
     * When no run exists but the player's map is still a territory map, moves them to their saved
     * map and position.
     */
    static void restoreSavedStats() throws Exception {
        if (active) {
            return;
        }
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        if (!isValidGate(player.mapId)) {
            return;
        }
        player.mapId = player.savedMapId;
        player.posX = player.savedX;
        player.posY = player.savedY;
        KhanhNguyen9872.markDirty();
        KhanhNguyen9872.refreshState();
    }


    /**
     * The return map and spawn are read before resetState, which sets lastSlot back to 22. A dead
     * player is revived around the move.
     */
    private static void closeTerritory() throws Exception {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        int territoryId = lastSlot;
        short[] spawn = gateSpawnPosition(territoryId);
        boolean wasStarted = player.dead;
        resetState();
        if (wasStarted) {
            KhanhNguyen9872.markOnline(player);
            KhanhNguyen9872.sendHeartbeat();
        }
        KhanhNguyen9872.switchMap(territoryId, spawn[0], spawn[1]);
        if (wasStarted) {
            KhanhNguyen9872.sendStats(player);
        }
        KhanhNguyen9872.sendCommand("L\u00e3nh \u0111\u1ecba gia t\u1ed9c \u0111\u00e3 \u0111\u01b0\u1ee3c kh\u00e9p l\u1ea1i.");
    }


    /**
     * Flagged slots roll 0 until the boost is on; all other slots take the type's cap.
     */
    private static int resolveLevel(int gateId, int type, boolean flag) {
        if (!boosted && flag) {
            return 0;
        }
        return maxValueFor(type);
    }

    /**
     * Non-territory ids pass the count through. The boosted final map uses count - 127 floored at
     * 0, so 150 gives 23. Every other gate uses its fixed slotCounts entry.
     */
    private static int slotCapacity(int gateId, int count) {
        int index = gateIndex(gateId);
        if (index < 0) {
            return count;
        }
        if (gateId == lastGateId && boosted) {
            return Math.max(0, count - flagThreshold);
        }
        return slotCounts[index];
    }

  
    /**
     * Reallocates only when the size changes; a new table discards rolled values and starts every
     * entry at noSlot. A negative count becomes 0.
     */
    private static void allocateSlots(int gateId, int count) {
        int index = gateIndex(gateId);
        if (index < 0) {
            return;
        }
        if (count < 0) {
            count = 0;
        }
        if (slotValues[index] != null && slotValues[index].length == count) {
            return;
        }
        int[] values = new int[count];
 for (int j = 0; j < values.length; j++) {
            values[j] = noSlot;
        }
        slotValues[index] = values;
    }

    private static void resetGate(int gateId) {
        int index = gateIndex(gateId);
        if (index < 0) {
            return;
        }
        slotValues[index] = null;
        slotLevels[index] = 0;
        slotTypes[index] = 0;
        slotParamA[index] = 0;
        slotParamB[index] = 0;
        slotLocked[index] = false;
        slotPct[index] = 0;
        slotBonus[index] = 0;
        extraValues[index] = null;
        extraPcts[index] = null;
    }

 
    private static void resetAllGates() {
        for (int j = 0; j < gateIds.length; j++) {
            resetGate(gateIds[j]);
        }
    }

    private static void clearPrepared() {
        preparedId = noSlot;
        preparedCount = 0;
        preparedTypes = null;
        preparedA = null;
        preparedB = null;
        preparedLocked = null;
    }


    /**
     * Walks the prepared records counting only type 0x51; for example, with types [0x52, 0x51,
     * 0x30, 0x51], slot 1 returns record 3.
     */
    private static int preparedValueOf(int slot, boolean useA) {
        if (preparedTypes == null || preparedId < 0 || slot < 0) {
            return 0;
        }
        int found = 0;
        for (int j = 0; j < preparedCount; j++) {
            if ((preparedTypes[j] & 0xff) != 0x51) {
                continue;
             }

            if (found++ == slot) {
                return useA ? preparedA[j] : preparedB[j];
            }
        }
        return 0;
    }

    /**
     * Rounds up, so 1001 ms left gives 2 s; an inactive run, no deadline or a passed deadline
     * gives 0.
     */
    private static int remainingSeconds() {
        if (!active || endTimeMs <= 0L) {
            return 0;
        }
        long remaining = endTimeMs - System.currentTimeMillis();
        if (remaining <= 0L) {
            return 0;
        }
        long seconds = (remaining + 999L) / 1000L;
        return seconds > maxIntCap ? maxIntCap : (int) seconds;
    }

   
    /**
     * Checks the gate the current slot points at for stage 1 or more; the byte is read unsigned.
     */
    static boolean hasUpgrade() {
        if (!active) {
            return false;
        }
        int index = gateIndex(KhanhNguyen9872.getSlot());
        return index >= 0 && (slotLevels[index] & 0xff) >= 1;
    }

 
    /**
     * Linear search; -1 means the id is not a territory map.
     */
    private static int gateIndex(int gateId) {
      for (int j = 0; j < gateIds.length; j++) {
            if (gateIds[j] == gateId) {
                return j;
            }
        }
        return -1;
    }

    private static boolean isGateOpened(int gateId) {
        int index = gateIndex(gateId);
        return index >= 0 && (openedMask & 1 << index) != 0;
    }

    private static void markGateOpened(int gateId) {
        int index = gateIndex(gateId);
        if (index >= 0) {
            openedMask |= 1 << index;
        }
    }

    /**
     * Return coordinates for known maps; any other map gets (35, 100).
     */
    private static short[] gateSpawnPosition(int gateId) {
if (gateId == 22) {
            return new short[] {0xe4, 0xc0};
        }
        if (gateId == 10) {
            return new short[] {109, 264};
        }
        if (gateId == 17) {
            return new short[] {1480, 264};
        }
        if (gateId == 32) {
            return new short[] {2502, 0x180};
        }
        if (gateId == 38) {
            return new short[] {397, 336};
        }
  if (gateId == 43) {
            return new short[] {2529, 240};
        }
        if (gateId == 48) {
            return new short[] {140, 432};
   }
        if (gateId == 1) {
            return new short[] {193, 0x180};
        }
        if (gateId == 27) {
            return new short[] {647, 408};
        }
        if (gateId == 72) {
            return new short[] {1611, 672};
        }
        return new short[] {35, 100};
    }

  // Skips the header and the 8-byte entries that precede the slot block
  private static int findBlockOffset(byte[] packet) {
        // Too short for the header fields read below.
        if (packet.length < 12) {
            return -1;
        }
        // A big-endian length at bytes 4 and 5, plus 7 bytes before it and 4 after, gives the
        // entry table start; for example, a length of 10 gives 21.
        int start = 7 + ((packet[4] & 0xff) << 8 | packet[5] & 0xff) + 4;
        if (start < 0 || start >= packet.length) {
            return -1;
        }
        // The byte at start counts the 8-byte entries; for example, 2 puts the slot block at start
        // + 17, which must lie inside the packet.
        int end = start + (1 + (packet[start] & 0xff) * 8);
     return end >= 0 && end < packet.length ? end : -1;
    }

    /**
     * Big-endian 16-bit read; the caller checks that index + 1 is in range.
     */
    private static short readShortAt(byte[] packet, int index) {
        return (short) ((packet[index] & 0xff) << 8 | packet[index + 1] & 0xff);
    }

    /**
     * Writes the same 23-byte layout that patchPacket reads: 5 zero bytes, type, level, int value,
     * percent, int max, two shorts, a byte that is 5 when the value is positive and 0 otherwise,
     * bonus, and lock.
     */
    private static void writeSlotRecord(DataOutputStream stream, int type, int level, int value, int percent,
            int maxValue, short valueA, short valueB, int bonus, boolean locked) throws Exception {
        stream.writeByte(0);
        stream.writeByte(0);
        stream.writeByte(0);
        stream.writeByte(0);
        stream.writeByte(0);
        stream.writeByte(type);
        stream.writeByte(level >= 1 && level <= 3 ? level : 1);
        stream.writeInt(Math.max(0, value));
        stream.writeByte(percent);
        stream.writeInt(maxValue);
        stream.writeShort(valueA);
        stream.writeShort(valueB);
        stream.writeByte(value > 0 ? 5 : 0);
        stream.writeByte(bonus);
        stream.writeBoolean(locked);
    }
}
