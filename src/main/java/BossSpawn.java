/*
 * Runs a small set of timed bosses whose positions, stats and daily timetable come from a binary
 * resource, and merges them with event mobs when map data is built. loadResource fills parallel
 * static arrays indexed by boss slot, once per process. init then restores the saved day, minute,
 * alive bits and random seed through BossSaveStore. tick is meant to be called repeatedly: it
 * replays due timetable rows and per-lane respawn timers, and each spawn draws one boss of a lane
 * from a shared linear congruential seed. damage and kill find a boss by kind and exact map
 * position, persist the result and start that lane's one-minute timer. The report builders and the
 * per-map accessors read the same arrays, with event mobs listed first and the spawned boss after
 * them.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * All members are static and the constructor is private, so every caller shares one set of boss
 * tables, timers and seed.
 */
final class BossSpawn {
    private static final int HEADER_MAGIC = 1314079315;
    private static final int FORMAT_VERSION = 1;
    /**
     * Intervals in milliseconds: 30 s between real schedule checks in tick, one minute before an
     * empty lane may respawn, and ten minutes between periodic summary broadcasts; the methods
     * below use the same values written out.
     */
    private static final long RECHECK_MS = 30000L;
    private static final long RESPAWN_MS = 60000L;
    private static final long REFRESH_MS = 600000L;
    /**
     * Every boss belongs to one of three lanes, and the three per-lane arrays below are sized to
     * match.
     */
    private static final int LANE_COUNT = 3;
    private static final int KIND_NORMAL = 0;
    private static final int KIND_CURSED_LAND = 1;
    private static final int KIND_FLAG = 1;
    /**
     * Same value init falls back to when the saved seed is zero.
     */
    private static final int SEED_DEFAULT = 324508639;
    /**
     * Per-boss tables, all sized to the boss count read by loadResource and indexed by slot; while
     * empty (before loading or after a failed load) every loop over them does nothing, so the
     * public methods report no bosses.
     */
    private static byte[] laneOf = new byte[0];
    private static byte[] bossKind = new byte[0];
    private static short[] mapX = new short[0];
    private static short[] mapY = new short[0];
    private static byte[] mapId = new byte[0];
    private static int[] maxHp = new int[0];
    private static int[] currentHp = new int[0];
    private static byte[] level = new byte[0];
    private static int[] reward = new int[0];
    private static String[] bossNames = new String[0];
    private static String[] bossPlaces = new String[0];
    /**
     * Maps a boss kind in 0..176 to its slot, or -1 when no boss has that kind; the loader rejects
     * a repeated kind, so one kind never maps to two slots.
     */
    private static byte[] slotToBoss = new byte[177];
    /**
     * First slot index and number of bosses per lane; spawnInLane draws among first..first+count-1
     * and then checks that the drawn slot really carries that lane.
     */
    private static byte[] laneFirst = new byte[3];
    private static byte[] laneCount = new byte[3];
    /**
     * Timetable rows in ascending minute-of-day order (0..1439), with each row's lane and flag at
     * the same index.
     */
    private static short[] scheduleMinutes = new short[0];
    private static byte[] scheduleLane = new byte[0];
    private static byte[] scheduleFlag = new byte[0];
    /**
     * Set before the read starts, so a failed load is not retried and the tables stay empty for
     * the rest of the run.
     */
    private static boolean loaded;
    /**
     * Wall-clock time of the next real tick; zero makes the next tick run at once.
     */
    private static long nextCheck;
    private static long nextRefresh;
    /**
     * Day key built in tick as year*512 + month*32 + day; -1 means no day yet. currentMinute is
     * the last minute of that day already processed, -1 meaning none.
     */
    private static int currentDay = -1;
    private static int currentMinute = -1;
    /**
     * Bit i is set while slot i is spawned and not killed; the loader caps bosses at 30, so the
     * bits fit in an int.
     */
    private static int aliveMask;
    private static int seed = 324508639;
    /**
     * Index of the first timetable row not yet passed on the current day.
     */
    private static int scheduleCursor;
    /**
     * Per-lane time at which an empty lane may respawn; 0 means no timer is running.
     */
    private static final long[] laneRespawnAt = new long[3];

    private BossSpawn() {
    }

    /**
     * Restores the saved state on top of the loaded tables, so loadResource must run first;
     * otherwise the lane mask below would be built from empty arrays and would drop every alive
     * bit.
     */
    static void init() {
        BossSpawn.loadResource();
        BossSpawn.currentDay = BossSaveStore.loadDay();
        BossSpawn.currentMinute = BossSaveStore.loadMinute();
        // Keeps only bits for slots that exist; with 5 bosses the mask is 31, so a stale bit for
        // slot 7 is dropped.
        BossSpawn.aliveMask = BossSaveStore.loadAliveMask() & BossSpawn.maskForLanes();
        BossSpawn.seed = BossSaveStore.loadSeed();
        if (BossSpawn.seed == 0) {
            BossSpawn.seed = 324508639;
        }
        int i = 0;
        while (i < BossSpawn.currentHp.length) {
            // Hit points are not saved, so a boss restored as alive restarts at full HP and every
            // other slot at 0.
            BossSpawn.currentHp[i] = (BossSpawn.aliveMask & 1 << i) != 0 ? BossSpawn.maxHp[i] : 0;
            ++i;
        }
        // Rows at or before the restored minute count as already run, so a restart on the same day
        // does not replay them.
        BossSpawn.advanceCursor();
        BossSpawn.nextCheck = 0L;
        // The first periodic summary comes ten minutes after startup; the check is due at once
        // because nextCheck was set to 0.
        BossSpawn.nextRefresh = System.currentTimeMillis() + 600000L;
        int j = 0;
        // Lanes that are empty at startup get a fresh one-minute wait, started by the first
        // rollRespawns.
        while (j < BossSpawn.laneRespawnAt.length) {
            BossSpawn.laneRespawnAt[j] = 0L;
            ++j;
        }
    }

    /**
     * Fills every lane that has no living boss right away, ignoring respawn timers, then saves,
     * announces and broadcasts a summary. tick runs first, so lanes just filled by the timetable
     * count as alive and are skipped.
     */
    static void rollSpawns() {
        BossSpawn.tick();
        BossSpawn.loadResource();
        if (BossSpawn.laneOf.length == 0) {
            return;
        }
        boolean changed = false;
        boolean strongestSpawned = false;
        try {
            int i = 0;
            while (i < 3) {
                if (!BossSpawn.isLaneAlive(i)) {
                    int slot = BossSpawn.spawnInLane(i, true);
                    if (slot >= 0) {
                        changed = true;
                        BossSpawn.laneRespawnAt[i] = 0L;
                        // A spawned boss whose kind equals KhanhNguyen9872.getSlot() triggers
                        // announceStrongest after the save below.
                        if ((BossSpawn.bossKind[slot] & 255) == KhanhNguyen9872.getSlot()) {
                            strongestSpawned = true;
                        }
                    }
                }
                ++i;
            }
            // Saved once per pass rather than per lane, because one pass can change several lanes
            // and the seed.
            if (changed) {
                BossSaveStore.save(BossSpawn.currentDay, BossSpawn.currentMinute, BossSpawn.aliveMask, BossSpawn.seed);
            }
            if (strongestSpawned) {
                BossSpawn.announceStrongest();
            }
            BossSpawn.broadcastSummary();
            // Broadcasting here also pushes back the ten-minute refresh, so tick does not repeat
            // the summary soon after.
            BossSpawn.nextRefresh = System.currentTimeMillis() + 600000L;
        }
        catch (Exception exception) {
            // empty catch block
        }
    }

