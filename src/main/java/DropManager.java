/*
 * Keeps a fixed table of ground items for the current scene, and a small set of quest pickup
 * points in three boss scenes, and tells the client about them through queued packets. Monster
 * kills go through rollDrop, which picks items from weighted tables, or pays currency directly,
 * and places entries via addEntry. Player packets arrive at pickUp and dropFromInventory. tick
 * runs both expiry and pickup-point respawn. Every slot lives in parallel static arrays indexed by
 * slot number; a slot is free exactly when its itemIds value is negative, and clearSlot is the
 * only way an entry leaves the table.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * All state is static and shared, so calls are expected to come from one thread; there are no
 * locks anywhere.
 */
final class DropManager {
    private static final int MAX_SLOTS = 101;
    private static final int ITEMS_PER_SLOT = 20;
    private static final long EXPIRE_MS = 30000L;
    private static final int DEFAULT_WEIGHT = 14;
    private static final int MAX_WIRE_COUNT = 10;
    private static final int MIN_STEP = 1;
    /**
     * Same value as ITEMS_PER_SLOT; clearSlot uses this name for the stride of the flat payload
     * arrays.
     */
    private static final int SLOT_CAPACITY = ITEMS_PER_SLOT;
    private static final BlobStore WIRE_TABLE = new BlobStore("drop_wire");

    /**
     * Client-visible id of each entry, taken from nextId; findSlotById maps a packet id back to a
     * slot through this array.
     */
    private static final short[] slotIds = new short[MAX_SLOTS];
    private static final short[] itemIds = new short[MAX_SLOTS];
    private static final short[] counts = new short[MAX_SLOTS];
    private static final short[] posX = new short[MAX_SLOTS];
    private static final short[] posY = new short[MAX_SLOTS];
    // Drop time in ms; -1 never expires, -2 marks a wire entry
    private static final long[] expireTimes = new long[MAX_SLOTS];
    /**
     * Item expiry handed to the inventory on pickup; -1 means none, and addEntry turns any value
     * <= 0 into -1.
     */
    private static final long[] lifetimes = new long[MAX_SLOTS];
    /**
     * Forwarded as the inventory's persistence flag on pickup; dropFromInventory always stores
     * false here.
     */
    private static final boolean[] flags = new boolean[MAX_SLOTS];
    private static final byte[] modes = new byte[MAX_SLOTS];
    private static final byte[] levels = new byte[MAX_SLOTS];
    private static final byte[] itemCounts = new byte[MAX_SLOTS];
    /**
     * Flat option storage: slot s owns indices s*20 to s*20+19, and itemCounts[s] says how many of
     * them are in use.
     */
    private static final byte[] itemPayloads = new byte[MAX_SLOTS * ITEMS_PER_SLOT];
    private static final int[] itemValues = new int[MAX_SLOTS * ITEMS_PER_SLOT];

    /**
     * A short, so after 32767 it wraps to -32768; ids are only ever compared for equality.
     */
    private static short nextId = 0;
    /**
     * Number of live entries marked -2; tryAddWire increments it and clearSlot decrements it.
     */
    private static int wireCount = 0;

    /**
     * Scene numbers that have pickup points; row i of every boss array belongs to BOSS_IDS[i], and
     * each row has three spawn points.
     */
    private static final int[] BOSS_IDS = new int[]{29, 42, 64};
    /**
     * Item id granted when the point is claimed; sendBoss also sends it in the item field.
     */
    private static final int[][] bossRespawns;
    private static final short[][] bossXs;
    private static final short[][] bossYs;
    /**
     * Current client id of each point; it starts at bossId(i, j), for example 30422 for scene 42,
     * point 2, and moves to the 31000-32767 range after each respawn.
     */
    private static final short[][] bossSlotIds;
    /**
     * True while a point is claimed and waiting for its ready time.
     */
    private static final boolean[][] bossActive = new boolean[][]{new boolean[3], new boolean[3], new boolean[3]};
    private static final long[][] bossReadyTimes = new long[][]{new long[3], new long[3], new long[3]};
    private static int bossSpawnCounter = 0;

    static {
        bossRespawns = new int[][]{{212, 212, 212}, {347, 347, 347}, {236, 236, 236}};
        bossXs = new short[][]{{530, 900, 1093}, {469, 737, 710}, {420, 60, 490}};
        bossYs = new short[][]{{624, 384, 192}, {528, 600, 480}, {648, 336, 216}};
        bossSlotIds = new short[][]{{30290, 30291, 30292}, {30420, 30421, 30422}, {30640, 30641, 30642}};
        reset();
    }

    private DropManager() {
    }

