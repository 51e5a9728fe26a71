/*
 * Drives one player's task progression and three timed side activities. Task definitions are
 * parsed from the `TASKS` blob store on every lookup, while the player's `taskId`, `taskStep`,
 * `taskProgress` and `questFlags` hold the saved state. Event hooks for item use, kills, crafts,
 * numbered results and fixed (task, step) pairs all funnel into `addProgress` and `advanceStep`,
 * which push progress (packet 50) and step (packet 48) updates; `startTask` pays a finished task's
 * rewards and moves the player to the next task. The boat trip (mode 1), the cave pickup (mode 2),
 * the arena fight (mode 3) and the task 17 rope race keep their state in static fields, so there
 * is one shared copy rather than one per player. `tick()` advances all of them, and `resetState`
 * must run whenever a stage ends so the next stage starts from defaults.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Task progress, task rewards and the task minigames.
 */
final class QuestManager {
    // ============================= constants =============================
    private static final BlobStore TASKS = new BlobStore("task_wire");
    /**
     * Question blobs for the fishing steps, keyed by taskId * 10000 + taskStep * 100 + catches so
     * far (see `findQuestData`). `onItemUsed` skips a leading UTF string in each blob and reads
     * the following unsigned byte as the required item type.
     */
    private static final BlobStore TASK_QUESTS = new BlobStore("task_question_wire");
    private static final int SLOT_LIMIT = 17;
    /**
     * Lowest task id of the range that `startRaid` jumps to; `LEVEL_TOP` is the highest id that
     * range allows.
     */
    private static final int LEVEL_BASE = 50;
    private static final int LEVEL_TOP = 85;
    private static final int REWARD_ID = 19;
    private static final int ZONE_ID = 24;
    private static final int RESULT_OK = 0;
    private static final int RESULT_ADVANCE = 1;
    private static final int RESULT_DONE = 2;
    private static final int RESULT_FAIL = 3;
    /**
     * Entity id of the arena opponent in every arena packet. `handleWaterCollect` looks for it in
     * incoming attack data, and `writeSpecialBlock`, `sendStageInfo`, `sendScore`, `sendPosition`
     * and the removal packets write it.
     */
    private static final int PACKET_MAGIC = -11111;
    private static final int MAX_DROP = 1000;
    private static final int MAX_HP = 1000;
    private static final int MAX_MP = 1000;
    private static final int TIME_LIMIT_NEAR = 900;
    private static final int MIN_ROD_LEVEL = 10;
    private static final int CHANCE_BASE = 100;
    private static final int CHANCE_MAX = 100;

    // minigame state
    private static int mode;
    /**
     * Map that `failStage` sends the player back to, together with `stageX`/`stageY`, which are
     * filled from the spawn tables when a stage starts.
     */
    private static int stageMap;
    private static short stageX;
    private static short stageY;
    /**
     * Epoch millis at which the running stage fails in `tick()`. A value of 0 means no deadline,
     * because `tick` requires `deadline > 0` before comparing.
     */
    private static long deadline;
    /**
     * Mode 2 sets this once the 20-second pickup phase has started, so `startPhase` does not
     * restart it. Mode 3 sets it when the arena is won, which stops damage, opponent ticks and the
     * failure notice in `endStage`.
     */
    private static boolean stageDone;
    /**
     * Ensures the boat trip spawns its drop of item 232 only once.
     */
    private static boolean introShown;
    /**
     * Arena map id in mode 3 (0, 56 or 73). Because map 0 is a valid arena, the reset value is -1
     * and `endStage` tests `>= 0`.
     */
    private static int targetMob;
    /**
     * Remaining hit points of the arena opponent. Each hit is capped at this value, and reaching
     * exactly 0 triggers the arena win.
     */
    private static int budget;
    /**
     * Sent as the fourth int of every score packet; `startMinigameB` sets it to 1000.
     */
    private static int counter;
    /**
     * Arena opponent position, moved by `tickTimer` and sent by `sendPosition`.
     */
    private static short posX;
    private static short posY;
    /**
     * Becomes true the first time the player comes within 100 px of the opponent. The opponent
     * neither attacks nor moves before that.
     */
    private static boolean inZone;
    /**
     * Time of the next arena tick; `tick()` keeps these `TICK_MS` apart.
     */
    private static long nextTick;
    /**
     * Per-skill cooldowns of the opponent: slot 0 uses this field and slot 1 uses `nextTickB`. A
     * value of 0 lets the skill fire on the first eligible tick.
     */
    private static long nextTickA;
    private static long nextTickB;
    /**
     * State of the arena random sequence used by `rngNext`. It is seeded odd in `startMinigameB`,
     * so fights on the same map by the same player name repeat the same draws.
     */
    private static int rngState;

    private static final int SLOT_MIN = 17;
    /**
     * Sprite ids written by `sendTrackerInfo` for the rope entity.
     */
    private static final int SPRITE_JAIAN = 96;
    private static final int SPRITE_A = 94;
    private static final int SPRITE_B = 95;
    /**
     * Starting score of the rope race, also written as its maximum in `sendTrackerInfo`.
     */
    private static final int MAX_SCORE = 2000;
    private static final int ICON_ID = 30;
    private static final int ACTION_36 = 36;
    private static final int TICK_MS = 500;
    /**
     * The rope moves 36 px left once per interval in `updateBoatTracking`.
     */
    private static final long INTERVAL_MS = 3000;
    /**
     * Filled by `findEntryByType`: `startTrialFor` reads index 0 as the entry id and indexes 1 and
     * 2 as its x and y. It is a single shared buffer.
     */
    private static final int[] resultBuffer = new int[4];
    private static boolean ropeActive;
    private static short ropeX;
    private static short ropeY;
    /**
     * Row from which `findGroundRow` searches on every rope move, so the rope follows the ground
     * relative to where the race began.
     */
    private static short ropeStartY;
    /**
     * Id of the entry the rope race follows, or -1 for none. `cancelTracking` sends a -30 packet
     * for it only when it is `>= 0`, and it is sent as a single byte.
     */
    private static int trackedId;
    /**
     * Rope score; the race is cancelled once it is at or below 0.
     */
    private static int scoreValue;
    /**
     * Zero at race start, so the first `updateBoatTracking` call moves the rope at once.
     */
    private static long lastMoveTime;

    // per-task reward tables, indexed by task id
    private static final long[] STAGE_DURATIONS = {200L, 400L, 800L, 1600L, 3200L, 4000L, 6000L, 8000L, 12000L,
            16000L, 22000L, 30000L, 40000L, 60000L, 80000L, 100000L, 140000L, 200000L, 250000L, 300000L, 360000L,
            400000L, 500000L, 600000L, 700000L, 800000L, 900000L, 1000000L, 1100000L, 1200000L, 1300000L, 1400000L,
            1500000L, 1600000L, 1700000L, 1800000L, 1900000L, 2000000L, 2100000L, 2200000L, 2300000L, 2400000L,
            10000000L};
    /**
     * The four reward tables each hold 43 entries, for task ids 0 through 42. `STAGE_DURATIONS`
     * times 10 is the experience passed to `delayedSave`. `STAGE_REWARDS`, `STAGE_BONUS_A` and
     * `STAGE_BONUS_B` go to wallet amounts B, C and A respectively in `grantRewardsFrom`. For
     * example, id 40 contributes 23,000,000 experience and 300000 to amount B.
     */
    private static final int[] STAGE_REWARDS = {10000, 100, 200, 300, 400, 500, 600, 800, 1000, 5000, 10000, 20000,
            30000, 30000, 40000, 40000, 50000, 60000, 70000, 80000, 90000, 100000, 110000, 120000, 130000, 150000,
            160000, 170000, 180000, 190000, 200000, 210000, 220000, 230000, 240000, 250000, 260000, 270000, 280000,
            290000, 300000, 400000, 1000000};
    private static final int[] STAGE_BONUS_A = {0, 0, 0, 0, 0, 0, 0, 0, 0, 50, 50, 50, 50, 50, 50, 50, 100, 100, 100,
            100, 100, 150, 150, 150, 150, 150, 150, 250, 250, 250, 250, 250, 250, 350, 350, 350, 350, 350, 350, 450,
            450, 450, 500};
    private static final int[] STAGE_BONUS_B = {0, 0, 0, 0, 0, 0, 0, 0, 0, 50000, 50000, 50000, 50000, 50000, 50000,
            50000, 50000, 50000, 50000, 50000, 50000, 50000, 50000, 50000, 50000, 50000, 50000, 50000, 50000, 50000,
            50000, 50000, 50000, 50000, 50000, 50000, 50000, 50000, 50000, 50000, 50000, 50000, 50000};

    /**
     * Everything is static, so no instances are created.
     */
    private QuestManager() {
    }

    /**
     * Action codes returned by `evaluateAction` and consumed by `dispatchAction` and
     * `getStepText`. 0 means nothing to offer, 1 accept, 2 fishing menu, 3 finish task, 4 substep,
     * 5 cave, 6 arena and 7 rope race.
     */
    static final int ACTION_0 = 0;
    static final int ACTION_1 = 1;
    static final int ACTION_2 = 2;
    static final int ACTION_3 = 3;
    static final int ACTION_4 = 4;
    static final int ACTION_5 = 5;
    static final int ACTION_6 = 6;
    static final int ACTION_7 = 7;

    // =========================== state ===========================
    /**
     * Resets all minigame and rope tracking state to its defaults.
     */
    static void resetState() {
        // `endStage` calls this, so ending any stage also drops the rope fields. It does not touch
        // `questFlags[19]` or send a rope cancel packet.
        mode = 0;
        stageMap = 0;
        stageX = 0;
        stageY = 0;
        deadline = 0;
        stageDone = false;
        introShown = false;
        // -1 rather than 0, because 0 is an arena map id.
        targetMob = -1;
        budget = 0;
        counter = 0;
        posX = 0;
        posY = 0;
        inZone = false;
        nextTick = 0;
        nextTickA = 0;
        nextTickB = 0;
        rngState = 0;
        ropeActive = false;
        ropeX = 0;
        ropeY = 0;
        ropeStartY = 0;
        trackedId = -1;
        scoreValue = 0;
        lastMoveTime = 0;
    }

    // ================== minigame map handling ==================
    /**
     * Moves a player who is still on a minigame map back to the saved map.
     */
    static void restoreSpawn() throws Exception {
        // Only acts while the player is on map 78, map 74 or one of the three arena maps. In that
        // case the player is moved to the spawn point of `savedMapId`, and the arena marker
        // `questFlags[24]` that `startMinigameB` sets is cleared.
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        if (player.mapId != 78 && player.mapId != 74
                && !isMinigameMap(player.mapId)) {
            return;
        }
        player.mapId = player.savedMapId;
        player.posX = getMapSpawnX(player.savedMapId);
        player.posY = getMapSpawnY(player.savedMapId);
        player.questFlags[24] = 0;
        KhanhNguyen9872.markDirty();
        KhanhNguyen9872.refreshState();
    }