    /**
     * Does real work at most once per 30 s; calls in between return at once.
     */
    static void tick() {
        long now = System.currentTimeMillis();
        if (now < BossSpawn.nextCheck) {
            return;
        }
        BossSpawn.nextCheck = now + 30000L;
        BossSpawn.loadResource();
        if (BossSpawn.laneOf.length == 0) {
            return;
        }
        try {
            // The timetable follows GMT+7 whatever the server's default zone is.
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+07:00"));
            // Calendar months start at 0, and the day (at most 31) and month (at most 11) fit in 5
            // and 4 bits. For example, month index 2, day 15 gives year*512 + 64 + 15, so keys
            // rise with the date and never collide.
            int dayKey = calendar.get(1) * 512 + calendar.get(2) * 32 + calendar.get(5);
            // Minute of day; 13:05 gives 13*60 + 5 = 785.
            int minute = calendar.get(11) * 60 + calendar.get(12);
            // Spawns are announced only when the same day was already being processed; the first
            // pass after startup or after midnight spawns quietly.
            BossSpawn.applySchedule(dayKey, minute, BossSpawn.currentDay == dayKey && BossSpawn.currentMinute >= 0);
            BossSpawn.rollRespawns(now);
            // Summary broadcasts ride on the 30-second tick, so they can come up to 30 s after the
            // ten-minute mark.
            if (now >= BossSpawn.nextRefresh) {
                BossSpawn.nextRefresh = now + 600000L;
                BossSpawn.broadcastSummary();
            }
        }
        catch (Exception exception) {
            // empty catch block
        }
    }

    /**
     * Spawns for every row whose minute lies after currentMinute and up to the given minute. On a
     * new day the cursor and minute are reset, so a first tick at 09:30 runs every row up to 570
     * silently. On the same day a minute that has not advanced returns before anything is saved.
     */
    private static void applySchedule(int day, int minute, boolean announce) throws Exception {
        if (minute < 0) {
            minute = 0;
        }
        if (minute > 1439) {
            minute = 1439;
        }
        boolean dayChanged = day != BossSpawn.currentDay;
        if (dayChanged) {
            BossSpawn.currentDay = day;
            BossSpawn.currentMinute = -1;
            BossSpawn.scheduleCursor = 0;
            // Overrides the caller's flag, so catch-up spawns for a new day are never announced
            // individually.
            announce = false;
        } else if (minute <= BossSpawn.currentMinute) {
            return;
        }
        boolean changed = false;
        boolean strongestSpawned = false;
        // Relies on the ascending row order: the loop stops at the first row later than now and
        // leaves the cursor there for the next call.
        while (BossSpawn.scheduleCursor < BossSpawn.scheduleMinutes.length && (BossSpawn.scheduleMinutes[BossSpawn.scheduleCursor] & 65535) <= minute) {
            int lane;
            // Skips rows at or before the last processed minute even when the cursor passes them,
            // and acts only on rows flagged 1.
            if ((BossSpawn.scheduleMinutes[BossSpawn.scheduleCursor] & 65535) > BossSpawn.currentMinute && (BossSpawn.scheduleFlag[BossSpawn.scheduleCursor] & 255) == 1) {
                int slot = BossSpawn.spawnInLane(lane = BossSpawn.scheduleLane[BossSpawn.scheduleCursor] & 255, announce);
                changed = slot >= 0 || changed;
                if (slot >= 0 && (BossSpawn.bossKind[slot] & 255) == KhanhNguyen9872.getSlot()) {
                    strongestSpawned = true;
                }
            }
            ++BossSpawn.scheduleCursor;
        }
        // Advanced even when no row fired, so the next call only looks at later minutes.
        BossSpawn.currentMinute = minute;
        // A new day is saved even without spawns, so a restart keeps the new day key and minute.
        if (dayChanged || changed) {
            BossSaveStore.save(BossSpawn.currentDay, BossSpawn.currentMinute, BossSpawn.aliveMask, BossSpawn.seed);
        }
        if (strongestSpawned) {
            BossSpawn.announceStrongest();
        }
    }

    /**
     * Returns the slot spawned in the lane, or -1 when the lane is out of range, empty, or the
     * draw misses. It does not save; each caller persists aliveMask and seed after it returns.
     */
    private static int spawnInLane(int lane, boolean announce) throws Exception {
        if (lane < 0 || lane >= 3) {
            return -1;
        }
        int count = BossSpawn.laneCount[lane] & 255;
        int first = BossSpawn.laneFirst[lane] & 255;
        if (count <= 0 || first >= BossSpawn.laneOf.length) {
            return -1;
        }
        // linear congruential step picks one boss of the lane
        BossSpawn.seed = BossSpawn.seed * 1103515245 + 12345;
        // Clearing the sign bit keeps the remainder non-negative. With first 3, count 4 and a
        // masked seed of 1000003, the remainder is 3 and slot 6 is drawn. The seed advances even
        // when the draw is then rejected.
        int idx = first + (BossSpawn.seed & Integer.MAX_VALUE) % count;
        // The draw counts only if the slot really belongs to this lane, which holds when the
        // lane's bosses are listed one after another in the resource.
        if (idx < 0 || idx >= BossSpawn.laneOf.length || (BossSpawn.laneOf[idx] & 255) != lane) {
            return -1;
        }
        // Also used over a boss that is already alive, in which case its HP is simply refilled.
        BossSpawn.aliveMask |= 1 << idx;
        BossSpawn.currentHp[idx] = BossSpawn.maxHp[idx];
        if (announce) {
            KhanhNguyen9872.sendLabeledPair("Th\u00f4ng tin Boss", new StringBuffer(String.valueOf(BossSpawn.bossNames[idx])).append(" \u0111\u00e3 xu\u1ea5t hi\u1ec7n \u1edf ").append(BossSpawn.bossPlaces[idx]).toString());
        }
        return idx;
    }

    /**
     * A lane counts as alive only if one of its slots has the alive bit and HP above 0, so a boss
     * set to 0 HP through setHp without a kill leaves its lane free to respawn.
     */
    private static boolean isLaneAlive(int lane) {
        int i = 0;
        while (i < BossSpawn.laneOf.length) {
            if ((BossSpawn.laneOf[i] & 255) == lane && (BossSpawn.aliveMask & 1 << i) != 0 && BossSpawn.currentHp[i] > 0) {
                return true;
            }
            ++i;
        }
        return false;
    }

