/*
 * Keeps a fixed roster of thirty simulated characters, and everything persisted about them, in one
 * record, and drives them at run time. Public readers call ensureLoaded first, so the record is
 * read lazily and only once; mutators set dirty and usually call persistSaveStore, which writes
 * the output of encode only while loaded and dirty. tickSaveStore is the heartbeat: it lets a
 * fighting bot strike back, runs one simulation step a minute once onEnterMap has marked the world
 * ready, resyncs which bots the client shows, and saves once a minute. Holds, placements, timers
 * and grudges live only in memory and are never saved. Online hours and village maps are computed
 * from the clock, so they need no stored state.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * The bot world and its store. A fixed roster of bot players acts as duel, arena and battle
 * opponents, bot clans, members of the player's clan, market sellers and buyers, and the people
 * met on the village maps. The store also keeps the world-boss schedule state and the rankings,
 * and saves all of it in its own RecordStore, one record (id 1) like the offline save.
 *
 * Bot ids are BOT_ID_BASE + 1 + roster index, so they never meet the players' one-based ids;
 * the clan id of a bot clan is the id of its leader. Ids of bot market listings start at
 * LISTING_ID_BASE, far above the player's own listing slots 1..10.
 */
final class BossSaveStore {
    // Named after the offline save, so the internal backup (SaveSlotStore) takes it along.
    static final String storeName = OfflineRecordStore.primaryStoreName + "_bots";
    /**
     * decode throws on any other first byte, and ensureLoaded turns that into defaults, so
     * changing the layout of encode without changing this value would misread older records.
     */
    private static final int SAVE_VERSION = 1;

    /**
     * indexOfId subtracts BOT_ID_BASE + 1, so ids 1001..1030 map to roster indices 0..29 and every
     * other id maps to -1.
     */
    static final int BOT_ID_BASE = 1000;
    /**
     * isValidSlot accepts any id at or above this base, and listing ids are this base plus a
     * serial that only grows, so the first listing ever made is 2000001.
     */
    static final int LISTING_ID_BASE = 2000000;

    // Five bots make a squad: they share the online hours and the map, so they form one party.
    private static final int SQUAD_SIZE = 5;
    // Squads 0..4 are the bot clans, led by their first member. Squad 5 has no clan; its members
    // join the player's clan when it is founded.
    private static final int CLAN_SQUADS = 5;

    /**
     * The length sizes every per-bot array and is written as one byte by encode, so the roster
     * must stay at 255 entries or fewer. Order matters: index / SQUAD_SIZE picks the squad, so
     * entries 0..4 form squad 0, entries 25..29 form squad 5.
     */
    private static final String[] NAMES = {
            "kiemthanh", "hoalong", "bachho", "thanhphong", "tieuyen",
            "hacphong", "langtu", "vanhai", "tuyetlinh", "thienvu",
            "kimnguu", "longvan", "phikiem", "nguyetanh", "hoangthien",
            "dailam", "songtu", "huyenvu", "bangtam", "liettra",
            "thienlang", "ngaosuong", "phongvan", "bachlien", "hanbang",
            "loanphuong", "kiemma", "tuanhung", "daothien", "vosong"
    };
    /**
     * Parallel to NAMES, one level per roster index, so both arrays must have the same length.
     * Levels are written with writeByte in several frames, so each must fit in one byte.
     */
    private static final int[] LEVELS = {
            12, 14, 16, 18, 20,
            30, 34, 38, 42, 46,
            50, 53, 56, 59, 62,
            64, 66, 68, 70, 71,
            72, 75, 78, 81, 84,
            86, 89, 92, 95, 99
    };
    /**
     * One name per clan squad 0..CLAN_SQUADS-1; getClanName indexes it by index / SQUAD_SIZE, so
     * it needs at least CLAN_SQUADS entries.
     */
    private static final String[] CLAN_NAMES = {"ThanhLong", "BachHo", "ChuTuoc", "HuyenVu", "KyLan"};

    // The village maps the squads walk between, and the spot where they stand on each one (the
    // same spots BattleManager.mapX/mapY send players to).
    private static final int[] WORLD_MAPS = {1, 10, 17, 22, 27, 32, 38, 43, 48, 72};

    private static final long HOUR_MS = 3600000L;
    /**
     * Added to the clock before dividing by HOUR_MS, so hour and week boundaries fall at local
     * midnight of UTC+7 rather than UTC.
     */
    private static final long GMT7_MS = 7L * HOUR_MS;
    /**
     * tickSaveStore runs one simulateStep per elapsed interval; missed minutes are not made up.
     */
    private static final long SIM_STEP_MS = 60000L;
    private static final long SAVE_INTERVAL_MS = 60000L;
    /**
     * How long a bot knocked out by the player stays offline and cannot be held or chosen.
     */
    private static final long DOWN_MS = 300000L;
    /**
     * A bot listing lives one day from the step that created it.
     */
    private static final long LISTING_MS = 86400000L;
    /**
     * Fixed number of market slots; encode writes the count of used slots as one byte.
     */
    private static final int MAX_LISTINGS = 24;
    /**
     * Values stored in lockSides; the battle sides 1 and 2 lie between these two.
     */
    private static final int SIDE_PLAYER = 0;
    private static final int SIDE_ARENA = 3;

    // Persisted state.
    private static boolean loaded;
    /**
     * Set by every change to persisted state and cleared only after a successful write; runtime
     * changes never set it.
     */
    private static boolean dirty;
    /**
     * Off means isOnline is false for every bot, findEntry and tryLock refuse, and mapOf hides
     * placed bots too.
     */
    private static boolean enabled = true;
    /**
     * Saved only for the boss scheduler, which gives these values their meaning; -1 for day and
     * minute means nothing has been saved yet.
     */
    private static int bossDay = -1;
    private static int bossMinute = -1;
    private static int bossAliveMask;
    private static int bossSeed;
    // The last boss kill: the killer (a bot id, else the player) and whether it was a lane 0/1 boss.
    private static int lastKillerRef;
    private static boolean lastKillCleared;
    /**
     * Boss-hunt kills per roster index, raised by saveKill and capped at Integer.MAX_VALUE.
     */
    private static final int[] bossScores = new int[NAMES.length];
    /**
     * Lucky-wheel points per roster index, raised only by addScore.
     */
    private static final int[] eventScores = new int[NAMES.length];
    /**
     * Parallel arrays keyed by the account name; playerScoreSlot grows both by one entry for each
     * new name.
     */
    private static String[] playerScoreNames = new String[0];
    private static int[] playerScores = new int[0];
    /**
     * The playerName of the account that owns the clan roster; "" means no owner, and rosterActive
     * compares against it.
     */
    private static String rosterOwner = "";
    /**
     * The owner's displayName at the last saveOwnerInfo; sendBotInfo shows it for members of the
     * player's clan.
     */
    private static String rosterClan = "";
    // -1 = not a member of the player's clan, else the role 0..3 (4 is the player, the leader).
    private static final byte[] memberRoles = new byte[NAMES.length];
    /**
     * Reset for every bot when giveClanGift sees that currentWeek has moved on.
     */
    private static final int[] memberWeekGifts = new int[NAMES.length];
    private static final int[] memberTotalGifts = new int[NAMES.length];
    private static int rosterWeek;
    /**
     * Only grows and is saved, so listing ids stay unique across sessions and restarts.
     */
    private static int nextListingSerial;
    /**
     * 0 marks a free slot; the other listing arrays of that slot are meaningful only while this is
     * non-zero.
     */
    private static final int[] listingIds = new int[MAX_LISTINGS];
    /**
     * The seller's roster index, so NAMES[listingSellers[i]] gives its name.
     */
    private static final byte[] listingSellers = new byte[MAX_LISTINGS];
    /**
     * Item ids are read back with & 65535, so ids up to 65535 survive the cast to short.
     */
    private static final short[] listingItems = new short[MAX_LISTINGS];
    private static final short[] listingCounts = new short[MAX_LISTINGS];
    private static final int[] listingPrices = new int[MAX_LISTINGS];
    /**
     * Absolute expiry time in milliseconds; a listing is active while this is strictly greater
     * than now.
     */
    private static final long[] listingExpiry = new long[MAX_LISTINGS];
    /**
     * Option types and values of a slot are parallel arrays of equal length, never null after
     * clearListing; bot listings get empty ones.
     */
    private static final byte[][] listingOptionTypes = new byte[MAX_LISTINGS][];
    private static final int[][] listingOptionValues = new int[MAX_LISTINGS][];

    // Runtime state.
    // -1 = free, else the side holding the bot: SIDE_PLAYER, the battle sides 1/2, SIDE_ARENA.
    private static final int[] lockSides = new int[NAMES.length];
    /**
     * A map id set by placeOpponent or onEnterMap, -1 when none; it overrides the village schedule
     * in mapOf.
     */
    private static final int[] placedMaps = new int[NAMES.length];
    private static final short[] placedX = new short[NAMES.length];
    private static final short[] placedY = new short[NAMES.length];
    /**
     * Whether the client currently holds the bot's appear frame; syncMapBots sends only changes
     * against it.
     */
    private static final boolean[] shown = new boolean[NAMES.length];
    /**
     * The earliest time the bot may attack again; attack advances it on every successful strike.
     */
    private static final long[] nextAttackAt = new long[NAMES.length];
    /**
     * While now is before this, isOnline is false and tryLock and findEntry skip the bot.
     */
    private static final long[] downUntil = new long[NAMES.length];
    /**
     * Set when the player knocks the bot out; tickFight then lets it start a fight on sight.
     */
    private static final boolean[] grudges = new boolean[NAMES.length];
    /**
     * Roster index of the bot fighting the player on the map, -1 when none; fightHp and fightTurn
     * belong to that fight.
     */
    private static int fightBot = -1;
    private static int fightHp;
    private static int fightTurn;
    /**
     * Where markSaved starts its round-robin search, so party members take turns assisting.
     */
    private static int assistCursor;
    /**
     * False until onEnterMap sees a player; tickFight, the simulation and syncMapBots do nothing
     * until then.
     */
    private static boolean worldReady;
    /**
     * The map the shown flags refer to; a different player map means the client dropped every bot.
     */
    private static int shownMap = -1;
    private static long nextSimAt;
    private static long nextSaveAt;
    /**
     * Counts simulation steps since the last runtime reset and seeds the per-step choices.
     */
    private static int simStep;