    /**
     * Periodic update of rope tracking and of the running minigame.
     */
    static void tick() throws Exception {
        // Rope tracking is updated on every tick, even when no minigame is running.
        updateBoatTracking();
        if (mode == 0) {
            return;
        }
        // Map the current mode requires: 78 for the boat, 74 for the cave, and the arena map for
        // mode 3.
        int wantMap = mode == 1 ? 78
                : mode == 2 ? 74
                        : targetMob;
        // Being off the required map ends the stage without the arena failure notice and without
        // moving the player.
        if (KhanhNguyen9872.getSlot() != wantMap) {
            endStage(false);
            return;
        }
        long now = System.currentTimeMillis();
        // When `isSoldOut` reports true in mode 1 or 2, the phase starts. `startPhase` guards
        // itself with `introShown`/`stageDone`, so calling it on every tick has no repeated
        // effect.
        if ((mode == 1 || mode == 2)
                && KhanhNguyen9872.isSoldOut()) {
            startPhase(now);
        }
        // The arena opponent acts at most every 500 ms, and only while the fight is not won and
        // the player is alive.
        if (mode == 3 && !stageDone
                && !KhanhNguyen9872.currentPlayer().dead) {
            if (now >= nextTick) {
                tickTimer(now);
                nextTick = now + TICK_MS;
            }
        }
        // An expired deadline fails the stage and returns the player to `stageMap`. `mode` is
        // checked again because the earlier steps may have ended the stage.
        if (mode != 0 && deadline > 0 && now >= deadline) {
            failStage();
        }
    }

    /**
     * True while the given map belongs to the running boat or cave phase.
     */
    static boolean isOnMapFor(int mapId) {
        return (mode == 1 && mapId == 78)
                || (mode == 2 && mapId == 74);
    }

    /**
     * Same start trigger as `tick()` but without the map check, so a caller can react to the
     * trigger between ticks.
     */
    static void pollTrigger() throws Exception {
        if ((mode == 1 || mode == 2)
                && KhanhNguyen9872.isSoldOut()) {
            startPhase(System.currentTimeMillis());
        }
    }

    /**
     * In mode 1 this drops item 232 at (220, 96) once; picking that item up is handled in
     * `onItemAction`. In mode 2 it replaces the 180-second cave deadline with a 20-second one and
     * reports both the new limit and a message.
     */
    private static void startPhase(long now) throws Exception {
        if (mode == 1 && !introShown) {
            introShown = true;
            DropManager.addDrop(232, (short) 220, (short) 96);
        } else if (mode == 2 && !stageDone) {
            stageDone = true;
            deadline = now + 20000;
            KhanhNguyen9872.sendTradeLimit(20);
            KhanhNguyen9872.sendCommand("B\u1ea1n c\u00f3 20 gi\u00e2y \u0111\u1ec3 nh\u1eb7t l\u1ea5y C\u00e2y R\u00ecu B\u1ea1c");
        }
    }

    /** Map transition: cancels rope tracking and ends the minigame when its map is left. */
    static void onMapChanged(int mapId) throws Exception {
        // Moving to any map other than the current slot cancels the rope race first, whatever the
        // mode.
        if (mapId != KhanhNguyen9872.getSlot()) {
            cancelTracking();
        }
        // Nothing more to do without a minigame or when the new map is the current slot.
        if (mode == 0 || mapId == KhanhNguyen9872.getSlot()) {
            return;
        }
        int onSlot = KhanhNguyen9872.getSlot();
        // The stage ends only while the current slot is the stage's own map, and only the arena
        // sends the failure notice.
        boolean onStageMap = (mode == 1 && onSlot == 78)
                || (mode == 2 && onSlot == 74)
                || (mode == 3 && onSlot == targetMob);
        if (onStageMap) {
            endStage(mode == 3);
        }
    }

    // ============================ internals ============================
    private static void failStage() throws Exception {
        // The return position is copied before `endStage`, because `resetState` zeroes `stageMap`,
        // `stageX` and `stageY`.
        int returnMap = stageMap;
        short x = stageX;
        short y = stageY;
        endStage(mode == 3);
        KhanhNguyen9872.switchMap(returnMap, x, y);
    }

    private static void endStage(boolean notify) throws Exception {
        // The removal packet (type 2 carrying the opponent id) goes out only when the arena was
        // not won and the player is still on the arena map; after that all state is reset.
        if (notify && !stageDone && targetMob >= 0
                && KhanhNguyen9872.getSlot() == targetMob) {
            byte[] fail = new byte[4];
            writeInt(fail, 0, PACKET_MAGIC);
            KhanhNguyen9872.enqueuePacket((byte) 2, fail);
        }
        resetState();
    }

    /**
     * Clears a pending rope flag and resends the current task info.
     */
    static void refreshTask() throws Exception {
        // Clears the rope race flag and local rope state without sending a cancel packet, then
        // resends task info when a task is accepted and its id is within the store.
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        if (player.questFlags[19] != 0) {
            player.questFlags[19] = 0;
            ropeActive = false;
            trackedId = -1;
        }
        if (player.taskStep >= 0 && player.taskId < TASKS.count()) {
            sendTaskInfo(findTask(player.taskId));
        }
    }

    /**
     * Sends one task-list request for every task the player has passed.
     */
    static void resendTaskList() throws Exception {
        // The task id is clamped to 0..42, so a player on task 50 causes 42 type-49 packets and a
        // negative id causes none.
        int steps = Math.min(Math.max(KhanhNguyen9872.currentPlayer().taskId, 0), 42);
        for (int i = 0; i < steps; i++) {
            KhanhNguyen9872.enqueuePacket((byte) 49, new byte[0]);
        }
    }

    static void onPacket(byte[] packet) throws Exception {
        // The packet's first byte is passed as an unsigned value, or -1 for an empty or null
        // packet.
        validateCurrent(packet != null && packet.length > 0 ? packet[0] & 0xff : -1);
        // `BattleMenu` gets the packet first; when it consumes the packet, no task info is sent.
        if (BattleMenu.tryDispatch(packet)) {
            return;
        }

        // Keep the task log aligned with the local state.
        if (KhanhNguyen9872.currentPlayer().taskStep >= 0) {
            TaskData task = findTask(KhanhNguyen9872.currentPlayer().taskId);
            if (task != null) {
                KhanhNguyen9872.enqueuePacket((byte) 47,
                        buildTaskPacket(task));
            }
        }
    }

    static void validateCurrent(int packetId) throws Exception {
        if (findTask(KhanhNguyen9872.currentPlayer().taskId) == null) {
            return;
        }
    }

    /**
     * Which action the given event offers for the player's current task step.
     */
    static int evaluateAction(int eventType) throws Exception {
        // The decision runs in order: accept offer, in-range step check, finishing step, substep
        // events 14-16, arena, rope race, fishing.
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        TaskData task = findTask(player.taskId);
        if (task == null) {
            return ACTION_0;
        }
        // A negative step means the task is not accepted yet, so an event matching the task's
        // `kind` offers acceptance.
        if (player.taskStep < 0) {
            return matchesStep(task.kind, task.repeatable, eventType, player)
                    ? ACTION_1 : ACTION_0;
        }
        byte step = player.taskStep;
        // Only an in-range step whose resolved kind equals the event is considered; any other
        // event yields `ACTION_0`.
        if (step < 0 || step >= task.stepTexts.length
                ? false
                : matchesStep(task.stepFlags[step], task.stepExtras[step], eventType, player)) {
            // A match on the last step offers finishing the task, whatever the event type.
            if (step == task.stepTexts.length - 1) {
                return ACTION_3;
            }
            if (eventType != 14 && eventType != 15 && eventType != 16) {
                // Task 13 with events 9, 10 or 11 on a special-kind map opens the arena. In
                // `startMinigameB` the event picks the arena: 11 gives map 0, 9 gives map 73 and
                // anything else gives map 56.
                if (player.taskId == 13
                        && (eventType == 9 || eventType == 10 || eventType == 11)
                        && KhanhNguyen9872.isSpecialKind(player.mapId)) {
                    return ACTION_6;
                }
                if (isSpecialAction(eventType)) {
                    return ACTION_7;
                }
                return isCatchStep() ? ACTION_2 : ACTION_0;
            }
            // Events 14-16 offer a substep, except that event 15 on task 20 enters the cave.
            return player.taskId == 20 && eventType == 15 ? ACTION_5 : ACTION_4;
        }
        return ACTION_0;
    }

    /**
     * True when the event starts the rope race of task 17 step 1.
     */
    static boolean isSpecialAction(int eventType) throws Exception {
        // A nonzero `questFlags[19]` means a rope race is already running, so it is not offered
        // again.
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        if (player.taskId != 17 || player.taskStep != 1
                || eventType != 17 || player.questFlags[19] != 0) {
            return false;
        }
        TaskData task = findTask(player.taskId);
        return task != null && player.taskStep < task.stepFlags.length
                && matchesStep(task.stepFlags[player.taskStep], task.stepExtras[player.taskStep], eventType, player);
    }

    /**
     * Returns the empty string with no task, the task title for `ACTION_1` and for any unlisted
     * kind, and a fixed label for kinds 3 to 7.
     */
    static String getStepText(int kind) throws Exception {
        TaskData task = findTask(KhanhNguyen9872.currentPlayer().taskId);
        if (task == null) {
            return "";
        }
        if (kind == ACTION_1) {
            return task.title;
        }
        if (kind == ACTION_3) {
            return "Ho\u00e0n th\u00e0nh nhi\u1ec7m v\u1ee5";
        }
        if (kind == 4) {
            return "Giao th\u01b0";
        }
        if (kind == 5) {
            return "V\u00e0o trong hang";
        }
        if (kind == 6) {
            return "V\u00e0o ph\u00f2ng thi \u0111\u1ea5u";
        }
        if (kind == 7) {
            return "\u0110i n\u00e0o";
        }
        return task.title;
    }

    /**
     * Runs the action chosen for the current task step.
     */
    static void dispatchAction(int actionId, int param) throws Exception {
        // Each branch re-validates its own preconditions in the called method, so a stale or
        // forged action id causes no change.
        if (actionId == ACTION_1) {
            acceptTask(param);
        } else if (actionId == ACTION_2) {
            if (isCatchStep()) {
                BattleMenu.openServerMenu(param);
            }
        } else if (actionId == ACTION_4) {
            completeSubstep(param);
        } else if (actionId == ACTION_5) {
            startTrial(param);
        } else if (actionId == ACTION_6) {
            startMinigameB(param);
        } else if (actionId == ACTION_7) {
            startTrialFor(param);
        } else if (actionId == ACTION_3) {
            // Rechecks that the player is on the last step and that the event matches its kind
            // before finishing, because `param` arrives separately from the evaluation.
            TaskData task = findTaskFor(KhanhNguyen9872.currentPlayer());
            if (task != null && KhanhNguyen9872.currentPlayer().taskStep
                    == task.stepTexts.length - 1
                    && matchesStep(task.stepFlags[KhanhNguyen9872.currentPlayer().taskStep],
                    task.stepExtras[KhanhNguyen9872.currentPlayer().taskStep], param,
                    KhanhNguyen9872.currentPlayer())) {
                startTask(task);
            }
        }
    }