    /**
     * Runs a one-minute timer per empty lane: the first tick that finds the lane empty starts it
     * (unless kill already did), and a later tick at or after it spawns. If the draw fails the
     * timer stays and is retried on each later tick. A living lane clears its timer.
     */
    private static void rollRespawns(long now) throws Exception {
        boolean changed = false;
        boolean strongestSpawned = false;
        int lane = 0;
        while (lane < 3) {
            int slot;
            if (BossSpawn.isLaneAlive(lane)) {
                BossSpawn.laneRespawnAt[lane] = 0L;
            } else {
                if (BossSpawn.laneRespawnAt[lane] == 0L) {
                    BossSpawn.laneRespawnAt[lane] = now + 60000L;
                }
                // Example: empty at T, so the timer is T+60 s; the tick at T+30 s waits and the
                // one at T+60 s spawns.
                if (now >= BossSpawn.laneRespawnAt[lane] && (slot = BossSpawn.spawnInLane(lane, true)) >= 0) {
                    changed = true;
                    BossSpawn.laneRespawnAt[lane] = 0L;
                    if ((BossSpawn.bossKind[slot] & 255) == KhanhNguyen9872.getSlot()) {
                        strongestSpawned = true;
                    }
                }
            }
            ++lane;
        }
        if (changed) {
            BossSaveStore.save(BossSpawn.currentDay, BossSpawn.currentMinute, BossSpawn.aliveMask, BossSpawn.seed);
        }
        if (strongestSpawned) {
            BossSpawn.announceStrongest();
        }
    }

    /**
     * Looks up the boss whose kind equals KhanhNguyen9872.getSlot(); it must still have its alive
     * bit. Its map, HP, level, position and reward are then passed to spawnBossMob.
     */
    private static void announceStrongest() throws Exception {
        int slot = BossSpawn.findBossBySlot(KhanhNguyen9872.getSlot());
        if (slot < 0) {
            return;
        }
        KhanhNguyen9872.spawnBossMob(slot, BossSpawn.mapId[slot] & 255, BossSpawn.currentHp[slot], BossSpawn.maxHp[slot], BossSpawn.level[slot] & 255, BossSpawn.mapX[slot], BossSpawn.mapY[slot], BossSpawn.reward[slot]);
    }

    /**
     * Clamps hp into 0..maxHp; 5000 on a boss with 3000 max stores 3000. It touches neither the
     * alive bit nor the kill logic, even at 0.
     */
    static void setHp(int zone, int mapId, short x, short y, int hp) {
        int slot = BossSpawn.findBoss(zone, mapId, x, y);
        if (slot < 0) {
            return;
        }
        if (hp < 0) {
            hp = 0;
        }
        if (hp > BossSpawn.maxHp[slot]) {
            hp = BossSpawn.maxHp[slot];
        }
        BossSpawn.currentHp[slot] = hp;
    }

    /**
     * Returns the HP actually removed. Any hit removes at least 1, and no more than remains: with
     * 40 HP left, 100 damage removes 40 and kills. An unknown or already dead boss returns 0.
     */
    static int damage(int zone, int mapId, short x, short y, int amount, int playerRef) {
        int slot = BossSpawn.findBoss(zone, mapId, x, y);
        if (slot < 0 || BossSpawn.currentHp[slot] <= 0) {
            return 0;
        }
        if (amount < 1) {
            amount = 1;
        }
        int applied = Math.min(amount, BossSpawn.currentHp[slot]);
        BossSpawn.currentHp[slot] -= applied;
        if (BossSpawn.currentHp[slot] <= 0) {
            // kill repeats the lookup with the same key, which still succeeds because the alive
            // bit is cleared only inside kill.
            BossSpawn.kill(zone, mapId, x, y, playerRef);
        }
        return applied;
    }

    /**
     * Returns false when no alive boss matches, so a second kill on the same boss does nothing. On
     * success it clears HP and the alive bit and starts the lane timer, which rollRespawns honours
     * because it is non-zero.
     */
    static boolean kill(int zone, int mapId, short x, short y, int playerRef) {
        int slot = BossSpawn.findBoss(zone, mapId, x, y);
        if (slot < 0) {
            return false;
        }
        BossSpawn.currentHp[slot] = 0;
        BossSpawn.aliveMask &= ~(1 << slot);
        int lane = BossSpawn.laneOf[slot] & 255;
        BossSpawn.laneRespawnAt[lane] = System.currentTimeMillis() + 60000L;
        // Lanes 0 and 1 pass true for mapClear to saveKill; lane 2 passes false.
        boolean mapClear = lane == 0 || lane == 1;
        BossSaveStore.saveKill(BossSpawn.currentDay, BossSpawn.currentMinute, BossSpawn.aliveMask, BossSpawn.seed, playerRef, mapClear);
        // The kill is already saved, so a failed announcement does not undo it.
        try {
            KhanhNguyen9872.sendLabeledPair("Th\u00f4ng tin Boss", new StringBuffer(String.valueOf(BossSpawn.bossNames[slot])).append(" t\u1ea1i ").append(BossSpawn.bossPlaces[slot]).append(" \u0111\u00e3 b\u1ecb ti\u00eau di\u1ec7t. Boss c\u00f9ng nh\u00f3m s\u1ebd \u0111\u01b0\u1ee3c b\u1ed5 sung sau kho\u1ea3ng 1 ph\u00fat.").toString());
        }
        catch (Exception exception) {
            // empty catch block
        }
        return true;
    }

    /**
     * Lists living bosses numbered from 1, then the next three timetable rows. It does not run
     * tick, so the list can lag up to 30 s unless called through broadcastStatus.
     */
    static String buildStatusReport() {
        BossSpawn.loadResource();
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+07:00"));
        int minutes = calendar.get(11) * 60 + calendar.get(12);
        StringBuffer buffer = new StringBuffer(512);
        buffer.append("=== \u0110ANG HO\u1ea0T \u0110\u1ed8NG ===\n");
        int count = 0;
        int i = 0;
        while (i < BossSpawn.laneOf.length) {
            if ((BossSpawn.aliveMask & 1 << i) != 0 && BossSpawn.currentHp[i] > 0) {
                buffer.append(++count).append(". ").append(BossSpawn.bossNames[i]).append(" - ").append(BossSpawn.bossPlaces[i]).append("\nHP ").append(BossSpawn.currentHp[i]).append('/').append(BossSpawn.maxHp[i]).append('\n');
            }
            ++i;
        }
        if (count == 0) {
            buffer.append("Ch\u01b0a c\u00f3 boss \u0111ang ho\u1ea1t \u0111\u1ed9ng.\n");
        }
        buffer.append("\n=== S\u1eaeP XU\u1ea4T HI\u1ec6N ===\n");
        BossSpawn.appendSchedule(buffer, minutes, 3);
        buffer.append("\nL\u1ecbch theo gi\u1edd Vi\u1ec7t Nam (GMT+7). Boss trong m\u1ed7i nh\u00f3m \u0111\u01b0\u1ee3c ch\u1ecdn ng\u1eabu nhi\u00ean.");
        return buffer.toString();
    }