    /**
     * Frees every ground slot and restarts id numbering at 0. The wire counter is zeroed
     * explicitly because clearSlot only decrements it.
     */
    static void reset() {
        for (int i = 0; i < MAX_SLOTS; ++i) {
            clearSlot(i);
        }
        nextId = 0;
        wireCount = 0;
    }

    /**
     * Also restores every pickup point to its base id and unclaimed state, and restarts the
     * respawn id counter at 31000.
     */
    static void resetBosses() {
        reset();
        bossSpawnCounter = 31000;
        for (int i = 0; i < bossActive.length; ++i) {
            for (int j = 0; j < bossActive[i].length; ++j) {
                bossSlotIds[i][j] = (short) bossId(i, j);
                bossActive[i][j] = false;
                bossReadyTimes[i][j] = 0L;
            }
        }
    }

    /**
     * Call this periodically. First, each claimed point whose ready time has passed gets a fresh
     * id and becomes unclaimed; it is only announced if the player is in that scene and the quest
     * step allows it, and send errors are swallowed. Second, any ground entry whose drop time is
     * 30 seconds or more in the past gets a removal packet and is cleared. Entries with time -1 or
     * -2 never expire here.
     */
    static void tick() {
        long now = System.currentTimeMillis();
        for (int bossIndex = 0; bossIndex < bossActive.length; ++bossIndex) {
            for (int slot = 0; slot < bossActive[bossIndex].length; ++slot) {
                if (!bossActive[bossIndex][slot] || now < bossReadyTimes[bossIndex][slot]) {
                    continue;
                }
                bossSlotIds[bossIndex][slot] = (short) nextBossId();
                bossActive[bossIndex][slot] = false;
                bossReadyTimes[bossIndex][slot] = 0L;
                try {
                    if (KhanhNguyen9872.getSlot() == BOSS_IDS[bossIndex] && bossEnabled(BOSS_IDS[bossIndex])) {
                        sendBoss(bossIndex, slot);
                    }
                } catch (Exception e) {
                }
            }
        }
        for (int i = 0; i < MAX_SLOTS; ++i) {
            // Example: an entry dropped at t=1000 survives ticks up to t=30999 and is removed at
            // t=31000 or later.
            if (itemIds[i] < 0 || expireTimes[i] < 0L || now - expireTimes[i] < EXPIRE_MS) {
                continue;
            }
            try {
                sendPickup(slotIds[i]);
            } catch (Exception e) {
            }
            clearSlot(i);
        }
    }