    /** True on the fishing steps of tasks 1 and 7. */
    static boolean isCatchStep() {
        // These steps are the ones `onItemUsed` counts catches on. The five-step jump after a
        // completed catch moves task 7 from step 1 to 6 and from 6 to 11.
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        return (player.taskId == 1 && player.taskStep == 0)
                || (player.taskId == 7 && (player.taskStep == 1 || player.taskStep == 6
                || player.taskStep == 11));
    }

    /** Fish caught toward the current step. */
    static int getProgress() {
        // Catches on the current fishing step; accepting, finishing and abandoning a task all
        // reset it to 0.
        return KhanhNguyen9872.currentPlayer().questFlags[17];
    }

    static int getTaskId() {
        return KhanhNguyen9872.currentPlayer().taskId;
    }

    static int getStep() {
        return KhanhNguyen9872.currentPlayer().taskStep;
    }

    /** Question blob for the player's current fishing step. */
    static byte[] findQuestData() throws Exception {
        if (!isCatchStep()) {
            return null;
        }
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        // For example, task 7 step 6 with two catches gives key 70602. Progress stays below 7, so
        // it never reaches the step digits.
        int key = player.taskId * 10000 + player.taskStep * 100 + getProgress();
        return TASK_QUESTS.find(key);
    }

    /** Counts a catch when the chosen answer matches the current question. */
    static void onItemUsed(int itemType) throws Exception {
        // Only counts when the player is on a fishing step and a question blob exists for the
        // current catch count.
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        TaskData task = findTaskFor(player);
        if (task == null || !isCatchStep()) {
            return;
        }

        int progress = getProgress();
        byte[] body = findQuestData();
        if (body == null) {
            return;
        }
        DataInputStream in = new DataInputStream(
                new ByteArrayInputStream(body));
        // The leading UTF string is skipped; only the item type byte after it is compared.
        in.readUTF();
        int requiredBait = in.readUnsignedByte();
        in.close();
        if (itemType != requiredBait) {
            return;
        }

        player.questFlags[17] = progress + 1;
        // Task 1 needs 7 catches and task 7 needs 5. A full set resets the counter and advances
        // five steps; `advanceStep` clamps at the last step, so extra calls only refresh.
        int target = player.taskId == 1 ? 7 : 5;
        KhanhNguyen9872.markDirty();
        if (player.questFlags[17] >= target) {
            player.questFlags[17] = 0;
            for (int i = 0; i < 5; i++) {
                advanceStep(task);
            }
            // Returns here because `advanceStep` already refreshes the state.
            return;
        }
        KhanhNguyen9872.refreshState();
    }

    /**
     * Accepts only an unaccepted task whose kind matches the choice. It then hands out the task's
     * starting items and sends the task info. `checkReward` runs last so that a level-gated step 0
     * completes at once when the player already has the level.
     */
    private static void acceptTask(int choice) throws Exception {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        TaskData task = findTask(player.taskId);
        if (task != null && player.taskStep < 0
                && matchesStep(task.kind, task.repeatable, choice, player)) {
            player.taskStep = 0;
            player.taskProgress = initialProgress(task, 0);
            player.questFlags[17] = 0;
            KhanhNguyen9872.markDirty();
            KhanhNguyen9872.refreshState();
            grantTaskItems(player.taskId);
            sendTaskInfo(task);
            checkReward();
        }
    }

    /**
     * The step index comes from `findTaskFor`, which guarantees it is in range for the step
     * arrays.
     */
    private static void completeSubstep(int action) throws Exception {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        TaskData task = findTaskFor(player);
        if (task == null) {
            return;
        }
        byte step = player.taskStep;
        if (!matchesStep(task.stepFlags[step], task.stepExtras[step],
                action, player)) {
            return;
        }
        // Substep events 14-16 each use up one item 214; task 15 hands out three of them on
        // acceptance.
        if (action == 14 || action == 15 || action == 16) {
            Inventory.consume(214, 1);
        }

        // Only steps with a target of 0 or below advance here; steps with a positive target
        // advance through `addProgress` when their count is reached.
        if (task.stepTargets[step] < 0 || task.stepTargets[step] == 0) {
            advanceStep(task);
        }
    }

    /** Step condition on a stat; a required kind of 0 accepts any amount. */
    static void onItemCheck(int itemType, int amount) throws Exception {
        // `stepCounts` holds the item type the step checks, and the low byte of `stepKinds` holds
        // the required amount, with 0 accepting any. Each match adds 1 progress.
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        TaskData task = findTaskFor(player);
        if (task == null || task.stepCounts[player.taskStep] != itemType) {
            return;
        }
        if ((task.stepKinds[player.taskStep] & 0xff) == 0
                || (task.stepKinds[player.taskStep] & 0xff) == amount) {
            addProgress(task, 1);
        }
    }

    /**
     * `stepRewards` holds the item type whose use counts for the step, and `times` is added as
     * progress.
     */
    static void onItemAction(int itemType, int times) throws Exception {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        TaskData task = findTaskFor(player);
        if (task == null || task.stepRewards[player.taskStep] != itemType) {
            return;
        }
        // On the boat trip, picking up the dropped item 232 sets the deadline 3 s ahead. `tick()`
        // then treats that as expiry and `failStage` returns the player to the saved map.
        if (mode == 1 && itemType == 232) {
            deadline = System.currentTimeMillis() + 3000;
            KhanhNguyen9872.sendTradeLimit(3);
        }
        addProgress(task, times);
    }

    static void onEvent11() throws Exception {
        advanceIfAt(11, 1, 1);
    }

    /**
     * Both checks run, but a player is on one task and step, so at most one of them adds progress.
     */
    static void onEvent30And39() throws Exception {
        advanceIfAt(30, 1, 1);
        advanceIfAt(39, 3, 1);
    }

    static void onEvent30Alt() throws Exception {
        advanceIfAt(30, 2, 1);
        advanceIfAt(39, 1, 1);
    }

    static void onEvent39Two() throws Exception {
        advanceIfAt(39, 2, 1);
    }

    static void onEvent40One() throws Exception {
        advanceIfAt(40, 1, 1);
    }

    static void onEvent40Two() throws Exception {
        advanceIfAt(40, 2, 1);
    }

    static void onEvent40Three() throws Exception {
        advanceIfAt(40, 3, 1);
    }

    /** Adds kills to task 41 step 1. */
    static void onKillCount(int kills) throws Exception {
        // Zero or negative kill counts are ignored, so progress cannot be lowered through this
        // hook.
        if (kills > 0) {
            advanceIfAt(41, 1, kills);
        }
    }

    /**
     * Cancels rope tracking, shortens the minigame timer to 10 s and, on task 36
     * step 1, halves both the progress and the carried item 348.
     */
    static void checkStageTimeout() throws Exception {
        // Always cancels a running rope race. In the arena, before a win, the remaining time is
        // cut to 10 s.
        cancelTracking();
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        if (mode == 3 && player.mapId == targetMob && !stageDone) {
            deadline = System.currentTimeMillis() + 10000;
            KhanhNguyen9872.sendTradeLimit(10);
        }

        TaskData task = findTaskFor(player);
        if (task == null || player.taskId != 36
                || player.taskStep != 1) {
            return;
        }
        // Half of the current count is removed, rounded down: a count of 7 drops to 4, and a count
        // of 0 or 1 changes nothing. Item 348 is halved the same way, so 5 carried items lose 2.
        int attempts = (player.taskProgress & 0xFFFF) / 2;
        if (attempts <= 0) {
            return;
        }
        Inventory.consume(348,
                Inventory.countItem(348)
                / 2);
        addProgress(task, -attempts);
    }