    static void broadcastStatus() throws Exception {
        BossSpawn.tick();
        KhanhNguyen9872.sendNamedPair("Boss hi\u1ec7n t\u1ea1i & s\u1eafp xu\u1ea5t hi\u1ec7n", BossSpawn.buildStatusReport());
    }

    /**
     * Counts living bosses and names one of them: the first living slot, replaced by the last
     * living slot whose kind equals KhanhNguyen9872.getSlot(). With living slots 2 and 5 where
     * only slot 5 matches, slot 5 is named.
     */
    static String buildSummary() {
        BossSpawn.loadResource();
        int count = 0;
        int chosen = -1;
        int strongest = KhanhNguyen9872.getSlot();
        int i = 0;
        while (i < BossSpawn.laneOf.length) {
            if ((BossSpawn.aliveMask & 1 << i) != 0 && BossSpawn.currentHp[i] > 0) {
                ++count;
                if (chosen < 0 || (BossSpawn.bossKind[i] & 255) == strongest) {
                    chosen = i;
                }
            }
            ++i;
        }
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+07:00"));
        int minutes = calendar.get(11) * 60 + calendar.get(12);
        StringBuffer buffer = new StringBuffer(180);
        if (count == 0) {
            buffer.append("Ch\u01b0a c\u00f3 boss \u0111ang ho\u1ea1t \u0111\u1ed9ng.");
        } else {
            buffer.append("\u0110ang c\u00f3 ").append(count).append(" boss. ").append(BossSpawn.bossNames[chosen]).append(" t\u1ea1i ").append(BossSpawn.bossPlaces[chosen]).append('.');
        }
        buffer.append(" L\u1ecbch k\u1ebf: ");
        // Only the single next row, which fits the one-line summary.
        BossSpawn.appendSchedule(buffer, minutes, 1);
        buffer.append(" Xem \u0111\u1ea7y \u0111\u1ee7 t\u1ea1i Admin > Qu\u1ea3n l\u00fd > T\u00ecnh tr\u1ea1ng boss.");
        return buffer.toString();
    }

    static void broadcastSummary() throws Exception {
        KhanhNguyen9872.sendLabeledPair("Th\u00f4ng tin Boss", BossSpawn.buildSummary());
    }

    /**
     * Appends up to max rows: first the rows later than minutes, then rows from the start of the
     * list marked as tomorrow. Rows 480, 720, 1200 at minute 1000 with max 3 give 20:00, 08:00
     * tomorrow, 12:00 tomorrow. With fewer future rows than max, tomorrow's list can repeat times
     * already shown for today.
     */
    private static void appendSchedule(StringBuffer buffer, int minutes, int max) {
        int printed = 0;
        int pass = 0;
        // first pass lists the rest of today, second pass wraps to tomorrow
        while (pass <= 1 && printed < max) {
            int i = 0;
            while (i < BossSpawn.scheduleMinutes.length && printed < max) {
                int time = BossSpawn.scheduleMinutes[i] & 65535;
                if (pass != 0 || time > minutes) {
                    // Rows after the first are separated by newlines; with max 1 no newline is
                    // ever written.
                    if (printed > 0) {
                        buffer.append('\n');
                    }
                    BossSpawn.appendTime(buffer, time);
                    if (pass != 0) {
                        buffer.append(" ng\u00e0y mai");
                    }
                    buffer.append(" - ").append(BossSpawn.laneName(BossSpawn.scheduleLane[i] & 255));
                    ++printed;
                }
                ++i;
            }
            ++pass;
        }
        if (printed == 0) {
            buffer.append("Ch\u01b0a c\u00f3 l\u1ecbch.");
        }
    }

    /**
     * Zero-padded hours and minutes; 545 becomes 09:05.
     */
    private static void appendTime(StringBuffer buffer, int minutes) {
        int hour = minutes / 60;
        int minute = minutes % 60;
        if (hour < 10) {
            buffer.append('0');
        }
        buffer.append(hour).append(':');
        if (minute < 10) {
            buffer.append('0');
        }
        buffer.append(minute);
    }

    /**
     * Lane 2 and any other value get the third label.
     */
    private static String laneName(int lane) {
        if (lane == 0) {
            return "Boss th\u01b0\u1eddng";
        }
        if (lane == 1) {
            return "Boss V\u00f9ng \u0111\u1ea5t ma qu\u1ef7";
        }
        return "Boss L\u00e0ng truy\u1ec1n thuy\u1ebft";
    }

    /**
     * Uses zone as a boss kind through slotToBoss, then requires the boss to be alive and to match
     * the map byte (read unsigned) and both coordinates exactly; any mismatch returns -1.
     */
    private static int findBoss(int zone, int mapId, short x, short y) {
        int slot = BossSpawn.findBossBySlot(zone);
        if (slot >= 0 && (BossSpawn.mapId[slot] & 255) == mapId && BossSpawn.mapX[slot] == x && BossSpawn.mapY[slot] == y) {
            return slot;
        }
        return -1;
    }

    /**
     * Returns -1 for a kind outside 0..176, a kind with no boss, or a boss whose alive bit is
     * clear. HP is not checked, so an alive boss at 0 HP is still found.
     */
    private static int findBossBySlot(int zone) {
        BossSpawn.loadResource();
        if (zone < 0 || zone >= BossSpawn.slotToBoss.length) {
            return -1;
        }
        // An unused kind holds -1, which stays negative here and fails the test below.
        int slot = BossSpawn.slotToBoss[zone];
        if (slot >= 0 && slot < BossSpawn.laneOf.length && (BossSpawn.aliveMask & 1 << slot) != 0) {
            return slot;
        }
        return -1;
    }

    /**
     * This and the next three accessors report the first living slot in slot order; with none they
     * return -1, or 0 for the coordinates.
     */
    static int getActiveBossKind() {
        BossSpawn.loadResource();
        int i = 0;
        while (i < BossSpawn.laneOf.length) {
            if ((BossSpawn.aliveMask & 1 << i) != 0 && BossSpawn.currentHp[i] > 0) {
                return BossSpawn.bossKind[i] & 255;
            }
            ++i;
        }
        return -1;
    }

    static int getActiveMapId() {
        BossSpawn.loadResource();
        int i = 0;
        while (i < BossSpawn.laneOf.length) {
            if ((BossSpawn.aliveMask & 1 << i) != 0 && BossSpawn.currentHp[i] > 0) {
                return BossSpawn.mapId[i] & 255;
            }
            ++i;
        }
        return -1;
    }