    static {
        // Java zero-fills the arrays, but -1 is the free marker for lockSides and placedMaps, so
        // clearRuntime must run before any use.
        clearRuntime();
    }

    /**
     * Only static members; the class is never instantiated.
     */
    private BossSaveStore() {
    }

    // ---------------------------------------------------------------- world-boss schedule state

    static int loadDay() {
        // Every reader calls ensureLoaded first, so the first boss query reads the record; before
        // any save this yields -1.
        ensureLoaded();
        return bossDay;
    }

    static int loadMinute() {
        ensureLoaded();
        return bossMinute;
    }

    static int loadAliveMask() {
        ensureLoaded();
        return bossAliveMask;
    }

    static int loadSeed() {
        ensureLoaded();
        return bossSeed;
    }

    static void save(int day, int minute, int aliveMask, int seed) {
        // Writes at once rather than waiting for the minute timer, so a schedule change survives a
        // quit within that minute.
        ensureLoaded();
        bossDay = day;
        bossMinute = minute;
        bossAliveMask = aliveMask;
        bossSeed = seed;
        dirty = true;
        persistSaveStore();
    }

    /**
     * Saves the schedule state and credits the kill for the boss-hunt ranking: a bot id credits
     * that bot, anything else the current account.
     */
    static void saveKill(int day, int minute, int aliveMask, int seed, int playerRef, boolean mapClear) {
        ensureLoaded();
        // indexOfId gives -1 for anything outside 1001..1030, so the player's own ids and 0 all
        // take the account branch.
        int index = indexOfId(playerRef);
        if (index >= 0) {
            bossScores[index] = addCapped(bossScores[index], 1);
        } else {
            String name = currentPlayerName();
            // With no character loaded the name is "" and the kill is credited to nobody.
            if (name.length() > 0) {
                // create=true appends a new row the first time an account scores.
                int slot = playerScoreSlot(name, true);
                playerScores[slot] = addCapped(playerScores[slot], 1);
            }
        }
        lastKillerRef = playerRef;
        lastKillCleared = mapClear;
        // save sets dirty and writes, so the score change is stored together with the schedule.
        save(day, minute, aliveMask, seed);
    }

    // ---------------------------------------------------------------- roster

    static boolean isBotEnabled() {
        ensureLoaded();
        return enabled;
    }

    /**
     * Turns the bots on or off and returns the new state. Turned off, every bot goes offline:
     * it leaves the map, the party and any duel it was held for.
     */
    static boolean toggleEnabled() {
        ensureLoaded();
        enabled = !enabled;
        // Only switching off clears holds and placements; switching on leaves every bot free and
        // lets the clock decide where it stands.
        if (!enabled) {
            fightBot = -1;
            for (int i = 0; i < NAMES.length; i++) {
                lockSides[i] = -1;
                placedMaps[i] = -1;
            }
        }
        dirty = true;
        // With enabled false mapOf gives -1 for every bot, so this sync sends a remove for each
        // one on screen.
        syncMapBots();
        persistSaveStore();
        return enabled;
    }

    static int count() {
        return NAMES.length;
    }

    static int entryCount() {
        return count();
    }

    /**
     * Returns 0 for an index outside the roster.
     */
    static int idAt(int index) {
        // Example: index 0 gives 1001 and index 29 gives 1030; 0 is never a bot id, so callers can
        // treat it as none.
        return index >= 0 && index < NAMES.length ? BOT_ID_BASE + 1 + index : 0;
    }

    static int entryIdAt(int index) {
        return idAt(index);
    }

    /**
     * The roster index of a bot id, or -1 when the id is not a bot.
     */
    static int findSlotOfEntry(int id) {
        return indexOfId(id);
    }

    /**
     * Never null: an unknown id gives "".
     */
    static String getName(int id) {
        int index = indexOfId(id);
        return index < 0 ? "" : NAMES[index];
    }

    static String entryName(int id) {
        return getName(id);
    }

    static String getOpponentName(int id) {
        return getName(id);
    }

    static int getLevel(int id) {
        int index = indexOfId(id);
        // An unknown id gives level 0.
        return index < 0 ? 0 : LEVELS[index];
    }

    static int entryRankValue(int id) {
        return getLevel(id);
    }

    /**
     * The bot's HP, at least 1. Example: level 50 gives 200 + 5000 + 2000 = 7200.
     */
    static int getHp(int id) {
        int index = indexOfId(id);
        // hpOf is 200 + 2·level² + 40·level; level 12 gives 968 and level 99 gives 200 + 19602 +
        // 3960 = 23762.
        return index < 0 ? 1 : hpOf(index);
    }

    static int entryPower(int id) {
        return getHp(id);
    }

    /**
     * The clan name of a bot, "" for a bot without a clan or an unknown id.
     */
    static String getClanName(int id) {
        int index = indexOfId(id);
        // Indices 25..29 give squad 5, which is not below CLAN_SQUADS, so those bots have no clan
        // name.
        if (index < 0 || index / SQUAD_SIZE >= CLAN_SQUADS) {
            return "";
        }
        return CLAN_NAMES[index / SQUAD_SIZE];
    }

    /**
     * Returns the bot's id, or 0 when no bot has that name (case ignored).
     */
    static int findIdByName(String name) {
        if (name == null) {
            return 0;
        }
        // Surrounding spaces are dropped and case ignored; the first matching entry wins.
        String key = name.trim();
        for (int i = 0; i < NAMES.length; i++) {
            if (NAMES[i].equalsIgnoreCase(key)) {
                return idAt(i);
            }
        }
        return 0;
    }

    static boolean isRegistered(String name) {
        // A found name yields an id of at least 1001, so any positive result means a bot.
        return findIdByName(name) > 0;
    }

    /**
     * Picks the free bot whose level is nearest to level, skipping excludeId; a tie goes to the
     * earlier roster entry. Returns 0 when the bots are off or none is free.
     */
    static int findEntry(int level, int excludeId) {
        ensureLoaded();
        if (!enabled) {
            return 0;
        }
        // now is read once, so every bot is judged against the same moment.
        long now = System.currentTimeMillis();
        int best = -1;
        int bestGap = Integer.MAX_VALUE;
        for (int i = 0; i < NAMES.length; i++) {
            // Held bots and knocked-out bots are skipped; excludeId 0 excludes nothing because no
            // bot has that id.
            if (idAt(i) == excludeId || lockSides[i] >= 0 || now < downUntil[i]) {
                continue;
            }
            int gap = Math.abs(LEVELS[i] - level);
            // Strict less-than keeps the earlier entry on a tie. Example: level 15 is 1 away from
            // both 14 and 16, so index 1 (level 14) wins.
            if (gap < bestGap) {
                best = i;
                bestGap = gap;
            }
        }
        return best < 0 ? 0 : idAt(best);
    }

    // ---------------------------------------------------------------- duels and battles

    /**
     * Holds the bot for one side. It succeeds when the bot is free or already held by that side,
     * and fails while the bots are off, the bot is knocked out or another side holds it.
     */
    static boolean tryLock(int id, int side) {
        ensureLoaded();
        int index = indexOfId(id);
        // A disabled store, a knocked-out bot or an unknown id all refuse the hold.
        if (index < 0 || !enabled || System.currentTimeMillis() < downUntil[index]) {
            return false;
        }
        // A repeat hold by the same side succeeds, so calling this twice is harmless.
        if (lockSides[index] >= 0 && lockSides[index] != side) {
            return false;
        }
        lockSides[index] = side;
        // A bot taken for a match ends its map fight with the player, so tickFight stops striking
        // with it.
        if (fightBot == index) {
            fightBot = -1;
        }
        return true;
    }

    /**
     * Holds the bot as the player's opponent.
     */
    static boolean prepareOpponent(int id) {
        return tryLock(id, SIDE_PLAYER);
    }

    static boolean isInDuel(int id) {
        // A hold by any side counts, the arena side included.
        int index = indexOfId(id);
        return index >= 0 && lockSides[index] >= 0;
    }

    /**
     * Holds both bots for an arena duel when both are free. recordResult frees them again.
     */
    static boolean canFight(int firstId, int secondId) {
        int first = indexOfId(firstId);
        int second = indexOfId(secondId);
        // Both bots must be free beforehand; tryLock can still fail for a knocked-out bot or with
        // the bots off.
        if (first < 0 || second < 0 || first == second || lockSides[first] >= 0 || lockSides[second] >= 0) {
            return false;
        }
        if (!tryLock(firstId, SIDE_ARENA)) {
            return false;
        }
        if (!tryLock(secondId, SIDE_ARENA)) {
            // release undoes the first hold and its placement, so a failed pairing leaves nothing
            // held.
            release(firstId);
            return false;
        }
        return true;
    }