    /** Task item uses: drawing water, fishing and treasure digging. */
    static boolean handleUseItem(int slot, int itemId) throws Exception {
        // Returns true whenever the item belongs to the current task step, including refusals that
        // only send a message. False leaves the item use to the caller.
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        TaskData task = findTaskFor(player);
        if (task == null) {
            return false;
        }

        if (itemId == 219 && ((player.taskId == 19 && player.taskStep == 1)
                || (player.taskId == 35
                && player.taskStep == 1))) {
            // Task 19 draws on map 63 and task 35 on map 24.
            int waterMap = player.taskId == 19 ? 63
                    : 24;
            if (player.mapId != waterMap) {
                KhanhNguyen9872.sendMessage(
                        player.taskId == 19 ? "H\u00e3y \u0111\u1ebfn Hang Ha \u0111\u1ec3 l\u1ea5y n\u01b0\u1edbc."
                        : "H\u00e3y \u0111\u1ebfn \u0110\u1ec9nh Ichidai \u0111\u1ec3 l\u1ea5y n\u01b0\u1edbc.");
                return true;
            }
            // The tile 12 px above the player's position must pass `canStandAt`.
            if (!KhanhNguyen9872.canStandAt(
                    player.posX, player.posY - 12)) {
                KhanhNguyen9872.sendMessage(
                        "H\u00e3y \u0111\u1ee9ng tr\u00ean d\u00f2ng n\u01b0\u1edbc \u0111\u1ec3 l\u1ea5y n\u01b0\u1edbc.");
                return true;
            }
            // One free slot is needed for item 220. Each draw uses one item 219 and adds 1
            // progress.
            if (countEmptySlots(player) < 1) {
                KhanhNguyen9872.sendMessage(
                        "H\u00e0nh trang kh\u00f4ng c\u00f2n ch\u1ed7 tr\u1ed1ng.");
                return true;
            }
            Inventory.removeItem(slot, 1);
            Inventory.addItem(220,
                    1, true, (byte) 0, (byte) 0);
            addProgress(task, 1);
            return true;
        }

        if (itemId == 266 && player.taskId == 32
                && player.taskStep == 1) {
            // The spot is map 38 with x in 72..288 and y exactly 360.
            if ((player.mapId != 38
                    || player.posX < 72 || player.posX > 288
                    || player.posY != 360)) {
                KhanhNguyen9872.sendMessage(
                        "H\u00e3y \u0111\u1ebfn b\u1edd s\u00f4ng \u1edf l\u00e0ng Tone \u0111\u1ec3 c\u00e2u c\u00e1.");
                return true;
            }
            if (countEmptySlots(player) < 1) {
                KhanhNguyen9872.sendMessage(
                        "H\u00e0nh trang kh\u00f4ng c\u00f2n ch\u1ed7 tr\u1ed1ng.");
                return true;
            }
            // One cast in ten succeeds, and the fishing item is consumed only on success.
            if (randomBelow(10) == 0) {
                Inventory.removeItem(slot, 1);
                Inventory.addItem(267,
                        1, true, (byte) 0, (byte) 0);
                addProgress(task, 1);
                KhanhNguyen9872.sendMessage(
                        "B\u1ea1n \u0111\u00e3 c\u00e2u \u0111\u01b0\u1ee3c m\u1ed9t chi\u1ebfc gu\u1ed1c g\u1ed7.");
            } else {
                KhanhNguyen9872.sendMessage(
                        "C\u00e1 kh\u00f4ng c\u1eafn c\u00e2u.");
            }
            return true;
        }

        // Task 24 hands out one of these three items at random on acceptance, and only that item's
        // area is accepted.
        if ((itemId == 233 || itemId == 234
                || itemId == 235)
                && player.taskId == 24
                && player.taskStep == 1) {
            // each treasure map has its own map and search area
            boolean searchSite;
            if (itemId == 233) {
                searchSite = player.mapId == 52
                        && player.posX >= 1746 && player.posX <= 1826
                        && player.posY >= 408 && player.posY <= 458;
            } else if (itemId == 234) {
                searchSite = player.mapId == 66
                        && player.posX >= 880
                        && player.posX <= 960
                        && player.posY >= 320 && player.posY <= 370;
            } else {
                searchSite = player.mapId == 34
                        && player.posX >= 180
                        && player.posX <= 260
                        && player.posY >= 260 && player.posY <= 300;
            }
            if (!searchSite) {
                KhanhNguyen9872.sendMessage(
                        "H\u00e3y \u0111\u1ebfn \u0111\u00fang v\u1ecb tr\u00ed tr\u00ean b\u1ea3n \u0111\u1ed3 kho b\u00e1u.");
                return true;
            }
            if (countEmptySlots(player) < 1) {
                KhanhNguyen9872.sendMessage(
                        "H\u00e0nh trang kh\u00f4ng c\u00f2n ch\u1ed7 tr\u1ed1ng.");
                return true;
            }
            // One try in three succeeds. The item is consumed only on success, so failed tries can
            // be repeated at the same spot.
            if (randomBelow(3) == 0) {
                Inventory.removeItem(slot, 1);
                Inventory.addItem(11,
                        1, true, (byte) 0, (byte) 0);
                addProgress(task, 1);
                KhanhNguyen9872.sendMessage(
                        "B\u1ea1n \u0111\u00e3 t\u00ecm th\u1ea5y \u0111\u00e1 c\u1ea5p 12.");
            } else {
                KhanhNguyen9872.sendMessage(
                        "Kh\u00f4ng t\u00ecm th\u1ea5y kho b\u00e1u \u1edf \u0111\u00e2y.");
            }
            return true;
        }

        return false;
    }

    static boolean isAtStep(int taskId, int step) throws Exception {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        return player.taskId == taskId && player.taskStep == step
                && findTaskFor(player) != null;
    }

    /**
     * Adds progress only when the player is exactly on the given task and step.
     */
    private static void advanceIfAt(int taskId, int step, int progress)
            throws Exception {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        if (player.taskId != taskId || player.taskStep != step) {
            return;
        }

        TaskData task = findTaskFor(player);
        if (task != null) {
            addProgress(task, progress);
        }
    }

    // ============================ rewards =============================
    /** Free bag slots of the current player. */
    static int getFreeSlots() {
        return countEmptySlots(KhanhNguyen9872.currentPlayer());
    }

    /** Item granted for the given target on the current task step, or -1. */
    static int getMapRewardId(int toMap) {
        // Fixed table of (target, task, step) giving an item id, or -1 when nothing applies. For
        // example, target 57 on task 36 step 1 gives item 348, the item that `checkStageTimeout`
        // halves.
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        int questId = player.taskId;
        byte questStep = player.taskStep;
        if (toMap == 3 && questId == 4
                && questStep == 1) {
            return 209;
        }
        if (toMap == 4 && questId == 4
                && questStep == 2) {
            return 210;
        }
        if (toMap == 26 && questId == 18
                && questStep == 1) {
            return 216;
        }
        if (toMap == 27 && questId == 18
                && questStep == 2) {
            return 217;
        }
        if (toMap == 15 && questId == 14
                && questStep == 2) {
            return 213;
        }
        if (toMap == 54 && questId == 5
                && questStep == 1) {
            return 211;
        }
        if (toMap == 33 && questId == 22
                && questStep == 1) {
            return 230;
        }
        if (toMap == 60 && questId == 38
                && questStep == 1) {
            return 349;
        }
        if (toMap == 61 && questId == 38
                && questStep == 2) {
            return 350;
        }
        if (toMap == 69 && questId == 20
                && questStep == 1) {
            return 221;
        }
        if (toMap == 41 && questId == 27
                && questStep == 1) {
            return 238;
        }
        if (toMap == 47 && questId == 31
                && questStep == 1) {
            return 264;
        }
        if (toMap == 48 && questId == 31
                && questStep == 2) {
            return 265;
        }
        if (toMap == 57 && questId == 36
                && questStep == 1) {
            return 348;
        }
        return -1;
    }

    /** Completes step 0 once the player has reached the task's level. */
    static void checkReward() throws Exception {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        TaskData task = findTaskFor(player);
        if (task == null) {
            return;
        }

        // A task level of 0 or below means step 0 has no level gate here.
        if (player.taskStep == 0
                && task.level > 0
                && player.level >= task.level) {
            advanceStep(task);
        }
    }

    /** Task 3 step 0 counts crafted items of type 23. */
    static void onCraft(int itemType, int times) throws Exception {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        TaskData task = findTaskFor(player);
        if (task == null) {
            return;
        }

        // Each craft of item type 23 on task 3 step 0 adds `times` progress.
        if (player.taskId == 3 && player.taskStep == 0
                && itemType == 23) {
            addProgress(task, times);
        }
    }

    static void onStepThree(int action) throws Exception {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        TaskData task = findTaskFor(player);
        if (task == null) {
            return;
        }

        // Task 3 step 1 advances for any action value.
        if (player.taskId == 3 && player.taskStep == 1) {
            advanceStep(task);
        }
    }

    /** Tasks 2 and 12: steps that wait for a given number (odd or even on task 12). */
    static void onNumberResult(int number, int count) throws Exception {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        TaskData task = findTaskFor(player);
        if (task == null) {
            return;
        }

        // Task 2 step 0 needs number 1. Task 12 needs a positive count, then number 1 on step 1,
        // an odd number from 3 to 9 on step 2, and an even number from 0 to 8 on step 3.
        if (player.taskId == 2 && player.taskStep == 0 && number == 1) {
            advanceStep(task);
        } else if (player.taskId == 12 && count > 0) {
            if (player.taskStep == 1 && number == 1) {
                advanceStep(task);
            } else if (player.taskStep == 2 && isCatchTier(number)) {
                advanceStep(task);
            } else if (player.taskStep == 3 && isEvenTier(number)) {
                advanceStep(task);
            }
        }
    }

    /** Task 9 step 0 completes two steps at once. */
    static void onNineZero() throws Exception {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        TaskData task = findTaskFor(player);
        if (task == null) {
            return;
        }

        // Two advances take step 0 to step 2, or stop at the last step on a shorter task.
        if (player.taskId == 9 && player.taskStep == 0) {
            advanceStep(task);
            advanceStep(task);
        }
    }

    static void onNineOne() throws Exception {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        TaskData task = findTaskFor(player);
        if (task == null) {
            return;
        }

        if (player.taskId == 9 && player.taskStep == 1) {
            advanceStep(task);
        }
    }

    static void onNineTwo() throws Exception {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        TaskData task = findTaskFor(player);
        if (task == null) {
            return;
        }

        if (player.taskId == 9 && player.taskStep == 2) {
            advanceStep(task);
        }
    }

    /** Accepts task 9 when it has not been accepted yet. */
    static void acceptRequest() throws Exception {
        // Unlike `acceptTask`, this needs no matching event, gives no starting items and skips the
        // level check of `checkReward`.
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        TaskData task = findTask(player.taskId);
        if (task == null || player.taskId != 9 || player.taskStep >= 0) {
            return;
        }

        player.taskStep = 0;
        player.taskProgress = initialProgress(task, 0);
        player.questFlags[17] = 0;
        KhanhNguyen9872.markDirty();
        KhanhNguyen9872.refreshState();
        sendTaskInfo(task);
    }

    /** Task 6: each step waits for its own event id. */
    static void onStepSix(int eventId) throws Exception {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        TaskData task = findTaskFor(player);
        if (task == null) {
            return;
        }

        // Step 1 waits for event 2, step 2 for event 71 and step 3 for event 26.
        if (player.taskId == 6
                && ((player.taskStep == 1 && eventId == 2)
                || (player.taskStep == 2 && eventId == 71)
                || (player.taskStep == 3 && eventId == 26))) {
            advanceStep(task);
        }
    }

    // ======================= cancel / reload / start ========================
    /**
     * Abandons the current task: step -1, progress cleared.
     */
    static void abandonTask() throws Exception {
        // The task id is kept; only the step, the progress and the catch counter are cleared
        // before the -28 packet goes out.
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        player.taskStep = -1;
        player.taskProgress = 0;
        player.questFlags[17] = 0;
        KhanhNguyen9872.markDirty();
        KhanhNguyen9872.refreshState();
        KhanhNguyen9872.enqueuePacket((byte) -28,
                new byte[] {-98});
    }

    /**
     * Jumps to the task range 50-85, first paying out the rewards of every skipped
     * task up to 42. Refused when the bag lacks the needed free slots.
     */
    static boolean startRaid() throws Exception {
        // Example: a player on task 5 needs 7 + 2 (task 5) + 2 (task 8) = 11 free slots, then
        // receives the rewards of tasks 5-42 and moves to task 50. On tasks 43-49 there are no
        // rewards and the player moves to 50. Above 85 the id is capped to 85. Inside 50-85 the id
        // stays the same.
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        boolean inRaid = player.taskId >= LEVEL_BASE
                && player.taskId <= LEVEL_TOP;
        int startId = !inRaid && player.taskId <= 42 ? player.taskId : -1;

        // The fixed 7 covers items 222-228, which are added below and which are the item rewards
        // of tasks 36-42.
        int needed = 7 + sumSlotCost(startId);
        if (countEmptySlots(player) < needed) {
            KhanhNguyen9872.sendMessage(
                    "H\u00e0nh trang kh\u00f4ng \u0111\u1ee7 ch\u1ed7 tr\u1ed1ng.");
            return false;
        }

        // The step is reset before rewards are paid, so the player ends the jump on an unaccepted
        // task.
        player.taskStep = -1;
        player.taskProgress = 0;
        player.questFlags[17] = 0;

        if (startId >= 0) {
            grantRewardsFrom(startId);
        }

        if (player.taskId < LEVEL_BASE) {
            player.taskId = LEVEL_BASE;
        } else if (!inRaid) {
            player.taskId = Math.min(LEVEL_TOP, player.taskId + 42);
        }

        // Adds one each of items 222 to 228 every time the jump succeeds, including when the
        // player is already in range 50-85.
        for (int slot = 222; slot <= 228; slot++) {
            Inventory.addItem(slot, 1, true, (byte) 0, (byte) 0);
        }

        KhanhNguyen9872.markDirty();
        KhanhNguyen9872.refreshState();
        KhanhNguyen9872.enqueuePacket((byte) -28,
                new byte[] {-98});
        KhanhNguyen9872.enqueuePacket((byte) 49,
                new byte[0]);
        resendTaskList();
        return true;
    }