    static int getActiveMapX() {
        BossSpawn.loadResource();
        int i = 0;
        while (i < BossSpawn.laneOf.length) {
            if ((BossSpawn.aliveMask & 1 << i) != 0 && BossSpawn.currentHp[i] > 0) {
                return BossSpawn.mapX[i];
            }
            ++i;
        }
        return 0;
    }

    static int getActiveMapY() {
        BossSpawn.loadResource();
        int i = 0;
        while (i < BossSpawn.laneOf.length) {
            if ((BossSpawn.aliveMask & 1 << i) != 0 && BossSpawn.currentHp[i] > 0) {
                return BossSpawn.mapY[i];
            }
            ++i;
        }
        return 0;
    }

    /**
     * Low bits for each loaded slot; 5 bosses give 31. With no bosses the result is 0, so init
     * drops every saved bit.
     */
    private static int maskForLanes() {
        int bossCount = BossSpawn.laneOf.length;
        if (bossCount <= 0) {
            return 0;
        }
        return bossCount >= 31 ? Integer.MAX_VALUE : (1 << bossCount) - 1;
    }

    /**
     * With currentMinute -1 no row passes and the cursor stays at 0.
     */
    private static void advanceCursor() {
        BossSpawn.scheduleCursor = 0;
        while (BossSpawn.scheduleCursor < BossSpawn.scheduleMinutes.length && (BossSpawn.scheduleMinutes[BossSpawn.scheduleCursor] & 65535) <= BossSpawn.currentMinute) {
            ++BossSpawn.scheduleCursor;
        }
    }

    /**
     * Reads the resource once, trying the offline pack before the classpath. Layout: header int,
     * version byte, boss count, then per boss lane, kind, x, y, map byte, max HP, level, reward
     * and two UTF strings, then a row count and rows of minute, lane and flag. Any read or
     * validation failure empties the per-boss and timetable arrays.
     */
    private static void loadResource() {
        if (loaded) {
            return;
        }
        BossSpawn.loaded = true;
        // Resets the lookup tables to -1 before filling, so "is this kind or lane taken" can be
        // tested during the read.
        int i = 0;
        while (i < BossSpawn.slotToBoss.length) {
            BossSpawn.slotToBoss[i] = -1;
            ++i;
        }
        i = 0;
        while (i < 3) {
            BossSpawn.laneFirst[i] = -1;
            ++i;
        }
        DataInputStream in = null;
        try {
            InputStream resource = OfflinePackReader.open("/offline/full/spawn_boss.bin");
            if (resource == null) {
                resource = BossSpawn.class.getResourceAsStream("/offline/full/spawn_boss.bin");
            }
            if (resource == null) {
                throw new Exception("Missing SpawnBoss resource");
            }
            in = new DataInputStream(resource);
            // The header value and version 1 are both required before anything else is read.
            if (in.readInt() != 1314079315 || in.readUnsignedByte() != 1) {
                throw new Exception("Bad SpawnBoss resource");
            }
            int bossCount = in.readUnsignedByte();
            // At most 30 bosses, so each slot has its own bit in the int aliveMask.
            if (bossCount < 1 || bossCount > 30) {
                throw new Exception("Bad SpawnBoss lane count");
            }
            BossSpawn.laneOf = new byte[bossCount];
            BossSpawn.bossKind = new byte[bossCount];
            BossSpawn.mapX = new short[bossCount];
            BossSpawn.mapY = new short[bossCount];
            BossSpawn.mapId = new byte[bossCount];
            BossSpawn.maxHp = new int[bossCount];
            BossSpawn.currentHp = new int[bossCount];
            BossSpawn.level = new byte[bossCount];
            BossSpawn.reward = new int[bossCount];
            BossSpawn.bossNames = new String[bossCount];
            BossSpawn.bossPlaces = new String[bossCount];
            int idx = 0;
            while (idx < bossCount) {
                int lane = in.readUnsignedByte();
                int kind = in.readUnsignedByte();
                // Rejects a lane of 3 or more, a kind outside the lookup table, and a kind already
                // given to an earlier boss.
                if (lane < 0 || lane >= 3 || kind >= BossSpawn.slotToBoss.length || BossSpawn.slotToBoss[kind] >= 0) {
                    throw new Exception("Bad SpawnBoss lane");
                }
                BossSpawn.laneOf[idx] = (byte)lane;
                BossSpawn.bossKind[idx] = (byte)kind;
                BossSpawn.mapX[idx] = in.readShort();
                BossSpawn.mapY[idx] = in.readShort();
                // Read as a signed byte but compared elsewhere as unsigned with & 255, giving
                // 0..255.
                BossSpawn.mapId[idx] = in.readByte();
                BossSpawn.maxHp[idx] = in.readInt();
                BossSpawn.level[idx] = in.readByte();
                BossSpawn.reward[idx] = in.readInt();
                BossSpawn.bossNames[idx] = in.readUTF();
                BossSpawn.bossPlaces[idx] = in.readUTF();
                BossSpawn.slotToBoss[kind] = (byte)idx;
                // Records the first slot of each lane; later bosses of the same lane only raise
                // its count.
                if (BossSpawn.laneFirst[lane] < 0) {
                    BossSpawn.laneFirst[lane] = (byte)idx;
                }
                BossSpawn.laneCount[lane]++;
                ++idx;
            }
            int scheduleCount = in.readUnsignedByte();
            if (scheduleCount < 1 || scheduleCount > 32) {
                throw new Exception("Bad SpawnBoss schedule");
            }
            BossSpawn.scheduleMinutes = new short[scheduleCount];
            BossSpawn.scheduleLane = new byte[scheduleCount];
            BossSpawn.scheduleFlag = new byte[scheduleCount];
            int previous = -1;
            int i2 = 0;
            while (i2 < scheduleCount) {
                int minute = in.readUnsignedShort();
                int lane = in.readUnsignedByte();
                int flag = in.readUnsignedByte();
                // Rows must not go backwards in time (equal minutes are allowed), must fall within
                // the day, name a lane below 3, and carry flag 1. The ordering is what lets
                // applySchedule stop at the first later row.
                if (minute < previous || minute > 1439 || lane >= 3 || flag != 1) {
                    throw new Exception("Bad SpawnBoss schedule row");
                }
                previous = minute;
                BossSpawn.scheduleMinutes[i2] = (short)minute;
                BossSpawn.scheduleLane[i2] = (byte)lane;
                BossSpawn.scheduleFlag[i2] = (byte)flag;
                ++i2;
            }
            in.close();
            in = null;
        }
        catch (Exception e) {
            // Fallback to empty arrays so every caller sees zero bosses and zero rows instead of
            // partly filled tables.
            BossSpawn.laneOf = new byte[0];
            BossSpawn.bossKind = new byte[0];
            BossSpawn.mapX = new short[0];
            BossSpawn.mapY = new short[0];
            BossSpawn.mapId = new byte[0];
            BossSpawn.maxHp = new int[0];
            BossSpawn.currentHp = new int[0];
            BossSpawn.level = new byte[0];
            BossSpawn.reward = new int[0];
            BossSpawn.bossNames = new String[0];
            BossSpawn.bossPlaces = new String[0];
            BossSpawn.scheduleMinutes = new short[0];
            BossSpawn.scheduleLane = new byte[0];
            BossSpawn.scheduleFlag = new byte[0];
            if (in != null) {
                try {
                    in.close();
                }
                catch (Exception exceptionFinal) {
                    // empty catch block
                }
            }
        }
    }

