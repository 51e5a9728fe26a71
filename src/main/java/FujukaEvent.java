/*
 * Runs a private, timed event zone on the client side, where six locally built monsters fight the
 * current player and server packets about them are answered from local state. startEvent spends
 * the daily entry, builds the monsters from the player's stats and moves the player into the zone.
 * The host calls onPlayerMove, onServerPacket, onServerPacketCheck and tickEvent to drive the
 * fight. Phase 0 has one monster per arena, reached by stepping onto its portal. Phase 1 revives
 * all six around the player at once, and phase 2 pays the rewards and starts a 60-second countdown
 * before endEvent sends the player home.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

final class FujukaEvent {
    /**
     * Map id the event runs on; every hook below first checks that the player's slot equals it
     * while eventActive is set.
     */
    static final int ZONE_FUJUKA = 168;

    static final int SKILL_FIRST_ID = 922;
    static final int SKILL_SECOND_ID = 923;

    /**
     * Index into questFlags that holds the packed day-and-entry stamp built by encodeDailyStamp.
     */
    static final int DAILY_SLOT = 110;

    static final int ZONE_HOME = 162;
    /**
     * Length of the whole fight in seconds; startEvent turns it into phaseEndTime.
     */
    private static final int SESSION_SECONDS = 1800;
    /**
     * Length of the phase-2 countdown in seconds, and also the divisor used to size the boss
     * rewards.
     */
    private static final int EVENT_TIMEOUT_SECONDS = 60;

    /**
     * Delay between two actions of the same monster, and the pause before its first action after a
     * spawn.
     */
    private static final long RETRY_DELAY_MS = 1200L;
    /**
     * Minimum gap between two idle taunts from the targeted monster in phase 0.
     */
    private static final long HINT_INTERVAL_MS = 10000L;
    private static final byte PACKET_TYPE_DEFAULT = 3;

    /**
     * Each array below is indexed by monster index 0..5. ZONE_X_START, ZONE_Y_BASE, ZONE_WIDTH and
     * ZONE_HEIGHT give the arena a locked player may move in; ZONE_Y_BASE is all zero, so arena 0
     * covers x 24..336 and y 0..192.
     */
    private static final short[] ZONE_X_START = new short[]{24, 360, 648, 936, 1272, 1560};
    private static final short[] ZONE_Y_BASE = new short[6];
    private static final short[] ZONE_WIDTH = new short[]{312, 264, 288, 312, 264, 312};
    private static final short[] ZONE_HEIGHT = new short[]{192, 192, 192, 192, 192, 192};
    /**
     * Portal rectangles checked by findZoneIndex, for example x 552..648 and y 481..504 for index
     * 0, since the top edge is exclusive.
     */
    private static final short[] ZONE_LEFT_BOUND = new short[]{552, 672, 792, 1032, 1152, 1272};
    private static final short[] ZONE_RIGHT_BOUND = new short[]{648, 768, 888, 1128, 1248, 1368};
    private static final short[] ZONE_TOP_BOUND = new short[]{480, 432, 480, 480, 432, 480};
    private static final short[] ZONE_BOTTOM_BOUND = new short[]{504, 456, 504, 504, 456, 504};
    /**
     * Point the player is placed on when locked into arena i, and the monster's spawn point in
     * phase 0.
     */
    private static final short[] SPAWN_X = new short[]{180, 492, 792, 1092, 1404, 1716};
    private static final short[] SPAWN_Y = new short[]{192, 192, 192, 192, 192, 192};
    private static final short[] MONSTER_TYPE_IDS = new short[]{12, 15, 41, 14, 13, 16};
    private static final String[] ENTER_TAUNTS = new String[]{
        "Mỗi lần bạn chết, ta lại cảm thấy cơ thể tràn đầy năng lượng",
        "Wowww, nguồn sức mạnh này",
        "Có vẻ như bạn là một phiên bản thất bại"
    };

    private static final String[] IDLE_TAUNTS = new String[]{
        "Bạn cũng chỉ là một trong số chúng ta, nhưng là phiên bản yếu kém hơn",
        "Hãy đón lấy những đòn tấn công này đi",
        "Sức mạnh của bạn là một thứ gì đó rẻ mạt"
    };

    /**
     * One entry per arena, built by createMonsters; null whenever no event is running.
     */
    private static Monster[] monsters;
    private static boolean eventActive;
    /**
     * Set when the player enters the zone, so that the next tickEvent sends spawn packets for
     * every monster not yet shown.
     */
    private static boolean pendingSpawnSync;
    /**
     * 0 means one arena at a time, 1 means all monsters at once, 2 means fight over with only the
     * countdown left.
     */
    private static int phase;
    /**
     * Arena the player is locked into, or -1 when the player is free to pick a portal.
     */
    private static int targetIndex;
    /**
     * Wall-clock end of the current countdown; it holds the session end until startBossPhase
     * replaces it with a 60-second deadline.
     */
    private static long phaseEndTime;
    private static long lastTauntTime;

    private FujukaEvent() {
    }

    /**
     * Puts every static field back to its idle value; endEvent calls it only after despawnAll,
     * because it drops the monster array that despawnAll walks.
     */
    static void resetState() {
        monsters = null;
        eventActive = false;
        pendingSpawnSync = false;
        phase = 0;
        targetIndex = -1;
        phaseEndTime = 0L;
        lastTauntTime = 0L;
    }

    /**
     * Writes today's stamp with one entry left, ignoring the previous value; players whose flag
     * array is missing or too short are left alone.
     */
    static void markDailyEntry(KhanhNguyen9872.Character player) {
        if (player == null || player.questFlags == null || player.questFlags.length <= DAILY_SLOT) {
            return;
        }
        player.questFlags[DAILY_SLOT] = encodeDailyStamp(getDayStamp(), 1);
    }

    static void markDailyEntryRefresh(KhanhNguyen9872.Character player) {
        if (player == null || player.questFlags == null || player.questFlags.length <= DAILY_SLOT) {
            return;
        }
        player.questFlags[DAILY_SLOT] = encodeDailyStamp(getDayStamp(), 1);
    }

    /**
     * May rewrite the stored stamp as a side effect, because readDailyEntries resets a stale day.
     */
    static int getDailyEntriesLeft() {
        return readDailyEntries(KhanhNguyen9872.currentPlayer());
    }

    /**
     * While an event runs, a repeat call only reports the time left (or a message outside the
     * zone) and never starts a second event.
     */
    static void startEvent() throws Exception {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        if (eventActive) {
            if (player.mapId == ZONE_FUJUKA) {
                KhanhNguyen9872.sendTradeLimit(getSecondsLeft());
            } else {
                KhanhNguyen9872.sendMessage("Thánh địa Fujuka đang diễn ra.");
            }
            return;
        }

        int entriesLeft = readDailyEntries(player);
        if (entriesLeft <= 0) {
            KhanhNguyen9872.sendMessage("Bạn đã hết lượt tham gia.");
            return;
        }

        // State is set before the map switch, so the zone hooks already see an active event when
        // the new map arrives.
        eventActive = true;
        pendingSpawnSync = false;
        phase = 0;
        targetIndex = -1;
        phaseEndTime = System.currentTimeMillis() + SESSION_SECONDS * 1000L;
        lastTauntTime = 0L;
        createMonsters(player);

        // Spends the entry by storing today with the low bit cleared, so readDailyEntries returns
        // 0 for the rest of the day.
        player.questFlags[DAILY_SLOT] = encodeDailyStamp(getDayStamp(), entriesLeft - 1);
        KhanhNguyen9872.markDirty();
        KhanhNguyen9872.refreshState();
        // Enters the zone directly rather than through canEnterZone, which refuses any move into
        // the event map.
        KhanhNguyen9872.switchMap(ZONE_FUJUKA, 280, 600);
        KhanhNguyen9872.sendTradeLimit(getSecondsLeft());
    }

    /**
     * Returns true for moves that involve neither side of the event map, and for a move within the
     * event map while the event runs; every other move into or out of it is refused with a
     * message.
     */
    static boolean canEnterZone(int currentZone, int targetZone) throws Exception {
        boolean fromFujuka = currentZone == ZONE_FUJUKA;
        boolean toFujuka = targetZone == ZONE_FUJUKA;
        if (!fromFujuka && !toFujuka) {
            return true;
        }
        if (eventActive && fromFujuka && toFujuka) {
            return true;
        }
        KhanhNguyen9872.sendMessage("Thánh địa Fujuka là khu vực riêng.");
        return false;
    }

    static boolean isInFujukaZone(int zone) {
        return eventActive && zone == ZONE_FUJUKA;
    }

    /**
     * Returns true after it has sent a position correction or a teleport, and false to leave the
     * move to the caller. Note that the portal test uses the stored player position, while the
     * bounds tests use the new coordinates.
     */
    static boolean onPlayerMove(short posX, short posY) throws Exception {
        if (!isInFujukaZone(KhanhNguyen9872.getSlot())) {
            return false;
        }

        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        if (targetIndex < 0) {
            // Stepping onto a portal locks the player into that monster's arena
            int zone = findZoneIndex(player.posX, player.posY);
            // A portal counts only while its monster is alive and still holds its own index, so a
            // cleared arena cannot be re-entered.
            if (zone >= 0 && monsters != null && !monsters[zone].dead && monsters[zone].index == zone) {
                targetIndex = zone;
                player.posX = SPAWN_X[zone];
                player.posY = SPAWN_Y[zone];
                KhanhNguyen9872.markDirty();
                KhanhNguyen9872.refreshState();
                KhanhNguyen9872.sendPosition();
                return true;
            }

            // With no arena chosen, any spot inside this rectangle is allowed; outside it the
            // current position is sent back instead.
            if (posX >= 24 && posX <= 1896 && posY >= 264 && posY <= 696) {
                return false;
            }
            KhanhNguyen9872.sendPosition();
            return true;
        }

        int index = targetIndex;
        // Drops the lock when the arena's monster is gone or the index is out of range, which
        // frees the player again.
        if (index < 0 || index >= ZONE_X_START.length || monsters == null || monsters[index].dead) {
            targetIndex = -1;
            return false;
        }

        // Locked players must stay inside their arena rectangle, edges included; for index 1 that
        // is x 360..624 and y 0..192.
        if (posX < ZONE_X_START[index] || posX > ZONE_X_START[index] + ZONE_WIDTH[index]
            || posY < ZONE_Y_BASE[index] || posY > ZONE_Y_BASE[index] + ZONE_HEIGHT[index]) {
            KhanhNguyen9872.sendPosition();
            return true;
        }
        return false;
    }

    static boolean isPlayerInZone() {
        return isInFujukaZone(KhanhNguyen9872.getSlot());
    }

    /**
     * Revives a dead player in place at a fixed point of the event map and re-sends the time left,
     * instead of letting the usual death handling take them away; it returns false when the player
     * is alive or outside the zone.
     */
    static boolean tryReturnHome() throws Exception {
        if (!isInFujukaZone(KhanhNguyen9872.getSlot())) {
            return false;
        }

        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        if (!player.dead) {
            return false;
        }

        KhanhNguyen9872.markOnline(player);
        targetIndex = -1;
        player.posX = (short) 964;
        player.posY = (short) 552;
        KhanhNguyen9872.sendHeartbeat();
        KhanhNguyen9872.sendStats(player);
        KhanhNguyen9872.sendTradeLimit(getSecondsLeft());
        KhanhNguyen9872.markDirty();
        KhanhNguyen9872.refreshState();
        return true;
    }

    /**
     * Handles a player who is stored on the event map while no event runs, for example after a
     * reload. It moves them to their saved map and coordinates, or to ZONE_HOME at (852, 360) when
     * the saved map is negative or is the event map itself.
     */
    static void prepareEntry() throws Exception {
        if (eventActive) {
            return;
        }

        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        if (player.mapId != ZONE_FUJUKA) {
            return;
        }

        int zone = player.savedMapId;
        if (zone < 0 || zone == ZONE_FUJUKA) {
            zone = ZONE_HOME;
        }

        player.mapId = zone;
        // Saved coordinates are reused only when the saved map was kept; after falling back to
        // ZONE_HOME the fixed point is used instead.
        if (zone == player.savedMapId) {
            player.posX = player.savedX;
            player.posY = player.savedY;
        } else {
            player.posX = (short) 852;
            player.posY = (short) 360;
        }

        if (player.dead) {
            KhanhNguyen9872.markOnline(player);
        }

        ServerMessageHandler.resetZoneSlot();
        KhanhNguyen9872.markDirty();
        KhanhNguyen9872.refreshState();
    }

    static void markZoneEntered() {
        if (isInFujukaZone(KhanhNguyen9872.getSlot())) {
            pendingSpawnSync = true;
        }
    }

    /**
     * Leaving the zone clears every spawn flag, so returning makes sendAllSpawns send all living
     * monsters again.
     */
    static void updateZoneState() {
        if (isInFujukaZone(KhanhNguyen9872.getSlot())) {
            pendingSpawnSync = true;
        } else {
            pendingSpawnSync = false;
            clearSpawnFlags();
        }
    }

    /**
     * Answers server packets that mention an event monster from local data and returns true to
     * mark them handled. Packets about other entities, and all packets outside the zone, return
     * false.
     */
    static boolean onServerPacket(byte packetType, byte[] data) throws Exception {
        if (!isInFujukaZone(KhanhNguyen9872.getSlot()) || monsters == null) {
            return false;
        }

        switch (packetType) {
            // Type 25 carries a count byte followed by 4-byte ids; only the event monsters named
            // in it are listed back.
            case 25:
                if (!hasTargetedMonster(data)) {
                    return false;
                }
                sendVisibleMonsterList(data);
                return true;
            case 93:
                Monster monster = findMonsterInPacket(data);
                if (monster == null) {
                    return false;
                }
                sendMonsterDetail(monster);
                return true;
            // Byte 4 of the packet is taken as an equipment slot; a packet shorter than five bytes
            // falls back to slot 0.
            case 94:
                if (findMonsterInPacket(data) == null) {
                    return false;
                }
                sendMonsterSkills(data != null && data.length > 4 ? data[4] & 255 : 0);
                return true;
            default:
                return false;
        }
    }

    /**
     * Applies player hits (type 61) to event monsters. It returns true to swallow any hit on one
     * of them, even when no damage is dealt because the monster is dead or is not the locked
     * target in phase 0.
     */
    static boolean onServerPacketCheck(byte packetType, byte[] data) throws Exception {
        if (packetType != 61 || !isInFujukaZone(KhanhNguyen9872.getSlot())) {
            return false;
        }

        Monster monster = findMonsterInPacket(data);
        if (monster == null) {
            return false;
        }
        if (monster.dead) {
            return true;
        }
        if (phase == 0 && monster.index != targetIndex) {
            return true;
        }

        // Damage is a quarter of the player's attack, at least 1, and capped at the remaining HP;
        // attack 4000 deals 1000, so a 50000-HP monster needs 50 hits.
        int damage = Math.max(1, SkillManager.getAttack(KhanhNguyen9872.currentPlayer()) / 4);
        if (damage > monster.currentHp) {
            damage = monster.currentHp;
        }
        monster.currentHp -= damage;
        sendMonsterHpUpdate(monster, damage);

        // Clean-up and phase changes run right away here instead of waiting for the next tick.
        if (monster.currentHp <= 0) {
            monster.currentHp = 0;
            monster.dead = true;
            removeDeadMonsters();
        }
        return true;
    }

    /**
     * Buffs the locked monster by 10% on every call and refills its HP; for example maxHp 50000
     * becomes 55000, and power 1000 becomes 1100 with stamina 990. Nothing happens in phase 2,
     * with no target, or once the target is dead.
     */
    static void showRandomTaunt() throws Exception {
        if (!isInFujukaZone(KhanhNguyen9872.getSlot()) || phase >= 2 || monsters == null) {
            return;
        }
        if (targetIndex < 0 || targetIndex >= monsters.length) {
            return;
        }

        Monster m = monsters[targetIndex];
        if (m == null || m.dead) {
            return;
        }

        m.maxHp = inflateByTenPercent(m.maxHp);
        m.power = inflateByTenPercent(m.power);
        // Stamina is pinned to 90% of the new power, replacing the level value that createMonsters
        // stored.
        m.stamina = m.power - m.power / 10;
        m.currentHp = m.maxHp;
        m.displayHp = m.fullHp;

        sendMonsterStats(m);
        sendMonsterSpeech(m, ENTER_TAUNTS[KhanhNguyen9872.nextRandom(ENTER_TAUNTS.length)]);
    }

    /**
     * The deadline is checked before the zone test, so the event also ends while the player is
     * elsewhere.
     */
    static void tickEvent() throws Exception {
        if (!eventActive) {
            return;
        }
        if (getSecondsLeft() <= 0) {
            endEvent();
            return;
        }
        if (!isInFujukaZone(KhanhNguyen9872.getSlot())) {
            return;
        }

        // Spawns are flushed before dead monsters are removed, so that despawnMonster finds the
        // spawn flag set for monsters that died this tick.
        if (pendingSpawnSync) {
            sendAllSpawns();
            pendingSpawnSync = false;
        }
        removeDeadMonsters();
        if (phase < 2) {
            tickMonsters();
        }
    }

    /**
     * All six monsters share one stat block taken from the player, so they differ only in id,
     * slot, type and spawn point.
     */
    private static void createMonsters(KhanhNguyen9872.Character player) throws Exception {
        monsters = new Monster[ZONE_X_START.length];
        int playerMaxHp = SkillManager.getMaxHp(player);
        // HP is eight times the player's max HP once that exceeds 50000, and a flat 50000
        // otherwise; 60000 gives 480000, and 40000 gives 50000.
        int maxHp = playerMaxHp > 50000 ? computeMonsterHp(playerMaxHp) : 50000;
        int power = Math.max(1, SkillManager.getAttack(player));
        int level = ItemStats.getStats(player).staminaBonus;
        short attack = Inventory.getAttackBonus(player);
        short defense = Inventory.getSpeedBonus(player);
        short accuracy = Inventory.getHitBonus(player);
        short[] skillIds = Inventory.getSkillBonuses(player);

        for (int i = 0; i < monsters.length; i++) {
            Monster m = new Monster();
            // Ids run from -101 to -106, negative so that lookups by id in server packets can tell
            // them apart from positive entity ids.
            m.monsterId = -(i + 101);
            m.slot = (byte) (i + 1);
            m.monsterClass = player.entityY;
            m.level = (byte) Math.max(1, player.level);
            m.kind = (byte) 3;
            m.attack = attack;
            m.monsterType = MONSTER_TYPE_IDS[i];
            m.defense = defense;
            m.accuracy = accuracy;
            m.spawnX = SPAWN_X[i];
            m.spawnY = SPAWN_Y[i];
            m.maxHp = maxHp;
            m.currentHp = maxHp;
            m.fullHp = maxHp;
            m.displayHp = maxHp;
            m.power = power;
            m.stamina = level;
            m.index = i;
            // Padded to exactly ten entries, because buildSpawnPacket always writes ten skill ids.
            m.skillIds = padShortArray(skillIds);
            m.nextTickMs = System.currentTimeMillis() + RETRY_DELAY_MS;
            monsters[i] = m;
        }
    }

    /**
     * In phase 0 this unlocks the player when the target dies, despawns each monster that has
     * newly died, and awards one SKILL_FIRST_ID item for it. When all are dead and no arena is
     * held, it moves to phase 1; in phase 1 it only waits for all to die before the boss phase.
     */
    private static void removeDeadMonsters() throws Exception {
        if (monsters == null || phase >= 2) {
            return;
        }

        if (phase == 0) {
            if (targetIndex >= 0 && targetIndex < monsters.length && monsters[targetIndex].dead) {
                teleportToSpot(targetIndex);
            }
            for (int i = 0; i < monsters.length; i++) {
                Monster m = monsters[i];
                // removed and index -1 make each death count once, so a monster that stays dead is
                // never despawned or rewarded twice.
                if (!m.dead || m.index < 0 || m.removed) {
                    continue;
                }
                despawnMonster(m);
                m.removed = true;
                m.index = -1;
                useFirstSkill();
            }
            if (allMonstersDead() && targetIndex < 0) {
                startPhaseOne();
            }
            return;
        }

        if (phase == 1 && allMonstersDead()) {
            startBossPhase();
        }
    }

    /**
     * Unlocks the player and drops them at the middle of the portal's bottom edge; index 0 gives
     * (600, 504).
     */
    private static void teleportToSpot(int index) throws Exception {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        targetIndex = -1;
        player.posX = (short) ((ZONE_LEFT_BOUND[index] + ZONE_RIGHT_BOUND[index]) / 2);
        player.posY = ZONE_BOTTOM_BOUND[index];
        KhanhNguyen9872.markDirty();
        KhanhNguyen9872.refreshState();
        KhanhNguyen9872.sendPosition();
    }

    /**
     * Revives every monster at full HP at the player's current spot and spawns them all at once;
     * index stays -1, so the portals stay closed.
     */
    private static void startPhaseOne() throws Exception {
        if (phase != 0 || monsters == null) {
            return;
        }
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        long now = System.currentTimeMillis();
        phase = 1;
        // All monsters come back at once, placed on the player
        for (int i = 0; i < monsters.length; i++) {
            Monster m = monsters[i];
            m.dead = false;
            m.index = -1;
            m.currentHp = m.maxHp;
            m.displayHp = m.fullHp;
            m.spawnX = player.posX;
            m.spawnY = player.posY;
            m.nextTickMs = now + RETRY_DELAY_MS;
            m.attackStep = 0;
            m.attacked = false;
            spawnMonster(m);
        }
    }

    /**
     * Pays out rewards based on the time left: 20 added to counter flag 104, one SKILL_FIRST_ID
     * item per block of three minutes left, and then 1..n SKILL_SECOND_ID items. With 900 seconds
     * left n is 5, so five first items and one to five second items.
     */
    private static void startBossPhase() throws Exception {
        if (phase >= 2) {
            return;
        }

        int tickCount = getSecondsLeft() / EVENT_TIMEOUT_SECONDS / 3;
        addCounter(20);
        for (int i = 0; i < tickCount; i++) {
            useFirstSkill();
        }
        if (tickCount > 0) {
            int repeats = 1 + KhanhNguyen9872.nextRandom(tickCount);
            for (int i = 0; i < repeats; i++) {
                useSecondSkill();
            }
        }

        phase = 2;
        // Replaces the session deadline with a fixed 60-second one, so tickEvent calls endEvent
        // one minute later whatever time was left.
        phaseEndTime = System.currentTimeMillis() + EVENT_TIMEOUT_SECONDS * 1000L;
        KhanhNguyen9872.markDirty();
        KhanhNguyen9872.refreshState();
        KhanhNguyen9872.sendTradeLimit(EVENT_TIMEOUT_SECONDS);
        KhanhNguyen9872.sendCommand("Đã tiêu diệt hết dị bản, chúc mừng bạn");
    }

    /**
     * Phase 0 drives only the locked monster and lets it taunt every HINT_INTERVAL_MS; because
     * lastTauntTime starts at 0, the first taunt comes on the first tick. Phase 1 drives all
     * monsters and stops as soon as the player dies.
     */
    private static void tickMonsters() throws Exception {
        if (monsters == null || KhanhNguyen9872.currentPlayer().dead) {
            return;
        }

        long now = System.currentTimeMillis();
        if (phase == 0 && targetIndex >= 0 && targetIndex < monsters.length) {
            tickMonster(monsters[targetIndex], now);
            if (now - lastTauntTime >= HINT_INTERVAL_MS) {
                lastTauntTime = now;
                Monster monster = monsters[targetIndex];
                if (!monster.dead) {
                    sendMonsterSpeech(monster, IDLE_TAUNTS[KhanhNguyen9872.nextRandom(IDLE_TAUNTS.length)]);
                }
            }
            return;
        }

        if (phase == 1) {
            for (int i = 0; i < monsters.length; i++) {
                tickMonster(monsters[i], now);
                if (KhanhNguyen9872.currentPlayer().dead) {
                    break;
                }
            }
        }
    }

    /**
     * Each ready monster casts at most one skill per call and then waits RETRY_DELAY_MS, whether
     * or not a skill was chosen.
     */
    private static void tickMonster(Monster monster, long now) throws Exception {
        if (monster == null || monster.dead || now < monster.nextTickMs) {
            return;
        }

        // The step counter is read before it is incremented for the skill choice, so
        // calcSkillDamage sees the step after it.
        int skill = SkillManager.getCastedSkillId(monster.slot & 255, monster.level & 255, monster.attackStep++);
        if (skill >= 0) {
            int damage = SkillManager.calcSkillDamage(
                skill,
                monster.level & 255,
                Math.max(1, monster.power),
                monster.monsterId,
                monster.attackStep
            );
            KhanhNguyen9872.sendMonsterAttack(monster.monsterId, skill, computeDamage(damage, monster.level & 255));
        }
        monster.nextTickMs = now + RETRY_DELAY_MS;
    }

    /**
     * Scales raw skill damage to a few percent of itself: scale is 6 minus one for every full 40
     * levels the player is above the monster. A raw value of 1000 at equal levels gives 1000*6/100
     * = 60, and any result below 1 becomes 1.
     */
    private static int computeDamage(int value, int level) {
        int scale = 6 - (KhanhNguyen9872.currentPlayer().level - level) / 40;
        long damage = (long) Math.max(1, value) * scale / 100L;
        if (damage < 1L) {
            return 1;
        }
        if (damage > Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        return (int) damage;
    }

    /**
     * Reads the player's dead flag before the reset, so a dead player is revived on the way out
     * and gets a heartbeat before the map switch and fresh stats after it.
     */
    private static void endEvent() throws Exception {
        if (!eventActive) {
            return;
        }

        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        boolean wasSynced = player.dead;
        despawnAll();
        resetState();

        if (wasSynced) {
            KhanhNguyen9872.markOnline(player);
            KhanhNguyen9872.sendHeartbeat();
        }
        // Always lands at the fixed point of ZONE_HOME, not at the saved map.
        KhanhNguyen9872.switchMap(ZONE_HOME, 852, 360);
        if (wasSynced) {
            KhanhNguyen9872.sendStats(player);
        }
    }

    /**
     * Rounds up to whole seconds, so 1500 ms left reads as 2 and any positive remainder counts as
     * at least 1; 0 means no deadline or an expired one.
     */
    private static int getSecondsLeft() {
        if (phaseEndTime <= 0L) {
            return 0;
        }
        long remainingMs = phaseEndTime - System.currentTimeMillis();
        if (remainingMs <= 0L) {
            return 0;
        }
        long seconds = (remainingMs + 999L) / 1000L;
        return seconds > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) seconds;
    }

    /**
     * An empty or missing array counts as not all dead, which keeps the phase changes from firing
     * without monsters.
     */
    private static boolean allMonstersDead() {
        if (monsters == null || monsters.length == 0) {
            return false;
        }
        for (int i = 0; i < monsters.length; i++) {
            if (!monsters[i].dead) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the first portal rectangle that holds the point, or -1.
     */
    private static int findZoneIndex(short posX, short posY) {
        for (int i = 0; i < ZONE_X_START.length; i++) {
            if (posX >= ZONE_LEFT_BOUND[i]
                && posX <= ZONE_RIGHT_BOUND[i]
                && posY > ZONE_TOP_BOUND[i]
                && posY <= ZONE_BOTTOM_BOUND[i]) {
                return i;
            }
        }
        return -1;
    }

    private static void sendAllSpawns() throws Exception {
        if (monsters == null) {
            return;
        }
        for (int i = 0; i < monsters.length; i++) {
            Monster m = monsters[i];
            if (!m.dead && !m.attacked) {
                spawnMonster(m);
            }
        }
    }

    /**
     * The attacked flag marks that a spawn packet has been sent; despawnMonster, sendAllSpawns and
     * clearSpawnFlags all rely on it.
     */
    private static void spawnMonster(Monster monster) throws Exception {
        monster.attacked = true;
        KhanhNguyen9872.enqueuePacket(PACKET_TYPE_DEFAULT, buildSpawnPacket(monster));
    }

    /**
     * Sends removal only for monsters whose spawn was sent, and clears the flag so the removal is
     * never sent twice.
     */
    private static void despawnMonster(Monster monster) throws Exception {
        if (monster == null || !monster.attacked) {
            return;
        }
        monster.attacked = false;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(4);
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(monster.monsterId);
        out.flush();
        KhanhNguyen9872.enqueuePacket((byte) 2, bytes.toByteArray());
    }

    private static void despawnAll() throws Exception {
        if (monsters == null) {
            return;
        }
        for (int i = 0; i < monsters.length; i++) {
            despawnMonster(monsters[i]);
        }
    }

    private static void clearSpawnFlags() {
        if (monsters == null) {
            return;
        }
        for (int i = 0; i < monsters.length; i++) {
            monsters[i].attacked = false;
        }
    }

    /**
     * Field order and widths must match what the receiver reads; attack, type, defense and
     * accuracy are written twice, and the player's own name is sent as the label.
     */
    private static byte[] buildSpawnPacket(Monster monster) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(100);
        DataOutputStream out = new DataOutputStream(bytes);
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();

        out.writeInt(monster.monsterId);
        out.writeUTF("");
        out.writeBoolean(false);
        out.writeByte(monster.kind);
        out.writeByte(monster.slot);
        out.writeByte(monster.monsterClass);
        out.writeShort(monster.attack);
        out.writeUTF(player.playerName);
        out.writeInt(Math.max(1, monster.currentHp));
        out.writeInt(Math.max(1, monster.maxHp));
        out.writeByte(monster.level);
        out.writeShort(monster.monsterType);
        out.writeShort(monster.defense);
        out.writeShort(monster.accuracy);
        out.writeByte(-1);
        out.writeShort(monster.spawnX);
        out.writeShort(monster.spawnY);
        out.writeShort(0);
        out.writeShort(0);
        out.writeByte(0);
        out.writeBoolean(true);
        out.writeBoolean(false);
        out.writeShort(monster.attack);
        out.writeShort(monster.monsterType);
        out.writeShort(monster.defense);
        out.writeShort(monster.accuracy);

        // Relies on skillIds holding at least ten entries, which padShortArray guarantees.
        for (int i = 0; i < 10; i++) {
            out.writeShort(monster.skillIds == null ? -1 : monster.skillIds[i]);
        }
        out.flush();
        return bytes.toByteArray();
    }

    /**
     * Lists only living, spawned monsters named in the request; an empty request or a count of 0
     * matches them all.
     */
    private static void sendVisibleMonsterList(byte[] data) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(80);
        DataOutputStream out = new DataOutputStream(bytes);
        // Placeholder for the entry count, patched once the list is written
        out.writeByte(0);
        int count = 0;

        for (int i = 0; i < monsters.length; i++) {
            Monster m = monsters[i];
            if (m.dead || !m.attacked || !listContainsId(data, m.monsterId)) {
                continue;
            }
            out.writeInt(m.monsterId);
            out.writeShort(m.spawnX);
            out.writeShort(m.spawnY);
            out.writeInt(Math.max(1, m.currentHp));
            count++;
        }

        out.flush();
        byte[] result = bytes.toByteArray();
        // Patches the count into the first byte now that the number of entries is known; it never
        // exceeds six.
        result[0] = (byte) count;
        KhanhNguyen9872.enqueuePacket((byte) 25, result);
    }

    /**
     * Fills the detail view from the monster's stats and the player's own name and gear. Each of
     * the 16 equipment and fashion entries writes its id, plus two extra bytes only when the id is
     * not negative.
     */
    private static void sendMonsterDetail(Monster monster) throws Exception {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(180);
        DataOutputStream out = new DataOutputStream(bytes);

        out.writeInt(monster.monsterId);
        out.writeUTF(player.playerName);
        out.writeShort(monster.attack);
        out.writeByte(monster.monsterClass);
        out.writeByte(monster.slot);
        out.writeByte(monster.kind);
        out.writeInt(monster.currentHp);
        out.writeInt(monster.maxHp);
        out.writeInt(monster.displayHp);
        out.writeInt(monster.fullHp);
        out.writeByte(6);
        out.writeShort(0);
        out.writeShort(0);
        out.writeShort(0);
        out.writeInt(monster.power);
        out.writeInt(monster.stamina);

        for (int i = 0; i < 6; i++) {
            out.writeShort(0);
        }

        out.writeByte(monster.level);
        out.writeShort(321);
        out.writeUTF("");

        for (int i = 0; i < 11; i++) {
            out.writeShort(0);
        }
        for (int i = 0; i < 5; i++) {
            out.writeByte(0);
        }

        for (int i = 0; i < 16; i++) {
            short id = player.equipIds[i];
            out.writeShort(id);
            if (id >= 0) {
                out.writeByte(player.equipLevels[i]);
                out.writeByte(player.equipGrades[i]);
            }
        }

        for (int i = 0; i < 16; i++) {
            short id = player.fashionIds[i];
            out.writeShort(id);
            if (id >= 0) {
                out.writeByte(player.fashionTypes[i]);
                out.writeByte(player.fashionSources[i]);
            }
        }

        out.flush();
        KhanhNguyen9872.enqueuePacket((byte) 93, bytes.toByteArray());
    }

    /**
     * Describes the player's own item in the given equipment slot; an empty slot (negative id) or
     * an out-of-range slot sends nothing.
     */
    private static void sendMonsterSkills(int slot) throws Exception {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        if (slot < 0 || slot >= player.equipIds.length || player.equipIds[slot] < 0) {
            return;
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream(100);
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(slot);
        out.writeLong(player.equipExpiry[slot]);
        out.writeInt(Inventory.getTypeCode(player.equipIds[slot] & 0xFFFF));
        out.writeByte(player.equipGrades[slot]);

        // The gem count is read as unsigned, so a stored byte of -1 means 255 entries.
        int count = player.equipGemCounts[slot] & 255;
        for (int j = 0; j < count; j++) {
            out.writeByte(player.equipGemKeys[slot][j]);
            out.writeInt(player.equipGemValues[slot][j]);
        }
        out.flush();
        KhanhNguyen9872.enqueuePacket((byte) 94, bytes.toByteArray());
    }

    private static void sendMonsterHpUpdate(Monster monster, int amount) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(20);
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(monster.monsterId);
        out.writeInt(Math.max(0, monster.currentHp));
        out.writeInt(Math.max(0, amount));
        out.writeInt(Math.max(0, monster.displayHp));
        out.writeInt(0);
        out.flush();
        KhanhNguyen9872.enqueuePacket((byte) 62, bytes.toByteArray());
    }

    private static void sendMonsterStats(Monster monster) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(13);
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(-59);
        out.writeInt(monster.monsterId);
        out.writeInt(monster.currentHp);
        out.writeInt(monster.maxHp);
        out.flush();
        KhanhNguyen9872.enqueuePacket((byte) -30, bytes.toByteArray());
    }

    private static void sendMonsterSpeech(Monster monster, String text) throws Exception {
        if (monster == null || text == null) {
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(64);
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(monster.monsterId);
        out.writeUTF(text);
        out.flush();
        KhanhNguyen9872.enqueuePacket((byte) -23, bytes.toByteArray());
    }

    /**
     * Adds one SKILL_FIRST_ID item only when the player's item list has a free slot; otherwise the
     * reward is skipped without notice.
     */
    private static void useFirstSkill() throws Exception {
        if (Inventory.findFreeSlot(KhanhNguyen9872.currentPlayer().itemIds) >= 0) {
            Inventory.addItem(SKILL_FIRST_ID, 1, true, (byte) 0, (byte) 0);
        }
    }

    private static void useSecondSkill() throws Exception {
        if (Inventory.findFreeSlot(KhanhNguyen9872.currentPlayer().itemIds) >= 0) {
            Inventory.addItem(SKILL_SECOND_ID, 1, false, (byte) 0, (byte) 0);
        }
    }

    /**
     * Adds to questFlags[104], widened to long so that the total stops at Integer.MAX_VALUE
     * instead of wrapping.
     */
    private static void addCounter(int amount) {
        int[] questFlags = KhanhNguyen9872.currentPlayer().questFlags;
        long total = (long) questFlags[104] + amount;
        questFlags[104] = total > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) total;
        KhanhNguyen9872.markDirty();
    }

    /**
     * The first id found at any byte offset wins, so the match does not depend on where the id
     * sits in the packet.
     */
    private static Monster findMonsterInPacket(byte[] data) {
        if (monsters == null || data == null) {
            return null;
        }
        // Scan every offset for a known monster id
        for (int i = 0; i + 4 <= data.length; i++) {
            Monster m = findMonsterById(readIntAt(data, i));
            if (m != null) {
                return m;
            }
        }
        return null;
    }

    private static Monster findMonsterById(int id) {
        if (monsters == null) {
            return null;
        }
        for (int i = 0; i < monsters.length; i++) {
            if (monsters[i].monsterId == id) {
                return monsters[i];
            }
        }
        return null;
    }

    /**
     * Treats an empty packet or a count of 0 as matching, and a packet shorter than its count
     * claims as not matching.
     */
    private static boolean hasTargetedMonster(byte[] data) {
        if (data == null || data.length == 0) {
            return true;
        }
        int count = data[0] & 255;
        if (count == 0) {
            return true;
        }
        if (data.length < 1 + count * 4) {
            return false;
        }
        for (int i = 0; i < count; i++) {
            if (findMonsterById(readIntAt(data, 1 + i * 4)) != null) {
                return true;
            }
        }
        return false;
    }

    private static boolean listContainsId(byte[] data, int id) {
        if (data == null || data.length == 0) {
            return true;
        }
        int count = data[0] & 255;
        if (count == 0) {
            return true;
        }
        if (data.length < 1 + count * 4) {
            return false;
        }
        for (int i = 0; i < count; i++) {
            if (readIntAt(data, 1 + i * 4) == id) {
                return true;
            }
        }
        return false;
    }

    // Big-endian int at the given offset
    private static int readIntAt(byte[] data, int offset) {
        return (data[offset] & 255) << 24
            | (data[offset + 1] & 255) << 16
            | (data[offset + 2] & 255) << 8
            | (data[offset + 3] & 255);
    }

    /**
     * Counts days since the epoch, starting at 1, capped at 1073741823 so that day*2+1 in
     * encodeDailyStamp still fits in an int.
     */
    private static int getDayStamp() {
        long day = System.currentTimeMillis() / 86400000L + 1L;
        if (day < 1L) {
            return 1;
        }
        if (day > 1073741823L) {
            return 1073741823;
        }
        return (int) day;
    }

    /**
     * A negative stamp or one from another day is replaced by today with one entry and reported as
     * 1; otherwise the low bit is the answer. With day 20000, 40001 means one entry left and 40000
     * means none.
     */
    private static int readDailyEntries(KhanhNguyen9872.Character player) {
        int today = getDayStamp();
        int stamp = player.questFlags[DAILY_SLOT];
        if (stamp < 0 || stamp / 2 != today) {
            player.questFlags[DAILY_SLOT] = encodeDailyStamp(today, 1);
            KhanhNguyen9872.markDirty();
            return 1;
        }
        return stamp & 1;
    }

    // Day number in the upper bits, remaining entry flag in the lowest bit
    private static int encodeDailyStamp(int day, int entries) {
        return day * 2 + (entries <= 0 ? 0 : 1);
    }

    /**
     * Times eight with a floor of 1, held to Integer.MAX_VALUE.
     */
    private static int computeMonsterHp(int base) {
        long scaled = (long) Math.max(1, base) * 8L;
        return scaled > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) scaled;
    }

    /**
     * Rounds down and treats inputs below 1 as 1, so 0 becomes 1 and 10 becomes 11.
     */
    private static int inflateByTenPercent(int value) {
        long scaled = (long) Math.max(1, value) * 110L / 100L;
        return scaled > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) scaled;
    }

    /**
     * Copies up to ten ids and fills the rest with -1; a null source gives ten -1 entries.
     */
    private static short[] padShortArray(short[] source) {
        short[] padded = new short[10];
        for (int i = 0; i < padded.length; i++) {
            padded[i] = source == null || i >= source.length ? (short) -1 : source[i];
        }
        return padded;
    }

    /**
     * Local state of one event monster; fullHp is fixed at creation and is what displayHp goes
     * back to whenever HP is refilled.
     */
    private static final class Monster {
        int monsterId;
        byte slot;
        byte monsterClass;
        byte level;
        byte kind;
        short attack;
        short monsterType;
        short defense;
        short accuracy;
        short spawnX;
        short spawnY;
        short[] skillIds;
        int maxHp;
        int currentHp;
        int fullHp;
        int displayHp;
        int power;
        int stamina;
        /**
         * Arena this monster guards in phase 0; -1 once it has been cleared or once phase 1 has
         * revived it.
         */
        int index;
        int attackStep;
        boolean dead;
        boolean attacked;
        /**
         * Set once the phase-0 death has been processed, so the reward is not paid again.
         */
        boolean removed;
        long nextTickMs;
    }
}