    /** Bag slots the rewards of tasks startId..35 occupy. */
    private static int sumSlotCost(int startId) {
        // Counts only up to task 35, because the slots for tasks 36-42 are the fixed 7 counted by
        // `startRaid`.
        if (startId < 0 || startId > 42) {
            return 0;
        }
        int slots = 0;
        for (int id = startId; id <= 35; id++) {
            slots += slotCost(id);
        }
        return slots;
    }

    /**
     * Pays the rewards of every task from startId through 42.
     */
    private static void grantRewardsFrom(int startId) throws Exception {
        // Example from id 40: experience (2,300,000 + 2,400,000 + 10,000,000) * 10 = 147,000,000;
        // amount B 1,700,000; amount C 1,400; amount A 150,000. Sums use long so that large totals
        // do not overflow.
        if (startId < 0 || startId > 42) {
            return;
        }

        long exp = 0L;
        long goldB = 0L;
        long goldC = 0L;
        long goldA = 0L;
        for (int id = startId; id <= 42; id++) {
            exp += STAGE_DURATIONS[id] * 10L;
            goldB += (long) STAGE_REWARDS[id];
            goldC += (long) STAGE_BONUS_A[id];
            goldA += (long) STAGE_BONUS_B[id];
            // Item rewards are given only for ids up to 35; `startRaid` adds the items for 36-42
            // itself.
            if (id <= 35) {
                grantStageReward(id);
            }

        }
        CurrencyWallet.addAmountB(goldB);
        CurrencyWallet.addAmountC(goldC);
        CurrencyWallet.addAmountA(goldA);
        CurrencyWallet.sendWalletState();
        KhanhNguyen9872.delayedSave(exp);
    }

    /** Finishes the current task. */
    static void retryCurrent() throws Exception {
        // Finishes the task through `startTask` without checking the current step, although the
        // slot check inside `startTask` still applies.
        TaskData task = findTask(KhanhNguyen9872.currentPlayer().taskId);
        if (task == null) {
            return;
        }

        startTask(task);
    }

    /**
     * Abandons the current task and removes all task items; needs level 10.
     */
    static boolean resetAllTasks() throws Exception {
        // Below level 10 nothing changes. Otherwise the task is abandoned and every item of types
        // 23-25 is removed from the bag.
        if (KhanhNguyen9872.currentPlayer().level < 10) {
            BattleMenu.sendMessage(12,
                    "Tr\u00ecnh \u0111\u1ed9 c\u1ee7a con kh\u00f4ng \u0111\u1ea1t c\u1ea5p 10 n\u00ean kh\u00f4ng \u0111\u01b0\u1ee3c s\u1eed d\u1ee5ng ch\u1ee9c n\u0103ng n\u00e0y");
            return false;
        }

        abandonTask();
        compactInventory();
        BattleMenu.sendMessage(12,
                "T\u1ea5t c\u1ea3 v\u1eadt ph\u1ea9m nhi\u1ec7m v\u1ee5 v\u00e0 nhi\u1ec7m v\u1ee5 hi\u1ec7n t\u1ea1i "
                        + "tr\u00ean ng\u01b0\u1eddi con \u0111\u00e3 \u0111\u01b0\u1ee3c h\u1ee7y.");
        return true;
    }

    /** Item-driven steps of tasks 0 and 8. */
    static void onItemEvent(int itemType) throws Exception {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        TaskData task = findTaskFor(player);
        if (task == null) {
            return;
        }

        byte step = player.taskStep;
        boolean complete = false;
        // Task 0 steps 0 to 5 expect item types 3, 4, 6, 24, 5 and 7 in that order. Task 8 steps 1
        // to 3 expect types 9, 10 and 11.
        if (player.taskId == 0) {
            // step 5 also accepts item 8
            final int[] REEL_ITEMS = {3, 4, 6, 24, 5, 7};
            complete = step >= 0 && step < REEL_ITEMS.length
                    && (matchesStep(REEL_ITEMS[step], task.stepExtras[step],
                    itemType, player)
                    || (step == 5 && matchesStep(8, task.stepExtras[step],
                    itemType, player)));
        } else if (player.taskId == 8) {
            complete = (step == 1 && matchesStep(9, task.stepExtras[step], itemType, player))
                    || (step == 2 && matchesStep(10, task.stepExtras[step], itemType, player))
                    || (step == 3 && matchesStep(11, task.stepExtras[step], itemType, player));
        }

        if (complete) {
            advanceStep(task);
        }
    }

    static String getCurrentTitle() throws Exception {
        TaskData task = findTaskFor(KhanhNguyen9872.currentPlayer());
        return task == null ? null : task.title;
    }

    /**
     * A negative target advances immediately. Otherwise the count is read as unsigned 16 bits,
     * clamped to 0..32767, stored, and sent as a short in packet 50. Example: target 10, count 8,
     * increment 3 gives 11, which advances. Count 3 with increment -5 becomes 0 and only
     * refreshes.
     */
    private static void addProgress(TaskData task, int increment) throws Exception {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        short needed = task.stepTargets[player.taskStep];
        if (needed < 0) {
            advanceStep(task);
            return;
        }

        int newCount = (player.taskProgress & 0xFFFF) + increment;
        if (newCount < 0) {
            newCount = 0;
        }

        if (newCount > 32767) {
            newCount = 32767;
        }

        player.taskProgress = (short) newCount;
        KhanhNguyen9872.markDirty();
        java.io.ByteArrayOutputStream bytes =
                new java.io.ByteArrayOutputStream(2);
        java.io.DataOutputStream data = new java.io.DataOutputStream(bytes);
        data.writeShort(player.taskProgress);
        data.flush();
        KhanhNguyen9872.enqueuePacket((byte) 50, bytes.toByteArray());

        // Only a positive increment can complete a step, so lowering the count never advances it.
        if (increment > 0 && player.taskProgress >= needed) {
            advanceStep(task);
        } else {
            KhanhNguyen9872.refreshState();
        }
    }

    /**
     * On the last step this only clamps and refreshes. Finishing a task needs `ACTION_3`, which
     * leads to `startTask`, rather than another advance.
     */
    private static void advanceStep(TaskData task) throws Exception {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        if (player.taskStep >= task.stepTexts.length - 1) {
            player.taskStep = (byte) (task.stepTexts.length - 1);
            KhanhNguyen9872.markDirty();
            KhanhNguyen9872.refreshState();
            return;
        }

        player.taskStep++;
        player.taskProgress = initialProgress(task, player.taskStep);
        KhanhNguyen9872.markDirty();
        KhanhNguyen9872.refreshState();
        // Packet 48 with an empty body signals the step change; the clamped path above does not
        // send it.
        KhanhNguyen9872.enqueuePacket((byte) 48, new byte[0]);
    }

    // ========================= per-task effects ==========================
    /**
     * Finishes the current task: pays its rewards and moves on to the next task
     * (three ahead after tasks 13, 16, 18, 25 and 33).
     */
    private static void startTask(TaskData task) throws Exception {
        // Refused with a message when the bag lacks `slotCost` free slots. Example: finishing task
        // 13 pays 60000 * 10 = 600,000 experience and moves to task 16. The new id is capped at
        // `TASKS.count()`, where `findTask` returns null.
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        int taskId = player.taskId;
        int cost = slotCost(taskId);
        if (countEmptySlots(player) < cost) {
            KhanhNguyen9872.sendMessage(
                    "H\u00e0nh trang kh\u00f4ng c\u00f2n ch\u1ed7 tr\u1ed1ng.");
            return;
        }

        grantStageReward(taskId);
        int advance = taskId != 13 && taskId != 16
                && taskId != 18 && taskId != 25
                && taskId != 33 ? 1
                : 3;
        player.taskId = Math.min(TASKS.count(), player.taskId + advance);
        player.taskStep = -1;
        player.taskProgress = 0;
        player.questFlags[17] = 0;
        KhanhNguyen9872.delayedSave(STAGE_DURATIONS[taskId] * 10L);
        // Task items of types 23-25 are removed after every finished task.
        compactInventory();
        KhanhNguyen9872.markDirty();
        KhanhNguyen9872.refreshState();
        KhanhNguyen9872.enqueuePacket((byte) 49,
                new byte[0]);
    }

    /** Bag slots the reward of a task occupies. */
    private static int slotCost(int id) {
        // Tasks 1, 4 and 36-42 need one free slot; tasks 5 and 8 need two.
        if (id == 1 || id == 4 || (id >= 36 && id <= 42)) {
            return 1;
        }

        if (id == 5 || id == 8) {
            return 2;
        }

        return 0;
    }

    /**
     * A negative item id marks an empty bag slot.
     */
    private static int countEmptySlots(KhanhNguyen9872.Character player) {
        int free = 0;
        for (int i = 0; i < player.itemIds.length; i++) {
            if (player.itemIds[i] < 0) {
                free++;
            }
        }
        return free;
    }

    /** Removes quest items (item types 23-25) from the bag. */
    private static void compactInventory() throws Exception {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        boolean moved = false;
        for (int i = 0; i < player.itemIds.length; i++) {
            if (player.itemIds[i] < 0) {
                continue;
            }

            // The item id is masked to 16 bits before its type is looked up.
            int itemClass = Inventory.getItemType(player.itemIds[i] & 0xFFFF);
            if (itemClass == 23 || itemClass == 24
                    || itemClass == 25) {
                Inventory.clearSlot(player, i);
                moved = true;
            }

        }
        // Save and refresh happen only when something was removed.
        if (moved) {
            KhanhNguyen9872.markDirty();
            KhanhNguyen9872.refreshState();
        }
    }