    /**
     * Number of event-owned mobs for the map, taken from the first active event in the order 2, 3,
     * 4, 5, 6, 7, 8, 9, 1. Events 3 to 9 contribute none, and with no event active the count is 0.
     */
    private static int getPlatformBossCount(int mapId) {
        if (EventCalendar.isEvent2Active()) {
            return NoelEvent.getBossCount(mapId);
        }
        if (EventCalendar.isEvent3Active()) {
            return 0;
        }
        if (EventCalendar.isEvent4Active()) {
            return 0;
        }
        if (EventCalendar.isEvent5Active()) {
            return 0;
        }
        if (EventCalendar.isEvent6Active()) {
            return 0;
        }
        if (EventCalendar.isEvent7Active()) {
            return 0;
        }
        if (EventCalendar.isEvent8Active()) {
            return 0;
        }
        if (EventCalendar.isEvent9Active()) {
            return 0;
        }
        if (EventCalendar.isEvent1Active()) {
            return LunarNewYearEvent.isSpecialKind(mapId);
        }
        return 0;
    }

    /**
     * Event mobs plus one when findBossBySlot, given mapId as the kind key, finds an alive boss.
     */
    static int getTotalCount(int mapId) {
        int count = BossSpawn.getPlatformBossCount(mapId);
        return count + (BossSpawn.findBossBySlot(mapId) >= 0 ? 1 : 0);
    }

    /**
     * Mob indices below the event count belong to the event; any index at or above it is the boss.
     * With 3 event mobs, mob 3 is the boss. For the boss this returns the slot's mapId table
     * value, or -1 when no alive boss matches.
     */
    static int getKind(int mapId, int mobId) {
        if (mobId >= BossSpawn.getPlatformBossCount(mapId)) {
            int slot = BossSpawn.findBossBySlot(mapId);
            return slot < 0 ? -1 : BossSpawn.mapId[slot] & 255;
        }
        if (EventCalendar.isEvent2Active()) {
            return NoelEvent.getKind(mapId, mobId);
        }
        if (EventCalendar.isEvent3Active()) {
            return -1;
        }
        if (EventCalendar.isEvent4Active()) {
            return -1;
        }
        if (EventCalendar.isEvent5Active()) {
            return -1;
        }
        if (EventCalendar.isEvent6Active()) {
            return -1;
        }
        if (EventCalendar.isEvent7Active()) {
            return -1;
        }
        if (EventCalendar.isEvent8Active()) {
            return -1;
        }
        if (EventCalendar.isEvent9Active()) {
            return -1;
        }
        if (EventCalendar.isEvent1Active()) {
            return LunarNewYearEvent.itemIdFor(mapId, mobId);
        }
        return -1;
    }

    /**
     * Same index split as getKind; the boss entry reports its live HP, or 0 if it is not alive.
     */
    static int getCurrentHp(int mapId, int mobId) {
        if (mobId >= BossSpawn.getPlatformBossCount(mapId)) {
            int slot = BossSpawn.findBossBySlot(mapId);
            return slot < 0 ? 0 : BossSpawn.currentHp[slot];
        }
        if (EventCalendar.isEvent2Active()) {
            return NoelEvent.getHp(mapId, mobId);
        }
        if (EventCalendar.isEvent3Active()) {
            return 0;
        }
        if (EventCalendar.isEvent4Active()) {
            return 0;
        }
        if (EventCalendar.isEvent5Active()) {
            return 0;
        }
        if (EventCalendar.isEvent6Active()) {
            return 0;
        }
        if (EventCalendar.isEvent7Active()) {
            return 0;
        }
        if (EventCalendar.isEvent8Active()) {
            return 0;
        }
        if (EventCalendar.isEvent9Active()) {
            return 0;
        }
        if (EventCalendar.isEvent1Active()) {
            return LunarNewYearEvent.priceFor(mapId, mobId);
        }
        return 0;
    }

    /**
     * For event mobs this defers to getCurrentHp, so both HP fields come from the same event call.
     */
    static int getMaxHp(int mapId, int mobId) {
        if (mobId >= BossSpawn.getPlatformBossCount(mapId)) {
            int slot = BossSpawn.findBossBySlot(mapId);
            return slot < 0 ? 0 : BossSpawn.maxHp[slot];
        }
        return BossSpawn.getCurrentHp(mapId, mobId);
    }

    /**
     * The boss entry reports its stored level read unsigned; event mobs use the same event order
     * as getKind.
     */
    static int getLevel(int mapId, int mobId) {
        if (mobId >= BossSpawn.getPlatformBossCount(mapId)) {
            int slot = BossSpawn.findBossBySlot(mapId);
            return slot < 0 ? 0 : BossSpawn.level[slot] & 255;
        }
        if (EventCalendar.isEvent2Active()) {
            return NoelEvent.getLevel(mapId, mobId);
        }
        if (EventCalendar.isEvent3Active()) {
            return 0;
        }
        if (EventCalendar.isEvent4Active()) {
            return 0;
        }
        if (EventCalendar.isEvent5Active()) {
            return 0;
        }
        if (EventCalendar.isEvent6Active()) {
            return 0;
        }
        if (EventCalendar.isEvent7Active()) {
            return 0;
        }
        if (EventCalendar.isEvent8Active()) {
            return 0;
        }
        if (EventCalendar.isEvent9Active()) {
            return 0;
        }
        if (EventCalendar.isEvent1Active()) {
            return LunarNewYearEvent.countFor(mapId, mobId);
        }
        return 0;
    }

    /**
     * The boss's stored x, or 0 when no alive boss matches; event mobs follow the same dispatch.
     */
    static short getMapXAt(int mapId, int mobId) {
        if (mobId >= BossSpawn.getPlatformBossCount(mapId)) {
            int slot = BossSpawn.findBossBySlot(mapId);
            return slot < 0 ? (short)0 : BossSpawn.mapX[slot];
        }
        if (EventCalendar.isEvent2Active()) {
            return NoelEvent.getX(mapId, mobId);
        }
        if (EventCalendar.isEvent3Active()) {
            return 0;
        }
        if (EventCalendar.isEvent4Active()) {
            return 0;
        }
        if (EventCalendar.isEvent5Active()) {
            return 0;
        }
        if (EventCalendar.isEvent6Active()) {
            return 0;
        }
        if (EventCalendar.isEvent7Active()) {
            return 0;
        }
        if (EventCalendar.isEvent8Active()) {
            return 0;
        }
        if (EventCalendar.isEvent9Active()) {
            return 0;
        }
        if (EventCalendar.isEvent1Active()) {
            return LunarNewYearEvent.iconFor(mapId, mobId);
        }
        return 0;
    }