    static void recordResult(int firstId, int secondId) {
        // Both bots go back to the clock-driven schedule and syncMapBots removes them from a match
        // map.
        release(firstId);
        release(secondId);
    }

    /**
     * Frees the bot and takes it off the map it was placed on.
     */
    static void release(int id) {
        int index = indexOfId(id);
        if (index < 0) {
            return;
        }
        lockSides[index] = -1;
        // The placement belongs to the hold, so dropping both returns the bot to its squad's
        // village.
        placedMaps[index] = -1;
        syncMapBots();
    }

    static void releaseOpponent(int id) {
        release(id);
    }

    /**
     * Shows the bot at x,y on the player's current map until it is released.
     */
    static void placeOpponent(int id, int x, int y) {
        int index = indexOfId(id);
        KhanhNguyen9872.Character player = currentPlayerOrNull();
        if (index < 0 || player == null) {
            return;
        }
        // The bot stays on this map even after the player leaves, because mapOf prefers
        // placedMaps.
        placedMaps[index] = player.mapId;
        placedX[index] = (short) x;
        placedY[index] = (short) y;
        if (shown[index]) {
            // A bot already on screen is sent again at its new place.
            sendRemove(idAt(index));
            shown[index] = false;
        }
        // shown is false now, so the sync sends an appear frame at the new coordinates.
        syncMapBots();
    }

    /**
     * Whether the bot dodges the hit with this number. The chance is 5% plus 1% per 5 levels,
     * and the same id and hit number always give the same answer.
     */
    static boolean dodges(int id, int hitNo) {
        int index = indexOfId(id);
        if (index < 0) {
            return false;
        }
        // mix is deterministic, so repeated queries agree. Example: level 50 gives a threshold of
        // 15, so 15% of hit numbers dodge; level 99 gives 5 + 19 = 24%.
        return mix(id, hitNo) % 100 < 5 + LEVELS[index] / 5;
    }

    /**
     * One attack of the bot attackerId on targetId (0 = the player). Returns -1 while the
     * attacker's next attack is not due yet, 0 when a bot target dodges, else the damage, which
     * depends only on the attacker and the turn number.
     */
    static int attack(int attackerId, int targetId, int turn, long now) {
        int index = indexOfId(attackerId);
        if (index < 0) {
            return -1;
        }
        // -1 serves both for an unknown attacker and for a cooldown; callers treat any negative as
        // no move.
        if (now < nextAttackAt[index]) {
            return -1;
        }
        // Higher levels attack faster: level 12 every 1152 ms, level 99 every 804 ms.
        nextAttackAt[index] = now + 1200L - LEVELS[index] * 4L;
        // Target 0, the player, never dodges here; a bot target dodges by its own level and the
        // turn number.
        if (targetId != 0 && dodges(targetId, turn)) {
            return 0;
        }
        int base = damageOf(index);
        // 80% to 119% of the base damage.
        return Math.max(1, base * (80 + mix(attackerId * 31 + 7, turn) % 40) / 100);
    }

    static int opponentAttack(int id, int tick, long now) {
        // The caller's tick serves as the turn number, so the same tick repeats the same damage.
        return attack(id, 0, tick, now);
    }

    /**
     * The arena opponent's move against the player: when its attack is due it strikes the player.
     * Returns true when a move was made.
     */
    static boolean tryAdvanceMove(int id, int moveNo) throws Exception {
        // The target is the player, who cannot dodge, so any non-negative result is a real strike
        // of at least 1.
        int damage = attack(id, 0, moveNo, System.currentTimeMillis());
        if (damage < 0) {
            return false;
        }
        KhanhNguyen9872.sendMonsterAttack(id, 0, damage);
        return true;
    }

    // ---------------------------------------------------------------- scores

    /**
     * The bot's boss-hunt score.
     */
    static int getScore(int id) {
        ensureLoaded();
        int index = indexOfId(id);
        return index < 0 ? 0 : bossScores[index];
    }

    /**
     * The bot's lucky-wheel score.
     */
    static int getEventScore(int id) {
        ensureLoaded();
        int index = indexOfId(id);
        return index < 0 ? 0 : eventScores[index];
    }

    static void addScore(int id, int points) {
        ensureLoaded();
        int index = indexOfId(id);
        // Zero or negative points are ignored, so this never lowers a score.
        if (index < 0 || points <= 0) {
            return;
        }
        // addCapped stops at Integer.MAX_VALUE instead of wrapping to a negative score.
        eventScores[index] = addCapped(eventScores[index], points);
        dirty = true;
    }

    /**
     * The boss-hunt score of the saved account with one-based id playerId.
     */
    static int getPlayerScore(int playerId) {
        ensureLoaded();
        // Scores are keyed by account name, so the one-based id is first turned into that name.
        String name = KhanhNguyen9872.getName(playerId);
        if (name == null || name.length() == 0) {
            return 0;
        }
        // create=false, so a lookup never grows the table.
        int slot = playerScoreSlot(name, false);
        return slot < 0 ? 0 : playerScores[slot];
    }

    // ---------------------------------------------------------------- bot clans

    /**
     * The id of the bot clan with that name (its leader's id), or 0. The offline game has one
     * server, and every bot clan lives on it, so serverId selects nothing.
     */
    static int findClanId(String name, int serverId) {
        if (name == null) {
            return 0;
        }
        String key = name.trim();
        for (int squad = 0; squad < CLAN_SQUADS; squad++) {
            if (CLAN_NAMES[squad].equalsIgnoreCase(key)) {
                // squad * SQUAD_SIZE is the leader's index. Example: the second clan name gives
                // squad 1, index 5, id 1006.
                return idAt(squad * SQUAD_SIZE);
            }
        }
        return 0;
    }

    /**
     * The clan's strength in a clan war: the HP of all its members together.
     */
    static int getClanLevel(int clanId) {
        // The squad is derived from whichever id is passed, so a member's id gives the same total
        // as the leader's; an unknown id gives 1.
        int leader = indexOfId(clanId);
        if (leader < 0) {
            return 1;
        }
        int squad = leader / SQUAD_SIZE;
        int total = 0;
        // Example: squad 0 has levels 12, 14, 16, 18, 20, whose HP of 968 + 1152 + 1352 + 1568 +
        // 1800 add up to 6840.
        for (int i = squad * SQUAD_SIZE; i < (squad + 1) * SQUAD_SIZE; i++) {
            total = addCapped(total, hpOf(i));
        }
        return Math.max(1, total);
    }

    static boolean isLeaderOnline(int clanId) {
        int leader = indexOfId(clanId);
        // The leader's online hours stand for the whole clan; the whole squad shares the same
        // hours.
        return leader >= 0 && isOnline(leader, System.currentTimeMillis());
    }

    // ---------------------------------------------------------------- the player's clan

    /**
     * The number of bots in the current player's clan.
     */
    static int getMemberCount() {
        if (!rosterActive()) {
            return 0;
        }
        int n = 0;
        for (int i = 0; i < NAMES.length; i++) {
            if (memberRoles[i] >= 0) {
                n++;
            }
        }
        return n;
    }

    /**
     * One row per member, in the layout of the player's own row: class, level, role, name, gifts
     * this week, online.
     */
    static void writeMembers(DataOutputStream out) throws Exception {
        // Nothing is written without an active roster, matching getMemberCount returning 0, so the
        // count and the rows agree.
        if (!rosterActive()) {
            return;
        }
        long now = System.currentTimeMillis();
        for (int i = 0; i < NAMES.length; i++) {
            if (memberRoles[i] < 0) {
                continue;
            }
            out.writeByte(classOf(i));
            out.writeByte(LEVELS[i]);
            out.writeByte(memberRoles[i]);
            out.writeUTF(NAMES[i]);
            out.writeInt(memberWeekGifts[i]);
            out.writeBoolean(isOnline(i, now));
        }
    }

    /**
     * The second block, one int per member in the order of writeMembers: its gifts in total.
     */
    static void writeMemberInfo(DataOutputStream out) throws Exception {
        if (!rosterActive()) {
            return;
        }
        // Both writers loop in roster order with the same filter, so the totals line up with the
        // member rows.
        for (int i = 0; i < NAMES.length; i++) {
            if (memberRoles[i] >= 0) {
                out.writeInt(memberTotalGifts[i]);
            }
        }
    }

    static boolean isMember(String name) {
        return indexOfMember(name) >= 0;
    }

    /**
     * The member's role (0..3), or -1 when no member has that name.
     */
    static int indexOfMember(String name) {
        int index = memberIndex(name);
        // A role of 0 is still non-negative, so isMember is true for plain members.
        return index < 0 ? -1 : memberRoles[index];
    }

    /**
     * The roster index (0..29) of a member who is online now, or -1.
     */
    static int indexOfOnlineMember(String name) {
        int index = memberIndex(name);
        // Unlike indexOfMember this gives the roster index, not the role.
        return index >= 0 && isOnline(index, System.currentTimeMillis()) ? index : -1;
    }

    static int countRole(int role) {
        if (!rosterActive()) {
            return 0;
        }
        int n = 0;
        for (int i = 0; i < NAMES.length; i++) {
            // The non-negative check keeps non-members out, so countRole(-1) is always 0.
            if (memberRoles[i] >= 0 && memberRoles[i] == role) {
                n++;
            }
        }
        return n;
    }