    /** Items handed out when a task is accepted. */
    private static void grantTaskItems(int taskId) throws Exception {
        if (taskId == 15) {
            Inventory.addItem(214, 3, true, (byte) 0, (byte) 0);
        } else if (taskId == 19) {
            Inventory.addItem(219, 50, true, (byte) 0, (byte) 0);
        } else if (taskId == 23) {
            Inventory.addItem(231, 1, true, (byte) 0, (byte) 0);
        } else if (taskId == 24) {
            final int[] ORDERS = {233, 234, 235};
            // Picks one of the three treasure map items with the player's saved random sequence.
            Inventory.addItem(ORDERS[randomBelow(3)],
                    1, true, (byte) 0, (byte) 0);
        } else if (taskId == 27) {
            Inventory.addItem(237, 100, true, (byte) 0, (byte) 0);
        } else if (taskId == 32) {
            Inventory.addItem(266, 1, true, (byte) 0, (byte) 0);
        } else if (taskId == 35) {
            Inventory.addItem(219, 150, true, (byte) 0, (byte) 0);
        }

    }

    /** Item rewards paid when the given task is finished. */
    private static void grantStageReward(int oldId) throws Exception {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        // The task 1 reward also selects the default skill. The task 4 reward depends on gender
        // and carries a random byte of 1 to 3.
        if (oldId == 1) {
            byte[] deadra = new byte[2];
            deadra[1] = 8;
            Inventory.addItem(194, 1, true, (byte) 0, (byte) 0, -1L,
                    deadra, new int[] {10, 1});
            SkillManager.selectDefaultSkill();
        } else if (oldId == 4) {
            Inventory.addItem(player.gender == 0 ? 198 : 197,
                    1, true, (byte) 0,
                    (byte) (randomBelow(3) + 1), -1L,
                    new byte[] {47, 6}, new int[] {1, 5});
        } else if (oldId == 5) {
            Inventory.addItem(13, 10, true, (byte) 0, (byte) 0);
            Inventory.addItem(18, 10, true, (byte) 0, (byte) 0);
        } else if (oldId == 8) {
            // expires after seven days
            Inventory.addItem(37, 1, true,
                    (byte) 0, (byte) 0,
                    System.currentTimeMillis() + 604800000L, null,
                    null);
        } else if (oldId >= 36
                && oldId <= 42) {
            // Tasks 36-42 give items 222-228 respectively.
            Inventory.addItem(222 + oldId - 36,
                    1, true, (byte) 0, (byte) 0);
        }

    }

    /** Deterministic per-player random number below modulus; the seed is saved with the player. */
    private static int randomBelow(int modulus) {
        // A modulus of 1 or less returns 0 without advancing the seed.
        if (modulus <= 1) {
            return 0;
        }
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        int seed = player.questFlags[18];
        if (seed == 0) {
            seed = player.playerName.hashCode() ^ 0x4e534f;
        }
        // Linear congruential step with the classic C `rand` constants. The seed is stored in
        // `questFlags[18]` and saved, so draws continue across sessions; a zero seed is first
        // derived from the player name hash.
        seed = seed * 1103515245 + 12345;
        player.questFlags[18] = seed;
        KhanhNguyen9872.markDirty();
        // The sign bit is masked off before the modulo, so the result lies in 0..modulus-1.
        return (seed & 0x7fffffff)
                % modulus;
    }

    /** Starting progress of a step: negative targets start at the target, others at 0. */
    private static short initialProgress(TaskData task, int index) {
        // Steps with negative targets start at that target; `addProgress` advances such steps on
        // any call.
        return task.stepTargets[index] < 0 ? task.stepTargets[index]
                : (short) 0;
    }

    /** A kind of -1 depends on the player's class. */
    private static int resolveType(int kind, KhanhNguyen9872.Character player) {
        // Only kind -1 is resolved. The low byte of `entityY` selects: 1-2 give 9, 3-4 give 10,
        // higher gives 11, and 0 gives 9 except on task 9, where it gives -2.
        if (kind != -1) {
            return kind;
        }

        int palette = player.entityY & 0xFF;
        if (palette == 0
                && player.taskId == 9) {
            return -2;
        }

        if (palette <= 2) {
            return 9;
        }

        if (palette <= 4) {
            return 10;
        }

        return 11;
    }

    private static boolean matchesStep(int kind, int byKill, int eventType,
            KhanhNguyen9872.Character player) {
        int runtimeType = resolveType(kind, player);
        // Negative resolved kinds match no event, so the -2 case above can never be satisfied.
        return runtimeType >= 0 && runtimeType == eventType;
    }

    /** True for 3, 5, 7 and 9. */
    private static boolean isCatchTier(int actionId) {
        return actionId == 3 || actionId == 5
                || actionId == 7 || actionId == 9;
    }

    /** True for 0, 2, 4, 6 and 8. */
    private static boolean isEvenTier(int actionId) {
        return actionId == 0 || actionId == 2
                || actionId == 4 || actionId == 6 || actionId == 8;
    }

    /** Task 20 step 1: enters the cave on map 74 for 180 seconds. */
    private static void startTrial(int spell) throws Exception {
        // The return point is the spawn of the map the player starts from. The player then enters
        // map 74 at (35, 0) with a 180-second limit that `startPhase` later shortens.
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        if (player.taskId != 20 || player.taskStep != 1
                || spell != 15) {
            return;
        }

        mode = 2;
        stageMap = player.mapId;
        stageX = getMapSpawnX(player.mapId);
        stageY = getMapSpawnY(player.mapId);
        deadline = System.currentTimeMillis() + 180000;
        stageDone = false;
        KhanhNguyen9872.switchMap(74, 35, 0);
        KhanhNguyen9872.sendTradeLimit(180);
    }

    /** Task 13 steps 1-3: enters the arena matching the chosen event for 300 seconds. */
    private static void startMinigameB(int itemId) throws Exception {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        if (player.taskId != 13 || player.taskStep < 1
                || player.taskStep > 3
                || !KhanhNguyen9872.isSpecialKind(player.mapId)) {
            return;
        }

        // Event 11 selects map 0, event 9 selects map 73, and any other value selects map 56.
        int map = (itemId == 11) ? 0 : ((itemId == 9) ? 73
                : 56);
        mode = 3;
        stageMap = player.mapId;
        stageX = getMapSpawnX(player.mapId);
        stageY = getMapSpawnY(player.mapId);
        deadline = System.currentTimeMillis() + 300000;
        stageDone = false;
        targetMob = map;
        // The opponent starts with 1000 points at x 900 on map 56 and x 1000 elsewhere, at y 240.
        budget = 1000;
        counter = 1000;
        posX = (short) (map == 56 ? 900 : 1000);
        posY = 240;
        inZone = false;
        nextTick = System.currentTimeMillis() + TICK_MS;
        nextTickA = 0;
        nextTickB = 0;
        // Seeded from the name hash and the map, with the low bit forced to 1.
        rngState = (player.playerName.hashCode() ^ map ^ 0x47594D
                ^ 0xA) | 1;
        // Marks the arena map so that `restoreSpawn` clears it when the player is moved out.
        player.questFlags[24] = map;
        KhanhNguyen9872.markDirty();
        KhanhNguyen9872.refreshState();
        KhanhNguyen9872.switchMap(map, 55, 264);
        KhanhNguyen9872.sendTradeLimit(300);
        sendStageInfo();
    }

    /** Task 23 step 1: boards the boat at the pier on map 35 and travels to map 78 for 900 seconds. */
    static boolean startBoatTrip(int itemId) throws Exception {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        // The pier is map 35 at y exactly 432 with x in 1800..1896, and the player must be on task
        // 23 step 1.
        if (player.mapId == 35 && player.posY == 432 && player.posX >= 1800 && player.posX <= 1896
                && isAtStep(23, 1)) {
            Inventory.consume(itemId, 1);
            mode = 1;
            // Unlike the cave and the arena, the return point is the player's saved map, not the
            // current one.
            stageMap = player.savedMapId;
            stageX = getMapSpawnX(player.savedMapId);
            stageY = getMapSpawnY(player.savedMapId);
            deadline = System.currentTimeMillis() + 900000;
            stageDone = false;
            introShown = false;
            KhanhNguyen9872.switchMap(78, 35, 96);
            KhanhNguyen9872.sendTradeLimit(900);
            return true;
        }
        return true;
    }

    /** True while the arena minigame runs on the current map. */
    static boolean isInMinigame(int mapId) {
        return mode == 3 && KhanhNguyen9872.getSlot() == targetMob;
    }

    /**
     * Ends the arena minigame as a failure and returns the player to the saved map.
     */
    static void checkTimeout() throws Exception {
        if (mode == 3) {
            failStage();
        }
    }

    // =============================== arena minigame ===============================
    /** Handles a player attack on the arena opponent; true when the packet was consumed. */
    static boolean handleWaterCollect(byte[] data) throws Exception {
        // Ignored unless the arena runs on its map, is not won, still has points and the data is
        // present.
        if (mode != 3 || stageDone
                || budget <= 0
                || KhanhNguyen9872.getSlot() != targetMob
                || data == null) {
            return false;
        }

        boolean claim = false;
        // The data is scanned in 4-byte big-endian words for the opponent id; trailing bytes that
        // do not fill a word are skipped.
        for (int i = 0; i + 4 <= data.length; i += 4) {
            if (readInt(data, i) == PACKET_MAGIC) {
                claim = true;
                break;
            }
        }
        if (!claim) {
            return false;
        }

        // Once the packet names the opponent, it is consumed even when no skill is being cast, the
        // target is out of range or the cast fails.
        SkillManager.SkillCast cast = SkillManager.getCurrentCast();
        if (cast == null) {
            return true;
        }
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        if (!CombatMath.inAttackRange(player.entityY
                & 0xFF, player.posX, player.posY, posX, posY, cast.power,
                cast.delay)) {
            return true;
        }

        if (!SkillManager.castSkill(cast)) {
            return true;
        }

        ItemStats.StatSummary stats = ItemStats.getStats(player);
        // Example at level 10: the percent is 6 - 40 / 40 = 5. A roll of 400 gives 20 damage, or
        // (400 + 133) * 5 / 100 = 26 when the flag is set, and the score packet then reports it as
        // negative.
        int full = randomRange(stats.minDamage, stats.maxDamage);
        boolean miss = stats.evasionRating
                > rngNext(1000);
        int rolled = computeDamage(full, miss ? full : 0,
                6 - (50 - player.level) / 40);
        // Damage is capped to the remaining points, so the budget reaches exactly 0 and triggers
        // the win below.
        if (rolled > budget) {
            rolled = budget;
        }
        budget -= rolled;
        sendScore(miss ? -rolled : rolled);
        if (budget == 0) {
            markDirty();
        }
        return true;
    }

    /** Writes the arena opponent's entry when it is requested. */
    static int writeSpecialBlock(DataOutputStream out, int[] ids)
            throws Exception {
        // Writes a 12-byte entry (int id, short x, short y, int points) and returns how many
        // entries were written. A null id list counts as requesting it.
        if (mode != 3 || stageDone
                || budget <= 0
                || KhanhNguyen9872.getSlot() != targetMob
                || !containsValue(ids, PACKET_MAGIC)) {
            return 0;
        }

        out.writeInt(PACKET_MAGIC);
        out.writeShort(posX);
        out.writeShort(posY);
        out.writeInt(budget);
        return 1;
    }