    /**
     * Mirror of getMapXAt for y.
     */
    static short getMapYAt(int mapId, int mobId) {
        if (mobId >= BossSpawn.getPlatformBossCount(mapId)) {
            int slot = BossSpawn.findBossBySlot(mapId);
            return slot < 0 ? (short)0 : BossSpawn.mapY[slot];
        }
        if (EventCalendar.isEvent2Active()) {
            return NoelEvent.getY(mapId, mobId);
        }
        if (EventCalendar.isEvent3Active()) {
            return 0;
        }
        if (EventCalendar.isEvent4Active()) {
            return 0;
        }
        if (EventCalendar.isEvent5Active()) {
            return 0;
        }
        if (EventCalendar.isEvent6Active()) {
            return 0;
        }
        if (EventCalendar.isEvent7Active()) {
            return 0;
        }
        if (EventCalendar.isEvent8Active()) {
            return 0;
        }
        if (EventCalendar.isEvent9Active()) {
            return 0;
        }
        if (EventCalendar.isEvent1Active()) {
            return LunarNewYearEvent.levelFor(mapId, mobId);
        }
        return 0;
    }

    /**
     * The boss's stored reward, or the matching event value for event mobs.
     */
    static int getRewardAt(int mapId, int mobId) {
        if (mobId >= BossSpawn.getPlatformBossCount(mapId)) {
            int slot = BossSpawn.findBossBySlot(mapId);
            return slot < 0 ? 0 : BossSpawn.reward[slot];
        }
        if (EventCalendar.isEvent2Active()) {
            return NoelEvent.getReward(mapId, mobId);
        }
        if (EventCalendar.isEvent3Active()) {
            return 0;
        }
        if (EventCalendar.isEvent4Active()) {
            return 0;
        }
        if (EventCalendar.isEvent5Active()) {
            return 0;
        }
        if (EventCalendar.isEvent6Active()) {
            return 0;
        }
        if (EventCalendar.isEvent7Active()) {
            return 0;
        }
        if (EventCalendar.isEvent8Active()) {
            return 0;
        }
        if (EventCalendar.isEvent9Active()) {
            return 0;
        }
        if (EventCalendar.isEvent1Active()) {
            return LunarNewYearEvent.experienceFor(mapId, mobId);
        }
        return 0;
    }

    /**
     * Boss indices always yield 0; only events 2 and 1 supply a value for event mobs.
     */
    static int getPlatformExtra(int mapId, int mobId) {
        if (mobId >= BossSpawn.getPlatformBossCount(mapId)) {
            return 0;
        }
        if (EventCalendar.isEvent2Active()) {
            return NoelEvent.getExtra(mapId, mobId);
        }
        if (EventCalendar.isEvent3Active()) {
            return 0;
        }
        if (EventCalendar.isEvent4Active()) {
            return 0;
        }
        if (EventCalendar.isEvent5Active()) {
            return 0;
        }
        if (EventCalendar.isEvent6Active()) {
            return 0;
        }
        if (EventCalendar.isEvent7Active()) {
            return 0;
        }
        if (EventCalendar.isEvent8Active()) {
            return 0;
        }
        if (EventCalendar.isEvent9Active()) {
            return 0;
        }
        if (EventCalendar.isEvent1Active()) {
            return LunarNewYearEvent.bonusFor(mapId, mobId);
        }
        return 0;
    }

    /**
     * Only events 2 and 1 can mark a map as rare; any of events 3 to 9 being active forces false
     * first.
     */
    static boolean isRareBoss(int mapId) {
        if (EventCalendar.isEvent2Active()) {
            return NoelEvent.isRare(mapId);
        }
        if (EventCalendar.isEvent3Active()) {
            return false;
        }
        if (EventCalendar.isEvent4Active()) {
            return false;
        }
        if (EventCalendar.isEvent5Active()) {
            return false;
        }
        if (EventCalendar.isEvent6Active()) {
            return false;
        }
        if (EventCalendar.isEvent7Active()) {
            return false;
        }
        if (EventCalendar.isEvent8Active()) {
            return false;
        }
        if (EventCalendar.isEvent9Active()) {
            return false;
        }
        return EventCalendar.isEvent1Active() && LunarNewYearEvent.isValidItem(mapId);
    }

    /**
     * Same precedence as isRareBoss, using each event's own test.
     */
    static boolean isEliteBoss(int mapId) {
        if (EventCalendar.isEvent2Active()) {
            return NoelEvent.isElite(mapId);
        }
        if (EventCalendar.isEvent3Active()) {
            return false;
        }
        if (EventCalendar.isEvent4Active()) {
            return false;
        }
        if (EventCalendar.isEvent5Active()) {
            return false;
        }
        if (EventCalendar.isEvent6Active()) {
            return false;
        }
        if (EventCalendar.isEvent7Active()) {
            return false;
        }
        if (EventCalendar.isEvent8Active()) {
            return false;
        }
        if (EventCalendar.isEvent9Active()) {
            return false;
        }
        return EventCalendar.isEvent1Active() && LunarNewYearEvent.isSpecialItemKind(mapId);
    }

    /**
     * Only event 2 changes the value; in every other case hp is returned as given.
     */
    static int adjustFor(int mapId, int hp) {
        if (EventCalendar.isEvent2Active()) {
            return NoelEvent.adjust(mapId, hp);
        }
        if (EventCalendar.isEvent3Active()) {
            return hp;
        }
        if (EventCalendar.isEvent4Active()) {
            return hp;
        }
        if (EventCalendar.isEvent5Active()) {
            return hp;
        }
        if (EventCalendar.isEvent6Active()) {
            return hp;
        }
        if (EventCalendar.isEvent7Active()) {
            return hp;
        }
        if (EventCalendar.isEvent8Active()) {
            return hp;
        }
        if (EventCalendar.isEvent9Active()) {
            return hp;
        }
        return hp;
    }