    /**
     * Returns the slot of the hint item when one is placed, else -1; every other drop this call
     * makes is a side effect. Rare and elite boss types get nothing here.
     */
    static int rollDrop(int slot, int mobTypeId, int mobLevel, int roll, boolean isBoss, boolean hasData, short x, short y, int itemHint) throws Exception {
        if (BossSpawn.isRareBoss(mobTypeId)) {
            return -1;
        }
        if (BossSpawn.isEliteBoss(mobTypeId)) {
            return -1;
        }
        int placed = -1;
        // The hint item is always placed for type 69, and otherwise only when nextRandom(3)
        // returns 0. It is stored as persistent but not announced with a packet here.
        if (itemHint >= 0 && (mobTypeId == 69 || KhanhNguyen9872.nextRandom(3) == 0)) {
            placed = addEntry(itemHint, 1, true, (byte) 0, (byte) 0, -1L, x, y, false, null, null);
        }
        // The boss path spawns 20 table rolls (only on version major 0, or in scene 167
        // otherwise), then ten currency entries of 50000 each, and returns early, skipping
        // dispatchHit and the roll bonus below.
        if (isBoss) {
            int scene = KhanhNguyen9872.getSlot();
            int bosses = 20;
            if (KhanhNguyen9872.getVersionMajor() == 0) {
                String bossName = bossNameFor(scene, mobTypeId, mobLevel);
                for (int i = 0; i < bosses; ++i) {
                    spawnNamed(bossName, mobLevel, roll, true, x, y);
                }
            } else if (scene == 167) {
                for (int i = 0; i < bosses; ++i) {
                    spawnNamed("BOSS_LDGT", mobLevel, roll, true, x, y);
                }
            }
            for (int i = 0; i < 10; ++i) {
                addEntry(12, 50000, false, (byte) 0, (byte) 0, -1L, x, y, true, null, null);
            }
            BossSpawn.dispatchSpecial(x, y);
            return placed;
        }
        // Only the first matching branch of this chain runs, so scene-specific tables take
        // priority over the level-gap drops.
        int sceneId = KhanhNguyen9872.getSlot();
        if (isFestivalScene(sceneId) && KhanhNguyen9872.nextRandom(8) == 0) {
            spawnNamed("LANG_CO", mobLevel, roll, isBoss, x, y);
        } else if (isLegendScene(sceneId) && KhanhNguyen9872.nextRandom(12) == 0) {
            spawnNamed("LANG_TRUYEN_THUYET", mobLevel, roll, isBoss, x, y);
        } else if (KhanhNguyen9872.getVersionMajor() == 3 && KhanhNguyen9872.nextRandom(100) == 0) {
            addEntry(846, 1, false, (byte) 0, (byte) 0, -1L, x, y, true, null, null);
        } else if (KhanhNguyen9872.getVersionMajor() == 4 && ClanTerritory.hasUpgrade() && roll == 1) {
            addEntry(260, 1, false, (byte) 0, (byte) 0, System.currentTimeMillis() + 1800000L, x, y, true, null, null);
        } else if (KhanhNguyen9872.getVersionMajor() == 4 && mobTypeId == 81 && KhanhNguyen9872.nextRandom(10) == 0) {
            addEntry(261, 1, false, (byte) 0, (byte) 0, System.currentTimeMillis() + 1800000L, x, y, true, null, null);
        } else if (KhanhNguyen9872.getVersionMajor() == 4 && (mobTypeId == 82 || mobTypeId == 223)) {
            for (int i = 0; i < 20; ++i) {
                spawnNamed("BOSS_LDGT", mobLevel, roll, isBoss, x, y);
            }
        } else if (Math.abs(mobLevel - KhanhNguyen9872.currentPlayer().level) <= 7) {
            int g = KhanhNguyen9872.nextRandom(100);
            if (g < DEFAULT_WEIGHT) {
                // Example: a level 20 mob gives 300 plus nextRandom(151). With roll 1 that is
                // multiplied by 20, so a base of 300 becomes 6000.
                int newMoney = mobLevel * 15 + KhanhNguyen9872.nextRandom(151);
                if (roll == 1) {
                    newMoney *= 20;
                } else if (roll == 2) {
                    newMoney *= 30;
                }
                rewardItem(Math.max(1, newMoney), false, x, y);
            } else if (g < 24) {
                spawnNamed("ITEM", mobLevel, roll, isBoss, x, y);
            } else if (g < 25) {
                Inventory.DropSpec drop = Inventory.rollEquipment(mobLevel);
                if (drop != null) {
                    spawnFromSpec(drop, x, y, true);
                }
            } else if (KhanhNguyen9872.getVersionMinor() == 4) {
                boolean has009 = EffectManager.hasEffect(40);
                boolean hasBlak = EffectManager.hasEffect(41);
                boolean hasKnp = EffectManager.hasEffect(46);
                if ((has009 && KhanhNguyen9872.nextRandom(250) < 5) || (hasKnp && KhanhNguyen9872.nextRandom(250) < 5) || (hasBlak && KhanhNguyen9872.nextRandom(250) == 0)) {
                    spawnNamed("VDMQ", mobLevel, roll, isBoss, x, y);
                }
            } else if (KhanhNguyen9872.getVersionMajor() == 4 && KhanhNguyen9872.nextRandom(100) < 20) {
                spawnNamed("LANH_DIA_GIA_TOC", mobLevel, roll, isBoss, x, y);
            }
        }

        // Runs for every non-boss kill, even when no drop was made above.
        BossSpawn.dispatchHit(mobLevel, x, y);
        // This bonus is paid in addition to any money already paid in the chain, so a roll 1 or 2
        // kill can be paid twice.
        if ((roll == 1 || roll == 2) && mobTypeId != 69 && mobTypeId != 71) {
            int baseReward = Math.max(1, (mobLevel * 15 + KhanhNguyen9872.nextRandom(151)) * (roll == 1 ? 20 : 30));
            rewardItem(baseReward, false, x, y);
        }
        return placed;
    }

    /**
     * Writes the same 8-byte layout as sendEntry (id, item, x, y) into a caller's stream. Free or
     * out-of-range slots write nothing, so the caller's count must match.
     */
    static void writeSlot(DataOutputStream out, int slot) throws Exception {
        if (slot < 0 || slot >= MAX_SLOTS || itemIds[slot] < 0) {
            return;
        }
        out.writeShort(slotIds[slot]);
        out.writeShort(itemIds[slot]);
        out.writeShort(posX[slot]);
        out.writeShort(posY[slot]);
    }