    // =============================== rope race ===============================
    /** Writes the rope entry when it is active and requested. */
    static int writeRopeBlock(DataOutputStream out, int[] ids)
            throws Exception {
        // Same 12-byte layout as the arena entry, with the session id, rope position and score.
        if (!ropeActive) {
            return 0;
        }

        int id = getSessionId();
        if (!containsValue(ids, id)) {
            return 0;
        }

        out.writeInt(id);
        out.writeShort(ropeX);
        out.writeShort(ropeY);
        out.writeInt(scoreValue);
        return 1;
    }

    // ============================== sync patches ==============================
    /** On task 17 step 1, sets the first byte of every entry of type 17 in the packet to 1. */
    static byte[] patchPacket(byte[] packet) {
        // Works in place on the given array. After `locateEntries`, one count byte is followed by
        // 6-byte entries whose byte 5 is the type. Parsing stops at the first entry that would run
        // past the end.
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        if (packet == null || player.taskId != 17
                || player.taskStep != 1) {
            return packet;
        }

        int off = KhanhNguyen9872.locateEntries(packet);
        if (off < 0) {
            return packet;
        }

        int count = packet[off] & 0xFF;
        int pos = off + 1;
        for (int i = 0; i < count; i++) {
            if (pos + 6 > packet.length) {
                break;
            }

            if ((packet[pos + 5] & 0xFF) == 17) {
                packet[pos] = 1;
            }

            pos += 6;
        }

        return packet;
    }

    // =============================== arena result ================================
    /** Arena won: removes the opponent and advances task 13. */
    private static void markDirty() throws Exception {
        // This is the arena win, not the player save. Unqualified calls to `markDirty()` in this
        // class come here, while saves go through the other class. `stageDone` makes repeated
        // calls do nothing.
        if (stageDone) {
            return;
        }

        stageDone = true;
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        player.questFlags[24] = 0;
        byte[] announce = new byte[4];
        writeInt(announce, 0, PACKET_MAGIC);
        // The opponent id is announced in packets 0 and 2, followed by a -30 packet.
        KhanhNguyen9872.enqueuePacket((byte) 0, announce);
        KhanhNguyen9872.enqueuePacket((byte) 2, announce);
        KhanhNguyen9872.enqueuePacket((byte) -30,
                new byte[] {-94, 0, 1});
        TaskData task = findTaskFor(player);
        // A win advances task 13 only on steps 1-3; otherwise the state is just saved and
        // refreshed.
        if (task != null && player.taskId == 13
                && player.taskStep >= 1
                && player.taskStep <= 3) {
            advanceStep(task);
        } else {
            KhanhNguyen9872.markDirty();
            KhanhNguyen9872.refreshState();
        }

    }

    /** One arena tick: the opponent attacks the player and moves toward them. */
    private static void tickTimer(long now) throws Exception {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        // The opponent wakes once the player comes within 100 px and stays active afterwards.
        if (!inZone && CombatMath.isNear(posX, posY, player.posX,
                player.posY, 100)) {
            inZone = true;
        }

        if (!inZone) {
            return;
        }

        // A random slot picks one of the arena's two skills, each with its own cooldown taken from
        // the skill's `bonusA`, at least 1 ms.
        int slot = rngNext(2);
        int xuong = mapForSlot(targetMob, slot);
        SkillManager.SkillCast indigo = SkillManager.prepareCast(xuong,
                50);
        long timer = slot == 0 ? nextTickA
                : nextTickB;
        if (indigo != null && now >= timer
                && CombatMath.inAttackRange(indigo.castSource, posX,
                posY, player.posX, player.posY, indigo.power, indigo.delay)) {
            ItemStats.StatSummary stats = ItemStats.getStats(player);
            int full = randomRange(900, 1000);
            // A successful `criticalCheck` deals 0 damage. Otherwise the flag is set when 100 >
            // rngNext(1000), about one draw in ten. Example at level 10: percent 6 - (-40 / 40) =
            // 7, so a roll of 950 deals 66.
            boolean crit = criticalCheck(stats.criticalRating,
                    100);
            boolean miss = !crit && 100
                    > rngNext(1000);
            KhanhNguyen9872.applyHpChange(PACKET_MAGIC, xuong, crit ? 0
                    : computeDamage(full, miss ? full : 0, 6 - (player.level - 50) / 40),
                    miss);
            long next = now + Math.max(1, indigo.bonusA);
            if (slot == 0) {
                nextTickA = next;
            } else {
                nextTickB = next;
            }

            // A dead player stops the tick before any movement.
            if (player.dead) {
                return;
            }
        }

        // follow the player while they stay inside the arena area
        int zoneX = targetMob == 56 ? 696
                : (targetMob == 73 ? 744
                        : 792);
        // The opponent stays put while the player is outside x zoneX..1176 or y 100..240, and also
        // while the player is within 50 px.
        if (player.posX < zoneX || player.posX > 1176
                || player.posY < 100 || player.posY > 240
                || CombatMath.isNear(posX, posY, player.posX, player.posY,
                50)) {
            return;
        }

        // Each move covers 50 to 90 px toward the player, clamped to x 24..1176. The y position
        // snaps to the player's once they are within 100 px horizontally.
        int dist = 50
                + rngNext(41);
        short old = posX;
        posX = (short) CombatMath.moveToward(posX, player.posX, dist);
        if (posX < 24) {
            posX = 24;
        }

        if (posX > 1176) {
            posX = 1176;
        }

        if (Math.abs(posX - player.posX) < 100) {
            posY = player.posY;
        }

        // A position packet is sent only when x actually changed.
        if (posX != old) {
            sendPosition();
        }
    }

    /**
     * Packet 3 announces the opponent: its id, the name and sprite ids of the current arena, the
     * remaining and maximum points (1000), and its position, padded with ten -1 shorts.
     */
    private static void sendStageInfo() throws Exception {
        java.io.ByteArrayOutputStream bytes =
                new java.io.ByteArrayOutputStream(96);
        java.io.DataOutputStream out =
                new java.io.DataOutputStream(bytes);
        out.writeInt(PACKET_MAGIC);
        out.writeUTF("");
        out.writeBoolean(false);
        out.writeByte(3);
        out.writeByte(0);
        out.writeByte(0);
        out.writeShort(getStageX(targetMob));
        out.writeUTF(getStageName(targetMob));
        out.writeInt(budget);
        out.writeInt(1000);
        out.writeByte(50);
        out.writeShort(-1);
        out.writeShort(getStageY(targetMob));
        out.writeShort(getStageMarker(targetMob));
        out.writeByte(-1);
        out.writeShort(posX);
        out.writeShort(posY);
        out.writeShort(0);
        out.writeShort(0);
        out.writeByte(0);
        out.writeBoolean(true);
        out.writeBoolean(false);
        out.writeShort(getStageX(targetMob));
        out.writeShort(-1);
        out.writeShort(getStageY(targetMob));
        out.writeShort(getStageMarker(targetMob));
        for (int i = 0; i < 10; i++) {
            out.writeShort(-1);
        }

        out.flush();
        KhanhNguyen9872.enqueuePacket((byte) 3,
                bytes.toByteArray());
    }

    /**
     * Packet 62 body: opponent id, remaining points, this hit's damage, `counter` and a trailing
     * 0.
     */
    private static void sendScore(int dmg) throws Exception {
        java.io.ByteArrayOutputStream bytes =
                new java.io.ByteArrayOutputStream(20);
        java.io.DataOutputStream out =
                new java.io.DataOutputStream(bytes);
        out.writeInt(PACKET_MAGIC);
        out.writeInt(budget);
        out.writeInt(dmg);
        out.writeInt(counter);
        out.writeInt(0);
        out.flush();
        KhanhNguyen9872.enqueuePacket((byte) 62, bytes.toByteArray());
    }

    /**
     * Packet 1 body: the big-endian opponent id followed by x and y as big-endian shorts.
     */
    private static void sendPosition() throws Exception {
        byte[] payload = new byte[8];
        writeInt(payload, 0, PACKET_MAGIC);
        payload[4] = (byte) (posX >>> 8);
        payload[5] = (byte) posX;
        payload[6] = (byte) (posY >>> 8);
        payload[7] = (byte) posY;
        KhanhNguyen9872.enqueuePacket((byte) 1, payload);
    }

    /** Random value in [min, max]; max when min >= max. */
    private static int randomRange(int min, int max) {
        // For example, 900 and 1000 give 900 + rngNext(101), a value from 900 to 1000.
        return min >= max ? max : min + rngNext(max + 1 - min);
    }

    private static boolean criticalCheck(int rate, int enemy) {
        // Two independent draws are compared; with rate 0 and enemy 100, rngNext(100) must exceed
        // rngNext(200).
        return rngNext(rate + 100)
                > rngNext(enemy + 100);
    }

    /** (base + bonus / 3) * percent / 100, at least 1. */
    private static int computeDamage(int wr, int targetGap, int deltaLevel) {
        // `deltaLevel` acts as a percentage. Example: 400 with bonus 400 and percent 5 gives (400
        // + 133) * 5 / 100 = 26. The product is computed in long, raised to at least 1 and capped
        // at `Integer.MAX_VALUE`.
        long damage =
                (wr + targetGap / 3L) * deltaLevel / 100L;
        if (damage < 1L) {
            return 1;
        }

        return damage > 2147483647L ? Integer.MAX_VALUE : (int) damage;
    }

    private static int rngNext(int bound) {
        // The state advances before the bound check, so every call uses one step of the sequence,
        // even one that returns 0.
        rngState = rngState * 1103515245 + 12345;
        if (bound <= 1) {
            return 0;
        }

        return (rngState & 0x7FFFFFFF) % bound;
    }

    /** Skill used by the arena opponent for the given map and slot. */
    private static int mapForSlot(int start, int slot) {
        // Arena 0 uses skills 45 and 54, arena 73 uses 9 and 18, and any other map uses 27 and 36.
        if (start == 0) {
            return slot == 0 ? 45 : 54;
        }
        if (start == 73) {
            return slot == 0 ? 9 : 18;
        }
        return slot == 0 ? 27 : 36;
    }

    private static String getStageName(int start) {
        // The name, x, y and marker lookups all pick by arena: map 0, map 73, or any other map as
        // the third arena.
        return start == 0 ? "Th\u1ea7y Kazeto"
                : (start == 73 ? "C\u00f4 Toyotomi"
                : "Th\u1ea7y Ookamesama");
    }

    private static short getStageX(int start) {
        return (short) (start == 0 ? 65 : (start == 73 ? 44
                : 53));
    }

    private static short getStageY(int start) {
        return (short) (start == 0 ? 66 : (start == 73 ? 45
                : 54));
    }