    static boolean setRole(String name, byte role) {
        // memberIndex fails unless the roster is active, so only the current owner can change
        // roles.
        int index = memberIndex(name);
        if (index < 0) {
            return false;
        }
        // Negative roles become 0; no upper bound is checked here.
        memberRoles[index] = role < 0 ? 0 : role;
        dirty = true;
        persistSaveStore();
        return true;
    }

    static boolean removeMember(String name) {
        int index = memberIndex(name);
        if (index < 0) {
            return false;
        }
        // -1 marks the bot as a non-member; its gifts are cleared as well.
        memberRoles[index] = -1;
        memberWeekGifts[index] = 0;
        memberTotalGifts[index] = 0;
        dirty = true;
        persistSaveStore();
        return true;
    }

    /**
     * Binds the roster to the current player's clan. A clan founded by another account, or none,
     * gets a new roster: the bots without a clan join it as plain members. A renamed clan keeps
     * its members.
     */
    static void saveOwnerInfo() {
        ensureLoaded();
        KhanhNguyen9872.Character player = currentPlayerOrNull();
        if (player == null) {
            return;
        }
        // The owner is compared by playerName; the same owner keeps its roles and gifts, and only
        // the clan name below is refreshed.
        if (!player.playerName.equals(rosterOwner)) {
            rosterOwner = player.playerName;
            rosterWeek = currentWeek();
            for (int i = 0; i < NAMES.length; i++) {
                // Example: indices 25..29 (squad 5) become plain members with role 0, and indices
                // 0..24 get -1.
                memberRoles[i] = (byte) (i / SQUAD_SIZE >= CLAN_SQUADS ? 0 : -1);
                memberWeekGifts[i] = 0;
                memberTotalGifts[i] = 0;
            }
        }
        rosterClan = player.displayName == null ? "" : player.displayName;
        dirty = true;
        persistSaveStore();
    }

    /** A renamed character keeps the roster it owns, with its members' roles and gifts. */
    static void renameOwner(String oldName, String newName) {
        ensureLoaded();
        // Only a rename of the owning account moves the roster; other names are left alone.
        if (rosterOwner.equals(oldName)) {
            rosterOwner = newName;
            dirty = true;
            persistSaveStore();
        }
    }

    static void clearSaveData() {
        ensureLoaded();
        // Only the clan roster is wiped; the boss schedule, scores and listings are kept.
        rosterOwner = "";
        rosterClan = "";
        for (int i = 0; i < NAMES.length; i++) {
            memberRoles[i] = -1;
            memberWeekGifts[i] = 0;
            memberTotalGifts[i] = 0;
        }
        dirty = true;
        persistSaveStore();
    }

    // ---------------------------------------------------------------- bot market listings

    /**
     * The number of unexpired bot listings in the market category (0..11).
     */
    static int countSaved(int category, long now) throws Exception {
        ensureLoaded();
        int n = 0;
        for (int i = 0; i < MAX_LISTINGS; i++) {
            // Listings are freed only in simulateStep, so the expiry time is checked here as well.
            if (isListingActive(i, now) && ServerMessageHandler.itemCategory(listingItems[i]) == category) {
                n++;
            }
        }
        return n;
    }

    /**
     * Writes the rows countSaved counted: id, seconds left, count, seller, price, item id.
     */
    static void writeSaved(int category, DataOutputStream out, long now) throws Exception {
        ensureLoaded();
        for (int i = 0; i < MAX_LISTINGS; i++) {
            // The same filter as countSaved, so the rows match its count when both get the same
            // now.
            if (!isListingActive(i, now) || ServerMessageHandler.itemCategory(listingItems[i]) != category) {
                continue;
            }
            // Rounds up to whole seconds: 1 ms left gives 1, 1500 ms gives 2.
            long seconds = (listingExpiry[i] - now + 999L) / 1000L;
            out.writeInt(listingIds[i]);
            out.writeInt(seconds > 2147483647L ? 2147483647 : (int) seconds);
            out.writeShort(listingCounts[i]);
            // The seller byte is a roster index, turned into the bot's name.
            out.writeUTF(NAMES[listingSellers[i]]);
            out.writeInt(listingPrices[i]);
            out.writeShort(listingItems[i]);
        }
    }

    static boolean isValidSlot(int id) {
        // Only the range is checked here; listingSlot checks whether such a listing exists.
        return id >= LISTING_ID_BASE;
    }

    /**
     * Writes the item-info block of a listing. false when it is sold or expired.
     */
    static boolean exportItem(int id, DataOutputStream out, long now) throws Exception {
        int slot = listingSlot(id, now);
        if (slot < 0) {
            return false;
        }
        // & 65535 reads the stored short as unsigned.
        int itemId = listingItems[slot] & 65535;
        out.writeInt(id);
        out.writeInt(Inventory.getTypeCode(itemId));
        // Only items with options carry the upgrade bytes and option pairs, matching the player's
        // own item layout.
        if (Inventory.hasOptions(itemId)) {
            // Bot listings carry no upgrade.
            out.writeByte(0);
            out.writeByte(0);
            for (int i = 0; i < listingOptionTypes[slot].length; i++) {
                out.writeByte(listingOptionTypes[slot][i]);
                out.writeInt(listingOptionValues[slot][i]);
            }
        }
        return true;
    }

    static int getItemId(int id, long now) {
        int slot = listingSlot(id, now);
        return slot < 0 ? -1 : listingItems[slot] & 65535;
    }

    static int getItemCount(int id, long now) {
        int slot = listingSlot(id, now);
        return slot < 0 ? 0 : listingCounts[slot];
    }

    static int getItemPrice(int id, long now) {
        int slot = listingSlot(id, now);
        return slot < 0 ? 0 : listingPrices[slot];
    }

    static byte[] getItemOptionsA(int id) {
        // now 0 counts every listing whose expiry is positive, so options come back for a listing
        // that has expired but is not yet cleared; the stored array itself is returned.
        int slot = listingSlot(id, 0L);
        return slot < 0 ? new byte[0] : listingOptionTypes[slot];
    }

    static int[] getItemOptionsB(int id) {
        int slot = listingSlot(id, 0L);
        return slot < 0 ? new int[0] : listingOptionValues[slot];
    }

    /**
     * Takes the listing off the market once it is bought.
     */
    static boolean consumeSaved(int id, long now) {
        // Only an unexpired listing can be bought; an expired one gives false.
        int slot = listingSlot(id, now);
        if (slot < 0) {
            return false;
        }
        clearListing(slot);
        dirty = true;
        // The purchase is saved at once, so a quit cannot bring the listing back.
        persistSaveStore();
        return true;
    }

    // ---------------------------------------------------------------- people around the player

    /**
     * The bots standing on the player's map within radius of x,y.
     */
    static int countNearby(int x, int y, int radius) {
        KhanhNguyen9872.Character player = currentPlayerOrNull();
        if (player == null) {
            return 0;
        }
        long now = System.currentTimeMillis();
        int n = 0;
        for (int i = 0; i < NAMES.length; i++) {
            // A square test on both axes: at x 100 with radius 50, a bot at x 150 counts and one
            // at 151 does not.
            if (mapOf(i, now) == player.mapId && Math.abs(xOf(i) - x) <= radius && Math.abs(yOf(i) - y) <= radius) {
                n++;
            }
        }
        return n;
    }

