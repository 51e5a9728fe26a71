import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Holds the offline session as static state: account data plus parallel per-mob arrays, all
 * indexed by the same mob slot. Slots travel as one byte, so only indices 0 to 255 are sent.
 */
public final class KhanhNguyen9872 implements Runnable {

    private static final int SPAWN_PACKET_ID = 122;
    private static final int MAP_EDGE_MARGIN = 100;
    private static final int CLOSE_RANGE = 80;
    private static final int MOVE_PACKET_MIN_SIZE = 4;
    private static final int MAX_ZONE_COUNT = 9;
    private static final long MAX_RESOURCE_BYTES = 262144L;
    private static final long MOB_SYNC_DELAY_MS = 3000L;
    private static final long RESPAWN_CHECK_MS = 3000L;
    private static final int SPAWN_PACKET_SIZE = 24;

    // ── Account / persistence state ───────────────────────────────────────
    private static Character[] accounts;
    private static int currentIndex;
    private static boolean dirty;
    private static int saveCounter;
    private static long lastSaveTime;
    private static String mode = "offline";

    // ── Per-mob parallel state arrays (indexed by mob slot) ──────────────
    private static int[]   cellValues;
    /**
     * A capacity of 0 marks a free slot for addEntity.
     */
    private static int[]   capacities;
    private static byte[]  buffer;
    private static byte[]  entityFlags;
    private static boolean[] entityVisible;
    private static boolean[] entityAggressive;
    private static byte[]  categories;
    private static short[] entityX;
    private static short[] entityY;
    private static int[]   delays;
    private static byte[]  chargeLocked;
    private static short[] delaySeconds;
    private static long[]  cooldownUntil;
    private static long[]  entityExpireAt;

    // ── Mob table header ─────────────────────────────────────────────────
    private static byte   expBoostLevel;
    private static byte   mobTableTypeB;

    static final byte MODE_IDLE = 0;
    static final byte MODE_ALT  = 1;
    static final byte MODE_OFFLINE = 6;
    static Class loaderClass;

    /**
     * Writes the record for one of the two slots built by spawnDefaultMobs, with the same
     * constants, so a change in one needs the same change in the other. The slot goes out as
     * mobSlot + 1, and the byte after the position is 5 only while the hp read here is positive.
     */
    private static void writeHeader(DataOutputStream out, int mobSlot, short mapX) throws Exception {
        int hp = CaveManager.getBossTimer(mobSlot);
        out.writeByte(0);
        out.writeByte(0);
        out.writeByte(0);
        out.writeByte(0);
        out.writeByte(0);
        out.writeByte(-118);
        out.writeByte(mobSlot + 1);
        out.writeInt(hp);
        out.writeByte(75);
        out.writeInt(120000000);
        out.writeShort(mapX);
        out.writeShort(672);
        out.writeByte(hp > 0 ? 5 : 0);
        out.writeByte(0);
        out.writeByte(1);
    }

    static void sendSlotData() throws Exception {
        Character pl = selectedCharacter();
        // Use the alternate slot set when the primary one is empty at index 4 and the alternate one has entries
        boolean useAlt = pl.slotIds[4] < 0 && hasAltSlots(pl);
        // All seven arrays of the chosen set are indexed by the same slot and must match ids in
        // length.
        short[] ids = useAlt ? pl.altSlotIds : pl.slotIds;
        byte[] kinds = useAlt ? pl.altSlotKinds : pl.slotKinds;
        byte[] levels = useAlt ? pl.altSlotLevels : pl.slotLevels;
        long[] times = useAlt ? pl.altSlotTimes : pl.slotTimes;
        byte[] counts = useAlt ? pl.altSlotCounts : pl.slotCounts;
        byte[][] subKinds = useAlt ? pl.altSlotSubKinds : pl.slotSubKinds;
        int[][] subValues = useAlt ? pl.altSlotSubValues : pl.slotSubValues;
        ByteArrayOutputStream baos = new ByteArrayOutputStream(160);
        DataOutputStream out = new DataOutputStream(baos);

        out.writeByte(202);
        out.writeInt(currentIndex + 1);
        for (int i = 0; i < ids.length; i++) {
            out.writeShort(ids[i]);
            // A negative id marks an empty slot; only its id is written.
            if (ids[i] >= 0) {
                out.writeByte(kinds[i]);
                out.writeLong(times[i]);
                out.writeByte(levels[i]);
                // The count is read unsigned and capped by the sub-kind array length, e.g. a
                // stored -1 reads as 255 and becomes that length. subValues[i] must be at least as
                // long.
                int j = counts[i] & 0xff;
                if (j > subKinds[i].length) j = subKinds[i].length;
                out.writeByte(j);
                for (int k = 0; k < j; k++) {
                    out.writeByte(subKinds[i][k]);
                    out.writeInt(subValues[i][k]);
                }
            }
        }

        out.flush();
        enqueuePacket((byte) -30, baos.toByteArray());
    }