    /**
     * Handles a pickup request whose first two bytes are a big-endian entry id; for example, bytes
     * 0x01 0x2C give id 300. Ids that match no ground entry are tried as pickup points. Any failed
     * inventory add returns before clearSlot, so the item stays on the ground.
     */
    static void pickUp(byte[] body) throws Exception {
        if (body == null || body.length < 2) {
            return;
        }
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        if (player.dead) {
            return;
        }
        if (ServerMessageHandler.isTrading()) {
            KhanhNguyen9872.sendMessage("Không thể nhặt khi đang giao dịch.");
            return;
        }
        int id = (body[0] & 0xFF) << 8 | (body[1] & 0xFF);
        int slot = findSlotById((short) id);
        if (slot < 0) {
            claimBoss(id);
            return;
        }
        // The player must be under 150 pixels away on both axes; the check is per axis, not a true
        // distance.
        if (Math.abs(player.posX - posX[slot]) >= 150 || Math.abs(player.posY - posY[slot]) >= 150) {
            return;
        }
        int itemId = itemIds[slot] & 0xFFFF;
        int quantity = counts[slot] & 0xFFFF;
        boolean isBoss = expireTimes[slot] == -2L;
        if (isBoss && !LunarNewYearEvent.canTakeEnvelope()) {
            return;
        }
        // Item 12 is never put in the inventory; it is credited as currency further down.
        if (itemId != 12) {
            // Quest special case: while quest 27 is at step 1 and the player holds item 237,
            // picking up 238 gives 239 and uses up one 237.
            if (itemId == 238 && QuestManager.isAtStep(27, 1) && Inventory.countItem(237) > 0) {
                if (Inventory.addItem(239, 1, true, (byte) 0, (byte) 0) < 0) {
                    return;
                }
                Inventory.consume(237, 1);
            } else {
                byte[] itemData = null;
                int[] itemAux = null;
                int itemCount = itemCounts[slot] & 0xFF;
                if (itemCount > 0) {
                    itemData = new byte[itemCount];
                    itemAux = new int[itemCount];
                    int base = slot * ITEMS_PER_SLOT;
                    for (int i = 0; i < itemCount; ++i) {
                        itemData[i] = itemPayloads[base + i];
                        itemAux[i] = itemValues[base + i];
                    }
                }
                if (Inventory.addItemWithOptions(itemId, quantity, flags[slot], modes[slot], levels[slot], lifetimes[slot], itemData, itemAux) < 0) {
                    return;
                }
                QuestManager.onItemAction(itemId, quantity);
            }
        }
        if (isBoss) {
            LunarNewYearEvent.takeEnvelope();
        }
        if (itemId == 12) {
            CurrencyWallet.addAmountB(quantity);
            BattleMenu.addModeFourProgress(quantity);
        }
        // If building the packet throws, the method returns before clearSlot, even though the item
        // has already been granted.
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream(4);
            DataOutputStream out = new DataOutputStream(buf);
            out.writeShort(slotIds[slot]);
            out.writeShort(quantity);
            out.flush();
            KhanhNguyen9872.enqueuePacket((byte) -14, buf.toByteArray());
        } catch (Exception e) {
            return;
        }
        clearSlot(slot);
    }

    /**
     * Claims a pickup point. It needs the scene to be one of BOSS_IDS, the id to match that
     * point's current id, the point to be unclaimed, the scene's quest step, and the player within
     * 150 pixels per axis. On success it grants the respawn item and sets the ready time 30
     * seconds ahead, so tick brings the point back later.
     */
    private static void claimBoss(int bossId) throws Exception {
        int scene = KhanhNguyen9872.getSlot();
        int bossIndex = -1;
        for (int i = 0; i < BOSS_IDS.length; ++i) {
            if (BOSS_IDS[i] == scene) {
                bossIndex = i;
                break;
            }
        }
        if (bossIndex < 0) {
            return;
        }
        int bossSlot = -1;
        for (int i = 0; i < bossSlotIds[bossIndex].length; ++i) {
            if ((bossSlotIds[bossIndex][i] & 0xFFFF) == bossId) {
                bossSlot = i;
                break;
            }
        }
        if (bossSlot < 0 || bossActive[bossIndex][bossSlot]) {
            return;
        }
        int itemId = bossRespawns[bossIndex][bossSlot];
        boolean allowed = (scene == 29 && QuestManager.isAtStep(14, 1)) || (scene == 42 && QuestManager.isAtStep(34, 1)) || (scene == 64 && QuestManager.isAtStep(26, 1));
        if (!allowed) {
            return;
        }
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        if (Math.abs(player.posX - bossXs[bossIndex][bossSlot]) >= 150 || Math.abs(player.posY - bossYs[bossIndex][bossSlot]) >= 150) {
            return;
        }
        if (Inventory.addItem(itemId, 1, true, (byte) 0, (byte) 0) < 0) {
            return;
        }
        bossActive[bossIndex][bossSlot] = true;
        bossReadyTimes[bossIndex][bossSlot] = System.currentTimeMillis() + EXPIRE_MS;
        ByteArrayOutputStream buf = new ByteArrayOutputStream(4);
        DataOutputStream out = new DataOutputStream(buf);
        out.writeShort(bossId);
        out.writeShort(1);
        out.flush();
        KhanhNguyen9872.enqueuePacket((byte) -14, buf.toByteArray());
    }

    /**
     * Places an entry exactly at x,y, with no jitter or ground snapping, and announces it at once.
     * Its drop time of -1 means tick never expires it.
     */
    static void addDrop(int itemId, short x, short y) throws Exception {
        int slot = freeSlot();
        if (slot < 0) {
            return;
        }
        slotIds[slot] = nextId++;
        itemIds[slot] = (short) itemId;
        counts[slot] = 1;
        posX[slot] = x;
        posY[slot] = y;
        expireTimes[slot] = -1L;
        lifetimes[slot] = -1L;
        flags[slot] = true;
        modes[slot] = 0;
        levels[slot] = 0;
        setPayload(slot, null, null);
        sendEntry(slot);
    }

    /**
     * Brings the client's view of the current scene's points in line with the tables. If the quest
     * step is not active, both the base id and any respawned id are removed. Claimed points have
     * their base id removed. A point whose id differs from its base is re-sent under its new id
     * after the base id is removed.
     */
    static void refreshBoss() throws Exception {
        int scene = KhanhNguyen9872.getSlot();
        int bossIndex = indexOfBoss(scene);
        if (bossIndex < 0) {
            return;
        }
        boolean allowed = bossEnabled(scene);
        for (int slot = 0; slot < bossActive[bossIndex].length; ++slot) {
            int generation = bossIndex;
            int generationSlot = slot;
            short bossId = (short) bossId(generation, generationSlot);
            if (!allowed) {
                sendPickup(bossId);
                if (bossSlotIds[generation][generationSlot] != bossId) {
                    sendPickup(bossSlotIds[generation][generationSlot]);
                }
                continue;
            }
            if (bossActive[generation][generationSlot]) {
                sendPickup(bossId);
                continue;
            }
            if (bossSlotIds[generation][generationSlot] == bossId) {
                continue;
            }
            sendPickup(bossId);
            sendBoss(generation, generationSlot);
        }
    }

    private static int indexOfBoss(int scene) {
        for (int i = 0; i < BOSS_IDS.length; ++i) {
            if (BOSS_IDS[i] == scene) {
                return i;
            }
        }
        return -1;
    }

    private static boolean bossEnabled(int scene) throws Exception {
        return (scene == 29 && QuestManager.isAtStep(14, 1)) || (scene == 42 && QuestManager.isAtStep(34, 1)) || (scene == 64 && QuestManager.isAtStep(26, 1));
    }

    /**
     * Uses the same opcode and field layout as sendEntry, with the respawn item id in the item
     * field.
     */
    private static void sendBoss(int bossIndex, int slot) throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream(8);
        DataOutputStream out = new DataOutputStream(buf);
        out.writeShort(bossSlotIds[bossIndex][slot]);
        out.writeShort(bossRespawns[bossIndex][slot]);
        out.writeShort(bossXs[bossIndex][slot]);
        out.writeShort(bossYs[bossIndex][slot]);
        out.flush();
        KhanhNguyen9872.enqueuePacket((byte) 6, buf.toByteArray());
    }

    /**
     * Example: index 0 (scene 29), point 1 gives 30000 + 290 + 1 = 30291.
     */
    private static int bossId(int bossIndex, int slot) {
        return 30000 + BOSS_IDS[bossIndex] * 10 + slot;
    }

    /**
     * Hands out ids from 31000 to 32767. After 32767 is returned the counter becomes 32768, so the
     * next call starts again at 31000; the result always fits in a short.
     */
    private static int nextBossId() {
        if (bossSpawnCounter < 31000 || bossSpawnCounter > 32767) {
            bossSpawnCounter = 31000;
        }
        return bossSpawnCounter++;
    }

    /**
     * Moves one inventory slot, taken from the unsigned first body byte, onto the ground near the
     * player and empties that slot. Out-of-range, empty or locked slots are ignored, and a full
     * ground table sends a message instead. The drop time is now, so tick removes the entry after
     * 30 seconds.
     */
    static void dropFromInventory(byte[] body) throws Exception {
        if (body == null || body.length == 0) {
            return;
        }
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        int invIndex = body[0] & 255;
        if (invIndex >= player.itemIds.length || player.itemIds[invIndex] < 0 || player.itemLocked[invIndex]) {
            return;
        }
        int slot = freeSlot();
        if (slot < 0) {
            KhanhNguyen9872.sendMessage("Vật phẩm ở đất đã quá nhiều.");
            return;
        }
        slotIds[slot] = nextId++;
        itemIds[slot] = player.itemIds[invIndex];
        counts[slot] = player.itemCounts[invIndex];
        posX[slot] = (short) (player.posX + KhanhNguyen9872.nextRandom(61) - 30);
        posY[slot] = player.posY;
        expireTimes[slot] = System.currentTimeMillis();
        flags[slot] = false;
        // The player's slotLevels goes into modes and itemFlagsB goes into levels; pickUp passes
        // them back to the inventory in that order.
        modes[slot] = player.slotLevels[invIndex];
        levels[slot] = player.itemFlagsB[invIndex];
        lifetimes[slot] = player.itemExpiry[invIndex];
        copyItemPayloadFromPlayer(player, invIndex, slot);
        Inventory.clearSlot(player, invIndex);
        KhanhNguyen9872.markDirty();
        KhanhNguyen9872.refreshState();

        // Reply: the inventory index as one byte, then id, x and y as shorts, 7 bytes in all.
        ByteArrayOutputStream buf = new ByteArrayOutputStream(7);
        DataOutputStream out = new DataOutputStream(buf);
        out.writeByte(invIndex);
        out.writeShort(slotIds[slot]);
        out.writeShort(posX[slot]);
        out.writeShort(posY[slot]);
        out.flush();
        KhanhNguyen9872.enqueuePacket((byte) -12, buf.toByteArray());
    }

    /**
     * Rolls one item from the named weighted table and places it. A missing or empty table does
     * nothing, and a rolled item 12 becomes currency via rewardItem.
     */
    private static void spawnNamed(String tableName, int level, int roll, boolean boss, short x, short y) throws Exception {
        int rolled = lookupRoll(tableName);
        if (rolled < 0) {
            return;
        }
        if (tableName.equals("ITEM")) {
            rolled = adjustForLevel(rolled, level, boss);
        }
        // When roll is 1 in these two tables, a one-in-1000 chance overrides the rolled item with
        // 524.
        if ((tableName.equals("LANG_CO") || tableName.equals("LANG_TRUYEN_THUYET")) && roll == 1 && KhanhNguyen9872.nextRandom(1000) == 0) {
            rolled = 524;
        }
        if (tableName.equals("VDMQ")) {
            if (rolled == 545 && level < 100) {
                return;
            }
            if (rolled == 1141 && !EffectManager.hasEffect(46)) {
                return;
            }
        }
        if (rolled == 12) {
            int amount = tableName.equals("LANG_CO") ? 10000 : level * 15 + KhanhNguyen9872.nextRandom(151);
            amount = boss ? 50000 : (roll == 1 ? amount * 20 : (roll == 2 ? amount * 30 : amount));
            rewardItem(Math.max(1, amount), boss, x, y);
            return;
        }
        // This value is passed as addEntry's persistent argument, while the entry is always
        // announced. It is true for items below 12 on a plain non-boss roll 0, and for every item
        // of type 25.
        boolean instant = rolled < 12 && !boss && roll == 0;
        if (Inventory.getItemType(rolled) == 25) {
            instant = true;
        }
        addEntry(rolled, 1, instant, (byte) 0, (byte) 0, -1L, x, y, true, null, null);
    }

    /**
     * Order matters: scene 167 is checked before the general scene >= 162 case, so it gets its own
     * table.
     */
    private static String bossNameFor(int scene, int typeId, int level) {
        if (scene == 167) {
            return "BOSS_LDGT";
        }
        if (scene >= 162) {
            return "BOSS_LANG_TRUYEN_THUYET";
        }
        if (typeId == 141 || typeId == 223) {
            return "BOSS_EVENT";
        }
        if (scene == 3 || scene == 28 || scene == 39) {
            return "BOSS_SU_KIEN";
        }
        return level >= 90 ? "BOSS_VDMQ" : "BOSS";
    }

    /**
     * Outside bosses the amount is credited straight to the wallet, counted toward mode four
     * progress, and reported as a message. For bosses it becomes a visible currency entry that has
     * to be picked up.
     */
    private static void rewardItem(int amount, boolean boss, short x, short y) throws Exception {
        if (!boss) {
            CurrencyWallet.addAmountB(amount);
            BattleMenu.addModeFourProgress(amount);
            KhanhNguyen9872.sendCommand(new StringBuffer("Bạn nhận được ").append(amount).append(" yên.").toString());
        } else {
            addEntry(12, amount, false, (byte) 0, (byte) 0, -1L, x, y, true, null, null);
        }
    }

    /**
     * Maps a base table result to the level tier. Item 0 (non-boss) becomes min(5, level/15), so
     * level 47 gives 3. Items 13 and 18 step through five tiers; for example, level 35 turns 13
     * into 15, and level 90 or higher turns 13 into 565 and 18 into 566.
     */
    private static int adjustForLevel(int itemId, int level, boolean boss) {
        if (!boss && itemId == 0) {
            return Math.min(5, level / 15);
        }
        if (itemId == 13) {
            if (level < 10) {
                return 13;
            }
            if (level < 30) {
                return 14;
            }
            if (level < 40) {
                return 15;
            }
            if (level < 70) {
                return 16;
            }
            if (level < 90) {
                return 17;
            }
            return 565;
        }
        if (itemId == 18) {
            if (level < 10) {
                return 18;
            }
            if (level < 30) {
                return 19;
            }
            if (level < 40) {
                return 20;
            }
            if (level < 70) {
                return 21;
            }
            if (level < 90) {
                return 22;
            }
            return 566;
        }
        return itemId;
    }

    // Weighted pick: entries hold cumulative weights, searched for the first one >= the roll
    static int lookupRoll(String tableName) throws Exception {
        // Tables are found by the name's String.hashCode(). The blob holds an unsigned short
        // count, then count pairs of an int cumulative end and a short item id, then an int total.
        byte[] blob = WIRE_TABLE.find(tableName.hashCode());
        if (blob == null) {
            return -1;
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(blob));
        int count = in.readUnsignedShort();
        int[] ends = new int[count];
        short[] ids = new short[count];
        for (int i = 0; i < count; ++i) {
            ends[i] = in.readInt();
            ids[i] = in.readShort();
        }
        int total = in.readInt();
        in.close();
        if (total <= 0) {
            return -1;
        }
        // Example: ends {5, 15, 20} with total 20 and roll 12. With lo=0 and hi=2, mid=1 has 15 >=
        // 12, so hi=1. Then mid=0 has 5 < 12, so lo=1, and ids[1] is returned. A positive total
        // needs count of at least 1.
        int roll = KhanhNguyen9872.nextRandom(total) + 1;
        int lo = 0;
        int hi = count - 1;
        while (lo < hi) {
            // Addition binds tighter than >>>, so this is (lo + hi) >>> 1.
            int mid = lo + hi >>> 1;
            if (ends[mid] < roll) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }
        return ids[lo];
    }

    private static int spawnFromSpec(Inventory.DropSpec drop, short x, short y, boolean instant) throws Exception {
        return addEntry(drop.itemId, 1, drop.persistent, (byte) 0, drop.level, drop.expiry, x, y, instant, drop.optionIds, drop.optionValues);
    }

    /**
     * Jitters x by about 20 pixels either way and clamps it: below 50 becomes 50, and past the
     * scene width becomes width minus 50. y is snapped down to a multiple of 24 (100 becomes 96)
     * before the ground row lookup.
     */
    private static void placeDrop(int slot, short x, short y) throws Exception {
        int px = KhanhNguyen9872.randomInRange(x - 20, x + 20);
        if (px < 50) {
            px = 50;
        } else {
            int limit = KhanhNguyen9872.getWidthPixels(KhanhNguyen9872.getSlot());
            if (limit > 0 && px > limit) {
                px = limit - 50;
            }
        }
        int py = y / 24 * 24;
        posX[slot] = (short) px;
        posY[slot] = (short) KhanhNguyen9872.findGroundRow(KhanhNguyen9872.getSlot(), px, py);
    }

    /**
     * Central insert used by most drop paths. It returns the slot, or -1 when all 101 slots are
     * taken. Quantity is clamped to 1-32767 to fit the short column, and a lada of 0 or less is
     * stored as -1. With instant false the entry exists in the table but the client is not told
     * about it.
     */
    static int addEntry(int itemId, int quantity, boolean persistent, byte type, byte polishT, long lada, short x, short y, boolean instant, byte[] itemData, int[] itemAux) throws Exception {
        int slot = freeSlot();
        if (slot < 0) {
            return -1;
        }
        slotIds[slot] = nextId++;
        itemIds[slot] = (short) itemId;
        counts[slot] = (short) Math.max(1, Math.min(32767, quantity));
        placeDrop(slot, x, y);
        expireTimes[slot] = System.currentTimeMillis();
        lifetimes[slot] = lada <= 0L ? -1L : lada;
        flags[slot] = persistent;
        modes[slot] = type;
        levels[slot] = polishT;
        setPayload(slot, itemData, itemAux);
        if (instant) {
            sendEntry(slot);
        }
        return slot;
    }

    static void spawnAt(int itemId, short x, short y) throws Exception {
        addEntry(itemId, 1, Inventory.getItemType(itemId) == 25, (byte) 0, (byte) 0, -1L, x, y, true, null, null);
    }

    /**
     * Wire entries are capped at 10 live at once. They use drop time -2, which tick never expires
     * and which pickUp gates on the envelope check.
     */
    static boolean tryAddWire(int itemId, short x, short y) throws Exception {
        if (wireCount >= MAX_WIRE_COUNT) {
            return false;
        }
        int slot = freeSlot();
        if (slot < 0) {
            return false;
        }
        slotIds[slot] = nextId++;
        itemIds[slot] = (short) itemId;
        counts[slot] = 1;
        posX[slot] = x;
        posY[slot] = y;
        expireTimes[slot] = -2L;
        lifetimes[slot] = -1L;
        flags[slot] = true;
        modes[slot] = 0;
        levels[slot] = 0;
        setPayload(slot, null, null);
        ++wireCount;
        sendEntry(slot);
        return true;
    }

    static int getWireCount() {
        return wireCount;
    }

    /**
     * Removes every -2 entry; clearSlot keeps wireCount in step. Send errors are swallowed so the
     * loop always finishes.
     */
    static void clearWire(boolean send) {
        for (int i = 0; i < MAX_SLOTS; ++i) {
            if (itemIds[i] < 0 || expireTimes[i] != -2L) {
                continue;
            }
            if (send) {
                try {
                    sendPickup(slotIds[i]);
                } catch (Exception e) {
                }
            }
            clearSlot(i);
        }
    }

    private static void sendEntry(int slot) throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream(8);
        DataOutputStream out = new DataOutputStream(buf);
        out.writeShort(slotIds[slot]);
        out.writeShort(itemIds[slot]);
        out.writeShort(posX[slot]);
        out.writeShort(posY[slot]);
        out.flush();
        KhanhNguyen9872.enqueuePacket((byte) 6, buf.toByteArray());
    }

    /**
     * Opcode -15 removes an id from the client; it is used for expiry, wire clearing and point
     * refresh.
     */
    private static void sendPickup(short id) throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream(2);
        DataOutputStream out = new DataOutputStream(buf);
        out.writeShort(id);
        out.flush();
        KhanhNguyen9872.enqueuePacket((byte) -15, buf.toByteArray());
    }

    /**
     * Copies at most 20 option pairs; any beyond that are dropped.
     */
    private static void copyItemPayloadFromPlayer(KhanhNguyen9872.Character player, int invIndex, int slot) {
        int count = player.slotCounts[invIndex] & 255;
        if (count > ITEMS_PER_SLOT) {
            count = ITEMS_PER_SLOT;
        }
        itemCounts[slot] = (byte) count;
        int base = slot * ITEMS_PER_SLOT;
        for (int i = 0; i < count; ++i) {
            itemPayloads[base + i] = player.slotTypes[invIndex][i];
            itemValues[base + i] = player.slotValues[invIndex][i];
        }
    }

    /**
     * Uses the shorter of the two arrays, capped at 20, and zero-fills the rest of the slot's
     * range. If either array is null, the slot ends up with no options.
     */
    private static void setPayload(int slot, byte[] data, int[] aux) {
        int count = data == null || aux == null ? 0 : Math.min(data.length, aux.length);
        if (count > ITEMS_PER_SLOT) {
            count = ITEMS_PER_SLOT;
        }
        itemCounts[slot] = (byte) count;
        int base = slot * ITEMS_PER_SLOT;
        for (int i = 0; i < ITEMS_PER_SLOT; ++i) {
            itemPayloads[base + i] = i < count ? data[i] : 0;
            itemValues[base + i] = i < count ? aux[i] : 0;
        }
    }

    /**
     * The itemIds check keeps cleared slots, whose id is -1, from matching a request for id -1.
     */
    private static int findSlotById(short id) {
        for (int i = 0; i < MAX_SLOTS; ++i) {
            if (itemIds[i] >= 0 && slotIds[i] == id) {
                return i;
            }
        }
        return -1;
    }

    private static int freeSlot() {
        for (int i = 0; i < MAX_SLOTS; ++i) {
            if (itemIds[i] < 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The wire counter is checked before itemIds and expireTimes are overwritten; doing it
     * afterwards would leave wireCount too high.
     */
    private static void clearSlot(int i) {
        if (itemIds[i] >= 0 && expireTimes[i] == -2L && wireCount > 0) {
            --wireCount;
        }
        slotIds[i] = -1;
        itemIds[i] = -1;
        counts[i] = 0;
        posX[i] = 0;
        posY[i] = 0;
        expireTimes[i] = 0L;
        lifetimes[i] = -1L;
        flags[i] = false;
        modes[i] = 0;
        levels[i] = 0;
        itemCounts[i] = 0;
        int base = i * SLOT_CAPACITY;
        for (int j = 0; j < SLOT_CAPACITY; ++j) {
            itemPayloads[base + j] = 0;
            itemValues[base + j] = 0;
        }
    }

    private static boolean isFestivalScene(int scene) {
        return scene == 138 || scene == 134 || scene == 135 || scene == 136 || scene == 137;
    }

    private static boolean isLegendScene(int scene) {
        return scene == 162 || scene == 163 || scene == 164 || scene == 165;
    }
}