    /**
     * The name of the bot nearest to x,y on the player's map, or null when none is there.
     */
    static String nearbyPlayerName(int x, int y) {
        KhanhNguyen9872.Character player = currentPlayerOrNull();
        if (player == null) {
            return null;
        }
        long now = System.currentTimeMillis();
        int best = -1;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < NAMES.length; i++) {
            if (mapOf(i, now) != player.mapId) {
                continue;
            }
            // Manhattan distance; a tie keeps the earlier roster entry.
            int distance = Math.abs(xOf(i) - x) + Math.abs(yOf(i) - y);
            if (distance < bestDistance) {
                best = i;
                bestDistance = distance;
            }
        }
        return best < 0 ? null : NAMES[best];
    }

    /**
     * Fishing with a party goes better: 5 off the miss range for each party member on the map.
     */
    static int fishingPenalty() {
        // partySize is capped at SQUAD_SIZE, so the penalty runs from 0 to 25.
        return partySize() * 5;
    }

    /**
     * Moves the player to the bot with that name. 1 = moved, -2 = the bot stands on a match map,
     * -1 = the bot is held for a match or is fighting, 0 = nobody online by that name.
     */
    static int resolveTravel(String name) throws Exception {
        // An unknown name gives id 0 and index -1, which falls into the offline answer.
        int index = indexOfId(findIdByName(name));
        long now = System.currentTimeMillis();
        if (index < 0 || !isOnline(index, now)) {
            return 0;
        }
        // A placed bot is checked before holds, so it gives -2 even while held.
        if (placedMaps[index] >= 0) {
            return -2;
        }
        if (lockSides[index] >= 0 || fightBot == index) {
            return -1;
        }
        int map = mapOf(index, now);
        // The player lands at the spot where the bot stands, offset by its place in the squad row.
        KhanhNguyen9872.switchMap(map, xOf(index), yOf(index));
        return 1;
    }

    /**
     * A full party is the player and five bots: a whole squad on the player's map.
     */
    static boolean hasFullParty() {
        // partySize never exceeds SQUAD_SIZE, so this is true only with five bots around.
        return partySize() >= SQUAD_SIZE;
    }

    // ---------------------------------------------------------------- engine hooks

    /**
     * Drops everything held in memory; the next use reads the store again.
     */
    static void clear() {
        // loaded false forces a fresh read on next use, and dirty false discards unsaved changes.
        loaded = false;
        dirty = false;
        setDefaults();
        clearRuntime();
    }

    /**
     * Clears the runtime state (holds, placements, fights, timers) and keeps the saved state.
     */
    static void reset() {
        ensureLoaded();
        // ensureLoaded runs first, so the saved state is in memory before the runtime is wiped.
        clearRuntime();
    }

    /**
     * The bots' own time: their fight with the player, a simulation step every minute (market,
     * purchases, clan gifts), the bots on the player's map, and a save once a minute.
     */
    static void tickSaveStore() {
        ensureLoaded();
        long now = System.currentTimeMillis();
        try {
            // A failing fight step must not stop the simulation, sync and save below.
            tickFight(now);
        } catch (Exception ignored) {
        }
        if (worldReady && now >= nextSimAt) {
            // The next step is scheduled from now, not from the missed time, so a long pause
            // yields one step, not many.
            nextSimAt = now + SIM_STEP_MS;
            simulateStep(now);
        }
        syncMapBots();
        if (now >= nextSaveAt) {
            nextSaveAt = now + SAVE_INTERVAL_MS;
            // persistSaveStore writes only when dirty, so an idle minute costs nothing.
            persistSaveStore();
        }
    }

    /**
     * Synchronized, like ensureLoaded, so a save does not run during the first read.
     */
    static synchronized void persistSaveStore() {
        if (!loaded || !dirty) {
            return;
        }
        try {
            // dirty is cleared only after the write succeeds; after a failure it stays set and the
            // next call retries.
            OfflineRecordStore.writeRecord(storeName, encode());
            dirty = false;
        } catch (Throwable e) {
            System.out.println("OFFLINE_BOT_STORE_ERROR " + e.toString());
        }
    }

    /**
     * The player is in the world: the bot simulation and the save timer start over.
     */
    static void resetSaveTimer() {
        ensureLoaded();
        long now = System.currentTimeMillis();
        // The first simulation step and save wait one full minute after entering the world.
        nextSimAt = now + SIM_STEP_MS;
        nextSaveAt = now + SAVE_INTERVAL_MS;
        onEnterMap();
    }

    /**
     * After a map switch or refresh: saves and sends the bots of the new map.
     */
    static void saveAll() {
        // Saves before the map refresh so pending changes are written first.
        persistSaveStore();
        onEnterMap();
    }

    /**
     * The client has a fresh map: every bot of that map is sent again, and bots held as the
     * player's opponent that have no place yet stand beside the player.
     */
    static void onEnterMap() {
        KhanhNguyen9872.Character player = currentPlayerOrNull();
        // Maps are entered only in the world, so this also restarts the bots after a reset.
        worldReady = player != null;
        for (int i = 0; i < NAMES.length; i++) {
            // The client has forgotten every character, so every flag drops and the sync below
            // sends them all again.
            shown[i] = false;
            // Only player-side holds without a place get one; arena holds stay unplaced.
            if (player != null && lockSides[i] == SIDE_PLAYER && placedMaps[i] < 0) {
                placedMaps[i] = player.mapId;
                // The opponent stands 120 to the right of the player at the same height.
                placedX[i] = (short) (player.posX + 120);
                placedY[i] = player.posY;
            }
        }
        shownMap = player == null ? -1 : player.mapId;
        if (player != null && fightBot >= 0) {
            // A fight does not follow the player to another map.
            fightBot = -1;
        }
        // Sends every bot whose mapOf matches the new map, placed opponents included.
        syncMapBots();
    }

    static void onPlayerMove() {
        syncMapBots();
    }

    /**
     * The player engaged the monster in cell idx: a party member whose attack is due joins in.
     */
    static void markSaved(int idx) throws Exception {
        KhanhNguyen9872.Character player = currentPlayerOrNull();
        if (player == null) {
            return;
        }
        long now = System.currentTimeMillis();
        for (int step = 0; step < NAMES.length; step++) {
            // The search starts at assistCursor and wraps: with cursor 7 it checks 7..29, then
            // 0..6.
            int i = (assistCursor + step) % NAMES.length;
            if (!isPartyMember(i, player, now) || now < nextAttackAt[i]) {
                continue;
            }
            // The next call starts after this bot, so another member gets the next assist.
            assistCursor = i + 1;
            // The turn number simStep + step keeps the damage deterministic for this moment.
            int damage = attack(idAt(i), 0, simStep + step, now);
            if (damage > 0) {
                KhanhNguyen9872.consumeItem(idAt(i), idx, damage);
            }
            // At most one bot assists per engaged cell, even when several are due.
            return;
        }
    }

    /**
     * True while a bot is fighting the player on the map.
     */
    static boolean isActive() {
        return fightBot >= 0;
    }

    /**
     * The player lost the fight: the bot leaves the player at 1 HP and the feud is settled.
     */
    static void onPlayerDefeated() throws Exception {
        int index = fightBot;
        // Cleared first, so tickFight stops striking even if a send below fails.
        fightBot = -1;
        // The character that took the blows: the controlled one when there is one.
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayerOrBot();
        // The player is left at 1 HP instead of dying.
        player.hp = 1;
        if (index >= 0) {
            // With the grudge dropped, tickFight will not start this fight again.
            grudges[index] = false;
            KhanhNguyen9872.sendCommand(new StringBuffer(NAMES[index]).append(" đã đánh bại bạn.").toString());
        }
        KhanhNguyen9872.sendStats(player);
        KhanhNguyen9872.markDirty();
        KhanhNguyen9872.refreshState();
    }

    /**
     * Whether the player carries PK points, which make a death cost experience.
     */
    static boolean hasStoredExp() {
        return ServerMessageHandler.getSecondaryStatus(currentPlayerOrNull()) > 0;
    }

    /**
     * The death paid the PK penalty: the bots the player knocked out drop their feud.
     */
    static void clearStoredExp() {
        for (int i = 0; i < NAMES.length; i++) {
            // Every grudge is dropped, whichever bot was knocked out.
            grudges[i] = false;
        }
    }

    /**
     * Packets aimed at a bot: code 61 carries the ids of the characters the player hits, and
     * private chat (-22) names its receiver first. Returns true when the packet was consumed.
     */
    static boolean tryHandleSaveData(byte code, byte[] data) throws Exception {
        if (data == null || data.length == 0) {
            return false;
        }
        if (code == 61) {
            // Ints are read while at least four bytes remain; trailing bytes are ignored.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            boolean handled = false;
            while (in.available() >= 4) {
                int id = in.readInt();
                // Non-bot ids are skipped; the packet counts as consumed when at least one bot was
                // hit.
                if (indexOfId(id) >= 0) {
                    hitBot(id);
                    handled = true;
                }
            }
            return handled;
        }
        if (code == -22) {
            String receiver;
            try {
                // A malformed receiver gives false, so the normal chat handling proceeds.
                receiver = new DataInputStream(new ByteArrayInputStream(data)).readUTF();
            } catch (Exception e) {
                return false;
            }
            int index = indexOfId(findIdByName(receiver));
            // Only an offline bot is answered here; online bots and unknown names fall through to
            // false.
            if (index >= 0 && !isOnline(index, System.currentTimeMillis())) {
                KhanhNguyen9872.sendMessage("Hiện tại người này không online hoặc không tồn tại.");
                return true;
            }
        }
        return false;
    }

    /**
     * Player info (93) and item detail (94) asked for a bot id (the leading int) are answered
     * here. Bots wear no equipment, so an item detail has nothing to show.
     */
    static boolean trySaveData(byte code, byte[] data) throws Exception {
        if ((code != 93 && code != 94) || data == null || data.length < 4) {
            return false;
        }
        // The leading int is the target's id; only bot ids are answered here.
        int id = new DataInputStream(new ByteArrayInputStream(data)).readInt();
        int index = indexOfId(id);
        if (index < 0) {
            return false;
        }
        // An item detail (94) for a bot is consumed with no reply.
        if (code == 93) {
            sendBotInfo(index);
        }
        return true;
    }

    /**
     * Party requests (-86, -87) while bots share the player's map: they are the party.
     */
    static boolean trySaveDataByCode(int arg, byte[] data) throws Exception {
        if (arg != -86 && arg != -87) {
            return false;
        }
        KhanhNguyen9872.Character player = currentPlayerOrNull();
        // With no bot on the map the normal party handling proceeds.
        if (player == null || partySize() == 0) {
            return false;
        }
        long now = System.currentTimeMillis();
        StringBuffer text = new StringBuffer("Tổ đội: ").append(player.playerName);
        for (int i = 0; i < NAMES.length; i++) {
            // Placed bots are not party members, even on the player's map.
            if (isPartyMember(i, player, now)) {
                text.append(", ").append(NAMES[i]).append(" (").append(LEVELS[i]).append(")");
            }
        }
        KhanhNguyen9872.sendMessage(text.toString());
        return true;
    }

    static boolean isTrading() {
        return ServerMessageHandler.isTrading();
    }

    // ---------------------------------------------------------------- fights with the player

    /**
     * A hit of the player on a bot: a duel or arena opponent takes it in its own match, any other
     * bot on the map fights back.
     */
    private static void hitBot(int id) throws Exception {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        // The hit is random in [low, high], where high is the player's max HP and low is the
        // smaller of max MP and high. Example: max HP 500 and max MP 300 give 300..500.
        int high = Math.max(1, SkillManager.getMaxHp(player));
        int low = Math.max(1, Math.min(high, SkillManager.getMaxMp(player)));
        int damage = low + KhanhNguyen9872.nextRandom(high - low + 1);
        // Duel and arena handlers get the hit first; the map fight runs only when neither claims
        // it.
        if (BattleMenu.handleDuelTap(id, damage) || ArenaChallenge.playTurn(id, damage)) {
            return;
        }
        int index = indexOfId(id);
        // A dead player, a bot off screen or a held bot ignores the hit.
        if (player.dead || !shown[index] || lockSides[index] >= 0) {
            return;
        }
        if (fightBot != index) {
            // The first hit starts the fight with the bot at full HP.
            startFight(index);
        }
        // fightTurn is the hit number for the dodge roll, and the bot's own strikes advance it
        // too.
        int dealt = dodges(id, fightTurn) ? 0 : damage;
        fightTurn++;
        fightHp = Math.max(0, fightHp - dealt);
        // At 0 HP sendHit also sends the remove frame.
        sendHit(id, fightHp, dealt);
        if (fightHp > 0) {
            return;
        }
        // The player won: the bot is knocked out for five minutes and bears a grudge, and the
        // player, who started the fight, earns a PK point.
        fightBot = -1;
        // Matches the remove sent by sendHit; while knocked out mapOf gives -1, so the sync does
        // not bring the bot back.
        shown[index] = false;
        downUntil[index] = System.currentTimeMillis() + DOWN_MS;
        grudges[index] = true;
        // The PK point makes the next death cost experience; clearStoredExp then drops the
        // grudges.
        ServerMessageHandler.adjustSecondaryStatus(1);
        KhanhNguyen9872.sendCommand(new StringBuffer("Bạn đã hạ gục ").append(NAMES[index]).append(".").toString());
        // The player's state changed with the PK point, so it is marked for saving and refreshed.
        KhanhNguyen9872.markDirty();
        KhanhNguyen9872.refreshState();
    }

    private static void startFight(int index) {
        fightBot = index;
        fightHp = hpOf(index);
        fightTurn = 0;
    }

    /**
     * The fighting bot strikes back when its attack is due. A bot with a grudge that meets the
     * player on a map starts a fight of its own.
     */
    private static void tickFight(long now) throws Exception {
        KhanhNguyen9872.Character player = currentPlayerOrNull();
        // No fights before the world is ready or while the player is dead.
        if (player == null || !worldReady || player.dead) {
            return;
        }
        if (fightBot < 0) {
            for (int i = 0; i < NAMES.length; i++) {
                // Only an on-screen, free, online bot with a grudge may start a fight; the first
                // in roster order wins.
                if (grudges[i] && shown[i] && lockSides[i] < 0 && isOnline(i, now)) {
                    startFight(i);
                    KhanhNguyen9872.sendCommand(new StringBuffer(NAMES[i]).append(" quay lại tìm bạn báo thù.").toString());
                    break;
                }
            }
            if (fightBot < 0) {
                return;
            }
        }
        int index = fightBot;
        // The fight ends when the bot leaves the screen, gets held or goes offline.
        if (!shown[index] || lockSides[index] >= 0 || !isOnline(index, now)) {
            fightBot = -1;
            return;
        }
        int damage = attack(idAt(index), 0, fightTurn, now);
        if (damage < 0) {
            return;
        }
        fightTurn++;
        // The bot's damage goes to the player through the engine.
        KhanhNguyen9872.takeDamage(idAt(index), damage);
    }

    private static void sendHit(int id, int remaining, int dealt) throws Exception {
        // Five ints, 20 bytes: id, remaining HP, damage dealt and two zeros.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(20);
        DataOutputStream out = new DataOutputStream(buffer);
        out.writeInt(id);
        out.writeInt(remaining);
        out.writeInt(dealt);
        out.writeInt(0);
        out.writeInt(0);
        out.flush();
        KhanhNguyen9872.enqueuePacket((byte) 62, buffer.toByteArray());
        if (remaining <= 0) {
            sendRemove(id);
        }
    }

    // ---------------------------------------------------------------- simulation

    /**
     * One minute of the bots' life. An online bot lists an item it found, every second step one
     * shops at the player's stall, and every tenth step a clan member gives the clan a gift.
     */
    private static void simulateStep(long now) {
        simStep++;
        for (int i = 0; i < MAX_LISTINGS; i++) {
            // Expired listings are freed only here, so their slots stay taken while no step runs.
            if (listingIds[i] != 0 && listingExpiry[i] <= now) {
                clearListing(i);
                dirty = true;
            }
        }
        // simStep * 7 moves the starting point each step; pickOnline masks the sign.
        int bot = pickOnline(simStep * 7, now);
        if (bot < 0) {
            return;
        }
        try {
            // Each part has its own try, so a failure in one does not skip the others.
            listLoot(bot, now);
        } catch (Exception ignored) {
        }
        try {
            if ((simStep & 1) == 0) {
                // A bot was found online at this same now, so this search also finds one and buyer
                // is never -1.
                int buyer = pickOnline(simStep * 3 + 1, now);
                // Example: a level 50 buyer gets a budget of 50 · 50 · 100 = 250000.
                int budget = LEVELS[buyer] * LEVELS[buyer] * 100;
                // Shop purchases happen only when nothing in the market suits and the step is a
                // multiple of 6, which together with the even test means every sixth step.
                if (ServerMessageHandler.findBestItemFor(NAMES[buyer], LEVELS[buyer], budget, now) < 0 && simStep % 6 == 0) {
                    ServerMessageHandler.tryBuyFromShop(NAMES[buyer], now);
                }
            }
        } catch (Exception ignored) {
        }
        try {
            if (simStep % 10 == 0) {
                giveClanGift(now);
            }
        } catch (Exception ignored) {
        }
    }

    private static void listLoot(int bot, long now) throws Exception {
        int slot = -1;
        // The first free slot is used; with all slots full nothing is listed.
        for (int i = 0; i < MAX_LISTINGS; i++) {
            if (listingIds[i] == 0) {
                slot = i;
                break;
            }
        }
        if (slot < 0) {
            return;
        }
        int itemId = rollLoot();
        if (itemId < 0) {
            return;
        }
        boolean equipment = Inventory.hasOptions(itemId);
        // Equipment is listed singly; other items in stacks of 1..5, for example mix % 5 = 3 gives
        // 4.
        int count = equipment ? 1 : 1 + mix(bot, simStep) % 5;
        int level = Math.max(1, Inventory.itemLevel(itemId));
        // The serial grows before use, so ids start at LISTING_ID_BASE + 1.
        nextListingSerial++;
        listingIds[slot] = LISTING_ID_BASE + nextListingSerial;
        listingSellers[slot] = (byte) bot;
        listingItems[slot] = (short) itemId;
        listingCounts[slot] = (short) count;
        // Example: item level 10 gives 1000 + 5000 = 6000 each, so a stack of 4 costs 24000;
        // equipment pays the unit price once.
        listingPrices[slot] = addCapped(1000, level * level * 50) * (equipment ? 1 : count);
        listingExpiry[slot] = now + LISTING_MS;
        listingOptionTypes[slot] = new byte[0];
        listingOptionValues[slot] = new int[0];
        dirty = true;
    }

    private static void giveClanGift(long now) throws Exception {
        if (!rosterActive()) {
            return;
        }
        // A new week resets every member's weekly gifts before anyone gives.
        if (rosterWeek != currentWeek()) {
            rosterWeek = currentWeek();
            for (int i = 0; i < NAMES.length; i++) {
                memberWeekGifts[i] = 0;
            }
        }
        for (int step = 0; step < NAMES.length; step++) {
            // Starting at simStep makes the giver rotate from step to step.
            int i = (simStep + step) % NAMES.length;
            if (memberRoles[i] < 0 || !isOnline(i, now)) {
                continue;
            }
            int itemId = rollLoot();
            if (itemId < 0) {
                // A failed roll ends this gift turn for everyone.
                return;
            }
            int level = Math.max(1, Inventory.itemLevel(itemId));
            // The same price formula as a bot listing.
            int price = addCapped(1000, level * level * 50);
            // The gift counts only when handleGiftBuy accepts it.
            if (ServerMessageHandler.handleGiftBuy(NAMES[i], itemId, 1, price)) {
                memberWeekGifts[i] = addCapped(memberWeekGifts[i], price);
                memberTotalGifts[i] = addCapped(memberTotalGifts[i], price);
                dirty = true;
            }
            // At most one member gives per step, even when the buy fails.
            return;
        }
    }

    /**
     * An item from the monster drop table, or -1; money (item 12) and unknown ids are skipped.
     */
    private static int rollLoot() throws Exception {
        int itemId = DropManager.lookupRoll("ITEM");
        // A negative category marks an unknown id, which is skipped like money.
        if (itemId < 0 || itemId == 12 || Inventory.getCategory(itemId) < 0) {
            return -1;
        }
        return itemId;
    }

    private static int pickOnline(int seed, long now) {
        // Masking keeps the start non-negative; example: seed 70 starts at index 10.
        int start = (seed & 0x7FFFFFFF) % NAMES.length;
        for (int step = 0; step < NAMES.length; step++) {
            int i = (start + step) % NAMES.length;
            if (isOnline(i, now)) {
                return i;
            }
        }
        return -1;
    }

    // ---------------------------------------------------------------- bots on the player's map

    /**
     * Sends the bots that should stand on the player's map and removes the ones that left.
     */
    private static void syncMapBots() {
        KhanhNguyen9872.Character player = currentPlayerOrNull();
        // Nothing is sent before the world is ready.
        if (player == null || !worldReady) {
            return;
        }
        if (player.mapId != shownMap) {
            // The client dropped every character with its old map.
            for (int i = 0; i < NAMES.length; i++) {
                shown[i] = false;
            }
            shownMap = player.mapId;
        }
        long now = System.currentTimeMillis();
        try {
            for (int i = 0; i < NAMES.length; i++) {
                // mapOf folds holds, placements, online hours and the off switch into one answer.
                boolean want = mapOf(i, now) == player.mapId;
                if (want && !shown[i]) {
                    sendAppear(i);
                    shown[i] = true;
                } else if (!want && shown[i]) {
                    sendRemove(idAt(i));
                    shown[i] = false;
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * The character frame (3) in the layout of BattleManager.sendBossInfo, with the same look.
     */
    private static void sendAppear(int index) throws Exception {
        // A fighting bot reappears with its current fight HP, not full HP.
        int hp = fightBot == index ? fightHp : hpOf(index);
        ByteArrayOutputStream raw = new ByteArrayOutputStream(104);
        DataOutputStream out = new DataOutputStream(raw);
        out.writeInt(idAt(index));
        out.writeUTF("");
        out.writeBoolean(false);
        out.writeByte(3);
        out.writeByte(0);
        out.writeByte(0);
        out.writeShort(25);
        out.writeUTF(NAMES[index]);
        // Current HP, then maximum HP.
        out.writeInt(hp);
        out.writeInt(hpOf(index));
        out.writeByte(LEVELS[index]);
        out.writeShort(-1);
        out.writeShort(180);
        out.writeShort(181);
        out.writeByte(-1);
        out.writeShort(xOf(index));
        out.writeShort(yOf(index));
        out.writeShort(0);
        out.writeShort(0);
        out.writeByte(0);
        out.writeBoolean(true);
        out.writeBoolean(false);
        out.writeShort(25);
        out.writeShort(-1);
        out.writeShort(180);
        out.writeShort(181);
        for (int i = 0; i < 10; i++) {
            out.writeShort(-1);
        }
        out.flush();
        KhanhNguyen9872.enqueuePacket((byte) 3, raw.toByteArray());
    }

    private static void sendRemove(int id) {
        // Big-endian, the same byte order DataOutputStream.writeInt uses.
        byte[] data = new byte[4];
        data[0] = (byte) (id >>> 24);
        data[1] = (byte) (id >>> 16);
        data[2] = (byte) (id >>> 8);
        data[3] = (byte) id;
        KhanhNguyen9872.enqueuePacket((byte) 0, data);
    }

    /**
     * The player-info frame (93) in the layout of ServerMessageHandler.sendPlayerInfo, filled
     * with the bot's values. A bot has no equipment, pets or bonus stats.
     */
    private static void sendBotInfo(int index) throws Exception {
        int damage = damageOf(index);
        ByteArrayOutputStream raw = new ByteArrayOutputStream(220);
        DataOutputStream out = new DataOutputStream(raw);
        out.writeInt(idAt(index));
        out.writeUTF(NAMES[index]);
        out.writeShort(-1);
        out.writeByte(index & 1);
        out.writeByte(classOf(index));
        out.writeByte(0);
        out.writeInt(hpOf(index));
        out.writeInt(damage);
        // Half the HP and four fifths of the damage: level 50 gives 3600 and 528.
        out.writeInt(hpOf(index) / 2);
        out.writeInt(damage * 4 / 5);
        out.writeByte(0);
        for (int i = 0; i < 3; i++) {
            out.writeShort(0);
        }
        out.writeInt(damage);
        out.writeInt(0);
        for (int i = 0; i < 6; i++) {
            out.writeShort(0);
        }
        out.writeByte(LEVELS[index]);
        out.writeShort(321);
        String clan = getClanName(idAt(index));
        // Squad-5 members of an active roster show the player's clan, or "Offline" while it has no
        // display name.
        if (clan.length() == 0 && memberRoles[index] >= 0 && rosterActive()) {
            clan = rosterClan.length() == 0 ? "Offline" : rosterClan;
        }
        out.writeUTF(clan);
        // The extra byte follows the clan name only when a name was written.
        if (clan.length() > 0) {
            out.writeByte(4);
        }
        for (int i = 0; i < 11; i++) {
            out.writeShort(0);
        }
        for (int i = 0; i < 5; i++) {
            out.writeByte(0);
        }
        for (int i = 0; i < 32; i++) {
            out.writeShort(-1);
        }
        out.flush();
        KhanhNguyen9872.enqueuePacket((byte) 93, raw.toByteArray());
    }

    // ---------------------------------------------------------------- roster helpers

    private static int indexOfId(int id) {
        // Example: 1001 gives 0, while 1000 and 1031 give -1.
        int index = id - BOT_ID_BASE - 1;
        return index >= 0 && index < NAMES.length ? index : -1;
    }

    private static int hpOf(int index) {
        int level = LEVELS[index];
        return 200 + level * level * 2 + level * 40;
    }

    /**
     * Example: level 50 gives 10 + 400 + 250 = 660.
     */
    private static int damageOf(int index) {
        int level = LEVELS[index];
        // Example: level 12 gives 10 + 96 + 14 = 120, with integer division.
        return 10 + level * 8 + level * level / 10;
    }

    private static int classOf(int index) {
        // Classes 1..6 cycle through the roster by index.
        return 1 + index % 6;
    }

    /**
     * A squad is online 18 hours a day (GMT+7); the squads start four hours apart.
     */
    private static boolean isOnline(int index, long now) {
        if (!enabled || now < downUntil[index]) {
            return false;
        }
        // The local hour 0..23 in UTC+7.
        int hour = (int) (((now + GMT7_MS) / HOUR_MS) % 24L);
        // Each squad shifts the hour by four. Example: squad 2 adds 8, so it is offline from local
        // 10:00 to 15:59, when hour + 8 lands in 18..23.
        return (hour + (index / SQUAD_SIZE) * 4) % 24 < 18;
    }

    /**
     * The map the bot stands on: the place it was put for a match, else while it is online and
     * free, its squad's village of the hour; -1 when it is nowhere to be seen.
     */
    private static int mapOf(int index, long now) {
        if (placedMaps[index] >= 0) {
            // A placed bot is hidden while the bots are off, even though it keeps its place.
            return enabled ? placedMaps[index] : -1;
        }
        if (lockSides[index] >= 0 || !isOnline(index, now)) {
            return -1;
        }
        // Hours since the epoch, not modulo 24, so the ten-map cycle runs on across days; each
        // squad starts three maps further on.
        int hour = (int) ((now + GMT7_MS) / HOUR_MS);
        return WORLD_MAPS[((index / SQUAD_SIZE) * 3 + hour) % WORLD_MAPS.length];
    }

    private static int xOf(int index) {
        if (placedMaps[index] >= 0) {
            return placedX[index];
        }
        // The squad stands in a row around the map's spot.
        return BattleManager.mapX(mapOf(index, System.currentTimeMillis())) + (index % SQUAD_SIZE - 2) * 24;
    }

    private static int yOf(int index) {
        if (placedMaps[index] >= 0) {
            return placedY[index];
        }
        return BattleManager.mapY(mapOf(index, System.currentTimeMillis()));
    }

    private static boolean isPartyMember(int index, KhanhNguyen9872.Character player, long now) {
        // A placed bot is in a match, not in the party, even on the player's map.
        return placedMaps[index] < 0 && mapOf(index, now) == player.mapId;
    }

    private static int partySize() {
        KhanhNguyen9872.Character player = currentPlayerOrNull();
        if (player == null) {
            return 0;
        }
        long now = System.currentTimeMillis();
        int n = 0;
        for (int i = 0; i < NAMES.length; i++) {
            if (isPartyMember(i, player, now)) {
                n++;
            }
        }
        // More bots than a squad on the map still count as a full party of five.
        return Math.min(n, SQUAD_SIZE);
    }

    /**
     * The roster belongs to the account that founded the clan, and counts while it has one.
     */
    private static boolean rosterActive() {
        ensureLoaded();
        KhanhNguyen9872.Character player = currentPlayerOrNull();
        // An empty owner never matches, and the character must also have its first quest flag set.
        return player != null && player.questFlags[0] > 0 && rosterOwner.length() > 0
                && rosterOwner.equals(player.playerName);
    }

    private static int memberIndex(String name) {
        if (name == null || !rosterActive()) {
            return -1;
        }
        int index = indexOfId(findIdByName(name));
        // Bots that are not members give -1 like unknown names.
        return index >= 0 && memberRoles[index] >= 0 ? index : -1;
    }

    private static boolean isListingActive(int slot, long now) {
        // Strictly greater, so a listing is gone exactly at its expiry time.
        return listingIds[slot] != 0 && listingExpiry[slot] > now;
    }

    /**
     * The slot of the listing id, or -1 when it is gone or expired at now.
     */
    private static int listingSlot(int id, long now) {
        ensureLoaded();
        if (!isValidSlot(id)) {
            return -1;
        }
        for (int i = 0; i < MAX_LISTINGS; i++) {
            if (listingIds[i] == id) {
                // The first slot with that id decides; ids are unique because the serial only
                // grows.
                return isListingActive(i, now) ? i : -1;
            }
        }
        return -1;
    }

    private static void clearListing(int slot) {
        listingIds[slot] = 0;
        listingSellers[slot] = 0;
        listingItems[slot] = -1;
        listingCounts[slot] = 0;
        listingPrices[slot] = 0;
        listingExpiry[slot] = 0L;
        // Empty arrays rather than null let encode and exportItem read the lengths without checks.
        listingOptionTypes[slot] = new byte[0];
        listingOptionValues[slot] = new int[0];
    }

    private static int playerScoreSlot(String name, boolean create) {
        for (int i = 0; i < playerScoreNames.length; i++) {
            // An exact, case-sensitive match, unlike findIdByName.
            if (playerScoreNames[i].equals(name)) {
                return i;
            }
        }
        if (!create) {
            return -1;
        }
        // Each new name copies both arrays into ones longer by one.
        int n = playerScoreNames.length;
        String[] names = new String[n + 1];
        int[] scores = new int[n + 1];
        System.arraycopy(playerScoreNames, 0, names, 0, n);
        System.arraycopy(playerScores, 0, scores, 0, n);
        names[n] = name;
        playerScoreNames = names;
        playerScores = scores;
        return n;
    }

    private static KhanhNguyen9872.Character currentPlayerOrNull() {
        try {
            // Any failure to get the current player reads as no player.
            return KhanhNguyen9872.currentPlayer();
        } catch (Throwable e) {
            return null;
        }
    }

    private static String currentPlayerName() {
        KhanhNguyen9872.Character player = currentPlayerOrNull();
        return player == null || player.playerName == null ? "" : player.playerName;
    }

    private static int currentWeek() {
        // Whole weeks since the epoch in UTC+7, so the week changes every seven days at local
        // midnight.
        return (int) ((System.currentTimeMillis() + GMT7_MS) / (7L * 24L * HOUR_MS));
    }

    private static int addCapped(int value, int add) {
        // Expects a non-negative add; example: Integer.MAX_VALUE - 1 plus 5 gives
        // Integer.MAX_VALUE.
        return value > Integer.MAX_VALUE - add ? Integer.MAX_VALUE : value + add;
    }

    private static int mix(int a, int b) {
        // A deterministic hash of the two ints; masking the sign bit keeps the result
        // non-negative, so % n yields 0..n-1.
        int h = a * 0x9E3779B1 + b * 0x85EBCA6B;
        h ^= h >>> 15;
        h *= 0x2C1B3C6D;
        h ^= h >>> 12;
        return h & 0x7FFFFFFF;
    }

    // ---------------------------------------------------------------- the RecordStore

    private static void clearRuntime() {
        for (int i = 0; i < NAMES.length; i++) {
            lockSides[i] = -1;
            placedMaps[i] = -1;
            shown[i] = false;
            nextAttackAt[i] = 0L;
            downUntil[i] = 0L;
            grudges[i] = false;
        }
        fightBot = -1;
        fightHp = 0;
        fightTurn = 0;
        assistCursor = 0;
        worldReady = false;
        shownMap = -1;
        nextSimAt = 0L;
        nextSaveAt = 0L;
        simStep = 0;
    }

    private static void setDefaults() {
        // Restores every saved field to the state of a fresh store: bots on, nothing scheduled, no
        // scores, no roster, no listings.
        enabled = true;
        bossDay = -1;
        bossMinute = -1;
        bossAliveMask = 0;
        bossSeed = 0;
        lastKillerRef = 0;
        lastKillCleared = false;
        for (int i = 0; i < NAMES.length; i++) {
            bossScores[i] = 0;
            eventScores[i] = 0;
            memberRoles[i] = -1;
            memberWeekGifts[i] = 0;
            memberTotalGifts[i] = 0;
        }
        playerScoreNames = new String[0];
        playerScores = new int[0];
        rosterOwner = "";
        rosterClan = "";
        rosterWeek = 0;
        nextListingSerial = 0;
        for (int i = 0; i < MAX_LISTINGS; i++) {
            clearListing(i);
        }
    }

    /**
     * Reads the store once. A missing or unreadable record leaves the defaults.
     */
    private static synchronized void ensureLoaded() {
        if (loaded) {
            return;
        }
        // loaded is set before reading, so a failing read is not retried on every call.
        loaded = true;
        dirty = false;
        // decode overwrites only what the record holds, so the defaults come first.
        setDefaults();
        try {
            byte[] data = OfflineRecordStore.readRecord(storeName, true);
            if (data != null) {
                decode(data);
            }
        } catch (Throwable e) {
            // A partly decoded record is discarded entirely rather than left half-applied.
            setDefaults();
            System.out.println("OFFLINE_BOT_STORE_ERROR " + e.toString());
        }
    }

    private static byte[] encode() throws Exception {
        ByteArrayOutputStream raw = new ByteArrayOutputStream(1024);
        DataOutputStream out = new DataOutputStream(raw);
        out.writeByte(SAVE_VERSION);
        out.writeBoolean(enabled);
        out.writeInt(bossDay);
        out.writeInt(bossMinute);
        out.writeInt(bossAliveMask);
        out.writeInt(bossSeed);
        out.writeInt(lastKillerRef);
        out.writeBoolean(lastKillCleared);
        // The roster length goes in one byte, so decode knows how many rows to read.
        out.writeByte(NAMES.length);
        for (int i = 0; i < NAMES.length; i++) {
            out.writeInt(bossScores[i]);
            out.writeInt(eventScores[i]);
            out.writeByte(memberRoles[i]);
            out.writeInt(memberWeekGifts[i]);
            out.writeInt(memberTotalGifts[i]);
        }
        // The account count is written as a short, read back unsigned.
        out.writeShort(playerScoreNames.length);
        for (int i = 0; i < playerScoreNames.length; i++) {
            out.writeUTF(playerScoreNames[i]);
            out.writeInt(playerScores[i]);
        }
        out.writeUTF(rosterOwner);
        out.writeUTF(rosterClan);
        out.writeInt(rosterWeek);
        out.writeInt(nextListingSerial);
        int listings = 0;
        for (int i = 0; i < MAX_LISTINGS; i++) {
            if (listingIds[i] != 0) {
                listings++;
            }
        }
        // Only used slots are written, up to MAX_LISTINGS, so the count fits in one byte.
        out.writeByte(listings);
        for (int i = 0; i < MAX_LISTINGS; i++) {
            if (listingIds[i] == 0) {
                continue;
            }
            out.writeInt(listingIds[i]);
            out.writeByte(listingSellers[i]);
            out.writeShort(listingItems[i]);
            out.writeShort(listingCounts[i]);
            out.writeInt(listingPrices[i]);
            out.writeLong(listingExpiry[i]);
            out.writeByte(listingOptionTypes[i].length);
            for (int j = 0; j < listingOptionTypes[i].length; j++) {
                out.writeByte(listingOptionTypes[i][j]);
                out.writeInt(listingOptionValues[i][j]);
            }
        }
        out.flush();
        return raw.toByteArray();
    }

    private static void decode(byte[] data) throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        int version = in.readUnsignedByte();
        if (version != SAVE_VERSION) {
            throw new Exception("unsupported bot store " + version);
        }
        enabled = in.readBoolean();
        bossDay = in.readInt();
        bossMinute = in.readInt();
        bossAliveMask = in.readInt();
        bossSeed = in.readInt();
        lastKillerRef = in.readInt();
        lastKillCleared = in.readBoolean();
        // The saved roster length, which may differ from NAMES.length.
        int bots = in.readUnsignedByte();
        // A roster saved with more bots than the code knows drops the extra rows.
        for (int i = 0; i < bots; i++) {
            int boss = in.readInt();
            int event = in.readInt();
            byte role = in.readByte();
            int week = in.readInt();
            int total = in.readInt();
            if (i < NAMES.length) {
                bossScores[i] = boss;
                eventScores[i] = event;
                memberRoles[i] = role;
                memberWeekGifts[i] = week;
                memberTotalGifts[i] = total;
            }
        }
        int players = in.readUnsignedShort();
        playerScoreNames = new String[players];
        playerScores = new int[players];
        for (int i = 0; i < players; i++) {
            playerScoreNames[i] = in.readUTF();
            playerScores[i] = in.readInt();
        }
        rosterOwner = in.readUTF();
        rosterClan = in.readUTF();
        rosterWeek = in.readInt();
        nextListingSerial = in.readInt();
        // Listings are restored into slots 0..n-1 in saved order, so free slots end up at the
        // back.
        int listings = in.readUnsignedByte();
        for (int i = 0; i < listings; i++) {
            int id = in.readInt();
            byte seller = in.readByte();
            short item = in.readShort();
            short count = in.readShort();
            int price = in.readInt();
            long expiry = in.readLong();
            int options = in.readUnsignedByte();
            byte[] types = new byte[options];
            int[] values = new int[options];
            for (int j = 0; j < options; j++) {
                types[j] = in.readByte();
                values[j] = in.readInt();
            }
            // Listings beyond MAX_LISTINGS or with an unknown seller are still read, which keeps
            // the stream aligned, but are dropped.
            if (i < MAX_LISTINGS && seller >= 0 && seller < NAMES.length) {
                listingIds[i] = id;
                listingSellers[i] = seller;
                listingItems[i] = item;
                listingCounts[i] = count;
                listingPrices[i] = price;
                listingExpiry[i] = expiry;
                listingOptionTypes[i] = types;
                listingOptionValues[i] = values;
            }
        }
    }
}