    /**
     * Fails unless the value is within 5 of the player level, or within 10 with any of effects 40,
     * 41 or 46. The chance starts at 10 and adds 5 for effect 40, or else 3 for effect 41, plus 2
     * on the listed maps or map type 4. It ranges from 10 to 17 and is compared against
     * nextRandom(100).
     */
    static boolean rollHit(int damage) {
        int chance;
        boolean attackFormation = EffectManager.hasEffect(40);
        boolean defenceFormation = EffectManager.hasEffect(41);
        boolean mahdiAura = EffectManager.hasEffect(46);
        int deviation = attackFormation || defenceFormation || mahdiAura ? 10 : 5;
        if (Math.abs(damage - KhanhNguyen9872.currentPlayer().level) > deviation) {
            return false;
        }
        // Effect 41 adds only when 40 is absent, so having both gives 15, not 18; 41 alone with
        // the extra 2 gives 15.
        chance = 10;
        if (attackFormation) {
            chance += 5;
        } else if (defenceFormation) {
            chance += 3;
        }
        int classType = KhanhNguyen9872.getSlot();
        if (classType == 138 || classType == 134 || classType == 135 || classType == 136 || classType == 137 || KhanhNguyen9872.getVersionMajor() == 4) {
            chance += 2;
        }
        return KhanhNguyen9872.nextRandom(100) < chance;
    }

    /**
     * Only the first active event receives the hit. Events 6 and 7 share WomenDayEvent, and event 8
     * goes to KoroKingEvent.
     */
    static void dispatchHit(int mapId, short x, short y) throws Exception {
        // Follows the same event order as getPlatformBossCount, so event 1 is reached only when
        // events 2 to 9 are all inactive.
        if (EventCalendar.isEvent2Active()) {
            NoelEvent.onHit(mapId, x, y);
        } else if (EventCalendar.isEvent3Active()) {
            HalloweenEvent.onHit(mapId, x, y);
        } else if (EventCalendar.isEvent4Active()) {
            GhostMonthEvent.onHit(mapId, x, y);
        } else if (EventCalendar.isEvent5Active()) {
            SummerEvent.onHit(mapId, x, y);
        } else if (EventCalendar.isEvent6Active()) {
            WomenDayEvent.onHit(mapId, x, y);
        } else if (EventCalendar.isEvent7Active()) {
            WomenDayEvent.onHit(mapId, x, y);
        } else if (EventCalendar.isEvent8Active()) {
            KoroKingEvent.onHit(mapId, x, y);
        } else if (EventCalendar.isEvent9Active()) {
            MidAutumnEvent.onHit(mapId, x, y);
        } else if (EventCalendar.isEvent1Active()) {
            LunarNewYearEvent.onMonsterKilled(mapId, x, y);
        }
    }

    /**
     * Only events 6 and 7 react, and events 2 to 5 are not checked first, so this runs even while
     * one of them is active.
     */
    static void dispatchSpecial(short x, short y) throws Exception {
        if (EventCalendar.isEvent6Active()) {
            WomenDayEvent.onSpecial(x, y);
        } else if (EventCalendar.isEvent7Active()) {
            WomenDayEvent.onSpecial(x, y);
        }
    }

    /**
     * Same precedence as dispatchHit; event 1 goes to onTileUse instead.
     */
    static void dispatchRelease(int mapId, short x, short y) throws Exception {
        if (EventCalendar.isEvent2Active()) {
            NoelEvent.onRelease(mapId, x, y);
        } else if (EventCalendar.isEvent3Active()) {
            HalloweenEvent.onRelease(mapId, x, y);
        } else if (EventCalendar.isEvent4Active()) {
            GhostMonthEvent.onRelease(mapId, x, y);
        } else if (EventCalendar.isEvent5Active()) {
            SummerEvent.onRelease(mapId, x, y);
        } else if (EventCalendar.isEvent6Active()) {
            WomenDayEvent.onRelease(mapId, x, y);
        } else if (EventCalendar.isEvent7Active()) {
            WomenDayEvent.onRelease(mapId, x, y);
        } else if (EventCalendar.isEvent8Active()) {
            KoroKingEvent.onRelease(mapId, x, y);
        } else if (EventCalendar.isEvent9Active()) {
            MidAutumnEvent.onRelease(mapId, x, y);
        } else if (EventCalendar.isEvent1Active()) {
            LunarNewYearEvent.onTileUse(mapId, x, y);
        }
    }

    /**
     * Rewrites the map data with extra 23-byte mob entries added after the existing mobs, and
     * raises the mob count byte. Any bounds failure, a combined count over 255, or nothing to add
     * returns the original array unchanged.
     */
    static byte[] injectBosses(byte[] data, int mapId) throws Exception {
        int total = BossSpawn.getTotalCount(mapId);
        if (total == 0 || data == null || data.length < 12) {
            return data;
        }
        // skip the header and the 8-byte records that precede the mob list
        int index = 7 + ((data[4] & 255) << 8 | data[5] & 255);
        // The byte at index + 4 holds the number of 8-byte records to skip, so it must lie inside
        // the array.
        if (index < 0 || index + 4 >= data.length) {
            return data;
        }
        // With 2 such records, index moves past 4 + 1 + 16 bytes to the mob count byte.
        index += 4 + (1 + (data[index + 4] & 255) * 8);
        if (index < 0 || index >= data.length) {
            return data;
        }
        int offsetMob = index;
        int normalCount = data[index] & 255;
        index += 1 + normalCount * 23;
        // index may equal the length when nothing follows the mob list; the count byte must stay
        // within 0..255 after the addition.
        if (index < 0 || index > data.length || normalCount + total > 255) {
            return data;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(data.length + total * 23);
        DataOutputStream out = new DataOutputStream(bytes);
        // Copies up to the count byte, writes the new count, then the existing mob records; new
        // entries and the remaining tail follow.
        out.write(data, 0, offsetMob);
        out.writeByte(normalCount + total);
        out.write(data, offsetMob + 1, normalCount * 23);
        int i = 0;
        // Entries are numbered 0..total-1, the same indices the accessors split into event mobs
        // first and the boss last.
        while (i < total) {
            BossSpawn.writeBossEntry(out, mapId, i);
            ++i;
        }
        out.write(data, index, data.length - index);
        out.flush();
        return bytes.toByteArray();
    }

    /**
     * Writes exactly 23 bytes (5 zero bytes, kind, 1, max HP, level, current HP, x, y, then 5, 0,
     * 1), matching the stride injectBosses uses to skip existing mobs; changing any field width
     * breaks that parse. writeByte keeps the low 8 bits, so a kind of -1 is written as 255.
     */
    private static void writeBossEntry(DataOutputStream out, int mapId, int mobId) throws Exception {
        int kind = BossSpawn.getKind(mapId, mobId);
        int currentHp = BossSpawn.getCurrentHp(mapId, mobId);
        out.writeByte(0);
        out.writeByte(0);
        out.writeByte(0);
        out.writeByte(0);
        out.writeByte(0);
        out.writeByte(kind);
        out.writeByte(1);
        out.writeInt(BossSpawn.getMaxHp(mapId, mobId));
        out.writeByte(BossSpawn.getLevel(mapId, mobId));
        out.writeInt(currentHp);
        out.writeShort(BossSpawn.getMapXAt(mapId, mobId));
        out.writeShort(BossSpawn.getMapYAt(mapId, mobId));
        out.writeByte(5);
        out.writeByte(0);
        out.writeByte(1);
    }
}