    private static short getStageMarker(int start) {
        return (short) (start == 0 ? 67 : (start == 73 ? 46
                : 55));
    }

    /** The three arena maps. */
    private static boolean isMinigameMap(int kind) {
        return kind == 0 || kind == 56
                || kind == 73;
    }

    /** Return x position for a map. */
    private static short getMapSpawnX(int id) {
        // Maps not listed use x 35; `getMapSpawnY` uses y 100 for the same case.
        if (id == 22) {
            return 228;
        }
        if (id == 10) {
            return 109;
        }
        if (id == 17) {
            return 1480;
        }
        if (id == 32) {
            return 2502;
        }
        if (id == 38) {
            return 397;
        }
        if (id == 43) {
            return 2529;
        }
        if (id == 48) {
            return 140;
        }
        if (id == 1) {
            return 193;
        }
        if (id == 27) {
            return 647;
        }
        if (id == 72) {
            return 1611;
        }
        return 35;
    }

    /** Return y position for a map. */
    private static short getMapSpawnY(int id) {
        if (id == 22) {
            return 192;
        }
        if (id == 10 || id == 17) {
            return 264;
        }
        if (id == 32) {
            return 384;
        }
        if (id == 38) {
            return 336;
        }
        if (id == 43) {
            return 240;
        }
        if (id == 48) {
            return 432;
        }
        if (id == 1) {
            return 384;
        }
        if (id == 27) {
            return 408;
        }
        if (id == 72) {
            return 672;
        }
        return 100;
    }

    private static int readInt(byte[] data, int offset) {
        // Big-endian read that returns 0 when the four bytes would run past the array.
        return data == null || offset < 0 || offset + 4
                > data.length ? 0
                : (((data[offset]
                & 0xFF) << 24)
                | ((data[offset + 1] & 0xFF) << 16)
                | ((data[offset + 2] & 0xFF) << 8)
                | (data[offset + 3] & 0xFF));
    }

    private static void writeInt(byte[] data, int offset, int value) {
        // Big-endian write with no bounds check; callers allocate at least offset + 4 bytes.
        data[offset] = (byte) (value >>> 24);
        data[offset + 1] = (byte) (value >>> 16);
        data[offset + 2] = (byte) (value >>> 8);
        data[offset + 3] = (byte) value;
    }

    /** A null list accepts every value. */
    private static boolean containsValue(int[] values, int value) {
        // A null list accepts every id, so the entry writers treat it as a request for everything.
        if (values == null) {
            return true;
        }

        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) {
                return true;
            }

        }
        return false;
    }

    /** Starts the rope race of task 17 step 1 at the entry of type 17. */
    private static void startTrialFor(int spell) throws Exception {
        // Needs the race to be offerable and an entry of type 17 on the map; otherwise nothing
        // changes.
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        if (!isSpecialAction(spell)) {
            return;
        }

        if (!KhanhNguyen9872.findEntryByType(17,
                resultBuffer)) {
            return;
        }

        // The flag lives in the saved player state; local rope fields mirror it and are cleared
        // when it is found to be 0.
        player.questFlags[19] = 1;
        trackedId = resultBuffer[0];
        ropeX = (short) resultBuffer[1];
        ropeY = (short) resultBuffer[2];
        ropeStartY = ropeY;
        scoreValue = MAX_SCORE;
        lastMoveTime = 0;
        ropeActive = true;
        KhanhNguyen9872.markDirty();
        KhanhNguyen9872.refreshState();
        sendTrackerInfo();
        // The -30 packet carries the tracked id truncated to a byte, with value 15;
        // `cancelTracking` later sends 1 for the same id.
        KhanhNguyen9872.enqueuePacket((byte) -30,
                new byte[] {-94, (byte) trackedId, 15});
    }

    /**
     * Ends the race when the flag is gone or the player is too far away; otherwise
     * moves the rope 36 px left every 3 seconds.
     */
    private static void updateBoatTracking() throws Exception {
        // A flag cleared elsewhere sends the cancel packet here on the next tick.
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        if (player.questFlags[19] == 0) {
            if (ropeActive) {
                sendCancel();
                ropeActive = false;
                trackedId = -1;
            }

            return;
        }

        if (!ropeActive) {
            return;
        }

        if (scoreValue <= 0) {
            cancelTracking();
            return;
        }

        int dx = ropeX - player.posX;
        int dy = ropeY - player.posY;
        // The race is cancelled when the player is 500 px or more from the rope (squared distance
        // 250000), computed in long.
        if ((long) dx * dx + (long) dy * dy >= 250000L) {
            cancelTracking();
            return;
        }

        long now = System.currentTimeMillis();
        if (now - lastMoveTime < INTERVAL_MS) {
            return;
        }

        // Example: starting at x 400, the first move happens at once and then one every 3 s, so
        // the 12th move at 33 s reaches -32 and ends the race.
        lastMoveTime = now;
        ropeX -= 36;
        // The y position is recomputed from the ground below `ropeStartY` at the new x.
        ropeY = (short) KhanhNguyen9872.findGroundRow(player.mapId, ropeX,
                ropeStartY);
        sendPlayerPos();
        if (ropeX < 0) {
            onPlayerFall();
        }

    }

    private static void cancelTracking() throws Exception {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        // Returns when neither the flag nor the local race is set, so repeated calls send nothing.
        if (player.questFlags[19] == 0 && !ropeActive) {
            return;
        }

        if (ropeActive) {
            sendCancel();
        }
        ropeActive = false;
        player.questFlags[19] = 0;
        if (trackedId >= 0) {
            KhanhNguyen9872.enqueuePacket((byte) -30,
                    new byte[] {-94, (byte) trackedId, 1});
        }

        trackedId = -1;
        scoreValue = 0;
        KhanhNguyen9872.markDirty();
        KhanhNguyen9872.refreshState();
    }

    /** The rope left the map: the race is over and task 17 step 1 advances. */
    private static void onPlayerFall() throws Exception {
        // Ends the race as finished; task 17 step 1 advances, otherwise the state is only saved.
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        if (ropeActive) {
            sendCancel();
        }
        ropeActive = false;
        player.questFlags[19] = 0;
        trackedId = -1;
        scoreValue = 0;
        TaskData task = findTaskFor(player);
        if (task != null && player.taskId == 17
                && player.taskStep == 1) {
            advanceStep(task);
        } else {
            KhanhNguyen9872.markDirty();
            KhanhNguyen9872.refreshState();
        }

    }

    private static int getSessionId() {
        // The rope entity id is the negated current index and is used in all rope packets.
        return -KhanhNguyen9872.getCurrentIndex();
    }

    /**
     * Same packet 3 layout as `sendStageInfo`, with the session id, the rope sprites, the score
     * against `MAX_SCORE` and the rope position.
     */
    private static void sendTrackerInfo() throws Exception {
        java.io.ByteArrayOutputStream bytes =
                new java.io.ByteArrayOutputStream(96);
        java.io.DataOutputStream out =
                new java.io.DataOutputStream(bytes);
        out.writeInt(getSessionId());
        out.writeUTF("");
        out.writeBoolean(false);
        out.writeByte(0);
        out.writeByte(0);
        out.writeByte(0);
        out.writeShort(SPRITE_JAIAN);
        out.writeUTF("Jaian");
        out.writeInt(scoreValue);
        out.writeInt(MAX_SCORE);
        out.writeByte(ICON_ID);
        out.writeShort(-1);
        out.writeShort(SPRITE_A);
        out.writeShort(SPRITE_B);
        out.writeByte(-1);
        out.writeShort(ropeX);
        out.writeShort(ropeY);
        out.writeShort(0);
        out.writeShort(0);
        out.writeByte(0);
        out.writeBoolean(true);
        out.writeBoolean(false);
        out.writeShort(SPRITE_JAIAN);
        out.writeShort(-1);
        out.writeShort(SPRITE_A);
        out.writeShort(SPRITE_B);
        for (int i = 0; i < 10; i++) {
            out.writeShort(-1);
        }

        out.flush();
        KhanhNguyen9872.enqueuePacket((byte) 3,
                bytes.toByteArray());
    }

    /**
     * Packet 1 with the session id and the rope's x and y as big-endian shorts.
     */
    private static void sendPlayerPos() throws Exception {
        byte[] payload = new byte[8];
        writeInt(payload, 0, getSessionId());
        payload[4] = (byte) (ropeX >>> 8);
        payload[5] = (byte) ropeX;
        payload[6] = (byte) (ropeY >>> 8);
        payload[7] = (byte) ropeY;
        KhanhNguyen9872.enqueuePacket((byte) 1, payload);
    }

    /**
     * Packet 2 with only the session id removes the rope entity.
     */
    private static void sendCancel() throws Exception {
        byte[] payload = new byte[4];
        writeInt(payload, 0, getSessionId());
        KhanhNguyen9872.enqueuePacket((byte) 2, payload);
    }

    // =============================== task lookup ================================
    private static TaskData findTaskFor(KhanhNguyen9872.Character player) throws Exception {
        // Returns null before acceptance (step -1) or with an out-of-range step, so handlers using
        // it can index the step arrays safely.
        TaskData task = findTask(player.taskId);
        if (task != null && player.taskStep >= 0
                && player.taskStep < task.stepTexts.length) {
            return task;
        }

        return null;
    }

    private static TaskData findTask(int taskId) throws Exception {
        // The blob is parsed again on every call; there is no cache.
        if (taskId < 0 || taskId >= TASKS.count()) {
            return null;
        }

        return TaskData.parse(TASKS.find(taskId));
    }

    private static void sendTaskInfo(TaskData task) throws Exception {
        KhanhNguyen9872.enqueuePacket((byte) 47,
                buildTaskPacket(task));
    }

    /**
     * Task info packet: [short] task id, [byte] step, [string] title, [string] summary,
     * [byte] step count, [string] x N, [short] progress, [short] x N targets.
     */
    private static byte[] buildTaskPacket(TaskData task) throws Exception {
        if (task == null) {
            return new byte[0];
        }

        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        java.io.ByteArrayOutputStream bytes =
                new java.io.ByteArrayOutputStream(256);
        java.io.DataOutputStream out =
                new java.io.DataOutputStream(bytes);
        out.writeShort(task.taskId);
        // Before acceptance the step is sent as 0. Only the current progress is written, followed
        // by every step's target.
        out.writeByte(Math.max(0, player.taskStep));
        out.writeUTF(task.title);
        out.writeUTF(task.summary);
        out.writeByte(task.stepTexts.length);
        for (int i = 0; i < task.stepTexts.length; i++) {
            out.writeUTF(task.stepTexts[i]);
        }

        out.writeShort(player.taskProgress);
        for (int i = 0; i < task.stepTargets.length; i++) {
            out.writeShort(task.stepTargets[i]);
        }

        out.flush();
        return bytes.toByteArray();
    }
}