    static void sendItemSlotCount() throws Exception {
        Character pl = selectedCharacter();
        // A negative id in item slot 10 is sent as -1; otherwise only its low 16 bits are used.
        int itemId = pl.itemSlots[10] < 0 ? -1 : pl.itemSlots[10] & 0xFFFF;
        int count = Inventory.countItems(itemId);
        ByteArrayOutputStream baos = new ByteArrayOutputStream(4);
        DataOutputStream out = new DataOutputStream(baos);

        out.writeByte(187);
        out.writeShort(count);
        // The flag byte is 1 only when at least one item is counted and the item is flagged.
        out.writeByte(count > 0 && Inventory.isFlagged(itemId) ? 1 : 0);
        out.flush();
        enqueuePacket((byte) -30, baos.toByteArray());
    }

    /**
     * Negative ids mark empty slots, so any non-negative id counts.
     */
    static boolean hasAltSlots(Character pl) {
        for (int i = 0; i < pl.altSlotIds.length; i++) {
            if (pl.altSlotIds[i] >= 0) return true;
        }
        return false;
    }

    private static void handlePlayerMove(byte[] data) throws Exception {
        // Shorter or null payloads are ignored; the first four bytes are read as two big-endian
        // shorts.
        if (data != null && data.length >= 4) {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            Character pl = accounts[currentIndex];
            short newX = dis.readShort();
            short newY = dis.readShort();
            // Either veto drops the move before the position or save state is touched.
            if (BattleManager.blocksMove(newX, newY)) return;
            if (FujukaEvent.blocksMove(newX, newY)) return;
            pl.posX = newX;
            pl.posY = newY;
            dirty = true;
            saveCounter++;
            long now = System.currentTimeMillis();
            // Save after enough moves or once enough time has passed
            if (saveCounter >= 16 || now - lastSaveTime >= 5000L) {
                saveAccounts();
            }
            BossDataTableF.onPlayerMove();
            BossSaveStore.onPlayerMove();
            FlagChecks.onPlayerMove();
        }
    }

    private static void tryChangeMap() throws Exception {
        Character pl = accounts[currentIndex];
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(
                loadOfflineResource('w', pl.mapId)));
        int cnt = dis.readUnsignedByte();
        for (int i = 0; i < cnt; i++) {
            int zoneId = dis.readUnsignedByte();
            short minX = dis.readShort(), minY = dis.readShort();
            short maxX = dis.readShort(), maxY = dis.readShort();
            // Each entry is 13 bytes: one zone byte and six shorts.
            short destX = dis.readShort(), destY = dis.readShort();
            // The zone box is widened by 100 on every side, e.g. minX 200 and maxX 300 accept posX
            // 100 to 400. The first matching entry wins; with no match nothing changes.
            if (pl.posX < minX - 100 || pl.posX > maxX + 100
                    || pl.posY < minY - 100 || pl.posY > maxY + 100) {
                continue;
            }
            // 255 marks a gate leading to one of several random maps
            if (zoneId == 255) {
                int[] randomZones = {134, 135, 136, 137};
                // The random pick also replaces the destination from the table with a fixed one
                // per map.
                zoneId = randomZones[nextRandom(randomZones.length)];
                if (zoneId == 137) {
                    destX = 45;
                    destY = 264;
                } else if (zoneId == 136) {
                    destX = 1011;
                    destY = 1128;
                } else if (zoneId == 135) {
                    destX = 2595;
                    destY = 240;
                } else {
                    destX = 1011;
                    destY = 720;
                }
            }
            // Zones above 176 are refused with a message and no state change.
            if (zoneId > 176) {
                sendMessage("Bản đồ này không có trong bộ tài nguyên x1.");
                return;
            }
            // Every veto returns before any state changes, so a refused gate leaves the player
            // where they were.
            if (!BattleManager.canEnterArea(pl.mapId, zoneId)) return;
            if (!CaveManager.canOpenGate(pl.mapId, zoneId)) return;
            if (!ClanTerritory.canPassGates(pl.mapId, zoneId)) return;
            if (!FujukaEvent.canEnterZone(pl.mapId, zoneId)) return;
            if (!BeastGateEvent.canMove(pl.mapId, zoneId)) return;
            // These run while pl.mapId still holds the old map; the quest hook already gets the
            // new zone id.
            sendPosition();
            BossDataTableF.onLeaveMap();
            QuestManager.onMapChanged(zoneId);
            int oldMapId = pl.mapId;
            pl.mapId = zoneId;
            pl.posX = destX;
            pl.posY = destY;
            ServerMessageHandler.resetZoneSlot();
            dirty = true;
            // The new map and position are saved before the mob table loads, and loadMobTable
            // reads mapId from the account, so it must follow the assignment above.
            saveAccounts();
            loadMobTable();
            QuestManager.onStepSix(pl.mapId);
            BattleManager.onScreenChange(oldMapId, pl.mapId);
            sendMapInfo((byte) -18);
            BossDataTableF.onEnterMap();
            BossSaveStore.onEnterMap();
            LunarNewYearEvent.start();
            FujukaEvent.updateZoneState();
            FlagChecks.onEnterMap();
            System.out.println("NINJA_SCHOOL_OFFLINE_MAP_CHANGE map="
                    + pl.mapId + " x=" + pl.posX + " y=" + pl.posY);
            return;
        }
    }

    private static void loadMobTable() throws Exception {

        int mapId = accounts[currentIndex].mapId;
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(loadOfflineResource('b', mapId)));
        int cnt = dis.readUnsignedByte();
        int v = dis.readUnsignedByte();
        // Only table version 3 is read; any other version throws before any array is touched.
        if (v != 3) throw new Exception("unsupported mob table " + v);
        expBoostLevel = dis.readByte();
        mobTableTypeB = dis.readByte();

        boolean isEvt = BeastGateEvent.isInEvent(mapId);
        boolean isClan = ClanTerritory.isGateActive(mapId);
        boolean isNewYear = BattleManager.isBattleTileActive(mapId);
        int rows = isClan ? ClanTerritory.effectiveCount(mapId, cnt) : (isEvt ? BeastGateEvent.resolveRoomValue(mapId, cnt) : cnt);
        int wc = BossSpawn.getTotalCount(mapId);

        // Fresh arrays mean every field a branch does not set, such as cooldownUntil for plain
        // rows, reads as 0.
        allocateArrays(rows + wc);
        long expireAt = System.currentTimeMillis();

        if (isClan) ClanTerritory.prepareSlots(mapId, cnt);
        int slot = 0;
        // Every row is 23 bytes and is read in full before any branch, even when it is skipped, so
        // the stream stays aligned on the next row.
        for (int i = 0; i < cnt; i++) {
            int hp = dis.readInt();
            byte maxHp = dis.readByte();
            boolean maxHpFlag = dis.readBoolean();
            boolean visFlag = dis.readBoolean();
            byte sentType = dis.readByte();
            short sentMapX = dis.readShort();
            short sentMapY = dis.readShort();
            byte typeBHigh = dis.readByte();
            int ratio1 = dis.readInt();
            int baseDefense = dis.readInt();
            short baseHpRegen = dis.readShort();
            if (isClan) {
                ClanTerritory.setPreparedSlot(mapId, i, sentType & 0xFF, sentMapX, sentMapY, visFlag);
                if (!ClanTerritory.isSlotAllowed(mapId, i, sentType & 0xFF)) continue;
                // Clan rows are packed with their own counter, so a rejected row leaves no gap and
                // idx can be lower than i.
                int idx = slot++;
                int bonus = ClanTerritory.bonusFor(mapId, sentType & 0xFF);
                int defense = ClanTerritory.rollSlotValue(mapId, idx, sentType & 0xFF, visFlag);
                cellValues[idx] = defense;
                buffer[idx] = (byte) 100;
                entityAggressive[idx] = maxHpFlag;
                entityVisible[idx] = ClanTerritory.echoFlag(sentType & 0xFF, visFlag);
                categories[idx] = sentType;
                entityX[idx] = sentMapX;
                entityY[idx] = sentMapY;
                entityFlags[idx] = (byte) bonus;
                capacities[idx] = ClanTerritory.maxValueFor(sentType & 0xFF);
                delays[idx] = ClanTerritory.scaledLimit(sentType & 0xFF, visFlag, bonus);
                delaySeconds[idx] = (short) ClanTerritory.noBonus(mapId, sentType & 0xFF, visFlag);
                // A slot with no value left and a positive delay waits delaySeconds from load
                // time, e.g. 30 gives now + 30000 ms; otherwise 0 means no wait.
                cooldownUntil[idx] = defense <= 0 && delaySeconds[idx] > 0 ? expireAt + delaySeconds[idx] * 1000L : 0L;
                entityExpireAt[idx] = expireAt + 3000L;
            } else if (isEvt) {
                // Outside the battle stage, event rows leave slot i at the zero values of the new
                // arrays.
                if (BeastGateEvent.isInBattleStage(mapId)) {
                    int hpValue = BeastGateEvent.getStageHp(i);
                    cellValues[i] = hpValue;
                    buffer[i] = (byte) BeastGateEvent.getDefaultAttackId();
                    entityAggressive[i] = false;
                    entityVisible[i] = false;
                    categories[i] = (byte) BeastGateEvent.getStageIndexAdjusted(sentType & 0xFF);
                    entityX[i] = sentMapX;
                    entityY[i] = sentMapY;
                    entityFlags[i] = (byte) 0;
                    capacities[i] = BeastGateEvent.getDefaultHp();
                    delays[i] = BeastGateEvent.getDefaultDefenseId();
                    delaySeconds[i] = (short) 0;
                    cooldownUntil[i] = 0L;
                    entityExpireAt[i] = expireAt + 3000L;
                }
            } else {
                int nSentType = sentType & 0xFF;
                int flagValue = typeBHigh & 0xFF;
                int value = isNewYear ? BattleManager.pointCap(maxHp & 0xFF, nSentType) : maxHp & 0xFF;
                int capacity = isNewYear ? BattleManager.rewardFor(hp, nSentType, flagValue) : hp;
                cellValues[i] = capacity;
                buffer[i] = (byte) value;
                entityAggressive[i] = isNewYear ? maxHpFlag && ServerMessageHandler.getZoneSlot() % 5 == 0 : maxHpFlag;
                entityVisible[i] = visFlag;
                categories[i] = sentType;
                entityX[i] = sentMapX;
                entityY[i] = sentMapY;
                entityFlags[i] = typeBHigh;
                capacities[i] = isNewYear ? capacity : ratio1;
                delays[i] = isNewYear ? BattleManager.calcScore(value, visFlag, flagValue) : baseDefense;
                delaySeconds[i] = baseHpRegen;
                entityExpireAt[i] = expireAt + 3000L;
            }
        }
        // Extra clan slots start right after the accepted rows and must end by index rows, because
        // boss spawns are written from rows onward.
        if (isClan) fillMobArrays(mapId, slot, expireAt);
        // These override slot 0 after the loop, whatever the first table row put there.
        if (isEvt && BeastGateEvent.isBarrierOpen(mapId)) {
            cellValues[0] = BeastGateEvent.getBarrierHp();
            capacities[0] = BeastGateEvent.getBossHp();
            buffer[0] = (byte) BeastGateEvent.getBossId();
            entityFlags[0] = 0;
            entityVisible[0] = false;
            entityAggressive[0] = false;
            categories[0] = (byte) BeastGateEvent.getGateRoomId();
            entityX[0] = 221;
            entityY[0] = 312;
            delays[0] = BeastGateEvent.getBossDefense();
            delaySeconds[0] = (short) 0;
            cooldownUntil[0] = 0L;
            entityExpireAt[0] = expireAt + 3000L;
        } else if (isEvt && BeastGateEvent.isFinalStage(mapId)) {
            cellValues[0] = BeastGateEvent.getFirstStageHp();
            capacities[0] = BeastGateEvent.getFinalBossHp();
            buffer[0] = (byte) BeastGateEvent.getFinalDefaultAttackId();
            entityFlags[0] = 0;
            entityVisible[0] = false;
            entityAggressive[0] = false;
            categories[0] = (byte) BeastGateEvent.getEntryRoomId();
            entityX[0] = 565;
            entityY[0] = 384;
            delays[0] = BeastGateEvent.getFinalDefenseId();
            delaySeconds[0] = (short) 0;
            cooldownUntil[0] = 0L;
            entityExpireAt[0] = expireAt + 3000L;
        }
        // Boss spawns are appended after the table rows
        for (int wi = 0; wi < wc; wi++) {
            int wk = rows + wi;
            int wkHp = BossSpawn.getCurrentHp(mapId, wi);
            cellValues[wk] = wkHp;
            capacities[wk] = BossSpawn.getMaxHp(mapId, wi);
            buffer[wk] = (byte) BossSpawn.getLevel(mapId, wi);
            entityFlags[wk] = (byte) 0;
            entityVisible[wk] = true;
            entityAggressive[wk] = false;
            categories[wk] = (byte) BossSpawn.getKind(mapId, wi);
            entityX[wk] = BossSpawn.getMapXAt(mapId, wi);
            entityY[wk] = BossSpawn.getMapYAt(mapId, wi);
            delays[wk] = BossSpawn.getRewardAt(mapId, wi);
            delaySeconds[wk] = (short) BossSpawn.getPlatformExtra(mapId, wi);
            cooldownUntil[wk] = 0L;
            entityExpireAt[wk] = expireAt + 3000L;
        }
        dis.close();
        if (CaveManager.isBossReady(mapId)) spawnDefaultMobs();
        DropManager.reset();
    }

    private static void fillMobArrays(int mapId, int slot, long expireAt) {
        int k = ClanTerritory.countExtraSlots(mapId);
        for (int j = 0; j < k; j++) {
            int i = slot + j;
            int value = ClanTerritory.slotValueOf(mapId, j);
            cellValues[i] = value;
            capacities[i] = ClanTerritory.defaultValue(mapId, j);
            buffer[i] = (byte) 100;
            entityFlags[i] = (byte) ClanTerritory.invertFlag(j);
            entityVisible[i] = ClanTerritory.isSlotLocked(mapId, j);
            entityAggressive[i] = false;
            categories[i] = (byte) ClanTerritory.slotTypeOf(mapId, j);
            entityX[i] = (short) ClanTerritory.slotParamAOf(mapId, j);
            entityY[i] = (short) ClanTerritory.slotParamBOf(mapId, j);
            delays[i] = ClanTerritory.gateCapacity(mapId, j);
            delaySeconds[i] = (short) ClanTerritory.typeBonus(mapId, j);
            cooldownUntil[i] = value <= 0 && delaySeconds[i] > 0 ? expireAt + delaySeconds[i] * 1000L : 0L;
            entityExpireAt[i] = expireAt + 3000L;
        }
    }

    /**
     * allocateArrays(2) replaces every slot that loadMobTable filled, table rows and boss spawns
     * alike, so afterwards only these two slots exist. Their hp, max hp, level, kind and y must
     * stay in step with what writeHeader sends for the same slot.
     */
    private static void spawnDefaultMobs() {
        int bossCount = 2;
        long expireAt = System.currentTimeMillis();
        allocateArrays(bossCount);
        for (int i = 0; i < bossCount; i++) {
            cellValues[i] = CaveManager.getBossTimer(i);
            capacities[i] = 120000000;
            buffer[i] = 75;
            entityFlags[i] = (byte) 0;
            entityVisible[i] = true;
            entityAggressive[i] = false;
            categories[i] = -118;
            entityX[i] = i == 0 ? (short) 756 : (short) 708;
            entityY[i] = 672;
            delays[i] = 24000;
            delaySeconds[i] = (short) 0;
            cooldownUntil[i] = 0L;
            entityExpireAt[i] = expireAt + 3000L;
        }
    }

    private static void allocateArrays(int count) {
        cellValues      = new int[count];
        capacities      = new int[count];
        buffer          = new byte[count];
        entityFlags     = new byte[count];
        entityVisible   = new boolean[count];
        entityAggressive = new boolean[count];
        categories      = new byte[count];
        entityX         = new short[count];
        entityY         = new short[count];
        delays          = new int[count];
        chargeLocked    = new byte[count];
        delaySeconds    = new short[count];
        cooldownUntil   = new long[count];
        entityExpireAt  = new long[count];
        resetCounters();
    }

    /**
     * Grows every per-mob array together so they stay parallel; existing entries keep their slots
     * and new slots start zeroed, so capacities of 0 mark them free. When nothing is allocated yet
     * the size is exactly needed; otherwise it doubles, e.g. length 3 with needed 128 goes 6, 12,
     * 24, 48, 96, 192. Unlike allocateArrays, it does not call resetCounters.
     */
    private static void ensureCapacity(int needed) {
        if (cellValues == null) { allocateArrays(needed); return; }
        if (needed <= cellValues.length) return;
        // Grow by doubling until the requested size fits
        int size = cellValues.length < 1 ? 1 : cellValues.length;
        while (size < needed) size <<= 1;
        int[] newCellValues = new int[size];
        int[] newCapacities = new int[size];
        byte[] newBuffer = new byte[size];
        byte[] newEntityFlags = new byte[size];
        boolean[] newEntityVisible = new boolean[size];
        boolean[] newEntityAggressive = new boolean[size];
        byte[] newCategories = new byte[size];
        short[] newEntityX = new short[size];
        short[] newEntityY = new short[size];
        int[] newDelays = new int[size];
        byte[] newChargeLocked = new byte[size];
        short[] newDelaySeconds = new short[size];
        long[] newCooldownUntil = new long[size];
        long[] newEntityExpireAt = new long[size];
        System.arraycopy(cellValues, 0, newCellValues, 0, cellValues.length);
        System.arraycopy(capacities, 0, newCapacities, 0, capacities.length);
        System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);
        System.arraycopy(entityFlags, 0, newEntityFlags, 0, entityFlags.length);
        System.arraycopy(entityVisible, 0, newEntityVisible, 0, entityVisible.length);
        System.arraycopy(entityAggressive, 0, newEntityAggressive, 0, entityAggressive.length);
        System.arraycopy(categories, 0, newCategories, 0, categories.length);
        System.arraycopy(entityX, 0, newEntityX, 0, entityX.length);
        System.arraycopy(entityY, 0, newEntityY, 0, entityY.length);
        System.arraycopy(delays, 0, newDelays, 0, delays.length);
        System.arraycopy(chargeLocked, 0, newChargeLocked, 0, chargeLocked.length);
        System.arraycopy(delaySeconds, 0, newDelaySeconds, 0, delaySeconds.length);
        System.arraycopy(cooldownUntil, 0, newCooldownUntil, 0, cooldownUntil.length);
        System.arraycopy(entityExpireAt, 0, newEntityExpireAt, 0, entityExpireAt.length);
        cellValues = newCellValues;
        capacities = newCapacities;
        buffer = newBuffer;
        entityFlags = newEntityFlags;
        entityVisible = newEntityVisible;
        entityAggressive = newEntityAggressive;
        categories = newCategories;
        entityX = newEntityX;
        entityY = newEntityY;
        delays = newDelays;
        chargeLocked = newChargeLocked;
        delaySeconds = newDelaySeconds;
        cooldownUntil = newCooldownUntil;
        entityExpireAt = newEntityExpireAt;
    }

    static void sendLocation(short posX, short posY, int hp) throws Exception {
        sendEntityPacket(226, 0, posX, posY, hp, SkillManager.getStatA(currentPlayer()));
    }

    static boolean sendPositionCheck(short posX, short posY) throws Exception {
        // Refuses while the mob in slot 127 still has hp, so only one such mob is placed at a
        // time.
        if (cellValues != null && cellValues.length > 127 && cellValues[127] > 0) return false;
        sendEntityPacket(230, 70, posX, posY, 1500000, 21000);
        return true;
    }

    // Places a mob in the reserved slot 127 and announces it
    private static void sendEntityPacket(int mobType, int level, short posX, short posY, int hp, int reward) throws Exception {
        if (hp < 1) hp = 1;
        ensureCapacity(128);
        long expireAt = System.currentTimeMillis();
        cellValues[127] = hp;
        capacities[127] = hp;
        buffer[127] = (byte) level;
        entityFlags[127] = (byte) 0;
        entityVisible[127] = true;
        entityAggressive[127] = false;
        categories[127] = (byte) mobType;
        entityX[127] = posX;
        entityY[127] = posY;
        delays[127] = reward;
        delaySeconds[127] = (short) 0;
        cooldownUntil[127] = 0L;
        entityExpireAt[127] = expireAt + 3000L;

        ByteArrayOutputStream baos = new ByteArrayOutputStream(24);
        DataOutputStream out = new DataOutputStream(baos);
        out.writeByte(0);
        out.writeByte(1);
        out.writeByte(127);
        out.writeBoolean(false);
        out.writeBoolean(false);
        out.writeBoolean(false);
        out.writeBoolean(false);
        out.writeBoolean(false);
        out.writeShort(mobType);
        out.writeByte(1);
        out.writeInt(hp);
        out.writeByte(level);
        out.writeInt(hp);
        out.writeShort(posX);
        out.writeShort(posY);
        out.writeByte(5);
        out.writeByte(0);
        out.writeBoolean(true);
        out.flush();
        enqueuePacket((byte) 122, baos.toByteArray());
    }

    static void addEntity(int source, int mobType, int hp, int maxHp, int level, short posX, short posY, int reward) throws Exception {
        // Nothing is added before the arrays exist, while getSlot() is negative, or for
        // non-positive hp or max hp.
        if (cellValues == null || getSlot() < 0 || hp <= 0 || maxHp <= 0) return;
        // Remove a living mob of the same type already standing at this position
        int slot = -1;
        // Categories are stored as bytes and compared unsigned, so only a mobType from 0 to 255
        // can match. A match needs capacity above 0 and visible set.
        for (int i = 0; i < cellValues.length; i++) {
            if ((categories[i] & 0xFF) == mobType && entityX[i] == posX && entityY[i] == posY
                    && capacities[i] > 0 && entityVisible[i]) { slot = i; break; }
        }
        // The old mob is announced dead and its hp zeroed, but its capacity stays, so the search
        // below does not reuse that slot.
        if (slot >= 0 && cellValues[slot] > 0) {
            ByteArrayOutputStream deadOs = new ByteArrayOutputStream(6);
            DataOutputStream deadOut = new DataOutputStream(deadOs);
            deadOut.writeByte(slot);
            deadOut.writeInt(cellValues[slot]);
            deadOut.writeBoolean(false);
            deadOut.flush();
            enqueuePacket((byte) -4, deadOs.toByteArray());
            cellValues[slot] = 0;
            cooldownUntil[slot] = 0L;
        }
        slot = -1;
        // A slot counts as free only when its capacity is 0; with none free the arrays grow by one
        // slot's worth via ensureCapacity.
        for (int i = 0; i < cellValues.length; i++) {
            if (capacities[i] == 0) { slot = i; break; }
        }
        if (slot < 0) {
            slot = cellValues.length;
            ensureCapacity(slot + 1);
        }
        // The slot goes out as a single byte, so indices above 255 are refused; the arrays may
        // already have grown by then.
        if (slot > 255) return;

        long expireAt = System.currentTimeMillis();
        cellValues[slot] = hp;
        capacities[slot] = maxHp;
        buffer[slot] = (byte) level;
        entityFlags[slot] = (byte) 0;
        entityVisible[slot] = true;
        entityAggressive[slot] = false;
        categories[slot] = (byte) mobType;
        entityX[slot] = posX;
        entityY[slot] = posY;
        delays[slot] = reward;
        delaySeconds[slot] = (short) 0;
        cooldownUntil[slot] = 0L;
        entityExpireAt[slot] = expireAt + 3000L;

        ByteArrayOutputStream baos = new ByteArrayOutputStream(24);
        DataOutputStream out = new DataOutputStream(baos);
        out.writeByte(0);
        out.writeByte(1);
        out.writeByte(slot);
        out.writeBoolean(false);
        out.writeBoolean(false);
        out.writeBoolean(false);
        out.writeBoolean(false);
        out.writeBoolean(false);
        out.writeShort(mobType);
        out.writeByte(1);
        out.writeInt(hp);
        out.writeByte(level);
        out.writeInt(maxHp);
        out.writeShort(posX);
        out.writeShort(posY);
        out.writeByte(5);
        out.writeByte(0);
        out.writeBoolean(true);
        out.flush();
        enqueuePacket((byte) 122, baos.toByteArray());
    }
}
